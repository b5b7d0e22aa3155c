/*
 * Handles the playlist-manager service's broadcasts for the activity. A loaded or expanded
 * playlist replaces the activity's playlist and takes the repeat and shuffle modes the activity
 * has stored. The playlist is then offered to the audio service through adoptPlaylist, and the
 * list is rebound and the mode icons refreshed. A loaded playlist is also saved again, and an
 * expanded one ends the refresh spinner. A failed load starts an expansion, and an expansion error
 * also hides the spinner.
 */
package fr.evdaro.quranmp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio25655$PlaylistManagerReceiver extends BroadcastReceiver {
	
	final Audio25655 activity;
	
	public Audio25655$PlaylistManagerReceiver(Audio25655 audio25655) {
		super();
		activity = audio25655;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ( "fr.evdaro.quranmp3.Audio25655.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) ) {
			final AudioService player = activity.audioService;
			// Decided before activity.playlist is replaced. The service takes the new list
			// directly only if it has no playlist or already holds the old version of this one, so
			// any other playlist it is playing is left in place.
			boolean adoptPlaylist = player != null &&
									( player.getPlaylist() == null ||
									  player.getPlaylist().isSamePlaylist( activity.playlist ) );
				
			// Read before the playlist is replaced, so the stored preferences win over the modes
			// carried in the parceled playlist.
			RepeatMode serviceInitialRepeatMode = activity.getRepeatMode();
			ShuffleMode serviceInitialShuffleMode = activity.getShuffleMode();		
				
			Playlist playlist = intent.getParcelableExtra( "fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST" );
			if ( playlist != null ) {
				activity.playlist = playlist;
				activity.playlist.setRepeatMode( serviceInitialRepeatMode );
				activity.playlist.setShuffleMode( serviceInitialShuffleMode );
				
				activity.adoptPlaylist( activity.playlist );
				
				activity.restoreListAdapter( activity.getListView() );
				
				activity.updateModeIndicators();
				
				// Only the load path saves here; the expand path relies on the
				// SAVE_AFTER_EXPANDING extra that expandPlaylist sends with its request.
				activity.savePlaylist();
				
				if ( adoptPlaylist ) {
					activity.audioService.setPlaylist( activity.playlist );
					activity.audioService.persistState();
				}
				
				activity.updateSeekBar();
				// A paused service restarts the blinking of the current-time label for the newly
				// shown list.
				if ( activity.audioService != null && activity.audioService.getState() == PlayerState.Paused ) {
					activity.startBlinking();
				}
			}
		} else if ( "fr.evdaro.quranmp3.Audio25655.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) ) {
			// When loading gives no playlist, one is built by expansion instead; its result comes
			// back later as PLAYLIST_EXPANDED or as an ERROR status.
			activity.expandPlaylist();
		} else if ( "fr.evdaro.quranmp3.Audio25655.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) ) {
			final AudioService player = activity.audioService;
			boolean adoptPlaylist = player != null &&
									( player.getPlaylist() == null ||
									  player.getPlaylist().isSamePlaylist( activity.playlist ) );
				
			RepeatMode serviceInitialRepeatMode = activity.getRepeatMode();
			ShuffleMode serviceInitialShuffleMode = activity.getShuffleMode();		
				
			Playlist playlist = intent.getParcelableExtra( "fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST" );
			if ( playlist != null ) {
				activity.playlist = playlist;
				activity.playlist.setRepeatMode( serviceInitialRepeatMode );
				activity.playlist.setShuffleMode( serviceInitialShuffleMode );
				
				activity.adoptPlaylist( activity.playlist );
				
				activity.restoreListAdapter( activity.getListView() );
				
				activity.updateModeIndicators();
				
				if ( adoptPlaylist ) {
					activity.audioService.setPlaylist( activity.playlist );
					activity.audioService.persistState();
				}
			}
			
			// Hidden even when the broadcast carries no playlist, so the spinner does not stay up.
			activity.hideRefreshProgress();
		} else if ( "fr.evdaro.quranmp3.Audio25655.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) ) {
			/* nothing to do */
		} else if ( "fr.evdaro.quranmp3.Audio25655.PlaylistManager.broadcast.ERROR".equals( action ) ) {
			final String statusCodeStr = intent.getStringExtra( "fr.evdaro.quranmp3.PlaylistManager.extra.STATUS" );
			if ( statusCodeStr != null ) {
				// valueOf throws for a status name that is not a PlaylistStatus constant; only
				// ERROR_EXPANDING leads to any action.
				PlaylistStatus status = PlaylistStatus.valueOf( statusCodeStr );
				switch ( status ) {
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
