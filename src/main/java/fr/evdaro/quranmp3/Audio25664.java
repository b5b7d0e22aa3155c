/*
 * Runs the list screen for a fixed set of audio tracks. It builds or loads a Playlist, shows it
 * through a PlaylistAdapter, and drives AudioService through direct calls and startService intents
 * for play, pause, stop, previous and next. Loading, expanding and saving the playlist go through
 * Audio25664_PlaylistManager. Replies from that manager, and broadcasts from AudioService and
 * SetRingtoneService, reach three receivers that are registered in onStart and removed in onStop.
 * Shuffle and repeat modes are kept in named shared preferences, while the list position and
 * playback state go to the activity's own preferences on each pause.
 */
package fr.evdaro.quranmp3;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.Drawable;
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
 * Displays a list of tracks that can be played on the device.
 * 
 */
public class Audio25664 extends SherlockListActivity implements View.OnClickListener
{
	/**
	 * Dialog ids given to showDialog and switched on in onCreateDialog and onPrepareDialog:
	 * ASYNC_TASK_DIALOG is the indeterminate progress shown while track info is fetched, and
	 * TRACKINFO_DIALOG displays the fetched fields.
	 */
	private static final int DEFAULT_DIALOG = 0;
	private static final int TRACKINFO_DIALOG = 2;
	private static final int ASYNC_TASK_DIALOG = 3;

	private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";

	/**
	 * Bundle keys for playlistExpandable, progressShowing and needRefreshAction;
	 * onSaveInstanceState writes them and onCreate reads them back.
	 */
	private static final String READY_TO_SHOW_ACTION = "PlaylistIsExpandable";
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";

	/**
	 * The shared preferences file that holds the shuffle and repeat modes. The list position and
	 * playback state are stored separately, in the file returned by getPreferences.
	 */
	private static final String PREFERENCES_NAME = "fr.evdaro.quranmp3.AudioActivity";

	/**
	 * Cache name given to PlaylistBuilder, while PLAYLIST_FILENAME names the file that the
	 * playlist manager loads from and saves to.
	 */
	private static final String PLAYLIST_CACHE_NAME = "Audio25664/playlist_247539_62321_25664";

	private static final String PLAYLIST_FILENAME = "Audio25664_playlist.json";

	/**
	 * The first two keys live in PREFERENCES_NAME. The other four are written by
	 * savePlaybackPosition into the activity's getPreferences file, and restoreListState reads the
	 * list index and top back from there.
	 */
	private static final String P_REPEAT_MODE = "REPEAT_MODE";
	private static final String P_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String P_SAVED_LIST_INDEX = "listIndex";
	private static final String P_SAVED_LIST_TOP = "listTop";
	private static final String P_PLAYER_STATE = "playerState";
	private static final String P_TRACK_INDEX = "currentTrack";

	/**
	 * A value of -1 means not yet resolved: onCreate fills it from ActionBarHelper.getThemeId, and
	 * it then styles the action bar and supplies the default share title.
	 */
	int themeId = -1;

	/**
	 * These flags gate both the context-menu entries added in onCreateContextMenu and their
	 * handling in onContextItemSelected; shareMenuEnabled separately controls the Share item of
	 * the options menu.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	private Audio25664_PendingTask pendingTask;

    private PlayerType playerType = PlayerType.STREAM;

	/**
	 * progressShowing records a progress action still to be shown once the refresh item exists.
	 * needRefreshAction decides whether the refresh item stays in the menu. playlistExpandable is
	 * true when the track resources contain expandable tracks.
	 */
	private boolean progressShowing;
	private boolean needRefreshAction;
	/**
	 * This flag and the trackInfo fields below survive recreation through the instance bundle, and
	 * onPrepareDialog uses them to fill TRACKINFO_DIALOG.
	 */
	boolean showingTrackInfo;
	private boolean playlistExpandable;

	/**
	 * The playlist on screen. The playlist manager receiver replaces it wholesale, and
	 * isPlayingPlaylist compares it with the service's playlist.
	 */
	Playlist playlist;
	TrackListLoader trackListLoader;
	/**
	 * Added to a list-row position to get the playlist index in click and context-menu handling;
	 * with an offset of 0, row 4 maps to index 4.
	 */
	private int listOffset;

	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * The item whose info is being fetched. It is saved under GettingTrackInfo, and a non-null
	 * value on recreation makes onCreate request the stored playlist with a max age of 0.
	 */
	AudioItem trackInfoItem;
	private View trackInfoView;
	TrackInfoTask infoTask;

	/**
	 * Either service reference may be null. Callers test for null first, or rely on
	 * isPlayingPlaylist, which is only true when audioService is non-null.
	 */
	boolean cacheReady;
	AudioCacheService audioCacheService;
	AudioService audioService;

	/**
	 * bindRequested stops onStart or playTrack from calling bindService again while a bind is
	 * already pending, and onStop clears both flags after it unbinds.
	 */
	boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * A single Toast is reused by showToast, so repeated mode changes replace the text on screen
	 * instead of queuing new toasts.
	 */
	private Toast toast = null;
	/**
	 * ListView state captured when the activity saves or restores its instance state; onResume
	 * applies it once and then clears it.
	 */
	private Parcelable listState;

	private boolean configChanging;
	boolean preferencesLoaded = false;

	/**
	 * The refresh menu item, or null before the menu is built or when the item was removed;
	 * showProgressAction and hideProgressAction swap its action view.
	 */
	private MenuItem refreshItem;

	private Audio25664$AudioServiceReceiver audioServiceReceiver;

	private Audio25664$PlaylistManagerReceiver playlistReceiver;
	private Audio25664$SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Status text saved and restored across configuration changes.
	 */
	String statusText;

	/**
	 * Handler bound to the thread that created the activity; onPrepareDialog posts its track-info
	 * error and no-track runnables through it.
	 */
	private final Handler handler = new Handler();
	private ServiceConnection audioConnection = new Audio25664_AudioConnection(this);

	private ServiceConnection cacheConnection = new Audio25664_CacheConnection(this);

	/**
	 * These views are found lazily with findViewById and cached. onStop clears trackTitleView and
	 * seekBar, and playTrack clears trackTitleView, so they are looked up again on next use.
	 */
	private TextView trackTitleView;
	private ImageView backgroundImage;

	SeekBar seekBar;

	TextView currentTimeView;
	private TextView totalTimeView;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000. onCreate sends it as the maximum
	 * age when it asks the manager to load the saved playlist.
	 */
	private static final long ONE_DAY = 24L * 60L * 60L * 1000L;

	/**
	 * The service receiver starts and stops seekHelper on state changes, while updateSeekBar posts
	 * progressRunnable on the seek bar one second later whenever the service is playing.
	 */
	ProgressTicker seekHelper = new ProgressTicker(new Audio25664_TickCallback(this));
	Runnable progressRunnable = new Audio25664_ProgressRunnable(this);

	/**
	 * Builds share text for one item. With a title, the non-empty album, artist and year are added
	 * in parentheses, joined by ", " in that order, and streaming items get their URI appended
	 * after a space. For example, title T, album A, year Y and no artist give "<listening_to> T
	 * (A, Y)". Without a title the text is "<listening_to> <uri>". The result is "" for a null
	 * item or when both title and URI are empty.
	 */
	private String describeTrack(final AudioItem item)
	{
		String description = "";

		if (item != null)
		{
			String listeningTo = this.getString(R.string.listening_to);
			String title = item.getTitle();

			if ((title != null) && (title.length() > 0))
			{
				description = listeningTo + " " + title;

				String album = item.getAlbum();
				String artist = item.getArtist();
				String year = item.getYear();

				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));

				if (hasAlbum || hasArtist || hasYear)
				{
					description += " (";

					// Each branch writes its first non-empty part with no leading comma, so an
					// artist and year alone give "(R, Y)".
					if (hasAlbum)
					{
						description += album;

						if (hasArtist)
						{
							description += ", " + artist;
						}

						if (hasYear)
						{
							description += ", " + year;
						}
					}
					else if (hasArtist)
					{
						description += artist;

						if (hasYear)
						{
							description += ", " + year;
						}
					}
					else if (hasYear)
					{
						description += year;
					}

					description += ")";
				}

				if (item.isStreaming())
				{
					if (description.length() > 0)
					{
						description += " ";
					}

					description += item.getUri();
				}
			}
			else
			{
				String title1 = item.getUri();

				if ((title1 != null) && (title1.length() > 0))
				{
					description = listeningTo + " " + item.getUri();
				}
			}

		}

		return description;
	}

	/**
	 * Sends the item at position to SetRingtoneService, together with the playlist folder and the
	 * RingtoneManager type. External storage must be mounted, a playlist must exist, the item must
	 * exist and it must not be a live stream; each failure shows a long toast instead.
	 * getRingtoneLabel names the type in these messages and throws for any other type.
	 */
	private void setAsRingtone(final int position, final int type)
	{
		// Ensure we can actually write to external storage.

		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			// Make sure we have a playlist.

			Playlist currentPlaylist = playlist;

			if (currentPlaylist != null)
			{
				AudioItem item;

				// An out-of-range position is treated as a null item and reported with the
				// could-not-get-item toast rather than being passed to getItem.
				if (currentPlaylist.isValidIndex(position))
				{
					item = currentPlaylist.getItem(position);
				}
				else
				{
					item = null;
				}

				// Make sure we have an item.

				if (item != null)
				{
					// Live streams can't be set as a ringtone.

					if (item.getSource().isLive())
					{
						String message = this.getString(fr.evdaro.quranmp3.R.string.unable_to_set_live_stream,
								this.getRingtoneLabel(type));

						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);

						intent.putExtra("fr.evdaro.quranmp3.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("fr.evdaro.quranmp3.SetRingtoneService.AUDIO_FOLDER",
								currentPlaylist.getFolder());
						intent.putExtra("fr.evdaro.quranmp3.SetRingtoneService.RINGTONE_TYPE", type);

						this.startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, fr.evdaro.quranmp3.R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, fr.evdaro.quranmp3.R.string.error_no_attached_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String message = this.getString(fr.evdaro.quranmp3.R.string.unable_to_set_no_external_storage,
					this.getRingtoneLabel(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Creates the PlaylistAdapter on the first call; on later calls it points the existing adapter
	 * at the current playlist. It then scrolls to the row and pixel offset saved by
	 * savePlaybackPosition, both defaulting to 0, which is the top of the list. A null listView
	 * skips everything.
	 */
	void restoreListState(final ListView listView)
	{
		if (listView != null)
		{
			if (this.getListAdapter() == null)
			{
				this.setListAdapter(new PlaylistAdapter(this, playlist,
						fr.evdaro.quranmp3.R.layout.audio_list_row_audio25664));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter) this.getListAdapter();

				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}

			// Restore the saved list position.

			SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);

			if (prefs != null)
			{
				int listIndex = prefs.getInt(Audio25664.P_SAVED_LIST_INDEX, 0);
				int listTop = prefs.getInt(Audio25664.P_SAVED_LIST_TOP, 0);

				this.getListView().setSelectionFromTop(listIndex, listTop);
			}
		}
	}

	/**
	 * Carries the current track of the service's playlist over to the specified playlist and hands it to the
	 * service.
	 * 
	 * @param newPlaylist
	 *            - The playlist to hand to the service.
	 */
	final void updateTrack(final Playlist newPlaylist)
	{
		// Nothing happens unless the service is bound and newPlaylist is non-null. When the
		// service has no playlist, newPlaylist is handed over unchanged.
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				Playlist.prepareForUpdate();

				// When the service playlist equals the one on screen, newPlaylist's current index
				// is left alone and only the player state is copied onto it.
				if (!servicePlaylist.isEqualTo(playlist))
				{
					// When the service holds a different list from newPlaylist, the method returns
					// without handing newPlaylist to the service.
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}

					// The service's own index is used only while it still points at the item the
					// service is playing. Otherwise the playing item is looked up in newPlaylist,
					// first as an item and then by URI; an item whose object differs but whose URI
					// matches is still found.
					int index = servicePlaylist.getCurrentIndex();

					if ((index == -1)
							|| (!AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())))
					{
						AudioItem item = audioService.getCurrentItem();

						if (item != null)
						{
							index = newPlaylist.indexOf(item);

							if (index == -1)
							{
								index = newPlaylist.indexOfUri(item.getUri());
							}
						}
						else
						{
							index = -1;
						}
					}

					// An index of -1, meaning the item was not found, leaves newPlaylist's current
					// index unchanged.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}

				newPlaylist.setState(audioService.getPlayerState());
			}

			// reset follows setPlaylist here, as in the other hand-overs in this class.
			audioService.setPlaylist(newPlaylist);
			audioService.reset();
		}
	}

	/**
	 * Updates the indicator that displays the current shuffle mode.
	 * 
	 * @param mode
	 *            - The current shuffle mode.
	 */
	void updateShuffleIcon(final PlaylistMode mode)
	{
		// A layout without the shuffle indicator skips the update; modes other than SHUFFLE show
		// the off icon.
		ImageView imageView = (ImageView) this.findViewById(fr.evdaro.quranmp3.R.id.indicator_shuffle);

		if (imageView != null)
		{
			switch (mode)
			{
			case SEQUENTIAL:
			{
				Drawable icon = this.getResources().getDrawable(fr.evdaro.quranmp3.R.drawable.ic_indicator_shuffle_off);
				imageView.setImageDrawable(icon);
				break;
			}
			case SHUFFLE:
			{
				Drawable icon = this.getResources().getDrawable(fr.evdaro.quranmp3.R.drawable.ic_indicator_shuffle_on);
				imageView.setImageDrawable(icon);
				break;
			}
			default:
			{
				Drawable icon = this.getResources().getDrawable(fr.evdaro.quranmp3.R.drawable.ic_indicator_shuffle_off);
				imageView.setImageDrawable(icon);
				break;
			}
			}
		}
	}

	/**
	 * Sets and saves the specified shuffle mode to preferences and optionally displays a message indicating the shuffle
	 * mode change.
	 * 
	 * @param mode
	 *            - The shuffle mode to use.
	 * 
	 * @param updateMessage
	 *            - Optional message to show; if left null, no message is shown.
	 */
	private void setShuffleMode(final PlaylistMode mode, final String updateMessage)
	{
		// Apply the mode to this activity's playlist, shuffling it if needed.

		Playlist currentPlaylist = playlist;

		// The on-screen playlist is shuffled every time SHUFFLE is chosen. The service's copy is
		// reshuffled only when there is no on-screen playlist, or when servicePlaylist.matches
		// reports false for it.
		if (currentPlaylist != null)
		{
			currentPlaylist.setShuffleMode(mode);

			if (mode == PlaylistMode.SHUFFLE)
			{
				currentPlaylist.shuffle();
			}
		}

		Playlist servicePlaylist;

		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		else
		{
			servicePlaylist = null;
		}

		if (servicePlaylist != null)
		{
			servicePlaylist.setShuffleMode(mode);

			if (mode == PlaylistMode.SHUFFLE)
			{
				if ((currentPlaylist == null) || (!servicePlaylist.matches(currentPlaylist)))
				{
					servicePlaylist.shuffle();
				}
			}
		}

		// Update the indicator.
		this.updateShuffleIcon(mode);

		// Save the new setting.
		SharedPreferences prefs = this.getSharedPreferences(Audio25664.PREFERENCES_NAME, Context.MODE_PRIVATE);

		// The mode is stored by enum name, which getShuffleMode later parses with valueOf; commit
		// writes the change synchronously before returning.
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString(Audio25664.P_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}

		if ((updateMessage != null) && (updateMessage.length() > 0))
		{
			this.showToast(updateMessage);
		}
	}

	/**
	 * Updates the indicator that displays the current repeat mode.
	 * 
	 * @param mode
	 *            - The current repeat mode.
	 */
	void updateRepeatIcon(final RepeatMode mode)
	{
		ImageView imageView = (ImageView) this.findViewById(fr.evdaro.quranmp3.R.id.indicator_repeat);

		if (imageView != null)
		{
			switch (mode)
			{
			case OFF:
			{
				Drawable icon = this.getResources().getDrawable(fr.evdaro.quranmp3.R.drawable.ic_indicator_repeat_off);

				imageView.setImageDrawable(icon);
				break;
			}
			case ONE_TRACK:
			{
				Drawable icon = this.getResources().getDrawable(fr.evdaro.quranmp3.R.drawable.ic_indicator_repeat_one);
				imageView.setImageDrawable(icon);
				break;
			}
			case ALL_TRACKS:
			{
				Drawable icon = this.getResources().getDrawable(fr.evdaro.quranmp3.R.drawable.ic_indicator_repeat_all);

				imageView.setImageDrawable(icon);
				break;
			}
			default:
			{
				Drawable icon = this.getResources().getDrawable(fr.evdaro.quranmp3.R.drawable.ic_indicator_repeat_off);
				imageView.setImageDrawable(icon);
				break;
			}
			}
		}
	}

	/**
	 * Sets and saves the specified repeat mode to preferences and optionally displays a message indicating the repeat
	 * mode change.
	 * 
	 * @param mode
	 *            - The repeat mode to use.
	 * 
	 * @param updateMessage
	 *            - Optional message to show; if left null, no message is shown.
	 */
	private void setRepeatMode(final RepeatMode mode, final String updateMessage)
	{
		// The repeat mode is set on the service and on the on-screen playlist, then stored under
		// P_REPEAT_MODE so that getRepeatMode returns it from then on.
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.setRepeatMode(mode);
		}

		// Update the indicator.
		this.updateRepeatIcon(mode);

		// Save the new setting.
		SharedPreferences prefs = this.getSharedPreferences(Audio25664.PREFERENCES_NAME, Context.MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString(Audio25664.P_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if ((updateMessage != null) && (updateMessage.length() > 0))
		{
			this.showToast(updateMessage);
		}
	}

	private void showToast(final String message)
	{
		// Null or empty messages are ignored, so callers can pass null to change a mode silently.
		if ((message != null) && (message.length() > 0))
		{
			if (this.toast == null)
			{
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (this.toast != null)
			{
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	void updatePlayPauseButtons(final boolean isPlaying)
	{
		// Pause is shown and play hidden only when isPlaying is true and the service is playing
		// this activity's playlist. In every other case play is shown, including when another
		// playlist is playing in the service.
		boolean show = isPlaying && this.isPlayingPlaylist();

		// Show or hide the buttons as appropriate.

		if (playButton == null)
		{
			playButton = (ImageButton) this.findViewById(fr.evdaro.quranmp3.R.id.play);
		}

		if (playButton != null)
		{
			if (show)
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
			pauseButton = (ImageButton) this.findViewById(fr.evdaro.quranmp3.R.id.pause);
		}

		if (pauseButton != null)
		{
			if (show)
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
	 * Checks whether the specified URI has a cached file.
	 * 
	 * @param uri
	 *            - The URI to check.
	 * 
	 * @return True if the cached file exists; False otherwise.
	 */
	final boolean isCached(final String uri)
	{
		// Returns false when the cache service is not bound or the URI is null or empty; otherwise
		// it checks whether the file at the path the cache service gives for that URI exists.
		return (audioCacheService != null) && (uri != null) && (uri.length() > 0)
				&& new File(audioCacheService.getCachedPath(uri)).exists();
	}

	/**
	 * Marks index as current, hands the playlist to the service, and starts its play action with
	 * TRACK_INDEX after switching autoplay off. Before the service is bound, only the index
	 * changes.
	 */
	private void playTrack(final int index)
	{
		// Save the playlist position.

		Playlist currentPlaylist = playlist;

		if (currentPlaylist != null)
		{
			currentPlaylist.setCurrentIndex(index);
		}

		// Play the track.

		AudioItem item = (AudioItem) this.getListAdapter().getItem(index);

		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.reset();
				audioService.setAutoplay(false);

				final Intent intent = new Intent(audioService.getPlayAction());
				intent.putExtra("fr.evdaro.quranmp3.extra.TRACK_INDEX", index);

				this.startService(intent);
				// Clearing the cached title view makes the next updateSeekBar call setTrackTitle
				// again with the service's title.
				trackTitleView = null;

				// When not yet bound, it binds with the same play intent; once bound it refreshes
				// the seek bar straight away.
				if (!serviceBound)
				{
					bindRequested = true;

					this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updateSeekBar();
				}
			}
		}
	}

	private void setTotalTime(final String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) this.findViewById(fr.evdaro.quranmp3.R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	private String getRingtoneLabel(final int type)
	{
		String label;

		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE:
		{
			label = this.getString(fr.evdaro.quranmp3.R.string.ringtone);
			break;
		}
		case RingtoneManager.TYPE_NOTIFICATION:
		{
			label = this.getString(fr.evdaro.quranmp3.R.string.notification_sound);
			break;
		}
		case RingtoneManager.TYPE_ALARM:
		{
			label = this.getString(fr.evdaro.quranmp3.R.string.alarm_sound);
			break;
		}
		default:
		{
			// Only the ringtone, notification and alarm types used by the context menu are
			// accepted.
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		}

		return label;
	}

	void setCurrentTime(final String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) this.findViewById(fr.evdaro.quranmp3.R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	/**
	 * Sets the specified track title to be displayed by the activity.
	 * 
	 * @param text
	 *            - The track title to use.
	 */
	final void setTrackTitle(final String text)
	{
		// statusText mirrors the displayed title, so onSaveInstanceState can store it and the
		// service receiver can compare it with the no_track string.
		statusText = text;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView) this.findViewById(fr.evdaro.quranmp3.R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	/**
	 * Sends an intent to the playlist manager telling it to expand the playlist.
	 */
	final void expandPlaylist()
	{
		// Create the intent that the playlist manager will respond to.

		Intent intent = new Intent("fr.evdaro.quranmp3.Audio25664.PlaylistManager.action.EXPAND", null, this,
				fr.evdaro.quranmp3.Audio25664_PlaylistManager.class);

		// Builds an empty playlist carrying the cache name, AUTOMATIC expand mode and the stored
		// modes, and sends it together with the four track resource array ids. The manager answers
		// with PLAYLIST_EXPANDED or an ERROR broadcast, and the receiver hides the progress shown
		// here. If build returns null, a toast is shown and the current list is redisplayed.
		Playlist newPlaylist = new PlaylistBuilder(this).setCacheName(Audio25664.PLAYLIST_CACHE_NAME).setExpandMode(
				ExpandMode.AUTOMATIC).setShuffleMode(this.getShuffleMode())
				.setRepeatMode(this.getRepeatMode()).setOwner(this.getClass().getName()).build();

		if (newPlaylist != null)
		{
			intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST", newPlaylist);

			// Pass the resources the playlist is built from.

			intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio25664_track_files);
			intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Audio25664_track_titles);
			intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio25664_track_descriptions);
			intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Audio25664_track_types);

			intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", Audio25664.PLAYLIST_FILENAME);

			intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

			this.startService(intent);
			this.showProgressAction();
		}
		else
		{
			Toast.makeText(this, "Unable to expand playlist.", Toast.LENGTH_LONG).show();
			this.restoreListState(this.getListView());
		}
	}

	/**
	 * Reads the mode by enum name from preferences, defaulting to OFF when nothing is stored;
	 * valueOf throws IllegalArgumentException if the stored string names no constant. The fallback
	 * to the playlist, then the service, then OFF is used only when prefs is null.
	 */
	final RepeatMode getRepeatMode()
	{
		RepeatMode mode = null;
		SharedPreferences prefs = this.getSharedPreferences(Audio25664.PREFERENCES_NAME, Context.MODE_PRIVATE);

		if (prefs != null)
		{
			mode = RepeatMode.valueOf(prefs.getString(Audio25664.P_REPEAT_MODE, RepeatMode.OFF.name()));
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
	 * Same scheme as getRepeatMode, with SEQUENTIAL as the default when nothing is stored.
	 */
	final PlaylistMode getShuffleMode()
	{
		PlaylistMode mode = null;
		SharedPreferences prefs = this.getSharedPreferences(Audio25664.PREFERENCES_NAME, Context.MODE_PRIVATE);

		if (prefs != null)
		{
			mode = PlaylistMode.valueOf(prefs.getString(Audio25664.P_PLAYLIST_MODE,
					PlaylistMode.SEQUENTIAL.name()));
		}

		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.getShuffleMode();
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = PlaylistMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	private void savePlaybackPosition()
	{
		// Records the first visible row and the top pixel offset of its view; the offset is
		// negative when the row is partly scrolled off. For example, row 5 scrolled 20 px up
		// stores 5 and -20, and an empty list stores 0 and 0.
		int index = this.getListView().getFirstVisiblePosition();
		View topView = this.getListView().getChildAt(0);
		int top = topView == null ? 0 : topView.getTop();

		// Save the list position and playlist state.

		SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putInt(Audio25664.P_SAVED_LIST_INDEX, index);
				editor.putInt(Audio25664.P_SAVED_LIST_TOP, top);

				// The player state name and current index are written only when a playlist exists,
				// so earlier values remain otherwise.
				if (playlist != null)
				{
					editor.putString(Audio25664.P_PLAYER_STATE, this.playlist.getState().name());
					editor.putInt(Audio25664.P_TRACK_INDEX, this.playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	final boolean isPlayingPlaylist()
	{
		// True only when the service is bound, a playlist exists and isSameAs matches it to the
		// service's playlist; the receivers and the prev/next buttons use this to tell whether
		// this screen owns playback.
		return (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
	}

	private Intent buildShareIntent()
	{
		// The share text comes from the first source that yields something. First is the service's
		// current title (skipped when empty or equal to no_track), plus the URI for streams. Next
		// is describeTrack of the shown playlist's current item. Last is "<listening_to> <default
		// title>".
		String text = "";

		if ((audioService != null) && (audioService.hasTrack()))
		{
			String title = audioService.getTrackTitle();

			if ((title != null) && (title.length() > 0) && (!title.equals(this.getString(R.string.no_track))))
			{
				text = this.getString(fr.evdaro.quranmp3.R.string.listening_to) + " " + title;
			}

			AudioItem item = audioService.getCurrentItem();

			if ((item != null) && (item.isStreaming()))
			{
				if (text.length() > 0)
				{
					text += " ";
				}

				text += item.getUri();
			}
		}
		else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
		{
			text = this.describeTrack(playlist.getCurrentItem());
		}

		if (text.length() == 0)
		{
			// Fall back to a generic share text.

			String title = ActionBarHelper.getDefaultTitle(this, this.themeId);
			text = this.getString(fr.evdaro.quranmp3.R.string.listening_to) + " " + title;
		}

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);

		return intent;
	}

	private void showProgressAction()
	{
		// When the refresh item exists, its action view becomes an indeterminate progress and the
		// pending flag is cleared. Without the item, progressShowing is set, so
		// onCreateOptionsMenu calls this method again once the item exists.
		if (refreshItem != null)
		{
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressShowing = false;
		}
		else
		{
			progressShowing = true;
		}
	}

	final void hideProgressAction()
	{
		if (refreshItem != null)
		{
			refreshItem.setActionView(null);
		}

		// The flag is cleared even without a menu item, so a pending progress is never shown after
		// the work has ended.
		progressShowing = false;
	}

	final void updateSeekBar()
	{
		// The seek bar is looked up on every call rather than cached, because onStop clears the
		// field.
		seekBar = (SeekBar) this.findViewById(fr.evdaro.quranmp3.R.id.seekbar);

		if (seekBar != null)
		{
			// The seek bar is enabled only while the service plays this playlist; otherwise it is
			// disabled and its progress left as it was.
			if ((audioService != null) && (this.isPlayingPlaylist()))
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					// The maximum is the track duration. A position or duration of -1 is shown as
					// 0:00, and real values are formatted by TimeFormatter.
					seekBar.setMax(audioService.getDuration());

					if (trackTitleView == null)
					{
						this.setTrackTitle(audioService.getTrackTitle());
					}

					int position = audioService.getPosition();

					if (position != -1)
					{
						seekBar.setProgress(position);
						this.setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						this.setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();

					if (duration != -1)
					{
						this.setTotalTime(TimeFormatter.format(duration));
					}
					else
					{
						this.setTotalTime("0:00");
					}

					if (audioService.isPlaying())
					{
						// progressRunnable is posted once, to run one second later on the seek
						// bar's message queue, and only while the service reports that it is
						// playing.
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// A new listener replaces the previous one on every call.
				seekBar.setOnSeekBarChangeListener(new Audio25664_SeekBarListener(this));

				this.updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	final void savePlaylist()
	{
		// Asks the playlist manager to write the current playlist to PLAYLIST_FILENAME; the
		// manager's reply is PLAYLIST_SAVED.
		Intent intent = new Intent("fr.evdaro.quranmp3.Audio25664.PlaylistManager.action.SAVE", null, this,
				fr.evdaro.quranmp3.Audio25664_PlaylistManager.class);
		intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", Audio25664.PLAYLIST_FILENAME);
		intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST", playlist);
		this.startService(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		// LifecycleHelper is told before super runs, because super's default handling finishes the
		// activity.
		LifecycleHelper.backPressed(this);

		super.onBackPressed();
	}

	@Override
	public void onClick(final View view)
	{
		if (view != null)
		{
			int id = view.getId();

			if (id == R.id.play)
			{
				// Play hands this playlist to the service and starts at its current index, or at 0
				// when there is no playlist. Pause and stop only send the service's action. All
				// three do nothing while the service is unbound.
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.reset();

					final Intent intent = new Intent(audioService.getPlayAction());
					intent.putExtra("fr.evdaro.quranmp3.extra.TRACK_INDEX", playlist != null ? playlist
							.getCurrentIndex() : 0);
					intent.putExtra("fr.evdaro.quranmp3.extra.PLAYER_TYPE", 0);
					this.startService(intent);
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					this.startService(new Intent(audioService.getPauseAction()));
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					this.startService(new Intent(audioService.getStopAction()));
				}
			}
			else if (id == R.id.prev)
			{
				// When the service plays this playlist, the service moves to the previous or next
				// track. Otherwise only the on-screen playlist's current index moves and the rows
				// are redrawn, with no playback.
				if (this.isPlayingPlaylist())
				{
					this.startService(new Intent(audioService.getPrevAction()));
				}
				else
				{
					Playlist currentPlaylist = playlist;

					if (currentPlaylist != null)
					{
						currentPlaylist.moveToPrevious();

						BaseAdapter adapter = (BaseAdapter) this.getListAdapter();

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
			}
			else if (id == R.id.next)
			{
				if (this.isPlayingPlaylist())
				{
					this.startService(new Intent(audioService.getNextAction()));
				}
				else
				{
					Playlist currentPlaylist = playlist;

					if (currentPlaylist != null)
					{
						currentPlaylist.advance(AdvanceMode.MANUAL);

						BaseAdapter adapter = (BaseAdapter) this.getListAdapter();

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
			}
			else if (id == R.id.indicator_shuffle_box)
			{
				PlaylistMode mode = this.getShuffleMode();

				// The shuffle box toggles between SEQUENTIAL and SHUFFLE. The repeat box below
				// cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, and each change
				// shows a toast.
				if (mode == PlaylistMode.SEQUENTIAL)
				{
					this.setShuffleMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
				}
				else
				{
					this.setShuffleMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
				}
			}
			else if (id == R.id.indicator_repeat_box)
			{
				RepeatMode mode = this.getRepeatMode();

				switch (mode)
				{
				case OFF:
				{
					this.setRepeatMode(RepeatMode.ONE_TRACK, "Repeating current song.");
					break;
				}
				case ONE_TRACK:
				{
					this.setRepeatMode(RepeatMode.ALL_TRACKS, "Repeating all songs.");
					break;
				}
				case ALL_TRACKS:
				{
					this.setRepeatMode(RepeatMode.OFF, "Repeat is off.");
					break;
				}
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final android.view.MenuItem item)
	{
		boolean handled = false;
		// The item id holds the list row position, because onCreateContextMenu passes
		// info.position as the id, and the group id selects the action. An id of -1 or an unknown
		// group goes to super; the known groups return true.
		int index = item.getItemId();

		if (index != -1)
		{
			// Adjust the index.
			index += listOffset;

			switch (item.getGroupId())
			{
			case 1:
			{
				if (ringtoneEnabled)
				{
					this.setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}
			case 2:
			{
				if (notificationEnabled)
				{
					this.setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}
			case 3:
			{
				if (alarmEnabled)
				{
					this.setAsRingtone(index, RingtoneManager.TYPE_ALARM);
				}

				break;
			}
			case 4:
			{
				if (shareEnabled)
				{
					Intent intent = null;
					Playlist currentPlaylist = playlist;

					if (currentPlaylist != null)
					{
						AudioItem audioItem = currentPlaylist.getItem(index);

						if (audioItem != null)
						{
							String text = this.describeTrack(audioItem);

							if (text.length() == 0)
							{
								// Fall back to a generic share text.

								String title = ActionBarHelper.getDefaultTitle(this, this.themeId);
								text = this.getString(fr.evdaro.quranmp3.R.string.listening_to) + " " + title;
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
									.show();
						}
					}
					else
					{
						Toast.makeText(this, fr.evdaro.quranmp3.R.string.error_no_attached_playlist,
								Toast.LENGTH_LONG).show();
					}

					if (intent != null)
					{
						this.startActivity(intent);
					}

					break;
				}

				break;
			}
			case 6:
			{
				// Show the track info progress dialog; the track info task is started when it is prepared.

				Playlist currentPlaylist = playlist;

				if (currentPlaylist != null)
				{
					AudioItem audioItem = currentPlaylist.getItem(index);

					if (audioItem != null)
					{
						audioItem.getSource().isLive();
						trackInfoItem = audioItem;
						this.showDialog(Audio25664.ASYNC_TASK_DIALOG);
					}
				}
				break;
			}
			case 11:
			{
				Playlist currentPlaylist = playlist;

				if (currentPlaylist != null)
				{
					AudioItem audioItem = currentPlaylist.getItem(index);

					if (audioItem != null)
					{
						// Only downloadable, non-live items are fetched. When the cache service is
						// bound it is called directly; otherwise a DOWNLOAD intent limited to this
						// package is sent. AUTOPLAY is true for group 11 and false for group 12.
						if (audioItem.isDownloadable())
						{
							if (!audioItem.getSource().isLive())
							{
								// Download and play.

								if (audioCacheService != null)
								{
									audioCacheService.download(audioItem.getUri(), false, true);
								}
								else
								{
									Intent intent = new Intent("fr.evdaro.quranmp3.AudioCache.action.DOWNLOAD");
									intent.setPackage(getPackageName());
									intent.putExtra("fr.evdaro.quranmp3.extra.FROM_URI", audioItem.getUri());
									intent.putExtra("fr.evdaro.quranmp3.extra.AUTOPLAY", true);

									this.startService(intent);
								}
							}
						}
					}
				}

				break;
			}
			case 12:
			{
				// Download and don't play.

				Playlist currentPlaylist = playlist;

				if (currentPlaylist != null)
				{
					AudioItem audioItem = currentPlaylist.getItem(index);

					if (audioItem != null)
					{
						if (audioItem.isDownloadable())
						{
							if (!audioItem.getSource().isLive())
							{
								if (audioCacheService != null)
								{
									audioCacheService.download(audioItem.getUri(), false, false);
								}
								else
								{
									Intent intent = new Intent("fr.evdaro.quranmp3.AudioCache.action.DOWNLOAD");
									intent.setPackage(getPackageName());
									intent.putExtra("fr.evdaro.quranmp3.extra.FROM_URI", audioItem.getUri());
									intent.putExtra("fr.evdaro.quranmp3.extra.AUTOPLAY", false);

									this.startService(intent);
								}
							}
						}
					}
				}

				break;
			}
			case 13:
			{
				// Stop downloading.

				Playlist currentPlaylist = playlist;

				// Cancelling a download needs the bound cache service; without it nothing happens.
				if ((currentPlaylist != null) && (audioCacheService != null))
				{
					AudioItem audioItem = currentPlaylist.getItem(index);

					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.getUri());
					}
				}

				break;
			}
			case 14:
			{
				this.playTrack(index);
				break;
			}
			case 15:
			{
				this.playTrack(index);
				break;
			}
			case 16:
			{
				// Pause.

				if ((audioService != null) && (playlist != null))
				{
					Playlist audioPlaylist = audioService.getPlaylist();

					// Pause and stop act only when the chosen row is the current track of the
					// playlist the service is playing.
					if ((playlist.isSameAs(audioPlaylist)) && (playlist.isCurrent(index)))
					{
						audioService.reset();
						audioService.setAutoplay(false);
						this.startService(new Intent(audioService.getPauseAction()));
					}
				}

				break;
			}
			case 17:
			{
				// Stop.

				if ((audioService != null) && (playlist != null))
				{
					Playlist audioPlaylist = audioService.getPlaylist();

					if ((playlist.isSameAs(audioPlaylist)) && (playlist.isCurrent(index)))
					{
						audioService.reset();
						audioService.setAutoplay(false);
						this.startService(new Intent(audioService.getStopAction()));
					}
				}

				break;
			}
			case 18:
			{
				// Enqueue.

				boolean dataChanged = false;

				if ((audioService != null) && (playlist != null))
				{
					Playlist servicePlaylist = audioService.getPlaylist();

					// Enqueueing the current track first rewinds the service to 0. Any other track
					// is enqueued directly. Both paths need the cache service, and the rows are
					// redrawn only when something was enqueued.
					if ((playlist.isSameAs(servicePlaylist)) && (playlist.isCurrent(index)))
					{
						audioService.reset();
						audioService.setAutoplay(false);
						audioService.seekTo(0);

						if (audioCacheService != null)
						{
							String uri = playlist.getUriAt(index);
							audioCacheService.enqueue(uri, 0);

							dataChanged = true;
						}
					}
					else if (audioCacheService != null)
					{
						String uri = playlist.getUriAt(index);
						audioCacheService.enqueue(uri, 0);

						dataChanged = true;
					}

					// If anything changed, notify the list adapter.
					if (dataChanged)
					{
						BaseAdapter adapter = (BaseAdapter) this.getListAdapter();

						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}

				break;
			}
			case 19:
			{
				// Delete from cache.

				Playlist currentPlaylist = playlist;

				if (currentPlaylist != null)
				{
					AudioItem audioItem = currentPlaylist.getItem(index);

					if (audioItem != null)
					{
						// Deletion goes through the bound cache service when it is bound, and
						// otherwise through a DELETE intent limited to this package.
						if (audioCacheService != null)
						{
							audioCacheService.deleteCached(audioItem.getUri());
						}
						else
						{
							Intent intent = new Intent("fr.evdaro.quranmp3.AudioCache.action.DELETE");
							intent.setPackage(getPackageName());
							intent.putExtra("fr.evdaro.quranmp3.extra.FROM_URI", audioItem.getUri());

							this.startService(intent);
						}
					}
				}

				break;
			}
			default:
			{
				// Unknown groups return super's result directly and never reach handled = true.
				return super.onContextItemSelected(item);
			}
			}

			handled = true;
		}

		if (!handled)
		{
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The order is: layout and inflated controls, button listeners, theme and action bar,
		// context menu, background, restored state, then loading or building the playlist, and
		// finally the volume stream and helper setup.
		this.setContentView(R.layout.audio_list);

		// Create the music controls.

		ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);

		if (viewStub != null)
		{
			viewStub.setLayoutResource(fr.evdaro.quranmp3.R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated controls keep the id given in their own layout.
			viewStub.setInflatedId(-1);

			View controlsView = viewStub.inflate();

			if (controlsView == null)
			{
				viewStub.setVisibility(View.GONE);
			}
		}

		// Attach the onClickListeners to all the buttons in the music controls

		if (playButton == null)
		{
			playButton = (ImageButton) this.findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton) this.findViewById(R.id.prev);

		if (button != null)
		{
			button.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);

		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		View shuffleBox = this.findViewById(R.id.indicator_shuffle_box);

		if (shuffleBox != null)
		{
			shuffleBox.setOnClickListener(this);
		}

		View repeatBox = this.findViewById(R.id.indicator_repeat_box);

		if (repeatBox != null)
		{
			repeatBox.setOnClickListener(this);
		}

		if (this.themeId == -1)
		{
			this.themeId = ActionBarHelper.getThemeId(this);
		}

		// Hide the home icon and apply the background.

		ActionBar actionBar = this.getSupportActionBar();

		if (actionBar != null)
		{
			ActionBarHelper.setHomeEnabled(actionBar, false);
			ActionBarHelper.applyBackground(actionBar, this.themeId);
		}

		// Register the list view for context menus.

		ListView listView = this.getListView();
		this.registerForContextMenu(listView);

		// Add the background image.

		backgroundImage = (ImageView) this.findViewById(R.id.background_image);

		if (backgroundImage != null)
		{
			backgroundImage.setImageResource(fr.evdaro.quranmp3.R.drawable.audio25664_background_image);
		}

		// Add the frosting.

		View view = this.findViewById(R.id.background_frosting);

		if (view != null)
		{
			// 0x7F333333 is ARGB: alpha 0x7F (127 of 255, roughly half opacity) over the dark grey
			// 0x333333.
			view.setBackgroundColor(0x7F333333);
		}

		boolean showInfo = false;

		if (savedInstanceState != null)
		{
			// A non-null saved trackInfoItem means an info request was in progress; showInfo then
			// makes the playlist load below use a max age of 0.
			showingTrackInfo = savedInstanceState.getBoolean(Audio25664.SHOWING_TRACK_INFO_KEY);
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

			if (trackInfoItem != null)
			{
				showInfo = true;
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
				this.setTrackTitle(statusText);
			}

			progressShowing = savedInstanceState.getBoolean(Audio25664.START_PROGRESS_WHEN_ACTION_READY);

			needRefreshAction = savedInstanceState.getBoolean(Audio25664.NEED_REFRESH_ACTION);

			playlistExpandable = savedInstanceState.getBoolean(Audio25664.READY_TO_SHOW_ACTION);
		}

		// When the playlist manager is idle, expandable tracks trigger a LOAD of the saved file,
		// answered by PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. Non-expandable tracks are built
		// straight from the resources and shown at once. When the manager is busy, only the flags
		// are recomputed on a fresh start, and the progress is shown if it is expanding.
		if (!Audio25664_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio25664_track_types,
					R.array.Audio25664_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;

				long maxAge = 0;

				// The max age stays 0 while a track info dialog is being restored, and is one day
				// otherwise.
				if ((!showingTrackInfo) && (!showInfo))
				{
					maxAge = Audio25664.ONE_DAY;
				}

				// Create the intent that the playlist manager will respond to.

				Intent intent = new Intent("fr.evdaro.quranmp3.Audio25664.PlaylistManager.action.LOAD", null, this,
						fr.evdaro.quranmp3.Audio25664_PlaylistManager.class);

				// Tell the playlist manager the filename to load the playlist from.

				intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", Audio25664.PLAYLIST_FILENAME);
				intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

				this.startService(intent);
			}
			else
			{
				final Playlist newPlaylist = new PlaylistBuilder(this)
						.setCacheName(Audio25664.PLAYLIST_CACHE_NAME)
						.setResources(this, R.array.Audio25664_track_files, R.array.Audio25664_track_titles,
								R.array.Audio25664_track_descriptions, R.array.Audio25664_track_types)
						.setExpandMode(ExpandMode.AUTOMATIC).setShuffleMode(this.getShuffleMode())
						.setRepeatMode(this.getRepeatMode()).setOwner(this.getClass().getName()).build();

				playlist = newPlaylist;
				this.restoreListState(listView);
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio25664_track_types,
						R.array.Audio25664_track_files);

				needRefreshAction = playlistExpandable;
			}

			if (Audio25664_PlaylistManager.isExpanding(this))
			{
				this.showProgressAction();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LifecycleHelper.onCreate(this);
		StartupHelper.init(this);
	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View view,
			final ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, view, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// info.position is the list row. Every entry uses it as its item id, so
		// onContextItemSelected can add listOffset again; group ids 1 to 4 and 6 select the action
		// there.
		int index = info.position + listOffset;

		// Setup the context menu if this is for a playlist track.

		if (playlist != null)
		{
			if (playlist.isValidIndex(index))
			{
				AudioItem item = playlist.getItem(index);

				if (item != null)
				{
					// A null item gets the generic header and no track-info entry, but the
					// ringtone, notification, alarm and share entries are still added.
					menu.setHeaderTitle(item.getTitle());

					menu.add(6, info.position, 0, fr.evdaro.quranmp3.R.string.audio_context_menu_track_info);
				}
				else
				{
					menu.setHeaderTitle(fr.evdaro.quranmp3.R.string.audio_context_menu_title);
				}

				if (ringtoneEnabled)
				{
					menu.add(1, info.position, 0, fr.evdaro.quranmp3.R.string.audio_context_menu_ringtone);
				}

				if (notificationEnabled)
				{
					menu.add(2, info.position, 0, fr.evdaro.quranmp3.R.string.audio_context_menu_notification_sound);
				}

				if (alarmEnabled)
				{
					menu.add(3, info.position, 0, fr.evdaro.quranmp3.R.string.audio_context_menu_alarm_sound);
				}

				if (shareEnabled)
				{
					menu.add(4, info.position, 0, fr.evdaro.quranmp3.R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(final int id)
	{
		Dialog dialog;

		// Activity calls this once per id the first time showDialog uses it and onPrepareDialog on
		// every show; trackInfoView is kept so onPrepareDialog and onSaveInstanceState can find
		// its child views.
		switch (id)
		{
		case DEFAULT_DIALOG:
		{
			dialog = DialogFactory.createDefault(this);
			break;
		}
		case Audio25664.TRACKINFO_DIALOG:
		{
			this.trackInfoView = LayoutInflater.from(this).inflate(fr.evdaro.quranmp3.R.layout.audio_track_info,
					null);

			dialog = new AlertDialog.Builder(this)
					.setTitle(fr.evdaro.quranmp3.R.string.track_info_dialog_title)
					.setView(this.trackInfoView)
					.setPositiveButton(fr.evdaro.quranmp3.R.string.ok, new Audio25664_TrackInfoOkListener(this))
					.setOnCancelListener(new Audio25664_TrackInfoCancelListener(this)).create();
			break;
		}
		case Audio25664.ASYNC_TASK_DIALOG:
		{
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;

			progressDialog.setMessage(this.getString(fr.evdaro.quranmp3.R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new Audio25664_ProgressCancelListener(this));
			break;
		}
		default:
		{
			dialog = super.onCreateDialog(id);
			break;
		}
		}

		return dialog;
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		MenuInflater inflater = this.getSupportMenuInflater();
		inflater.inflate(fr.evdaro.quranmp3.R.menu.audio_list_options_menu, menu);

		// Hide the Share menu item if not needed.

		if (shareMenuEnabled)
		{
			MenuItem item = menu.findItem(fr.evdaro.quranmp3.R.id.share);

			if (item != null)
			{
				// The share provider gets an intent built from the state at menu creation, and
				// records its history in share_history.xml.
				ShareActionProvider shareProvider = (ShareActionProvider) item.getActionProvider();

				shareProvider.setShareHistoryFileName("share_history.xml");
				shareProvider.setShareIntent(this.buildShareIntent());
			}
		}
		else
		{
			menu.removeItem(fr.evdaro.quranmp3.R.id.share);
		}

		// Add the menu items that are common for all pages in the app.

		inflater.inflate(R.menu.default_options_menu, menu);

		// Hide the refresh action if this is unnecessary.

		if (needRefreshAction)
		{
			// The refresh item is kept only when needRefreshAction is set, and a progress deferred
			// by showProgressAction is shown now that the item exists.
			refreshItem = menu.findItem(R.id.refresh);

			if (progressShowing)
			{
				this.showProgressAction();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Cancels a running info task, drops the service reference and clears the background
		// image's drawables; the receivers and the service binding are already released in onStop.
		AudioService audioService = this.audioService;

		if (this.infoTask != null)
		{
			this.infoTask.cancel(true);
			this.infoTask = null;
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

	@Override
	protected void onListItemClick(final ListView listview, final View view, final int index, final long id)
	{
		// The row plus listOffset gives the playlist index; a negative result starts no playback.
		int newIndex = index + listOffset;

		if (newIndex >= 0)
		{
			this.playTrack(newIndex);
		}

		super.onListItemClick(listview, view, index, id);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		boolean result = false;

		// Handle the menu item.

		switch (item.getItemId())
		{
		case R.id.stop:
		{
			if (this.audioService != null)
			{
				this.startService(new Intent(this.audioService.getStopAction()));
			}

			result = true;
			break;
		}
		case R.id.refresh:
		{
			this.savePlaybackPosition();
			this.expandPlaylist();

			result = true;
			break;
		}
		case R.id.share:
		{
			this.startActivity(this.buildShareIntent());

			result = true;
			break;
		}
		// The shuffle items leave result false, so ActionBarHelper.handleMenuItem and super also
		// receive them; the repeat items count as handled only when a playlist exists.
		case R.id.shuffle_mode_on:
		{
			this.setShuffleMode(PlaylistMode.SHUFFLE, null);
			break;
		}
		case R.id.shuffle_mode_off:
		{
			this.setShuffleMode(PlaylistMode.SEQUENTIAL, null);
			break;
		}
		case R.id.repeat_mode_off:
		{
			if (playlist != null)
			{
				this.setRepeatMode(RepeatMode.OFF, null);
				result = true;
			}

			break;
		}
		case R.id.repeat_mode_single:
		{
			if (playlist != null)
			{
				this.setRepeatMode(RepeatMode.ONE_TRACK, null);
				result = true;
			}

			break;
		}
		case R.id.repeat_mode_all:
		{
			if (playlist != null)
			{
				this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
				result = true;
			}

			break;
		}
		case R.id.goto_current_track:
		{
			if (playlist != null)
			{
				AudioService audioService = this.audioService;
			}

			// The no-current-track toast is shown in every case, whether or not a playlist exists.
			Toast.makeText(this, R.string.no_current_track_available, Toast.LENGTH_LONG).show();

			result = true;
			break;
		}
		}

		if (!result)
		{
			result = ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	protected void onPause()
	{
		// The list position and playback state are saved on every pause, so restoreListState and
		// later launches can return to them.
		super.onPause();

		// Save the list position and playlist state.

		this.savePlaybackPosition();
		LifecycleHelper.pause();
		LifecycleHelper.flush();
		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// Each field of the info dialog shows its text when non-empty; otherwise its heading,
		// divider line and text are hidden. The title instead falls back to the no_title string.
		if (id == Audio25664.TRACKINFO_DIALOG)
		{
			if (this.showingTrackInfo && this.trackInfoView != null)
			{
				TextView textView;

				// Set the title.

				textView = (TextView) this.trackInfoView.findViewById(fr.evdaro.quranmp3.R.id.title_text);

				if (textView != null)
				{
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
					{
						textView.setText(trackInfoTitle);
					}
					else
					{
						textView.setText(this.getString(fr.evdaro.quranmp3.R.string.no_title));
					}
				}

				// Set the artist.

				View view = this.trackInfoView.findViewById(fr.evdaro.quranmp3.R.id.artist_heading);
				View view2 = this.trackInfoView.findViewById(fr.evdaro.quranmp3.R.id.artist_line);
				textView = (TextView) this.trackInfoView.findViewById(fr.evdaro.quranmp3.R.id.artist_text);

				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					if (view != null)
					{
						view.setVisibility(View.VISIBLE);
					}

					if (view2 != null)
					{
						view2.setVisibility(View.VISIBLE);
					}

					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (view != null)
					{
						view.setVisibility(View.GONE);
					}

					if (view2 != null)
					{
						view2.setVisibility(View.GONE);
					}

					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				// Set the album.

				view = this.trackInfoView.findViewById(fr.evdaro.quranmp3.R.id.album_heading);
				view2 = this.trackInfoView.findViewById(fr.evdaro.quranmp3.R.id.album_line);
				textView = (TextView) this.trackInfoView.findViewById(fr.evdaro.quranmp3.R.id.album_text);

				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					if (view != null)
					{
						view.setVisibility(View.VISIBLE);
					}

					if (view2 != null)
					{
						view2.setVisibility(View.VISIBLE);
					}

					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (view != null)
					{
						view.setVisibility(View.GONE);
					}

					if (view2 != null)
					{
						view2.setVisibility(View.GONE);
					}

					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				// Set the year.

				view = this.trackInfoView.findViewById(fr.evdaro.quranmp3.R.id.year_heading);
				view2 = this.trackInfoView.findViewById(fr.evdaro.quranmp3.R.id.year_line);
				textView = (TextView) this.trackInfoView.findViewById(fr.evdaro.quranmp3.R.id.year_text);

				if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					if (view != null)
					{
						view.setVisibility(View.VISIBLE);
					}

					if (view2 != null)
					{
						view2.setVisibility(View.VISIBLE);
					}

					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (view != null)
					{
						view.setVisibility(View.GONE);
					}

					if (view2 != null)
					{
						view2.setVisibility(View.GONE);
					}

					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				// Set the Shoutcast.

				view = this.trackInfoView.findViewById(fr.evdaro.quranmp3.R.id.shoutcast_heading);
				view2 = this.trackInfoView.findViewById(fr.evdaro.quranmp3.R.id.shoutcast_line);
				textView = (TextView) this.trackInfoView.findViewById(fr.evdaro.quranmp3.R.id.shoutcast_text);

				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					if (view != null)
					{
						view.setVisibility(View.VISIBLE);
					}

					if (view2 != null)
					{
						view2.setVisibility(View.VISIBLE);
					}

					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (view != null)
					{
						view.setVisibility(View.GONE);
					}

					if (view2 != null)
					{
						view2.setVisibility(View.GONE);
					}

					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				// Set the description text.

				view = this.trackInfoView.findViewById(fr.evdaro.quranmp3.R.id.description_heading);
				view2 = this.trackInfoView.findViewById(fr.evdaro.quranmp3.R.id.description_line);
				textView = (TextView) this.trackInfoView.findViewById(fr.evdaro.quranmp3.R.id.description_text);

				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					if (view != null)
					{
						view.setVisibility(View.VISIBLE);
					}

					if (view2 != null)
					{
						view2.setVisibility(View.VISIBLE);
					}

					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) (this.trackInfoView
								.findViewById(R.id.scrollview));

						if (scrollView != null)
						{
							// The scroll runnable is queued on the scroll view and runs after this
							// method returns, not immediately.
							scrollView.post(new Audio25664_ScrollRunnable(this, scrollView));
						}
					}
				}
				else
				{
					if (view != null)
					{
						view.setVisibility(View.GONE);
					}

					if (view2 != null)
					{
						view2.setVisibility(View.GONE);
					}

					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == Audio25664.ASYNC_TASK_DIALOG)
		{
			// The info task is chosen by source. Live items run LiveInfoTask on the URI, assets
			// run AssetInfoTask on a descriptor opened from the app's assets, and everything else
			// runs UrlTrackInfoTask on the URI. The task is kept in infoTask so onDestroy can
			// cancel it, and a null item posts the no-track runnable instead.
			final AudioItem currentItem = trackInfoItem;

			if (currentItem != null)
			{
				if (currentItem.getSource().isLive())
				{
					// Get the live stream information.

					trackInfoItem = currentItem;

					final Audio25664_LiveInfoListener streamHandler = new Audio25664_LiveInfoListener(this, currentItem);

					LiveInfoTask task = new LiveInfoTask(streamHandler);
					infoTask = task;
					task.execute(new String[] { currentItem.getUri() });
				}
				else
				{
					trackInfoItem = currentItem;

					final Audio25664_TrackInfoListener trackHandler = new Audio25664_TrackInfoListener(this, currentItem);

					if (currentItem.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(trackHandler);
						infoTask = task;

						try
						{
							String filename = currentItem.getUri();

							String folder = playlist != null ? playlist.getFolder() : null;

							// Folder audio and URI a.mp3 open audio/a.mp3; a null or empty folder
							// opens a.mp3 itself.
							if (folder == null || "".equals(folder))
							{
								folder = "";
							}
							else
							{
								folder += '/';
							}

							filename = folder + filename;

							AssetFileDescriptor afd = this.getAssets().openFd(filename);

							task.execute(new AssetFileDescriptor[] { afd });

						}
						catch (IOException e)
						{
							// When the asset cannot be opened, the request state is cleared and
							// the error runnable is posted instead of starting the task.
							e.printStackTrace();

							infoTask = null;
							trackInfoItem = null;

							final AudioItem currentItem1 = currentItem;
							Handler handler = this.handler;

							if (handler != null)
							{
								handler.post(new Audio25664_TrackInfoErrorRunnable(this, currentItem1));
							}
						}
					}
					else
					{
						UrlTrackInfoTask task = new UrlTrackInfoTask(trackHandler);
						infoTask = task;
						task.execute(new String[] { currentItem.getUri() });
					}
				}
			}
			else
			{
				Handler handler = this.handler;

				if (handler != null)
				{
					handler.post(new Audio25664_NoTrackRunnable(this));
				}
			}
		}
	}

	/**
	 * Update any menu items that need it.
	 * 
	 * Sets the selected state for the shuffle/repeat options.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu)
	{
		int id;
		MenuItem menuItem;

		// Set the shuffle mode.

		menuItem = menu.findItem(R.id.shuffle_mode);

		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();

			if (subMenu != null)
			{
				// Checks the submenu entries that match the stored modes; every shuffle mode other
				// than SEQUENTIAL checks the on entry, and unknown repeat modes check the off
				// entry.
				switch (this.getShuffleMode())
				{
				case SEQUENTIAL:
				{
					id = R.id.shuffle_mode_off;
					break;
				}
				default:
				{
					id = R.id.shuffle_mode_on;
					break;
				}
				}

				MenuItem mode = subMenu.findItem(id);

				if (mode != null)
				{
					mode.setChecked(true);
				}
			}
		}

		// Set the repeat mode.

		menuItem = menu.findItem(R.id.repeat_mode);

		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();

			if (subMenu != null)
			{
				switch (this.getRepeatMode())
				{
				case OFF:
				{
					id = R.id.repeat_mode_off;
					break;
				}
				case ALL_TRACKS:
				{
					id = R.id.repeat_mode_all;
					break;
				}
				case ONE_TRACK:
				{
					id = R.id.repeat_mode_single;
					break;
				}
				default:
				{
					id = R.id.repeat_mode_off;
					break;
				}
				}

				MenuItem mode = subMenu.findItem(id);

				if (mode != null)
				{
					mode.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);

		// The state is kept here and applied in onResume, after the list has its adapter.
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		if (listState != null)
		{
			this.getListView().onRestoreInstanceState(listState);
			// The state is cleared after one use, so a later resume does not jump back to it.
			listState = null;
		}

		LifecycleHelper.resume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance()
	{
		// Marks that the activity is being recreated for a configuration change; onPause resets
		// the flag.
		configChanging = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The captured state is also kept in listState, as well as being placed in outState.
		listState = this.getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);

		if (trackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		outState.putBoolean(Audio25664.SHOWING_TRACK_INFO_KEY, showingTrackInfo);

		// The scroll position is captured only while the info dialog is showing; otherwise the key
		// is not written and onCreate reads the default of 0.
		if ((showingTrackInfo) && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(fr.evdaro.quranmp3.R.id.scrollview);

			if (scrollView != null)
			{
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

		outState.putBoolean(Audio25664.START_PROGRESS_WHEN_ACTION_READY, progressShowing);

		outState.putBoolean(Audio25664.NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(Audio25664.READY_TO_SHOW_ACTION, playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		// Binds to the service unless it is bound or a bind is pending, and registers each
		// receiver only if it is not already registered. It then refreshes the seek bar, so the
		// controls reflect the service as soon as the screen appears.
		super.onStart();

		// Start tracking.

		LifecycleHelper.start();

		// Apply the action bar color and background.

		ActionBarHelper.applyTheme(this.getSupportActionBar(), themeId);

		// Ensure that any changes to the player type preference are reflected by the UI.

		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the service.

		if (!serviceBound)
		{
			if (!bindRequested)
			{
				bindRequested = true;

				// The START intent is limited to this package, and BIND_AUTO_CREATE creates the
				// service if it is not running.
				final Intent intent = new Intent("fr.evdaro.quranmp3.audio.action.START");
				intent.setPackage(getPackageName());
				intent.putExtra("fr.evdaro.quranmp3.extra.PLAYER_TYPE", 0);

				this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}

		// Register the audio receiver.

		if (audioServiceReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("fr.evdaro.quranmp3.broadcast.STATE_CHANGED");
			filter.addAction("fr.evdaro.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("fr.evdaro.quranmp3.broadcast.POSITION_CHANGED");
			filter.addAction("fr.evdaro.quranmp3.broadcast.TRACK_CHANGED");
			filter.addAction("fr.evdaro.quranmp3.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new Audio25664$AudioServiceReceiver(this);

			if (audioServiceReceiver != null)
			{
				this.registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Register the ringtone receiver.

		if (ringtoneReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("fr.evdaro.quranmp3.SetRingtoneService.RINGTONE_SET");
			filter.addAction("fr.evdaro.quranmp3.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new Audio25664$SetRingtoneReceiver(this);

			if (ringtoneReceiver != null)
			{
				this.registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Register the playlist manager receiver.

		if (playlistReceiver == null)
		{
			final IntentFilter filter = new IntentFilter(
					"fr.evdaro.quranmp3.Audio25664.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("fr.evdaro.quranmp3.Audio25664.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("fr.evdaro.quranmp3.Audio25664.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("fr.evdaro.quranmp3.Audio25664.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("fr.evdaro.quranmp3.Audio25664.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new Audio25664$PlaylistManagerReceiver(this);

			if (playlistReceiver != null)
			{
				this.registerReceiver(playlistReceiver, filter);
			}
		}

		// Update the seek bar and time indicators.

		this.updateSeekBar();
	}

	@Override
	protected void onStop()
	{
		// Saves an expandable playlist, cancels any pending task, unbinds, and unregisters each
		// receiver, nulling it so onStart registers a fresh one. It also clears the cached views
		// and hides the progress action.
		super.onStop();

		// Save an expandable playlist unless the playlist manager is already saving or expanding it.

		if ((playlistExpandable) && (!Audio25664_PlaylistManager.isSavingOrExpanding(this)))
		{
			this.savePlaylist();
		}

		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}

		// Unbind from the service.

		if (serviceBound)
		{
			this.unbindService(audioConnection);

			serviceBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null)
		{
			this.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			this.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			this.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		this.hideProgressAction();
		LifecycleHelper.stop();
	}

	@Override
	protected void onUserLeaveHint()
	{
		AudioService audioService = this.audioService;
	}
}
