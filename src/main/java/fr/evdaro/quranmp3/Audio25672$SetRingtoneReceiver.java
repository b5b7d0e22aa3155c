/*
 * Listens for the ringtone service's success and error broadcasts on behalf of an Audio25672
 * screen, whose reference the constructor stores. Matching either action leads to no further step.
 */
package fr.evdaro.quranmp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receive notifications from the SetRingtoneService.
 *
 */
public class Audio25672$SetRingtoneReceiver
extends BroadcastReceiver {
	
  final Audio25672 activity;
  
  public Audio25672$SetRingtoneReceiver(Audio25672 activity) {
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
