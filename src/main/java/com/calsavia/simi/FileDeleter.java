/*
 * Deletes files on a background thread and hands the combined outcome to a listener on the main
 * thread.
 */
package com.calsavia.simi;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread. The result is true when every file was deleted.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    interface DeleteResultListener {
        void onResult(boolean deleted);
    }

    private final DeleteResultListener listener;

    FileDeleter(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;

        for (String path : paths) {
            // &= keeps going after a failure, so every path is tried. One failure makes the result
            // false, and no paths at all give true.
            deleted &= new File(path).delete();
        }

        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        listener.onResult(deleted);
    }
}
