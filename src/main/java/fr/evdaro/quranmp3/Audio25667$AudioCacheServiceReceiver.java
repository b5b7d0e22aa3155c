/*
 * Broadcast receiver for the Audio25667 activity whose onReceive has an empty body, so any
 * delivered intent changes nothing.
 */
package fr.evdaro.quranmp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for messages from the AudioCacheService.
 */
public class Audio25667$AudioCacheServiceReceiver extends BroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent)
    {
    }

    Audio25667 activity;
}
