/*
 * Exercises the audio download cache under Robolectric against an HttpServer bound to a free
 * loopback port. The server offers four paths: a 40000-byte MP3, a 400000-byte MP3 sent slowly, a
 * 404 and an HTML body. Each test either points row 0 of the launched screen at one path and
 * drives the cache through that row's long-press menu groups, or delivers AudioCacheService
 * intents directly, calling SystemHelper.settle between steps so queued work finishes. Assertions
 * then read the file on disk, the service's item status and map, the saved cache files and
 * FileDownloader error broadcasts. setUp must run before each test to reset the static
 * ConnectivityChecker.context and start a fresh server, which tearDown stops.
 */
package com.calsavia.simi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * The download cache as the screen's row menu and the cache service's intents drive it, against
 * an in-process HTTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Prefix of the cache service's actions; appending DOWNLOAD, DELETE, SAVE_CACHE or LOAD_CACHE
     * gives the full action string.
     */
    private static final String ACTION = "com.calsavia.simi.AudioCache.action.";
    /**
     * Prefix of the intent extras read and written here: FROM_URI, TO_PATH, FILENAME and
     * ERROR_MESSAGE.
     */
    private static final String EXTRA = "com.calsavia.simi.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws IOException {
        SystemHelper.boot();
        // The field is static, so a test that set it to the application would otherwise pass that
        // value to the next one; only the tests that deliver cache intents without the screen set
        // it again.
        ConnectivityChecker.context = null;
        // Reports external storage as mounted to the code under test in every test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system choose a free port, and backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", x -> answer(x, 200, "audio/mpeg", 40000, 0));
        // At 50 ms per 4096-byte chunk the 400000 bytes take 98 writes, about 4.9 seconds, which
        // leaves time to cancel mid-transfer.
        server.createContext("/slow.mp3", x -> answer(x, 200, "audio/mpeg", 400000, 50));
        server.createContext("/missing.mp3", x -> answer(x, 404, "text/plain", 10, 0));
        server.createContext("/page.mp3", x -> answer(x, 200, "text/html", 100, 0));
        server.start();
        // The port is read back from the bound address, so base is valid only for this server
        // instance.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Sends size bytes in 4 KB chunks, pausing delayMs between chunks. */
    private static void answer(HttpExchange x, int code, String type, int size, int delayMs) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        // Passing size as the length sends a fixed Content-Length; the 404 and HTML paths still
        // send their full bodies.
        x.sendResponseHeaders(code, size);
        try (OutputStream out = x.getResponseBody()) {
            // For 40000 bytes the loop writes nine 4096-byte chunks and then one of 3136 bytes;
            // every byte is zero, since only the length is checked.
            for (int sent = 0; sent < size; sent += 4096) {
                out.write(new byte[Math.min(4096, size - sent)]);
                out.flush();
                // With delayMs 0 this returns at once, so the fast paths are sent without pauses.
                Thread.sleep(delayMs);
            }
        } catch (IOException | InterruptedException e) {
            // the client hung up (cancel)
        }
    }

    /** The screen with row 0 pointing at path on the test server. */
    private Audio539063 screen(ActivityController<Audio539063> controller, String path) {
        Audio539063 screen = controller.get();
        // Rewrites the URI of the adapter's first playlist item in place, so menu actions on row 0
        // reach the test server instead of the shipped track.
        RecyclerView list = screen.findViewById(R.id.recycler);
        ((PlaylistAdapter) list.getAdapter()).playlist.getItem(0).uri = base + path;
        return screen;
    }

    private static List<Integer> groups(Menu menu) {
        // Records the group id of every item in menu order; the tests check which groups the row
        // menu offers rather than item titles.
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    private static AudioCacheService cache() {
        // Looked up at each use rather than kept in a field, so each assertion reads the instance
        // SystemHelper resolves at that moment.
        return SystemHelper.service(AudioCacheService.class);
    }

    private Intent cacheIntent(String action, String path) {
        // For example, cacheIntent("DOWNLOAD", "/song.mp3") gives the action
        // com.calsavia.simi.AudioCache.action.DOWNLOAD, with FROM_URI set to base plus /song.mp3,
        // addressed explicitly to AudioCacheService.
        return new Intent(ACTION + action, null, app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", base + path);
    }

    private List<Intent> errors() {
        // The returned list fills as ERROR broadcasts arrive, so callers read it after settling.
        List<Intent> errors = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.calsavia.simi.FileDownloader.broadcast.ERROR");
        // An intent filter matches only if it lists every category the intent carries, so the
        // default category is added to accept broadcasts sent with it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent);
            }
        }, filter);
        return errors;
    }

    @Test
    public void downloadLandsInTheCacheAndIsSaved() throws Exception {
        ActivityController<Audio539063> controller = SystemHelper.launch();
        Audio539063 screen = screen(controller, "/song.mp3");
        // Before any download the row offers groups 11 and 12 but not 13 or 19.
        List<Integer> offered = groups(SystemHelper.longPress(screen, 0));
        assertTrue(offered.contains(11) && offered.contains(12) && !offered.contains(13) && !offered.contains(19));

        // choose returns true when the screen handled the group; group 12 queues the download of
        // row 0's URI.
        assertTrue(SystemHelper.choose(screen, 12));
        SystemHelper.settle();

        String uri = base + "/song.mp3";
        File file = new File(cache().getFilePath(uri));
        // The downloaded file must sit directly in the cache map's directory.
        assertEquals(cache().cacheMap.getDirectory(), file.getParent());
        // 40000 is the exact length the /song.mp3 handler sends.
        assertEquals(40000, file.length());
        assertTrue(cache().isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, cache().getItem(uri).status);
        // Reads the map back from audio_cache.dat in the app's files directory, which shows it was
        // written to disk and not only updated in memory.
        AudioCacheMap saved = AudioCacheLoader.read(app.getFileStreamPath("audio_cache.dat"));
        assertTrue(saved.isCached(uri));
        // Once the file is cached, the row offers group 19 and no longer offers group 12.
        offered = groups(SystemHelper.longPress(screen, 0));
        assertTrue(offered.contains(19) && !offered.contains(12));
        // The sync task of the next start keeps the entry, since its file is there.
        controller.stop().start();
        // Lets the restarted screen's sync work run before the test checks that the entry
        // survived.
        SystemHelper.settle();
        assertTrue(cache().isCached(uri));
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFile() {
        Audio539063 screen = screen(SystemHelper.launch(), "/song.mp3");
        // Group 11 both downloads and starts playback.
        assertTrue(SystemHelper.choose(screen, 11));
        SystemHelper.settle();

        AudioService audio = SystemHelper.service(AudioService.class);
        assertEquals(AudioService.State.Playing, audio.getState());
        MediaPlayer player = ReflectionHelpers.getField(audio, "player");
        // The player's data source must be the cached file's path, not the HTTP URL.
        assertEquals(DataSource.toDataSource(cache().getFilePath(base + "/song.mp3")), shadowOf(player).getDataSource());
    }

    @Test
    public void cancelDuringASlowDownloadRemovesThePartialFile() throws Exception {
        Audio539063 screen = screen(SystemHelper.launch(), "/slow.mp3");
        assertTrue(SystemHelper.choose(screen, 12));
        // Takes the queued download intent so the test can run it itself and read its TO_PATH
        // extra.
        Intent download = shadowOf(app).getNextStartedService();
        SystemHelper.deliver(download);
        File file = new File(download.getStringExtra(EXTRA + "TO_PATH"));
        // Waits until the first bytes land, so the cancel below hits a download in progress rather
        // than one not yet started or already done.
        while (file.length() == 0) {
            Thread.sleep(20);
        }
        // Runs the main looper's queued tasks so the item status reflects the running download
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        String uri = base + "/slow.mp3";
        assertEquals(CacheItem.Status.DOWNLOADING, cache().getItem(uri).status);
        // While the download runs, group 12 is not offered, so the menu cannot queue a second
        // download of the same URI.
        assertFalse(groups(SystemHelper.longPress(screen, 0)).contains(12));

        // Group 13 cancels; afterwards the status is CANCELLED and the partial file is gone.
        assertTrue(SystemHelper.choose(screen, 13));
        SystemHelper.settle();

        assertEquals(CacheItem.Status.CANCELLED, cache().getItem(uri).status);
        assertFalse(file.exists());
        assertFalse(cache().isCached(uri));
    }

    @Test
    public void deleteRemovesTheFile() {
        Audio539063 screen = screen(SystemHelper.launch(), "/song.mp3");
        assertTrue(SystemHelper.choose(screen, 12));
        SystemHelper.settle();
        String uri = base + "/song.mp3";
        File file = new File(cache().getFilePath(uri));
        assertTrue(file.exists());

        // Group 19 removes both the file and the cached flag.
        assertTrue(SystemHelper.choose(screen, 19));
        SystemHelper.settle();

        assertFalse(file.exists());
        assertFalse(cache().isCached(uri));
    }

    @Test
    public void restartFromZeroPlaysFromTheStart() {
        Audio539063 screen = screen(SystemHelper.launch(), "/song.mp3");
        // Caches the song first so the later steps play the local file.
        assertTrue(SystemHelper.choose(screen, 12));
        SystemHelper.settle();
        assertTrue(SystemHelper.choose(screen, 14));
        SystemHelper.settle();
        AudioService audio = SystemHelper.service(AudioService.class);
        // Moves playback to 600 ms so the stored progress has a nonzero value to reset.
        audio.seekTo(600);
        // After group 16 the item's stored progress is at least 600, the position just set.
        assertTrue(SystemHelper.choose(screen, 16));
        SystemHelper.settle();
        String uri = base + "/song.mp3";
        assertTrue(cache().getItem(uri).progress >= 600);

        // Group 18 resets the stored progress; choosing 14 again starts playback, and a position
        // under 100 ms shows it began at the start rather than resuming at 600.
        assertTrue(SystemHelper.choose(screen, 18));
        SystemHelper.settle();
        assertTrue(SystemHelper.choose(screen, 14));
        SystemHelper.settle();

        assertEquals(0, cache().getItem(uri).progress);
        assertEquals(AudioService.State.Playing, audio.getState());
        assertTrue(audio.getCurrentPosition() < 100);
    }

    @Test
    public void withoutConnectivityNothingIsQueued() {
        Audio539063 screen = screen(SystemHelper.launch(), "/song.mp3");
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see no connection.
        shadowOf(manager).setActiveNetworkInfo(null);

        // The menu still reports the choice as handled even though nothing is queued.
        assertTrue(SystemHelper.choose(screen, 12));

        // No service intent was started and no cache item was created for the URI.
        assertNull(shadowOf(app).peekNextStartedService());
        assertFalse(cache().hasItem(base + "/song.mp3"));
        // No download started, so no download is counted and no notification stays.
        assertNull(shadowOf(cache()).getLastForegroundNotification());
    }

    @Test
    public void activityCacheFileIsMergedOnceAndDeleted() throws Exception {
        // Builds a cache map under the activity-specific file name, to be merged by the next
        // launch.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setCached("http://old/a.mp3", true);
        old.setFileName("http://old/a.mp3", "a.mp3");
        AudioCacheSaver.write(app.getFileStreamPath("Audio539063_cache.dat"), old);

        ActivityController<Audio539063> controller = SystemHelper.launch();

        // After launch the service uses audio_cache.dat, holds the old entry and has deleted the
        // old file.
        assertEquals("audio_cache.dat", cache().currentFilename);
        assertTrue(cache().isCached("http://old/a.mp3"));
        assertFalse(app.getFileStreamPath("Audio539063_cache.dat").exists());
        // SAVE_CACHE without a FILENAME extra writes to the current file, audio_cache.dat, as the
        // read below confirms.
        SystemHelper.deliver(new Intent(ACTION + "SAVE_CACHE", null, app, AudioCacheService.class));
        SystemHelper.settle();
        assertTrue(AudioCacheLoader.read(app.getFileStreamPath("audio_cache.dat")).isCached("http://old/a.mp3"));

        // After a restart, no started-service intent may name the old file again, so the merge
        // runs only once.
        controller.stop().start();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        // getNextStartedService removes each intent it returns, so the loop ends once the queue is
        // empty.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            assertFalse("Audio539063_cache.dat".equals(started.getStringExtra(EXTRA + "FILENAME")));
        }
    }

    @Test
    public void serviceIntentsWorkWithoutBinding() throws Exception {
        // AndromoActivity.onCreate normally gives ConnectivityChecker its context.
        ConnectivityChecker.context = app;
        String uri = base + "/song.mp3";

        // The download runs with no screen launched, driven only through the service intent.
        SystemHelper.deliver(cacheIntent("DOWNLOAD", "/song.mp3"));
        SystemHelper.settle();
        File file = new File(cache().getFilePath(uri));
        assertTrue(file.exists() && cache().isCached(uri));

        // Saves under the explicit name x.dat while the entry is still cached.
        SystemHelper.deliver(new Intent(ACTION + "SAVE_CACHE", null, app, AudioCacheService.class).putExtra(EXTRA + "FILENAME", "x.dat"));
        SystemHelper.settle();
        assertTrue(AudioCacheLoader.read(app.getFileStreamPath("x.dat")).isCached(uri));

        // The delete removes the file and the flag from the service's map, but x.dat keeps the
        // earlier copy.
        SystemHelper.deliver(cacheIntent("DELETE", "/song.mp3"));
        SystemHelper.settle();
        assertFalse(file.exists() || cache().isCached(uri));

        SystemHelper.deliver(new Intent(ACTION + "LOAD_CACHE", null, app, AudioCacheService.class).putExtra(EXTRA + "FILENAME", "x.dat"));
        SystemHelper.settle();
        // getCacheMap for x.dat still reports the URI as cached, since x.dat was written before
        // the delete.
        assertTrue(AudioCacheService.getCacheMap("x.dat").isCached(uri));
    }

    @Test
    public void notFoundAndRefusedTypeAreErrors() {
        ConnectivityChecker.context = app;
        List<Intent> errors = errors();

        // Both downloads are queued before settling, so the errors arrive in queue order: the 404
        // first, then the refused text/html type.
        SystemHelper.deliver(cacheIntent("DOWNLOAD", "/missing.mp3"));
        SystemHelper.deliver(cacheIntent("DOWNLOAD", "/page.mp3"));
        SystemHelper.settle();

        assertEquals(2, errors.size());
        assertTrue(errors.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        assertTrue(errors.get(1).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        for (String path : new String[] {"/missing.mp3", "/page.mp3"}) {
            // Both failed items end in ERROR and leave no file behind.
            assertEquals(CacheItem.Status.ERROR, cache().getItem(base + path).status);
            assertFalse(new File(cache().getFilePath(base + path)).exists());
        }
    }
}
