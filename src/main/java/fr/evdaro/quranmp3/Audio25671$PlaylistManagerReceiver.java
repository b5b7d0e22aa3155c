/*
 * Applies the playlist manager's results to the activity. A loaded or expanded playlist replaces
 * activity.playlist, takes the shuffle and repeat modes stored in preferences, is handed to the
 * audio service, and refreshes the list, the mode indicators and the seek bar. A failed load
 * triggers an expansion, whose outcome comes back to this same receiver as an expanded playlist or
 * an error. Loaded playlists are saved back through the manager here; expanded ones are not,
 * because the expand request itself carries a save-after-expanding flag.
 */
package fr.evdaro.quranmp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio25671$PlaylistManagerReceiver extends BroadcastReceiver
{
    final Audio25671 activity;

    public Audio25671$PlaylistManagerReceiver(Audio25671 Audio25671)
    {
        super();

        activity = Audio25671;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        if ("fr.evdaro.quranmp3.Audio25671.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
        {
            // Computed before activity.playlist is replaced, so it compares the service's playlist
            // with the old one: true when a service is attached and either has no playlist or
            // holds the same tracks. It also guarantees audioService is non-null where it is used
            // below.
            boolean retainTracks = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().hasSameTracks(activity.playlist));

            // Modes come from shared preferences and override whatever the incoming playlist
            // carries.
            RepeatMode repeatMode = activity.getRepeatMode();
            PlaylistMode playlistMode = activity.getPlaylistMode();

            Playlist newPlaylist = intent.getParcelableExtra("fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST");

            if (newPlaylist != null)
            {
                activity.playlist = newPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);

                // Give the new playlist to the audio service.
                Audio25671.attachPlaylistToService(activity, activity.playlist);

                // Update the list adapter.
                Audio25671.restoreListPositionOf(activity, activity.getListView());

                // Update the playlist and repeat mode indicators.
                Audio25671.updateModeIndicators(activity);

                // Save the playlist for next time.
                activity.savePlaylist();

                // A service that was already playing the same tracks is handed the new playlist
                // object and told to refresh it.
                if (retainTracks)
                {
                    // Give the playlist to the audio service again.
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refreshPlaylist();
                }

                Audio25671.shouldUpdateSeekBar();

                activity.updateSeekBar();

                Audio25671.shouldRestartSeekBar();

                // A paused service keeps its position, so the time label blinks to show the pause.
                if (activity.audioService != null && activity.audioService.getPlayerState() == PlayerState.Paused)
                {
                    Audio25671.startTimeBlink(activity);
                }

                Audio25671.shouldRefreshCacheList();
            }
        }
        else if ("fr.evdaro.quranmp3.Audio25671.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
        {
            // expandPlaylist sends an EXPAND request carrying the track resource arrays; its
            // outcome arrives here as PLAYLIST_EXPANDED or ERROR.
            activity.expandPlaylist();
        }
        else if ("fr.evdaro.quranmp3.Audio25671.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
        {
            boolean retainTracks = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().hasSameTracks(activity.playlist));

            RepeatMode repeatMode = activity.getRepeatMode();
            PlaylistMode playlistMode = activity.getPlaylistMode();

            Playlist expandedPlaylist = intent.getParcelableExtra("fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST");

            if (expandedPlaylist != null)
            {
                activity.playlist = expandedPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);

                // Give the expanded playlist to the audio service.
                Audio25671.attachPlaylistToService(activity, activity.playlist);

                // Update the list adapter.
                Audio25671.restoreListPositionOf(activity, activity.getListView());

                // Update the playlist and repeat mode indicators.
                Audio25671.updateModeIndicators(activity);

                if (retainTracks)
                {
                    // Give the playlist to the audio service again.
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refreshPlaylist();
                }

                Audio25671.shouldRefreshCacheList();
            }

            // Hidden even when the broadcast carried no playlist, so an expansion that returns
            // nothing still stops the spinner.
            activity.hideRefreshProgress();
        }
        else if ("fr.evdaro.quranmp3.Audio25671.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
        {

        }
        else if ("fr.evdaro.quranmp3.Audio25671.PlaylistManager.broadcast.ERROR".equals(action))
        {
            String statusString = intent.getStringExtra("fr.evdaro.quranmp3.PlaylistManager.extra.STATUS");

            if (statusString != null)
            {
                // valueOf throws on an unknown status name; only ERROR_EXPANDING has an effect.
                PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                switch (status)
                {
                    case ERROR_EXPANDING:
                    {
                        activity.hideRefreshProgress();
                    }

                        break;
                    default:
                        break;
                }
            }
        }
    }
}
