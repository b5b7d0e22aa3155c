/*
 * A started and bound Android service that owns the audio cache map currently in use, sends
 * download, save and load requests to separate services, and turns their local broadcasts back
 * into AudioCache broadcasts. Callers use the binder or start intents to reach startDownload,
 * deleteItem, cancelDownload, setCurrentFile and loadIfNotFound, which update the map and start
 * FileDownloader, AudioCacheSaver or AudioCacheLoader. Four inner receivers apply the results to
 * the map. The activeDownloads counter and the pendingDownloads set decide when the service leaves
 * the foreground and saves. Timestamps track unsaved changes, savingFile and loadingFile block
 * duplicate runs, and a static table holds maps by file name.
 */
package fr.evdaro.quranmp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheHandle: setItemStatus, setItemFlag and setProgress forward to the current map,
 * and do nothing once onDestroy has set cache to null.
 */
public class AudioCacheService extends Service implements CacheHandle
{
    /**
     * Name of the file behind the current map; stays empty until setCurrentCache runs. The
     * receivers compare it with each broadcast's AUDIO_CACHE_FILENAME extra to decide whether the
     * event belongs to this map.
     */
    private String currentFile = "";
    /**
     * When non-empty, the saver receiver loads this file after a save ends. startLoader and the
     * loader receiver clear it once that file is being loaded or has loaded.
     */
    private String nextFile = "";

    /**
     * Static table shared by every instance in the process and created on first putCache. Until
     * then getCache returns null for every name.
     */
    private static Map<String,AudioCacheMap> caches;
    /**
     * An empty or null name is ignored, and a null map removes the entry. For example,
     * putCache("a", null) drops "a" and putCache("a", m) replaces whatever "a" held.
     */
    public static void putCache(String filename, AudioCacheMap cache)
    {
        if (filename == null || filename.length() == 0)
            return;
        if (caches == null)
            caches = new ConcurrentHashMap<>();
        if (caches == null)
            return;
        if (cache != null)
            caches.put(filename, cache);
        else
            caches.remove(filename);
    }
    /**
     * Returns null for an empty name, before the table exists, or when no map is registered under
     * the name.
     */
    public static AudioCacheMap getCache(String filename)
    {
        if (filename == null || filename.length() == 0 || caches == null)
            return null;
        return caches.get(filename);
    }


    /**
     * Turns the map's per-file deletion results into a DELETED broadcast, or into an ERROR
     * broadcast whose message is the localized unable_to_delete_file text with the file name in
     * it.
     */
    private AudioCacheMap.CacheDeleteListener deleteListener = new AudioCacheMap.CacheDeleteListener() {
        @Override
        public final void onFileDeleted(String key, String name, boolean success) 
        {
            if (success)
                sendDeleted(key, name);
            else
            {
                String msg = AudioCacheService.this.getString(R.string.unable_to_delete_file, name);
                sendFileError(key, msg);
            }
        }
    };

    /**
     * The map in use. setCurrentCache and the loader receiver replace it, and onDestroy sets it to
     * null, which is why each public getter checks for null.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);

    /**
     * Attached to every map the service adopts. Each status change stamps lastChangeTime, so
     * hasUnsavedChanges stays true until a save that started after the change is confirmed. Each
     * change is also broadcast as STATUS_CHANGE, with the enum name and the key.
     */
    private CacheHandle.StatusListener cacheStatusListener = new CacheHandle.StatusListener()
    {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState status)
        {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("fr.evdaro.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("fr.evdaro.quranmp3.extra.STATUS", status.name());
            intent.putExtra("fr.evdaro.quranmp3.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);

            if (statusListener != null)
                statusListener.onStatusChanged(key, status);
        }
    };

    @Override
    public void setItemStatus(String key, CacheItem.CacheState status)
    {
        if (cache != null)
            cache.setStatus(key, status);
    }

    /**
     * Creates the set on first use. Because it is a set, a key added twice (once by startDownload,
     * once by a DOWNLOADING broadcast) is held only once.
     */
    private void addPending(String key)
    {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    @Override
    public void setItemFlag(String key, boolean flag)
    {
        if (cache != null)
            cache.setDownloaded(key, flag);
    }

    @Override
    public void setProgress(String key, int value)
    {
        if (cache != null)
            cache.setProgress(key, value);
    }


    /**
     * Counts downloads that keep the service in the foreground. Every decrement site clamps it at
     * zero, and reaching zero saves the map if it changed and calls stopForeground(true).
     */
    private int activeDownloads;

    /**
     * Saves under currentFile. startSaver does nothing when currentFile is empty or when a save of
     * that same file is still running.
     */
    private void saveIfChanged()
    {
        if (hasUnsavedChanges())
        {
            startSaver(currentFile, cache);
        }
    }

    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Built once and reused, so the download progress updates and startForeground all change a
     * single notification. The "audio_cache" channel it uses is created in onCreate on API 26 and
     * above, and setOnlyAlertOnce keeps repeated updates silent.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            String title = getString(R.string.status_downloading);
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(title)
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Writes the flag "notfound_" + filename = true to the private "AudioCacheService"
     * preferences; loadIfNotFound reads it and skips any file flagged this way. For example,
     * "old.cache" gives the key notfound_old.cache. Nothing in this class clears the flag.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Keys of downloads this service is waiting on. The field is set back to null whenever the set
     * empties, so every read goes through isPending or a null check.
     */
    private Set<String> pendingDownloads;
    LocalBroadcastManager broadcastManager;

    private FileDownloaderReceiver downloaderReceiver;
    /**
     * An ERROR broadcast with an empty FILE extra, for failures that have no file to name.
     */
    final void sendGenericError()
    {
        Intent intent = new Intent();
        intent.setAction("fr.evdaro.quranmp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        //send empty string (no file or filename to display):
        intent.putExtra("fr.evdaro.quranmp3.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles FileDownloader events. An event belongs to this service when its
     * AUDIO_CACHE_FILENAME matches currentFile (activeFile) or when the current map already tracks
     * the key; all other events are ignored, except for the forwarding in the DOWNLOADED branch.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        public FileDownloaderReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            String filename = null;
            boolean activeFile = false;

            filename = intent.getStringExtra("fr.evdaro.quranmp3.extra.AUDIO_CACHE_FILENAME");
            // A missing filename extra makes activeFile false, so such events are kept only when
            // the key is tracked.
            activeFile = filename != null && filename.equals(currentFile);

            // The download has begun: the status becomes DOWNLOADING and the key becomes pending.
            // The later DOWNLOADED, CANCELLED or ERROR event then finds the key pending and
            // decrements the counter, even when activeFile is false.
            if ("fr.evdaro.quranmp3.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String key = intent.getStringExtra("fr.evdaro.quranmp3.extra.FROM_URI");
                if (key == null || key.length() == 0 || (!activeFile && !cache.isTracked(key)))
                    return;

                String path = intent.getStringExtra("fr.evdaro.quranmp3.extra.TO_PATH");
                cache.setStatus(key, CacheItem.CacheState.DOWNLOADING);

                addPending(key);

                sendDownloading(key, path);
            }
            if ("fr.evdaro.quranmp3.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String key = intent.getStringExtra("fr.evdaro.quranmp3.extra.FROM_URI");
                if (key == null || key.length() == 0)
                    return;

                // Updates the current map only for its own or tracked keys; the forwarding below
                // decides separately whether another cache file must also record the result.
                if (activeFile || cache.isTracked(key))
                {
                    String path = intent.getStringExtra("fr.evdaro.quranmp3.extra.TO_PATH");

                    cache.setDownloaded(key, true);
                    cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);

                    // Fires the play request that travelled with the download. A PendingIntent
                    // that has already been cancelled is ignored.
                    if (intent.getBooleanExtra("fr.evdaro.quranmp3.extra.AUTOPLAY", false))
                    {
                        PendingIntent playPendingIntent = intent.getParcelableExtra("fr.evdaro.quranmp3.extra.AUTOPLAY_INTENT");
                        if (playPendingIntent != null)
                        {
                            try
                            {
                                playPendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException ex)
                            {
                            }
                        }
                    }

                    // Read before the key is removed below, since isPending would return false
                    // afterwards.
                    boolean wasPending = activeFile || isPending(key);

                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    sendDownloaded(key, path);

                    // Example: with two downloads running (counter 2), the first DOWNLOADED drops
                    // it to 1 and the notification stays. The second drops it to 0, which saves if
                    // needed and removes the notification with stopForeground(true).
                    if (wasPending)
                    {
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // Runs whenever the event names a file other than currentFile, even if the key was
                // handled above because the current map tracks it. AudioCacheUpdater is then asked
                // to mark the key as downloaded in that other file.
                if (!activeFile)
                {
                    // the download belongs to another cache file: let the updater record it there
                    String path = intent.getStringExtra("fr.evdaro.quranmp3.extra.TO_PATH");
                    // All four values are required; a bare key with no file name or path is
                    // dropped here.
                    if (filename == null || filename.isEmpty() || key == null || key.isEmpty() || path == null || path.isEmpty())
                        return;

                    Intent updateCache = new Intent("fr.evdaro.quranmp3.AudioCacheUpdater.action.SET_DOWNLOADED",
                            null, getApplicationContext(), AudioCacheUpdater.class);
                    // Copies every downloader extra, AUTOPLAY and AUTOPLAY_INTENT among them, and
                    // then adds the three extras the updater reads.
                    if (intent != null)
                        updateCache.putExtras(intent.getExtras());
                    updateCache.putExtra("fr.evdaro.quranmp3.extra.AUDIO_CACHE_FILENAME", filename);
                    updateCache.putExtra("fr.evdaro.quranmp3.extra.KEY", key);
                    updateCache.putExtra("fr.evdaro.quranmp3.extra.PATH", path);
                    ContextCompat.startForegroundService(AudioCacheService.this, updateCache);
                }

            }
            else
            if ("fr.evdaro.quranmp3.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                // Progress only changes the notification text and bar; the map and the counters
                // stay as they are.
                String key = intent.getStringExtra("fr.evdaro.quranmp3.extra.FROM_URI");
                if (key == null || key.length() == 0 || (!activeFile && !cache.isTracked(key)))
                    return;

                // Each value is 0 when its extra is missing. With 500000 of 2000000 bytes, the bar
                // shows a quarter.
                long partial = intent.getLongExtra("fr.evdaro.quranmp3.extra.PROGRESS_BYTES", 0);
                long total = intent.getLongExtra("fr.evdaro.quranmp3.extra.TOTAL_BYTES", 0);

                String path = intent.getStringExtra("fr.evdaro.quranmp3.extra.TO_PATH");
                String name = "";
                // The display name is the part after the last '/', or after the last '\\' when
                // there is no '/'. For example, "/data/a/001.mp3" gives "001.mp3", a path with no
                // separator is used whole, and a null path gives "".
                if (path != null)
                {
                    int index = path.lastIndexOf('/');
                    if (index < 0)
                        index = path.lastIndexOf('\\');
                    if (index >= 0)
                        name = path.substring(index + 1);
                    else
                        name = path;
                }

                Notification notification = getNotificationBuilder()
                        .setContentText(name)
                        .setProgress((int)total, (int)partial, false)
                        .build();
                // Uses the same id as startForeground, so this replaces the foreground
                // notification instead of adding a second one.
                notificationManager.notify(R.id.audio_download_notification, notification);
            }
            else
            if ("fr.evdaro.quranmp3.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("fr.evdaro.quranmp3.extra.FROM_URI");
                if (key == null || key.length() == 0 || (!activeFile && !cache.isTracked(key)))
                    return;

                // The status is set for any event that passed the filter above, but the counter
                // drops only when the download was this service's own or still pending.
                cache.setStatus(key, CacheItem.CacheState.CANCELLED);

                if (activeFile || isPending(key))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else
            if ("fr.evdaro.quranmp3.FileDownloader.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("fr.evdaro.quranmp3.extra.FROM_URI");
                if (key == null || key.length() == 0 || (!activeFile && !cache.isTracked(key)))
                    return;

                cache.setStatus(key, CacheItem.CacheState.ERROR);

                // The downloader's error message is sent as the FILE extra of the AudioCache ERROR
                // broadcast. When the message is missing or empty, the generic error is sent
                // instead.
                String name = intent.getStringExtra("fr.evdaro.quranmp3.extra.ERROR_MESSAGE");
                if (name != null && name.length() > 0)
                {
                    Intent errorIntent = new Intent();
                    errorIntent.setAction("fr.evdaro.quranmp3.AudioCache.broadcast.ERROR");
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra("fr.evdaro.quranmp3.extra.FILE", name);
                    broadcastManager.sendBroadcast(errorIntent);
                }
                else
                {
                    sendGenericError();
                }

                if (activeFile || isPending(key))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }//onReceive()
    };//class FileDownloaderReceiver

    /**
     * Handles results only for the file in savingFile. Every outcome clears savingFile, so the
     * same file can be saved again, and then starts the load queued in nextFile, if there is one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        public AudioCacheSaverReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            String filename = null;

            if ("fr.evdaro.quranmp3.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                filename = intent.getStringExtra("fr.evdaro.quranmp3.extra.FILENAME");
                if (filename != null && filename.equals(savingFile))
                {
                    // Moving lastSaveTime to the time this save started clears hasUnsavedChanges
                    // until the next status change.
                    lastSaveTime = saveStartTime;

                    // Sent only after lastSaveTime has moved, so a listener reacting to SAVED
                    // already sees the map as saved.
                    Intent broadcast = new Intent();
                    broadcast.setAction("fr.evdaro.quranmp3.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("fr.evdaro.quranmp3.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcast);

                    savingFile = "";

                    if (nextFile != null && nextFile.length() > 0)
                    {
                        startLoader(nextFile);
                        nextFile = "";
                    }
                }
            }
            else
            if ("fr.evdaro.quranmp3.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                filename = intent.getStringExtra("fr.evdaro.quranmp3.extra.FILENAME");
                if (filename != null && filename.equals(savingFile))
                {
                    // lastSaveTime is left unchanged here, so the map still counts as changed and
                    // the next saveIfChanged tries again.
                    sendCancelled(filename);
                    savingFile = "";

                    if (nextFile != null && nextFile.length() > 0)
                    {
                        startLoader(nextFile);
                        nextFile = "";
                    }
                }
            }
            else
            if ("fr.evdaro.quranmp3.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                filename = intent.getStringExtra("fr.evdaro.quranmp3.extra.FILENAME");
                if (filename != null && filename.equals(savingFile))
                {
                    // The same as a cancelled save: savingFile is cleared, but the unsaved-changes
                    // state stays in place.
                    sendGenericError();

                    savingFile = "";

                    if (nextFile != null && nextFile.length() > 0)
                    {
                        startLoader(nextFile);
                        nextFile = "";
                    }
                }
            }
        }//onReceive()
    };//class AudioCacheSaverReceiver

    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Set by each status change and by each completed load or merge.
     */
    private long lastChangeTime;
    /**
     * Moves only when a save is confirmed, and then only to that save's start time.
     */
    private long lastSaveTime;
    /**
     * Stamped in startSaver. Example: a change at 1000 and a save started at 1200, then another
     * change at 1300; when the save is confirmed lastSaveTime becomes 1200, which is below 1300,
     * so the map still counts as changed.
     */
    private long saveStartTime;

    /**
     * Compares timestamps in milliseconds. A change made in the same millisecond as the start of
     * the last confirmed save counts as saved.
     */
    private boolean hasUnsavedChanges()
    {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Handles AudioCacheLoader results in two modes chosen by MERGE_AND_DELETE. With the flag, it
     * merges another cache file (requested by loadIfNotFound) into the current map and deletes
     * that file. Without it, it installs the map loaded for currentFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        public AudioCacheLoaderReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            String filename = null;

            if ("fr.evdaro.quranmp3.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                filename = intent.getStringExtra("fr.evdaro.quranmp3.extra.FILENAME");
                if (filename != null && filename.length() > 0)
                {
                    boolean merge_and_delete = intent.getBooleanExtra("fr.evdaro.quranmp3.extra.MERGE_AND_DELETE", false);
                    if (merge_and_delete)
                    {
                        boolean deleted = false;

                        // Works only when a map for the other file is already in the static table;
                        // otherwise nothing changes and no LOADED is broadcast.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFile))
                        {
                            AudioCacheMap thisCache = getCache(filename);
                            if (thisCache != null)
                            {
                                if (thisCache != null)
                                {
                                    // The loaded map gets this service's listeners and takes in
                                    // the current map's entries through merge. It then becomes the
                                    // current map and is registered under currentFile, so later
                                    // lookups by that name find the merged result.
                                    thisCache.deleteListener = deleteListener;
                                    thisCache.statusListener = cacheStatusListener;
                                    if (thisCache != cache && cache != null)
                                        thisCache.merge(cache);
                                    cache = thisCache;
                                    putCache(currentFile, cache);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                String path = getFileStreamPath(filename).getAbsolutePath();

                                if (new File(path).exists())
                                {
                                    // The deletion runs in the background and its result is
                                    // ignored; the cache file is treated as consumed either way.
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onDeleted(boolean success) {}
                                    }).execute(path);
                                }

                                // Keeps loadIfNotFound from asking for this file again.
                                markNotFound(AudioCacheService.this, filename);

                                if (filename != null && filename.length() > 0)
                                {
                                    if (caches != null)
                                        caches.remove(filename);
                                }

                                deleted = true;
                            }
                        }

                        if (deleted)
                        {
                            // Marks the merged map as changed, so the next saveIfChanged writes it
                            // under currentFile.
                            lastChangeTime = System.currentTimeMillis();

                            sendLoaded(filename);
                        }
                    }
                    else
                    {
                        // A load for any name other than currentFile is ignored, such as a result
                        // that arrives after the service has switched to another file.
                        if (filename.equals(currentFile))
                        {
                            // Merges the current entries into the loaded map. loadingFile is
                            // cleared only after this call, so if no map is registered under the
                            // name, the startLoader inside setCurrentCache sees the same name in
                            // loadingFile and does not start a second load.
                            setCurrentCache(filename, true);

                            if (filename.equals(nextFile))
                                nextFile = "";

                            lastChangeTime = System.currentTimeMillis();

                            sendLoaded(filename);

                            loadingFile = "";
                        }
                    }
                }
            }
            else
            if ("fr.evdaro.quranmp3.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                filename = intent.getStringExtra("fr.evdaro.quranmp3.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile))
                {
                    sendCancelled(filename);
                    loadingFile = "";
                }
            }
            else
            if ("fr.evdaro.quranmp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                filename = intent.getStringExtra("fr.evdaro.quranmp3.extra.FILENAME");
                // In merge mode a missing file is flagged, so it is never requested again; in
                // normal mode the load counts as failed only if it is still the load in progress.
                boolean merge_and_delete = intent.getBooleanExtra("fr.evdaro.quranmp3.extra.MERGE_AND_DELETE", false);
                if (merge_and_delete)
                {
                    markNotFound(AudioCacheService.this, filename);
                }
                else
                if (filename != null && filename.equals(loadingFile))
                {
                    sendGenericError();
                    loadingFile = "";
                }
            }
            else
            if ("fr.evdaro.quranmp3.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                filename = intent.getStringExtra("fr.evdaro.quranmp3.extra.FILENAME");
                // Errors in merge mode are silent and leave no flag, so a later loadIfNotFound can
                // try the same file again.
                boolean merge_and_delete = intent.getBooleanExtra("fr.evdaro.quranmp3.extra.MERGE_AND_DELETE", false);
                if (!merge_and_delete)
                {
                    if (filename != null && filename.equals(loadingFile))
                    {
                        sendGenericError();
                        loadingFile = "";
                    }
                }
            }
        }//onReceive()
    };//class AudioCacheLoaderReceiver

    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Handles AudioCacheUpdater results, which report a download recorded into a cache file other
     * than the current one. A pending key releases its hold on the foreground counter in the same
     * way the downloader receiver does.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        public AudioCacheUpdaterReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("fr.evdaro.quranmp3.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("fr.evdaro.quranmp3.extra.KEY");
                if (key == null || key.length() <= 0)
                    return;

                String path = intent.getStringExtra("fr.evdaro.quranmp3.extra.PATH");
                // Plays after the update, using the AUTOPLAY extras carried by the updater's
                // broadcast.
                if (intent.getBooleanExtra("fr.evdaro.quranmp3.extra.AUTOPLAY", false))
                {
                    PendingIntent playPendingIntent = intent.getParcelableExtra("fr.evdaro.quranmp3.extra.AUTOPLAY_INTENT");
                    if (playPendingIntent != null)
                    {
                        try
                        {
                            playPendingIntent.send();
                        }
                        catch (PendingIntent.CanceledException ex)
                        {
                        }
                    }
                }

                // DOWNLOADED is broadcast in both branches; only a pending key also lowers the
                // counter.
                if (isPending(key))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    sendDownloaded(key, path);

                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                else
                    sendDownloaded(key, path);
            }
            else
            if ("fr.evdaro.quranmp3.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("fr.evdaro.quranmp3.extra.KEY");
                if (key == null || key.length() <= 0)
                    return;

                // A cancelled or failed update sends no broadcast of its own; it only releases the
                // pending slot.
                if (isPending(key))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else
            if ("fr.evdaro.quranmp3.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("fr.evdaro.quranmp3.extra.KEY");
                if (key == null || key.length() <= 0)
                    return;

                if (isPending(key))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }//onReceive()
    };//class AudioCacheUpdaterReceiver

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Each send helper below posts one AudioCache broadcast with CATEGORY_DEFAULT through the
     * local broadcast manager, which onCreate must have set up first.
     */
    final void sendDeleted(String key, String path)
    {
        Intent intent = new Intent();
        intent.setAction("fr.evdaro.quranmp3.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("fr.evdaro.quranmp3.extra.FROM_URI", key);
        intent.putExtra("fr.evdaro.quranmp3.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }
    final void sendDownloading(String key, String path)
    {
        Intent intent = new Intent();
        intent.setAction("fr.evdaro.quranmp3.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("fr.evdaro.quranmp3.extra.FROM_URI", key);
        intent.putExtra("fr.evdaro.quranmp3.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }
    final void sendDownloaded(String key, String path)
    {
        Intent intent = new Intent();
        intent.setAction("fr.evdaro.quranmp3.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("fr.evdaro.quranmp3.extra.FROM_URI", key);
        intent.putExtra("fr.evdaro.quranmp3.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Puts the message in ERROR_MESSAGE and the key in FILE.
     */
    final void sendFileError(String key, String errMsg)
    {
        Intent intent = new Intent();
        intent.setAction("fr.evdaro.quranmp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("fr.evdaro.quranmp3.extra.ERROR_MESSAGE", errMsg);
        intent.putExtra("fr.evdaro.quranmp3.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }
    final void sendLoaded(String filename)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("fr.evdaro.quranmp3.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("fr.evdaro.quranmp3.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }
    final void sendCancelled(String filename)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("fr.evdaro.quranmp3.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("fr.evdaro.quranmp3.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Null-safe, because pendingDownloads is null whenever it holds nothing.
     */
    final boolean isPending(String key)
    {
        if (pendingDownloads == null || key == null)
            return false;
        return pendingDownloads.contains(key);
    }

    private CacheHandle.StatusListener statusListener;

    /**
     * The file whose save is running, or "" when none is; onCreate and each saver result reset it.
     */
    private String savingFile;

    /**
     * The file whose normal load is running, or "" when none is. Merge loads from loadIfNotFound
     * do not set it.
     */
    private String loadingFile;

    public AudioCacheService()
    {
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind returns a new ServiceBinder around this instance; onUnbind returns true, so
        // onRebind is called on later binds.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Must come first, since every receiver registration below and every send helper uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only on API 26 and above. The channel is low importance,
        // hidden on the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Makes sure the service starts with a real map of its own rather than the shared empty
        // one.
        if (cache == null || cache == AudioCacheMap.emptyMap)
            cache = new AudioCacheMap(deleteListener);
        // The field initializer attaches only the delete listener, so the status listener is
        // attached here.
        cache.statusListener = cacheStatusListener;

        // Each receiver is registered only once, and only for its actions under CATEGORY_DEFAULT;
        // onDestroy unregisters it and sets it back to null.
        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("fr.evdaro.quranmp3.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("fr.evdaro.quranmp3.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("fr.evdaro.quranmp3.FileDownloader.broadcast.PROGRESS");
            filter.addAction("fr.evdaro.quranmp3.FileDownloader.broadcast.CANCELLED");
            filter.addAction("fr.evdaro.quranmp3.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("fr.evdaro.quranmp3.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("fr.evdaro.quranmp3.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("fr.evdaro.quranmp3.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savingFile = "";
            }
        }

        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("fr.evdaro.quranmp3.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("fr.evdaro.quranmp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("fr.evdaro.quranmp3.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("fr.evdaro.quranmp3.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("fr.evdaro.quranmp3.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("fr.evdaro.quranmp3.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("fr.evdaro.quranmp3.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        // The receivers are unregistered before anything else, so no late result runs against the
        // map once it is set to null below.
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // savingFile was just reset to "", so startSaver's duplicate check cannot block this final
        // save of currentFile.
        saveIfChanged();

        if (cache != null)
        {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        // After this, the public getters return empty values and the CacheHandle setters do
        // nothing.
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Dispatches on the action. START and SET_ITEM do nothing beyond keeping the service
        // started. START_NOT_STICKY means the system does not recreate the service just to deliver
        // a null intent.
        String action = intent.getAction();
        if (action.equals("fr.evdaro.quranmp3.AudioCache.action.START"))
        {
        }
        else
        if (action.equals("fr.evdaro.quranmp3.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("fr.evdaro.quranmp3.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFile, when there is one.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
                filename = currentFile;

            // With ONLY_IF_CHANGED, the save is skipped unless hasUnsavedChanges is true.
            boolean dirty_only = intent.getBooleanExtra("fr.evdaro.quranmp3.extra.ONLY_IF_CHANGED", false);
            if (!dirty_only || hasUnsavedChanges())
                saveCache(filename);
        }
        else
        if (action.equals("fr.evdaro.quranmp3.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("fr.evdaro.quranmp3.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
                filename = currentFile;
            startLoader(filename);
        }
        else
        if (action.equals("fr.evdaro.quranmp3.AudioCache.action.SET_ITEM"))
        {
        }
        else
        if (action.equals("fr.evdaro.quranmp3.AudioCache.action.DOWNLOAD"))
        {
            String key = intent.getStringExtra("fr.evdaro.quranmp3.extra.FROM_URI");

            boolean overwrite = intent.getBooleanExtra("fr.evdaro.quranmp3.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("fr.evdaro.quranmp3.extra.AUTOPLAY", false);
            PendingIntent playPendingIntent = intent.getParcelableExtra("fr.evdaro.quranmp3.extra.AUTOPLAY_INTENT");
            startDownload(key, overwrite, autoplay, playPendingIntent);
        }
        else
        if (action.equals("fr.evdaro.quranmp3.AudioCache.action.DELETE"))
        {
            String key = intent.getStringExtra("fr.evdaro.quranmp3.extra.FROM_URI");
            deleteItem(key);
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    /**
     * The filename must be non-null. The first file is adopted with a merge. Switching files
     * registers the old map under the old name, saves it, and then switches without merging. When
     * cache is null, it goes straight to setCurrentCache without merging.
     */
    public final void setCurrentFile(String filename)
    {
        if (filename.length() <= 0)
            return;

        if (cache != null)
        {
            if (filename.equals(currentFile))
                return;

            if (currentFile == null || currentFile.length() <= 0)
            {
                setCurrentCache(filename, true);
                return;
            }

            putCache(currentFile, cache);
            saveCache(currentFile);
        }
        setCurrentCache(filename, false);
    }

    /**
     * Registers the map in the static table under the name, so getCache finds it, before the saver
     * starts. A second request for the file already being saved is dropped.
     */
    private void startSaver(String filename, AudioCacheMap cache)
    {
        if (filename != null && filename.length() > 0 && cache != null)
        {
            if (!filename.equals(savingFile))
            {
                Intent save = new Intent(this,
                        AudioCacheSaver.class);
                putCache(filename, cache);
                save.putExtra("fr.evdaro.quranmp3.extra.FILENAME", filename);
                savingFile = filename;
                saveStartTime = System.currentTimeMillis();

                ContextCompat.startForegroundService(this, save);
            }
        }
    }

    /**
     * Skips a name that is already loading. Clears nextFile when it names this file, so the saver
     * receiver does not load it a second time.
     */
    final void startLoader(String filename)
    {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile))
        {
            Intent load = new Intent(this, AudioCacheLoader.class);
            load.putExtra("fr.evdaro.quranmp3.extra.FILENAME", filename);
            loadingFile = filename;

            startService(load);

            if (filename.equals(nextFile))
                nextFile = "";
        }
    }

    /**
     * Asks the loader for another cache file in merge mode; the result arrives in the
     * MERGE_AND_DELETE branch of AudioCacheLoaderReceiver. Files flagged as not found, and the
     * current file, are skipped.
     */
    public final void loadIfNotFound(String filename)
    {
        if (filename.length() <= 0)
            return;

        boolean not_found = false;
        if (filename.length() > 0)
        {
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null)
                not_found = prefs.getBoolean("notfound_" + filename, false);
        }
        if (!not_found && !filename.equals(currentFile))
        {
            Intent load = new Intent(this, AudioCacheLoader.class);
            load.putExtra("fr.evdaro.quranmp3.extra.FILENAME", filename);
            load.putExtra("fr.evdaro.quranmp3.extra.MERGE_AND_DELETE", true);

            startService(load);
        }
    }//loadIfNotFound()

    /**
     * Returns true when a download request was sent, the file is already cached, or the key is
     * already pending; in that last case no second request is made. Returns false when there is no
     * map, the key is empty, or CachePolicy.isAvailable() is false.
     */
    public final boolean startDownload(String from_uri, boolean overwrite, boolean autoplay, PendingIntent playPendingIntent)
    {
        if (isPending(from_uri))
            return true;

        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // The counter goes up and the service enters the foreground before any checks. The early
        // return for an item already in cache, and a false result, take the increase back.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);

        if (cache != null && from_uri != null && from_uri.length() > 0)
        {
            // A key whose flag says downloaded but whose file is gone falls through to a fresh
            // download, as does any call with overwrite set.
            if (!overwrite && cache.isDownloaded(from_uri))
            {
                String name = cache.getPath(from_uri);
                if (new File(name).exists())
                {
                    cache.setStatus(from_uri, CacheItem.CacheState.READY);

                    Intent broadcast = new Intent();
                    broadcast.setAction("fr.evdaro.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("fr.evdaro.quranmp3.extra.FROM_URI", from_uri);
                    broadcast.putExtra("fr.evdaro.quranmp3.extra.TO_PATH", name);
                    broadcastManager.sendBroadcast(broadcast);
                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        stopForeground(true);
                    }
                    return true;
                }
            }

            if (CachePolicy.isAvailable())
            {
                cache.setStatus(from_uri, CacheItem.CacheState.QUEUED);

                // Creates the cache folder first; mkdirs leaves an existing folder as it is.
                String to_folder = cache.getFolder();
                File folder = new File(to_folder);
                folder.mkdirs();

                // The new name is stored before getPath is read below, so TO_PATH points at the
                // new name.
                String to_uri = cache.generateName(from_uri);
                cache.setName(from_uri, to_uri);

                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("fr.evdaro.quranmp3.extra.FROM_URI", from_uri);
                downloadIntent.putExtra("fr.evdaro.quranmp3.extra.TO_PATH", cache.getPath(from_uri));
                downloadIntent.putExtra("fr.evdaro.quranmp3.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("fr.evdaro.quranmp3.extra.AUTOPLAY", autoplay);
                // Tags the request with the current file, so the receiver can tell whether a
                // result belongs here after a switch.
                downloadIntent.putExtra("fr.evdaro.quranmp3.extra.AUDIO_CACHE_FILENAME", currentFile);
                downloadIntent.putExtra("fr.evdaro.quranmp3.extra.TIMESTAMP", System.currentTimeMillis());
                if (playPendingIntent != null)
                    downloadIntent.putExtra("fr.evdaro.quranmp3.extra.AUTOPLAY_INTENT", playPendingIntent);
                // The downloader is always sent false here; the overwrite argument only decides
                // whether the already-in-cache shortcut above is skipped.
                downloadIntent.putExtra("fr.evdaro.quranmp3.extra.OVERWRITE", false);
                // A response typed text/html is listed as unacceptable, so a web page served in
                // place of audio is rejected.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("fr.evdaro.quranmp3.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                startService(downloadIntent);

                // The key is added to the pending set after the service is started. The counter
                // increase from above stays until a completion broadcast for this key lowers it.
                addPending(from_uri);

                return true;
            }
        }

        // The failure path takes back the counter increase, so a refused request leaves no
        // foreground notification behind.
        activeDownloads--;
        if (activeDownloads <= 0)
        {
            activeDownloads = 0;
            stopForeground(true);
        }
        return false;
    }

    /**
     * Returns false when nothing can be deleted. Otherwise it returns true at once, while the
     * outcome arrives later as a DELETED or ERROR broadcast. A file that is already missing only
     * resets the flag and status, and sends no broadcast.
     */
    public final boolean deleteItem(final String key)
    {
        if ((cache == null) ||
                (key == null || key.length() <= 0) ||
                (!CachePolicy.isAvailable()) ||
                (!cache.isDownloaded(key)))
            return false;

        String name = cache.getPath(key);
        if (name != null && name.length() > 0)
        {
            File file = new File(name);
            if (!file.exists())
            {
                cache.setDownloaded(key, false);
                cache.setStatus(key, CacheItem.CacheState.READY);
            }
            else
            {
                final String path = name;
                new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                {
                    @Override
                    public final void onDeleted(boolean success)
                    {
                        if (success)
                        {
                            // The service may be destroyed before the background delete finishes,
                            // so the map is checked again here.
                            if (cache != null)
                            {
                                cache.setDownloaded(key, false);
                                cache.setStatus(key, CacheItem.CacheState.READY);
                            }

                            sendDeleted(key, path);
                        }
                        else
                        {
                            String msg = AudioCacheService.this.getString(R.string.unable_to_delete_file, path);
                            sendFileError(key, msg);
                        }
                    }
                }).execute(path);
            }
        }

        return true;
    }//deleteItem()

    /**
     * Asks the downloader to cancel only while the item is QUEUED or DOWNLOADING. The map changes
     * later, when the CANCELLED broadcast reaches FileDownloaderReceiver.
     */
    public final void cancelDownload(String key)
    {
        if (cache == null || key == null || key.length() <= 0)
            return;

        CacheItem.CacheState status = cache.getStatus(key);
        if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING)
        {
            Intent cancelIntent = new Intent("fr.evdaro.quranmp3.FileDownloader.action.CANCEL",
                    null, getApplicationContext(), FileDownloader.class);
            cancelIntent.putExtra("fr.evdaro.quranmp3.extra.FROM_URI", key);
            cancelIntent.putExtra("fr.evdaro.quranmp3.extra.TIMESTAMP", System.currentTimeMillis());
            cancelIntent.putExtra("fr.evdaro.quranmp3.extra.AUDIO_CACHE_FILENAME", currentFile);
            startService(cancelIntent);
        }
    }

    /**
     * Same as startDownload with no overwrite, no autoplay and no play intent.
     */
    public final boolean downloadItem(String key)
    {
        return startDownload(key, false, false, null);
    }

    /**
     * Returns CacheItem.empty() once the service has dropped its map.
     */
    public final CacheItem getCacheItem(String key)
    {
        return cache != null ? cache.getItem(key) : CacheItem.empty();
    }

    public final boolean isTracked(String key)
    {
        return cache != null ? cache.isTracked(key) : false;
    }

    public final boolean isDownloaded(String key)
    {
        return cache != null ? cache.isDownloaded(key) : false;
    }

    public final String getFilePath(String key)
    {
        return cache != null ? cache.getPath(key) : "";
    }

    private void saveCache(String filename)
    {
        startSaver(filename, cache);
    }

    /**
     * Makes the map registered under filename current, attaching listeners and, when merge is set,
     * taking in the previous map's entries. When no map is registered under the name, it starts a
     * new one, registers it, and starts a load. For example, setCurrentCache("b", false) with
     * nothing under "b" leaves a new, empty map current until the load result installs the real
     * one.
     */
    private void setCurrentCache(String filename, boolean merge)
    {
        AudioCacheMap thisCache = getCache(filename);
        if (thisCache == null)
        {
            // no cache kept for this file yet: start a new one and load it
            AudioCacheMap previous = cache;
            cache = new AudioCacheMap(deleteListener);
            if (merge && previous != null)
                cache.merge(previous);
            cache.statusListener = cacheStatusListener;
            putCache(filename, cache);
            startLoader(filename);
        }
        else
        {
            thisCache.deleteListener = deleteListener;
            thisCache.statusListener = cacheStatusListener;
            // The merge is skipped when the registered map is already the current one, so a map
            // never merges with itself.
            if (merge && cache != null && thisCache != cache)
                thisCache.merge(cache);
            cache = thisCache;
        }
        // Set only after the map is in place, so receivers comparing against currentFile see the
        // new name together with its map.
        currentFile = filename;
    }

}//class AudioCacheService
