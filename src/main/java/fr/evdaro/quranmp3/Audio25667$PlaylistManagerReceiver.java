/*
 * Applies playlist manager broadcasts to the Audio25667 activity. Loaded and expanded playlists
 * replace activity.playlist, take the user's saved repeat and shuffle modes, and are passed to the
 * audio service through migratePlaylist; the list and mode indicators are then rebuilt. Only the
 * loaded path saves the playlist and refreshes the seek bar. A NOT_LOADED broadcast starts an
 * expansion whose result arrives later as PLAYLIST_EXPANDED, and both that result and an
 * ERROR_EXPANDING status hide the refresh spinner.
 */
package fr.evdaro.quranmp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio25667$PlaylistManagerReceiver extends BroadcastReceiver
{
    public Audio25667$PlaylistManagerReceiver(Audio25667 activity)
    {
        this.activity = activity;
    }

    // Handle messages from the playlist manager.
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Get the action for the intent.
        String action = intent.getAction();

        // Decide what to do based on the original intent action.
        if ("fr.evdaro.quranmp3.Audio25667.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
        {
            // Must be decided before activity.playlist is replaced: true when the service has no
            // playlist or holds the same playlist the activity showed; false when no service is
            // bound.
            boolean wasCurrent = false;
            if (activity.audioService != null)
            {
                if (activity.audioService.getPlaylist() == null ||
                    activity.audioService.getPlaylist().isSamePlaylist(activity.playlist))
                {
                    wasCurrent = true;
                }           
            }
            
            // Modes come from shared preferences with OFF and SEQUENTIAL as defaults, so the
            // user's current choice overrides whatever the received playlist carries.
            final RepeatMode repeatMode = activity.getRepeatMode();
            final ShuffleMode shuffleMode =
                activity.getPlaylistMode();
            Playlist receivedPlaylist = (Playlist)intent.getParcelableExtra(
                "fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST");
            // A missing playlist extra leaves the activity's current playlist and list untouched.
            if (receivedPlaylist != null)
            {
                // Use the received playlist with the current modes.
                activity.playlist = receivedPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setShuffleMode(shuffleMode);
                // If the service holds a different playlist, migratePlaylist returns without
                // touching it; otherwise it copies the service's current track and player state
                // onto the new playlist and hands it over.
                activity.migratePlaylist(activity.playlist);
                activity.updateListAdapter(activity.getListView());
                activity.updateModeIndicators();

                // Save the playlist for the next time we start up
                activity.savePlaylist();

                // wasCurrent is only true when audioService was non-null, so the service here is
                // non-null and takes the new playlist.
                if (wasCurrent)
                {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.update();
                }

                activity.updateSeekBar();

                // Restarts the ticker for a paused service, as the audio service receiver does on
                // its Paused broadcast.
                if (activity.audioService != null &&
                    activity.audioService.getState() == PlayerState.Paused)
                    activity.startTicker();
            }
        }
        else if ("fr.evdaro.quranmp3.Audio25667.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
        {
            // This activity starts the expand process.
            activity.expandPlaylist();
        }
        else if ("fr.evdaro.quranmp3.Audio25667.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
        {
            // No action needed.
        }
        else if ("fr.evdaro.quranmp3.Audio25667.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
        {
            boolean wasCurrent = false;
            if (activity.audioService != null)
            {
                if (activity.audioService.getPlaylist() == null ||
                    activity.audioService.getPlaylist().isSamePlaylist(activity.playlist))
                {
                    wasCurrent = true;
                }           
            }
            
            final RepeatMode repeatMode = activity.getRepeatMode();
            final ShuffleMode shuffleMode =
                activity.getPlaylistMode();
            Playlist receivedPlaylist = (Playlist)intent.getParcelableExtra(
                "fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST");
            // No save here because expandPlaylist asks the manager to save after expanding; the
            // spinner below is hidden even when no playlist arrived.
            if (receivedPlaylist != null)
            {
                // Use the received playlist with the current modes.
                activity.playlist = receivedPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setShuffleMode(shuffleMode);
                activity.migratePlaylist(activity.playlist);
                activity.updateListAdapter(activity.getListView());
                activity.updateModeIndicators();

                if (wasCurrent)
                {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.update();
                }
            }

            // Show playlist has been expanded. Remove refresh indicator.
            activity.hideRefreshProgress();
        }
        else if ("fr.evdaro.quranmp3.Audio25667.PlaylistManager.broadcast.ERROR".equals(action))
        {
            // Remove the refresh indicator if expanding failed.
            String stringStatus = intent.getStringExtra(
                "fr.evdaro.quranmp3.PlaylistManager.extra.STATUS");
            if (stringStatus != null)
            {
                // valueOf throws on a status string that names no PlaylistStatus constant.
                PlaylistStatus status = PlaylistStatus.valueOf(stringStatus);
                switch(status)
                {
                    // Only an expansion failure hides the spinner; other statuses are ignored.
                    case ERROR_EXPANDING:
                        activity.hideRefreshProgress();
                        break;
                }
            }
        }
    }

    final Audio25667 activity;
}
