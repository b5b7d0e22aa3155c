/*
 * Runs a screen that plays a list of audio tracks through a bound background audio service, with a
 * RecyclerView playlist, a seek bar, play/pause/previous/next buttons and shuffle and repeat
 * toggles. onStart binds the service and registers three local broadcast receivers, and onStop
 * unbinds and unregisters them. The service's state broadcasts then drive the UI through
 * refreshPlayerUi and updatePlayButtons. The playlist is either built in place from resource
 * arrays or, when expandable, loaded or expanded by a playlist manager service that hands the
 * result back through a static pending slot and a broadcast. Context-menu actions set ringtones
 * after permission prompts, share a track, control cache downloads and show a track-info dialog
 * filled by background tasks, while shuffle and repeat choices persist in a named
 * SharedPreferences file.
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

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for every transport control, for playlist rows and for row context
 * menus, which is why refreshPlaylistAdapter passes this activity to the adapter three times.
 * Control ids are resolved in onClick, and context actions are encoded as menu group ids.
 */
public class Audio38355 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean sessionStarted = true;

    /**
     * Static, so one helper is shared by every instance of this activity; only isParentReachable
     * consults it here.
     */
    private static ActivityHelper activityHelper = new ActivityHelper();

    /**
     * -1 means the colour has not been resolved yet; onCreate fills it once from
     * AppUtils.defaultColor, and the share actions use it to build a fallback message.
     */
    int defaultColor = -1;

    // Variables for permissions handling
    private int pendingPermissionCode = -1;
    /**
     * Both values stay -1 while no ringtone request is in flight. The codes 1, 2 and 3 stand for
     * ringtone, notification sound and alarm in requestStoragePermissionThenSet and
     * onRequestPermissionsResult, and they are also reused as the permission request codes.
     */
    private int pendingTrackIndex = -1;

    /**
     * Reloaded from PodcastPreferences on every onStart, so a change made on another screen is
     * picked up when this one becomes visible again.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is created lazily by showToast and then reused; each new message replaces the text
     * on that same object.
     */
    private Toast toast = null;

    /**
     * Stays -1 until onCreate reads the default display's rotation.
     */
    private int rotation = -1;

    /**
     * Colour for the play, pause, previous and next icons and the time and title texts;
     * applyToolbarTheme replaces this starting value at the end of onCreate.
     */
    private int accentColor = 0xdfffffff;

    /**
     * Tint for the shuffle and repeat icons in their inactive state; applyToolbarTheme derives it
     * from accentColor, blended with the toolbar theme colour when that theme attribute resolves.
     */
    private int tintColor = 0xdfffffff;

    // Flag indicating whether we have called bind on the service.
    private boolean serviceBound = false;
    /**
     * Set before bindService and cleared in onStop, so a second bind is not issued in the gap
     * before onServiceConnected sets serviceBound.
     */
    private boolean bindingStarted = false;

    /**
     * These five flags decide which context-menu entries onItemContextMenu adds, whether
     * onContextItemSelected acts on them, and whether the share option is pinned to the toolbar.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareAsAction = true;

    /**
     * Toggled by the blinker runnable on every tick, so the current-time text alternates between
     * visible and invisible.
     */
    private boolean blinkVisible = false;

    /**
     * The list shown in the RecyclerView. onServiceConnected can swap it for the service's own
     * instance when both describe the same list, and the playlist manager receiver replaces it
     * with the list it loads or expands.
     */
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheHandle cacheHandle;

    /**
     * Created on the thread that constructs the activity; dialog work is posted through it from
     * the track-info callbacks and from error paths.
     */
    private final Handler handler = new Handler();

    /**
     * Assigned in onCreate, before onStart registers the three receivers with it.
     */
    private LocalBroadcastManager localBroadcast;

    /**
     * Obtained from the binder in onServiceConnected and kept after onStop unbinds; only onDestroy
     * sets it back to null.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;

    /**
     * Dereferenced without null checks in many methods, so the layout set by setContentView has to
     * contain R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Concatenates and lower-cases the name, so it always returns "audio_event".
     */
    private static String getEventName() {
        return ("Audio" + "_event").toLowerCase();
    }

    /**
     * Delegates to the shared helper with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    /**
     * Each receiver is created and registered in onStart, then unregistered and set to null in
     * onStop; null therefore means the receiver is not registered.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Background pass that brings cache-service item states in line with the files on disk and
     * with what the audio service is playing. It reports through its Boolean result whether any
     * item changed, and onPostExecute uses that to repaint the list. Every access goes through the
     * activity field, which doInBackground dereferences without a null check, so the field must be
     * set before execute.
     */
    final class CacheUpdateTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            // Taken into a local once, so the rest of the pass reads the activity through one
            // reference.
            Audio38355 activity = this.activity;
            boolean itemInfoChanged = false;

            // Both a playlist and a connected cache service are needed; without either the pass
            // changes nothing and returns false.
            if (activity.playlist != null && activity.cacheService != null) {
                // Both policy values are read once per pass, so every item in the loop is judged
                // against the same settings.
                boolean keepCached = CachePolicy.keepCached();
                boolean autoDownload = CachePolicy.autoDownload();
                int i;
                int count;

                // With a connected audio service the loop also reconciles play states for the
                // track now playing. Without one, the second loop below only reconciles pinned and
                // downloaded items.
                if (activity.audioService != null) {
                    // same is true only when the service plays this very list. When it plays
                    // another list, AudioItem.empty() is compared instead of the service's current
                    // item.
                    boolean same = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem now = same ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    for (i = 0, count = activity.playlist.size(); i < count; ++i) {
                        // Checked on every item so that cancel(true) from onStop ends a long list
                        // early; the partial result is still returned.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String key = item.uri;
                            boolean match = item.isSameTrack(now);

                            // Only items the cache service already tracks are reconciled;
                            // untracked items skip straight to the play-state check further down.
                            if (activity.cacheService.isTracked(key)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(key);

                                // Only consider pinned items
                                if (cacheItem.pinned) {
                                    // A pinned item is unpinned when the policy no longer keeps
                                    // cached files, when it has no file path, or when its file is
                                    // missing. For example, a pinned item whose path is "" is
                                    // unpinned even if keepCached is true.
                                    if (keepCached == false || (activity.cacheService == null || cacheItem.filePath == null || cacheItem.filePath.length() <= 0) ||
                                            !(new File(activity.cacheService.getFilePath(cacheItem.filePath)).exists())) {
                                        activity.cacheService.setItemFlag(key, false);
                                        itemInfoChanged = true;
                                    }
                                } else {
                                    // Only consider downloaded items
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        // If keeping cached files
                                        if (keepCached != false && (activity.cacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0) &&
                                                (new File(activity.cacheService.getFilePath(cacheItem.filePath)).exists())) {
                                            // An unpinned item in the DOWNLOADED state is pinned
                                            // when its file is kept and still exists. Otherwise
                                            // its state is reset to NONE. In both cases the list
                                            // is marked as changed.
                                            activity.cacheService.setItemFlag(key, true);
                                        } else {
                                            activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                        }
                                        itemInfoChanged = true;
                                    }
                                }

                                // Get item state
                                CacheItem.CacheState oldState = cacheItem.state;

                                // Handle auto-download
                                if (autoDownload != false && oldState == CacheItem.CacheState.QUEUED) {
                                    // Queued items are downloaded only when auto-download is on,
                                    // the item allows downloading and its source is not live; a
                                    // live queued item stays queued.
                                    if (item.isDownloadable() && item.source.isLive() == false) {
                                        // Start download
                                        activity.cacheService.downloadItem(item.uri);
                                    }
                                } else if ((oldState == CacheItem.CacheState.PLAYING ||
                                        oldState == CacheItem.CacheState.STREAMING) && (same == false || match == false)) {
                                    // Not the current item of the active playlist
                                    activity.cacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                    // An item left in PLAYING or STREAMING is set to STOPPED
                                    // unless it is the current track of the list the service is
                                    // playing, so only one row shows as active.
                                    itemInfoChanged = true;
                                }
                            }

                            // For the current track of the active list, the state mirrors the
                            // service: STREAMING or PLAYING while it plays, PAUSED while it is
                            // paused, and no change in any other state. These writes happen even
                            // for keys the cache service was not yet tracking.
                            if (same && match) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
                                    }
                                    itemInfoChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                                    itemInfoChanged = true;
                                } // We do not update the state in all other cases.
                            }
                        }
                    }
                } else {
                    // Same pinned and downloaded reconciliation as above, without the play-state
                    // steps, because no audio service is connected.
                    for (i = 0, count = activity.playlist.size(); i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String key = item.uri;

                            if (activity.cacheService.isTracked(key)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(key);

                                // Only consider pinned items
                                if (cacheItem.pinned) {
                                    if (keepCached == false || (activity.cacheService == null || cacheItem.filePath == null || cacheItem.filePath.length() <= 0) ||
                                            !(new File(activity.cacheService.getFilePath(cacheItem.filePath)).exists())) {
                                        activity.cacheService.setItemFlag(key, false);
                                        itemInfoChanged = true;
                                    }
                                } else {
                                    // Only consider downloaded items
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        // If keeping cached files
                                        if (keepCached != false && (activity.cacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0) &&
                                                (new File(activity.cacheService.getFilePath(cacheItem.filePath)).exists())) {
                                            activity.cacheService.setItemFlag(key, true);
                                        } else {
                                            activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                        }
                                        itemInfoChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }

            // Boxed so it can pass through the untyped AsyncTask result into onPostExecute.
            return new Boolean(itemInfoChanged);
        }

        @Override
        protected void onPostExecute(Object result) {
            Audio38355 activity = this.activity;
            Boolean changed = (Boolean) result;

            // The adapter is repainted only when the task was not cancelled, something changed and
            // the list view still exists.
            if (isCancelled() == false && changed.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * The activity the task reads and writes through; it is dereferenced without a null check
         * in both doInBackground and onPostExecute.
         */
        Audio38355 activity;
    }

    /**
     * Cancelled with interruption and cleared in onStop.
     */
    private CacheUpdateTask cacheTask;

    /**
     * Set to true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean configChanging = false;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Reads the parent activity class names from a string-array resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio38355_activity_title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtained before onStart, which registers the three receivers with this manager.
        localBroadcast = LocalBroadcastManager.getInstance(this);

        // Call base to set title
        this.setToolbarTitle(R.string.Audio38355_activity_title);

        // Get prototype views
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        // The stub is inflated with the music_controls layout. setInflatedId(View.NO_ID) lets the
        // inflated root keep whatever id that layout gives it, and if inflation yields nothing the
        // stub is hidden.
        if (stub != null) {
            // Set inflation information
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            // Inflate the layout; hide the stub if nothing was inflated
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are looked up only when not yet cached, the same lazy pattern
        // updatePlayButtons uses.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        // Previous, next, shuffle and repeat all share this activity as their listener, and
        // onClick tells them apart by view id.
        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton) this.findViewById(R.id.indicator_shuffle);

        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton) this.findViewById(R.id.indicator_repeat);

        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);

        // use a linear layout manager
        this.recyclerView.setHasFixedSize(true);
        // layoutManager is kept in a field because savePlaybackState reads the first fully visible
        // row from it and refreshPlaylistAdapter scrolls it back.
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // Resolved only once; later calls keep the colour already stored.
        if (this.defaultColor == -1) {
            this.defaultColor = AppUtils.defaultColor(this);
        }

        // This local also becomes true when a track-info fetch was pending at save time. The
        // expandable branch below then asks for a playlist with a maximum age of 0 instead of one
        // up to a day old.
        boolean showingTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // Keys read here must match the keys written in onSaveInstanceState, including
            // "LastBad7Html" and "GettingTrackInfo".
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // A restored pendingItem means the spinner dialog was open when the activity was
            // saved.
            if (this.pendingItem != null) {
                // Track info is still being fetched
                showingTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The last title text is restored and shown at once, so the player bar is not blank
            // before the service connects.
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            // These three flags let the menu restart the refresh spinner and keep or hide the
            // refresh action after recreation.
            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();

        // Read only on a fresh start, so a recreated activity does not replay the launch request.
        // -1 means no track; onServiceConnected or refreshPlaylistAdapter consume the index and
        // reset it to -1.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared on every creation; only refreshPlaylistAdapter and onServiceConnected read it.
        pendingRefresh = false;

        // Three cases. If the manager has no list yet and the resources are expandable, the saved
        // list is loaded through the service. If they are not expandable, the list is built here
        // from resource arrays. If the manager already holds a list, only the flags are recomputed
        // and a running expansion's spinner is resumed.
        if (Audio38355_PlaylistManager.isLoaded(this) == false) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio38355_track_types, R.array.Audio38355_track_files);

            if (this.playlistExpandable) {
                // Turn on refresh icon
                this.needRefreshAction = true;

                // Load pre-existing playlist; accept one up to a day old unless track info is pending
                long maxAgeMillis = this.showingTrackInfo == false && showingTrackInfo == false ? 86400000L : 0L;
                // 24 × 60 × 60 × 1000 = 86400000 ms. The limit travels to the manager as the
                // MAX_AGE_MILLISECS extra, and the answer arrives as a PLAYLIST_LOADED or
                // PLAYLIST_NOT_LOADED broadcast.
                loadPlaylistService(maxAgeMillis);
            } else {
                // Builds the list in place from the file, title, description and type arrays, with
                // shuffle and repeat taken from preferences. The key, source and owner match those
                // set in expandPlaylist, so both paths label their lists the same way.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio38355/playlist_335788_62321_38355";
                expander = expander.withResources(
                        this,
                        R.array.Audio38355_track_files,
                        R.array.Audio38355_track_titles,
                        R.array.Audio38355_track_descriptions,
                        R.array.Audio38355_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = this.getPlaylistMode();
                expander.repeatMode = this.getRepeatMode();
                expander.owner = this.getClass().getName();
                playlist = expander.create();

                // Binds the new list to the RecyclerView and restores the saved scroll position.
                this.refreshPlaylistAdapter();
            }
        } else {
            // On a fresh start the expandable flag is recomputed; after recreation the value
            // restored from the bundle is kept.
            if (savedInstanceState == null) {
                // We need to know if the playlist was expandable
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio38355_track_types, R.array.Audio38355_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // A running expansion will still broadcast PLAYLIST_EXPANDED to the receiver
            // registered in onStart, so the spinner is restarted to cover the wait.
            if (Audio38355_PlaylistManager.isExpanding(this)) {
                // We need to start the refresh spinner to continue waiting for the broadcast
                this.startRefreshSpinner();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

        AdManager.attach(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) this.getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            // Stores the display rotation observed at creation.
            this.rotation = display.getRotation();
        }

        // -1 asks applyToolbarTheme to derive the accent colour from the toolbar theme attribute.
        this.applyToolbarTheme(-1);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        // Pausing saves the list scroll position and the playback state. The configChanging flag
        // is cleared here and is set again only when a configuration change retains state.
        super.onPause();
        this.savePlaybackState();
        this.configChanging = false;
    }

    /**
     * Writes to this activity's own preferences file (getPreferences), not the audio preferences
     * file. It stores the first fully visible row as listIndex, plus the playback state name and
     * current index when a playlist exists; commit writes synchronously.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example on an empty list, and that is stored as 0.
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();

                if (edit != null) {
                    // Save sub-list value
                    edit.putInt("listIndex", index);

                    // Save player state
                    if (this.playlist != null) {
                        // The state is stored by enum name so it can be read back with valueOf.
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.currentIndex());
                    }

                    // Commit and close
                    edit.commit();
                    edit = null;
                }

                prefs = null;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * On API 23 and later, modifying system ringtones needs the user-granted WRITE_SETTINGS access
     * that Settings.System.canWrite reports; earlier versions are treated as always allowed.
     */
    private boolean canWriteSettings() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE, as on devices
     * without a phone radio. A missing manager counts as telephony being present.
     */
    private boolean hasTelephony() {
        TelephonyManager tel = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

        return tel == null  ||  tel.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

            // Saves under the same keys onCreate reads back. The pending item is stored only while
            // a track-info fetch is running.
            if (this.pendingItem != null) {
                outState.putParcelable("GettingTrackInfo", this.pendingItem);
            }

            outState.putString("LastBad7Html", this.lastBadHtml);

            outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

            // The scroll position is read from the live dialog view only while the dialog is
            // showing; otherwise the previously stored value is not written.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                View sv = this.trackInfoView.findViewById(R.id.scrollview);

                if (sv != null) {
                    this.trackInfoScrollY = sv.getScrollY();
                    outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
                }
            }

            outState.putString("TrackInfoTitle", this.trackInfoTitle);
            outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
            outState.putString("TrackInfoArtist", this.trackInfoArtist);
            outState.putString("TrackInfoYear", this.trackInfoYear);
            outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
            outState.putString("TrackInfoDescription", this.trackInfoDescription);

            outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
            outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
            outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

            outState.putString("StatusText", this.statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // We are configuration changing
        this.configChanging = true;
        // Marks that the activity is being recreated for a configuration change, then returns
        // whatever the base class retains.
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * True only with a connected service, a local list, and a service list that isSameAs accepts
     * as this one; transport actions, the seek bar and every state broadcast are gated on this.
     */
    private boolean isPlaylistActive() {
        // If our service is not null, and we have a valid playlist
        return this.audioService != null && this.playlist != null &&

                // And if our playlist is the service playlist
                this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    private void resetBlinker() {
        // Refresh blinker
        if (this.blinker != null && this.currentTimeView != null) {
            // Restarts the blink cycle and makes the time text visible at once, so the cycle does
            // not begin in the hidden phase.
            this.blinker.start();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Updates title for player state
    private String statusText;

    /**
     * The text is kept in statusText so onSaveInstanceState can restore it and refreshPlayerUi can
     * tell whether the "no track" text is shown. onStop nulls titleView, so the view is looked up
     * again after a restart.
     */
    private void setTrackTitle(String text) {
        // Save text for re-start
        this.statusText = text;

        // Try to get the view
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }

        // Set the text
        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
		// Try to get the view
		if (this.currentTimeView == null) {
            // Looked up lazily because the view lives in the layout inflated from the
            // music_controls stub.
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
		
		// Set the text
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(text);
        }		
	}

    private void setTotalTimeText(String text) {
		// Try to get the view
		if (this.totalTimeView == null) {
            // Same lazy lookup as the current-time view.
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
		
		// Set the text
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(text);
        }
	}

    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Nulled in onStop and fetched again by refreshPlayerUi, so code outside that method checks it
     * for null before use.
     */
    private SeekBar seekBar;

    /**
     * Each tick applies the current blinkVisible value to the time text and then flips it, so
     * consecutive ticks alternate visible and invisible. The tick interval is up to Blinker.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                // Set visibility according to current visible state
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);

                // Flip state for next time
                blinkVisible = !blinkVisible;
            }
        }
    });

	/**
	 * Moves the seek bar and time text to the service position. A position of -1 shows "0:00". The
	 * runnable reposts itself every 1000 ms only while the service is playing, so the loop ends by
	 * itself on pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null) {
                if (seekBar != null) {
                    // Update progress bar
                    int positionMs = audioService.getPosition();

                    if (positionMs != -1) {
                        seekBar.setProgress(positionMs);
                        setCurrentTimeText(TimeFormatter.format(positionMs));
                    } else {
                        seekBar.setProgress(positionMs);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
			}
		}
	};

    @Override
    protected void onStart() {
        super.onStart();

        // Read again on each start so preference changes made elsewhere apply.
        this.playerType = PodcastPreferences.getPlayerType(this);

            // Make sure not already bound to the service
            if (this.serviceBound == false && bindingStarted == false) {
                // Marked before bindService, so a second onStart arriving before
                // onServiceConnected cannot bind twice.
                this.bindingStarted = true;

                // Bind to the service
                Intent intent = new Intent("fr.evdaro.quranmp3.audio.action.START", null, Audio38355.this, AudioService.class);

                intent.putExtra("fr.evdaro.quranmp3.extra.PLAYER_TYPE", 0);
                // BIND_AUTO_CREATE starts the service if it is not already running; the connection
                // callback fires asynchronously.
                this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);            }

        // Create an IntentFilter
        if (this.audioReceiver == null) {
            // The five actions here must match the action strings tested in AudioServiceReceiver;
            // a new service broadcast needs an entry in both places.
            IntentFilter intFilter = new IntentFilter("fr.evdaro.quranmp3.broadcast.STATE_CHANGED");
            intFilter.addAction("fr.evdaro.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intFilter.addAction("fr.evdaro.quranmp3.broadcast.POSITION_CHANGED");
            intFilter.addAction("fr.evdaro.quranmp3.broadcast.TRACK_CHANGED");
            intFilter.addAction("fr.evdaro.quranmp3.broadcast.ERROR");
            intFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                localBroadcast.registerReceiver(this.audioReceiver, intFilter);
            }
        }

        // Create an IntentFilter
        if (this.ringtoneReceiver == null) {
            // Covers the two outcomes SetRingtoneService reports after setRingtoneFromTrack starts
            // it.
            IntentFilter intFilter = new IntentFilter("fr.evdaro.quranmp3.SetRingtoneService.RINGTONE_SET");

            intFilter.addAction("fr.evdaro.quranmp3.SetRingtoneService.ERROR");
            intFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                localBroadcast.registerReceiver(this.ringtoneReceiver, intFilter);
            }
        }

        // Create an IntentFilter
        if (this.playlistReceiver == null) {
            // Covers every reply the playlist manager sends to the load, save and expand requests
            // this activity issues.
            IntentFilter intFilter = new IntentFilter("fr.evdaro.quranmp3.Audio38355.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intFilter.addAction("fr.evdaro.quranmp3.Audio38355.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intFilter.addAction("fr.evdaro.quranmp3.Audio38355.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intFilter.addAction("fr.evdaro.quranmp3.Audio38355.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intFilter.addAction("fr.evdaro.quranmp3.Audio38355.PlaylistManager.broadcast.ERROR");
            intFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                localBroadcast.registerReceiver(this.playlistReceiver, intFilter);
            }
        }

            // Update UI
            this.refreshPlayerUi();

    }

    /**
     * Updates the UI from the AudioService
     */
    private void refreshPlayerUi() {
        // Get the seek bar
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);

        // There are three outcomes. If this list is active and the service is ready, the bar takes
        // the service duration, the position and the title. If it is active but not ready, the
        // progress goes to 0. If it is inactive, the bar is disabled, both times show "0:00", the
        // title shows the "no track" text and the list is repainted.
        if (this.seekBar != null) {
            // If an audio service is active
            if (this.audioService != null && this.isPlaylistActive()) {
                // Make sure seekBar is enabled
                this.seekBar.setEnabled(true);

                // Make sure we are not stopped
                if (this.audioService.isReady()) {
                    // The seek bar's range is the track duration in milliseconds, so progress
                    // values map directly to positions passed to seekTo.
                    this.seekBar.setMax(this.audioService.getDuration());

                    // Set the title if none is shown yet
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        // The service title replaces the shown text only when nothing is shown yet
                        // or the "no track" text is shown, so an error message set by the receiver
                        // stays visible.
                        this.setTrackTitle(this.audioService.getTitle());
                    }

                    // Update progress bar
                    int positionMs = this.audioService.getPosition();
                    String currentText = null;

                    // The service reports -1 when it has no position, which is displayed as zero.
                    if (positionMs != -1) {
                        this.seekBar.setProgress(positionMs);
                        currentText = TimeFormatter.format(positionMs);
                    } else {
                        // Set position to '0'
                        this.seekBar.setProgress(0);
                        currentText = "0:00";
                    }

                    // Set current time text
                    this.setCurrentTimeText(currentText);

                    // Set duration text
                    positionMs = this.audioService.getDuration();
                    String totalText = null;

                    // The same -1 rule applies to the duration; for example a duration of -1 shows
                    // a total of "0:00".
                    if (positionMs != -1) {
                        totalText = TimeFormatter.format(positionMs);
                    } else {
                        totalText = "0:00";
                    }

                    // Set total time text
                    this.setTotalTimeText(totalText);

                    // Start progress monitor, if we are playing
                    if (this.audioService.isPlaying()) {
                        // The first progress tick comes one second later; progressUpdater then
                        // keeps rescheduling itself while playback lasts.
                        this.seekBar.postDelayed(this.progressUpdater, 1000);
                    }
                } else {
                    // A service that is not ready shows zero progress but keeps the bar enabled.
                    this.seekBar.setProgress(0);
                }

                // Update our seekbar listener
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user react. The service seeks only when this list is
                        // the active one, but the time text follows the thumb either way.
                        if (fromUser && audioService != null) {
                            // Only seek if we are playing the current list
                            if (Audio38355.this.isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }

                            // Update current time text
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    };
                });

                // Update buttons
                this.updatePlayButtons(this.audioService.isPlaying());
            } else {
                // Disable seekBar
                this.seekBar.setEnabled(false);
                // The bar is emptied as well as disabled, so a stale position from another list
                // does not linger.
                this.seekBar.setProgress(0);

                // Update buttons
                this.updatePlayButtons(false);

                // Set text in background view
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");

                // Show the '(No Track)' text
                this.setTrackTitle(this.getString(R.string.no_track));

                // Refresh blinker
                this.resetBlinker();

                // Refresh playlist UI because we changed playlists
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                // Repainted because row states depend on whether this list is the service's active
                // list.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected void onStop() {
        // Stopping saves the playlist, cancels the cache pass, unbinds the audio service,
        // unregisters all three receivers and drops cached views, in that order. onStart redoes
        // the binding and the registration.
        super.onStop();

        // Save the playlist unless the playlist manager says otherwise
        if (this.playlistExpandable && !Audio38355_PlaylistManager.isSaving(this)) {
            // Skipped while the manager is already saving, so two SAVE requests for the same file
            // are not queued.
            this.savePlaylist();
        }

        if (this.cacheTask != null) {
            // cancel(true) interrupts the background pass, and onPostExecute is then not called
            // for it.
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

            // If our service is bound
            if (this.serviceBound) {
                // Always unbind when stopped
                this.unbindService(this.audioConnection);
                // Both flags are cleared so the next onStart binds again. The audioService
                // reference itself is kept until onDestroy.
                this.serviceBound = false;
                this.bindingStarted = false;
            }

        // Release audio receiver
        if (this.audioReceiver != null) {
            // Remove the receiver (we create a new one in onStart)
            this.localBroadcast.unregisterReceiver(this.audioReceiver);

            // Removed here because onStart creates and registers a fresh receiver on the next
            // start.
            this.audioReceiver = null;
        }

        // Release ringtone receiver
        if (this.ringtoneReceiver != null) {
            // Remove the receiver (we create a new one in onStart)
            this.localBroadcast.unregisterReceiver(this.ringtoneReceiver);

            this.ringtoneReceiver = null;
        }

        // Release playlist receiver
        if (this.playlistReceiver != null) {
            // Remove the receiver (we create a new one in onStart)
            this.localBroadcast.unregisterReceiver(this.playlistReceiver);

            this.playlistReceiver = null;
        }

        // Release shared references
        this.titleView = null;
        // Both views are looked up again lazily, by setTrackTitle and refreshPlayerUi.
        this.seekBar = null;

        // Clear playlist refresh animation
        this.stopRefreshSpinner();
    }

    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Runs asynchronously after bindService. It refreshes the UI and then reconciles lists.
        // When the service already holds a non-empty list that isSameAs this one, the service's
        // instance is adopted so both sides share one object. When the service has no list or an
        // empty one, this list is handed to it. Finally a pending auto-play or refresh request is
        // honoured.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Get the service instance from the binder
            ServiceBinder b = (ServiceBinder) binder;
            // The binder is expected to be the ServiceBinder type; service.get() yields the
            // service instance.
            audioService = (AudioService) b.service.get();
            serviceBound = true;

            // Update playerUi
            refreshPlayerUi();

            // Update playback buttons
			if (audioService != null && isPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				// Stop blinker
				if (blinker != null) {
					// A paused service keeps the time text steady instead of blinking.
					blinker.stop();
				}
			}

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A non-empty service list that is not the same as this one is left alone; the
                // service keeps playing its own list.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Use the playlist from the service
                        playlist = servicePlaylist;

                        // startIndex is reset to 0 and auto-play turned off, so handing over the
                        // list does not start playback by itself.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // Set list in adapter
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Set playlist and start index
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // Auto-play track
                if (autoPlayTrack >= 0) {
                    Audio38355.this.playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                } else if (pendingRefresh != false) {
                    Audio38355.this.playTrack(0);
                    pendingRefresh = false;
                }
            }

            // Update shuffle icon
            Audio38355.this.updateShuffleIcon(Audio38355.this.getPlaylistMode());

            // Update repeat icon
            Audio38355.this.updateRepeatIcon(Audio38355.this.getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; the service reference stays until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The cache file names are set as soon as the service connects, before any cache call
            // from this activity.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheServiceBound = true;
            cacheService.setCacheFilename("audio_cache.dat");
            cacheService.setPlaylistCacheFilename("Audio38355_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // The cache handle is dropped on disconnect.
            cacheHandle = null;
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestWriteSettingsThenSet uses for the system settings screen.
        // On return, if writing is now allowed and a request is still pending, the flow continues
        // with the storage permission step; otherwise the pending request is discarded.
        if (requestCode == 50) {    // Write Settings request result
            // Are we able to write settings?
            if (this.canWriteSettings()) {
                // Do we have pending values?
                if (this.pendingPermissionCode != -1 && this.pendingTrackIndex != -1) {
                    // Request storage prompt
                    this.requestStoragePermissionThenSet(this.pendingPermissionCode, this.pendingTrackIndex);
                }
            } else {
                // Clear pending actions
                this.pendingPermissionCode = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Records the pending request, then branches three ways. Without the permission and with a
     * rationale due, the user confirms first. Without the permission and no rationale due, the
     * system prompt appears directly. With the permission already granted, the ringtone is set at
     * once. The prompt answers arrive in onRequestPermissionsResult under the same code 1, 2 or 3.
     */
    private void requestStoragePermissionThenSet(int requestCode, int trackIndex) {
        this.pendingPermissionCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // We do  not have permission. Should We show rationale?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // User has previously rejected the request. Must show rationale first.
                DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored pendingPermissionCode, which equals requestCode,
                                // so the result maps back to the right ringtone type.
                                ActivityCompat.requestPermissions(Audio38355.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Reset pending values
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Reset pending values
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                String message = Audio38355.this.getString(R.string.file_save_permission_request);

                Audio38355.this.showConfirmDialog(message, buttonListener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Already granted: the code 1, 2 or 3 picks the RingtoneManager type, and any other
            // code does nothing before the pending values are cleared.
            switch (requestCode) {
                case 1:     // Ringtone
                    Audio38355.this.setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:     // Notification Sound
                    Audio38355.this.setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:     // Alarm
                    Audio38355.this.setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Reset pending values
            this.pendingPermissionCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Only the first grant result is checked, since each request asks for one permission. The
     * pending values are cleared afterwards for every code, including codes passed on to the base
     * class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:     // Ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromTrack(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:     // Notification Sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromTrack(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:     // Alarm
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromTrack(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Reset pending values
        this.pendingPermissionCode = -1;
        this.pendingTrackIndex = -1;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
        // Display prompt
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        // The same listener serves both buttons and tells them apart by the which argument;
        // dismissing the dialog with back goes to the cancel listener instead.
        builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pause button shows only while playing and only when this list is the service's active
     * list; exactly one of the two buttons is visible after any call.
     */
    private void updatePlayButtons(boolean isPlaying) {
		boolean showPause = isPlaying && this.isPlaylistActive();

		// Try to get the play/pause buttons
		if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
		if (this.playButton != null) {
			if (showPause) {
				this.playButton.setVisibility(View.GONE);
			}
			else {
				this.playButton.setVisibility(View.VISIBLE);
            }
		}
		if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
		if (this.pauseButton != null) {
			if (showPause) {
				this.pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				this.pauseButton.setVisibility(View.GONE);
            }
		}
    }

    private void showToast(String message) {
        // Null or empty messages are ignored, so callers can pass null to stay silent.
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Records the pending request and asks the user to confirm. On OK the system write-settings
     * screen for this package opens with request code 50, and onActivityResult continues from
     * there. Cancel or back drops the request.
     */
    private void requestWriteSettingsThenSet(int requestCode, int trackIndex){
        this.pendingPermissionCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Launch MANAGE_WRITE_SETTINGS
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:fr.evdaro.quranmp3"));
                        Audio38355.this.startActivityForResult(intent, 50);     // results handled in onActivityResult()
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Clear pending actions
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Reset pending values
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        };

        String message = this.getString(R.string.write_settings_permission_request);

        this.showConfirmDialog(message, buttonListener, cancelListener);
    }

    /**
     * Checks, in order: external storage mounted, a playlist, a valid index, a source that is not
     * live, and telephony when the type is a phone ringtone. Each failure shows a toast and stops.
     * On success SetRingtoneService is started with the item, the playlist folder and the type,
     * and its outcome comes back as a broadcast to SetRingtoneReceiver.
     */
    private void setRingtoneFromTrack(int trackIndex, int type) {
        String storageStatus = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(storageStatus)) {
            if (this.playlist != null) {
                AudioItem item = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;

                if (item != null) {
                    // Handle streaming items
                    if (item.source.isLive()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Without telephony, a ringtone is not possible
                    if (!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);

                    intent.putExtra("fr.evdaro.quranmp3.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("fr.evdaro.quranmp3.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("fr.evdaro.quranmp3.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display strings for the error toasts; any other
     * value throws IllegalArgumentException. Every call in this class passes one of the three
     * constants.
     */
    private String getRingtoneTypeName(int type) {
        int id = 0;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return this.getString(id);
    }

    /**
     * Marks the index as current, then reads the item from the adapter, so the adapter's positions
     * must match playlist indexes. With both an item and a service, the service gets the list and
     * a play intent with TRACK_INDEX. It is bound with that intent if not yet bound, otherwise the
     * UI is refreshed. Without a service or an item, only the current index changes.
     */
    private void playTrack(int index) {
        // Update current index on list
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        // Get the adapter
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (item != null && this.audioService != null) {
            // Set playlist and start index
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);

            Intent intent = new Intent(this.audioService.playAction(), null, Audio38355.this, this.audioService.getClass());

            // Add track index to intent
            intent.putExtra("fr.evdaro.quranmp3.extra.TRACK_INDEX", index);

            // Start the service
            this.startService(intent);

            // Refresh UI
            this.titleView = null;

            // Binding with the play intent lets onServiceConnected finish the UI update once the
            // service is available.
            if (this.serviceBound == false) {
                this.bindingStarted = true;
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Refresh the player UI
                this.refreshPlayerUi();
            }
        }
    }

    /**
     * Builds a share line inside the listening_to format. A title with details gets them in
     * brackets, for example title "T", artist "A", no album, year "Y" gives "T (A, Y)". A
     * shareable item adds its URI after a space. An item without a title falls back to its URI,
     * and a null item leaves the extra text empty.
     */
    private String describeNowPlaying(AudioItem item) {
        String extra = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // If we have any extended information
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";

                    if (hasArtist) {
                        details += artist;

                        // Add album, if any
                        if (hasAlbum) {
                            details += ", " + album;
                        }

                        // Add year, if any
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasAlbum) {
                        details += album;

                        // Add year, if any
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }

                    title = details + ")";
                }

                extra = title;

                if (item.isShareable()) {
                    // A space is inserted only when text already precedes the URI.
                    extra += extra.length() > 0 ? " " : "";
                    extra += item.uri;
                }
            } else {
                String uri = item.uri;

                if (uri != null && uri.length() > 0) {
                    extra = item.uri;
                }
            }
        }

        String listeningTo = this.getString(R.string.listening_to, extra);

        return listeningTo;
    }

    /**
     * Every broadcast is ignored unless this list is the service's active list, so another list
     * playing in the service leaves this screen unchanged. State changes set the buttons, blinker,
     * seek bar and title, and then repaint the list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (Audio38355.this.isPlaylistActive() == false) {
                return;
            }

            if ("fr.evdaro.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
                // Get state
                String stateString = intent.getStringExtra("fr.evdaro.quranmp3.extra.STATE");
                intent.getIntExtra("fr.evdaro.quranmp3.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the exact name of a PlaybackState constant;
                // Enum.valueOf throws for a missing or unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                // Update UI based on state
                switch (state) {
                    // Playing also runs refreshPlayerUi, which sets the duration and restarts the
                    // progress loop.
                    case Playing:
                        Audio38355.this.refreshPlayerUi();

                        // Update buttons
                        Audio38355.this.updatePlayButtons(true);

                        // Refresh blinker
                        Audio38355.this.resetBlinker();
                        break;

                    // Pausing freezes the blinker; the progress loop ends by itself because it
                    // reposts only while playing.
                    case Paused:
                        // Update buttons
                        Audio38355.this.updatePlayButtons(false);

                        // Freeze blinker
                        if (blinker != null) {
                            blinker.stop();
                        }
                        break;

                    // Preparing already shows the pause button and a zero position before audio
                    // starts.
                    case Preparing:
                        if (audioService != null) {
                            Audio38355.this.setTrackTitle(audioService.getTitle());
                        }

                        // Update buttons
                        Audio38355.this.updatePlayButtons(true);

                        // Refresh blinker
                        Audio38355.this.resetBlinker();

                        // Set progress to 0
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        Audio38355.this.setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // The seek bar may have been nulled by onStop, so it is looked up again
                        // here.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        // Clear seek position
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        Audio38355.this.setCurrentTimeText("0:00");

                        // Update buttons
                        Audio38355.this.updatePlayButtons(false);

                        // Refresh blinker
                        Audio38355.this.resetBlinker();

                        // Clear title
                        if (Audio38355.this.statusText != null && Audio38355.this.statusText.equals(Audio38355.this.getString(R.string.no_track)) == false) {
                            // A stop clears the title unless the "no track" text is shown, which
                            // is left in place.
                            Audio38355.this.setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Refresh playlist UI
                RecyclerView.Adapter adapter = Audio38355.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("fr.evdaro.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {

                // Update progress bar
                if (seekBar != null) {
                    // Missing positions default to 0.
                    int position = intent.getIntExtra("fr.evdaro.quranmp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    // Update current time
                    Audio38355.this.setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("fr.evdaro.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Update now playing
                String nowPlaying = intent.getStringExtra("fr.evdaro.quranmp3.extra.NOW_PLAYING_TEXT");
                // An empty text shows the "no track" string. A non-empty text while the service is
                // stopped blanks the title unless "no track" is already shown; for example a late
                // title update after a stop leaves an empty title.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = Audio38355.this.getString(R.string.no_track);
                } else if ((Audio38355.this.audioService != null && Audio38355.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (Audio38355.this.statusText != null && Audio38355.this.statusText.equals(Audio38355.this.getString(R.string.no_track)) == false)) {
                    nowPlaying = "";
                }

                Audio38355.this.setTrackTitle(nowPlaying);
            } else if ("fr.evdaro.quranmp3.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without a message changes
                // nothing.
                String status = intent.getStringExtra("fr.evdaro.quranmp3.extra.ERROR_MESSAGE");

                if (status != null) {
                    Audio38355.this.setTrackTitle(status);
                }
            }
        }
    };

    /**
     * Applies the mode to the local list, shuffling it when the mode is SHUFFLE, and then to the
     * service list. The service list is shuffled only when sameTracks does not match it to the
     * local list, so a list shared with the service is not shuffled twice. Finally the icon is
     * updated, the mode is saved as PLAYLIST_MODE and the optional message is shown.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        Playlist list = Audio38355.this.playlist;
        Playlist pref = null;

        // Update the local list
        if (list != null) {
            list.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                list.shuffle();
            }
        }

        // Update the audio service list, if we have a different one
        if (Audio38355.this.audioService != null) {
            pref = Audio38355.this.audioService.getPlaylist();
        }

        if (pref != null) {
            pref.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (list == null || pref.sameTracks(list) == false) {
                    pref.shuffle();
                }
            }
        }

        // Update indicator
        Audio38355.this.updateShuffleIcon(mode);

        // Write user preference
        SharedPreferences prefs = Audio38355.this.getAudioPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
                editor = null;
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE only recolours the icon with the accent colour. Every other mode restores the
     * shuffle drawable with the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode currentMode) {
        ImageButton shuffleButton = (ImageButton) Audio38355.this.findViewById(R.id.indicator_shuffle);

            if (shuffleButton != null) {
                switch (currentMode) {
                    case SEQUENTIAL:
                        shuffleButton.setImageDrawable(Audio38355.this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                        shuffleButton.setColorFilter(Audio38355.this.tintColor, PorterDuff.Mode.SRC_IN);
                        break;

                    case SHUFFLE:
                        shuffleButton.setColorFilter(Audio38355.this.accentColor, PorterDuff.Mode.SRC_IN);
                        break;

                    default:        // Set to SEQUENTIAL
                        shuffleButton.setImageDrawable(Audio38355.this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                        shuffleButton.setColorFilter(Audio38355.this.tintColor, PorterDuff.Mode.SRC_IN);
                        break;
                }
            }
    }

    /**
     * Sets the mode on the service, then on the local list, then on the icon, and saves it as
     * REPEAT_MODE so getRepeatMode returns it later.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (Audio38355.this.audioService != null) {
            Audio38355.this.audioService.setRepeatMode(repeatMode);
        }

        // Set playlist repeat mode
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        // Update icon
        Audio38355.this.updateRepeatIcon(repeatMode);

        // Write user preference
        SharedPreferences prefs = Audio38355.this.getAudioPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
                editor = null;
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable. ALL_TRACKS and OFF share the repeat drawable and
     * differ only in accent versus inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) Audio38355.this.findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    repeatButton.setImageDrawable(Audio38355.this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(Audio38355.this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(Audio38355.this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int primary = ThemeUtils.resolveColor(Audio38355.this, R.attr.colorPrimary);
                    repeatButton.setColorFilter(primary);
                    repeatButton.setColorFilter(Audio38355.this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                    repeatButton.setImageDrawable(Audio38355.this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(Audio38355.this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatButton.setImageDrawable(Audio38355.this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(Audio38355.this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // PLAYLIST_LOADED and PLAYLIST_EXPANDED take the same steps. serviceMatch is computed
            // before the local list is replaced, so it compares against the old list. The current
            // shuffle and repeat modes are carried onto the new list. The new list is then merged
            // with the service's list, bound to the adapter and reflected in the icons. Only the
            // loaded case also saves the list and refreshes the player bar; only the expanded case
            // stops the spinner, even when no list arrived.
            if ("fr.evdaro.quranmp3.Audio38355.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Check to see if our service is playing this list
                boolean serviceMatch = Audio38355.this.audioService != null && (Audio38355.this.audioService.getPlaylist() == null || Audio38355.this.audioService.getPlaylist().isSameAs(Audio38355.this.playlist));

                // Save the current repeat mode
                Playlist.RepeatMode repeatMode = Audio38355.this.getRepeatMode();

                // Save the current shuffle mode
                Playlist.ShuffleMode shuffleMode = Audio38355.this.getPlaylistMode();

                // Take the pending playlist from the playlist manager
                Playlist pending = Audio38355_PlaylistManager.takePendingPlaylist();

                // We must have a valid playlist to refresh the UI
                if (pending != null) {
                    // Set the playlist
                    Audio38355.this.playlist = pending;

                    // Restore repeat mode
                    Audio38355.this.playlist.repeatMode = repeatMode;

                    // Restore shuffle mode
                    Audio38355.this.playlist.shuffleMode = shuffleMode;

                    // Merge the playlists
                    Audio38355.this.mergePlaylist(Audio38355.this.playlist);

                    // Add I/O results to content playlists
                    Audio38355.this.refreshPlaylistAdapter();

                    // Refresh buttons
                    Audio38355.this.updateShuffleIcon(Audio38355.this.getPlaylistMode());
                    // The icons read the preference-backed modes, which were just copied onto the
                    // new list.
                    Audio38355.this.updateRepeatIcon(Audio38355.this.getRepeatMode());

                    // Save the playlist to disk
                    Audio38355.this.savePlaylist();

                    // Set service playlist
                    if (serviceMatch != false) {
                        // Set this list to the service list
                        Audio38355.this.audioService.setPlaylist(Audio38355.this.playlist);
                        Audio38355.this.audioService.startIndex = 0;
                    }

                    // Update UI
                    Audio38355.this.refreshPlayerUi();
                    // Runs after refreshPlayerUi so a paused service leaves the time text steady.
                    if (Audio38355.this.audioService != null && Audio38355.this.isPlaylistActive() && Audio38355.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        // Stop blinker
                        if (blinker != null) {
                            blinker.stop();
                        }
                    }
                }
            } else if ("fr.evdaro.quranmp3.Audio38355.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand playlist from resources
                Audio38355.this.expandPlaylist();
            } else if ("fr.evdaro.quranmp3.Audio38355.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Check to see if our service is playing this list
                boolean serviceMatch = Audio38355.this.audioService != null && (Audio38355.this.audioService.getPlaylist() == null || Audio38355.this.audioService.getPlaylist().isSameAs(Audio38355.this.playlist));

                // Save the current repeat mode
                Playlist.RepeatMode repeatMode = Audio38355.this.getRepeatMode();

                // Save the current shuffle mode
                Playlist.ShuffleMode shuffleMode = Audio38355.this.getPlaylistMode();

                // Take the pending playlist from the playlist manager
                Playlist pending = Audio38355_PlaylistManager.takePendingPlaylist();

                // We must have a valid playlist to refresh the UI
                if (pending != null) {
                    // Set the playlist
                    Audio38355.this.playlist = pending;

                    // Restore repeat mode
                    Audio38355.this.playlist.repeatMode = repeatMode;

                    // Restore shuffle mode
                    Audio38355.this.playlist.shuffleMode = shuffleMode;

                    // Merge the playlists
                    Audio38355.this.mergePlaylist(Audio38355.this.playlist);

                    // Add I/O results to content playlists
                    Audio38355.this.refreshPlaylistAdapter();

                    // Refresh buttons
                    Audio38355.this.updateShuffleIcon(Audio38355.this.getPlaylistMode());
                    Audio38355.this.updateRepeatIcon(Audio38355.this.getRepeatMode());

                    if (serviceMatch) {
                        // Set this list to the service list
                        Audio38355.this.audioService.setPlaylist(Audio38355.this.playlist);
                        Audio38355.this.audioService.startIndex = 0;
                    }
                }

                // Cancel refresh spinner
                Audio38355.this.stopRefreshSpinner();
            } else if ("fr.evdaro.quranmp3.Audio38355.PlaylistManager.broadcast.ERROR".equals(action)) {
                // ERROR broadcasts name the failure as a PlaylistStatus constant in the STATUS
                // extra.
                String stateName = intent.getStringExtra("fr.evdaro.quranmp3.PlaylistManager.extra.STATUS");

                if (stateName != null) {
                    PlaylistStatus state = PlaylistStatus.valueOf(stateName);

                    // Only an expansion error has an effect: it stops the spinner that
                    // expandPlaylist started.
                    switch (state) {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            // Stop refresh animation
                            Audio38355.this.stopRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * The file name is built from the package of this class plus ".AudioActivity", giving
     * "<package>.AudioActivity". It is separate from the getPreferences file that
     * savePlaybackState writes.
     */
    private SharedPreferences getAudioPrefs() {
        int flags = Context.MODE_PRIVATE;
        String name = this.getClass().getPackage().getName() + "." + "AudioActivity";
        SharedPreferences prefs = this.getSharedPreferences(name, flags);

        return prefs;
    }

    /**
     * The playlist is placed in the manager's static pending slot before the SAVE intent is sent,
     * so it is there when the service handles the request.
     */
    private void savePlaylist() {
        // Create intent for saving playlist to disk
        Intent intent = new Intent("fr.evdaro.quranmp3.Audio38355.PlaylistManager.action.SAVE", null, Audio38355.this, Audio38355_PlaylistManager.class);
        intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", "Audio38355_playlist.json");

        // Hand the playlist off to the PlaylistManager service
        Audio38355_PlaylistManager.setPendingPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * The stored name defaults to SEQUENTIAL. The fallback chain (local list, then service, then
     * SEQUENTIAL) applies only when no preferences object is returned, because valueOf never
     * yields null.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = this.getAudioPrefs();

        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }

        // If we couldn't get a valid user preference
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (Audio38355.this.audioService != null) {
                mode = Audio38355.this.audioService.getShuffleMode();
            } else {
                // Default to SEQUENTIAL
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Same lookup as getPlaylistMode, with REPEAT_MODE defaulting to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = this.getAudioPrefs();

        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }

        // If we couldn't get a valid user preference
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (Audio38355.this.audioService != null) {
                mode = Audio38355.this.audioService.getRepeatMode();
            } else {
                // Default to OFF
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Creates the adapter on the first call, with this activity as its three listener roles, and
     * later only swaps the list. It then scrolls to the saved listIndex. Once a list and a service
     * exist, it consumes an auto-play track or a pending refresh (track 0). The track plays only
     * if the service hasTrack, or is paused on a different list.
     */
    private void refreshPlaylistAdapter() {
        // We must have a list to refresh
        if (this.recyclerView == null) {
            return;
        }

        // Create an adapter if we do not have one
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio38355));
        } else {
            // Get the adapter
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();

            if (adapter != null) {
                // Set playlist in adapter
                adapter.setPlaylist(this.playlist);
            }
        }

        // Set the saved list index
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            // Get first completely visible index
            int index = prefs.getInt("listIndex", 0);

            // Restore the list index
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }

            prefs = null;
        }

        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean serviceMatch = this.playlist.isSameAs(this.audioService.getPlaylist());

                // autoPlayTrack is cleared whether or not the track started, so one launch request
                // is tried once.
                if (this.audioService.hasTrack() || (this.audioService.isPaused() && serviceMatch == false)) {
                    Audio38355.this.playTrack(this.autoPlayTrack);
                }

                // Clear the autoPlayTrack state
                this.autoPlayTrack = -1;
            } else if (Audio38355.this.pendingRefresh) {
                boolean serviceMatch = this.playlist.isSameAs(this.audioService.getPlaylist());

                if (this.audioService.hasTrack() || (this.audioService.isPaused() && serviceMatch == false)) {
                    Audio38355.this.playTrack(0);
                }
            } else {
                // Neither request is pending, so there is nothing to clear.
                return;
            }

            // Clear the pendingRefresh state because we do not need it any more
            Audio38355.this.pendingRefresh = false;
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Attach an ad view
        AdManager.attach(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onDestroy() {
        // A running track-info fetch is cancelled and its item dropped, and the service reference
        // is released.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
		if (v != null) {

			int id = v.getId();

                // Play hands the local list to the service and starts at the list's current index,
                // or at 0 without a list.
                if (id == R.id.play) {
                    if (this.audioService != null) {
                        // Set playlist and start index
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.startIndex = 0;

                        Intent intent = new Intent(this.audioService.playAction(), null, this, this.audioService.getClass());

                        // Add track index to intent
                        intent.putExtra("fr.evdaro.quranmp3.extra.TRACK_INDEX", this.playlist != null ? this.playlist.currentIndex() : 0);
                        intent.putExtra("fr.evdaro.quranmp3.extra.PLAYER_TYPE", 0);

                        // Start the service
                        this.startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                } else if (id == R.id.pause) {
                    if (this.audioService != null) {
                        Intent intent = new Intent(this.audioService.pauseAction(), null, this, this.audioService.getClass());

                        // Pause the service
                        this.startService(intent);
                    }
                } else if (id == R.id.stop) {
                    if (this.audioService != null) {
                        Intent intent = new Intent(this.audioService.stopAction(), null, this, this.audioService.getClass());

                        // Stop the service
                        this.startService(intent);
                    }
                } else if (id == R.id.prev) {
                    // With this list active, previous goes to the service. Otherwise only the
                    // local cursor moves and the rows are repainted, without playing anything.
                    // With no list, a toast explains why.
                    if (this.isPlaylistActive()) {
                        Intent intent = new Intent(this.audioService.prevAction(), null, this, this.audioService.getClass());

                        // Move to previous track
                        this.startService(intent);
                    } else if (this.playlist != null) {
                        // Move to previous track of our list
                        this.playlist.previous();

                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        // Send error message
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else if (id == R.id.next) {
                    // Next mirrors previous, advancing the local cursor with a MANUAL reason when
                    // the service plays another list.
                    if (this.isPlaylistActive()) {
                        Intent intent = new Intent(this.audioService.nextAction(), null, this, this.audioService.getClass());

                        // Move to next track
                        this.startService(intent);
                    } else if (this.playlist != null) {
                        // Move to next track of our list
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        // Send error message
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else if (id == R.id.indicator_shuffle) {
                    // Any mode other than SEQUENTIAL turns shuffle off, so a click always lands on
                    // one of the two modes.
                    Playlist.ShuffleMode newShuffleMode = this.getPlaylistMode();

                    if (newShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    } else {
                        this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    }
                } else if (id == R.id.indicator_repeat) {
                    // Cycle repeat mode
                    Playlist.RepeatMode newRepeatMode = this.getRepeatMode();

                    // Each click cycles OFF → ONE_TRACK → ALL_TRACKS → OFF and announces the new
                    // mode.
                    switch (newRepeatMode) {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            break;

                        default:
                            break;
                    }
                }
            }
	}

    @Override
    public void onPlaylistItemClick(int index) {
        // Negative positions, which the adapter may report for a row no longer bound, are ignored.
        if (index >= 0) {
            // Play selected track
            Audio38355.this.playTrack(index);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The group id of each entry encodes the action and its item id the track index;
     * onContextItemSelected decodes both. Groups 1, 2 and 3 double as the permission request codes
     * for ringtone, notification and alarm.
     */
    @Override
    public void onItemContextMenu(ContextMenu menu, int index) {
        // Validate playlist and index
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            // Get selected item
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Add ringtone; not possible without telephony
            if (this.ringtoneEnabled && this.hasTelephony()) {
                // Phone ringtones are offered only on devices where hasTelephony is true.
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            // Add notification sound
            if (this.notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            // Add alarm sound
            if (this.alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled != false) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
	}
	
	/**
	 * An item id of -1 carries no track index and goes to the base class. Otherwise the group id
	 * selects the action and the item id is the track index.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		int index = item.getItemId();
		
		if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 6:     // Track info
                // Stores the track and shows dialog 3; onPrepareDialog for that id starts the
                // fetch, and showTrackInfoDialog later replaces the spinner with dialog 2.
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(index);

                    if (track != null) {
                        track.source.isLive();

                        // Set up task to get track data
                        this.pendingItem = track;

                        // Show a spinner dialog while the track info is fetched
                        this.showDialog(3);
                    }
                }
                return true;

            case 1:     // Ringtone
                if (this.ringtoneEnabled) {
                    // The write-settings check comes first, then the storage permission check,
                    // then the ringtone is set; each step can stop to ask the user.
                    if (this.canWriteSettings()) {
                        this.requestStoragePermissionThenSet(1, index);
                    } else {
                        this.requestWriteSettingsThenSet(1, index);
                    }
                }
                return true;

            case 2:     // Notification sound
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermissionThenSet(2, index);
                    } else {
                        this.requestWriteSettingsThenSet(2, index);
                    }
                }
                return true;

            case 3:     // Alarm sound
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermissionThenSet(3, index);
                    } else {
                        this.requestWriteSettingsThenSet(3, index);
                    }
                }
                return true;

            case 4:     // Share
                if (this.shareEnabled) {
                    Intent intent = null;

                    // Get selected item
                    if (this.playlist != null) {
                        AudioItem selection = this.playlist.getItem(index);

                        if (selection != null) {
                            String shareMessage = this.describeNowPlaying(selection);

                            // An empty description falls back to the listening_to text filled with
                            // AppUtils.colorName for the default colour.
                            if (shareMessage.length() == 0) {
                                shareMessage = this.getString(R.string.listening_to, AppUtils.colorName(this, defaultColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    // If we are able to send an intent
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                return true;

            // Builds a PendingIntent that later plays this index in AudioService, carrying the
            // playlist id, the manager prefix, the title and a second PendingIntent that reloads
            // the playlist file. Each PendingIntent gets a fresh IdGenerator request code, so it
            // is not matched to an earlier PendingIntent with equal intent and code.
            case 11:    // Download and play
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(index);

                    if (track != null && track.isDownloadable() && track.source.isLive() == false) {
                        int requestCode = IdGenerator.next();

                        Playlist cacheList = this.playlist;
                        String trackTitle = track.title;
                        Intent startTrack = new Intent("fr.evdaro.quranmp3.audio.action.PLAY", null, this, AudioService.class);

                        // Create intent for auto-play after download
                        startTrack.putExtra("fr.evdaro.quranmp3.extra.TRACK_INDEX", index);
                        startTrack.putExtra("fr.evdaro.quranmp3.extra.PLAYER_TYPE", 0);

                        // Pass playlist information
                        if (cacheList != null) {
                            startTrack.putExtra("fr.evdaro.quranmp3.extra.PLAYLIST_ID", cacheList.playlistId);
                        }
                        startTrack.putExtra("fr.evdaro.quranmp3.extra.PLAYLIST_MANAGER_PREFIX", Audio38355_PlaylistManager.getPrefix());

                        // Pass the title (if any) to be played
                        if (trackTitle != null && trackTitle.isEmpty() == false) {
                            startTrack.putExtra("fr.evdaro.quranmp3.extra.TITLE", trackTitle);
                        }

                        // Pass the PlaylistLoad pending intent for getting the list
                        Intent loadIntent = Audio38355_PlaylistManager.createPlaylistIntent(this, "Audio38355_playlist.json");
                        startTrack.putExtra("fr.evdaro.quranmp3.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        // Create PendingIntent for starting the track
                        PendingIntent startDownload = PendingIntent.getService(this, requestCode, startTrack, 0);

                        // Without a PendingIntent the download is not started at all.
                        if (startDownload == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A connected cache service is called directly; otherwise
                        // AudioCacheService is started with a DOWNLOAD intent that carries the
                        // same autoplay PendingIntent.
                        if (this.cacheService != null) {
                            // Download only this track with the cache service
                            this.cacheService.startDownload(track.uri, false, true, startDownload);
                        } else {
                            // Create the intent which tells the service to download the track
                            Intent intent = new Intent("fr.evdaro.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                            // Add URI
                            intent.putExtra("fr.evdaro.quranmp3.extra.FROM_URI", track.uri);

                            // Start playing once downloaded
                            intent.putExtra("fr.evdaro.quranmp3.extra.AUTOPLAY", true);

                            // Add pending intent for starting the track
                            intent.putExtra("fr.evdaro.quranmp3.extra.AUTOPLAY_INTENT", startDownload);

                            // Send the intent
                            this.startService(intent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;

            case 12:    // Download only
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(index);

                    // Only downloadable, non-live tracks are fetched, and nothing plays
                    // afterwards.
                    if (track != null && track.isDownloadable() && track.source.isLive() == false) {
                        // Download only this track with the cache service
                        if (this.cacheService != null) {
                            this.cacheService.downloadItem(track.uri);
                        } else {
                            Intent intent = new Intent("fr.evdaro.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                            // Add URI
                            intent.putExtra("fr.evdaro.quranmp3.extra.FROM_URI", track.uri);

                            // Do not play once downloaded
                            intent.putExtra("fr.evdaro.quranmp3.extra.AUTOPLAY", false);

                            // Send the intent
                            this.startService(intent);
                        }
                    }
                }
                return true;

            case 13:    // Cancel download
                // Cancelling needs a connected cache service; without one the request is dropped.
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem track = this.playlist.getItem(index);

                    if (track != null) {
                        AudioCacheService cacheService = this.cacheService;

                        cacheService.cancelDownload(track.uri);
                    }
                }
                return true;

            case 14:    // Play now
            case 15:    // Resume
                // Play now and resume both restart through playTrack with this index.
                this.playTrack(index);

                getEventName();
                getActivityTitleForAnalytics();
                return true;

            case 16:    // Pause
                // Acts only when this list is the service's list and canPlayFrom accepts the
                // index; the pause goes to the whole service, not to the chosen row.
                if (this.audioService != null && this.playlist != null) {
                    // Tracks cannot be paused unless they are currently playing
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.canPlayFrom(index)) {
                        audioService.startIndex = 0;        // Start at index 0
                        audioService.setAutoPlay(false);   // Don't start the index track automatically

                        Intent intent = new Intent(this.audioService.pauseAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                }
                return true;

            case 17:    // Stop
                // Same guard as pause, applied to a stop.
                if (this.audioService != null && this.playlist != null) {
                    // Tracks cannot be stopped unless they are currently playing
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.canPlayFrom(index)) {
                        audioService.startIndex = 0;        // Start at index 0
                        audioService.setAutoPlay(false);   // Don't start the index track automatically

                        Intent intent = new Intent(this.audioService.stopAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                }
                return true;

            case 18:    // Restart
                // On the active list, playback seeks to 0 and the cached progress for the track is
                // reset. On any other list only the cached progress is reset. The rows are
                // repainted if either happened.
                if (this.audioService != null && this.playlist != null) {
                    boolean anyUpdated = false;

                    // Restart a track playing currently
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.canPlayFrom(index)) {
                        audioService.startIndex = 0;        // Start at index 0
                        audioService.setAutoPlay(false);   // Don't start the index track automatically

                        // Seek to the top of the track
                        audioService.seekTo(0);

                        // Seek to the top of the track in the cache
                        if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.uriAt(index), 0);
                        }

                        anyUpdated = true;
                    } else if (this.cacheService != null) {
                        // Seek to the top of the track in the cache
                        this.cacheService.setProgress(this.playlist.uriAt(index), 0);

                        anyUpdated = true;
                    }

                    if (anyUpdated) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            case 19:    // Delete cached file
                // A connected cache service deletes the file directly; otherwise AudioCacheService
                // is started with a DELETE intent for the track URI.
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(index);

                    if (track != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteItem(track.uri);
                        } else {
                            Intent intent = new Intent("fr.evdaro.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                            // Add URI
                            intent.putExtra("fr.evdaro.quranmp3.extra.FROM_URI", track.uri);

                            // Send the intent
                            this.startService(intent);
                        }
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
	}

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int background, int foreground) {
        // Save for later
        if (background != -1) {
            this.toolbarColor = background;

            LinearLayout musicLayout = (LinearLayout) this.findViewById(R.id.music_controls);

            if (musicLayout != null) {
                musicLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarTheme(foreground);
    }

    private int toolbarColor;

    /**
     * A foreground of -1 resolves the accent from the toolbar theme's contrast colour, leaving it
     * unchanged if the attribute is missing. The inactive tint then blends the theme colour with
     * that accent. Transport icons and texts take the accent, and the shuffle and repeat icons
     * take the tint.
     */
    private void applyToolbarTheme(int foreground) {
        if (foreground == -1) {
            int tid = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (tid != 0) {
                foreground = ThemeUtils.themeResource(this, tid);
                foreground = ThemeUtils.contrastColor(foreground);
                this.accentColor = foreground;
            }
        } else {
            this.accentColor = foreground;
        }

        // Without a toolbar theme attribute the inactive tint equals the accent, so inactive
        // shuffle and repeat icons look like the active ones.
        this.tintColor = this.accentColor;

        int tid = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (tid != 0) {
            int t = ThemeUtils.themeResource(this, tid);

            this.tintColor = ThemeUtils.blendColors(t, this.accentColor);
        }

        ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.accentColor);
        }

        TextView currentTimeView = (TextView) this.findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.accentColor);
        }

        TextView totalTimeView = (TextView) this.findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(this.accentColor);
        }

        ImageView prevView = (ImageView) this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is either pinned as a toolbar action with its icon or removed from the
        // menu.
        if (this.shareAsAction) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable lists. progressWhenReady records that
        // startRefreshSpinner ran before this item existed, so the spinner starts now.
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);

            // Start the refresh spinner
            if (this.progressWhenReady) {
                this.startRefreshSpinner();
            }
        } else {
            this.refreshItem = null;

            // Hide the option
            menu.removeItem(R.id.refresh);
        }

        // Call base
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The checked entries in both submenus follow the saved modes; selectedId is reused for the
     * second submenu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int selectedId = 0;

        // Get shuffle mode submenu
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);

            if (shuffleMenu != null) {
                SubMenu subMenu = shuffleMenu.getSubMenu();

                if (subMenu != null) {
                    Playlist.ShuffleMode shuffleMode = this.getPlaylistMode();

                    switch (shuffleMode) {
                        case SEQUENTIAL:
                            selectedId = R.id.shuffle_mode_off;
                            break;

                        case SHUFFLE:
                            selectedId = R.id.shuffle_mode_on;
                            break;

                        default:
                            selectedId = R.id.shuffle_mode_on;
                            break;
                    }

                    // Refresh current selection
                    MenuItem menuItem = subMenu.findItem(selectedId);
                    if (menuItem != null) {
                        menuItem.setChecked(true);
                    }
                }
            }

        // Get repeat mode submenu
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);

            if (repeatMenu != null) {
                SubMenu subMenu = repeatMenu.getSubMenu();

                if (subMenu != null) {
                    Playlist.RepeatMode repeatMode = this.getRepeatMode();

                    switch (repeatMode) {
                        case ONE_TRACK:
                            selectedId = R.id.repeat_mode_single;
                            break;

                        case ALL_TRACKS:
                            selectedId = R.id.repeat_mode_all;
                            break;

                        default:
                            selectedId = R.id.repeat_mode_off;
                            break;
                    }

                    // Refresh current selection
                    MenuItem menuItem = subMenu.findItem(selectedId);
                    if (menuItem != null) {
                        menuItem.setChecked(true);
                    }
                }
            }

        // Call base
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        // Shuffle items leave result false, so the base class also receives them after the mode
        // changes.
        switch (item.getItemId()) {
            case R.id.refresh:
                // Save state
                this.savePlaybackState();

                // Expand playlist
                this.expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                result = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, this.getString(R.string.no_current_track), Toast.LENGTH_LONG).show();
                result = true;
                break;

            case R.id.shuffle_mode_on:
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.share: {
                String shareMessage = "";

                // A ready service supplies the title, and the current item's URI when shareable.
                // Otherwise the local list's current item is described. If both give nothing, the
                // fallback text is used.
                if (this.audioService != null && this.audioService.isReady()) {
                    String nowPlaying = this.audioService.getTitle();

                    if (nowPlaying != null && nowPlaying.length() > 0 && nowPlaying.equals(this.getString(R.string.no_track)) == false) {
                        shareMessage = this.getString(R.string.listening_to, nowPlaying);
                    }

                    // Add URI to message, if we can
                    AudioItem current = this.audioService.getCurrentItem();

                    if (current != null && current.isShareable()) {
                        shareMessage += shareMessage.length() > 0 ? " " : "";
                        shareMessage += current.uri;
                    }
                } else if (this.playlist != null && this.playlist.currentIndex() != -1) {
                    shareMessage = this.describeNowPlaying(this.playlist.getCurrent());
                }

                // listening_to filled with the colour name is used when no title or URI could be
                // found.
                if (shareMessage.length() == 0) {
                    shareMessage = this.getString(R.string.listening_to, AppUtils.colorName(this, this.defaultColor));
                }

                // Share audio
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareMessage);

                this.startActivity(intent);
                result = true;
                break;
            }

            case R.id.stop:
                if (this.audioService != null) {
                    Intent servIntent = new Intent(this.audioService.stopAction(), null, this, this.audioService.getClass());

                    // Stop the service
                    this.startService(servIntent);
                }

                result = true;
                break;

            default:
                break;
        }

        // If our override didn't handle it
        if (result == false) {
            // Call base method
            result = super.onOptionsItemSelected(item);
        }

        return result;
	}

    /**
     * True while dialog 2 is meant to be showing; saved in the bundle and cleared by the dialog's
     * OK button and by back.
     */
    boolean showingTrackInfo = false;
    private View trackInfoView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    @Override
    protected void onPrepareDialog(int id, Dialog dialog){
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is filled from the trackInfo fields. Each section's heading, line and text are
        // hidden together when its value is empty, and the title falls back to track_has_no_title.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {

                TextView v = (TextView) this.trackInfoView.findViewById(R.id.title_text);

                if (v != null) {
                    String text = this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title);

                    // Set dialog title
                    v.setText(text);
                }

                // Artist, album, year, stream status and description follow the same show-or-hide
                // pattern with their own view ids.
                View labelView = this.trackInfoView.findViewById(R.id.artist_heading);
                View lineView = this.trackInfoView.findViewById(R.id.artist_line);
                v = (TextView) this.trackInfoView.findViewById(R.id.artist_text);

                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (v != null) {
                        v.setText(this.trackInfoArtist);
                        v.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                }

                labelView = this.trackInfoView.findViewById(R.id.album_heading);
                lineView = this.trackInfoView.findViewById(R.id.album_line);
                v = (TextView) this.trackInfoView.findViewById(R.id.album_text);

                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (v != null) {
                        v.setText(this.trackInfoAlbum);
                        v.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                }

                labelView = this.trackInfoView.findViewById(R.id.year_heading);
                lineView = this.trackInfoView.findViewById(R.id.year_line);
                v = (TextView) this.trackInfoView.findViewById(R.id.year_text);

                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (v != null) {
                        v.setText(this.trackInfoYear);
                        v.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                }

                labelView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                v = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);

                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (v != null) {
                        v.setText(this.trackInfoShoutcast);
                        v.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                }

                labelView = this.trackInfoView.findViewById(R.id.description_heading);
                lineView = this.trackInfoView.findViewById(R.id.description_line);
                v = (TextView) this.trackInfoView.findViewById(R.id.description_text);

                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (v != null) {
                        v.setText(this.trackInfoDescription);
                        v.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog has been laid out; an
                            // immediate scrollTo would be clamped to the height before layout.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch for pendingItem. Live sources use a stream-metadata task,
            // assets a file-descriptor task, and anything else a URL-metadata task. Without an
            // item, a runnable reporting that no track info exists is posted.
            AudioItem item = this.pendingItem;

            if (item != null) {
                if (item.source.isLive()) {
                    // A live URL equal to lastBadHtml skips the network fetch and shows an empty
                    // dialog at once.
                    if (this.hasNewHtml(item.uri)) {
                        // Set up task to get track data
                        this.pendingItem = item;

                        StreamResultCallback callback = new StreamResultCallback(this, item);

                        StreamMetadataTask task = new StreamMetadataTask(callback);

                        // Do this before
                        this.pendingTask = task;

                        // Start the track info task
                        task.execute(new String[]{item.uri});
                        return;
                    }

                    // Show empty dialog
                    this.showTrackInfoDialog(item, TrackData.empty());
                    return;
                }

                // Set up task to get track data
                this.pendingItem = item;

                MetadataResultCallback callback = new MetadataResultCallback(this, item);

                if (item.isAsset()) {
                    // Create a new task to retrieve information
                    AssetInfoTask task = new AssetInfoTask(callback);

                    // Do this before
                    this.pendingTask = task;

                    try {
                        String filename = item.uri;
                        // The asset path is the playlist folder plus the item URI, for example
                        // folder "f" and URI "a.mp3" give "f/a.mp3". An empty or null folder
                        // leaves the URI unchanged.
                        String folder = this.playlist != null ? this.playlist.folder : null;

                        // Add folder path to filename (if any)
                        if (folder != null && !("".equals(folder))) {
                            filename = folder + "/" + filename;
                        }

                        // Start the track info task
                        task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(filename)});
                    } catch (IOException io) {
                        // Make sure no task is active
                        io.printStackTrace();
                        // When the asset cannot be opened, no task is left pending and the error
                        // is shown through a posted runnable, not from inside dialog preparation.
                        this.pendingTask = null;
                        this.pendingItem = null;

                        // Show an error
                        if (this.handler != null) {
                            this.handler.post(new AssetErrorRunnable(this, item));
                        }
                    }
                    return;
                }

                // Create a new task to retrieve all metadata for the track
                UrlMetadataTask task = new UrlMetadataTask(callback);

                // Do this before
                this.pendingTask = task;

                // Start the track info task
                task.execute(new String[]{item.uri});
                return;
            }

            // Posted rather than run inline so it executes after the spinner dialog has been
            // prepared.
            if (this.handler != null) {
                this.handler.post(new NoTrackInfoRunnable(this));
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
            // Dialog 2 keeps trackInfoView so onPrepareDialog can fill it on every show; OK and
            // back both clear showingTrackInfo so it is not restored after recreation.
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);

                // Get the XML layout
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                    // Get builder instance
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

                    // Set dialog components
                    builder.setTitle(R.string.track_info_dialog_title);
                    builder.setView(this.trackInfoView);
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    });

                    // Capture back button
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Update dialog state variable
                            showingTrackInfo = false;
                        }
                    });

                    // Create the dialog from the builder
                    dialog = builder.create();
                break;

            // Dialog 3 is an indeterminate spinner. Back cancels the running task and removes the
            // dialog, so the next showDialog(3) builds a fresh one.
            case 3:
                // Create spinner dialog
                ProgressDialog spinner = new ProgressDialog(this);

                // Set text
                spinner.setMessage(getString(R.string.getting_track_info));
                spinner.setIndeterminate(true);

                // Respond to back button
                spinner.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel any task we have
                        if (pendingTask != null) {
                            pendingTask.cancel(true);

                            pendingTask = null;
                            pendingItem = null;

                            // Remove spinner
                            removeDialog(3);
                        }
                    }
                });

                dialog = spinner;
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Non-null while a track-info fetch runs; showTrackInfoDialog, onDestroy and the spinner's
     * cancel listener clear it.
     */
    TrackInfoTask pendingTask;

    AudioItem pendingItem;
    /**
     * These fields hold the text shown in dialog 2 and the description scroll position; all are
     * saved in and restored from the instance bundle.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Set when startRefreshSpinner runs before the refresh menu item exists; onCreateOptionsMenu
     * starts the spinner when it sees this flag.
     */
    private boolean progressWhenReady;

    private boolean needRefreshAction;

    private boolean playlistExpandable;

    private MenuItem refreshItem;

    /**
     * True for any non-null URL other than the last one stored in lastBadHtml; a null URL gives
     * false.
     */
    private boolean hasNewHtml(String url) {
        return url != null && url.equals(Audio38355.this.lastBadHtml) == false;
    }

    /**
     * Clears the pending task and item at once, then on the handler removes the spinner, fills the
     * trackInfo fields and shows dialog 2. Without data only the item title is used. With data the
     * title becomes the item title, two line breaks and the stream title (for example "T", break,
     * break, "S"), and the status lines list online state, listeners and bitrate.
     */
    void showTrackInfoDialog(final AudioItem item, final TrackData data) {
        Audio38355.this.pendingTask = null;
        Audio38355.this.pendingItem = null;

        if (Audio38355.this.handler != null) {
            Audio38355.this.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Always remove the spinner dialog when we are done
                    removeDialog(REQUESTING_TRACK_INFO_DIALOG_ID);

                    // If there were any errors
                    if (data == null || data == TrackData.empty()) {
                        Audio38355.this.trackInfoTitle = item.title;
                        Audio38355.this.trackInfoShoutcast = "";
                    } else {
                        String nL = System.getProperty("line.separator");

                        // Use the metadata found at the url
                        Audio38355.this.trackInfoTitle = data.getTitle().length() > 0 ? item.title + nL + nL + data.getTitle() : item.title;
                        Audio38355.this.trackInfoShoutcast = Audio38355.this.getString(data.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nL +
                                Audio38355.this.getString(R.string.metadata_current_listeners, data.currentListeners, data.listenerLimit) + nL +
                                Audio38355.this.getString(R.string.metadata_peak_listeners, data.peakListeners) + nL +
                                Audio38355.this.getString(R.string.metadata_max_listeners, data.maxListeners) + nL +
                                Audio38355.this.getString(R.string.metadata_bitrate, data.bitrate);
                    }

                    // Save a copy if we have to be re-created
                    Audio38355.this.trackInfoArtist = "";
                    // Artist, album and year are cleared for every fetch result, so only the
                    // title, stream status and description sections can appear.
                    Audio38355.this.trackInfoAlbum = "";
                    Audio38355.this.trackInfoYear = "";
                    Audio38355.this.trackInfoDescription = item.description;
                    Audio38355.this.trackInfoScrollY = 0;

                    // This will be displaying
                    Audio38355.this.showingTrackInfo = true;

                    // Show dialog
                    Audio38355.this.showDialog(2);

                    Audio38355.this.hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * With a menu item the spinner starts now and the flag is cleared. Without one the flag is set
     * so onCreateOptionsMenu starts it later.
     */
    private void startRefreshSpinner() {
        boolean setFlag = true;
        if (Audio38355.this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(Audio38355.this.refreshItem);
            setFlag = false;
        }
        Audio38355.this.progressWhenReady = setFlag;
    }

    private void stopRefreshSpinner() {
        if (Audio38355.this.refreshItem != null) {
            // Collapsing the action view ends the spinner; the flag is cleared even when no menu
            // item exists.
            android.support.v4.view.MenuItemCompat.collapseActionView(Audio38355.this.refreshItem);
        }
        Audio38355.this.progressWhenReady = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are refreshed on restart. EXPANDED triggers a new expansion, SAVED
        // reloads the file with a one-day age limit, and any other status does nothing.
        if (this.playlistExpandable != false) {
            AdManager.resume();

            // Get current status
            PlaylistStatus status = Audio38355_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                // Expand the playlist service will broadcast when it is done
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Load the playlist again, accepting one up to a day old
                long maxAgeMillis = 86400000L;
                this.loadPlaylistService(maxAgeMillis);
            }
        }
    }

    // Load pre-existing playlist
    private void loadPlaylistService(long maxAgeMillis) {
        // The reply comes as PLAYLIST_LOADED, whose list is merged into the screen, or
        // PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
        Intent intent = new Intent("fr.evdaro.quranmp3.Audio38355.PlaylistManager.action.LOAD", null, Audio38355.this, Audio38355_PlaylistManager.class);
        intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", "Audio38355_playlist.json");
        intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    // Create a new playlist
    private void expandPlaylist() {
        // Create intent for expanding the playlist
        Intent intent = new Intent("fr.evdaro.quranmp3.Audio38355.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio38355_PlaylistManager.class);

        // Set the playlist that will be expanded
        Playlist.PlaylistExpander tempList = new Playlist.PlaylistExpander(this);
        // The pending list gets the same key, source, owner and preference modes as the in-place
        // build in onCreate. The resource array ids travel as extras, the manager is told to save
        // the result, and the spinner starts until PLAYLIST_EXPANDED or an expansion error
        // arrives.
        tempList.key = "Audio38355/playlist_335788_62321_38355";
        tempList.source = Playlist.PlaylistSource.AUTOMATIC;
        tempList.shuffleMode = this.getPlaylistMode();
        tempList.repeatMode = this.getRepeatMode();
        tempList.owner = this.getClass().getName();
        Audio38355_PlaylistManager.setPendingPlaylist(tempList.create());

        // Add arrays of text values to the intent

        intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio38355_track_files);

        intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio38355_track_titles);

        intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio38355_track_descriptions);

        intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio38355_track_types);

        // Set the playlist filename
        intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", "Audio38355_playlist.json");

        // Save after expanding
        intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Start the service
        this.startService(intent);

        // Start animation
        Audio38355.this.startRefreshSpinner();
    }

    // Hands a freshly loaded playlist to the audio service, keeping the playing track selected
    private void mergePlaylist(Playlist fastForwardList) {
        // Needs a connected service and a list. If the service is playing something other than the
        // current local list but isSameAs matches it to the new list, the playing track is located
        // in the new list, first by item and then by URI, and made current there. Whenever the
        // service has a list, its playback state is copied across. The new list then always
        // becomes the service list.
        if (this.audioService != null && fastForwardList != null) {
            Playlist activeList = this.audioService.getPlaylist();

            if (activeList != null) {
                Playlist.prepare();

                // Only migrate the current track if the service is not playing our list
                if (activeList.isEqualTo(this.playlist) == false) {
                    // Nothing to merge unless the service list holds the same tracks
                    if (activeList.isSameAs(fastForwardList) == false) {
                        return;
                    }

                    // If the service list's current index still matches the playing item, that
                    // index is reused; for example index 4 pointing at the playing track stays 4.
                    int newIndex = activeList.currentIndex();

                    // If the current track on the list is not the same as the track playing in the audio service
                    if (newIndex == -1 || AudioItem.isSameTrack(activeList.getItem(newIndex), this.audioService.getCurrentItem()) == false) {
                        AudioItem playingTrack = this.audioService.getCurrentItem();

                        if (playingTrack != null) {
                            // Find the playing item in the fast-forward list
                            newIndex = fastForwardList.indexOf(playingTrack);

                            // If the fast-forward list doesn't have the service track
                            if (newIndex == -1) {
                                // Find the URI of the service track in the fast-forward list
                                newIndex = fastForwardList.indexOfUri(playingTrack.uri);
                            }
                        } else {
                            // With nothing playing, the index becomes -1 and the new list keeps
                            // its own current index.
                            newIndex = -1;
                        }
                    }

                    // Only use the new index if it is valid
                    if (fastForwardList.isValidIndex(newIndex)) {
                        // Use the new index as the current index
                        fastForwardList.setCurrentIndex(newIndex);
                    }
                }

                // Update the playbackState in the new list
                fastForwardList.playbackState = this.audioService.getPlaybackState();
            }

            // Always set the replacement playlist
            this.audioService.setPlaylist(fastForwardList);
            this.audioService.startIndex = 0;        // Start at index 0
        }
    }

    /**
     * -1 means no track was requested at launch.
     */
    private int autoPlayTrack = -1;

    /**
     * Must equal the id passed to showDialog for the spinner, so showTrackInfoDialog removes that
     * same dialog.
     */
    private static final int REQUESTING_TRACK_INFO_DIALOG_ID = 3;

    /**
     * Tells onServiceConnected and refreshPlaylistAdapter to start track 0 once a list and a
     * service are both available.
     */
    private boolean pendingRefresh;

    /**
     * Volatile, so a write from any thread is seen by the next hasNewHtml check.
     */
    volatile String lastBadHtml;

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both actions registered in onStart arrive here; neither branch changes any state.
            String action = intent.getAction();

            if ("fr.evdaro.quranmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if  ("fr.evdaro.quranmp3.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
}
