/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. A load reads a file header and rejects the
 * file as stale when it is too old; otherwise it reads the playlist into the static current
 * playlist. An expand rebuilds that current playlist from four string-array resources, and a save
 * writes it to a file. Each step records a PlaylistStatus in a volatile field and in private
 * shared preferences, so other components can poll it with readStatus. Cancel requests are handled
 * in onStartCommand, which flags the running loader or expander while onHandleIntent is still
 * busy.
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

public class Audio38655_PlaylistManager extends IntentService {

    // name of the shared preferences holding the status
    private static final String PKG = "fr.evdaro.quranmp3.Audio38655.PlaylistManager";

    private static final String ACTIONS_PREFIX = "fr.evdaro.quranmp3.Audio38655.PlaylistManager.action.";
    private static final String ACTION_LOAD = ACTIONS_PREFIX + "LOAD";
    private static final String ACTION_SAVE = ACTIONS_PREFIX + "SAVE";
    private static final String ACTION_CANCEL = ACTIONS_PREFIX + "CANCEL";
    private static final String ACTION_EXPAND = ACTIONS_PREFIX + "EXPAND";

    public static final String BROADCASTS_PREFIX = "fr.evdaro.quranmp3.Audio38655.PlaylistManager.broadcast.";
    public static final String BROADCAST_ERROR = BROADCASTS_PREFIX + "ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCASTS_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCASTS_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCASTS_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCASTS_PREFIX + "PLAYLIST_EXPANDED";

    private static final String EXTRAS_PREFIX = "fr.evdaro.quranmp3.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME = EXTRAS_PREFIX + "FILENAME";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRAS_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRAS_PREFIX + "STATUS";
    public static final String EXTRA_FILES_RES_ID = EXTRAS_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRAS_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRAS_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRAS_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE = EXTRAS_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = EXTRAS_PREFIX + "PLAYLIST_ID";

    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000, which fits in int arithmetic
     * before widening to long. It is used when a load intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE = 24 * 60 * 60 * 1000;

	/**
	 * Mirrors the last value written by setStatus, and broadcasts read it to report which state an
	 * operation ended in.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public static String getActionPrefix() { return PKG + "."; }

    /**
     * Volatile because the worker thread assigns loader and builder, while onStartCommand and
     * onDestroy read them on the main thread to cancel work in progress.
     */
    private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander builder;
    /**
     * Set only by a cancel request, and checked by onHandleIntent between steps.
     */
    private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives a single service instance. A later expand or save intent,
	 * or another class using the accessors, works on whatever the last load or expand stored here.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcaster;

    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Falls back to UNKNOWN when there are no preferences or no STATUS key. Otherwise the stored
	 * enum name is turned back into a constant, and a name that matches no constant makes valueOf
	 * throw.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {

        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences;

        preferences = cw.getSharedPreferences(PKG, Context.MODE_PRIVATE);
        if (preferences == null) return result;

        if (!preferences.contains("STATUS")) return result;

        result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return result;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * An expansion also counts as loading, so callers see a playlist in progress until the
     * expansion finishes.
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Static helper methods
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Callers that want the one-day default must build their own intent without the max-age
        // extra.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio38655_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // a max age of 0 disables the staleness check
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    public Audio38655_PlaylistManager() {
        super("Audio38655_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A loader is not cancelled while the status is SAVING, so a write in progress is left to
        // finish when the service is torn down. A read, or a write outside a save, is marked
        // cancelled instead.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
            loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if (builder != null && (builder.isRunning() || builder.isPending())) {
            builder.cancel();
        }

        super.onDestroy();

    }

    private void setStatus(PlaylistStatus st) {

        SharedPreferences preferences = null;
        SharedPreferences.Editor editor = null;

        // The field is set before the preferences, so broadcasts sent from this thread carry the
        // new state even when the preferences are unavailable.
        status = st;

        preferences = getSharedPreferences(PKG, Context.MODE_PRIVATE);
        if (preferences != null) {

            editor = preferences.edit();
            if (editor != null) {

                editor.putString("STATUS", st.name());
                // commit writes synchronously, so once setStatus returns, readStatus in another
                // component already sees the new value, before any broadcast that follows.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets a receiver tell which operation failed or was cancelled, for
        // example ERROR_SAVING versus CANCELLED_LOADING.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    private void savePlaylist(Playlist playlist, String filename) {

        Intent intent = null;

        // A null or empty filename, or no playlist (as with a SAVE before any load), ends as
        // ERROR_SAVING without touching storage.
        if (playlist == null || filename == null || "".equals(filename)) {

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Kept in the loader field so a cancel can reach it; onDestroy leaves it alone while the
        // status is SAVING.
        loader = new Playlist.PlaylistFile(playlist);
        if (loader == null) return;

        try {

            loader.write(this, filename);

            setStatus(PlaylistStatus.SAVED);

            intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(intent);

        } catch(IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    @Override
	protected void onHandleIntent(Intent intent) {

        String action = null;
        String filename = null;
        long maxAgeMillisecs;
        Playlist result = null;
        int filesArrayId = 0;
        int titlesArrayId = 0;
        int descriptionsArrayId = 0;
        int trackTypesArrayId = 0;
        boolean shouldSave = false;

        if (intent == null) {
            return;
        }

        action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {

            setStatus(PlaylistStatus.LOADING);

			filename = intent.getStringExtra(EXTRA_FILENAME);
			// An intent from createLoadIntent passes 0, so any file age is accepted. An intent
			// without the extra gets 86,400,000, so a file written 25 hours ago (age 90,000,000
			// ms) is reported STALE.
			maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE);

			if (filename == null || "".equals(filename)) {

                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

			result = loadPlaylist(filename, maxAgeMillisecs);
            // Checked after loading because a cancel may arrive mid-read. If the service flag, the
            // loader or the expander is cancelled, the outcome becomes CANCELLED_LOADING even when
            // a playlist was read.
            if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {

                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (result != null) {

				if (result != null) {

					Intent intInf = new Intent();
					intInf.setAction(BROADCAST_PLAYLIST_LOADED);
					intInf.addCategory(Intent.CATEGORY_DEFAULT);

					// Stored before broadcasting, so receivers that call getCurrentPlaylist get
					// the new playlist.
					currentPlaylist = result;
                    intInf.putExtra(EXTRA_FILENAME, filename);
                    intInf.putExtra(EXTRA_PLAYLIST_ID, result.id);

                    broadcaster.sendBroadcast(intInf);
				}
			}

            else {
                // A null result reaches here with the status already set by loadPlaylist to STALE,
                // NOT_FOUND or ERROR_LOADING, and that status is passed on in the extra.
                Intent intInf = new Intent();
                intInf.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                intInf.addCategory(Intent.CATEGORY_DEFAULT);
                intInf.putExtra(EXTRA_STATUS, status.name());
                intInf.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(intInf);
            }

		} else if (ACTION_EXPAND.equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);

            if (currentPlaylist == null) {

                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

			Resources res;

            // The four resource ids name string arrays, which are passed to addTracks in the order
            // files, titles, descriptions, track types.
            filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            filename = intent.getStringExtra(EXTRA_FILENAME);

            // A null filename passes this test, so with the flag set a save is attempted and
            // savePlaylist then reports ERROR_SAVING.
            shouldSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            // Captured before expansion replaces currentPlaylist, so error broadcasts name the
            // playlist that was being expanded.
            final String playlistId = currentPlaylist != null ? currentPlaylist.id : null;

            if (cancelled) {

                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            else if (currentPlaylist != null) {

                res = getResources();

                if (res != null) {

                    if(currentPlaylist != null) {

                        builder = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);

                        if(builder != null) {

                            String[] files = res.getStringArray(filesArrayId);
                            String[] titles = res.getStringArray(titlesArrayId);
                            String[] descriptions = res.getStringArray(descriptionsArrayId);
                            String[] trackTypes = res.getStringArray(trackTypesArrayId);

                            // Copying the index, position, repeat mode and shuffle mode carries
                            // the playback state over to the rebuilt playlist.
                            builder.currentIndex = currentPlaylist.currentIndex;
                            builder.currentPosition = currentPlaylist.currentPosition;
                            builder.repeatMode = currentPlaylist.repeatMode;
                            builder.shuffleMode = currentPlaylist.shuffleMode;

                            result = builder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
            }

            // A cancel during addTracks or build is reported as CANCELLED_EXPANDING, even when
            // build returned a playlist.
            if (builder != null && builder.isCancelled()) {

                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (result != null) {

                setStatus(PlaylistStatus.EXPANDED);

                // hand the playlist that was expanded to the AudioService
                AudioService.notifyPlaylistExpanded(result);

                if (result != null) {

                    Intent intInf = new Intent();
                    intInf.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    intInf.addCategory(Intent.CATEGORY_DEFAULT);

                    currentPlaylist = result;
                    intInf.putExtra(EXTRA_PLAYLIST_ID, result.id);

                    broadcaster.sendBroadcast(intInf);
                }

                // Saving after expanding replaces the EXPANDED status with SAVING and then SAVED
                // or ERROR_SAVING, and sends a second broadcast.
                if (shouldSave) {
                    savePlaylist(result, filename);
                }

            } else {

                // Reached when getResources returned null or build produced no playlist.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // SAVING is set here before savePlaylist checks its arguments, and savePlaylist sets
            // it again.
            setStatus(PlaylistStatus.SAVING);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);

        } else if (ACTION_CANCEL.equals(action)) {
            // handled in onStartCommand
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

		long fileAge;
		Playlist playlist = null;

        loader = new Playlist.PlaylistFile();

		if (loader != null) {

            try {

                long timeNow = System.currentTimeMillis(); // in UTC

                // Only the header is read first, so staleness can be judged from its timestamp
                // before the whole playlist is read. timeNow is taken before this read, so the age
                // is measured from the start of the request.
                loader.readHeader(this, filename);

                // A cancelled read returns null with the status still LOADING, and onHandleIntent
                // then reports it as cancelled.
                if(loader.isCancelled()) {
                    return null;
                }

                if(loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }

                // With a max age of 86,400,000 and a timestamp 3,600,000 ms before timeNow,
                // fileAge is 3,600,000 and the file passes as fresh.
                fileAge = timeNow - loader.timestamp;

                if (maxAgeMillisecs > 0) {

                    // a negative fileAge value means that the file's recorded date
                    // is in the future, which is treated as stale too
                    if (fileAge < 0 || fileAge > maxAgeMillisecs) {

                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }

                playlist = loader.readPlaylist(this);
                // AudioService is told about the playlist only after the status is FRESH.
                setStatus(PlaylistStatus.FRESH);

                AudioService.notifyPlaylistLoaded(playlist);

            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it is caught first to
                // report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

        String action = null;

        if (intent != null) {

            action = intent.getAction();

            // cancelling is done here, so that it reaches the work in progress
            if (ACTION_CANCEL.equals(action)) {

                // onStartCommand runs on the main thread before the intent is queued. A cancel
                // that waited for the worker would only be seen after the current load or
                // expansion had ended.
                cancelled = true;

                if(loader != null) {
                    loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }

                // stopSelf asks for the service to stop, which leads to onDestroy cancelling
                // anything still running.
                stopSelf();
            }
        }


		// This call still queues the CANCEL intent to onHandleIntent, where it has no effect.
		return super.onStartCommand(intent, flags, startId);
	}
}
