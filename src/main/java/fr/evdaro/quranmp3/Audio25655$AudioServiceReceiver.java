/*
 * Passes audio-service broadcasts on to the owning activity's playback controls. It does this only
 * while the service plays the activity's own playlist, which it checks through
 * isServicePlayingPlaylist on every broadcast. A state change switches the play and pause buttons,
 * the seek bar and the blinking of the time label, then redraws the list. A position change moves
 * the seek bar and the current-time label. Now-playing text and error broadcasts set the track
 * title. The activity passes itself in through the constructor and registers this receiver in
 * onStart and unregisters it in onStop.
 */
package fr.evdaro.quranmp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio25655$AudioServiceReceiver extends BroadcastReceiver {

	final Audio25655	activity;
	
	public Audio25655$AudioServiceReceiver(Audio25655 audio25655) {
		super();
		activity = audio25655;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		
		// Broadcasts that arrive while the service holds some other playlist are ignored, so this
		// screen does not show another playlist's progress.
		if ( activity.isServicePlayingPlaylist() ) {
			if ( "fr.evdaro.quranmp3.broadcast.STATE_CHANGED".equals( action ) ) {
				final String playerStateStr = intent.getStringExtra( "fr.evdaro.quranmp3.extra.STATE" );
				intent.getIntExtra( "fr.evdaro.quranmp3.extra.PLAYER_TYPE", 0 );
				
				// Enum valueOf throws IllegalArgumentException for an unknown name and
				// NullPointerException when the STATE extra is missing.
				switch ( PlayerState.valueOf( playerStateStr ) ) {
				case Preparing:
					if ( activity.audioService != null ) {
						activity.setTrackTitle( activity.audioService.getNowPlayingText() );
					}
					activity.updatePlayPauseButtons( true );
					activity.stopBlinking();
					
					if ( activity.seekBar != null ) {
						activity.seekBar.setProgress( 0 );
					}
					// A preparing track starts from progress 0 and "0:00" until the first
					// POSITION_CHANGED broadcast arrives.
					activity.setCurrentTime( "0:00" );
					break;
				case Stopped:
					activity.resetSeekBar();
					activity.updatePlayPauseButtons( false );
					activity.stopBlinking();
					
					// The title is cleared only when it is not already the no-track placeholder,
					// so the placeholder stays visible after a stop.
					if ( activity.statusText != null &&
							!activity.statusText.equals( activity.getString( R.string.no_track ) ) ) {
						activity.setTrackTitle( "" );
					}
					break;
				case Playing:
					activity.updateSeekBar();
					activity.updatePlayPauseButtons( true );
					activity.stopBlinking();
					break;
				case Paused:
					activity.updatePlayPauseButtons( false );
					activity.startBlinking();
					break;
				default:
					break;
				}
				
				// The list is redrawn after every state broadcast, including states handled by the
				// default case.
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				if ( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			} else if ( "fr.evdaro.quranmp3.broadcast.POSITION_CHANGED".equals( action ) ) {
				if ( activity.seekBar != null ) {
					// A missing extra counts as position 0.
					final int seekPosition = intent.getIntExtra( "fr.evdaro.quranmp3.extra.SEEK_POSITION", 0 );
					activity.seekBar.setProgress( seekPosition );
					activity.setCurrentTime( TimeFormatter.format( seekPosition ) );
				}
			} else if ( "fr.evdaro.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) ) {
				final Audio25655 caller = this.activity;
				
				String statusText = intent.getStringExtra( "fr.evdaro.quranmp3.extra.NOW_PLAYING_TEXT" );
				
				// A missing or empty text falls back to the no-track string.
				if ( statusText == null || statusText.length() == 0 ) {
					statusText = caller.getString( R.string.no_track );
				} else {
					// A stopped player with a track title already cleared keeps it cleared.
					if ( caller.audioService != null &&
						caller.audioService.getState() == PlayerState.Stopped &&
						caller.statusText != null &&
						!caller.statusText.equals( caller.getString( R.string.no_track ) ) ) {
						statusText = "";
					}
				}
				
				caller.setTrackTitle( statusText );
			} else if ( "fr.evdaro.quranmp3.broadcast.TRACK_CHANGED".equals( action ) ) {
				/* nothing to do */
			} else if ( "fr.evdaro.quranmp3.broadcast.ERROR".equals( action ) ) {
				String message = intent.getStringExtra( "fr.evdaro.quranmp3.extra.ERROR_MESSAGE" );
				// An error broadcast without a message leaves the current title as it is.
				if ( message != null ) {
					activity.setTrackTitle( message );
				}
			}
		}
	}	
}
