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
 * Acts as its own click listener for the player buttons and as the PlaylistAdapter's item-click
 * and context-menu listener; refreshPlaylistView passes this instance to the adapter in all three
 * roles, so row taps arrive in onItemClick and long-press menus in onCreateContextMenu.
 */
public class Audio38653 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Static, so one helper is shared by every instance of this screen; here it is consulted only
	 * by isParentReachable.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
	
	/**
	 * -1 marks the title resource as unresolved; onCreate replaces it with
	 * AppUtils.getDefaultTitle, and the share actions use it for the fallback text when no track
	 * title is available.
	 */
	int appTitleRes = -1;
	private boolean retainedConfig;
	
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	
	/**
	 * Last text handed to setTrackTitleText, kept even when the title view is absent so
	 * onSaveInstanceState can persist it and refreshPlayerControls can tell whether the no_track
	 * placeholder is showing.
	 */
	private String statusText;
	/**
	 * Views cached after their first lookup; onStop nulls trackTitleView and progressBar so the
	 * next refresh finds them again in the current layout.
	 */
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar progressBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Null until onCreateOptionsMenu keeps the refresh item; while it is null,
	 * startRefreshAnimation can only record the request in startProgressWhenReady.
	 */
	private MenuItem refreshMenuItem;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list this screen shows and edits. It is replaced by the manager's playlist on
     * PLAYLIST_LOADED or PLAYLIST_EXPANDED, and by the service's own instance in
     * onServiceConnected when the two match, after which both sides share one object.
     */
    private Playlist playlist;
	private CacheHandle playlistManagerConnectionRef;
    private PlayerType streamType = PlayerType.STREAM;
    private AudioService audioService;
    
    /**
     * One Toast reused by showToast, so quick repeated taps on the shuffle or repeat buttons
     * replace the message instead of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Tint for the playback icons and time texts; applyThemeColors overwrites it with a
     * theme-derived or swatch color.
     */
    private int activeColor = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off; applyThemeColors
     * recomputes it whenever it sets activeColor.
     */
    private int inactiveColor = 0xDFFFFFFF;
    private int toolbarColor;
    
    /**
     * serviceBound turns true in onServiceConnected; bindPending is set as soon as bindService is
     * issued, so a second onStart before the connection arrives does not bind twice. onStop resets
     * both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Remembers a refresh-spinner request made before the options menu existed;
     * onCreateOptionsMenu replays it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it from
     * playlistExpandable.
     */
    private boolean needRefreshAction;
    /**
     * True when the track resources need the playlist manager to expand them; it selects the load
     * or expand path in onCreate and onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Flipped on every Blinker tick so the current-time view alternates between visible and
     * invisible.
     */
    private boolean blinkState = false;
    /**
     * Feature switches that decide which context menu entries onCreateContextMenu adds and whether
     * onContextItemSelected acts on them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareItem = true;
    private boolean pendingAutoPlay;
    /**
     * Pending sound request carried across the write-settings screen and the permission dialogs:
     * pendingPermissionTrack holds a REQUEST_* code and pendingPermissionType holds the playlist
     * index, despite the names. -1 in either means nothing is pending, and each completion or
     * refusal path resets both.
     */
    private int pendingPermissionTrack = -1;
    private int pendingPermissionType = -1;
    
    /**
     * Created on the thread that builds the activity, so runnables posted from task callbacks run
     * on that thread, where dialogs may be shown and removed.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service once per second while it plays and mirrors the position on the seek bar
     * and current-time text. It reschedules itself only while isPlaying() holds, so the loop ends
     * by itself after a pause or stop; refreshPlayerControls starts it again.
     */
    private Runnable progressRunnable = new Runnable()
	{
        @Override
        public void run()
		{
			// onStop nulls progressBar, so the next tick returns here without rescheduling and
			// polling stops for the stopped screen.
			if(audioService == null || progressBar == null)
				return;
			
			int position = audioService.getPosition();
			
			// -1 from getPosition means no position is known; the time text then falls back to
			// 0:00.
			if(position != -1)
			{
				progressBar.setProgress(position);
				setCurrentTimeText(TimeFormatter.format(position));
			}
			else
			{
				progressBar.setProgress(position);
				setCurrentTimeText("0:00");
			}
			
			if(audioService.isPlaying())
				progressBar.postDelayed(progressRunnable, 1000);
        }
    };
	
	/**
	 * Started when playback is paused so the current time flashes, one visibility toggle per
	 * Blinker tick; stopBlinking halts it and forces the view visible so the readout is not left
	 * hidden.
	 */
	private Blinker blinkRunnable = new Blinker(new Runnable()
	{
		@Override
		public void run()
		{
			if(currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	});
	
	/**
	 * Passing -1 derives the active color from the contrast of the toolbar theme; any other value
	 * is used as given. The inactive color is then the toolbar theme blended with the active
	 * color, or the active color itself when no toolbar theme attribute resolves. Called with -1
	 * from onCreate and with the title color from onToolbarSwatchReady.
	 */
	private void applyThemeColors(int activeColor)
	{
		if(activeColor == -1)
		{
			// When the attribute resolves to 0 the previous activeColor is kept, which on the
			// first call is the field's initial value.
			int themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			
			if(themeRes != 0)
			{
				this.activeColor = ThemeUtils.contrastColor(ThemeUtils.getTheme(this, themeRes));
			}
		}
		else
			this.activeColor = activeColor;
		
		// Default for when no toolbar theme is found, so the indicators still get a tint.
		this.inactiveColor = this.activeColor;
		
		int themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		
		if(themeRes != 0)
			this.inactiveColor = ThemeUtils.blend(ThemeUtils.getTheme(this, themeRes), this.activeColor);
		
		ImageView imageView = (ImageView)findViewById(R.id.play);
		
		if(imageView != null)
			imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		
		imageView = (ImageView)findViewById(R.id.pause);
		
		if(imageView != null)
			imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		
		TextView textView = (TextView)findViewById(R.id.track_title);
		
		if(textView != null)
			textView.setTextColor(this.activeColor);
		
		textView = (TextView)findViewById(R.id.time_current);
		
		if(textView != null)
			textView.setTextColor(this.activeColor);
		
		imageView = (ImageView)findViewById(R.id.prev);
		
		if(imageView != null)
			imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		
		imageView = (ImageView)findViewById(R.id.next);
		
		if(imageView != null)
			imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		
		// Shuffle and repeat get the inactive tint here; updateShuffleIndicator and
		// updateRepeatIndicator re-tint them with activeColor for enabled modes.
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		
		if(imageView != null)
			imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		
		if(imageView != null)
			imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		
		textView = (TextView)findViewById(R.id.time_total);
		
		if(textView != null)
			textView.setTextColor(this.activeColor);
	}
	
	/**
	 * Turns a RingtoneManager type into the label used in the error toasts of
	 * setAsRingtoneOrSound; any other value throws, so callers must pass one of the three TYPE_
	 * constants.
	 */
	private String getRingtoneTypeLabel(int type)
	{
		switch(type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}
	
	/**
	 * Applies a repeat mode everywhere it lives: the service, the local playlist, the indicator
	 * icon and the REPEAT_MODE preference, then shows the optional toast. A null or empty message
	 * shows nothing.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
	{
		if(audioService != null)
			audioService.setRepeatMode(repeatMode);
		
		if(playlist != null)
			playlist.repeatMode = repeatMode;
		
		updateRepeatIndicator(repeatMode);
		
		SharedPreferences sp = getPrefs();
		
		if(sp != null)
		{
			SharedPreferences.Editor ed = sp.edit();
			
			if(ed != null)
			{
				// Stored as the enum constant's name because getSavedRepeatMode reads it back with
				// valueOf; renaming a constant would make a previously stored value throw there.
				// commit writes synchronously, so the next read sees the new mode.
				ed.putString("REPEAT_MODE", repeatMode.name());
				ed.commit();
			}
		}
			
		if(toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}
	
	/**
	 * Builds the event name from the subject, giving audio_event for Audio.
	 */
	private static String getEventName()
	{
		final String subject = "Audio";
		String eventName = subject.toLowerCase() + "_event";
		
		return eventName;
	}
	
	/**
	 * Persists the track-info dialog state so a recreated screen shows the same text at the same
	 * scroll offset, plus the refresh and status flags. onCreate reads every key back, so the key
	 * names here and there must stay identical, including LastBad7Html.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		
		if(gettingTrackInfo != null)
			savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		if(showingTrackInfo && trackInfoView != null)
		{
			// The scroll offset is read from the live dialog view only while the dialog is up;
			// otherwise no offset is written and onCreate falls back to 0.
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			
			if(scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}
	
	/**
	 * On return from the stopped state an expandable playlist is brought back according to the
	 * manager's stored status: EXPANDED expands the resources again, SAVED reloads the saved file
	 * within 86400000 ms (24 × 60 × 60 × 1000, one day); any other status leaves the current
	 * playlist as it is.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		if(playlistExpandable)
		{
			AdManager.resume();
			PlaylistStatus playlistStatus = Audio38653_PlaylistManager.readStatus(this);
			
			if(playlistStatus == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if(playlistStatus == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}
	
	/**
	 * Binds the audio service and registers the three local receivers, each only if not already
	 * done; onStop removes them again. The controls are refreshed last so they reflect the service
	 * state known at this point.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		
		streamType = PodcastPreferences.getPlayerType(this);
		
		if(!serviceBound && !bindPending)
		{
			bindPending = true;
			
			// The bind intent names the service class and carries the START action and player type
			// 0, the same type the play intents use; BIND_AUTO_CREATE creates the service if it is
			// not running.
			Intent intent = new Intent("fr.evdaro.quranmp3.audio.action.START", null, this, AudioService.class);
			intent.putExtra("fr.evdaro.quranmp3.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Receivers are created only when the field is null; onStop unregisters them and nulls the
		// fields, so each start registers one instance of each.
		if(audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("fr.evdaro.quranmp3.broadcast.STATE_CHANGED");
			filter.addAction("fr.evdaro.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("fr.evdaro.quranmp3.broadcast.POSITION_CHANGED");
			filter.addAction("fr.evdaro.quranmp3.broadcast.TRACK_CHANGED");
			filter.addAction("fr.evdaro.quranmp3.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			
			if(audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		
		if(ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("fr.evdaro.quranmp3.SetRingtoneService.RINGTONE_SET");
			filter.addAction("fr.evdaro.quranmp3.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			
			if(ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		
		if(playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("fr.evdaro.quranmp3.Audio38653.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("fr.evdaro.quranmp3.Audio38653.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("fr.evdaro.quranmp3.Audio38653.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("fr.evdaro.quranmp3.Audio38653.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("fr.evdaro.quranmp3.Audio38653.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			
			if(playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
		
		refreshPlayerControls();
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
	
	/**
	 * Stores scroll position and current track before the screen can be stopped or destroyed;
	 * refreshPlaylistView restores the scroll position from the same preferences.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		
		saveListPosition();
		retainedConfig = false;
	}
	
	/**
	 * Tears down in order: saves an expandable playlist, cancels the cache sync, unbinds the
	 * service and unregisters all receivers, then drops cached views and stops the refresh spinner
	 * and blinking.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		
		// A save is skipped while the manager is already saving or expanding, so a second request
		// is not started on top of one in progress.
		if(playlistExpandable && !Audio38653_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		
		if(cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		if(serviceBound)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			bindPending = false;
		}
		
		if(audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if(ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if(playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// Nulling progressBar also ends the polling loop in progressRunnable at its next tick.
		trackTitleView = null;
		progressBar = null;
		stopRefreshAnimation();
		stopBlinking();
	}
    
    /**
     * Cancels a pending track-info fetch and clears the item it was fetching before the base class
     * tears down.
     */
    @Override
    protected void onDestroy()
    {
        if(trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }
    
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint()
    {}

    /**
     * A swatch of -1 means none was found, and the controls bar keeps its background; the title
     * color is always passed on, where -1 makes applyThemeColors fall back to theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor)
    {
        if(swatchColor != -1)
        {
            toolbarColor = swatchColor;
            
            LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);
            
            if(ll != null)
                ll.setBackgroundColor(toolbarColor);
        }
        
        applyThemeColors(titleColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }
    
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
    
    /**
     * Base-class hook that supplies this screen's layout.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }
    
    /**
     * Asks the shared helper whether the parent screen can be navigated to, passing the material
     * key it expects.
     */
    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isParentReachable(this, "material");
    }
    
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }
    
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio38653_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainedConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Negative positions are ignored; any other position plays that row through playTrackAt.
     */
    @Override
    public void onItemClick(int position)
    {
        if(position < 0)
            return;
        
        playTrackAt(position);
        
        getEventName();
        getActivityTitleForAnalytics();
    }
	
	/**
	 * Reads the repeat mode from REPEAT_MODE, defaulting to OFF. valueOf throws rather than
	 * returning null on an unknown name, so the fallback chain below (local playlist, then
	 * service, then OFF) runs only when getPrefs returns null. Example: a stored ALL_TRACKS comes
	 * back as Playlist.RepeatMode.ALL_TRACKS.
	 */
	private Playlist.RepeatMode getSavedRepeatMode()
	{
		Playlist.RepeatMode result = null;
		SharedPreferences sp = getPrefs();
		
		if(sp != null)
		{
			String s = sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			
			result = Playlist.RepeatMode.valueOf(s);
		}
		
		if(result == null)
		{
			if(playlist != null)
				result = playlist.repeatMode;
			else if(audioService != null)
				result = audioService.getRepeatMode();
			else
				result = Playlist.RepeatMode.OFF;
		}
		
		return result;
	}
	
	/**
	 * Same scheme as getSavedRepeatMode for the shuffle mode, stored under PLAYLIST_MODE with
	 * SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		Playlist.ShuffleMode result = null;
		SharedPreferences sp = getPrefs();
		
		if(sp != null)
		{
			String s = sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			
			result = Playlist.ShuffleMode.valueOf(s);
		}
		
		if(result == null)
		{
			if(playlist != null)
				result = playlist.shuffleMode;
			else if(audioService != null)
				result = audioService.getShuffleMode();
			else
				result = Playlist.ShuffleMode.SEQUENTIAL;
		}
		
		return result;
	}

    /**
     * Runs each time the menu is about to show, checking the submenu entries that match the saved
     * modes. Any shuffle mode other than SEQUENTIAL checks the on entry; any repeat mode other
     * than ONE_TRACK or ALL_TRACKS checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		
		if(item != null)
		{
			SubMenu sub = item.getSubMenu();
			
			if(sub != null)
			{
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				int id;
				
				if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					id = R.id.shuffle_mode_off;
				else
					id = R.id.shuffle_mode_on;
				
				item = sub.findItem(id);
				
				if(item != null)
					item.setChecked(true);
			}
		}
		
		item = menu.findItem(R.id.repeat_mode);
		
		if(item != null)
		{
			SubMenu sub = item.getSubMenu();
			
			if(sub != null)
			{
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				int id;
				
				switch(repeatMode)
				{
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
				
				item = sub.findItem(id);
				
				if(item != null)
					item.setChecked(true);
			}
		}
		
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Sets the shuffle mode on the local playlist and on the service's playlist, shuffling each
     * when SHUFFLE is chosen, then updates the indicator, the PLAYLIST_MODE preference and the
     * optional toast. Choosing SEQUENTIAL here only assigns the mode field.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        if(playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
			
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
        }
        
		Playlist servicePlaylist = null;
		
		if(audioService != null)
			servicePlaylist = audioService.getPlaylist();
		
        if(servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
			
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// The service's copy is reshuffled only when there is no local playlist or
				// sameContent returns false for the pair; otherwise it keeps its current order.
				if((playlist == null) || !servicePlaylist.sameContent(playlist))
					servicePlaylist.shuffle();
			}
        }
        
		updateShuffleIndicator(shuffleMode);
		
		SharedPreferences sp = getPrefs();
		
		if(sp != null)
		{
			SharedPreferences.Editor ed = sp.edit();
			
			if(ed != null)
			{
				ed.putString("PLAYLIST_MODE", shuffleMode.name());
				ed.commit();
			}
		}
			
        if(toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Returns true for items fully handled here. The shuffle entries set handled to false after
     * applying the mode, and the repeat entries do so when there is no playlist, so those clicks
     * also reach the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
		int id = item.getItemId();
		
		boolean handled = true;
		
		switch(id)
		{
			case R.id.refresh:
			{
				// The list position is saved before the playlist is rebuilt from the track
				// resources, so refreshPlaylistView can scroll back to it.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				
				handled = true;
				break;
			}
			case R.id.share:
			{
				// Share text comes from the first source available: the prepared service track
				// (its title unless it is the no_track text, then the item URL), else the local
				// playlist's current item via getNowPlayingText, else the app title. Example:
				// title T and URL u give listening_to filled with T, a space, then u.
				String result = "";
				
				if(audioService != null && audioService.isPrepared())
				{
					String title = audioService.getTrackTitle();
					
					if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
						result = getString(R.string.listening_to, title);
					
					AudioItem audioItem = audioService.getCurrentItem();
					
					if(audioItem != null && audioItem.hasUrl())
					{
						if(result.length() > 0)
							result += " ";
						
						result += audioItem.url;
					}
				}
				else if(playlist != null && playlist.currentIndex() != -1)
				{
					AudioItem currentItem = playlist.getCurrentItem();
					result = getNowPlayingText(currentItem);
				}
				
				if(result.length() == 0)
					result = getString(R.string.listening_to, AppUtils.getAppTitle(this, appTitleRes));
				
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, result);
				startActivity(shareIntent);
				
				handled = true;
				break;
			}
			case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				handled = false;
				break;
			}
			case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				handled = false;
				break;
			}
			case R.id.stop:
			{
				if(audioService != null)
				{
					// Stopping goes through startService with the service's stop action, so it is
					// handled like any other command intent.
					Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					
					startService(startIntent);
				}
				
				handled = true;
				break;
			}
			case R.id.goto_current_track:
			{
				// This entry always shows the no-current-track message.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.repeat_mode_single:
			{
				if(playlist != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				else
					handled = false;
				
				break;
			}
			case R.id.repeat_mode_all:
			{
				if(playlist != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				else
					handled = false;
				
				break;
			}
			case R.id.repeat_mode_off:
			{
				if(playlist != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				else
					handled = false;
				
				break;
			}
			default:
			{
				handled = false;
				break;
			}
		}
		
		if(!handled)
			return super.onOptionsItemSelected(item);
		
		return true;
	}

    /**
     * Builds the long-press menu for one row. Every entry uses the row position as its item id and
     * a MENU_GROUP_ constant as its group id, which is how onContextItemSelected recovers both the
     * action and the track. Invalid positions get no entries.
     */
    @Override
	public void onCreateContextMenu(ContextMenu contextMenu, int position)
	{
		if(playlist == null || !playlist.isValidIndex(position))
			return;
		
		AudioItem track = playlist.getItem(position);
		
		if(track != null)
		{
			contextMenu.setHeaderTitle(track.title);
			contextMenu.add(MENU_GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
		}
		else
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
		
		// The ringtone entry appears only on devices that report phone support; notification and
		// alarm sounds do not depend on it.
		if(ringtoneEnabled && hasPhoneService())
			contextMenu.add(MENU_GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
		
		if(notificationSoundEnabled)
			contextMenu.add(MENU_GROUP_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
		
		if(alarmSoundEnabled)
			contextMenu.add(MENU_GROUP_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		
		if(shareEnabled)
			contextMenu.add(MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
	}
	
	/**
	 * From API 23 writing system settings needs an explicit user grant that
	 * Settings.System.canWrite reports; below API 23 true is returned without checking.
	 */
	private boolean canWriteSettings()
	{
		if(Build.VERSION.SDK_INT >= 23)
			return Settings.System.canWrite(this);
		else
			return true;
	}
	
	/**
	 * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing
	 * service counts as having a phone.
	 */
	private boolean hasPhoneService()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * First step for a device that cannot write settings: remembers the request, explains it, and
	 * on OK opens the system write-settings screen for this package with WRITE_SETTINGS_REQUEST.
	 * onActivityResult continues from there; Cancel or dismissing the dialog clears the pending
	 * request.
	 */
	private void requestWriteSettingsPermission(int track, int type)
	{
		pendingPermissionTrack = track;
		pendingPermissionType = type;
		String message = getString(R.string.write_settings_permission_request);
		
		DialogInterface.OnClickListener positive = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				switch(id)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI opens the settings page of this application rather than
						// the general list.
						intent.setData(Uri.parse("package:fr.evdaro.quranmp3"));
						startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
						break;
					}
					default:
					{
						pendingPermissionTrack = -1;
						pendingPermissionType = -1;
						break;
					}
				}
			}
		};
		
		DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingPermissionTrack = -1;
				pendingPermissionType = -1;
			}
		};
		
		showPermissionDialog(message, positive, cancel);
	}
	
	/**
	 * The same listener serves both buttons; each listener tells them apart by the BUTTON_POSITIVE
	 * id, so Cancel takes the default branch.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		
		builder
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener);
		builder
			.create()
			.show();
	}
	
	/**
	 * Second step: checks WRITE_EXTERNAL_STORAGE. If held, the sound is applied at once and the
	 * pending request cleared; otherwise it is requested, with an explanation dialog first when
	 * the platform says one is needed. The REQUEST_* code doubles as the permission request code,
	 * which is how onRequestPermissionsResult knows which sound type to apply.
	 */
	private void requestStoragePermissionForRingtone(int track, int type)
	{
		pendingPermissionTrack = track;
		pendingPermissionType = type;
		String permissionName = "android.permission.WRITE_EXTERNAL_STORAGE";
		
		if(android.support.v4.content.a_2.checkSelfPermission(this, permissionName) != PackageManager.PERMISSION_GRANTED)
		{
			boolean needsExplanation = ActivityCompat.shouldShowRequestPermissionRationale(this, permissionName);
			
			if(needsExplanation)
			{
				String message = getString(R.string.file_save_permission_request);
				
				DialogInterface.OnClickListener positive = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						switch(id)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// pendingPermissionTrack was set to track above, so this uses the
								// same REQUEST_* code as the direct request below.
								ActivityCompat.requestPermissions(Audio38653.this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionTrack);
								break;
							}
							default:
							{
								pendingPermissionTrack = -1;
								pendingPermissionType = -1;
								break;
							}
						}
					}
				};
				
				DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionTrack = -1;
						pendingPermissionType = -1;
					}
				};
				
				showPermissionDialog(message, positive, cancel);
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[] {permissionName}, track);
			}
		}
		else
		{
			// Maps the REQUEST_* code to a RingtoneManager type; the type argument here carries
			// the playlist index. Example: REQUEST_NOTIFICATION_SOUND with index 5 calls
			// setAsRingtoneOrSound(5, TYPE_NOTIFICATION).
			switch(track)
			{
				case REQUEST_RINGTONE:
					setAsRingtoneOrSound(type, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_NOTIFICATION_SOUND:
					setAsRingtoneOrSound(type, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_ALARM_SOUND:
					setAsRingtoneOrSound(type, RingtoneManager.TYPE_ALARM);
					break;
			}
			
			pendingPermissionTrack = -1;
			pendingPermissionType = -1;
		}
	}

    /**
     * Handles the return from the write-settings screen. The result code is not used because
     * canWriteSettings checks the grant directly; if it is now allowed and a request is pending,
     * the flow moves on to the storage step, otherwise the pending request is dropped. Every
     * request code still reaches the base class.
     */
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch(requestCode)
		{
			case WRITE_SETTINGS_REQUEST:
			{
				if(canWriteSettings())
				{
					if(pendingPermissionTrack != -1 && pendingPermissionType != -1)
						requestStoragePermissionForRingtone(pendingPermissionTrack, pendingPermissionType);
				}
				else
				{
					pendingPermissionTrack = -1;
					pendingPermissionType = -1;
				}
				
				break;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

    /**
     * The item id is the playlist position put there by onCreateContextMenu and the group id
     * selects the action; an id of -1 goes straight to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
		int id = item.getItemId();
		
        if(id == -1)
            return super.onContextItemSelected(item);
		
		switch(item.getGroupId())
		{
			case MENU_GROUP_TRACK_INFO:
			{
				if(this.playlist != null)
				{
					AudioItem track = playlist.getItem(id);
					
					if(track != null)
					{
						track.liveInfo.isLive();
						
						// The item is kept in gettingTrackInfo because onPrepareDialog for the
						// progress dialog reads it to decide which fetch to start.
						gettingTrackInfo = track;
						showDialog(GETTING_TRACK_INFO_DIALOG);
					}
				}
				
				return true;
			}
			case MENU_GROUP_RINGTONE:
			{
				// Without write-settings access the user is sent through
				// requestWriteSettingsPermission first; with it, the flow goes straight to the
				// storage permission step. The notification and alarm entries below follow the
				// same path.
				if(ringtoneEnabled)
				{
					if(canWriteSettings())
						requestStoragePermissionForRingtone(REQUEST_RINGTONE, id);
					else
						requestWriteSettingsPermission(REQUEST_RINGTONE, id);
				}
				
				return true;
			}
			case MENU_GROUP_NOTIFICATION_SOUND:
			{
				if(notificationSoundEnabled)
				{
					if(canWriteSettings())
						requestStoragePermissionForRingtone(REQUEST_NOTIFICATION_SOUND, id);
					else
						requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND, id);
				}
				
				return true;
			}
			case MENU_GROUP_ALARM_SOUND:
			{
				if(alarmSoundEnabled)
				{
					if(canWriteSettings())
						requestStoragePermissionForRingtone(REQUEST_ALARM_SOUND, id);
					else
						requestWriteSettingsPermission(REQUEST_ALARM_SOUND, id);
				}
				
				return true;
			}
			case MENU_GROUP_SHARE:
			{
				if(shareEnabled)
				{
					Intent shareIntent = null;
					
					if(playlist != null)
					{
						AudioItem item2 = playlist.getItem(id);
						
						if(item2 != null)
						{
							String musicExtraText = getNowPlayingText(item2);
							
							if(musicExtraText.length() == 0)
								musicExtraText = getString(R.string.listening_to, AppUtils.getAppTitle(this, appTitleRes));
							
							shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							
							shareIntent.setType("text/plain");
							shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, musicExtraText);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					
					if(shareIntent != null)
						startActivity(shareIntent);
				}
				
				return true;
			}
			// Builds a play command for this row, wraps it in a PendingIntent and passes it to the
			// cache service along with the download request; live streams and non-stream items are
			// skipped.
			case MENU_GROUP_DOWNLOAD_AND_PLAY:
			{
				if(this.playlist != null)
				{
					AudioItem item2 = this.playlist.getItem(id);
					
					if(item2 != null && item2.isStream() && !item2.liveInfo.isLive())
					{
						// Distinct request codes from IdGenerator keep each PendingIntent
						// separate, since the platform treats PendingIntents with equal intents
						// and equal request codes as the same one, and extras such as the track
						// index do not count toward that equality.
						int requestId = IdGenerator.nextId();
						
						Playlist localPlaylist = playlist;
						String title = item2.title;
						
						Intent playIntent = new Intent("fr.evdaro.quranmp3.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("fr.evdaro.quranmp3.extra.TRACK_INDEX", id);
						playIntent.putExtra("fr.evdaro.quranmp3.extra.PLAYER_TYPE", 0);
						
						if(localPlaylist != null)
							playIntent.putExtra("fr.evdaro.quranmp3.extra.PLAYLIST_ID", localPlaylist.id);
						
						playIntent.putExtra("fr.evdaro.quranmp3.extra.PLAYLIST_MANAGER_PREFIX", Audio38653_PlaylistManager.getPreferencesName());
						
						if(title != null && !title.isEmpty())
							playIntent.putExtra("fr.evdaro.quranmp3.extra.TITLE", title);
						
						Intent playlistLoadIntent = Audio38653_PlaylistManager.createLoadIntent(this, Audio38653_PLAYLIST_FILENAME);
						// A second PendingIntent, for loading the saved playlist file, travels
						// inside the play command with its own request code.
						playIntent.putExtra("fr.evdaro.quranmp3.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), playlistLoadIntent, 0));
						
						PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
						
						if(pendingIntent == null)
						{
							Toast.makeText(Audio38653.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						
						// Download the track and start playing it once it is cached
						
						if(cacheService != null)
							cacheService.startDownload(item2.url, false, true, pendingIntent);
						else
						{
							final Class<?> activityClass2 = AudioCacheService.class;
							
							Intent cacheIntent = new Intent("fr.evdaro.quranmp3.AudioCache.action.DOWNLOAD");
							Context context = this.getApplicationContext();
							cacheIntent.setClass(context, activityClass2);
							cacheIntent.putExtra("fr.evdaro.quranmp3.extra.FROM_URI", item2.url);
							cacheIntent.putExtra("fr.evdaro.quranmp3.extra.AUTOPLAY", true);
							cacheIntent.putExtra("fr.evdaro.quranmp3.extra.AUTOPLAY_INTENT", pendingIntent);
							
							startService(cacheIntent);
						}
						
						// Breaking out instead of returning sends this path through the analytics
						// calls at the end.
						break;
					}
				}
				
				return true;
			}
			// Download without playback: handled by the bound cache service when present,
			// otherwise by starting the cache service with a DOWNLOAD intent whose AUTOPLAY extra
			// is false.
			case MENU_GROUP_DOWNLOAD:
			{
				if(this.playlist != null)
				{
					AudioItem item2 = this.playlist.getItem(id);
					
					if(item2 != null && item2.isStream() && !item2.liveInfo.isLive())
					{
						if(cacheService != null)
						{
							cacheService.downloadItem(item2.url);
							return true;
						}
						
						final Class<?> activityClass2 = AudioCacheService.class;
						
						Intent cacheIntent = new Intent("fr.evdaro.quranmp3.AudioCache.action.DOWNLOAD");
						Context context = this.getApplicationContext();
						cacheIntent.setClass(context, activityClass2);
						cacheIntent.putExtra("fr.evdaro.quranmp3.extra.FROM_URI", item2.url);
						cacheIntent.putExtra("fr.evdaro.quranmp3.extra.AUTOPLAY", false);
						
						startService(cacheIntent);
						return true;
					}
				}
				
				return true;
			}
			// Cancelling needs the bound cache service; without it nothing is sent.
			case MENU_GROUP_STOP_DOWNLOAD:
			{
				if(playlist != null && cacheService != null)
				{
					AudioItem item2 = playlist.getItem(id);
					
					if(item2 != null)
						cacheService.cancelDownload(item2.url);
				}
				
				return true;
			}
			// Deletes the cached copy through the bound service or, when unbound, by starting the
			// cache service with a DELETE intent for the item URL.
			case MENU_GROUP_DELETE_CACHED_TRACK:
			{
				if(this.playlist != null)
				{
					AudioItem item2 = this.playlist.getItem(id);
					
					if(item2 != null)
					{
						if(cacheService != null)
							cacheService.deleteItem(item2.url);
						else
						{
							final Class<?> activityClass2 = AudioCacheService.class;
							
							Intent intent = new Intent("fr.evdaro.quranmp3.AudioCache.action.DELETE");
							Context context = this.getApplicationContext();
							intent.setClass(context, activityClass2);
							intent.putExtra("fr.evdaro.quranmp3.extra.FROM_URI", item2.url);
							
							startService(intent);
						}
					}
				}
				
				return true;
			}
			// Pause and stop act only when the service holds this same playlist and the row is its
			// current track; otherwise the command is ignored.
			case MENU_GROUP_PAUSE_TRACK:
			{
				if(audioService != null && this.playlist != null)
				{
					if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentTrack(id))
					{
						audioService.startIndex = 0;
						audioService.setResumeOnStart(false);
						
						Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(startIntent);
					}
				}
				
				return true;
			}
			case MENU_GROUP_STOP_TRACK:
			{
				if(audioService != null && this.playlist != null)
				{
					if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentTrack(id))
					{
						audioService.startIndex = 0;
						audioService.setResumeOnStart(false);
						
						Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(startIntent);
					}
				}
				
				return true;
			}
			// Restart seeks the current track to 0 and clears its stored cache progress; for any
			// other row only the cache progress is cleared, and only with a bound cache service.
			// The rows are redrawn only when something changed.
			case MENU_GROUP_RESTART_TRACK:
			{
				boolean result = false;
				
				if(audioService != null && this.playlist != null)
				{
					if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentTrack(id))
					{
						audioService.startIndex = 0;
						audioService.setResumeOnStart(false);
						audioService.seekTo(0);
						
						if(cacheService != null)
							cacheService.setProgress(this.playlist.urlAt(id), 0);
						
						result = true;
					}
					else if(cacheService != null)
					{
						cacheService.setProgress(this.playlist.urlAt(id), 0);
						result = true;
					}
					
					if(result)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						
						if(adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				
				return true;
			}
			// Both entries play the row; the break leads to the analytics calls below.
			case MENU_GROUP_START_PLAYING:
			case MENU_GROUP_REPLAY:
			{
				playTrackAt(id);
				
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}
		
		getEventName();
		getActivityTitleForAnalytics();
		return true;
	}
	
	/**
	 * Builds the share text for one item: the title, then artist, album and year in parentheses
	 * (each only if non-empty, comma-separated), then the URL, all inserted into the listening_to
	 * string. Example: title A, artist B, no album, year 2001, URL u gives A (B, 2001) u. An item
	 * without a title uses its URL alone; a null item yields an empty caption.
	 */
	private String getNowPlayingText(AudioItem item)
	{
		String avCaption = "";
		
		if(item != null)
		{
			String title = item.title;
			
			if(title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				
				if(hasArtist || hasAlbum || hasYear)
				{
					avCaption = title + " (";
					
					if(hasArtist)
					{
						avCaption += artist;
						
						if(hasAlbum)
						{
							avCaption += ", ";
							avCaption += album;
						}
						
						if(hasYear)
						{
							avCaption += ", ";
							avCaption += year;
						}
					}
					else if(hasAlbum)
					{
						avCaption += album;
						
						if(hasYear)
						{
							avCaption += ", ";
							avCaption += year;
						}
					}
					else
					{
						avCaption += year;
					}
					
					avCaption += ")";
				}
				else
					avCaption = title;
				
				if(item.hasUrl())
				{
					if(avCaption.length() > 0)
						avCaption += " ";
					
					avCaption += item.url;
				}
			}
			else
			{
				String url = item.url;
				
				if(url != null && url.length() > 0)
					avCaption = item.url;
			}
		}
		
		String result = getString(R.string.listening_to, avCaption);
		return result;
	}
	
	/**
	 * Hands one track to SetRingtoneService to be set as ringtone, notification or alarm sound. It
	 * needs mounted external storage, a playlist, a valid index and a non-live item, and the
	 * ringtone type also needs phone support; each failure shows its own toast instead of starting
	 * the service. The first parameter is the playlist index and the second a RingtoneManager
	 * type.
	 */
	private void setAsRingtoneOrSound(int track, int type)
	{
		boolean externalStorageOK = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		
		if(externalStorageOK)
		{
			if(playlist != null)
			{
				AudioItem item = null;
				
				if(playlist.isValidIndex(track))
					item = playlist.getItem(track);
				
				if(item != null)
				{
					if(item.liveInfo.isLive())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
						return;
					}
					
					boolean enabled = hasPhoneService() || (type != RingtoneManager.TYPE_RINGTONE);
					
					if(enabled)
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						
						intent.putExtra("fr.evdaro.quranmp3.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("fr.evdaro.quranmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("fr.evdaro.quranmp3.SetRingtoneService.RINGTONE_TYPE", type);
						
						startService(intent);
					}
					else
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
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
		}
		else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
	}
	
	/**
	 * The request code is the REQUEST_* value chosen when asking, and pendingPermissionType still
	 * holds the playlist index. Only a grant of the first permission applies the sound; the
	 * pending pair is cleared afterwards on every path, including codes passed to the base class.
	 */
	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
        switch(requestCode)
		{
        	case REQUEST_RINGTONE:
			{
				// If request is cancelled grantResults array is empty
				
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtoneOrSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
				}
				
				break;
			}
			case REQUEST_NOTIFICATION_SOUND:
			{
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtoneOrSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
				}
				
				break;
			}
			case REQUEST_ALARM_SOUND:
			{
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtoneOrSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
				}
				
				break;
			}
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        
        pendingPermissionTrack = -1;
		pendingPermissionType = -1;
    }
	
	/**
	 * SEQUENTIAL shows the shuffle icon with the inactive tint; SHUFFLE keeps the current icon and
	 * gives it the active tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);
		
		if(imageView != null)
		{
			int colorFilter;
			
			switch(shuffleMode)
			{
				case SEQUENTIAL:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					colorFilter = inactiveColor;
					break;
				case SHUFFLE:
					colorFilter = activeColor;
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			
			imageView.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * OFF shows the plain repeat icon with the inactive tint, ONE_TRACK switches to the repeat-one
	 * icon and ALL_TRACKS to the plain icon, both ending with the active tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		
		if(imageView != null)
		{
			int colorFilter;
			
			switch(repeatMode)
			{
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					colorFilter = inactiveColor;
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					colorFilter = activeColor;
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					colorFilter = activeColor;
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			
			imageView.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
		}
	}
    
    /**
     * Dispatches the player buttons by view id. Play, pause and stop are sent to the service as
     * command intents; previous and next go to the service only when it holds this playlist,
     * otherwise they just move the local playlist's current item and redraw the rows without
     * playing anything.
     */
    @Override
    public void onClick(View view)
	{
        if(view == null)
            return;
		
		int id = view.getId();
		
		if(id == R.id.play)
		{
			if(audioService != null)
			{
				// Play first hands the local playlist to the service and then requests the
				// playlist's current index, or 0 when there is no playlist.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				
				final Class<?> activityClass = audioService.getClass();
				Intent startIntent = new Intent(audioService.getPlayAction(), null, this, activityClass);
				startIntent.putExtra("fr.evdaro.quranmp3.extra.TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0);
				startIntent.putExtra("fr.evdaro.quranmp3.extra.PLAYER_TYPE", 0);
				startService(startIntent);
				
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if(id == R.id.pause)
		{
			if(audioService != null)
			{
				final Class<?> activityClass = audioService.getClass();
				Intent startIntent = new Intent(audioService.getPauseAction(), null, this, activityClass);
				
				startService(startIntent);
			}
		}
		else if(id == R.id.stop)
		{
			if(audioService != null)
			{
				final Class<?> activityClass = audioService.getClass();
				Intent startIntent = new Intent(audioService.getStopAction(), null, this, activityClass);
				
				startService(startIntent);
			}
		}
		else if(id == R.id.prev)
		{
			if(isCurrentPlaylistPlaying())
			{
				final Class<?> activityClass = audioService.getClass();
				Intent startIntent = new Intent(audioService.getPreviousAction(), null, this, activityClass);
				
				startService(startIntent);
			}
			else if(playlist != null)
			{
				playlist.previous();
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if(id == R.id.next)
		{
			if(isCurrentPlaylistPlaying())
			{
				final Class<?> activityClass = audioService.getClass();
				Intent startIntent = new Intent(audioService.getNextAction(), null, this, activityClass);
				
				startService(startIntent);
			}
			else if(playlist != null)
			{
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if(id == R.id.indicator_shuffle)
		{
			// Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the saved mode rather
			// than the playlist field.
			Playlist.ShuffleMode defaultShuffleMode = getSavedShuffleMode();
			String toastMessage;
			
			if(defaultShuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				defaultShuffleMode = Playlist.ShuffleMode.SHUFFLE;
				toastMessage = getString(R.string.audio_shuffle_is_on);
			}
			else
			{
				defaultShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				toastMessage = getString(R.string.audio_shuffle_is_off);
			}
			
			setShuffleMode(defaultShuffleMode, toastMessage);
		}
		else if(id == R.id.indicator_repeat)
		{
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
			// step; any other mode leaves everything unchanged.
			Playlist.RepeatMode defaultRepeatMode = getSavedRepeatMode();
			String toastMessage;
			
			switch(defaultRepeatMode)
			{
				case OFF:
					defaultRepeatMode = Playlist.RepeatMode.ONE_TRACK;
					toastMessage = getString(R.string.repeating_current_song);
					break;
				case ONE_TRACK:
					defaultRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
					toastMessage = getString(R.string.repeating_all_songs);
					break;
				case ALL_TRACKS:
					defaultRepeatMode = Playlist.RepeatMode.OFF;
					toastMessage = getString(R.string.repeat_is_off);
					break;
				default:
					return;
			}
			
			setRepeatMode(defaultRepeatMode, toastMessage);
		}
    }
    
    private void setTrackTitleText(String text)
	{
		statusText = text;
		
		if(trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		
		if(trackTitleView != null)
			trackTitleView.setText(text);
	}
    
    private void setCurrentTimeText(String text)
	{
		if(currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		
		if(currentTimeView != null)
			currentTimeView.setText(text);
	}
    
    private void setTotalTimeText(String text)
	{
        if(totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        
        if(totalTimeView != null)
            totalTimeView.setText(text);
	}
	
	/**
	 * The caller's flag counts only when the service holds this playlist. When both buttons are
	 * found, exactly one is visible: pause while playing, play otherwise.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		isPlaying = isPlaying && isCurrentPlaylistPlaying();
		
		if(playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		
		if(playButton != null)
		{
			if(isPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		
		if(pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		
		if(pauseButton != null)
		{
			if(isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
    
    /**
     * Resynchronises the controls with the service. Without a service, or when the service holds
     * another playlist, everything is reset to the idle state. Otherwise the seek bar is enabled
     * and, once prepared, gets the duration as its maximum, the current position, both time texts
     * and the polling loop if playing. The seek listener is installed again on each call.
     */
    private void refreshPlayerControls()
	{
		progressBar = (SeekBar)findViewById(R.id.seekbar);
		
		if(progressBar != null)
		{
			if(audioService == null || !isCurrentPlaylistPlaying())
			{
				progressBar.setEnabled(false);
				progressBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitleText(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				
				if(adapter != null)
					adapter.notifyDataSetChanged();
				
				return;
			}
			
			progressBar.setEnabled(true);
			
			if(audioService.isPrepared())
			{
				progressBar.setMax(audioService.getDuration());
				
				// The title is taken from the service only when no title view has been found yet,
				// no status text exists, or the no_track placeholder is showing, so text set from
				// NOW_PLAYING_TEXT_CHANGED is not replaced. playTrackAt nulls trackTitleView
				// before calling here, which makes this branch run.
				if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
				{
					String trackTitle = audioService.getTrackTitle();
					setTrackTitleText(trackTitle);
				}
				
				int position = audioService.getPosition();
				
				if(position != -1)
				{
					progressBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else
				{
					progressBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				
				int duration = audioService.getDuration();
				String durationText;
				
				// -1 means the duration is unknown; the total then reads 0:00.
				if(duration != -1)
					durationText = TimeFormatter.format(duration);
				else
					durationText = "0:00";
				
				setTotalTimeText(durationText);
				
				if(audioService.isPlaying())
					progressBar.postDelayed(progressRunnable, 1000);
			}
			else
				progressBar.setProgress(0);
			
			progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					// Only drags by the user seek; setProgress calls from the polling loop and
					// broadcasts arrive with fromUser false. The time text follows the drag even
					// when the service holds another playlist, but then no seek is sent.
					if(fromUser && audioService != null)
					{
						if(isCurrentPlaylistPlaying())
							audioService.seekTo(progress);
						
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}
			});
			
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	
	/**
	 * Shows the refresh item's action view as a progress indicator. If the menu does not exist
	 * yet, startProgressWhenReady records the request so onCreateOptionsMenu can start it.
	 */
	private void startRefreshAnimation()
	{
		if(refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		
		startProgressWhenReady = refreshMenuItem == null;
	}
	
	/**
	 * Called by the live-stream fetch callback and for URLs matching lastBadHtml. It clears the
	 * fetch state at once, then posts the dialog work to the handler: the progress dialog is
	 * removed, the info fields are filled and TRACK_INFO_DIALOG is shown.
	 */
	private void showTrackInfo(final AudioItem item, final TrackData info)
	{
		trackInfoTask = null;
		
		gettingTrackInfo = null;
		
		if(handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(GETTING_TRACK_INFO_DIALOG);
					
					// The comparison with TrackData.empty() is by reference, so only that shared
					// object counts as no data.
					if(info != null && info != TrackData.empty())
					{
						final String EOLN = System.getProperty("line.separator");
						trackInfoTitle = info.getTitle();
						
						// Example: item title X with stream title Y gives X, two line separators,
						// then Y; an empty stream title leaves X alone.
						if(trackInfoTitle.length() > 0)
							trackInfoTitle = item.title + EOLN + EOLN + trackInfoTitle;
						else
							trackInfoTitle = item.title;
						
						int statusRes;
						
						// The stats block has five lines: online or offline status, current and
						// unique listeners, peak, maximum, and bitrate; the last line has no
						// trailing separator.
						if(info.online != 0)
							statusRes = R.string.metadata_status_online;
						else
							statusRes = R.string.metadata_status_offline;
						
						String status = getString(statusRes);
						
						String data = status + EOLN;
						
						String currentListenersCaption = getString(R.string.metadata_current_listeners, info.listeners, info.uniqueListeners);
						data += currentListenersCaption + EOLN;
						String peakListenersCaption = getString(R.string.metadata_peak_listeners, info.peakListeners);
						data += peakListenersCaption + EOLN;
						String maxListenersCaption = getString(R.string.metadata_max_listeners, info.maxListeners);
						data += maxListenersCaption + EOLN;
						String bitrateCaption = getString(R.string.metadata_bitrate, info.bitrate);
						data += bitrateCaption;
						
						trackInfoShoutcast = data;
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
				}
			});
		}
	}
	
	/**
	 * Collapses the spinner and clears any deferred start request.
	 */
	private void stopRefreshAnimation()
	{
		if(refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		
		startProgressWhenReady = false;
	}
	
	/**
	 * Despite the name, true whenever the service exists and holds a playlist matching the local
	 * one, whether it is playing, paused or stopped.
	 */
	private boolean isCurrentPlaylistPlaying()
	{
		return audioService != null && (playlist != null && playlist.matches(audioService.getPlaylist()));
	}
	
	/**
	 * Does nothing until currentTimeView has been looked up, since there is no view to restore
	 * then.
	 */
	private void stopBlinking()
	{
		if(blinkRunnable != null && currentTimeView != null)
		{
			blinkRunnable.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * A named preferences file shared by every activity that opens it, holding the repeat and
	 * shuffle modes; list position and current track go to getPreferences instead, which is
	 * private to this activity class.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("fr.evdaro.quranmp3.AudioActivity", Context.MODE_PRIVATE);
	}

    /**
     * Marks index as current in the local playlist and plays it through the service. The item is
     * looked up through the adapter; if there is none at index, nothing is sent. With a bound
     * service the controls are refreshed; with only a stale reference the play intent is reused to
     * bind, and onServiceConnected refreshes them. With no service reference only the local
     * selection changes.
     */
    private void playTrackAt(int index)
	{
		if(playlist != null)
		{
			playlist.setCurrent(index);
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
		
		if(item == null)
			return;
		
		if(audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setResumeOnStart(false);
			
			Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			startIntent.putExtra("fr.evdaro.quranmp3.extra.TRACK_INDEX", index);
			startService(startIntent);
			
			// Nulling the cached title view makes refreshPlayerControls take the new title from
			// the service.
			trackTitleView = null;
			
			if(serviceBound)
			{
				refreshPlayerControls();
			}
			else
			{
				bindPending = true;
				bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}
	
	/**
	 * Null or empty messages are ignored; the single Toast is created on first use and its text
	 * replaced afterwards.
	 */
	private void showToast(String message)
	{
		if(message != null && message.length() > 0)
		{
			if(toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			
			if(toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * Asks the playlist manager to load the saved playlist file, passing maxAge in milliseconds.
	 * The answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the
	 * receiver expand the playlist from resources instead.
	 */
	private void loadPlaylist(long maxAge)
	{
		final Class<?> activityClass2 = Audio38653_PlaylistManager.class;
		final String ACTION = "fr.evdaro.quranmp3.Audio38653.PlaylistManager.action.LOAD";
		Intent intent = new Intent(ACTION, null, this, activityClass2);
		intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", Audio38653_PLAYLIST_FILENAME);
		intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
	
	/**
	 * Records the first fully visible row (0 when there is none), and with a playlist also its
	 * playback state name and current index, in this activity's private preferences.
	 */
	private void saveListPosition()
	{
		if(layoutManager == null)
			return;
		
		int i = layoutManager.findFirstCompletelyVisibleItemPosition();
		
		if(i == RecyclerView.NO_POSITION)
			i = 0;
		
		SharedPreferences sp = getPreferences(MODE_PRIVATE);
		
		if(sp != null)
		{
			SharedPreferences.Editor ed = sp.edit();
			
			if(ed != null)
			{
				ed.putInt("listIndex", i);
				
				if(playlist != null)
				{
					ed.putString("playerState", playlist.playbackState.name());
					ed.putInt("currentTrack", playlist.currentIndex());
				}
				
				ed.commit();
			}
		}
	}
	
	/**
	 * The playlist goes to the manager through its static setter rather than the intent, and it is
	 * set before startService issues the SAVE request for the shared file name.
	 */
	private void savePlaylist()
	{
		final Class<?> activityClass2 = Audio38653_PlaylistManager.class;
		final String ACTION = "fr.evdaro.quranmp3.Audio38653.PlaylistManager.action.SAVE";
		Intent intentService = new Intent(ACTION, null, this, activityClass2);
		intentService.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", Audio38653_PLAYLIST_FILENAME);
		Audio38653_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intentService);
	}

    /**
     * Creates the adapter on first use, with this activity as context and listeners, or hands the
     * new playlist to the existing one; then scrolls to the saved list position. Last, a pending
     * auto-play runs once a playlist and a service are both present.
     */
    private void refreshPlaylistView()
	{
		if(recyclerView == null)
			return;
		
		if(recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(
					new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio38653)
			);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			
			if(adapter != null)
				adapter.setPlaylist(playlist);
		}
		
		SharedPreferences sp = getPreferences(MODE_PRIVATE);
		
		if(sp != null)
		{
			int i = sp.getInt("listIndex", 0);
			
			if(layoutManager != null)
				layoutManager.scrollToPosition(i);
		}
		
		if(playlist != null)
		{
			if(audioService != null)
			{
				// The launch track plays only when the service reports isLoaded, or is paused on a
				// different playlist. autoPlayTrack is reset either way, so it is tried at most
				// once here.
				if(autoPlayTrack >= 0)
				{
					boolean samePlaylist = playlist.matches(audioService.getPlaylist());
					
					if(audioService.isLoaded() || (audioService.isPaused() && !samePlaylist))
						playTrackAt(autoPlayTrack);

					autoPlayTrack = -1;
				}
				else if(pendingAutoPlay)
				{
					boolean samePlaylist = playlist.matches(audioService.getPlaylist());
					
					if(audioService.isLoaded() || (audioService.isPaused() && !samePlaylist))
						playTrackAt(0);
				}
				else
					return;
				
				pendingAutoPlay = false;
			}
		}
	}
    
    /**
     * Requests a fresh build of the playlist from the track resource arrays. A playlist shell
     * carrying the key, the saved modes and this class's name as id is placed in the manager
     * first, then the service is started with the four array ids and told to save the result. The
     * spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist()
	{
		final Class<?> activityClass2 = Audio38653_PlaylistManager.class;
		final String ACTION = "fr.evdaro.quranmp3.Audio38653.PlaylistManager.action.EXPAND";
		Intent intentService = new Intent(ACTION, null, getApplicationContext(), activityClass2);
		
		{
			Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
			playlistExpander.key = Audio38653_PLAYLIST_KEY;
			playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
			playlistExpander.shuffleMode = getSavedShuffleMode();
			playlistExpander.repeatMode = getSavedRepeatMode();
			playlistExpander.id = getClass().getName();
			
			Audio38653_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		}
		
		intentService.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio38653_track_files);
		intentService.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio38653_track_titles);
		intentService.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio38653_track_descriptions);
		intentService.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio38653_track_types);
		
		intentService.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", Audio38653_PLAYLIST_FILENAME);
		intentService.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intentService);
		
		startRefreshAnimation();
	}
	
	// Hands the new playlist to the audio service, keeping the track that is currently playing selected
	private void mergeWithServicePlaylist(Playlist newPlaylist)
	{
		// Callers have already assigned newPlaylist to the playlist field, so sameAs below
		// compares the service's playlist with the new one.
		if(audioService == null || newPlaylist == null)
			return;
		
		Playlist servicePlaylist = audioService.getPlaylist();
		
		if(servicePlaylist != null)
		{
			Playlist.beginMerge();
			
			// When the service holds a different playlist, the current track is carried across
			// only if the two match; a non-matching service playlist ends the merge early and the
			// service keeps its own.
			if(!servicePlaylist.sameAs(playlist))
			{
				if(!servicePlaylist.matches(newPlaylist))
					return;
				
				int index = servicePlaylist.currentIndex();
				
				// If the service playlist's current index is missing or points at an item other
				// than the one actually playing, the playing item is searched for in the new list,
				// first as an item and then by URL; otherwise the index is reused unchanged.
				// Example: the playing track at index 3 of the old list, with URL u found at index
				// 5 of the new list, makes 5 current.
				if(index == -1 || !AudioItem.same(servicePlaylist.getItem(index), audioService.getCurrentItem()))
				{
					AudioItem currentItem = audioService.getCurrentItem();
					
					if(currentItem != null)
					{
						index = newPlaylist.indexOf(currentItem);
						
						if(index == -1)
							index = newPlaylist.indexOfUrl(currentItem.url);
					}
					else
						index = -1;
				}
				
				if(newPlaylist.isValidIndex(index))
					newPlaylist.setCurrent(index);
			}
			
			// The new list takes over the service's playback state.
			newPlaylist.playbackState = audioService.getPlaybackState();
		}
		
		audioService.setPlaylist(newPlaylist);
		audioService.startIndex = 0;
	}
	
	/**
	 * True only with a bound cache service, a non-empty key and an existing file at the path the
	 * service gives for that key.
	 */
	private boolean isCachedFileAvailable(String key)
	{
		return cacheService != null && key != null && key.length() > 0 && new File(cacheService.getFilePath(key)).exists();
	}
    
    /**
     * Handles broadcasts from the audio service; all of them are ignored unless the service holds
     * this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
	{
        @Override
        public void onReceive(Context context, Intent intent)
		{
            String action = intent.getAction();
			
			if(!isCurrentPlaylistPlaying())
				return;
			
			if("fr.evdaro.quranmp3.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("fr.evdaro.quranmp3.extra.STATE");
				intent.getIntExtra("fr.evdaro.quranmp3.extra.PLAYER_TYPE", 0);
				// The state arrives as the enum constant's name and is turned back with valueOf.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				
				switch(state)
				{
					// Preparing shows the pause button and resets the position, so the screen
					// reflects the coming track before audio starts.
					case Preparing:
					{
						if(audioService != null)
							setTrackTitleText(audioService.getTrackTitle());
						
						updatePlayPauseButtons(true);
						stopBlinking();
						
						if(progressBar != null)
							progressBar.setProgress(0);
						
						setCurrentTimeText("0:00");
						break;
					}
					// Playing does a full refresh, which also restarts the polling loop.
					case Playing:
					{
						refreshPlayerControls();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}
					// Paused starts the blinking time readout.
					case Paused:
					{
						updatePlayPauseButtons(false);
						
						if(blinkRunnable != null)
							blinkRunnable.start();
						
						break;
					}
					case Stopped:
					{
						if(progressBar == null)
							progressBar = (SeekBar)findViewById(R.id.seekbar);
						
						if(progressBar != null)
							progressBar.setProgress(0);
						
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						
						// On stop the title is blanked unless it already shows the no_track
						// placeholder.
						if(statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitleText("");
						
						break;
					}
					default:
						break;
				}
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
            else if("fr.evdaro.quranmp3.broadcast.POSITION_CHANGED".equals(action))
			{
                if(progressBar != null)
				{
                    // The seek position extra defaults to 0 when missing.
                    int seekPosition = intent.getIntExtra("fr.evdaro.quranmp3.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if("fr.evdaro.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
                String nowPlayingText = intent.getStringExtra("fr.evdaro.quranmp3.extra.NOW_PLAYING_TEXT");
				
				String trackTitleText;
				
				// Empty text means nothing is playing and shows no_track. Non-empty text is
				// blanked while the service is stopped unless the title already shows no_track;
				// example: stopped with the title Some track gives an empty title.
				if(nowPlayingText == null || nowPlayingText.length() == 0)
					trackTitleText = getString(R.string.no_track);
				else
				{
					trackTitleText = nowPlayingText;
					
					if(audioService != null)
					{
						AudioService.PlaybackState state = audioService.getPlaybackState();
						
						if(state == AudioService.PlaybackState.Stopped)
						{
							if(statusText != null && !statusText.equals(getString(R.string.no_track)))
								trackTitleText = "";
						}
					}
				}
				
                setTrackTitleText(trackTitleText);
            }
            else if("fr.evdaro.quranmp3.broadcast.TRACK_CHANGED".equals(action))
			{
            }
            else if("fr.evdaro.quranmp3.broadcast.ERROR".equals(action))
			{
                String errorMessage = intent.getStringExtra("fr.evdaro.quranmp3.extra.ERROR_MESSAGE");
                
                // An error message replaces the title; a broadcast without a message changes
                // nothing.
                if(errorMessage != null)
                    setTrackTitleText(errorMessage);
            }
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver
	{
        @Override
        public void onReceive(Context context, Intent intent)
		{
            String action = intent.getAction();
			
			if(!"fr.evdaro.quranmp3.SetRingtoneService.RINGTONE_SET".equals(action))
				"fr.evdaro.quranmp3.SetRingtoneService.ERROR".equals(action);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
        @Override
        public void onReceive(Context context, Intent intent)
		{
		}
	}
    
    /**
     * Reacts to the playlist manager. LOADED and EXPANDED both adopt the manager's playlist with
     * the saved modes, merge it with the service and refresh the list and indicators; NOT_LOADED
     * falls back to expanding; an ERROR stops the spinner only when expanding failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
	{
        @Override
        public void onReceive(Context context, Intent intent)
		{
            String action = intent.getAction();
			
			if("fr.evdaro.quranmp3.Audio38653.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean isPlaying = false;
				
				// isPlaying is computed against the old playlist before the field is replaced:
				// true when the service has no playlist or its playlist matches the old one. Being
				// true also implies audioService is non-null, which the later setPlaylist call
				// relies on.
				if(audioService != null)
					isPlaying = audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist);
				
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				
				Playlist loadedPlaylist = Audio38653_PlaylistManager.getCurrentPlaylist();
				
				if(loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					mergeWithServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());
					
					// The freshly loaded playlist is written back through savePlaylist right away.
					savePlaylist();
					
					if(isPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					
					// Controls are refreshed against the new playlist, and the blinker restarted
					// if the service is paused on it.
					refreshPlayerControls();
					
					if(audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						if(blinkRunnable != null)
							blinkRunnable.start();
					}
				}
			}
			else if("fr.evdaro.quranmp3.Audio38653.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if("fr.evdaro.quranmp3.Audio38653.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean isPlaying = false;
				
				if(audioService != null)
					isPlaying = audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist);
				
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				
				Playlist loadedPlaylist = Audio38653_PlaylistManager.getCurrentPlaylist();
				
				if(loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					mergeWithServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());
					
					// Unlike LOADED there is no savePlaylist here; the expand request already
					// carried SAVE_AFTER_EXPANDING.
					if(isPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				
				// The spinner stops even when the manager returned no playlist.
				stopRefreshAnimation();
			}
			else if("fr.evdaro.quranmp3.Audio38653.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if("fr.evdaro.quranmp3.Audio38653.PlaylistManager.broadcast.ERROR".equals(action))
			{
                String statusName = intent.getStringExtra("fr.evdaro.quranmp3.PlaylistManager.extra.STATUS");
                
                if(statusName != null)
                {
                    // valueOf means the status extra must be an exact PlaylistStatus name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
					
                    switch(playlistStatus)
					{
                        case ERROR_EXPANDING:
						{
                            stopRefreshAnimation();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }
    
    /**
     * Name of the saved playlist file, shared by the load, save and expand requests and by the
     * load intent sent with download-and-play.
     */
    final static String Audio38653_PLAYLIST_FILENAME = "Audio38653_playlist.json";
	/**
	 * Key given to every playlist built by this screen's expanders.
	 */
	final static String Audio38653_PLAYLIST_KEY = "Audio38653/playlist_335788_62321_38653";
	
	/**
	 * Ids for the managed dialogs shown through showDialog and built in onCreateDialog.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int GETTING_TRACK_INFO_DIALOG = 3;
	/**
	 * Activity request code for the write-settings screen, checked in onActivityResult.
	 */
	private static final int WRITE_SETTINGS_REQUEST = 50;
	
	/**
	 * Sound request codes: they travel in pendingPermissionTrack and double as permission request
	 * codes, so onRequestPermissionsResult can tell the three sound types apart;
	 * requestStoragePermissionForRingtone maps each to its RingtoneManager type.
	 */
	private static final int REQUEST_RINGTONE = 1;
	private static final int REQUEST_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_ALARM_SOUND = 3;
	
	/**
	 * Context menu group ids; the item id of each entry is the playlist position, so the group
	 * alone tells onContextItemSelected which action was picked.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_STOP_DOWNLOAD = 13;
	private static final int MENU_GROUP_START_PLAYING = 14;
	private static final int MENU_GROUP_REPLAY = 15;
	private static final int MENU_GROUP_PAUSE_TRACK = 16;
	private static final int MENU_GROUP_STOP_TRACK = 17;
	private static final int MENU_GROUP_RESTART_TRACK = 18;
	private static final int MENU_GROUP_DELETE_CACHED_TRACK = 19;
    
    /**
     * Track-info dialog state, saved in onSaveInstanceState so the dialog shows the same text
     * after recreation. showingTrackInfo is true while TRACK_INFO_DIALOG is up and is cleared by
     * its OK button or by cancel.
     */
    boolean showingTrackInfo;
    View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog shows; it is saved too, and a
     * restored value makes onCreate pass a maxAge of 0 instead of one day.
     */
    AudioItem gettingTrackInfo;
    TrackInfoTask trackInfoTask;
    /**
     * volatile, so a value written on another thread is seen by isNewHtml.
     */
    volatile String lastBadHtml;
    
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheService cacheService;
    private boolean cacheBound;
	
	private int displayRotation = -1;
    
    // Brings the cache state of every playlist item in line with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean>
	{
        /**
         * doInBackground dereferences this immediately, so it must be set before execute; every
         * activity field the task touches is read from the background thread through it.
         */
        Audio38653 activity;

        /**
         * Reconciles each playlist item's cache entry, skipping untracked URLs. Pinned entries
         * whose file is gone, or when caching is off, lose their flag; DOWNLOADED entries get the
         * flag when the file is present and revert to NONE otherwise. With a service, queued
         * streams are downloaded when prefetching is on, PLAYING or STREAMING entries that are not
         * the current track become STOPPED, and the current track gets its status from the player.
         * Returns whether anything changed.
         */
        @Override
        protected Boolean doInBackground(Void... params)
		{
			boolean anyChanges = false;
			
            if(activity.playlist != null && activity.cacheService != null)
            {
				boolean isCaching = CachePolicy.isCacheEnabled();
                boolean isPrefetching = CachePolicy.isPrefetchEnabled();
                
                if(activity.audioService != null)
                {
					boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentTrack = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();

                    // The loop checks isCancelled on every item, so cancelling in onStop ends the
                    // scan early.
                    for(int i = 0; i < count && !isCancelled(); ++i)
                    {
						AudioItem audioItem = activity.playlist.getItem(i);

						if(audioItem == null)
                            continue;
						
						String uri = audioItem.url;
						boolean isCurrentTrack = audioItem.matches(currentTrack);

						if(activity.cacheService.isTracked(uri))
                        {
							CacheItem cItem = activity.cacheService.getCacheItem(uri);
							
							if(cItem.pinned)
                            {
								if(!(isCaching && activity.isCachedFileAvailable(cItem.key)))
                                {
									activity.cacheService.setItemFlag(uri, false);
									anyChanges = true;
                                }
                            }
							else if(cItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
								if(isCaching && activity.isCachedFileAvailable(cItem.key))
									activity.cacheService.setItemFlag(uri, true);
								else
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);

								anyChanges = true;
                            }

							CacheItem.CacheState state = cItem.state;

							if(isPrefetching && state == CacheItem.CacheState.QUEUED)
							{
								if(audioItem.isStream() && !audioItem.liveInfo.isLive())
									activity.cacheService.downloadItem(audioItem.url);
                            }
							else if(state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
							{
								if(!samePlaylist || !isCurrentTrack)
                                {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									anyChanges = true;
                                }
                            }
                        }
						
						// Only the current track of the service's own playlist takes its state
						// from the player: STREAMING or PLAYING while playing, PAUSED when paused;
						// in any other player state its entry is left as it is.
						if(samePlaylist && isCurrentTrack)
                        {
							CacheItem.CacheState st;

							if(activity.audioService.isPlaying())
                            {
								if(activity.audioService.isStreaming())
                                    st = CacheItem.CacheState.STREAMING;
								else
                                    st = CacheItem.CacheState.PLAYING;
                            }
							else if(activity.audioService.isPaused())
								st = CacheItem.CacheState.PAUSED;
							else
								continue;

							activity.cacheService.setItemStatus(uri, st);
							anyChanges = true;
                        }
                    }
                }
				else
                {
					// Without a service only the pinned and downloaded reconciliation runs;
					// player-derived states are not touched.
					int count = activity.playlist.size();
					
                    for(int i = 0; i < count && !isCancelled(); ++i)
                    {
						AudioItem audioItem = activity.playlist.getItem(i);

						if(audioItem == null)
                            continue;
						
						String uri = audioItem.url;

						if(activity.cacheService.isTracked(uri))
                        {
							CacheItem cItem = activity.cacheService.getCacheItem(uri);
							
							if(cItem.pinned)
                            {
								if(isCaching && activity.isCachedFileAvailable(cItem.key))
									continue;
								
								activity.cacheService.setItemFlag(uri, false);
                            }
							else
                            {
								if(cItem.state != CacheItem.CacheState.DOWNLOADED)
									continue;
								
								if(isCaching && activity.isCachedFileAvailable(cItem.key))
									activity.cacheService.setItemFlag(uri, true);
								else
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                            }

							anyChanges = true;
                        }
                    }
                }
            }

            return anyChanges;
        }
        
        @Override
        protected void onPostExecute(Boolean someChanges)
		{
			// Rows are redrawn only when the scan changed something and the task was not cancelled
			// meanwhile.
			if(!isCancelled() && someChanges && activity.recyclerView != null)
            {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				
				if(adapter != null)
					adapter.notifyDataSetChanged();
            }
        }
        
        @Override
        protected void onCancelled()
		{
		}
    }
    
    /**
     * Receives the cache service; once connected, cacheService is non-null and the cache branches
     * of the context menu and CacheSyncTask start acting.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
	{
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
		{
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;

			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadIfNotFound("Audio38653_cache.dat");
        }
		
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			
			playlistManagerConnectionRef = null;
		}
    };
	
	/**
	 * On connect, stores the service, refreshes the controls and restarts the blinker if this
	 * playlist is paused. Then the playlists are reconciled: a non-empty matching service playlist
	 * replaces the local one and the adapter's, so both share one object; otherwise the service
	 * gets the local playlist. A launch auto-play runs last, before the indicators are updated.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			ServiceBinder sb = (ServiceBinder)binder;
			audioService = (AudioService)sb.serviceRef.get();
			serviceBound = true;
			refreshPlayerControls();
			
			if(audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				if(blinkRunnable != null)
					blinkRunnable.start();
			}
			
			if(playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				
				if(servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if(playlist.matches(servicePlaylist))
					{
						playlist = servicePlaylist;
						
						audioService.startIndex = 0;
						audioService.setResumeOnStart(false);
						
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						
						if(adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					// Tell the service to use our playlist
					
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setResumeOnStart(false);
				}
				
				if(autoPlayTrack >= 0)
				{
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				}
				else if(pendingAutoPlay)
				{
					playTrackAt(0);
					pendingAutoPlay = false;
				}
			}
			
			updateShuffleIndicator(getSavedShuffleMode());
			updateRepeatIndicator(getSavedRepeatMode());
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};
    
    /**
     * True for a non-null URL that differs from lastBadHtml; a live stream whose URL equals it
     * skips the metadata fetch in onPrepareDialog and shows its title only.
     */
    private boolean isNewHtml(String trackInfoUrl)
	{
		return (trackInfoUrl != null) && !trackInfoUrl.equals(lastBadHtml);
	}
    
    /**
     * Attaches the ad view to contentAdLayout again once the base class's delayed ad load runs.
     */
    @Override
    public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		
		AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

    /**
     * TRACK_INFO_DIALOG inflates its view once and keeps it in trackInfoView, where
     * onPrepareDialog fills it and onSaveInstanceState reads the scroll offset.
     * GETTING_TRACK_INFO_DIALOG is an indeterminate progress dialog whose cancel aborts a running
     * fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id)
	{
        switch(id)
		{
			case TRACK_INFO_DIALOG:
			{
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				
				builder
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int whichButton)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					});
				
				return builder.create();
			}
			case GETTING_TRACK_INFO_DIALOG:
			{
				ProgressDialog result = new ProgressDialog(this);
				result.setMessage(getString(R.string.getting_track_info));
				result.setIndeterminate(true);
				result.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancel acts only while a fetch task exists; the dialog is removed rather
						// than dismissed, so the next showDialog builds it afresh.
						if(trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							
							trackInfoTask = null;
							gettingTrackInfo = null;
							removeDialog(GETTING_TRACK_INFO_DIALOG);
						}
					}
				});
				
				return result;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

    /**
     * Fills the dialogs each time they are shown. For track info, every section is hidden when its
     * text is empty, and the description section restores the saved scroll offset. For the
     * progress dialog, the fetch matching the item's kind is started.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
	{
        super.onPrepareDialog(id, dialog);
        
        switch(id)
		{
			case TRACK_INFO_DIALOG:
			{
				if(showingTrackInfo && trackInfoView != null)
				{
					TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
					
					if(tv != null)
					{
						if(trackInfoTitle == null || trackInfoTitle.length() == 0)
							tv.setText(getString(R.string.track_has_no_title));
						else
							tv.setText(trackInfoTitle);
					}
					
					// Artist
					{
						View heading = trackInfoView.findViewById(R.id.artist_heading);
						View line = trackInfoView.findViewById(R.id.artist_line);
						TextView tv2 = (TextView)trackInfoView.findViewById(R.id.artist_text);
						
						if(trackInfoArtist != null && trackInfoArtist.length() > 0)
						{
							if(heading != null)
								heading.setVisibility(View.VISIBLE);
							
							if(line != null)
								line.setVisibility(View.VISIBLE);
							
							if(tv2 != null)
							{
								tv2.setText(trackInfoArtist);
								tv2.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if(heading != null)
								heading.setVisibility(View.GONE);
							
							if(line != null)
								line.setVisibility(View.GONE);
							
							if(tv2 != null)
								tv2.setVisibility(View.GONE);
						}
					}
					
					// Album
					{
						View heading = trackInfoView.findViewById(R.id.album_heading);
						View line = trackInfoView.findViewById(R.id.album_line);
						TextView tv2 = (TextView)trackInfoView.findViewById(R.id.album_text);
						
						if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
						{
							if(heading != null)
								heading.setVisibility(View.VISIBLE);
							
							if(line != null)
								line.setVisibility(View.VISIBLE);
							
							if(tv2 != null)
							{
								tv2.setText(trackInfoAlbum);
								tv2.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if(heading != null)
								heading.setVisibility(View.GONE);
							
							if(line != null)
								line.setVisibility(View.GONE);
							
							if(tv2 != null)
								tv2.setVisibility(View.GONE);
						}
					}
					
					// Year
					{
						View heading = trackInfoView.findViewById(R.id.year_heading);
						View line = trackInfoView.findViewById(R.id.year_line);
						TextView tv2 = (TextView)trackInfoView.findViewById(R.id.year_text);
						
						if(trackInfoYear != null && trackInfoYear.length() > 0)
						{
							if(heading != null)
								heading.setVisibility(View.VISIBLE);
							
							if(line != null)
								line.setVisibility(View.VISIBLE);
							
							if(tv2 != null)
							{
								tv2.setText(trackInfoYear);
								tv2.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if(heading != null)
								heading.setVisibility(View.GONE);
							
							if(line != null)
								line.setVisibility(View.GONE);
							
							if(tv2 != null)
								tv2.setVisibility(View.GONE);
						}
					}
					
					// Shoutcast
					{
						View heading = trackInfoView.findViewById(R.id.shoutcast_heading);
						View line = trackInfoView.findViewById(R.id.shoutcast_line);
						TextView tv2 = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
						
						if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
						{
							if(heading != null)
								heading.setVisibility(View.VISIBLE);
							
							if(line != null)
								line.setVisibility(View.VISIBLE);
							
							if(tv2 != null)
							{
								tv2.setText(trackInfoShoutcast);
								tv2.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if(heading != null)
								heading.setVisibility(View.GONE);
							
							if(line != null)
								line.setVisibility(View.GONE);
							
							if(tv2 != null)
								tv2.setVisibility(View.GONE);
						}
					}
					
					// Description
					{
						View heading = trackInfoView.findViewById(R.id.description_heading);
						View line = trackInfoView.findViewById(R.id.description_line);
						TextView tv2 = (TextView)trackInfoView.findViewById(R.id.description_text);
						
						if(trackInfoDescription != null && trackInfoDescription.length() > 0)
						{
							if(heading != null)
								heading.setVisibility(View.VISIBLE);
							
							if(line != null)
								line.setVisibility(View.VISIBLE);
							
							if(tv2 != null)
							{
								tv2.setText(trackInfoDescription);
								tv2.setVisibility(View.VISIBLE);
								
								final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
								
								if(scrollView != null)
								{
									// Posting runs the scroll after the current layout pass, once
									// the new text has been measured.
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
							if(heading != null)
								heading.setVisibility(View.GONE);
							
							if(line != null)
								line.setVisibility(View.GONE);
							
							if(tv2 != null)
								tv2.setVisibility(View.GONE);
						}
					}
				}
				
				break;
			}
			case GETTING_TRACK_INFO_DIALOG:
			{
				final AudioItem item = gettingTrackInfo;
				
				// With no item the progress dialog is removed through a post, since it is being
				// prepared for showing at this moment.
				if(item == null)
				{
					if(handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(GETTING_TRACK_INFO_DIALOG);
							}
						});
					}
					
					break;
				}
				
				// Live streams use StreamMetadataTask and showTrackInfo; a URL equal to
				// lastBadHtml skips the fetch and shows the title only.
				if(item.liveInfo.isLive())
				{
					if(!isNewHtml(item.url))
					{
						showTrackInfo(item, TrackData.empty());
						break;
					}
					
					gettingTrackInfo = item;
					
					TrackInfoTask.Callback callback = new TrackInfoTask.Callback()
					{
						@Override
						public void onTrackInfoLoaded(TrackData info)
						{
							showTrackInfo(item, info);
						}
					};
					
					StreamMetadataTask newTask = new StreamMetadataTask(callback);
					trackInfoTask = newTask;
					newTask.execute(item.url);
				}
				else
				{
					gettingTrackInfo = item;
					
					// For other items the callback shows the fetched title when it is non-empty,
					// falling back to the item's own title, with no artist, album, year or stream
					// statistics.
					final TrackInfoTask.Callback callback = new TrackInfoTask.Callback()
					{
						@Override
						public void onTrackInfoLoaded(TrackData info)
						{
							removeDialog(GETTING_TRACK_INFO_DIALOG);
							trackInfoTask = null;
							gettingTrackInfo = null;
							
							trackInfoTitle = item.title;
							
							if(info != null && info != TrackData.empty() && info.getTitle().length() > 0)
								trackInfoTitle = info.getTitle();
							
							trackInfoArtist = "";
							trackInfoAlbum = "";
							trackInfoYear = "";
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(TRACK_INFO_DIALOG);
						}
					};
					
					if(item.isAsset())
					{
						AssetInfoTask newTask = new AssetInfoTask(callback);
						trackInfoTask = newTask;
						
						try
						{
							// Asset paths are relative to the playlist folder when one is set;
							// example: folder audio and URL a.mp3 open audio/a.mp3.
							String path = item.url;
							String folder = playlist != null ? playlist.folder : null;
							
							if(folder != null && !"".equals(folder))
								path = folder + "/" + path;
							
							AssetFileDescriptor afd = getAssets().openFd(path);
							newTask.execute(afd);
						}
						catch(IOException iox)
						{
							// When the asset cannot be opened, the empty result is posted to the
							// callback, so the progress dialog is still replaced by a title-only
							// info dialog.
							iox.printStackTrace();
							
							trackInfoTask = null;
							gettingTrackInfo = null;
							
							if(handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										callback.onTrackInfoLoaded(TrackData.empty());
									}
								});
							}
						}
					}
					else
					{
						UrlMetadataTask newTask = new UrlMetadataTask(callback);
						trackInfoTask = newTask;
						newTask.execute(item.url);
					}
				}
				
				break;
			}
			default:
				break;
		}
	}
	
	/**
	 * Track index from the launching intent's AutoPlayTrack extra; -1 means none.
	 * refreshPlaylistView or onServiceConnected plays it once and resets it.
	 */
	private int autoPlayTrack = -1;
	
	/**
	 * Sets up the screen in order: local broadcast manager (needed by onStart), the music controls
	 * stub and button listeners, the list, restored dialog and status state, the launch auto-play
	 * index, and finally the playlist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio38653_activity_title);
		
		ViewStub vs = (ViewStub)findViewById(R.id.music_controls);
		
		if(vs != null)
		{
			vs.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated root keeps the id given in its own layout.
			vs.setInflatedId(-1);
			
			View vi = vs.inflate();
			
			if(vi == null)
				vs.setVisibility(View.GONE);
		}
		
		// Hook up the player buttons
		
		if(playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		
		if(playButton != null)
			playButton.setOnClickListener(this);
		
		if(pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		
		if(pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);

		if(prevButton != null)
			prevButton.setOnClickListener(this);
		
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);

		if(nextButton != null)
			nextButton.setOnClickListener(this);
		
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		
		if(shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		
		if(repeatButton != null)
			repeatButton.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if(appTitleRes == -1)
			appTitleRes = AppUtils.getDefaultTitle(this);
		
		boolean restoredProgressDialog = false;
		
		if(savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			restoredProgressDialog = gettingTrackInfo != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			
			if(statusText != null)
				setTrackTitleText(statusText);
			
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		final Intent intent = getIntent();
		
		// Auto-play is read only on a fresh launch, so recreation after rotation does not start
		// the track again.
		if(intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		
		pendingAutoPlay = false;
		
		// If the manager is idle, an expandable playlist is loaded from the saved file with the
		// age limit below, and a plain one is built synchronously from the four resource arrays.
		// If the manager is already loading or expanding, nothing new is requested: only the flags
		// are recomputed on a fresh launch, and the spinner is resumed when expanding.
		if(!Audio38653_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio38653_track_types, R.array.Audio38653_track_files);
			
			if(playlistExpandable)
			{
				needRefreshAction = true;
				
				long maxAge = 0L;
				
				// Accept a saved playlist up to one day old unless track info is being restored
				if(!showingTrackInfo && !restoredProgressDialog)
					maxAge = 86400000L;
				
				loadPlaylist(maxAge);
			}
			else
			{
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.key = Audio38653_PLAYLIST_KEY;
				
				playlistExpander = playlistExpander.withTracks(this, R.array.Audio38653_track_files, R.array.Audio38653_track_titles, R.array.Audio38653_track_descriptions, R.array.Audio38653_track_types);
				
				playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				playlistExpander.shuffleMode = getSavedShuffleMode();
				playlistExpander.repeatMode = getSavedRepeatMode();
				playlistExpander.id = getClass().getName();
				
				playlist = playlistExpander.build();
				refreshPlaylistView();
			}
		}
		else
		{
			if(savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio38653_track_types, R.array.Audio38653_track_files);
				needRefreshAction = playlistExpandable;
			}
			
			if(Audio38653_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}
		
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		
		if(defaultDisplay != null)
			displayRotation = defaultDisplay.getRotation();
		
		// -1 makes the colors come from the toolbar theme; onToolbarSwatchReady can later replace
		// them.
		applyThemeColors(-1);
	}

    /**
     * The share item is forced into the toolbar with its icon when enabled and removed otherwise.
     * The refresh item is kept only when needRefreshAction is set, and a spinner request recorded
     * before the menu existed is replayed now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
	{
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
		
        if(showShareItem)
        {
            MenuItem shareIntentItem = menu.findItem(R.id.share);
            
            if(shareIntentItem != null)
            {
                shareIntentItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if(shareIntentItem != null)
				{
                    shareIntentItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareIntentItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);
		
        if(needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            
            if(startProgressWhenReady)
                startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

		return super.onCreateOptionsMenu(inflater, menu, false);
    }
}
