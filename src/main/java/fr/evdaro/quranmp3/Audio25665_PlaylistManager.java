/*
 * Processes load, expand and save requests for playlists one at a time on the IntentService worker
 * thread and announces each result with a broadcast. A load keeps the stored playlist only when
 * its file is within a maximum age. An expand builds a playlist from four string-array resources
 * and may save it, and a save writes a supplied playlist to a named file. Each stage writes a
 * PlaylistManagerStatus to a field and to SharedPreferences, which the static helpers read back
 * from any context. CANCEL is acted on in onStartCommand on the main thread by marking the current
 * file task or expander cancelled; the worker tests those flags after each stage.
 */
package fr.evdaro.quranmp3;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio25665_PlaylistManager extends IntentService {

    /**
     * Most recent status from setStatus. Error and PLAYLIST_NOT_LOADED broadcasts send its name,
     * so it has to be updated before they go out. It is volatile since the main thread reads it in
     * onDestroy while the worker writes it.
     */
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
    /**
     * A new task is assigned for each load and each save. Holding it in a field lets the
     * main-thread callbacks change its state while the worker is in load or save.
     */
    private volatile PlaylistFile playlistFile;
    /**
     * A new expander is assigned on each EXPAND. Holding it in a field lets a CANCEL on the main
     * thread reach it during build.
     */
    private volatile PlaylistExpander expander;
    /**
     * A CANCEL intent sets this flag and nothing in the class resets it. From then on, each LOAD
     * handled by this instance ends in CANCELLED_LOADING, and each EXPAND stops at its first
     * cancel test.
     */
    private volatile boolean cancelled;

    public Audio25665_PlaylistManager() {
        // The string given to IntentService becomes the name of its worker thread.
        super("Audio25665_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {

        // A file task is not cancelled while a save is in progress, so an ongoing write is left to
        // run. A running or pending load is cancelled. The expander is cancelled in every status.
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
        // This runs on the main thread ahead of queueing, so a CANCEL is acted on even while
        // onHandleIntent is still processing an earlier request.
        if (intent != null &&
                "fr.evdaro.quranmp3.Audio25665.PlaylistManager.action.CANCEL".equals(intent.getAction())) {

            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = TaskState.CANCELLED;
            }
            if (expander != null) expander.cancel();
            stopSelf();
        }

        // The CANCEL intent still goes to the superclass, which queues it; its branch in
        // onHandleIntent is empty.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if ("fr.evdaro.quranmp3.Audio25665.PlaylistManager.action.LOAD".equals(action)) {

                setStatus(PlaylistManagerStatus.LOADING);

                final String filename =
                        intent.getStringExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME");

                // Without the extra the limit is 86,400,000 ms, which is 24 hours. A limit of zero
                // or less lets any age through (see loadPlaylist).
                long maxAgeInMillis =
                        intent.getLongExtra("fr.evdaro.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                86400000L);

                // A null or empty name fails before the file is touched. A null name produces an
                // error broadcast without FILENAME, since broadcastError skips null values.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAgeInMillis);

                // The cancel test comes before the result, so a playlist that loaded completely is
                // still discarded when CANCEL arrived in the meantime.
                if (cancelled ||
                    playlistFile != null && playlistFile.isCancelled() ||
                        expander != null && expander.isCancelled()) {
                    setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);

                } else if (playlist != null) {
                    if (playlist != null) {
                        // The status remains FRESH from loadPlaylist. The playlist is sent as a
                        // Parcelable extra along with the file name.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("fr.evdaro.quranmp3.Audio25665.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST", playlist);
                        broadcastIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Reached when loadPlaylist gave null and no cancel was seen. STATUS carries
                    // the reason loadPlaylist stored, such as STALE or NOT_FOUND.
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("fr.evdaro.quranmp3.Audio25665.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);
                }

            } else if ("fr.evdaro.quranmp3.Audio25665.PlaylistManager.action.EXPAND".equals(action)) {

                setStatus(PlaylistManagerStatus.EXPANDING);

                final Playlist requestPlaylist =
                        intent.getParcelableExtra("fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST");

                // With no request playlist there is no id, so this error broadcast has neither
                // FILENAME nor PLAYLIST_ID.
                if (requestPlaylist == null) {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError((String) null, (String) null);
                    return;
                }

                final String requestPlaylistId = requestPlaylist.getId();

                // Each id refers to a string-array resource, giving file paths, titles,
                // descriptions and track types in the order addTracks expects. An absent extra
                // gives 0.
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
                // A later save requires SAVE_AFTER_EXPANDING to be true and a filename other than
                // "". A null filename passes here, but savePlaylist refuses it and broadcasts
                // ERROR_SAVING.
                final boolean save = !"".equals(filename) &&
                        intent.getBooleanExtra(
                                "fr.evdaro.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                Playlist playlist = null;

                // An earlier CANCEL ends the request before any expander exists, so no resources
                // are loaded.
                if (cancelled) {
                    setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                    broadcastError((String) null, requestPlaylist.getId());
                    return;

                } else {
                    if (requestPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The field is assigned before the arrays are read and build runs, so
                            // onStartCommand can cancel this expander during that work.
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

                                // The expander receives the request playlist's description,
                                // options, settings and state together with the four arrays. build
                                // yields the new playlist.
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

                // A cancel seen after build takes precedence: the built playlist is dropped and
                // CANCELLED_EXPANDING is sent with the request's id.
                if (expander != null && expander.isCancelled() ) {
                    setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                    broadcastError((String) null, requestPlaylistId);

                } else if (playlist != null) {
                    // EXPANDED is recorded before broadcasting. When saving follows, savePlaylist
                    // advances the status to SAVING and then to SAVED or ERROR_SAVING, each
                    // announced separately.
                    setStatus(PlaylistManagerStatus.EXPANDED);
                    if (playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("fr.evdaro.quranmp3.Audio25665.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST", playlist);
                        broadcastIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
                        sendBroadcast(broadcastIntent);
                    }
                    if (save) {
                        savePlaylist(playlist, filename);
                    }

                } else {
                    // Reached when build produced no playlist and no cancel was seen.
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError((String) null, requestPlaylistId);
                }

            } else if ("fr.evdaro.quranmp3.Audio25665.PlaylistManager.action.SAVE".equals(action)) {

                // The status is set before savePlaylist validates its arguments, so bad input
                // still goes from SAVING to ERROR_SAVING with an error broadcast.
                setStatus(PlaylistManagerStatus.SAVING);

                final Playlist playlist =
                        intent.getParcelableExtra("fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST");
                final String filename =
                        intent.getStringExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);

            } else if ("fr.evdaro.quranmp3.Audio25665.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Gives back the stored playlist only if the load was neither cancelled nor failed and the
     * file is recent enough; otherwise it returns null with the reason in status. With a limit of
     * 86,400,000: a file changed 5 hours earlier has age 18,000,000 and is FRESH, while one
     * changed 48 hours earlier has age 172,800,000 and is STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        // The task is placed in the field before load, so a CANCEL arriving mid-read can mark its
        // state CANCELLED.
        playlistFile = new PlaylistFile();
        if (playlistFile != null) {
            try {
                // The reference time is taken just before the read starts.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);

                // After a cancelled load no status is set here. LOADING remains until the caller's
                // cancel test replaces it.
                if (! (playlistFile.isCancelled() || playlistFile.isFailed()) ) {
                    long lastModifiedInMillis = playlistFile.lastModified;
                    long ageInMillis = now - lastModifiedInMillis;

                    // A lastModified later than now makes the age negative, which is STALE unless
                    // maxAgeMillis is zero or less.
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
     * empty filename, or an IOException all fall through to the tail, which stores ERROR_SAVING
     * and sends an error broadcast with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistManagerStatus.SAVING);

            // Stored in the field as a load task is. Because the status is SAVING, onDestroy does
            // not cancel it.
            playlistFile = new PlaylistFile(playlist);
            if (playlistFile == null) {
                return;
            }

            // The error flag routes the exception path to the same tail as bad input, while a
            // successful save returns before it.
            boolean error = false;
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistManagerStatus.SAVED);

                final Intent intent = new Intent();
                intent.setAction("fr.evdaro.quranmp3.Audio25665.PlaylistManager.broadcast.PLAYLIST_SAVED");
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
     * Keeps the status in the field for broadcasts and in the private preference file under STATUS
     * for getStatus. commit writes synchronously, so the value is stored before the worker
     * continues.
     */
    private void setStatus(PlaylistManagerStatus status) {

        this.status = status;

        final SharedPreferences preferences =
                getSharedPreferences("fr.evdaro.quranmp3.Audio25665.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * STATUS is taken from the current status field, so callers update it first. FILENAME and
     * PLAYLIST_ID are attached only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("fr.evdaro.quranmp3.Audio25665.PlaylistManager.broadcast.ERROR");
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
     * Reads the persisted status rather than the field, so it works from any context even with no
     * service instance alive. A completed request leaves its last status, such as SAVED or
     * EXPANDED, in place.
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
     * Gives UNKNOWN before any status has been stored. After that, valueOf maps the stored name
     * back to the constant that setStatus wrote with name().
     */
    private static PlaylistManagerStatus getStatus(ContextWrapper contextWrapper) {

        PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

        final SharedPreferences preferences =
                contextWrapper.getSharedPreferences("fr.evdaro.quranmp3.Audio25665.PlaylistManager", MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            String statusName =
                    preferences.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name());
            status = PlaylistManagerStatus.valueOf(statusName);
        }

        return status;
    }
}
