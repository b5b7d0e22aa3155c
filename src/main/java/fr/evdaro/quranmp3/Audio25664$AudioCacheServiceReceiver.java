package fr.evdaro.quranmp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for audio cache broadcasts; it currently takes no action.
 */
public class Audio25664$AudioCacheServiceReceiver extends BroadcastReceiver
{
	Audio25664 activity;

	@SuppressWarnings("synthetic-access")
	@Override
	public void onReceive(final Context context, final Intent intent)
	{
		Audio25664 activity = this.activity;
	}
}
