/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker thread
 * and reports their outcomes as local broadcasts. Each job records its progress as a
 * PlaylistStatus, both in a field and in private shared preferences, so the static query methods
 * can read it from any context without a service instance. A loaded or expanded playlist is
 * published through a static field, and later EXPAND and SAVE intents read that field, so a LOAD
 * (or setCurrentPlaylist) has to come first. A CANCEL intent is caught in onStartCommand, outside
 * the work queue, and stops the active loader or expander.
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

public class Audio38479_PlaylistManager extends IntentService {

	/**
	 * Holds the last value passed to setStatus. broadcastError copies its name into the ERROR
	 * broadcast, so setStatus must run before broadcastError. It is volatile because onDestroy
	 * reads it on the main thread while jobs run on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent in onStartCommand on the main thread and read by the worker thread;
	 * nothing in this class sets it back to false.
	 */
	private volatile boolean cancelled;
	/**
	 * Loader of the current load or save job, kept here so onStartCommand and onDestroy can mark
	 * it CANCELLED from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Expander of the current EXPAND job, kept here so onStartCommand and onDestroy can cancel it
	 * from the main thread.
	 */
	private volatile Playlist.PlaylistExpander expander;

	// The playlist being loaded or expanded is kept in a static field.
	private static Playlist currentPlaylist;

	/**
	 * Convenience method for creating a loading intent.
	 *
	 * @param context the context
	 * @param filename not null
	 * @return not null
	 */

	static Intent createLoadIntent(Context context, String filename) {

		// Actions use the prefix from getPackagePrefix, while extra keys use a separate fixed
		// prefix; both must match the strings onHandleIntent reads.
		Intent intent = new Intent(getPackagePrefix() + "action.LOAD", null,
				context, Audio38479_PlaylistManager.class);

		intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", filename);
		// 0 disables the maximum age check
		intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return intent;

	}

	/**
	 * @return the prefix of the actions and broadcasts of this service
	 */

	public static String getPackagePrefix() {

		return "fr.evdaro.quranmp3.Audio38479.PlaylistManager.";

	}

	/**
	 * Reads the last status saved in the shared preferences.
	 *
	 * @param context the context
	 * @return the status, not null
	 */

	static PlaylistStatus getStatus(ContextWrapper context) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Same preferences file and STATUS key that setStatus writes; when no value has been saved
		// the result stays UNKNOWN.
		SharedPreferences prefs = context.getSharedPreferences(
				"fr.evdaro.quranmp3.Audio38479.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS")) {

			// valueOf needs the stored string to be an exact PlaylistStatus name, and setStatus
			// stores status.name() to match.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", status
					.name()));

		}

		return status;

	}

	/**
	 * @param context the Context
	 * @return true if an expanding operation is currently being executed
	 */

	static boolean isExpanding(ContextWrapper context) {

		return getStatus(context) == PlaylistStatus.EXPANDING;

	}

	/**
	 * Package private getter.
	 *
	 * @return the currentPlaylist
	 */

	static Playlist getCurrentPlaylist() {

		return currentPlaylist;

	}

	/**
	 * @param context the context
	 * @return true if the PlaylistManager is either loading or expanding
	 */

	static boolean isLoadingOrExpanding(ContextWrapper context) {

		PlaylistStatus status = getStatus(context);

		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;

	}

	/**
	 * @param context the context
	 * @return true if the PlaylistManager is either expanding or saving
	 */

	static boolean isSavingOrExpanding(ContextWrapper context) {

		PlaylistStatus status = getStatus(context);

		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;

	}

	/**
	 * Helper setter.
	 *
	 * @param currentPlaylist the currentPlaylist to set
	 */

	static void setCurrentPlaylist(Playlist currentPlaylist) {

		Audio38479_PlaylistManager.currentPlaylist = currentPlaylist;

	}

	/**
	 * Obtained in onCreate; every broadcast of this service goes through it, so the broadcasts
	 * stay inside the app process.
	 */
	private LocalBroadcastManager localBroadcastManager;

	public Audio38479_PlaylistManager() {

		super("Audio38479_PlaylistManager");

	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Service#onCreate()
	 */

	@Override
	public void onCreate() {

		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.IntentService#onDestroy()
	 */

	@Override
	public void onDestroy() {

		// While the status is SAVING the loader is left running, so a save already in progress is
		// not interrupted; otherwise a loader that is loading or saving is marked CANCELLED.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isLoading() || loader.isSaving())) {

			loader.state = Playlist.PlaylistLoader.StorageState.CANCELLED;

		}

		if (expander != null && (expander.isReading() || expander.isExpanding())) {

			expander.cancel();

		}

		super.onDestroy();

	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */

	@Override
	protected void onHandleIntent(Intent intent) {

		// A null intent is ignored without touching the saved status.
		if (intent == null)
			return;

		final String action = intent.getAction();

		if ((getPackagePrefix() + "action.LOAD").equals(action)) {

			// The status becomes LOADING first, so isLoadingOrExpanding reports true for the whole
			// job, including the filename check.
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(
					"fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME");
			// Defaults to one day (1000 * 60 * 60 * 24 = 86,400,000 ms) when the extra is absent;
			// createLoadIntent passes 0, which loadPlaylist treats as no limit.
			final long maxAgeMillisecs = intent.getLongExtra(
					"fr.evdaro.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L * 60 * 60 * 24);

			if (filename == null || "".equals(filename)) {

				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;

			}

			Playlist playlist = null;

			playlist = loadPlaylist(filename, maxAgeMillisecs);

			// Cancellation takes priority over a loaded result: a CANCEL that arrives after
			// loadPlaylist returned a playlist still yields CANCELLED_LOADING and no
			// PLAYLIST_LOADED broadcast.
			if (cancelled
					|| loader != null && loader.isCancelled()
					|| expander != null && expander.isCancelled()) {

				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);

			} else if (playlist != null) {

				if (playlist != null) {

					// Notify clients that the playlist is loaded

					Intent localIntent = new Intent();

					localIntent.setAction(getPackagePrefix()
							+ "broadcast.PLAYLIST_LOADED");
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// Published before the broadcast so receivers that call getCurrentPlaylist see
					// the new playlist.
					currentPlaylist = playlist;

					localIntent.putExtra(
							"fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", filename);
					localIntent.putExtra(
							"fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST_ID",
							playlist.id);

					localBroadcastManager.sendBroadcast(localIntent);

				}

			} else {

				// Notify client if we failed to load a given playlist

				Intent localIntent = new Intent();
				localIntent.setAction(getPackagePrefix()
						+ "broadcast.PLAYLIST_NOT_LOADED");
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);

				// Tells receivers why loading failed, for example STALE for a file older than
				// maxAgeMillisecs or NOT_FOUND for a missing file.
				localIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.STATUS",
						status.name());
				localIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME",
						filename);

				localBroadcastManager.sendBroadcast(localIntent);

			}

		} else if ((getPackagePrefix() + "action.EXPAND").equals(action)) {

			setStatus(PlaylistStatus.EXPANDING);

			// Local snapshot of the static field, so a setCurrentPlaylist call from another thread
			// cannot change which playlist this job expands.
			final Playlist currentPlaylist = Audio38479_PlaylistManager.currentPlaylist;
			if (currentPlaylist == null) {

				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);

				return;

			}

			// Kept for the error broadcasts below, which report the id of the playlist that was to
			// be expanded.
			String playlistId = currentPlaylist.id;

			// Retrieve extras

			int filesResId = intent.getIntExtra(
					"fr.evdaro.quranmp3.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra(
					"fr.evdaro.quranmp3.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra(
					"fr.evdaro.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra(
					"fr.evdaro.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

			// The filename is only used when the expanded playlist is saved afterwards.
			String filename = intent.getStringExtra(
					"fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME");

			// An empty filename turns saving off outright; a null filename still lets the flag
			// through, and savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpanding = "".equals(filename) ? false : intent
					.getBooleanExtra(
							"fr.evdaro.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

			Playlist playlist = null;

			// Catches a CANCEL that arrived before the expander exists, before any resources are
			// read.
			if (cancelled) {

				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlaylist.id);
				return;

			} else if (currentPlaylist != null) {

				Resources res = getResources();

				if (res != null) {

					// Stored in the field before the long expand call so that CANCEL and onDestroy
					// can reach it while it runs.
					expander = new Playlist.PlaylistExpander(
							currentPlaylist.id, currentPlaylist.title);

					if (expander != null) {

						// Retrieve from resources

						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res
								.getStringArray(descriptionsResId);
						String[] trackTypes = res
								.getStringArray(trackTypesResId);

						// The expander also receives the current playlist's track, position,
						// repeat and shuffle settings along with the resource arrays.
						expander.currentTrack = currentPlaylist.currentTrack;
						expander.currentPosition = currentPlaylist.currentPosition;
						expander.repeatMode = currentPlaylist.repeatMode;
						expander.shuffleMode = currentPlaylist.shuffleMode;

						playlist = expander.expand(files, titles, descriptions,
								trackTypes).getResult();

					}

				}

			}

			// Checked before the result so that a cancelled expansion never replaces
			// currentPlaylist, even if expand returned a playlist.
			if (expander != null && expander.isCancelled()) {

				setStatus(PlaylistStatus.CANCELLED_EXPANDING);

				broadcastError(null, playlistId);

				return;

			} else if (playlist != null) {

				setStatus(PlaylistStatus.EXPANDED);

				// Notified with the expanded result, assigned to currentPlaylist just below.
				AudioService.onPlaylistExpanded(playlist);

				// Broadcast the current playlist

				if (playlist != null) {

					Intent localIntent = new Intent();

					localIntent.setAction(getPackagePrefix()
							+ "broadcast.PLAYLIST_EXPANDED");
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);

					Audio38479_PlaylistManager.currentPlaylist = playlist;

					localIntent.putExtra(
							"fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

					localBroadcastManager.sendBroadcast(localIntent);

				}

				// Save playlist if the user requested so

				if (saveAfterExpanding) {

					// Saves the expanded playlist; the status then moves from EXPANDED to SAVING
					// and on to SAVED or ERROR_SAVING.
					savePlaylist(playlist, filename);

				}

			} else {

				setStatus(PlaylistStatus.ERROR_EXPANDING);

				broadcastError(null, playlistId);

			}

		} else if ((getPackagePrefix() + "action.SAVE").equals(action)) {

			// savePlaylist sets SAVING again, or replaces it with ERROR_SAVING when there is no
			// current playlist or no filename.
			setStatus(PlaylistStatus.SAVING);

			String filename = intent.getStringExtra(
					"fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME");

			savePlaylist(
					Audio38479_PlaylistManager.getCurrentPlaylist(),
					filename);

		} else if ((getPackagePrefix() + "action.CANCEL").equals(action)) {

			// Handled in onStartCommand

		}

	}

	/**
	 * Persisted with commit(), which writes synchronously, so a getStatus call made right
	 * afterwards sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {

		this.status = status;

		// Save current status to be able to recover from it

		SharedPreferences prefs = getSharedPreferences(
				"fr.evdaro.quranmp3.Audio38479.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null) {

			SharedPreferences.Editor prefsEditor = prefs.edit();

			if (prefsEditor != null) {

				prefsEditor.putString("STATUS", status.name());

				prefsEditor.commit();

			}

		}

	}

	/**
	 * filename and playlistId are added only when non-null, so receivers must treat both extras as
	 * optional; the STATUS extra is always present.
	 */
	private void broadcastError(String filename, String playlistId) {

		// Notify clients of the error

		Intent localIntent = new Intent();
		localIntent.setAction(getPackagePrefix() + "broadcast.ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);

		localIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.STATUS", status.name());

		if (filename != null) {

			localIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME",
					filename);

		}

		if (playlistId != null) {

			localIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);

		}

		localBroadcastManager.sendBroadcast(localIntent);

	}

	private void savePlaylist(Playlist playlist, String filename) {

		// Rejects the job before touching storage. An empty filename is still added to the ERROR
		// broadcast, while a null one is left out.
		if (playlist == null || filename == null || "".equals(filename)) {

			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);

			return;

		}

		setStatus(PlaylistStatus.SAVING);

		// Stored in the field so that onStartCommand and onDestroy can see it; onDestroy leaves it
		// alone while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);

		if (loader == null) {

			return;

		}

		try {

			loader.save(this, filename);

			// SAVED and the PLAYLIST_SAVED broadcast happen only when save returns without an
			// IOException.
			setStatus(PlaylistStatus.SAVED);

			Intent localIntent = new Intent();

			localIntent.setAction(getPackagePrefix()
					+ "broadcast.PLAYLIST_SAVED");
			localIntent.addCategory(Intent.CATEGORY_DEFAULT);

			localIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME",
					filename);

			localBroadcastManager.sendBroadcast(localIntent);

		} catch (IOException e) {

			e.printStackTrace();

			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(filename, null);

		}

	}

	/**
	 * Loads the playlist with the given filename.
	 *
	 * @param filename the filename of the playlist
	 * @param maxAgeMillisecs the maximum age of the saved playlist, 0 or less for no limit
	 * @return the playlist, or null if it could not be loaded or is stale
	 */

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader == null) {

			return playlist;

		}

		try {

			// The time is taken before load, so the age is measured from when loading started
			// rather than when it finished.
			long currentTimeMillis = System.currentTimeMillis();

			loader.load(this, filename);

			// A load that is cancelled but has not failed returns null without changing the
			// status; onHandleIntent then sees loader.isCancelled and reports CANCELLED_LOADING.
			if (loader.isCancelled() || loader.hasFailed()) {

				if (loader.hasFailed()) {

					setStatus(PlaylistStatus.ERROR_LOADING);

				}

				return playlist;

			}

			long playlistAgeMillis = currentTimeMillis - loader.timestamp;

			// Example: with maxAgeMillisecs 86,400,000 and a file saved two hours ago, the age is
			// 7,200,000, which is within the limit, so the status is FRESH. A timestamp in the
			// future gives a negative age and counts as STALE unless the limit is 0 or less.
			if (maxAgeMillisecs <= 0 || (playlistAgeMillis >= 0L && playlistAgeMillis <= maxAgeMillisecs)) {

				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

				AudioService.onPlaylistLoaded(playlist);

			} else {

				setStatus(PlaylistStatus.STALE);

			}

		} catch (FileNotFoundException e) {

			// FileNotFoundException is caught before its superclass IOException, so a missing file
			// is reported as NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);

		} catch (IOException e) {

			e.printStackTrace();

			setStatus(PlaylistStatus.ERROR_LOADING);

		}

		return playlist;

	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// onStartCommand runs on the main thread before the intent joins the worker queue, so a
		// CANCEL takes effect while an earlier job is still running instead of waiting behind it.
		if (intent != null
				&& (getPackagePrefix() + "action.CANCEL").equals(intent
				.getAction())) {

			cancelled = true;

			// Interrupt running i/o

			if (loader != null) {

				loader.state = Playlist.PlaylistLoader.StorageState.CANCELLED;

			}

			if (expander != null) {

				expander.cancel();

			}

			this.stopSelf();

		}

		// The CANCEL intent still goes to super and is queued, but onHandleIntent does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);

	}

}
