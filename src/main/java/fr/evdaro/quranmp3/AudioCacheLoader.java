/*
 * An IntentService that, on its worker thread, loads a saved cache index from app-private storage
 * and registers it with AudioCacheService under the file's own name. It reports the outcome as a
 * local broadcast whose action ends in the result word.
 */
package fr.evdaro.quranmp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the private cache file FILENAME back into AudioCacheService.putCache and answers LOADED,
 * FILE_NOT_FOUND or ERROR, echoing FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("fr.evdaro.quranmp3.extra.FILENAME");
        String result;
        // A missing file gets its own FILE_NOT_FOUND answer, so receivers can tell an absent index
        // from an unreadable one.
        try (FileInputStream in = openFileInput(filename))
        {
            AudioCacheService.putCache(filename, AudioCacheMap.read(in));
            result = "LOADED";
        }
        catch (FileNotFoundException ex)
        {
            result = "FILE_NOT_FOUND";
        }
        catch (IOException | RuntimeException ex)
        {
            // RuntimeException covers damaged content, such as a state name that
            // CacheState.valueOf does not know.
            result = "ERROR";
        }
        Intent broadcast = new Intent("fr.evdaro.quranmp3.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("fr.evdaro.quranmp3.extra.FILENAME", filename);
        // This service only passes MERGE_AND_DELETE on, false when the request lacks it. Acting on
        // it is left to the receiver.
        broadcast.putExtra("fr.evdaro.quranmp3.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("fr.evdaro.quranmp3.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
