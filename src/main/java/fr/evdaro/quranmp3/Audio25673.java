/*
 * Shows one fixed set of audio tracks as a list with play, pause, previous and next buttons, a
 * seek bar, and shuffle and repeat indicators. Playback itself runs in AudioService: onStart binds
 * to it and registers three broadcast receivers, and onStop undoes both. The playlist is either
 * built straight from resource arrays or loaded and expanded by Audio25673_PlaylistManager. That
 * service answers with broadcasts, and PlaylistManagerReceiver then installs the result as
 * `playlist` and hands it to the service. Shuffle and repeat modes are stored as enum names in the
 * SharedPreferences file named by CLASS_NAME, and list scroll position goes in the activity's own
 * preferences. A context menu on each row offers ringtone setting, sharing, a track-info dialog
 * and cache actions.
 */
package fr.evdaro.quranmp3;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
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
 * A list activity that is also the click listener for the transport buttons and the two mode
 * indicators; onClick dispatches on the view id.
 */
public class Audio25673 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * -1 means the theme index is not resolved yet; onCreate fills it from ActionBarHelper, and
	 * the share text fallback uses it to fetch the title.
	 */
	int themeIndex = -1;
	/**
	 * Added to every list position to get a playlist index; it stays 0 in this class, so row
	 * position and playlist index are the same number.
	 */
	private int listOffset = 0;

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate; KEY_GETTING_TRACK_INFO
     * holds the AudioItem whose details were being fetched when the state was saved.
     */
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SC_POSITION_Y = "TrackInfoScrollY";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";

    /**
     * Ids for the managed dialogs; onCreateDialog builds each one once and onPrepareDialog refills
     * it every time it is shown.
     */
    private static final int DIALOG_ALERT = 0;
    private static final int DIALOG_INFO = 2;
    private static final int DIALOG_GETTING_INFO = 3;

    /**
     * Context menu group ids: the group picks the action in onContextItemSelected, while the menu
     * item id carries the row position the menu was opened on.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_IMMEDIATELY = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_QUEUED = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY_SELECTED = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP_PLAYBACK = 17;
    private static final int CONTEXT_MENU_GROUP_RESET_POSITION = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE_CACHED = 19;

    /**
     * Keys inside the CLASS_NAME preferences file; each stores the name() of a RepeatMode or
     * PlaylistMode constant and is parsed back with valueOf.
     */
    private static final String REPEAT_MODE_PREFS_KEY = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_PREFS_KEY = "PLAYLIST_MODE";

    /**
     * History file name handed to the ShareActionProvider, so share-target ranking is kept per
     * this file.
     */
    private static final String SHARE_HISTORY_FILE_NAME = "share_history.xml";

    /**
     * Used only as the SharedPreferences file name for the shuffle and repeat modes, so every
     * reader and writer of those keys must pass this same string.
     */
    private static final String CLASS_NAME = "fr.evdaro.quranmp3.AudioActivity";
    /**
     * File name sent with the LOAD, SAVE and EXPAND requests so the playlist manager reads and
     * writes the same stored playlist.
     */
    private static final String PLAYLIST_NAME = "Audio25673_playlist.json";
	/**
	 * The activity's own playlist; null until onCreate builds it or PlaylistManagerReceiver
	 * installs a loaded or expanded one, so most users check it first.
	 */
	Playlist playlist;

    /**
     * One Toast is reused so that rapid mode toggles replace the shown text instead of queueing a
     * new toast per tap.
     */
    private Toast toast = null;

    /**
     * Service references are checked for null before use, because binding finishes asynchronously
     * and onDestroy clears audioService.
     */
    AudioService audioService;
    AudioCacheService audioCacheService;

    /**
     * `binding` is set when bindService is requested and `bound` is reset with it in onStop;
     * onStart binds only when neither flag is set, which avoids a second bind while one is
     * pending.
     */
    boolean serviceFlag;
    boolean bound = false;
    private boolean binding = false;

    /**
     * Receivers are created and registered in onStart and unregistered and nulled in onStop; the
     * null checks there prevent registering the same receiver twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Switches that decide which context menu entries are added and whether their handlers act;
     * all start enabled.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;

    /**
     * Main-thread handler used by onPrepareDialog to post result runnables after the current
     * dialog preparation returns.
     */
    private final Handler handler = new Handler();

    /**
     * These instances must be the same objects passed to both bindService and unbindService, so
     * they are created once per activity.
     */
    private ServiceConnection serviceConnection = new AudioServiceConnection2(this);
    private ServiceConnection cacheServiceConnection = new CacheServiceConnection2(this);

    /**
     * Drives blinking of the current-time view while playback is paused; the receivers start and
     * stop it, and onDestroy stops it.
     */
    ProgressTicker progressTicker = new ProgressTicker(new RefreshCallback2(this));

    /**
     * Posted on the seek bar with a one second delay by refreshSeekBar whenever the service
     * reports it is playing.
     */
    Runnable seekBarUpdater = new SeekBarUpdaterRunnable(this);

    /**
     * Set when the framework asks to retain state for a configuration change and cleared at the
     * end of onPause.
     */
    private boolean configChanging;
    /**
     * ListView scroll state from the saved bundle; onResume applies it once and then nulls it so a
     * later resume does not jump back.
     */
    private Parcelable listState;
    /**
     * True when the resource track list needs the playlist manager to expand it; decides the load
     * path in onCreate and whether onStop requests a save.
     */
    private boolean playlistExpandable;

    /**
     * Present only while the refresh action is in the menu; refreshProgressPending remembers a
     * spinner request made before onCreateOptionsMenu ran, and needRefreshAction decides whether
     * the refresh item is kept.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshProgressPending;
    private boolean needRefreshAction;

    /**
     * Track-info dialog state: the inflated view, the loader task, the item being queried and the
     * fetched fields, which are all saved to the bundle so the dialog can be rebuilt after
     * recreation.
     */
    private View trackInfoView;
    TrackInfoTask2 asyncLoader;
    AudioItem trackInfoItem;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    boolean showingTrackInfo;

    /**
     * Mirrors the last text given to setTrackTitle, even when the view is missing, so it can be
     * saved and compared with the no-track placeholder.
     */
    String statusText;
    TextView timeCurrentView;
    private TextView timeTotalView;

    private TextView trackTitleView;
    SeekBar seekBar;

    private ImageView backgroundImage;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private ProgressTask2 progressTask;

    PendingTask pendingTask;

    boolean unusedFlag = false;

    /**
     * Looked up lazily with findViewById; onCreate also attaches this activity as their click
     * listener.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;


    @Override
    public Object onRetainNonConfigurationInstance() {
    	configChanging = true;
    	return super.onRetainNonConfigurationInstance();    	    
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	listState = getListView().onSaveInstanceState();
    	outState.putParcelable("listState", listState);
        // Only a non-null item is stored; onCreate treats its presence as a track-info fetch that
        // was in progress.
        if (trackInfoItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, trackInfoItem);
        }
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is captured only while the info dialog is showing and its view exists;
        // otherwise the key is absent and onCreate reads 0.
        if (showingTrackInfo) {
        	if (trackInfoView != null) {
                final View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(KEY_TRACK_INFO_SC_POSITION_Y, trackInfoScrollY);
                }
        	}
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        // Keeps a spinner request that arrived before the menu existed, so the recreated activity
        // can show it once the menu is built.
        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, refreshProgressPending);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    	listState = savedInstanceState.getParcelable("listState");    	
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index gives an
     * item and the item is not a live stream; each failed check shows a long toast. On success
     * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type, and
     * does the work away from the UI.
     */
    private void setAsSound(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.getTrackType().isLiveStream()) {
                        // typeLabel is evaluated only on the failure paths, where it fills the
                        // type name into the message.
                        CharSequence text = this.getString(R.string.unable_to_set_live_stream, this.typeLabel(type));
                    	Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("fr.evdaro.quranmp3.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("fr.evdaro.quranmp3.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        intent.putExtra("fr.evdaro.quranmp3.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                }
                else {
                	Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }                    
            else {
            	Toast.makeText(this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            CharSequence text = this.getString(R.string.unable_to_set_no_external_storage, this.typeLabel(type));
        	Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }    	
    }

    /**
     * Maps the three RingtoneManager type constants to their labels; any other value throws
     * IllegalArgumentException, so callers must pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String typeLabel(int type) {
    	String ret = "";
    	switch (type) {
    	case RingtoneManager.TYPE_RINGTONE:
    		ret = this.getString(R.string.ringtone);
    		break;
    	case RingtoneManager.TYPE_NOTIFICATION:
    		ret = this.getString(R.string.notification_sound);
    		break;
    	case RingtoneManager.TYPE_ALARM:
    		ret = this.getString(R.string.alarm_sound);
    		break;
    	default:
    		throw new IllegalArgumentException("Invalid type: " + type);
    	}
    	return ret;
    }

    /**
     * Creates the adapter on the first call and rebinds the current playlist on later calls, then
     * restores the scroll position that savePosition wrote. With no saved values both default to
     * 0, so the list opens at the top; a null list view skips the whole update.
     */
    private void updateList(final ListView listView_) {
    	if (listView_ != null) {
            if (this.getListAdapter() == null) {
            	this.setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio25673));
            }
            else {
                final PlaylistAdapter adapter = (PlaylistAdapter) this.getListAdapter();
                if (adapter != null) {
                	adapter.setPlaylist(playlist);
                }
            }

            final SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final int listIndex = prefs.getInt("listIndex", 0);
                final int listTop = prefs.getInt("listTop", 0);
                // Example: if savePosition stored listIndex 12 and listTop -30, row 12 is placed
                // 30 pixels above the top edge, as it was before.
                this.getListView().setSelectionFromTop(listIndex, listTop);
            }
    	}
    }

    /**
     * The default label shares the SEQUENTIAL branch, so any mode other than SHUFFLE shows the
     * shuffle-off icon.
     */
    private void updateShuffleIndicator(final PlaylistMode playlistMode) {
        final ImageView shuffleIndicator = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (playlistMode) {
            default:
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                break;

            case SHUFFLE:
                shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                break;
            }
        }
    }

    /**
     * Applies the mode to the local playlist and to the one attached to the service, which may be
     * a different object; SHUFFLE reorders the local list, and reorders the attached one only when
     * no local playlist exists or the two orders differ. The mode is then persisted and the
     * indicator redrawn, and a toast is shown only when msg is non-empty, so menu-driven calls
     * pass null.
     */
    private void setPlaylistMode(PlaylistMode mode, String msg) {
        if (playlist != null) {
            playlist.setPlaylistMode(mode);
            if (mode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        final Playlist attachedPlaylist = audioService != null? audioService.getPlaylist() : null;
        if (attachedPlaylist != null) {
            attachedPlaylist.setPlaylistMode(mode);
            if (mode == PlaylistMode.SHUFFLE) {
            	if (playlist != null) {
            		if (!attachedPlaylist.hasSameOrder(playlist)) {
                        attachedPlaylist.shuffle();
            		}
            	}
            	else {
                    attachedPlaylist.shuffle();
            	}
            }
        }

        this.updateShuffleIndicator(mode);

        // commit writes synchronously, so an immediate getPlaylistMode, as in the indicator
        // toggle, already sees the new value.
        final SharedPreferences prefs = this.getSharedPreferences(CLASS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_PREFS_KEY, mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            this.showToast(msg);
        }
    }

    /**
     * OFF and any unexpected value share the repeat-off icon.
     */
    private void updateRepeatIndicator(final RepeatMode repeatMode) {
        final ImageView repeatIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                break;
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                break;
            case OFF:
            default:
                repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                break;
            }
        }

    }

    /**
     * Persistence works as in setPlaylistMode: the enum name is committed under
     * REPEAT_MODE_PREFS_KEY, where getRepeatMode and onPrepareOptionsMenu read it.
     */
    private void setRepeatMode(RepeatMode mode, String msg) {
        /*
         * Apply the repeat mode both to the playlist managed by the service
         * and to the most recent playlist received from the PlaylistManager.
         */
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }
        this.updateRepeatIndicator(mode);

        final SharedPreferences prefs = this.getSharedPreferences(CLASS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREFS_KEY, mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            this.showToast(msg);
        }	
    }

    /**
     * Empty or null messages are ignored; otherwise the shared toast gets its text replaced and is
     * shown again.
     */
    private void showToast(final String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }    
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the caller passes true and
     * this activity's playlist is the one the service holds; a false argument or a foreign
     * playlist shows play.
     */
    private void updatePlayPauseButtons(final boolean useAttachedPlaylist) {
    	boolean useOnState = useAttachedPlaylist && isPlayingPlaylist();
        if (playButton == null) {
        	playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (useOnState) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);			
        }
        if (pauseButton != null) {
            if (useOnState) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }					
    }

    /**
     * Moves the local cursor to the index, attaches this playlist to the service and sends the
     * play action carrying TRACK_INDEX. For example, tapping row 3 with listOffset 0 sets current
     * index 3 and sends TRACK_INDEX 3. Nothing is sent while audioService is null, but the local
     * index has already changed.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The adapter position is used as a playlist index, which holds because the adapter is
        // built on the same playlist.
        final AudioItem item = (AudioItem)getListAdapter().getItem(index);
        if (item != null) {
            if (audioService != null) {
            	audioService.setPlaylist(playlist);
                audioService.update();
                audioService.setAutoPlay(false);

                // startService keeps the service running independently of this activity's binding,
                // so playback survives onStop's unbind.
                Intent serviceIntent = new Intent(audioService.getPlayAction());
                serviceIntent.putExtra("fr.evdaro.quranmp3.extra.TRACK_INDEX", index);
            	this.startService(serviceIntent);
            	// Nulling the cached title view makes refreshSeekBar look it up again and load the
            	// now-playing title into it.
            	trackTitleView = null;
        		if (!bound) {
                    binding = true;
                	bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    			}
        		else {
        			refreshSeekBar();
        		}
            }
        }
    }

	/**
	 * Called with the newly received playlist, which the receivers have already stored in
	 * activity.playlist. When the service holds another playlist with the same identity, its
	 * current position is carried over; then the source takes the service's player state and
	 * replaces the service's playlist. When the service has no playlist, the source is attached as
	 * it is.
	 */
	static void applyPlaylist(final Audio25673 activity, final Playlist sourcePlaylist) {
        if (activity.audioService != null && sourcePlaylist != null) {
    		// Get the currently attached playlist.
            final Playlist oldPlaylist = activity.audioService.getPlaylist();
            if (oldPlaylist != null) {
            	Playlist.checkState();
            	// Don't try to move old playlist onto itself.
            	if (!oldPlaylist.isIdentical(activity.playlist)) {
            		// Leave the service untouched unless both playlists match.
            		if (!oldPlaylist.isSamePlaylist(sourcePlaylist)) {
            			return;
            		}
        			// The old index is kept only if it still points at the track the service is
        			// playing; otherwise the current track is found in the source by item, then by
        			// URI. Example: old index 5 but the service is playing the item at source
        			// position 7, so indexOK is false and the source cursor becomes 7.
        			int index = oldPlaylist.getCurrentIndex();
        			boolean hasIndex = (index != -1);
        			boolean indexOK = false;
        			if (hasIndex) {
            			final AudioItem indexedTrack = oldPlaylist.getItem(index);
            			final AudioItem currentTrack = activity.audioService.getCurrentItem();
            			indexOK = AudioItem.isSameTrack(indexedTrack, currentTrack);
        			}
        			if (!hasIndex || !indexOK) {
            			final AudioItem currentTrack = activity.audioService.getCurrentItem();
            			index = -1;
            			if (currentTrack != null) {
                			index = sourcePlaylist.indexOf(currentTrack);
                			if (index == -1) {
                    			index = sourcePlaylist.indexOfUri(currentTrack.getUri());
                			}                    				
            			}
        			}
        			// An index of -1 from a failed lookup is rejected here, leaving the source
        			// cursor unchanged.
        			if (sourcePlaylist.isValidIndex(index)) {
        				sourcePlaylist.setCurrentIndex(index);
        			}                			
            	}

            	sourcePlaylist.setPlayerState(activity.audioService.getState());
            }
        	// Activate the new or merged playlist.
            activity.audioService.setPlaylist(sourcePlaylist);
            activity.audioService.update();
        	
        }    			
	}

	/**
	 * Sends an EXPAND request with an empty playlist that carries the current modes, together with
	 * the resource array ids, the file name and a save-after flag. The manager answers with
	 * PLAYLIST_EXPANDED or ERROR, and PlaylistManagerReceiver hides the spinner shown here. If the
	 * builder returns null, a toast appears and the list is refreshed with whatever playlist is
	 * present.
	 */
	final void expandPlaylist() {
		// Create an intent, and use it to start PlaylistManager.
        Intent intent = new Intent("fr.evdaro.quranmp3.Audio25673.PlaylistManager.action.EXPAND", null, this, Audio25673_PlaylistManager.class);

		Playlist newPlaylist = new PlaylistBuilder(this)
        .setName("Audio25673/playlist_247539_62321_25673")
        .setExpandMode(ExpandMode.AUTOMATIC)
        .setPlaylistMode(this.getPlaylistMode())
        .setRepeatMode(this.getRepeatMode())
        .setOwner(this.getClass().getName())
        .build();

		if (newPlaylist != null) {
        	intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST", newPlaylist);
	        intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio25673_track_files);
	        intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio25673_track_titles);
	        intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio25673_track_descriptions);
	        intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio25673_track_types);       
	        intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
	        intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

	        /*
	         * Send intent to PlaylistManager. It will broadcast an intent
	         * when expansion has completed, or when an error occurs.
	         */
			this.startService(intent);
			this.showRefreshProgress();
		}
		else {
			Toast.makeText(this, "Unable to expand playlist.", Toast.LENGTH_LONG).show();
	        this.updateList(this.getListView());
		}
	}

	/**
	 * The preference is read first with OFF as the default; valueOf throws
	 * IllegalArgumentException if the stored text is not a RepeatMode name. The playlist, service
	 * or OFF fallback is reached only when no preferences object is returned.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		final SharedPreferences prefs = this.getSharedPreferences(CLASS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			repeatMode = RepeatMode.valueOf(prefs.getString(REPEAT_MODE_PREFS_KEY, RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.getRepeatMode();
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Stores the first visible row and the pixel offset of its top edge, 0 when the list has no
	 * children, plus the player state and current index. Runs in onPause and before a manual
	 * refresh, so updateList can restore the same scroll after the playlist is replaced.
	 */
	private void savePosition() {	
		// Index of the first visible row in the ListView.
        final int index = getListView().getFirstVisiblePosition();

        // Offset in pixels from the top of the ListView to the first visible row.
        View v = getListView().getChildAt(0);
        final int top = (v == null)? 0 : v.getTop();

        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
            	editor.putInt("listIndex", index);
            	editor.putInt("listTop", top);
                if (playlist != null) {
                	editor.putString("playerState", playlist.getPlayerState().name());
                	editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
            	editor.commit();
            }
        }
	}

	/**
	 * Same lookup as getRepeatMode: the stored name is parsed with SEQUENTIAL as default, and the
	 * fallbacks apply only without a preferences object.
	 */
	final PlaylistMode getPlaylistMode() {
		PlaylistMode playlistMode = null;
		final SharedPreferences prefs = this.getSharedPreferences(CLASS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			playlistMode = PlaylistMode.valueOf(prefs.getString(PLAYLIST_MODE_PREFS_KEY, PlaylistMode.SEQUENTIAL.name()));
		}
		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.getPlaylistMode();
			}
			else if (audioService != null) {
				playlistMode = audioService.getPlaylistMode();
			}
			else {
				playlistMode = PlaylistMode.SEQUENTIAL;
			}
		}
		return playlistMode;
	}

	/**
	 * Chooses the share text in priority order: the service's now-playing title, skipped when it
	 * equals the no-track placeholder, plus the URI when the item allows sharing it; else the
	 * local current item through buildNowPlayingText; else "listening to" plus the action bar
	 * title. The result is a plain-text ACTION_SEND intent.
	 */
	private Intent buildShareIntent() {
		Intent intent = null;
        String nowPlayingText = "";
        if (audioService != null && audioService.hasCurrentTrack()) {
	        final String trackTitle = audioService.getNowPlayingTitle();
	        if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
	            nowPlayingText = this.getString(R.string.listening_to) + " " + trackTitle;
	        }	        
            final AudioItem item = audioService.getCurrentItem();
            if (item != null) {
	            if (item.isUriShared()) {
	                if (nowPlayingText.length() > 0) {
	                    nowPlayingText += " ";
	                }
                nowPlayingText += item.getUri();
	            }
            }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
        	nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());        		
        }
        // Covers a current track with an empty or placeholder title and an unshared URI, which
        // leaves the text empty.
        if (nowPlayingText.length() == 0) {
        	String titleStr = ActionBarHelper.getTitle(this, this.themeIndex); 
        	nowPlayingText = this.getString(R.string.listening_to) + " " + titleStr;
        }
        intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
        return intent;
	}

    /**
     * Until onCreateOptionsMenu has stored the refresh item there is nothing to show the spinner
     * in, so the request is remembered and replayed when the menu is built.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshProgressPending = false;
        }
        else {
            refreshProgressPending = true;
        }
    }

    /**
     * Clears the pending flag even without a menu item, so a later menu build does not show a
     * spinner for a finished expansion.
     */
    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        refreshProgressPending = false;
	}

    /**
     * True only when the service is bound and holds the same playlist as this activity; UI updates
     * from the service are gated on it.
     */
    final boolean isPlayingPlaylist() {
    	return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Builds "listening to <title>", then adds a parenthesised list of the non-empty album, artist
     * and year joined by ", ", then the URI if the item shares it. Example: title T, no album,
     * artist A, year Y gives "listening to T (A, Y)". Without a title the text is "listening to
     * <uri>", or empty when the URI is empty too.
     */
    private String buildNowPlayingText(final AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            final String listeningTo = getString(R.string.listening_to);
            final String title = item.getTitle();
            if (title != null && title.length() > 0) {
            	nowPlayingText = listeningTo + " " + title;
                final String album = item.getAlbum();
                final String artist = item.getArtist();
                final String year = item.getYear();
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                	nowPlayingText += " (";
                    if (hasAlbum) {
                    	nowPlayingText += album;
                        if (hasArtist) {
                        	nowPlayingText += ", " + artist;
                        }
                        if (hasYear) {
                        	nowPlayingText += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                    	nowPlayingText += artist;
                        if (hasYear) {
                        	nowPlayingText += ", " + year;
                        }
                    }
                    else if (hasYear) {
                    	nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }
                if (item.isUriShared()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.getUri();
                }
            }
            else {
                final String url = item.getUri();
                if (url != null && url.length() > 0) {
                	nowPlayingText = listeningTo + " " + item.getUri();
                }		
            }
        }
        return nowPlayingText;
	}

	/**
	 * Asks the playlist manager to write the local playlist to PLAYLIST_NAME; the PLAYLIST_SAVED
	 * reply causes no UI change.
	 */
	final void requestSave() {
		Intent intent = new Intent("fr.evdaro.quranmp3.Audio25673.PlaylistManager.action.SAVE", null, this, Audio25673_PlaylistManager.class);
		intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
		intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST", playlist);
		this.startService(intent);
	}
	
    /**
     * statusText is updated before the view lookup so the saved state and the Stopped checks see
     * the text even when the view is absent.
     */
    final void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);			
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }        
    }

    /**
     * The seek bar is looked up on each call because onStop drops the reference. It is enabled
     * only for this activity's playlist; position or duration of -1 show 0:00, and the periodic
     * updater is queued only while the service reports playing.
     */
    final void refreshSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is filled only when the cached view is missing, which playTrack
                    // and onStop force by nulling it.
                    if (trackTitleView == null) {
                        this.setTrackTitle(audioService.getNowPlayingTitle());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                    	seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.format(position));
                    }
                    else {
                    	seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTimeTotal(TimeFormatter.format(duration));
                    }
                    else {
                        setTimeTotal("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                }
                else {
                	seekBar.setProgress(0);
                }
                // A new listener is attached on each refresh, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBarListener2(this));
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
	}

    private boolean realFileExists(String url) {
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getCachedFilePath(url)).exists();
    }

	/**
	 * The share intent is built when the menu is created, so the provider offers the text for the
	 * track current at that moment. The refresh item is kept only when the playlist needs
	 * expanding, and a spinner requested earlier is shown now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            final MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                final ShareActionProvider shareActionProvider = (ShareActionProvider)shareMenuItem.getActionProvider();
                shareActionProvider.setShareHistoryFileName(SHARE_HISTORY_FILE_NAME);
                final Intent shareIntent = buildShareIntent();
                shareActionProvider.setShareIntent(shareIntent);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        inflater.inflate(R.menu.default_options_menu, menu);
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending) {
            	showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.stop:
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction());
            	this.startService(serviceIntent);
            }
            handled = true;
            break;
        case R.id.refresh:
        	this.savePosition();
        	this.expandPlaylist();
            handled = true;
            break;
        case R.id.share:
        	this.startActivity(buildShareIntent());
            handled = true;
            break;
        case R.id.shuffle_mode_on:
            this.setPlaylistMode(PlaylistMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            this.setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                this.setRepeatMode(RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                this.setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.goto_current_track:
        	if (playlist != null) {
                AudioService currentService = audioService;
        	}
        	Toast.makeText(this, R.string.no_current_track_available, Toast.LENGTH_LONG).show();
            handled = true;
            break;        
        }
        if (!handled) {
        	handled = ActionBarHelper.handleOptionsItem(this, item);
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.update();

                    final Intent intent = new Intent(audioService.getPlayAction());
                    intent.putExtra("fr.evdaro.quranmp3.extra.TRACK_INDEX", playlist != null? playlist.getCurrentIndex() : 0);
                    intent.putExtra("fr.evdaro.quranmp3.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    final Intent intent = new Intent(audioService.getPrevAction());
                	startService(intent);
                }
                else if (playlist != null) {
                	playlist.previous();
                    final BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    final Intent intent = new Intent(audioService.getNextAction());
                	startService(intent);
                }
                else if (playlist != null) {
                    playlist.next(AdvanceMode.MANUAL);
                    final BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle_box) {
                // The current mode is read back from preferences, so each tap flips the stored
                // value rather than a value cached in the view.
                if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
                    this.setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
                }
                else {
                    this.setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
                }
            }
            else if (id == R.id.indicator_repeat_box) {
            	RepeatMode nextMode = getRepeatMode();
            	String msg = null;
                switch (nextMode) {
                case OFF:
                	nextMode = RepeatMode.ONE_TRACK;
                	msg = "Repeating current song.";
                    break;
                case ONE_TRACK:
                	nextMode = RepeatMode.ALL_TRACKS;
                	msg = "Repeating all songs.";
                	break;
                case ALL_TRACKS:
                	nextMode = RepeatMode.OFF;
                	msg = "Repeat is off.";
                	break;
                }
                setRepeatMode(nextMode, msg);
            }
        }
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        int index = listOffset + position;
        if (index >= 0) {
            playTrack(index);
        }
        super.onListItemClick(list, view, position, id);
    }

    @Override
    public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        int position = info.position + listOffset;

        if (playlist != null && playlist.isValidIndex(position)) {
        	AudioItem item = playlist.getItem(position);
        	if (item != null) {
        		menu.setHeaderTitle(item.getTitle());
        		menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, info.position, 0, R.string.audio_context_menu_track_info);
        	}
        	else {
        		menu.setHeaderTitle(R.string.audio_context_menu_title);        		
        	}
        	if (ringtoneEnabled) {
                menu.add(CONTEXT_MENU_GROUP_RINGTONE, info.position, 0, R.string.audio_context_menu_ringtone);
        	}
        	if (notificationEnabled) {
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, info.position, 0, R.string.audio_context_menu_notification_sound);
        	}
        	if (alarmEnabled) {
                menu.add(CONTEXT_MENU_GROUP_ALARM, info.position, 0, R.string.audio_context_menu_alarm_sound);
        	}
        	if (shareEnabled) {
        		menu.add(CONTEXT_MENU_GROUP_SHARE, info.position, 0, R.string.audio_context_menu_share);
        	}
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled = false;
        final int selectedItem = item.getItemId();
        if (selectedItem != -1) {
            final int index = listOffset + selectedItem;
            final int menuGroup = item.getGroupId();
            switch (menuGroup) {
            case CONTEXT_MENU_GROUP_RINGTONE:
            	if (ringtoneEnabled) {
                    this.setAsSound(index, RingtoneManager.TYPE_RINGTONE);
            	}
                handled = true;
                break;
            case CONTEXT_MENU_GROUP_NOTIFICATION:
            	if (notificationEnabled) {
                    this.setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
            	}
                handled = true;
                break;
            case CONTEXT_MENU_GROUP_ALARM:
            	if (alarmEnabled) {
                    this.setAsSound(index, RingtoneManager.TYPE_ALARM);
            	}
                handled = true;
                break;
            case CONTEXT_MENU_GROUP_SHARE:
            	if (shareEnabled) {
                	Intent intent = null;
                	if (playlist != null) {
                		AudioItem audioItem = playlist.getItem(index);
                		if (audioItem != null) {
                			String nowPlayingText = buildNowPlayingText(audioItem);
                            if (nowPlayingText.length() == 0) {
                            	String titleStr = ActionBarHelper.getTitle(this, this.themeIndex); 
                            	nowPlayingText = this.getString(R.string.listening_to) + " " + titleStr;
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                		}
                		else {
                        	Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();                    			
                		}
                	}
                	else {
                    	Toast.makeText(this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG).show();                			
                	}
                	if (intent != null) {
                    	this.startActivity(intent);                				
                	}
            	}
                handled = true;
                break;
            case CONTEXT_MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
            		AudioItem audioItem = playlist.getItem(index);
            		if (audioItem != null) {
                        audioItem.getTrackType().isLiveStream();
                    	// Only the item is stored here; onPrepareDialog for DIALOG_GETTING_INFO
                    	// picks it up and starts the matching loader.
                    	trackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_INFO);
            		}
                }
                handled = true;
            	break;
            case CONTEXT_MENU_GROUP_DOWNLOAD_IMMEDIATELY:
                if (playlist != null) {
            		AudioItem audioItem = playlist.getItem(index);
            		// Only remote, non-live items are downloaded; the second download argument is
            		// true here and false in the queued case, matching the AUTOPLAY extra sent on
            		// the intent path.
            		if (audioItem != null && audioItem.isRemote() && !audioItem.getTrackType().isLiveStream()) {
            			if (audioCacheService != null) {
            				audioCacheService.download(audioItem.getUri(), false, true);
            			}
            			else {
                			Intent intent = new Intent("fr.evdaro.quranmp3.AudioCache.action.DOWNLOAD");
                			intent.setPackage(getPackageName());
                			intent.putExtra("fr.evdaro.quranmp3.extra.FROM_URI", audioItem.getUri());
                			intent.putExtra("fr.evdaro.quranmp3.extra.AUTOPLAY", true);
                			this.startService(intent);
            			}
            		}
                }
                handled = true;
                break;
            case CONTEXT_MENU_GROUP_DOWNLOAD_QUEUED:
                if (playlist != null) {
            		AudioItem audioItem = playlist.getItem(index);
            		if (audioItem != null && audioItem.isRemote() && !audioItem.getTrackType().isLiveStream()) {
            			if (audioCacheService != null) {
            				audioCacheService.download(audioItem.getUri(), false, false);
            			}
            			else {
                			Intent intent = new Intent("fr.evdaro.quranmp3.AudioCache.action.DOWNLOAD");
                			intent.setPackage(getPackageName());
                			intent.putExtra("fr.evdaro.quranmp3.extra.FROM_URI", audioItem.getUri());
                			intent.putExtra("fr.evdaro.quranmp3.extra.AUTOPLAY", false);
                			this.startService(intent);
            			}
            		}
                }
                handled = true;
            	break;
            case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
            	if (playlist != null && audioCacheService != null) {
            		AudioItem audioItem = playlist.getItem(index);
            		if (audioItem != null) {
                		audioCacheService.cancelDownload(audioItem.getUri());
            		}
            	}
                handled = true;
            	break;
            case CONTEXT_MENU_GROUP_PLAY:
            	playTrack(index);
                handled = true;
            	break;
            case CONTEXT_MENU_GROUP_PLAY_SELECTED:
            	playTrack(index);
                handled = true;
            	break;
            case CONTEXT_MENU_GROUP_PAUSE:
            	if (audioService != null && playlist != null) {        			
                	boolean playing = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                	if (playing) {
                        audioService.update();
                    	audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(audioService.getPauseAction());
                    	this.startService(serviceIntent);				
            		}
            	}
                handled = true;
            	break;
            case CONTEXT_MENU_GROUP_STOP_PLAYBACK:
            	if (audioService != null && playlist != null) {        			
                	boolean playing = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                	if (playing) {
                        audioService.update();
                    	audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(audioService.getStopAction());
                    	this.startService(serviceIntent);				
            		}
            	}
                handled = true;
            	break;
            case CONTEXT_MENU_GROUP_RESET_POSITION:
            	// Resetting the playing track seeks the service to 0 and clears the cached
            	// position; for any other row only the cached position is cleared, which needs the
            	// cache service. The adapter is refreshed only if something changed.
            	if (audioService != null && playlist != null) {
            		boolean changed = false;
                	boolean playing = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                	if (playing) {
                        audioService.update();
                    	audioService.setAutoPlay(false);
                    	audioService.seekTo(0);
                    	if (audioCacheService != null) {
                    		audioCacheService.setPosition(playlist.getItemKey(index), 0);
                    	}
                    	changed = true;
                	}
                	else if (audioCacheService != null) {
                		audioCacheService.setPosition(playlist.getItemKey(index), 0);
                		changed = true;
                	}
                	if (changed) {
                        final BaseAdapter adapter = (BaseAdapter)getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                	}
            	}
                handled = true;
            	break;
            case CONTEXT_MENU_GROUP_DELETE_CACHED:
            	if (playlist != null) {
            		AudioItem audioItem = playlist.getItem(index);
            		if (audioItem != null) {
            			if (audioCacheService != null) {
            				audioCacheService.deleteCached(audioItem.getUri());
            			}
            			else {
                			Intent intent = new Intent("fr.evdaro.quranmp3.AudioCache.action.DELETE");
                			intent.setPackage(getPackageName());
                			intent.putExtra("fr.evdaro.quranmp3.extra.FROM_URI", audioItem.getUri());
                			this.startService(intent);
            			}
            		}
            	}
                handled = true;
            	break;
        	default:
        		break;
            }
        }
        return handled || super.onContextItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        AlertDialog.Builder builder;
        switch(id) {
        case DIALOG_ALERT:
            dialog = DialogFactory.create(this);
        	break;        
        case DIALOG_INFO:
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(R.string.ok, new OkClickListener2(this))
            .setOnCancelListener(new InfoCancelListener2(this));
            dialog = builder.create();
            break;
        case DIALOG_GETTING_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new ProgressCancelListener2(this));
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        String str = "";
        switch(id) {
        case DIALOG_INFO:
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                View headingView;
                View lineView;
                TextView valueView;

                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    }
                    else {
                    	str = this.getString(R.string.no_title);
                        textView.setText(str);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                valueView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(trackInfoArtist);
                        valueView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }            	
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                valueView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(trackInfoAlbum);
                        valueView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                valueView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(trackInfoYear);
                        valueView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                valueView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(trackInfoShoutcast);
                        valueView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                valueView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(trackInfoDescription);
                        valueView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout has measured the newly set
                        // description text.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new ScrollToBottomRunnable(this, scrollView));
                        }
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }            	
                }
            }                 
            break;
        case DIALOG_GETTING_INFO: {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // Live streams go to LiveInfoTask, assets to AssetInfoTask and other items to
                // UrlTrackInfoTask. Each task is stored in asyncLoader so onDestroy can cancel it.
                if (item.getTrackType().isLiveStream()) {
                    trackInfoItem = item;
                    final TrackInfoCallback2 callback =
                      new TrackInfoCallback2(this, item);
                    LiveInfoTask task = new LiveInfoTask(callback);
                    asyncLoader = task;
                    task.execute(new String[] { item.getUri() });
                }
                else {
                    trackInfoItem = item;
                    final TrackInfoListener listener = new TrackInfoListener(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        asyncLoader = task;
                        try {
                            String fromUri = item.getUri();
                            String folderPath = playlist != null ? playlist.getFolder() : null;
                            // The asset path is the playlist folder plus "/" plus the item URI, or
                            // the URI alone when the folder is null or empty; example: folder
                            // "audio" and URI "t1.mp3" open "audio/t1.mp3".
                            String filePath = folderPath != null && !"".equals(folderPath) ? folderPath + "/" + fromUri : fromUri;
                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(filePath) });
                        }
                        catch (IOException e) {
                            // If the asset cannot be opened, the loader and item are cleared and
                            // the result runnable is posted so the flow still finishes, just
                            // without loaded details.
                            e.printStackTrace();
                            asyncLoader = null;
                        	trackInfoItem = null;
                    		if (handler != null) {
                            	handler.post(new ShowTrackInfoRunnable(this, item));    		
                    		}
                        }
                    }
                    else {
                        UrlTrackInfoTask task = new UrlTrackInfoTask(listener);
                        asyncLoader = task;
                        task.execute(new String[] { item.getUri() });
                    }
                }
            }
        	else if (handler != null) {
        		handler.post(new ShowNoTrackRunnable(this));
        	}
    		break;
        }
        default:
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            final SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null) {
                final PlaylistMode playlistMode = getPlaylistMode();
                final int modeMenuId = playlistMode == PlaylistMode.SEQUENTIAL ?
                                            R.id.shuffle_mode_off :
                                            R.id.shuffle_mode_on;
                final MenuItem item = shuffleSubMenu.findItem(modeMenuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }                
        }

        final MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            final SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null) {
                final RepeatMode repeatMode = getRepeatMode();
                int id = 0;
                switch (repeatMode) {
                // default shares the OFF case, so an unexpected mode checks the repeat-off entry.
                default:
                case OFF:
                    id = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                }
                MenuItem item = repeatSubMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

	@Override
	protected void onUserLeaveHint() {
	    AudioService saveService = audioService;
	}

	/**
	 * Both time views are looked up on first use and then reused; a missing view makes the update
	 * a no-op.
	 */
	private void setTimeTotal(String timeTotal) {
		if (timeTotalView == null) {
			timeTotalView = (TextView)findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(timeTotal);
		}
	}

	private void setTimeCurrent(String timeCurrent) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(timeCurrent);
		}
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        LifecycleHelper.onBackPressed(this);
        super.onBackPressed();
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// Sets up the views and listeners, restores saved state, then picks one of three playlist
    	// paths: request a cached load, build the playlist from resources, or wait for a manager
    	// that is already running.
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        
        final ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the ids from their own layout, which
            // the findViewById calls below rely on.
            musicControlsStub.setInflatedId(-1);
            final View musicControls = musicControlsStub.inflate();
            if (musicControls == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        
        final View shuffleIndicatorBox = findViewById(R.id.indicator_shuffle_box);    
        if (shuffleIndicatorBox != null) {
            shuffleIndicatorBox.setOnClickListener(this);
        }
        final View repeatIndicatorBox = findViewById(R.id.indicator_repeat_box);	 
        if (repeatIndicatorBox != null) {
            repeatIndicatorBox.setOnClickListener(this);
        }

        if (this.themeIndex == -1) {
            this.themeIndex = ActionBarHelper.getThemeIndex(this);			
        }

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActionBarHelper.setDisplayHomeAsUp(actionBar, false);
            ActionBarHelper.applyTheme(actionBar, this.themeIndex);			
        }

        ListView listView = getListView();
        this.registerForContextMenu(listView);

        backgroundImage = (ImageView)findViewById(R.id.background_image);
        if (backgroundImage != null) {
            backgroundImage.setImageResource(R.drawable.audio25673_background_image);
        }
        final View frosting = findViewById(R.id.background_frosting);
        if (frosting != null) {
            frosting.setBackgroundColor(0x7f333333);
        }

        // hasInfoDialog becomes true when the info dialog was showing or a fetch was in progress
        // when the state was saved.
        boolean hasInfoDialog = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            hasInfoDialog = showingTrackInfo;
            trackInfoItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                hasInfoDialog = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SC_POSITION_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // The restored status text goes back into the title view right away, before any
            // service broadcast arrives.
            if (statusText != null) {
                this.setTrackTitle(statusText);
            }
            refreshProgressPending = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }
	    // When no playlist manager is running, an expandable playlist is requested with LOAD and a
	    // maximum cache age. The age is 0 while an info dialog is being restored. The one-day
	    // value, 86,400,000, is computed in int arithmetic and fits before it is widened to long.
	    if (!Audio25673_PlaylistManager.isRunning(this)) {
	        playlistExpandable = Playlist.isExpandable(this, R.array.Audio25673_track_types, R.array.Audio25673_track_files);
	        if (playlistExpandable) {
	            needRefreshAction = true;
	        	long maxCachedAgeMilliseconds = 0;
	    	    if (!showingTrackInfo && !hasInfoDialog) {
		        	// One day in milliseconds.
		        	maxCachedAgeMilliseconds = 1000 * 60 * 60 * 24;
	    	    }
		        Intent intent = new Intent("fr.evdaro.quranmp3.Audio25673.PlaylistManager.action.LOAD", null, this, Audio25673_PlaylistManager.class);
		        intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
		        intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCachedAgeMilliseconds);
		        this.startService(intent);
	        }
	        else {
	            // A non-expandable playlist is built directly from the four resource arrays with
	            // the persisted modes and shown at once, so no manager round trip is needed.
	            playlist = new PlaylistBuilder(this)
	            .setName("Audio25673/playlist_247539_62321_25673")
	            .setTrackResources(this, R.array.Audio25673_track_files, R.array.Audio25673_track_titles, R.array.Audio25673_track_descriptions, R.array.Audio25673_track_types)
	            .setExpandMode(ExpandMode.AUTOMATIC)
	            .setPlaylistMode(this.getPlaylistMode())
	            .setRepeatMode(this.getRepeatMode())
	            .setOwner(this.getClass().getName())
	            .build();

	            this.updateList(listView);			
	        }
	    }
	    else {
	    	// With a manager already running, expandability is recomputed only on a fresh start,
	    	// because a restored bundle already carries the saved flags. A spinner is shown if an
	    	// expansion is under way.
	    	if (savedInstanceState == null) {
	            playlistExpandable = Playlist.isExpandable(this, R.array.Audio25673_track_types, R.array.Audio25673_track_files);
	            if (playlistExpandable) {
	                needRefreshAction = true;
	            }
	    	}
            boolean expanding = Audio25673_PlaylistManager.isExpanding(this);
            if (expanding) {
            	this.showRefreshProgress();
            }
	    }

	    // Let the volume keys control the music stream.
    	setVolumeControlStream(AudioManager.STREAM_MUSIC);
    	
        LifecycleHelper.onCreate(this);
    	
    	ActivityHelper.init(this);
    }

    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	AudioService stopService = audioService;
    	if (asyncLoader != null) {
    		asyncLoader.cancel(true);
    		asyncLoader = null;
    	}
		trackInfoItem = null;

    	audioService = null;
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
        if (progressTicker != null) progressTicker.stopBlinking();
    }

    @Override
    protected void onStart() {
    	super.onStart();
        LifecycleHelper.onStart();

    	ActionBar actionBar = getSupportActionBar();
    	ActionBarHelper.updateTheme(actionBar, this.themeIndex);
    	
    	playerType = PodcastPreferences.getPlayerType(this);

    	if (!bound && !binding) {
            binding = true;
            Intent actionIntent = new Intent("fr.evdaro.quranmp3.audio.action.START");
            actionIntent.setPackage(getPackageName());
            actionIntent.putExtra("fr.evdaro.quranmp3.extra.PLAYER_TYPE", 0);
        	bindService(actionIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            final IntentFilter intentFilter =
                new IntentFilter("fr.evdaro.quranmp3.broadcast.STATE_CHANGED");
            intentFilter.addAction("fr.evdaro.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("fr.evdaro.quranmp3.broadcast.POSITION_CHANGED");
            intentFilter.addAction("fr.evdaro.quranmp3.broadcast.TRACK_CHANGED");
            intentFilter.addAction("fr.evdaro.quranmp3.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);        
            audioServiceReceiver = new AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                this.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        
        if (setRingtoneReceiver == null) {
            final IntentFilter intentFilter =
                new IntentFilter("fr.evdaro.quranmp3.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("fr.evdaro.quranmp3.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);	      
            setRingtoneReceiver = new SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
            	this.registerReceiver(setRingtoneReceiver, intentFilter);
            }	    	
	    }

        if (playlistManagerReceiver == null) {
            final IntentFilter intentFilter =
            new IntentFilter("fr.evdaro.quranmp3.Audio25673.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("fr.evdaro.quranmp3.Audio25673.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("fr.evdaro.quranmp3.Audio25673.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("fr.evdaro.quranmp3.Audio25673.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("fr.evdaro.quranmp3.Audio25673.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);	      
            playlistManagerReceiver = new PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
            	this.registerReceiver(playlistManagerReceiver, intentFilter);
            }
    	}

        refreshSeekBar();

    }

    @Override
    protected void onResume() {
        super.onResume();

    	if (listState != null) {
        	getListView().onRestoreInstanceState(listState);
        	listState = null;
        }

        LifecycleHelper.onResume(this);
    }


    @Override
    protected void onPause() {
    	super.onPause();

    	this.savePosition();

        LifecycleHelper.pauseSession();
        LifecycleHelper.onPause();
    	
    	configChanging = false;
    }


    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
        	boolean savedByPlaylistManager = Audio25673_PlaylistManager.isSaving(this);
        	if (!savedByPlaylistManager) {
                requestSave();
        	}
        }
        
        if (progressTask != null) {
        	progressTask.cancel(true);
        	progressTask = null;
        }

        if (bound) {
            unbindService(serviceConnection);
            bound = false;
            binding = false;
        }

        if (audioServiceReceiver != null) {
            this.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            this.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            this.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();

        LifecycleHelper.onStop();
    }


    /**
     * Turns audio service broadcasts into UI updates, but drops every broadcast unless this
     * activity's playlist is the one the service holds.
     */
    public static class AudioServiceReceiver extends BroadcastReceiver {
    	final Audio25673 activity;
        
        public AudioServiceReceiver(Audio25673 activity) {
        	this.activity = activity;
        }
        
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!activity.isPlayingPlaylist()) {
            	return;
            }
            
            if ("fr.evdaro.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must hold a PlayerState constant name; a missing or unknown
                // value makes valueOf below throw.
                final String state = intent.getStringExtra("fr.evdaro.quranmp3.extra.STATE");
                intent.getIntExtra("fr.evdaro.quranmp3.extra.PLAYER_TYPE", 0);
            	switch (PlayerState.valueOf(state)) {
            	// Preparing shows the new title and the pause button and resets the time to 0:00.
            	// Playing re-syncs the whole seek bar. Paused shows the play button and starts
            	// blinking the time. Stopped resets the bar and clears the title unless it is
            	// already the no-track placeholder.
            	case Preparing:
                    if (activity.audioService != null) {
                        activity.setTrackTitle(activity.audioService.getNowPlayingTitle());
                    }
                    activity.updatePlayPauseButtons(true);
                    if (activity.timeCurrentView != null && activity.progressTicker != null) {
                        activity.progressTicker.stopBlinking();
                        activity.timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    if (activity.seekBar != null) {
                    	activity.seekBar.setProgress(0);
                    }
                    activity.setTimeCurrent("0:00");
                    break;
            	case Playing:
                    activity.refreshSeekBar();
                    activity.updatePlayPauseButtons(true);
                    if (activity.timeCurrentView != null && activity.progressTicker != null) {
                        activity.progressTicker.stopBlinking();
                        activity.timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    break;
            	case Paused:
                    activity.updatePlayPauseButtons(false);
                    if (activity.progressTicker != null) {
                        activity.progressTicker.startBlinking();
                    }				
                    break;
            	case Stopped:
                    if (activity.seekBar == null) {
                        activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
                    }
                    if (activity.seekBar != null) {
                        activity.seekBar.setProgress(0);
                    }
                    activity.setTimeCurrent("0:00");
                    activity.updatePlayPauseButtons(false);
                    if (activity.timeCurrentView != null && activity.progressTicker != null) {
                        activity.progressTicker.stopBlinking();
                        activity.timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                    	activity.setTrackTitle("");
        			}
            		break;
        		default:
        			break;
        		}

                // Notify the adapter that the underlying data has
                // changed, and the list should be updated.
                final BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
                // Each state change refreshes the list so the row marking for the current track
                // follows the player state.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            	
            }
            else if ("fr.evdaro.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates only move the bar and time text while a seek bar reference
                // exists; between onStop and the next refresh they are ignored.
                if (activity.seekBar != null) {
                    int pos = intent.getIntExtra("fr.evdaro.quranmp3.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(pos);
                    activity.setTimeCurrent(TimeFormatter.format(pos));
                }
            }
            else if ("fr.evdaro.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("fr.evdaro.quranmp3.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no-track placeholder. When the service is stopped, a
                // real title is blanked unless the current status is already the placeholder,
                // matching the Stopped handling above.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                	nowPlaying = activity.getString(R.string.no_track);
                }
                else if (activity.audioService != null && activity.audioService.getState() == PlayerState.Stopped) {
                	if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                    	nowPlaying = "";
        			}
                }
                activity.setTrackTitle(nowPlaying);
            }
            else if ("fr.evdaro.quranmp3.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("fr.evdaro.quranmp3.broadcast.ERROR".equals(action)) {
            	String errorMessage = intent.getStringExtra("fr.evdaro.quranmp3.extra.ERROR_MESSAGE");
            	if (errorMessage != null) {
                	activity.setTrackTitle(errorMessage);
            	}
            }
        }
    }

    public static class SetRingtoneReceiver extends BroadcastReceiver {
    	final Audio25673 activity;
        
        public SetRingtoneReceiver(Audio25673 activity) {
        	this.activity = activity;
        }
        
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("fr.evdaro.quranmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("fr.evdaro.quranmp3.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles playlist manager replies. LOADED and EXPANDED install the received playlist with the
     * persisted modes, merge it into the service through applyPlaylist and redraw the list and
     * indicators. NOT_LOADED falls back to a full expansion, and an expansion error hides the
     * spinner.
     */
    public static class PlaylistManagerReceiver extends BroadcastReceiver {
    	final Audio25673 activity;
        
        public PlaylistManagerReceiver(Audio25673 activity) {
        	this.activity = activity;
        }
        
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            boolean startPlaylist = false;

            if ("fr.evdaro.quranmp3.Audio25673.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            	// Evaluated before activity.playlist is replaced, so it compares the service's
            	// playlist with the old local one: the new playlist is pushed to the service only
            	// when the service has none or was playing this activity's list.
            	startPlaylist = (activity.audioService != null) &&
            	    (activity.audioService.getPlaylist() == null ||
            		activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
                RepeatMode repeatMode = activity.getRepeatMode();
                PlaylistMode playlistMode = activity.getPlaylistMode();
            	Playlist playlist = intent.getParcelableExtra("fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST");
            	if (playlist != null) {
            		activity.playlist = playlist;
            		activity.playlist.setRepeatMode(repeatMode);
            		activity.playlist.setPlaylistMode(playlistMode);
                	Audio25673.applyPlaylist(activity, activity.playlist);
                	activity.updateList(activity.getListView());
                    activity.updateShuffleIndicator(activity.getPlaylistMode());
                    activity.updateRepeatIndicator(activity.getRepeatMode());
                    // A freshly loaded playlist is written back at once, and the seek bar and
                    // paused blinking are re-synced with the service state.
                    activity.requestSave();
                    if (startPlaylist) {
                        activity.audioService.setPlaylist(activity.playlist);
                        activity.audioService.update();
                    }
                	activity.refreshSeekBar();
                	if (activity.audioService != null && activity.audioService.getState() == PlayerState.Paused) {
                		if (activity.progressTicker != null) {
                            activity.progressTicker.startBlinking();
                		}
                	}
            	}
            }
            else if ("fr.evdaro.quranmp3.Audio25673.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                activity.expandPlaylist();
            }
            else if ("fr.evdaro.quranmp3.Audio25673.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                startPlaylist = (activity.audioService != null) &&
                	(activity.audioService.getPlaylist() == null ||
                	activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
                RepeatMode repeatMode = activity.getRepeatMode();
                PlaylistMode playlistMode = activity.getPlaylistMode();
            	Playlist playlist = intent.getParcelableExtra("fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST");
            	if (playlist != null) {
            		activity.playlist = playlist;
            		activity.playlist.setRepeatMode(repeatMode);
            		activity.playlist.setPlaylistMode(playlistMode);
                	Audio25673.applyPlaylist(activity, activity.playlist);
                	activity.updateList(activity.getListView());
                    activity.updateShuffleIndicator(activity.getPlaylistMode());
                    activity.updateRepeatIndicator(activity.getRepeatMode());
                    if (startPlaylist) {
                        activity.audioService.setPlaylist(activity.playlist);
                        activity.audioService.update();
                    }
            	}
            	// Runs whether or not the reply carried a playlist, so the spinner is hidden on
            	// every EXPANDED broadcast.
            	activity.hideRefreshProgress();
            }
            else if ("fr.evdaro.quranmp3.Audio25673.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("fr.evdaro.quranmp3.Audio25673.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusString = intent.getStringExtra("fr.evdaro.quranmp3.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // STATUS must be a PlaylistStatus name, or valueOf throws; only
                    // ERROR_EXPANDING changes the UI.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                	switch (status) {
                	case ERROR_EXPANDING:
                		activity.hideRefreshProgress();
                		break;
                    default:
                    	break;
                	}
                }
            }
        }
    }

    public static class AudioCacheServiceReceiver extends BroadcastReceiver {
    	Audio25673 activity;

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

}
