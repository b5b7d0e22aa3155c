package fr.evdaro.quranmp3;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying track info could not be obtained; Audio38382$16
 * posts it after a failed response.
 */
final class Audio38382$19 implements Runnable
{

    final Audio38382 owner;

    Audio38382$19(Audio38382 audio)
    {
        owner = audio;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
