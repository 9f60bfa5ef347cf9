/*
 * Background writer for cache maps. onStartCommand first puts the service in the foreground with a
 * notification, and then onHandleIntent looks up the map registered in AudioCacheService under the
 * requested name and writes it with AudioCacheMap.save. Each request ends in a local broadcast, so
 * whoever started it learns whether the file was written. AudioCacheUpdater reuses the static
 * startForeground and write helpers.
 */
package com.calsavia.simi;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheMap) to that file in the
 * app's files directory and broadcasts SAVED or ERROR with FILENAME. Started as a foreground
 * service.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * This differs from AudioCacheUpdater's 1002, so the two services' foreground notifications
     * stay separate when both run at once.
     */
    private static final int NOTIFICATION_ID = 1001;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Every startForegroundService must be answered by startForeground. The channel "audio_cache"
     * is created by AudioCacheService, which starts these services.
     */
    static void startForeground(Service service, int id) {
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .build();
        service.startForeground(id, notification);
    }

    static void write(File file, AudioCacheMap map) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));

        try {
            map.save(out);
        }
        finally {
            // close flushes the buffered stream, so without it the file could hold only part of
            // the map; it also runs when save throws.
            out.close();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on every start, before super queues the intent for onHandleIntent.
        startForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.calsavia.simi.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";

        // A name with no registered map is reported as ERROR without opening the file, so an
        // existing file is never overwritten.
        if (map != null) {
            try {
                write(getFileStreamPath(filename), map);
                result = "SAVED";
            }
            catch (IOException e) {
            }
        }

        Intent broadcast = new Intent("com.calsavia.simi.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.calsavia.simi.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
