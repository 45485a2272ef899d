/*
 * Deletes the file named by the first path on AsyncTask's background thread, then passes the
 * result to the DeleteCallback in onPostExecute on the main thread.
 */
package com.evvezo.droid.lagu.india;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        /**
         * success is true when the file is gone, also when it was gone already.
         */
        void onDeleted(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        File file = new File(paths[0]);
        // delete() returns false for a file that was never there; the exists() check turns that
        // into success, so only a file still present counts as failure.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onDeleted(success);
    }
}
