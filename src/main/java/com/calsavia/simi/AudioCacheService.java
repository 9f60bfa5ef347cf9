/*
 * Runs an Android service that keeps a map from audio URLs to locally downloaded files, and starts
 * downloads, loads, saves and deletes, reporting their outcomes through in-process broadcasts.
 * Callers reach it by binding or by start intents handled in onStartCommand. The work itself goes
 * to other services (FileDownloader, AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater), whose
 * reply broadcasts come back to four inner receivers registered in onCreate. The receivers match
 * those replies against the bookkeeping fields (currentFilename, savingFilename, loadingFilename,
 * pendingLoadFilename, pendingUrls, activeDownloads) and update cacheMap, which is also shared
 * through a static registry keyed by cache file name. Changes mark the cache dirty through
 * timestamps, and a dirty cache is saved when the last active download ends or the service is
 * destroyed.
 */
package com.calsavia.simi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheApi {
    /**
     * Registry of cache maps keyed by cache file name, created on first put. It is static, so
     * every instance shares it. It is a ConcurrentHashMap, which rejects null values, so
     * putCacheMap turns a null map into a removal of that name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Publishes cacheMap under filename, or removes the entry when cacheMap is null. A null or
     * empty filename leaves the registry unchanged.
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }

            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                }
                else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty filename, before the first put, or when nothing is
     * registered under that name. switchCache treats null as meaning no map exists for the file
     * yet.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap cacheMap = null;

        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                cacheMap = cacheMaps.get(filename);
            }
        }

        return cacheMap;
    }

    /**
     * Extra listener told about each status change, after the in-app broadcast; it is called only
     * when non-null.
     */
    private CacheApi.StatusListener callback;

    /**
     * Time of the last recorded change to the cache, set by status changes and by accepted loads;
     * isDirty compares it with lastSaveTime.
     */
    private long lastAccessTime;
    /**
     * Time the saver confirmed a save, set when the SAVED reply arrives rather than when the save
     * starts.
     */
    private long lastSaveTime;
    /**
     * Number of downloads started by downloadWithOptions whose result is still outstanding. It is
     * clamped at zero whenever it drops, and reaching zero triggers a save-if-dirty and leaves the
     * foreground state.
     */
    private int activeDownloads;

    /**
     * Starts a save of the live map to currentFilename only when isDirty holds, so repeated calls
     * with no changes in between do not start the saver.
     */
    private void saveIfChanged() {
        if (isDirty()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Name of the cache file the live cacheMap belongs to. switchCache updates it, and
     * downloadWithOptions stamps it on each download request so replies can be matched against it.
     */
    String currentFilename = "";
    /**
     * File whose save is in flight, or empty. startSaver sets it, and each saver reply that names
     * it clears it.
     */
    private String savingFilename;
    /**
     * File whose load is in flight, or empty. loadCache sets it, and the loader replies that name
     * it clear it.
     */
    private String loadingFilename;
    /**
     * Load requested while the same file was being saved. The saver receiver starts it once that
     * save finishes, is cancelled or fails.
     */
    private String pendingLoadFilename = "";
    /**
     * URLs with a download in progress for this service. The set is created on first add and set
     * back to null when it empties, which is why isPending checks for null.
     */
    private Set<String> pendingUrls;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Builds the download notification once and reuses it, so progress updates only change its
     * text and progress bar. Its channel id matches the channel created in onCreate on Android O
     * and later. setOnlyAlertOnce keeps repeated progress updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            Context applicationContext = getApplicationContext();
            notificationBuilder = new NotificationCompat.Builder(applicationContext, "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Marks a URL as downloading. The set is created lazily and ignores duplicates, so adding the
     * same URL twice keeps one entry.
     */
    private void addPending(String fromUri) {
        if (pendingUrls == null) {
            pendingUrls = new android.support.v4.util.ArraySet<String>();
        }

        pendingUrls.add(fromUri);
    }

    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Handles replies from AudioCacheLoader. A plain load is accepted only for the current file. A
     * load flagged MERGE_AND_DELETE instead folds another cache file into the current one and then
     * disposes of that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;
            boolean handled = false;
            boolean deleteSource = false;

            if ("com.calsavia.simi.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra("com.calsavia.simi.extra.FILENAME");

                if (filename != null && filename.length() > 0) {
                    // With MERGE_AND_DELETE the loaded file is a second source to absorb, not a
                    // replacement for the current cache.
                    deleteSource = intent.getBooleanExtra("com.calsavia.simi.extra.MERGE_AND_DELETE", false);

                    if (deleteSource) {
                        // Merge the loaded cache into the current one and delete its file

                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            // The loaded map is looked up in the registry under its own filename.
                            // If it is missing, nothing happens and no LOADED broadcast is sent.
                            AudioCacheMap newCacheMap = AudioCacheService.getCacheMap(filename);

                            if (newCacheMap != null) {
                                // The loaded map becomes the live one, so it must carry this
                                // service's listeners for status broadcasts and dirty tracking to
                                // keep working.
                                newCacheMap.mapListener = mapListener;
                                newCacheMap.statusListener = statusListener;

                                // Entries of the current map are merged into the loaded one. That
                                // map then replaces cacheMap and is registered under
                                // currentFilename, so later saves of the current file use the
                                // merged result.
                                if (newCacheMap != cacheMap && cacheMap != null) {
                                    newCacheMap.mergeFrom(cacheMap);
                                }

                                cacheMap = newCacheMap;
                                AudioCacheService.putCacheMap(currentFilename, cacheMap);
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();

                                // The source file is deleted in the background. Its result
                                // callback is empty, so a failed delete produces no broadcast.
                                if (file.exists()) {
                                    FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteResultListener() {
                                        @Override
                                        public void onResult(boolean deleted) {
                                        }
                                    });
                                    deleter.execute(path);
                                }

                                // Flags the absorbed file in preferences so that wasNotFound
                                // reports it, then drops its registry entry, leaving the map
                                // reachable only as the current one.
                                markNotFound(AudioCacheService.this, filename);
                                handled = true;

                                if (cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }

                                // Counts the merge as a change, so isDirty holds and the merged
                                // cache is saved later.
                                AudioCacheService.this.lastAccessTime = System.currentTimeMillis();
                            }
                        }
                    }
                    else if (filename.equals(currentFilename)) {
                        // Takes over the map registered under this name and, with overwrite set,
                        // merges the in-memory entries into it.
                        switchCache(filename, true);

                        // Clears a deferred load of the same file, because this load already
                        // satisfies it.
                        if (filename.equals(AudioCacheService.this.pendingLoadFilename)) {
                            AudioCacheService.this.pendingLoadFilename = "";
                        }

                        handled = true;
                        AudioCacheService.this.lastAccessTime = System.currentTimeMillis();
                    }
                }

                // LOADED is broadcast only for an accepted load. loadingFilename is cleared only
                // after a plain load and left untouched after a merge.
                if (handled) {
                    broadcastLoaded(filename);

                    if (!deleteSource) {
                        AudioCacheService.this.loadingFilename = "";
                    }
                }
            }
            else if ("com.calsavia.simi.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.calsavia.simi.extra.FILENAME");

                if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    broadcastCancelled(filename);
                    AudioCacheService.this.loadingFilename = "";
                }
            }
            else if ("com.calsavia.simi.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                filename = intent.getStringExtra("com.calsavia.simi.extra.FILENAME");
                deleteSource = intent.getBooleanExtra("com.calsavia.simi.extra.MERGE_AND_DELETE", false);

                if (deleteSource) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
            }
            else if ("com.calsavia.simi.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.calsavia.simi.extra.FILENAME");
                deleteSource = intent.getBooleanExtra("com.calsavia.simi.extra.MERGE_AND_DELETE", false);

                if (!deleteSource && filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
            }
        }
    }

    /**
     * Reads the flag that markNotFound stores under "notfound_" plus the filename in this
     * service's private preferences. An empty filename returns false without reading preferences.
     */
    static boolean wasNotFound(Context context, String filename) {
        boolean notFound = false;

        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }
        }

        return notFound;
    }

    /**
     * Stores the not-found flag for filename, and apply() writes it asynchronously. No code in
     * this class clears the flag once it is set.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Handles replies from AudioCacheSaver. For any of the three outcomes that names the tracked
     * save, it clears savingFilename and then starts any load that loadCache deferred, because
     * that load was waiting only for this save to end.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;

            // Only a successful save moves lastSaveTime, which makes isDirty false until the next
            // change. Cancellation and error leave the cache dirty.
            if ("com.calsavia.simi.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra("com.calsavia.simi.extra.FILENAME");

                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    AudioCacheService.this.savingFilename = "";

                    // loadCache can run here because savingFilename was just cleared, so the load
                    // is no longer deferred. pendingLoadFilename is cleared afterwards even if
                    // loadCache ignored the request because the same file was already loading.
                    if (AudioCacheService.this.pendingLoadFilename != null && AudioCacheService.this.pendingLoadFilename.length() > 0) {
                        loadCache(AudioCacheService.this.pendingLoadFilename);
                        AudioCacheService.this.pendingLoadFilename = "";
                    }
                }
            }
            else if ("com.calsavia.simi.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.calsavia.simi.extra.FILENAME");

                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    broadcastCancelled(filename);
                    AudioCacheService.this.savingFilename = "";

                    if (AudioCacheService.this.pendingLoadFilename != null && AudioCacheService.this.pendingLoadFilename.length() > 0) {
                        loadCache(AudioCacheService.this.pendingLoadFilename);
                        AudioCacheService.this.pendingLoadFilename = "";
                    }
                }
            }
            else if ("com.calsavia.simi.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.calsavia.simi.extra.FILENAME");

                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    broadcastError();
                    AudioCacheService.this.savingFilename = "";

                    if (AudioCacheService.this.pendingLoadFilename != null && AudioCacheService.this.pendingLoadFilename.length() > 0) {
                        loadCache(AudioCacheService.this.pendingLoadFilename);
                        AudioCacheService.this.pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Registers cache under filename before starting AudioCacheSaver, so the map can be found by
     * name, and records savingFilename so the reply can be matched. A second save of a file that
     * is already being saved is dropped, not queued. A null or empty filename or a null cache does
     * nothing.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if ((filename != null && filename.length() > 0)) {
            if ((cache != null)) {
                if (!filename.equals(savingFilename)) {
                    Intent i = new Intent(this, AudioCacheSaver.class);
                    putCacheMap(filename, cache);
                    i.putExtra("com.calsavia.simi.extra.FILENAME", filename);
                    savingFilename = filename;

                    android.support.v4.content.ContextCompat.startForegroundService(this, i);
                }
            }
        }
    }

    /**
     * In-process broadcast channel used for every event this service sends and receives. onCreate
     * sets it before any receiver is registered.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Dirty means a change was recorded after the last confirmed save. Example: a save confirmed
     * at 1000 ms and a status change at 1500 ms give 1500 > 1000, so a save is due; a further save
     * confirmed at 2000 ms makes it false again.
     */
    private boolean isDirty() {
        return (lastAccessTime > lastSaveTime);
    }

    /**
     * Turns delete results reported by the map into DELETED broadcasts or error broadcasts. It is
     * declared before cacheMap because field initializers run in order, and the cacheMap
     * constructor receives it.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        @Override
        public final void onDelete(String fromUri, String filePath, boolean deleted) {
            if (deleted) {
                broadcastDeleted(fromUri, filePath);
            }
            else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };
    /**
     * Initial live map. Its status listener is attached in onCreate, because statusListener is
     * initialized after this field.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
    /**
     * Each status change marks the cache dirty, broadcasts STATUS_CHANGE and then calls the
     * optional callback.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String fromUri, CacheItem.Status status) {
            AudioCacheService.this.lastAccessTime = System.currentTimeMillis();

            // Notify listeners within app
            AudioCacheService.this.broadcastStatusChange(fromUri, status);

            if (AudioCacheService.this.callback != null) {
                AudioCacheService.this.callback.onStatusChanged(fromUri, status);
            }
        }
    };

    /**
     * Saves the live map under the given name. startSaver ignores a null or empty name, and also a
     * name whose save is already running.
     */
    final void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * A request for the file that is already loading is ignored, and one for the file being saved
     * is deferred until the saver reports back. Starting a load also clears a matching deferred
     * load, so it cannot run a second time.
     */
    final void loadCache(String filename) {
        if ((filename != null && filename.length() > 0)) {
            if (filename.equals(savingFilename)) {
                pendingLoadFilename = filename;
            }
            else if (!filename.equals(loadingFilename)) {
                Intent i = new Intent(this, AudioCacheLoader.class);
                i.putExtra("com.calsavia.simi.extra.FILENAME", filename);
                // Set before the loader starts, so its reply can be matched in loaderReceiver.
                loadingFilename = filename;
                startService(i);

                if (filename.equals(pendingLoadFilename)) {
                    pendingLoadFilename = "";
                }
            }
        }
    }

    /**
     * setStatus, setPosition and setDownloaded forward to the live map, and do nothing once
     * onDestroy has cleared it.
     */
    public final void setStatus(String fromUri, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    public final void setPosition(String fromUri, int position) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, position);
        }
    }

    public final void setDownloaded(String fromUri, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setCached(fromUri, downloaded);
        }
    }

    /**
     * Tells in-process listeners that filename finished loading; it is sent only for accepted
     * loads.
     */
    final void broadcastLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.calsavia.simi.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.calsavia.simi.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastCancelled(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.calsavia.simi.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.calsavia.simi.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.calsavia.simi.AudioCache.broadcast.SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.calsavia.simi.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Generic error used for load and save failures and for download errors without a message.
     * FILE is empty and no ERROR_MESSAGE is set.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.calsavia.simi.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.calsavia.simi.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Error tied to one URL with a readable message, used for failed file deletes.
     */
    final void broadcastErrorMessage(String fromUri, String message) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.calsavia.simi.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.calsavia.simi.extra.ERROR_MESSAGE", message);
        broadcast.putExtra("com.calsavia.simi.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.calsavia.simi.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.calsavia.simi.extra.TO_PATH", toPath);
        broadcast.putExtra("com.calsavia.simi.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Announces a finished download with its source URL and local path. Both the downloader
     * receiver and the updater receiver send it.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.calsavia.simi.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.calsavia.simi.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.calsavia.simi.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Handles FileDownloader replies. A reply counts for this service when it was requested for
     * the current cache file or when the live map already has the URL. Each branch needs a
     * non-empty FROM_URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.calsavia.simi.extra.AUDIO_CACHE_FILENAME");
            // Compares the AUDIO_CACHE_FILENAME carried by the reply with currentFilename.
            // downloadWithOptions sends the current name with each request.
            boolean isCurrentFilename = ((cacheFilename != null) && cacheFilename.equals(currentFilename));
            String fromUri;

            if ("com.calsavia.simi.FileDownloader.broadcast.PROGRESS".equals(action)) {
                fromUri = intent.getStringExtra("com.calsavia.simi.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if ((isCurrentFilename || cacheMap.hasItem(fromUri))) {
                        long progress = intent.getLongExtra("com.calsavia.simi.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.calsavia.simi.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.calsavia.simi.extra.TO_PATH");
                        String name = "";

                        // Shows only the last path segment. Example: "/files/audio/a.mp3" finds p
                        // at the last '/', and the substring after it is "a.mp3". A path with no
                        // '/' falls back to the last backslash, and a path with neither is shown
                        // whole.
                        if (toPath != null) {
                            name = toPath;
                            int p = name.lastIndexOf('/');

                            if (p < 0) {
                                p = name.lastIndexOf('\\');
                            }
                            if (p >= 0) {
                                ++p;
                                name = name.substring(p);
                            }
                        }

                        // Reposts under the same id that startForeground uses, so the foreground
                        // notification itself shows the progress bar.
                        Notification notification = getNotificationBuilder()
                                    .setContentText(name)
                                    .setProgress((int) total, (int) progress, false)
                                    .build();

                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.calsavia.simi.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                fromUri = intent.getStringExtra("com.calsavia.simi.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if ((isCurrentFilename || cacheMap.hasItem(fromUri))) {
                        // Records the URL as pending without changing activeDownloads; only
                        // downloadWithOptions raises the count.
                        String toPath = intent.getStringExtra("com.calsavia.simi.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        AudioCacheService.this.addPending(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            else if ("com.calsavia.simi.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                fromUri = intent.getStringExtra("com.calsavia.simi.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if ((isCurrentFilename || cacheMap.hasItem(fromUri))) {
                        String toPath = intent.getStringExtra("com.calsavia.simi.extra.TO_PATH");

                        // Sets the cached flag and then the DOWNLOADED status. Through
                        // statusListener, the status change also marks the cache dirty.
                        cacheMap.setCached(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        // When autoplay was requested, fires the supplied PendingIntent; a
                        // cancelled PendingIntent is ignored.
                        if (intent.getBooleanExtra("com.calsavia.simi.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.calsavia.simi.extra.AUTOPLAY_INTENT");

                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Replies for the current file always count as pending, so they lower
                        // activeDownloads even for a URL that was never added. The clamp at zero
                        // keeps the count from going negative.
                        boolean wasPending = (isCurrentFilename || AudioCacheService.this.isPending(fromUri));

                        if (wasPending) {

                            if (AudioCacheService.this.pendingUrls != null) {
                                AudioCacheService.this.pendingUrls.remove(fromUri);

                                if (AudioCacheService.this.pendingUrls.isEmpty()) {
                                    AudioCacheService.this.pendingUrls = null;
                                }
                            }

                            broadcastDownloaded(fromUri, toPath);
                            --activeDownloads;

                            // After the last download ends, the service saves if dirty and leaves
                            // the foreground state, which removes the notification. Example: two
                            // downloads raise the count to 2. The first result lowers it to 1 and
                            // changes nothing else; the second reaches 0 and triggers the save.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                        else {
                            broadcastDownloaded(fromUri, toPath);
                        }
                    }

                    // A download made for another cache file is handed to AudioCacheUpdater with
                    // SET_DOWNLOADED so that file records the path. All original extras are
                    // copied, including the autoplay ones, and then the filename, key and path
                    // extras are set explicitly.
                    if (!isCurrentFilename) {
                        // Record the download in the cache file that requested it
                        String toPath = intent.getStringExtra("com.calsavia.simi.extra.TO_PATH");

                        if ((cacheFilename != null) && !cacheFilename.isEmpty()) {

                            if ((fromUri != null) && !fromUri.isEmpty()) {

                                if ((toPath != null) && !toPath.isEmpty()) {
                                    Intent i = new Intent("com.calsavia.simi.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);

                                    if (intent != null) {
                                        i.putExtras(intent.getExtras());
                                    }

                                    i.putExtra("com.calsavia.simi.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                                    i.putExtra("com.calsavia.simi.extra.KEY", fromUri);
                                    i.putExtra("com.calsavia.simi.extra.PATH", toPath);

                                    android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, i);
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.calsavia.simi.FileDownloader.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra("com.calsavia.simi.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if ((isCurrentFilename || cacheMap.hasItem(fromUri))) {
                        // A cancelled download changes only status and bookkeeping. No broadcast
                        // is sent besides the status change.
                        cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);

                        boolean wasPending = (isCurrentFilename || AudioCacheService.this.isPending(fromUri));

                        if (wasPending) {
                            if (AudioCacheService.this.pendingUrls != null) {
                                AudioCacheService.this.pendingUrls.remove(fromUri);

                                if (AudioCacheService.this.pendingUrls.isEmpty()) {
                                    AudioCacheService.this.pendingUrls = null;
                                }
                            }

                            --activeDownloads;

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.calsavia.simi.FileDownloader.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra("com.calsavia.simi.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if ((isCurrentFilename || cacheMap.hasItem(fromUri))) {
                        cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);

                        // A non-empty message from the downloader is passed on together with the
                        // URL; otherwise the generic error is sent.
                        String errorMessage = intent.getStringExtra("com.calsavia.simi.extra.ERROR_MESSAGE");

                        if ((errorMessage != null) && errorMessage.length() > 0) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.calsavia.simi.AudioCache.broadcast.ERROR");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.calsavia.simi.extra.ERROR_MESSAGE", errorMessage);
                            broadcast.putExtra("com.calsavia.simi.extra.FILE", fromUri);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        else {
                            broadcastError();
                        }

                        boolean wasPending = (isCurrentFilename || AudioCacheService.this.isPending(fromUri));

                        if (wasPending) {
                            if (AudioCacheService.this.pendingUrls != null) {
                                AudioCacheService.this.pendingUrls.remove(fromUri);

                                if (AudioCacheService.this.pendingUrls.isEmpty()) {
                                    AudioCacheService.this.pendingUrls = null;
                                }
                            }

                            --activeDownloads;

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Announces that a download began, giving its source URL and target path.
     */
    private void broadcastDownloading(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.calsavia.simi.AudioCache.broadcast.DOWNLOADING");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.calsavia.simi.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.calsavia.simi.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The null check registers the downloader receiver only once. All four register methods use
     * broadcastManager, which onCreate sets before calling them.
     */
    private void registerDownloaderReceiver() {
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.calsavia.simi.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.calsavia.simi.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.calsavia.simi.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.calsavia.simi.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.calsavia.simi.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new AudioCacheService.FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
    }

    /**
     * Sends the status as its enum name, so receivers compare it with CacheItem.Status names.
     */
    private void broadcastStatusChange(String fromUri, CacheItem.Status status) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.calsavia.simi.AudioCache.broadcast.STATUS_CHANGE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.calsavia.simi.extra.STATUS", status.name());
        broadcast.putExtra("com.calsavia.simi.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(broadcast);
    }

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Handles AudioCacheUpdater replies for downloads forwarded by the downloader receiver, keyed
     * by the KEY extra. It repeats the pending bookkeeping without the current-file shortcut, so
     * only URLs in pendingUrls lower activeDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fromUri;
            boolean wasPending;

            if ("com.calsavia.simi.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                fromUri = intent.getStringExtra("com.calsavia.simi.extra.KEY");

                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.calsavia.simi.extra.PATH");

                    // Fires the autoplay PendingIntent when the reply asks for it; a cancelled one
                    // is ignored.
                    if (intent.getBooleanExtra("com.calsavia.simi.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.calsavia.simi.extra.AUTOPLAY_INTENT");

                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // DOWNLOADED is broadcast whether or not the URL was pending; only pending
                    // URLs change activeDownloads.
                    wasPending = AudioCacheService.this.isPending(fromUri);

                    if (wasPending) {
                        if (AudioCacheService.this.pendingUrls != null) {
                            AudioCacheService.this.pendingUrls.remove(fromUri);

                            if (AudioCacheService.this.pendingUrls.isEmpty()) {
                                AudioCacheService.this.pendingUrls = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);
                        --activeDownloads;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            }
            else if ("com.calsavia.simi.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra("com.calsavia.simi.extra.KEY");

                if (fromUri != null && fromUri.length() > 0) {
                    wasPending = AudioCacheService.this.isPending(fromUri);

                    if (wasPending) {
                        if (AudioCacheService.this.pendingUrls != null) {
                            AudioCacheService.this.pendingUrls.remove(fromUri);

                            if (AudioCacheService.this.pendingUrls.isEmpty()) {
                                AudioCacheService.this.pendingUrls = null;
                            }
                        }

                        --activeDownloads;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.calsavia.simi.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra("com.calsavia.simi.extra.KEY");

                if (fromUri != null && fromUri.length() > 0) {
                    wasPending = AudioCacheService.this.isPending(fromUri);

                    if (wasPending) {
                        if (AudioCacheService.this.pendingUrls != null) {
                            AudioCacheService.this.pendingUrls.remove(fromUri);

                            if (AudioCacheService.this.pendingUrls.isEmpty()) {
                                AudioCacheService.this.pendingUrls = null;
                            }
                        }

                        --activeDownloads;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    private void registerUpdaterReceiver() {
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.calsavia.simi.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.calsavia.simi.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.calsavia.simi.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Also clears savingFilename, so a save name left over from before cannot block startSaver.
     */
    private void registerSaverReceiver() {
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.calsavia.simi.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.calsavia.simi.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.calsavia.simi.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheService.AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savingFilename = "";
            }
        }
    }

    /**
     * Also clears loadingFilename, so a load name left over from before cannot make loadCache
     * ignore a request.
     */
    private void registerLoaderReceiver() {
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.calsavia.simi.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.calsavia.simi.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.calsavia.simi.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.calsavia.simi.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheService.AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
    }

    /**
     * Makes filename the live cache. If no map is registered, a fresh empty map is registered and
     * a load is started, and the previous entries are not carried over. If a map exists, it takes
     * over this service's listeners and, when overwrite is set, absorbs the entries of the current
     * map. currentFilename changes last, after any load has been requested.
     */
    final void switchCache(String filename, boolean overwrite) {
        AudioCacheMap newCacheMap = AudioCacheService.getCacheMap(filename);

        if (newCacheMap == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = statusListener;
            AudioCacheService.putCacheMap(filename, cacheMap);
            loadCache(filename);
        }
        else {
            newCacheMap.mapListener = mapListener;
            newCacheMap.statusListener = statusListener;

            if (overwrite) {
                if (cacheMap != null) {
                    if (newCacheMap != cacheMap) {
                        newCacheMap.mergeFrom(cacheMap);
                    }
                }
            }

            cacheMap = newCacheMap;
        }

        currentFilename = filename;
    }

    /**
     * Returns CacheItem.empty() instead of null when no live map exists.
     */
    public final CacheItem getItem(String fromUri) {
        CacheItem item;

        if (cacheMap != null) {
            item = cacheMap.getItem(fromUri);
        }
        else {
            item = CacheItem.empty();
        }

        return item;
    }

    public final boolean hasItem(String fromUri) {
        boolean hasItem = false;

        if (cacheMap != null) {
            hasItem = cacheMap.hasItem(fromUri);
        }

        return hasItem;
    }

    public final boolean isCached(String fromUri) {
        boolean cached = false;

        if (cacheMap != null) {
            cached = cacheMap.isCached(fromUri);
        }

        return cached;
    }

    /**
     * Returns "" when no live map exists, and otherwise whatever the map reports.
     */
    public final String getFilePath(String fromUri) {
        String filePath = "";

        if (cacheMap != null) {
            filePath = cacheMap.getFilePath(fromUri);
        }

        return filePath;
    }

    /**
     * False when nothing is pending or fromUri is null.
     */
    final boolean isPending(String fromUri) {
        return ((pendingUrls != null) && (fromUri != null) && pendingUrls.contains(fromUri));
    }

    /**
     * Plain download, with no overwrite and no autoplay.
     */
    public final boolean download(String fromUri) {
        return downloadWithOptions(fromUri, false, false, null);
    }

    /**
     * Returns true when the URL is already downloading, is already cached with its file present,
     * or a new download was started. Returns false for a null or empty URL, when there is no live
     * map, or when there is no connectivity. overwrite only decides whether the cached-file
     * shortcut is skipped.
     */
    public final boolean downloadWithOptions(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean ok = false;

        if (isPending(fromUri)) {
            ok = true;
        }
        else {
            // Built in advance with empty text, because startForeground needs it when a download
            // starts.
            Notification notification = getNotificationBuilder().setContentText("").build();

            if ((cacheMap != null) && (fromUri != null) && (fromUri.length() > 0)) {
                // A cached item whose file still exists is set READY and reported as
                // ALREADY_IN_CACHE. If the file is gone, ok stays false and the item is downloaded
                // again below.
                if (!overwrite && cacheMap.isCached(fromUri)) {
                    String toPath = cacheMap.getFilePath(fromUri);
                    File destFile = new File(toPath);

                    if (destFile.exists()) {
                        cacheMap.setStatus(fromUri, CacheItem.Status.READY);

                        Intent broadcast = new Intent();
                        broadcast.setAction("com.calsavia.simi.AudioCache.broadcast.ALREADY_IN_CACHE");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.calsavia.simi.extra.FROM_URI", fromUri);
                        broadcast.putExtra("com.calsavia.simi.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(broadcast);
                        ok = true;
                    }
                }

                // Download when the item is not cached or its file is missing
                if (!ok) {
                    if (ConnectivityChecker.isAvailable()) {
                        // Queues the item, makes sure the cache directory exists, then assigns a
                        // file name so that getFilePath returns the target path.
                        cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
                        File destFile = new File(cacheMap.getDirectory());
                        destFile.mkdirs();

                        String fileName = cacheMap.makeFileName(fromUri);
                        cacheMap.setFileName(fromUri, fileName);
                        String toPath = cacheMap.getFilePath(fromUri);

                        Intent i = new Intent(AudioCacheService.this, FileDownloader.class);
                        i.putExtra("com.calsavia.simi.extra.FROM_URI", fromUri);
                        i.putExtra("com.calsavia.simi.extra.TO_PATH", toPath);
                        // Accepts audio and lists text/html as unacceptable. The downloader is
                        // told not to overwrite, whatever the overwrite argument was.
                        i.putExtra("com.calsavia.simi.extra.ACCEPT_HEADER", "audio/*");
                        i.putExtra("com.calsavia.simi.extra.AUTOPLAY", autoplay);
                        i.putExtra("com.calsavia.simi.extra.AUDIO_CACHE_FILENAME", currentFilename);
                        i.putExtra("com.calsavia.simi.extra.TIMESTAMP", System.currentTimeMillis());

                        if (autoplayIntent != null) {
                            i.putExtra("com.calsavia.simi.extra.AUTOPLAY_INTENT", autoplayIntent);
                        }

                        i.putExtra("com.calsavia.simi.extra.OVERWRITE", false);

                        ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                        unacceptableMimeTypes.add("text/html");
                        i.putStringArrayListExtra("com.calsavia.simi.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                        // Only a download that starts raises activeDownloads and goes to the
                        // foreground, since only it sends the result that lowers the count again.
                        ++activeDownloads;
                        startForeground(R.id.audio_download_notification, notification);
                        startService(i);

                        // Added after the start, so a repeated request returns early through
                        // isPending.
                        addPending(fromUri);
                        ok = true;
                    }
                }
            }
        }

        return ok;
    }

    /**
     * Returns true as soon as a cached item is found, before the background delete reports back.
     * If the file is already missing, the item is simply unmarked and set READY. If it exists,
     * that happens only after FileDeleter succeeds; otherwise an error message is broadcast.
     * Uncached items return false.
     */
    public final boolean delete(final String fromUri) {
        boolean ok = false;

        if ((cacheMap != null) && (fromUri != null) && (fromUri.length() > 0)) {
            if (ConnectivityChecker.isAvailable()) {
                if (cacheMap.isCached(fromUri)) {
                    ok = true;
                    final String filePath = cacheMap.getFilePath(fromUri);

                    if ((filePath != null) && (filePath.length() > 0)) {
                        File destFile = new File(filePath);

                        if (destFile.exists()) {
                            FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteResultListener() {
                                @Override
                                public void onResult(boolean deleted) {
                                    if (deleted) {
                                        cacheMap.setCached(fromUri, false);
                                        cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                                        broadcastDeleted(fromUri, filePath);
                                    }
                                    else {
                                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
                                    }
                                }
                            });
                            deleter.execute(filePath);
                        }
                        else {
                            cacheMap.setCached(fromUri, false);
                            cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                        }
                    }
                }
            }
        }

        return ok;
    }

    @Override
    public IBinder onBind(Intent i) {
        // Binding hands out a LocalBinder that wraps this instance, so in-process clients call its
        // methods directly.
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Return true so that onRebind is called
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // broadcastManager must be set before the register calls at the end of this method, which
        // use it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist from Android O on. This low-importance channel is hidden on
        // the lock screen and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                                                                  getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replaces a missing map or the shared EMPTY placeholder with a fresh one, then attaches
        // statusListener, which the field initializer could not do.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(mapListener);
        }

        cacheMap.statusListener = statusListener;

        registerDownloaderReceiver();
        registerSaverReceiver();
        registerLoaderReceiver();
        registerUpdaterReceiver();
    }

    @Override
    public void onDestroy() {
        // Unregisters each receiver and resets the in-flight file name tracked with it.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Saves before cacheMap is cleared, because startSaver needs the live map.
        saveIfChanged();

        // Detaching the listeners keeps a map still held in the static registry from calling back
        // into the destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.mapListener = null;
        }

        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches start intents by action. SAVE_CACHE and LOAD_CACHE fall back to currentFilename
     * when no name is given. START and SET_ITEM do nothing beyond starting the service.
     * START_NOT_STICKY means the system does not restart the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        String filename;

        if (action.equals("com.calsavia.simi.AudioCache.action.START")) {
        }
        else if (action.equals("com.calsavia.simi.AudioCache.action.SAVE_CACHE")) {
            filename = intent.getStringExtra("com.calsavia.simi.extra.FILENAME");
            // With ONLY_IF_CHANGED, the save runs only when isDirty holds.
            boolean changeOnly = intent.getBooleanExtra("com.calsavia.simi.extra.ONLY_IF_CHANGED", false);

            if ((filename == null) || (filename.length() == 0)) {
                if ((currentFilename != null) && (currentFilename.length() > 0)) {
                    filename = currentFilename;
                }
            }

            if (!changeOnly || isDirty()) {
                saveCache(filename);
            }
        }
        else if (action.equals("com.calsavia.simi.AudioCache.action.LOAD_CACHE")) {
            filename = intent.getStringExtra("com.calsavia.simi.extra.FILENAME");

            if ((filename == null) || (filename.length() == 0)) {
                if ((currentFilename != null) && (currentFilename.length() > 0)) {
                    filename = currentFilename;
                }
            }

            loadCache(filename);
        }
        else if (action.equals("com.calsavia.simi.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.calsavia.simi.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.calsavia.simi.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.calsavia.simi.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.calsavia.simi.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.calsavia.simi.extra.AUTOPLAY_INTENT");
            downloadWithOptions(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.calsavia.simi.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.calsavia.simi.extra.FROM_URI");
            delete(fromUri);
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }
}
