package fr.evdaro.quranmp3;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files named in execute() in the background and tells the callback whether all of
 * them are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteCallback
    {
        void onDeleted(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        // With no paths given, the result is true.
        boolean success = true;
        for (String path : paths)
        {
            File file = new File(path);
            // A file that is already gone counts as deleted. After one failure the rest are still
            // tried.
            if (file.exists() && !file.delete())
                success = false;
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        // The callback may be null.
        if (callback != null)
            callback.onDeleted(success);
    }
}
