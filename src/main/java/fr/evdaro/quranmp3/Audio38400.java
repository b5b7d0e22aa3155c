/*
 * Plays an app-defined list of audio tracks through a bound AudioService. The list appears in a
 * RecyclerView above a control bar with play, pause, previous, next, shuffle and repeat buttons, a
 * seek bar and time labels. The playlist is either built at once from resource arrays or, when it
 * can be expanded, obtained from Audio38400_PlaylistManager, which loads, expands and saves it as
 * a JSON file and answers with local broadcasts. onStart binds the service and registers three
 * local receivers, and onStop saves the playlist, unbinds and unregisters them, so the receivers
 * only deliver updates while the activity is started. Long-press menus lead to ringtone setting
 * (through a write-settings then storage permission chain), sharing, cache downloads and a
 * track-info dialog filled by background metadata tasks.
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
 * The activity is its own listener: clicks on the control buttons arrive in onClick, and the
 * adapter reports row taps to onItemClick and asks onCreateItemContextMenu to fill each row's
 * long-press menu.
 */
public class Audio38400 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Palette color from onToolbarSwatchReady, used as the control bar background.
     */
    private int toolbarColor;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Resource id of the title used when the share text would otherwise be empty. -1 means not yet
     * resolved, and onCreate then fills it with the app name id.
     */
    int fallbackTitleRes = -1;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Last text passed to setTrackTitleText. It is kept even when the title view is absent, so it
     * survives in the saved state. Several handlers compare it with the no_track placeholder to
     * decide whether to overwrite it.
     */
    private String statusText;

    /**
     * Carry a ringtone request (request code plus track index) across the write-settings screen
     * and the permission dialogs, because those answer in separate callbacks. -1 in either means
     * nothing is pending, and every outcome resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private Playlist playlist;
    private CacheHandle playlistLoader;

    // Context menu groups
    private static final int MENU_RINGTONE = 1;
    private static final int MENU_NOTIFICATION = 2;
    private static final int MENU_ALARM = 3;
    private static final int MENU_SHARE = 4;
    /**
     * Group ids for the long-press menu. Each entry's item id is the track index, so
     * onContextItemSelected recovers both the action and the track from the MenuItem. MENU_INFO is
     * handled apart from the other groups.
     */
    private static final int MENU_INFO = 6;

    /**
     * The first three codes are passed to requestPermissions and routed back through
     * onRequestPermissionsResult. The settings code identifies the return from the write-settings
     * screen in onActivityResult.
     */
    private static final int REQUEST_CODE_PERMISSION_SET_RINGTONE = 1;
    private static final int REQUEST_CODE_PERMISSION_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_CODE_PERMISSION_SET_ALARM_SOUND = 3;
    private static final int REQUEST_CODE_SYSTEM_SETTINGS = 50;

    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * showToast reuses this single Toast, so rapid mode toggles replace the shown text instead of
     * stacking new toasts.
     */
    private Toast toast = null;

    /**
     * Replaced by applyToolbarColors in onCreate and again when the toolbar swatch arrives. The
     * active color tints the main controls; the inactive color tints mode indicators that are
     * switched off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * serviceBound is true only between onServiceConnected and an unbind or disconnect.
     * bindRequested blocks a second bindService while a bind is still in flight, and onStop clears
     * both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean cacheBound;

    /**
     * Switches for the long-press entries and the toolbar share action. onContextItemSelected
     * checks them again, so a disabled entry does nothing even if it is selected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionVisible = true;

    /**
     * playlistExpandable says the list comes from the playlist manager rather than straight from
     * resources. refreshNeeded keeps the refresh item in the options menu. refreshAnimating
     * records a refresh animation requested before the menu item existed.
     */
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;
    private boolean refreshNeeded;
    private boolean refreshAnimating;

    /**
     * Track to start once the service and the playlist are both ready; -1 means none.
     * autoPlayTrack comes from the launching intent's AutoPlayTrack extra, playFirstOnConnect asks
     * for track 0, and whichever path plays a track resets them.
     */
    private boolean playFirstOnConnect;
    private int autoPlayTrack = -1;

    /**
     * Track-info dialog state, saved and restored across recreation: whether the dialog is open,
     * the texts of its sections, its scroll offset, the item whose metadata is being fetched and
     * the running fetch task.
     */
    boolean showingTrackInfo;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    int infoScrollY;
    AudioItem trackInfoItem;
    TrackInfoTask metadataTask;
    /**
     * Compared with a track URI in isNewMetadataHtml. It is volatile because metadata tasks
     * complete away from the main thread.
     */
    volatile String lastMetadataHtml;
    private View trackInfoView;

    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether up-navigation to the parent
     * activity is possible.
     */
    private static AndromoActivity.ActivityHelper parentReachability = new AndromoActivity.ActivityHelper();

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Set when the activity retains a non-configuration instance, and cleared again in onPause.
     */
    private boolean retainingConfig;
    /**
     * Set in onServiceConnected and cleared in onDestroy; almost every use is guarded by a null
     * check because the connection arrives asynchronously after onStart.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Current phase of the paused-time blink, flipped on every tick of periodicRunner.
     */
    private boolean blinkOn = false;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The same LocalBroadcastManager instance registers the receivers in onStart and unregisters
     * them in onStop.
     */
    private LocalBroadcastManager broadcastManager;

    private CacheSyncTask cacheSyncTask;
    /**
     * Created on the thread that builds the activity, so runnables posted from task callbacks do
     * their dialog and view work there.
     */
    private final Handler handler = new Handler();

    /**
     * Receives the AudioService once bindService completes. It first refreshes the controls and
     * resumes the blink for a paused track of this list. It then reconciles playlists: a matching
     * non-empty service list replaces the local one, an empty or missing service list receives the
     * local one, and a different non-empty list is left alone. Only after that does a pending
     * auto-play run, so playTrackAt sees the reconciled list.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is expected to be a ServiceBinder. Its serviceRef may yield null, which
            // the later checks allow for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

            serviceBound = true;
            refreshPlaybackUi();

            if ((audioService != null) && (isCurrentPlaylistPlaying()) &&
                    (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }

            // Reconciliation and auto-play both need a local playlist and a service. If the
            // playlist is not built yet, refreshPlaylistView performs the auto-play later.
            if ((playlist != null) && (audioService != null)) {
                Playlist serviceList = audioService.getPlaylist();
                if ((serviceList != null) && (serviceList.size() != 0)) {
                    if (playlist.isSamePlaylist(serviceList)) {
                        // Both lists are the same, so take the service's copy
                        playlist = serviceList;
                        // The same reset playTrackAt applies before starting a track: start
                        // position zero and not resumable.
                        audioService.startPosition = 0;
                        audioService.setResumable(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumable(false);
                }

                // An explicit track from the intent takes precedence over playFirstOnConnect. Both
                // are cleared so a later reconnection does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                } else if (playFirstOnConnect) {
                    playTrackAt(0);
                    playFirstOnConnect = false;
                }
            }

            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service and sets its index and cache file names right after connecting,
     * before any other cache call. Disconnecting drops the loader handle.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.setIndexFileName("audio_cache.dat");
            cacheService.setCacheFileName("Audio38400_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playlistLoader = null;
        }
    };

    /**
     * Blinker repeatedly runs this runnable, which toggles the elapsed-time label between visible
     * and invisible as the cue for a paused track. stopBlinking stops it and leaves the label
     * visible.
     */
    private Blinker periodicRunner = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service once a second to move the seek bar and the elapsed time. It reposts itself
     * only while the service reports playing, so the chain ends by itself on pause or stop;
     * refreshPlaybackUi starts it again. A position of -1 means none is known and is shown as
     * 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosMillisecs = audioService.getCurrentPosition();
                    if (currentPosMillisecs != -1) {
                        seekBar.setProgress(currentPosMillisecs);
                        setCurrentTimeText(TimeFormatter.format(currentPosMillisecs));
                    } else {
                        seekBar.setProgress(currentPosMillisecs);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio38400.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one track: the title, then a parenthesised attribution of
     * whichever of artist, album and year are non-empty, joined by ", ", then the URI for remote
     * tracks. For title Intro, artist Reciter, album Vol 1 and no year, the argument is "Intro
     * (Reciter, Vol 1)". Without a title the URI alone is used. A null item gives an empty
     * argument, which is still wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            if ((item.title != null) && (item.title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                String attribution = "";

                if (hasArtist || hasAlbum || hasYear) {
                    attribution = attribution + "(";
                    if (hasArtist) {
                        attribution = attribution + artist;
                        if (hasAlbum) {
                            attribution = attribution + ", " + album;
                        }

                        if (hasYear) {
                            attribution = attribution + ", " + year;
                        }
                    } else if (hasAlbum) {
                        attribution = attribution + album;
                        if (hasYear) {
                            attribution = attribution + ", " + year;
                        }
                    } else if (hasYear) {
                        attribution = attribution + year;
                    }

                    attribution = attribution + ")";
                }

                String channel = "";
                // Remote tracks append their URI after the attribution, separated by a space only
                // when an attribution exists.
                if (item.isRemote()) {
                    channel = attribution;
                    if (channel.length() > 0) {
                        channel = channel + " ";
                    }
                    channel = channel + item.uri;
                } else {
                    channel = attribution;
                }

                nowPlayingText = item.title;
                if (channel.length() > 0) {
                    nowPlayingText = nowPlayingText + " " + channel;
                }
            } else if ((item.uri != null) && (item.uri.length() > 0)) {
                nowPlayingText = item.uri;
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    @Override
    public String getParentClassNamesArray()[] {
        return getResources().
                getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio38400_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // The "material" argument selects the helper's check; the result decides whether
        // up-navigation is offered.
        return parentReachability.canReachParent(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds "audio_event" by lower-casing "Audio" and appending "_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Saves the track-info dialog and toolbar refresh state so onCreate can rebuild them; the keys
     * must match those read there. The scroll offset is read from the live ScrollView only while
     * the dialog is showing. Otherwise no offset is stored and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending metadata item is stored only while a fetch is running. After restoration its
        // presence tells onCreate to load the playlist with a zero maximum age.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastMetadataHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                infoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that the activity is being recreated with retained state; onPause clears the flag
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Builds the screen in a fixed order: inflate the control bar, wire the buttons and the list,
     * restore saved state, pick the auto-play track, then obtain the playlist. The playlist branch
     * comes last because it reads flags restored just before it. Binding to the service waits for
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        boolean getTrackInfo = false;

        setToolbarTitle(R.string.Audio38400_activity_title);

        ViewStub stub = (ViewStub) findViewById(
                R.id.music_controls);
        // The control bar lives in a ViewStub. NO_ID keeps the id declared by the inflated layout,
        // so lookups by that layout's own ids keep working. If nothing inflates, the stub is
        // hidden.
        if (stub != null) {
            stub.setLayoutResource(
                    R.layout.music_controls);

            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons may already be cached from an earlier lookup, so they are only looked up
        // while still null.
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

        ImageButton b = (ImageButton) findViewById(R.id.prev);
        if (b != null) {
            b.setOnClickListener(this);
        }

        b = (ImageButton) findViewById(R.id.next);
        if (b != null) {
            b.setOnClickListener(this);
        }

        b = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (b != null) {
            b.setOnClickListener(this);
        }

        b = (ImageButton) findViewById(R.id.indicator_repeat);
        if (b != null) {
            b.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; a value set before onCreate is kept.
        if (fallbackTitleRes == -1) {
            fallbackTitleRes = AppUtils.getAppNameResId(this);
        }

        // Restores what onSaveInstanceState wrote. A restored pending track-info item sets
        // getTrackInfo, which below forces a zero maximum age for the playlist load.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastMetadataHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem)
                    savedInstanceState.getParcelable("GettingTrackInfo");
            getTrackInfo = trackInfoItem != null;

            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");

            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restoring the title here keeps the last status or error message visible after
            // rotation.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The auto-play extra is honoured only on a fresh start, so recreating the activity after
        // rotation does not restart a track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstOnConnect = false;

        // When the manager is already loading or expanding, no second request is sent, and the
        // result reaches PlaylistManagerReceiver. The expandable flags are computed only on a
        // fresh start, because a restored bundle already holds them. An ongoing expansion restarts
        // the refresh animation.
        if (Audio38400_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio38400_track_types, R.array.Audio38400_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Audio38400_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            // Otherwise the list is either requested from the manager or, when it cannot be
            // expanded, built synchronously from the four resource arrays with the stored shuffle
            // and repeat modes.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio38400_track_types,
                    R.array.Audio38400_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // A maximum age of 0 replaces 86,400,000 ms (24 × 60 × 60 × 1000) when the
                // track-info dialog is open or a fetch is pending.
                long maxAge = (showingTrackInfo || getTrackInfo) ? 0 : 86400000;//24 hours
                loadPlaylist(maxAge);
            } else {
                // The non-expandable playlist is ready at once, so refreshPlaylistView can attach
                // the adapter and handle auto-play immediately.
                Playlist.PlaylistExpander pl = new Playlist.PlaylistExpander(this);
                pl.path = "Audio38400/playlist_335788_62321_38400";
                Playlist.PlaylistExpander resources = pl.fromResources(this,
                        R.array.Audio38400_track_files,
                        R.array.Audio38400_track_titles,
                        R.array.Audio38400_track_descriptions,
                        R.array.Audio38400_track_types);
                resources.source = Playlist.Source.AUTOMATIC;
                resources.shuffleMode = getShuffleMode();
                resources.repeatMode = getRepeatMode();
                resources.activityClassName = getClass().getName();
                playlist = resources.build();
                refreshPlaylistView();
            }
        }

        //Make sure the buttons on the external device are only going to affect music!
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentLayout = (LinearLayout) findViewById(
                R.id.contentAdLayout);
        // Loads a banner into the content layout; onDelayedAdLoad repeats the same call.
        AdManager.loadBanner(this, (LinearLayout) contentLayout);

        WindowManager windowManager = (WindowManager)
                getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors derive its colors from the toolbar theme until a palette
        // swatch arrives.
        applyToolbarColors(-1);
    }

    /**
     * When the user returns to a stopped activity, an expandable list is brought up to date. If
     * the manager reports EXPANDED, the list is expanded again; if SAVED, the saved file is
     * reloaded with a one-day maximum age. Any other status leaves the current list alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();

            //Make sure changes to the list are updated
            PlaylistStatus status = Audio38400_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 86400000;
                loadPlaylist(maxAge);//24 hours
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Stores the list scroll position and the player state on every pause, so refreshPlaylistView
     * can scroll back later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();

        retainingConfig = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Reads the player type, binds to the audio service unless already bound or binding, and
     * registers the three local receivers, each only when not already registered. The final
     * refreshPlaybackUi usually shows the idle state; the service connection arrives
     * asynchronously and refreshes the controls again.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // BIND_AUTO_CREATE creates the service if needed. The START action and player type 0
            // travel in the bind intent.
            Intent binder = new Intent("fr.evdaro.quranmp3.audio.action.START",
                    null, this, AudioService.class);
            binder.putExtra("fr.evdaro.quranmp3.extra.PLAYER_TYPE", 0);
            bindService(binder,
                    audioConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // LocalBroadcastManager delivers only broadcasts sent inside this process, so these
        // receivers hear the app's own services.
        if (audioReceiver == null) {
            IntentFilter mediaFilter = new IntentFilter("fr.evdaro.quranmp3.broadcast.STATE_CHANGED");
            mediaFilter.addAction("fr.evdaro.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            mediaFilter.addAction("fr.evdaro.quranmp3.broadcast.POSITION_CHANGED");
            mediaFilter.addAction("fr.evdaro.quranmp3.broadcast.TRACK_CHANGED");
            mediaFilter.addAction("fr.evdaro.quranmp3.broadcast.ERROR");
            mediaFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, mediaFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("fr.evdaro.quranmp3.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("fr.evdaro.quranmp3.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver,
                        ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("fr.evdaro.quranmp3.Audio38400.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("fr.evdaro.quranmp3.Audio38400.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("fr.evdaro.quranmp3.Audio38400.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("fr.evdaro.quranmp3.Audio38400.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("fr.evdaro.quranmp3.Audio38400.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Reconciles the cache service's per-track records with the files on disk and with the
     * service's real playback state. It runs on a background thread and reads everything through
     * the activity reference in its activity field. onStop cancels it, and the loop checks
     * isCancelled before each track.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio38400 activity;

        // Brings the cache states of the playlist's tracks in line with the files and the player.
        @Override
        protected final Object doInBackground(Object[] files) {
            // For every track with a cache record, a set downloaded flag is cleared when caching
            // is off or the file is gone, and a DOWNLOADED state without the flag is either
            // confirmed or reset to NONE. With the service bound, queued tracks start downloading
            // when auto-download is on, and stale PLAYING or STREAMING marks become STOPPED. The
            // service's current track then receives its live state.
            boolean changed = false;
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                boolean permitCache = CachePolicy.isCachingAllowed();
                boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the empty item becomes the
                    // comparison target. Because isSamePlaylist is then false, every PLAYING or
                    // STREAMING mark in this list is set to STOPPED.
                    AudioItem itemToPlay = (isSamePlaylist) ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int numTracks = activity.playlist.size();
                    for (int i = 0; (i < numTracks) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isTrackToPlay = item.isSameAs(itemToPlay);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem citem = activity.cacheService.getItem(uri);
                                if (citem.downloaded) {
                                    //Check if the file still exists.
                                    if (!(permitCache && activity.isCachedFilePresent(citem.fileName))) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (citem.state == CacheItem.State.DOWNLOADED) {
                                    //Check if the file still exists.
                                    if (permitCache && activity.isCachedFilePresent(citem.fileName)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.State.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.State cstate = citem.state;
                                if ((autoDownload) && (cstate == CacheItem.State.QUEUED)) {
                                    //If it is queued, start the download!
                                    if ((item.isCacheable()) && (!item.trackType.isLiveStream())) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if (((cstate == CacheItem.State.PLAYING) ||
                                        (cstate == CacheItem.State.STREAMING)) &&
                                        ((!isSamePlaylist) || (!isTrackToPlay))) {
                                    //Only the current track can be playing or streaming
                                    activity.cacheService.setState(uri,
                                            CacheItem.State.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's state is rewritten only when the service plays
                            // this list, and only for playing or paused; a stopped service leaves
                            // the record unchanged.
                            if ((isSamePlaylist) && (isTrackToPlay)) {
                                //Grab the status from the service, just to make sure
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(uri,
                                                CacheItem.State.STREAMING);
                                    } else {
                                        activity.cacheService.setState(uri,
                                                CacheItem.State.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(uri,
                                            CacheItem.State.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; playing states and queued
                    // downloads are left as they are.
                    int numTracks = activity.playlist.size();
                    for (int i = 0; (i < numTracks) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem citem = activity.cacheService.getItem(uri);
                                if (citem.downloaded) {
                                    //Check if the file still exists.
                                    if (!(permitCache && activity.isCachedFilePresent(citem.fileName))) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (citem.state == CacheItem.State.DOWNLOADED) {
                                    if (permitCache && activity.isCachedFilePresent(citem.fileName)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri,
                                                CacheItem.State.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.cacheService;
                }
            }

            return new Boolean(changed);
        }

        /**
         * Redraws the list only when a record changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if ((!isCancelled()) && (changed) && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding it, cancels the cache sync, unbinds the service and unregisters the receivers.
     * Dropping the cached title view and seek bar forces fresh lookups next time. The refresh
     * animation and the blink are stopped so nothing runs while the activity is hidden.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio38400_PlaylistManager.
                    isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindRequested is cleared together with serviceBound so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
        stopBlinking();
    }

    /**
     * Cancels a running metadata fetch and forgets its item before dropping the service reference.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        trackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * -1 means the palette produced no color. The control bar then keeps its background, and only
     * the text and icon colors are updated from titleColor.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int titleColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(titleColor);
    }

    /**
     * Handles the return from the write-settings screen. If access is now granted and a ringtone
     * request is pending, the flow continues with the storage permission step; if not, the pending
     * request is dropped. Every request code is also passed to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_SYSTEM_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    setWithStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis as
     * the maximum-age extra. The outcome arrives as PLAYLIST_LOADED, which installs the list, or
     * as PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("fr.evdaro.quranmp3.Audio38400.PlaylistManager.action.LOAD", null, this,
                Audio38400_PlaylistManager.class);
        loadIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME",
                "Audio38400_playlist.json");
        loadIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Starts a full rebuild of the playlist by the manager service. A template playlist with the
     * path, source, stored modes and this activity's class name goes into the manager's static
     * slot before the service starts. The resource array ids tell the service what to expand, and
     * the intent asks it to save after expanding. PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * stops the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("fr.evdaro.quranmp3.Audio38400.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio38400_PlaylistManager.class);

        Playlist.PlaylistExpander pl = new Playlist.PlaylistExpander(this);

        pl.path = "Audio38400/playlist_335788_62321_38400";
        pl.source = Playlist.Source.AUTOMATIC;
        pl.shuffleMode = getShuffleMode();
        pl.repeatMode = getRepeatMode();
        pl.activityClassName = getClass().getName();

        Audio38400_PlaylistManager.setCurrentPlaylist(pl.build());

        expandIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio38400_track_files);
        expandIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio38400_track_titles);
        expandIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio38400_track_descriptions);
        expandIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio38400_track_types);
        expandIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME",
                "Audio38400_playlist.json");
        expandIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        startRefreshAnimation();
    }

    /**
     * Puts the current list in the manager's static slot before startService, so the slot already
     * holds this list when the service handles the save intent.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("fr.evdaro.quranmp3.Audio38400.PlaylistManager.action.SAVE", null, this,
                Audio38400_PlaylistManager.class);
        saveIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME",
                "Audio38400_playlist.json");
        Audio38400_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Attaches or updates the adapter, scrolls to the position saved by savePlaybackState, then
     * handles auto-play when the service is bound. An explicit track plays only if the service is
     * stopped, or paused on a different playlist, so a paused track of this list is not replaced;
     * the request is consumed either way. Example: autoPlayTrack 3 with the service paused on this
     * same list plays nothing and resets autoPlayTrack to -1.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once, with this activity as its row-click and context-menu
        // listener; later calls only swap in the new playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio38400));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Activity-private preferences; listIndex defaults to 0, the top of the list.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist))) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else {
                    // Without an explicit track, playback starts from track 0 only when
                    // playFirstOnConnect was set.
                    if (!playFirstOnConnect) {
                        return;
                    }
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist))) {
                        playTrackAt(0);
                    }
                }
                playFirstOnConnect = false;
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it sets the flag, and
     * onCreateOptionsMenu expands the view once the item is created.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {
            // Start it once the menu item exists
            refreshAnimating = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Share is pinned to the toolbar or removed according to shareActionVisible. The refresh item
     * is kept only when refreshNeeded, and a refresh requested earlier starts now that the item
     * exists. The superclass's three-argument variant finishes the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs each time the menu opens and checks the submenu entries that match the stored shuffle
     * and repeat modes, so the radio state follows changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // shuffle mode
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int resId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = submenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {

                Playlist.RepeatMode repeatMode = getRepeatMode();
                int selector = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        selector = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selector = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = submenu.findItem(selector);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the toolbar menu. The shuffle entries leave handled false, so those items also go to
     * the superclass, whose result decides the return value. Repeat entries count as handled only
     * when there is a playlist. Refresh saves the scroll position before asking for a rebuild.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    applyRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    applyRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    applyRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Share text comes from the service when it has a prepared track: its now-playing text
            // unless that is the no_track placeholder, plus the URI of a remote track. Otherwise
            // it comes from the playlist's current item, and if still empty from the app name.
            case R.id.share:
                String nowPlayingText = "";
                if ((audioService != null) && (audioService.isPrepared())) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) &&
                            (!title.equals(getString(R.string.no_track)))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }

                    AudioItem trackItem = audioService.getCurrentItem();
                    if ((trackItem != null) && (trackItem.isRemote())) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }
                        nowPlayingText = nowPlayingText + trackItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // A current index of -1 skips this branch and leads to the app-name fallback
                    // below.
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to,
                            AppUtils.getAppName(this, fallbackTitleRes));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                handled = true;
                break;
            default:
                break;
        }
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    /**
     * When both buttons exist, exactly one of play and pause is shown. Pause appears only when
     * playing is true and the service holds this playlist; play appears in every other case. The
     * buttons are looked up again if not cached.
     */
    private void updatePlayPauseVisibility(boolean playing) {
        boolean isCurrentPlaylist = (playing) &&
                isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (!isCurrentPlaylist) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (!isCurrentPlaylist) {
                pauseButton.setVisibility(View.GONE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Applies a repeat mode to the service, the local playlist, the indicator icon and the
     * REPEAT_MODE preference. The preference is written with commit, so getRepeatMode reads it
     * back at once. A non-empty message is shown as a toast.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * Chooses the icon per mode. OFF and the default case get the plain repeat icon in the
     * inactive color, ONE_TRACK gets the repeat-one icon, and ALL_TRACKS the plain icon. Every
     * case that breaks out of the switch ends with an SRC_IN filter in the variable color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color = activeColor;

            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shuffles the local list when SHUFFLE is chosen. The service's list is shuffled only when
     * hasSameOrder says its order differs from the local list, or when there is no local list. The
     * method then updates the icon and the PLAYLIST_MODE preference and shows the optional toast.
     * Choosing SEQUENTIAL only changes the mode fields.
     */
    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }

        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            boolean reshuffle = (playlist == null) ||
                    (!serviceList.hasSameOrder(playlist));
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && (reshuffle)) {
                serviceList.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the inactive color; SHUFFLE keeps the current icon and
     * tints it with the active color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color = activeColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE, separate from the
     * activity-private preferences used for the list position.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences(
                "fr.evdaro.quranmp3.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads PLAYLIST_MODE with SEQUENTIAL as the default. valueOf never returns null, so the
     * fallbacks below apply only when no preferences object is returned. A stored name that
     * matches no constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return shuffleMode;
    }

    /**
     * Same scheme for REPEAT_MODE, with OFF as the default and the same valueOf rules.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return repeatMode;
    }

    /**
     * Ignores null and empty messages. The single Toast is created lazily, and its text is
     * replaced on each call.
     */
    private void showToast(String msg) {
        if (msg != null) {
            if (msg.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(msg);
                    toast.show();
                }
            }
        }
    }

    /**
     * Writes listIndex (the first fully visible row) plus the playlist's player state and current
     * track. A -1 from the layout manager, as when no row is fully visible, is stored as 0.
     * Nothing is written before a layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.
                    findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service is bound and holds the same playlist as this activity, whether it
     * is playing, paused or stopped. Most of the playback UI and the service receiver are gated on
     * it.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean isCurrentPlaylist = ((audioService != null) &&
                (playlist != null) &&
                (playlist.isSamePlaylist(audioService.getPlaylist())));
        return isCurrentPlaylist;
    }

    /**
     * From API 23 (M), writing system settings needs a separate user grant; earlier versions need
     * none, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Checks on disk that the cache service's path for this file name exists; a null or empty
     * name, or a missing cache service, gives false. The background sync task calls it.
     */
    private boolean isCachedFilePresent(String fileName) {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Selects the track, hands the local playlist to the service with start position zero and no
     * resume, then starts the track by index. The item comes from the adapter, so nothing starts
     * without both an adapter item and a service. If the service is not bound, the same play
     * intent is used to bind, and onServiceConnected refreshes the controls.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ?
                (AudioItem) adapter.getItem(index) :
                null;
        if ((audioItem != null) &&
                (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumable(false);

            //Start service
            Intent intent =
                    new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
            intent.putExtra("fr.evdaro.quranmp3.extra.TRACK_INDEX", index);
            startService(intent);

            //clear the status text so we can see the title again
            trackTitleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentLayout = (LinearLayout) findViewById(
                R.id.contentAdLayout);

        AdManager.loadBanner(this, (LinearLayout) contentLayout);
    }

    /**
     * Sets activeColor and inactiveColor, then tints the controls. -1 means the active color is
     * derived from the toolbar theme's title text color; with no toolbar theme, activeColor keeps
     * its previous value. The inactive color is derived from the active one through the theme when
     * one exists. The shuffle and repeat indicators start in the inactive color, and
     * updateModeIcons later recolors them for the real modes.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTitleTextColor(ThemeUtils.wrapTheme(this, toolbarTheme));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, toolbarTheme), activeColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * The three setters below look up their views lazily and skip silently when the layout lacks
     * them.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text still reaches
     * onSaveInstanceState.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Sets the progress and the elapsed label to zero; used when playback stops.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Redraws the control bar from the service. The seek bar is looked up anew each time, and
     * nothing happens when the layout lacks one. With the service on this playlist, it enables
     * seeking, sets the maximum to the track duration, fills the title and times, and starts the
     * one-second polling if playing. Otherwise it resets everything to the idle state with the
     * no_track title.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if ((audioService != null) && (isCurrentPlaylistPlaying())) {
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                int duration = audioService.getDuration();
                seekBar.setMax(duration);
                // The service's title replaces the shown text only when no title view is cached,
                // or the text is absent or the placeholder. An error message set by a broadcast
                // therefore stays visible.
                if ((trackTitleView == null) || (statusText == null) ||
                        (statusText.equals(getString(R.string.no_track)))) {

                    setTrackTitleText(audioService.getNowPlayingText());
                }

                String currentTime = "0:00";
                int currentPosMillisecs = audioService.getCurrentPosition();
                // -1 means no position or duration is known, and both are shown as 0:00.
                if (currentPosMillisecs != -1) {
                    seekBar.setProgress(currentPosMillisecs);
                    currentTime = TimeFormatter.format(currentPosMillisecs);
                } else {
                    seekBar.setProgress(0);
                }
                setCurrentTimeText(currentTime);

                String totalTime = "0:00";
                int totalPosMillisecs = audioService.getDuration();
                if (totalPosMillisecs != -1) {
                    totalTime = TimeFormatter.format(totalPosMillisecs);
                    setTotalTimeText(totalTime);
                } else {
                    setTotalTimeText(totalTime);
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // Seeks only on user drags, and only while the service still holds this playlist; the
            // elapsed label follows the drag either way.
            seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public final void onProgressChanged(SeekBar seekBar, int progress,
                                                            boolean fromUser) {
                            if (fromUser) {
                                if (audioService != null) {
                                    if (isCurrentPlaylistPlaying()) {
                                        audioService.seekTo(progress);
                                    }
                                    String currentTime = TimeFormatter.format(progress);
                                    setCurrentTimeText(currentTime);
                                }
                            }
                        }

                        @Override
                        public final void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public final void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });

            updatePlayPauseVisibility(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseVisibility(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));

            stopBlinking();

            // Redraws the rows so they reflect the idle state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void startBlinking() {
        if (periodicRunner != null) {
            periodicRunner.start();
        }
    }

    /**
     * Acts only once the time label exists. It forces the label visible, so a stop during the
     * hidden phase does not leave it blank.
     */
    private void stopBlinking() {
        if ((periodicRunner != null) && (currentTimeView != null)) {
            periodicRunner.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative indexes are ignored; any other row starts playing at once.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Fills a row's long-press menu. Each entry gets the row index as its item id and its action
     * as its group id. The info entry needs a non-null item. The ringtone entry also needs a
     * voice-capable device, because setRingtoneFromItem refuses ringtones otherwise.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if ((playlist != null) && (playlist.isValidIndex(index))) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(MENU_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isVoiceCapable()) {
                menu.add(MENU_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Handles control bar clicks. Play hands over the local playlist and starts from its current
     * index, without the resumable reset playTrackAt performs. Previous and next go to the service
     * only while it holds this playlist; otherwise they just move the local selection and redraw,
     * without starting playback.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);

                    audioService.startPosition = 0;

                    //Start service
                    Intent intent =
                            new Intent(audioService.getPlayAction(),
                                    null, this, audioService.getClass());
                    // With no playlist, index 0 is sent.
                    intent.putExtra("fr.evdaro.quranmp3.extra.TRACK_INDEX", (playlist != null) ?
                            playlist.getCurrentIndex() :
                            0);
                    intent.putExtra("fr.evdaro.quranmp3.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent intent =
                            new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent =
                            new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                if (isCurrentPlaylistPlaying()) {
                    Intent intent =
                            new Intent(audioService.getPreviousAction(),
                                    null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.movePrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isCurrentPlaylistPlaying()) {
                    Intent intent =
                            new Intent(audioService.getNextAction(),
                                    null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.moveNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                //Toggle shuffle mode
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;
            // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the
            // new mode.
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * First step when system settings cannot be written: remembers the request, then explains it
     * in a dialog. OK opens the system screen where the user grants this package write-settings
     * access, and the return lands in onActivityResult with REQUEST_CODE_SYSTEM_SETTINGS. Cancel,
     * back or any other button drops the pending request.
     */
    private void setWithWriteSettingsPermission(final int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = itemIndex;

        DialogInterface.OnClickListener okCancel = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // default shares the negative branch, so any button other than OK drops the
                // request.
                switch (which) {
                    default:
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:fr.evdaro.quranmp3"));
                        startActivityForResult(intent, REQUEST_CODE_SYSTEM_SETTINGS);
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                okCancel, onCancel);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument.
     */
    private void showPermissionDialog(String msg,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * Second step: WRITE_EXTERNAL_STORAGE is needed. If it is already granted, the request code
     * picks ringtone, notification or alarm, and the pending state is cleared. Otherwise the
     * system request is made, either after a rationale dialog or directly. The answer arrives in
     * onRequestPermissionsResult, which reads the pendingTrackIndex stored here.
     */
    private void setWithStoragePermission(final int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = itemIndex;

        int permissionCheckStatus = ContextCompat.
                checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheckStatus != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.
                    shouldShowRequestPermissionRationale(
                            this, Manifest.
                                    permission.
                                    WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener okCancel = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio38400.this,
                                        new String[]{
                                                Manifest.
                                                        permission.
                                                        WRITE_EXTERNAL_STORAGE
                                        },
                                        pendingRequestCode);
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request),
                        okCancel, onCancel);
            } else {
                ActivityCompat.
                        requestPermissions(this,
                                new String[]{
                                        Manifest.
                                                permission.
                                                WRITE_EXTERNAL_STORAGE
                                },
                                requestCode);
            }
        } else {
            switch (requestCode) {
                case REQUEST_CODE_PERMISSION_SET_RINGTONE:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_PERMISSION_SET_NOTIFICATION_SOUND:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_PERMISSION_SET_ALARM_SOUND:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Sets the sound only when the first result is a grant; an empty result array, as when the
     * request is interrupted, counts as a refusal. The pending request is cleared after every
     * result, including unrelated ones passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_PERMISSION_SET_RINGTONE:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_PERMISSION_SET_NOTIFICATION_SOUND:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_PERMISSION_SET_ALARM_SOUND:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Handles long-press entries; the item id is the track index. Info selects the item and opens
     * the progress dialog, whose onPrepareDialog starts the metadata fetch. Ringtone, notification
     * and alarm go through setWithWriteSettingsPermission when settings cannot be written, and
     * straight to the storage step otherwise. Every recognised group returns true; unknown groups
     * go to the superclass, and so does an item id of -1.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != MENU_INFO) {
                Intent intent = null;
                boolean resetDone = false;
                // The labelled break leaves both switches and reaches the final return true. A
                // plain break inside the inner switch reaches the shared analytics calls before
                // returning true.
                menuGroups:
                switch (groupId) {
                    case MENU_RINGTONE:
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                setWithStoragePermission(REQUEST_CODE_PERMISSION_SET_RINGTONE, itemId);
                                return true;
                            }
                            setWithWriteSettingsPermission(REQUEST_CODE_PERMISSION_SET_RINGTONE, itemId);
                            return true;
                        }
                        break;
                    case MENU_NOTIFICATION:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                setWithStoragePermission(REQUEST_CODE_PERMISSION_SET_NOTIFICATION_SOUND, itemId);
                                return true;
                            }
                            setWithWriteSettingsPermission(REQUEST_CODE_PERMISSION_SET_NOTIFICATION_SOUND, itemId);
                            return true;
                        }
                        break;
                    case MENU_ALARM:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                setWithStoragePermission(REQUEST_CODE_PERMISSION_SET_ALARM_SOUND, itemId);
                                return true;
                            }
                            setWithWriteSettingsPermission(REQUEST_CODE_PERMISSION_SET_ALARM_SOUND, itemId);
                            return true;
                        }
                        break;
                    case MENU_SHARE:
                        if (shareEnabled) {
                            if (playlist != null) {
                                AudioItem playerItem = playlist.getItem(itemId);
                                if (playerItem != null) {
                                    String nowPlayingText = buildNowPlayingText(playerItem);
                                    if (nowPlayingText.length() == 0) {
                                        nowPlayingText = getString(R.string.listening_to,
                                                AppUtils.getAppName(this, fallbackTitleRes));
                                    }

                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default:
                        switch (groupId) {
                            case 11:
                                // Download, then play
                                if (playlist != null) {
                                    AudioItem audioItem = playlist.getItem(itemId);
                                    if ((audioItem != null) && (audioItem.isCacheable()) &&
                                            (!audioItem.trackType.isLiveStream())) {
                                        // Two fresh ids from IdGenerator serve as PendingIntent
                                        // request codes, so neither pending intent is matched with
                                        // one created earlier for another track.
                                        int cacheIntentId = IdGenerator.next();

                                        Playlist pl = playlist;
                                        String title = audioItem.title;
                                        // The play intent that runs after the download carries the
                                        // track index, the playlist id, the manager prefix, the
                                        // optional title and a pending intent that loads this
                                        // playlist's JSON file.
                                        Intent pendingPlay = new Intent("fr.evdaro.quranmp3.audio.action.PLAY",
                                                null, this, AudioService.class);
                                        pendingPlay.putExtra("fr.evdaro.quranmp3.extra.TRACK_INDEX", itemId);
                                        pendingPlay.putExtra("fr.evdaro.quranmp3.extra.PLAYER_TYPE", 0);
                                        if (pl != null) {
                                            pendingPlay.putExtra("fr.evdaro.quranmp3.extra.PLAYLIST_ID", pl.id);
                                        }
                                        pendingPlay.putExtra("fr.evdaro.quranmp3.extra.PLAYLIST_MANAGER_PREFIX",
                                                Audio38400_PlaylistManager.getPrefix());
                                        if ((title != null) && (!title.isEmpty())) {
                                            pendingPlay.putExtra("fr.evdaro.quranmp3.extra.TITLE", title);
                                        }

                                        Intent loadIntent = Audio38400_PlaylistManager.createLoadIntent(
                                                this, "Audio38400_playlist.json");
                                        pendingPlay.putExtra("fr.evdaro.quranmp3.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this,
                                                        IdGenerator.next(), loadIntent, 0));

                                        PendingIntent play =
                                                PendingIntent.getService(this, cacheIntentId,
                                                        pendingPlay, 0);

                                        // A bound cache service is asked directly. Otherwise the
                                        // DOWNLOAD action is started with the URI, with autoplay
                                        // set and the play intent attached.
                                        if (play != null) {
                                            if (cacheService != null) {
                                                cacheService.downloadAndPlay(audioItem.uri, false, true,
                                                        play);
                                                break;
                                            }
                                            Intent getDownload = new Intent("fr.evdaro.quranmp3.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            getDownload.putExtra("fr.evdaro.quranmp3.extra.FROM_URI",
                                                    audioItem.uri);
                                            getDownload.putExtra("fr.evdaro.quranmp3.extra.AUTOPLAY",
                                                    true);
                                            getDownload.putExtra("fr.evdaro.quranmp3.extra.AUTOPLAY_INTENT",
                                                    play);
                                            startService(getDownload);
                                            break;
                                        }
                                        Toast.makeText(this,
                                                R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break menuGroups;
                            case 12:
                                // Download without playing
                                if (playlist != null) {
                                    AudioItem audioItem = playlist.getItem(itemId);
                                    if ((audioItem != null) && (audioItem.isCacheable()) &&
                                            (!audioItem.trackType.isLiveStream())) {
                                        if (cacheService != null) {
                                            cacheService.download(audioItem.uri);
                                            return true;
                                        }
                                        Intent getStream = new Intent("fr.evdaro.quranmp3.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        getStream.putExtra("fr.evdaro.quranmp3.extra.FROM_URI",
                                                audioItem.uri);
                                        getStream.putExtra("fr.evdaro.quranmp3.extra.AUTOPLAY",
                                                false);
                                        startService(getStream);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            case 13:
                                // Cancel a download
                                if ((playlist != null) && (cacheService != null)) {
                                    AudioItem audioItem = playlist.getItem(itemId);
                                    if (audioItem != null) {
                                        cacheService.cancelDownload(audioItem.uri);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            // Both groups start the chosen track through playTrackAt.
                            case 14:
                            case 15:
                                playTrackAt(itemId);
                                break;
                            case 16:
                                // Pause the track if it is the current one
                                if ((audioService != null) && (playlist != null) &&
                                        (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                                        (playlist.isCurrentIndex(itemId))) {
                                    audioService.startPosition = 0;
                                    audioService.setResumable(false);
                                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                            null, this, audioService.getClass());
                                    startService(pauseIntent);
                                    return true;
                                }
                                break menuGroups;
                            case 17:
                                // Stop the track if it is the current one
                                if ((audioService != null) && (playlist != null) &&
                                        (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                                        (playlist.isCurrentIndex(itemId))) {
                                    audioService.startPosition = 0;
                                    audioService.setResumable(false);
                                    Intent stopIntent = new Intent(audioService.getStopAction(),
                                            null, this, audioService.getClass());
                                    startService(stopIntent);
                                    return true;
                                }
                                break menuGroups;
                            case 18:
                                // Start the track over
                                if ((audioService != null) && (playlist != null)) {
                                    // The service's current track is rewound in place and its
                                    // saved cache position cleared; any other track only has its
                                    // saved position set to 0. The rows are then redrawn so the
                                    // reset shows.
                                    if ((playlist.isSamePlaylist(audioService.getPlaylist())) &&
                                            (playlist.isCurrentIndex(itemId))) {
                                        audioService.startPosition = 0;
                                        audioService.setResumable(false);
                                        audioService.seekTo(0);
                                        if (cacheService != null) {
                                            cacheService.setSavedPosition(playlist.getUri(itemId), 0);
                                        }
                                        resetDone = true;
                                    } else if (cacheService != null) {
                                        cacheService.setSavedPosition(playlist.getUri(itemId), 0);
                                        resetDone = true;
                                    }
                                    if (resetDone) {
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break menuGroups;
                            case 19:
                                // Delete the cached file
                                if (playlist != null) {
                                    AudioItem audioItem = playlist.getItem(itemId);
                                    if (audioItem != null) {
                                        if (cacheService != null) {
                                            cacheService.deleteCachedFile(audioItem.uri);
                                            return true;
                                        }
                                        Intent deleteIntent = new Intent("fr.evdaro.quranmp3.AudioCache.action.DELETE",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("fr.evdaro.quranmp3.extra.FROM_URI", audioItem.uri);
                                        startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            default:
                                return super.onContextItemSelected(item);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                }
            } else if (playlist != null) {
                // Info entry: the selected item is kept in trackInfoItem and dialog 3, the
                // progress dialog, is shown; onPrepareDialog then starts the metadata fetch for
                // it.
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.trackType.isLiveStream();
                    trackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets a track as the ringtone, notification or alarm sound through SetRingtoneService, which
     * receives the item, the playlist folder and the type. It needs mounted external storage, a
     * playlist and a valid index. Live streams are refused, and so are ringtones on devices
     * without telephony. Each refusal appears as a long toast naming the sound type.
     */
    private void setRingtoneFromItem(int itemIndex, int ringtoneType) {
        boolean hasExternalStorage =
                Environment.
                        MEDIA_MOUNTED.
                        equals(
                                Environment.
                                        getExternalStorageState());
        if (hasExternalStorage) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(itemIndex)) ?
                        playlist.getItem(itemIndex) :
                        null;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if ((!isVoiceCapable()) &&
                            (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("fr.evdaro.quranmp3.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("fr.evdaro.quranmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("fr.evdaro.quranmp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing TelephonyManager counts as voice capable; otherwise any phone type except
     * PHONE_TYPE_NONE does.
     */
    private boolean isVoiceCapable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException, so callers pass only these.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    /**
     * Fills the dialog texts from a track and optional stream metadata. Metadata counts as present
     * only when it is not the TrackData.empty() instance, compared by reference. In that case the
     * title gets two line separators and the stream title, and the stream section lists status,
     * listeners, peak, maximum and bitrate on five lines. Artist, album and year are always
     * blanked, so onPrepareDialog hides those sections.
     */
    private void fillTrackInfo(AudioItem trackItem, TrackData metadataInfo) {
        String shoutcastInfo;
        if ((metadataInfo != null) &&
                (metadataInfo != TrackData.empty())) {
            String separator = System.getProperty("line.separator");
            // Example with "\n" as the separator: title Live and stream title News give
            // "Live\n\nNews".
            if (metadataInfo.getStreamTitle().length() > 0) {
                infoTitle = trackItem.title + separator + separator + metadataInfo.getStreamTitle();
            } else {
                infoTitle = trackItem.title;
            }

            // Any non-zero status reads as online.
            String statusLabel = getString((metadataInfo.status != 0) ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline);
            String listeningLabel = getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadataInfo.currentListeners), Integer.valueOf(metadataInfo.uniqueListeners));
            String peakLabel = getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(metadataInfo.peakListeners));
            String maxLabel = getString(R.string.metadata_max_listeners,
                    Integer.valueOf(metadataInfo.maxListeners));
            String bitrateLabel = getString(R.string.metadata_bitrate, Integer.valueOf(metadataInfo.bitrate));

            shoutcastInfo = statusLabel + separator +
                    listeningLabel + separator +
                    peakLabel + separator +
                    maxLabel + separator +
                    bitrateLabel;
        } else {
            infoTitle = trackItem.title;
            shoutcastInfo = "";
        }
        infoShoutcast = shoutcastInfo;
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = trackItem.description;
    }

    /**
     * Called when a fetch completes. The dialog work is posted to the handler, which runs it on
     * the activity's thread: the progress dialog is discarded, the texts are filled, the scroll
     * offset returns to the top and dialog 2 is shown.
     */
    private void showTrackInfo(final AudioItem trackItem, final TrackData metadataInfo) {
        metadataTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(trackItem, metadataInfo);
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewMetadataHtml(trackItem.uri);
                }
            });
        }
    }

    /**
     * True for a non-null URI that differs from lastMetadataHtml. For live streams, false means
     * the empty metadata is shown without a fetch.
     */
    private boolean isNewMetadataHtml(String url) {
        return (url != null) && (!url.equals(lastMetadataHtml));
    }

    /**
     * Dialog 2 holds the track-info layout, and both of its listeners mark it closed so saved
     * state does not reopen it. Dialog 3 is an indeterminate progress dialog. Cancelling it while
     * a fetch runs stops the task and removes the dialog, so the next showDialog(3) builds it
     * again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).
                        a(R.string.track_info_dialog_title).
                        a(trackInfoView).
                        a(new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        }).
                        a(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).
                        a();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);

                String gettingTrackInfoMessage =
                        getString(R.string.getting_track_info);
                progressDialog.setMessage(gettingTrackInfoMessage);
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                if (metadataTask != null) {
                                    metadataTask.cancel(true);
                                    metadataTask = null;
                                    trackInfoItem = null;
                                    removeDialog(3);
                                }
                            }
                        }
                );

                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The framework calls this each time a managed dialog is shown. For dialog 2, each section
     * appears only when its text is non-empty, and the title falls back to track_has_no_title. For
     * dialog 3, showing the progress dialog is what starts the metadata fetch for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Each of the five sections shows or hides its heading, divider line and text
                // together.
                if ((showingTrackInfo) && (trackInfoView != null)) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String fileName = (infoTitle != null) && (infoTitle.length() > 0) ?
                                infoTitle :
                                getString(R.string.track_has_no_title);
                        textView.setText(fileName);
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (android.widget.TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((infoArtist != null) && (infoArtist.length() > 0)) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if (line != null)
                            line.setVisibility(View.VISIBLE);

                        if (textView != null) {
                            textView.setText(infoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);

                        if (line != null)
                            line.setVisibility(View.GONE);

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (android.widget.TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((infoAlbum != null) && (infoAlbum.length() > 0)) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if (line != null)
                            line.setVisibility(View.VISIBLE);

                        if (textView != null) {
                            textView.setText(infoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);

                        if (line != null)
                            line.setVisibility(View.GONE);

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (android.widget.TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((infoYear != null) && (infoYear.length() > 0)) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if (line != null)
                            line.setVisibility(View.VISIBLE);

                        if (textView != null) {
                            textView.setText(infoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);

                        if (line != null)
                            line.setVisibility(View.GONE);

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (android.widget.TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((infoShoutcast != null) && (infoShoutcast.length() > 0)) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if (line != null)
                            line.setVisibility(View.VISIBLE);

                        if (textView != null) {
                            textView.setText(infoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);

                        if (line != null)
                            line.setVisibility(View.GONE);

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (android.widget.TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((infoDescription != null) && (infoDescription.length() > 0)) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if (line != null)
                            line.setVisibility(View.VISIBLE);

                        if (textView != null) {
                            textView.setText(infoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after layout, when the ScrollView
                            // knows its content height; this restores the offset kept across
                            // rotation.
                            View v = trackInfoView.findViewById(R.id.scrollview);
                            if (v != null) {
                                final ScrollView sv = (ScrollView) v;
                                sv.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        sv.scrollTo(0, infoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);

                        if (line != null)
                            line.setVisibility(View.GONE);

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Live streams use StreamMetadataTask when isNewMetadataHtml allows a fetch;
                // otherwise the empty metadata is shown at once. Assets packaged with the app are
                // read through an AssetFileDescriptor, under the playlist folder when one is set.
                // Other items use UrlMetadataTask. Each task reports through showTrackInfo.
                final AudioItem trackItem = trackInfoItem;
                if (trackItem != null) {
                    if (trackItem.trackType.isLiveStream()) {
                        if (isNewMetadataHtml(trackItem.uri)) {
                            trackInfoItem = trackItem;
                            StreamMetadataTask.Listener listener =
                                    new StreamMetadataTask.Listener() {
                                        @Override
                                        public void setTask(Object task) {
                                        }

                                        @Override
                                        public void onPostExecute(TrackData result) {
                                            showTrackInfo(trackItem, result);
                                        }

                                        @Override
                                        public void onError(Exception e) {
                                            if (e != null) {
                                                e.printStackTrace();
                                            }
                                        }
                                    };
                            StreamMetadataTask streamTask = new StreamMetadataTask(listener);
                            metadataTask = streamTask;
                            streamTask.execute(new String[]{trackItem.uri});
                            return;
                        }
                        showTrackInfo(trackItem, TrackData.empty());
                        return;
                    }

                    trackInfoItem = trackItem;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void setTask(Object task) {
                        }

                        @Override
                        public void onPostExecute(TrackData result) {
                            showTrackInfo(trackItem, result);
                        }

                        @Override
                        public void onError(Exception e) {
                            if (e != null) {
                                e.printStackTrace();
                            }
                        }
                    };
                    if (trackItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        metadataTask = assetTask;
                        try {
                            String fileName = trackItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder audio and URI 1.mp3 give audio/1.mp3; an empty or
                            // null folder gives 1.mp3.
                            String path = ((folder != null) && (!"".equals(folder))) ?
                                    folder + "/" + fileName :
                                    fileName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(trackItem, TrackData.empty());
                                    }
                                });
                            }
                            return;
                        }
                    }
                    UrlMetadataTask urlTask = new UrlMetadataTask(listener);
                    metadataTask = urlTask;
                    urlTask.execute(new String[]{trackItem.uri});
                    return;
                }
                // With no track to fetch, the progress dialog is removed in a posted runnable,
                // after onPrepareDialog returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    /**
     * Hands a freshly loaded or expanded list to the service without losing the playing track.
     * When the service's list neither isSameAs the current local list nor isSamePlaylist with the
     * new one, nothing changes. Otherwise the service's current index is kept if it still points
     * at its current item; if not, the item is searched for in the new list, first as an item and
     * then by URI. The new list takes the service's player state, and the service receives it with
     * start position zero.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.ensureInitialized();
                if (!serviceList.isSameAs(playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keep the service's current track selected in the new list
                    int index = serviceList.getCurrentIndex();
                    // Example: the service reports index 5, but its current item is no longer
                    // there. indexOf finds the item at 7 in the new list, so 7 becomes the current
                    // index. If neither search finds it, -1 fails isValidIndex and the new list's
                    // index stays as it was.
                    if ((index == -1) ||
                            !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Applies AudioService broadcasts to the control bar, but only while the service holds this
     * activity's playlist; anything else is dropped. STATE_CHANGED updates the buttons, seek bar,
     * title and blink for each state. POSITION_CHANGED moves the seek bar,
     * NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows its message as the title.
     * TRACK_CHANGED matches no branch.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            String statusString = "";
            if ("fr.evdaro.quranmp3.broadcast.STATE_CHANGED".
                    equals(action)) {
                statusString = intent.getStringExtra("fr.evdaro.quranmp3.extra.STATE");
                intent.getIntExtra("fr.evdaro.quranmp3.extra.PLAYER_TYPE", 0);
                // valueOf throws NullPointerException when the STATE extra is missing and
                // IllegalArgumentException when it names no PlaybackState.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(statusString);

                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseVisibility(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseVisibility(false);
                        stopBlinking();
                        // A stop blanks the title unless it already shows the no_track
                        // placeholder.
                        if ((statusText != null) &&
                                (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitleText("");
                        }
                        break;
                    // Playing does a full refresh, which also restarts the one-second polling.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseVisibility(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseVisibility(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                //Also update item views
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("fr.evdaro.quranmp3.broadcast.POSITION_CHANGED".
                    equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("fr.evdaro.quranmp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);

                    String currentTime = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(currentTime);
                }
            } else if ("fr.evdaro.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".
                    equals(action)) {
                statusString = intent.getStringExtra("fr.evdaro.quranmp3.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the placeholder. When the service is stopped and a real title
                // is shown, the title is blanked instead, matching the Stopped branch.
                if ((statusString == null) || (statusString.length() == 0)) {
                    statusString = getString(R.string.no_track);
                } else if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) &&
                        (!statusText.equals(getString(R.string.no_track)))) {
                    statusString = "";
                }

                setTrackTitleText(statusString);
            } else if (!"fr.evdaro.quranmp3.broadcast.TRACK_CHANGED".
                    equals(action) && "fr.evdaro.quranmp3.broadcast.ERROR".
                    equals(action)) {
                statusString = intent.getStringExtra("fr.evdaro.quranmp3.extra.ERROR_MESSAGE");
                if (statusString != null) {
                    setTrackTitleText(statusString);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"fr.evdaro.quranmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "fr.evdaro.quranmp3.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the manager's results. PLAYLIST_LOADED and PLAYLIST_EXPANDED take the list from the
     * manager's static slot, overwrite its modes with the stored ones, sync it into the service
     * and refresh the list and the icons. Only LOADED also saves the list back and refreshes the
     * controls. PLAYLIST_NOT_LOADED falls back to a full expansion, and an ERROR broadcast stops
     * the refresh animation only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean reselecting = false;

            if ("fr.evdaro.quranmp3.Audio38400.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService != null) {
                    // Computed before playlist is replaced: the service gets the new list when it
                    // had none or held the old local list. With no service, reselecting stays
                    // false, so audioService is not touched below.
                    reselecting = (audioService.getPlaylist() == null) ||
                            (audioService.getPlaylist().isSamePlaylist(playlist));
                }

                Playlist.RepeatMode playlistRepeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getShuffleMode();

                Playlist pl = Audio38400_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = playlistRepeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    // Saving writes the list back with the stored modes already applied.
                    savePlaylist();

                    if (reselecting) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    if ((audioService != null) && (isCurrentPlaylistPlaying()) &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
                return;
            }

            if ("fr.evdaro.quranmp3.Audio38400.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            if ("fr.evdaro.quranmp3.Audio38400.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null) {
                    reselecting = (audioService.getPlaylist() == null) ||
                            (audioService.getPlaylist().isSamePlaylist(playlist));
                }

                Playlist.RepeatMode playlistRepeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getShuffleMode();

                Playlist pl = Audio38400_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = playlistRepeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();

                    if (reselecting) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Stopped even when the manager returned no list, so the animation ends with every
                // expansion result.
                stopRefreshAnimation();
                return;
            }

            if (!"fr.evdaro.quranmp3.Audio38400.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "fr.evdaro.quranmp3.Audio38400.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra(
                        "fr.evdaro.quranmp3.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException on a status name that matches no
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.
                            valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
