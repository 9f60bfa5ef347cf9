/*
 * Answers network questions for code that has no Context at hand, through static methods over one
 * shared context field.
 */
package com.calsavia.simi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Says whether the device has a connected network. The callers pass no Context, so it reads the
 * application context that AndromoActivity.onCreate stores here; without one it answers false.
 */
final class ConnectivityChecker {
    /**
     * volatile, so a context stored on the main thread is seen by checks made on other threads.
     */
    static volatile Context context;

    private ConnectivityChecker() {
    }

    static boolean isAvailable() {
        // Read once into a local, so a change made between the null check and the use cannot reach
        // this call.
        Context c = context;
        if (c == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /**
     * Downloads are allowed on exactly the same condition as any network use.
     */
    static boolean canDownload() {
        return isAvailable();
    }
}
