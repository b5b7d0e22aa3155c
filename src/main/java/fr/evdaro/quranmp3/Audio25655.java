/*
 * Shows one fixed playlist as a list and controls playback through a bound audio service. For an
 * expandable track list, onCreate asks a playlist manager service to load a saved copy. The result
 * comes back through the playlist-manager receiver, which calls adoptPlaylist and
 * restoreListAdapter. For any other track list, onCreate builds the playlist at once from resource
 * arrays. onStart binds the service and registers three receivers, and onStop undoes this and
 * saves. In between, clicks, buttons and context items send play, pause, stop and skip intents.
 * Shuffle and repeat choices are stored in shared preferences and copied onto both the activity's
 * playlist and the service's.
 */
package fr.evdaro.quranmp3;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

import java.io.File;
import java.io.IOException;

/**
 * Shows the tracks of an audio playlist together with the playback controls.
 */

public class Audio25655 extends SherlockListActivity implements View.OnClickListener {

	/**
	 * Dialog ids passed to showDialog; onCreateDialog builds one dialog for each id, and
	 * onPrepareDialog fills the two track-info dialogs each time they are shown.
	 */
	private static final int DIALOG_DEFAULT = 0;
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
    
	/**
	 * Set when a refresh spinner is requested before the options menu exists; onCreateOptionsMenu
	 * shows the spinner then, and the flag is kept across recreation in the saved state.
	 */
	private boolean refreshProgressPending;
	/**
	 * Whether the options menu keeps its refresh item; onCreate sets it only for an expandable
	 * playlist.
	 */
	private boolean needRefreshAction;
	/**
	 * True when the track resources describe a playlist the manager service must expand; onStop
	 * then saves the playlist.
	 */
	private boolean playlistExpandable;
	/**
	 * Set in onRetainNonConfigurationInstance and cleared in onPause.
	 */
	private boolean configChanging;
	private View trackInfoDialogView;
	/**
	 * List scroll state taken in onSaveInstanceState, read back in onRestoreInstanceState, applied
	 * once in onResume and then cleared.
	 */
	private Parcelable listState;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageView backgroundImage;
	private TextView timeTotalView;
	TextView timeCurrentView;
	private TextView trackTitleView;
	private MenuItem refreshMenuItem;
	/**
	 * Package-visible so the service receiver can move it; onStop sets it to null and
	 * updateSeekBar looks it up again.
	 */
	SeekBar seekBar;
	
	private Audio25655$PlaylistManagerReceiver playlistManagerReceiver;
	
	private Audio25655$SetRingtoneReceiver setRingtoneReceiver;

	private Audio25655$AudioServiceReceiver audioServiceReceiver;
	
	private static final String SHARED_PREFS_NAME = "fr.evdaro.quranmp3.AudioActivity";

	/**
	 * -1 means the theme is not resolved yet; onCreate fills it from ActionBarHelper.
	 */
	int theme = -1;
		
	/**
	 * Last text passed to setTrackTitle, kept in the saved state. The receivers compare it with
	 * the no-track string to tell whether a real title is showing.
	 */
	String statusText;
	
    /**
     * The activity's own playlist; the service can hold a different one, and code compares the two
     * through isSamePlaylist.
     */
    Playlist playlist;

    BackgroundJob backgroundJob;

    boolean listInitialized = false;

    private static final String TIME_ZERO = "0:00";
	
	/**
	 * Makes the row current in the activity's playlist, hands that playlist to the service and
	 * asks the service to play that index. Without a service the current index still moves, but
	 * nothing plays. Clearing trackTitleView makes the next updateSeekBar call reload the title
	 * from the service.
	 */
	private void playTrack( int desiredIndex ) {
		if ( playlist != null ) {
			playlist.setCurrentIndex( desiredIndex );
		}
		// The adapter item is used only as a null check before the service is called.
		AudioItem clicked = (AudioItem) getListAdapter().getItem( desiredIndex );
		if ( clicked != null ) {
	    	if ( audioService != null ) {
	    		audioService.setPlaylist( playlist );
	    		audioService.persistState();
	    		audioService.setAutoResume( false );

	    		Intent intent = new Intent( audioService.getPlayAction() );
	    		intent.putExtra( "fr.evdaro.quranmp3.extra.TRACK_INDEX", desiredIndex );
	    		startService( intent );
	    		
	    		trackTitleView = null;
	    		
	    		// While serviceConnected is false, the same play intent is used to bind; otherwise
	    		// the seek bar is refreshed at once.
	    		if ( !serviceConnected ) {
	    			serviceBinding = true;
	    			bindService( intent, audioServiceConnection, Context.BIND_AUTO_CREATE );
	    		} else {
	    			updateSeekBar();
	    		}
	    	}
		}
	}

	private Toast toast = null;
    
	/**
	 * Creates one Toast lazily and reuses it, replacing its text on each call; null or empty
	 * messages show nothing.
	 */
	private void showToast( String msg ) {
		if ( msg != null && msg.length() > 0 ) {
			if ( toast == null ) {
				toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
			}
			if ( toast != null ) {
				toast.setText( msg );
				toast.show();
			}
		}
	}
	
	/**
	 * Applies the mode to the service, the activity's playlist and the icon, then stores its name
	 * under REPEAT_MODE_EXTRA, where getRepeatMode reads it back. commit writes synchronously, so
	 * the next getRepeatMode sees the new value. A null or empty msg shows no toast.
	 */
	private void setRepeatMode( RepeatMode desiredRepeatMode, final String msg ) {
		if ( audioService != null ) {
			audioService.setRepeatMode( desiredRepeatMode );
		}
		if ( playlist != null ) {
			playlist.setRepeatMode( desiredRepeatMode );
		}
		updateRepeatIndicator( desiredRepeatMode );
		
		SharedPreferences prefs = getSharedPreferences( SHARED_PREFS_NAME, MODE_PRIVATE );
		if ( prefs != null ) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if ( prefsEditor != null ) {
				prefsEditor.putString( REPEAT_MODE_EXTRA, desiredRepeatMode.name() );
				prefsEditor.commit();
			}
		}
		
		if ( msg != null && msg.length() > 0 ) {
			showToast( msg );
		}
	}
    
	/**
	 * A mode outside the three known values shows the off icon; nothing happens when the layout
	 * has no repeat indicator.
	 */
	private void updateRepeatIndicator( RepeatMode currentRepeatMode ) {
		final ImageView repeatIndicator = (ImageView) findViewById( R.id.indicator_repeat );
		if ( repeatIndicator != null ) {
			switch ( currentRepeatMode ) {
			case OFF:
				repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_indicator_repeat_off ) );
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_indicator_repeat_one ) );
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_indicator_repeat_all ) );
				break;
			default:
				repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_indicator_repeat_off ) );
				break;
			}
		}
	}
	
	/**
	 * Looks the view up on first use and skips silently when the layout lacks it.
	 */
	private void setTotalTime( final String totalTime ) {
		if ( timeTotalView == null ) {
			timeTotalView = (TextView) findViewById( R.id.time_total );
		}
		if ( timeTotalView != null ) {
			timeTotalView.setText( totalTime );
		}
	}
	
	/**
	 * Returns the display name of a ringtone type.
	 * 
	 * @param type one of RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM
	 * @return the localized name of the type
	 */
	private String getRingtoneTypeName( final int type ) {
		String result;
		switch ( type ) {
		case RingtoneManager.TYPE_RINGTONE:
			result = getString( R.string.ringtone );
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			result = getString( R.string.notification_sound );
			break;
		case RingtoneManager.TYPE_ALARM:
			result = getString( R.string.alarm_sound );
			break;
		default:
			// onRingTone passes only the three RingtoneManager constants, so this branch is
			// reached only through some other caller.
			throw new IllegalArgumentException( "Invalid type: " + type );
		}
		return result;
	}
	
	/**
	 * Starts SetRingtoneService for the playlist index pos, which callers form as listOffset plus
	 * the row position. The checks run in order: external storage mounted, a playlist present, a
	 * valid index, and not a live stream. Each failure shows a long toast instead. The service
	 * receives the item, the playlist's asset folder and the ringtone type.
	 */
	private void onRingTone( int pos, int ringtoneType ) {
	    if ( Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) ) {
	    	if ( playlist != null ) {
		    	AudioItem audioItem = playlist.isValidIndex( pos ) ? playlist.getItem( pos ) : null;
		    	if ( audioItem != null ) {
		    		if ( audioItem.getSourceType().isLive() ) {
		    			Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getRingtoneTypeName( ringtoneType ) ), Toast.LENGTH_LONG ).show();
		    		} else {
			    		Intent intent = new Intent( this, SetRingtoneService.class );
			    		intent.putExtra( "fr.evdaro.quranmp3.SetRingtoneService.AUDIO_ITEM", audioItem );
			    		intent.putExtra( "fr.evdaro.quranmp3.SetRingtoneService.AUDIO_FOLDER", playlist.getAssetFolder() );
			    		intent.putExtra( "fr.evdaro.quranmp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
			    		startService( intent );
		    		}
		    	} else {
		    		Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
		    	}
	    	} else {
	    		Toast.makeText( this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG ).show();
	    	}
	    } else {
	    	Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getRingtoneTypeName( ringtoneType ) ), Toast.LENGTH_LONG ).show();
	    }
	}
	
    /**
     * Describes an AudioItem as text, e.g. suitable for the Share Intent's
     * text extra.
     * 
     * @param item
     * @return the description as a string, or "" if there is nothing to describe
     */
    private String describeItem( AudioItem item ) {
    	String result = "";
    	
    	if ( item != null ) {
    		final String listeningTo = getString( R.string.listening_to );
    		String s = item.getTitle();

    		if ( s != null && s.length() > 0 ) {
    			result = listeningTo + " " + s;

    			s = item.getAlbum();
    			String t = item.getArtist();
    			String u = item.getYear();
    			final boolean bAlbum = s != null && s.length() > 0;
    			final boolean bArtist = t != null && t.length() > 0;
    			final boolean bYear = u != null && u.length() > 0;
    			// Example: title "T", artist "B", year "Y" and no album give "<listening_to> T (B,
    			// Y)"; with only a year the result is "<listening_to> T (Y)".
    			if ( bAlbum || bArtist || bYear ) {
        			result += " (";
        			if ( bAlbum ) {
        				result += s;
        				if ( bArtist ) {
        					result += ", " + t;
        				}
        				if ( bYear ) {
        					result += ", " + u;
        				}
        			} else if ( bArtist ) {
        				result += t;
        				if ( bYear ) {
        					result += ", " + u;
        				}
        			} else if ( bYear ) {
        				result += u;
        			}
        			result += ")";
    			}

    			// Remote items get their URI added after a space.
    			if ( item.isRemote() ) {
    				if ( result.length() > 0 ) {
    					result += " ";
    				}
    				result += item.getUri();
    			}
    		} else {
    			// Without a title the URI is used instead; if that is empty too, the result stays
    			// "".
    			s = item.getUri();
    			if ( s != null && s.length() > 0 ) {
    				result = listeningTo + " " + item.getUri();
    			}
    		}

    	}
    	
    	return result;
    }

    /**
     * Only cancelled and cleared in onStop.
     */
    private Audio25655PlaylistExpandTask expandTask;
    
	/**
	 * Swaps the refresh item's icon for an indeterminate progress view. The work is put off when
	 * the menu is not built yet.
	 */
	private void showRefreshProgress() {
		if ( refreshMenuItem != null ) {
			refreshMenuItem.setActionView( R.layout.actionbar_indeterminate_progress );
			refreshProgressPending = false;
		} else {
			// The menu is not created yet; show the progress once it is.
			refreshProgressPending = true;
		}
	}
	
	/**
	 * Restores the normal refresh item and drops any pending request, so a spinner asked for
	 * before the menu existed does not appear later. Called from the playlist-manager receiver and
	 * from onStop.
	 */
	final void hideRefreshProgress() {
		if ( refreshMenuItem != null ) {
			refreshMenuItem.setActionView( null );
		}
		refreshProgressPending = false;
	}

    /**
     * Asks the playlist manager to expand the main playlist.
     */
    final void expandPlaylist() {
		final Intent expandIntent = new Intent( "fr.evdaro.quranmp3.Audio25655.PlaylistManager.action.EXPAND", null, this, Audio25655_PlaylistManager.class );
		// The starting playlist carries only the path, the current modes and this class name; the
		// track arrays travel beside it as resource ids.
		final PlaylistBuilder appPlaylistBuilder =
			new PlaylistBuilder( this )
				.setPath( "Audio25655/playlist_247539_62321_25655" )
				.setExpandMode( ExpandMode.AUTOMATIC )
				.setShuffleMode( getShuffleMode() )
				.setRepeatMode( getRepeatMode() )
				.setClassName( this.getClass().getName() );
		final Playlist initialPlaylist = appPlaylistBuilder.build();
		if ( initialPlaylist != null ) {
			expandIntent.putExtra(
				"fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST",
				initialPlaylist );
			expandIntent.putExtra( "fr.evdaro.quranmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio25655_track_files );
			expandIntent.putExtra( "fr.evdaro.quranmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio25655_track_titles );
			expandIntent.putExtra( "fr.evdaro.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio25655_track_descriptions );
			expandIntent.putExtra( "fr.evdaro.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio25655_track_types );
			expandIntent.putExtra( "fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", "Audio25655_playlist.json" );
			// Tells the manager to save the expanded result itself, which is why the
			// PLAYLIST_EXPANDED handler does not call savePlaylist.
			expandIntent.putExtra(
				"fr.evdaro.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
			startService( expandIntent );
			
			// The spinner stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status reaches
			// the playlist-manager receiver.
			showRefreshProgress();
		} else {
			Toast.makeText( this, "Unable to expand playlist.", Toast.LENGTH_LONG ).show();
			// On failure the list is bound to whatever playlist is currently held, which may be
			// null.
			restoreListAdapter( getListView() );
		}
    }

    /**
     * Running metadata task for the track-info dialog; onDestroy cancels it.
     */
    Audio25655TrackInfoTask2 trackInfoTask;

	/**
	 * Metadata from the last track-info fetch. All of it is written in onSaveInstanceState and
	 * read in onCreate, so the dialog can be filled again after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Item whose info is being fetched; context group 6 sets it before showing the progress
	 * dialog, and onPrepareDialog reads it to choose a task.
	 */
	AudioItem trackInfoItem;
	/**
	 * Tells onPrepareDialog and onSaveInstanceState whether the info dialog's fields and scroll
	 * position matter.
	 */
	boolean trackInfoVisible;
	
    /**
     * Added to each row position to get a playlist index; it is private and not assigned in this
     * class, so it stays 0 and row positions equal playlist indices.
     */
    private int listOffset;
    
    /**
     * Action of the intent onStart uses to bind the audio service.
     */
    private static final String AUDIO_SERVICE_ACTION = "fr.evdaro.quranmp3.audio.action.START"; 
	boolean serviceConnected = false;
	/**
	 * Keeps onStart from binding again while a bind is already requested; onStop clears it
	 * together with serviceConnected after unbinding.
	 */
	private boolean serviceBinding = false;

	/**
	 * Used to post track-info error runnables from onPrepareDialog, so they run after that method
	 * returns.
	 */
	final private Handler handler = new Handler();

	private static final String REPEAT_MODE_EXTRA = "REPEAT_MODE";
	
	/**
	 * The stored preference wins, with OFF as its default, so the playlist and service fallbacks
	 * are reached only when getSharedPreferences gives null. RepeatMode.valueOf throws if the
	 * stored text is not a constant name.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode result = null;
		
		SharedPreferences prefs = getSharedPreferences( SHARED_PREFS_NAME, MODE_PRIVATE );
		if ( prefs != null ) {
			result = RepeatMode.valueOf( prefs.getString( REPEAT_MODE_EXTRA, RepeatMode.OFF.name() ) );  
		}
		
		if ( result == null ) {
			if ( playlist != null ) {
				result = playlist.getRepeatMode();
			} else if ( audioService != null ) {
				result = audioService.getRepeatMode();
			} else {
				result = RepeatMode.OFF;
			}
		}
		
		return result;
	}
	
	private static final String PLAYLIST_MODE_EXTRA = "PLAYLIST_MODE";
	
	/**
	 * Works like getRepeatMode: the stored name, SEQUENTIAL by default, decides; the playlist,
	 * service and SEQUENTIAL fallbacks apply only without preferences.
	 */
	final ShuffleMode getShuffleMode() {
		ShuffleMode result = null;
		
		SharedPreferences prefs = getSharedPreferences( SHARED_PREFS_NAME, MODE_PRIVATE );
		if ( prefs != null ) {
			result = ShuffleMode.valueOf( prefs.getString( PLAYLIST_MODE_EXTRA, ShuffleMode.SEQUENTIAL.name() ) );
		}
		
		if ( result == null ) {
			if ( playlist != null ) {
				result = playlist.getShuffleMode();
			} else if ( audioService != null ) {
				result = audioService.getShuffleMode();
			} else {
				result = ShuffleMode.SEQUENTIAL;
			}
		}
		
		return result;
	}
	
	private void updateShuffleIndicator( ShuffleMode mode ) {
		final ImageView shuffleIndicator = (ImageView) findViewById( R.id.indicator_shuffle );
		if ( shuffleIndicator != null ) {
			switch ( mode ) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_indicator_shuffle_off ) );
				break;
			case SHUFFLE:
				shuffleIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_indicator_shuffle_on ) );
				break;
			default:
				shuffleIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_indicator_shuffle_off ) );
				break;
			}
		}
	}

	/**
	 * The icons follow the stored preferences, not the playlist's own modes.
	 */
	void updateModeIndicators() {
		updateShuffleIndicator( getShuffleMode() );
		updateRepeatIndicator( getRepeatMode() );
	}
	
	/**
	 * Sets the mode on the activity's playlist and on the service's playlist, updates the icon,
	 * and stores the name under PLAYLIST_MODE_EXTRA for getShuffleMode. A toast shows when msg is
	 * non-empty. Choosing SHUFFLE reshuffles the activity's playlist on every call, even if
	 * shuffle was already on.
	 */
	private void setShuffleMode( ShuffleMode desiredShuffleMode, final String msg ) {
		if ( playlist != null ) {
			playlist.setShuffleMode( desiredShuffleMode );
			if ( desiredShuffleMode == ShuffleMode.SHUFFLE ) {
				playlist.shuffle();
			}
		}
		
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if ( servicePlaylist != null ) {
			servicePlaylist.setShuffleMode( desiredShuffleMode );

			// Shuffle the service's playlist too, unless it already has our order.
			if (  desiredShuffleMode == ShuffleMode.SHUFFLE && ( playlist == null || !servicePlaylist.hasSameOrder( playlist ) ) ) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator( desiredShuffleMode );
		
		SharedPreferences prefs = getSharedPreferences( SHARED_PREFS_NAME, MODE_PRIVATE );
		if ( prefs != null ) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if ( prefsEditor != null ) {
				prefsEditor.putString( PLAYLIST_MODE_EXTRA, desiredShuffleMode.name() );
				prefsEditor.commit();
			}
		}
		
		if ( msg != null && msg.length() > 0 ) {
			showToast( msg );
		}
	}

	/**
	 * Switches for the context-menu entries and the share action; nothing in this class changes
	 * them from true.
	 */
	private boolean shareEnabled = true, shareMenuEnabled = true, alarmEnabled = true, ringtoneEnabled = true, notificationEnabled = true;
	
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/* package */ AudioService audioService;

	/**
	 * When null, the cache actions in onContextItemSelected start the cache service with an intent
	 * instead.
	 */
	AudioCacheService audioCacheService;

	boolean serviceBound;

	/**
	 * Stores the first visible row and its pixel offset in the activity's private preferences, so
	 * restoreListAdapter can scroll back to the same place. It also stores the playlist's player
	 * state and current index. Example: if row 12 is first and sits 30 px above the list top,
	 * listIndex 12 and listTop -30 are saved. Called from onPause and before a refresh.
	 */
	private void savePlaybackPosition() {
		final int index = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt( 0 );
		final int top = ( v == null ) ? 0 : v.getTop();

		SharedPreferences prefs = getPreferences( MODE_PRIVATE );
		if ( prefs != null ) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if ( prefsEditor != null ) {
				prefsEditor.putInt( "listIndex", index );
				prefsEditor.putInt( "listTop", top );

				if ( playlist != null ) {
					prefsEditor.putString( playerStateKey, playlist.getPlayerState().name() );
					prefsEditor.putInt( "currentTrack", playlist.getCurrentIndex() );
				}

				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * The controls use this to choose between commanding the service and only moving the local
	 * playlist; it is false whenever either side is missing.
	 */
	final boolean isServicePlayingPlaylist() {
		return audioService != null &&
			   playlist != null &&
			   playlist.isSamePlaylist( audioService.getPlaylist() );
	}

	/**
	 * Tells whether the audio cache holds a file for the given URI.
	 */
	boolean isCached( String uri ) {
		// An empty or null URI, or no bound cache service, counts as not cached.
		return audioCacheService != null &&
			   uri != null &&
			   uri.length() > 0 &&
			   new File( audioCacheService.getCachedFilePath( uri ) ).exists();
	}
	
	/**
	 * Constructs the intent for sending information about what is being
	 * listened to as a share.
	 */
	private Intent buildShareIntent() {
		// Prefers the service's now-playing text when the service has a current track, skipping
		// the no-track string and adding the URI for remote items. Otherwise it describes the
		// activity's current item. Empty text falls back to "<listening_to> <app name>".
		Intent result;

		String text = "";
		if ( audioService != null &&
			 audioService.hasCurrentTrack() ) {
			String nowPlayingText = audioService.getNowPlayingText();
			if ( nowPlayingText != null &&
				 nowPlayingText.length() > 0 &&
				 !nowPlayingText.equals( getString( R.string.no_track ) ) ) {
				text = getString( R.string.listening_to ) + " " + nowPlayingText;
			}

			AudioItem serviceCurrentItem = audioService.getCurrentItem();
			if ( serviceCurrentItem != null &&
				 serviceCurrentItem.isRemote() ) {
				if ( text.length() > 0 ) {
					text += " ";
				}
				text += serviceCurrentItem.getUri();
			}
		} else if ( playlist != null && playlist.getCurrentIndex() != -1 ) {
			text = describeItem( playlist.getCurrentItem() );
		}
		if ( text.length() == 0 ) {
			final String appName = ActionBarHelper.getAppName( this, theme );
			text = getString( R.string.listening_to ) + " " + appName;
		}
		result = new Intent( Intent.ACTION_SEND );
		result.setType( "text/plain" );
		result.putExtra( Intent.EXTRA_TEXT, text );
		
		return result;
	}
	
	/**
	 * Sets or updates the list adapter and restores the saved list position.
	 * 
	 * @param listView
	 */
	void restoreListAdapter( ListView listView ) {
		if ( listView != null ) {
			// The first call creates the adapter; later calls hand it the current playlist object,
			// so a replaced playlist is shown.
			if ( getListAdapter() == null ) {
				setListAdapter(
					new PlaylistAdapter(
						this,
						playlist,
						R.layout.audio_list_row_audio25655 ) );
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if ( adapter != null ) {
					adapter.setPlaylist( playlist );
				}
			}
	
			// Uses the position written by savePlaybackPosition; the defaults of 0 and 0 put the
			// first row at the top.
			SharedPreferences prefs = getPreferences( MODE_PRIVATE );
			if ( prefs != null ) {
				final int restoredIndex = prefs.getInt( "listIndex", 0 );
				final int restoredTop = prefs.getInt( "listTop", 0 );
				getListView().setSelectionFromTop( restoredIndex, restoredTop );
			}
		}
	}
	
	/**
	 * Exactly one of play and pause is visible. Pause shows only when the caller asks for it and
	 * the service plays this playlist, so playback of another playlist leaves the play button
	 * showing.
	 */
	void updatePlayPauseButtons( boolean playingVisible ) {
		playingVisible = playingVisible && isServicePlayingPlaylist(); 
		
		if ( playButton == null ) {
			playButton = (ImageButton) findViewById( R.id.play );
		}
		if ( playButton != null ) {
			if ( playingVisible ) {
				playButton.setVisibility( View.GONE );
			} else {
				playButton.setVisibility( View.VISIBLE );
			}
		}
		if ( pauseButton == null ) {
			pauseButton = (ImageButton) findViewById( R.id.pause );
		}
		if ( pauseButton != null ) {
			if ( playingVisible ) {
				pauseButton.setVisibility( View.VISIBLE );
			} else {
				pauseButton.setVisibility( View.GONE );
			}
		}
	}

	private ServiceConnection audioServiceConnection = new AudioServiceConnection( this );
		
	private ServiceConnection audioCacheServiceConnection = new AudioCacheServiceConnection( this );
	
	/**
	 * startBlinking starts this ticker and stopBlinking stops it.
	 */
	ProgressTicker progressUpdater = new ProgressTicker( new ProgressTickHandler( this ) );

	/**
	 * updateSeekBar posts it one second later while the service is playing.
	 */
	Runnable seekBarRunnable = new SeekBarRefresher( this );

	/**
	 * Also makes the time label visible again; both steps are skipped while timeCurrentView has
	 * not been looked up yet.
	 */
	void stopBlinking() {
		if ( progressUpdater != null && timeCurrentView != null ) {
			progressUpdater.stop();
			timeCurrentView.setVisibility( View.VISIBLE );
		}
	}

	void startBlinking() {
		if ( progressUpdater != null ) {
			progressUpdater.start();
		}
	}

	void resetSeekBar() {
		if ( seekBar == null ) {
			seekBar = (SeekBar) findViewById( R.id.seekbar );
		}
		if ( seekBar != null ) {
			seekBar.setProgress( 0 );
		}
		setCurrentTime( TIME_ZERO );
	}

	void setCurrentTime( final String currentTime ) {
		if ( timeCurrentView == null ) {
			timeCurrentView = (TextView) findViewById( R.id.time_current );
		}
		if ( timeCurrentView != null ) {
			timeCurrentView.setText( currentTime );
		}
	}
	
	/**
	 * Looks the seek bar up every time, because onStop drops it. The bar is enabled only while the
	 * service plays this playlist. Then its max is the track duration, and the progress and both
	 * time labels follow position and duration. A new SeekPositionListener is attached on each
	 * call.
	 */
	final void updateSeekBar() {
		seekBar = (SeekBar) findViewById( R.id.seekbar );
		if ( seekBar != null ) {
			if ( audioService != null && isServicePlayingPlaylist() ) {
				seekBar.setEnabled( true );
				if ( audioService.hasCurrentTrack() ) {
					seekBar.setMax( audioService.getDuration() );
					if ( trackTitleView == null ) {
						setTrackTitle( audioService.getNowPlayingText() );
					}

					// A position of -1 shows as progress 0 and "0:00"; a duration of -1 likewise
					// shows "0:00" as the total.
					final int seekPosition = audioService.getPosition(); 
					if ( seekPosition != -1 ) {
						seekBar.setProgress( seekPosition );
						setCurrentTime( TimeFormatter.format( seekPosition ) );
					} else {
						seekBar.setProgress( 0 );
						setCurrentTime( TIME_ZERO );
					}
					
					final int totalTime = audioService.getDuration();
					if ( totalTime != -1 ) {
						setTotalTime( TimeFormatter.format( totalTime ) );
					} else {
						setTotalTime( TIME_ZERO );
					}
					
					// The next refresh is scheduled only while playing, so a paused track keeps a
					// still bar.
					if ( audioService.isPlaying() ) {
						seekBar.postDelayed( seekBarRunnable, 1000 );
					}
				} else {
					seekBar.setProgress( 0 );
				}
				seekBar.setOnSeekBarChangeListener( new SeekPositionListener( this ) );
				updatePlayPauseButtons( audioService.isPlaying() );
			} else {
				seekBar.setEnabled( false );
			}
		}
	}

	/**
	 * Records the title in statusText even when the layout has no title view, so the receivers and
	 * saved state still see it.
	 */
	final void setTrackTitle( String title ) {
		statusText = title;
		if ( trackTitleView == null ) {
			trackTitleView = (TextView) findViewById( R.id.track_title );
		}
		if ( trackTitleView != null ) {
			trackTitleView.setText( title );
		}
	}

	/**
	 * Hands a newly loaded playlist to the audio service, keeping the
	 * service's current track where possible.
	 */
	void adoptPlaylist( Playlist newPlaylist ) {
    	if ( audioService != null && newPlaylist != null ) {
    		Playlist currentPlaylist = audioService.getPlaylist();
    		if ( currentPlaylist != null ) {
    			Playlist.logState();
    			// If the service's playlist matches the activity's current one, the index search
    			// is skipped and only the player state is copied over.
    			if ( !currentPlaylist.matches( playlist ) ) {
    				// A service playing a playlist that is neither the current nor the new one
    				// keeps it; nothing is handed over.
    				if ( !currentPlaylist.isSamePlaylist( newPlaylist ) ) {
    					return;
    				}
    				
	    			int currentTrack = currentPlaylist.getCurrentIndex();
	    			// The service playlist's index is used only if the item there is the track the
	    			// service is actually on. Otherwise the playing item is looked up in the new
	    			// playlist, first as an item, then by URI. Example: if the service plays the
	    			// item at index 4 but the new list has it at index 6, indexOf gives 6.
	    			if ( currentTrack == -1 || !AudioItem.isSame( currentPlaylist.getItem( currentTrack ), audioService.getCurrentItem() ) ) {
		    			AudioItem currentTrackItem = audioService.getCurrentItem();
		    			if ( currentTrackItem != null ) {
		    				currentTrack = newPlaylist.indexOf( currentTrackItem );
		    				if ( currentTrack == -1 ) {
		    					currentTrack = newPlaylist.indexOfUri( currentTrackItem.getUri() );
		    				}
		    			} else {
		    				currentTrack = -1;
		    			}
	    			}

	    			// An index of -1 or one out of range leaves the new playlist's current index
	    			// as it was.
	    			if ( newPlaylist.isValidIndex( currentTrack ) ) {
	    				newPlaylist.setCurrentIndex( currentTrack );
	    			}
    			}
    			
    			// Copies the service's player state so the list rows reflect what is really
    			// playing.
    			newPlaylist.setPlayerState( audioService.getState() );
    		}
    		
    		audioService.setPlaylist( newPlaylist );
    		audioService.persistState();
    	}
	}
	
	private static final String playerStateKey = "playerState";
	
	/**
	 * Sends the activity's playlist to the manager, with the same file name that onCreate loads
	 * from.
	 */
	final void savePlaylist() {
		Intent saveIntent = new Intent( "fr.evdaro.quranmp3.Audio25655.PlaylistManager.action.SAVE", null, this, Audio25655_PlaylistManager.class );
		saveIntent.putExtra( "fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", "Audio25655_playlist.json" );
		saveIntent.putExtra( "fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST", playlist );
		startService( saveIntent );
	}
	
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
		super.onActivityResult( requestCode, resultCode, data );
	}

	@Override
	public void onBackPressed() {
		LifecycleHelper.backPressed( this );
		super.onBackPressed();
	}
	
    @Override
    public void onClick( View v ) {
    	if ( v != null ) {
    		int id = v.getId();
    		// Play always hands the activity's playlist to the service first, so it switches
    		// playback to this playlist at its current index, or index 0 without a playlist.
    		if ( id == R.id.play ) {
    			if ( audioService != null ) {
	    			audioService.setPlaylist( playlist );
	    			audioService.persistState();

	    			Intent intent = new Intent( audioService.getPlayAction() );
	    			intent.putExtra(
	    				"fr.evdaro.quranmp3.extra.TRACK_INDEX",
	    				playlist != null ? playlist.getCurrentIndex() : 0 );
	    			intent.putExtra( "fr.evdaro.quranmp3.extra.PLAYER_TYPE", 0 );
	    			startService( intent );
    			}
    		} else if ( id == R.id.pause ) {
    			if ( audioService != null ) {
	    			Intent intent = new Intent( audioService.getPauseAction() );
					startService( intent );
    			}
    		} else if ( id == R.id.stop ) {
    			if ( audioService != null ) {
	    			Intent intent = new Intent( audioService.getStopAction() );
					startService( intent );
    			}
    		} else if ( id == R.id.prev ) {
    			// Prev and next command the service only while it plays this playlist; otherwise
    			// they move the local current index and redraw the list without starting playback.
    			if ( isServicePlayingPlaylist() ) {
    		    	Intent intent = new Intent( audioService.getPreviousAction() );
    				startService( intent );
    			} else {
    				if ( playlist != null ) {
    					playlist.movePrevious();
    	    			BaseAdapter adapter = (BaseAdapter) getListAdapter();
    	    			if ( adapter != null ) {
    	    				adapter.notifyDataSetChanged();
    	    			}
    				} else {
    					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
    				}
    			}
    		} else if ( id == R.id.next ) {
    			if ( isServicePlayingPlaylist() ) {
    		    	Intent intent = new Intent( audioService.getNextAction() );
    				startService( intent );
    			} else {
    				if ( playlist != null ) {
    					playlist.moveNext( AdvanceMode.MANUAL );
    					BaseAdapter adapter = (BaseAdapter) getListAdapter();
    					if ( adapter != null ) {
    						adapter.notifyDataSetChanged();
    					}
    				} else {
    					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
    				}
    			}
    		} else if ( id == R.id.indicator_shuffle_box ) {
    			if ( getShuffleMode() == ShuffleMode.SEQUENTIAL ) {
    				setShuffleMode( ShuffleMode.SHUFFLE, "Shuffle is on." );
    			} else {
    				setShuffleMode( ShuffleMode.SEQUENTIAL, "Shuffle is off." );
    			}
    		} else if ( id == R.id.indicator_repeat_box ) {
    			RepeatMode currentRepeatMode = getRepeatMode();
    			
    			// Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
    			// the new mode.
    			switch ( currentRepeatMode ) {
    			case OFF:
    				setRepeatMode( RepeatMode.ONE_TRACK, "Repeating current song." );
    				break;
    			case ONE_TRACK:
    				setRepeatMode( RepeatMode.ALL_TRACKS, "Repeating all songs." );
    				break;
    			case ALL_TRACKS:
    				setRepeatMode( RepeatMode.OFF, "Repeat is off." );
    				break;
    			default:
    				break;
    			}
    		}
    	}
    }
	
	@Override
    public boolean onContextItemSelected( android.view.MenuItem item ) {
        boolean result;
		final int pos = item.getItemId();
        // Items without a valid position go straight to the superclass.
        if ( pos != AdapterView.INVALID_POSITION ) {
            result = true;
            int group = item.getGroupId();
            switch ( group ) {
            case 1:
            	if ( ringtoneEnabled ) {
            		onRingTone( listOffset + pos, RingtoneManager.TYPE_RINGTONE );
            	}
            	break;
            case 2:
            	if ( notificationEnabled ) {
            		onRingTone( listOffset + pos, RingtoneManager.TYPE_NOTIFICATION );
            	}
            	break;
            case 3:
            	if ( alarmEnabled ) {
            		onRingTone( listOffset + pos, RingtoneManager.TYPE_ALARM );
            	}
            	break;
            case 4:
            	{
	            	if ( shareEnabled ) {
	            		Intent shareIntent = null;
	            		if ( playlist != null ) {
	            			AudioItem selectedItem = playlist.getItem( listOffset + pos );
	            			if ( selectedItem != null ) {
			            		String text = describeItem( selectedItem );
			            		if ( text.length() == 0 ) {
			            			final String appName = ActionBarHelper.getAppName( this, theme );
			            			text = getString( R.string.listening_to ) + " " + appName;
			            		}
			            		shareIntent = new Intent( Intent.ACTION_SEND );
			            		shareIntent.setType( "text/plain" );
			            		shareIntent.putExtra( Intent.EXTRA_TEXT, text );
	            			} else {
	            				Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
	            			}
	            		} else {
	            			Toast.makeText( this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG ).show();
	            		}
		            	if ( shareIntent != null ) {
			            	startActivity( shareIntent );
		            	}
	            	}
            	}
            	break;
            // Group 6 only stores the item and opens the progress dialog; onPrepareDialog starts
            // the fetch.
            case 6:
                if ( playlist != null ) {
                	AudioItem podcastItem = playlist.getItem( listOffset + pos );
                	if ( podcastItem != null ) {
                		boolean isLive = podcastItem.getSourceType().isLive();
                		
						trackInfoItem = podcastItem;
						showDialog( DIALOG_GETTING_TRACK_INFO );
                	}
                }
                break;
            // Groups 11 and 12 download a cacheable, non-live item. They differ only in the last
            // download argument, which matches the intent fallback's AUTOPLAY extra: true for
            // group 11 and false for group 12.
            case 11:
            {
            	if ( playlist != null ) {
            		AudioItem audioItem = playlist.getItem( listOffset + pos );
                	if ( audioItem != null && audioItem.isCacheable() ) {
                		if ( !audioItem.getSourceType().isLive() ) {
		            		if ( audioCacheService != null ) {
		            			audioCacheService.download( audioItem.getUri(), false, true );
		            		} else {
		            			Intent intent = new Intent( "fr.evdaro.quranmp3.AudioCache.action.DOWNLOAD" );
		            			intent.putExtra( "fr.evdaro.quranmp3.extra.FROM_URI", audioItem.getUri() );
		            			intent.putExtra( "fr.evdaro.quranmp3.extra.AUTOPLAY", true );
		            			startService( intent );
		            		}
                		}
                	}
            	}
            }
            break;
            case 12:
            {
            	if ( playlist != null ) {
            		AudioItem audioItem = playlist.getItem( listOffset + pos );
                	if ( audioItem != null && audioItem.isCacheable() ) {
                		if ( !audioItem.getSourceType().isLive() ) {
			            	if ( audioCacheService != null ) {
			            		audioCacheService.download( audioItem.getUri(), false, false );
			            	} else {
			        			Intent intent = new Intent( "fr.evdaro.quranmp3.AudioCache.action.DOWNLOAD" );
			        			intent.putExtra( "fr.evdaro.quranmp3.extra.FROM_URI", audioItem.getUri() );
			        			intent.putExtra( "fr.evdaro.quranmp3.extra.AUTOPLAY", false );
			        			startService( intent );
			            	}
                		}
                	}
            	}
            }
            break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
            {
            	if ( playlist != null && audioCacheService != null ) {
	        		AudioItem audioItem = playlist.getItem( listOffset + pos );
	            	if ( audioItem != null ) {
	            		audioCacheService.cancelDownload( audioItem.getUri() );
	            	}
            	}
            }
            break;
            case 14:
            {
                playTrack( listOffset + pos );
            }
            break;
            case 15:
            {
                playTrack( listOffset + pos );
            }
            break;
            // Pause and stop (group 17) act only when the service plays this playlist and the
            // chosen row is its current track.
            case 16:
            {
            	if ( audioService != null && playlist != null ) {
            		boolean doPlay = playlist.isSamePlaylist( audioService.getPlaylist() );
        			if ( doPlay ) {
            			doPlay = playlist.isCurrentIndex( listOffset + pos );
            			if ( doPlay ) {
	        				audioService.persistState();
	    	    			audioService.setAutoResume( false );
			            	
			    			Intent serviceIntent = new Intent( audioService.getPauseAction() );
							startService( serviceIntent );
            			}
        			}
            	}
            }
            break;
            case 17:
            {
            	if ( audioService != null && playlist != null ) {
            		boolean doStop = playlist.isSamePlaylist( audioService.getPlaylist() );
        			if ( doStop ) {
            			doStop = playlist.isCurrentIndex( listOffset + pos );
            			if ( doStop ) {
		        			audioService.persistState();
							audioService.setAutoResume( false );
							
			            	Intent serviceIntent = new Intent( audioService.getStopAction() );
							startService( serviceIntent );
            			}
        			}
            	}
            }
            break;
            // Rewinds a track. For the playing row, the service seeks to 0 and the cached position
            // is reset; for any other row, only the cached position is reset. The list is redrawn
            // only when something changed.
            case 18:
            {
        		if ( audioService != null && playlist != null ) {
            		boolean touchedSomething = false;
            		
	        		if ( playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( listOffset + pos ) ) {
	        			audioService.persistState();
						audioService.setAutoResume( false );
	        			audioService.seekTo( 0 );
		        		if ( audioCacheService != null ) {
		        			audioCacheService.savePosition( playlist.getUri( listOffset + pos ), 0 );
		        		}
	        			touchedSomething = true;
	        		} else if ( audioCacheService != null ) {
	        			audioCacheService.savePosition( playlist.getUri( listOffset + pos ), 0 );
	        			touchedSomething = true;
		        	}
	        		if ( touchedSomething ) {
		    			BaseAdapter adapter = (BaseAdapter) getListAdapter();
		    			if ( adapter != null ) {
		    				adapter.notifyDataSetChanged();
		    			}
	        		}
            	}
            }
            break;
            case 19:
            {
            	if ( playlist != null ) {
            		AudioItem audioItem = playlist.getItem( listOffset + pos );
                	if ( audioItem != null ) {
	            		if ( audioCacheService != null ) {
			            	audioCacheService.deleteCached( audioItem.getUri() );
	            		} else {
		        			Intent intent = new Intent( "fr.evdaro.quranmp3.AudioCache.action.DELETE" );
		        			intent.putExtra( "fr.evdaro.quranmp3.extra.FROM_URI", audioItem.getUri() );
		        			startService( intent );
	            		}
                	}
            	}
            }
            break;
            default:
                result = super.onContextItemSelected( item );
            }
        } else {
            result = super.onContextItemSelected( item );
        }
        return result;
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
 		 
       	setContentView( R.layout.audio_list );

    	// The controls panel comes from a view stub; if inflating it gives no view, the stub is
    	// hidden.
    	final ViewStub audioStub = (ViewStub) findViewById( R.id.music_controls );
    	if ( audioStub != null ) {
    		audioStub.setLayoutResource( R.layout.music_controls );
    		// INVALID_POSITION is -1, the same value as View.NO_ID, so the inflated panel keeps
    		// the id from its own layout.
    		audioStub.setInflatedId( AdapterView.INVALID_POSITION );
    		View audioPanel = audioStub.inflate();
    		if ( audioPanel == null ) {
    			audioStub.setVisibility( View.GONE );
    		}
		}

        if ( playButton == null ) {
        	playButton = (ImageButton) findViewById( R.id.play );
        }
        if ( playButton != null ) {
        	playButton.setOnClickListener( this );
        }

        if ( pauseButton == null ) {
	    	pauseButton = (ImageButton) findViewById( R.id.pause );
        }
	    if ( pauseButton != null ) {
	    	pauseButton.setOnClickListener( this );
	    }
        
	    ImageButton button = (ImageButton) findViewById( R.id.prev );
	    if ( button != null ) {
	    	button.setOnClickListener( this );
	    }
	    
	    button = (ImageButton) findViewById( R.id.next );
	    if ( button != null ) {
	    	button.setOnClickListener( this );
	    }
	    
	    View view = findViewById( R.id.indicator_shuffle_box );
	    if ( view != null ) {
	    	view.setOnClickListener( this );
	    }
	    
	    view = findViewById( R.id.indicator_repeat_box );
	    if ( view != null ) {
	    	view.setOnClickListener( this );
	    }
	    
	    // Resolved once; the value then feeds applyTheme here and updateTheme in onStart.
	    if ( theme == -1 ) {
	    	theme = ActionBarHelper.getThemeId( this );
	    }
	    	    
        final ActionBar actionBar = getSupportActionBar();
	    if ( actionBar != null ) {
	    	ActionBarHelper.setHomeEnabled( actionBar, false );
	    	ActionBarHelper.applyTheme( actionBar, theme );
	    }
        
        ListView lv = getListView();
		registerForContextMenu( lv );
		
		backgroundImage = (ImageView) findViewById( R.id.background_image );
		if ( backgroundImage != null ) {
			backgroundImage.setImageResource( R.drawable.audio25655_background_image );
		}

		final View frosting = findViewById( R.id.background_frosting ); 
		if ( frosting != null ) {
		    frosting.setBackgroundColor( 0x7F333333 );
		}
		
		// Records whether a track-info item came back from the saved state; that sets the saved
		// playlist's allowed age to 0 below.
		boolean parcelable = false;
		if ( savedInstanceState != null ) {
			trackInfoVisible = savedInstanceState.getBoolean( "ShowingTrackInfo" );
			trackInfoItem = savedInstanceState.getParcelable( "GettingTrackInfo" );
			if ( trackInfoItem != null ) {
				parcelable = true;
			}

			trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
			trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
			trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
			trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
			trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
			trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
			trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
			
			statusText = savedInstanceState.getString( "StatusText" );
			if ( statusText != null ) {
				setTrackTitle( statusText );
			}
			
			refreshProgressPending = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
			needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
			playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
		}
        
        // When the manager service is idle, an expandable playlist is requested from it, and the
        // list fills when PLAYLIST_LOADED or PLAYLIST_EXPANDED arrives. A plain playlist is built
        // here and shown at once.
        if ( !Audio25655_PlaylistManager.isActive( this ) ) {
        	playlistExpandable = Playlist.isExpandable( this, R.array.Audio25655_track_types, R.array.Audio25655_track_files );
        	
        	if ( playlistExpandable ) {
        		needRefreshAction = true;
        		// A saved playlist up to a day old is reused unless track info is being restored.
   	        	long ageLimit = ( !trackInfoVisible && !parcelable ) ? DateUtils.DAY_IN_MILLIS : 0;
				
				final Intent loadIntent = new Intent( "fr.evdaro.quranmp3.Audio25655.PlaylistManager.action.LOAD", null, this, Audio25655_PlaylistManager.class );
				loadIntent.putExtra( "fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", "Audio25655_playlist.json" );
				loadIntent.putExtra( "fr.evdaro.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", ageLimit );
	        	startService( loadIntent );
        	} else {
	         	final PlaylistBuilder appPlaylistBuilder =
	         		new PlaylistBuilder( this )
	         			.setPath( "Audio25655/playlist_247539_62321_25655" )
	         			.setTracks( this, R.array.Audio25655_track_files, R.array.Audio25655_track_titles, R.array.Audio25655_track_descriptions, R.array.Audio25655_track_types )
	        			.setExpandMode( ExpandMode.AUTOMATIC )
	        			.setShuffleMode( getShuffleMode() )
	        			.setRepeatMode( getRepeatMode() )
	        			.setClassName( this.getClass().getName() );
	
	         	playlist = appPlaylistBuilder.build();
				
				restoreListAdapter( lv );
        	}
        } else {
        	// When the manager is busy, the flags are recomputed only on a fresh start; after
        	// recreation the saved values are kept.
        	if ( savedInstanceState == null ) {
	        	playlistExpandable = Playlist.isExpandable( this, R.array.Audio25655_track_types, R.array.Audio25655_track_files );
	        	needRefreshAction = playlistExpandable;
        	}

    		if ( Audio25655_PlaylistManager.isExpanding( this ) ) {
    			showRefreshProgress();
    		}
        }

        // Makes the volume keys control the music stream while this screen is shown.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );
        
        LifecycleHelper.activityCreated( this );
        
        ActivityHelper.initialize( this );
    }

	@Override
	public void onCreateContextMenu( ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo ) {
		super.onCreateContextMenu( menu, v, menuInfo );
		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// The cast assumes the menu was opened from a list row, as registered in onCreate.
		final int index = info.position + listOffset;
		if ( playlist != null && playlist.isValidIndex( index ) ) {
			AudioItem audioItem = playlist.getItem( index );
			if ( audioItem != null ) {
				menu.setHeaderTitle( audioItem.getTitle() );
				menu.add( 6, info.position, 0, R.string.audio_context_menu_track_info );
			} else {
				menu.setHeaderTitle( R.string.audio_context_menu_title );
			}
			if ( ringtoneEnabled ) {
				menu.add( 1, info.position, 0, R.string.audio_context_menu_ringtone );
			}
			if ( notificationEnabled ) {
				menu.add( 2, info.position, 0, R.string.audio_context_menu_notification_sound );
			}
			if ( alarmEnabled ) {
				menu.add( 3, info.position, 0, R.string.audio_context_menu_alarm_sound );
			}
			if ( shareEnabled ) {
				menu.add( 4, info.position, 0, R.string.audio_context_menu_share );
			}
		}
	}

	@Override
    protected Dialog onCreateDialog( int id ) {
        Dialog dialog;
		
        switch ( id ) {
        case DIALOG_DEFAULT:
        	dialog = DialogFactory.createDialog( this );
        	break;
        case DIALOG_TRACK_INFO:
            // Kept in a field so onPrepareDialog and onSaveInstanceState can reach its fields and
            // scroll view.
            trackInfoDialogView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );
	        AlertDialog.Builder trackInfoDialogBuilder = new AlertDialog.Builder( this )
		        .setTitle( R.string.track_info_dialog_title )
		        .setView( trackInfoDialogView )
		        .setPositiveButton( R.string.ok, new TrackInfoOkListener( this ) );
	        final AlertDialog.Builder trackInfoDialogCancelListener = trackInfoDialogBuilder.setOnCancelListener( new TrackInfoCancelListener( this ) );
	        dialog = trackInfoDialogCancelListener.create();
            break;
        case DIALOG_GETTING_TRACK_INFO:
        	// Indeterminate progress dialog shown while metadata is fetched; its cancel listener
        	// gets the activity.
        	ProgressDialog gettingTrackInfoDialog = new ProgressDialog(this);
	        dialog = gettingTrackInfoDialog;
	        gettingTrackInfoDialog.setMessage( getString( R.string.getting_track_info ) );
	        gettingTrackInfoDialog.setIndeterminate( true );
	        gettingTrackInfoDialog.setOnCancelListener( new GettingTrackInfoCancelListener( this ) );
        	break;
        default:
            dialog = super.onCreateDialog( id );
        }
        return dialog;
    }

	@Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        boolean result = true;
		
        MenuInflater inflater = getSupportMenuInflater(); 
        
        inflater.inflate( R.menu.audio_list_options_menu, menu );
        
        if ( shareMenuEnabled ) {
        	final MenuItem item = menu.findItem( R.id.share );
            if ( item != null ) {
            	// The provider gets its own history file and a share intent built from the current
            	// state.
            	final ShareActionProvider shareActionProvider = (ShareActionProvider) item.getActionProvider();
            	
            	shareActionProvider.setShareHistoryFileName("share_history.xml");
					
            	shareActionProvider.setShareIntent( buildShareIntent() );
            }
        } else {
        	menu.removeItem( R.id.share );
        }

        inflater.inflate( R.menu.default_options_menu, menu );

        // refreshMenuItem is captured here, and a spinner requested earlier is shown now. Without
        // the refresh action the field is null, so later show and hide calls do not touch the
        // menu.
        if ( needRefreshAction ) {
	      	refreshMenuItem = menu.findItem( R.id.refresh );
	      	if ( refreshProgressPending ) {
	      		showRefreshProgress();
	      	}
        } else {
        	refreshMenuItem = null;
        	menu.removeItem( R.id.refresh );
        }
        
        if ( result ) {
        	result = super.onCreateOptionsMenu( menu );
        }
        return result;
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		AudioService service = audioService;
        if ( trackInfoTask != null ) {
        	trackInfoTask.cancel( true );
        	trackInfoTask = null;
        }
		trackInfoItem = null;
		audioService = null;

		if ( backgroundImage != null ) {
			backgroundImage.setImageDrawable( null );
			backgroundImage.setBackgroundDrawable( null );
			backgroundImage = null;
		}
		stopBlinking();
	}

	@Override
    protected void onListItemClick( ListView l, View v, int position, long id ) {
		final int index = this.listOffset + position;
        // Negative indices, which a negative offset could produce, are not played.
        if ( index >= 0 ) {
            playTrack( index );
        }
        super.onListItemClick( l, v, position, id );
    }

	@Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        boolean result;
		
        switch ( item.getItemId() ) {
        case R.id.stop:
        	if ( audioService != null ) {
				Intent intent = new Intent( audioService.getStopAction() );
				startService( intent );
        	}
			result = true;
        	break;
        case R.id.refresh:
        	// The scroll position is saved first, so restoreListAdapter returns to it when the
        	// expanded playlist arrives.
        	savePlaybackPosition();
        	
			expandPlaylist();
			result = true;
        	break;
        case R.id.share:
        	startActivity( buildShareIntent() );
        	result = true;
        	break;
        // The shuffle items return false after applying the mode, so the item is still passed to
        // ActionBarHelper and then the superclass.
        case R.id.shuffle_mode_on:
        	setShuffleMode( ShuffleMode.SHUFFLE, null );
        	result = false;
        	break;
        case R.id.shuffle_mode_off:
        	setShuffleMode( ShuffleMode.SEQUENTIAL, null );
        	result = false;
        	break;
        case R.id.repeat_mode_off:
        	// The repeat items apply and consume the choice only when a playlist exists.
        	if ( playlist != null ) {
        		setRepeatMode( RepeatMode.OFF, null );
        		result = true;
        	} else {
        		result = false;
        	}
        	break;
        case R.id.repeat_mode_single:
        	if ( playlist != null ) {
	        	setRepeatMode( RepeatMode.ONE_TRACK, null );
	        	result = true;
        	} else {
        		result = false;
        	}
        	break;
        case R.id.repeat_mode_all:
        	if ( playlist != null ) {
	        	setRepeatMode( RepeatMode.ALL_TRACKS, null );
	        	result = true;
        	} else {
        		result = false;
        	}
        	break;
        case R.id.goto_current_track:
        	if ( playlist != null ) {
        		AudioService service = audioService;
        	}
       		Toast.makeText( this, R.string.no_current_track_available, Toast.LENGTH_LONG ).show();
			result = true;
        	break;
        default:
        	result = false;
        }
        
        if ( result ) {
        	// already handled
        } else if ( ActionBarHelper.handleOptionsItem( this, item ) ) {
        	result = true;
        } else {
        	result = super.onOptionsItemSelected( item );
        }
        return result;
    }

    @Override
	protected void onPause() {
		super.onPause();
		
		savePlaybackPosition();
		
    	LifecycleHelper.activityPaused();
		LifecycleHelper.commitPending();
		
    	configChanging = false;
    }
    
	@Override
    protected void onPrepareDialog( int id, Dialog dialog ) {
        super.onPrepareDialog( id, dialog );
		
        if ( id == DIALOG_TRACK_INFO ) {
            if ( trackInfoVisible && trackInfoDialogView != null ) {
                TextView titleTextView = (TextView) trackInfoDialogView.findViewById( R.id.title_text );
                if ( titleTextView != null ) {
                	final String title = trackInfoTitle;
                	if ( title != null && title.length() > 0 ) {
                		titleTextView.setText( title );
                	} else {
                		titleTextView.setText( getString( R.string.no_title ) );
                	}
                }
                
                View artistHeading = trackInfoDialogView.findViewById( R.id.artist_heading );
                View artistLine = trackInfoDialogView.findViewById( R.id.artist_line );
                TextView artistTextView = (TextView) trackInfoDialogView.findViewById( R.id.artist_text );
                if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
            		if ( artistHeading != null ) {
            			artistHeading.setVisibility( View.VISIBLE );
            		}
                	if ( artistLine != null ) {
                		artistLine.setVisibility( View.VISIBLE );
                	}
                	if ( artistTextView != null ) {
                		artistTextView.setText( trackInfoArtist );
                		artistTextView.setVisibility( View.VISIBLE );
                	}
                } else {
            		if ( artistHeading != null ) {
            			artistHeading.setVisibility( View.GONE );
            		}
                	if ( artistLine != null ) {
                		artistLine.setVisibility( View.GONE );
                	}
                	if ( artistTextView != null ) {
                		artistTextView.setVisibility( View.GONE );
                	}
                }
                
                View albumHeading = trackInfoDialogView.findViewById( R.id.album_heading );
                View albumLine = trackInfoDialogView.findViewById( R.id.album_line );
                TextView albumTextView = (TextView) trackInfoDialogView.findViewById( R.id.album_text );
                if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
            		if ( albumHeading != null ) {
            			albumHeading.setVisibility( View.VISIBLE );
            		}
                	if ( albumLine != null ) {
                		albumLine.setVisibility( View.VISIBLE );
                	}
                	if ( albumTextView != null ) {
                		albumTextView.setText( trackInfoAlbum );
                		albumTextView.setVisibility( View.VISIBLE );
                	}
                } else {
            		if ( albumHeading != null ) {
            			albumHeading.setVisibility( View.GONE );
            		}
                	if ( albumLine != null ) {
                		albumLine.setVisibility( View.GONE );
                	}
                	if ( albumTextView != null ) {
                		albumTextView.setVisibility( View.GONE );
                	}
                }

                View yearHeading = trackInfoDialogView.findViewById( R.id.year_heading );
                View yearLine = trackInfoDialogView.findViewById( R.id.year_line );
                TextView yearTextView = (TextView) trackInfoDialogView.findViewById( R.id.year_text );
                if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
            		if ( yearHeading != null ) {
            			yearHeading.setVisibility( View.VISIBLE );
            		}
                	if ( yearLine != null ) {
                		yearLine.setVisibility( View.VISIBLE );
                	}
                	if ( yearTextView != null ) {
                		yearTextView.setText( trackInfoYear );
                		yearTextView.setVisibility( View.VISIBLE );
                	}
                } else {
            		if ( yearHeading != null ) {
            			yearHeading.setVisibility( View.GONE );
            		}
                	if ( yearLine != null ) {
                		yearLine.setVisibility( View.GONE );
                	}
                	if ( yearTextView != null ) {
                		yearTextView.setVisibility( View.GONE );
                	}
                }

                View shoutcastHeading = trackInfoDialogView.findViewById( R.id.shoutcast_heading );
                View shoutcastLine = trackInfoDialogView.findViewById( R.id.shoutcast_line );
                TextView shoutcastTextView = (TextView) trackInfoDialogView.findViewById( R.id.shoutcast_text );
                if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
            		if ( shoutcastHeading != null ) {
            			shoutcastHeading.setVisibility( View.VISIBLE );
            		}
                	if ( shoutcastLine != null ) {
                		shoutcastLine.setVisibility( View.VISIBLE );
                	}
                	if ( shoutcastTextView != null ) {
                		shoutcastTextView.setText( trackInfoShoutcast );
                		shoutcastTextView.setVisibility( View.VISIBLE );
                	}
                } else {
            		if ( shoutcastHeading != null ) {
            			shoutcastHeading.setVisibility( View.GONE );
            		}
                	if ( shoutcastLine != null ) {
                		shoutcastLine.setVisibility( View.GONE );
                	}
                	if ( shoutcastTextView != null ) {
                		shoutcastTextView.setVisibility( View.GONE );
                	}
                }

                View descriptionHeading = trackInfoDialogView.findViewById( R.id.description_heading );
                View descriptionLine = trackInfoDialogView.findViewById( R.id.description_line );
                TextView descriptionTextView = (TextView) trackInfoDialogView.findViewById( R.id.description_text );
                if ( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
            		if ( descriptionHeading != null ) {
            			descriptionHeading.setVisibility( View.VISIBLE );
            		}
                	if ( descriptionLine != null ) {
                		descriptionLine.setVisibility( View.VISIBLE );
                	}
                	if ( descriptionTextView != null ) {
                		descriptionTextView.setText( trackInfoDescription );
                		descriptionTextView.setVisibility( View.VISIBLE );

                		ScrollView scrollView = (ScrollView) trackInfoDialogView.findViewById( R.id.scrollview );
                		if ( scrollView != null ) {
                			// Posted so the saved scroll offset is applied after this method
                			// returns.
                			scrollView.post( new TrackInfoScrollRunnable( this, scrollView ) );
                		}
                	}
                } else {
            		if ( descriptionHeading != null ) {
            			descriptionHeading.setVisibility( View.GONE );
            		}
                	if ( descriptionLine != null ) {
                		descriptionLine.setVisibility( View.GONE );
                	}
                	if ( descriptionTextView != null ) {
                		descriptionTextView.setVisibility( View.GONE );
                	}
                }
            }
        } else if ( id == DIALOG_GETTING_TRACK_INFO ) {
        	final AudioItem localItem = trackInfoItem;
        	if ( localItem != null ) {
	    		if ( localItem.getSourceType().isLive() ) {
	    			trackInfoItem = localItem;
					Live2TrackInfoCallback trackInfoCallback =
						new Live2TrackInfoCallback( this, localItem );
					Audio25655LiveTrackInfoTask trackInfoTask2 = new Audio25655LiveTrackInfoTask( trackInfoCallback );
					trackInfoTask = trackInfoTask2;
					trackInfoTask2.execute( localItem.getUri() );
	    		} else {
	    			trackInfoItem = localItem;
   	    			TrackInfoCallback trackInfoCallback = new TrackInfoCallback( this, localItem );
	    			if ( localItem.isAsset() ) {
	    				Audio25655AssetTrackInfoTask2 trackInfoTask2 = new Audio25655AssetTrackInfoTask2( trackInfoCallback );
	    				trackInfoTask = trackInfoTask2;
	    				try {
	    					String path = localItem.getUri();
	    					String podcastAssetFolder = playlist != null ? playlist.getAssetFolder() : null;
	    					// Example: folder "F" and URI "a.mp3" open the asset "F/a.mp3"; an
	    					// empty or null folder leaves the URI unchanged.
	    					if ( podcastAssetFolder != null && !"".equals( podcastAssetFolder ) ) {
	    						path = podcastAssetFolder + "/" + path;
	    					}
	    					trackInfoTask2.execute( getAssets().openFd( path ) );
	    				} catch ( IOException e ) {
	    					e.printStackTrace();
	    					trackInfoTask = null;
	    					trackInfoItem = null;
	    					if ( handler != null ) {
	    						handler.post( new TrackInfoErrorRunnable( this, localItem ) );
	    					}
	    				}
	    			} else {
	    				Audio25655UrlTrackInfoTask trackInfoTask2 = new Audio25655UrlTrackInfoTask( trackInfoCallback );
	    				trackInfoTask = trackInfoTask2;
	    				trackInfoTask2.execute( localItem.getUri() );
	    			}
    			}
        	} else if ( handler != null ) {
				handler.post( new NoTrackInfoItemRunnable( this ) );
        	}
        }
    }

	@Override
    public boolean onPrepareOptionsMenu( Menu menu ) {
        boolean result;
		
		MenuItem shuffleModeItem = menu.findItem( R.id.shuffle_mode );
		if ( shuffleModeItem != null ) {
			SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
			if ( shuffleModeMenu != null ) {
				MenuItem settingMenuItem;
				
				ShuffleMode setting = getShuffleMode();
				if ( setting == ShuffleMode.SEQUENTIAL ) {
					settingMenuItem = shuffleModeMenu.findItem( R.id.shuffle_mode_off );
				} else {
					settingMenuItem = shuffleModeMenu.findItem( R.id.shuffle_mode_on );
				}
				
				if ( settingMenuItem != null ) {
					settingMenuItem.setChecked( true );
				}
			}
		}

		MenuItem repeatModeItem = menu.findItem( R.id.repeat_mode );
		if ( repeatModeItem != null ) {
			SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
			if ( repeatModeMenu != null ) {
				MenuItem settingMenuItem;
				
				RepeatMode setting = getRepeatMode();
				switch ( setting ) {
				case OFF:
					settingMenuItem = repeatModeMenu.findItem( R.id.repeat_mode_off );
					break;
				case ONE_TRACK:
					settingMenuItem = repeatModeMenu.findItem( R.id.repeat_mode_single );
					break;
				case ALL_TRACKS:
					settingMenuItem = repeatModeMenu.findItem( R.id.repeat_mode_all );
					break;
				default:
					settingMenuItem = repeatModeMenu.findItem( R.id.repeat_mode_off );
					break;
				}			
				
				if ( settingMenuItem != null ) {
					settingMenuItem.setChecked( true );
				}
			}
		}
		
        if ( super.onPrepareOptionsMenu( menu ) ) {
			result = true;
		} else {
			result = false;
		}
		
		return result;
    }

	@Override
    protected void onRestoreInstanceState( Bundle savedInstanceState ) {
        super.onRestoreInstanceState( savedInstanceState );
		
        listState = savedInstanceState.getParcelable( "listState" );
    }

	@Override
    protected void onResume() {
        super.onResume();
		
        // Applied once and cleared, so a later resume without recreation does not jump back.
        if ( listState != null ) {
            getListView().onRestoreInstanceState( listState );
            listState = null;
        }
		
		LifecycleHelper.activityResumed( this );
    }

    @Override
	public Object onRetainNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
    public void onSaveInstanceState( Bundle outState ) {
        super.onSaveInstanceState( outState );

        listState = getListView().onSaveInstanceState();
        outState.putParcelable( "listState", listState );

        // The item is saved only when present, so onCreate reads null otherwise and treats no
        // fetch as pending.
        if ( trackInfoItem != null ) {
        	outState.putParcelable( "GettingTrackInfo", trackInfoItem );
        }
        
        outState.putBoolean( "ShowingTrackInfo", trackInfoVisible );
        // The scroll offset is written only while the dialog is visible with its view; otherwise
        // onCreate reads the default of 0.
        if ( trackInfoVisible && trackInfoDialogView != null ) {
    		View scrollView = trackInfoDialogView.findViewById( R.id.scrollview );  
    		if ( scrollView != null ) {
        		trackInfoScrollY = scrollView.getScrollY();
                outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
    		}
        }
        
        outState.putString( "TrackInfoTitle", trackInfoTitle );
        outState.putString( "TrackInfoAlbum", trackInfoAlbum );
        outState.putString( "TrackInfoArtist", trackInfoArtist );
        outState.putString( "TrackInfoYear", trackInfoYear );
        outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
        outState.putString( "TrackInfoDescription", trackInfoDescription );
        
        outState.putBoolean( "StartProgressWhenActionReady", refreshProgressPending );
        outState.putBoolean( "NeedRefreshAction", needRefreshAction );
        outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
        outState.putString( "StatusText", statusText );
    }
    
	@Override
    protected void onStart() {
		super.onStart();
		
		LifecycleHelper.activityStarted();

		ActionBarHelper.updateTheme( getSupportActionBar(), theme );
		
		playerType = PodcastPreferences.getPlayerType( this );
		
    	// The bind intent carries player type 0, as the play button's intent does.
    	if ( !serviceConnected && !serviceBinding ) {
        	serviceBinding = true;
			Intent intent = new Intent( AUDIO_SERVICE_ACTION );
			intent.putExtra( "fr.evdaro.quranmp3.extra.PLAYER_TYPE", 0 );
	    	bindService( intent, audioServiceConnection, Context.BIND_AUTO_CREATE );
    	}

    	if ( audioServiceReceiver == null ) {
    		IntentFilter filter = new IntentFilter( "fr.evdaro.quranmp3.broadcast.STATE_CHANGED" );
    		filter.addAction( "fr.evdaro.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED" );
    		filter.addAction( "fr.evdaro.quranmp3.broadcast.POSITION_CHANGED" );
    		filter.addAction( "fr.evdaro.quranmp3.broadcast.TRACK_CHANGED" );
    		filter.addAction( "fr.evdaro.quranmp3.broadcast.ERROR" );
    		filter.addCategory( Intent.CATEGORY_DEFAULT );
    		
			audioServiceReceiver = new Audio25655$AudioServiceReceiver( this );
    		if ( audioServiceReceiver != null ) {
    			registerReceiver( audioServiceReceiver, filter );
    		}
    	}

    	if ( setRingtoneReceiver == null ) {
    		IntentFilter filter = new IntentFilter( "fr.evdaro.quranmp3.SetRingtoneService.RINGTONE_SET" );
    		filter.addAction( "fr.evdaro.quranmp3.SetRingtoneService.ERROR" );
    		filter.addCategory( Intent.CATEGORY_DEFAULT );

    		setRingtoneReceiver = new Audio25655$SetRingtoneReceiver( this );
    		if ( setRingtoneReceiver != null ) {
    			registerReceiver( setRingtoneReceiver, filter );
    		}
    	}

    	if ( playlistManagerReceiver  == null) {
    		IntentFilter filter = new IntentFilter( "fr.evdaro.quranmp3.Audio25655.PlaylistManager.broadcast.PLAYLIST_LOADED" );
    		filter.addAction( "fr.evdaro.quranmp3.Audio25655.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
    		filter.addAction( "fr.evdaro.quranmp3.Audio25655.PlaylistManager.broadcast.PLAYLIST_SAVED" );
    		filter.addAction( "fr.evdaro.quranmp3.Audio25655.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
    		filter.addAction( "fr.evdaro.quranmp3.Audio25655.PlaylistManager.broadcast.ERROR" );
    		filter.addCategory( Intent.CATEGORY_DEFAULT );

    		playlistManagerReceiver = new Audio25655$PlaylistManagerReceiver( this );
    		if ( playlistManagerReceiver != null ) {
    			registerReceiver( playlistManagerReceiver, filter );
    		}
    	}

    	// Refreshes the seek bar now; if the service connects later, audioService is still null
    	// here and the bar stays disabled.
    	updateSeekBar();
    }
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// Saves an expandable playlist unless the manager is already saving it.
		if ( playlistExpandable && !Audio25655_PlaylistManager.isSaving( this ) ) {
			savePlaylist();
		}
		if ( expandTask != null ) {
			expandTask.cancel( true );
			expandTask = null;
		}
    	if ( serviceConnected ) {
    		unbindService( audioServiceConnection );
    		serviceConnected = false;
    		serviceBinding = false;
    	}
    	if ( audioServiceReceiver != null ){
    		unregisterReceiver( audioServiceReceiver );
    		audioServiceReceiver = null;
    	}
    	if ( setRingtoneReceiver != null ) {
    		unregisterReceiver( setRingtoneReceiver );
    		setRingtoneReceiver = null;
    	}
    	if ( playlistManagerReceiver != null ) {
    		unregisterReceiver( playlistManagerReceiver );
    		playlistManagerReceiver = null;
    	}
		
		// Dropped so updateSeekBar and setTrackTitle look the views up again after the next start.
		trackTitleView = null;
        seekBar = null;

		// Hides the spinner and clears any pending request, so a stopped expansion does not leave
		// it showing.
		hideRefreshProgress();

    	LifecycleHelper.activityStopped();
	}

	@Override
	protected void onUserLeaveHint() {
		AudioService service = audioService;
	}
}
