/*
 * Drives a list screen that plays one fixed playlist of audio tracks through a bound playback
 * service, keeping the list, seek bar, time labels, title and play/pause buttons in step with that
 * service. The playlist is either built straight from array resources or, when it needs expansion,
 * requested from a playlist manager service whose results come back as broadcasts; the receiver
 * then passes the new playlist to the player through applyPlaylist. Player broadcasts for state,
 * position, title text and errors reach the views only while the activity's playlist contains the
 * service's playlist (isPlaybackActive). Shuffle and repeat choices persist in a named preferences
 * file and list scroll persists in the activity's own preferences. onStart binds the service and
 * registers the receivers, and onStop undoes both.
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
 * Handles clicks itself for the play, pause, previous, next and both indicator boxes; onClick
 * dispatches on the view id.
 */
public class Audio25676 extends SherlockListActivity implements View.OnClickListener {
	
	// Internal state
	boolean serviceBound = false;
	/**
	 * Set as soon as a bind is asked for, before any connection arrives, so onStart and playTrack
	 * do not bind twice; onStop clears it together with serviceBound after unbinding.
	 */
	private boolean bindRequested = false;
	/**
	 * True when the track resources need expansion by the playlist manager; onStop saves the
	 * playlist only in that case, and the flag survives recreation through the saved state.
	 */
	private boolean playlistExpandable;
	/**
	 * Holds a spinner request made before the options menu existed; onCreateOptionsMenu replays it
	 * once refreshMenuItem is found.
	 */
	private boolean progressPending;
	/**
	 * Decides whether the refresh menu item is kept; it is only set when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	boolean seekLocked = false;
	/**
	 * Added to list positions to get playlist indexes in onListItemClick, onCreateContextMenu and
	 * onContextItemSelected.
	 */
	private int listOffset;
	/**
	 * List scroll state read in onRestoreInstanceState, applied once in onResume, then cleared.
	 */
	private Parcelable listState;
	AsyncLoader currentLoader;
	/**
	 * Track-info dialog content; these fields are written to and read back from the saved instance
	 * state so the dialog can be rebuilt after recreation. trackInfoItem is the item whose info is
	 * being fetched.
	 */
	boolean showingTrackInfo;
	AudioItem trackInfoItem;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist;
	String trackInfoYear, trackInfoDescription, trackInfoShoutcast;
	int trackInfoScrollY;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private TrackInfoLoadTask loadTask;
	/**
	 * Inflated when dialog 2 is created and filled in onPrepareDialog each time it is shown.
	 */
	private View trackInfoView;
	/**
	 * Null whenever the refresh item has been removed, which turns showRefreshProgress into a flag
	 * change only.
	 */
	private MenuItem refreshMenuItem;
	private ImageView backgroundImage;

	
	// Flags enabling the context and options menu entries
	private boolean ringtoneEnabled = true;
	/**
	 * Each of these flags gates both adding the matching context menu entry and acting on it in
	 * onContextItemSelected; shareMenuEnabled decides whether the action bar share item stays.
	 */
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	
	// Activity state
	private boolean retainingState;
	
	// Handler used to add tasks to the main thread.
	private final Handler handler = new Handler();
	
	// Audio playback items
	String statusText;
	/**
	 * Cleared in onStop and looked up again by updateSeekBar and by the Stopped broadcast handler.
	 */
	SeekBar seekBar;
	TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * The activity's own playlist; isPlaybackActive compares it with the service's, and the
	 * manager receiver replaces it when a loaded or expanded playlist arrives.
	 */
	Playlist playlist;
	ListAdapterHolder expandTask;
	/**
	 * Null until the connection supplies it and again after onDestroy; callers check it for null
	 * or rely on isPlaybackActive, which implies it is set.
	 */
	AudioService audioService;
	
	// Audio cache service
	AudioCacheService audioCacheService;
	
	// Supporting objects
	boolean extraFlag;

	/**
	 * Started on Preparing and Playing broadcasts and stopped on Paused and Stopped.
	 */
	ProgressTimer progressIndicator = new ProgressTimer(new ProgressListener(this));
	/**
	 * Posted on the seek bar one second later by updateSeekBar while the service is playing.
	 */
	Runnable seekUpdater = new SeekUpdater(this);
	
	// Service broadcast event receivers
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Created lazily and reused by showToast.
	 */
	private Toast toast = null;
	/**
	 * Read again from the podcast preferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * -1 means the theme colour has not been looked up; onCreate calls ShareHelper.themeFor only
	 * while it is still -1, so the lookup runs at most once per instance.
	 */
	int themeColor = -1;
	
	/**
	 * Builds share text for one item: the listening_to string, the title, then a bracketed list of
	 * whichever of album, artists and year are non-empty, joined by commas in that order, then the
	 * URI if the item asks for it. For example, title T with no album, artists A and year Y gives
	 * the listening_to string followed by T (A, Y). Without a title it falls back to the
	 * listening_to string plus the URI. It returns an empty string for a null item or when neither
	 * title nor URI is set, which callers treat as the cue for their own fallback.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		
		if (item != null) {
			String context = getString(R.string.listening_to);
			String title = item.getTitle();
			if (title != null && title.length() > 0) {
				text = context + " " + title;	

				String album = item.getAlbum();
				String artists = item.getArtists();
				String year = item.getYear();								
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasArtists = artists != null && artists.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtists || hasYear) {
					text += " (";
					if (hasAlbum) {
						text += album;
						if (hasArtists) {
							text += ", " + artists;
						}
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasArtists) {
						text += artists; 
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasYear) {
						text += year;
					}
					text += ")";
				}

				// The URI is appended only on the titled path; the untitled path below already
				// uses it in place of the title.
				if (item.shouldShareUri()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.getUri();
				}
			} else {
				// No title; use the URI of the item, if present
				title = item.getUri();
				if (title != null && title.length() > 0) {
					text = context + " " + item.getUri();
				}
			}
		}
		
		return text;
	}
	
	public static class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		Audio25676 activity;
		
		@Override
		public void onReceive(Context context, Intent intent) {
		}
		
	}
	
	/**
	 * Applies player broadcasts to the activity's views. Every action is ignored unless
	 * isPlaybackActive holds, so broadcasts about another playlist never touch this screen.
	 */
	public static class AudioServiceReceiver extends BroadcastReceiver {
		
		final Audio25676 activity;
		
		public AudioServiceReceiver(Audio25676 activity) {
			super();
			this.activity = activity;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (activity.isPlaybackActive()) {
				if ("fr.evdaro.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("fr.evdaro.quranmp3.extra.STATE");
					intent.getIntExtra("fr.evdaro.quranmp3.extra.PLAYER_TYPE", 0);
					// Enum valueOf throws IllegalArgumentException for an unknown state name and
					// NullPointerException when the extra is absent.
					PlayerState ps = PlayerState.valueOf(state);
					switch (ps) {
						// Preparing shows the service's title and the pause button, starts the
						// timer, and resets the bar and label to 0:00.
						case Preparing:
							if (activity.audioService != null) {
								activity.setTrackTitle(activity.audioService.getCurrentTitle());
							}
							activity.updatePlayPauseButtons(true);
							if (activity.progressIndicator != null && activity.currentTimeView != null) {
								activity.progressIndicator.start();
								activity.currentTimeView.setVisibility(View.VISIBLE);
							}
							if (activity.seekBar != null) {
								activity.seekBar.setProgress(0);
							}
							activity.setCurrentTimeText("0:00");
							break;
						case Playing:
							activity.updateSeekBar();
							activity.updatePlayPauseButtons(true);
							if (activity.progressIndicator != null && activity.currentTimeView != null) {
								activity.progressIndicator.start();
								activity.currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						// Paused only swaps the buttons and stops the timer; the seek position
						// stays where it was.
						case Paused:
							activity.updatePlayPauseButtons(false);
							if (activity.progressIndicator != null) {
								activity.progressIndicator.stop();
							}
							break;
						// The seek bar may have been dropped in onStop, so it is looked up again
						// before being reset. The title is blanked unless it already shows the
						// no_track text.
						case Stopped:
							if (activity.seekBar == null) {
								activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
							}
							if (activity.seekBar != null) {
								activity.seekBar.setProgress(0);
							}
							activity.setCurrentTimeText("0:00");
							activity.updatePlayPauseButtons(false);
							if (activity.progressIndicator != null && activity.currentTimeView != null) {
								activity.progressIndicator.stop();
								activity.currentTimeView.setVisibility(View.VISIBLE);
							}
							if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
								activity.setTrackTitle("");
							}
							break;
						default:
							break;
					}
					// The list adapter is notified after every state change, so every visible row
					// is rebound with the new state.
					BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("fr.evdaro.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
					if (activity.seekBar != null) {
						// Moves the bar and label to the broadcast position; the same value is
						// formatted as time text, so the bar's maximum must use the same unit,
						// which updateSeekBar takes from getDuration.
						int position = intent.getIntExtra("fr.evdaro.quranmp3.extra.SEEK_POSITION", 0);
						activity.seekBar.setProgress(position);
						activity.setCurrentTimeText(TimeFormat.format(position));
					}
				} else if ("fr.evdaro.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("fr.evdaro.quranmp3.extra.NOW_PLAYING_TEXT");
					// An empty text shows no_track. A non-empty text becomes an empty title when
					// the player is stopped and the screen is not already showing no_track,
					// matching the Stopped case above.
					if (text == null || text.length() == 0) {
						text = activity.getString(R.string.no_track);
					} else {
						if (activity.audioService != null) {
							PlayerState ps = activity.audioService.getState();
							if (ps == PlayerState.Stopped) {
								if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
									text = "";
								}
							}
						}
					}
					activity.setTrackTitle(text);
				} else if (!"fr.evdaro.quranmp3.broadcast.TRACK_CHANGED".equals(action)
						&& "fr.evdaro.quranmp3.broadcast.ERROR".equals(action)) {
					String text = intent.getStringExtra("fr.evdaro.quranmp3.extra.ERROR_MESSAGE");
					if (text != null) {
						activity.setTrackTitle(text);
					}
				}
			}
		}
		
	}
	
	public static class SetRingtoneReceiver extends BroadcastReceiver {
		
		final Audio25676 activity;
		
		public SetRingtoneReceiver(Audio25676 activity) {
			super();
			this.activity = activity;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("fr.evdaro.quranmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("fr.evdaro.quranmp3.SetRingtoneService.ERROR".equals(action)) {
			}
			
		}
		
	}
	
	/**
	 * Receives results of the LOAD, EXPAND and SAVE requests sent to the playlist manager. LOADED
	 * and EXPANDED install the delivered playlist, NOT_LOADED starts an expansion, and EXPANDED or
	 * an ERROR_EXPANDING error hides the refresh spinner.
	 */
	public static class PlaylistManagerReceiver extends BroadcastReceiver {
		
		final Audio25676 activity;
		
		public PlaylistManagerReceiver(Audio25676 activity) {
			super();
			this.activity = activity;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("fr.evdaro.quranmp3.Audio25676.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// playIfLoaded is decided against the old activity.playlist, before it is
				// replaced: the player takes the new playlist only if it had none or was playing
				// the old one. It can only be true when audioService is non-null, which the later
				// setPlaylist call relies on.
				boolean playIfLoaded;
				if (activity.audioService != null) {
					Playlist p = activity.audioService.getPlaylist();
					playIfLoaded = p == null || p.contains(activity.playlist);
				} else {
					playIfLoaded = false;
				}
				// The current shuffle and repeat choices are copied onto the delivered playlist,
				// so a reload never resets them.
				RepeatMode repeatMode = activity.getRepeatMode();
				ShuffleMode playlistMode = activity.getPlaylistMode();
				Playlist playlist = (Playlist)intent.getParcelableExtra("fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST");
				if (playlist != null) {
					activity.playlist = playlist;
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setShuffleMode(playlistMode);
					activity.applyPlaylist(activity.playlist);
					activity.refreshListAdapter(activity.getListView()); 
					activity.updateShuffleIndicator(activity.getPlaylistMode());
					activity.updateRepeatIndicator(activity.getRepeatMode());
					// Only a load is saved back here; expansion requests carry the
					// SAVE_AFTER_EXPANDING extra instead, and the EXPANDED branch does not save.
					activity.savePlaylist();
					if (playIfLoaded) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.prepare();
					}
					activity.updateSeekBar();
					// A paused player keeps its timer stopped even though updateSeekBar has just
					// refreshed the views.
					if (activity.audioService != null && activity.audioService.getState() == PlayerState.Paused) {
						if (activity.progressIndicator != null) {
							activity.progressIndicator.stop();
						}
					}							
				}
			} else if ("fr.evdaro.quranmp3.Audio25676.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No stored playlist could be used, so a fresh expansion is started; its outcome
				// is reported by a later PLAYLIST_EXPANDED or ERROR broadcast.
				activity.expandPlaylist();
			} else if ("fr.evdaro.quranmp3.Audio25676.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playIfLoaded;
				if (activity.audioService != null) {
					Playlist p = activity.audioService.getPlaylist();
					playIfLoaded = p == null || p.contains(activity.playlist);
				} else {
					playIfLoaded = false;
				}
				RepeatMode repeatMode = activity.getRepeatMode();
				ShuffleMode playlistMode = activity.getPlaylistMode();
				Playlist playlist = (Playlist)intent.getParcelableExtra("fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST");
				if (playlist != null) {
					activity.playlist = playlist;
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setShuffleMode(playlistMode);
					activity.applyPlaylist(activity.playlist);
					activity.refreshListAdapter(activity.getListView());
					activity.updateShuffleIndicator(activity.getPlaylistMode());
					activity.updateRepeatIndicator(activity.getRepeatMode());
					if (playIfLoaded) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.prepare();
					}
				}
				// The spinner is hidden even when the broadcast carried no playlist.
				activity.hideRefreshProgress();				
			} else if ("fr.evdaro.quranmp3.Audio25676.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("fr.evdaro.quranmp3.Audio25676.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("fr.evdaro.quranmp3.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws for a status name that is not a PlaylistStatus constant; only
					// ERROR_EXPANDING has an effect, hiding the spinner started by expandPlaylist.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

	/**
	 * Hands one track to SetRingtoneService along with the playlist folder and the RingtoneManager
	 * type. Checks run in order: external storage mounted, playlist present, index valid, then the
	 * item must not be a live stream; each failure shows a toast and starts nothing. type must be
	 * TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM, because the failure messages call
	 * ringtoneTypeName, which throws for any other value.
	 */
	private void setAsRingtone(int which, int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			Playlist p = playlist;
			if (p != null) {
				AudioItem item = null;
				if (p.isValidIndex(which)) {
					item = p.getItem(which);
				}
				
				if (item != null) {
					final boolean isLiveStream = item.getTrackType().isLiveStream();
					if (isLiveStream) {
						String message = getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else {
						final Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("fr.evdaro.quranmp3.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("fr.evdaro.quranmp3.SetRingtoneService.AUDIO_FOLDER", p.getFolder());
						intent.putExtra("fr.evdaro.quranmp3.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String message = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Creates the PlaylistAdapter on first use and afterwards only rebinds it to the current
	 * playlist, so the list keeps a single adapter. It then scrolls to the first visible index and
	 * pixel offset that savePlaybackPosition stored in the activity's own preferences, defaulting
	 * to the top (0, 0).
	 */
	private void refreshListAdapter(ListView listView) {
		if (listView != null) {
			if (this.getListAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio25676);
				setListAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int initialIndex = prefs.getInt("listIndex", 0);
				int initialTop = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(initialIndex, initialTop);
			}
		}
	}

	/**
	 * Any mode other than SHUFFLE shows the off icon; a missing indicator view is skipped.
	 */
	private void updateShuffleIndicator(ShuffleMode mode) {
		ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (mode) {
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
	 * Applies a shuffle mode to the activity playlist and to the service's playlist, updates the
	 * icon, stores the mode name under PLAYLIST_MODE and optionally shows a toast. The local
	 * playlist is reshuffled whenever SHUFFLE is chosen. The service playlist is reshuffled only
	 * when it does not hold the same tracks as the local one, or when there is no local playlist.
	 * mode must be non-null, since its name is stored and it is switched on.
	 */
	private void setPlaylistMode(ShuffleMode mode, String toastText) {
		Playlist p = playlist;
		if (p != null) {
			p.setShuffleMode(mode);
			if (mode == ShuffleMode.SHUFFLE) {
				p.shuffle();
			}
		}
		
		// p is reused for the service's playlist, which may be a different object from the
		// activity's.
		p = null;
		if (audioService != null) {
			p = audioService.getPlaylist();
		}
		if (p != null) {
			p.setShuffleMode(mode);
			if (mode == ShuffleMode.SHUFFLE) {
				Playlist playlist = this.playlist;
				boolean reshuffle = playlist != null ? !p.hasSameTracks(playlist) : true;
				if (reshuffle) {
					p.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);
		// This named file is the one getPlaylistMode and getRepeatMode read, unlike the activity
		// preferences used for list position; commit writes synchronously.
		SharedPreferences sp = getSharedPreferences("fr.evdaro.quranmp3.AudioActivity", MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putString("PLAYLIST_MODE", mode.name());
				ed.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}
	
	/**
	 * Maps each of the three repeat modes to its icon, and any other value to the off icon.
	 */
	private void updateRepeatIndicator(RepeatMode mode) {
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (mode) {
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
	 * Sets the mode on the service and on the activity playlist, each only if present, then
	 * updates the icon and stores REPEAT_MODE, which getRepeatMode reads first. Unlike shuffle,
	 * nothing is reordered.
	 */
	private void setRepeatMode(RepeatMode mode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		updateRepeatIndicator(mode);

		SharedPreferences sp = getSharedPreferences("fr.evdaro.quranmp3.AudioActivity", MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", mode.name());
				ed.commit();
			}
		}
		
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}
	
	/**
	 * A single Toast is created lazily and reused, so quick repeated toggles replace the text
	 * shown instead of queueing new toasts. Null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * Exactly one of play and pause is made visible: pause only when show is true and this
	 * playlist is active in the service, play otherwise. Both buttons are looked up lazily because
	 * they come from the inflated controls stub.
	 */
	private void updatePlayPauseButtons(boolean show) {
		final boolean playing = show && isPlaybackActive();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}		
	}
	
	/**
	 * Starts the track at playlist index which: it moves the playlist cursor, hands the playlist
	 * to the service, then sends the play action with TRACK_INDEX through startService. The item
	 * is fetched through the list adapter, so the adapter must already be set.
	 */
	private void playTrack(int which) {
		Playlist p = playlist;
		if (p != null) {
			p.setCurrentIndex(which);
		}

		AudioItem item = (AudioItem)getListAdapter().getItem(which);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.prepare();
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction());
			intent.putExtra("fr.evdaro.quranmp3.extra.TRACK_INDEX", which);
			startService(intent);
			
			// Clearing trackTitleView makes setTrackTitle look the view up again, and makes
			// updateSeekBar push the service's current title.
			trackTitleView = null;

			// If the service is not bound yet, it is bound with the same intent; otherwise the
			// seek bar is refreshed straight away.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Hands fromPlaylist to the service while keeping the track the service is on. When the
	 * service's playlist does not match the activity's, fromPlaylist's cursor is moved to the
	 * service's current track. The service's own index is used first if its item there is that
	 * track, then the item is looked up in fromPlaylist, then its URI. For example, a service at
	 * index 4 holding that very track gives fromPlaylist index 4. If the service playlist does not
	 * contain fromPlaylist, nothing is replaced; without a service or a playlist nothing happens.
	 */
	private void applyPlaylist(Playlist fromPlaylist) {
		if (audioService != null && fromPlaylist != null) {
			Playlist playlist = audioService.getPlaylist();
			if (playlist != null) {
				Playlist.reset();

				// Find the playlist's current track
				if (!playlist.matches(this.playlist)) {
					if (!playlist.contains(fromPlaylist)) {
						return;
					}

					int startIndex = playlist.getCurrentIndex();
					
					// Simple case: the new playlist contains the same track
					// at the same index
					if (startIndex != -1 && AudioItem.isSameTrack(playlist.getItem(startIndex), audioService.getCurrentItem())) {
					} else {
						// Try to find the player's current track in the new playlist
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							startIndex = fromPlaylist.indexOf(currentItem);
							if (startIndex == -1) {
								// Find the item by URI
								startIndex = fromPlaylist.indexOfUri(currentItem.getUri());
							}
						} else {
							// No current track
							startIndex = -1;
						}
					}

					// A result of -1, or any index outside fromPlaylist, leaves its cursor where
					// it was.
					if (fromPlaylist.isValidIndex(startIndex)) {
						fromPlaylist.setCurrentIndex(startIndex);
					}
				}
				// The player state is copied over before the swap, so the new playlist reports the
				// same state.
				fromPlaylist.setPlayerState(audioService.getState());				
			}

			// Replace the player service's playlist
			audioService.setPlaylist(fromPlaylist);
			audioService.prepare();
		}
	}
	
	// Whether the cache service holds a local file for the given URI
	private boolean isCached(String uri) {
		// True only with a connected cache service, a non-empty URI and an existing file at the
		// path the cache service gives for that URI.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getCacheFilePath(uri)).exists();
	}
	
	/**
	 * Used by every bind and by the unbind in onStop; both must get this same instance.
	 */
	private ServiceConnection audioServiceConnection = new AudioServiceConnection(this);
    
	private ServiceConnection cacheServiceConnection = new CacheServiceConnection(this);
	
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Maps a RingtoneManager type to its display string; any other value throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeName(int type) {
		String name;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return name;
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}
	
	/**
	 * Records the title in statusText even when the view is missing, so it is saved in
	 * onSaveInstanceState and can be compared with no_track by the receivers.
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
	 * Asks the playlist manager service to expand the track list. The playlist built here carries
	 * only the folder, expand mode, current shuffle and repeat modes and owner class; the track
	 * data travels as the four array resource ids. The result is stored under the same JSON
	 * filename that LOAD and SAVE use, and the refresh spinner stays until PlaylistManagerReceiver
	 * hides it. If the builder returns null, a toast is shown and the list is only rebound.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent("fr.evdaro.quranmp3.Audio25676.PlaylistManager.action.EXPAND", null, this, Audio25676_PlaylistManager.class);
		Playlist playlist = new PlaylistBuilder(this)
			.setFolder("Audio25676/playlist_247539_62321_25676")
			.setExpandMode(ExpandMode.AUTOMATIC)
			.setShuffleMode(getPlaylistMode())
			.setRepeatMode(getRepeatMode())
			.setOwnerClass(getClass().getName())
			.build();
		if (playlist != null) {
			intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST", playlist);
			intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio25676_track_files);
			intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio25676_track_titles);
			intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio25676_track_descriptions);
			intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio25676_track_types);
			intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", "Audio25676_playlist.json");
			intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showRefreshProgress();
		} else {
			Toast.makeText(this, "Unable to expand playlist.", Toast.LENGTH_LONG).show();
			refreshListAdapter(getListView());
		}
	}

	/**
	 * Reads REPEAT_MODE from the shared mode preferences, defaulting to OFF when unset. valueOf
	 * throws for a stored name that is not a constant and never returns null, so the fallbacks to
	 * the playlist, the service and OFF run only when the preferences object itself is null.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode mode = null;
		SharedPreferences sp = getSharedPreferences("fr.evdaro.quranmp3.AudioActivity", MODE_PRIVATE);
		if (sp != null) {
			mode = RepeatMode.valueOf(sp.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getRepeatMode();
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = RepeatMode.OFF;
			}
		}

		return mode;
	}
	
	/**
	 * Same lookup as getRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as the default.
	 */
	final ShuffleMode getPlaylistMode() {
		ShuffleMode mode = null;
		SharedPreferences sp = getSharedPreferences("fr.evdaro.quranmp3.AudioActivity", MODE_PRIVATE);
		if (sp != null) {
			mode = ShuffleMode.valueOf(sp.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		}
		
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getShuffleMode();
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		
		return mode;
	}
	
	/**
	 * Stores the first visible list position and the top pixel offset of its view, which
	 * refreshListAdapter passes back to setSelectionFromTop; an empty list stores offset 0. With a
	 * playlist, the player state name and current index are stored too.
	 */
	private void savePlaybackPosition() {
		int listIndex = getListView().getFirstVisiblePosition();
		View view = getListView().getChildAt(0);
		int listTop = (view == null ? 0 : view.getTop());

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", listTop);
				if (playlist != null) {
					editor.putString("playerState", playlist.getState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		// The hook runs before super, which by default finishes the activity.
		PlaybackHooks.back(this);
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		// Play sends the service the activity playlist and its current index (0 without a
		// playlist). Previous and next go through the service only while this playlist is the one
		// playing; otherwise they only move the local cursor and redraw the list, so nothing
		// starts playing.
		if (view != null) {
			Intent intent = null;
			
			switch (view.getId()) {
				case R.id.play:
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.prepare();
						intent = new Intent(audioService.getPlayAction());
						int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
						intent.putExtra("fr.evdaro.quranmp3.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("fr.evdaro.quranmp3.extra.PLAYER_TYPE", 0);
						startService(intent);
					}
					break;
				case R.id.pause:
					if (audioService != null) {
						intent = new Intent(audioService.getPauseAction());
						startService(intent);
					}
					break;
				case R.id.stop:
					if (audioService != null) {
						intent = new Intent(audioService.getStopAction());
						startService(intent);
					}
					break;
				case R.id.prev:
					// isPlaybackActive being true guarantees audioService is non-null here.
					if (isPlaybackActive()) {
						intent = new Intent(audioService.getPreviousAction());
						startService(intent);
					} else {
						if (playlist != null) {
							playlist.previous();
							BaseAdapter adapter = (BaseAdapter)getListAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;
				case R.id.next:
					if (isPlaybackActive()) {
						intent = new Intent(audioService.getNextAction());
						startService(intent);
					} else {
						if (playlist != null) {
							playlist.advance(AdvanceMode.MANUAL);
							BaseAdapter adapter = (BaseAdapter)getListAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;
				case R.id.indicator_shuffle_box:
					if (getPlaylistMode() == ShuffleMode.SEQUENTIAL) {
						setPlaylistMode(ShuffleMode.SHUFFLE, "Shuffle is on.");
					} else {
						setPlaylistMode(ShuffleMode.SEQUENTIAL, "Shuffle is off.");
					}
					break;
				case R.id.indicator_repeat_box:
					// The repeat box cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
					RepeatMode repeatMode = getRepeatMode();
					switch (repeatMode) {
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
					break;
				
			}
		}
	}
	
	/**
	 * True when a service is connected and the activity playlist contains the service's playlist;
	 * the receivers, the play/pause buttons and the player-driven previous/next all depend on it.
	 */
	final boolean isPlaybackActive() {
		boolean active = audioService != null && playlist != null && playlist.contains(audioService.getPlaylist());
		return active;
	}
	
	/**
	 * Builds a plain-text ACTION_SEND intent. With a service track loaded, the text is the
	 * listening_to string and the service title, unless that title is the no_track text, plus the
	 * URI when the item asks for it. Otherwise the activity playlist's current item is described
	 * by buildNowPlayingText. An empty result falls back to ShareHelper's share title.
	 */
	private Intent buildShareIntent() {
		String playingText = "";
		
		if (audioService != null && audioService.hasTrack()) {

			String title = audioService.getCurrentTitle();
			if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
				playingText = getString(R.string.listening_to) + " " + title;	
			}
			
			// Append the item's URI when the item asks for it to be shared
			AudioItem item = audioService.getCurrentItem();
			if (item != null && item.shouldShareUri()) {
				if (playingText.length() > 0) {
					playingText += " ";
				}
				playingText += item.getUri();
			}
			
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			playingText = buildNowPlayingText(playlist.getCurrentItem());
		}
		
		// Without a current title, fall back to the share title
		if (playingText.length() == 0) {
			String title = ShareHelper.shareTitle(this, themeColor);
			playingText = getString(R.string.listening_to) + " " + title;			
		}
		
		final Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, playingText);
		return shareIntent;
	}

	/**
	 * Swaps the refresh item for an indeterminate progress view. Before the options menu exists
	 * refreshMenuItem is null, so the request is parked in progressPending and replayed by
	 * onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}
	
	/**
	 * Clears the progress view and any parked request, so a later menu creation cannot bring a
	 * finished spinner back.
	 */
	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		progressPending = false;
	}
	
	/**
	 * Refreshes the seek bar, time labels, title and buttons from the service. The bar is looked
	 * up on every call because onStop drops it. It is enabled only while this playlist is active;
	 * its maximum is the service duration, and a position or duration of -1 shows 0:00. While the
	 * service is playing, seekUpdater is posted to run one second later. A new SeekBarListener is
	 * attached on each call.
	 */
	final void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlaybackActive()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getCurrentTitle());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormat.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlayingNow()) {
						seekBar.postDelayed(seekUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
				
				updatePlayPauseButtons(audioService.isPlayingNow());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}
	
	/**
	 * Sends the current playlist to the playlist manager to be written under the same JSON
	 * filename that LOAD reads.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("fr.evdaro.quranmp3.Audio25676.PlaylistManager.action.SAVE", null, this, Audio25676_PlaylistManager.class);
		intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", "Audio25676_playlist.json");
		intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST", playlist);
		startService(intent);			
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);

		// The playback controls come from a ViewStub; an inflated id of -1 keeps the inflated
		// layout's own root id, and the stub is hidden if nothing was inflated.
		ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
		if (controls != null) {
			controls.setLayoutResource(R.layout.music_controls);
			controls.setInflatedId(-1);
			View view = controls.inflate();
			if (view == null) {
				controls.setVisibility(View.GONE);
			}
		}
		
		// Listeners are wired after the stub is inflated, so findViewById can reach the views it
		// adds.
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

		final View indicatorShuffleButton = (View)findViewById(R.id.indicator_shuffle_box);
		if (indicatorShuffleButton != null) {
			indicatorShuffleButton.setOnClickListener(this);
		}
		
		final View indicatorRepeatButton = (View)findViewById(R.id.indicator_repeat_box);
		if (indicatorRepeatButton != null) {
			indicatorRepeatButton.setOnClickListener(this);
		}
		
		// Look up the theme color
		if (themeColor == -1) {
			themeColor = ShareHelper.themeFor(this);
		}
		
		// Configure the action bar
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ShareHelper.configureActionBar(ab, false);
			ShareHelper.setActionBarColor(ab, themeColor);
		}
		
		ListView lv = getListView();
		// Registering the list makes long presses on rows call onCreateContextMenu.
		registerForContextMenu(lv);
		
		// Set up the background image
		backgroundImage = (ImageView)findViewById(R.id.background_image);
		if (backgroundImage != null) {
			backgroundImage.setImageResource(R.drawable.audio25676_background_image);
		}
		View frosting = findViewById(R.id.background_frosting);
		if (frosting != null) {
			frosting.setBackgroundColor(0x7f333333);
		}
		
		// Restore the state saved before the activity was recreated
		boolean gettingTrackInfo = false;
		// Restores the track-info fields and flags written in onSaveInstanceState;
		// gettingTrackInfo records that a fetch was in progress.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo = trackInfoItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");			
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// When the manager is idle, an expandable playlist is requested with LOAD, accepting a
		// stored copy up to 86,400,000 ms old (24 × 60 × 60 × 1000, one day), or a maximum age of
		// 0 while track info is showing or being fetched. A playlist that needs no expansion is
		// built straight from the four array resources. While the manager is busy no new request
		// is sent: only the flags are set, and the spinner is shown if it is expanding.
		boolean managerLoading = Audio25676_PlaylistManager.isLoading(this);
		if (!managerLoading) {
			playlistExpandable = Playlist.needsExpansion(this, R.array.Audio25676_track_types, R.array.Audio25676_track_files);	
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAgeInMillis = !showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L;
				Intent intent = new Intent("fr.evdaro.quranmp3.Audio25676.PlaylistManager.action.LOAD", null, this, Audio25676_PlaylistManager.class);
				intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", "Audio25676_playlist.json");
				intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
				startService(intent);
			} else {			
				playlist = new PlaylistBuilder(this)
					.setFolder("Audio25676/playlist_247539_62321_25676")
					.loadTracks(this, R.array.Audio25676_track_files, R.array.Audio25676_track_titles, R.array.Audio25676_track_descriptions, R.array.Audio25676_track_types)
					.setExpandMode(ExpandMode.AUTOMATIC)
					.setShuffleMode(getPlaylistMode())
					.setRepeatMode(getRepeatMode())
					.setOwnerClass(getClass().getName())
					.build();
				refreshListAdapter(lv);	
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.needsExpansion(this, R.array.Audio25676_track_types, R.array.Audio25676_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio25676_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		
		// Use audio-stream volume control
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		PlaybackHooks.register(this);
		Analytics.track(this);
	}	


	/**
	 * Builds the long-press menu for the row's playlist index. The item id is the raw list
	 * position and the group id picks the action; onContextItemSelected adds listOffset back.
	 * Track info is offered only when the item exists, the ringtone, notification, alarm and share
	 * entries depend on their flags, and nothing is added for an invalid index.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		final int which = info.position + listOffset;
		Playlist p = playlist;
		if (p != null && p.isValidIndex(which)) {
			AudioItem item = p.getItem(which);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (ringtoneEnabled) {
				menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
			}
			
			if (notificationEnabled) {
				menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
			}
			
			if (alarmEnabled) {
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			
			if (shareEnabled) {
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 0 comes from DialogFactory, 2 is the track-info dialog built around
		// trackInfoView, and 3 is an indeterminate progress dialog shown while info is fetched.
		// Filling 2 and starting the load for 3 happen in onPrepareDialog, which runs on every
		// show.
		Dialog dialog;
		switch (id) {
			case 0:
				dialog = DialogFactory.create(this);
				break;
			case 2:
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(R.string.ok, new TrackInfoOkListener(this))
					.setOnCancelListener(new TrackInfoCancelListener(this))
					.create();
				break;				
			case 3:
				dialog = new ProgressDialog(this);
				final ProgressDialog progressDialog = (ProgressDialog)dialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new GettingInfoCancelListener(this));
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}
	


	@Override
	public boolean onCreateOptionsMenu(Menu m) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, m);

		// The share provider gets an intent built now, so it describes whatever track is current
		// when the menu is created.
		if (shareMenuEnabled) { 
			MenuItem shareItem = m.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider shareProvider = (ShareActionProvider)shareItem.getActionProvider();
				shareProvider.setShareHistoryFileName("share_history.xml");
				shareProvider.setShareIntent(buildShareIntent());
			}
		} else {
			m.removeItem(R.id.share);
		}
		
		inflater.inflate(R.menu.default_options_menu, m);
		
		// The refresh item is kept only when needRefreshAction is set; assigning refreshMenuItem
		// here is what lets a parked progressPending request finally show.
		if (needRefreshAction) {
			refreshMenuItem = m.findItem(R.id.refresh);
			if (progressPending) {					
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			m.removeItem(R.id.refresh);
		}						
			
		return super.onCreateOptionsMenu(m);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Cancels any running info loader and drops the references to the item, the service and
		// the background drawable.
		AudioService service = audioService;
		if (currentLoader != null) {
			currentLoader.cancel(true);
			currentLoader = null;
		}
		trackInfoItem = null;
		audioService = null;
		
		// Clean up background image
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Converts the tapped row into a playlist index and plays it; negative indexes are
		// ignored.
		int which = listOffset + position;
		if (which >= 0) {
			playTrack(which);
		}			
		
		super.onListItemClick(l, v, position, id);
	}
	
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = false;
		
    	// The item id is the list position and the group id the action; an id of -1 skips all
    	// handling. Every recognised group is reported as handled even when its guard skips the
    	// work, and other groups go to super.
    	int which = item.getItemId();
    	if (which != -1) {
    		
    		which += listOffset;
    		Playlist p;
    		
	    	switch (item.getGroupId()) {
	    		// Groups 14 and 15 play the track; 16 and 17 pause or stop only when this playlist
	    		// is active in the service and the track is playable.
	    		case 14:
	    			handled = true;
	    			playTrack(which);
	    			break;
	    		case 15:
	    			handled = true;
	    			playTrack(which);
	    			break;
	    		case 16:
	    			// Pause playback
	    			handled = true;
	    			if (audioService != null) {
	    				p = playlist;
	    				boolean playback = p != null && p.contains(audioService.getPlaylist()) && playlist.isPlayable(which);
	    				if (playback) {
		    				audioService.prepare();
		    				audioService.setAutoPlay(false);
		    				Intent intent = new Intent(audioService.getPauseAction());
		    				startService(intent);
	    				}
	    			}
	    			break;
	    		case 17:
	    			// Stop playback
	    			handled = true;
	    			if (audioService != null) {
	    				p = playlist;
	    				boolean playback = p != null && p.contains(audioService.getPlaylist()) && playlist.isPlayable(which);
	    				if (playback) {
		    				audioService.prepare();
		    				audioService.setAutoPlay(false);
		    				Intent intent = new Intent(audioService.getStopAction());
		    				startService(intent);
	    				}
	    			}
	    			break;	    			
	    		// Restarting seeks the player to 0 and, when a cache service is connected, asks it
	    		// to play the track's URI from 0. When this playlist is not active, only the cache
	    		// service is asked. The list is redrawn only if something was asked to play.
	    		case 18:
	    			// Restart playback from the beginning
	    			handled = true;
	    			if (audioService != null) {
	    				p = playlist;
	    				boolean playback = p != null && p.contains(audioService.getPlaylist()) && playlist.isPlayable(which);
	    				if (playback) {
		    				audioService.prepare();
		    				audioService.setAutoPlay(false);
		    				audioService.seekTo(0);
		    				if (audioCacheService != null) {
		    					audioCacheService.play(playlist.getUriAt(which), 0);
		    				}
		    				playback = true;
	    				} else {
	    					if (p != null && audioCacheService != null) {
	    						audioCacheService.play(playlist.getUriAt(which), 0);
	    						playback = true;
	    					}
	    				}
	    				if (playback) {
	    					BaseAdapter adapter = (BaseAdapter)getListAdapter();
	    					if (adapter != null) {
	    						adapter.notifyDataSetChanged();
	    					}
	    				}
	    			}
	    			break;
	    			
	    		// Groups 1 to 3 set the track as ringtone, notification or alarm sound, each only
	    		// when its flag allows.
	    		case 1:
	    			handled = true;
	    			if (ringtoneEnabled) {
	    				setAsRingtone(which, RingtoneManager.TYPE_RINGTONE);
	    			}
	    			break;	    			
	    		case 2:
	    			handled = true;
	    			if (notificationEnabled) {
	    				setAsRingtone(which, RingtoneManager.TYPE_NOTIFICATION);
	    			}
	    			break;	    			
	    		case 3:
	    			handled = true;
	    			if (alarmEnabled) {
	    				setAsRingtone(which, RingtoneManager.TYPE_ALARM);
	    			}
	    			break;	    			
	    		// Setting trackInfoItem before showDialog(3) lets onPrepareDialog pick the loader
	    		// for this item.
	    		case 6:
	    			// Track info
	    			handled = true;
	    			p = playlist;
	    			if (p != null) {
	    				AudioItem item2 = p.getItem(which);
	    				if (item2 != null) {
	    					item2.getTrackType().isLiveStream();
	    					trackInfoItem = item2;
	    					showDialog(3);  
	    				}
	    			}
	    			break;
	    		// Uses the same share-title fallback as buildShareIntent when buildNowPlayingText
	    		// returns an empty string.
	    		case 4:
	    			// Share
	    			handled = true;
	    			if (shareEnabled) {
	    				Intent shareIntent = null;
	    				p = playlist;
	    				if (p != null) {
	    					AudioItem item2 = p.getItem(which);
	    					if (item2 != null) {
		    					String playingText = buildNowPlayingText(item2);
		    					
		    					// Without a title, fall back to the share title
		    					if (playingText.length() == 0) {
		    						String title = ShareHelper.shareTitle(this, themeColor);
		    						playingText = getString(R.string.listening_to) + " " + title;			
		    					}
		    					
		        	    		shareIntent = new Intent(Intent.ACTION_SEND);
		        	    		shareIntent.setType("text/plain");
		        	    		shareIntent.putExtra(Intent.EXTRA_TEXT, playingText);	        	    		
	    					} else {
	    						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	    					}
	    				} else {
	    					Toast.makeText(this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG).show();
	    				}
	        	    	if (shareIntent != null) {
	        	    		startActivity(shareIntent);
	        	    	}
	    			}
	    			break;
	    		// Live streams are never downloaded. With the cache service connected the call is
	    		// direct; otherwise a DOWNLOAD intent limited to this package carries the URI with
	    		// AUTOPLAY true. Group 12 does the same with AUTOPLAY false.
	    		case 11:
	    			// Download and play
	    			handled = true;
	    			p = playlist;
	    			if (p != null) {
	    				AudioItem item2 = p.getItem(which);
	    				if (item2 != null && item2.isDownloadable()) {
		    				if (!item2.getTrackType().isLiveStream()) {
		    					if (audioCacheService != null) {
		    						audioCacheService.download(item2.getUri(), false, true);
		    					} else {
		    						Intent intent = new Intent("fr.evdaro.quranmp3.AudioCache.action.DOWNLOAD");
		    						intent.setPackage(getPackageName());
		    						intent.putExtra("fr.evdaro.quranmp3.extra.FROM_URI", item2.getUri());
		    						intent.putExtra("fr.evdaro.quranmp3.extra.AUTOPLAY", true);
		    						startService(intent);
		    					}
		    				}
	    				}
	    			}
	    			break;
	    		case 12:
	    			// Download
	    			handled = true;
	    			p = playlist;
	    			if (p != null) {
	    				AudioItem item2 = p.getItem(which);
	    				if (item2 != null && item2.isDownloadable()) {
		    				if (!item2.getTrackType().isLiveStream()) {
		    					if (audioCacheService != null) {
		    						audioCacheService.download(item2.getUri(), false, false);
		    					} else {
		    						Intent intent = new Intent("fr.evdaro.quranmp3.AudioCache.action.DOWNLOAD");
		    						intent.setPackage(getPackageName());
		    						intent.putExtra("fr.evdaro.quranmp3.extra.FROM_URI", item2.getUri());
		    						intent.putExtra("fr.evdaro.quranmp3.extra.AUTOPLAY", false);
		    						startService(intent);
		    					}
		    				}
	    				}
	    			}
	    			break;
	    		// Group 13 needs a connected cache service, while group 19 falls back to a
	    		// package-limited DELETE intent when none is connected.
	    		case 13:
	    			// Remove downloaded stream
	    			handled = true;
	    			p = playlist;
	    			if (p != null && audioCacheService != null) {
	    				AudioItem item2 = p.getItem(which);
	    				if (item2 != null) {
	    					audioCacheService.remove(item2.getUri());
	    				}
	    			}
	    			break;
	    		case 19:
	    			// Delete from cache
	    			handled = true;
	    			p = playlist;
	    			if (p != null) {
	    				AudioItem item2 = p.getItem(which);
	    				if (item2 != null) {
	    					if (audioCacheService != null) {
	    						audioCacheService.delete(item2.getUri());
	    					} else {
	    						Intent intent = new Intent("fr.evdaro.quranmp3.AudioCache.action.DELETE");
	    						intent.setPackage(getPackageName());
	    						intent.putExtra("fr.evdaro.quranmp3.extra.FROM_URI", item2.getUri());
	    						startService(intent);
	    					}
	    				}
	    			}
	    			break;	    		
	    		default:
	    			break;
	    	}
    	}
    	
		return handled ? handled : super.onContextItemSelected(item);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		// Refresh saves the list position before expanding, so refreshListAdapter can scroll back
		// to it when the expanded playlist arrives. Shuffle items apply their mode but leave
		// handled false, so they are also passed to ShareHelper.handleMenuItem and super. Repeat
		// items count as handled only with a playlist.
		switch (item.getItemId()) {
			case R.id.stop:
				handled = true;
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction());
					startService(intent);
				}
				break;
			case R.id.refresh:
				handled = true;
				savePlaybackPosition();
				expandPlaylist();
				break;
			case R.id.share:
				handled = true;
				Intent shareIntent = buildShareIntent();
				startActivity(shareIntent);				
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					handled = true;
					setRepeatMode(RepeatMode.OFF, null);
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					handled = true;
					setRepeatMode(RepeatMode.ONE_TRACK, null);
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					handled = true;
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
				}				
				break;
			case R.id.goto_current_track:
				handled = true;
				Playlist p = playlist;
				if (p != null) {
					AudioService service = audioService;
				}	
				Toast.makeText(this, R.string.no_current_track_available, Toast.LENGTH_LONG).show();
				break;
		}
		
		return handled ? true : ShareHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// List position is saved on every pause, and refreshListAdapter restores it.
		// retainingState is reset here and set again by onRetainNonConfigurationInstance.
		savePlaybackPosition();
		PlaybackHooks.suspend();
		PlaybackHooks.flush();
		
		retainingState = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		// Dialog 2 shows the title, or no_title when it is empty, then five optional sections:
		// artist, album, year, shoutcast and description. Each section shows its heading, divider
		// and text only when its value is non-empty, and hides all three otherwise.
		if (id == 2) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							textView.setText(trackInfoTitle);
						} else {
							textView.setText(getString(R.string.no_title));
						}
					}
					
					View view = trackInfoView.findViewById(R.id.artist_heading);
					View lineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (artistTextView != null) {
							artistTextView.setVisibility(View.GONE);
						}
					}

					view = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (albumTextView != null) {
							albumTextView.setVisibility(View.GONE);
						}
					}

					view = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					}

					view = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setVisibility(View.GONE);
						}
					}

					view = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							
							ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the dialog's layout pass;
								// DescriptionScroller gets this activity, which holds
								// trackInfoScrollY.
								scrollView.post(new DescriptionScroller(this, scrollView));
							}
						}
					} else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == 3) {
			// Dialog 3 starts a loader for trackInfoItem and stores it in currentLoader so
			// onDestroy can cancel it. Live streams use CoverLoadTask on the URI, asset tracks use
			// AssetFileTask on a file descriptor, and other tracks use NetworkInfoTask. Without an
			// item, NoTrackCallback is posted instead.
			AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.getTrackType().isLiveStream()) {
					trackInfoItem = item;
					ShareTrackInfoCallback cb = new ShareTrackInfoCallback(this, item);
					CoverLoadTask task = new CoverLoadTask(cb);
					currentLoader = task;
					task.execute(item.getUri());
				} else {
					trackInfoItem = item;					
					TrackInfoCallback cb = new TrackInfoCallback(this, item);
					if (item.isAsset()) {
						AssetFileTask task = new AssetFileTask(cb);
						currentLoader = task;
						
						try {
							// Asset paths are resolved under the playlist folder when one is set:
							// folder F and URI a.mp3 give F/a.mp3. If opening fails, the loader
							// and item are cleared and a TrackInfoRetry for the item is posted to
							// the main thread.
							String filePath = item.getUri();
							String assetFolder = playlist != null ? playlist.getFolder() : null;
							if (assetFolder != null && !"".equals(assetFolder)) {
								filePath = assetFolder + "/" + filePath;
							}
							AssetFileDescriptor afd = getAssets().openFd(filePath);
							task.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							currentLoader = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new TrackInfoRetry(this, item));
							}
						}
					} else {
						NetworkInfoTask task = new NetworkInfoTask(cb);
						currentLoader = task;
						task.execute(item.getUri());						
					}
				}
			} else {
				if (handler != null) {
					handler.post(new NoTrackCallback(this));
				}
			}
		}
	}

	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the shuffle and repeat submenu entries that match the stored modes each time the
		// menu is about to show; an unknown repeat mode checks Off.
		MenuItem playlistModeItem = menu.findItem(R.id.shuffle_mode);
		if (playlistModeItem != null) {
			SubMenu playlistModeMenu = playlistModeItem.getSubMenu();
			if (playlistModeMenu != null) {
				MenuItem m = playlistModeMenu.findItem(getPlaylistMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (m != null) {
					m.setChecked(true);
				}
			}
		}
		
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
			if (repeatModeMenu != null) {
				int itemId;
				switch (getRepeatMode()) {
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						itemId = R.id.repeat_mode_off;
						break;
				}
				MenuItem m = repeatModeMenu.findItem(itemId);
				if (m != null) {
					m.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
    	// Only the list scroll state is kept here; it is applied in onResume.
    	listState = savedInstanceState.getParcelable("listState");
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Applied once and then cleared, so later resumes keep the user's current scroll.
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		
		PlaybackHooks.resume(this);
	}

    @Override
	public Object onRetainNonConfigurationInstance() {
    	// Marks that the instance is being retained across a configuration change; onPause clears
    	// the flag.
    	retainingState = true;
		return super.onRetainNonConfigurationInstance();
	}
    
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Writes the keys onCreate reads back. The info dialog's scroll offset is captured only
		// while it is showing; otherwise the key is absent and onCreate reads 0.
		listState = getListView().onSaveInstanceState();
    	outState.putParcelable("listState", listState);
		
    	if (trackInfoItem != null) {
    		outState.putParcelable("GettingTrackInfo", trackInfoItem);
    	}
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);  
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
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
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		PlaybackHooks.start();
		
		ShareHelper.applyActionBarTheme(getSupportActionBar(), themeColor);
		
		// Read the preferred player type
		playerType = PodcastPreferences.getPlayerType(this);
		
		// Binds the player service once; bindRequested stops a second bind before the connection
		// arrives.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			// The START action is limited to this package and carries PLAYER_TYPE 0, the same
			// value that play clicks send.
			Intent startIntent = new Intent("fr.evdaro.quranmp3.audio.action.START");
			startIntent.setPackage(getPackageName());
			startIntent.putExtra("fr.evdaro.quranmp3.extra.PLAYER_TYPE", 0);
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only if null, and onStop unregisters and nulls
		// each one, so registrations stay paired across start and stop.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("fr.evdaro.quranmp3.broadcast.STATE_CHANGED");
			filter.addAction("fr.evdaro.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("fr.evdaro.quranmp3.broadcast.POSITION_CHANGED");
			filter.addAction("fr.evdaro.quranmp3.broadcast.TRACK_CHANGED");
			filter.addAction("fr.evdaro.quranmp3.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("fr.evdaro.quranmp3.SetRingtoneService.RINGTONE_SET");
			filter.addAction("fr.evdaro.quranmp3.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("fr.evdaro.quranmp3.Audio25676.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("fr.evdaro.quranmp3.Audio25676.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("fr.evdaro.quranmp3.Audio25676.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("fr.evdaro.quranmp3.Audio25676.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("fr.evdaro.quranmp3.Audio25676.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Runs last so the controls reflect the service's state whenever audioService is already
		// set.
		updateSeekBar();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// An expandable playlist is saved on every stop unless the manager is already saving.
		if (playlistExpandable) {
			if (!Audio25676_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}
		
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		
		// Clearing both serviceBound and bindRequested lets the next onStart bind again.
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The title and seek bar views are dropped here and looked up afresh on later use; the
		// spinner is hidden because the receiver that would hide it has just been unregistered.
		trackTitleView = null;
		seekBar = null;
		
		hideRefreshProgress();
		
		PlaybackHooks.stop();
	}
	
	@Override
	protected void onUserLeaveHint() {
		AudioService service = audioService;
	}
	
}
