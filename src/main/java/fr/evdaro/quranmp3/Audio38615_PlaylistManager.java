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
 * Serves load, expand, save and cancel actions on one worker thread, persisting the latest status
 * so other components can poll it through getStatus.
 */
public class Audio38615_PlaylistManager extends IntentService {

  // Playlist shared between the handled intents
  private static Playlist currentPlaylist = null;

  private android.support.v4.content.LocalBroadcastManager broadcastManager;

  // Kept so that the running operation can be cancelled
  private volatile Playlist.PlaylistLoader loader = null;
  private volatile Playlist.PlaylistExpander expander = null;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile boolean cancelled = false;

  /**
   * Create a load Intent without any maximum age.
   *
   * @param context A Context of the application package implementing this class.
   * @param filename The name of the playlist file to load.
   */
  static Intent createLoadIntent(final Context context, final String filename) {
    // A zero maximum age makes loadPlaylist accept the file whatever its timestamp.
    final Intent loadIntent = new Intent(Audio38615_PlaylistManager.getActionPrefix() + "action.LOAD", null, context, Audio38615_PlaylistManager.class);
    loadIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", filename);
    // The cast keeps the extra a long; an int extra would be missed by getLongExtra, which would
    // then fall back to the one-day default.
    loadIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);

    return(loadIntent);
  }

  /**
   * Default constructor.
   */
  public Audio38615_PlaylistManager() {
    super("Audio38615_PlaylistManager");
  }

  /**
   * Load playlist from storage.
   *
   * @return The loaded playlist, or <tt>null</tt> if it could not be loaded or is too old.
   */
  private Playlist loadPlaylist(final String filename, final long maximumAgeMillis) {
    // Load playlist file if present
    Playlist playlist = null;
    // Stored in the field rather than a local so that onStartCommand and onDestroy can mark this
    // load as cancelled while it runs.
    loader = new Playlist.PlaylistLoader();

    if (loader != null) {
      try {
        // The time is taken before loading, so a slow read does not add to the measured age.
        final long now = System.currentTimeMillis();
        loader.load(this, filename);

        // Abort as quickly as possible when cancelled
        if (!loader.isCancelled() && !loader.hasFailed()) {
          // Discard playlist that's too old
          final long age = now - loader.timestamp;

          // A non-positive maximum disables the age check; a negative age, from a timestamp in the
          // future, is treated as stale. Example: with a one-day maximum of 86400000 ms, a file
          // saved 90000000 ms ago is stale.
          if ((maximumAgeMillis <= 0) || ((age >= 0) && (age <= maximumAgeMillis))) {
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            // The service is notified only for playlists accepted as fresh, not for stale ones.
            AudioService.onPlaylistLoaded(playlist);
          }
          else {
            setStatus(PlaylistStatus.STALE);
          }
        }
        else if (loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException ignore) {
        // File not found
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ex) {
        // Ignore problems while loading
        ex.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    // Null here means not found, stale, failed or cancelled, and the status set above tells which.
    return(playlist);
  }

  /**
   * Get current playlist status.
   *
   * @param contextWrapper The caller context.
   *
   * @return The playlist status.
   */
  static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // The preferences file is named after the action prefix without its trailing dot, so it must
    // match setStatus exactly.
    final SharedPreferences settings = contextWrapper.getSharedPreferences(Audio38615_PlaylistManager.getActionPrefix().substring(0, Audio38615_PlaylistManager.getActionPrefix().length() - 1), Context.MODE_PRIVATE);
    if ((settings != null) && settings.contains("STATUS")) {
      // valueOf throws if the stored name is no longer a constant of PlaylistStatus.
      status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    return(status);
  }

  public static String getActionPrefix() {
    return "fr.evdaro.quranmp3.Audio38615.PlaylistManager.";
  }

  /**
   * Store a reference to an external playlist.
   *
   * @param playlist A reference to an external playlist.
   */
  static void setCurrentPlaylist(final Playlist playlist) {
    currentPlaylist = playlist;
  }

  private void savePlaylist(final Playlist playlist, final String filename) {
    boolean saved = false;

    // Null or empty inputs skip straight to the error path below, which still sets ERROR_SAVING
    // and broadcasts.
    if ((playlist != null) && (filename != null) && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);

      if (loader != null) {
        try {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          saved = true;

          // Notify that the playlist was saved
          final Intent savedIntent = new Intent();
          savedIntent.setAction(Audio38615_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
          savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          savedIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", filename);
          broadcastManager.sendBroadcast(savedIntent);
        }
        catch (IOException ignore) {
          ignore.printStackTrace();
        }
      }
    }

    // Covers both rejected inputs and an IOException from save, so each failed save sends exactly
    // one error broadcast.
    if (!saved) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      // The error broadcast reads the status field just set, so ERROR_SAVING must be set before
      // it.
      broadcastError(filename, null);
    }
  }

  /**
   * Set and persist current playlist status.
   *
   * @param status The playlist status.
   */
  private void setStatus(final PlaylistStatus status) {
    // The field is written first so broadcasts on this thread see the new value even before the
    // preferences commit.
    this.status = status;
    final SharedPreferences settings = getSharedPreferences(Audio38615_PlaylistManager.getActionPrefix().substring(0, Audio38615_PlaylistManager.getActionPrefix().length() - 1), Context.MODE_PRIVATE);
    if (settings != null) {
      final SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString("STATUS", status.name());
        // commit writes synchronously, so the status is visible to getStatus as soon as this
        // returns.
        editor.commit();
      }
    }
  }

  private void broadcastError(final String filename, final String id) {
    final Intent errorIntent = new Intent();
    errorIntent.setAction(Audio38615_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // Carries the status set just before the call, so callers must set the failure status first.
    errorIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      errorIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", filename);
    }
    if (id != null) {
      errorIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST_ID", id);
    }
    broadcastManager.sendBroadcast(errorIntent);
  }

  /**
   * Retrieve the stored reference to the current playlist.
   *
   * @return a reference to the current playlist.
   */
  static Playlist getCurrentPlaylist() {
    return(currentPlaylist);
  }

  /**
   * Check if expanding is in progress.
   *
   * @param contextWrapper The caller context.
   *
   * @return <tt>true</tt> if expanding is in progress and <tt>false</tt> otherwise.
   */
  static boolean isExpanding(final ContextWrapper contextWrapper) {
    final PlaylistStatus status = getStatus(contextWrapper);

    return status == PlaylistStatus.EXPANDING;
  }

  /**
   * Check if loading or expanding is in progress.
   *
   * @param contextWrapper The caller context.
   *
   * @return <tt>true</tt> if loading or expanding is in progress and <tt>false</tt> otherwise.
   */
  static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
    final PlaylistStatus status = getStatus(contextWrapper);

    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  /**
   * Check if saving or expanding is in progress.
   *
   * @param contextWrapper The caller context.
   *
   * @return <tt>true</tt> if saving or expanding is in progress and <tt>false</tt> otherwise.
   */
  static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
    final PlaylistStatus status = getStatus(contextWrapper);

    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Cancel loading or expanding according to current status
    if (status != PlaylistStatus.SAVING) {
      if ((loader != null) && (loader.isLoading() || loader.isSaving())) {
        loader.state = Playlist.PlaylistLoader.StorageState.CANCELLED;
      }
    }

    if ((expander != null) && (expander.isPreparing() || expander.isExpanding())) {
      expander.cancel();
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    Playlist playlist = null;

    if (intent != null) {
      final String action = intent.getAction();

      // Load with an optional maximum age; without the extra the age limit is one day.
      if ((Audio38615_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action)) {
        // Load stored playlist for further retrieval
        setStatus(PlaylistStatus.LOADING);

        final String filename = intent.getStringExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME");
        final long maximumAgeMillis = intent.getLongExtra("fr.evdaro.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60L * 60L * 1000L);

        if ((filename != null) && !"".equals(filename)) {
          // Try to load the playlist if present and recent enough
          playlist = loadPlaylist(filename, maximumAgeMillis);

          // Any of the three cancel markers counts, because CANCEL can arrive while loading is
          // already underway.
          if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
            // Not cancelled
            if (playlist != null) {
              // Playlist was already retrieved from storage
              if (playlist != null) {
                final Intent loadedIntent = new Intent();
                loadedIntent.setAction(Audio38615_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Stored before broadcasting, so receivers calling getCurrentPlaylist get the new
                // playlist.
                currentPlaylist = playlist;
                loadedIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", filename);
                loadedIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                broadcastManager.sendBroadcast(loadedIntent);
              }
            }
            else {
              // Couldn't retrieve playlist from storage
              final Intent notFoundIntent = new Intent();
              notFoundIntent.setAction(Audio38615_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
              notFoundIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Tells receivers why nothing was loaded: NOT_FOUND, STALE or ERROR_LOADING.
              notFoundIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.STATUS", status.name());
              notFoundIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", filename);
              broadcastManager.sendBroadcast(notFoundIntent);
            }
          }
          else {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
        }
        else {
          // Missing filename
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if ((Audio38615_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action)) {
        // Expand playlist for further saving
        setStatus(PlaylistStatus.EXPANDING);
        // A local copy, so the source stays fixed even if currentPlaylist is replaced during
        // expansion.
        final Playlist sourcePlaylist = currentPlaylist;

        if (sourcePlaylist != null) {
          // Kept for the error broadcasts, since the expanded playlist may be null or cancelled.
          final String savedPlaylistId = sourcePlaylist.id;

          // Get arrays identifiers from the intent
          final int filesResId = intent.getIntExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILES_RES_ID", 0);
          final int titlesResId = intent.getIntExtra("fr.evdaro.quranmp3.PlaylistManager.extra.TITLES_RES_ID", 0);
          final int descriptionsResId = intent.getIntExtra("fr.evdaro.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          final int trackTypesResId = intent.getIntExtra("fr.evdaro.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          final String filename = intent.getStringExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME");
          // A null filename still passes this check; savePlaylist then rejects it and reports
          // ERROR_SAVING.
          final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("fr.evdaro.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

          // Cancel right before expanding begins
          if (cancelled) {
            // Cancelled
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourcePlaylist.id);
            return;
          }
          else if (sourcePlaylist != null) {
            // Get resources
            final Resources resources = getResources();

            if (resources != null) {
              // Create the expander for the playlist
              expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);

              if (expander != null) {
                // Expand playlist
                final String[] files = resources.getStringArray(filesResId);
                final String[] titles = resources.getStringArray(titlesResId);
                final String[] descriptions = resources.getStringArray(descriptionsResId);
                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                // Copies the metadata that the constructor does not take, so the expanded playlist
                // keeps it.
                expander.date = sourcePlaylist.date;
                expander.comment = sourcePlaylist.comment;
                expander.category = sourcePlaylist.category;
                expander.source = sourcePlaylist.source;

                playlist = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
              }
            }
          }

          // Checked before the result, so a cancelled expansion reports cancellation even if it
          // returned a playlist.
          if ((expander != null) && expander.isCancelled()) {
            // Cancelled
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, savedPlaylistId);
          }
          else if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);

            // Receives the expanded playlist.
            AudioService.onPlaylistExpanded(playlist);

            // Broadcast expanded playlist
            if (playlist != null) {
              final Intent expandedIntent = new Intent();
              expandedIntent.setAction(Audio38615_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Replaced before the broadcast, so receivers and a following save use the expanded
              // playlist.
              currentPlaylist = playlist;
              expandedIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              broadcastManager.sendBroadcast(expandedIntent);
            }

            // Save expanded playlist if requested
            if (saveAfterExpanding) {
              savePlaylist(playlist, filename);
            }
          }
          else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, savedPlaylistId);
          }
        }
        else {
          // Playlist not loaded or not found
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ((Audio38615_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action)) {
        // Save playlist for further retrieval
        setStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME");

        savePlaylist(currentPlaylist, filename);
      }
      else if ((Audio38615_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
        // Handled by onStartCommand...
      }
    }
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    if (intent != null) {
      final String action = intent.getAction();

      // Handled here rather than in onHandleIntent, because intents there run one at a time and
      // CANCEL would wait behind the running operation.
      if ((Audio38615_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
        // Cancel current operation
        cancelled = true;

        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.StorageState.CANCELLED;
        }

        if (expander != null) {
          expander.cancel();
        }

        // The CANCEL intent is still passed to super and queued, where onHandleIntent ignores it.
        stopSelf();
      }
    }

    return super.onStartCommand(intent, flags, startId);
  }
}
