/*
 * Fetches and parses a SHOUTcast v1 status line on the calling thread, which must not be the
 * Android main thread because the request blocks. load builds the status URL from the stream URI's
 * scheme, host and port, reads the whole response into one string, strips the tags and splits the
 * rest into seven fields. On any failure the listener first hears a code, and then load returns
 * LoadedTrack.empty().
 */
package com.calsavia.simi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Reads the status page of the SHOUTcast v1 server of a stream, {@code <scheme>://<host>:<port>/7.html}:
 * {@code <html><body>CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE</body></html>},
 * where the song title may hold commas.
 */
final class TrackLoader {

    interface TrackListener {
        void onTrackLoaded(LoadedTrack loadedTrack);

        /** Called with the stream URI and -3 when the answer is no status line, -1 when there is no answer. */
        void onFilenameStatus(String uri, int status);
    }

    private TrackLoader() {
    }

    /** The stream's status, or LoadedTrack.empty() once the listener has heard why there is none. */
    static LoadedTrack load(String uri, TrackListener listener) {
        StringBuilder page = new StringBuilder();
        try {
            URI stream = new URI(uri);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getScheme(), stream.getHost(),
                    stream.getPort(), "/7.html").openConnection();
            // A SHOUTcast v1 server sends the stream itself to clients that do not look like a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // The connect and read timeouts are ten seconds each, and the read limit applies to
            // each wait for data rather than to the whole page.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                // Line breaks are dropped, so a page split over several lines is parsed as one
                // string.
                for (String line; (line = reader.readLine()) != null; ) {
                    page.append(line);
                }
                reader.close();
            } finally {
                connection.disconnect();
            }
        } catch (IOException | URISyntaxException e) {
            // Any URI, connection or read error, including a timeout, reports -1.
            listener.onFilenameStatus(uri, -1);
            return LoadedTrack.empty();
        }
        // For example, <html><body>3,1,10,50,7,128,Artist - Song, Live</body></html> gives six
        // counts and the title "Artist - Song, Live"; the limit of 7 keeps the commas inside the
        // title.
        String[] fields = page.toString().replaceAll("<[^>]*>", "").trim().split(",", 7);
        LoadedTrack loadedTrack = new LoadedTrack();
        try {
            loadedTrack.currentListeners = Integer.parseInt(fields[0]);
            loadedTrack.status = Integer.parseInt(fields[1]);
            loadedTrack.peakListeners = Integer.parseInt(fields[2]);
            loadedTrack.maxListeners = Integer.parseInt(fields[3]);
            loadedTrack.uniqueListeners = Integer.parseInt(fields[4]);
            loadedTrack.bitrate = Integer.parseInt(fields[5]);
            loadedTrack.songTitle = fields[6];
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            // Fewer than seven fields, or a count that is not an integer, reports -3, and the
            // partly filled track is dropped.
            listener.onFilenameStatus(uri, -3);
            return LoadedTrack.empty();
        }
        return loadedTrack;
    }
}
