/*
 * Lists the tracks of one playlist and drives their playback through a bound AudioService, with
 * play, pause, previous, next, seek bar, shuffle and repeat controls. The playlist is either built
 * straight from resource arrays or loaded and expanded by the Audio26909_PlaylistManager service.
 * Its replies, like the audio service's state broadcasts, arrive through receivers registered in
 * onStart and unregistered in onStop. Those receivers read and write shared fields such as
 * playlist, audioService, seekBar and statusText. Repeat and shuffle choices persist in shared
 * preferences, the list's scroll position in the activity's own preferences, and dialog state in
 * the instance bundle.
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

/**
 * Audio list activity.
 */
 public class Audio26909
   extends SherlockListActivity
   implements View.OnClickListener {

    /**
     * -1 means the theme has not been read yet; onCreate fills it in once and onStart reapplies it
     * to the action bar.
     */
    int themeId = -1;
    /**
     * Replaced in onStart by the user's preference and sent as its ordinal in the bind intent.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created once by showToast and reused, so successive shuffle and repeat messages update one
     * toast.
     */
    private Toast toast = null;

    private ServiceConnection audioConnection =
        new AudioServiceConnection(this);
    private ServiceConnection cacheConnection =
        new CacheServiceConnection(this);

    /**
     * Null until the service is connected and again after onDestroy; callers test it before every
     * use.
     */
    AudioService audioService;
    private Audio26909$AudioServiceReceiver audioServiceReceiver;

    /**
     * onStart binds only when neither flag is set, and onStop clears both after unbinding, so one
     * start triggers at most one bind.
     */
    boolean serviceConnected = false;
    private boolean serviceBinding = false;

    AudioCacheService cacheService;
    boolean cacheServiceBound;

    private Audio26909$SetRingtoneReceiver setRingtoneReceiver;
    private Audio26909$PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * These gate which entries onCreateContextMenu adds and are checked again when an entry is
     * chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Filled by onRestoreInstanceState and applied once in onResume, then cleared.
     */
    private Parcelable listState;
    /**
     * Added to list positions to get playlist indices; at 0, row 3 is track 3.
     */
    private int listOffset;

    /**
     * Cancelled and dropped in onStop.
     */
    private PlaylistLoadTask pendingTask;

    boolean busy = false;

    /**
     * Set when showProgress runs before the refresh menu item exists. onCreateOptionsMenu then
     * shows the spinner, and the flag survives rotation in the bundle.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true when the playlist
     * comes from the manager service.
     */
    private boolean needRefreshAction;
    /**
     * True when the tracks are built by the manager service; onStop saves the playlist only in
     * that case.
     */
    private boolean playlistIsExpandable;
    private boolean paused;

    /**
     * Used to post track-info error runnables after a failed start in onPrepareDialog.
     */
    private final Handler handler = new Handler();

    /**
     * Started and stopped by the audio receiver as the player changes state.
     */
    ProgressTicker progressTimer =
        new ProgressTicker(
            new ProgressTickerListener(this));

    /**
     * Posted one second after updateSeekBar runs while the service is playing.
     */
    Runnable seekUpdater = new SeekUpdaterRunnable(this);

    /**
     * Inflated for dialog 2, filled in onPrepareDialog, and read in onSaveInstanceState for the
     * scroll offset.
     */
    private View trackInfoView;
    /**
     * Null before the menu exists or when the refresh item was removed; showProgress then defers.
     */
    private MenuItem refreshMenuItem;
    TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Looked up again by updateSeekBar and resetSeekBar; nulled in onStop.
     */
    SeekBar seekBar;
    /**
     * Holds the last text passed to setTrackTitle, even when no title view exists. Receivers
     * compare it with the no-track placeholder, and it is saved in the bundle.
     */
    String statusText;

    /**
     * The playlist this screen shows. Receivers replace it when the manager service answers, and
     * many actions check it for null first.
     */
    Playlist playlist;

    PlaylistExpandTask loadTask;

    /**
     * The track whose details dialog 3 is loading or has loaded; saved under "GettingTrackInfo".
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoLoadTask;
    /**
     * These fields fill dialog 2 and are carried across rotation through the bundle.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    private ImageView albumArtView;

        @Override
    protected void onStart() {
        super.onStart();

        // The action bar theme is refreshed on every start, so a theme change made elsewhere shows
        // up after returning.
        LifecycleHelper.activityStarted();

        // Set the theme of the action bar.
        ActionBarHelper.refreshTheme(getSupportActionBar(), themeId);

        // Get the user's player type preference.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the media player service if not yet bound.
        if (!serviceConnected && !serviceBinding) {
            // Bind to service.
            serviceBinding = true;
            // The action names the service, and setPackage limits matching to this app's own
            // components.
            Intent intent = new Intent("fr.evdaro.quranmp3.audio.action.START");
            intent.setPackage(getPackageName());
            intent.putExtra(
                "fr.evdaro.quranmp3.extra.PLAYER_TYPE",
                playerType.ordinal()
              );
            // BIND_AUTO_CREATE creates the service if it is not running; the connection object
            // receives it.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Create BroadcastReceiver that will listen for information from
        // AudioService.
        if (audioServiceReceiver == null) {
            // The five actions are exactly those the audio receiver branches on.
            IntentFilter filter =
                new IntentFilter(
                    "fr.evdaro.quranmp3.broadcast.STATE_CHANGED");
            filter.addAction("fr.evdaro.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("fr.evdaro.quranmp3.broadcast.POSITION_CHANGED");
            filter.addAction("fr.evdaro.quranmp3.broadcast.TRACK_CHANGED");
            filter.addAction("fr.evdaro.quranmp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Each receiver is created and registered only when its field is null. onStop
            // unregisters and nulls it, so every start registers a fresh one.
            audioServiceReceiver = new Audio26909$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Create receiver for SetRingtoneService
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneServiceFilter =
                new IntentFilter(
                    "fr.evdaro.quranmp3.SetRingtoneService.RINGTONE_SET");
            setRingtoneServiceFilter.addAction(
                "fr.evdaro.quranmp3.SetRingtoneService.ERROR");
            setRingtoneServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Audio26909$SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver,
                                 setRingtoneServiceFilter);
            }
         }

        // Create receiver for PlaylistManagerService
        if (playlistManagerReceiver == null) {
            // These five actions match the branches of PlaylistManagerReceiver, including the
            // not-loaded reply that triggers an expansion.
            IntentFilter playlistServiceFilter =
                new IntentFilter(
                    "fr.evdaro.quranmp3.Audio26909.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistServiceFilter.addAction(
                "fr.evdaro.quranmp3.Audio26909.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistServiceFilter.addAction(
                "fr.evdaro.quranmp3.Audio26909.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistServiceFilter.addAction(
                "fr.evdaro.quranmp3.Audio26909.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistServiceFilter.addAction(
                "fr.evdaro.quranmp3.Audio26909.PlaylistManager.broadcast.ERROR");
            playlistServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio26909$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver,
                                 playlistServiceFilter);
            }
         }

        // The seek bar is enabled only if the service is already bound and playing this playlist;
        // otherwise it stays disabled until a later broadcast.
        updateSeekBar();
    }

        @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is written out on stop unless the manager is already saving,
        // which avoids starting a second save.
        if (playlistIsExpandable && !Audio26909_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        // Only a completed connection is unbound. Both flags are cleared so that the next onStart
        // binds again.
        if (serviceConnected) {
            unbindService(audioConnection);
            serviceConnected = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these views makes setTrackTitle and updateSeekBar look them up again. A null
        // title view also makes updateSeekBar refill the title from the service.
        trackTitleView = null;
        seekBar = null;
        // Also clears progressPending, so a deferred spinner is not shown after restart.
        hideProgress();
        LifecycleHelper.activityStopped();
    }

        @Override
    protected void onPause() {
        super.onPause();
        // Stores the scroll position and player state that refreshList restores later.
        savePlaylistPosition();
        LifecycleHelper.activityPausing();
        LifecycleHelper.activityPaused();
        paused = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.audio_list);

        // Inflate the music controls
        ViewStub musicControlsStub =
            (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);

            // -1 equals View.NO_ID, so the inflated controls keep the id given in their own
            // layout.
            musicControlsStub.setInflatedId(-1);

            View inflated = musicControlsStub.inflate();

            if (inflated == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Get music controls
        if (playButton == null) {
            // Every control routes to onClick. The fields are looked up only when still null
            // because updatePlayPauseButtons fills them the same way.
            this.playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        // Get indicator buttons
        View shuffleBoxButton =
            findViewById(R.id.indicator_shuffle_box);
        if (shuffleBoxButton != null) {
            shuffleBoxButton.setOnClickListener(this);
        }

        View repeatBoxButton =
            findViewById(R.id.indicator_repeat_box);
        if (repeatBoxButton != null) {
            repeatBoxButton.setOnClickListener(this);
        }

        // Read only while still -1, so a theme already set on this instance is kept.
        if (themeId == -1) {
            // Get the user's theme preference.
            themeId = ActionBarHelper.getThemeId(this);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActionBarHelper.setDisplayHomeAsUp(actionBar, false);

            // Set the action bar to the correct theme.
            ActionBarHelper.applyTheme(actionBar, themeId);
        }

        ListView listView = getListView();
        // Long presses on rows open the menu built in onCreateContextMenu.
        registerForContextMenu(listView);

        View frosting =
            findViewById(R.id.background_frosting);
        if (frosting != null) {
            frosting.setBackgroundColor(0x7F333333);
        }

        // These keys must match those written in onSaveInstanceState; missing keys give null,
        // false or 0.
        if (savedInstanceState != null) {
            showingTrackInfo =
                savedInstanceState.getBoolean(
                    "ShowingTrackInfo");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable(
                "GettingTrackInfo");

            trackInfoTitle = savedInstanceState.getString(
                "TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString(
                "TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString(
                "TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString(
                "TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString(
                "TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString(
                "TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt(
                    "TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // The title is restored only when one was saved, so a fresh layout keeps its default
            // text otherwise.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean(
                "StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean(
                "NeedRefreshAction");

            playlistIsExpandable = savedInstanceState.getBoolean(
                "PlaylistIsExpandable");
        }

        // While no manager run is in progress, this decides where the tracks come from.
        if (!Audio26909_PlaylistManager.isRunning(this)) {
            playlistIsExpandable =
                Playlist.isExpandable(this,
                                   R.array.Audio26909_track_types,
                                   R.array.Audio26909_track_files);

            // The saved playlist file is loaded through the manager service, and the reply arrives
            // at PlaylistManagerReceiver.
            if (playlistIsExpandable) {
                needRefreshAction = true;

                // Reuse a day-old playlist unless track info is being restored.
                long maxAge = 0;
                // 24*60*60*1000 is 86,400,000 ms, which is one day. A restore of track info sends
                // 0 instead.
                if (!showingTrackInfo && (trackInfoItem == null)) {
                    maxAge = 24 * 60 * 60 * 1000;
                }

                Intent loadIntent =
                    new Intent("fr.evdaro.quranmp3.Audio26909.PlaylistManager.action.LOAD",
                               null, this, Audio26909_PlaylistManager.class);
                loadIntent.putExtra(
                    "fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME",
                    "Audio26909_playlist.json");
                loadIntent.putExtra(
                    "fr.evdaro.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    maxAge);
                startService(loadIntent);
            } else {
                // A playlist that is not expandable is built straight from the resource arrays,
                // with the stored modes, and shown at once.
                playlist = new PlaylistBuilder(this)
                    .setId("Audio26909/playlist_247539_62321_26909")
                    .setTrackResources(this,
                                     R.array.Audio26909_track_files,
                                     R.array.Audio26909_track_titles,
                                     R.array.Audio26909_track_descriptions,
                                     R.array.Audio26909_track_types)
                    .setExpandMode(ExpandMode.AUTOMATIC)
                    .setPlaylistMode(getPlaylistMode())
                    .setRepeatMode(getRepeatMode())
                    .setActivityClassName(getClass().getName())
                    .build();
                refreshList(listView);
            }
        } else {
            // A manager run is in progress and its reply comes through the receiver. A fresh start
            // recomputes the flags, while a restore keeps the bundled ones.
            if (savedInstanceState == null) {
                playlistIsExpandable =
                    Playlist.isExpandable(this,
                                     R.array.Audio26909_track_types,
                                     R.array.Audio26909_track_files);
                needRefreshAction = playlistIsExpandable;
            }

            // The spinner may wait in progressPending until the menu exists.
            if (Audio26909_PlaylistManager.isExpanding(this)) {
                showProgress();
            }
        }

        // The volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LifecycleHelper.activityCreated(this);
        ActivityHelper.attach(this);
    }

        @Override
    public void onBackPressed() {

        LifecycleHelper.backPressed(this);
        super.onBackPressed();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem =
            menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // SEQUENTIAL checks the "off" entry and any other mode checks "on".
                MenuItem stateItem =
                    subMenu.findItem(
                        getPlaylistMode() == PlaylistMode.SEQUENTIAL
                            ? R.id.shuffle_mode_off
                            : R.id.shuffle_mode_on);
                if (stateItem != null) {
                    stateItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem =
            menu.findItem(R.id.repeat_mode);

        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                // The default is repeat off; the switch maps each RepeatMode to its radio entry.
                int repeatId = R.id.repeat_mode_off;

                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem stateItem =
                    subMenu.findItem(repeatId);
                if (stateItem != null) {
                    stateItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

        @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // Items left unhandled go to ActionBarHelper and then to super.
        switch (item.getItemId()) {
            // The service supplies the stop action, so nothing is sent while it is unbound, yet
            // the item still counts as handled.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent =
                        new Intent(audioService.getStopAction());
                    startService(stopIntent);
                }
                handled = true;
                break;

            // The scroll position is saved first so refreshList can restore it when the expanded
            // playlist comes back.
            case R.id.refresh:
                savePlaylistPosition();
                expandPlaylist();
                return true;

            case R.id.share: {
                handled = true;
                startActivity(createShareIntent());
                break;
            }

            // The shuffle cases leave handled false, so the item is still passed on to
            // ActionBarHelper and super afterwards.
            case R.id.shuffle_mode_on:
                setShuffleMode(PlaylistMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(PlaylistMode.SEQUENTIAL, null);
                break;

            // Repeat entries count as handled only when a playlist exists.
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
                handled = true;
                Toast.makeText(
                    this,
                    R.string.no_current_track_available,
                    Toast.LENGTH_LONG)
                    .show();
                break;

            default:
                break;
        }

        if (!handled) {
            handled =
                ActionBarHelper.handleMenuItem(this, item);
        }

        if (!handled) {
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

        @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Kept in the field as well as in the bundle.
        listState = getListView().onSaveInstanceState();
        bundle.putParcelable("listState", listState);

        if (trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the details dialog is showing and its view
        // exists.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView =
                trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        // These keys are read back in onCreate.
        bundle.putBoolean("StartProgressWhenActionReady", progressPending);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        bundle.putString("StatusText", statusText);
    }


        @Override
    public Object onRetainNonConfigurationInstance() {
        paused = true;
        return super.onRetainNonConfigurationInstance();
    }

        @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // It is applied in onResume, once the list has its adapter.
        listState = savedInstanceState.getParcelable("listState");
    }

        @Override
    protected void onUserLeaveHint() {
    }

        @Override
    protected void onResume() {
        super.onResume();
        // It is applied only once and then cleared, so a later resume keeps the user's scrolling.
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }

        LifecycleHelper.activityResumed(this);
    }


        @Override
    public void onCreateContextMenu(
                            ContextMenu menu,
                            View v,
                            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info =
            (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Playlist index equals row position plus listOffset.
        int trackItemId = info.position + listOffset;

        // Without a playlist or a valid index only the menu built by super appears.
        if ((playlist != null)  && playlist.isValidIndex(trackItemId)) {
            AudioItem audioItem =
                playlist.getItem(trackItemId);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.getTitle());
                // The group id encodes the action and the item id carries the row position.
                // onContextItemSelected switches on the group and adds listOffset back, so group 6
                // means track info and groups 1–4 mean ringtone, notification, alarm and share.
                menu
                    .add(
                        6,
                        info.position,
                        0,
                        R.string.audio_context_menu_track_info
                    );

            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Each sound and share entry appears only while its flag is set.
            if (ringtoneEnabled) {
                menu
                    .add(
                        1,
                        info.position,
                        0,
                        R.string.audio_context_menu_ringtone
                    );
            }

            if (notificationEnabled) {
                menu
                    .add(
                        2,
                        info.position,
                        0,
                        R.string.audio_context_menu_notification_sound
                    );
            }

            if (alarmEnabled) {
                menu
                    .add(
                        3,
                        info.position,
                        0,
                        R.string.audio_context_menu_alarm_sound
                    );
            }

            if (shareEnabled) {
                menu
                    .add(
                        4,
                        info.position,
                        0,
                        R.string.audio_context_menu_share
                    );
            }
        }
    }

        @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled;
        boolean needRefresh = false;

        // An id of -1 carries no row and goes to super.
        if (item.getItemId() != -1) {
            int trackNumber = item.getItemId();

            // For example, row 5 with offset 0 acts on track 5.
            int trackItemId = trackNumber + listOffset;

            switch (item.getGroupId()) {
                   case 1: // Ringtone
                       if (ringtoneEnabled) {
                           setAsRingtone(
                               trackItemId,
                               RingtoneManager.TYPE_RINGTONE);
                       }
                       break;

                   case 2: // Notification sound
                       if (notificationEnabled) {
                           setAsRingtone(
                               trackItemId,
                               RingtoneManager.TYPE_NOTIFICATION);
                       }
                       break;

                   case 3: // Alarm sound
                       if (alarmEnabled) {
                           setAsRingtone(
                               trackItemId,
                               RingtoneManager.TYPE_ALARM);
                       }
                       break;

                   // The text comes from the chosen item's title, artist, album, year and link.
                   // When it is empty, it falls back to the listening_to prefix plus the activity
                   // title.
                   case 4: { // Share
                       if (shareEnabled) {
                           Intent intent = null;
                           if (playlist != null) {
                               AudioItem audioItem =
                                   playlist.getItem(trackItemId);
                               if (audioItem != null) {
                                   String shareText =
                                       buildListeningText(
                                           audioItem);
                                   if (shareText.length() == 0) {
                                       String title =
                                           ActionBarHelper
                                               .getTitle(this, themeId);
                                       shareText =
                                           getString(
                                               R.string.listening_to) +
                                                       " " + title;
                                   }

                                   intent =
                                       new Intent(Intent.ACTION_SEND);
                                   intent.setType("text/plain");
                                   intent.putExtra(
                                       Intent.EXTRA_TEXT, shareText);
                               } else {
                                   Toast.makeText(
                                       this,
                                       R.string
                                         .error_could_not_get_selected_item,
                                       Toast.LENGTH_LONG)
                                       .show();
                               }
                           } else {
                               Toast.makeText(
                                   this,
                                   R.string.error_no_attached_playlist,
                                   Toast.LENGTH_LONG)
                                   .show();
                           }

                           if (intent != null) {
                               startActivity(intent);
                           }
                       }
                       break;
                   }

                   // Opens the loading dialog, whose onPrepareDialog starts the loader for
                   // trackInfoItem.
                   case 6: // Track info
                       if (playlist != null) {
                           AudioItem audioItem =
                               playlist.getItem(trackItemId);
                           if (audioItem != null) {
                               audioItem
                                   .getSourceType()
                                   .isLiveStream();

                               trackInfoItem = audioItem;
                               showDialog(3);
                           }
                       }
                       break;

                   // Only cacheable items that are not live streams are downloaded, with autoplay.
                   // A bound cache service is called directly; otherwise a DOWNLOAD intent starts
                   // it.
                   case 11: // Cache and play
                       if (playlist != null) {
                           AudioItem audioItem = playlist.getItem(trackItemId);
                           if (audioItem != null &&
                                    audioItem.isCacheable() &&
                                    (!audioItem
                                        .getSourceType()
                                        .isLiveStream())) {
                                if (cacheService != null) {
                                    cacheService.download(
                                        audioItem.getUri(),
                                        false,
                                        true);
                                } else {
                                    Intent intent =
                                         new Intent("fr.evdaro.quranmp3.AudioCache.action.DOWNLOAD");
                                    intent.setPackage(getPackageName());
                                    intent.putExtra(
                                         "fr.evdaro.quranmp3.extra.FROM_URI",
                                         audioItem.getUri());
                                    intent.putExtra(
                                         "fr.evdaro.quranmp3.extra.AUTOPLAY",
                                         true);
                                    startService(intent);
                                }
                           }
                       }
                       break;

                   // This is the same path as cache-and-play, but with autoplay false.
                   case 12: // Cache only
                       if (playlist != null) {
                           AudioItem audioItem = playlist.getItem(trackItemId);
                           if (audioItem != null &&
                                    audioItem.isCacheable() &&
                                    (!audioItem
                                        .getSourceType()
                                        .isLiveStream())) {
                                if (cacheService != null) {
                                    cacheService.download(
                                        audioItem.getUri(),
                                        false,
                                        false);
                                } else {
                                    Intent intent =
                                         new Intent("fr.evdaro.quranmp3.AudioCache.action.DOWNLOAD");
                                    intent.setPackage(getPackageName());
                                    intent.putExtra(
                                         "fr.evdaro.quranmp3.extra.FROM_URI",
                                         audioItem.getUri());
                                    intent.putExtra(
                                         "fr.evdaro.quranmp3.extra.AUTOPLAY",
                                         false);
                                    startService(intent);
                                }
                           }
                       }
                       break;

                   // Cancelling needs the bound cache service; there is no intent fallback.
                   case 13: // Cancel caching
                       if (playlist != null && cacheService != null) {
                           AudioItem audioItem =
                               playlist.getItem(trackItemId);
                           if (audioItem != null) {
                               cacheService.cancelDownload(audioItem.getUri());
                           }
                       }
                       break;

                   case 14:
                       playTrack(trackItemId);
                       break;

                   case 15:
                       playTrack(trackItemId);
                       break;

                   // Pauses only when this playlist is the service's and the chosen row is its
                   // current track. Pending resume is cleared first.
                   case 16: // Pause
                       if (audioService != null && playlist != null &&
                               playlist.hasSameSource(audioService.getPlaylist()) &&
                               playlist.isCurrentIndex(trackItemId)) {
                           audioService.syncState();
                           audioService.setPendingResume(false);
                           Intent pauseIntent =
                               new Intent(audioService.getPauseAction());
                           startService(pauseIntent);
                       }
                       break;

                   // Stops only under the same conditions as pause.
                   case 17: // Stop
                       if (audioService != null && playlist != null &&
                               playlist.hasSameSource(audioService.getPlaylist()) &&
                               playlist.isCurrentIndex(trackItemId)) {
                           audioService.syncState();
                           audioService.setPendingResume(false);
                           Intent stopIntent =
                               new Intent(audioService.getStopAction());
                           startService(stopIntent);
                       }
                       break;

                   // For the current track, playback seeks to 0 and its saved position is reset
                   // too. For any other track only the saved position is reset, and only with a
                   // bound cache service. The list is redrawn in either case.
                   case 18: // Return to start
                       if (audioService != null && playlist != null) {
                           if (playlist.hasSameSource(audioService.getPlaylist()) &&
                                   playlist.isCurrentIndex(trackItemId)) {
                               // Return currently playing item to start
                               audioService.syncState();
                               audioService.setPendingResume(false);
                               audioService.seekTo(0);
                               if (cacheService != null) {
                                   cacheService.savePosition(
                                       playlist.getUri(trackItemId),
                                       0);
                               }
                               needRefresh = true;
                           } else if (cacheService != null) {
                               cacheService.savePosition(
                                   playlist.getUri(trackItemId),
                                   0);
                               needRefresh = true;
                           }

                           if (needRefresh) {
                               BaseAdapter baseAdapter = (BaseAdapter) getListAdapter();
                               if (baseAdapter != null) {
                                   baseAdapter.notifyDataSetChanged();
                               }
                           }
                       }
                       break;

                   // Falls back to a DELETE intent when the cache service is not bound.
                   case 19: // Remove from cache
                       if (playlist != null) {
                           AudioItem audioItem = playlist.getItem(trackItemId);
                           if (audioItem != null) {
                               if (cacheService != null) {
                                   cacheService.delete(audioItem.getUri());
                               } else {
                                   Intent intent =
                                        new Intent("fr.evdaro.quranmp3.AudioCache.action.DELETE");
                                   intent.setPackage(getPackageName());
                                   intent.putExtra(
                                        "fr.evdaro.quranmp3.extra.FROM_URI",
                                        audioItem.getUri());
                                   startService(intent);
                               }
                           }
                       }
                       break;

                   default:
                       // Unknown groups return super's answer directly, skipping handled = true.
                       return super.onContextItemSelected(item);
               }

               handled = true;
           } else {
               handled = super.onContextItemSelected(item);
           }
           return handled;
       }

           @Override
       protected void onListItemClick (
                             ListView l,
                             View v,
                             int position,
                             long id) {
            int trackItemId = position + listOffset;
            // A negative index from a negative offset is ignored, but super still sees the click.
            if (trackItemId >=0 ) {
                playTrack(trackItemId);
            }
            super.onListItemClick(l, v, position, id);
       }

           @Override
       protected void onDestroy() {
           super.onDestroy();
           AudioService tempAudioService = audioService;

           // Cancels a running track-info loader before the references are dropped.
           if (trackInfoLoadTask != null) {
               trackInfoLoadTask.cancel(true);
               trackInfoLoadTask = null;
           }

           trackInfoItem = null;
           audioService = null;

           if (albumArtView != null) {
               albumArtView.setImageDrawable(null);
               albumArtView.setBackgroundDrawable(null);
               albumArtView = null;
           }
       }

           @Override
        public boolean onCreateOptionsMenu(Menu menu) {
           MenuInflater inflater =
               getSupportMenuInflater();
           inflater
               .inflate(R.menu.audio_list_options_menu, menu);

           // Get the share menu item, setup its action provider, and set its
           // share history file.
           if (shareMenuEnabled) {
               // The share intent is built now, so it reflects what is playing when the menu is
               // created.
               MenuItem shareItem = menu.findItem(R.id.share);
               if (shareItem != null) {
                   ShareActionProvider shareProvider =
                       (ShareActionProvider)
                           shareItem.getActionProvider();
                   shareProvider.setShareHistoryFileName("share_history.xml");
                   shareProvider.setShareIntent(createShareIntent());
               }
           } else {
               menu.removeItem(R.id.share);
           }

           // The default menu is appended after the audio menu.
           inflater
               .inflate(R.menu.default_options_menu, menu);

           // The refresh item stays only for manager-built playlists. A spinner requested earlier
           // is shown now that the item exists.
           if (needRefreshAction) {
               refreshMenuItem =
                   menu.findItem(R.id.refresh);
               if (progressPending) {
                   showProgress();
               }
           } else {
               refreshMenuItem = null;
               menu.removeItem(R.id.refresh);
           }

           return super.onCreateOptionsMenu(menu);
       }

           @Override
       protected Dialog onCreateDialog(int id) {
           Dialog result;
           // Ids: 0 comes from DialogFactory, 2 shows the details, and 3 shows progress while they
           // load.
           switch (id) {
               case 0:
                   result = DialogFactory.createDialog(this);
                   break;

               case 2: // Track info
                   LayoutInflater factory =
                       LayoutInflater.from(this);

                   // Kept in a field so onPrepareDialog and onSaveInstanceState can reach its
                   // child views.
                   trackInfoView = factory
                       .inflate(
                           R.layout.audio_track_info,
                           null);

                   result = new AlertDialog.Builder(this)
                       .setTitle(R.string.track_info_dialog_title)
                       .setView(trackInfoView)
                       .setPositiveButton(
                            R.string.ok,
                            new TrackInfoOkListener(this))
                       .setOnCancelListener(
                            new TrackInfoCancelListener(this))
                       .create();
                   break;

               // Indeterminate, because the loaders report no progress. Its cancel listener
               // handles the user backing out.
               case 3: // Track info loading
                   ProgressDialog progressDialog =
                       new ProgressDialog(this);
                   progressDialog
                       .setMessage(
                            getString(R.string.getting_track_info));
                   progressDialog.setIndeterminate(true);
                   progressDialog
                       .setOnCancelListener(
                            new TrackInfoLoadCancelListener(this));
                   result = progressDialog;
                   break;

               default:
                   result = super.onCreateDialog(id);
           }

           return result;
       }

           @Override
       protected void onPrepareDialog(int id, Dialog dialog) {
           super.onPrepareDialog(id, dialog);

           switch (id) {
               case 2: // Track info
                   // Filled only while showingTrackInfo. For each field, a non-empty value shows
                   // its heading, line and text, and an empty value hides all three.
                   if (showingTrackInfo && (trackInfoView != null)) {
                       TextView titleText =
                           (TextView)
                               trackInfoView.findViewById(
                                    R.id.title_text);
                       if (titleText != null) {
                           // A missing or empty title shows the no_title string instead of hiding
                           // the row.
                           if ((trackInfoTitle != null) &&
                                   (trackInfoTitle.length() > 0)) {
                               titleText.setText(trackInfoTitle);
                           } else {
                               titleText.setText(
                                   getString(
                                       R.string.no_title));
                           }
                       }

                       View artistHeaderView =
                           trackInfoView.findViewById(R.id.artist_heading);
                       View artistLineView =
                           trackInfoView.findViewById(R.id.artist_line);
                       TextView artistText =
                           (TextView)
                               trackInfoView.findViewById(R.id.artist_text);
                       if ((trackInfoArtist != null) &&
                               (trackInfoArtist.length() > 0)) {
                           if (artistHeaderView != null) {
                               artistHeaderView
                                   .setVisibility(View.VISIBLE);
                           }

                           if (artistLineView != null) {
                               artistLineView.setVisibility(View.VISIBLE);
                           }

                           if (artistText != null) {
                               artistText.setText(trackInfoArtist);
                               artistText.setVisibility(View.VISIBLE);
                           }
                       } else {
                           if (artistHeaderView != null) {
                               artistHeaderView.setVisibility(View.GONE);
                           }

                           if (artistLineView != null) {
                               artistLineView.setVisibility(View.GONE);
                           }

                           if (artistText != null) {
                               artistText.setVisibility(View.GONE);
                           }
                       }

                       View albumHeaderView =
                           trackInfoView.findViewById(R.id.album_heading);
                       View albumLineView =
                           trackInfoView.findViewById(R.id.album_line);
                       TextView albumText =
                           (TextView)
                               trackInfoView.findViewById(R.id.album_text);
                       if ((trackInfoAlbum != null) &&
                               (trackInfoAlbum.length() > 0)) {
                           if (albumHeaderView != null) {
                               albumHeaderView
                                   .setVisibility(View.VISIBLE);
                           }

                           if (albumLineView != null) {
                               albumLineView.setVisibility(View.VISIBLE);
                           }

                           if (albumText != null) {
                               albumText.setText(trackInfoAlbum);
                               albumText.setVisibility(View.VISIBLE);
                           }
                       } else {
                           if (albumHeaderView != null) {
                               albumHeaderView.setVisibility(View.GONE);
                           }

                           if (albumLineView != null) {
                               albumLineView.setVisibility(View.GONE);
                           }

                           if (albumText != null) {
                               albumText.setVisibility(View.GONE);
                           }
                       }

                       View yearHeaderView =
                           trackInfoView.findViewById(R.id.year_heading);
                       View yearLineView =
                           trackInfoView.findViewById(R.id.year_line);
                       TextView yearText =
                           (TextView)
                               trackInfoView.findViewById(R.id.year_text);
                       if ((trackInfoYear != null) &&
                               (trackInfoYear.length() > 0)) {
                           if (yearHeaderView != null) {
                               yearHeaderView
                                   .setVisibility(View.VISIBLE);
                           }

                           if (yearLineView != null) {
                               yearLineView.setVisibility(View.VISIBLE);
                           }

                           if (yearText != null) {
                               yearText.setText(trackInfoYear);
                               yearText.setVisibility(View.VISIBLE);
                           }
                       } else {
                           if (yearHeaderView != null) {
                               yearHeaderView.setVisibility(View.GONE);
                           }

                           if (yearLineView != null) {
                               yearLineView.setVisibility(View.GONE);
                           }

                           if (yearText != null) {
                               yearText.setVisibility(View.GONE);
                           }
                       }

                       View shoutcastHeaderView =
                           trackInfoView.findViewById(R.id.shoutcast_heading);
                       View shoutcastLineView =
                           trackInfoView.findViewById(R.id.shoutcast_line);
                       TextView shoutcastText =
                           (TextView)
                               trackInfoView.findViewById(R.id.shoutcast_text);
                       if ((trackInfoShoutcast != null) &&
                               (trackInfoShoutcast.length() > 0)) {
                           if (shoutcastHeaderView != null) {
                               shoutcastHeaderView
                                   .setVisibility(View.VISIBLE);
                           }

                           if (shoutcastLineView != null) {
                               shoutcastLineView.setVisibility(View.VISIBLE);
                           }

                           if (shoutcastText != null) {
                               shoutcastText.setText(trackInfoShoutcast);
                               shoutcastText.setVisibility(View.VISIBLE);
                           }
                       } else {
                           if (shoutcastHeaderView != null) {
                               shoutcastHeaderView.setVisibility(View.GONE);
                           }

                           if (shoutcastLineView != null) {
                               shoutcastLineView.setVisibility(View.GONE);
                           }

                           if (shoutcastText != null) {
                               shoutcastText.setVisibility(View.GONE);
                           }
                       }

                       View descriptionHeaderView =
                           trackInfoView.findViewById(R.id.description_heading);
                       View descriptionLineView =
                           trackInfoView.findViewById(R.id.description_line);
                       TextView descriptionText =
                           (TextView)
                               trackInfoView.findViewById(R.id.description_text);
                       if ((trackInfoDescription != null) &&
                               (trackInfoDescription.length() > 0)) {
                           if (descriptionHeaderView != null) {
                               descriptionHeaderView
                                   .setVisibility(View.VISIBLE);
                           }

                           if (descriptionLineView != null) {
                               descriptionLineView.setVisibility(View.VISIBLE);
                           }

                           if (descriptionText != null) {
                               descriptionText.setText(trackInfoDescription);
                               descriptionText.setVisibility(View.VISIBLE);

                               ScrollView trackInfoScrollView =
                                   (ScrollView)
                                       trackInfoView
                                           .findViewById(
                                                R.id.scrollview);
                               if (trackInfoScrollView != null) {
                                   // The runnable is posted to the view's queue, so it runs after
                                   // this method returns rather than during the fill.
                                   trackInfoScrollView.post(
                                           new ScrollPostRunnable(this,
                                                   trackInfoScrollView));
                               }
                           }
                       } else {
                           if (descriptionHeaderView != null) {
                               descriptionHeaderView.setVisibility(View.GONE);
                           }

                           if (descriptionLineView != null) {
                               descriptionLineView.setVisibility(View.GONE);
                           }

                           if (descriptionText != null) {
                               descriptionText.setVisibility(View.GONE);
                           }
                       }
                   }
                   break;

               case 3: // Track info loading
                   if (trackInfoItem != null) {
                       // The loader is chosen by kind: live streams use LiveInfoTask, assets use
                       // AssetInfoTask on an opened file descriptor, and everything else uses
                       // UrlTrackInfoTask. The running task is kept so onDestroy can cancel it.
                       AudioItem trackInfoItemCopy = trackInfoItem;
                       if (trackInfoItemCopy.getSourceType().isLiveStream()) {
                           // Audio is live.
                           trackInfoItem = trackInfoItemCopy;
                           LiveInfoCallback liveInfoCallback =
                               new LiveInfoCallback(this, trackInfoItemCopy);
                           LiveInfoTask liveInfoTask =
                               new LiveInfoTask(liveInfoCallback);
                           trackInfoLoadTask = liveInfoTask;
                           liveInfoTask.execute(trackInfoItemCopy.getUri());
                       } else {
                           trackInfoItem = trackInfoItemCopy;
                           TrackInfoCallback trackInfoCallback =
                               new TrackInfoCallback(this, trackInfoItemCopy);
                           if (trackInfoItemCopy.isAsset()) {
                               AssetInfoTask assetInfoTask =
                                   new AssetInfoTask(trackInfoCallback);
                               trackInfoLoadTask = assetInfoTask;
                               try {
                                   String fileName =
                                       trackInfoItemCopy.getUri();
                                   // For example, folder "audio" and URI "a.mp3" give
                                   // "audio/a.mp3"; a null or empty folder leaves the URI
                                   // unchanged.
                                   String audioFolder =
                                       (playlist != null) ? playlist.getAudioFolder() : null;
                                   if ((audioFolder != null) &&
                                           !"".equals(audioFolder)) {
                                       fileName = audioFolder + "/" + fileName;
                                   }
                                   assetInfoTask
                                       .execute(
                                            getAssets().openFd(fileName));
                               } catch (IOException e) {
                                   // If the asset cannot be opened, the task and item are cleared
                                   // and an error runnable is posted instead of loading.
                                   e.printStackTrace();
                                   trackInfoLoadTask = null;
                                   trackInfoItem = null;
                                   if (handler != null) {
                                       handler.post(
                                                new TrackInfoErrorRunnable(this,
                                                                           trackInfoItemCopy));
                                   }
                               }
                           } else {
                               UrlTrackInfoTask urlTrackInfoTask =
                                   new UrlTrackInfoTask(trackInfoCallback);
                               trackInfoLoadTask = urlTrackInfoTask;
                               urlTrackInfoTask.execute(trackInfoItemCopy.getUri());
                           }
                       }
                   } else {
                       // With no item to load, a runnable is posted to deal with the open dialog.
                       if (handler != null) {
                           handler.post(
                                    new TrackInfoNullRunnable(this));
                       }
                   }
                   break;
           }
       }

           @Override
       protected void onActivityResult(
                    int requestCode,
                    int resultCode,
                    Intent data) {
           super.onActivityResult(requestCode, resultCode, data);
       }

           @Override
       public void onClick(View view) {
           if (view != null) {
               switch (view.getId()) {
                   // Hands this playlist to the service and plays its current track, or track 0
                   // when there is no playlist.
                   case R.id.play: {
                       if (audioService != null) {
                           audioService.setPlaylist(playlist);
                           audioService.syncState();
                           Intent playIntent =
                               new Intent(audioService.getPlayAction());
                           playIntent.putExtra(
                               "fr.evdaro.quranmp3.extra.TRACK_INDEX",
                               playlist != null
                                   ? playlist.getCurrentIndex()
                                   : 0);
                           playIntent.putExtra(
                               "fr.evdaro.quranmp3.extra.PLAYER_TYPE",
                               0);
                           startService(playIntent);
                       }
                       break;
                   }

                   case R.id.pause: {
                       if (audioService != null) {
                           Intent pauseIntent =
                               new Intent(audioService.getPauseAction());
                           startService(pauseIntent);
                       }
                       break;
                   }

                   case R.id.stop:
                       if (audioService != null) {
                           Intent stopIntent =
                               new Intent(audioService.getStopAction());
                           startService(stopIntent);
                       }
                       break;

                   // Previous and next go through the service only when it plays this playlist.
                   // Otherwise they just move the local selection and redraw the list.
                   case R.id.prev:
                       if (isPlayingPlaylist()) {
                           Intent prevIntent =
                               new Intent(audioService.getPreviousAction());
                           startService(prevIntent);
                       } else if (playlist != null) {
                           playlist.movePrevious();
                           BaseAdapter adapter =
                               (BaseAdapter) getListAdapter();
                           if (adapter != null) {
                               adapter.notifyDataSetChanged();
                           }
                       } else {
                           Toast.makeText(
                               this,
                               R.string.error_no_playlist,
                               Toast.LENGTH_LONG)
                               .show();
                       }
                       break;

                   case R.id.next:
                       if (isPlayingPlaylist()) {
                           Intent nextIntent =
                               new Intent(audioService.getNextAction());
                           startService(nextIntent);
                       } else if (playlist != null) {
                           playlist.moveNext(AdvanceMode.MANUAL);
                           BaseAdapter adapter =
                               (BaseAdapter) getListAdapter();
                           if (adapter != null) {
                               adapter.notifyDataSetChanged();
                           }
                       } else {
                           Toast.makeText(
                               this,
                               R.string.error_no_playlist,
                               Toast.LENGTH_LONG)
                               .show();
                       }
                       break;

                   // Toggles between SEQUENTIAL and SHUFFLE and shows a short confirmation.
                   case R.id.indicator_shuffle_box: {
                       if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
                           setShuffleMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
                       } else {
                           setShuffleMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
                       }

                   }
                   break;

                   // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                   case R.id.indicator_repeat_box: {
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
                       }
                   }
                   break;
               }
           }
       }

       private Intent createShareIntent() {
           String shareText =
               "";
           // A prepared service gives its now-playing text, unless it is the placeholder, plus the
           // item URI when the item has a link. Otherwise the current playlist item is described,
           // and empty text falls back to the activity title.
           if ((audioService != null) && audioService.isPrepared()) {
               String statusText =
                   audioService.getNowPlayingText();
               if ((statusText != null) &&
                       (statusText.length() > 0) &&
                       !statusText.equals(
                            getString(R.string.no_track))) {
                   shareText = getString(R.string.listening_to) +
                               " " + statusText;
               }
               AudioItem item =
                    audioService.getCurrentItem();
               if ((item != null) && item.hasLink()) {
                   if (shareText.length() > 0) {
                       shareText += " ";
                   }

                   shareText += item.getUri();
               }
           } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
               shareText =
                   buildListeningText(
                       playlist.getCurrentItem());
           }

           if (shareText.length() == 0) {
               String title =
                   ActionBarHelper.getTitle(this, themeId);
               shareText = getString(R.string.listening_to) +
                           " " + title;
           }

           Intent shareIntent = new Intent(Intent.ACTION_SEND);
           shareIntent.setType("text/plain");
           shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
           return shareIntent;
       }

       private void showToast(String message) {
           // Null or empty messages are ignored; one toast is created lazily and then re-texted.
           if ((message != null) && (message.length() > 0)) {
               if (toast == null) {
                   toast = Toast.makeText(
                               Audio26909.this,
                               "",
                               Toast.LENGTH_SHORT);
               }

               if (toast != null) {
                   toast.setText(message);
                   toast.show();
               }
           }
       }

       /**
        * Maps the three RingtoneManager types to display names; any other value throws
        * IllegalArgumentException.
        */
       private String getRingtoneTypeName(int ringtoneType) {
           String ringtoneTypeName = "";
           switch (ringtoneType) {
               case RingtoneManager.TYPE_ALARM:
                   ringtoneTypeName =
                               getString(R.string.alarm_sound);
                   break;

               case RingtoneManager.TYPE_NOTIFICATION:
                   ringtoneTypeName =
                       getString(
                            R.string.notification_sound);
                   break;

               case RingtoneManager.TYPE_RINGTONE:
                   ringtoneTypeName =
                               getString(R.string.ringtone);
                   break;

               default:
                   throw new IllegalArgumentException(
                        "Invalid type: " + ringtoneType);
           }
           return ringtoneTypeName;
       }

       private String buildListeningText(AudioItem audioItem) {
           String listeningText = "";
           if (audioItem != null) {
               String prefix = getString(R.string.listening_to);
               String title = audioItem.getTitle();
               // Title "T", artist "A", no album and year "Y" give "<prefix> T (A, Y)". With only
               // the album "B" the result is "<prefix> T (B)". The parenthesis is added only when
               // at least one of the three is non-empty.
               if ((title != null) && (title.length() > 0)) {
                       listeningText = prefix + " " + title;

                       String artist = audioItem.getArtist();
                       String album = audioItem.getAlbum();
                       String year = audioItem.getYear();
                       boolean hasArtist = ((artist != null) &&
                                   (artist.length() > 0));
                       boolean hasAlbum = ((album != null) &&
                                   (album.length() > 0));
                       boolean hasYear = ((year != null) &&
                                   (year.length() > 0));
                       if (hasArtist || hasAlbum || hasYear) {
                           listeningText += " (";
                           if (hasArtist) {
                               listeningText += artist;
                               if (hasAlbum) {
                                   listeningText += ", " + album;
                               }

                               if (hasYear) {
                                   listeningText += ", " + year;
                               }
                           } else {
                               if (hasAlbum) {
                                   listeningText += album;
                                   if (hasYear) {
                                       listeningText += ", " + year;
                                   }
                               } else {
                                   if (hasYear) {
                                       listeningText += year;
                                   }
                               }
                           }

                           listeningText += ")";
                       }

                       // Get the link, if any.
                       if (audioItem.hasLink()) {
                           if (listeningText.length() > 0) {
                               listeningText += " ";
                           }
                           listeningText += audioItem.getUri();
                       }
               } else {
                   // Without a title the URI stands in; if that is empty too, the result is "",
                   // which callers replace with a fallback.
                   String goofle = audioItem.getUri();
                   if ((goofle != null) && (goofle.length() > 0)) {
                       listeningText =
                           prefix +
                               " " +
                               audioItem.getUri();
                   }
               }
           }
           return listeningText;
       }

       private void setAsRingtone(int trackItemId, int ringtoneType) {
           // Needs mounted external storage, a valid index and a track that is not a live stream.
           // The service then receives the item, the playlist's audio folder and the type.
           if (Environment.MEDIA_MOUNTED.equals(
                   Environment.getExternalStorageState())) {
               if (playlist != null) {
                   AudioItem audioItem;
                   if (playlist.isValidIndex(trackItemId)) {
                       audioItem = playlist.getItem(trackItemId);
                   } else {
                       audioItem = null;
                   }

                   if (audioItem != null) {
                       if (audioItem.getSourceType().isLiveStream()) {
                           Toast.makeText(
                               this,
                               getString(
                                   R.string.unable_to_set_live_stream,
                                   getRingtoneTypeName(ringtoneType)),
                               Toast.LENGTH_LONG)
                               .show();
                       } else {
                           Intent intent =
                               new Intent(this, SetRingtoneService.class);
                           intent.putExtra(
                               "fr.evdaro.quranmp3.SetRingtoneService.AUDIO_ITEM",
                               audioItem);
                           intent.putExtra(
                               "fr.evdaro.quranmp3.SetRingtoneService.AUDIO_FOLDER",
                               playlist.getAudioFolder());
                           intent.putExtra(
                               "fr.evdaro.quranmp3.SetRingtoneService.RINGTONE_TYPE",
                               ringtoneType);
                           startService(intent);
                       }
                   } else {
                       Toast.makeText(
                           this,
                           R.string.error_could_not_get_selected_item,
                           Toast.LENGTH_LONG)
                           .show();
                   }
               } else {
                   Toast.makeText(
                       this,
                       R.string.error_no_attached_playlist,
                       Toast.LENGTH_LONG)
                       .show();
               }
           } else {
               Toast.makeText(
                   this,
                   getString(
                       R.string.unable_to_set_no_external_storage,
                       getRingtoneTypeName(ringtoneType)),
                   Toast.LENGTH_LONG)
                   .show();
           }
       }

       void refreshList(ListView view) {
           if (view != null) {
               // The adapter is created once; later calls only swap in the current playlist.
               if (getListAdapter() == null) {
                   setListAdapter(
                       new AudioListAdapter(
                           this,
                           playlist,
                           R.layout.audio_list_row_audio26909));
               } else {
                   AudioListAdapter adapter =
                       (AudioListAdapter) getListAdapter();
                   if (adapter != null) {
                       adapter.setPlaylist(playlist);
                   }
               }

               // Restore the saved list position.
               SharedPreferences preferences = getPreferences(MODE_PRIVATE);
               // Restores the row and pixel offset that savePlaylistPosition stored, or the top
               // when none were stored.
               if (preferences != null) {
                   int listIndex = preferences.getInt("listIndex", 0);
                   int listTop = preferences.getInt("listTop", 0);
                   getListView().setSelectionFromTop(listIndex, listTop);
               }
           }
       }

       void updateShuffleIndicator(PlaylistMode playlistMode) {
           ImageView indicator =
               (ImageView) findViewById(R.id.indicator_shuffle);
           if (indicator != null) {
               switch (playlistMode) {
                   case SEQUENTIAL:
                       indicator.setImageDrawable(
                           getResources().getDrawable(
                               R.drawable.ic_indicator_shuffle_off));
                       break;
                   case SHUFFLE:
                       indicator.setImageDrawable(
                           getResources().getDrawable(
                               R.drawable.ic_indicator_shuffle_on));
                       break;
                   default:
                       indicator.setImageDrawable(
                           getResources().getDrawable(
                               R.drawable.ic_indicator_shuffle_off));
                       break;
               }
           }
       }

       private void setShuffleMode(PlaylistMode playlistMode, String message) {
           if (playlist != null) {
               // The local playlist is reshuffled on every switch to SHUFFLE.
               playlist.setPlaylistMode(playlistMode);
               if (playlistMode == PlaylistMode.SHUFFLE) {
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
               servicePlaylist.setPlaylistMode(playlistMode);
               // The service's copy is shuffled only when its order differs from the local one, or
               // when there is no local playlist.
               if (playlistMode == PlaylistMode.SHUFFLE &&
                       (playlist != null
                           ? !servicePlaylist.hasSameOrder(playlist)
                           : true)) {
                   servicePlaylist.shuffle();
               }
           }

           updateShuffleIndicator(playlistMode);

           SharedPreferences preferences =
               getSharedPreferences(
                   "fr.evdaro.quranmp3.AudioActivity",
                   MODE_PRIVATE);
           if (preferences != null) {
               SharedPreferences.Editor editor = preferences.edit();
               if (editor != null) {
                   // commit writes synchronously, so getPlaylistMode sees the value at once.
                   editor.putString("PLAYLIST_MODE", playlistMode.name());
                   editor.commit();
               }
           }

           if ((message != null) && (message.length() > 0)) {
               showToast(message);
           }
       }

       void updateRepeatIndicator(RepeatMode repeatMode) {
           ImageView indicator =
               (ImageView) findViewById(R.id.indicator_repeat);
           if (indicator != null) {
               switch (repeatMode) {
                   case OFF:
                       indicator.setImageDrawable(
                           getResources().getDrawable(
                               R.drawable.ic_indicator_repeat_off));
                       break;
                   case ONE_TRACK:
                       indicator.setImageDrawable(
                           getResources().getDrawable(
                               R.drawable.ic_indicator_repeat_one));
                       break;
                   case ALL_TRACKS:
                       indicator.setImageDrawable(
                           getResources().getDrawable(
                               R.drawable.ic_indicator_repeat_all));
                       break;
                   default:
                       indicator.setImageDrawable(
                           getResources().getDrawable(
                               R.drawable.ic_indicator_repeat_off));
                       break;
               }
           }
       }

       private void setRepeatMode(RepeatMode repeatMode, String message) {
           if (audioService != null) {
               // Service, playlist, indicator and preferences are all updated so getRepeatMode
               // agrees with what is shown.
               audioService.setRepeatMode(repeatMode);
           }

           if (playlist != null) {
               playlist.setRepeatMode(repeatMode);
           }

           updateRepeatIndicator(repeatMode);

           SharedPreferences preferences =
               getSharedPreferences(
                   "fr.evdaro.quranmp3.AudioActivity",
                   MODE_PRIVATE);
           if (preferences != null) {
               SharedPreferences.Editor editor = preferences.edit();
               if (editor != null) {
                   editor.putString("REPEAT_MODE", repeatMode.name());
                   editor.commit();
               }
           }

           if ((message != null) && (message.length() > 0)) {
               showToast(message);
           }
       }

       void updatePlayPauseButtons(boolean playing) {
           // Pause is shown only while playing this playlist; exactly one of the two buttons is
           // visible whenever both exist.
           boolean showPause = playing && isPlayingPlaylist();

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

       boolean isCached(String uri) {
           // True only with a bound cache service, a non-empty URI and an existing file at the
           // cache path.
           return (cacheService != null) &&
               (uri != null) &&
               (uri.length() > 0) &&
               new File(cacheService.getCachePath(uri)).exists();
       }

       private void playTrack(int trackIndex) {
           if (playlist != null) {
               // The list adapter is indexed with the playlist index here, so both must line up.
               playlist.setCurrentIndex(trackIndex);
           }

           if (((AudioItem) getListAdapter().getItem(trackIndex) != null) &&
                   (audioService != null)) {
               audioService.setPlaylist(playlist);
               audioService.syncState();
               audioService.setPendingResume(false);
               Intent playIntent = new Intent(audioService.getPlayAction());
               playIntent.putExtra(
                   "fr.evdaro.quranmp3.extra.TRACK_INDEX",
                   trackIndex);
               startService(playIntent);
               // Clearing the title view makes updateSeekBar refill the title from the service.
               trackTitleView = null;
               // When not yet connected, the play intent is reused to bind, and the connection
               // takes over once bound.
               if (!serviceConnected) {
                   serviceBinding = true;
                   bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
               } else {
                   updateSeekBar();
               }
           }
       }

       void syncPlaylist(Playlist newPlaylist) {
           if ((audioService != null) && (newPlaylist != null)) {
               Playlist servicePlaylist = audioService.getPlaylist();
               if (servicePlaylist != null) {
                   Playlist.checkIntegrity();
                   // When the service holds a different playlist object from the same source, its
                   // current track is located in newPlaylist. If the service's index still points
                   // at the item it plays, that index is reused; otherwise newPlaylist is searched
                   // by item and then by URI. A different source returns at once and leaves the
                   // service untouched.
                   if (!servicePlaylist.isSame(playlist)) {
                       if (!servicePlaylist.hasSameSource(newPlaylist)) {
                           return;
                       }

                       // Find the track the service is on in the new playlist.
                       int index = servicePlaylist.getCurrentIndex();
                       if ((index == -1) ||
                               !AudioItem.isSameItem(
                                   servicePlaylist.getItem(index),
                                   audioService.getCurrentItem())) {
                           AudioItem currentItem = audioService.getCurrentItem();
                           if (currentItem != null) {
                               index = newPlaylist.indexOf(currentItem);
                               if (index == -1) {
                                   index = newPlaylist.indexOf(currentItem.getUri());
                               }
                           } else {
                               index = -1;
                           }
                       }

                       if (newPlaylist.isValidIndex(index)) {
                           newPlaylist.setCurrentIndex(index);
                       }
                   }

                   // The new playlist takes the service's player state, so the rows show the right
                   // status.
                   newPlaylist.setPlayerState(audioService.getState());
               }

               audioService.setPlaylist(newPlaylist);
               audioService.syncState();
           }
       }

       private void setTotalTimeText(String text) {
           if (timeTotalView == null) {
               timeTotalView = (TextView) findViewById(R.id.time_total);
           }

           if (timeTotalView != null) {
               timeTotalView.setText(text);
           }
       }

       void setCurrentTimeText(String text) {
           if (timeCurrentView == null) {
               timeCurrentView = (TextView) findViewById(R.id.time_current);
           }

           if (timeCurrentView != null) {
               timeCurrentView.setText(text);
           }
       }

       final void setTrackTitle(String text) {
           // statusText is updated even when no title view exists, so the bundle and the receivers
           // still see the latest title.
           this.statusText = text;
           if (trackTitleView == null) {
               trackTitleView = (TextView) findViewById(R.id.track_title);
           }

           if (trackTitleView != null) {
               trackTitleView.setText(text);
           }
       }

       final void expandPlaylist() {
           Intent expandIntent =
               new Intent("fr.evdaro.quranmp3.Audio26909.PlaylistManager.action.EXPAND",
                          null, this, Audio26909_PlaylistManager.class);
           // Only a shell with id and modes is sent; the manager fills it from the resource ids
           // below and saves the result.
           Playlist expandablePlaylist = new PlaylistBuilder(this)
               .setId("Audio26909/playlist_247539_62321_26909")
               .setExpandMode(ExpandMode.AUTOMATIC)
               .setPlaylistMode(getPlaylistMode())
               .setRepeatMode(getRepeatMode())
               .setActivityClassName(getClass().getName())
               .build();
           if (expandablePlaylist != null) {
               expandIntent.putExtra(
                   "fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST",
                   expandablePlaylist);
               expandIntent.putExtra(
                   "fr.evdaro.quranmp3.PlaylistManager.extra.FILES_RES_ID",
                   R.array.Audio26909_track_files);
               expandIntent.putExtra(
                   "fr.evdaro.quranmp3.PlaylistManager.extra.TITLES_RES_ID",
                   R.array.Audio26909_track_titles);
               expandIntent.putExtra(
                   "fr.evdaro.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                   R.array.Audio26909_track_descriptions);
               expandIntent.putExtra(
                   "fr.evdaro.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                   R.array.Audio26909_track_types);
               expandIntent.putExtra(
                   "fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME",
                   "Audio26909_playlist.json");
               expandIntent.putExtra(
                   "fr.evdaro.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                   true);
               startService(expandIntent);
               // Progress ends when PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
               showProgress();
           } else {
               Toast.makeText(
                   this,
                   "Unable to expand playlist.",
                   Toast.LENGTH_LONG)
                   .show();
               refreshList(getListView());
           }
       }

       final RepeatMode getRepeatMode() {
           RepeatMode repeatMode = null;
           SharedPreferences preferences =
               getSharedPreferences(
                   "fr.evdaro.quranmp3.AudioActivity",
                   MODE_PRIVATE);
           if (preferences != null) {
               // The stored name defaults to OFF; valueOf throws on a stored name it does not
               // know. The fallback chain runs only when there are no preferences.
               repeatMode = RepeatMode.valueOf(
                   preferences.getString(
                       "REPEAT_MODE",
                       RepeatMode.OFF.name()));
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

       final PlaylistMode getPlaylistMode() {
           PlaylistMode playlistMode = null;
           SharedPreferences preferences =
               getSharedPreferences(
                   "fr.evdaro.quranmp3.AudioActivity",
                   MODE_PRIVATE);
           if (preferences != null) {
               // This follows the same pattern as getRepeatMode, with SEQUENTIAL as the default.
               playlistMode = PlaylistMode.valueOf(
                   preferences.getString(
                       "PLAYLIST_MODE",
                       PlaylistMode.SEQUENTIAL.name()));
           }

           if (playlistMode == null) {
               if (playlist != null) {
                   playlistMode = playlist.getPlaylistMode();
               } else if (audioService != null) {
                   playlistMode = audioService.getPlaylistMode();
               } else {
                   playlistMode = PlaylistMode.SEQUENTIAL;
               }
           }
           return playlistMode;
       }

       private void savePlaylistPosition() {
           int firstVisiblePosition = getListView().getFirstVisiblePosition();
           View firstChild = getListView().getChildAt(0);
           // Row 12 first with its top at -30 px stores listIndex 12 and listTop -30, which
           // refreshList passes to setSelectionFromTop.
           int top = firstChild == null ? 0 : firstChild.getTop();
           SharedPreferences preferences = getPreferences(MODE_PRIVATE);
           if (preferences != null) {
               SharedPreferences.Editor editor = preferences.edit();
               if (editor != null) {
                   editor.putInt("listIndex", firstVisiblePosition);
                   editor.putInt("listTop", top);
                   if (playlist != null) {
                       editor.putString(
                           "playerState",
                           playlist.getPlayerState().name());
                       editor.putInt(
                           "currentTrack",
                           playlist.getCurrentIndex());
                   }
                   editor.commit();
               }
           }
       }

       final boolean isPlayingPlaylist() {
           // True only when the service's playlist has the same source as this screen's.
           return (audioService != null) &&
               (playlist != null) &&
               playlist.hasSameSource(audioService.getPlaylist());
       }

       private void showProgress() {
           if (refreshMenuItem != null) {
               // Replaces the refresh icon with a spinner. Without the item, the request is
               // remembered until onCreateOptionsMenu.
               refreshMenuItem.setActionView(
                   R.layout.actionbar_indeterminate_progress);
               progressPending = false;
           } else {
               // Show it once the refresh action exists.
               progressPending = true;
           }
       }

       final void hideProgress() {
           if (refreshMenuItem != null) {
               refreshMenuItem.setActionView(null);
           }
           progressPending = false;
       }

       void startProgressTimer() {
           // Does nothing until setCurrentTimeText has found the time view.
           if ((progressTimer != null) && (timeCurrentView != null)) {
               progressTimer.start();
               timeCurrentView.setVisibility(View.VISIBLE);
           }
       }

       void resetSeekBar() {
           if (seekBar == null) {
               seekBar = (SeekBar) findViewById(R.id.seekbar);
           }

           if (seekBar != null) {
               seekBar.setProgress(0);
           }
           setCurrentTimeText("0:00");
       }

       final void updateSeekBar() {
           // The seek bar is looked up on every call, and it is enabled only while the service
           // plays this playlist.
           seekBar = (SeekBar) findViewById(R.id.seekbar);
           if (seekBar != null) {
               if ((audioService != null) && isPlayingPlaylist()) {
                   seekBar.setEnabled(true);
                   if (audioService.isPrepared()) {
                       // For values of -1, the bar and clock show 0:00.
                       seekBar.setMax(audioService.getDuration());
                       if (trackTitleView == null) {
                           setTrackTitle(audioService.getNowPlayingText());
                       }

                       int position = audioService.getCurrentPosition();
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

                       if (audioService.isPlaying()) {
                           // Posts the next refresh one second later, but only while playing.
                           seekBar.postDelayed(seekUpdater, 1000L);
                       }
                   } else {
                       seekBar.setProgress(0);
                   }

                   seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
                   updatePlayPauseButtons(audioService.isPlaying());
               } else {
                   seekBar.setEnabled(false);
               }
           }
       }

       final void savePlaylist() {
           Intent saveIntent =
               new Intent("fr.evdaro.quranmp3.Audio26909.PlaylistManager.action.SAVE",
                          null, this, Audio26909_PlaylistManager.class);
           saveIntent.putExtra(
               "fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME",
               "Audio26909_playlist.json");
           // Sends the current playlist, with its current track and modes, to be written to the
           // JSON file.
           saveIntent.putExtra(
               "fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST",
               playlist);
           startService(saveIntent);
       }

       void stopProgressTimer() {
           if (progressTimer != null) {
               progressTimer.stop();
           }
       }

}
