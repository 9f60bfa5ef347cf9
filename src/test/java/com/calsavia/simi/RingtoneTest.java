/*
 * Drives row 0's context menu under Robolectric to check that ringtone (group 1), notification
 * (group 2) and alarm (group 3) each copy the audio into the matching public directory, insert one
 * MediaStore row and make it the system default, and that group 4 shares a text. setUp boots
 * SystemHelper, mounts storage, grants storage and WRITE_SETTINGS, and removes the MediaStore
 * provider so the resolver only records inserts. It also serves /bell.wav from a local HTTP
 * server, launches the screen and collects the service's local broadcasts into answers. Each test
 * picks a group through select, which also settles all started work, then checks the result with
 * assertSet or assertNothingSet. Some tests first withdraw a permission or change row 0 to reach
 * the request or refusal paths.
 */
package com.calsavia.simi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Setting row 0 (Morning, morning.wav in the assets) as a system sound, and sharing, through the real screen. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Granted in setUp so the copy can go ahead; storagePermissionRequestedThenGranted denies it
     * to reach the runtime request.
     */
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    /**
     * Body served for /bell.wav; notificationFromTheRemoteUrl expects the copied file to hold
     * exactly these bytes.
     */
    private static final byte[] REMOTE = "remote bytes".getBytes();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Short action names of the service's local broadcasts in arrival order; assertSet expects
     * exactly one RINGTONE_SET, so an extra ERROR or a duplicate fails it.
     */
    private final List<String> answers = new ArrayList<>();
    private HttpServer server;
    private String base;
    private Audio539063 screen;

    @Before
    public void setUp() throws IOException {
        // Must come before the launch so that the services the screen binds exist and earlier
        // tests' receivers and cache maps are gone.
        SystemHelper.boot();
        // Mounted storage, the storage permission and WRITE_SETTINGS together are the conditions
        // for a successful set; single tests undo one of them.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(STORAGE);
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // Robolectric's MediaStore (FakeMediaProvider) is a scoped-storage one that refuses DATA; this
        // app targets 28, whose legacy MediaStore takes it. Without a provider the resolver records inserts.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
        // Port 0 lets the system pick a free port; only /bell.wav has a handler, so any other path
        // gets a 404.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/bell.wav", x -> {
            // The length is sent up front, so the client reads exactly REMOTE.length bytes.
            x.sendResponseHeaders(200, REMOTE.length);
            try (OutputStream out = x.getResponseBody()) {
                out.write(REMOTE);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        screen = SystemHelper.launch().get();
        // Registered after boot cleared LocalBroadcastManager's instance, so the receiver sits on
        // the instance that getInstance builds now.
        IntentFilter filter = new IntentFilter("com.calsavia.simi.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.calsavia.simi.SetRingtoneService.ERROR");
        // An IntentFilter matches only when every category of the intent is in the filter, so
        // DEFAULT lets intents carrying that category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The greedy .* runs to the last dot, so
                // com.calsavia.simi.SetRingtoneService.RINGTONE_SET becomes RINGTONE_SET.
                answers.add(intent.getAction().replaceFirst(".*\\.", ""));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // A delay of 0 frees the port at once; setUp makes a new server for each test.
        server.stop(0);
    }

    /** The switch that the system's "modify system settings" screen flips. */
    private void writeSettings(int mode) {
        // MODE_ALLOWED lets a set go ahead; MODE_ERRORED makes the screen show its confirm dialog
        // first.
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    private AudioItem row0() {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Returns the live item, so assigning uri or type on it changes what the next menu action
        // uses.
        return ((PlaylistAdapter) list.getAdapter()).playlist.getItem(0);
    }

    /** Picks the given group in row 0's context menu; false when the menu does not offer it. */
    private boolean select(int group) {
        // settle runs what the menu action started (service intents, async tasks), so results are
        // in place when select returns.
        boolean offered = SystemHelper.choose(screen, group);
        SystemHelper.settle();
        return offered;
    }

    private byte[] morning() throws IOException {
        // The asset that row 0 plays, compared byte for byte with the copy in the public
        // directory.
        try (InputStream in = app.getAssets().open("Audio539063/playlist_980340_850642_539063/morning.wav")) {
            return in.readAllBytes();
        }
    }

    /** The copy in the public directory holds content, and the default of type is its MediaStore entry. */
    private void assertSet(int type, String directory, String fileName, byte[] content, String flag) throws IOException {
        File copy = new File(Environment.getExternalStoragePublicDirectory(directory), fileName);
        assertArrayEquals(content, Files.readAllBytes(copy.toPath()));
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(app.getContentResolver()).getInsertStatements();
        // Exactly one insert: a second set or a retry in the same test fails here.
        assertEquals(1, inserts.size());
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, inserts.get(0).getUri());
        ContentValues values = inserts.get(0).getContentValues();
        assertEquals(copy.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("Morning", values.getAsString(MediaStore.MediaColumns.TITLE));
        assertEquals(false, values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_MUSIC));
        // Only the column named by flag must be true and the other two false; the column name is
        // the failure message.
        for (String column : new String[]{"is_ringtone", "is_notification", "is_alarm"}) {
            assertEquals(column, column.equals(flag), values.getAsBoolean(column));
        }
        // The test expects the first recorded insert to come back as row 1, so the default for
        // type is EXTERNAL_CONTENT_URI followed by /1.
        assertEquals(Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1"),
                RingtoneManager.getActualDefaultRingtoneUri(app, type));
        assertEquals(Collections.singletonList("RINGTONE_SET"), answers);
    }

    private void assertNothingSet() {
        // Only the notification default is checked; the other types rely on no insert having been
        // recorded.
        assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast().toString();
    }

    @Test
    public void ringtoneFromTheAsset() throws IOException {
        // Group 1 is the ringtone; the copy keeps the asset's file name.
        assertTrue(select(1));
        assertSet(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "morning.wav",
                morning(), "is_ringtone");
    }

    @Test
    public void notificationFromTheRemoteUrl() throws IOException {
        // The copy is expected under the URL's last path segment, bell.wav.
        row0().uri = base + "/bell.wav";
        assertTrue(select(2));
        assertSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "bell.wav", REMOTE, "is_notification");
    }

    @Test
    public void alarmFromTheCachedFileNotTheServer() throws IOException {
        String uri = base + "/gone.wav"; // the server answers 404 for it
        row0().uri = uri;
        // The map points the URL at a local file named gone_1.wav, yet the copy is expected as
        // gone.wav with the cached bytes, so the service must read the cache rather than fetch a
        // path that answers 404.
        AudioCacheMap map = new AudioCacheMap(null);
        map.setCached(uri, true);
        map.setFileName(uri, "gone_1.wav");
        File cached = new File(map.getFilePath(uri));
        cached.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(cached)) {
            out.write("cached bytes".getBytes());
        }
        // Stored under the name the cache service loads, after boot cleared cacheMaps, so the
        // lookup finds this map.
        AudioCacheService.putCacheMap("audio_cache.dat", map);
        assertTrue(select(3));
        assertSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "gone.wav", "cached bytes".getBytes(), "is_alarm");
    }

    /** Without WRITE_SETTINGS the confirm dialog's OK opens the settings screen for this package. */
    private ShadowActivity.IntentForResult confirmWriteSettings() {
        writeSettings(AppOpsManager.MODE_ERRORED);
        assertTrue(select(2));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // OK is clicked and settled so that the screen's startActivityForResult call is recorded.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SystemHelper.settle();
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", started.intent.getAction());
        assertEquals(Uri.parse("package:com.calsavia.simi"), started.intent.getData());
        // 50 is the request code the screen must get back in onActivityResult to resume the
        // pending request.
        assertEquals(50, started.requestCode);
        // Nothing may be set while the user is still on the settings screen.
        assertNothingSet();
        return started;
    }

    @Test
    public void writeSettingsGrantedInTheSettingsScreen() throws IOException {
        ShadowActivity.IntentForResult started = confirmWriteSettings();
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // The result code is 0 both here and in the refusal test; only the app op differs, so the
        // outcome depends on the screen checking the permission again.
        shadowOf(screen).receiveResult(started.intent, 0, null);
        SystemHelper.settle();
        assertSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "morning.wav",
                morning(), "is_notification");
    }

    @Test
    public void writeSettingsRefusedDropsTheRequest() {
        ShadowActivity.IntentForResult started = confirmWriteSettings();
        // The op is still MODE_ERRORED, so the screen must drop the request.
        shadowOf(screen).receiveResult(started.intent, 0, null);
        SystemHelper.settle();
        assertNothingSet();
        // A later grant finds nothing pending
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // Delivering the same result again after a grant must still set nothing, which shows the
        // refusal discarded the pending request.
        shadowOf(screen).receiveResult(started.intent, 0, null);
        SystemHelper.settle();
        assertNothingSet();
    }

    @Test
    public void storagePermissionRequestedThenGranted() throws IOException {
        // With storage denied, the alarm choice asks for the permission at runtime instead of
        // copying.
        shadowOf(app).denyPermissions(STORAGE);
        assertTrue(select(3));
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // The request code equals the alarm group chosen, and answering with code 3 later sets the
        // alarm.
        assertEquals(3, request.requestCode);
        assertArrayEquals(new String[]{STORAGE}, request.requestedPermissions);
        assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().isEmpty());
        shadowOf(app).grantPermissions(STORAGE);
        // The grant is made on the shadow first so the later write is allowed; 0 is
        // PackageManager.PERMISSION_GRANTED.
        screen.onRequestPermissionsResult(3, request.requestedPermissions, new int[]{0});
        SystemHelper.settle();
        assertSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "morning.wav",
                morning(), "is_alarm");
    }

    @Test
    public void liveStreamIsRefused() {
        row0().type = AudioItem.Type.LIVE_STREAM;
        assertTrue(select(1));
        // The refusal text is formatted with the name of the sound kind chosen, here the ringtone.
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.ringtone)), toast());
        assertNothingSet();
    }

    @Test
    public void withoutTelephonyNoRingtone() {
        // With no phone type the menu leaves out the ringtone item, so select returns false; a
        // hand-built item with group 1 still reaches onContextItemSelected, which must refuse with
        // a toast.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(select(1));
        RoboMenuItem ringtone = new RoboMenuItem(0);
        ringtone.setGroupId(1);
        assertTrue(screen.onContextItemSelected(ringtone));
        SystemHelper.settle();
        assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), toast());
        assertNothingSet();
    }

    @Test
    public void unmountedStorageIsRefused() {
        // Unmounted storage must stop the set before any copy or insert.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertTrue(select(2));
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.notification_sound)), toast());
        assertNothingSet();
    }

    private String sharedText() {
        // Takes the next started activity, so each call consumes one share intent.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareRowWithDetailsAndWebUrl() {
        AudioItem item = row0();
        item.uri = base + "/bell.wav";
        item.artist = "Ann";
        item.album = "Days";
        item.year = "2001";
        assertTrue(select(4));
        // Built as "Listening to " plus the title, then artist, album and year in brackets
        // separated by commas, then the item's URL.
        assertEquals("Listening to Morning (Ann, Days, 2001) " + base + "/bell.wav", sharedText());
    }

    @Test
    public void shareWhilePlayingUsesNowPlayingText() {
        row0().artist = "Ann";
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Clicking row 0 starts playback through AudioService; settle delivers the start intent.
        list.getLayoutManager().findViewByPosition(0).performClick();
        SystemHelper.settle();
        assertTrue(SystemHelper.service(AudioService.class).isPlaying());
        assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
        // Sharing from the options menu during playback gives only the title, though the artist
        // was set, unlike the row share.
        assertEquals("Listening to Morning", sharedText());
    }
}
