package fr.evdaro.quranmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * {@link IntentService} that loads, expands and saves {@link Playlist}s in
 * the background, reporting the outcome through broadcasts and a status kept
 * in shared preferences.
 */
public class Audio25663_PlaylistManager extends IntentService {
	// Load, Save...
	public static final String		ACTION_LOAD						= "fr.evdaro.quranmp3.Audio25663.PlaylistManager.action.LOAD";
	/**
	 * Saves the {@link Playlist} given in {@link #EXTRA_PLAYLIST} to
	 * {@link #EXTRA_FILENAME}.
	 */
	public static final String		ACTION_SAVE						= "fr.evdaro.quranmp3.Audio25663.PlaylistManager.action.SAVE";
	/**
	 * Stops running work and the service itself; handled in onStartCommand() rather than queued
	 * behind other intents.
	 */
	public static final String		ACTION_CANCEL					= "fr.evdaro.quranmp3.Audio25663.PlaylistManager.action.CANCEL";
	// Playlist Builder...
	/**
	 * Builds a playlist from resource arrays with a {@link PlaylistBuilder}.
	 */
	public static final String		ACTION_EXPAND					= "fr.evdaro.quranmp3.Audio25663.PlaylistManager.action.EXPAND";

	// PlaylistBuilder arguments...
	// The resource id extras are used only by ACTION_EXPAND...
	/**
	 * {@link Playlist} to expand or save; also sent with the loaded and
	 * expanded broadcasts.
	 */
	public static final String		EXTRA_PLAYLIST					= "fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST";
	/**
	 * Resource Id of an array of file names
	 */
	public static final String		EXTRA_FILES_RES_ID				= "fr.evdaro.quranmp3.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * Resource Id of an array of track titles
	 */
	public static final String		EXTRA_TITLES_RES_ID				= "fr.evdaro.quranmp3.PlaylistManager.extra.TITLES_RES_ID";
	/**
	 * Resource Id of an array of track descriptions
	 */
	public static final String		EXTRA_DESCRIPTIONS_RES_ID		= "fr.evdaro.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/**
	 * Resource Id of an array of track types
	 */
	public static final String		EXTRA_TRACK_TYPES_RES_ID		= "fr.evdaro.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";

// Save/Load arguments...
	/**
	 * Maximum age of saved playlist data to accept it, in milliseconds
	 * (one day by default; 0 or less accepts any age)
	 */
	public static final String		EXTRA_MAX_AGE_MILLISECS			= "fr.evdaro.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Name of the file the playlist is loaded from or saved to
	 */
	public static final String		EXTRA_FILENAME					= "fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME";
	/**
	 * If set, {@link Audio25663_PlaylistManager} will save the {@link Playlist}
	 * to storage after expanding it.
	 */
	public static final String		EXTRA_SAVE_AFTER_EXPANDING		= "fr.evdaro.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

// Answers...
	// LOADED, SAVED
	public static final String		BROADCAST_PLAYLIST_LOADED		= "fr.evdaro.quranmp3.Audio25663.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String		BROADCAST_PLAYLIST_SAVED		= "fr.evdaro.quranmp3.Audio25663.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Broadcasted when no playlist could be loaded.
	 * {@link #EXTRA_STATUS} tells why, e.g. NOT_FOUND, STALE or
	 * ERROR_LOADING.
	 * @see #EXTRA_STATUS
	 */
	public static final String		BROADCAST_PLAYLIST_NOT_LOADED	= "fr.evdaro.quranmp3.Audio25663.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Name of the current status, sent with the not loaded and error
	 * broadcasts.
	 * @see #BROADCAST_PLAYLIST_NOT_LOADED
	 * @see #BROADCAST_ERROR
	 */
	public static final String		EXTRA_STATUS					= "fr.evdaro.quranmp3.PlaylistManager.extra.STATUS";
	public static final String		BROADCAST_PLAYLIST_EXPANDED		= "fr.evdaro.quranmp3.Audio25663.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String		BROADCAST_ERROR					= "fr.evdaro.quranmp3.Audio25663.PlaylistManager.broadcast.ERROR";

	/**
	 * The store being loaded or saved. Kept as a field so onDestroy() and ACTION_CANCEL can mark
	 * it cancelled from another thread.
	 */
	private volatile PlaylistStore	loader;
	private volatile PlaylistBuilder expander;
	/**
	 * Set once by ACTION_CANCEL and never reset, so every intent still queued in this service
	 * instance is treated as cancelled.
	 */
	private volatile boolean		cancelled;

	/**
	 * In-memory copy of the last status. setStatus() also writes it to shared preferences so other
	 * components can read it through getStatus().
	 */
	private volatile PlaylistStatus	status							= PlaylistStatus.UNKNOWN;

	public Audio25663_PlaylistManager() {
		super("Audio25663_PlaylistManager");
	}

	/**
	 * Returns the stored playlist, or null when loading was cancelled, failed, the file is missing
	 * or the data is too old. The status is set on each outcome except cancel reported by the
	 * store itself.
	 */
	private Playlist loadPlaylist(
			String filename,
			long maxAgeMillis) {
		Playlist result = null;

		loader = new PlaylistStore();
		if (loader != null) {
			try {
				// The time is taken before loading, so a slow load does not add to the measured
				// age.
				long now = System.currentTimeMillis();

				// Load Playlist meta data if exists...
				loader.load(this, filename);
				// Check whether loader did complete loading or not.
				if (loader.isCancelled())
					return result;
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return result;
				}

				long age = now - loader.timestamp;

				// Don't load expired/Stale playlist information.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					result = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			} catch (FileNotFoundException e) {
				// Must stay before the IOException catch, since FileNotFoundException is a
				// subclass and would otherwise be reported as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * A null playlist or a null or empty filename is reported as ERROR_SAVING without touching
	 * storage.
	 */
	private void savePlaylist(
			Playlist playlist,
			String filename)
	{
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces any previous store, so a later cancel or onDestroy() acts on this save.
			loader = new PlaylistStore(playlist);

			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent saved = new Intent();
					saved.setAction(BROADCAST_PLAYLIST_SAVED);
					saved.addCategory(Intent.CATEGORY_DEFAULT);
					saved.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(saved);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
				"fr.evdaro.quranmp3.Audio25663.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit() writes synchronously so the status is visible to getStatus() before the
				// following broadcast goes out.
				editor.commit();
			}
		}
	}

	/**
	 * The second argument is a playlist id, not a playlist. The error carries the current status
	 * name, so setStatus() must be called before this.
	 */
	private void broadcastError(
			String filename,
			String playlist) {
		Intent error = new Intent();
		error.setAction(BROADCAST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			error.putExtra(EXTRA_FILENAME, filename);
		if (playlist != null)
			error.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST_ID", playlist);
		sendBroadcast(error);
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading too, since an expand may end in a save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as saving, because an expand may end with savePlaylist().
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	private static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context
				.getSharedPreferences(
						"fr.evdaro.quranmp3.Audio25663.PlaylistManager",
						Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// Throws IllegalArgumentException if the stored name is not a PlaylistStatus constant.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is not cancelled.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isPending() || loader.isRunning())) {
			// Skipped while SAVING so that a partly written file is not abandoned when the service
			// stops.
			loader.state = TaskState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// LOAD Playlist meta data if file found.
					Playlist playlist = loadPlaylist(filename, maxAge);

					// Checks both the service flag and the store's own state, since a cancel may
					// arrive while loadPlaylist() is running.
					if (cancelled
							|| (loader != null && loader.isCancelled()
									|| (expander != null && expander.isCancelled())))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if (playlist != null) {
							if (playlist != null) {
								// Broadcast the loaded playlist.
								Intent loaded = new Intent();
								loaded.setAction(BROADCAST_PLAYLIST_LOADED);
								loaded.addCategory(Intent.CATEGORY_DEFAULT);
								loaded.putExtra(EXTRA_PLAYLIST, playlist);
								loaded.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(loaded);
							}
						} else {
							Intent not_loaded = new Intent();
							not_loaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							not_loaded.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status left by loadPlaylist(), such as NOT_FOUND, STALE
							// or ERROR_LOADING.
							not_loaded.putExtra(EXTRA_STATUS, status.name());
							not_loaded.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(not_loaded);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist pl = intent.getParcelableExtra(EXTRA_PLAYLIST);

				if (pl != null) {
					// Keep the id: pl is replaced by the expanded playlist below.
					String oldId = pl.getId();
					// A missing resource id defaults to 0, and getStringArray(0) throws
					// Resources.NotFoundException, so callers must supply all four ids.
					int files_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titles_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptions_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
							0);
					int types_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean save = false;
					// A null filename passes this test. savePlaylist() then rejects it and reports
					// ERROR_SAVING.
					if (!"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
						save = true;
					}

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.getId());
						pl = null;
						return;
					} else {
						Resources res = getResources();
						if (res == null) {
							pl = null;
						} else {
							expander = new PlaylistBuilder(pl.getId(), pl.getName());
							if (expander == null) {
								pl = null;
							} else {
								String[] files = res.getStringArray(files_id);
								String[] titles = res.getStringArray(titles_id);
								String[] descs = res
										.getStringArray(descriptions_id);
								String[] types = res.getStringArray(types_id);
								pl = expander.withMeta(pl.getMeta())
										.with(pl.getFolder()).with(pl.getExtension())
										.with(pl.getPosition())
										.withTracks(files, titles, descs, types)
										.build();
							}
						}
					}

					// Checked before pl, because a build cancelled midway must be reported as
					// cancelled rather than expanded or failed.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldId);
					} else if (pl != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if (pl != null) {
							// Broadcast the expanded playlist.
							Intent expanded = new Intent();
							expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expanded.addCategory(Intent.CATEGORY_DEFAULT);
							expanded.putExtra(EXTRA_PLAYLIST, pl);
							expanded.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST_ID", pl.getId());
						    sendBroadcast(expanded);
						}

						// Save to storage, if Intent tells us so...
						if (save) savePlaylist(pl, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				Playlist playlist = intent.getParcelableExtra(EXTRA_PLAYLIST);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand().
				;
			}
		}
	}

	@Override
	public int onStartCommand(
			Intent intent,
			int flags,
			int startId) {
		// On ACTION_CANCEL, cancel running work and stop.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = TaskState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Ends the service once cancel has been requested. The call still goes to super below,
			// so the intent is also queued to onHandleIntent(), where it does nothing.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
