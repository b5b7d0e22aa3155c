/*
 * Shows a list of audio tracks with play, pause, seek, shuffle and repeat controls, and drives
 * playback by sending intents to a bound AudioService. The playlist is either built directly from
 * resource arrays or requested from Audio38374_PlaylistManager, which loads a saved JSON file or
 * expands the resources in the background. The manager hands the result over through its static
 * loaded-playlist slot and a local broadcast that PlaylistManagerReceiver handles. onStart binds
 * the audio service and registers the local receivers, and onStop unbinds and unregisters them.
 * The service connection callback reconciles the activity's playlist with the service's playlist
 * and may start an automatic play. Shuffle and repeat modes live in shared preferences, and
 * context menu actions cover ringtones, sharing, downloads and track info dialogs.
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

public class Audio38374 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Shared helper used only by isParentReachable to test whether the parent activity can be
     * reached with the "material" style.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * Resource id of the app's default title, used for the generic share message; -1 means not yet
     * looked up, and onCreate fills it once.
     */
    int defaultTitleRes = -1;
    /**
     * Scroll offset and texts of the track info dialog (id 2). showTrackInfo or the asset-failure
     * path fills them, onPrepareDialog reads them, and they survive recreation through
     * onSaveInstanceState and onCreate.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is up. It is non-null only
     * between the context menu choice and showTrackInfo, and a restored non-null value makes
     * onCreate treat the info dialog as showing.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Fetch running for pendingTrackInfoItem; cancelling the progress dialog or destroying the
     * activity cancels it, and showTrackInfo drops the reference once results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL whose info lookup failed before, compared by isNewFailedUrl so streams at that URL skip
     * the network fetch; saved in the instance state under "LastBad7Html". It is declared
     * volatile, so a write from one thread is visible to reads on another.
     */
    volatile String lastFailedUrl;
    protected LinearLayoutManager playlistLayout;
    boolean trackInfoShowing;
    /**
     * Ringtone request kept across the asynchronous permission dialogs and the settings screen; -1
     * in either field means no request is pending, and every exit path of the dialogs resets both.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. Other code
     * compares it with the no_track string to decide whether the title may be replaced or blanked.
     */
    private String statusText;
    /**
     * Single Toast reused by showToast, so a quick second message replaces the first instead of
     * queuing behind it.
     */
    private Toast toast = null;
    private Playlist playlist;
    private int toolbarColor;
    /**
     * Starting colors for the controls, used until applyThemeColors replaces them from the theme
     * or the toolbar swatch.
     */
    private int accentColor = (int) -536870913L;
    private int iconColor = (int) -536870913L;
    /**
     * Background cache reconciliation task; onStop cancels it and clears the reference.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * serviceBound turns true only in onServiceConnected. serviceBinding is set as soon as
     * bindService is called, so onStart does not issue a second bind while a connection is
     * pending; onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Set by the cache service connection; onServiceDisconnected clears it along with
     * trackInfoLoader.
     */
    private boolean cacheBound;
    /**
     * Switches for the context menu entries and the toolbar share action; the ringtone entry
     * additionally requires telephony.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionVisible = true;
    /**
     * Each receiver is non-null exactly while it is registered with broadcastManager. onStart
     * registers only when the field is null, and onStop unregisters and nulls it, so registrations
     * always stay paired.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private View trackInfoView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Phase of the blink; each tick of titleBlinker flips it.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created with the activity on the main thread. Callbacks post dialog changes here so they run
     * on that thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Polls the service once a second and moves the seek bar and elapsed time. It reschedules
     * itself only while the service is playing, so the loop ends on its own after a pause or stop,
     * and updatePlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar == null) {
                return;
            }

            int currentPosition = audioService.getCurrentPosition();
            // The service reports -1 when it has no position; the elapsed text then falls back to
            // "0:00".
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                setCurrentTimeText(TimeFormatter.format(currentPosition));
            } else {
                seekBar.setProgress(currentPosition);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Blinks the elapsed time while playback is paused: each tick shows or hides the view and
     * flips titleBlinkOn. stopTitleBlink stops it and forces the view visible, so it never stays
     * hidden.
     */
    private Blinker titleBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((titleBlinkOn) ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent. It is
     * consumed once by onServiceConnected or refreshPlaylistView, whichever first has both a
     * playlist and the service, and both then reset it to -1.
     */
    private int autoPlayTrack = -1;

    protected RecyclerView playlistView;
    /**
     * True when the playlist comes from the playlist manager (load or expand) rather than being
     * built inline; this decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    private boolean reloadOnResume;
    /**
     * Refresh action item, null until the options menu is built or when refresh is not offered.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh animation is requested before the menu exists, so onCreateOptionsMenu
     * can start it later; saved across recreation.
     */
    private boolean refreshPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; true whenever the playlist is
     * expandable.
     */
    private boolean refreshNeeded;
    private CacheHandle trackInfoLoader;
    /**
     * Display rotation captured in onCreate, -1 if no display was available.
     */
    private int displayRotation = -1;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean configRetained;

    /**
     * Connection to AudioService, used by the bind in onStart and by playTrack when not yet bound.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder carries the service through its serviceReference. Later code checks
            // audioService for null before each use.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;

            // Make sure the playback controls are properly initialized
            updatePlaybackUi();

            // A service already paused on this playlist makes the elapsed time blink straight
            // away, as the PAUSED broadcast would.
            if ((audioService != null) && isPlaylistActive() &&
                    (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            // Check if the service has an up-to-date reference to the current playlist
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.initialPosition = 0;
                        audioService.setAutoPlay(false);

                        // Update playlist view to reflect what is actually in the playlist
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Otherwise, apply current playlist to service
                    audioService.setPlaylist(playlist);
                    audioService.initialPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // A pending launch request plays its track; otherwise reloadOnResume restarts from
                // track 0. Both flags are cleared, so this happens at most once per request.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    reloadOnResume = false;
                } else if (reloadOnResume) {
                    playTrack(0);
                    reloadOnResume = false;
                }
            }

            // Icons follow the saved preference values, not the service's own modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService; on connect it points the service at a global cache file and
     * one specific to this activity.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheBound = true;
            cacheService.setGlobalCacheFile("audio_cache.dat");
            cacheService.setCacheFile("Audio38374_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // Drops the track-info loader handle, which depends on the cache service.
            trackInfoLoader = null;
        }
    };

    /**
     * Builds the share text "listening to …" for a track. A non-empty title gets any of album,
     * artist and year in parentheses, joined with ", ", and a remote track also gets its URI
     * appended. Example: title "Intro", album "Vol 1", artist "Qari", no year gives "Intro (Vol 1,
     * Qari)". With no title the URI is used alone, and with neither an empty string goes into the
     * format string.
     */
    private String describeNowPlaying(AudioItem track) {
        String text = "";
        if (track != null) {
            String title = track.title;
            if ((title != null) && (title.length() > 0)) {
                boolean showAlbum = (track.album != null) && (track.album.length() > 0);
                boolean showArtist = (track.artist != null) && (track.artist.length() > 0);
                boolean showYear = (track.year != null) && (track.year.length() > 0);
                if (showAlbum || showArtist || showYear) {
                    title = title + " (";
                    if (showAlbum) {
                        title = title + track.album;
                        if (showArtist) {
                            title = title + ", " + track.artist;
                        }
                        if (showYear) {
                            title = title + ", " + track.year;
                        }

                        // No album, but maybe artist or year, or both
                    } else {
                        if (showArtist) {
                            title = title + track.artist;
                            if (showYear) {
                                title = title + ", " + track.year;
                            }
                        } else if (showYear) {
                            title = title + track.year;
                        }
                    }
                    title = title + ")";
                }

                // Remote tracks carry their URI so the recipient can open the stream.
                if (track.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + track.uri;
                }

                text = title;
            } else {
                String path = track.uri;
                if ((path != null) && (path.length() > 0)) {
                    text = track.uri;
                }
            }
        }

        // Even if the title of the current track is unknown, return something descriptive
        return getString(R.string.listening_to, text);
    }

    /**
     * Entry point once write-settings permission is known to be granted. It records the request,
     * then either asks for external storage write permission or applies the ringtone right away.
     * Menu types 1, 2 and 3 map to applyRingtone types 1, 2 and 4.
     */
    private void applyRingtoneAction(int ringtoneType, int index) {
        // ringtoneType is the context menu type (1 = ringtone, 2 = notification sound, 3 = alarm sound)
        // and is also used as the permission request code.

        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = index;

        // Determine whether the app needs to ask for write permission
        boolean permission_needed = false;
        String permission;

        permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        // checkSelfPermission returns PERMISSION_GRANTED or PERMISSION_DENIED, so any answer other
        // than granted triggers a request.
        if (ContextCompat.checkSelfPermission(Audio38374.this, permission) != PackageManager.PERMISSION_GRANTED) {
            permission_needed = true;
        }

        if (permission_needed) {

            // When the platform says a rationale should be shown, a dialog explains first. Its OK
            // button issues the real request using pendingRingtoneType as request code, and any
            // other button or a cancel clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                // Display the explanation asynchronously. The user's response will cause onRequestPermissionsResult() to be called.
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio38374.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRingtoneType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(message, clickListener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                // The request code is the ringtone type so that it can be used in onRequestPermissionsResult().
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
            }
        } else {
            // Permission needed is already granted
            switch (ringtoneType) {
                case 1:
                    applyRingtone(index, 1);
                    break;
                case 2:
                    applyRingtone(index, 2);
                    break;
                case 3:
                    applyRingtone(index, 4);
                    break;
            }

            // Cleared only after applyRingtone is called, because the immediate path needs nothing
            // more from the pending state.
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to read the saved JSON playlist, passing the maximum
     * allowed file age in milliseconds. The answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxLoadAgeMillis) {
        Intent intent = new Intent("fr.evdaro.quranmp3.Audio38374.PlaylistManager.action.LOAD", null, this, Audio38374_PlaylistManager.class);
        intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", "Audio38374_playlist.json");
        intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxLoadAgeMillis);
        startService(intent);
    }

    /**
     * Final step of a track-info fetch. It clears the task references at once, so cancelling the
     * progress dialog no longer cancels anything. It then posts to uiHandler, which closes dialog
     * 3, fills the dialog fields and shows dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final TrackData data) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    // TrackData.empty() is compared by identity, so a sentinel empty result and a
                    // null both take the title-only path.
                    if ((data != null) && (data != TrackData.empty())) {
                        String lineBreak = System.getProperty("line.separator");
                        if (data.getSongTitle().length() > 0) {
                            // Streams show the station title, a blank line, then the current song
                            // title reported by the metadata.
                            trackInfoTitle = item.title + lineBreak + lineBreak + data.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Status block of five lines: online/offline (any non-zero streamStatus
                        // counts as online), current and unique listeners, peak, maximum and
                        // bitrate, each separated by the platform line separator.
                        trackInfoShoutcast = getString(
                                (data.streamStatus != 0) ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) + lineBreak +
                                getString(R.string.metadata_current_listeners, data.currentListeners, data.uniqueListeners)
                                + lineBreak +
                                getString(R.string.metadata_peak_listeners, data.peakListeners) + lineBreak +
                                getString(R.string.metadata_max_listeners, data.maxListeners) + lineBreak +
                                getString(R.string.metadata_bitrate, data.bitrate);

                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those three sections for every result from this path.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(2);

                    isNewFailedUrl(item.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle indicator. SEQUENTIAL resets the normal icon with the plain icon color,
     * SHUFFLE keeps the drawable and uses the accent color, and any other value resets to the
     * plain look.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode playlistMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (playlistMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist, to the service's playlist, to the indicator
     * and to preferences. Turning shuffle on reshuffles the local list. The service's list is
     * reshuffled only when there is no local list or hasSameShuffleOrder reports the orders
     * differ, so one playlist object shared by both is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode playlistMode, String toastText) {
        // update local playlist (if any)
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // update service playlist (if any)
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playlistMode;

            // Make sure the shuffle list is up-to-date
            if ((playlistMode == Playlist.ShuffleMode.SHUFFLE) &&
                    ((playlist == null) || (!servicePlaylist.hasSameShuffleOrder(playlist)))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(playlistMode);

        // remember the playlistMode when the app closes
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Tints the repeat indicator: OFF uses the normal icon and icon color, ONE_TRACK the
     * repeat-one icon and the accent, ALL_TRACKS the normal icon and the accent.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconColor;
                    break;

                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;

                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Repeat counterpart of setShuffleMode: the service is told through setRepeatMode, the local
     * playlist field is set directly, then the icon and the "REPEAT_MODE" preference follow.
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String toastText) {
        // update service playlist
        if (audioService != null) {
            audioService.setRepeatMode(newRepeatMode);
        }

        // update local playlist
        if (playlist != null) {
            playlist.repeatMode = newRepeatMode;
        }

        updateRepeatIcon(newRepeatMode);

        // remember the repeatMode when the app closes
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newRepeatMode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Shows a two-button explanation dialog. Both buttons share clickListener, which tells them
     * apart by the which argument, and back or a touch outside goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // Build the alert dialog
        new android.support.v7.app.AlertDialog.Builder(Audio38374.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * True only for a non-null URL that differs from lastFailedUrl, so a null URL never triggers a
     * fetch.
     */
    private boolean isNewFailedUrl(String url) {
        return (url != null) && (!url.equals(lastFailedUrl));
    }

    /**
     * Explains, then opens the system screen that grants write-settings access for this package
     * with request code 50. onActivityResult resumes the pending ringtone request when the user
     * returns; declining or cancelling clears it.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int index) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = index;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                Intent intent = null;
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:fr.evdaro.quranmp3"));
                        startActivityForResult(intent, 50);
                        return;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(message, clickListener, cancelListener);
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping what the service is
     * playing. If the service's playlist is neither the activity's current one nor the same as the
     * loaded one, the method returns and the service keeps its own. Otherwise the loaded playlist
     * takes over the service's current track and playback state before replacing it. When the
     * service has no playlist, the loaded one is handed over unchanged.
     */
    private void applyLoadedPlaylist(Playlist loadedPlaylist) {
        // Copy the state of the service's playlist into the loaded playlist before handing it
        // to the service.
        if ((audioService != null) && (loadedPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verifyState();

                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }

                    // Make sure the current index points to the same track in loadedPlaylist
                    int loadedIndex = servicePlaylist.getCurrentIndex();
                    if ((loadedIndex == -1) || (!AudioItem.areSame(servicePlaylist.getItem(loadedIndex), audioService.getCurrentItem()))) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            loadedIndex = loadedPlaylist.indexOf(currentTrack);
                            if (loadedIndex == -1) {
                                loadedIndex = loadedPlaylist.indexOfUrl(currentTrack.uri);
                            }
                        } else {
                            loadedIndex = -1;
                        }
                    }
                    // An index that was not found (-1) leaves the loaded playlist's own current
                    // index untouched.
                    if (loadedPlaylist.isValidIndex(loadedIndex)) {
                        loadedPlaylist.setCurrentIndex(loadedIndex);
                    }
                }

                // Set the current status of loadedPlaylist to match servicePlaylist
                loadedPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.initialPosition = 0;
        }
    }

    /**
     * Shows a short message. Empty or null text is ignored, and the single Toast is created on
     * first use.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            // Only create if we need to use it, and only create once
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
     * Chooses the accent and icon colors and tints the transport controls. A value of -1 means no
     * swatch color: the accent then comes from the activity's toolbar theme, and if that theme
     * attribute is missing (0) the accent stays as it was. The icon color starts equal to the
     * accent and is refined from the toolbar theme when one exists. Shuffle and repeat get the
     * icon color; the other controls and texts get the accent.
     */
    private void applyThemeColors(int customToolbarColor) {
        // Set color variables and apply to main UI elements

        if (customToolbarColor == -1) {
            // If the custom toolbar color hasn't been specified, derive the accent color
            // from the activity's toolbar theme.
            int associatedThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (associatedThemeId != 0) {
                customToolbarColor = ThemeUtils.getAccentColor(ThemeUtils.resolveTheme(this, associatedThemeId));
                accentColor = customToolbarColor;
            }

        } else {
            accentColor = customToolbarColor;
        }

        iconColor = accentColor;
        int associatedThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (associatedThemeId != 0) {
            iconColor = ThemeUtils.getIconColor(ThemeUtils.resolveTheme(this, associatedThemeId), accentColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(accentColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    /**
     * Below API 23 apps may always write system settings; from API 23 on it depends on the user's
     * grant.
     */
    private boolean canWriteSettings() {
        boolean retVal = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            retVal = Settings.System.canWrite(this);
        }
        return retVal;
    }

    /**
     * Final checks before delegating to SetRingtoneService: external storage must be mounted, a
     * playlist must exist, the index must be valid, the track must not be a live stream, and type
     * 1 (ringtone) needs a phone radio. Each failure shows a long toast and stops. Success starts
     * the service with the item, the playlist folder and the type, and its result broadcast goes
     * to SetRingtoneReceiver.
     */
    private void applyRingtone(int index, int ringtoneType) {
        boolean mExternalStorageAvailable;

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // We can read and write the media
            mExternalStorageAvailable = true;
        } else {
            mExternalStorageAvailable = false;
        }
        if (!mExternalStorageAvailable) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {

            AudioItem track = null;
            if (playlist.isValidIndex(index)) {
                track = playlist.getItem(index);
            }
            if (track != null) {

                if (track.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasTelephony() && (ringtoneType == 1)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("fr.evdaro.quranmp3.SetRingtoneService.AUDIO_ITEM", track);
                intent.putExtra("fr.evdaro.quranmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("fr.evdaro.quranmp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up lazily and cached; setting text is skipped if the layout has no such
     * view.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Plays a track from the activity's playlist. The current index is moved first and the track
     * is read through the adapter; without an adapter item or a service reference nothing is sent.
     * The playlist is pushed to the service before the play intent with TRACK_INDEX goes out, so
     * the index refers to this list.
     */
    private void playTrack(final int index) {
        // Starts playback using the specified index track from the current playlist
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem track = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;

        if (track != null) {

            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.initialPosition = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("fr.evdaro.quranmp3.extra.TRACK_INDEX", index);
                startService(intent);
                // Forcing a fresh lookup lets setTrackTitle find the title view again.
                trackTitleView = null;
                // When not bound yet, the play intent also serves as the bind intent, and
                // updatePlaybackUi runs from onServiceConnected instead.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }

            }
        }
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
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps applyRingtone types to display names: 1 ringtone, 2 notification sound, 4 alarm sound;
     * any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int id = 0;
        switch (ringtoneType) {
            case 2:
                id = R.string.notification_sound;
                break;
            case 4:
                id = R.string.alarm_sound;
                break;
            case 1:
                id = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(id);
    }

    /**
     * statusText is recorded even when the title view cannot be found, so later comparisons still
     * see the latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it
     * afterwards. An empty playlist carrying the path, modes and the class name as id is placed in
     * the manager's static slot before the service starts, so the manager has it when the intent
     * arrives. Completion comes back as PLAYLIST_EXPANDED, which also stops the refresh animation
     * started here.
     */
    private void expandPlaylist() {
        // start service to obtain and write the file
        Intent intent = new Intent("fr.evdaro.quranmp3.Audio38374.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio38374_PlaylistManager.class);

        // set the initial values for the playlist
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio38374/playlist_335788_62321_38374";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();

        Audio38374_PlaylistManager.setLoadedPlaylist(expander.build());

        // Specify the resources that hold the default tracks
        intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio38374_track_files);
        intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio38374_track_titles);
        intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio38374_track_descriptions);
        intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio38374_track_types);

        intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", "Audio38374_playlist.json");

        // Save the playlist as soon as the expander completes
        intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Binds the playlist to the list view, creating the adapter on the first call and swapping its
     * playlist afterwards. It then restores the saved scroll position and handles a pending
     * automatic play.
     */
    private void refreshPlaylistView() {

        if (playlistView == null) {
            return;
        }

        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio38374));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Make sure the saved position is applied
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);

            if (playlistLayout != null) {
                playlistLayout.scrollToPosition(listIndex);
            }

        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());

                // Play the intended track if this is the intended playlist
                if (audioService.isStopped() || (audioService.isPaused() && !isActive)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                reloadOnResume = false;

            } else if (reloadOnResume) {
                boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isActive)) {
                    playTrack(0);
                }
                reloadOnResume = false;
            }
        }
    }

    /**
     * Named preferences file that holds the shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("fr.evdaro.quranmp3.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The saved "REPEAT_MODE" string wins, with OFF as the default when absent. valueOf throws
     * IllegalArgumentException if the stored name is not a RepeatMode constant. The playlist,
     * service and OFF fallbacks apply only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeat = null;

        // If there's a saved value from a previous run of the app, return it instead
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String key = "REPEAT_MODE";
            repeat = Playlist.RepeatMode.valueOf(prefs.getString(key, Playlist.RepeatMode.OFF.name()));
        }

        // If no saved value, grab the current value from the active playlist
        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.repeatMode;
            } else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            } else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }
        return repeat;
    }

    /**
     * Same lookup as getRepeatMode for "PLAYLIST_MODE", defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode playlistMode = null;

        // If there's a saved value from a previous run of the app, return it instead
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            playlistMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        // If no saved value, grab the current value from the active playlist
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Saves the first fully visible row (-1, meaning none, becomes 0) and, when there is a
     * playlist, its state name and current index. It returns early before onCreate has created the
     * layout manager.
     */
    private void savePlaybackState() {
        if (playlistLayout == null) {
            return;
        }

        int listIndex = 0;
        if (playlistLayout != null) {
            listIndex = playlistLayout.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.state.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True when the service's playlist is the same playlist as the activity's; most controls act
     * on the service only in this case.
     */
    private boolean isPlaylistActive() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Devices without a phone radio (e.g. Wi-Fi only tablets) report PHONE_TYPE_NONE. A missing
     * TelephonyManager counts as having telephony.
     */
    private boolean hasTelephony() {
        // Devices without a phone radio (e.g. Wi-Fi only tablets) report PHONE_TYPE_NONE
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        boolean telephonyDefined = true;
        if (telephonyManager != null) {
            telephonyDefined = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return telephonyDefined;
    }

    /**
     * Expanding the refresh action view shows the progress indicator. Before the menu exists, the
     * request is remembered in refreshPending and replayed by onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Clears refreshPending even without a menu item, so a later menu build does not start a
     * finished animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }

    /**
     * Brings the controls in line with the service. The seek bar is looked up again on every call
     * because onStop clears the cached reference. When the service plays this playlist, the bar
     * gets the track's duration and position, the title is filled if it shows nothing useful, and
     * the one-second updater starts while playing. Otherwise everything resets to "0:00", no
     * track, and a disabled bar.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Only manage the play and pause buttons if the AudioService is running
            if ((audioService != null) && isPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    // Init the seek bar and status text
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when no title view is
                    // cached yet, nothing was shown, or "no track" is shown, so an error message
                    // set by a broadcast is kept.
                    if ((trackTitleView == null) || (statusText == null) ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        String timeString = TimeFormatter.format(currentPosition);
                        setCurrentTimeText(timeString);
                    } else {
                        seekBar.setProgress(0);
                        String timeString = "0:00";
                        setCurrentTimeText(timeString);
                    }

                    int duration = audioService.getDuration();
                    String durationString = (duration != -1) ? TimeFormatter.format(duration) : "0:00";
                    setTotalTimeText(durationString);

                    // If the player is already playing, start the progress updates
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                } else {
                    seekBar.setProgress(0);
                }

                // Assign listener for changing the progress with the seek bar
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekbar, int progress, boolean fromTouch) {
                        // Only user drags seek. Dragging while another playlist is active just
                        // moves the time text and does not seek.
                        if (fromTouch && (audioService != null)) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }

                            String timeString = TimeFormatter.format(progress);
                            setCurrentTimeText(timeString);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Ignored
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Ignored
                    }
                });

                updatePlayPauseVisibility(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseVisibility(false);
                String timeString = "0:00";
                setCurrentTimeText(timeString);
                setTotalTimeText(timeString);
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Places the current playlist in the manager's static slot, then asks it to write the JSON
     * file; the PLAYLIST_SAVED reply is ignored.
     */
    private void savePlaylist() {
        // Save the playlist state
        Intent intent = new Intent("fr.evdaro.quranmp3.Audio38374.PlaylistManager.action.SAVE", null, this, Audio38374_PlaylistManager.class);
        intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", "Audio38374_playlist.json");
        Audio38374_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void stopTitleBlink() {
        if ((titleBlinker != null) && (currentTimeView != null)) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when the argument is true and this
     * playlist is active; play appears in every other case. Example: a PAUSED broadcast passes
     * false, so play is shown.
     */
    private void updatePlayPauseVisibility(boolean playlistAvailable) {
        int visibility = playlistAvailable && isPlaylistActive() ? View.VISIBLE : View.GONE;

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setVisibility((visibility == View.VISIBLE) ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(visibility);
        }
    }

    @Override
    public void onPlaylistItemSelected(int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);

        String eventName = getEventName();

        String eventProperties = getActivityTitleForAnalytics();
    }

    @Override
    public void onPlaylistItemMenu(ContextMenu menu, int index) {
        if ((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String title = getString(R.string.Audio38374_activity_title);
        return title;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        String type = "Audio";
        return type;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        boolean retVal = false;
        return retVal;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of possible parent activities, read from a string-array resource.
        String[] parentClassNames = this.getResources().getStringArray(R.array.activity_000_classes);
        return parentClassNames;
    }

    @Override
    protected boolean isDetailActivity() {
        boolean isDetailActivity = false;
        return isDetailActivity;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.checkParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        boolean enabled = true;
        return enabled;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1)) {
                    applyRingtoneAction(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons. Play always pushes the activity's playlist to the service and
     * starts at its current index, or index 0 without a playlist. Prev and next go through the
     * service only when this playlist is active; otherwise they just move the local current index
     * and redraw the list.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                // Start the player using the current active playlist
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.initialPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("fr.evdaro.quranmp3.extra.TRACK_INDEX", index);
                    intent.putExtra("fr.evdaro.quranmp3.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    String eventName = getEventName();

                    String eventProperties = getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.prev) {
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // Control the playlist directly here
                    if (playlist != null) {
                        playlist.previous();

                        // Update the playlist UI
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // Control the playlist directly here
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        // Update the playlist UI
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two modes based on the saved preference, not the playlist
                // field.
                Playlist.ShuffleMode playlistMode = getShuffleMode();
                if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast naming the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The group id is used to denote the type of action.
        final int groupId = item.getGroupId();
        final int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (groupId) {
            // Only shows the progress dialog (id 3). onPrepareDialog then starts the actual fetch
            // for pendingTrackInfoItem.
            case 6: {
                // Show track info
                if (playlist != null) {
                    AudioItem infoItem = playlist.getItem(index);
                    if (infoItem != null) {
                        infoItem.type.isLiveStream();
                        pendingTrackInfoItem = infoItem;
                        showDialog(3);
                    }
                }
                return true;
            }

            // Ringtone types need write-settings access first. applyRingtoneAction then handles
            // the storage permission, and requestWriteSettingsPermission resumes through
            // onActivityResult.
            case 1: {
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        applyRingtoneAction(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                return true;
            }
            case 2: {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        applyRingtoneAction(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                return true;
            }
            case 3: {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        applyRingtoneAction(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                return true;
            }
            // Shares the selected track's description as plain text through the system chooser.
            case 4: {
                // Share
                if (shareMenuEnabled) {
                    Intent intent = null;
                    int id = 0;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            String message = describeNowPlaying(track);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppUtils.getDefaultTitle(this, defaultTitleRes));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            id = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, id, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        id = R.string.error_no_playlist;
                        Toast.makeText(this, id, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            }

            // Queue and play. It builds a PendingIntent that later starts the audio service's PLAY
            // action for this track, carrying the playlist id, the manager's prefix, the title and
            // a nested PendingIntent that reloads the saved playlist if the service needs it. Each
            // PendingIntent gets its own request code from IdGenerator, so they do not collide
            // with others for the same service. The bound cache service or a DOWNLOAD intent then
            // fires the play intent once the file is cached.
            case 11: {
                // Queue the track for playback once it has been downloaded
                if (playlist != null) {
                    AudioItem queueItem = playlist.getItem(index);
                    if ((queueItem != null) && queueItem.isDownloadable() && !queueItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();

                        Playlist requiredPlaylist = playlist;

                        String title = queueItem.title;

                        Intent serviceIntent = new Intent("fr.evdaro.quranmp3.audio.action.PLAY", null, Audio38374.this, AudioService.class);
                        serviceIntent.putExtra("fr.evdaro.quranmp3.extra.TRACK_INDEX", index);
                        serviceIntent.putExtra("fr.evdaro.quranmp3.extra.PLAYER_TYPE", 0);

                        if (requiredPlaylist != null) {
                            serviceIntent.putExtra("fr.evdaro.quranmp3.extra.PLAYLIST_ID", requiredPlaylist.id);
                        }

                        serviceIntent.putExtra("fr.evdaro.quranmp3.extra.PLAYLIST_MANAGER_PREFIX", Audio38374_PlaylistManager.getPrefix());

                        if ((title != null) && !title.isEmpty()) {
                            serviceIntent.putExtra("fr.evdaro.quranmp3.extra.TITLE", title);
                        }

                        // Let the service load the saved playlist if needed
                        Intent loadPlaylistIntent = Audio38374_PlaylistManager.createLoadIntent(this, "Audio38374_playlist.json");
                        serviceIntent.putExtra("fr.evdaro.quranmp3.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

                        PendingIntent playIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);

                        // PendingIntent.getService returns null only when no matching intent
                        // exists and FLAG_NO_CREATE was given; the check reports that case.
                        if (playIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        if (cacheService != null) {
                            cacheService.startDownload(queueItem.uri, false, true, playIntent);
                        } else {
                            Intent downloadIntent = new Intent("fr.evdaro.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("fr.evdaro.quranmp3.extra.FROM_URI", queueItem.uri);
                            downloadIntent.putExtra("fr.evdaro.quranmp3.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("fr.evdaro.quranmp3.extra.AUTOPLAY_INTENT", playIntent);
                            startService(downloadIntent);
                        }

                        String eventName = getEventName();

                        String eventProperties = getActivityTitleForAnalytics();
                    }
                }
                return true;
            }
            // Plain download without autoplay, through the bound cache service when available,
            // else through a DOWNLOAD intent.
            case 12: {
                // Download
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(index);
                    if ((downloadItem != null) && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadItem(downloadItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("fr.evdaro.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("fr.evdaro.quranmp3.extra.FROM_URI", downloadItem.uri);
                        downloadIntent.putExtra("fr.evdaro.quranmp3.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;
            }
            // Cancelling needs the bound cache service; otherwise nothing happens.
            case 13: {
                // Cancel download
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem cancelItem = playlist.getItem(index);
                    if (cancelItem != null) {
                        cacheService.cancelDownload(cancelItem.uri);
                        return true;
                    }
                }
                return true;
            }
            case 14:
            case 15: {
                playTrack(index);

                String eventName = getEventName();

                String eventProperties = getActivityTitleForAnalytics();
                return true;
            }
            // Pauses only when the service plays this playlist and the row is its current track.
            case 16:
                // Pause
                if ((audioService != null) && (playlist != null)) {
                    boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isActive && playlist.isCurrentIndex(index)) {
                        audioService.initialPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                return true;

            case 17:
                // Stop
                if ((audioService != null) && (playlist != null)) {
                    boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isActive && playlist.isCurrentIndex(index)) {
                        audioService.initialPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                return true;

            // Rewinds a track. For the track currently loaded in the service, it seeks to 0 and
            // clears the cached resume position. For any other track it clears only the cached
            // resume position, which needs the cache service. The list is redrawn only if one of
            // these happened.
            case 18: {
                // Reset the playback position
                boolean processed = false;
                if ((audioService != null) && (playlist != null)) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.initialPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            String filename = playlist.getTrackUrl(index);
                            cacheService.setResumePosition(filename, 0);
                        }

                        processed = true;
                    } else if (cacheService != null) {
                        String filename = playlist.getTrackUrl(index);
                        cacheService.setResumePosition(filename, 0);
                        processed = true;
                    }

                    if (processed) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            // Deletes the cached file, through the bound service or a DELETE intent.
            case 19: {
                // Delete the downloaded file
                if (playlist != null) {
                    AudioItem deleteItem = playlist.getItem(index);
                    if (deleteItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(deleteItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("fr.evdaro.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("fr.evdaro.quranmp3.extra.FROM_URI", deleteItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio38374_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // Inflates the transport controls into the stub; giving the result NO_ID keeps the
        // container's ids from being overridden.
        if (stub != null) {
            // Set the content of the controlsView container
            stub.setLayoutResource(R.layout.music_controls);
            // Give the 'new'/inflated view its layout ID
            stub.setInflatedId(View.NO_ID);
            View controlsView = stub.inflate();

            // If for some reason it doesn't exist, hide the control container
            if (controlsView == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        ImageButton prevButton;
        prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton;
        nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton;
        shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton;
        repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        playlistView = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        playlistView.setHasFixedSize(true);

        // use a linear layout manager
        playlistLayout = new LinearLayoutManager(this);
        playlistView.setLayoutManager(playlistLayout);

        if (defaultTitleRes == -1) {
            int iconRes = AppUtils.getDefaultTitleRes(this);
            defaultTitleRes = iconRes;
        }

        boolean showingTrackInfo = false;
        // Restores dialog, title and refresh state. A non-null pending info item means the
        // progress dialog was showing, so the info dialog counts as showing too.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShowing = showingTrackInfo;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // The launch intent's extras are read only on a fresh start, so a recreated activity does
        // not auto-play again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean isFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        reloadOnResume = false;
        // Skipped while the manager is still loading, expanding or saving, because its broadcast
        // will deliver the playlist.
        if (!Audio38374_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio38374_track_types, R.array.Audio38374_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;

                // Load the playlist if it is available
                long maxAgeMillis = 0;
                // Saved playlists up to 86,400,000 ms (24 hours) old are accepted. While the track
                // info dialog is being restored, 0 is passed instead.
                if (!(trackInfoShowing || showingTrackInfo)) {
                    maxAgeMillis = 86400000L;
                }

                loadPlaylist(maxAgeMillis);

            } else {
                // Fixed playlists are built synchronously from the four resource arrays and shown
                // at once; no manager service is involved.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio38374/playlist_335788_62321_38374";
                expander = expander.fromResources(this, R.array.Audio38374_track_files, R.array.Audio38374_track_titles, R.array.Audio38374_track_descriptions, R.array.Audio38374_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();

                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // A fresh start during a manager operation still works out whether refresh
                // applies; a restart keeps the restored flags.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio38374_track_types, R.array.Audio38374_track_files);
            }

            // Ensure the view reflects a current updater task
            if (Audio38374_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Ensure that appropriate volume sliders are displayed as early as possible
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout bannerLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, bannerLayout);

        // The rotation is recorded; a null display leaves it at -1.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 derives colors from the toolbar theme; onToolbarSwatchReady may apply swatch colors
        // later.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {

            case 2: {
                // Track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        trackInfoShowing = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        trackInfoShowing = false;
                    }
                }).create();
                break;
            }

            case 3: {
                // Getting track info
                ProgressDialog dialog1 = new ProgressDialog(this);
                dialog1.setMessage(getString(R.string.getting_track_info));
                dialog1.setIndeterminate(true);
                dialog1.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // If the task has already finished, showTrackInfo has cleared
                        // trackInfoTask and removes the dialog itself.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            removeDialog(3);
                        }
                    }
                });

                dialog = dialog1;
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionVisible) {

            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Three-argument overload of the base activity, passed the inflater and false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout bannerLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, bannerLayout);
    }

    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection

        boolean retValMenu = false;
        final int id = item.getItemId();
        if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            retValMenu = true;

        } else if (id == R.id.share) {
            // Default share message if a track is playing
            String message = "";

            // Use the title of the now-playing song, if available
            if ((audioService != null) && audioService.isTrackLoaded()) {
                String title = audioService.getNowPlayingText();
                if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                    message = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if ((currentItem != null) && currentItem.isRemote()) {
                    if (message.length() > 0) {
                        message = message + " ";
                    }
                    message = message + currentItem.uri;
                }
            } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                message = describeNowPlaying(playlist.getCurrentItem());
            }

            // Use a generic message if no title is available
            if (message.length() == 0) {
                message = getString(R.string.listening_to, AppUtils.getDefaultTitle(this, defaultTitleRes));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(intent);
            retValMenu = true;

        } else if (id == R.id.refresh) {
            // The list position is saved before re-expanding so refreshPlaylistView can scroll
            // back to it.
            savePlaybackState();
            expandPlaylist();
            String eventName = getEventName();

            String eventProperties = getActivityTitleForAnalytics();
            retValMenu = true;

        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                retValMenu = true;
            }

        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                retValMenu = true;
            }

        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                retValMenu = true;
            }

        } else if (id == R.id.goto_current_track) {

            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            retValMenu = true;
        }

        if (!retValMenu) {
            retValMenu = super.onOptionsItemSelected(item);
        }

        return retValMenu;
    }

    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();
        configRetained = false;

    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == 2) {
            // Fill in the track info dialog
            if (trackInfoShowing && (trackInfoView != null)) {
                // Set the title text
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
                            trackInfoTitle : getString(R.string.track_has_no_title);
                    titleText.setText(title);
                }

                // Artist
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // Album
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // Year
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // Shoutcast metadata
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // Description
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // Scroll to the position of the dialog before it was last dismissed
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog's layout pass, when the
                            // content height is known.
                            scrollView.post(new Runnable() {

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }

                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }

        } else if (dialogId == 3) {

            final AudioItem currentItem = pendingTrackInfoItem;
            if (currentItem != null) {

                // If the track is a stream, run an AsyncTask that gets the data
                if (currentItem.type.isLiveStream()) {
                    // If a previous attempt to get track info from the URL failed, do not try again
                    if (!isNewFailedUrl(currentItem.uri)) {
                        showTrackInfo(currentItem, TrackData.empty());
                        return;
                    }

                    pendingTrackInfoItem = currentItem;

                    StreamMetadataTask streamTask = new StreamMetadataTask(new TrackInfoTaskListener() {

                        @Override
                        public void onTrackInfoTaskComplete(TrackData trackData) {
                            showTrackInfo(currentItem, (trackData != null) ? trackData : TrackData.empty());
                        }
                    });
                    trackInfoTask = streamTask;
                    streamTask.execute(new String[]{currentItem.uri});

                } else {

                    pendingTrackInfoItem = currentItem;
                    TrackInfoTaskListener listener = new TrackInfoTaskListener() {

                        @Override
                        public void onTrackInfoTaskComplete(TrackData trackData) {
                            showTrackInfo(currentItem, (trackData != null) ? trackData : TrackData.empty());
                        }
                    };

                    // Assets are opened relative to the playlist folder when one is set; e.g.
                    // folder "a" and uri "b.mp3" give "a/b.mp3".
                    if (currentItem.isAsset()) {

                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String assetFileName = currentItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String filePath = ((folder != null) && !("".equals(folder))) ?
                                    folder + "/" + assetFileName : assetFileName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});

                        } catch (IOException e) {
                            // When the asset cannot be opened, the info dialog still appears with
                            // only the title.
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        trackInfoTitle = currentItem.title;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = "";
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoScrollY = 0;
                                        trackInfoShowing = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }

                    } else {
                        UrlMetadataTask urlTask = new UrlMetadataTask(listener);
                        trackInfoTask = urlTask;
                        urlTask.execute(new String[]{currentItem.uri});
                    }
                }
            } else if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            final SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode playlistMode = getShuffleMode();
                int resId = (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleItem = subMenu.findItem(resId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        final MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            final SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                int resId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;

                    case OFF:
                    default:
                        break;
                }
                MenuItem repeatItem = subMenu.findItem(resId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The request code is the context menu type; the ringtone type for the alarm sound is 4
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyRingtone(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyRingtone(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyRingtone(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // check if playlist needs to be refreshed
        if (!playlistExpandable) {
            return;
        }

        AdManager.refresh();
        PlaylistStatus status = Audio38374_PlaylistManager.readStatus(this);
        if (status == PlaylistStatus.EXPANDED) {

            expandPlaylist();
        } else if (status == PlaylistStatus.SAVED) {
            loadPlaylist(86400000L);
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
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastFailedUrl);

        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        if (trackInfoShowing && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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

        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to AudioService
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("fr.evdaro.quranmp3.audio.action.START", null, this, AudioService.class);
            intent.putExtra("fr.evdaro.quranmp3.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }

        // Register receivers
        if (audioServiceReceiver == null) {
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

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("fr.evdaro.quranmp3.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("fr.evdaro.quranmp3.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("fr.evdaro.quranmp3.Audio38374.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("fr.evdaro.quranmp3.Audio38374.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("fr.evdaro.quranmp3.Audio38374.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("fr.evdaro.quranmp3.Audio38374.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("fr.evdaro.quranmp3.Audio38374.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }


        updatePlaybackUi();

    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio38374_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from services
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregister receivers
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clear cached member variables
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
        stopTitleBlink();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int contentColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(contentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("fr.evdaro.quranmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("fr.evdaro.quranmp3.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    /**
     * Applies results from the playlist manager. Loaded and expanded playlists replace the local
     * one, take the saved shuffle and repeat modes, go through applyLoadedPlaylist and are shown.
     * A failed load falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("fr.evdaro.quranmp3.Audio38374.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Determine whether playlist is currently active
                boolean isActive = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio38374_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyLoadedPlaylist(playlist);

                    // Update the UI with the current state of the playlist
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Save the current playlist (which should be the same as what just got loaded)
                    savePlaylist();

                    if (isActive) {
                        audioService.setPlaylist(playlist);
                        audioService.initialPosition = 0;
                    }

                    // Do this last to ensure that the updated values get displayed
                    updatePlaybackUi();

                    if ((audioService != null) && isPlaylistActive() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }

            } else if ("fr.evdaro.quranmp3.Audio38374.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // If the local playlist couldn't be loaded, expand it so that there will be a playlist to play
                expandPlaylist();

            } else if ("fr.evdaro.quranmp3.Audio38374.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Determine whether playlist is currently active
                final boolean isActive = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio38374_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyLoadedPlaylist(playlist);

                    // Update the UI with the current state of the playlist information
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isActive) {
                        audioService.setPlaylist(playlist);
                        audioService.initialPosition = 0;
                    }
                }

                stopRefreshAnimation();

            } else if ("fr.evdaro.quranmp3.Audio38374.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do

            } else if ("fr.evdaro.quranmp3.Audio38374.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status string names a PlaylistStatus constant; valueOf throws for any other
                // value. Only an expansion error affects the UI, by stopping the refresh
                // animation.
                String statusValue = intent.getStringExtra("fr.evdaro.quranmp3.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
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
     * Mirrors the service's broadcasts in the controls, only while the service plays this
     * activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistActive()) {
                return;
            }

            if ("fr.evdaro.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("fr.evdaro.quranmp3.extra.STATE");
                int type = intent.getIntExtra("fr.evdaro.quranmp3.extra.PLAYER_TYPE", 0);

                // valueOf requires the extra to name an AudioService.PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);

                switch (state) {
                    case Playing:
                        updatePlaybackUi();

                        updatePlayPauseVisibility(true);

                        stopTitleBlink();
                        break;

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseVisibility(true);

                        stopTitleBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Paused:
                        updatePlayPauseVisibility(false);

                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseVisibility(false);
                        stopTitleBlink();
                        // A stopped track blanks the title unless it already reads "no track", so
                        // the placeholder stays.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("fr.evdaro.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int currentPosition = intent.getIntExtra("fr.evdaro.quranmp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    String timeString = TimeFormatter.format(currentPosition);
                    setCurrentTimeText(timeString);
                }

            } else if ("fr.evdaro.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("fr.evdaro.quranmp3.extra.NOW_PLAYING_TEXT");
                // Empty text becomes "no track". When the service is stopped and the title shows
                // something else, the title is blanked instead of showing stale text.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);

            } else if ("fr.evdaro.quranmp3.broadcast.TRACK_CHANGED".equals(action)) {
                // Not currently used
            } else if ("fr.evdaro.quranmp3.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("fr.evdaro.quranmp3.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's per-track records with the files on disk
     * and with what the audio service is doing. It reports whether any record changed so the list
     * can redraw. The activity field must be assigned before execute, since doInBackground reads
     * everything through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio38374 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean playlistChanged = false;

            // If this playlist has items and the cache service is running, start a cache sync
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                int trackCount;
                boolean isCurrentTrack;
                // A file counts as valid only when caching is enabled, the record names a
                // non-empty local file, and that file exists at the cache service's path.
                boolean cachingEnabled = CachePolicy.isCachingEnabled();
                boolean queueAndPlayEnabled = CachePolicy.isQueueAndPlayEnabled();

                if (activity.audioService != null) {
                    boolean isActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    AudioItem currentItem = isActive ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    trackCount = activity.playlist.size();
                    for (int n = 0; (n < trackCount) && !isCancelled(); ++n) {
                        AudioItem item = activity.playlist.getItem(n);
                        if (item != null) {
                            String url = item.uri;

                            isCurrentTrack = item.isSameTrack(currentItem);

                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);

                                // Make sure a downloaded file still exists
                                if (cacheItem.downloaded) {
                                    // A record flagged as downloaded whose file is gone, or with
                                    // caching off, loses the flag.
                                    boolean isContentUriValid = cachingEnabled && (activity.cacheService != null)
                                            && (cacheItem.localFile != null) && (cacheItem.localFile.length() > 0) &&
                                            (new File(activity.cacheService.getFilePath(cacheItem.localFile))).exists();

                                    if (!isContentUriValid) {
                                        activity.cacheService.setDownloaded(url, false);
                                        playlistChanged = true;
                                    }

                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isContentUriValid = cachingEnabled && (activity.cacheService != null)
                                            && (cacheItem.localFile != null) && (cacheItem.localFile.length() > 0) &&
                                            (new File(activity.cacheService.getFilePath(cacheItem.localFile))).exists();

                                    if (isContentUriValid) {
                                        activity.cacheService.setDownloaded(url, true);
                                    } else {
                                        // Reset the cache state
                                        activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }

                                    playlistChanged = true;
                                }

                                // Queued items are requested again when queue-and-play is enabled,
                                // e.g. after the process died mid-queue.
                                if ((cacheItem.state == CacheItem.CacheState.QUEUED) &&
                                        queueAndPlayEnabled) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        // The item may still be queued, e.g. after an unexpected exit
                                        activity.cacheService.downloadItem(item.uri);
                                    }

                                } else if (((cacheItem.state == CacheItem.CacheState.PLAYING) ||
                                        (cacheItem.state == CacheItem.CacheState.STREAMING))
                                        && (!isActive || !isCurrentTrack)) {
                                    activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    playlistChanged = true;
                                }
                            }

                            // The current track's record follows the player: STREAMING or PLAYING
                            // while playing, PAUSED when paused.
                            if (isActive && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setState(url, CacheItem.CacheState.PLAYING);
                                    }
                                    playlistChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    playlistChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only file checks run. continue skips items that
                    // need no change, so playlistChanged counts only real updates.
                    trackCount = activity.playlist.size();
                    for (int n = 0; (n < trackCount) && !isCancelled(); ++n) {
                        AudioItem item = activity.playlist.getItem(n);
                        if (item != null) {
                            String url = item.uri;

                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);

                                // Make sure a downloaded file still exists
                                if (cacheItem.downloaded) {
                                    boolean isContentUriValid = cachingEnabled && (activity.cacheService != null)
                                            && (cacheItem.localFile != null) && (cacheItem.localFile.length() > 0) &&
                                            (new File(activity.cacheService.getFilePath(cacheItem.localFile))).exists();

                                    if (isContentUriValid) {
                                        continue;
                                    } else {
                                        activity.cacheService.setDownloaded(url, false);
                                    }

                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isContentUriValid = cachingEnabled && (activity.cacheService != null)
                                            && (cacheItem.localFile != null) && (cacheItem.localFile.length() > 0) &&
                                            (new File(activity.cacheService.getFilePath(cacheItem.localFile))).exists();

                                    if (isContentUriValid) {
                                        activity.cacheService.setDownloaded(url, true);
                                    } else {
                                        // Reset the cache state
                                        activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }

                                } else {
                                    continue;
                                }

                                playlistChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            Boolean returnBoolean = new Boolean(playlistChanged);
            return returnBoolean;
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object obj) {
            final Boolean playlistChanged = (Boolean) obj;

            // If items in the current playlist have changed, make sure the UI is updated
            if (!isCancelled() && playlistChanged) {
                if (activity.playlistView != null) {
                    final RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
