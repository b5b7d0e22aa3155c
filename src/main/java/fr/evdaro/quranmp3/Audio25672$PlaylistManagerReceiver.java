/*
 * Applies playlist manager results to the Audio25672 screen. A loaded or expanded playlist
 * replaces activity.playlist and keeps the repeat and shuffle modes read from preferences. It then
 * goes to the audio service through syncServicePlaylist, and the list and mode indicators are
 * redrawn. A failed load starts an expansion, whose success or ERROR_EXPANDING result hides the
 * refresh progress indicator.
 */
package fr.evdaro.quranmp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio25672$PlaylistManagerReceiver extends BroadcastReceiver {
	
  final Audio25672 activity;
  
  public Audio25672$PlaylistManagerReceiver(Audio25672 activity) {
	  this.activity = activity;
  }

   @Override
   public void onReceive(Context context, Intent intent) {
	   
      String action = intent.getAction();

      // The loaded playlist comes from the saved JSON file requested in onCreate.
      if ("fr.evdaro.quranmp3.Audio25672.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

        // Will the playlist be swapped out of the audio service?
        boolean change = (activity.audioService != null) &&
           ((activity.audioService.getPlaylist() == null) ||
           (activity.audioService.getPlaylist().isCompatibleWith(activity.playlist)));

        // Don't wipe out modes with defaults defined in the JSON file.
        RepeatMode repeatMode = activity.getRepeatMode();
        // Both modes are read before the playlist field is replaced. They come from shared
        // preferences, so the values carried in the file do not override the user's choice.
        PlaylistMode shuffleMode = activity.getShuffleMode();
        // A null playlist extra leaves the activity unchanged.
        Playlist newList = (Playlist) intent.getParcelableExtra("fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST");
        if (newList != null) {
          activity.playlist = newList;
          activity.playlist.setRepeatMode(repeatMode);
          activity.playlist.setShuffleMode(shuffleMode);

          // syncServicePlaylist hands over the new list and keeps the playing track's index where
          // it can. The change flag, computed against the previous playlist, may hand the list
          // over a second time below.
          Audio25672.syncServicePlaylist(activity, activity.playlist);
          Audio25672.refreshListView(activity, activity.getListView());
          Audio25672.updateModeIndicators(activity);

          // The list is written back through the manager's SAVE action, which stores the modes
          // just applied.
          activity.savePlaylist();

          if (change) {
            activity.audioService.setPlaylist(activity.playlist);
            activity.audioService.play();
          }

          // If the service is paused the timer is stopped again right after refreshSeekBar, so the
          // clock does not advance.
          activity.refreshSeekBar();

          if (activity.audioService != null && activity.audioService.getState() == PlayerState.Paused) {
            Audio25672.stopProgressTimer(activity);
          }

        }

      } else if ("fr.evdaro.quranmp3.Audio25672.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
    	  
    	// When no usable saved playlist exists, the manager is asked to build one from the track
    	// resources. Its reply arrives here as PLAYLIST_EXPANDED or ERROR.
    	activity.expandPlaylist();
    	
      } else if ("fr.evdaro.quranmp3.Audio25672.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

        // Will the playlist be swapped out of the audio service?
        boolean change = (activity.audioService != null) &&
           ((activity.audioService.getPlaylist() == null) ||
           (activity.audioService.getPlaylist().isCompatibleWith(activity.playlist)));

        // Don't wipe out modes with defaults defined in the JSON file.
        RepeatMode repeatMode = activity.getRepeatMode();
        PlaylistMode shuffleMode = activity.getShuffleMode();
        Playlist newList = (Playlist) intent.getParcelableExtra("fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST");
        if (newList != null) {
          activity.playlist = newList;
          activity.playlist.setRepeatMode(repeatMode);
          activity.playlist.setShuffleMode(shuffleMode);

          Audio25672.syncServicePlaylist(activity, activity.playlist);
          Audio25672.refreshListView(activity, activity.getListView());
          Audio25672.updateModeIndicators(activity);

          if (change) {
            activity.audioService.setPlaylist(activity.playlist);
            activity.audioService.play();
          }

        }
        // The indicator is hidden even when the extra is null, so a finished expansion never
        // leaves the spinner running.
        activity.hideRefreshProgress();

      } else if ("fr.evdaro.quranmp3.Audio25672.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // Nothing to do after saving.
      } else if ("fr.evdaro.quranmp3.Audio25672.PlaylistManager.broadcast.ERROR".equals(action)) {
          String errorStatus = intent.getStringExtra("fr.evdaro.quranmp3.PlaylistManager.extra.STATUS");

          // A null status is ignored. A non-null status that names no PlaylistStatus constant
          // makes valueOf throw.
          if (errorStatus != null) {
            PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
            switch (status) {

              // Only an expansion failure needs the spinner removed. Other error statuses change
              // nothing on screen.
              case ERROR_EXPANDING:
                activity.hideRefreshProgress();
              break;

              default:
              break;

            }
          }

      }

   }
   
}
