package fr.evdaro.quranmp3;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache index: for each track URL its state, downloaded flag, play position and the
 * path of its file in the cache folder. It tells statusListener of every state change and
 * deleteListener of the files it deletes.
 */
public class AudioCacheMap
{
    public interface CacheDeleteListener
    {
        void onFileDeleted(String key, String name, boolean success);
    }

    /** Placeholder for "no map yet"; AudioCacheService replaces it by a map of its own. */
    public static final AudioCacheMap emptyMap = new AudioCacheMap(null);

    public CacheDeleteListener deleteListener;
    public CacheHandle.StatusListener statusListener;

    private final Map<String,CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(CacheDeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
    }

    /**
     * Creates the entry on first use. Every setter goes through here, so a key is tracked once
     * anything is set for it.
     */
    private CacheItem obtain(String key)
    {
        CacheItem item = items.get(key);
        if (item == null)
        {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public CacheItem getItem(String key)
    {
        // Unknown or null keys get a fresh empty item. Writing to it never changes the map.
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    public boolean isTracked(String key)
    {
        return key != null && items.containsKey(key);
    }

    public CacheItem.CacheState getStatus(String key)
    {
        return getItem(key).state;
    }

    public void setStatus(String key, CacheItem.CacheState status)
    {
        // A null or empty key is ignored, and statusListener is not told.
        if (key == null || key.length() == 0)
            return;
        obtain(key).state = status;
        if (statusListener != null)
            statusListener.onStatusChanged(key, status);
    }

    public boolean isDownloaded(String key)
    {
        return getItem(key).flagged;
    }

    public void setDownloaded(String key, boolean downloaded)
    {
        if (key != null && key.length() > 0)
            obtain(key).flagged = downloaded;
    }

    public void setProgress(String key, int progress)
    {
        if (key != null && key.length() > 0)
            obtain(key).progress = progress;
    }

    public String getPath(String key)
    {
        return getItem(key).filePath;
    }

    public void setName(String key, String path)
    {
        if (key != null && key.length() > 0)
            obtain(key).filePath = path != null ? path : "";
    }

    public String getFolder()
    {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/fr.evdaro.quranmp3/files/audio_cache").getAbsolutePath();
    }

    /**
     * A new path in the cache folder for the file at url: the URL's last segment (letters, digits,
     * dots, dashes), after a number that no file there has yet.
     */
    public String generateName(String url)
    {
        String name = url.substring(url.lastIndexOf('/') + 1);
        int query = name.indexOf('?');
        if (query >= 0)
            name = name.substring(0, query);
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() == 0)
            name = "audio";
        File file;
        int n = 0;
        do
        {
            file = new File(getFolder(), (n++) + "_" + name);
        }
        while (file.exists() || isPathUsed(file.getAbsolutePath()));
        return file.getAbsolutePath();
    }

    private boolean isPathUsed(String path)
    {
        for (CacheItem item : items.values())
            if (path.equals(item.filePath))
                return true;
        return false;
    }

    /**
     * Takes in other's entries: a key this map lacks, or holds without a downloaded file, takes
     * other's entry. Where both hold a downloaded file of the same key at different paths, other's
     * file is deleted and deleteListener told.
     */
    public void merge(AudioCacheMap other)
    {
        if (other == null || other == this)
            return;
        for (Map.Entry<String,CacheItem> entry : other.items.entrySet())
        {
            CacheItem mine = items.get(entry.getKey());
            CacheItem theirs = entry.getValue();
            // The CacheItem objects of other are put in this map as they are, not copied, so both
            // maps then share them.
            if (mine == null || (!mine.flagged && theirs.flagged))
                items.put(entry.getKey(), theirs);
            else if (mine.flagged && theirs.flagged && !mine.filePath.equals(theirs.filePath))
            {
                // This map's file is kept, and only other's duplicate is removed.
                boolean deleted = new File(theirs.filePath).delete();
                if (deleteListener != null)
                    deleteListener.onFileDeleted(entry.getKey(), theirs.filePath, deleted);
            }
        }
    }

    public void write(OutputStream stream) throws IOException
    {
        DataOutputStream out = new DataOutputStream(stream);
        // File layout: a count, then for each entry its key, state name, flag, progress and path.
        // read() must follow the same order. writeUTF fails on strings over 65535 encoded bytes.
        out.writeInt(items.size());
        for (Map.Entry<String,CacheItem> entry : items.entrySet())
        {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.state.name());
            out.writeBoolean(item.flagged);
            out.writeInt(item.progress);
            out.writeUTF(item.filePath);
        }
        out.flush();
    }

    public static AudioCacheMap read(InputStream stream) throws IOException
    {
        DataInputStream in = new DataInputStream(stream);
        AudioCacheMap map = new AudioCacheMap(null);
        // A zero or negative count gives an empty map. A key repeated in the file keeps its last
        // values.
        for (int count = in.readInt(); count > 0; count--)
        {
            CacheItem item = map.obtain(in.readUTF());
            // Renaming or removing a CacheState constant makes files written earlier unreadable
            // here.
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            item.flagged = in.readBoolean();
            item.progress = in.readInt();
            item.filePath = in.readUTF();
        }
        return map;
    }
}
