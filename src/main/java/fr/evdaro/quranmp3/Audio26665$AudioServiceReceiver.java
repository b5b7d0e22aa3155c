/*
 * Updates the owning Audio26665 screen from the audio service's broadcasts. Play-state changes
 * drive the play/pause buttons, progress ticker, seek bar and list redraw. Position broadcasts
 * move the seek bar and time label. Now-playing-text and error broadcasts set the track title. All
 * handling is skipped unless the activity's playlist is the one the service is playing, so
 * broadcasts about another playlist leave this screen untouched. The activity creates and
 * registers it in onStart and unregisters it in onStop.
 */
package fr.evdaro.quranmp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio26665$AudioServiceReceiver extends BroadcastReceiver {
    final Audio26665 activity;

    public Audio26665$AudioServiceReceiver(Audio26665 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // False when the service is not bound, the activity has no playlist, or the two playlists
        // come from different sources; every action is then ignored.
        if (activity.isPlayingCurrentPlaylist()) {
            if ("fr.evdaro.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
                String strState = intent
                        .getStringExtra("fr.evdaro.quranmp3.extra.STATE");
                intent.getIntExtra("fr.evdaro.quranmp3.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException when the STATE extra is missing.
                PlayerState state = PlayerState.valueOf(strState);
                BaseAdapter ba;
                switch (state) {
                case Preparing:
                    // The service reference is null before binding completes, so the title is only
                    // refreshed when a service is present.
                    AudioService service = activity.audioService;
                    if (service != null)
                        activity.setTrackTitle(service.getNowPlayingText());
                    activity.updatePlayPauseButtons(true);
                    activity.startProgressTicker();
                    if (activity.seekBar != null) {
                        activity.seekBar.setProgress(0);
                    }
                    activity.setCurrentTimeText("0:00");
                    break;

                case Stopped:
                    activity.resetSeekBar();
                    activity.updatePlayPauseButtons(false);
                    activity.stopProgressTicker();
                    // On stop, the title is cleared unless the stored status text is the no-track
                    // placeholder, which stays shown.
                    if (activity.statusText != null
                            && !activity.statusText.equals(activity
                                    .getString(R.string.no_track)))
                        activity.setTrackTitle("");

                    break;

                case Playing:
                    // updateSeekBar() takes care of
                    // updating the play/pause buttons
                    // and restarting the seek bar ticker
                    // if necessary.
                    activity.updateSeekBar();
                    activity.updatePlayPauseButtons(true);
                    activity.startProgressTicker();
                    break;
                case Paused:
                    activity.updatePlayPauseButtons(false);
                    activity.stopProgressTicker();
                    break;

                default:
                    break;
                }
                // Redraws the rows after every state change; the adapter is null until a playlist
                // has been bound to the list.
                ba = (BaseAdapter) activity.getListAdapter();
                if (ba != null)
                    ba.notifyDataSetChanged();
            } else if ("fr.evdaro.quranmp3.broadcast.POSITION_CHANGED"
                    .equals(action)) {
                if (activity.seekBar != null) {
                    // Uses the same units as the seek bar maximum, which updateSeekBar takes from
                    // the service duration; a missing extra gives 0 and "0:00".
                    int currentPosition = intent.getIntExtra(
                            "fr.evdaro.quranmp3.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(currentPosition);
                    activity.setCurrentTimeText(TimeFormatter
                            .format(currentPosition));
                }
            } else if ("fr.evdaro.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String text = intent
                        .getStringExtra("fr.evdaro.quranmp3.extra.NOW_PLAYING_TEXT");
                // Missing or empty text falls back to the no-track string. Otherwise, while the
                // service is stopped, any title other than the placeholder is replaced by an empty
                // one, matching the Stopped branch above.
                if (text == null || text.length() == 0) {
                    text = activity.getString(R.string.no_track);
                } else {
                    if (activity.audioService != null) {
                        if (activity.audioService.getState() == PlayerState.Stopped) {

                            if (activity.statusText != null
                                    && !activity.statusText.equals(activity
                                            .getString(R.string.no_track)))
                                text = "";
                        }
                    }
                }
                activity.setTrackTitle(text);
            } else if ("fr.evdaro.quranmp3.broadcast.TRACK_CHANGED"
                    .equals(action))
                ; // Nothing to do for a track change.
          else
          if ("fr.evdaro.quranmp3.broadcast.ERROR".equals(action))
          {
              // An error broadcast without a message leaves the title unchanged.
              String serviceMessage = intent.getStringExtra("fr.evdaro.quranmp3.extra.ERROR_MESSAGE");
              if (serviceMessage != null)
                  activity.setTrackTitle(serviceMessage);
          }
      }
  }
}
