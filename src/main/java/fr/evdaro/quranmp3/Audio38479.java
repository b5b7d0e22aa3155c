/*
 * Shows a list of audio tracks with a player bar (play, pause, previous, next, seek bar, shuffle
 * and repeat indicators) that drives a bound AudioService. The playlist is either built straight
 * from the Audio38479 resource arrays or loaded and expanded by the Audio38479_PlaylistManager
 * service, whose results come back as local broadcasts to PlaylistManagerReceiver.
 * AudioServiceReceiver mirrors the service's state, position and now-playing text into the views,
 * but only while the service holds this activity's playlist. Shuffle and repeat modes are stored
 * in shared preferences and pushed to both the local playlist and the service. A per-track context
 * menu offers a track info dialog, setting a track as ringtone, notification or alarm sound behind
 * permission prompts, sharing, and cache actions. The service binding and all three receivers are
 * set up in onStart and released in onStop, so every UI update from them happens only while the
 * activity is started.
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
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

import fr.evdaro.quranmp3.Playlist.PlaylistSource;
import fr.evdaro.quranmp3.Playlist.RepeatMode;
import fr.evdaro.quranmp3.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Activity that lists and plays the audio tracks.
 */
public class Audio38479 extends AndromoActivity 
    implements View.OnClickListener, 
        PlaylistAdapter.ItemClickListener, 
        PlaylistAdapter.ContextMenuListener {
// Declarations ========================================================================================================

    private static boolean sEnabled = true;
    /**
     * Shared by every instance of this activity; the only use is the canReachParent check in
     * isParentReachable.
     */
    private static AndromoActivity.ActivityHelper sAndromoHelper = new AndromoActivity.ActivityHelper();

	/**
	 * Obtained in onCreate, before onStart registers the receivers on it and onStop unregisters
	 * them.
	 */
	private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is non-null only between onStart and onStop; the null checks in onStart
     * keep a receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private CacheHandle cacheState;
    /**
     * serviceBound turns true in onServiceConnected, while serviceBinding turns true as soon as
     * bindService is requested, so onStart does not issue a second bind while one is still in
     * flight. onStop clears both, but only when the bind had completed.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    /**
     * One Toast is kept and reused by showToast, so a new message replaces the text of the one on
     * screen instead of queuing another.
     */
    private Toast toast = null;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * View references are looked up lazily on first use; onStop nulls titleView and seekBar so the
     * next lookup finds the views again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    /**
     * Track info dialog state, written to the saved-instance bundle in onSaveInstanceState and
     * read back in onCreate under matching keys.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The item whose info is being fetched: set by the context menu before showDialog, read by
     * onPrepareDialog, and cleared when a result arrives, when the progress dialog is cancelled or
     * in onDestroy.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * Volatile because it is read by isDifferentHtml and may be touched from more than one thread;
     * it is restored from the bundle key "LastBad7Html".
     */
    volatile String lastHtml;

    /**
     * Set in onCreateOptionsMenu only when refreshNeeded is true; while it is null, starting or
     * stopping the refresh animation only updates the refreshAnimating flag.
     */
    private MenuItem refreshItem;

    /**
     * True when the resource arrays contain local tracks; it decides whether the playlist goes
     * through the playlist manager (load, expand, save) or is built directly in onCreate.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private CacheSyncTask cacheTask;
    /**
     * Remembers that a refresh animation was requested before the menu item existed, so
     * onCreateOptionsMenu can start it once the item is created.
     */
    private boolean refreshAnimating;
    private boolean refreshNeeded;
    private boolean retainingInstance;
    private View trackInfoView;
    /**
     * The last text given to setTrackTitle. Several places compare it with the no_track string to
     * decide whether a title should be overwritten or blanked.
     */
    private String statusText;

    /**
     * Each of these four flags controls whether its entry is added to the track context menu and
     * whether selecting it does anything.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;

    /**
     * On connection the activity either adopts the service's playlist or hands its own to the
     * service, then runs any pending auto-play and refreshes the mode indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service instance comes from the binder's serviceRef; serviceBound is set even if
            // get() returns null, and the null checks further down allow for that.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            refreshPlayerUi();

            // A paused service on this playlist resumes the blinking current-time display that
            // marks the paused state.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getCurrentPlaylist();

                // When the service already holds a non-empty playlist that isSame as ours, the
                // activity switches to the service's object so the list shows the service's
                // current index and state. A different non-empty service playlist is left
                // untouched; only an absent or empty one is replaced with ours.
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSame(serviceList)) {
                        playlist = serviceList;
                        // Every hand-over of a playlist to the service in this class is followed
                        // by resetting startIndex to 0.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // autoPlayIndex comes from the "AutoPlayTrack" extra, with -1 meaning none. It is
                // reset after use so a later reconnection does not start the track again;
                // autoPlayPending instead starts track 0.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Both indicators are drawn from the modes stored in preferences, not from the
            // service's values.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
        
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    /**
     * On connection, the cache service is pointed at "audio_cache.dat" and asked to load
     * "Audio38479_cache.dat" through loadIfNotFound.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadIfNotFound("Audio38479_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheState = null;
        }
    };

    /**
     * Reconciles the cache service's record for each playlist item on a background thread and
     * returns a Boolean telling whether anything changed. The activity field must be assigned
     * before execute, since doInBackground reads through it without a null check. For example, an
     * unpinned DOWNLOADED item whose cached file exists and with keepsCache() true gets pinned; if
     * the file is gone, its state goes back to NONE.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Object> {
        Audio38479 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean anyChanged = false;

            Playlist pl = activity.playlist;
            if (pl != null && activity.cacheService != null) {
                // Both policy flags are read once per run, so a policy change made while the task
                // runs takes effect on the next run.
                boolean keepCache = CachePolicy.keepsCache();
                boolean removePending = CachePolicy.removesPending();

                if (activity.audioService != null) {
                    Playlist serviceList = activity.audioService.getCurrentPlaylist();
                    // nowItem only matters together with isPlaylist: both later tests use
                    // (isPlaylist && isNowItem) or its negation, so when the service plays another
                    // list no item is treated as the current one.
                    boolean isPlaylist = pl.isSame(serviceList);

                    AudioItem nowItem = isPlaylist ? 
                        activity.audioService.getCurrentItem() : AudioItem.empty();

                    int length = pl.size();
                    // The loop checks isCancelled on every step, so cancel(true) in onStop ends it
                    // at the next item.
                    for (int index = 0; index < length && !isCancelled(); ++index) {
                        AudioItem item = pl.getItem(index);

                        if (item != null) {
                            String uri = item.uri;
                            boolean isNowItem = item.isSameTrack(nowItem);

                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A pinned item is unpinned when the cache is not to be kept, or
                                // when its filePath is null or empty, or when the resolved file no
                                // longer exists on disk.
                                if (cacheItem.pinned) {
                                    if (!keepCache || 
                                        (activity.cacheService == null ||
                                        cacheItem.filePath == null || 
                                        cacheItem.filePath.length() <= 0 || 
                                        !(new File(activity.cacheService.getFilePath(
                                        cacheItem.filePath)).exists()))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        anyChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCache && 
                                        (activity.cacheService != null &&
                                        cacheItem.filePath != null && 
                                        cacheItem.filePath.length() > 0 && 
                                        (new File(activity.cacheService.getFilePath(
                                        cacheItem.filePath)).exists()))) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(uri, 
                                            CacheItem.CacheState.NONE);
                                    }
                                    anyChanged = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // When removesPending() is true, QUEUED items that are
                                // downloadable and not live streams are passed to downloadItem
                                // again.
                                if (removePending && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadItem(item.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || 
                                    state == CacheItem.CacheState.STREAMING) {
                                    if (!isPlaylist || !isNowItem) {
                                        activity.cacheService.setItemStatus(uri, 
                                            CacheItem.CacheState.STOPPED);
                                        anyChanged = true;
                                    }
                                }
                            }

                            // The service's current item is marked from live service state,
                            // STREAMING or PLAYING while playing and PAUSED while paused. This
                            // runs even for URIs the cache service was not tracking.
                            if (isPlaylist && isNowItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, 
                                            CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(uri, 
                                            CacheItem.CacheState.PLAYING);
                                    }
                                    anyChanged = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, 
                                        CacheItem.CacheState.PAUSED);
                                    anyChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    int length = pl.size();
                    for (int index = 0; index < length && !isCancelled(); ++index) {
                        AudioItem item = pl.getItem(index);

                        if (item != null) {
                            String uri = item.uri;

                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    if (!keepCache || 
                                        (activity.cacheService == null ||
                                        cacheItem.filePath == null || 
                                        cacheItem.filePath.length() <= 0 || 
                                        !(new File(activity.cacheService.getFilePath(
                                        cacheItem.filePath)).exists()))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        anyChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCache && 
                                        (activity.cacheService != null &&
                                        cacheItem.filePath != null && 
                                        cacheItem.filePath.length() > 0 && 
                                        (new File(activity.cacheService.getFilePath(
                                        cacheItem.filePath)).exists()))) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(uri, 
                                            CacheItem.CacheState.NONE);
                                    }
                                    anyChanged = true;
                                }
                            }
                        }
                    }
                }
            }

            // The result is boxed because the task's result type is Object; onPostExecute unboxes
            // it.
            return new Boolean(anyChanged);
        }

        @Override
        protected final void onPostExecute(Object results) {
            // Runs on the UI thread after doInBackground. The list is redrawn only if the task was
            // not cancelled and at least one record changed.
            Boolean result = (Boolean)results;
            if (!isCancelled() && result.booleanValue()) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

    }

    /**
     * Every broadcast is ignored unless the service's current playlist isSame this one, so
     * playback of another list does not overwrite this screen's controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) return;

            if ("fr.evdaro.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("fr.evdaro.quranmp3.extra.STATE");
                intent.getIntExtra("fr.evdaro.quranmp3.extra.PLAYER_TYPE", 0);

                // stateText must be the exact name of a PlaybackState constant, since Enum.valueOf
                // throws on null or on an unknown name.
                switch (AudioService.PlaybackState.valueOf(stateText)) {
                    // While preparing, the pause button is shown early and the progress is reset
                    // to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        // seekBar may have been nulled in onStop, so it is looked up again here.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        stopBlinking();
                        
                        // The title is blanked unless it already shows the no_track text, which is
                        // left in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        refreshPlayerUi();

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // A paused track makes the current time blink until a later Preparing, Playing
                    // or Stopped state calls stopBlinking.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;
                }

                // Redraws the rows after any state change so they can reflect the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("fr.evdaro.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The same value sets the bar's progress and the displayed time, so it shares
                    // units with getDuration, which refreshPlayerUi uses as the bar's maximum.
                    int seekPosition = intent.getIntExtra("fr.evdaro.quranmp3.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("fr.evdaro.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("fr.evdaro.quranmp3.extra.NOW_PLAYING_TEXT");
                // Empty or null text shows the no_track string. While the service is stopped, any
                // other text is blanked unless no_track is already shown, as the Stopped case also
                // does.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == 
                    AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if ("fr.evdaro.quranmp3.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("fr.evdaro.quranmp3.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title; a broadcast with no message leaves
                // the title as it is.
                String error = intent.getStringExtra("fr.evdaro.quranmp3.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

	/**
	 * Handles the results of the LOAD, EXPAND and SAVE requests this activity sends to
	 * Audio38479_PlaylistManager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("fr.evdaro.quranmp3.Audio38479.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service with
                // the old list. It is true when the service has no playlist or is on the old one,
                // and in that case the new list is pushed to the service below.
                boolean syncService = audioService != null && 
                    ((audioService.getCurrentPlaylist() == null || 
                    audioService.getCurrentPlaylist().isSame(playlist)));

				// The stored user modes override whatever modes were saved in the playlist file.
				RepeatMode rMode = getRepeatMode();
				ShuffleMode sMode = getShuffleMode();
				
				// The manager publishes its result through a static getter rather than through the
				// intent extras.
				Playlist loadedList = Audio38479_PlaylistManager.getCurrentPlaylist();
				if (loadedList != null) {
					playlist = loadedList;
					playlist.repeatMode = rMode;
					playlist.shuffleMode = sMode;

					// syncServicePlaylist runs after the field is replaced, so its
					// isIdentical(playlist) test compares the service's list with the new one.
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Writes the loaded list back through the manager so the file carries the
					// current shuffle and repeat modes.
					savePlaylist();

					if (syncService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					refreshPlayerUi();

					if (audioService != null && isPlayingThisPlaylist() &&
							   audioService.getPlaybackState() == 
							   AudioService.PlaybackState.Paused) {
						if (blinkTask != null) {
							blinkTask.start();
						}
					}
				}
			}

			else if ("fr.evdaro.quranmp3.Audio38479.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no usable saved playlist, the manager is asked to expand one from
				// resources; that result comes back as PLAYLIST_EXPANDED.
				expandPlaylist();
			}

			else if ("fr.evdaro.quranmp3.Audio38479.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED, without the save, because the expand request
                // already set SAVE_AFTER_EXPANDING, and without the player refresh. The spinner
                // stops even when no list came back.
                boolean syncService = audioService != null && 
                    ((audioService.getCurrentPlaylist() == null || 
                    audioService.getCurrentPlaylist().isSame(playlist)));

				RepeatMode rMode = getRepeatMode();
				ShuffleMode sMode = getShuffleMode();
				
				Playlist expandedList = Audio38479_PlaylistManager.getCurrentPlaylist();
				if (expandedList != null) {
					playlist = expandedList;
					playlist.repeatMode = rMode;
					playlist.shuffleMode = sMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (syncService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshAnimation();
			}

			else if ("fr.evdaro.quranmp3.Audio38479.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}

			else if ("fr.evdaro.quranmp3.Audio38479.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status string must name a PlaylistStatus constant, since valueOf throws
				// otherwise. Only ERROR_EXPANDING has an effect here: it stops the refresh
				// spinner.
				String text = intent.getStringExtra("fr.evdaro.quranmp3.PlaylistManager.extra.STATUS");
				if (text != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(text);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;

						case ERROR_SAVING:
							break;

						case ERROR_LOADING:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("fr.evdaro.quranmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}

			else if ("fr.evdaro.quranmp3.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread, as showTrackInfo needs.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service position once a second. Each run re-posts itself through the seek bar only
     * while the service is playing, so polling stops on the first tick after playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
		public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                    else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }
                    
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
		}
    };

    /**
     * The stored value must be a ShuffleMode name, or valueOf throws. Because valueOf never
     * returns null, the fallbacks to the playlist, the service and SEQUENTIAL run only when
     * getAudioPreferences returns null.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode sMode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            sMode = ShuffleMode.valueOf(prefs.getString(
                "PLAYLIST_MODE", 
                ShuffleMode.SEQUENTIAL.name()));
        }
        if (sMode == null) {
            if (playlist != null) {
                sMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                sMode = audioService.getShuffleMode();
            }
            else {
                sMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return sMode;
    }

    /**
     * Applies the mode to the local list and to the service's list and stores it in preferences.
     * Selecting SHUFFLE reorders the local list at once.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioList = audioService != null ? 
            audioService.getCurrentPlaylist() : null;
        if (audioList != null) {
            audioList.shuffleMode = shuffleMode;
            // The service's list is reshuffled only when there is no local playlist or
            // sameTracks(playlist) is false.
            if (shuffleMode == ShuffleMode.SHUFFLE && 
                       (playlist != null ? !audioList.sameTracks(playlist) : true)) {
                audioList.shuffle();
            }
        }
        
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(
                    "PLAYLIST_MODE", 
                    shuffleMode.name());
                // commit writes synchronously, so the next getShuffleMode call reads the new
                // value.
                edit.commit();
            }
        }
       
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * SEQUENTIAL draws the shuffle icon in activeIconColor, while SHUFFLE keeps the current
     * drawable and tints it with iconColor.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(activeIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    indicator.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(activeIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Same lookup order as getShuffleMode: the preference key "REPEAT_MODE" wins, and the
     * fallbacks apply only when the preferences object is null.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode rMode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            rMode = RepeatMode.valueOf(prefs.getString(
                "REPEAT_MODE", 
                RepeatMode.OFF.name()));
        }
        if (rMode == null) {
            if (playlist != null) {
                rMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                rMode = audioService.getRepeatMode();
            }
            else {
                rMode = RepeatMode.OFF;
            }
        }
        return rMode;
    }
    
    /**
     * Unlike shuffle, repeat goes to the service through audioService.setRepeatMode rather than to
     * the service's playlist object.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(
                    "REPEAT_MODE", 
                    repeatMode.name());
                edit.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF draws the plain repeat icon in activeIconColor, ONE_TRACK draws the repeat-one icon in
     * iconColor, and ALL_TRACKS draws the plain icon in iconColor.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(activeIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    indicator.setColorFilter(ThemeUtils.getThemeColor(this,
                                                    R.attr.colorPrimary));
                    indicator.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(activeIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * -1 marks the colour as not yet resolved; onCreate then fills it from AppUtils. It is used
     * for the fallback share text.
     */
    int themeColor = -1;

    private int toolbarColor;
    /**
     * Starting icon colours, replaced by applyThemeColor, which onCreate calls at its end.
     */
    private int iconColor = -536870913;
    private int activeIconColor = -536870913;

	/**
	 * type is 1 for ringtone, 2 for notification and 3 for alarm; pendingTrack holds the type and
	 * pendingAction the track index. The storage permission request uses the type as its request
	 * code, so onRequestPermissionsResult can map it back. Example: type 2 and index 5 without
	 * permission and no rationale becomes a request with code 2, and a grant then calls
	 * startSetRingtone(5, TYPE_NOTIFICATION).
	 */
	private void setSoundWithPermission(int type, int index) {
		pendingTrack = type;
		pendingAction = index;

        if (ContextCompat.checkSelfPermission(this, 
            "android.permission.WRITE_EXTERNAL_STORAGE") != 
		    PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, 
				    "android.permission.WRITE_EXTERNAL_STORAGE")) {

                // OK continues to the system permission prompt; Cancel, any other button, or back
                // clears the pending pair so no stale request is replayed.
                showConfirmDialog(getString(R.string.file_save_permission_request), 
				    new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio38479.this, 
                                    new String[] {
                                        "android.permission.WRITE_EXTERNAL_STORAGE"
                                    }, pendingTrack);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
								pendingTrack = -1;
								pendingAction = -1;
                                break;

							default:
								pendingTrack = -1;
								pendingAction = -1;
								break;
						}
                    }
                }, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingTrack = -1;
						pendingAction = -1;
					}
				});
            }
            else {
                ActivityCompat.requestPermissions(this, 
                    new String[] {
                        "android.permission.WRITE_EXTERNAL_STORAGE"
                    }, type);
            }
        }
        else {
            // With the permission already granted, the sound is set at once and the pending pair
            // is cleared, since nothing is left to wait for.
            int ringtoneType = -1;
			switch (type) {
                case 1:
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    startSetRingtone(index, ringtoneType);
                    break;

				case 2:
					ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
					startSetRingtone(index, ringtoneType);
                    break;

                case 3:
                    ringtoneType = RingtoneManager.TYPE_ALARM;
					startSetRingtone(index, ringtoneType);
                    break;
			}
			pendingTrack = -1;
			pendingAction = -1;
        }
    }

    // Asks the user to allow changing system settings; the result comes back in onActivityResult (request 50).
    private void requestWriteSettingsPermission(int type, int index) {
        pendingTrack = type;
        pendingAction = index;

        // Cancel, back or any non-positive button clears the pending pair; OK opens the system
        // screen for this package.
        showConfirmDialog(getString(R.string.write_settings_permission_request), 
            new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:fr.evdaro.quranmp3"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingTrack = -1;
                        pendingAction = -1;
                        break;

                    default:
                        pendingTrack = -1;
                        pendingAction = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingTrack = -1;
                pendingAction = -1;
            }
        });
    }

    /**
     * The same listener serves both buttons, and it tells them apart by the which argument.
     */
    private void showConfirmDialog(String message, 
        DialogInterface.OnClickListener listener, 
		DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    private void setCurrentTime(String displayTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(displayTime);
        }
    }

    /**
     * statusText is updated even when the title view cannot be found, so later comparisons against
     * no_track still see the intended text.
     */
    private void setTrackTitle(String displayTitle) {
        statusText = displayTitle;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(displayTitle);
        }
    }

    private void setTotalTime(String displayTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(displayTime);
        }
    }

    /**
     * The pause button shows only when the service is playing and holds this playlist; otherwise
     * the play button shows, so exactly one of the two is visible. Example: with the service
     * playing another activity's list, this screen shows the play button.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlay = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlay) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlay) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True whenever the service's current playlist isSame this one, whatever the playback state;
     * false if either the service or the playlist is null.
     */
    private boolean isPlayingThisPlaylist()
    {
        return this.audioService != null && this.playlist != null && this.playlist.isSame(audioService.getCurrentPlaylist());
    }

    private boolean isDifferentHtml(String html) {
        // A null argument always counts as not different.
        return html != null && !html.equals(lastHtml);
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Re-reads the seek bar on every call and returns early if the layout has none. With the
     * service on this list it fills duration, position and title; otherwise it resets the controls
     * to an idle "no track" state.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                // The title is taken from the service only when nothing meaningful is shown, so a
                // message set by a receiver is not overwritten.
                if (titleView == null || statusText == null || 
                    statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getTrackTitle());
                }

                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTime(TimeFormatter.format(duration));
                } else {
                    setTotalTime("0:00");
                }

                // Starts the once-a-second position polling; progressUpdater keeps itself going
                // while playback continues.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                seekBar.setProgress(0);
            }

            // The listener is installed again on every refresh, replacing the one before.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar sb, int seekPosition, boolean fromUser) {
                    // Only drags by the user seek the service; the programmatic setProgress calls
                    // elsewhere pass fromUser as false, so they do not feed back into seekTo.
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(seekPosition);
                        }
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                }
                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }
                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
        else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Sets the local current index first, then plays only when the adapter returns an item for
     * that index and the service is connected. The play intent carries the index, and the same
     * intent is used to bind if no binding exists yet.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("fr.evdaro.quranmp3.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing titleView forces the next setTrackTitle to look the view up again.
            titleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * The playlist is handed over through the manager's static setter before the service starts,
     * since the intent carries only the file name; the order matters for the manager to see this
     * list.
     */
    private void savePlaylist() {
	    Intent intent = new Intent("fr.evdaro.quranmp3.Audio38479.PlaylistManager.action.SAVE", null, this, Audio38479_PlaylistManager.class);
		intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", "Audio38479_playlist.json");
		Audio38479_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
    }

    @Override
    protected boolean isParentReachable() {
        return sAndromoHelper.canReachParent(this, "material") && true;
    }	

	/**
	 * Below Android M there is no write-settings permission to check, so the answer is always
	 * true.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
        }
		
		return result;
    }

    /**
     * Only a TelephonyManager that reports PHONE_TYPE_NONE counts as no telephony; if the manager
     * is missing, the device is treated as having telephony.
     */
    private boolean hasTelephony() {
        boolean result = true;
        
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            result = false;
        }
        
        return result;
    }

    /**
     * Shuffle and repeat modes live in this named preferences file, separate from the
     * getPreferences file that saveListState uses for list position and player state.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("fr.evdaro.quranmp3.AudioActivity", Context.MODE_PRIVATE);
    }
    
    private boolean blinkVisible = false;
    /**
     * Each tick sets the current-time view's visibility from blinkVisible and then flips the flag,
     * so the view alternates between visible and invisible.
     */
    private Blinker blinkTask = new Blinker(new Runnable() {
		    public final void run() {
			    if (currentTimeView != null) {
				    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				    blinkVisible = !blinkVisible;
                }
		    }
        });

    /**
     * Does nothing if the current-time view was never looked up; otherwise it stops the blinker
     * and leaves the time visible.
     */
    private void stopBlinking() {
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * If the menu item does not exist yet, refreshAnimating stays true so onCreateOptionsMenu can
     * start the animation later; once the action view is expanded, the flag is cleared.
     */
    private void startRefreshAnimation() {
        this.refreshAnimating = true;

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshAnimating = false;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        this.refreshAnimating = false;
    }

    /**
     * Maps a RingtoneManager type to its display string and throws IllegalArgumentException for
     * any other value.
     */
    private String getSoundTypeName(int type) {
        String name = null;
        
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
                
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
                
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
                            
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        
        return name;
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and telephony for ringtones. Each failure shows its own long toast. Example:
     * TYPE_RINGTONE on a device reporting PHONE_TYPE_NONE shows unable_to_set_ringtone_on_wifi,
     * while TYPE_ALARM on the same device proceeds to SetRingtoneService.
     */
    private void startSetRingtone(int position, int type) {
        String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, 
							getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), 
							Toast.LENGTH_LONG).show();
					}
					else {
						if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("fr.evdaro.quranmp3.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("fr.evdaro.quranmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("fr.evdaro.quranmp3.SetRingtoneService.RINGTONE_TYPE", type);

							startService(intent);
						}
						else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
        }
        else {
            Toast.makeText(this, 
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), 
                Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        boolean result = true;
        
        if (this == this) {
            result = true;
        }
        
        return result;
    }

// AndromoActivity =====================================================================================================
    
    @Override
    protected boolean isDetailActivity() {
        boolean result = false;
        
        if (this == this) {
            result = false;
        }
        
        return result;
    } 

    @Override
    protected String getActivityTitleForAnalytics() {
        // The activity title string doubles as the analytics source name elsewhere in the class.
        return getString(R.string.Audio38479_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return !true;
    }

	// Event Management ===========================================================================================
	private static String getEventName() {
		String name = "Audio";
		
		if (null == null) {
			name = "Audio";
		}

		// Lowercases the name and adds a suffix, giving "audio_event".
		return name.toLowerCase() + "_event";
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int index) {
		// Each entry's item id is the track index and its group id is the action;
		// onContextItemSelected decodes both. An invalid index adds no entries, and a null item
		// gets the generic header and no info entry.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(AUDIO_TRACK_INFO_GROUP_ID, index, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

            // The ringtone entry also needs telephony, mirroring the check in startSetRingtone.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(AUDIO_RINGTONE_GROUP_ID, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(AUDIO_NOTIFICATION_SOUND_GROUP_ID, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(AUDIO_ALARM_SOUND_GROUP_ID, index, 0, R.string.audio_context_menu_alarm_sound);
            }
			if (shareAllowed) {
				menu.add(AUDIO_SHARE_GROUP_ID, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

    @Override
    public void onTrackSelected(int index) {
		// Negative indexes, which the adapter may report for no position, are ignored.
		if (index < 0) {
			return;
		}

        playTrack(index);

		String action = getEventName();
		String source = getActivityTitleForAnalytics();
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        // -1 means the swatch produced no background colour, and the controls keep their own
        // background.
        if (bgColor != -1) {
            toolbarColor = bgColor;

            LinearLayout viewGroup = (LinearLayout) findViewById(R.id.music_controls);
            if (viewGroup != null) {
                viewGroup.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(textColor);
    }

    /**
     * A colour of -1 means "resolve from the toolbar theme"; if the theme attribute cannot be
     * resolved, iconColor stays as it was. activeIconColor is a blend of the theme style with
     * iconColor. Plain controls and texts get iconColor, while the two indicators get
     * activeIconColor.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int resId = ThemeUtils.resolveThemeRes(Audio38479.this, 
                R.attr.toolbar_theme);
            if (resId != 0) {
                color = ThemeUtils.getToolbarTextColor(ThemeUtils.getThemeStyle(Audio38479.this, resId));
                iconColor = color;
            }
        }
        else {
            iconColor = color;
        }

        activeIconColor = iconColor;
        int resId = ThemeUtils.resolveThemeRes(Audio38479.this, R.attr.toolbar_theme);
        if (resId != 0) {
            activeIconColor = ThemeUtils.blend(ThemeUtils.getThemeStyle(Audio38479.this, resId), iconColor);
        }

        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleTextView = (TextView)findViewById(R.id.track_title);
        if (trackTitleTextView != null) {
            trackTitleTextView.setTextColor(iconColor);
        }
        TextView currentTimeTextView = (TextView)findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(iconColor);
        }

        ImageView prevIcon = (ImageView)findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView)findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIconView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIconView != null) {
            shuffleIconView.setColorFilter(activeIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIconView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIconView != null) {
            repeatIconView.setColorFilter(activeIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeTextView = (TextView)findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(iconColor);
        }
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED when no usable saved
     * list exists within the given maximum age in milliseconds.
     */
    private void loadPlaylist(long minExpireTime) {
        Intent intent = new Intent("fr.evdaro.quranmp3.Audio38479.PlaylistManager.action.LOAD", null, this, Audio38479_PlaylistManager.class);
        intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", "Audio38479_playlist.json");
		intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", minExpireTime);
        startService(intent);
    }

    /**
     * Seeds the manager's static current playlist with an empty list that carries the id, modes
     * and class name, then passes the resource array ids for the manager to fill it.
     * SAVE_AFTER_EXPANDING makes the manager write the result to the playlist file.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("fr.evdaro.quranmp3.Audio38479.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio38479_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio38479/playlist_335788_62321_38479";

        expander.source = PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();

        Audio38479_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio38479_track_files);
        intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio38479_track_titles);
        intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio38479_track_descriptions);
        intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio38479_track_types);
        intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", "Audio38479_playlist.json");
        intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    private void saveListState() {
        if (layoutManager != null) {
            // Records the first fully visible row; NO_POSITION, for example with an empty list, is
            // stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private int autoPlayIndex = -1;
    /**
     * Recorded in onCreate from the default display's rotation.
     */
    private int displayRotation = -1;

    /**
     * The adapter is created once and afterwards only given the new playlist; the scroll position
     * saved by saveListState is restored each time.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                new PlaylistAdapter(this, this, this, playlist, 
                    R.layout.audio_list_row_audio38479));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play here needs both a playlist and a service. Otherwise autoPlayIndex survives for
        // onServiceConnected to use. A track is started only when the service is preparing, or is
        // paused on a different playlist.
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean audioSame = playlist.isSame(audioService.getCurrentPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !audioSame)) {
                    playTrack(autoPlayIndex);
                }
                // autoPlayIndex is consumed whether or not a track was started, and
                // autoPlayPending is then cleared by the shared line below.
                autoPlayIndex = -1;
            }
            else if (autoPlayPending) {
                boolean audioSame = playlist.isSame(audioService.getCurrentPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !audioSame)) {
                    playTrack(0);
                }
            }
            else {
                return;
            }
            autoPlayPending = false;
        }
    }

    // Hands a freshly loaded or expanded playlist to the audio service, keeping the service's current track.
    private void syncServicePlaylist(Playlist newList) {
        if (audioService != null && newList != null) {
            Playlist currentList = audioService.getCurrentPlaylist();
            if (currentList != null) {
                // If the service's list is a different object from the new one but not isSame it,
                // the method returns before the hand-over, leaving the service on its own list.
                Playlist.prepare();
                if (!currentList.isIdentical(playlist)) {
                    if (!currentList.isSame(newList)) {
                        return;
                    }
                    // The service list's index is kept when its item there is the track the
                    // service is on. Otherwise the service's current item is searched in the new
                    // list by item, then by uri. Example: if the service is on an item the new
                    // list holds at position 7, the new list's current index becomes 7.
                    int currentIndex = currentList.getCurrentIndex();
                    if (currentIndex == -1 || 
                        !AudioItem.sameTrack(
                        currentList.getItem(currentIndex), 
                        audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentIndex = newList.indexOf(item);
                            if (currentIndex == -1) {
                                currentIndex = newList.indexOfUri(item.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    if (newList.isValidIndex(currentIndex)) {
                        newList.setCurrentIndex(currentIndex);
                    }
                }
                // The new list inherits the service's playback state so rows can show it; a
                // service with no list simply receives the new one.
                newList.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newList);
            audioService.startIndex = 0;
        }
    }

// Activity ============================================================================================================
    
// Lifecycle Events --------------------------------------------------------------------------------------------------
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: the controls stub is inflated before buttons are wired, the recycler is
        // set up before any refreshPlaylistView call, and the saved state is read before choosing
        // how to get the playlist.
        super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Audio38479_activity_title);

        // With an inflated id of -1 (View.NO_ID), the inflated layout keeps the id from its own
        // layout file; if inflation yields nothing, the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppUtils.getDefaultThemeColor(this);
        }

        boolean gettingTrackInfo = false;

        if (savedInstanceState != null) {
            // An open track info dialog or a pending info fetch both count as gettingTrackInfo,
            // which later lowers the playlist's maximum age.
            gettingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startingIntent = getIntent();
        // The auto-play extra is read only on first creation, so a recreated activity does not
        // start the track again.
        if (startingIntent != null && savedInstanceState == null) {
            autoPlayIndex = startingIntent.getIntExtra("AutoPlayTrack", -1);
            startingIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // If the manager is idle, an expandable playlist is loaded from its file, while a
        // non-expandable one is built from the resource arrays and shown at once. If the manager
        // is busy, its result arrives later through the receiver registered in onStart.
        if (!Audio38479_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.hasLocalTracks(this, R.array.Audio38479_track_types, 
                R.array.Audio38479_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;
                
                // 86,400,000 ms is 24 hours; 0 is passed instead when track info is being shown or
                // fetched.
                long minAge = 86400000;
                if (showingTrackInfo || gettingTrackInfo) {
                    minAge = 0;
                }

                loadPlaylist(minAge);
            }
            else {
                Playlist.PlaylistExpander expSrc = new Playlist.PlaylistExpander(this);
                expSrc.playlistId = "Audio38479/playlist_335788_62321_38479";
                Playlist.PlaylistExpander expander = 
                    expSrc.withResources(this, 
                        R.array.Audio38479_track_files, 
                        R.array.Audio38479_track_titles,
                        R.array.Audio38479_track_descriptions,
                        R.array.Audio38479_track_types);

                expander.source = PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();

                playlist = expander.build();

                refreshPlaylistView();
            }
        }
        else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.hasLocalTracks(this, R.array.Audio38479_track_types, 
                    R.array.Audio38479_track_files);
                // After recreation the saved refreshNeeded and playlistExpandable values are kept;
                // only a fresh start recomputes them.
                refreshNeeded = playlistExpandable;
            }

            if (Audio38479_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.attach(this, layout);

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColor resolve the icon colours from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    protected void onStart() {
        // Binds with the START action and player type 0 unless a binding exists or is in progress,
        // then registers the three local receivers and refreshes the player controls.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("fr.evdaro.quranmp3.audio.action.START", null, this, AudioService.class);
            intent.putExtra("fr.evdaro.quranmp3.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("fr.evdaro.quranmp3.broadcast.STATE_CHANGED");
                intentFilter.addAction("fr.evdaro.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
                intentFilter.addAction("fr.evdaro.quranmp3.broadcast.POSITION_CHANGED");
                intentFilter.addAction("fr.evdaro.quranmp3.broadcast.TRACK_CHANGED");
                intentFilter.addAction("fr.evdaro.quranmp3.broadcast.ERROR");
                intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("fr.evdaro.quranmp3.SetRingtoneService.RINGTONE_SET");
                intentFilter.addAction("fr.evdaro.quranmp3.SetRingtoneService.ERROR");
                intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("fr.evdaro.quranmp3.Audio38479.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("fr.evdaro.quranmp3.Audio38479.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("fr.evdaro.quranmp3.Audio38479.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("fr.evdaro.quranmp3.Audio38479.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("fr.evdaro.quranmp3.Audio38479.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
        }

        refreshPlayerUi();
    }

	@Override
	protected void onRestart() {
		// Only expandable playlists are refreshed here: an EXPANDED manager status triggers a new
		// expansion, and SAVED reloads the file with a 24-hour maximum age.
		super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Audio38479_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
            }
        }
	}

	@Override
	protected void onStop() {
		// Saves the playlist unless the manager is still saving or expanding, cancels the cache
		// task, unbinds, unregisters all receivers and drops the cached views, in that order.
		super.onStop();

        if (playlistExpandable && !Audio38479_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        
        // Both flags are reset so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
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
        
        titleView = null;
        seekBar = null;
        
        stopRefreshAnimation();
        stopBlinking();
	}
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The pending pair is replayed only if write access was actually granted; it then goes on
		// to the storage permission step with the stored type and index. A refusal discards the
		// pair.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingTrack != -1 && pendingAction != -1) {
					setSoundWithPermission(pendingTrack, pendingAction);
				}
			}
			else {
				pendingTrack = -1;
				pendingAction = -1;
			}
		}
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Cancels any running info fetch so its result does not arrive after the activity is gone.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is saved on every pause, so it is restored even when the activity is
        // later recreated.
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The scroll position is captured only while the info dialog is showing; otherwise the
        // last stored value is not written and onCreate reads its default of 0.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint() {
	}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		// xResult set to 1 means the item was handled here; items left at 0, including the shuffle
		// choices, are also passed to super.
		int xResult = 0;
        switch (item.getItemId()) {

            case R.id.refresh:
			{
				// The list position is saved before the expansion so that the rebuilt list scrolls
				// back to it.
				saveListState();
				expandPlaylist();

				String action = getEventName();
				String source = getActivityTitleForAnalytics();

				xResult = 1;
			}
			break;

			case R.id.goto_current_track:
			{
			    xResult = 1;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			break;

			case R.id.shuffle_mode_on:
			{
				setShuffleMode(ShuffleMode.SHUFFLE, null);
			}
			break;

			case R.id.shuffle_mode_off:
			{
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			}
			break;

			case R.id.repeat_mode_off:
			{
				// Repeat choices are ignored, and left to super, when no playlist exists yet.
				if (playlist != null) {
					xResult = 1;
                    setRepeatMode(RepeatMode.OFF, null);
				}
			}
			break;

			case R.id.repeat_mode_single:
			{
				if (playlist != null) {
					xResult = 1;
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
				}
			}
			break;

			case R.id.repeat_mode_all:
			{
				if (playlist != null) {
					xResult = 1;
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
				}
			}
			break;

            case R.id.share:
            {
                xResult = 1;

				String text = "";
                // Prefers the service's current title and uri. When the service has no track it
                // uses the local current item, and as a last resort the theme name.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.hasUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item2.uri;
                    }
                }
                else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = buildListeningText(playlist.getCurrentItem());
                    }
                }

				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppUtils.getThemeName(this, themeColor));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(shareIntent);
            }
            break;

			case R.id.stop:
			{
				// Stopping goes through the service's stop action as a started-service intent.
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
				}
				xResult = 1;
			}
			break;

        }

        if (xResult == 0) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            else {
                return false;
            }
        }
        else {
            return true;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio item that matches the stored shuffle mode: sequential maps to
        // shuffle_mode_off, anything else to shuffle_mode_on.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
			SubMenu subMenu = shuffleModeItem.getSubMenu();
			if (subMenu != null) {
				MenuItem selectedItem = subMenu.findItem(
					getShuffleMode() == ShuffleMode.SEQUENTIAL ? 
					R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (selectedItem != null) {
					selectedItem.setChecked(true);
				}
			}
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
			SubMenu subMenu = repeatModeItem.getSubMenu();
			if (subMenu != null) {
				// Repeat off is the default choice, so the OFF case needs no change.
				int menuId = R.id.repeat_mode_off;
				switch (getRepeatMode()) {
					case OFF:
						break;
					case ONE_TRACK:
						menuId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuId = R.id.repeat_mode_all;
						break;
				}
				MenuItem selectedItem = subMenu.findItem(menuId);
				if (selectedItem != null) {
					selectedItem.setChecked(true);
				}
			}
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is pinned to the action bar with its icon when allowed and removed from
        // the menu otherwise.
        if (shareMenuAllowed) {
            MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only when refreshNeeded; a refresh animation requested earlier is
        // started now that the item exists.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, 
                                         false);
    }

    @Override
	public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.attach(this, layout);
	}
	
	@Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO_ID:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int OK) {
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }})
                    .create();
            
            case DIALOG_GETTING_TRACK_INFO_ID:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog removes it only when a fetch is pending;
                        // removeDialog makes the next showDialog create it anew.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                        }
                    }
                });
                return progress;
        }
        return super.onCreateDialog(id);
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        
        if (id == DIALOG_TRACK_INFO_ID) {
            // Nothing is filled unless the dialog is meant to be showing and its view was
            // inflated.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            
            // An empty or missing title shows the track_has_no_title text instead.
            TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                String text = trackTitle != null && trackTitle.length() > 0 ? 
                    trackTitle : getString(R.string.track_has_no_title);
                textView.setText(text);
            }
            
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            // Each optional section (artist, album, year, shoutcast, description) shows its
            // heading, divider and text only when its value is non-empty, and hides all three
            // otherwise.
            if (trackArtist != null && trackArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            
            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackAlbum != null && trackAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            
            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackYear != null && trackYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackYear);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackShoutcast != null && trackShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView)trackInfoView.findViewById(R.id.description_text);

            if (trackDescription != null && trackDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackDescription);
                    textView.setVisibility(View.VISIBLE);

                    // The saved scroll offset is applied in a posted runnable, after layout, when
                    // the ScrollView can scroll that far.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO_ID) {
            // Without a pending item, removing the dialog and showing the error toast are posted
            // rather than done directly, since the dialog is still being prepared.
            final AudioItem item = pendingItem;
            if (item == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                            Toast.makeText(Audio38479.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                return;
            }
            
            // A live stream fetches stream metadata only when isDifferentHtml reports its uri as
            // new; otherwise the dialog opens with empty data.
            if (item.type.isLiveStream()) {
                if (isDifferentHtml(item.uri)) {
                    pendingItem = item;
                    StreamMetadataTask streamTask = new StreamMetadataTask(new StreamMetadataTask.ResultHandler() {
                        @Override
                        public void handleResult(TrackData result) {
                            showTrackInfo(item, result);
                        }
                    });
                    pendingTask = streamTask;
                    streamTask.execute(new String[] { item.uri });
                }
                else {
                    showTrackInfo(item, TrackData.empty());
                }
            }
            else {
                pendingItem = item;
                UrlMetadataTask.ResultHandler resultHandler = new UrlMetadataTask.ResultHandler() {
                    @Override
                    public void handleResult(TrackData result) {
                        showTrackInfo(item, result);
                    }
                };
                
                // Asset paths are prefixed with the playlist folder when it is set, so folder f
                // and uri t.mp3 open f/t.mp3. If the asset cannot be opened, the dialog still
                // appears, showing only the item's own title and description.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(resultHandler);
                    pendingTask = assetTask;
                    try {
                        String path = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            path = folder + "/" + path;
                        }
                        AssetFileDescriptor fd = getAssets().openFd(path);
                        assetTask.execute(new AssetFileDescriptor[] { fd });
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, TrackData.empty());
                                }
                            });
                        }
                    }
                }
                else {
                    UrlMetadataTask urlTask = new UrlMetadataTask(resultHandler);
                    pendingTask = urlTask;
                    urlTask.execute(new String[] { item.uri });
                }
            }
        }
    }
    
   /**
    * Clears the pending fetch, then does all UI work in a runnable posted to the main-thread
    * handler, so metadata tasks may call it from any thread. Data compared by reference with
    * TrackData.empty() shows only the item title.
    */
   private void showTrackInfo(final AudioItem item, final TrackData info) {
        pendingTask = null;
        pendingItem = null;
        
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    
                    removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                    
                    String title = "";
                    String shoutcast = "";
                    
                    if (info != null && info != TrackData.empty()) {
                        // With metadata, the title becomes the item title, two line separators and
                        // the summary; the shoutcast text lists status, listener counts and
                        // bitrate, one per line.
                        String lineSep = System.getProperty("line.separator");
                        title = info.getSummary().length() > 0 ?
                            item.title + lineSep + lineSep + info.getSummary() : item.title;
                        shoutcast = getString(info.serverStatus != 0 ? 
                            R.string.metadata_status_online : 
                        R.string.metadata_status_offline) + lineSep;
                        shoutcast += getString(R.string.metadata_current_listeners, 
                            info.currentListeners, info.uniqueListeners) + lineSep;
                        shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + 
                            lineSep;
                        shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + 
                            lineSep;
                        shoutcast += getString(R.string.metadata_bitrate, info.bitrate); 
                    }
                    else {
                        title = item.title;
                    }
                    trackTitle = title;
                    trackShoutcast = shoutcast;
                    // Artist, album and year are always blank in this path, so their sections are
                    // hidden in the dialog.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_ID);
                    isDifferentHtml(item.uri);
                }
            });
        }
    }
    
    /**
     * Builds the share text for one item. Example: title T, artist A, no album and year Y gives "T
     * (A, Y)", followed by a space and the uri when the item hasUrl. An empty title falls back to
     * the uri alone, and the result is always wrapped in the listening_to string.
     */
    private String buildListeningText(AudioItem item) {
        String itemText = "";

        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String itemArtist = item.artist;
                String itemAlbum = item.album;
                String itemYear = item.year;

                boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
                boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
                boolean hasYear = itemYear != null && itemYear.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    itemTitle += " (";

                    if (hasArtist) {
                        itemTitle += itemArtist;
                        if (hasAlbum) {
                            itemTitle += ", " + itemAlbum;
                        }
                        if (hasYear) {
                            itemTitle += ", " + itemYear;
                        }
                    }
                    else if (hasAlbum) {
                        itemTitle += itemAlbum;
                        if (hasYear) {
                            itemTitle += ", " + itemYear;
                        }
                    }
                    else if (hasYear) {
                        itemTitle += itemYear;
                    }
                    
                    itemTitle += ")";
                }

                itemText = itemTitle;
                if (item.hasUrl()) {
                    if (itemText.length() > 0) {
                        itemText += " ";
                    }
                    itemText += item.uri;
                }
            }
            else {
                String itemUrl = item.uri;
                if (itemUrl != null && itemUrl.length() > 0) {
                    itemText = item.uri;
                }
            }
        }

        itemText = getString(R.string.listening_to, itemText);
        return itemText;
    }

    /**
     * -1 in both fields means no ringtone request is waiting.
     */
    private int pendingTrack = -1;
	private int pendingAction = -1;
	
    @Override
    public void onRequestPermissionsResult(int requestCode, 
                                           String permissions[], int[] grantResults) {
        // The request code is the type code from setSoundWithPermission; a grant sets the sound
        // for pendingAction. The pending pair is cleared afterwards whatever the code or result.
        switch (requestCode) {
		    case 1: {
                if (grantResults.length > 0 && 
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				    startSetRingtone(pendingAction, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            
		    case 2: {
                if (grantResults.length > 0 && 
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				    startSetRingtone(pendingAction, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            
		    case 3: {
                if (grantResults.length > 0 && 
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				    startSetRingtone(pendingAction, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
		pendingTrack = -1;
		pendingAction = -1;
    }
    
    /**
     * Dialog ids for showDialog, and context menu group ids that onCreateTrackContextMenu writes
     * and onContextItemSelected reads back.
     */
    private final static int DIALOG_TRACK_INFO_ID = 2;
    private final static int DIALOG_GETTING_TRACK_INFO_ID = 3;
    private final static int AUDIO_RINGTONE_GROUP_ID = 1;
    private final static int AUDIO_NOTIFICATION_SOUND_GROUP_ID = 2;
    private final static int AUDIO_ALARM_SOUND_GROUP_ID = 3;
    private final static int AUDIO_SHARE_GROUP_ID = 4;
	private final static int AUDIO_TRACK_INFO_GROUP_ID = 6;
	private boolean shareMenuAllowed = true;

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands the local playlist to the service and starts at its current index, or 0
            // without a playlist, even if the service was on another list.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, 
                        this, audioService.getClass());
                    intent.putExtra("fr.evdaro.quranmp3.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("fr.evdaro.quranmp3.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    String action = getEventName();
                    String source = getActivityTitleForAnalytics(); 
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else 
                if (id == R.id.indicator_shuffle) {
                ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, 
                        getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, 
                        getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles from OFF to ONE_TRACK, then ALL_TRACKS, then back to OFF.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, 
                            getString(R.string.repeating_current_song));
                        break;
                        
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, 
                            getString(R.string.repeating_all_songs));
                        break;
                        
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
            else if (id == R.id.prev) {
        	    // When the service plays this list, previous and next go through the service.
        	    // Otherwise only the local current index moves and the rows are redrawn, without
        	    // starting playback.
        	    if (isPlayingThisPlaylist()) {
				    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
        		    startService(prevIntent);
        	    }
			    else if (playlist != null) {
				    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
			    }
			    else {
				    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			    }
            }
            else if (id == R.id.next) {
        	    if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        		    startService(nextIntent);
        	    }
			    else if (playlist != null) {
				    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
			    }
			    else {
				    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			    }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index set in onCreateTrackContextMenu; -1 is not a track
        // entry and goes to super.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Selecting track info stores the item and opens the progress dialog, whose
        // onPrepareDialog starts the fetch.
        if (groupId == AUDIO_TRACK_INFO_GROUP_ID) {
            if (playlist != null) {
                AudioItem selected = playlist.getItem(index);
                if (selected != null) {
                    selected.type.isLiveStream();
                    pendingItem = selected;
                    showDialog(DIALOG_GETTING_TRACK_INFO_ID);
                }
            }
            return true;
        }

        // Sound actions need the write-settings permission first: without it the system settings
        // screen is shown, and onActivityResult resumes with the stored type and index.
        switch (groupId) {
            case AUDIO_RINGTONE_GROUP_ID:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, index);
                    }
                    else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                return true;

            case AUDIO_NOTIFICATION_SOUND_GROUP_ID:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, index);
                    }
                    else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                return true;

            case AUDIO_ALARM_SOUND_GROUP_ID:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, index);
                    }
                    else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                return true;

            case AUDIO_SHARE_GROUP_ID:
                if (shareAllowed) {
                    // The share intent is built only when the selected item exists; each failure
                    // shows a toast instead.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(index);
                        if (selected != null) {
                            String text = buildListeningText(selected);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppUtils.getThemeName(this, themeColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;

            // Download the track, then play it when the download is done.
            case 11:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(index);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        // Two separate RequestCodes.next values keep the play and reload
                        // PendingIntents from matching each other. The play intent names the
                        // playlist and manager prefix so the service can reload the list when the
                        // download finishes.
                        int requestCode = RequestCodes.next();
                        Playlist list = playlist;
                        String title = selected.title;
                        Intent playIntent = new Intent("fr.evdaro.quranmp3.audio.action.PLAY", null, 
                            this, AudioService.class);
                        playIntent.putExtra("fr.evdaro.quranmp3.extra.TRACK_INDEX", index);
                        playIntent.putExtra("fr.evdaro.quranmp3.extra.PLAYER_TYPE", 0);
                        if (list != null) {
                            playIntent.putExtra("fr.evdaro.quranmp3.extra.PLAYLIST_ID", list.id);
                        }
                        playIntent.putExtra("fr.evdaro.quranmp3.extra.PLAYLIST_MANAGER_PREFIX", 
                            Audio38479_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("fr.evdaro.quranmp3.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio38479_PlaylistManager.getLoadIntent(this, "Audio38479_playlist.json");
                        playIntent.putExtra("fr.evdaro.quranmp3.extra.PLAYLIST_LOAD_INTENT", 
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With a connected cache service the download is queued with the autoplay
                        // intent; otherwise the same request goes out as a DOWNLOAD intent to
                        // AudioCacheService.
                        if (cacheService != null) {
                            cacheService.queueDownload(selected.uri, false, true, autoplayIntent);
                        }
                        else {
                            Intent downloadIntent = new Intent("fr.evdaro.quranmp3.AudioCache.action.DOWNLOAD", 
                                null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("fr.evdaro.quranmp3.extra.FROM_URI", selected.uri);
                            downloadIntent.putExtra("fr.evdaro.quranmp3.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("fr.evdaro.quranmp3.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(downloadIntent);
                        }

                        String action = getEventName();
                        String source = getActivityTitleForAnalytics();
                    }
                }
                return true;

            // Download only.
            case 12:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(index);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        // A connected cache service downloads directly; without one, a DOWNLOAD
                        // intent with autoplay off is sent.
                        if (cacheService != null) {
                            cacheService.downloadItem(selected.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("fr.evdaro.quranmp3.AudioCache.action.DOWNLOAD", 
                            null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("fr.evdaro.quranmp3.extra.FROM_URI", selected.uri);
                        downloadIntent.putExtra("fr.evdaro.quranmp3.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
                return true;

            case 13:
                // Cancelling needs a connected cache service; without one the selection does
                // nothing.
                if (playlist != null && cacheService != null) {
                    AudioItem selected = playlist.getItem(index);
                    if (selected != null) {
                        cacheService.cancelDownload(selected.uri);
                    }
                }
                return true;

            case 14:
            case 15:
            {
                // Both ids start the selected track the same way a tap does.
                playTrack(index);

                String action = getEventName();
                String source = getActivityTitleForAnalytics();
            }
                return true;

            case 16:
                // Pause and stop apply only when the chosen row is the current track of the list
                // the service is playing.
                if (audioService != null && playlist != null 
                    && playlist.isSame(audioService.getCurrentPlaylist()) && playlist.isCurrent(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return true;

            case 17:
                if (audioService != null && playlist != null 
                    && playlist.isSame(audioService.getCurrentPlaylist()) && playlist.isCurrent(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;

            // Rewind the track to its start.
            case 18:
                // For the current track the service seeks to 0 and the stored resume position is
                // reset; for any other track only the resume position is reset, and only when the
                // cache service is connected. Rows are redrawn only if something changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSame(audioService.getCurrentPlaylist()) && playlist.isCurrent(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setResumePosition(playlist.getItemUri(index), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setResumePosition(playlist.getItemUri(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            case 19:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(index);
                    if (selected != null) {
                        // Deletes through the connected cache service, or else through a DELETE
                        // intent to AudioCacheService.
                        if (cacheService != null) {
                            cacheService.deleteItem(selected.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("fr.evdaro.quranmp3.AudioCache.action.DELETE", null, 
                            getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("fr.evdaro.quranmp3.extra.FROM_URI", selected.uri);
                        startService(deleteIntent);
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }
}
