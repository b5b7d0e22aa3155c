/*
 * Applies results from the playlist manager service to the activity. A loaded or expanded playlist
 * replaces activity.playlist, takes the stored repeat and shuffle modes, goes to the audio
 * service, and refreshes the list and indicators. Only a loaded one is also saved back and
 * refreshes the controls. A missing saved playlist starts an expansion instead, and expansion
 * results or expansion errors hide the refresh spinner.
 */
package fr.evdaro.quranmp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Listens for events from the background playlist manager service.
public class Audio25660$PlaylistManagerReceiver extends BroadcastReceiver {

	final Audio25660 activity;

	public Audio25660$PlaylistManagerReceiver(Audio25660 audio25660) {
		activity = audio25660;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// In both playlist branches createdMine is computed before activity.playlist is replaced.
		// It is true when the service has no playlist or holds one isSameAs the old activity
		// playlist, and only then is the service switched to the new one.
		if ("fr.evdaro.quranmp3.Audio25660.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// playlist loaded...
			boolean createdMine = activity.audioService != null
					&& (activity.audioService.getPlaylist() == null
					|| activity.audioService.getPlaylist().isSameAs(activity.playlist));
			RepeatMode repeat = activity.getRepeatMode();
			PlaylistMode shuffle = activity.getShuffleMode();
			Playlist newPlaylist = intent.getParcelableExtra(
					"fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST");
			if (newPlaylist != null) {
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(repeat);
				activity.playlist.setPlaylistMode(shuffle);
				activity.updateServicePlaylist(activity.playlist);
				activity.refreshList(activity.getListView());
				activity.updateShuffleIndicator(activity.getShuffleMode());
				activity.updateRepeatIndicator(activity.getRepeatMode());
				activity.savePlaylist();
				// Calling setPlaylist after updateServicePlaylist puts the new list on the service
				// even when updateServicePlaylist returned early.
				if (createdMine) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.updateState();
				}
				activity.updateControls();

				if (activity.audioService != null
						&& activity.audioService.getState() == PlayerState.Paused) {
					if (activity.updateTimer != null) {
						activity.updateTimer.stop();
					}
				}
			}
		} else if ("fr.evdaro.quranmp3.Audio25660.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// not loaded...
			activity.expandPlaylist();
		} else if ("fr.evdaro.quranmp3.Audio25660.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			// expanded...
			boolean createdMine = activity.audioService != null
					&& (activity.audioService.getPlaylist() == null
					|| activity.audioService.getPlaylist().isSameAs(activity.playlist));
			RepeatMode repeat = activity.getRepeatMode();
			PlaylistMode shuffle = activity.getShuffleMode();
			Playlist newPlaylist = intent.getParcelableExtra(
					"fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST");
			if (newPlaylist != null) {
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(repeat);
				activity.playlist.setPlaylistMode(shuffle);
				activity.updateServicePlaylist(activity.playlist);
				activity.refreshList(activity.getListView());
				activity.updateShuffleIndicator(activity.getShuffleMode());
				activity.updateRepeatIndicator(activity.getRepeatMode());
				if (createdMine) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.updateState();
				}
			}
			// The spinner is hidden whether or not the intent carried a playlist, so the progress
			// started by expandPlaylist ends here.
			activity.hideRefreshProgress();
		} else if ("fr.evdaro.quranmp3.Audio25660.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			// saved...
		} else if ("fr.evdaro.quranmp3.Audio25660.PlaylistManager.broadcast.ERROR".equals(action)) {
			// error...
			String errorString = intent.getStringExtra(
					"fr.evdaro.quranmp3.PlaylistManager.extra.STATUS");
			if (errorString != null) {
				// valueOf throws IllegalArgumentException for a STATUS that is not a
				// PlaylistStatus name. Only ERROR_EXPANDING is acted on.
				PlaylistStatus status = PlaylistStatus.valueOf(errorString);
				switch (status) {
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
