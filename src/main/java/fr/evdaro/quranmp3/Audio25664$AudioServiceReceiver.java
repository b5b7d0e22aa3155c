/*
 * Updates the Audio25664 playback controls from AudioService broadcasts, and only while the
 * service is playing the activity's own playlist. A state change sets the title, the play/pause
 * buttons, the seek bar and the progress ticker, then redraws the list. A position change moves
 * the seek bar and the current-time text. A text change sets the title, and an error broadcast
 * shows its message as the title.
 */
package fr.evdaro.quranmp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

/**
 * Handles broadcasts sent by the AudioService.
 */
public class Audio25664$AudioServiceReceiver extends BroadcastReceiver
{
	/**
	 * The activity whose fields and views this receiver reads and updates; the activity registers
	 * the receiver in onStart and unregisters it in onStop.
	 */
	final Audio25664 activity;

	public Audio25664$AudioServiceReceiver(final Audio25664 activity)
	{
		this.activity = activity;
	}

	@Override
	public void onReceive(final Context context, final Intent intent)
	{
		Audio25664 activity = this.activity;
		String action = intent.getAction();

		// Broadcasts are ignored when the service is playing some other playlist, so this screen's
		// controls never mirror a different list.
		if ((activity.isPlayingPlaylist()))
		{
			BaseAdapter adapter;
			String text;

			if ("fr.evdaro.quranmp3.broadcast.STATE_CHANGED".equals(action))
			{
				String type = intent.getStringExtra("fr.evdaro.quranmp3.extra.STATE");
				int playerType = intent.getIntExtra("fr.evdaro.quranmp3.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold the name of a PlayerState constant; Enum.valueOf
				// throws NullPointerException when the extra is absent and
				// IllegalArgumentException for an unknown name.
				PlayerState state = PlayerState.valueOf(type);

				ProgressTicker seekHelper;
				SeekBar seekBar;

				switch (state)
				{
				// Preparing resets the position to 0:00 and shows the pause button before playback
				// starts; the title is taken from the service when it is bound.
				case Preparing:
				{
					if (activity.audioService != null)
					{
						activity.setTrackTitle(activity.audioService.getTrackTitle());
					}

					activity.updatePlayPauseButtons(true);

					seekHelper = activity.seekHelper;

					if ((seekHelper != null) && (activity.currentTimeView != null))
					{
						seekHelper.start();
						activity.currentTimeView.setVisibility(View.VISIBLE);
					}

					seekBar = activity.seekBar;

					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}

					activity.setCurrentTime("0:00");

					break;
				}
				case Playing:
				{
					activity.updateSeekBar();
					activity.updatePlayPauseButtons(true);

					seekHelper = activity.seekHelper;

					if ((seekHelper != null) && (activity.currentTimeView != null))
					{
						seekHelper.start();
						activity.currentTimeView.setVisibility(View.VISIBLE);
					}

					break;
				}
				case Paused:
				{
					activity.updatePlayPauseButtons(false);
					seekHelper = activity.seekHelper;

					if (seekHelper != null)
					{
						seekHelper.stop();
					}

					break;
				}
				// onStop clears activity.seekBar, so the Stopped case looks it up again before
				// resetting it to 0.
				case Stopped:
				{
					seekBar = activity.seekBar;

					if (seekBar == null)
					{
						seekBar = activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
					}

					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}

					activity.setCurrentTime("0:00");
					activity.updatePlayPauseButtons(false);

					seekHelper = activity.seekHelper;

					if ((seekHelper != null) && (activity.currentTimeView != null))
					{
						seekHelper.stop();
						activity.currentTimeView.setVisibility(View.VISIBLE);
					}

					// A stopped track blanks the title, unless the title already shows the
					// no_track text.
					if ((activity.statusText != null)
							&& (!activity.statusText.equals(activity.getString(R.string.no_track))))
					{
						activity.setTrackTitle("");
					}

					break;
				}
				}

				// After every state change the rows are redrawn, so each row can show the new
				// player state.
				adapter = (BaseAdapter) activity.getListAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}

			else if ("fr.evdaro.quranmp3.broadcast.POSITION_CHANGED".equals(action))
			{
				SeekBar seekBar = activity.seekBar;

				if (seekBar != null)
				{
					// The offset is in the same units as the seek bar maximum that updateSeekBar
					// takes from getDuration, and TimeFormatter turns it into the current-time
					// text.
					int offset = intent.getIntExtra("fr.evdaro.quranmp3.extra.SEEK_POSITION", 0);
					seekBar.setProgress(offset);
					activity.setCurrentTime(TimeFormatter.format(offset));
				}
			}
			else if ("fr.evdaro.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))

			{
				String text1 = intent.getStringExtra("fr.evdaro.quranmp3.extra.NOW_PLAYING_TEXT");

				// Empty or missing text shows no_track. Non-empty text is blanked while the
				// service is stopped and the title is not already no_track, which matches the
				// Stopped case above.
				if ((text1 == null) || (text1.length() == 0))
				{
					text1 = activity.getString(R.string.no_track);
				}
				else
				{
					if ((activity.audioService != null)
							&& (activity.audioService.getPlayerState() == PlayerState.Stopped)
							&& (activity.statusText != null)
							&& (!activity.statusText.equals(activity.getString(R.string.no_track))))
					{
						text1 = "";
					}
				}

				activity.setTrackTitle(text1);
			}

			else if ("fr.evdaro.quranmp3.broadcast.TRACK_CHANGED".equals(action))
			{
			}

			else if ("fr.evdaro.quranmp3.broadcast.ERROR".equals(action))
			{
				// A missing error message leaves the current title unchanged.
				text = intent.getStringExtra("fr.evdaro.quranmp3.extra.ERROR_MESSAGE");

				if (text != null)
				{
					activity.setTrackTitle(text);
				}
			}
		}
	}
}
