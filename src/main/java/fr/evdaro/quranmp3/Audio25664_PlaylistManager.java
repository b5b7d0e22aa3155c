/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast. LOAD reads a stored playlist and keeps it only if the
 * file is no older than a maximum age. EXPAND builds a playlist from four string-array resources
 * and can save it afterwards, and SAVE writes a given playlist to a file. Each step records a
 * PlaylistManagerStatus in a field and in SharedPreferences, so the static helpers can tell from
 * any context what the service last did. A CANCEL intent is handled on the main thread in
 * onStartCommand, which marks the current PlaylistFile or PlaylistExpander cancelled; the worker
 * checks those flags after each step.
 */
package fr.evdaro.quranmp3;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio25664_PlaylistManager extends IntentService {

    /**
     * Last status passed to setStatus. broadcastError and the PLAYLIST_NOT_LOADED broadcast send
     * its name, so it must be set before those calls. It is volatile because onDestroy reads it on
     * the main thread while the worker thread writes it.
     */
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
    /**
     * Replaced by every load and every save. It is kept in a field so that onStartCommand and
     * onDestroy, running on the main thread, can set its state while the worker is inside load or
     * save.
     */
    private volatile PlaylistFile playlistFile;
    /**
     * Replaced on every EXPAND. It is kept in a field so a CANCEL handled on the main thread can
     * reach it while build runs on the worker thread.
     */
    private volatile PlaylistExpander expander;
    /**
     * Set by a CANCEL intent and not cleared anywhere in this class. Once set, every later LOAD
     * handled by this instance ends in CANCELLED_LOADING, and every later EXPAND returns at its
     * early cancel check.
     */
    private volatile boolean cancelled;

    public Audio25664_PlaylistManager() {
        // The name passed to IntentService names its worker thread.
        super("Audio25664_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {

        // While the status is SAVING the file task is left alone, so a write under way is never
        // marked cancelled. A running or pending load is cancelled. The expander is cancelled
        // whatever the status.
        if (status != PlaylistManagerStatus.SAVING) {
            if (playlistFile != null && ( playlistFile.isRunning() || playlistFile.isPending()) ) {
                playlistFile.state = TaskState.CANCELLED;
            }
        }
        if (expander != null && ( expander.isRunning() || expander.isPending() ) ) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued. Handling CANCEL here
        // therefore takes effect while onHandleIntent is still busy with an earlier request.
        if (intent != null &&
                "fr.evdaro.quranmp3.Audio25664.PlaylistManager.action.CANCEL".equals(intent.getAction())) {

            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = TaskState.CANCELLED;
            }
            if (expander != null) expander.cancel();
            stopSelf();
        }

        // CANCEL is still handed to the superclass, so it is also queued and reaches
        // onHandleIntent, where its branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if ("fr.evdaro.quranmp3.Audio25664.PlaylistManager.action.LOAD".equals(action)) {

                setStatus(PlaylistManagerStatus.LOADING);

                final String filename =
                        intent.getStringExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME");

                // A missing extra defaults to 86,400,000 ms, which is 24 hours. Zero or less
                // accepts a file of any age (see loadPlaylist).
                long maxAgeInMillis =
                        intent.getLongExtra("fr.evdaro.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                86400000L);

                // Null and empty names are rejected before any file access. For a null name the
                // error broadcast has no FILENAME extra, because broadcastError adds it only when
                // it is non-null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAgeInMillis);

                // Cancellation is checked before the result, so even a fully loaded playlist is
                // dropped when a CANCEL arrived during the load.
                if (cancelled ||
                    playlistFile != null && playlistFile.isCancelled() ||
                        expander != null && expander.isCancelled()) {
                    setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);

                } else if (playlist != null) {
                    if (playlist != null) {
                        // On success the status stays FRESH as loadPlaylist set it. The playlist
                        // travels as a Parcelable extra together with the file name.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("fr.evdaro.quranmp3.Audio25664.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST", playlist);
                        broadcastIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Reached when loadPlaylist returned null without a cancel. The STATUS extra
                    // carries whatever reason loadPlaylist stored, such as STALE or NOT_FOUND.
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("fr.evdaro.quranmp3.Audio25664.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);
                }

            } else if ("fr.evdaro.quranmp3.Audio25664.PlaylistManager.action.EXPAND".equals(action)) {

                setStatus(PlaylistManagerStatus.EXPANDING);

                final Playlist requestPlaylist =
                        intent.getParcelableExtra("fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST");

                // Without a request playlist there is no id to report, so this error broadcast has
                // neither FILENAME nor PLAYLIST_ID.
                if (requestPlaylist == null) {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError((String) null, (String) null);
                    return;
                }

                final String requestPlaylistId = requestPlaylist.getId();

                // Each id names a string-array resource: file paths, titles, descriptions and
                // track types, in the order addTracks takes them. A missing extra yields 0.
                int filesResId =
                        intent.getIntExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId =
                        intent.getIntExtra("fr.evdaro.quranmp3.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId =
                        intent.getIntExtra("fr.evdaro.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId =
                        intent.getIntExtra("fr.evdaro.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                String filename =
                        intent.getStringExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME");
                // Saving afterwards needs SAVE_AFTER_EXPANDING to be true and a filename other
                // than "". A null filename passes this test, but savePlaylist then rejects it and
                // reports ERROR_SAVING.
                final boolean save = !"".equals(filename) &&
                        intent.getBooleanExtra(
                                "fr.evdaro.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                Playlist playlist = null;

                // A CANCEL that came earlier stops the request before an expander is created, so
                // no resources are read.
                if (cancelled) {
                    setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                    broadcastError((String) null, requestPlaylist.getId());
                    return;

                } else {
                    if (requestPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander is stored in the field before the arrays are read and
                            // build runs, so a CANCEL during that time reaches it through
                            // onStartCommand.
                            expander = new PlaylistExpander(requestPlaylist.getId(),
                                    requestPlaylist.getName());
                            if (expander != null) {
                                final String[] filePaths =
                                        resources.getStringArray(filesResId);
                                final String[] titles =
                                        resources.getStringArray(titlesResId);
                                final String[] descriptions =
                                        resources.getStringArray(descriptionsResId);
                                final String[] trackTypes =
                                        resources.getStringArray(trackTypesResId);

                                // The request playlist's description, options, settings and state
                                // are passed to the expander along with the four arrays. build
                                // returns the resulting playlist.
                                playlist = expander
                                        .setDescription(requestPlaylist.getDescription())
                                        .setOptions(requestPlaylist.getOptions())
                                        .setSettings(requestPlaylist.getSettings())
                                        .setState(requestPlaylist.getState())
                                        .addTracks(filePaths, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                }

                // A cancel during build overrides the result: any built playlist is discarded and
                // CANCELLED_EXPANDING is reported with the request's id.
                if (expander != null && expander.isCancelled() ) {
                    setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                    broadcastError((String) null, requestPlaylistId);

                } else if (playlist != null) {
                    // EXPANDED is stored before the broadcast. If a save follows, savePlaylist
                    // moves the status to SAVING and then to SAVED or ERROR_SAVING, each with its
                    // own broadcast.
                    setStatus(PlaylistManagerStatus.EXPANDED);
                    if (playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("fr.evdaro.quranmp3.Audio25664.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST", playlist);
                        broadcastIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
                        sendBroadcast(broadcastIntent);
                    }
                    if (save) {
                        savePlaylist(playlist, filename);
                    }

                } else {
                    // Reached when no playlist was built and no cancel was seen.
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError((String) null, requestPlaylistId);
                }

            } else if ("fr.evdaro.quranmp3.Audio25664.PlaylistManager.action.SAVE".equals(action)) {

                // The status is set before savePlaylist checks its input, so a null playlist or an
                // empty filename still moves from SAVING to ERROR_SAVING with an error broadcast.
                setStatus(PlaylistManagerStatus.SAVING);

                final Playlist playlist =
                        intent.getParcelableExtra("fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST");
                final String filename =
                        intent.getStringExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);

            } else if ("fr.evdaro.quranmp3.Audio25664.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Returns the stored playlist only when the load was neither cancelled nor failed and the file
     * is fresh; otherwise it returns null and leaves the reason in status. With a maximum age of
     * 86,400,000: a file modified 10 hours earlier has age 36,000,000 and is FRESH, while one
     * modified 30 hours earlier has age 108,000,000 and is STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        // The task goes into the field before load, so a CANCEL arriving during the read can set
        // its state to CANCELLED.
        playlistFile = new PlaylistFile();
        if (playlistFile != null) {
            try {
                // Age is measured from the moment just before the read starts.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);

                // A cancelled load sets no status here and leaves LOADING for the caller's cancel
                // check to replace.
                if (! (playlistFile.isCancelled() || playlistFile.isFailed()) ) {
                    long lastModifiedInMillis = playlistFile.lastModified;
                    long ageInMillis = now - lastModifiedInMillis;

                    // A lastModified later than now gives a negative age, which counts as STALE
                    // unless maxAgeMillis is zero or less.
                    if (maxAgeMillis <= 0 ||
                            ageInMillis >= 0 && ageInMillis <= maxAgeMillis) {
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistManagerStatus.FRESH);
                    } else {
                        setStatus(PlaylistManagerStatus.STALE);
                    }
                } else if (playlistFile.isFailed()) {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfException) {
                setStatus(PlaylistManagerStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Writes the playlist to filename and broadcasts PLAYLIST_SAVED. A null playlist, a null or
     * empty filename, or an IOException all end in the shared tail, which stores ERROR_SAVING and
     * broadcasts an error carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistManagerStatus.SAVING);

            // Kept in the field like a load task. While the status is SAVING, onDestroy leaves it
            // uncancelled.
            playlistFile = new PlaylistFile(playlist);
            if (playlistFile == null) {
                return;
            }

            // The error flag sends the exception path to the same tail as invalid input. Success
            // returns before reaching it.
            boolean error = false;
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistManagerStatus.SAVED);

                final Intent intent = new Intent();
                intent.setAction("fr.evdaro.quranmp3.Audio25664.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", filename);

                sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                error = true;
            }

            if (!error) {
                return;
            }
        }

        setStatus(PlaylistManagerStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Stores the status in the field for broadcasts and in the private preference file under
     * STATUS for getStatus. commit writes synchronously, so the value is on disk before the worker
     * moves to its next step.
     */
    private void setStatus(PlaylistManagerStatus status) {

        this.status = status;

        final SharedPreferences preferences =
                getSharedPreferences("fr.evdaro.quranmp3.Audio25664.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * The STATUS extra is the current status field, so callers set the status first. FILENAME and
     * PLAYLIST_ID are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("fr.evdaro.quranmp3.Audio25664.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        sendBroadcast(intent);
    }
    
    /**
     * Reads the persisted status, not the field, so it answers from any context even when no
     * service instance is running. A finished request leaves its final status, such as EXPANDED or
     * SAVED, in place.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistManagerStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistManagerStatus status = getStatus(contextWrapper);
        return status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistManagerStatus status = getStatus(contextWrapper);
        return status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN until something has been stored. After that, valueOf turns the stored name
     * back into the constant that setStatus wrote with name().
     */
    private static PlaylistManagerStatus getStatus(ContextWrapper contextWrapper) {

        PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

        final SharedPreferences preferences =
                contextWrapper.getSharedPreferences("fr.evdaro.quranmp3.Audio25664.PlaylistManager", MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            String statusName =
                    preferences.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name());
            status = PlaylistManagerStatus.valueOf(statusName);
        }

        return status;
    }
}
