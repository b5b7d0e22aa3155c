/*
 * Receives broadcasts and takes no action on any intent; the activity field is never read in
 * onReceive.
 */
package fr.evdaro.quranmp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheServiceReceiver extends BroadcastReceiver {
	@SuppressWarnings("unused")
	Audio25657 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
		// No audio cache messages are handled.
	}
}
