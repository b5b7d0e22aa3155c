/*
 * Runs playlist load, save and expand requests one at a time on a background worker thread. Each
 * outcome is reported by a broadcast, and the latest status is kept both in a field and in a
 * private SharedPreferences file. onHandleIntent dispatches on the action: LOAD goes through
 * loadPlaylist, SAVE through savePlaylist, and EXPAND builds a full playlist from four
 * string-array resources with a PlaylistBuilder, then may save it. CANCEL is handled in
 * onStartCommand on the main thread, which sets the shared volatile flag and cancels the current
 * store or builder. The static helpers read the persisted status without binding to the service.
 */
package fr.evdaro.quranmp3;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio25657_PlaylistManager extends IntentService {
    /* état et contenu de la playlist */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Store for the current read or write, replaced by each load and save so that a CANCEL from
     * onStartCommand or onDestroy reaches whichever operation is running.
     */
    private volatile PlaylistStore playlistFile;

    /* gestion de l'annulation */
    private volatile boolean cancelled;
    /**
     * Builder of the most recent EXPAND request, kept after the expansion ends, so onDestroy, a
     * CANCEL and the cancellation check of a later LOAD all see it.
     */
    private volatile PlaylistBuilder expander;

    public Audio25657_PlaylistManager() {
        // The name passed to super is used for the worker thread that runs onHandleIntent.
        super("Audio25657_PlaylistManager");
    }

    /**
     * Returns the stored playlist only if it was read without cancellation or failure and is no
     * older than allowedStaleness; every other outcome returns null and leaves the reason in the
     * status, while a cancelled read keeps LOADING for the caller to replace.
     */
    private Playlist loadPlaylist(String filename, long allowedStaleness) {
        Playlist playlist = null;
        // Assigned to the field before reading so that a CANCEL can mark this store while read is
        // still in progress.
        playlistFile = new PlaylistStore();

        if(playlistFile != null) {
            try {
                // The clock is sampled before the read, so time spent reading does not add to the
                // measured age.
                long now = System.currentTimeMillis();
                playlistFile.read(this, filename);
                if(!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    // With the default limit of 86400000 ms, a file stamped 25 hours ago gives
                    // staleness 90000000, which exceeds the limit, so the status becomes STALE and
                    // null is returned; a timestamp later than now gives a negative age and is
                    // also treated as stale.
                    long staleness = now - playlistFile.timestamp;
                    // A limit of zero or less turns the age check off, so any file read without
                    // failure is accepted.
                    if(allowedStaleness > 0
                            && (staleness < 0 || staleness > allowedStaleness)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if(playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch(FileNotFoundException F) { setStatus(PlaylistStatus.NOT_FOUND); }
            catch(IOException I) {
                I.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes list to filename and broadcasts PLAYLIST_SAVED; a null list, a null or empty
     * filename, or an IOException during the write all end in ERROR_SAVING and an ERROR broadcast
     * carrying the filename.
     */
    private void savePlaylist(Playlist list, String filename) {
        if(list != null && (filename != null && !"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);

            // from memory to file
            playlistFile = new PlaylistStore(list);
            if(playlistFile == null) return;

            try {
                playlistFile.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("fr.evdaro.quranmp3.Audio25657.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intent);
                // Returning here skips the shared error path below, which is reached only by
                // invalid input or a failed write.
                return;
            }
            catch(IOException I) { I.printStackTrace(); }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    // l'état est aussi persisté dans les SharedPreferences pour être relu par les activités
    private void setStatus(PlaylistStatus pStatus) {
        this.status = pStatus;
        // commit writes synchronously, so the stored status is already on disk when a following
        // broadcast is sent; the file name is specific to this class, so other managers keep a
        // separate status.
        SharedPreferences prefs = getSharedPreferences("fr.evdaro.quranmp3.Audio25657.PlaylistManager", MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", pStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends ERROR with the current status name, so setStatus must be called first; the filename
     * and playlist id extras are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("fr.evdaro.quranmp3.Audio25657.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.STATUS", status.name());
        if(filename != null) {
            intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", filename);
        }
        if(playlistId != null) {
            intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        sendBroadcast(intent);
    }

    /* méthodes permettant aux activités de re-synchroniser l'UI
       d'après le dernier état enregistré par le service
    */
    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus s = readStatus(ctx);
        return (s == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus s = readStatus(ctx);
        // EXPANDING counts as loading here and as saving in isSaving, so a UI polling either
        // helper treats an expansion as busy.
        return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus s = readStatus(ctx);
        // Also true for the SAVING that savePlaylist sets after an expansion with
        // SAVE_AFTER_EXPANDING.
        return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when no status was ever stored; a stored name matching no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    private static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences("fr.evdaro.quranmp3.Audio25657.PlaylistManager", MODE_PRIVATE);
        if(prefs != null && prefs.contains("STATUS")){
            s = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return s;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy () {
        // coupe une lecture ou une expansion éventuellement en cours
        if(status != PlaylistStatus.SAVING && (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))) {
            playlistFile.state = TaskState.CANCELLED;
        }
        // An expansion is cancelled whatever the status, since any save after it only starts once
        // expand has returned.
        if(expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one intent at a time in arrival order; a CANCEL that reaches
        // this queue has already been acted on in onStartCommand.
        if(intent!=null) {
            final String action = intent.getAction();

            if ("fr.evdaro.quranmp3.Audio25657.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME");
                // Without the extra the maximum age is one day in milliseconds; a value of 0 or
                // less disables the age check in loadPlaylist.
                long allowedStaleness = intent.getLongExtra("fr.evdaro.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L); // 24*60*60*1000, 1j
                // A missing or empty filename fails at once with ERROR_LOADING, before any store
                // is created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, allowedStaleness);
                // Cancellation is tested before the result, so a playlist read just before a
                // CANCEL is still reported as CANCELLED_LOADING.
                if (cancelled || (playlistFile!=null && playlistFile.isCancelled()) || (expander!=null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist == null) {
                    // A null result without cancellation sends PLAYLIST_NOT_LOADED, whose STATUS
                    // extra names the reason set by loadPlaylist, such as STALE or NOT_FOUND.
                    Intent broadcast = new Intent();
                    broadcast.setAction("fr.evdaro.quranmp3.Audio25657.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.STATUS", status.name());
                    broadcast.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcast);
                } else {
                    Intent broadcast = new Intent();
                    broadcast.setAction("fr.evdaro.quranmp3.Audio25657.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST", playlist);
                    broadcast.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcast);
                }
            }
            else if ("fr.evdaro.quranmp3.Audio25657.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist checks both extras itself, so they are passed on unchecked.
                Playlist playlist = (Playlist) intent.getParcelableExtra("fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST");
                String filename = intent.getStringExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            }
            else if ("fr.evdaro.quranmp3.Audio25657.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = (Playlist) intent.getParcelableExtra("fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST");
                // Without a playlist there is no id, so the ERROR broadcast carries neither id nor
                // filename.
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is kept now because playlist is reassigned below and may end up null,
                // while the error broadcasts still need it.
                String playlistId = playlist.getId();
                // Each resource id is 0 when its extra is missing.
                int filesResId        = intent.getIntExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId       = intent.getIntExtra("fr.evdaro.quranmp3.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("fr.evdaro.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId   = intent.getIntExtra("fr.evdaro.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename       = intent.getStringExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME");
                // Saving after expansion needs the SAVE_AFTER_EXPANDING flag and a non-empty
                // filename; a missing filename is null and passes this test, after which
                // savePlaylist reports ERROR_SAVING.
                boolean save = !"".equals(filename)
                        && intent.getBooleanExtra("fr.evdaro.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                String[] files = null, titles = null, descriptions = null, trackTypes = null;
                // This catches a CANCEL that arrived before this intent was processed.
                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.getId());
                    playlist = null;
                    return;
                }
                else if (playlist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The builder is published in the field before expand runs, so a CANCEL on
                        // the main thread can call cancel on it mid-expansion.
                        expander = new PlaylistBuilder(playlist.getId(), playlist.getTitle());
                        if (expander != null) {
                            // The four arrays go together to setTracks; the builder also receives
                            // the format, key, name and duration of the incoming playlist, and
                            // expand returns the resulting playlist.
                            files = res.getStringArray(filesResId);
                            titles = res.getStringArray(titlesResId);
                            descriptions = res.getStringArray(descriptionsResId);
                            trackTypes = res.getStringArray(trackTypesResId);

                            playlist = expander.setFormat(playlist.getFormat())
                                    .setKey(playlist.getKey())
                                    .setName(playlist.getName())
                                    .setDuration(playlist.getDuration())
                                    .setTracks(files, titles, descriptions, trackTypes)
                                    .expand();
                        }
                        else {
                            playlist = null;
                        }
                    }
                    else {
                        playlist = null;
                    }
                }

                // annulation reçue pendant l'expansion
                if( expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if(playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else {
                    // EXPANDED is set and broadcast before the optional save, so receivers get the
                    // expanded playlist even if the save then ends in ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("fr.evdaro.quranmp3.Audio25657.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST", playlist);
                        broadcast.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
                        sendBroadcast(broadcast);
                    }

                    // enregistrement après expansion si demandé
                    if (save) {
                        savePlaylist(playlist, filename);
                    }
                }
            }
            else if ("fr.evdaro.quranmp3.Audio25657.PlaylistManager.action.CANCEL".equals(action)) {
                // l'annulation est traitée dans onStartCommand()
            }
        }
    }

    // l'annulation est traitée ici, avant que l'Intent n'attende son tour dans la file
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            String action = intent.getAction();
            // This runs on the main thread while the worker may be busy, so the flag and the
            // cancel calls reach an operation already under way; the store is marked by setting
            // its state directly.
            if("fr.evdaro.quranmp3.Audio25657.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if(playlistFile!=null) {
                    playlistFile.state = TaskState.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }
                // stopSelf asks the service to stop, which leads to onDestroy and its own
                // cancellation of any pending or running task.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
