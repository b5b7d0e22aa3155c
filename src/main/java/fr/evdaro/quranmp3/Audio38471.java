/*
 * Shows one playlist of audio tracks in a RecyclerView with transport controls and drives a bound
 * AudioService through action intents sent with startService. The playlist comes straight from
 * resource arrays or, when they mark it expandable, is loaded, expanded and saved by
 * Audio38471_PlaylistManager, which answers with local broadcasts for PlaylistManagerReceiver.
 * onStart binds the service and registers receivers; onStop undoes both, so service updates reach
 * the UI only in between. Shuffle and repeat modes persist in shared preferences; a per-track
 * context menu leads to track info dialogs, sharing, cache actions and a two-step permission flow
 * for setting sounds.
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

import fr.evdaro.quranmp3.Playlist.RepeatMode;
import fr.evdaro.quranmp3.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio38471 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /*
     * Private variables
     */
    private static boolean defaultFlag = true;
    /**
     * Static, so one helper serves every instance of this activity; isParentReachable delegates to
     * it.
     */
    private static AndromoActivity.ActivityHelper navigationChecker = new AndromoActivity.ActivityHelper();

    private int toolbarColor;
    /**
     * Text last put in the title view by setTrackTitle. It is saved and restored with the instance
     * state, and compared against the no_track string to tell a real title from the placeholder.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared in onDestroy; it stays null until the bind completes,
     * so each use checks it first.
     */
    private AudioService audioService;
    /**
     * Each receiver field is non-null exactly while it is registered with localBroadcastManager:
     * onStart creates and registers it when the field is null, and onStop unregisters it and sets
     * the field back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop so a pending sync can't touch the list after the activity
     * stops.
     */
    private CacheSyncTask cacheTask;

    /**
     * Inflated by onCreateDialog for dialog 2 and kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info description. It is saved across recreation and reapplied
     * when the dialog is prepared; showTrackInfo resets it to 0 for a new track.
     */
    int trackInfoScrollY;
    /**
     * Values shown by the track info dialog; a null or empty value hides its whole section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is up. It is saved in the
     * instance state so a recreated activity treats the restart as a track info request, and
     * cleared once results arrive or the fetch fails or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it.
     */
    TrackInfoTask metadataTask;
    /**
     * URL for which isNewMetadata reports no fresh data; saved and restored with the instance
     * state. It is volatile, so a read from any thread sees the latest write.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays mark the playlist as expandable, meaning it is loaded,
     * expanded and saved through Audio38471_PlaylistManager instead of being built in place.
     */
    private boolean playlistExpandable;
    /**
     * Requests playback of track 0 once both a playlist and the service are ready; consumed by
     * onServiceConnected or refreshList, whichever runs with both present.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Remembers a refresh animation asked for before the options menu existed; onCreateOptionsMenu
     * starts it once refreshItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists and saved with
     * the instance state.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should be open; cleared by its OK and cancel handlers and
     * saved with the instance state.
     */
    boolean showingTrackInfo;

    /**
     * The playlist shown in the list; null until built or loaded. After onServiceConnected it may
     * be the very object the service plays.
     */
    private Playlist playlist;
    private CacheHandle boundTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved; onCreate then takes the app's default colour.
     */
    int themeColor = -1;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and track index waiting on a permission; -1
     * in both means nothing is pending. The pair carries the request across the system settings
     * screen and the runtime permission prompt.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tints for active and inactive controls; applyToolbarTheme, first called at the end of
     * onCreate, replaces these starting values.
     */
    private int selectedColor = 0xdfffffff;
    private int unselectedColor = 0xdfffffff;
    /**
     * serviceBound turns true only in onServiceConnected; serviceBindRequested stops onStart from
     * binding again while a bind is still in flight. onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These flags gate the per-track context-menu entries and the share action in the toolbar.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;
    /**
     * Current phase of the paused-time blink, flipped by each blinkTask tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so work posted here from task callbacks runs
     * on the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    // Track to play once the audio service is connected
    private int autoPlayTrack = -1;

    /*
     * CODE
     */

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // super.onCreate runs first because the findViewById calls below need the content view,
        // which this class supplies through its setContentView() override rather than setting it
        // here.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio38471_activity_title);

        final ViewStub controlsView = (ViewStub)findViewById(R.id.music_controls);

        if (controlsView != null)
        {
            // Inflates the controls layout into the stub; an inflated id of -1 (View.NO_ID) lets
            // the inflated view keep the id its own layout gives it. If inflation yields nothing
            // the stub is hidden.
            controlsView.setLayoutResource(R.layout.music_controls);
            controlsView.setInflatedId(-1);

            if(controlsView.inflate() == null) {
                controlsView.setVisibility(View.GONE);
            }
        }

        // Play and pause buttons are cached in fields because updatePlayPauseButtons toggles them
        // often; the null checks let a layout without them still work.
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if(playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if(pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        // The remaining controls are looked up once and any missing one is skipped; onClick tells
        // them apart by view id.
        final ImageButton prev = (ImageButton)findViewById(R.id.prev);

        if(prev != null)
        {
            prev.setOnClickListener(this);
        }

        final ImageButton next = (ImageButton)findViewById(R.id.next);

        if(next != null)
        {
            next.setOnClickListener(this);
        }

        final ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);

        if(shuffle != null)
        {
            shuffle.setOnClickListener(this);
        }

        final ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);

        if(repeat != null)
        {
            repeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Item changes don't alter the RecyclerView's own size, so it can skip a full relayout of
        // itself when the adapter changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1)
        {
            themeColor = AppUtils.getDefaultColor(this);
        }

        boolean trackInfoRequested;

        // On recreation the track info state and refresh flags come from the bundle written by
        // onSaveInstanceState, under the same keys.
        if (savedInstanceState != null)
        {
            trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoRequested;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

            // A saved pending item means the progress dialog was open, so the restart is treated
            // as a track info request.
            if(pendingItem != null)
            {
                trackInfoRequested = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // Puts back the last title text so the title bar shows what it showed before
            // recreation.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        else
        {
            trackInfoRequested = false;
        }

        final Intent intent = this.getIntent();
        // The launch extra is read only on a fresh start; after recreation autoPlayTrack stays -1,
        // so rotating the screen doesn't restart the requested track.
        if(intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If the manager isn't already loading, the playlist is either requested from it
        // (expandable) or built right here from resource arrays; otherwise this activity waits for
        // the manager's broadcast.
        if(!Audio38471_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio38471_track_types, R.array.Audio38471_track_files);

            if(playlistExpandable)
            {
                needRefreshAction = true;
                // 86,400,000 ms is 24 hours, the maximum age sent with the load request; any track
                // info request lowers it to 0.
                long duration = 86400000L;

                if(showingTrackInfo || trackInfoRequested)
                {
                    duration = 0L;
                }

                // The result arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
                // handled by PlaylistManagerReceiver.
                loadPlaylist(duration);
            }

            else
            {
                // Non-expandable path: the playlist comes straight from the track resource arrays,
                // with the persisted shuffle and repeat modes and the activity class name as
                // playlistId.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.cacheName = "Audio38471/playlist_335788_62321_38471";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Audio38471_track_files,
                        R.array.Audio38471_track_titles,
                        R.array.Audio38471_track_descriptions,
                        R.array.Audio38471_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.playlistId = getClass().getName();
                playlist = resourceExpander.build();

                // The playlist exists now, so the adapter is set up at once without waiting for
                // any broadcast.
                refreshList();
            }
        }

        else
        {
            // While the manager is busy, the flags are recomputed only on a fresh start, because
            // on recreation they were just restored from the bundle; the refresh spinner resumes
            // if an expansion is running.
            if(savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio38471_track_types, R.array.Audio38471_track_files);
                needRefreshAction = playlistExpandable;
            }

            if(Audio38471_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        final Display d = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if(d != null)
        {
            displayRotation = d.getRotation();
        }

        // -1 asks applyToolbarTheme to derive the accent from the toolbar theme;
        // onToolbarSwatchReady passes a concrete colour instead.
        applyToolbarTheme(-1);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return navigationChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView()
    {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio38471_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Reloads the banner into the same container onCreate used when the base class signals a
     * delayed ad load.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected Dialog onCreateDialog(int dialogNum)
    {
        // Dialog ids: 2 is the track info dialog, 3 the indeterminate progress shown while info is
        // fetched. Each is created once and then refreshed through onPrepareDialog on every
        // showDialog call.
        switch(dialogNum)
        {
            case 2:
            {
                // Inflated with a null parent because the AlertDialog supplies its own container;
                // the field lets onPrepareDialog fill it later.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        // Cleared on OK or cancel so later prepares and state
                                        // saves treat the dialog as closed.
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener()
                                {
                                    @Override
                                    public void onCancel(DialogInterface dialog)
                                    {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .create();
            }

            case 3:
            {
                final ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                // Cancelling the progress dialog abandons the fetch: the task is
                                // cancelled and dropped, and removeDialog discards the dialog so
                                // the next showDialog(3) builds a fresh one.
                                if (metadataTask != null)
                                {
                                    metadataTask.cancel(true);
                                    metadataTask = null;
                                    pendingItem = null;
                                    removeDialog(3);
                                }
                            }
                        }
                );

                return progressDialog;
            }

            default:
            {
                return super.onCreateDialog(dialogNum);
            }
        }
    }

    @Override
    protected void onPrepareDialog(int dialogNum, Dialog dialog)
    {
        // This gets called each time showDialog is called.

        super.onPrepareDialog(dialogNum, dialog);

        // Case 2 copies the track info fields into the dialog; case 3 starts the fetch for
        // pendingItem that later opens dialog 2.
        switch(dialogNum)
        {
            case 2:
            {
                // Views are filled only while the dialog is meant to be open and its view has been
                // inflated.
                if(showingTrackInfo && (trackInfoView != null))
                {
                    TextView dataView = (TextView)trackInfoView.findViewById(R.id.title_text);

                    if (dataView != null)
                    {
                        String title = getString(R.string.track_has_no_title);

                        // A null or empty title falls back to the track_has_no_title string.
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                        {
                            title = trackInfoTitle;
                        }

                        dataView.setText(title);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    dataView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    // Artist, album, year, stream info and description each follow the same rule:
                    // heading, divider line and text become visible together when the value is
                    // non-empty, and all three are set to GONE otherwise so an empty section takes
                    // no space.
                    if( (trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if(artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if(artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if(dataView != null)
                        {
                            dataView.setText(trackInfoArtist);
                            dataView.setVisibility(View.VISIBLE);
                        }
                    }

                    else
                    {
                        if(artistHeading != null)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }

                        if(artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }

                        if(dataView != null)
                        {
                            dataView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    dataView = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if( (trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if(albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if(albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if(dataView != null)
                        {
                            dataView.setText(trackInfoAlbum);
                            dataView.setVisibility(View.VISIBLE);
                        }
                    }

                    else
                    {
                        if(albumHeading != null)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }

                        if(albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }

                        if(dataView != null)
                        {
                            dataView.setVisibility(View.GONE);
                        }
                    }

                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    dataView = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if( (trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if(yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if(yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if(dataView != null)
                        {
                            dataView.setText(trackInfoYear);
                            dataView.setVisibility(View.VISIBLE);
                        }
                    }

                    else
                    {
                        if(yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }

                        if(yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }

                        if(dataView != null)
                        {
                            dataView.setVisibility(View.GONE);
                        }
                    }

                    // Stream info holds the multi-line listener summary built in showTrackInfo; it
                    // is empty for items without fetched stream data.
                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    dataView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if( (trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if(shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if(shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if(dataView != null)
                        {
                            dataView.setText(trackInfoShoutcast);
                            dataView.setVisibility(View.VISIBLE);
                        }
                    }

                    else
                    {
                        if(shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.GONE);
                        }

                        if(shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        if(dataView != null)
                        {
                            dataView.setVisibility(View.GONE);
                        }
                    }

                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    dataView = (TextView)trackInfoView.findViewById(R.id.description_text);

                    // Only the description branch restores a scroll position, since it is the
                    // section that carries the saved offset.
                    if( (trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if(descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if(descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if(dataView != null)
                        {
                            dataView.setText(trackInfoDescription);
                            dataView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                            if(scrollView != null)
                            {
                                // Posted so scrollTo runs after the new text is laid out;
                                // ScrollView clamps scrollTo to the current content height, so an
                                // earlier call could be cut short.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }

                    else
                    {
                        if(descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }

                        if(descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }

                        if(dataView != null)
                        {
                            dataView.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            }

            case 3:
            {
                // Case 3 chooses a fetcher by item kind: live streams, local assets, or other
                // remote URLs. Each callback leads to showTrackInfo, which closes this dialog and
                // opens dialog 2.
                if (pendingItem != null)
                {
                    final AudioItem item = pendingItem;

                    if (item.source.isLive())
                    {
                        // A URL equal to lastBadHtml skips the fetch and opens the dialog with
                        // TrackData.empty(), showing only the item's own title and description.
                        if(isNewMetadata(item.url))
                        {
                            pendingItem = item;
                            final OnMetadataAvailable onMetadataAvailable = new OnMetadataAvailable()
                            {
                                @Override
                                public void onMetadataAvailable(final AudioItem metadataItem, final TrackData trackData)
                                {
                                    showTrackInfo(metadataItem, trackData);
                                }
                            };

                            // The task is stored before it starts so cancelling the progress
                            // dialog can reach it.
                            final StreamMetadataTask task = new StreamMetadataTask(onMetadataAvailable);
                            metadataTask = task;
                            task.execute(item.url);
                        }

                        else
                        {
                            showTrackInfo(item, TrackData.empty());
                        }
                    }

                    else
                    {
                        pendingItem = item;
                        final OnAssetFileAvailable onAssetFileAvailable = new OnAssetFileAvailable()
                        {
                            @Override
                            public void onAssetFileAvailable(final AudioItem metadataItem, final TrackData metadata)
                            {
                                showTrackInfo(metadataItem, metadata);
                            }
                        };

                        // Local items are opened from the APK assets with the playlist folder
                        // prefixed: folder "audio" and url "a.mp3" give "audio/a.mp3", while a
                        // null or empty folder leaves the url as is.
                        if(item.isLocal())
                        {
                            final AssetInfoTask task = new AssetInfoTask(onAssetFileAvailable);
                            metadataTask = task;

                            try
                            {
                                String uri = item.url;
                                final String folder = playlist != null ? playlist.folder : null;

                                if ((folder != null) && (!"".equals(folder)))
                                {
                                    uri = folder + '/' + uri;
                                }

                                // openFd throws IOException for a missing asset or one stored
                                // compressed, which lands in the catch below.
                                final AssetFileDescriptor afd = this.getAssets().openFd(uri);
                                task.execute(afd);
                            }

                            catch(IOException e)
                            {
                                // On failure the fetch state is cleared and the progress dialog is
                                // removed on a later main-loop pass, because this code is still
                                // inside the prepare call of that same dialog; an alert then
                                // reports the error.
                                e.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;

                                if(handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(3);

                                            new android.support.v7.app.AlertDialog.Builder(Audio38471.this)
                                                    .setMessage(getString(R.string.unable_to_get_track_info))
                                                    .setPositiveButton(android.R.string.ok,
                                                            new DialogInterface.OnClickListener()
                                                            {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which)
                                                                {
                                                                }
                                                            }
                                                    )
                                                    .setNegativeButton(android.R.string.cancel,
                                                            new DialogInterface.OnClickListener()
                                                            {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which)
                                                                {
                                                                }
                                                            }
                                                    )
                                                    .create()
                                                    .show();
                                        }
                                    });
                                }
                            }
                        }

                        else
                        {
                            // Remote items that aren't live streams go to UrlMetadataTask with
                            // their URL.
                            final UrlMetadataTask task = new UrlMetadataTask(onAssetFileAvailable);
                            metadataTask = task;
                            task.execute(item.url);
                        }
                    }
                }

                else
                {
                    // No pending item leaves nothing to wait for, so the progress dialog is
                    // removed once this preparation has returned.
                    if(handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(3);
                            }
                        });
                    }
                }

                break;
            }
        }
    }

    /**
     * True for a non-null URL that differs from lastBadHtml. Example: when lastBadHtml equals a
     * stream's URL it returns false and the stream is shown without fetched data; a null URL is
     * also false.
     */
    private boolean isNewMetadata(String metadata)
    {
        return ((metadata != null) && (!metadata.equals(lastBadHtml)));
    }

    /**
     * Common end of every fetch: forgets the task and item at once, then does the UI work through
     * handler so it runs on the main thread whichever thread the callback came from.
     */
    private void showTrackInfo(final AudioItem item, final TrackData metadata)
    {
        metadataTask = null;
        pendingItem = null;

        if(handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Drops the progress dialog before filling the fields and showing dialog 2.
                    removeDialog(3);
                    String xtraInfo = "";

                    // Listener details are used only when metadata is non-null and not the very
                    // object TrackData.empty() returns; otherwise the title is just the item's
                    // own.
                    if ((metadata != null) && (metadata != TrackData.empty()))
                    {
                        final String newLine = System.getProperty("line.separator");
                        final String shoutcastName = metadata.getName();

                        // A non-empty stream name goes after a blank line: title "T" and name "N"
                        // give "T", two line separators, then "N".
                        if (shoutcastName.length() > 0)
                        {
                            trackInfoTitle = item.title + newLine + newLine + shoutcastName;
                        }

                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        // Any non-zero onlineStatus counts as online. The summary then lists
                        // current and unique listeners, peak, maximum and bitrate, one per line.
                        final int statusId = (metadata.onlineStatus != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        xtraInfo = getString(statusId) + newLine +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, metadata.bitrate);

                    }

                    else
                    {
                        trackInfoTitle = item.title;
                    }

                    // Artist, album and year are blanked so their sections hide, and the scroll
                    // resets to the top for the new text; showDialog(2) then runs onPrepareDialog,
                    // which reads these fields.
                    trackInfoShoutcast = xtraInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewMetadata(item.url);
                }
            });
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Written only while a fetch is pending, so on restore a null parcelable means there is no
        // fetch to resume.
        if(pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read from the live view only while the dialog is open; otherwise
        // TrackInfoScrollY isn't written and onCreate falls back to 0.
        if(showingTrackInfo && (trackInfoView != null))
        {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if(scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Each key here matches one read back in onCreate.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 50 is the return from the system write-settings screen opened by
        // requestWriteSettingsPermission. If the permission is now granted and a request is still
        // pending, the flow goes on to the storage permission step; otherwise the pending request
        // is dropped.
        if(requestCode == 50)
        {
            if(canWriteSettings())
            {
                if((pendingPermissionType != -1) && (pendingPermissionIndex != -1))
                {
                    requestStoragePermissionAndSet(pendingPermissionType, pendingPermissionIndex);
                }
            }

            else
            {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        }

        // Every result, including code 50, is still passed to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v)
    {
        // A null view is ignored; buttons are told apart by view id.
        if(v != null)
        {
            final int id = v.getId();

            if(id == R.id.play)
            {
                if(audioService != null)
                {
                    // Play hands this playlist to the service and asks it to start at the
                    // playlist's current index, or at 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    final int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    serviceIntent.putExtra("fr.evdaro.quranmp3.extra.TRACK_INDEX", trackIndex);
                    serviceIntent.putExtra("fr.evdaro.quranmp3.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }

            else if(id == R.id.pause)
            {
                if(audioService != null)
                {
                    final Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }

            else if(id == R.id.stop)
            {
                if(audioService != null)
                {
                    final Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }

            else if(id == R.id.prev)
            {
                // When the service is playing this playlist, previous and next go to the service;
                // otherwise only the local cursor moves and the list redraws to show the new
                // current row.
                if(isPlayingThisPlaylist())
                {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }

                else
                {
                    if (playlist != null)
                    {
                        playlist.moveToPrevious();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if(adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }

                    else
                    {
                        Toast.makeText(Audio38471.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }

            else if(id == R.id.next)
            {
                if(isPlayingThisPlaylist())
                {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }

                else
                {
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if(adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }

                    else
                    {
                        Toast.makeText(Audio38471.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }

            else if(id == R.id.indicator_shuffle)
            {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
                // counts as on and switches to SEQUENTIAL.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL)
                {
                    setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }

                else
                {
                    setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }

            else if(id == R.id.indicator_repeat)
            {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
                // the new mode.
                final RepeatMode repeatMode = getRepeatMode();

                switch(repeatMode)
                {
                    case OFF:
                    {
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK:
                    {
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }

                    default:
                    {
                        break;
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        // A running info fetch is cancelled and dropped before the activity goes away, together
        // with the pending item and the service reference.
        if(metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onTrackSelected(int trackIndex)
    {
        // Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (trackIndex < 0)
        {
            return;
        }

        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex)
    {
        // Menu item ids carry the track index and group ids carry the action: 6 info, 1 ringtone,
        // 2 notification sound, 3 alarm, 4 share. onContextItemSelected decodes both, so group 3
        // with id 7 sets track 7 as the alarm sound.
        if ((playlist != null) && (playlist.isValidIndex(trackIndex)))
        {
            final AudioItem item = playlist.getItem(trackIndex);

            // Without an item the header falls back to a generic title and the info entry is left
            // out.
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            }

            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices that report telephony.
            if ((showRingtoneOption) && (hasTelephony()))
            {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (showNotificationOption)
            {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmOption)
            {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareOption)
            {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // The item id is the track index set by onCreateTrackContextMenu; an id of -1 goes to the
        // superclass.
        final int trackIndex = menuItem.getItemId();

        if(trackIndex == -1)
        {
            return super.onContextItemSelected(menuItem);
        }

        final int groupId = menuItem.getGroupId();

        // Info: remembers the item and shows the progress dialog, whose prepare step starts the
        // fetch.
        if(groupId == 6)
        {
            if(playlist != null)
            {
                final AudioItem item = playlist.getItem(trackIndex);

                if(item != null)
                {
                    item.source.isLive();
                    pendingItem = item;
                    showDialog(3);
                }
            }

            return true;
        }

        // Groups 1 to 3 set the track as ringtone, notification or alarm sound. WRITE_SETTINGS is
        // needed first; without it the explanation dialog leads to the system settings screen and
        // the flow resumes in onActivityResult.
        switch (groupId)
        {
            case 1:
            {
                if (showRingtoneOption)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermissionAndSet(1, trackIndex);
                        return true;
                    }

                    requestWriteSettingsPermission(1, trackIndex);
                    return true;
                }

                break;
            }

            case 2:
            {
                if (showNotificationOption)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermissionAndSet(2, trackIndex);
                        return true;
                    }

                    requestWriteSettingsPermission(2, trackIndex);
                    return true;
                }

                break;
            }

            case 3:
            {
                if(showAlarmOption)
                {
                    if(canWriteSettings())
                    {
                        requestStoragePermissionAndSet(3, trackIndex);
                        return true;
                    }

                    requestWriteSettingsPermission(3, trackIndex);
                    return true;
                }

                break;
            }

            // Share sends the describeItem text as plain text to an app the user picks; a missing
            // playlist or item shows a toast and falls through to the final return.
            case 4:
            {
                if (showShareOption)
                {
                    Intent intent = null;

                    if (playlist != null)
                    {
                        final AudioItem item = playlist.getItem(trackIndex);

                        if (item != null)
                        {
                            String trackText = describeItem(item);

                            if (trackText.length() == 0)
                            {
                                trackText = getString(R.string.listening_to, AppUtils.getColorOrDefault(this, themeColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackText);
                        }

                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }

                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                }

                break;
            }

            // Group 11 downloads the track and plays it once cached. Missing playlists, missing or
            // uncacheable items and live streams are consumed without any action.
            case 11:
            {
                if (playlist == null)
                {
                    return true;
                }

                final AudioItem item = playlist.getItem(trackIndex);

                if ((item == null) || !item.isCacheable() || item.source.isLive())
                {
                    return true;
                }

                // seed becomes the request code of the autoplay PendingIntent and the load intent
                // gets another IdGenerator value; distinct request codes keep
                // PendingIntent.getService from handing back an existing PendingIntent that has
                // older extras.
                final int seed = IdGenerator.next();
                final Playlist playlist = this.playlist;
                final String title = item.title;

                // The play intent names AudioService directly since audioService may not be bound;
                // it carries the track index, playlist id, manager prefix and, when present, the
                // title.
                final Intent playIntent = new Intent("fr.evdaro.quranmp3.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("fr.evdaro.quranmp3.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("fr.evdaro.quranmp3.extra.PLAYER_TYPE", 0);

                if (playlist != null)
                {
                    playIntent.putExtra("fr.evdaro.quranmp3.extra.PLAYLIST_ID", playlist.playlistId);
                }

                playIntent.putExtra("fr.evdaro.quranmp3.extra.PLAYLIST_MANAGER_PREFIX", Audio38471_PlaylistManager.getPrefix());

                if ((title != null) && (!title.isEmpty()))
                {
                    playIntent.putExtra("fr.evdaro.quranmp3.extra.TITLE", title);
                }

                // A PendingIntent for loading the playlist JSON file through the manager travels
                // inside the play intent.
                final Intent loadIntent = Audio38471_PlaylistManager.createLoadIntent(this, "Audio38471_playlist.json");
                playIntent.putExtra("fr.evdaro.quranmp3.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                final PendingIntent autoDownloadIntent = PendingIntent.getService(this, seed, playIntent, 0);

                if (autoDownloadIntent == null)
                {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }

                // A bound cache service takes the request directly; otherwise the cache service is
                // started with a DOWNLOAD intent carrying the same data.
                if (audioCacheService != null)
                {
                    audioCacheService.startDownload(item.url, false, true, autoDownloadIntent);
                }

                else
                {
                    // A PendingIntent can only be handed to the cache service inside an Intent.
                    final Intent cacheIntent = new Intent("fr.evdaro.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("fr.evdaro.quranmp3.extra.FROM_URI", item.url);
                    cacheIntent.putExtra("fr.evdaro.quranmp3.extra.AUTOPLAY", true);
                    cacheIntent.putExtra("fr.evdaro.quranmp3.extra.AUTOPLAY_INTENT", autoDownloadIntent);
                    startService(cacheIntent);
                }

                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }

            // Group 12 queues a plain download with autoplay off, through the bound cache service
            // when present, else with a DOWNLOAD intent.
            case 12:
            {
                if (playlist != null)
                {
                    final AudioItem item = playlist.getItem(trackIndex);

                    if ((item != null) && item.isCacheable() && !item.source.isLive())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.downloadItem(item.url);
                            return true;
                        }

                        final Intent cacheIntent = new Intent("fr.evdaro.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("fr.evdaro.quranmp3.extra.FROM_URI", item.url);
                        cacheIntent.putExtra("fr.evdaro.quranmp3.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                        return true;
                    }
                }

                return true;
            }

            // Group 13 cancels a download, and acts only while the cache service is bound.
            case 13:
            {
                if((playlist != null) && (audioCacheService != null))
                {
                    final AudioItem item = playlist.getItem(trackIndex);

                    if(item != null)
                    {
                        audioCacheService.cancelDownload(item.url);
                        return true;
                    }
                }

                return true;
            }

            // Groups 14 and 15 both play the track, like a tap on its row.
            case 14:
            case 15:
            {
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }

            // Groups 16 and 17 pause or stop, but only when the service is playing this playlist
            // and the track is playable; autoplay is switched off before the intent is sent.
            case 16:
            {
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(trackIndex))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }

                return true;
            }

            case 17:
            {
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(trackIndex))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    final Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }

                return true;
            }

            // Group 18 rewinds: if this playlist is playing, the player seeks to 0; in both cases
            // the stored progress for the track's URL is reset when the cache service is bound,
            // and the list redraws if anything was done.
            case 18:
            {
                if ((audioService != null) && (playlist != null))
                {
                    boolean handled = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(trackIndex))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUrl(trackIndex), 0);
                        }

                        handled = true;
                    }

                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUrl(trackIndex), 0);
                        handled = true;
                    }

                    if (handled)
                    {
                        final RecyclerView.Adapter trackList = recyclerView.getAdapter();

                        if (trackList != null)
                        {
                            trackList.notifyDataSetChanged();
                        }
                    }
                }

                return true;
            }

            // Group 19 deletes the cached copy, directly through the bound cache service or with a
            // DELETE intent otherwise.
            case 19:
            {
                if(playlist != null)
                {
                    final AudioItem item = playlist.getItem(trackIndex);

                    if(item != null)
                    {
                        if(audioCacheService != null)
                        {
                            audioCacheService.deleteItem(item.url);
                            return true;
                        }

                        final Intent deleteIntent = new Intent("fr.evdaro.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("fr.evdaro.quranmp3.extra.FROM_URI", item.url);
                        startService(deleteIntent);
                        return true;
                    }
                }

                return true;
            }

            default:
            {
                return super.onContextItemSelected(menuItem);
            }
        }

        // Reached when a group's feature flag is off or sharing found no item; the click is still
        // consumed.
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With showShareAction the share item appears in the toolbar when there is room; without
        // it the item is removed.
        if (showShareAction)
        {
            MenuItem menuItem = menu.findItem(R.id.share);

            if(menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

                if(menuItem != null)
                {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for refreshable playlists and its reference stored so the
        // spinner can be started or stopped; a spinner requested before the menu existed starts
        // now.
        if(needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);

            if(startProgressWhenReady)
            {
                startRefreshAnimation();
            }
        }

        else
        {
            // Null here makes startRefreshAnimation record a request instead of expanding a
            // removed item.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        boolean handled = false;

        // handled records whether this screen consumed the item; anything left unhandled goes to
        // the superclass.
        switch(menuItem.getItemId())
        {
            // Only shows a toast; the list isn't scrolled.
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.refresh:
            {
                // Refresh stores the list position first, then asks the manager to rebuild the
                // playlist; the result comes back as PLAYLIST_EXPANDED or ERROR.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            // The two shuffle items change the mode without a toast and leave handled false, so
            // the superclass also receives them.
            case R.id.shuffle_mode_on:
            {
                setPlaylistMode(ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
                break;
            }

            // Repeat choices from the menu apply only while a playlist exists.
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }

                break;
            }

            // Share prefers the service's current track: its title unless it is the no_track
            // placeholder, plus the URL for remote items. Without a loaded track it describes the
            // playlist's current item, and an empty result falls back to the generic listening_to
            // text.
            case R.id.share:
            {
                String trackText = "";

                if ((audioService != null) && (audioService.hasTrack()))
                {
                    String title = audioService.getTrackTitle();

                    if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track))))
                    {
                        trackText = getString(R.string.listening_to, title);
                    }

                    final AudioItem item = audioService.getCurrentItem();

                    if ((item != null) && (item.isRemote()))
                    {
                        if (trackText.length() > 0)
                        {
                            trackText += " ";
                        }

                        trackText += item.url;
                    }
                }

                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    AudioItem audioItem = playlist.getCurrent();
                    trackText = describeItem(audioItem);
                }

                if (trackText.length() == 0)
                {
                    trackText = getString(R.string.listening_to, AppUtils.getColorOrDefault(this, themeColor));
                }

                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackText);
                startActivity(intent);
                handled = true;
                break;
            }

            // Stop is sent to the service whichever playlist it is playing.
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }

                handled = true;
                break;
            }
        }

        if (!handled)
        {
            if(super.onOptionsItemSelected(menuItem))
            {
                return true;
            }

            else
            {
                return false;
            }
        }

        else
        {
            return true;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entries that match the persisted modes each time the menu is shown; a
        // repeat mode other than ONE_TRACK or ALL_TRACKS checks OFF.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null)
            {
                final int itemId = (getShuffleMode() == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = subMenu.findItem(itemId);
                if (menuItem != null) { menuItem.setChecked(true); }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);

        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null)
            {
                final RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;

                switch (repeatMode)
                {
                    case ONE_TRACK: itemId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: itemId = R.id.repeat_mode_all; break;
                    default: break;
                }

                menuItem = subMenu.findItem(itemId);
                if (menuItem != null) { menuItem.setChecked(true); }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes equal the sound type passed by requestStoragePermissionAndSet: 1 ringtone,
        // 2 notification, 3 alarm. A grant sets the pending track; a denial does nothing.
        switch (requestCode)
        {
            case 1:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case 2:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case 3:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending pair is cleared after every result, including codes passed to the
        // superclass, so a stale request can't be replayed.
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saves the list position and player state each time the activity leaves the foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // Records the first fully visible row; NO_POSITION, when no row is fully visible,
            // becomes 0. refreshList scrolls back to it.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }

            // getPreferences gives a file private to this activity, separate from the one getPrefs
            // uses for the modes.
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", index);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are stored before this method
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // On returning from a stopped state, an expandable playlist is refreshed from the manager:
        // an EXPANDED status triggers a new expansion, a SAVED one a load accepting files up to 24
        // hours old, and any other status leaves the playlist as it is.
        if (playlistExpandable)
        {
            AdHelper.reset();
            final PlaylistManagerStatus status = Audio38471_PlaylistManager.getStatus(this);

            if (status == PlaylistManagerStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }

            if (status == PlaylistManagerStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds once per start; serviceBindRequested keeps a second bind from starting before
        // onServiceConnected sets serviceBound. BIND_AUTO_CREATE creates the service if it isn't
        // running.
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            final Intent intent = new Intent("fr.evdaro.quranmp3.audio.action.START", null, this, AudioService.class);
            intent.putExtra("fr.evdaro.quranmp3.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        // State, now-playing text, position, track change and error broadcasts from the service
        // feed AudioServiceReceiver; registering only when the field is null keeps repeated starts
        // from registering twice.
        if (audioServiceReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("fr.evdaro.quranmp3.broadcast.STATE_CHANGED");
            filter.addAction("fr.evdaro.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("fr.evdaro.quranmp3.broadcast.POSITION_CHANGED");
            filter.addAction("fr.evdaro.quranmp3.broadcast.TRACK_CHANGED");
            filter.addAction("fr.evdaro.quranmp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("fr.evdaro.quranmp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("fr.evdaro.quranmp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Manager outcomes for loading, saving, expanding and errors go to
        // PlaylistManagerReceiver.
        if (playlistManagerReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("fr.evdaro.quranmp3.Audio38471.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("fr.evdaro.quranmp3.Audio38471.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("fr.evdaro.quranmp3.Audio38471.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("fr.evdaro.quranmp3.Audio38471.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("fr.evdaro.quranmp3.Audio38471.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Brings the controls in line with what the service already holds, or resets them while it
        // is unbound.
        refreshControls();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is handed to the manager for saving unless a save is already
        // under way.
        if (playlistExpandable && !Audio38471_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding resets both bind flags so the next onStart binds again.
        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if(playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so the next refresh looks them up again; a null trackTitleView
        // also makes refreshControls rewrite the title.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
        stopBlinking();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Tints the shuffle button with selectedColor while shuffling and unselectedColor otherwise;
     * only the sequential and default branches reset the icon drawable.
     */
    private void updateShuffleIndicator(ShuffleMode shuffle)
    {
        final ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);

        if(button != null)
        {
            int color;

            switch(shuffle)
            {
                case SHUFFLE:
                {
                    color = selectedColor;
                    break;
                }

                case SEQUENTIAL:
                {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = unselectedColor;
                    break;
                }

                default:
                {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shows the repeat-one icon for ONE_TRACK and the plain repeat icon otherwise; ONE_TRACK and
     * ALL_TRACKS get selectedColor and OFF gets unselectedColor. The setColorFilter after the
     * switch replaces any tint set inside it.
     */
    private void updateRepeatIndicator(RepeatMode repeat)
    {
        final ImageView view = (ImageView)findViewById(R.id.indicator_repeat);

        if(view != null)
        {
            int color;

            switch(repeat)
            {
                case OFF:
                {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = unselectedColor;
                    break;
                }

                case ALL_TRACKS:
                {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    color = selectedColor;
                    break;
                }

                case ONE_TRACK:
                {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = selectedColor;
                    break;
                }

                default:
                {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * True when the service is connected and isSamePlaylist says it holds the playlist shown here;
     * most service-driven UI updates are gated on this.
     */
    private boolean isPlayingThisPlaylist()
    {
        return ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
    }

    /**
     * Asks the cache service where a cached path lives and checks that the file exists; false
     * without the service or for a null or empty path.
     */
    private boolean isCachedFilePresent(String path)
    {
        return (audioCacheService != null) && (path != null) && (path.length() > 0)
                && new File(audioCacheService.getCachedFilePath(path)).exists();
    }

    // Hands a freshly loaded playlist to the service, keeping the track that is currently playing selected.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Nothing happens without a service or a new playlist, and a service holding no playlist
        // simply receives the new one.
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.checkConsistency();

                // In both receiver branches the activity's playlist already is newPlaylist when
                // this runs. When the service's playlist isn't equal to it, the new list must
                // still be the same playlist by identity, or the service keeps its own and this
                // method returns without handing anything over.
                if (!servicePlaylist.isEqualTo((Object)playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // The service's current index is trusted only if it points at the item the
                    // service is actually on; otherwise that item is looked up in the new list,
                    // first as an item and then by URL. Example: the service plays URL u, found at
                    // index 5 of the new list, so index becomes 5.
                    int index = servicePlaylist.getCurrentIndex();

                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null)
                        {
                            index = newPlaylist.indexOf(item);

                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUrl(item.url);
                            }
                        }

                        else
                        {
                            index = -1;
                        }
                    }

                    // An invalid index, such as -1 when the item is gone, leaves the new list's
                    // cursor unchanged.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes over the service's playback state before it is handed to the
                // service.
                newPlaylist.playerState = audioService.getState();
            }

            // startIndex is reset to 0 after each hand-over, as at the other places that call
            // setPlaylist.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Applies the mode to both the activity's and the service's playlist, shuffling when it turns
     * on. The service's list is reshuffled only when hasSameTracks says it differs from the
     * activity's list, or when there is no activity list; otherwise only its mode changes. The
     * choice is then persisted and an optional toast shown.
     */
    private void setPlaylistMode(ShuffleMode mode, String message)
    {
        if(playlist != null)
        {
            playlist.shuffleMode = mode;

            if(mode == ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService == null) ? null : audioService.getPlaylist();

        if(servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;

            if(mode == ShuffleMode.SHUFFLE)
            {
                if((playlist != null) ? (!servicePlaylist.hasSameTracks(playlist)) : true)
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();

        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if(editor != null)
            {
                // Stored by enum name; getShuffleMode reads it back with valueOf.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * Updates the service, the local playlist, the indicator and the stored REPEAT_MODE in that
     * order; a null or empty message shows no toast.
     */
    private void setRepeatMode(RepeatMode mode, String message)
    {
        if(audioService != null)
        {
            audioService.setRepeat(mode);
        }

        if(playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();

        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if(editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * One listener serves both buttons, so callers switch on the button id; the cancel listener
     * covers back presses and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Reuses one Toast so rapid messages replace the visible text instead of queueing; null or
     * empty text is ignored.
     */
    private void showToast(String msg)
    {
        if((msg != null) && (msg.length() > 0))
        {
            if(toast == null)
            {
                toast = Toast.makeText(Audio38471.this, "", Toast.LENGTH_SHORT);
            }

            if(toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat modes; any code opening the same name
     * shares it.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("fr.evdaro.quranmp3.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Before API 23 (M) WRITE_SETTINGS is granted at install, so this returns true; from M on the
     * user grants it in system settings and Settings.System.canWrite reports it.
     */
    private boolean canWriteSettings()
    {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            return true;
        }

        else
        {
            return Settings.System.canWrite(this);
        }
    }

    /**
     * A missing TelephonyManager counts as telephony present; only an explicit PHONE_TYPE_NONE
     * reports none.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * The stored enum name wins, defaulting to OFF. mode stays null only when getPrefs returns
     * null, and then the playlist, the service and finally OFF are tried in turn. A stored name
     * that isn't a RepeatMode makes valueOf throw IllegalArgumentException.
     */
    private RepeatMode getRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        RepeatMode mode = null;

        if(prefs != null)
        {
            String name = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            mode = RepeatMode.valueOf(name);
        }

        if(mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }

            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }

            else
            {
                mode = RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same lookup order as getRepeatMode, with SEQUENTIAL as the default.
     */
    private ShuffleMode getShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        ShuffleMode mode = null;

        if(prefs != null)
        {
            String name = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            mode = ShuffleMode.valueOf(name);
        }

        if(mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }

            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }

            else
            {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Expands the refresh item's action view as a spinner when the menu exists; otherwise it
     * records the wish in startProgressWhenReady, which onCreateOptionsMenu honours and
     * onSaveInstanceState keeps.
     */
    private void startRefreshAnimation()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }

        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the spinner if the item exists and cancels any deferred start.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Moves the playlist cursor, then plays only if the adapter has an item at that index and the
     * service reference is set; autoplay is switched off and the index is sent as TRACK_INDEX.
     */
    private void playTrack(int trackIndex)
    {
        if(playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        final AudioItem item = (adapter == null) ? null : (AudioItem)adapter.getItem(trackIndex);

        if(item != null)
        {
            if(audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("fr.evdaro.quranmp3.extra.TRACK_INDEX", trackIndex);
                startService(serviceIntent);

                // Nulling the title view makes refreshControls rewrite the title from the
                // service's new track.
                trackTitleView = null;

                // If the binding has dropped, rebinding with the same intent brings
                // refreshControls in through onServiceConnected; otherwise the controls refresh at
                // once.
                if(!serviceBound)
                {
                    serviceBindRequested = true;
                    bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
                }

                else
                {
                    refreshControls();
                }
            }
        }
    }

    /**
     * "Audio" lowercased plus "_event" gives "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Keys are RingtoneManager types: TYPE_RINGTONE is 1, TYPE_NOTIFICATION 2 and TYPE_ALARM 4, so
     * the alarm maps from 4, not 3. Any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        int resId;

        switch (type)
        {
            case 1: resId = R.string.ringtone; break;
            case 2: resId = R.string.notification_sound; break;
            case 4: resId = R.string.alarm_sound; break;
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * Builds the share text: the title with album, artist and year in parentheses, each left out
     * when empty, then a space and the URL for remote items; without a title the URL alone is
     * used. Example: title "T" with only artist "A" gives "T (A)". The result is wrapped in the
     * listening_to string, also for a null item.
     */
    private String describeItem(AudioItem item)
    {
        String infoString = "";

        if (item != null)
        {
            boolean hasTitle = (item.title != null) && (item.title.length() > 0);

            if (hasTitle)
            {
                  String album = item.album;
                  String artist = item.artist;
                  String year = item.year;

                  boolean hasAlbum = (album != null) && (album.length() > 0);
                  boolean hasArtist = (artist != null) && (artist.length() > 0);
                  boolean hasYear = (year != null) && (year.length() > 0);

                  String tmp = item.title;

                  if ((hasAlbum) || (hasArtist) || (hasYear))
                  {
                        tmp += " (";

                        // Album leads when present; artist follows it or leads itself, and year
                        // comes last, each separated by a comma and space.
                        if (hasAlbum)
                        {
                            tmp += album;

                            if (hasArtist)
                            {
                                tmp += ", " + artist;
                            }

                            if (hasYear)
                            {
                                tmp += ", " + year;
                            }
                        }

                        else if (hasArtist)
                        {
                            tmp += artist;

                            if (hasYear)
                            {
                                tmp += ", " + year;
                            }
                        }

                        else if (hasYear)
                        {
                            tmp += year;
                        }

                        tmp += ")";
                  }

                  infoString = tmp;

                  if (item.isRemote())
                  {
                      if (infoString.length() > 0)
                      {
                          infoString += " ";
                      }

                      infoString += item.url;
                  }
            }

            else
            {
                hasTitle = (item.url != null) && (item.url.length() > 0);

                if (hasTitle)
                {
                    infoString = item.url;
                }
            }
        }

        String message = getString(R.string.listening_to, infoString);
        return message;
    }

    /**
     * Records the text in statusText even when no title view exists, so saved state and
     * placeholder checks stay in step.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if(trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if(trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Looks the view up on first use and caches it; onStop doesn't clear this one.
     */
    private void setCurrentTime(String time)
    {
        if(currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if(currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time)
    {
        if(totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if(totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    /**
     * Reacts only to user drags. The service seeks only when it is playing this playlist, but the
     * time label follows the thumb whenever the service is connected.
     */
    private SeekBar.OnSeekBarChangeListener seekListen = new SeekBar.OnSeekBarChangeListener()
    {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
            if(fromUser)
            {
                if(audioService != null)
                {
                    if(isPlayingThisPlaylist())
                    {
                        audioService.seekTo(progress);
                    }

                    setCurrentTime(TimeFormatter.format(progress));
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar arg0)
        {
        }

        @Override
        public void onStopTrackingTouch(SeekBar arg0)
        {
        }

    };

    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder exposes the service object itself through serviceReference, so later
            // calls are plain method calls on it.
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            serviceBound = true;

            refreshControls();

            // A paused track of this playlist restarts the blinking time display.
            if((audioService != null) && isPlayingThisPlaylist())
            {
                if(audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (blinkTask != null)
                    {
                        blinkTask.start();
                    }
                }
            }

            // Use autoPlayTrack if provided, otherwise if autoPlayPending is set
            // and a playlist is loaded, start playing it here.

            if((playlist != null) && (audioService != null))
            {
                // If the service already holds a non-empty copy of this same playlist, the
                // activity adopts the service's object so both share one cursor and state, and the
                // adapter is pointed at it. A missing or empty service playlist is replaced by
                // this activity's; a different non-empty one is left alone.
                final Playlist servicePlaylist = audioService.getPlaylist();

                if((servicePlaylist != null) && (servicePlaylist.size() != 0))
                {
                    if(playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                        if(adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A launch-requested track takes priority over the generic autoplay, and the flags
                // are cleared once used so a later reconnect doesn't replay.
                if(autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }

                else if(autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are refreshed from the stored modes now that the service is connected.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only serviceBound is cleared and audioService keeps its value, so playTrack rebinds
            // on its next call.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfNotFound("Audio38471_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            boundTask = null;
        }
    };

    // Makes the current time flash while playback is paused.
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
    {
        // Each tick flips the time view between visible and invisible; nothing happens until the
        // view has been looked up.
        @Override
        public void run()
        {
            if(currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private void refreshControls()
    {
        // The seek bar is looked up on every call since onStop clears it; without it nothing here
        // runs.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if(seekBar != null)
        {
            // Active branch, taken when this playlist is in the service: the bar's max is the
            // track duration, and progress and times come from the service, with -1 shown as 0:00.
            if ((audioService != null) && (isPlayingThisPlaylist()))
            {
                seekBar.setEnabled(true);

                if(audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when the cached title view is null, statusText is
                    // null, or statusText is the no_track placeholder; a title set from a
                    // now-playing broadcast otherwise stays.
                    if((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track))))
                    {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int position = audioService.getPosition();
                    String pos = "0:00";

                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        pos = TimeFormatter.format(position);
                    }

                    else
                    {
                        seekBar.setProgress(0);
                        pos = "0:00";
                    }

                    setCurrentTime(pos);

                    int duration = audioService.getDuration();
                    pos = "0:00";

                    if (duration != -1)
                    {
                        pos = TimeFormatter.format(duration);
                    }

                    setTotalTime(pos);

                    // While playing, progressUpdater takes over the updates one second later.
                    if(audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }

                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(seekListen);
                updatePlayPauseButtons(audioService.isPlaying());
            }

            else
            {
                // Inactive branch, when the service plays something else or isn't connected: the
                // bar is disabled, times, title and buttons go back to their idle values, blinking
                // stops and the list redraws.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Reposts itself every 1000 ms while the service reports playing and stops as soon as it
     * doesn't, so pausing or stopping ends the loop; a position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if(audioService != null)
            {
                if(seekBar != null)
                {
                    int position = audioService.getPosition();
                    String currentTime = "0:00";

                    if(position != -1)
                    {
                        currentTime = TimeFormatter.format(position);
                    }

                    seekBar.setProgress(position);
                    setCurrentTime(currentTime);

                    if(audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Stops the timer and leaves the time visible; both steps are skipped while currentTimeView is
     * still null.
     */
    private void stopBlinking()
    {
        if(blinkTask != null)
        {
            if(currentTimeView != null)
            {
                blinkTask.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * When both buttons exist exactly one is visible: pause while playing this playlist, play
     * otherwise.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        final boolean show = playing && isPlayingThisPlaylist();

        if(playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if(playButton != null)
        {
            if(show)
            {
                playButton.setVisibility(View.GONE);
            }

            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if(pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if(pauseButton != null)
        {
            if(show)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }

            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * -1 means derive the accent from the toolbar theme's selected icon colour; if the theme id is
     * 0, selectedColor keeps its previous value. unselectedColor is then derived from
     * selectedColor through the theme, or equals it when there is no theme.
     */
    private void applyToolbarTheme(int accentColor)
    {
        if(accentColor == -1)
        {
            int themeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);

            if(themeId != 0)
            {
                accentColor = ThemeUtils.getSelectedIconColor(ThemeUtils.getStyledAttributes(this, themeId));
                selectedColor = accentColor;
            }
        }

        else
        {
            selectedColor = accentColor;
        }

        unselectedColor = selectedColor;
        int themeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);

        if(themeId != 0)
        {
            unselectedColor = ThemeUtils.getUnselectedIconColor(ThemeUtils.getStyledAttributes(this, themeId), selectedColor);
        }

        // Transport buttons and text take selectedColor; shuffle and repeat start with
        // unselectedColor until their indicator methods tint them for the actual mode.
        ImageView play = (ImageView)findViewById(R.id.play);

        if(play != null)
        {
            play.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView)findViewById(R.id.pause);

        if(pause != null)
        {
            pause.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);

        if(trackTitle != null)
        {
            trackTitle.setTextColor(selectedColor);
        }

        TextView currentTime = (TextView)findViewById(R.id.time_current);

        if(currentTime != null)
        {
            currentTime.setTextColor(selectedColor);
        }

        ImageView prev = (ImageView)findViewById(R.id.prev);

        if(prev != null)
        {
            prev.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView)findViewById(R.id.next);

        if(next != null)
        {
            next.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);

        if(shuffle != null)
        {
            shuffle.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);

        if(repeat != null)
        {
            repeat.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)findViewById(R.id.time_total);

        if(totalTime != null)
        {
            totalTime.setTextColor(selectedColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int accentColor)
    {
        // A swatch of -1 leaves the control bar's background unchanged; the accent is applied
        // either way.
        if(swatchColor != -1)
        {
            toolbarColor = swatchColor;
            final LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);

            if(controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(accentColor);
    }

    /**
     * Asks the manager to load the playlist JSON file, passing ms as the maximum acceptable age;
     * the result comes back as a local broadcast.
     */
    private void loadPlaylist(long ms)
    {
        Intent loadIntent = new Intent("fr.evdaro.quranmp3.Audio38471.PlaylistManager.action.LOAD", null, this, Audio38471_PlaylistManager.class);
        loadIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", "Audio38471_playlist.json");
        loadIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", ms);
        startService(loadIntent);
    }

    /**
     * The playlist is handed over through a static setter before the intent starts, since the
     * intent itself carries only the file name.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("fr.evdaro.quranmp3.Audio38471.PlaylistManager.action.SAVE", null, this, Audio38471_PlaylistManager.class);
        saveIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", "Audio38471_playlist.json");
        Audio38471_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Builds a playlist with the same cache name, modes and id as onCreate but without
     * withResources, parks it in the manager, and sends the resource array ids for the manager to
     * use. SAVE_AFTER_EXPANDING is set, and the PLAYLIST_EXPANDED handler, unlike PLAYLIST_LOADED,
     * doesn't call savePlaylist.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("fr.evdaro.quranmp3.Audio38471.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio38471_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.cacheName = "Audio38471/playlist_335788_62321_38471";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        Playlist thePlaylist = expander.build();

        Audio38471_PlaylistManager.setCurrentPlaylist(thePlaylist);

        expandIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio38471_track_files);
        expandIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio38471_track_titles);
        expandIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio38471_track_descriptions);
        expandIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio38471_track_types);
        expandIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", "Audio38471_playlist.json");
        expandIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        startRefreshAnimation();
    }

    private void refreshList()
    {
        if(recyclerView == null)
        {
            return;
        }

        // The adapter is created once and later only given the new playlist, so the list keeps its
        // adapter across reloads.
        if(recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio38471));
        }

        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if(adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls back to the row stored by savePlaybackState, or to the top when none was stored.
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null)
        {
            final int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }

        // Play a track if autoPlayTrack is >= 0, otherwise if autoPlayPending
        // is set, start playing now unless the service is playing a different
        // playlist.

        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // Playback starts only when the service isLoaded, or is paused on a different
                // playlist; a service paused on this same playlist is left alone. The launch
                // request is dropped either way.
                if ((audioService.isLoaded()) || ((audioService.isPaused()) && (!samePlaylist)))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }

            else
            {
                if (!autoPlayPending)
                {
                    return;
                }

                final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if ((audioService.isLoaded()) || ((audioService.isPaused()) && (!samePlaylist)))
                {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * Second stage of the set-as-sound flow: stores the request, then needs
     * WRITE_EXTERNAL_STORAGE. Without it, a rationale dialog or the system prompt appears with the
     * sound type as request code; with it, the sound is set at once and the pending pair cleared.
     */
    private void requestStoragePermissionAndSet(int type, int index)
    {
        pendingPermissionType = type;
        pendingPermissionIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    {
                                        pendingPermissionType = -1;
                                        pendingPermissionIndex = -1;
                                        break;
                                    }

                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        // Uses the pending type, as it stands when the user taps
                                        // OK, as the request code; onRequestPermissionsResult maps
                                        // it back to a sound type.
                                        ActivityCompat.requestPermissions(Audio38471.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                        break;
                                    }

                                    default:
                                    {
                                        pendingPermissionType = -1;
                                        pendingPermissionIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                            }
                        }
                );
            }

            else
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }

        else
        {
            // Sound types 1 to 3 become RingtoneManager constants; any other value does nothing.
            switch (type)
            {
                case 1: setAsSound(index, RingtoneManager.TYPE_RINGTONE); break;
                case 2: setAsSound(index, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: setAsSound(index, RingtoneManager.TYPE_ALARM); break;
                default: break;
            }

            pendingPermissionType = -1;
            pendingPermissionIndex = -1;
        }
    }

    /**
     * First stage: explains why WRITE_SETTINGS is needed. OK opens the system screen for this
     * package with request code 50, while cancel, back or any other button clears the pending
     * pair.
     */
    private void requestWriteSettingsPermission(int type, int index)
    {
        pendingPermissionType = type;
        pendingPermissionIndex = index;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                break;
                            }

                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:fr.evdaro.quranmp3"));
                                startActivityForResult(intent, 50);
                                break;
                            }

                            default:
                            {
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                }
        );
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
     * and telephony when setting a ringtone (type 1); each failure shows its own toast. The work
     * itself runs in SetRingtoneService with the item, the playlist folder and the type.
     */
    private void setAsSound(int trackIndex, int type)
    {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        final AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.source.isLive())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasTelephony() && (type == 1))
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("fr.evdaro.quranmp3.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("fr.evdaro.quranmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("fr.evdaro.quranmp3.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if(!"fr.evdaro.quranmp3.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "fr.evdaro.quranmp3.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the manager's results; actions are checked in turn and each handled branch returns.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            boolean updateService = true;

            if("fr.evdaro.quranmp3.Audio38471.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // updateService is decided against the playlist the activity held before this
                // load: it stays true only when the service exists and holds either no playlist or
                // that same one.
                if((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    updateService = false;
                }

                final RepeatMode repeatMode = getRepeatMode();
                final ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio38471_PlaylistManager.getCurrentPlaylist();

                // The loaded list replaces the activity's, takes the stored modes, is synced into
                // the service, shown and saved again; a null result changes nothing.
                if(loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();

                    if(updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshControls();

                    if((audioService != null) && isPlayingThisPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        if(blinkTask != null)
                        {
                            blinkTask.start();
                        }
                    }
                }

                return;
            }

            // Nothing could be loaded, so the playlist is built afresh by expansion.
            if("fr.evdaro.quranmp3.Audio38471.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
                return;
            }

            // Same as the load path without saving, and the refresh spinner stops even if no
            // playlist came back.
            if("fr.evdaro.quranmp3.Audio38471.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                if((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    updateService = false;
                }

                final RepeatMode repeatMode = getRepeatMode();
                final ShuffleMode shuffleMode = getShuffleMode();
                final Playlist expandedPlaylist = Audio38471_PlaylistManager.getCurrentPlaylist();

                if(expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if(updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
                return;
            }

            // Only ERROR with status ERROR_EXPANDING stops the spinner; a status name that isn't a
            // PlaylistManagerStatus makes valueOf throw.
            if(!"fr.evdaro.quranmp3.Audio38471.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "fr.evdaro.quranmp3.Audio38471.PlaylistManager.broadcast.ERROR".equals(action))
            {
                final String status = intent.getStringExtra("fr.evdaro.quranmp3.PlaylistManager.extra.STATUS");

                if(status != null)
                {
                    switch(PlaylistManagerStatus.valueOf(status))
                    {
                        case ERROR_EXPANDING:
                        {
                            stopRefreshAnimation();
                            break;
                        }

                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
        }
    }

    /**
     * Updates the controls from service broadcasts, ignoring every one of them while the service
     * isn't connected or plays some other playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if(!isPlayingThisPlaylist())
            {
                return;
            }

            if ("fr.evdaro.quranmp3.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("fr.evdaro.quranmp3.extra.STATE");
                intent.getIntExtra("fr.evdaro.quranmp3.extra.PLAYER_TYPE", 0);

                // Preparing shows the new title with pause visible and the time reset; Stopped
                // resets the bar and clears a real title; Playing does a full refresh, which
                // restarts the progress updates; Paused shows play and starts the blink. The list
                // redraws after any state change.
                switch (AudioService.PlaybackState.valueOf(stateName))
                {
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getTrackTitle());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if(seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    }

                    case Stopped:
                    {
                        if(seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if(seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    case Playing: {
                        refreshControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }

                    case Paused:
                    {
                        updatePlayPauseButtons(false);

                        if(blinkTask != null)
                        {
                            blinkTask.start();
                        }

                        break;
                    }

                    default:
                    {
                        break;
                    }
                }

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }

            else if("fr.evdaro.quranmp3.broadcast.POSITION_CHANGED".equals(action))
            {
                if(seekBar != null)
                {
                    int position = intent.getIntExtra("fr.evdaro.quranmp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }

            else if("fr.evdaro.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String msg = intent.getStringExtra("fr.evdaro.quranmp3.extra.NOW_PLAYING_TEXT");

                // Empty text shows the no_track placeholder; non-empty text is blanked while the
                // service is stopped and a real title is showing.
                if((msg != null) && (msg.length() != 0))
                {
                    if((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                    {
                        msg = "";
                    }
                }

                else
                {
                    msg = getString(R.string.no_track);
                }

                setTrackTitle(msg);
            }

            else if(!"fr.evdaro.quranmp3.broadcast.TRACK_CHANGED".equals(action)
                    && "fr.evdaro.quranmp3.broadcast.ERROR".equals(action))
            {
                // An error message, when present, replaces the title text.
                String message = intent.getStringExtra("fr.evdaro.quranmp3.extra.ERROR_MESSAGE");

                if(message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be assigned before execute; every step reads through this reference.
         */
        Audio38471 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist playlist = activity.playlist;
            boolean changed = false;

            // Work happens only with a playlist and the cache service; the returned flag says
            // whether any cache state changed, which decides the list redraw.
            if ((playlist != null) && (activity.audioCacheService != null))
            {
                boolean storageAvailable = CacheConditions.isStorageAvailable();
                boolean downloadAllowed = CacheConditions.isDownloadAllowed();

                // With the service connected the pass also syncs play states; currentItem is the
                // service's item only when it plays this playlist, and AudioItem.empty()
                // otherwise.
                if (activity.audioService != null)
                {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    // isCancelled is checked for each item so cancel(true) from onStop ends the
                    // loop early.
                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String url = item.url;
                            boolean isCurrent = item.isSame(currentItem);

                            if (activity.audioCacheService.hasItem(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                // A cached flag is cleared when storage is unavailable or the file
                                // is gone. A DOWNLOADED item not yet flagged becomes cached if its
                                // file exists, and drops back to NONE otherwise.
                                if (cacheItem.cached)
                                {
                                    if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.filePath)))
                                    {
                                        activity.audioCacheService.setCached(url, false);
                                        changed = true;
                                    }
                                }

                                else if (cacheItem.state == CacheItem.State.DOWNLOADED)
                                {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.filePath))
                                    {
                                        activity.audioCacheService.setCached(url, true);
                                    }

                                    else
                                    {
                                        activity.audioCacheService.setState(url, CacheItem.State.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.State state = cacheItem.state;

                                // QUEUED items start downloading when downloads are allowed; a
                                // PLAYING or STREAMING mark on any item other than the service's
                                // current one becomes STOPPED.
                                if (downloadAllowed && (state == CacheItem.State.QUEUED))
                                {
                                    if (item.isCacheable() && !item.source.isLive())
                                    {
                                        activity.audioCacheService.downloadItem(item.url);
                                    }
                                }

                                else if (((state == CacheItem.State.PLAYING) || (state == CacheItem.State.STREAMING)) && (!samePlaylist || !isCurrent))
                                {
                                    activity.audioCacheService.setState(url, CacheItem.State.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item gets STREAMING or PLAYING while playing and PAUSED
                            // while paused, and is left alone in any other player state.
                            if (samePlaylist && isCurrent)
                            {
                                CacheItem.State newState;

                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        newState = CacheItem.State.STREAMING;
                                    }

                                    else
                                    {
                                        newState = CacheItem.State.PLAYING;
                                    }
                                }

                                else
                                {
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }

                                    newState = CacheItem.State.PAUSED;
                                }

                                activity.audioCacheService.setState(url, newState);
                                changed = true;
                            }
                        }
                    }
                }

                else
                {
                    // Without the service only the cached flags are reconciled; continue skips
                    // items already consistent, so changed is set only when something was updated.
                    int count = activity.playlist.size();

                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String url = item.url;

                            if (activity.audioCacheService.hasItem(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                if (cacheItem.cached)
                                {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.filePath))
                                    {
                                        continue;
                                    }

                                    activity.audioCacheService.setCached(url, false);
                                }

                                else
                                {
                                    if (cacheItem.state != CacheItem.State.DOWNLOADED)
                                    {
                                        continue;
                                    }

                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.filePath))
                                    {
                                        activity.audioCacheService.setCached(url, true);
                                    }

                                    else
                                    {
                                        activity.audioCacheService.setState(url, CacheItem.State.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }

            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;

            // The list redraws only if the task wasn't cancelled and something changed.
            if (!isCancelled() && changed && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
