/*
 * Turns audio service broadcasts into updates of the activity's player controls, but only while
 * the service's playlist is the one the activity shows. The action string picks a branch. State
 * changes toggle the play and pause buttons, start or stop the progress ticker and reset the seek
 * bar. Position changes move the seek bar and the current time, and text changes or errors go to
 * the track title. The receiver reads and writes the activity's package-private fields directly,
 * such as seekBar, updateTimer, currentTimeView and statusText, so it depends on the activity
 * keeping them in step with its layout.
 */
package fr.evdaro.quranmp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

//Called when we receive a broadcast message from audio service.
public class Audio25660$AudioServiceReceiver extends BroadcastReceiver {
	final Audio25660 activity;

	public Audio25660$AudioServiceReceiver(Audio25660 audio25660) {
		activity = audio25660;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Only react while the service is playing this activity's playlist.
		boolean playlistActive = activity.isPlaylistActive();
		if (playlistActive) {
			if ("fr.evdaro.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent
						.getStringExtra("fr.evdaro.quranmp3.extra.STATE");
				intent.getIntExtra("fr.evdaro.quranmp3.extra.PLAYER_TYPE", 0);
				// Enum valueOf throws IllegalArgumentException if the STATE extra is not a
				// PlayerState name, and NullPointerException if the extra is missing.
				PlayerState playerState = PlayerState.valueOf(state);
				switch (playerState) {
				case Preparing: {
					if (activity.audioService != null) {
						activity.setTrackTitle(activity.audioService
								.getNowPlayingText());
					}

					activity.updatePlayPauseButtons(true);
					if (activity.updateTimer != null && activity.currentTimeView != null) {
						activity.updateTimer.start();
						activity.currentTimeView.setVisibility(View.VISIBLE);
					}

					if (activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					}
					activity.setCurrentTime("0:00");
					break;
				}

				case Stopped: {
					if (activity.seekBar == null) {
						// seekBar stays null until updateControls or this lookup sets it, so the
						// view is found here before being reset.
						activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
					}
					if (activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					}
					activity.setCurrentTime("0:00");

					activity.updatePlayPauseButtons(false);
					if (activity.updateTimer != null && activity.currentTimeView != null) {
						activity.updateTimer.stop();
						activity.currentTimeView.setVisibility(View.VISIBLE);
					}
					// The title is cleared only when it is not already the no-track text, so that
					// placeholder stays visible after a stop.
					if (activity.statusText != null
							&& !activity.statusText
							.equals(activity.getString(R.string.no_track))) {
						activity.setTrackTitle("");
					}
					break;
				}

				case Playing: {
					activity.updateControls();

					activity.updatePlayPauseButtons(true);
					if (activity.updateTimer != null && activity.currentTimeView != null) {
						activity.updateTimer.start();
						activity.currentTimeView.setVisibility(View.VISIBLE);
					}
					break;
				}
				case Paused: {
					activity.updatePlayPauseButtons(false);
					if (activity.updateTimer != null) {
						activity.updateTimer.stop();
					}
					break;
				}
				default:
					break;
				}

				// Every state change redraws the list rows after the branch above has run.
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("fr.evdaro.quranmp3.broadcast.POSITION_CHANGED"
					.equals(action)) {
				// track position...
				if (activity.seekBar != null) {
					int progress = intent.getIntExtra(
							"fr.evdaro.quranmp3.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(progress);
					activity.setCurrentTime(TimeFormatter.format(progress));
				}
			} else if ("fr.evdaro.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				// Stream item info...
				String nowPlaying = intent
						.getStringExtra("fr.evdaro.quranmp3.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows the no-track placeholder. A real text is blanked
				// instead while the service is stopped and the current title is not the
				// placeholder.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = activity.getString(R.string.no_track);
				} else if (activity.audioService != null
						&& activity.audioService.getState() == PlayerState.Stopped
						&& activity.statusText != null
						&& !activity.statusText.equals(activity
						.getString(R.string.no_track))) {
					nowPlaying = "";
				}
				activity.setTrackTitle(nowPlaying);
			} else if ("fr.evdaro.quranmp3.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do when the track changes.
			} else if ("fr.evdaro.quranmp3.broadcast.ERROR".equals(action)) {
				// An error occurred (file not found, etc.)
				String errorMessage = intent
						.getStringExtra("fr.evdaro.quranmp3.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					activity.setTrackTitle(errorMessage);
				}
			}
		}
	}
}
