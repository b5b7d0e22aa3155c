package fr.evdaro.quranmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Parcelable;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio26909_PlaylistManager extends IntentService {

	
	/**
	 * store used for loading and saving, visible to various threads
	 */
	private volatile PlaylistStore store;

	/**
	 * builder used for expanding, visible to various threads
	 */
	private volatile PlaylistBuilder expander;

	/**
	 * set when a cancel action was received, visible to various threads
	 */
	private volatile boolean cancelled;
	
	/**
	 * status of the Playlist manager
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	
	/**
	 * Returns the playlist only when the file loaded without cancel or failure and is not expired;
	 * in every other case it returns null and the reason is in the status.
	 */
	private Playlist loadPlaylist(String fileName, long expirationDeltaMillis) {

		Playlist toReturn = null;
		
		// create store
		store = new PlaylistStore();

		if (store != null) {
			try {
				// The time is taken before loading, so the file's age is measured from when the
				// request started.
				long currentTimeMillis = System.currentTimeMillis();

				store.load(this, fileName);

				// test if no error and not cancelled
				if (store.isCancelled() || store.isFailed()) {
					// a cancelled load gets its status from the caller
					if (store.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// test if file is expired
					long fileTimeMillis = store.timestampMillis;
					long deltaTimeMillis = currentTimeMillis - fileTimeMillis;
					// A max age of 0 or less turns expiry off. A timestamp in the future counts as
					// stale. With the 24 h default, a 25 h old file is STALE.
					if (expirationDeltaMillis > 0 && (deltaTimeMillis < 0 || deltaTimeMillis > expirationDeltaMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// read Playlist
						toReturn = store.readPlaylist(this);

						setStatus(PlaylistStatus.FRESH);

					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
			
		return toReturn;
	}
	

	/**
	 * @param playlist
	 * @param fileName
	 */
	private void savePlaylist(Playlist playlist, String fileName) {

		// do not try to save a null playlist
		// do not try to save in a file with no name
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);

			// assign it to a playlist store
			store = new PlaylistStore(playlist);

			if (store != null) {
				try {
					store.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					
					// broadcast message that playlist was saved
					Intent intent = new Intent();
					intent.setAction("fr.evdaro.quranmp3.Audio26909.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);

					intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", fileName);

					// broadcast save was correctly done
					sendBroadcast(intent);
					
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}		
		
	}//

	
	/**
	 * The status is committed synchronously so the static status checks in other components see it
	 * at once.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		// store status in Shared preferences
		SharedPreferences preferences = getSharedPreferences("fr.evdaro.quranmp3.Audio26909.PlaylistManager", Context.MODE_PRIVATE);
		if(preferences!=null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if(editor!=null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
 	}

	
	/**
	 * @param fileName
	 * @param playlistID
	 */
	private void broadcastError(String fileName, String playlistID) {

		// broadcast
		Intent intent = new Intent();
		intent.setAction("fr.evdaro.quranmp3.Audio26909.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// status
		intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.STATUS", this.status.name());

		// filename , if any
		if (fileName != null) {
			intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", fileName);
		}
		
		// playlist ID, if any
		if (playlistID != null) {
			intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		
		// broadcast error
		sendBroadcast(intent);
		
	}//
	

	static boolean isExpanding(ContextWrapper ctx) {
		
		// Reads the persisted status, not the field, so it works without an instance of the
		// service.
		return PlaylistStatus.EXPANDING == readStatus(ctx);
		
	}//
	
	static boolean isLoading(ContextWrapper ctx) {
		
		PlaylistStatus readStatus = readStatus(ctx);
		// An expansion counts as loading.
		return PlaylistStatus.LOADING == readStatus || PlaylistStatus.EXPANDING == readStatus ;
		
	}//
	
	static boolean isSaving(ContextWrapper ctx) {

		PlaylistStatus readStatus = readStatus(ctx);
		// An expansion counts as saving, because it may end with a save.
		return PlaylistStatus.SAVING == readStatus || PlaylistStatus.EXPANDING == readStatus ;
		
	}//
	
	/**
	 * Returns UNKNOWN when no status was stored; valueOf throws on a name that is not a
	 * PlaylistStatus constant.
	 */
	private static PlaylistStatus readStatus(ContextWrapper ctx)
	{
		PlaylistStatus playlistManagerStatus = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences = ctx.getSharedPreferences("fr.evdaro.quranmp3.Audio26909.PlaylistManager", Context.MODE_PRIVATE);
		if(preferences!=null && preferences.contains("STATUS"))
		{
			String status  = preferences.getString( "STATUS", PlaylistStatus.UNKNOWN.name() );
			playlistManagerStatus  = PlaylistStatus.valueOf( status );
		}		
		return playlistManagerStatus;
	}
	
	/**
	 * A constructor is required, and must call the super IntentService (String)
	 * constructor with a name for the worker thread.
	 */
	public Audio26909_PlaylistManager() {
		super("Audio26909_PlaylistManager");
	}
	
	
	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {

		// abort the current loading, unless a save is in progress
		if(status!=PlaylistStatus.SAVING) {
			if (store != null && (store.isRunning() || store.isPending())) {
				// cancel loading
				store.state = TaskState.CANCELLED;
			}
		}
		
		if(expander != null && (expander.isRunning() || expander.isPending())) {
			// cancel expansion
			expander.cancel();
		}
		
		super.onDestroy();
	}


	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * 
	 * @param intent
	 *            The value passed to {@link
	 *            android.content.Context#startService(android.content.Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Requests are handled one at a time on the worker thread; a CANCEL only takes effect
		// through onStartCommand.
		if (intent != null) {
			
			// get data from intent
			final String action = intent.getAction();
			if ("fr.evdaro.quranmp3.Audio26909.PlaylistManager.action.LOAD".equals(action)) {
				// Update status
				setStatus(PlaylistStatus.LOADING);

				// get Data from intent
				String fileName = intent.getStringExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME");
				long expirationDeltaMillis = intent.getLongExtra("fr.evdaro.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				// load
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					
					Playlist playlist = loadPlaylist(fileName, expirationDeltaMillis);
	
					// Cancellation is checked before the null result, so a cancelled load reports
					// ERROR rather than PLAYLIST_NOT_LOADED.
					if (cancelled || (store != null && store.isCancelled()) || ( expander!= null && expander.isCancelled())) {
						
						// if file was cancelled, no more valid processing of
						// playlist content
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						broadcastError(fileName, null);
					
					} else if (playlist == null) {
						
						// playlist could not be loaded
						Intent i = new Intent();
						i.setAction("fr.evdaro.quranmp3.Audio26909.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
	
						// status
						i.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.STATUS", this.status.name());
	
						// filename
						i.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", fileName);
	
						sendBroadcast(i);
						
					} else {
						
						if (playlist != null) {
							// broadcast playlist that was loaded
							Intent i = new Intent();
							i.setAction("fr.evdaro.quranmp3.Audio26909.PlaylistManager.broadcast.PLAYLIST_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
					
							// playlist
							i.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST", playlist);
					
							// file name
							i.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", fileName);
					
							sendBroadcast(i);

						}
						
					}
				}
			} else if ("fr.evdaro.quranmp3.Audio26909.PlaylistManager.action.EXPAND".equals(action)) {

				// Update status
				setStatus(PlaylistStatus.EXPANDING);
				
				// init
				String playlistId = null;

				// declare playlist object
				Playlist expandedPlaylist = null;

				// extract playlist object from intent
				Parcelable extra = intent.getParcelableExtra("fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST");
				if (extra != null) {

					expandedPlaylist = (Playlist) extra;
					playlistId = expandedPlaylist.getId();
					
					// extract other extra data
					int files_res_id = intent.getIntExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILES_RES_ID", 0);
					int titles_res_id = intent.getIntExtra("fr.evdaro.quranmp3.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptions_res_id = intent.getIntExtra("fr.evdaro.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int track_types_res_id = intent.getIntExtra("fr.evdaro.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String fileName = intent.getStringExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = intent.getBooleanExtra("fr.evdaro.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// An empty name turns off the save; a null name still reaches savePlaylist,
					// which reports ERROR_SAVING.
					if ("".equals(fileName)) {
						saveAfterExpanding = false;
					}

					// The cancelled flag is never reset, so after a CANCEL every later request on
					// this instance sees it.
					if (cancelled) {

						// if file was cancelled, no more valid processing of
						// playlist content
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, expandedPlaylist.getId());
						expandedPlaylist = null;
						return;

					} else if (expandedPlaylist != null) {

						Resources res = this.getResources();
						if (res != null) {

							expander = new PlaylistBuilder(expandedPlaylist.getId(), expandedPlaylist.getName());
							if (expander != null) {

								// load arrays from resources files
								String[] files = res.getStringArray(files_res_id);
								String[] titles = res.getStringArray(titles_res_id);
								String[] descriptions = res.getStringArray(descriptions_res_id);
								String[] track_types = res.getStringArray(track_types_res_id);

								// expand
								expandedPlaylist = expander //
										.setDescription(expandedPlaylist.getDescription()) //
										.setCurrentIndex(expandedPlaylist.getCurrentIndex()) //
										.setCurrentPosition(expandedPlaylist.getCurrentPosition()) //
										.setRepeatMode(expandedPlaylist.getRepeatMode()) //
										.expand(files, titles, descriptions, track_types) // do
																						// expand
										.build();

							} else {
								expandedPlaylist = null;
							}
						} else {
							expandedPlaylist = null;
						}						
					} 

					// A cancel that arrived during expansion takes precedence over a built result.
					if (expander != null && expander.isCancelled()) {
						// the expander was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						
						// playlist has been expanded
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent i = new Intent();
							i.setAction("fr.evdaro.quranmp3.Audio26909.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
	
							// playlist
							i.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST", expandedPlaylist);
	
							// playlist ID
							i.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
	
							sendBroadcast(i);
						}
						
						// The EXPANDED broadcast goes out before the save, so receivers get the
						// playlist even if the save fails.
						if (saveAfterExpanding) {
							
							// store after expanding
							savePlaylist(expandedPlaylist, fileName);
							
						}
						
					} else {
						
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						
						
					}
				
				} else {
					
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);

				}
			} else if ("fr.evdaro.quranmp3.Audio26909.PlaylistManager.action.SAVE".equals(action)) {
				// SAVING is set first, so onDestroy leaves the store alone from this point on.
				setStatus(PlaylistStatus.SAVING);

				// get Data from intent
				Playlist playlist= intent.getParcelableExtra("fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST");
				String fileName = intent.getStringExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME");

				// save
				savePlaylist(playlist, fileName);

			} else if ("fr.evdaro.quranmp3.Audio26909.PlaylistManager.action.CANCEL".equals(action)) {
				// has already been treated in onStartCommand
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread while onHandleIntent may be busy, so CANCEL reaches the
		// running task immediately.
		if (intent != null) {
			String action = intent.getAction();
			if ("fr.evdaro.quranmp3.Audio26909.PlaylistManager.action.CANCEL".equals(action)) {
				
				cancelled  = true;
				
				// abort the current loading
				if (store != null) {
					// cancel loading
					store.state = TaskState.CANCELLED;
				}
				
				if(expander != null) {
					// cancel expansion
					expander.cancel();
				}
				
				// Stops the service; onDestroy then also cancels any running store or expander.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
