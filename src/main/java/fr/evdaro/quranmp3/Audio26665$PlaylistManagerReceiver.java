/*
 * Applies the playlist manager service's results to the Audio26665 screen. A loaded or expanded
 * playlist replaces the activity's playlist, takes the stored repeat and shuffle modes, is synced
 * with the audio service and rebound to the list. A failed load starts an expansion instead. An
 * expansion error stops the refresh spinner. Saved notices and other statuses have no effect.
 */
package fr.evdaro.quranmp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

public class Audio26665$PlaylistManagerReceiver extends BroadcastReceiver {
    final Audio26665 activity;

    public Audio26665$PlaylistManagerReceiver(Audio26665 activity) {
	this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
	String action = intent.getAction();
	if ("fr.evdaro.quranmp3.Audio26665.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
	    // Decided before activity.playlist is replaced: the service is given the new playlist only
	    // if it has none, or if its playlist shares a source with the one about to be replaced.
	    boolean copyPlaylist = false;
	    if (activity.audioService != null) {
		if (activity.audioService.getPlaylist() == null) {
		    copyPlaylist = true;
		} else if (activity.audioService.getPlaylist().isSameSource(activity.playlist)) {
		    copyPlaylist = true;
		}
	    }
	    // Modes come from preferences, so the user's current shuffle and repeat choices override
	    // whatever the stored playlist carried.
	    RepeatMode repeat = activity.getRepeatMode();
	    PlaylistMode shuffle = activity.getShuffleMode();
	    Playlist p = (Playlist) intent.getParcelableExtra("fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST");
	    if (p != null) {
		activity.playlist = p;
		activity.playlist.setRepeatMode(repeat);
		activity.playlist.setPlaylistMode(shuffle);
		activity.syncServicePlaylist(activity.playlist);

		ListView listView = activity.getListView();
		activity.loadListAdapter(listView);
		activity.updateModeIndicators();
		// Only the loaded branch asks for a save here; expansion requests already carry
		// SAVE_AFTER_EXPANDING (see expandPlaylist).
		activity.savePlaylist();

		if (copyPlaylist) {
		    activity.audioService.setPlaylist(activity.playlist);
		    activity.audioService.notifyPlaylistChanged();
		}

		// updateSeekBar may post a progress update when the service reports playing; for a paused
		// service the ticker is then stopped.
		activity.updateSeekBar();
		if (activity.audioService != null
			&& activity.audioService.getState() == PlayerState.Paused) {
		    activity.stopProgressTicker();
		}
	    }
	} else if ("fr.evdaro.quranmp3.Audio26665.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
	    // Without a stored playlist, the playlist is rebuilt by expansion, which ends in
	    // PLAYLIST_EXPANDED or ERROR on this same receiver.
	    activity.expandPlaylist();
	} else if ("fr.evdaro.quranmp3.Audio26665.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
	    boolean copyPlaylist = false;
	    if (activity.audioService != null) {
		if (activity.audioService.getPlaylist() == null) {
		    copyPlaylist = true;
		} else if (activity.audioService.getPlaylist().isSameSource(activity.playlist)) {
		    copyPlaylist = true;
		}
	    }
	    RepeatMode repeat = activity.getRepeatMode();
	    PlaylistMode shuffle = activity.getShuffleMode();
	    Playlist p = (Playlist) intent.getParcelableExtra("fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST");
	    if (p != null) {
		activity.playlist = p;
		activity.playlist.setRepeatMode(repeat);
		activity.playlist.setPlaylistMode(shuffle);
		activity.syncServicePlaylist(activity.playlist);

		ListView listView = activity.getListView();
		activity.loadListAdapter(listView);
		activity.updateModeIndicators();

		if (copyPlaylist) {
		    // Assign this player's new playlist to audio service
		    // and notify service player's playlist has changed
		    activity.audioService.setPlaylist(activity.playlist);
		    activity.audioService.notifyPlaylistChanged();
		}
	    }
	    // Runs even when the broadcast carried no playlist, so the spinner never stays up after an
	    // expansion reply.
	    activity.hideRefreshProgress();
	} else if ("fr.evdaro.quranmp3.Audio26665.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
	} else if ("fr.evdaro.quranmp3.Audio26665.PlaylistManager.broadcast.ERROR".equals(action)) {
	    String statusText = intent.getStringExtra("fr.evdaro.quranmp3.PlaylistManager.extra.STATUS");
	    if (statusText != null) {
		// valueOf throws for an unrecognised status name; of the known statuses, only
		// ERROR_EXPANDING has a visible effect.
		PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusText);
		switch (playlistStatus) {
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
