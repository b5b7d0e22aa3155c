/*
 * A started service that queues downloads on one background thread, so they run one after the
 * other, each copying an HTTP response body to a file. CANCEL commands on the main thread fill a
 * shared set of cancelled URLs. The worker checks that set between buffer writes and stops a
 * download whose URL it finds there. A count of pending jobs stops the service when the last one
 * ends. Every broadcast copies the request's extras so receivers can match it to their own
 * request.
 */
package fr.evdaro.quranmp3;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request after the other, and answers with the
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR broadcasts, each carrying the request's
 * extras (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT). A response whose
 * type is in UNACCEPTABLE_MIME_TYPES is refused; the CANCEL action stops the download of FROM_URI.
 */
public class FileDownloader extends Service
{
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * The main thread adds URLs and the worker removes them, so the set must allow concurrent
     * access.
     */
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();
    /**
     * pending is only read or changed inside synchronized blocks on the service.
     */
    private int pending;

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId)
    {
        final String key = intent.getStringExtra("fr.evdaro.quranmp3.extra.FROM_URI");
        if ("fr.evdaro.quranmp3.FileDownloader.action.CANCEL".equals(intent.getAction()))
        {
            // A mark for a URL that is not downloading stays until a new request for that URL
            // clears it, or a read loop for it consumes it.
            if (key != null)
                cancelled.add(key);
            return START_NOT_STICKY;
        }
        // A new request clears an earlier cancel of the same URL, so that cancel cannot stop this
        // fresh start.
        cancelled.remove(key);
        synchronized (this)
        {
            // The count goes up before the job is queued, so it cannot reach zero while a job
            // still waits.
            pending++;
        }
        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                download(intent);
                synchronized (FileDownloader.this)
                {
                    if (--pending == 0)
                        stopSelf();
                }
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        // shutdown lets a running job finish but accepts no new ones.
        executor.shutdown();
        super.onDestroy();
    }

    private void send(Intent request, String result, String errorMessage)
    {
        Intent broadcast = new Intent("fr.evdaro.quranmp3.FileDownloader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(request.getExtras());
        if (errorMessage != null)
            broadcast.putExtra("fr.evdaro.quranmp3.extra.ERROR_MESSAGE", errorMessage);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    final void download(Intent request)
    {
        String from = request.getStringExtra("fr.evdaro.quranmp3.extra.FROM_URI");
        String to = request.getStringExtra("fr.evdaro.quranmp3.extra.TO_PATH");
        ArrayList<String> refused = request.getStringArrayListExtra("fr.evdaro.quranmp3.extra.UNACCEPTABLE_MIME_TYPES");
        File file = new File(to);
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(from).openConnection();
            String accept = request.getStringExtra("fr.evdaro.quranmp3.extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Only a 200 answer is downloaded. Any other code sends ERROR before the file is
            // opened.
            if (code != HttpURLConnection.HTTP_OK)
            {
                send(request, "ERROR", from + ": HTTP " + code);
                return;
            }
            String type = connection.getContentType();
            if (type != null && refused != null)
            {
                // For example, "Audio/MPEG; charset=x" becomes "audio/mpeg" before it is looked up
                // in the refused list.
                String mime = type.split(";")[0].trim().toLowerCase();
                if (refused.contains(mime))
                {
                    send(request, "ERROR", from + ": " + mime);
                    return;
                }
            }
            // The length is -1 when the server sends none, and the incomplete-download check is
            // then skipped.
            long total = connection.getContentLengthLong();
            send(request, "DOWNLOADING", null);
            long done = 0;
            boolean stopped = false;
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
            {
                for (int n; (n = in.read(buffer)) > 0; )
                {
                    // Cancellation is checked after each read and before writing that chunk.
                    // remove consumes the mark, so a later request is not stopped by it.
                    if (stopped = cancelled.remove(from))
                        break;
                    out.write(buffer, 0, n);
                    done += n;
                    // Progress extras go on a copy, so the request's own extras stay clean for the
                    // later broadcasts. One PROGRESS broadcast goes out per chunk of up to 8192
                    // bytes.
                    Intent progress = new Intent(request);
                    progress.putExtra("fr.evdaro.quranmp3.extra.PROGRESS_BYTES", done);
                    progress.putExtra("fr.evdaro.quranmp3.extra.TOTAL_BYTES", total);
                    send(progress, "PROGRESS", null);
                }
            }
            // A cancelled download loses its partial file. A body shorter than Content-Length
            // throws into the catch instead. For example, 4,200,000 of 5,000,000 bytes ends in
            // ERROR "incomplete download".
            if (stopped)
            {
                file.delete();
                send(request, "CANCELLED", null);
            }
            else if (total >= 0 && done < total)
                throw new IOException("incomplete download");
            else
                send(request, "DOWNLOADED", null);
        }
        catch (IOException | RuntimeException ex)
        {
            // Any failure after the URL is parsed deletes the file at TO_PATH, so no partial
            // download is left behind.
            file.delete();
            send(request, "ERROR", from + ": " + ex.getMessage());
        }
        finally
        {
            // The connection is closed on every path, including the early returns for a bad code
            // or a refused type.
            if (connection != null)
                connection.disconnect();
        }
    }
}
