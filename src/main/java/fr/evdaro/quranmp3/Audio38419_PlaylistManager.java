/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each result through local broadcasts. The loaded or expanded playlist is kept in one
 * static field, so later EXPAND and SAVE requests, and other components, work on whatever LOAD or
 * EXPAND last stored there. Each status change is also written to shared preferences, which lets
 * the static isLoading, isSaving and isExpanding checks answer without a service instance. Cancel
 * requests are handled in onStartCommand on the main thread: they set volatile flags and cancel
 * the storage and expander objects, and the worker checks these after its long steps.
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

public class Audio38419_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread replaces it while onStartCommand and onDestroy read it
	 * from the main thread to cancel work in progress.
	 */
	private volatile Playlist.PlaylistLoader playlistStorage;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Shared by every instance and thread. It is replaced after a successful load or expansion and
	 * read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set only by a CANCEL in onStartCommand and never cleared in this class, so it stays true for
	 * the rest of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the last status passed to setStatus; broadcastError and the not-loaded broadcast put
	 * its name into their extras.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * A max age of 0 makes loadPlaylist accept the stored playlist however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("fr.evdaro.quranmp3.Audio38419.PlaylistManager.action.LOAD", null, context, Audio38419_PlaylistManager.class);
		intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null unless the load finished without cancellation or failure and passed the age
	 * check. On a cancelled load it sets no status and leaves detection to onHandleIntent.
	 */
	private Playlist loadPlaylist(String playlistFileName, long maxAgeMillisecs) {
		Playlist playlist = null;

		this.playlistStorage = new Playlist.PlaylistLoader();

		if (this.playlistStorage == null)
		{
			return playlist;
		}

		try
		{
			long checkpointMillisecs = System.currentTimeMillis();

			this.playlistStorage.load(this, playlistFileName);

			if (!this.playlistStorage.isCancelled() && !this.playlistStorage.hasFailed())
			{
				// Example: now 10,000 and stored timestamp 4,000 give 6,000 ms, accepted under the
				// 86,400,000 default. A timestamp later than now gives a negative value, which
				// counts as stale unless the check is disabled.
				long elapsedTime = checkpointMillisecs - this.playlistStorage.timestamp;

				// A max age of zero or less disables the staleness check.
				if (maxAgeMillisecs <= 0L || (elapsedTime >= 0L && elapsedTime <= maxAgeMillisecs)) {
					playlist = this.playlistStorage.createPlaylist(this);

					setStatus(PlaylistStatus.FRESH);
					// AudioService gets the playlist here, before onHandleIntent stores it in
					// currentPlaylist and broadcasts PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			} else if (this.playlistStorage.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException fnfe) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Reads the persisted status, so it works from any component. A missing key gives UNKNOWN.
	 * valueOf throws IllegalArgumentException if the stored text is not an enum constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = null;

		prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null) {
			if (prefs.contains("STATUS"))
			{
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	public static String getPrefix() {

		return "fr.evdaro.quranmp3.Audio38419.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio38419_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * On success it returns early after the SAVED broadcast. A null playlist, a null or empty
	 * filename, or an IOException all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String playlistFileName) {
		if (playlist != null && playlistFileName != null && !"".equals(playlistFileName)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStorage = new Playlist.PlaylistLoader(playlist);

			if (playlistStorage != null) {
				try {
					playlistStorage.save(this, playlistFileName);

					setStatus(PlaylistStatus.SAVED);

					Intent localIntent = new Intent();

					localIntent.setAction("fr.evdaro.quranmp3.Audio38419.PlaylistManager.broadcast.PLAYLIST_SAVED");
					localIntent.addCategory("android.intent.category.DEFAULT");
					localIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", playlistFileName);

					this.broadcastManager.sendBroadcast(localIntent);
					return;
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);

		broadcastError(playlistFileName, null);
	}

	static final String PREFS_NAME = "fr.evdaro.quranmp3.Audio38419.PlaylistManager";

	/**
	 * commit() writes synchronously, so a readStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs = null;

		prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra lets receivers tell error kinds apart. FILENAME and PLAYLIST_ID are added
	 * only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent localIntent = new Intent();

		localIntent.setAction("fr.evdaro.quranmp3.Audio38419.PlaylistManager.broadcast.ERROR");

		localIntent.addCategory("android.intent.category.DEFAULT");
		localIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.STATUS", this.status.name());

		if (filename != null) {
			localIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", filename);
		}

		if (playlistId != null) {
			localIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		this.broadcastManager.sendBroadcast(localIntent);
	}

	public Audio38419_PlaylistManager() {
		super("Audio38419_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING also counts as loading here.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING also counts as saving here.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Created before any intent is handled; every broadcast in this class goes through it.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING the storage object is not marked cancelled, so a save that has
		// started can finish writing.
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistStorage != null
					&& (playlistStorage.isLoading() || playlistStorage.isSaving()))
			{
				playlistStorage.state = Playlist.PlaylistLoader.StorageState.CANCELLED;
			}
		}

		if (playlistExpander != null
				&& (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();

			if ("fr.evdaro.quranmp3.Audio38419.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME");
				// Without the extra, the age limit is 86,400,000 ms, which is 24 hours.
				// createLoadIntent always sends 0.
				long maxAgeMillisecs = intent.getLongExtra("fr.evdaro.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				if ((filename != null) && (!"".equals(filename))) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// Cancellation is checked before the result, so a playlist returned just
					// before a cancel took effect is discarded.
					if ((cancelled)
							|| ((playlistStorage != null) && (playlistStorage.isCancelled())
							|| ((playlistExpander != null) && (playlistExpander.isCancelled()))))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent localIntent = new Intent();
							localIntent.setAction("fr.evdaro.quranmp3.Audio38419.PlaylistManager.broadcast.PLAYLIST_LOADED");
							localIntent.addCategory("android.intent.category.DEFAULT");

							// Stored before the broadcast is sent, so a receiver that calls
							// getCurrentPlaylist gets this playlist.
							Audio38419_PlaylistManager.currentPlaylist = playlist;

							localIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", filename);
							localIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

							this.broadcastManager.sendBroadcast(localIntent);
						}
					} else {
						Intent localIntent = new Intent();
						localIntent.setAction("fr.evdaro.quranmp3.Audio38419.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						localIntent.addCategory("android.intent.category.DEFAULT");
						// The status comes from loadPlaylist, for example STALE or NOT_FOUND, so
						// receivers learn why nothing was loaded.
						localIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.STATUS", this.status.name());
						localIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", filename);

						this.broadcastManager.sendBroadcast(localIntent);
					}
				} else {
					// A null or empty filename fails at once, with no load attempted.
					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(filename, null);
				}
			} else if ("fr.evdaro.quranmp3.Audio38419.PlaylistManager.action.EXPAND".equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				String playlistId = null;
				int translationFilesId = 0;
				int translationTitlesId = 0;
				int translationDescriptionsId = 0;
				int translationTrackTypesId = 0;
				String playlistFilename = null;
				boolean saveAfterExpansion = false;

				// A local snapshot, so a concurrent setCurrentPlaylist cannot change the playlist
				// partway through expansion.
				Playlist playlistCopy = Audio38419_PlaylistManager.currentPlaylist;
				Playlist expandedPlaylist = null;
				if (playlistCopy != null
						) {
					playlistId = playlistCopy.id;

					translationFilesId = intent.getIntExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILES_RES_ID", 0);
					translationTitlesId = intent.getIntExtra("fr.evdaro.quranmp3.PlaylistManager.extra.TITLES_RES_ID", 0);
					translationDescriptionsId = intent.getIntExtra("fr.evdaro.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					translationTrackTypesId = intent.getIntExtra("fr.evdaro.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					playlistFilename = intent.getStringExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME");
					// An empty filename disables saving. A null filename keeps the extra's value,
					// and savePlaylist then reports ERROR_SAVING.
					saveAfterExpansion = ("".equals(playlistFilename)) ? false : intent.getBooleanExtra("fr.evdaro.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// A cancel received before expansion starts ends the request here, before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistCopy.id);
						return;
					} else if (playlistCopy != null)
					{
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(playlistCopy.id, playlistCopy.name);
							if (playlistExpander != null) {

								String[] origFilenames = resources.getStringArray(translationFilesId);
								String[] origTitles = resources.getStringArray(translationTitlesId);
								String[] origDescriptions = resources.getStringArray(translationDescriptionsId);
								String[] origTrackTypes = resources.getStringArray(translationTrackTypesId);

								// Source, language, author and version are copied from the current
								// playlist, so the expanded playlist carries them too.
								playlistExpander.source = playlistCopy.source;

								playlistExpander.language = playlistCopy.language;
								playlistExpander.author = playlistCopy.author;
								playlistExpander.version = playlistCopy.version;

								expandedPlaylist = playlistExpander.expand(origFilenames, origTitles, origDescriptions, origTrackTypes).build();
							}
						}
					}
				}

				// With no current playlist, expandedPlaylist stays null, and the last branch
				// reports ERROR_EXPANDING with a null id.
				if ((playlistCopy != null) && (playlistExpander != null) && (playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);

					// The listener receives the expanded playlist. It only replaces
					// currentPlaylist below.
					AudioService.onPlaylistExpanded(expandedPlaylist);

					if (expandedPlaylist != null) {
						Intent localIntent = new Intent();
						localIntent.setAction("fr.evdaro.quranmp3.Audio38419.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						localIntent.addCategory("android.intent.category.DEFAULT");

						Audio38419_PlaylistManager.currentPlaylist = expandedPlaylist;

						localIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

						this.broadcastManager.sendBroadcast(localIntent);
					}

					// The save uses the expanded playlist, so the status moves from EXPANDED to
					// SAVING and then to SAVED or ERROR_SAVING.
					if (saveAfterExpansion) {
						savePlaylist(expandedPlaylist, playlistFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, playlistId);
				}
			}
			else if ("fr.evdaro.quranmp3.Audio38419.PlaylistManager.action.SAVE".equals(action)) {

				setStatus(PlaylistStatus.SAVING);

				// Saves whatever playlist is current. If none is set, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlistCopy = Audio38419_PlaylistManager.currentPlaylist;
				String playlistFilename = intent.getStringExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME");
				savePlaylist(playlistCopy, playlistFilename);
			}
			else if ("fr.evdaro.quranmp3.Audio38419.PlaylistManager.action.CANCEL".equals(action))
			{
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action;
		// Cancel requests act at once instead of waiting in the intent queue.
		if ((intent != null) && ("fr.evdaro.quranmp3.Audio38419.PlaylistManager.action.CANCEL".equals(action = intent.getAction())))
		{
			// The worker checks this flag, and marking the storage and expander cancelled stops
			// their work in progress, since the worker may be busy with an earlier intent.
			cancelled = true;
			if (playlistStorage != null)
			{
				playlistStorage.state = Playlist.PlaylistLoader.StorageState.CANCELLED;
			}

			if (playlistExpander != null) {
				playlistExpander.cancel();
			}

			stopSelf();
		}
		// The superclass still queues every intent, CANCEL included, for the worker, where the
		// CANCEL branch does nothing more.
		return super.onStartCommand(intent, flags, startId);
	}
}
