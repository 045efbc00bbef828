/*
 * An AsyncTask that deletes the first path given to execute off the main thread and passes the
 * boolean result to a DeleteCallback in onPostExecute, which runs on the main thread.
 */
package com.belvivo;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file in the background and hands the outcome to its callback on the main thread. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only paths[0] is used, and File.delete reports failure by returning false rather than by
        // throwing.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onDeleted(deleted);
    }
}
