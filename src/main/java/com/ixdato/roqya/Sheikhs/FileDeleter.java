/*
 * Runs one File.delete in an AsyncTask and passes its boolean result to an optional callback on
 * the main thread.
 */
package com.ixdato.roqya.Sheikhs;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file off the main thread and reports on the main thread whether it went. */
@SuppressWarnings("deprecation")
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleted(boolean wasDeleted);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used. The result is false when the file was not deleted,
        // including when it does not exist.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean wasDeleted) {
        if (callback != null) callback.onDeleted(wasDeleted);
    }
}
