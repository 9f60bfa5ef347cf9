/*
 * Gives fixed preference answers: the context is never read, and every call returns STREAM.
 */
package com.calsavia.simi;

import android.content.Context;

final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** Streaming is the only player type. */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
