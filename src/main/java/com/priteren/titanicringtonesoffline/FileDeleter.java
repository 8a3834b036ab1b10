/*
 * Takes one path, deletes it in doInBackground and hands File.delete's result to the callback in
 * onPostExecute. False covers both a missing file and a failed delete, and extra paths are
 * ignored.
 */
package com.priteren.titanicringtonesoffline;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file off the main thread and reports the result on it. */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onResult(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onResult(result);
    }
}
