/*
 * An IntentService that serialises the in-memory cache map that AudioCacheService holds for a
 * filename into app-private storage. It runs as a foreground service with a notification.
 * AudioCacheUpdater shares the startInForeground helper, so both services show the same
 * notification id.
 */
package fr.evdaro.quranmp3;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map that AudioCacheService.getCache(FILENAME) holds to the private file of that
 * name, and answers SAVED or ERROR with the FILENAME extra.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService, the service must go to the foreground at once.
     */
    static void startInForeground(Service service)
    {
        // The notification uses the "audio_cache" channel and the stock download icon. Because
        // both cache services pass the same id, they share one notification rather than stacking
        // two.
        service.startForeground(R.id.audio_cache_file_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                        .build());
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        startInForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("fr.evdaro.quranmp3.extra.FILENAME");
        // When no map is registered under this name, result stays ERROR and the file on disk is
        // left untouched.
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result = "ERROR";
        if (cache != null)
        {
            // MODE_PRIVATE truncates any earlier file of the same name, so the whole map replaces
            // the old contents.
            try (FileOutputStream out = openFileOutput(filename, MODE_PRIVATE))
            {
                cache.write(out);
                result = "SAVED";
            }
            catch (IOException ex)
            {
            }
        }
        // An IOException while writing also ends as ERROR. The truncated file may then hold a
        // partial map.
        Intent broadcast = new Intent("fr.evdaro.quranmp3.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("fr.evdaro.quranmp3.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
