package fr.evdaro.quranmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * Service that manages the "heavy lifting" of loading/expanding/saving playlists.
 *
 * TODO: distinguish native playlists and M3U playlists
 */
public class Audio25667_PlaylistManager extends IntentService {

	/**
	 * Fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the IntentService worker thread. Requests are processed one at a
	 * time, in arrival order.
	 */
	private volatile PlaylistStore playlistStore;
	private volatile PlaylistBuilder playlistExpander;
	private volatile boolean cancelled;
	
	private volatile PlaylistStatus status;
				
	public Audio25667_PlaylistManager() {
		super("Audio25667_PlaylistManager");

		status = PlaylistStatus.UNKNOWN;
	}

	
	/**
	 * Returns the playlist only when it loaded and passed the age check. Otherwise it returns null
	 * and leaves the reason in status. Any maxAge of zero or less skips the age check, not just
	 * -1.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		
		playlistStore = new PlaylistStore();
		if (playlistStore == null) return result;
		
		long syst = 0;

		try {
			syst = System.currentTimeMillis();
			// Take the clock before loading, so the time spent reading the file does not count
			// toward the playlist's age.
			playlistStore.load(this, filename);
				
			// TODO: how do we handle Native playlists ?
			if (playlistStore.isAborted() && !playlistStore.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
			if (playlistStore.isCancelled() || playlistStore.isAborted()) return result;
				
			// Example: with maxAge 86,400,000 ms (one day), a file saved 25 hours ago gives delta
			// 90,000,000, which is STALE. A negative delta means the stored timestamp is in the
			// future, and that is treated as STALE too.
			long delta = syst - playlistStore.timestamp; 
			// NOTE: specifying maxAge == -1 means "don't check age"
			if (maxAge > 0 && (delta < 0 || delta > maxAge)) {
				setStatus(PlaylistStatus.STALE);
				// TODO: delete the file!!!
			} else {
				result = playlistStore.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			}
		} catch (FileNotFoundException ex) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return result;
	}

	
	/*
	 * Saves a playlist to filesystem, using filename as the name of the file.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		// A null or empty filename or a null playlist falls through to ERROR_SAVING plus an error
		// broadcast, with no file written.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new PlaylistStore(playlist);
			if (playlistStore == null) return;
			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction("fr.evdaro.quranmp3.Audio25667.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				// we pass back the filename as extra, so the caller can identify which playlist was saved
				intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", filename); 
				sendBroadcast(intent);

				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	
	/**
	 * Keep this before broadcastError, because that method reads the status field. commit() writes
	 * synchronously, so readStatus in other components sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		
		status = newStatus;

		// also save status to shared preferences (so clients can query it) ...
		SharedPreferences prefs = getSharedPreferences("fr.evdaro.quranmp3.Audio25667.PlaylistManager", Context.MODE_PRIVATE);
		// ... if prefs could be read/created
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				// The enum name is stored. Renaming a PlaylistStatus constant makes valueOf in
				// readStatus throw on a value already saved under the old name.
				prefsEditor.putString("STATUS", newStatus.name());
				prefsEditor.commit();
			}
		}
	}
	
	
	/*
	 * Broadcasts an ERROR intent.
	 * 
	 * Only one of filename or playlistId should be specified. The other should be null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("fr.evdaro.quranmp3.Audio25667.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(intent);
	}

	
	/*
	 * Checks if PlaylistManager is currently expanding playlist files to an in-memory list of filenames
	 * which can be played by MediaPlayer.
	 */
	static boolean isExpanding(ContextWrapper context) {

		// try to retrieve current status from shared preferences (written by PlaylistManager)
		PlaylistStatus s = readStatus(context);
		return (s == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {

		// try to retrieve current status from shared preferences (written by PlaylistManager)
		PlaylistStatus s = readStatus(context);
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {

		// try to retrieve current status from shared preferences (written by PlaylistManager)
		PlaylistStatus s = readStatus(context);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
	}

	
	/*
	 * Reads last status set by our Service
	 */
	private static PlaylistStatus readStatus(ContextWrapper context) {
		
		// Returns UNKNOWN if the service has never written a status. After that, the last status
		// written persists across service instances.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences("fr.evdaro.quranmp3.Audio25667.PlaylistManager", Context.MODE_PRIVATE);
		// if prefs could be read/created
		if (prefs != null && prefs.contains("STATUS")) { 
			String status = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(status);
		}
		
		return result;
	}

	
	@Override
	public void onCreate() {
		super.onCreate();
		// TODO: register Receivers
	}
	  
	
	@Override
	public void onDestroy() {
		// cancel any operation in progress
		
		if (status != PlaylistStatus.SAVING && playlistStore != null) {
			if (playlistStore.isRunning() || playlistStore.isPending()) {
				// force cancel operation
				playlistStore.state = TaskState.CANCELLED; 
			}
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			
			final String action = intent.getAction();
			
			// LOAD PLAYLIST REQUEST
			if ("fr.evdaro.quranmp3.Audio25667.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME");
				// by default the playlist must not be older than one day
				long maxAge = intent.getLongExtra("fr.evdaro.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24); 

				if (!(filename != null && !"".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// try loading playlist from filesystem
				Playlist savedPlaylist = loadPlaylist(filename, maxAge); 
				
				// only broadcast result if operation was not interrupted+cancelled
				if (!cancelled && (playlistStore == null || !playlistStore.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
					if (savedPlaylist != null) {
						if (savedPlaylist != null) {
							Intent resultIntent = new Intent();
							resultIntent.setAction("fr.evdaro.quranmp3.Audio25667.PlaylistManager.broadcast.PLAYLIST_LOADED");
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							resultIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST", savedPlaylist);
							resultIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", filename); 
							sendBroadcast(resultIntent);
						}
					} else {
						// broadcast PlaylistStatus together with filename of the playlist that was being loaded
						Intent errorIntent = new Intent();
						errorIntent.setAction("fr.evdaro.quranmp3.Audio25667.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.STATUS", status.name()); 
						errorIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", filename); 
						sendBroadcast(errorIntent);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
			// EXPAND PLAYLIST REQUEST
			} else if ("fr.evdaro.quranmp3.Audio25667.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist playlistToExpand = intent.getParcelableExtra("fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST");
				
				String playlistId = null;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;

				boolean saveAfterExpanding = false;
				String saveFilename = null;
				
				if (playlistToExpand != null) {
					playlistId = playlistToExpand.getId();
					// The resource ids default to 0. The caller must pass valid array ids, because
					// getStringArray throws Resources.NotFoundException for an id that is not
					// found.
					filesResId = intent.getIntExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResId = intent.getIntExtra("fr.evdaro.quranmp3.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResId = intent.getIntExtra("fr.evdaro.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesResId = intent.getIntExtra("fr.evdaro.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				saveFilename = intent.getStringExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME");
				// A missing filename is null, not "", so the flag is still read. savePlaylist then
				// reports ERROR_SAVING for the null name.
				if (!"".equals(saveFilename)) {
					saveAfterExpanding = intent.getBooleanExtra("fr.evdaro.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				}
				
				Playlist expandedPlaylist = null; 
				
				if (cancelled) {
					// replace status with "CANCELLED_EXPANDING"
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.getId());
					return;
				} else if (playlistToExpand != null) {
					
					Resources resources = getResources();
					if (resources != null) {
					
						playlistExpander = new PlaylistBuilder(playlistToExpand.getId(), playlistToExpand.getName());
						if (playlistExpander != null) {
							// load resources
							String[] filesArray;
							String[] titlesArray;
							String[] descriptionsArray;
							String[] trackTypesArray;
							
							filesArray = resources.getStringArray(filesResId);
							titlesArray = resources.getStringArray(titlesResId);
							descriptionsArray = resources.getStringArray(descriptionsResId);
							trackTypesArray = resources.getStringArray(trackTypesResId);
							
							// set playlist filters and structure, then expand playlist
							expandedPlaylist = playlistExpander
									// set basepath
									.setBasePath(playlistToExpand.getBasePath())
									// filter of Surahs to include in expanded playlist
									.setSurahFilter(playlistToExpand.getSurahFilter())
									// filter of track types to include in expanded playlist
									.setTrackTypeFilter(playlistToExpand.getTrackTypeFilter())
									// tracks of the TOC
									.setTocTracks(playlistToExpand.getTocTracks())
									// files, titles, descriptions and track types from resources
									.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray)
									.build();
						}
					}
				}
				// The builder's own cancel flag is checked after build, so a CANCEL that arrives
				// mid-expansion overrides any result.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					// replace status with "CANCELLED_EXPANDING"
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if (expandedPlaylist != null) {
					
					setStatus(PlaylistStatus.EXPANDED);

					// send back to UI
					if (expandedPlaylist != null) {
						Intent resultIntent = new Intent();
						resultIntent.setAction("fr.evdaro.quranmp3.Audio25667.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						resultIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST", expandedPlaylist);
						// we pass back the playlistId as extra, so the caller can identify which playlist was expanded
						resultIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId()); 
						sendBroadcast(resultIntent);
					}
					
					// The save runs only after PLAYLIST_EXPANDED has been sent, so the status
					// moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, saveFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

			// SAVE PLAYLIST REQUEST
			} else if ("fr.evdaro.quranmp3.Audio25667.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				Playlist playlistToSave = intent.getParcelableExtra("fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST");
				String filename = intent.getStringExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME");  
				
				// save playlist to filesystem
				savePlaylist(playlistToSave, filename);
			
			// SAVE PLAYLIST REQUEST CANCELLATION
			} else if ("fr.evdaro.quranmp3.Audio25667.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand()
				
			}
		}
	}

	
	/**
	 * CANCEL is acted on here, on the main thread, before it is queued, so it can interrupt the
	 * request the worker is currently running. super still queues the intent, and onHandleIntent
	 * then ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			if ("fr.evdaro.quranmp3.Audio25667.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;
				
				if (playlistStore != null) playlistStore.state = TaskState.CANCELLED; 
				if (playlistExpander != null) playlistExpander.cancel();
				
				// ... and stop service
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
