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

/**
 * This activity lists the tracks of a playlist,
 * and allows the user to control playback.
 */
public class Audio25667 extends SherlockListActivity
        implements View.OnClickListener
{
    /** Variables used for selecting a style for the UI. */
    int actionBarStyle = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // The playlist for the audio service.
    Playlist playlist;
    PlaylistExpandTask pendingTask;
    AudioService audioService;
    /**
     * serviceBound is set by the connection callback. bindRequested stops a second bindService
     * call while the first is still pending. onStop resets both.
     */
    boolean serviceBound = false;
    private boolean bindRequested = false;
    AudioCacheService audioCacheService;
    boolean cacheServiceBound;

    // Track info used in context menu and track info dialog.
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched. It is saved under "GettingTrackInfo" so the request
     * can resume after recreation.
     */
    AudioItem trackItem;
    TrackInfoTask2 trackInfoTask;
    String trackInfoTitle, trackInfoAlbum;
    String trackInfoArtist, trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the info dialog shows fetched data. onPrepareDialog fills the fields only when it
     * is set.
     */
    boolean showingTrackInfo;
    private View trackInfoView;

    // Status text and progress indicator for Now Playing area.
    String statusText;
    /**
     * Animates the current-time view while paused. State broadcasts start and stop it.
     */
    ProgressTicker loadingIndicator = new ProgressTicker(new TickerCallback(this));
    /**
     * Nulled in onStop and looked up again by updateSeekBar or resetSeekBar.
     */
    SeekBar seekBar;
    TextView timeCurrentView;
    private TextView timeTotalView, trackTitleView;
    private ImageView backgroundImage;
    private ImageButton playButton, pauseButton;
    private Toast statusToast = null;

    /** Set when the configuration is about to change. */
    private boolean configChanging;

    /**
     * Saved list scroll state. onResume applies it once and then clears it.
     */
    private Parcelable listState;
    /**
     * startProgressWhenReady holds back the refresh spinner until the options menu exists.
     * needRefreshAction decides whether the refresh item is kept in the menu.
     */
    private boolean startProgressWhenReady, needRefreshAction;
    private MenuItem refreshMenuItem;
    private Audio25667$AudioServiceReceiver audioServiceReceiver;
    private Audio25667$PlaylistManagerReceiver playlistManagerReceiver;
    private Audio25667$SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Added to list positions to form playlist indexes.
     */
    private int listOffset = 0;

    /** Indicates whether the playlist can be expanded. */
    private boolean playlistExpandable;

    // UI Helpers
    private final Handler handler = new Handler();

    // Dialog ids.
    private static final int PROGRESS_DIALOG = 0;
    /**
     * Ids passed to showDialog and resolved in onCreateDialog; each must be distinct.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int LOAD_DIALOG = 3;

    // Group ids of the context menu commands.
    private static final int SET_RINGTONE_ITEM = 1;
    /**
     * The group id picks the command in onContextItemSelected; the item id carries the list row.
     */
    private static final int SET_NOTIFICATION_SOUND_ITEM = 2;
    private static final int SET_ALARM_SOUND_ITEM = 3;
    private static final int SHARE_ITEM = 4;
    private static final int SHOW_TRACK_INFO_ITEM = 6;
    private static final int DOWNLOAD_AND_PLAY_ITEM = 11;
    private static final int DOWNLOAD_ITEM = 12;
    private static final int CANCEL_DOWNLOAD_ITEM = 13;
    private static final int PLAY_SONG_ITEM = 14;
    private static final int PLAY_FROM_CACHE_ITEM = 15;
    private static final int PAUSE_PLAYBACK_ITEM = 16;
    private static final int STOP_PLAYBACK_ITEM = 17;
    private static final int PLAY_FROM_START_ITEM = 18;
    private static final int DELETE_FROM_CACHE_ITEM = 19;

    /** Flags to indicate which file actions to support. */
    private boolean ringtoneEnabled = true;
    /**
     * Each flag both adds its context menu item and gates the matching action.
     */
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    /**
     * shareVisible controls the action bar share item; shareEnabled controls the context menu
     * share.
     */
    private boolean shareVisible = true;

    boolean forceRefresh = false;

    // A task to load the playlist asynchronously.
    private LoadTask loadTask;

    // A callback function to update the seek bar during playback.
    Runnable seekUpdater = new SeekUpdateRunnable(this);

    // Manages the connection to the underlying service so that we
    // can send playback commands.
    private ServiceConnection audioServiceConnection = new AudioServiceConnection(this);

    // Manages the connection to the cache service.
    private ServiceConnection cacheServiceConnection = new CacheServiceConnection(this);
    /** This method is called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Initialize the app.
        setContentView(R.layout.audio_list);

        // Add music controls to the top.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            // add audio25667 controls
            stub.setLayoutResource(R.layout.music_controls);
            // -1 (View.NO_ID) keeps the id declared in the inflated layout.
            stub.setInflatedId(-1);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        // Set up the button handlers.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);


        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null)
            prev.setOnClickListener(this);

        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null)
            next.setOnClickListener(this);

        View shuffleBox = findViewById(R.id.indicator_shuffle_box);
        if (shuffleBox != null)
            shuffleBox.setOnClickListener(this);

        View repeatBox = findViewById(R.id.indicator_repeat_box);
        if (repeatBox != null)
            repeatBox.setOnClickListener(this);

        // Configure the app.
        if (actionBarStyle == -1) // not yet initialized
            actionBarStyle = ActionBarHelper.getActionBarStyle(this);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            ActionBarHelper.setDisplayHomeAsUp(actionBar, false);
            ActionBarHelper.setTitle(actionBar, actionBarStyle);
        }

        ListView listView = getListView();
        // A long press on a row opens the menu built in onCreateContextMenu.
        registerForContextMenu(listView);

        backgroundImage = (ImageView)findViewById(R.id.background_image);
        if (backgroundImage != null)
            backgroundImage.setImageResource(R.drawable.audio25667_background_image);
        View backgroundFrosting = findViewById(R.id.background_frosting);
        if (backgroundFrosting != null)
        {
            backgroundFrosting.setBackgroundColor(0x7F333333); // semi-transparent dark grey
        }

        // Set when a track info request was pending before recreation. It stops the saved playlist
        // being expanded while that request resumes.
        boolean possibleSeekUpdate = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackItem != null)
                possibleSeekUpdate = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restores the title text before the service reconnects.
            if (statusText != null)
                setTrackTitle(statusText);

            // Playlist is expanding.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check whether the playlist manager is already running.
        if (Audio25667_PlaylistManager.isRunning(Audio25667.this))
        {
            // If we have not restored the activity state, then the
            // playlist type is not yet set.
            if (savedInstanceState == null)
            {
                // Computed only on a fresh start; after recreation the restored value is kept.
                playlistExpandable = Playlist.isExpandable(
                    Audio25667.this,
                    R.array.Audio25667_track_types,
                    R.array.Audio25667_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Show the user that we are loading.
            if (Audio25667_PlaylistManager.isExpanding(Audio25667.this))
                showRefreshProgress();
        }
        else // Not yet dynamically loaded.
        {
            // Determine whether dynamic loading is supported.
            playlistExpandable = Playlist.isExpandable(
                Audio25667.this,
                R.array.Audio25667_track_types,
                R.array.Audio25667_track_files);

            // Expandable playlists are loaded by the manager service and arrive through the
            // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcasts.
            if (playlistExpandable)
            {
                // Show the expand refresh button.
                needRefreshAction = true;

                // Asynchronously load the playlist.
                long maxAge = 24 * 60 * 60 * 1000; // expand if saved playlist is more than this age.
                // The default maxAge is 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one day.
                if (showingTrackInfo || possibleSeekUpdate)
                    maxAge = 0; // don't expand while restoring track info
                Intent intent = new Intent(
                    "fr.evdaro.quranmp3.Audio25667.PlaylistManager.action.LOAD",
                    null, Audio25667.this, Audio25667_PlaylistManager.class);
                // The SAVE and EXPAND requests use this same file name, so all three must match
                // for the saved playlist to be found again.
                intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", "Audio25667_playlist.json");
                intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(intent);
            }
            else
            {
                // Build playlist synchronously. It has no expand URLs.
                playlist = new PlaylistBuilder(Audio25667.this)
                    .setPlaylistId("Audio25667/playlist_247539_62321_25667")
                    .setTracks(Audio25667.this,
                        R.array.Audio25667_track_files,
                        R.array.Audio25667_track_titles,
                        R.array.Audio25667_track_descriptions,
                        R.array.Audio25667_track_types)
                    .setExpandMode(ExpandMode.AUTOMATIC)
                    .setShuffleMode(getPlaylistMode())
                    .setRepeatMode(getRepeatMode())
                    .setActivityClassName(getClass().getName())
                    .build();

                // A non-expandable playlist is ready now, so its adapter is set at once.
                // Expandable ones get an adapter when the manager replies.
                updateListAdapter(listView);
            }
        }

        // Uses the volume controls for the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LifecycleHelper.activityCreated(this);
        ActivityHelper.setUp(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        LifecycleHelper.backPressed(this);
        super.onBackPressed();
    }

    /**
     * Callback function to prepare context menu.
     * @param menu The context menu to be prepared.
     * @param v The track that was selected to show the menu.
     * @param menuInfo Information about the track selected.
     */
    @Override
    public void onCreateContextMenu(
        ContextMenu menu,
        View v,
        ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        AudioItem item = null;
        // Menu item ids carry info.position rather than the playlist index; onContextItemSelected
        // adds listOffset again.
        int position = info.position + listOffset;

        // Check that the menu is for an actual audio25667 item.
        if (playlist != null && playlist.isValidIndex(position))
        {
            item = playlist.getItem(position);

            // A null item still gets the ringtone and share items under a generic header, but no
            // track info item.
            if (item != null)
            {
                // Get the title of the track.
                menu.setHeaderTitle(item.getTitle());

                // Add command to get track info.
                menu.add(
                    SHOW_TRACK_INFO_ITEM,
                    info.position,
                    ContextMenu.NONE,
                    R.string.audio_context_menu_track_info);
            }
            else // Title is unknown.
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }


            if (ringtoneEnabled)
            {
                menu.add(
                    SET_RINGTONE_ITEM,
                    info.position,
                    ContextMenu.NONE,
                    R.string.audio_context_menu_ringtone);
            }
            
            if (notificationSoundEnabled)
            {
                menu.add(
                    SET_NOTIFICATION_SOUND_ITEM,
                    info.position,
                    ContextMenu.NONE,
                    R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundEnabled)
            {
                menu.add(
                    SET_ALARM_SOUND_ITEM,
                    info.position,
                    ContextMenu.NONE,
                    R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(
                    SHARE_ITEM,
                    info.position,
                    ContextMenu.NONE,
                    R.string.audio_context_menu_share);
            }
        }
    }
    
    /**
     * This method allocates a Dialog based on the supplied id.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id)
        {
            case PROGRESS_DIALOG:
                dialog = DialogFactory.createProgressDialog(this);
                break;

            // The view is kept in trackInfoView so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll offset.
            case TRACK_INFO_DIALOG:
            {
                // Inflate the layout from XML.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(
                        R.string.ok,
                        new TrackInfoOkListener(this))
                    .setOnCancelListener(
                        new TrackInfoCancelListener(this))
                    .create();
                break;
            }

            // Shown while track info loads. onPrepareDialog starts a fetch each time this dialog
            // is shown.
            case LOAD_DIALOG:
            {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(
                    new LoadCancelListener(this));
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * This method is called to fill the options menu with items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Add items like the share button that are specific to this activity.
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                // The cast needs the menu resource to declare this ShareActionProvider class for
                // the share item.
                ShareActionProvider actionProvider = (ShareActionProvider)
                        shareItem.getActionProvider();
                actionProvider.setShareHistoryFileName("share_history.xml");
                // The share intent is built once per menu creation, so it reflects the track that
                // was current at that moment.
                Intent intent = buildShareIntent();
                actionProvider.setShareIntent(intent);
            }
        }
        else
            menu.removeItem(R.id.share);

        // Add the default options that apply to every activity.
        inflater.inflate(R.menu.default_options_menu, menu);

        // Add item to refresh audio25667 list, if it is dynamic.
        if (needRefreshAction)
        {
            // Kept so showRefreshProgress and hideRefreshProgress can swap its action view.
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is shown now.
            if (startProgressWhenReady)
                showRefreshProgress();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /** Called when the application is being torn down. */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        final AudioService service = audioService;

        // Stop any pending track info request.
        if (trackInfoTask != null)
        {
            // cancel(true) may interrupt a running fetch. trackItem is cleared so the request is
            // not resumed.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackItem = null;

        // Release our reference to the service.
        audioService = null;

        // Free the activity's resources as much as possible.
        if (backgroundImage != null)
        {
            // Drops the drawable references so the destroyed view no longer holds the image.
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
        stopTicker();
    }

    /**
     * Callback function to handle a single click on an item in the list.
     * The position in the list corresponds to the index of an audio25667 item
     * in the playlist, so if a title in the list is clicked, we
     * attempt to switch playback to that item.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        // Set the current track to that selected in the list.
        int index = listOffset + position;
        // playTrack reads the adapter item at this index, so negative indexes must not reach it.
        if (index >= 0)
            playTrack(index);

        super.onListItemClick(l, v, position, id);
    }

    /**
     * This method is called whenever an option item is selected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Items not handled here go to ActionBarHelper and then to the superclass.
        boolean handled = false;

        // Get the id of the menu item that was selected.
        int itemId = item.getItemId();

        // Process the menu item.
        switch (itemId)
        {
            case R.id.stop:

                if (audioService != null)
                {
                    // Requests the service to stop playing.
                    Intent intent = new Intent(audioService.getStopAction());
                    startService(intent);
                }

                handled = true;
                break;

            case R.id.refresh:
                
                // The scroll position is saved first so updateListAdapter can restore it when the
                // expanded list arrives.
                saveListPosition();
                expandPlaylist();
                handled = true;
                break;

            case R.id.share:
                startActivity(buildShareIntent());
                handled = true;
                break;

            // The shuffle items leave handled false, so they are also passed on to ActionBarHelper
            // and the superclass.
            case R.id.shuffle_mode_on:
                setPlaylistMode(ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat changes here need a playlist; without one the item is passed on.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                // Inform the user that no current track is available.
                Toast.makeText(this, R.string.no_current_track_available, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        if (!handled)
        {
            handled = ActionBarHelper.handleOptionsItem(this, item)
                || super.onOptionsItemSelected(item);
        }

        return handled;
    }
    
    /** Called when the activity is no longer in the foreground. */
    @Override
    protected void onPause()
    {
        // Invoke the superclass.
        super.onPause();

        // Remember list position in case we restart.
        saveListPosition();

        LifecycleHelper.cancelUpdates();
        LifecycleHelper.activityPaused();

        // Cleared on every pause. onRetainNonConfigurationInstance sets it again only when a
        // configuration change follows.
        configChanging = false;
    }

    /** Called before dialog is displayed. */
    @Override
    protected void onPrepareDialog (int id, Dialog dialog)
    {
        // Call the superclass.
        super.onPrepareDialog(id, dialog);

        // Take different action based on type of dialog.
        if (id == TRACK_INFO_DIALOG)
        {
            // Show no data or the actual track info.
            if (!showingTrackInfo || trackInfoView == null)
            {
            }
            else // Have actual track info.
            {
                // Show title, or no title if none is found.
                TextView titleView;
                // When showingTrackInfo is false, or the view does not exist, the dialog keeps
                // whatever it showed before.
                titleView = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (titleView != null)
                {
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0)
                        titleView.setText(getString(R.string.no_title));
                    else
                        titleView.setText(trackInfoTitle);
                }

                // Show only fields that have data.
                View heading, line;
                TextView text;

                // Each section (artist, album, year, shoutcast, description) follows one rule. A
                // null or empty value hides its heading, line and text; otherwise all three are
                // shown.
                heading = (View)trackInfoView.findViewById(R.id.artist_heading);
                line = (View)trackInfoView.findViewById(R.id.artist_line);
                text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                heading = (View)trackInfoView.findViewById(R.id.album_heading);
                line = (View)trackInfoView.findViewById(R.id.album_line);
                text = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                heading = (View)trackInfoView.findViewById(R.id.year_heading);
                line = (View)trackInfoView.findViewById(R.id.year_line);
                text = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                heading = (View)trackInfoView.findViewById(R.id.shoutcast_heading);
                line = (View)trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                heading = (View)trackInfoView.findViewById(R.id.description_heading);
                line = (View)trackInfoView.findViewById(R.id.description_line);
                text = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // Post a scroll update to the scroll view.
                        final ScrollView scroll =
                            (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null)
                        {
                            // Posted so it runs after the text change has been laid out.
                            scroll.post(new ScrollToEnd(this, scroll));
                        }
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
            }
        }
        else if (id == LOAD_DIALOG)
        {
            // Each showing of the load dialog starts a new task for trackItem, and the callback
            // receives that item.
            final AudioItem item = trackItem;
            if (item != null)
            {
                // Live streams use LiveInfoTask. Other tracks use an asset task or a URL task.
                if (item.getTrackType().isLiveStream())
                {
                    trackItem = item;
                    LiveInfoCallback callback = new LiveInfoCallback(this, item);
                    LiveInfoTask task = new LiveInfoTask(callback);
                    trackInfoTask = task;
                    task.execute(item.getUri());
                }
                else
                {
                    // Create background task to get info.
                    trackItem = item;
                    final TrackInfoCallback callback = new TrackInfoCallback(this, item);
                    if (item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        AssetFileDescriptor afd = null;
                        try
                        {
                            String dir, file;
                            file = item.getUri();
                            dir = (playlist != null) ? playlist.getFolder() : null;
                            // Asset paths are relative to the playlist folder when one is set. For
                            // example, folder "a" and uri "b.mp3" open "a/b.mp3".
                            if (dir != null && !"".equals(dir))
                                file = dir + "/" + file;
                            // openFd throws an IOException for a missing asset or one stored
                            // compressed.
                            afd = getAssets().openFd(file);
                            task.execute(afd);
                        }
                        catch(IOException e)
                        {
                            // Display error message in Now Playing area.
                            e.printStackTrace();
                            // On failure both fields are cleared so the request is not saved or
                            // resumed. The error is reported by a posted runnable after this
                            // method returns.
                            trackInfoTask = null;
                            trackItem = null;
                            if (handler != null)
                            {
                                handler.post(new PostTrackInfoError(this, item));
                            }
                        }
                    }
                    else
                    {
                        UrlTrackInfoTask task = new UrlTrackInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(item.getUri());
                    }
                }
            }
            else if (handler != null)
            {
                // The user canceled the dialog or we got bad info for item.
                handler.post(new PostNullItem(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Check the appropriate shuffle mode menu item, if there is one.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        // The checked entries of the shuffle and repeat submenus are set from the saved
        // preferences each time the menu opens.
        if (shuffleItem != null)
        {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null)
            {
                ShuffleMode playlistMode = getPlaylistMode();
                // Any mode other than SEQUENTIAL checks the shuffle-on item.
                int resId = (playlistMode == ShuffleMode.SEQUENTIAL) ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem selectedItem = shuffleMenu.findItem(resId);
                if (selectedItem != null)
                    selectedItem.setChecked(true);
            }
        }

        // Check the appropriate repeat mode menu item, if there is one.
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null)
            {
                // Starts at repeat-off, so a mode outside the switch checks that item.
                int resId = R.id.repeat_mode_off;
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem selectedItem = repeatMenu.findItem(resId);
                if (selectedItem != null)
                    selectedItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Applied in onResume rather than here.
        listState = savedInstanceState.getParcelable("listState");
    }

    /** Called when activity comes to the foreground. */
    @Override
    protected void onResume()
    {
        super.onResume();

        // Restore list position, if any.
        if (listState != null)
        {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }

        LifecycleHelper.activityResumed(this);
    }

        
    /**
     * Only marks the coming change; no object is retained for the new instance.
     */
    @Override
    public Object onRetainNonConfigurationInstance()
    {
        // Configuration will change.
        configChanging = true;

        // Call the superclass.
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // List current position.
        listState = getListView().onSaveInstanceState();
        // Also kept in listState, so onResume restores it if this instance is shown again without
        // being recreated.
        outState.putParcelable("listState", listState);

        // Track info.
        final AudioItem item = trackItem;
        // Saved only while a fetch is pending or shown. onCreate uses its presence to hold off
        // expanding.
        if (item != null)
            outState.putParcelable("GettingTrackInfo", item);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            final View scroll = trackInfoView
                    .findViewById(R.id.scrollview);
            if (scroll != null)
            {
                // The info dialog's vertical scroll offset in pixels, restored from
                // "TrackInfoScrollY".
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Manage the refresh icon so we can spin it.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /** Called when the activity is about to enter the foreground. */
    @Override
    protected void onStart()
    {
        // Call the superclass.
        super.onStart();

        // Notify that the activity is starting.
        LifecycleHelper.activityStarted();

        // Apply the style to the action bar.
        ActionBarHelper.applyStyle(
            getSupportActionBar(),
            actionBarStyle);

        // Get the latest player preference.
        playerType = PodcastPreferences.getPlayerType(Audio25667.this);

        // Connect to the audio25667 service so we can control playback.
        if (!serviceBound && !bindRequested)
        {
            // Set before bindService so that a second onStart, before the connection arrives, does
            // not bind again.
            bindRequested = true;
            Intent intent = new Intent("fr.evdaro.quranmp3.audio.action.START");
            // Limiting the intent to this package makes it resolve only to this app's service.
            // Newer Android versions reject implicit intents in bindService.
            intent.setPackage(getPackageName());
            intent.putExtra("fr.evdaro.quranmp3.extra.PLAYER_TYPE", 0);
            bindService(
                intent,
                audioServiceConnection,
                Context.BIND_AUTO_CREATE);
        }
        // Register a broadcast receiver to update the track playing state.
        if (audioServiceReceiver == null)
        {
            // Receivers are created only when null. onStop unregisters and nulls them, so each
            // onStart registers each receiver once.
            IntentFilter iFilter = new IntentFilter("fr.evdaro.quranmp3.broadcast.STATE_CHANGED");
            iFilter.addAction("fr.evdaro.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("fr.evdaro.quranmp3.broadcast.POSITION_CHANGED");
            iFilter.addAction("fr.evdaro.quranmp3.broadcast.TRACK_CHANGED");
            iFilter.addAction("fr.evdaro.quranmp3.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new Audio25667$AudioServiceReceiver(this);
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, iFilter);
        }
        // Register a broadcast receiver for the ringtone service.
        if (setRingtoneReceiver == null)
        {
            IntentFilter iFilter = new IntentFilter("fr.evdaro.quranmp3.SetRingtoneService.RINGTONE_SET");
            iFilter.addAction("fr.evdaro.quranmp3.SetRingtoneService.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new Audio25667$SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, iFilter);
        }

        // Register a broadcast receiver for the playlist manager service.
        if (playlistManagerReceiver == null)
        {
            IntentFilter iFilter = new IntentFilter("fr.evdaro.quranmp3.Audio25667.PlaylistManager.broadcast.PLAYLIST_LOADED");
            iFilter.addAction("fr.evdaro.quranmp3.Audio25667.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iFilter.addAction("fr.evdaro.quranmp3.Audio25667.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iFilter.addAction("fr.evdaro.quranmp3.Audio25667.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iFilter.addAction("fr.evdaro.quranmp3.Audio25667.PlaylistManager.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Have the filter act on the PlaylistManager.
            playlistManagerReceiver = new Audio25667$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, iFilter);
        }

        // Start to update the seek bar from the service.
        updateSeekBar();
    }

    /** Called when the activity is no longer visible. */
    @Override
    protected void onStop()
    {
        // Invoke the superclass.
        super.onStop();

        // Save the latest version of the playlist if it is expandable
        // and the playlist manager is not busy.
        if (playlistExpandable && !Audio25667_PlaylistManager.isBusy(this))
            savePlaylist();

        // Cancel the load task if it is running.
        if (loadTask != null)
        {
            // cancel(true) may interrupt the running load.
            loadTask.cancel(true);
            loadTask = null;
        }

        // Unbind from the audio service.
        if (serviceBound)
        {
            // Resetting bindRequested lets the next onStart bind again.
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Unregister the audio25667 service receiver, so that we hear no more
        // messages and do not update the UI when not in the foreground.
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister the setRingtoneReceiver.
        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
 
        // Unregister the playlist manager service receiver.
        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Forget the track title view and seek bar, so they are
        // looked up again when the activity restarts.
        trackTitleView = null;
        seekBar = null;

        // Cancel the Refresh button progress indicator.
        hideRefreshProgress();

        // Notify that the activity is stopping.
        LifecycleHelper.activityStopped();
    }



    /**
     * Called when the user moves away from this activity.
     */
    @Override
    protected void onUserLeaveHint()
    {
        final AudioService service = audioService;
    }


    /** Called when the user selects an item in the context menu. */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item)
    {
        // Assume the command is not handled.
        boolean handled = false;

        // Try each context menu command.
        int itemId = item.getItemId();
        // -1 is not a row position, so such items go to the superclass.
        if (itemId != -1)
        {
            // The item id is info.position from onCreateContextMenu, and listOffset turns it back
            // into a playlist index. For example, offset 0 and row 3 give track 3.
            int position = listOffset + itemId;
            switch (item.getGroupId())
            {
                case SET_RINGTONE_ITEM:

                    // Set the selected track as the phone's ringtone.
                    if (ringtoneEnabled)
                        setTrackAsRingtone(
                            position,
                            RingtoneManager.TYPE_RINGTONE);
                    // handled is true even when the flag is off, so the superclass never receives
                    // these items.
                    handled = true;
                    break;

                case SET_NOTIFICATION_SOUND_ITEM:

                    // Set the selected track as the phone's notification sound.
                    if (notificationSoundEnabled)
                        setTrackAsRingtone(
                            position,
                            RingtoneManager.TYPE_NOTIFICATION);
                    handled = true;
                    break;

                case SET_ALARM_SOUND_ITEM:

                    // Set the selected track as the phone's alarm sound.
                    if (alarmSoundEnabled)
                        setTrackAsRingtone(
                            position,
                            RingtoneManager.TYPE_ALARM);
                    handled = true;
                    break;

                case SHARE_ITEM:

                    // Share the track with friends, if sharing is enabled.
                    if (shareEnabled)
                    {
                        Intent shareIntent = null;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem == null)
                            {
                                Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                            else // Item is not null.
                            {
                                String shareText = buildNowPlayingText(audioItem);
                                // An item with neither a title nor a uri gives empty text, so the
                                // action bar title is shared instead.
                                if (shareText == null || shareText.length() == 0)
                               {
                                    String title = ActionBarHelper.getTitle(
                                        Audio25667.this, actionBarStyle);
                                    shareText = getString(R.string.listening_to)
                                        + " " + title;
                                }

                                // Create an intent message and put the track
                                // in the body. Allow the user to
                                // share with social media, e-mail, etc.
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                            }
                        }
                        else
                        {
                            Toast.makeText(
                                this,
                                R.string.error_no_attached_playlist,
                                Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }

                    handled = true;
                    break;

                case SHOW_TRACK_INFO_ITEM:

                    // Request and display track info.
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            if (audioItem.getTrackType().isLiveStream())
                            {
                                trackItem = audioItem;
                                showDialog(LOAD_DIALOG);
                            }
                            else
                            {
                                trackItem = audioItem;
                                showDialog(LOAD_DIALOG);
                            }
                        }
                    }
                    handled = true;
                    break;

                case DOWNLOAD_AND_PLAY_ITEM:

                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null &&
                            audioItem.isDownloadable() &&
                            !audioItem.getTrackType().isLiveStream())
                        {
                            // Uses the bound cache service when it is connected; otherwise it
                            // starts the service with a DOWNLOAD intent. AUTOPLAY is true only for
                            // this item.
                            if (audioCacheService != null)
                                audioCacheService.download(
                                    audioItem.getUri(), false, true);
                            else
                            {
                                // No cache service connected. Send it a request.
                                Intent intent = new Intent("fr.evdaro.quranmp3.AudioCache.action.DOWNLOAD");
                                intent.setPackage(getPackageName());
                                intent.putExtra("fr.evdaro.quranmp3.extra.FROM_URI", audioItem.getUri());
                                intent.putExtra("fr.evdaro.quranmp3.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;

                case DOWNLOAD_ITEM:

                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null &&
                            audioItem.isDownloadable() &&
                            !audioItem.getTrackType().isLiveStream())
                        {
                            if (audioCacheService != null)
                                audioCacheService.download(
                                    audioItem.getUri(), false, false);
                            else
                            {
                                // No cache service connected. Send it a request.
                                Intent intent = new Intent("fr.evdaro.quranmp3.AudioCache.action.DOWNLOAD");
                                intent.setPackage(getPackageName());
                                intent.putExtra("fr.evdaro.quranmp3.extra.FROM_URI", audioItem.getUri());
                                intent.putExtra("fr.evdaro.quranmp3.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;

                case CANCEL_DOWNLOAD_ITEM:

                    // Cancelling needs the bound cache service; there is no intent fallback.
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                            audioCacheService.cancelDownload(audioItem.getUri());
                    }
                    handled = true;
                    break;
 
                case PLAY_SONG_ITEM:

                    playTrack(position);
                    handled = true;
                    break;

                case PLAY_FROM_CACHE_ITEM:

                    playTrack(position);
                    handled = true;
                    break;
 
                case PAUSE_PLAYBACK_ITEM:

                    // Acts only on the service's current track within this same playlist; any
                    // other row is ignored.
                    if (audioService != null &&
                        playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position))
                    {
                        audioService.update();
                        audioService.setAutoPlay(false);
                        
                        Intent intent = new Intent(audioService.getPauseAction());
                        startService(intent);
                    }
                    handled = true;
                    break;

                case STOP_PLAYBACK_ITEM:

                    if (audioService != null &&
                        playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position))
                    {
                        audioService.update();
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction());
                        startService(intent);
                    }
                    handled = true;
                    break;

                case PLAY_FROM_START_ITEM:

                    // See if this list is the current playlist.
                    if (audioService != null &&
                        playlist != null)
                    {
                        boolean updated = false;
                        boolean isCurrent = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position))
                        {
                            isCurrent = true;
                        }

                        // If the current audio25667 item is selected, tell the
                        // service to move the seek position to 0.
                        if (isCurrent)
                        {
                            audioService.update();
                            audioService.setAutoPlay(false);
                            // The current track is rewound through the service. For other tracks
                            // only the saved position in the cache is reset, and only when the
                            // cache service is bound.
                            audioService.seekTo(0);

                            if (audioCacheService != null)
                                // Reset the track's saved position.
                                audioCacheService.setPlayedPosition(
                                    playlist.getTrack(position), 0);
                            updated = true;
                        }
                        else // Is not the current service's playlist.
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.setPlayedPosition(
                                    playlist.getTrack(position), 0);
                                updated = true;
                            }
                        }

                        // Update the activity's audio25667 list adapter.
                        if (updated)
                        {
                            // Rows are redrawn only when a position was actually reset.
                            BaseAdapter adapter = (BaseAdapter)getListAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    handled = true;
                    break;

                case DELETE_FROM_CACHE_ITEM:

                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            if (audioCacheService != null)
                                audioCacheService.delete(
                                    audioItem.getUri());
                            else
                            {
                                // No cache service connected. Send it a request.
                                Intent intent = new Intent("fr.evdaro.quranmp3.AudioCache.action.DELETE");
                                intent.setPackage(getPackageName());
                                intent.putExtra("fr.evdaro.quranmp3.extra.FROM_URI", audioItem.getUri());
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;

                default:

                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        else
            handled = super.onContextItemSelected(item);

        return handled;
    }

    /**
     * This method handles clicking each of the buttons
     * in the Now Playing area.
     */
    @Override
    public void onClick(View v)
    {
        // Make sure the button isn't null, or else we'll crash.
        if (v != null)
        {
            // Get the id for the button.
            int id = v.getId();

            // Check which button was clicked and take the
            // appropriate action.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // The service is switched to this activity's playlist before playing. With no
                    // playlist the index sent is 0.
                    audioService.setPlaylist(playlist);
                    audioService.update();
                    
                    // Starts playing the selected audio25667.
                    Intent intent = new Intent(audioService.getPlayAction());
                    intent.putExtra(
                        "fr.evdaro.quranmp3.extra.TRACK_INDEX",
                        playlist != null
                        ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(
                        "fr.evdaro.quranmp3.extra.PLAYER_TYPE",
                        0);
                    startService(intent);
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    // Requests the audio25667 service to pause playing.
                    Intent intent = new Intent(audioService.getPauseAction());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    // Requests the service to stop playing.
                    Intent intent = new Intent(audioService.getStopAction());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // Tell the service to move to the previous track.
                if (isPlaybackActive())
                {
                    // While the service holds this playlist it changes tracks. Otherwise only the
                    // local current index moves and the list is redrawn.
                    Intent intent = new Intent(audioService.getPreviousAction());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.moveToPrevious();
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else // Service and playlist unavailable.
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                // Tell the service to move to the next track.
                if (isPlaybackActive())
                {
                    // Requests the audio25667 service to move to the next audio25667.
                    Intent intent = new Intent(audioService.getNextAction());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.moveToNext(AdvanceMode.MANUAL);
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else // Service and playlist unavailable.
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle_box)
            {
                // Toggle shuffle mode.
                ShuffleMode mode = getPlaylistMode();
                // Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat cycles OFF, ONE_TRACK,
                // ALL_TRACKS and back to OFF.
                if (mode == ShuffleMode.SEQUENTIAL)
                    setPlaylistMode(ShuffleMode.SHUFFLE, "Shuffle is on.");
                else
                    setPlaylistMode(ShuffleMode.SEQUENTIAL, "Shuffle is off.");
            }
            else if (id == R.id.indicator_repeat_box)
            {
                // Toggle repeat mode.
                RepeatMode mode = getRepeatMode();
                switch (mode)
                {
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
        }
    }

    /** Sets the track title in the Now Playing area. */
    final void setTrackTitle(String title)
    {
        // Save the track title so we can restore it if needed.
        statusText = title;

        // Display the track title.
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        // statusText is saved in onSaveInstanceState and compared with "No track" by the receiver.
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }
    
    /**
     * Looks up the seek bar again on every call. When the service plays this playlist, the bar's
     * max, progress and times come from the service; otherwise the bar is disabled.
     */
    final void updateSeekBar()
    {
        // Keep a reference to the SeekBar (progress slider).
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService == null || !isPlaybackActive())
            {
                // Disable the seek bar in the Now Playing area, because the
                // service is not loaded or is not playing this playlist.
                seekBar.setEnabled(false);
            }
            else // We have a valid service that is playing this playlist.
            {
                // Enable the seek bar in the Now Playing area.
                seekBar.setEnabled(true);

                if (audioService.hasCurrentTrack())
                {
                    // Duration and position share units, so the progress lines up with the max.
                    int max = audioService.getDuration();
                    seekBar.setMax(max);

                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());

                    int pos = audioService.getPosition();
                    // -1 means no position is known, and it is shown as 0:00.
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTimeText(TimeFormatter.format(duration));
                    else
                        setTotalTimeText("0:00");

                    // If the service is playing, then have a callback to
                    // update the seek bar and current time.
                    if (audioService.isPlaying())
                    {
                        // Runs seekUpdater once after 1000 ms.
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                }
                else // Player has no current track.
                {
                    seekBar.setProgress(0);
                }

                // Add a listener to call the server to change audio25667 position.
                seekBar.setOnSeekBarChangeListener(
                    new SeekChangeListener(this));

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }
    /**
     * True only when both the service and the playlist exist and isSamePlaylist matches them.
     */
    final boolean isPlaybackActive()
    {
        boolean active = false;

        if (audioService != null &&
            playlist != null)
        {
            active = playlist.isSamePlaylist(audioService.getPlaylist());
        }

        return active;
    }
    /**
     * Asks the manager service to write the playlist to Audio25667_playlist.json, the file that
     * LOAD and EXPAND also name.
     */
    final void savePlaylist()
    {
        // Save the playlist for the next time we start up
        Intent intent = new Intent(
            "fr.evdaro.quranmp3.Audio25667.PlaylistManager.action.SAVE",
            null, Audio25667.this, Audio25667_PlaylistManager.class);
        intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", "Audio25667_playlist.json");
        intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST", playlist);
        startService(intent);
    }
    final void expandPlaylist()
    {
        Intent intent = new Intent(
            "fr.evdaro.quranmp3.Audio25667.PlaylistManager.action.EXPAND",
            null, Audio25667.this, Audio25667_PlaylistManager.class);

        // The fresh playlist carries its id and modes but no tracks set here. The track arrays are
        // passed as resource ids, and the manager replies with PLAYLIST_EXPANDED or ERROR.
        Playlist freshPlaylist = new PlaylistBuilder(Audio25667.this)
            .setPlaylistId("Audio25667/playlist_247539_62321_25667")
            .setExpandMode(ExpandMode.AUTOMATIC)
            .setShuffleMode(getPlaylistMode())
            .setRepeatMode(getRepeatMode())
            .setActivityClassName(getClass().getName())
            .build();

        // A null build shows a toast and re-binds the current playlist to the list.
        if (freshPlaylist != null)
        {
            intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST", freshPlaylist);
            intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio25667_track_files );
            intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio25667_track_titles );
            intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio25667_track_descriptions );
            intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio25667_track_types );
            intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", "Audio25667_playlist.json");
            intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);

            // Show user progress.
            showRefreshProgress();
        }
        else
        {
            Toast.makeText(this, "Unable to expand playlist.",
                Toast.LENGTH_LONG).show();
            updateListAdapter(getListView());
        }
    }

    /** Returns the saved repeat mode, or a fallback if none is available. */
    final RepeatMode getRepeatMode()
    {
        // Preferences are the primary source, with OFF as the default when no value is stored. A
        // stored name that is not a RepeatMode constant makes valueOf throw
        // IllegalArgumentException.
        RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("fr.evdaro.quranmp3.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
            mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.getRepeatMode();
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = RepeatMode.OFF;
        }
        return mode;
    }

    /** Returns the saved shuffle mode, or a fallback if none is available. */
    final ShuffleMode getPlaylistMode()
    {
        // Preferences are the primary source, with SEQUENTIAL as the default when no value is
        // stored. A stored name that is not a ShuffleMode constant makes valueOf throw
        // IllegalArgumentException.
        ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("fr.evdaro.quranmp3.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
            mode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.getShuffleMode();
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the first visible row and its top offset in getPreferences, which is private to this
     * activity class. updateListAdapter reads them back.
     */
    private void saveListPosition()
    {
        // Save list position for next time we start up.
        int index = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        // top is 0 or negative when the first row is partly scrolled off. For example, -40
        // restores the row 40 px above the list's top edge.
        int top = (v == null) ? 0 : v.getTop();

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null)
            {
                prefsEdit.putInt("listIndex", index);
                prefsEdit.putInt("listTop", top);

                // Remember the player's state and the current track.
                if (playlist != null)
                {
                    prefsEdit.putString("playerState", playlist.getPlayerState().name());
                    prefsEdit.putInt("currentTrack", playlist.getCurrentIndex());
                }

                // commit() writes synchronously on the calling thread.
                prefsEdit.commit();
            }
        }
    }


    /**
     * Only the three RingtoneManager types are accepted; any other value throws.
     */
    private String getRingtoneTypeName(int ringtoneType)
        throws IllegalArgumentException
    {
        String name;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }
	/**
	 * The ringtone file needs external storage, so the request is refused with a toast when
	 * storage is not mounted.
	 */
	private void setTrackAsRingtone(
        int position,
        int ringtoneType)
    {
        // Make sure there is an external storage card so that the user
        // can create a ringtone file there.

        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem audioItem = null;                
                // An out-of-range position gives a null item and the could-not-get-item toast.
                if (playlist.isValidIndex(position))
                    audioItem = playlist.getItem(position);

                if (audioItem != null)
                {
                    // Live streams cannot become a ringtone; a toast names the requested sound
                    // type.
                    if (audioItem.getTrackType().isLiveStream())
                    {
                        Toast.makeText(this,
                            getString(
                                R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG)
                            .show();
                    }
                    else
                    {
                        // The SetRingtoneService will set the selected audio25667
                        // as the ringtone.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // The outcome comes back as a RINGTONE_SET or ERROR broadcast to
                        // SetRingtoneReceiver.
                        intent.putExtra("fr.evdaro.quranmp3.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("fr.evdaro.quranmp3.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        intent.putExtra("fr.evdaro.quranmp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else // Unable to get selected audio25667 item.
                {
                    Toast.makeText(
                        this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG)
                        .show();
                }
            }
            else // No playlist attached.
            {
                Toast.makeText(
                    this,
                    R.string.error_no_attached_playlist,
                    Toast.LENGTH_LONG)
                    .show();
            }
        }
        else // External storage card is not mounted.
        {
            Toast.makeText(
                this,
                getString(
                    R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG)
                .show();
        }
    }
        /**
         * Marks the position as current, gives this playlist to the service and asks it to play
         * that index. The list adapter must already be set, and its rows must match the playlist
         * indexes.
         */
        private void playTrack(final int position)
    {
        if (playlist != null)
        {
            // Mark the track as current.
            playlist.setCurrentIndex(position);
        }
        AudioItem item = (AudioItem)getListAdapter().getItem(position);
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
           // Requests the audio25667 service to start playing the selected audio25667.
            audioService.update();
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction());
            intent.putExtra("fr.evdaro.quranmp3.extra.TRACK_INDEX", position);
            startService(intent);

            // Forget the track title view so it is looked up again.
            trackTitleView = null;

            // If not yet bound to the service, then bind to it.
            if (!serviceBound)
            {
                // When not yet bound, the play intent is also used for binding.
                bindRequested = true;
                bindService(
                    intent,
                    audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
            }
            else // Service is already bound.
            {
                updateSeekBar();
            }
        }
    }

    // Set the current time in the Now Playing area to the supplied string.
    void setCurrentTimeText(String time)
    {
        if (timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(time);
    }

    // Set the total time in the Now Playing area to the supplied string.
    private void setTotalTimeText(String time)
    {
        if (timeTotalView == null)
            timeTotalView = (TextView)findViewById(R.id.time_total);
        if (timeTotalView != null)
            timeTotalView.setText(time);
    }

    // Reset the seek bar and the current time to the beginning.
    void resetSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    // Stop the ticker and make the current time visible.
    void stopTicker()
    {
        // Does nothing until timeCurrentView has been looked up, so the ticker keeps running until
        // a time has been shown.
        if (loadingIndicator != null && timeCurrentView != null)
        {
            loadingIndicator.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    // Start the ticker on the current time.
    void startTicker()
    {
        if (loadingIndicator != null)
            loadingIndicator.start();
    }

    // Returns whether the given URI has a file in the audio cache.
    boolean isCached(String uri)
    {
        // Returns false without touching the file system when there is no bound cache service or
        // the uri is null or empty.
        return audioCacheService != null && uri != null && uri.length() > 0
            && new File(audioCacheService.getCachePath(uri)).exists();
    }


    // Starts an animation on the refresh button in the action bar to
    // indicate that it is being pressed.
    private void showRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(
                R.layout.actionbar_indeterminate_progress);

            // Handled the progress indicator.
            startProgressWhenReady = false;
        }
        else // Options menu not yet created.
        {
            // Remember to do it when the options menu is ready.
            startProgressWhenReady = true;
        }
    }

    /**
     * Also cancels a spinner request that was held back.
     */
    final void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
            refreshMenuItem.setActionView(null);
        startProgressWhenReady = false;
    }


    // Show either the play or the pause button.
    void updatePlayPauseButtons(boolean isPlaying)
    {
        // Pause is shown only when playback is running and the service holds this playlist;
        // otherwise play is shown. Exactly one of the two is visible whenever both exist.
        boolean isActive = isPlaying && isPlaybackActive();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (isActive)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (isActive)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }

    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, then saves it. The
     * service's playlist is reshuffled only when its order differs from the local one, so a shared
     * order is not shuffled twice.
     */
    private void setPlaylistMode(ShuffleMode mode, String toastText)
    {
        // Remember the user's new preference. This will help in case the
        // service stops and a new one is created.
        if (playlist != null)
        {
            // Set the mode for the local activity.
            playlist.setShuffleMode(mode);

            // Refresh the item order when the mode changes.
            if (mode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
       }

        Playlist oldPlaylist = (audioService != null)
            ?  audioService.getPlaylist() : null;
        if (oldPlaylist != null)
        {
            oldPlaylist.setShuffleMode(mode);
            if (mode == ShuffleMode.SHUFFLE)
            {
                if (playlist == null ||
                    !oldPlaylist.hasSameOrder(playlist))
                {
                    oldPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("fr.evdaro.quranmp3.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null)
            {
                // getPlaylistMode reads this key back, so the two must match.
                prefsEdit.putString("PLAYLIST_MODE", mode.name());
                prefsEdit.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Applies the mode to the service and the local playlist, then saves it under "REPEAT_MODE"
     * for getRepeatMode.
     */
    private void setRepeatMode(RepeatMode mode, String toastText)
    {
        // Remember the user's new preference. This will help in case the
        // service stops and a new one is created.
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
        {
            // Set the mode for the local activity.
            playlist.setRepeatMode(mode);
       }


        updateRepeatIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("fr.evdaro.quranmp3.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null)
            {
                prefsEdit.putString("REPEAT_MODE", mode.name());
                prefsEdit.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * One Toast is reused, so rapid toggles replace its text instead of queuing new toasts.
     */
    private void showToast(String toastText)
    {
        if (toastText != null && toastText.length() > 0)
        {
            if (statusToast == null)
                statusToast = Toast.makeText(Audio25667.this, "", Toast.LENGTH_SHORT);
            if (statusToast != null)
            {
                statusToast.setText(toastText);
                statusToast.show();
            }
        }
    }

    // Update both mode indicators from the saved modes.
    void updateModeIndicators()
    {
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void updateShuffleIndicator(ShuffleMode shuffleMode)
    {
        ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null)
        {
            // An unknown mode shows the off icon.
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleImage.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_indicator_shuffle_off));
                    break;

                case SHUFFLE:
                    shuffleImage.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_indicator_shuffle_on));
                    break;

                default:
                    // Unknown mode, so show the off icon.
                    shuffleImage.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }

    private void updateRepeatIndicator(RepeatMode repeatMode)
    {
        ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImage != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    repeatImage.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_indicator_repeat_off));
                    break;

                case ONE_TRACK:
                    repeatImage.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_indicator_repeat_one));
                    break;

                case ALL_TRACKS:
                    repeatImage.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_indicator_repeat_all));
                    break;

                default:
                    // Unknown mode, so show the off icon.
                    repeatImage.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }
    }
    /**
     * The share text is chosen in this order: the service's now-playing text plus its uri, then
     * the playlist's current item, then the action bar title. "No track" is never shared as a
     * title.
     */
    private Intent buildShareIntent()
    {
        // If a music service is playing audio25667 now, get the now-playing
        // text to share rather than the Action Bar title.
        String shareText = "";
        if (audioService != null &&
            audioService.hasCurrentTrack())
        {
            String text = audioService.getNowPlayingText();
            if (text != null && text.length() > 0 &&
                !text.equals(getString(R.string.no_track)))
            {
                shareText = getString(R.string.listening_to) + " " + text;
            }

            AudioItem currAudioItem = audioService.getCurrentItem();
            if (currAudioItem != null &&
                currAudioItem.shouldShareUri())
            {
                if (shareText.length() > 0)
                    shareText += " ";
                shareText += currAudioItem.getUri();
            }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1)
        {
            // Use the current item of the playlist.
            AudioItem audioItem = playlist.getCurrentItem();
            shareText = buildNowPlayingText(audioItem);
        }

        if (shareText == null || shareText.length() == 0)
        {
            // Use the title as text to share.
            String title = ActionBarHelper.getTitle(
                Audio25667.this, actionBarStyle);
            shareText = getString(R.string.listening_to) + " " + title;
        }

        // Create an intent message and put the text in the body.
        // Allow the user to share with social media, e-mail, etc.
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
        return shareIntent;
    }
    /**
     * For title "T", album "A" and year "Y" this gives "<listening_to> T (A, Y)". With no details
     * it gives "<listening_to> T". With no title it falls back to the uri, and a null item gives
     * "".
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String nowPlayingText = "";
        if (item != null)
        {
            String prefix = getString(R.string.listening_to);
            String title = item.getTitle();
            if (title != null && title.length() > 0)
            {
                nowPlayingText = prefix + " " + title;
                String album = item.getAlbum();
                String artist = item.getArtist();
                String year = item.getYear();
                boolean albumMissing = album == null || album.length() <= 0;
                boolean artistMissing = artist == null || artist.length() <= 0;
                boolean yearMissing = year == null || year.length() <= 0;
                if (!(albumMissing && artistMissing && yearMissing))
                {
                    nowPlayingText += " (";
                    if (!albumMissing)
                    {
                        nowPlayingText += album;
                        if (!artistMissing)
                            nowPlayingText += ", " + artist;
                        if (!yearMissing)
                            nowPlayingText += ", " + year;
                    }
                    else if (!artistMissing)
                    {
                        nowPlayingText += artist;
                        if (!yearMissing)
                            nowPlayingText += ", " + year;
                    }
                    else if (!yearMissing)
                    {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }
                if (item.shouldShareUri())
                {
                    if (nowPlayingText.length() > 0)
                        nowPlayingText += " ";
                    nowPlayingText += item.getUri();
                }
            }
            else // Must use name of file.
            {
                String name = item.getUri();
                if (name != null && name.length() > 0)
                    nowPlayingText = prefix + " " + item.getUri();
            }
        }
        return nowPlayingText;
    }
    /**
     * The adapter is created once and afterwards just handed the new playlist. The saved scroll
     * position is restored on every call, for example listIndex 5 and listTop -40.
     */
    void updateListAdapter(ListView listView)
    {

        if (listView != null)
        {
            if (getListAdapter() == null)
            {
                setListAdapter(new PlaylistAdapter(
                    Audio25667.this,
                    playlist,
                    R.layout.audio_list_row_audio25667));
            }
            else // List already has an adapter set up.
            {
                // The cast needs the adapter to be the PlaylistAdapter set above.
                PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            // Scroll to last position in the list.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                int index = prefs.getInt("listIndex", 0);
                int top = prefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(index, top);
            }
        }
    }

    /**
     * Hands the given playlist to the audio service, keeping the
     * service's current track when the playlists match.
     */
    void migratePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null)
            {
                Playlist.logState();
                // When the service's playlist equals the activity's playlist, no index lookup is
                // done and only the player state is copied.
                if (!oldPlaylist.isEqualTo((Object) playlist))
                {
                    // A playlist with a different identity leaves the service untouched, because
                    // the method returns before setPlaylist.
                    if (!oldPlaylist.isSamePlaylist(newPlaylist))
                        return;

                    int index = oldPlaylist.getCurrentIndex();
                    // The service's index is kept only while it still points at the item being
                    // played. Otherwise that item is looked up in the new playlist, first as an
                    // item and then by uri.
                    if (index == -1 ||
                        !AudioItem.equals(
                            oldPlaylist.getItem(index),
                            audioService.getCurrentItem()))
                    {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null)
                        {
                            index = newPlaylist.indexOfItem(audioItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(audioItem.getUri());
                        }
                        else
                            index = -1;
                    }

                    // When the lookup finds nothing (-1), the new playlist keeps its own current
                    // index.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // Keep the player state of the service.
                newPlaylist.setPlayerState(audioService.getState());
            }

            audioService.setPlaylist(newPlaylist);
            audioService.update();
        }
    }

}
