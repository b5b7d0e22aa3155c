/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: LOAD reads a
 * playlist file and checks its age, EXPAND fills the last playlist from four string-array
 * resources, and SAVE writes the last playlist to a file. Each step records its PlaylistStatus
 * both in a field and in private shared preferences, so the static query methods can report
 * progress to other components without a reference to the service. The static lastPlaylist carries
 * a loaded or expanded playlist from one intent to the next, so EXPAND and SAVE depend on an
 * earlier LOAD or a setLastPlaylist call. Results go out as local broadcasts carrying the
 * filename, the playlist id or the status name, and a CANCEL intent is acted on in onStartCommand
 * rather than in the queue.
 */
package fr.evdaro.quranmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists in the background
 * and reports the results through local broadcasts.
 */
public class Audio38494_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name below begins with this prefix; the extra keys use a
     * different prefix and do not match it.
     */
    public static String getPrefix() {
        return TAG + ".";
    }

    /**
     * Also serves as the name of the private shared preferences file that holds the status.
     */
    private static final String TAG = "fr.evdaro.quranmp3.Audio38494.PlaylistManager";

    private static final String ACTION_LOAD = "fr.evdaro.quranmp3.Audio38494.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "fr.evdaro.quranmp3.Audio38494.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "fr.evdaro.quranmp3.Audio38494.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "fr.evdaro.quranmp3.Audio38494.PlaylistManager.action.CANCEL";
    private static final String ACTION_PLAYLIST_LOADED = "fr.evdaro.quranmp3.Audio38494.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_LOAD_FAILED = "fr.evdaro.quranmp3.Audio38494.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "fr.evdaro.quranmp3.Audio38494.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "fr.evdaro.quranmp3.Audio38494.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_ERROR = "fr.evdaro.quranmp3.Audio38494.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "fr.evdaro.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "fr.evdaro.quranmp3.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "fr.evdaro.quranmp3.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "fr.evdaro.quranmp3.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "fr.evdaro.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "fr.evdaro.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "fr.evdaro.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PREF_STATUS = "STATUS";

    /**
     * Fallback maximum age for a LOAD intent with no age extra; buildLoadIntent always puts 0,
     * which turns the age check off.
     */
    private static final long DAYS_1_MSECS = 86400000L; // 24 hrs * 60 min * 60 secs * 1000 mS

    /**
     * Static, so the playlist outlives single intents and service instances within the process;
     * EXPAND and SAVE read it, and LOAD and EXPAND replace it on success.
     */
    private static Playlist lastPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * sets and uses these on the worker thread.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    public Audio38494_PlaylistManager() {
        super("Audio38494_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist skip the staleness test, so any readable file is accepted.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio38494_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }

    /**
     * Reads the persisted status rather than the instance field, so it works from any context; a
     * missing entry yields UNKNOWN, and a stored name that matches no constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // read the status back from shared prefs
        SharedPreferences prefs = wrapper.getSharedPreferences(TAG, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * True only for LOADING or EXPANDING, as last committed by setStatus.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is marked cancelled only while the recorded status is not SAVING, so a save
        // under way is left to complete.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isFinished())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Recorded before any checks so the status queries report work at once; a null or
                // empty filename then ends with ERROR_LOADING and an error broadcast.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DAYS_1_MSECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a cancelled load reports
                    // CANCELLED_LOADING through the error broadcast even if loadPlaylist returned
                    // a playlist.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist == null) {
                        // A null playlist without cancellation leaves STALE, NOT_FOUND,
                        // ERROR_LOADING or LOADING as recorded by loadPlaylist; the status name
                        // tells receivers which.
                        Intent loadFailBroadcastIntent = new Intent();
                        loadFailBroadcastIntent.setAction(ACTION_PLAYLIST_LOAD_FAILED);
                        loadFailBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadFailBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        loadFailBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(loadFailBroadcastIntent);

                    }
                    else {
                        if (playlist != null) {
                            Intent loadBroadcastIntent = new Intent();
                            loadBroadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                            loadBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so a receiver can fetch it through
                            // getLastPlaylist; the broadcast itself carries only the filename and
                            // playlist id.
                            lastPlaylist = playlist;
                            loadBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            loadBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                            broadcaster.sendBroadcast(loadBroadcastIntent);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getLastPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else {
                    String playlistId = playlist.playlistId;
                    // Each resource id defaults to 0 when its extra is missing, and getStringArray
                    // throws Resources.NotFoundException for an id that does not exist, so all
                    // four extras must be supplied.
                    int playlistResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int playlistTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int playlistDescrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int playlistTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off even when the flag is set; a null
                    // filename passes this test and savePlaylist then records ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist expanded = null;
                    // A CANCEL received earlier stops this intent before any resource is read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.playlistId);
                        return;
                    }
                    else {
                        if (playlist == null) {
                            expanded = null;
                        }
                        else {
                            Resources resources = getResources();
                            if (resources == null)
                                expanded = null;
                            else {
                                expander = new Playlist.PlaylistExpander(playlist.playlistId, playlist.ownerId);
                                if (expander == null)
                                    expanded = null;
                                else {
                                    String[] playlistFiles = resources.getStringArray(playlistResId);
                                    String[] playlistTitles = resources.getStringArray(playlistTitlesResId);
                                    String[] playlistDescrs = resources.getStringArray(playlistDescrResId);
                                    String[] playlistTrackTypes = resources.getStringArray(playlistTrackTypesResId);
                                    // The expander takes over the loaded playlist's data and cache
                                    // paths and files before expand runs.
                                    expander.dataPath = playlist.dataPath;
                                    expander.cachePath = playlist.cachePath;
                                    expander.dataFile = playlist.dataFile;
                                    expander.cacheFile = playlist.cacheFile;
                                    expanded = expander.expand(playlistFiles, playlistTitles, playlistDescrs, playlistTrackTypes)
                                            .build();
                                }
                            }

                        }
                    }
                    // An expander cancelled during expand wins over any playlist it returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified with the expanded playlist.
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            // The expanded playlist replaces the loaded one, so a later SAVE
                            // writes the expanded version.
                            lastPlaylist = expanded;
                            Intent expandBroadcastIntent = new Intent();
                            expandBroadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            expandBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            expandBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.playlistId);
                            broadcaster.sendBroadcast(expandBroadcastIntent);
                        }
                        // Saving here moves the status on from EXPANDED to SAVING and then SAVED
                        // or ERROR_SAVING, each with its own broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist was last loaded, expanded or set; with none,
                // savePlaylist records ERROR_SAVING.
                Playlist playlist = getLastPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as each intent arrives, while onHandleIntent
        // takes intents later and one at a time, so cancelling here reaches a load or expansion
        // already in progress.
        if (intent!= null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            // The cancelled flag is never cleared, so any LOAD or EXPAND this instance handles
            // afterwards reports cancellation.
            stopSelf();
        }
        // The cancel intent is still passed to the superclass; onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // Taken before the load, so the file's age is measured against when loading began.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled loader yields null with status unchanged from LOADING; a failed one
                // (isFinished) sets ERROR_LOADING.
                if (loader.isCancelled() || loader.isFinished()) {
                    if (loader.isFinished())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                }
                else {
                    // Example: with maxAgeMillis 86400000 and a file modified two days earlier,
                    // ageMillis is 172800000, so STALE is recorded and null returned; a
                    // modification time in the future gives a negative age and is also stale.
                    long ageMillis = now - loader.lastModified;
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // Only a fresh file is built, and AudioService is told of it before the
                        // caller sends its broadcast.
                        playlist = loader.build(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // Caught ahead of IOException, its superclass, so a missing file is reported as
                // NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Ends either with SAVED and a saved broadcast, or with ERROR_SAVING and an error broadcast; a
     * null playlist, a null or empty filename and an IOException all reach the error path below.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field lets a CANCEL in onStartCommand reach this save.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader == null)
                return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent saveBroadcastIntent = new Intent();
                saveBroadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
                saveBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                saveBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(saveBroadcastIntent);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so the new status is persisted before the next step runs and
     * readStatus in another component sees it; the field keeps the value for broadcasts.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // save to preferences
        SharedPreferences prefs = getSharedPreferences(
                TAG, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The status name is always included so receivers can tell the cause; filename and playlist id
     * are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Lets other code supply the playlist that EXPAND and SAVE work on without a LOAD.
     */
    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

}
