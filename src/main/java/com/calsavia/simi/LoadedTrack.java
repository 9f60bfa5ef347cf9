/*
 * Holds figures read from a stream status page as plain fields, with an empty song title by
 * default.
 */
package com.calsavia.simi;

/**
 * A live stream's figures from its SHOUTcast status page. The shared empty() instance stands for
 * "no status" and is compared by identity.
 */
class LoadedTrack {
    /**
     * Every caller of empty() gets this same object, so a change to its fields reaches all of
     * them.
     */
    private static final LoadedTrack EMPTY = new LoadedTrack();

    int currentListeners;
    int status;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    String songTitle = "";

    static LoadedTrack empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }
}
