/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * The last loaded or expanded playlist is kept in a static field that getCurrentPlaylist returns.
 * Each step records a PlaylistStatus in a volatile field and also in private shared preferences
 * under "STATUS", so the static helpers can query progress from any ContextWrapper. Results go out
 * as local broadcasts (loaded, not loaded, expanded, saved, or error carrying the status name).
 * Expand and save both work on currentPlaylist, so it must first be set by a load or by
 * setCurrentPlaylist. Cancel requests are caught in onStartCommand on the main thread, which
 * cancels the active loader or expander while the worker is still busy.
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
 * An {@link android.app.IntentService} subclass for loading or saving playlist data files in the
 * background.
 */
public class Audio38653_PlaylistManager extends IntentService {
    /**
     * Action strings are compared in onHandleIntent, and ACTION_CANCEL is also checked in
     * onStartCommand before the intent is queued.
     */
    private static final String ACTION_LOAD =
            "fr.evdaro.quranmp3.Audio38653.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE =
            "fr.evdaro.quranmp3.Audio38653.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "fr.evdaro.quranmp3.Audio38653.PlaylistManager.action.CANCEL";

    private static final String ACTION_EXPAND =
            "fr.evdaro.quranmp3.Audio38653.PlaylistManager.action.EXPAND";

    // Notifications from this class to all interested receiver : a playlist has just been loaded into memory.
    private static final String BROADCAST_PLAYLIST_LOADED =
            "fr.evdaro.quranmp3.Audio38653.PlaylistManager.broadcast.PLAYLIST_LOADED";
    // Broadcast by 'Save' action.
    private static final String BROADCAST_PLAYLIST_SAVED =
            "fr.evdaro.quranmp3.Audio38653.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Sent after a successful expansion with the new playlist id, and before any optional save.
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "fr.evdaro.quranmp3.Audio38653.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Carries EXTRA_STATUS with the status name at send time, plus the filename or playlist id
     * when they are known.
     */
    private static final String BROADCAST_ERROR =
            "fr.evdaro.quranmp3.Audio38653.PlaylistManager.broadcast.ERROR";
    /**
     * Sent when a load that was not cancelled returned no playlist. Receivers read EXTRA_STATUS to
     * learn why, for example NOT_FOUND, STALE or ERROR_LOADING.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "fr.evdaro.quranmp3.Audio38653.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String EXTRA_FILENAME =
            "fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME";
    /**
     * A value of 0 or less turns off the age check in loadPlaylist. An ACTION_LOAD intent without
     * this extra falls back to one day (86400000 ms).
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "fr.evdaro.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID =
            "fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Resource ids of four parallel string arrays used by expand. A missing extra reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID =
            "fr.evdaro.quranmp3.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "fr.evdaro.quranmp3.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "fr.evdaro.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "fr.evdaro.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Only honoured when EXTRA_FILENAME is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "fr.evdaro.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS =
            "fr.evdaro.quranmp3.PlaylistManager.extra.STATUS";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel this loader
     * while the worker thread is using it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader; //< Must be nullable.

    /**
     * Static, so it is shared by every instance of the service in the process and stays set after
     * the service stops itself once its queue is empty.
     */
    private static Playlist currentPlaylist = null;

    private volatile Playlist.PlaylistExpander playlistExpander = null; //< Must be nullable.

    private LocalBroadcastManager broadcastManager;

    /**
     * In-memory copy of the value that setStatus persists. broadcastError and the not-loaded
     * broadcast read it, so it must be set before they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Only ever set to true, by a cancel request in onStartCommand. Each new service instance
     * starts with false.
     */
    private volatile boolean cancelled;

    public Audio38653_PlaylistManager() {
        super("Audio38653_PlaylistManager");
    }

    /**
     * Creates an intent that starts this service to perform action Load with the given parameters.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio38653_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 means the file is accepted however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }

    /**
     * Loads a playlist from a file, unless it is older than the given maximum age.
     * Handles the exception and records the resulting status.
     *
     * @param filename The name of the file to load. Should not be {@code null}.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist p = null;

        playlistLoader = new Playlist.PlaylistLoader();

        if(playlistLoader != null) {

            try {
                // The time is taken before reading, so staleness is measured from when the request
                // started.
                final long now = System.currentTimeMillis();

                playlistLoader.load(Audio38653_PlaylistManager.this, filename);

                // A cancelled load returns null without changing the status, and onHandleIntent
                // then records CANCELLED_LOADING. A failed load records ERROR_LOADING here.
                if(playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    if(playlistLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return p;
                }

                final long modificationTime = playlistLoader.lastModified;
                // With maxAgeMillis 86400000, a file modified 2 h ago gives staleness 7200000 and
                // is FRESH, while one modified 30 h ago is STALE. A modification time in the
                // future makes staleness negative, so the file is rejected unless maxAgeMillis is
                // 0 or less.
                final long staleness = now - modificationTime;

                if (maxAgeMillis <= 0 || (staleness >= 0 && staleness <= maxAgeMillis)) {
                    p = playlistLoader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService sees the playlist before onHandleIntent stores it in
                    // currentPlaylist and broadcasts it.
                    AudioService.onPlaylistLoaded(p);
                } else {
                    setStatus(PlaylistStatus.STALE);
                    p = null;
                }
            } catch (FileNotFoundException e) {
                // Not an error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // Any other read error gives a null result with ERROR_LOADING.
                e.printStackTrace();
                p = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return p;
    }

    /**
     * Returns the status last written by setStatus, or UNKNOWN when none was stored. valueOf would
     * throw for a string that is not a PlaylistStatus name, and setStatus only ever writes such
     * names. The stored value stays after the service stops, so the result reflects the last
     * recorded step.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final ContextWrapper appContextWr = ctx;
        SharedPreferences settings = null;

        settings = appContextWr.getSharedPreferences("fr.evdaro.quranmp3.Audio38653.PlaylistManager", Context.MODE_PRIVATE);

        if (settings != null && settings.contains("STATUS")) {
            final String statusStr = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusStr);
        } else {
            status = PlaylistStatus.UNKNOWN;
        }
        return status;
    }

    public static String getPreferencesName() {
        return "fr.evdaro.quranmp3.Audio38653.PlaylistManager.";
    }

    /**
     * Replaces the playlist that later expand and save requests operate on.
     */
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * Save a playlist in the internal storage.
     *
     * @param filename The name of the file to save to. Should not be {@code null}.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        Playlist p = playlist;

        boolean error = false;

        // A null playlist or a null or empty filename skips writing entirely and ends in
        // ERROR_SAVING with an error broadcast.
        if (p == null || filename == null || "".equals(filename)) {
            // Report problem and finish
            error = true;
        }

        if (!error) {
            setStatus(PlaylistStatus.SAVING);

            // The loader is built around the playlist to write. It is stored in the field so a
            // cancel can reach it.
            playlistLoader = new Playlist.PlaylistLoader(p);

            if(playlistLoader != null) {
                try {
                    playlistLoader.save(Audio38653_PlaylistManager.this, filename);
                    // SAVED is recorded before the broadcast, so a receiver that calls readStatus
                    // already sees it.
                    setStatus(PlaylistStatus.SAVED);

                    // Broadcast the result.
                    final Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    error = true;
                }
            }
        }

        // ERROR_SAVING is set before broadcastError because the broadcast copies the current
        // status into EXTRA_STATUS.
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field and persists the name with commit(), which writes synchronously on the
     * calling worker thread before returning.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences settings = getSharedPreferences("fr.evdaro.quranmp3.Audio38653.PlaylistManager", Context.MODE_PRIVATE);
        if(settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Report an error by broadcast
     *
     * @param filename
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * The three checks below read the persisted status, not the field, so they work from any
     * context even when no service instance is running.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast in this class depends on this manager. onCreate runs before any intent
        // reaches onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left alone, so a file write in progress can
        // finish. An active read or write is cancelled otherwise, and a running or pending
        // expander is always cancelled.
        if(status != PlaylistStatus.SAVING) {
            if (playlistLoader != null
                    && (playlistLoader.isReading() || playlistLoader.isWriting())) {
                playlistLoader.state = Playlist.PlaylistLoader.StorageState.CANCELLED; // cancel
            }
        }
        if(playlistExpander != null
                && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel(); // cancel
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic. So,
     * if this code takes a long time, it will hold up other requests to the
     * same IntentService, but it will not hold up anything else. When all
     * requests have been handled, the IntentService stops itself, so you should
     * not call {@link #stopSelf}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Intents from createLoadIntent always carry 0 here. The one-day default only
                // applies to intents built without the extra.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist p = loadPlaylist(filename, maxAgeMillisecs);
                    // Any of the three cancellation sources (the flag, the loader or the expander)
                    // turns the result into CANCELLED_LOADING, even when a playlist was returned.
                    if(!cancelled
                            && (playlistLoader == null || !playlistLoader.isCancelled())
                            && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (p != null) {
                            // Send notification: loaded OK
                            if(p != null) {
                                final Intent loadedOkIntent = new Intent();
                                loadedOkIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                loadedOkIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is set before the broadcast, so receivers
                                // calling getCurrentPlaylist get the new playlist.
                                currentPlaylist = p;
                                loadedOkIntent.putExtra(EXTRA_FILENAME, filename);
                                loadedOkIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                                broadcastManager.sendBroadcast(loadedOkIntent);
                            }
                        } else {
                            // Send notification: loaded NOK
                            final Intent loadedNokIntent = new Intent();
                            loadedNokIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            loadedNokIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedNokIntent.putExtra(EXTRA_STATUS, status.name());
                            loadedNokIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(loadedNokIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A null or empty filename is reported as ERROR_LOADING without touching
                    // storage.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if(ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist p = null;
                // Takes a snapshot of currentPlaylist, so a concurrent setCurrentPlaylist does not
                // change the input halfway through.
                final Playlist inputPlaylist = currentPlaylist;
                if (inputPlaylist != null) {
                    final String inPlaylistId = inputPlaylist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename is null, not "", so it still passes this test, and
                    // savePlaylist later reports ERROR_SAVING for it.
                    boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, inputPlaylist.id);
                        return;
                    } else if (inputPlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            playlistExpander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.title);
                            if (playlistExpander != null) {
                                // The four arrays are looked up by resource id. An id left at 0
                                // makes getStringArray throw Resources.NotFoundException.
                                final String[] allFullUrls = res.getStringArray(filesResId);
                                final String[] allTitles = res.getStringArray(titlesResId);
                                final String[] allDescriptions = res.getStringArray(descriptionsResId);
                                final String[] allTrackTypes = res.getStringArray(trackTypesResId);
                                // The source and range bounds are copied from the input, so the
                                // expander works on the same selection.
                                playlistExpander.source = inputPlaylist.source;
                                playlistExpander.rangeEnd = inputPlaylist.rangeEnd;
                                playlistExpander.rangeStart = inputPlaylist.rangeStart;
                                playlistExpander.rangeMiddle = inputPlaylist.rangeMiddle;
                                p = playlistExpander.expand(allFullUrls, allTitles, allDescriptions, allTrackTypes).toPlaylist();
                            }
                        }
                    }

                    // A cancel that arrives during expand is seen here after expand returns, and
                    // it wins over any playlist that was produced.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, inPlaylistId);
                    } else {
                        if (p != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // Notified with the expanded playlist; currentPlaylist is replaced
                            // only afterwards.
                            AudioService.onPlaylistExpanded(p);

                            if (p != null) {
                                // Broadcast the result.
                                final Intent intent2 = new Intent();
                                intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                intent2.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = p;
                                intent2.putExtra(EXTRA_PLAYLIST_ID, p.id);
                                broadcastManager.sendBroadcast(intent2);

                                // The save runs on the same worker thread, so the status moves
                                // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                                if (saveAfterExpanding) {
                                    savePlaylist(p, filename);
                                }
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError((String) null, inPlaylistId);
                        }
                    }
                } else {
                    // No current playlist to expand: the error broadcast carries neither a
                    // filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, (String) null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // currentPlaylist may be null here, in which case savePlaylist ends in
                // ERROR_SAVING.
                final Playlist p = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(p, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand.
                ;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so it can cancel work that the
        // worker thread is still doing. stopSelf then destroys the service, so onDestroy also runs
        // and intents still in the queue are not handled.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if(playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.StorageState.CANCELLED; // Cancel
            }
            if(playlistExpander != null) {
                playlistExpander.cancel(); // Cancel
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
