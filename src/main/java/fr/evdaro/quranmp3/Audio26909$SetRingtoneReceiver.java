/*
 * Receives broadcasts from the ringtone service for the activity passed to its constructor. Its
 * handler reads the intent action and compares it with the ringtone-set and error action strings,
 * and it changes no activity state.
 */
package fr.evdaro.quranmp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

	/**
     * SetRingtoneReceiver processes BroadcastIntents from
     * SetRingtoneService.
     */
    public class Audio26909$SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * activity is the activity that uses the receiver's information.
         */
        final Audio26909 activity;

        public Audio26909$SetRingtoneReceiver(Audio26909 activity) {
            this.activity = activity;
        }

    	@Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"fr.evdaro.quranmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "fr.evdaro.quranmp3.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
