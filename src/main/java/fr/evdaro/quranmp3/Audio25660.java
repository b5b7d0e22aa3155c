/*
 * Shows a list of audio tracks with player controls and drives a bound audio service and a cache
 * service from it. onCreate builds the playlist from resource arrays, or asks the playlist manager
 * service to load a saved one. onStart binds the audio service and registers three broadcast
 * receivers that feed state back through package-private fields and methods; onStop undoes both.
 * Taps on rows, buttons, the options menu and context menus become calls or intents to the audio,
 * cache, ringtone or playlist manager services. Shuffle and repeat modes are stored in shared
 * preferences and pushed to both the activity's playlist and the service. A track info dialog runs
 * a background task chosen by the item's type.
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

public class Audio25660 extends SherlockListActivity implements View.OnClickListener {

	// Audio service system...
	Playlist playlist;
	/**
	 * -1 marks the type as unset. onCreate replaces it with ActionBarHelper.getDefaultType before
	 * the action bar is set up.
	 */
	int playerType = -1;
	AudioService audioService;
	AudioCacheService audioCacheService;
	/**
	 * Receivers are created and registered in onStart and unregistered and nulled in onStop, so a
	 * non-null field means a registered receiver.
	 */
	private Audio25660$AudioServiceReceiver audioServiceReceiver;
	private Audio25660$SetRingtoneReceiver setRingtoneReceiver;
	private Audio25660$PlaylistManagerReceiver playlistManagerReceiver;
	private PlayerType streamingMode = PlayerType.STREAM;
	/**
	 * serviceConnected and bindRequested together guard bindService. onStart binds only when both
	 * are false, and onStop unbinds and clears both only if serviceConnected is true.
	 */
	boolean serviceConnected = false;
	private boolean bindRequested = false;

	/** Context menu entries offered for list items */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;

	/**
	 * When false, onCreateOptionsMenu removes the share action from the menu.
	 */
	private boolean shareActionVisible = true;

	/** Toaster so we can show messages without queueing them up. */
	private Toast toast = null;

	AudioItem trackInfoItem;
	/**
	 * onPrepareDialog uses this handler to post track info error runnables instead of running them
	 * inside the dialog callback.
	 */
	private final Handler handler = new Handler();
	/**
	 * The audio service receiver starts and stops this ticker as playback starts, pauses or stops.
	 * The playlist manager receiver also stops it when the service is paused.
	 */
	ProgressTicker updateTimer = new ProgressTicker(new TickerCallback(this));
	// Updates the music position display.
	Runnable seekUpdater = new SeekUpdateRunnable(this);

	// Variables for tracking changes to configuration
	private boolean configurationChanging;
	/**
	 * Carries the list scroll state from onRestoreInstanceState to onResume, which applies it and
	 * clears it.
	 */
	private Parcelable listState;

	// Track info dialog
	private static final int DLG_TRACK_INFO = 2;
	/**
	 * DLG_TRACK_INFO_PROGRESS starts the track info lookup in onPrepareDialog, and DLG_TRACK_INFO
	 * shows its results. onCreateDialog sends dialog id 0 to DialogFactory.
	 */
	private static final int DLG_TRACK_INFO_PROGRESS = 3;
	/**
	 * The trackInfo fields go through onSaveInstanceState and onCreate, so a shown or pending info
	 * dialog can be refilled after recreation.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;

	// UI controls
	private ImageView backgroundImage;
	private TextView trackTitleView;
	TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Holds the last title passed to setTrackTitle. The receivers compare it against the no-track
	 * string, and it is saved in the instance state.
	 */
	String statusText;
	private ImageButton pauseButton;
	private ImageButton playButton;
	SeekBar seekBar;

	// Menu
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made before the refresh menu item existed. onCreateOptionsMenu
	 * acts on it once the item is found.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether the refresh item stays in the menu. It is set when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * Added to every list position to map a row onto a playlist index.
	 */
	private int listOffset;
	boolean mediaAvailable;

	boolean autoplayEnabled = false;

	// Dynamic playlist expansion
	private boolean playlistExpandable;
	private PlaylistExpandTask playlistTask;
	PlaylistLoadTask loadTask;
	TrackInfoTask2 trackInfoTask;

	// Service connection used to bind to audio service.
	private ServiceConnection audioServiceConnection = new AudioServiceConnection(this);

	// Connection used to connect to audio cache service.
	private ServiceConnection audioCacheConnection = new AudioCacheConnection(this);

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);
		// The controls layout is inflated into the stub before any control lookup, because
		// findViewById cannot find those views until then. If inflation gives no view, the stub is
		// hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// Buttons are looked up lazily here and in updatePlayPauseButtons, and both paths share
		// the cached fields.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		View audioButton;
		audioButton = findViewById(R.id.indicator_shuffle_box);
		if (audioButton != null) {
			audioButton.setOnClickListener(this);
		}
		audioButton = findViewById(R.id.indicator_repeat_box);
		if (audioButton != null) {
			audioButton.setOnClickListener(this);
		}

		if (playerType == -1) {
			playerType = ActionBarHelper.getDefaultType(this);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setHomeButtonEnabled(actionBar, false);
			ActionBarHelper.initActionBar(actionBar, playerType);
		}

		ListView listView = getListView();
		registerForContextMenu(listView);

		// Set the background image
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			backgroundImage.setImageResource(R.drawable.audio25660_background_image);
		}
		View frosting = findViewById(R.id.background_frosting);
		if (frosting != null) {
			frosting.setBackgroundColor(0x7F333333);
		}

		// If called after configuration change...
		boolean startTrackInfo = false;
		// After recreation, the dialog and status state written by onSaveInstanceState is read
		// back. A saved trackInfoItem means a lookup was pending, so startTrackInfo is set.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
				startTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// When the playlist manager is idle, an expandable playlist is loaded in the background,
		// and a fixed one is built at once from resource arrays.
		if (!Audio25660_PlaylistManager.isWorking(this)) {
			// If the playlist manager isn't already busy...
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio25660_track_types, R.array.Audio25660_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// maxAge is 0 while a track info dialog is shown or pending, and DAY_IN_MILLIS
				// (86400000) otherwise. It is sent as the MAX_AGE_MILLISECS extra.
				long maxAge = showingTrackInfo || startTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS;
				Intent intent = new Intent("fr.evdaro.quranmp3.Audio25660.PlaylistManager.action.LOAD", null, this,
						Audio25660_PlaylistManager.class);
				intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", "Audio25660_playlist.json");
				intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(intent);
			} else {
				// The fixed playlist takes its shuffle and repeat modes from shared preferences
				// through getShuffleMode and getRepeatMode. refreshList then attaches it to the
				// adapter.
				playlist = new PlaylistBuilder(this)
						.setId("Audio25660/playlist_247539_62321_25660")
						.setResources(this, R.array.Audio25660_track_files,
								R.array.Audio25660_track_titles,
								R.array.Audio25660_track_descriptions,
								R.array.Audio25660_track_types)
						.setExpandMode(ExpandMode.AUTOMATIC)
						.setPlaylistMode(getShuffleMode())
						.setRepeatMode(getRepeatMode())
						.setOwnerClass(getClass().getName()).build();
				refreshList(listView);
			}
		} else {
			// The playlist manager is already working and reports back when done.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio25660_track_types, R.array.Audio25660_track_files);
				needRefreshAction = playlistExpandable;
			}
			// If the manager is still loading, a spinner is requested. While no menu item exists
			// yet, the request is deferred through progressWhenReady.
			if (Audio25660_PlaylistManager.isLoading(this)) {
				// If we're loading the playlist...
				showRefreshProgress();
			}
		}

		// The hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LifecycleHelper.activityCreated(this);
		ActivityHelper.setUp(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Remember that the activity is being recreated for a configuration change.
		configurationChanging = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		listState = getListView().onSaveInstanceState();
		savedInstanceState.putParcelable("listState", listState);

		if (trackInfoItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view only while the dialog is showing.
		// Otherwise the TrackInfoScrollY key is left out and onCreate reads 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	void optionsItemSelected_REFRESH() {
		saveListState();
		expandPlaylist();
	}
	void contextItemSelected_TRACK_INFO(int index) {
		if (playlist != null) {
			AudioItem source = playlist.getItem(index);
			if (source != null) {
				source.getType().isStream();
				trackInfoItem = source;
				showDialog(DLG_TRACK_INFO_PROGRESS);
			}
		}
	}
	void contextItemSelected_SET_RINGTONE(int index) {
		if (ringtoneEnabled)
			setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
	}
	void contextItemSelected_SET_NOTIFICATION(int index) {
		if (notificationEnabled)
			setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
	}
	void contextItemSelected_SET_ALARM(int index) {
		if (alarmEnabled)
			setAsRingtone(index, RingtoneManager.TYPE_ALARM);
	}
	void contextItemSelected_SHARE(int index) {
		if (shareEnabled) {
			Intent intent = null;
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					String text = describeItem(audioItem);
					// describeItem returns an empty string when the item has neither title nor
					// uri. The text then falls back to listening_to followed by the action bar
					// title.
					if (text.length() == 0) {
						text = ActionBarHelper.getTitle(this, playerType);
						text = this.getString(R.string.listening_to) + " " + text;
					}
					intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, text);
				} else {
					Toast
							.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_attached_playlist,
						Toast.LENGTH_LONG).show();
			}
			if (intent != null) {
				startActivity(intent);
			}
		}
	}
	/**
	 * Only cacheable, non-stream items are downloaded. A bound cache service is called directly;
	 * otherwise a DOWNLOAD intent is started with AUTOPLAY set to true.
	 */
	void contextItemSelected_CACHE_ITEM(int index) {
		if (playlist != null) {
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null && audioItem.isCacheable()
					&& !audioItem.getType().isStream()) {
				if (audioCacheService != null) {
					audioCacheService.download(audioItem.getUri(),
							false, true);
				} else {
					Intent intent = new Intent(
							"fr.evdaro.quranmp3.AudioCache.action.DOWNLOAD");
					intent.putExtra(
							"fr.evdaro.quranmp3.extra.FROM_URI",
							audioItem.getUri());
					intent
							.putExtra(
									"fr.evdaro.quranmp3.extra.AUTOPLAY",
									true);
					startService(intent);
				}
			}
		}
	}
	/**
	 * Differs from contextItemSelected_CACHE_ITEM only in passing false instead of true, both as
	 * the last download argument and as the AUTOPLAY extra.
	 */
	void contextItemSelected_PRELOAD_ITEM(int index) {
		if (playlist != null) {
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null && audioItem.isCacheable()
					&& !audioItem.getType().isStream()) {
				if (audioCacheService != null) {
					audioCacheService.download(audioItem.getUri(),
							false, false);
				} else {
					Intent intent = new Intent(
							"fr.evdaro.quranmp3.AudioCache.action.DOWNLOAD");
					intent.putExtra(
							"fr.evdaro.quranmp3.extra.FROM_URI",
							audioItem.getUri());
					intent
							.putExtra(
									"fr.evdaro.quranmp3.extra.AUTOPLAY",
									false);
					startService(intent);
				}
			}
		}
	}
	void contextItemSelected_DELETE_ALL(int index) {
		// Needs a bound cache service. Unlike contextItemSelected_DELETE_ITEM there is no intent
		// fallback, so nothing happens while the service is unbound.
		if (playlist != null && audioCacheService != null) {
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null) {
				audioCacheService.deleteAll(audioItem.getUri());
			}
		}
	}
	void contextItemSelected_DELETE_ITEM(int index) {
		if (playlist != null) {
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null) {
				if (audioCacheService != null) {
					audioCacheService.delete(audioItem.getUri());
				} else {
					Intent intent = new Intent(
							"fr.evdaro.quranmp3.AudioCache.action.DELETE");
					intent.putExtra(
							"fr.evdaro.quranmp3.extra.FROM_URI",
							audioItem.getUri());
					startService(intent);
				}
			}
		}
	}
	/**
	 * Acts only when the row is the current track of the playlist the service is playing. The
	 * service state is refreshed and its pending flag cleared before the pause intent is sent.
	 */
	void contextItemSelected_PAUSE_ITEM(int listIndex) {
		if (audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist())
				&& playlist.isCurrent(listIndex)) {
			audioService.updateState();
			audioService.setPending(false);
			startService(new Intent(audioService.getPauseAction()));
		}
	}
	/**
	 * Uses the same guard and order as the pause case, but sends the stop action.
	 */
	void contextItemSelected_STOP_ITEM(int listIndex) {
		if (audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist())
				&& playlist.isCurrent(listIndex)) {
			audioService.updateState();
			audioService.setPending(false);
			startService(new Intent(audioService.getStopAction()));
		}
	}
	/**
	 * Rewinds the row to position 0. For the service's current track it also seeks the player; for
	 * any other track only the cache's stored position is reset. The rows are redrawn when
	 * something changed.
	 */
	void contextItemSelected_RESTART_ITEM(int i) {
		boolean restart;
		boolean redraw = false;
		if (audioService != null && playlist != null) {
			restart = playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isCurrent(i);
			if (restart) {
				audioService.updateState();
				audioService.setPending(false);
				audioService.seekTo(0);
				if (audioCacheService != null)
					audioCacheService.setPosition(playlist.getKey(i),
							0);
				redraw = true;
			} else {
				if (audioCacheService != null) {
					audioCacheService.setPosition(playlist.getKey(i),
							0);
					redraw = true;
				}
			}
			if (redraw) {
				BaseAdapter audioItemAdapter = (BaseAdapter) getListAdapter();
				if (audioItemAdapter != null) {
					audioItemAdapter.notifyDataSetChanged();
				}
			}
		}
	}
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		int itemId = item.getItemId();
		// An item id of -1 carries no row, so the superclass handles such items.
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		// The item id holds the list position the menu was opened for.
		int index = listOffset + itemId;
		// The group id picks the action. Groups 14 and 15 both play the track, and any group
		// without a case goes to the superclass. For example, row 3 with listOffset 0 gives index
		// 3.
		switch (item.getGroupId()) {
			case 1:
				contextItemSelected_SET_RINGTONE(index);
				break;
			case 2:
				contextItemSelected_SET_NOTIFICATION(index);
				break;
			case 3:
				contextItemSelected_SET_ALARM(index);
				break;
			case 4:
				contextItemSelected_SHARE(index);
				break;
			case 6:
				contextItemSelected_TRACK_INFO(index);
				break;
			case 11:
				contextItemSelected_CACHE_ITEM(index);
				break;
			case 12:
				contextItemSelected_PRELOAD_ITEM(index);
				break;
			case 13:
				contextItemSelected_DELETE_ALL(index);
				break;
			case 14:
				playTrack(index);
				break;
			case 15:
				playTrack(index);
				break;
			case 16:
				contextItemSelected_PAUSE_ITEM(index);
				break;
			case 17:
				contextItemSelected_STOP_ITEM(index);
				break;
			case 18:
				contextItemSelected_RESTART_ITEM(index);
				break;
			case 19:
				contextItemSelected_DELETE_ITEM(index);
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;

	}

	/**
	 * True when the service is bound and its playlist isSameAs the one shown. Receivers and
	 * controls use this to ignore other playlists.
	 */
	final boolean isPlaylistActive() {
		return audioService != null
				&& playlist != null
				&& playlist
						.isSameAs(audioService.getPlaylist());

	}

	// Whether the cache service already holds a local copy of the given uri.
	boolean isCached(String uri) {
		// A null or empty uri, or an unbound cache service, counts as not cached. Otherwise the
		// file at the cache path must exist.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getCachePath(uri)).exists();
	}

	/**
	 * Checks external storage, then the index, then the item. Streams are refused with a toast
	 * naming the sound type. File items go to SetRingtoneService with the item, the playlist
	 * folder and the RingtoneManager type. Each failure shows a long toast.
	 */
	private void setAsRingtone(int index, int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem source = null;
				if (playlist.isValidIndex(index)) {
					source = playlist.getItem(index);
				}
				if (source != null) {
					if (source.getType().isStream()) {
						// if audio file is a stream...
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)),
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this,
								SetRingtoneService.class);
						intent.putExtra("fr.evdaro.quranmp3.SetRingtoneService.AUDIO_ITEM", source);
						intent.putExtra("fr.evdaro.quranmp3.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						intent.putExtra("fr.evdaro.quranmp3.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					// could not get item at specified position
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_attached_playlist,
						Toast.LENGTH_LONG).show();
			}
        } else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to their labels and throws for any other type. The
	 * callers here pass only TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
	 */
	private String getRingtoneTypeLabel(int type) {
		String s = "";
        switch (type) {
			case RingtoneManager.TYPE_NOTIFICATION: {
				s = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_RINGTONE: {
				s = getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				s = getString(R.string.alarm_sound);
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return s;
	}

	/**
	 * Builds share text from the title plus any album, artist and year in parentheses. For
	 * example, title T with artist A and year Y but no album gives "listening_to T (A, Y)".
	 * Without a title only the uri is used, and with neither the result is empty.
	 */
	private String describeItem(AudioItem audioItem) {
		String s = "";
		if (audioItem != null) {
			String listeningTo = getString(R.string.listening_to);
			String title = audioItem.getTitle();
			if (title != null && title.length() > 0) {
				s = listeningTo + " " + title;
				String album = audioItem.getAlbum();
				String artist = audioItem.getArtist();
				String year = audioItem.getYear();
				boolean album_ok = album != null && album.length() > 0;
				boolean artist_ok = artist != null && artist.length() > 0;
				boolean year_ok = year != null && year.length() > 0;
				if (album_ok || artist_ok || year_ok) {
					s += " (";
					if (album_ok) {
						s += album;
						if (artist_ok)
							s += ", " + artist;
						if (year_ok)
							s += ", " + year;
					} else if (artist_ok) {
						s += artist;
						if (year_ok)
							s += ", " + year;
					} else if (year_ok)
						s += year;

					s += ")";
				}
				// The uri is appended, after a space, only when the item allows sharing it.
				if (audioItem.isUriShareable()) {
					if (s.length() > 0) {
						s += " ";
					}
					s += audioItem.getUri();
				}
			} else {
				String fileName = audioItem.getUri();
				if (fileName != null && fileName.length() > 0)
					s = listeningTo + " " + audioItem.getUri();
			}
		}
		return s;
	}

	@Override
	public void onBackPressed() {
		LifecycleHelper.backPressed(this);
		super.onBackPressed();
	}

	@Override
	public void onClick(View target) {
		if (target != null) {
			switch (target.getId()) {
			// Play hands the activity's playlist to the service, then starts it at the playlist's
			// current index, or at 0 when there is no playlist.
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.updateState();
					// Play song
					Intent intent = new Intent(audioService.getPlayAction());
					intent.putExtra("fr.evdaro.quranmp3.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("fr.evdaro.quranmp3.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction()));
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction()));
				}
				break;
			case R.id.prev:
				// While the service plays this playlist, prev and next go to the service.
				// Otherwise only the local current index moves, and the rows are redrawn to show
				// it.
				if (isPlaylistActive()) {
					startService(new Intent(audioService.getPreviousAction()));
				} else if (playlist != null) {
					playlist.previous();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.next:
				if (isPlaylistActive()) {
					startService(new Intent(audioService.getNextAction()));
				} else if (playlist != null) {
					playlist
							.advance(AdvanceMode.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.indicator_shuffle_box:
				PlaylistMode mode = getShuffleMode();
				// Toggles shuffle. Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
				if (mode == PlaylistMode.SEQUENTIAL) {
					setShuffleMode(PlaylistMode.SHUFFLE,
							"Shuffle is on.");
				} else {
					setShuffleMode(PlaylistMode.SEQUENTIAL,
							"Shuffle is off.");
				}
				break;
			case R.id.indicator_repeat_box:
				RepeatMode repeatMode = getRepeatMode();
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
				switch (repeatMode) {
					case OFF: {
						setRepeatMode(RepeatMode.ONE_TRACK,
								"Repeating current song.");
						break;
					}
					case ONE_TRACK: {
						setRepeatMode(RepeatMode.ALL_TRACKS,
								"Repeating all songs.");
						break;
					}
					case ALL_TRACKS: {
						setRepeatMode(RepeatMode.OFF,
								"Repeat is off.");
						break;
					}
				}
			default:
				break;
			}
		}
	}

	/**
	 * Applies the mode to the activity's playlist, reshuffling on SHUFFLE, and then to the
	 * service's playlist. It then updates the indicator, stores the mode name under PLAYLIST_MODE,
	 * and shows a toast when a message is given.
	 */
	private void setShuffleMode(PlaylistMode mode, String toastMessage) {
		if (playlist != null) {
			playlist
					.setPlaylistMode(mode);
			if (mode == PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist()
				: null;
		if (servicePlaylist != null) {
			servicePlaylist.setPlaylistMode(mode);
			if (mode == PlaylistMode.SHUFFLE) {
				// The service list is reshuffled only when there is no activity playlist or
				// hasSameOrder reports a different order from it.
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences sp = getSharedPreferences("fr.evdaro.quranmp3.AudioActivity", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putString("PLAYLIST_MODE", mode.name());
				// commit writes before returning. getShuffleMode reads this same file and key.
				ed.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}

	}

	/**
	 * Any mode other than SHUFFLE shows the off icon.
	 */
	void updateShuffleIndicator(PlaylistMode mode) {
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (mode) {
			case SEQUENTIAL: {
				shuffleIndicator
						.setImageDrawable(getResources()
								.getDrawable(
										R.drawable.ic_indicator_shuffle_off));
				break;
			}
			case SHUFFLE: {
				shuffleIndicator
						.setImageDrawable(getResources()
								.getDrawable(
										R.drawable.ic_indicator_shuffle_on));
				break;
			}
			default: {
				shuffleIndicator
						.setImageDrawable(getResources()
								.getDrawable(
										R.drawable.ic_indicator_shuffle_off));
				break;
			}
			}
		}
	}

	/**
	 * Modes without a case fall back to the off icon, the same as OFF.
	 */
	void updateRepeatIndicator(RepeatMode mode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (mode) {
			case OFF: {
				repeatIndicator
						.setImageDrawable(getResources().getDrawable(
								R.drawable.ic_indicator_repeat_off));
				break;
			}
			case ONE_TRACK: {
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_one));
				break;
			}
			case ALL_TRACKS: {
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_all));
				break;
			}
			default: {
				repeatIndicator
						.setImageDrawable(getResources().getDrawable(
								R.drawable.ic_indicator_repeat_off));
				break;
			}
			}
		}

	}

	/**
	 * Unlike setShuffleMode, the mode is set on the service itself rather than on its playlist,
	 * then on the activity's playlist, and it is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist
					.setRepeatMode(mode);
		}
		updateRepeatIndicator(mode);
		SharedPreferences sp = getSharedPreferences("fr.evdaro.quranmp3.AudioActivity", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", mode.name());
				ed.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Creates the shared Toast on first use and afterwards only changes its text. Null or empty
	 * messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	void updatePlayPauseButtons(boolean playing) {
		// Pause is shown only while playing and while the service holds this activity's playlist;
		// otherwise play is shown. When both views are found, exactly one of them is visible.
		boolean showPause = playing && isPlaylistActive();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		// Item ids carry the row position without listOffset, and onContextItemSelected adds it
		// back; group ids pick the action. For example, row 2 with listOffset 0 gives item id 2
		// and playlist index 2. No entries are added for an invalid index.
		AdapterView.AdapterContextMenuInfo mli = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int listIndex = mli.position + listOffset;
		if (playlist != null && playlist.isValidIndex(listIndex)) {
			AudioItem audioItem = playlist.getItem(listIndex);
			// Track info is offered only when the item exists. The ringtone, notification, alarm
			// and share entries depend only on their flags.
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.getTitle());
				menu.add(6, mli.position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled) {
				menu.add(1,
						mli.position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2,
						mli.position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3,
						mli.position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, mli.position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share provider receives the intent built from the current track at the time the menu
		// is created.
		if (shareActionVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider shareProvider = (ShareActionProvider) shareItem.getActionProvider();
				shareProvider.setShareHistoryFileName("share_history.xml");
				shareProvider.setShareIntent(getShareIntent());
			}
		} else {
			menu.removeItem(R.id.share);
		}
		inflater.inflate(R.menu.default_options_menu, menu);
		// refreshMenuItem is kept only when refreshing is allowed. A spinner requested earlier
		// through progressWhenReady is shown now that the item exists.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				// Each time the menu opens, the submenu entry matching the stored mode is checked.
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == PlaylistMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				RepeatMode mode = getRepeatMode();
				int checkedId;
				switch (mode) {
				case OFF:
					checkedId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					checkedId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					checkedId = R.id.repeat_mode_all;
					break;
				default:
					checkedId = R.id.repeat_mode_off;
					break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction()));
			}
			handled = true;
			break;
		case R.id.refresh:
			optionsItemSelected_REFRESH();
			handled = true;
			break;
		case R.id.share:
			startActivity(getShareIntent());
			handled = true;
			break;
		// Shuffle entries report unhandled after applying the mode, so ActionBarHelper and the
		// superclass still see them. Repeat entries count as handled only when a playlist exists,
		// and change nothing otherwise.
		case R.id.shuffle_mode_on:
			setShuffleMode(PlaylistMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(PlaylistMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track_available, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		default:
			handled = false;
			break;
		}
		// Short-circuits, so ActionBarHelper and the superclass run only for items not handled
		// above.
		return handled || ActionBarHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
	}

	/**
	 * Prefers the service's now-playing text and shareable uri when the service is prepared;
	 * otherwise it describes the playlist's current item. If both give nothing, the text falls
	 * back to listening_to followed by the action bar title.
	 */
	private Intent getShareIntent() {
		String text = "";
		if (audioService != null && audioService.isPrepared()) {
			String nowPlaying = audioService.getNowPlayingText();
			if (nowPlaying != null && nowPlaying.length() > 0
					&& !nowPlaying.equals(getString(R.string.no_track))) {
				text = getString(R.string.listening_to) + " " + nowPlaying;
			}
			AudioItem current = audioService.getCurrentItem();
			if (current != null && current.isUriShareable()) {
				if (text.length() > 0) {
					text = text + " ";
				}
				text = text + current.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			text = describeItem(playlist.getCurrentItem());
		}
		if (text.length() == 0) {
			String title = ActionBarHelper.getTitle(this, playerType);
			text = getString(R.string.listening_to) + " " + title;
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		return intent;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AudioService mainService = audioService;
		// Cancels any running track info task with interruption, then drops the references to the
		// item, the service and the background image's drawables.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		ProgressDialog progressDialog;

		switch (id) {
		case DLG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			// trackInfoView is kept so that onPrepareDialog and onSaveInstanceState can reach its
			// children.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setTitle(
					R.string.track_info_dialog_title).setView(trackInfoView)
					.setPositiveButton(R.string.ok,
							new OkListener(this)).setOnCancelListener(new CancelListener(this))
					.create();
			break;
		case DLG_TRACK_INFO_PROGRESS:
			// The progress dialog is indeterminate, and ProgressCancelListener handles a cancel.
			dialog = progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new ProgressCancelListener(this));
			break;
		case 0:
			dialog = DialogFactory.create(this);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The row position plus listOffset gives the playlist index. Negative results are ignored.
		int i = position + listOffset;
		if (i >= 0) {
			playTrack(i);
		}
		super.onListItemClick(l, v, position, id);
	}

	/**
	 * Moves the playlist's current index. If the adapter has an item there and the service is
	 * bound, it gives the service the playlist and starts playback at that index.
	 */
	private void playTrack(int i) {
		if (playlist != null) {
			playlist.setCurrentIndex(i);
		}
		AudioItem item = (AudioItem) getListAdapter().getItem(i);
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.updateState();
				audioService.setPending(false);
				Intent intent = new Intent(audioService.getPlayAction());
				intent.putExtra("fr.evdaro.quranmp3.extra.TRACK_INDEX", i);
				startService(intent);
				// Nulling trackTitleView makes the next updateControls set the title from the
				// service and makes setTrackTitle look the view up again.
				trackTitleView = null;

				// Bind audio streamer to the service
				if (!serviceConnected) {
					// If not already bound to audio service...
					bindRequested = true;
					// When no connection exists yet, the play intent itself is used for binding.
					// bindRequested is set so that onStart does not bind a second time.
					bindService(intent, audioServiceConnection,
							Context.BIND_AUTO_CREATE);
				} else {
					updateControls();
				}
			}
		}

	}

	/**
	 * Syncs the seek bar, the times and the play/pause buttons with the audio
	 * service.
	 */
	final void updateControls() {
		// The seek bar is looked up fresh on each call, replacing the cached field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The bar is disabled while the service is unbound or plays another playlist.
			if (audioService == null || !isPlaylistActive()) {
				// no audio...
				seekBar.setEnabled(false);
			} else {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());

					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int progressMillisecs = audioService.getPosition();
					// A value of -1 means unknown: the bar goes to 0 and the time reads 0:00. The
					// duration below is handled the same way.
					if (progressMillisecs != -1) {
						seekBar.setProgress(progressMillisecs);
						setCurrentTime(TimeFormatter.format(progressMillisecs));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int durationMillisecs = audioService.getDuration();
					if (durationMillisecs != -1) {
						setTotalTime(TimeFormatter.format(durationMillisecs));
					} else {
						setTotalTime("0:00");
					}
					// The first seekUpdater run is posted 1000 ms later, and only while the
					// service is playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A new listener is attached on every call and replaces the previous one.
				seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * statusText is updated even when the view is missing, so the title still reaches the saved
	 * instance state.
	 */
	final void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Creates the adapter on first use and otherwise points it at the current playlist. It then
	 * scrolls to the row and pixel offset that saveListState stored, or row 0 at offset 0 if none
	 * were stored.
	 */
	void refreshList(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio25660));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
			if (sp != null) {
				int listIndex = sp.getInt("listIndex", 0);
				int top = sp.getInt("listTop", 0);
				getListView().setSelectionFromTop(listIndex, top);
			}
		}
	}

	// Hands a newly loaded playlist to the audio service, keeping it on the
	// track it is currently playing.
	void updateServicePlaylist(Playlist newServicePlaylist) {
		// Does nothing while unbound or when given null. If the service's playlist matches neither
		// the activity's playlist nor the new one, it is left alone. Otherwise the new list's
		// current index follows the service's current track, found by item and then by uri. The
		// new list also takes the service's player state before it replaces the service's
		// playlist.
		if (audioService != null && newServicePlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.logState();
				if (!oldPlaylist.matches(playlist)) {
					if (!oldPlaylist.isSameAs(newServicePlaylist)) {
						return;
					}
					int newIndex = oldPlaylist.getCurrentIndex();
					// The old current index is kept only if it points at the item the service is
					// playing. Otherwise the item is looked up in the new list: an item that moved
					// from index 4 to 6 gives newIndex 6, while -1 leaves the new list's index
					// unchanged.
					if (newIndex == -1 || !AudioItem.isSame(oldPlaylist
							.getItem(newIndex), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							newIndex = newServicePlaylist.indexOf(current);
							if (newIndex == -1) {
								newIndex = newServicePlaylist.indexOfUri(current.getUri());
							}
						} else {
							newIndex = -1;
						}
					}
					if (newServicePlaylist.isValidIndex(newIndex)) {
						newServicePlaylist.setCurrentIndex(newIndex);
					}
				}
				newServicePlaylist.setPlayerState(audioService.getState());
			}
			audioService.setPlaylist(newServicePlaylist);
			audioService.updateState();
		}
	}

	private void saveListState() {
		// bookmark the list scroll position, in case the user returns later
		int listIndex = getListView().getFirstVisiblePosition();
		View view1 = getListView().getChildAt(0);
		// top is the first visible row's pixel offset, or 0 when the list has no children.
		// refreshList passes both values to setSelectionFromTop.
		int top = view1 == null ? 0 : view1.getTop();
		SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putInt("listIndex", listIndex);
				ed.putInt("listTop", top);
				if (playlist != null) {
					// The player state and current track are stored too, under playerState and
					// currentTrack.
					ed.putString("playerState", playlist.getPlayerState().name());
					ed.putInt("currentTrack", playlist.getCurrentIndex());
				}
				ed.commit();
			}
		}
	}

	final void expandPlaylist() {
		// ask the playlist manager service to expand the playlist
		Intent intent = new Intent("fr.evdaro.quranmp3.Audio25660.PlaylistManager.action.EXPAND", null, this,
				Audio25660_PlaylistManager.class);
		// The playlist is built without track resources; their array ids travel as extras instead.
		// SAVE_AFTER_EXPANDING is set with the same FILENAME that onCreate loads from.
		Playlist playlist = (new PlaylistBuilder(this))
				.setId("Audio25660/playlist_247539_62321_25660")
				.setExpandMode(ExpandMode.AUTOMATIC)
				.setPlaylistMode(getShuffleMode())
				.setRepeatMode(getRepeatMode())
				.setOwnerClass(getClass().getName()).build();
		// If the builder gives no playlist, a toast is shown and the list is refreshed from the
		// current playlist.
		if (playlist != null) {
			intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST", playlist);
			intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILES_RES_ID",
					R.array.Audio25660_track_files);
			intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Audio25660_track_titles);
			intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio25660_track_descriptions);
			intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Audio25660_track_types);
			intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME",
					"Audio25660_playlist.json");
			intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			// The spinner stays until a PLAYLIST_EXPANDED broadcast, an ERROR_EXPANDING status or
			// onStop hides it.
			showRefreshProgress();
		} else {
			Toast.makeText(this, "Unable to expand playlist.",
					Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}

	}

	/**
	 * Without the menu item, the request is remembered in progressWhenReady and carried out by
	 * onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	/**
	 * Also clears any deferred request, so a later menu build shows no spinner.
	 */
	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		progressWhenReady = false;

	}

	/**
	 * Reads REPEAT_MODE from the preferences file that setRepeatMode writes, with OFF as the
	 * default. valueOf throws if the stored name is not a RepeatMode.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode mode = null;
		SharedPreferences sp = getSharedPreferences("fr.evdaro.quranmp3.AudioActivity", Context.MODE_PRIVATE);
		if (sp != null) {
			mode = RepeatMode.valueOf(sp.getString("REPEAT_MODE",
					RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getRepeatMode();
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Reads PLAYLIST_MODE from the preferences file that setShuffleMode writes, with SEQUENTIAL as
	 * the default. valueOf throws if the stored name is not a PlaylistMode.
	 */
	final PlaylistMode getShuffleMode() {
		PlaylistMode mode = null;
		SharedPreferences sp = getSharedPreferences("fr.evdaro.quranmp3.AudioActivity", Context.MODE_PRIVATE);
		if (sp != null) {
			mode = PlaylistMode.valueOf(sp.getString("PLAYLIST_MODE",
					PlaylistMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getPlaylistMode();
			} else if (audioService != null) {
				mode = audioService.getPlaylistMode();
			} else {
				mode = PlaylistMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Sends the activity's playlist to the manager's SAVE action under the same file name used for
	 * loading and expanding.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("fr.evdaro.quranmp3.Audio25660.PlaylistManager.action.SAVE", null, this,
				Audio25660_PlaylistManager.class);
		intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", "Audio25660_playlist.json");
		intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST", playlist);
		startService(intent);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The scroll position is saved on every pause, so refreshList can restore it later.
		saveListState();
		LifecycleHelper.pauseTimers();
		LifecycleHelper.activityPaused();
		configurationChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DLG_TRACK_INFO:
			// Each optional field shows its heading, divider and text only when it is non-empty;
			// otherwise all three are hidden. The title falls back to no_title.
			if (showingTrackInfo && trackInfoView != null) {
				TextView infoText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (infoText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						infoText.setText(trackInfoTitle);
					} else {
						infoText.setText(getString(R.string.no_title));
					}
				}
				View heading = null;
				View line = null;
				infoText = null;
				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				infoText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (infoText != null) {
						infoText.setText(trackInfoArtist);
						infoText.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (infoText != null)
						infoText.setVisibility(View.GONE);
				}
				heading = null;
				line = null;
				infoText = null;
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				infoText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (infoText != null) {
						infoText.setText(trackInfoAlbum);
						infoText.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (infoText != null)
						infoText.setVisibility(View.GONE);
				}
				heading = null;
				line = null;
				infoText = null;
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				infoText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (infoText != null) {
						infoText.setText(trackInfoYear);
						infoText.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (infoText != null)
						infoText.setVisibility(View.GONE);
				}
				heading = null;
				line = null;
				infoText = null;
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				infoText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null
						&& trackInfoShoutcast.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (infoText != null) {
						infoText.setText(trackInfoShoutcast);
						infoText.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (infoText != null)
						infoText.setVisibility(View.GONE);
				}
				heading = null;
				line = null;
				infoText = null;
				heading = trackInfoView
						.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				infoText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (infoText != null) {
						infoText.setText(trackInfoDescription);
						infoText.setVisibility(View.VISIBLE);
						ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// ScrollRunnable is posted to the scroll view instead of run at once,
							// so it runs after this callback returns.
							scrollView.post(new ScrollRunnable(this, scrollView));
						}
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (infoText != null)
						infoText.setVisibility(View.GONE);
				}
			}
			break;
		case DLG_TRACK_INFO_PROGRESS:
			// The task depends on the item. Streams use LiveInfoTask on the uri, assets open a
			// file descriptor under the playlist folder, and other items use UrlTrackInfoTask on
			// the uri. The running task is kept in trackInfoTask so onDestroy can cancel it.
			if (trackInfoItem != null) {
				if (trackInfoItem.getType().isStream()) {
					// if stream...
					LiveInfoCallback liveInfoCallback = new LiveInfoCallback(this, trackInfoItem);
					LiveInfoTask liveInfoTask = new LiveInfoTask(liveInfoCallback);
					trackInfoTask = liveInfoTask;
					liveInfoTask.execute(new String[] { trackInfoItem.getUri() });

				} else {
					// if other type of item...
					TrackInfoCallback trackInfoCallback = new TrackInfoCallback(this, trackInfoItem);
					if (trackInfoItem.isAsset()) {
						// if local asset...
						TrackInfoAssetTask infoAssetTask = new TrackInfoAssetTask(trackInfoCallback);
						trackInfoTask = infoAssetTask;
						try {
							String assetPath = trackInfoItem.getUri();
							String playlistPath = playlist != null ? playlist.getFolder() : null;
							// For example, folder a and uri b.mp3 open a/b.mp3. A null or empty
							// folder opens the uri as it is.
							if (playlistPath == null || "".equals(playlistPath)) {
								playlistPath = assetPath;
							} else {
								playlistPath = playlistPath + "/" + assetPath;
							}
							infoAssetTask.execute(new AssetFileDescriptor[] { getAssets()
									.openFd(playlistPath) });
						} catch (IOException ex) {
							ex.printStackTrace();
							AudioItem failedItem = trackInfoItem;
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new ItemErrorPoster(this, failedItem));
							}
						}
					} else {
						UrlTrackInfoTask infoTask = new UrlTrackInfoTask(trackInfoCallback);
						trackInfoTask = infoTask;
						infoTask.execute(new String[] { trackInfoItem.getUri() });
					}
				}
			} else {
				// With no item to look up, a missing-item runnable is posted instead.
				if (handler != null) {
					handler.post(new MissingItemPoster(this));
				}
			}
			break;
		default:
			break;
		}

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// The state is only stored here; onResume applies it.
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Restore the list state
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		LifecycleHelper.activityResumed(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		LifecycleHelper.activityStarted();
		ActionBarHelper.refreshActionBar(getSupportActionBar(), playerType);

		// streamingMode is read again from PodcastPreferences on every start.
		streamingMode = PodcastPreferences.getPlayerType(this);

		if (!serviceConnected && !bindRequested) {
			// If not already bound to audio service...
			bindRequested = true;
			// The bind uses the START action, limited to this package through setPackage.
			Intent intent = new Intent("fr.evdaro.quranmp3.audio.action.START");
			intent.setPackage(getPackageName());
			intent.putExtra("fr.evdaro.quranmp3.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection,
					Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null, which onStop restores, so
		// repeated starts do not register a receiver twice.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"fr.evdaro.quranmp3.broadcast.STATE_CHANGED");
			intentFilter.addAction("fr.evdaro.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("fr.evdaro.quranmp3.broadcast.POSITION_CHANGED");
			intentFilter.addAction("fr.evdaro.quranmp3.broadcast.TRACK_CHANGED");
			intentFilter.addAction("fr.evdaro.quranmp3.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio25660$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"fr.evdaro.quranmp3.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("fr.evdaro.quranmp3.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Audio25660$SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"fr.evdaro.quranmp3.Audio25660.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("fr.evdaro.quranmp3.Audio25660.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("fr.evdaro.quranmp3.Audio25660.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("fr.evdaro.quranmp3.Audio25660.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("fr.evdaro.quranmp3.Audio25660.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Audio25660$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Controls are synced on every start. While the service is still unbound, this only
		// disables the seek bar.
		updateControls();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is saved unless the manager is already saving.
		if (playlistExpandable && !Audio25660_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (playlistTask != null) {
			playlistTask.cancel(true);
			playlistTask = null;
		}
		// Unbinds and resets both binding flags only when a connection exists.
		if (serviceConnected) {
			unbindService(audioServiceConnection);
			serviceConnected = false;
			bindRequested = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Cached views are dropped, so the next start looks them up again.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
		LifecycleHelper.activityStopped();
	}

	@Override
	protected void onUserLeaveHint() {
	}

}
