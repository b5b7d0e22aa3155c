package fr.evdaro.quranmp3;

/**
 * One entry of an AudioCacheMap: the state of a track in the cache and the player, whether its
 * file is downloaded (flagged), the saved play position and the cache file's path.
 */
public class CacheItem
{
    public enum CacheState
    {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    /**
     * True once the item's file is fully downloaded. AudioCacheMap.merge decides by this flag.
     */
    public boolean flagged;
    public int progress;
    /**
     * Never null, because AudioCacheMap.write passes it to writeUTF.
     */
    public String filePath = "";

    public static CacheItem empty()
    {
        // Each call gives a new object, so changing it affects nothing shared.
        return new CacheItem();
    }
}
