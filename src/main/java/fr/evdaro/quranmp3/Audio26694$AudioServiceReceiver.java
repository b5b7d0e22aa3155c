/*
 * Turns AudioService broadcasts into UI updates on the Audio26694 activity passed to its
 * constructor. Every broadcast is dropped unless the service is playing the activity's own
 * playlist, so player events for another playlist never touch this list. State changes adjust the
 * play/pause buttons, seek bar, elapsed time and progress ticker, then refresh the list adapter so
 * the rows follow the player. Position broadcasts move the seek bar. Now-playing text and error
 * broadcasts rewrite the track title through setTrackTitle, which also records it in statusText.
 */
package fr.evdaro.quranmp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio26694$AudioServiceReceiver extends BroadcastReceiver
{

    final Audio26694 activity;

    public Audio26694$AudioServiceReceiver(Audio26694 audio26694)
    {
        activity = audio26694;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        // isPlayingPlaylist compares the service's playlist with the activity's; a null service or
        // null playlist also counts as not playing, so the receiver does nothing.
        if(!activity.isPlayingPlaylist())
            return;
        if("fr.evdaro.quranmp3.broadcast.STATE_CHANGED".equals(action))
        {
            String stateName = intent.getStringExtra("fr.evdaro.quranmp3.extra.STATE");
            int playerType = intent.getIntExtra("fr.evdaro.quranmp3.extra.PLAYER_TYPE", 0);
            // valueOf needs an exact enum constant name: a missing extra throws
            // NullPointerException and an unknown name throws IllegalArgumentException.
            switch(PlayerState.valueOf(stateName))
            {
            // Preparing shows the pause button and rewinds the seek bar and elapsed time to zero
            // before the new duration is known.
            case Preparing:
                if(activity.audioService != null)
                    activity.setTrackTitle(activity.audioService.getNowPlayingText());
                activity.updatePlayPauseButtons(true);
                activity.stopProgressTicker();
                if(activity.seekBar != null)
                    activity.seekBar.setProgress(0);
                activity.setCurrentTimeText("0:00");
                break;
            case Stopped:
                activity.resetSeekBar();
                activity.updatePlayPauseButtons(false);
                activity.stopProgressTicker();
                // The title is cleared only when statusText is set and is not already the no-track
                // text, so that message stays visible after a stop.
                if(activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
                    activity.setTrackTitle("");
                break;
            case Playing:
                activity.updateSeekBar();
                activity.updatePlayPauseButtons(true);
                activity.stopProgressTicker();
                break;
            // The ticker runs only while paused; every other state stops it, and
            // stopProgressTicker also forces the elapsed-time view back to visible.
            case Paused:
                activity.updatePlayPauseButtons(false);
                activity.startProgressTicker();
                break;
            default:
                break;
            }
            // Rows are redrawn after any state change so the list shows which track is playing or
            // paused.
            BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
            if(adapter != null)
                adapter.notifyDataSetChanged();
        } else
        if("fr.evdaro.quranmp3.broadcast.POSITION_CHANGED".equals(action))
        {
            if(activity.seekBar != null)
            {
                // The position is in the same units the seek bar max was given from getDuration,
                // and defaults to 0 when the extra is missing.
                int position = intent.getIntExtra("fr.evdaro.quranmp3.extra.SEEK_POSITION", 0);
                activity.seekBar.setProgress(position);
                activity.setCurrentTimeText(TimeFormatter.format(position));
            }
        } else
        if("fr.evdaro.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
        {
            String nowPlayingText = intent.getStringExtra("fr.evdaro.quranmp3.extra.NOW_PLAYING_TEXT");
            if(nowPlayingText != null && nowPlayingText.length() != 0)
            {
                // Keep the title cleared while the player is stopped.
                if(activity.audioService != null && activity.audioService.getState() == PlayerState.Stopped
                        && activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
                    nowPlayingText = "";
            } else
            {
                // A null or empty text falls back to the no-track string.
                nowPlayingText = activity.getString(R.string.no_track);
            }
            activity.setTrackTitle(nowPlayingText);
        } else
        if(!"fr.evdaro.quranmp3.broadcast.TRACK_CHANGED".equals(action))
        {
            if("fr.evdaro.quranmp3.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("fr.evdaro.quranmp3.extra.ERROR_MESSAGE");
                if(errorMessage != null)
                    activity.setTrackTitle(errorMessage);
            }
        }
    }
}
