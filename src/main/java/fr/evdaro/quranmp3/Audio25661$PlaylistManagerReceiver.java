/*
 * Applies the playlist manager service's results to the host Audio25661 activity. A loaded or
 * expanded playlist replaces the attached one, keeps the activity's current repeat and shuffle
 * modes, goes to the audio service and refreshes the list and indicators. A failed load starts an
 * expansion instead, and the end of an expansion or an expansion error stops the action-bar
 * progress indicator. Only loaded playlists are saved again here; expandPlaylist already asks the
 * manager to save after expanding.
 */
package fr.evdaro.quranmp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio25661$PlaylistManagerReceiver extends BroadcastReceiver {
    /**
     * Host activity of this broadcast receiver
     */
    final Audio25661 activity;

    public Audio25661$PlaylistManagerReceiver(Audio25661 activity) {
        super();
        this.activity = activity;
    }

    /**
     * @param context context of this broadcast receiver
     * @param intent  broadcast Intent received by this broadcast receiver
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if ("fr.evdaro.quranmp3.Audio25661.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before the attached playlist is replaced: true when a service is bound and
            // holds either no playlist or one matching the old attached playlist, so the new
            // playlist should take the service over.
            boolean switchPlaylists = (activity.audioService != null) &&
                    ((activity.audioService.getPlaylist() == null) ||
                    activity.audioService.getPlaylist().matches(activity.playlist));
            // Modes are captured before the swap and reapplied, so the parcelled playlist cannot
            // override the saved choice.
            RepeatMode repeatMode = activity.getRepeatMode();
            PlaylistMode playlistMode = activity.getPlaylistMode();
            Playlist loaded = (Playlist) intent.getParcelableExtra("fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST");

            if (loaded != null) {
                activity.playlist = loaded;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);

                activity.migrateServicePlaylist(activity.playlist);
                activity.refreshList(activity.getListView());
                activity.updateIndicators();
                activity.savePlaylist();

                // Hands the playlist to the service again whenever switchPlaylists held before the
                // swap, whatever migrateServicePlaylist decided.
                if (switchPlaylists) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.prepareForPlayback();
                }

                activity.refreshControls();  // update play/pause button and seek bar

                // A paused service gets its progress updates stopped after refreshControls, so the
                // time label stays still.
                if ((activity.audioService != null) && (activity.audioService.getPlayState() == PlayerState.Paused)) {
                    activity.stopProgressUpdates();
                }
            }
        } else if ("fr.evdaro.quranmp3.Audio25661.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // A playlist that could not be loaded from its saved file is rebuilt by expansion
            // instead.
            activity.expandPlaylist();
        } else if ("fr.evdaro.quranmp3.Audio25661.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean switchPlaylists = (activity.audioService != null) &&
                    ((activity.audioService.getPlaylist() == null) ||
                    activity.audioService.getPlaylist().matches(activity.playlist));
            RepeatMode repeatMode = activity.getRepeatMode();
            PlaylistMode playlistMode = activity.getPlaylistMode();
            Playlist expanded = (Playlist) intent.getParcelableExtra("fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST");

            if (expanded != null) {
                activity.playlist = expanded;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);

                activity.migrateServicePlaylist(activity.playlist);
                activity.refreshList(activity.getListView());
                activity.updateIndicators();

                if (switchPlaylists) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.prepareForPlayback();
                }
            }

            // Runs even when no playlist arrived, so the spinner stops after any expansion result.
            activity.stopRefreshProgress();
        } else if (!"fr.evdaro.quranmp3.Audio25661.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "fr.evdaro.quranmp3.Audio25661.PlaylistManager.broadcast.ERROR".equals(action)) {
            String status = intent.getStringExtra("fr.evdaro.quranmp3.PlaylistManager.extra.STATUS");

            if (status != null) {
                // valueOf throws on a status that names no PlaylistStatus constant; only
                // ERROR_EXPANDING has an effect here.
                PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                switch (playlistStatus) {
                    case ERROR_EXPANDING:
                        activity.stopRefreshProgress();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
