/*
 * Records one finished download in a cache index and writes the index back to app-private storage.
 * It uses the live map from AudioCacheService when one is registered under the filename, and
 * otherwise the file's saved contents. Like AudioCacheSaver it runs in the foreground, and it
 * answers with a broadcast carrying the request's extras.
 */
package fr.evdaro.quranmp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a finished download (KEY, PATH) in the cache file
 * AUDIO_CACHE_FILENAME, which is not the service's current one, and answers SAVED or ERROR with
 * all the extras it got.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        AudioCacheSaver.startInForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("fr.evdaro.quranmp3.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("fr.evdaro.quranmp3.extra.KEY");
        String result = "ERROR";
        try
        {
            // When the index is loaded in memory, the change goes into that live map too, not only
            // into the file.
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null)
            {
                try (FileInputStream in = openFileInput(filename))
                {
                    cache = AudioCacheMap.read(in);
                }
                catch (FileNotFoundException ex)
                {
                    // A missing file starts an empty map, so even the first recorded download gets
                    // saved.
                    cache = new AudioCacheMap(null);
                }
            }
            // Path and flag are set before the status because setStatus is the step that notifies
            // statusListener. Doing it in this order means a listener reading the item already
            // sees both. A null or empty KEY makes all three calls do nothing, yet the file is
            // still rewritten and SAVED is sent.
            cache.setName(key, intent.getStringExtra("fr.evdaro.quranmp3.extra.PATH"));
            cache.setDownloaded(key, true);
            cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            // The whole map is written again, replacing the file's earlier contents.
            try (FileOutputStream out = openFileOutput(filename, MODE_PRIVATE))
            {
                cache.write(out);
            }
            result = "SAVED";
        }
        catch (IOException | RuntimeException ex)
        {
        }
        Intent broadcast = new Intent("fr.evdaro.quranmp3.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers get KEY, PATH, AUDIO_CACHE_FILENAME and any other extras of the request back,
        // so they can match the answer to their request.
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
