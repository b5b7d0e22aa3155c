/*
 * Performs playlist work on a single background worker: reading a saved playlist file and judging
 * its age, writing a playlist to a file, and assembling a playlist from four string-array
 * resources, with an optional save afterwards. onHandleIntent picks the job from the Intent
 * action, and every result is reported as a broadcast with a status name, filename or playlist ID.
 * setStatus records each step in a field and in private SharedPreferences, from which the static
 * queries read it through any ContextWrapper. A CANCEL intent is handled on the main thread, where
 * it flags the shared store, expander and cancelled fields that the worker checks between steps.
 */
package fr.evdaro.quranmp3;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService delivers queued intents one by one to a worker thread, while onStartCommand and
 * onDestroy run on the main thread; the shared fields below are volatile because both threads read
 * them.
 */
public class Audio26694_PlaylistManager extends IntentService {

    /**
     * Store for the latest load or save, replaced by each of those calls; the main thread may
     * switch its state to CANCELLED during use.
     */
    private volatile PlaylistStore store;
    /**
     * Expander for the latest EXPAND request; it is kept after the job ends, so later checks see
     * the last one built here.
     */
    private volatile PlaylistExpander expander;
    /**
     * Set by a CANCEL intent and never reset in this class, so every LOAD or EXPAND this instance
     * handles afterwards ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Field copy of the last status written by setStatus, read by onDestroy and by the broadcasts
     * instead of the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The worker thread takes the class's simple name.
     */
    public Audio26694_PlaylistManager() {
        super(Audio26694_PlaylistManager.class.getSimpleName());
    }


    /**
     * Returns the playlist only when the load succeeded and its age is within maxAgeMillis.
     * Otherwise it returns null and leaves the reason in status: NOT_FOUND, STALE or
     * ERROR_LOADING. If the store ends up cancelled without throwing, status stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        store = new PlaylistStore();
        if (store != null) {
            try {
                // The clock is read before loading, so age counts from the start of the request,
                // not from the end of the read.
                final long now = System.currentTimeMillis();
                // FileNotFoundException from load maps to NOT_FOUND; its catch must precede the
                // IOException catch, which would otherwise report the case as ERROR_LOADING.
                store.load(this, filename);
                if (!store.isCancelled() && !store.isFailed()) {
                    final long age = now - store.timestampMillis;
                    // Zero or a negative maxAgeMillis disables the age check. Otherwise the
                    // timestamp may not be in the future and must be within the limit: now
                    // 5,000,000 with a timestamp of 4,000,000 gives age 1,000,000, fresh under the
                    // 86,400,000 default; a timestamp of 6,000,000 gives -1,000,000 and is STALE.
                    if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
                        playlist = store.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (store.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;

    }


    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips the store and reports ERROR_SAVING
        // with the filename as given.
        if (playlist != null && filename != null && !"".equals(filename)) {
            // SAVING is written here as well as in the SAVE branch because EXPAND calls this
            // method straight after EXPANDED; onDestroy relies on SAVING to spare a running save.
            setStatus(PlaylistStatus.SAVING);
            // Replacing the field makes a CANCEL during the save mark this store rather than an
            // earlier load's.
            store = new PlaylistStore(playlist);
            if (store != null) {
                try {
                    store.save(this, filename);
                    // SAVED is committed before the broadcast, so a receiver calling the static
                    // queries already sees the save as done.
                    setStatus(PlaylistStatus.SAVED);
                    final Intent broadcast = new Intent();
                    broadcast.setAction("fr.evdaro.quranmp3.Audio26694.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcast);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }


    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Must be the same preferences name getStatus reads, or the static queries would only
        // return UNKNOWN.
        final SharedPreferences preferences = getSharedPreferences("fr.evdaro.quranmp3.Audio26694.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, and every caller here runs on the worker thread, so
                // the status is stored before the next step or broadcast; the returned boolean is
                // ignored.
                editor.commit();
            }
        }
    }


    /**
     * Sends the shared ERROR action with the current status name, which callers set just before,
     * so receivers distinguish failures by STATUS; filename and playlist ID are included only when
     * not null.
     */
    private void broadcastError(String filename, String playlistID) {
        final Intent broadcast = new Intent();
        broadcast.setAction("fr.evdaro.quranmp3.Audio26694.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistID != null) {
            broadcast.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }
        sendBroadcast(broadcast);
    }


    /**
     * These read the persisted status rather than the field, so other components can query without
     * a reference to the service; the value is the last one written and may be left over from an
     * earlier run.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }


    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }


    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    /**
     * UNKNOWN is returned when nothing has been stored; valueOf throws IllegalArgumentException if
     * the stored text names no PlaylistStatus constant.
     */
    private static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = context.getSharedPreferences("fr.evdaro.quranmp3.Audio26694.PlaylistManager", MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }


    /**
     * CANCEL is acted on here because this runs on the main thread on delivery, while
     * onHandleIntent would see it only after the current job; super still queues the intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("fr.evdaro.quranmp3.Audio26694.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (store != null) {
                    // Changing the state directly lets a load or save under way notice
                    // cancellation through isCancelled.
                    store.state = StoreState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf ends the service, after which onDestroy cancels anything still running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    public void onDestroy() {
        // While the status is SAVING the store keeps running, so destroying the service does not
        // interrupt a save; any other running or pending store is cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (store != null && (store.isRunning() || store.isPending())) {
                store.state = StoreState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("fr.evdaro.quranmp3.Audio26694.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is written first so the static queries report it throughout the read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME");
                // Without the extra the limit is 86400000 ms, which is 24 hours.
                final long maxAgeMillis = intent.getLongExtra("fr.evdaro.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Three signals count as cancellation: the CANCEL flag, the store state set by
                    // onStartCommand or onDestroy, and the expander. Any one gives
                    // CANCELLED_LOADING, even if a playlist was read.
                    if (!cancelled && (store == null || !store.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent broadcast = new Intent();
                                broadcast.setAction("fr.evdaro.quranmp3.Audio26694.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                broadcast.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST", playlist);
                                broadcast.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(broadcast);
                            }
                        } else {
                            // Without cancellation, a null playlist means loadPlaylist left
                            // NOT_FOUND, STALE or ERROR_LOADING, and that name tells receivers
                            // which.
                            final Intent broadcast = new Intent();
                            broadcast.setAction("fr.evdaro.quranmp3.Audio26694.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.STATUS", status.name());
                            broadcast.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A missing or empty filename fails before any store is made.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("fr.evdaro.quranmp3.Audio26694.PlaylistManager.action.SAVE".equals(action)) {
                // If the playlist extra is absent, savePlaylist gets null and reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist((Playlist) intent.getParcelableExtra("fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST"),
                        intent.getStringExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME"));
            } else if ("fr.evdaro.quranmp3.Audio26694.PlaylistManager.action.EXPAND".equals(action)) {
                Playlist playlist = null;
                setStatus(PlaylistStatus.EXPANDING);

                // Extract the playlist where tracks will be added.
                final Playlist outputPlaylist = intent.getParcelableExtra("fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST");

                if (outputPlaylist != null) {
                    // Playlist tracks expanding
                    final String playlistID = outputPlaylist.getId();
                    // A missing resource extra leaves the ID at 0, which is not a valid resource
                    // ID, so getStringArray below would throw Resources.NotFoundException for it.
                    final int filesResID = intent.getIntExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResID = intent.getIntExtra("fr.evdaro.quranmp3.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResID = intent.getIntExtra("fr.evdaro.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResID = intent.getIntExtra("fr.evdaro.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty-string test, so only the extra decides the
                    // flag, and savePlaylist then rejects the null name with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra("fr.evdaro.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // The flag is copied once so the reporting step below makes the same choice as
                    // this branch, even if a CANCEL arrives while the expander is building.
                    final boolean cancelledBeforeExpanding = cancelled;
                    if (cancelledBeforeExpanding) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, outputPlaylist.getId());
                    } else if (outputPlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // Assigning the field before building lets a CANCEL during addTracks
                            // or build reach this expander from onStartCommand.
                            expander = new PlaylistExpander(outputPlaylist.getId(), outputPlaylist.getTitle());
                            if (expander != null) {
                                final String[] filenames = res.getStringArray(filesResID);
                                final String[] titles = res.getStringArray(titlesResID);
                                final String[] descriptions = res.getStringArray(descriptionsResID);
                                final String[] trackTypes = res.getStringArray(trackTypesResID);
                                // The four arrays reach addTracks in this order; id and title come
                                // from the constructor, while description, author, artwork and
                                // language are taken from the input playlist before build returns
                                // the result.
                                playlist = expander.setDescription(outputPlaylist.getDescription()).setAuthor(outputPlaylist.getAuthor()).setArtwork(outputPlaylist.getArtwork()).setLanguage(
                                        outputPlaylist.getLanguage()).addTracks(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Only a cancel seen before building skips reporting; one that arrived during
                    // building is caught by the expander check, since onStartCommand also cancels
                    // the expander.
                    if (cancelledBeforeExpanding) {
                        // Already reported as CANCELLED_EXPANDING above.
                    } else if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (playlist != null) {
                        // EXPANDED is set and broadcast before any save, so receivers get the
                        // playlist even when saving fails; the save then moves the status to
                        // SAVING and SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction("fr.evdaro.quranmp3.Audio26694.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST", playlist);
                            broadcast.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
                            sendBroadcast(broadcast);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    // With no input playlist there is no ID, so the ERROR broadcast carries only
                    // the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("fr.evdaro.quranmp3.Audio26694.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

}
