/*
 * Deletes the path given to execute in doInBackground and hands the result of File.delete to an
 * optional callback in onPostExecute, which AsyncTask runs on the UI thread.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the UI thread: execute(path). The callback hears on the UI thread whether
 * the file was deleted.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteFileCallback
    {
        void onFinished(boolean deleted);
    }

    private final DeleteFileCallback callback;

    public DeleteFileTask(DeleteFileCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used. false also covers a file that did not exist.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (this.callback != null)
            this.callback.onFinished(deleted);
    }
}
