/*
 * Serves as the base for tag lookups on a worker thread. A subclass says how to open its source in
 * setDataSource, and doInBackground reads three metadata keys. It then picks one of three
 * Runnables (the listener call, noInfo or failed), and TrackInfoTask.onPostExecute runs the chosen
 * one on the main thread.
 */
package com.calsavia.simi;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the artist, album and year tags of a file with MediaMetadataRetriever. The listener gets
 * them; noInfo runs when there are none and failed when the file cannot be read.
 */
abstract class TagInfoTask<P> extends TrackInfoTask<P> {
    private final TrackInfoListener listener;
    private final Runnable noInfo;
    private final Runnable failed;

    TagInfoTask(TrackInfoListener listener, Runnable noInfo, Runnable failed) {
        this.listener = listener;
        this.noInfo = noInfo;
        this.failed = failed;
    }

    /**
     * An IOException or a runtime exception thrown here leads to the failed Runnable.
     */
    abstract void setDataSource(MediaMetadataRetriever retriever, P source) throws IOException;

    @Override
    protected Runnable doInBackground(P... sources) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setDataSource(retriever, sources[0]);
            final TrackInfo trackInfo = new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
            // Info counts as absent only when all three tags are null, so a single tag such as the
            // year alone still reaches the listener.
            if (trackInfo.artist == null && trackInfo.album == null && trackInfo.year == null) {
                return noInfo;
            }
            return () -> listener.onTrackInfo(trackInfo);
        } catch (IOException | RuntimeException e) {
            return failed;
        } finally {
            // The retriever is released on every path, after the Runnable has been chosen, so no
            // path keeps it open.
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing is left to free.
            }
        }
    }
}
