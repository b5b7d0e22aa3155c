/*
 * Activity showing one fixed playlist, built from array resources, with transport buttons, a seek
 * bar, shuffle and repeat indicators, a per-track context menu (ringtone, share, track info, cache
 * actions) and an options menu. It binds to AudioService in onStart and unbinds in onStop,
 * registering three broadcast receivers over the same span. The playlist is either built directly
 * from resources or loaded and expanded by Audio26665_PlaylistManager, whose replies reach
 * PlaylistManagerReceiver. Shuffle and repeat modes are kept in the AudioActivity preferences and
 * pushed into both the local and the service playlists. The receivers read and write the
 * package-visible fields audioService, playlist, seekBar and statusText directly.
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

public class Audio26665 extends SherlockListActivity implements View.OnClickListener {

	private MetadataTask metadataTask;
	private Audio26665$AudioServiceReceiver audioServiceReceiver;
	private Audio26665$SetRingtoneReceiver setRingtoneReceiver;
	private Audio26665$PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * -1 means not resolved yet; onCreate fills it once from ActionBarHelper, and it keys the
	 * theme and the action bar title used in share text.
	 */
	int themeId = -1;

	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View trackInfoView;

	private ImageView backgroundImage;

	/**
	 * Created on the thread that builds the activity, so runnables posted from onPrepareDialog run
	 * there after the current callback returns.
	 */
	private final Handler handler = new Handler();

	private PlayerType playerType = PlayerType.STREAM;
	private Toast statusToast = null;

	boolean serviceBound = false;
	/**
	 * Set before every bindService call and cleared with serviceBound in onStop, so onStart does
	 * not issue a second bind while one is pending.
	 */
	private boolean serviceBindRequested = false;
	private ServiceConnection audioServiceConnection = new AudioServiceConnection(this);
	private ServiceConnection audioCacheConnection = new AudioCacheConnection(this);
	/**
	 * Null until the service connection delivers it and again after onDestroy, so callers check it
	 * first.
	 */
	AudioService audioService;
	boolean cacheBound;
	AudioCacheService audioCacheService;
	private boolean configurationChanging;
	/**
	 * List scroll state saved in onSaveInstanceState, picked up in onRestoreInstanceState and
	 * applied once in onResume.
	 */
	private Parcelable listState;
	/**
	 * Added to list positions to get playlist indexes; this class never assigns it, so it stays 0
	 * and positions equal indexes.
	 */
	private int listOffset;

	/**
	 * Track info dialog state; all of it is written in onSaveInstanceState and read back in
	 * onCreate so dialog 2 can be refilled after recreation, with trackInfoScrollY as the saved
	 * scroll offset.
	 */
	boolean showingTrackInfo;
	AudioItem trackInfoItem;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	TrackInfoTask trackInfoTask;

	Playlist playlist;
	/**
	 * Last text passed to setTrackTitle; saved across recreation, and the receivers compare it
	 * with the no-track string.
	 */
	String statusText;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * True when the track resources need expansion by the manager service; saved across recreation
	 * and checked in onStop before saving.
	 */
	private boolean playlistExpandable;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a spinner request made while the refresh menu item did not yet exist;
	 * onCreateOptionsMenu applies it.
	 */
	private boolean refreshProgressPending;
	/**
	 * Keeps the refresh item in the options menu; set only when the playlist is expandable.
	 */
	private boolean refreshNeeded;
	PlaylistExpandTask expandTask;

	boolean unusedFlag = false;
	SeekBar seekBar;
	TextView currentTimeView;
	private TextView totalTimeView;

	/**
	 * Group ids for the context menu; onContextItemSelected switches on the literal values 1 to 4
	 * and 6, which are these same numbers.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_DETAILS = 6;

	// Shows the text in a reused toast; null or empty text is ignored.
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			// Created once and reused, so a new message replaces the text of the toast already on
			// screen.
			if (statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null) {
				statusToast.setText(text);
				statusToast.show();
			}
		}
	}

	/**
	 * Stores the text in statusText first, so it is saved even when the view is missing. The view
	 * lookup is cached, and playTrack and onStop reset the cache to null to force a fresh
	 * findViewById.
	 */
	final void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Looks up the seek bar on every call. When this screen's playlist is the one the service
	 * plays, it enables the bar, sets its maximum to the service duration, shows position and
	 * total time, installs the change listener and syncs the play/pause buttons. In every other
	 * case it only disables the bar.
	 */
	final void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// trackTitleView is null after playTrack or onStop, so the first update after
					// either one reloads the title from the service.
					if (trackTitleView == null)
						setTrackTitle(audioService.getNowPlayingText());
					int position = audioService.getPosition();
					// -1 means the service has no position; it is shown as 0 and "0:00". For
					// example, position 65000 shows as whatever TimeFormatter gives for it, and
					// the bar sits at 65000 out of the duration.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else
						setTotalTimeText("0:00");
					if (audioService.isPlaying()) {
						// Schedules a single progress update one second later, and only while the
						// service reports playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener(this));
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Compares by source, not identity, so a reloaded or expanded copy of the same playlist still
	 * counts as the one being played.
	 */
	final boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null
				&& playlist.isSameSource(audioService.getPlaylist());
	}

	/**
	 * Ticker and updater are both built with this activity; the receiver starts and stops the
	 * ticker as play state changes, and updateSeekBar posts the updater.
	 */
	ProgressTicker progressIndicator = new ProgressTicker(new ProgressTickListener(this));

	Runnable progressUpdater = new ProgressUpdater(this);

	/**
	 * Asks the manager service to write the current playlist to Audio26665_playlist.json; the
	 * write happens in that service, and the result arrives as PLAYLIST_SAVED.
	 */
	final void savePlaylist() {
		Intent commandIntent = new Intent(
				"fr.evdaro.quranmp3.Audio26665.PlaylistManager.action.SAVE", null, this,
				Audio26665_PlaylistManager.class);
		commandIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME",
				"Audio26665_playlist.json");
		commandIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST", playlist);
		startService(commandIntent);
	}

	/**
	 * Builds a request playlist without tracks, carrying only source, modes and owner, and asks
	 * the manager to fill it from the four track array resources and save it afterwards. The reply
	 * comes as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver, and the refresh spinner
	 * shows meanwhile. If the builder returns null, the existing playlist is rebound to the list
	 * instead.
	 */
	final void expandPlaylist() {
		Intent commandIntent = new Intent(
				"fr.evdaro.quranmp3.Audio26665.PlaylistManager.action.EXPAND", null, this,
				Audio26665_PlaylistManager.class);
		Playlist expArgs = new PlaylistBuilder(this)
				.setSource("Audio26665/playlist_247539_62321_26665")
				.setExpandMode(ExpandMode.AUTOMATIC)
				.setPlaylistMode(getShuffleMode())
				.setRepeatMode(getRepeatMode())
				.setOwner(this.getClass().getName())
				.build();
		if (expArgs != null) {
			commandIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST", expArgs);
			commandIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILES_RES_ID",
					R.array.Audio26665_track_files);
			commandIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Audio26665_track_titles);
			commandIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio26665_track_descriptions);
			commandIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Audio26665_track_types);
			commandIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME",
					"Audio26665_playlist.json");
			commandIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(commandIntent);
			showRefreshProgress();
		} else {
			Toast.makeText(this, "Unable to expand playlist.",
					Toast.LENGTH_LONG).show();
			ListView lv = getListView();
			loadListAdapter(lv);
		}
	}

	/**
	 * The stored PLAYLIST_MODE wins, defaulting to SEQUENTIAL. Because valueOf throws rather than
	 * returning null, newMode stays null only when no preferences object is returned. In that case
	 * it falls back to the local playlist, then the service, then SEQUENTIAL.
	 */
	final PlaylistMode getShuffleMode() {
		PlaylistMode newMode = null;

		SharedPreferences prefs = getSharedPreferences(
				"fr.evdaro.quranmp3.AudioActivity",
				MODE_PRIVATE);
		if (prefs != null) {
			String modeName = prefs.getString(
					"PLAYLIST_MODE",
					PlaylistMode.SEQUENTIAL.name());
			newMode = PlaylistMode.valueOf(modeName);
		}

		if (newMode == null) {
			if (playlist != null) {
				newMode = playlist.getPlaylistMode();
			} else {
				if (audioService != null) {
					newMode = audioService.getPlaylistMode();
				} else {
					newMode = PlaylistMode.SEQUENTIAL;
				}
			}
		}
		return newMode;
	}

	/**
	 * Same lookup order as getShuffleMode, using REPEAT_MODE with OFF as the default.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode newMode = null;

		SharedPreferences prefs = getSharedPreferences(
				"fr.evdaro.quranmp3.AudioActivity",
				MODE_PRIVATE);
		if (prefs != null) {
			String modeName = prefs.getString("REPEAT_MODE",
					RepeatMode.OFF.name());
			newMode = RepeatMode.valueOf(modeName);
		}

		if (newMode == null) {
			if (playlist != null) {
				newMode = playlist.getRepeatMode();
			} else {
				if (audioService != null) {
					newMode = audioService.getRepeatMode();
				} else {
					newMode = RepeatMode.OFF;
				}
			}
		}
		return newMode;
	}

	/**
	 * Marks trackIndex as current locally, hands the playlist to the service with shuffle-on-start
	 * off, and starts the service's play action for that index. Nothing happens unless the adapter
	 * has an item at the index and a service is bound. If the activity is not yet bound, it binds
	 * with the same intent; otherwise it refreshes the seek bar at once.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		AudioItem t = (AudioItem) getListAdapter().getItem(trackIndex);
		if (t != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.notifyPlaylistChanged();
			audioService.setShuffleOnStart(false);
			Intent intent = new Intent(audioService.getPlayAction());
			intent.putExtra("fr.evdaro.quranmp3.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Cleared so the next updateSeekBar reloads the title from the service.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	// Moves the given playlist to the service's now playing track and hands
	// it to the service.
	void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.beginComparison();
				// If the service already holds a playlist equal to the activity's, its index is
				// left alone. Otherwise a playlist from another source is not handed over at all:
				// the method returns before setPlaylist.
				if (!servicePlaylist.isSame(playlist)) {
					if (!servicePlaylist.isSameSource(newPlaylist)) {
						return;
					}
					// The service playlist's index is trusted only while it still points at the
					// item the service is playing. Otherwise that item is searched for in
					// newPlaylist, first as the same item, then by source. Example: the service
					// index 4 holds track B while the service plays A; A is found at index 2 of
					// newPlaylist, so newPlaylist's current index becomes 2.
					int serviceIndex = servicePlaylist.getCurrentIndex();
					if (serviceIndex == -1
							|| !AudioItem.isSameTrack(
									servicePlaylist.getItem(serviceIndex),
									audioService.getCurrentItem())) {
						AudioItem serviceTrack = audioService.getCurrentItem();
						if (serviceTrack != null) {
							serviceIndex = newPlaylist.indexOf(serviceTrack);
							if (serviceIndex == -1) {
								serviceIndex = newPlaylist.indexOfSource(serviceTrack.getSource());
							}
						} else {
							serviceIndex = -1;
						}
					}
					// An index still -1 or out of range leaves newPlaylist's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(serviceIndex)) {
						newPlaylist.setCurrentIndex(serviceIndex);
					}
				}
				newPlaylist.setPlayerState(audioService.getState());
			}
			// Reached when the service has no playlist, or when its playlist is the same or shares
			// the source; the service then adopts newPlaylist.
			audioService.setPlaylist(newPlaylist);
			audioService.notifyPlaylistChanged();
		}
	}

	/**
	 * True only when a cache service is bound, the source is non-empty, and a file exists at the
	 * cache path for that source.
	 */
	boolean isCached(String source) {
		return audioCacheService != null && source != null && source.length() > 0
				&& new File(audioCacheService.getCachePath(source)).exists();
	}

	/**
	 * currentTimeView is only found by setCurrentTimeText, so until that has run once the ticker
	 * is not started here.
	 */
	void startProgressTicker() {
		if (progressIndicator != null && currentTimeView != null) {
			progressIndicator.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	void stopProgressTicker() {
		if (progressIndicator != null) {
			progressIndicator.stop();
		}
	}

	void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	@Override
	public void onBackPressed() {
		LifecycleHelper.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Handles the transport buttons and the shuffle and repeat boxes. Play always hands the local
	 * playlist to the service first, then plays its current index, or 0 when there is no playlist.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.notifyPlaylistChanged();
					Intent intent = new Intent(audioService.getPlayAction());
					int currentTrackIndex = 0;
					if (playlist != null) {
						currentTrackIndex = playlist.getCurrentIndex();
					}
					intent.putExtra("fr.evdaro.quranmp3.extra.TRACK_INDEX",
							currentTrackIndex);
					intent.putExtra("fr.evdaro.quranmp3.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When another playlist, or none, is playing, previous and next only move the
				// local cursor and redraw the list; the service is not told.
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPrevAction());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						BaseAdapter ba = (BaseAdapter) getListAdapter();
						if (ba != null) {
							ba.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(
							audioService.getNextAction());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(AdvanceMode.MANUAL);
						BaseAdapter ba = (BaseAdapter) getListAdapter();
						if (ba != null) {
							ba.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle_box) {
				if (getShuffleMode() == PlaylistMode.SEQUENTIAL) {
					setShuffleMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
				} else {
					setShuffleMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
				}
			} else if (id == R.id.indicator_repeat_box) {
				// Each tap cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
				// toast for each step.
				RepeatMode mode = getRepeatMode();
				switch (mode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK,
							"Repeating current song.");
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS,
							"Repeating all songs.");
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, "Repeat is off.");
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean success = true;
		int index = item.getItemId();
		if (index != -1) {
			// The item id is the list position given in onCreateContextMenu and the group id picks
			// the action. For example, with listOffset 0, a long press on row 3 gives absIndex 3.
			int absIndex = index + listOffset;
			switch (item.getGroupId()) {
			case 1:
				if (ringtoneMenuEnabled) {
					setAsRingtone(absIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (notificationMenuEnabled) {
					setAsRingtone(absIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (alarmMenuEnabled) {
					setAsRingtone(absIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			case 4:
				if (shareMenuEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem track = playlist.getItem(absIndex);
						if (track != null) {
							String trackName = buildNowPlayingText(track);
							if (trackName.length() == 0) {
								String actionBarTitle = ActionBarHelper
										.getTitle(this, themeId);
								trackName = getString(R.string.listening_to)
										+ " " + actionBarTitle;
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, trackName);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_attached_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 6:
				if (playlist != null) {
					AudioItem ai = playlist.getItem(absIndex);
					if (ai != null) {
						ai.getType().isLiveStream();
						trackInfoItem = ai;
						// Dialog 3 is the progress dialog; onPrepareDialog starts the info task
						// for trackInfoItem when it is shown.
						showDialog(3);
					}
				}
				break;
			// Downloads a cacheable, non-live track. Group 11 passes true as the third download
			// argument and as the AUTOPLAY extra; group 12 passes false in both places. Without a
			// bound cache service, the request is sent as a DOWNLOAD intent.
			case 11:
				if (playlist != null) {
					AudioItem ai = playlist.getItem(absIndex);
					if (ai != null) {
						if (ai.isCacheable()) {
							PlayerType pt = ai.getType();
							if (!pt.isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.download(ai.getSource(), false, true);
								} else {
									Intent intent = new Intent(
											"fr.evdaro.quranmp3.AudioCache.action.DOWNLOAD");
									intent.putExtra(
											"fr.evdaro.quranmp3.extra.FROM_URI",
											ai.getSource());
									intent.putExtra(
											"fr.evdaro.quranmp3.extra.AUTOPLAY", true);
									startService(intent);
								}
							}
						}
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem ai = playlist.getItem(absIndex);
					if (ai != null) {
						if (ai.isCacheable()) {
							PlayerType pt = ai.getType();
							if (!pt.isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.download(ai.getSource(), false, false);
								} else {
									Intent intent = new Intent(
											"fr.evdaro.quranmp3.AudioCache.action.DOWNLOAD");
									intent.putExtra(
											"fr.evdaro.quranmp3.extra.FROM_URI",
											ai.getSource());
									intent.putExtra(
											"fr.evdaro.quranmp3.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
				}
				break;
			case 13:
				// Keep-offline needs a bound cache service; without one, nothing happens.
				if (playlist != null && audioCacheService != null) {
					AudioItem ai = playlist.getItem(absIndex);
					if (ai != null) {
						audioCacheService.keepOffline(ai.getSource());
					}
				}
				break;
			// Groups 14 and 15 both play the selected track.
			case 14:
				playTrack(absIndex);
				break;
			case 15:
				playTrack(absIndex);
				break;
			case 16:
				// Pause, stop and rewind act only when the selected row is the current track of
				// the playlist the service is playing.
				if (audioService != null && playlist != null) {
					boolean primary = false;
					if (playlist.isSameSource(audioService.getPlaylist())
							&& playlist.isCurrentIndex(absIndex)) {
						primary = true;
					}
					if (primary) {
						audioService.notifyPlaylistChanged();
						audioService.setShuffleOnStart(false);
						Intent intent = new Intent(
								audioService.getPauseAction());
						startService(intent);
					}
				}
				break;
			case 17:
				if (audioService != null && playlist != null) {
					boolean primary = false;
					if (playlist.isSameSource(audioService.getPlaylist())
							&& playlist.isCurrentIndex(absIndex)) {
						primary = true;
					}
					if (primary) {
						audioService.notifyPlaylistChanged();
						audioService.setShuffleOnStart(false);
						Intent intent = new Intent(
								audioService.getStopAction());
						startService(intent);
					}
				}
				break;
			case 18:
				if (audioService != null && playlist != null) {
					boolean primary = false;
					boolean changed = false;
					if (playlist.isSameSource(audioService.getPlaylist())
							&& playlist.isCurrentIndex(absIndex)) {
						primary = true;
					}
					// Rewinding the playing track sets the service position to 0. Any other track
					// only gets updateCacheState with 0 for its source, and the list redraws only
					// when one of these steps ran.
					if (primary) {
						audioService.notifyPlaylistChanged();
						audioService.setShuffleOnStart(false);
						audioService.setPosition(0);
						if (audioCacheService != null) {
							audioCacheService.updateCacheState(playlist.getItemSource(absIndex), 0);
						}
						changed = true;
					} else {
						if (audioCacheService != null) {
							audioCacheService.updateCacheState(playlist.getItemSource(absIndex), 0);
							changed = true;
						}
					}
					if (changed) {
						BaseAdapter ba = (BaseAdapter) getListAdapter();
						if (ba != null) {
							ba.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem track = playlist.getItem(absIndex);
					if (track != null) {
						if (audioCacheService != null) {
							// Deletion goes straight to a bound cache service, or else out as a
							// DELETE intent.
							audioCacheService.delete(track.getSource());
						} else {
							Intent intent = new Intent(
									"fr.evdaro.quranmp3.AudioCache.action.DELETE");
							intent.putExtra(
									"fr.evdaro.quranmp3.extra.FROM_URI",
									track.getSource());
							startService(intent);
						}
					}
				}
				break;
			default:
				success = super.onContextItemSelected(item);
			}
		} else {
			success = super.onContextItemSelected(item);
		}
		return success;
	}

	/**
	 * Inflates the control stub, wires the click listeners, applies the theme, registers the list
	 * for context menus, restores dialog and title state, and then obtains the playlist. If the
	 * manager service is idle and the tracks need expansion, a LOAD request is sent and the result
	 * arrives in PlaylistManagerReceiver. A playlist that needs no expansion is built directly
	 * from the resources and shown. While the manager is running, only the flags and the spinner
	 * are restored.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);

		ViewStub musicControlStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlStub != null) {
			musicControlStub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
			musicControlStub.setInflatedId(-1);
			View musicControls = musicControlStub.inflate();
			if (musicControls == null) {
				musicControlStub.setVisibility(View.GONE);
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

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		View shuffleBox = findViewById(R.id.indicator_shuffle_box);
		if (shuffleBox != null) {
			shuffleBox.setOnClickListener(this);
		}
		View repeatBox = findViewById(R.id.indicator_repeat_box);
		if (repeatBox != null) {
			repeatBox.setOnClickListener(this);
		}

		if (themeId == -1) {
			themeId = ActionBarHelper.getThemeId(this);
		}
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ActionBarHelper.setDisplayHome(ab, false);
			ActionBarHelper.applyTheme(ab, themeId);
		}

		ListView lv = getListView();
		registerForContextMenu(lv);

		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			backgroundImage
					.setImageResource(R.drawable.audio26665_background_image);
		}

		View frosting = findViewById(R.id.background_frosting);
		if (frosting != null) {
			// ARGB value: alpha 0x7f, about half opaque, over dark grey 0x333333.
			frosting.setBackgroundColor(0x7f333333);
		}

		boolean haveInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				haveInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshProgressPending = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		if (!Audio26665_PlaylistManager.isRunning(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio26665_track_types,
					R.array.Audio26665_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// 86400000 ms = 24 × 60 × 60 × 1000, one day, sent as MAX_AGE_MILLISECS with the
				// LOAD request.
				long maxAge = 86400000L;
				if (showingTrackInfo || haveInfo) {
					// While track info is shown or pending, reload regardless of age.
					maxAge = 0L;
				}
				Intent commandIntent = new Intent(
						"fr.evdaro.quranmp3.Audio26665.PlaylistManager.action.LOAD", null, this,
						Audio26665_PlaylistManager.class);
				commandIntent.putExtra(
						"fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME",
						"Audio26665_playlist.json");
				commandIntent.putExtra(
						"fr.evdaro.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(commandIntent);
			} else {
				playlist = new PlaylistBuilder(this)
						.setSource("Audio26665/playlist_247539_62321_26665")
						.setTracks(this, R.array.Audio26665_track_files,
								R.array.Audio26665_track_titles,
								R.array.Audio26665_track_descriptions,
								R.array.Audio26665_track_types)
						.setExpandMode(ExpandMode.AUTOMATIC)
						.setPlaylistMode(getShuffleMode())
						.setRepeatMode(getRepeatMode())
						.setOwner(this.getClass().getName()).build();
				loadListAdapter(lv);
			}
		} else {
			if (savedInstanceState == null) {
				// On a fresh start while the manager is busy, the flags are recomputed; after
				// recreation, the restored values are kept.
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio26665_track_types,
						R.array.Audio26665_track_files);
			}
			if (Audio26665_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Hardware volume keys adjust music volume while this activity is in front.
		setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

		LifecycleHelper.onCreate(this);
		ActivityHelper.init(this);
	}

	/**
	 * Creates the adapter on the first call and later just swaps the playlist into it. It then
	 * restores the scroll position written by savePlaylistPosition, defaulting to row 0 at offset
	 * 0.
	 */
	void loadListAdapter(ListView lv) {
		if (lv != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist,
						R.layout.audio_list_row_audio26665));
			} else {
				PlaylistAdapter pla = (PlaylistAdapter) getListAdapter();
				if (pla != null) {
					pla.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);
				ListView list = getListView();
				list.setSelectionFromTop(index, top);
			}
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Items below use the raw list position as their id; onContextItemSelected adds listOffset
		// to it again.
		int absIndex = info.position + listOffset;
		// With no playlist or an invalid index, no items are added and only the header from super
		// remains.
		if (playlist != null && playlist.isValidIndex(absIndex)) {
			AudioItem i = playlist.getItem(absIndex);
			if (i != null) {
				menu.setHeaderTitle(i.getTitle());
				menu.add(
						MENU_GROUP_TRACK_DETAILS,
						info.position,
						0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled) {
				menu.add(MENU_GROUP_RINGTONE, info.position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(MENU_GROUP_NOTIFICATION, info.position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(MENU_GROUP_ALARM, info.position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(MENU_GROUP_SHARE, info.position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Requires mounted external storage, a playlist, a valid index and a non-live track, and each
	 * failure shows its own toast. The work itself is done by SetRingtoneService, whose broadcasts
	 * go to SetRingtoneReceiver.
	 */
	private void setAsRingtone(int trackIndex, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem track = null;
				if (playlist.isValidIndex(trackIndex)) {
					track = playlist.getItem(trackIndex);
				}
				if (track != null) {
					if (track.getType().isLiveStream()) {
						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										ringtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this,
								SetRingtoneService.class);
						intent.putExtra(
								"fr.evdaro.quranmp3.SetRingtoneService.AUDIO_ITEM", track);
						intent.putExtra(
								"fr.evdaro.quranmp3.SetRingtoneService.AUDIO_FOLDER",
								playlist.getFolder());
						intent.putExtra(
								"fr.evdaro.quranmp3.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_attached_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							ringtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Throws for any type other than the three RingtoneManager types; setAsRingtone's callers pass
	 * only those.
	 */
	private String ringtoneTypeName(int ringtoneType) {
		String typeName = "";
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			typeName = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			typeName = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException(
					"Invalid type: " + ringtoneType);
		}
		return typeName;
	}

	/**
	 * Id 0 comes from DialogFactory. Id 2 is the track info dialog, whose inflated view is kept in
	 * trackInfoView for onPrepareDialog. Id 3 is an indeterminate progress dialog with a cancel
	 * listener, shown while track info loads.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 0:
			return DialogFactory.create(this);
		case 2:
			LayoutInflater factory = LayoutInflater.from(this);
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(R.string.ok,
							new TrackInfoOkListener(this))
					.setOnCancelListener(new TrackInfoCancelListener(this)).create();
		case 3:
			ProgressDialog pd = new ProgressDialog(this);
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			pd.setOnCancelListener(new TrackInfoLoadCancelListener(this));
			return pd;
		}
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share provider gets an intent built from the playback state at the moment the menu
		// is created.
		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider actionProvider = (ShareActionProvider) shareItem.getActionProvider();
				actionProvider.setShareHistoryFileName("share_history.xml");
				actionProvider.setShareIntent(createShareIntent());
			}
		} else {
			menu.removeItem(R.id.share);
		}
		inflater.inflate(R.menu.default_options_menu, menu);
		// The refresh item stays only when refreshNeeded; a spinner requested earlier is applied
		// now that the item exists.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshProgressPending) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Cancels any pending track info task, drops the service reference and releases the background
	 * drawables; unbinding and receiver removal already happen in onStop.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		AudioService service = audioService;

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;

		audioService = null;

		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		// With listOffset at 0, absIndex equals the tapped position, so the check only skips
		// negative positions.
		int absIndex = position + listOffset;
		if (absIndex >= 0) {
			playTrack(absIndex);
		}
		super.onListItemClick(l, v, position, id);
	}

	/**
	 * success is false for the shuffle items, and for repeat items when there is no playlist, so
	 * those also fall through to ActionBarHelper and then to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean success = true;
		switch (id) {
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction());
				startService(intent);
			}
			break;
		case R.id.refresh:
			// The scroll position is saved before refreshing, so the list returns to it once the
			// expanded playlist is rebound.
			savePlaylistPosition();
			expandPlaylist();
			break;
		case R.id.share:
			startActivity(createShareIntent());
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(PlaylistMode.SHUFFLE, null);
			success = false;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(PlaylistMode.SEQUENTIAL, null);
			success = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
			} else {
				success = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
			} else {
				success = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
			} else {
				success = false;
			}
			break;
		case R.id.goto_current_track:
			if (playlist != null) {
				AudioService service = audioService;
			}
			Toast.makeText(this, R.string.no_current_track_available,
					Toast.LENGTH_LONG).show();
			break;
		default:
			success = false;
		}
		return success || ActionBarHelper.handleMenuItem(this, item)
				|| super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();

		savePlaylistPosition();

		LifecycleHelper.onPause();
		LifecycleHelper.release();
		configurationChanging = false;

	}

	/**
	 * Stores the first visible row and its pixel offset from the top (0 with no child), plus the
	 * playlist's player state and current index, in this activity's own preferences. Example: row
	 * 5 first visible and scrolled up 12 px gives top -12, and setSelectionFromTop(5, -12) in
	 * loadListAdapter reproduces it.
	 */
	private void savePlaylistPosition() {
		int listIndex = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editPrefs = prefs.edit();
			if (editPrefs != null) {
				editPrefs.putInt("listIndex", listIndex);
				editPrefs.putInt("listTop", top);
				if (playlist != null) {
					editPrefs.putString("playerState", playlist
							.getPlayerState().name());
					editPrefs.putInt("currentTrack",
							playlist.getCurrentIndex());
				}
				editPrefs.commit();
			}
		}
	}

	/**
	 * For dialog 2, fills in the title, or the no-title string. For each of artist, album, year,
	 * shoutcast and description, it shows the heading, divider and text when the value is
	 * non-empty and hides all three otherwise. For dialog 3, it starts the loader that matches the
	 * item and keeps it in trackInfoTask so onDestroy can cancel it.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2:
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (tv != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							tv.setText(trackInfoTitle);
						} else {
							tv.setText(getString(R.string.no_title));
						}
					}
					String text;
					View heading;
					View line;
					TextView textView;


					heading = trackInfoView.findViewById(R.id.artist_heading);
					line = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					text = trackInfoArtist;
					if (text == null || text.length() == 0) {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(text);
							textView.setVisibility(View.VISIBLE);
						}

					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					text = trackInfoAlbum;
					if (text == null || text.length() == 0) {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(text);
							textView.setVisibility(View.VISIBLE);
						}

					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					text = trackInfoYear;
					if (text == null || text.length() == 0) {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(text);
							textView.setVisibility(View.VISIBLE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView
							.findViewById(R.id.shoutcast_text);
					text = trackInfoShoutcast;
					if (text == null || text.length() == 0) {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(text);
							textView.setVisibility(View.VISIBLE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView
							.findViewById(R.id.description_text);
					text = trackInfoDescription;
					if (text == null || text.length() == 0) {

						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					} else {

						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(text);
							textView.setVisibility(View.VISIBLE);
							ScrollView scrollView = (ScrollView) trackInfoView
									.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so it runs after the pending layout pass of the newly set
								// description.
								scrollView.post(new TrackInfoScrollRunnable(this, scrollView));
							}
						}
					}
				}
			}
			break;
		case 3:
			if (trackInfoItem != null) {
				AudioItem item = trackInfoItem;
				PlayerType pt = item.getType();
				// Live streams use LiveInfoTask, assets use AssetInfoTask on the opened asset
				// file, and anything else uses UrlTrackInfoTask on the source.
				if (pt.isLiveStream()) {
					trackInfoItem = item;
					LiveInfoCallback liveInfoCallback = new LiveInfoCallback(this, item);
					LiveInfoTask liveInfoTask = new LiveInfoTask(liveInfoCallback);
					trackInfoTask = liveInfoTask;
					liveInfoTask.execute(new String[] { item.getSource() });
				} else {
					trackInfoItem = item;
					AudioItemInfoCallback trackInfoCallback = new AudioItemInfoCallback(this, item);
					if (item.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoCallback);
						trackInfoTask = assetInfoTask;
						try {
							String filename = item.getSource();
							String fld = playlist != null ? playlist.getFolder() : null;
							// Example: folder "x" and source "a.mp3" open "x/a.mp3"; a null or
							// empty folder opens the source as given.
							if (fld != null && !"".equals(fld)) {
								filename = fld + "/" + filename;
							}
							AssetFileDescriptor afd = getAssets().openFd(filename);
							assetInfoTask.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new TrackInfoErrorRunnable(this, item));
							}
						}
					} else {
						UrlTrackInfoTask urlTrackInfoTask = new UrlTrackInfoTask(trackInfoCallback);
						trackInfoTask = urlTrackInfoTask;
						urlTrackInfoTask.execute(new String[] { item.getSource() });
					}
				}
			} else {
				// Without an item to describe, a runnable for the missing-track case is posted
				// instead of starting any task.
				if (handler != null) {
					handler.post(new MissingTrackRunnable(this));
				}
			}
			break;
		}
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * is prepared; an unexpected repeat mode checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				int menuId;
				PlaylistMode shuf = getShuffleMode();
				if (shuf == PlaylistMode.SEQUENTIAL) {
					menuId = R.id.shuffle_mode_off;
				} else {
					menuId = R.id.shuffle_mode_on;
				}
				MenuItem shuffleItem = submenu.findItem(menuId);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				RepeatMode mode = getRepeatMode();
				int modeRid = 0;
				switch (mode) {
				case OFF:
					modeRid = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					modeRid = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					modeRid = R.id.repeat_mode_all;
					break;
				default:
					modeRid = R.id.repeat_mode_off;
				}
				MenuItem modeItem = submenu.findItem(modeRid);
				if (modeItem != null)
					modeItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		listState = savedInstanceState.getParcelable("listState");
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
	public Object onRetainNonConfigurationInstance() {
		// Marks a configuration change in progress; onPause clears the flag again.
		configurationChanging = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);

		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog scroll offset is read live only while the dialog is showing and its view
		// exists; otherwise no offset is written and onCreate reads 0.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady",
				refreshProgressPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds to the audio service unless a bind is pending, registers the three receivers, and
	 * refreshes the seek bar. Each receiver is created only when its field is null, which matches
	 * onStop unregistering and nulling them.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		LifecycleHelper.onStart();

		ActionBarHelper.updateActionBar(getSupportActionBar(), themeId);

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("fr.evdaro.quranmp3.audio.action.START");
			// Limits the bind intent to this app's own package.
			intent.setPackage(getPackageName());
			intent.putExtra("fr.evdaro.quranmp3.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"fr.evdaro.quranmp3.broadcast.STATE_CHANGED");
			intentFilter
					.addAction("fr.evdaro.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("fr.evdaro.quranmp3.broadcast.POSITION_CHANGED");
			intentFilter.addAction("fr.evdaro.quranmp3.broadcast.TRACK_CHANGED");
			intentFilter.addAction("fr.evdaro.quranmp3.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio26665$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"fr.evdaro.quranmp3.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("fr.evdaro.quranmp3.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Audio26665$SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"fr.evdaro.quranmp3.Audio26665.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("fr.evdaro.quranmp3.Audio26665.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("fr.evdaro.quranmp3.Audio26665.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("fr.evdaro.quranmp3.Audio26665.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("fr.evdaro.quranmp3.Audio26665.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Audio26665$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		updateSeekBar();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving, cancels the metadata
	 * task, unbinds, unregisters the receivers, and drops cached view references so they are
	 * looked up again after the next start.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio26665_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}

		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();

		LifecycleHelper.onStop();
	}

	@Override
	protected void onUserLeaveHint() {
		AudioService player = audioService;
	}

	/**
	 * Before the options menu exists there is no refresh item, so the request is remembered and
	 * applied in onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem
					.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshProgressPending = false;
		} else {
			refreshProgressPending = true;
		}
	}

	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		refreshProgressPending = false;
	}

	/**
	 * Prefers the service's now-playing text when the service is prepared and the text is not the
	 * placeholder, followed by the item's source for remote items. Otherwise it uses the
	 * description of the local current item. If the text is still empty, it becomes listening_to
	 * plus the action bar title.
	 */
	private Intent createShareIntent() {
		String trackName = "";
		if (audioService != null && audioService.isPrepared()) {
			String nowPlayingText = audioService.getNowPlayingText();
			if (nowPlayingText != null && nowPlayingText.length() > 0
					&& !nowPlayingText.equals(getString(R.string.no_track))) {
				trackName = getString(R.string.listening_to) + " "
						+ nowPlayingText;
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null && item.isRemote()) {
				if (trackName.length() > 0) {
					trackName += " ";
				}
				trackName += item.getSource();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			trackName = buildNowPlayingText(playlist.getCurrentItem());
		}
		if (trackName.length() == 0) {
			String actionBarTitle = ActionBarHelper.getTitle(this, themeId);
			trackName = getString(R.string.listening_to) + " "
					+ actionBarTitle;
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, trackName);
		return intent;
	}

	/**
	 * Sets the mode on the local playlist, shuffling it when the mode is on. It also sets the
	 * service playlist's mode, and shuffles that playlist only when there is no local playlist or
	 * the two lack the same tracks. It then updates the indicator, stores PLAYLIST_MODE and shows
	 * the toast when there is one.
	 */
	private void setShuffleMode(PlaylistMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.setPlaylistMode(mode);
			if (mode == PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		if (audioService != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				servicePlaylist.setPlaylistMode(mode);
				if (mode == PlaylistMode.SHUFFLE) {
					boolean serviceShuffle = false;
					if (playlist != null) {
						if (!servicePlaylist.hasSameTracks(playlist)) {
							serviceShuffle = true;
						}
					} else {
						serviceShuffle = true;
					}
					if (serviceShuffle)
						servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getSharedPreferences(
				"fr.evdaro.quranmp3.AudioActivity",
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * Repeat mode goes to the service itself rather than to its playlist, and to the local
	 * playlist; it is then shown, stored under REPEAT_MODE and toasted when a message is given.
	 */
	private void setRepeatMode(RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getSharedPreferences(
				"fr.evdaro.quranmp3.AudioActivity",
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	private void updateShuffleIndicator(PlaylistMode mode) {
		ImageView iv = (ImageView) findViewById(R.id.indicator_shuffle);
		if (iv != null) {
			switch (mode) {
			case SHUFFLE:
				iv.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_on));
				break;
			case SEQUENTIAL:
				iv.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_off));
				break;
			default:
				iv.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}

	private void updateRepeatIndicator(RepeatMode mode) {
		ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null) {
			switch (mode) {
			case ALL_TRACKS:
				iv.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_all));
				break;
			case ONE_TRACK:
				iv.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_one));
				break;
			case OFF:
				iv.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_off));
				break;
			default:
				iv.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}

	void updatePlayPauseButtons(boolean playing) {
		// Pause shows only while this screen's own playlist is playing; in every other case play
		// shows. The two buttons are never visible together.
		boolean showPlaying = (playing && isPlayingCurrentPlaylist());
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Produces "listening_to Title (Album, Artist, Year)" with only the parts present and no
	 * parentheses when none are, then appends the source for remote items. Example: title T,
	 * artist A, year Y, no album gives "listening_to T (A, Y)". Without a title it falls back to
	 * listening_to plus the source; a null item, or one with neither title nor source, gives "".
	 */
	private String buildNowPlayingText(AudioItem trackInfo) {
		String trackName = "";
		if (trackInfo != null) {
			String listeningTo = getString(R.string.listening_to);
			String displayName = trackInfo.getTitle();
			if (displayName != null && displayName.length() > 0) {
				trackName = listeningTo + " " + displayName;
				boolean haveAlbum = false;
				boolean haveArtist = false;
				boolean haveYear = false;
				String albumName = trackInfo.getAlbum();
				String artistName = trackInfo.getArtist();
				String year = trackInfo.getYear();
				if (albumName != null && albumName.length() > 0) haveAlbum = true;
				if (artistName != null && artistName.length() > 0) haveArtist = true;
				if (year != null && year.length() > 0) haveYear = true;
				if (haveAlbum || haveArtist || haveYear) {
					trackName += " (";
					if (haveAlbum) {
						trackName += albumName;
						if (haveArtist) {
							trackName += ", " + artistName;
						}
						if (haveYear) {
							trackName += ", " + year;
						}
					} else if (haveArtist) {
						trackName += artistName;
						if (haveYear) {
							trackName += ", " + year;
						}
					} else if (haveYear) {
						trackName += year;
					}
					trackName += ")";
				}
				if (trackInfo.isRemote()) {
					if (trackName.length() > 0) {
						trackName += " ";
					}
					trackName += trackInfo.getSource();
				}
			} else {
				String streamName = trackInfo.getSource();
				if (streamName != null && streamName.length() > 0) {
					trackName = listeningTo + " " + trackInfo.getSource();
				}
			}
		}
		return trackName;
	}

}
