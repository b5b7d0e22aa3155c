/*
 * Turns the audio service's broadcasts into updates of the host Audio25661 screen. State changes
 * switch the play/pause buttons, start or stop progress updates and reset the seek bar. Position
 * broadcasts move the seek bar and time label, and text and error broadcasts replace the track
 * title. Any broadcast is ignored unless the activity's attached playlist matches the one the
 * service holds, so a service busy with another playlist never changes this screen. The receiver
 * keeps no state besides its activity.
 */
package fr.evdaro.quranmp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Receives broadcasts from audio service.
 */
public class Audio25661$AudioServiceReceiver extends BroadcastReceiver {
    /**
     * Host activity of this broadcast receiver
     */
    final Audio25661 activity;

    public Audio25661$AudioServiceReceiver(Audio25661 activity) {
        super();
        // The receiver lives only from the activity's onStart, which creates and registers it, to
        // onStop, which unregisters and drops it.
        this.activity = activity;
    }

    /**
     * @param context context of this broadcast receiver
     * @param intent  broadcast Intent received by this broadcast receiver
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (activity.isPlayingPlaylist()) {
            if ("fr.evdaro.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
                // Do some stuff based on state
                String playState = intent.getStringExtra("fr.evdaro.quranmp3.extra.STATE");
                intent.getIntExtra("fr.evdaro.quranmp3.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws if the STATE extra is missing or names no PlayerState
                // constant, so the service must always send a valid state name.
                switch (PlayerState.valueOf(playState)) {
                    case Preparing:
                        if (activity.audioService != null) {
                            activity.setTrackTitle(activity.audioService.getTrackName());
                        }

                        activity.updatePlayPause(true);
                        activity.startProgressUpdates();

                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }

                        activity.setCurrentTime("0:00");

                        break;
                    case Stopped:
                        activity.resetSeekBar();
                        activity.updatePlayPause(false);
                        activity.stopProgressUpdates();

                        // The title is cleared only while it still shows a track; the no-track
                        // placeholder text is left in place.
                        if ((activity.statusText != null) &&
                                !activity.statusText.equals(activity.getString(R.string.no_track))) {
                            activity.setTrackTitle("");  // clear track title
                        }

                        break;
                    case Playing:
                        // Start refreshing UI
                        activity.refreshControls();
                        activity.updatePlayPause(true);
                        activity.startProgressUpdates();

                        break;
                    case Paused:
                        // Stop refreshing UI
                        activity.updatePlayPause(false);
                        activity.stopProgressUpdates();

                        break;
                    default:
                        break;
                }

                // Update text views for all rows
                BaseAdapter baseAdapter = (BaseAdapter) activity.getListAdapter();
                if (baseAdapter != null) {
                    baseAdapter.notifyDataSetChanged();
                }
            } else if ("fr.evdaro.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
                // Update seek bar and time
                if (activity.seekBar != null) {
                    // A missing extra reads as 0; the same value drives both the seek bar and the
                    // formatted time, so it must use the units of the bar's max set in
                    // refreshControls.
                    int position = intent.getIntExtra("fr.evdaro.quranmp3.extra.SEEK_POSITION", 0);

                    activity.seekBar.setProgress(position);  // update seek bar position
                    activity.setCurrentTime(TimeFormatter.format(position));  // update time
                }
            } else if ("fr.evdaro.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("fr.evdaro.quranmp3.extra.NOW_PLAYING_TEXT");

                // Example: null or empty text shows the no-track string; non-empty text while the
                // service is Stopped and a track title is still showing becomes an empty title
                // instead.
                if ((text == null) || (text.length() == 0)) {
                    text = activity.getString(R.string.no_track);
                } else if ((activity.audioService != null) &&
                        (activity.audioService.getPlayState() == PlayerState.Stopped) &&
                        (activity.statusText != null) && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                    text = "";  // clear track title
                }

                activity.setTrackTitle(text);
            } else if ("fr.evdaro.quranmp3.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("fr.evdaro.quranmp3.extra.ERROR_MESSAGE");

                // A missing error message leaves the current title unchanged.
                if (errorMessage != null) {
                    activity.setTrackTitle(errorMessage);
                }
            }
        }
    }
}
