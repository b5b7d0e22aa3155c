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
 * An {@link IntentService} subclass for loading, expanding and saving a
 * {@link Playlist} in the background.
 */
public class Audio38651_PlaylistManager extends IntentService {
	// Actions that this IntentService can perform
	private static final String ACTION_LOAD = "fr.evdaro.quranmp3.Audio38651.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "fr.evdaro.quranmp3.Audio38651.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "fr.evdaro.quranmp3.Audio38651.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "fr.evdaro.quranmp3.Audio38651.PlaylistManager.action.CANCEL";

	/**
	 * Base for every action string this service broadcasts; receivers can match on
	 * getActionPrefix(), which appends the trailing dot.
	 */
	private static final String ACTION_PREFIX = "fr.evdaro.quranmp3.Audio38651.PlaylistManager";
	public static String getActionPrefix() {
		return ACTION_PREFIX + ".";
	}

	/**
	 * Extra keys use a shorter prefix than the action strings, so they never start with
	 * getActionPrefix().
	 */
	private static final String EXTRA_FILENAME = "fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "fr.evdaro.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "fr.evdaro.quranmp3.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "fr.evdaro.quranmp3.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "fr.evdaro.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "fr.evdaro.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "fr.evdaro.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// For broadcasting results
	private static final String ACTION_BROADCAST = ACTION_PREFIX
			+ ".broadcast";
	private static final String ACTION_PLAYLIST_LOADED = ACTION_BROADCAST
			+ "." + "PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_BROADCAST
			+ "." + "PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = ACTION_BROADCAST + "."
			+ "PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_EXPANDED = ACTION_BROADCAST
			+ "." + "PLAYLIST_EXPANDED";

	// Internal state

	/** The current playlist */
	private static Playlist currentPlaylist = null;
	/** The object used to load a playlist */
	private volatile Playlist.PlaylistLoader loader;
	// The object used to expand a playlist
	private volatile Playlist.PlaylistExpander expander;
	// to broadcast to interested parties
	private LocalBroadcastManager broadcaster;
	// to ensure processing can safely be canceled
	private volatile boolean cancelled;
	// the current status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Status, also persisted in the shared preferences

	private void setStatus(final PlaylistStatus status) {
		// The field is set before persisting, so broadcastError() reads the new status even if the
		// preferences are unavailable.
		this.status = status;
		// The preferences file is named after ACTION_PREFIX, the same name getStatus() reads, so
		// other components can query the status without binding to the service.
		final SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(SPEKEY_STATUS, status.name());
				// commit() writes synchronously, so getStatus() called right after this returns
				// sees the new value.
				editor.commit();
			}
		}
	}

	private static final String SPEKEY_STATUS = "STATUS";
	/**
	 * Returns UNKNOWN when nothing was stored yet; valueOf() throws if the stored name matches no
	 * PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(
				ACTION_PREFIX, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(SPEKEY_STATUS)) {
			final String savedStatus = prefs.getString(SPEKEY_STATUS,
					PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(savedStatus);
		}
		return status;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(final ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	// Methods

	/** Generates an Intent to request playlist loading. */
	static Intent createLoadIntent(final Context context,
			final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio38651_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the age check in loadPlaylist(), so a load requested here
		// accepts a file of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads the given playlist file but only if it is reasonably recent
	 * (described by the second parameter, no limit if not positive).
	 * <p>
	 * In case of success the status is set to FRESH, a playlist that is too
	 * old sets STALE. In case of failure the status is set to NOT_FOUND or
	 * ERROR_LOADING.
	 * </p>
	 */
	private Playlist loadPlaylist(final String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		try {
			// Perform actual loading, then check the age of the stored
			// playlist.
			long start = System.currentTimeMillis();
			// Kept in a field so onStartCommand() and onDestroy() can cancel it while loading runs
			// on the worker thread.
			loader = new Playlist.PlaylistLoader();
			if (loader != null) {
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long loadtime = loader.timestamp;
					// Despite its name this is the file's age: now minus the stored timestamp. For
					// example, saved at 1000 and loaded at 6000 gives 5000 ms.
					long loadDuration_millisecs = start - loadtime;

					// Check age if required
					if ((maxAgeMillisecs <= 0)
							|| ((loadDuration_millisecs >= 0) && (loadDuration_millisecs <= maxAgeMillisecs))) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						// Stale playlists are dropped, so the caller sees null and broadcasts
						// NOT_LOADED.
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		}
		catch (FileNotFoundException e) {
			playlist = null;
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			playlist = null;
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Sets the current playlist to the given value. Intended package internal
	 * use only. No status update occurs and no playlist loading will be
	 * attempted.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns the current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	private void savePlaylist(final Playlist playlist, final String filename) {

		// An empty or null name, or a null playlist, is reported as ERROR_SAVING without touching
		// storage.
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);

		try {
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent intent = new Intent();
				intent.setAction(ACTION_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(intent);
			}
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}

	}

	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		// All failures share one action; receivers tell them apart by the STATUS extra.
		intent.setAction(ACTION_BROADCAST + "." + "ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);		
	}

	// Life cycle methods for the service

	public Audio38651_PlaylistManager() {
		super("Audio38651_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager
				.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not cancelled on destroy, so a partly written file is not left
		// behind.
		if ((status != PlaylistStatus.SAVING)
				&& (loader != null)
				&& (loader.isLoading() || loader
						.isSaving())) {
			loader.state = Playlist.PlaylistLoader.StorageState.CANCELLED;
		}
		if ((expander != null)
				&& (expander.isStarted() || expander
						.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		// CANCEL is handled here on the main thread because onHandleIntent() runs requests one at
		// a time; a cancel queued there would only run after the work it is meant to stop.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// This flag is never reset, so once set, later requests on the same service
				// instance report as cancelled.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.StorageState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	// Extra carrying the status in broadcasts
	private static final String EXTRA_STATUS = "fr.evdaro.quranmp3.PlaylistManager.extra.STATUS";

	/**
	 * Handles the given action.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				// The 24-hour default applies only when the extra is absent.
				final long loadMaxAgeMillisecs = intent
						.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
								24 * 3600 * 1000);// should not occur, it is
													// expected that the
													// EXTRA_MAX_AGE_MILLISECS
													// is always present.

				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				final Playlist result = loadPlaylist(filename,
						loadMaxAgeMillisecs);

				// If the load is to be canceled, don't broadcast success
				// (i.e. failsafe check)
				if ((!cancelled)
						&& (!((loader != null) && (loader.isCancelled())))
						&& (!((expander != null) && (expander.isCancelled())))) {
					if (result == null)// we suppose that this means an issue
										// with the given playlist
					{
						final Intent failureIntent = new Intent();
						failureIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						failureIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is whatever loadPlaylist() set, such as STALE, NOT_FOUND
						// or ERROR_LOADING.
						failureIntent.putExtra(EXTRA_STATUS, status.name());
						failureIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(failureIntent);
					} else {
						if (result != null) {
							final Intent localIntent = new Intent();
							localIntent.setAction(ACTION_PLAYLIST_LOADED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = result;
							localIntent.putExtra(EXTRA_FILENAME, filename);
							localIntent.putExtra(EXTRA_PLAYLIST_ID,
									result.id);
							broadcaster.sendBroadcast(localIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// The playlist is copied to a local first because the static field may be replaced
				// while expansion runs.
				final Playlist basePlaylist = currentPlaylist;
				if (basePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String expandedPlaylistId = basePlaylist.id;

				// A missing resource id defaults to 0, and getStringArray(0) throws
				// Resources.NotFoundException, so callers must supply all four ids.
				final int filesrid = intent
						.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesrid = intent
						.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descrsrid = intent
						.getIntExtra(
								EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int tracktypesrid = intent
						.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
								0);
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				// A null filename still passes this test; savePlaylist() then rejects it with
				// ERROR_SAVING.
				boolean save = (!"".equals(filename))
						&& intent
								.getBooleanExtra(
										EXTRA_SAVE_AFTER_EXPANDING,
										false);

				Playlist resultingPlaylist = null;

				// If the user cancelled at command time
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylist.id);
					return;
				} else {
					final Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(
								basePlaylist.id,
								basePlaylist.name);
						if (expander != null) {
							final String[] fileElements = resources
									.getStringArray(filesrid);
							final String[] titleElements = resources
									.getStringArray(titlesrid);
							final String[] descrElements = resources
									.getStringArray(descrsrid);
							final String[] trackTypeElements = resources
									.getStringArray(tracktypesrid);

							// Set attributess of the expander on the basis of
							// the base playlist
							expander.author = basePlaylist.author;
							expander.created = basePlaylist.created;
							expander.description = basePlaylist.description;
							expander.category = basePlaylist.category;

							// Expansion may take a while; it can be cancelled
							// from onStartCommand().
							resultingPlaylist = expander.expand(fileElements,
									titleElements, descrElements,
									trackTypeElements).build();
						}// expander != null
					}// resources != null
				}
				// Cancellation is checked before the result, so a playlist built just before a
				// cancel is discarded.
				if ((expander != null) && (expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, expandedPlaylistId);
				} else if (resultingPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// AudioService is notified with the expanded playlist before it replaces
					// currentPlaylist.
					AudioService.onPlaylistExpanded(resultingPlaylist);
					final Playlist result = resultingPlaylist;
					if (result != null) {
						final Intent localIntent = new Intent();
						localIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = resultingPlaylist;
						localIntent.putExtra(EXTRA_PLAYLIST_ID,
								result.id);
						broadcaster.sendBroadcast(localIntent);
					}

					// Saving according to the extras info
					if (save) {
						savePlaylist(resultingPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, expandedPlaylistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist() sets SAVING again after validating its arguments.
				setStatus(PlaylistStatus.SAVING);
				// Saving current playlist under the given name.
				savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}
}
