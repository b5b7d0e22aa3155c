/*
 * Drives AudioService through started intents and checks the states it broadcasts, its position
 * and duration, and where the shared playlist stands. Robolectric's media player reports every
 * source as one second long. setUp gives the service a two-track playlist. send queues an intent
 * and lets ServiceHost deliver it. states() drains the recorded broadcasts, so each assertion sees
 * only what happened since the previous drain. playToTheEnd moves the main looper's clock past the
 * end of a track.
 */
package fr.evdaro.quranmp3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
	private final ServiceHost host = new ServiceHost();
	/**
	 * The receiver is registered while the field is initialised, so broadcasts from setUp onward
	 * land here until states() clears the list.
	 */
	private final List<Intent> received = host.listen("fr.evdaro.quranmp3.broadcast.STATE_CHANGED",
		"fr.evdaro.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
	private AudioService service;
	private Playlist playlist;

	@Before
	public void setUp()
	{
		// The device's decoder: every track lasts one second
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		String[] files = { "opening.wav", "closing.wav" };
		String[] titles = { "Opening", "Closing" };
		// Two tracks of type file, so index 0 is "Opening" and index 1 is "Closing".
		playlist = new Playlist.PlaylistExpander("Audio38654/two", "Two")
			.expand(files, titles, titles, new String[] { "file", "file" }).toPlaylist();
		service = host.service(AudioService.class);
		service.setPlaylist(playlist);
	}

	private void send(String action, int index) throws Exception
	{
		Intent intent = new Intent(action, null, host.app, AudioService.class);
		// A negative index means the intent carries no TRACK_INDEX extra; pause, next, previous
		// and stop all pass -1.
		if (index >= 0)
			intent.putExtra("fr.evdaro.quranmp3.extra.TRACK_INDEX", index);
		host.app.startService(intent);
		// A zero timeout with a condition that is always true gives one pass: deliver the queued
		// intents, then idle the main looper once.
		host.runUntil(0, () -> true);
	}

	/** The states broadcast since the last call. */
	private List<String> states()
	{
		List<String> states = new ArrayList<>();
		for (Intent intent : received)
			if (intent.hasExtra("fr.evdaro.quranmp3.extra.STATE"))
				states.add(intent.getStringExtra("fr.evdaro.quranmp3.extra.STATE"));
		received.clear();
		return states;
	}

	private void playToTheEnd()
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
	}

	@Test
	public void playPauseSeekNextPrevStop() throws Exception
	{
		send(service.getPlayAction(), 1);
		// Reads the second recorded broadcast before states() clears the list; the test expects
		// that broadcast to carry the now-playing text.
		assertEquals("Closing", received.get(1).getStringExtra("fr.evdaro.quranmp3.extra.NOW_PLAYING_TEXT"));
		assertEquals(Arrays.asList("Preparing", "Playing"), states());
		assertEquals("Closing", service.getCurrentTitle());
		assertEquals(1000, service.getDuration());

		send(service.getPauseAction(), -1);
		assertEquals(Arrays.asList("Paused"), states());
		send(service.getPlayAction(), 1);
		assertEquals(Arrays.asList("Playing"), states());
		service.seekTo(600);
		// seekTo is called directly rather than through an intent, so the looper is idled by hand
		// to let the seek complete.
		host.runUntil(0, () -> true);
		assertEquals(600, service.getPosition());

		// With the default repeat mode, next from the last track (index 1) wraps to index 0.
		send(service.getNextAction(), -1);
		assertEquals(Arrays.asList("Preparing", "Playing"), states());
		assertEquals(0, playlist.getCurrentIndex());
		// Previous from index 0 wraps back to the last track, index 1.
		send(service.getPrevAction(), -1);
		assertEquals(1, playlist.getCurrentIndex());
		// Discards the states broadcast by the previous step, so the stop assertion sees only
		// "Stopped".
		states();
		send(service.getStopAction(), -1);
		assertEquals(Arrays.asList("Stopped"), states());
		assertEquals(-1, service.getPosition());
	}

	@Test
	public void endOfLastTrackFollowsRepeatMode() throws Exception
	{
		send(service.getPlayAction(), 1);
		states();
		// The default repeat mode has no track after index 1, so the end of the track only stops
		// playback.
		playToTheEnd();
		assertEquals(Arrays.asList("Stopped"), states());

		// ALL_TRACKS makes the end of index 1 wrap to index 0 and prepare it again.
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		send(service.getPlayAction(), 1);
		states();
		playToTheEnd();
		assertEquals(Arrays.asList("Preparing", "Playing"), states());
		assertEquals(0, playlist.getCurrentIndex());

		// ONE_TRACK makes the end of index 0 restart index 0 instead of moving on.
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		playToTheEnd();
		assertEquals(Arrays.asList("Preparing", "Playing"), states());
		assertEquals(0, playlist.getCurrentIndex());
	}
}
