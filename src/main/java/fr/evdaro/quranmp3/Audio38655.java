/*
 * Runs one audio playlist screen. It gets the playlist, binds to AudioService for playback, and
 * shows the player's state in a seek bar, time labels, play/pause buttons and shuffle/repeat
 * indicators. When the track arrays are expandable, Audio38655_PlaylistManager loads or expands
 * them in the background and returns the result through its static shared playlist plus a local
 * broadcast that PlaylistManagerReceiver handles; otherwise onCreate builds the playlist straight
 * from resources. The service binding and the three local receivers are set up in onStart and
 * removed in onStop, so audioService can be null at many points and nearly every method checks it
 * first. Shuffle and repeat choices are stored in a shared preferences file and applied to both
 * the activity's playlist and the service's, while the list scroll row and current track go to the
 * activity's own preferences on pause.
 */
package fr.evdaro.quranmp3;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons and its own item-click and
 * context-menu listener for the adapter, so both rows and buttons lead into the methods below.
 */
public class Audio38655 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean enabled;
	/**
	 * Shared helper that isParentReachable uses to test whether the theme has the "material"
	 * style.
	 */
	private static AndromoActivity.ActivityHelper materialThemeChecker;
	/**
	 * Last toolbar swatch colour given to the controls background; it is set only when
	 * onToolbarSwatchReady receives a value other than -1.
	 */
	private int toolbarColor;
	/**
	 * Text last passed to setTrackTitle. It is kept even when there is no title view, saved across
	 * recreation, and compared with the no-track string to decide whether the title may be
	 * overwritten.
	 */
	private String statusText;
	/**
	 * Playback service taken from the binder on connect; null before that and after onDestroy, so
	 * each use checks it first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Follows the state of cacheConnection; its callbacks set and clear it.
	 */
	private boolean cacheBound;
	/**
	 * Cache service from cacheConnection. While it is null, the cache actions in
	 * onContextItemSelected fall back to starting AudioCacheService with an intent.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Background cache reconciliation task; onStop cancels and clears it.
	 */
	private Audio38655.CacheUpdateTask cacheUpdateTask;
	/**
	 * Content view inflated for dialog 2. onPrepareDialog fills it and onSaveInstanceState reads
	 * its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track-info text. It is reapplied after recreation by posting a
	 * scrollTo once the dialog is laid out.
	 */
	int trackInfoScrollY;
	/**
	 * Track-info dialog sections. For each empty or null section, onPrepareDialog hides its
	 * heading, divider and text. All sections are saved and restored across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info dialog 3 is fetching. A non-null value means a lookup is pending; it is
	 * saved in the bundle so a recreated activity reopens the lookup.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running metadata task. It is cancelled when the progress dialog is cancelled or the activity
	 * is destroyed.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Stream address that isNewTrackUrl compares against; restored from saved state. Because the
	 * field is volatile, a write on any thread is seen by the next read.
	 */
	volatile String lastUrl;
	/**
	 * True when the track arrays must go through Audio38655_PlaylistManager rather than a direct
	 * build. It controls saving in onStop and reloading in onRestart, and is saved across
	 * recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is started by whichever of onServiceConnected or refreshPlaylistView
	 * first finds both a playlist and a service.
	 */
	private boolean pendingAutoPlay;
	/**
	 * Set when state is retained for a configuration change and cleared in onPause.
	 */
	private boolean configurationChanging;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh action whose action view shows expand progress. It is null until the menu exists, or
	 * when needsRefresh removed the item.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a progress request made before the menu existed, so onCreateOptionsMenu can start it
	 * later; saved across recreation.
	 */
	private boolean progressRunning;
	/**
	 * Whether the options menu keeps the refresh item.
	 */
	private boolean needsRefresh;
	/**
	 * True while the track-info dialog should be on screen. Its OK and cancel handlers clear it,
	 * and it decides whether onSaveInstanceState reads the dialog's scroll offset.
	 */
	boolean showingTrackInfo;
	/**
	 * This screen's playlist. onServiceConnected can replace it with the service's own instance
	 * when they are the same playlist; after that, edits here change what the service plays.
	 */
	private Playlist playlist;
	private CacheHandle cacheHelper;
	/**
	 * Views looked up lazily with findViewById. onStop drops trackTitleView and seekBar so the
	 * next start looks them up again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * String id of the app name, used for share text when a track gives no description; -1 until
	 * onCreate resolves it.
	 */
	int fallbackTextId;
	/**
	 * Pending ringtone request across the permission and settings round trips: 1 ringtone, 2
	 * notification, 3 alarm (mapped later to types 1, 2 and 4); -1 means none.
	 */
	private int permissionRequestCode;
	/**
	 * Holds the playlist position of the track to set, taken from the context-menu item id and
	 * paired with permissionRequestCode; -1 means none.
	 */
	private int pendingRingtoneType;
	/**
	 * Reloaded from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType;
	/**
	 * One toast reused by showToast, so each new message updates that toast.
	 */
	private Toast toast;
	/**
	 * Colour for the transport controls and for active shuffle/repeat indicators. applyThemeColors
	 * sets it from the theme or from a swatch.
	 */
	private int accentColor;
	/**
	 * Dimmed form of the accent, used for inactive shuffle and repeat icons.
	 */
	private int iconColor;
	/**
	 * serviceBound is true from onServiceConnected until disconnect or unbind.
	 * serviceBindRequested stops onStart and playTrack from binding again while a bind is still
	 * pending.
	 */
	private boolean serviceBound;
	private boolean serviceBindRequested;
	/**
	 * Switches for the context-menu entries and the share action; all start true.
	 */
	private boolean ringtoneMenuEnabled;
	private boolean notificationMenuEnabled;
	private boolean alarmMenuEnabled;
	private boolean shareMenuEnabled;
	private boolean shareMenuVisible;
	/**
	 * Flipped on each blink tick so the current-time label alternates between shown and hidden.
	 */
	private boolean blinkVisible;
	/**
	 * Handler for the thread that constructs the activity; dialog work from showTrackInfo and
	 * onPrepareDialog is posted back through it.
	 */
	private final Handler uiHandler;
	/**
	 * Rotation read from the default display in onCreate; stays -1 when no display is available.
	 */
	private int displayRotation;
	/**
	 * Track to start, from the launching intent's AutoPlayTrack extra; -1 means none, and it goes
	 * back to -1 once used.
	 */
	private int autoPlayTrackIndex;
	private ServiceConnection playerConnection;
	private ServiceConnection cacheConnection;
	private Blinker blinkTask;
	private Runnable progressUpdater;

	static {
		Audio38655.enabled = true;
		Audio38655.materialThemeChecker = new AndromoActivity.ActivityHelper();
	}

	/**
	 * Sets the -1 "none" defaults, then builds the service connections and runnables. These
	 * capture this instance and touch views only when they run.
	 */
	public Audio38655() {
		super();
		this.fallbackTextId = -1;
		this.permissionRequestCode = -1;
		this.pendingRingtoneType = -1;
		this.playerType = PlayerType.STREAM;
		this.toast = null;
		this.accentColor = -536870913;
		this.iconColor = -536870913;
		this.serviceBound = false;
		this.serviceBindRequested = false;
		this.ringtoneMenuEnabled = true;
		this.notificationMenuEnabled = true;
		this.alarmMenuEnabled = true;
		this.shareMenuEnabled = true;
		this.shareMenuVisible = true;
		this.blinkVisible = false;
		this.uiHandler = new Handler();
		this.displayRotation = -1;
		this.autoPlayTrackIndex = -1;
		// On connect, this takes the service, redraws the controls, makes the time blink if this
		// playlist is paused, matches up the two playlists, and then handles any pending
		// auto-play.
		this.playerConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
				// The binder's serviceRef supplies the service object; each later use here checks
				// audioService for null.
				Audio38655.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
				Audio38655.this.serviceBound = true;
				// Runs before the playlist sync, so the controls first reflect whatever playlist
				// the service already holds.
				Audio38655.this.refreshPlaybackUi();
				// A paused track of this playlist makes the current-time label blink, as the
				// Paused broadcast also does.
				if (Audio38655.this.audioService != null && Audio38655.this
						.isPlayingCurrentPlaylist()
						&& Audio38655.this.audioService.getState() == AudioService.PlaybackState.Paused) {
					if (Audio38655.this.blinkTask != null) {
						Audio38655.this.blinkTask.start();
					}
				}
				if (Audio38655.this.playlist != null && Audio38655.this.audioService != null) {
					final Playlist servicePlaylist = Audio38655.this.audioService.getPlaylist();
					// If the service holds a non-empty playlist that is the same playlist, the
					// activity switches to the service's instance so both work on one object. A
					// different non-empty playlist in the service is left alone.
					if (servicePlaylist != null && servicePlaylist.size() != 0) {
						if (Audio38655.this.playlist.isSamePlaylist(servicePlaylist)) {
							Audio38655.this.playlist = servicePlaylist;
							final AudioService service = Audio38655.this.audioService;
							// Every time a playlist is handed over, the retry count is reset and
							// auto-resume is turned off.
							service.retryCount = 0;
							service.setAutoResume(false);
							final PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio38655.this.recyclerView
									.getAdapter();
							if (playlistAdapter != null) {
								playlistAdapter.setPlaylist(servicePlaylist);
							}
						}
					} else {
						// An empty or missing service playlist is replaced by the activity's
						// playlist.
						Audio38655.this.audioService.setPlaylist(Audio38655.this.playlist);
						final AudioService service = Audio38655.this.audioService;
						service.retryCount = 0;
						service.setAutoResume(false);
					}
					// A track index from the launching intent comes before pendingAutoPlay. Both
					// are cleared here, so playback starts only once.
					if (Audio38655.this.autoPlayTrackIndex >= 0) {
						Audio38655.this.playTrack(Audio38655.this.autoPlayTrackIndex);
						Audio38655.this.autoPlayTrackIndex = -1;
						Audio38655.this.pendingAutoPlay = false;
					} else if (Audio38655.this.pendingAutoPlay) {
						Audio38655.this.playTrack(0);
						Audio38655.this.pendingAutoPlay = false;
					}
				}
				// The indicators are redrawn from the saved preferences, not from the service's
				// modes.
				Audio38655.this.updateShuffleIndicator(Audio38655.this.getSavedShuffleMode());
				Audio38655.this.updateRepeatIndicator(Audio38655.this.getSavedRepeatMode());
			}

			@Override
			public final void onServiceDisconnected(final ComponentName componentName) {
				// Only the flag is cleared here; audioService keeps its last value.
				Audio38655.this.serviceBound = false;
			}
		};
		// On connect, this tells the cache service which data and playlist cache files to use. On
		// disconnect, it clears the flag and cacheHelper.
		this.cacheConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
				Audio38655.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef
						.get();
				Audio38655.this.cacheBound = true;
				Audio38655.this.audioCacheService.setCacheDataFile("audio_cache.dat");
				Audio38655.this.audioCacheService.setPlaylistCacheFile("Audio38655_cache.dat");
			}

			@Override
			public final void onServiceDisconnected(final ComponentName componentName) {
				Audio38655.this.cacheBound = false;
				Audio38655.this.cacheHelper = null;
			}
		};
		// Each run flips the current-time label between visible and invisible. stopBlinking forces
		// it visible again.
		this.blinkTask = new Blinker(new Runnable() {
			@Override
			public final void run() {
				if (Audio38655.this.currentTimeView != null) {
					// blinkVisible says what to show on this tick, then flips for the next one.
					if (Audio38655.this.blinkVisible) {
						Audio38655.this.currentTimeView.setVisibility(View.VISIBLE);
					} else {
						Audio38655.this.currentTimeView.setVisibility(View.INVISIBLE);
					}
					Audio38655.this.blinkVisible = !Audio38655.this.blinkVisible;
				}
			}
		});
		// Updates the seek bar and current time once, then reposts itself 1000 ms later as long as
		// the service is playing. The chain stops at the first run that finds playback not
		// playing; refreshPlaybackUi starts a new one.
		this.progressUpdater = new Runnable() {
			@Override
			public final void run() {
				if (Audio38655.this.audioService != null) {
					if (Audio38655.this.seekBar != null) {
						final int position = Audio38655.this.audioService.getCurrentPosition();
						// -1 means the service has no position, so the label falls back to 0:00.
						if (position != -1) {
							Audio38655.this.seekBar.setProgress(position);
							Audio38655.this.setCurrentTimeText(TimeFormatter.format(position));
						} else {
							Audio38655.this.seekBar.setProgress(position);
							Audio38655.this.setCurrentTimeText("0:00");
						}
						if (Audio38655.this.audioService.isPlaying()) {
							// Posting on the seek bar queues the runnable on that view's UI
							// thread.
							Audio38655.this.seekBar.postDelayed(Audio38655.this.progressUpdater, 1000L);
						}
					}
				}
			}
		};
	}

	/**
	 * Builds share text: the title, then whichever of artist, album and year are non-empty, in
	 * parentheses; URL items also get their URI. With no title, the URI alone is used. Example:
	 * title "A", artist "B", no album, year "2000" gives "A (B, 2000)". Title "A" with nothing
	 * else gives "A". A null item gives an empty description. The result is always wrapped in the
	 * listening_to format.
	 */
	private String buildTrackDescription(final AudioItem audioItem) {
		String s = "";
		if (audioItem != null) {
			final String title = audioItem.title;
			if (title != null && title.length() > 0) {
				final String artist = audioItem.artist;
				final String album = audioItem.album;
				final String year = audioItem.year;
				// Each flag marks a non-empty part, so null and empty strings are treated the
				// same.
				final boolean b = artist != null && artist.length() > 0;
				final boolean b2 = album != null && album.length() > 0;
				final boolean b3 = year != null && year.length() > 0;
				String s3 = title;
				if (b || b2 || b3) {
					final String prefix = title + " (";
					String s2;
					if (b) {
						final String string = prefix + artist;
						String s4;
						if (b2) {
							s4 = string + ", " + album;
						} else {
							s4 = string;
						}
						s2 = s4;
						if (b3) {
							s2 = s4 + ", " + year;
						}
					} else if (b2) {
						final String string2 = prefix + album;
						s2 = string2;
						if (b3) {
							s2 = string2 + ", " + year;
						}
					} else {
						// Only the year remains here, so it follows the parenthesis directly, as
						// in "A (2000)".
						s2 = prefix;
						if (b3) {
							s2 = prefix + year;
						}
					}
					s3 = s2 + ")";
				}
				s = s3;
				// URL items append their address, with a space between it and the existing text:
				// "A (B) " followed by the URI.
				if (audioItem.isUrl()) {
					if (s3.length() > 0) {
						s = s3 + " ";
					}
					s = s + audioItem.uri;
				}
			} else {
				final String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					s = audioItem.uri;
				}
			}
		}
		// Even an empty description goes through the listening_to format.
		return this.getString(R.string.listening_to, new Object[] { s });
	}

	/**
	 * Stores the request, then acts on it: it runs at once if external-storage write is granted,
	 * shows a rationale dialog if one is wanted, or requests the permission. The answer reaches
	 * onRequestPermissionsResult under the same code. Both stored fields go back to -1 once the
	 * request is handled or declined.
	 */
	private void checkStoragePermissionAndSet(final int permissionRequestCode, final int pendingRingtoneType) {
		this.permissionRequestCode = permissionRequestCode;
		this.pendingRingtoneType = pendingRingtoneType;
		// checkSelfPermission returns 0, PERMISSION_GRANTED, when granted.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialogInterface, final int n) {
						// which values: -1 is BUTTON_POSITIVE and -2 is BUTTON_NEGATIVE. Only OK
						// goes on to request the permission; every other outcome drops the stored
						// request.
						switch (n) {
							case -2: {
								Audio38655.this.permissionRequestCode = -1;
								Audio38655.this.pendingRingtoneType = -1;
								break;
							}
							case -1: {
								// The request code is read from the field, which still holds the
								// value stored on entry.
								ActivityCompat.requestPermissions(Audio38655.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio38655.this.permissionRequestCode);
								break;
							}
							default: {
								Audio38655.this.permissionRequestCode = -1;
								Audio38655.this.pendingRingtoneType = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialogInterface) {
						Audio38655.this.permissionRequestCode = -1;
						Audio38655.this.pendingRingtoneType = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, permissionRequestCode);
			}
		} else {
			// Already granted: the request code picks the ringtone type, so codes 1, 2 and 3
			// become types 1, 2 and 4.
			switch (permissionRequestCode) {
				case 1:
					this.startSetRingtone(pendingRingtoneType, 1);
					break;
				case 2:
					this.startSetRingtone(pendingRingtoneType, 2);
					break;
				case 3:
					this.startSetRingtone(pendingRingtoneType, 4);
					break;
			}
			// Cleared so a later onActivityResult cannot replay the request.
			this.permissionRequestCode = -1;
			this.pendingRingtoneType = -1;
		}
	}

	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that the
	 * position is valid and the item is not a live stream, and that a type-1 ringtone is only set
	 * on a device with telephony. It then passes the item, playlist folder and type to
	 * SetRingtoneService. Each failed check shows a long toast and sends nothing.
	 */
	private void startSetRingtone(final int position, final int ringtoneType) {
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (this.playlist != null) {
				AudioItem item;
				if (this.playlist.isValidIndex(position)) {
					item = this.playlist.getItem(position);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.trackType.isLiveStream()) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					// Only type 1, the phone ringtone, needs telephony; notification and alarm
					// sounds still go through without it.
					if (!this.hasTelephony() && ringtoneType == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					final Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("fr.evdaro.quranmp3.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("fr.evdaro.quranmp3.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
					intent.putExtra("fr.evdaro.quranmp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					this.startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
				.show();
	}

	/**
	 * True only when the service holds the same playlist as this screen. Most UI updates depend on
	 * it, so playback of a different playlist leaves these controls alone.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	}

	/**
	 * Before API 23 writing system settings needs no runtime grant, so it counts as allowed.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
	}

	/**
	 * Lower-cases the type name and appends a suffix, giving "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps type codes to display names: 1 ringtone, 2 notification sound, 4 alarm sound. Any other
	 * value throws IllegalArgumentException, so callers must pass one of these three.
	 */
	private String getRingtoneTypeName(final int n) {
		int resId = 0;
		switch (n) {
			default: {
				throw new IllegalArgumentException("Invalid type: " + n);
			}
			case 1: {
				resId = R.string.ringtone;
				break;
			}
			case 2: {
				resId = R.string.notification_sound;
				break;
			}
			case 4: {
				resId = R.string.alarm_sound;
				break;
			}
		}
		return this.getString(resId);
	}

	/**
	 * Asks Audio38655_PlaylistManager to load the saved JSON playlist, passing n as the
	 * MAX_AGE_MILLISECS extra. The reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(final long n) {
		final Intent intent = new Intent("fr.evdaro.quranmp3.Audio38655.PlaylistManager.action.LOAD", null, this, Audio38655_PlaylistManager.class);
		intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", "Audio38655_playlist.json");
		intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", n);
		this.startService(intent);
	}

	/**
	 * Makes n the current index. If the adapter has an item at n and a service is known, it hands
	 * over the playlist and starts the service with the play action and track index. Without a
	 * service, only the current index changes.
	 */
	private void playTrack(final int n) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(n);
		}
		final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		AudioItem item;
		if (playlistAdapter != null) {
			item = (AudioItem) playlistAdapter.getItem(n);
		} else {
			item = null;
		}
		if (item != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			final AudioService service = this.audioService;
			service.retryCount = 0;
			service.setAutoResume(false);
			final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("fr.evdaro.quranmp3.extra.TRACK_INDEX", n);
			this.startService(intent);
			// Clearing the view makes refreshPlaybackUi look it up again and rewrite the title
			// from the service.
			this.trackTitleView = null;
			// Binds with the same intent when not yet bound. serviceBindRequested stops onStart
			// from binding a second time before the connection arrives.
			if (!this.serviceBound) {
				this.serviceBindRequested = true;
				this.bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
			} else {
				this.refreshPlaybackUi();
			}
		}
	}

	/**
	 * Looks the view up lazily and does nothing if it is missing, so calls made before the
	 * controls are inflated are ignored.
	 */
	private void setCurrentTimeText(final String text) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(final String text) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(text);
		}
	}

	/**
	 * statusText is stored before the view check, so the text is kept for saving even when there
	 * is no title view.
	 */
	private void setTrackTitle(final String text) {
		this.statusText = text;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(text);
		}
	}

	/**
	 * An n of -1 takes the accent from the toolbar theme's foreground colour, and keeps the
	 * current accent if the theme has no such style; any other n is used directly. The icon colour
	 * is then derived as a dimmed accent, and every transport view is tinted with one of the two.
	 */
	private void applyThemeColors(final int n) {
		if (n == -1) {
			final int styleResId = ThemeUtils.getStyleResId(this, R.attr.toolbar_theme);
			if (styleResId != 0) {
				this.accentColor = ThemeUtils.getForegroundColor(ThemeUtils.obtainStyle(this, styleResId));
			}
		} else {
			this.accentColor = n;
		}
		// The icon colour falls back to the plain accent when the theme has no toolbar style.
		this.iconColor = this.accentColor;
		final int styleResId2 = ThemeUtils.getStyleResId(this, R.attr.toolbar_theme);
		if (styleResId2 != 0) {
			this.iconColor = ThemeUtils.getDimmedColor(ThemeUtils.obtainStyle(this, styleResId2), this.accentColor);
		}
		final ImageView imageView = (ImageView) this.findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView imageView2 = (ImageView) this.findViewById(R.id.pause);
		if (imageView2 != null) {
			imageView2.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView textView = (TextView) this.findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.accentColor);
		}
		final TextView textView2 = (TextView) this.findViewById(R.id.time_current);
		if (textView2 != null) {
			textView2.setTextColor(this.accentColor);
		}
		final ImageView imageView3 = (ImageView) this.findViewById(R.id.prev);
		if (imageView3 != null) {
			imageView3.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView imageView4 = (ImageView) this.findViewById(R.id.next);
		if (imageView4 != null) {
			imageView4.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView imageView5 = (ImageView) this.findViewById(R.id.indicator_shuffle);
		if (imageView5 != null) {
			imageView5.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView imageView6 = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (imageView6 != null) {
			imageView6.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView textView3 = (TextView) this.findViewById(R.id.time_total);
		if (textView3 != null) {
			textView3.setTextColor(this.accentColor);
		}
	}

	/**
	 * SHUFFLE tints the icon with the accent. SEQUENTIAL and any other mode reset the drawable and
	 * use the dimmed icon colour.
	 */
	private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
		final ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			int color;
			switch (shuffleMode) {
				case SEQUENTIAL:
					imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = this.iconColor;
					break;
				case SHUFFLE:
					color = this.accentColor;
					break;
				default:
					imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the activity's playlist and then to the service's, shuffling each one on
	 * SHUFFLE. It redraws the indicator, saves the mode under PLAYLIST_MODE and shows the message
	 * if it is not empty.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			// When the service shares the activity's playlist instance, it was already shuffled
			// above, so it is not shuffled a second time.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
					&& (this.playlist != null ? !servicePlaylist.isSameInstance(this.playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		this.updateShuffleIndicator(shuffleMode);
		final SharedPreferences audioPrefs = this.getAudioPrefs();
		if (audioPrefs != null) {
			final SharedPreferences.Editor edit = audioPrefs.edit();
			if (edit != null) {
				// commit writes synchronously. getSavedShuffleMode reads the key back with
				// valueOf, so the stored value must be an enum name.
				edit.putString("PLAYLIST_MODE", shuffleMode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * OFF shows the plain repeat icon in the dimmed colour, ONE_TRACK the repeat-one icon in the
	 * accent, and ALL_TRACKS the plain icon in the accent; any other mode is treated like OFF.
	 */
	private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
		final ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int color;
			switch (repeatMode) {
				case OFF:
					imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = this.iconColor;
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = this.accentColor;
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = this.accentColor;
					break;
				default:
					imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Unlike shuffle, repeat goes to the service through setRepeatMode, and to the activity's
	 * playlist field. It is saved under REPEAT_MODE and read back by getSavedRepeatMode.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		this.updateRepeatIndicator(repeatMode);
		final SharedPreferences audioPrefs = this.getAudioPrefs();
		if (audioPrefs != null) {
			final SharedPreferences.Editor edit = audioPrefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * Shows expand progress by expanding the refresh item's action view.
	 */
	private void startRefreshProgress() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.progressRunning = false;
		} else {
			// Menu not created yet; start the progress once it is
			this.progressRunning = true;
		}
	}

	/**
	 * Collapses the progress view and also drops any start that was deferred until the menu
	 * existed.
	 */
	private void stopRefreshProgress() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.progressRunning = false;
	}

	/**
	 * Saves the first fully visible row (0 when none is fully visible, which the layout manager
	 * reports as -1), plus the playlist's state name and current index, to the activity's private
	 * preferences. refreshPlaylistView scrolls back to listIndex. Nothing is saved before
	 * layoutManager exists.
	 */
	private void savePlaybackState() {
		if (this.layoutManager != null) {
			int first = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (first == -1) {
				first = 0;
			}
			final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				final SharedPreferences.Editor edit = preferences.edit();
				if (edit != null) {
					edit.putInt("listIndex", first);
					if (this.playlist != null) {
						edit.putString("playerState", this.playlist.state.name());
						edit.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	/**
	 * Clears the pending lookup, then on the UI handler fills the track-info fields and replaces
	 * the progress dialog (3) with the info dialog (2). Missing or empty data leaves only the item
	 * title. Otherwise the song title and a multi-line status block are added. Artist, album and
	 * year are always blanked, so those rows stay hidden.
	 */
	private void showTrackInfo(final AudioItem pendingTrackItem, final TrackData data) {
		this.pendingTrackItem = null;
		this.pendingTask = null;
		if (this.uiHandler != null) {
			this.uiHandler.post(new Runnable() {
				@Override
				public final void run() {
					Audio38655.this.removeDialog(3);
					final String empty = "";
					String systemPropertyLine;
					if (data == null || data == TrackData.empty()) {
						Audio38655.this.trackInfoTitle = pendingTrackItem.title;
						systemPropertyLine = empty;
					} else {
						systemPropertyLine = System.getProperty("line.separator");
						// Example: item title "Radio" and song "Song" give "Radio", two line
						// separators, then "Song".
						if (data.getSongTitle().length() > 0) {
							Audio38655.this.trackInfoTitle = pendingTrackItem.title + systemPropertyLine + systemPropertyLine + data.getSongTitle();
						} else {
							Audio38655.this.trackInfoTitle = pendingTrackItem.title;
						}
						// A status of 0 shows offline and any other value online. The block then
						// lists current and unique listeners, peak, maximum and bitrate, one per
						// line.
						systemPropertyLine = Audio38655.this.getString(data.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + systemPropertyLine + Audio38655.this.getString(R.string.metadata_current_listeners, new Object[] { data.currentListeners, data.uniqueListeners }) + systemPropertyLine + Audio38655.this.getString(R.string.metadata_peak_listeners, new Object[] { data.peakListeners }) + systemPropertyLine + Audio38655.this.getString(R.string.metadata_max_listeners, new Object[] { data.maxListeners }) + systemPropertyLine + Audio38655.this.getString(R.string.metadata_bitrate, new Object[] { data.bitrate });
					}
					Audio38655.this.trackInfoShoutcast = systemPropertyLine;
					Audio38655.this.trackInfoArtist = empty;
					Audio38655.this.trackInfoAlbum = empty;
					Audio38655.this.trackInfoYear = empty;
					Audio38655.this.trackInfoDescription = pendingTrackItem.description;
					Audio38655.this.trackInfoScrollY = 0;
					Audio38655.this.showingTrackInfo = true;
					Audio38655.this.showDialog(2);
					Audio38655.this.isNewTrackUrl(pendingTrackItem.uri);
				}
			});
		}
	}

	/**
	 * Builds a playlist with the fixed key, automatic source and saved modes, and places it in the
	 * manager's shared slot. It then asks the manager to expand the four resource arrays and save
	 * the JSON afterwards, and shows refresh progress until PLAYLIST_EXPANDED or an expand error
	 * arrives.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("fr.evdaro.quranmp3.Audio38655.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio38655_PlaylistManager.class);
		final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.key = "Audio38655/playlist_335788_62321_38655";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = this.getSavedShuffleMode();
		playlistExpander.repeatMode = this.getSavedRepeatMode();
		playlistExpander.ownerClassName = this.getClass().getName();
		final Playlist built = playlistExpander.build();
		Audio38655_PlaylistManager.setSharedPlaylist(built);
		intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio38655_track_files);
		intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio38655_track_titles);
		intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio38655_track_descriptions);
		intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio38655_track_types);
		intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", "Audio38655_playlist.json");
		intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.startRefreshProgress();
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
	 * to the saved row. If a service is known, a pending auto-play is handled: the track starts
	 * only when the service is stopped, or paused on another playlist, so this list's own paused
	 * playback is not restarted. The request is cleared either way.
	 */
	private void refreshPlaylistView() {
		if (this.recyclerView != null) {
			if (this.recyclerView.getAdapter() == null) {
				this.recyclerView.setAdapter(new PlaylistAdapter(
						this, this, this, this.playlist, R.layout.audio_list_row_audio38655));
			} else {
				final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
				if (playlistAdapter != null) {
					playlistAdapter.setPlaylist(this.playlist);
				}
			}
			final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				final int listIndex = preferences.getInt("listIndex", 0);
				if (this.layoutManager != null) {
					this.layoutManager.scrollToPosition(listIndex);
				}
			}
			if (this.playlist != null && this.audioService != null) {
				if (this.autoPlayTrackIndex >= 0) {
					final boolean b = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
					if (this.audioService.isStopped() || (this.audioService.isPaused() && !b)) {
						this.playTrack(this.autoPlayTrackIndex);
					}
					this.autoPlayTrackIndex = -1;
				} else {
					// With neither a track index nor pendingAutoPlay there is nothing to start,
					// and pendingAutoPlay stays false.
					if (!this.pendingAutoPlay) {
						return;
					}
					final boolean b2 = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
					if (this.audioService.isStopped() || (this.audioService.isPaused() && !b2)) {
						this.playTrack(0);
					}
				}
				this.pendingAutoPlay = false;
			}
		}
	}

	/**
	 * Fixed-name preferences file that holds PLAYLIST_MODE and REPEAT_MODE.
	 */
	private SharedPreferences getAudioPrefs() {
		return this.getSharedPreferences("fr.evdaro.quranmp3.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * Reads REPEAT_MODE, defaulting to OFF. valueOf throws IllegalArgumentException for a stored
	 * string that is not a RepeatMode name. The playlist and service fallbacks are used only if
	 * the preferences object is null.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		final SharedPreferences audioPrefs = this.getAudioPrefs();
		Playlist.RepeatMode repeatMode = null;
		if (audioPrefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(audioPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		Playlist.RepeatMode repeatMode2;
		if ((repeatMode2 = repeatMode) == null) {
			if (this.playlist != null) {
				repeatMode2 = this.playlist.repeatMode;
			} else if (this.audioService != null) {
				repeatMode2 = this.audioService.getRepeatMode();
			} else {
				repeatMode2 = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode2;
	}

	/**
	 * Same approach for PLAYLIST_MODE, defaulting to SEQUENTIAL; an unknown stored name makes
	 * valueOf throw.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		final SharedPreferences audioPrefs = this.getAudioPrefs();
		Playlist.ShuffleMode shuffleMode = null;
		if (audioPrefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(audioPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		Playlist.ShuffleMode shuffleMode2;
		if ((shuffleMode2 = shuffleMode) == null) {
			if (this.playlist != null) {
				shuffleMode2 = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				shuffleMode2 = this.audioService.getShuffleMode();
			} else {
				shuffleMode2 = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode2;
	}

	/**
	 * Looks the seek bar up again. When the service plays this playlist, it enables the bar and
	 * copies duration, position, title and play/pause state. Otherwise it resets the bar, both
	 * times to 0:00 and the title to no-track, stops blinking and redraws the rows. Nothing
	 * happens if the layout has no seek bar.
	 */
	private void refreshPlaybackUi() {
		this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
				this.seekBar.setEnabled(true);
				if (this.audioService.isPrepared()) {
					// The bar's maximum is the duration, in the same units as getCurrentPosition
					// and seekTo, so progress can be passed straight to seekTo.
					this.seekBar.setMax(this.audioService.getDuration());
					// The title is replaced only when the view was dropped, no text was set, or it
					// shows no-track, so a message set by a broadcast stays.
					if (this.trackTitleView == null || this.statusText == null || this.statusText
							.equals(this.getString(R.string.no_track))) {
						this.setTrackTitle(this.audioService.getNowPlayingText());
					}
					final int position = this.audioService.getCurrentPosition();
					String text;
					if (position != -1) {
						this.seekBar.setProgress(position);
						text = TimeFormatter.format(position);
					} else {
						this.seekBar.setProgress(0);
						text = "0:00";
					}
					this.setCurrentTimeText(text);
					final int duration = this.audioService.getDuration();
					String text2;
					if (duration != -1) {
						text2 = TimeFormatter.format(duration);
					} else {
						text2 = "0:00";
					}
					this.setTotalTimeText(text2);
					if (this.audioService.isPlaying()) {
						// Starts the once-a-second progress chain while playing.
						this.seekBar.postDelayed(this.progressUpdater, 1000L);
					}
				} else {
					this.seekBar.setProgress(0);
				}
				// A new listener is installed on each refresh. Only user drags seek, and only
				// while this playlist is playing, but the time label follows the thumb in both
				// cases.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(final SeekBar seekBar, final int position, final boolean fromUser) {
						if (fromUser && Audio38655.this.audioService != null) {
							if (Audio38655.this.isPlayingCurrentPlaylist()) {
								Audio38655.this.audioService.seekTo(position);
							}
							Audio38655.this.setCurrentTimeText(TimeFormatter.format(position));
						}
					}

					@Override
					public final void onStartTrackingTouch(final SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(final SeekBar seekBar) {
					}
				});
				this.updatePlayPauseButtons(this.audioService.isPlaying());
			} else {
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				this.updatePlayPauseButtons(false);
				this.setCurrentTimeText("0:00");
				this.setTotalTimeText("0:00");
				this.setTrackTitle(this.getString(R.string.no_track));
				this.stopBlinking();
				// recyclerView is used without a check; onCreate always assigns it before any
				// refresh runs.
				final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Places the current playlist in the manager's shared slot and asks it to write the JSON file;
	 * the manager answers with PLAYLIST_SAVED or an error.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("fr.evdaro.quranmp3.Audio38655.PlaylistManager.action.SAVE", null, this, Audio38655_PlaylistManager.class);
		intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", "Audio38655_playlist.json");
		Audio38655_PlaylistManager.setSharedPlaylist(this.playlist);
		this.startService(intent);
	}

	/**
	 * Gives the service a newly loaded playlist while keeping its place. If the service's playlist
	 * differs in content but is the same playlist, its current index is carried over: first the
	 * stored index, then a search by item, then by URI. The service's playback state is copied
	 * onto the new playlist before it is set. If the service holds a different playlist, nothing
	 * changes.
	 */
	private void syncServicePlaylist(final Playlist newPlaylist) {
		if (this.audioService != null && newPlaylist != null) {
			final Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkSync();
				if (!servicePlaylist.contentEquals((Object) this.playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The stored index is trusted only if its item equals what the service is
					// actually playing. Example: the service says index 3, but that item is now
					// row 5 of the new list, so indexOfItem returns 5. -1 means it was not found.
					if (index == -1 || !AudioItem.areEqual(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
						final AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOfItem(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// -1 or an out-of-range index leaves the new playlist's current index as it
					// was.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.state = this.audioService.getState();
			}
			// Also reached when the service had no playlist; in that case no state is copied.
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.retryCount = 0;
		}
	}

	/**
	 * Static so CacheUpdateTask can call it from its background thread. Returns true only when
	 * there is a cache service, a non-empty file name, and an existing file at that service's
	 * cache path.
	 */
	private static boolean fileExistsInCache(final Audio38655 activity, final String fileName) {
		return activity.audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(activity.audioCacheService.getCachePath(fileName)).exists();
	}

	/**
	 * Stops blinking and forces the label visible, because a tick may have left it hidden. It is
	 * skipped until the label has been looked up.
	 */
	private void stopBlinking() {
		if (this.blinkTask != null && this.currentTimeView != null) {
			this.blinkTask.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Negative positions are ignored; any other position plays that row.
	 */
	@Override
	public final void onItemClick(final int n) {
		if (n >= 0) {
			this.playTrack(n);
			getAnalyticsEventName();
			this.getActivityTitleForAnalytics();
		}
	}

	/**
	 * Group ids encode the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info) and
	 * the item id carries the row position, which onContextItemSelected reads back. An invalid
	 * position gives an empty menu.
	 */
	@Override
	public final void onCreateContextMenu(final ContextMenu contextMenu, final int n) {
		if (this.playlist != null && this.playlist.isValidIndex(n)) {
			final AudioItem item = this.playlist.getItem(n);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(6, n, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Ringtone is offered only with telephony, matching the check in startSetRingtone.
			if (this.ringtoneMenuEnabled && this.hasTelephony()) {
				contextMenu.add(1, n, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationMenuEnabled) {
				contextMenu.add(2, n, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmMenuEnabled) {
				contextMenu.add(3, n, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareMenuEnabled) {
				contextMenu.add(4, n, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio38655_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * The parent is reachable only when the theme carries the "material" style.
	 */
	@Override
	protected boolean isParentReachable() {
		return Audio38655.materialThemeChecker.hasStyle(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Stores the request and, on OK, opens the system write-settings screen for this package with
	 * request code 50; onActivityResult continues from there. Cancel, the negative button and
	 * dismissal all clear the stored request.
	 */
	private void requestWriteSettingsPermission(final int permissionRequestCode, final int pendingRingtoneType) {
		this.permissionRequestCode = permissionRequestCode;
		this.pendingRingtoneType = pendingRingtoneType;
		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(final DialogInterface dialogInterface, final int n) {
				switch (n) {
					case -2: {
						Audio38655.this.permissionRequestCode = -1;
						Audio38655.this.pendingRingtoneType = -1;
						break;
					}
					case -1: {
						final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:fr.evdaro.quranmp3"));
						Audio38655.this.startActivityForResult(intent, 50);
						break;
					}
					default: {
						Audio38655.this.permissionRequestCode = -1;
						Audio38655.this.pendingRingtoneType = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(final DialogInterface dialogInterface) {
				Audio38655.this.permissionRequestCode = -1;
				Audio38655.this.pendingRingtoneType = -1;
			}
		});
	}

	/**
	 * Only request 50 is handled here. If writing settings is now allowed, the stored request
	 * moves on to the storage-permission check; otherwise it is dropped. The base class still
	 * receives every result.
	 */
	@Override
	protected void onActivityResult(final int n, final int n2, final Intent intent) {
		if (n == 50) {
			if (this.canWriteSettings()) {
				if (this.permissionRequestCode != -1 && this.pendingRingtoneType != -1) {
					this.checkStoragePermissionAndSet(this.permissionRequestCode, this.pendingRingtoneType);
				}
			} else {
				this.permissionRequestCode = -1;
				this.pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(n, n2, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the transport and indicator buttons. Play gives the service this playlist and plays
	 * its current index, or 0 with no playlist. Prev and next go through the service only when it
	 * plays this playlist; otherwise they move the local current index and redraw the rows.
	 */
	@Override
	public void onClick(final View view) {
		if (view != null) {
			final int id = view.getId();
			if (id == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					final AudioService service = this.audioService;
					service.retryCount = 0;
					// Unlike playTrack, this leaves auto-resume as it is and does not bind if the
					// service is missing.
					final Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
					int index;
					if (this.playlist != null) {
						index = this.playlist.getCurrentIndex();
					} else {
						index = 0;
					}
					intent.putExtra("fr.evdaro.quranmp3.extra.TRACK_INDEX", index);
					intent.putExtra("fr.evdaro.quranmp3.extra.PLAYER_TYPE", 0);
					this.startService(intent);
					getAnalyticsEventName();
					this.getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (this.isPlayingCurrentPlaylist()) {
					this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.previous();
					final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (this.isPlayingCurrentPlaylist()) {
					this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.next(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
					if (adapter2 != null) {
						adapter2.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between the two modes, based on the saved preference rather than
				// the playlist's field.
				if (this.getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				} else {
					this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				final Playlist.RepeatMode savedRepeatMode = this.getSavedRepeatMode();
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF, with a toast at each
				// step.
				switch (savedRepeatMode) {
					case OFF: {
						this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
						break;
					}
					default: {
						break;
					}
				}
			}
		}
	}

	/**
	 * getPhoneType 0 is PHONE_TYPE_NONE. A missing TelephonyManager is treated as having
	 * telephony.
	 */
	private boolean hasTelephony() {
		final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
		return telephonyManager == null || telephonyManager.getPhoneType() != 0;
	}

	/**
	 * The group id selects the action and the item id is the playlist position. Ringtone-type
	 * groups pass through the write-settings and storage permission checks; the other groups act
	 * on the item directly. Known groups whose flag is off or whose prerequisites are missing end
	 * at return true, so the click is consumed; unknown groups go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem menuItem) {
		final int itemId = menuItem.getItemId();
		// An item id of -1 carries no position, so the base class handles it.
		if (itemId != -1) {
			switch (menuItem.getGroupId()) {
				default: {
					return super.onContextItemSelected(menuItem);
				}
				case 1: {
					if (this.ringtoneMenuEnabled) {
						if (this.canWriteSettings()) {
							// The request codes 1, 2 and 3 later become ringtone types 1, 2 and 4.
							this.checkStoragePermissionAndSet(1, itemId);
						} else {
							this.requestWriteSettingsPermission(1, itemId);
						}
						return true;
					}
					break;
				}
				case 2: {
					if (this.notificationMenuEnabled) {
						if (this.canWriteSettings()) {
							this.checkStoragePermissionAndSet(2, itemId);
						} else {
							this.requestWriteSettingsPermission(2, itemId);
						}
						return true;
					}
					break;
				}
				case 3: {
					if (this.alarmMenuEnabled) {
						if (this.canWriteSettings()) {
							this.checkStoragePermissionAndSet(3, itemId);
						} else {
							this.requestWriteSettingsPermission(3, itemId);
						}
						return true;
					}
					break;
				}
				case 4: {
					if (this.shareMenuEnabled) {
						Intent intent = null;
						if (this.playlist != null) {
							final AudioItem item = this.playlist.getItem(itemId);
							if (item != null) {
								String buildTrackDescription;
								// If the description is empty, listening_to with the app name is
								// used instead.
								if ((buildTrackDescription = this.buildTrackDescription(item)).length() == 0) {
									buildTrackDescription = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.fallbackTextId));
								}
								intent = new Intent("android.intent.action.SEND");
								intent.setType("text/plain");
								intent.putExtra("android.intent.extra.TEXT", buildTrackDescription);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							this.startActivity(intent);
						}
						return true;
					}
					break;
				}
				case 6: {
					if (this.playlist != null) {
						final AudioItem item = this.playlist.getItem(itemId);
						if (item != null) {
							item.trackType.isLiveStream();
							// Stores the item and opens the progress dialog; onPrepareDialog for
							// id 3 then starts the matching metadata lookup.
							this.pendingTrackItem = item;
							this.showDialog(3);
						}
					}
					return true;
				}
				case 11: {
					if (this.playlist != null) {
						final AudioItem item = this.playlist.getItem(itemId);
						// Only cacheable items that are not live streams can be downloaded.
						if (item != null && item.isCacheable() && !item.trackType.isLiveStream()) {
							// Builds a PendingIntent that plays this track in this playlist and
							// carries a pending load intent for the saved JSON. It is handed to
							// the cache service as the autoplay intent of the download.
							final int requestCode = IdGenerator.nextId();
							final Playlist currentPlaylist = this.playlist;
							final String title = item.title;
							final Intent playIntent = new Intent("fr.evdaro.quranmp3.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("fr.evdaro.quranmp3.extra.TRACK_INDEX", itemId);
							playIntent.putExtra("fr.evdaro.quranmp3.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null) {
								playIntent.putExtra("fr.evdaro.quranmp3.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							playIntent.putExtra("fr.evdaro.quranmp3.extra.PLAYLIST_MANAGER_PREFIX", Audio38655_PlaylistManager.getPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("fr.evdaro.quranmp3.extra.TITLE", title);
							}
							final Intent loadIntent = Audio38655_PlaylistManager.createLoadIntent(this, "Audio38655_playlist.json");
							// Each PendingIntent gets a fresh request code from IdGenerator, so
							// the play and load intents are not treated as the same PendingIntent.
							playIntent.putExtra("fr.evdaro.quranmp3.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
							final PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (service != null) {
								// With a connected cache service the download is requested
								// directly; otherwise AudioCacheService is started with a DOWNLOAD
								// intent carrying the same URI and autoplay intent.
								if (this.audioCacheService != null) {
									this.audioCacheService.download(item.uri, false, true, service);
								} else {
									final Intent downloadIntent = new Intent("fr.evdaro.quranmp3.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("fr.evdaro.quranmp3.extra.FROM_URI", item.uri);
									downloadIntent.putExtra("fr.evdaro.quranmp3.extra.AUTOPLAY", true);
									downloadIntent.putExtra("fr.evdaro.quranmp3.extra.AUTOPLAY_INTENT", service);
									this.startService(downloadIntent);
								}
								getAnalyticsEventName();
								this.getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
						}
						return true;
					}
					break;
				}
				case 12: {
					if (this.playlist != null) {
						final AudioItem item = this.playlist.getItem(itemId);
						if (item != null && item.isCacheable() && !item.trackType.isLiveStream()) {
							if (this.audioCacheService != null) {
								this.audioCacheService.queueDownload(item.uri);
							} else {
								final Intent downloadIntent = new Intent("fr.evdaro.quranmp3.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("fr.evdaro.quranmp3.extra.FROM_URI", item.uri);
								downloadIntent.putExtra("fr.evdaro.quranmp3.extra.AUTOPLAY", false);
								this.startService(downloadIntent);
							}
						}
						return true;
					}
					break;
				}
				case 13: {
					if (this.playlist != null && this.audioCacheService != null) {
						final AudioItem item = this.playlist.getItem(itemId);
						if (item != null) {
							this.audioCacheService.cancelDownload(item.uri);
						}
						return true;
					}
					break;
				}
				// Groups 14 and 15 both play the row, just like a tap on it.
				case 14: {
					this.playTrack(itemId);
					getAnalyticsEventName();
					this.getActivityTitleForAnalytics();
					return true;
				}
				case 15: {
					this.playTrack(itemId);
					getAnalyticsEventName();
					this.getActivityTitleForAnalytics();
					return true;
				}
				case 16: {
					// Pause acts only if the row is the current track of the playlist the service
					// is playing; any other row does nothing but still consumes the click.
					if (this.audioService != null && this.playlist != null) {
						boolean isCurrentTrack = false;
						if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
							isCurrentTrack = true;
						}
						if (isCurrentTrack) {
							final AudioService service = this.audioService;
							service.retryCount = 0;
							service.setAutoResume(false);
							this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
						}
						return true;
					}
					break;
				}
				case 17: {
					if (this.audioService != null && this.playlist != null) {
						boolean isCurrentTrack = false;
						if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
							isCurrentTrack = true;
						}
						if (isCurrentTrack) {
							final AudioService service = this.audioService;
							service.retryCount = 0;
							service.setAutoResume(false);
							this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
						}
						return true;
					}
					break;
				}
				case 18: {
					// Rewind: the current row of the service's playlist seeks to 0 and its saved
					// cache position is reset. Any other row only has its saved position reset,
					// which needs the cache service. The rows are redrawn when something changed.
					if (this.audioService != null && this.playlist != null) {
						boolean changed = false;
						if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
							final AudioService service = this.audioService;
							service.retryCount = 0;
							service.setAutoResume(false);
							this.audioService.seekTo(0);
							if (this.audioCacheService != null) {
								this.audioCacheService.setPlaybackPosition(this.playlist.getUri(itemId), 0);
							}
							changed = true;
						} else if (this.audioCacheService != null) {
							this.audioCacheService.setPlaybackPosition(this.playlist.getUri(itemId), 0);
							changed = true;
						}
						if (changed) {
							final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
						return true;
					}
					break;
				}
				// Deletes the cached copy, either directly or through a DELETE intent when the
				// cache service is not connected.
				case 19: {
					if (this.playlist != null) {
						final AudioItem item = this.playlist.getItem(itemId);
						if (item != null) {
							if (this.audioCacheService != null) {
								this.audioCacheService.deleteCached(item.uri);
							} else {
								final Intent deleteIntent = new Intent("fr.evdaro.quranmp3.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("fr.evdaro.quranmp3.extra.FROM_URI", item.uri);
								this.startService(deleteIntent);
							}
						}
						return true;
					}
					break;
				}
			}
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	/**
	 * Inflates the controls, sets up listeners and the list, and restores dialog and progress
	 * state. It then chooses how to get the playlist. When the manager is not active, expandable
	 * tracks are loaded from the saved JSON and others are built from resources at once. When the
	 * manager is active, its result arrives later by broadcast.
	 */
	@Override
	protected void onCreate(final Bundle bundle) {
		super.onCreate(bundle);
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Audio38655_activity_title);
		final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated layout keeps its own id; onToolbarSwatchReady
			// looks it up as music_controls.
			viewStub.setInflatedId(-1);
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		final ImageButton imageButton = (ImageButton) this.findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		final ImageButton imageButton2 = (ImageButton) this.findViewById(R.id.next);
		if (imageButton2 != null) {
			imageButton2.setOnClickListener(this);
		}
		final ImageButton imageButton3 = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (imageButton3 != null) {
			imageButton3.setOnClickListener(this);
		}
		final ImageButton imageButton4 = (ImageButton) this.findViewById(R.id.indicator_repeat);
		if (imageButton4 != null) {
			imageButton4.setOnClickListener(this);
		}
		// Later code uses recyclerView without null checks, so the layout must contain this view.
		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);

		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if (this.fallbackTextId == -1) {
			this.fallbackTextId = AppUtils.getAppNameId(this);
		}
		boolean showingTrackInfo = false;
		if (bundle != null) {
			// The field restores the dialog flag. The local flag also becomes true when a lookup
			// was pending, so a restored lookup asks for a fresh load.
			showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			this.lastUrl = bundle.getString("LastBad7Html");
			this.pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
			if (this.pendingTrackItem != null) {
				showingTrackInfo = true;
			}
			this.trackInfoTitle = bundle.getString("TrackInfoTitle");
			this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			this.trackInfoArtist = bundle.getString("TrackInfoArtist");
			this.trackInfoYear = bundle.getString("TrackInfoYear");
			this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			this.trackInfoDescription = bundle.getString("TrackInfoDescription");
			this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			this.statusText = bundle.getString("StatusText");
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}
			this.progressRunning = bundle.getBoolean("StartProgressWhenActionReady");
			this.needsRefresh = bundle.getBoolean("NeedRefreshAction");
			this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		} else {
			showingTrackInfo = false;
		}
		final Intent intent = this.getIntent();
		// Auto-play is read only on a fresh start, so recreating the activity does not start the
		// track again.
		if (intent != null && bundle == null) {
			this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		this.pendingAutoPlay = false;
		if (!Audio38655_PlaylistManager.isActive(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio38655_track_types, R.array.Audio38655_track_files);
			if (this.playlistExpandable) {
				this.needsRefresh = true;
				long n;
				// If a track-info dialog is shown or pending, the load passes a max age of 0;
				// otherwise one day, 86400000 ms.
				if (!this.showingTrackInfo && !showingTrackInfo) {
					n = 86400000L;
				} else {
					n = 0L;
				}
				this.loadPlaylist(n);
			} else {
				final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.key = "Audio38655/playlist_335788_62321_38655";
				final Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this, R.array.Audio38655_track_files, R.array.Audio38655_track_titles, R.array.Audio38655_track_descriptions, R.array.Audio38655_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = this.getSavedShuffleMode();
				resourceExpander.repeatMode = this.getSavedRepeatMode();
				resourceExpander.ownerClassName = this.getClass().getName();
				this.playlist = resourceExpander.build();
				this.refreshPlaylistView();
			}
		} else {
			// On a fresh start while the manager is active, expandability is recomputed; after
			// recreation the restored flags are kept.
			if (bundle == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio38655_track_types, R.array.Audio38655_track_files);
				this.needsRefresh = this.playlistExpandable;
			}
			if (Audio38655_PlaylistManager.isExpanding(this)) {
				this.startRefreshProgress();
			}
		}
		// While this screen is in front, the volume keys change the music stream.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
		final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
		if (defaultDisplay != null) {
			this.displayRotation = defaultDisplay.getRotation();
		}
		// -1 makes the accent come from the toolbar theme; onToolbarSwatchReady can override it
		// later.
		this.applyThemeColors(-1);
	}

	/**
	 * Id 2 is the track-info dialog, and its inflated view is kept in trackInfoView for
	 * onPrepareDialog. Id 3 is an indeterminate progress dialog; cancelling it stops the pending
	 * lookup.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		if (id == 2) {
			return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null)).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(final DialogInterface dialogInterface, final int n) {
					Audio38655.this.showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(final DialogInterface dialogInterface) {
					Audio38655.this.showingTrackInfo = false;
				}
			}).create();
		}
		if (id == 3) {
			final ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(this.getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(final DialogInterface dialogInterface) {
					// If no task is running, cancelling leaves the state and the dialog as they
					// are.
					if (Audio38655.this.pendingTask != null) {
						Audio38655.this.pendingTask.cancel(true);
						Audio38655.this.pendingTask = null;
						Audio38655.this.pendingTrackItem = null;
						Audio38655.this.removeDialog(3);
					}
				}
			});
			return progressDialog;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * When share is enabled, it is always shown as an action with its icon. The refresh item stays
	 * only when needsRefresh is set, and any deferred progress starts now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.shareMenuVisible) {
			final MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (this.needsRefresh) {
			// refreshMenuItem is set before startRefreshProgress, which needs it to expand the
			// action view.
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.progressRunning) {
				this.startRefreshProgress();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels a pending lookup and drops the service reference; unbinding is done by onStop.
	 */
	@Override
	protected void onDestroy() {
		if (this.pendingTask != null) {
			this.pendingTask.cancel(true);
			this.pendingTask = null;
		}
		this.pendingTrackItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	/**
	 * Handled items return true. Shuffle items apply the mode and still reach the base class, and
	 * repeat items count as handled only when there is a playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem) {
		boolean checkedTrigger = false;
		switch (menuItem.getItemId()) {
			default: {
				checkedTrigger = false;
				break;
			}
			// Always tells the user there is no current track.
			case R.id.goto_current_track: {
				checkedTrigger = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
			case R.id.refresh: {
				checkedTrigger = true;
				// The list position is saved before expanding, so the refreshed list can scroll
				// back to it.
				this.savePlaybackState();
				this.expandPlaylist();
				getAnalyticsEventName();
				this.getActivityTitleForAnalytics();
				break;
			}
			case R.id.repeat_mode_off: {
				if (this.playlist != null) {
					checkedTrigger = true;
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (this.playlist != null) {
					checkedTrigger = true;
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (this.playlist != null) {
					checkedTrigger = true;
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				break;
			}
			case R.id.shuffle_mode_on: {
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off: {
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.stop: {
				checkedTrigger = true;
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
					break;
				}
				break;
			}
			case R.id.share: {
				checkedTrigger = true;
				String string;
				// With a prepared service, the text is its now-playing line, plus the URI for a
				// URL item. Otherwise it comes from the playlist's current item. An empty result
				// falls back to the app name.
				if (this.audioService != null && this.audioService.isPrepared()) {
					string = "";
					final String nowPlaying = this.audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
						string = this.getString(R.string.listening_to, nowPlaying);
					}
					final AudioItem currentItem = this.audioService.getCurrentItem();
					if (currentItem != null && currentItem.isUrl()) {
						String s;
						if (string.length() > 0) {
							s = string + " ";
						} else {
							s = string;
						}
						string = s + currentItem.uri;
					}
				} else {
					if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
						string = this.buildTrackDescription(this.playlist.getCurrentItem());
					} else {
						string = "";
					}
				}
				String s2 = string;
				if (string.length() == 0) {
					s2 = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.fallbackTextId));
				}

				final Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", s2);
				this.startActivity(intent);
				break;
			}
		}
		if (!checkedTrigger) {
			return super.onOptionsItemSelected(menuItem);
		}
		return true;
	}

	/**
	 * Saves the list position and playback state every time the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		this.savePlaybackState();
		this.configurationChanging = false;
	}

	/**
	 * For id 2, fills each section of the info view and hides the empty ones. For id 3, starts the
	 * lookup that fits the pending item: stream metadata for a live stream whose URL differs from
	 * lastUrl, asset info for bundled files, and URL metadata otherwise. Without a pending item, a
	 * runnable is posted to the UI handler instead.
	 */
	@Override
	protected void onPrepareDialog(final int n, final Dialog dialog) {
		super.onPrepareDialog(n, dialog);
		if (n == 2) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				final TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					String trackInfoTitle;
					if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
						trackInfoTitle = this.trackInfoTitle;
					} else {
						trackInfoTitle = this.getString(R.string.track_has_no_title);
					}
					textView.setText(trackInfoTitle);
				}
				final View viewById = this.trackInfoView.findViewById(R.id.artist_heading);
				final View viewById2 = this.trackInfoView.findViewById(R.id.artist_line);
				final TextView textView2 = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (viewById != null) {
						viewById.setVisibility(View.VISIBLE);
					}
					if (viewById2 != null) {
						viewById2.setVisibility(View.VISIBLE);
					}
					if (textView2 != null) {
						textView2.setText(this.trackInfoArtist);
						textView2.setVisibility(View.VISIBLE);
					}
				} else {
					if (viewById != null) {
						viewById.setVisibility(View.GONE);
					}
					if (viewById2 != null) {
						viewById2.setVisibility(View.GONE);
					}
					if (textView2 != null) {
						textView2.setVisibility(View.GONE);
					}
				}
				final View viewById3 = this.trackInfoView.findViewById(R.id.album_heading);
				final View viewById4 = this.trackInfoView.findViewById(R.id.album_line);
				final TextView textView3 = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (viewById3 != null) {
						viewById3.setVisibility(View.VISIBLE);
					}
					if (viewById4 != null) {
						viewById4.setVisibility(View.VISIBLE);
					}
					if (textView3 != null) {
						textView3.setText(this.trackInfoAlbum);
						textView3.setVisibility(View.VISIBLE);
					}
				} else {
					if (viewById3 != null) {
						viewById3.setVisibility(View.GONE);
					}
					if (viewById4 != null) {
						viewById4.setVisibility(View.GONE);
					}
					if (textView3 != null) {
						textView3.setVisibility(View.GONE);
					}
				}
				final View viewById5 = this.trackInfoView.findViewById(R.id.year_heading);
				final View viewById6 = this.trackInfoView.findViewById(R.id.year_line);
				final TextView textView4 = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (viewById5 != null) {
						viewById5.setVisibility(View.VISIBLE);
					}
					if (viewById6 != null) {
						viewById6.setVisibility(View.VISIBLE);
					}
					if (textView4 != null) {
						textView4.setText(this.trackInfoYear);
						textView4.setVisibility(View.VISIBLE);
					}
				} else {
					if (viewById5 != null) {
						viewById5.setVisibility(View.GONE);
					}
					if (viewById6 != null) {
						viewById6.setVisibility(View.GONE);
					}
					if (textView4 != null) {
						textView4.setVisibility(View.GONE);
					}
				}
				final View viewById7 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				final View viewById8 = this.trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView textView5 = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (viewById7 != null) {
						viewById7.setVisibility(View.VISIBLE);
					}
					if (viewById8 != null) {
						viewById8.setVisibility(View.VISIBLE);
					}
					if (textView5 != null) {
						textView5.setText(this.trackInfoShoutcast);
						textView5.setVisibility(View.VISIBLE);
					}
				} else {
					if (viewById7 != null) {
						viewById7.setVisibility(View.GONE);
					}
					if (viewById8 != null) {
						viewById8.setVisibility(View.GONE);
					}
					if (textView5 != null) {
						textView5.setVisibility(View.GONE);
					}
				}
				final View viewById9 = this.trackInfoView.findViewById(R.id.description_heading);
				final View viewById10 = this.trackInfoView.findViewById(R.id.description_line);
				final TextView textView6 = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (viewById9 != null) {
						viewById9.setVisibility(View.VISIBLE);
					}
					if (viewById10 != null) {
						viewById10.setVisibility(View.VISIBLE);
					}
					if (textView6 != null) {
						textView6.setText(this.trackInfoDescription);
						textView6.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after layout, restoring the offset saved
						// before recreation.
						final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, Audio38655.this.trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (viewById9 != null) {
						viewById9.setVisibility(View.GONE);
					}
					if (viewById10 != null) {
						viewById10.setVisibility(View.GONE);
					}
					if (textView6 != null) {
						textView6.setVisibility(View.GONE);
					}
				}
			}
		} else if (n == 3) {
			final AudioItem pendingTrackItem = this.pendingTrackItem;
			if (pendingTrackItem != null) {
				if (pendingTrackItem.trackType.isLiveStream()) {
					// A live stream whose URL matches lastUrl skips the network lookup and shows
					// the item with empty data.
					if (this.isNewTrackUrl(pendingTrackItem.uri)) {
						this.pendingTrackItem = pendingTrackItem;
						final Audio38655$16 callback = new Audio38655$16(this, pendingTrackItem);
						final StreamMetadataTask pendingTask = new StreamMetadataTask(callback);
						(this.pendingTask = pendingTask).execute(new String[]{pendingTrackItem.uri});
					} else {
						this.showTrackInfo(pendingTrackItem, TrackData.empty());
					}
				} else {
					this.pendingTrackItem = pendingTrackItem;
					final Audio38655$17 callback = new Audio38655$17(this, pendingTrackItem);
					if (pendingTrackItem.isAsset()) {
						final AssetInfoTask pendingTask2 = new AssetInfoTask(callback);
						this.pendingTask = pendingTask2;
						try {
							String path = pendingTrackItem.uri;
							// A bundled asset is opened under the playlist folder when one is set:
							// folder "q" and uri "a.mp3" open "q/a.mp3".
							final String folder = this.playlist != null ? this.playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								path = folder + "/" + path;
							}
							pendingTask2.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
						} catch (IOException ex) {
							// If the asset cannot be opened, the lookup is abandoned and follow-up
							// work is posted to the UI handler with the item.
							ex.printStackTrace();
							this.pendingTask = null;
							this.pendingTrackItem = null;
							if (this.uiHandler != null) {
								this.uiHandler.post(new Audio38655$18(this, pendingTrackItem));
							}
						}
					} else {
						final UrlMetadataTask pendingTask3 = new UrlMetadataTask(callback);
						(this.pendingTask = pendingTask3).execute(new String[]{pendingTrackItem.uri});
					}
				}
			} else {
				final Handler uiHandler = this.uiHandler;
				if (uiHandler != null) {
					uiHandler.post(new Audio38655$19(this));
				}
			}
		}
	}

	/**
	 * Checks the submenu entries that match the saved shuffle and repeat modes; an unknown repeat
	 * mode checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		final MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			final SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				final MenuItem item2 = subMenu.findItem(
						this.getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item2 != null) {
					item2.setChecked(true);
				}
			}
		}
		final MenuItem item3 = menu.findItem(R.id.repeat_mode);
		if (item3 != null) {
			final SubMenu subMenu2 = item3.getSubMenu();
			if (subMenu2 != null) {
				final Playlist.RepeatMode savedRepeatMode = this.getSavedRepeatMode();

				int n;
				switch (savedRepeatMode) {
					default:
						n = R.id.repeat_mode_off;
						break;
					case ALL_TRACKS:
						n = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						n = R.id.repeat_mode_single;
						break;
					case OFF:
						n = R.id.repeat_mode_off;
						break;
				}
				final MenuItem item4 = subMenu2.findItem(n);
				if (item4 != null) {
					item4.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 are the ones checkStoragePermissionAndSet uses. A grant (0) sets the stored
	 * track as ringtone (type 1), notification (2) or alarm (4); a denial or an empty result does
	 * nothing. The stored request is cleared after every code, including unrelated ones.
	 */
	@Override
	public void onRequestPermissionsResult(final int n, final String[] array, final int[] array2) {
		switch (n) {
			default: {
				super.onRequestPermissionsResult(n, array, array2);
				break;
			}
			case 1: {
				if (array2.length > 0 && array2[0] == 0) {
					this.startSetRingtone(this.pendingRingtoneType, 1);
				}
				break;
			}
			case 2: {
				if (array2.length > 0 && array2[0] == 0) {
					this.startSetRingtone(this.pendingRingtoneType, 2);
				}
				break;
			}
			case 3: {
				if (array2.length > 0 && array2[0] == 0) {
					this.startSetRingtone(this.pendingRingtoneType, 4);
				}
				break;
			}
		}
		this.permissionRequestCode = -1;
		this.pendingRingtoneType = -1;
	}

	/**
	 * When returning to an expandable screen, the manager's last status decides what happens:
	 * EXPANDED expands from resources again, SAVED reloads the JSON with a one-day max age, and
	 * any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdManager.onActivityRestart();
			final PlaylistStatus status = Audio38655_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				this.loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Marks that the activity is being recreated for a configuration change.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.configurationChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the pending lookup, the track-info contents and scroll offset, the menu progress flags
	 * and the status text under the keys that onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(final Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (this.pendingTrackItem != null) {
			bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
		}
		bundle.putString("LastBad7Html", this.lastUrl);
		bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
			if (viewById != null) {
				// The offset is read from the live view only while the dialog should be shown;
				// otherwise no TrackInfoScrollY key is written and onCreate defaults it to 0.
				this.trackInfoScrollY = viewById.getScrollY();
				bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", this.trackInfoTitle);
		bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
		bundle.putString("TrackInfoArtist", this.trackInfoArtist);
		bundle.putString("TrackInfoYear", this.trackInfoYear);
		bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", this.trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", this.progressRunning);
		bundle.putBoolean("NeedRefreshAction", this.needsRefresh);
		bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		bundle.putString("StatusText", this.statusText);
	}

	/**
	 * Binds to the playback service once (the requested flag blocks a repeat until onStop),
	 * registers any receivers not yet registered, and redraws the controls. Registering here and
	 * unregistering in onStop limit the broadcasts to the time the screen is started.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		if (!this.serviceBound && !this.serviceBindRequested) {
			this.serviceBindRequested = true;
			// BIND_AUTO_CREATE creates the service if needed; the START action and player type 0
			// go in the bind intent.
			final Intent intent = new Intent("fr.evdaro.quranmp3.audio.action.START", null, this, AudioService.class);
			intent.putExtra("fr.evdaro.quranmp3.extra.PLAYER_TYPE", 0);
			this.bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
		}
		if (this.audioServiceReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("fr.evdaro.quranmp3.broadcast.STATE_CHANGED");
			intentFilter.addAction("fr.evdaro.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("fr.evdaro.quranmp3.broadcast.POSITION_CHANGED");
			intentFilter.addAction("fr.evdaro.quranmp3.broadcast.TRACK_CHANGED");
			intentFilter.addAction("fr.evdaro.quranmp3.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
			}
		}
		if (this.setRingtoneReceiver == null) {
			final IntentFilter intentFilter2 = new IntentFilter("fr.evdaro.quranmp3.SetRingtoneService.RINGTONE_SET");
			intentFilter2.addAction("fr.evdaro.quranmp3.SetRingtoneService.ERROR");
			intentFilter2.addCategory("android.intent.category.DEFAULT");
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter2);
			}
		}
		if (this.playlistManagerReceiver == null) {
			final IntentFilter intentFilter3 = new IntentFilter("fr.evdaro.quranmp3.Audio38655.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter3.addAction("fr.evdaro.quranmp3.Audio38655.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter3.addAction("fr.evdaro.quranmp3.Audio38655.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter3.addAction("fr.evdaro.quranmp3.Audio38655.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter3.addAction("fr.evdaro.quranmp3.Audio38655.PlaylistManager.broadcast.ERROR");
			intentFilter3.addCategory("android.intent.category.DEFAULT");
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter3);
			}
		}
		// On a cold start this runs before the service connects, so the controls first show the
		// no-track state.
		this.refreshPlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is busy, cancels cache work, unbinds,
	 * unregisters all three receivers, and drops view references so the next start looks them up
	 * again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (this.playlistExpandable && !Audio38655_PlaylistManager.isBusy(this)) {
			this.savePlaylist();
		}
		if (this.cacheUpdateTask != null) {
			this.cacheUpdateTask.cancel(true);
			this.cacheUpdateTask = null;
		}
		if (this.serviceBound) {
			// serviceBindRequested is reset as well, so the next onStart binds again.
			this.unbindService(this.playerConnection);
			this.serviceBound = false;
			this.serviceBindRequested = false;
		}
		if (this.audioServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.setRingtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		this.trackTitleView = null;
		this.seekBar = null;
		this.stopRefreshProgress();
		this.stopBlinking();
	}

	/**
	 * A colour of -1 leaves the controls background unchanged. The second value goes to
	 * applyThemeColors, where -1 means "use the theme".
	 */
	@Override
	protected void onToolbarSwatchReady(final int toolbarColor, final int n) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		this.applyThemeColors(n);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * Null is never treated as new; any other string counts as new unless it equals lastUrl.
	 */
	private boolean isNewTrackUrl(final String s) {
		return s != null && !s.equals(this.lastUrl);
	}

	/**
	 * Empty and null text are ignored; otherwise the one shared toast gets the new text and is
	 * shown again.
	 */
	private void showToast(final String s) {
		if (s != null && s.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(s);
				this.toast.show();
			}
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which value: -1 positive, -2
	 * negative.
	 */
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * Pause is shown only when playback is on and the service holds this playlist, and play is
	 * shown in every other case, so exactly one of the two is visible.
	 */
	private void updatePlayPauseButtons(final boolean b) {
		final boolean showPause = b && this.isPlayingCurrentPlaylist();
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (showPause) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (showPause) {
				this.pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			this.pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Acts on service broadcasts only while the service plays this playlist; otherwise the
	 * controls stay as they are.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (Audio38655.this.isPlayingCurrentPlaylist()) {
				if ("fr.evdaro.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
					final String stringExtra = intent.getStringExtra("fr.evdaro.quranmp3.extra.STATE");
					intent.getIntExtra("fr.evdaro.quranmp3.extra.PLAYER_TYPE", 0);
					// valueOf throws NullPointerException for a missing STATE extra and
					// IllegalArgumentException for an unknown name.
					switch (AudioService.PlaybackState.valueOf(stringExtra)) {
						// Paused shows the play button and makes the time blink.
						case Paused: {
							Audio38655.this.updatePlayPauseButtons(false);
							if (Audio38655.this.blinkTask != null) {
								Audio38655.this.blinkTask.start();
								break;
							}
							break;
						}
						case Playing: {
							Audio38655.this.refreshPlaybackUi();
							Audio38655.this.updatePlayPauseButtons(true);
							Audio38655.this.stopBlinking();
							break;
						}
						// Stopped resets the bar and time. The title is blanked unless it already
						// shows no-track, and onServiceConnected's check uses the same rule.
						case Stopped: {
							if (Audio38655.this.seekBar == null) {
								Audio38655.this.seekBar = (SeekBar) Audio38655.this.findViewById(R.id.seekbar);
							}
							if (Audio38655.this.seekBar != null) {
								Audio38655.this.seekBar.setProgress(0);
							}
							Audio38655.this.setCurrentTimeText("0:00");
							Audio38655.this.updatePlayPauseButtons(false);
							Audio38655.this.stopBlinking();
							if (Audio38655.this.statusText != null && !Audio38655.this.statusText.equals(Audio38655.this.getString(R.string.no_track))) {
								Audio38655.this.setTrackTitle("");
								break;
							}
							break;
						}
						// Preparing shows the coming track's text and the pause button and resets
						// progress to zero.
						case Preparing: {
							if (Audio38655.this.audioService != null) {
								Audio38655.this.setTrackTitle(Audio38655.this.audioService.getNowPlayingText());
							}
							Audio38655.this.updatePlayPauseButtons(true);
							Audio38655.this.stopBlinking();
							if (Audio38655.this.seekBar != null) {
								Audio38655.this.seekBar.setProgress(0);
							}
							Audio38655.this.setCurrentTimeText("0:00");
							break;
						}
						default: {
							break;
						}
					}
					// Every state change redraws the rows so they show the current state.
					final RecyclerView.Adapter adapter = Audio38655.this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("fr.evdaro.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
					if (Audio38655.this.seekBar != null) {
						final int intExtra = intent.getIntExtra("fr.evdaro.quranmp3.extra.SEEK_POSITION", 0);
						Audio38655.this.seekBar.setProgress(intExtra);
						Audio38655.this.setCurrentTimeText(TimeFormatter.format(intExtra));
					}
				} else if ("fr.evdaro.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// An empty text becomes no-track. A non-empty one is blanked while the service
					// is stopped and the title is not already no-track, the same as the Stopped
					// case.
					String stringExtra2 = intent.getStringExtra("fr.evdaro.quranmp3.extra.NOW_PLAYING_TEXT");
					if (stringExtra2 == null || stringExtra2.length() == 0) {
						stringExtra2 = Audio38655.this.getString(R.string.no_track);
					} else if (Audio38655.this.audioService != null && Audio38655.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio38655.this.statusText != null && !Audio38655.this.statusText.equals(
							Audio38655.this.getString(R.string.no_track))) {
						stringExtra2 = "";
					}
					Audio38655.this.setTrackTitle(stringExtra2);
				} else if (!"fr.evdaro.quranmp3.broadcast.TRACK_CHANGED".equals(action)) {
					if ("fr.evdaro.quranmp3.broadcast.ERROR".equals(action)) {
						final String stringExtra3 = intent.getStringExtra("fr.evdaro.quranmp3.extra.ERROR_MESSAGE");
						if (stringExtra3 != null) {
							Audio38655.this.setTrackTitle(stringExtra3);
						}
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!"fr.evdaro.quranmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"fr.evdaro.quranmp3.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * LOADED and EXPANDED take the manager's shared playlist with the saved modes, sync it into
	 * the service, redraw, and attach it to the service only if the service had no playlist or the
	 * same one. NOT_LOADED falls back to expanding from resources, and an ERROR with
	 * ERROR_EXPANDING stops the progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			boolean attachToService = true;
			if ("fr.evdaro.quranmp3.Audio38655.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// attachToService is decided before the playlist field is replaced, so it compares
				// against the old playlist.
				if (Audio38655.this.audioService == null
						|| Audio38655.this.audioService.getPlaylist() != null && !Audio38655.this.audioService.getPlaylist().isSamePlaylist(Audio38655.this.playlist)) {
					attachToService = false;
				}
				final Playlist.RepeatMode repeatMode = Audio38655.this.getSavedRepeatMode();
				final Playlist.ShuffleMode shuffleMode = Audio38655.this.getSavedShuffleMode();
				final Playlist loaded = Audio38655_PlaylistManager.getSharedPlaylist();
				if (loaded != null) {
					Audio38655.this.playlist = loaded;
					Audio38655.this.playlist.repeatMode = repeatMode;
					Audio38655.this.playlist.shuffleMode = shuffleMode;
					Audio38655.this.syncServicePlaylist(Audio38655.this.playlist);
					Audio38655.this.refreshPlaylistView();
					Audio38655.this.updateShuffleIndicator(Audio38655.this.getSavedShuffleMode());
					Audio38655.this.updateRepeatIndicator(Audio38655.this.getSavedRepeatMode());
					// A loaded playlist is saved back at once; an expanded one was requested with
					// SAVE_AFTER_EXPANDING.
					Audio38655.this.savePlaylist();
					if (attachToService) {
						// audioService is not null here, because attachToService was set false
						// when it was null at the check.
						Audio38655.this.audioService.setPlaylist(Audio38655.this.playlist);
						Audio38655.this.audioService.retryCount = 0;
					}
					Audio38655.this.refreshPlaybackUi();
					if (Audio38655.this.audioService != null && Audio38655.this.isPlayingCurrentPlaylist()
							&& Audio38655.this.audioService.getState() == AudioService.PlaybackState.Paused) {
						if (Audio38655.this.blinkTask != null) {
							Audio38655.this.blinkTask.start();
						}
					}
				}
				return;
			}
			if ("fr.evdaro.quranmp3.Audio38655.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				Audio38655.this.expandPlaylist();
				return;
			}
			if ("fr.evdaro.quranmp3.Audio38655.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (Audio38655.this.audioService == null
						|| Audio38655.this.audioService.getPlaylist() != null && !Audio38655.this.audioService.getPlaylist().isSamePlaylist(Audio38655.this.playlist)) {
					attachToService = false;
				}
				final Playlist.RepeatMode repeatMode = Audio38655.this.getSavedRepeatMode();
				final Playlist.ShuffleMode shuffleMode = Audio38655.this.getSavedShuffleMode();
				final Playlist expanded = Audio38655_PlaylistManager.getSharedPlaylist();
				if (expanded != null) {
					Audio38655.this.playlist = expanded;
					Audio38655.this.playlist.repeatMode = repeatMode;
					Audio38655.this.playlist.shuffleMode = shuffleMode;
					Audio38655.this.syncServicePlaylist(Audio38655.this.playlist);
					Audio38655.this.refreshPlaylistView();
					Audio38655.this.updateShuffleIndicator(Audio38655.this.getSavedShuffleMode());
					Audio38655.this.updateRepeatIndicator(Audio38655.this.getSavedRepeatMode());
					if (attachToService) {
						Audio38655.this.audioService.setPlaylist(Audio38655.this.playlist);
						Audio38655.this.audioService.retryCount = 0;
					}
				}
				// Progress stops even when no playlist came back.
				Audio38655.this.stopRefreshProgress();
				return;
			}
			// Only an ERROR with a status extra is examined; PLAYLIST_SAVED needs no work.
			if (!"fr.evdaro.quranmp3.Audio38655.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "fr.evdaro.quranmp3.Audio38655.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String stringExtra = intent.getStringExtra("fr.evdaro.quranmp3.PlaylistManager.extra.STATUS");
				if (stringExtra != null) {
					switch (PlaylistStatus.valueOf(stringExtra)) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							Audio38655.this.stopRefreshProgress();
							return;
						default:
							return;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	/**
	 * Brings the cache service's records in line with the playlist on a background thread. Records
	 * marked cached whose file is gone are unmarked, downloaded records are marked cached or reset
	 * to NONE, queued items are queued again when auto-download is on, and with a service the
	 * current track's record follows its play state. onPostExecute redraws the rows when anything
	 * changed.
	 */
	final class CacheUpdateTask extends AsyncTask {
		/**
		 * Must be set before execute; doInBackground reads the activity's fields from the worker
		 * thread.
		 */
		Audio38655 owner;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(final Object o) {
			// Unboxes the Boolean from doInBackground; skipped after cancellation or when the list
			// view is gone.
			if (!this.isCancelled() && (boolean) o && this.owner.recyclerView != null) {
				final RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final Object doInBackground(final Object[] array) {
			final Playlist playlist = this.owner.playlist;
			boolean changed = false;
			if (playlist != null && this.owner.audioCacheService != null) {
				final boolean storageAvailable = CachePolicy.isStorageAvailable();
				final boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
				if (this.owner.audioService != null) {
					final boolean samePlaylist = this.owner.playlist.isSamePlaylist(this.owner.audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() is used, so no
					// row matches as current.
					final AudioItem currentItem = samePlaylist ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
					final int count = this.owner.playlist.size();
					for (int n = 0; n < count && !this.isCancelled(); n++) {
						final AudioItem item = this.owner.playlist.getItem(n);
						if (item != null) {
							final String uri = item.uri;
							final boolean isCurrent = item.matches(currentItem);
							if (this.owner.audioCacheService.contains(uri)) {
								final CacheItem cacheItem = this.owner.audioCacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									// A record marked cached is unmarked when storage is
									// unavailable or its file is missing.
									if (!(storageAvailable && Audio38655.fileExistsInCache(this.owner, cacheItem.fileName))) {
										this.owner.audioCacheService.setCached(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && Audio38655.fileExistsInCache(this.owner, cacheItem.fileName)) {
										this.owner.audioCacheService.setCached(uri, true);
									} else {
										this.owner.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								final CacheItem.CacheState state = cacheItem.state;
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.trackType.isLiveStream()) {
										this.owner.audioCacheService.queueDownload(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!samePlaylist || !isCurrent)) {
									// A record still marked PLAYING or STREAMING for a row that is
									// not the service's current track is set to STOPPED.
									this.owner.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current row's record follows the service: STREAMING or PLAYING
							// while playing, PAUSED when paused, and unchanged when stopped or
							// preparing.
							if (samePlaylist && isCurrent) {
								CacheItem.CacheState playState;
								if (this.owner.audioService.isPlaying()) {
									if (this.owner.audioService.isStreaming()) {
										playState = CacheItem.CacheState.STREAMING;
									} else {
										playState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!this.owner.audioService.isPaused()) {
										continue;
									}
									playState = CacheItem.CacheState.PAUSED;
								}
								this.owner.audioCacheService.setState(uri, playState);
								changed = true;
							}
						}
					}
				} else {
					// Without a service, only the cached flags are reconciled; play states are
					// left as they are.
					final int count = this.owner.playlist.size();
					for (int n = 0; n < count && !this.isCancelled(); n++) {
						final AudioItem item = this.owner.playlist.getItem(n);
						if (item != null) {
							final String uri = item.uri;
							if (this.owner.audioCacheService.contains(uri)) {
								final CacheItem cacheItem = this.owner.audioCacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									if (storageAvailable && Audio38655.fileExistsInCache(this.owner, cacheItem.fileName)) {
										continue;
									}
									this.owner.audioCacheService.setCached(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && Audio38655.fileExistsInCache(this.owner, cacheItem.fileName)) {
										this.owner.audioCacheService.setCached(uri, true);
									} else {
										this.owner.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (this.owner.playlist != null) {
				final AudioCacheService service = this.owner.audioCacheService;
			}
			// Boxed, because AsyncTask's result type here is Object.
			return new Boolean(changed);
		}
	}
}
