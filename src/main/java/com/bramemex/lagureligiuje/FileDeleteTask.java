/*
 * Runs File.delete on paths[0] in the background and passes its result to the callback. The result
 * is false for a missing file and for a non-empty directory alike.
 */
package com.bramemex.lagureligiuje;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given path off the main thread and hands the outcome to the callback on the main
 * thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface FileDeleteCallback {
        void onComplete(boolean bOk);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean bResult) {
        callback.onComplete(bResult);
    }
}
