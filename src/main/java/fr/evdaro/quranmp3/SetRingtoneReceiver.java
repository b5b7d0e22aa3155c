package fr.evdaro.quranmp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered for the SetRingtoneService result and error broadcasts.
 */
public class SetRingtoneReceiver extends BroadcastReceiver {
	final Audio25657 activity;

	//-------------------------------------------------------------------------------------------
	//	 SetRingtoneReceiver
	//
	//	   Constructor used to set the activity reference.
	//
	//	Parameters:
	//		 activity - Activity that owns the receiver.
	//-------------------------------------------------------------------------------------------
	public SetRingtoneReceiver(Audio25657 activity) {
		this.activity = activity;
	}

	//-------------------------------------------------------------------------------------------
	//	 onReceive
	//
	//	   Event handler for incoming messages. No action is taken for either message.
	//
	//	Parameters:
	//		 context - The Context in which the receiver is running.
	//		 intent - The Intent being received.
	//-------------------------------------------------------------------------------------------
	@Override
	public void onReceive(Context context, Intent intent) {
		// Both actions are recognised, but neither one changes the activity.
		String action = intent.getAction();

		if ("fr.evdaro.quranmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
		} else if ("fr.evdaro.quranmp3.SetRingtoneService.ERROR".equals(action)) {
		}
	}
}
