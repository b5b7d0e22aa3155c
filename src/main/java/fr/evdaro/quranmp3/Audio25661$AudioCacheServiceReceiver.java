package fr.evdaro.quranmp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives broadcasts from cache service.
 */
@SuppressWarnings("unused")
public class Audio25661$AudioCacheServiceReceiver extends BroadcastReceiver {
    /**
     * Host activity of this broadcast receiver
     */
    Audio25661 activity;

    /**
     * @param context context of this broadcast receiver
     * @param intent  broadcast Intent received by this broadcast receiver
     */
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
