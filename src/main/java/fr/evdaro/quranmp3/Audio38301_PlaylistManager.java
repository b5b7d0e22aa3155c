/*
 * Loads, expands and saves a playlist on the IntentService worker thread, which handles LOAD,
 * EXPAND and SAVE intents one at a time. CANCEL is acted on in onStartCommand on the main thread,
 * so it can reach work already running. Each step records a PlaylistStatus both in a volatile
 * field and in private SharedPreferences, which other components read through the static helpers,
 * and outcomes go out as local broadcasts. EXPAND and SAVE read the static currentPlaylist, so a
 * LOAD or setCurrentPlaylist must come first.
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

public class Audio38301_PlaylistManager
  extends IntentService
{
  /**
   * Static, so it is shared by every instance and by callers of the static accessors; it is set
   * after a successful load or expansion.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because onStartCommand and onDestroy, on the main thread, cancel whichever loader the
   * worker last stored here; loading and saving each replace it.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistExpander playlistExpander;
  /**
   * Set by a CANCEL intent; LOAD checks it after loading and EXPAND before expanding.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  /**
   * In-memory copy of the persisted status; its name goes into error and not-loaded broadcasts, so
   * it must be set before they are built.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audio38301_PlaylistManager()
  {
    super("Audio38301_PlaylistManager");
  }
  
  /**
   * A max age of 0 turns off the age check in loadPlaylist; an intent without that extra gets
   * onHandleIntent's one-day default instead.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("fr.evdaro.quranmp3.Audio38301.PlaylistManager.action.LOAD", null, context, Audio38301_PlaylistManager.class);
    intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Returns the playlist only when the file loads without error or cancellation and is not stale,
   * after marking FRESH and notifying AudioService; currentPlaylist is set by onHandleIntent, not
   * here. Otherwise it returns null with STALE, ERROR_LOADING, NOT_FOUND, or LOADING left on a
   * cancelled load.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    this.playlistLoader = new Playlist.PlaylistLoader();
    Playlist.PlaylistLoader loader = this.playlistLoader;
    Playlist playlist = null;
    if (loader != null)
    {
      PlaylistStatus errorStatus;
      try
      {
        // Taken before the load, so age is measured from the start of loading.
        long now = System.currentTimeMillis();
        this.playlistLoader.load(this, fileName);
        if ((!this.playlistLoader.isCancelled()) && (!this.playlistLoader.hasError()))
        {
          // For example, now 1,000,000 and lastModified 900,000 give an age of 100,000 ms; with a
          // max age of 50,000 the file is STALE and null is returned.
          long age = now - this.playlistLoader.lastModified;
          // a positive max age rejects files that are too old or dated in the future
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          playlist = this.playlistLoader.toPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
          return playlist;
        }
        // A cancelled load without an error leaves the status at LOADING; onHandleIntent then sees
        // the cancelled loader and sets CANCELLED_LOADING.
        if (this.playlistLoader.hasError())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        errorStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(errorStatus);
    }
    return playlist;
  }
  
  /**
   * Reads the persisted value rather than the field, so any component can call it, and gives
   * UNKNOWN when nothing was stored. setStatus stores enum names, which valueOf maps back; any
   * other string would make it throw IllegalArgumentException.
   */
  static PlaylistStatus getStatus(ContextWrapper wrapper)
  {
    PlaylistStatus current = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = wrapper.getSharedPreferences("fr.evdaro.quranmp3.Audio38301.PlaylistManager", Context.MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS"))) {
      current = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return current;
  }
  
  public static String getPrefsPrefix()
  {
    return "fr.evdaro.quranmp3.Audio38301.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  /**
   * A null or empty playlist or file name, or an IOException from save, ends in ERROR_SAVING and
   * an error broadcast; success sets SAVED and broadcasts PLAYLIST_SAVED with the file name.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      // Stored in the field so that a CANCEL in onStartCommand can mark this save as cancelled.
      this.playlistLoader = new Playlist.PlaylistLoader(playlist);
      if (this.playlistLoader == null) {
        return;
      }
      try
      {
        this.playlistLoader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction("fr.evdaro.quranmp3.Audio38301.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }
  
  /**
   * commit writes synchronously, so getStatus in another component sees the new value as soon as
   * this returns.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    SharedPreferences prefs = getSharedPreferences("fr.evdaro.quranmp3.Audio38301.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }
  
  /**
   * Sends the current status name, so callers set the failure status first; the file name and
   * playlist id extras are added only when not null.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("fr.evdaro.quranmp3.Audio38301.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null) {
      intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcastManager.sendBroadcast(intent);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper wrapper)
  {
    return getStatus(wrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoading(ContextWrapper wrapper)
  {
    PlaylistStatus current = getStatus(wrapper);
    return (current == PlaylistStatus.LOADING) || (current == PlaylistStatus.EXPANDING);
  }
  
  /**
   * As in isLoading, EXPANDING also counts here.
   */
  static boolean isSaving(ContextWrapper wrapper)
  {
    PlaylistStatus current = getStatus(wrapper);
    return (current == PlaylistStatus.SAVING) || (current == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A loader is cancelled only while it is loading or saving and the status is not SAVING, so a
    // save already marked SAVING is left alone.
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistLoader != null) && ((this.playlistLoader.isLoading()) || (this.playlistLoader.isSaving()))) {
      this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((this.playlistExpander != null) && ((this.playlistExpander.isRunning()) || (this.playlistExpander.isPending()))) {
      this.playlistExpander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null) {
      return;
    }
    String action = intent.getAction();
    if ("fr.evdaro.quranmp3.Audio38301.PlaylistManager.action.LOAD".equals(action))
    {
      // Set before the file name is checked, so getStatus reports LOADING from the start.
      setStatus(PlaylistStatus.LOADING);
      String fileName = intent.getStringExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME");
      // 24 × 60 × 60 × 1000 = 86,400,000 ms, a one-day limit used when the intent has no max age
      // extra.
      long maxAgeMillis = intent.getLongExtra("fr.evdaro.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60L * 60L * 1000L);
      if ((fileName != null) && (!"".equals(fileName)))
      {
        Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
        // A CANCEL flag or a cancelled loader or expander wins over the load result and ends in
        // CANCELLED_LOADING.
        if ((!this.cancelled) && ((this.playlistLoader == null) || (!this.playlistLoader.isCancelled())) && ((this.playlistExpander == null) || (!this.playlistExpander.isCancelled())))
        {
          if (playlist != null)
          {
            if (playlist != null)
            {
              Intent loadedIntent = new Intent();
              loadedIntent.setAction("fr.evdaro.quranmp3.Audio38301.PlaylistManager.broadcast.PLAYLIST_LOADED");
              loadedIntent.addCategory("android.intent.category.DEFAULT");
              // Set here, after AudioService.onPlaylistLoaded has already received the playlist
              // inside loadPlaylist.
              currentPlaylist = playlist;
              loadedIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", fileName);
              loadedIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              this.broadcastManager.sendBroadcast(loadedIntent);
            }
            return;
          }
          // A null result without cancellation is sent with the status loadPlaylist left, such as
          // STALE, NOT_FOUND or ERROR_LOADING.
          Intent notLoadedIntent = new Intent();
          notLoadedIntent.setAction("fr.evdaro.quranmp3.Audio38301.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          notLoadedIntent.addCategory("android.intent.category.DEFAULT");
          notLoadedIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.STATUS", this.status.name());
          notLoadedIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", fileName);
          this.broadcastManager.sendBroadcast(notLoadedIntent);
          return;
        }
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(fileName, null);
        return;
      }
      // Reached when the intent has no file name or an empty one.
      setStatus(PlaylistStatus.ERROR_LOADING);
      broadcastError(fileName, null);
      return;
    }
    if ("fr.evdaro.quranmp3.Audio38301.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // With no static playlist set, expansion ends in ERROR_EXPANDING with no id in the
      // broadcast.
      Playlist sourcePlaylist = currentPlaylist;
      if (sourcePlaylist != null)
      {
        String playlistId = sourcePlaylist.id;
        boolean saveAfterExpanding = false;
        // The four string-array resource ids come from the intent; each is read with
        // getStringArray below.
        int filesResId = intent.getIntExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("fr.evdaro.quranmp3.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("fr.evdaro.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("fr.evdaro.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String fileName = intent.getStringExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME");
        // A missing file name still passes this test, since "".equals(null) is false; savePlaylist
        // then rejects it with ERROR_SAVING.
        if ((!"".equals(fileName)) && (intent.getBooleanExtra("fr.evdaro.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
          saveAfterExpanding = true;
        }
        Playlist expandedPlaylist;
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, sourcePlaylist.id);
          expandedPlaylist = null;
          return;
        }
        else if (sourcePlaylist != null)
        {
          Resources resources = getResources();
          if (resources != null)
          {
            // The expander starts from the source playlist's id, name, URLs, type and entries;
            // addTracks then takes the four arrays and build returns the result.
            this.playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
            if (this.playlistExpander != null)
            {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              Playlist.PlaylistExpander expander = this.playlistExpander;
              expander.rootUrl = sourcePlaylist.rootUrl;
              expander.sourceUrl = sourcePlaylist.sourceUrl;
              expander.type = sourcePlaylist.type;
              expander.entries = sourcePlaylist.entries;
              expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
            }
            else
            {
              expandedPlaylist = null;
            }
          }
          else
          {
            expandedPlaylist = null;
          }
        }
        else
        {
          expandedPlaylist = null;
        }
        // Checked after build, so a cancel during expansion discards a built playlist and reports
        // the source playlist id.
        if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (expandedPlaylist != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          // The service is notified with the expanded playlist, before currentPlaylist is replaced
          // by it.
          AudioService.onPlaylistExpanded(expandedPlaylist);
          if (expandedPlaylist != null)
          {
            Intent expandedIntent = new Intent();
            expandedIntent.setAction("fr.evdaro.quranmp3.Audio38301.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            expandedIntent.addCategory("android.intent.category.DEFAULT");
            currentPlaylist = expandedPlaylist;
            expandedIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
            this.broadcastManager.sendBroadcast(expandedIntent);
          }
          // Saving moves the status on from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
          if (saveAfterExpanding)
          {
            savePlaylist(expandedPlaylist, fileName);
            return;
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
        return;
      }
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      broadcastError(null, null);
      return;
    }
    if ("fr.evdaro.quranmp3.Audio38301.PlaylistManager.action.SAVE".equals(action))
    {
      setStatus(PlaylistStatus.SAVING);
      // Saves whatever the static playlist holds; null there gives ERROR_SAVING.
      savePlaylist(currentPlaylist, intent.getStringExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME"));
      return;
    }
    // cancelling is handled in onStartCommand
    if ("fr.evdaro.quranmp3.Audio38301.PlaylistManager.action.CANCEL".equals(action)) {}
  }
  
  /**
   * Runs on the main thread before the intent is queued, so a CANCEL can flag and cancel the work
   * onHandleIntent is running; the intent still goes on to super and later reaches onHandleIntent,
   * which does nothing with it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if ((intent != null) && ("fr.evdaro.quranmp3.Audio38301.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistLoader != null) {
        this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.playlistExpander != null) {
        this.playlistExpander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
