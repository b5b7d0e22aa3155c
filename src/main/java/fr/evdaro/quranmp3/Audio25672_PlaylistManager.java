/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread: LOAD reads a stored
 * playlist and checks its age, EXPAND fills a playlist's tracks from four string-array resources,
 * and SAVE writes a playlist to a file. Each outcome is sent as a broadcast and recorded by
 * setStatus, both in a field and in a private preferences file that the static isLoading, isSaving
 * and isExpanding read from any context. CANCEL is handled in onStartCommand on the main thread,
 * where it flags the instance, cancels the current store or builder and stops the service. The
 * worker checks those flags after each job to choose a cancelled result.
 */
package fr.evdaro.quranmp3;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio25672_PlaylistManager extends IntentService {
    /**
     * Store for the current load or save; savePlaylist replaces it, and onStartCommand or
     * onDestroy may cancel it from the main thread while the worker uses it, hence volatile.
     */
    private volatile PlaylistStore loader;
    /**
     * Builder of the latest EXPAND job; it stays set after that job, so a later LOAD check or
     * CANCEL still sees it.
     */
    private volatile PlaylistBuilder expander;
    /**
     * Set by a CANCEL in onStartCommand and never cleared, so every later LOAD or EXPAND handled
     * by this instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Last status set on this instance; broadcastError and the NOT_LOADED broadcast send its name,
     * so a new status must be set before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio25672_PlaylistManager() {
        super("Audio25672_PlaylistManager");
    }

    /**
     * Reads fileName into a new store and returns its playlist only when the stored copy is young
     * enough; otherwise returns null and leaves the reason in status. A positive maxAgeInMillisecs
     * turns the age test on, zero or less turns it off. When the store is cancelled but not
     * failed, status is left as the caller set it and the caller detects the cancel itself.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeInMillisecs) {
        Playlist playlist = null;

        loader = new PlaylistStore();

        if (loader != null) {
            try {
                // Time is taken before the read, so a slow read does not add to the computed age.
                long now = System.currentTimeMillis();

                loader.readFrom(this, fileName);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;

                    // A stored playlist older than the allowed age (or dated in the future) is stale
                    if (0 < maxAgeInMillisecs && (age < 0 || maxAgeInMillisecs < age)) {
                        // Example: maxAge 86400000 and a timestamp 90000000 ms in the past give
                        // age 90000000, over the limit, so STALE and null; a timestamp 1000 ms
                        // ahead of now gives age -1000, also STALE.
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // Only this branch converts the store into a playlist; FRESH is set after
                        // the conversion.
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this handler must come
                // first to report a missing file as NOT_FOUND rather than ERROR_LOADING.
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
     * Writes playlist to fileName through a new store; on success sets SAVED and broadcasts
     * PLAYLIST_SAVED with the file name. A null playlist, a null or empty name, or an IOException
     * all reach the shared tail, which sets ERROR_SAVING and sends an error carrying the name when
     * it is not null.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        try {
            if (playlist != null && fileName != null && !"".equals(fileName)) {
                setStatus(PlaylistStatus.SAVING);

                // Replacing loader means a cancel or destroy during the write targets this store;
                // onDestroy leaves it alone while status is SAVING.
                loader = new PlaylistStore(playlist);

                if (loader == null) {
                    return;
                }

                loader.writeTo(this, fileName);

                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction("fr.evdaro.quranmp3.Audio25672.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", fileName);
                sendBroadcast(intent);

                // Returning here skips the failure tail, which every other route reaches.
                return;
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * commit returns only after the write, so a receiver of the broadcast that follows reads the
     * new status through getStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences preferences = getSharedPreferences("fr.evdaro.quranmp3.Audio25672.PlaylistManager", MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends ERROR with the current status, so callers set the failure status first; file name and
     * playlist id are added only when not null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("fr.evdaro.quranmp3.Audio25672.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.STATUS", status.name());

        if (fileName != null) {
            intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", fileName);
        }

        if (playlistId != null) {
            intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        sendBroadcast(intent);
    }

    /**
     * True only when the last recorded status is EXPANDING.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading, so a caller waiting on loads also waits out an expansion.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as saving, since an expansion can end with a save when
     * SAVE_AFTER_EXPANDING is set.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when no STATUS key exists; Enum.valueOf throws IllegalArgumentException if
     * the stored text is not a constant name.
     */
    private static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences("fr.evdaro.quranmp3.Audio25672.PlaylistManager", MODE_PRIVATE);

        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A store under SAVING is not cancelled, so shutdown does not cut a write short; a load
        // store still pending or running is cancelled through its state field.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = TaskState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancelTask();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            // LOAD needs a file name; the maximum age defaults to 86400000 ms, one day.
            if ("fr.evdaro.quranmp3.Audio25672.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String fileName = intent.getStringExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME");
                long maxAgeInMillisecs = intent.getLongExtra("fr.evdaro.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                Playlist playlist = loadPlaylist(fileName, maxAgeInMillisecs);

                // Cancellation is tested first and overrides any loaded result; the expander test
                // also covers a builder left by an earlier EXPAND job on this instance.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                }
                else if (playlist == null) {
                    // Not loaded and not cancelled: the status extra tells receivers why, for
                    // example STALE, NOT_FOUND or ERROR_LOADING.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("fr.evdaro.quranmp3.Audio25672.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", fileName);
                    sendBroadcast(broadcastIntent);
                }
                else {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("fr.evdaro.quranmp3.Audio25672.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST", playlist);
                        broadcastIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", fileName);
                        sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if ("fr.evdaro.quranmp3.Audio25672.PlaylistManager.action.EXPAND".equals(action)) {
                // Recorded before any work, so isLoading, isSaving and isExpanding all report true
                // during the job.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = intent.getParcelableExtra("fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST");
                String playlistId = null;

                if (playlist != null) {
                    playlistId = playlist.getId();

                    // Ids of four string-array resources supplying track files, titles,
                    // descriptions and types; an absent extra gives 0.
                    final int FILES_RES_ID = intent.getIntExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int TITLES_RES_ID = intent.getIntExtra("fr.evdaro.quranmp3.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int DESCRIPTIONS_RES_ID = intent.getIntExtra("fr.evdaro.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int TRACK_TYPES_RES_ID = intent.getIntExtra("fr.evdaro.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String FILENAME = intent.getStringExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME");
                    // A null FILENAME passes the empty-string test, so with the flag set
                    // savePlaylist is still called and reports ERROR_SAVING.
                    final boolean SAVE_AFTER_EXPANDING = (!"".equals(FILENAME) && intent.getBooleanExtra("fr.evdaro.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    Playlist expandedPlaylist = null;

                    // A CANCEL already seen ends the job before any builder is made, reporting the
                    // incoming playlist's id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getId());
                        return;
                    }
                    else if (playlist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            expander = new PlaylistBuilder(playlist.getId(), playlist.getName());

                            if (expander != null) {
                                String[] files = resources.getStringArray(FILES_RES_ID);
                                String[] titles = resources.getStringArray(TITLES_RES_ID);
                                String[] descriptions = resources.getStringArray(DESCRIPTIONS_RES_ID);
                                String[] track_types = resources.getStringArray(TRACK_TYPES_RES_ID);

                                // Order, play mode, position and options are copied from the
                                // incoming playlist; only the tracks come from the four resource
                                // arrays.
                                expandedPlaylist = expander.setOrder(playlist.getOrder()).setPlayMode(playlist.getPlayMode()).setPosition(playlist.getPosition()).setOptions(playlist.getOptions()).setTracks(files, titles, descriptions, track_types).build();
                            }
                        }
                    }

                    // A builder cancelled during build overrides any result it returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        // The EXPANDED broadcast goes out before the optional save, so receivers
                        // get it before any SAVED or save error.
                        setStatus(PlaylistStatus.EXPANDED);

                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("fr.evdaro.quranmp3.Audio25672.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST", expandedPlaylist);
                            broadcastIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
                            sendBroadcast(broadcastIntent);
                        }

                        if (SAVE_AFTER_EXPANDING) {
                            // Saving sets SAVING, then SAVED or ERROR_SAVING, replacing EXPANDED
                            // as the recorded status.
                            savePlaylist(expandedPlaylist, FILENAME);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // No playlist extra: the error carries no id, since playlistId is still null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if ("fr.evdaro.quranmp3.Audio25672.PlaylistManager.action.SAVE".equals(action)) {
                // Set before the extras are read, so onDestroy already leaves the store alone;
                // savePlaylist checks both extras.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = intent.getParcelableExtra("fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST");
                String fileName = intent.getStringExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME");

                savePlaylist(playlist, fileName);
            }
            else if ("fr.evdaro.quranmp3.Audio25672.PlaylistManager.action.CANCEL".equals(action)) {
                // This is handled in onStartCommand()...
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before IntentService queues it for the
     * worker, so CANCEL acts even while a job is running; the flag, the store state and cancelTask
     * let the running job see it at its next check.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if ("fr.evdaro.quranmp3.Audio25672.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = TaskState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancelTask();
                }

                // All of the other actions cannot proceed following this, and so are immediately stopped...
                stopSelf();
            }
        }

        // The CANCEL intent is still queued, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
