/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * each picked by an action string built from getActionPrefix. Each step records a PlaylistStatus
 * in the status field and in a private SharedPreferences file, so other components can query it
 * through readStatus and the isLoading, isExpanding and isSaving helpers. Results go out as local
 * broadcasts carrying a filename, playlist id or status name. A loaded or expanded playlist is
 * kept in the static currentPlaylist, which EXPAND and SAVE then read. A CANCEL intent is handled
 * in onStartCommand on the main thread by setting flags that the worker checks once loading
 * returns and before and after expansion.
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

// Uses an IntentService to load, expand and save playlists in the background
public class Audio38654_PlaylistManager extends IntentService
{
	// Playlist management IPC with local broadcasts
	private LocalBroadcastManager broadcaster;

	// The playlist file loader used to load and save playlists
	private volatile Playlist.PlaylistLoader playlistFile;

	// Current playlist status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// The expander of the current playlist, kept so that it can be cancelled
	private volatile Playlist.PlaylistExpander expander;

	// Set this flag to true to cancel any background operation
	private volatile boolean cancelled;
	
	// Copy of the current playlist
	private static Playlist currentPlaylist;


	public Audio38654_PlaylistManager()
	{
		// The name given to super names the IntentService worker thread.
		super("Audio38654_PlaylistManager");
	}
	
	/**
	 * The preferences file name is the action prefix without its trailing dot, so it matches what
	 * setStatus writes. A missing key yields UNKNOWN, and stored values are always enum names
	 * written by setStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
		
		// First retrieve playlist load status information
		SharedPreferences preferences = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS"))
			readStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return readStatus;
	}
	
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus readStatus = readStatus(context);
		// EXPANDING counts here and also in isSaving, so while a playlist is expanding both
		// isLoading and isSaving return true.
		return (readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus readStatus = readStatus(context);
		return (readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING);
	}
	
	public static String getActionPrefix()
	{
		// Action strings append "action.X" and broadcast strings append "broadcast.X" to this
		// prefix, so the trailing dot must stay.
		return "fr.evdaro.quranmp3.Audio38654.PlaylistManager.";
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * The playlist is a static field, so it is shared by every instance of this service in the
	 * process and outlives a destroyed instance.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	static Intent createLoadIntent(Context packageContext, String filename)
	{
		// Builds an explicit intent for this service. The max age of 0 makes loadPlaylist skip the
		// staleness check, whereas an intent without that extra gets the 24-hour default in
		// onHandleIntent.
		Intent result = new Intent(getActionPrefix() + "action.LOAD", null, packageContext, Audio38654_PlaylistManager.class);
		result.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", filename);
		// No age limit
		result.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return result;
	}
	
	/**
	 * Returns null on stale, missing, failed or cancelled reads, leaving the reason in status; a
	 * read that is cancelled without throwing leaves status as LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxTimeMillis)
	{
		Playlist result = null;

		// The loader is kept in a field so that onStartCommand and onDestroy, on the main thread,
		// can mark it CANCELLED while readFile runs here.
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null)
		{
			try
			{
				// Compute current time
				long now = System.currentTimeMillis();
				
				// Read playlist file
				playlistFile.readFile(this, filename);
	
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed())
				{
					// Get file timestamp
					long timestamp = playlistFile.timestamp;
					
					// Check age (a max age of 0 disables the check)
					long timeDifference = (now - timestamp);
					// For example, with a limit of 86,400,000 ms and a file written 90,000,000 ms
					// before now, the difference exceeds the limit and the result is STALE. A
					// timestamp later than now gives a negative difference and is also STALE.
					if ((maxTimeMillis > 0) && (timeDifference < 0 || timeDifference > maxTimeMillis))
					{
						setStatus(PlaylistStatus.STALE);
						return result;
					}
					
					// Get playlist contents
					result = playlistFile.getPlaylist(this);
					
					setStatus(PlaylistStatus.FRESH);
					
					// Hand the loaded playlist over to the audio service
					AudioService.onPlaylistLoaded(result);
				}
				// This is checked apart from the branch above, so a failed read always ends in
				// ERROR_LOADING.
				if (playlistFile.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Get a local broadcast manager for IPC
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Kill playlist loading if it is not a save operation
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistFile != null && (playlistFile.isReading() || playlistFile.isWriting()))
				playlistFile.state = Playlist.PlaylistLoader.StorageState.CANCELLED;
		}
		
		// Cancel a running or blocked playlist expander
		if (expander != null && (expander.isRunning() || expander.isBlocked()))
			expander.cancel();
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if ((action != null) && (action.equals(getActionPrefix() + "action.CANCEL")))
			{
				cancelled = true;
				
				// Interrupt any blocked IO operations
				if (playlistFile != null)
					playlistFile.state = Playlist.PlaylistLoader.StorageState.CANCELLED;
				
				if (expander != null)
					expander.cancel();
				
				stopSelf();
			}
		}
		
		// super queues every intent for onHandleIntent, including CANCEL, which then reaches that
		// method's empty branch.
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist or a null or empty filename skips the write and falls through to
		// ERROR_SAVING. The early return on success means only failures reach that code.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			// Write playlist saving status
			setStatus(PlaylistStatus.SAVING);
			
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile == null)
				return;

			try
			{
				playlistFile.writeFile(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				Intent routeIntent = new Intent();
				routeIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				routeIntent.addCategory(Intent.CATEGORY_DEFAULT);
				routeIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", filename);
				broadcaster.sendBroadcast(routeIntent);
				
				return;					
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename, playlistId;
		
		if (intent != null)
		{
			String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action))
			{
				// Write playlist loading status
				setStatus(PlaylistStatus.LOADING);
				
				filename = intent.getStringExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME");
				// Default to 24 hours for cache validity
				long cacheValidityLimit = intent.getLongExtra("fr.evdaro.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L);
				
				if (filename == null || "".equals(filename))
				{
					// Broadcast status error
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, cacheValidityLimit);
				
				// If playlist load was deliberately cancelled, exit now
				if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
					(expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if (playlist == null)
				{
					// status still holds the reason set by loadPlaylist, which goes into the
					// STATUS extra.
					Intent routeIntent = new Intent();
					routeIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					routeIntent.addCategory(Intent.CATEGORY_DEFAULT);
					routeIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.STATUS", status.name());
					routeIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(routeIntent);
					return;
				}
				
				// Broadcast playlist IPC about loaded playlist
				if (playlist != null)
				{
					Intent routeIntent = new Intent();
					routeIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
					routeIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is set before the broadcast, so receivers that call
					// getCurrentPlaylist see the new playlist.
					setCurrentPlaylist(playlist);
					routeIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", filename);
					routeIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcaster.sendBroadcast(routeIntent);
				}
			}
			else if ((getActionPrefix() + "action.EXPAND").equals(action))
			{
				// Write playlist expansion status
				setStatus(PlaylistStatus.EXPANDING);

				// Expand the current playlist
				Playlist sourcePlaylist = getCurrentPlaylist();
				// Expansion works on currentPlaylist, so a load or an earlier expansion must have
				// set it first.
				if (sourcePlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				playlistId = sourcePlaylist.id;

				// The four resource-id extras must each name a string-array resource, because each
				// one is passed straight to getStringArray.
				int filesResId = intent.getIntExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("fr.evdaro.quranmp3.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("fr.evdaro.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int tracktypesResId = intent.getIntExtra("fr.evdaro.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				filename = intent.getStringExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME");
				// An empty filename disables saving. A null filename with the flag set still
				// yields true, and savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("fr.evdaro.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				Resources resources = null;
				Playlist playlist;
				// A cancel that arrived before expansion starts stops it before any resources are
				// read.
				if (cancelled)
				{
					// Cancelled: report it and skip the expansion
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					playlist = null;
					return;
				}
				else if (sourcePlaylist != null)
				{
					resources = getResources();
					if (resources != null)
					{
						// The expander is stored in a field so that cancel from onStartCommand or
						// onDestroy can stop expand while it runs.
						expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
						if (expander != null)
						{
							String resourceFiles[] = resources.getStringArray(filesResId);
							String resourceTitles[] = resources.getStringArray(titlesResId);
							String resourceDescriptions[] = resources.getStringArray(descriptionsResId);
							String resourceTrackTypes[] = resources.getStringArray(tracktypesResId);
	
							expander.author = sourcePlaylist.author;
							expander.album = sourcePlaylist.album;
							expander.genre = sourcePlaylist.genre;
							expander.year = sourcePlaylist.year;
							
							// The four arrays are passed together and come from the resource ids
							// in the intent extras.
							playlist = expander.expand(resourceFiles, resourceTitles, resourceDescriptions, resourceTrackTypes).toPlaylist();
						}
						else
							playlist = null;
					}
					else
						playlist = null;
				}
				else
					playlist = null;
				
				// If playlist expansion was deliberately cancelled, exit now
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				if (playlist != null)
				{
					// Status, audio service hand-off, currentPlaylist and the broadcast all happen
					// before the optional save, so receivers learn of the expansion even if saving
					// then fails.
					setStatus(PlaylistStatus.EXPANDED);

					// The audio service receives the expanded playlist.
					AudioService.onPlaylistExpanded(playlist);
					
					// Broadcast playlist IPC
					if (playlist != null)
					{
						Intent routeIntent = new Intent();
						routeIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						routeIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(playlist);
						routeIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcaster.sendBroadcast(routeIntent);
					}
					
					// The save runs on the same worker thread, so status moves on to SAVING and
					// then SAVED or ERROR_SAVING before the next intent is handled.
					if (saveAfterExpanding)
						savePlaylist(playlist, filename);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if ((getActionPrefix() + "action.SAVE").equals(action))
			{
				// Write playlist saving status
				setStatus(PlaylistStatus.SAVING);

				// Start saving the current playlist
				Playlist playlist = getCurrentPlaylist();
				// Saves whatever currentPlaylist holds. If no load or expansion has set it,
				// savePlaylist reports ERROR_SAVING.
				filename = intent.getStringExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME");
				
				savePlaylist(playlist, filename);
			}
			else if ((getActionPrefix() + "action.CANCEL").equals(action))
			{
				// Handled in onStartCommand()
			}
		}
	}
	
	private void setStatus(PlaylistStatus status)
	{
		// The volatile field lets onDestroy, on the main thread, see the latest status.
		this.status = status;
		
		// Write playlist storage status
		SharedPreferences preferences = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor preferencesEditor = preferences.edit();
			if (preferencesEditor != null)
			{
				preferencesEditor.putString("STATUS", status.name());
				// commit writes synchronously, so the stored status is updated before setStatus
				// returns.
				preferencesEditor.commit();
			}
		}
	}
	
	/**
	 * STATUS is always included. Load errors pass a filename and expand errors pass a playlist id,
	 * and each extra is added only when it is non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		// Broadcast error IPC
		Intent routeIntent = new Intent();
		routeIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		routeIntent.addCategory(Intent.CATEGORY_DEFAULT);
		routeIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null)
			routeIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", filename);
		
		if (playlistId != null)
			routeIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		
		broadcaster.sendBroadcast(routeIntent);
	}
}
