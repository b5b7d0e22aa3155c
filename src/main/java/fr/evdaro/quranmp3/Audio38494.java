/*
 * Drives an audio player screen: a scrolling playlist with play, pause, previous, next, shuffle
 * and repeat controls. Playback runs in a bound AudioService, and the screen learns of state,
 * position, title and error changes through local broadcasts. The playlist is either built
 * straight from resource arrays or loaded, expanded and saved through the
 * Audio38494_PlaylistManager service, which hands results back through a static "last playlist"
 * plus a broadcast. A per-track context menu sets ringtone, notification or alarm sounds after
 * permission checks, shares text, drives AudioCacheService downloads and opens a track-info dialog
 * whose data comes from background tasks. Shuffle and repeat choices persist in SharedPreferences.
 * onCreate builds or requests the playlist, onStart binds the service and registers receivers, and
 * onStop saves and undoes both.
 */
package fr.evdaro.quranmp3;

import android.Manifest;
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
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
 * The activity is its own listener for the control buttons, row clicks and row context menus, so
 * every user action lands in onClick, onItemClick or onContextItemSelected below.
 */
public class Audio38494 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Dialog ids for the managed-dialog calls showDialog and removeDialog; onCreateDialog and
	 * onPrepareDialog switch on these same values.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO_PROGRESS = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume a
	 * ringtone-style request that was waiting for that permission.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

	int themeResId = -1;
	/**
	 * Which sound action (a ContextMenuActions value) is waiting for a permission; -1 means none,
	 * and every result path resets it to -1.
	 */
	private int permissionRequestCode = -1;
	/**
	 * Playlist position paired with permissionRequestCode; also -1 when nothing waits.
	 */
	private int pendingTrackIndex = -1;
    private int toolbarColor;
    /**
     * Starting tint for the player controls and indicators; applyToolbarTheme replaces it, and
     * inactiveColor, during onCreate.
     */
    private int accentColor = -536870913;
    private int inactiveColor = -536870913;
    private static boolean sharedFlag = true;
	/**
	 * When set, the first track is played once the service and playlist are both ready; onCreate
	 * clears it, and updateAdapter or onServiceConnected consumes it.
	 */
	private boolean restorePlayPending;
	/**
	 * Track to start from the launching intent's "AutoPlayTrack" extra, -1 for none; read only on
	 * first creation and reset to -1 once used.
	 */
	private int autoPlayTrack = -1;
	private Playlist playlist;
    /**
     * Static, so one helper instance serves every instance of this activity; isParentReachable
     * asks it about up-navigation.
     */
    private static AndromoActivity.ActivityHelper navigationHelper = new AndromoActivity.ActivityHelper();
	/**
	 * True when the resource track list must go through the playlist manager's expand step; saved
	 * in the instance state so recreation skips recomputing it while the manager is busy.
	 */
	private boolean playlistExpandable;
	/**
	 * Values serve as context-menu group ids while the item id carries the track position.
	 * RINGTONE, NOTIFICATION_SOUND and ALARM_SOUND double as storage-permission request codes read
	 * back in onRequestPermissionsResult.
	 */
	private static class ContextMenuActions {
		public final static int TRACK_INFO = 6;
		public final static int RINGTONE = 1;
		public final static int NOTIFICATION_SOUND = 2;
		public final static int ALARM_SOUND = 3;
		public final static int SHARE = 4;
		public final static int DOWNLOAD_AND_PLAY = 11;
		public final static int DOWNLOAD = 12;
		public final static int CANCEL_DOWNLOAD = 13;
		public final static int PLAY_NOW = 14;
		public final static int PLAY = 15;
		public final static int PAUSE = 16;
		public final static int STOP = 17;
		public final static int RESET_POSITION = 18;
		public final static int DELETE_DOWNLOAD = 19;
	}
	/**
	 * Set when the binding connects; onDestroy nulls it, and almost every control path checks it
	 * first.
	 */
	private AudioService audioService;
	/**
	 * serviceBinding is raised before bindService so onStart does not bind a second time while a
	 * connection is still pending; onStop clears both flags after unbinding.
	 */
	private boolean serviceBound = false, serviceBinding = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareInMenu = true;
	/**
	 * Bound cache service; when null, download and delete requests fall back to starting
	 * AudioCacheService with an intent.
	 */
	private AudioCacheService cacheService;
	private CacheHandle playlistCacheInfo;
	/**
	 * Last text put in the track-title slot, saved across recreation; several paths compare it to
	 * the no_track string to decide whether to overwrite or blank the title.
	 */
	private String statusText;
	private boolean cacheBound;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Created on the thread that builds the activity, so runnables posted here run there; used to
	 * move dialog changes out of task callbacks and dialog preparation.
	 */
	private final Handler handler = new Handler();
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Display rotation captured in onCreate.
	 */
	private int displayRotation = -1;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Listens for the two SetRingtoneService actions registered in onStart; neither branch changes
	 * any state here.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("fr.evdaro.quranmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("fr.evdaro.quranmp3.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	/**
	 * Turns AudioService broadcasts into updates of the title, seek bar, time labels, buttons and
	 * list rows.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts are dropped entirely unless the bound service is working on this screen's
			// playlist, so another playlist's playback never alters these controls.
			if (! isPlayingPlaylist() )
				return;

			// The STATE extra carries the enum constant's name as a string.
			if ("fr.evdaro.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent
						.getStringExtra("fr.evdaro.quranmp3.extra.STATE");
				intent.getIntExtra("fr.evdaro.quranmp3.extra.PLAYER_TYPE", 0);
				// The string must name a PlaybackState constant exactly; Enum.valueOf throws for
				// an unknown name or a null string.
				AudioService.PlaybackState state = AudioService.PlaybackState
						.valueOf(stateStr);

				switch (state) {
					// A new track is loading: show its title, show the pause button, stop any
					// blinking and reset the position display to zero.
					case Preparing : {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						hideTrackTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
					}
					break;
					// refreshPlayerState reads duration and position from the service and restarts
					// the once-a-second progress updater.
					case Playing : {
						refreshPlayerState();
						updatePlayPauseButtons(true);
						hideTrackTitleBlink();
					}
					break;
					// Paused: the current-time label starts blinking until hideTrackTitleBlink
					// stops it.
					case Paused : {
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
					break;
					case Stopped : {
						// onStop nulls seekBar, so a Stopped broadcast arriving afterwards finds
						// it again before resetting it.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						hideTrackTitleBlink();
						// The title is blanked only when it shows something other than the
						// no_track text, so that placeholder survives a stop.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
					}
					break;
				}
				// Every state change redraws all rows so each row can reflect the new playback
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("fr.evdaro.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra(
							"fr.evdaro.quranmp3.extra.SEEK_POSITION", 0);

					// The extra is in the same units the seek bar uses, since it goes straight
					// into setProgress and TimeFormatter.
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("fr.evdaro.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent
						.getStringExtra("fr.evdaro.quranmp3.extra.NOW_PLAYING_TEXT");
				// Empty or missing text becomes the no_track placeholder; a non-empty text is
				// blanked instead when the service is stopped and the title does not already show
				// the placeholder.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					if (audioService != null
							&& audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("fr.evdaro.quranmp3.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("fr.evdaro.quranmp3.broadcast.ERROR".equals(action)) {
				// Errors reuse the title slot; a broadcast without a message leaves the title
				// unchanged.
				String errorMessage = intent
						.getStringExtra("fr.evdaro.quranmp3.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}
	/**
	 * Receives the playlist manager's results; the loaded or expanded playlist itself is not in
	 * the intent but is fetched from Audio38494_PlaylistManager.getLastPlaylist().
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			boolean isPlaying;
			Playlist handle;
			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode shuffleMode;
			if ("fr.evdaro.quranmp3.Audio38494.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// True when a service is bound and its playlist is either null or the same
				// playlist as ours. Traced: no service gives false, service playlist null gives
				// true, same playlist gives true, different playlist gives false.
				isPlaying = ! (audioService == null || audioService.getPlaylist() != null
						&& ! audioService.getPlaylist().isSamePlaylist(playlist));
				repeatMode = getSavedRepeatMode();
				shuffleMode = getSavedPlaylistMode();
				// A null handle means nothing usable was published, and the screen then keeps its
				// current playlist.
				handle = Audio38494_PlaylistManager.getLastPlaylist();
				if (handle != null) {
					playlist = handle;
					// The saved shuffle and repeat choices override whatever modes the loaded
					// playlist carried.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// mergePlaylist copies the service's current track and state into the new
					// object and hands it to the service; then the list is rebuilt.
					mergePlaylist(playlist);
					updateAdapter();
					updateShuffleIndicator(getSavedPlaylistMode());
					updateRepeatIndicator(getSavedRepeatMode());
					// A freshly loaded playlist is written back right away; the expanded branch
					// below does not save, since its request already asked the manager to save
					// after expanding.
					savePlaylist();
					// When the service was on this playlist, or on none, it is switched to the new
					// object from the start position.
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlayerState();
					// A playlist that loads while playback is paused resumes the paused blink of
					// the time label.
					if (audioService != null && isPlayingPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			} else if ("fr.evdaro.quranmp3.Audio38494.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No stored playlist could be loaded, so it is rebuilt from the resource arrays
				// through the expand request.
				expandPlaylist();
			} else if ("fr.evdaro.quranmp3.Audio38494.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same adoption steps as PLAYLIST_LOADED, without the save and the player refresh.
				isPlaying = ! (audioService == null || audioService.getPlaylist() != null
						&& ! audioService.getPlaylist().isSamePlaylist(playlist));
				repeatMode = getSavedRepeatMode();
				shuffleMode = getSavedPlaylistMode();
				handle = Audio38494_PlaylistManager.getLastPlaylist();
				if (handle != null) {
					playlist = handle;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaylist(playlist);
					updateAdapter();
					updateShuffleIndicator(getSavedPlaylistMode());
					updateRepeatIndicator(getSavedRepeatMode());
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The refresh spinner stops after an expand result even when no playlist was
				// handed back.
				cancelRefreshAnimation();
			} else if ("fr.evdaro.quranmp3.Audio38494.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("fr.evdaro.quranmp3.Audio38494.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra names a PlaylistStatus constant; of the error codes only
				// ERROR_EXPANDING changes anything, stopping the refresh spinner.
				String codeString = intent.getStringExtra("fr.evdaro.quranmp3.PlaylistManager.extra.STATUS");
				if (codeString != null) {
					PlaylistStatus code = PlaylistStatus.valueOf(codeString);
					switch (code) {
						case ERROR_LOADING : {
						}
						break;
						case ERROR_SAVING : {
						}
						break;
						case ERROR_EXPANDING : {
							cancelRefreshAnimation();
						}
						break;
					}
				}
			}
		}
	}
	/**
	 * Text shown by the track-info dialog; filled by fillTrackInfo, read by onPrepareDialog and
	 * saved in onSaveInstanceState so the dialog survives recreation.
	 */
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoDescription;
	String trackInfoShoutcast;
	String trackInfoTitle;
	String trackInfoYear;
	int trackInfoScrollY;
	/**
	 * Item whose track info is being fetched; non-null while the progress dialog is up, and saved
	 * as a Parcelable so a recreated activity can fetch again.
	 */
	AudioItem pendingInfoItem;
	TrackInfoTask asyncTask;
	/**
	 * URL of the last live stream whose status page gave no data; isNewBadHtml uses it to skip
	 * refetching that same stream. Volatile because task callbacks write it.
	 */
	volatile String lastBadHtml;
	private View trackInfoView;
	/**
	 * Raised only while the activity hands off a retained instance for a configuration change, and
	 * cleared again in onPause.
	 */
	private boolean retainingConfig;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton, pauseButton;
	private Toast toast = null;
    private CacheSyncTask cacheTask;
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh-spinner request made before the refresh menu item existed;
	 * onCreateOptionsMenu starts the spinner when it sees this flag.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item; set when the playlist is expandable.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Connection to AudioService: on connect it shows the current state, reconciles which playlist
	 * object the service and screen share, and performs any pending auto-play.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder iBinder) {
			// The binder must be a ServiceBinder; its serviceReference.get() returns the service,
			// and that result can be null.
			ServiceBinder binder = (ServiceBinder) iBinder;

			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			refreshPlayerState();
			// Reconnecting to a paused service playing this playlist restarts the time-label
			// blink.
			if (audioService != null && isPlayingPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				// An empty service takes our playlist without auto-starting.
				if (serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
				} else if (playlist.isSamePlaylist(serviceList)) {
					// When the service already holds the same playlist, the screen adopts the
					// service's object so both share one current index and state, and the adapter
					// is pointed at it.
					playlist = serviceList;
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(serviceList);
					}
				}

				// A track from the launch intent wins over restorePlayPending; both are cleared so
				// the play happens only once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					restorePlayPending = false;
				} else if (restorePlayPending) {
					playTrack(0);
					restorePlayPending = false;
				}
			}
			updateShuffleIndicator(getSavedPlaylistMode());
			updateRepeatIndicator(getSavedRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Only the flag drops; audioService stays set until onDestroy.
			serviceBound = false;
		}
	};
	/**
	 * Connection to AudioCacheService; on connect it loads the general audio cache and this
	 * playlist's cache file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder iBinder) {
			ServiceBinder binder = (ServiceBinder) iBinder;

			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;

            cacheService.loadCache("audio_cache.dat");
            cacheService.loadPlaylistCache("Audio38494_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			// Cache info for the playlist belongs to the connection and is discarded with it.
			playlistCacheInfo = null;
		}
	};
	/**
	 * Each tick flips the current-time label between visible and invisible; started on pause,
	 * stopped by hideTrackTitleBlink and onStop.
	 */
	private Blinker blinkTimer = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = ! blinkVisible;
			}
		}
	});
	/**
	 * Starts false, so the first tick hides the label and the next one shows it.
	 */
	private boolean blinkVisible = false;
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	/**
	 * Moves the seek bar and time label to the service's position, then schedules itself again
	 * 1000 ms later while the service keeps playing; once playback stops the chain ends.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getCurrentPosition();
					// A position of -1 means none is known, and the label shows 0:00.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	/**
	 * Returning from the system write-settings screen: if the permission is now held, the
	 * remembered sound request continues into the storage check; otherwise the pending request is
	 * dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
					ensureStorageAndSetSound(permissionRequestCode, pendingTrackIndex);
				}
			} else {
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	/**
	 * Handles the transport buttons and the two mode indicators; play, pause and stop go to the
	 * service as start commands rather than direct calls.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					// The service is switched to this playlist before the play command, which then
					// names the playlist's current index, or 0 without a playlist.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					intent.putExtra("fr.evdaro.quranmp3.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("fr.evdaro.quranmp3.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.prev) {
				// When the service is on this playlist, previous is sent to it; otherwise only the
				// local playlist cursor moves and the rows redraw, without starting playback.
				boolean playing = isPlayingPlaylist();
				if (playing) {
					Intent intent = new Intent(audioService.getPreviousAction(), null,
							this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.next) {
				boolean playing = isPlayingPlaylist();
				if (playing) {
					Intent intent = new Intent(audioService.getNextAction(), null,
							this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the saved choice
				// rather than the playlist's own field.
				Playlist.ShuffleMode newMode;
				String message;
				Playlist.ShuffleMode mode = getSavedPlaylistMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					newMode = Playlist.ShuffleMode.SHUFFLE;
					message = getString(R.string.audio_shuffle_is_on);
				} else {
					newMode = Playlist.ShuffleMode.SEQUENTIAL;
					message = getString(R.string.audio_shuffle_is_off);
				}
				setPlaylistMode(newMode, message);
			} else if (viewId == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getSavedRepeatMode();
				String message;

				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; an unknown
				// mode leaves everything unchanged.
				switch (mode) {
					case OFF : {
						mode = Playlist.RepeatMode.ONE_TRACK;
						message = getString(R.string.repeating_current_song);
					}
					break;
					case ONE_TRACK : {
						mode = Playlist.RepeatMode.ALL_TRACKS;
						message = getString(R.string.repeating_all_songs);
					}
					break;
					case ALL_TRACKS : {
						mode = Playlist.RepeatMode.OFF;
						message = getString(R.string.repeat_is_off);
					}
					break;
					default : {
						return;
					}
				}
				setRepeatMode(mode, message);
			}
		}
	}
	/**
	 * A row tap plays that row; negative positions are ignored.
	 */
	@Override
	public final void onItemClick(int index) {
		if (index < 0)
			return;

		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}
	/**
	 * Each entry is added with the action as group id and the row position as item id, which is
	 * how onContextItemSelected recovers both.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Nothing is added for an invalid position, so the menu then stays empty.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(ContextMenuActions.TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry appears only on devices that report telephony.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(ContextMenuActions.RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(ContextMenuActions.NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(ContextMenuActions.ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(ContextMenuActions.SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track position set in onCreateItemContextMenu; -1 is treated as not
		// ours and passed to the base class.
		int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			int actionId = item.getGroupId();
			// TRACK_INFO takes the separate path below, which shows a progress dialog while info
			// is fetched.
			if (actionId != ContextMenuActions.TRACK_INFO) {
				boolean logEvent = false;
				switch (actionId) {
					// Sound actions need write-settings first; without it the request is stored
					// and the system screen is offered, and onActivityResult resumes it.
					case ContextMenuActions.RINGTONE : {
						if (ringtoneEnabled) {
							if (canWriteSettings()) {
								ensureStorageAndSetSound(ContextMenuActions.RINGTONE, trackIndex);
							} else {
								requestWriteSettings(ContextMenuActions.RINGTONE, trackIndex);
							}
						}
					}
					break;
                    case ContextMenuActions.NOTIFICATION_SOUND : {
						if (notificationEnabled) {
							if (canWriteSettings()) {
								ensureStorageAndSetSound(ContextMenuActions.NOTIFICATION_SOUND, trackIndex);
							} else {
								requestWriteSettings(ContextMenuActions.NOTIFICATION_SOUND, trackIndex);
							}
						}
                    }
					break;
					case ContextMenuActions.ALARM_SOUND : {
						if (alarmEnabled) {
							if (canWriteSettings()) {
								ensureStorageAndSetSound(ContextMenuActions.ALARM_SOUND, trackIndex);
							} else {
								requestWriteSettings(ContextMenuActions.ALARM_SOUND, trackIndex);
							}
						}
					}
					break;
					// Shares plain text built from the track's title, details and link, falling
					// back to the app name when that text is empty.
					case ContextMenuActions.SHARE : {
						if (shareEnabled) {
							Intent intent = null;

							if (playlist != null) {
								AudioItem item2 = playlist.getItem(trackIndex);
								if (item2 != null) {
									String description = buildListeningText(item2);
									if (description.length() == 0) {
										description = getString(R.string.listening_to, AppUtils.getAppName(this, themeResId));
									}
									intent = new Intent(Intent.ACTION_SEND);
									intent.setType("text/plain");
									intent.putExtra(Intent.EXTRA_TEXT, description);
								} else {
									Toast.makeText(this, R.string.error_could_not_get_selected_item,
											Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(this, R.string.error_no_playlist,
										Toast.LENGTH_LONG).show();
							}
							if (intent != null) {
								startActivity(intent);
							}
						}
					}
					break;
					// Builds a play intent for this track, wraps it in a PendingIntent and gives
					// it to the cache service, which can start playback when the download
					// completes.
					case ContextMenuActions.DOWNLOAD_AND_PLAY : {
						if (playlist != null) {
							AudioItem item2 = playlist.getItem(trackIndex);
							// Only items that can be cached and are not live streams take part;
							// others are ignored silently.
							if (item2 != null && item2.isCacheable() && ! item2.type.isLiveStream()) {
								// Each PendingIntent gets a fresh request code from
								// IdGenerator.next() so the platform does not match it with an
								// earlier PendingIntent and reuse that one.
								int requestCode = IdGenerator.next();
								Playlist localPlaylist = playlist;
								String localTrackTitle = item2.title;
								Intent localIntent = new Intent("fr.evdaro.quranmp3.audio.action.PLAY",
										null, this, AudioService.class);

								localIntent.putExtra("fr.evdaro.quranmp3.extra.TRACK_INDEX", trackIndex);
								localIntent.putExtra("fr.evdaro.quranmp3.extra.PLAYER_TYPE", 0);
								if (localPlaylist != null) {
									localIntent.putExtra("fr.evdaro.quranmp3.extra.PLAYLIST_ID", localPlaylist.id);
								}
								// The prefix and the nested load intent let the play command find
								// and reload this screen's playlist from Audio38494_playlist.json.
								localIntent.putExtra("fr.evdaro.quranmp3.extra.PLAYLIST_MANAGER_PREFIX", Audio38494_PlaylistManager.getPrefix());

								if (localTrackTitle != null && ! localTrackTitle.isEmpty()) {
									localIntent.putExtra("fr.evdaro.quranmp3.extra.TITLE", localTrackTitle);
								}
								Intent playlistIntent = Audio38494_PlaylistManager.buildLoadIntent(this, "Audio38494_playlist.json");
								localIntent.putExtra("fr.evdaro.quranmp3.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));
								PendingIntent localPendingIntent = PendingIntent.getService(this, requestCode,
										localIntent, 0);

								if (localPendingIntent != null) {
									// With the cache service unbound the same download is
									// requested by starting the service with DOWNLOAD, AUTOPLAY
									// true and the play PendingIntent.
									if (cacheService != null) {
										cacheService.downloadAndPlay(item2.uri, false, true, localPendingIntent);
									} else {
										Intent intent2 = new Intent("fr.evdaro.quranmp3.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(), AudioCacheService.class);

										intent2.putExtra("fr.evdaro.quranmp3.extra.FROM_URI",
												item2.uri);
										intent2.putExtra("fr.evdaro.quranmp3.extra.AUTOPLAY", true);
										intent2.putExtra("fr.evdaro.quranmp3.extra.AUTOPLAY_INTENT", localPendingIntent);
										startService(intent2);
									}
									logEvent = true;
								} else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service,
											Toast.LENGTH_LONG).show();
								}
							}
						}
					}
					break;
                    case ContextMenuActions.DOWNLOAD : {
						if (playlist != null) {
							AudioItem item2 = playlist.getItem(trackIndex);
							// Plain download: same filters as above, but with AUTOPLAY false and
							// no play intent.
							if (item2 != null && item2.isCacheable() && ! item2.type.isLiveStream()) {
								if (cacheService != null) {
									cacheService.download(item2.uri);
								} else {
									Intent intent2 = new Intent("fr.evdaro.quranmp3.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);

									intent2.putExtra("fr.evdaro.quranmp3.extra.FROM_URI",
											item2.uri);
									intent2.putExtra("fr.evdaro.quranmp3.extra.AUTOPLAY", false);
									startService(intent2);
								}
							}
						}
					}
					break;
					// Cancelling works only through the bound cache service; without it the action
					// does nothing.
					case ContextMenuActions.CANCEL_DOWNLOAD : {
						if (playlist != null && cacheService != null) {
							AudioItem item2 = playlist.getItem(trackIndex);
							if (item2 != null) {
								cacheService.cancelDownload(item2.uri);
							}
						}
					}
					break;
					// PLAY_NOW and PLAY share one path.
					case ContextMenuActions.PLAY_NOW :
                    case ContextMenuActions.PLAY : {
						playTrack(trackIndex);
						logEvent = true;
                    }
                    break;
					// Pause is sent only when the service is on this playlist and the chosen row
					// is its current track; any other row leaves playback alone.
					case ContextMenuActions.PAUSE : {
						boolean playing = audioService != null;
						if (playing) {
							playing = playlist != null;
							if (playing)
								playing = playlist.isSamePlaylist(audioService.getPlaylist());
						}
						if (playing) {
							playing = playlist.isCurrent(trackIndex);
						}
						if (playing) {
							audioService.startPosition = 0;
							audioService.setAutoStart(false);

							Intent intent2 = new Intent(audioService.getPauseAction(), null,
									this, audioService.getClass());
							startService(intent2);
						}
					}
					break;
					// Same guard as PAUSE, then a stop command.
					case ContextMenuActions.STOP : {
						boolean playing = audioService != null;
						if (playing) {
							playing = playlist != null;
							if (playing)
								playing = playlist.isSamePlaylist(audioService.getPlaylist());
						}
						if (playing) {
							playing = playlist.isCurrent(trackIndex);
						}
						if (playing) {
							audioService.startPosition = 0;
							audioService.setAutoStart(false);

							Intent intent2 = new Intent(audioService.getStopAction(), null,
									this, audioService.getClass());
							startService(intent2);
						}
					}
					break;
					// For the service's current track this seeks to 0 and clears the stored
					// position; for any other track only the cache service's stored position is
					// cleared. Rows redraw only when something changed.
					case ContextMenuActions.RESET_POSITION : {
						if (audioService != null && playlist != null) {
							boolean changed;
							if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
								audioService.startPosition = 0;
								audioService.setAutoStart(false);
								audioService.seekTo(0);

								if (cacheService != null) {
									cacheService.setPlaybackPosition(playlist.getUri(trackIndex), 0);
								}
								changed = true;
							} else if (cacheService != null) {
								cacheService.setPlaybackPosition(playlist.getUri(trackIndex), 0);
								changed = true;
							} else {
								changed = false;
							}
							if (changed) {
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
					}
					break;
					// Deletes the cached file, directly when bound, otherwise through a DELETE
					// intent to AudioCacheService.
					case ContextMenuActions.DELETE_DOWNLOAD : {
						if (playlist != null) {
							AudioItem item2 = playlist.getItem(trackIndex);
							if (item2 != null) {
								if (cacheService != null) {
									cacheService.deleteCachedFile(item2.uri);
								} else {
									Intent intent = new Intent("fr.evdaro.quranmp3.AudioCache.action.DELETE",
											null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("fr.evdaro.quranmp3.extra.FROM_URI",
                                            item2.uri);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
					default : {
						return super.onContextItemSelected(item);
					}
				}
				// Only the play and download-and-play actions set logEvent.
				if (logEvent) {
					getEventName();
					getActivityTitleForAnalytics();
				}
				return true;
			} else {
				// Track info: remember the item and show the progress dialog; onPrepareDialog
				// starts the fetch for pendingInfoItem.
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(trackIndex);
					if (item2 != null) {
						item2.type.isLiveStream();
						pendingInfoItem = item2;
						showDialog(DIALOG_GET_TRACK_INFO_PROGRESS);
					}
				}
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio38494_activity_title);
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
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	/**
	 * Whether up-navigation is offered is left to the shared static helper.
	 */
	@Override
	protected boolean isParentReachable() {
		return navigationHelper.canNavigateToParent(this, "material");
	}
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	/**
	 * Builds the screen: inflates the controls, wires the buttons, sets up the list, restores
	 * saved state, and then either builds the playlist directly or asks the playlist manager for
	 * it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio38494_activity_title);

        // The controls come from a ViewStub; when inflation yields no view the stub is hidden.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id that the inflated layout's root already has.
			musicControlsStub.setInflatedId(View.NO_ID);
			View musicControlsView = musicControlsStub.inflate();
			if (musicControlsView == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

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
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        // The list uses a vertical LinearLayoutManager; the adapter is attached later by
        // updateAdapter.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		// themeResId is resolved once and then reused for app-name lookups.
		if (themeResId == -1) {
			themeResId = AppUtils.getThemeResId(this);
		}

		boolean restoringTrackInfo;

		// Restores track-info text, title, refresh flags and the expandable flag; a non-null
		// GettingTrackInfo item counts as restoring track info as well.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			// The keys here must match those written in onSaveInstanceState, including
			// "LastBad7Html".
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingInfoItem != null) {
				restoringTrackInfo = true;
			}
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
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}
		Intent intent = getIntent();
		// Launch extras are read only on first creation, so a rotation does not start a track a
		// second time.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
		}
		restorePlayPending = false;

		// When the manager is idle, an expandable list is loaded from Audio38494_playlist.json;
		// otherwise the playlist is built straight from the four resource arrays.
		if (! Audio38494_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio38494_track_types,
					R.array.Audio38494_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Passes a maximum age of 86400000 ms, one day, or 0 while a track-info dialog is
				// shown or being restored.
				startPlaylistLoad(! showingTrackInfo && ! restoringTrackInfo ? 86400000L : 0L);
			} else {
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.path = "Audio38494/playlist_335788_62321_38494";
				Playlist.Builder resourceBuilder = builder.fromResources(this, R.array.Audio38494_track_files,
						R.array.Audio38494_track_titles,
						R.array.Audio38494_track_descriptions,
						R.array.Audio38494_track_types);
				// The id is this class's name, and isSamePlaylist comparisons elsewhere rely on
				// playlists from this screen sharing it.
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getSavedPlaylistMode();
				resourceBuilder.repeatMode = getSavedRepeatMode();
				resourceBuilder.id = getClass().getName();
				this.playlist = resourceBuilder.build();
				updateAdapter();
			}
		} else {
			// While the manager is busy nothing is requested; the expandable flag is computed only
			// on first creation, since the saved state already holds it.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio38494_track_types,
						R.array.Audio38494_track_files);
			}
			// An expand already in progress shows the refresh spinner; if the menu does not exist
			// yet this only raises startProgressWhenReady.
			if (Audio38494_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyToolbarTheme to take colors from the toolbar theme attribute.
        applyToolbarTheme(-1);
	}
	/**
	 * Creates the two managed dialogs; all content is filled in onPrepareDialog, which runs every
	 * time a dialog is shown.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId) {
		Dialog dlg;
		switch (dialogId) {
			case DIALOG_TRACK_INFO : {
				LayoutInflater inflater = LayoutInflater.from(this);
				// The view is kept in a field so onPrepareDialog and onSaveInstanceState can reach
				// its text fields and scroll view.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dlg = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Both OK and cancel clear showingTrackInfo so the dialog is not restored
						// on recreation.
						showingTrackInfo = false;
					}
				})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
						.create();
			}
			break;
			case DIALOG_GET_TRACK_INFO_PROGRESS : {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the fetch and drops the pending item; when
				// no task exists the dialog only closes.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (asyncTask != null) {
							asyncTask.cancel(true);
							asyncTask = null;
							pendingInfoItem = null;
							removeDialog(DIALOG_GET_TRACK_INFO_PROGRESS);
						}
					}
				});
				dlg = progressDialog;
			}
			break;
			default : {
				dlg = super.onCreateDialog(dialogId);
			}
		}
		return dlg;
	}
	/**
	 * Inflates the options menu and decides whether the share and refresh items stay.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareInMenu) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

		// The refresh item is kept only for expandable playlists; a spinner requested before the
		// menu existed starts now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Calls the base class's own three-argument overload with the inflater and the prepared
		// menu.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	/**
	 * Stops any running track-info task and drops the service reference.
	 */
	@Override
	protected void onDestroy() {
		if (asyncTask != null) {
			asyncTask.cancel(true);
			asyncTask = null;
		}
		pendingInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Handles menu actions; an item with gotIt false is then offered to the base class, which
	 * decides the return value.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean gotIt = true;
		switch (item.getItemId()) {
			// Whatever the playback state, this item only shows the no_current_track toast.
			case R.id.goto_current_track : {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			break;
			// Saves the scroll position and re-expands the resource playlist, which also starts
			// the spinner.
			case R.id.refresh : {
				saveListState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			// Share text prefers the service's now-playing text plus the item's link when
			// prepared; otherwise it is built from the playlist's current item; the app name is
			// the last fallback.
			case R.id.share : {
				String description = "";
				AudioItem item2;
				if (audioService != null && audioService.isPrepared()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && ! nowPlaying.equals(getString(R.string.no_track))) {
						description = getString(R.string.listening_to, nowPlaying);
					}
					item2 = audioService.getCurrentItem();
					if (item2 != null && item2.isShareableLink()) {
						if (description.length() > 0) {
							description += " ";
						}
						String localFile = item2.uri;
						description += localFile;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					description = buildListeningText(currentItem);
				}
				if (description.length() == 0) {
					description = getString(R.string.listening_to, AppUtils.getAppName(this, themeResId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, description);
				startActivity(shareIntent);
				break;
			}
			// The shuffle and repeat items fall through to the base class after changing mode; the
			// repeat items do so only without a playlist.
			case R.id.shuffle_mode_off : {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				gotIt = false;
				break;
			}
			case R.id.shuffle_mode_on : {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				gotIt = false;
				break;
			}
			case R.id.repeat_mode_all : {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					gotIt = false;
				}
				break;
			}
			case R.id.repeat_mode_off : {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					gotIt = false;
				}
				break;
			}
			case R.id.repeat_mode_single : {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					gotIt = false;
				}
				break;
			}
			case R.id.stop : {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			default : {
				gotIt = false;
				break;
			}
		}
		if (! gotIt) {
			if (super.onOptionsItemSelected(item)) {
				gotIt = true;
			}
		}
		if (! gotIt) {
			return false;
		} else {
			return true;
		}
	}
	/**
	 * Saves the list's scroll position and current track each time the screen leaves the
	 * foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		saveListState();
		retainingConfig = false;
	}
	/**
	 * Runs before each show of a managed dialog: the progress dialog starts its fetch here, and
	 * the info dialog fills its sections.
	 */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dlg) {
		super.onPrepareDialog(dialogId, dlg);
		switch (dialogId) {
			case DIALOG_GET_TRACK_INFO_PROGRESS : {
				// A snapshot of the item, so each callback shows info for the item it was started
				// for.
				final AudioItem infoItem = pendingInfoItem;
				if (infoItem != null) {
					// Live streams fetch stream metadata unless this URL is the one that failed
					// last, in which case empty info is shown at once.
					if (infoItem.type.isLiveStream()) {
						if (isNewBadHtml(infoItem.uri)) {
							pendingInfoItem = infoItem;
							TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
								@Override
								public void onTrackInfo(TrackData result) {
									// A null result records the stream as failed, so the next
									// request for it skips the network fetch.
									if (result == null) {
										// remember the stream whose status page could not be read
										lastBadHtml = infoItem.uri;
									}
									showTrackInfo(infoItem, result);
								}
							};
							StreamMetadataTask task = new StreamMetadataTask(listener);
							asyncTask = task;
							task.execute(new String[]{infoItem.uri});
						} else {
							showTrackInfo(infoItem, TrackData.empty());
						}
					} else {
						pendingInfoItem = infoItem;
						TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(TrackData result) {
								showTrackInfo(infoItem, result);
							}
						};
						// Asset tracks are read from the packaged assets under the playlist
						// folder; for example folder "a" and uri "b.mp3" open "a/b.mp3", and an
						// empty folder opens "b.mp3".
						if (infoItem.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(listener);
							asyncTask = task;
							try {
								String fileName = infoItem.uri;
								String configPath = playlist != null ? playlist.folder : null;
								String path = configPath != null && ! "".equals(configPath)
										? configPath + "/" + fileName : fileName;
								task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							} catch (IOException ioe) {
								ioe.printStackTrace();
								asyncTask = null;
								pendingInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											showTrackInfo(infoItem, TrackData.empty());
										}
									});
								}
							}
						} else {
							// Anything else is treated as a URL and read by UrlMetadataTask.
							UrlMetadataTask task = new UrlMetadataTask(listener);
							asyncTask = task;
							task.execute(new String[]{infoItem.uri});
						}
					}
				} else {
					// With no pending item the progress dialog removes itself, posted so it is not
					// removed mid-prepare.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_GET_TRACK_INFO_PROGRESS);
							}
						});
					}
				}
			}
			break;
			// Fills the info dialog; each of artist, album, year, stream details and description
			// hides its heading, rule and text when its value is null or empty.
			case DIALOG_TRACK_INFO : {
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView;
					textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
								trackInfoTitle : getString(R.string.track_has_no_title));
					}
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Restoring the saved scroll offset is posted so it runs after the
								// dialog lays out its content.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
				}
			}
			break;
		}
	}
	/**
	 * Ticks the radio items in the shuffle and repeat submenus that match the saved modes; a mode
	 * other than ALL_TRACKS or ONE_TRACK ticks the off item.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item;
		item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				int id = getSavedPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = submenu.findItem(id);
				if (item != null)
					item.setChecked(true);
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode mode = getSavedRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (mode) {
					case ALL_TRACKS : {
						id = R.id.repeat_mode_all;
					}
					break;
					case ONE_TRACK : {
						id = R.id.repeat_mode_single;
					}
					break;
				}
				item = submenu.findItem(id);
				if (item != null)
					item.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	/**
	 * Request codes are the sound actions passed by ensureStorageAndSetSound; a grant starts the
	 * matching sound type for pendingTrackIndex, and the pending pair is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case ContextMenuActions.RINGTONE:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case ContextMenuActions.NOTIFICATION_SOUND: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case ContextMenuActions.ALARM_SOUND: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}
	/**
	 * Coming back from the background: an expandable playlist re-checks the manager status,
	 * re-expanding after EXPANDED or reloading with a one-day maximum age after SAVED.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.resetContentAds();
			PlaylistStatus status = Audio38494_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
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
	 * Marks that a configuration change is under way; onPause clears it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	/**
	 * Saves everything onCreate reads back, including the info dialog's scroll offset taken live
	 * from its scroll view.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	/**
	 * Reads the player type, binds AudioService unless already bound or binding, and registers the
	 * three receivers; each receiver field is null exactly when it is unregistered.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (! serviceBound && ! serviceBinding) {
			serviceBinding = true;
			Intent audioIntent = new Intent("fr.evdaro.quranmp3.audio.action.START", null,
					this, AudioService.class);
			audioIntent.putExtra("fr.evdaro.quranmp3.extra.PLAYER_TYPE", 0);
			// The bind intent carries a START action and player type 0; BIND_AUTO_CREATE creates
			// the service if needed.
			bindService(audioIntent, audioConnection, BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("fr.evdaro.quranmp3.broadcast.STATE_CHANGED");
			filter.addAction("fr.evdaro.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("fr.evdaro.quranmp3.broadcast.POSITION_CHANGED");
			filter.addAction("fr.evdaro.quranmp3.broadcast.TRACK_CHANGED");
			filter.addAction("fr.evdaro.quranmp3.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("fr.evdaro.quranmp3.SetRingtoneService.RINGTONE_SET");
			filter.addAction("fr.evdaro.quranmp3.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("fr.evdaro.quranmp3.Audio38494.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("fr.evdaro.quranmp3.Audio38494.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("fr.evdaro.quranmp3.Audio38494.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("fr.evdaro.quranmp3.Audio38494.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("fr.evdaro.quranmp3.Audio38494.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// Resets the controls to the current state before any broadcast arrives.
		refreshPlayerState();
	}
	/**
	 * Undoes onStart: saves an expandable playlist when the manager is idle, cancels the cache
	 * task, unbinds, unregisters receivers, drops cached views and stops the blink.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && ! Audio38494_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Cached views are dropped so the next use finds them again.
		trackTitleView = null;
		seekBar = null;
		cancelRefreshAnimation();
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
	}
	/**
	 * A real swatch color (not -1) also colors the controls' background before the theme colors
	 * are applied.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchRgb, int swatchTitleTextColor) {
		if (swatchRgb != -1) {
			toolbarColor = swatchRgb;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(swatchTitleTextColor);
	}
	@Override
	protected void onUserLeaveHint() {
	}
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	/**
	 * Lowercases "Audio" and appends "_event", giving "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}
	/**
	 * From API 23 write-settings needs the user's explicit grant; earlier versions always report
	 * true.
	 */
	private boolean canWriteSettings() {
		boolean canWrite;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
		return canWrite;
	}
	/**
	 * A missing TelephonyManager counts as telephony; only a reported PHONE_TYPE_NONE returns
	 * false.
	 */
	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	/**
	 * False when the cache service is unbound or the path is null or empty; otherwise true only if
	 * the service's cache file for that path exists on disk.
	 */
	private boolean isCachedFile(String path) {
		return !(cacheService == null || path == null || path.length() <= 0) && new File(cacheService.getCacheFilePath(path)).exists();
    }
    /**
     * True for any non-null URL other than the last failed stream.
     */
    private boolean isNewBadHtml(String url) {
    	return url != null && ! url.equals(lastBadHtml);
	}
	/**
	 * Background pass that brings the cache service's records for this playlist in line with the
	 * files on disk and with live playback; returns whether anything changed so the list redraws.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Boolean, Boolean> {
		/**
		 * Must be set before execute; every step reads the playlist and services through it.
		 */
		Audio38494 activity;
		@Override
		protected final void onCancelled() {
		}
		@Override
		protected final Boolean doInBackground(Object... voids) {
			boolean modified = false;
			if (activity.playlist != null && activity.cacheService != null) {
				// allowDownloads gates the file-existence checks, so when false every cached
				// record is treated as missing; allowDeletions gates restarting QUEUED downloads.
				boolean allowDownloads = CachePolicy.isStorageAvailable();
				boolean allowDeletions = CachePolicy.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// Off the current playlist, the comparison item is AudioItem.empty(), so no
					// row counts as the one being played.
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount; ++i) {
						if (isCancelled())
							break;
						AudioItem playlistItem = activity.playlist.getItem(i);
						if (playlistItem == null)
							continue;
						String fromUri = playlistItem.uri;
						// True for the row the service is currently on.
						boolean shouldCache =
								playlistItem.isSameTrack(currentItem);
						if (activity.cacheService.hasItem(fromUri)) {
							CacheItem cacheItem = activity.cacheService.getItem(fromUri);
							// Record says cached but the file is gone: unmark it.
							if (cacheItem.cached) {
								boolean cacheFileExists = allowDownloads && activity.isCachedFile(cacheItem.filePath);

								if (! cacheFileExists) {
									activity.cacheService.setCached(fromUri, false);
									modified = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// A finished download becomes cached if its file exists, otherwise
								// it resets to NONE; either outcome counts as a change.
								boolean cacheFileExists = allowDownloads && activity.isCachedFile(cacheItem.filePath);
								if (cacheFileExists) {
									activity.cacheService.setCached(fromUri, true);
								} else activity.cacheService.setState(fromUri, CacheItem.CacheState.NONE);
								modified = true;
							}
							CacheItem.CacheState itemState = cacheItem.state;
							// Queued downloads of cacheable, non-live items are requested again.
							if (allowDeletions && itemState == CacheItem.CacheState.QUEUED) {
								if (playlistItem.isCacheable() && ! playlistItem.type.isLiveStream()) {
									activity.cacheService.download(playlistItem.uri);
								}
							} else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) &&
									(! isCurrentPlaylist || ! shouldCache)) {
								// A PLAYING or STREAMING mark on a row that is no longer current,
								// or not on this playlist, is turned to STOPPED.
								activity.cacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
								modified = true;
							}
						}
						// The current row gets STREAMING, PLAYING or PAUSED from the service; when
						// the service is neither playing nor paused the state is left as it is.
						if (isCurrentPlaylist && shouldCache) {
							CacheItem.CacheState state = activity.audioService.isPlaying() ? (activity.audioService.isStreaming() ?
									CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING)
									: (activity.audioService.isPaused() ? CacheItem.CacheState.PAUSED : null);

							if (state != null) {
								activity.cacheService.setState(fromUri, state);
								modified = true;
							}
						}
					}
				} else {
					// With no audio service only the file checks run; existing cached files are
					// skipped and any other record state is left untouched.
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount; ++i) {
						if (isCancelled())
							break;
						AudioItem playlistItem = activity.playlist.getItem(i);
						if (playlistItem == null) {
							continue;
						}
						String fromUri = playlistItem.uri;
						if (activity.cacheService.hasItem(fromUri)) {
							CacheItem cacheItem = activity.cacheService.getItem(fromUri);
							if (cacheItem.cached) {
								boolean cacheFileExists = allowDownloads && activity.isCachedFile(cacheItem.filePath);
								if (! cacheFileExists) {
									activity.cacheService.setCached(fromUri, false);
								} else continue;
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean cacheFileExists = allowDownloads && activity.isCachedFile(cacheItem.filePath);
								if (cacheFileExists) {
									activity.cacheService.setCached(fromUri, true);
								} else {
									activity.cacheService.setState(fromUri, CacheItem.CacheState.NONE);
								}
							} else {
								continue;
							}
							modified = true;
						}
					}
				}
			}
			return modified;
		}
		/**
		 * Rows redraw only if the task was not cancelled and reported a change.
		 */
		@Override
		protected final void onPostExecute(Boolean changed) {
			if (! isCancelled()) {
				if (changed && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
	/**
	 * Carries the service's current track and playback state into playlist2, then gives playlist2
	 * to the service. It returns early without handing over when the service holds a different
	 * playlist.
	 */
	private void mergePlaylist(Playlist playlist2) {
		if (audioService != null && playlist2 != null) {
			Playlist localPlaylist = audioService.getPlaylist();
			if (localPlaylist != null) {
				// Playlist.beginMerge() runs before any merge step whenever the service has a
				// playlist.
				Playlist.beginMerge();
                // The index is recomputed only when the service's playlist differs from the
                // screen's playlist field.
                if (! localPlaylist.isEqualTo(playlist)) {
                    if (! localPlaylist.isSamePlaylist(playlist2)) {
                        return;
                    }
                    // The service playlist's index is kept when its item matches the service's
                    // current item; for example index 3 matching is applied to playlist2 as 3 if
                    // valid. Otherwise playlist2 is searched for the item, then for its URI, and
                    // -1 leaves playlist2's index unchanged.
                    int newIndex = localPlaylist.getCurrentIndex();
                    if (newIndex == -1 || ! AudioItem.areEqual(localPlaylist.getItem(newIndex), audioService.getCurrentItem()) ) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            newIndex = playlist2.indexOf(serviceItem);
                            if (newIndex == -1)
                                newIndex = playlist2.indexOf(serviceItem.uri);
                        } else {
                            newIndex = -1;
                        }
                    }
                    if (playlist2.isValidIndex(newIndex))
                        playlist2.setCurrentIndex(newIndex);
                }
                // playlist2 takes the service's playback state so the rows show it.
                playlist2.state = audioService.getState();
			}

			audioService.setPlaylist(playlist2);
			audioService.startPosition = 0;
		}
	}
	/**
	 * Asks the manager to load the playlist file; maxAge is passed through as its maximum age in
	 * milliseconds.
	 */
	private void startPlaylistLoad(long maxAge) {
		Intent intent = new Intent("fr.evdaro.quranmp3.Audio38494.PlaylistManager.action.LOAD", null, this, Audio38494_PlaylistManager.class);
		intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", "Audio38494_playlist.json");
		intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
	/**
	 * Expands the refresh item's action view as a spinner; before the menu exists it only raises
	 * startProgressWhenReady for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		boolean pending;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		} else {
			pending = true;
		}
		startProgressWhenReady = pending;
	}
	private void cancelRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}
	/**
	 * Asks the manager to expand the resource arrays into a playlist and save it; a skeleton
	 * playlist with this screen's path, id and saved modes is published first as the last
	 * playlist.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("fr.evdaro.quranmp3.Audio38494.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio38494_PlaylistManager.class);
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.path = "Audio38494/playlist_335788_62321_38494";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getSavedPlaylistMode();
		builder.repeatMode = getSavedRepeatMode();
		builder.id = getClass().getName();
		Audio38494_PlaylistManager.setLastPlaylist(builder.build());
		intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio38494_track_files);
		intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio38494_track_titles);
		intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio38494_track_descriptions);
		intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio38494_track_types);
		intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", "Audio38494_playlist.json");
		// Saving happens in the manager after expanding, which is why the expanded-result branch
		// does not save again.
		intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}
	/**
	 * The save intent carries only the file name; the playlist is published through
	 * setLastPlaylist before the service is started.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("fr.evdaro.quranmp3.Audio38494.PlaylistManager.action.SAVE", null, this, Audio38494_PlaylistManager.class);
		intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", "Audio38494_playlist.json");
		Audio38494_PlaylistManager.setLastPlaylist(playlist);
		startService(intent);
	}
	/**
	 * Resyncs the seek bar, times, title and buttons with the service. Full controls appear only
	 * when the service is on this playlist; otherwise everything resets to the no_track state.
	 */
	private void refreshPlayerState() {
		// The seek bar is looked up on every call, restoring the field after onStop nulled it.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					// The seek bar's range is the track duration, so progress, positions and the
					// time labels share one unit.
					seekBar.setMax(audioService.getDuration());
					// The service's title replaces the current one only when the title view is not
					// cached yet or no real title is showing.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						String title = audioService.getNowPlayingText();
						setTrackTitle(title);
					}
					int currentPosition = audioService.getCurrentPosition();
					String timePlayed;
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						timePlayed = TimeFormatter.format(currentPosition);
					} else {
						seekBar.setProgress(0);
						timePlayed = "0:00";
					}
					setCurrentTimeText(timePlayed);
					int total = audioService.getDuration();
					timePlayed = total != -1 ? TimeFormatter.format(total) : "0:00";
					setTotalTimeText(timePlayed);
					// The progress updater is posted only while playing; it keeps rescheduling
					// itself until playback stops.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Only user drags seek, and only while the service is on this playlist; position
				// broadcasts and the updater call setProgress without seeking.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// Not our playlist or no service: controls are disabled and reset, and all rows
				// redraw.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				hideTrackTitleBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	/**
	 * Finds and caches the total-time label on first use; does nothing if the layout lacks it.
	 */
	private void setTotalTimeText(String timePlayed) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timePlayed);
		}
	}
	/**
	 * Records the pending request, then checks storage write permission. Missing permission leads
	 * to a rationale dialog or a direct request whose request code is the sound action; granted
	 * permission starts the sound at once and clears the record.
	 */
	private void ensureStorageAndSetSound(int type, int trackIndex) {
		permissionRequestCode = type;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// When the system advises a rationale, OK requests the permission and any other button
			// or cancel drops the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE : {
								ActivityCompat.requestPermissions(Audio38494.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										permissionRequestCode);
								break;
							}
							default : {
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
							}
						}
					}
				},
						new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			switch (type) {
				case ContextMenuActions.RINGTONE : {
					startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
				case ContextMenuActions.NOTIFICATION_SOUND : {
					startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
				case ContextMenuActions.ALARM_SOUND : {
					startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			permissionRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}
	/**
	 * Asks SetRingtoneService to install a track as ringtone, notification or alarm sound.
	 * External storage must be mounted, the index valid and the track not a live stream; a
	 * ringtone also needs telephony.
	 */
	private void startSetRingtone(int trackIndex, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem songToSet = null;
				if (playlist.isValidIndex(trackIndex)) {
					songToSet = playlist.getItem(trackIndex);
				}
				if (songToSet != null) {
					if (songToSet.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else {
						boolean canRing = hasTelephony();
						if (canRing == false && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							// The service receives the item, the playlist folder and the
							// RingtoneManager type.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("fr.evdaro.quranmp3.SetRingtoneService.AUDIO_ITEM", songToSet);
							intent.putExtra("fr.evdaro.quranmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("fr.evdaro.quranmp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Maps a RingtoneManager type to its display name; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int ringtoneType) {
		int resId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM : {
				resId = R.string.alarm_sound;
			}
			break;
			case RingtoneManager.TYPE_RINGTONE : {
				resId = R.string.ringtone;
			}
			break;
			case RingtoneManager.TYPE_NOTIFICATION : {
				resId = R.string.notification_sound;
			}
			break;
			default : {
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		return getString(resId);
	}
	/**
	 * Sets the playlist's current index and, when the adapter has an item there and a service
	 * exists, switches the service to this playlist and sends a play command for that index.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioItem item = null;
		// The adapter's item decides whether to play, so an index beyond the list does nothing.
		PlaylistAdapter localAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (localAdapter != null) {
			item = (AudioItem) localAdapter.getItem(index);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("fr.evdaro.quranmp3.extra.TRACK_INDEX", index);
			startService(intent);
			// The title view is dropped so the next update looks it up again.
			trackTitleView = null;
			// When unbound, the play intent itself is used for binding; when bound, the controls
			// refresh at once.
			if (! serviceBound) {
				serviceBinding = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
			} else {
				refreshPlayerState();
			}
		}
	}
	/**
	 * statusText is recorded even when no title view exists, and it is what onSaveInstanceState
	 * stores.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	private void setCurrentTimeText(String timePlayed) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timePlayed);
		}
	}
	/**
	 * Stops blinking and makes the time label visible; without a found time label nothing happens,
	 * so a running blink continues.
	 */
	private void hideTrackTitleBlink() {
		if (blinkTimer != null) {
			if (currentTimeView != null) {
				blinkTimer.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}
	/**
	 * The pause button shows only when playing is claimed and the service is on this playlist; the
	 * play button shows in every other case.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		playing = playing && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}
	/**
	 * Playlist identity, not playback: true whenever the bound service holds the same playlist as
	 * this screen, paused or stopped included.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	/**
	 * Attaches or updates the list adapter, scrolls to the saved position, then performs any
	 * pending auto-play.
	 */
	private void updateAdapter() {
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist,
					R.layout.audio_list_row_audio38494));
		} else {
			PlaylistAdapter pal = (PlaylistAdapter) recyclerView.getAdapter();
			if (pal != null) {
				pal.setPlaylist(playlist);
			}
		}

		// The scroll position comes from this activity's own preferences, written by
		// saveListState, default 0.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
		if (playlist != null && audioService != null) {
			// Auto-play runs when the service is stopped, or paused on another playlist; with the
			// service paused on this one it does not. autoPlayTrack is reset to -1 either way.
			if (autoPlayTrack >= 0) {
				boolean playListIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && ! playListIsPlaying) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (restorePlayPending) {
				// Same check for a restore request, which plays the first track; without any
				// pending request the method returns before clearing restorePlayPending.
				boolean playListIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && ! playListIsPlaying) {
					playTrack(0);
				}
			} else return;
			restorePlayPending = false;
		}
	}
	/**
	 * Reads the saved repeat mode, OFF when none is stored; the fallbacks below apply only when
	 * the preferences object is null.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			// A stored string that names no RepeatMode constant makes valueOf throw.
			repeatMode = Playlist.RepeatMode.valueOf(
					prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}
	/**
	 * Shuffle and repeat live in this named file, separate from the per-activity preferences that
	 * hold the list position.
	 */
	private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("fr.evdaro.quranmp3.AudioActivity", Context.MODE_PRIVATE);
	}
	/**
	 * Same pattern as getSavedRepeatMode, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getSavedPlaylistMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(
					prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}
	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
	 * state name and current index; commit writes synchronously.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.state.name());
						int currentTrack = playlist.getCurrentIndex();
						editor.putInt("currentTrack", currentTrack);
					}
					editor.commit();
				}
			}
		}
	}
	/**
	 * SEQUENTIAL and unknown modes show the shuffle icon with the inactive tint; SHUFFLE keeps the
	 * current icon and tints it with the accent color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (mode) {
				case SEQUENTIAL : {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				}
				break;
				case SHUFFLE : {
					indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				}
				break;
				default : {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				}
				break;
			}
		}
	}
	/**
	 * Sets the info fields for one item. Artist, album and year are always cleared, the
	 * description comes from the item, and the title gains the stream's song title when there is
	 * one.
	 */
	private void fillTrackInfo(AudioItem item, TrackData metadata) {
		String shoutcast;
		// The check compares by reference, so only the object TrackData.empty() returns counts as
		// no metadata.
		if (metadata != null && metadata != TrackData.empty()) {
			String separator = System.getProperty("line.separator");
			// For example title "A" with song title "B" becomes "A", two line separators, then
			// "B".
			trackInfoTitle = metadata.getSongTitle().length() > 0
					? item.title + separator + separator + metadata.getSongTitle() : item.title;
			// The stream section lists online status, current and unique listeners, peak, maximum
			// listeners and bitrate, one per line.
			shoutcast = new StringBuilder()
					.append(getString(metadata.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners,
							metadata.currentListeners, metadata.uniqueListeners)).append(separator)
					.append(getString(R.string.metadata_peak_listeners,
							metadata.peakListeners)).append(separator)
					.append(getString(R.string.metadata_max_listeners,
							metadata.maxListeners)).append(separator)
					.append(getString(R.string.metadata_bitrate, metadata.bitrate))
					.toString();
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
	/**
	 * Clears the task and pending item at once, then posts the dialog switch: the progress dialog
	 * goes, fields fill, scroll resets to 0 and the info dialog opens.
	 */
	private void showTrackInfo(final AudioItem item, final TrackData metadata) {
		asyncTask = null;
		pendingInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GET_TRACK_INFO_PROGRESS);
					fillTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(item.uri);
				}
			});
		}
	}
	/**
	 * Builds the share text. For example title "T", artist "A", no album and year "Y" give "T (A,
	 * Y)", and a shareable item appends " " and its URI; with an empty title only the URI is used.
	 * The result is wrapped in the listening_to string.
	 */
	private String buildListeningText(AudioItem item) {
		String listeningTo = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details += artist;
						if (hasAlbum) {
							details += ", " + album;
						}
						if (hasYear) {
							details += ", " + year;
						}
					} else if (hasAlbum) {
						details += album;
						if (hasYear) {
							details += ", " + year;
						}
					} else if (hasYear) {
						details += year;
					}
					details += ")";
					title = details;
				}
				// The link follows any title, separated by a single space.
				if (item.isShareableLink()) {
					String link = "";
					if (title.length() > 0) {
						link = " ";
					}
					link += item.uri;
					title += link;
				}
				listeningTo = title;
			} else {
				String tmp = item.uri;
				if (tmp != null && tmp.length() > 0) {
					listeningTo = item.uri;
				}
			}
		}
		// listening_to is always applied, even to an empty string.
		return getString(R.string.listening_to, listeningTo);
	}
	/**
	 * Applies the shuffle mode to the screen's playlist and the service's playlist, updates the
	 * indicator, saves the choice and shows the message if there is one.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// Turning shuffle on reshuffles the local order each time.
				playlist.shuffle();
			}
		}
		Playlist sourcePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (sourcePlaylist != null) {
			sourcePlaylist.shuffleMode = shuffleMode;
			// The service's list is shuffled only when its order differs from the screen's; with
			// no screen playlist it is always shuffled.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? ! sourcePlaylist.sameOrderAs(playlist) : true)) {
				sourcePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	/**
	 * ONE_TRACK uses the repeat-one icon; OFF, ALL_TRACKS and unknown modes use the plain repeat
	 * icon, with accent tint only for ALL_TRACKS.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (repeatMode) {
				case OFF : {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				}
				break;
				case ONE_TRACK : {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				}
				break;
				case ALL_TRACKS : {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					// This later tint is the one in effect for ALL_TRACKS.
					indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				}
				break;
				default : {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				}
			}
		}
	}
	/**
	 * Pushes the repeat mode to the service and the playlist, updates the indicator, saves it and
	 * shows the optional message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	/**
	 * A single Toast is reused, so quick repeated taps replace its text instead of queueing
	 * several toasts.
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
	/**
	 * Records the pending sound request and, after the user confirms, opens the system
	 * write-settings screen for this package; onActivityResult continues from there.
	 */
	private void requestWriteSettings(int type, int pendingTrackIndex) {
		permissionRequestCode = type;
		this.pendingTrackIndex = pendingTrackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE : {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The settings screen is addressed through a package URI for this app's
						// package.
						intent.setData(Uri.parse("package:fr.evdaro.quranmp3"));
						startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
					}
					break;
					default : {
						permissionRequestCode = -1;
						Audio38494.this.pendingTrackIndex = -1;
					}
				}
			}
		},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						Audio38494.this.pendingTrackIndex = -1;
					}
				});
	}
	/**
	 * The same click listener serves OK and Cancel and tells them apart by the which argument; the
	 * cancel listener covers dismissal by back or touch outside.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener clicker,
			DialogInterface.OnCancelListener canceller) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, clicker)
				.setNegativeButton(android.R.string.cancel, clicker)
				.setOnCancelListener(canceller)
				.create()
				.show();
	}
	/**
	 * Derives accentColor from the given title color, or from the toolbar theme when -1, and
	 * inactiveColor from accent and theme; then tints the controls and starts both mode indicators
	 * in the inactive tint.
	 */
	private void applyToolbarTheme(int themeTitleTextColor) {
		// With -1 and no toolbar theme attribute, accentColor keeps its previous value.
		if (themeTitleTextColor == -1) {
			int colorTheme;
			colorTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (colorTheme != 0) {
				themeTitleTextColor = ThemeUtils.getTitleTextColor(ThemeUtils.obtainTheme(this, colorTheme));
				accentColor = themeTitleTextColor;
			}
		} else
			accentColor = themeTitleTextColor;
		// inactiveColor starts equal to accent and changes only when a toolbar theme resolves.
		inactiveColor = accentColor;
		int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, theme), accentColor);
		}
		ImageView imageView;
		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
	}
}
