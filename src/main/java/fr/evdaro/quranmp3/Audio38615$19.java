/*
 * Closes dialog 3 and shows a long toast saying track info could not be obtained; Audio38615$16
 * hands it to runOnUiThread.
 */
package fr.evdaro.quranmp3;

import android.widget.Toast;

final class Audio38615$19 implements Runnable {
    final Audio38615 outer;

    Audio38615$19(Audio38615 audio)
    {
        outer = audio;
    }

    @Override
    public final void run()
    {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
