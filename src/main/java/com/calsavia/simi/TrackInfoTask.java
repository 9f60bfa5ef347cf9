/*
 * Base of the lookup tasks. Subclasses implement only doInBackground, and its Runnable result lets
 * each one choose its success, empty or failure handling off the main thread.
 */
package com.calsavia.simi;

import android.os.AsyncTask;

/**
 * Looks up the details of one track for the track info dialog. doInBackground works out what the
 * screen does with the answer, and onPostExecute runs that on the main thread. AsyncTask skips
 * onPostExecute for a cancelled task, so a cancelled lookup shows nothing.
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Runnable> {

    @Override
    protected void onPostExecute(Runnable next) {
        // This runs on the main thread, so the Runnable may touch dialogs and views.
        next.run();
    }
}
