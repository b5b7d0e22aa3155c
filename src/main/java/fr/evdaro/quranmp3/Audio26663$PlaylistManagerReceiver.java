/*
 * Applies the playlist manager service's results to the owning activity. A loaded or newly
 * expanded playlist replaces the activity's playlist, a failed load starts an expansion instead,
 * and an expansion error hides the refresh spinner. Both success paths keep the stored repeat and
 * shuffle modes, sync the new playlist with the audio service, rebind the list and refresh the
 * indicators. The audio service is handed the new playlist only when it holds none or one matching
 * the activity's previous playlist.
 */
package fr.evdaro.quranmp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles messages broadcast by the playlist manager.
 *
 */
public class Audio26663$PlaylistManagerReceiver
    extends
    BroadcastReceiver
{
    /**
     * The activity each broadcast updates; assigned once in the constructor.
     */
    final Audio26663 activity;
    
    public Audio26663$PlaylistManagerReceiver(Audio26663 audioActivity)
    {
        activity = audioActivity;
    }
    
    @SuppressWarnings("deprecation")
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        
        if ("fr.evdaro.quranmp3.Audio26663.PlaylistManager.broadcast.PLAYLIST_LOADED"
                .equals(action))
        {
            // Must be computed before activity.playlist is replaced, because it compares the
            // service's playlist with the old one; evaluated afterwards it would test the incoming
            // playlist instead.
            boolean useSharedPlaylist = 
                (activity.audioService != null) &&
                (activity.audioService
                        .getPlaylist() == null ||
                    activity.audioService
                            .getPlaylist().matches(activity.playlist));
            
            // Keep the current playlist mode settings.
            RepeatMode currentRepeatMode =
                    activity.getRepeatMode();
            PlaylistMode currentPlaylistMode =
                    activity.getPlaylistMode();
            
            // Replace the activity's playlist with the one loaded by the
            // playlist manager.
            Playlist simplePlaylist =
                    (Playlist) intent
                        .getParcelableExtra(
                                "fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST");
            
            // A broadcast without a playlist extra changes nothing, not even the list.
            if (simplePlaylist != null)
            {
                activity.playlist = simplePlaylist;
                activity.playlist.setRepeatMode(currentRepeatMode);
                activity.playlist.setPlaylistMode(currentPlaylistMode);
                
                // syncPlaylist copies the service's current track and player state into the new
                // playlist when both describe the same list, then hands it to the service.
                activity.syncPlaylist(
                        activity.playlist);
                
                activity.restoreListAdapter(activity.getListView());
                
                activity.refreshIndicators();
                
                // Only the load path saves here; the expand request asks the manager to save after
                // expanding.
                activity.savePlaylist();
                
                // Push the playlist to the service only if the service is
                // not playing a different playlist.
                if (useSharedPlaylist)
                {
                    activity.audioService.setPlaylist(
                            activity.playlist);
                    activity.audioService.updatePlaylist();
                }
                
                // The seek bar is refreshed for the new playlist, and a paused service also stops
                // the ticker so the clock stays frozen.
                activity.updateSeekBar();
                if (activity.audioService != null &&
                        activity.audioService
                        .getState() ==
                        PlayerState.Paused)
                {
                    activity.stopProgressTicker();
                }
            }
        }
        else if ("fr.evdaro.quranmp3.Audio26663.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action))
        {
            // No stored playlist is available, so expand it instead.
            activity.expandPlaylist();
        }
        else if ("fr.evdaro.quranmp3.Audio26663.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action))
        {
            boolean useSharedPlaylist =
                (activity.audioService != null) &&
                (activity.audioService
                        .getPlaylist() == null ||
                    activity.audioService
                            .getPlaylist().matches(activity.playlist));
            
            // Keep the current playlist mode settings.
            RepeatMode currentRepeatMode =
                    activity.getRepeatMode();
            PlaylistMode currentPlaylistMode =
                    activity.getPlaylistMode();
            
            Playlist simplePlaylist =
                    (Playlist) intent
                        .getParcelableExtra(
                                "fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST");
            if (simplePlaylist != null)
            {
                activity.playlist = simplePlaylist;
                activity.playlist.setRepeatMode(currentRepeatMode);
                activity.playlist.setPlaylistMode(currentPlaylistMode);
                
                activity.syncPlaylist(
                        activity.playlist);
                
                activity.restoreListAdapter(activity.getListView());
                
                activity.refreshIndicators();
                
                // Push the playlist to the service only if the service is
                // not playing a different playlist.
                if (useSharedPlaylist)
                {
                    activity.audioService.setPlaylist(
                            activity.playlist);
                    activity.audioService.updatePlaylist();
                }
            }
            
            // Runs whether or not a playlist came with the broadcast, ending the progress shown
            // when the expansion was requested.
            activity.hideRefreshProgress();
        }
        else if ("fr.evdaro.quranmp3.Audio26663.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action))
        {
            // Nothing to do once the playlist is saved.
        }
        else if ("fr.evdaro.quranmp3.Audio26663.PlaylistManager.broadcast.ERROR"
                    .equals(action))
        {
            String statusString = intent
                        .getStringExtra(
                                "fr.evdaro.quranmp3.PlaylistManager.extra.STATUS");
            
            if (statusString != null)
            {
                // Enum valueOf throws for a status name that is not a PlaylistStatus constant.
                PlaylistStatus status = PlaylistStatus.valueOf(
                        statusString);
                
                switch (status)
                {
                // Only an expansion failure needs a UI change, removing the spinner; every other
                // status is ignored.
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
