/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * dispatched by action in onHandleIntent, while cancel requests are caught in onStartCommand on
 * the main thread so they reach work already running. Each step records a PlaylistStatus both in
 * the status field and in shared preferences, so the static helpers such as isLoading can query
 * progress from any ContextWrapper. Results go out as local broadcasts carrying the filename, the
 * playlist id or the status name. The current playlist sits in a static field shared across
 * service instances: a successful load or expansion replaces it, and expand and save read it, so
 * an expand needs a prior load or setLoadedPlaylist.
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

public class Audio38374_PlaylistManager extends IntentService
{
    /**
     * Action and broadcast names are built from getPrefix(), so changing that prefix changes every
     * action string and the preferences file name too; the extras use their own fixed prefix.
     */
    private static final String ACTION_PREFIX = getPrefix() + "action.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
    private static final String EXTRA_PREFIX = "fr.evdaro.quranmp3.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String BROADCAST_PREFIX = getPrefix() + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    // Prefix without its trailing dot
    static final String PREFS_NAME = getPrefix().substring(0, getPrefix().length() - 1);
    /**
     * Static so the playlist outlives each service instance; other code reaches it through
     * getLoadedPlaylist and setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * broadcastError and the not-loaded broadcast send its current name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request in onStartCommand and never cleared, so any later load or
     * expand handled by this instance ends as cancelled; save does not check it.
     */
    private volatile boolean cancelled;
    /**
     * Held in fields so onStartCommand and onDestroy can cancel the running loader or expander
     * from the main thread; savePlaylist reuses the loader field.
     */
    private volatile Playlist.PlaylistFile playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcastManager;

    public Audio38374_PlaylistManager()
    {
        super("Audio38374_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the freshness check in loadPlaylist, so the file is read whatever
     * its date.
     */
    static Intent createLoadIntent(Context context, String s)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio38374_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, s);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Opens file s and reads it only if its modification time is within l milliseconds of now, or
     * if l is zero or negative. Returns the playlist after setting FRESH and handing it to
     * AudioService; otherwise returns null with status STALE, NOT_FOUND or ERROR_LOADING, or with
     * the status left alone on a cancel.
     */
    private Playlist loadPlaylist(String s, long l)
    {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistFile();
        if(playlistLoader != null)
        {
            PlaylistStatus errorStatus;
            try
            {
                boolean flag = l <= 0L;
                // Now is taken before open, so the time spent opening does not count toward the
                // file's age.
                long l1 = System.currentTimeMillis();
                playlistLoader.open(this, s);
                // A cancel returns without touching the status, so the caller's cancel check
                // reports this outcome.
                if(playlistLoader.isCancelled() || playlistLoader.hasError())
                {
                    if(playlistLoader.hasError())
                        updateStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                // A positive maximum age rejects files that are older or dated in the future
                long l2 = l1 - playlistLoader.lastModified;
                // For example with l = 60000 and a file written 45000 ms before l1, l2 = 45000 and
                // the file is read; written 90000 ms before, l2 = 90000 and the result is STALE
                // with null returned.
                if(flag || l2 >= 0L && l2 <= l)
                {
                    playlist = playlistLoader.readPlaylist(this);
                    updateStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else
                {
                    updateStatus(PlaylistStatus.STALE);
                }
                return playlist;
            }
            catch(FileNotFoundException e)
            {
                errorStatus = PlaylistStatus.NOT_FOUND;
            }
            catch(IOException ioexception)
            {
                ioexception.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            updateStatus(errorStatus);
        }
        return playlist;
    }

    /**
     * Reads the status last committed by updateStatus in any instance, or UNKNOWN when none is
     * stored; valueOf expects an enum name, which is what updateStatus writes.
     */
    static PlaylistStatus readStatus(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(sharedpreferences != null && sharedpreferences.contains("STATUS"))
            playliststatus = PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return playliststatus;
    }

    public static String getPrefix()
    {
        return "fr.evdaro.quranmp3.Audio38374.PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    /**
     * Saves playlist to file s and broadcasts PLAYLIST_SAVED with the filename on success; a null
     * playlist, a null or empty name, or an IOException each end in ERROR_SAVING and an error
     * broadcast carrying s.
     */
    private void savePlaylist(Playlist playlist, String s)
    {
        boolean flag = true;
        if(playlist == null || s == null || "".equals(s))
            flag = false;
        if(flag)
        {
            // Set here as well as by ACTION_SAVE because the expand path calls this method
            // directly; while the status is SAVING, onDestroy leaves the loader running.
            updateStatus(PlaylistStatus.SAVING);
            // Stored in the shared loader field, which onStartCommand marks CANCELLED on a cancel
            // request.
            playlistLoader = new Playlist.PlaylistFile(playlist);
            if(playlistLoader == null)
                return;
            boolean flag1 = true;
            try
            {
                playlistLoader.save(this, s);
            }
            catch(IOException ioexception)
            {
                ioexception.printStackTrace();
                flag1 = false;
            }
            if(flag1)
            {
                updateStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra(EXTRA_FILENAME, s);
                broadcastManager.sendBroadcast(intent);
                return;
            }
        }
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(s, null);
    }

    /**
     * Sets the field first, then persists the name with commit, which writes synchronously, so
     * readStatus sees the new state as soon as this returns.
     */
    private void updateStatus(PlaylistStatus playliststatus)
    {
        status = playliststatus;
        SharedPreferences sharedpreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor;
        if(sharedpreferences != null)
        {
            editor = sharedpreferences.edit();
            if(editor != null)
            {
                editor.putString("STATUS", playliststatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The status sent is whatever updateStatus set last, so callers set the error status first;
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String s, String s1)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, status.name());
        if(s != null)
            intent.putExtra(EXTRA_FILENAME, s);
        if(s1 != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, s1);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextwrapper)
    {
        return readStatus(contextwrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextwrapper)
    {
        // EXPANDING also counts, and a successful expansion replaces the loaded playlist.
        PlaylistStatus playliststatus = readStatus(contextwrapper);
        return playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = readStatus(contextwrapper);
        // EXPANDING also counts, since an expand request can end in savePlaylist.
        return playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Needed before any request runs, since every result and error goes out through this local
        // broadcast manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // The loader is left alone while the status is SAVING; otherwise a pending or running load
        // is marked CANCELLED, and a pending or running expander is cancelled.
        if(status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
            playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null) {
            String s = intent.getAction();
            if (ACTION_LOAD.equals(s))
            {
                updateStatus(PlaylistStatus.LOADING);
                String s1 = intent.getStringExtra(EXTRA_FILENAME);
                // The default applies only when the extra is absent; createLoadIntent always puts
                // 0.
                long l = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 0x5265c00L);
                Playlist playlist1 = null;
                // A null or empty filename goes straight to ERROR_LOADING without opening
                // anything.
                if (s1 != null && !"".equals(s1)) {
                    playlist1 = loadPlaylist(s1, l);
                    // A cancel wins over whatever loadPlaylist returned, even a playlist it
                    // already read and handed to AudioService.
                    if (cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(s1, null);
                        return;
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(s1, null);
                    return;
                }
                if (playlist1 != null) {
                    Intent intent2 = new Intent();
                    intent2.setAction(BROADCAST_PLAYLIST_LOADED);
                    intent2.addCategory("android.intent.category.DEFAULT");
                    // Replaced before the broadcast so receivers calling getLoadedPlaylist see the
                    // new playlist.
                    loadedPlaylist = playlist1;
                    intent2.putExtra(EXTRA_FILENAME, s1);
                    intent2.putExtra(EXTRA_PLAYLIST_ID, playlist1.id);
                    broadcastManager.sendBroadcast(intent2);
                    return;
                } else {
                    // Null covers STALE, NOT_FOUND and ERROR_LOADING; the status name in the
                    // broadcast tells receivers which.
                    Intent intent1 = new Intent();
                    intent1.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    intent1.addCategory("android.intent.category.DEFAULT");
                    intent1.putExtra(EXTRA_STATUS, status.name());
                    intent1.putExtra(EXTRA_FILENAME, s1);
                    broadcastManager.sendBroadcast(intent1);
                    return;
                }
            }
            if (ACTION_EXPAND.equals(s)) {
                updateStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = loadedPlaylist;
                // Expansion works on the loaded playlist, so with none loaded it ends in
                // ERROR_EXPANDING.
                if (playlist == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String s2 = playlist.id;
                // Each extra is the resource id of a string array; the four arrays are read and
                // passed to addTracks together.
                int i = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int j = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int k = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int l1 = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String s4 = intent.getStringExtra(EXTRA_FILENAME);
                // Saving follows only when the flag is set and the filename is not empty; a
                // missing filename still passes this test and then fails in savePlaylist with
                // ERROR_SAVING.
                boolean flag = !"".equals(s4) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist playlist2 = null;
                String s5;
                // Checked once before building; a cancel during the build is seen through the
                // expander in the check below.
                if (cancelled) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    s5 = playlist.id;
                    broadcastError(null, s5);
                    return;
                } else if (playlist != null) {
                    Resources rsrc = getResources();
                    if (rsrc != null) {
                        String[] filenames;
                        String[] titles;
                        String[] descriptions;
                        String[] trackTypes;
                        // The expander starts from the loaded playlist's id and title and then
                        // gets its creator, annotation, info and image.
                        Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        // Published in the field before building so onStartCommand or onDestroy
                        // can cancel the build.
                        playlistExpander = playlistexpander;
                        if (playlistExpander != null) {
                            filenames = rsrc.getStringArray(i);
                            titles = rsrc.getStringArray(j);
                            descriptions = rsrc.getStringArray(k);
                            trackTypes = rsrc.getStringArray(l1);
                            playlistExpander.creator = playlist.creator;
                            playlistExpander.annotation = playlist.annotation;
                            playlistExpander.info = playlist.info;
                            playlistExpander.image = playlist.image;
                            playlist2 = playlistExpander.addTracks(filenames, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancelled expander ends as CANCELLED_EXPANDING; otherwise a null result, for
                // instance when getResources gave null, ends as ERROR_EXPANDING.
                if (playlistExpander == null || !playlistExpander.isCancelled()) {
                    if (playlist2 != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist2);
                        if (playlist2 != null) {
                            Intent intent3 = new Intent();
                            intent3.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intent3.addCategory("android.intent.category.DEFAULT");
                            loadedPlaylist = playlist2;
                            intent3.putExtra(EXTRA_PLAYLIST_ID, playlist2.id);
                            broadcastManager.sendBroadcast(intent3);
                        }
                        // Without the save flag the request ends here, after the expanded
                        // broadcast.
                        if (flag) {
                            savePlaylist(playlist2, s4);
                            return;
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, s2);
                        return;
                    }
                } else {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, s2);
                    return;
                }
            } else if (ACTION_SAVE.equals(s)) {
                updateStatus(PlaylistStatus.SAVING);
                // Saves whatever loadedPlaylist holds; a null playlist or missing filename makes
                // savePlaylist report ERROR_SAVING.
                Playlist playlist3 = loadedPlaylist;
                String s3 = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist3, s3);
                return;
            }
            ACTION_CANCEL.equals(s);
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches the
     * request the worker is handling now instead of waiting behind it. It sets the flag, cancels
     * the loader and expander, and stops the service, which then passes through onDestroy.
     */
    @Override
    public int onStartCommand(Intent intent, int i, int j)
    {
        if(intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if(playlistLoader != null)
                playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            if(playlistExpander != null)
                playlistExpander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, i, j);
    }
}
