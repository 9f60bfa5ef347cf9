/*
 * Holds the cached-track records of one file. Each URI maps to a CacheItem holding the downloaded
 * flag, the file name inside the shared cache directory, a status and a progress value. The
 * setters create an entry on first use through getOrCreate, while the getters answer unknown URIs
 * with CacheItem.empty() instead of null. setStatus also notifies statusListener. save and load
 * move the whole map to and from a data stream in one fixed field order, so the two must change
 * together.
 */
package com.calsavia.simi;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The entries of one cache file, keyed by the track URI. Files live in one cache directory shared
 * by all cache files.
 *
 * File format (DataOutputStream): int version (1), int count, then per entry: UTF uri, boolean
 * downloaded, UTF fileName, UTF status name, int progress.
 */
public class AudioCacheMap {

    interface MapListener {
        void onDelete(String fromUri, String filePath, boolean deleted);
    }

    /**
     * Stands for "no map". Users replace it before writing to it.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private static final int VERSION = 1;

    MapListener mapListener;
    CacheApi.StatusListener statusListener;

    /**
     * Read by background tasks (CacheSyncTask, the loader and saver) while the service changes it.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    AudioCacheMap(MapListener mapListener) {
        this.mapListener = mapListener;
    }

    /**
     * Entries of other replace entries of this map under the same URI.
     */
    void mergeFrom(AudioCacheMap other) {
        // putAll copies references to the other map's CacheItem objects, so afterwards both maps
        // share the same items and a change through either shows in both.
        items.putAll(other.items);
    }

    boolean hasItem(String fromUri) {
        return fromUri != null && items.containsKey(fromUri);
    }

    /**
     * CacheItem.empty() when the URI has no entry.
     */
    CacheItem getItem(String fromUri) {
        // ConcurrentHashMap rejects null keys, so the getters check for a null URI first; the
        // setters pass fromUri straight through and throw NullPointerException on null.
        CacheItem item = (fromUri != null) ? items.get(fromUri) : null;
        return (item != null) ? item : CacheItem.empty();
    }

    private CacheItem getOrCreate(String fromUri) {
        CacheItem item = items.get(fromUri);

        if (item == null) {
            item = CacheItem.empty();
            items.put(fromUri, item);
        }

        return item;
    }

    CacheItem.Status getStatus(String fromUri) {
        return getItem(fromUri).status;
    }

    void setStatus(String fromUri, CacheItem.Status status) {
        getOrCreate(fromUri).status = status;

        if (statusListener != null) {
            // The listener runs after the item has changed, so it sees the new status; the
            // progress, cached and file-name setters notify no one.
            statusListener.onStatusChanged(fromUri, status);
        }
    }

    void setProgress(String fromUri, int progress) {
        getOrCreate(fromUri).progress = progress;
    }

    boolean isCached(String fromUri) {
        return getItem(fromUri).downloaded;
    }

    void setCached(String fromUri, boolean cached) {
        getOrCreate(fromUri).downloaded = cached;
    }

    void setFileName(String fromUri, String fileName) {
        getOrCreate(fromUri).fileName = fileName;
    }

    /**
     * The cached file's full path, or "" when the URI has no file name.
     */
    String getFilePath(String fromUri) {
        String fileName = getItem(fromUri).fileName;
        // Only the bare name is stored, and it is joined to getDirectory() on every call, so every
        // entry resolves inside the one shared directory.
        return (fileName != null && fileName.length() > 0) ? getDirectory() + "/" + fileName : "";
    }

    /**
     * The app's cache directory on external storage (what Context.getExternalCacheDir() gives),
     * built from Environment because the map has no Context.
     */
    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.calsavia.simi/cache").getAbsolutePath();
    }

    /**
     * The last path segment with unsafe characters replaced, made unique by the URI's hash, with
     * its extension kept: "http://h/a b.mp3?x=1" gives "a_b_1f2e3d4c.mp3".
     */
    String makeFileName(String fromUri) {
        String name = fromUri.replaceFirst("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1);
        String extension = "";
        int dot = name.lastIndexOf('.');

        // Requiring dot > 0 keeps a leading dot, as in ".hidden", as part of the name rather than
        // treating it as an extension.
        if (dot > 0) {
            extension = name.substring(dot).replaceAll("[^A-Za-z0-9.]", "_");
            name = name.substring(0, dot);
        }

        name = name.replaceAll("[^A-Za-z0-9_-]", "_");

        // The 64-character cap applies to the base name only; the hash and the extension are
        // appended after it.
        if (name.length() > 64) {
            name = name.substring(0, 64);
        }

        // The hash covers the whole URI, query included, so two URIs with the same last segment
        // still get different names unless their hashes collide.
        return name + "_" + Integer.toHexString(fromUri.hashCode()) + extension;
    }

    void save(DataOutputStream out) throws IOException {
        // A copy, so the count written matches the entries written while the map changes.
        Map<String, CacheItem> snapshot = new HashMap<String, CacheItem>(items);
        out.writeInt(VERSION);
        out.writeInt(snapshot.size());

        for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeBoolean(item.downloaded);
            // writeUTF throws on null, so a missing file name is written as "", and load reads it
            // back as "".
            out.writeUTF(item.fileName != null ? item.fileName : "");
            // Statuses are stored by enum name, so renaming a Status constant makes existing files
            // fail in load with IllegalArgumentException from valueOf.
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
        }
    }

    /**
     * Reads a map written by save. The new map has no listeners.
     */
    static AudioCacheMap load(DataInputStream in) throws IOException {
        // Any other version is rejected before a single entry is read.
        if (in.readInt() != VERSION) {
            throw new IOException("Unknown audio cache file version");
        }

        AudioCacheMap map = new AudioCacheMap(null);

        // A count of zero or below reads no entries, and a file that ends early throws
        // EOFException, which is an IOException.
        for (int count = in.readInt(); count > 0; --count) {
            CacheItem item = CacheItem.empty();
            String fromUri = in.readUTF();
            item.downloaded = in.readBoolean();
            item.fileName = in.readUTF();
            item.status = CacheItem.Status.valueOf(in.readUTF());
            item.progress = in.readInt();
            map.items.put(fromUri, item);
        }

        return map;
    }
}
