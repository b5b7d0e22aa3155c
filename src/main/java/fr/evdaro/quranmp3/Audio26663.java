/*
 * Shows a single playlist of tracks with play, pause, previous and next buttons, a seek bar and
 * shuffle and repeat indicators, and drives playback through a bound audio service. The playlist
 * is either built directly from resource arrays or, when expandable, loaded or expanded by a
 * separate playlist manager service whose replies arrive through a broadcast receiver. The service
 * binding and three receivers are set up in onStart and torn down in onStop; while bound,
 * audioService is the shared handle that almost every method checks for null first. Commands go to
 * the service as intents, and its broadcasts update the controls only when its playlist matches
 * this one. Shuffle and repeat choices live in shared preferences, so each playlist loaded later
 * takes them over.
 */
package fr.evdaro.quranmp3;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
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

public class Audio26663 extends SherlockListActivity
implements View.OnClickListener
{

	/**
	 * Each context menu item is tagged with one of these group ids, which onContextItemSelected
	 * switches on, while the item id carries the list row position.
	 */
	protected static final int RINGTONE_MENU_GROUP_ID = 1;
	protected static final int NOTIFICATION_RINGTONE_MENU_GROUP_ID = 2;
	protected static final int ALARM_RINGTONE_MENU_GROUP_ID = 3;
	protected static final int SHARE_MENU_GROUP_ID = 4;
	protected static final int TRACK_INFO_MENU_GROUP_ID = 6;
	protected static final int DOWNLOAD_MENU_GROUP_ID = 11;
	protected static final int DOWNLOAD_NO_AUTOPLAY_MENU_GROUP_ID = 12;
	protected static final int DELETE_CACHE_MENU_GROUP_ID = 13;
	private static final int PLAY_MENU_GROUP_ID = 14;
	private static final int PLAY_PAUSED_MENU_GROUP_ID = 15;
	private static final int PAUSE_MENU_GROUP_ID = 16;
	private static final int STOP_MENU_GROUP_ID = 17;
	private static final int CLEAR_PROGRESS_MENU_GROUP_ID = 18;
	private static final int DELETE_FILE_MENU_GROUP_ID = 19;

	/**
	 * Ids given to showDialog; onCreateDialog builds each dialog and onPrepareDialog fills it
	 * before it is shown.
	 */
	private static final int ABOUT_DIALOG = 0;
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int TRACK_INFO_PROGRESS_DIALOG = 3;

	/**
	 * File name under which the playlist manager loads, expands and saves this playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Audio26663_playlist.json";

	/**
	 * Name of the shared preferences file holding the shuffle and repeat settings, read by
	 * getPlaylistMode and getRepeatMode and written by setPlaylistMode and setRepeatMode.
	 */
	private static final String POD_ACTIVITY_NAME = "fr.evdaro.quranmp3.AudioActivity";
	private static final String PLAYLIST_MODE_SETTING = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_SETTING = "REPEAT_MODE";

	/**
	 * Maximum age of a stored playlist when no track info is being restored.
	 */
	private static final long PLAYLIST_MAX_AGE_MILLISEC = 86400000L;

	/**
	 * -1 marks the theme as not yet resolved; onCreate fills it in from ThemeHelper only in that
	 * case.
	 */
	int themeId = -1;
	/**
	 * Re-read from preferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Playlist shown in the list and sent to the service; replaced whole by the playlist manager
	 * receiver and null until a load, expansion or direct build supplies one.
	 */
	Playlist playlist;

	/**
	 * The view shown inside the track info dialog.
	 */
	private View trackInfoView;
	/**
	 * These metadata fields fill the track info dialog and go through instance state, so the
	 * dialog can be refilled after the activity is recreated.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll offset of the dialog's scroll view, captured while the dialog is showing and
	 * reapplied after its description is set.
	 */
	int trackInfoScrollY;

	/**
	 * The audio item for which we're getting more detailed track info.
	 */
	AudioItem trackInfoItem;
	/**
	 * The background task used to fetch additional track metadata.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * A background task that is cancelled when the activity stops.
	 */
	private PlaylistTask playlistTask;

	/**
	 * One Toast reused by showToast, so each new message replaces the text of the same toast.
	 */
	private Toast toast = null;

	/**
	 * The status text shown in the track title view.
	 */
	String statusText;

	PendingAction pendingAction;

	/**
	 * Whether the context menu offers setting a track as the ringtone.
	 */
	private boolean ringtoneEnabled = true;
	/**
	 * Whether the context menu offers setting a track as the notification
	 * sound.
	 */
	private boolean notificationEnabled = true;
	/**
	 * Whether the context menu offers setting a track as the alarm sound.
	 */
	private boolean alarmEnabled = true;
	/**
	 * Whether the context menu offers sharing a track.
	 */
	private boolean shareEnabled = true;
	/**
	 * When false, onCreateOptionsMenu removes the share action instead of wiring a share intent
	 * into it.
	 */
	private boolean showShareAction = true;

	/**
	 * Set when the refresh spinner is requested before the menu exists; onCreateOptionsMenu then
	 * shows it. Saved across recreation.
	 */
	private boolean refreshPending;
	/**
	 * Whether the track list needs the playlist manager to expand it; also decides whether onStop
	 * saves the playlist.
	 */
	private boolean playlistExpandable;
	/**
	 * Set in onRetainNonConfigurationInstance and cleared at the end of onPause.
	 */
	private boolean configurationChanging;
	/**
	 * List scroll state read in onRestoreInstanceState and applied once in onResume, then cleared.
	 */
	private Parcelable listState;
	/**
	 * Whether the options menu keeps its refresh item; when false the item is removed and
	 * refreshItem is null.
	 */
	private boolean needRefreshAction;

	/**
	 * The refresh action item, which shows progress while the playlist is
	 * being expanded.
	 */
	private MenuItem refreshItem;

	/**
	 * Added to list row positions to turn them into playlist indices in the click and context menu
	 * handlers.
	 */
	private int playlistOffset;

	// Music controls
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Looked up again on each updateSeekBar call and cleared in onStop, so the receivers test it
	 * for null before use.
	 */
	SeekBar seekBar;
	TextView currentTimeView;
	private TextView trackTitleView;
	private TextView totalTimeView;
	private ImageView backgroundImage;

	boolean autoPlayEnabled = false;

	/**
	 * Are we showing the track info dialog box?
	 */
	boolean showingTrackInfo;

	/**
	 * Receives state, position, now playing text and error broadcasts from the
	 * audio service.
	 */
	private Audio26663$AudioServiceReceiver audioServiceReceiver;

	private Audio26663$SetRingtoneReceiver setRingtoneReceiver;

	private Audio26663$PlaylistManagerReceiver playlistManagerReceiver;

	boolean cacheServiceBound;

	/**
	 * Null unless the cache service is connected; download and delete actions fall back to sending
	 * intents when it is null.
	 */
	AudioCacheService audioCacheService;

	/**
	 * True while bound to the audio service; onStart and playTrack bind only when it is false, and
	 * onStop unbinds only when it is true.
	 */
	boolean serviceBound = false;

	/**
	 * Set as soon as a bind is requested and cleared in onStop, so onStart does not send a second
	 * request while the first is still pending.
	 */
	private boolean serviceBinding = false;

	/**
	 * Null until the service connection supplies it, and cleared in onDestroy; every use is
	 * guarded against null.
	 */
	AudioService audioService;

	/**
	 * Created together with the activity, so posted notices from onPrepareDialog run on that
	 * thread after the current callback returns.
	 */
	private final Handler handler = new Handler();

	private ServiceConnection cacheServiceConnection = new CacheServiceConnection(this);

	private ServiceConnection audioServiceConnection = new AudioServiceConnection(this);

	/**
	 * Drives the progress display while audio is playing.
	 */
	ProgressTicker progressTicker = new ProgressTicker(new ProgressTickHandler(this));

	/**
	 * Updates the seek bar and current time as the audio position changes.
	 */
	Runnable seekUpdater = new SeekBarUpdater(this);

	/**
	 * Builds a string with text representing the specified audio item, such as:
	 * "Listening to Track 1 (Album 1, Artist 1, 2012)"
	 *
	 * @param audioItem The audio item.
	 * @return Descriptive text.
	 */
	private String buildNowPlayingText(AudioItem audioItem)
	{
		// Stays empty when the item is null or has neither a title nor a URI; callers then
		// substitute their own default.
		String path = "";
		if (audioItem != null)
		{
			String trackPrefix = getString(
					R.string.listening_to);

			String trackTitle = audioItem.getTitle();
			if (trackTitle != null && trackTitle.length() > 0)
			{
				path = trackPrefix + " " + trackTitle;

				String albumTitle = audioItem.getAlbum();
				String artist = audioItem.getArtist();
				String year = audioItem.getYear();

				boolean hasAlbumTitle = (albumTitle != null
						&& albumTitle.length() > 0);
				boolean hasArtist = (artist != null && artist
						.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				// Only the parts that are present are joined with ", ", in album, artist, year
				// order; with album "A", no artist and year "2012" the result is prefix, title,
				// then " (A, 2012)".
				if (hasAlbumTitle || hasArtist || hasYear)
				{
					path += " (";

					if (hasAlbumTitle)
					{
						path += albumTitle;

						if (hasArtist)
						{
							path += ", " + artist;

							if (hasYear)
							{
								path += ", " + year;
							}
						}
						else if (hasYear)
						{
							path += ", " + year;
						}
					}
					else if (hasArtist)
					{
						path += artist;

						if (hasYear)
						{
							path += ", " + year;
						}
					}
					else if (hasYear)
					{
						path += year;
					}

					path += ")";
				}

				// Remote items also get their URI appended after a space, so the text says where
				// the track comes from.
				if (audioItem.isRemote())
				{
					if (path.length() > 0)
					{
						path += " ";
					}

					path += audioItem.getUri();
				}
			}
			else
			{
				// Use the file name when the title is unavailable.
				trackTitle = audioItem.getUri();

				// Without a title the URI takes its place; with neither, the result stays empty.
				if (trackTitle != null && trackTitle.length() > 0)
				{
					path = trackPrefix + " " + audioItem.getUri();
				}
			}
		}
		return path;
	}

	/**
	 * A prepared service supplies the now-playing text and, for a remote item, its URI; otherwise
	 * the playlist's current item is described. If both give nothing, the app name is used, so the
	 * shared text is never empty.
	 */
	private Intent buildShareIntent()
	{
		String path = "";
		String trackTitle = "";
		Intent shareIntent = null;

		if (audioService != null && audioService.isPrepared())
		{
			trackTitle = audioService.getNowPlayingText();

			// The no-track placeholder is skipped so the share text never reads as the prefix
			// followed by that placeholder.
			if (trackTitle != null && trackTitle.length() > 0 &&
					!trackTitle.equals(getString(R.string.no_track)))
			{
				path = getString(
						R.string.listening_to) + " " + trackTitle;
			}

			AudioItem item = audioService.getCurrentItem();

			if (item != null && item.isRemote())
			{
				if (path.length() > 0)
				{
					path += " ";
				}
				path += item.getUri();
			}
		}
		else
		{
			if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				path = buildNowPlayingText(playlist.getCurrentItem());
			}
		}

		// Final fallback: the prefix followed by the app name for the current theme.
		if (path.length() == 0)
		{
			String albumName = ThemeHelper.getAppName(this,
					themeId);
			path = getString(
					R.string.listening_to) + " " +
					albumName;
		}

		shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, path);

		return shareIntent;
	}

	/**
	 * Expands the playlist using the dedicated playlist manager service.
	 */
	final void expandPlaylist()
	{
		// The expansion runs in the playlist manager service; its result comes back as a
		// PLAYLIST_EXPANDED or ERROR broadcast to PlaylistManagerReceiver.
		Intent intent = new Intent("fr.evdaro.quranmp3.Audio26663.PlaylistManager.action.EXPAND",
				null,
				this,
				Audio26663_PlaylistManager.class);

		Playlist simplePlaylist = new PlaylistBuilder(this)
		.setPath("Audio26663/playlist_247539_62321_26663")
		.setType(PlaylistType.AUTOMATIC)
		.setPlaylistMode(getPlaylistMode())
		.setRepeatMode(getRepeatMode())
		.setOwner(getClass().getName())
		.build();

		// If no playlist can be built, a toast is shown and the list is rebound to whatever
		// playlist is already held.
		if (simplePlaylist != null)
		{
			intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST", simplePlaylist);
			intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILES_RES_ID",
					R.array.Audio26663_track_files);
			intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Audio26663_track_titles);
			intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio26663_track_descriptions);
			intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Audio26663_track_types);
			intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
			// The manager is told to save after expanding, which is why the expanded branch of the
			// receiver does not call savePlaylist itself.
			intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);

			// The spinner stays until the receiver handles PLAYLIST_EXPANDED or an ERROR with the
			// expanding status.
			showRefreshProgress();
		}
		else
		{
			Toast.makeText(this,
					"Unable to expand playlist.",
					Toast.LENGTH_LONG).show();
			restoreListAdapter(this.getListView());
		}
	}

	/**
	 * Creates the adapter on first use and afterwards swaps the current playlist into the existing
	 * one, so the list keeps a single adapter. It then reapplies the scroll position saved by
	 * savePlaybackPosition; a null list view makes it do nothing.
	 */
	void restoreListAdapter(ListView listView)
	{
		if (listView != null)
		{
			if (this.getListAdapter() == null)
			{
				this.setListAdapter(
						new AudioListAdapter(this,
								playlist,
								R.layout.audio_list_row_audio26663));
			}
			else
			{
				AudioListAdapter adapter = (AudioListAdapter) this.getListAdapter();

				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences settings = this.getPreferences(MODE_PRIVATE);
			if (settings != null)
			{
				// Defaults of 0 and 0 put the list at its top when no position was ever saved.
				int listIndex = settings.getInt("listIndex", 0);
				int listTop = settings.getInt("listTop", 0);
				this.getListView().setSelectionFromTop(listIndex, listTop);
			}
		}
	}

	/**
	 * The stored preference is read first and defaults to SEQUENTIAL when nothing was stored; the
	 * playlist, service and SEQUENTIAL fallbacks run only when no preferences object is obtained.
	 * Enum valueOf throws if the stored text is not a constant name.
	 */
	final PlaylistMode getPlaylistMode()
	{
		PlaylistMode mode = null;
		SharedPreferences toolbarSettings = this.getSharedPreferences(
				POD_ACTIVITY_NAME,
				MODE_PRIVATE);
		if (toolbarSettings != null)
		{
			String modeString = toolbarSettings.getString(
					PLAYLIST_MODE_SETTING,
					PlaylistMode.SEQUENTIAL.name());
			mode = PlaylistMode.valueOf(modeString);
		}
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.getPlaylistMode();
			}
			else if (audioService != null)
			{
				mode = audioService.getPlaylistMode();
			}
			else
			{
				mode = PlaylistMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Same lookup as getPlaylistMode for the repeat setting, defaulting to OFF when nothing is
	 * stored.
	 */
	final RepeatMode getRepeatMode()
	{
		RepeatMode mode = null;
		SharedPreferences settings = this.getSharedPreferences(POD_ACTIVITY_NAME,
				MODE_PRIVATE);
		if (settings != null)
		{
			String modeString = settings.getString(
					REPEAT_MODE_SETTING,
					RepeatMode.OFF.name());
			mode = RepeatMode.valueOf(modeString);
		}
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.getRepeatMode();
			}
			else if (audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * True only when the service is bound and its playlist matches the one shown here; gates the
	 * receivers' updates, the pause button and the routing of previous and next.
	 */
	final boolean isPlayingThisPlaylist()
	{
		boolean is = false;
		if (audioService != null)
		{
			is = (playlist != null && playlist
					.matches(audioService
							.getPlaylist()));
		}
		return is;
	}

	/**
	 * Stores the first visible row and its top offset so restoreListAdapter can reproduce the
	 * exact scroll: row 5 scrolled 20 pixels up is saved as 5 and -20. The player state and
	 * current index are stored too, and commit writes synchronously.
	 */
	void savePlaybackPosition()
	{
		// Save the list scroll position and the current track.
		int lastVisiblePos = this.getListView().getFirstVisiblePosition();
		int lastViewTop = 0;
		View view = this.getListView().getChildAt(0);
		if (view != null)
		{
			lastViewTop = view.getTop();
		}
		SharedPreferences settings = this.getPreferences(MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", lastVisiblePos);
				editor.putInt("listTop", lastViewTop);
				if (playlist != null)
				{
					editor.putString("playerState", playlist.getPlayerState()
							.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * Makes the chosen track current, pushes the playlist to the service with autoplay off, and
	 * sends a play intent carrying the index. When the service is not yet bound, the same intent
	 * is also used to bind it.
	 */
	private void playTrack(int trackPosition)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackPosition);
		}

		// Needs the list adapter to be set; the item is read from it by list position.
		AudioItem audioItem = (AudioItem) this.getListAdapter()
				.getItem(
						trackPosition);

		if (audioItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.updatePlaylist();
			audioService.setAutoPlay(false);

			Intent intent =
					new Intent(audioService.getPlayAction());
			intent.putExtra(
					"fr.evdaro.quranmp3.extra.TRACK_INDEX",
					trackPosition);
			this.startService(intent);

			// Dropping the cached view makes the next setTrackTitle look it up again, and lets
			// updateSeekBar restore the title from the service.
			trackTitleView = null;

			// When already bound, the seek bar and buttons are refreshed at once.
			if (!serviceBound)
			{
				serviceBinding = true;
				this.bindService(
						intent,
						audioServiceConnection,
						BIND_AUTO_CREATE);
			}
			else
			{
				this.updateSeekBar();
			}
		}
	}

	/**
	 * Turns a RingtoneManager type into a label for messages; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		String name = null;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(
						R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name =
						getString(
								R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(
						R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " +
						ringtoneType);
		}
		return name;
	}

	/**
	 * Requires mounted external storage and refuses live streams; otherwise the service receives
	 * the item, the playlist folder and the ringtone type, and reports back through
	 * SetRingtoneReceiver. Each failure shows a toast that names the ringtone type.
	 */
	private void setAsRingtone(int position, int ringtoneType)
	{
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				AudioItem audioItem = null;
				// An out-of-range position leaves the item null and leads to the
				// could-not-get-item toast.
				if (playlist.isValidIndex(position))
				{
					audioItem = playlist.getItem(position);
				}
				if (audioItem != null)
				{
					if (audioItem.getSource().isLiveStream())
					{
						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(
								this,
								SetRingtoneService.class);
						intent.putExtra(
								"fr.evdaro.quranmp3.SetRingtoneService.AUDIO_ITEM",
								audioItem);
						intent.putExtra(
								"fr.evdaro.quranmp3.SetRingtoneService.AUDIO_FOLDER",
								playlist.getFolder());
						intent
						.putExtra("fr.evdaro.quranmp3.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(
							this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this,
						R.string.error_no_attached_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(
					this,
					getString(
							R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The view is looked up on first use; when the layout has no such view the text is silently
	 * dropped.
	 */
	void setCurrentTime(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)
					findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	/**
	 * statusText is stored even when the view cannot be found, because the receivers compare
	 * against it and onSaveInstanceState saves it.
	 */
	final void setTrackTitle(String text)
	{
		this.statusText = text;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(
					R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	/**
	 * The ticker starts only once currentTimeView has been found, which happens on the first
	 * setCurrentTime call; before that, the request is ignored.
	 */
	void startProgressTicker()
	{
		if (progressTicker != null && currentTimeView != null)
		{
			progressTicker.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	final void stopProgressTicker()
	{
		if (progressTicker != null)
		{
			progressTicker.stop();
		}
	}

	/**
	 * If the menu has not been built yet, the request is remembered in refreshPending and replayed
	 * by onCreateOptionsMenu.
	 */
	private void showRefreshProgress()
	{
		if (refreshItem != null)
		{
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshPending = false;
		}
		else
		{
			refreshPending = true;
		}
	}

	/**
	 * Also clears any remembered request, so a menu built later will not show the spinner.
	 */
	final void hideRefreshProgress()
	{
		if (refreshItem != null)
		{
			refreshItem.setActionView(null);
		}

		refreshPending = false;
	}

	/**
	 * The seek bar is looked up on every call and is enabled only while the service plays this
	 * playlist. When the service is prepared, its maximum is the duration, its progress is the
	 * current position, and both clocks are set. With nothing prepared the bar is zeroed, and for
	 * another playlist it is disabled.
	 */
	final void updateSeekBar()
	{
		seekBar = (SeekBar) this
				.findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.isPrepared())
				{
					int duration = audioService.getDuration();
					seekBar.setMax(duration);
					// A cleared title view, after onStop or playTrack, means the title has to be
					// restored from the service.
					if (trackTitleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentPos = audioService.getCurrentPosition();
					// A position of -1 means none is known, so the bar and clock show 0 and 0:00.
					if (currentPos != -1)
					{
						seekBar.setProgress(currentPos);
						String currentTimeText = TimeFormatter.format(currentPos);
						setCurrentTime(currentTimeText);
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					duration = audioService.getDuration();
					// The duration is read again for the total clock, and -1 shows 0:00.
					if (duration != -1)
					{
						String totalTimeText = TimeFormatter.format(duration);
						setTotalTime(totalTimeText);
					}
					else
					{
						setTotalTime("0:00");
					}

					if (audioService.isPlaying())
					{
						// Schedules one run of seekUpdater a second later, only while audio is
						// actually playing.
						seekBar.postDelayed(seekUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// Configure a listener for initiating seek actions.
				seekBar.setOnSeekBarChangeListener(
						new SeekListener(this));

				updatePlayPauseButtons(audioService.isPlaying());

			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Zeroes the progress and the clock but leaves the bar's maximum and enabled state unchanged.
	 */
	void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) this
					.findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Whether the audio cache holds a file for the given URI.
	 */
	final boolean isCachedLocally(String uri)
	{
		// False for a null or empty URI or when no cache service is connected; otherwise it checks
		// whether the file exists at the cache service's path for that URI.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getCacheFilePath(uri)).exists();
	}

	/**
	 * The playlist manager writes the playlist to PLAYLIST_FILENAME and replies with
	 * PLAYLIST_SAVED, which the receiver ignores.
	 */
	final void savePlaylist()
	{
		Intent intent = new Intent(
				"fr.evdaro.quranmp3.Audio26663.PlaylistManager.action.SAVE",
				null,
				this,
				Audio26663_PlaylistManager.class);
		intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST", playlist);
		startService(intent);
	}

	/**
	 * Both indicators follow the stored preferences, not the playlist object.
	 */
	void refreshIndicators()
	{
		this.updateShuffleIndicator(this.getPlaylistMode());
		this.updateRepeatIndicator(this.getRepeatMode());
	}

	/**
	 * Shows exactly one of the two buttons; pause is visible only when audio is playing and the
	 * service's playlist is this one, so another playlist playing still shows play here.
	 */
	void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean playing = (isPlaying && this.isPlayingThisPlaylist());
		if (playButton == null)
		{
			playButton = (ImageButton) this.findViewById(R.id.play);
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
			pauseButton = (ImageButton) this.findViewById(R.id.pause);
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
	/**
	 * Any mode other than SHUFFLE shows the off icon.
	 */
	private void updateShuffleIndicator(PlaylistMode mode)
	{
		ImageView icon = (ImageView) findViewById(
				R.id.indicator_shuffle);
		if (icon != null)
		{
			switch (mode)
			{
			case SEQUENTIAL:
				icon.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				icon.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				icon.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}

	/**
	 * Applies the mode to this playlist and to the service's playlist, shuffling each one when the
	 * mode is SHUFFLE. The choice is then stored for later playlists and an optional toast is
	 * shown.
	 */
	private void setPlaylistMode(PlaylistMode mode,
			String message)
	{
		if (playlist != null)
		{
			playlist.setPlaylistMode(mode);

			if (mode == PlaylistMode.SHUFFLE)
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
			servicePlaylist.setPlaylistMode(mode);

			if (mode == PlaylistMode.SHUFFLE)
			{
				if (playlist != null)
				{
					// The service's list is shuffled again only if its order differs from this
					// playlist's, so one already in the same order is not shuffled twice.
					if (!servicePlaylist.hasSameOrder(playlist))
					{
						servicePlaylist.shuffle();
					}
				}
				else
				{
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences toolbarSettings = this.getSharedPreferences(POD_ACTIVITY_NAME,
				MODE_PRIVATE);
		if (toolbarSettings != null)
		{
			SharedPreferences.Editor editor = toolbarSettings.edit();
			if (editor != null)
			{
				editor.putString(PLAYLIST_MODE_SETTING, mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	private void updateRepeatIndicator(RepeatMode mode)
	{
		ImageView icon = (ImageView) findViewById(
				R.id.indicator_repeat);
		if (icon != null)
		{
			switch (mode)
			{
			case OFF:
				icon.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				icon.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				icon.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_all));
				break;
			default:
				icon.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}

	/**
	 * Sets the mode on the service and on this playlist, updates the icon, stores the setting for
	 * later playlists and shows the message if one is given.
	 */
	private void setRepeatMode(RepeatMode mode, String message)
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

		SharedPreferences toolbarSettings = this.getSharedPreferences(POD_ACTIVITY_NAME,
				MODE_PRIVATE);
		if (toolbarSettings != null)
		{
			SharedPreferences.Editor editor = toolbarSettings.edit();
			if (editor != null)
			{
				editor.putString(REPEAT_MODE_SETTING, mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Lazily looked up like the current-time view; missing views are skipped.
	 */
	private void setTotalTime(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)
					findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	/**
	 * Empty or null messages show nothing.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(
						this,
						"",
						Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Gives the service a playlist that keeps its current track and player state. When the service
	 * holds a different object describing the same list, its current item is located in the new
	 * playlist. If its index still points at that item the index is used; otherwise the item is
	 * searched by identity and then by URI. A service playlist that does not match makes the
	 * method return without replacing it.
	 */
	final void syncPlaylist(Playlist simplePlaylist)
	{
		if (audioService != null && simplePlaylist != null)
		{
			Playlist servicePlaylist = audioService
					.getPlaylist();

			if (servicePlaylist != null)
			{
				Playlist.logState();

				// Compares with the activity's playlist field, which both receivers pass in here,
				// so this asks whether the service already holds that very object.
				if (!servicePlaylist.isSameInstance(
						(Object) playlist))
				{
					if (!servicePlaylist.matches(
							simplePlaylist))
					{
						return;
					}

					int simpleIndex = servicePlaylist.getCurrentIndex();

					// When the service position does not point at the
					// service's current item, look that item up in the new
					// playlist, first by item and then by URI.
					if (simpleIndex == -1 || !AudioItem.isSame(
							servicePlaylist.getItem(simpleIndex),
							audioService.getCurrentItem()))
					{
						AudioItem serviceAudioItem = audioService
								.getCurrentItem();

						if (serviceAudioItem != null)
						{
							simpleIndex = simplePlaylist
									.indexOf(serviceAudioItem);
							if (simpleIndex == -1)
							{
								simpleIndex = simplePlaylist
										.indexOfUri(serviceAudioItem.getUri());
							}
						}
						else
						{
							simpleIndex = -1;
						}
					}

					// If nothing was found (-1), the new playlist keeps its own current index.
					if (simplePlaylist.isValidIndex(
							simpleIndex))
					{
						simplePlaylist.setCurrentIndex(
								simpleIndex);
					}
				}

				// The service's player state is copied whenever it has a playlist, including when
				// it is this very object.
				simplePlaylist.setPlayerState(
						audioService
						.getState());
			}

			audioService.setPlaylist(
					simplePlaylist);

			audioService.updatePlaylist();
		}
	}

	/*
	 * Menu hooks
	 */

	/**
	 * Initialize the Audio activity's options menu.
	 * 
	 * @param menu The options menu in which you place your items.
	 * @return You must return true for the menu to be displayed;
	 *         if you return false it will not be shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The share action is given an intent built now, so its text describes the track playing
		// when the menu was built. The refresh item is kept for showRefreshProgress, and a spinner
		// requested earlier is shown once the item exists.
		MenuInflater inflater = this.getSupportMenuInflater();

		//
		// Inflate the audio options menu item group.
		//
		inflater.inflate(
				R.menu.audio_list_options_menu, menu);

		if (showShareAction)
		{
			MenuItem action = menu.findItem(R.id.share);
			if (action != null)
			{
				// The share item is expected to use ShareActionProvider; the choice history is
				// kept in the named file.
				ShareActionProvider provider = (ShareActionProvider)
						action.getActionProvider();
				provider.setShareHistoryFileName("share_history.xml");
				provider.setShareIntent(buildShareIntent());
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		//
		// Inflate the default menu item group.
		//
		inflater.inflate(R.menu.default_options_menu, menu);

		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);

			if (refreshPending)
			{
				showRefreshProgress();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * This is called whenever an item in your options menu is selected.
	 * 
	 * @param item The menu item that was selected.
	 * @return boolean Return false to allow normal menu processing to
	 *         proceed, true to consume it here.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The activity's own switch runs first, then ThemeHelper, then the superclass, each only
		// while the item is still unhandled.
		boolean handled = false;
		switch (item.getItemId())
		{
		case R.id.stop:
			if (audioService != null)
			{
				Intent intent = new Intent(
						audioService.getStopAction());
				startService(intent);
			}
			handled = true;
			break;
		case R.id.refresh:
			savePlaybackPosition();
			this.expandPlaylist();
			handled = true;
			break;
		case R.id.goto_current_track:
			if (playlist != null)
			{
				AudioService service = audioService;
			}
			Toast.makeText(
					this,
					R.string.no_current_track_available,
					Toast.LENGTH_LONG)
					.show();
			handled = true;
			break;
		// The repeat items count as handled only when a playlist exists; otherwise they pass to
		// ThemeHelper and the superclass.
		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				this.setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				this.setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.shuffle_mode_on:
			this.setPlaylistMode(PlaylistMode.SHUFFLE, null);
			// handled stays false after the mode changes, so ThemeHelper and the superclass also
			// see the item.
			handled = false;
			break;
		case R.id.shuffle_mode_off:
			this.setPlaylistMode(
					PlaylistMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.share:
			startActivity(buildShareIntent());
			handled = true;
			break;
		}

		if (!handled)
		{
			handled = ThemeHelper.handleOptionsItem(this, item);

			if (!handled)
			{
				handled = super.onOptionsItemSelected(item);
			}
		}
		return handled;
	}

	/**
	 * This is called whenever the user presses and holds an item in a
	 * context-sensitive view.
	 * 
	 * @param menu The context menu that is being built
	 * @param v The view for which the context menu is being built
	 * @param menuInfo Extra information about the item for which the context
	 *        menu should be shown. This information will vary depending on the
	 *        class of v.
	 */
	@Override
	public void onCreateContextMenu(
			ContextMenu menu,
			View v,
			ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu,
				v,
				menuInfo);

		// The list view is the only view registered for a context menu here, so menuInfo carries
		// the pressed row.
		AdapterView.AdapterContextMenuInfo adapterInfo = 
				(AdapterView.AdapterContextMenuInfo) menuInfo;
		// The validity check uses the playlist index, while the menu items below carry the raw row
		// position; onContextItemSelected adds the offset again.
		int position = adapterInfo.position + playlistOffset;

		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item =
					playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.getTitle());

				//
				// Track info
				//
				menu.add(
						TRACK_INFO_MENU_GROUP_ID,
						adapterInfo.position,
						0,
						R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(
						R.string.audio_context_menu_title);
			}

			//
			// Set ringtone
			//
			if (ringtoneEnabled)
			{
				menu.add(
						RINGTONE_MENU_GROUP_ID,
						adapterInfo.position,
						0,
						R.string.audio_context_menu_ringtone);
			}

			//
			// Set notification alert sound
			//
			if (notificationEnabled)
			{
				menu.add(
						NOTIFICATION_RINGTONE_MENU_GROUP_ID,
						adapterInfo.position,
						0,
						R.string.audio_context_menu_notification_sound);
			}

			//
			// Set alarm sound
			//
			if (alarmEnabled)
			{
				menu.add(
						ALARM_RINGTONE_MENU_GROUP_ID,
						adapterInfo.position,
						0,
						R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled)
			{
				menu.add(
						SHARE_MENU_GROUP_ID,
						adapterInfo.position,
						0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The row position plus playlistOffset gives the playlist index; negative results start
	 * nothing.
	 */
	@Override
	protected void onListItemClick(
			ListView listView,
			View view,
			int position,
			long id)
	{
		int trackPosition = position + playlistOffset;
		if (trackPosition >= 0)
		{
			playTrack(trackPosition);
		}

		super.onListItemClick(listView,
				view,
				position,
				id);
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		boolean handled;
		// The item id holds the row position given in onCreateContextMenu; -1 is passed to the
		// superclass.
		int itemPos = item.getItemId();

		if (itemPos != -1)
		{
			itemPos = itemPos + playlistOffset;

			int groupId = item.getGroupId();
			switch (groupId)
			{
			case TRACK_INFO_MENU_GROUP_ID:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemPos);
					if (audioItem != null)
					{
						audioItem.getSource().isLiveStream();

						// onPrepareDialog reads trackInfoItem to start the fetch, so it must be
						// set before showDialog.
						trackInfoItem = audioItem;
						showDialog(TRACK_INFO_PROGRESS_DIALOG);
					}
				}
				break;
			case RINGTONE_MENU_GROUP_ID:
				if (ringtoneEnabled)
				{
					setAsRingtone(itemPos, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case NOTIFICATION_RINGTONE_MENU_GROUP_ID:
				if (notificationEnabled)
				{
					setAsRingtone(itemPos, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case ALARM_RINGTONE_MENU_GROUP_ID:
				if (alarmEnabled)
				{
					setAsRingtone(itemPos, RingtoneManager.TYPE_ALARM);
				}
				break;
			case SHARE_MENU_GROUP_ID:
				if (shareEnabled)
				{
					Intent shareIntent = null;

					if (playlist != null)
					{
						AudioItem audioItem
						= playlist.getItem(itemPos);
						if (audioItem != null)
						{
							String path = buildNowPlayingText(audioItem);
							if (path.length() == 0)
							{
								String albumName = ThemeHelper.getAppName(this,
										themeId);
								path = getString(
										R.string.listening_to) +
										" " +
										albumName;
							}

							shareIntent = new Intent(
									android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(
									android.content.Intent.EXTRA_TEXT,
									path);
						}
						else
						{
							Toast.makeText(
									this,
									R.string
									.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(
								this,
								R.string.error_no_attached_playlist,
								Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null)
					{
						startActivity(shareIntent);
					}
				}
				break;
			case CLEAR_PROGRESS_MENU_GROUP_ID:
				if (audioService != null && playlist != null)
				{
					boolean listChanged = false;

					// For the track the service is currently playing, playback also seeks back to
					// 0; any other track only has its download progress reset.
					if (playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrentIndex(itemPos))
					{
						audioService.updatePlaylist();
						audioService.setAutoPlay(false);
						audioService.seekTo(0);

						if (audioCacheService != null)
						{
							audioCacheService.setDownloadProgress(
									playlist.itemAt(itemPos),
									0);
						}
						listChanged = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setDownloadProgress(
								playlist.itemAt(itemPos),
								0);
						listChanged = true;
					}

					// The list is redrawn only when some progress was actually reset.
					if (listChanged)
					{
						BaseAdapter adapter = (BaseAdapter)
								getListAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case DELETE_CACHE_MENU_GROUP_ID:
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(itemPos);
					if (audioItem != null)
					{
						audioCacheService.clearCache(audioItem.getUri());
					}
				}
				break;
			case DELETE_FILE_MENU_GROUP_ID:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemPos);
					if (audioItem != null)
					{
						// A connected cache service deletes the file directly; otherwise a DELETE
						// intent carries the URI.
						if (audioCacheService != null)
						{
							audioCacheService.deleteAudioFile(audioItem.getUri());
						}
						else
						{
							Intent intent = new Intent(
									"fr.evdaro.quranmp3.AudioCache.action.DELETE");
							intent.putExtra(
									"fr.evdaro.quranmp3.extra.FROM_URI",
									audioItem.getUri());
							startService(intent);
						}
					}
				}
				break;
			case DOWNLOAD_MENU_GROUP_ID:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemPos);
					// Downloads are started only for downloadable items that are not live streams;
					// this group asks for autoplay after the download and the next group does not.
					if (audioItem != null && audioItem.isDownloadable() &&
							!audioItem.getSource().isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.download(audioItem.getUri(),
									false,
									true);
						}
						else
						{
							Intent intent = new Intent(
									"fr.evdaro.quranmp3.AudioCache.action.DOWNLOAD");
							intent.putExtra(
									"fr.evdaro.quranmp3.extra.FROM_URI",
									audioItem.getUri());
							intent.putExtra(
									"fr.evdaro.quranmp3.extra.AUTOPLAY",
									true);
							startService(intent);
						}
					}
				}
				break;
			case DOWNLOAD_NO_AUTOPLAY_MENU_GROUP_ID:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemPos);
					if (audioItem != null && audioItem.isDownloadable() &&
							!audioItem.getSource().isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.download(audioItem.getUri(),
									false,
									false);
						}
						else
						{
							Intent intent = new Intent(
									"fr.evdaro.quranmp3.AudioCache.action.DOWNLOAD");
							intent.putExtra(
									"fr.evdaro.quranmp3.extra.FROM_URI",
									audioItem.getUri());
							intent.putExtra(
									"fr.evdaro.quranmp3.extra.AUTOPLAY",
									false);
							startService(intent);
						}
					}
				}
				break;
			case PLAY_MENU_GROUP_ID:
				playTrack(itemPos);
				break;
			case PLAY_PAUSED_MENU_GROUP_ID:
				playTrack(itemPos);
				break;
			case PAUSE_MENU_GROUP_ID:
				// Pause and stop act only on the current item of the playlist the service is
				// playing, with autoplay turned off first.
				if (audioService != null)
				{
					if (playlist != null)
					{
						if (playlist.matches(
								audioService
								.getPlaylist()))
						{
							if (playlist.isCurrentIndex(itemPos))
							{
								audioService.updatePlaylist();
								audioService
								.setAutoPlay(false);

								Intent pauseIntent =
										new Intent(
												audioService
												.getPauseAction());
								startService(pauseIntent);
							}
						}
					}
				}
				break;
			case STOP_MENU_GROUP_ID:
				if (audioService != null)
				{
					if (playlist != null)
					{
						if (playlist.matches(
								audioService
								.getPlaylist()))
						{
							if (playlist.isCurrentIndex(itemPos))
							{
								audioService.updatePlaylist();
								audioService
								.setAutoPlay(false);

								Intent stopIntent =
										new Intent(
												audioService
												.getStopAction());
								startService(stopIntent);
							}
						}
					}
				}
				break;
			default:
				// Unknown groups return the superclass result directly, skipping the handled flag
				// below.
				return super.onContextItemSelected(item);
			}
			// Every known group counts as handled, even when its guards let nothing happen.
			handled = true;
		}
		else
		{
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	@Override
	protected Dialog onCreateDialog(int dialogId)
	{
		// The Activity caches each dialog built here per id, and onPrepareDialog refreshes it
		// before every showing.
		Dialog dialog = null;
		switch (dialogId)
		{
		case ABOUT_DIALOG:
			dialog = DialogFactory.createAboutDialog(this);
			break;
		case TRACK_INFO_DIALOG:
		{
			LayoutInflater factory = LayoutInflater.from(this);
            // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the dialog's
            // views.
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);
            
            dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(R.string.ok,
            		new TrackInfoOkListener(this))
            .setOnCancelListener(new TrackInfoCancelListener(this))
            .create();
		}
		break;
		case TRACK_INFO_PROGRESS_DIALOG:
			// Cancelling the progress dialog goes to TrackInfoProgressCancelListener.
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			
			String message = getString(
					R.string.getting_track_info);
			progressDialog.setMessage(message);
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(
					new TrackInfoProgressCancelListener(this));
			break;
		default:
			dialog = super.onCreateDialog(dialogId);
			break;
		}

		return dialog;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialog(int id,
			Dialog dialog)
	{
		// For the info dialog, the fields are filled from the saved metadata, and each optional
		// section, with its heading and divider, shows only when its text is non-empty. For the
		// progress dialog, the fetch task is chosen by the kind of item, and its result goes to
		// the callback it was built with.
		super.onPrepareDialog(id,
				dialog);

		if (id == TRACK_INFO_DIALOG)
		{
			if (showingTrackInfo)
			{
				// Update track info box.
				if (trackInfoView != null)
				{
					String text;

					TextView textView = (TextView)
							trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
					{
						text = trackInfoTitle;

						// An empty or missing title shows the no-title string.
						if (text != null && text.length() > 0)
						{
							textView.setText(text);
						}
						else
						{
							textView.setText(getString(R.string.no_title));
						}
					}

					// Artist, album, year and Shoutcast sections follow the same pattern: shown
					// and filled when non-empty, all three views hidden otherwise.
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					text = trackInfoArtist;
					if (text != null && text.length() > 0)
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(android.view.View.VISIBLE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(android.view.View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(text);
							textView.setVisibility(android.view.View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(android.view.View.GONE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(android.view.View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(android.view.View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					text = trackInfoAlbum;
					if (text != null && text.length() > 0)
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(android.view.View.VISIBLE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(android.view.View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(text);
							textView.setVisibility(android.view.View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(android.view.View.GONE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(android.view.View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(android.view.View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					text = trackInfoYear;
					if (text != null && text.length() > 0)
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(android.view.View.VISIBLE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(android.view.View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(text);
							textView.setVisibility(android.view.View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(android.view.View.GONE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(android.view.View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(android.view.View.GONE);
						}
					}

					View shoutHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutLine = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					text = trackInfoShoutcast;
					if (text != null && text.length() > 0)
					{
						if (shoutHeading != null)
						{
							shoutHeading.setVisibility(android.view.View.VISIBLE);
						}
						if (shoutLine != null)
						{
							shoutLine.setVisibility(android.view.View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(text);
							textView.setVisibility(android.view.View.VISIBLE);
						}
					}
					else
					{
						if (shoutHeading != null)
						{
							shoutHeading.setVisibility(android.view.View.GONE);
						}
						if (shoutLine != null)
						{
							shoutLine.setVisibility(android.view.View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(android.view.View.GONE);
						}
					}

					View descriptionHeading = 
							trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)
							trackInfoView.findViewById(R.id.description_text);
					text = trackInfoDescription;
					if (text != null && text.length() > 0)
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(android.view.View.VISIBLE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(android.view.View.VISIBLE);
						}
						if (descriptionText != null)
						{
							descriptionText.setText(text);
							descriptionText.setVisibility(android.view.View.VISIBLE);

							// Restore the dialog's scroll bar position.
							final ScrollView scrollView = (ScrollView)
									trackInfoView
									.findViewById(R.id.scrollview);
							// Posted so the saved scroll offset is applied after layout, once the
							// description's height is known.
							if (scrollView != null)
							{
								scrollView
								.post(
										new TrackInfoScrollRestorer(
												this,
												scrollView));
							}
						}
					}
					else
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(android.view.View.GONE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(android.view.View.GONE);
						}
						if (descriptionText != null)
						{
							descriptionText.setVisibility(android.view.View.GONE);
						}
					}
				}
			}
		}
		else if (id == TRACK_INFO_PROGRESS_DIALOG)
		{
			AudioItem audioItem = trackInfoItem;
			if (audioItem != null)
			{
				// Live streams use StreamInfoTask on the URI; assets use AssetTrackInfoTask on an
				// opened descriptor; anything else uses FileTrackInfoTask on the URI.
				if (audioItem.getSource().isLiveStream())
				{
					trackInfoItem = audioItem;
					StreamInfoCallback streamHandler = new StreamInfoCallback(
							this,
							audioItem);
					StreamInfoTask streamTask = new StreamInfoTask(streamHandler);
					trackInfoTask = streamTask;
					String fileName =
							audioItem.getUri();
					streamTask.execute(fileName);
				}
				else
				{
					trackInfoItem = audioItem;
					TrackInfoCallback trackInfoHandler = new TrackInfoCallback(
							this,
							audioItem);
					if (audioItem.isAsset())
					{
						String filePath = null;
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(trackInfoHandler);
						trackInfoTask = assetTask;
						try
						{
							String fileName =
									audioItem.getUri();
							String folderName = playlist != null ? playlist.getFolder() : null;
							// A non-empty playlist folder prefixes the asset path: folder "f" and
							// URI "a.mp3" open "f/a.mp3".
							if (folderName != null && !"".equals(folderName))
							{
								fileName = folderName + 
										"/" +
										fileName;
							}

							filePath = fileName;
							AssetFileDescriptor fileDescriptor = getAssets().openFd(filePath);

							assetTask.execute(fileDescriptor);
						}
						catch (IOException e)
						{
							e.printStackTrace();
							// On an open failure, both fields are cleared so no pending fetch is
							// saved, and the error notice is posted to run after this callback.
							trackInfoTask = null;
							trackInfoItem = null;

							if (handler != null)
							{
								handler.post(new TrackInfoErrorNotifier(
										this,
										audioItem));
							}
						}
					}
					else
					{
						FileTrackInfoTask fileTask = new FileTrackInfoTask(
								trackInfoHandler);
						trackInfoTask = fileTask;
						String fileName =
								audioItem.getUri();
						fileTask.execute(fileName);
					}
				}
			}
			else
			{
				// With no item to describe, a missing-info notice is posted instead.
				if (handler != null)
				{
					handler.post(new MissingTrackInfoNotifier(
							this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The checked submenu items follow the stored modes each time the menu opens; any mode
		// other than SEQUENTIAL checks the shuffle-on item.
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null)
		{
			SubMenu submenu = menuItem.getSubMenu();

			if (submenu != null)
			{
				MenuItem subMenuItem;
				switch (getPlaylistMode())
				{
				case SEQUENTIAL:
					subMenuItem = submenu.findItem(R.id.shuffle_mode_off);
					break;
				default:
					subMenuItem = submenu.findItem(R.id.shuffle_mode_on);
					break;
				}
				if (subMenuItem != null)
				{
					subMenuItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null)
		{
			SubMenu submenu = menuItem.getSubMenu();

			if (submenu != null)
			{
				MenuItem subMenuItem;
				switch (getRepeatMode())
				{
				case OFF:
					subMenuItem = submenu.findItem(R.id.repeat_mode_off);
					break;
				case ONE_TRACK:
					subMenuItem = submenu.findItem(R.id.repeat_mode_single);
					break;
				case ALL_TRACKS:
					subMenuItem = submenu.findItem(R.id.repeat_mode_all);
					break;
				default:
					subMenuItem = submenu.findItem(R.id.repeat_mode_off);
					break;
				}
				if (subMenuItem != null)
				{
					subMenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/*
	 * Activity lifecycle
	 */

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		// LifecycleHelper is told before the superclass handles the back press.
		LifecycleHelper.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Sets up the music controls, the list view and its context menu, restores
	 * saved state and loads or builds the playlist.
	 * 
	 * @param savedInstanceState An Activity's saved instance bundle (if any).
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Builds the controls from a stub, wires every button and indicator to onClick, applies
		// the theme, and restores saved flags. It then gets a playlist in one of three ways: a
		// LOAD request to the playlist manager, a direct build from resource arrays, or, while the
		// manager is already active, waiting on its broadcasts.
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.audio_list);

		// Control buttons
		ViewStub controlsStub = (ViewStub)
				findViewById(R.id.music_controls);
		if (controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
			controlsStub.setInflatedId(-1);
			View controlsView = controlsStub.inflate();
			if (controlsView == null)
			{
				controlsStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		// The prev and next buttons are also routed to onClick.
		ImageButton stopButton = (ImageButton)
				findViewById(R.id.prev);
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}
		ImageButton stopButton2 = (ImageButton)
				findViewById(R.id.next);
		if (stopButton2 != null)
		{
			stopButton2.setOnClickListener(this);
		}

		View indicatorBox;
		indicatorBox = findViewById(R.id.indicator_shuffle_box);
		if (indicatorBox != null)
		{
			indicatorBox.setOnClickListener(this);
		}
		indicatorBox = findViewById(R.id.indicator_repeat_box);
		if (indicatorBox != null)
		{
			indicatorBox.setOnClickListener(this);
		}

		if (themeId == -1)
		{
			themeId = ThemeHelper.getThemeId(this);
		}

		ActionBar actionBar = this.getSupportActionBar();
		if (actionBar != null)
		{
			ThemeHelper.setDisplayHomeAsUp(actionBar, false);
			ThemeHelper.applyTheme(actionBar, themeId);
		}

		// Apply a context menu to the ListView.
		ListView listView = this.getListView();

		this.registerForContextMenu(listView);

		// Locate the background image view if the app layout supports it.
		this.backgroundImage = (ImageView)
				findViewById(R.id.background_image);
		if (this.backgroundImage != null)
		{
			this.backgroundImage.
			setImageResource(
					R.
					drawable.
					audio26663_background_image);
		}

		View dimmingBackground = findViewById(
				R.id.background_frosting);
		if (dimmingBackground != null)
		{
			dimmingBackground.setBackgroundColor(0x7F333333);
		}

		boolean loadPlaylist = false;

		// Restore various flags.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean(
					"ShowingTrackInfo");
			// A restored dialog or a pending info fetch needs the playlist, which later sets the
			// load age limit to 0.
			loadPlaylist = showingTrackInfo;
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable(
					"GettingTrackInfo");
			loadPlaylist = loadPlaylist || (trackInfoItem != null);

			trackInfoTitle = savedInstanceState.getString(
					"TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString(
					"TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString(
					"TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString(
					"TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString(
					"TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString(
					"TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt(
					"TrackInfoScrollY",
					0);

			statusText = savedInstanceState.getString(
					"StatusText");
			// The restored status text is shown straight away, before the service reconnects.
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			refreshPending = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");

			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean(
					"PlaylistIsExpandable");
		}

		boolean usePlaylistManager =
				Audio26663_PlaylistManager.isActive(this);

		if (!usePlaylistManager)
		{

			// When the manager is not running, an expandable list is requested from the stored
			// file, and a plain one is built right here.
			playlistExpandable =
					Playlist.isExpandable(this,
							R.array.Audio26663_track_types,
							R.array.Audio26663_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;
				
				// A stored playlist up to 86,400,000 ms old (24 × 60 × 60 × 1000) is asked for
				// normally; when restoring track info, 0 is passed instead.
				long maxAge = PLAYLIST_MAX_AGE_MILLISEC;
				if (showingTrackInfo || loadPlaylist)
				{
					maxAge = 0;
				}

				Intent intent = new Intent(
						"fr.evdaro.quranmp3.Audio26663.PlaylistManager.action.LOAD",
						null,
						this,
						Audio26663_PlaylistManager.class);
				intent.putExtra(
						"fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME",
						PLAYLIST_FILENAME);
				intent.putExtra(
						"fr.evdaro.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
						maxAge);
				startService(intent);
			}
			else
			{
				// A list that cannot be expanded is built in one step from the resource arrays and
				// shown at once.
				this.playlist =
						new PlaylistBuilder(
								this)
				.setPath(
						"Audio26663/playlist_247539_62321_26663")
						.setTracks(
								this,
								R.array.Audio26663_track_files,
								R.array.Audio26663_track_titles,
								R.array.Audio26663_track_descriptions,
								R.array.Audio26663_track_types)
								.setType(
										PlaylistType.AUTOMATIC)
										.setPlaylistMode(
												getPlaylistMode())
												.setRepeatMode(
														getRepeatMode())
														.setOwner(
																getClass().
																getName())
																.build();

				restoreListAdapter(listView);
			}
		}
		else
		{
			// Check the playlist type only when we're starting out as a
			// fresh instance.
			if (savedInstanceState == null)
			{
				// Both flags are set from the same resource check.
				needRefreshAction =
						this.playlistExpandable =
						Playlist.isExpandable(this,
								R.array.Audio26663_track_types,
								R.array.Audio26663_track_files);
			}

			// Show refresh progress while an expansion is under way.
			if (Audio26663_PlaylistManager.isExpanding(this))
			{
				showRefreshProgress();
			}
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LifecycleHelper.onCreate(this);
		ActivityHelper.init(this);
	}

	@Override
	protected void onUserLeaveHint()
	{
		AudioService service = audioService;
	}

	@Override
	public Object onRetainNonConfigurationInstance()
	{
		// Marks that the activity is being recreated for a configuration change.
		configurationChanging = true;

		return super.onRetainNonConfigurationInstance();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Saves the list scroll and current track whenever the activity leaves the foreground.
		this.savePlaybackPosition();

		LifecycleHelper.flush();
		LifecycleHelper.onPause();

		configurationChanging = false;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);

		// Kept until onResume, which applies it to the list and clears it.
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		if (listState != null)
		{
			// Applied once and then dropped, so later resumes keep the current scroll.
			this.getListView().onRestoreInstanceState(listState);
			listState = null;
		}

		LifecycleHelper.onResume(this);
	}

	/**
	 * Saves the list position, the track info dialog state and the status
	 * flags.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// The track info scroll offset is stored only while the dialog is showing; all other
		// fields are always written, nulls included.
		listState = this.getListView().onSaveInstanceState();
		savedInstanceState.putParcelable("listState", listState);

		if (trackInfoItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo",
					trackInfoItem);
		}

		savedInstanceState.putBoolean("ShowingTrackInfo",
				showingTrackInfo);

		// Save track info.
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				final View scrollView =
						trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null)
				{
					trackInfoScrollY = scrollView.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY",
							trackInfoScrollY);
				}
			}
		}

		savedInstanceState.putString("TrackInfoTitle",
				trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum",
				trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist",
				trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear",
				trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast",
				trackInfoShoutcast);
		savedInstanceState
		.putString("TrackInfoDescription",
				trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady",
				refreshPending);

		savedInstanceState
		.putBoolean("NeedRefreshAction",
				needRefreshAction);

		savedInstanceState
		.putBoolean("PlaylistIsExpandable",
				playlistExpandable);

		savedInstanceState.putString("StatusText",
				statusText);
	}

	@Override
	protected void onStart()
	{
		// Binds to the audio service with a START intent, registers the three receivers, and
		// refreshes the seek bar. Each receiver is created only when its field is null, so a
		// repeated onStart registers nothing twice.
		super.onStart();

		LifecycleHelper.onStart();

		ThemeHelper.updateTheme(this.getSupportActionBar(),
				themeId);

		playerType = PodcastPreferences.getPlayerType(
				this);

		// Connect to the audio service
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;

			Intent intent =
					new Intent("fr.evdaro.quranmp3.audio.action.START");
			// Restricts the intent to this app's package.
			intent.setPackage(getPackageName());
			intent.putExtra(
					"fr.evdaro.quranmp3.extra.PLAYER_TYPE",
					0);
			this.bindService(
					intent,
					audioServiceConnection,
					BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter =
					new IntentFilter(
							"fr.evdaro.quranmp3.broadcast.STATE_CHANGED");
			intentFilter
			.addAction(
					"fr.evdaro.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter
			.addAction(
					"fr.evdaro.quranmp3.broadcast.POSITION_CHANGED");
			intentFilter
			.addAction(
					"fr.evdaro.quranmp3.broadcast.TRACK_CHANGED");
			intentFilter
			.addAction(
					"fr.evdaro.quranmp3.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio26663$AudioServiceReceiver(this);
			if (audioServiceReceiver != null)
			{
				this.registerReceiver(audioServiceReceiver,
						intentFilter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter intentFilter =
					new IntentFilter(
							"fr.evdaro.quranmp3.SetRingtoneService.RINGTONE_SET");
			intentFilter
			.addAction(
					"fr.evdaro.quranmp3.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Audio26663$SetRingtoneReceiver(
					this);
			if (setRingtoneReceiver != null)
			{
				this.registerReceiver(setRingtoneReceiver,
						intentFilter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter intentFilter =
					new IntentFilter(
							"fr.evdaro.quranmp3.Audio26663.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter
			.addAction(
					"fr.evdaro.quranmp3.Audio26663.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter
			.addAction(
					"fr.evdaro.quranmp3.Audio26663.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter
			.addAction(
					"fr.evdaro.quranmp3.Audio26663.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter
			.addAction(
					"fr.evdaro.quranmp3.Audio26663.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Audio26663$PlaylistManagerReceiver(
					this);
			if (playlistManagerReceiver != null)
			{
				this.registerReceiver(playlistManagerReceiver,
						intentFilter);
			}
		}

		// Shows the current playback state at once, without waiting for a broadcast.
		this.updateSeekBar();
	}

	@Override
	protected void onStop()
	{
		// Saves an expandable playlist unless a save is already running, cancels the playlist
		// task, unbinds and unregisters everything set up in onStart, and drops cached views so
		// later calls look them up again.
		super.onStop();

		if (playlistExpandable &&
				!Audio26663_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}

		if (playlistTask != null)
		{
			playlistTask.cancel(true);
			playlistTask = null;
		}

		if (serviceBound)
		{
			this.unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null)
		{
			this.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			this.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			this.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		this.trackTitleView = null;
		this.seekBar = null;

		hideRefreshProgress();

		LifecycleHelper.onStop();
	}

	/**
	 * Cancels any running info fetch and drops references to the service and the background image.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		AudioService service = audioService;

		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;
		audioService = null;

		if (backgroundImage != null)
		{
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	/*
	 * Event handlers
	 */

	@Override
	public void onClick(View view)
	{
		// Play sends the whole playlist and its current index to the service. Previous and next go
		// through the service only when it plays this playlist; otherwise they just move this
		// playlist's current index. The indicator boxes cycle the shuffle and repeat modes.
		if (view != null)
		{
			int id = view.getId();

			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);

					audioService.updatePlaylist();

					Intent intent =
							new Intent(audioService.getPlayAction());

					int playerType = 0;
					// With no playlist, index 0 is sent.
					int trackIndex = playlist != null ?
							playlist.getCurrentIndex() : 0;
					intent.putExtra("fr.evdaro.quranmp3.extra.TRACK_INDEX",
							trackIndex);
					intent.putExtra("fr.evdaro.quranmp3.extra.PLAYER_TYPE",
							playerType);
					this.startService(intent);
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent =
							new Intent(
									audioService
									.getPauseAction());
					this.startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent =
							new Intent(audioService.getStopAction());
					this.startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// When another playlist is playing, the step is local and only redraws the list,
				// with no playback.
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(
							audioService.getPreviousAction());
					this.startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						// Step back manually to the previous item.
						playlist.previous();

						BaseAdapter adapter = (BaseAdapter) this.getListAdapter();

						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(
								this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG)
								.show();
					}
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction());
					this.startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						// Advance manually forward to the next item.
						playlist.next(PlaylistDirection.MANUAL);

						BaseAdapter adapter = (BaseAdapter) this.getListAdapter();

						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(
								this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG)
								.show();
					}
				}
			}

			else if (id == R.id.indicator_shuffle_box)
			{
				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL)
				{
					setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
				}
				else
				{
					setPlaylistMode(PlaylistMode.SEQUENTIAL,
							"Shuffle is off.");
				}

			}
			else if (id == R.id.indicator_repeat_box)
			{
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
				RepeatMode mode = getRepeatMode();
				switch (mode)
				{
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK,
							"Repeating current song."
							);
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS,
							"Repeating all songs.");
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF,
							"Repeat is off.");
					break;
				default:
					break;
				}
			}
		}
	}

}
