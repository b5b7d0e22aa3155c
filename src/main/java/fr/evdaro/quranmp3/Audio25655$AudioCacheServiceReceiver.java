/*
 * Declares a broadcast receiver that keeps a reference to the audio activity and does nothing with
 * any broadcast it receives.
 */
package fr.evdaro.quranmp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio25655$AudioCacheServiceReceiver extends BroadcastReceiver {

	Audio25655 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
		/* Nothing is handled here. */
	}
}
