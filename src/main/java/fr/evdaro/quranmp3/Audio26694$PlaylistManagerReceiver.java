/*
 * Applies Audio26694_PlaylistManager results to the activity. A loaded or expanded playlist
 * replaces activity.playlist, takes the shuffle and repeat modes the user last chose, is synced
 * into AudioService and the list adapter, and refreshes the mode indicators. A load that finds
 * nothing triggers expandPlaylist, whose reply comes back here as PLAYLIST_EXPANDED. A finished
 * expansion and the expanding-error status both hide the refresh spinner.
 */
package fr.evdaro.quranmp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio26694$PlaylistManagerReceiver extends BroadcastReceiver
{

    final Audio26694 activity;

    public Audio26694$PlaylistManagerReceiver(Audio26694 audio26694)
    {
        activity = audio26694;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if("fr.evdaro.quranmp3.Audio26694.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
        {
            // Computed before activity.playlist is replaced: the service is handed the new
            // playlist afterwards only if it had none or was playing the old one, so playback of
            // another playlist is left alone.
            boolean autofire = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().matches(activity.playlist));
            // Modes come from preferences first, so the parcelled playlist's own modes are
            // overwritten with the user's current choice.
            RepeatMode lastRepeat = activity.getRepeatMode();
            PlaylistMode lastShuffle = activity.getShuffleMode();
            Playlist playlist = (Playlist)intent.getParcelableExtra("fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST");
            if(playlist != null)
            {
                activity.playlist = playlist;
                activity.playlist.setRepeatMode(lastRepeat);
                activity.playlist.setPlaylistMode(lastShuffle);
                // syncServicePlaylist carries the service's current track index and player state
                // onto the new playlist before the list rows are bound to it.
                activity.syncServicePlaylist(activity.playlist);
                activity.restoreListState(activity.getListView());
                activity.updateModeIndicators();
                // Only the load path saves here; the expand request already asks the manager to
                // save after expanding.
                activity.savePlaylist();
                if(autofire)
                {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refreshPlaylist();
                }
                activity.updateSeekBar();
                // updateSeekBar does not start the ticker, so it is restarted here when the player
                // is paused.
                if(activity.audioService != null && activity.audioService.getState() == PlayerState.Paused)
                    activity.startProgressTicker();
            }
        } else
        if("fr.evdaro.quranmp3.Audio26694.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
        {
            // No usable saved playlist, so it is rebuilt from the track resource arrays; the
            // result arrives as PLAYLIST_EXPANDED.
            activity.expandPlaylist();
        } else
        if("fr.evdaro.quranmp3.Audio26694.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
        {
            boolean autofire = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().matches(activity.playlist));
            RepeatMode lastRepeat = activity.getRepeatMode();
            PlaylistMode lastShuffle = activity.getShuffleMode();
            Playlist playlist = (Playlist)intent.getParcelableExtra("fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST");
            if(playlist != null)
            {
                activity.playlist = playlist;
                activity.playlist.setRepeatMode(lastRepeat);
                activity.playlist.setPlaylistMode(lastShuffle);
                activity.syncServicePlaylist(activity.playlist);
                activity.restoreListState(activity.getListView());
                activity.updateModeIndicators();
                if(autofire)
                {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refreshPlaylist();
                }
            }
            // The spinner is hidden even when no playlist came back, so an empty reply does not
            // leave it running.
            activity.hideRefreshProgress();
        } else
        if(!"fr.evdaro.quranmp3.Audio26694.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "fr.evdaro.quranmp3.Audio26694.PlaylistManager.broadcast.ERROR".equals(action))
        {
            String temp = intent.getStringExtra("fr.evdaro.quranmp3.PlaylistManager.extra.STATUS");
            if(temp != null)
            {
                // valueOf throws IllegalArgumentException for a status name that is not a
                // PlaylistStatus constant.
                PlaylistStatus status = PlaylistStatus.valueOf(temp);
                switch(status)
                {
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
