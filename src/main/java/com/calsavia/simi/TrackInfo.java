/*
 * Holds the tags that TagInfoTask passes to a TrackInfoListener; a field is null when the file
 * lacks that tag.
 */
package com.calsavia.simi;

/**
 * The artist, album and year tags of a file.
 */
class TrackInfo {
    final String artist;
    final String album;
    final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
