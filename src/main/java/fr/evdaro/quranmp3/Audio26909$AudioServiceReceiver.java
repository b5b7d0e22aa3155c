/*
 * Turns AudioService broadcasts into updates of the owning Audio26909 activity's controls, title
 * and list. A broadcast is acted on only while the activity's playlist is the one the service is
 * playing. A state change toggles the play/pause buttons and the progress timer and then redraws
 * the list. A position change moves the seek bar and clock, and now-playing or error text becomes
 * the track title. It reads and writes the activity's package-visible fields directly;
 * Audio26909.onStart registers it and onStop unregisters it.
 */
package fr.evdaro.quranmp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

    /**
     * AudioServiceReceiver broadcast receiver for AudioService.
     */
    public class Audio26909$AudioServiceReceiver extends BroadcastReceiver {
        /**
         * activity is the activity that uses the receiver's information.
         */
        final Audio26909 activity;

        /**
         * Keeps the activity whose fields every branch of onReceive touches; Audio26909.onStart
         * builds it with itself.
         */
        public Audio26909$AudioServiceReceiver(Audio26909 activity) {
            this.activity = activity;
        }

    	@Override
        public void onReceive(Context context, Intent intent) {
    		// The action alone picks the branch; a null action equals none of the action strings,
    		// so nothing happens.
    		String action = intent.getAction();
    		// Broadcasts about a playlist that belongs to another screen are ignored, so these
    		// controls only ever follow this activity's own playlist.
    		if (activity.isPlayingPlaylist()) {
	            if ("fr.evdaro.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
	                String stateName =
	                    intent.getStringExtra(
	                        "fr.evdaro.quranmp3.extra.STATE");
	                intent.getIntExtra(
                        "fr.evdaro.quranmp3.extra.PLAYER_TYPE",
                        0);

	                // Enum.valueOf needs the exact constant name: a missing extra (null) throws
	                // NullPointerException and an unknown name throws IllegalArgumentException,
	                // and neither is caught here.
	                PlayerState state = PlayerState.valueOf(stateName);

	                switch (state) {
	                    // A new track is starting, so the title is taken from the service, the
	                    // pause button is shown, the timer starts, and the bar and clock go back
	                    // to zero.
	                    case Preparing: {
	                        if (activity.audioService != null) {
	                            activity.setTrackTitle(activity.audioService.getNowPlayingText());
	                        }
	                        activity.updatePlayPauseButtons(true);
	                        activity.startProgressTimer();

	                        if (activity.seekBar != null) {
	                            activity.seekBar.setProgress(0);
	                        }
	                        activity.setCurrentTimeText("0:00");
	                        break;
	                    }

	                    // updateSeekBar re-reads the duration and position from the service and
	                    // reattaches the seek listener before the timer restarts.
	                    case Playing: {
	                        activity.updateSeekBar();
	                        activity.updatePlayPauseButtons(true);
	                        activity.startProgressTimer();
	                        break;
	                    }

	                    // After a stop the title is blanked, unless it already shows the no-track
	                    // placeholder, so the placeholder survives the stop.
	                    case Stopped: {
	                        // Reset the seekbar position
	                        activity.resetSeekBar();
	                        activity.updatePlayPauseButtons(false);
	                        activity.stopProgressTimer();
	                        if ((activity.statusText != null) &&
	                                !activity.statusText.equals(
	                                    activity.getString(R.string.no_track))) {
	                            activity.setTrackTitle("");
	                        }
	                        break;
	                    }

	                    case Paused: {
	                        activity.updatePlayPauseButtons(false);
	                        activity.stopProgressTimer();
	                        break;
	                    }
	                }

	                // The list is redrawn after every state change so the rows can reflect the new
	                // player state; there may be no adapter yet if refreshList has not run.
	                BaseAdapter adapter =
					    (BaseAdapter) activity.getListAdapter();
					if (adapter != null) {
					    adapter.notifyDataSetChanged();
					}
	            } else {
	                if ("fr.evdaro.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
	                    if (activity.seekBar != null) {
	                        // A missing extra gives 0, which moves the bar to the start. The same
	                        // value feeds both the bar and the formatted clock, so they stay in
	                        // step.
	                        int seekPosition =
	                            intent.getIntExtra(
	                                "fr.evdaro.quranmp3.extra.SEEK_POSITION",
	                                0);

	                        activity.seekBar.setProgress(seekPosition);
	                        activity.setCurrentTimeText(TimeFormatter.format(seekPosition));
	                    }
	                } else if ("fr.evdaro.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	                    String temp =
	                        intent.getStringExtra(
	                            "fr.evdaro.quranmp3.extra.NOW_PLAYING_TEXT");
	                    // Missing or empty text shows the no-track placeholder instead of a blank
	                    // title.
	                    if ((temp == null) || (temp.length() == 0)) {
	                        temp = activity.getString(R.string.no_track);
	                    } else {
	                        // While the service is stopped, real text is swapped for an empty
	                        // title unless the placeholder is showing. For example, with the title
	                        // "Track 2" and the service Stopped, temp becomes "", which matches
	                        // the Stopped case above.
	                        if ((activity.audioService != null) &&
	                                (activity.audioService.getState() == PlayerState.Stopped)) {
	                            if ((activity.statusText != null) &&
	                                 (!activity.statusText.equals(
	                                       activity.getString(R.string.no_track)))) {
	                                temp = "";
	                            }
	                        }
	                    }

	                    activity.setTrackTitle(temp);
	                } else if ("fr.evdaro.quranmp3.broadcast.TRACK_CHANGED".equals(action)) {
	                    // Nothing to update for a track change.
	                } else if ("fr.evdaro.quranmp3.broadcast.ERROR".equals(action)) {
	                    String errorStatusText =
	                        intent.getStringExtra(
	                            "fr.evdaro.quranmp3.extra.ERROR_MESSAGE");
	                    // A broadcast without a message leaves the current title in place.
	                    if (errorStatusText != null) {
	                        activity.setTrackTitle(errorStatusText);
	                    }
	                }
	            }
    		}
        }
    }
