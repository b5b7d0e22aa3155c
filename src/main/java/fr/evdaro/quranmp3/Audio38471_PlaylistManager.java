/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * with onHandleIntent dispatching on the intent action. Each step records a PlaylistStatus in the
 * status field and in SharedPreferences, so other components can query progress through
 * readStatus, isLoading, isSaving and isExpanding. Results go out as local broadcasts keyed by the
 * action and extra strings below. The static currentPlaylist is shared between requests: a
 * successful load or expand replaces it, and SAVE writes it out. CANCEL is handled in
 * onStartCommand on the main thread, which marks the running PlaylistFile or PlaylistExpander as
 * cancelled; onHandleIntent checks those marks once the work returns.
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

public class Audio38471_PlaylistManager extends IntentService {

    /**
     * Sets the maximum age to 0, which disables the staleness check in loadPlaylist, so the file
     * is accepted whatever its timestamp; a LOAD intent without this extra falls back to the
     * one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        // NB: The extra PlaylistManager.extra.FILENAME is required
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio38471_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Returns null whenever the file is cancelled, failed, stale, missing or unreadable, and sets
     * the matching status in each case except cancellation; onHandleIntent then reports
     * cancellation itself. On success it sets FRESH and notifies AudioService before returning.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMillis) {
        playlistFile = new Playlist.PlaylistFile();
        if (null != playlistFile) {
            Playlist playlist = null;
            try {
                // The clock is read before load(), so the time spent reading the file does not
                // count toward its age.
                final long nowMillis = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // No status is set here; onHandleIntent sees isCancelled() and records
                // CANCELLED_LOADING.
                if (playlistFile.isCancelled()) return playlist;
                if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }
                // Example: a timestamp of 1000 read at time 5000 gives an age of 4000 ms.
                final long fileAgeMillis = (nowMillis - playlistFile.timestampMillis);
                // A max age of zero or less means the file never goes stale.
                boolean expired = false;
                // A negative age, meaning a timestamp in the future, also counts as expired.
                // Example: with the one-day maximum of 86400000, a file written 25 hours ago has
                // an age of 90000000 and is STALE; with a maximum of 0 neither test runs.
                if (maxAgeMillis > 0 && ((fileAgeMillis < 0) || (fileAgeMillis > maxAgeMillis))) {
                    expired = true;
                }
                if (expired) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = playlistFile.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Writes the playlist to the named file and broadcasts PLAYLIST_SAVED with the filename, or
     * sets ERROR_SAVING and broadcasts ERROR.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {

        if ((null == playlist) || (null == filename) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // broadcastError copies this.status into the intent, so setStatus must run before it.
            broadcastError(filename, null);
            return;
        }

        // SAVING also stops onDestroy from cancelling the file while it is written.
        setStatus(PlaylistStatus.SAVING);

        // Replacing the field lets onStartCommand's cancel reach the file now being saved.
        playlistFile = new Playlist.PlaylistFile(playlist);
        if (null == playlistFile) return;

        try {

            playlistFile.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcast = new Intent();
            broadcast.setAction(ACTION_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcast);

        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The status is kept both in the volatile field, for this instance, and in SharedPreferences,
     * for readStatus in other components. commit() writes synchronously on the worker thread, so
     * the new value is visible as soon as this returns.
     */
    private void setStatus(final PlaylistStatus status) {

        this.status = status;

        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString(PREFERENCE_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored. A stored string that is not a PlaylistStatus
     * constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (null != prefs && prefs.contains(PREFERENCE_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * The broadcast carries the current status name; the filename and playlist id are added only
     * when they are not null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) broadcast.putExtra(EXTRA_FILENAME, filename);
        if (null != playlistId) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Static, so the playlist outlives each service instance and is visible to any caller in the
     * process.
     */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * EXPANDING counts as loading as well as saving.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // Note that EXPANDING includes SAVING.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    private static final String actionPrefix = "fr.evdaro.quranmp3.Audio38471.PlaylistManager.";
    public static String getActionPrefix() {
        return actionPrefix;
    }

    private static final String PREFERENCES_NAME = "fr.evdaro.quranmp3.Audio38471.PlaylistManager";

    private static final String PREFERENCE_STATUS = "STATUS";

    /**
     * actionPrefix is a constant expression, so it is already set when these static initializers
     * call getActionPrefix(); for example ACTION_LOAD is the prefix followed by "action.LOAD".
     */
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

    // Broadcast Intents
    private static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";
    private static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Extra keys use their own prefix, separate from the action prefix.
     */
    private static final String EXTRA_FILENAME = "fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "fr.evdaro.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "fr.evdaro.quranmp3.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID =  "fr.evdaro.quranmp3.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =  "fr.evdaro.quranmp3.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =  "fr.evdaro.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =  "fr.evdaro.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "fr.evdaro.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static Playlist currentPlaylist;

    /**
     * Volatile because it is written on the worker thread and read by onDestroy on the main
     * thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set on the main thread by onStartCommand and read on the worker thread; nothing here resets
     * it to false.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Each operation creates a fresh instance; these fields are volatile so that cancellation from
     * the main thread sees the one currently in use.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;

    public Audio38471_PlaylistManager() {
        super("Audio38471_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained before any intent is handled, since every result is reported through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A playlist being saved is allowed to finish; any other pending or running
        // file operation is cancelled.

        if ((status != PlaylistStatus.SAVING) &&
                (null != playlistFile) && (playlistFile.isPending() || playlistFile.isRunning())) {
            // The state is set directly instead of through a method, the same way onStartCommand
            // cancels the file.
            playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }

        // Cancel any pending or running expansion.

        if ((null != playlistExpander) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A null intent is ignored without changing the status.
        if (null == intent) return;

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {

            // LOADING is stored before the filename is checked, so isLoading reports true for the
            // whole request.
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day.
            final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    86400000L);
            if (null == filename || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMs);

            // Stop here if we were cancelled, or if the load or an expansion was cancelled.

            if (cancelled ||
                    (null != playlistFile && playlistFile.isCancelled()) ||
                    (null != playlistExpander && playlistExpander.isCancelled())) {
                // This overrides whatever status loadPlaylist set.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Report the result of the load.

            if (null != playlist) {
                if (null != playlist) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced only when the load returns a playlist.
                    currentPlaylist = playlist;
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else {
                // The status extra lets receivers tell NOT_FOUND, STALE and ERROR_LOADING apart.
                Intent broadcast = new Intent();
                broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
            }

        } else if (ACTION_EXPAND.equals(action)) {

            // While EXPANDING, isLoading and isSaving also return true.
            setStatus(PlaylistStatus.EXPANDING);

            // Expansion works on the playlist left by an earlier load.
            final Playlist playlistStub = currentPlaylist;
            if (null == playlistStub) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlistId = playlistStub.id;

            // A missing extra yields 0, which is not a valid resource id, so the matching
            // getStringArray call throws Resources.NotFoundException.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            final String expandedFileName = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this test; savePlaylist then rejects it with ERROR_SAVING.
            final boolean saveAfterExpanding = (
                    !"".equals(expandedFileName)  &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

            Playlist expandedPlaylist = null;

            // Only a cancel received before this point stops the request here.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistStub.id);
                return;
            } else if (null != playlistStub) {
                final Resources resources = getResources();
                if (null != resources) {
                    // The expander takes the stub's id and name; the other descriptive fields are
                    // copied over below.
                    playlistExpander = new Playlist.PlaylistExpander(playlistStub.id, playlistStub.name);
                    if (null != playlistExpander) {
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypeNames = resources.getStringArray(trackTypesResId);
                        playlistExpander.description = playlistStub.description;
                        playlistExpander.imageName = playlistStub.imageName;
                        playlistExpander.author = playlistStub.author;
                        playlistExpander.language = playlistStub.language;
                        // The four resource arrays are passed in this order.
                        expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypeNames).getPlaylist();
                    }
                }
            }

            // Stop here if the expansion was cancelled.

            if (null != playlistExpander && playlistExpander.isCancelled()) {
                // A cancel that arrived during expand() is caught here.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            // Report the result if expanding was successful.

            if (null == expandedPlaylist) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            // AudioService is notified before the broadcast and before currentPlaylist is
            // replaced.
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expandedPlaylist);

            if (null != expandedPlaylist) {
                Intent broadcast = new Intent();
                broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Replacing the stub means a later SAVE writes the expanded playlist.
                currentPlaylist = expandedPlaylist;
                broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                broadcastManager.sendBroadcast(broadcast);
            }

            // The save runs after the expansion broadcast, moving the status on to SAVING and then
            // SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
                savePlaylist(expandedPlaylist, expandedFileName);
            }

        } else if (ACTION_SAVE.equals(action)) {

            // Stored before the filename is read so isSaving is true at once; savePlaylist sets it
            // again.
            setStatus(PlaylistStatus.SAVING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever playlist the last load or expansion left; if there is none,
            // savePlaylist reports ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);

        } else if (ACTION_CANCEL.equals(action)) {

            // Do nothing here; the cancelled variable will have been set in onStartCommand() below.
        }
    }

    /**
     * Runs on the main thread for every start request, before the intent is queued for the worker
     * thread.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Cancellation is handled here so that it takes effect while onHandleIntent() is
        // still busy with an earlier intent.

        if (null != intent) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag makes the current or next LOAD or EXPAND in this instance report
                // cancellation.
                cancelled = true;
                if (null != playlistFile) {
                    playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (null != playlistExpander) {
                    playlistExpander.cancel();
                }
                // Stopping the service also runs the cancellation checks in onDestroy.
                stopSelf();
            }
        }

        // The super call still queues the intent, so CANCEL also reaches onHandleIntent, which
        // does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
