/*
 * Lets TagInfoTask read tags from an asset by feeding its descriptor, offset and length to
 * MediaMetadataRetriever; the listener and the no-info and failure callbacks pass straight
 * through.
 */
package com.calsavia.simi;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset file, which it closes once read.
 */
class AssetTrackInfoTask extends TagInfoTask<AssetFileDescriptor> {

    AssetTrackInfoTask(TrackInfoListener listener, Runnable noInfo, Runnable failed) {
        super(listener, noInfo, failed);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor asset) throws IOException {
        try {
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        } finally {
            asset.close();
        }
    }
}
