/*
 * Holds one cache entry's state in plain package-visible fields that the package's other classes
 * read and set directly. A new entry starts not downloaded, with an empty file name, status NONE
 * and progress 0.
 */
package com.calsavia.simi;

/**
 * One entry of the audio cache. fileName is relative to the cache directory, and progress is the
 * saved playback position in milliseconds.
 */
public class CacheItem {

    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    boolean downloaded;
    String fileName = "";
    Status status = Status.NONE;
    int progress;

    /**
     * A new entry each time, so changing it never changes another caller's entry.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
