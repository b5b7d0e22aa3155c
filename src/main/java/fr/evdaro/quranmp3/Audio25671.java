/*
 * Shows a fixed set of tracks as a playlist screen and drives a separate audio service from it,
 * sending play, pause, stop and skip requests as start-service intents and mirroring the service's
 * broadcasts in a seek bar, time labels, play/pause buttons and a track title. onCreate either
 * builds the playlist from resource arrays or asks a playlist manager service to load a saved
 * copy, whose answer reaches PlaylistManagerReceiver. onStart binds the service and registers
 * three receivers; onStop saves an expandable playlist, unbinds and unregisters them.
 * isPlayingPlaylist, comparing the activity's and the service's tracks, decides whether service
 * events and skip buttons apply here, and shuffle and repeat modes live in shared preferences.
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
 * Audio activity with a playlist.
 */
public class Audio25671 extends SherlockListActivity implements View.OnClickListener
{
	/**
	 * Bundle key for statusText, restored in onCreate so the title survives recreation.
	 */
	private static final String STATUS_TEXT = "StatusText";

	/**
	 * Keys in the activity's private preferences written by savePlaybackPosition;
	 * restoreListPosition reads back only the list index and top offset.
	 */
	private static final String PLAYER_STATE = "playerState";

	private static final String CURRENT_TRACK = "currentTrack";

	private static final String LIST_TOP = "listTop";

	private static final String LIST_INDEX = "listIndex";

	/**
	 * Bundle key for the list view's scroll state, captured in onSaveInstanceState and applied
	 * once in onResume.
	 */
	private static final String LIST_STATE = "listState";


	/**
	 * Set when showRefreshProgress runs before the options menu exists; onCreateOptionsMenu then
	 * starts the spinner once refreshMenuItem is found. It is saved in the bundle so a recreation
	 * during a refresh keeps the spinner.
	 */
	private boolean startProgressWhenActionReady;

    /**
     * Whether the refresh action stays in the options menu; set when the playlist is expandable
     * and saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Result of Playlist.isExpandable for the track resources; onStop only saves the playlist when
     * this is true.
     */
    private boolean playlistExpandable;

	/**
	 * Read by onPrepareDialog, which fills the track info dialog only when this is set, and by
	 * onCreate, which then asks for a playlist with a maximum age of 0.
	 */
	boolean showingTrackInfo;

	/**
	 * The trackInfo strings are the values shown in the track info dialog; each is saved in the
	 * bundle only when non-null, and an empty string hides its section just as null does.
	 */
	String trackInfoTitle;

	String trackInfoArtist;

	String trackInfoAlbum;

	String trackInfoYear;

	String trackInfoShoutcast;

	String trackInfoDescription;

	/**
	 * Vertical scroll of the track info dialog, captured in onSaveInstanceState while the dialog
	 * is shown.
	 */
	int trackInfoScrollY;

	/**
	 * Item whose details are being fetched: set from the context menu before the progress dialog,
	 * cleared when an asset cannot be opened and in onDestroy, and saved in the bundle so a
	 * recreated activity knows a fetch was under way.
	 */
	AudioItem trackInfoItem;

	/**
	 * Running fetch for trackInfoItem, chosen in onPrepareDialog; onDestroy cancels it with
	 * interruption allowed.
	 */
	TrackInfoTask2 trackInfoTask;

    /**
     * The activity's own playlist, shown in the list; PlaylistManagerReceiver replaces it when a
     * load or expansion finishes, and it stays null until then for an expandable playlist.
     */
    Playlist playlist;

    PlaylistExpandTask playlistSyncHelper;

    /**
     * Cancelled with interruption allowed and dropped in onStop.
     */
    private TrackLoadTask trackLoadTask;

    /**
	 * The seek bar (media duration and current playback position).
	 */
	SeekBar seekBar;

	/**
	 * Looked up lazily by setCurrentTimeText; stopTimeBlink does nothing while this is still null.
	 */
	TextView currentTimeView;

	private TextView totalTimeView;

	private TextView trackTitleView;

	private ImageView backgroundImage;

	private ImageButton playButton;

	private ImageButton pauseButton;

	/**
	 * Last text given to setTrackTitle, kept even when the title view is absent;
	 * AudioServiceReceiver compares it with the no_track string to decide whether to blank the
	 * title.
	 */
	String statusText;

    /**
     * Null whenever no service object is attached, and set to null in onDestroy; uses are guarded
     * by a null check or by isPlayingPlaylist, which implies it is non-null.
     */
    AudioService audioService;

	/**
	 * Created and registered on first use in onStart, unregistered and nulled in onStop so the
	 * next onStart registers a fresh one; the ringtone and playlist manager receivers follow the
	 * same cycle.
	 */
	private Audio25671$AudioServiceReceiver audioServiceReceiver;

	AudioCacheService audioCacheService;

	private View trackInfoView;

	private Audio25671$SetRingtoneReceiver setRingtoneReceiver;

	private Audio25671$PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * List scroll state from the saved bundle, held until onResume applies it.
	 */
	private Parcelable listState;

	/**
	 * Refresh action item, or null when the menu is not built yet or has no refresh action;
	 * showRefreshProgress and hideRefreshProgress swap its action view.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Added to list positions to get playlist indices; nothing here assigns it, so it stays 0 and
	 * list and playlist positions coincide.
	 */
	private int listOffset;

	/**
	 * Read from preferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Single toast reused by showToast, so each message updates the same toast rather than
	 * creating a new one per call.
	 */
	private Toast toast = null;

	/**
	 * serviceBound gates the unbind in onStop, where it is cleared together with bindRequested;
	 * bindRequested stops onStart from binding again while an earlier bind has not connected.
	 */
	boolean serviceBound;

	private boolean bindRequested;

	/**
	 * Feature switches read by onCreateContextMenu and onContextItemSelected; all four start true
	 * and nothing here changes them.
	 */
	private boolean ringtoneAllowed = true;

	private boolean notificationAllowed = true;

	private boolean alarmAllowed = true;

	private boolean shareAllowed = true;

	/**
	 * When false, onCreateOptionsMenu removes the share item instead of wiring its provider.
	 */
	private boolean shareMenuVisible = true;

    boolean pendingTrackChange;

    boolean expandPending = false;

	/**
	 * Posts the error and no-item runnables from onPrepareDialog so they run after dialog
	 * preparation returns.
	 */
	private final Handler handler = new Handler();

	/**
	 * The same connection object is passed to every bind and to the unbind in onStop, which the
	 * binding API requires.
	 */
	private ServiceConnection audioServiceConnection = new AudioServiceConnection2(this);

	/**
	 * True from onRetainNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;

	/**
	 * -1 means no theme chosen yet; onCreate picks one only in that case.
	 */
	int actionBarTheme = -1;

	private ServiceConnection cacheServiceConnection = new CacheServiceConnection(this);

	/**
	 * Blinks the current-time label while paused; driven through startTimeBlink and stopTimeBlink.
	 */
	Blinker timeBlinker = new Blinker(new TimeBlinkCallback(this));

	/**
	 * Registers the receiver only on the first call, so repeated calls never register it twice;
	 * onStop unregisters and nulls it, which arms this again for the next onStart.
	 */
	private Audio25671$SetRingtoneReceiver getSetRingtoneReceiver()
	{
		if (this.setRingtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("fr.evdaro.quranmp3.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("fr.evdaro.quranmp3.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.setRingtoneReceiver = new Audio25671$SetRingtoneReceiver(this);
			if (this.setRingtoneReceiver != null)
			{
				this.registerReceiver(this.setRingtoneReceiver, intentFilter);
			}
		}

		return this.setRingtoneReceiver;
	}


    /**
     * Builds the filter for the five service actions AudioServiceReceiver compares against; a new
     * filter is built on every onStart but only used when a receiver is created.
     */
    private IntentFilter provideIntentFilter()
    {
        IntentFilter intentFilter = new IntentFilter("fr.evdaro.quranmp3.broadcast.STATE_CHANGED");
        intentFilter.addAction("fr.evdaro.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intentFilter.addAction("fr.evdaro.quranmp3.broadcast.POSITION_CHANGED");
        intentFilter.addAction("fr.evdaro.quranmp3.broadcast.TRACK_CHANGED");
        intentFilter.addAction("fr.evdaro.quranmp3.broadcast.ERROR");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

        return intentFilter;
    }

    private Audio25671$AudioServiceReceiver getAudioServiceReceiver(IntentFilter intentFilter)
	{
		if (audioServiceReceiver == null)
		{
            audioServiceReceiver = new Audio25671$AudioServiceReceiver(this);

            if (audioServiceReceiver != null)
            {
                this.registerReceiver(audioServiceReceiver, intentFilter);
            }
		}

		return audioServiceReceiver;
	}

    /**
     * Same lazy pattern as the ringtone receiver; the action list must match the strings
     * PlaylistManagerReceiver compares.
     */
    private Audio25671$PlaylistManagerReceiver getPlaylistManagerReceiver()
    {
        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                    "fr.evdaro.quranmp3.Audio25671.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("fr.evdaro.quranmp3.Audio25671.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("fr.evdaro.quranmp3.Audio25671.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("fr.evdaro.quranmp3.Audio25671.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("fr.evdaro.quranmp3.Audio25671.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new Audio25671$PlaylistManagerReceiver(this);

            if (playlistManagerReceiver != null)
            {
                this.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        return playlistManagerReceiver;
    }

	static String formatTime(int position)
	{
		return TimeFormatter.format(position);
	}

	/**
	 * Builds share text for one item: the listening_to string and the title, then whichever of
	 * artist, album and year exist in parentheses joined by commas, then the URI when the item
	 * asks for it to be shared. For title T, artist A, no album and year Y it gives the
	 * listening_to string followed by " T (A, Y)". Without a title only the URI is used, and a
	 * null item or one with neither gives an empty string, which callers replace with the action
	 * bar title.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String nowPlaying = "";

		if (item != null)
		{
			String listeningTo = getString(R.string.listening_to);

			String title = item.getTitle();
			if (title != null && title.length() > 0)
			{
				nowPlaying = listeningTo + " " + title;
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				if (haveArtist || haveAlbum || haveYear)
				{
					nowPlaying = nowPlaying + " (";

					if (haveArtist)
					{
						nowPlaying = nowPlaying + artist;

						if (haveAlbum)
						{
							nowPlaying = nowPlaying + ", " + album;
						}

						if (haveYear)
						{
							nowPlaying = nowPlaying + ", " + year;
						}
					}
					else if (haveAlbum)
					{
						nowPlaying = nowPlaying + album;

						if (haveYear)
						{
							nowPlaying = nowPlaying + ", " + year;
						}
					}
					else if (haveYear)
					{
						nowPlaying = nowPlaying + year;
					}

					nowPlaying = nowPlaying + ")";
				}

				if (item.shouldShareUri())
				{
					String uri = item.getUri();
					if (nowPlaying.length() > 0)
					{
						nowPlaying = nowPlaying + " ";
					}

					nowPlaying = nowPlaying + uri;
				}
			}
			else
			{
				String uri = item.getUri();
				if (uri != null && uri.length() > 0)
				{
					nowPlaying = listeningTo + " " + item.getUri();
				}
			}
		}

		return nowPlaying;
	}

	/**
	 * Hands one track to SetRingtoneService as ringtone, notification or alarm sound, passing the
	 * item, the playlist folder and the type. Each refusal shows a long toast instead: external
	 * storage not mounted, no playlist, an index outside the playlist, or a live stream.
	 */
	private void setRingtoneFromPlaylist(int trackIndex, int type)
	{
		String currentStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(currentStorageState))
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex))
				{
					item = playlist.getItem(trackIndex);
				}
				if (item != null)
				{
					if (item.getStreamType().isLive())
					{
						Toast toast = Toast.makeText(Audio25671.this,
							getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
							Toast.LENGTH_LONG);

						toast.show();
					}
					else
					{
						Intent intent = new Intent(Audio25671.this, SetRingtoneService.class);
						intent.putExtra("fr.evdaro.quranmp3.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("fr.evdaro.quranmp3.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						intent.putExtra("fr.evdaro.quranmp3.SetRingtoneService.RINGTONE_TYPE", type);
						Audio25671.this.startService(intent);
					}
				}
				else
				{
					Toast toast = Toast.makeText(Audio25671.this,
						R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
					toast.show();
				}
			}
			else
			{
				Toast toast = Toast.makeText(Audio25671.this, R.string.error_no_attached_playlist,
					Toast.LENGTH_LONG);
				toast.show();
			}
		}
		else
		{
			Toast toast = Toast.makeText(Audio25671.this,
				getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
				Toast.LENGTH_LONG);
			toast.show();
		}
	}

	/**
	 * Creates the playlist adapter on first use and afterwards only points the existing one at the
	 * current playlist, then scrolls to the index and pixel offset saved by savePlaybackPosition,
	 * or 0 and 0 when nothing is saved. The argument only gates the work when null; scrolling
	 * always uses getListView().
	 */
	private void restoreListPosition(ListView listView)
	{
		if (listView != null)
		{
			if (getListAdapter() == null)
			{
				PlaylistAdapter adapter = new PlaylistAdapter(this, playlist,
					R.layout.audio_list_row_audio25671);
				setListAdapter(adapter);
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				int index = prefs.getInt(LIST_INDEX, 0);
				int top = prefs.getInt(LIST_TOP, 0);
				ListView list = getListView();
				list.setSelectionFromTop(index, top);
			}
		}
	}

	static void restoreListPositionOf(Audio25671 activity, ListView listView)
	{
		activity.restoreListPosition(listView);
	}

	/**
	 * Any mode other than SHUFFLE shows the shuffle-off image.
	 */
	private void updateShuffleIndicator(PlaylistMode shuffleMode)
	{
		ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (indicator != null)
		{
			switch (shuffleMode)
			{
			case SEQUENTIAL:
				indicator.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				indicator.setImageDrawable(getResources()
					.getDrawable(R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}

	/**
	 * Applies the mode to the activity's playlist and separately to the service's playlist, then
	 * updates the indicator, stores the mode name for getPlaylistMode and shows the message when
	 * one is given. Either playlist may be absent; the indicator and preference are updated
	 * regardless.
	 */
	private void setPlaylistMode(PlaylistMode mode, String message)
	{
		if (this.playlist != null)
		{
			this.playlist.setPlaylistMode(mode);

			if (mode == PlaylistMode.SHUFFLE)
			{
				// Re-shuffle the list.
				this.playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;

		if (this.audioService != null)
		{
			servicePlaylist = this.audioService.getPlaylist();
		}

		if (servicePlaylist != null)
		{
			servicePlaylist.setPlaylistMode(mode);

			if (mode == PlaylistMode.SHUFFLE)
			{
				// Re-shuffle the service's playlist unless it already has the same order as the
				// activity's playlist.
				boolean reshuffle = true;
				// When the service list already has the order of the freshly shuffled activity
				// list it is not shuffled again, so both keep one order; with no activity playlist
				// it is always reshuffled.
				if (this.playlist != null)
				{
					reshuffle = !servicePlaylist.hasSameOrder(this.playlist);
				}

				if (reshuffle)
				{
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getSharedPreferences("fr.evdaro.quranmp3.AudioActivity",
			Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				// getPlaylistMode reads this back with valueOf, so the stored value must be an
				// exact constant name.
				prefsEditor.putString("PLAYLIST_MODE", mode.name());
				prefsEditor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	private void updateRepeatIndicator(RepeatMode repeatMode)
	{
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null)
		{
			switch (repeatMode)
			{
			case OFF:
				indicator.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_indicator_repeat_all));
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}

	/**
	 * Applies the repeat mode to the service and the activity's playlist, whichever exist, then
	 * updates the indicator, stores the name for getRepeatMode and shows any message.
	 */
	private void setRepeatMode(RepeatMode mode, String message)
	{
		if (this.audioService != null)
		{
			this.audioService.setRepeatMode(mode);
		}

		if (this.playlist != null)
		{
			this.playlist.setRepeatMode(mode);
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getSharedPreferences("fr.evdaro.quranmp3.AudioActivity",
			Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString("REPEAT_MODE", mode.name());
				prefsEditor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Null or empty text is ignored.
	 */
	private void showToast(String line)
	{
		if (line != null && line.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(Audio25671.this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(line);
				toast.show();
			}
		}
	}

	/**
	 * The pause button shows only when playing is true and the service is playing this activity's
	 * tracks; otherwise the play button shows. Both buttons are looked up lazily and each is
	 * skipped when absent from the layout.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean showPause = playing && this.isPlayingPlaylist();

		if (this.playButton == null)
		{
			this.playButton = (ImageButton) findViewById(R.id.play);
		}

		if (this.playButton != null)
		{
			if (showPause)
			{
				this.playButton.setVisibility(View.GONE);
			}
			else
			{
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if (this.pauseButton == null)
		{
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (this.pauseButton != null)
		{
			if (showPause)
			{
				this.pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// Constant flag checked by the receivers before updating the seek bar.
	static boolean shouldUpdateSeekBar()
	{
		return true;
	}

	/**
	 * True only when the cache service is attached, the URI is non-empty and the cache file for it
	 * exists on disk.
	 */
	static boolean isCached(Audio25671 activity, String uri)
	{
		return activity.audioCacheService != null && uri != null && uri.length() > 0
			&& new File(activity.audioCacheService.getCacheFilePath(uri)).exists();
	}

	/**
	 * Makes the index current in the activity's playlist, gives that playlist to the service with
	 * auto-play off and sends a play intent carrying the index. If the service is not bound yet it
	 * binds with the same intent; otherwise it refreshes the seek bar at once. Nothing is sent
	 * when the adapter has no item there or no service is attached, though the index has already
	 * changed.
	 */
	private void playTrackAt(int position)
	{
		if (this.playlist != null)
		{
			this.playlist.setCurrentIndex(position);
		}

		// Requires a list adapter; the item is read from the adapter at the same position rather
		// than from the playlist.
		AudioItem item = (AudioItem) getListAdapter().getItem(position);
		if (item != null && this.audioService != null)
		{
			this.audioService.setPlaylist(this.playlist);
			this.audioService.refreshPlaylist();
			this.audioService.setAutoPlay(false);

			Intent audioServiceIntent = new Intent(this.audioService.getPlayAction());
			audioServiceIntent.putExtra("fr.evdaro.quranmp3.extra.TRACK_INDEX", position);
			startService(audioServiceIntent);

			// Dropping the cached title view makes the next updateSeekBar look it up again and set
			// the title from the service's now-playing text.
			trackTitleView = null;

			if (!serviceBound)
			{
				bindRequested = true;
				Audio25671.this.bindService(audioServiceIntent, audioServiceConnection,
					Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}
		}
	}

	/**
	 * Gives a playlist to the audio service, keeping the service's current track and player state
	 * when the service's playlist has the same tracks.
	 */
	static void attachPlaylistToService(Audio25671 activity, Playlist playlist)
	{
		// Without a service or a playlist nothing happens.
		if (activity.audioService != null && playlist != null)
		{
			Playlist oldPlaylist = activity.audioService.getPlaylist();
			if (oldPlaylist != null)
			{
				Playlist.getEmpty();

				// When the service's playlist equals the activity's, no index matching is done and
				// only the player state is copied.
				if (!oldPlaylist.isEqualTo((Object) activity.playlist))
				{
					if (!oldPlaylist.hasSameTracks(playlist))
					{
						// When the tracks differ the service keeps its old playlist and nothing is
						// handed over.
						return;
					}

					int currentTrackIndex = oldPlaylist.getCurrentIndex();
					// Example: the old playlist says index 2 is current but the service plays a
					// different item, so that item is looked up in the new playlist by identity
					// and then by URI; if neither finds it the index stays -1 and the new
					// playlist's current index is left as it was.
					if (currentTrackIndex == -1
						|| !AudioItem.isSameItem(oldPlaylist.getItem(currentTrackIndex),
							activity.audioService.getCurrentItem()))
					{
						// Look up the service's current track in the new playlist instead.
						AudioItem currentItem = activity.audioService.getCurrentItem();
						if (currentItem != null)
						{
							currentTrackIndex = playlist.indexOfItem(currentItem);
							if (currentTrackIndex == -1)
							{
								currentTrackIndex = playlist.indexOfUri(currentItem.getUri());
							}
						}
						else
						{
							currentTrackIndex = -1;
						}
					}

					if (playlist.isValidIndex(currentTrackIndex))
					{
						playlist.setCurrentIndex(currentTrackIndex);
					}
				}

				// Copied so the new playlist reports the same player state as the service.
				playlist.setPlayerState(activity.audioService.getPlayerState());
			}

			activity.audioService.setPlaylist(playlist);
			activity.audioService.refreshPlaylist();
		}
	}

	static void showPlayPause(Audio25671 activity, boolean playing)
	{
		activity.updatePlayPauseButtons(playing);
	}

	private void setTotalTimeText(String line)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText(line);
		}
	}

	// Constant flag checked by the receivers before restarting the seek bar.
	static boolean shouldRestartSeekBar()
	{
		return false;
	}

	/**
	 * Throws IllegalArgumentException for anything but the three RingtoneManager types; the
	 * context menu only passes those.
	 */
	private String getRingtoneTypeName(int type)
	{
		String result;

		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			result = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			result = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			result = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return result;
	}

	private void setCurrentTimeText(String line)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(line);
		}
	}

	// Constant flag checked by the receiver before showing the now playing text.
	static boolean shouldShowNowPlaying()
	{
		return true;
	}

	static AudioItem clearTrackInfoItem(Audio25671 activity)
	{
		activity.trackInfoItem = null;
		return null;
	}

	/**
	 * statusText is updated even when the title view cannot be found, so the value is still saved
	 * in the bundle and seen by the receivers.
	 */
	final void setTrackTitle(String statusText)
	{
		this.statusText = statusText;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(statusText);
		}
	}

	// Constant flag checked by the receivers before refreshing the cache list.
	static boolean shouldRefreshCacheList()
	{
		return false;
	}

	static int resetTrackInfoScroll(Audio25671 activity)
	{
		activity.trackInfoScrollY = 0;
		return 0;
	}

    /**
     * Sends the playlist manager an EXPAND request with an empty named playlist carrying the
     * current modes, the resource arrays for files, titles, descriptions and types, the JSON file
     * name and a save-after-expanding flag, then shows the refresh spinner. The result arrives at
     * PlaylistManagerReceiver as PLAYLIST_EXPANDED, which hides the spinner, or as an ERROR with
     * status ERROR_EXPANDING, which also hides it. If the builder yields no playlist, a toast is
     * shown and the list is redrawn with the current playlist.
     */
    final void expandPlaylist()
    {
        Intent expandIntent = new Intent("fr.evdaro.quranmp3.Audio25671.PlaylistManager.action.EXPAND",
                null,
                Audio25671.this,
                Audio25671_PlaylistManager.class);

        Playlist playlist = new PlaylistBuilder(Audio25671.this)
                .setName("Audio25671/playlist_247539_62321_25671")
                .setExpandMode(ExpandMode.AUTOMATIC)
                .setPlaylistMode(getPlaylistMode())
                .setRepeatMode(getRepeatMode())
                .setActivityName(getClass().getName())
                .build();

        if (playlist != null)
        {
            expandIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST", playlist);
            expandIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio25671_track_files);
            expandIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio25671_track_titles);
            expandIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio25671_track_descriptions);
            expandIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio25671_track_types);
            expandIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", "Audio25671_playlist.json");
            expandIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

            startService(expandIntent);

            showRefreshProgress();
        }
        else
        {
            Toast toast = Toast.makeText(Audio25671.this, "Unable to expand playlist.",
                    Toast.LENGTH_LONG);
            toast.show();

            restoreListPosition(getListView());
        }
    }

	static TrackInfoTask2 clearTrackInfoTask(Audio25671 activity)
	{
		activity.trackInfoTask = null;
		return null;
	}

	/**
	 * Reads the stored mode name, defaulting to OFF when none is stored; valueOf throws if the
	 * stored name is not a constant. The playlist, service and OFF fallbacks are reached only when
	 * the preferences object is null.
	 */
	final RepeatMode getRepeatMode()
	{
        RepeatMode result = null;

		SharedPreferences prefs = getSharedPreferences("fr.evdaro.quranmp3.AudioActivity",
			Context.MODE_PRIVATE);
		if (prefs != null)
		{
			String modeName = prefs.getString("REPEAT_MODE",
				RepeatMode.OFF.name());

			result = RepeatMode.valueOf(modeName);
		}

		if (result == null)
		{
			if (this.playlist != null)
			{
				result = this.playlist.getRepeatMode();
			}
			else if (this.audioService != null)
			{
				result = this.audioService.getRepeatMode();
			}
			else
			{
				result = RepeatMode.OFF;
			}
		}

		return result;
	}

	/**
	 * Same scheme as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
	 */
	final PlaylistMode getPlaylistMode()
	{
        PlaylistMode result = null;

		SharedPreferences prefs = getSharedPreferences("fr.evdaro.quranmp3.AudioActivity",
			Context.MODE_PRIVATE);
		if (prefs != null)
		{
			String modeName = prefs.getString("PLAYLIST_MODE",
				PlaylistMode.SEQUENTIAL.name());

			result = PlaylistMode.valueOf(modeName);
		}

		if (result == null)
		{
			if (this.playlist != null)
			{
				result = this.playlist.getPlaylistMode();
			}
			else if (this.audioService != null)
			{
				result = this.audioService.getPlaylistMode();
			}
			else
			{
				result = PlaylistMode.SEQUENTIAL;
			}
		}

		return result;
	}

	/**
	 * Stores the first visible row and its top pixel offset for restoreListPosition, plus the
	 * playlist's player state and current index. For example, scrolled so row 5 is first with 12
	 * pixels above the list top, it stores index 5 and top -12.
	 */
	private void savePlaybackPosition()
	{
		int index = getListView().getFirstVisiblePosition();
		View firstTrackView = getListView().getChildAt(0);
		int top = firstTrackView == null ? 0 : firstTrackView.getTop();

		SharedPreferences settings = getPreferences(Audio25671.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putInt(LIST_INDEX, index);
				editor.putInt(LIST_TOP, top);

				if (this.playlist != null)
				{
					editor.putString(PLAYER_STATE, this.playlist.getPlayerState().name());

					int currentTrack = this.playlist.getCurrentIndex();

					editor.putInt(CURRENT_TRACK, currentTrack);
				}

				editor.commit();
			}
		}
	}

	static void showCurrentTime(Audio25671 activity, String text)
	{
		activity.setCurrentTimeText(text);
	}

	/**
	 * True only when a service is attached, the activity has a playlist and both playlists hold
	 * the same tracks; receivers, the seek bar, the play/pause buttons and the skip buttons use
	 * this to tell whether the service is playing this screen's tracks.
	 */
	final boolean isPlayingPlaylist()
	{
		boolean result = this.audioService != null && this.playlist != null
			&& this.playlist.hasSameTracks(this.audioService.getPlaylist());

		return result;
	}

	/**
	 * Picks the share text in order: the service's now-playing text unless it is no_track, plus
	 * the item URI when sharable; otherwise the activity playlist's current item through
	 * buildNowPlayingText; finally the listening_to string with the action bar title when both
	 * give nothing. The result is a plain-text send intent.
	 */
	private Intent buildShareIntent()
	{
		String nowPlaying = "";

		if (this.audioService != null && this.audioService.hasCurrentTrack())
		{
			String trackName = this.audioService.getNowPlayingText();
			if (trackName != null && trackName.length() > 0
				&& !trackName.equals(getString(R.string.no_track)))
			{
				nowPlaying = getString(R.string.listening_to) + " " + trackName;
			}

			AudioItem item = this.audioService.getCurrentItem();

			if (item != null)
			{
				if (item.shouldShareUri())
				{
					if (nowPlaying.length() > 0)
					{
						nowPlaying = nowPlaying + " ";
					}

					nowPlaying = nowPlaying + item.getUri();
				}
			}
		}
		else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
		{
			nowPlaying = buildNowPlayingText(this.playlist.getCurrentItem());
		}

		if (nowPlaying.length() == 0)
		{
            String title = ActionBarHelper.getTitle(this, actionBarTheme);
			nowPlaying = getString(R.string.listening_to) + " " + title;
		}

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
		return shareIntent;
	}

	/**
	 * Does nothing, not even stopping the blinker, until the time view has been looked up; when it
	 * runs it also forces the label visible, since blinking may have left it hidden.
	 */
	static void stopTimeBlink(Audio25671 activity)
	{
		if (activity.timeBlinker != null && activity.currentTimeView != null)
		{
			activity.timeBlinker.stopBlinking();

			activity.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * If the menu is not built yet the request is remembered and replayed by onCreateOptionsMenu.
	 */
	private void showRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenActionReady = false;
		}
		else
		{
			startProgressWhenActionReady = true;
		}
	}

	final void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(null);
		}

		startProgressWhenActionReady = false;
	}

	/**
	 * Looks up the seek bar if needed, rewinds it and sets the time to 0:00; used when the service
	 * reports Stopped.
	 */
	static void resetSeekBar(Audio25671 activity)
	{
		if (activity.seekBar == null)
		{
			activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		}

		if (activity.seekBar != null)
		{
			activity.seekBar.setProgress(0);
		}

		activity.setCurrentTimeText("0:00");
	}

	/**
	 * Looks the seek bar up on every call and enables it only while the service plays this
	 * screen's tracks. With a current track it sets the maximum to the duration and shows position
	 * and duration, where -1 means unknown and shows 0:00, and while playing it schedules
	 * progressUpdater one second later. Each call also installs a new seek listener and syncs the
	 * play/pause buttons.
	 */
	final void updateSeekBar()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (this.audioService != null && this.isPlayingPlaylist())
			{
				seekBar.setEnabled(true);

				if (this.audioService.hasCurrentTrack())
				{
					seekBar.setMax(this.audioService.getDuration());

					if (this.trackTitleView == null)
					{
						setTrackTitle(this.audioService.getNowPlayingText());
					}

					int position = this.audioService.getCurrentPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);

						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						// Reset the seek bar.
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = this.audioService.getDuration();
					if (duration != -1)
					{
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else
					{
						// Reset the total duration.
						setTotalTimeText("0:00");
					}

					if (this.audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					// Reset the seek bar.
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBarListener3(this));

				updatePlayPauseButtons(this.audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Asks the playlist manager to write the current playlist to the same JSON file that onCreate
	 * loads.
	 */
	final void savePlaylist()
	{
		Intent expandIntent = new Intent("fr.evdaro.quranmp3.Audio25671.PlaylistManager.action.SAVE", null,
			Audio25671.this, Audio25671_PlaylistManager.class);

		expandIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", "Audio25671_playlist.json");
		expandIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST", this.playlist);

		startService(expandIntent);
	}

	static void startTimeBlink(Audio25671 activity)
	{
		if (activity.timeBlinker != null)
		{
			activity.timeBlinker.startBlinking();
		}
	}

	/**
	 * Re-reads both modes from preferences so the indicators match the stored values.
	 */
	static void updateModeIndicators(Audio25671 activity)
	{
		activity.updateShuffleIndicator(activity.getPlaylistMode());
		activity.updateRepeatIndicator(activity.getRepeatMode());
	}

	static PlaylistExpandTask clearExpandTask(Audio25671 activity)
	{
		activity.playlistSyncHelper = null;
		return null;
	}

	/**
	 * Posted on the seek bar by updateSeekBar one second ahead while the service is playing.
	 */
	Runnable progressUpdater = new ProgressUpdater(this);

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		LifecycleHelper.onBackPressed(this);

		super.onBackPressed();
	}

	/**
	 * Play hands over the playlist and sends the activity's current index, 0 without a playlist;
	 * pause and stop only send the action. Prev and next go to the service when it plays these
	 * tracks, otherwise they only move the current index and redraw the list. The shuffle box
	 * toggles the mode and the repeat box cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			switch (v.getId())
			{
			case R.id.play:
				// Is the service ready?
				if (this.audioService != null)
				{
					this.audioService.setPlaylist(this.playlist);
					this.audioService.refreshPlaylist();

					Intent startIntent = new Intent(this.audioService.getPlayAction());
					// The index is sent together with the playlist just given to the service, so
					// both refer to the same track order.
					int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
					startIntent.putExtra("fr.evdaro.quranmp3.extra.TRACK_INDEX", trackIndex);
					startIntent.putExtra("fr.evdaro.quranmp3.extra.PLAYER_TYPE", 0);
					startService(startIntent);
				}
				break;

			case R.id.pause:
				if (this.audioService != null)
				{
					Intent pauseIntent = new Intent(this.audioService.getPauseAction());
					startService(pauseIntent);
				}
				break;

			case R.id.stop:
				if (this.audioService != null)
				{
					Intent stopIntent = new Intent(this.audioService.getStopAction());
					startService(stopIntent);
				}
				break;
			case R.id.prev:
				if (this.isPlayingPlaylist())
				{
					// Send a skip to previous command to the audio service.
					Intent prevIntent = new Intent(this.audioService.getPreviousAction());
					startService(prevIntent);
				}
				else
				{
					if (this.playlist != null)
					{
						// Update the playlist without playing.
						this.playlist.moveToPrevious();

						// Update the UI.
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast toast = Toast.makeText(Audio25671.this, R.string.error_no_playlist,
							Toast.LENGTH_LONG);
						toast.show();
					}
				}
				break;
			case R.id.next:
				if (this.isPlayingPlaylist())
				{
					// Send a skip to next command to the audio service.
					Intent nextIntent = new Intent(this.audioService.getNextAction());
					startService(nextIntent);
				}
				else
				{
					if (this.playlist != null)
					{
						// Update the playlist without playing.
						this.playlist.moveToNext(AdvanceMode.MANUAL);

						// Update the UI.
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast toast = Toast.makeText(Audio25671.this, R.string.error_no_playlist,
							Toast.LENGTH_LONG);
						toast.show();
					}
				}
				break;

			case R.id.indicator_shuffle_box:
				if (this.getPlaylistMode() == PlaylistMode.SEQUENTIAL)
				{
					this.setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
				}
				else
				{
					this.setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
				}
				break;
			case R.id.indicator_repeat_box:
				RepeatMode repeatMode = this.getRepeatMode();

				switch (repeatMode)
				{
				case OFF:
					this.setRepeatMode(RepeatMode.ONE_TRACK, "Repeating current song.");
					break;
				case ONE_TRACK:
					this.setRepeatMode(RepeatMode.ALL_TRACKS, "Repeating all songs.");
					break;
				case ALL_TRACKS:
					this.setRepeatMode(RepeatMode.OFF, "Repeat is off.");
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * The item id holds the list position and the group id the action. onCreateContextMenu adds
	 * groups 1 to 4 and 6; the other groups act on cache downloads, playback of the current track
	 * and cached files. A position of -1 or an unknown group goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		boolean handled;

		int position = item.getItemId();
		if (position != -1)
		{
			position += listOffset;

			int groupId = item.getGroupId();
			switch (groupId)
			{
			case 1:
				if (ringtoneAllowed)
				{
					setRingtoneFromPlaylist(position, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (notificationAllowed)
				{
					setRingtoneFromPlaylist(position, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (alarmAllowed)
				{
					setRingtoneFromPlaylist(position, RingtoneManager.TYPE_ALARM);
				}
				break;
			case 4:
				if (shareAllowed)
				{
					Intent shareIntent = null;

					if (this.playlist != null)
					{
						AudioItem item2 = this.playlist.getItem(position);
						if (item2 != null)
						{
							String nowPlaying = buildNowPlayingText(item2);

							if (nowPlaying.length() == 0)
							{
                                String title = ActionBarHelper.getTitle(this, actionBarTheme);
								nowPlaying = getString(R.string.listening_to) + " " + title;
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						}
						else
						{
							Toast toast = Toast.makeText(Audio25671.this,
								R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
							toast.show();
						}
					}
					else
					{
						Toast toast = Toast.makeText(Audio25671.this,
							R.string.error_no_attached_playlist, Toast.LENGTH_LONG);
						toast.show();
					}

					if (shareIntent != null)
					{
						startActivity(shareIntent);
					}
				}
				break;
			// Stores the item and opens dialog 3, whose onPrepareDialog starts the fetch for it.
			case 6:
				AudioItem item2 = null;
				if (this.playlist != null)
				{
					item2 = this.playlist.getItem(position);
					if (item2 != null)
					{
						item2.getStreamType().isLive();
					}
				}

				if (item2 != null)
				{
					this.trackInfoItem = item2;
					showDialog(3);
				}
				break;
			// Groups 11 and 12 download a cacheable, non-live item, directly through the attached
			// cache service or by a DOWNLOAD intent; they differ only in the last flag and the
			// AUTOPLAY extra, true for 11 and false for 12.
			case 11:
				if (this.playlist != null)
				{
					AudioItem cacheItem = this.playlist.getItem(position);
					if (cacheItem != null && cacheItem.isCacheable() && !cacheItem.getStreamType().isLive())
					{
						if (this.audioCacheService != null)
						{
							this.audioCacheService.download(cacheItem.getUri(), false, true);
						}
						else
						{
							Intent cacheIntent = new Intent(
								"fr.evdaro.quranmp3.AudioCache.action.DOWNLOAD");
							cacheIntent.putExtra("fr.evdaro.quranmp3.extra.FROM_URI", cacheItem.getUri());
							cacheIntent.putExtra("fr.evdaro.quranmp3.extra.AUTOPLAY", true);
							Audio25671.this.startService(cacheIntent);
						}
					}
				}
				break;
			case 12:
				if (this.playlist != null)
				{
					AudioItem cacheItem = this.playlist.getItem(position);
					if (cacheItem != null && cacheItem.isCacheable() && !cacheItem.getStreamType().isLive())
					{
						if (this.audioCacheService != null)
						{
							this.audioCacheService.download(cacheItem.getUri(), false, false);
						}
						else
						{
							Intent cacheIntent = new Intent(
								"fr.evdaro.quranmp3.AudioCache.action.DOWNLOAD");
							cacheIntent.putExtra("fr.evdaro.quranmp3.extra.FROM_URI", cacheItem.getUri());
							cacheIntent.putExtra("fr.evdaro.quranmp3.extra.AUTOPLAY", false);
							Audio25671.this.startService(cacheIntent);
						}
					}
				}
				break;
			case 13:
				if (this.playlist != null && this.audioCacheService != null)
				{
					AudioItem cacheItem = this.playlist.getItem(position);
					if (cacheItem != null)
					{
						this.audioCacheService.cancelDownload(cacheItem.getUri());
					}
				}
				break;
			// Both groups start playback at the position just like a list click.
			case 14:
				playTrackAt(position);
				break;
			case 15:
				playTrackAt(position);
				break;
			// Pause and stop act only when the position is the current track of the playlist the
			// service is playing.
			case 16:
				if (this.audioService != null)
				{
					if (this.playlist != null
						&& (this.playlist.hasSameTracks(this.audioService.getPlaylist()) && this.playlist
							.isCurrentIndex(position)))
					{
						this.audioService.refreshPlaylist();
						this.audioService.setAutoPlay(false);

						Intent firstTrackIntent = new Intent(this.audioService.getPauseAction());
						startService(firstTrackIntent);
					}
				}
				break;
			case 17:
				if (this.audioService != null)
				{
					if (this.playlist != null
						&& (this.playlist.hasSameTracks(this.audioService.getPlaylist()) && this.playlist
							.isCurrentIndex(position)))
					{
						this.audioService.refreshPlaylist();
						this.audioService.setAutoPlay(false);

						Intent lastTrackIntent = new Intent(this.audioService.getStopAction());
						startService(lastTrackIntent);
					}
				}
				break;
			// Rewinds to zero: a current track playing here is also seeked to 0, and the cache's
			// saved position for the URI is reset whenever the cache service is attached; the list
			// is redrawn only when one of these happened.
			case 18:
				if (this.audioService != null && this.playlist != null)
				{
					boolean refreshList = false;

					if (this.playlist.hasSameTracks(this.audioService.getPlaylist())
						&& this.playlist.isCurrentIndex(position))
					{
						this.audioService.refreshPlaylist();
						this.audioService.setAutoPlay(false);

						this.audioService.seekTo(0);
						refreshList = true;

						if (this.audioCacheService != null)
						{
							this.audioCacheService.setSavedPosition(this.playlist.getUri(position), 0);
						}
					}
					else if (this.audioCacheService != null)
					{
						this.audioCacheService.setSavedPosition(this.playlist.getUri(position), 0);
						refreshList = true;
					}

					if (refreshList)
					{
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes the item's cached file, through the attached cache service or by a DELETE
			// intent.
			case 19:
				if (this.playlist != null)
				{
					AudioItem deleteItem = this.playlist.getItem(position);
					if (deleteItem != null)
					{
						if (this.audioCacheService != null)
						{
							this.audioCacheService.deleteCachedFile(deleteItem.getUri());
						}
						else
						{
							Intent deleteIntent = new Intent(
								"fr.evdaro.quranmp3.AudioCache.action.DELETE");
							deleteIntent.putExtra("fr.evdaro.quranmp3.extra.FROM_URI",
								deleteItem.getUri());
							startService(deleteIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}

			handled = true;
		}
		else
		{
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	/**
	 * Inflates the controls, wires click listeners and the action bar, then restores dialog, title
	 * and refresh state from the bundle. If the playlist manager is idle, an expandable playlist
	 * is requested from it as a saved JSON file and a fixed one is built directly from the
	 * resource arrays. If the manager is still running, only the flags are set and the spinner is
	 * shown while it expands.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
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

		if (this.playButton == null)
		{
			this.playButton = (ImageButton)findViewById(R.id.play);
		}

		if (this.playButton != null)
		{
			this.playButton.setOnClickListener(this);
		}

		if (this.pauseButton == null)
		{
			this.pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (this.pauseButton != null)
		{
			this.pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		View shuffleButton = findViewById(R.id.indicator_shuffle_box);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}

		View repeatButton = findViewById(R.id.indicator_repeat_box);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		if (this.actionBarTheme == -1)
		{
            this.actionBarTheme = ActionBarHelper.chooseTheme(this);
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			ActionBarHelper.setHomeEnabled(actionBar, false);

            ActionBarHelper.initTheme(actionBar, actionBarTheme);
		}

		// Register the list view for context menus.
		ListView v = getListView();
		registerForContextMenu(v);

		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null)
		{
			backgroundImage.setImageResource(R.drawable.audio25671_background_image);
		}

		View frosting = findViewById(R.id.background_frosting);
		if (frosting != null)
		{
			// Half-transparent dark grey (alpha 0x7F) laid over the background image.
			frosting.setBackgroundColor(0x7F333333);
		}

        boolean refreshing = false;
        if (savedInstanceState != null)
        {

            // Recreating this activity. See if we should show the track info.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
            {
                refreshing = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState
                .getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenActionReady = savedInstanceState.getBoolean(
                "StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // The track resources decide whether the playlist needs loading from the manager or can be
        // built in place.
        if (!Audio25671_PlaylistManager.isRunning(this))
        {
            this.playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio25671_track_types,
                    R.array.Audio25671_track_files);


            if (this.playlistExpandable)
            {
                this.needRefreshAction = true;

                long maxAge = 0;

                // Normally the request allows a saved copy up to 24 * 60 * 60 * 1000 = 86,400,000
                // ms old; while track info is shown or being fetched it carries a maximum age of 0
                // instead.
                if (!this.showingTrackInfo && !refreshing)
                {
                    maxAge = 24 * 60 * 60 * 1000;
                }

                Intent loadIntent = new Intent("fr.evdaro.quranmp3.Audio25671.PlaylistManager.action.LOAD", null,
                        Audio25671.this,
                        Audio25671_PlaylistManager.class);

                loadIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME",
                    "Audio25671_playlist.json");

                loadIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    maxAge);

                startService(loadIntent);
            }
            else
            {
                playlist = new PlaylistBuilder(Audio25671.this)
                        .setName("Audio25671/playlist_247539_62321_25671")
                        .setTracks(Audio25671.this,
                                R.array.Audio25671_track_files,
                                R.array.Audio25671_track_titles,
                                R.array.Audio25671_track_descriptions,
                                R.array.Audio25671_track_types)
                        .setExpandMode(ExpandMode.AUTOMATIC)
                        .setPlaylistMode(getPlaylistMode())
                        .setRepeatMode(getRepeatMode())
                        .setActivityName(getClass().getName())
                        .build();

                // A fixed playlist needs no load, so the list is filled immediately.
                restoreListPosition(v);
            }
        }
        else
        {
            // After recreation the bundle already restored these flags, so they are only
            // recomputed on a fresh start.
            if (savedInstanceState == null)
            {
                this.playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio25671_track_types,
                        R.array.Audio25671_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            // Restores the spinner when an expansion started before this instance existed.
            if (Audio25671_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LifecycleHelper.onCreate(this);

		ActivityHelper.init(this);
	}

	/**
	 * Menu item ids are the raw list position, and onContextItemSelected adds listOffset back. The
	 * header uses the item's title, falling back to a generic title when the playlist has no item
	 * there; nothing is added for an invalid index.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
									ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int position = info.position + listOffset;
		if (this.playlist != null && this.playlist.isValidIndex(position))
		{
			AudioItem item = this.playlist.getItem(position);

			if (item != null)
			{
				menu.setHeaderTitle(item.getTitle());

				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed)
			{
				menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationAllowed)
			{
				menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmAllowed)
			{
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed)
			{
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}

		}
	}

	/**
	 * Dialog 0 comes from DialogFactory, 2 is the track info view built once and filled in
	 * onPrepareDialog, and 3 is the indeterminate progress shown while details are fetched.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog result = null;

		switch (id)
		{
		case 0:
			result = DialogFactory.createDialog(this);
			break;
		case 2:
			LayoutInflater inflater = LayoutInflater.from(this);
			this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			AlertDialog trackInfoDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(R.string.ok,
							new TrackInfoOkListener2(this)).setOnCancelListener(
							new TrackInfoCancelListener2(this)).create();

			result = trackInfoDialog;
			break;
		case 3:
			ProgressDialog trackInfoProgressDialog = new ProgressDialog(this);
			trackInfoProgressDialog.setMessage(getString(R.string.getting_track_info));
			trackInfoProgressDialog.setIndeterminate(true);
			trackInfoProgressDialog.setOnCancelListener(new TrackInfoProgressCancelListener(this));

			result = trackInfoProgressDialog;
			break;
		default:
			result = super.onCreateDialog(id);
			break;
		}

		return result;
	}

	/**
	 * The share provider gets its intent when the menu is built, so it reflects the track at that
	 * moment. The refresh item is kept only when needRefreshAction is set, and a spinner requested
	 * earlier is started now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuVisible)
		{
			MenuItem share = menu.findItem(R.id.share);
			if (share != null)
			{
				ShareActionProvider provider = (ShareActionProvider) share.getActionProvider();
				provider.setShareHistoryFileName("share_history.xml");
				Intent shareIntent = buildShareIntent();
				provider.setShareIntent(shareIntent);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		inflater.inflate(R.menu.default_options_menu, menu);

		if (this.needRefreshAction)
		{
			this.refreshMenuItem = menu.findItem(R.id.refresh);

			if (this.startProgressWhenActionReady)
			{
				showRefreshProgress();
			}
		}
		else
		{
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Cancels any track info fetch and drops the references to the service and background image,
	 * then stops the time blinking.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		AudioService serviceToClear = audioService;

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
		stopTimeBlink(this);
	}

	/**
	 * Playback starts only for non-negative playlist positions.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int listPosition, long id)
	{
		int position = this.listOffset + listPosition;
		if (position >= 0)
		{
			playTrackAt(position);
		}

		super.onListItemClick(l, v, listPosition, id);
	}

	/**
	 * Shuffle items leave handled false, so they also reach ActionBarHelper and the superclass;
	 * repeat items count as handled only when a playlist exists; goto_current_track shows the
	 * no-current-track toast in every case.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
		case R.id.stop:
			if (this.audioService != null)
			{
				// Call for service to stop.
				Intent intent = new Intent(this.audioService.getStopAction());
				startService(intent);
			}
			handled = true;
			break;
		case R.id.refresh:
			// The scroll position is saved first so the list can return to it when the expanded
			// playlist arrives.
			savePlaybackPosition();
			expandPlaylist();
			handled = true;
			break;
		case R.id.share:
			Intent shareIntent = buildShareIntent();
			this.startActivity(shareIntent);
			handled = true;
			break;
		case R.id.shuffle_mode_on:
			this.setPlaylistMode(PlaylistMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			this.setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			if (this.playlist != null)
			{
				this.setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (this.playlist != null)
			{
				this.setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (this.playlist != null)
			{
				this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.goto_current_track:
			if (this.playlist != null)
			{
				AudioService audioService = this.audioService;
			}

			Toast toast = Toast.makeText(Audio25671.this, R.string.no_current_track_available,
				Toast.LENGTH_LONG);
			toast.show();
			handled = true;
			break;
		default:
			break;
		}

		if (handled || ActionBarHelper.handleOptionsItem(this, item))
		{
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the list scroll position and player state on every pause.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		savePlaybackPosition();

		LifecycleHelper.beforePause();
		LifecycleHelper.onPause();

		this.retainingInstance = false;
	}

	/**
	 * For dialog 2, each field shows its heading, divider line and text when non-empty and hides
	 * all three otherwise, and the title falls back to no_title. For dialog 3 it starts the fetch
	 * for trackInfoItem: live streams use LiveInfoTask, assets are opened from the app's assets,
	 * other items use UrlTrackInfoTask. Without an item it posts NoItemRunnable instead.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == 2)
		{
            if (this.showingTrackInfo && this.trackInfoView != null)
            {
                TextView titleTextView = (TextView)this.trackInfoView.findViewById(R.id.title_text);

                if (titleTextView != null)
                {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0)
                    {
                        titleTextView.setText(this.trackInfoTitle);
                    }
                    else
                    {
                        titleTextView.setText(getString(R.string.no_title));
                    }
                }

                View artistHeadingView = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);

                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
                {
                    if (artistHeadingView != null)
                    {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (artistLineView != null)
                    {
                        artistLineView.setVisibility(View.VISIBLE);
                    }

                    if (artistTextView != null)
                    {
                        artistTextView.setText(this.trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeadingView != null)
                    {
                        artistHeadingView.setVisibility(View.GONE);
                    }

                    if (artistLineView != null)
                    {
                        artistLineView.setVisibility(View.GONE);
                    }

                    if (artistTextView != null)
                    {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)this.trackInfoView.findViewById(R.id.album_text);

                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
                {
                    if (albumHeadingView != null)
                    {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (albumLineView != null)
                    {
                        albumLineView.setVisibility(View.VISIBLE);
                    }

                    if (albumTextView != null)
                    {
                        albumTextView.setText(this.trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeadingView != null)
                    {
                        albumHeadingView.setVisibility(View.GONE);
                    }

                    if (albumLineView != null)
                    {
                        albumLineView.setVisibility(View.GONE);
                    }

                    if (albumTextView != null)
                    {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)this.trackInfoView.findViewById(R.id.year_text);

                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
                {
                    if (yearHeadingView != null)
                    {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (yearLineView != null)
                    {
                        yearLineView.setVisibility(View.VISIBLE);
                    }

                    if (yearTextView != null)
                    {
                        yearTextView.setText(this.trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeadingView != null)
                    {
                        yearHeadingView.setVisibility(View.GONE);
                    }

                    if (yearLineView != null)
                    {
                        yearLineView.setVisibility(View.GONE);
                    }

                    if (yearTextView != null)
                    {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);

                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeadingView != null)
                    {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLineView != null)
                    {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setText(this.trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeadingView != null)
                    {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }

                    if (shoutcastLineView != null)
                    {
                        shoutcastLineView.setVisibility(View.GONE);
                    }

                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)this.trackInfoView.findViewById(R.id.description_text);

                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
                {
                    if (descriptionHeadingView != null)
                    {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLineView != null)
                    {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setText(this.trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so it runs after the new text has been laid out.
                            scrollView.post(new ScrollToEndRunnable(this, scrollView));
                        }
                    }
                }
                else
                {
                    if (descriptionHeadingView != null)
                    {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }

                    if (descriptionLineView != null)
                    {
                        descriptionLineView.setVisibility(View.GONE);
                    }

                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
		}
		else if (id == 3)
		{
            AudioItem item = this.trackInfoItem;

            if (item != null)
			{
				if (item.getStreamType().isLive())
				{
					this.trackInfoItem = item;

					LiveInfoCallback liveInfoCallback = new LiveInfoCallback(this, item);
					LiveInfoTask trackInfoTask = new LiveInfoTask(liveInfoCallback);

					this.trackInfoTask = trackInfoTask;
					trackInfoTask.execute(item.getUri());
				}
				else
				{
					this.trackInfoItem = item;

					TrackInfoCallback2 trackInfoCallback = new TrackInfoCallback2(
						Audio25671.this, item);

					if (item.isAsset())
					{
						AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoCallback);

						this.trackInfoTask = assetInfoTask;

						AssetFileDescriptor afd = null;

						try
						{
							String audioFile = item.getUri();
							String albumFolder = playlist != null ? playlist.getFolder() : null;

							// Assets are read under the playlist folder when one is set: folder
							// album and URI 01.mp3 open album/01.mp3.
							if (albumFolder != null && !"".equals(albumFolder))
							{
								audioFile = albumFolder + "/" + audioFile;
							}

							afd = getAssets().openFd(audioFile);

							assetInfoTask.execute(afd);
						}
						catch (IOException e)
						{
							// An asset that cannot be opened clears the fetch state and is
							// reported through IoErrorRunnable on the handler.
							e.printStackTrace();

							this.trackInfoTask = null;
							this.trackInfoItem = null;

							if (handler != null)
							{
								handler.post(new IoErrorRunnable(this, item));
							}
						}
					}
					else
					{
						UrlTrackInfoTask urlInfoTask = new UrlTrackInfoTask(trackInfoCallback);

						this.trackInfoTask = urlInfoTask;
						urlInfoTask.execute(item.getUri());
					}
				}
			}
			else
			{
				if (handler != null)
				{
					handler.post(new NoItemRunnable(Audio25671.this));
				}
			}
		}
	}

	/**
	 * Checks the submenu entries matching the stored shuffle and repeat modes each time the menu
	 * is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null)
		{
			SubMenu subMenu = shuffleMenuItem.getSubMenu();
			if (subMenu != null)
			{
                PlaylistMode mode = this.getPlaylistMode();

				MenuItem modeMenuItem = subMenu.findItem(mode == PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off
							: R.id.shuffle_mode_on);
				if (modeMenuItem != null)
				{
					modeMenuItem.setChecked(true);
				}
			}
		}

		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null)
		{
			SubMenu subMenu = repeatMenuItem.getSubMenu();
			if (subMenu != null)
			{
				int id = R.id.repeat_mode_off;

				RepeatMode mode = this.getRepeatMode();
				switch (mode)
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

				MenuItem modeMenuItem = subMenu.findItem(id);
				if (modeMenuItem != null)
				{
					modeMenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);

		listState = savedInstanceState.getParcelable(LIST_STATE);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Restore the list state.
		if (listState != null)
		{
			getListView().onRestoreInstanceState(listState);
			// Cleared so a later resume without a new saved state does not move the list again.
			listState = null;
		}

		LifecycleHelper.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance()
	{
		this.retainingInstance = true;

		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Saves the list state, the track info fields (null ones are skipped, so they read back as
	 * null), the dialog scroll offset while the dialog is shown, the refresh flags and the title
	 * for onCreate to restore.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Save the list state.
		listState = getListView().onSaveInstanceState();
		outState.putParcelable(LIST_STATE, listState);

		if (this.trackInfoItem != null)
		{
			// Save the item whose track info is being retrieved.
			outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
		}

		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

		if (this.showingTrackInfo && this.trackInfoView != null)
		{
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		if (this.trackInfoTitle != null)
		{
			outState.putString("TrackInfoTitle", this.trackInfoTitle);
		}

		if (this.trackInfoAlbum != null)
		{
			outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		}

		if (this.trackInfoArtist != null)
		{
			outState.putString("TrackInfoArtist", this.trackInfoArtist);
		}

		if (this.trackInfoYear != null)
		{
			outState.putString("TrackInfoYear", this.trackInfoYear);
		}

		if (this.trackInfoShoutcast != null)
		{
			outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		}

		if (this.trackInfoDescription != null)
		{
			outState.putString("TrackInfoDescription",
					this.trackInfoDescription);
		}

		outState.putBoolean("StartProgressWhenActionReady",
			this.startProgressWhenActionReady);

        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);


		if (this.statusText != null)
		{
			// Save the title.
			outState.putString(STATUS_TEXT, this.statusText);
		}
	}

	/**
	 * Binds to the service with a START intent limited to this package unless a bind is already
	 * under way, registers the three receivers, and refreshes the seek bar, which stays disabled
	 * until the service is attached.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		LifecycleHelper.onStart();

		ActionBarHelper.applyTheme(getSupportActionBar(), this.actionBarTheme);

		this.playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound)
		{
			if (!bindRequested)
			{
				bindRequested = true;

				Intent startIntent = new Intent("fr.evdaro.quranmp3.audio.action.START");
				startIntent.setPackage(getPackageName());
				startIntent.putExtra("fr.evdaro.quranmp3.extra.PLAYER_TYPE", 0);
				Audio25671.this.bindService(startIntent, audioServiceConnection,
						Context.BIND_AUTO_CREATE);
			}
		}


		IntentFilter intentFilter = provideIntentFilter();

		getAudioServiceReceiver(intentFilter);

		// Register for the set ringtone receiver.
		getSetRingtoneReceiver();

		// Register for playlist load.
		getPlaylistManagerReceiver();

		updateSeekBar();
	}

	/**
	 * Saves an expandable playlist unless a save is already running, cancels track loading,
	 * unbinds and unregisters the receivers, then drops the cached title view and seek bar so the
	 * next start looks them up again. Broadcasts sent while stopped are not received, and onStart
	 * resyncs the controls through updateSeekBar.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (this.playlistExpandable && !Audio25671_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}

		if (this.trackLoadTask != null)
		{
            this.trackLoadTask.cancel(true);
            this.trackLoadTask = null;
		}

		// Disconnect from the audio service.
		if (serviceBound)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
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

		trackTitleView = null;

		seekBar = null;

		hideRefreshProgress();

		LifecycleHelper.onStop();
	}

	@Override
	protected void onUserLeaveHint()
	{
		// The user has pressed home and the activity will be stopped or the user has switched to
		// another app.

		AudioService audioService = this.audioService;
	}
}
