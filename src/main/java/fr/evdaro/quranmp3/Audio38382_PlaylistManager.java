/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread and
 * reports each outcome through app-local broadcasts. A load reads a playlist file and rejects it
 * when it is older than a maximum age. On success the playlist becomes the static current
 * playlist. An expand builds a larger playlist from that current one using four string-array
 * resources, replaces it, and may then save it, while a save writes the current playlist to a
 * named file. Each step records a status in the instance and in shared preferences, so the static
 * query helpers can report progress without a service instance. Cancel requests act as they
 * arrive, ahead of queued work, by cancelling the active loader or expander.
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
 * IntentService hands queued intents to onHandleIntent one at a time on its worker thread, while
 * onStartCommand and onDestroy run on the main thread; the volatile fields below are what those
 * two threads share.
 */
public class Audio38382_PlaylistManager extends IntentService {

	/**
	 * An {@link IntentService} subclass for handling asynchronous task requests
	 * in a service on a separate handler thread.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Each action and broadcast name is the shared prefix plus a suffix, e.g.
	 * "fr.evdaro.quranmp3.Audio38382.PlaylistManager." + "action.LOAD"; receivers must match these
	 * exact strings.
	 */
	private static final String LOAD_PLAYLIST_ACTION = getActionPrefix()
			+ "action.LOAD";
	private static final String EXPAND_PLAYLIST_ACTION = getActionPrefix()
			+ "action.EXPAND";
	private static final String SAVE_PLAYLIST_ACTION = getActionPrefix()
			+ "action.SAVE";
	/**
	 * The cancel action is acted on in onStartCommand before it is queued; onHandleIntent does
	 * nothing with it.
	 */
	private static final String CANCEL_PLAYLIST_ACTION = getActionPrefix()
			+ "action.CANCEL";

	// Broadcast actions
	private static final String PLAYLIST_LOADED_BCAST = getActionPrefix()
			+ "broadcast.PLAYLIST_LOADED";
	/**
	 * Sent when a load ends without a playlist; its status extra tells why, e.g. STALE for a file
	 * older than the allowed age.
	 */
	private static final String PLAYLIST_NOT_LOADED_BCAST = getActionPrefix()
			+ "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_BCAST = getActionPrefix()
			+ "broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED_BCAST = getActionPrefix()
			+ "broadcast.PLAYLIST_SAVED";
	/**
	 * Carries the status name, plus the filename or playlist id when they are known.
	 */
	private static final String ERROR_BCAST = getActionPrefix()
			+ "broadcast.ERROR";

	// Extra: full path name of a playlist file
	public static final String EXTRA_FILENAME = "fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME";

	// Extra: max age in milliseconds
	private static final String EXTRA_MAX_AGE_MILLISECS = "fr.evdaro.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// Extra: To specify if the playlist should be saved after expanding.
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "fr.evdaro.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Extra: Id of an array of files in res.values.
	private static final String EXTRA_FILES_RES_ID = "fr.evdaro.quranmp3.PlaylistManager.extra.FILES_RES_ID";

	// Extra: Id of an array of titles in res.values.
	private static final String EXTRA_TITLES_RES_ID = "fr.evdaro.quranmp3.PlaylistManager.extra.TITLES_RES_ID";

	// Extra: Id of an array of descriptions in res.values.
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "fr.evdaro.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	// Extra: Id of an array of track types in res.values.
	private static final String EXTRA_TRACK_TYPES_RES_ID = "fr.evdaro.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	// Extra: Current status.
	private static final String EXTRA_STATUS = "fr.evdaro.quranmp3.PlaylistManager.extra.STATUS";

	// Extra: Playlist id.
	private static final String EXTRA_PLAYLIST_ID = "fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST_ID";

	// preferences
	private static final String PLAYLIST_SHARED_PREFS = "fr.evdaro.quranmp3.Audio38382.PlaylistManager";

	// preferences fields
	private static final String STATUS_FIELD_NAME = "STATUS";

	/**
	 * Last status set, written on the worker thread through setStatus and read by onDestroy on the
	 * main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by a cancel request and checked by the worker between the steps of a
	 * load or expand.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Loader of the latest load or save, kept so a cancel or onDestroy can mark it CANCELLED while
	 * it runs.
	 */
	private volatile Playlist.PlaylistFile fileLoader;
	/**
	 * Expander of the latest expand request, kept so a cancel or onDestroy can cancel it
	 * mid-build.
	 */
	private volatile Playlist.PlaylistExpander expander;

	public Audio38382_PlaylistManager() {
		super("Audio38382_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// All outcome broadcasts go through this app-local manager, so only receivers registered
		// with the same manager get them.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish when the service is destroyed, but a load is marked
		// cancelled; the expander is cancelled in either case.
		if (status != PlaylistStatus.SAVING) {
			if (fileLoader != null && (fileLoader.isLoading() || fileLoader.isSaving())) {
				fileLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isStarted() || expander.isExpanding())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flag, int startId) {
		// A cancel request stops the running load or expansion right away.
		if (intent != null
				&& CANCEL_PLAYLIST_ACTION.equals(intent.getAction())) {
			// This runs on the main thread, so it reaches a load or expand the worker is still
			// running; onHandleIntent checks the flag and the CANCELLED states afterwards.
			cancelled = true;
			if (fileLoader != null) {
				fileLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			this.stopSelf();
		}
		// The intent still goes to the base class, which queues it for onHandleIntent, where the
		// cancel branch is empty.
		return super.onStartCommand(intent, flag, startId);
	}

	/**
	 * Creates a PlaylistManager intent to load a playlist. The status of the
	 * operation will be broadcasted.
	 * 
	 * @see #ERROR_BCAST
	 * @see #PLAYLIST_LOADED_BCAST
	 * @see #PLAYLIST_NOT_LOADED_BCAST
	 * 
	 * @param [in] context
	 *            App context
	 * @param [in] filename
	 *            Full path name of the 1st. file of the source to read the
	 *            playlist from.
	 * @return Intent created
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// An explicit intent carrying the load action, so onHandleIntent takes the load branch.
		Intent intent = new Intent(LOAD_PLAYLIST_ACTION, null, context,
				Audio38382_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the age check.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Load a playlist from the filename.
	 * 
	 * @param [in] filename
	 *            Full path name of the 1st. file of the source to read the
	 *            playlist from.
	 * @param [in] maxAgeMillisecs
	 *            Maximum age in milliseconds of the playlist to load.
	 * @return Playlist The playlist if a not expired one was loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		this.fileLoader = new Playlist.PlaylistFile();
		if (this.fileLoader != null) {
			try {
				// The time is taken before loading, so age is measured from when the request
				// started, not after a slow read.
				long now = System.currentTimeMillis();
				this.fileLoader.load(this, filename);
				if (fileLoader.isCancelled() || fileLoader.hasFailed()) {
					// Nothing was loaded; no playlist to return.
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					// Example: with a max age of 86400000 and a timestamp 90000000 ms before now,
					// age is 90000000, above the limit, so the status becomes STALE and null is
					// returned; a timestamp later than now gives a negative age, also STALE.
					long age = now - fileLoader.timestamp;

					if (maxAgeMillisecs > 0
							&& (age < 0 || age > maxAgeMillisecs)) {
						// The playlist loaded is too old.
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = fileLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist here, before onHandleIntent checks for
						// cancellation and makes it current.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND; this catch must precede the IOException
				// one, since FileNotFoundException is a subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the status persisted by setStatus, giving UNKNOWN when none was written; a stored name
	 * not in PlaylistStatus makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(android.content.ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(
				PLAYLIST_SHARED_PREFS, MODE_PRIVATE);
		if (settings != null && settings.contains(STATUS_FIELD_NAME)) {
			status = PlaylistStatus.valueOf(settings.getString(
					STATUS_FIELD_NAME, "" + PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return "fr.evdaro.quranmp3.Audio38382" + ".PlaylistManager.";
	}

	/**
	 * Replaces the static playlist that expand and save requests start from.
	 */
	static void setCurrentPlaylist(Playlist playList) {
		Audio38382_PlaylistManager.currentPlaylist = playList;
	}

	/**
	 * Writes the playlist through a new PlaylistFile and broadcasts PLAYLIST_SAVED with the
	 * filename; null or empty inputs, or a write that throws, end in ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// SAVING is set before the write begins so onDestroy leaves this loader running.
		setStatus(PlaylistStatus.SAVING);
		this.fileLoader = new Playlist.PlaylistFile(playlist);
		if (this.fileLoader != null) {
			try {
				this.fileLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(PLAYLIST_SAVED_BCAST);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);

				broadcastManager.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}

	}

	/**
	 * Updates the in-memory status and persists its enum name; commit blocks until written, so
	 * readStatus elsewhere sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// write status to preferences
		SharedPreferences settings = getSharedPreferences(
				PLAYLIST_SHARED_PREFS, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(STATUS_FIELD_NAME, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The broadcast carries the current status name, so callers set the status first; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlist_id) {
		Intent intent = new Intent();
		intent.setAction(ERROR_BCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlist_id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			// Requests run strictly one after another here, so load, expand and save never
			// overlap; only a cancel reaches them concurrently.
			final String action = intent.getAction();

			if (LOAD_PLAYLIST_ACTION.equals(action)) {
				// LOADING is recorded before the filename is checked, so isLoading is true for the
				// whole request.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is 86400000 ms, one day; intents from
				// createLoadIntent always carry 0, turning the check off.
				final long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 86400000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist loaded = loadPlaylist(filename, maxAgeMillisecs);

				// Cancellation wins over the result: even a playlist that loaded is dropped and
				// the current playlist is left unchanged.
				if (cancelled
						|| (fileLoader != null && fileLoader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (loaded == null) {
					// the playlist was not loaded; the status tells why.
					Intent intentLoaded = new Intent();
					intentLoaded.setAction(PLAYLIST_NOT_LOADED_BCAST);
					intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					intentLoaded.putExtra(EXTRA_STATUS, status.name());
					intentLoaded.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intentLoaded);
					return;
				}
				if (loaded != null) {
					Intent intentLoaded = new Intent();
					intentLoaded.setAction(PLAYLIST_LOADED_BCAST);
					intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					// The current playlist is set before the broadcast so receivers calling
					// getCurrentPlaylist see the new one.
					currentPlaylist = loaded;
					intentLoaded.putExtra(EXTRA_FILENAME, filename);
					intentLoaded.putExtra(EXTRA_PLAYLIST_ID,
							loaded.playlistId);
					broadcastManager.sendBroadcast(intentLoaded);
				}
			} else if (EXPAND_PLAYLIST_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the static current playlist, so a load or
				// setCurrentPlaylist must set it first; if it is null the request ends in
				// ERROR_EXPANDING with no id.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					Playlist expanded = null;
					String playlist_id = playlist.playlistId;
					// Each array id is 0 when its extra is missing; the four arrays are later read
					// and passed to addTracks together.
					int fileNamesArrayResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					int titlesArrayResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					int descriptionsArrayResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesArrayResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String playListFilename = intent
							.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null filename passes this check, so the save flag is read and savePlaylist
					// later reports ERROR_SAVING; only an empty name skips saving.
					if (!"".equals(playListFilename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					// A cancel that came before expansion began ends the request here, tagged with
					// the base playlist id.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.playlistId);
						return;
					} else if (playlist != null) {
						Resources resources = this.getResources();

						if (resources != null) {
							this.expander = new Playlist.PlaylistExpander(
									playlist.playlistId, playlist.locationUrl);
							if (this.expander != null) {
								String[] fileNames = resources
										.getStringArray(fileNamesArrayResId);
								String[] titles = resources
										.getStringArray(titlesArrayResId);
								String[] descriptions = resources
										.getStringArray(descriptionsArrayResId);
								String[] trackTypes = resources
										.getStringArray(trackTypesArrayResId);

								// The base playlist's folder, locale, language code and user agent
								// are copied onto the expander before build.
								this.expander.folderName = playlist.folderName;
								this.expander.locale = playlist.locale;
								this.expander.languageCode = playlist.languageCode;
								this.expander.userAgent = playlist.userAgent;
								expanded = this.expander
										.addTracks(fileNames, titles,
												descriptions, trackTypes)
										.build();
							}
						}

					}

					// A cancel during addTracks or build leaves the expander cancelled; that is
					// checked before the result is used.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist_id);
						return;
					}

					if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The service is notified with the expanded playlist before
						// currentPlaylist is replaced by the expanded one.
						AudioService.onPlaylistExpanded(expanded);
						Intent intentExpanded = new Intent();
						intentExpanded.setAction(PLAYLIST_EXPANDED_BCAST);
						intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expanded;
						intentExpanded.putExtra(EXTRA_PLAYLIST_ID,
								expanded.playlistId);
						broadcastManager.sendBroadcast(intentExpanded);
						// Saving follows the EXPANDED broadcast, so receivers hear of the
						// expansion first; a failed save then sends its own error broadcast with
						// ERROR_SAVING.
						if (saveAfterExpanding) {
							this.savePlaylist(expanded, playListFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist_id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (SAVE_PLAYLIST_ACTION.equals(action)) {
				// SAVING is set before savePlaylist checks its inputs, so invalid ones still pass
				// through SAVING on the way to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (CANCEL_PLAYLIST_ACTION.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	
	/**
	 * These helpers read the persisted status, so they work from any component with no running
	 * service; they show the last step recorded, which may be from an earlier request.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here as well.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

}
