/*
 * Receives the SetRingtoneService result broadcasts that Audio25664.onStart registers. The success
 * action and the error action are both accepted, and neither changes the screen.
 */
package fr.evdaro.quranmp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles broadcasts sent by the SetRingtoneService.
 */
public class Audio25664$SetRingtoneReceiver extends BroadcastReceiver
{
	final Audio25664 activity;

	public Audio25664$SetRingtoneReceiver(final Audio25664 activity)
	{
		this.activity = activity;
	}

	@Override
	public void onReceive(final Context context, final Intent intent)
	{
		String action = intent.getAction();

		if ("fr.evdaro.quranmp3.SetRingtoneService.RINGTONE_SET".equals(action))
		{
			// Nothing to do.
		}
		else if ("fr.evdaro.quranmp3.SetRingtoneService.ERROR".equals(action))
		{
			// Nothing to do.
		}
	}
}
