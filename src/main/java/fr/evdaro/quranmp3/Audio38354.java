/*
 * Shows a playlist of audio tracks in a list, with transport controls, shuffle and repeat toggles,
 * a share action, a track-info dialog and per-track context actions such as setting a track as a
 * ringtone, notification or alarm sound. The track list is built from resource arrays, either
 * directly in onCreate or through Audio38354_PlaylistManager, which answers with local broadcasts
 * that PlaylistManagerReceiver handles. onStart binds AudioService and registers the broadcast
 * receivers, and onStop undoes both. Playback broadcasts from the service drive the seek bar, time
 * labels, title and play/pause buttons. The playlist object is shared with the service whenever
 * both describe the same playlist, and shuffle and repeat modes persist in shared preferences so
 * the list and the service can be resynchronised.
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
 * Acts as its own click listener for the transport buttons and as the adapter's item and
 * context-menu listener. A tap on a row therefore reaches onTrackSelected, and a long press builds
 * the menu in onTrackContextMenu, whose group and item ids come back to onContextItemSelected.
 */
public class Audio38354 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Kept static so every instance shares one helper; isParentReachable uses it to ask whether
     * the "material" feature is supported.
     */
    private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();
    private static boolean enabled = true;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The list the screen shows. When the bound service holds a list that matches it,
     * onServiceConnected replaces this reference with the service's own instance, so changes to
     * the current index or modes are seen by both.
     */
    private Playlist playlist;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * True when the track arrays need expanding through the playlist manager. It is saved across
     * recreation and decides whether onRestart reloads or re-expands the list and whether onStop
     * saves it.
     */
    private boolean playlistExpandable;

    /**
     * The refresh menu item whose action view is expanded while the manager is busy. It is null
     * before the menu exists and when the menu has no refresh entry.
     */
    private MenuItem refreshItem;

    /**
     * Decides in onCreateOptionsMenu whether the refresh entry stays in the menu; it is set when
     * the list comes from the playlist manager.
     */
    private boolean needRefreshAction;

    /**
     * Remembers a refresh animation requested before refreshItem existed, so onCreateOptionsMenu
     * can start it once the item is created; it is cleared once the animation is started or
     * stopped.
     */
    private boolean progressActive;
    /**
     * Request to start track 0 once both the playlist and the service are ready.
     * refreshPlaylistView or onServiceConnected consumes it, whichever runs with both present.
     */
    private boolean autoPlayPending;

    /**
     * Set when the framework asks for a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * Last text given to the title view. Several handlers compare it with the no_track string to
     * decide whether an existing title may be replaced or cleared.
     */
    private String currentTitle;

    /**
     * Display rotation captured at creation, or -1 if no display was available.
     */
    private int lastRotation = -1;

    /**
     * Local (in-process) broadcast manager; the three receivers below are registered with it only
     * between onStart and onStop and are null otherwise, which lets onStart tell whether
     * registration is needed.
     */
    private LocalBroadcastManager broadcastManager;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private Audio38354.CacheSyncTask syncTask;

    /**
     * Content view of the track-info dialog, inflated in onCreateDialog and read by
     * onPrepareDialog and onSaveInstanceState to fill it and capture its scroll offset.
     */
    private View trackInfoView;

    /**
     * Text and scroll position for the track-info dialog. showTrackInfoDialog fills them,
     * onSaveInstanceState and onCreate carry them across recreation, and onPrepareDialog hides
     * each section whose string is null or empty.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose metadata is being fetched and the task fetching it. A non-null pendingItem is
     * saved with the instance state, so a recreated activity knows that a fetch was interrupted
     * and reopens the progress dialog.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;

    /**
     * True while the track-info dialog should be shown; either dialog button or cancelling it sets
     * this back to false.
     */
    boolean showingTrackInfo;
    /**
     * Compared by isNewHtml against a URI to decide whether a live stream's metadata should be
     * fetched. Being volatile, a write from any thread is seen by all others.
     */
    volatile String lastBadHtml;

    /**
     * Mirrors AudioService broadcasts into the controls. Each broadcast is dropped while the
     * service is playing a list other than this screen's, so another screen's playback never
     * alters this UI.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // When the service is absent, or has a different list, every action is ignored,
            // including errors and position ticks.
            if(!isPlayingCurrentPlaylist()) {
                return;
            }

            if("fr.evdaro.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
                String statusCode = intent.getStringExtra("fr.evdaro.quranmp3.extra.STATE");
                intent.getIntExtra("fr.evdaro.quranmp3.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for a name that is not a PlaybackState
                // constant, and NullPointerException when the STATE extra is absent, so senders
                // must always include a valid name.
                AudioService.PlaybackState status = AudioService.PlaybackState.valueOf(statusCode);

                switch(status) {
                    // The seek bar is looked up again because onStop nulls the cached reference.
                    // The title is cleared only when it shows a real track, so the no_track text
                    // stays in place.
                    case Stopped: {
                        if(seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();

                        if(currentTitle != null && !currentTitle.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    // A new track is loading, so its title is shown at once, and the pause button
                    // is shown even before audio starts so the user can stop the preparation.
                    case Preparing: {
                        if(audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }

                    // updateControls reloads duration, position and title from the service and,
                    // while it plays, schedules progressUpdater for the once-a-second updates.
                    case Playing: {
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    }

                    // Pausing starts the blinker, which toggles the current-time label; the other
                    // states call stopBlink, which leaves the label visible.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if(blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                }
                // Rows display per-track state, so every state change redraws the whole list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if("fr.evdaro.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
                // Ticks arrive only when the seek bar is cached; between onStop and the next
                // updateControls they are skipped. For a position of 65000 the label shows what
                // TimeFormatter makes of 65000.
                if(seekBar != null) {
                    int seekPosition = intent.getIntExtra("fr.evdaro.quranmp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if("fr.evdaro.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String displayText = intent.getStringExtra("fr.evdaro.quranmp3.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. Otherwise, if the service has stopped and a real
                // title is showing, the new text is replaced by an empty string, so a stopped
                // player does not display a fresh now-playing line.
                if(displayText == null || displayText.length() == 0) {
                    displayText = getString(R.string.no_track);
                } else if(audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && (currentTitle != null && !currentTitle.equals(getString(R.string.no_track)))) {
                    displayText = "";
                }
                setTrackTitle(displayText);
            } else if("fr.evdaro.quranmp3.broadcast.TRACK_CHANGED".equals(action)) {

            } else if("fr.evdaro.quranmp3.broadcast.ERROR".equals(action)) {
                // A null message leaves the current title unchanged.
                String errorMessage = intent.getStringExtra("fr.evdaro.quranmp3.extra.ERROR_MESSAGE");
                if(errorMessage != null) {
                    setTrackTitle(errorMessage);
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
     * Handles the results of load, expand, save and error requests sent to
     * Audio38354_PlaylistManager, swapping in the manager's current playlist and resynchronising
     * the service, the list view and the indicators.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("fr.evdaro.quranmp3.Audio38354.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, because it must compare the service's list
                // with the old list; afterwards the comparison would be against the new one. The
                // service is then updated only if it had no list or was holding this screen's
                // list.
                boolean updateCurrentReference = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));

                // The loaded list carries its own modes, so the modes saved in preferences are
                // forced onto it to keep the toggles and the service consistent.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist newList = Audio38354_PlaylistManager.getCurrentPlaylist();
                if(newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // buildTrackIndex runs before the adapter gets the list, so the current index
                    // taken from the service is already set when the rows are drawn.
                    buildTrackIndex(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    // Writes the freshly loaded list back through the manager, and its age then
                    // reflects this load.
                    savePlaylist();

                    // buildTrackIndex may already have installed the list, but this repeats it
                    // whenever updateCurrentReference allows, which covers the case where
                    // buildTrackIndex returned early.
                    if(updateCurrentReference) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateControls();

                    // After a reload the blinker restarts if the service is paused on this list,
                    // because the Paused broadcast that first started it may have come before this
                    // screen existed.
                    if(audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if("fr.evdaro.quranmp3.Audio38354.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved list to load, the list is rebuilt from the resource arrays
                // instead.
                expandPlaylist();
            } else if("fr.evdaro.quranmp3.Audio38354.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED, without a savePlaylist call here because
                // expandPlaylist asks the manager to save after expanding.
                boolean updateCurrentReference = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist newList = Audio38354_PlaylistManager.getCurrentPlaylist();
                if(newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    buildTrackIndex(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    if(updateCurrentReference) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Runs whether or not a list came back, so the refresh animation started by
                // expandPlaylist always ends.
                stopRefreshAnimation();
            } else if("fr.evdaro.quranmp3.Audio38354.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if("fr.evdaro.quranmp3.Audio38354.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra holds a PlaylistStatus constant name; a null extra skips the
                // switch, and an unknown name makes valueOf throw IllegalArgumentException.
                String codeStr = intent.getStringExtra("fr.evdaro.quranmp3.PlaylistManager.extra.STATUS");
                if(codeStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(codeStr);
                    switch (status) {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        // Only expansion starts the refresh animation, so only an expansion error
                        // needs to stop it.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("fr.evdaro.quranmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if("fr.evdaro.quranmp3.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Background pass that reconciles the cache service's records with the playlist: it locks or
     * unlocks downloaded files according to CachePolicy, starts queued downloads, and marks which
     * item is playing, streaming or paused. The activity field must be set before execute. It
     * returns true if any record changed so that onPostExecute redraws the list.
     */
    final class CacheSyncTask extends AsyncTask<String, Void, Boolean> {
        Audio38354 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(String... args) {
            // Without a playlist or a cache service there is nothing to reconcile, and false means
            // no redraw.
            if(activity.playlist != null && activity.cacheService != null) {
                // Both policy flags are read once per pass, so a policy change mid-pass takes
                // effect on the next run.
                boolean keepSongsWanted = CachePolicy.keepDownloaded();
                boolean fetchSongsWanted = CachePolicy.fetchQueued();

                if (activity.audioService != null) {
                    boolean playingCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, a placeholder item stands in for the
                    // current item. Each later use of itemIsCurrent is also gated on
                    // playingCurrent, so the placeholder comparison never decides an outcome by
                    // itself.
                    AudioItem currentItem = playingCurrent
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int size = activity.playlist.size();
                    boolean stopped = false;

                    // The loop checks isCancelled on each item, so a cancel from onStop ends the
                    // pass early; onPostExecute then ignores the partial result.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean itemIsCurrent = item.isSameAs(currentItem);

                            if (activity.cacheService.isTracked(key)) {
                                CacheItem cacheInfo = activity.cacheService.getCacheItem(key);

                                // A locked entry is unlocked when downloads should not be kept, or
                                // when its file no longer exists. For example, with keepDownloaded
                                // false, every locked entry is unlocked.
                                if (cacheInfo.locked) {
                                    boolean unlock = !keepSongsWanted || !isCachedFile(activity, cacheInfo.filePath);
                                    if (unlock) {
                                        activity.cacheService.setItemFlag(key, false);
                                        stopped = true;
                                    }
                                } else {
                                    // An unlocked DOWNLOADED entry is locked if downloads are kept
                                    // and the file exists; otherwise its state is reset to NONE.
                                    // With keepDownloaded true and the file missing, the entry
                                    // goes to NONE.
                                    if (cacheInfo.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean be_safe = keepSongsWanted && isCachedFile(activity, cacheInfo.filePath);
                                        if (be_safe) {
                                            activity.cacheService.setItemFlag(key, true);
                                        } else {
                                            activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                        }
                                        stopped = true;
                                    }
                                }

                                CacheItem.CacheState cacheStatus = cacheInfo.state;
                                // Queued entries start downloading only when the fetch policy
                                // allows it and the item is downloadable and not a live stream. An
                                // entry still marked PLAYING or STREAMING that is not the
                                // service's current item is set to STOPPED.
                                if (fetchSongsWanted && cacheStatus == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.streamInfo.isLive()) {
                                        activity.cacheService.downloadItem(item.uri);
                                    }
                                } else if (cacheStatus == CacheItem.CacheState.PLAYING || cacheStatus == CacheItem.CacheState.STREAMING) {
                                    if (!playingCurrent || !itemIsCurrent) {
                                        activity.cacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                        stopped = true;
                                    }
                                }
                            }
                            // The current item's record mirrors the service: STREAMING or PLAYING
                            // while audio plays, depending on the source, PAUSED when paused.
                            if (playingCurrent && itemIsCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                                } else {
                                    // In any other service state the record is left untouched, and
                                    // continue skips the change flag below.
                                    continue;
                                }
                                stopped = true;
                            }
                        }
                    }
                    return stopped;
                } else {
                    // With no audio service bound, only the lock and unlock rules apply;
                    // play-state marking and queued downloads need the service branch above.
                    int size = activity.playlist.size();
                    boolean stopped = false;

                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (activity.cacheService.isTracked(key)) {
                                CacheItem cacheInfo = activity.cacheService.getCacheItem(key);
                                if (cacheInfo.locked) {
                                    boolean unlock = !keepSongsWanted || !isCachedFile(activity, cacheInfo.filePath);
                                    if (unlock) {
                                        activity.cacheService.setItemFlag(key, false);
                                        stopped = true;
                                    }
                                } else {
                                    if (cacheInfo.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean be_safe = keepSongsWanted && isCachedFile(activity, cacheInfo.filePath);
                                        if (be_safe) {
                                            activity.cacheService.setItemFlag(key, true);
                                        } else {
                                            activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                        }
                                        stopped = true;
                                    }
                                }
                            }
                        }
                    }
                    return stopped;
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Redraws only for a finished pass that changed something and only while the list view
            // exists.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * -1 marks "not yet resolved"; onCreate replaces it with AppUtils.getDefaultColor, and the
     * share fallback label uses it.
     */
    int defaultColor = -1;
    private int toolbarColor;

    /**
     * Tints for the control icons and labels. applyToolbarColors recomputes both, and the shuffle
     * and repeat indicators pick one or the other by mode.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFffffff;

    /**
     * serviceBinding is set when a bind is requested and serviceBound when the connection arrives.
     * Together they keep onStart and playTrack from issuing a second bindService; onStop clears
     * both after unbinding.
     */
    private boolean serviceBound;
    private boolean serviceBinding = false;
    /**
     * Set by playerConnection and nulled in onDestroy. Nearly every use checks it for null first,
     * because broadcasts and clicks can arrive before the connection.
     */
    private AudioService audioService;
    /**
     * View references found lazily with findViewById; onStop and playTrack null some of them so
     * the next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Filled in and cleared by cacheConnection's callbacks; cacheService is the object
     * CacheSyncTask and the download context actions use when present.
     */
    private boolean cacheBound = false;
    private AudioCacheService cacheService;
    private CacheHandle cacheHandle;

    // True when the cache service knows a local file for this name and that file exists.
    private static boolean isCachedFile(Audio38354 activity, String fileName) {
        // The null and empty checks come first, so getFilePath is asked only about a real name,
        // and a missing cache service yields false.
        return activity.cacheService != null && fileName != null && fileName.length() > 0
                && new File(activity.cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Feature switches: the first four gate context-menu entries and their handlers, and
     * shareMenuEnabled keeps or removes the share item in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * One Toast is reused, so a new message replaces the visible one instead of queueing behind
     * it.
     */
    private Toast toast = null;

    /**
     * Built during activity construction on the main thread, so posted runnables run there; used
     * to move dialog changes out of the current callback.
     */
    private final Handler handler = new Handler();

    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen. permissionRequest and pendingTrackIndex
     * keep the pending sound action across permission and settings round trips, with -1 meaning
     * nothing is pending.
     */
    private static final int SETTINGS_PERMISSION_REQUEST_NUMBER = 50;
    private int permissionRequest = -1;
    private int pendingTrackIndex = -1;

    /**
     * Builds the share text for one item: the title, a parenthesised list of whichever of artist,
     * album and year are present, then the URI for playable items, all wrapped in the listening_to
     * string. With title "T", album "B" and year "2001" and no artist, the text becomes "T (B,
     * 2001)". A track without a title falls back to its URI, and a null item yields listening_to
     * of an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String trackText = "";

        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                // The order is fixed as artist, album, year, with ", " only between parts that are
                // present; if only the year exists the result is "T (2001)".
                if(haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if(haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if(haveYear) {
                            title += ", " + year;
                        }
                    } else if(haveAlbum) {
                        title += album;
                        if(haveYear) {
                            title += ", " + year;
                        }
                    } else if(haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                trackText = title;

                // A playable item also gets its URI after a space, so the shared text links to the
                // audio.
                if(item.isPlayable()) {
                    if(trackText.length() > 0) {
                        trackText += " ";
                    }
                    trackText += item.uri;
                }
            } else {
                // A blank URI leaves trackText empty.
                String url = item.uri;
                if(url != null && url.length() > 0) {
                    trackText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackText);
    }

    /**
     * Starts setting a track as a system sound, first making sure external storage can be written.
     * Request codes 1, 2 and 3 map to sound types 1, 2 and 4, which getSoundTypeName names as
     * ringtone, notification and alarm sounds. The code and index are stored first so that the
     * permission callbacks can finish or discard the request.
     */
    private void setTrackAsSound(int requestCode, int trackIndex) {
        this.permissionRequest = requestCode;
        this.pendingTrackIndex = trackIndex;
        // When permission is missing, the action continues in onRequestPermissionsResult under the
        // same request code; this method does nothing more itself.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // If the platform says a rationale is due, a confirmation dialog comes first. OK
            // requests the permission, while Cancel, any other button or dismissing the dialog
            // clears the pending request.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio38354.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequest);
                                        break;
                                    }

                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        permissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }

                                    default: {
                                        permissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Request code 3 becomes type 4. Any other code starts nothing but still clears the
            // pending request below.
            switch (requestCode) {
                case 1:
                    startSetRingtone(trackIndex, 1);
                    break;

                case 2:
                    startSetRingtone(trackIndex, 2);
                    break;

                case 3:
                    startSetRingtone(trackIndex, 4);
                    break;

            }
            // The request is finished once started, so later permission callbacks find nothing
            // pending.
            permissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON list, passing maxAgeMillis as the
     * maximum-age extra. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * and the latter triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("fr.evdaro.quranmp3.Audio38354.PlaylistManager.action.LOAD",
                null, Audio38354.this, Audio38354_PlaylistManager.class);
        intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", "Audio38354_playlist.json");
        intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the track-info fields from the item and, for a live stream, from its metadata, then
     * opens DIALOG_TRACK_INFO, which onPrepareDialog renders from those fields. The pending fetch
     * state is cleared first, and the rest is posted to the handler so it runs on the main thread
     * even when a metadata task calls back from elsewhere.
     */
    private void showTrackInfoDialog(final AudioItem item, final TrackData trackData) {
        pendingTask = null;
        pendingItem = null;
        // If the handler is null, nothing is shown and the progress dialog stays open.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    {
                        TrackData trackMetadata = trackData;

                        String shoutcast = "";
                        // TrackData.empty() is compared by reference, so only that exact instance
                        // counts as "no metadata". With metadata, a title of "Radio" and a
                        // metadata title of "Song" give "Radio", two line separators, then "Song".
                        if (trackMetadata != null && trackMetadata != TrackData.empty()) {
                            String lineSep = System.getProperty("line.separator");

                            String title = item.title;
                            if (trackMetadata.getTitle().length() > 0) {
                                title += lineSep + lineSep + trackMetadata.getTitle();
                            }

                            trackInfoTitle = title;

                            // The metadata block is five lines: online or offline status, current
                            // listeners out of the limit, peak listeners, maximum listeners and
                            // bitrate, joined by the platform line separator.
                            shoutcast = getString(trackMetadata.online != 0 ?
                                    R.string.metadata_status_online : R.string.metadata_status_offline);

                            shoutcast += lineSep;
                            shoutcast += getString(R.string.metadata_current_listeners,
                                    trackMetadata.currentListeners, trackMetadata.listenerLimit);

                            shoutcast += lineSep;
                            shoutcast += getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners);

                            shoutcast += lineSep;
                            shoutcast += getString(R.string.metadata_max_listeners, trackMetadata.maxListeners);

                            shoutcast += lineSep;
                            shoutcast += getString(R.string.metadata_bitrate, trackMetadata.bitrate);
                        } else {
                            // Without metadata, the status text stays empty, so onPrepareDialog
                            // hides that section.
                            trackInfoTitle = item.title;
                        }

                        trackInfoShoutcast = shoutcast;
                        // Artist, album and year are blanked so that no values from a previous
                        // dialog show; onPrepareDialog hides those sections.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                    }

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Installs newList in the service while keeping the service's current track. If the service
     * holds a different object that describes the same playlist, the track index is carried over,
     * and the service's playback state is copied onto newList. If the service is playing an
     * unrelated list, the method returns without touching it. A null service or null newList makes
     * it do nothing.
     */
    private void buildTrackIndex(Playlist newList) {
        if (audioService != null && newList != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                // Playlist.sync() runs before the comparisons below read the service list.
                Playlist.sync();
                // If the service already holds this screen's own list object, the index transfer
                // is skipped; only the state copy and reinstall below run.
                if (!serviceList.isSame((Object) playlist)) {
                    // An unrelated list means another screen owns playback, so the early return
                    // also skips setPlaylist.
                    if (!serviceList.matches(newList)) {
                        return;
                    }
                    // The service's index is kept only if it still points at the item being
                    // played. Otherwise the item is searched for in newList, first as an item and
                    // then by URI. For example, index 3 holding another track and the playing item
                    // found at 5 give newList index 5.
                    int trackIndex = serviceList.getCurrentIndex();
                    if (trackIndex == -1
                            || !AudioItem.same(serviceList.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newList.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newList.indexOf(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // A -1 or out-of-range result leaves newList's own current index unchanged.
                    if (newList.isValidIndex(trackIndex)) {
                        newList.setCurrentIndex(trackIndex);
                    }
                }
                // Copying the state lets the rows show playing or paused for the right track
                // before any new broadcast arrives.
                newList.playbackState = audioService.getPlaybackState();
            }
            // Reached either when the service had no list or when it matched, so the service then
            // plays from newList.
            audioService.setPlaylist(newList);
            audioService.startIndex = 0;
        }
    }

    /**
     * Applies a shuffle mode to both the screen's list and the service's list, updates the
     * indicator, saves the mode under PLAYLIST_MODE and shows alertMessage if it is non-empty.
     * Turning shuffle on reorders the screen's list at once; SEQUENTIAL only records the mode.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String alertMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }

        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            boolean shuffleList = (shuffleMode == Playlist.ShuffleMode.SHUFFLE);
            if (shuffleList) {
                // The service list is shuffled separately only when it does not have the same
                // tracks as the freshly shuffled screen list; without a screen list it is always
                // shuffled.
                boolean needsShuffle = (playlist != null) ? !serviceList.hasSameTracks(playlist) : true;
                if (needsShuffle) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);
        SharedPreferences mediaPrefs = getPrefs();
        if (mediaPrefs != null) {
            SharedPreferences.Editor prefsEditor = mediaPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getSavedShuffleMode, which the indicators and
                // the options menu read, sees the new value at once.
                prefsEditor.commit();
            }
        }

        if (alertMessage != null && alertMessage.length() > 0) {
            showToast(alertMessage);
        }
    }

    /**
     * mode must not be null, because switching on a null enum throws NullPointerException.
     * SEQUENTIAL resets the icon and uses inactiveColor, SHUFFLE keeps the current icon and uses
     * activeColor, and any other value resets the icon, tints it inactive and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int tint;
            // The tint chosen in each case is applied by the single setColorFilter after the
            // switch.
            switch (mode) {
                case SEQUENTIAL: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = inactiveColor;
                    break;
                }

                case SHUFFLE: {
                    tint = activeColor;
                    break;
                }

                default: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            shuffleIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Chooses the repeat icon and tint by mode: OFF shows the plain icon in inactiveColor,
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain icon, both in activeColor. mode
     * must not be null for the same reason as in updateShuffleIndicator.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int tint;
            switch (mode) {
                case OFF: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = inactiveColor;
                    break;
                }

                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = activeColor;
                    break;
                }

                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The primary-colour filter set here is replaced by the SRC_IN filter after
                    // the switch, so ALL_TRACKS ends up tinted with activeColor.
                    repeatIndicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    tint = activeColor;
                    break;
                }

                default: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            repeatIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service and on the screen's list, updates the indicator, saves
     * the mode under REPEAT_MODE with a synchronous commit so later reads see it, and shows
     * alertMessage if it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String alertMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences mediaPrefs = getPrefs();
        if (mediaPrefs != null) {
            SharedPreferences.Editor prefsEditor = mediaPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if (alertMessage != null && alertMessage.length() > 0) {
            showToast(alertMessage);
        }
    }

    /**
     * The same listener handles both buttons and tells them apart by whichButton. The cancel
     * listener covers the back key and touches outside, which reach neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of play and pause is visible when both views exist: pause appears only when
     * pressed is true and the service is playing this screen's list. pressed=true while another
     * list plays still shows play.
     */
    private void updatePlayPauseButtons(boolean pressed) {
        boolean showStopButton = pressed && isPlayingCurrentPlaylist();

        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            if (showStopButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if (showStopButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null URI is never new. While lastBadHtml is null, every non-null URI is new; otherwise
     * only one different from lastBadHtml is.
     */
    private boolean isNewHtml(String html) {
        boolean newHtml = (html != null) && !html.equals(lastBadHtml);
        return newHtml;
    }

    /**
     * Explains, then sends the user to the system screen that grants permission to modify system
     * settings for this package. The result comes back to onActivityResult with
     * SETTINGS_PERMISSION_REQUEST_NUMBER, which retries setTrackAsSound with the stored request
     * code and track index.
     */
    private void requestSettingsPermission(int requestCode, int trackIndex) {
        permissionRequest = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The package URI makes the settings screen open on this app's
                                // entry.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:fr.evdaro.quranmp3"));
                                startActivityForResult(intent, SETTINGS_PERMISSION_REQUEST_NUMBER);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE: {
                                permissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            }

                            default: {
                                permissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Null or empty messages are ignored.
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

    /**
     * Recomputes activeColor and inactiveColor and applies them to the control bar. A nowPlaying
     * of -1 means the toolbar theme's primary text colour is used, or the previous activeColor if
     * no toolbar theme is set; any other value is used directly. inactiveColor is then the theme's
     * secondary text colour derived from activeColor, or activeColor itself when there is no
     * theme.
     */
    private void applyToolbarColors(int nowPlaying) {
        int tint;
        // onCreate passes -1, and onToolbarSwatchReady passes the swatch's secondary colour, which
        // may also be -1.
        if(nowPlaying == -1) {
            int toolbarTheme = ThemeUtils.getThemeResourceId(Audio38354.this, R.attr.toolbar_theme);
            if(toolbarTheme != 0) {
                tint = ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainTheme(Audio38354.this, toolbarTheme));
                activeColor = tint;
            }
        } else {
            activeColor = nowPlaying;
        }
        tint = activeColor;
        inactiveColor = activeColor;
        // The two assignments above are overwritten here, so inactiveColor depends only on this
        // branch.
        int toolbarTheme = ThemeUtils.getThemeResourceId(Audio38354.this, R.attr.toolbar_theme);
        if(toolbarTheme != 0) {
            tint = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(Audio38354.this, toolbarTheme), activeColor);
        } else {
            tint = activeColor;
        }
        inactiveColor = tint;

        ImageView play = (ImageView) findViewById(R.id.play);
        if(play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if(pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if(trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if(currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if(prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if(next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if(shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if(repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if(timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    /**
     * Checks that external storage is mounted, that the index selects a non-live item, and, for a
     * ringtone only, that the device has a phone, then asks SetRingtoneService to install the item
     * as the given sound type. Each failed check shows a toast instead. type must be 1, 2 or 4,
     * because getSoundTypeName throws for other values on the storage and live-stream messages.
     */
    private void startSetRingtone(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();
        if(Environment.MEDIA_MOUNTED.equals(state)) {
            if(playlist != null) {
                AudioItem item = null;
                if(playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if(item != null) {
                    if(!item.streamInfo.isLive()) {
                        // Types 2 and 4 skip the phone check, so notification and alarm sounds can
                        // be set on devices without telephony.
                        if(isPhoneAvailable() || type != 1) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("fr.evdaro.quranmp3.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("fr.evdaro.quranmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("fr.evdaro.quranmp3.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this,
                                    getString(R.string.unable_to_set_ringtone_on_wifi),
                                    Toast.LENGTH_LONG).show();

                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                            getString(R.string.error_could_not_get_selected_item),
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        getString(R.string.error_no_playlist),
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up once and then reuses it; without the view the text is dropped.
     */
    private void setTotalTime(String message) {
        if(totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(message);
        }
    }

    /**
     * Makes trackIndex current in the screen's list, hands the list to the service and sends it a
     * play command for that index. The item comes from the adapter, so nothing happens without an
     * adapter, for an index the adapter does not return an item for, or without a bound service.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // recyclerView must already be set, which onCreate guarantees.
        PlaylistAdapter localAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (localAdapter != null) ? (AudioItem) localAdapter.getItem(trackIndex) : null;
        if(item != null) {
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setPlaylistChanged(false);

                // The play action and target class come from the running service, so the command
                // reaches the same service this screen is bound to.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("fr.evdaro.quranmp3.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // Dropping the cached title view makes the next setTrackTitle look it up again.
                trackTitleView = null;
                // If no binding exists yet, the same intent is used to bind, and
                // onServiceConnected then refreshes the controls; otherwise they are refreshed
                // now.
                if(!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    private void setCurrentTime(String message) {
        if(currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(message);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a sound type to its display name: 1 to ringtone, 2 to notification sound and 4 to alarm
     * sound. Any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int messageId;

        switch(type) {
            case 1:
                messageId = R.string.ringtone;
                break;

            case 2:
                messageId = R.string.notification_sound;
                break;

            case 4:
                messageId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(messageId);
    }

    /**
     * currentTitle is updated even when the view cannot be found, so later comparisons against
     * no_track still see the latest text.
     */
    private void setTrackTitle(String title) {
        currentTitle = title;
        if(trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays through the playlist manager service, which
     * then saves it and broadcasts PLAYLIST_EXPANDED. A seed list with the saved modes and this
     * class's name as its id is published with setCurrentPlaylist before the service starts; the
     * EXPANDED handler later reads getCurrentPlaylist back.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("fr.evdaro.quranmp3.Audio38354.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio38354_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio38354/playlist_335788_62321_38354";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.playlistId = getClass().getName();
        // This seed list replaces whatever the manager held, including a list currently published
        // by savePlaylist.
        Playlist newList = expander.build();
        Audio38354_PlaylistManager.setCurrentPlaylist(newList);

        intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio38354_track_files);
        intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio38354_track_titles);
        intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio38354_track_descriptions);
        intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio38354_track_types);
        intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME",
                "Audio38354_playlist.json");
        // Because the manager saves after expanding, the EXPANDED handler does not call
        // savePlaylist itself.
        intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist, creating the adapter the first time and swapping its list
     * afterwards, then scrolls back to the row stored by savePlaybackState. When the service is
     * bound, it also carries out any pending autoplay; without the service, the request waits for
     * onServiceConnected.
     */
    private void refreshPlaylistView() {
        if(recyclerView == null) {
            return;
        }

        PlaylistAdapter adapter;
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter newAdapter = new PlaylistAdapter(this, this, this, playlist, fr.evdaro.quranmp3.R.layout.audio_list_row_audio38354);
            adapter = newAdapter;
            recyclerView.setAdapter(newAdapter);
        } else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The row index lives in the activity's own preferences, separate from the modes kept in
        // getPrefs.
        SharedPreferences listState = getPreferences(MODE_PRIVATE);
        if (listState != null) {
            int scrollPos = listState.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollPos);
            }
        }

        // Autoplay from the launching intent takes priority over autoPlayPending and is consumed
        // exactly once, because autoPlayTrack is reset to -1 whether or not playback starts.
        if(playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean updateCurrentReference = playlist.matches(audioService.getPlaylist());

                // && binds tighter than ||, so this reads isStreamingNow() || (isPaused() &&
                // !updateCurrentReference). For example, a service paused on this same list does
                // not start playing, while a service paused on another list does.
                if (audioService.isStreamingNow() || audioService.isPaused() && !updateCurrentReference) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if(!autoPlayPending) {
                return;
            } else {
                boolean updateCurrentReference = playlist.matches(audioService.getPlaylist());

                if (audioService.isStreamingNow() || audioService.isPaused() && !updateCurrentReference) {
                    playTrack(0);
                }
            }
            // Cleared after either branch, so an autoplay request is tried at most once here.
            autoPlayPending = false;
        }
    }

    /**
     * Negative indices, which the adapter may report for no row, are ignored.
     */
    @Override
    public final void onTrackSelected(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);
        String audioEvent = getAnalyticsEvent();
        String audioScreen = getActivityTitleForAnalytics();
    }

    /**
     * The group id chosen here selects the action in onContextItemSelected, and the item id
     * carries the track index. Entries are added only for a valid index; the track-info entry,
     * group 6, appears only when the item exists, and the ringtone entry, group 1, only on devices
     * with a phone.
     */
    @Override
    public final void onTrackContextMenu(ContextMenu menu, int trackIndex) {
        if(playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, fr.evdaro.quranmp3.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(fr.evdaro.quranmp3.R.string.audio_context_menu_title);
            }

            // Every feature entry other than track info is gated by its own enabled flag, and
            // onContextItemSelected checks the same flags again.
            if(ringtoneEnabled && isPhoneAvailable()) {
                menu.add(1, trackIndex, 0, fr.evdaro.quranmp3.R.string.audio_context_menu_ringtone);
            }
            if(notificationEnabled) {
                menu.add(2, trackIndex, 0, fr.evdaro.quranmp3.R.string.audio_context_menu_notification_sound);
            }
            if(alarmEnabled) {
                menu.add(3, trackIndex, 0, fr.evdaro.quranmp3.R.string.audio_context_menu_alarm_sound);
            }
            if(shareEnabled) {
                menu.add(4, trackIndex, 0, fr.evdaro.quranmp3.R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio38354_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names read from the activity_000_classes array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
        return classNames;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Parent navigation is allowed only when the theme helper supports "material".
     */
    @Override
    protected boolean isParentReachable() {
        return themeHelper.supports(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * After the system write-settings screen, the stored ringtone, notification or alarm request
     * is retried through setTrackAsSound if writing is now allowed, and dropped otherwise. The
     * result code is not checked; only the current permission state counts.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == SETTINGS_PERMISSION_REQUEST_NUMBER) {
            if (canWriteSettings()) {
                if (permissionRequest != -1 && pendingTrackIndex != -1) {
                    setTrackAsSound(permissionRequest, pendingTrackIndex);
                }
            } else {
                permissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control-bar buttons. Play always hands the screen's list to the service before
     * starting, so pressing play takes over playback from any other list.
     */
    @Override
    public void onClick(View view) {
        if(view != null) {
            int id = view.getId();
            if(id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    // The current index is sent as is; a missing list sends 0.
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    startIntent.putExtra("fr.evdaro.quranmp3.extra.TRACK_INDEX", trackIndex);
                    startIntent.putExtra("fr.evdaro.quranmp3.extra.PLAYER_TYPE", 0);
                    startService(startIntent);
                    String audioEvent = getAnalyticsEvent();
                    String audioScreen = getActivityTitleForAnalytics();
                }
            } else if(id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if(id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if(id == R.id.prev) {
                // Previous and next go through the service only when it plays this list; otherwise
                // only the screen's cursor moves and the rows are redrawn, without any playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
                    }
                }
            } else if(id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
                    }

                }
            } else if(id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the saved mode, not the list's
                // field, so the toggle matches the indicator.
                Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();
                if(savedShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if(id == R.id.indicator_repeat) {
                Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
                switch (savedRepeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Handles a chosen context-menu entry. The item id is the track index and the group id is the
     * action: 1 to 3 set a system sound, 4 shares, 6 shows track info, 11 to 19 are download, play
     * and cache actions, and other groups go to super. Most cases return true directly; only the
     * play cases fall out of the switch and reach the final return.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 means no track, and the entry goes to super.
        int trackIndex = item.getItemId();

        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                case 1: {
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setTrackAsSound(1, trackIndex);
                        } else {
                            requestSettingsPermission(1, trackIndex);
                        }
                    }
                    return true;
                }

                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setTrackAsSound(2, trackIndex);
                        } else {
                            requestSettingsPermission(2, trackIndex);
                        }
                    }
                    return true;
                }

                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setTrackAsSound(3, trackIndex);
                        } else {
                            requestSettingsPermission(3, trackIndex);
                        }
                    }
                    return true;
                }

                // Shares the item's text with ACTION_SEND. When it cannot build the intent, a
                // toast explains why and true is still returned, so the selection counts as
                // handled.
                case 4: {
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            String text;
                            AudioItem selectedItem = playlist.getItem(trackIndex);
                            if (selectedItem != null) {

                                // The fallback label applies only if the built text is empty.
                                text = buildNowPlayingText(selectedItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppUtils.getDefaultLabel(this, defaultColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this,
                                        getString(R.string.error_could_not_get_selected_item),
                                        Toast.LENGTH_LONG).show();

                            }
                        } else {
                            Toast.makeText(this, getString(R.string.error_no_playlist),
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    return true;
                }

                // Sets pendingItem and shows the progress dialog; onPrepareDialog for that dialog
                // starts the metadata fetch that ends in showTrackInfoDialog.
                case 6: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            selectedItem.streamInfo.isLive();
                            pendingItem = selectedItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    return true;
                }

                // Downloads a non-live, downloadable track and plays it when done. The play
                // command is wrapped in a PendingIntent that the cache service can fire later,
                // together with a load intent so the service can restore this playlist first.
                case 11: {
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(trackIndex);
                        if (item2 != null && item2.isDownloadable() && !item2.streamInfo.isLive()) {
                            // Fresh ids from IdGenerator give each PendingIntent its own request
                            // code, so it does not match and reuse an earlier PendingIntent with
                            // an equal intent.
                            int notificationId = IdGenerator.nextId();
                            Playlist localList = playlist;
                            String trackTitle = item2.title;

                            Intent intent = new Intent("fr.evdaro.quranmp3.audio.action.PLAY", null, Audio38354.this, AudioService.class);
                            intent.putExtra("fr.evdaro.quranmp3.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("fr.evdaro.quranmp3.extra.PLAYER_TYPE", 0);
                            if (localList != null) {
                                intent.putExtra("fr.evdaro.quranmp3.extra.PLAYLIST_ID", localList.playlistId);
                            }
                            intent.putExtra("fr.evdaro.quranmp3.extra.PLAYLIST_MANAGER_PREFIX", Audio38354_PlaylistManager.getKeyPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                intent.putExtra("fr.evdaro.quranmp3.extra.TITLE", trackTitle);
                            }
                            Intent loadIntent = Audio38354_PlaylistManager.createLoadIntent(this,
                                    "Audio38354_playlist.json");
                            // The load intent names the same JSON file that loadPlaylist and
                            // savePlaylist use.
                            intent.putExtra("fr.evdaro.quranmp3.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                            // With a bound cache service the download is started directly;
                            // otherwise a DOWNLOAD intent carrying the autoplay PendingIntent
                            // starts AudioCacheService.
                            PendingIntent pendingIntent = PendingIntent.getService(this,
                                    notificationId, intent, 0);
                            if (pendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.startDownload(item2.uri, false, true, pendingIntent);

                                } else {
                                    Intent downloadIntent = new Intent("fr.evdaro.quranmp3.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("fr.evdaro.quranmp3.extra.FROM_URI", item2.uri);
                                    downloadIntent.putExtra("fr.evdaro.quranmp3.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("fr.evdaro.quranmp3.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }
                            } else {
                                Toast.makeText(Audio38354.this,
                                        getString(R.string.error_unable_to_start_audio_service),
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }
                            String audioEvent = getAnalyticsEvent();
                            String audioScreen = getActivityTitleForAnalytics();
                        }
                    }
                    return true;
                }

                // Download only: the same checks as above, with autoplay off and no PendingIntent.
                case 12: {
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(trackIndex);
                        if (item2 != null && item2.isDownloadable() && !item2.streamInfo.isLive()) {
                            if (cacheService != null) {
                                cacheService.downloadItem(item2.uri);
                            } else {
                                Intent downloadIntent = new Intent("fr.evdaro.quranmp3.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("fr.evdaro.quranmp3.extra.FROM_URI", item2.uri);
                                downloadIntent.putExtra("fr.evdaro.quranmp3.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    return true;
                }

                // Cancelling needs the bound cache service; without it, the entry does nothing.
                case 13: {
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem item2 = playlist.getItem(trackIndex);
                            if (item2 != null) {
                                cacheService.cancelDownload(item2.uri);
                            }
                        }
                    }
                    return true;
                }

                // Both groups play the track, then leave the switch to reach the final return
                // true.
                case 14:
                case 15: {
                    playTrack(trackIndex);
                    break;
                }

                // Pause and stop act only when the service plays this list and the index is
                // playable. Both then reset startIndex and the changed flag before sending the
                // command.
                case 16: {
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.canPlayIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setPlaylistChanged(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    return true;
                }

                case 17: {
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.canPlayIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setPlaylistChanged(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    return true;
                }

                // Restarts a track from the start. When it is the service's current list, the
                // player seeks to 0 and the cached position is cleared; otherwise only the cached
                // position is cleared. The rows are redrawn when either was done.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean restartTrack = false;

                        if (playlist.matches(audioService.getPlaylist()) && playlist.canPlayIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setPlaylistChanged(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setPosition(playlist.getUri(trackIndex), 0);
                            }
                            restartTrack = true;
                        } else if (cacheService != null) {
                            cacheService.setPosition(playlist.getUri(trackIndex), 0);
                            restartTrack = true;
                        }
                        if (restartTrack) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    return true;
                }

                // Deletes the item's cached file directly or through a DELETE intent when no cache
                // service is bound.
                case 19: {
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(trackIndex);
                        if (item2 != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(item2.uri);
                            } else {
                                Intent deleteIntent = new Intent("fr.evdaro.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(),
                                        AudioCacheService.class);
                                deleteIntent.putExtra("fr.evdaro.quranmp3.extra.FROM_URI", item2.uri);
                                startService(deleteIntent);
                            }
                            return true;
                        }
                    }
                    return true;
                }

                default: {
                    return super.onContextItemSelected(item);
                }
            }
            String audioEvent = getAnalyticsEvent();
            String audioScreen = getActivityTitleForAnalytics();
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Sets up the controls and the list, restores the dialog and title state after recreation,
     * then obtains the playlist. If the manager is idle, either a load is requested or the list is
     * built directly from the arrays; while it is busy, the refresh flags and animation are
     * restored instead. Finally it attaches the ad banner, records the rotation and colours the
     * control bar.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The broadcast manager must exist before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio38354_activity_title);

        // Inflate the music controls
        ViewStub controlsView = (ViewStub) findViewById(R.id.music_controls);
        // A stub that inflates to nothing is hidden; setInflatedId(View.NO_ID) keeps the stub's
        // own id off the inflated controls.
        if(controlsView != null) {
            controlsView.setLayoutResource(R.layout.music_controls);
            controlsView.setInflatedId(View.NO_ID);
            if(controlsView.inflate() == null) {
                controlsView.setVisibility(View.GONE);
            }
        }

        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        // recyclerView is assumed present in the layout; no null check follows.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; defaultColor stays set for the life of this instance.
        if (defaultColor == -1) {
            defaultColor = AppUtils.getDefaultColor(this);
        }

        boolean waitingForTrackInfo = false;
        // Only on recreation: these keys are the ones onSaveInstanceState writes, and a non-null
        // pendingItem means a metadata fetch was interrupted.
        if (savedInstanceState != null) {
            // Get previous state
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            waitingForTrackInfo = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The title is restored only if one was saved, so the view otherwise keeps its layout
            // text until updateControls runs.
            currentTitle = savedInstanceState.getString("StatusText");
            if(currentTitle != null) {
                setTrackTitle(currentTitle);
            }

            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check the intent to see if autoplay is requested
        Intent intent = getIntent();
        // Autoplay is read from the intent only on a fresh start, so recreation does not start the
        // same track again.
        if(intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // A maximum age of 0 is passed when track-info state is being restored; otherwise the
        // large default is used.
        long maxAge = (showingTrackInfo || waitingForTrackInfo)
                ? 0 : 86400000L;

        autoPlayPending = false;
        // While the manager is still loading from an earlier instance, no new request is sent; its
        // broadcast will reach this instance's receiver after onStart.
        if (!Audio38354_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.needsExpansion(this, R.array.Audio38354_track_types,
                    R.array.Audio38354_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(maxAge);
            } else {
                // Lists that need no expansion are built synchronously from the four arrays and
                // shown at once, without the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio38354/playlist_335788_62321_38354";
                expander = expander.withTracks(this, R.array.Audio38354_track_files,
                        R.array.Audio38354_track_titles,
                        R.array.Audio38354_track_descriptions,
                        R.array.Audio38354_track_types);

                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getSavedShuffleMode();
                expander.repeatMode = getSavedRepeatMode();
                expander.playlistId = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // After recreation, playlistExpandable and needRefreshAction come from the saved
            // state, so they are recomputed only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.needsExpansion(this, R.array.Audio38354_track_types,
                        R.array.Audio38354_track_files);

                needRefreshAction = playlistExpandable;
            }
            if (Audio38354_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Attached here and again in onDelayedAdLoad.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.attachBanner(this, adLayout);

        WindowManager windowService = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowService.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyToolbarColors to take the colours from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Creates the managed dialogs; their content is filled in later by onPrepareDialog. Both ways
     * of closing the track-info dialog clear showingTrackInfo, so it is not reopened after
     * recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch(id) {
            case DIALOG_TRACK_INFO: {
                // The view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            // Indeterminate dialog shown while metadata is fetched.
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progDialog = new ProgressDialog(this);
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog only while a task is pending.
                // With no task the dialog just closes, and pendingItem is left as it was.
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progDialog;
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return(dialog);
    }

    /**
     * Inflates the options menu, keeps or removes the share and refresh items according to the
     * flags, and starts a refresh animation requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(fr.evdaro.quranmp3.R.menu.audio_list_options_menu, menu);

        boolean additionalItemsAvailable = false;

        // When enabled, the share item always shows as an action with the share icon; otherwise it
        // is removed.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(fr.evdaro.quranmp3.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(fr.evdaro.quranmp3.R.id.share);
        }
        // refreshItem is captured for later animation. A request remembered in progressActive
        // starts now, and when it does, startRefreshAnimation clears the flag.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if(progressActive) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean result = super.onCreateOptionsMenu(inflater, menu, additionalItemsAvailable);
        return result;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.attachBanner(this, adLayout);
    }

    /**
     * Cancels any running metadata fetch and drops the references to the item and the service
     * before the activity goes away.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Cases that set handled return true; the shuffle cases and the
     * repeat cases without a playlist leave it false, so super also receives those items.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case fr.evdaro.quranmp3.R.id.goto_current_track: {
                Toast.makeText(this, fr.evdaro.quranmp3.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            // The shuffle items save the mode but pass no message, so no toast is shown.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            // Saves the scroll and playback state, then re-expands the list from the resource
            // arrays.
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                String audioEvent = getAnalyticsEvent();
                String audioScreen = getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }

            // Shares what is playing. With a track loaded in the service, the text is listening_to
            // with its title, unless the title is no_track, followed by the playable URI.
            // Otherwise it is built from the screen list's current item, and if both give nothing,
            // listening_to with the default label.
            case fr.evdaro.quranmp3.R.id.share: {
                String text = "";
                if(audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(fr.evdaro.quranmp3.R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if(currentItem != null && currentItem.isPlayable()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }

                } else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    // Reached when the service has no track but the screen's list has a current
                    // index.
                    AudioItem currentItem = playlist.getCurrentItem();
                    text = buildNowPlayingText(currentItem);
                }
                // Guarantees a non-empty text for the share intent.
                if(text.length() == 0) {
                    text = getString(fr.evdaro.quranmp3.R.string.listening_to, AppUtils.getDefaultLabel(this, defaultColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;

            }

            default: {
                break;
            }
        }
        if(!handled) {
            boolean selected = super.onOptionsItemSelected(item);
            return selected;
        } else {
            return true;
        }
    }

    /**
     * Saves the scroll position and playback state each time the screen goes to the background, so
     * refreshPlaylistView can scroll back.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Fills the managed dialogs each time they are shown. For track info, each optional section
     * and its heading and divider are shown only when its text is non-empty. For the progress
     * dialog, it picks and starts the metadata task suited to pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Filled only while showingTrackInfo is set and the view exists; otherwise the dialog
        // keeps its previous content.
        if (id == DIALOG_TRACK_INFO) {
            if(showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if(title != null) {
                    title.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                        ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                boolean haveArtist = (trackInfoArtist != null && trackInfoArtist.length() > 0);
                if(haveArtist) {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if(artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if(artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if(artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                boolean haveAlbum = (trackInfoAlbum != null && trackInfoAlbum.length() > 0);
                if(haveAlbum) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if(albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if(albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if(albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if(albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                boolean haveYear = (trackInfoYear != null && trackInfoYear.length() > 0);
                if(haveYear) {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if(yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if(yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if(yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if(yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                boolean haveShoutCast = (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0);
                if(haveShoutCast) {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if(shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descHeading = trackInfoView.findViewById(R.id.description_heading);
                View descLine = trackInfoView.findViewById(R.id.description_line);
                TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
                boolean haveDesc = (trackInfoDescription != null && trackInfoDescription.length() > 0);
                if(haveDesc) {
                    if(descHeading != null) {
                        descHeading.setVisibility(View.VISIBLE);
                    }
                    if(descLine != null) {
                        descLine.setVisibility(View.VISIBLE);
                    }
                    if(descText != null) {
                        descText.setText(trackInfoDescription);
                        descText.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied in a posted runnable, because the
                        // text has not been laid out yet and scrolling earlier would be clamped.
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if(scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public final void run() {
                                   scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }

                } else {
                    if(descHeading != null) {
                        descHeading.setVisibility(View.GONE);
                    }
                    if(descLine != null) {
                        descLine.setVisibility(View.GONE);
                    }
                    if(descText != null) {
                        descText.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == DIALOG_GETTING_TRACK_INFO) {
            // A local copy is taken, so the IOException handler still sees the item after
            // pendingItem is cleared.
            final AudioItem item = pendingItem;
            if (item != null) {
                // For a live stream, metadata is fetched only when isNewHtml accepts its URI;
                // otherwise the dialog opens with no metadata.
                if(item.streamInfo.isLive()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        StreamMetadataCallback callback = new StreamMetadataCallback(this, item);
                        StreamMetadataTask metadataTask = new StreamMetadataTask(callback);
                        pendingTask = metadataTask;
                        metadataTask.execute(item.uri);
                    } else {
                        showTrackInfoDialog(item, TrackData.empty());
                    }
                } else {
                    pendingItem = item;
                    UrlMetadataCallback callback = new UrlMetadataCallback(this, item);
                    // Asset tracks are opened from the app's assets, inside the playlist's folder
                    // when one is set; folder "audio" and URI "a.mp3" open "audio/a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask metadataTask = new AssetInfoTask(callback);
                        pendingTask = metadataTask;
                        try {
                            String assetName = item.uri;
                            String folderName = playlist != null ? playlist.folder : null;
                            if (folderName != null && !"".equals(folderName)) {
                                assetName = folderName + "/" + assetName;
                            }
                            AssetFileDescriptor assetDescriptor = getAssets().openFd(assetName);
                            metadataTask.execute(assetDescriptor);
                        } catch (IOException e) {
                            // If the asset cannot be opened, the fetch state is cleared and the
                            // info dialog opens without metadata.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        showTrackInfoDialog(item, TrackData.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        UrlMetadataTask metadataTask = new UrlMetadataTask(callback);
                        pendingTask = metadataTask;
                        metadataTask.execute(item.uri);
                    }
                }
            } else {
                // With no pending item, for example after the activity is recreated with the
                // dialog restored, the progress dialog is removed right away.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the saved modes, so the menu agrees
     * with the indicators.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                int checkedId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem selected = subMenu.findItem(checkedId);
                if (selected != null) {
                    selected.setChecked(true);
                }
            }
        }
        // Defaults to the repeat-off entry; the switch refines it for each known mode.
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF: {
                        checkedId = R.id.repeat_mode_off;
                        break;
                    }

                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                }
                MenuItem selected = subMenu.findItem(checkedId);
                if (selected != null) {
                    selected.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Completes a storage permission request from setTrackAsSound: codes 1, 2 and 3 start sound
     * types 1, 2 and 4 with the stored track index, but only when the first result is a grant.
     * Other codes go to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, 1);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, 2);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, 4);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // The pending request is cleared whatever the outcome, including for codes passed to
        // super.
        permissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * When returning to a stopped screen whose list is expandable, the ad state is reset and the
     * manager's status decides what happens: EXPANDED expands again, SAVED reloads the saved file,
     * and any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio38354_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that a configuration change is retaining this instance.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog and title state under the same keys onCreate reads. The key strings must
     * match exactly on both sides, including "LastBad7Html".
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Saved only while a fetch is pending, so onCreate can reopen the progress dialog.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the view only while the dialog is visible; otherwise the
        // previous value is not written.
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", currentTitle);
    }

    /**
     * Binds AudioService unless a bind is already done or requested, and registers the three
     * receivers unless they are already registered. Their null fields, reset in onStop, show
     * whether they are needed.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read again on each start, so changes made elsewhere take effect.
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding is set before binding so that playTrack and repeated starts do not bind a
        // second time.
        if(!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("fr.evdaro.quranmp3.audio.action.START", null, this, AudioService.class);
            intent.putExtra("fr.evdaro.quranmp3.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if(audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("fr.evdaro.quranmp3.broadcast.STATE_CHANGED");
            intentFilter.addAction("fr.evdaro.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("fr.evdaro.quranmp3.broadcast.POSITION_CHANGED");
            intentFilter.addAction("fr.evdaro.quranmp3.broadcast.TRACK_CHANGED");
            intentFilter.addAction("fr.evdaro.quranmp3.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if(ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("fr.evdaro.quranmp3.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("fr.evdaro.quranmp3.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if(playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("fr.evdaro.quranmp3.Audio38354.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("fr.evdaro.quranmp3.Audio38354.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("fr.evdaro.quranmp3.Audio38354.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("fr.evdaro.quranmp3.Audio38354.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("fr.evdaro.quranmp3.Audio38354.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updateControls();  // Doesn't do much unless the service is connected
    }

    /**
     * Saves an expandable list unless the manager is saving or expanding, cancels the cache task,
     * unbinds the service, unregisters the receivers, drops cached views and stops both
     * animations. The null receivers and cleared bind flags let the next onStart set everything up
     * again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipped while the manager is busy, so a save does not run alongside its work.
        if (playlistExpandable && !Audio38354_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        // Unbinding only when bound avoids an IllegalArgumentException from unbinding a connection
        // that is not registered.
        if(serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if(audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cleared so the next lookups find fresh views; AudioServiceReceiver's Stopped case and
        // updateControls look the seek bar up again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
        stopBlink();
    }

    /**
     * Colours the control bar with the toolbar swatch when one was found, and always re-tints the
     * controls using the secondary colour.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
        if(primaryColor != -1) {
            toolbarColor = primaryColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if(musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(secondaryColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Before API 23, writing system settings needs no runtime grant, so it always reports true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Counts a device as having a phone unless the telephony manager reports no phone type. A
     * missing manager counts as available.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view as the busy indicator. When the item does not exist
     * yet, progressActive stays true so that onCreateOptionsMenu can start it later.
     */
    private void startRefreshAnimation() {
        progressActive = true;
        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressActive = false;
        }
    }

    /**
     * Track to autoplay from the launching intent; -1 means none.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService. On connect it stores the service, refreshes the controls,
     * restarts blinking if paused on this list, shares the playlist with the service, runs any
     * pending autoplay and redraws the mode indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference to the service; its get() may return null, which the
            // later checks allow for.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateControls();
            if(audioService != null) {
                if(isPlayingCurrentPlaylist()) {
                    AudioService.PlaybackState state = audioService.getPlaybackState();
                    if(state == AudioService.PlaybackState.Paused) {
                        if(blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            // Playlist sharing and autoplay need both the screen's list and the service.
            if(playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A service with no tracks takes the screen's list.
                if(serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setPlaylistChanged(false);
                } else {
                    // A service list that describes the same playlist replaces the screen's own,
                    // so both sides then work on one object; an unrelated service list is left
                    // alone.
                    if(playlist.matches(serviceList)) {
                        playlist = serviceList;
                        audioService.startIndex = 0;
                        audioService.setPlaylistChanged(false);

                        PlaylistAdapter localAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (localAdapter != null) {
                            localAdapter.setPlaylist(serviceList);
                        }
                    }
                }
                // Autoplay runs here if refreshPlaylistView did not already consume it for lack of
                // a service.
                if(autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if(autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
            updateShuffleIndicator(shuffleMode);
            Playlist.RepeatMode repeatMode = getSavedRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. On connect it selects the cache data file and loads this
     * screen's data file if the record is not already there; on disconnect it clears the bound
     * flag and the handle.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // setCurrentFile runs before loadIfNotFound, in that order.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadIfNotFound("Audio38354_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheHandle = null;
        }
    };

    /**
     * Each blinker tick toggles the current-time label. blinkVisible starts false, so the first
     * tick hides the label, the next shows it, and so on; stopBlink leaves it visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Shared by the blinker's runnable across ticks.
     */
    private boolean blinkVisible = false;

    /**
     * Stops blinking only when the label is cached, and then forces it visible so a pause does not
     * leave the time hidden.
     */
    private void stopBlink() {
        if(blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Publishes the screen's list as the manager's current playlist, then asks the manager service
     * to save it to the JSON file; publishing must come first because the save request carries
     * only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("fr.evdaro.quranmp3.Audio38354.PlaylistManager.action.SAVE",
                null, Audio38354.this, Audio38354_PlaylistManager.class);
        intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME",
                "Audio38354_playlist.json");
        Audio38354_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * True only when a service is bound, a list exists and the service's list matches it. Most UI
     * updates use this to ignore other screens' playback.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Collapses the refresh action view if it exists and clears any remembered request.
     */
    private void stopRefreshAnimation() {
        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressActive = false;
    }

    /**
     * Resets the seek bar, times, title and buttons from the service. While the service plays this
     * list, they show its track, the seek bar follows the player and, while audio plays,
     * progressUpdater is scheduled. Otherwise everything returns to the idle look with no_track.
     */
    private void updateControls() {

        // Looked up again on each call, because onStop clears the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if(seekBar != null) {
            // Without the seek bar view, nothing below runs, so none of the controls are touched.
            boolean isPlaying = (audioService != null && isPlayingCurrentPlaylist());
            if (isPlaying) {
                seekBar.setEnabled(true);
                if(audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null || currentTitle == null
                            || currentTitle.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int position = audioService.getPosition();
                    String time;
                    if(position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        time = TimeFormatter.format(duration);
                    } else {
                        time = "0:00";
                    }
                    setTotalTime(time);
                    if(audioService.isPlaying()) {
                        // The updater reposts itself while playing, so one schedule here starts a
                        // once-a-second refresh.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags (fromUser true) seek, and only on this screen's list; the label
                // follows the drag even when no seek is sent.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                        if(b) {
                            if(audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(i);
                                }

                                setCurrentTime(TimeFormatter.format(i));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                // After the seek bar is set up, the buttons show pause while playing and play
                // otherwise.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Idle look: disabled seek bar, zero times, the no_track title, a steady label and
                // redrawn rows.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Refreshes the seek bar and current time from the service and reposts itself after 1000 ms
     * while audio plays. It stops rescheduling once playback stops, or when the service or seek
     * bar is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    int position = audioService.getPosition();
                    if(position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }

        }
    };

    /**
     * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE; the list position uses the
     * activity's own preferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("fr.evdaro.quranmp3.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE from preferences, defaulting to OFF when never saved. The fallbacks to the
     * list's mode, then the service's, then OFF apply only when no preferences object is
     * available.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode savedMode = null;

        SharedPreferences mediaPrefs = getPrefs();
        String savedModeStr = (mediaPrefs != null)
                ? mediaPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())
                : null;
        // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode constant
        // name.
        if (savedModeStr != null) {
            savedMode = Playlist.RepeatMode.valueOf(savedModeStr);
        }
        // With preferences available, savedMode is already set here, since getString supplies the
        // OFF default.
        if (savedMode == null) {
            if (playlist != null) {
                savedMode = playlist.repeatMode;
            } else if (audioService != null) {
                savedMode = audioService.getRepeatMode();
            } else {
                savedMode = Playlist.RepeatMode.OFF;
            }
        }
        return savedMode;
    }

    /**
     * Same pattern for PLAYLIST_MODE, defaulting to SEQUENTIAL and falling back to the list's
     * mode, then the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode savedMode = null;

        SharedPreferences mediaPrefs = getPrefs();
        String savedModeStr = (mediaPrefs != null)
                ? mediaPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())
                : null;
        if (savedModeStr != null) {
            savedMode = Playlist.ShuffleMode.valueOf(savedModeStr);
        }
        if (savedMode == null) {
            if (playlist != null) {
                savedMode = playlist.shuffleMode;
            } else if (audioService != null) {
                savedMode = audioService.getShuffleMode();
            } else {
                savedMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return savedMode;
    }

    /**
     * Writes the first fully visible row and, when a list exists, its playback state name and
     * current index, using a synchronous commit. Nothing is written before the layout manager
     * exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // NO_POSITION, for example while the list is empty, is stored as 0, so the later
            // scroll restore stays in range.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences listState = getPreferences(MODE_PRIVATE);
            if (listState != null) {
                SharedPreferences.Editor listEditor = listState.edit();
                if (listEditor != null) {
                    listEditor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        listEditor.putString("playerState", playlist.playbackState.name());
                        int currentTrack = playlist.getCurrentIndex();
                        listEditor.putInt("currentTrack", currentTrack);
                    }
                    listEditor.commit();
                }
            }
        }
    }

}
