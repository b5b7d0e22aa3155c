/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast; the $16 error
 * callback posts it with runOnUiThread.
 */
package fr.evdaro.quranmp3;

import android.widget.Toast;

final class Audio38611$19 implements Runnable {

    final Audio38611 owner;

    Audio38611$19(Audio38611 audio)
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
