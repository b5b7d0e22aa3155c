/*
 * Shows a playlist of audio tracks in a RecyclerView, plays them through a bound AudioService, and
 * mirrors the service's playback state onto a seek bar, time labels, a title line and play/pause
 * buttons through local broadcasts. The playlist is either built at once from resource arrays or,
 * when it is expandable, loaded, expanded and saved as a JSON file by a separate playlist manager
 * service that reports back by broadcast. Shuffle and repeat modes are kept in shared preferences
 * and pushed to both the local playlist and the service's copy. Row context menus can show track
 * metadata fetched by background tasks, set a track as ringtone, notification or alarm sound after
 * permission checks, share a text, or drive the cache service. The service binding and the
 * receivers are set up in onStart and released in onStop, so UI updates arrive only while the
 * screen is started.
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

public class Audio38652 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean loggingEnabled = true;
	/**
	 * One helper shared by every instance, used only by isParentReachable with the "material" key.
	 */
	private static AndromoActivity.ActivityHelper parentCheck = new AndromoActivity.ActivityHelper();
	/**
	 * Swatch colour from onToolbarSwatchReady, used as the controls background; it is only
	 * replaced when a swatch other than -1 arrives.
	 */
	private int toolbarColor;
	/**
	 * -1 means not yet resolved; onCreate fills it from AppUtils, and the share actions pass it to
	 * AppUtils.getAppName for their fallback text.
	 */
	int defaultThemeColor = -1;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing. It is saved
	 * across recreation and compared with the no_track string to decide whether a new title may
	 * replace it.
	 */
	private String statusText;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private TextView totalTimeView;
	/**
	 * Holds a RINGTONE_TYPE_* code (1 to 3) while a permission flow is running, and -1 when none
	 * is. The same value is used as the runtime permission request code, so
	 * onRequestPermissionsResult can map the answer back to a sound type.
	 */
	private int pendingPermissionRequest = -1;
	/**
	 * Playlist index of the track waiting for the permission answer; it is always reset to -1
	 * together with pendingPermissionRequest.
	 */
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so rapid mode toggles replace the text on screen instead of
	 * queueing several toasts.
	 */
	private Toast toast = null;
	/**
	 * Service instance taken from the binder in onServiceConnected and cleared in onDestroy;
	 * almost every playback path checks it for null first.
	 */
	private AudioService audioService;
	
	/**
	 * Inflated once in onCreateDialog; onPrepareDialog fills its sections and onSaveInstanceState
	 * reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Item whose metadata is being fetched. While it is non-null the progress dialog is meant to
	 * be open; it is saved as a Parcelable so the fetch can start again after recreation.
	 */
	AudioItem gettingTrackItem;
	/**
	 * The trackInfo* strings are filled by showTrackInfo, shown by onPrepareDialog and saved and
	 * restored with the instance state.
	 */
	String trackInfoShoutcast;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoDescription;
	String trackInfoTitle;
	String trackInfoYear;
	/**
	 * Running metadata fetch, or null; it is cancelled when the progress dialog is cancelled and
	 * in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URL of the last live stream whose metadata lookup gave nothing back. isNotLastBad uses it to
	 * skip a second lookup of the same stream, and it survives recreation through the saved state.
	 */
	volatile String lastBadUrl;
	
	/**
	 * True when the resource arrays describe a playlist the manager service must expand; it
	 * decides whether the playlist is loaded, refreshed and saved through that service.
	 */
	private boolean playlistExpandable;
	/**
	 * Set when a non-configuration instance is retained and cleared again in onPause.
	 */
	private boolean retainingConfig;
	/**
	 * Refresh menu item, or null before the menu exists or when refresh was removed;
	 * start/stopRefreshProgress expand and collapse its action view.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers that refresh progress was asked for before the menu existed, so
	 * onCreateOptionsMenu can start it later.
	 */
	private boolean showRefreshProgress;
	/**
	 * Whether the refresh item stays in the options menu; it is set only for expandable playlists.
	 */
	private boolean needRefreshAction;
	
	/**
	 * True while the track info dialog is logically open; its OK button and cancel clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * Scroll offset of the info dialog, captured on save and applied by a posted scrollTo.
	 */
	int trackInfoScrollY;
	private boolean shareEnabled = true;
	
	/**
	 * True from onServiceConnected until onStop unbinds or the service disconnects.
	 */
	private boolean serviceBound;
	/**
	 * Each receiver field is non-null exactly while that receiver is registered; onStart registers
	 * only when the field is null and onStop unregisters and nulls it, which prevents double
	 * registration.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Bound cache service, or null; the cache, delete and download actions fall back to starting
	 * AudioCacheService with an intent when it is null.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	
	/**
	 * Playlist shown by this screen. onServiceConnected may replace it with the service's instance
	 * when both have the same id, so from then on both sides share one object.
	 */
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private CacheHandle cacheHandle;
	/**
	 * Play and pause buttons are looked up lazily and reused by updatePlayPauseButtons.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Starting tints for the controls until applyThemeColors replaces them from the theme or the
	 * toolbar swatch.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	/**
	 * In-process broadcast manager; all three receivers are registered through it, not with the
	 * system.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Feature switches for the context menu and the share action; each one gates both adding its
	 * menu entry and handling its selection.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareAsAction = true;
	/**
	 * Cache reconciliation task; onStop cancels it and drops the reference.
	 */
	private CacheUpdateTask updateTask;
	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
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
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		// Class names of the activities that may act as this screen's parent, read from a string
		// array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isParentReachable()
	{
		return parentCheck.isParentReachable(this, "material");
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio38652_activity_title);
	}
	
	private static String getEventName()
	{
		// Lowercasing "Audio" gives the event name "audio_event".
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * Builds the share text for an item. A title plus any present album, artist and year becomes,
	 * for example, title "T", album "A", year "Y" gives "T (A, Y)". For a remote item the URL is
	 * appended after a space. With no title only the URL is used. The result always goes through
	 * the listening_to format, even for a null item, where the argument is an empty string.
	 */
	private String getNowPlayingText(AudioItem item)
	{
		String playingText = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String album = item.album;
				boolean haveAlbum = album != null && album.length() > 0;
				String artist = item.artist;
				boolean haveArtist = artist != null && artist.length() > 0;
				String year = item.year;
				boolean haveYear = year != null && year.length() > 0;
				// The parentheses are added only when at least one of album, artist or year is
				// present; the branches keep the order album, artist, year and put a comma only
				// between present parts.
				if (haveAlbum || haveArtist || haveYear)
				{
					StringBuilder titleBuilder = new StringBuilder();
					titleBuilder.append(title).append(" (");
					String comma = ", ";
					if (haveAlbum)
					{
						titleBuilder.append(album);
						if (haveArtist)
						{
							titleBuilder.append(comma).append(artist);
						}
						if (haveYear)
						{
							titleBuilder.append(comma).append(year);
						}
					}
					else if (haveArtist)
					{
						titleBuilder.append(artist);
						if (haveYear)
						{
							titleBuilder.append(comma).append(year);
						}
					}
					else if (haveYear)
					{
						titleBuilder.append(year);
					}
					
					titleBuilder.append(")");
					title = titleBuilder.toString();
				}
				
				if(item.isRemote())
				{
					if(title.length() > 0)
					{
						title += " ";
					}
					
					title += item.url;
				}
				playingText = title;
			}
			else
			{
				String file = item.url;
				if (file != null && file.length() > 0)
				{
					playingText = item.url;
				}
			}
		}
		
		return getString(R.string.listening_to, playingText);
	}
	
	/**
	 * Records the type and index first so the permission callbacks know what to finish. Without
	 * storage permission it either shows a rationale dialog whose OK button requests the
	 * permission, or requests it at once, using ringtoneType as the request code. With permission
	 * it maps 1, 2 and 3 to the RingtoneManager types and clears the pending state right away.
	 */
	private void setSoundWithPermission(int ringtoneType, int index)
	{
		this.pendingPermissionRequest = ringtoneType;
		this.pendingTrackIndex = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Permission has not been granted yet. Do we need to show a rationale?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showChoiceDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int i)
					{
						switch (i)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is the pending sound type, which
								// onRequestPermissionsResult switches on.
								ActivityCompat.requestPermissions(Audio38652.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
								break;

							// Every button other than OK falls through to the negative case and
							// drops the pending request.
							default:
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
			}
		}
		else
		{
			switch (ringtoneType)
			{
				case 1:
					setAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setAsSound(index, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}
			
			pendingPermissionRequest = -1;
			pendingTrackIndex = -1;
		}
	}
	
	/**
	 * Asks the playlist manager service to load the saved JSON playlist, treating a file older
	 * than maxAgeMilliSecs as stale. The answer arrives later as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMilliSecs)
	{
		Intent loadIntent = new Intent("fr.evdaro.quranmp3.Audio38652.PlaylistManager.action.LOAD", null, this, Audio38652_PlaylistManager.class);
		loadIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", "Audio38652_playlist.json");
		loadIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(loadIntent);
	}
	
	/**
	 * Ends a metadata fetch and opens the info dialog. The task and item are cleared first so that
	 * a state save after this point does not restart the fetch. The dialog work is posted to the
	 * handler, which belongs to the thread that built the activity, so callbacks from the tasks
	 * are applied there.
	 */
	private void showTrackInfo(final AudioItem item, final TrackData trackData)
	{
		trackInfoTask = null;
		gettingTrackItem = null;
		
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					
					String strShoutcast = "";
					// TrackData.empty() is compared by identity, so only that exact instance
					// counts as "no data"; any other result is shown.
					if (trackData != null && trackData != TrackData.empty())
					{
						String lineSeparator = System.getProperty("line.separator");
						// With a song title the dialog title becomes the item title, a blank line,
						// then the song title, for example "Station" and "Song" give
						// "Station\n\nSong".
						trackInfoTitle = trackData.getSongTitle().length() > 0 ?
								(item.title + lineSeparator + lineSeparator + trackData.getSongTitle()) : item.title;
						// Stream status text: online or offline, current and unique listeners,
						// peak, maximum and bitrate, one per line.
						strShoutcast = getString(trackData.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
								getString(R.string.metadata_current_listeners, trackData.currentListeners, trackData.uniqueListeners) + lineSeparator +
								getString(R.string.metadata_peak_listeners, trackData.peakListeners) + lineSeparator +
								getString(R.string.metadata_max_listeners, trackData.maxListeners) + lineSeparator +
								getString(R.string.metadata_bitrate, trackData.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
					}
					
					trackInfoShoutcast = strShoutcast;
					// Artist, album and year are blanked here so onPrepareDialog hides those three
					// sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_SHOW_TRACK_INFO);
					
					isNotLastBad(item.url);
				}
			});
		}
	}
	
	/**
	 * SHUFFLE only switches to the active tint and keeps the current drawable; every other mode
	 * resets the shuffle drawable and applies the inactive tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			switch (mode)
			{
				case SHUFFLE:
					shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * Sets the mode on the local playlist and on the service's playlist, refreshes the icon, saves
	 * the mode name and shows the optional toast. A null or empty toastText shows nothing, as used
	 * by the options menu items.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		
		Playlist servicePlaylist = null;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			// The service's copy is reshuffled only when it does not already have the local order,
			// so a playlist shared with the service is not shuffled a second time right after the
			// local shuffle.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
			{
				servicePlaylist.shuffle();
			}
		}
		
		// Show the correct icon based on the current mode
		updateShuffleIcon(mode);
		
		// Save the mode setting
		SharedPreferences org = getPrefs();
		if (org != null)
		{
			SharedPreferences.Editor orge = org.edit();
			if (orge != null)
			{
				orge.putString(PREF_PLAYLIST_MODE, mode.name());
				// commit writes synchronously, so getPlaylistMode reads the new value straight
				// after this call.
				orge.commit();
			}
		}
		
		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}
	
	/**
	 * ONE_TRACK gets the repeat-one drawable; OFF and ALL_TRACKS share the plain repeat drawable
	 * and differ only in tint, inactive or active.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			switch (mode)
			{
				case OFF:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				
				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				
				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				
				default:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * Applies the repeat mode to the service first, then the local playlist, then updates the icon
	 * and stores the mode name under PREF_REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		
		// Show the correct icon based on the current mode
		updateRepeatIcon(mode);
		
		// Save the mode setting
		SharedPreferences org = getPrefs();
		if (org != null)
		{
			SharedPreferences.Editor orge = org.edit();
			if (orge != null)
			{
				orge.putString(PREF_REPEAT_MODE, mode.name());
				orge.commit();
			}
		}
		
		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}
	
	/**
	 * The same listener serves OK and Cancel, so it has to switch on the button value; the cancel
	 * listener covers back presses and taps outside the dialog.
	 */
	private void showChoiceDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}
	
	/**
	 * The pause button shows only when playback is running and the service plays this screen's
	 * playlist; otherwise the play button shows. Exactly one of the two is visible when both
	 * exist.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean playOrPause = playing && isPlayingThisPlaylist();

		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (playOrPause)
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
			pauseButton = findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (playOrPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	private boolean isNotLastBad(String url)
	{
		// A null URL also counts as "bad", so a metadata lookup is never started for it.
		return url != null && !url.equals(lastBadUrl);
	}
	
	/**
	 * Used when the app may not change system settings. It records the pending type and index,
	 * then the OK button opens the system write-settings screen for this package; onActivityResult
	 * picks up the flow again with REQUEST_CODE_WRITE_SETTINGS_PERMISSION.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int trackIndex)
	{
		this.pendingPermissionRequest = ringtoneType;
		this.pendingTrackIndex = trackIndex;
		showChoiceDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int i)
			{
				switch (i)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:fr.evdaro.quranmp3"));
						Audio38652.this.startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
						break;

					default:
					case DialogInterface.BUTTON_NEGATIVE:
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialogInterface)
			{
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		});
	}
	
	private void showToast(String text)
	{
		// Empty text is ignored; otherwise the single reused toast gets the new text and is shown
		// again.
		if (text != null && text.length() > 0)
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
	 * -1 means derive the active colour from the toolbar theme; if that theme attribute is 0,
	 * activeColor keeps its current value. The inactive colour is derived from the active one.
	 * Play, pause, prev, next and the time and title texts get the active colour; shuffle and
	 * repeat start inactive and are retinted by their update methods when switched on.
	 */
	private void applyThemeColors(int customizedColor)
	{
		if (customizedColor == -1) {
			int tTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (tTheme != 0) {
				customizedColor = ThemeUtils.getActiveColor(ThemeUtils.getThemeContext(this, tTheme));
				activeColor = customizedColor;
			}
		}
		else {
			activeColor = customizedColor;
		}
		inactiveColor = activeColor;
		int tTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (tTheme != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeContext(this, tTheme), activeColor);
		}
		ImageView artView = findViewById(R.id.play);
		if (artView != null)
		{
			artView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		artView = findViewById(R.id.pause);
		if (artView != null)
		{
			artView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView textView = findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}
		
		textView = findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}
		
		artView = findViewById(R.id.prev);
		if (artView != null)
		{
			artView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		artView = findViewById(R.id.next);
		if (artView != null)
		{
			artView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		artView = findViewById(R.id.indicator_shuffle);
		if (artView != null)
		{
			artView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		
		artView = findViewById(R.id.indicator_repeat);
		if (artView != null)
		{
			artView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		
		textView = findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}
	}
	
	/**
	 * Hands a track to SetRingtoneService once every check passes: external storage mounted, a
	 * playlist present, a valid index, not a live stream, and for ringtones a device with a phone
	 * radio. Each failure shows its own long toast. sndType must be one of the three
	 * RingtoneManager types, because getSoundTypeName throws for any other.
	 */
	private void setAsSound(int trackIndex, int sndType)
	{
		boolean sdCardExists = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (sdCardExists)
		{
			if (playlist != null)
			{
				AudioItem playlistItem = null;
				if (playlist.isValidIndex(trackIndex))
				{
					playlistItem = playlist.getItem(trackIndex);
				}
				
				if (playlistItem != null)
				{
					if (playlistItem.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(sndType)), Toast.LENGTH_LONG).show();
					}
					else if (!isPhoneCapable() && sndType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
						ringtoneIntent.putExtra("fr.evdaro.quranmp3.SetRingtoneService.AUDIO_ITEM", playlistItem);
						ringtoneIntent.putExtra("fr.evdaro.quranmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						ringtoneIntent.putExtra("fr.evdaro.quranmp3.SetRingtoneService.RINGTONE_TYPE", sndType);
						startService(ringtoneIntent);
					}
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
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(sndType)), Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	public void onPlaylistItemClick(int index)
	{
		// Negative indices, such as the no-position value of a row, are ignored.
		if (index < 0)
		{
			return;
		}
		
		playTrack(index);
		
		getEventName();
		getActivityTitleForAnalytics();
	}
	
	@Override
	public void onPlaylistContextMenu(ContextMenu contextMenu, int index)
	{
		// Every entry uses its group id to pick the action and the track index as its item id;
		// onContextItemSelected reads the index back from getItemId.
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem trackItem = playlist.getItem(index);
			if (trackItem != null)
			{
				contextMenu.setHeaderTitle(trackItem.title);
				contextMenu.add(GROUP_ID_INFO, index, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
		
			// The ringtone entry appears only on phone-capable devices, matching the check
			// setAsSound makes later.
			if (ringtoneEnabled && isPhoneCapable())
			{
				contextMenu.add(GROUP_ID_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
			{
				contextMenu.add(GROUP_ID_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled)
			{
				contextMenu.add(GROUP_ID_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				contextMenu.add(GROUP_ID_SHARE, index, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	/**
	 * Handles the transport and mode buttons. Play gives the playlist to the service and starts it
	 * at the current index. Prev and next go to the service when it plays this playlist; otherwise
	 * they only move the local cursor and redraw the rows. Shuffle toggles between its two modes
	 * from the stored value, and repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(final View view)
	{
		if (view == null)
		{
			return;
		}
		
		final int viewId = view.getId();
		if (viewId == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				Intent playIntent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
				// Without a playlist the service is told to start at index 0.
				playIntent.putExtra("fr.evdaro.quranmp3.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("fr.evdaro.quranmp3.extra.PLAYER_TYPE", 0);
				startService(playIntent);
				
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (viewId == R.id.pause)
		{
			if (audioService != null)
			{
				Intent pauseIntent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		}
		else if (viewId == R.id.stop)
		{
			if (audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		}
		else if (viewId == R.id.prev)
		{
			if (isPlayingThisPlaylist())
			{
				Intent prevIntent = new Intent(audioService.getActionPrevious(), null, this, audioService.getClass());
				startService(prevIntent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.previous();
					// recyclerView is assigned in onCreate before any listener is attached, so it
					// is not null-checked here.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}
			}
		}
		else if (viewId == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				Intent nextIntent = new Intent(audioService.getActionNext(), null, this, audioService.getClass());
				startService(nextIntent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}
			}
		}
		else if (viewId == R.id.indicator_shuffle)
		{
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (viewId == R.id.indicator_repeat)
		{
			// Get the current repeat mode
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode)
			{
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,  getString(R.string.repeating_all_songs));
					break;

				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				default:
					break;
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		// -1 marks an entry that is not tied to a row, which the base class handles.
		final int viewId = item.getItemId();
		if (viewId == -1)
		{
			return super.onContextItemSelected(item);
		}
		
		final int groupId = item.getGroupId();
		// Every known group ends in a true result, including the ones that break, because the
		// method returns true after the switch; only unknown groups reach the base class.
		switch (groupId)
		{
			case GROUP_ID_INFO:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(viewId);
					if (audioItem != null)
					{
						audioItem.type.isLiveStream();
						// Setting the item before showDialog matters: onPrepareDialog reads
						// gettingTrackItem to choose and start the fetch task.
						gettingTrackItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				return true;

			case GROUP_ID_RINGTONE:
				if (ringtoneEnabled)
				{
					// With write-settings access the flow goes straight to the storage permission
					// step; otherwise the system settings screen comes first and onActivityResult
					// continues from there.
					if (canWriteSettings())
					{
						setSoundWithPermission(RINGTONE_TYPE_RINGTONE, viewId);
					}
					else
					{
						requestWriteSettingsPermission(RINGTONE_TYPE_RINGTONE, viewId);
					}
					return true;
				}
				break;

			case GROUP_ID_NOTIFICATION:
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						setSoundWithPermission(RINGTONE_TYPE_NOTIFICATION, viewId);
					}
					else
					{
						requestWriteSettingsPermission(RINGTONE_TYPE_NOTIFICATION, viewId);
					}
					return true;
				}
				break;

			case GROUP_ID_ALARM:
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						setSoundWithPermission(RINGTONE_TYPE_ALARM, viewId);
					}
					else
					{
						requestWriteSettingsPermission(RINGTONE_TYPE_ALARM, viewId);
					}
					return true;
				}
				break;

			case GROUP_ID_SHARE:
				if (shareEnabled)
				{
					Intent shareIntent = null;
					int errorStringResId = 0;
					if (this.playlist != null)
					{
						AudioItem audioItem = this.playlist.getItem(viewId);
						if (audioItem != null)
						{
							String nowPlaying = getNowPlayingText(audioItem);
							// Falls back to a listening_to text with the app name when the built
							// text is empty.
							if (nowPlaying.length() == 0)
							{
								nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, defaultThemeColor));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						}
						else
						{
							errorStringResId = R.string.error_could_not_get_selected_item;
						}
					}
					else
					{
						errorStringResId = R.string.error_no_playlist;
					}
					
					if (shareIntent != null)
					{
						startActivity(shareIntent);
					}
					else if (errorStringResId != 0)
					{
						Toast.makeText(this, errorStringResId, Toast.LENGTH_LONG).show();
					}
					
					return true;
				}
				break;

			case GROUP_ID_CACHE:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(viewId);
					if (audioItem != null)
					{
						// Only cacheable items that are not live streams are queued; the bound
						// service is used directly, otherwise a DOWNLOAD intent with autoplay off
						// starts the service.
						if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
						{
							if (cacheService != null)
							{
								cacheService.queueDownload(audioItem.url);
							}
							else
							{
								Intent downloadIntent = new Intent("fr.evdaro.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("fr.evdaro.quranmp3.extra.FROM_URI", audioItem.url);
								downloadIntent.putExtra("fr.evdaro.quranmp3.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
				}
				return true;
				
			case GROUP_ID_UNCACHE:
				// Cancelling needs the bound cache service; without it the action does nothing.
				if (playlist != null && cacheService != null)
				{
					AudioItem audioItem = playlist.getItem(viewId);
					if (audioItem != null)
					{
						cacheService.cancelDownload(audioItem.url);
					}
				}
				return true;
				
			case GROUP_ID_DELETE:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(viewId);
					if (audioItem != null)
					{
						if (cacheService != null)
						{
							cacheService.deleteCachedFile(audioItem.url);
						}
						else
						{
							Intent deleteIntent = new Intent("fr.evdaro.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("fr.evdaro.quranmp3.extra.FROM_URI", audioItem.url);
							startService(deleteIntent);
						}
					}
				}
				return true;
				
			// Downloads a track and plays it when done. A PendingIntent for the service's PLAY
			// action carries the index, playlist id, manager prefix, title and a second
			// PendingIntent that reloads this playlist file, so the service can rebuild the
			// playlist when the download finishes.
			case GROUP_ID_DOWNLOAD:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(viewId);
					if (audioItem != null)
					{
						if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
						{
							// Each PendingIntent gets a fresh request code from IdGenerator, so a
							// new one is not matched to an earlier one with equal intents.
							int requestCode = IdGenerator.nextId();
							Playlist localPlaylist = playlist;
							String title = audioItem.title;
							Intent playIntent = new Intent("fr.evdaro.quranmp3.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("fr.evdaro.quranmp3.extra.TRACK_INDEX", viewId);
							playIntent.putExtra("fr.evdaro.quranmp3.extra.PLAYER_TYPE", 0);
							
							if (localPlaylist != null)
							{
								playIntent.putExtra("fr.evdaro.quranmp3.extra.PLAYLIST_ID", localPlaylist.id);
							}
							
							playIntent.putExtra("fr.evdaro.quranmp3.extra.PLAYLIST_MANAGER_PREFIX", Audio38652_PlaylistManager.getActionPrefix());
							
							if (title != null && !title.isEmpty())
							{
								playIntent.putExtra("fr.evdaro.quranmp3.extra.TITLE", title);
							}
							
							Intent loadIntent = Audio38652_PlaylistManager.createLoadIntent(this, "Audio38652_playlist.json");
							playIntent.putExtra("fr.evdaro.quranmp3.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
							
							PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (pendingIntent != null)
							{
								if (cacheService != null)
								{
									cacheService.download(audioItem.url, false, true, pendingIntent);
								}
								else
								{
									Intent downloadIntent = new Intent("fr.evdaro.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("fr.evdaro.quranmp3.extra.FROM_URI", audioItem.url);
									downloadIntent.putExtra("fr.evdaro.quranmp3.extra.AUTOPLAY", true);
									downloadIntent.putExtra("fr.evdaro.quranmp3.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(downloadIntent);
								}
								
								getEventName();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
						}
					}
				}
				return true;
				
			case GROUP_ID_PLAY:
			case GROUP_ID_PLAY_ALT:
				playTrack(viewId);
				
				getEventName();
				getActivityTitleForAnalytics();
				return true;
				
			case GROUP_ID_PAUSE:
				if (audioService != null && playlist != null)
				{
					// Pause and stop apply only when the service holds this playlist and the
					// chosen row is its current track; otherwise the selection falls to the final
					// return true.
					if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(viewId))
					{
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						Intent pauseIntent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
						startService(pauseIntent);
						return true;
					}
				}
				break;
				
			case GROUP_ID_STOP:
				if (audioService != null && playlist != null)
				{
					if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(viewId))
					{
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						Intent stopIntent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
						startService(stopIntent);
						return true;
					}
				}
				break;
				
			// Resets the saved play position of a track to zero. If that track is current in the
			// service, playback also seeks to 0; the rows are redrawn only when something changed.
			case GROUP_ID_ALWAYS_UNCACHE:
				if (audioService != null && playlist != null)
				{
					boolean changed = false;
					if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(viewId))
					{
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (cacheService != null)
						{
							cacheService.setProgress(playlist.getItemUrl(viewId), 0);
						}
						changed = true;
					}
					else if (cacheService != null)
					{
						cacheService.setProgress(playlist.getItemUrl(viewId), 0);
						changed = true;
					}
					
					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
				
			default:
				return super.onContextItemSelected(item);
		}
		
		return true;
	}
	
	/**
	 * Builds the controls, wires the buttons, restores saved state and picks where the playlist
	 * comes from. When no load is in progress, an expandable playlist is requested from the
	 * manager service and any other is built at once from resources. When a load is already
	 * running, its broadcast will supply the playlist. It ends by loading the content ad, noting
	 * the display rotation and applying theme colours.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio38652_activity_title);
		
		// Local flag that also turns true when a metadata fetch was in progress; it forces a fresh
		// playlist load below.
		boolean showingTrackInfo = false;
		
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// -1 leaves the inflated root with the id from its own layout.
			stub.setInflatedId(-1);
			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
		
		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		
		ImageButton imageButton = findViewById(R.id.prev);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}
		
		imageButton = findViewById(R.id.next);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}
		
		imageButton = findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}
		
		imageButton = findViewById(R.id.indicator_repeat);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}
		
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (defaultThemeColor == -1)
		{
			defaultThemeColor = AppUtils.getDefaultThemeColor(this);
		}
		
		String stringVal;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			this.showingTrackInfo = showingTrackInfo;

			lastBadUrl = savedInstanceState.getString(LAST_BAD_7HTML);

			gettingTrackItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			// A fetch that was running when the state was saved counts as showing info, so the
			// playlist is reloaded with max age 0.
			if (gettingTrackItem != null)
			{
				showingTrackInfo = true;
			}
			
			stringVal = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoTitle = stringVal;
			stringVal = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoAlbum = stringVal;
			stringVal = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoArtist = stringVal;
			stringVal = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoYear = stringVal;
			stringVal = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoShoutcast = stringVal;
			stringVal = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoDescription = stringVal;
			
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			stringVal = savedInstanceState.getString(STATUS_TEXT);
			statusText = stringVal;
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			
			this.showRefreshProgress = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			this.needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			
			this.playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}
		
		Intent intent = getIntent();
		// Intent extras are read only on a fresh start, so a recreated activity does not auto-play
		// the track again.
		if (intent != null && savedInstanceState == null)
		{
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		
		this.playFirstPending = false;
		if (!Audio38652_PlaylistManager.isLoading(this))
		{
			this.playlistExpandable =
					Playlist.isExpandable(this, R.array.Audio38652_track_types, R.array.Audio38652_track_files);
			if (this.playlistExpandable)
			{
				this.needRefreshAction = true;
				
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; max age 0 forces a reload of the
				// saved playlist.
				long maxAgeMilliSecs = showingTrackInfo || this.showingTrackInfo ? 0 : 24 * 60 * 60 * 1000;
				loadPlaylist(maxAgeMilliSecs);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio38652/playlist_335788_62321_38652";
				Playlist.PlaylistExpander resourceExpander =
						expander.loadFromResources(this, R.array.Audio38652_track_files, R.array.Audio38652_track_titles, R.array.Audio38652_track_descriptions, R.array.Audio38652_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getPlaylistMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();
				// Built synchronously, so the list is filled at once, and refreshPlaylistView may
				// auto-play if the service is already bound.
				this.playlist = resourceExpander.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// During a running load, expandable is worked out again only on a fresh start; after
			// recreation it comes from the saved state.
			if (savedInstanceState == null)
			{
				this.needRefreshAction = this.playlistExpandable =
						Playlist.isExpandable(this, R.array.Audio38652_track_types, R.array.Audio38652_track_files);
			}

			// Shows the refresh progress while expansion runs; if the menu does not exist yet, the
			// request is kept in showRefreshProgress.
			if (Audio38652_PlaylistManager.isExpanding(this))
			{
				startRefreshProgress();
			}
		}
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);
		
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}
		
		applyThemeColors(-1);
	}
	
	/**
	 * Managed dialogs are created once per id and then prepared by onPrepareDialog each time they
	 * are shown. Cancelling the progress dialog stops the fetch and removes the dialog so the next
	 * showDialog builds a new one.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case DIALOG_SHOW_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialogInterface, int i)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialogInterface)
						{
							showingTrackInfo = false;
						}
					})
					.create();

			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressdialog = new ProgressDialog(this);
				progressdialog.setMessage(getString(R.string.getting_track_info));
				progressdialog.setIndeterminate(true);
				progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return progressdialog;

			default:
				return super.onCreateDialog(id);
		}
	}
	
	/**
	 * Share is pinned to the action bar with its icon, or removed when shareAsAction is off. The
	 * refresh item is kept only for expandable playlists and starts its progress if that was
	 * requested before the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (shareAsAction)
		{
			android.view.MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		if (this.needRefreshAction)
		{
			this.refreshItem = menu.findItem(R.id.refresh);
			
			if (this.showRefreshProgress)
			{
				startRefreshProgress();
			}
		}
		else
		{
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		
		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
	}
	
	@Override
	protected void onDestroy()
	{
		// Stops a pending metadata fetch before the activity goes away; the service binding itself
		// was already released in onStop.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackItem = null;
		
		audioService = null;
		
		super.onDestroy();
	}
	
	/**
	 * Items left with handled false, including the two shuffle entries, are also passed to the
	 * base class, which decides the return value. The repeat entries count as handled only when a
	 * playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item)
	{
		boolean handled = false;
		
		switch (item.getItemId())
		{
			case R.id.stop:
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				
				handled = true;
				break;
			
			case R.id.refresh:
				handled = true;
				
				saveListState();
				expandPlaylist();
				
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case R.id.share:
				handled = true;
				{
					String nowPlaying = "";
					if (audioService != null && audioService.hasTrack())
					{
						String audioTitle = audioService.getNowPlayingText();
						if (audioTitle != null && audioTitle.length() > 0 && !audioTitle.equals(getString(R.string.no_track)))
						{
							nowPlaying = getString(R.string.listening_to, audioTitle);
						}
						
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null && audioItem.isRemote())
						{
							if (nowPlaying.length() > 0)
							{
								nowPlaying += " ";
							}
							nowPlaying += audioItem.url;
						}
					}
					else if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						nowPlaying = getNowPlayingText(playlist.getCurrentItem());
					}

					if (nowPlaying.length() == 0)
					{
						nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, defaultThemeColor));
					}
					
					Intent nowPlayingIntent = new Intent(Intent.ACTION_SEND);
					nowPlayingIntent.setType("text/plain");
					nowPlayingIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
					startActivity(nowPlayingIntent);
					break;
				}

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
		}
		
		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
			{
				return true;
			}
			
			return false;
		}
		
		return true;
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		// Saves the list scroll position and the current track each time the screen loses focus,
		// for refreshPlaylistView to restore.
		this.saveListState();
		
		this.retainingConfig = false;
	}
	
	/**
	 * For the info dialog, each section's heading, divider and text are shown only when their
	 * value is non-empty, and the saved scroll offset is applied after layout through a posted
	 * scrollTo. For the progress dialog it starts a fetch: StreamMetadataTask for live streams not
	 * marked bad, AssetInfoTask for bundled assets and UrlMetadataTask for anything else. If there
	 * is no item, it posts a removal of the dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		switch (id)
		{
			case DIALOG_SHOW_TRACK_INFO:
				// Nothing is filled when the dialog is shown while not logically open or before
				// its view exists.
				if (!this.showingTrackInfo || trackInfoView == null)
				{
					break;
				}
				
				TextView textView = trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				
				View subheader = trackInfoView.findViewById(R.id.artist_heading);
				View divider = trackInfoView.findViewById(R.id.artist_line);
				textView = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (subheader != null) subheader.setVisibility(View.VISIBLE);
					if (divider != null) divider.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (subheader != null) subheader.setVisibility(View.GONE);
					if (divider != null) divider.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				subheader = trackInfoView.findViewById(R.id.album_heading);
				divider = trackInfoView.findViewById(R.id.album_line);
				textView = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (subheader != null) subheader.setVisibility(View.VISIBLE);
					if (divider != null) divider.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (subheader != null) subheader.setVisibility(View.GONE);
					if (divider != null) divider.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				subheader = trackInfoView.findViewById(R.id.year_heading);
				divider = trackInfoView.findViewById(R.id.year_line);
				textView = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (subheader != null) subheader.setVisibility(View.VISIBLE);
					if (divider != null) divider.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (subheader != null) subheader.setVisibility(View.GONE);
					if (divider != null) divider.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				subheader = trackInfoView.findViewById(R.id.shoutcast_heading);
				divider = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (subheader != null) subheader.setVisibility(View.VISIBLE);
					if (divider != null) divider.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (subheader != null) subheader.setVisibility(View.GONE);
					if (divider != null) divider.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				subheader = trackInfoView.findViewById(R.id.description_heading);
				divider = trackInfoView.findViewById(R.id.description_line);
				textView = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (subheader != null) subheader.setVisibility(View.VISIBLE);
					if (divider != null) divider.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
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
					if (subheader != null) subheader.setVisibility(View.GONE);
					if (divider != null) divider.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				
				break;

			case DIALOG_GETTING_TRACK_INFO:
				final AudioItem audioItem = gettingTrackItem;
				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
					{
						if (isNotLastBad(audioItem.url))
						{
							gettingTrackItem = audioItem;
							TrackInfoTask.Listener listener =
									new TrackInfoTask.Listener()
									{
										@Override
										public void onResults(TrackData results)
										{
											// An empty stream result marks the URL as bad so the
											// next request for it skips the network, and the
											// dialog still opens with only the title and
											// description.
											if (results != null && results != TrackData.empty())
											{
												showTrackInfo(audioItem, results);
											}
											else
											{
												lastBadUrl = audioItem.url;
												showTrackInfo(audioItem, TrackData.empty());
											}
										}
										
										@Override
										public void onCancelled()
										{
											gettingTrackItem = null;
											trackInfoTask = null;
										}
									};
							
							StreamMetadataTask metadataTask = new StreamMetadataTask(listener);
							trackInfoTask = metadataTask;
							metadataTask.execute(audioItem.url);
						}
						else
						{
							// A stream that failed last time goes straight to the dialog with
							// empty data.
							showTrackInfo(audioItem, TrackData.empty());
						}
					}
					else
					{
						gettingTrackItem = audioItem;
						TrackInfoTask.Listener listener =
								new TrackInfoTask.Listener()
								{
									@Override
									public void onResults(TrackData results)
									{
										showTrackInfo(audioItem, results);
									}
									
									@Override
									public void onCancelled()
									{
										gettingTrackItem = null;
										trackInfoTask = null;
									}
								};
						
						if (audioItem.isAsset())
						{
							AssetInfoTask assetTask = new AssetInfoTask(listener);
							trackInfoTask = assetTask;
							try
							{
								String file = audioItem.url;
								String folder = playlist != null ? playlist.folder : null;
								// The asset path is prefixed with the playlist folder, for example
								// folder "audio" and url "a.mp3" give "audio/a.mp3".
								if (folder != null && !"".equals(folder))
								{
									file = folder + "/" + file;
								}
								
								assetTask.execute(getAssets().openFd(file));
							}
							catch (IOException e)
							{
								e.printStackTrace();
								trackInfoTask = null;
								gettingTrackItem = null;
								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(DIALOG_GETTING_TRACK_INFO);
											showTrackInfo(audioItem, TrackData.empty());
										}
									});
								}
							}
						}
						else
						{
							UrlMetadataTask urlTask = new UrlMetadataTask(listener);
							trackInfoTask = urlTask;
							urlTask.execute(audioItem.url);
						}
					}
				}
				else if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
				break;
		}
	}
	
	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * is about to show.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		android.view.MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				int id = getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

				menuItem = subMenu.findItem(id);
				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;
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
						break;
				}

				menuItem = subMenu.findItem(id);
				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * The request code is the sound type chosen in setSoundWithPermission. An empty grantResults
	 * array, as from an interrupted request, counts as a denial. The pending state is cleared for
	 * every code, including codes passed to the base class.
	 */
	@Override
	public void
	onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case RINGTONE_TYPE_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case RINGTONE_TYPE_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case RINGTONE_TYPE_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		this.pendingPermissionRequest = -1;
		this.pendingTrackIndex = -1;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returning from the system settings screen, the flow continues only if writing is now
		// allowed and a request is still pending; it may then go on to ask for storage permission.
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION)
		{
			if (canWriteSettings())
			{
				if (pendingPermissionRequest != -1 && pendingTrackIndex != -1)
				{
					setSoundWithPermission(pendingPermissionRequest, pendingTrackIndex);
				}
			}
			else
			{
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		// Only expandable playlists react: an EXPANDED status triggers a new expansion, and a
		// SAVED status reloads the file with a one-day max age.
		if (this.playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio38652_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				this.expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				this.loadPlaylist(24 * 60 * 60 * 1000);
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
	public Object onRetainCustomNonConfigurationInstance()
	{
		this.retainingConfig = true;
		
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Saves the track info fields, the fetch item, the bad URL, the refresh flags and the title
	 * text. The scroll offset is written only while the info dialog shows and its view exists, so
	 * otherwise onCreate restores 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		if (this.gettingTrackItem != null)
		{
			outState.putParcelable(GETTING_TRACK_INFO, this.gettingTrackItem);
		}
		
		outState.putString(LAST_BAD_7HTML, this.lastBadUrl);
		
		outState.putBoolean(SHOWING_TRACK_INFO, this.showingTrackInfo);
		
		if (this.showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				int scrollY = scrollView.getScrollY();
				this.trackInfoScrollY = scrollY;
				outState.putInt(TRACK_INFO_SCROLL_Y, this.trackInfoScrollY);
			}
		}
		
		outState.putString(TRACK_INFO_TITLE, this.trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, this.trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, this.trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, this.trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, this.trackInfoDescription);
		
		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, this.showRefreshProgress);
		outState.putBoolean(NEED_REFRESH_ACTION, this.needRefreshAction);
		
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, this.playlistExpandable);
		
		outState.putString(STATUS_TEXT, this.statusText);
		
	}
	
	/**
	 * Reads the player type, binds the audio service unless bound or binding is already pending,
	 * registers the three receivers for service, ringtone and playlist manager broadcasts, and
	 * sets up the playback UI. Until the connection arrives, refreshPlaybackUi shows the "no
	 * track" state.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);
		
		// serviceBinding stops a second bindService call while the first connection is still
		// pending; onStop clears it together with serviceBound.
		if (!this.serviceBound && !this.serviceBinding)
		{
			this.serviceBinding = true;
			
			Intent bindIntent =
					new Intent("fr.evdaro.quranmp3.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("fr.evdaro.quranmp3.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, audioConnection, BIND_AUTO_CREATE);
		}
		
		if (this.audioServiceReceiver == null)
		{
			IntentFilter audioServiceFilter =
					new IntentFilter("fr.evdaro.quranmp3.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("fr.evdaro.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("fr.evdaro.quranmp3.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("fr.evdaro.quranmp3.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("fr.evdaro.quranmp3.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			this.audioServiceReceiver = new AudioServiceReceiver();
			
			if (this.audioServiceReceiver != null)
			{
				this.broadcastManager.registerReceiver(this.audioServiceReceiver, audioServiceFilter);
			}
		}

		if (this.ringtoneReceiver == null)
		{
			IntentFilter ringtoneFilter = new IntentFilter("fr.evdaro.quranmp3.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("fr.evdaro.quranmp3.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null)
			{
				this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
			}
		}
		
		if (this.playlistReceiver == null)
		{
			IntentFilter playlistFilter = new IntentFilter("fr.evdaro.quranmp3.Audio38652.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("fr.evdaro.quranmp3.Audio38652.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("fr.evdaro.quranmp3.Audio38652.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("fr.evdaro.quranmp3.Audio38652.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("fr.evdaro.quranmp3.Audio38652.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null)
			{
				this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
			}
		}
		
		refreshPlaybackUi();
	}
	
	/**
	 * Saves an expandable playlist unless the manager is busy saving or expanding, cancels the
	 * cache task, unbinds the service and unregisters every receiver. The cached title view and
	 * seek bar are dropped so they are looked up again after the next start.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		
		if (this.playlistExpandable && !Audio38652_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		
		if (this.updateTask != null)
		{
			this.updateTask.cancel(true);
			this.updateTask = null;
		}
		
		if (this.serviceBound)
		{
			unbindService(audioConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}
		
		if (this.audioServiceReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		
		if (this.ringtoneReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		
		if (this.playlistReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}
		
		this.trackTitleView = null;
		this.seekBar = null;
		
		stopRefreshProgress();
		stopTimeBlink();
	}
	
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int themePrimaryColor)
	{
		// -1 means no swatch was found, so the background stays as it is; the theme's primary
		// colour still goes to applyThemeColors, which treats -1 as "derive from the toolbar
		// theme".
		if (swatchColor != -1)
		{
			this.toolbarColor = swatchColor;
			
			LinearLayout stubLayout = findViewById(R.id.music_controls);
			if (stubLayout != null)
			{
				stubLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColors(themePrimaryColor);
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}
	
	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService.
	 */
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
	 * Applies the service's broadcasts to the controls, but only while the service plays this
	 * screen's playlist; every broadcast is ignored otherwise.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String intentAction = intent.getAction();

			if (!isPlayingThisPlaylist())
			{
				return;
			}

			if ("fr.evdaro.quranmp3.broadcast.STATE_CHANGED".equals(intentAction))
			{
				String stateName = intent.getStringExtra("fr.evdaro.quranmp3.extra.STATE");
				intent.getIntExtra("fr.evdaro.quranmp3.extra.PLAYER_TYPE", 0);
				
				// valueOf requires the STATE extra to name a PlaybackState constant exactly; a
				// missing or unknown name throws.
				switch (AudioService.PlaybackState.valueOf(stateName))
				{
					// Preparing shows the new title, switches to the pause button and resets
					// progress to 0:00.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTimeBlink();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
						
					case Playing:
						// Playing does a full refresh, which also restarts the one-second progress
						// updater.
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;
						
					case Paused:
						updatePlayPauseButtons(false);
						startTimeBlink();
						break;
						
					// Stopped resets progress and time, and blanks the title unless it already
					// shows the no_track text.
					case Stopped:
						if (seekBar == null)
						{
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopTimeBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
						
					default:
						break;
				}
				
				// Notify the adapter
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("fr.evdaro.quranmp3.broadcast.POSITION_CHANGED".equals(intentAction))
			{
				// Position updates are applied only while a seek bar is cached; onStop sets it to
				// null.
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("fr.evdaro.quranmp3.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("fr.evdaro.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction))
			{
				String nowPlayingText = intent.getStringExtra("fr.evdaro.quranmp3.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track. A non-empty text is blanked while the service is
				// stopped and the title is not already no_track, matching the Stopped state
				// handling above.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else
				{
					if (audioService != null)
					{
						AudioService.PlaybackState serviceState = audioService.getState();
						if (serviceState == AudioService.PlaybackState.Stopped)
						{
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							{
								nowPlayingText = "";
							}
						}
					}
				}
				
				setTrackTitle(nowPlayingText);
			}
			else if ("fr.evdaro.quranmp3.broadcast.TRACK_CHANGED".equals(intentAction))
			{
			}
			else if ("fr.evdaro.quranmp3.broadcast.ERROR".equals(intentAction))
			{
				// A service error message replaces the title text.
				String errorText = intent.getStringExtra("fr.evdaro.quranmp3.extra.ERROR_MESSAGE");
				if (errorText != null)
				{
					setTrackTitle(errorText);
				}
			}
		}
	}
	
	/**
	 * Reconciles the cache service's records with the files on disk for every playlist item, then
	 * stamps the state of the item the service is playing. doInBackground returns whether anything
	 * changed, and onPostExecute redraws the rows only in that case. The activity field must be
	 * set before the task runs.
	 */
	final class CacheUpdateTask extends AsyncTask
	{
		Audio38652 activity;
		
		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean changed = false;
			
			if (activity.playlist != null && activity.cacheService != null)
			{
				boolean streamCacheEnabled = CachePolicy.isStreamCacheEnabled();
				boolean streamQueuingEnabled = CachePolicy.isQueuingEnabled();
				if (activity.audioService != null)
				{
					boolean playingThisPlaylist = activity.playlist.hasSameId(activity.audioService.getPlaylist());
					// When the service plays another playlist, the empty item is compared instead,
					// so no row counts as now playing.
					AudioItem nowPlaying = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
							String fileUrl = audioItem.url;
							boolean nowPlayingItem = audioItem.isSameItem(nowPlaying);
							if (activity.cacheService.hasItem(fileUrl))
							{
								CacheItem cacheItem = activity.cacheService.getItem(fileUrl);
								if (cacheItem.cached)
								{
									// When stream caching is off the file counts as missing, so an
									// item flagged cached loses that flag.
									boolean cacheFileExists = streamCacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getCacheFilePath(cacheItem.fileName))).exists();
									if (!cacheFileExists)
									{
										activity.cacheService.setCached(fileUrl, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean cacheFileExists = streamCacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getCacheFilePath(cacheItem.fileName))).exists();
									if (cacheFileExists)
									{
										activity.cacheService.setCached(fileUrl, true);
									}
									else
									{
										activity.cacheService.setState(fileUrl, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued items are handed back to the download queue when queuing
								// is enabled.
								if (streamQueuingEnabled && cacheState == CacheItem.CacheState.QUEUED)
								{
									if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
									{
										activity.cacheService.queueDownload(audioItem.url);
									}
								}
								else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
								{
									if (!playingThisPlaylist || !nowPlayingItem)
									{
										activity.cacheService.setState(fileUrl, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The current item gets STREAMING or PLAYING while playing and PAUSED
							// while paused.
							if (playingThisPlaylist && nowPlayingItem)
							{
								if (activity.audioService.isPlaying())
								{
									AudioCacheService cacheService = activity.cacheService;
									CacheItem.CacheState cacheState;
									if (activity.audioService.isStreaming())
									{
										cacheState = CacheItem.CacheState.STREAMING;
									}
									else
									{
										cacheState = CacheItem.CacheState.PLAYING;
									}
									cacheService.setState(fileUrl, cacheState);
									changed = true;
								}
								else if (activity.audioService.isPaused())
								{
									AudioCacheService cacheService = activity.cacheService;
									CacheItem.CacheState cacheState = CacheItem.CacheState.PAUSED;
									cacheService.setState(fileUrl, cacheState);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service only the file checks run and no playback states are
					// touched.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
							String fileUrl = audioItem.url;
							if (activity.cacheService.hasItem(fileUrl))
							{
								CacheItem cacheItem = activity.cacheService.getItem(fileUrl);
								if (cacheItem.cached)
								{
									boolean cacheFileExists = streamCacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getCacheFilePath(cacheItem.fileName))).exists();
									if (!cacheFileExists)
									{
										activity.cacheService.setCached(fileUrl, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean cacheFileExists = streamCacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getCacheFilePath(cacheItem.fileName))).exists();
									if (cacheFileExists)
									{
										activity.cacheService.setCached(fileUrl, true);
									}
									else
									{
										activity.cacheService.setState(fileUrl, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService cacheService = activity.cacheService;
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
			boolean changed = (Boolean) result;
			// A cancelled task never redraws, even if it found changes.
			if (!isCancelled() && changed)
			{
				if (activity.recyclerView != null)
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
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
	
	/**
	 * Applies the playlist manager's results. Loaded and expanded playlists replace the local one,
	 * inherit the stored repeat and shuffle modes, are synced with the service and redraw the
	 * list; a loaded playlist is also saved back. A NOT_LOADED answer starts an expansion, and an
	 * expansion error stops the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String intentAction = intent.getAction();
			Playlist newPlaylist;
			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode shuffleMode;
			boolean needToSaveInService;
			
			if ("fr.evdaro.quranmp3.Audio38652.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction))
			{
				// Worked out before this.playlist is replaced, so it compares the service's
				// playlist with the old local one; a null service playlist also counts as a match.
				needToSaveInService = Audio38652.this.audioService != null && (Audio38652.this.audioService.getPlaylist() == null || Audio38652.this.audioService.getPlaylist().hasSameId(Audio38652.this.playlist));
				
				repeatMode = Audio38652.this.getRepeatMode();
				shuffleMode = Audio38652.this.getPlaylistMode();
				
				newPlaylist = Audio38652_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null)
				{
					Audio38652.this.playlist = newPlaylist;
					Audio38652.this.playlist.repeatMode = repeatMode;
					Audio38652.this.playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(Audio38652.this.playlist);

					refreshPlaylistView();
					
					updateShuffleIcon(getPlaylistMode());
					updateRepeatIcon(getRepeatMode());
					
					savePlaylist();
					
					if (needToSaveInService)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					
					refreshPlaybackUi();
					
					// Restarts the paused time blink, because refreshPlaybackUi does not start it.
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startTimeBlink();
					}
				}
			}
			else if ("fr.evdaro.quranmp3.Audio38652.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction))
			{
				expandPlaylist();
			}
			else if ("fr.evdaro.quranmp3.Audio38652.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction))
			{
				needToSaveInService = Audio38652.this.audioService != null && (Audio38652.this.audioService.getPlaylist() == null || Audio38652.this.audioService.getPlaylist().hasSameId(Audio38652.this.playlist));
				
				repeatMode = Audio38652.this.getRepeatMode();
				shuffleMode = Audio38652.this.getPlaylistMode();
				
				newPlaylist = Audio38652_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null)
				{
					Audio38652.this.playlist = newPlaylist;
					Audio38652.this.playlist.repeatMode = repeatMode;
					Audio38652.this.playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(Audio38652.this.playlist);

					refreshPlaylistView();
					
					updateShuffleIcon(getPlaylistMode());
					updateRepeatIcon(getRepeatMode());
					
					if (needToSaveInService)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				
				stopRefreshProgress();
			}
			else if ("fr.evdaro.quranmp3.Audio38652.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction))
			{
			}
			else if ("fr.evdaro.quranmp3.Audio38652.PlaylistManager.broadcast.ERROR".equals(intentAction))
			{
				String status = intent.getStringExtra("fr.evdaro.quranmp3.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// valueOf requires the STATUS extra to name a PlaylistStatus constant.
					PlaylistStatus ps = PlaylistStatus.valueOf(status);
					
					switch (ps)
					{
						case ERROR_SAVING:
							break;
							
						case ERROR_LOADING:
							break;
							
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
					}
				}
			}
		}
	}
	
	// Hands a newly loaded playlist to the service, keeping the service's current track when it plays the same playlist
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Callers assign the new playlist to the field before calling, so the isSameAs test
		// compares the service's playlist with the new one. A different playlist with another id
		// stays in the service untouched. With the same id, the current index is kept if it still
		// points at the playing item; otherwise the item is looked up by equality and then by URL.
		// For example, a track that moves from index 4 to 2 after a reload is found at 2.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.isCopyEnabled();
				if (!servicePlaylist.isSameAs(playlist))
				{
					if (!servicePlaylist.hasSameId(newPlaylist))
					{
						return;
					}
					
					int curIndex = servicePlaylist.getCurrentIndex();
					if (curIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(curIndex), audioService.getCurrentItem()))
					{
						AudioItem nowPlayingItem = audioService.getCurrentItem();
						if (nowPlayingItem != null)
						{
							curIndex = newPlaylist.indexOf(nowPlayingItem);
							if (curIndex == -1)
							{
								curIndex = newPlaylist.indexOfUrl(nowPlayingItem.url);
							}
						}
						else
						{
							curIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(curIndex))
					{
						newPlaylist.setCurrentIndex(curIndex);
					}
				}
				
				// The new playlist takes over the service's state, which saveListState later
				// stores.
				newPlaylist.playerState = audioService.getState();
			}
			
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}
	
	/**
	 * Sends the manager service an empty playlist shell carrying path, source, modes and owner,
	 * plus the resource array ids, and asks it to save after expanding. The result comes back as a
	 * PLAYLIST_EXPANDED broadcast; the refresh progress starts now, or once the menu exists.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent("fr.evdaro.quranmp3.Audio38652.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio38652_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio38652/playlist_335788_62321_38652";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio38652_PlaylistManager.setLoadedPlaylist(expander.build());
		expandIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio38652_track_files);
		expandIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio38652_track_titles);
		expandIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio38652_track_descriptions);
		expandIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio38652_track_types);
		expandIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", "Audio38652_playlist.json");
		expandIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		
		startRefreshProgress();
	}
	
	/**
	 * Creates the adapter on first use, with this activity as context, click listener and
	 * context-menu listener, or swaps the playlist into the existing one. It then scrolls to the
	 * saved row. While the service is bound it starts a pending auto-play: the requested track, or
	 * track 0 when playFirstPending is set, only if the service is stopped or paused on another
	 * playlist.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
		{
			return;
		}
		
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(
				new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio38652));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		
		// getPreferences is this activity's own file, separate from the shared PREFS_NAME file
		// used for the modes.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
			
			if (this.layoutManager != null)
			{
				this.layoutManager.scrollToPosition(listIndex);
			}
		}
		
		if (playlist != null && audioService != null)
		{
			if (this.autoPlayTrack >= 0)
			{
				boolean serviceNowIsPlaylist = playlist.hasSameId(audioService.getPlaylist());
				boolean shouldStart =
						audioService.isStopped() ||
								audioService.isPaused() && !serviceNowIsPlaylist;
				if (shouldStart)
				{
					playTrack(autoPlayTrack);
				}
				// The request is used up after one try, whether it played or not; if the service
				// is not bound yet, onServiceConnected handles it instead.
				autoPlayTrack = -1;
			}
			else
			{
				if (!this.playFirstPending)
				{
					return;
				}
				
				boolean serviceNowIsPlaylist = playlist.hasSameId(audioService.getPlaylist());
				boolean shouldStart =
						audioService.isStopped() ||
								audioService.isPaused() && !serviceNowIsPlaylist;
				if (shouldStart)
				{
					playTrack(0);
				}
			}
			this.playFirstPending = false;
		}
	}
	
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	}
	
	/**
	 * Reads the stored mode name, defaulting to OFF. The fallback to the playlist, the service or
	 * OFF runs only when preferences are unavailable or the stored value is null. A stored name
	 * that is not a RepeatMode constant makes valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		SharedPreferences org = getPrefs();
		String name = org != null ? org.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()) : null;
		
		Playlist.RepeatMode repeatMode = name != null ? Playlist.RepeatMode.valueOf(name) : null;
		if (repeatMode == null)
		{
			if (this.playlist != null)
			{
				repeatMode = this.playlist.repeatMode;
			}
			else if (this.audioService != null)
			{
				repeatMode = this.audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		
		return repeatMode;
	}
	
	/**
	 * Same lookup as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		SharedPreferences org = getPrefs();
		String name = org != null ? org.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()) : null;
		
		Playlist.ShuffleMode shuffleMode = name != null ? Playlist.ShuffleMode.valueOf(name) : null;
		if (shuffleMode == null)
		{
			if (this.playlist != null)
			{
				shuffleMode = this.playlist.shuffleMode;
			}
			else if (this.audioService != null)
			{
				shuffleMode = this.audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return shuffleMode;
	}
	
	private void saveListState()
	{
		if (this.layoutManager != null)
		{
			// NO_POSITION, for example with an empty list or no fully visible row, is stored as 0.
			int newIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (newIndex == RecyclerView.NO_POSITION)
			{
				newIndex = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null)
				{
					ed.putInt(PREF_LIST_INDEX, newIndex);

					if (playlist != null)
					{
						ed.putString(PREF_PLAYER_STATE, playlist.playerState.name());
						ed.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
					}

					ed.commit();
				}
			}
		}
	}
	
	/**
	 * On connect it adopts the service's instance when the service holds a non-empty playlist with
	 * the same id, so both sides share one object. When the service has no playlist or an empty
	 * one, this screen's playlist is handed over. A non-empty playlist with another id is left
	 * alone. After that a pending auto-play runs and the mode icons are refreshed.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The binder is expected to be a ServiceBinder whose serviceRef yields the
			// AudioService instance.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();
			
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				startTimeBlink();
			}
			
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.hasSameId(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
				}
				
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstPending = false;
				}
				else if (playFirstPending)
				{
					playTrack(0);
					playFirstPending = false;
				}
			}
			
			updateShuffleIcon(getPlaylistMode());
			updateRepeatIcon(getRepeatMode());
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// On connect the shared cache file and this playlist's cache file are loaded into the
			// service.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			cacheService.loadCache("audio_cache.dat");
			cacheService.loadPlaylistCache("Audio38652_cache.dat");
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			cacheHandle = null;
		}
	};
	
	private boolean isPlayingThisPlaylist()
	{
		// Compares playlists by id, not identity, so a reloaded copy of the same playlist still
		// counts.
		return audioService != null &&
				playlist != null &&
				playlist.hasSameId(audioService.getPlaylist());
	}
	
	private boolean canWriteSettings()
	{
		// From API 23 write access to system settings is a special permission checked at runtime;
		// on older versions it is treated as granted.
		if (Build.VERSION.SDK_INT >= 23)
		{
			return Settings.System.canWrite(this);
		}
		
		return true;
	}
	
	private boolean isPhoneCapable()
	{
		// Defaults to true when there is no TelephonyManager; only PHONE_TYPE_NONE, as on devices
		// without a phone radio, gives false.
		boolean result = true;
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (manager != null)
		{
			int phoneType = manager.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
			{
				result = false;
			}
		}
		
		return result;
	}
	
	/**
	 * Expands the refresh action view when the menu item exists; otherwise it sets
	 * showRefreshProgress so onCreateOptionsMenu starts it later.
	 */
	private void startRefreshProgress()
	{
		if (this.refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
			this.showRefreshProgress = false;
		}
		else
		{
			this.showRefreshProgress = true;
		}
	}
	
	private void stopRefreshProgress()
	{
		// Collapses the action view if the menu exists and always clears the deferred flag, so a
		// later menu build does not restart the progress.
		if (this.refreshItem != null)
		{
			MenuItem item = this.refreshItem;
			android.support.v4.view.MenuItemCompat.collapseActionView(item);
		}
		
		this.showRefreshProgress = false;
	}
	
	/**
	 * If the service does not play this playlist, the seek bar is disabled and the controls show
	 * 0:00 and no_track. Otherwise the seek bar gets the track duration, position and total time,
	 * and while playing the one-second progressUpdater is scheduled. The title is replaced only
	 * when none is shown yet or it reads no_track.
	 */
	private void refreshPlaybackUi()
	{
		this.seekBar = findViewById(R.id.seekbar);
		if (this.seekBar != null)
		{
			if (audioService == null || !isPlayingThisPlaylist())
			{
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTimeBlink();
				
				// Notify the adapter
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				this.seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					int seekPosition = audioService.getPosition();
					// -1 from the service means no known position, shown as 0:00.
					if (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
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
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser)
					{
						// Only user drags seek, and only while the service still plays this
						// playlist; the time label follows the thumb in either case.
						if (fromUser && audioService != null)
						{
							if (isPlayingThisPlaylist())
							{
								audioService.seekTo(position);
							}
							
							setCurrentTimeText(TimeFormatter.format(position));
						}
					}
					
					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}
					
					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});
				
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}
	
	/**
	 * Moves the local cursor to the index, then plays the row's item through the service. Nothing
	 * is sent while the adapter has no item for that index or the service is not connected. The
	 * title view is dropped so setTrackTitle looks it up again. The service is bound with the play
	 * intent if not bound yet; otherwise the controls refresh at once.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		AudioItem audioItem = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null)
		{
			audioItem = (AudioItem) adapter.getItem(index);
		}

		if (audioItem != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				audioService.setAutoResume(false);
				Intent playIntent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
				playIntent.putExtra("fr.evdaro.quranmp3.extra.TRACK_INDEX", index);
				startService(playIntent);
				
				this.trackTitleView = null;
				
				if (!this.serviceBound)
				{
					this.serviceBinding = true;
					bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
				}
				else
				{
					refreshPlaybackUi();
				}
			}
		}
	}
	
	/**
	 * The SAVE request carries only the file name; the playlist itself is handed over through
	 * setLoadedPlaylist just before the service starts.
	 */
	private void savePlaylist()
	{
		Intent saveIntent = new Intent("fr.evdaro.quranmp3.Audio38652.PlaylistManager.action.SAVE", null, this, Audio38652_PlaylistManager.class);
		saveIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", "Audio38652_playlist.json");
		Audio38652_PlaylistManager.setLoadedPlaylist(playlist);
		startService(saveIntent);
	}
	
	/**
	 * Guards onStart against binding twice while a connection is pending.
	 */
	private boolean serviceBinding = false;
	/**
	 * Track index to auto-play from the launch intent, or -1 for none.
	 */
	private int autoPlayTrack = -1;
	private int displayRotation = -1;
	/**
	 * Asks refreshPlaylistView or onServiceConnected to start track 0; onCreate clears it.
	 */
	private boolean playFirstPending;
	
	/**
	 * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for any
	 * other type.
	 */
	private String getSoundTypeName(int type)
	{
		int stringID;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				stringID = R.string.ringtone;
				break;
			
			case RingtoneManager.TYPE_NOTIFICATION:
				stringID = R.string.notification_sound;
				break;
			
			case RingtoneManager.TYPE_ALARM:
				stringID = R.string.alarm_sound;
				break;
			
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(stringID);
	}
	
	private void setTrackTitle(String title)
	{
		// statusText is updated even when the view is missing, so saved state and the no_track
		// checks still see the latest text.
		this.statusText = title;
		if (this.trackTitleView == null)
		{
			this.trackTitleView = findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null)
		{
			this.trackTitleView.setText(title);
		}
	}
	
	private void setCurrentTimeText(String formattedTime)
	{
		if (this.currentTimeView == null)
		{
			this.currentTimeView = findViewById(R.id.time_current);
		}
		
		if (this.currentTimeView != null)
		{
			this.currentTimeView.setText(formattedTime);
		}
	}
	
	private void setTotalTimeText(String formattedTime)
	{
		if (this.totalTimeView == null)
		{
			this.totalTimeView = findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null)
		{
			this.totalTimeView.setText(formattedTime);
		}
	}
	
	/**
	 * Each tick shows or hides the current-time label in turn, using blinkOn as the toggle; it
	 * needs the label to be cached already.
	 */
	private Blinker blinker = new Blinker(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (blinkOn)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				
				blinkOn = !blinkOn;
			}
		}
	});
	
	private boolean blinkOn = false;
	
	private void startTimeBlink()
	{
		if (blinker != null)
		{
			blinker.start();
		}
	}
	
	/**
	 * Created with the activity, so posted work runs on the thread that built it, the UI thread.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Copies the service position to the seek bar and time label and reschedules itself every 1000
	 * ms only while the service is playing, so it stops by itself after pause or stop.
	 */
	private Runnable progressUpdater = new Runnable()
	{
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
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};
	
	private void stopTimeBlink()
	{
		// Forces the label visible after stopping so a blink does not leave it hidden; it does
		// nothing until the label has been cached.
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Preference keys: the modes live in the shared PREFS_NAME file and are stored as enum names;
	 * list index, player state and current track go to the activity's own preferences.
	 */
	private static final String PREFS_NAME = "fr.evdaro.quranmp3.AudioActivity";
	private static final String PREF_CURRENT_TRACK = "currentTrack";
	private static final String PREF_PLAYER_STATE = "playerState";
	private static final String PREF_LIST_INDEX = "listIndex";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	
	/**
	 * Keys for the instance state Bundle written in onSaveInstanceState and read in onCreate.
	 */
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String LAST_BAD_7HTML = "LastBad7Html";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATUS_TEXT = "StatusText";
	
	/**
	 * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
	 */
	private static final int DIALOG_SHOW_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	
	/**
	 * Request code for the system write-settings screen, checked in onActivityResult.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;
	
	// Permission request codes, one per sound type
	private static final int RINGTONE_TYPE_RINGTONE = 1;
	private static final int RINGTONE_TYPE_NOTIFICATION = 2;
	private static final int RINGTONE_TYPE_ALARM = 3;
	
	// Context menu group ids
	private static final int GROUP_ID_RINGTONE = 1;
	private static final int GROUP_ID_NOTIFICATION = 2;
	private static final int GROUP_ID_ALARM = 3;
	private static final int GROUP_ID_SHARE = 4;
	private static final int GROUP_ID_INFO = 6;
	private static final int GROUP_ID_DOWNLOAD = 11;
	private static final int GROUP_ID_CACHE = 12;
	private static final int GROUP_ID_UNCACHE = 13;
	private static final int GROUP_ID_PLAY = 14;
	private static final int GROUP_ID_PLAY_ALT = 15;
	private static final int GROUP_ID_PAUSE = 16;
	private static final int GROUP_ID_STOP = 17;
	private static final int GROUP_ID_ALWAYS_UNCACHE = 18;
	private static final int GROUP_ID_DELETE = 19;
	
}
