/*
 * Runs StreamMetadataTask against a TestServer and AssetInfoTask against bundled assets,
 * collecting callback results in reports. For a stream URL the tests serve a page at /7.html on
 * the same server and expect its comma-separated status line to be parsed into TrackData, with the
 * seventh field onward, commas included, as the title. Failures are expected to report the URL
 * with a negative code: -3 when no usable status line is found and -1 when the connection is
 * refused. lookUpStream starts a task and waits for its first report.
 */
package fr.evdaro.quranmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoLookupTest
{
	private final ServiceHost host = new ServiceHost();
	private final TestServer server;
	/**
	 * Both callback kinds land here, as TrackData or as a "path code" string.
	 */
	private final List<Object> reports = new ArrayList<>();
	private final ChoiceListener.TrackCallback callback = new ChoiceListener.TrackCallback()
	{
		@Override
		public void onTrackInfoReady(TrackData trackData)
		{
			reports.add(trackData);
		}

		@Override
		public void onPathSelected(String selectedPath, int availableSpaceMiB)
		{
			reports.add(selectedPath + " " + availableSpaceMiB);
		}
	};

	public TrackInfoLookupTest() throws Exception
	{
		// JUnit builds a new test instance for each test, so each test gets its own server, closed
		// in tearDown.
		server = new TestServer();
	}

	@After
	public void tearDown()
	{
		server.close();
	}

	private Object lookUpStream(String url) throws Exception
	{
		new StreamMetadataTask(callback).execute(url);
		assertTrue(host.runUntil(10000, () -> !reports.isEmpty()));
		// Removes the report so the next lookup in the same test starts from an empty list.
		return reports.remove(0);
	}

	private String statusPage(String line)
	{
		return server.serve("/7.html", 200, "text/html", ("<html><body>" + line + "</body></html>").getBytes());
	}

	@Test
	public void statusPageGivesTrackData() throws Exception
	{
		// The field order is current listeners, online, peak, maximum, total, bitrate and title,
		// matching the asserts below.
		statusPage("12,1,30,100,9,128,Artist - Song, live");
		TrackData data = (TrackData) lookUpStream(server.url("/stream"));
		assertEquals("Artist - Song, live", data.getTitle());
		assertEquals(12, data.currentListeners);
		assertEquals(1, data.online);
		assertEquals(30, data.peakListeners);
		assertEquals(100, data.maxListeners);
		assertEquals(9, data.totalListeners);
		assertEquals(128, data.bitrate);
	}

	@Test
	public void failuresGiveNegativeCodes() throws Exception
	{
		String stream = server.url("/stream");
		// No /7.html context is served, so the server answers 404; the expected code is -3.
		assertEquals(stream + " -3", lookUpStream(stream));
		// Rewrites the port to 1, where the test expects no listener, so the expected code is -1.
		String closed = server.url("/stream").replaceFirst(":\\d+/", ":1/");
		assertEquals(closed + " -1", lookUpStream(closed));
	}

	@Test
	public void shortOrMalformedStatusLineIsNotRead() throws Exception
	{
		// A second server is needed because one server cannot register /7.html twice.
		TestServer other = new TestServer();
		try
		{
			statusPage("12,1,30,100");
			// Seven fields but a non-numeric third one, while the first page has only four fields;
			// both must give -3.
			other.serve("/7.html", 200, "text/html", "<body>12,1,x,100,9,128,Song</body>".getBytes());
			assertEquals(server.url("/s") + " -3", lookUpStream(server.url("/s")));
			assertEquals(other.url("/s") + " -3", lookUpStream(other.url("/s")));
		}
		finally
		{
			other.close();
		}
	}

	@Test
	public void cancelledLookupReportsNothing() throws Exception
	{
		statusPage("12,1,30,100,9,128,Song");
		// Cancelled immediately after starting, and the test then runs the host for 500 ms without
		// expecting anything.
		new StreamMetadataTask(callback).execute(server.url("/stream")).cancel(true);
		host.runUntil(500, () -> false);
		assertTrue(reports.isEmpty());
	}

	@Test
	public void assetInfoTaskReadsTags() throws Exception
	{
		// Tags are registered only for opening.wav's content.
		ServiceHost.tellAssetTags("Audio38654/opening.wav", "Artist", "Album", "1999");

		final List<TrackInfo> infos = new ArrayList<>();
		new AssetInfoTask(infos::add).execute(host.app.getAssets().openFd("Audio38654/opening.wav"));
		new AssetInfoTask(infos::add).execute(host.app.getAssets().openFd("Audio38654/closing.wav"));
		// closing.wav has no registered tags, and the test expects the second result to be null;
		// both tasks must report within 10 seconds.
		assertTrue(host.runUntil(10000, () -> infos.size() == 2));
		TrackInfo info = infos.get(0);
		assertEquals(Arrays.asList("Artist", "Album", "1999"), Arrays.asList(info.artist, info.album, info.year));
		assertNull(infos.get(1));
	}
}
