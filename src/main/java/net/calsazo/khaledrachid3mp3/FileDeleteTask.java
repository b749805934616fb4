/*
 * Deletes one file on an AsyncTask background thread. It then hands the result to an optional
 * callback on the main thread in onPostExecute.
 */
package net.calsazo.khaledrachid3mp3;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file off the main thread and reports whether it is gone. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    /** Told on the main thread whether the file was deleted. */
    public interface DeleteCallback {
        void onDeleted(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used. File.delete() returns false when the file is already
        // missing, so the callback cannot tell that case from a failure.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // A null callback is allowed; the delete still happens.
        if (callback != null) {
            callback.onDeleted(success);
        }
    }
}
