/*
 * Runs TrackLoader.load off the main thread and returns a Runnable that passes the result, which
 * may be LoadedTrack.empty(), to onTrackLoaded on the main thread.
 */
package com.calsavia.simi;

/**
 * Reads a live stream's SHOUTcast status page (see TrackLoader) and hands the track to the
 * listener.
 */
class ShoutcastInfoTask extends TrackInfoTask<String> {
    private final TrackLoader.TrackListener listener;

    ShoutcastInfoTask(TrackLoader.TrackListener listener) {
        this.listener = listener;
    }

    @Override
    protected Runnable doInBackground(String... uris) {
        // Only the first URI is read; any further ones are ignored.
        final LoadedTrack loadedTrack = TrackLoader.load(uris[0], listener);
        return () -> listener.onTrackLoaded(loadedTrack);
    }
}
