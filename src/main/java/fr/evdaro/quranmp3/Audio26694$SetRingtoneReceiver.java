/*
 * Broadcast receiver registered for SetRingtoneService's ringtone-set and error actions; it holds
 * the Audio26694 activity passed to its constructor, and onReceive reads and compares the action
 * without changing any state.
 */
package fr.evdaro.quranmp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio26694$SetRingtoneReceiver extends BroadcastReceiver {
    final Audio26694 activity;

    public Audio26694$SetRingtoneReceiver(Audio26694 audio26694)
    {
        activity = audio26694;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if (!"fr.evdaro.quranmp3.SetRingtoneService.RINGTONE_SET".equals(action))
        {
            "fr.evdaro.quranmp3.SetRingtoneService.ERROR".equals(action);
        }
    }
}
