/*
 * Background service that loads a playlist file, expands the current playlist with track data from
 * string-array resources, and saves it, handling each queued request one at a time on a worker
 * thread. Each step records a PlaylistStatus both in a field and in private shared preferences, so
 * other components can poll it through the static helpers, and reports its outcome as a local
 * broadcast carrying the filename, playlist id or status. The last loaded or expanded playlist is
 * kept in a static field that the save and expand actions read, so a load or setCurrentPlaylist
 * must come before either. A cancel request is handled on the main thread in onStartCommand, which
 * flags the running loader and expander and stops the service.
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

public class Audio38611_PlaylistManager extends IntentService
{
    /**
     * Set on the worker thread by each load or save and read on the main thread by onStartCommand
     * and onDestroy to cancel it; volatile so both threads see the latest instance.
     */
    private volatile Playlist.PlaylistFile loader;
    /**
     * Current expansion; like loader, it is cancelled from the main thread while onHandleIntent
     * may still be running it.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel request and never cleared, so once raised, any later load or expand on
     * this instance reports itself cancelled.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status written by updateStatus; the error and not-loaded
     * broadcasts report it, and onDestroy leaves the loader alone while it is SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Every broadcast goes through this manager, so outcomes are delivered only inside the app
     * process.
     */
    private LocalBroadcastManager broadcastManager;


    /**
     * The name given to IntentService becomes the name of its worker thread.
     */
    public Audio38611_PlaylistManager() {
        super("Audio38611_PlaylistManager");
    }

    /**
     * Builds an explicit load request whose max age of 0 turns off the staleness check in
     * loadPlaylist, so the file is accepted whatever its timestamp.
     */
    static Intent newLoadIntent(Context context, String filename) {
        Intent it = new Intent(ACTION_LOAD, null, context,
                Audio38611_PlaylistManager.class);
        it.putExtra(EXTRA_FILENAME, filename);
        it.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return it;
    }

    /**
     * Reads the file through a new PlaylistFile stored in loader, so a cancel can reach it.
     * Returns the playlist only when loading neither failed nor was cancelled and the file is
     * fresh enough; that case also records FRESH and hands the playlist to AudioService. Every
     * other case returns null, recording STALE, ERROR_LOADING or NOT_FOUND, except a cancel, which
     * records nothing here.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();

        if (loader != null) {
            try {
                // Taken before the load, so the age is measured from when the request started.
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                if ((loader.isCancelled() == false)
                        &&  (loader.hasFailed() == false)) {
                    long diffMillis = now - loader.timestamp;
                    // With maxAgeMillis 86400000 and a file timestamp 90000000 ms old, diffMillis
                    // exceeds the limit and the file is STALE; a negative diff, a timestamp in the
                    // future, is stale too, and a maxAgeMillis of 0 or less skips the check.
                    if ((maxAgeMillis > 0 )
                            &&  ((diffMillis < 0)
                            || (diffMillis > maxAgeMillis))) {
                        updateStatus(PlaylistStatus.STALE);
                    } else {
				        playlist = loader.getPlaylist(this);

				        updateStatus(PlaylistStatus.FRESH);

				        AudioService.onPlaylistLoaded(playlist);
				    }
                } else if (loader.hasFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status persisted by updateStatus, so it answers from any context without a running
     * service instance; gives UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper ctxw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs =
                ctxw.getSharedPreferences(SHARED_PREFERENCES_NAME,
                        Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(SHARED_PREFERENCES_ITEM_STATUS)) {
            String statusText = prefs.getString(SHARED_PREFERENCES_ITEM_STATUS,
                    PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusText);
        }

        return status;
    }

	/**
	 * Common prefix of the action names declared below.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

    /**
     * Lets other code supply the playlist that ACTION_SAVE and ACTION_EXPAND will work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes playlist to filename through a new PlaylistFile kept in loader. Success records SAVED
     * and broadcasts PLAYLIST_SAVED with the filename; a null playlist, a null or empty filename,
     * or an IOException records ERROR_SAVING and broadcasts ERROR, with the filename only when it
     * is not null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean ok = false;
        Intent playlistSavedIntent = null;

        // Not even a try to save a null current playlist or with an
        // invalid filename:
        if ((playlist != null)
                && (filename != null)
                && !"".equals(filename)){
            // Recorded before writing, so a destroy during the save sees SAVING and does not
            // cancel the loader.
            updateStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistFile(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    updateStatus(PlaylistStatus.SAVED);

                    playlistSavedIntent = new Intent();
                    playlistSavedIntent.setAction(PLAYLIST_SAVED);
                    playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistSavedIntent.putExtra(
                            EXTRA_FILENAME, filename);

                    ok = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }

        // Broadcasts go out only after the final status is set, so a receiver reading the status
        // sees SAVED or ERROR_SAVING.
        if (ok) {
            broadcastManager.sendBroadcast(playlistSavedIntent);
        } else {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the field and the stored copy in step; commit writes synchronously, so a static reader
     * called right afterwards already sees the new value.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs =
                getSharedPreferences(SHARED_PREFERENCES_NAME,
                        Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SHARED_PREFERENCES_ITEM_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reports the current status field, so callers must set the failure status before calling it;
     * the filename and playlist id extras are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Get the last loaded or expanded playlist
     * @return The last loaded or expanded playlist, or null if no playlist
     * is available yet
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Like the two helpers below, decides from the stored status rather than the field, so it can
     * be called from other components.
     */
    static boolean isExpanding(ContextWrapper ctxw) {
        return (readStatus(ctxw) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctxw) {
        PlaylistStatus status = readStatus(ctxw);
        return (status == PlaylistStatus.LOADING)
                ||  (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctxw) {
        PlaylistStatus status = readStatus(ctxw);
        return (status == PlaylistStatus.SAVING)
                ||  (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Needs a Context, hence created here; onCreate runs before any request is handled, so the
        // manager is set whenever a broadcast is sent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running load or save is cancelled on destroy unless the status is SAVING, which lets a
        // save in progress finish; a waiting or running expansion is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null)
                    && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
        }
        if ((expander != null)
                && (expander.isWaiting() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one request at a time in arrival order. Each branch sets a
     * starting status, does the work, then records a final status and broadcasts the outcome; the
     * cancel action does nothing here because onStartCommand has already acted on it.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            updateStatus(PlaylistStatus.LOADING);

            final String filename =
                    intent.getStringExtra(EXTRA_FILENAME);
            // A request without this extra falls back to a one-day limit.
            final long maxAgeMillis =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DAY_IN_MILLISECS);

            Playlist loadedPlaylist = null;
            Intent loadedIntent;

            if ((filename != null)
                    && !"".equals(filename)) {
                loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked before the result, so a playlist that did load, and was
                // already handed to AudioService by loadPlaylist, is still reported as
                // CANCELLED_LOADING if a cancel arrived meanwhile.
                if (cancelled
                        || ((loader != null) && loader.isCancelled())
                        || ((expander != null) && expander.isCancelled())) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);

                    broadcastError(filename, null);
                } else if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        loadedIntent = new Intent();
                        loadedIntent.setAction(PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast, so a receiver calling getCurrentPlaylist
                        // gets this playlist.
                        currentPlaylist = loadedPlaylist;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                } else {
                    // A null result without a cancel; the status field holds the reason set by
                    // loadPlaylist, such as STALE or NOT_FOUND, and goes out in EXTRA_STATUS.
                    loadedIntent = new Intent();
                    loadedIntent.setAction(PLAYLIST_NOT_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedIntent.putExtra(EXTRA_STATUS, status.name());
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(loadedIntent);
                }
            } else {
                // A missing or empty filename fails at once, without touching the file system.
                updateStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            updateStatus(PlaylistStatus.EXPANDING);

            Playlist expandedPlaylist = null;

            // A local copy of the static field, so the whole expansion works on one playlist even
            // if setCurrentPlaylist replaces it meanwhile.
            Playlist currentPlaylist = Audio38611_PlaylistManager.currentPlaylist;
            if (currentPlaylist != null) {
                String playlistId = currentPlaylist.id;

                // We can now get the items properties:
                final int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag and a filename other than the empty string; a null
                // filename passes this test and is then rejected by savePlaylist with
                // ERROR_SAVING.
                final boolean save =
                        (!"".equals(filename)
                                && intent.getBooleanExtra(
                                EXTRA_SAVE_AFTER_EXPANDING, false));

                // A cancel that arrived before expansion started ends the request here.
                if (cancelled) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else if (currentPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander takes the id, name and metadata of the current playlist,
                        // and its items from the four string-array resources named by the intent
                        // extras.
                        expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] mimeTypes = resources.getStringArray(trackTypesResId);
                            expander.description = currentPlaylist.description;
                            expander.genre = currentPlaylist.genre;
                            expander.creator = currentPlaylist.creator;
                            expander.image = currentPlaylist.image;
                            expandedPlaylist = expander.setItems(files, titles, descriptions, mimeTypes).build();
                        }
                    }
                }

                // As for loading, the expander's cancel flag wins over a playlist that was built
                // anyway.
                if ((expander != null)
                        && expander.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    updateStatus(PlaylistStatus.EXPANDED);

                    // The service, the broadcast and currentPlaylist all use the expanded playlist.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before sending, as in the load branch, so receivers of
                        // PLAYLIST_EXPANDED read the new playlist.
                        Audio38611_PlaylistManager.currentPlaylist = expandedPlaylist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }

                    // Runs after the expanded broadcast is sent, so PLAYLIST_EXPANDED goes out
                    // before PLAYLIST_SAVED or the save error.
                    if (save) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                // With no playlist loaded, expansion cannot start, so the error carries neither a
                // filename nor an id.
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            updateStatus(PlaylistStatus.SAVING);
            final String filename =
                    intent.getStringExtra(EXTRA_FILENAME);
            // Saves the shared current playlist; with none loaded yet, savePlaylist reports
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches the
     * loader and expander while onHandleIntent is still busy on the worker thread. stopSelf then
     * ends the service and triggers onDestroy, and the cancel intent is still passed on to super
     * like any other.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null)
                &&  ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Static, so it is shared by every instance and outlives the service; loading and expanding
     * set it, while saving and expanding read it.
     */
    private static Playlist currentPlaylist;
    final private static String ACTION_PREFIX =
            "fr.evdaro.quranmp3.Audio38611.PlaylistManager.";
    /**
     * Actions that onHandleIntent dispatches on.
     */
    final private static String ACTION_LOAD =
            "fr.evdaro.quranmp3.Audio38611.PlaylistManager.action.LOAD";
    final private static String ACTION_EXPAND =
            "fr.evdaro.quranmp3.Audio38611.PlaylistManager.action.EXPAND";
    final private static String ACTION_SAVE =
            "fr.evdaro.quranmp3.Audio38611.PlaylistManager.action.SAVE";
    final private static String ACTION_CANCEL =
            "fr.evdaro.quranmp3.Audio38611.PlaylistManager.action.CANCEL";
    /**
     * Broadcast actions that report outcomes through broadcastManager.
     */
    final private static String PLAYLIST_LOADED =
            "fr.evdaro.quranmp3.Audio38611.PlaylistManager.broadcast.PLAYLIST_LOADED";
    final private static String PLAYLIST_NOT_LOADED =
            "fr.evdaro.quranmp3.Audio38611.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    final private static String PLAYLIST_EXPANDED =
            "fr.evdaro.quranmp3.Audio38611.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    final private static String PLAYLIST_SAVED =
            "fr.evdaro.quranmp3.Audio38611.PlaylistManager.broadcast.PLAYLIST_SAVED";
    final private static String ERROR =
            "fr.evdaro.quranmp3.Audio38611.PlaylistManager.broadcast.ERROR";
    /**
     * Extra keys used both in requests and in outcome broadcasts.
     */
    final private static String EXTRA_FILENAME =
            "fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME";
    final private static String EXTRA_MAX_AGE_MILLISECS =
            "fr.evdaro.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    final private static String EXTRA_STATUS =
            "fr.evdaro.quranmp3.PlaylistManager.extra.STATUS";
    final private static String EXTRA_PLAYLIST_ID =
            "fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST_ID";
    final private static String EXTRA_FILES_RES_ID =
            "fr.evdaro.quranmp3.PlaylistManager.extra.FILES_RES_ID";
    final private static String EXTRA_TITLES_RES_ID =
            "fr.evdaro.quranmp3.PlaylistManager.extra.TITLES_RES_ID";
    final private static String EXTRA_DESCRIPTIONS_RES_ID =
            "fr.evdaro.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    final private static String EXTRA_TRACK_TYPES_RES_ID =
            "fr.evdaro.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    final private static String EXTRA_SAVE_AFTER_EXPANDING =
            "fr.evdaro.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * 24 × 60 × 60 × 1000 = 86400000, one day, the default max age for a load.
     */
    final private static long DAY_IN_MILLISECS = 86400000L;
    /**
     * Preferences file and key where updateStatus stores the status name for readStatus.
     */
    final private static String SHARED_PREFERENCES_NAME =
            "fr.evdaro.quranmp3.Audio38611.PlaylistManager";
    final private static String SHARED_PREFERENCES_ITEM_STATUS =
            "STATUS";
}
