package fr.evdaro.quranmp3;

import android.os.Environment;

/**
 * Says whether the audio cache can be used: its folder is on external storage, which must be
 * mounted.
 */
public final class CachePolicy
{
    private CachePolicy()
    {
    }

    public static boolean isAvailable()
    {
        // Only MEDIA_MOUNTED counts. Read-only storage makes the cache and the queue unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isCacheEnabled()
    {
        return isAvailable();
    }

    public static boolean isQueueEnabled()
    {
        return isAvailable();
    }
}
