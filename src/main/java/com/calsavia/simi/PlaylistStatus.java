/*
 * Names the loading, expanding and saving stages of a playlist and their outcomes, with UNKNOWN
 * standing for no recorded stage.
 */
package com.calsavia.simi;

/**
 * What the playlist manager last did with the screen's playlist. The manager stores it by name in
 * its preferences.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
