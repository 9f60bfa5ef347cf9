/*
 * Tests Audio539063_PlaylistManager, the service that loads the screen's playlist from
 * Audio539063_playlist.json, expands the track files (shipped .m3u assets, or .pls and .m3u URLs)
 * into a Playlist, saves it and reports each step by local broadcast. setUp clears the static
 * current playlist and records every broadcast as its action name, plus its status when it has
 * one, so each test compares the exact sequence. Some tests launch the screen, which loads the
 * file and, when it is missing or stale, expands the list and then saves it. Others tamper with
 * the saved file, or deliver CANCEL and load intents straight to the service. expectedUris builds
 * the expected list from the resources and assets with its own parsing.
 */
package com.calsavia.simi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

/** The screen's playlist through Audio539063_PlaylistManager (load, expand, save, cancel). */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Name of the saved playlist in the app's private files directory.
     */
    private static final String FILE = "Audio539063_playlist.json";
    /**
     * Actions are PREFIX plus "action." and broadcasts PREFIX plus "broadcast.", each followed by
     * the name.
     */
    private static final String PREFIX = "com.calsavia.simi.Audio539063.PlaylistManager.";
    private final List<String> events = new ArrayList<>();
    private Application app;

    @Before
    public void setUp() {
        // The current playlist is static, so one left by an earlier test would otherwise carry
        // into this one.
        Audio539063_PlaylistManager.setCurrentPlaylist(null);
        SystemHelper.boot();
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // The five broadcasts the manager can send; one receiver takes them all so their order is
        // kept.
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps the text after the last dot, so
                // ...PlaylistManager.broadcast.PLAYLIST_LOADED becomes PLAYLIST_LOADED.
                String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                String status = intent.getStringExtra("com.calsavia.simi.PlaylistManager.extra.STATUS");
                // The screen's save after a load is only queued yet, so the status is the load's.
                if (action.equals("PLAYLIST_LOADED")) {
                    status = Audio539063_PlaylistManager.readStatus(app).name();
                }
                // A broadcast without a status is recorded by its action alone, otherwise as, for
                // example, PLAYLIST_NOT_LOADED NOT_FOUND.
                events.add(status == null ? action : action + " " + status);
            }
        }, filter);
    }

    @Test
    public void firstStartExpandsTheM3uInPlaceAndSaves() throws Exception {
        Audio539063 screen = SystemHelper.launch().get();
        // With no file yet, the load reports NOT_FOUND, so the shipped list is expanded and saved.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        assertEquals(PlaylistStatus.SAVED, Audio539063_PlaylistManager.readStatus(app));
        assertTrue(app.getFileStreamPath(FILE).exists());
        assertEquals(expectedUris(), uris(Audio539063_PlaylistManager.getCurrentPlaylist()));
        // The screen's list shows one row per expanded item.
        assertEquals(expectedUris().size(), ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void secondStartLoadsTheFreshFileWithoutExpanding() throws Exception {
        // Leaves a saved file that is under a day old.
        startOnce();
        // The modes kept in preferences win over the ones in the file
        app.getSharedPreferences("com.calsavia.simi.AudioActivity", 0).edit().putString("REPEAT_MODE", "ALL_TRACKS").commit();
        SystemHelper.launch();
        // A fresh file is loaded and saved again without being expanded.
        assertEquals(Arrays.asList("PLAYLIST_LOADED FRESH", "PLAYLIST_SAVED"), events);
        assertEquals(expectedUris(), uris(Audio539063_PlaylistManager.getCurrentPlaylist()));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, Audio539063_PlaylistManager.getCurrentPlaylist().repeatMode);
    }

    @Test
    public void fileOlderThanADayIsStaleAndExpandedAgain() throws Exception {
        startOnce();
        JSONObject json = new JSONObject(new String(Files.readAllBytes(app.getFileStreamPath(FILE).toPath()), StandardCharsets.UTF_8));
        // 25 hours is 90,000,000 ms back, past the one-day limit, so the next load reports STALE.
        json.put("timestamp", System.currentTimeMillis() - 25 * 3600 * 1000L);
        write(json.toString());
        SystemHelper.launch();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        assertEquals(expectedUris(), uris(Audio539063_PlaylistManager.getCurrentPlaylist()));
    }

    @Test
    public void refreshExpandsAgainWithItsSpinner() throws Exception {
        Audio539063 screen = SystemHelper.launch().get();
        events.clear();
        // The refresh item is a private field of the screen, so it is read by reflection.
        MenuItem refresh = ReflectionHelpers.getField(screen, "refreshMenuItem");
        screen.onOptionsItemSelected(refresh);
        // The spinner shows while the expand runs and is gone once settle lets it finish.
        assertTrue(refresh.isActionViewExpanded());
        SystemHelper.settle();
        assertFalse(refresh.isActionViewExpanded());
        // Refresh expands and saves without loading the file first.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
    }

    @Test
    public void cancelEndsALoad() {
        // The cancel is delivered before the load, and the load that follows still ends cancelled.
        SystemHelper.deliver(new Intent(PREFIX + "action.CANCEL", null, app, Audio539063_PlaylistManager.class));
        SystemHelper.deliver(Audio539063_PlaylistManager.createLoadIntent(app, FILE));
        SystemHelper.settle();
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), events);
    }

    @Test
    public void cancelEndsAnExpand() {
        Audio539063 screen = SystemHelper.launch().get();
        events.clear();
        // Same order as for the load: cancel first, then the refresh's expand, which ends with
        // CANCELLED_EXPANDING.
        SystemHelper.deliver(new Intent(PREFIX + "action.CANCEL", null, app, Audio539063_PlaylistManager.class));
        screen.onOptionsItemSelected((MenuItem) ReflectionHelpers.getField(screen, "refreshMenuItem"));
        SystemHelper.settle();
        assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), events);
    }

    @Test
    public void emptyFilenameAndUnreadableFilesEndInErrorLoading() throws Exception {
        // An empty name gives an ERROR broadcast, while the unreadable files below give
        // PLAYLIST_NOT_LOADED; all three leave the stored status at ERROR_LOADING.
        SystemHelper.deliver(Audio539063_PlaylistManager.createLoadIntent(app, ""));
        SystemHelper.settle();
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio539063_PlaylistManager.readStatus(app));
        // Text that is not JSON, and JSON with a timestamp but nothing else, both fail to load.
        for (String text : new String[] {"not a playlist", "{\"timestamp\": 1}"}) {
            write(text);
            SystemHelper.deliver(Audio539063_PlaylistManager.createLoadIntent(app, FILE));
            SystemHelper.settle();
            assertEquals(PlaylistStatus.ERROR_LOADING, Audio539063_PlaylistManager.readStatus(app));
        }
        assertEquals(Arrays.asList("ERROR ERROR_LOADING", "PLAYLIST_NOT_LOADED ERROR_LOADING",
                "PLAYLIST_NOT_LOADED ERROR_LOADING"), events);
    }

    @Test
    public void expanderReadsPlsAndM3uFromUrls() throws Exception {
        // Port 0 picks a free port; create has already bound it, so the address is known before
        // start.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The entries are listed out of order and mix an absolute URL with a relative name; the
        // result puts entry 1 before entry 2 and resolves two.mp3 against the .pls URL's folder.
        serve(server, "/radio.pls", "[playlist]\nFile2=two.mp3\nTitle2=Two\nFile1=" + base + "/one.mp3\nTitle1=One\nNumberOfEntries=2\n");
        // The #EXTINF line gives the title Three to the relative entry below it.
        serve(server, "/list.m3u", "#EXTM3U\n#EXTINF:3,Three\nsub/three.mp3\n");
        server.start();
        try {
            // a.wav passes through unchanged, the .pls expands to two items, and the .m3u, fetched
            // with a query string, resolves sub/three.mp3 against its folder without that query.
            Playlist playlist = new Playlist.PlaylistExpander("id", "name").expand(
                    new String[] {"a.wav", base + "/radio.pls", base + "/list.m3u?x=1"}, new String[] {"A", "Radio", "List"},
                    new String[] {"", "", ""}, new String[] {"file", "live_stream", "file"}).getPlaylist();
            assertEquals(Arrays.asList("a.wav", base + "/one.mp3", base + "/two.mp3", base + "/sub/three.mp3"), uris(playlist));
            assertEquals("One", playlist.getItem(1).title);
            // Items from the .pls keep its live_stream type, and the item from the .m3u keeps
            // file.
            assertTrue(playlist.getItem(2).type.isLiveStream());
            assertEquals("Three", playlist.getItem(3).title);
            assertFalse(playlist.getItem(3).type.isLiveStream());
        } finally {
            server.stop(0);
        }
    }

    /** A first start that saved the file, then the screen closed. */
    private void startOnce() {
        // Runs the whole lifecycle so the first start's save completes, then clears events so
        // tests see only what follows.
        SystemHelper.launch().pause().stop().destroy();
        SystemHelper.settle();
        events.clear();
    }

    private void write(String text) throws Exception {
        // MODE_PRIVATE replaces any existing content of the file.
        try (FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void serve(HttpServer server, String path, String body) {
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // A fixed length is sent so the client reads exactly the body.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    /** The track files with each shipped .m3u replaced by the files it lists. */
    private List<String> expectedUris() throws Exception {
        List<String> uris = new ArrayList<>();
        for (String file : app.getResources().getStringArray(R.array.Audio539063_track_files)) {
            // The extension check ignores case, so a name ending in .M3U is expanded too.
            if (!file.toLowerCase().endsWith(".m3u")) {
                uris.add(file);
                continue;
            }
            // Each .m3u is read from the shipped playlist's assets folder; blank lines and # lines
            // are skipped, and the rest are kept trimmed, in file order.
            try (InputStream in = app.getAssets().open("Audio539063/playlist_980340_850642_539063/" + file)) {
                Scanner lines = new Scanner(in, "UTF-8");
                while (lines.hasNextLine()) {
                    String line = lines.nextLine().trim();
                    if (!line.isEmpty() && !line.startsWith("#")) {
                        uris.add(line);
                    }
                }
            }
        }
        return uris;
    }

    private static List<String> uris(Playlist playlist) {
        List<String> uris = new ArrayList<>();
        // Collects the items' URIs in playlist order, which the assertions compare exactly.
        for (AudioItem item : playlist.items) {
            uris.add(item.uri);
        }
        return uris;
    }
}
