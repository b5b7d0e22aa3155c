/*
 * Listens for the set-ringtone service's success and error broadcasts for Audio26665; both
 * branches match their action and take no further step, so the broadcasts have no visible effect.
 */
package fr.evdaro.quranmp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio26665$SetRingtoneReceiver extends BroadcastReceiver {
    final Audio26665 activity;

    public Audio26665$SetRingtoneReceiver(Audio26665 activity) {
	this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
	String action = intent.getAction();
	if ("fr.evdaro.quranmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
	} else if ("fr.evdaro.quranmp3.SetRingtoneService.ERROR".equals(action)) {
	}
    }
}
