package fr.evdaro.quranmp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives broadcasts from set ringtone service.
 */
public class Audio25661$SetRingtoneReceiver extends BroadcastReceiver {
	/**
	 * Host activity of this broadcast receiver
	 */
	final Audio25661 activity;

	/**
	 * Kept only so the receiver can be registered and unregistered in onStart() and onStop();
	 * onReceive() ignores every broadcast.
	 */
	public Audio25661$SetRingtoneReceiver(Audio25661 activity) {
		super();
		this.activity = activity;
	}

	/**
	 * Results of setting a ringtone are not shown.
	 *
	 * @param context context of this broadcast receiver
	 * @param intent broadcast Intent received by this broadcast receiver
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
