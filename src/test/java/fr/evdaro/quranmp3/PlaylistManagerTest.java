/*
 * Exercises Audio38654_PlaylistManager through start intents. It expands the shipped track arrays
 * into the current playlist and saves them as a JSON file, then loads that file back under a
 * maximum age. Replies are local broadcasts recorded by a ServiceHost listener. waitFor runs the
 * host until a broadcast with the wanted action arrives, then removes it from the list so a later
 * wait cannot match it again. The load status is checked twice: in the NOT_LOADED broadcast's
 * STATUS extra and through readStatus.
 */
package fr.evdaro.quranmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
	/**
	 * Actions and broadcasts share this prefix. The extras use EXTRA, which has no folder part.
	 */
	private static final String PREFIX = "fr.evdaro.quranmp3.Audio38654.PlaylistManager.";
	private static final String EXTRA = "fr.evdaro.quranmp3.PlaylistManager.extra.";
	/**
	 * One day in milliseconds: 24 × 60 × 60 × 1000 = 86400000.
	 */
	private static final long DAY = 86400000L;

	private final ServiceHost host = new ServiceHost();
	private final List<Intent> received = host.listen(PREFIX + "broadcast.PLAYLIST_LOADED",
		PREFIX + "broadcast.PLAYLIST_NOT_LOADED", PREFIX + "broadcast.PLAYLIST_SAVED",
		PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.ERROR");

	private Intent waitFor(final String action) throws Exception
	{
		final Intent[] found = new Intent[1];
		// Fails with the action name as the message if no match arrives within 10 seconds of
		// wall-clock time.
		assertTrue(action, host.runUntil(10000, () ->
		{
			// Scans the whole list, so found[0] ends up as the last matching broadcast; only that
			// one is removed.
			for (Intent intent : received)
				if (intent.getAction().equals(PREFIX + "broadcast." + action))
					found[0] = intent;
			return found[0] != null;
		}));
		received.remove(found[0]);
		return found[0];
	}

	private static List<String> uris(Playlist playlist)
	{
		List<String> uris = new ArrayList<>();
		for (int i = 0; i < playlist.size(); i++)
			uris.add(playlist.getUriAt(i));
		return uris;
	}

	/** What the screen's expandPlaylist() sends, once the player holds the playlist to expand. */
	private void expandShippedArrays()
	{
		// The playlist to expand is set as current and handed to AudioService before EXPAND is
		// sent; the test then expects the service to hold the expanded tracks.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(host.app);
		expander.sourceKey = "Audio38654/playlist_335788_62321_38654";
		Audio38654_PlaylistManager.setCurrentPlaylist(expander.build());
		host.service(AudioService.class).setPlaylist(Audio38654_PlaylistManager.getCurrentPlaylist());
		Intent intent = new Intent(PREFIX + "action.EXPAND", null, host.app, Audio38654_PlaylistManager.class);
		// The four array resources are passed by id, and the manager reads them itself.
		intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio38654_track_files);
		intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio38654_track_titles);
		intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio38654_track_descriptions);
		intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio38654_track_types);
		intent.putExtra(EXTRA + "FILENAME", "Audio38654_playlist.json");
		// Asks for the file to be written after expanding, which is why PLAYLIST_SAVED is awaited
		// after PLAYLIST_EXPANDED.
		intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		host.app.startService(intent);
	}

	private void load(String filename, long maxAge)
	{
		Intent intent = new Intent(PREFIX + "action.LOAD", null, host.app, Audio38654_PlaylistManager.class);
		intent.putExtra(EXTRA + "FILENAME", filename);
		intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
		host.app.startService(intent);
	}

	@Test
	public void expandSavesAndLoadsThePlaylistFileTracks() throws Exception
	{
		expandShippedArrays();
		waitFor("PLAYLIST_EXPANDED");
		Playlist expanded = Audio38654_PlaylistManager.getCurrentPlaylist();
		assertEquals(Arrays.asList("opening.wav", "low.wav", "high.wav", "closing.wav"), uris(expanded));
		assertEquals("High tone", expanded.getItem(2).title);
		assertEquals("Audio38654", expanded.folder);
		assertEquals(uris(expanded), uris(host.service(AudioService.class).getPlaylist()));
		waitFor("PLAYLIST_SAVED");

		// Clearing the current playlist means the playlist checked next can only have come from
		// the file.
		Audio38654_PlaylistManager.setCurrentPlaylist(null);
		load("Audio38654_playlist.json", DAY);
		waitFor("PLAYLIST_LOADED");
		Playlist loaded = Audio38654_PlaylistManager.getCurrentPlaylist();
		assertEquals(uris(expanded), uris(loaded));
		assertTrue(loaded.isSameAs(expanded));
		assertEquals(PlaylistStatus.FRESH, Audio38654_PlaylistManager.readStatus(host.app));
	}

	@Test
	public void fileOlderThanMaxAgeIsStale() throws Exception
	{
		expandShippedArrays();
		waitFor("PLAYLIST_SAVED");
		File file = host.app.getFileStreamPath("Audio38654_playlist.json");
		// Rewrites the first "timestamp":digits field to two days ago. That is older than DAY, so
		// the first load must report STALE, but within 3 × DAY, so the second load succeeds.
		String old = String.valueOf(System.currentTimeMillis() - 2 * DAY);
		String json = new String(Files.readAllBytes(file.toPath()), "UTF-8");
		Files.write(file.toPath(), json.replaceFirst("\"timestamp\":\\d+", "\"timestamp\":" + old).getBytes("UTF-8"));

		load("Audio38654_playlist.json", DAY);
		assertEquals("STALE", waitFor("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
		load("Audio38654_playlist.json", 3 * DAY);
		waitFor("PLAYLIST_LOADED");
	}

	@Test
	public void missingFileIsNotFoundAndUnreadableOneAnError() throws Exception
	{
		// No file by that name exists in the app's files directory, so the expected status is
		// NOT_FOUND.
		load("none.json", DAY);
		assertEquals("NOT_FOUND", waitFor("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

		// A truncated JSON object that cannot be parsed; the status must be ERROR_LOADING, both in
		// the broadcast and as stored for readStatus.
		Files.write(host.app.getFileStreamPath("Audio38654_playlist.json").toPath(), "{\"timestamp\":".getBytes("UTF-8"));
		load("Audio38654_playlist.json", DAY);
		assertEquals("ERROR_LOADING", waitFor("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.ERROR_LOADING, Audio38654_PlaylistManager.readStatus(host.app));
	}
}
