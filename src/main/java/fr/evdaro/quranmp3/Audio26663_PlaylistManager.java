package fr.evdaro.quranmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A Service that manages playlists (load from/save to file, expand/build from resources, etc.)
 * 
 * Uses PlaylistStore and PlaylistBuilder.
 * 
 * @see IntentService
 * @see PlaylistStore
 * @see PlaylistBuilder
 */
public class Audio26663_PlaylistManager extends IntentService {

	/**
	 * Written on the worker thread and read from the main thread in onStartCommand() and
	 * onDestroy(), hence volatile; it holds whichever store ran last.
	 */
	private volatile PlaylistStore loader;
	private volatile PlaylistBuilder expander;
	/**
	 * Set only by a CANCEL intent and never reset, so later LOAD or EXPAND intents on this
	 * instance report as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Default constructor, naming the worker thread
	 */
	public Audio26663_PlaylistManager() {
		super("Audio26663_PlaylistManager");
	}
	
	/**
	 * Method for loading a Playlist
	 * @param filename
	 * @param maxAge maximum allowed age in milliseconds, 0 or less for no limit
	 * @return the loaded playlist, or null if not found, stale, cancelled or on error
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new PlaylistStore();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// A negative age, meaning a future timestamp, is stale too; with maxAge
					// 86400000 a file written 25 hours ago gives age 90000000 and is rejected.
					if (maxAge > 0l && (age < 0l || age > maxAge )) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Method for saving a Playlist
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Null playlist, null filename or an empty filename all fall through to ERROR_SAVING
		// below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistStore(playlist);
			if (loader!=null) {
				try {
					loader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("fr.evdaro.quranmp3.Audio26663.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Sets the current status of this IntentService object.
	 * Saves it in a private SharedPreference file under the key "STATUS".
	 * @param status
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Save value to SharedPreferences
		SharedPreferences prefs = getSharedPreferences("fr.evdaro.quranmp3.Audio26663.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				// commit() writes synchronously, so readStatus() from another component sees the
				// value once this returns.
				edit.commit();
			}
		}
	}
	
	/**
	 * broadcast error intent
	 * @param filename
	 * @param errorMessage
	 */
	private void broadcastError(String filename, String errorMessage) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("fr.evdaro.quranmp3.Audio26663.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", filename);
		}
		if (errorMessage != null) {
			broadcastIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST_ID", errorMessage);
		}
		sendBroadcast(broadcastIntent);
	}
	
	/**
	 * @return true if expanding a playlist
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * @return true if loading a playlist from file or expanding playlist
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @return true if saving a playlist (to file) or expanding
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static private PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// read from shared preferences
		SharedPreferences prefs = context.getSharedPreferences("fr.evdaro.quranmp3.Audio26663.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf() throws if the stored name is not a current enum constant, so renaming a
			// constant breaks reads of old values.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// abort running operations, unless a save is in progress
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = TaskState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel(); 
		}
		super.onDestroy();
	}
	
	/**
	 * This is the tricky stuff... When an Intent is sent to this IntentService object
	 * the load/expand/save operation is started in a separated thread.
	 * This thread is the one calling this onHandleIntent() method.
	 * Other private methods use loader or expander but they are instantiated
	 * in this same thread so all operations between onHandleIntent() and
	 * any private method called from it are operations on the same thread.
	 * So loader can be checked for its flags.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("fr.evdaro.quranmp3.Audio26663.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME");
				// Without the extra, a file older than one day (86400000 ms) counts as stale.
				final long maxAge = intent.getLongExtra("fr.evdaro.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						// we've been aborted...
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("fr.evdaro.quranmp3.Audio26663.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST", playlist);
							broadcastIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("fr.evdaro.quranmp3.Audio26663.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist() left, e.g. STALE or NOT_FOUND, so
						// receivers can tell why nothing was loaded.
						broadcastIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("fr.evdaro.quranmp3.Audio26663.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist partialPlaylist = intent.getParcelableExtra("fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST");
				String playlistId = null;
				if (partialPlaylist != null) {
					playlistId = partialPlaylist.getId();
					// A missing resource id defaults to 0; getStringArray(0) throws
					// Resources.NotFoundException.
					final int filesResId = intent.getIntExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILES_RES_ID",0);
					final int titlesResId = intent.getIntExtra("fr.evdaro.quranmp3.PlaylistManager.extra.TITLES_RES_ID",0);
					final int descriptionsResId = intent.getIntExtra("fr.evdaro.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",0);
					final int trackTypesResId = intent.getIntExtra("fr.evdaro.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",0);
					final String filename = intent.getStringExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME");
					// A null filename passes this check; savePlaylist() then reports ERROR_SAVING.
					final boolean needToSave = !"".equals(filename) && intent.getBooleanExtra("fr.evdaro.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, partialPlaylist.getId());
						return;
					} else if (partialPlaylist != null) {
						Resources res = getResources();
						if (res!=null) {
							expander = new PlaylistBuilder(partialPlaylist.getId(),partialPlaylist.getName());
							if (expander!=null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								playlist = expander
										.withSource(partialPlaylist.getSource())
										.with(partialPlaylist.getFlags())
										.with(partialPlaylist.getOptions())
										.with(partialPlaylist.getSettings())
										.withTracks(files,titles,descriptions,trackTypes)
										.build();
							}
						}
					}
					// expander may still hold a builder from an earlier EXPAND on this instance.
					if (expander!=null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);				
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("fr.evdaro.quranmp3.Audio26663.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST", playlist);
							broadcastIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
							sendBroadcast(broadcastIntent);
						}
						if (needToSave) {
							// Runs after the EXPANDED broadcast, so receivers get the playlist
							// even if saving fails.
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("fr.evdaro.quranmp3.Audio26663.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = intent.getParcelableExtra("fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST");
				final String filename = intent.getStringExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if ("fr.evdaro.quranmp3.Audio26663.PlaylistManager.action.CANCEL".equals(action)) {
				// not expected to get here because need to wait for onStartCommand()
				// BUT onDestroy() cares of this.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handled on the main thread because onHandleIntent() receives intents only in order,
		// after the current job.
		if (intent!=null && "fr.evdaro.quranmp3.Audio26663.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			// set the cancelled field: pending operations check it and give up if true
			cancelled = true;
			if (loader != null) {
				loader.state = TaskState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// call stopSelf to destroy()
			stopSelf();
		}

		// Passing CANCEL on still queues it, which is why onHandleIntent() has an empty CANCEL
		// branch.
		return super.onStartCommand(intent, flags, startId);
	}

}
