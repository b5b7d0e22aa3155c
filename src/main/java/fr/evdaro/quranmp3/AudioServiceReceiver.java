package fr.evdaro.quranmp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

/**
 * Passes AudioService broadcasts on to the activity's controls. A broadcast is ignored unless the
 * service is playing the activity's playlist.
 */
public class AudioServiceReceiver extends BroadcastReceiver {
	final Audio25657 activity;

	//-------------------------------------------------------------------------------------------
	//	 AudioServiceReceiver
	//
	//	   Constructor used to set the activity reference.
	//
	//	Parameters:
	//		 activity - Activity that owns the receiver.
	//-------------------------------------------------------------------------------------------
	public AudioServiceReceiver(Audio25657 activity) {
		this.activity = activity;
	}

	//-------------------------------------------------------------------------------------------
	//	 onReceive
	//
	//	   Event handler for incoming messages.
	//
	//	Parameters:
	//		 context - The Context in which the receiver is running.
	//		 intent - The Intent being received.
	//-------------------------------------------------------------------------------------------
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if (activity.isPlayingCurrentPlaylist()) {
			if ("fr.evdaro.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("fr.evdaro.quranmp3.extra.STATE");
				// The player type is read but not used.
				intent.getIntExtra("fr.evdaro.quranmp3.extra.PLAYER_TYPE", 0);

				PlayerState newPlaybackState = parseState(stateName);

				// A missing or unknown state name is ignored, and the list is not redrawn.
				if (newPlaybackState == null) {
					return;
				}

				switch (newPlaybackState)
				{						
				case Preparing:
					// If we know the AudioService, set the track title to the Now Playing text.

					if (activity.audioService != null) {
						activity.setTrackTitle(activity.audioService.getNowPlayingText());
					}

					// Set the playback button indicator for Play or Pause as necessary.
					activity.updatePlayPauseButtons(true);

					// Start the ticker and show the current time.
					if ( (activity.progressTicker != null) && (activity.timeCurrentView != null) ) {
						// Preparing already counts as playing for the buttons and ticker, so the
						// controls react before audio starts.
						activity.progressTicker.start();
						activity.timeCurrentView.setVisibility(View.VISIBLE);
					}

					// Reset the seek bar.
					if (activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					}

					// Reset the current time text.
					activity.setCurrentTimeText("0:00");

					break;

				case Stopped:
					// Reset the seek bar.
					if (activity.seekBar == null) {
						// The seek bar field may be null after onStop(), so it is looked up again
						// before it is reset.
						activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
					}

					if (activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					}

					// Reset the current time text.
					activity.setCurrentTimeText("0:00");

					// Set the playback button indicator.
					activity.updatePlayPauseButtons(false);

					// Stop the ticker and show the current time.
					if ( (activity.progressTicker != null) && (activity.timeCurrentView != null) ) {
						activity.progressTicker.stop();
						activity.timeCurrentView.setVisibility(View.VISIBLE);
					}

					// A stopped player clears the title unless it already shows the "no track"
					// text.
					if ( (activity.statusText != null) && !activity.statusText.equals(activity.getString(R.string.no_track)) ) {
						activity.setTrackTitle("");
					}

					break;

				case Playing:
					// Update the state information on the UI.
					activity.updateSeekBar();

					// Set the play button indicator.
					activity.updatePlayPauseButtons(true);

					// Start the ticker and show the current time.
					if ( (activity.progressTicker != null) && (activity.timeCurrentView != null) ) {
						activity.progressTicker.start();
						activity.timeCurrentView.setVisibility(View.VISIBLE);
					}
					break;

				case Paused:
					activity.updatePlayPauseButtons(false);
					if (activity.progressTicker != null) {
						activity.progressTicker.stop();
					}
					break;

				default:
					break;
				}

				// Reload the list view so we can update the icons as necessary.
				BaseAdapter playlistAdapter = (BaseAdapter) activity.getListAdapter();
				if (playlistAdapter != null) {
					playlistAdapter.notifyDataSetChanged();
				}
			} else if ("fr.evdaro.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
				if (activity.seekBar != null) {
					int seekPosition = intent.getIntExtra("fr.evdaro.quranmp3.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(seekPosition);
					activity.setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("fr.evdaro.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("fr.evdaro.quranmp3.extra.NOW_PLAYING_TEXT");

				// Empty text becomes the "no track" string. Non-empty text is blanked while the
				// player is stopped, to match the Stopped branch.
				if ( (nowPlayingText == null) || (nowPlayingText.length() == 0) ) {
					nowPlayingText = activity.getString(R.string.no_track);
				}

				else if (activity.audioService != null) {
					if ( (activity.audioService.getState() == PlayerState.Stopped) && (activity.statusText != null) ) {
						if (!activity.statusText.equals(activity.getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				}

				activity.setTrackTitle(nowPlayingText);
			} else if ("fr.evdaro.quranmp3.broadcast.TRACK_CHANGED".equals(action)) {
			}

			else if ("fr.evdaro.quranmp3.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("fr.evdaro.quranmp3.extra.ERROR_MESSAGE");
				if (message != null) {
					activity.setTrackTitle(message);
				}
			}
		}
	}

	//-------------------------------------------------------------------------------------------
	//	 parseState
	//
	//	   Returns the PlayerState with the given name, or null if there is none.
	//-------------------------------------------------------------------------------------------
	private static PlayerState parseState(String stateName) {
		if (stateName == null) {
			return null;
		}
		try {
			return PlayerState.valueOf(stateName);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
