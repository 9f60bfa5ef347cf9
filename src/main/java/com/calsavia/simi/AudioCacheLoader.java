/*
 * Background service that turns a cache file into an in-memory AudioCacheMap. onHandleIntent
 * resolves the name in the files directory, read parses the file with AudioCacheMap.load, and a
 * parsed map is registered in AudioCacheService before the outcome is broadcast locally. Requests
 * run one at a time on the IntentService worker thread.
 */
package com.calsavia.simi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files directory, stores the map with
 * AudioCacheService.putCacheMap under that name and broadcasts LOADED, FILE_NOT_FOUND or ERROR
 * with FILENAME and MERGE_AND_DELETE echoed.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    static AudioCacheMap read(File file) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));

        try {
            return AudioCacheMap.load(in);
        }
        catch (IllegalArgumentException e) {
            // An unknown status name
            throw new IOException(e);
        }
        finally {
            // Closing in finally releases the file whether load succeeds, rejects the version, or
            // runs out of data early.
            in.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.calsavia.simi.extra.FILENAME");
        String result;
        File file = getFileStreamPath(filename);

        // A missing file gets its own FILE_NOT_FOUND result; ERROR covers only files that exist
        // but cannot be read or parsed.
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        }
        else {
            try {
                // The map is registered before the broadcast is sent, so a receiver of LOADED can
                // fetch it at once.
                AudioCacheService.putCacheMap(filename, read(file));
                result = "LOADED";
            }
            catch (IOException e) {
                result = "ERROR";
            }
        }

        Intent broadcast = new Intent("com.calsavia.simi.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.calsavia.simi.extra.FILENAME", filename);
        // MERGE_AND_DELETE is not acted on here; it is only echoed back, and an absent extra is
        // sent as false.
        broadcast.putExtra("com.calsavia.simi.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.calsavia.simi.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
