/*
 * Shows one audio playlist in a RecyclerView and drives a bound AudioService for playback, with
 * play, pause, previous, next, shuffle and repeat controls. onStart binds the player service and
 * registers three local broadcast receivers, and onStop undoes both. Player broadcasts update the
 * control strip (title, seek bar, times, play/pause buttons), while playlist-manager broadcasts
 * replace the shown playlist and pass it to the service. The playlist is built directly from array
 * resources, or, when expandable, obtained through LOAD, EXPAND and SAVE intents to the playlist
 * manager, all naming the same JSON file. Per-track context menu actions set ringtones behind a
 * write-settings then storage permission chain, share, show a details dialog filled by background
 * tasks, or drive the cache service.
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
import android.graphics.drawable.Drawable;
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
import android.support.v7.app.AlertDialog;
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

/**************************************************************************************/
public class Audio38654 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener
{
	/**
	 * Define Constants and static variables
	 */
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
	private static boolean enabled = true;
	
	/**
	 * Define memory variables to maintain state
	 */
	private Toast toast = null;
	/**
	 * Last text given to setTrackTitleText, kept even while the title view is missing; it is saved
	 * in instance state and compared against the no_track string to decide whether a title may be
	 * overwritten or cleared.
	 */
	private String statusText;
	/**
	 * Tint for the player controls and time labels; applyToolbarTheme recomputes it from the
	 * toolbar theme or from the toolbar swatch colour.
	 */
	private int primaryColor = 0xdfffffff;
	/**
	 * Tint for the shuffle and repeat indicators when their mode is off; applyToolbarTheme derives
	 * it from primaryColor.
	 */
	private int secondaryColor = 0xdfffffff;
	private int toolbarColor;
	/**
	 * serviceBound becomes true only in onServiceConnected; serviceBinding marks a bindService
	 * call already made, so onStart does not bind twice while the connection is still pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private Playlist playlist;
	/**
	 * These flags gate which context-menu entries onCreateContextMenu adds, and the matching
	 * handlers in onContextItemSelected check them again before acting.
	 */
	private boolean showRingtoneMenu = true;
	private boolean showNotificationMenu = true;
	private boolean showAlarmMenu = true;
	private boolean showShareMenu = true;
	private boolean showShareAction = true;
	/**
	 * Overwritten in onStart from PodcastPreferences; the play intents sent here still pass player
	 * type 0 explicitly.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * True when the track resources can be expanded by the playlist manager; it decides whether
	 * onStop saves and onRestart reloads or re-expands the playlist, and it survives recreation
	 * through the saved state.
	 */
	private boolean playlistExpandable;
	/**
	 * Reset to false in onCreate; when true, refreshPlaylistView or onServiceConnected starts
	 * track 0 once the service is available, then clear it.
	 */
	private boolean autoPlayPending;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Display rotation captured in onCreate; -1 until then.
	 */
	private int rotation = -1;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause, i.e. only while a
	 * configuration change is being handled.
	 */
	private boolean retainingConfig;
	private CacheHandle cacheHandle;
	private CacheSyncTask cacheTask;
	private boolean cacheBound;
	/**
	 * Visibility state toggled by the blinker on every tick while playback is paused.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed, so runnables posted to it run on the main thread;
	 * track-info results and fallbacks are posted here.
	 */
	private final Handler handler = new Handler();
	/**
	 * Track requested by the launching intent's "AutoPlayTrack" extra; -1 means none. It is read
	 * only on a fresh start and cleared once played.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Track index kept while a write-settings or storage permission request is outstanding; -1
	 * means nothing pending.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * -1 means not yet read; onCreate fills it from ThemeColors, and the share actions use its
	 * colour name as fallback text.
	 */
	int defaultColor = -1;
	/**
	 * Pending action type: 1 ringtone, 2 notification, 3 alarm, -1 none; the same number serves as
	 * menu group and permission request code.
	 */
	private int pendingRequestType = -1;
		
	/**
	 * Define View variables to handle UI
	 */
	private SeekBar seekBar;
	/**
	 * Refresh menu item, or null when the menu hasn't been created yet or the refresh entry was
	 * removed because needRefresh is false.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records that a refresh animation was requested before the menu item existed, so
	 * onCreateOptionsMenu can start it later; it is also saved across recreation.
	 */
	private boolean refreshSpinning;
	/**
	 * Whether the options menu keeps the refresh entry; set for expandable playlists and saved
	 * across recreation.
	 */
	private boolean needRefresh;
	/**
	 * True while the track details dialog (id 2) is meant to be visible; both dialog buttons clear
	 * it and it is restored from saved state.
	 */
	boolean showingTrackInfo;
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Inflated content of the details dialog, created in onCreateDialog(2) and read by
	 * onPrepareDialog and onSaveInstanceState.
	 */
	private View trackInfoView;
	
	/**
	 * Before Android M there is no separate write-settings grant, so the check passes; from M on
	 * it asks Settings.System.canWrite.
	 */
	private boolean canWriteSettings()
	{
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		    ? Settings.System.canWrite(this) : true;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only an explicit PHONE_TYPE_NONE
	 * reports a device without a phone radio.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager)
		    getSystemService(Context.TELEPHONY_SERVICE);
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Stores the request first so onActivityResult can resume it after the user returns from the
	 * system settings screen opened with request code 50.
	 */
	private void requestWriteSettingsPermission(int requestType, int index)
	{
		// Since M, permission to write system settings cannot be requested at
		// runtime; the user has to grant it from the device settings.
		this.pendingRequestType = requestType;
		this.pendingTrackIndex = index;
		showPermissionDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// A package: URI makes the manage-write-settings screen open on this app's own
					// entry.
					intent.setData(Uri.parse("package:fr.evdaro.quranmp3"));
					startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					// Declining clears the pending request, so a later return through
					// onActivityResult has nothing to resume.
					pendingRequestType = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Checks run in order: external storage mounted, a playlist present, a valid index, not a live
	 * stream, and telephony available when the type is a ringtone. Each failure shows its own long
	 * toast. Only when all pass is SetRingtoneService started with the item, playlist folder and
	 * RingtoneManager type.
	 */
	private void startSetRingtone(int trackIndex, int type)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(trackIndex)
				    ? playlist.getItem(trackIndex) : null;
				if (item != null)
				{
					// Live streams have no fixed file, so they are rejected before the service is
					// started.
					if (item.type.isLiveStream())
					{
						Toast.makeText(this,
						    getString(R.string.unable_to_set_live_stream,
						    getRingtoneTypeLabel(type)),
						    Toast.LENGTH_LONG).show();
					}
					else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE)
					{
						// Notification and alarm types are accepted on devices without telephony;
						// only TYPE_RINGTONE needs a phone radio.
						Intent startIntent = new Intent(this,
						    SetRingtoneService.class);
						startIntent.putExtra("fr.evdaro.quranmp3.SetRingtoneService.AUDIO_ITEM", item);
						startIntent.putExtra("fr.evdaro.quranmp3.SetRingtoneService.AUDIO_FOLDER",
						    playlist.folder);
						startIntent.putExtra("fr.evdaro.quranmp3.SetRingtoneService.RINGTONE_TYPE",
						    type);
						startService(startIntent);
					}
					else
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
						    Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
					    Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this,
			    getString(R.string.unable_to_set_no_external_storage,
			    getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Last step of the permission chain. The pending fields are written first because the
	 * rationale dialog and onRequestPermissionsResult both read them back. If storage write
	 * permission is missing, the method returns after asking, and onRequestPermissionsResult
	 * completes the action under the same request code (1, 2 or 3). If it is already granted, the
	 * matching RingtoneManager type runs at once and the pending fields are cleared.
	 */
	private void handleStoragePermission(int requestType, int index)
	{
		this.pendingRequestType = requestType;
		this.pendingTrackIndex = index;
		boolean granted;
			granted = (ContextCompat.checkSelfPermission(this,
			    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
		if (!granted)
		{
			// Request storage write permission
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
			    Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// The rationale dialog is shown only when the system says an explanation is due;
				// on OK the permission is requested with pendingRequestType as request code.
				showPermissionDialog(getString(R.string.file_save_permission_request),
				    new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio38654.this,
							    new String[] {
								Manifest.permission.WRITE_EXTERNAL_STORAGE
							    }, pendingRequestType);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				});
				return;
			}
			else
			{
				// No rationale needed: request directly, using requestType as the request code so
				// the result maps back to the action.
				ActivityCompat.requestPermissions(this, new String[] {
				    Manifest.permission.WRITE_EXTERNAL_STORAGE
				}, requestType);
				return;
			}
		}
		// Mapping: 1 gives TYPE_RINGTONE, 2 TYPE_NOTIFICATION, 3 TYPE_ALARM; any other value does
		// nothing but still clears the pending state.
		switch (requestType)
		{
		case 1:
			startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			startSetRingtone(index, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Called when a track is selected in the playlist.
	 */
	@Override
	public final void onItemClick(int index)
	{
		// Negative positions ignored, so an adapter callback with no item can't reach playTrackAt.
		if (index < 0)
			return;
		playTrackAt(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each context-menu item carries the track index as its item id and the action as its group
	 * id. Groups 1 to 4 and 6 are the entries added by onCreateContextMenu; groups 11 to 19 are
	 * handled too. Every handled group returns true even when it does nothing, so the event is not
	 * passed on.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Called when user selects an item in the context menu
		int trackIndex = item.getItemId();
		switch (trackIndex)
		{
		case -1:
			// The item with id = -1 is not associated with any track item,
			// so don't handle it here.
			return super.onContextItemSelected(item);
		default:
			// Some track has been selected
			break;
		}
		// Group id selects the action; for example group 2 on item id 5 asks to set track 5 as
		// notification sound.
		int itemGroup = item.getGroupId();
		switch (itemGroup)
		{
		// Ringtone: write-settings permission is checked before storage permission; if it is
		// missing, the settings screen is requested and the chain resumes in onActivityResult.
		case 1:
			// We are in the context menu for setting ringtone
			if (showRingtoneMenu)
			{
				if (canWriteSettings())
				{
					handleStoragePermission(1, trackIndex);
				}
				else
				{
					requestWriteSettingsPermission(1, trackIndex);
				}
			}
			return true;
		case 2:
			// We are in the context menu for setting notification sound
			if (showNotificationMenu)
			{
				if (canWriteSettings())
				{
					handleStoragePermission(2, trackIndex);
				}
				else
				{
					requestWriteSettingsPermission(2, trackIndex);
				}
			}
			return true;
		case 3:
			// We are in the context menu for setting alarm sound
			if (showAlarmMenu)
			{
				if (canWriteSettings())
				{
					handleStoragePermission(3, trackIndex);
				}
				else
				{
					requestWriteSettingsPermission(3, trackIndex);
				}
			}
			return true;
		case 4:
			// We are in the context menu for sharing
			if (showShareMenu)
			{
				// Share text is built from the selected item's metadata, not from whatever the
				// service is currently playing.
				Intent shareIntent = null;
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						String message = getNowPlayingText(audioItem);
						if (message.length() == 0)
						{
							// If the now-playing text is empty, the default colour's name is used
							// in the listening_to format instead.
							message = getString(R.string.listening_to,
							    ThemeColors.getColorName(this, defaultColor));
						}
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, message);
					}
					else
					{
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
						    Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist,
					    Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null)
					startActivity(shareIntent);
			}
			return true;
		// Track details: pendingItem is also saved in onSaveInstanceState, so after recreation
		// onCreate knows a fetch was in progress.
		case 6:
			// We are in the context menu for track details; the details are
			// fetched when the progress dialog is prepared.
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null)
				{
					boolean isTrackStream = audioItem.type.isLiveStream();
					pendingItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		// Download then play. A play intent for AudioService is built carrying the track index,
		// player type 0, the playlist id, the manager's action prefix, the title and a
		// PendingIntent that reloads the playlist file. That play intent is then wrapped in a
		// PendingIntent and given to the cache service, either the bound instance or a started
		// AudioCacheService with the AUTOPLAY extras.
		case 11:
			if (playlist != null)
			{
				final AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null
				    && audioItem.isCacheable())
				{
					if (audioItem.type.isLiveStream())
					{
						// Live streams cannot be cached
					}
					else
					{
						// Fresh request codes keep these PendingIntents from being matched to
						// earlier ones built from equal intents, since getService with flags 0
						// returns an existing matching PendingIntent.
						final int autoplayId = IdGenerator.next();
						Playlist currentPlaylist = this.playlist;
						final String trackTitle = audioItem.title;
						final Intent playIntent = new Intent("fr.evdaro.quranmp3.audio.action.PLAY",
						    null, this, AudioService.class);
						playIntent.putExtra("fr.evdaro.quranmp3.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("fr.evdaro.quranmp3.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null)
						{
							playIntent.putExtra("fr.evdaro.quranmp3.extra.PLAYLIST_ID",
							    currentPlaylist.id);
						}
						playIntent.putExtra("fr.evdaro.quranmp3.extra.PLAYLIST_MANAGER_PREFIX",
						    Audio38654_PlaylistManager.getActionPrefix());
						if (trackTitle != null && !trackTitle.isEmpty())
						{
							playIntent.putExtra("fr.evdaro.quranmp3.extra.TITLE", trackTitle);
						}
						final Intent loadIntent = Audio38654_PlaylistManager
						    .createLoadIntent(this, "Audio38654_playlist.json");
						PendingIntent loadIntentAfterTrackEnds = PendingIntent.getService(
						    this, IdGenerator.next(),
						    loadIntent, 0);
						playIntent.putExtra("fr.evdaro.quranmp3.extra.PLAYLIST_LOAD_INTENT",
						    loadIntentAfterTrackEnds);
						final PendingIntent playIntentAfterDownload =
						    PendingIntent.getService(this, autoplayId, playIntent, 0);
						// A null PendingIntent means no download is started and the user sees the
						// audio-service error toast instead.
						if (playIntentAfterDownload != null)
						{
							if (this.cacheService != null)
							{
								this.cacheService.startDownload(
								    audioItem.uri, false, true, playIntentAfterDownload);
							}
							else
							{
								// Cache service not bound, start it
								final Intent downloadIntent = new Intent(
								    "fr.evdaro.quranmp3.AudioCache.action.DOWNLOAD",
								    null,
								    getApplicationContext(),
								    AudioCacheService.class);
								downloadIntent.putExtra(
								    "fr.evdaro.quranmp3.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra(
								    "fr.evdaro.quranmp3.extra.AUTOPLAY", true);
								downloadIntent.putExtra(
								    "fr.evdaro.quranmp3.extra.AUTOPLAY_INTENT", playIntentAfterDownload);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this,
							    R.string.error_unable_to_start_audio_service,
							    Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			return true;
		// Download only: same route as group 11 but AUTOPLAY is false and no play intent is
		// attached.
		case 12:
			if (this.playlist != null)
			{
				final AudioItem audioItem = this.playlist.getItem(trackIndex);
				if (audioItem != null
				    && audioItem.isCacheable())
				{
					if (audioItem.type.isLiveStream())
					{
						// Live streams cannot be cached
					}
					else
					{
						if (this.cacheService != null)
						{
							// Good, service is already alive
							this.cacheService.downloadItem(audioItem.uri);
						}
						else
						{
							// We have to start it
							final Intent downloadIntent = new Intent(
							    "fr.evdaro.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
							    AudioCacheService.class);
							downloadIntent.putExtra(
							    "fr.evdaro.quranmp3.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra(
							    "fr.evdaro.quranmp3.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
			}
			return true;
		// Cancel only works through a bound cache service; without one the selection is swallowed.
		case 13:
			if (this.playlist != null && this.cacheService != null)
			{
				AudioItem audioItem = this.playlist.getItem(trackIndex);
				if (audioItem != null)
				{
					this.cacheService.cancelDownload(audioItem.uri);
				}
			}
			return true;
		// Groups 14 and 15 both just play the chosen track, the same as a plain tap in the list.
		case 14:
			playTrackAt(trackIndex);
			getEventName();
			getActivityTitleForAnalytics();
			return true;
		case 15:
			playTrackAt(trackIndex);
			getEventName();
			getActivityTitleForAnalytics();
			return true;
		// Pause applies only when the service holds this playlist and the chosen track is its
		// current one; otherwise nothing happens. Auto-play is switched off before the pause
		// intent is sent.
		case 16:
			if (audioService != null && this.playlist != null)
			{
				if (this.playlist.isSameAs(audioService.getPlaylist())
				    && this.playlist.isCurrentIndex(trackIndex))
				{
					audioService.trackIndex = 0;
					audioService.setAutoPlay(false);
					Intent pauseIntent = new Intent(
					    audioService.getPauseAction(), null, this,
					    audioService.getClass());
					startService(pauseIntent);
				}
			}
			return true;
		// Same guard as pause, but sends the service's stop action.
		case 17:
			if (audioService != null && this.playlist != null)
			{
				if (this.playlist.isSameAs(audioService.getPlaylist())
				    && this.playlist.isCurrentIndex(trackIndex))
				{
					audioService.trackIndex = 0;
					audioService.setAutoPlay(false);
					Intent stopIntent = new Intent(
					    audioService.getStopAction(), null, this,
					    audioService.getClass());
					startService(stopIntent);
				}
			}
			return true;
		// If the track is the service's current one, playback is sought to 0 and the cached
		// progress is reset; otherwise only the cache service's stored progress is reset. In both
		// cases the list is redrawn so the progress shown per row updates.
		case 18:
			// Reset progress for track
			if (audioService != null && this.playlist != null)
			{
				boolean refresh = false;
				if (this.playlist.isSameAs(audioService.getPlaylist())
				    && this.playlist.isCurrentIndex(trackIndex))
				{
					this.audioService.trackIndex = 0;
					this.audioService.setAutoPlay(false);
					this.audioService.seekTo(0);
					if (this.cacheService != null)
						this.cacheService.setProgress(
						    this.playlist.getUriAt(trackIndex), 0);
					refresh = true;
				}
				else if (this.cacheService != null)
				{
					this.cacheService.setProgress(
					    this.playlist.getUriAt(trackIndex), 0);
					refresh = true;
				}
				if (refresh)
				{
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
			return true;
		// Removes the cached copy through the bound cache service, or by starting
		// AudioCacheService with the DELETE action and the track URI.
		case 19:
			if (this.playlist != null)
			{
				AudioItem audioItem = this.playlist.getItem(trackIndex);
				if (audioItem != null)
				{
					if (this.cacheService != null)
					{
						// Good, service is already alive
						this.cacheService.deleteItem(audioItem.uri);
					}
					else
					{
						final Intent deleteIntent =
						    new Intent("fr.evdaro.quranmp3.AudioCache.action.DELETE",
						    null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra(
						    "fr.evdaro.quranmp3.extra.FROM_URI", audioItem.uri);
						startService(deleteIntent);
					}
				}
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Builds the per-track menu with the track index as item id and the action as group id. The
	 * details entry needs a non-null item, and the ringtone entry also needs telephony. Nothing is
	 * added for an invalid index or a missing playlist.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int index)
	{
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem item = playlist.getItem(index);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, index, Menu.NONE,
				    R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (this.showRingtoneMenu && hasTelephony())
			{
				menu.add(1, index, 0,
				    R.string.audio_context_menu_ringtone);
			}
			if (this.showNotificationMenu)
			{
				menu.add(2, index, 0,
				    R.string.audio_context_menu_notification_sound);
			}
			if (this.showAlarmMenu)
			{
				menu.add(3, index, 0,
				    R.string.audio_context_menu_alarm_sound);
			}
			if (this.showShareMenu)
			{
				menu.add(4, index, 0,
				    R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Initialize the activity
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Setup order matters: controls are inflated and wired before state is restored, because
		// restoring the status text writes into the title view. The playlist is then either built
		// directly from resources or requested from the playlist manager, which answers later
		// through PlaylistManagerReceiver.
		super.onCreate(savedInstanceState);
		boolean openingTrackInfo = false;
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio38654_activity_title);
		// The music_controls stub is inflated with the music_controls layout; NO_ID leaves the
		// inflated root with whatever id that layout declares.
		ViewStub stub =
		    findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton =
		    findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton =
		    findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton =
		    findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}
		recycler = findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);
		// Read only once, while still -1.
		if (defaultColor == -1)
			defaultColor = ThemeColors.getDefaultColor(this);
		// Restores the details dialog state, the status text, the refresh-animation flags and
		// expandability; a saved pendingItem means a details fetch was under way, so it counts as
		// opening the details.
		if (savedInstanceState != null)
		{
			openingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = openingTrackInfo;
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable(
			    "GettingTrackInfo");
			if (pendingItem != null)
				openingTrackInfo = true;
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitleText(statusText);
			this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		// The auto-play extra is read only on a fresh start, so recreating the activity after
		// rotation does not start the track again.
		if (intent != null && savedInstanceState == null)
		{
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}
		this.autoPlayPending = false;
		// Manager idle: an expandable playlist is requested through LOAD with a maximum age;
		// otherwise the playlist is built from the track arrays and shown at once.
		if (!Audio38654_PlaylistManager.isLoading(this))
		{
			// The playlist manager is idle; find out whether we can expand
			// bundled tracks.
			this.playlistExpandable = Playlist.isExpandable(this,
			    R.array.Audio38654_track_types, R.array.Audio38654_track_files);
			if (this.playlistExpandable)
			{
				boolean freeloading = this.showingTrackInfo || openingTrackInfo;
				needRefresh = true;
				// Maximum age is 0 while the details dialog is showing or opening, otherwise
				// 86400000 ms, which is 24 × 60 × 60 × 1000, one day.
				this.loadPlaylistWithMaxAge(
				    freeloading ? 0L : 86400000L);
			}
			else
			{
				// No, build playlist directly from the track resources
				Playlist.PlaylistExpander expander =
				    new Playlist.PlaylistExpander(this);
				// Expander fields identify the source and carry the persisted shuffle and repeat
				// modes into the built playlist.
				expander.sourceKey = "Audio38654/playlist_335788_62321_38654";
				expander = expander.withResources(this,
				    R.array.Audio38654_track_files, R.array.Audio38654_track_titles,
				    R.array.Audio38654_track_descriptions, R.array.Audio38654_track_types);
				expander.source = Playlist.Source.AUTOMATIC;
				expander.shuffleMode = this.getShuffleMode();
				expander.repeatMode = this.getRepeatMode();
				expander.className = this.getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// Playlist manager is busy initializing the playlist
			if (savedInstanceState == null)
			{
				this.playlistExpandable = Playlist.isExpandable(this,
				    R.array.Audio38654_track_types, R.array.Audio38654_track_files);
				needRefresh = playlistExpandable;
			}
			// While the manager is expanding, the refresh spinner is started, or deferred until
			// the menu exists.
			if (Audio38654_PlaylistManager.isExpanding(this))
			{
				// Playlist manager is busy acquiring tracks.
				// Update UI state accordingly.
				startRefreshAnimation();
			}
		}
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this,
		    findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
		    .getDefaultDisplay();
		if (display != null)
			this.rotation = display.getRotation();
		// -1 asks applyToolbarTheme to take its colours from the toolbar theme attribute until
		// onToolbarSwatchReady supplies a swatch.
		applyToolbarTheme(-1);
	}
	
	/**
	 * @return whether this activity displays a toolbar.
	 */
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	/**
	 * @return whether the parent activity can be reached from this one.
	 */
	@Override
	protected boolean isParentReachable()
	{
		// Reachability is delegated to the shared static helper with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Localised activity name to be reported to app analytics services.
	 */
	@Override
	protected String getActivityTitleForAnalytics()
	{
			return getString(R.string.Audio38654_activity_title);
	}

	/**
	 * Activity type to be reported to app analytics services.
	 */
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	/**
	 * @return the parent activity class name(s).
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	/**
	 * Load the activity layout.
	 */
	@Override
	protected void setContentView()
	{
		this.setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Initialize the contents of the activity's standard options menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The share entry is forced into the action bar when enabled and removed otherwise. The
		// refresh entry is kept only when needRefresh is set.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.showShareAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		if (this.needRefresh)
		{
			// Now that the item exists, a spin requested earlier is started here.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.refreshSpinning)
				startRefreshAnimation();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Passes the inflater to the base class's three-argument overload.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Check the current shuffle and repeat modes in their submenus.
	 * This is called right before the menu is shown, every time it
	 * is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Runs before each display of the menu, so the checked radio items follow the modes stored
		// in preferences.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu submenu = shuffleItem.getSubMenu();
			if (submenu != null)
			{
				boolean isSequential = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL;
				int currentShuffleMode = isSequential
				    ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem menuItem = submenu.findItem(currentShuffleMode);
				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu submenu = repeatItem.getSubMenu();
			if (submenu != null)
			{
				// Unknown modes fall back to the off entry.
				int currentRepeatMode = R.id.repeat_mode_off;
				switch (getRepeatMode())
				{
				case ONE_TRACK:
					currentRepeatMode = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					currentRepeatMode = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem menuItem = submenu.findItem(currentRepeatMode);
				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Save the current instance state.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		if (this.pendingItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", this.pendingItem);
		savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && this.trackInfoView != null)
		{
			View scrollview = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null)
			{
				this.trackInfoScrollY = scrollview.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
		savedInstanceState.putString(
		    "TrackInfoYear", this.trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}
	
	/**
	 * Things to be done on Pause, like saving application state.
	 */
	@Override
	protected void onPause()
	{
		// Saves the list position and current track on every pause, so refreshPlaylistView can
		// scroll back later.
		super.onPause();
		this.savePlaybackState();
		this.retainingConfig = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Only marks the configuration change; the returned object comes unchanged from the base
		// class.
		this.retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Back from the stopped state: EXPANDED re-runs the expansion, SAVED reloads with a
		// one-day maximum age, and any other status leaves the playlist as it is.
		if (this.playlistExpandable)
		{
			AdManager.reset();
			PlaylistStatus status = Audio38654_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylistWithMaxAge(86400000L);
			}
		}
	}

	/**
	 * @return the name of analytics events for this module.
	 */
	private static String getEventName()
	{
		// Yields "audio_event" from the lower-cased module name.
		String moduleName = "Audio";
		String eventName = moduleName.toLowerCase() + "_event";
		return eventName;
	}

	/**
	 * Handle clicks on the player controls.
	 * @param view The view that was clicked.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;
		int id = view.getId();
		// Play hands this playlist to the service and starts it at the playlist's current index,
		// or at 0 when there is no playlist; without a bound service the tap does nothing.
		if (id == R.id.play)
		{
			// Start the player service
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.trackIndex = 0;
				Intent playIntent = new Intent(audioService.getPlayAction(),
				    null, this, audioService.getClass());
				playIntent.putExtra("fr.evdaro.quranmp3.extra.TRACK_INDEX",
				    (playlist != null) ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("fr.evdaro.quranmp3.extra.PLAYER_TYPE", 0);
				startService(playIntent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			// Pause the player service
			if (audioService != null)
			{
				Intent pauseIntent = new Intent(audioService.getPauseAction(),
				    null, this, audioService.getClass());
				startService(pauseIntent);
			}
		}
		else if (id == R.id.stop)
		{
			// Stop the player service
			if (audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(),
				    null, this, audioService.getClass());
				startService(stopIntent);
			}
		}
		else if (id == R.id.prev)
		{
			// Move to previous track
			if (isPlayingThisPlaylist())
			{
				// When the service holds this playlist it moves itself; otherwise only the local
				// cursor moves and the list is redrawn without starting playback.
				Intent prevIntent = new Intent(audioService.getPrevAction(),
				    null, this, audioService.getClass());
				startService(prevIntent);
			}
			else if (playlist != null)
			{
				playlist.moveToPrevious();
				RecyclerView.Adapter adapter = recycler.getAdapter();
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
			// Move to next track
			if (isPlayingThisPlaylist())
			{
				Intent nextIntent = new Intent(audioService.getNextAction(),
				    null, this, audioService.getClass());
				startService(nextIntent);
			}
			else if (playlist != null)
			{
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recycler.getAdapter();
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
		else if (id == R.id.indicator_shuffle)
		{
			// Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
			switch (getRepeatMode())
			{
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
				    getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
				    getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF,
				    getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Menu Selection Event Handler
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		// Shuffle items apply the mode but report unhandled, so the base class also sees them;
		// repeat items count as handled only when a playlist exists.
		boolean itemHandled = true;
		switch (menuItem.getItemId())
		{
		// Saves the list position, then starts a fresh expansion, which also starts the refresh
		// spinner.
		case R.id.refresh:
			savePlaybackState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			itemHandled = true;
			break;
		case R.id.stop:
			if (audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(),
				    null, this, audioService.getClass());
				startService(stopIntent);
			}
			itemHandled = true;
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			itemHandled = true;
			break;
		case R.id.share:
			// Share text prefers the service's current title, unless it is the no_track
			// placeholder, plus the URI when the item allows it; without a service track, the
			// local current item is used; failing both, the default colour's name.
			String message = "";
			if (audioService != null && audioService.hasTrack())
			{
				String trackTitle = audioService.getCurrentTitle();
				if (trackTitle != null && trackTitle.length() > 0
				    && !trackTitle.equals(getString(R.string.no_track)))
				{
					message = getString(R.string.listening_to, trackTitle);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isUriVisible())
				{
					if (message.length() > 0)
						message += " ";
					message += audioItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				message = getNowPlayingText(playlist.getCurrentItem());
			}
			if (message.length() == 0)
			{
				// No track is currently queued, playing or paused
				message = getString(R.string.listening_to,
				    ThemeColors.getColorName(this, defaultColor));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(shareIntent);
			itemHandled = true;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			itemHandled = false;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			itemHandled = false;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				itemHandled = true;
			}
			else
			{
				itemHandled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				itemHandled = true;
			}
			else
			{
				itemHandled = false;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				itemHandled = true;
			}
			else
			{
				itemHandled = false;
			}
			break;
		default:
			itemHandled = false;
			break;
		}
		if (!itemHandled)
			return super.onOptionsItemSelected(menuItem);
		return itemHandled;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Handle result from a child activity.
	 * @param requestCode request type of the child activity
	 * @param resultCode result code of the child activity
	 * @param intent data carried as result.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
	    Intent intent)
	{
		// Request 50 is the return from the write-settings screen; if the grant now holds and a
		// request is pending, the chain continues with the storage check, otherwise the pending
		// request is dropped.
		switch (requestCode)
		{
		case 50:
			if (canWriteSettings())
			{
				if (pendingRequestType != -1 && pendingTrackIndex != -1)
				{
					handleStoragePermission(pendingRequestType, pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad()
	{
		// Retries the content ad in the same container that onCreate used.
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this,
		    findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * Clean up memory before closing activity
	 */
	@Override
	protected void onDestroy()
	{
		// An unfinished details fetch is cancelled so it cannot post results to a destroyed
		// activity.
		if (pendingTask != null)
		{
			// Stop fetching track details
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}
	
	/**
	 * Unbind activity from the player service
	 */
	@Override
	protected void onStop()
	{
		// Teardown mirrors onStart. An expandable playlist is saved unless the manager is already
		// saving, the cache sync is cancelled, the service is unbound, and the three receivers are
		// unregistered and nulled so the next onStart registers them once again. Cached views are
		// dropped so they are looked up again.
		super.onStop();
		if (this.playlistExpandable)
		{
			if (!Audio38654_PlaylistManager.isSaving(this))
				savePlaylist();
		}
		if (this.cacheTask != null)
		{
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}
		if (this.serviceBound)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (this.audioReceiver != null)
		{
			// Stop listening to broadcasts
			broadcastManager.unregisterReceiver(audioReceiver);
			this.audioReceiver = null;
		}
		if (this.ringtoneReceiver != null)
		{
			// Stop listening to broadcasts
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null)
		{
			// Stop listening to broadcasts
			broadcastManager.unregisterReceiver(playlistReceiver);
			this.playlistReceiver = null;
		}
		this.trackTitleView = null;
		this.seekBar = null;
		stopRefreshAnimation();
		stopTitleBlink();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int titleColor)
	{
		// -1 means no swatch; otherwise the swatch colours the control strip, and the title colour
		// is applied in every case.
		if (swatchColor != -1)
		{
			this.toolbarColor = swatchColor;
			LinearLayout controls = findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(this.toolbarColor);
		}
		applyToolbarTheme(titleColor);
	}

	/**
	 * Hide the blinking current time when playback resumes.
	 */
	private void stopTitleBlink()
	{
		// The blinker is stopped only when the time view is known, and the view is left visible so
		// the time never stays hidden after a pause ends.
		if (blinker != null)
		{
			if (this.currentTimeView != null)
			{
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	private void startBlinking()
	{
		if (blinker != null)
			blinker.start();
	}

	/**
	 * Looks up the seek bar lazily and shows position 0 with "0:00".
	 */
	private void resetProgress()
	{
		if (seekBar == null)
			seekBar = findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	private void updateModeIcons()
	{
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * Receives player broadcasts but ignores them unless the service is playing this activity's
	 * playlist, so another screen's playback never changes this UI.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingThisPlaylist())
			{
				// Not using this playlist, return immediately.
				return;
			}
			if ("fr.evdaro.quranmp3.broadcast.STATE_CHANGED".equals(action))
			{
				String stateText = intent.getStringExtra("fr.evdaro.quranmp3.extra.STATE");
				// The state extra holds an enum constant name, turned back into a PlaybackState
				// with valueOf.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
				switch (state)
				{
				// Preparing shows the new title and the pause button and rewinds the seek bar
				// before the track starts.
				case Preparing:
					if (audioService != null)
					{
						setTrackTitleText(audioService.getCurrentTitle());
					}
					updatePlayPauseButtons(true);
					stopTitleBlink();
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					break;
				// Stopped clears the title unless it already shows the no_track placeholder;
				// Paused starts the blinking time display.
				case Stopped:
					resetProgress();
					updatePlayPauseButtons(false);
					stopTitleBlink();
					if (statusText != null
					    && !statusText.equals(getString(
					    R.string.no_track)))
					{
						setTrackTitleText("");
					}
					break;
				case Playing:
					updatePlayerUi();
					updatePlayPauseButtons(true);
					stopTitleBlink();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;
				default:
					break;
				}
				// Every state change redraws the list so per-row playing indicators follow.
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("fr.evdaro.quranmp3.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The position extra is the seek bar progress, formatted by TimeFormatter for
					// the time label.
					int progress = intent.getIntExtra("fr.evdaro.quranmp3.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.format(progress));
				}
			}
			else if ("fr.evdaro.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("fr.evdaro.quranmp3.extra.NOW_PLAYING_TEXT");
				// Empty text shows the placeholder; while stopped, a title other than the
				// placeholder is cleared.
				if (text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else if (audioService != null
				    && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
				    && statusText != null && !statusText.equals(getString(R.string.no_track)))
				{
					text = "";
				}
				setTrackTitleText(text);
			}
			else if ("fr.evdaro.quranmp3.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("fr.evdaro.quranmp3.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("fr.evdaro.quranmp3.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setTrackTitleText(message);
				}
			}
		}
	}
	
	/**
	 * statusText is recorded even when the view can't be found, so the saved state still holds the
	 * latest text.
	 */
	private void setTrackTitleText(String text)
	{
		this.statusText = text;
		if (this.trackTitleView == null)
			this.trackTitleView =
			    findViewById(R.id.track_title);
		if (this.trackTitleView != null)
		{
			this.trackTitleView.setText(text);
		}
	}
	
	private void setCurrentTimeText(String text)
	{
		if (this.currentTimeView == null)
			this.currentTimeView =
			    findViewById(R.id.time_current);
		if (this.currentTimeView != null)
		{
			this.currentTimeView.setText(text);
		}
	}
	
	private void setTotalTimeText(String text)
	{
		if (this.totalTimeView == null)
			this.totalTimeView =
			    findViewById(R.id.time_total);
		if (this.totalTimeView != null)
		{
			this.totalTimeView.setText(text);
		}
	}
	
	/**
	 * Asks the playlist manager to load the stored playlist file, passing the maximum age in
	 * milliseconds.
	 */
	private void loadPlaylistWithMaxAge(long milliseconds)
	{
		Intent startIntent = new Intent(
		    "fr.evdaro.quranmp3.Audio38654.PlaylistManager.action.LOAD", null,
		    this, Audio38654_PlaylistManager.class);
		startIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME",
		    "Audio38654_playlist.json");
		startIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
		    milliseconds);
		startService(startIntent);
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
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
	
	/**
	 * Applies playlist-manager results. LOADED and EXPANDED replace the shown playlist with the
	 * manager's current one, keep the persisted modes, and hand it to the service. NOT_LOADED
	 * falls back to expanding. Errors only affect the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("fr.evdaro.quranmp3.Audio38654.PlaylistManager.broadcast.PLAYLIST_LOADED"
			    .equals(action))
			{
				// Computed before the playlist field is replaced, so it compares the service's
				// playlist with the old local one: the service is re-pointed only if it had none
				// or held the same list.
				boolean restartService = (audioService != null
				    && (audioService.getPlaylist() == null
				    || audioService.getPlaylist().isSameAs(
				    Audio38654.this.playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist currentPlaylist =
				    Audio38654_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null)
				{
					// The manager's playlist takes the modes stored in preferences, so a reload
					// does not reset the user's shuffle and repeat choice.
					Audio38654.this.playlist = currentPlaylist;
					Audio38654.this.playlist.repeatMode = repeatMode;
					Audio38654.this.playlist.shuffleMode = shuffleMode;
					inlineSetPlaylist(Audio38654.this.playlist);
					refreshPlaylistView();
					updateModeIcons();
					// A loaded playlist is written back at once; the expanded branch skips this
					// because its EXPAND intent asked the manager to save after expanding.
					savePlaylist();
					if (restartService)
					{
						audioService.setPlaylist(Audio38654.this.playlist);
						audioService.trackIndex = 0;
					}
					updatePlayerUi();
					if (audioService != null && isPlayingThisPlaylist()
					    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
				}
			}
			else if ("fr.evdaro.quranmp3.Audio38654.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
			    .equals(action))
			{
				expandPlaylist();
			}
			else if ("fr.evdaro.quranmp3.Audio38654.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
			    .equals(action))
			{
				// Same handover as LOADED, followed by stopping the refresh spinner even when no
				// playlist came back.
				boolean restartService = (audioService != null
				    && (audioService.getPlaylist() == null
				    || audioService.getPlaylist().isSameAs(
				    Audio38654.this.playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist currentPlaylist =
				    Audio38654_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null)
				{
					Audio38654.this.playlist = currentPlaylist;
					Audio38654.this.playlist.repeatMode = repeatMode;
					Audio38654.this.playlist.shuffleMode = shuffleMode;
					inlineSetPlaylist(Audio38654.this.playlist);
					refreshPlaylistView();
					updateModeIcons();
					if (restartService)
					{
						audioService.setPlaylist(Audio38654.this.playlist);
						audioService.trackIndex = 0;
					}
				}
				stopRefreshAnimation();
			}
			else if ("fr.evdaro.quranmp3.Audio38654.PlaylistManager.broadcast.PLAYLIST_SAVED"
			    .equals(action))
			{
			}
			else if ("fr.evdaro.quranmp3.Audio38654.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Only ERROR_EXPANDING needs UI work here: the spinner started by expandPlaylist
				// is stopped.
				String statusKey = intent.getStringExtra(
				    "fr.evdaro.quranmp3.PlaylistManager.extra.STATUS");
				if (statusKey != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusKey);
					switch (status)
					{
					case ERROR_SAVING:
						break;
					case ERROR_LOADING:
						break;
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
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * True only with a bound cache service, a non-empty path and an existing file at the path that
	 * service maps it to.
	 */
	private boolean cacheFileExists(String path)
	{
		return (this.cacheService != null && path != null && path.length() > 0
		    && new File(this.cacheService.getFilePath(path)).exists());
	}
	
	/**
	 * Background pass that reconciles the cache service's records for each playlist URI with the
	 * cache files on disk and with the player's state. It reads everything through activity, which
	 * must be set before execute. It returns whether any record changed, so onPostExecute redraws
	 * the list only when needed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio38654 activity;
		@Override
		protected final Object doInBackground(Object[] tasks)
		{
			boolean updated = false;
			if (this.activity.playlist != null && activity.cacheService != null)
			{
				// Both policies are read once per run, so a change in the middle of a run takes
				// effect on the next pass.
				final boolean cacheEnabled = CachePolicy.isCacheEnabled();
				final boolean queueEnabled = CachePolicy.isQueueEnabled();
				if (this.activity.audioService != null)
				{
					// When the service plays another playlist, an empty item is compared against
					// instead, so no row counts as active.
					boolean audioPlaying = this.activity.playlist.isSameAs(
					    this.activity.audioService.getPlaylist());
					AudioItem audioItem = audioPlaying
					    ? this.activity.audioService.getCurrentItem()
					    : AudioItem.empty();
					String uri;
					int size = this.activity.playlist.size();
					// The loop checks isCancelled on each step, so cancel(true) from onStop ends
					// the pass early.
					for (int position = 0;
					    position < size && !this.isCancelled();
					    ++position)
					{
						AudioItem item = this.activity.playlist.getItem(position);
						if (item != null)
						{
							uri = item.uri;
							boolean isItemActive = item.isSameAs(audioItem);
							if (activity.cacheService.isTracked(uri))
							{
								final CacheItem cacheItem =
								    activity.cacheService.getCacheItem(uri);
								// A flagged record loses its flag when caching is off or its file
								// is gone; an unflagged DOWNLOADED record gains the flag if the
								// file exists, or drops to NONE if it doesn't.
								if (cacheItem.flagged)
								{
									if (!(cacheEnabled && activity.cacheFileExists(cacheItem.filePath)))
									{
										activity.cacheService.setItemFlag(uri, false);
										updated = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (cacheEnabled && activity.cacheFileExists(cacheItem.filePath))
									{
										activity.cacheService.setItemFlag(uri, true);
									}
									else
									{
										// Cache file is missing
										this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									updated = true;
								}
								// uses the state read before the updates above, so a record just
								// reset to NONE is not treated as queued in the same pass.
								CacheItem.CacheState uriState = cacheItem.state;
								// Queued items are downloaded only when queueing is enabled and
								// the item is cacheable and not a live stream.
								if (queueEnabled && uriState == CacheItem.CacheState.QUEUED)
								{
									if (item.isCacheable()
									    && !item.type.isLiveStream())
									{
										activity.cacheService.downloadItem(item.uri);
									}
								}
								else if ((uriState == CacheItem.CacheState.PLAYING
								    || uriState == CacheItem.CacheState.STREAMING)
								    && (!audioPlaying || !isItemActive))
								{
									// If player is no longer active, our
									// state cannot be PLAYING/STREAMING
									this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}
							// The active item's record follows the player: STREAMING or PLAYING
							// while playing, depending on the source, and PAUSED while paused.
							if (audioPlaying && isItemActive)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
										updated = true;
									}
									else
									{
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
										updated = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a bound player only the flag and file checks run; player-driven
					// states are left untouched.
					int size = this.activity.playlist.size();
					for (int position = 0;
					    position < size && !this.isCancelled();
					    ++position)
					{
						AudioItem item = this.activity.playlist.getItem(position);
						if (item == null)
						{
							continue;
						}
						String uri = item.uri;
						if (activity.cacheService.isTracked(uri))
						{
							final CacheItem cacheItem =
							    activity.cacheService.getCacheItem(uri);
							if (cacheItem.flagged)
							{
								if (!(cacheEnabled && activity.cacheFileExists(cacheItem.filePath)))
								{
									activity.cacheService.setItemFlag(uri, false);
									updated = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (cacheEnabled && activity.cacheFileExists(cacheItem.filePath))
								{
									activity.cacheService.setItemFlag(uri, true);
								}
								else
								{
									// Cache file is missing
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
								updated = true;
							}
						}
					}
				}
			}
			return new Boolean(updated);
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// Redraws only for a run that changed something and wasn't cancelled.
			boolean updated = ((Boolean) result).booleanValue();
			if (!this.isCancelled() && updated && activity.recycler != null)
			{
			    RecyclerView.Adapter adapter = activity.recycler.getAdapter();
			    if (adapter != null)
			    {
				    adapter.notifyDataSetChanged();
			    }
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
		
	}
	
	/**
	 * Refresh player UI.
	 */
	private void updatePlayerUi()
	{
		// The seek bar is looked up on every call. With the service on this playlist, the bar's
		// maximum becomes the track duration and position and times are filled in; otherwise
		// everything resets to the no_track placeholder and "0:00".
		this.seekBar = findViewById(R.id.seekbar);
		if (this.seekBar != null)
		{
			if (this.audioService != null && isPlayingThisPlaylist())
			{
				this.seekBar.setEnabled(true);
				if (this.audioService.hasTrack())
				{
					// Duration is both the seek bar maximum and, below, the total-time text, so
					// progress values and times share the same unit.
					int duration = this.audioService.getDuration();
					this.seekBar.setMax(duration);
					if (this.trackTitleView != null && this.statusText != null
					    && !this.statusText.equals(getString(
					    R.string.no_track)))
					{
						// Keep the current status text
					}
					else
					{
						this.setTrackTitleText(this.audioService.getCurrentTitle());
					}
					String currentTime;
					// A position of -1 means unknown; the bar and label then show 0 and "0:00".
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1)
					{
						currentTime = TimeFormatter.format(seekPosition);
					}
					else
					{
						seekPosition = 0;
						currentTime = "0:00";
					}
					this.seekBar.setProgress(seekPosition);
					this.setCurrentTimeText(currentTime);
					duration = this.audioService.getDuration();
					if (duration != -1)
					{
						currentTime = TimeFormatter.format(duration);
					}
					else
					{
						currentTime = "0:00";
					}
					this.setTotalTimeText(currentTime);
					// Starts the one-second progress loop only while playing; progressUpdater
					// keeps rescheduling itself as long as playback goes on.
					if (this.audioService.isPlaying())
						this.seekBar.postDelayed(progressUpdater, 1000);
				}
				else
				{
					this.seekBar.setProgress(0);
				}
				// A new listener is set on each refresh; only changes made by the user seek, and
				// only while the service still holds this playlist.
				this.seekBar.setOnSeekBarChangeListener(
				    new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStartTrackingTouch(SeekBar bar) {
				}
				@Override
				public void onStopTrackingTouch(SeekBar bar) {
				}
				@Override
				public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
				{
					if (fromUser)
					{
						if (audioService != null)
						{
							// Set the playback position chosen by the user
							if (isPlayingThisPlaylist())
								audioService.seekTo(progress);
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				}});
				updatePlayPauseButtons(this.audioService.isPlaying());
			}
			else
			{
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				this.setCurrentTimeText("0:00");
				this.setTotalTimeText("0:00");
				this.setTrackTitleText(getString(
				    R.string.no_track));
				this.stopTitleBlink();
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * True only when a service is bound and its playlist is the same list as the local one.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return (this.audioService != null && this.playlist != null
		    && this.playlist.isSameAs(this.audioService.getPlaylist()));
	}
	
	/**
	 * Example: before the menu exists, refreshMenuItem is null, so refreshSpinning becomes true.
	 * onCreateOptionsMenu then calls this again, the item now exists and is expanded, and
	 * refreshSpinning goes back to false.
	 */
	private void startRefreshAnimation()
	{
		if (this.refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
		this.refreshSpinning = (this.refreshMenuItem == null);
	}
	
	private void stopRefreshAnimation()
	{
		if (this.refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		this.refreshSpinning = false;
	}
	
	private void expandPlaylist()
	{
		Intent startIntent = new Intent(
		    "fr.evdaro.quranmp3.Audio38654.PlaylistManager.action.EXPAND", null,
		    this.getApplicationContext(),
		    Audio38654_PlaylistManager.class);
		// The manager is seeded with an expander-built playlist carrying only source and modes;
		// the track arrays go in the intent for the manager to expand.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.sourceKey = "Audio38654/playlist_335788_62321_38654";
		expander.source = Playlist.Source.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = this.getClass().getName();
		Audio38654_PlaylistManager.setCurrentPlaylist(expander.build());
		startIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio38654_track_files);
		startIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.TITLES_RES_ID",
		    R.array.Audio38654_track_titles);
		startIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		    R.array.Audio38654_track_descriptions);
		startIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		    R.array.Audio38654_track_types);
		startIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME",
		    "Audio38654_playlist.json");
		// Asks the manager to save after expanding, so the EXPANDED broadcast handler does not
		// need to save.
		startIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(startIntent);
		startRefreshAnimation();
	}
	
	/**
	 * Builds the text from the title and whichever of artist, album and year are present. Example:
	 * title T, artist R, no album, year Y gives "T (R, Y)", plus a space and the URI when the item
	 * allows it. With no title, the URI alone is used. The result is always wrapped in the
	 * listening_to format.
	 */
	private String getNowPlayingText(AudioItem audioItem)
	{
		String message = "";
		if (audioItem != null)
		{
			String trackTitle = audioItem.title;
			if (trackTitle != null && trackTitle.length() > 0)
			{
				String trackArtist = audioItem.artist;
				String trackAlbum = audioItem.album;
				String trackYear = audioItem.year;
				boolean hasArtist = (trackArtist != null && trackArtist.length() > 0);
				boolean hasAlbum = (trackAlbum != null && trackAlbum.length() > 0);
				boolean hasYear = (trackYear != null && trackYear.length() > 0);
				if (hasArtist || hasAlbum || hasYear)
				{
					message = trackTitle + " (";
					if (hasArtist)
					{
						message += trackArtist;
						if (hasAlbum)
						    message += ", " + trackAlbum;
						if (hasYear)
						    message += ", " + trackYear;
					}
					else if (hasAlbum)
					{
						message += trackAlbum;
						if (hasYear)
						    message += ", " + trackYear;
					}
					else if (hasYear)
					{
						message += trackYear;
					}
					message += ")";
				}
				else
				{
					message = trackTitle;
				}
				if (audioItem.isUriVisible())
				{
					if (message.length() > 0)
						message += " ";
					message += audioItem.uri;
				}
			}
			else
			{
				// Without a title, the URI stands in, or an empty string if it is also missing.
				String filePath = audioItem.uri;
				if (filePath != null && filePath.length() > 0)
				    message = audioItem.uri;
			}
		}
		message = getString(R.string.listening_to, message);
		return message;
	}
	
	private void savePlaylist()
	{
		Intent startIntent = new Intent(
		    "fr.evdaro.quranmp3.Audio38654.PlaylistManager.action.SAVE", null,
		    this, Audio38654_PlaylistManager.class);
		startIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME",
		    "Audio38654_playlist.json");
		// The manager saves whatever playlist it currently holds, so the shown playlist is handed
		// to it before the SAVE intent is sent.
		Audio38654_PlaylistManager.setCurrentPlaylist(
		    playlist);
		startService(startIntent);
	}
	
	/**
	 * Gives the user-facing label for a RingtoneManager type; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeLabel(int type)
	{
		int resId;
		switch (type)
		{
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}
	
	/**
	 * False for null; otherwise true when the URI differs from the one stored in lastBadHtml, and
	 * only then does a live-stream details request start a metadata fetch.
	 */
	private boolean isNewTrackHtml(String html)
	{
		return (html != null && !html.equals(this.lastBadHtml));
	}
	
	/**
	 * Applies the mode to the local playlist and to the service's playlist. When the service's
	 * list matches the local one, it is not shuffled a second time. The mode name is committed
	 * under PLAYLIST_MODE, where getShuffleMode reads it. A toast appears only for a non-empty
	 * message, so menu selections pass null and change silently.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist servicePlaylist = (audioService != null)
		    ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				if (playlist == null || !servicePlaylist.matches(playlist))
					servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE",
				    shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToastMessage(message);
	}
	
	private void applyToolbarTheme(int toolbarColor)
	{
		// -1 derives the colour from the toolbar theme; if that attribute is missing, primaryColor
		// keeps its previous value.
		if (toolbarColor == -1)
		{
			int themeResId = ThemeUtils.getResourceIdAttr(this, R.attr.toolbar_theme);
			if (themeResId != 0)
			{
				toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
				this.primaryColor = toolbarColor;
			}
		}
		else
		{
			this.primaryColor = toolbarColor;
		}
		// Secondary falls back to primary unless the theme can derive a secondary text colour from
		// it.
		this.secondaryColor = this.primaryColor;
		int themeResId = ThemeUtils.getResourceIdAttr(this, R.attr.toolbar_theme);
		if (themeResId != 0)
		this.secondaryColor = ThemeUtils.getSecondaryTextColor(
		    ThemeUtils.getThemedContext(this, themeResId), this.primaryColor);
		ImageView playButton = findViewById(R.id.play);
		if (playButton != null)
			playButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		TextView trackTitle = findViewById(R.id.track_title);
		if (trackTitle != null)
			trackTitle.setTextColor(this.primaryColor);
		TextView currentTime = findViewById(R.id.time_current);
		if (currentTime != null)
			currentTime.setTextColor(this.primaryColor);
		ImageView prevButton = findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		ImageView nextButton = findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
			shuffleIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
			repeatIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		TextView totalTime = findViewById(R.id.time_total);
		if (totalTime != null)
			totalTime.setTextColor(this.primaryColor);
	}
	
	/**
	 * Pushes the mode to the service and the local playlist, updates the icon and commits the name
	 * under REPEAT_MODE; the toast follows the same rule as setShuffleMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE",
				    repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToastMessage(message);
	}
	
	/**
	 * The stored name, defaulting to OFF, wins whenever preferences are available; the local
	 * playlist, then the service, then OFF are consulted only if preferences are null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode repeatMode = null;
		if (prefs != null)
			repeatMode = Playlist.RepeatMode.valueOf(
			    prefs.getString("REPEAT_MODE",
			    Playlist.RepeatMode.OFF.name()));
		if (repeatMode == null)
		{
			if (playlist != null)
				return playlist.repeatMode;
			else if (audioService != null)
				return audioService.getRepeatMode();
			else
				return Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode under PLAYLIST_MODE, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode shuffleMode = null;
		if (prefs != null)
			shuffleMode = Playlist.ShuffleMode.valueOf(
			    prefs.getString("PLAYLIST_MODE",
			    Playlist.ShuffleMode.SEQUENTIAL.name()));
		if (shuffleMode == null)
		{
			if (playlist != null)
				return playlist.shuffleMode;
			else if (audioService != null)
				return audioService.getShuffleMode();
			else
				return Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}
	
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		int resId;
		Drawable drawable;
		int imageId;
		ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			// OFF uses the plain repeat icon in the secondary colour, ONE_TRACK the repeat-one
			// icon in the primary colour, and ALL_TRACKS the plain icon finally tinted in the
			// primary colour.
			switch (repeatMode)
			{
			case OFF:
				resId = R.drawable.ic_repeat_black_24dp;
				drawable = getResources().getDrawable(resId);
				repeatIndicator.setImageDrawable(drawable);
				imageId = this.secondaryColor;
				repeatIndicator.setColorFilter(imageId, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				resId = R.drawable.ic_repeat_one_black_24dp;
				drawable = getResources().getDrawable(resId);
				repeatIndicator.setImageDrawable(drawable);
				imageId = this.primaryColor;
				repeatIndicator.setColorFilter(imageId, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				resId = R.drawable.ic_repeat_black_24dp;
				drawable = getResources().getDrawable(resId);
				repeatIndicator.setImageDrawable(drawable);
				imageId = ThemeUtils.getColorAttr(this,
				    R.attr.colorPrimary);
				repeatIndicator.setColorFilter(imageId);
				imageId = this.primaryColor;
				repeatIndicator.setColorFilter(imageId, PorterDuff.Mode.SRC_IN);
				break;
			default:
				resId = R.drawable.ic_repeat_black_24dp;
				drawable = getResources().getDrawable(resId);
				repeatIndicator.setImageDrawable(drawable);
				imageId = this.secondaryColor;
				repeatIndicator.setColorFilter(imageId, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	/**
	 * Show a message via the activity's single Toast instance.
	 * @param message The message text.
	 */
	private void showToastMessage(String message)
	{
		if (message != null && message.length() > 0)
		{
			// A single Toast is reused, so quick repeated taps replace its text instead of queuing
			// toasts.
			if (toast == null)
				toast = Toast.makeText(Audio38654.this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * Modes live in this named preference file, while savePlaybackState uses the activity's own
	 * getPreferences file for scroll and track.
	 */
	private SharedPreferences getPrefs()
	{
		SharedPreferences prefs = getSharedPreferences("fr.evdaro.quranmp3.AudioActivity", Context.MODE_PRIVATE);
		return prefs;
	}
	
	/**
	 * Stores the first fully visible row, or 0 when none is fully visible (-1), plus the
	 * playlist's playback state and current index.
	 */
	private void savePlaybackState()
	{
		if (this.layoutManager != null)
		{
			int scrollTo =
			    layoutManager.findFirstCompletelyVisibleItemPosition();
			if (scrollTo == -1)
				scrollTo = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", scrollTo);
					if (playlist != null)
					{
						editor.putString("playerState",
						    playlist.playbackState.name());
						editor.putInt("currentTrack",
						    playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * Creates the adapter on first use, or swaps the playlist into the existing one, then scrolls
	 * back to the saved row. With a bound service, a pending auto-play runs: the intent's track,
	 * or else track 0 when autoPlayPending is set. Without a bound service these requests stay
	 * pending until onServiceConnected.
	 */
	private void refreshPlaylistView()
	{
		if (recycler == null)
			return;
		if (recycler.getAdapter() == null)
		{
			recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist,
			    R.layout.audio_list_row_audio38654));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int scrollTo = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(scrollTo);
		}
		if (this.playlist != null)
		{
			if (this.audioService != null)
			{
				// The requested track plays if the service is active, or paused on a different
				// playlist; the request is cleared either way, so it runs at most once.
				if (this.autoPlayTrack >= 0)
				{
					// A track was requested by the launching intent; play it
					// unless the service is busy with this playlist.
					boolean playingRequestedList =
					    this.playlist.isSameAs(
					    this.audioService.getPlaylist());
					if (this.audioService.isActive()
					    || (this.audioService.isPaused() && !playingRequestedList))
					{
						playTrackAt(this.autoPlayTrack);
					}
					this.autoPlayTrack = -1;
				}
				else if (this.autoPlayPending)
				{
					boolean playingRequestedList =
					    this.playlist.isSameAs(
					    this.audioService.getPlaylist());
					if (this.audioService.isActive()
					    || (this.audioService.isPaused() && !playingRequestedList))
					{
						// Move to the first track in playlist and start playing it.
						playTrackAt(0);
					}
				}
				else
				{
					// No auto-play request: returns without touching autoPlayPending.
					return;
				}
				this.autoPlayPending = false;
			}
		}
	}
	
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		int resId;
		Drawable drawable;
		int imageId;
		ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			switch (shuffleMode)
			{
			case SEQUENTIAL:
				resId = R.drawable.ic_shuffle_black_24dp;
				drawable = getResources().getDrawable(resId);
				shuffleIndicator.setImageDrawable(drawable);
				imageId = this.secondaryColor;
				shuffleIndicator.setColorFilter(imageId, PorterDuff.Mode.SRC_IN);
				break;
			// SHUFFLE keeps the current drawable and only switches to the primary tint.
			case SHUFFLE:
				imageId = this.primaryColor;
				shuffleIndicator.setColorFilter(imageId, PorterDuff.Mode.SRC_IN);
				break;
			default:
				resId = R.drawable.ic_shuffle_black_24dp;
				drawable = getResources().getDrawable(resId);
				shuffleIndicator.setImageDrawable(drawable);
				imageId = this.secondaryColor;
				shuffleIndicator.setColorFilter(imageId, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	/**
	 * Moves the local cursor even when nothing can play. Playback starts only if the adapter has
	 * an item at the index and the service is bound: the playlist is handed over, the PLAY intent
	 * sent, and the service bound through the same intent if not yet bound.
	 */
	private void playTrackAt(int index)
	{
		if (this.playlist != null)
		{
			this.playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
		AudioItem item =
		    (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
		if (item != null && this.audioService != null)
		{
			this.audioService.setPlaylist(playlist);
			this.audioService.trackIndex = 0;
			this.audioService.setAutoPlay(false);
			Intent playIntent = new Intent(
			    this.audioService.getPlayAction(), null, this,
			    this.audioService.getClass());
			playIntent.putExtra("fr.evdaro.quranmp3.extra.TRACK_INDEX", index);
			startService(playIntent);
			// Dropping the cached title view makes the next setTrackTitleText look it up again.
			this.trackTitleView = null;
			if (!this.serviceBound)
			{
				// Start the player service
				this.serviceBinding = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updatePlayerUi();
			}
		}
	}
	
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Playing counts only when the service holds this playlist; then pause is visible and play
		// hidden, otherwise the reverse.
		isPlaying = (isPlaying && isPlayingThisPlaylist());
		if (this.playButton == null)
			this.playButton = findViewById(R.id.play);
		if (this.playButton != null)
		{
			if (isPlaying)
				this.playButton.setVisibility(View.GONE);
			else
				this.playButton.setVisibility(View.VISIBLE);
		}
		if (this.pauseButton == null)
			this.pauseButton = findViewById(R.id.pause);
		if (this.pauseButton != null)
		{
			if (isPlaying)
				this.pauseButton.setVisibility(View.VISIBLE);
			else
				this.pauseButton.setVisibility(View.GONE);
		}
	}
	
	private void showPermissionDialog(String message,
	    DialogInterface.OnClickListener callback,
	    DialogInterface.OnCancelListener cancelCallback)
	{
		// One callback serves both buttons; it tells them apart by the which argument
		// (BUTTON_POSITIVE or BUTTON_NEGATIVE).
		final AlertDialog.Builder dialogBuilder =
		    new AlertDialog.Builder(this)
		    .setMessage(message)
		    .setPositiveButton(android.R.string.ok, callback)
		    .setNegativeButton(android.R.string.cancel, callback)
		    .setOnCancelListener(cancelCallback);
		dialogBuilder.create().show();
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		LayoutInflater factory;
		switch (id)
		{
		case 3:
			// Display 'Please wait' message while retrieving track info
			ProgressDialog progressBar = new ProgressDialog(this);
			progressBar.setMessage(
			    getString(R.string.getting_track_info));
			progressBar.setIndeterminate(true);
			// Cancelling the progress dialog stops the fetch and removes the dialog, so the next
			// showDialog(3) builds a fresh one and runs onPrepareDialog again.
			progressBar.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface di)
				{
					if (pendingTask != null)
					{
						// Stop fetching track details
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
			dialog = progressBar;
			break;
		case 2:
			// Display track details
			factory = LayoutInflater.from(this);
			// The details view is kept in a field because onPrepareDialog fills it and
			// onSaveInstanceState reads its scroll offset.
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface di, int which)
				{
					showingTrackInfo = false;
				}})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface di)
				{
					showingTrackInfo = false;
				}})
				.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	
	/**
	 * Dialog 2 is filled from the trackInfo fields, hiding the heading, line and text of every
	 * empty section. Dialog 3 starts the fetch that suits pendingItem and returns; the fetch's
	 * callback later leads to showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == 2)
		{
			// Display track details
			if (this.showingTrackInfo && this.trackInfoView != null)
			{
				TextView titleTextView = (TextView) this.trackInfoView
				    .findViewById(R.id.title_text);
				// An empty or missing title shows the track_has_no_title text.
				String s = this.trackInfoTitle;
				if (titleTextView != null)
				{
					if (s == null || s.length() == 0)
					    s = getString(R.string.track_has_no_title);
					titleTextView.setText(s);
				}
				View trackArtistHeading =
				    this.trackInfoView.findViewById(R.id.artist_heading);
				View trackArtistLine =
				    this.trackInfoView.findViewById(R.id.artist_line);
				TextView trackArtistTextView = this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null
				    && this.trackInfoArtist.length() > 0)
				{
					if (trackArtistHeading != null)
					    trackArtistHeading.setVisibility(View.VISIBLE);
					if (trackArtistLine != null)
					    trackArtistLine.setVisibility(View.VISIBLE);
					if (trackArtistTextView != null)
					    {
							trackArtistTextView.setText(this.trackInfoArtist);
							trackArtistTextView.setVisibility(View.VISIBLE);
						}
				}
				else
				{
					if (trackArtistHeading != null)
					    trackArtistHeading.setVisibility(View.GONE);
					if (trackArtistLine != null)
					    trackArtistLine.setVisibility(View.GONE);
					if (trackArtistTextView != null)
					    trackArtistTextView.setVisibility(View.GONE);
				}
				View trackAlbumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				View trackAlbumLine = this.trackInfoView.findViewById(R.id.album_line);
				TextView trackAlbumTextView = this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null
				    && this.trackInfoAlbum.length() > 0)
				{
					if (trackAlbumHeading != null)
					    trackAlbumHeading.setVisibility(View.VISIBLE);
					if (trackAlbumLine != null)
					    trackAlbumLine.setVisibility(View.VISIBLE);
					if (trackAlbumTextView != null)
					    {
							trackAlbumTextView.setText(this.trackInfoAlbum);
							trackAlbumTextView.setVisibility(View.VISIBLE);
						}
				}
				else
				{
					if (trackAlbumHeading != null)
					    trackAlbumHeading.setVisibility(View.GONE);
					if (trackAlbumLine != null)
					    trackAlbumLine.setVisibility(View.GONE);
					if (trackAlbumTextView != null)
					    trackAlbumTextView.setVisibility(View.GONE);
				}
				View trackYearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				View trackYearLine = this.trackInfoView.findViewById(R.id.year_line);
				TextView trackYearTextView = this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null
				    && this.trackInfoYear.length() > 0)
				{
					if (trackYearHeading != null)
					    trackYearHeading.setVisibility(View.VISIBLE);
					if (trackYearLine != null)
					    trackYearLine.setVisibility(View.VISIBLE);
					if (trackYearTextView != null)
					    {
							trackYearTextView.setText(this.trackInfoYear);
							trackYearTextView.setVisibility(View.VISIBLE);
						}
				}
				else
				{
					if (trackYearHeading != null)
					    trackYearHeading.setVisibility(View.GONE);
					if (trackYearLine != null)
					    trackYearLine.setVisibility(View.GONE);
					if (trackYearTextView != null)
					    trackYearTextView.setVisibility(View.GONE);
				}
				View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null
				    && this.trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
					    shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
					    shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastTextView != null)
					    {
							shoutcastTextView.setText(this.trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
				}
				else
				{
					if (shoutcastHeading != null)
					    shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
					    shoutcastLine.setVisibility(View.GONE);
					if (shoutcastTextView != null)
					    shoutcastTextView.setVisibility(View.GONE);
				}
				View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null
				    && this.trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
					    descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
					    descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionTextView != null)
					    {
							descriptionTextView.setText(this.trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Posting defers the scroll until after layout, so the restored
								// offset applies to the filled-in text.
								scrollView.post(new Runnable() {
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
					if (descriptionHeading != null)
					    descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
					    descriptionLine.setVisibility(View.GONE);
					if (descriptionTextView != null)
					    descriptionTextView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3)
		{
			AudioItem item = this.pendingItem;
			if (item != null)
			{
				boolean isTrackStream = item.type.isLiveStream();
				// Live streams use StreamMetadataTask unless their URI matches lastBadHtml, in
				// which case empty data goes straight to showTrackInfo.
				if (isTrackStream)
				{
					if (isNewTrackHtml(item.uri))
					{
						this.pendingItem = item;
						TrackInfoCallback metadataCall = new TrackInfoCallback(this,
						    item);
						StreamMetadataTask metadataTask = new StreamMetadataTask(metadataCall);
						pendingTask = metadataTask;
						metadataTask.execute(new String[] { item.uri });
					}
					else
					{
						showTrackInfo(item, TrackData.empty());
					}
					return;
				}
				this.pendingItem = item;
				TrackInfoResultHandler handlerSub = new TrackInfoResultHandler(
				    Audio38654.this, item);
				// Bundled tracks are read through an asset file descriptor; other items go to
				// UrlMetadataTask with their URI.
				if (item.isLocal())
				{
					AssetInfoTask assetTask =
					    new AssetInfoTask(handlerSub);
					pendingTask = assetTask;
					try
					{
						// Open the bundled asset, inside the playlist folder if any
						String uri = item.uri;
						// A non-empty playlist folder is prefixed: folder f and URI a.mp3 open the
						// asset f/a.mp3.
						String folder = playlist != null ? playlist.folder : null;
						if (folder != null && !"".equals(folder))
						{
							uri = folder + "/" + uri;
						}
						assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(uri) });
					} catch (IOException e) {
						// If the asset can't be opened, the pending state is cleared and a
						// fallback task is posted on the main-thread handler.
						e.printStackTrace();
						// Failed getting the item's asset descriptor.
						pendingTask =
						    null;
						pendingItem =
						    null;
						if (handler != null)
						{
							handler.post(new TrackInfoFallbackTask(
							    this, item));
						}
					}
					return;
				}
				UrlMetadataTask urlTask = new UrlMetadataTask(
				    handlerSub);
				pendingTask = urlTask;
				urlTask.execute(new String[] { item.uri });
				return;
			}
			// Reached only when no pending item exists; an error task is posted instead of a
			// fetch.
			if (this.handler != null)
			{
				this.handler.post(new TrackInfoErrorTask(this));
			}
		}
	}
	
	/* Steps of the track info helpers around the details dialog */
	void prepareForBottomDialog()
	{
		// Clears the fetch bookkeeping so onDestroy and the cancel listener find nothing left to
		// stop.
		this.pendingTask = null;
		this.pendingItem = null;
	}

	void prepareTrackInfoButtons()
	{
		this.trackInfoScrollY = 0;
	}

	/**
	 * Turns null artist, album and year into empty strings.
	 */
	void fixTrackInfo()
	{
		if (this.trackInfoArtist == null)
			this.trackInfoArtist = "";
		if (this.trackInfoAlbum == null)
			this.trackInfoAlbum = "";
		if (this.trackInfoYear == null)
			this.trackInfoYear = "";
	}

	/* Track info dialog state */
	int trackInfoScrollY;
	/**
	 * Details dialog text, saved in onSaveInstanceState and restored in onCreate so a recreated
	 * dialog shows the same content.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched, and the task fetching them; both are null when nothing
	 * is in progress.
	 */
	AudioItem pendingItem;
	TrackInfoTask pendingTask;
	/**
	 * Saved and restored under its own key and compared by isNewTrackHtml.
	 */
	volatile String lastBadHtml;
	/* End of track info dialog state */
	
	/**
	 * Hand the given playlist to the player service, keeping the track
	 * the service is currently on.
	 */
	private void inlineSetPlaylist(Playlist playlist)
	{
		// Hands the playlist to the service while trying to keep the service on the track it is
		// playing. If the service's list differs from the local one and is not the same list, it
		// returns without any handover. Otherwise the current index is carried over and the
		// playback state copied before setPlaylist.
		if (this.audioService != null && playlist != null)
		{
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.validate();
				if (!servicePlaylist.isEqualTo((Object) this.playlist))
				{
					if (!servicePlaylist.isSameAs(playlist))
						return;
					int currentIndex = servicePlaylist.getCurrentIndex();
					// Example: the service's current index is 4 but item 4 is not its current
					// item; if the new list holds that item at 7, by identity or by URI, index 7
					// becomes current.
					if (currentIndex == -1 || !AudioItem.areSame(
					    servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem()))
					{
						AudioItem item = this.audioService.getCurrentItem();
						if (item != null)
						{
							currentIndex = playlist.indexOf(item);
							if (currentIndex == -1)
								currentIndex = playlist.indexOfUri(item.uri);
						}
						else
						{
							currentIndex = -1;
						}
					}
					// No match (-1) leaves the new playlist's own current index untouched.
					if (playlist.isValidIndex(currentIndex))
						playlist.setCurrentIndex(currentIndex);
				}
				// Playback state is copied even when the lists are equal, so per-row indicators
				// reflect the service.
				playlist.playbackState = this.audioService.getPlaybackState();
			}
			this.audioService.setPlaylist(playlist);
			this.audioService.trackIndex = 0;
		}
	}
	
	/**
	 * Called by the fetch callbacks, possibly off the main thread. The pending state is cleared at
	 * once and the dialog work is posted to the handler: the progress dialog is removed, the
	 * fields are filled and dialog 2 is shown.
	 */
	void showTrackInfo(AudioItem item, final TrackData data)
	{
		this.pendingTask = null;
		this.pendingItem = null;
		if (this.handler != null) {
			final AudioItem trackItem = item;
			this.handler.post(new Runnable() {
				@Override
				public void run()
				{
					removeDialog(3);
					String s;
					// Stream data adds online status, listener counts and bitrate; example: a data
					// title S makes the dialog title read item title, two line separators, then S.
					if (data != null && data != TrackData.empty())
					{
						String newlineChar = System.getProperty("line.separator");
						if (data.getTitle().length() > 0)
							trackInfoTitle = trackItem.title + newlineChar
								+ newlineChar + data.getTitle();
						else
							trackInfoTitle = trackItem.title;
						s = getString((data.online != 0)
						    ? R.string.metadata_status_online :
						    R.string.metadata_status_offline)
						    + newlineChar
						    + getString(R.string.metadata_current_listeners,
						    data.currentListeners, data.totalListeners)
						    + newlineChar
						    + getString(R.string.metadata_peak_listeners,
						    data.peakListeners)
						    + newlineChar
						    + getString(R.string.metadata_max_listeners,
						    data.maxListeners)
						    + newlineChar
						    + getString(R.string.metadata_bitrate,
						    data.bitrate);
					}
					else
					{
						trackInfoTitle = trackItem.title;
						s = "";
					}
					// Stream items have no artist, album or year here, so those sections are
					// blanked and hidden by onPrepareDialog.
					trackInfoShoutcast = s;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = trackItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewTrackHtml(trackItem.uri);
				}
			});
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
	    int[] grantResults)
	{
		switch (requestCode)
		{
		case 1:
			// Request codes 1 to 3 match the action types set in handleStoragePermission; a denial
			// does nothing, and the pending state is cleared in every case.
			if (grantResults.length > 0
			    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				startSetRingtone(this.pendingTrackIndex,
				    RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0
			    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				startSetRingtone(this.pendingTrackIndex,
				    RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0
			    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				startSetRingtone(this.pendingTrackIndex,
				    RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(
			    requestCode, permissions, grantResults);
			break;
		}
		this.pendingRequestType = -1;
		this.pendingTrackIndex = -1;
	}
	
   // Handle activity starting after being stopped
	@Override
    protected void onStart()
	{
	    super.onStart();
		// Read again on each start, so preference changes apply after returning to the screen.
		this.playerType = PodcastPreferences.getPlayerType(this);
		// Binds once; serviceBinding stops repeated onStart calls from binding again before the
		// connection arrives.
		if (!this.serviceBound)
		{
			// Start the player service
			if (!this.serviceBinding)
			{
				this.serviceBinding = true;
				Intent startIntent = new Intent("fr.evdaro.quranmp3.audio.action.START",
				    null, this, AudioService.class);
				startIntent.putExtra("fr.evdaro.quranmp3.extra.PLAYER_TYPE", 0);
				bindService(startIntent, this.playerConnection, BIND_AUTO_CREATE);
			}
		}
		// Listen for broadcast events from the player service.
		if (this.audioReceiver == null)
		{
			// Receivers are registered only when null; onStop unregisters and nulls them, so each
			// start registers exactly once.
			IntentFilter filter = new IntentFilter("fr.evdaro.quranmp3.broadcast.STATE_CHANGED");
			filter.addAction("fr.evdaro.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("fr.evdaro.quranmp3.broadcast.POSITION_CHANGED");
			filter.addAction("fr.evdaro.quranmp3.broadcast.TRACK_CHANGED");
			filter.addAction("fr.evdaro.quranmp3.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioReceiver = new AudioServiceReceiver();
			if (this.audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}
		// Listen for ringtone service broadcasts
		if (this.ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
			    "fr.evdaro.quranmp3.SetRingtoneService.RINGTONE_SET");
			filter.addAction("fr.evdaro.quranmp3.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		// Listen for playlist manager broadcasts
		if (this.playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
			    "fr.evdaro.quranmp3.Audio38654.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("fr.evdaro.quranmp3.Audio38654.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("fr.evdaro.quranmp3.Audio38654.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("fr.evdaro.quranmp3.Audio38654.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("fr.evdaro.quranmp3.Audio38654.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}
		// Re-sync UI with that of the service
		updatePlayerUi();
    }
    
	/**
	 * ServiceConnection specifying how to connect to and disconnect from our service.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The binder exposes the service through serviceRef, which must still hold it.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			// Initialize the UI
			updatePlayerUi();
			if (audioService != null && isPlayingThisPlaylist()
			    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}
			// An empty service gets this playlist; if it already holds the same list, the activity
			// adopts the service's instance so both share the same cursor and state.
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSameAs(servicePlaylist))
				{
					playlist = servicePlaylist;
					audioService.trackIndex = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// If there was a pending request to play a track from intent,
				// then proceed now that the service is bound.
				if (autoPlayTrack >= 0)
				{
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			// Refreshes the shuffle and repeat icons from the stored modes.
			updateModeIcons();
		}

		// Only the bound flag is cleared; audioService keeps its reference until onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Called when the service has been unexpectedly disconnected.
			serviceBound = false;
		}
	};

    /**
     * Each tick flips the current-time label between visible and invisible while the blinker runs.
     */
    private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView
				    .setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
    });
    
    
	/**
	 * Audio cache service connection handler.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// On connect, the cache service is given its data file and told to load the activity's
			// own cache file if nothing is found.
			cacheService =
			    (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadIfNotFound("Audio38654_cache.dat");
		}
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Disconnection clears the bound flag and the cache handle; cacheService keeps its
			// reference.
			cacheBound = false;
			cacheHandle = null;
		}
	};
	
	/**
	 * Periodically update the seek bar while playing.
	 */
	private Runnable progressUpdater = new Runnable() {
		// Repeats every 1000 ms while the service reports playing, and stops rescheduling once it
		// does not, for example after a pause; an unknown position shows "0:00".
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
					else
					{
						seekBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	}
/**************************************************************************************/
