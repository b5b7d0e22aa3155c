/*
 * Closes dialog 3 and shows a long toast saying that the track info could not be retrieved.
 */
package fr.evdaro.quranmp3;

import android.widget.Toast;

final class Audio38473$19 implements Runnable {
    final Audio38473 activity;

    Audio38473$19(Audio38473 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
