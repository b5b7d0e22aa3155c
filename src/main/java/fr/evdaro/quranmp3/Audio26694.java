/*
 * Activity listing the tracks of one playlist with play, pause, previous, next, shuffle and repeat
 * controls. The playlist is either built directly from resource arrays or, when expandable, loaded
 * from a JSON file and expanded by the manager service, with the results applied by
 * Audio26694$PlaylistManagerReceiver. AudioService is bound and the three receivers registered in
 * onStart, then released in onStop; play, pause and stop go out as startService intents using
 * action strings read from the bound service. Shuffle and repeat modes live in the
 * "fr.evdaro.quranmp3.AudioActivity" preferences and win over the playlist's own. Many fields stay
 * package-visible because receivers, connections and callbacks change them.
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
import android.os.Build;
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
 * Audio list screen. The playlist is loaded, expanded and saved through
 * Audio26694_PlaylistManager; playback is controlled through AudioService.
 */
public class Audio26694 extends SherlockListActivity
				implements View.OnClickListener {

	/**
	 * Set from Playlist.isExpandable in onCreate or restored from saved state; onStop saves the
	 * playlist only when it is true.
	 */
	private boolean playlistExpandable;
	/**
	 * List view state read in onRestoreInstanceState and applied once in onResume, then cleared.
	 */
	private Parcelable listState;

	// Track info objects for state retention
	AudioItem trackInfoItem;
	/**
	 * Inflated by onCreateDialog for dialog 2 and filled from the trackInfo strings by
	 * onPrepareDialog each time that dialog is shown.
	 */
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the track info dialog, captured in onSaveInstanceState only while the
	 * dialog is showing.
	 */
	int trackInfoScrollY;
	boolean trackInfoShowing;

	/**
	 * Metadata lookup started by onPrepareDialog for dialog 3; onDestroy cancels it with
	 * interruption.
	 */
	TrackInfoTask2 trackInfoTask;

	/**
	 * Cancelled and cleared in onStop.
	 */
	private BackgroundTask loadTask;

	/**
	 * Refresh action item, kept only when refreshPending was true as the menu was built; while it
	 * is null, spinner requests are deferred through progressPending.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * A spinner request made before refreshMenuItem existed. For example, onCreate calls
	 * showRefreshProgress while the manager is expanding; the menu is built later, and
	 * onCreateOptionsMenu finds this flag set and swaps in the progress view.
	 */
	private boolean progressPending;
	/**
	 * Whether the options menu keeps the refresh item; it is true whenever the playlist is
	 * expandable.
	 */
	private boolean refreshPending;
	/**
	 * True between onRetainNonConfigurationInstance and the next onPause.
	 */
	private boolean configChanging;

	/**
	 * The activity's playlist, replaced by the manager receiver; the service may hold this same
	 * object or only a matching one.
	 */
	Playlist playlist;
	PlaylistExpandTask expandTask;

	/**
	 * -1 means the theme has not been resolved yet; onCreate looks it up once.
	 */
	int themeIndex = -1;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Added to list positions to get playlist indexes; context-menu item ids carry the unshifted
	 * list position and are shifted when an item is selected.
	 */
	private int listOffset;

	/**
	 * One toast is reused so quick toggles replace its text instead of queueing several toasts.
	 */
	private Toast toast = null;

	TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	SeekBar seekBar;
	private ImageButton pauseButton;
	private ImageButton playButton;

	private ImageView backgroundImageView;

	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
	 * across recreation and compared with the no-track string by the service receiver.
	 */
	String statusText;

	AudioService audioService;

	/**
	 * Cleared in onStop together with bindInProgress; onStart binds only when both are false, so
	 * no second bind is issued while one is pending.
	 */
	boolean serviceBound = false;
	private boolean bindInProgress = false;

	/**
	 * Each flag gates both adding its context-menu entry and acting on it in
	 * onContextItemSelected; shareMenuEnabled decides whether the share action item is kept.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareContextEnabled = true;
	private boolean shareMenuEnabled = true;

	private Audio26694$AudioServiceReceiver audioServiceReceiver;
	private Audio26694$PlaylistManagerReceiver playlistManagerReceiver;
	private Audio26694$SetRingtoneReceiver setRingtoneReceiver;

	boolean autoPlayPending = false;

	AudioCacheService audioCacheService;
	boolean cacheBound;

	/**
	 * Posts the error and no-item runnables from onPrepareDialog so they run after dialog
	 * preparation returns.
	 */
	private final Handler mainHandler = new Handler();

	private ServiceConnection audioServiceConnection = new AudioServiceConnection(this);
	private ServiceConnection cacheServiceConnection = new CacheServiceConnection(this);

	/**
	 * Started while the player is paused and stopped for every other state.
	 */
	ProgressTicker progressController = new ProgressTicker(new RefreshCallback(this));

	/**
	 * Posted on the seek bar 1000 ms after updateSeekBar runs while the service is playing.
	 */
	Runnable seekUpdater = new SeekUpdater(this);

	/**
	 * Binds the list to playlist, creating the adapter on first use and pointing the existing one
	 * at the new playlist afterwards. It then scrolls back to the row and offset that
	 * savePlaybackPosition stored under listIndex and listTop. Nothing happens when listView is
	 * null.
	 */
	void restoreListState(ListView listView) {
		if(listView != null) {
			if(getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio26694));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if(adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if(preferences != null) {
				int pos = preferences.getInt("listIndex", 0);
				int top = preferences.getInt("listTop", 0);
				getListView().setSelectionFromTop(pos, top);
			}
		}
	}

	/**
	 * Builds share text from the title, adding album, artist and year in that order inside
	 * parentheses when present, then the URI when the item allows sharing it. For example, title T
	 * with no album, artist A and year Y gives the listening_to string followed by " T (A, Y)". An
	 * item with no title uses its URI, with no details added. A null item, or one with neither
	 * title nor URI, gives an empty string, which callers replace with the app name.
	 */
	private String buildNowPlayingText(AudioItem track) {
		String text = "";

		if(track != null) {
			String listeningTo = this.getString(R.string.listening_to);
			String trackTitle = track.getTitle();
			if(trackTitle != null && trackTitle.length() > 0) {
				text = listeningTo + " " + trackTitle;

				String album = track.getAlbum();
				String artist = track.getArtist();
				String year = track.getYear();
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if(hasAlbum || hasArtist || hasYear) {
					text += " (";
					if(hasAlbum) {
						text += album;
						if(hasArtist) {
							text += ", " + artist;
						}

						if(hasYear) {
							text += ", " + year;
						}
					} else if(hasArtist) {
						text += artist;
						if(hasYear) {
							text += ", " + year;
						}
					} else if(hasYear) {
						text += year;
					}
					text += ")";
				}

				if(track.shouldShareUri()) {
					if(text.length() > 0) {
						text += " ";
					}
					text += track.getUri();
				}
			} else {
				String trackUri = track.getUri();
				if(trackUri != null && trackUri.length() > 0) {
					text = listeningTo + " " + track.getUri();
				}
			}
		}

		return text;
	}

	/**
	 * Hands the item at offset to SetRingtoneService, whose result is broadcast to
	 * Audio26694$SetRingtoneReceiver. External storage must be mounted, the playlist present and
	 * offset valid, and live streams are refused. Each failure shows a long toast and starts no
	 * service. On the live-stream and no-storage paths, type must be one of the three
	 * RingtoneManager types, since getRingtoneTypeName throws for any other.
	 */
	private void setAsRingtone(int offset, int type) {
		String state = Environment.getExternalStorageState();
		if(Environment.MEDIA_MOUNTED.equals(state)) {
			AudioItem item = null;
			if(playlist != null) {
				if(playlist.isValidIndex(offset)) {
					item = playlist.getItem(offset);
				}

				if(item != null) {
					if(item.getType().isLiveStream()) {
						// Live streams can't be used as ringtones.
						String typeName = this.getRingtoneTypeName(type);
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream,
										typeName), Toast.LENGTH_LONG).show();
					} else {
						// Perform ringtone assignment in the background.
						Intent service = new Intent(this, SetRingtoneService.class);
						service.putExtra("fr.evdaro.quranmp3.SetRingtoneService.AUDIO_ITEM", item);
						service.putExtra("fr.evdaro.quranmp3.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						service.putExtra("fr.evdaro.quranmp3.SetRingtoneService.RINGTONE_TYPE", type);
						this.startService(service);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String typeName = this.getRingtoneTypeName(type);
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage,
							typeName), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Any mode other than SHUFFLE shows the shuffle-off icon.
	 */
	private void updateShuffleIndicator(PlaylistMode mode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if(indicator != null) {
			switch(mode) {
			case SEQUENTIAL:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}

	/**
	 * Applies the mode to the activity's playlist and then to the service's playlist, shuffling
	 * each when SHUFFLE is chosen. It then updates the indicator, stores the mode name under
	 * PLAYLIST_MODE and shows message if it is non-empty. The preference write matters because
	 * getShuffleMode reads preferences before any playlist.
	 */
	private void setShuffleMode(PlaylistMode mode, String message) {
		if(playlist != null) {
			playlist.setPlaylistMode(mode);
			if(mode == PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist;
		if(audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}

		if(servicePlaylist != null) {
			servicePlaylist.setPlaylistMode(mode);
			// Don't shuffle twice when the service shares the activity's playlist.
			if(mode == PlaylistMode.SHUFFLE && (playlist == null || !servicePlaylist.isSameInstance(playlist))) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		// commit writes the value before returning, so a getShuffleMode call right after this sees
		// the new mode.
		SharedPreferences prefs = getSharedPreferences("fr.evdaro.quranmp3.AudioActivity", MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if(message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Any other mode falls back to the repeat-off icon.
	 */
	private void updateRepeatIndicator(RepeatMode mode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if(indicator != null) {
			switch(mode) {
			case OFF:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}

	/**
	 * Same flow as setShuffleMode, for repeat: the service first, then the activity's playlist,
	 * the indicator, the REPEAT_MODE preference and the optional toast.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if(audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if(playlist != null) {
			playlist.setRepeatMode(mode);
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getSharedPreferences("fr.evdaro.quranmp3.AudioActivity", MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if(message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Creates the shared toast lazily with empty text and reuses it; null or empty messages show
	 * nothing.
	 */
	private void showToast(String message) {
		if(message != null && message.length() > 0) {
			if(toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if(toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * True only when the cache service is bound, uri is non-empty and a file exists at the cache
	 * path the service reports for it.
	 */
	final boolean isTrackCached(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
						&& new File(audioCacheService.getCachedFilePath(uri)).exists();
	}

	/**
	 * Hands newPlaylist to the service while keeping its place in playback. When the service has a
	 * playlist that differs from the activity's current one, the hand-over goes ahead only if that
	 * playlist matches newPlaylist; otherwise the method returns and the service keeps its own.
	 * Whenever the service had a playlist and no early return happens, its player state is copied
	 * onto newPlaylist. With no service playlist, newPlaylist is set directly. A null service or
	 * null newPlaylist does nothing.
	 */
	final void syncServicePlaylist(Playlist newPlaylist) {
		if(audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null) {
				Playlist.prepareComparison();
				if(!servicePlaylist.isEqual((Object) playlist)) {
					if(!servicePlaylist.matches(newPlaylist)) {
						return;
					}

					// Carry the service's current track over to the new playlist.
					int index = servicePlaylist.getCurrentIndex();
					// The service's own index is reused when it still points at the service's
					// current item; otherwise that item is looked up in newPlaylist, first with
					// indexOf and then by URI. For example, index -1 with a current item whose URI
					// sits at position 5 of newPlaylist gives 5, and no current item gives -1.
					if(index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if(current != null) {
							index = newPlaylist.indexOf(current);
							if(index == -1) {
								index = newPlaylist.indexOfUri(current.getUri());
							}
						} else {
							index = -1;
						}
					}

					// An index of -1, or one out of range, leaves newPlaylist's current index
					// unchanged.
					if(newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				newPlaylist.setPlayerState(audioService.getState());
			}

			audioService.setPlaylist(newPlaylist);
			audioService.refreshPlaylist();
		}
	}

	final void clearTrackInfoItem() {
		trackInfoItem = null;
	}

	final void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	final void clearTrackInfoTask() {
		trackInfoTask = null;
	}

	final void clearExpandTask() {
		expandTask = null;
	}

	/**
	 * Stops the ticker and makes the elapsed-time view visible; both steps are skipped while
	 * currentTimeView has not yet been looked up by setCurrentTimeText.
	 */
	final void stopProgressTicker() {
		if(progressController != null && currentTimeView != null) {
			progressController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	final void startProgressTicker() {
		if(progressController != null) {
			progressController.start();
		}
	}

	/**
	 * seekBar is looked up again here because onStop sets it to null.
	 */
	final void resetSeekBar() {
		if(seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if(seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTimeText("0:00");
	}

	final void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// The lifecycle helper is notified before super, which may finish the activity.
		LifecycleHelper.notifyBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Routes taps on the transport controls and the shuffle and repeat boxes by view id.
	 */
	@Override
	public void onClick(View view) {
		if(view != null) {
			int resId = view.getId();

			if(resId == R.id.play) {
				if(audioService != null) {
					// Hand the activity's playlist to the service before playing.
					audioService.setPlaylist(playlist);
					audioService.refreshPlaylist();

					// TRACK_INDEX is the activity playlist's current index, or 0 with no playlist;
					// the service was given that playlist just before, so the index refers to it.
					Intent intent = new Intent(audioService.getPlayAction());
					intent.putExtra("fr.evdaro.quranmp3.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
					intent.putExtra("fr.evdaro.quranmp3.extra.PLAYER_TYPE", 0);
					this.startService(intent);
				}
			} else if(resId == R.id.pause) {
				if(audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction());
					startService(intent);
				}
			} else if(resId == R.id.stop) {
				if(audioService != null) {
					Intent intent = new Intent(audioService.getStopAction());
					this.startService(intent);
				}
			} else if(resId == R.id.prev) {
				// Previous and next go to the service only when it is playing this playlist.
				// Otherwise only the activity's current index moves and the rows are redrawn,
				// without starting playback.
				if(this.isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction());
					startService(intent);
				} else if(playlist != null) {
					playlist.previous();

					BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if(resId == R.id.next) {
				if(this.isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction());
					startService(intent);
				} else if(playlist != null) {
					playlist.next(AdvanceMode.MANUAL);

					BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if(resId == R.id.indicator_shuffle_box) {
				PlaylistMode mode = getShuffleMode();
				// Anything other than SEQUENTIAL is treated as shuffled, so the tap turns shuffle
				// off.
				if(mode == PlaylistMode.SEQUENTIAL) {
					setShuffleMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
				} else {
					setShuffleMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
				}
			} else if(resId == R.id.indicator_repeat_box) {
				RepeatMode mode = getRepeatMode();
				// Taps cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
				switch(mode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, "Repeating current song.");
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, "Repeating all songs.");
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

	/**
	 * The item id is the list position stored by onCreateContextMenu and the group id picks the
	 * action; an id of -1 falls back to the superclass. Recognised groups return true even when a
	 * guard skips the action, while unknown groups return the superclass result.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled;

		int position = item.getItemId();
		if(position != -1) {
			handled = true;
			// Shift the list position into a playlist index.
			position += listOffset;

			int group = item.getGroupId();
			switch(group) {
			case 1: // set as ringtone
				if(ringtoneMenuEnabled) {
					setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2: // set as notification sound
				if(notificationMenuEnabled) {
					setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3: // set as alarm sound
				if(alarmMenuEnabled) {
					setAsRingtone(position, RingtoneManager.TYPE_ALARM);
				}
				break;
			case 4: // share
				if(shareContextEnabled) {
					Intent intent = null;
					if(playlist != null) {
						AudioItem item2 = playlist.getItem(position);
						if(item2 != null) {
							String text = buildNowPlayingText(item2);
							// Empty text, as for an item with neither title nor URI, is replaced
							// by the app name.
							if(text.length() == 0) {
								String appName = ActionBarHelper.getAppName(this, themeIndex);
								text = this.getString(R.string.listening_to) + " " + appName;
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG).show();
					}

					if(intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 6: // track info
				if(playlist != null) {
					AudioItem item2 = playlist.getItem(position);
					if(item2 != null) {
						item2.getType().isLiveStream();
						trackInfoItem = item2;
						// Dialog 3 is the progress dialog; onPrepareDialog starts the metadata
						// lookup for trackInfoItem before it appears.
						showDialog(3);
					}
				}
				break;
			case 11: // download and play
				if(playlist != null) {
					AudioItem item2 = playlist.getItem(position);
					if(item2 != null) {
						// Only downloadable, non-live items are fetched. The direct call is used
						// when the cache service is bound; otherwise a DOWNLOAD intent restricted
						// to this package starts it, with AUTOPLAY true for this group.
						if(item2.isDownloadable() && !(item2.getType().isLiveStream())) {
							if(audioCacheService != null) {
								audioCacheService.download(item2.getUri(), false, true);
							} else {
								Intent downloadIntent = new Intent("fr.evdaro.quranmp3.AudioCache.action.DOWNLOAD");
								downloadIntent.setPackage(getPackageName());
								downloadIntent.putExtra("fr.evdaro.quranmp3.extra.FROM_URI", item2.getUri());
								downloadIntent.putExtra("fr.evdaro.quranmp3.extra.AUTOPLAY", true);
								this.startService(downloadIntent);
							}
						}
					}
				}
				break;
			case 12: // queue download
				if(playlist != null) {
					AudioItem item2 = playlist.getItem(position);
					if(item2 != null) {
						// Same as group 11, but queued without autoplay.
						if(item2.isDownloadable() && !(item2.getType().isLiveStream())) {
							if(audioCacheService != null) {
								audioCacheService.download(item2.getUri(), false, false);
							} else {
								Intent downloadIntent = new Intent("fr.evdaro.quranmp3.AudioCache.action.DOWNLOAD");
								downloadIntent.setPackage(getPackageName());
								downloadIntent.putExtra("fr.evdaro.quranmp3.extra.FROM_URI", item2.getUri());
								downloadIntent.putExtra("fr.evdaro.quranmp3.extra.AUTOPLAY", false);
								this.startService(downloadIntent);
							}
						}
					}
				}
				break;
			case 13: // cancel download
				// Cancelling works only through a bound cache service.
				if(playlist != null && audioCacheService != null) {
					AudioItem item2 = playlist.getItem(position);
					if(item2 != null) {
						audioCacheService.cancelDownload(item2.getUri());
					}
				}
				break;
			case 14: // play track
				this.playTrack(position);
				break;
			// playTrack asks the service to play the track at this index, so this entry behaves
			// like play.
			case 15: // toggle track
				this.playTrack(position);
				break;
			case 16: // pause track
				if(audioService != null && playlist != null) {
					boolean currentTrack = false;
					// Pause applies only when the service is playing this playlist and position is
					// its current track; autoplay is turned off before the pause intent goes out.
					if(playlist.matches(audioService.getPlaylist())) {
						if(playlist.isCurrentIndex(position)) {
							currentTrack = true;
						}
					}

					if(currentTrack) {
						// Pause player.
						audioService.refreshPlaylist();
						audioService.setAutoPlay(false);

						Intent intent = new Intent(audioService.getPauseAction());
						startService(intent);
					}
				}

				break;
			case 17: // stop track
				if(audioService != null && playlist != null) {
					boolean currentTrack = false;
					if(playlist.matches(audioService.getPlaylist())) {
						if(playlist.isCurrentIndex(position)) {
							currentTrack = true;
						}
					}

					if(currentTrack) {
						// Stop player.
						audioService.refreshPlaylist();
						audioService.setAutoPlay(false);

						Intent intent = new Intent(audioService.getStopAction());
						startService(intent);
					}
				}

				break;
			case 18: // update download
				if(audioService != null && playlist != null) {
					boolean downloadIsActive = false;
					if(playlist.matches(audioService.getPlaylist())) {
						// For the service's current track, playback is rewound to 0 before
						// updateTrack. For other tracks, updateTrack is called directly when the
						// cache service is bound. The rows are redrawn in either case, including
						// the current-track case with no cache service.
						if(playlist.isCurrentIndex(position)) {
							// Rewind the current track to position 0 first.
							audioService.refreshPlaylist();
							audioService.setAutoPlay(false);
							audioService.seekTo(0);

							downloadIsActive = true;
							if(audioCacheService != null) {
								audioCacheService.updateTrack(playlist.getTrack(position), 0);
							}
						}
					}

					if(!downloadIsActive && audioCacheService != null) {
						audioCacheService.updateTrack(playlist.getTrack(position), 0);
						downloadIsActive = true;
					}

					if(downloadIsActive) {
						BaseAdapter adapter = (BaseAdapter) this.getListAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19: // delete downloaded file
				if(playlist != null) {
					AudioItem item2 = playlist.getItem(position);
					if(item2 != null) {
						// Deletion uses the bound service when available, or else a DELETE intent
						// restricted to this package.
						if(audioCacheService != null) {
							audioCacheService.deleteCachedFile(item2.getUri());
						} else {
							Intent enqueueIntent = new Intent("fr.evdaro.quranmp3.AudioCache.action.DELETE");
							enqueueIntent.setPackage(getPackageName());
							enqueueIntent.putExtra("fr.evdaro.quranmp3.extra.FROM_URI", item2.getUri());
							this.startService(enqueueIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
		} else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	/**
	 * Inflates the controls, wires click listeners and restores track info and flags from saved
	 * state. It then gets a playlist in one of three ways: a LOAD request to the manager for an
	 * expandable playlist, a direct build from resources otherwise, or, when the manager is
	 * already working, waiting for its broadcast and showing the spinner if it is expanding.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.audio_list);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if(stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			// If the stub inflates nothing, it is hidden.
			if(stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if(playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if(playButton != null) {
			playButton.setOnClickListener(this);
		}

		if(pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if(pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if(prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if(nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		View shuffleBox = findViewById(R.id.indicator_shuffle_box);
		if(shuffleBox != null) {
			shuffleBox.setOnClickListener(this);
		}

		View repeatBox = findViewById(R.id.indicator_repeat_box);
		if(repeatBox != null) {
			repeatBox.setOnClickListener(this);
		}

		if(themeIndex == -1) {
			themeIndex = ActionBarHelper.getThemeIndex(this);
		}

		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null) {
			ActionBarHelper.setHomeEnabled(actionBar, false);
			ActionBarHelper.applyTheme(actionBar, themeIndex);
		}

		// Register for a context menu on the list view.
		ListView listView = getListView();
		registerForContextMenu(listView);

		backgroundImageView = (ImageView) findViewById(R.id.background_image);
		if(backgroundImageView != null) {
			backgroundImageView.setImageResource(R.drawable.audio26694_background_image);
		}

		View frostView = findViewById(R.id.background_frosting);
		if(frostView != null) {
			frostView.setBackgroundColor(0x7F333333);
		}

		boolean showProgress;

		if(savedInstanceState != null) {
			trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
			// A parcelled track info item means a metadata lookup was in progress when the
			// activity was destroyed.
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if(trackInfoItem != null) {
				showProgress = true;
			} else {
				showProgress = trackInfoShowing;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null) {
				// The title is restored through setTrackTitle so statusText and the view agree.
				setTrackTitle(statusText);
			}

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			showProgress = false;
		}

		if(!Audio26694_PlaylistManager.isActive(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio26694_track_types, R.array.Audio26694_track_files);
			if(playlistExpandable) {
				refreshPending = true;

				// A saved playlist older than one day is reloaded, unless track info is pending.
				long maxAgeMillisecs;
				if(trackInfoShowing || showProgress) {
					maxAgeMillisecs = 0;
				} else {
					// 86400000 ms is 24 hours.
					maxAgeMillisecs = 86400000L;
				}

				Intent playlistLoadIntent = new Intent("fr.evdaro.quranmp3.Audio26694.PlaylistManager.action.LOAD", null, this,
						Audio26694_PlaylistManager.class);
				playlistLoadIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", "Audio26694_playlist.json");
				playlistLoadIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
				this.startService(playlistLoadIntent);
			} else {
				// Playlist doesn't need expanding; build it directly from the resources.
				PlaylistBuilder builder = new PlaylistBuilder(this);
				// The directly built playlist uses the stored modes from getShuffleMode and
				// getRepeatMode, and restoreListState then binds the adapter to it.
				playlist = builder.setPath("Audio26694/playlist_247539_62321_26694")
								.setTrackResources(this, R.array.Audio26694_track_files,
												R.array.Audio26694_track_titles,
												R.array.Audio26694_track_descriptions,
												R.array.Audio26694_track_types)
								.setExpandMode(ExpandMode.AUTOMATIC)
								.setPlaylistMode(getShuffleMode())
								.setRepeatMode(getRepeatMode())
								.setOwnerClassName(this.getClass().getName())
								.build();
				restoreListState(listView);
			}
		} else {
			// With a request already running, the flags are computed here only on a fresh start;
			// after recreation they came from the saved state.
			if(savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio26694_track_types, R.array.Audio26694_track_files);
				refreshPending = playlistExpandable;
			}

			if(Audio26694_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is shown.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LifecycleHelper.notifyCreated(this);

		Analytics.init(this);
	}

	/**
	 * Cancels any metadata task, drops the service and item references, releases the background
	 * image drawables and stops the ticker; the binding and receivers were released in onStop,
	 * which runs first.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		AudioService service = audioService;
		if(trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;
		audioService = null;

		if(backgroundImageView != null) {
			backgroundImageView.setImageDrawable(null);
			backgroundImageView.setBackgroundDrawable(null);
			backgroundImageView = null;
		}
		stopProgressTicker();
	}

	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id) {
		// The tapped position shifted by listOffset; negative results are ignored.
		int offset = position + listOffset;
		if(offset >= 0) {
			// Toggle play state.
			this.playTrack(offset);
		}

		super.onListItemClick(listView, view, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Shuffle cases leave handled false, so they also reach ActionBarHelper and the
		// superclass; repeat cases count as handled only when a playlist exists.
		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.stop:
			if(audioService != null) {
				final Intent intent = new Intent(audioService.getStopAction());
				this.startService(intent);
			}
			handled = true;
			break;
		case R.id.refresh:
			// The scroll position is saved before expansion replaces the playlist, so
			// restoreListState can return to it.
			savePlaybackPosition();
			expandPlaylist();
			handled = true;
			break;
		case R.id.share:
			startActivity(buildShareIntent());
			handled = true;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(PlaylistMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(PlaylistMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			if(playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if(playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if(playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.goto_current_track:
			if(playlist != null) {
				AudioService service = audioService;
			}

			Toast.makeText(this, R.string.no_current_track_available, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		default:
			break;
		}

		if(!handled) {
			handled = ActionBarHelper.handleOptionsItem(this, item);
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the scroll position and playback state to preferences on every pause, so they outlive
	 * the activity.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaybackPosition();

		LifecycleHelper.notifyPausing();
		LifecycleHelper.notifyPaused();

		// Clears the flag set by onRetainNonConfigurationInstance.
		configChanging = false;
	}

	/**
	 * Dialog 2 copies the saved track info strings into its view, hiding the heading, divider and
	 * text of each optional section that is empty. Dialog 3 starts the metadata lookup for
	 * trackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if(id == 2) {
			if(trackInfoShowing) {
				if(trackInfoView != null) {
					TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
					if(text != null) {
						// A missing title shows the no_title string rather than hiding the row.
						if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
							text.setText(trackInfoTitle);
						} else {
							text.setText(getString(R.string.no_title));
						}
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					text = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if(heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if(line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if(text != null) {
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if(heading != null) {
							heading.setVisibility(View.GONE);
						}
						if(line != null) {
							line.setVisibility(View.GONE);
						}
						if(text != null) {
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					text = (TextView) trackInfoView.findViewById(R.id.album_text);
					if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if(heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if(line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if(text != null) {
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if(heading != null) {
							heading.setVisibility(View.GONE);
						}
						if(line != null) {
							line.setVisibility(View.GONE);
						}
						if(text != null) {
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					text = (TextView) trackInfoView.findViewById(R.id.year_text);
					if(trackInfoYear != null && trackInfoYear.length() > 0) {
						if(heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if(line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if(text != null) {
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if(heading != null) {
							heading.setVisibility(View.GONE);
						}
						if(line != null) {
							line.setVisibility(View.GONE);
						}
						if(text != null) {
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if(heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if(line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if(text != null) {
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if(heading != null) {
							heading.setVisibility(View.GONE);
						}
						if(line != null) {
							line.setVisibility(View.GONE);
						}
						if(text != null) {
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					text = (TextView) trackInfoView.findViewById(R.id.description_text);
					if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if(heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if(line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if(text != null) {
							text.setText(trackInfoDescription);
							text.setVisibility(View.VISIBLE);

							ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if(scrollView != null) {
								// Scrolling is posted so it runs after the new description has
								// been laid out.
								scrollView.post(new ScrollToTopRunnable(this, scrollView));
							}
						}
					} else {
						if(heading != null) {
							heading.setVisibility(View.GONE);
						}
						if(line != null) {
							line.setVisibility(View.GONE);
						}
						if(text != null) {
							text.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if(id == 3) {
			AudioItem item = trackInfoItem;
			if(item != null) {
				// Live streams use LiveInfoTask with the URI, assets are opened through the asset
				// manager and passed as a file descriptor, and anything else goes to
				// UrlTrackInfoTask with the URI.
				if(item.getType().isLiveStream()) {
					trackInfoItem = item;
					TrackInfoCallback5 callback = new TrackInfoCallback5(this, item);
					LiveInfoTask liveInfoTask = new LiveInfoTask(callback);
					trackInfoTask = liveInfoTask;
					liveInfoTask.execute(item.getUri());
				} else {
					trackInfoItem = item;
					TrackInfoResultCallback3 resultCallback = new TrackInfoResultCallback3(this, item);
					if(item.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(resultCallback);
						trackInfoTask = assetInfoTask;
						try {
							String filename = item.getUri();
							String folder = playlist != null ? playlist.getFolder() : null;
							String uri;

							// Asset path: folder f and file a.mp3 give f/a.mp3; a null or empty
							// folder uses the file name alone.
							if(folder == null || "".equals(folder)) {
								uri = filename;
							} else {
								uri = folder + "/" + filename;
							}

							AssetFileDescriptor afd = this.getAssets().openFd(uri);
							assetInfoTask.execute(afd);
						} catch(IOException io) {
							io.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;

							if(mainHandler != null) {
								mainHandler.post(new TrackInfoErrorRunnable(this, item));
							}
						}
					} else {
						UrlTrackInfoTask urlTrackInfoTask = new UrlTrackInfoTask(resultCallback);
						trackInfoTask = urlTrackInfoTask;
						urlTrackInfoTask.execute(item.getUri());
					}
				}
			} else {
				if(mainHandler != null) {
					// With no item to look up, a runnable is posted instead.
					mainHandler.post(new NoItemRunnable2(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entry that matches the stored shuffle mode; every mode other than
		// SEQUENTIAL checks shuffle-on.
		MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
		if(submenuItem != null) {
			SubMenu submenu = submenuItem.getSubMenu();

			if(submenu != null) {
				PlaylistMode mode = getShuffleMode();
				int resourceId;

				if(mode == PlaylistMode.SEQUENTIAL) {
					resourceId = R.id.shuffle_mode_off;
				} else {
					resourceId = R.id.shuffle_mode_on;
				}

				MenuItem item = submenu.findItem(resourceId);
				if(item != null) {
					item.setChecked(true);
				}
			}
		}

		submenuItem = menu.findItem(R.id.repeat_mode);
		if(submenuItem != null) {
			SubMenu submenu = submenuItem.getSubMenu();
			if(submenu != null) {
				RepeatMode mode = getRepeatMode();
				int resourceId;
				// Any other repeat mode checks the off entry.
				switch(mode) {
				case OFF:
					resourceId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					resourceId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					resourceId = R.id.repeat_mode_all;
					break;
				default:
					resourceId = R.id.repeat_mode_off;
					break;
				}

				MenuItem item = submenu.findItem(resourceId);
				if(item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The action provider is cast and used without a null check, so the share item must
		// declare a ShareActionProvider; its intent is built once here from the current track.
		if(shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null) {
				ShareActionProvider shareActionProvider = (ShareActionProvider) shareItem.getActionProvider();
				shareActionProvider.setShareHistoryFileName("share_history.xml");
				shareActionProvider.setShareIntent(buildShareIntent());
			}
		} else {
			menu.removeItem(R.id.share);
		}

		inflater.inflate(R.menu.default_options_menu, menu);

		// Get the menuitem right away in case we're refreshing
		if(refreshPending) {
			// The refresh item is kept only while a refresh is possible; a spinner requested
			// earlier is shown now that the item exists.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(progressPending) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);

		// Menu item ids store the unshifted list position, and onContextItemSelected adds
		// listOffset back. No entries are added when the shifted position is not a valid playlist
		// index. Groups used here: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int position = info.position + listOffset;

		if(playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);

			if(item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if(ringtoneMenuEnabled) {
				menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
			}

			if(notificationMenuEnabled) {
				menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
			}

			if(alarmMenuEnabled) {
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if(shareContextEnabled) {
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		// Dialog ids: 0 volume, 2 track info, 3 progress while track info is being looked up.
		switch (id) {
		case 3: // getting track info
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new ProgressCancelListener4(this));
			dialog = progressDialog;
			break;
		case 0:
			dialog = DialogFactory.createVolumeDialog(this);
			break;
		case 2: // track info
			LayoutInflater organizer = LayoutInflater.from(this);
			trackInfoView = organizer.inflate(R.layout.audio_track_info, null);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.track_info_dialog_title);
			builder.setView(trackInfoView);
			builder.setPositiveButton(R.string.ok, new TrackInfoOkListener5(this));
			builder.setOnCancelListener(new TrackInfoCancelListener5(this));
			AlertDialog college2 = builder.create();
			dialog = college2;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * Stores the first visible row and its top offset, which restoreListState feeds to
	 * setSelectionFromTop, plus the playlist's player state and current index. For example, a list
	 * scrolled so that row 7 is first, with its top 12 pixels above the list, stores 7 and -12.
	 */
	private void savePlaybackPosition() {
		int listIndex = getListView().getFirstVisiblePosition();

		View padding = getListView().getChildAt(0);
		int topPadding = padding == null ? 0 : padding.getTop();

		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", topPadding);

				if(playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * The keys written here are the ones onCreate reads back. The scroll offset is stored only
	 * while the track info dialog is showing, so otherwise onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);

		if(trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
		if(trackInfoShowing && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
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
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshPending);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Held until onResume applies it to the list view.
        listState = savedInstanceState.getParcelable("listState");
    }

	@Override
	protected void onResume() {
		super.onResume();

		// Applied once and cleared, so later resumes do not jump back to an old scroll position.
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}

		LifecycleHelper.notifyResumed(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Marks that recreation is due to a configuration change; onPause clears it.
		configChanging = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Reads the player type, binds AudioService unless it is bound or a bind is pending, registers
	 * the three receivers that onStop unregisters, and refreshes the seek bar. Each receiver is
	 * created only while its field is null, so a repeated onStart without onStop registers nothing
	 * twice.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		LifecycleHelper.notifyStarted();

		ActionBarHelper.updateTitle(getSupportActionBar(), themeIndex);

		playerType = PodcastPreferences.getPlayerType(this);

		if(!serviceBound && !bindInProgress) {
			bindInProgress = true;
			Intent intent = new Intent("fr.evdaro.quranmp3.audio.action.START");
			intent.setPackage(getPackageName());
			intent.putExtra("fr.evdaro.quranmp3.extra.PLAYER_TYPE", 0);
			// serviceBound is not set here; only bindInProgress marks the pending bind.
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}

		if(audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("fr.evdaro.quranmp3.broadcast.STATE_CHANGED");
			intentFilter.addAction("fr.evdaro.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("fr.evdaro.quranmp3.broadcast.POSITION_CHANGED");
			intentFilter.addAction("fr.evdaro.quranmp3.broadcast.TRACK_CHANGED");
			intentFilter.addAction("fr.evdaro.quranmp3.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio26694$AudioServiceReceiver(this);
			if(audioServiceReceiver != null) {
				registerAppReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if(setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("fr.evdaro.quranmp3.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("fr.evdaro.quranmp3.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Audio26694$SetRingtoneReceiver(this);
			if(setRingtoneReceiver != null) {
				registerAppReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if(playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("fr.evdaro.quranmp3.Audio26694.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("fr.evdaro.quranmp3.Audio26694.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("fr.evdaro.quranmp3.Audio26694.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("fr.evdaro.quranmp3.Audio26694.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("fr.evdaro.quranmp3.Audio26694.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Audio26694$PlaylistManagerReceiver(this);
			if(playlistManagerReceiver != null) {
				registerAppReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		updateSeekBar();
	}

	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// From Android 13 the receivers are registered as not exported, so broadcasts from other
		// apps are not delivered to them.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	/**
	 * Text priority: the service's now-playing text when it has a track, skipping the no-track
	 * string, plus the item URI if it is shareable; then the activity's current item; and finally
	 * the listening_to string with the app name.
	 */
	private Intent buildShareIntent() {
		String text = "";
		if(audioService != null && audioService.hasTrack()) {
			String temp = audioService.getNowPlayingText();
			if(temp != null && temp.length() > 0 && !temp.equals(getString(R.string.no_track))) {
				text = getString(R.string.listening_to) + " " + temp;
			}

			AudioItem item = audioService.getCurrentItem();
			if(item != null && item.shouldShareUri()) {
				if(text.length() > 0) {
					text += " ";
				}
				text += item.getUri();
			}
		} else if(playlist == null || playlist.getCurrentIndex() == -1) {
			text = "";
		} else {
			text = buildNowPlayingText(playlist.getCurrentItem());
		}

		if(text.length() == 0) {
			String appName = ActionBarHelper.getAppName(this, themeIndex);
			text = this.getString(R.string.listening_to) + " " + appName;
		}

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);

		return intent;
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Expandable playlists are saved only while the manager is idle.
		if(playlistExpandable) {
			if(!Audio26694_PlaylistManager.isBusy(this)) {
				savePlaylist();
			}
		}

		if(loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}

		if(serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindInProgress = false;
		}

		if(audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if(setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if(playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// View references are dropped so resetSeekBar, updateSeekBar and setTrackTitle look them
		// up again on the next start.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
		LifecycleHelper.notifyStopped();
	}

	/**
	 * Looks up the seek bar and enables it only while the service is playing this playlist,
	 * setting its max to the track duration and its progress to the current position. A position
	 * or duration of -1 shows 0:00. While audio is playing, seekUpdater is posted after 1000 ms. A
	 * new change listener is attached on each call, and the play/pause buttons follow the service.
	 */
	final void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if(seekBar != null) {
			if(audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);

				if(audioService.hasTrack()) {
					int max = audioService.getDuration();
					seekBar.setMax(max);

					// trackTitleView is null before its first lookup, after onStop and after
					// playTrack, which is when the title is reloaded from the service.
					if(trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();
					if(position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					if(duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}

					if(audioService.isPlaying()) {
						seekBar.postDelayed(seekUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener2(this));

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Removes the spinner from the refresh item and drops any deferred spinner request.
	 */
	final void hideRefreshProgress() {
		if(refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}

		progressPending = false;
	}

	@Override
	protected void onUserLeaveHint() {
		AudioService service = audioService;
	}

	/**
	 * The stored name wins: when preferences are present, SEQUENTIAL is returned if nothing is
	 * stored, so the playlist and service fallbacks apply only if preferences are null. A stored
	 * name that is not a PlaylistMode constant makes valueOf throw IllegalArgumentException.
	 */
	final PlaylistMode getShuffleMode() {
		PlaylistMode returnMode = null;
		SharedPreferences prefs = getSharedPreferences("fr.evdaro.quranmp3.AudioActivity", MODE_PRIVATE);
		if(prefs != null) {
			String modeName = prefs.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name());
			returnMode = PlaylistMode.valueOf(modeName);
		}

		if(returnMode == null) {
			if(playlist != null) {
				returnMode = playlist.getPlaylistMode();
			} else if(audioService != null) {
				returnMode = audioService.getPlaylistMode();
			} else {
				returnMode = PlaylistMode.SEQUENTIAL;
			}
		}

		return returnMode;
	}

	/**
	 * Same lookup as getShuffleMode, with OFF as the stored default.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode returnMode = null;
		SharedPreferences prefs = getSharedPreferences("fr.evdaro.quranmp3.AudioActivity", MODE_PRIVATE);
		if(prefs != null) {
			String modeName = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
			returnMode = RepeatMode.valueOf(modeName);
		}

		if(returnMode == null) {
			if(playlist != null) {
				returnMode = playlist.getRepeatMode();
			} else if(audioService != null){
				returnMode = audioService.getRepeatMode();
			} else {
				returnMode = RepeatMode.OFF;
			}
		}

		return returnMode;
	}

	/**
	 * Asks the manager to write the activity's playlist to the JSON file; it is called from onStop
	 * and after a load.
	 */
	final void savePlaylist() {
		final Intent saveIntent = new Intent("fr.evdaro.quranmp3.Audio26694.PlaylistManager.action.SAVE", null, this,
						Audio26694_PlaylistManager.class);
		saveIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", "Audio26694_playlist.json");
		saveIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST", playlist);
		this.startService(saveIntent);
	}

	/**
	 * Builds an empty playlist carrying the path, the stored modes and the owner class, and asks
	 * the manager to fill it from the four track resource arrays and save it to the JSON file. The
	 * reply arrives as PLAYLIST_EXPANDED or ERROR, and the spinner shown here stays until the
	 * receiver calls hideRefreshProgress.
	 */
	final void expandPlaylist() {
		Intent expandIntent = new Intent("fr.evdaro.quranmp3.Audio26694.PlaylistManager.action.EXPAND", null, this,
						Audio26694_PlaylistManager.class);

		// Create the new playlist object.
		PlaylistBuilder builder = new PlaylistBuilder(this);
		Playlist playlist2 = builder.setPath("Audio26694/playlist_247539_62321_26694")
						.setExpandMode(ExpandMode.AUTOMATIC)
						.setPlaylistMode(getShuffleMode())
						.setRepeatMode(getRepeatMode())
						.setOwnerClassName(this.getClass().getName())
						.build();

		if(playlist2 != null) {
			// Pass the new playlist object and its track resources to the expand intent.
			expandIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST", playlist2);

			expandIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio26694_track_files);
			expandIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio26694_track_titles);
			expandIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							R.array.Audio26694_track_descriptions);
			expandIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio26694_track_types);
			expandIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", "Audio26694_playlist.json");
			expandIntent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			this.startService(expandIntent);

			showRefreshProgress();
		} else {
			// Without a new playlist object, the list is rebound to the existing playlist.
			Toast.makeText(this, "Unable to expand playlist.", Toast.LENGTH_LONG).show();
			restoreListState(this.getListView());
		}
	}

	/**
	 * True when the service's playlist matches the activity's, not when audio is audible; a paused
	 * or stopped player on this playlist still counts.
	 */
	final boolean isPlayingPlaylist() {
		boolean isPlaying;

		if(audioService != null && playlist != null) {
			Playlist audioServicePlaylist = audioService.getPlaylist();
			isPlaying = playlist.matches(audioServicePlaylist);
		} else {
			isPlaying = false;
		}

		return isPlaying;
	}

	/**
	 * Marks offset as current in the activity's playlist. Then, if the adapter has an item there
	 * and the service is bound, it hands the playlist over with autoplay off and sends a play
	 * intent with TRACK_INDEX set to offset. With no bound service, nothing is sent.
	 */
	private void playTrack(int offset) {
		if(playlist != null) {
			playlist.setCurrentIndex(offset);
		}

		AudioItem item = (AudioItem)getListAdapter().getItem(offset);
		if(item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.refreshPlaylist();
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction());
			intent.putExtra("fr.evdaro.quranmp3.extra.TRACK_INDEX", offset);

			startService(intent);

			// Clearing the title view makes updateSeekBar reload the title from the service.
			trackTitleView = null;
			// If the connection has not been recorded as bound, the play intent is also used to
			// bind; otherwise the seek bar is refreshed at once.
			if(!serviceBound) {
				bindInProgress = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Pause is visible only when playing is true and the service is on this playlist; every other
	 * case shows play. The buttons are looked up lazily in case onCreate found none.
	 */
	void updatePlayPauseButtons(boolean playing) {
		boolean playingPlaylist = playing && isPlayingPlaylist();

		if(playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if(playButton != null) {
			if(playingPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if(pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if(pauseButton != null) {
			if(playingPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Looks the view up once and ignores the text if the layout lacks it.
	 */
	private void setTotalTimeText(String text) {
		if(totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if(totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	void setCurrentTimeText(String text) {
		if(currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if(currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * statusText is updated first, so the text is saved across recreation even when the view is
	 * absent.
	 */
	final void setTrackTitle(String text) {
		statusText = text;

		if(trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if(trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		String returnValue;
		switch(type) {
		case RingtoneManager.TYPE_ALARM:
			returnValue = this.getString(R.string.alarm_sound);
			break;
		case RingtoneManager.TYPE_RINGTONE:
			returnValue = this.getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			returnValue = this.getString(R.string.notification_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return returnValue;
	}

	/**
	 * If the menu item is not built yet, the request is remembered in progressPending for
	 * onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if(refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}
}
