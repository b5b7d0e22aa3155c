/*
 * Handles playlist manager broadcasts for the activity. A loaded or expanded playlist replaces the
 * activity's playlist. It takes on the user's stored shuffle and repeat modes and the
 * AudioService's current track and state, then is shown in the list. A "not loaded" reply starts
 * an expansion. An expansion error or completion hides the refresh progress indicator, and saved
 * broadcasts are ignored.
 */
package fr.evdaro.quranmp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

public class PlaylistManagerReceiver extends BroadcastReceiver {
	final Audio25657 activity;

	//-------------------------------------------------------------------------------------------
	//	 PlaylistManagerReceiver
	//
	//	   Constructor used to set the activity reference.
	//
	//	Parameters:
	//		 activity - Activity that owns the receiver.
	//-------------------------------------------------------------------------------------------
	public PlaylistManagerReceiver(Audio25657 activity) {
		this.activity = activity;
	}

	//-------------------------------------------------------------------------------------------
	//	 onReceive
	//
	//	   Event handler for incoming messages.
	//
	//	Parameters:
	//		 context - The Context in which the receiver is running.
	//		 intent - The Intent being received.
	//-------------------------------------------------------------------------------------------
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if ("fr.evdaro.quranmp3.Audio25657.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// loaded=true also saves the playlist, refreshes the seek bar and stops the ticker
			// when the service is paused.
			mergePlaylistAndUpdate(intent, true);
		}

		else if ("fr.evdaro.quranmp3.Audio25657.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// expandPlaylist asks the manager to build and save a fresh playlist and shows the
			// refresh progress indicator.
			activity.expandPlaylist();
		}

		else if ("fr.evdaro.quranmp3.Audio25657.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			mergePlaylistAndUpdate(intent, false);

			// Hidden after the merge so the indicator stays up until the new list is installed.
			activity.hideRefreshProgress();
		}

		else if ("fr.evdaro.quranmp3.Audio25657.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
		}

		else if ( "fr.evdaro.quranmp3.Audio25657.PlaylistManager.broadcast.ERROR".equals(action) ) {
			String status = intent.getStringExtra("fr.evdaro.quranmp3.PlaylistManager.extra.STATUS");
			if (status != null) {
				PlaylistStatus statusValue;
				try {
					// valueOf throws for an unknown name, so an unrecognised status is dropped
					// instead of crashing the receiver.
					statusValue = PlaylistStatus.valueOf(status);
				} catch (IllegalArgumentException e) {
					return;
				}

				switch (statusValue) {
				// Only an expansion failure hides the indicator; other statuses leave it as is.
				case ERROR_EXPANDING: 
					activity.hideRefreshProgress();
					break;
				default:
					break;
				}
			}
		}
	}

	//-------------------------------------------------------------------------------------------
	//	 mergePlaylistAndUpdate
	//
	//	   Installs the received playlist in the activity. A loaded playlist is also saved and
	//   the player controls are refreshed.
	//-------------------------------------------------------------------------------------------
	private void mergePlaylistAndUpdate(Intent intent, boolean loaded) {
		// Computed before activity.playlist is replaced, so it compares against the old playlist.
		// It stays false when audioService is null, which keeps the call at 2781 from running on a
		// null service.
		boolean sameService = false;

		if ( (activity.audioService != null) ) {
			Playlist audioServicePlaylist = activity.audioService.getPlaylist();
			sameService = (audioServicePlaylist == null) || audioServicePlaylist.isSamePlaylist(activity.playlist);
		}

		// Read from preferences, so the user's stored choice overrides the modes carried by the
		// received playlist.
		RepeatMode repeatMode = activity.getRepeatMode();

		PlaylistMode shuffleMode = activity.getShuffleMode();

		Parcelable extra = intent.getParcelableExtra("fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST");

		// A missing extra or one of another type gives null, and the activity keeps its current
		// playlist.
		Playlist newPlaylist = (extra instanceof Playlist) ? (Playlist)extra : null;

		if (newPlaylist != null) {
			activity.playlist = newPlaylist;

			activity.playlist.setRepeatMode(repeatMode);

			activity.playlist.setPlaylistMode(shuffleMode);

			// Synced before setupListAdapter so the list shows the service's current track.
			syncServicePlaylist(activity.playlist);

			activity.setupListAdapter(activity.getListView());

			activity.updateShuffleIndicator(activity.getShuffleMode());

			activity.updateRepeatIndicator(activity.getRepeatMode());

			if (loaded) {
				activity.savePlaylist();
			}

			if (sameService) {
				activity.audioService.setPlaylist(activity.playlist);

				activity.audioService.commitPlaylist();
			}

			if (loaded) {
				activity.updateSeekBar();

				if ( (activity.audioService != null) && (activity.audioService.getState() == PlayerState.Paused) ) {
					if (activity.progressTicker != null) {
						activity.progressTicker.stop();
					}
				}
			}
		}
	}

	//-------------------------------------------------------------------------------------------
	//	 syncServicePlaylist
	//
	//	   Carries the current track and player state of the AudioService's playlist over to
	//   the given playlist and hands it to the service.
	//-------------------------------------------------------------------------------------------
	private void syncServicePlaylist(Playlist playlist) {
		if ( (activity.audioService != null) && (playlist != null) ) {
			Playlist audioServicePlaylist = activity.audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				Playlist.beginMerge();

				// activity.playlist is already the new playlist here. When it equals the
				// service's, the index is left alone and only the player state is copied.
				if (!audioServicePlaylist.isEqualTo(activity.playlist)) {
					if (!audioServicePlaylist.isSamePlaylist(playlist)) {
						// A different playlist returns early, so the service keeps its own
						// playlist uncommitted.
						return;
					}

					int index = audioServicePlaylist.getCurrentIndex();

					// Example: the service index is 3 but its current item differs. The item is
					// then looked up by object, then by URI. If neither is found, index -1 fails
					// isValidIndex and the playlist keeps its own current index.
					if ( (index == -1) || (!AudioItem.isSameItem(audioServicePlaylist.getItem(index), activity.audioService.getCurrentItem())) ) {
						AudioItem item = activity.audioService.getCurrentItem();
						if (item != null) {
							index = playlist.indexOf(item);

							if (index == -1) {
								index = playlist.indexOf(item.getUri());
							}
						} else {
							index = -1;
						}
					}

					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}

				playlist.setPlayerState(activity.audioService.getState());
			}

			// Also reached when the service has no playlist, so it always ends up holding this
			// one.
			activity.audioService.setPlaylist(playlist);

			activity.audioService.commitPlaylist();
		}
	}
}
