/*
 * Handles any broadcast from the audio cache service by reading the owning activity and calling
 * Audio25671.shouldRefreshCacheList, whose returned flag is discarded.
 */
package fr.evdaro.quranmp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives broadcasts from the audio cache service.
 */
public class Audio25671$AudioCacheServiceReceiver extends BroadcastReceiver
{
    /**
     * The activity.
     */
    Audio25671 activity;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Audio25671 activity = this.activity;
        Audio25671.shouldRefreshCacheList();
    }
}
