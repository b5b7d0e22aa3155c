/*
 * Receives the ringtone service's success and error broadcasts for the activity, which registers
 * it in onStart and unregisters it in onStop; it accepts both actions and does nothing with
 * either.
 */
package fr.evdaro.quranmp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio25655$SetRingtoneReceiver extends BroadcastReceiver {

	final Audio25655 activity;
	
	public Audio25655$SetRingtoneReceiver(Audio25655 audio25655) {
		super();
		activity = audio25655;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ( "fr.evdaro.quranmp3.SetRingtoneService.RINGTONE_SET".equals( action ) ) {
			/* nothing to do */
		} else if ( "fr.evdaro.quranmp3.SetRingtoneService.ERROR".equals( action ) ) {
			/* nothing to do */
		}
	}
}
