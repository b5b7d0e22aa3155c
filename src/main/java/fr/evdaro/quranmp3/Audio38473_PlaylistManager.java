/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Progress is kept in the status field and also
 * persisted to shared preferences, so the static is… helpers can read it without a running
 * instance. The last loaded or expanded playlist is kept in a static field: SAVE writes it out and
 * EXPAND reads it. CANCEL is caught in onStartCommand on the main thread, which is why the fields
 * it touches are volatile.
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

public class Audio38473_PlaylistManager extends IntentService {

	/**
	 * Loader for the current load or save, kept in a field so onStartCommand and onDestroy can
	 * mark it CANCELLED from another thread.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcaster;
	/**
	 * Set only by a CANCEL intent and never reset, so every later request this instance handles is
	 * treated as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
	 * broadcast report its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so it outlives the service instance; replaced after each successful load or
	 * expansion.
	 */
	private static Playlist currentPlaylist;

	public Audio38473_PlaylistManager() {
		super("Audio38473_PlaylistManager");
	}

	/**
	 * Sends a max age of 0, which makes loadPlaylist skip the staleness check.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("fr.evdaro.quranmp3.Audio38473.PlaylistManager.action.LOAD", null, context,
				Audio38473_PlaylistManager.class);
		intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
		return intent;
	}

	/**
	 * Returns null whenever the load is cancelled, fails, is missing or too old; each of these
	 * except a plain cancel records its own status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			long oldTimeMillis;
			PlaylistStatus playlistStatus;

			try {
				long nowTimeMillis = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// A cancel that is not a failure returns without changing the status, leaving the
				// LOADING set by onHandleIntent.
				if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
					if (playlistFile.hasFailed()) {
						playlistStatus = PlaylistStatus.ERROR_LOADING;
						setStatus(playlistStatus);
					}
					return playlist;
				}
				oldTimeMillis = playlistFile.timestamp;
				oldTimeMillis = nowTimeMillis - oldTimeMillis;
				// Age is now minus the file's timestamp. With timestamp 1000, now 5000 and maxAge
				// 3000, the age is 4000, so the result is STALE; a timestamp in the future
				// (negative age) is also STALE.
				if (maxAgeMillis > 0 && (oldTimeMillis < 0 || oldTimeMillis > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = playlistFile.getPlaylist(this);
				playlistStatus = PlaylistStatus.FRESH;
				setStatus(playlistStatus);
				// The audio service gets the playlist before the caller sends PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				playlistStatus = PlaylistStatus.NOT_FOUND;
				setStatus(playlistStatus);
			} catch (IOException e) {
				e.printStackTrace();
				playlistStatus = PlaylistStatus.ERROR_LOADING;
				setStatus(playlistStatus);
			}
		}
		return playlist;
	}

	/**
	 * Reads the persisted status, so it works from any component; with no stored value it answers
	 * UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"fr.evdaro.quranmp3.Audio38473.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return "fr.evdaro.quranmp3.Audio38473.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}


	/**
	 * A null playlist or a null or empty filename skips saving and goes straight to ERROR_SAVING
	 * with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && !"".equals(filename) && filename != null) {
			setStatus(PlaylistStatus.SAVING);
			// just use a simple PlaylistLoader to do the saving
			playlistFile = new Playlist.PlaylistLoader(playlist);
			try {
				if (playlistFile != null) {
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// notify that the playlist has been saved
					Intent completed = new Intent();
					completed.setAction("fr.evdaro.quranmp3.Audio38473.PlaylistManager.broadcast.PLAYLIST_SAVED");
					completed.addCategory(Intent.CATEGORY_DEFAULT);
					completed.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(completed);
				}
				// Only a successful save returns here; an IOException falls through to the error
				// status and broadcast below.
				return;
			} catch (IOException e) {
				// error saving the file
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so the static readers see the new status as soon as this
	 * returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// also store the playlist status in persistent storage for later
		SharedPreferences sharedPreferences = this.getSharedPreferences(
				"fr.evdaro.quranmp3.Audio38473.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status name, so callers set the error status first.
	 */
	private void broadcastError(String filename, String tag) {
		Intent error = new Intent();
		error.setAction("fr.evdaro.quranmp3.Audio38473.PlaylistManager.broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			error.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", filename);
		}
		if (tag != null) {
			// only expansion errors pass a playlist id
			error.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST_ID", tag);
		}
		broadcaster.sendBroadcast(error);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Like the two helpers below, it checks the persisted status rather than any live loader or
	 * expander.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is left running while a save is in progress, so a write is not cut off;
		// otherwise an active load or save is marked CANCELLED.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null) {
				if (playlistFile.isLoading()||playlistFile.isSaving()) {
					playlistFile.state = Playlist.PlaylistLoader.StorageState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("fr.evdaro.quranmp3.Audio38473.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is persisted before the filename check, so an empty request still passes
				// through LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME");
				// With no max-age extra, playlists older than one day (86400000 ms) count as
				// stale.
				final long maxAgeMillis = intent.getLongExtra(
						"fr.evdaro.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// The cancel check below runs even if loading succeeded, so a cancelled request
				// never reports PLAYLIST_LOADED.
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// check if the user has cancelled
				if (cancelled
						|| (playlistFile != null && playlistFile.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					if (playlist != null) {
						// The cached playlist is replaced before the broadcast goes out, so
						// receivers that call getCurrentPlaylist see the new one.
						Intent completed = new Intent();
						completed.setAction("fr.evdaro.quranmp3.Audio38473.PlaylistManager.broadcast.PLAYLIST_LOADED");
						completed.addCategory(Intent.CATEGORY_DEFAULT);
						// update the cached playlist
						currentPlaylist = playlist;
						completed.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", filename);
						completed
								.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcaster.sendBroadcast(completed);
					}
				} else {
					// send playlist not loaded broadcast
					Intent completed = new Intent();
					// The status extra tells receivers why: for example NOT_FOUND, STALE or
					// ERROR_LOADING.
					completed.setAction("fr.evdaro.quranmp3.Audio38473.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					completed.addCategory(Intent.CATEGORY_DEFAULT);
					completed.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.STATUS", status.name());
					completed.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(completed);
				}
			} else if ("fr.evdaro.quranmp3.Audio38473.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever is in the static cache, which may be null; savePlaylist then
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent
						.getStringExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			} else if ("fr.evdaro.quranmp3.Audio38473.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// This local shadows the static field; the static one is assigned explicitly
				// further down.
				Playlist currentPlaylist = getCurrentPlaylist();
				String id = currentPlaylist != null ? currentPlaylist.id
						: null;
				Playlist expandedPlaylist = null;
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					// Missing resource ids default to 0.
					int filesResId = intent.getIntExtra(
							"fr.evdaro.quranmp3.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra(
							"fr.evdaro.quranmp3.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra(
							"fr.evdaro.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra(
							"fr.evdaro.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent
							.getStringExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME");
					// Only an empty filename blocks saving here; a null filename passes, and
					// savePlaylist then reports ERROR_SAVING.
					boolean save = !"".equals(filename)
							&& intent.getBooleanExtra(
									"fr.evdaro.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Kept in the field so a CANCEL or onDestroy can stop it while expand
							// runs.
							expander = new Playlist.PlaylistExpander(
									currentPlaylist.id,
									currentPlaylist.title);
							if (expander != null) {
								String[] files = resources
										.getStringArray(filesResId);
								String[] titles = resources
										.getStringArray(titlesResId);
								String[] descriptions = resources
										.getStringArray(descriptionsResId);
								String[] trackTypes = resources
										.getStringArray(trackTypesResId);
								expander.author = currentPlaylist.author;
								expander.directory = currentPlaylist.directory;
								expander.description = currentPlaylist.description;
								expander.format = currentPlaylist.format;
								// The expander gets the file, title, description and track-type
								// arrays together with the metadata copied from the current
								// playlist.
								expandedPlaylist = expander.expand(
										files, titles, descriptions, trackTypes
										).getPlaylist();
							}
						}
					}
					// A cancel takes priority over a result; the id captured before expanding
					// identifies the playlist in the error.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (expandedPlaylist != null) {
						// The audio service is told first; then the cache is replaced and
						// PLAYLIST_EXPANDED is sent.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						// notify that the expansion has completed
						if (expandedPlaylist != null) {
							Intent completed = new Intent();
							completed
									.setAction("fr.evdaro.quranmp3.Audio38473.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							completed.addCategory(Intent.CATEGORY_DEFAULT);
							// update the cached playlist
							Audio38473_PlaylistManager.currentPlaylist = expandedPlaylist;
							completed.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST_ID",
									expandedPlaylist.id);
							broadcaster.sendBroadcast(completed);
						}
						// The save happens after the expanded broadcast, so receivers hear of the
						// expansion before the save result.
						if (save) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
			} else if ("fr.evdaro.quranmp3.Audio38473.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Runs on the main thread, so it can cancel the loader and expander while
			// onHandleIntent is still busy with them.
			if ("fr.evdaro.quranmp3.Audio38473.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				// also need to send this command to the current playlist loader
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.StorageState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
			    this.stopSelf();
			}
		}
		// CANCEL intents still go to super, so they are queued too and reach onHandleIntent, which
		// does nothing with them.
		return super.onStartCommand(intent, flags, startId);
	}

}
