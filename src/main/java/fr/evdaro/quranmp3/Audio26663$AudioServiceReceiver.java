/*
 * Turns the audio service's broadcasts into updates on the owning activity: play and pause button
 * visibility, seek bar, elapsed time, progress ticker and title line. Every broadcast is dropped
 * unless the activity's playlist matches the one the service holds. As a result, a service playing
 * some other playlist never disturbs this screen. A state broadcast is parsed into a PlayerState
 * and handled per state, after which the list adapter redraws its rows.
 */
package fr.evdaro.quranmp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Receive broadcasts from the audio service, and update the play / pause
 * buttons and seek bar accordingly.
 */
public class Audio26663$AudioServiceReceiver
    extends
    BroadcastReceiver
{
    /**
     * The activity whose views and fields every broadcast updates; assigned once in the
     * constructor and never replaced.
     */
    final Audio26663 activity;
    
    public Audio26663$AudioServiceReceiver(Audio26663 audioActivity)
    {
        activity = audioActivity;
    }
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        
        // isPlayingThisPlaylist is false while the service is unbound or holds a different
        // playlist, so each branch below runs only for the playlist this activity shows.
        if (activity.isPlayingThisPlaylist())
        {
            if ("fr.evdaro.quranmp3.broadcast.STATE_CHANGED".equals(action))
            {
                final String audioState = intent.getStringExtra(
                        "fr.evdaro.quranmp3.extra.STATE");
                
                int playerType = intent.getIntExtra(
                        "fr.evdaro.quranmp3.extra.PLAYER_TYPE",
                        0);
                
                // Enum valueOf throws when the extra is missing or is not a constant name, so
                // senders must always include a valid PlayerState name.
                PlayerState newState = PlayerState.valueOf(
                        audioState);
                
                switch (newState)
                {
                case Stopped:
                    activity.resetSeekBar();
                    activity.updatePlayPauseButtons(false);
                    activity.stopProgressTicker();
                    // The title is blanked on stop unless it already shows the no-track
                    // placeholder, which is kept visible in that case.
                    if (activity.statusText != null && !activity.statusText.equals(activity.
                            getString(R.string.no_track)))
                    {
                        activity.setTrackTitle("");
                    }
                    break;
                case Preparing:
                    // Preparing shows the service's now-playing text and zeroes the seek bar and
                    // clock, so the display starts from 0:00 before any position broadcast
                    // arrives.
                    if (activity.audioService != null)
                    {
                        activity.setTrackTitle(activity.audioService.getNowPlayingText());
                    }
                    activity.updatePlayPauseButtons(true);
                    activity.startProgressTicker();
                    if (activity.seekBar != null)
                    {
                        activity.seekBar.setProgress(0);
                    }
                    activity.setCurrentTime("0:00");
                    break;
                    
                case Playing:
                    activity.updateSeekBar();
                    activity.updatePlayPauseButtons(true);
                    activity.startProgressTicker();
                    break;
                    
                case Paused:
                    // Just show the play button
                    activity.updatePlayPauseButtons(false);
                    activity.stopProgressTicker();
                    break;

                default:
                    break;
                }
                
                // Rows can show per-track state, so the whole list is redrawn after any state
                // change, including the ignored default case.
                BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("fr.evdaro.quranmp3.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position is only applied once the seek bar has been looked up; it uses the
                // same units as the maximum updateSeekBar sets from getDuration, and TimeFormatter
                // turns it into the clock text.
                if (activity.seekBar != null)
                {
                    int seekPosition = intent.getIntExtra(
                            "fr.evdaro.quranmp3.extra.SEEK_POSITION",
                            0);
                    activity.seekBar.setProgress(seekPosition);
                    String text = TimeFormatter.format(seekPosition);
                    activity.setCurrentTime(text);
                }
            }
            else if ("fr.evdaro.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action))
            {
                String path = intent.getStringExtra(
                                "fr.evdaro.quranmp3.extra.NOW_PLAYING_TEXT");
                // A missing or empty text falls back to the no-track placeholder string.
                if (path == null || path.length() == 0)
                {
                    path = activity.getString(R.string.no_track);
                }
                else
                {
                    // Keep the title cleared while playback is stopped.
                    if (activity.audioService != null)
                    {
                        // A real title arriving while the service is stopped is replaced by an
                        // empty string unless the placeholder is showing, matching what the
                        // Stopped case does to the title.
                        if (activity.audioService
                                .getState() ==
                                PlayerState.Stopped &&
                                activity.statusText != null &&
                                !activity.statusText.
                                    equals(
                                activity.getString(R.string.no_track)))
                        {
                            path = "";
                        }
                    }
                }

                activity.setTrackTitle(path);
            }
            else if ("fr.evdaro.quranmp3.broadcast.TRACK_CHANGED"
                    .equals(action))
            {
                // Track changes need no handling here.
            }
            else if ("fr.evdaro.quranmp3.broadcast.ERROR"
                    .equals(action))
            {
                String errorMessage = intent.getStringExtra("fr.evdaro.quranmp3.extra.ERROR_MESSAGE");
                // The error text takes the title's place; an error broadcast without a message
                // leaves the title unchanged.
                if (errorMessage != null)
                {
                    activity.setTrackTitle(errorMessage);
                }
            }
        }
    }
}
