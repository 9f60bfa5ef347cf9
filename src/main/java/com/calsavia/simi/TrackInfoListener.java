/*
 * Receives the result of a finished tag lookup, on the main thread, from the Runnable that
 * TrackInfoTask.onPostExecute runs.
 */
package com.calsavia.simi;

interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
