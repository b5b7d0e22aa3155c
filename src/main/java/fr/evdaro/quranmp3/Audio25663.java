/*
 * Shows a fixed list of audio tracks and drives playback through a bound AudioService, with
 * downloads delegated to an AudioCacheService. The playlist is either built at once from resource
 * arrays or, when Playlist.needsExpansion says so, loaded and expanded by
 * Audio25663_PlaylistManager, which answers with broadcasts that PlaylistManagerReceiver turns
 * back into a new playlist. AudioServiceReceiver follows the service's state, position and title
 * broadcasts to drive the seek bar, time labels, title and play/pause buttons, but only while this
 * activity's playlist is the one the service holds. Shuffle and repeat modes live in a shared
 * preferences file that the getters, setters and menus all read. Binding and all three receivers
 * are set up in onStart and torn down in onStop, so service events reach the screen only between
 * those two calls.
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
 * List activity that also receives clicks for the transport buttons and the shuffle and repeat
 * indicator boxes; onClick tells them apart by view id.
 */
public class Audio25663
	extends SherlockListActivity
	implements View.OnClickListener
{

	/**
	 * Created with the activity on the main thread; onPrepareDialog posts error runnables through
	 * it so they run after the dialog preparation has returned.
	 */
	final private Handler handler = new Handler();
	
	/**
	 * Inflated when dialog 2 is created, filled by onPrepareDialog, and read by
	 * onSaveInstanceState to record the description's scroll offset.
	 */
	private View trackInfoView;
    
    /**
     * Scroll offset of the track-info scroll view; written only while the track info is showing
     * and restored from the saved state bundle.
     */
    int trackInfoScrollY;

	/**
	 * The activity's own playlist; null until onCreate builds it or a playlist manager broadcast
	 * delivers one, so nearly every user checks it first.
	 */
	Playlist playlist;
	
	SeekBar seekBar;
	
	PlaylistExpandTask playlistExpander;
		
	/**
	 * True when the resource arrays need expansion by the playlist manager; onStop then asks the
	 * manager to save the playlist. It survives recreation through the saved state.
	 */
	private boolean playlistIsExpandable;

    String trackInfoTitle;
    
    String trackInfoAlbum;
    
    String trackInfoArtist;
    
    String trackInfoYear;
    
    String trackInfoShoutcast;
    
    String trackInfoDescription;
	
	boolean cacheReady;
	
	/**
	 * Whether the track-info dialog was open; saved and restored, it gates the filling of dialog 2
	 * and, in onCreate, forces a playlist load with a max age of zero.
	 */
	boolean showingTrackInfo;
	
	/**
	 * Item whose details are being fetched for the info dialog; set before showDialog(3) and saved
	 * as "GettingTrackInfo" so a recreated activity knows a lookup was under way.
	 */
	AudioItem trackInfoItem;
    
    /**
     * Set true in onRetainNonConfigurationInstance and reset to false in onPause.
     */
    private boolean configChanging;
	
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
     * saved, restored and compared with the "no track" string.
     */
    String statusText;
    
	private TextView trackTitleView;
	
	TextView timeCurrentView;
	
	private TextView timeTotalView;
	
	/**
	 * List view state taken in onSaveInstanceState and read back in onRestoreInstanceState;
	 * onResume applies it once and then clears it.
	 */
	private Parcelable listState;

	/**
	 * The bound playback service, or null when none is attached and after onDestroy; callers test
	 * it before calling into it.
	 */
	AudioService audioService;

	AudioCacheService audioCacheService;
	
    private AudioServiceReceiver audioServiceReceiver;
    
    private PlaylistManagerReceiver playlistManagerReceiver;
    
    private SetRingtoneReceiver setRingtoneReceiver;
	
	/**
	 * -1 means the theme id has not been loaded yet, so onCreate reads it from ActionBarHelper
	 * only once per instance.
	 */
	int themeId = -1;

	/**
	 * Started when the service reports Preparing or Playing and stopped on Paused or Stopped, or
	 * when a loaded playlist finds the service paused.
	 */
	ProgressTicker progressTicker = new ProgressTicker(new ProgressTickListener(this));
	
	/**
	 * Posted one second ahead by updateSeekBar while playing, and removed from or reposted on the
	 * service's position handler around a seek-bar drag.
	 */
	Runnable positionUpdater = new PositionUpdateRunnable(this);

	private ServiceConnection audioConnection = new AudioServiceConnection(this);

	private ServiceConnection cacheConnection = new CacheServiceConnection(this);

    private ImageView backgroundImage;
    
	private ImageButton playButton;

	private ImageButton pauseButton;
	
	private TrackLoadTask loadTask;

	private Toast toast = null;
	
	TrackInfoTask2 trackInfoTask;

	/**
	 * Reloaded from PodcastPreferences on every onStart; STREAM until then.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * With bindRequested, keeps the activity from binding twice: onStart binds only when both are
	 * false, and onStop resets both after unbinding.
	 */
	boolean serviceConnected = false;

	private boolean bindRequested = false;
	
	/**
	 * The ringtone, notification, alarm and share flags each decide whether onCreateContextMenu
	 * adds the matching entry and whether onContextItemSelected acts on it.
	 */
	private boolean ringtoneEnabled = true;
	
	private boolean notificationEnabled = true;
	
	private boolean alarmEnabled = true;
	
	private boolean shareEnabled = true;
	
    /**
     * When false, onCreateOptionsMenu removes the share item instead of wiring its share provider.
     */
    private boolean shareMenuVisible = true;
	
	/**
	 * Keeps the refresh menu item; it is set only when the playlist is expandable, since refresh
	 * means asking the manager to expand again.
	 */
	private boolean needRefreshAction;

	/**
	 * Records a showProgress request made before the refresh item existed; onCreateOptionsMenu
	 * replays it, and it is saved across recreation.
	 */
	private boolean progressPending;

    private MenuItem refreshItem;
    
	/**
	 * Added to an adapter position to get a playlist index in clicks and context menus; with an
	 * offset of 2, list row 3 maps to playlist index 5.
	 */
	private int playlistOffset;
	
	/**
	 * Set false when a drag on the seek bar begins over a loaded track and true when that drag
	 * ends.
	 */
	boolean pendingSeek = false;
	
    @Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// The layout must be set before any findViewById below, since every view lookup in this
		// method depends on it.
		setContentView(R.layout.audio_list);

		// The stub is replaced by the music controls layout; setInflatedId(NO_ID) leaves the
		// inflated root without an id, and a null result hides the stub.
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			
			View v = viewStub.inflate();
			
			if (v == null)
			{
				viewStub.setVisibility(View.GONE);
			}
		}
		
		// Buttons are looked up only if not cached; each lookup is null-checked because the layout
		// may lack any of these views.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		
		ImageButton b = (ImageButton)findViewById(R.id.prev);
		
		if (b != null)
		{
			b.setOnClickListener(this);
		}
		
		b = (ImageButton)findViewById(R.id.next);
		
		if (b != null)
		{
			b.setOnClickListener(this);
		}
		
		View v = findViewById(R.id.indicator_shuffle_box);
		
		if (v != null)
		{
			v.setOnClickListener(this);
		}
		
		v = findViewById(R.id.indicator_repeat_box);
		
		if (v != null)
		{
			v.setOnClickListener(this);
		}
		
		// Loads the theme once; recreation builds a new instance, so themeId is again -1 and is
		// read afresh.
		if (themeId == -1)
		{
			themeId = ActionBarHelper.loadThemeId(this);
		}
		
		ActionBar actionBar = getSupportActionBar();
        
        if (actionBar != null)
        {
        	ActionBarHelper.setHomeUp(actionBar, false);
        	ActionBarHelper.applyThemeBackground(actionBar, themeId);
        }
        
        ListView listView = getListView();
        
        // Long-pressing a row now calls onCreateContextMenu with the row's adapter position.
        registerForContextMenu(listView);
        
        backgroundImage = (ImageView)findViewById(R.id.background_image);
        
        if (backgroundImage != null)
        {
        	backgroundImage.setImageResource(R.drawable.audio25663_background_image);
        }
        
        View frostingView = findViewById(R.id.background_frosting);
        
        if (frostingView != null)
        {
        	frostingView.setBackgroundColor(2134061875);
        }
        
		boolean trackInfoAvailable = false;
		
		// Restores dialog, title and progress state; a saved title is shown again at once through
		// setTrackTitle so the header does not go blank after rotation.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			
			if (trackInfoItem != null)
			{
				trackInfoAvailable = true;
			}
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText"); 
			
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// If the manager is already loading, for example after a rotation, no second load is
		// started and the result arrives later as a broadcast.
		if (!Audio25663_PlaylistManager.isLoading(this))
		{
			playlistIsExpandable = Playlist.needsExpansion(
					this,
					R.array.Audio25663_track_types,
					R.array.Audio25663_track_files);
			
			if (playlistIsExpandable)
			{
				needRefreshAction = true;
				
				// Passed to the manager as MAX_AGE_MILLISECS: 24 * 60 * 60 * 1000 = 86,400,000 ms
				// normally, but 0 when track info was open or pending so the restore does not wait
				// on an older saved playlist.
				long maxAge = 0L;
				
				if (!showingTrackInfo && !trackInfoAvailable)
				{
					// 1 Day:
					maxAge = 24 * 60 * 60 * 1000;
				}
				
				Intent i = new Intent("fr.evdaro.quranmp3.Audio25663.PlaylistManager.action.LOAD",
										null,
										this,
										Audio25663_PlaylistManager.class);
				
				i.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", "Audio25663_playlist.json");
				
				i.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				
				startService(i);
			}
			else
			{
				// A non-expandable playlist is built directly from the four resource arrays, with
				// the persisted shuffle and repeat modes, and attached to the list at once.
				playlist =
					new PlaylistBuilder(this)
						.setId("Audio25663/playlist_247539_62321_25663")
						.setResources(
							this,
							R.array.Audio25663_track_files,
							R.array.Audio25663_track_titles,
							R.array.Audio25663_track_descriptions,
							R.array.Audio25663_track_types)
						.setExpandMode(ExpandMode.AUTOMATIC)
						.setShuffleMode(getPlaylistMode())
						.setRepeatMode(getRepeatMode())
						.setOwner(getClass().getName())
						.build();
				
				setupListAdapter(listView);
			}
		}
		else
		{
			// On a first start while the manager is busy, the flags are recomputed; on recreation
			// they came from the bundle instead.
			if (savedInstanceState == null)
			{
				needRefreshAction = playlistIsExpandable = Playlist.needsExpansion(
						this,
						R.array.Audio25663_track_types,
						R.array.Audio25663_track_files);
			}
			
			// If an expansion is running, the refresh spinner is requested; the menu may not exist
			// yet, so showProgress may only mark it pending.
			if (Audio25663_PlaylistManager.isExpanding(this))
			{
				showProgress();
			}
		}
		
		// Makes the hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
        LifecycleHelper.attach(this);
		
        ActivityHelper.init(this);
	}

	
	/**
	 * Creates the adapter the first time and afterwards only swaps the new playlist into it, then
	 * restores the scroll position that saveListPosition stored.
	 */
	private void setupListAdapter(ListView listView)
	{
		if (listView != null)
		{
			if (getListAdapter() == null)
			{
				setListAdapter(
					new PlaylistAdapter(
						this,
						playlist,
						R.layout.audio_list_row_audio25663));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}
			
			SharedPreferences sp = this.getPreferences(Context.MODE_PRIVATE);
			
			if (sp != null)
			{
				// Defaults of 0 and 0 scroll to the top when nothing was saved; the values come
				// from this activity's private preferences, not the shared mode file.
				int listIndex = sp.getInt("listIndex", 0);
				
				int listTop = sp.getInt("listTop", 0);
				
				getListView().setSelectionFromTop(listIndex, listTop);
			}
		}
	}

	
    /**
     * SHUFFLE shows the "on" icon; SEQUENTIAL and any other mode show "off".
     */
    private void updateShuffleIndicator(PlaylistMode shuffleMode)
    {
    	ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
    					
		if (shuffleIndicator != null)
    	{
			switch (shuffleMode)
			{
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
				
			case SHUFFLE:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
				break;
				
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			}
    	}
    }
	
    
    /**
     * Applies the mode to both the activity's playlist and the service's playlist, shuffling each
     * when turning shuffle on, then updates the icon, persists the choice and toasts.
     */
    private void setPlaylistMode(PlaylistMode mode, String toastText)
    {
    	if (playlist != null)
    	{
    		playlist.setShuffleMode(mode);
    		
    		if (mode == PlaylistMode.SHUFFLE)
    		{
    			playlist.shuffle();
    		}
    	}
    	
		Playlist playlist2 = (audioService != null) ? audioService.getPlaylist() : null;

		if (playlist2 != null)
		{
			playlist2.setShuffleMode(mode);
			
			if (mode == PlaylistMode.SHUFFLE && ((playlist != null) ? !playlist2.includes(playlist) : true))
			{
				// Shuffle the service's playlist unless it already includes this playlist.
				playlist2.shuffle();
			}
		}
    	
    	updateShuffleIndicator(mode);
    	
        // Stored by enum name under PLAYLIST_MODE in the shared "AudioActivity" file, which
        // getPlaylistMode parses back; commit writes synchronously before returning.
        SharedPreferences sp = this.getSharedPreferences("fr.evdaro.quranmp3.AudioActivity", Context.MODE_PRIVATE);

        if (sp != null)
        {
            SharedPreferences.Editor spe = sp.edit();
            
            if (spe != null)
            {
            	spe.putString("PLAYLIST_MODE", mode.name());
            	
            	spe.commit();
            }
        }
        
        if ((toastText != null) && (toastText.length() > 0))
        {
        	showToast(toastText);
        }
    }
    
    
    /**
     * Maps each of the three repeat modes to its icon, with "off" as the fallback.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode)
    {
    	ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
    					
		if (repeatIndicator != null)
    	{
			switch (repeatMode)
			{
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
				
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
				break;
				
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
				break;
				
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			}
    	}
    }
    
    
    /**
     * The service is updated before the playlist so playback follows the new mode; the mode is
     * then persisted under REPEAT_MODE in the same file getRepeatMode reads.
     */
    private void setRepeatMode(RepeatMode mode, String toastText)
    {
    	if (audioService != null)
    	{
    		audioService.setRepeatMode(mode);
    	}
    	
    	if (playlist != null)
    	{
    		playlist.setRepeatMode(mode);
    	}
    	
    	updateRepeatIndicator(mode);
    	
        SharedPreferences sp = this.getSharedPreferences("fr.evdaro.quranmp3.AudioActivity", Context.MODE_PRIVATE);

        if (sp != null)
        {
            SharedPreferences.Editor spe = sp.edit();
            
            if (spe != null)
            {
            	spe.putString("REPEAT_MODE", mode.name());
            	
            	spe.commit();
            }
        }
        
        if ((toastText != null) && (toastText.length() > 0))
        {
        	showToast(toastText);
        }
    }
    
    
    /**
     * One Toast is created lazily and reused, its text replaced on each call; null or empty text
     * shows nothing.
     */
    private void showToast(String text)
    {
    	if ((text != null) && (text.length() > 0))
    	{
	    	if (toast == null)
	    	{
	    		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	    	}
			
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
    	}
    }

    
    /**
     * Pause is shown only when the caller says playing and the service holds this activity's
     * playlist; for example play=true while the service plays another list leaves Play visible and
     * Pause hidden.
     */
    private void updatePlayPauseButtons(boolean play)
    {
    	boolean playing = play && isPlayingPlaylist();

		if (playButton == null)
    	{
    		playButton = (ImageButton)findViewById(R.id.play);
    	}
    					
		if (playButton != null)
    	{
			if (playing)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
    	}
		
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		
		if (pauseButton != null)
		{
			if (playing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
    }

    
    // True when the audio cache service has a cached file for this URI.
    private boolean isCachedFile(String uri)
    {
    	// The null and empty checks run first, so the cache service is asked for a path only for a
    	// real URI; the result is true only if that file exists on disk.
    	return (
    			(audioCacheService != null) &&
    			(uri != null) &&
    			(uri.length() > 0) &&
    			new File(audioCacheService.getCacheFilePath(uri)).exists());
    }

    
    /**
     * Makes index the current track, hands the whole playlist to the service and sends a play
     * intent carrying TRACK_INDEX; playback starts only when the service is attached.
     */
    private void playTrack(int index)
    {
    	if (playlist != null)
    	{
    		playlist.setCurrentIndex(index);
    	}
    	
		AudioItem item = (AudioItem)getListAdapter().getItem(index);
		
		if (item != null)
		{
			if (audioService != null)
			{
	    		audioService.setPlaylist(playlist);
	    		
	    		audioService.applyPlaylist();
	    		
	    		// Play-when-ready is cleared before the explicit play intent is sent, so the start
	    		// is driven by that intent.
	    		audioService.setPlayWhenReady(false);

    			Intent i = new Intent(audioService.getPlayAction());
				
				i.putExtra("fr.evdaro.quranmp3.extra.TRACK_INDEX", index);
				
				startService(i);
				
				// Clearing the cached title view makes the next updateSeekBar look it up again and
				// copy the service's track title into it.
				trackTitleView = null;
				
				// If not yet connected, binds with the same play intent so the service's state can
				// be shown once attached; otherwise the seek bar is refreshed now.
				if (!serviceConnected)
				{
					bindRequested = true;
					bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updateSeekBar();
				}
			}
		}
    }

    /**
     * Looks up the total-time label lazily and caches it; a missing label silently ignores the
     * text.
     */
    private void setTotalTimeText(String text)
	{
		if (timeTotalView == null)
		{
			timeTotalView = (TextView)findViewById(R.id.time_total);
		}
		
		if (timeTotalView != null)
		{
			timeTotalView.setText(text);
		}
	}
    
	
	/**
	 * Maps the three RingtoneManager types to their labels; any other value throws
	 * IllegalArgumentException, so callers pass only those three.
	 */
	private String getRingtoneTypeName(int type)
	{
		String s;
		
		switch (type)
		{
		case RingtoneManager.TYPE_ALARM:
			s = getString(R.string.alarm_sound);
			break;
			
		case RingtoneManager.TYPE_NOTIFICATION:
			s = getString(R.string.notification_sound);
			break;
			
		case RingtoneManager.TYPE_RINGTONE:
			s = getString(R.string.ringtone);
			break;
			
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return s;
	}
	
	
	/**
	 * Requires mounted external storage and a valid index, refuses live streams, and otherwise
	 * hands the item, playlist folder and type to SetRingtoneService; each failure path gives its
	 * own long toast.
	 */
	private void setAsRingtone(int index, int type)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = null;
				
				if (playlist.hasIndex(index))
				{
					item = playlist.getItem(index);
				}
				
				if (item != null)
				{
					if (item.getSource().isLive())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent i = new Intent(this, SetRingtoneService.class);
						
						i.putExtra("fr.evdaro.quranmp3.SetRingtoneService.AUDIO_ITEM", item);
						i.putExtra("fr.evdaro.quranmp3.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						i.putExtra("fr.evdaro.quranmp3.SetRingtoneService.RINGTONE_TYPE", type);
						
						startService(i);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}
	

	/**
	 * Same lazy lookup and caching as setTotalTimeText, for the current-position label.
	 */
	private void setCurrentTimeText(String text)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(text);
		}
	}
	

	/**
	 * statusText is updated even when the view is absent, so the title can still be saved and
	 * restored.
	 */
	final void setTrackTitle(String title)
	{
		statusText = title;
		
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}
	
	
	/**
	 * Sends the manager a bare playlist (id, modes, owner, no items) together with the resource
	 * ids it should build items from, asks it to save afterwards, and starts the spinner; the
	 * outcome returns as PLAYLIST_EXPANDED or ERROR.
	 */
	final void expandPlaylist()
	{
		Intent i = new Intent("fr.evdaro.quranmp3.Audio25663.PlaylistManager.action.EXPAND",
								null,
								this,
								Audio25663_PlaylistManager.class);
		
		Playlist item = new PlaylistBuilder(this)
				.setId("Audio25663/playlist_247539_62321_25663")
				.setExpandMode(ExpandMode.AUTOMATIC)
				.setShuffleMode(getPlaylistMode())
				.setRepeatMode(getRepeatMode())
				.setOwner(getClass().getName())
				.build();
		
		if (item != null)
		{
			i.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST", item);
			i.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio25663_track_files);
			i.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio25663_track_titles);
			i.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio25663_track_descriptions);
			i.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio25663_track_types);
			
			i.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", "Audio25663_playlist.json");
			
			i.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			
			startService(i);
			
			showProgress();
		}
		else
		{
			// If the builder returns null, the user is told and the list is attached to whatever
			// playlist the activity already has.
			Toast.makeText(this, "Unable to expand playlist.", Toast.LENGTH_LONG).show();
			
			setupListAdapter(getListView());
		}
	}

	
	/**
	 * The stored name is parsed with valueOf, so a name that matches no constant throws; the
	 * playlist, service and OFF fallbacks are reached only when getSharedPreferences yields null.
	 */
	final RepeatMode getRepeatMode()
	{
		RepeatMode repeatMode = null;
		
        SharedPreferences sp = this.getSharedPreferences("fr.evdaro.quranmp3.AudioActivity", Context.MODE_PRIVATE);

        if (sp != null)
        {
			repeatMode = RepeatMode.valueOf(sp.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }

        if (repeatMode == null)
        {
			if (playlist != null)
			{
				repeatMode = playlist.getRepeatMode();
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = RepeatMode.OFF;
			}
        }
        
        return (repeatMode);
	}
	
	
	/**
	 * Same lookup as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL when nothing was
	 * stored.
	 */
	final PlaylistMode getPlaylistMode()
	{
		PlaylistMode playlistMode = null;
		
        SharedPreferences sp = this.getSharedPreferences("fr.evdaro.quranmp3.AudioActivity", Context.MODE_PRIVATE);

        if (sp != null)
        {
			playlistMode = PlaylistMode.valueOf(sp.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
        }

        if (playlistMode == null)
        {
			if (playlist != null)
			{
				playlistMode = playlist.getShuffleMode();
			}
			else if (audioService != null)
			{
				playlistMode = audioService.getShuffleMode();
			}
			else
			{
				playlistMode = PlaylistMode.SEQUENTIAL;
			}
        }

        return (playlistMode);
	}


    /**
     * Stores the first visible row and its top pixel offset; a list scrolled so row 12 sits 30 px
     * above the top saves 12 and -30, which setSelectionFromTop restores exactly.
     */
    private void saveListPosition()
    {
    	ListView listView = getListView();
    	
    	int listIndex = listView.getFirstVisiblePosition();
    	
		int listTop = 0;
		
    	View listItemView = listView.getChildAt(0);
		
    	if (listItemView != null)
    	{
    		listTop = listItemView.getTop();
    	}
    	
    	SharedPreferences sp = this.getPreferences(Context.MODE_PRIVATE);
    	
    	if (sp != null)
    	{
    		SharedPreferences.Editor spe = sp.edit();
    		
    		if (spe != null)
    		{
    			spe.putInt("listIndex", listIndex);
    			
    			spe.putInt("listTop", listTop);
    			    			
    			// The player state and current track are written with the scroll position so they
    			// share one commit.
    			if (playlist != null)
    			{
    				spe.putString("playerState", playlist.getPlayerState().name());

    				spe.putInt("currentTrack", playlist.getCurrentIndex());
    			}
    			
    			spe.commit();
    		}
    	}
    }


	/**
	 * True only when a service is bound, a playlist exists, and the service's playlist is the same
	 * one by isSamePlaylist.
	 */
	final boolean isPlayingPlaylist()
	{
		return (
				(audioService != null) &&
				(playlist != null) &&
				(playlist.isSamePlaylist(audioService.getPlaylist())));
	}
	
	
	/**
	 * Picks share text in order: the service's current title and shown URI, then the playlist's
	 * current item, then "listening to" plus the theme name; the empty string is what triggers
	 * each fallback.
	 */
	private Intent buildShareIntent()
	{
		String text = "";
		
		if (audioService != null && audioService.hasCurrentTrack())
		{
			String titleString = audioService.getTrackTitle();
			
			// The service's "no track" placeholder is skipped so it is never shared as if it were
			// a title.
			if (titleString != null && titleString.length() > 0 && !titleString.equals(getString(R.string.no_track)))
			{
				text += getString(R.string.listening_to) + " " + titleString;
			}
			
			AudioItem currentItem = audioService.getCurrentItem();
			
			if (currentItem != null && currentItem.isUriShown())
			{
				if (text.length() > 0)
				{
					text += " ";
				}
				
				text += currentItem.getUri();
			}
		}
		else if (playlist != null && playlist.getCurrentIndex() != -1)
		{
			text = buildNowPlayingTextImpl(playlist.getCurrentItem());
		}
		
		if (text.length() == 0)
		{
			String activityTitle = ActionBarHelper.getThemeName(this, themeId);
			
			text = (getString(R.string.listening_to) + " " + activityTitle);
		}
		
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		
		shareIntent.setType("text/plain");
		
		shareIntent.putExtra(Intent.EXTRA_TEXT, text);
		
		return (shareIntent);
	}
	
	
	/**
	 * With the refresh item present its view is swapped for a spinner; without it the request is
	 * kept in progressPending for onCreateOptionsMenu.
	 */
	private void showProgress()
	{
		if (refreshItem != null)
		{
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			
			progressPending = false;
		}
		else
		{
			progressPending = true;
		}
	}
	
	
	/**
	 * Clearing the action view restores the refresh icon; the pending flag is cleared either way
	 * so a later menu build shows no spinner.
	 */
	final void hideProgress()
	{
		if (refreshItem != null)
		{
			refreshItem.setActionView(null);
		}
		
		progressPending = false;
	}
	
	
	/**
	 * Re-finds the seek bar on each call and enables it only while the service plays this
	 * playlist; it then copies duration, position and title from the service and installs the drag
	 * listener.
	 */
	final void updateSeekBar()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		
		if (seekBar != null)
		{
			if (audioService != null && isPlayingPlaylist())
			{
				seekBar.setEnabled(true);
				
				if (audioService.hasCurrentTrack())
				{
					seekBar.setMax(audioService.getDuration());
					
					if (trackTitleView == null)
					{
						setTrackTitle(audioService.getTrackTitle());
					}
					
					int position = audioService.getPosition();
					
					// A position of -1 is treated as unknown, so the bar goes to 0 and the label
					// shows "0:00"; the duration gets the same treatment below.
					if (position != -1)
					{
						seekBar.setProgress(position);
						
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						
						setCurrentTimeText("0:00");
					}
					
					int duration = audioService.getDuration();
					
					if (duration != -1)
					{
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTimeText("0:00");
					}
					
					if (audioService.isPlaying())
					{
						// Schedules the first position refresh one second ahead only while
						// playing, so a paused track does not tick.
						seekBar.postDelayed(positionUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				
				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener()
						{
							// Captured when a drag starts so that releasing the bar resumes only a
							// track that was playing before the drag.
							boolean wasPlaying;
							
							@Override
							public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
							{
							}
			
							// Pauses playback and stops position updates during the drag so the
							// updater does not move the thumb under the user's finger.
							@Override
							public void onStartTrackingTouch(SeekBar seekBar)
							{
								boolean playing = audioService.isPlaying();
								wasPlaying = playing;
								
								if (audioService.hasCurrentTrack())
								{
									if (playing)
									{
										audioService.pause();
										audioService.getPositionUpdateHandler().removeCallbacks(positionUpdater);
									}
									
				                	pendingSeek = false;
								}
							}
			
							// Seeks to where the thumb was released, then resumes and restarts
							// one-second updates only if the track was playing when the drag
							// began.
							@Override
							public void onStopTrackingTouch(SeekBar seekBar)
							{
								int seekPosition = seekBar.getProgress();
								
								if (audioService.hasCurrentTrack())
								{
									audioService.setSeekPosition(seekPosition);
									
									boolean playing = audioService.isPlaying();
									
									if (wasPlaying)
									{
										audioService.resume();
										audioService.getPositionUpdateHandler().postDelayed(positionUpdater, 1000);
									}
									
				                	pendingSeek = true;
								}
							}
						});
				
				// Brings the buttons into line with the service's current playing state after the
				// refresh.
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}
	
	
	/**
	 * Sends the manager a save request with the current playlist and the same JSON file name used
	 * for loading and expanding.
	 */
	final void savePlaylist()
	{
		Intent i = new Intent("fr.evdaro.quranmp3.Audio25663.PlaylistManager.action.SAVE",
				null,
				this,
				Audio25663_PlaylistManager.class);

		i.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", "Audio25663_playlist.json");
		
		i.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST", playlist);

		startService(i);
	}

	
	// Hands a newly loaded playlist to the audio service, keeping the playing track's index where possible.
	private void applyPlaylistToService(Playlist newPlaylist)
	{
		// Does nothing unless both a service and a new playlist exist; when the service had no
		// playlist, the new one is handed over directly.
		if (audioService != null && newPlaylist != null)
		{
			Playlist oldList = audioService.getPlaylist();
			
			if (oldList != null)
			{
				Playlist.reset();
				
				// When the service's list does not contain this activity's playlist, the new list
				// is handed over only if it is the same playlist, and the playing track's position
				// is carried across.
				if (!oldList.containsPlaylist(playlist))
				{
					if (!oldList.isSamePlaylist(newPlaylist))
					{
						return;
					}
					
					// The old index is kept if it still points at the item the service is playing;
					// for example old index 4 holding the playing item stays 4.
					int oldIndex = oldList.getCurrentIndex();
					
					boolean currentIndexVerified = false;
					
					if (oldIndex != -1)
					{
						AudioItem oldItem = oldList.getItem(oldIndex);
						
						if (AudioItem.isSameTrack(oldItem, audioService.getCurrentItem()))
						{
							currentIndexVerified = true;
						}
					}
					
					// Otherwise the index is searched in the new list; if the playing item now
					// sits at 6 the result is 6, and if it is found nowhere the result is -1.
					if (!currentIndexVerified)
					{
						// Look up the playing track in the new playlist, first by item, then by URI.
						
						int newIndex = -1;
						
						AudioItem currentItem = audioService.getCurrentItem();
						
						if (currentItem != null)
						{
							newIndex = newPlaylist.indexOf(currentItem);
							
							if (newIndex == -1)
							{
								newIndex = newPlaylist.indexOfUri(currentItem.getUri());
							}
						}
						
						oldIndex = newIndex;
					}
					
					// -1 or an index past the new list's end is ignored, leaving the new
					// playlist's own current index.
					if (newPlaylist.hasIndex(oldIndex))
					{
						newPlaylist.setCurrentIndex(oldIndex);
					}
				}
				
				// The service's player state is copied so the new list reports playing or paused
				// like the one it replaces.
				newPlaylist.setPlayerState(audioService.getPlayerState());
			}
			
			audioService.setPlaylist(newPlaylist);
			
			audioService.applyPlaylist();
		}
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}


    /**
     * The helper runs before super, because the default back handling finishes the activity.
     */
    @Override
	public void onBackPressed()
	{
    	LifecycleHelper.handleBack(this);
    	
		super.onBackPressed();
	}


	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();
			
			// Play always hands this activity's playlist to the service and asks it to play the
			// current index, or 0 when there is no playlist, as player type 0.
			if (id == R.id.play)
			{
	    		if (audioService != null)
	    		{
	        		audioService.setPlaylist(playlist);

	        		audioService.applyPlaylist();
					
					Intent i = new Intent(audioService.getPlayAction());

					i.putExtra("fr.evdaro.quranmp3.extra.TRACK_INDEX", ((playlist != null) ? playlist.getCurrentIndex() : 0));
					i.putExtra("fr.evdaro.quranmp3.extra.PLAYER_TYPE", 0);
					
					startService(i);
	    		}
			}
			
			else if (id == R.id.pause)
			{
	    		if (audioService != null)
	    		{
					startService(new Intent(audioService.getPauseAction()));
	    		}
			}

			else if (id == R.id.stop)
			{
	    		if (audioService != null)
	    		{
					startService(new Intent(audioService.getStopAction()));
	    		}
			}

			else if (id == R.id.prev)
			{
	    		// While the service plays this list, Previous goes to the service; otherwise only
	    		// the local current index moves and the rows redraw, without starting audio.
	    		if (isPlayingPlaylist())
	    		{
					startService(new Intent(audioService.getPreviousAction()));
	    		}
	    		else if (playlist != null)
	    		{
	    			playlist.moveToPrevious();
	    			
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
	    		}
	    		else
	    		{
	    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    		}
			}
			else if (id == R.id.next)
			{
	    		// Next mirrors Previous, advancing in MANUAL mode when the service is playing a
	    		// different list.
	    		if (isPlayingPlaylist())
	    		{
					startService(new Intent(audioService.getNextAction()));
	    		}
	    		else if (playlist != null)
	    		{
	    			playlist.advance(AdvanceMode.MANUAL);
	    			
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
	    		}
	    		else
	    		{
	    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    		}
			}
			
			else if (id == R.id.indicator_shuffle_box)
			{
				// Any mode other than SEQUENTIAL switches back to SEQUENTIAL, so the box toggles
				// between the two.
				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL)
				{
					setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
				}
				else
				{
					setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
				}
			}
			else if (id == R.id.indicator_repeat_box)
			{
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, one step per tap.
				RepeatMode repeatMode = getRepeatMode();

				switch (repeatMode)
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
	
	
	/**
	 * The menu item id holds the adapter position set in onCreateContextMenu and the group id
	 * holds the action; the position is turned into a playlist index by adding playlistOffset, and
	 * id -1 goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem selected)
	{
		boolean handled = false;
		
		int listIndex = selected.getItemId();
		
		if (listIndex != -1)
		{
			listIndex += playlistOffset;
			
			switch (selected.getGroupId())
			{
			// Entries whose feature flag is off are still consumed, so they never fall through to
			// the superclass.
			case 1: // Set As Ringtone
				if (ringtoneEnabled)
				{
					setAsRingtone(listIndex, RingtoneManager.TYPE_RINGTONE);
				}
				
				handled = true;
				break;
				
			case 2: // Set As Notification Sound
				if (notificationEnabled)
				{
					setAsRingtone(listIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				
				handled = true;
				break;
				
			case 3: // Set As Alarm Sound
				if (alarmEnabled)
				{
					setAsRingtone(listIndex, RingtoneManager.TYPE_ALARM);
				}
				
				handled = true;
				break;
				
			// Shares the long-pressed row's item instead of the service's current track, with the
			// same "listening to" plus theme name fallback when no text results.
			case 4: // Share
				if (shareEnabled)
				{
					Intent shareIntent = null;
					
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(listIndex);
						
						if (item != null)
						{
							// Unlike buildShareIntent(), this uses the selected list item
							// instead of the audio service's current track.
							
							String text = buildNowPlayingTextImpl(item);
							
							if (text.length() == 0)
							{
								String activityTitle = ActionBarHelper.getThemeName(this, themeId);
								
								text = (getString(R.string.listening_to) + " " + activityTitle);
							}
							
				    		shareIntent = new Intent(Intent.ACTION_SEND);

				    		shareIntent.setType("text/plain");
				    		
				    		shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG).show();
					}
					
					if (shareIntent != null)
					{
						startActivity(shareIntent);
					}
				}
				
				handled = true;
				break;
				
			// Only records the item and shows dialog 3; onPrepareDialog starts the actual lookup.
			case 6: // Track Info
	    		if (playlist != null)
	    		{
	    			AudioItem item = playlist.getItem(listIndex);
	    			
	    			if (item != null)
	    			{
						if (item.getSource().isLive())
						{
							trackInfoItem = item;
							
			    			showDialog(3);
						}
						else
						{
							trackInfoItem = item;
							
			    			showDialog(3);
						}
	    			}
	    		}
				
				handled = true;
				break;
				
			// Downloads with autoplay; with no bound cache service, the same request is sent as a
			// package-scoped DOWNLOAD intent carrying the URI and AUTOPLAY true.
			case 11: // Download
	    		if (playlist != null)
	    		{
	    			AudioItem item = playlist.getItem(listIndex);
	    			
	    			if (item != null && item.isDownloadable() && !item.getSource().isLive())
	    			{
						AudioCacheService audioCacheService = this.audioCacheService;
						
						if (audioCacheService != null)
						{
							audioCacheService.download(item.getUri(), false, true);
						}
						else
						{
							Intent i = new Intent("fr.evdaro.quranmp3.AudioCache.action.DOWNLOAD");
							i.setPackage(getPackageName());

							i.putExtra("fr.evdaro.quranmp3.extra.FROM_URI", item.getUri());
							i.putExtra("fr.evdaro.quranmp3.extra.AUTOPLAY", true);

							startService(i);
						}
	    			}
	    		}
				
				handled = true;
				break;
				
			// Same as the download above but without autoplay, for a background download.
			case 12: // Download (Background)
	    		if (playlist != null)
	    		{
	    			AudioItem item = playlist.getItem(listIndex);
	    			
	    			if (item != null && item.isDownloadable() && !item.getSource().isLive())
	    			{
						AudioCacheService audioCacheService = this.audioCacheService;
						
						if (audioCacheService != null)
						{
							audioCacheService.download(item.getUri(), false, false);
						}
						else
						{
							Intent i = new Intent("fr.evdaro.quranmp3.AudioCache.action.DOWNLOAD");
							i.setPackage(getPackageName());

							i.putExtra("fr.evdaro.quranmp3.extra.FROM_URI", item.getUri());
							i.putExtra("fr.evdaro.quranmp3.extra.AUTOPLAY", false);

							startService(i);
						}
	    			}
	    		}
	    		
				handled = true;
				break;
				
			// Cancelling needs the bound cache service; there is no intent fallback here.
			case 13: // Cancel
	    		if (playlist != null)
	    		{
	    			AudioItem item = playlist.getItem(listIndex);
	    			
	    			if (item != null)
	    			{
						AudioCacheService audioCacheService = this.audioCacheService;
						
						if (audioCacheService != null)
						{
							audioCacheService.cancel(item.getUri());
						}
	    			}
	    		}
				
				handled = true;
				break;
				
			case 14: // Play Later
				playTrack(listIndex);

				handled = true;
				
				break;
				
			case 15: // Play Next
				playTrack(listIndex);

				handled = true;
				break;

			// Pause and Stop act only when the service holds this playlist and the row is the
			// active index, so long-pressing another row does nothing.
			case 16: // Pause
	    		if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isActiveIndex(listIndex))
	    		{
	        		audioService.applyPlaylist();
	        		
	        		audioService.setPlayWhenReady(false);

					startService(new Intent(audioService.getPauseAction()));
	    		}
				
				handled = true;
				break;
				
			case 17: // Stop
	    		if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isActiveIndex(listIndex))
	    		{
	        		audioService.applyPlaylist();

	        		audioService.setPlayWhenReady(false);
	        		
	        		startService(new Intent(audioService.getStopAction()));
	    		}
				
				handled = true;
				break;
			
			// For the active row, rewind seeks to 0 and resets the item's cache priority to 0; for
			// any other row only the priority is reset, and only when the cache service is bound.
			case 18: // Rewind
	    		if (audioService != null && playlist != null)
	    		{
	    			boolean refresh = false;
	    			
	    			if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isActiveIndex(listIndex))
	    			{
		        		audioService.applyPlaylist();

	        			audioService.setPlayWhenReady(false);
		        		
	        			audioService.seekTo(0);
	        			
						AudioCacheService audioCacheService = this.audioCacheService;
						
						if (audioCacheService != null)
						{
							audioCacheService.setPriority(playlist.getUriAt(listIndex), 0);
						}

	        			refresh = true;
	    			}
	    			else
	    			{
						AudioCacheService audioCacheService = this.audioCacheService;
						
						if (audioCacheService != null)
						{
							audioCacheService.setPriority(playlist.getUriAt(listIndex), 0);

		        			refresh = true;
						}
	    			}
	    			
	    			// The rows are redrawn only when something changed, so their state icons
	    			// follow the new priority or position.
	    			if (refresh)
					{
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
	    		}
				
				handled = true;
				break;
				
			// Deletes the cached file through the bound cache service, or else sends a
			// package-scoped DELETE intent with the URI.
			case 19: // Delete Download
	    		if (playlist != null)
	    		{
	    			AudioItem item = playlist.getItem(listIndex);
	    			
	    			if (item != null)
	    			{
						AudioCacheService audioCacheService = this.audioCacheService;
						
						if (audioCacheService != null)
						{
							audioCacheService.delete(item.getUri());
						}
						else
						{
							Intent i = new Intent("fr.evdaro.quranmp3.AudioCache.action.DELETE");
							i.setPackage(getPackageName());

							i.putExtra("fr.evdaro.quranmp3.extra.FROM_URI", item.getUri());

							startService(i);
						}
	    			}
	    		}
				
				handled = true;
				break;
			
			default:
				handled = super.onContextItemSelected(selected);
				break;
			}
		}
		else
		{
			handled = super.onContextItemSelected(selected);
		}
		
		return (handled);
	}
	
	
	/**
	 * Builds the menu only for a valid playlist index; every entry uses the raw adapter position
	 * as its id, and onContextItemSelected adds the offset again.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		
		int listIndex = info.position + playlistOffset;
		
		if (playlist != null && playlist.hasIndex(listIndex))
		{
			AudioItem item = playlist.getItem(listIndex);
			
			if (item != null)
			{
				// The track-info entry is added only when the item exists; a missing item gets the
				// generic header instead.
				menu.setHeaderTitle(item.getTitle());
				
			    menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
	    	
			if (ringtoneEnabled)
			{
				menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
			}
			
			if (notificationEnabled)
			{
				menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
			}
			
			if (alarmEnabled)
			{
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			
			if (shareEnabled)
			{
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	
	/**
	 * Dialog 0 is a loading dialog, 2 displays track details in a view kept in trackInfoView, and
	 * 3 is a cancelable spinner shown while details are fetched.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		ProgressDialog progressDialog;
		
		switch (id)
		{
		case 0: // Loading...
			dialog = DialogFactory.createLoadingDialog(this);
			break;
			
		case 2: // Track Info
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			
			AlertDialog alertDialog =
				new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(R.string.ok, new TrackInfoOkListener(this))
					.setOnCancelListener(new TrackInfoCancelListener(this))
					.create();
			
			dialog = alertDialog;
			break;
			
		case 3: // Getting Track Info
			progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new ProgressCancelListener(this));
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		
		return (dialog);
	}

	
    /**
     * The share intent is built when the menu is created, so the share button offers the track
     * current at that moment.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	MenuInflater inflater = getSupportMenuInflater();
    	
    	inflater.inflate(R.menu.audio_list_options_menu, menu);
    	
    	if (shareMenuVisible)
    	{
	    	// Locate MenuItem with ShareActionProvider.
	    	MenuItem item = menu.findItem(R.id.share);
	
	    	if (item != null)
	    	{
	    		ShareActionProvider actionProvider = (ShareActionProvider)item.getActionProvider();
	
	    		actionProvider.setShareHistoryFileName("share_history.xml");
	
		    	actionProvider.setShareIntent(buildShareIntent());
	    	}
    	}
    	else
    	{
    		menu.removeItem(R.id.share);
    	}
	
    	inflater.inflate(R.menu.default_options_menu, menu);

    	// The refresh item is kept and remembered only for expandable playlists; a pending
    	// progress request is replayed now that the item exists.
    	if (needRefreshAction)
    	{
    		refreshItem = menu.findItem(R.id.refresh);
    		
    		if (progressPending)
    		{
    			showProgress();
    		}
    	}
    	else
    	{
    		refreshItem = null;
    		
    		menu.removeItem(R.id.refresh);
    	}
    	
    	boolean result = super.onCreateOptionsMenu(menu);
    	
    	return (result);
    }

    
    /**
     * Cancels a running track-info lookup with interruption and drops the service reference and
     * the background drawables so the destroyed activity does not hold them.
     */
    @Override
	protected void onDestroy()
	{
    	super.onDestroy();
 
    	AudioService audioService = this.audioService;
    	
    	if (trackInfoTask != null)
    	{
        	trackInfoTask.cancel(true);
        	
        	trackInfoTask = null;
    	}
    	
    	trackInfoItem = null;
    	
    	this.audioService = null;
    	
    	if (backgroundImage != null)
    	{
    		backgroundImage.setImageDrawable(null);
    		backgroundImage.setBackgroundDrawable(null);
    		backgroundImage = null;
    	}
	}


    /**
     * Negative indexes are ignored; any other row plays its track immediately.
     */
    @Override
	protected void onListItemClick(ListView l, View v, int position, long id)
    {
		int index = position + playlistOffset;
		
		if (index >= 0)
		{
			playTrack(index);
		}
		
		super.onListItemClick(l, v, position, id);
	}
	
    
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
    	boolean consumed = false;
    	
    	switch (menuItem.getItemId())
    	{
    	case R.id.stop:
    		if (audioService != null)
    		{
				startService(new Intent(audioService.getStopAction()));
    		}
    		
			consumed = true;
			break;

    	// The scroll position is saved first so setupListAdapter can restore it when the expanded
    	// playlist arrives.
    	case R.id.refresh:
    		saveListPosition();

    		expandPlaylist();
    		
			consumed = true;
			break;

    	case R.id.share:
    		startActivity(buildShareIntent());
    		
			consumed = true;
			break;
			
    	// The shuffle items leave consumed false, so they also reach ActionBarHelper and the
    	// superclass after the mode is set.
    	case R.id.shuffle_mode_on:
    		setPlaylistMode(PlaylistMode.SHUFFLE, null);
			break;
			
    	case R.id.shuffle_mode_off:
    		setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
			break;
			
    	// The repeat items act and are consumed only when a playlist exists.
    	case R.id.repeat_mode_off:
    		if (playlist != null)
			{
    			setRepeatMode(RepeatMode.OFF, null);
    			
    			consumed = true;
			}
			break;
			
    	case R.id.repeat_mode_single:
    		if (playlist != null)
    		{
    			setRepeatMode(RepeatMode.ONE_TRACK, null);
    			
    			consumed = true;
    		}
    		break;
			
    	case R.id.repeat_mode_all:
    		if (playlist != null)
			{
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
    			
    			consumed = true;
			}
			break;
    		
    	case R.id.goto_current_track:
    		if (playlist != null)
    		{
    			AudioService audioService = this.audioService;
    		}
			
    		Toast.makeText(this, R.string.no_current_track_available, Toast.LENGTH_LONG).show();

    		consumed = true;
    		break;
    	}

    	// An item handled here or by ActionBarHelper stops dispatch; anything else goes to the
    	// superclass.
    	if (consumed || ActionBarHelper.handleMenuItem(this, menuItem))
    	{
    		return (true);
    	}
    	
    	boolean result = super.onOptionsItemSelected(menuItem);
    	
    	return result;
	}


    /**
     * The scroll position is saved on every pause, so a later setupListAdapter reopens the list
     * where the user left it.
     */
    @Override
	protected void onPause()
	{
		super.onPause();
		
		saveListPosition();
		
		LifecycleHelper.suspend();
        
        LifecycleHelper.pause();
		
		configChanging = false;
	}

	
    @Override
	protected void onPrepareDialog(int id, Dialog dialog)
    {
    	super.onPrepareDialog(id, dialog);
    	
    	switch (id)
    	{
    	// Fills dialog 2 only while showingTrackInfo is set; each of artist, album, year,
    	// shoutcast and description shows its heading, line and text only when the value is
    	// non-empty, and a missing title falls back to "no title".
    	case 2: // Track Info
    		if (showingTrackInfo && trackInfoView != null)
    		{
    			TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
    			
    			if (tv != null)
    			{
    				if (trackInfoTitle != null && trackInfoTitle.length() > 0)
    				{
    					tv.setText(trackInfoTitle);
    				}
    				else
    				{
    					tv.setText(getString(R.string.no_title));
    				}
    			}

    			View divider = trackInfoView.findViewById(R.id.artist_heading);
    			View line = trackInfoView.findViewById(R.id.artist_line);
    			TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

    			if (trackInfoArtist != null && trackInfoArtist.length() > 0)
    			{
        			if (divider != null)
        			{
        				divider.setVisibility(View.VISIBLE);
        			}
        			
        			if (line != null)
        			{
        				line.setVisibility(View.VISIBLE);
        			}
        			
        			if (textView != null)
    				{
        				textView.setText(trackInfoArtist);
        				
        				textView.setVisibility(View.VISIBLE);
    				}
    			}
    			else
    			{
        			if (divider != null)
        			{
        				divider.setVisibility(View.GONE);
        			}
        			
        			if (line != null)
        			{
        				line.setVisibility(View.GONE);
        			}
        			
        			if (textView != null)
    				{
        				textView.setVisibility(View.GONE);
    				}
    			}

    			divider = trackInfoView.findViewById(R.id.album_heading);
    			line = trackInfoView.findViewById(R.id.album_line);
    			textView = (TextView)trackInfoView.findViewById(R.id.album_text);
    			
    			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
    			{
        			if (divider != null)
        			{
        				divider.setVisibility(View.VISIBLE);
        			}
        			
        			if (line != null)
        			{
        				line.setVisibility(View.VISIBLE);
        			}
        			
    				if (textView != null)
    				{
        				textView.setText(trackInfoAlbum);
        				
        				textView.setVisibility(View.VISIBLE);
    				}
    			}
    			else
    			{
        			if (divider != null)
        			{
        				divider.setVisibility(View.GONE);
        			}
        			
        			if (line != null)
        			{
        				line.setVisibility(View.GONE);
        			}
        			
        			if (textView != null)
    				{
        				textView.setVisibility(View.GONE);
    				}
    			}
    			
    			divider = trackInfoView.findViewById(R.id.year_heading);
    			line = trackInfoView.findViewById(R.id.year_line);
    			textView = (TextView)trackInfoView.findViewById(R.id.year_text);
    			
    			if (trackInfoYear != null && trackInfoYear.length() > 0)
    			{
        			if (divider != null)
        			{
        				divider.setVisibility(View.VISIBLE);
        			}
        			
        			if (line != null)
        			{
        				line.setVisibility(View.VISIBLE);
        			}
        			
    				if (textView != null)
    				{
        				textView.setText(trackInfoYear);
        				
        				textView.setVisibility(View.VISIBLE);
    				}
    			}
    			else
    			{
        			if (divider != null)
        			{
        				divider.setVisibility(View.GONE);
        			}
        			
        			if (line != null)
        			{
        				line.setVisibility(View.GONE);
        			}
        			
        			if (textView != null)
    				{
        				textView.setVisibility(View.GONE);
    				}
    			}

    			divider = trackInfoView.findViewById(R.id.shoutcast_heading);
    			line = trackInfoView.findViewById(R.id.shoutcast_line);
    			textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
    			
    			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
    			{
        			if (divider != null)
        			{
        				divider.setVisibility(View.VISIBLE);
        			}
        			
        			if (line != null)
        			{
        				line.setVisibility(View.VISIBLE);
        			}
        			
    				if (textView != null)
    				{
        				textView.setText(trackInfoShoutcast);
        				
        				textView.setVisibility(View.VISIBLE);
    				}
    			}
    			else
    			{
        			if (divider != null)
        			{
        				divider.setVisibility(View.GONE);
        			}
        			
        			if (line != null)
        			{
        				line.setVisibility(View.GONE);
        			}
        			
        			if (textView != null)
    				{
        				textView.setVisibility(View.GONE);
    				}
    			}
    			
    			divider = trackInfoView.findViewById(R.id.description_heading);
    			line = trackInfoView.findViewById(R.id.description_line);
    			textView = (TextView)trackInfoView.findViewById(R.id.description_text);

    			if (trackInfoDescription != null && trackInfoDescription.length() > 0)
    			{
        			if (divider != null)
        			{
        				divider.setVisibility(View.VISIBLE);
        			}
        			
        			if (line != null)
        			{
        				line.setVisibility(View.VISIBLE);
        			}
        			
    				if (textView != null)
    				{
        				textView.setText(trackInfoDescription);
        				
        				textView.setVisibility(View.VISIBLE);
        				
        				// Posting defers the scroll until after the views just updated here have
        				// been laid out.
        				ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

        				if (sv != null)
        				{
    						sv.post(new ScrollToBottom(this, sv));
        				}
    				}
    			}
    			else
    			{
        			if (divider != null)
        			{
        				divider.setVisibility(View.GONE);
        			}
        			
        			if (line != null)
        			{
        				line.setVisibility(View.GONE);
        			}
        			
        			if (textView != null)
    				{
        				textView.setVisibility(View.GONE);
    				}
    			}
    		}
			break;
			
    	// onPrepareDialog runs on every showDialog(3), so each time a new lookup starts: live
    	// streams use LiveInfoTask, bundled assets AssetInfoTask, and anything else
    	// UrlTrackInfoTask.
    	case 3: // Getting Track Info
    		AudioItem item = trackInfoItem;
    		
			if (item != null)
			{
				boolean live = item.getSource().isLive();
				
				if (live)
				{
					trackInfoItem = item;

					TrackInfoCallback callback = new TrackInfoCallback(this, item);
					
					LiveInfoTask task = new LiveInfoTask(callback);
					
					trackInfoTask = task;
					task.execute(item.getUri());
				}
				else
				{
					trackInfoItem = item;
	
					TrackInfoResultCallback callback =
						new TrackInfoResultCallback(
							this,
							item);
					
					if (item.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(callback);
						
						trackInfoTask = task;

						try
						{
			        		String name = item.getUri();
			        		
			        		// The asset path gets the playlist folder in front when that folder is
			        		// non-empty; folder "audio" and URI "01.mp3" open "audio/01.mp3".
			        		String folder = playlist != null ? playlist.getFolder() : null;
			        		
			        		if (folder != null && !"".equals(folder))
			        		{
			        			name = folder + "/" + name;
			        		}
			        		
			        		task.execute(getAssets().openFd(name));
						}
						catch (IOException e)
						{
							e.printStackTrace();
							
							trackInfoTask = null;
							
							trackInfoItem = null;
							
							if (handler != null)
							{
								handler.post(new ShowTrackErrorRunnable(this, item));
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
			else
			{
				// With no item to look up, a "no track" runnable is posted in the same deferred
				// way.
				if (handler != null)
				{
					handler.post(new ShowNoTrackRunnable(this));
				}
			}
			break;
    	}
	}


	/**
	 * Runs each time the menu opens, checking the shuffle and repeat submenu items that match the
	 * persisted modes; an unknown repeat mode checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
    {
		// Locate MenuItem for shuffle mode.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
	
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			
			if (subMenu != null)
			{
		    	MenuItem m = subMenu.findItem((getPlaylistMode() == PlaylistMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				
				if (m != null)
				{
					m.setChecked(true);
				}
			}
		}
		
		// Locate MenuItem for repeat mode.
		item = menu.findItem(R.id.repeat_mode);
		
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			
			if (subMenu != null)
			{
				int id;
				
				RepeatMode repeatMode = getRepeatMode();
				
				switch (repeatMode)
				{
				case OFF:
			    	id = R.id.repeat_mode_off;
					break;
					
				case ONE_TRACK:
			    	id = R.id.repeat_mode_single;
					break;
					
				case ALL_TRACKS:
			    	id = R.id.repeat_mode_all;
					break;
					
				default:
			    	id = R.id.repeat_mode_off;
					break;
				}
				
				MenuItem m = subMenu.findItem(id);
		    	
				if (m != null)
		    	{
		    		m.setChecked(true);
		    	}
			}
		}
		
        return (super.onPrepareOptionsMenu(menu));
    }

	
	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
		
		listState = state.getParcelable("listState");
	}


	/**
	 * The saved list state is applied once and then cleared, so later resumes do not jump back to
	 * it.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		
		if (listState != null)
		{
			getListView().onRestoreInstanceState(listState);
			
			listState = null;
		}
        
        LifecycleHelper.resume(this);
	}

	
	/**
	 * Marks that the activity is being recreated for a configuration change.
	 */
	@Override
	public Object onRetainNonConfigurationInstance()
	{
		configChanging = true;
		return (super.onRetainNonConfigurationInstance());
	}


	/**
	 * Uses the same keys onCreate reads back; the scroll offset is recorded only while the
	 * track-info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		listState = getListView().onSaveInstanceState();
		
		outState.putParcelable("listState", listState);
		
		if (trackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		if (showingTrackInfo && trackInfoView != null)
		{
			View sv = trackInfoView.findViewById(R.id.scrollview);
			
			if (sv != null)
			{
				trackInfoScrollY = sv.getScrollY();
				
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		
		outState.putString("StatusText", statusText);
	}


	/**
	 * Binds to the audio service with a package-scoped START intent unless a bind is already done
	 * or requested, then registers the playback, ringtone and playlist-manager receivers, each
	 * only if not already registered.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		
		LifecycleHelper.start();
        
        ActionBarHelper.applyTheme(getSupportActionBar(), themeId);

		playerType = PodcastPreferences.loadPlayerType(this);
		
		if (!serviceConnected && !bindRequested)
		{
			bindRequested = true;
			
			Intent i = new Intent("fr.evdaro.quranmp3.audio.action.START");
			i.setPackage(getPackageName());
			
			i.putExtra("fr.evdaro.quranmp3.extra.PLAYER_TYPE", 0);
			
			bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (audioServiceReceiver == null)
		{
	    	IntentFilter filter = new IntentFilter("fr.evdaro.quranmp3.broadcast.STATE_CHANGED");
	    	
	    	filter.addAction("fr.evdaro.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
	    	filter.addAction("fr.evdaro.quranmp3.broadcast.POSITION_CHANGED");
	    	filter.addAction("fr.evdaro.quranmp3.broadcast.TRACK_CHANGED");
	    	filter.addAction("fr.evdaro.quranmp3.broadcast.ERROR");
	        
	    	filter.addCategory(Intent.CATEGORY_DEFAULT);
	    	
			audioServiceReceiver = new AudioServiceReceiver(this);
		
			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		if (setRingtoneReceiver == null)
		{
	    	IntentFilter filter = new IntentFilter("fr.evdaro.quranmp3.SetRingtoneService.RINGTONE_SET");
	    	filter.addAction("fr.evdaro.quranmp3.SetRingtoneService.ERROR");
	        
	    	filter.addCategory(Intent.CATEGORY_DEFAULT);
	    	
			setRingtoneReceiver = new SetRingtoneReceiver(this);
		
			if (setRingtoneReceiver != null)
			{
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		
		if (playlistManagerReceiver == null)
		{
	    	IntentFilter filter = new IntentFilter("fr.evdaro.quranmp3.Audio25663.PlaylistManager.broadcast.PLAYLIST_LOADED");
	    	
	    	filter.addAction("fr.evdaro.quranmp3.Audio25663.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	    	filter.addAction("fr.evdaro.quranmp3.Audio25663.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    	filter.addAction("fr.evdaro.quranmp3.Audio25663.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	    	filter.addAction("fr.evdaro.quranmp3.Audio25663.PlaylistManager.broadcast.ERROR");
	        
	    	filter.addCategory(Intent.CATEGORY_DEFAULT);
	    	
	    	playlistManagerReceiver = new PlaylistManagerReceiver(this);
		
			if (playlistManagerReceiver != null)
			{
	    		registerReceiver(playlistManagerReceiver, filter);
			}
		}
		
		// The seek bar is refreshed last, after the receivers, so it reflects the service if it is
		// already attached.
		updateSeekBar();
	}


	/**
	 * Saves an expandable playlist unless the manager is already saving, cancels the load task,
	 * unbinds, unregisters all three receivers, and drops cached views so onStart looks them up
	 * again.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		
		if (playlistIsExpandable)
		{
			if (!Audio25663_PlaylistManager.isSaving(this))
			{
				savePlaylist();
			}
		}
		
		if (loadTask != null)
		{
			loadTask.cancel(true);
			
			loadTask = null;
		}
		
		if (serviceConnected)
		{
			unbindService(audioConnection);
			
			serviceConnected = false;
			bindRequested = false;
		}
		
		if (audioServiceReceiver != null)
		{
	    	unregisterReceiver(audioServiceReceiver);
	    	
	    	audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null)
		{
	    	unregisterReceiver(setRingtoneReceiver);
	    	
	    	setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
	    	unregisterReceiver(playlistManagerReceiver);
	    	
	    	playlistManagerReceiver = null;
		}
		
		// Cached views are dropped so the next updateSeekBar and setTrackTitle look them up
		// afresh.
		trackTitleView = null;
		
		seekBar = null;
		
		hideProgress();

		LifecycleHelper.detach();
	}
	
	
	@Override
	protected void onUserLeaveHint()
	{
		AudioService audioService = this.audioService;
	}
	
	
	/**
	 * Builds "listening to" text with any album, artist and year in parentheses; title T, album A
	 * and year Y give "<listening to> T (A, Y)", and a shown URI is appended after a space.
	 */
	private String buildNowPlayingTextImpl(AudioItem item)
	{
		String message = "";
		
		if (item != null)
		{
			String listeningTo = getString(R.string.listening_to);
			
			String titleString = item.getTitle();
			
			if (titleString != null && titleString.length() > 0)
			{
				message = listeningTo + " " + titleString;
    			
    			// Insert album/artist/year here as parenthesized text.
    			
				String album =	item.getAlbum();
				String artist =	item.getArtist();
				String year =		item.getYear();
				
    			boolean haveAlbum = (album != null) && (album.length() > 0);
    			boolean haveArtist = (artist != null) && (artist.length() > 0);
    			boolean haveYear = (year != null) && (year.length() > 0);
    			
    			// Album comes before artist and artist before year, with ", " only between values
    			// that exist; only year Y gives "(Y)".
    			if (haveAlbum || haveArtist || haveYear)
    			{
    				message += " (";
    				
					if (haveAlbum)
					{
						message += album;
						
						if (haveArtist)
						{
							message += ", " + artist;
						}
						
						if (haveYear)
						{
							message += ", " + year;
						}
					}
					else if (haveArtist)
					{
						message += artist;
						
						if (haveYear)
						{
							message += ", " + year;
						}
					}
					else
					{
						// haveYear
						
						message += year;
					}
					
    				message += ")";
    			}
				
				if (item.isUriShown())
				{
					if (message.length() > 0)
					{
						message += " ";
					}
					
					message += item.getUri();
				}
			}
			else
			{
				// Without a title the URI stands in; with neither, the result is empty and callers
				// supply their own fallback.
				String uri = item.getUri();
				
				if (uri != null && uri.length() > 0)
				{
					message = listeningTo + " " + item.getUri();
				}
			}
		}
		
		return message;
	}
	
	
	 /**
	  * Handles the playlist manager's broadcasts by installing the playlist it sends into the
	  * activity, the list adapter and, where it applies, the audio service.
	  */
	 public class PlaylistManagerReceiver
	 	extends BroadcastReceiver
	 {
		 final Audio25663 activity;  // For private access of activity
		 
		 
		 public PlaylistManagerReceiver(Audio25663 playModule)
		 {
			 super();
			 
			 activity = playModule;
		 }
		 
		 
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("fr.evdaro.quranmp3.Audio25663.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist is replaced: true when the service has no playlist
				// or holds the old one, so it is moved to the new list.
				boolean playlistPlaying =
					(activity.audioService != null) &&
					((activity.audioService.getPlaylist() == null) ||
					(activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));
				
	    		// The persisted modes are read first and pushed onto the incoming playlist, so a
	    		// reload never changes the user's shuffle or repeat choice.
	    		RepeatMode originalRepeatMode = activity.getRepeatMode();

	    		PlaylistMode originalShuffleMode = activity.getPlaylistMode();
	    		
				Playlist newPlaylist = intent.getParcelableExtra("fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST");
				
				if (newPlaylist != null)
				{
					activity.playlist = newPlaylist;
					
					activity.playlist.setRepeatMode(originalRepeatMode);
					activity.playlist.setShuffleMode(originalShuffleMode);
					
					activity.applyPlaylistToService(activity.playlist);
	    		  
					activity.setupListAdapter(activity.getListView());
					
			    	activity.updateShuffleIndicator(activity.getPlaylistMode());
		    		activity.updateRepeatIndicator(activity.getRepeatMode());
	    	    	
	    	    	activity.savePlaylist();
	    	    	
					if (playlistPlaying)
					{
						activity.audioService.setPlaylist(activity.playlist);
						
						activity.audioService.applyPlaylist();
					}

 					activity.updateSeekBar();
   	    	    	
					// After a load into a paused service, the ticker is stopped so the time does
					// not advance.
					if (activity.audioService != null && activity.audioService.getPlayerState() == PlayerState.Paused)
					{
						if (activity.progressTicker != null)
						{
							activity.progressTicker.stop();
						}
					}
				}
			}
			
			else if ("fr.evdaro.quranmp3.Audio25663.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// When there is no saved playlist to load, an expansion from the resource arrays
				// is requested instead.
				activity.expandPlaylist();
			}
			
			else if ("fr.evdaro.quranmp3.Audio25663.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same installation as a load but without savePlaylist, and the spinner is hidden
				// even when no playlist came with the broadcast.
				boolean playlistPlaying =
					(activity.audioService != null) &&
					((activity.audioService.getPlaylist() == null) ||
					(activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));
				
	    		RepeatMode originalRepeatMode = activity.getRepeatMode();

	    		PlaylistMode originalShuffleMode = activity.getPlaylistMode();
	    		
				Playlist newPlaylist = intent.getParcelableExtra("fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST");
				
				if (newPlaylist != null)
				{
					activity.playlist = newPlaylist;
					
					activity.playlist.setRepeatMode(originalRepeatMode);
					activity.playlist.setShuffleMode(originalShuffleMode);
					
					activity.applyPlaylistToService(activity.playlist);
	    		  
					activity.setupListAdapter(activity.getListView());
					
			    	activity.updateShuffleIndicator(activity.getPlaylistMode());
		    		activity.updateRepeatIndicator(activity.getRepeatMode());
	    	    	
					if (playlistPlaying)
					{
						activity.audioService.setPlaylist(activity.playlist);
						
						activity.audioService.applyPlaylist();
					}
				}
				
				activity.hideProgress();
			}
			
			else if ("fr.evdaro.quranmp3.Audio25663.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status is parsed with valueOf, so an unknown name throws; only
				// ERROR_EXPANDING hides the spinner.
				String s = intent.getStringExtra("fr.evdaro.quranmp3.PlaylistManager.extra.STATUS");
				
				if (s != null)
				{
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(s);
					
					switch (playlistStatus)
					{
					case ERROR_EXPANDING:
						activity.hideProgress();
						break;
						
					default:
						break;
					}
				}
			}
		}
	 }
	
	
	/**
	 * Reacts to the service's broadcasts only while the service holds this activity's playlist, so
	 * another list's playback does not touch this screen.
	 */
	public class AudioServiceReceiver
	 	extends BroadcastReceiver
	 {
		 final Audio25663 activity;  // For private access of activity
		 
		 
		 public AudioServiceReceiver(Audio25663 playModule)
		 {
			 super();
			 
			 activity = playModule;
		 }
		 

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			boolean playlistPlaying = isPlayingPlaylist();

			if (playlistPlaying)
			{
				if ("fr.evdaro.quranmp3.broadcast.STATE_CHANGED".equals(action))
				{
					String s = intent.getStringExtra("fr.evdaro.quranmp3.extra.STATE");
					
					intent.getIntExtra("fr.evdaro.quranmp3.extra.PLAYER_TYPE", 0);
					
					PlayerState playerState = PlayerState.valueOf(s);
					
					switch (playerState)
					{
					// Preparing shows the new title, the Pause button and a reset "0:00" position,
					// and starts the ticker before playback begins.
					case Preparing:
						if (activity.audioService != null)
						{
							setTrackTitle(activity.audioService.getTrackTitle());
						}
						
						updatePlayPauseButtons(true);
	    				
		    	    	if ((progressTicker != null) && (timeCurrentView != null))
		    	    	{
		    	    		progressTicker.start();
		    	    		
		    	    		timeCurrentView.setVisibility(View.VISIBLE);
		    	    	}
			    	    
		    	    	if (seekBar != null)
		    	    	{
		    	    		seekBar.setProgress(0);
		    	    	}
			    	    
		    			setCurrentTimeText("0:00");
						
						break;
						
					case Playing:
						updateSeekBar();
						
						updatePlayPauseButtons(true);
						
		    	    	if ((progressTicker != null) && (timeCurrentView != null))
		    	    	{
		    	    		progressTicker.start();
		    	    		
		    	    		timeCurrentView.setVisibility(View.VISIBLE);
		    	    	}
			    				    	    
						break;
						
					case Paused:
						updatePlayPauseButtons(false);
						
						if (progressTicker != null)
						{
							progressTicker.stop();
						}
						
						break;
						
					// Stopped resets the bar and time, shows Play and clears the title unless it
					// already reads "no track".
					case Stopped:
						if (seekBar == null)
						{
							seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
						}
	    	    		
	            		if (seekBar != null)
	            		{
	    	    			seekBar.setProgress(0);
	            		}
			    	    
		    			setCurrentTimeText("0:00");
			    			
						updatePlayPauseButtons(false);
	    				
		    	    	if ((progressTicker != null) && (timeCurrentView != null))
		    	    	{
		    	    		progressTicker.stop();
		    	    		
		    	    		timeCurrentView.setVisibility(View.VISIBLE);
		    	    	}
		    	    	
		    	    	if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
		    	    	{
			    			setTrackTitle("");
		    	    	}
						
						break;

					default:
						break;
					}
					
					// Rows are redrawn after every state change so their per-track icons follow
					// the service.
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				
				else if ("fr.evdaro.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String s = intent.getStringExtra("fr.evdaro.quranmp3.extra.NOW_PLAYING_TEXT");
					
					// Empty text becomes "no track"; non-empty text while stopped is blanked
					// unless the title already reads "no track".
					if ((s == null) || (s.length() == 0))
					{
						s = getString(R.string.no_track);
					}
	                 
		 			else if ((activity.audioService != null) &&
		 				(activity.audioService.getPlayerState() == PlayerState.Stopped) &&
    	    			(statusText != null) && !statusText.equals(getString(R.string.no_track)))
	                {
			 			s = "";
	                }
					
					setTrackTitle(s);
				}
				
				else if ("fr.evdaro.quranmp3.broadcast.POSITION_CHANGED".equals(action))
				{
	    			if (activity.seekBar != null)
	    			{
						// The position goes to both the bar and the label; a missing extra counts
						// as 0.
						int position = intent.getIntExtra("fr.evdaro.quranmp3.extra.SEEK_POSITION", 0);
						
						activity.seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
	    			}
				}
				
				else if ("fr.evdaro.quranmp3.broadcast.ERROR".equals(action))
				{
					// A service error message replaces the track title; a missing message changes
					// nothing.
					String s = intent.getStringExtra("fr.evdaro.quranmp3.extra.ERROR_MESSAGE");
					
					if (s != null)
					{
						setTrackTitle(s);
					}
				}
			}
		}
	 }
    
    
	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
	 */
	public class SetRingtoneReceiver
	 	extends BroadcastReceiver
	{
		 final Audio25663 activity;  // For private access of activity
		 
		 
		 public SetRingtoneReceiver(Audio25663 playModule)
		 {
			 super();
			 
			 activity = playModule;
		 }
		 
		 
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("fr.evdaro.quranmp3.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			
			else if ("fr.evdaro.quranmp3.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}
	
	
	public class AudioCacheServiceReceiver
	 	extends BroadcastReceiver
	{
		 Audio25663 activity;  // For private access of activity
		 
		 
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
}
