/*
 * Receives the ringtone service's success and error broadcasts for the activity, which registers
 * it in onStart and unregisters it in onStop; neither result produces any visible response.
 */
package fr.evdaro.quranmp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio26663$SetRingtoneReceiver
extends
BroadcastReceiver
{
    final Audio26663 activity;

    public Audio26663$SetRingtoneReceiver(Audio26663 audioActivity)
    {
        activity = audioActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        // No feedback is shown for either result.
        if ("fr.evdaro.quranmp3.SetRingtoneService.RINGTONE_SET".equals(action))
        {
        }
        else if ("fr.evdaro.quranmp3.SetRingtoneService.ERROR"
                .equals(action))
        {
        }
    }
}
