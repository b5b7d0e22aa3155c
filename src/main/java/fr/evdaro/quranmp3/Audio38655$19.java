/*
 * Posted to the UI thread by Audio38655$16: removes dialog 3 and shows a long toast saying the
 * track info could not be fetched.
 */
package fr.evdaro.quranmp3;

import android.widget.Toast;

final class Audio38655$19 implements Runnable
{
    final Audio38655 audio;

    Audio38655$19(Audio38655 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
