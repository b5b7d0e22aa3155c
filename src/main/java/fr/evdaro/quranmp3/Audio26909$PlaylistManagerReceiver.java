/*
 * Applies the replies of the Audio26909_PlaylistManager service to the activity. A loaded or
 * expanded playlist replaces activity.playlist, takes the user's stored repeat and shuffle modes,
 * is synced with the audio service, and then redraws the list and both indicators. A not-loaded
 * reply makes the activity ask for an expansion instead, and the expansion's answer comes back
 * here as an expanded broadcast or an error. Only the loaded branch saves the playlist again, and
 * the expanded branch hides the refresh progress whether or not a playlist came with it.
 */
package fr.evdaro.quranmp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

	/**
     * PlaylistManagerReceiver processes playlist status intents broadcast by
     * the playlist manager service.
     */
    public class Audio26909$PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * activity is the activity that uses the receiver's information.
         */
        final Audio26909 activity;

        /**
         * Keeps the activity whose playlist, service reference and views the callbacks update.
         */
        public Audio26909$PlaylistManagerReceiver(Audio26909 activity) {
            this.activity = activity;
        }

    	@Override
        public void onReceive(Context context, Intent intent) {
            PlaylistStatus status;
            boolean syncPlaylists = false;
            RepeatMode repeatMode = null;
            PlaylistMode playlistMode = null;

            String action = intent.getAction();
            if ("fr.evdaro.quranmp3.Audio26909.PlaylistManager.broadcast.PLAYLIST_LOADED"
                            .equals(action)) {

                // This is worked out before activity.playlist is replaced, because hasSameSource
                // compares the service's playlist with the old one. The service is re-pointed only
                // when it has no playlist or is already playing this screen's playlist, so
                // playback that another screen started is left alone.
                syncPlaylists =
                    (activity.audioService != null) &&
                        ((activity.audioService.getPlaylist() == null) ||
                            activity.audioService.getPlaylist()
                                .hasSameSource(activity.playlist));

                // Both modes are read before the swap. getRepeatMode and getPlaylistMode prefer
                // the values in shared preferences, so the user's choice overrides whatever the
                // loaded file carried.
                repeatMode = activity.getRepeatMode();
                playlistMode = activity.getPlaylistMode();

                Playlist loadedPlaylist =
                    (Playlist) intent.getParcelableExtra(
                                "fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST");
                // A missing or unparcelable extra leaves the current playlist and views as they
                // are.
                if (loadedPlaylist != null) {
                    activity.playlist = loadedPlaylist;
                    activity.playlist.setRepeatMode(repeatMode);
                    activity.playlist.setPlaylistMode(playlistMode);
                    // syncPlaylist moves the service's current track and player state into the new
                    // playlist so the highlighted row matches what is playing.
                    activity.syncPlaylist(activity.playlist);
                    activity.refreshList(activity.getListView());
                    activity.updateShuffleIndicator(
                        activity.getPlaylistMode());
                    activity.updateRepeatIndicator(activity.getRepeatMode());
                    // The merged result, with its modes applied, is written back through the
                    // manager service.
                    activity.savePlaylist();

                    // A true syncPlaylists means audioService was non-null when it was computed,
                    // which is what this call relies on.
                    if (syncPlaylists) {
                        activity.audioService.setPlaylist(activity.playlist);
                        activity.audioService.syncState();
                    }
                    activity.updateSeekBar();
                    // A paused service keeps its position, so the timer is stopped to keep the
                    // clock from advancing.
                    if ((activity.audioService != null) &&
                            (activity.audioService.getState() ==
                                PlayerState.Paused)) {
                        activity.stopProgressTimer();
                    }
                }
            } else if ("fr.evdaro.quranmp3.Audio26909.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                            .equals(action)) {

                // No saved playlist could be used, so it is rebuilt from the resource arrays.
                // expandPlaylist shows progress, and its answer arrives as PLAYLIST_EXPANDED or
                // ERROR.
                activity.expandPlaylist();
            } else if ("fr.evdaro.quranmp3.Audio26909.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                            .equals(action)) {
                // This has the same ordering need as the loaded branch: it must be computed before
                // activity.playlist changes.
                syncPlaylists =
                    (activity.audioService != null) &&
                        ((activity.audioService.getPlaylist() == null) ||
                            activity.audioService.getPlaylist()
                                .hasSameSource(activity.playlist));

                repeatMode = activity.getRepeatMode();
                playlistMode = activity.getPlaylistMode();
                Playlist expandedPlaylist =
                    (Playlist) intent.getParcelableExtra(
                                "fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST");
                if (expandedPlaylist != null) {
                    activity.playlist = expandedPlaylist;
                    activity.playlist.setRepeatMode(repeatMode);
                    activity.playlist.setPlaylistMode(playlistMode);
                    activity.syncPlaylist(activity.playlist);
                    activity.refreshList(activity.getListView());
                    activity.updateShuffleIndicator(
                        activity.getPlaylistMode());
                    activity.updateRepeatIndicator(activity.getRepeatMode());

                    if (syncPlaylists) {
                        activity.audioService.setPlaylist(activity.playlist);
                        activity.audioService.syncState();
                    }
                }

                // The progress indicator started by expandPlaylist is cleared even when the
                // broadcast carried no playlist.
                activity.hideProgress();
            } else if ("fr.evdaro.quranmp3.Audio26909.PlaylistManager.broadcast.PLAYLIST_SAVED"
                            .equals(action)) {
                // Nothing to do once the playlist is saved.
            } else if ("fr.evdaro.quranmp3.Audio26909.PlaylistManager.broadcast.ERROR"
                            .equals(action)) {
                String statusCode =
                    intent
                        .getStringExtra(
                            "fr.evdaro.quranmp3.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    // Enum.valueOf throws IllegalArgumentException on a status name it does not
                    // know.
                    status = PlaylistStatus
                        .valueOf(statusCode);
                    // Only a failed expansion ends the progress indicator; every other status
                    // leaves the screen unchanged.
                    switch (status) {
                       case ERROR_EXPANDING:
                           activity.hideProgress();
                           break;
                       default:
                           break;
                   }
                }
           }
       }
   }
