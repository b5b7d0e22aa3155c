/*
 * Runs on the UI thread to close dialog 3 and show a long toast saying the track information could
 * not be fetched.
 */
package fr.evdaro.quranmp3;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

    final Audio38654 activity;

    TrackInfoErrorTask(Audio38654 activity) {

        this.activity = activity;
    }

    @Override
    public final void run() {

        // Remove dialog
        activity.removeDialog(3);

        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
