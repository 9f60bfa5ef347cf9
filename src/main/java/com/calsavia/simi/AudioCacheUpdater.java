/*
 * Records a finished download. For the SET_DOWNLOADED action only, it finds the right cache map,
 * stores the file name, marks the key as cached and downloaded, and rewrites the cache file. The
 * map registered in AudioCacheService is preferred, so the change is seen in memory at once;
 * otherwise the file is read or a new map is started. Any other action returns without a
 * broadcast.
 */
package com.calsavia.simi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED records KEY as cached at PATH in the cache file AUDIO_CACHE_FILENAME (the map
 * registered under that name, else the file itself) and saves the file. It broadcasts SAVED or
 * ERROR carrying all the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT). Started as a
 * foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final int NOTIFICATION_ID = 1002;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.calsavia.simi.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }

        String cacheFilename = intent.getStringExtra("com.calsavia.simi.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.calsavia.simi.extra.KEY");
        String path = intent.getStringExtra("com.calsavia.simi.extra.PATH");
        String result = "ERROR";

        try {
            File file = getFileStreamPath(cacheFilename);
            AudioCacheMap map = AudioCacheService.getCacheMap(cacheFilename);

            if (map == null) {
                // A missing file starts a fresh map; an unreadable one throws, and the request
                // ends as ERROR without anything being written.
                map = file.exists() ? AudioCacheLoader.read(file) : new AudioCacheMap(null);
            }

            // All cache files share one directory, so the entry keeps only the file name.
            map.setFileName(key, new File(path).getName());
            map.setCached(key, true);
            // setStatus comes last, so a status listener already sees the file name and the cached
            // flag.
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.write(file, map);
            result = "SAVED";
        }
        catch (IOException e) {
        }

        Intent broadcast = new Intent("com.calsavia.simi.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies every extra of the request, AUDIO_CACHE_FILENAME included, so the
        // broadcast carries all the request's extras.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
