/*
 * Keeps a reference to the audio list activity and ignores every broadcast its onReceive gets.
 */
package fr.evdaro.quranmp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio25660$AudioCacheServiceReceiver extends BroadcastReceiver {
	Audio25660 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
