/*
 * Runs playlist jobs one at a time on an IntentService worker thread: loading a playlist file,
 * expanding the current playlist with tracks from string-array resources, and saving a playlist to
 * a file. Each job records its progress as a PlaylistStatus, both in a field and in
 * SharedPreferences, and ends with a local broadcast that other components receive. Loaded and
 * expanded playlists go into the static currentPlaylist, which an expand or save job then reads. A
 * cancel intent is acted on in onStartCommand, on the main thread, by flagging the running
 * PlaylistLoader or PlaylistExpander. The static helpers read the persisted status, so callers
 * need no service instance.
 */
package fr.evdaro.quranmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import fr.evdaro.quranmp3.Playlist.PlaylistExpander;
import fr.evdaro.quranmp3.Playlist.PlaylistLoader;
import fr.evdaro.quranmp3.Playlist.PlaylistLoader.StorageState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio38354_PlaylistManager extends IntentService {
	public static final String strPrefPrefix = "fr.evdaro.quranmp3.Audio38354.PlaylistManager.";
	/**
	 * SharedPreferences file that holds the status under the STATUS key; setStatus and readStatus
	 * must use the same name.
	 */
	private static final String strPrefName = "fr.evdaro.quranmp3.Audio38354.PlaylistManager";
	private static final String strPrefStatus = "STATUS";
	
	public static final String strExtraFileName = "fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME";
	public static final String strExtraFilesResID = "fr.evdaro.quranmp3.PlaylistManager.extra.FILES_RES_ID";
	public static final String strExtraTitlesResID = "fr.evdaro.quranmp3.PlaylistManager.extra.TITLES_RES_ID";
	public static final String strExtraDescriptionsResID = "fr.evdaro.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String strExtraTrackTypesResID = "fr.evdaro.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * A value of 0 or less turns off the age check in loadPlaylist; an intent without this extra
	 * gets a one-day limit in onHandleIntent.
	 */
	public static final String strExtraMaxAgeMilliseconds = "fr.evdaro.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String strExtraSaveAfterExpanding =
		"fr.evdaro.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String strExtraPlaylistID =
		"fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST_ID";
	public static final String strExtraPlaylistStatus =
		"fr.evdaro.quranmp3.PlaylistManager.extra.STATUS";

	public static final String strActionLoadPlaylist =
		"fr.evdaro.quranmp3.Audio38354.PlaylistManager.action.LOAD";
	public static final String strActionSavePlaylist =
		"fr.evdaro.quranmp3.Audio38354.PlaylistManager.action.SAVE";
	public static final String strActionExpandPlaylist =
		"fr.evdaro.quranmp3.Audio38354.PlaylistManager.action.EXPAND";
	public static final String strActionCancelPlaylist =
		"fr.evdaro.quranmp3.Audio38354.PlaylistManager.action.CANCEL";

	public static final String strLoadedPlaylistMessage =
		"fr.evdaro.quranmp3.Audio38354.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String strExpandedPlaylistMessage =
		"fr.evdaro.quranmp3.Audio38354.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String strSavedPlaylistMessage =
		"fr.evdaro.quranmp3.Audio38354.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String strNotLoadedPlaylistMessage =
		"fr.evdaro.quranmp3.Audio38354.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String strErrorCancelledPlaylistMessage =
		"fr.evdaro.quranmp3.Audio38354.PlaylistManager.broadcast.ERROR";

	/** This variable is set when a playlist is loaded or expanded. */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because onStartCommand and onDestroy, on the main thread, cancel these objects
	 * while onHandleIntent uses them on the worker thread.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;

	/** Set when the user cancels a loading or expansion. */
	private volatile boolean cancelled;
	
	/**
	 * In-memory copy of the last status, kept in step with SharedPreferences by setStatus;
	 * broadcastError and the not-loaded broadcast send it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster; 

	public Audio38354_PlaylistManager() {
		super("Audio38354_PlaylistManager");
	}
	
	/** Builds the Intent that signals to this IntentService to load a 
	 * playlist. */
	static Intent createLoadIntent(Context context, String fileName) {
		// A max age of 0 turns off the staleness check, so an intent built here loads the file
		// however old it is.
		Intent intent = new Intent(strActionLoadPlaylist, null, context, 
				Audio38354_PlaylistManager.class);
		intent.putExtra(strExtraFileName, fileName);
		intent.putExtra(strExtraMaxAgeMilliseconds, 0L);
		return intent;
	}
	
	/**
	 * Returns null, and leaves a status for the caller to broadcast, when the file is cancelled,
	 * missing, unreadable or too old. Example: with maxAgeMillis 86400000 (one day), a file
	 * stamped two days before startTime has age 172800000, which is over the limit, so the status
	 * becomes STALE.
	 */
	private Playlist loadPlaylist(String pathAndFileName, long maxAgeMillis) {
		PlaylistStatus error = PlaylistStatus.UNKNOWN;
		loader = new PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				long startTime = System.currentTimeMillis();
				loader.open(this, pathAndFileName);
				// A cancel with no error returns null without setting a status; onHandleIntent
				// then sets CANCELLED_LOADING.
				if (loader.isCancelled() || loader.hasError()) {
					if (loader.hasError()) setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				// A negative age means the stored timestamp is later than startTime; the check
				// below treats that as stale too.
				long playlistAge = startTime - loader.timestamp;
				if (maxAgeMillis > 0 && 
					(playlistAge <0 || playlistAge > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				// Reached only after open succeeded and the age check passed.
				playlist = loader.load(this);
				setStatus(PlaylistStatus.FRESH);
				// Let the AudioService know a (different) playlist has been created
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			}
			catch (FileNotFoundException e) {
				error = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e) {
				e.printStackTrace();
				error = PlaylistStatus.ERROR_LOADING;
			}
			// Reached only from the two catch blocks; every path through the try returns on its
			// own.
			setStatus(error);
		}
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status was ever stored. The stored string must be a PlaylistStatus
	 * constant name, as setStatus writes it, because valueOf throws for any other name.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctxt) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
	    SharedPreferences prefs = ctxt.getSharedPreferences(
	    			strPrefName, Context.MODE_PRIVATE);
	    if (prefs != null && prefs.contains(strPrefStatus)) {
	    	status = PlaylistStatus.valueOf(
	    				prefs.getString(strPrefStatus, 
	    							PlaylistStatus.UNKNOWN.name()));
	    }
	    return status;
	}

	public static String getKeyPrefix() {
		return strPrefPrefix;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty file name skips writing and ends in ERROR_SAVING with an
	 * error broadcast; an IOException from save ends the same way.
	 */
	private void savePlaylist(Playlist pl, String fileName) {
		boolean success = false;
		if (pl != null && fileName != null && !"".equals(fileName)) {
			success = true;
		}
		if (success) {
			// While the status is SAVING, onDestroy leaves the loader running, so the write is not
			// marked cancelled.
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(pl);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(strSavedPlaylistMessage);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				// Keep the playlist name or path and file
				intent.putExtra(strExtraFileName, fileName);
				broadcaster.sendBroadcast(intent);
				// Returning here skips the error status and broadcast at the end.
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/**
	 * commit() writes synchronously, so readStatus called from another component sees the new
	 * status as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(strPrefName, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(strPrefStatus, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status field, so every caller sets the failure or cancel status first.
	 */
	private void broadcastError(String fileName, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(strErrorCancelledPlaylistMessage);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(strExtraPlaylistStatus, status.name());
		if (fileName != null)
			intent.putExtra(strExtraFileName, fileName);
		if (playlistID != null)
			intent.putExtra(strExtraPlaylistID, playlistID);
		broadcaster.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper ctxt) {
		PlaylistStatus status = readStatus(ctxt);
		if (status == PlaylistStatus.EXPANDING)
			return true;
		return false;
	}
	
	/**
	 * An expansion also counts as loading.
	 */
	static boolean isLoading(ContextWrapper ctxt) {
		PlaylistStatus status = readStatus(ctxt);
		if (status == PlaylistStatus.LOADING)
			return true;
		if (status == PlaylistStatus.EXPANDING)
			return true;
		return false;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctxt) {
		PlaylistStatus status = readStatus(ctxt);
		if (status == PlaylistStatus.SAVING)
			return true;
		if (status == PlaylistStatus.EXPANDING)
			return true;
		return false;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();	
	    // Every broadcast in this class goes through this manager, so it must be set before
	    // onHandleIntent runs.
	    broadcaster = LocalBroadcastManager.getInstance(this);
	}
	

	@Override
	public void onDestroy() {
		// Unless a save is under way, a running or pending loader is marked cancelled; a running
		// or pending expander is cancelled in any case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending()))
				loader.state = StorageState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String playlistID = null;
		if (intent == null) return;
		String action = intent.getAction();

		if (strActionLoadPlaylist.equals(action)) {
			// Stored first, so isLoading reports true for the whole load.
			setStatus(PlaylistStatus.LOADING);
			String fileName = intent.getStringExtra(strExtraFileName);
			// One day by default
			long maxAgeMilliseconds = intent.getLongExtra(strExtraMaxAgeMilliseconds,
					1000L * 60 * 60 * 24);
			if (fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}
			// Cancellation is checked after the load because a cancel can arrive on the main
			// thread while it runs. The cancelled status then replaces any status loadPlaylist
			// set, even when it returned a playlist.
			Playlist pl = loadPlaylist(fileName, maxAgeMilliseconds);
			if (cancelled || (loader != null && loader.isCancelled()) 
					|| (expander != null && expander.isCancelled())) {
				// User cancelled loading, stop here
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;
			}
			if (pl != null) {
				// Playlist has been loaded. Signal this to other components
				// in the application. The playlist itself is not put into
				// the Intent; receivers get it via getCurrentPlaylist().
				if (pl != null) {
					Intent broacastIntent = new Intent();
					broacastIntent.setAction(strLoadedPlaylistMessage);
					broacastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Keep the playlist and its id
					currentPlaylist = pl;
					// Keep the playlist name or path and file
					broacastIntent.putExtra(strExtraFileName, fileName);
					// Receivers get the file name and playlist id here, and the playlist object
					// itself from getCurrentPlaylist.
					broacastIntent.putExtra(strExtraPlaylistID, pl.id);
					broadcaster.sendBroadcast(broacastIntent);
				}
				return;
			}
			// Here the status field holds the reason the load failed, such as STALE, NOT_FOUND or
			// ERROR_LOADING, so receivers can tell these cases apart.
			Intent broacastIntent = new Intent();
			broacastIntent.setAction(strNotLoadedPlaylistMessage);
			broacastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Keep the playlist status
			broacastIntent.putExtra(strExtraPlaylistStatus, 
					status.name());
			broacastIntent.putExtra(strExtraFileName, fileName);
			broadcaster.sendBroadcast(broacastIntent);
			return;
		}
		
		if (strActionExpandPlaylist.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist pl = currentPlaylist;
			Playlist expandedPl = null;
			// Expansion works only on a playlist that a load or an earlier expansion made current.
			if (pl == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			playlistID = pl.id;
			boolean saveExpanded = false;
			// Each of the four extras must name a string-array resource; a missing extra gives 0,
			// which getStringArray cannot resolve.
			int fileIdsID = intent.getIntExtra(strExtraFilesResID, 0);
			int titleIdsID = intent.getIntExtra(strExtraTitlesResID, 0);
			int descrIdsID = intent.getIntExtra(strExtraDescriptionsResID, 0);
			int trackTypesID = intent.getIntExtra(strExtraTrackTypesResID, 0);
			String fileName = intent.getStringExtra(strExtraFileName);
			// A null file name passes this test; savePlaylist then rejects it and reports
			// ERROR_SAVING.
			if (!"".equals(fileName) && intent.getBooleanExtra(strExtraSaveAfterExpanding,
					false))
				saveExpanded = true;
			// A cancel that arrived earlier skips the expansion.
			if (cancelled) {
				// User cancelled expanding; no expansion is done
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, pl.id);
				return;
			}
			else {
				Resources res = getResources();
				if (res != null) {
					// The expander starts from the current playlist's id and title, and the fields
					// copied below carry its creator, info, annotation and location over to the
					// expanded playlist.
					expander = new PlaylistExpander(pl.id, pl.title);
					String[] fileRefs = null;
					String[] titleRefs = null;
					String[] descrRefs = null;
					String[] types = null;
					if (expander != null) {
						fileRefs = res.getStringArray(fileIdsID);
						titleRefs = res.getStringArray(titleIdsID);
						descrRefs = res.getStringArray(descrIdsID);
						types = res.getStringArray(trackTypesID);
						expander.creator = pl.creator;
						expander.info = pl.info;
						expander.annotation = pl.annotation;
						expander.location = pl.location;
						expandedPl = expander.addTracks(fileRefs, titleRefs, descrRefs, types).build();
					}
				}
			}
			// Checked after build because expander.cancel() can run on the main thread while
			// tracks are being added.
			if (expander != null && expander.isCancelled()) {
				// User cancelled expanding, stop here
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistID);
				return;
			}
			if (expandedPl != null) {
				// Playlist has been expanded. Signal this to other components
				// in the application.
				setStatus(PlaylistStatus.EXPANDED);

				// Passes the expanded playlist, the one made current below.
				AudioService.onPlaylistExpanded(expandedPl);

				// broadcast the new expanded playlist as an Intent
				if (expandedPl != null) {
					// Replacing currentPlaylist means a later SAVE action writes the expanded
					// playlist.
					Intent broacastIntent = new Intent();
					broacastIntent.setAction(strExpandedPlaylistMessage);
					broacastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Keep the playlist and its id
					currentPlaylist = expandedPl;
					broacastIntent.putExtra(strExtraPlaylistID, expandedPl.id);
					broadcaster.sendBroadcast(broacastIntent);
				}
				// The save runs after the expanded broadcast, so its own SAVED or error broadcast
				// follows, and the status moves from EXPANDED through SAVING to SAVED or
				// ERROR_SAVING.
				if (saveExpanded) {
					savePlaylist(expandedPl, fileName);
				}
				return;
			} 
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, playlistID);
			return;
		}
		
		if (strActionSavePlaylist.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, 
					intent.getStringExtra(strExtraFileName));
			return;
		}
		
		// By the time this intent reaches the worker thread, onStartCommand has already acted on
		// it.
		if (strActionCancelPlaylist.equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel acts at
		// once instead of waiting behind the running job. The flag is never reset, so for the rest
		// of this instance's life a later load reports CANCELLED_LOADING and a later expand
		// reports CANCELLED_EXPANDING.
		if (intent != null) {
			String action = intent.getAction();
			if (strActionCancelPlaylist.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = StorageState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// Stopping the service leads to onDestroy, which cancels the loader and expander
				// again if they are still running or pending.
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued, and it reaches onHandleIntent, where it
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
