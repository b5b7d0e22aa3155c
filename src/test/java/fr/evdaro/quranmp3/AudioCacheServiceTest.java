/*
 * Starts AudioCacheService with action intents, serves audio from a TestServer and waits for the
 * service's local broadcasts. It then checks the cache state, the files and their paths. Intent
 * names are built from the action, broadcast and extra prefixes. host.restart stands between
 * saving and loading, to check what a new service instance reads back from a cache file.
 */
package fr.evdaro.quranmp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    private static final String ACTION = "fr.evdaro.quranmp3.AudioCache.action.";
    private static final String BROADCAST = "fr.evdaro.quranmp3.AudioCache.broadcast.";
    private static final String EXTRA = "fr.evdaro.quranmp3.extra.";
    /**
     * Different bodies, so each cached file can be matched to its URL.
     */
    private static final byte[] AUDIO_A = {1, 2, 3, 4, 5};
    private static final byte[] AUDIO_B = {9, 8, 7};

    private final ServiceHost host = new ServiceHost();
    private TestServer server;
    /**
     * Every broadcast of the listed actions since setUp, in arrival order; waitFor filters it.
     */
    private List<Intent> received;

    @Before
    public void setUp() throws Exception
    {
        // Downloads run with external storage mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = new TestServer();
        // Listening starts before any service start, so no broadcast is missed.
        received = host.listen(BROADCAST + "DOWNLOADED", BROADCAST + "ERROR", BROADCAST + "DELETED",
                BROADCAST + "SAVED", BROADCAST + "LOADED", BROADCAST + "ALREADY_IN_CACHE");
    }

    @After
    public void tearDown()
    {
        server.close();
    }

    private void start(String action, String extra, String value)
    {
        // The intent is aimed at AudioCacheService with the action ACTION plus the name and at
        // most one extra named EXTRA plus the given name.
        Intent intent = new Intent(ACTION + action, null, host.app, AudioCacheService.class);
        if (extra != null)
            intent.putExtra(EXTRA + extra, value);
        host.app.startService(intent);
    }

    private List<Intent> waitFor(final String action, final int count) throws Exception
    {
        final List<Intent> matching = new ArrayList<>();
        // Each poll rebuilds the matches from all broadcasts received so far, for up to 10 s. The
        // count is a minimum, so the returned list may hold more.
        assertTrue(action, host.runUntil(10000, () ->
        {
            matching.clear();
            for (Intent intent : received)
                if (intent.getAction().equals(BROADCAST + action))
                    matching.add(intent);
            return matching.size() >= count;
        }));
        return matching;
    }

    private String download(String path, byte[] body) throws Exception
    {
        String url = server.serve(path, 200, "audio/mpeg", body);
        start("DOWNLOAD", "FROM_URI", url);
        return url;
    }

    @Test
    public void downloadStoresBothFilesAndSendsAutoplayIntent() throws Exception
    {
        String a = server.serve("/a.mp3", 200, "audio/mpeg", AUDIO_A);
        Intent intent = new Intent(ACTION + "DOWNLOAD", null, host.app, AudioCacheService.class);
        intent.putExtra(EXTRA + "FROM_URI", a);
        intent.putExtra(EXTRA + "AUTOPLAY", true);
        // Only the first of the two downloads asks for autoplay, with a PendingIntent that
        // broadcasts test.PLAY.
        intent.putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getBroadcast(host.app, 1,
                new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE));
        host.app.startService(intent);
        String b = download("/b.mp3", AUDIO_B);

        waitFor("DOWNLOADED", 2);
        AudioCacheService service = host.service(AudioCacheService.class);
        // Each cached file is expected in the folder a new AudioCacheMap reports.
        String folder = new AudioCacheMap(null).getFolder();
        for (String url : new String[] {a, b})
        {
            assertTrue(service.isDownloaded(url));
            assertEquals(folder, new File(service.getFilePath(url)).getParent());
        }
        assertArrayEquals(AUDIO_A, Files.readAllBytes(new File(service.getFilePath(a)).toPath()));
        assertArrayEquals(AUDIO_B, Files.readAllBytes(new File(service.getFilePath(b)).toPath()));
        // The autoplay PendingIntent must have been sent, as the app's first broadcast.
        assertEquals("test.PLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void notFoundAndHtmlEndInErrorAndNoFile() throws Exception
    {
        String missing = server.serve("/missing.mp3", 404, "audio/mpeg", new byte[0]);
        String page = server.serve("/page.mp3", 200, "text/html; charset=utf-8", "<html/>".getBytes());
        // A 404 and an HTML content type must each end as ERROR with no file left behind.
        start("DOWNLOAD", "FROM_URI", missing);
        start("DOWNLOAD", "FROM_URI", page);

        waitFor("ERROR", 2);
        AudioCacheService service = host.service(AudioCacheService.class);
        for (String url : new String[] {missing, page})
        {
            assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(url).state);
            assertFalse(service.isDownloaded(url));
            assertFalse(new File(service.getFilePath(url)).exists());
        }
    }

    @Test
    public void downloadOfACachedTrackSaysSoAndLeavesTheForeground() throws Exception
    {
        String url = download("/a.mp3", AUDIO_A);
        waitFor("DOWNLOADED", 1);
        start("DOWNLOAD", "FROM_URI", url);
        waitFor("ALREADY_IN_CACHE", 1);
        // Asking again for a cached URL answers ALREADY_IN_CACHE, and the service leaves the
        // foreground.
        assertTrue(shadowOf(host.service(AudioCacheService.class)).isForegroundStopped());
    }

    @Test
    public void deleteRemovesFileAndMark() throws Exception
    {
        String url = download("/a.mp3", AUDIO_A);
        waitFor("DOWNLOADED", 1);
        AudioCacheService service = host.service(AudioCacheService.class);
        File file = new File(service.getFilePath(url));
        assertTrue(file.exists());

        start("DELETE", "FROM_URI", url);
        waitFor("DELETED", 1);
        assertFalse(file.exists());
        assertFalse(service.isDownloaded(url));
    }

    @Test
    public void savedCacheLoadsInNewInstance() throws Exception
    {
        // The cache file is chosen before the download, so the download is recorded in
        // audio_cache.dat and saved there.
        host.service(AudioCacheService.class).setCurrentFile("audio_cache.dat");
        String url = download("/a.mp3", AUDIO_A);
        waitFor("DOWNLOADED", 1);
        String path = host.service(AudioCacheService.class).getFilePath(url);
        start("SAVE_CACHE", null, null);
        waitFor("SAVED", 1);

        host.restart();
        AudioCacheService service = host.service(AudioCacheService.class);
        // A new instance tracks nothing until its cache file is set; setting it loads the file and
        // broadcasts LOADED.
        assertFalse(service.isTracked(url));
        service.setCurrentFile("audio_cache.dat");
        waitFor("LOADED", 1);
        assertTrue(service.isDownloaded(url));
        assertEquals(path, service.getFilePath(url));
    }

    @Test
    public void loadIfNotFoundMergesOtherIndexAndRemovesIt() throws Exception
    {
        String url = download("/a.mp3", AUDIO_A);
        waitFor("DOWNLOADED", 1);
        Intent save = new Intent(ACTION + "SAVE_CACHE", null, host.app, AudioCacheService.class);
        host.app.startService(save.putExtra(EXTRA + "FILENAME", "Audio38654_cache.dat"));
        waitFor("SAVED", 1);

        host.restart();
        AudioCacheService service = host.service(AudioCacheService.class);
        service.setCurrentFile("audio_cache.dat");
        // Loads the other index because the URL is not yet known, merges its entries and then
        // deletes that file.
        service.loadIfNotFound("Audio38654_cache.dat");
        waitFor("LOADED", 1);
        assertTrue(service.isDownloaded(url));
        assertTrue(host.runUntil(5000, () -> !host.app.getFileStreamPath("Audio38654_cache.dat").exists()));

        // The file is gone now, so this second call must not load again.
        service.loadIfNotFound("Audio38654_cache.dat");
        // A 200 ms wait gives a second load time to broadcast before the count is checked.
        host.runUntil(200, () -> false);
        assertEquals(1, waitFor("LOADED", 1).size());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception
    {
        AudioCacheService service = host.service(AudioCacheService.class);
        service.setCurrentFile("audio_cache.dat");
        // A download that was asked for while another cache file was current ends now
        Intent done = new Intent("fr.evdaro.quranmp3.FileDownloader.broadcast.DOWNLOADED");
        done.putExtra(EXTRA + "FROM_URI", "http://127.0.0.1:1/a.mp3");
        done.putExtra(EXTRA + "TO_PATH", "/cache/a.mp3");
        // The FileDownloader broadcast names other.dat as its cache file, so DOWNLOADED is still
        // relayed but the current map must not gain the URL.
        done.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "other.dat");
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(done);
        assertEquals("/cache/a.mp3", waitFor("DOWNLOADED", 1).get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(service.isTracked("http://127.0.0.1:1/a.mp3"));

        host.restart();
        service = host.service(AudioCacheService.class);
        // The download was recorded in other.dat, so loading that file after a restart gives the
        // URL and its path.
        service.setCurrentFile("other.dat");
        waitFor("LOADED", 1);
        assertTrue(service.isDownloaded("http://127.0.0.1:1/a.mp3"));
        assertEquals("/cache/a.mp3", service.getFilePath("http://127.0.0.1:1/a.mp3"));
    }
}
