/*
 * Drives a single playlist's player screen: a track list plus play, pause, previous, next,
 * shuffle, repeat and seek controls, all backed by a bound AudioService. The activity binds to
 * AudioService in onStart and unbinds in onStop. Commands go to the service as startService
 * intents, and the inner receivers apply its local broadcasts for state, position, title and
 * errors back to the controls. A fixed playlist is built from resource arrays at once, while an
 * expandable one is loaded, expanded and saved by Audio38611_PlaylistManager, whose result comes
 * back as a broadcast and is handed to the service through applyLoadedPlaylist. Shuffle and repeat
 * choices live in shared preferences. The context menu offers track info dialogs, sharing, cache
 * actions and setting a track as a system sound, which first passes through the write-settings and
 * storage permission steps.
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
 * Activity that plays the tracks of the Audio38611 playlist.
 */
public class Audio38611 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    //================================================================================================
    // Inner Classes
    //================================================================================================
    //------------------------------------------------------------------------------------------------
    // Class:   AudioServiceReceiver
    //------------------------------------------------------------------------------------------------

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        //------------------------------------------------------------------------------------------------
        // onReceive
        //------------------------------------------------------------------------------------------------

        @Override
        public void onReceive( Context context, Intent intent )
        {
            // Reads the action before the playlist guard below, but nothing happens with it until
            // the guard passes. The guard drops every broadcast while the service has no playlist
            // or a different one, so controls on this screen never show another playlist's
            // progress.
            final String action = intent.getAction();

            // Discard notifications for a different playlist
            if( !isPlayingCurrentPlaylist() ) return;

            // The state extra holds a PlaybackState constant name. Enum.valueOf throws
            // IllegalArgumentException for an unknown name and NullPointerException when the extra
            // is missing, so the service must always send a valid name with this action.
            if( "fr.evdaro.quranmp3.broadcast.STATE_CHANGED".equals( action ) )
            {
                final String state = intent.getStringExtra( "fr.evdaro.quranmp3.extra.STATE" );
                intent.getIntExtra( "fr.evdaro.quranmp3.extra.PLAYER_TYPE", 0 );

                switch( AudioService.PlaybackState.valueOf( state ) )
                {
                    // Preparing shows the service's title and passes true to
                    // updatePlayPauseButtons, so the pause button is already visible while the
                    // track loads. It also stops any paused-state blink and rewinds the seek bar
                    // and clock to zero.
                    case Preparing:
                        if( audioService != null )
                            setTrackTitle( audioService.getNowPlayingText() );

                        updatePlayPauseButtons( true );
                        stopTitleBlink();

                        if( seekBar != null )
                            seekBar.setProgress( 0 );

                        setCurrentTime( "0:00" );
                        break;

                    case Stopped:
                        // onStop sets seekBar to null, so the bar is looked up again here before
                        // it is reset. If the layout has no seek bar, the progress step is skipped
                        // but the clock and buttons are still reset.
                        if( seekBar == null )
                            seekBar = (SeekBar)findViewById( R.id.seekbar );

                        if( seekBar != null )
                            seekBar.setProgress( 0 );

                        setCurrentTime( "0:00" );
                        updatePlayPauseButtons( false );
                        stopTitleBlink();

                        // The title is blanked only when it shows something other than the
                        // no-track text. A screen that already says there is no track keeps that
                        // message instead of going empty.
                        if( statusText != null && !statusText.equals( getString( R.string.no_track ) ) )
                            setTrackTitle( "" );
                        break;

                    // updatePlayerControls reloads duration, position and title, and posts
                    // progressUpdater, which then ticks once a second while the service reports it
                    // is playing.
                    case Playing:
                        updatePlayerControls();
                        updatePlayPauseButtons( true );
                        stopTitleBlink();
                        break;

                    // titleBlinker toggles the visibility of the current-time view, not the title,
                    // so the paused position flashes until stopTitleBlink runs on the next
                    // Preparing, Stopped or Playing state.
                    case Paused:
                        updatePlayPauseButtons( false );
                        if( titleBlinker != null )
                            titleBlinker.start();
                        break;

                    default:
                        break;
                }

                // After any state change the rows are rebound so per-track indicators follow the
                // new state. recyclerView is assigned in onCreate and dereferenced here without a
                // null check.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if( adapter != null )
                    adapter.notifyDataSetChanged();
            }

            // Update time display
            else if( "fr.evdaro.quranmp3.broadcast.POSITION_CHANGED".equals( action ) )
            {
                // The position extra defaults to 0 and uses the same unit as the seek bar's
                // maximum, which updatePlayerControls sets from getDuration. The same value is
                // formatted for the clock text.
                if( seekBar != null )
                {
                    final int seekPosition = intent.getIntExtra( "fr.evdaro.quranmp3.extra.SEEK_POSITION", 0 );

                    seekBar.setProgress( seekPosition );
                    setCurrentTime( TimeFormatter.format( seekPosition ) );
                }
            }

            // Update track title
            else if( "fr.evdaro.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
            {
                String str = intent.getStringExtra( "fr.evdaro.quranmp3.extra.NOW_PLAYING_TEXT" );

                // Picks the title text. Null or empty text becomes the no-track string. If the
                // service is stopped and the title currently shows something other than no-track,
                // the title is blanked. Otherwise the broadcast text is shown. For example, with
                // the service Playing and text "Track 3", the title becomes "Track 3".
                if( str == null || str.length() == 0 )
                    str = getString( R.string.no_track );
                else if( audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals( getString( R.string.no_track ) ) )
                {
                    str = "";
                }

                setTrackTitle( str );
            }

            // Nothing to do when the track changes
            else if( "fr.evdaro.quranmp3.broadcast.TRACK_CHANGED".equals( action ) )
            {
            }

            // Update track title
            else if( "fr.evdaro.quranmp3.broadcast.ERROR".equals( action ) )
            {
                // An error message replaces the title text. A missing message leaves the previous
                // title in place.
                final String errorStr = intent.getStringExtra( "fr.evdaro.quranmp3.extra.ERROR_MESSAGE" );

                if( errorStr != null )
                    setTrackTitle( errorStr );
            }
        }
    }

    //------------------------------------------------------------------------------------------------
    // Class:   SetRingtoneReceiver
    //------------------------------------------------------------------------------------------------

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        //------------------------------------------------------------------------------------------------
        // onReceive
        //------------------------------------------------------------------------------------------------

        @Override
        public void onReceive( Context context, Intent intent )
        {
            final String action = intent.getAction();

            if( "fr.evdaro.quranmp3.SetRingtoneService.RINGTONE_SET".equals( action ) )
            {
            }
            else if( "fr.evdaro.quranmp3.SetRingtoneService.ERROR".equals( action ) )
            {
            }
        }
    }

    //------------------------------------------------------------------------------------------------
    // Class:   PlaylistManagerReceiver
    //------------------------------------------------------------------------------------------------

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        //------------------------------------------------------------------------------------------------
        // onReceive
        //------------------------------------------------------------------------------------------------

        @Override
        public void onReceive( Context context, Intent intent )
        {
            // Handles the results of the load, expand and save requests that this activity sends
            // to the playlist manager service, and the manager's error reports.
            final String action = intent.getAction();

            // Whether to hand the new playlist to the service has to be decided before the
            // playlist field is replaced, because the test compares the service's playlist with
            // the one this screen held before the load.
            if( "fr.evdaro.quranmp3.Audio38611.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
            {
                // The audio service gets the new playlist if it has none or is using this one
                final boolean refreshAudioService = audioService != null &&
                        ( audioService.getPlaylist() == null || audioService.getPlaylist().isSame( playlist ) );

                // Repeat and shuffle are read from preferences before the swap, so the loaded
                // playlist takes the user's current choices rather than whatever modes were stored
                // in the file.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands the result over through a static slot rather than through the
                // intent. A null result leaves the screen, the service and the saved file
                // unchanged.
                final Playlist secondPlaylist = Audio38611_PlaylistManager.getCurrentPlaylist();

                if( secondPlaylist != null )
                {
                    // Set in the new playlist
                    playlist = secondPlaylist;

                    // Restore repeat and shuffle
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // applyLoadedPlaylist runs after the playlist field already points at the new
                    // playlist. Inside it, the service playlist is matched against this same
                    // object, then the service is given the new playlist and its current track is
                    // kept where one can be found.
                    applyLoadedPlaylist( playlist );    // Sync up audio service
                    refreshPlaylistView();
                    updateShuffleIcon( getShuffleMode() );
                    updateRepeatIcon( getRepeatMode() );

                    // Writes the loaded playlist back through the manager, placing it in the
                    // static slot and starting a SAVE request, so the repeat and shuffle modes
                    // just applied are kept in the file.
                    savePlaylist();

                    // startPosition is reset to 0 so the next play command starts from the
                    // beginning rather than from a stale offset.
                    if( refreshAudioService )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.startPosition = 0;
                    }

                    updatePlayerControls();

                    // The controls were just rebuilt, so if the service is still paused on this
                    // playlist the current-time blink is started again.
                    if( audioService != null && isPlayingCurrentPlaylist() )
                    {
                        // If still paused, set title to blink
                        if( audioService.getState() == AudioService.PlaybackState.Paused &&
                                titleBlinker != null )
                        {
                            titleBlinker.start();
                        }
                    }
                }
            }
            else if( "fr.evdaro.quranmp3.Audio38611.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
            {
                // No usable saved file was found, so the playlist is rebuilt from resources.
                // expandPlaylist also starts the refresh spinner, which PLAYLIST_EXPANDED or an
                // expanding error later stops.
                expandPlaylist();
            }
            else if( "fr.evdaro.quranmp3.Audio38611.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
            {
                // The audio service gets the new playlist if it has none or is using this one
                final boolean refreshAudioService = audioService != null &&
                        ( audioService.getPlaylist() == null || audioService.getPlaylist().isSame( playlist ) );

                // Same swap as PLAYLIST_LOADED, but there is no savePlaylist call and no control
                // refresh here; the expand request itself asked the manager to save afterwards.
                // The spinner is stopped even when the manager returns no playlist.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist secondPlaylist = Audio38611_PlaylistManager.getCurrentPlaylist();

                if( secondPlaylist != null )
                {
                    // Set in the new playlist
                    playlist = secondPlaylist;

                    // Restore repeat and shuffle
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyLoadedPlaylist( playlist );    // Sync up audio service
                    refreshPlaylistView();

                    updateShuffleIcon( getShuffleMode() );
                    updateRepeatIcon( getRepeatMode() );

                    if( refreshAudioService )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.startPosition = 0;
                    }
                }

                // Runs outside the null check, so a failed handoff cannot leave the refresh
                // spinner running.
                stopRefreshAnimation();
            }
            else if( "fr.evdaro.quranmp3.Audio38611.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) )
            {
            }
            else if( "fr.evdaro.quranmp3.Audio38611.PlaylistManager.broadcast.ERROR".equals( action ) )
            {
                // The status extra holds a PlaylistStatus constant name, and valueOf throws on an
                // unrecognised one. A missing status is ignored.
                final String strPlaylistStatus = intent.getStringExtra( "fr.evdaro.quranmp3.PlaylistManager.extra.STATUS" );

                if( strPlaylistStatus != null )
                {
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf( strPlaylistStatus );

                    switch( playlistStatus )
                    {
                        // Save and load errors leave the screen as it is.
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        // Only a failed expansion has a spinner running, so only this case stops
                        // it.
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

    //------------------------------------------------------------------------------------------------
    // Class:   AudioCacheServiceReceiver
    //------------------------------------------------------------------------------------------------

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        //------------------------------------------------------------------------------------------------
        // onReceive
        //------------------------------------------------------------------------------------------------

        @Override
        public void onReceive( Context context, Intent intent )
        {
        }
    }

    //------------------------------------------------------------------------------------------------
    // Class:   CacheSyncTask
    //------------------------------------------------------------------------------------------------

    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Runs on a worker thread and reconciles each playlist track's cache entry with the
         * current cache policy and with what the audio service is doing. It reads the activity's
         * playlist and services directly, and returns whether any entry changed so onPostExecute
         * knows to rebind the rows.
         */
        @Override
        protected final Object doInBackground( Object[] params )
        {
            // Nothing is done unless both a playlist and a bound cache service are present. With a
            // playlist but no cache service, the task just reports no change.
            Playlist currentPlaylist = activity.playlist;
            boolean cacheUpdated = false;

            if( currentPlaylist != null && activity.audioCacheService != null )
            {
                // Policy flags are read once per run, so a policy change while the loop is running
                // takes effect on the next sync.
                boolean cacheEnabled = CachePolicy.isCacheEnabled();
                boolean cacheAutoResume = CachePolicy.isAutoResumeEnabled();

                //----------------------------------------------------------------------------
                // If the audio service is tracking a playlist, then make the changes consistent
                // with the service.
                //----------------------------------------------------------------------------

                if( activity.audioService != null )
                {
                    // samePlaylist decides whether the service's current item can count as a track
                    // here. When the service plays another playlist, serviceItem is the empty
                    // item, so no track is treated as the service's own.
                    final boolean samePlaylist = activity.playlist.isSame( activity.audioService.getPlaylist() );

                    AudioItem serviceItem;

                    // Get the current audio service track if it's part of the playlist
                    if( samePlaylist ) serviceItem = activity.audioService.getCurrentItem();
                    else serviceItem = AudioItem.empty();

                    //---------------------------------------------------------------------------
                    // Go through the entire playlist and make sure that choices made about whether
                    // to keep files locally are honored.
                    //---------------------------------------------------------------------------

                    final int count = activity.playlist.size();
                    String uri;
                    AudioItem playlistItem;
                    CacheItem cacheItem;
                    CacheItem.CacheState state;

                    // The isCancelled check lets onStop's cancel(true) end the loop between
                    // tracks. Null playlist entries are skipped.
                    for( int i = 0; i < count && !isCancelled(); ++i )
                    {
                        playlistItem = activity.playlist.getItem( i );

                        if( playlistItem != null )
                        {
                            uri = playlistItem.uri;

                            // True when this playlist entry is the track the service currently
                            // holds. It is used below to clear stale PLAYING or STREAMING states
                            // and to copy live states onto the right row.
                            final boolean serviceHasIt = playlistItem.matches( serviceItem );

                            if( activity.audioCacheService.contains( uri ) )
                            {
                                cacheItem = activity.audioCacheService.getItem( uri );

                                //-------------------------------------------------------------------
                                // Stop preserving the file if caching is off or the file is gone
                                //-------------------------------------------------------------------

                                if( cacheItem.preserve )
                                {
                                    // A preserved file stays preserved only while caching is
                                    // enabled and its file is still on disk. For example, with
                                    // caching switched off, a preserved entry is unpreserved and
                                    // cacheUpdated becomes true.
                                    if( !( cacheEnabled && activity.hasCachedFile( cacheItem.fileName ) ) )
                                    {
                                        activity.audioCacheService.setPreserve( uri, false );
                                        cacheUpdated = true;
                                    }
                                }

                                // Decide whether a downloaded file is preserved
                                else if( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
                                {
                                    // A downloaded but unpreserved entry is promoted to preserved
                                    // when it may be kept and the file exists. Otherwise it falls
                                    // back to NONE. Either way the entry changed, so the flag is
                                    // set.
                                    if( cacheEnabled && activity.hasCachedFile( cacheItem.fileName ) )
                                    {
                                        // We already have the file and are allowed to keep it
                                        activity.audioCacheService.setPreserve( uri, true );
                                    }
                                    else
                                    {
                                        // We don't have the file, so just reset state to NONE.
                                        activity.audioCacheService.setState( uri, CacheItem.CacheState.NONE );
                                    }

                                    cacheUpdated = true;
                                }

                                //-------------------------------------------------------------------
                                // Resume queued track downloads.
                                //-------------------------------------------------------------------

                                state = cacheItem.state;

                                // With auto-resume on, queued entries are queued again, but only
                                // for cacheable, non-live tracks. This does not set cacheUpdated,
                                // because the cache state is not changed here.
                                if( cacheAutoResume && state == CacheItem.CacheState.QUEUED )
                                {
                                    if( playlistItem.isCacheable() && !playlistItem.type.isLiveStream() )
                                    {
                                        activity.audioCacheService.queueDownload( playlistItem.uri );
                                    }
                                }

                                //-------------------------------------------------------------------
                                // Clear PLAYING/STREAMING states if playlist is different from
                                // current audio service playlist (or if current audio item is a
                                // different track).
                                //-------------------------------------------------------------------

                                else if( ( state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING ) &&
                                        ( !samePlaylist || !serviceHasIt ) )
                                {
                                    // A PLAYING or STREAMING mark left on a track that the service
                                    // is not currently holding is downgraded to STOPPED. Because
                                    // this is an else-if, a QUEUED entry never reaches this test.
                                    activity.audioCacheService.setState( uri, CacheItem.CacheState.STOPPED );

                                    cacheUpdated = true;
                                }
                            }

                            //-------------------------------------------------------------------
                            // Make sure the states are in sync with the audio service
                            //-------------------------------------------------------------------

                            if( samePlaylist && serviceHasIt )
                            {
                                // For the service's own track, the cache state mirrors playback:
                                // STREAMING or PLAYING while playing, PAUSED while paused. A
                                // stopped service leaves the entry untouched. This step runs even
                                // for tracks the cache does not yet contain.
                                if( activity.audioService.isPlaying() )
                                {
                                    if( activity.audioService.isStreaming() )
                                    {
                                        activity.audioCacheService.setState( uri, CacheItem.CacheState.STREAMING );
                                        cacheUpdated = true;
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState( uri, CacheItem.CacheState.PLAYING );
                                        cacheUpdated = true;
                                    }
                                }
                                else if( activity.audioService.isPaused() )
                                {
                                    activity.audioCacheService.setState( uri, CacheItem.CacheState.PAUSED );
                                    cacheUpdated = true;
                                }
                            }
                        }
                    }
                }

                //----------------------------------------------------------------------------
                // No audio service; only check which files are kept locally.
                //----------------------------------------------------------------------------

                else
                {
                    // Without an audio service, only the preserve rules run. A continue skips the
                    // cacheUpdated assignment at the end of the block, so the flag is set only
                    // when an entry actually changed.
                    final int count = activity.playlist.size();
                    String uri;
                    AudioItem playlistItem;
                    CacheItem cacheItem;

                    for( int i = 0; i < count && !isCancelled(); ++i )
                    {
                        playlistItem = activity.playlist.getItem( i );

                        if( playlistItem != null )
                        {
                            uri = playlistItem.uri;

                            if( activity.audioCacheService.contains( uri ) )
                            {
                                cacheItem = activity.audioCacheService.getItem( uri );

                                if( cacheItem.preserve )
                                {
                                    // A preserved entry that may stay and whose file exists needs
                                    // no change.
                                    if( cacheEnabled && activity.hasCachedFile( cacheItem.fileName ) )
                                        continue;

                                    activity.audioCacheService.setPreserve( uri, false );
                                }
                                else
                                {
                                    // Among unpreserved entries, only DOWNLOADED ones are
                                    // reconsidered. Other states are left alone.
                                    if( cacheItem.state != CacheItem.CacheState.DOWNLOADED )
                                        continue;

                                    if( cacheEnabled && activity.hasCachedFile( cacheItem.fileName ) )
                                    {
                                        // We already have the file and are allowed to keep it
                                        activity.audioCacheService.setPreserve( uri, true );
                                    }
                                    else
                                    {
                                        // We don't have the file, so just reset state to NONE.
                                        activity.audioCacheService.setState( uri, CacheItem.CacheState.NONE );
                                    }
                                }

                                // Reached only after setPreserve or setState ran in one of the two
                                // branches above.
                                cacheUpdated = true;
                            }
                        }
                    }
                }
            }
            else if( activity.playlist != null )
            {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // Boxed because the raw AsyncTask passes Object results. onPostExecute casts it back.
            return new Boolean( cacheUpdated );
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute( Object result )
        {
            // Runs on the main thread. The rows are rebound only when the task was not cancelled,
            // something changed, and the list view exists.
            final Boolean cacheUpdated = (Boolean)result;

            if( !isCancelled() && cacheUpdated && activity.recyclerView != null )
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if( adapter != null )
                    adapter.notifyDataSetChanged();
            }
        }

        //================================================================================================
        // Instance Members
        //================================================================================================

        Audio38611 activity;
    }

    //================================================================================================
    // Constants
    //================================================================================================

    private static final int PERMISSION_RINGTONE = 1;
    /**
     * These codes serve both as requestPermissions request codes and as the value kept in
     * pendingPermissionRequest. They start at 1 because -1 marks "nothing pending".
     */
    private static final int PERMISSION_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_ALARM_SOUND = 3;

    /**
     * Ids for the showDialog, onCreateDialog and onPrepareDialog flow. DIALOG_GETTING_TRACK_INFO
     * shows a spinner while metadata loads, then gives way to DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult to resume the
     * sound-setting request.
     */
    private static final int ACTION_MANAGE_WRITE_SETTINGS = 50;

    /**
     * Context menu group ids tell the actions apart in onContextItemSelected. The menu item id
     * itself carries the track index.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_CACHE_PLAY_NOW = 11;
    private static final int MENU_GROUP_CACHE_PRELOAD = 12;
    private static final int MENU_GROUP_CACHE_FORGET = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_TRACK = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET = 18;
    private static final int MENU_GROUP_CACHE_DELETE = 19;

    /**
     * The playlist URI is built from this id and given to each PlaylistExpander built here.
     */
    private static final String PLAYLIST_ID = "335788_62321_38611";
    private static final String PLAYLIST_URI = "Audio38611/playlist_" + PLAYLIST_ID;
    /**
     * The file name the manager uses for every load, save and expand request from this screen.
     */
    private static final String PLAYLIST_FILENAME = "Audio38611_playlist.json";
    /**
     * Key for the first fully visible row. savePlaylistState writes the same literal key and
     * refreshPlaylistView reads it back to restore scrolling.
     */
    private static final String PLAYLIST_LIST_INDEX_PREF_CAMEL = "listIndex";

    //================================================================================================
    // Static Members
    //================================================================================================

    private static boolean showLog = true;

    /**
     * Static helper shared by all instances, used by isParentReachable.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    //================================================================================================
    // Private Members
    //================================================================================================

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Swatch color applied to the music controls background in onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Mirrors the last text given to setTrackTitle. It is saved in the instance bundle and
     * compared with the no-track string to decide when a title may be overwritten.
     */
    private String statusText;
    private boolean cacheBound;

    /**
     * Set in onServiceConnected and cleared in onDestroy. Most paths check it for null, because
     * user actions can come before the bind completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated in onCreateDialog, then filled by onPrepareDialog and read by onSaveInstanceState
     * for the description scroll offset.
     */
    private View trackInfoView;
    /**
     * The track-info fields below outlive the dialog: showTrackInfo fills them,
     * onSaveInstanceState saves them, and onCreate restores them so a recreated dialog shows the
     * same content.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The track whose info is being fetched. It is saved as a parcelable so a rebuild during a
     * fetch can resume it, and it is cleared when the fetch finishes, fails or is cancelled.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared in isDifferentFromLastHtml to decide whether a live stream's metadata should be
     * fetched again. It is saved under its own bundle key.
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist comes through the manager rather than being built directly from
     * resources. Together with refreshNeeded it controls the refresh menu entry and the reload in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set false in onCreate. refreshPlaylistView and onServiceConnected consume it and clear it
     * once they have acted.
     */
    private boolean autoPlayFirst;
    /**
     * Set while the framework retains a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;

    /**
     * True while the refresh spinner runs or should start once the menu item exists. It is saved
     * so a rotation during expansion keeps spinning.
     */
    private boolean refreshAnimating;
    /**
     * When false, onCreateOptionsMenu removes the refresh entry entirely.
     */
    private boolean refreshNeeded;

    /**
     * True while the track info dialog is meant to be open. Both dialog buttons clear it, and
     * onCreate restores it to decide how eagerly to load the playlist file.
     */
    boolean showingTrackInfo;

    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheHandle playlistLoadTask;
    private SeekBar seekBar;

    private TextView currentTimeView;
    private TextView totalTimeView;

    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means not yet computed; onCreate fills it once from AppUtils.
     */
    int defaultColor = -1;

    /**
     * -1 in either field means no sound request is pending. Both are set together and cleared
     * together after the permission flow ends.
     */
    private int pendingPermissionRequest = -1;
    private int pendingItemIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * A single toast is reused, so quick repeated toggles replace the message instead of queueing
     * several toasts.
     */
    private Toast toast = null;

    /**
     * Initial values only. applyToolbarTheme recomputes both colors in onCreate and again when a
     * toolbar swatch arrives.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * serviceBinding blocks a second bindService call while a bind is in flight. serviceBound
     * becomes true only in onServiceConnected.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Gates for the context menu entries and their handlers. shareVisible controls the toolbar
     * share action separately.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    /**
     * Phase flag flipped on each blinker tick.
     */
    private boolean titleBlinkOn = false;

    /**
     * Created with the activity, so posted runnables run on the thread that created it, which for
     * an activity is the main thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured at the end of onCreate; -1 until then.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. It is cleared once a
     * play attempt has been made.
     */
    private int autoPlayTrack = -1;

    //================================================================================================
    // AndromoActivity Overrides
    //================================================================================================

    @Override
    public String[] getParentClassNamesArray()
    {
        // Class names used by the base activity for parent navigation, taken from a resource
        // array.
        return getResources().getStringArray( R.array.activity_000_classes );
    }

    @Override
    protected void setContentView()
    {
        // Layout that holds the music controls stub, the recycler and the ad container.
        setContentView( R.layout.audio_main );
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString( R.string.Audio38611_activity_title );
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * The base activity reports -1 when it has no swatch color. In that case the controls
     * background is left alone, while the button and text tint is still recomputed from
     * titleColor.
     */
    @Override
    protected void onToolbarSwatchReady( int swatchColor, int titleColor )
    {
        // If we got a valid swatch color, then use it for the music controls background.
        if( swatchColor != -1 )
        {
            toolbarColor = swatchColor;

            LinearLayout layout = (LinearLayout)findViewById( R.id.music_controls );
            if( layout != null )
                layout.setBackgroundColor( toolbarColor );
        }

        applyToolbarTheme( titleColor );
    }

    @Override
    protected boolean isParentReachable()
    {
        // Parent navigation is available only when the helper finds the parent reachable for the
        // "material" variant.
        return activityHelper.isReachable( this, "material" );
    }

    //------------------------------------------------------------------------------------------------
    // isDetailActivity
    //------------------------------------------------------------------------------------------------

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    //------------------------------------------------------------------------------------------------
    // getHandleCustomWindowColor
    //------------------------------------------------------------------------------------------------

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    //================================================================================================
    // Public Methods
    //================================================================================================
    //------------------------------------------------------------------------------------------------
    // onBackPressed
    //------------------------------------------------------------------------------------------------

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    //------------------------------------------------------------------------------------------------
    // onCreate
    //------------------------------------------------------------------------------------------------

    /**
     * Sets up the player controls and the track list, and loads or builds the playlist.
     *
     * @param savedInstanceState Bundle
     */

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        // The broadcast manager is fetched first, because the receivers registered in onStart
        // depend on it.
        super.onCreate( savedInstanceState );
        localBroadcastManager = LocalBroadcastManager.getInstance( this );
        setToolbarTitle( R.string.Audio38611_activity_title );

        //------------------------------------------------------------------------------------------------
        // Inflate music controls
        //------------------------------------------------------------------------------------------------

        ViewStub stub = (ViewStub)findViewById( R.id.music_controls );

        // The stub is replaced by the music controls layout. setInflatedId(-1) is View.NO_ID, so
        // the inflated root keeps the id it has in its own layout rather than taking the stub's
        // id.
        if( stub != null )
        {
            stub.setLayoutResource( R.layout.music_controls );
            stub.setInflatedId( -1 );

            View vw = stub.inflate();

            // If music controls can't be loaded, hide the view stub
            if( vw == null )
                stub.setVisibility( View.GONE );
        }

        // Play and pause are cached in fields because updatePlayPauseButtons toggles them often.
        // The other buttons only need their click listener.
        if( playButton == null )
            playButton = (ImageButton)findViewById( R.id.play );

        if( playButton != null )
            playButton.setOnClickListener( this );

        if( pauseButton == null )
            pauseButton = (ImageButton)findViewById( R.id.pause );

        if( pauseButton != null )
            pauseButton.setOnClickListener( this );

        final ImageButton prevButton = (ImageButton)findViewById( R.id.prev );

        if( prevButton != null )
            prevButton.setOnClickListener( this );

        final ImageButton nextButton = (ImageButton)findViewById( R.id.next );

        if( nextButton != null )
            nextButton.setOnClickListener( this );

        final ImageButton shuffleButton = (ImageButton)findViewById( R.id.indicator_shuffle );

        if( shuffleButton != null )
            shuffleButton.setOnClickListener( this );

        final ImageButton repeatButton = (ImageButton)findViewById( R.id.indicator_repeat );

        if( repeatButton != null )
            repeatButton.setOnClickListener( this );

        // The recycler must exist: several later paths call recyclerView.getAdapter() without a
        // null check. Fixed size lets the recycler skip relayout when rows change.
        recyclerView = (RecyclerView)findViewById( R.id.recycler );
        recyclerView.setHasFixedSize( true );

        layoutManager = new LinearLayoutManager( this );
        recyclerView.setLayoutManager( layoutManager );

        // Computed once and reused as the color argument for AppUtils.getAppName in share text.
        if( defaultColor == -1 )
            defaultColor = AppUtils.getDefaultColor( this );

        //------------------------------------------------------------------------------------------------
        // Restore instance parameters
        //------------------------------------------------------------------------------------------------

        boolean trackInfoPending;

        // trackInfoPending is true when the info dialog was open or a fetch was in progress. In
        // either case the playlist file is loaded without the one-day age value below.
        if( savedInstanceState != null )
        {
            trackInfoPending = savedInstanceState.getBoolean( "ShowingTrackInfo" );
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString( "LastBad7Html" );
            trackInfoItem = savedInstanceState.getParcelable( "GettingTrackInfo" );

            // A fetch that was still running when the activity was torn down counts as pending, so
            // the playlist load below does not wait for a fresh copy.
            if( trackInfoItem != null )
                trackInfoPending = true;

            trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
            trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
            trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
            trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
            trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
            trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
            trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );

            statusText = savedInstanceState.getString( "StatusText" );

            // setTrackTitle stores the text in statusText again and shows it on screen if the
            // title view already exists.
            if( statusText != null )
                setTrackTitle( statusText );

            // These three values restore the refresh spinner and menu state, so
            // onCreateOptionsMenu rebuilds the same menu after a rotation.
            refreshAnimating = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
            refreshNeeded = savedInstanceState.getBoolean( "NeedRefreshAction" );
            playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
        }
        else
            trackInfoPending = false;

        //------------------------------------------------------------------------------------------------
        // Get intent parameters
        //------------------------------------------------------------------------------------------------

        Intent intent = getIntent();

        // Launch extras are read only on a fresh start, so a rotation does not replay the
        // auto-play request.
        if( intent != null && savedInstanceState == null )
        {
            autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
            intent.getBooleanExtra( "fromNotification", false );
        }

        autoPlayFirst = false;

        //------------------------------------------------------------------------------------------------
        // Initialize playlist data
        //------------------------------------------------------------------------------------------------

        if( Audio38611_PlaylistManager.isLoadingOrExpanding( this ) == false )
        {
            // Expandability is derived from the track type and file resource arrays.
            playlistExpandable = Playlist.isExpandable( this, R.array.Audio38611_track_types, R.array.Audio38611_track_files );

            // An expandable playlist is loaded from its saved file; a static one is built here.
            if( playlistExpandable )
            {
                // Expandable playlists show the refresh entry and load through the manager. The
                // max age passed is 86400000 ms, one day, unless track info is showing or pending,
                // in which case 0 is passed.
                refreshNeeded = true;

                // Don't wait for a fresh copy while track info is being shown
                loadPlaylistFile( !showingTrackInfo && !trackInfoPending ? 86400000L : 0L );
            }
            else
            {
                // A fixed playlist is built synchronously from the file, title, description and
                // type arrays, so the list can be shown before the service connects.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );

                expander.uri = PLAYLIST_URI;
                final Playlist.PlaylistExpander loadedExpander = expander.loadTracks( this, R.array.Audio38611_track_files, R.array.Audio38611_track_titles,
                        R.array.Audio38611_track_descriptions, R.array.Audio38611_track_types );

                // The built playlist takes the saved shuffle and repeat choices and records this
                // activity's class as its owner.
                loadedExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedExpander.shuffleMode = getShuffleMode();
                loadedExpander.repeatMode = getRepeatMode();
                loadedExpander.ownerClassName = getClass().getName();
                playlist = loadedExpander.build();

                // Attaches or updates the adapter and restores the scroll position. autoPlayFirst
                // is false at this point and audioService is usually still null, so normally
                // nothing starts playing from here.
                refreshPlaylistView();
            }
        }
        else
        {
            // The manager is already busy, for example after a rotation, so no second request is
            // sent, and the playlist stays null until its broadcast arrives. Expandability is
            // recomputed only on a fresh start, because otherwise the bundle restored it.
            if( savedInstanceState == null )
                refreshNeeded = playlistExpandable = Playlist.isExpandable( this, R.array.Audio38611_track_types, R.array.Audio38611_track_files );

            // Restores the spinner for an expansion that is still in progress.
            if( Audio38611_PlaylistManager.isExpanding( this ) )
                startRefreshAnimation();
        }

        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        AdManager.loadBannerAd( this, (LinearLayout)findViewById( R.id.contentAdLayout ) );

        // The default display can be absent, in which case rotation stays -1.
        final Display display = ( (WindowManager)getSystemService( Context.WINDOW_SERVICE ) ).getDefaultDisplay();

        if( display != null )
            rotation = display.getRotation();

        // -1 makes applyToolbarTheme take the toolbar theme's contrast color.
        applyToolbarTheme( -1 );
    }

    //------------------------------------------------------------------------------------------------
    // onCreateItemContextMenu
    //------------------------------------------------------------------------------------------------

    @Override
    public final void onCreateItemContextMenu( ContextMenu menu, int itemId )
    {
        // The adapter passes the row's track index as itemId. It is used as the menu item id of
        // each entry so onContextItemSelected can recover the track. Indices outside the playlist
        // produce no entries.
        if( playlist != null && playlist.isValidIndex( itemId ) )
        {
            final AudioItem item = playlist.getItem( itemId );

            if( item != null )
            {
                menu.setHeaderTitle( item.title );
                menu.add( MENU_GROUP_TRACK_INFO, itemId, 0, R.string.audio_context_menu_track_info );
            }
            else
                menu.setHeaderTitle( R.string.audio_context_menu_title );

            // The ringtone entry appears only on devices that report a phone radio.
            if( ringtoneEnabled && hasPhoneService() )
                menu.add( MENU_GROUP_RINGTONE, itemId, 0, R.string.audio_context_menu_ringtone );

            if( notificationEnabled )
                menu.add( MENU_GROUP_NOTIFICATION_SOUND, itemId, 0, R.string.audio_context_menu_notification_sound );

            if( alarmEnabled )
                menu.add( MENU_GROUP_ALARM_SOUND, itemId, 0, R.string.audio_context_menu_alarm_sound );

            if( shareEnabled )
                menu.add( MENU_GROUP_SHARE, itemId, 0, R.string.audio_context_menu_share );
        }
    }

    //------------------------------------------------------------------------------------------------
    // onContextItemSelected
    //------------------------------------------------------------------------------------------------

    @Override
    public boolean onContextItemSelected( MenuItem item )
    {
        // The item id is the track index set in onCreateItemContextMenu. -1 goes straight to the
        // base class.
        int itemId = item.getItemId();

        if( itemId != -1 )
        {
            switch( item.getGroupId() )
            {
                case MENU_GROUP_RINGTONE:

                    if( ringtoneEnabled )
                    {
                        // Sound requests go through two gates: the system write-settings
                        // permission first, then storage. Either path records the request and
                        // track so the flow can resume after the user answers, and the menu
                        // selection counts as handled.
                        if( canWriteSettings() )
                            checkStoragePermission( PERMISSION_RINGTONE, itemId );
                        else
                            requestWriteSettingsPermission( PERMISSION_RINGTONE, itemId );

                        return true;
                    }

                    break;

                case MENU_GROUP_NOTIFICATION_SOUND:

                    if( notificationEnabled )
                    {
                        if( canWriteSettings() )
                            checkStoragePermission( PERMISSION_NOTIFICATION_SOUND, itemId );
                        else
                            requestWriteSettingsPermission( PERMISSION_NOTIFICATION_SOUND, itemId );

                        return true;
                    }

                    break;

                case MENU_GROUP_ALARM_SOUND:

                    if( alarmEnabled )
                    {
                        if( canWriteSettings() )
                            checkStoragePermission( PERMISSION_ALARM_SOUND, itemId );
                        else
                            requestWriteSettingsPermission( PERMISSION_ALARM_SOUND, itemId );

                        return true;
                    }

                    break;

                case MENU_GROUP_SHARE:

                    if( shareEnabled )
                    {
                        // Share text is the track's listening-to line, or the app name wrapped in
                        // the same phrase when that line is empty. Missing items and a missing
                        // playlist produce an error toast instead.
                        Intent shareIntent = null;

                        if( playlist != null )
                        {
                            AudioItem audioItem = playlist.getItem( itemId );

                            if( audioItem != null )
                            {
                                String s = getNowPlayingText( audioItem );

                                if( s.length() == 0 )
                                {
                                    final String appName = AppUtils.getAppName( this, defaultColor );
                                    s = getString( R.string.listening_to, appName );
                                }

                                shareIntent = new Intent( Intent.ACTION_SEND );
                                shareIntent.setType( "text/plain" );
                                shareIntent.putExtra( Intent.EXTRA_TEXT, s );
                            }
                            else
                                Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                        }
                        else
                            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();

                        if( shareIntent != null )
                        {
                            startActivity( shareIntent );
                            return true;
                        }
                    }

                    break;

                // Builds an AudioService PLAY intent that names this track, this playlist and the
                // manager prefix, plus a nested pending intent that reloads the playlist file, and
                // gives it to the cache download as its autoplay intent. Every PendingIntent gets
                // a fresh IdGenerator request code, because intents that differ only in extras
                // would otherwise resolve to the same PendingIntent.
                case MENU_GROUP_CACHE_PLAY_NOW:

                    if( playlist != null )
                    {
                        AudioItem audioItem = playlist.getItem( itemId );

                        if( audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream() )
                        {
                            int requestCode = IdGenerator.nextId();
                            String title = audioItem.title;

                            // Intent that plays the track once it has been downloaded
                            Intent playIntent = new Intent( "fr.evdaro.quranmp3.audio.action.PLAY", null, this, AudioService.class );
                            playIntent.putExtra( "fr.evdaro.quranmp3.extra.TRACK_INDEX", itemId );
                            playIntent.putExtra( "fr.evdaro.quranmp3.extra.PLAYER_TYPE", 0 );

                            if( playlist != null )
                                playIntent.putExtra( "fr.evdaro.quranmp3.extra.PLAYLIST_ID", playlist.id );

                            playIntent.putExtra( "fr.evdaro.quranmp3.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio38611_PlaylistManager.getPrefix() );

                            if( title != null && !title.isEmpty() )
                                playIntent.putExtra( "fr.evdaro.quranmp3.extra.TITLE", title );

                            Intent loadIntent = Audio38611_PlaylistManager.createLoadIntent( this, PLAYLIST_FILENAME );
                            playIntent.putExtra( "fr.evdaro.quranmp3.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService( this, IdGenerator.nextId(), loadIntent, 0 ) );

                            PendingIntent pendingIntent = PendingIntent.getService( this, requestCode, playIntent, 0 );

                            // Without a pending intent there is nothing to run once the download
                            // ends, so the user is told and the download is not started.
                            if( pendingIntent == null )
                            {
                                Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
                                return true;
                            }

                            // With the cache service bound, the download is requested directly.
                            // Otherwise a DOWNLOAD intent starts the service with the same track,
                            // autoplay flag and play intent.
                            if( audioCacheService != null )
                            {
                                audioCacheService.download( audioItem.uri, false, true, pendingIntent );
                            }
                            else
                            {
                                Intent startIntent = new Intent( "fr.evdaro.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                                startIntent.putExtra( "fr.evdaro.quranmp3.extra.FROM_URI", audioItem.uri );
                                startIntent.putExtra( "fr.evdaro.quranmp3.extra.AUTOPLAY", true );
                                startIntent.putExtra( "fr.evdaro.quranmp3.extra.AUTOPLAY_INTENT", pendingIntent );
                                startService( startIntent );
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                    }

                    break;

                // Queues a download without autoplay. Only cacheable, non-live tracks qualify, and
                // the same bound-or-start fallback applies.
                case MENU_GROUP_CACHE_PRELOAD:

                    if( playlist != null )
                    {
                        AudioItem audioItem = playlist.getItem( itemId );

                        if( audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream() )
                        {
                            if( audioCacheService != null )
                            {
                                audioCacheService.queueDownload( audioItem.uri );
                            }
                            else
                            {
                                Intent startIntent = new Intent( "fr.evdaro.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                                startIntent.putExtra( "fr.evdaro.quranmp3.extra.FROM_URI", audioItem.uri );
                                startIntent.putExtra( "fr.evdaro.quranmp3.extra.AUTOPLAY", false );
                                startService( startIntent );
                            }

                            return true;
                        }
                    }

                    break;

                // Forget works only through a bound cache service. There is no start-intent
                // fallback.
                case MENU_GROUP_CACHE_FORGET:

                    if( playlist != null && audioCacheService != null )
                    {
                        AudioItem audioItem = playlist.getItem( itemId );

                        if( audioItem != null )
                        {
                            audioCacheService.forget( audioItem.uri );

                            return true;
                        }
                    }

                    break;

                // Delete either calls the bound cache service or starts it with a DELETE intent
                // naming the track.
                case MENU_GROUP_CACHE_DELETE:

                    if( playlist != null )
                    {
                        AudioItem audioItem = playlist.getItem( itemId );

                        if( audioItem != null )
                        {
                            if( audioCacheService != null )
                            {
                                audioCacheService.delete( audioItem.uri );

                                return true;
                            }
                            else
                            {
                                Intent startIntent = new Intent( "fr.evdaro.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
                                startIntent.putExtra( "fr.evdaro.quranmp3.extra.FROM_URI", audioItem.uri );
                                startService( startIntent );
                                return true;
                            }
                        }
                    }

                    break;

                // Pause and stop act only when the chosen row is the current track of the playlist
                // the service is playing. Auto-resume is turned off so the service does not pick
                // the track up again on its own.
                case MENU_GROUP_PAUSE:

                    if( audioService != null && playlist != null )
                    {
                        if( playlist.isSame( audioService.getPlaylist() ) && playlist.isCurrentIndex( itemId ) )
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoResume( false );
                            startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) );

                            return true;
                        }
                    }

                    break;

                case MENU_GROUP_STOP:

                    if( audioService != null && playlist != null )
                    {
                        if( playlist.isSame( audioService.getPlaylist() ) && playlist.isCurrentIndex( itemId ) )
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoResume( false );
                            startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );

                            return true;
                        }
                    }

                    break;

                // For the service's current track, playback seeks to zero and the cached position
                // is cleared. For any other track, only the cached position keyed by getCacheKey
                // is cleared. Either way the rows are rebound so the displayed position resets.
                case MENU_GROUP_RESET:

                    if( audioService != null && playlist != null )
                    {
                        boolean resetPosition = false;

                        if( playlist.isSame( audioService.getPlaylist() ) && playlist.isCurrentIndex( itemId ) )
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoResume( false );
                            audioService.seekTo( 0 );

                            if( audioCacheService != null )
                                audioCacheService.setPosition( playlist.getCacheKey( itemId ), 0 );

                            resetPosition = true;
                        }
                        else if( audioCacheService != null )
                        {
                            audioCacheService.setPosition( playlist.getCacheKey( itemId ), 0 );
                            resetPosition = true;
                        }

                        if( resetPosition )
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if( adapter != null )
                                adapter.notifyDataSetChanged();

                            return true;
                        }
                    }

                    break;

                // Both play groups start the chosen track through playTrack.
                case MENU_GROUP_PLAY:
                case MENU_GROUP_PLAY_TRACK:

                    playTrack( itemId );

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;

                // Records the item, then shows the spinner dialog. onPrepareDialog starts the
                // matching metadata task for that item.
                case MENU_GROUP_TRACK_INFO:

                    if( playlist != null )
                    {
                        final AudioItem audioItem = playlist.getItem( itemId );

                        if( audioItem != null )
                        {
                            audioItem.type.isLiveStream();
                            trackInfoItem = audioItem;
                            showDialog( DIALOG_GETTING_TRACK_INFO );
                        }
                    }

                    return true;

                default:
                    return super.onContextItemSelected( item );
            }

            // A recognised group whose conditions failed still reports the selection as handled,
            // and the base class is not consulted.
            return true;
        }

        return super.onContextItemSelected( item );
    }

    //------------------------------------------------------------------------------------------------
    // onPrepareOptionsMenu
    //------------------------------------------------------------------------------------------------

    /**
     * Update the selection state of the shuffle mode and repeat mode.
     *
     * @param menu Menu
     */

    @Override
    public boolean onPrepareOptionsMenu( Menu menu )
    {
        // Checks the shuffle and repeat submenu entries that match the saved preferences each time
        // the menu opens.
        MenuItem item = menu.findItem( R.id.shuffle_mode );

        if( item != null )
        {
            SubMenu sub = item.getSubMenu();

            if( sub != null )
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                MenuItem shuffleOption = sub.findItem( shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on );

                if( shuffleOption != null )
                    shuffleOption.setChecked( true );
            }
        }

        item = menu.findItem( R.id.repeat_mode );

        if( item != null )
        {
            SubMenu sub = item.getSubMenu();

            if( sub != null )
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int resId;

                // Any repeat mode other than ONE_TRACK or ALL_TRACKS ticks the "off" entry.
                switch( repeatMode )
                {
                    default:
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

                MenuItem repeatOption = sub.findItem( resId );

                if( repeatOption != null )
                    repeatOption.setChecked( true );
            }
        }

        return super.onPrepareOptionsMenu( menu );
    }

    //------------------------------------------------------------------------------------------------
    // onCreateDialog
    //------------------------------------------------------------------------------------------------

    @Override
    protected Dialog onCreateDialog( int id )
    {
        // Dialogs are created once by the managed-dialog mechanism, and onPrepareDialog refreshes
        // them on every show.
        Dialog dialog = null;
        ProgressDialog progressDialog;

        switch( id )
        {
            // The inflated view is kept in trackInfoView so onPrepareDialog can fill it. OK and
            // cancel both clear showingTrackInfo, so a later rebuild does not reopen the dialog.
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from( this );
                trackInfoView = inflater.inflate( R.layout.audio_track_info, null );
                dialog = new android.support.v7.app.AlertDialog.Builder( this ).setTitle( R.string.track_info_dialog_title )
                                           .setView( trackInfoView )
                                           .setPositiveButton(android.R.string.ok,  new DialogInterface.OnClickListener()
                                           {
                                               @Override
                                               public final void onClick( DialogInterface dialog, int which )
                                               {
                                                   showingTrackInfo = false;
                                               }
                                           } )
                                           .setOnCancelListener( new DialogInterface.OnCancelListener()
                                           {
                                               @Override
                                               public final void onCancel( DialogInterface dialog )
                                               {
                                                   showingTrackInfo = false;
                                               }
                                           } )
                                           .create();

                break;

            // An indeterminate spinner shown while metadata loads. Cancelling it also cancels the
            // running task and forgets the item, but only when a task exists.
            case DIALOG_GETTING_TRACK_INFO:
                progressDialog = new ProgressDialog( this );
                progressDialog.setMessage( getString( R.string.getting_track_info ) );
                progressDialog.setIndeterminate( true );

                // Allow the dialog to be cancelled
                progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel( DialogInterface dialog )
                    {
                        if( trackInfoTask != null )
                        {
                            trackInfoTask.cancel( true );
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog( DIALOG_GETTING_TRACK_INFO );
                        }
                    }
                } );

                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog( id );
                break;
        }

        return dialog;
    }

    //------------------------------------------------------------------------------------------------
    // onCreateOptionsMenu
    //------------------------------------------------------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        // Builds the menu from the options resource, then adjusts the share and refresh entries
        // from the current flags.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.audio_list_options_menu, menu );

        // When shareVisible is set, the share action is pinned to the toolbar with its icon.
        // Otherwise the entry is removed.
        if( shareVisible )
        {
            final MenuItem item = menu.findItem( R.id.share );

            if( item != null )
            {
                item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );

                if( item != null )
                {
                    item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    item.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        }
        else
            menu.removeItem( R.id.share );

        // Set up the Refresh button
        if( refreshNeeded )
        {
            // The refresh item is captured here. If startRefreshAnimation ran before the menu
            // existed, it left refreshAnimating set, so the spinner starts now.
            refreshMenuItem = menu.findItem( R.id.refresh );

            if( refreshAnimating )
                startRefreshAnimation();
        }
        else
        {
            // Without a refresh need, the item is dropped and the field cleared, so the start and
            // stop helpers do nothing.
            refreshMenuItem = null;
            menu.removeItem( R.id.refresh );
        }

        return super.onCreateOptionsMenu( inflater, menu, false );
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Loads the banner into the same container used in onCreate.
        AdManager.loadBannerAd( this, (LinearLayout)findViewById( R.id.contentAdLayout ) );
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Stores the list scroll position, player state and current track whenever the screen
        // leaves the foreground.
        savePlaylistState();
        retainingInstance = false;
    }

    //------------------------------------------------------------------------------------------------
    // onRestoreInstanceState
    //------------------------------------------------------------------------------------------------

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState )
    {
        super.onRestoreInstanceState( savedInstanceState );
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    //------------------------------------------------------------------------------------------------
    // onPrepareDialog
    //------------------------------------------------------------------------------------------------

    @Override
    protected void onPrepareDialog( int id, Dialog dialog )
    {
        // Called on every showDialog, so a metadata fetch starts each time the spinner dialog is
        // shown.
        super.onPrepareDialog( id, dialog );

        TextView tv;

        switch( id )
        {
            case DIALOG_GETTING_TRACK_INFO:
            {
                // A null item means there is nothing to fetch, so the spinner is removed through a
                // posted runnable further down.
                final AudioItem item = trackInfoItem;

                if( item != null )
                {
                    // Live streams get a stream metadata fetch unless their address equals
                    // lastBadHtml. In that case the dialog shows only the title and description
                    // from the playlist.
                    if( item.type.isLiveStream() )
                    {
                        if( isDifferentFromLastHtml( item.uri ) )
                        {
                            trackInfoItem = item;  // Save where we are in the state since we can't use the savedInstanceState

                            final TrackInfoTask.TrackDataReceiver td = new TrackInfoTask.TrackDataReceiver()
                            {
                                @Override
                                public void onTrackDataReceived( AudioItem audioItem, TrackData trackData )
                                {
                                    showTrackInfo( audioItem, trackData );
                                }

                                @Override
                                public void onTrackDataReceivalCancelled( AudioItem audioItem )
                                {
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    removeDialog( DIALOG_GETTING_TRACK_INFO );
                                }

                                @Override
                                public void onTrackDataReceivalError( AudioItem audioItem, String err )
                                {
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    removeDialog( DIALOG_GETTING_TRACK_INFO );
                                }
                            };

                            // The task is kept in trackInfoTask so cancelling the spinner or
                            // destroying the activity can stop it.
                            final StreamMetadataTask task = new StreamMetadataTask( td );
                            trackInfoTask = task;
                            task.execute( new String[]{ item.uri } );
                        }

                        // It's the same page; don't get it again and just set the title and description.
                        else
                        {
                            showTrackInfo( item, TrackData.empty() );
                        }
                    }
                    else
                    {
                        trackInfoItem = item;     // Save where we are in the state so it's available at restore time

                        final TrackInfoTask.TrackDataReceiver td = new TrackInfoTask.TrackDataReceiver()
                        {
                            @Override
                            public void onTrackDataReceived( AudioItem audioItem, TrackData trackData )
                            {
                                showTrackInfo( audioItem, trackData );
                            }

                            @Override
                            public void onTrackDataReceivalCancelled( AudioItem audioItem )
                            {
                                trackInfoTask = null;
                                trackInfoItem = null;
                                removeDialog( DIALOG_GETTING_TRACK_INFO );
                            }

                            @Override
                            public void onTrackDataReceivalError( AudioItem audioItem, String err )
                            {
                                trackInfoTask = null;
                                trackInfoItem = null;
                                removeDialog( DIALOG_GETTING_TRACK_INFO );
                            }
                        };

                        // Bundled asset tracks are read from the asset folder. The playlist
                        // folder, when non-empty, is prefixed to the file name; for example folder
                        // "audio" and file "a.mp3" open "audio/a.mp3".
                        if( item.isAsset() )
                        {
                            final AssetInfoTask task = new AssetInfoTask( td );
                            trackInfoTask = task;

                            try
                            {
                                AssetFileDescriptor afd;
                                String source;

                                source = item.uri;

                                String trackFolder = playlist != null ? playlist.folder : null;

                                if( trackFolder != null && !"".equals( trackFolder ) )
                                    source = trackFolder + "/" + source;

                                afd = getAssets().openFd( source );

                                task.execute( new AssetFileDescriptor[]{ afd } );
                            }
                            catch( IOException ex )
                            {
                                // The asset could not be opened, so the fetch state is cleared and
                                // the spinner removal is posted, which defers it until the current
                                // dialog preparation has returned.
                                ex.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;

                                if( handler != null )
                                {
                                    handler.post( new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog( DIALOG_GETTING_TRACK_INFO );
                                        }
                                    } );
                                }
                            }
                        }
                        else
                        {
                            // Any other track is fetched by URL metadata.
                            final UrlMetadataTask task = new UrlMetadataTask( td );
                            trackInfoTask = task;
                            task.execute( new String[]{ item.uri } );
                        }
                    }
                }
                else
                {
                    if( handler != null )
                    {
                        handler.post( new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog( DIALOG_GETTING_TRACK_INFO );
                            }
                        } );
                    }
                }
                break;
            }

            // The dialog title cannot change after creation, so every field is filled here on each
            // show. Each optional field shows its heading, line and text only when its value is
            // non-empty, and hides all three otherwise.
            case DIALOG_TRACK_INFO:
                if( showingTrackInfo && trackInfoView != null )
                {
                    // You can't set the title in onCreateDialog and have it be dynamic.
                    tv = (TextView)trackInfoView.findViewById( R.id.title_text );

                    if( tv != null )
                    {
                        final String noTitle = getString( R.string.track_has_no_title );
                        // An empty or missing title shows the track-has-no-title string.
                        String trackTitle = ( trackInfoTitle == null || trackInfoTitle.length() == 0 ) ?
                                noTitle : trackInfoTitle;

                        tv.setText( trackTitle );
                    }

                    final View artistHeading = trackInfoView.findViewById( R.id.artist_heading );
                    final View artistLine = trackInfoView.findViewById( R.id.artist_line );
                    final TextView artistText = (TextView)trackInfoView.findViewById( R.id.artist_text );

                    if( trackInfoArtist != null && trackInfoArtist.length() > 0 )
                    {
                        if( artistHeading != null )
                            artistHeading.setVisibility( View.VISIBLE );

                        if( artistLine != null )
                            artistLine.setVisibility( View.VISIBLE );

                        if( artistText != null )
                        {
                            artistText.setText( trackInfoArtist );
                            artistText.setVisibility( View.VISIBLE );
                        }
                    }
                    else
                    {
                        if( artistHeading != null )
                            artistHeading.setVisibility( View.GONE );

                        if( artistLine != null )
                            artistLine.setVisibility( View.GONE );

                        if( artistText != null )
                            artistText.setVisibility( View.GONE );
                    }

                    final View albumHeading = trackInfoView.findViewById( R.id.album_heading );
                    final View albumLine = trackInfoView.findViewById( R.id.album_line );
                    final TextView albumText = (TextView)trackInfoView.findViewById( R.id.album_text );

                    if( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
                    {
                        if( albumHeading != null )
                            albumHeading.setVisibility( View.VISIBLE );

                        if( albumLine != null )
                            albumLine.setVisibility( View.VISIBLE );

                        if( albumText != null )
                        {
                            albumText.setText( trackInfoAlbum );
                            albumText.setVisibility( View.VISIBLE );
                        }
                    }
                    else
                    {
                        if( albumHeading != null )
                            albumHeading.setVisibility( View.GONE );

                        if( albumLine != null )
                            albumLine.setVisibility( View.GONE );

                        if( albumText != null )
                            albumText.setVisibility( View.GONE );
                    }

                    final View yearHeading = trackInfoView.findViewById( R.id.year_heading );
                    final View yearLine = trackInfoView.findViewById( R.id.year_line );
                    final TextView yearText = (TextView)trackInfoView.findViewById( R.id.year_text );

                    if( trackInfoYear != null && trackInfoYear.length() > 0 )
                    {
                        if( yearHeading != null )
                            yearHeading.setVisibility( View.VISIBLE );

                        if( yearLine != null )
                            yearLine.setVisibility( View.VISIBLE );

                        if( yearText != null )
                        {
                            yearText.setText( trackInfoYear );
                            yearText.setVisibility( View.VISIBLE );
                        }
                    }
                    else
                    {
                        if( yearHeading != null )
                            yearHeading.setVisibility( View.GONE );

                        if( yearLine != null )
                            yearLine.setVisibility( View.GONE );

                        if( yearText != null )
                            yearText.setVisibility( View.GONE );
                    }

                    final View shoutcastHeading = trackInfoView.findViewById( R.id.shoutcast_heading );
                    final View shoutcastLine = trackInfoView.findViewById( R.id.shoutcast_line );
                    final TextView shoutcastText = (TextView)trackInfoView.findViewById( R.id.shoutcast_text );

                    if( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
                    {
                        if( shoutcastHeading != null )
                            shoutcastHeading.setVisibility( View.VISIBLE );

                        if( shoutcastLine != null )
                            shoutcastLine.setVisibility( View.VISIBLE );

                        if( shoutcastText != null )
                        {
                            shoutcastText.setText( trackInfoShoutcast );
                            shoutcastText.setVisibility( View.VISIBLE );
                        }
                    }
                    else
                    {
                        if( shoutcastHeading != null )
                            shoutcastHeading.setVisibility( View.GONE );

                        if( shoutcastLine != null )
                            shoutcastLine.setVisibility( View.GONE );

                        if( shoutcastText != null )
                            shoutcastText.setVisibility( View.GONE );
                    }

                    final View descriptionHeading = trackInfoView.findViewById( R.id.description_heading );
                    final View descriptionLine = trackInfoView.findViewById( R.id.description_line );
                    final TextView descriptionText = (TextView)trackInfoView.findViewById( R.id.description_text );

                    if( trackInfoDescription != null && trackInfoDescription.length() > 0 )
                    {
                        if( descriptionHeading != null )
                            descriptionHeading.setVisibility( View.VISIBLE );

                        if( descriptionLine != null )
                            descriptionLine.setVisibility( View.VISIBLE );

                        if( descriptionText != null )
                        {
                            descriptionText.setText( trackInfoDescription );
                            descriptionText.setVisibility( View.VISIBLE );

                            // Scroll back to the previous position
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById( R.id.scrollview );

                            if( scrollView != null )
                            {
                                // The scroll is posted because the view has not been laid out yet
                                // when this runs, so an immediate scrollTo would have no content
                                // to move within.
                                scrollView.post( new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scrollView.scrollTo( 0, trackInfoScrollY );
                                    }
                                } );
                            }
                        }
                    }
                    else
                    {
                        if( descriptionHeading != null )
                            descriptionHeading.setVisibility( View.GONE );

                        if( descriptionLine != null )
                            descriptionLine.setVisibility( View.GONE );

                        if( descriptionText != null )
                            descriptionText.setVisibility( View.GONE );
                    }
                }
                break;
        }
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        switch( requestCode )
        {
            case ACTION_MANAGE_WRITE_SETTINGS:
                // Back from the system write-settings screen: if permission is now granted and a
                // request is still pending, the storage check resumes with the saved type and
                // track. If not, the pending request is dropped.
                if( canWriteSettings() )
                {
                    if( pendingPermissionRequest != -1 && pendingItemIndex != -1 )
                    {
                        checkStoragePermission( pendingPermissionRequest, pendingItemIndex );
                    }
                }
                else
                {
                    pendingPermissionRequest = -1;
                    pendingItemIndex = -1;
                }
                break;
        }

        super.onActivityResult( requestCode, resultCode, data );
    }

    //------------------------------------------------------------------------------------------------
    // onRequestPermissionsResult
    //------------------------------------------------------------------------------------------------

    @Override
    public void onRequestPermissionsResult( int requestCode, String permissions[], int[] grantResults )
    {
        // Uses the track index saved before the request. The sound is set only when the first
        // result is granted.
        switch( requestCode )
        {
            case PERMISSION_RINGTONE:
                if( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
                {
                    setSystemSound( pendingItemIndex, RingtoneManager.TYPE_RINGTONE );
                }
                break;

            case PERMISSION_NOTIFICATION_SOUND:
                if( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
                {
                    setSystemSound( pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION );
                }
                break;

            case PERMISSION_ALARM_SOUND:
                if( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
                {
                    setSystemSound( pendingItemIndex, RingtoneManager.TYPE_ALARM );
                }
                break;

            default:
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
        }

        // Clears the pending state after every result, including unrelated request codes passed to
        // the base class.
        pendingPermissionRequest = -1;
        pendingItemIndex = -1;
    }

    //------------------------------------------------------------------------------------------------
    // onOptionsItemSelected
    //------------------------------------------------------------------------------------------------

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        // Shuffle choices leave handled false, so the base class also sees them. Repeat choices
        // count as handled only when a playlist exists.
        boolean handled = true;

        switch( item.getItemId() )
        {
            case R.id.shuffle_mode_on:
                setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if( playlist != null )
                    setRepeatMode( Playlist.RepeatMode.OFF, null );
                else
                    handled = false;
                break;

            case R.id.repeat_mode_single:
                if( playlist != null )
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
                else
                    handled = false;
                break;

            case R.id.repeat_mode_all:
                if( playlist != null )
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
                else
                    handled = false;
                break;

            case R.id.stop:
                if( audioService != null )
                    startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
                break;

            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.share:
                // Builds the share text from the service's now-playing text when a track is
                // loaded, skipping the no-track string. A remote track's address is appended after
                // a space.
                String s = "";

                if( audioService != null && audioService.isTrackLoaded() )
                {
                    final String nowPlaying = audioService.getNowPlayingText();

                    if( nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals( getString( R.string.no_track ) ) )
                    {
                        s = getString( R.string.listening_to, nowPlaying );
                    }

                    // Append the address of a remote track
                    AudioItem audioItem = audioService.getCurrentItem();

                    if( audioItem != null && audioItem.isUrl() )
                    {
                        if( s.length() > 0 ) s += " ";

                        s += audioItem.uri;
                    }
                }
                else if( playlist != null )
                {
                    // Without a loaded service track, the playlist's current item is used,
                    // provided one is selected.
                    if( playlist.getCurrentIndex() != -1 )
                        s = getNowPlayingText( playlist.getCurrentItem() );
                }

                // When nothing else gave text, the app name fills the listening-to phrase, so
                // something is always shared.
                if( s.length() == 0 )
                {
                    final String appName = AppUtils.getAppName( this, defaultColor );
                    s = getString( R.string.listening_to, appName );
                }

                final Intent shareIntent = new Intent( Intent.ACTION_SEND );
                shareIntent.setType( "text/plain" );
                shareIntent.putExtra( Intent.EXTRA_TEXT, s );
                startActivity( shareIntent );
                break;

            case R.id.goto_current_track:
                // This entry only shows a notice that there is no current track.
                Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
                break;

            default:
                handled = false;
                break;
        }

        // Unhandled items fall through to the base class, whose result becomes the return value.
        if( !handled )
        {
            if( super.onOptionsItemSelected( item ) )
                return true;

            return false;
        }

        return true;
    }

    @Override
    protected void onRestart()
    {
        // On return to a stopped screen, an expandable playlist is refreshed according to the
        // manager's last status: EXPANDED expands again, while SAVED reloads the file with a
        // one-day age value (86400000 ms). Other statuses trigger nothing.
        super.onRestart();

        //------------------------------------------------------------------------------------------------
        // Load the playlist
        //------------------------------------------------------------------------------------------------

        if( playlistExpandable )
        {
            AdManager.reset();

            final PlaylistStatus playlistStatus = Audio38611_PlaylistManager.readStatus( this );

            if( playlistStatus == PlaylistStatus.EXPANDED )
            {
                expandPlaylist();
            }
            else if( playlistStatus == PlaylistStatus.SAVED )
            {
                loadPlaylistFile( 86400000L );
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the framework is retaining an instance across a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    //------------------------------------------------------------------------------------------------
    // onSaveInstanceState
    //------------------------------------------------------------------------------------------------

    @Override
    public void onSaveInstanceState( Bundle outState )
    {
        // Saves the track-info state, refresh flags and title so onCreate can rebuild the same
        // screen.
        super.onSaveInstanceState( outState );

        // Saved only during a fetch; onCreate treats its presence as pending track info.
        if( trackInfoItem != null )
            outState.putParcelable( "GettingTrackInfo", trackInfoItem );

        outState.putString( "LastBad7Html", lastBadHtml );
        outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );

        // Save position of description text scrollview
        if( showingTrackInfo && trackInfoView != null )
        {
            final View scrollView = trackInfoView.findViewById( R.id.scrollview );

            if( scrollView != null )
            {
                // The description's scroll offset is read from the live dialog so the restored
                // dialog reopens at the same spot.
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
            }
        }

        outState.putString( "TrackInfoTitle", trackInfoTitle );
        outState.putString( "TrackInfoAlbum", trackInfoAlbum );
        outState.putString( "TrackInfoArtist", trackInfoArtist );
        outState.putString( "TrackInfoYear", trackInfoYear );
        outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
        outState.putString( "TrackInfoDescription", trackInfoDescription );

        // Saved under the keys onCreate reads back.
        outState.putBoolean( "StartProgressWhenActionReady", refreshAnimating );
        outState.putBoolean( "NeedRefreshAction", refreshNeeded );
        outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
        outState.putString( "StatusText", statusText );
    }

    @Override
    protected void onStart()
    {
        // Binds the service and registers the three receivers on each start, since onStop undoes
        // both.
        super.onStart();

        //----------------------------------------------------------
        // Bind Audio Service
        //----------------------------------------------------------

        streamType = PodcastPreferences.getPlayerType( this );

        // The two flags keep a second bindService call from being made while the first has not
        // connected yet.
        if( !serviceBound && !serviceBinding )
        {
            serviceBinding = true;
            final Intent playerIntent = new Intent( "fr.evdaro.quranmp3.audio.action.START", null, this, AudioService.class );
            playerIntent.putExtra( "fr.evdaro.quranmp3.extra.PLAYER_TYPE", 0 );
            bindService( playerIntent, playerConnection, Context.BIND_AUTO_CREATE );
        }

        //----------------------------------------------------------
        // Register Receivers
        //----------------------------------------------------------

        if( audioServiceReceiver == null )
        {
            // Listens for every audio service broadcast that AudioServiceReceiver handles.
            final IntentFilter intentFilter = new IntentFilter( "fr.evdaro.quranmp3.broadcast.STATE_CHANGED" );
            intentFilter.addAction( "fr.evdaro.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            intentFilter.addAction( "fr.evdaro.quranmp3.broadcast.POSITION_CHANGED" );
            intentFilter.addAction( "fr.evdaro.quranmp3.broadcast.TRACK_CHANGED" );
            intentFilter.addAction( "fr.evdaro.quranmp3.broadcast.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

            audioServiceReceiver = new AudioServiceReceiver();

            if( audioServiceReceiver != null )
                localBroadcastManager.registerReceiver( audioServiceReceiver, intentFilter );
        }

        if( setRingtoneReceiver == null )
        {
            final IntentFilter intentFilter = new IntentFilter( "fr.evdaro.quranmp3.SetRingtoneService.RINGTONE_SET" );
            intentFilter.addAction( "fr.evdaro.quranmp3.SetRingtoneService.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

            setRingtoneReceiver = new SetRingtoneReceiver();

            if( setRingtoneReceiver != null )
                localBroadcastManager.registerReceiver( setRingtoneReceiver, intentFilter );
        }

        if( playlistManagerReceiver == null )
        {
            // Subscribes to the playlist manager broadcasts for this playlist's prefix.
            final IntentFilter intentFilter = new IntentFilter( "fr.evdaro.quranmp3.Audio38611.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            intentFilter.addAction( "fr.evdaro.quranmp3.Audio38611.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            intentFilter.addAction( "fr.evdaro.quranmp3.Audio38611.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            intentFilter.addAction( "fr.evdaro.quranmp3.Audio38611.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            intentFilter.addAction( "fr.evdaro.quranmp3.Audio38611.PlaylistManager.broadcast.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if( playlistManagerReceiver != null )
                localBroadcastManager.registerReceiver( playlistManagerReceiver, intentFilter );
        }

        // Before the service connects, this shows the idle state: disabled seek bar, zeroed times
        // and the no-track title.
        updatePlayerControls();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        //--------------------------------------------
        // Save the expandable playlist
        //--------------------------------------------

        if( playlistExpandable && !Audio38611_PlaylistManager.isSaving( this ) )
            savePlaylist();

        //--------------------------------------------
        // Cancel cache sync
        //--------------------------------------------

        if( cacheSyncTask != null )
        {
            // cancel(true) interrupts the sync, whose loop also checks isCancelled between tracks.
            cacheSyncTask.cancel( true );
            cacheSyncTask = null;
        }

        //----------------------------------------------------------
        // Unbind Audio Service
        //----------------------------------------------------------

        if( serviceBound )
        {
            // Unbinding only when bound keeps unbindService from being called for a connection
            // that was never made.
            unbindService( playerConnection );
            serviceBound = false;
            serviceBinding = false;
        }

        //----------------------------------------------------------
        // Unregister Receivers
        //----------------------------------------------------------

        if( audioServiceReceiver != null )
        {
            // Receivers are unregistered and nulled, so onStart registers fresh ones and no
            // broadcast reaches a stopped screen.
            localBroadcastManager.unregisterReceiver( audioServiceReceiver );
            audioServiceReceiver = null;
        }

        if( setRingtoneReceiver != null )
        {
            localBroadcastManager.unregisterReceiver( setRingtoneReceiver );
            setRingtoneReceiver = null;
        }

        if( playlistManagerReceiver != null )
        {
            localBroadcastManager.unregisterReceiver( playlistManagerReceiver );
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so the next lookups find them again, and any spinner or blink
        // is stopped.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
        stopTitleBlink();
    }

    //================================================================================================
    // ItemClickListener
    //================================================================================================
    //------------------------------------------------------------------------------------------------
    // onItemClick
    //------------------------------------------------------------------------------------------------

    /**
     * Play the clicked track.
     *
     * @param itemIndex The index to the playlist item that was clicked.
     */

    @Override
    public final void onItemClick( int itemIndex )
    {
        // Negative indexes, for example a row with no position, are ignored.
        if( itemIndex < 0 ) return;

        playTrack( itemIndex );

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    //================================================================================================
    // OnClickListener
    //================================================================================================
    //------------------------------------------------------------------------------------------------
    // onClick
    //------------------------------------------------------------------------------------------------

    @Override
    public void onClick( View v )
    {
        if( v != null )
        {
            int itemId = v.getId();

            // Play button
            if( itemId == R.id.play )
            {
                // Play hands this screen's playlist to the service and starts its current index,
                // or index 0 when there is no playlist.
                if( audioService != null )
                {
                    audioService.setPlaylist( playlist );
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
                    playIntent.putExtra( "fr.evdaro.quranmp3.extra.TRACK_INDEX", ( playlist != null ) ? playlist.getCurrentIndex() : 0 );
                    playIntent.putExtra( "fr.evdaro.quranmp3.extra.PLAYER_TYPE", 0 );
                    startService( playIntent );

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }

            else if( itemId == R.id.pause )
            {
                // Pause and stop are sent to whatever the service is playing, without checking
                // which playlist that is.
                if( audioService != null )
                    startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) );
            }

            // Stop button
            else if( itemId == R.id.stop )
            {
                if( audioService != null )
                    startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
            }
            // Previous button
            else if( itemId == R.id.prev )
            {
                // When the service is playing this playlist, the command goes to the service.
                // Otherwise only the local selection moves and the rows are rebound, so nothing
                // starts playing.
                if( isPlayingCurrentPlaylist() )
                    startService( new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() ) );
                else if( playlist != null )
                {
                    playlist.movePrevious();

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if( adapter != null ) adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            }

            // Next button
            else if( itemId == R.id.next )
            {
                if( isPlayingCurrentPlaylist() )
                    startService( new Intent( audioService.getNextAction(), null, this, audioService.getClass() ) );
                else if( playlist != null )
                {
                    // The MANUAL reason tells moveNext the user asked for the step.
                    playlist.moveNext( Playlist.AdvanceReason.MANUAL );

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if( adapter != null ) adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            }

            // Shuffle button
            else if( itemId == R.id.indicator_shuffle )
            {
                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new mode.
                if( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL )
                {
                    final String msg = getString( R.string.audio_shuffle_is_on );
                    setShuffleMode( Playlist.ShuffleMode.SHUFFLE, msg );
                }
                else
                {
                    final String msg = getString( R.string.audio_shuffle_is_off );
                    setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, msg );
                }
            }

            // Repeat button
            else if( itemId == R.id.indicator_repeat )
            {
                // Each press moves to the next repeat mode, OFF to ONE_TRACK to ALL_TRACKS and
                // back to OFF, with a matching toast.
                final Playlist.RepeatMode repeatMode = getRepeatMode();

                switch( repeatMode )
                {
                    case OFF:
                        setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
                        break;

                    case ONE_TRACK:
                        setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
                        break;

                    case ALL_TRACKS:
                        setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
                        break;

                    default:
                        break;
                }
            }
        }
    }

    //------------------------------------------------------------------------------------------------
    // onDestroy
    //------------------------------------------------------------------------------------------------

    @Override
    protected void onDestroy()
    {
        // Cancels any running metadata fetch and drops the service reference before the base
        // teardown.
        if( trackInfoTask != null )
        {
            this.trackInfoTask.cancel( true );
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    //================================================================================================
    // Private Methods
    //================================================================================================

    //------------------------------------------------------------------------------------------------
    // applyLoadedPlaylist
    //------------------------------------------------------------------------------------------------

    /**
     * Hand a newly loaded playlist to the audio service, keeping the service's current track selected
     * when the service is using the same playlist.
     */

    private void applyLoadedPlaylist( Playlist newPlaylist )
    {
        // Does nothing without a bound service or a playlist. A service with no playlist simply
        // receives the new one.
        if( audioService != null && newPlaylist != null )
        {
            final Playlist servicePlaylist = audioService.getPlaylist();

            if( servicePlaylist != null )
            {
                // When the service's playlist does not match the field, it is replaced only if it
                // is the same playlist; another playlist is left alone. The service's current
                // track is then carried over into the new copy.
                Playlist.checkConsistency();

                if( !servicePlaylist.matches( playlist ) )
                {
                    // The service uses another playlist; leave it alone
                    if( !servicePlaylist.isSame( newPlaylist ) )
                        return;

                    // Try to grab the current playing track based on an exact match at the current
                    // index position.  If that doesn't work, then search the new playlist.
                    int trackIndex = servicePlaylist.getCurrentIndex();

                    // The service's index is trusted only if the item at that index equals the
                    // item the service holds. Otherwise the new playlist is searched by item, then
                    // by address. For example, with the service at index 4 but holding a track
                    // that is now at index 6, indexOf returns 6.
                    if( trackIndex == -1 || !AudioItem.areEqual( servicePlaylist.getItem( trackIndex ), audioService.getCurrentItem() ) )
                    {
                        final AudioItem currentItem = audioService.getCurrentItem();

                        if( currentItem != null )
                        {
                            // Find the old track in the new playlist
                            trackIndex = newPlaylist.indexOf( currentItem );

                            // Fall back to just using the track address
                            if( trackIndex == -1 )
                                trackIndex = newPlaylist.indexOfUri( currentItem.uri );
                        }
                        else
                            trackIndex = -1;
                    }

                    // If we found it in the new playlist
                    if( newPlaylist.isValidIndex( trackIndex ) )
                    {
                        newPlaylist.setCurrentIndex( trackIndex );
                    }
                }

                // The new playlist records the service's playback state, which savePlaylistState
                // later writes by name.
                newPlaylist.playerState = audioService.getState();
            }

            // Reached even when the playlists matched, so the service always ends up holding this
            // exact object.
            audioService.setPlaylist( newPlaylist );
            audioService.startPosition = 0;
        }
    }

    private void requestWriteSettingsPermission( int requestCode, int itemId )
    {
        // Records the request before asking, so onActivityResult can resume it. Declining or
        // cancelling clears it.
        pendingPermissionRequest = requestCode;
        pendingItemIndex = itemId;
        showConfirmDialog( getString( R.string.write_settings_permission_request ), new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick( DialogInterface dialog, int which )
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
                        // Opens the write-settings page for this app's own package, with the
                        // result routed back through ACTION_MANAGE_WRITE_SETTINGS.
                        intent.setData( Uri.parse( "package:fr.evdaro.quranmp3" ) );
                        startActivityForResult( intent, ACTION_MANAGE_WRITE_SETTINGS );
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel( DialogInterface dialog )
            {
                pendingPermissionRequest = -1;
                pendingItemIndex = -1;
            }
        });
    }

    private ServiceConnection playerConnection = new ServiceConnection()
    {
        //------------------------------------------------------------------------------------------------
        // onServiceConnected
        //------------------------------------------------------------------------------------------------

        @Override
        public final void onServiceConnected( ComponentName arg0, IBinder binder )
        {
            // The binder carries a reference to the service instance, which is read once here.
            // Controls are refreshed as soon as the service is known.
            audioService = (AudioService)( ( (ServiceBinder)binder ).serviceReference.get() );
            serviceBound = true;

            updatePlayerControls();

            if( audioService != null && isPlayingCurrentPlaylist() )
            {
                // If still paused, set title to blink
                if( audioService.getState() == AudioService.PlaybackState.Paused &&
                        titleBlinker != null )
                {
                    titleBlinker.start();
                }
            }

            // See if the playlist loaded here is different from what's in the audio service.
            if( playlist != null && audioService != null )
            {
                // A service with no playlist, or an empty one, takes this screen's playlist. If it
                // already holds the same playlist, the screen adopts the service's copy, so both
                // share one current index.
                final Playlist secondPlaylist = audioService.getPlaylist();

                // No active playlist in the audio service.
                if( secondPlaylist == null || secondPlaylist.size() == 0 )
                {
                    audioService.setPlaylist( playlist );
                    audioService.startPosition = 0;
                    audioService.setAutoResume( false );
                }

                // Use the service's copy of the same playlist
                else
                {
                    if( playlist.isSame( secondPlaylist ) )
                    {
                        playlist = secondPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume( false );

                        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                        if( adapter != null )
                            adapter.setPlaylist( secondPlaylist );
                    }
                }

                // A pending launch request or first-track auto-play is served now that the service
                // exists, then cleared so it runs only once.
                if( autoPlayTrack >= 0 )
                {
                    playTrack( autoPlayTrack );
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if( autoPlayFirst )
                {
                    playTrack( 0 );
                    autoPlayFirst = false;
                }
            }

            // Icons are refreshed from preferences after any playlist swap.
            updateShuffleIcon( getShuffleMode() );
            updateRepeatIcon( getRepeatMode() );
        }

        //------------------------------------------------------------------------------------------------
        // onServiceDisconnected
        //------------------------------------------------------------------------------------------------

        @Override
        public final void onServiceDisconnected( ComponentName arg0 )
        {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        //------------------------------------------------------------------------------------------------
        // onServiceConnected
        //------------------------------------------------------------------------------------------------

        @Override
        public final void onServiceConnected( ComponentName arg0, IBinder binder )
        {
            // Points the cache service at its working file, then loads this playlist's cache file
            // if it is not already present.
            audioCacheService = (AudioCacheService)( ( (ServiceBinder)binder ).serviceReference.get() );
            cacheBound = true;

            final String currentFile = "audio_cache.dat";

            audioCacheService.setCurrentFile( currentFile );
            audioCacheService.loadIfNotFound( "Audio38611_cache.dat" );
        }

        //------------------------------------------------------------------------------------------------
        // onServiceDisconnected
        //------------------------------------------------------------------------------------------------

        @Override
        public final void onServiceDisconnected( ComponentName arg0 )
        {
            cacheBound = false;
            // Clears the load handle along with the bound flag when the cache service goes away.
            playlistLoadTask = null;
        }
    };

    /**
     * Blink current time
     */

    private Blinker titleBlinker = new Blinker( new Runnable()
    {
        @Override
        public final void run()
        {
            // Each tick shows or hides the current-time view and flips the phase. Nothing happens
            // before the view has been found.
            if( currentTimeView != null )
            {
                currentTimeView.setVisibility( ( titleBlinkOn ? View.VISIBLE : View.INVISIBLE ) );
                titleBlinkOn = !titleBlinkOn;
            }
        }
    } );

    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            // Stops quietly without a service or seek bar. It reschedules itself every 1000 ms
            // only while the service reports playing, so pausing or stopping ends the loop.
            if( audioService == null || seekBar == null ) return;

            int seekPosition = audioService.getCurrentPosition();

            if( seekPosition != -1 )
            {
                seekBar.setProgress( seekPosition );
                setCurrentTime( TimeFormatter.format( seekPosition ) );
            }
            else
            {
                // A -1 position is passed to the bar as is, and the clock reads 0:00.
                seekBar.setProgress( seekPosition );
                setCurrentTime( "0:00" );
            }

            if( audioService.isPlaying() )
                seekBar.postDelayed( progressUpdater, 1000 );
        }
    };

    /**
     * Return the "listening to" text for a track
     *
     * @return String
     */

    private String getNowPlayingText( AudioItem audioItem )
    {
        // Builds "title (album, artist, year)" from the non-empty parts, in that order. For
        // example, title "A" with artist "C" and year "D" gives "A (C, D)", and title "A" with
        // only year "D" gives "A (D)". Remote tracks get their address appended. Without a title
        // the address alone is used, and the result is always wrapped in the listening-to string.
        String nowPlaying = "";
        String delim;

        if( audioItem != null )
        {
            if( audioItem.title != null && audioItem.title.length() > 0 )
            {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean needParenthesis = ( album != null && album.length() > 0 ) ||
                        ( artist != null && artist.length() > 0 ) ||
                        ( year != null && year.length() > 0 );

                nowPlaying = audioItem.title;

                if( needParenthesis )
                {
                    delim = " (";

                    if( album != null && album.length() > 0 )
                    {
                        nowPlaying += delim;
                        delim = "";

                        nowPlaying += album;
                        delim = ", ";

                        if( artist != null && artist.length() > 0 )
                        {
                            nowPlaying += delim;
                            nowPlaying += artist;
                        }

                        if( year != null && year.length() > 0 )
                        {
                            nowPlaying += delim;
                            nowPlaying += year;
                        }
                    }

                    else if( artist != null && artist.length() > 0 )
                    {
                        nowPlaying += delim;

                        nowPlaying += artist;
                        delim = ", ";

                        if( year != null && year.length() > 0 )
                        {
                            nowPlaying += delim;
                            nowPlaying += year;
                        }
                    }
                    else if( year != null && year.length() > 0 )
                    {
                        nowPlaying += delim;
                        nowPlaying += year;
                    }

                    if( needParenthesis ) nowPlaying += ")";
                }

                // Append the address of a remote track
                if( audioItem.isUrl() )
                {
                    if( nowPlaying.length() > 0 ) nowPlaying += " ";
                    nowPlaying += audioItem.uri;
                }
            }
            else if( audioItem.uri != null && audioItem.uri.length() > 0 )
                nowPlaying = audioItem.uri;
        }

        return getString( R.string.listening_to, nowPlaying );
    }

    /**
     * Set the system sound once the storage permission is available, asking for it if needed.
     *
     * @param requestCode PERMISSION_RINGTONE, PERMISSION_NOTIFICATION_SOUND or PERMISSION_ALARM_SOUND
     * @param itemIndex The index to the playlist item.
     */

    private void checkStoragePermission( int requestCode, int itemIndex )
    {
        // The request is recorded before any prompt so onRequestPermissionsResult can find the
        // track. With storage already granted, the sound is set at once and the record cleared.
        pendingPermissionRequest = requestCode;
        pendingItemIndex = itemIndex;

        if( ContextCompat.checkSelfPermission( this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE ) == PackageManager.PERMISSION_GRANTED )
        {
            // Permission has already been granted
            switch( requestCode )
            {
                case PERMISSION_RINGTONE:
                    setSystemSound( itemIndex, RingtoneManager.TYPE_RINGTONE );
                    break;

                case PERMISSION_NOTIFICATION_SOUND:
                    setSystemSound( itemIndex, RingtoneManager.TYPE_NOTIFICATION );
                    break;

                case PERMISSION_ALARM_SOUND:
                    setSystemSound( itemIndex, RingtoneManager.TYPE_ALARM );
                    break;
            }

            pendingPermissionRequest = -1;
            pendingItemIndex = -1;
        }
        else if( ActivityCompat.shouldShowRequestPermissionRationale( this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
        {
            // Show an explanation to the user; the permission is requested if they accept.

            showConfirmDialog( getString( R.string.file_save_permission_request ), new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick( DialogInterface dialog, int which )
                {
                    switch( which )
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The request code comes from the pending field, which still holds
                            // this request's type, so the result lands in the matching case.
                            ActivityCompat.requestPermissions( Audio38611.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest );
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionRequest = -1;
                            pendingItemIndex = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel( DialogInterface dialog )
                {
                    pendingPermissionRequest = -1;
                    pendingItemIndex = -1;
                }
            } );
        }
        else
        {
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions( this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode );
        }
    }

    private void loadPlaylistFile( long maxAge )
    {
        // Asks the manager service to load the saved file, passing the age in milliseconds. The
        // reply comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        final Intent loadPlaylistIntent = new Intent( "fr.evdaro.quranmp3.Audio38611.PlaylistManager.action.LOAD", null, this, Audio38611_PlaylistManager.class );

        loadPlaylistIntent.putExtra( "fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME );
        loadPlaylistIntent.putExtra( "fr.evdaro.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge );

        startService( loadPlaylistIntent );
    }

    //------------------------------------------------------------------------------------------------
    // showTrackInfo
    //------------------------------------------------------------------------------------------------

    private void showTrackInfo( final AudioItem audioItem, final TrackData trackData )
    {
        // Clearing trackInfoItem makes the next request fetch again rather than reuse this result.
        // The dialog work is posted to the handler thread.
        trackInfoTask = null;

        // Force it to re-evaluate next time
        trackInfoItem = null;

        if( handler != null )
        {
            handler.post( new Runnable()
            {
                @Override
                public final void run()
                {
                    Audio38611.this.removeDialog( DIALOG_GETTING_TRACK_INFO );

                    String status;
                    // Real metadata is any result other than the TrackData.empty() instance,
                    // compared by reference. The song title is placed on a separate paragraph
                    // under the track title, for example "Station" followed by a blank line and
                    // then "Song".
                    if( trackData != null && trackData != TrackData.empty() )
                    {
                        final String separator = System.getProperty( "line.separator" );

                        if( trackData.getSongTitle().length() > 0 )
                        {
                            trackInfoTitle = audioItem.title + separator + separator + trackData.getSongTitle();
                        }
                        else
                            trackInfoTitle = audioItem.title;

                        // The status block lists online or offline, current and unique listeners,
                        // peak listeners, maximum listeners and bitrate on separate lines. It is
                        // shown in the dialog's shoutcast field.
                        status = getString( trackData.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline ) + separator;

                        status += getString( R.string.metadata_current_listeners,
                                trackData.currentListeners, trackData.uniqueListeners ) + separator;

                        status += getString( R.string.metadata_peak_listeners,
                                trackData.peakListeners ) + separator;

                        status += getString( R.string.metadata_max_listeners,
                                trackData.maxListeners ) + separator;

                        status += getString( R.string.metadata_bitrate,
                                trackData.bitrate );
                    }
                    else
                    {
                        trackInfoTitle = audioItem.title;
                        status = "";
                    }

                    trackInfoShoutcast = status;
                    // Artist, album and year are blanked, so the dialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    Audio38611.this.showDialog( DIALOG_TRACK_INFO );

                    isDifferentFromLastHtml( audioItem.uri );
                }
            } );
        }
    }

    /**
     * Sequential mode shows the shuffle icon with the secondary tint. Shuffle keeps the current
     * drawable and uses the primary tint, so an active mode stands out.
     */
    private void updateShuffleIcon( Playlist.ShuffleMode shuffleMode )
    {
        ImageButton shuffleView = (ImageButton)findViewById( R.id.indicator_shuffle );

        if( shuffleView != null )
        {
            int color;

            switch( shuffleMode )
            {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    color = secondaryColor;
                    break;

                case SHUFFLE:
                    color = primaryColor;
                    break;

                default:
                    shuffleView.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    shuffleView.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
                    return;
            }

            shuffleView.setColorFilter( color, PorterDuff.Mode.SRC_IN );
        }
    }

    private void setShuffleMode( Playlist.ShuffleMode newShuffleMode, String msg )
    {
        Playlist playlist0 = playlist;

        if( playlist0 != null )
        {
            // The screen's own playlist is reordered at once when shuffle is chosen.
            playlist0.shuffleMode = newShuffleMode;

            if( newShuffleMode == Playlist.ShuffleMode.SHUFFLE )
                playlist0.shuffle();
        }

        Playlist servicePlaylist = ( audioService == null ) ? null : audioService.getPlaylist();

        if( servicePlaylist != null )
        {
            servicePlaylist.shuffleMode = newShuffleMode;

            // Don't shuffle the service's playlist again if it is this very playlist
            if( newShuffleMode == Playlist.ShuffleMode.SHUFFLE )
                if( playlist0 == null ? true : !servicePlaylist.isIdentical( playlist0 ) )
                    servicePlaylist.shuffle();
        }

        updateShuffleIcon( newShuffleMode );

        SharedPreferences prefs = getActivityPreferences();

        if( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();

            if( editor != null )
            {
                // Persisted under PLAYLIST_MODE, which getShuffleMode reads on later starts.
                editor.putString( "PLAYLIST_MODE", newShuffleMode.name() );
                editor.commit();
            }
        }

        if( msg != null && msg.length() > 0 )
            showToast( msg );
    }

    private void updateRepeatIcon( Playlist.RepeatMode repeatMode )
    {
        ImageView repeatView = (ImageView)findViewById( R.id.indicator_repeat );

        if( repeatView != null )
        {
            int color;

            switch( repeatMode )
            {
                case OFF:
                    // OFF uses the secondary tint, while ONE_TRACK and ALL_TRACKS use the primary
                    // tint with their own icons.
                    repeatView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    color = secondaryColor;
                    break;

                case ONE_TRACK:
                    repeatView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
                    color = primaryColor;
                    break;

                case ALL_TRACKS:
                    repeatView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    repeatView.setColorFilter( ThemeUtils.getAttributeColor( this, R.attr.colorPrimary ) );
                    color = primaryColor;
                    break;

                default:
                    repeatView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    repeatView.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
                    return;
            }

            repeatView.setColorFilter( color, PorterDuff.Mode.SRC_IN );
        }
    }

    private void setRepeatMode( Playlist.RepeatMode newRepeatMode, String msg )
    {
        // The repeat mode goes to both the service and the local playlist, then is persisted under
        // REPEAT_MODE.
        if( audioService != null )
            audioService.setRepeatMode( newRepeatMode );

        if( playlist != null )
            playlist.repeatMode = newRepeatMode;

        updateRepeatIcon( newRepeatMode );

        SharedPreferences prefs = getActivityPreferences();

        if( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();

            if( editor != null )
            {
                editor.putString( "REPEAT_MODE", newRepeatMode.name() );
                editor.commit();
            }
        }

        if( msg != null && msg.length() > 0 )
            showToast( msg );
    }

    private void showConfirmDialog( String messageText, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener )
    {
        // OK and cancel share one click listener, which tells them apart by the which argument.
        // Dismissing by back or outside touch goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder( this ).setMessage( messageText ).setPositiveButton(android.R.string.ok,  onClickListener ).setNegativeButton(android.R.string.cancel,  onClickListener ).setOnCancelListener( onCancelListener ).create().show();
    }

    private void updatePlayPauseButtons( boolean isPlaying )
    {
        // Pause is shown only when playing and the service holds this playlist, so a different
        // playlist's playback leaves the play button visible here.
        isPlaying = isPlaying && isPlayingCurrentPlaylist();

        if( playButton == null )
            playButton = (ImageButton)findViewById( R.id.play );

        if( playButton != null )
            playButton.setVisibility( isPlaying ? View.GONE : View.VISIBLE );

        if( pauseButton == null )
            pauseButton = (ImageButton)findViewById( R.id.pause );

        if( pauseButton != null )
            pauseButton.setVisibility( isPlaying ? View.VISIBLE : View.GONE );
    }

    /**
     * Is a cached copy of the given file present?
     *
     * @return boolean
     */

    private boolean hasCachedFile( String fileName )
    {
        // False without a bound cache service or with an empty name. Otherwise it checks the file
        // at the path the cache service gives for that name.
        return audioCacheService != null && fileName != null && fileName.length() > 0 &&
                new File( audioCacheService.getFilePath( fileName ) ).exists();
    }

    /**
     * Is the address different from the last one that failed?
     *
     * @return boolean
     */

    private boolean isDifferentFromLastHtml( String url )
    {
        // A null address never counts as different, so no fetch starts for it.
        return url != null && !url.equals( lastBadHtml );
    }

    private void applyToolbarTheme( int textColor_ )
    {
        // -1 means no explicit color was given, so the theme's contrast color is used when the
        // toolbar theme attribute resolves. If it does not, primaryColor keeps its current value.
        if( textColor_ == -1 )
        {
            final int resId = ThemeUtils.getAttributeResourceId( this, R.attr.toolbar_theme );

            if( resId != 0 )
            {
                textColor_ = ThemeUtils.getContrastColor( ThemeUtils.getThemeBackground( this, resId ) );
                primaryColor = textColor_;
            }
        }
        else primaryColor = textColor_;

        secondaryColor = primaryColor;

        // The secondary tint is derived from the toolbar background and the primary color. Without
        // a theme it equals the primary color.
        final int resId = ThemeUtils.getAttributeResourceId( this, R.attr.toolbar_theme );

        if( resId != 0 )
        {
            secondaryColor = ThemeUtils.getSecondaryColor( ThemeUtils.getThemeBackground( this, resId ), primaryColor );
        }

        // Apply the colors to the player controls
        ImageView playView = (ImageView)findViewById( R.id.play );

        // Primary tint goes on play, pause, previous, next and the text views. Shuffle and repeat
        // start with the secondary tint until their icon updaters run.
        if( playView != null )
            playView.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );

        ImageView pauseView = (ImageView)findViewById( R.id.pause );

        if( pauseView != null )
            pauseView.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );

        TextView titleView = (TextView)findViewById( R.id.track_title );

        if( titleView != null )
            titleView.setTextColor( primaryColor );

        TextView timeView = (TextView)findViewById( R.id.time_current );

        if( timeView != null )
            timeView.setTextColor( primaryColor );

        ImageView prevView = (ImageView)findViewById( R.id.prev );

        if( prevView != null )
            prevView.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );

        ImageView nextView = (ImageView)findViewById( R.id.next );

        if( nextView != null )
            nextView.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );

        ImageView shuffleView = (ImageView)findViewById( R.id.indicator_shuffle );

        if( shuffleView != null )
            shuffleView.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );

        ImageView repeatView = (ImageView)findViewById( R.id.indicator_repeat );

        if( repeatView != null )
            repeatView.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );

        TextView endView = (TextView)findViewById( R.id.time_total );

        if( endView != null )
            endView.setTextColor( primaryColor );
    }

    /**
     * Set a track as the phone's ringtone, notification sound or alarm sound.
     *
     * @param ringtoneType int RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM
     */

    private void setSystemSound( int itemIndex, int ringtoneType )
    {
        // Can't set ringtone on external storage unless mounted
        if( Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) )
        {
            // Requires mounted external storage, a playlist and a valid track index. Each failure
            // shows its own toast.
            if( playlist != null )
            {
                final AudioItem audioItem = playlist.isValidIndex( itemIndex ) ? playlist.getItem( itemIndex ) : null;

                if( audioItem != null )
                {
                    // Live streams cannot become a system sound, and ringtones are refused on
                    // devices without a phone radio.
                    if( audioItem.type.isLiveStream() )
                    {
                        Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getRingtoneTypeName( ringtoneType ) ),
                                Toast.LENGTH_LONG ).show();
                        return;
                    }
                    else if( hasPhoneService() == false && ringtoneType == RingtoneManager.TYPE_RINGTONE )
                    {
                        Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG ).show();
                        return;
                    }

                    // The actual work is done by SetRingtoneService, which receives the item, the
                    // playlist folder and the ringtone type.
                    Intent intent = new Intent( this, SetRingtoneService.class );
                    intent.putExtra( "fr.evdaro.quranmp3.SetRingtoneService.AUDIO_ITEM", audioItem );
                    intent.putExtra( "fr.evdaro.quranmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
                    intent.putExtra( "fr.evdaro.quranmp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
                    startService( intent );
                }
                else
                    Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
            }
            else
                Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
        }
        else
            Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getRingtoneTypeName( ringtoneType ) ),
                    Toast.LENGTH_LONG ).show();
    }

    private void showToast( String msg )
    {
        if( msg != null && msg.length() > 0 )
        {
            // The reused toast is created on first use and has its text replaced after that.
            if( toast == null )
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );

            if( toast != null )
            {
                toast.setText( msg );
                toast.show();
            }
        }
    }

    private void setTotalTime( String totalTime )
    {
        if( totalTimeView == null )
            totalTimeView = (TextView)findViewById( R.id.time_total );

        if( totalTimeView != null )
            totalTimeView.setText( totalTime );
    }

    private void playTrack( int trackIndex )
    {
        // The selected index is set before the service gets the playlist, so the service sees the
        // chosen track as current.
        if( playlist != null )
            playlist.setCurrentIndex( trackIndex );

        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item comes from the adapter, so nothing plays before the list is attached or while
        // the service is not bound.
        final AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem( trackIndex ) : null;

        if( audioItem != null && audioService != null )
        {
            audioService.setPlaylist( playlist );
            audioService.startPosition = 0;
            audioService.setAutoResume( false );
            final Intent playerIntent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
            playerIntent.putExtra( "fr.evdaro.quranmp3.extra.TRACK_INDEX", trackIndex );
            startService( playerIntent );

            // Dropping the title view makes updatePlayerControls pass its trackTitleView == null
            // test and show the new track's title.
            trackTitleView = null;

            // If the service has not connected yet, it is bound with the same intent so the
            // controls update in onServiceConnected.
            if( !serviceBound )
            {
                serviceBinding = true;
                bindService( playerIntent, playerConnection, Context.BIND_AUTO_CREATE );
            }
            else updatePlayerControls();
        }
    }

    private void setCurrentTime( String currentTime )
    {
        if( currentTimeView == null )
            currentTimeView = (TextView)findViewById( R.id.time_current );

        if( currentTimeView != null )
            currentTimeView.setText( currentTime );
    }

    private void updatePlayerControls()
    {
        // Looks the seek bar up again on each call, because onStop clears the field.
        seekBar = (SeekBar)findViewById( R.id.seekbar );

        if( seekBar != null )
        {
            // Without the service, or while it plays another playlist, the controls show an idle
            // screen: disabled bar, zero times, no-track title, play button and no blink.
            if( audioService == null || !isPlayingCurrentPlaylist() )
            {
                seekBar.setEnabled( false );
                seekBar.setProgress( 0 );
                updatePlayPauseButtons( false );
                setCurrentTime( "0:00" );
                setTotalTime( "0:00" );
                setTrackTitle( getString( R.string.no_track ) );
                stopTitleBlink();

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if( adapter != null )
                    adapter.notifyDataSetChanged();

                return;
            }

            seekBar.setEnabled( true );

            if( audioService.isTrackLoaded() )
            {
                // The bar's maximum is the track duration, so positions from the service map
                // straight to progress.
                seekBar.setMax( audioService.getDuration() );

                // The service title replaces the current one only when the view needs looking up
                // or nothing real is shown, so an error message stays on screen.
                if( trackTitleView == null || statusText == null || statusText.equals( getString( R.string.no_track ) ) )
                    setTrackTitle( audioService.getNowPlayingText() );

                int seekPosition = audioService.getCurrentPosition();

                if( seekPosition != -1 )
                {
                    seekBar.setProgress( seekPosition );
                    setCurrentTime( TimeFormatter.format( seekPosition ) );
                }
                else
                {
                    seekBar.setProgress( 0 );
                    setCurrentTime( "0:00" );
                }

                int trackLength = audioService.getDuration();
                // A -1 duration shows 0:00.
                setTotalTime( trackLength != -1 ? TimeFormatter.format( trackLength ) : "0:00" );

                if( audioService.isPlaying() )
                {
                    // Starts the once-a-second progress loop. Each call while playing posts
                    // another tick.
                    seekBar.postDelayed( progressUpdater, 1000 );
                }
            }
            else
                seekBar.setProgress( 0 );

            seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public final void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
                {
                    // Only the user's drags seek, and only when the service plays this playlist.
                    // The clock still follows the drag in either case.
                    if( !fromUser || audioService == null )
                        return;

                    if( isPlayingCurrentPlaylist() )
                        audioService.seekTo( progress );

                    setCurrentTime( TimeFormatter.format( progress ) );
                }

                @Override
                public final void onStartTrackingTouch( SeekBar seekBar ) {}

                @Override
                public final void onStopTrackingTouch( SeekBar seekBar ) {}
            } );

            updatePlayPauseButtons( audioService.isPlaying() );
        }
    }

    private void savePlaylist()
    {
        // The playlist goes into the manager's static slot before the SAVE intent is sent, because
        // the manager reads it from there.
        final Intent savePlaylistIntent = new Intent( "fr.evdaro.quranmp3.Audio38611.PlaylistManager.action.SAVE", null, this, Audio38611_PlaylistManager.class );

        savePlaylistIntent.putExtra( "fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME );

        Audio38611_PlaylistManager.setCurrentPlaylist( playlist );
        startService( savePlaylistIntent );
    }

    private void savePlaylistState()
    {
        if( layoutManager != null )
        {
            // The first fully visible row is stored, or 0 when no row is fully visible.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if( listIndex == RecyclerView.NO_POSITION ) listIndex = 0;

            SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );

            if( prefs != null )
            {
                SharedPreferences.Editor editor = prefs.edit();

                if( editor != null )
                {
                    editor.putInt( "listIndex", listIndex );

                    if( playlist != null )
                    {
                        // Player state and current index are saved only when a playlist exists.
                        editor.putString( "playerState", playlist.playerState.name() );
                        editor.putInt( "currentTrack", playlist.getCurrentIndex() );
                    }

                    editor.commit();
                }
            }
        }
    }

    //------------------------------------------------------------------------------------------------
    // stopTitleBlink
    //------------------------------------------------------------------------------------------------

    private void stopTitleBlink()
    {
        // The blink stops only when the time view is known, and the view is then left visible.
        if( titleBlinker != null && currentTimeView != null )
        {
            titleBlinker.stop();
            currentTimeView.setVisibility( View.VISIBLE );
        }
    }

    /**
     * Return true if the current playlist is being played by the audio service.
     *
     * @return boolean
     */

    private boolean isPlayingCurrentPlaylist()
    {
        // Compares the screen's playlist with the one the service holds. False when either is
        // missing.
        return audioService != null && playlist != null && playlist.isSame( audioService.getPlaylist() );
    }

    private boolean canWriteSettings()
    {
        // Before API 23 no separate permission is needed, so writing settings is treated as
        // allowed.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite( this ) : true;
    }

    private boolean hasPhoneService()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService( TELEPHONY_SERVICE );

        // A missing telephony service counts as a phone, so the ringtone entry stays available.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    private String getRingtoneTypeName( int ringtoneType )
    {
        String s;

        // Maps the three RingtoneManager types to their display names. Any other value throws
        // IllegalArgumentException.
        switch( ringtoneType )
        {
            case RingtoneManager.TYPE_RINGTONE:
                s = getString( R.string.ringtone );
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                s = getString( R.string.notification_sound );
                break;

            case RingtoneManager.TYPE_ALARM:
                s = getString( R.string.alarm_sound );
                break;

            default:
                throw new IllegalArgumentException( "Invalid type: " + ringtoneType );
        }

        return s;
    }

    private void setTrackTitle( String text )
    {
        // The text is recorded even when the view is not found, so statusText stays in step with
        // what should be shown.
        statusText = text;

        if( trackTitleView == null )
            trackTitleView = (TextView)findViewById( R.id.track_title );

        if( trackTitleView != null )
            trackTitleView.setText( text );
    }

    private void expandPlaylist()
    {
        // Places a skeleton playlist with this screen's URI, modes and owner class in the
        // manager's slot, then asks the manager to expand it from the four resource arrays and
        // save it afterwards. The spinner runs until the expanded or error broadcast.
        Intent expandPlaylistIntent = new Intent( "fr.evdaro.quranmp3.Audio38611.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio38611_PlaylistManager.class );

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );

        expander.uri = PLAYLIST_URI;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio38611_PlaylistManager.setCurrentPlaylist( expander.build() );
        expandPlaylistIntent.putExtra( "fr.evdaro.quranmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio38611_track_files );
        expandPlaylistIntent.putExtra( "fr.evdaro.quranmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio38611_track_titles );
        expandPlaylistIntent.putExtra( "fr.evdaro.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio38611_track_descriptions );
        expandPlaylistIntent.putExtra( "fr.evdaro.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio38611_track_types );
        expandPlaylistIntent.putExtra( "fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME );
        expandPlaylistIntent.putExtra( "fr.evdaro.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );

        startService( expandPlaylistIntent );
        startRefreshAnimation();
    }

    private void refreshPlaylistView()
    {
        // The first call creates the adapter with this activity as its click and menu listener.
        // Later calls swap the playlist in the existing adapter.
        if( recyclerView == null )
            return;

        if( recyclerView.getAdapter() == null )
            recyclerView.setAdapter( new PlaylistAdapter( this, this, this, playlist, R.layout.audio_list_row_audio38611 ) );
        else
        {
            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if( adapter != null )
                adapter.setPlaylist( playlist );
        }

        // Scroll to the previously visible track
        SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );

        if( prefs != null )
        {
            // Restores the row saved by savePlaylistState, defaulting to the top.
            int listIndex = prefs.getInt( PLAYLIST_LIST_INDEX_PREF_CAMEL, 0 );

            if( layoutManager != null )
                layoutManager.scrollToPosition( listIndex );
        }

        // Start the requested track if the audio service is stopped, or paused on another playlist
        if( playlist != null && audioService != null )
        {
            // A requested track starts only when the service is stopped, or paused on another
            // playlist. The request is cleared either way, so it never runs twice.
            if( autoPlayTrack >= 0 )
            {
                final boolean samePlaylist = playlist.isSame( audioService.getPlaylist() );

                if( audioService.isStopped() ||
                        ( audioService.isPaused() && !samePlaylist ) )
                {
                    playTrack( autoPlayTrack );
                }

                autoPlayTrack = -1;
            }
            else if( autoPlayFirst )
            {
                final boolean samePlaylist = playlist.isSame( audioService.getPlaylist() );

                if( audioService.isStopped() ||
                        ( audioService.isPaused() && !samePlaylist ) )
                {
                    playTrack( 0 );
                }
            }

            // autoPlayFirst is cleared whenever a playlist and a service are present, even when
            // nothing was started.
            autoPlayFirst = false;
        }
    }

    private SharedPreferences getActivityPreferences()
    {
        // These preferences hold shuffle and repeat, separate from the per-activity preferences
        // that hold the list position.
        return getSharedPreferences( "fr.evdaro.quranmp3.AudioActivity", Context.MODE_PRIVATE );
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences prefs = getActivityPreferences();
        // A missing key defaults to OFF. A stored name that is not a RepeatMode constant makes
        // valueOf throw. The playlist, service and OFF fallbacks apply only when no preferences
        // object is returned.
        Playlist.RepeatMode repeatMode = prefs != null ? Playlist.RepeatMode.valueOf( prefs.getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name() ) ) : null;

        if( repeatMode == null )
        {
            if( playlist != null )
                repeatMode = playlist.repeatMode;
            else if( audioService != null )
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences prefs = getActivityPreferences();
        // Same rule for shuffle, defaulting to SEQUENTIAL. An unknown stored name makes valueOf
        // throw.
        Playlist.ShuffleMode shuffleMode = prefs != null ? Playlist.ShuffleMode.valueOf( prefs.getString( "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name() ) ) : null;

        if( shuffleMode == null )
        {
            if( playlist != null )
                shuffleMode = playlist.shuffleMode;
            else if( audioService != null )
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    private void startRefreshAnimation()
    {
        // Without the menu item yet, start once the options menu is created
        refreshAnimating = refreshMenuItem == null;

        // Expanding the refresh item's action view shows the spinner. When the item does not exist
        // yet, refreshAnimating stays set, so onCreateOptionsMenu starts it later.
        if( refreshMenuItem != null )
            android.support.v4.view.MenuItemCompat.expandActionView( refreshMenuItem );
    }

    private void stopRefreshAnimation()
    {
        // Collapses the spinner if the item exists and always clears the pending flag, so a later
        // menu rebuild will not restart it.
        if( refreshMenuItem != null )
            android.support.v4.view.MenuItemCompat.collapseActionView( refreshMenuItem );

        refreshAnimating = false;
    }
}
