/*
 * Matches the ringtone service's success and error broadcasts, but both recognised actions lead to
 * empty branches, so receipt leaves the activity unchanged.
 */
package fr.evdaro.quranmp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio25671$SetRingtoneReceiver extends BroadcastReceiver
{
    final Audio25671 activity;

    public Audio25671$SetRingtoneReceiver(Audio25671 Audio25671)
    {
        super();

        activity = Audio25671;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        // Action names must match those registered in getSetRingtoneReceiver.
        if ("fr.evdaro.quranmp3.SetRingtoneService.RINGTONE_SET".equals(action))
        {
        }
        else if ("fr.evdaro.quranmp3.SetRingtoneService.ERROR".equals(action))
        {
        }
    }
}
