/*
 * TrackInfoTask runs this on the main thread when a tag lookup throws. Unlike the success and
 * fallback paths, it neither calls clearLoadingState nor sets showingTrackInfo.
 */
package com.calsavia.simi;

import android.widget.Toast;

    /**
     * Failure path: closes loading dialog 3 and shows a long toast. The track info fields are left
     * untouched.
     */
    final class TrackInfoFailure implements Runnable {
        final Audio539063 activity;

        TrackInfoFailure(Audio539063 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            // Remove loading dialog, notify user
            this.activity.removeDialog(3);
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
