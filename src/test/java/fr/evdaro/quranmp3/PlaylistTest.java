/*
 * Checks Playlist navigation on playlists built by tracks(count). At the last track, advance
 * returns false and keeps the index under the default repeat mode. ONE_TRACK repeats the track
 * when it ends, but a manual advance moves on and wraps. ALL_TRACKS wraps. Previous wraps from the
 * first track to the last. A shuffled order visits every index once before advance returns false.
 */
package fr.evdaro.quranmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
	/**
	 * For count 3 the files are t0.wav, t1.wav and t2.wav. The same array is passed three times,
	 * and every type is "file".
	 */
	static Playlist tracks(int count)
	{
		String[] files = new String[count];
		String[] types = new String[count];
		for (int i = 0; i < count; i++)
		{
			files[i] = "t" + i + ".wav";
			types[i] = "file";
		}
		return new Playlist.PlaylistExpander("Audio38654/test", "Test").expand(files, files, files, types).toPlaylist();
	}

	@Test
	public void advanceAtTheEndFollowsRepeatMode()
	{
		Playlist playlist = tracks(3);
		playlist.setCurrentIndex(2);
		// Under the default repeat mode there is nothing after index 2, so advance refuses and the
		// index stays 2.
		assertFalse(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(2, playlist.getCurrentIndex());

		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(2, playlist.getCurrentIndex());
		// A MANUAL advance ignores ONE_TRACK and moves on, wrapping from 2 to 0.
		assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());

		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		playlist.setCurrentIndex(2);
		assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(0, playlist.getCurrentIndex());
	}

	@Test
	public void previousGoesBackAndWrapsToTheLast()
	{
		Playlist playlist = tracks(3);
		playlist.setCurrentIndex(1);
		playlist.moveToPrevious();
		assertEquals(0, playlist.getCurrentIndex());
		// From index 0, previous wraps to the last index, 2.
		playlist.moveToPrevious();
		assertEquals(2, playlist.getCurrentIndex());
	}

	@Test
	public void shufflePlaysEveryTrackOnceFromTheCurrentOne()
	{
		Playlist playlist = tracks(20);
		// Shuffling starts from index 7 of 20 tracks; the index it leaves is counted as the first
		// one played.
		playlist.setCurrentIndex(7);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.shuffle();
		Set<Integer> played = new HashSet<>();
		played.add(playlist.getCurrentIndex());
		// The starting index plus 19 successful advances gives 20 entries; the set size of 20
		// proves that no index repeated.
		for (int i = 1; i < 20; i++)
		{
			assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
			played.add(playlist.getCurrentIndex());
		}
		assertEquals(20, played.size());
		// After every track has been played once, advance reports the end of the order.
		assertFalse(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
		playlist.moveToPrevious();
		assertTrue(played.contains(playlist.getCurrentIndex()));
	}
}
