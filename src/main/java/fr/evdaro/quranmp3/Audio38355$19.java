/*
 * Runs on the UI thread for a failed lookup in Audio38355$16: closes dialog 3 and shows a long
 * toast saying the track info could not be fetched.
 */
package fr.evdaro.quranmp3;

import android.widget.Toast;

final class Audio38355$19
    implements Runnable
{

    final Audio38355 activity;

    Audio38355$19(Audio38355 Audio38355)
    {
        activity = Audio38355;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
