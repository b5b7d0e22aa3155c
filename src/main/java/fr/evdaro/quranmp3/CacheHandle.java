package fr.evdaro.quranmp3;

/**
 * What a holder of the audio cache lets others change of its items.
 */
public interface CacheHandle
{
    /**
     * AudioCacheMap.setStatus tells this of each status set for a non-empty key.
     */
    interface StatusListener
    {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }

    void setItemStatus(String key, CacheItem.CacheState status);

    void setItemFlag(String key, boolean flag);

    void setProgress(String key, int value);
}
