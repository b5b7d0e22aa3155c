/*
 * Broadcast receiver holding an Audio26665 reference in a package-visible field; its onReceive
 * returns without reading the intent or touching the activity.
 */
package fr.evdaro.quranmp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio26665$AudioCacheServiceReceiver extends BroadcastReceiver {

    Audio26665 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
