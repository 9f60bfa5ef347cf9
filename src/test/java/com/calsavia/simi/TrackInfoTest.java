/*
 * Opens the track info dialog from the context menu of the first asset row and reads which
 * sections show and their text. Tags come from ShadowMediaMetadataRetriever under the data source
 * "asset", because setUp maps every asset file descriptor to that name. Live-stream cases point
 * the item at a local server: an in-process HttpServer that answers /7.html, or a separate Java
 * process run from stubs/ShoutcastServer.java. Other cases cover a failing lookup, a spinner
 * cancelled before the answer arrives, and recreating the screen while the dialog is open.
 */
package com.calsavia.simi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/** The track info dialog for tagged and untagged files, live streams, failures, cancel and rotation. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Multi-line section texts use the platform line separator, so expected values are built with
     * NL.
     */
    private static final String NL = System.lineSeparator();
    private ActivityController<Audio539063> controller;
    private Audio539063 screen;
    private AudioItem item;
    /**
     * Adapter position of the first asset item; setUp advances it past other rows.
     */
    private int row;
    private HttpServer server;
    /**
     * Hits on /7.html, to show the status page is asked only once.
     */
    private final AtomicInteger requests = new AtomicInteger();

    @Before
    public void setUp() {
        SystemHelper.boot();
        // Every asset opened for its tags is the data source "asset" of the stand-in retriever.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        controller = SystemHelper.launch();
        screen = controller.get();
        // The screen's private playlist, the same object the context menu acts on.
        Playlist playlist = ReflectionHelpers.getField(screen, "playlist");
        while (!playlist.getItem(row).isAsset()) {
            row++;
        }
        item = playlist.getItem(row);
    }

    @After
    public void tearDown() {
        // Only tests that called serve have a server.
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void taggedFileShowsTitleArtistAlbumYearAndDescription() {
        // Only these three keys are set, for the asset source alone; sections without a value stay
        // hidden.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Days");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2021");
        Dialog dialog = trackInfo();
        assertEquals(item.title, text(dialog, R.id.title_text));
        assertEquals("Ann", text(dialog, R.id.artist_text));
        assertEquals("Days", text(dialog, R.id.album_text));
        assertEquals("2021", text(dialog, R.id.year_text));
        // An item that is not a stream has no status section.
        assertEquals(null, text(dialog, R.id.shoutcast_text));
        assertEquals(item.description, text(dialog, R.id.description_text));
    }

    @Test
    public void untaggedFileShowsTitleAndDescriptionOnly() {
        Dialog dialog = trackInfo();
        assertEquals(item.title, text(dialog, R.id.title_text));
        for (int id : new int[] {R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text}) {
            assertEquals(null, text(dialog, id));
        }
        assertEquals(item.description, text(dialog, R.id.description_text));
    }

    @Test
    public void liveStreamShowsTheStandInServersFigures() throws Exception {
        File dir = Files.createTempDirectory("shoutcast").toFile();
        // The file name holds a comma and a space and is expected, unchanged, as the current song
        // in the title section.
        Files.write(new File(dir, "Song, one.mp3").toPath(), new byte[4096]);
        int port;
        // Opening and closing a socket on port 0 finds a free port for the child process; it is
        // free again once closed.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String java = System.getProperty("java.home") + "/bin/java";
        // Runs the server source file directly with this JVM's java launcher; its output goes to
        // this test's console.
        Process standIn = new ProcessBuilder(java, "stubs/ShoutcastServer.java", "" + port, dir.getPath()).inheritIO().start();
        try {
            String base = "http://127.0.0.1:" + port;
            InputStream listener = null;
            // Retries about 100 times, 100 ms apart, until the child accepts connections, then
            // fails.
            for (int tries = 0; listener == null; tries++) {
                try {
                    listener = new URL(base + "/stream").openStream();
                } catch (IOException e) {
                    assertTrue(tries < 100);
                    Thread.sleep(100);
                }
            }
            // Reading a byte makes sure the listener is connected and streaming before the status
            // is asked, which the status reports as one listener.
            listener.read();
            live(base + "/stream");
            Dialog dialog = trackInfo();
            // The current song follows the title after a blank line.
            assertEquals(item.title + NL + NL + "Song, one.mp3", text(dialog, R.id.title_text));
            assertEquals("Stream is online" + NL + "Listeners: 1 (1 unique)" + NL + "Peak listeners: 1" + NL
                    + "Max listeners: 100" + NL + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
            listener.close();
        } finally {
            // destroy runs in finally, so the child stops even when an assertion fails.
            standIn.destroy();
        }
    }

    @Test
    public void htmlAnswerShowsNoStatusAndIsNotAskedAgain() throws Exception {
        // A page without status figures.
        serve("<html><body><h1>Welcome</h1></body></html>", null);
        Dialog dialog = trackInfo();
        assertEquals(item.title, text(dialog, R.id.title_text));
        assertEquals(null, text(dialog, R.id.shoutcast_text));
        dialog.dismiss();
        // The second opening is expected to be served without a new request, so requests stays at
        // 1.
        assertEquals(item.title, text(trackInfo(), R.id.title_text));
        assertEquals(1, requests.get());
    }

    @Test
    public void failedLookupShowsToast() {
        // The retriever throws for the asset source, so the lookup fails.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("asset"), new IllegalArgumentException());
        trackInfo();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        // Only one dialog was shown in all, so no info dialog followed the failure.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void cancellingTheSpinnerShowsNoDialog() throws Exception {
        // Holds the server's reply until the spinner has been cancelled.
        CountDownLatch answer = new CountDownLatch(1);
        serve("<html><body>1,1,1,100,1,128,Song</body></html>", answer);
        // No settle here, so the spinner is the latest dialog while the request is still pending.
        screen.onContextItemSelected(SystemHelper.longPress(screen, row).getItem(0));
        Dialog spinner = ShadowDialog.getLatestDialog();
        spinner.cancel();
        // Runs the cancel callbacks on the main looper before the server answers.
        shadowOf(Looper.getMainLooper()).idle();
        answer.countDown();
        SystemHelper.settle();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertFalse(spinner.isShowing());
        assertEquals(1, requests.get());
    }

    /**
     * A small screen, so the dialog's content is long enough to scroll to 40.
     */
    @Test
    @Config(qualifiers = "w320dp-h200dp")
    public void recreatedScreenShowsTheSameTextAndScroll() {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        Dialog old = trackInfo();
        ScrollView scroll = old.findViewById(R.id.scrollview);
        scroll.scrollTo(0, 40);
        assertEquals(40, scroll.getScrollY());
        // recreate destroys this activity and builds a new one from its saved state.
        controller.recreate();
        // Robolectric's ShadowActivity keeps managed dialogs itself and does not restore them:
        // this is the system's restoreManagedDialogs step (onCreateDialog, onPrepareDialog, show).
        old.dismiss();
        // 2 is the id the screen gives the track info dialog; showDialog runs onCreateDialog and
        // onPrepareDialog on the new activity.
        controller.get().showDialog(2);
        SystemHelper.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != old);
        assertEquals(item.title, text(dialog, R.id.title_text));
        assertEquals("Ann", text(dialog, R.id.artist_text));
        assertEquals(item.description, text(dialog, R.id.description_text));
        // The scroll position taken before recreation comes back.
        assertEquals(40, ((ScrollView) dialog.findViewById(R.id.scrollview)).getScrollY());
    }

    /** Track info from the row's context menu, as a user asks for it; the dialog that follows. */
    private Dialog trackInfo() {
        // getItem(0) is the track info entry, first in the row menu.
        screen.onContextItemSelected(SystemHelper.longPress(screen, row).getItem(0));
        SystemHelper.settle();
        return ShadowDialog.getLatestDialog();
    }

    /** The item becomes a live stream of a 127.0.0.1 server that answers 7.html with the page, once the latch opens. */
    private void serve(String page, CountDownLatch answer) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            requests.incrementAndGet();
            try {
                if (answer != null) {
                    // Blocks the server thread until the test opens the latch, keeping the lookup
                    // pending.
                    answer.await();
                }
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The item plays /stream on this server, while its status is asked at /7.html on the same
        // host.
        live("http://127.0.0.1:" + server.getAddress().getPort() + "/stream");
    }

    private void live(String uri) {
        item.uri = uri;
        item.type = AudioItem.Type.LIVE_STREAM;
    }

    /** The text of a section, or null when the section is hidden. */
    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A hidden section gives null so tests can tell it from an empty text.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }
}
