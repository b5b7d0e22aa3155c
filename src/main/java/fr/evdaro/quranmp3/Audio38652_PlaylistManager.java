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

/** Loads, expands and saves audio playlists.
 */

public class Audio38652_PlaylistManager extends IntentService {
	static final String INTENT_ACTION_PREFIX = "fr.evdaro.quranmp3.Audio38652.PlaylistManager.";															//action prefix
	static final String ACTION_CANCEL_TASK = "fr.evdaro.quranmp3.Audio38652.PlaylistManager.action.CANCEL";				//cancel the running task
	private static final String ACTION_EXPAND_PLAYLIST = INTENT_ACTION_PREFIX + "action.EXPAND";								//expand a playlist from resource arrays of files, titles, descriptions and track types
	private static final String ACTION_LOAD_PLAYLIST = INTENT_ACTION_PREFIX + "action.LOAD";										//load a playlist
	private static final String ACTION_SAVE_PLAYLIST = INTENT_ACTION_PREFIX + "action.SAVE";										//save a playlist
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";		//broadcast sent when a playlist was not loaded
	private static final String BROADCAST_PLAYLIST_LOADED = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";					//broadcast sent when a playlist was loaded
	private static final String BROADCAST_PLAYLIST_EXPANDED = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";			//broadcast sent when a playlist was expanded
	private static final String BROADCAST_PLAYLIST_SAVED = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";					//broadcast sent when a playlist was saved
	private static final String BROADCAST_STATE_ERROR = INTENT_ACTION_PREFIX + "broadcast.ERROR";											//broadcast sent when playlist loading/expanding/saving failed
	
	private static final String EXTRA_KEY_PREFIX = "fr.evdaro.quranmp3.PlaylistManager.";									//prefix of the extra keys
	private static final String EXTRA_FILENAME = EXTRA_KEY_PREFIX + "extra.FILENAME";										//extra containing the name of the playlist file
	private static final String EXTRA_FILES_RES_ID = EXTRA_KEY_PREFIX + "extra.FILES_RES_ID";							//extra containing the resource id of the string array of files to load
	private static final String EXTRA_TITLES_RES_ID = EXTRA_KEY_PREFIX + "extra.TITLES_RES_ID";						//extra containing the resource id of the string array of titles corresponding to the files to load
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_KEY_PREFIX + "extra.DESCRIPTIONS_RES_ID";	//extra containing the resource id of the string array of descriptions corresponding to the files to load
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_KEY_PREFIX + "extra.TRACK_TYPES_RES_ID";			//extra containing the resource id of the string array of track types corresponding to the files to load
	/**
	 * Values of 0 or less skip the age check; a load intent carries no value here, so
	 * onHandleIntent falls back to 86400000 ms, which is one day.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_KEY_PREFIX + "extra.MAX_AGE_MILLISECS";				//extra containing the maximum age of the playlist in milliseconds: 0 or less => do not check last modified date 
	private static final String EXTRA_PLAYLIST_ID = EXTRA_KEY_PREFIX + "extra.PLAYLIST_ID";									//extra containing the playlist ID sent in the broadcasts
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_KEY_PREFIX + "extra.SAVE_AFTER_EXPANDING";//extra containing the flag indicating if the playlist must be saved after expanding
	private static final String EXTRA_STATUS = EXTRA_KEY_PREFIX + "extra.STATUS";												//extra containing the current audio playlist manager status
	private static final String PREFS_NAME = "fr.evdaro.quranmp3.Audio38652.PlaylistManager";								//name of the preferences file
	private static final String PREF_STATUS = "STATUS";																												//preference key for retrieving last status

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel the loader
	 * and expander while onHandleIntent is using them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;//playlist loader
	private volatile Playlist.PlaylistExpander expander;//playlist builder
	/**
	 * Static so the playlist outlives this service instance, which stops after each batch of
	 * intents; later expand and save intents read it from here.
	 */
	private static Playlist loadedPlaylist;//loaded playlist
	/**
	 * Once set this is never reset, so every intent this instance handles after a cancel ends as
	 * cancelled.
	 */
	private volatile boolean cancelled;//cancelled flag
	/**
	 * Kept in memory for broadcasts and mirrored to preferences by updateStatus so that getStatus
	 * can read it from other components.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;//current activity status
	private LocalBroadcastManager broadcastManager;//broadcast manager
	
	/** Service action constructor */
	public Audio38652_PlaylistManager() {
		super("Audio38652_PlaylistManager");
	}//public Audio38652_PlaylistManager
	
	/** Create the load playlist intent
	 * @param context the Context
	 * @param playlist_filename the name of the playlist file
	 * @return the load playlist intent
	 */
	static Intent createLoadIntent(Context context, String playlist_filename) {
		Intent intent;
		intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio38652_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlist_filename);
		// An explicit 0 disables the age check; without this extra the handler would apply its
		// one-day default.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);//no age check
		return intent;
	}//createLoadIntent
	
	/**
	 * Returns null when the playlist is cancelled, failed, stale, missing or unreadable; the
	 * status is set for each case except cancel.
	 */
	private Playlist loadPlaylist(String playlist_filename, long max_age_millisecs) {
		Playlist result;
		result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			long now;
			try {
				// The time is read before loading, so a slow load does not make the file look
				// older. A lastModified in the future gives a negative age, which also counts as
				// stale.
				now = System.currentTimeMillis();
				loader.load(this, playlist_filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					if (max_age_millisecs > 0) {
						long playlist_age;
						playlist_age = now - loader.lastModified;
						if (playlist_age < 0 || playlist_age > max_age_millisecs) {
							updateStatus(PlaylistStatus.STALE);
							return null;
						}//if
					}//if
					result = loader.build(this);
					updateStatus(PlaylistStatus.FRESH);
					// The service is notified before the loaded broadcast goes out in
					// onHandleIntent.
					AudioService.notifyPlaylistLoaded(result);
				} else if (loader.hasFailed()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}//if
			} catch (FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
				result = null;
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
				result = null;
			}//try
		}//if
		return result;
	}//loadPlaylist
	
	/** Retrieve last audio playlist manager status
	 * @param context ContextWrapper that will be used to access the application's preferences
	 * @return last audio playlist manager status
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result;
		result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs;
		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// valueOf throws if the stored name is not a constant of PlaylistStatus.
		if (prefs != null && prefs.contains(PREF_STATUS)) result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		return result;
	}//getStatus
	
	public static String getActionPrefix() {
		return INTENT_ACTION_PREFIX;
	}//getActionPrefix

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}//setLoadedPlaylist

	private void savePlaylist(Playlist playlist, String playlist_filename) {
		boolean success;
		success = false;
		// A null or empty name, or no playlist, ends up in the failure branch below, which sets
		// ERROR_SAVING and broadcasts an error.
		if (playlist != null && playlist_filename != null && !"".equals(playlist_filename)) {
			updateStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, playlist_filename);
					success = true;
					updateStatus(PlaylistStatus.SAVED);
					Intent intent;
					intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);//specify the broadcast message
					intent.addCategory(Intent.CATEGORY_DEFAULT);//add the category
					intent.putExtra(EXTRA_FILENAME, playlist_filename);//add audio playlist file name
					broadcastManager.sendBroadcast(intent);
				} catch (IOException e) {
					// Only the trace is printed here; success stays false, so the error status and
					// broadcast below still happen.
					e.printStackTrace();
				}//try
			}//if
		}//if
		if (!success) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlist_filename, null);
		}//if
	}//savePlaylist
	
	private void updateStatus(PlaylistStatus status) {
		SharedPreferences prefs;
		SharedPreferences.Editor prefs_editor;
		this.status = status;
		prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			prefs_editor = prefs.edit();
			if (prefs_editor != null) {
				prefs_editor.putString(PREF_STATUS, status.name());
				// commit writes synchronously, so the status is already in preferences when a
				// receiver calls getStatus after a broadcast.
				prefs_editor.commit();
			}//if
		}//if
	}//updateStatus
	
	private void broadcastError(String playlist_filename, String playlist_id) {
		Intent intent;
		intent = new Intent();
		intent.setAction(BROADCAST_STATE_ERROR);//specify the broadcast message
		intent.addCategory(Intent.CATEGORY_DEFAULT);//add the category
		// The status must be updated before this is called, since the current field value is what
		// gets sent.
		intent.putExtra(EXTRA_STATUS, status.name());//add current audio playlist manager status
		if (playlist_filename != null) intent.putExtra(EXTRA_FILENAME, playlist_filename);//add audio playlist file name
		if (playlist_id != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);//add audio playlist ID
		broadcastManager.sendBroadcast(intent);
	}//broadcastError

	/** Retrieve the currently loaded playlist
	 * @return the loaded playlist or null
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}//getLoadedPlaylist
	
	/** Indicate if an audio playlist is being expanded
	 * @param context ContextWrapper that will be used to access the application's preferences
	 * @return true if an audio playlist is currently being expanded
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}//isExpanding
	
	/** Indicate if an audio playlist is being loaded or expanded
	 * @param context ContextWrapper that will be used to access the application's preferences
	 * @return true if an audio playlist is currently being loaded or expanded
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status;
		status = getStatus(context);
		// EXPANDING counts as loading as well as saving, because expansion rebuilds the loaded
		// playlist and may save it afterwards.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}//isLoading
	
	/** Indicate if an audio playlist is being saved or expanded
	 * @param context ContextWrapper that will be used to access the application's preferences
	 * @return true if an audio playlist is currently being saved or expanded
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status;
		status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}//isSavingOrExpanding
	
	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);//retrieve a broadcast manager
	}//onCreate

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A save in progress is left running during destroy, so the playlist file is not left half
		// written; a cancel intent still stops it.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) loader.state = Playlist.PlaylistLoader.StorageState.CANCELLED;//cancel the running load or save
		if (expander != null && (expander.isRunning() || expander.isPending())) expander.cancel();//cancel the running expansion
		super.onDestroy();
	}//onDestroy

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action;
			action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {//load playlist
				Playlist playlist;
				updateStatus(PlaylistStatus.LOADING);
				String playlist_filename;
				playlist_filename = intent.getStringExtra(EXTRA_FILENAME);//retrieve audio playlist file name
				long max_age_millisecs;
				// Falls back to one day (86400000 ms) only when the extra is absent.
				max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);//retrieve audio playlist maximum age, one day by default
				if (playlist_filename != null && !"".equals(playlist_filename)) {
					playlist = loadPlaylist(playlist_filename, max_age_millisecs);
					// Cancellation is checked before the result, so a cancel that arrives during
					// load reports CANCELLED_LOADING even if a playlist was built.
					if (cancelled 
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlist_filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent intent2;
							intent2 = new Intent();
							intent2.setAction(BROADCAST_PLAYLIST_LOADED);//specify the broadcast message
							intent2.addCategory(Intent.CATEGORY_DEFAULT);//add the category
							loadedPlaylist = playlist;
							intent2.putExtra(EXTRA_FILENAME, playlist_filename);//add audio playlist file name
							intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);//add audio playlist ID
							broadcastManager.sendBroadcast(intent2);
						}//if
					} else {
						Intent intent2;
						intent2 = new Intent();
						intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);//specify the broadcast message
						intent2.addCategory(Intent.CATEGORY_DEFAULT);//add the category
						// The status is set by loadPlaylist; for example, STALE or NOT_FOUND lets
						// receivers tell an outdated file from a missing one.
						intent2.putExtra(EXTRA_STATUS, status.name());//add current audio playlist manager status
						intent2.putExtra(EXTRA_FILENAME, playlist_filename);//add audio playlist file name
						broadcastManager.sendBroadcast(intent2);
					}//if
				} else {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlist_filename, null);
				}//if
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {//expand the loaded playlist with the files, titles, descriptions and track types of the given resource arrays
				updateStatus(PlaylistStatus.EXPANDING);
				Playlist playlist;
				playlist = loadedPlaylist;
				if (playlist != null) {
					String playlist_id;
					playlist_id = playlist.id;
					int filesResId, titlesResId, descriptionsResId, TrackTypesResId;
					// A missing resource id defaults to 0; getStringArray then throws
					// Resources.NotFoundException.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					TrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String playlist_filename;
					playlist_filename = intent.getStringExtra(EXTRA_FILENAME);//retrieve audio playlist file name
					boolean save_after_expanding;
					// A null filename passes this check, but savePlaylist rejects it and reports
					// ERROR_SAVING.
					save_after_expanding = !"".equals(playlist_filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlist = null;
						return;
					} else if (playlist != null) {
						Resources res;
						res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								String[] files, titles, descriptions, TrackTypes;
								files = res.getStringArray(filesResId);
								titles = res.getStringArray(titlesResId);
								descriptions = res.getStringArray(descriptionsResId);
								TrackTypes = res.getStringArray(TrackTypesResId);
								expander.filesDir = playlist.filesDir;
								expander.descriptionsDir = playlist.descriptionsDir;
								expander.titlesDir = playlist.titlesDir;
								expander.trackTypesDir = playlist.trackTypesDir;
								// The expander takes the directories from the loaded playlist, so
								// the expanded playlist keeps the same storage locations.
								playlist = expander.expand(files, titles, descriptions, TrackTypes).build();
							} else {
								playlist = null;
							}//if
						} else {
							playlist = null;
						}//if
					}//if
					// Returns early, so neither EXPANDED nor a save happens after an expansion is
					// cancelled.
					if (expander != null && expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist_id);
						return;
					}//if
					if (playlist != null) {
						updateStatus(PlaylistStatus.EXPANDED);
						// This is called before loadedPlaylist is replaced below; the service
						// receives the expanded playlist.
						AudioService.notifyPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent intent2;
							intent2 = new Intent();
							intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);//specify the broadcast message
							intent2.addCategory(Intent.CATEGORY_DEFAULT);//add the category
							loadedPlaylist = playlist;
							intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);//add audio playlist ID
							broadcastManager.sendBroadcast(intent2);
						}//if
						// The save runs in the same intent after the expanded broadcast, so its
						// status overwrites EXPANDED.
						if (save_after_expanding) savePlaylist(playlist, playlist_filename);
					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist_id);
					}//if
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}//if
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {//save playlist
				updateStatus(PlaylistStatus.SAVING);
				String playlist_filename;
				playlist_filename = intent.getStringExtra(EXTRA_FILENAME);//retrieve audio playlist file name
				// The save always uses the static playlist, so a save intent does nothing useful
				// until a load or expand has set it.
				savePlaylist(loadedPlaylist, playlist_filename);
			}//if
		}//if
	}//onHandleIntent
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action;
			action = intent.getAction();
			if (ACTION_CANCEL_TASK.equals(action)) {//cancel the task being currently executed
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.StorageState.CANCELLED;//cancel the running load or save
				if (expander != null) expander.cancel();//cancel the running expansion
				// stopSelf ends the service after queued intents, and onDestroy then cancels
				// whatever is still running.
				stopSelf();
			}//if
		}//if
		return super.onStartCommand(intent, flags, startId);
	}
}//Audio38652_PlaylistManager
