/*
 * Turns audio service broadcasts into Now Playing updates on the Audio25667 activity, but only
 * while activity.isPlaybackActive() finds the activity's playlist in the service; otherwise every
 * broadcast is dropped. State changes set the buttons, ticker, seek bar and title, then redraw the
 * list; position changes move the seek bar; text and error broadcasts set the title. The activity
 * registers this receiver in onStart and unregisters it in onStop, so it only runs while the
 * activity is started.
 */
package fr.evdaro.quranmp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

public class Audio25667$AudioServiceReceiver extends BroadcastReceiver
{
    public Audio25667$AudioServiceReceiver(Audio25667 activity)
    {
        this.activity = activity;
    }

    // Handle messages from the audio25667 service.
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Get the action for the intent.
        String action = intent.getAction();

        // Decide what to do based on the original intent action.
        if (activity.isPlaybackActive())
        {
            if ("fr.evdaro.quranmp3.broadcast.STATE_CHANGED".equals(action))
            {
                // Update the Now Playing area to reflect the
                // current service state.
                String stateName = intent.getStringExtra(
                    "fr.evdaro.quranmp3.extra.STATE");
                int playerType = intent.getIntExtra(
                    "fr.evdaro.quranmp3.extra.PLAYER_TYPE",
                    0);
                // Enum.valueOf throws if the STATE extra is missing or names no PlayerState
                // constant, so the sender must always include a valid name.
                final PlayerState state = PlayerState.valueOf(stateName);
                switch (state)
                {
                    // Preparing a new track: take the title from the service, show the pause
                    // button and zero the seek bar and time until the Playing broadcast brings
                    // real values.
                    case Preparing:

                        if (activity.audioService != null)
                            activity.setTrackTitle(activity.audioService.getNowPlayingText());
                        activity.updatePlayPauseButtons(true);
                        activity.stopTicker();
                        if (activity.seekBar != null)
                            activity.seekBar.setProgress(0);
                        activity.setCurrentTimeText("0:00");
                        break;

                    // Paused: show the play button and animate the current time through the
                    // ticker; the Preparing, Playing and Stopped cases stop it again.
                    case Paused:
                        activity.updatePlayPauseButtons(false);
                        activity.startTicker();
                        break;

                    // updateSeekBar re-reads duration and position from the service and posts
                    // seekUpdater after 1000 ms while the service is playing.
                    case Playing:
                    {
                        activity.updateSeekBar();
                        activity.updatePlayPauseButtons(true);
                        activity.stopTicker();
                        break;
                    }

                    case Stopped:

                        activity.resetSeekBar();
                        activity.updatePlayPauseButtons(false);
                        activity.stopTicker();

                        // Clear the status text unless it already shows
                        // the message "No track".
                        if (activity.statusText == null ||
                            activity.statusText.equals(activity.getString(R.string.no_track)))
                        {
                        }
                        else
                        {
                            // Reached only when statusText is non-null and differs from the
                            // no_track string, so a shown 'No track' message survives a stop.
                            activity.setTrackTitle("");
                        }
                        break;
                 }

                // Refresh the list.
                ListAdapter adapter = activity.getListAdapter();
                // Runs after every state change so the rows redraw from the playlist's new state;
                // the cast assumes the adapter is a BaseAdapter.
                if (adapter != null)
                    ((BaseAdapter)adapter).notifyDataSetChanged();
            }
            else if ("fr.evdaro.quranmp3.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position within the audio25667 being played has changed.
                if (activity.seekBar != null)
                {
                    int position = intent.getIntExtra(
                        "fr.evdaro.quranmp3.extra.SEEK_POSITION",
                        0);

                    // Progress uses the same units as the maximum, which updateSeekBar sets from
                    // audioService.getDuration(); a missing extra moves the bar to 0.
                    activity.seekBar.setProgress(position);
                    activity.setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("fr.evdaro.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra(
                    "fr.evdaro.quranmp3.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = activity.getString(R.string.no_track);
                else if (activity.audioService != null &&
                    activity.audioService.getState() == PlayerState.Stopped &&
                    activity.statusText != null &&
                    !activity.statusText.equals(activity.getString(R.string.no_track)))
                {
                    // Keeps the title blank after a stop, matching the Stopped case, unless the
                    // area already shows 'No track'.
                    nowPlayingText = "";
                }
                // setTrackTitle also stores the text in statusText, which the Stopped checks
                // compare against.
                activity.setTrackTitle(nowPlayingText);
            }
            else if ("fr.evdaro.quranmp3.broadcast.TRACK_CHANGED".equals(action))
            {
                // No action needed.
            }
            else if ("fr.evdaro.quranmp3.broadcast.ERROR".equals(action))
            {
                // An error occurred, so update the Now Playing area.
                String errorMessage = intent.getStringExtra(
                    "fr.evdaro.quranmp3.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    activity.setTrackTitle(errorMessage);
            }
        }
    }

    final Audio25667 activity;

}
