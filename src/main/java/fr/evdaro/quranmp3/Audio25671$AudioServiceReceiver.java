/*
 * Mirrors the audio service's broadcasts in the activity's controls, but only while
 * isPlayingPlaylist reports that the service holds the same tracks as the activity's playlist.
 * State changes drive the play/pause buttons, the blinking time label and the seek bar, then
 * redraw the list rows. Position changes move the seek bar and time text, and text changes and
 * errors reach the track title through setTrackTitle. The receiver keeps no state of its own and
 * reads the activity's fields directly, so it is only useful while registered between the
 * activity's onStart and onStop.
 */
package fr.evdaro.quranmp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio25671$AudioServiceReceiver extends BroadcastReceiver
{
    final Audio25671 activity;

    public Audio25671$AudioServiceReceiver(Audio25671 Audio25671)
    {
        super();

        activity = Audio25671;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        // Broadcasts that arrive while the service plays a different set of tracks are ignored
        // entirely, so the controls only follow this activity's own playlist.
        if (activity.isPlayingPlaylist())
        {
            if ("fr.evdaro.quranmp3.broadcast.STATE_CHANGED".equals(action))
            {
                String playStateString = intent
                        .getStringExtra("fr.evdaro.quranmp3.extra.STATE");

                int playerOrdinal = intent.getIntExtra("fr.evdaro.quranmp3.extra.PLAYER_TYPE", 0);

                // Enum valueOf throws if the STATE extra is absent or is not an exact constant
                // name, so every state broadcast must carry it.
                switch (PlayerState.valueOf(playStateString))
                {
                    // Preparing shows the pause button, stops the blinking and rewinds the bar and
                    // time to zero before the new track starts.
                    case Preparing:
                        if (activity.audioService != null)
                        {
                            activity.setTrackTitle(activity.audioService.getNowPlayingText());
                        }

                        Audio25671.showPlayPause(activity, true);

                        Audio25671.stopTimeBlink(activity);

                        if (activity.seekBar != null)
                        {
                            activity.seekBar.setProgress(0);
                        }

                        Audio25671.showCurrentTime(activity, "0:00");
                        break;
                    // Playing re-reads duration and position from the service and schedules the
                    // periodic progress update.
                    case Playing:
                        Audio25671.shouldUpdateSeekBar();

                        activity.updateSeekBar();

                        Audio25671.showPlayPause(activity, true);

                        Audio25671.stopTimeBlink(activity);
                        break;
                    // Paused shows the play button and blinks the current time until playback
                    // resumes or stops.
                    case Paused:
                        Audio25671.showPlayPause(activity, false);

                        Audio25671.startTimeBlink(activity);
                        break;
                    case Stopped:
                        Audio25671.resetSeekBar(activity);

                        Audio25671.showPlayPause(activity, false);

                        Audio25671.stopTimeBlink(activity);

                        if (activity.statusText != null && !activity.statusText
                                .equals(activity.getString(R.string.no_track)))
                        {
                            // Clear the status text unless it shows the no-track message.
                            activity.setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after any state change so views built from the playlist pick up
                // the new state.
                BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("fr.evdaro.quranmp3.broadcast.POSITION_CHANGED".equals(action))
            {
                // The seek bar is only known once updateSeekBar or resetSeekBar has looked it up;
                // until then position broadcasts are dropped.
                if (activity.seekBar != null)
                {
                    int position = intent.getIntExtra("fr.evdaro.quranmp3.extra.SEEK_POSITION", 0);

                    activity.seekBar.setProgress(position);

                    Audio25671.showCurrentTime(activity, Audio25671.formatTime(position));
                }
                else
                {
                    Audio25671.shouldRestartSeekBar();
                }
            }
            else if ("fr.evdaro.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                Audio25671.shouldShowNowPlaying();

                String title = activity.getString(R.string.no_track);
                String nowPlaying = intent.getStringExtra("fr.evdaro.quranmp3.extra.NOW_PLAYING_TEXT");
                // An empty or absent text leaves the no-track message. Otherwise, when the service
                // is stopped and the title shows something other than no-track, such as an earlier
                // error message, the title is blanked instead of showing the new text.
                if (nowPlaying != null && nowPlaying.length() != 0)
                {
                    if (activity.audioService == null || (activity.audioService.getPlayerState() != PlayerState.Stopped) || (activity.statusText == null || activity.statusText.equals(activity.getString(R.string.no_track))))
                    {
                        title = nowPlaying;
                    }
                    else
                    {
                        title = "";
                    }
                }

                activity.setTrackTitle(title);
            }
            else if ("fr.evdaro.quranmp3.broadcast.TRACK_CHANGED".equals(action))
            {

            }
            else if ("fr.evdaro.quranmp3.broadcast.ERROR".equals(action))
            {
                String errorMsg = intent
                        .getStringExtra("fr.evdaro.quranmp3.extra.ERROR_MESSAGE");

                // A broadcast without a message leaves the current title unchanged.
                if (null != errorMsg)
                {
                    activity.setTrackTitle(errorMsg);
                }
            }
        }
    }
}
