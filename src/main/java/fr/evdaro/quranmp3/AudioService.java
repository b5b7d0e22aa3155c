/*
 * A started and bound service that owns one MediaPlayer and one Playlist. onStartCommand maps the
 * five actions onto play, pause, resume and stop. play() builds a fresh player for the playlist's
 * current item and prepares it asynchronously, and onPrepared starts it. Every state change is
 * kept in the service, copied into playlist.playbackState and broadcast locally, alongside
 * TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED and ERROR. A static reference to the
 * live instance lets a newly loaded or expanded playlist be swapped in on the main thread.
 */
package fr.evdaro.quranmp3;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Plays a playlist with MediaPlayer: bundled files from the assets (inside the playlist folder)
 * and URLs by streaming. Started with the PLAY, PAUSE, STOP, PREV and NEXT actions, bound for the
 * queries of the screen, and telling the screen of its state by local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
	MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	// The index PLAY starts from when its intent names none
	public int trackIndex;

	// The service that runs now, for the playlist manager's hand-over
	private static AudioService running;

	private Playlist playlist;
	private MediaPlayer player;
	/**
	 * prepared turns true only in onPrepared and false on every release. It guards the calls that
	 * need a prepared player: start, seekTo, getDuration and getCurrentPosition.
	 */
	private boolean prepared;
	private boolean autoPlay;
	private PlaybackState state = PlaybackState.Stopped;
	private LocalBroadcastManager broadcaster;

	public String getPlayAction()
	{
		return "fr.evdaro.quranmp3.audio.action.PLAY";
	}

	public String getPauseAction()
	{
		return "fr.evdaro.quranmp3.audio.action.PAUSE";
	}

	public String getStopAction()
	{
		return "fr.evdaro.quranmp3.audio.action.STOP";
	}

	public String getPrevAction()
	{
		return "fr.evdaro.quranmp3.audio.action.PREV";
	}

	public String getNextAction()
	{
		return "fr.evdaro.quranmp3.audio.action.NEXT";
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
		running = this;
	}

	@Override
	public void onDestroy()
	{
		release();
		if (running == this)
			running = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A null intent or an unknown action changes nothing.
		String action = intent != null ? intent.getAction() : null;
		if (getPlayAction().equals(action))
		{
			int index = intent.getIntExtra("fr.evdaro.quranmp3.extra.TRACK_INDEX", trackIndex);
			// PLAY on the paused current track resumes where it stopped, and any other PLAY starts
			// over with a new player. For example, paused at index 3, PLAY without an index while
			// trackIndex is 3 resumes, while PLAY with index 4 plays track 4 from its start.
			if (state == PlaybackState.Paused && playlist != null && playlist.isCurrentIndex(index))
				resume();
			else
				play(index);
		}
		else if (getPauseAction().equals(action))
			pause();
		else if (getStopAction().equals(action))
			stop();
		else if (getPrevAction().equals(action))
		{
			if (playlist != null)
			{
				playlist.moveToPrevious();
				play(playlist.getCurrentIndex());
			}
		}
		else if (getNextAction().equals(action))
		{
			// NEXT only plays when advance reports a track to move to, and otherwise leaves
			// playback as it is.
			if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL))
				play(playlist.getCurrentIndex());
		}
		// A killed service is not recreated to replay the last command.
		return START_NOT_STICKY;
	}

	/**
	 * A loaded or expanded playlist goes to the running service when it plays the same playlist
	 * and the new copy holds the current track, which stays current.
	 */
	static void onPlaylistLoaded(Playlist playlist)
	{
		handOver(playlist);
	}

	static void onPlaylistExpanded(Playlist playlist)
	{
		handOver(playlist);
	}

	private static void handOver(final Playlist playlist)
	{
		// Posting to the main looper lets the loaders call this from any thread, while the
		// playlist field is only changed on the main thread, where onStartCommand runs.
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				AudioService service = running;
				if (service == null || playlist == null || !playlist.isSameAs(service.playlist))
					return;
				AudioItem item = service.getCurrentItem();
				int index = item != null ? playlist.indexOf(item) : -1;
				// Example: the service is on track X at index 2, and the new copy holds X at index
				// 5. Index 5 becomes current and the state is copied over without restarting
				// playback. If the copy lacks X, it is dropped. With no current item, index is -1.
				if (item != null && index == -1)
					return;
				playlist.setCurrentIndex(index);
				playlist.playbackState = service.state;
				service.playlist = playlist;
				// autoPlay only starts a stopped service, at the kept index or at 0 when there was
				// none.
				if (service.autoPlay && service.state == PlaybackState.Stopped)
					service.play(Math.max(index, 0));
			}
		});
	}

	private void send(Intent intent)
	{
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcaster.sendBroadcast(intent);
	}

	private void setState(PlaybackState newState)
	{
		state = newState;
		if (playlist != null)
			playlist.playbackState = newState;
		Intent intent = new Intent("fr.evdaro.quranmp3.broadcast.STATE_CHANGED");
		intent.putExtra("fr.evdaro.quranmp3.extra.STATE", newState.name());
		intent.putExtra("fr.evdaro.quranmp3.extra.PLAYER_TYPE", 0);
		send(intent);
	}

	private void release()
	{
		if (player != null)
		{
			player.release();
			player = null;
		}
		prepared = false;
	}

	private void play(int index)
	{
		// The old player is released first, so at most one MediaPlayer exists at a time.
		release();
		AudioItem item = null;
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
			// An index that names no track starts the playlist at its first track in play order
			if (playlist.getCurrentIndex() == -1)
				playlist.advance(Playlist.AdvanceReason.MANUAL);
			item = playlist.getCurrentItem();
		}
		// With no playlist, or no track to play, the service stops and broadcasts Stopped.
		if (item == null)
		{
			stop();
			return;
		}
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try
		{
			if (item.isLocal())
			{
				// For example, folder "tracks" and uri "a.mp3" give the asset path "tracks/a.mp3".
				// An empty folder uses the uri alone.
				String path = playlist.folder.length() > 0 ? playlist.folder + "/" + item.uri : item.uri;
				try (AssetFileDescriptor afd = getAssets().openFd(path))
				{
					player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				}
			}
			else
				player.setDataSource(item.uri);
			// prepareAsync returns at once, and onPrepared or onError follows later. Until then
			// the state stays Preparing.
			player.prepareAsync();
		}
		catch (java.io.IOException | RuntimeException e)
		{
			// A failed setup sends Stopped and ERROR but no TRACK_CHANGED.
			error(item.title + ": " + e.getMessage());
			return;
		}
		setState(PlaybackState.Preparing);
		Intent changed = new Intent("fr.evdaro.quranmp3.broadcast.TRACK_CHANGED");
		// playlist cannot be null here, since a non-null item only comes from it.
		changed.putExtra("fr.evdaro.quranmp3.extra.TRACK_INDEX", playlist.getCurrentIndex());
		send(changed);
		Intent text = new Intent("fr.evdaro.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
		text.putExtra("fr.evdaro.quranmp3.extra.NOW_PLAYING_TEXT", item.title);
		send(text);
	}

	private void error(String message)
	{
		release();
		setState(PlaybackState.Stopped);
		Intent intent = new Intent("fr.evdaro.quranmp3.broadcast.ERROR");
		intent.putExtra("fr.evdaro.quranmp3.extra.ERROR_MESSAGE", message);
		send(intent);
	}

	private void pause()
	{
		// Only Playing can be paused. A PAUSE during Preparing is ignored.
		if (player != null && state == PlaybackState.Playing)
		{
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void resume()
	{
		if (player != null && prepared)
		{
			player.start();
			setState(PlaybackState.Playing);
		}
	}

	private void stop()
	{
		release();
		setState(PlaybackState.Stopped);
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		prepared = true;
		mp.start();
		setState(PlaybackState.Playing);
	}

	/** At a track's end: the next track, the same again, the first again, or stop after the last. */
	@Override
	public void onCompletion(MediaPlayer mp)
	{
		if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED))
			play(playlist.getCurrentIndex());
		else
			stop();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		AudioItem item = getCurrentItem();
		error(getString(R.string.error_playing_track, item != null ? item.title : ""));
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion and advance the playlist.
		return true;
	}

	public void seekTo(int position)
	{
		// A seek before preparation is ignored, and POSITION_CHANGED is sent only for seeks the
		// player takes.
		if (player != null && prepared)
		{
			player.seekTo(position);
			Intent intent = new Intent("fr.evdaro.quranmp3.broadcast.POSITION_CHANGED");
			intent.putExtra("fr.evdaro.quranmp3.extra.SEEK_POSITION", position);
			send(intent);
		}
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
	}

	/** Whether a playlist handed over later starts playing by itself. */
	public void setAutoPlay(boolean autoPlay)
	{
		this.autoPlay = autoPlay;
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode)
	{
		if (playlist != null)
			playlist.repeatMode = repeatMode;
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public boolean hasTrack()
	{
		return player != null && getCurrentItem() != null;
	}

	public AudioItem getCurrentItem()
	{
		return playlist != null ? playlist.getCurrentItem() : null;
	}

	public String getCurrentTitle()
	{
		AudioItem item = getCurrentItem();
		// While stopped, the no_track text is shown even if the playlist still has a current item.
		return item != null && state != PlaybackState.Stopped ? item.title : getString(R.string.no_track);
	}

	/** In milliseconds, -1 while no track is prepared. */
	public int getDuration()
	{
		return player != null && prepared ? player.getDuration() : -1;
	}

	/** In milliseconds, -1 while no track is prepared. */
	public int getPosition()
	{
		return player != null && prepared ? player.getCurrentPosition() : -1;
	}

	public boolean isPlaying()
	{
		return state == PlaybackState.Playing;
	}

	public boolean isPaused()
	{
		return state == PlaybackState.Paused;
	}

	/** False only while a paused track waits to be resumed. */
	public boolean isActive()
	{
		// This is also true while stopped or preparing.
		return state != PlaybackState.Paused;
	}

	public boolean isStreaming()
	{
		AudioItem item = getCurrentItem();
		// Every type other than FILE counts as streaming, including URL, STREAM and PLAYLIST.
		return item != null && !item.isLocal();
	}

	public PlaybackState getPlaybackState()
	{
		return state;
	}
}
