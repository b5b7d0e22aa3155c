/*
 * Drives a list-based audio player screen. It binds to the audio service in onStart and registers
 * three broadcast receivers that call back into its package-visible fields and static helpers. It
 * unbinds and unregisters them in onStop. The playlist is either built directly from the track
 * resource arrays or, when expandable, loaded and expanded by the playlist manager service, whose
 * broadcasts replace the playlist field. Shuffle and repeat modes are kept in shared preferences,
 * which take precedence over playlist and service values. Taps, buttons and context menu items
 * become service intents or direct service calls, and the track info dialog fetches its details
 * with background tasks.
 */
package fr.evdaro.quranmp3;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

import java.io.File;
import java.io.IOException;

public class Audio25672 extends SherlockListActivity implements View.OnClickListener {

   /**
    * Created and registered in onStart only while null, then unregistered and set back to null in
    * onStop, so each start registers it exactly once.
    */
   private Audio25672$PlaylistManagerReceiver playlistReceiver;
   /**
    * Cancelled with interruption and cleared in onStop when set.
    */
   private TrackInfoLoader trackInfoLoader;
   /** Contains the top-level views for the track info dialog. */
   private View trackInfoView;
   /** Scrolling offset of the Track Info dialog,
    * so the position can be restored if the dialog needs to be recreated.
    * This value doesn't necessarily reflect the current scroll position.
    */
   int trackInfoScrollY;
   /** The track title to display on the Track Info dialog. */
   String trackInfoTitle;
   /** The track album to display on the Track Info dialog. */
   String trackInfoAlbum;
   /** The track artist to display on the Track Info dialog. */
   String trackInfoArtist;
   /** The track release year to display on the Track Info dialog. */
   String trackInfoYear;
   /** The track Shoutcast info to display on the Track Info dialog. */
   String trackInfoShoutcast;
   /** The track description to display on the Track Info dialog. */
   String trackInfoDescription;
   /** The AudioItem to use when displaying Track Info in a dialog. */
   AudioItem trackInfoItem;
   /** Handles asynchronous track info lookup. */
   TrackInfoTask2 trackInfoTask;

   /** Whether the playlist can be expanded by the Playlist Manager. */
   private boolean playlistExpandable;
   /** Set while the Activity is being recreated for a configuration change. */
   private boolean retainingConfig;
   /** Preserves and restores the state of the Activity list
    * so that the user can continue right where they left off.
    */
   private Parcelable listState;
   /** The Refresh action item for refreshing the playlist. */
   private MenuItem refreshMenuItem;
   /** Whether to show the progress indicator for the Refresh action when it is available. */
   private boolean showProgressWhenReady;
   /** Whether the Refresh action item should be shown. */
   private boolean needRefreshAction;
   /** Whether the Track Info dialog is being displayed. */
   boolean showingTrackInfo;
   /** Offset added to list positions to get playlist indexes. */
   private int listOffset;
   /** The playlist of audio tracks to play. */
   Playlist playlist;
   /**
    * Cleared through clearPlaylistLoader.
    */
   PlaylistExpandTask playlistListLoader;

   /**
    * Set back to null in onStop, so receiver handlers that check it skip updates until
    * refreshSeekBar looks the view up again.
    */
   SeekBar seekBar;
   TextView currentTimeView;
   private TextView totalTimeView;
   private TextView trackTitleView;
   private ImageView backgroundImage;
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * Holds the last text passed to setTrackTitle. It is saved across recreation and compared
    * against the no_track string by the audio receiver.
    */
   String statusText;

   /** The id of the theme to use for styling. */
   int themeId = -1;

   /**
    * Refreshed from PodcastPreferences on every onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;

   /** App-Wide messages and notifications. */
   private Toast toast = null;

   /** Audio Service Interface variables **/
   AudioService audioService;
   /**
    * Set back to false in onStop after unbinding. While it is false, playTrackAt binds before
    * playing.
    */
   boolean serviceBound = false;
   /**
    * Stops onStart from issuing a second bindService while a bind is already pending.
    */
   private boolean serviceBinding = false;
   private Audio25672$AudioServiceReceiver audioServiceReceiver;
   boolean cacheServiceBound;
   AudioCacheService audioCacheService;
   private Audio25672$SetRingtoneReceiver ringtoneReceiver;

   /** Enable Set Ringtone menu options. */
   private boolean ringtoneEnabled = true;
   /** Enable Set Notification Sound menu options. */
   private boolean notificationEnabled = true;
   /** Enable Set Alarm Sound menu options. */
   private boolean alarmEnabled = true;
   /** Enable Share menu options. */
   private boolean shareEnabled = true;
   /** Whether to display the Share Actionbar icon. */
   private boolean showShareAction = true;

   boolean autoFetch = false;

   /**
    * Runnables posted here run after onPrepareDialog returns, so dialog changes they make do not
    * happen inside dialog preparation.
    */
   final private Handler mainHandler = new Handler();

   private ServiceConnection audioServiceConnection = new AudioServiceConnection3(this);
   private ServiceConnection playerServiceConnection = new PlayerServiceConnection2(this);

   /**
    * Started and stopped only through startProgressTimer and stopProgressTimer, which the
    * receivers call on state changes.
    */
   ProgressTicker progressTimer = new ProgressTicker(new ProgressTickRunnable(this));
   /** Periodically updates the seek bar while playing. */
   Runnable seekBarUpdater = new SeekBarUpdateRunnable(this);

   /**
    * Ids passed to showDialog and matched in onCreateDialog and onPrepareDialog.
    */
   private final static int DIALOG_ERROR = 0;
   private final static int DIALOG_TRACK_INFO = 2;
   private final static int DIALOG_GETTING_TRACK_INFO = 3;

   /**
    * Converts a millisecond position to display text for the audio receiver's position updates.
    */
   static String formatTime(int milliseconds) {
      return TimeFormatter.format(milliseconds);
   }

   /** Builds a "listening to" text from the title, artist, album and year of the item. */
   private String buildTrackDescription(AudioItem item) {
      // Returns an empty string for a null item, or for an item that has neither a title nor a
      // URI. Callers then fall back to the brand name.
      String description = "";
      if (item != null) {
         String listeningTo = getString(R.string.listening_to);
         String title = item.getTitle();
         if (title != null && title.length() > 0) {
            description = listeningTo + " " + title;
            String artist = item.getArtist();
            String album = item.getAlbum();
            String year = item.getYear();
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            // Present details go in parentheses in artist, album, year order. For example, title
            // "T", artist "A" and year "Y" give the listening_to text, then " T (A, Y)".
            if (hasArtist || hasAlbum || hasYear) {
               String details = description + " (";
               if (hasArtist) {
                  details = details + artist;
                  if (hasAlbum) {
                     details = details + ", " + album;
                  }
                  if (hasYear) {
                     details = details + ", " + year;
                  }
               } else if (hasAlbum) {
                  details = details + album;
                  if (hasYear) {
                     details = details + ", " + year;
                  }
               } else if (hasYear) {
                  details = details + year;
               }
               description = details + ")";
            }
            // A shareable URI is appended after one space. This check only applies on the titled
            // path, because the untitled branch below appends the URI without checking
            // isUriShareable.
            if (item.isUriShareable()) {
               if (description.length() > 0) {
                  description = description + " ";
               }
               description = description + item.getUri();
            }
         } else {
            String uri = item.getUri();
            if (uri != null && uri.length() > 0) {
               description = listeningTo + " " + item.getUri();
            }
         }
      }
      return description;
   }

   /**
    * Checks external storage first, then the playlist, then the index, so each failure shows its
    * own toast. A valid non-live item goes to SetRingtoneService along with the playlist folder,
    * and the result returns as a broadcast to SetRingtoneReceiver.
    */
   private void setRingtone(int position, int ringtoneType) {
      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
         if (playlist != null) {
            AudioItem item;
            if (playlist.isValidIndex(position)) {
               item = playlist.getItem(position);
            } else {
               item = null;
            }
            if (item != null) {
               if (item.getTrackType().isLive()) {
                  Toast.makeText(this,
                     getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                     Toast.LENGTH_LONG).show();
               } else {
                  Intent intent = new Intent(this, SetRingtoneService.class);
                  intent.putExtra("fr.evdaro.quranmp3.SetRingtoneService.AUDIO_ITEM", item);
                  intent.putExtra("fr.evdaro.quranmp3.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                  intent.putExtra("fr.evdaro.quranmp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                  startService(intent);
               }
            } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         Toast.makeText(this,
            getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
            Toast.LENGTH_LONG).show();
      }
   }

   /**
    * On first use it creates the adapter; later calls only swap the playlist in. Either way it
    * restores the scroll position that saveListPosition stored in this activity's private
    * preferences, which default to row 0 at offset 0.
    */
   private void refreshList(ListView listView) {
      if (listView != null) {
         if (getListAdapter() == null) {
            setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio25672));
         } else {
            PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
            if (adapter != null) {
               adapter.setPlaylist(playlist);
            }
         }
         // getPreferences uses this activity's own file. The shuffle and repeat modes live in the
         // separately named AudioActivity file.
         SharedPreferences preferences = getPreferences(MODE_PRIVATE);
         if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            int top = preferences.getInt("listTop", 0);
            getListView().setSelectionFromTop(index, top);
         }
      }
   }

   /**
    * Lets the playlist manager receiver redraw the list.
    */
   static void refreshListView(Audio25672 activity, ListView listView) {
      activity.refreshList(listView);
   }

   /**
    * Any mode other than SHUFFLE shows the off icon.
    */
   private void updateShuffleIndicator(PlaylistMode shuffleMode) {
      ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
      if (indicator != null) {
         switch (shuffleMode) {
            case SEQUENTIAL:
               indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
               break;
            case SHUFFLE:
               indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
               break;
            default:
               indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
               break;
         }
      }
   }

   /**
    * The local list is reshuffled each time SHUFFLE is chosen. The service's copy gets the mode
    * too, but it is shuffled only when the local list is null or hasSameItems returns false.
    */
   private void setShuffleMode(PlaylistMode shuffleMode, String message) {
      if (playlist != null) {
         playlist.setShuffleMode(shuffleMode);
         if (shuffleMode == PlaylistMode.SHUFFLE) {
            playlist.shuffle();
         }
      }
      Playlist servicePlaylist;
      if (audioService != null) {
         servicePlaylist = audioService.getPlaylist();
      } else {
         servicePlaylist = null;
      }
      if (servicePlaylist != null) {
         servicePlaylist.setShuffleMode(shuffleMode);
         if (shuffleMode == PlaylistMode.SHUFFLE
               && (playlist == null || !servicePlaylist.hasSameItems(playlist))) {
            servicePlaylist.shuffle();
         }
      }
      updateShuffleIndicator(shuffleMode);
      // Storing the mode name here is what getShuffleMode reads back later. commit writes
      // synchronously, so an immediate read sees the new value.
      SharedPreferences preferences = getSharedPreferences("fr.evdaro.quranmp3.AudioActivity", MODE_PRIVATE);
      if (preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null) {
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            editor.commit();
         }
      }
      if (message != null && message.length() > 0) {
         showToast(message);
      }
   }

   /**
    * Any mode other than ONE_TRACK or ALL_TRACKS shows the off icon.
    */
   private void updateRepeatIndicator(RepeatMode repeatMode) {
      ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
      if (indicator != null) {
         switch (repeatMode) {
            case OFF:
               indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
               break;
            case ONE_TRACK:
               indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
               break;
            case ALL_TRACKS:
               indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
               break;
            default:
               indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
               break;
         }
      }
   }

   /**
    * Applied to the service first, then to the local playlist, then saved as REPEAT_MODE for
    * getRepeatMode.
    */
   private void setRepeatMode(RepeatMode repeatMode, String message) {
      if (audioService != null) {
         audioService.setRepeatMode(repeatMode);
      }
      if (playlist != null) {
         playlist.setRepeatMode(repeatMode);
      }
      updateRepeatIndicator(repeatMode);
      SharedPreferences preferences = getSharedPreferences("fr.evdaro.quranmp3.AudioActivity", MODE_PRIVATE);
      if (preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
         }
      }
      if (message != null && message.length() > 0) {
         showToast(message);
      }
   }

   /**
    * One Toast is created lazily and reused. Each call replaces its text and shows it again, so
    * rapid mode taps reuse the same toast instead of making new ones.
    */
   private void showToast(String message) {
      if (message != null && message.length() > 0) {
         if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null) {
            toast.setText(message);
            toast.show();
         }
      }
   }

   /** Shows the Pause button while playing, the Play button otherwise. */
   private void updatePlayPauseButtons(boolean playing) {
      // Pause is shown only when the flag says playing and the service holds this activity's
      // playlist. Playback of another playlist still shows Play here.
      boolean showPause = playing && isPlayingCurrentPlaylist();
      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
         if (showPause) {
            playButton.setVisibility(View.GONE);
         } else {
            playButton.setVisibility(View.VISIBLE);
         }
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         if (showPause) {
            pauseButton.setVisibility(View.VISIBLE);
         } else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * True only when the cache service is bound, the URI is non-empty, and a file exists at the
    * cache path it reports.
    */
   static boolean isCached(Audio25672 activity, String uri) {
      return activity.audioCacheService != null && uri != null && uri.length() > 0
            && new File(activity.audioCacheService.getCacheFilePath(uri)).exists();
   }

   /**
    * Moves the local current index first, so the list and the service both use the chosen track.
    * Playback starts only when the adapter has an item there and the service is connected.
    */
   private void playTrackAt(int position) {
      if (playlist != null) {
         playlist.setCurrentIndex(position);
      }
      if ((AudioItem) getListAdapter().getItem(position) != null && audioService != null) {
         audioService.setPlaylist(playlist);
         audioService.play();
         // Auto-play is turned off, then the play intent carries the chosen index to the service.
         audioService.setAutoPlay(false);
         Intent intent = new Intent(audioService.getPlayAction());
         intent.putExtra("fr.evdaro.quranmp3.extra.TRACK_INDEX", position);
         startService(intent);
         // Clearing the cached title view makes refreshSeekBar reload the title from the service.
         trackTitleView = null;
         if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
         } else {
            refreshSeekBar();
         }
      }
   }

   /** Hands the playlist to the audio service, keeping the current track where possible. */
   static void syncServicePlaylist(Audio25672 activity, Playlist newList) {
      // Without a service or a new list it does nothing. If the service has no playlist, it simply
      // takes the new one.
      if (activity.audioService != null && newList != null) {
         Playlist oldList = activity.audioService.getPlaylist();
         if (oldList != null) {
            Playlist.clearCache();
            // Index mapping is skipped when the service already holds the same playlist as the
            // activity. The state is still copied below.
            if (!oldList.isEqualTo(activity.playlist)) {
               // When the lists are not compatible, the service keeps its own playlist and nothing
               // is handed over.
               if (!oldList.isCompatibleWith(newList)) {
                  return;
               }
               // The old index is kept when it still points at the playing item. Otherwise the
               // playing item is looked up in the new list, first as an item and then by URI. For
               // example, if the service plays an item that now sits at position 5, the new list's
               // current index becomes 5.
               int index = oldList.getCurrentIndex();
               if (index == -1
                     || !AudioItem.isSameItem(oldList.getItem(index), activity.audioService.getCurrentItem())) {
                  AudioItem item = activity.audioService.getCurrentItem();
                  if (item != null) {
                     index = newList.indexOf(item);
                     // If not found, search for a track with the same uri.
                     if (index == -1) {
                        index = newList.indexOfUri(item.getUri());
                     }
                  } else {
                     index = -1;
                  }
               }
               // A result of -1 fails this check and leaves the new list's own current index
               // unchanged.
               if (newList.isValidIndex(index)) {
                  newList.setCurrentIndex(index);
               }
            }
            // The service's player state is copied so the list rows show the live state.
            newList.setState(activity.audioService.getState());
         }
         activity.audioService.setPlaylist(newList);
         activity.audioService.play();
      }
   }

   /**
    * Lets the receivers toggle the play and pause buttons.
    */
   static void setPlayPauseState(Audio25672 activity, boolean playing) {
      activity.updatePlayPauseButtons(playing);
   }

   private void setTotalTimeText(String text) {
      if (totalTimeView == null) {
         totalTimeView = (TextView) findViewById(R.id.time_total);
      }
      if (totalTimeView != null) {
         totalTimeView.setText(text);
      }
   }

   /**
    * Only the three RingtoneManager types map to a label. Any other value throws
    * IllegalArgumentException.
    */
   private String getRingtoneTypeName(int ringtoneType) {
      String name;
      switch (ringtoneType) {
         case RingtoneManager.TYPE_RINGTONE:
            name = getString(R.string.ringtone);
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            name = getString(R.string.notification_sound);
            break;
         case RingtoneManager.TYPE_ALARM:
            name = getString(R.string.alarm_sound);
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
      return name;
   }

   private void setCurrentTimeText(String text) {
      if (currentTimeView == null) {
         currentTimeView = (TextView) findViewById(R.id.time_current);
      }
      if (currentTimeView != null) {
         currentTimeView.setText(text);
      }
   }

   /**
    * Resets the pending track info item and returns null, so callers can use it as an expression.
    */
   static AudioItem clearTrackInfoItem(Audio25672 activity) {
      activity.trackInfoItem = null;
      return null;
   }

   /**
    * statusText is recorded even when the view is missing, so the saved state and the receivers'
    * no_track comparisons always see the latest text.
    */
   final void setTrackTitle(String text) {
      this.statusText = text;
      if (trackTitleView == null) {
         trackTitleView = (TextView) findViewById(R.id.track_title);
      }
      if (trackTitleView != null) {
         trackTitleView.setText(text);
      }
   }

   /**
    * Resets the saved dialog scroll offset and returns 0 for use as an expression.
    */
   static int resetTrackInfoScrollY(Audio25672 activity) {
      activity.trackInfoScrollY = 0;
      return 0;
   }

   /**
    * The playlist is built without fromResources. The track arrays travel to the manager as
    * resource ids, together with the current modes and the JSON file name. Because
    * SAVE_AFTER_EXPANDING is true, the result is stored, and the manager replies with
    * PLAYLIST_EXPANDED or ERROR.
    */
   final void expandPlaylist() {
      Intent intent = new Intent("fr.evdaro.quranmp3.Audio25672.PlaylistManager.action.EXPAND", null, this,
            Audio25672_PlaylistManager.class);
      Playlist expandable = new PlaylistBuilder(this)
            .withId("Audio25672/playlist_247539_62321_25672")
            .withExpandMode(ExpandMode.AUTOMATIC)
            .withShuffleMode(getShuffleMode())
            .withRepeatMode(getRepeatMode())
            .withOwner(getClass().getName())
            .build();
      if (expandable != null) {
         intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST", expandable);
         intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILES_RES_ID",
               R.array.Audio25672_track_files);
         intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.TITLES_RES_ID",
               R.array.Audio25672_track_titles);
         intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
               R.array.Audio25672_track_descriptions);
         intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
               R.array.Audio25672_track_types);
         intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", "Audio25672_playlist.json");
         intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
         // The refresh spinner starts here and is hidden by the playlist receiver when expansion
         // ends.
         startService(intent);
         showRefreshProgress();
      } else {
         // If the builder returns null, the existing playlist is redrawn instead.
         Toast.makeText(this, "Unable to expand playlist.", Toast.LENGTH_LONG).show();
         refreshList(getListView());
      }
   }

   static TrackInfoTask2 clearTrackInfoTask(Audio25672 activity) {
      activity.trackInfoTask = null;
      return null;
   }

   /**
    * The preference takes precedence and defaults to OFF when unset, so the playlist and service
    * fallbacks run only when getSharedPreferences returns null. A stored name that is not a
    * RepeatMode makes valueOf throw.
    */
   final RepeatMode getRepeatMode() {
      RepeatMode repeatMode = null;
      SharedPreferences preferences = getSharedPreferences("fr.evdaro.quranmp3.AudioActivity", MODE_PRIVATE);
      if (preferences != null) {
         repeatMode = RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
      }
      if (repeatMode == null) {
         if (playlist != null) {
            repeatMode = playlist.getRepeatMode();
         } else if (audioService != null) {
            repeatMode = audioService.getRepeatMode();
         } else {
            repeatMode = RepeatMode.OFF;
         }
      }
      return repeatMode;
   }

   /**
    * Works like getRepeatMode. The stored PLAYLIST_MODE defaults to SEQUENTIAL, and playlist or
    * service values apply only without a preferences object.
    */
   final PlaylistMode getShuffleMode() {
      PlaylistMode shuffleMode = null;
      SharedPreferences preferences = getSharedPreferences("fr.evdaro.quranmp3.AudioActivity", MODE_PRIVATE);
      if (preferences != null) {
         shuffleMode = PlaylistMode.valueOf(preferences.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
      }
      if (shuffleMode == null) {
         if (playlist != null) {
            shuffleMode = playlist.getShuffleMode();
         } else if (audioService != null) {
            shuffleMode = audioService.getShuffleMode();
         } else {
            shuffleMode = PlaylistMode.SEQUENTIAL;
         }
      }
      return shuffleMode;
   }

   /** Save the position in the list and the playlist state in the preferences. */
   private void saveListPosition() {
      int firstVisiblePosition = getListView().getFirstVisiblePosition();
      View firstChild = getListView().getChildAt(0);
      int top = firstChild == null ? 0 : firstChild.getTop();
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null) {
            editor.putInt("listIndex", firstVisiblePosition);
            editor.putInt("listTop", top);
            if (playlist != null) {
               editor.putString("playerState", playlist.getState().name());
               editor.putInt("currentTrack", playlist.getCurrentIndex());
            }
            editor.commit();
         }
      }
   }

   /**
    * Lets the receivers set the elapsed time text.
    */
   static void showCurrentTime(Audio25672 activity, String text) {
      activity.setCurrentTimeText(text);
   }

   /** Whether the audio service is playing this Activity's playlist. */
   final boolean isPlayingCurrentPlaylist() {
      // False when either side is missing. Otherwise compatibility is decided by
      // Playlist.isCompatibleWith against the service's playlist.
      return audioService != null && playlist != null && playlist.isCompatibleWith(audioService.getPlaylist());
   }

   /**
    * The share text comes from the first source that applies. A loaded track gives its title,
    * unless it is the no_track text, plus its shareable URI. Otherwise the playlist's current item
    * gives its description. If the text is still empty, the brand name is used.
    */
   private Intent buildShareIntent() {
      String text = "";
      if (audioService != null && audioService.isTrackLoaded()) {
         String title = audioService.getCurrentTitle();
         if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            text = getString(R.string.listening_to) + " " + title;
         }
         AudioItem item = audioService.getCurrentItem();
         if (item != null && item.isUriShareable()) {
            if (text.length() > 0) {
               text = text + " ";
            }
            text = text + item.getUri();
         }
      } else if (playlist != null && playlist.getCurrentIndex() != -1) {
         text = buildTrackDescription(playlist.getCurrentItem());
      }
      if (text.length() == 0) {
         String brandName = ActionBarHelper.getBrandName(this, themeId);
         text = getString(R.string.listening_to) + " " + brandName;
      }
      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_TEXT, text);
      return intent;
   }

   /**
    * currentTimeView is assigned lazily by setCurrentTimeText, so the timer does not start until
    * some time text has been shown once.
    */
   static void startProgressTimer(Audio25672 activity) {
      if (activity.progressTimer != null && activity.currentTimeView != null) {
         activity.progressTimer.start();
         activity.currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * When the Refresh item does not exist yet, the request is remembered and onCreateOptionsMenu
    * applies it.
    */
   private void showRefreshProgress() {
      if (refreshMenuItem != null) {
         refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
         showProgressWhenReady = false;
      } else {
         showProgressWhenReady = true;
      }
   }

   /**
    * Also clears any pending request so a later menu creation does not show the spinner.
    */
   final void hideRefreshProgress() {
      if (refreshMenuItem != null) {
         refreshMenuItem.setActionView(null);
      }
      showProgressWhenReady = false;
   }

   /**
    * Looks the bar up if it was cleared, then zeroes both the bar and the clock.
    */
   static void resetSeekBar(Audio25672 activity) {
      if (activity.seekBar == null) {
         activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
      }
      if (activity.seekBar != null) {
         activity.seekBar.setProgress(0);
      }
      activity.setCurrentTimeText("0:00");
   }

   /**
    * Always looks the bar up again, because onStop clears the field. The bar is enabled only while
    * the service plays this activity's playlist.
    */
   final void refreshSeekBar() {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (seekBar != null) {
         if (audioService != null && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.isTrackLoaded()) {
               // The max is the duration in milliseconds, so progress values from POSITION_CHANGED
               // broadcasts line up with it.
               seekBar.setMax(audioService.getDuration());
               if (trackTitleView == null) {
                  setTrackTitle(audioService.getCurrentTitle());
               }
               int position = audioService.getPosition();
               // A position or duration of -1 means unknown and is shown as 0:00.
               if (position != -1) {
                  seekBar.setProgress(position);
                  setCurrentTimeText(TimeFormatter.format(position));
               } else {
                  seekBar.setProgress(0);
                  setCurrentTimeText("0:00");
               }
               int duration = audioService.getDuration();
               if (duration != -1) {
                  setTotalTimeText(TimeFormatter.format(duration));
               } else {
                  setTotalTimeText("0:00");
               }
               // The updater is scheduled once, 1000 ms later, and only while playing. A paused
               // track leaves the bar still.
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(seekBarUpdater, 1000L);
               }
            } else {
               seekBar.setProgress(0);
            }
            // The listener is attached again each time, because the bar may be a newly looked-up
            // view.
            seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
            updatePlayPauseButtons(audioService.isPlaying());
         } else {
            seekBar.setEnabled(false);
         }
      }
   }

   /**
    * Sends the current playlist to the manager's SAVE action under the same file name that LOAD
    * reads. The PLAYLIST_SAVED reply needs no further step.
    */
   final void savePlaylist() {
      Intent intent = new Intent("fr.evdaro.quranmp3.Audio25672.PlaylistManager.action.SAVE", null, this,
            Audio25672_PlaylistManager.class);
      intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", "Audio25672_playlist.json");
      intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST", playlist);
      startService(intent);
   }

   /**
    * Only stops the timer. The elapsed time stays visible.
    */
   static void stopProgressTimer(Audio25672 activity) {
      if (activity.progressTimer != null) {
         activity.progressTimer.stop();
      }
   }

   /**
    * Reads both modes from preferences, so the indicators show the stored choice.
    */
   static void updateModeIndicators(Audio25672 activity) {
      activity.updateShuffleIndicator(activity.getShuffleMode());
      activity.updateRepeatIndicator(activity.getRepeatMode());
   }

   static PlaylistExpandTask clearPlaylistLoader(Audio25672 activity) {
      activity.playlistListLoader = null;
      return null;
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * LifecycleHelper runs before the default back handling.
    */
   @Override
   public void onBackPressed() {
      LifecycleHelper.onBackPressed(this);
      super.onBackPressed();
   }

   /** Handles taps on the player controls and the mode indicators. */
   @Override
   public void onClick(View view) {
      // Play hands the playlist to the service and sends its current index, or 0 without a
      // playlist. Prev and next go to the service only while it plays this playlist. Otherwise
      // they move the local index and redraw the rows without starting playback.
      if (view != null) {
         int id = view.getId();
         if (id == R.id.play) {
            if (audioService != null) {
               audioService.setPlaylist(playlist);
               audioService.play();
               Intent intent = new Intent(audioService.getPlayAction());
               intent.putExtra("fr.evdaro.quranmp3.extra.TRACK_INDEX",
                     playlist != null ? playlist.getCurrentIndex() : 0);
               intent.putExtra("fr.evdaro.quranmp3.extra.PLAYER_TYPE", 0);
               startService(intent);
            }
         } else if (id == R.id.pause) {
            if (audioService != null) {
               startService(new Intent(audioService.getPauseAction()));
            }
         } else if (id == R.id.stop) {
            if (audioService != null) {
               startService(new Intent(audioService.getStopAction()));
            }
         } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
               startService(new Intent(audioService.getPreviousAction()));
            } else if (playlist != null) {
               playlist.previous();
               BaseAdapter adapter = (BaseAdapter) getListAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
               startService(new Intent(audioService.getNextAction()));
            } else if (playlist != null) {
               playlist.next(AdvanceMode.MANUAL);
               BaseAdapter adapter = (BaseAdapter) getListAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if (id == R.id.indicator_shuffle_box) {
            // Tapping shuffle toggles between the two modes. Tapping repeat cycles OFF, ONE_TRACK,
            // ALL_TRACKS and back to OFF.
            if (getShuffleMode() == PlaylistMode.SEQUENTIAL) {
               setShuffleMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
            } else {
               setShuffleMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
            }
         } else if (id == R.id.indicator_repeat_box) {
            RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
               case OFF:
                  setRepeatMode(RepeatMode.ONE_TRACK, "Repeating current song.");
                  break;
               case ONE_TRACK:
                  setRepeatMode(RepeatMode.ALL_TRACKS, "Repeating all songs.");
                  break;
               case ALL_TRACKS:
                  setRepeatMode(RepeatMode.OFF, "Repeat is off.");
                  break;
               default:
                  break;
            }
         }
      }
   }

   /** Respond to selections on the context menu.
    *
    * @param item The selected context menu item.
    * @return Whether the selection was handled.
    */
   @Override
   public boolean onContextItemSelected(android.view.MenuItem item) {
      // The group id selects the action and the item id carries the row's list position.
      // listOffset is added to that position to get the playlist index.
      boolean handled = false;
      Intent intent = null;
      int groupId = item.getGroupId();
      int itemId = item.getItemId();
      if (itemId != -1) {
         switch (groupId) {
         case 1: // set ringtone
            // Ringtone groups count as handled even when the feature flag is off, so the
            // superclass never sees them.
            if (ringtoneEnabled) {
               setRingtone(listOffset + itemId,
                  RingtoneManager.TYPE_RINGTONE);
            }
            handled = true;
            break;

         case 2: // set notification sound
            if (notificationEnabled) {
               setRingtone(listOffset + itemId,
                  RingtoneManager.TYPE_NOTIFICATION);
            }
            handled = true;
            break;

         case 3: // set alarm sound
            if (alarmEnabled) {
               setRingtone(listOffset + itemId,
                  RingtoneManager.TYPE_ALARM);
            }
            handled = true;
            break;

         case 4: // share
            if (shareEnabled) {
               if (playlist != null) {
                  AudioItem item2 = playlist.getItem(listOffset + itemId);
                  if (item2 != null) {
                     String description = buildTrackDescription(item2);
                     if (description.length() == 0) {
                        String brandName = ActionBarHelper.getBrandName(Audio25672.this, themeId);
                        description = getString(R.string.listening_to) + " " + brandName;
                     }
                     intent = new Intent(Intent.ACTION_SEND);
                     intent.setType("text/plain");
                     intent.putExtra(Intent.EXTRA_TEXT, description);
                  } else {
                     Toast.makeText(Audio25672.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
               } else {
                  Toast.makeText(Audio25672.this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG).show();
               }
               if (intent != null) {
                  startActivity(intent);
               }
            }
            handled = true;
            break;

         case 6: // track info
            // showDialog leads to onPrepareDialog, which starts the lookup for trackInfoItem.
            if (playlist != null) {
               AudioItem item2 = playlist.getItem(listOffset + itemId);
               if (item2 != null) {
                  item2.getTrackType().isLive();
                  trackInfoItem = item2;
                  showDialog(DIALOG_GETTING_TRACK_INFO);
               }
            }
            handled = true;
            break;

         case 11: // download and play
            if (playlist != null) {
               AudioItem item2 = playlist.getItem(listOffset + itemId);
               // Items that are not downloadable and live tracks are skipped. The bound cache
               // service is used directly when connected; otherwise a DOWNLOAD intent reaches it.
               // Here the final true or AUTOPLAY flag asks for playback after downloading.
               if (item2 != null && item2.isDownloadable() && !item2.getTrackType().isLive()) {
                  if (audioCacheService != null) {
                     audioCacheService.enqueue(item2.getUri(), false, true);
                  } else {
                     intent = new Intent("fr.evdaro.quranmp3.AudioCache.action.DOWNLOAD");
                     intent.setPackage(getPackageName());
                     intent.putExtra("fr.evdaro.quranmp3.extra.FROM_URI", item2.getUri());
                     intent.putExtra("fr.evdaro.quranmp3.extra.AUTOPLAY", true);
                     Audio25672.this.startService(intent);
                  }
               }
            }
            handled = true;
            break;

         case 12: // download only
            if (playlist != null) {
               AudioItem item2 = playlist.getItem(listOffset + itemId);
               if (item2 != null && item2.isDownloadable() && !item2.getTrackType().isLive()) {
                  if (audioCacheService != null) {
                     audioCacheService.enqueue(item2.getUri(), false, false);
                  } else {
                     intent = new Intent("fr.evdaro.quranmp3.AudioCache.action.DOWNLOAD");
                     intent.setPackage(getPackageName());
                     intent.putExtra("fr.evdaro.quranmp3.extra.FROM_URI", item2.getUri());
                     intent.putExtra("fr.evdaro.quranmp3.extra.AUTOPLAY", false);
                     Audio25672.this.startService(intent);
                  }
               }
            }
            handled = true;
            break;

         case 13: // cancel download
            if (playlist != null) {
               if (audioCacheService != null) {
                  AudioItem item2 = playlist.getItem(listOffset + itemId);
                  if (item2 != null) {
                     audioCacheService.cancelDownload(item2.getUri());
                  }
               }
            }
            handled = true;
            break;

         case 14: // play
            playTrackAt(listOffset + itemId);
            handled = true;
            break;

         case 15: // play single track
            playTrackAt(listOffset + itemId);
            handled = true;
            break;

         case 16: // pause
            // Pause and stop act only when the row is the current track of the playlist the
            // service holds.
            if (audioService != null &&
                  playlist != null &&
                  playlist.isCompatibleWith(audioService.getPlaylist()) &&
                  playlist.isCurrentTrack(listOffset + itemId)) {
               audioService.play();
               audioService.setAutoPlay(false);
               intent = new Intent(audioService.getPauseAction());
               startService(intent);
            }
            handled = true;
            break;

         case 17: // stop
            if (audioService != null &&
                  playlist != null &&
                  playlist.isCompatibleWith(audioService.getPlaylist()) &&
                  playlist.isCurrentTrack(listOffset + itemId)) {
               audioService.play();
               audioService.setAutoPlay(false);
               intent = new Intent(audioService.getStopAction());
               startService(intent);
            }
            handled = true;
            break;

         case 18: // restart
            if (audioService != null &&
               playlist != null) {

               boolean isCurrent =
                  playlist.isCompatibleWith(audioService.getPlaylist()) &&
                  playlist.isCurrentTrack(listOffset + itemId);

               boolean contentChanged = false;
               // The current track seeks to zero and its saved position is cleared. For other rows
               // only the saved position is cleared, which needs the cache service, and the rows
               // redraw only if something changed.
               if (isCurrent) {
                  audioService.play();
                  audioService.setAutoPlay(false);
                  audioService.seekTo(0);
                  if (audioCacheService != null) {
                     audioCacheService.setSavedPosition(playlist.getUriAt(listOffset + itemId), 0);
                  }
                  contentChanged = true;
               } else {
                  if (audioCacheService != null) {
                     audioCacheService.setSavedPosition(playlist.getUriAt(listOffset + itemId), 0);
                     contentChanged = true;
                  }
               }

               if (contentChanged) {
                  BaseAdapter adapter = (BaseAdapter) getListAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }

            }
            handled = true;

            break;

         case 19: // delete cached file
            if (playlist != null) {
               AudioItem item2 = playlist.getItem(listOffset + itemId);
               if (item2 != null) {
                  // Deletes through the bound cache service, or sends a DELETE intent when it is
                  // not connected.
                  if (audioCacheService != null) {
                     audioCacheService.deleteCached(item2.getUri());
                  } else {
                     intent = new Intent("fr.evdaro.quranmp3.AudioCache.action.DELETE");
                     intent.setPackage(getPackageName());
                     intent.putExtra("fr.evdaro.quranmp3.extra.FROM_URI", item2.getUri());
                     startService(intent);
                  }
               }
            }
            handled = true;

            break;
         }
      }

      // Fallback on the super class implementation if necessary.
      handled = (handled || super.onContextItemSelected(item));

      return handled;

   }

   /** Sets up the player controls, the list and the playlist.
    *
    * @param savedInstanceState Data which was previously saved
    * if the application was restarted due to a runtime configuration change.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      // Inflates the player controls, wires the listeners, applies the theme, restores dialog
      // state, and then either builds the playlist or waits for the playlist manager.
      super.onCreate(savedInstanceState);

      setContentView(R.layout.audio_list);

      ViewStub playerControls = (ViewStub) findViewById(R.id.music_controls);
      if (playerControls != null) {
         // Because the inflated id is NO_ID, the inflated controls keep the ids from their own
         // layout, which the findViewById calls below depend on.
         playerControls.setLayoutResource(R.layout.music_controls);
         playerControls.setInflatedId(AdapterView.NO_ID);
         View controlsView = playerControls.inflate();

         if (controlsView == null) {
            playerControls.setVisibility(View.GONE);
         }
      }

      // Listen for taps to the Play button.
      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
         playButton.setOnClickListener(this);
      }

      // Listen for taps to the Pause button.
      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         pauseButton.setOnClickListener(this);
      }

      // Listen for taps to the Previous button.
      ImageButton button = (ImageButton) findViewById(R.id.prev);
      if (button != null) {
         button.setOnClickListener(this);
      }

      // Listen for taps to the Next button.
      button = (ImageButton) findViewById(R.id.next);
      if (button != null) {
         button.setOnClickListener(this);
      }

      // Listen for taps to the shuffle mode indicator.
      View view = findViewById(R.id.indicator_shuffle_box);
      if (view != null) {
         view.setOnClickListener(this);
      }

      // Listen for taps to the repeat mode indicator.
      view = findViewById(R.id.indicator_repeat_box);
      if (view != null) {
         view.setOnClickListener(this);
      }

      // -1 means no theme chosen yet, so the helper's theme id is used.
      if (themeId == -1) {
         themeId = ActionBarHelper.getThemeId(this);
      }

      // Initialize the Actionbar's back icon and other theme-related items.
      ActionBar actionBar = getSupportActionBar();
      if (actionBar != null) {
         ActionBarHelper.setHomeEnabled(actionBar, false);
         ActionBarHelper.applyThemeColors(actionBar, themeId);
      }

      // Register for context menu events.
      ListView listView = getListView();
      registerForContextMenu(listView);

      backgroundImage = (ImageView) findViewById(R.id.background_image);
      if (backgroundImage != null) {
         backgroundImage.setImageResource(R.drawable.audio25672_background_image);
      }
      View background = findViewById(R.id.background_frosting);
      if (background != null) {
         background.setBackgroundColor(0x7F333333);
      }

      // A dialog was up before recreation if a lookup item was pending or the info dialog was
      // showing.
      boolean showingDialog = false;
      if (savedInstanceState != null) {
         this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
         showingDialog = trackInfoItem != null || showingTrackInfo;
         this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         this.statusText = savedInstanceState.getString("StatusText");
         if (statusText != null) {
            setTrackTitle(statusText);
         }
         this.showProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      // Check to see whether the Playlist Manager is currently loading the playlist.
      if (!Audio25672_PlaylistManager.isLoading(this)) {

         this.playlistExpandable =
            Playlist.isExpandable(
               this,
               R.array.Audio25672_track_types,
               R.array.Audio25672_track_files);
         if (playlistExpandable) {

            // An expandable playlist gets the Refresh action in the options menu.
            this.needRefreshAction = true;

            // Accept a saved playlist of any age while a track info dialog is shown.
            long cacheLifetimeMs = (!showingTrackInfo && !showingDialog) ? 86400000L : 0L;

            // Ask the Playlist Manager to load the saved playlist.
            Intent intent = new Intent(
               "fr.evdaro.quranmp3.Audio25672.PlaylistManager.action.LOAD",
               null,
               this,
               Audio25672_PlaylistManager.class);
            intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", "Audio25672_playlist.json");
            // 86400000 ms is one day. The manager answers with PLAYLIST_LOADED, or
            // PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
            intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheLifetimeMs);
            startService(intent);

         } else {

            // Build the playlist from the resources.
            this.playlist = new PlaylistBuilder(this)
               .withId("Audio25672/playlist_247539_62321_25672")
               .fromResources(
                  this,
                  R.array.Audio25672_track_files,
                  R.array.Audio25672_track_titles,
                  R.array.Audio25672_track_descriptions,
                  R.array.Audio25672_track_types)
               .withExpandMode(ExpandMode.AUTOMATIC)
               .withShuffleMode(getShuffleMode())
               .withRepeatMode(getRepeatMode())
               .withOwner(this.getClass().getName())
               .build();
            refreshList(listView);
         }

      } else {
         // A load is already running, so its reply will fill the playlist. The flags are
         // recomputed only on a fresh start, because a recreated activity restored them from the
         // bundle.
         if (savedInstanceState == null) {
            this.playlistExpandable =
               Playlist.isExpandable(
                  Audio25672.this,
                  R.array.Audio25672_track_types,
                  R.array.Audio25672_track_files);
            this.needRefreshAction = playlistExpandable;
         }
         // An expansion in progress shows the spinner again, or defers it until the menu exists.
         if (Audio25672_PlaylistManager.isExpanding(this)) {
            this.showRefreshProgress();
         }
      }

      // Hardware volume keys control the music volume.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      // Lifecycle and activity tracking hooks run last, after the views and the playlist request
      // are set up.
      LifecycleHelper.onCreate(Audio25672.this);

      ActivityHelper.trackActivity(Audio25672.this);

   }

   /** Initialize context menu for playlist items.
    *
    * @param menu The context menu.
    * @param v The selected screen item.
    * @param menuInfo Any additional info about the selected item,
    * such as the current playlist position.
    */
   @Override
   public void onCreateContextMenu(
      ContextMenu menu,
      View v,
      ContextMenu.ContextMenuInfo menuInfo) {

      // The menu stays empty when there is no playlist or the row maps to no playlist index. The
      // item ids below are raw list positions, and onContextItemSelected adds listOffset back.
      super.onCreateContextMenu(menu, v, menuInfo);

      AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

      if (playlist == null || !playlist.isValidIndex(listOffset + info.position)) {
         return;
      }

      AudioItem item = playlist.getItem(listOffset + info.position);

      // Only a real item gets its title as the header and a track info entry. A null item uses the
      // generic header.
      if (item != null) {
      String title =
         item.getTitle();
      menu.setHeaderTitle(title);
      menu.add(
         6,
         info.position,
         0,
         R.string.audio_context_menu_track_info);
      } else {
         menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (ringtoneEnabled) {
         menu.add(
            1,
            info.position,
            0,
            R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
         menu.add(
            2,
            info.position,
            0,
            R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
         menu.add(
            3,
            info.position,
            0,
            R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
         menu.add(
            4,
            info.position,
            0,
            R.string.audio_context_menu_share);
      }

   }

   /** Create the error, track info and progress dialogs.
    *
    * @param id The id of the Dialog to create.
    * @return The Dialog for the specified id.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      // The error dialog comes from DialogFactory. The info dialog stores its view in
      // trackInfoView for onPrepareDialog and onSaveInstanceState. The waiting dialog is an
      // indeterminate spinner whose cancel listener handles a lookup that is still running.
      Dialog dialog = null;
      if (id == DIALOG_ERROR) {
         dialog = DialogFactory.createDialog(this);
      } else if (id == DIALOG_TRACK_INFO) {
         LayoutInflater inflater = LayoutInflater.from(this);
         trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
         AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
         dialogBuilder.setTitle(R.string.track_info_dialog_title);
         dialogBuilder.setView(trackInfoView);
         dialogBuilder.setPositiveButton(R.string.ok, new TrackInfoOkListener3(this));
         dialogBuilder.setOnCancelListener(new TrackInfoCancelListener3(this));
         dialog = dialogBuilder.create();
      } else if (id == DIALOG_GETTING_TRACK_INFO) {
         dialog = new ProgressDialog(this);
         ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
         ((ProgressDialog) dialog).setIndeterminate(true);
         ((ProgressDialog) dialog).setOnCancelListener(new ProgressCancelListener2(this));
      } else {
         dialog = super.onCreateDialog(id);
      }
      return dialog;
   }

   /** Inflate the Activity's Optional Menu Options.
    *
    * @param menu The menu to inflate.
    * @return Whether the Android operating system should
    * display the menu.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      // The share intent is fixed when the menu is created, so it reflects the track at that
      // moment.
      MenuInflater inflater = getSupportMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      if (showShareAction) {
         MenuItem item = menu.findItem(R.id.share);
         if (item != null) {
            // Configure ShareActionProvider
            ShareActionProvider provider = (ShareActionProvider) item.getActionProvider();
            provider.setShareHistoryFileName("share_history.xml");

            Intent sendIntent = buildShareIntent();
            provider.setShareIntent(sendIntent);
         }
      } else {
         menu.removeItem(R.id.share);
      }
      inflater.inflate(R.menu.default_options_menu, menu);

      // The Refresh item is kept only for expandable playlists, and a spinner request that arrived
      // before the menu existed is applied now.
      if (needRefreshAction) {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (showProgressWhenReady) {
            showRefreshProgress();
         }
      } else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(menu);

   }

   /** Cancel the track info task and release the background image. */
   @Override
   protected void onDestroy() {
      // Cancels any running track info task and drops the service and dialog item references.
      // Clearing both image drawables releases the background bitmap from the view.
      super.onDestroy();
      AudioService audioService = this.audioService;
      if (trackInfoTask != null) {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      trackInfoItem = null;
      this.audioService = null;

      if (backgroundImage != null) {
         backgroundImage.setImageDrawable(null);
         //noinspection deprecation
         backgroundImage.setBackgroundDrawable(null);
         backgroundImage = null;
      }

   }

   /** Handle selection of items on the playlist
    *
    * @param l The list view containing the selected item.
    * @param v The selected item.
    * @param position The selected item's position in the list.
    * @param id The item's ID -- we don't use this.
    */
   @Override
   protected void onListItemClick(ListView l, View v, int position, long id) {

      // A negative index is ignored.
      int index = listOffset + position;
      if (index >= 0) {
         playTrackAt(index);
      }

      super.onListItemClick(l, v, position, id);

   }

   /** Processes user menu selections on the Overflow Menu.
    *
    * @param item The selected menu item.
    * @return Whether the selection was handled in this method.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {

      // Shuffle choices leave handled false, so ActionBarHelper and the superclass still receive
      // them. Repeat choices count as handled only when a playlist exists.
      boolean handled = false;

      Intent intent = null;

      switch (item.getItemId()) {
        case R.id.stop:
          if (audioService != null) {
             intent = new Intent(audioService.getStopAction());
             startService(intent);
          }
          handled = true;
          break;
        case R.id.refresh:
          // The list position is saved first, so refreshList can restore it after the expanded
          // playlist arrives.
          this.saveListPosition();
          expandPlaylist();
          handled = true;
          break;
        case R.id.share:
          intent = buildShareIntent();
          startActivity(intent);
          handled = true;
          break;
        case R.id.shuffle_mode_on:
          setShuffleMode(PlaylistMode.SHUFFLE, null);
          break;
        case R.id.shuffle_mode_off:
          setShuffleMode(PlaylistMode.SEQUENTIAL, null);
          break;
        case R.id.repeat_mode_off:
          if (playlist != null) {
            setRepeatMode(RepeatMode.OFF, null);
            handled = true;
          }
          break;
        case R.id.repeat_mode_single:
          if (playlist != null) {
            setRepeatMode(RepeatMode.ONE_TRACK, null);
            handled = true;
          }
          break;
        case R.id.repeat_mode_all:
          if (playlist != null) {
            setRepeatMode(RepeatMode.ALL_TRACKS, null);
            handled = true;
          }
          break;
        case R.id.goto_current_track:
          Toast.makeText(Audio25672.this, R.string.no_current_track_available, Toast.LENGTH_LONG).show();
          handled = true;
          break;
     }
     handled = handled || ActionBarHelper.handleMenuItem(Audio25672.this, item);
     handled = handled || super.onOptionsItemSelected(item);
     return handled;
   }

   /** Save the view currently displayed in the playlist
    * so that the user can continue right where they left off.
    */
   @Override
   protected void onPause() {

      // The scroll position and playlist state are saved on every pause.
      super.onPause();

      saveListPosition();

      LifecycleHelper.onPause();

      LifecycleHelper.releaseResources();

      // Cleared here after onRetainNonConfigurationInstance set it for a configuration change.
      retainingConfig = false;

   }

   /** Populate the Track Info dialog controls, or start loading the track info.
    *
    * @param id The id of the Dialog to prepare.
    * @param dialog The Dialog for the specified id.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {

      // When the info dialog shows, each optional field's heading, separator line and text are
      // shown only when the value is non-empty, and a missing title shows the no_title text. When
      // the waiting dialog shows, a background lookup starts for trackInfoItem.
      super.onPrepareDialog(id, dialog);

      if (id == DIALOG_TRACK_INFO) {
         if (showingTrackInfo) {
            if (trackInfoView != null) {
               TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
               if (textView != null) {
                  if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                     textView.setText(trackInfoTitle);
                  } else {
                     String title = getString(R.string.no_title);
                     textView.setText(title);
                  }
               }
               View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
               View artistLine = trackInfoView.findViewById(R.id.artist_line);
               TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
               if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                  if (artistHeading != null) {
                     artistHeading.setVisibility(View.VISIBLE);
                  }
                  if (artistLine != null) {
                     artistLine.setVisibility(View.VISIBLE);
                  }
                  if (artistTextView != null) {
                     artistTextView.setText(trackInfoArtist);
                     artistTextView.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (artistHeading != null) {
                     artistHeading.setVisibility(View.GONE);
                  }
                  if (artistLine != null) {
                     artistLine.setVisibility(View.GONE);
                  }
                  if (artistTextView != null) {
                     artistTextView.setVisibility(View.GONE);
                  }
               }
               View albumHeading = trackInfoView.findViewById(R.id.album_heading);
               View albumLine = trackInfoView.findViewById(R.id.album_line);
               TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
               if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                  if (albumHeading != null) {
                     albumHeading.setVisibility(View.VISIBLE);
                  }
                  if (albumLine != null) {
                     albumLine.setVisibility(View.VISIBLE);
                  }
                  if (albumTextView != null) {
                     albumTextView.setText(trackInfoAlbum);
                     albumTextView.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (albumHeading != null) {
                     albumHeading.setVisibility(View.GONE);
                  }
                  if (albumLine != null) {
                     albumLine.setVisibility(View.GONE);
                  }
                  if (albumTextView != null) {
                     albumTextView.setVisibility(View.GONE);
                  }
               }
               View yearHeading = trackInfoView.findViewById(R.id.year_heading);
               View yearLine = trackInfoView.findViewById(R.id.year_line);
               TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
               if (trackInfoYear != null && trackInfoYear.length() > 0) {
                  if (yearHeading != null) {
                     yearHeading.setVisibility(View.VISIBLE);
                  }
                  if (yearLine != null) {
                     yearLine.setVisibility(View.VISIBLE);
                  }
                  if (yearTextView != null) {
                     yearTextView.setText(trackInfoYear);
                     yearTextView.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (yearHeading != null) {
                     yearHeading.setVisibility(View.GONE);
                  }
                  if (yearLine != null) {
                     yearLine.setVisibility(View.GONE);
                  }
                  if (yearTextView != null) {
                     yearTextView.setVisibility(View.GONE);
                  }
               }
               View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
               View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
               TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
               if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                  if (shoutcastHeading != null) {
                     shoutcastHeading.setVisibility(View.VISIBLE);
                  }
                  if (shoutcastLine != null) {
                     shoutcastLine.setVisibility(View.VISIBLE);
                  }
                  if (shoutcastTextView != null) {
                     shoutcastTextView.setText(trackInfoShoutcast);
                     shoutcastTextView.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (shoutcastHeading != null) {
                     shoutcastHeading.setVisibility(View.GONE);
                  }
                  if (shoutcastLine != null) {
                     shoutcastLine.setVisibility(View.GONE);
                  }
                  if (shoutcastTextView != null) {
                     shoutcastTextView.setVisibility(View.GONE);
                  }
               }
               View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
               View descriptionLine = trackInfoView.findViewById(R.id.description_line);
               TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
               if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                  if (descriptionHeading != null) {
                     descriptionHeading.setVisibility(View.VISIBLE);
                  }
                  if (descriptionLine != null) {
                     descriptionLine.setVisibility(View.VISIBLE);
                  }
                  if (descriptionTextView != null) {
                     descriptionTextView.setText(trackInfoDescription);
                     descriptionTextView.setVisibility(View.VISIBLE);
                     ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                     if (scrollView != null) {
                        // Posting the scroll lets it run after the dialog lays out the new text.
                        scrollView.post(new ScrollToEndRunnable2(Audio25672.this, scrollView));
                     }
                  }
               } else {
                  if (descriptionHeading != null) {
                     descriptionHeading.setVisibility(View.GONE);
                  }
                  if (descriptionLine != null) {
                     descriptionLine.setVisibility(View.GONE);
                  }
                  if (descriptionTextView != null) {
                     descriptionTextView.setVisibility(View.GONE);
                  }
               }
            }
         }
      } else if (id == DIALOG_GETTING_TRACK_INFO) {
         AudioItem item = trackInfoItem;
         if (item != null) {

            // Live streams go to LiveInfoTask with a RemoteErrorCallback. Other tracks read their
            // info from an asset or from their URL.
            if (item.getTrackType().isLive()) {

               RemoteErrorCallback callback = new RemoteErrorCallback(
                  Audio25672.this,
                  item);

               LiveInfoTask task = new LiveInfoTask(callback);
               this.trackInfoTask = task;
               task.execute(item.getUri());

            } else {

               final TrackInfoResultCallback2 trackInfoResultCallback =
                  new TrackInfoResultCallback2(
                     Audio25672.this,
                     item);

               if (item.isAsset()) {
                  // Read the track info from the asset file.
                  AssetInfoTask assetTask = new AssetInfoTask(trackInfoResultCallback);
                  this.trackInfoTask = assetTask;
                  try {
                     String fileName = item.getUri();
                     String relativePath = this.playlist != null ? this.playlist.getFolder() : null;
                     // The asset path joins the playlist folder and the file name. For example,
                     // folder "audio" and "t.mp3" give "audio/t.mp3", while a null or empty folder
                     // gives "t.mp3" alone.
                     String sourceFileUri =
                        relativePath != null && !"".equals(relativePath) ? relativePath + "/" + fileName : fileName;
                     AssetFileDescriptor afd = getAssets().openFd(sourceFileUri);
                     assetTask.execute(afd);
                  } catch (IOException e) {
                     e.printStackTrace();
                     this.trackInfoTask = null;
                     this.trackInfoItem = null;
                     if (mainHandler != null) {
                        mainHandler.post(new RetryTrackInfoRunnable(this, item));
                     }
                  }
               } else {
                  // Read the track info from the track's URL.
                  UrlTrackInfoTask urlTask = new UrlTrackInfoTask(trackInfoResultCallback);
                  this.trackInfoTask = urlTask;
                  urlTask.execute(item.getUri());
               }
            }
         } else if (mainHandler != null) {
            // With no item to look up, a posted runnable handles the empty result.
            mainHandler.post(new NoTrackInfoRunnable(this));
         }
      }

   }

   /** Checks the current shuffle and repeat modes in the options menu. */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {

      // Checks the submenu entries that match the stored modes, so the radio choices follow
      // preferences rather than the service.
      MenuItem item;

      item = menu.findItem(R.id.shuffle_mode);
      if (item != null) {
         SubMenu subMenu = item.getSubMenu();
         if (subMenu != null) {
            MenuItem check = subMenu.findItem(
               (getShuffleMode() == PlaylistMode.SEQUENTIAL) ?
                  R.id.shuffle_mode_off :
                  R.id.shuffle_mode_on);
            if (check != null) {
               check.setChecked(true);
            }
         }
      }

      item = menu.findItem(R.id.repeat_mode);
      if (item != null) {
         SubMenu subMenu = item.getSubMenu();
         if (subMenu != null) {
            MenuItem check;
            RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
              case OFF:
                check = subMenu.findItem(R.id.repeat_mode_off);
                break;
              case ONE_TRACK:
                check = subMenu.findItem(R.id.repeat_mode_single);
                break;
              case ALL_TRACKS:
                check = subMenu.findItem(R.id.repeat_mode_all);
                break;
              default:
                check = subMenu.findItem(R.id.repeat_mode_off);
                break;
            }
            if (check != null) {
              check.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /** Restore the view previously displayed in the playlist */
   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
      // Kept until onResume, when the list is known to be populated.
      this.listState = savedInstanceState.getParcelable("listState");
   }

   /** Restore the list position. */
   @Override
   protected void onResume() {
      super.onResume();
      // The saved list state is applied once and then dropped, so later resumes keep the current
      // scroll.
      if (listState != null) {
         ListView listView = getListView();
         listView.onRestoreInstanceState(listState);
         listState = null;
      }

      LifecycleHelper.onResume(Audio25672.this);
   }

   @Override
   public Object onRetainNonConfigurationInstance() {
      // Marks that the activity is being recreated for a configuration change. onPause clears the
      // mark.
      retainingConfig = true;
      return super.onRetainNonConfigurationInstance();
   }

   /** Save the list state and the track info dialog state. */
   @Override
   public void onSaveInstanceState(Bundle savedInstanceState) {

      // The keys here must match those read in onCreate and onRestoreInstanceState.
      super.onSaveInstanceState(savedInstanceState);

      this.listState = getListView().onSaveInstanceState();
      savedInstanceState.putParcelable("listState", listState);

      if (trackInfoItem != null) {
         savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
      }

      savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The scroll offset is recorded only while the info dialog is showing. Otherwise onCreate
      // falls back to 0.
      if (showingTrackInfo) {
         if (trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
               this.trackInfoScrollY = scrollView.getScrollY();
               savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
         }
      }
      savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
      savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
      savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
      savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
      savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
      savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
      savedInstanceState.putBoolean("StartProgressWhenActionReady", this.showProgressWhenReady);
      savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
      savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
      savedInstanceState.putString("StatusText", this.statusText);

   }

   /** Binds to the audio service and registers the broadcast receivers. */
   @Override
   protected void onStart() {
      // Binds once, registers each receiver once, and refreshes the seek bar. Until the connection
      // completes the service is null, so the bar starts disabled.
      super.onStart();
      LifecycleHelper.onStart();

      ActionBarHelper.applyTheme(getSupportActionBar(), themeId);

      playerType = PodcastPreferences.getPlayerType(this);

      if (!serviceBound && !this.serviceBinding) {
         this.serviceBinding = true;
         Intent intent = new Intent("fr.evdaro.quranmp3.audio.action.START");
         intent.setPackage(getPackageName());
         intent.putExtra("fr.evdaro.quranmp3.extra.PLAYER_TYPE", 0);
         // The PLAYER_TYPE extra is the same 0 that the Play button sends.
         bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      }

      if (audioServiceReceiver == null) {

         IntentFilter intentFilter = new
         IntentFilter("fr.evdaro.quranmp3.broadcast.STATE_CHANGED");
         intentFilter.addAction("fr.evdaro.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
         intentFilter.addAction("fr.evdaro.quranmp3.broadcast.POSITION_CHANGED");
         intentFilter.addAction("fr.evdaro.quranmp3.broadcast.TRACK_CHANGED");
         intentFilter.addAction("fr.evdaro.quranmp3.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

         audioServiceReceiver = new Audio25672$AudioServiceReceiver(Audio25672.this);
         if (audioServiceReceiver != null) {
            registerReceiver(audioServiceReceiver, intentFilter);
         }

      }

      if (ringtoneReceiver == null) {

         IntentFilter intentFilter = new
            IntentFilter("fr.evdaro.quranmp3.SetRingtoneService.RINGTONE_SET");
         intentFilter.addAction("fr.evdaro.quranmp3.SetRingtoneService.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

         ringtoneReceiver = new Audio25672$SetRingtoneReceiver(Audio25672.this);
         if (ringtoneReceiver != null) {
            registerReceiver(ringtoneReceiver, intentFilter);
         }

      }

      if (playlistReceiver == null) {

        IntentFilter intentFilter = new
           IntentFilter("fr.evdaro.quranmp3.Audio25672.PlaylistManager.broadcast.PLAYLIST_LOADED");
        intentFilter.addAction("fr.evdaro.quranmp3.Audio25672.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intentFilter.addAction("fr.evdaro.quranmp3.Audio25672.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intentFilter.addAction("fr.evdaro.quranmp3.Audio25672.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        intentFilter.addAction("fr.evdaro.quranmp3.Audio25672.PlaylistManager.broadcast.ERROR");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

        playlistReceiver = new Audio25672$PlaylistManagerReceiver(Audio25672.this);
        if (playlistReceiver != null) {
          registerReceiver(playlistReceiver, intentFilter);
        }

      }

      // Runs after registration, so broadcasts sent after this call already reach the receivers.
      this.refreshSeekBar();

   }

   /** Save the playlist if it is expandable, then unbind from the service
    * and unregister the broadcast receivers.
    */
   @Override
   protected void onStop() {

      // An expandable playlist is saved unless the manager is already saving it. The service is
      // then unbound and the receivers removed, so no broadcasts arrive while stopped.
      super.onStop();

      if (playlistExpandable && !Audio25672_PlaylistManager.isSaving(Audio25672.this)) {
         savePlaylist();
      }

      if (trackInfoLoader != null) {
         trackInfoLoader.cancel(true);
         trackInfoLoader = null;
      }

      if (serviceBound) {

        // Unbind from the music service
        unbindService(audioServiceConnection);
        serviceBound = false;

        serviceBinding = false;

      }

      if (audioServiceReceiver != null) {
         unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }

      if (ringtoneReceiver != null) {
         unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }

      if (playlistReceiver != null) {
        unregisterReceiver(playlistReceiver);
        playlistReceiver = null;
      }

      // Clearing these views makes receivers and refreshSeekBar look them up again after the next
      // start.
      trackTitleView = null;
      seekBar = null;

      // Any refresh spinner is removed, including a pending request for one.
      hideRefreshProgress();

      LifecycleHelper.onStop();

   }

   @Override
   protected void onUserLeaveHint() {
      AudioService audioService = this.audioService;
   }

}
