package fr.evdaro.quranmp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

//Called when the results of a background operation come in.
public class Audio25660$SetRingtoneReceiver extends BroadcastReceiver {

	/**
	 * Registered in onStart and unregistered in onStop along with the other receivers; onReceive
	 * never uses the activity reference.
	 */
	final Audio25660 activity;

	public Audio25660$SetRingtoneReceiver(Audio25660 audio25660) {
		activity = audio25660;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Neither result needs any handling here.
		if (!"fr.evdaro.quranmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
			"fr.evdaro.quranmp3.SetRingtoneService.ERROR".equals(action);
		}
	}
}
