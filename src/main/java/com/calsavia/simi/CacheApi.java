/*
 * Declares the callback through which cache users learn an entry's new status, keyed by its source
 * URI.
 */
package com.calsavia.simi;

/**
 * What the audio cache offers to its users. Status changes of cache entries reach a
 * StatusListener.
 */
public interface CacheApi {

    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.Status status);
    }
}
