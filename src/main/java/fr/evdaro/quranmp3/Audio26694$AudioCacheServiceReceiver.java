/*
 * Broadcast receiver that keeps an Audio26694 activity reference in a package-visible field;
 * onReceive only reads that field into a local.
 */
package fr.evdaro.quranmp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio26694$AudioCacheServiceReceiver extends BroadcastReceiver {
    Audio26694 activity;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Audio26694 activity = this.activity;
    }
}
