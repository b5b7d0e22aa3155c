/*
 * Drives a screen that lists audio tracks and controls their playback through a bound
 * AudioService, with a seek bar and play, pause, previous, next, shuffle and repeat controls. The
 * playlist comes either straight from resource arrays or from Audio38382_PlaylistManager. That
 * manager loads, expands and saves the list as a JSON file and answers through local broadcasts,
 * which PlaylistManagerReceiver applies and pushes to the service via syncWithService. The service
 * is bound in onStart and unbound in onStop; while bound, its state broadcasts reach
 * AudioServiceReceiver, which changes the controls only when the service's playlist matches this
 * one. Shuffle and repeat modes are kept in a private preferences file and copied onto both the
 * local and the service playlist on each change. Row context menus set a track as a ringtone,
 * notification or alarm sound after permission steps, share it, run cache downloads, or fetch its
 * metadata into a track-info dialog.
 */
package fr.evdaro.quranmp3;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for its own control buttons and as the row-click and row-context-menu
 * listener for PlaylistAdapter, so every user action ends in playTrackAt, a service intent, or one
 * of the mode setters below.
 */
public class Audio38382 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  private static boolean enabledByDefault = true;

  /**
   * One static helper shared by every instance; isParentReachable asks it, with the "material"
   * key, whether the parent activity can be reached.
   */
  private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

  /**
   * -1 means not yet resolved; onCreate fills it from AppUtils.getDefaultThemeId, and the share
   * handlers pass it to AppUtils.getAppLabel for the fallback share text.
   */
  int themeId = -1;

  /**
   * Set only in playerConnection.onServiceConnected and cleared in onDestroy, so nearly every
   * method checks it for null before use; a tap made before the first connection therefore moves
   * the local index but starts nothing.
   */
  private AudioService audioService;
  /**
   * Filled only by cacheConnection; while it is null the cache actions fall back to starting
   * AudioCacheService with explicit intents.
   */
  private AudioCacheService audioCacheService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Canceled and cleared in onStop, so a reconciliation pass never outlives the visible activity.
   */
  private TrackCacheTask trackCacheTask;
  private boolean cacheBound;

  private PlaylistManagerReceiver playlistReceiver;
  private SetRingtoneReceiver ringtoneReceiver;

  /**
   * The trackInfo fields are filled just before showDialog(2), read by onPrepareDialog to fill the
   * dialog, and written to the instance state so a recreated activity can show the same dialog
   * again.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  int trackInfoScrollY;
  /**
   * The metadata task that is running while progress dialog 3 is on screen; canceling that dialog
   * or destroying the activity cancels it.
   */
  TrackInfoTask pendingTask;
  /**
   * The item whose info is being fetched. onPrepareDialog(3) reads it to pick a task, and it is
   * saved as a parcelable so that a recreated activity knows a fetch was in progress.
   */
  AudioItem pendingItem;
  /**
   * Compared with a live item's uri by isNewHtml: when they are equal, no metadata task starts and
   * the dialog opens with empty stream data. Read and written by more than one thread, hence
   * volatile; it is saved with the instance state.
   */
  volatile String lastHtml;
  /**
   * True while the track-info dialog is open; its OK button and cancel clear it, and onCreate
   * reloads the playlist with a zero age limit when it is restored as true.
   */
  boolean showingTrackInfo;
  private View trackInfoView;

  /**
   * The last text handed to setTrackTitleText, kept even when the view is missing, so later checks
   * against the no_track string and the saved instance state see it.
   */
  private String statusText;
  /**
   * -1 means no request in progress. Codes 1, 2 and 3 stand for ringtone, notification and alarm,
   * the same numbers as the context-menu groups, and both fields survive the write-settings and
   * storage-permission round trips until one of them ends.
   */
  private int permissionRequestCode = -1;
  private int pendingTrackIndex = -1;

  /**
   * Read from PodcastPreferences each time the activity starts.
   */
  private PlayerType playerType = PlayerType.STREAM;

  private LocalBroadcastManager broadcastManager;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * The activity's own list. It is replaced by the service's instance when the two match on
   * connection, and by the manager's result when a load or expansion finishes.
   */
  private Playlist playlist;

  /**
   * Dropped when the cache service disconnects.
   */
  private CacheHandle cacheHolder;

  /**
   * The views below are found lazily and cached; onStop clears trackTitleView and seekBar so they
   * are looked up again after a restart.
   */
  private SeekBar seekBar;

  private TextView totalTimeView;
  private TextView currentTimeView;
  private TextView trackTitleView;

  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * Fallback tint used until applyColorTheme resolves a color from the theme or the toolbar
   * swatch.
   */
  private int accentColor = 0xDFFFFFFF;
  /**
   * Tint for the shuffle and repeat indicators in their off state, derived from the accent by
   * applyColorTheme.
   */
  private int iconColor = 0xDFFFFFFF;
  private int toolbarColor;

  /**
   * One Toast reused by showToast, so quick successive messages replace each other instead of
   * queueing.
   */
  private Toast toast = null;

  /**
   * serviceBinding is raised before bindService and serviceBound once the connection arrives;
   * onStart binds only when both are false, which prevents a second bind while the first is still
   * pending.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;

  /**
   * Each flag gates both the context-menu entry and its handler, so clearing one hides and
   * disables that action together.
   */
  private boolean ringtoneAllowed = true;
  private boolean notificationAllowed = true;
  private boolean alarmAllowed = true;
  private boolean shareAllowed = true;

  private boolean shareMenuVisible = true;

  /**
   * Whether the resource track list contains expandable tracks; when true, the playlist goes
   * through the manager service instead of being built in place.
   */
  private boolean playlistExpandable;

  /**
   * Keeps the refresh item in the options menu; it is set when the playlist is expandable and
   * saved across recreation.
   */
  private boolean needRefresh;
  /**
   * A start request for the refresh animation that arrived before the menu item existed;
   * onCreateOptionsMenu honours it.
   */
  private boolean refreshSpinning;
  /**
   * Raised when the system retains a non-configuration instance and cleared in onPause.
   */
  private boolean retainingInstance;
  /**
   * The refresh item captured from the menu, or null when the menu has none; the animation helpers
   * do nothing to it while null.
   */
  private MenuItem refreshMenuItem;

  /**
   * Toggled on every blinker tick so the elapsed time flashes while playback is paused.
   */
  private boolean blinkVisible = false;
  /**
   * Created on the thread that builds the activity; task callbacks post their dialog changes
   * through it so that dialogs are touched on that thread.
   */
  private final Handler mainHandler = new Handler();

  /**
   * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; it is consumed
   * once, either on service connection or in refreshPlaylistView.
   */
  private int autoPlayTrack = -1;
  /**
   * When true, track 0 is played at the next chance, in the same places that consume
   * autoPlayTrack; onCreate resets it.
   */
  private boolean autoplayPending;

  /**
   * Screen rotation recorded in onCreate from the default display.
   */
  private int displayRotation = -1;

  /**
   * The runnable the Blinker runs: each call flips the current-time label between visible and
   * invisible, and stopBlinking leaves it visible.
   */
  private Blinker blinker = new Blinker(new Runnable()
  {
    @Override
    public void run()
    {
      // The label is found lazily by setCurrentTimeText, so it can still be null when the blinker
      // first fires.
      if (currentTimeView != null)
      {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });


  /**
   * Polls the service for the position once per second. It reposts itself only while the service
   * reports playing, so a pause or stop ends the loop, and it quits at once when seekBar has been
   * cleared by onStop.
   */
  private Runnable progressTicker = new Runnable()
    {
      @Override
      public void run()
      {
        if (audioService == null) {
          return;
        }

        if (seekBar == null) {
          return;
        }

        int seekPosition = audioService.getPosition();
        String currentTime;
        // getPosition reports -1 when there is no position; in that case the bar still gets -1,
        // which ProgressBar clamps into its range, and the label shows 0:00.
        if (seekPosition != -1) {
          seekBar.setProgress(seekPosition);
          currentTime = TimeFormatter.format(seekPosition);
        } else {
          seekBar.setProgress(seekPosition);
          currentTime = "0:00";
        }

        setCurrentTimeText(currentTime);

        if (audioService.isPlaying()) {
          // 1000 ms delay, posted on the seek bar so the ticks run on the UI thread.
          seekBar.postDelayed(this, 1000);
        }
      }
    };

  /**
   * Records the sound type and track before any check, because the rationale dialog,
   * onRequestPermissionsResult and onActivityResult all run later and read the fields. When
   * storage is already granted the sound is set at once and the fields are reset.
   */
  private void requestStoragePermission(int requestCode, int trackIndex)
  {
    permissionRequestCode = requestCode;
    pendingTrackIndex = trackIndex;

    int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (permissionCheck != PackageManager.PERMISSION_GRANTED)
    {
      // A rationale dialog comes first when the system says one should be shown; otherwise the
      // system prompt opens directly.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
              case DialogInterface.BUTTON_POSITIVE:
                // Uses the field instead of the parameter because the click arrives later; the
                // field still holds this request's code unless another request replaced it.
                ActivityCompat.requestPermissions(Audio38382.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                  permissionRequestCode);
                break;

              // The default label sits on the negative case, so any button other than OK behaves
              // like Cancel and forgets the pending request.
              default:
              case DialogInterface.BUTTON_NEGATIVE:
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
          }
        };

        showPermissionDialog(getString(R.string.file_save_permission_request), buttonListener, cancelListener);
      }
      else
      {
        // The answer comes back through onRequestPermissionsResult with this same code.
        ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
      }
    }
    else
    {
      // Permission already held: codes 1 to 3 become the matching RingtoneManager type; any other
      // code does nothing.
      switch (requestCode)
      {
        case 1:
          setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;

        case 2:
          setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;

        case 3:
          setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
          break;

        default:
          break;
      }

      permissionRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Handles the answer to the storage prompt. An empty grantResults array, which the platform uses
   * when the prompt was interrupted, is treated as a denial.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
  {
    switch (requestCode)
    {
      case 1:
        // The track comes from pendingTrackIndex, which requestStoragePermission stored before
        // asking.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // Cleared after every request code, including those passed to super, so a stale index is never
    // reused by a later prompt.
    permissionRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Asks the manager service to load the saved JSON playlist. The answer arrives as a
   * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the second one makes the receiver expand
   * the list from resources.
   */
  private void loadPlaylist(long refreshMillis)
  {
    Intent intent = new Intent("fr.evdaro.quranmp3.Audio38382.PlaylistManager.action.LOAD", null, this, Audio38382_PlaylistManager.class);
    intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", "Audio38382_playlist.json");
    // Passed as the maximum age; callers use 0 or 86400000 ms, which is 24 × 60 × 60 × 1000, one
    // day.
    intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", refreshMillis);
    startService(intent);
  }

  /**
   * Turns a RingtoneManager type into its label for error toasts; callers pass only the three
   * supported types, and any other value throws.
   */
  private String getSoundTypeName(int ringtoneType)
  {
    switch (ringtoneType)
    {
      case RingtoneManager.TYPE_RINGTONE:
        return getString(R.string.ringtone);
      case RingtoneManager.TYPE_NOTIFICATION:
        return getString(R.string.notification_sound);
      case RingtoneManager.TYPE_ALARM:
        return getString(R.string.alarm_sound);
      default:
        // Reached only if a caller passes a type other than the three above.
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
  }

  /**
   * Checks, in order, that external storage is mounted, that a playlist exists, that the index
   * names an item, that the item is not a live stream, and that a ringtone is only set on a device
   * with voice telephony. Each failure shows a toast and returns. If all pass, the item, the
   * playlist folder and the type go to SetRingtoneService.
   */
  private void setAsSound(int index, int ringtoneType)
  {
    // Compares with Environment.MEDIA_MOUNTED; read-only or removed storage fails here.
    if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
      return;
    }

    if (playlist != null) {
      AudioItem item = null;
      if (playlist.isValidIndex(index)) {
        item = playlist.getItem(index);
      }

      if (item != null) {
        // A live stream has no finite file that could be set as a sound.
        if (item.stream.isLive())
        {
          String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
          Toast.makeText(this, message, Toast.LENGTH_LONG).show();
          return;
        }

        // Only the ringtone type needs a phone radio; notification and alarm sounds are allowed on
        // any device.
        if (!hasVoiceTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
        {
          Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          return;
        }
      } else {
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }

      // The service's result is broadcast back as RINGTONE_SET or ERROR, the two actions
      // SetRingtoneReceiver is registered for in onStart.
      Intent intent = new Intent(this, SetRingtoneService.class);
      intent.putExtra("fr.evdaro.quranmp3.SetRingtoneService.AUDIO_ITEM", item);
      intent.putExtra("fr.evdaro.quranmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
      intent.putExtra("fr.evdaro.quranmp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
      startService(intent);
    } else {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Builds "audio_event" by lowercasing "Audio" and adding a suffix.
   */
  private static String getEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Starts playback of one row: the local playlist moves to that index, the playlist is handed to
   * the service with autoplay off, and a play intent carries the index. The adapter lookup works
   * as a bounds check: when it returns no item, nothing is sent.
   */
  private void playTrackAt(int trackIndex)
  {
    if (playlist != null) {
      // Moved first so the list shows the new current row even when no service is connected yet.
      playlist.setCurrentIndex(trackIndex);
    }

    AudioItem item = null;
    // Assumes recyclerView was set up in onCreate.
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    if (adapter != null) {
      item = (AudioItem) adapter.getItem(trackIndex);
    }

    if (item != null)
    {
      if (audioService != null) {
        // The service gets this activity's playlist, so after this call isPlaylistPlaying becomes
        // true and the UI follows the service.
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoplay(false);

        Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        audioIntent.putExtra("fr.evdaro.quranmp3.extra.TRACK_INDEX", trackIndex);
        startService(audioIntent);

        // Clearing the cached view makes updateSeekBar rewrite the title with the new track's
        // name.
        trackTitleView = null;

        // After a disconnect the binding is set up again; onServiceConnected then refreshes the
        // seek bar, otherwise it is refreshed at once.
        if (!serviceBound) {
          serviceBinding = true;
          bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
          updateSeekBar();
        }
      }
    }
  }

  /**
   * Stops the flashing and forces the label visible, so a stop that lands on an off tick does not
   * leave the time hidden.
   */
  private void stopBlinking()
  {
    if (blinker != null && currentTimeView != null) {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Binding callback for the player. On connect it stores the service, refreshes the controls,
   * resumes blinking for a paused track of this playlist, reconciles the two playlists, and
   * finally consumes any pending autoplay.
   */
  private ServiceConnection playerConnection  = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder iBinder)
    {
      // The binder holds a reference to the service; the service field is read through .get(), and
      // the null checks after this line allow for a null result.
      ServiceBinder serviceBinder = (ServiceBinder) iBinder;
      audioService = (AudioService) serviceBinder.serviceReference.get();

      serviceBound = true;

      updateSeekBar();

      // Reconnecting to a paused track of this playlist restarts the flashing time that
      // AudioServiceReceiver would otherwise start on the Paused broadcast.
      if (audioService != null && isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        if (blinker != null) {
          blinker.start();
        }
      }

      // If the service already holds a non-empty list that matches ours, the activity adopts the
      // service's instance so it shows the service's current index and state. If the service holds
      // no list or an empty one, ours is handed over. A non-matching list is left alone on both
      // sides.
      if (playlist != null && audioService != null) {
        Playlist updatedPlaylist = audioService.getPlaylist();

        if (updatedPlaylist != null && updatedPlaylist.size() != 0) {
          if (playlist.matches(updatedPlaylist)) {
            playlist = updatedPlaylist;

            // No autoplay on the first connection.
            audioService.startIndex = 0;
            audioService.setAutoplay(false);

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(updatedPlaylist);
            }
          }
        } else {
          // No autoplay on the first connection.
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoplay(false);
        }

        // The launch-intent track wins over the generic pending autoplay; each is cleared after
        // use so a later reconnect does not replay it.
        if (autoPlayTrack >= 0) {
          playTrackAt(autoPlayTrack);
          autoPlayTrack = -1;
          autoplayPending = false;
        } else if (autoplayPending) {
          playTrackAt(0);
          autoplayPending = false;
        }
      }

      // Refreshes the indicators from the preferences now that a service-backed fallback is
      // available.
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }

    // Only the flag drops; the audioService reference stays until onDestroy, so later calls may
    // still reach the old instance.
    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      serviceBound = false;
    }
  };

  /**
   * Binding callback for the cache service: it stores the service, selects the shared cache data
   * file, and loads this activity's own cache file if the service has no record yet.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder iBinder)
    {
      ServiceBinder serviceBinder = (ServiceBinder) iBinder;
      audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();

      cacheBound = true;

      // The first name is set as the current file; the second is loaded only when not found, so an
      // existing record is not reloaded on every bind.
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.loadIfNotFound("Audio38382_cache.dat");
    }

    // Also drops cacheHolder, which belongs to the binding.
    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      cacheBound = false;
      cacheHolder = null;
    }
  };

  /**
   * Brings the control bar in line with the service. When this playlist is the one in the service,
   * the bar is enabled with the track's duration, position and title, and the ticker starts if
   * audio is running. Otherwise everything is reset to no_track and 0:00, the bar is disabled and
   * blinking stops.
   */
  private void updateSeekBar()
  {
    // Looked up on every call because onStop clears the field.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlaylistPlaying()) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          // The title is rewritten only when the view was reset, nothing has been shown yet, or
          // no_track is showing, so a now-playing text or an error already shown by a broadcast is
          // kept.
          if (trackTitleView == null ||
              statusText == null ||
              statusText.equals(getString(R.string.no_track))) {
            setTrackTitleText(audioService.currentTitle());
          }

          // Same -1 rule as progressTicker, but the bar goes to 0 here.
          int seekPosition = audioService.getPosition();
          String currentTime;
          if (seekPosition != -1) {
            seekBar.setProgress(seekPosition);
            currentTime = TimeFormatter.format(seekPosition);
          } else {
            seekBar.setProgress(0);
            currentTime = "0:00";
          }

          setCurrentTimeText(currentTime);

          int duration = audioService.getDuration();
          setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

          if (audioService.isPlaying()) {
            // Starts the one-second polling loop; with the service playing, progressTicker keeps
            // reposting itself from here on.
            seekBar.postDelayed(progressTicker, 1 * 1000);
          }
        } else {
          seekBar.setProgress(0);
        }

        // A new listener is installed on each refresh; only user drags count, and a drag seeks
        // only while this playlist is the service's, while the label follows the thumb in every
        // case.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
              if (isPlaylistPlaying()) {
                audioService.seek(progress);
              }

              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }
        });

        // audioService is known to be non-null here because this branch requires it.
        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);

        updatePlayPauseButtons(false);

        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");

        setTrackTitleText(getString(R.string.no_track));

        stopBlinking();

        // Redraws every row so none keeps showing a state from the service.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * True whenever the service holds a playlist that matches this one, whether audio is running,
   * paused or preparing; most UI updates are gated on it so that another playlist's playback does
   * not drive this screen.
   */
  private boolean isPlaylistPlaying()
  {
    return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
  }

  /**
   * A null value never counts as new; any other value is new unless it equals lastHtml.
   */
  private boolean isNewHtml(String HTML) {
    return HTML != null && !HTML.equals(lastHtml);
  }

  /**
   * Resolves the path through the cache service and checks the disk; false when the service is not
   * bound or the path is null or empty.
   */
  private boolean cachedFileExists(String filePath)
  {
    return audioCacheService != null && filePath != null && filePath.length() > 0
            && new File(audioCacheService.getFilePath(filePath)).exists();
  }

  /**
   * Stores the text before touching the view, so statusText is current even while the layout has
   * no title view.
   */
  private void setTrackTitleText(String statusText)
  {
    // The parameter shadows the field of the same name, hence the explicit this.
    this.statusText = statusText;

    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }

    if (trackTitleView != null) {
      trackTitleView.setText(statusText);
    }
  }

  /**
   * Keeps exactly one of the two buttons visible: pause only when the caller reports playing and
   * this playlist is the service's, play in every other case.
   */
  private void updatePlayPauseButtons(boolean isPlaying)
  {
    // A playing service for some other playlist still shows the play button here.
    boolean thisPlaylistIsPlaying = isPlaying && isPlaylistPlaying();

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }

    if (playButton != null) {
      if (thisPlaylistIsPlaying) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }

    if (pauseButton != null) {
      if (thisPlaylistIsPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private void setCurrentTimeText(String timeText)
  {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }

    if (currentTimeView != null) {
      currentTimeView.setText(timeText);
    }
  }

  private void setTotalTimeText(String timeText)
  {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }

    if (totalTimeView != null) {
      totalTimeView.setText(timeText);
    }
  }

  /**
   * Both buttons share one listener that switches on the button code, and the cancel listener
   * covers back-press and outside taps, so every way out of the dialog reaches one of them.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener)
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(message);
    builder.setPositiveButton(android.R.string.ok, buttonListener);
    builder.setNegativeButton(android.R.string.cancel, buttonListener);
    builder.setOnCancelListener(cancelListener);

    AlertDialog dialog = builder.create();
    dialog.show();
  }

  /**
   * Null or empty messages are ignored; otherwise the single reused Toast gets the new text and is
   * shown again.
   */
  private void showToast(String message)
  {
    if (message != null && message.length() > 0) {
      // Created with empty text once, then only its text changes.
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * -1 means derive the accent from the toolbar theme; if that theme attribute does not resolve,
   * the previous accent stays. Since -1 is also the int value of opaque white 0xFFFFFFFF, a white
   * body text color from onToolbarSwatchReady takes the theme path as well.
   */
  private void applyColorTheme(int accentColor)
  {
    // onCreate passes -1; onToolbarSwatchReady passes the swatch's body text color.
    if (accentColor == -1) {
      int resourceId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
      if (resourceId != 0) {
        // Get the accent color for the activity's theme.
        accentColor = ThemeUtils.getAccent(ThemeUtils.createThemeContext(this, resourceId));
        this.accentColor = accentColor;
      }
    } else {
      this.accentColor = accentColor;
    }

    // Work out our icon color.

    this.iconColor = this.accentColor;

    // The indicator tint starts as the accent and is replaced by ThemeUtils.blend of the toolbar
    // theme and the accent when the theme resolves.
    int resourceId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
    if (resourceId != 0) {
        iconColor = ThemeUtils.blend(ThemeUtils.createThemeContext(this, resourceId), this.accentColor);
    }

    // Transport buttons and time labels take the accent, while the shuffle and repeat indicators
    // take the blended iconColor as their off-state tint.
    ImageView play = (ImageView) findViewById(R.id.play);
    if (play != null) {
      play.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pause = (ImageView) findViewById(R.id.pause);
    if (pause != null) {
      pause.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }

    TextView trackTitle = (TextView) findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(this.accentColor);
    }

    TextView timeCurrent = (TextView) findViewById(R.id.time_current);
    if (timeCurrent != null) {
      timeCurrent.setTextColor(this.accentColor);
    }

    ImageView prev = (ImageView) findViewById(R.id.prev);
    if (prev != null) {
      prev.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView next = (ImageView) findViewById(R.id.next);
    if (next != null) {
      next.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
        shuffleIndicator.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
        repeatIndicator.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
    }

    TextView timeTotal = (TextView) findViewById(R.id.time_total);
    if (timeTotal != null) {
      timeTotal.setTextColor(this.accentColor);
    }
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  /**
   * The static helper decides with the "material" key; the base activity uses the answer.
   */
  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }

  /**
   * Candidate parent activities come from a string-array resource.
   */
  @Override
  public String[] getParentClassNamesArray()
  {
      return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected String getActivityTypeForAnalytics() { return "Audio"; }

  @Override
  protected String getActivityTitleForAnalytics() { return getString(R.string.Audio38382_activity_title); }

  @Override
  protected void setContentView() { setContentView(R.layout.audio_main); }

  /**
   * Row tap from the adapter; a negative index means no row position and is ignored.
   */
  @Override
  public void onItemClick(int trackIndex)
  {
    // Guards playTrackAt from asking the adapter for a negative position.
    if (trackIndex < 0) {
      return;
    }

    playTrackAt(trackIndex);
    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Setup order matters: the controls stub must be inflated before the buttons are looked up, and
   * the recycler and layout manager must exist before any playlist is shown. The playlist then
   * comes from one of three paths: wait for a manager load already running, ask the manager to
   * load the saved file, or build it in place from resource arrays.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio38382_activity_title);

    // The play, pause, prev, next and indicator views live in the stub's layout, so every
    // findViewById for them below depends on this inflation.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.music_controls);
      // With View.NO_ID the inflated root keeps the id from its own layout file instead of taking
      // the stub's; onToolbarSwatchReady later finds it by R.id.music_controls.
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null) {
          stub.setVisibility(View.GONE);
      }
    }

    // The cached button fields are still null on a fresh create, so these lookups always run here.
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
    if (imageButton != null) {
      imageButton.setOnClickListener(this);
    }

    imageButton = (ImageButton) findViewById(R.id.next);
    if (imageButton != null) {
      imageButton.setOnClickListener(this);
    }

    ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      shuffleIndicator.setOnClickListener(this);
    }

    ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      repeatIndicator.setOnClickListener(this);
    }

    // Assumed present in audio_main; the next call would fail without it.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    // use a linear layout manager
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Only resolved once per instance.
    if (themeId == -1)
    {
      themeId = AppUtils.getDefaultThemeId(this);
    }

    // Becomes true when a track-info fetch was running at save time, which forces a fresh playlist
    // load below.
    boolean playlistIsLoading = false;
    if (savedInstanceState != null)
    {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastHtml = savedInstanceState.getString("LastBad7Html");

      pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      // pendingItem is restored here and picked up again if dialog 3 is re-shown.
      playlistIsLoading = pendingItem != null;

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitleText(statusText);
      }

      refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    // The launch extra is read only on a fresh start, so a rotation does not replay the autoplay
    // request.
    if (intent != null && savedInstanceState == null)
    {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    // Cleared on every create; only the launch extra above can request autoplay here.
    autoplayPending = false;

    // A manager load already running is not restarted; its result arrives through
    // PlaylistManagerReceiver once onStart registers it.
    if (Audio38382_PlaylistManager.isLoading(this))
    {
      // On recreation the saved flags are kept; only a fresh start recomputes them from the
      // resource arrays.
      if (savedInstanceState == null) {
        boolean hasExpandableTracks = Playlist.hasExpandableTracks(this, R.array.Audio38382_track_types, R.array.Audio38382_track_files);
        playlistExpandable = hasExpandableTracks;
        needRefresh = hasExpandableTracks;
      }

      // startRefreshAnimation just records the request here, because the options menu does not
      // exist yet.
      if (Audio38382_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }

    else
    {
      // Expandable lists go through the manager, which answers by broadcast; plain lists are built
      // synchronously below.
      playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio38382_track_types, R.array.Audio38382_track_files);

      if (playlistExpandable) {
        needRefresh = true;
        // Reload right away when track info is being shown or fetched, otherwise accept a day-old list.
        loadPlaylist(showingTrackInfo || playlistIsLoading ? 0 : 86400000L);
      } else {
          // Builds the playlist from four parallel resource arrays (files, titles, descriptions,
          // types), tagged with a fixed key, an automatic source and the saved shuffle and repeat
          // modes.
          Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
          playlistExpander.playlistKey = "Audio38382/playlist_335788_62321_38382";
          Playlist.PlaylistExpander trackExpander = playlistExpander.withTracks(this, R.array.Audio38382_track_files, R.array.Audio38382_track_titles, R.array.Audio38382_track_descriptions, R.array.Audio38382_track_types);
          trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
          trackExpander.shuffleMode = getShuffleMode();
          trackExpander.repeatMode = getRepeatMode();
          // The class name becomes the playlist id, the same value expandPlaylist uses, so
          // playlists built either way carry the same id.
          trackExpander.playlistId = getClass().getName();
          playlist = trackExpander.build();

          // The service is normally not bound yet here, so this sets the adapter and scroll
          // position, and autoplay waits for onServiceConnected.
          refreshPlaylistView();
      }
    }

    // Volume keys control music playback.

    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Ads go into the content layout's ad container.
    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.load(this, adLayout);

    // Records the default display's rotation so it is known after any later change.
    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    final Display display = wm.getDefaultDisplay();
    if (display != null)
    {
      displayRotation = display.getRotation();
    }

    // Colors the controls from the theme until onToolbarSwatchReady provides a swatch color.
    applyColorTheme(-1);
  }


  /**
   * Reloads the ad into the same container once the base class signals a delayed load.
   */
  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();

    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.load(this, adLayout);
  }

  /**
   * A swatch of -1 means no swatch color: the control bar background is kept, while the body text
   * color still drives applyColorTheme.
   */
  @Override
  protected void onToolbarSwatchReady(int swatchRgb, int bodyTextColor)
  {
    // The background goes on the inflated controls root found by its own id.
    if (swatchRgb != -1) {
      this.toolbarColor = swatchRgb;
      LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(this.toolbarColor);
      }
    }

    applyColorTheme(bodyTextColor);
  }

  /**
   * Dialog 2 shows track info, dialog 3 is the indeterminate progress shown while info is fetched,
   * and other ids go to super. The managed dialog is built once here and refilled in
   * onPrepareDialog on every show.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case 2:
        // Kept in a field because onPrepareDialog and onSaveInstanceState read views from it.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

        AlertDialog.Builder b = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    showingTrackInfo = false;
                  }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                  }
                });

        return b.create();

      case 3:
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Canceling stops the task and forgets the item. removeDialog drops the cached dialog, so
        // the next showDialog(3) builds a fresh one and the fetch starts again in onPrepareDialog.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (pendingTask != null) {
              pendingTask.cancel(true);
              pendingTask = null;
              pendingItem = null;
              removeDialog(3);
            }
          }
        });

        return progressDialog;

      default:
        return super.onCreateDialog(id);
    }
  }

  /**
   * Refills the managed dialogs on each show. For dialog 2 each metadata section is shown only
   * when its string is non-empty; for dialog 3 this is where the metadata fetch actually starts.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);

    switch (id) {
      case 2:
        // Skipped when the flag is false, for example after the dialog was dismissed but is being
        // restored by the framework.
        if (showingTrackInfo && trackInfoView != null) {
          TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (titleText != null) {
            // Falls back to track_has_no_title for a null or empty title.
            titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
          }

          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);
          TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
              artistText.setText(trackInfoArtist);
              artistText.setVisibility(View.VISIBLE);
            }
          } else {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.GONE);
            }
            if (artistText != null) {
              artistText.setVisibility(View.GONE);
            }
          }

          View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          View albumLine = trackInfoView.findViewById(R.id.album_line);
          TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.VISIBLE);
            }
            if (albumText != null) {
              albumText.setText(trackInfoAlbum);
              albumText.setVisibility(View.VISIBLE);
            }
          } else {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.GONE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.GONE);
            }
            if (albumText != null) {
              albumText.setVisibility(View.GONE);
            }
          }

          View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          View yearLine = trackInfoView.findViewById(R.id.year_line);
          TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.VISIBLE);
            }
            if (yearText != null) {
              yearText.setText(trackInfoYear);
              yearText.setVisibility(View.VISIBLE);
            }
          } else {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.GONE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.GONE);
            }
            if (yearText != null) {
              yearText.setVisibility(View.GONE);
            }
          }

          View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (shoutcastText != null) {
              shoutcastText.setText(trackInfoShoutcast);
              shoutcastText.setVisibility(View.VISIBLE);
            }
          } else {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.GONE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.GONE);
            }
            if (shoutcastText != null) {
              shoutcastText.setVisibility(View.GONE);
            }
          }

          View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLine = trackInfoView.findViewById(R.id.description_line);
          TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionText != null) {
              descriptionText.setText(trackInfoDescription);
              descriptionText.setVisibility(View.VISIBLE);

              // The saved scroll position is restored only when the description is shown, since
              // that is the part that can overflow.
              final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scroll != null)
              {
                // Posted so the scroll runs after layout; scrolling before the content is measured
                // would have no effect.
                scroll.post(new Runnable() {
                  @Override
                  public void run() {
                    scroll.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.GONE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.GONE);
            }
            if (descriptionText != null) {
              descriptionText.setVisibility(View.GONE);
            }
          }
        }
        break;

      // Starts the fetch that matches the item: stream metadata for live items, asset metadata for
      // bundled files, URL metadata for everything else. Every outcome removes this dialog and
      // shows either dialog 2 or dialog 4.
      case 3:
        if (pendingItem != null) {
          final AudioItem item = pendingItem;

          // Live streams use StreamMetadataTask, which reports listener counts and bitrate
          // rendered by showTrackInfo.
          if (item.stream.isLive()) {
            // If the uri equals lastHtml, no task starts and the dialog opens at once with
            // TrackData.empty(), which showTrackInfo renders as title and description only.
            if (isNewHtml(item.uri)) {
              pendingItem = item;

              StreamMetadataTask.StreamMetadataTaskListener taskListener = new StreamMetadataTask.StreamMetadataTaskListener()
                      {
                        @Override
                        public void onGotTrackData(StreamMetadataTask task, TrackData trackData) {
                          showTrackInfo(item, trackData);
                        }

                        @Override
                        public void onParseError(StreamMetadataTask task) {
                          // The parse error may arrive off the UI thread, so the dialog swap is
                          // posted; the pending fields are cleared at once so onDestroy has
                          // nothing to cancel.
                          if (mainHandler != null) {
                            mainHandler.post(new Runnable() {
                              @Override
                              public void run() {
                                removeDialog(3);
                                showDialog(4);
                              }
                            });
                          }

                          pendingTask = null;
                          pendingItem = null;
                        }
                      };

              // Stored before execute so a cancel from the dialog or onDestroy can reach it.
              StreamMetadataTask task = new StreamMetadataTask(taskListener);
              pendingTask = task;
              task.execute(item.uri);
            } else {
              showTrackInfo(item, TrackData.empty());
            }
          } else {
            // Non-live items go through TrackInfoTask listeners that fill album, artist, year and
            // description.
            pendingItem = item;

            TrackInfoTask.TrackInfoTaskListener taskListener = new TrackInfoTask.TrackInfoTaskListener()
                    {
                      // The shoutcast section is blanked because a file has no server statistics.
                      @Override
                      public void onGotStreamInfo(TrackInfoTask task, final String album, final String artist, final String year, final String description, String filePath) {
                        pendingTask = null;
                        pendingItem = null;
                        // State changes and dialog calls run inside the posted runnable so they
                        // happen on the handler's thread.
                        if (mainHandler != null) {
                          mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                              removeDialog(3);

                              trackInfoTitle = item.title;
                              trackInfoShoutcast = "";
                              trackInfoAlbum = album;
                              trackInfoArtist = artist;
                              trackInfoYear = year;
                              trackInfoDescription = description;
                              trackInfoScrollY = 0;

                              showingTrackInfo = true;

                              showDialog(2);
                            }
                          });
                        }
                      }

                      @Override
                      public void onParseError(TrackInfoTask task) {
                        pendingTask = null;
                        pendingItem = null;
                        if (mainHandler != null) {
                          mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                              removeDialog(3);
                              showDialog(4);
                            }
                          });
                        }
                      }
                    };

            // Bundled tracks are read through an AssetFileDescriptor; other items are fetched by
            // URL.
            if (item.isAsset()) {
              AssetTrackInfoTask task = new AssetTrackInfoTask(taskListener);
              pendingTask = task;
              try {
                String filePath = item.uri;
                // A non-empty playlist folder is prefixed: folder "x" and uri "y.mp3" give
                // "x/y.mp3".
                if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                  filePath = playlist.folder + "/" + filePath;
                }
                AssetFileDescriptor assetFd = getAssets().openFd(filePath);
                task.execute(assetFd);
              } catch (IOException ex) {
                ex.printStackTrace();

                pendingTask = null;
                pendingItem = null;

                if (mainHandler != null) {
                  mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                      removeDialog(3);

                      trackInfoTitle = item.title;
                      trackInfoShoutcast = "";
                      trackInfoAlbum = "";
                      trackInfoArtist = "";
                      trackInfoYear = "";
                      trackInfoDescription = item.description;
                      trackInfoScrollY = 0;

                      showingTrackInfo = true;
                      showDialog(2);
                    }
                  });
                }
              }
            } else {
              // Remote files are read from their uri by UrlMetadataTask.
              UrlMetadataTask task = new UrlMetadataTask(taskListener);
              pendingTask = task;

              task.execute(item.uri);
            }
          }
        } else {
          // With no item to describe, the progress dialog is swapped for dialog 4.
          if (mainHandler != null) {
            mainHandler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(3);
                showDialog(4);
              }
            });
          }
        }
        break;
    }
  }


  /**
   * Cancels any metadata fetch and drops the item so no callback opens a dialog on a destroyed
   * activity; unbinding already happened in onStop.
   */
  @Override
  protected void onDestroy()
  {
    if (pendingTask != null) {
      pendingTask.cancel(true);
      pendingTask = null;
    }

    pendingItem = null;

    // Cleared so that code running after destruction finds no service.
    audioService = null;

    super.onDestroy();
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Saves the dialog state, the track-info strings, the refresh flags and the status text that
   * onCreate reads back under the same keys.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }

    outState.putString("LastBad7Html", lastHtml);

    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is only saved while the dialog is open; otherwise the restore in onCreate
    // falls back to 0.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    // The strings are saved even when no dialog is open, so they are stored as null until a dialog
    // has been filled.
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);

    outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
    outState.putBoolean("NeedRefreshAction", needRefresh);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    outState.putString("StatusText", statusText);
  }

  /**
   * Raised when the system retains an instance across a configuration change; onPause clears it.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  /**
   * Builds the menu from audio_list_options_menu, pins share to the action bar or removes it, and
   * keeps the refresh item only when a refresh is possible.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // When share is visible it is forced onto the action bar with its own icon.
    if (shareMenuVisible)
    {
      MenuItem shareMenuItem = menu.findItem(R.id.share);
      if (shareMenuItem != null) {
        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareMenuItem != null)
        {
          shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }

    // The refresh item is captured so that startRefreshAnimation can expand its action view; a
    // request recorded before the menu existed starts the animation now.
    if (needRefresh) {
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (refreshSpinning) {
          startRefreshAnimation();
        }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    // The base class's three-argument variant finishes the menu with this inflater.
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Menu actions return true when handled here; anything left unhandled falls through to super.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem)
  {
    boolean handled = false;

    Intent intent;
    Playlist.ShuffleMode itemShuffleMode;
    Playlist.RepeatMode itemRepeatMode;

    switch (menuItem.getItemId()) {
      case R.id.refresh:
        {
          // Save playback info.
          savePlaybackPosition();

          // Then refresh the list.
          expandPlaylist();

          getEventName();
          getActivityTitleForAnalytics();
          handled = true;
        }
        break;

      // This item only shows a toast.
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;

      case R.id.stop:
        if (audioService != null) {
          intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;

      // The shuffle items leave handled false, so after the mode change they are also passed to
      // super.
      case R.id.shuffle_mode_off:
        itemShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        applyShuffleMode(itemShuffleMode, null);
        break;

      case R.id.shuffle_mode_on:
        itemShuffleMode = Playlist.ShuffleMode.SHUFFLE;
        applyShuffleMode(itemShuffleMode, null);
        break;

      // Repeat changes count as handled only when a playlist exists; otherwise super gets the
      // item.
      case R.id.repeat_mode_off:
        if (playlist != null) {
          itemRepeatMode = Playlist.RepeatMode.OFF;
          applyRepeatMode(itemRepeatMode, null);

          handled = true;
        }
        else {
          handled = false;
        }
        break;

      case R.id.repeat_mode_all:
        if (playlist != null) {
          itemRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
          applyRepeatMode(itemRepeatMode, null);

          handled = true;
        }
        else {
          handled = false;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          itemRepeatMode = Playlist.RepeatMode.ONE_TRACK;
          applyRepeatMode(itemRepeatMode, null);

          handled = true;
        }
        else {
          handled = false;
        }
        break;

      // Share text preference: the service's current title and uri, else the local current item
      // described by describeNowPlaying, else the app label.
      case R.id.share:
        {
          String shareText = "";

          // The title is used only when it is non-empty and not the no_track placeholder; the uri
          // is appended with one space between them.
          if (audioService != null && audioService.hasTrack())
          {
            String title = audioService.currentTitle();
            if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
            {
              shareText = getString(R.string.listening_to, title);
            }

            AudioItem item = audioService.getCurrentItem();
            if (item != null && item.hasUri()) {
              if (shareText.length() > 0) {
                shareText += " ";
              }
              shareText += item.uri;
            }
          }
          else
          {
            // -1 means the local playlist has no current track.
            if (playlist != null && playlist.currentIndex() != -1) {
              AudioItem item = playlist.getCurrentItem();
              shareText = describeNowPlaying(item);
            }
          }

          // The empty check covers the service branch, which can leave shareText empty.
          if (shareText.length() == 0) {
            shareText = getString(R.string.listening_to, AppUtils.getAppLabel(this, themeId));
          }

          Intent sendIntent = new Intent();
          sendIntent.setAction(Intent.ACTION_SEND);
          sendIntent.setType("text/plain");
          sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);

          startActivity(sendIntent);
          handled = true;
        }
        break;
    }

    // Unhandled items go to the base class.
    return handled ? true : super.onOptionsItemSelected(menuItem);
  }

  /**
   * Marks the radio item matching the saved mode each time the menu opens, so the checks follow
   * changes made with the indicator buttons.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem modeGroupMenuItem = menu.findItem(R.id.shuffle_mode);
    if (modeGroupMenuItem != null) {
      SubMenu modeGroupMenu = modeGroupMenuItem.getSubMenu();
      if (modeGroupMenu != null) {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        modeGroupMenuItem = modeGroupMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (modeGroupMenuItem != null) {
          modeGroupMenuItem.setChecked(true);
        }
      }
    }

    modeGroupMenuItem = menu.findItem(R.id.repeat_mode);
    if (modeGroupMenuItem != null) {
      SubMenu modeGroupMenu = modeGroupMenuItem.getSubMenu();
      if (modeGroupMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();

        int menuId;

        // The default label sits on OFF, so any other mode checks the off item.
        switch (repeatMode) {
          default:
          case OFF:
            menuId = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            menuId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            menuId = R.id.repeat_mode_all;
            break;
        }

        modeGroupMenuItem = modeGroupMenu.findItem(menuId);
        if (modeGroupMenuItem != null) {
          modeGroupMenuItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Each entry uses the row index as its item id and the action as its group id;
   * onContextItemSelected reads both back. Entries exist only for a valid index, and ringtone
   * needs voice telephony as well as its flag.
   */
  @Override
  public void onTrackContextMenu(ContextMenu menu, int itemIndex)
  {
    if (playlist != null && playlist.isValidIndex(itemIndex))
    {
      AudioItem item = playlist.getItem(itemIndex);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        // Track info is offered only when the row has an item.
        menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // Hidden on devices without a phone radio, the same rule setAsSound applies.
      if (ringtoneAllowed && hasVoiceTelephony())
      {
        menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
      }

      if (notificationAllowed)
      {
        menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
      }

      if (alarmAllowed)
      {
        menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
      }

      if (shareAllowed)
      {
        menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Dispatches on the group id and uses the item id as the playlist index.
   */
  @Override
  public boolean onContextItemSelected(MenuItem menuItem)
  {
    int index = menuItem.getItemId();
    // -1 is no row index, so the item is not one of ours.
    if (index == -1) {
      return super.onContextItemSelected(menuItem);
    }

    AudioItem item;
    Intent intent;

    // Menu groups: 1-3 set sound, 4 share, 6 track info, 11-19 playback and cache actions.
    switch (menuItem.getGroupId())
    {
      // Storing pendingItem before showDialog(3) is what lets onPrepareDialog start the fetch for
      // this row.
      case 6:
        if (playlist != null) {
          item = playlist.getItem(index);
          if (item != null) {
            item.stream.isLive();
            pendingItem = item;

            showDialog(3);
          }
        }
        break;

      // Sound types need write-settings first and then storage permission. Both steps come back
      // through onActivityResult(50) or onRequestPermissionsResult, so true is returned even
      // though the work is still pending.
      case 1:
        if (ringtoneAllowed)
        {
          // Before Android 6.0 this check is always true, so only the storage step remains.
          if (canWriteSettings())
          {
            requestStoragePermission(1, index);
          }
          else
          {
            requestWriteSettingsPermission(1, index);
          }
          return true;
        }
        break;
      case 2:
        if (notificationAllowed)
        {
          if (canWriteSettings())
          {
            requestStoragePermission(2, index);
          }
          else
          {
            requestWriteSettingsPermission(2, index);
          }
          return true;
        }
        break;
      case 3:
        if (alarmAllowed)
        {
          if (canWriteSettings())
          {
            requestStoragePermission(3, index);
          }
          else
          {
            requestWriteSettingsPermission(3, index);
          }
          return true;
        }
        break;
      // Shares the row's description; true is returned only when a send intent was started.
      case 4:
        if (shareAllowed)
        {
          Intent sendIntent = null;

          if (playlist != null) {
            item = playlist.getItem(index);
            if (item != null) {
              String shareText = describeNowPlaying(item);
              if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, AppUtils.getAppLabel(this, themeId));
              }

              sendIntent = new Intent();
              sendIntent.setAction(Intent.ACTION_SEND);
              sendIntent.setType("text/plain");
              sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }

          if (sendIntent != null) {
            startActivity(sendIntent);
            return true;
          }
        }
        break;

      // Download then play. A play intent for this row is wrapped in a PendingIntent and handed to
      // the cache service, which can fire it when the download finishes. Live items and items that
      // cannot be downloaded are skipped.
      case 11:
        {
          if (playlist != null) {
            item = playlist.getItem(index);
            if (item != null && item.isDownloadable() && !item.stream.isLive()) {
              // A fresh request code per PendingIntent keeps them distinct, since PendingIntents
              // that differ only in extras are otherwise treated as the same one.
              int requestCode = IdGenerator.next();
              Playlist playlist = this.playlist;
              String title = item.title;

              intent = new Intent("fr.evdaro.quranmp3.audio.action.PLAY", null, this, AudioService.class);
              intent.putExtra("fr.evdaro.quranmp3.extra.TRACK_INDEX", index);
              intent.putExtra("fr.evdaro.quranmp3.extra.PLAYER_TYPE", 0);

              if (playlist != null) {
                  intent.putExtra("fr.evdaro.quranmp3.extra.PLAYLIST_ID", playlist.playlistId);
              }

              intent.putExtra("fr.evdaro.quranmp3.extra.PLAYLIST_MANAGER_PREFIX", Audio38382_PlaylistManager.getActionPrefix());

              if (title != null && !title.isEmpty()) {
                intent.putExtra("fr.evdaro.quranmp3.extra.TITLE", title);
              }

              // A second PendingIntent wraps the manager's load request, carried along as an extra
              // of the play intent.
              Intent loaderIntent = Audio38382_PlaylistManager.createLoadIntent(this, "Audio38382_playlist.json");
              intent.putExtra("fr.evdaro.quranmp3.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loaderIntent, 0));

              // Flags of 0 create or reuse a PendingIntent for this code.
              PendingIntent intentToPlay = PendingIntent.getService(this, requestCode, intent, 0);
              if (intentToPlay != null) {
                // The bound service starts the download directly; otherwise an explicit DOWNLOAD
                // intent starts the cache service with the same uri and autoplay intent.
                if (audioCacheService != null) {
                  audioCacheService.startDownload(item.uri, false, true, intentToPlay);
                } else {
                  Intent downloadIntent = new Intent("fr.evdaro.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("fr.evdaro.quranmp3.extra.FROM_URI", item.uri);
                  downloadIntent.putExtra("fr.evdaro.quranmp3.extra.AUTOPLAY", true);
                  downloadIntent.putExtra("fr.evdaro.quranmp3.extra.AUTOPLAY_INTENT", intentToPlay);
                  startService(downloadIntent);
                }
              } else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                return true;
              }

              getEventName();
              getActivityTitleForAnalytics();
            }
          }
        }
        break;

      // Download only: same download rules as group 11, with autoplay off.
      case 12:
        if (playlist != null) {
          item = playlist.getItem(index);
          if (item != null && item.isDownloadable() && !item.stream.isLive()) {
            if (audioCacheService != null) {
              audioCacheService.downloadItem(item.uri);
            } else {
              Intent downloadIntent = new Intent("fr.evdaro.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("fr.evdaro.quranmp3.extra.FROM_URI", item.uri);
              downloadIntent.putExtra("fr.evdaro.quranmp3.extra.AUTOPLAY", false);
              startService(downloadIntent);
            }
          }
        }
        break;

      // Canceling requires the bound cache service; without it nothing happens.
      case 13:
        if (playlist != null && audioCacheService != null) {
          item = playlist.getItem(index);
          if (item != null) {
            audioCacheService.cancelDownload(item.uri);
          }
        }
        break;

      // Deletes the cached copy, directly or through an explicit DELETE intent when unbound.
      case 19:
        if (playlist != null) {
          item = playlist.getItem(index);
          if (item != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteItem(item.uri);
            } else {
              Intent deleteIntent = new Intent("fr.evdaro.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("fr.evdaro.quranmp3.extra.FROM_URI", item.uri);
              startService(deleteIntent);
            }
          }
        }
        break;

      case 14:
      case 15:
        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
        break;

      // Pause works only on the service's current track of this same playlist; any other row falls
      // through and still returns true.
      case 16:
        {
          if (audioService != null && playlist != null) {
            boolean currentTrackIsSelected = false;
            // matches checks the list, isCurrentIndex the row; both must hold.
            if (playlist.matches(audioService.getPlaylist())) {
              if (playlist.isCurrentIndex(index)) {
                currentTrackIsSelected = true;
              }
            }

            if (currentTrackIsSelected) {
              audioService.startIndex = 0;
              audioService.setAutoplay(false);

              intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
              startService(intent);

              return true;
            }
          }
        }
        break;

      case 17:
        {
          if (audioService != null && playlist != null) {
            boolean currentTrackIsSelected = false;
            if (playlist.matches(audioService.getPlaylist())) {
              if (playlist.isCurrentIndex(index)) {
                currentTrackIsSelected = true;
              }
            }

            if (currentTrackIsSelected) {
              audioService.startIndex = 0;
              audioService.setAutoplay(false);

              intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
              startService(intent);

              return true;
            }
          }
        }
        break;

      // Restart from the beginning. For the current track the service seeks to 0; for any row, the
      // cache service's stored progress is reset to 0. The list is redrawn when something changed.
      case 18:
        {
          boolean selectedTrackChanged = false;
          boolean currentTrackIsSelected = false;

          if (audioService != null && playlist != null) {
            currentTrackIsSelected = false;
            if (playlist.matches(audioService.getPlaylist())) {
              if (playlist.isCurrentIndex(index)) {
                currentTrackIsSelected = true;
              }
            }

            // Autoplay is turned off before the seek, as in the other playback actions.
            if (currentTrackIsSelected) {
              audioService.startIndex = 0;
              audioService.setAutoplay(false);
              audioService.seek(0);

              if (audioCacheService != null) {
                audioCacheService.setProgress(playlist.uriAt(index), 0);
              }
              selectedTrackChanged = true;
            } else {
              // A row that is not current only has its stored progress reset, and only when the
              // cache service is bound.
              if (audioCacheService != null) {
                audioCacheService.setProgress(playlist.uriAt(index), 0);
                selectedTrackChanged = true;
              }
            }

            // true is returned here only after a redraw; every other path falls to the final
            // return true.
            if (selectedTrackChanged) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();

                return true;
              }
            }
          }
        }
        break;

      default:
        return super.onContextItemSelected(menuItem);
    }

    return true;
  }

  /**
   * Saves the list scroll position and playback info on every pause, so onCreate's restore has
   * fresh values.
   */
  @Override
  protected void onPause()
  {
    super.onPause();

    savePlaybackPosition();
    retainingInstance = false;
  }

  /**
   * Only expandable playlists are re-checked. An EXPANDED status expands again and a SAVED status
   * reloads with a one-day age limit.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();

    if (playlistExpandable) {
      AdManager.resume();

      // Any other status starts nothing.
      PlaylistStatus status = Audio38382_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        long refreshMillis = 86400000L;
        loadPlaylist(refreshMillis);
      }
    }
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  /**
   * Back from the system write-settings screen. If the permission was granted, the remembered
   * request moves on to the storage step; otherwise it is dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // 50 is the request code of the write settings screen.
    if (requestCode == 50) {
      // The result code is ignored, since the settings screen does not report the choice; the
      // setting itself is checked instead.
      if (canWriteSettings())
      {
        if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
          requestStoragePermission(permissionRequestCode, pendingTrackIndex);
        }
      }
      else
      {
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * OFF shows the plain repeat icon in iconColor, ONE_TRACK the repeat-one icon in the accent, and
   * ALL_TRACKS the plain icon in the accent; a missing indicator view makes this a no-op.
   */
  private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
  {
    ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      switch (repeatMode) {
        case OFF:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
          repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * SEQUENTIAL shows the shuffle icon in iconColor, while SHUFFLE only re-tints the current
   * drawable with the accent.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
  {
    ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      switch (shuffleMode) {
        case SEQUENTIAL:
          shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
          break;
        // The drawable is left as set earlier, normally from the layout or the SEQUENTIAL case.
        case SHUFFLE:
          shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * The saved name under PLAYLIST_MODE wins, defaulting to SEQUENTIAL. Enum valueOf throws
   * IllegalArgumentException for a stored name that is not a constant, so only known names should
   * be written.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    SharedPreferences appPrefs = getAppPrefs();
    Playlist.ShuffleMode shuffleMode = null;

    if (appPrefs != null) {
      // Written by applyShuffleMode with ShuffleMode.name(), which valueOf reads back.
      String shuffleModeName = appPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
      shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
    }

    if (shuffleMode == null)
    {
      if (playlist != null)
      {
        shuffleMode = playlist.shuffleMode;
      }
      else if (audioService != null)
      {
        shuffleMode = audioService.getShuffleMode();
      }
      else
      {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return shuffleMode;
  }

  /**
   * Same pattern as getShuffleMode with the REPEAT_MODE key and OFF as the default.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    SharedPreferences appPrefs = getAppPrefs();
    Playlist.RepeatMode repeatMode = null;

    if (appPrefs != null) {
      String repeatModeName = appPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
    }

    if (repeatMode == null)
    {
      if (playlist != null)
      {
        repeatMode = playlist.repeatMode;
      }
      else if (audioService != null)
      {
        repeatMode = audioService.getRepeatMode();
      }
      else
      {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }

    return repeatMode;
  }

  /**
   * A fixed-name file kept apart from getPreferences, the activity-named file that
   * savePlaybackPosition uses for the scroll position.
   */
  private SharedPreferences getAppPrefs()
  {
    return getSharedPreferences("fr.evdaro.quranmp3.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Sets the mode on both lists and, when turning shuffle on, shuffles each. The service's list is
   * skipped when isSamePlaylist reports it is the local one, so that list is not shuffled twice.
   * The choice is saved with a synchronous commit.
   */
  private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
  {
    // Set shuffle mode in both the local playlist and the service playlist.

    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;

      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    // The service may hold another activity's playlist; the mode is applied to it regardless.
    Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
    if (serviceList != null) {
      serviceList.shuffleMode = shuffleMode;

      // Only turning shuffle on reorders a list; turning it off just changes the mode.
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        boolean differentLists = true;
        if (playlist != null) {
          differentLists = !(serviceList.isSamePlaylist(playlist));
        }

        if (differentLists) {
          serviceList.shuffle();
        }
      }
    }

    updateShuffleIcon(shuffleMode);

    // Save in preferences.
    SharedPreferences appPrefs = getAppPrefs();
    // commit writes synchronously, so the next getShuffleMode already sees the new value.
    if (appPrefs != null) {
      SharedPreferences.Editor editor = appPrefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }

    if (toastText != null && toastText.length() > 0) {
      showToast(toastText);
    }
  }

  /**
   * Routed through the service's setter and stored on the local playlist, then saved under
   * REPEAT_MODE.
   */
  private void applyRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
  {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    updateRepeatIcon(repeatMode);

    // Save in preferences.
    SharedPreferences appPrefs = getAppPrefs();
    if (appPrefs != null) {
      SharedPreferences.Editor editor = appPrefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if (toastText != null && toastText.length() > 0) {
      showToast(toastText);
    }
  }

  /**
   * Order matters: the list is published through the manager's static setCurrentPlaylist before
   * the SAVE intent starts, because that static slot is where the list is handed to the manager.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("fr.evdaro.quranmp3.Audio38382.PlaylistManager.action.SAVE", null, this, Audio38382_PlaylistManager.class);
    intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", "Audio38382_playlist.json");

    // The list is handed over by reference, not through the intent.
    Audio38382_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  // Carries the service's current track and state over to a newly loaded playlist, then hands it to the service.
  private void syncWithService(Playlist newPlaylist)
  {
    // The service is only updated when both it and the new list exist.
    if (audioService != null && newPlaylist != null) {
      Playlist serviceList = audioService.getPlaylist();
      if (serviceList != null) {
        // Called before the comparisons below.
        Playlist.prepareForSync();
        // When the service already holds this very list, the index carry-over is skipped; a list
        // that does not match the new one is left in place and nothing is handed over.
        if (!serviceList.sameAs((Object) playlist)) {
          if (!serviceList.matches(newPlaylist)) {
            return;
          }

          // The service's index is trusted only while it still points at the service's current
          // item. Otherwise the item is looked up in the new list, first by equality and then by
          // uri; for example, a track at index 4 that now sits at 6 makes 6 the new current index.
          int index = serviceList.currentIndex();
          if (index == -1 || !AudioItem.areEqual(serviceList.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              index = -1;
            }
          }

          // A lookup that found nothing gives -1, which fails this check and leaves the new list's
          // index as it was.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The new list takes over the service's playing, paused or stopped state.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }

      // Reached with or without a service list, so a service that held none receives this one too.
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  /**
   * Builds the share sentence: title, then album, artist and year in parentheses, then the uri.
   * For example, title T, album A, year Y and uri u give "T (A, Y) u". Without a title only the
   * uri is used, and the result is always wrapped in the listening_to string.
   */
  private String describeNowPlaying(AudioItem item)
  {
    String description = "";

    if (item != null && item.title != null && item.title.length() > 0)
    {
      description = item.title;
      String album = item.album;
      String artist = item.artist;
      String year = item.year;
      boolean hasAlbum = album != null && album.length() > 0;
      boolean hasArtist = artist != null && artist.length() > 0;
      boolean hasYear = year != null && year.length() > 0;
      // Present parts are joined with ", " in the order album, artist, year, and absent parts are
      // skipped.
      if (hasAlbum || hasArtist || hasYear)
      {
        description += " (";

        if (hasAlbum) {
          description += album;
          if (hasArtist)
            description += ", " + artist;
          if (hasYear)
            description += ", " + year;
        } else if (hasArtist) {
          description += artist;
          if (hasYear)
            description += ", " + year;
        } else if (hasYear) {
          description += year;
        }
        description += ")";
      }
      if (item.hasUri()) {
        if (description.length() > 0) {
          description += " ";
        }

        description += item.uri;
      }
    }
    else
    {
      // No title: the uri alone, or an empty description when the uri is empty too.
      if (item != null && item.uri != null && item.uri.length() > 0)
      {
        description = item.uri;
      }
    }

    // Wrapped even when the description is empty.
    return getString(R.string.listening_to, description);
  }

  /**
   * A missing TelephonyManager counts as having telephony; PHONE_TYPE_NONE is the only value
   * treated as no voice service.
   */
  private boolean hasVoiceTelephony()
  {
    TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (manager != null) {
      return manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    return true;
  }

  /**
   * Can run on the metadata task's thread: the pending fields are cleared at once, and all dialog
   * work is posted to mainHandler.
   */
  private void showTrackInfo(final AudioItem item, final TrackData trackData) {
    // Cleared before posting, so onDestroy no longer cancels a task that has already reported.
    pendingTask = null;
    pendingItem = null;

    if (mainHandler != null) {
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          // Show the track info dialog with the data we got.

          removeDialog(3);

          // TrackData.empty() is compared by reference; that value or null gives the plain title
          // with an empty shoutcast section.
          if (trackData != null && trackData != TrackData.empty()) {
            String EOL = System.getProperty("line.separator");

            trackInfoTitle = item.title;
            // A stream title is appended after a blank line, two line separators.
            if (trackData.getStreamTitle().length() > 0) {
              trackInfoTitle += EOL + EOL + trackData.getStreamTitle();
            }

            trackInfoShoutcast = "";

            // Five lines joined by the platform line separator: online status, current listeners
            // out of the limit, peak, maximum, and bitrate.
            trackInfoShoutcast += getString(trackData.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            trackInfoShoutcast += EOL;

            trackInfoShoutcast += getString(R.string.metadata_current_listeners, trackData.currentListeners, trackData.listenerLimit);
            trackInfoShoutcast += EOL;

            trackInfoShoutcast += getString(R.string.metadata_peak_listeners, trackData.peakListeners);
            trackInfoShoutcast += EOL;

            trackInfoShoutcast += getString(R.string.metadata_max_listeners, trackData.maxListeners);
            trackInfoShoutcast += EOL;

            trackInfoShoutcast += getString(R.string.metadata_bitrate, trackData.bitrate);
          } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;

          showingTrackInfo = true;

          showDialog(2);

          isNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * Handles the control bar. Play hands this playlist to the service; prev and next drive the
   * service when it holds this playlist and otherwise only move the local selection; shuffle
   * toggles; repeat cycles through its three modes.
   */
  @Override
  public void onClick(View v)
  {
    if (v == null) {
      return;
    }

    Intent audioIntent;

    int id = v.getId();
    // Play needs a bound service; before the first connection a tap does nothing.
    if (id == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;

        audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        // Starts at the local current index, or 0 when there is no playlist.
        audioIntent.putExtra("fr.evdaro.quranmp3.extra.TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0);
        audioIntent.putExtra("fr.evdaro.quranmp3.extra.PLAYER_TYPE", 0);

        startService(audioIntent);

        getEventName();
        getActivityTitleForAnalytics();
      }
    } else if (id == R.id.pause) {
      if (audioService != null) {
        audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(audioIntent);
      }
    } else if (id == R.id.stop) {
      if (audioService != null) {
        audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(audioIntent);
      }
    } else if (id == R.id.prev) {
      // While the service plays another list or none, prev and next only move the local current
      // row and redraw, without starting playback.
      if (isPlaylistPlaying()) {
        audioIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
        startService(audioIntent);
      } else {
        // The previous-track logic of the local list decides the new index.
        if (playlist != null) {
          playlist.previous();

          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
    } else if (id == R.id.next) {
      if (isPlaylistPlaying()) {
        audioIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(audioIntent);
      } else {
        if (playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);

          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
    } else if (id == R.id.indicator_shuffle) {
      // Two states: SEQUENTIAL becomes SHUFFLE and anything else becomes SEQUENTIAL, each with its
      // own toast.
      Playlist.ShuffleMode shuffleMode = getShuffleMode();

      if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        applyShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        applyShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
      }
    } else if (id == R.id.indicator_repeat) {
      Playlist.RepeatMode repeatMode = getRepeatMode();

      // Cycle OFF → ONE_TRACK → ALL_TRACKS → OFF, each step with its own toast.
      switch (repeatMode) {
        case OFF:
          repeatMode = Playlist.RepeatMode.ONE_TRACK;
          applyRepeatMode(repeatMode, getString(R.string.repeating_current_song));
          break;

        case ONE_TRACK:
          repeatMode = Playlist.RepeatMode.ALL_TRACKS;
          applyRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
          break;

        case ALL_TRACKS:
          repeatMode = Playlist.RepeatMode.OFF;
          applyRepeatMode(repeatMode, getString(R.string.repeat_is_off));
          break;

        default:
          break;
      }
    }
  }

  /**
   * Asks the manager to rebuild the playlist from the four resource arrays and save it afterwards.
   * The result arrives as PLAYLIST_EXPANDED or an ERROR broadcast, which also stops the refresh
   * animation started here.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("fr.evdaro.quranmp3.Audio38382.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio38382_PlaylistManager.class);

    // Built with key, source, modes and id but without tracks, and published as the manager's
    // current playlist before the service starts.
    Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

    playlistExpander.playlistKey = "Audio38382/playlist_335788_62321_38382";
    playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;

    playlistExpander.shuffleMode = getShuffleMode();
    playlistExpander.repeatMode = getRepeatMode();
    playlistExpander.playlistId = getClass().getName();

    // Must precede startService, which runs the expansion on this list.
    Audio38382_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

    intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio38382_track_files);
    intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio38382_track_titles);
    intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio38382_track_descriptions);
    intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio38382_track_types);
    intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", "Audio38382_playlist.json");
    // The manager saves the expanded list itself, which is why the EXPANDED handler does not call
    // savePlaylist.
    intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);
    startRefreshAnimation();
  }

  private void startRefreshAnimation()
  {
    // Without a menu item yet, remember to start once the menu is created.
    refreshSpinning = true;
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      refreshSpinning = false;
    }
  }

  /**
   * Collapses the action view if the menu item exists and always clears the pending start, so a
   * later menu creation does not restart the animation.
   */
  private void stopRefreshAnimation()
  {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    refreshSpinning = false;
  }

  /**
   * Stores the first fully visible row as listIndex, with NO_POSITION stored as 0. With a playlist
   * present it also stores the playback state name and the current track, committed synchronously
   * into the activity's own preferences.
   */
  private void savePlaybackPosition()
  {
    if (layoutManager != null) {
      // NO_POSITION means no row is fully visible, for example an empty list.
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == RecyclerView.NO_POSITION) {
        index = 0;
      }

      SharedPreferences.Editor preferencesEditor;
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);

      if (preferences != null) {
        preferencesEditor = preferences.edit();
        if (preferencesEditor != null) {
          preferencesEditor.putInt("listIndex", index);

          // Only the scroll index is written when there is no playlist.
          if (playlist != null) {
            preferencesEditor.putString("playerState", playlist.playbackState.name());
            preferencesEditor.putInt("currentTrack", playlist.currentIndex());
          }

          preferencesEditor.commit();
        }
      }
    }
  }


  /**
   * Shows the current playlist, scrolls to the saved row, and then consumes a pending autoplay if
   * the service is bound.
   */
  private void refreshPlaylistView()
  {
    if (recyclerView == null) {
      return;
    }

    // The adapter is created once, with this activity as context, click listener and context-menu
    // listener; later calls only swap its playlist.
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio38382));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    // listIndex is written by savePlaybackPosition.
    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    if (preferences != null) {
      int index = preferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }

    // Without a service the autoplay request stays pending until onServiceConnected.
    if (playlist == null || audioService == null) {
      return;
    }

    // Autoplay fires only when the service is preparing, or when it is paused on a different list;
    // && binds tighter than ||, so isPreparing alone is enough. In every other state the request
    // is dropped.
    if (autoPlayTrack >= 0) {
      boolean sameList = playlist.matches(audioService.getPlaylist());

      // For example, a service paused on this same list is left alone and autoPlayTrack is still
      // cleared.
      if (audioService.isPreparing() || audioService.isPaused() && !sameList) {
        playTrackAt(autoPlayTrack);
      }

      autoPlayTrack = -1;
    } else if (autoplayPending) {
      boolean sameList = playlist.matches(audioService.getPlaylist());

      if (audioService.isPreparing() || audioService.isPaused() && !sameList) {
        playTrackAt(0);
      }
    } else {
      return;
    }

    // Reached after either branch, so the generic request is cleared even when nothing played.
    autoplayPending = false;
  }

  /**
   * Before Android 6.0 (API 23) the write-settings permission is granted at install, so true is
   * returned.
   */
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      return Settings.System.canWrite(this);
    }

    return true;
  }

  /**
   * Records the request and asks through a dialog whether to open the system write-settings
   * screen; the answer comes back in onActivityResult with request code 50.
   */
  private void requestWriteSettingsPermission(int requestCode, int trackIndex)
  {
    permissionRequestCode = requestCode;
    pendingTrackIndex = trackIndex;

    DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
          case DialogInterface.BUTTON_POSITIVE:
              // Opens the write-settings screen for this app's package.
              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              intent.setData(Uri.parse("package:fr.evdaro.quranmp3"));
              startActivityForResult(intent, 50);
              break;

          default:
          case DialogInterface.BUTTON_NEGATIVE:
              permissionRequestCode = -1;
              pendingTrackIndex = -1;
              break;
        }
      }
    };

    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
    {
      @Override
      public void onCancel(DialogInterface dialog)
      {
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
      }
    };

    showPermissionDialog(getString(R.string.write_settings_permission_request), buttonListener, cancelListener);
  }

  /**
   * Receives the player's local broadcasts while the activity is started. Every one is ignored
   * unless the service is playing this playlist, so another playlist's events never touch this
   * screen.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Checked before the action is read, so even errors from another playlist are dropped.
      boolean thisPlaylistIsPlaying = isPlaylistPlaying();
      if (!thisPlaylistIsPlaying) {
        return;
      }

      if ("fr.evdaro.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
        String playerState = intent.getStringExtra("fr.evdaro.quranmp3.extra.STATE");
        intent.getIntExtra("fr.evdaro.quranmp3.extra.PLAYER_TYPE", 0);

        // The state name is turned back into the enum with valueOf.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playerState);
        switch (state) {
          // Preparing shows the pause button at once and resets the time to 0:00 before the track
          // has a duration.
          case Preparing:
            if (audioService != null) {
              setTrackTitleText(audioService.currentTitle());
            }

            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;

          // Stopped resets the bar and time and blanks the title, except when no_track is already
          // showing.
          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }

            if (seekBar != null) {
              seekBar.setProgress(0);
            }

            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            stopBlinking();

            // A null status also keeps the title as it is.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitleText("");
            }

            break;

          // Playing redoes the full refresh, which also restarts the one-second ticker.
          case Playing:
            updateSeekBar();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;

          // Paused shows the play button and flashes the time through the blinker.
          case Paused:
            updatePlayPauseButtons(false);
            if (blinker != null) {
              blinker.start();
            }
            break;

          default:
            break;
        }

        // Every state change redraws the rows.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("fr.evdaro.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int currentPosition = intent.getIntExtra("fr.evdaro.quranmp3.extra.SEEK_POSITION", 0);
          seekBar.setProgress(currentPosition);
          setCurrentTimeText(TimeFormatter.format(currentPosition));
        }
      }
      else if ("fr.evdaro.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String playerNowPlayingText = intent.getStringExtra("fr.evdaro.quranmp3.extra.NOW_PLAYING_TEXT");
        if (playerNowPlayingText == null || playerNowPlayingText.length() == 0) {
          playerNowPlayingText = getString(R.string.no_track);
        } else {
          // Only the Stopped state changes the incoming text.
          if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              playerNowPlayingText = "";
            }
          }
        }

        setTrackTitleText(playerNowPlayingText);
      }
      else if ("fr.evdaro.quranmp3.broadcast.TRACK_CHANGED".equals(action)) {
      }
      else if ("fr.evdaro.quranmp3.broadcast.ERROR".equals(action)) {
        // The service's error message replaces the title; a missing message changes nothing.
        String error = intent.getStringExtra("fr.evdaro.quranmp3.extra.ERROR_MESSAGE");
        if (error != null) {
          setTrackTitleText(error);
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Reconciles the cache service's records with the playlist in the background and returns whether
   * any record changed. onPostExecute then redraws the list. The activity field is read without a
   * null check, so it must be assigned before execute.
   */
  final class TrackCacheTask extends AsyncTask
  {
    /**
     * The activity whose playlist, services and views the task reads.
     */
    Audio38382 activity;

    @Override
    protected void onCancelled()
    {
    }

    /**
     * Per tracked item: a pinned item loses its pin when caching is off or its file is gone; a
     * downloaded, unpinned item is pinned if its file exists and otherwise reset to NONE. With a
     * service bound, queued items are downloaded and the playback states are brought in line.
     */
    @Override
    protected Object doInBackground(Object[] params)
    {
      Playlist playlist = activity.playlist;
      boolean changed = false;

      if (playlist != null && activity.audioCacheService != null) {
        // Both policy flags are read once for the whole pass.
        boolean cacheEnabled = CachePolicy.isCacheEnabled();
        boolean queuedEnabled = CachePolicy.isDownloadQueued();

        if (activity.audioService != null) {
          // True when the service is on this playlist; only then can an item be marked as the
          // current one.
          boolean songPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
          // When another list is playing, AudioItem.empty() stands in as the current item, and
          // songPlaying being false keeps the current-item branch off anyway.
          AudioItem currentItem = songPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

          int size = activity.playlist.size();

          for (int index = 0; index < size && !isCancelled(); ++index) {
            AudioItem item = activity.playlist.getItem(index);
            if (item != null) {
              String uri = item.uri;
              boolean isCurrentItem = item.matches(currentItem);

              if (activity.audioCacheService.isTracked(uri))
              {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                // A pin is kept only while caching is on and the cached file still exists on disk.
                if (cacheItem.pinned)
                {
                  if (!(cacheEnabled && activity.cachedFileExists(cacheItem.filePath)))
                  {
                    activity.audioCacheService.setItemFlag(uri, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  // An unpinned download is pinned when its file is present; otherwise its record
                  // falls back to NONE.
                  if (cacheEnabled && activity.cachedFileExists(cacheItem.filePath)) {
                    activity.audioCacheService.setItemFlag(uri, true);
                  } else {
                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }

                CacheItem.CacheState state = cacheItem.state;
                // Queued items start downloading only when the policy allows queued downloads and
                // the item is a downloadable, non-live file.
                if (queuedEnabled && state == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.stream.isLive()) {
                    activity.audioCacheService.downloadItem(item.uri);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING ||
                        state == CacheItem.CacheState.STREAMING) && (!songPlaying || !isCurrentItem)) {
                  // A record still marked PLAYING or STREAMING for a track the service is not
                  // playing from this list is set to STOPPED.
                  activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }

              // The service's current track gets STREAMING or PLAYING while running and PAUSED
              // while paused; other service states leave its record as it was.
              if (songPlaying && isCurrentItem) {
                if (activity.audioService.isPlaying()) {
                  activity.audioCacheService.setItemStatus(uri, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                  changed = true;
                } else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          // Without a service only the pin and download checks run; playback states are not
          // touched.
          int size = activity.playlist.size();

          for (int index = 0; index < size && !isCancelled(); ++index)
          {
            AudioItem item = activity.playlist.getItem(index);
            if (item != null) {
              String uri = item.uri;

              if (activity.audioCacheService.isTracked(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                if (cacheItem.pinned) {
                  if (!(cacheEnabled && activity.cachedFileExists(cacheItem.filePath))) {
                    activity.audioCacheService.setItemFlag(uri, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (cacheEnabled && activity.cachedFileExists(cacheItem.filePath)) {
                    activity.audioCacheService.setItemFlag(uri, true);
                  } else {
                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService service = activity.audioCacheService;
      }

      // Boxed so it can pass through the untyped AsyncTask result.
      return new Boolean(changed);
    }

    /**
     * Runs on the UI thread after doInBackground.
     */
    @Override
    protected void onPostExecute(Object result)
    {
      Boolean changed = (Boolean) result;
      // A pass canceled by onStop does not redraw.
      if (!isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Applies the manager's answers. LOADED and EXPANDED replace the playlist, apply the saved
   * modes, sync with the service and redraw; NOT_LOADED falls back to expanding from resources; an
   * expansion error stops the refresh animation.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("fr.evdaro.quranmp3.Audio38382.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Computed before the playlist field is replaced, so it compares the service's list with
        // the old local one: true when the service has no list or was on this playlist.
        boolean needStart = audioService != null &&
                (audioService.getPlaylist() == null ||
                audioService.getPlaylist().matches(playlist));

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        // The loaded list is read from the manager's static slot, not from the intent.
        Playlist loadedPlaylist = Audio38382_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          // Saved preferences override whatever modes the loaded file carried.
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // Carries the service's current track into the new list before the adapter shows it.
          syncWithService(playlist);
          refreshPlaylistView();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());

          // Hands the loaded list back to the manager's save action.
          savePlaylist();

          // A service that was idle or on this playlist is moved to the new instance, while a
          // service on another list keeps its own.
          if (needStart)
          {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }

          updateSeekBar();

          // Restores the flashing time when the new list is the one paused in the service.
          if (audioService != null && isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            if (blinker != null) {
              blinker.start();
            }
          }
        }
      }
      else if ("fr.evdaro.quranmp3.Audio38382.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // No saved list could be read, so it is rebuilt from the resource arrays; the answer comes
        // back as PLAYLIST_EXPANDED.
        expandPlaylist();
      }
      else if ("fr.evdaro.quranmp3.Audio38382.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // Same flow as LOADED, minus savePlaylist and the seek-bar refresh, since the manager
        // saves after expanding.
        boolean needStart = audioService != null &&
                (audioService.getPlaylist() == null ||
                audioService.getPlaylist().matches(playlist));

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist expandedPlaylist = Audio38382_PlaylistManager.getCurrentPlaylist();

        if (expandedPlaylist != null)
        {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncWithService(playlist);
          refreshPlaylistView();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());

          // Same rule as in the LOADED branch.
          if (needStart) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }

        // Stops the animation even when the manager had no playlist to return.
        stopRefreshAnimation();
      }
      else if ("fr.evdaro.quranmp3.Audio38382.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
      }
      else if ("fr.evdaro.quranmp3.Audio38382.PlaylistManager.broadcast.ERROR".equals(action))
      {
        // The status name is turned back into PlaylistStatus with valueOf.
        String playlistStatus = intent.getStringExtra("fr.evdaro.quranmp3.PlaylistManager.extra.STATUS");
        if (playlistStatus != null)
        {
          PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);

          switch (status)
          {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            // Only a failed expansion has a visible effect here, since it ends the refresh
            // animation.
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"fr.evdaro.quranmp3.SetRingtoneService.RINGTONE_SET".equals(action))
      {
        "fr.evdaro.quranmp3.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Reads the player type, binds the player service if no bind is in progress, registers the three
   * local receivers, and refreshes the control bar.
   */
  @Override
  protected void onStart()
  {
    super.onStart();

    // Read on every start, so a preference change takes effect when the activity becomes visible
    // again.
    playerType = PodcastPreferences.getPlayerType(this);

    // serviceBinding is raised before bindService, so a repeated onStart before the connection
    // arrives does not bind twice.
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;

      Intent audioIntent = new Intent("fr.evdaro.quranmp3.audio.action.START", null, this, AudioService.class);
      audioIntent.putExtra("fr.evdaro.quranmp3.extra.PLAYER_TYPE", 0);
      bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    // The null checks make each registration happen once per start; onStop unregisters each
    // receiver and clears its field.
    if (audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("fr.evdaro.quranmp3.broadcast.STATE_CHANGED");
      filter.addAction("fr.evdaro.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("fr.evdaro.quranmp3.broadcast.POSITION_CHANGED");
      filter.addAction("fr.evdaro.quranmp3.broadcast.TRACK_CHANGED");
      filter.addAction("fr.evdaro.quranmp3.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        // Registered with LocalBroadcastManager, so only broadcasts sent within this app arrive.
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }

    if (ringtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("fr.evdaro.quranmp3.SetRingtoneService.RINGTONE_SET");
      filter.addAction("fr.evdaro.quranmp3.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null)
      {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    if (playlistReceiver == null)
    {
      IntentFilter filter = new IntentFilter("fr.evdaro.quranmp3.Audio38382.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("fr.evdaro.quranmp3.Audio38382.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("fr.evdaro.quranmp3.Audio38382.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("fr.evdaro.quranmp3.Audio38382.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("fr.evdaro.quranmp3.Audio38382.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    // Until the connection arrives this shows the no_track state; onServiceConnected refreshes the
    // bar again.
    updateSeekBar();
  }

  /**
   * Undoes onStart: saves an expandable playlist, cancels the cache pass, unbinds, unregisters the
   * receivers and clears the cached views. Broadcasts sent while stopped are missed, and onStart
   * catches up through updateSeekBar.
   */
  @Override
  protected void onStop()
  {
    super.onStop();

    // Skipped while the manager is already saving or expanding, to avoid starting a second save on
    // top of it.
    if (playlistExpandable && !Audio38382_PlaylistManager.isSavingOrExpanding(this))
    {
      savePlaylist();
    }

    // Canceling also makes onPostExecute skip its redraw.
    if (trackCacheTask != null)
    {
      trackCacheTask.cancel(true);
      trackCacheTask = null;
    }

    // The player keeps running in the background; only the binding is released.

    if (serviceBound) {
      // Only a completed binding is released; both flags are then cleared so that the next onStart
      // binds again.
      unbindService(playerConnection);

      serviceBound = false;
      serviceBinding = false;
    }

    // Each receiver is unregistered and its field cleared, which lets onStart register a fresh
    // one.
    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (ringtoneReceiver != null)
    {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null)
    {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Both views are looked up again after the next start, since updateSeekBar and
    // setTrackTitleText re-find them.
    trackTitleView = null;

    seekBar = null;

    // Stops the refresh animation and the blinking and leaves the time label visible for the next
    // start.
    stopRefreshAnimation();
    stopBlinking();
  }

}
