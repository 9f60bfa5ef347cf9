/*
 * Runs file downloads as an IntentService. onStartCommand records cancels on the main thread as
 * they arrive, while onHandleIntent handles queued requests one at a time on the worker thread.
 * Both use cancelTimes, a concurrent map from URI to cancel time, which the worker checks before
 * connecting, before each read and after an I/O failure. Each request that has both FROM_URI and
 * TO_PATH ends in exactly one CANCELLED, ERROR or DOWNLOADED broadcast, after any DOWNLOADING and
 * PROGRESS broadcasts.
 */
package com.calsavia.simi;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request after another, and reports through local broadcasts.
 * A CANCEL is recorded as soon as it arrives: every download of that URI requested up to its
 * TIMESTAMP stops, whether it is running or still waiting.
 */
public class FileDownloader extends IntentService {
    /**
     * Action of a request that only cancels; it carries FROM_URI and, optionally, TIMESTAMP.
     */
    static final String ACTION_CANCEL = "com.calsavia.simi.FileDownloader.action.CANCEL";
    /**
     * Each broadcast action is this prefix followed by its kind, such as DOWNLOADING or ERROR.
     */
    private static final String BROADCAST = "com.calsavia.simi.FileDownloader.broadcast.";
    /**
     * Every extra key is this prefix followed by a name such as FROM_URI or TIMESTAMP.
     */
    private static final String EXTRA = "com.calsavia.simi.extra.";

    /**
     * URI to the TIMESTAMP of its latest cancel.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");

            if (fromUri != null) {
                // A cancel without TIMESTAMP takes the time it arrives. A later cancel for the
                // same URI replaces the earlier time, even when its own time is smaller.
                cancelTimes.put(fromUri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            }
        }

        // Cancels go through the queue too, so the service still stops once it is empty.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = cancelTimes.get(fromUri);
        // The comparison is inclusive. Example: a cancel at 1000 stops requests stamped 999 or
        // 1000, but not one stamped 1001.
        return cancelTime != null && timestamp <= cancelTime;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A queued cancel has already taken effect in onStartCommand, so here it is only dropped.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }

        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        // A request without TIMESTAMP counts as 0, so any recorded cancel of its URI stops it.
        long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);

        // Such a request ends with no broadcast at all.
        if (fromUri == null || toPath == null) {
            return;
        }

        // Checked before connecting, so a request cancelled while it waited never opens a
        // connection or touches the file.
        if (isCancelled(fromUri, timestamp)) {
            broadcast(intent, "CANCELLED");
            return;
        }

        File file = new File(toPath);
        String error = null;
        boolean cancelled = false;
        boolean written = false;
        HttpURLConnection http = null;

        try {
            URLConnection connection = new URL(fromUri).openConnection();
            // Each limit is 30 s, one for connecting and one for every read; a timeout surfaces as
            // an IOException, which the catch below handles.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");

            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }

            // Only HTTP connections have a status to check; other schemes go straight on.
            if (connection instanceof HttpURLConnection) {
                http = (HttpURLConnection) connection;
                int code = http.getResponseCode();

                // Any status outside 200 to 299 becomes an error, so the body is never read or
                // written.
                if (code < 200 || code > 299) {
                    error = "HTTP " + code + " " + http.getResponseMessage() + ": " + fromUri;
                }
            }

            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");

            // The type check runs only when the server names a type and the request lists refused
            // types.
            if (error == null && type != null && refused != null) {
                // Parameters are cut off and case is ignored. Example: "Audio/MPEG; charset=x" is
                // compared as "Audio/MPEG" and matches a refused "audio/mpeg".
                String mimeType = type.split(";")[0].trim();

                for (String t : refused) {
                    if (t.equalsIgnoreCase(mimeType)) {
                        error = "Unacceptable content type " + mimeType + ": " + fromUri;
                    }
                }
            }

            if (error == null) {
                broadcast(intent, "DOWNLOADING");
                // -1 when the server sends no length, and it is passed on unchanged as
                // TOTAL_BYTES.
                long total = connection.getContentLength();
                long done = 0;
                // Starting at 0 means the first chunk always sends a progress broadcast.
                long lastProgressTime = 0;
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(file);
                // Set as soon as the output is opened, which empties any existing file, so a
                // cancel or failure from here on deletes it.
                written = true;

                try {
                    byte[] buffer = new byte[16384];
                    int n;

                    // The cancel check comes first and stores its result, so a cancel stops the
                    // loop before the next read and leaves cancelled true for the cleanup below. A
                    // normal end of stream leaves it false.
                    while (!(cancelled = isCancelled(fromUri, timestamp)) && (n = in.read(buffer)) >= 0) {
                        out.write(buffer, 0, n);
                        done += n;

                        // At most two progress broadcasts a second
                        if (System.currentTimeMillis() - lastProgressTime >= 500) {
                            // Example: chunks arriving 0, 300 and 600 ms after the first one send
                            // progress at 0 and 600 only.
                            lastProgressTime = System.currentTimeMillis();
                            Intent progress = broadcastIntent(intent, "PROGRESS");
                            progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
                            progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                            LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                        }
                    }
                }
                finally {
                    // Closing in finally releases both streams even when a read or write throws,
                    // before the outer catch sees the exception.
                    out.close();
                    in.close();
                }
            }
        }
        catch (IOException e) {
            // A failure after a cancel was recorded is reported as CANCELLED, since cancelled is
            // tested first below. error is still set, so the file is deleted either way.
            cancelled = isCancelled(fromUri, timestamp);
            error = e.toString();
        }
        finally {
            if (http != null) {
                // Releases the connection however the request ended.
                http.disconnect();
            }
        }

        // Only a file this request wrote is removed, never an older one it did not touch.
        if (written && (cancelled || error != null)) {
            file.delete();
        }

        // A cancel outranks an error, so a cancelled request never sends ERROR.
        if (cancelled) {
            broadcast(intent, "CANCELLED");
        }
        else if (error != null) {
            Intent broadcast = broadcastIntent(intent, "ERROR");
            broadcast.putExtra(EXTRA + "ERROR_MESSAGE", error);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        }
        else {
            Intent broadcast = broadcastIntent(intent, "DOWNLOADED");
            // Passes the request's AUTOPLAY flag through, false when the request has none.
            broadcast.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");

            if (autoplayIntent != null) {
                broadcast.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
            }

            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        }
    }

    /**
     * A broadcast of the given kind carrying FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME of the
     * request.
     */
    private Intent broadcastIntent(Intent request, String kind) {
        Intent broadcast = new Intent(BROADCAST + kind);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copied from the request, so an extra the request lacks is null here too.
        broadcast.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        broadcast.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
        broadcast.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        return broadcast;
    }

    private void broadcast(Intent request, String kind) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent(request, kind));
    }
}
