/*
 * Gives TagInfoTask a URL source that the retriever reads itself on the task's worker thread.
 */
package com.calsavia.simi;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a file at a URL.
 */
class UrlTrackInfoTask extends TagInfoTask<String> {

    UrlTrackInfoTask(TrackInfoListener listener, Runnable noInfo, Runnable failed) {
        super(listener, noInfo, failed);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String uri) {
        // The header map selects the overload that treats the string as a URI to fetch; the map is
        // empty, so no extra request headers are sent.
        retriever.setDataSource(uri, new HashMap<String, String>());
    }
}
