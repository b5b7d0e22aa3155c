/*
 * Activity that lists the tracks of one playlist and drives the separate AudioService through a
 * row of player controls. The playlist is built straight from resource arrays, or, when those
 * arrays make it expandable, it is loaded or expanded by the playlist manager service, which
 * answers through local broadcasts to PlaylistManagerReceiver. onStart binds the audio service and
 * registers the receivers, and onStop undoes both. Playback changes reach the screen through
 * AudioServiceReceiver and a one-second progress loop. Shuffle and repeat modes live in a shared
 * preferences file. A context menu opens a track-info dialog filled by background tasks, and it
 * can also set a track as ringtone, notification or alarm sound through a chain of permission
 * checks.
 */
package fr.evdaro.quranmp3;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

/*
 * Audio playlist activity: shows the list of tracks together with
 * the player controls (play, pause, previous, next, shuffle, repeat).
 */
public class Audio38473
   extends AndromoActivity
   implements View.OnClickListener,PlaylistAdapter.ItemClickListener,PlaylistAdapter.ContextMenuListener
{
    /**
     * Set to true by the static initializer when the class loads.
     */
    private static boolean initialized;

    /**
     * One helper for all instances, created by the static initializer; isParentReachable asks it
     * whether the "material" theme is available.
     */
    private static AndromoActivity.ActivityHelper themeHelper = null;
    
    /**
     * Stays -1 until onCreate resolves it through ThemeNames; the share actions use the resolved
     * index to build fallback text when no track can be described.
     */
    int themeIndex;
    /**
     * Dominant swatch color from onToolbarSwatchReady, used as the background of the music
     * controls.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved in
     * instance state and compared with the no_track string to decide whether the title may be
     * overwritten.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy; nearly every player
     * action checks it for null and does nothing, or falls back to local playlist changes, while
     * it is missing.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True between cacheConnection's connect and disconnect callbacks.
     */
    private boolean cacheServiceBound;
    /**
     * Cache service reference; where it is null, the cache actions in onContextItemSelected start
     * AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background cache reconciliation task; onStop cancels it and clears the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated when dialog 2 is created; onPrepareDialog fills its fields and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Ringtone type waiting on a permission answer (1 ringtone, 2 notification, 3 alarm), or -1
     * for none; it is always set and reset together with pendingPermissionTrack.
     */
    private int pendingPermissionRequest;
    /**
     * Playlist index of the track waiting to become a ringtone, notification or alarm sound, or -1
     * for none.
     */
    private int pendingPermissionTrack;
    /**
     * Read from podcast preferences in each onStart; STREAM until then.
     */
    private PlayerType playerType;
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * The activity's playlist. It may be swapped for the service's own instance when both are the
     * same playlist (onServiceConnected), or for the manager's loaded or expanded list.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheHandle pendingLoader;
    /**
     * A single Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast;
    /**
     * Color for active controls; starts at the constructor's default and is recomputed by
     * applyToolbarColors.
     */
    private int accentColor;
    /**
     * Color for the shuffle and repeat indicators when their mode is off; derived from the toolbar
     * theme's secondary color, or equal to accentColor.
     */
    private int tintColor;
    /**
     * True once onServiceConnected has run, false after disconnect or unbinding in onStop.
     */
    private boolean serviceBound;
    /**
     * Set before each bindService call so onStart does not bind again while a connection is still
     * pending; onStop clears it with serviceBound.
     */
    private boolean serviceBindRequested;
    /**
     * Feature switch that gates the ringtone entry of the context menu and its handler; the
     * constructor sets it to true.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareMenuEnabled;
    /**
     * Remembers that the refresh spinner should be shown once the refresh menu item exists,
     * because expandPlaylist can run before the options menu is built.
     */
    private boolean refreshAnimating;
    /**
     * Whether the refresh item stays in the options menu; only expandable playlists get it.
     */
    private boolean refreshNeeded;
    /**
     * True when the track resource arrays describe a playlist that the manager must expand; only
     * then are the load, save and restart paths used.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first connection or list refresh starts track 0; onCreate sets it to false,
     * so only code that sets it later can turn it on.
     */
    private boolean startFromFirstTrack;
    /**
     * Phase of the paused-time blink, flipped on every blinker tick.
     */
    private boolean blinkState;
    /**
     * Created in the constructor, so it posts to the thread that built the activity; the info
     * callbacks use it to touch dialogs and fields from that thread.
     */
    private final Handler handler;
    /**
     * Display rotation captured in onCreate, -1 when no display was found.
     */
    private int displayRotation;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; whichever of
     * onServiceConnected or refreshTrackList handles it first resets it to -1 so the track is
     * started at most once.
     */
    private int autoPlayTrack;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configurationChanging;
    /**
     * The refresh menu item, or null when the menu has not been built or the item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Views below are looked up lazily by the helpers that use them; onStop and playTrack drop
     * some of them so they are found again after the layout may have changed.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Used by the track info dialog
    TrackInfoTask trackInfoTask;
    /**
     * Title shown in the info dialog; for streams it may carry the stream name two lines below the
     * track title.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    /**
     * Compared with an item uri by isNewBadHtml; restored from and saved to instance state under
     * the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line stream statistics (status, listeners, peak, maximum, bitrate), empty for
     * non-stream tracks.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog, saved while it is shown and reapplied when the dialog is
     * prepared.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched. It is saved in instance state, and onCreate uses its
     * presence to load the playlist with a zero maximum age.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * True while dialog 2 is meant to be visible; cleared by its OK button or cancel, and checked
     * by TrackInfoFailure so a late failure does not replace info already shown.
     */
    boolean showingTrackInfo;
    
    /**
     * Receives artist, album and year for non-stream tracks from AssetInfoTask or UrlMetadataTask,
     * and posts every result to the activity's handler before touching dialogs or fields.
     */
    private final class AssetTrackInfoCallback 
       implements AssetInfoTask.TrackInfoCallback, UrlMetadataTask.TrackInfoCallback {
        private Audio38473 activity;
        private AudioItem item;

        public AssetTrackInfoCallback(Audio38473 act, AudioItem audioItem)
        {
            activity = act;
            item = audioItem;
        }

        /**
         * Posts a runnable that closes progress dialog 3, stores the tag values with the item's
         * title and description and empty stream statistics, scrolls the dialog back to the top
         * and opens info dialog 2.
         */
        public void onTrackInfoLoaded(String theArtist, String theAlbum, String theYear) {
            final String artist = theArtist;
            final String album = theAlbum;
            final String year = theYear;
            if(activity.handler != null) {
                activity.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        activity.trackInfoTask = null;
                        activity.pendingTrackInfoItem = null;
                        // removeDialog discards the managed progress dialog rather than only
                        // hiding it, so the next showDialog(3) builds a fresh one.
                        activity.removeDialog(3);
                        activity.trackInfoArtist = artist;
                        activity.trackInfoAlbum = album;
                        activity.trackInfoYear = year;
                        activity.trackInfoTitle = item.title;
                        activity.trackInfoShoutcast = "";
                        activity.trackInfoDescription = item.description;
                        activity.trackInfoScrollY = 0;
                        activity.showingTrackInfo = true;
                        activity.showDialog(2);
                    }
                });
            }
        }

        /**
         * On failure TrackInfoFailure is posted, which still opens the info dialog with the item's
         * own title and description.
         */
        public void onTrackInfoLoadFailed() {
            if(activity.handler != null) {
                activity.handler.post(activity.new TrackInfoFailure(item));
            }
        }
    }

    /*
    * Receives the metadata of a live stream.
    * */
    private final class TrackInfoCallback implements TrackInfoTask.TrackInfoCallback {
        /**
         * Callback for the stream metadata task started for live items; it only forwards to the
         * activity's onTrackInfoLoaded, which does its own posting to the handler.
         */
        private Audio38473 activity;
        private AudioItem item;

        public TrackInfoCallback(Audio38473 act, AudioItem audioItem)
        {
            activity = act;
            item = audioItem;
        }

        public void onTrackInfoLoaded(TrackData theTrackData) {
            activity.onTrackInfoLoaded(item, theTrackData);
        }
    }

    /**
     * Posted when dialog 3 is prepared with no pending item; it drops the task reference and
     * closes the progress dialog without showing any info.
     */
    private final class TrackInfoNoItem implements Runnable {
        @Override
        public void run() {
            trackInfoTask = null;
            removeDialog(3);
        }
    }

    /**
     * Fallback when tag reading fails. If the info dialog is already showing it does nothing;
     * otherwise it clears the lookup state and shows the info dialog built from TrackData.empty(),
     * so only the item's title and description appear.
     */
    private final class TrackInfoFailure implements Runnable {
        private AudioItem item;

        public TrackInfoFailure(AudioItem item) {
            this.item = item;
        }

        @Override
        public void run() {
            if(!showingTrackInfo) {
                pendingTrackInfoItem = null;
                trackInfoTask = null;
                removeDialog(3);
                onTrackInfoLoaded(item, TrackData.empty());
            }
        }
    }

    /**
     * Builds the share line for an item as listening_to formatted with a track string. Example:
     * title "Intro", artist "A", no album, year "2001" gives "Intro (A, 2001)", and an item with
     * uri "u" gets " u" appended. With an empty title only the uri is used, and a null item gives
     * an empty track string.
     */
    private String describeNowPlaying(AudioItem currentItem) {
        String trackString = "";
        if(currentItem != null) {
            String displayTitle = currentItem.title;
            if(displayTitle != null && displayTitle.length() > 0) {
                String artist = currentItem.artist;
                String album = currentItem.album;
                String year = currentItem.year;
                boolean artistPresent = artist != null && artist.length() > 0;
                boolean albumPresent = album != null && album.length() > 0;
                boolean yearPresent = year != null && year.length() > 0;
                // Parentheses are added only when at least one of artist, album or year is
                // non-empty, and the parts are joined with ", " in that fixed order.
                if(artistPresent || albumPresent || yearPresent) {
                    String details = displayTitle + " (";
                    if(artistPresent) {
                        details = details + artist;
                        if(albumPresent) {
                            details = details + ", " + album;
                        }

                        if(yearPresent) {
                            details = details + ", " + year;
                        }
                    } else if(albumPresent) {
                        details = details + album;
                        if(yearPresent) {
                            details = details + ", " + year;
                        }
                    } else if(yearPresent) {
                        details = details + year;
                    }

                    displayTitle = details + ")";
                }

                trackString = displayTitle;
                if(currentItem.hasUri()) {
                    if(displayTitle.length() > 0) {
                        trackString = displayTitle + " ";
                    }

                    trackString = trackString + currentItem.uri;
                }
            } else {
                String url = currentItem.uri;
                if(url != null && url.length() > 0) {
                    trackString = currentItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, new Object[]{trackString});
    }

    /**
     * Second step of the sound-setting chain, reached once system settings may be written. It
     * records the request, then either asks for external-storage write permission or, when that is
     * already granted (0 is PERMISSION_GRANTED), starts the ringtone service straight away.
     */
    private void requestPermissionAndSetSound(final int soundType, final int track) {
        pendingPermissionRequest = soundType;
        pendingPermissionTrack = track;
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When the system says a rationale is due, the explanation dialog runs first and the
            // permission is requested only after OK; otherwise the request goes out directly.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showChoiceDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // -2 is the negative (cancel) button and -1 the positive (OK) button;
                        // cancelling forgets the pending request so a later grant cannot act on
                        // it.
                        switch(which) {
                        case -2:
                            Audio38473.this.pendingPermissionRequest = -1;
                            Audio38473.this.pendingPermissionTrack = -1;
                            break;
                        case -1:
                            // The request code is the sound type (1, 2 or 3), so
                            // onRequestPermissionsResult can tell which sound to set when the
                            // answer comes back.
                            ActivityCompat.requestPermissions(Audio38473.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio38473.this.pendingPermissionRequest);
                            break;
                        default:
                            Audio38473.this.pendingPermissionRequest = -1;
                            Audio38473.this.pendingPermissionTrack = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio38473.this.pendingPermissionRequest = -1;
                        Audio38473.this.pendingPermissionTrack = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, soundType);
            }
        } else {
            // Menu sound type 3 (alarm) becomes ringtone type 4, the value getSoundTypeName and
            // the service use for alarms; passing 3 on would make getSoundTypeName throw.
            switch(soundType) {
            case 1:
                this.startRingtoneService(track, 1);
                break;
            case 2:
                this.startRingtoneService(track, 2);
                break;
            case 3:
                this.startRingtoneService(track, 4);
            }

            this.pendingPermissionRequest = -1;
            this.pendingPermissionTrack = -1;
        }

    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMs as the
     * allowed age. The outcome comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
     * makes the receiver expand the playlist instead.
     */
    private void requestPlaylistLoad(long maxAgeMs) {
        Intent intent = new Intent("fr.evdaro.quranmp3.Audio38473.PlaylistManager.action.LOAD", (Uri)null, this, Audio38473_PlaylistManager.class);
        intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", "Audio38473_playlist.json");
        intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        this.startService(intent);
    }

    /**
     * Handles stream metadata on the handler thread. It clears the task and pending item at once,
     * so a cancel arriving in the meantime finds nothing to cancel.
     */
    private void onTrackInfoLoaded(final AudioItem item, final TrackData trackData) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio38473.this.removeDialog(3);
                    String shoutcast = null;
                    // Real data is told apart from the shared empty value by reference. Example:
                    // stream name "Radio" gives a title of the track title, two line separators,
                    // then "Radio"; the statistics block then lists status, current and unique
                    // listeners, peak, maximum and bitrate on separate lines.
                    if(trackData != null && trackData != TrackData.empty()) {
                        String line = System.getProperty("line.separator");
                        if(trackData.getStreamName().length() > 0) {
                            Audio38473.this.trackInfoTitle = item.title + line + line + trackData.getStreamName();
                        } else {
                            Audio38473.this.trackInfoTitle = item.title;
                        }

                        StringBuilder sb = new StringBuilder();
                        int statusId = trackData.online != 0?R.string.metadata_status_online:R.string.metadata_status_offline;
                        sb.append(Audio38473.this.getString(statusId));
                        sb.append(line);
                        sb.append(Audio38473.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(trackData.listeners), Integer.valueOf(trackData.uniqueListeners)}));
                        sb.append(line);
                        sb.append(Audio38473.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(trackData.peakListeners)}));
                        sb.append(line);
                        sb.append(Audio38473.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(trackData.maxListeners)}));
                        sb.append(line);
                        sb.append(Audio38473.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(trackData.bitrate)}));
                        shoutcast = sb.toString();
                    } else {
                        Audio38473.this.trackInfoTitle = item.title;
                        shoutcast = "";
                    }

                    Audio38473.this.trackInfoShoutcast = shoutcast;
                    // Streams have no tag fields here, so artist, album and year are blanked and
                    // their sections are hidden by onPrepareDialog.
                    Audio38473.this.trackInfoArtist = "";
                    Audio38473.this.trackInfoAlbum = "";
                    Audio38473.this.trackInfoYear = "";
                    Audio38473.this.trackInfoDescription = item.description;
                    Audio38473.this.trackInfoScrollY = 0;
                    Audio38473.this.showingTrackInfo = true;
                    Audio38473.this.showDialog(2);
                    Audio38473.this.isNewBadHtml(item.uri);
                }
            });
        }

    }

    /**
     * Sets the shuffle indicator for a mode: sequential gets the plain icon in tintColor, shuffle
     * keeps its icon in accentColor, and any other value gets the plain icon in tintColor. A null
     * mode would throw in the switch, but the saved-mode getters never return null.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            int color;
            switch(mode) {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = this.tintColor;
                break;
            case SHUFFLE:
                color = this.accentColor;
                break;
            default:
                shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to both the activity's and the service's playlist, updates the
     * indicator, stores the mode name under PLAYLIST_MODE and shows the message only when it is
     * non-empty. The options menu passes null, so it switches silently.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if(this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's list is shuffled only when its order differs from the activity's
            // freshly shuffled list, or when the activity has none. When both hold the same order,
            // a second shuffle would leave them out of step.
            if(mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrderAs(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIndicator(mode);
        SharedPreferences prefs = this.getModePreferences();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the new mode is stored before
                // getSavedShuffleMode is next read, for example by onPrepareOptionsMenu.
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Sets the repeat indicator: OFF gets the repeat icon in tintColor, ONE_TRACK gets the
     * repeat-one icon in accentColor, and ALL_TRACKS gets the repeat icon in accentColor; other
     * values get the repeat icon in tintColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(repeatView != null) {
            int color;
            switch(mode) {
            case OFF:
                repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = this.tintColor;
                break;
            case ONE_TRACK:
                repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = this.accentColor;
                break;
            case ALL_TRACKS:
                repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(StyleUtils.getColorAttribute(this, R.attr.colorPrimary));
                color = this.accentColor;
                break;
            default:
                repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service first, then on the activity's playlist. It then updates
     * the indicator and persists the name under REPEAT_MODE, which the onClick cycle and the
     * options menu read back.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIndicator(mode);
        SharedPreferences prefs = this.getModePreferences();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * True when a uri is given and differs from lastBadHtml; while lastBadHtml is null every
     * non-null uri counts as new. onPrepareDialog fetches stream metadata only in that case.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Both buttons share one click listener, which tells them apart by button id; the cancel
     * listener covers back presses and touches outside the dialog.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows exactly one of play and pause. Pause is shown only when the caller says playing and
     * the service is also playing this activity's playlist; otherwise play is shown.
     */
    private void updatePlayPauseButtons(boolean play) {
        if(play && this.isPlayingCurrentPlaylist()) {
            play = true;
        } else {
            play = false;
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(play) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(play) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * False when the cache service is missing or the name is null or empty; otherwise it checks
     * that the file exists at the path the cache service resolves. CacheSyncTask calls it from its
     * background thread.
     */
    private boolean cachedFileExists(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getCacheFilePath(fileName)).exists();
    }

    /**
     * Empty messages are ignored; the single reused Toast replaces its text, so quick taps on
     * shuffle or repeat show only the latest message.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }

        }
    }

    /**
     * First step of the sound-setting chain on systems that restrict writing settings. It records
     * the request, and OK opens the system write-settings screen for this app with request code
     * 50, which onActivityResult uses to continue.
     */
    private void requestWriteSettingsPermission(final int soundType, final int track) {
        this.pendingPermissionRequest = soundType;
        this.pendingPermissionTrack = track;
        this.showChoiceDialog(this.getString(R.string.write_settings_permission_request), 
        new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                case -2:
                    Audio38473.this.pendingPermissionRequest = -1;
                    Audio38473.this.pendingPermissionTrack = -1;
                    break;
                case -1:
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:fr.evdaro.quranmp3"));
                    Audio38473.this.startActivityForResult(intent, 50);
                    break;
                default:
                    Audio38473.this.pendingPermissionRequest = -1;
                    Audio38473.this.pendingPermissionTrack = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Audio38473.this.pendingPermissionRequest = -1;
                Audio38473.this.pendingPermissionTrack = -1;
            }
        });
    }

    // Makes the service use the given playlist, keeping its current track when it is the same playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing unless the service is bound and a new playlist is given; when the service
        // holds no playlist, the new one is handed over directly.
        if(this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.prepare();
                // When the service list is not equal to the activity's, a different playlist keeps
                // the service untouched. For the same playlist the index is chosen so the service
                // keeps playing the same item.
                if(!servicePlaylist.isEqualTo(this.playlist)) {
                    if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept only if it still points at the item being
                    // played. Otherwise the item is looked up in the new list, first as an object
                    // and then by uri. Example: the service is at index 4 but its item now sits at
                    // index 6, so index becomes 6.
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if(currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if(index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Carries the service's playback state into the new list, so rows and saved state
                // reflect what is actually playing.
                newPlaylist.playerState = this.audioService.getPlaybackState();
            }

            this.audioService.setPlaylist(newPlaylist);
            // startIndex is reset to 0 each time a playlist is handed to the service, as in the
            // other hand-over paths.
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Writes the total-time label, looking the view up on first use.
     */
    private void setTotalTimeText(String timeString) {
        if(this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }

        if(this.totalTimeView != null) {
            this.totalTimeView.setText(timeString);
        }

    }

    /**
     * A swatch accent of -1 means no swatch. The accent is then taken from the toolbar theme's
     * primary text color when the theme attribute is set, and otherwise keeps its previous value.
     * tintColor follows the accent unless the toolbar theme yields a secondary color.
     */
    private void applyToolbarColors(int swatchAccent) {
        if(swatchAccent == -1) {
            int toolbarTheme = StyleUtils.getResourceAttribute(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0) {
                swatchAccent = StyleUtils.getPrimaryTextColor(StyleUtils.wrapTheme(this, toolbarTheme));
                this.accentColor = swatchAccent;
            }
        } else {
            this.accentColor = swatchAccent;
        }

        this.tintColor = this.accentColor;
        int toolbarTheme = StyleUtils.getResourceAttribute(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0) {
            this.tintColor = StyleUtils.getSecondaryColor(StyleUtils.wrapTheme(this, toolbarTheme), this.accentColor);
        }

        // Accent goes on play, pause, prev and next and on the title and time labels; tint goes on
        // the shuffle and repeat indicators.
        ImageView playView = (ImageView)this.findViewById(R.id.play);
        if(playView != null) {
            playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if(pauseView != null) {
            pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTextView = (TextView)this.findViewById(R.id.track_title);
        if(trackTextView != null) {
            trackTextView.setTextColor(this.accentColor);
        }

        TextView currentTimeTextView = (TextView)this.findViewById(R.id.time_current);
        if(currentTimeTextView != null) {
            currentTimeTextView.setTextColor(this.accentColor);
        }

        ImageView prevView = (ImageView)this.findViewById(R.id.prev);
        if(prevView != null) {
            prevView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView)this.findViewById(R.id.next);
        if(nextView != null) {
            nextView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null) {
            repeatIndicator.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeTextView = (TextView)this.findViewById(R.id.time_total);
        if(totalTimeTextView != null) {
            totalTimeTextView.setTextColor(this.accentColor);
        }

    }

    /**
     * Last step of the sound-setting chain. It checks, in order, mounted external storage, a
     * playlist, a valid item, a non-live item, and phone hardware (for ringtone type 1 only),
     * showing a long toast for the first failure. If all pass, it starts SetRingtoneService with
     * the item, the playlist folder and the type.
     */
    private void startRingtoneService(int position, int type) {
        String extStorageState = Environment.getExternalStorageState();
        if(!"mounted".equals(extStorageState)) {
            // getSoundTypeName accepts only types 1, 2 and 4, so this message would throw for any
            // other type.
            String message = this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getSoundTypeName(type)});
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        } else if(this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            AudioItem item = this.playlist.isValidIndex(position)?this.playlist.getItem(position):null;
            if(item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else if(item.info.isLive()) {
                String message = this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getSoundTypeName(type)});
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            } else if(!this.hasPhoneService() && type == 1) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("fr.evdaro.quranmp3.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("fr.evdaro.quranmp3.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                intent.putExtra("fr.evdaro.quranmp3.SetRingtoneService.RINGTONE_TYPE", type);
                this.startService(intent);
            }
        }
    }

    /**
     * Writes the elapsed-time label, looking the view up on first use.
     */
    private void setCurrentTimeText(String timeString) {
        if(this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.currentTimeView != null) {
            this.currentTimeView.setText(timeString);
        }

    }

    /**
     * Moves the activity's playlist to the position, reads the item through the list adapter and,
     * when the service is bound, hands it the playlist and sends the play action with the track
     * index. Without a bound service only the index moves.
     */
    private void playTrack(int position) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)this.trackList.getAdapter();
        if(adapter != null) {
            item = (AudioItem)adapter.getItem(position);
        }

        if(item != null) {
            if(this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;
                this.audioService.setAutoPlay(false);
                Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
                intent.putExtra("fr.evdaro.quranmp3.extra.TRACK_INDEX", position);
                this.startService(intent);
                // Dropping the cached title view makes the next setTrackTitle look it up again.
                this.trackTitleView = null;
                if(!this.serviceBound) {
                    this.serviceBindRequested = true;
                    // The play intent doubles as the bind intent; flag 1 is BIND_AUTO_CREATE. The
                    // UI is refreshed later in onServiceConnected rather than here.
                    this.bindService(intent, this.playerConnection, 1);
                } else {
                    this.refreshPlayerUi();
                }
            }

        }
    }

    /**
     * Lower-cases the activity type literal and adds a suffix, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps ringtone type 1, 2 or 4 to its display name; 3 and any other value throw
     * IllegalArgumentException, which is why alarm requests are converted from 3 to 4 before they
     * get here.
     */
    private String getSoundTypeName(int type) {
        int descriptionId;
        switch(type) {
        case 1:
            descriptionId = R.string.ringtone;
            break;
        case 2:
            descriptionId = R.string.notification_sound;
            break;
        case 3:
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        case 4:
            descriptionId = R.string.alarm_sound;
        }

        return this.getString(descriptionId);
    }

    /**
     * statusText is stored even when the title view cannot be found, so saved state and the
     * no_track comparisons see the latest text.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }

    }

    /**
     * Asks the manager to rebuild the playlist from the track resource arrays. A seed playlist
     * carrying folder, saved modes and this class's name as id is stored first through the static
     * setter. SAVE_AFTER_EXPANDING makes the manager write the result itself, and the spinner runs
     * until PLAYLIST_EXPANDED or ERROR_EXPANDING hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("fr.evdaro.quranmp3.Audio38473.PlaylistManager.action.EXPAND", (Uri)null, this.getApplicationContext(), Audio38473_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio38473/playlist_335788_62321_38473";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getSavedShuffleMode();
        expander.repeatMode = this.getSavedRepeatMode();
        expander.playlistId = this.getClass().getName();
        Audio38473_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio38473_track_files);
        intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio38473_track_titles);
        intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio38473_track_descriptions);
        intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio38473_track_types);
        intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", "Audio38473_playlist.json");
        intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshItem();
    }

    /**
     * Creates the list adapter on first call, with this activity as click and context-menu
     * listener, and only swaps the playlist afterwards. It then restores the saved scroll row and
     * handles any pending auto-play request.
     */
    private void refreshTrackList() {
        if(this.trackList != null) {
            if(this.trackList.getAdapter() == null) {
                this.trackList.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio38473));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.trackList.getAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            // listIndex is written by savePlaybackState in this activity's own preferences, and
            // defaults to row 0.
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if(this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(index);
                }
            }

            // Auto-play waits until both the playlist and the service exist; otherwise the request
            // stays pending for onServiceConnected.
            if(this.playlist != null && this.audioService != null) {
                if(this.autoPlayTrack >= 0) {
                    boolean isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    // Starts the requested track when the service is idle, or when it is paused on
                    // a different playlist. autoPlayTrack is cleared either way, so the request is
                    // consumed once.
                    if(!this.audioService.isBusy() || this.audioService.isPaused() && !isSamePlaylist) {
                        this.playTrack(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                } else {
                    if(!this.startFromFirstTrack) {
                        return;
                    }

                    boolean isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    // Example: the service is paused on this same playlist, so track 0 is not
                    // restarted and the paused position survives.
                    if(!this.audioService.isBusy() || this.audioService.isPaused() && !isSamePlaylist) {
                        this.playTrack(0);
                    }
                }

                this.startFromFirstTrack = false;
            }

        }
    }

    /**
     * A named preferences file, not this activity's own getPreferences file, so shuffle and repeat
     * modes are read from the same place by every caller here.
     */
    private SharedPreferences getModePreferences() {
        return this.getSharedPreferences("fr.evdaro.quranmp3.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE with OFF as default. valueOf throws for an unknown stored name rather than
     * returning null, so the fallbacks below run only when the preferences object is null.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = this.getModePreferences();
        if(prefs != null) {
            result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if(result == null) {
            if(this.playlist != null) {
                result = this.playlist.repeatMode;
            } else if(this.audioService != null) {
                result = this.audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * Reads PLAYLIST_MODE with SEQUENTIAL as default, following the same fallback rules as
     * getSavedRepeatMode.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = this.getModePreferences();
        if(prefs != null) {
            result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if(result == null) {
            if(this.playlist != null) {
                result = this.playlist.shuffleMode;
            } else if(this.audioService != null) {
                result = this.audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * player state and current index when a playlist exists. It is called on pause and before a
     * refresh, and refreshTrackList reads the row back.
     */
    private void savePlaybackState() {
        if(this.layoutManager != null) {
            int pos = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(pos == -1) {
                pos = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", pos);
                    if(this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * True only when the service is bound and its playlist is the same playlist as the activity's.
     * Broadcast handling, seeking and the prev and next buttons all depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean result = false;
        if(this.audioService != null) {
            result = this.playlist != null?this.playlist.isSamePlaylist(this.audioService.getPlaylist()):false;
        }

        return result;
    }

    /**
     * Before API 23 no special grant is needed, so writing settings counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if(Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * False only when a telephony manager exists and reports phone type 0 (PHONE_TYPE_NONE); a
     * missing manager counts as having phone service.
     */
    private boolean hasPhoneService() {
        boolean hasService = true;
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        if(telephonyManager != null && telephonyManager.getPhoneType() == 0) {
            hasService = false;
        }

        return hasService;
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise sets refreshAnimating
     * so onCreateOptionsMenu applies it once the menu is built.
     */
    private void showRefreshItem() {
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshAnimating = false;
        } else {
            this.refreshAnimating = true;
        }

    }

    /**
     * Puts the seek bar back to 0 and shows "0:00" as the elapsed time.
     */
    private void resetProgress() {
        if(this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }

        if(this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTimeText("0:00");
    }

    /**
     * Collapses the refresh item when it exists; the pending flag is cleared either way.
     */
    private void hideRefreshItem() {
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.refreshAnimating = false;
    }

    /**
     * Brings the player panel in line with the service. The seek bar is looked up on every call
     * because onStop drops it.
     */
    private void refreshPlayerUi() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if(this.seekBar != null) {
            if(this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                // Duration and position come only from a prepared player; a -1 from either shows
                // as "0:00".
                if(this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is taken from the service only when none is shown yet or it still
                    // reads no_track, so a now-playing text set by broadcasts is not overwritten.
                    if(this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getCurrentTitle());
                    }

                    int position = this.audioService.getPosition();
                    String timeText = null;
                    if(position != -1) {
                        this.seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        timeText = "0:00";
                    }

                    this.setCurrentTimeText(timeText);
                    int duration = this.audioService.getDuration();
                    timeText = null;
                    if(duration != -1) {
                        timeText = TimeFormatter.format(duration);
                    } else {
                        timeText = "0:00";
                    }

                    this.setTotalTimeText(timeText);
                    if(this.audioService.isPlaying()) {
                        // Starts the one-second progress loop, which keeps rescheduling itself
                        // only while the service is playing.
                        this.seekBar.postDelayed(this.progressRunnable, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // Only user drags seek, and only while the service still plays this playlist.
                // Calls to setProgress from the code arrive with fromUser false and cannot trigger
                // a seek loop.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if(fromUser && Audio38473.this.audioService != null) {
                            if(Audio38473.this.isPlayingCurrentPlaylist()) {
                                Audio38473.this.audioService.seekTo(progress);
                            }

                            String timeText = TimeFormatter.format(progress);
                            Audio38473.this.setCurrentTimeText(timeText);
                        }

                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                // When this playlist is not playing, the controls are reset, the title reads
                // no_track and the rows are redrawn so no row keeps a playing marker.
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlinking();
                RecyclerView.Adapter adapter = this.trackList.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * The playlist is passed to the manager through its static setter before the SAVE intent
     * starts, because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("fr.evdaro.quranmp3.Audio38473.PlaylistManager.action.SAVE", (Uri)null, this, Audio38473_PlaylistManager.class);
        intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", "Audio38473_playlist.json");
        Audio38473_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * The blinker flashes the elapsed time while playback is paused.
     */
    private void startBlinking() {
        if(this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * Only acts when the time view is known; it forces the view visible so a blink cannot leave it
     * hidden.
     */
    private void stopBlinking() {
        if(this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Indicators follow the saved preferences, not the playlist objects, so they match what the
     * getters report.
     */
    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getSavedShuffleMode());
        this.updateRepeatIndicator(this.getSavedRepeatMode());
    }

    /**
     * Negative positions are ignored, since RecyclerView uses -1 for rows without a position.
     */
    @Override
    public void onItemClick(int position) {
        if(position >= 0) {
            this.playTrack(position);
            getEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Each context item uses the track position as its item id and a group id for the action: 6
     * info, 1 ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected decodes the same
     * numbers. The ringtone entry also requires phone hardware.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if(this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(this.ringtoneEnabled && this.hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio38473_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The parent can be reached only when the shared theme helper reports the "material" theme.
     */
    @Override
    protected boolean isParentReachable() {
        return themeHelper.isThemeAvailable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes back from the write-settings screen. With the grant, the stored
     * request continues to the storage-permission step; without it, the request is forgotten.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                if(this.pendingPermissionRequest != -1 && this.pendingPermissionTrack != -1) {
                    this.requestPermissionAndSetSound(this.pendingPermissionRequest, this.pendingPermissionTrack);
                }
            } else {
                this.pendingPermissionRequest = -1;
                this.pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons. Play, pause and stop are forwarded to the service as intent
     * actions.
     */
    @Override
    public void onClick(View view) {
        if(view != null) {
            int viewId = view.getId();
            Intent startIntent;
            if(viewId == R.id.play) {
                if(this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    startIntent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
                    // The playlist's current index is sent as is and may be -1 when no track has
                    // been chosen; 0 is used only when there is no playlist.
                    int trackIndex = this.playlist != null?this.playlist.getCurrentIndex():0;
                    startIntent.putExtra("fr.evdaro.quranmp3.extra.TRACK_INDEX", trackIndex);
                    startIntent.putExtra("fr.evdaro.quranmp3.extra.PLAYER_TYPE", 0);
                    this.startService(startIntent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if(viewId == R.id.pause) {
                if(this.audioService != null) {
                    startIntent = new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(startIntent);
                }
            } else if(viewId == R.id.stop) {
                if(this.audioService != null) {
                    startIntent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(startIntent);
                }
            } else if(viewId == R.id.prev) {
                // While the service plays this playlist, prev and next are forwarded to it.
                // Otherwise only the activity's cursor moves and the rows are redrawn, without
                // starting playback.
                if(this.isPlayingCurrentPlaylist()) {
                    startIntent = new Intent(this.audioService.getPrevAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(startIntent);
                } else if(this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.trackList.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(viewId == R.id.next) {
                if(this.isPlayingCurrentPlaylist()) {
                    startIntent = new Intent(this.audioService.getNextAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(startIntent);
                } else if(this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.trackList.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between the two modes according to the saved value, not the
                // indicator's look.
                if(this.getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if(viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode oldRepeatMode = this.getSavedRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast for
                // each step.
                switch(oldRepeatMode) {
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                }
            }
        }

    }

    /**
     * The item id is the track index and the group id the action. An id of -1 means the item was
     * not built by onCreateContextMenu and goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if(trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Group 6 stores the item and opens progress dialog 3; the lookup itself starts in
        // onPrepareDialog.
        if(groupId == 6) {
            if(this.playlist != null) {
                AudioItem selectedItem = this.playlist.getItem(trackIndex);
                if(selectedItem != null) {
                    selectedItem.info.isLive();
                    this.pendingTrackInfoItem = selectedItem;
                    this.showDialog(3);
                }
            }
            return true;
        }

        // Inside the inner switch, a plain break falls through to the analytics calls and returns
        // true, while break menuGroups skips them; both end with true.
        menuGroups:
        switch(groupId) {
        case 1:
            if(this.ringtoneEnabled) {
                // When settings may be written, the chain continues at the storage-permission
                // step; otherwise the write-settings grant is requested first. Either way,
                // startRingtoneService is reached once the grants are present.
                if(this.canWriteSettings()) {
                    this.requestPermissionAndSetSound(1, trackIndex);
                } else {
                    this.requestWriteSettingsPermission(1, trackIndex);
                }
                return true;
            }
            break;
        case 2:
            if(this.notificationEnabled) {
                if(this.canWriteSettings()) {
                    this.requestPermissionAndSetSound(2, trackIndex);
                } else {
                    this.requestWriteSettingsPermission(2, trackIndex);
                }
                return true;
            }
            break;
        case 3:
            if(this.alarmEnabled) {
                if(this.canWriteSettings()) {
                    this.requestPermissionAndSetSound(3, trackIndex);
                } else {
                    this.requestWriteSettingsPermission(3, trackIndex);
                }
                return true;
            }
            break;
        case 4:
            if(this.shareEnabled) {
                Intent shareIntent = null;
                if(this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(trackIndex);
                    if(selectedItem != null) {
                        String text = this.describeNowPlaying(selectedItem);
                        // Falls back to the theme name when the item's description is empty, so
                        // the shared text is never blank.
                        if(text.length() == 0) {
                            text = this.getString(R.string.listening_to, new Object[]{ThemeNames.getName(this, this.themeIndex)});
                        }

                        shareIntent = new Intent("android.intent.action.SEND");
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra("android.intent.extra.TEXT", text);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if(shareIntent != null) {
                    this.startActivity(shareIntent);
                    return true;
                }
            }
            break;
        default:
            switch(groupId) {
            case 11:
                if(this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(trackIndex);
                    // Only remote, non-live items can be cached: the download is started with a
                    // pending intent that will play the track once it arrives.
                    if(selectedItem != null && selectedItem.isRemote() && !selectedItem.info.isLive()) {
                        // Each PendingIntent gets a fresh request code, so a new one does not
                        // replace an earlier one with the same intent.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = selectedItem.title;
                        Intent playIntent = new Intent("fr.evdaro.quranmp3.audio.action.PLAY", (Uri)null, this, AudioService.class);
                        playIntent.putExtra("fr.evdaro.quranmp3.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("fr.evdaro.quranmp3.extra.PLAYER_TYPE", 0);
                        if(currentPlaylist != null) {
                            playIntent.putExtra("fr.evdaro.quranmp3.extra.PLAYLIST_ID", currentPlaylist.playlistId);
                        }

                        playIntent.putExtra("fr.evdaro.quranmp3.extra.PLAYLIST_MANAGER_PREFIX", Audio38473_PlaylistManager.getActionPrefix());
                        if(title != null && !title.isEmpty()) {
                            playIntent.putExtra("fr.evdaro.quranmp3.extra.TITLE", title);
                        }

                        Intent loadServiceIntent = Audio38473_PlaylistManager.createLoadIntent(this, "Audio38473_playlist.json");
                        // The play intent carries a pending intent for the manager's load action,
                        // with its own request code, so the service can reload this playlist when
                        // it needs to.
                        playIntent.putExtra("fr.evdaro.quranmp3.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadServiceIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if(playPendingIntent != null) {
                            // With the cache service bound, the download is started directly;
                            // otherwise the same request goes to AudioCacheService as an intent.
                            if(this.audioCacheService != null) {
                                this.audioCacheService.startDownload(selectedItem.uri, false, true, playPendingIntent);
                                break;
                            }

                            Intent startDownloadService = new Intent("fr.evdaro.quranmp3.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                            startDownloadService.putExtra("fr.evdaro.quranmp3.extra.FROM_URI", selectedItem.uri);
                            startDownloadService.putExtra("fr.evdaro.quranmp3.extra.AUTOPLAY", true);
                            startDownloadService.putExtra("fr.evdaro.quranmp3.extra.AUTOPLAY_INTENT", playPendingIntent);
                            this.startService(startDownloadService);
                            break;
                        }

                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break menuGroups;
            case 12:
                if(this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(trackIndex);
                    // Group 12 downloads the file without playing it, subject to the same remote
                    // and non-live rule.
                    if(selectedItem != null && selectedItem.isRemote() && !selectedItem.info.isLive()) {
                        if(this.audioCacheService != null) {
                            this.audioCacheService.downloadItem(selectedItem.uri);
                            return true;
                        }

                        Intent downloadIntent = new Intent("fr.evdaro.quranmp3.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("fr.evdaro.quranmp3.extra.FROM_URI", selectedItem.uri);
                        downloadIntent.putExtra("fr.evdaro.quranmp3.extra.AUTOPLAY", false);
                        this.startService(downloadIntent);
                        return true;
                    }
                }
                break menuGroups;
            case 13:
                // Group 13 cancels a download, but only through a bound cache service.
                if(this.playlist != null && this.audioCacheService != null) {
                    AudioItem selectedItem = this.playlist.getItem(trackIndex);
                    if(selectedItem != null) {
                        this.audioCacheService.cancelDownload(selectedItem.uri);
                        return true;
                    }
                }
                break menuGroups;
            case 14:
            case 15:
                this.playTrack(trackIndex);
                break;
            case 16:
                // Groups 16 and 17 act only when the chosen row is the service's current track in
                // this same playlist; otherwise they return true without doing anything.
                if(this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(pauseIntent);
                    return true;
                }
                break menuGroups;
            case 17:
                if(this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                    return true;
                }
                break menuGroups;
            case 18:
                // Group 18 rewinds. The current track is seeked to 0 and its saved position
                // cleared; any other track has only its cached position reset, which needs the
                // cache service. Rows are redrawn when something changed.
                if(this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if(this.audioCacheService != null) {
                            this.audioCacheService.setPlaybackPosition(this.playlist.getItemUri(trackIndex), 0);
                        }
                        changed = true;
                    } else if(this.audioCacheService != null) {
                        this.audioCacheService.setPlaybackPosition(this.playlist.getItemUri(trackIndex), 0);
                        changed = true;
                    }

                    if(changed) {
                        RecyclerView.Adapter adapter = this.trackList.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break menuGroups;
            case 19:
                // Group 19 deletes the cached copy, through the bound cache service or an intent.
                if(this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(trackIndex);
                    if(selectedItem != null) {
                        if(this.audioCacheService != null) {
                            this.audioCacheService.deleteItem(selectedItem.uri);
                            return true;
                        }

                        Intent deleteIntent = new Intent("fr.evdaro.quranmp3.AudioCache.action.DELETE", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("fr.evdaro.quranmp3.extra.FROM_URI", selectedItem.uri);
                        this.startService(deleteIntent);
                        return true;
                    }
                }
                break menuGroups;
            default:
                return super.onContextItemSelected(item);
            }

            getEventName();
            this.getActivityTitleForAnalytics();
            return true;
        }

        return true;
    }

    /**
     * Sets the screen up in a fixed order: controls inflated and wired, the list created, saved
     * state restored, the auto-play extra read, then the playlist source chosen. Volume, ads,
     * rotation and colors come last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio38473_activity_title);
        ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if(inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if(repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        this.trackList = (RecyclerView)this.findViewById(R.id.recycler);
        this.trackList.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.trackList.setLayoutManager(this.layoutManager);
        if(this.themeIndex == -1) {
            this.themeIndex = ThemeNames.getThemeIndex(this);
        }

        boolean needRefreshList = false;
        if(savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match the ones written in onSaveInstanceState; a mismatch silently
            // loses the value.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(this.pendingTrackInfoItem != null) {
                needRefreshList = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent activityIntent = this.getIntent();
        // The auto-play extra is read only on a fresh start, so recreation after rotation does not
        // start the track again.
        if(activityIntent != null && savedInstanceState == null) {
            this.autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
            activityIntent.getBooleanExtra("fromNotification", false);
        }

        this.startFromFirstTrack = false;
        // The playlist is set up here only while the manager is neither loading nor expanding;
        // otherwise the pending operation will deliver the result by broadcast.
        if(!Audio38473_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio38473_track_types, R.array.Audio38473_track_files);
            if(this.playlistExpandable) {
                this.refreshNeeded = true;
                // A bitwise OR of the two flags: when an info lookup was pending or the dialog was
                // showing, the load asks for maximum age 0 instead of 86400000 ms (24 hours).
                boolean loadManagerIntent = this.showingTrackInfo | needRefreshList;
                long audioLoader = loadManagerIntent?0L:86400000L;
                this.requestPlaylistLoad(audioLoader);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // with the saved modes, and the list is filled at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio38473/playlist_335788_62321_38473";
                expander = expander.withTracks(this, R.array.Audio38473_track_files, R.array.Audio38473_track_titles, R.array.Audio38473_track_descriptions, R.array.Audio38473_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = this.getSavedShuffleMode();
                expander.repeatMode = this.getSavedRepeatMode();
                expander.playlistId = this.getClass().getName();
                this.playlist = expander.build();
                this.refreshTrackList();
            }
        } else {
            if(savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio38473_track_types, R.array.Audio38473_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }

            if(Audio38473_PlaylistManager.isExpanding(this)) {
                this.showRefreshItem();
            }
        }

        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys change media volume on this
        // screen.
        this.setVolumeControlStream(3);
        AdManager.attachTo(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager)this.getSystemService("window");
        Display display = windowManager.getDefaultDisplay();
        if(display != null) {
            this.displayRotation = display.getRotation();
        }

        this.applyToolbarColors(-1);
    }

    /**
     * Builds the two managed dialogs: 2 is the track-info dialog and 3 the indeterminate "getting
     * info" progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
        case 2:
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            // Both OK and cancel clear showingTrackInfo, which TrackInfoFailure and
            // onSaveInstanceState read.
            dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Audio38473.this.showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    Audio38473.this.showingTrackInfo = false;
                }
            }).create();
            break;
        case 3:
            ProgressDialog downloadProgress = new ProgressDialog(this);
            downloadProgress.setMessage(this.getString(R.string.getting_track_info));
            downloadProgress.setIndeterminate(true);
            // Cancelling the progress dialog interrupts the running lookup and removes the dialog,
            // so a later request builds a new one.
            downloadProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if(Audio38473.this.trackInfoTask != null) {
                        Audio38473.this.trackInfoTask.cancel(true);
                        Audio38473.this.trackInfoTask = null;
                        Audio38473.this.pendingTrackInfoItem = null;
                        Audio38473.this.removeDialog(3);
                    }

                }
            });
            dialog = downloadProgress;
            break;
        default:
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * The share item is always shown as an action (2 is SHOW_AS_ACTION_ALWAYS) when enabled and
     * removed otherwise. The refresh item is kept only when a refresh is possible, and a spinner
     * requested earlier is applied now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if(this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(2);
                if(shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.refreshAnimating) {
                this.showRefreshItem();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.attachTo(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info lookup and drops the service reference, so later callbacks find no task or
     * service to act on.
     */
    @Override
    protected void onDestroy() {
        if(this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Shuffle choices apply silently and still pass the item to the
     * superclass; repeat choices apply only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        Playlist.ShuffleMode mode = null;
        Playlist.RepeatMode modeR = null;
        switch(item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        case R.id.refresh:
            // The scroll row is saved before expanding, so refreshTrackList can restore it when
            // the expanded list arrives.
            this.savePlaybackState();
            this.expandPlaylist();
            getEventName();
            this.getActivityTitleForAnalytics();
            break;
        case R.id.stop:
            if(this.audioService != null) {
                Intent intent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
                this.startService(intent);
            }
            break;
        case R.id.shuffle_mode_off:
            mode = Playlist.ShuffleMode.SEQUENTIAL;
            this.setPlaylistMode(mode, (String)null);
            handled = false;
            break;
        case R.id.shuffle_mode_on:
            mode = Playlist.ShuffleMode.SHUFFLE;
            this.setPlaylistMode(mode, (String)null);
            handled = false;
            break;
        case R.id.repeat_mode_all:
            if(this.playlist != null) {
                modeR = Playlist.RepeatMode.ALL_TRACKS;
                this.setRepeatMode(modeR, (String)null);
            } else {
                handled = false;
            }
            break;
        case R.id.repeat_mode_off:
            if(this.playlist != null) {
                modeR = Playlist.RepeatMode.OFF;
                this.setRepeatMode(modeR, (String)null);
            } else {
                handled = false;
            }
            break;
        case R.id.repeat_mode_single:
            if(this.playlist != null) {
                modeR = Playlist.RepeatMode.ONE_TRACK;
                this.setRepeatMode(modeR, (String)null);
            } else {
                handled = false;
            }
            break;
        case R.id.share:
            String title = "";
            String text;
            // A prepared service supplies the title and the playing item's uri. Otherwise the
            // playlist's current item is described, and an empty result falls back to text built
            // from the theme name.
            if(this.audioService != null && this.audioService.isPrepared()) {
                text = this.audioService.getCurrentTitle();
                if(text != null && text.length() > 0 && !text.equals(this.getString(R.string.no_track))) {
                    title = this.getString(R.string.listening_to, new Object[]{text});
                }

                AudioItem currentItem = this.audioService.getCurrentItem();
                if(currentItem != null && currentItem.hasUri()) {
                    if(title.length() > 0) {
                        title = title + " ";
                    }

                    title = title + currentItem.uri;
                }
            } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                title = this.describeNowPlaying(this.playlist.getCurrentItem());
            }

            text = title;
            if(title.length() == 0) {
                text = this.getString(R.string.listening_to, new Object[]{ThemeNames.getName(this, this.themeIndex)});
            }

            Intent shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("text/plain");
            shareIntent.putExtra("android.intent.extra.TEXT", text);
            this.startActivity(shareIntent);
            break;
        default:
            handled = false;
        }

        if(!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Saves the list position and player state every time the screen is paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.configurationChanging = false;
    }

    /**
     * Prepares the two managed dialogs each time they are shown. For dialog 2, each section's
     * heading, divider and text are shown together when its value is non-empty and hidden together
     * when it is empty.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            if(!this.showingTrackInfo || this.trackInfoView == null) {
                return;
            }

            TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if(titleView != null) {
                String title = null;
                if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                    title = this.trackInfoTitle;
                } else {
                    title = this.getString(R.string.track_has_no_title);
                }

                titleView.setText(title);
            }

            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if(artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }

                if(artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }

                if(artistView != null) {
                    artistView.setText(this.trackInfoArtist);
                    artistView.setVisibility(View.VISIBLE);
                }
            } else {
                if(artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }

                if(artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }

                if(artistView != null) {
                    artistView.setVisibility(View.GONE);
                }
            }

            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if(albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }

                if(albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }

                if(albumView != null) {
                    albumView.setText(this.trackInfoAlbum);
                    albumView.setVisibility(View.VISIBLE);
                }
            } else {
                if(albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }

                if(albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }

                if(albumView != null) {
                    albumView.setVisibility(View.GONE);
                }
            }

            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if(yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }

                if(yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }

                if(yearView != null) {
                    yearView.setText(this.trackInfoYear);
                    yearView.setVisibility(View.VISIBLE);
                }
            } else {
                if(yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }

                if(yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }

                if(yearView != null) {
                    yearView.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if(shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }

                if(shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }

                if(shoutcastView != null) {
                    shoutcastView.setText(this.trackInfoShoutcast);
                    shoutcastView.setVisibility(View.VISIBLE);
                }
            } else {
                if(shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }

                if(shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }

                if(shoutcastView != null) {
                    shoutcastView.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if(descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }

                if(descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }

                if(descriptionView != null) {
                    descriptionView.setText(this.trackInfoDescription);
                    descriptionView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                    if(scrollView != null) {
                        // The scroll is posted so it runs after the dialog is laid out; scrolling
                        // before layout would have no effect.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, Audio38473.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if(descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }

                if(descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }

                if(descriptionView != null) {
                    descriptionView.setVisibility(View.GONE);
                }
            }
        } else if(id == 3) {
            // Dialog 3 starts the lookup for the pending item; a missing item posts
            // TrackInfoNoItem to close the dialog.
            AudioItem item = this.pendingTrackInfoItem;
            if(item != null) {
                if(item.info.isLive()) {
                    // For a live stream whose uri matches lastBadHtml, metadata is not fetched and
                    // the dialog opens with empty track data.
                    if(this.isNewBadHtml(item.uri)) {
                        this.pendingTrackInfoItem = item;
                        Audio38473.TrackInfoCallback callback = new Audio38473.TrackInfoCallback(this, item);
                        StreamMetadataTask audioLoader = new StreamMetadataTask(callback);
                        this.trackInfoTask = audioLoader;
                        audioLoader.execute(new String[]{item.uri});
                    } else {
                        this.onTrackInfoLoaded(item, TrackData.empty());
                    }
                } else {
                    this.pendingTrackInfoItem = item;
                    Audio38473.AssetTrackInfoCallback callback1 = new Audio38473.AssetTrackInfoCallback(this, item);
                    if(item.isAsset()) {
                        AssetInfoTask audioLoader1 = new AssetInfoTask(callback1);
                        this.trackInfoTask = audioLoader1;

                        String uri;
                        try {
                            uri = item.uri;
                            // Assets are opened under the playlist folder when one is set.
                            // Example: folder "f" and uri "a.mp3" open "f/a.mp3".
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            if(folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }

                            AssetFileDescriptor df = this.getAssets().openFd(uri);
                            audioLoader1.execute(new AssetFileDescriptor[]{df});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if(this.handler != null) {
                                this.handler.post(new Audio38473.TrackInfoFailure(item));
                            }
                        }
                    } else {
                        // Non-asset, non-live items have their tags read from the uri by
                        // UrlMetadataTask.
                        UrlMetadataTask urlLoader = new UrlMetadataTask(callback1);
                        this.trackInfoTask = urlLoader;
                        urlLoader.execute(new String[]{item.uri});
                    }
                }
            } else if(this.handler != null) {
                this.handler.post(new Audio38473.TrackInfoNoItem());
            }
        }

    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes; an unknown repeat
     * value leaves "off" checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean handled = true;
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleMenuItem != null) {
            SubMenu menuItem = shuffleMenuItem.getSubMenu();
            if(menuItem != null) {
                MenuItem menuItem1 = null;
                if(this.getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuItem1 = menuItem.findItem(R.id.shuffle_mode_off);
                } else {
                    menuItem1 = menuItem.findItem(R.id.shuffle_mode_on);
                }

                if(menuItem1 != null) {
                    menuItem1.setChecked(true);
                }
            }
        }

        MenuItem menuItem2 = menu.findItem(R.id.repeat_mode);
        if(menuItem2 != null) {
            SubMenu subMenu = menuItem2.getSubMenu();
            if(subMenu != null) {
                Playlist.RepeatMode mode = this.getSavedRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch(mode) {
                case ONE_TRACK:
                    menuId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    menuId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }

                MenuItem repeatModeMenuItem = subMenu.findItem(menuId);
                if(repeatModeMenuItem != null) {
                    repeatModeMenuItem.setChecked(true);
                }
            }
        }

        handled = super.onPrepareOptionsMenu(menu);
        return handled;
    }

    /**
     * The request code is the sound type passed to requestPermissions. A grant (0) starts the
     * service for the remembered track, with 3 converted to alarm type 4. The pending request is
     * cleared in every case, including unknown codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean handled = true;
        switch(requestCode) {
        case 1:
            if(grantResults.length > 0 && grantResults[0] == 0) {
                this.startRingtoneService(this.pendingPermissionTrack, 1);
            }
            break;
        case 2:
            if(grantResults.length > 0 && grantResults[0] == 0) {
                this.startRingtoneService(this.pendingPermissionTrack, 2);
            }
            break;
        case 3:
            if(grantResults.length > 0 && grantResults[0] == 0) {
                this.startRingtoneService(this.pendingPermissionTrack, 4);
            }
            break;
        default:
            handled = false;
        }

        if(!handled) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingPermissionRequest = -1;
        this.pendingPermissionTrack = -1;
    }

    /**
     * Only expandable playlists react to a restart. The manager's last status decides the next
     * step: after an expansion the list is expanded again, after a save it is reloaded with a
     * maximum age of 86400000 ms; other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            AdManager.reload();
            PlaylistStatus managerIntent = Audio38473_PlaylistManager.readStatus(this);
            if(managerIntent == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(managerIntent == PlaylistStatus.SAVED) {
                this.requestPlaylistLoad(86400000L);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag.
        this.configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The dialog scroll is captured only while the info
     * dialog is shown, otherwise it is not written and restores as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        if(this.pendingTrackInfoItem != null) {
            savedState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }

        savedState.putString("LastBad7Html", this.lastBadHtml);
        savedState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        savedState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedState.putString("TrackInfoYear", this.trackInfoYear);
        savedState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", this.trackInfoDescription);
        savedState.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
        savedState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        savedState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the audio service with the START action unless a bind is done or pending; flag 1 is
     * BIND_AUTO_CREATE. It then registers the three local receivers that are not yet registered
     * and refreshes the panel.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if(!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent intent = new Intent("fr.evdaro.quranmp3.audio.action.START", (Uri)null, this, AudioService.class);
            intent.putExtra("fr.evdaro.quranmp3.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, 1);
        }

        IntentFilter intentFilter;
        if(this.audioServiceReceiver == null) {
            intentFilter = new IntentFilter("fr.evdaro.quranmp3.broadcast.STATE_CHANGED");
            intentFilter.addAction("fr.evdaro.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("fr.evdaro.quranmp3.broadcast.POSITION_CHANGED");
            intentFilter.addAction("fr.evdaro.quranmp3.broadcast.TRACK_CHANGED");
            intentFilter.addAction("fr.evdaro.quranmp3.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = this.new AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }

        if(this.setRingtoneReceiver == null) {
            intentFilter = new IntentFilter("fr.evdaro.quranmp3.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("fr.evdaro.quranmp3.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = this.new SetRingtoneReceiver();
            if(this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }

        if(this.playlistManagerReceiver == null) {
            intentFilter = new IntentFilter("fr.evdaro.quranmp3.Audio38473.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("fr.evdaro.quranmp3.Audio38473.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("fr.evdaro.quranmp3.Audio38473.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("fr.evdaro.quranmp3.Audio38473.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("fr.evdaro.quranmp3.Audio38473.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = this.new PlaylistManagerReceiver();
            if(this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }

        this.refreshPlayerUi();
    }

    /**
     * Undoes onStart. An expandable playlist is saved unless the manager is already saving or
     * expanding. The sync task is cancelled, the service unbound with both flags reset so the next
     * onStart binds again, and the receivers unregistered and cleared so they are registered anew.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if(this.playlistExpandable && !Audio38473_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if(this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if(this.serviceBound) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }

        if(this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if(this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Cached views are dropped so they are looked up again after the activity returns.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshItem();
        this.stopBlinking();
    }

    /**
     * A dominant color of -1 means none was found, and the controls keep their background; the
     * accent is applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int dominant, int accent) {
        if(dominant != -1) {
            this.toolbarColor = dominant;
            LinearLayout llayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if(llayout != null) {
                llayout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarColors(accent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the ringtone service's success and error actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"fr.evdaro.quranmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "fr.evdaro.quranmp3.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the playlist manager's broadcasts about loading, expanding, saving and errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            if("fr.evdaro.quranmp3.Audio38473.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service may take the new list is decided against the activity's
                // previous playlist, before it is replaced: no service, or a service on a
                // different playlist, keeps it out.
                if(Audio38473.this.audioService == null
                        || Audio38473.this.audioService.getPlaylist() != null && !Audio38473.this.audioService.getPlaylist().isSamePlaylist(Audio38473.this.playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = Audio38473.this.getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio38473.this.getSavedShuffleMode();
                Playlist loadedPlaylist = Audio38473_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    Audio38473.this.playlist = loadedPlaylist;
                    // Saved modes override whatever modes the loaded file carried, so the
                    // indicators and the lists agree.
                    Audio38473.this.playlist.repeatMode = repeatMode;
                    Audio38473.this.playlist.shuffleMode = shuffleMode;
                    Audio38473.this.syncServicePlaylist(Audio38473.this.playlist);
                    Audio38473.this.refreshTrackList();
                    Audio38473.this.updateModeIndicators();
                    // The loaded list is written back at once through savePlaylist.
                    Audio38473.this.savePlaylist();
                    if(updateService) {
                        Audio38473.this.audioService.setPlaylist(Audio38473.this.playlist);
                        Audio38473.this.audioService.startIndex = 0;
                    }

                    Audio38473.this.refreshPlayerUi();
                    // A paused service on this playlist makes the elapsed time blink right after
                    // loading.
                    if(Audio38473.this.audioService != null && Audio38473.this.isPlayingCurrentPlaylist()
                            && Audio38473.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio38473.this.startBlinking();
                    }
                }
                return;
            }

            if("fr.evdaro.quranmp3.Audio38473.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded is rebuilt by expanding the resource arrays.
                Audio38473.this.expandPlaylist();
                return;
            }

            if("fr.evdaro.quranmp3.Audio38473.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if(Audio38473.this.audioService == null
                        || Audio38473.this.audioService.getPlaylist() != null && !Audio38473.this.audioService.getPlaylist().isSamePlaylist(Audio38473.this.playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = Audio38473.this.getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio38473.this.getSavedShuffleMode();
                Playlist expandedPlaylist = Audio38473_PlaylistManager.getCurrentPlaylist();
                if(expandedPlaylist != null) {
                    Audio38473.this.playlist = expandedPlaylist;
                    Audio38473.this.playlist.repeatMode = repeatMode;
                    Audio38473.this.playlist.shuffleMode = shuffleMode;
                    Audio38473.this.syncServicePlaylist(Audio38473.this.playlist);
                    Audio38473.this.refreshTrackList();
                    Audio38473.this.updateModeIndicators();
                    // Unlike the load path, nothing is saved here, because the expand request
                    // asked the manager to save after expanding.
                    if(updateService) {
                        Audio38473.this.audioService.setPlaylist(Audio38473.this.playlist);
                        Audio38473.this.audioService.startIndex = 0;
                    }
                }

                Audio38473.this.hideRefreshItem();
                return;
            }

            if(!"fr.evdaro.quranmp3.Audio38473.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "fr.evdaro.quranmp3.Audio38473.PlaylistManager.broadcast.ERROR".equals(action)) {
                // An ERROR broadcast carries a PlaylistStatus name; only ERROR_EXPANDING needs
                // handling here, to stop the spinner. valueOf throws for a name that is not a
                // constant.
                String status = intent.getStringExtra("fr.evdaro.quranmp3.PlaylistManager.extra.STATUS");
                if(status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch(playlistStatus) {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        Audio38473.this.hideRefreshItem();
                        return;
                    default:
                        return;
                    }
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
     * Mirrors the audio service's broadcasts in the panel, but ignores all of them unless the
     * service is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!Audio38473.this.isPlayingCurrentPlaylist()) {
                return;
            }

            if("fr.evdaro.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("fr.evdaro.quranmp3.extra.STATE");
                intent.getIntExtra("fr.evdaro.quranmp3.extra.PLAYER_TYPE", 0);
                // The state extra must hold a PlaybackState name; a missing extra makes valueOf
                // throw.
                switch(AudioService.PlaybackState.valueOf(state)) {
                case Preparing:
                    if(Audio38473.this.audioService != null) {
                        Audio38473.this.setTrackTitle(Audio38473.this.audioService.getCurrentTitle());
                    }
                    Audio38473.this.updatePlayPauseButtons(true);
                    Audio38473.this.stopBlinking();
                    if(Audio38473.this.seekBar != null) {
                        Audio38473.this.seekBar.setProgress(0);
                    }
                    Audio38473.this.setCurrentTimeText("0:00");
                    break;
                case Stopped:
                    // On stop the title is blanked unless it already reads no_track.
                    Audio38473.this.resetProgress();
                    Audio38473.this.updatePlayPauseButtons(false);
                    Audio38473.this.stopBlinking();
                    if(Audio38473.this.statusText != null
                            && !Audio38473.this.statusText.equals(Audio38473.this.getString(R.string.no_track))) {
                        Audio38473.this.setTrackTitle("");
                    }
                    break;
                case Playing:
                    // Playing does a full refresh, which also restarts the one-second progress
                    // loop.
                    Audio38473.this.refreshPlayerUi();
                    Audio38473.this.updatePlayPauseButtons(true);
                    Audio38473.this.stopBlinking();
                    break;
                case Paused:
                    Audio38473.this.updatePlayPauseButtons(false);
                    Audio38473.this.startBlinking();
                    break;
                default:
                    break;
                }

                // Rows are redrawn after every state change so each row's playing or paused marker
                // matches.
                RecyclerView.Adapter adapter = Audio38473.this.trackList.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if("fr.evdaro.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
                if(Audio38473.this.seekBar != null) {
                    int position = intent.getIntExtra("fr.evdaro.quranmp3.extra.SEEK_POSITION", 0);
                    Audio38473.this.seekBar.setProgress(position);
                    Audio38473.this.setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }

            if("fr.evdaro.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("fr.evdaro.quranmp3.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows no_track. A non-empty one is blanked when the
                // service has stopped and the title does not already read no_track.
                if(text != null && text.length() != 0) {
                    if(Audio38473.this.audioService != null && Audio38473.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && Audio38473.this.statusText != null
                            && !Audio38473.this.statusText.equals(Audio38473.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Audio38473.this.getString(R.string.no_track);
                }

                Audio38473.this.setTrackTitle(text);
                return;
            }

            // TRACK_CHANGED has no handling here; ERROR shows its message in the title line when
            // one is given.
            if(!"fr.evdaro.quranmp3.broadcast.TRACK_CHANGED".equals(action)
                    && "fr.evdaro.quranmp3.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("fr.evdaro.quranmp3.extra.ERROR_MESSAGE");
                if(errorMessage != null) {
                    Audio38473.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache state of every playlist item in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose playlist and services the task reads; the background loop uses its fields
         * directly.
         */
        Audio38473 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            // Works only when a playlist and a bound cache service exist; otherwise it reports no
            // change.
            if(currentPlaylist != null && activity.audioCacheService != null) {
                boolean storageReadable = ExternalStorage.isReadable();
                boolean storageWritable = ExternalStorage.isWritable();
                if(activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // isCancelled is checked before each item, so cancelling in onStop ends the
                    // loop early.
                    for(int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if(audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if(activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if(cacheItem.cached) {
                                    // A file flagged as cached but unreadable or missing is marked
                                    // uncached. A DOWNLOADED entry that is not flagged is flagged
                                    // when its file exists and reset to NONE when it does not.
                                    if(!(storageReadable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                } else if(cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    if(storageReadable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.State.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.State state = cacheItem.state;
                                // Queued downloads resume only when storage is writable and the
                                // item is remote and not live. A PLAYING or STREAMING mark on
                                // anything but the service's current item is reset to STOPPED.
                                if(storageWritable && state == CacheItem.State.QUEUED) {
                                    if(audioItem.isRemote() && !audioItem.info.isLive()) {
                                        activity.audioCacheService.downloadItem(audioItem.uri);
                                    }
                                } else if((state == CacheItem.State.PLAYING || state == CacheItem.State.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.State.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current item gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; in any other state its entry is left as is.
                            if(samePlaylist && isCurrent) {
                                CacheItem.State newState;
                                if(activity.audioService.isPlaying()) {
                                    if(activity.audioService.isStreaming()) {
                                        newState = CacheItem.State.STREAMING;
                                    } else {
                                        newState = CacheItem.State.PLAYING;
                                    }
                                } else {
                                    if(!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.State.PAUSED;
                                }

                                activity.audioCacheService.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // With no bound audio service, only cached flags are reconciled with the files
                    // on disk.
                    int count = activity.playlist.size();
                    changed = false;
                    for(int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if(audioItem != null) {
                            String uri = audioItem.uri;
                            if(activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if(cacheItem.cached) {
                                    if(storageReadable && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setCached(uri, false);
                                } else {
                                    if(cacheItem.state != CacheItem.State.DOWNLOADED) {
                                        continue;
                                    }
                                    if(storageReadable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.State.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if(activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Rows are redrawn only when something changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object o) {
            Boolean result = (Boolean)o;
            if(!isCancelled() && result && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Connection to the audio service. On connect it stores the service, refreshes the panel and
     * blinks if the service is paused on this playlist.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName component, IBinder binder) {
            audioService = (AudioService)((ServiceBinder)binder).reference.get();
            serviceBound = true;
            refreshPlayerUi();
            if(audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if(playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service holds a non-empty copy of the same playlist, the activity adopts
                // that instance, so index and state changes are seen by both. An empty or missing
                // service list is replaced by the activity's. A different non-empty list is left
                // alone.
                if(servicePlaylist != null && servicePlaylist.size() != 0) {
                    if(playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A pending auto-play track wins over the start-from-first flag, and both requests
                // are consumed here.
                if(autoPlayTrack >= 0) {
                    Audio38473.this.playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startFromFirstTrack = false;
                } else if(startFromFirstTrack) {
                    Audio38473.this.playTrack(0);
                    startFromFirstTrack = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName component) {
            // Only the bound flag is cleared; the service reference stays until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Connection to the cache service. The current file is set before loadIfNotFound is called
     * with this activity's cache file name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName component, IBinder binder) {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).reference.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfNotFound("Audio38473_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName component) {
            cacheServiceBound = false;
            pendingLoader = null;
        }
    };
    /**
     * Progress loop: it reads the position, updates bar and label, and posts itself again after
     * 1000 ms only while the service is playing, so pausing or stopping ends it. A position of -1
     * shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    int newPosn = audioService.getPosition();
                    if(newPosn != -1) {
                        seekBar.setProgress(newPosn);
                        String positionText = TimeFormatter.format(newPosn);
                        setCurrentTimeText(positionText);
                    } else {
                        seekBar.setProgress(newPosn);
                        setCurrentTimeText("0:00");
                    }

                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }

            }
        }
    };
    /**
     * Each tick flips the elapsed-time view between visible and invisible, so two ticks make one
     * blink; stopBlinking restores visibility.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if(currentTimeView != null) {
                if(blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkState = !blinkState;
            }

        }
    });

    /**
     * Sets the -1 sentinels for theme, pending permission, rotation and auto-play. Accent and tint
     * get a fixed default color until applyToolbarColors runs. The handler is created here, so it
     * posts to the thread that constructs the activity.
     */
    public Audio38473() {
        this.themeIndex = -1;
        this.pendingPermissionRequest = -1;
        this.pendingPermissionTrack = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.accentColor = -536870913;
        this.tintColor = -536870913;
        this.serviceBound = false;
        this.serviceBindRequested = false;
        this.ringtoneEnabled = true;
        this.notificationEnabled = true;
        this.alarmEnabled = true;
        this.shareEnabled = true;
        this.shareMenuEnabled = true;
        this.blinkState = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
    }

    static {
        // Runs once per class load; the theme helper it creates is shared by every instance.
        Audio38473.initialized = true;
        Audio38473.themeHelper = new AndromoActivity.ActivityHelper();
    }
}
