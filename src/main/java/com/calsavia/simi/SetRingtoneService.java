/*
 * Runs on the IntentService worker thread, one request at a time. onHandleIntent reads the item,
 * the playlist folder and the sound type from the extras, and setSound copies the audio and
 * registers it; the outcome becomes the action of a local broadcast. open picks the source stream
 * from an asset, a cached file or the network, and copy writes it to the target file and closes
 * both streams. After the target file is named, any IO or runtime failure deletes that file and
 * reports ERROR.
 */
package com.calsavia.simi;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms directory, adds the copy to
 * MediaStore and makes it the default sound of that type (RINGTONE_TYPE is a RingtoneManager
 * TYPE_* value). Answers with a RINGTONE_SET or ERROR local broadcast.
 */
public class SetRingtoneService extends IntentService {
    private static final String EXTRA_AUDIO_ITEM = "com.calsavia.simi.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.calsavia.simi.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.calsavia.simi.SetRingtoneService.RINGTONE_TYPE";
    private static final String ACTION_RINGTONE_SET = "com.calsavia.simi.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_ERROR = "com.calsavia.simi.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Without this extra the type defaults to TYPE_RINGTONE, so an intent carrying only an
        // item sets the phone ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent broadcast = new Intent(setSound(item, folder, type) ? ACTION_RINGTONE_SET : ACTION_ERROR);
        // The broadcast carries no extras, so receivers tell success from failure by its action
        // alone.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private boolean setSound(AudioItem item, String folder, int type) {
        // TYPE_NOTIFICATION maps to Notifications and TYPE_ALARM to Alarms; any other value,
        // including TYPE_ALL, maps to Ringtones.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // The result of mkdirs is ignored. If the directory still does not exist, opening the
        // output file throws and the error path runs.
        dir.mkdirs();
        // The file name is the URI's last path segment, so ".../shows/ep12.mp3" gives ep12.mp3. An
        // existing file with that name is overwritten.
        String fileName = Uri.parse(item.uri).getLastPathSegment();
        File file = new File(dir, fileName);
        try {
            copy(open(item, folder), file);
            String mimeType = URLConnection.guessContentTypeFromName(fileName);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            // A missing or empty title falls back to the file name.
            values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : fileName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            // Each flag is set by comparing with the same type value, so at most one of the three
            // is true.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // On a null insert result the copied file stays on disk and the default sound is left
            // unchanged.
            if (uri == null) {
                return false;
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            return true;
        } catch (IOException | RuntimeException e) {
            // Deleting the file removes a partly written copy, or one that was copied but not
            // registered.
            file.delete();
            return false;
        }
    }

    /**
     * The asset under the playlist folder, else the downloaded copy in the cache, else the URL.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        // Assets are opened relative to the playlist folder; for example, folder "shows" and uri
        // "a.mp3" open shows/a.mp3.
        if (item.isAsset()) {
            return getAssets().open(folder + "/" + item.uri);
        }
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
        // A null cache map counts as nothing cached, and the item is then read from the network.
        if (cacheMap != null && cacheMap.isCached(item.uri)) {
            return new FileInputStream(cacheMap.getFilePath(item.uri));
        }
        // A URL that is not HTTP fails this cast with a ClassCastException, which setSound handles
        // like any other failure.
        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        return connection.getInputStream();
    }

    private static void copy(InputStream in, File file) throws IOException {
        // Try-with-resources closes the output file and the source stream, even when a read or
        // write throws. The source is also closed if the output file cannot be opened.
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
    }
}
