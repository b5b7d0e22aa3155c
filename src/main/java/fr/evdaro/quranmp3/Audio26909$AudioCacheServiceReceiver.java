package fr.evdaro.quranmp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

	/**
     * AudioCacheServiceReceiver processes cache status intents broadcast by
     * the cache service.
     */
    public class Audio26909$AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * activity is the activity that uses the receiver's information.
         */
        Audio26909 activity;

        /**
         * Ignores every broadcast it receives. Nothing in this class assigns activity, so any
         * handling added here cannot assume it is set.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
