/*
 * Turns audio service broadcasts into updates of the Audio25672 screen, such as the play and pause
 * buttons, the seek bar, the elapsed time and the track title. The constructor stores the
 * activity. Every action is ignored unless that activity's playlist is the one the service is
 * playing. A state change switches on the PlayerState name carried in the intent, then redraws the
 * list so row indicators follow the new state.
 */
package fr.evdaro.quranmp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Receive notifications from the AudioService
 *
 */
public class Audio25672$AudioServiceReceiver
extends BroadcastReceiver {

  /**
   * Set once by the constructor. Each handler below reads the activity's package-visible fields
   * and static helpers through it.
   */
  final Audio25672 activity;

  public Audio25672$AudioServiceReceiver(Audio25672 activity) {
	  this.activity = activity;
  }

  /**
   *  Update the player controls from the audio service broadcasts.
   */
  @Override
  public void onReceive(Context context, Intent intent) {

    PlayerState state;
    
    String action = intent.getAction();

    // Only respond to messages for this Activity's playlist.
    if (activity.isPlayingCurrentPlaylist()) {

      if ("fr.evdaro.quranmp3.broadcast.STATE_CHANGED".equals(action)) {

        // Enum.valueOf below throws on a missing or unknown state name, so the sender must always
        // put the STATE extra.
        String stateName = intent.getStringExtra("fr.evdaro.quranmp3.extra.STATE");
        int playerType = intent.getIntExtra("fr.evdaro.quranmp3.extra.PLAYER_TYPE", 0);
        state = PlayerState.valueOf(stateName);

        switch (state) {
          // A new track is loading. Show Pause, start the timer and reset the bar and the clock to
          // zero before any position broadcasts arrive.
          case Preparing:
          {

           if (activity.audioService != null) {
              activity.setTrackTitle(activity.audioService.getCurrentTitle());
            }

            Audio25672.setPlayPauseState(activity, true);

            Audio25672.startProgressTimer(activity);

            if (activity.seekBar != null) {
              activity.seekBar.setProgress(0);
            }

            Audio25672.showCurrentTime(activity, "0:00");

          }
          break;

          // The bar and clock go back to zero and the Play button returns. A title already showing
          // the no_track text is kept, and any other title is blanked.
          case Stopped:
          {

            Audio25672.resetSeekBar(activity);

            Audio25672.setPlayPauseState(activity, false);

            Audio25672.startProgressTimer(activity);

            if (activity.statusText != null) {
              if (!activity.statusText.equals(activity.getString(R.string.no_track))) {
                activity.setTrackTitle("");
              }
            }

          }
          break;

          // refreshSeekBar reloads the max, position and total time from the service before the
          // timer restarts.
          case Playing:
            activity.refreshSeekBar();
            Audio25672.setPlayPauseState(activity, true);
            Audio25672.startProgressTimer(activity);
          break;

          // The timer stops so the elapsed time freezes at the paused position.
          case Paused:
            Audio25672.setPlayPauseState(activity, false);
            Audio25672.stopProgressTimer(activity);
          break;

          default:
          break;

        }

        // This runs for every state, including ones the switch ignores, so list rows redraw to
        // match.
        BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }

      } else if ("fr.evdaro.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
        // The seek value is in milliseconds and feeds both the bar and the formatted clock, for
        // example 65000 shows as the TimeFormatter text for 65 seconds.
        if (activity.seekBar != null) {
          int seekValue = intent.getIntExtra("fr.evdaro.quranmp3.extra.SEEK_POSITION", 0);
          activity.seekBar.setProgress(seekValue);
          Audio25672.showCurrentTime(activity, Audio25672.formatTime(seekValue));
        }
      } else if ("fr.evdaro.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
    	  
        String newText = intent.getStringExtra("fr.evdaro.quranmp3.extra.NOW_PLAYING_TEXT");
        // Non-empty text is blanked while the service is stopped, unless the title already shows
        // the no_track text. Null or empty text becomes no_track.
        if (newText != null && newText.length() != 0) {
          if ((activity.audioService != null) &&
            (activity.audioService.getState() == PlayerState.Stopped)) {
            if (activity.statusText != null) {
              if (!activity.statusText.equals(activity.getString(R.string.no_track))) {
                newText = "";
              }
            }
          }
        } else {
          newText = activity.getString(R.string.no_track);
        }
        activity.setTrackTitle(newText);
      } else if ("fr.evdaro.quranmp3.broadcast.TRACK_CHANGED".equals(action)) {
        // Nothing to do when the track changes.
      } else if ("fr.evdaro.quranmp3.broadcast.ERROR".equals(action)) {

        String errorMessage = intent.getStringExtra("fr.evdaro.quranmp3.extra.ERROR_MESSAGE");
        // An error without a message leaves the current title in place.
        if (errorMessage != null) {
          activity.setTrackTitle(errorMessage);
        }

      }

    }

  }

}
