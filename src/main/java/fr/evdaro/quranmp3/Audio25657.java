package fr.evdaro.quranmp3;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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
 * Activity that shows one fixed or expandable playlist, drives the AudioService through start
 * intents and a bound connection, and listens for broadcasts from the player, the ringtone service
 * and the playlist manager. Receivers and the player binding are set up in onStart() and torn down
 * in onStop().
 */
public class Audio25657 extends SherlockListActivity implements View.OnClickListener {
	//-------------------------------------------------------------------------------------------
	//	 playlistExpandable
	//
	//	   True if the playlist is configured to be expandable.
	//-------------------------------------------------------------------------------------------
	private boolean playlistExpandable;

	//-------------------------------------------------------------------------------------------
	//	 configChanging
	//
	//	   Set to true in onRetainNonConfigurationInstance() and cleared in onPause().
	//-------------------------------------------------------------------------------------------
	private boolean configChanging;

	//-------------------------------------------------------------------------------------------
	//	 listState
	//
	//	   The saved list view state, restored in onResume().
	//-------------------------------------------------------------------------------------------
	private Parcelable listState;

	//-------------------------------------------------------------------------------------------
	//	 refreshMenuItem
	//
	//	   The Refresh menu item. Only used when the playlist is expandable.
	//-------------------------------------------------------------------------------------------
	private MenuItem refreshMenuItem;

	//-------------------------------------------------------------------------------------------
	//	 refreshProgressRequested
	//
	//	   True if the Refresh menu item should display as a progress indicator as soon as
	//   the menu item is available.
	//-------------------------------------------------------------------------------------------
	private boolean refreshProgressRequested;

	//-------------------------------------------------------------------------------------------
	//	 needRefreshAction
	//
	//	   True if the Activity should show a Refresh action item.
	//-------------------------------------------------------------------------------------------
	private boolean needRefreshAction;

	//-------------------------------------------------------------------------------------------
	//	 showingTrackInfo
	//
	//	   True if the "track info" dialog is showing.
	//-------------------------------------------------------------------------------------------
	boolean showingTrackInfo;

	//-------------------------------------------------------------------------------------------
	//	 trackInfoView
	//
	//	   Track Info dialog View
	//-------------------------------------------------------------------------------------------
	private View trackInfoView;

	//-------------------------------------------------------------------------------------------
	//	 trackInfoTask
	//
	//	   Task that loads track info asynchronously.
	//-------------------------------------------------------------------------------------------
	private TrackInfoTask trackInfoTask;

	//-------------------------------------------------------------------------------------------
	//	 trackInfoScrollY
	//
	//	   Scroll Y for track info scrollview.
	//-------------------------------------------------------------------------------------------
	int trackInfoScrollY;

	//-------------------------------------------------------------------------------------------
	//	 trackInfoTitle
	//
	//	   Title shown in the track info dialog.
	//-------------------------------------------------------------------------------------------
	String trackInfoTitle;

	//-------------------------------------------------------------------------------------------
	//	 trackInfoAlbum
	//
	//	   Album shown in the track info dialog.
	//-------------------------------------------------------------------------------------------
	String trackInfoAlbum;

	//-------------------------------------------------------------------------------------------
	//	 trackInfoArtist
	//
	//	   Artist shown in the track info dialog.
	//-------------------------------------------------------------------------------------------
	String trackInfoArtist;

	//-------------------------------------------------------------------------------------------
	//	 trackInfoYear
	//
	//	   Year shown in the track info dialog.
	//-------------------------------------------------------------------------------------------
	String trackInfoYear;

	//-------------------------------------------------------------------------------------------
	//	 trackInfoShoutcast
	//
	//	   Shoutcast title shown in the track info dialog.
	//-------------------------------------------------------------------------------------------
	String trackInfoShoutcast;

	//-------------------------------------------------------------------------------------------
	//	 trackInfoDescription
	//
	//	   Description shown in the track info dialog.
	//-------------------------------------------------------------------------------------------
	String trackInfoDescription;

	//-------------------------------------------------------------------------------------------
	//	 trackInfoItem
	//
	//	   AudioItem for which track info is being loaded or displayed.
	//-------------------------------------------------------------------------------------------
	AudioItem trackInfoItem;

	//-------------------------------------------------------------------------------------------
	//	 infoLoadTask
	//
	//	   Task that loads track info asynchronously.
	//-------------------------------------------------------------------------------------------
	TrackInfoLoader infoLoadTask;

	//-------------------------------------------------------------------------------------------
	//	 statusText
	//
	//	   Text displayed in the track title view.
	//-------------------------------------------------------------------------------------------
	String statusText;

	//-------------------------------------------------------------------------------------------
	//	 playlist
	//
	//	   Playlist of audio tracks shown in the list.
	//-------------------------------------------------------------------------------------------
	Playlist playlist;

	//-------------------------------------------------------------------------------------------
	//	 playlistOffset
	//
	//	   Offset added to list positions to get playlist positions.
	//-------------------------------------------------------------------------------------------
	private int playlistOffset;

	//-------------------------------------------------------------------------------------------
	//	 fetchTask
	//
	//	   Task that expands the current playlist.
	//-------------------------------------------------------------------------------------------
	PlaylistExpandTask fetchTask;

	//-------------------------------------------------------------------------------------------
	//	 backgroundImage
	//
	//	   A reference to the background ImageView so we can clean up the bitmap in onDestroy.
	//-------------------------------------------------------------------------------------------
	private ImageView backgroundImage;

	//-------------------------------------------------------------------------------------------
	//	 seekBar
	//
	//	   SeekBar widget.
	//-------------------------------------------------------------------------------------------
	SeekBar seekBar;

	//-------------------------------------------------------------------------------------------
	//	 timeCurrentView
	//
	//	   TextView control for time current.
	//-------------------------------------------------------------------------------------------
	TextView timeCurrentView;

	//-------------------------------------------------------------------------------------------
	//	 timeTotalView
	//
	//	   TextView control for time total.
	//-------------------------------------------------------------------------------------------
	private TextView timeTotalView;

	//-------------------------------------------------------------------------------------------
	//	 trackTitleView
	//
	//	   TextView control for track title.
	//-------------------------------------------------------------------------------------------
	private TextView trackTitleView;

	//-------------------------------------------------------------------------------------------
	//	 playButton
	//
	//	   ImageButton control for Play.
	//-------------------------------------------------------------------------------------------
	private ImageButton playButton;

	//-------------------------------------------------------------------------------------------
	//	 pauseButton
	//
	//	   ImageButton control for Pause.
	//-------------------------------------------------------------------------------------------
	private ImageButton pauseButton;

	//-------------------------------------------------------------------------------------------
	//	 progressTicker
	//
	//	   Ticker that is started and stopped with playback.
	//-------------------------------------------------------------------------------------------
	ProgressTicker progressTicker = new ProgressTicker(new TickerCallback(this));

	//-------------------------------------------------------------------------------------------
	//	 positionUpdater
	//
	//	   Runnable that updates the current position of the audio stream.
	//-------------------------------------------------------------------------------------------
	Runnable positionUpdater = new PositionUpdater(this);

	//-------------------------------------------------------------------------------------------
	//	 playerType
	//
	//	   Player type, resolved in onCreate() if not yet set.
	//-------------------------------------------------------------------------------------------
	int playerType = -1;

	//-------------------------------------------------------------------------------------------
	//	 streamType
	//
	//	   StreamType.
	//-------------------------------------------------------------------------------------------
	private PlayerType streamType = PlayerType.STREAM;

	//-------------------------------------------------------------------------------------------
	//	 handler
	//
	//	   The Handler used to post UI updates.
	//-------------------------------------------------------------------------------------------
	private final Handler handler = new Handler();

	//-------------------------------------------------------------------------------------------
	//	 toast
	//
	//	   Toast to show mode changes.
	//-------------------------------------------------------------------------------------------
	private Toast toast = null;

	//-------------------------------------------------------------------------------------------
	//	 playerConnection
	//
	//	   ServiceConnection to the AudioService.
	//-------------------------------------------------------------------------------------------
	private ServiceConnection playerConnection = new PlayerServiceConnection(this);

	//-------------------------------------------------------------------------------------------
	//	 playlistConnection
	//
	//	   Second ServiceConnection held by the activity.
	//-------------------------------------------------------------------------------------------
	private ServiceConnection playlistConnection = new PlaylistServiceConnection(this);

	//-------------------------------------------------------------------------------------------
	//	 audioService
	//
	//	   Reference to the AudioService.
	//-------------------------------------------------------------------------------------------
	AudioService audioService;

	//-------------------------------------------------------------------------------------------
	//	 audioCacheService
	//
	//	   Reference to the AudioCacheService.
	//-------------------------------------------------------------------------------------------
	AudioCacheService audioCacheService;

	//-------------------------------------------------------------------------------------------
	//	 serviceBound
	//
	//	   True if we are bound to the player service.
	//-------------------------------------------------------------------------------------------
	boolean serviceBound = false;

	//-------------------------------------------------------------------------------------------
	//	 serviceBinding
	//
	//	   True if we are binding to the player service.
	//-------------------------------------------------------------------------------------------
	private boolean serviceBinding = false;

	//-------------------------------------------------------------------------------------------
	//	 serviceReady
	//
	//	   Service ready flag.
	//-------------------------------------------------------------------------------------------
	boolean serviceReady;

	//-------------------------------------------------------------------------------------------
	//	 audioServiceReceiver
	//
	//	   BroadcastReceiver that receives messages from the AudioService.
	//-------------------------------------------------------------------------------------------
	private AudioServiceReceiver audioServiceReceiver;

	//-------------------------------------------------------------------------------------------
	//	 setRingtoneReceiver
	//
	//	   BroadcastReceiver that receives messages from the SetRingtoneService.
	//-------------------------------------------------------------------------------------------
	private SetRingtoneReceiver setRingtoneReceiver;

	//-------------------------------------------------------------------------------------------
	//	 playlistManagerReceiver
	//
	//	   BroadcastReceiver that receives messages from the playlist manager.
	//-------------------------------------------------------------------------------------------
	private PlaylistManagerReceiver playlistManagerReceiver;

	//-------------------------------------------------------------------------------------------
	//	 ringtoneEnabled
	//
	//	   True if the Set Ringtone item should be enabled on the context menu.
	//-------------------------------------------------------------------------------------------
	private boolean ringtoneEnabled = true;

	//-------------------------------------------------------------------------------------------
	//	 notificationEnabled
	//
	//	   True if the Set Notification item should be enabled on the context menu.
	//-------------------------------------------------------------------------------------------
	private boolean notificationEnabled = true;

	//-------------------------------------------------------------------------------------------
	//	 alarmEnabled
	//
	//	   True if the Set Alarm item should be enabled on the context menu.
	//-------------------------------------------------------------------------------------------
	private boolean alarmEnabled = true;

	//-------------------------------------------------------------------------------------------
	//	 shareEnabled
	//
	//	   True if the Share item should be enabled on the context menu.
	//-------------------------------------------------------------------------------------------
	private boolean shareEnabled = true;

	//-------------------------------------------------------------------------------------------
	//	 shareMenuEnabled
	//
	//	   True if the Share item should be enabled on the Options menu.
	//-------------------------------------------------------------------------------------------
	private boolean shareMenuEnabled = true;

	//-------------------------------------------------------------------------------------------
	//	 pendingRestore
	//
	//	   Pending restore flag.
	//-------------------------------------------------------------------------------------------
	boolean pendingRestore = false;

	//-------------------------------------------------------------------------------------------
	//	 buildNowPlayingText
	//
	//	   Builds a user-friendly title from the currently playing audio item.
	//
	//	Returns:
	//		 A user-friendly text title based on the audio item.
	//-------------------------------------------------------------------------------------------
	private String buildNowPlayingText(AudioItem item) {
		// Stays empty when the item is null or has neither a title nor a URI, so callers test for
		// length zero to choose a fallback text.
		String nowPlayingText = "";

		if (item != null) {
			String listeningTo = getString(R.string.listening_to);

			String title = item.getTitle();

			// With a title, the extra fields go in parentheses in the order subtitle, description,
			// album. Example: title "A", subtitle "B", album "C" gives "<listening_to> A (B, C)".
			if ( (title != null) && (title.length() > 0) )
			{
				nowPlayingText = listeningTo + " " + title;

				String subTitle = item.getSubTitle();
				String description = item.getDescription();
				String album = item.getAlbum();

				boolean hasSubTitle = ( (subTitle != null) && (subTitle.length() > 0) );
				boolean hasDescription = ( (description != null) && (description.length() > 0) );
				boolean hasAlbum = ( (album != null) && (album.length() > 0) );

				if (hasSubTitle || hasDescription || hasAlbum) {
					nowPlayingText += " (";

					if (hasSubTitle) {
						nowPlayingText += subTitle;

						if (hasDescription) {
							nowPlayingText += ", " + description;
						}

						if (hasAlbum) {
							nowPlayingText += ", " + album;
						}
					}

					else if (hasDescription) {
						nowPlayingText += description;

						if (hasAlbum) {
							nowPlayingText += ", " + album;
						}
					}

					else if (hasAlbum) {
						nowPlayingText += album;
					}

					nowPlayingText += ")";
				}

				// Remote items also get their URI appended, so the shared text carries a link as
				// well as the title.
				if (item.isRemote()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}

					nowPlayingText += item.getUri();
				}
			} else {
				// Without a title the URI stands in for it, and no parenthesised details are
				// added.
				title = item.getUri();

				if ( (title != null) && (title.length() > 0) ) {
					nowPlayingText = listeningTo + " " + item.getUri();
				}
			}
		}

		return nowPlayingText;
	}

	//-------------------------------------------------------------------------------------------
	//	 startSetRingtone
	//
	//	   Issues a request to the SetRingtoneService to set the selected track as the phone's
	//   ringtone, notification sound or alarm sound.
	//
	//	Parameters:
	//		 position - The position of the selected track in the playlist.
	//		 type 	  - Type of sound to set.
	//-------------------------------------------------------------------------------------------
	private void startSetRingtone(int position, int type) {
		// The request is refused without mounted external storage. The message names the sound
		// type, so an unknown type throws from getRingtoneTypeName() here, before any other check.
		String extStorageState = Environment.getExternalStorageState();

		if (!Environment.MEDIA_MOUNTED.equals(extStorageState)) {
			String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
			Toast.makeText(Audio25657.this, message, Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem item = null;

			// An index outside the playlist leaves the item null and leads to the "could not get
			// selected item" toast rather than an exception.
			if (playlist.isValidIndex(position)) {
				item = playlist.getItem(position);
			}

			if (item != null) {
				// A live stream has no fixed file that could be installed as a sound, so it is
				// refused with its own message.
				if (item.getType().isLiveStream()) {
					String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				} else {
					Intent serviceIntent = new Intent(Audio25657.this, SetRingtoneService.class);
					serviceIntent.putExtra("fr.evdaro.quranmp3.SetRingtoneService.AUDIO_ITEM", item);
					// The folder is passed along with the item so the service can locate the track
					// file relative to the playlist's folder.
					serviceIntent.putExtra("fr.evdaro.quranmp3.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
					serviceIntent.putExtra("fr.evdaro.quranmp3.SetRingtoneService.RINGTONE_TYPE", type);
					startService(serviceIntent);
				}
			} else {
				Toast.makeText(Audio25657.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Audio25657.this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG).show();
		}
	}

	//-------------------------------------------------------------------------------------------
	//	 setupListAdapter
	//
	//	   Sets up the list adapter used to display the list items (typically AudioItems).
	//-------------------------------------------------------------------------------------------
	void setupListAdapter(ListView listView) {
		// A null list view leaves the adapter and the scroll position untouched.
		if (listView != null) {
			// The adapter is created once. Later calls only swap in the current playlist, so the
			// same adapter object survives playlist reloads and expansions.
			if (getListAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio25657);
				setListAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();

				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);

			if (preferences != null) {
				// The scroll position comes from the values savePlaylistPosition() writes, which
				// are kept in this activity's own preferences. With nothing saved, the list starts
				// at index 0 with offset 0.
				int listIndex = preferences.getInt("listIndex", 0);
				int listTop = preferences.getInt("listTop", 0);
				getListView().setSelectionFromTop(listIndex, listTop);
			}
		}
	}

	//-------------------------------------------------------------------------------------------
	//	 updateShuffleIndicator
	//
	//	   Updates the shuffle mode indicator.
	//-------------------------------------------------------------------------------------------
	void updateShuffleIndicator(PlaylistMode shuffleMode) {
		ImageView imageView = (ImageView)findViewById(R.id.indicator_shuffle);

		if (imageView != null) {
			switch (shuffleMode) {
			case SEQUENTIAL: 
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE: 
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
				break;
			// Any mode other than SHUFFLE shows the "off" indicator.
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}

	//-------------------------------------------------------------------------------------------
	//	 setShuffleMode
	//
	//	   Sets the shuffle mode on this playlist and on the AudioService's playlist.
	//-------------------------------------------------------------------------------------------
	private void setShuffleMode(PlaylistMode shuffleMode, String toastMsg) {
		// Update our playlist first
		if (playlist != null) {
			// The local playlist is shuffled before the service copy is compared, so
			// hasSameOrder() below sees the new order.
			playlist.setPlaylistMode(shuffleMode);

			if (shuffleMode == PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist playlistCopy = null;

		// Get a copy of the service playlist
		if (audioService != null) {
			playlistCopy = audioService.getPlaylist();
		}

		// Update the service playlist
		if (playlistCopy != null) {
			playlistCopy.setPlaylistMode(shuffleMode);

			if (shuffleMode == PlaylistMode.SHUFFLE) {
				if (playlist != null) {
					// When the service copy already has the same order as the local playlist, it
					// is not reshuffled, so both lists stay in step.
					if (!playlistCopy.hasSameOrder(playlist)) {
						playlistCopy.shuffle();
					}
				} else {
					playlistCopy.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		// The mode is stored in a shared preference file under a fixed name, not in
		// getPreferences(). getShuffleMode() reads the same file, so the choice outlasts the
		// activity.
		SharedPreferences preferences = getSharedPreferences("fr.evdaro.quranmp3.AudioActivity", MODE_PRIVATE);

		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit() writes synchronously, so a later getShuffleMode() call sees the new
				// value at once.
				editor.commit();
			}
		}

		if ( (toastMsg != null) && (toastMsg.length() > 0) ) {
			showToast(toastMsg);
		}
	}

	//-------------------------------------------------------------------------------------------
	//	 updateRepeatIndicator
	//
	//	   Updates the repeat mode indicator.
	//-------------------------------------------------------------------------------------------
	void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);

		if (imageView != null) {
			switch (repeatMode) {
			case OFF: 
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK: 
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS: 
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}

	//-------------------------------------------------------------------------------------------
	//	 setRepeatMode
	//
	//	   Sets the repeat mode on the AudioService and on this playlist.
	//-------------------------------------------------------------------------------------------
	private void setRepeatMode(RepeatMode repeatMode, String toastMsg) {
		// The service is updated first so repeat applies to playback in progress. The local
		// playlist follows so it matches when it is next handed to the service.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}

		updateRepeatIndicator(repeatMode);

		// Stored in the same shared preference file that getRepeatMode() reads.
		SharedPreferences preferences = getSharedPreferences("fr.evdaro.quranmp3.AudioActivity", MODE_PRIVATE);

		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		// A null or empty message means the call came from the options menu, and no toast is
		// shown.
		if ( (toastMsg != null) && (toastMsg.length() > 0) ) {
			showToast(toastMsg);
		}
	}

	//-------------------------------------------------------------------------------------------
	//	 showToast
	//
	//	   Helper method to show a toast.
	//-------------------------------------------------------------------------------------------
	private void showToast(String toastMsg) {
		if ( (toastMsg != null) && (toastMsg.length() > 0) ) {
			// A single Toast is reused, so quick toggles replace the text instead of stacking up
			// several toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastMsg);
				toast.show();
			}
		}
	}

	//-------------------------------------------------------------------------------------------
	//	 updatePlayPauseButtons
	//
	//	   Helper method that updates the visibility of the buttons on the music control bar.
	//
	//	Parameters:
	//		 playing - Set to true if audio is currently being played.
	//-------------------------------------------------------------------------------------------
	void updatePlayPauseButtons(boolean playing) {
		// The Pause button is shown only when audio is playing and the service is playing this
		// activity's playlist. Playback of another playlist still shows Play here.
		boolean playerVisible = playing && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setVisibility(playerVisible ? View.GONE : View.VISIBLE);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setVisibility(playerVisible ? View.VISIBLE : View.GONE);
		}
	}

	//-------------------------------------------------------------------------------------------
	//	 isTrackCached
	//
	//	   True if the audio cache holds a local file for the given track URI.
	//-------------------------------------------------------------------------------------------
	final boolean isTrackCached(String uri) {
		// A null cache service or an empty URI counts as not cached. Only the existence of the
		// cache file is checked, not whether it is complete.
		return (audioCacheService != null) && (uri != null) && (uri.length() > 0)
				&& new File(audioCacheService.getCachePath(uri)).exists();
	}

	//-------------------------------------------------------------------------------------------
	//	 playTrack
	//
	//	   Start the specified track playing.
	//
	//	Parameters:
	//		 position - The position of the track in the playlist.
	//-------------------------------------------------------------------------------------------
	private void playTrack(int position) {
		if (playlist != null) {
			// The current index is set before the playlist goes to the service, so the service
			// starts on the chosen track.
			playlist.setCurrentIndex(position);
		}

		// The adapter is indexed with the playlist position, which matches the list position only
		// while playlistOffset is zero.
		AudioItem item = (AudioItem)getListAdapter().getItem(position);

		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);

				audioService.commitPlaylist();

				// Auto-advance is turned off before the play request, so picking a track does not
				// carry on to the next one on its own.
				audioService.setAutoAdvance(false);

				Intent serviceIntent = new Intent(audioService.getPlayAction());
				serviceIntent.putExtra("fr.evdaro.quranmp3.extra.TRACK_INDEX", position);
				startService(serviceIntent);

				// Clearing the cached title view makes updateSeekBar() fetch the view again and
				// refresh the title from the service.
				trackTitleView = null;

				// The first play binds the service with the same intent used to start it. Later
				// plays only refresh the seek bar.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	//-------------------------------------------------------------------------------------------
	//	 setTotalTimeText
	//
	//	   Updates the total time text view.
	//
	//	Parameters:
	//		 text - The text to put into the view.
	//-------------------------------------------------------------------------------------------
	private void setTotalTimeText(String text) {
		// The view is looked up lazily and cached. If the layout has no such view, the call does
		// nothing.
		if (timeTotalView == null) {
			timeTotalView = (TextView)findViewById(R.id.time_total);
		}

		if (timeTotalView != null) {
			timeTotalView.setText(text);
		}
	}

	//-------------------------------------------------------------------------------------------
	//	 setCurrentTimeText
	//
	//	   Updates the current time text view.
	//
	//	Parameters:
	//		 text - The text to put into the view.
	//-------------------------------------------------------------------------------------------
	void setCurrentTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}

		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	//-------------------------------------------------------------------------------------------
	//	 getRingtoneTypeName
	//
	//	   Given a type, returns the name of type.
	//
	//	Parameters:
	//		type 	- Type of sound to set.
	//
	//	Returns:
	//		Spoken name of the type.
	//-------------------------------------------------------------------------------------------
	private String getRingtoneTypeName(int type) {
		String typeName = "";

		// Only the three RingtoneManager types are accepted. Any other value throws
		// IllegalArgumentException.
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			typeName = getString(R.string.alarm_sound);
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = getString(R.string.notification_sound);
			break;

		case RingtoneManager.TYPE_RINGTONE:
			typeName = getString(R.string.ringtone);
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return typeName;
	}

	//-------------------------------------------------------------------------------------------
	//	 setTrackTitle
	//
	//	   Updates the track title text view.
	//
	//	Parameters:
	//		 text - The text to put into the view.
	//-------------------------------------------------------------------------------------------
	final void setTrackTitle(String text) {
		// The text is kept in statusText even if the view is missing, so it can be saved in
		// onSaveInstanceState() and restored later.
		statusText = text;

		// onStop() and playTrack() clear the cached view, which forces a fresh lookup here.
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	//-------------------------------------------------------------------------------------------
	//	 expandPlaylist
	//
	//	   Asks the playlist manager service to expand the current playlist and save the result.
	//-------------------------------------------------------------------------------------------
	final void expandPlaylist() {
		// Expansion runs in the playlist manager service. The result arrives as a
		// PLAYLIST_EXPANDED or ERROR broadcast, which hides the progress indicator again.
		String action = "fr.evdaro.quranmp3.Audio25657.PlaylistManager.action.EXPAND";
		Intent intent = new Intent(action, null, this, Audio25657_PlaylistManager.class);

		// The playlist is built without tracks. The resource ids passed below let the service add
		// and expand them itself.
		Playlist playlist = new PlaylistBuilder(this)
		.setAssetFolder("Audio25657/playlist_247539_62321_25657")
		.setExpandMode(ExpandMode.AUTOMATIC)
		.setPlaylistMode(getShuffleMode())
		.setRepeatMode(getRepeatMode())
		.setOwnerClassName(getClass().getName())
		.build();

		if (playlist != null) {
			intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST", playlist);

			intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio25657_track_files);
			intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio25657_track_titles);
			intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio25657_track_descriptions);
			intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio25657_track_types);
			intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", "Audio25657_playlist.json");
			// The service is asked to save the expanded playlist to the same file that the LOAD
			// request in onCreate() reads.
			intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

			startService(intent);

			// If the menu is not created yet, this only records the request. onCreateOptionsMenu()
			// then shows the indicator.
			showRefreshProgress();
		} else {
			// On failure the adapter is still set up, so the list shows whatever playlist is
			// current.
			Toast.makeText(this, "Unable to expand playlist.", Toast.LENGTH_LONG).show();
			setupListAdapter(getListView());
		}
	}

	//-------------------------------------------------------------------------------------------
	//	 getRepeatMode
	//
	//	   Get the current repeat mode.
	//-------------------------------------------------------------------------------------------
	final RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;

		SharedPreferences preferences = getSharedPreferences("fr.evdaro.quranmp3.AudioActivity", MODE_PRIVATE);

		if (preferences != null) {
			// valueOf() throws IllegalArgumentException if the stored name is not a RepeatMode
			// constant. The null fallback below only runs when getSharedPreferences() returns
			// null.
			repeatMode = RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.getRepeatMode();
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	//-------------------------------------------------------------------------------------------
	//	 getShuffleMode
	//
	//	   Get the current shuffle mode.
	//-------------------------------------------------------------------------------------------
	final PlaylistMode getShuffleMode() {
		PlaylistMode shuffleMode = null;

		SharedPreferences preferences = getSharedPreferences("fr.evdaro.quranmp3.AudioActivity", MODE_PRIVATE);

		if (preferences != null) {
			// Same rule as getRepeatMode(): an unknown stored name throws, and without a stored
			// value the mode defaults to SEQUENTIAL.
			shuffleMode = PlaylistMode.valueOf(preferences.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
		}

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.getPlaylistMode();
			} else if (audioService != null) {
				shuffleMode = audioService.getPlaylistMode();
			} else {
				shuffleMode = PlaylistMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	//-------------------------------------------------------------------------------------------
	//	 savePlaylistPosition
	//
	//	   Saves the current playlist position.
	//-------------------------------------------------------------------------------------------
	private void savePlaylistPosition() {
		// Save current list view position
		int listIndex = getListView().getFirstVisiblePosition();
		// The top offset of the first visible row lets the list be restored to the exact pixel
		// position. An empty list saves 0.
		View itemView = getListView().getChildAt(0);
		int listTop = (itemView == null) ? 0 : itemView.getTop();

		SharedPreferences preferences = getPreferences(MODE_PRIVATE);

		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", listTop);

				if (playlist != null) {
					// Player state and current track are saved together with the scroll position,
					// in this activity's own preferences.
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	//-------------------------------------------------------------------------------------------
	//	 isPlayingCurrentPlaylist
	//
	//	   Will be true if the playing playlist is the current playlist.
	//-------------------------------------------------------------------------------------------
	final boolean isPlayingCurrentPlaylist() {
		boolean isMatch = false;
		if ( (audioService != null) && (playlist != null) ) {
			// Compares with the service's playlist, so this is true only while the service plays
			// this activity's list.
			isMatch = playlist.isSamePlaylist(audioService.getPlaylist());
		}
		return isMatch;
	}

	//-------------------------------------------------------------------------------------------
	//	 buildShareIntent
	//
	//	   Builds an Intent to share the current audio cast with other apps.
	//-------------------------------------------------------------------------------------------
	private Intent buildShareIntent() {
		String sharingText = "";

		// A prepared player gives its own now-playing text. The "no track" placeholder is not
		// shared as if it were a title.
		if ( (audioService != null) && (audioService.isPrepared() == true) ) {
			String title = audioService.getNowPlayingText();

			if ( (title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track))) ) {
				String listeningTo = getString(R.string.listening_to);
				sharingText = listeningTo + " " + title;
			}

			AudioItem item = audioService.getCurrentItem();
			if ( (item != null) && item.isRemote() ) {
				if (sharingText.length() > 0) {
					sharingText += " ";
				}

				sharingText += item.getUri();
			}
		}

		else if ( (playlist != null) && playlist.getCurrentIndex() != -1 ) {
			AudioItem item = playlist.getCurrentItem();
			sharingText = buildNowPlayingText(item);
		}

		// When nothing else gave any text, the share text names the app instead.
		if (sharingText.length() == 0) {
			String appName = ActionBarHelper.getAppName(this, playerType);
			String listeningTo = getString(R.string.listening_to);
			sharingText = listeningTo + " " + appName;
		}

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, sharingText);

		return shareIntent;
	}

	//-------------------------------------------------------------------------------------------
	//	 showRefreshProgress
	//
	//	   Displays an indeterminate progress indicator instead of the Refresh menu item.
	//-------------------------------------------------------------------------------------------
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			// Show the action item as progress indicator
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			// The request is met, so it is not replayed when the menu is created again.
			refreshProgressRequested = false;
		} else {
			refreshProgressRequested = true;
		}
	}

	//-------------------------------------------------------------------------------------------
	//	 hideRefreshProgress
	//
	//	   Hides the indeterminate progress indicator and restores the Refresh menu item.
	//-------------------------------------------------------------------------------------------
	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			// Hide the progress indicator
			refreshMenuItem.setActionView(null);
		}
		// The flag is cleared even when no menu item exists, so a pending request does not show a
		// spinner later.
		refreshProgressRequested = false;
	}

	//-------------------------------------------------------------------------------------------
	//	 updateSeekBar
	//
	//	   Updates the seekbar's position.
	//-------------------------------------------------------------------------------------------
	final void updateSeekBar() {
		// The seek bar is always looked up again, because onStop() sets the field to null.
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null) {
			// The bar is enabled only while the service is playing this activity's playlist.
			// Otherwise it stays disabled and keeps no listener from here.
			if ( (audioService != null) && isPlayingCurrentPlaylist() ) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					int duration = audioService.getDuration();
					seekBar.setMax(duration);
					// The title is filled from the service only when the cached view was cleared,
					// as in playTrack() or onStop(). This avoids overwriting a title the receiver
					// has set.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					// A position or duration of -1 from the service is shown as "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// While playing, the position updater first runs one second later, on the
						// seek bar's handler.
						seekBar.postDelayed(positionUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A new listener is attached on every refresh and replaces the previous one.
				seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	//-------------------------------------------------------------------------------------------
	//	 savePlaylist
	//
	//	   Asks the playlist manager service to save the playlist.
	//-------------------------------------------------------------------------------------------
	final void savePlaylist() {
		Intent intent = new Intent("fr.evdaro.quranmp3.Audio25657.PlaylistManager.action.SAVE", null, this, Audio25657_PlaylistManager.class);

		intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", "Audio25657_playlist.json");
		// The activity's current playlist is sent to the playlist manager, which writes it to the
		// same file the LOAD request reads.
		intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST", playlist);

		startService(intent);
	}

	//-------------------------------------------------------------------------------------------
	//	 onActivityResult
	//
	//	   Passes activity results on to the base class.
	//
	//	Parameters:
	//		 requestCode - Request code originally supplied to startActivityForResult().
	//		 resultCode  - Activity result code.
	//		 data 		 - Activity result data.
	//-------------------------------------------------------------------------------------------
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// The helper is told before the base class finishes the activity.
		LifecycleHelper.onBackPressed(this);
		super.onBackPressed();
	}

	//-------------------------------------------------------------------------------------------
	//	 onClick
	//
	//	   Event handler for onClick() events.
	//
	//	Parameters:
	//		 view - The view that was clicked.
	//-------------------------------------------------------------------------------------------
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					// Play always hands the local playlist to the service first. This can take
					// over playback of another playlist.
					audioService.setPlaylist(playlist);

					audioService.commitPlaylist();

					Intent serviceIntent = new Intent(audioService.getPlayAction());
					// Without a playlist, track 0 is requested.
					serviceIntent.putExtra("fr.evdaro.quranmp3.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					serviceIntent.putExtra("fr.evdaro.quranmp3.extra.PLAYER_TYPE", 0);
					startService(serviceIntent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction()));
				}
			} else if (id == R.id.prev) {
				// While this playlist is playing, the service moves to the previous track.
				// Otherwise only the local cursor moves and the list is redrawn, with nothing
				// played.
				if (isPlayingCurrentPlaylist())
					startService(new Intent(audioService.getPrevAction()));
				else if (playlist != null) {
					playlist.moveToPrevious();
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audio25657.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				// Same split as Prev. The local move uses MANUAL mode, and moveToNext() decides
				// what that means at the end of the list.
				if (isPlayingCurrentPlaylist())
					startService(new Intent(audioService.getNextAction()));
				else if (playlist != null) {
					playlist.moveToNext(AdvanceMode.MANUAL);
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audio25657.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// Only SEQUENTIAL counts as off. Any other stored mode toggles to SEQUENTIAL.
				if (getShuffleMode() == PlaylistMode.SEQUENTIAL) {
					setShuffleMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
				} else {
					setShuffleMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
				}
			} else if (id == R.id.indicator_repeat_box) {
				RepeatMode repeatMode = getRepeatMode();
				// The repeat box cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
				switch (repeatMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, "Repeating current song.");
					break;

				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, "Repeating all songs.");
					break;

				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, "Repeat is off.");
					break;

				default:
					break;
				}
			}
		}
	}

	//-------------------------------------------------------------------------------------------
	//	 onContextItemSelected
	//
	//	   The user has just selected an item from the context menu.
	//
	//	Parameters:
	//		 item - The selected menu item.
	//
	//	Returns:
	//		true if the selected menu item was handled.
	//-------------------------------------------------------------------------------------------
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = false;
		// The context menu items carry the list position as their item id and the action as their
		// group id. See onCreateContextMenu().
		int position = item.getItemId();

		if (position != -1) {
			// List positions become playlist positions by adding playlistOffset, the same rule
			// used for list clicks.
			position += playlistOffset;

			switch (item.getGroupId()) {
			// A disabled action is still reported as handled, so the base class never sees that
			// group.
			case 1: // Ringtone
				if (ringtoneEnabled) {
					startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
				}
				handled = true;
				break;

			case 2: // Notification
				if (notificationEnabled) {
					startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				}
				handled = true;
				break;

			case 3: // Alarm
				if (alarmEnabled) {
					startSetRingtone(position, RingtoneManager.TYPE_ALARM);
				}
				handled = true;
				break;

			case 4: 
				if (shareEnabled) {
					Intent shareIntent = null;

					if (playlist != null) {
						// getItem() is called without isValidIndex(). An invalid position relies
						// on how getItem() behaves for it.
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null) {
							String sharingText = buildNowPlayingText(selectedItem);

							if (sharingText.length() == 0) {
								String appName = ActionBarHelper.getAppName(this, playerType);
								String listeningTo = getString(R.string.listening_to);
								sharingText = listeningTo + " " + appName;
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, sharingText);
						} else {
							Toast.makeText(Audio25657.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(Audio25657.this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				handled = true;
				break;

			case 6: // Track info
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null) {
						// The return value is not used, so live streams and files go the same way
						// here. onPrepareDialog() picks the loader by type.
						selectedItem.getType().isLiveStream();
						trackInfoItem = selectedItem;
						// Dialog 3 is the progress dialog. Its onPrepareDialog() starts loading
						// the info for trackInfoItem.
						showDialog(3);
					}
				}
				handled = true;
				break;

			// Groups 11 and 12 download the track, with autoplay on and off. Live streams and
			// items that are not cacheable are skipped.
			case 11:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);

					if ( (selectedItem != null) && selectedItem.isCacheable() && !selectedItem.getType().isLiveStream() ) {
						// With a bound cache service the call is direct. Otherwise a DOWNLOAD
						// intent carries the same request.
						if (audioCacheService != null) {
							audioCacheService.download(selectedItem.getUri(), false, true);
						} else {
							Intent serviceIntent = new Intent("fr.evdaro.quranmp3.AudioCache.action.DOWNLOAD");
							serviceIntent.setPackage(getPackageName());
							serviceIntent.putExtra("fr.evdaro.quranmp3.extra.FROM_URI", selectedItem.getUri());
							serviceIntent.putExtra("fr.evdaro.quranmp3.extra.AUTOPLAY", true);
							startService(serviceIntent);
						}
					}
				}
				handled = true;
				break;

			case 12:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);

					if ( (selectedItem != null) && selectedItem.isCacheable() && !selectedItem.getType().isLiveStream() ) {
						if (audioCacheService != null) {
							audioCacheService.download(selectedItem.getUri(), false, false);
						} else {
							Intent serviceIntent = new Intent("fr.evdaro.quranmp3.AudioCache.action.DOWNLOAD");
							serviceIntent.setPackage(getPackageName());
							serviceIntent.putExtra("fr.evdaro.quranmp3.extra.FROM_URI", selectedItem.getUri());
							serviceIntent.putExtra("fr.evdaro.quranmp3.extra.AUTOPLAY", false);
							startService(serviceIntent);
						}
					}
				}
				handled = true;
				break;

			case 13:
				// Cancelling needs the bound cache service, and there is no intent fallback.
				if ( (playlist != null) && (audioCacheService != null) ) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null) {
						audioCacheService.cancelDownload(selectedItem.getUri());
					}
				}
				handled = true;
				break;

			case 14:
				playTrack(position);
				handled = true;
				break;

			case 15:
				playTrack(position);
				handled = true;
				break;

			case 16:
				if ( (audioService != null) && (playlist != null) ) {
					// Pause (16), Stop (17) and Restart (18) act only when the chosen row is the
					// current track of the playlist the service is playing.
					boolean isMatch = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					if (isMatch) {
						audioService.commitPlaylist();
						audioService.setAutoAdvance(false);
						startService(new Intent(audioService.getPauseAction()));
					}
				}
				handled = true;
				break;

			case 17:
				if ( (audioService != null) && (playlist != null) ) {
					boolean isMatch = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					if (isMatch) {
						audioService.commitPlaylist();
						audioService.setAutoAdvance(false);
						startService(new Intent(audioService.getStopAction()));
					}
				}
				handled = true;
				break;

			case 18:
				if ( (audioService != null) && (playlist != null) ) {
					boolean restarted = false;
					boolean isMatch = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					if (isMatch) {
						audioService.commitPlaylist();
						audioService.setAutoAdvance(false);
						// Restart seeks to 0 and also resets the saved cache position, so a later
						// resume starts from the beginning.
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setPlaybackPosition(playlist.getItemUri(position), 0);
						}
						restarted = true;
					} else if (audioCacheService != null) {
						audioCacheService.setPlaybackPosition(playlist.getItemUri(position), 0);
						restarted = true;
					}
					if (restarted) {
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				handled = true;
				break;

			case 19:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null) {
						if (audioCacheService != null) {
							audioCacheService.delete(selectedItem.getUri());
						} else {
							Intent serviceIntent = new Intent("fr.evdaro.quranmp3.AudioCache.action.DELETE");
							serviceIntent.setPackage(getPackageName());
							serviceIntent.putExtra("fr.evdaro.quranmp3.extra.FROM_URI", selectedItem.getUri());
							startService(serviceIntent);
						}
					}
				}
				handled = true;
				break;

			// Unknown groups are passed to the base class and its result is returned.
			default:
				return super.onContextItemSelected(item);
			}
		} else {
			// An item id of -1 carries no list position, so the base class handles it.
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	//-------------------------------------------------------------------------------------------
	//	 onCreate
	//
	//	   Called when the Activity is first created.
	//
	//	Parameters:
	//		 savedInstanceState - Activity's previously frozen state, or null if there was no
	//   freeze (i.e. this is the first time onCreate() has been called for this
	//   instance).
	//-------------------------------------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);

		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);

		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// Setting the inflated id to -1 keeps the inflated controls from taking a new id, so
			// their own ids stay in place for the lookups below.
			viewStub.setInflatedId(-1);
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		View indicatorShuffleView = findViewById(R.id.indicator_shuffle_box);
		if (indicatorShuffleView != null) {
			indicatorShuffleView.setOnClickListener(this);
		}

		View indicatorRepeatView = findViewById(R.id.indicator_repeat_box);
		if (indicatorRepeatView != null) {
			indicatorRepeatView.setOnClickListener(this);
		}

		// playerType may already be set before onCreate(). It is resolved only while it still has
		// the -1 default.
		if (playerType == -1) {
			playerType = ActionBarHelper.getPlayerType(this);
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setDisplayHomeAsUp(actionBar, false);
			ActionBarHelper.setupActionBar(actionBar, playerType);
		}

		// Listen for long-clicks in the list view
		ListView listView = getListView();
		registerForContextMenu(listView);

		backgroundImage = (ImageView)findViewById(R.id.background_image);

		if (backgroundImage != null) {
			backgroundImage.setImageResource(R.drawable.audio25657_background_image);
		}

		View frosting = findViewById(R.id.background_frosting);

		if (frosting != null) {
			// The frosting colour is an ARGB value, so the overlay lets the background image show
			// through.
			frosting.setBackgroundColor(0x7f333333);
		}

		// Restore state if we're being restarted
		boolean savedTrackInfoTagsPresent = false;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			// Get info for the track whose info we are viewing or loading, if any.
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

			// Track info is pending if it was showing or still being loaded.
			savedTrackInfoTagsPresent = (trackInfoItem != null) ? true : showingTrackInfo;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Get the title shown in the track title area.
			statusText = savedInstanceState.getString("StatusText");

			// Restores the title text before the services report anything, so the title area is
			// not blank after recreation.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// Check if we had requested a Progress indicator that needs to be displayed as
			// soon as the Refresh action item is available.
			refreshProgressRequested = savedInstanceState.getBoolean("StartProgressWhenActionReady");

			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// If the playlist manager has no playlist yet, load an expandable playlist or build
		// the fixed one from resources. A saved playlist is accepted at any age while the
		// track info is showing or being loaded.

		if (!Audio25657_PlaylistManager.isLoaded(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio25657_track_types, R.array.Audio25657_track_files);

			if (playlistExpandable) {
				needRefreshAction = true; 

				// A saved playlist older than 24 hours (86,400,000 ms) is normally not accepted.
				// With track info showing or pending, the age limit is 0, which accepts any age,
				// as the comment above says.
				long maxAgeMillisecs = (!showingTrackInfo && !savedTrackInfoTagsPresent) ? 24 * 60 * 60 * 1000 : 0;

				String action = "fr.evdaro.quranmp3.Audio25657.PlaylistManager.action.LOAD";
				Intent intent = new Intent(action, null, this, Audio25657_PlaylistManager.class);
				intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", "Audio25657_playlist.json");
				intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

				// The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. NOT_LOADED
				// makes the receiver start an expansion.
				startService(intent);
			} else {
				// A fixed playlist is built right away from the track resource arrays, with the
				// stored shuffle and repeat modes.
				playlist = new PlaylistBuilder(this)
				.setAssetFolder("Audio25657/playlist_247539_62321_25657")
				.addTracks(this, R.array.Audio25657_track_files, R.array.Audio25657_track_titles,
						R.array.Audio25657_track_descriptions, R.array.Audio25657_track_types)
						.setExpandMode(ExpandMode.AUTOMATIC)
						.setPlaylistMode(getShuffleMode())
						.setRepeatMode(getRepeatMode())
						.setOwnerClassName(getClass().getName())
						.build();

				setupListAdapter(listView);
			}
		} else {
			// After recreation the saved flags are kept. Only a fresh start works out again
			// whether the playlist can expand.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio25657_track_types, R.array.Audio25657_track_files);
				needRefreshAction = playlistExpandable;
			}

			// An expansion still running in the manager brings the spinner back when the activity
			// is recreated.
			if (Audio25657_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LifecycleHelper.onCreate(this);

		ActivityHelper.onCreate(this);
	}

	//-------------------------------------------------------------------------------------------
	//	 onCreateContextMenu
	//
	//	   The activity is requesting a context menu for a list item.
	//
	//	Parameters:
	//		 menu  	  - The menu to populate with items.
	//		 view 	  - The view that the menu is being built for.
	//		 menuInfo - Extra information about the currently selected list item.
	//-------------------------------------------------------------------------------------------
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		// info.position is kept as the item id, so onContextItemSelected() adds playlistOffset
		// once more.
		int position = info.position + playlistOffset;

		if (playlist != null) {
			// Positions outside the playlist get no menu items at all.
			if (playlist.isValidIndex(position)) {
				// Provide a specific based on the list item. Otherwise just use a generic title.
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					menu.setHeaderTitle(item.getTitle());
					// Track info is offered only when the item exists. Ringtone, share and the
					// other actions are added for any valid position.
					menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (ringtoneEnabled) {
					menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
				}

				if (notificationEnabled) {
					menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
				}

				if (alarmEnabled) {
					menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
				}

				if (shareEnabled) {
					menu.add(4, info.position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	//-------------------------------------------------------------------------------------------
	//	 onCreateDialog
	//
	//	   Creates a dialog object based on the specified dialog ID.
	//
	//	Parameters:
	//		 id - The dialog identifier.
	//
	//	Returns:
	//		 The dialog that was created.
	//-------------------------------------------------------------------------------------------
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case 0: 
			// The DialogFactory dialog uses id 0. Ids 2 and 3 are the track info dialog and its
			// loading progress.
			dialog = DialogFactory.create(this);
			break;

		case 2: 
			LayoutInflater inflater = LayoutInflater.from(this);
			// The inflated view is kept so onPrepareDialog() can fill in the fields and
			// onSaveInstanceState() can read its scroll position.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// OK and Cancel reset the same state, so the dialog is not shown again after
					// recreation.
					showingTrackInfo = false;
					trackInfoItem = null;
					trackInfoView = null;
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
					trackInfoItem = null;
					trackInfoView = null;
				}
			})
			.create();
			break;

		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);

			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog stops the loader, so its callback does not
					// open the info dialog afterwards.
					if (infoLoadTask != null) {
						infoLoadTask.cancel(true);
						infoLoadTask = null;
					}

					showingTrackInfo = false;
					trackInfoItem = null;
				}
			});

			dialog = progressDialog;
			break;

		default:
			// Unknown ids are passed to the base class.
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	//-------------------------------------------------------------------------------------------
	//	 onCreateOptionsMenu
	//
	//	   Initializes the contents of the Options menu.
	//
	//	Parameters:
	//		 menu - The options menu in which we place our items.
	//
	//	Returns:
	//		 true if the Options menu was created.
	//-------------------------------------------------------------------------------------------
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getSupportMenuInflater();

		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			// Set up the Share menu item.
			MenuItem shareMenuItem = menu.findItem(R.id.share);

			if (shareMenuItem != null) {
				// The cast assumes the menu XML declares this ShareActionProvider as the provider
				// for the share item.
				ShareActionProvider shareActionProvider = (ShareActionProvider)shareMenuItem.getActionProvider();

				// The provider receives its history file name and then the share intent built now.
				// The intent is not rebuilt later while the menu stays.
				shareActionProvider.setShareHistoryFileName("share_history.xml");

				Intent intent = buildShareIntent();

				shareActionProvider.setShareIntent(intent);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Inflate the common Options menu
		menuInflater.inflate(R.menu.default_options_menu, menu);

		if (needRefreshAction) {
			// The reference is kept so showRefreshProgress() and hideRefreshProgress() can change
			// the item's action view.
			refreshMenuItem = menu.findItem(R.id.refresh);

			// A spinner requested before the menu existed, or saved across recreation, is shown
			// now.
			if (refreshProgressRequested) {
				// Show a progress indicator action item
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	//-------------------------------------------------------------------------------------------
	//	 onDestroy
	//
	//	   Called before the activity is destroyed.
	//-------------------------------------------------------------------------------------------
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (infoLoadTask != null) {
			// Cancelling the loader keeps its callback from touching a destroyed activity.
			infoLoadTask.cancel(true);
			infoLoadTask = null;
		}

		trackInfoItem = null;

		audioService = null;

		// Remove the background image
		if (backgroundImage != null) {
			// Dropping the drawables releases the background bitmap with the activity.
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	//-------------------------------------------------------------------------------------------
	//	 onListItemClick
	//
	//	   Callback method invoked when an item in the list is clicked.
	//
	//	Parameters:
	//		 listView 		- The ListView in which the click occurred.
	//		 view 	  		- The View item that was clicked.
	//		 position 		- The position in the list where the click occurred.
	//		 id 	  		- The information supplied by the ListAdapter.
	//-------------------------------------------------------------------------------------------
	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id) {
		int playlistPosition = position + playlistOffset;

		// Negative playlist positions, which a negative offset can give, are ignored, but the base
		// class is still called.
		if (playlistPosition >= 0) {
			playTrack(playlistPosition);
		}

		super.onListItemClick(listView, view, position, id);
	}

	//-------------------------------------------------------------------------------------------
	//	 onOptionsItemSelected
	//
	//	   Event handler for selected options menu items. Items not handled here are passed
	//   to ActionBarHelper and then to the base class.
	//
	//	Parameters:
	//		 item 	- The selected menu item.
	//
	//	Returns:
	//		 true if the menu item was matched.
	//-------------------------------------------------------------------------------------------
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction()));
			}
			handled = true;
			break;

		case R.id.refresh:
			// The scroll position is saved before expanding, so setupListAdapter() can restore it
			// when the expanded list arrives.
			savePlaylistPosition();
			expandPlaylist();
			handled = true;
			break;

		case R.id.share: 	
			startActivity(buildShareIntent());
			handled = true;
			break;

		// Shuffle choices leave handled false and fall through to
		// ActionBarHelper.handleMenuItem(). True is returned in either case unless the base class
		// is asked.
		case R.id.shuffle_mode_on:
			setShuffleMode(PlaylistMode.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(PlaylistMode.SEQUENTIAL, null);
			break;

		case R.id.repeat_mode_off:
			// Repeat choices count as handled only with a playlist. Otherwise the item goes on to
			// the helpers.
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.goto_current_track:
			Toast.makeText(Audio25657.this, R.string.no_current_track_available, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}

		// Unhandled items go first to ActionBarHelper, and only then to the base class.
		if (!handled) {
			if (!ActionBarHelper.handleMenuItem(this, item)) {
				return super.onOptionsItemSelected(item);
			}
		}

		return true;
	}

	//-------------------------------------------------------------------------------------------
	//	 onPause
	//
	//	   Called to have the activity save UI state during a pause in activity execution.
	//-------------------------------------------------------------------------------------------
	@Override
	protected void onPause() {
		super.onPause();

		// Saved on every pause, so setupListAdapter() can put the list back where it was.
		savePlaylistPosition();

		LifecycleHelper.onPause();

		LifecycleHelper.flush();

		// Clearing the flag here means only a configuration change started after this pause sees
		// it set.
		configChanging = false;
	}

	//-------------------------------------------------------------------------------------------
	//	 onPrepareDialog
	//
	//	   Called prior to any dialog being shown.
	//
	//	Parameters:
	//		 id 	 	- The dialog identifier.
	//		 dialog 	- The dialog we are about to display.
	//-------------------------------------------------------------------------------------------
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Id 2 fills the info dialog from the trackInfo fields. A section with an empty value
		// hides its heading, divider and text.
		if (id == 2) {  // Track Info dialog.
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView textView;

				textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if ( (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if ( (trackInfoArtist != null) && (trackInfoArtist.length() > 0) ) {
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if ( (trackInfoAlbum != null) && (trackInfoAlbum.length() > 0) ) {
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if ( (trackInfoYear != null) && (trackInfoYear.length() > 0) ) {
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if ( (trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0) ) {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if ( (trackInfoDescription != null) && (trackInfoDescription.length() > 0) ) {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// The scroll position is restored only when a description is shown. The
						// post waits until layout is done, and the saved value is cleared so later
						// openings start at the top.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null) {
							scrollView.post(
									new Runnable() {
										public void run() {
											scrollView.scrollTo(0, trackInfoScrollY);
											trackInfoScrollY = 0;
										}
									}
									);
						}
					}
				} else {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		}

		else if (id == 3) {  // Get Track Info progress dialog.
			AudioItem item = trackInfoItem;

			if (item != null) {
				if (item.getType().isLiveStream()) {
					// The chosen loader is stored in infoLoadTask so cancelling the dialog or
					// onDestroy() can stop it.
					trackInfoItem = item;

					LiveInfoCallback callback = new LiveInfoCallback(this, item);

					LiveInfoTask infoTask = new LiveInfoTask(callback);

					infoLoadTask = infoTask;

					infoTask.execute(item.getUri());
				} else {
					trackInfoItem = item;

					AssetInfoCallback callback = new AssetInfoCallback(this, item);

					// Asset files are read through an AssetFileDescriptor, other files by URI.
					if (item.isAsset()) {
						AssetInfoTask infoTask = new AssetInfoTask(callback);
						infoLoadTask = infoTask;

						try {
							String filename = item.getUri();
							// Asset names are relative to the playlist folder. An empty or null
							// folder leaves the name unchanged.
							String folder = playlist != null ? playlist.getFolder() : null;

							if (folder != null) {
								if (!"".equals(folder)) {
									filename = folder + "/" + filename;
								}
							}
							// The descriptor is opened on the UI thread. If it fails, the state is
							// cleared and the dialog is removed.
							AssetFileDescriptor afd = getAssets().openFd(filename);

							infoTask.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							infoLoadTask = null;
							trackInfoItem = null;
							if (handler != null) {
								// removeDialog() is posted rather than called, because the dialog
								// is still being prepared at this point.
								Runnable onException = new Runnable() {
									public void run() {
										removeDialog(3);
									}
								};
								handler.post(onException);
							}
						}
					} else {
						UrlTrackInfoTask infoTask = new UrlTrackInfoTask(callback);
						infoLoadTask = infoTask;
						infoTask.execute(item.getUri());
					}
				}
			}

			else {
				// A progress dialog with no item to load removes itself once preparation is
				// finished.
				if (handler != null) {
					Runnable onNoItem = new Runnable() {
						public void run() {
							removeDialog(3);
						}
					};
					handler.post(onNoItem);
				}
			}
		}
	}

	//-------------------------------------------------------------------------------------------
	//	 onPrepareOptionsMenu
	//
	//	   Called when the options menu is being shown.
	//
	//	Parameters:
	//		 menu 	 - The options menu being shown.
	//
	//	Returns:
	//		true if the menu was created.
	//-------------------------------------------------------------------------------------------
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem mode_shuffle = menu.findItem(R.id.shuffle_mode);

		if (mode_shuffle != null) {
			SubMenu submenu = mode_shuffle.getSubMenu();
			if (submenu != null) {
				MenuItem selected = null;

				PlaylistMode shuffleMode = getShuffleMode();
				switch (shuffleMode) {
				case SEQUENTIAL:
					selected = submenu.findItem(R.id.shuffle_mode_off);
					break;

				case SHUFFLE:
					selected = submenu.findItem(R.id.shuffle_mode_on);
					break;

				// An unknown shuffle mode checks the "on" item, while updateShuffleIndicator()
				// shows "off" for it.
				default:
					selected = submenu.findItem(R.id.shuffle_mode_on);
					break;
				}

				if (selected != null) {
					selected.setChecked(true);
				}
			}
		}

		MenuItem mode_repeat = menu.findItem(R.id.repeat_mode);

		if (mode_repeat != null) {
			SubMenu submenu = mode_repeat.getSubMenu();
			if (submenu != null) {
				MenuItem selected = null;

				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					selected = submenu.findItem(R.id.repeat_mode_off);
					break;

				case ONE_TRACK:
					selected = submenu.findItem(R.id.repeat_mode_single);
					break;

				case ALL_TRACKS:
					selected = submenu.findItem(R.id.repeat_mode_all);
					break;

				default:
					selected = submenu.findItem(R.id.repeat_mode_off);
					break;
				}

				if (selected != null) {
					selected.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	//-------------------------------------------------------------------------------------------
	//	 onRestoreInstanceState
	//
	//	   Called to restore UI state during a pause in activity execution.
	//
	//	Parameters:
	//		 savedInstanceState - Activity's previously frozen state.
	//-------------------------------------------------------------------------------------------
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// The list state is held until onResume(), when the list has its adapter and can be
		// restored.
		listState = savedInstanceState.getParcelable("listState");
	}

	//-------------------------------------------------------------------------------------------
	//	 onResume
	//
	//	   Called to have the activity restore UI state during a pause in activity execution.
	//-------------------------------------------------------------------------------------------
	@Override
	protected void onResume() {
		super.onResume();

		if (listState != null) {
			// Used once, then cleared, so a later resume does not jump back to an old position.
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}

		LifecycleHelper.onResume(this);
	}

	//-------------------------------------------------------------------------------------------
	//	 onRetainNonConfigurationInstance
	//
	//   Called by the system when the activity is recreated for a configuration change.
	//   We respond by setting the configChanging flag.
	//
	//	Returns:
	//		 The base class result.
	//-------------------------------------------------------------------------------------------
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Only sets a flag. The base class result is returned, so nothing extra is retained across
		// the change.
		configChanging = true;
		return super.onRetainNonConfigurationInstance();
	}

	//-------------------------------------------------------------------------------------------
	//	 onSaveInstanceState
	//
	//	   Called to have the activity save UI state during a pause in activity execution.
	//-------------------------------------------------------------------------------------------
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save current selected list item.
		listState = getListView().onSaveInstanceState();

		outState.putParcelable("listState", listState);

		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll position is captured only while the info dialog shows. Otherwise a saved
		// value stays in the field.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View view = trackInfoView.findViewById(R.id.scrollview);

				if (view != null) {
					trackInfoScrollY = view.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// refreshProgressRequested will be true if a Progress indicator needs to be displayed 
		// as soon as the Refresh action is available

		outState.putBoolean("StartProgressWhenActionReady", refreshProgressRequested);

		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	//-------------------------------------------------------------------------------------------
	//	 onStart
	//
	//	   This method is called right before the activity becomes visible.
	//-------------------------------------------------------------------------------------------
	@Override
	protected void onStart() {
		super.onStart();

		LifecycleHelper.onStart();

		ActionBarHelper.refreshActionBar(getSupportActionBar(), playerType);

		streamType = PodcastPreferences.getStreamType(this);

		// serviceBinding blocks a second bindService() while the first is still connecting.
		// onStop() clears both flags.
		if ( !serviceBound && !serviceBinding) {
			serviceBinding = true; 
			Intent serviceIntent = new Intent("fr.evdaro.quranmp3.audio.action.START");
			serviceIntent.setPackage(getPackageName());
			serviceIntent.putExtra("fr.evdaro.quranmp3.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Setup a broadcast receiver for incoming messages from the AudioService.
		if (audioServiceReceiver == null) {
			// The receivers are registered here and unregistered in onStop(), so broadcasts reach
			// the activity only while it is started.
			IntentFilter filter = new IntentFilter("fr.evdaro.quranmp3.broadcast.STATE_CHANGED");
			filter.addAction("fr.evdaro.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("fr.evdaro.quranmp3.broadcast.POSITION_CHANGED");
			filter.addAction("fr.evdaro.quranmp3.broadcast.TRACK_CHANGED");
			filter.addAction("fr.evdaro.quranmp3.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver(Audio25657.this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Setup a broadcast receiver for incoming messages from the SetRingtoneService.
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("fr.evdaro.quranmp3.SetRingtoneService.RINGTONE_SET");
			filter.addAction("fr.evdaro.quranmp3.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver(Audio25657.this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Setup a broadcast receiver for incoming messages from the playlist manager.
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("fr.evdaro.quranmp3.Audio25657.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("fr.evdaro.quranmp3.Audio25657.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("fr.evdaro.quranmp3.Audio25657.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("fr.evdaro.quranmp3.Audio25657.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("fr.evdaro.quranmp3.Audio25657.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver(Audio25657.this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Refreshes the seek bar right away instead of waiting for the next player broadcast.
		updateSeekBar();
	}

	//-------------------------------------------------------------------------------------------
	//	 onStop
	//
	//	   The activity is about to become invisible to the user.
	//-------------------------------------------------------------------------------------------
	@Override
	protected void onStop() {
		super.onStop();

		// Save the current playlist
		if (playlistExpandable) {
			// Skips a save while the manager is still writing, so two saves do not overlap.
			if (!Audio25657_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}

		// If we were retrieving track info, stop the task.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);		// Don't evaluate result of cancel()
			trackInfoTask = null;
		}

		// Disconnect from the player service.
		if (serviceBound) {
			// Unbinding ends the connection, but the service started with startService() keeps
			// playing.
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// Unregister the broadcast receiver
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Unregister the set ringtone receiver
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		// Unregister the playlist manager receiver
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// These views are looked up again after restart, and the track title is refreshed from the
		// service.
		trackTitleView = null;
		seekBar = null;

		// The spinner is cleared. An expansion still running brings it back in onCreate() only
		// when the activity is recreated.
		hideRefreshProgress();

		LifecycleHelper.onStop();
	}

	//-------------------------------------------------------------------------------------------
	//	 onUserLeaveHint
	//
	//	   Called when the user leaves the activity. Nothing is done here.
	//-------------------------------------------------------------------------------------------
	@Override
	protected void onUserLeaveHint() {
	}
}
