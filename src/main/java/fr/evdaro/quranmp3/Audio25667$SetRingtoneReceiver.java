package fr.evdaro.quranmp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the ringtone service's results. Both RINGTONE_SET and ERROR are accepted and change
 * nothing in the activity.
 */
public class Audio25667$SetRingtoneReceiver extends BroadcastReceiver
{
    public Audio25667$SetRingtoneReceiver(Audio25667 activity)
    {
        this.activity = activity;
    }

    // Handle messages from the ringtone service.
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Get the action for the intent.
        String action = intent.getAction();

        // Decide what to do based on the original intent action.
        if ("fr.evdaro.quranmp3.SetRingtoneService.RINGTONE_SET".equals(action))
        {
            // No action needed.
        }
        else if ("fr.evdaro.quranmp3.SetRingtoneService.ERROR".equals(action))
        {
            // No action needed.
        }
    }

    /**
     * Set once by the constructor and not read in this class.
     */
    final Audio25667 activity;
}
