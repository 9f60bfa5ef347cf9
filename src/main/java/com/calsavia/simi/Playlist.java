/*
 * Keeps a screen's track list with its current index, play modes and shuffle order, and moves
 * through it with next and previous. Playlists come from three places. Builder turns the screen's
 * resource arrays into one, and PlaylistExpander does the same while replacing .m3u and .pls
 * entries with the tracks they list. PlaylistLoader reads one back from the JSON that its save
 * wrote. In SHUFFLE mode play order follows shuffleOrder, which position() rebuilds whenever its
 * length no longer matches the list.
 */
package com.calsavia.simi;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * The screen's list of tracks with its current track, its shuffle order and its play modes. Asset
 * tracks hold names relative to folder.
 */
public class Playlist {

    public enum Mode {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum UpdateMode {
        AUTOMATIC
    }

    /**
     * MANUAL: the user asked for the next track. COMPLETED: the current track finished playing.
     */
    public enum AdvanceReason {
        MANUAL, COMPLETED
    }

    /**
     * The identity that isSame compares; a null id is never the same as any other.
     */
    String id;
    String name;
    String title;
    String folder;
    String description;
    int version;
    String format;
    String category;
    String basePath;
    String options;
    List<AudioItem> items = new ArrayList<>();
    /** A permutation of the item indexes, followed by next and previous in SHUFFLE mode. */
    List<Integer> shuffleOrder;
    Mode playlistMode = Mode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    AudioService.State playerState = AudioService.State.Stopped;
    /**
     * -1 means no current track. The methods here only ever set -1 or an index that is valid at
     * that moment.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * The playlist that loader read from its file.
     */
    Playlist(PlaylistLoader loader) throws IOException {
        // Needs a loader whose load succeeded, since json is null before that.
        JSONObject json = loader.json;
        try {
            // string() turns a missing or null key into null. This matches save, where put drops
            // the key of a null field.
            id = string(json, "id");
            name = string(json, "name");
            title = string(json, "title");
            folder = string(json, "folder");
            description = string(json, "description");
            // optInt gives 0 when version is absent.
            version = json.optInt("version");
            format = string(json, "format");
            category = string(json, "category");
            basePath = string(json, "basePath");
            options = string(json, "options");
            // Both modes are required. A missing key throws JSONException and an unknown name
            // throws IllegalArgumentException, and both become the IOException below.
            playlistMode = Mode.valueOf(json.getString("playlistMode"));
            repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            JSONArray array = json.getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                // Each item requires uri and type; its other fields may be null.
                AudioItem item = new AudioItem(o.getString("uri"), string(o, "title"), string(o, "description"),
                        AudioItem.Type.valueOf(o.getString("type")));
                item.artist = string(o, "artist");
                item.album = string(o, "album");
                item.year = string(o, "year");
                items.add(item);
            }
            // Optional, because save writes it only when a shuffle order exists.
            JSONArray order = json.optJSONArray("shuffleOrder");
            if (order != null) {
                shuffleOrder = new ArrayList<>();
                for (int i = 0; i < order.length(); i++) {
                    shuffleOrder.add(order.getInt(i));
                }
                // Anything but a permutation of the indexes is dropped; next() shuffles again.
                List<Integer> sorted = new ArrayList<>(shuffleOrder);
                Collections.sort(sorted);
                for (int i = 0; i < items.size(); i++) {
                    // Example with 3 items: [2,0,1] sorts to [0,1,2] and is kept, while [2,2,1]
                    // sorts to [1,2,2] and fails at index 0. A list of the wrong length fails the
                    // size test.
                    if (sorted.size() != items.size() || sorted.get(i) != i) {
                        shuffleOrder = null;
                        break;
                    }
                }
            }
            int index = json.optInt("currentIndex", -1);
            // An out-of-range saved index falls back to the first track, or to -1 when there are
            // none.
            currentIndex = isValidIndex(index) ? index : (items.isEmpty() ? -1 : 0);
        } catch (JSONException | IllegalArgumentException e) {
            // Callers see one exception type for any malformed content.
            throw new IOException("Unreadable playlist file", e);
        }
    }

    private static String string(JSONObject json, String key) throws JSONException {
        return json.isNull(key) ? null : json.getString(key);
    }

    private static String at(String[] array, int i) {
        // Lets the optional title, description and type arrays be null or shorter than files; the
        // missing entries become null.
        return array != null && i < array.length ? array[i] : null;
    }

    /**
     * Playlists are shared with AudioService without locks, so they may only be read and changed
     * on the main thread.
     */
    static void checkState() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Playlists must be used on the main thread");
        }
    }

    /**
     * True when the screen's track files hold a playlist file, which the playlist manager expands.
     */
    static boolean isExpandable(Context context) {
        for (String file : context.getResources().getStringArray(R.array.Audio539063_track_files)) {
            if (isPlaylistFile(file)) {
                return true;
            }
        }
        return false;
    }

    /**
     * An .m3u or .pls file, as an asset name or a URL (whose query is ignored).
     */
    static boolean isPlaylistFile(String uri) {
        if (uri == null) {
            return false;
        }
        String path = uri.contains("://") ? uri.split("[?#]", 2)[0] : uri;
        path = path.trim().toLowerCase(Locale.ROOT);
        return path.endsWith(".m3u") || path.endsWith(".pls");
    }

    int size() {
        // A null items list counts as empty.
        return items == null ? 0 : items.size();
    }

    /**
     * The same list (same id), though its tracks or modes may differ.
     */
    boolean isSame(Playlist other) {
        // Two lists with null ids are never the same, unlike the result of ObjectUtils.equal.
        return other != null && id != null && id.equals(other.id);
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    /**
     * True when index is a track of this list with a URI to play.
     */
    boolean hasTrack(int index) {
        AudioItem item = getItem(index);
        // A null or empty URI counts as no track.
        return item != null && item.uri != null && item.uri.length() > 0;
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Sets a valid index, or -1 for no current track; other values are ignored.
     */
    void setCurrentIndex(int index) {
        if (index == -1 || isValidIndex(index)) {
            currentIndex = index;
        }
    }

    /**
     * Gives shuffleOrder a new random permutation of the item indexes.
     */
    void shuffle() {
        List<Integer> order = new ArrayList<>();
        // Built over size(), so an empty list gets an empty order.
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /**
     * Position of the current track in play order (shuffleOrder in SHUFFLE mode), -1 for none.
     */
    private int position() {
        if (playlistMode != Mode.SHUFFLE) {
            return currentIndex;
        }
        // Rebuilt when missing or when the track count changed, so indexOf below searches an order
        // of the right length. Rebuilding throws away the previous order.
        if (shuffleOrder == null || shuffleOrder.size() != size()) {
            shuffle();
        }
        // -1 when there is no current track; next() turns that into position 0 and previous() into
        // the last position.
        return shuffleOrder.indexOf(currentIndex);
    }

    private void moveTo(int position) {
        // previous and next call position() first, which makes shuffleOrder match size() before
        // this lookup. position indexes shuffleOrder in SHUFFLE mode and the items otherwise.
        currentIndex = playlistMode == Mode.SHUFFLE ? shuffleOrder.get(position) : position;
    }

    /**
     * Moves to the track before the current one in play order, from the first to the last.
     * False for an empty list.
     */
    boolean previous() {
        if (size() == 0) {
            return false;
        }
        int position = position();
        // Example with 4 tracks in SEQUENTIAL: from index 0, or with no current track, it goes to
        // 3; from index 2 it goes to 1.
        moveTo(position <= 0 ? size() - 1 : position - 1);
        return true;
    }

    /**
     * MANUAL always moves on, from the last track to the first. COMPLETED follows the repeat mode:
     * ONE_TRACK keeps the track, ALL_TRACKS goes from the last to the first, OFF returns false after
     * the last track and leaves the index as it is.
     */
    boolean next(AdvanceReason reason) {
        if (size() == 0) {
            return false;
        }
        // Repeat-one keeps only a finished track that still exists; otherwise advancing goes on as
        // normal.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // Example with 4 tracks: from position 3 the new position is 4. COMPLETED with OFF or
        // ONE_TRACK then stops, while MANUAL or ALL_TRACKS wraps to 0.
        int position = position() + 1;
        if (position >= size()) {
            if (reason == AdvanceReason.COMPLETED && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        moveTo(position);
        return true;
    }

    /**
     * Builds the screen's playlist from its resource arrays. The id comes from the activity class and
     * the path, so the same screen gets the same id on every start.
     */
    static class Builder {

        enum Origin {
            RESOURCES
        }

        String path;
        Origin origin;
        UpdateMode updateMode;
        Mode mode;
        RepeatMode repeatMode;
        String activityClassName;
        private final List<AudioItem> items = new ArrayList<>();

        /**
         * Also hands the app's assets to PlaylistExpander, which has no context of its own: the
         * screen builds its template playlist here just before it asks the manager to expand.
         */
        Builder(Context context) {
            PlaylistExpander.assets = context.getApplicationContext().getAssets();
        }

        /**
         * One track per file; types are the names AudioItem.Type.parse reads.
         */
        void setTracks(String[] files, String[] titles, String[] descrs, String[] types) {
            // Replaces any earlier tracks rather than adding to them.
            items.clear();
            for (int i = 0; i < files.length; i++) {
                // The files array sets the track count.
                items.add(new AudioItem(files[i], at(titles, i), at(descrs, i), AudioItem.Type.parse(at(types, i))));
            }
        }

        Playlist build() {
            Playlist playlist = new Playlist();
            // Example: activity class com.x.Main and path music give the id "com.x.Main/music" and
            // the name "Main".
            playlist.id = activityClassName + "/" + path;
            playlist.name = activityClassName != null
                    ? activityClassName.substring(activityClassName.lastIndexOf('.') + 1) : path;
            playlist.title = playlist.name;
            playlist.folder = path;
            playlist.basePath = path;
            // Copied, so later setTracks calls do not change a playlist already built.
            playlist.items = new ArrayList<>(items);
            playlist.playlistMode = mode != null ? mode : Mode.SEQUENTIAL;
            playlist.repeatMode = repeatMode != null ? repeatMode : RepeatMode.OFF;
            playlist.currentIndex = items.isEmpty() ? -1 : 0;
            // A shuffled list gets its order at once. The current track stays at item index 0,
            // which need not come first in the shuffle order.
            if (playlist.playlistMode == Mode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Reads a playlist saved as JSON in the app's files, or writes one with the time it was saved.
     */
    static class PlaylistLoader {

        enum PlaylistLoaderState {
            NEW, RUNNING, DONE, FAILED, CANCELLED
        }

        /**
         * volatile, so a state set from another thread, such as CANCELLED, is seen by load while
         * it runs.
         */
        volatile PlaylistLoaderState state = PlaylistLoaderState.NEW;
        /** When the file was saved, in System.currentTimeMillis() time. */
        long timestamp;
        private Playlist playlist;
        /**
         * Filled by load and read by the Playlist constructor.
         */
        private JSONObject json;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == PlaylistLoaderState.CANCELLED;
        }

        /**
         * Reads filename from the app's files dir. A missing file throws FileNotFoundException, a
         * file that is not a saved playlist an IOException. A cancel leaves the state CANCELLED.
         */
        void load(Context context, String filename) throws IOException {
            // Only a NEW loader is marked RUNNING. One cancelled before the call stays CANCELLED
            // and is never marked DONE below.
            if (state == PlaylistLoaderState.NEW) {
                state = PlaylistLoaderState.RUNNING;
            }
            try {
                String text;
                InputStream in = context.openFileInput(filename);
                try {
                    text = readAll(in);
                } finally {
                    in.close();
                }
                // A cancel noticed after reading returns before parsing, leaving json unset and
                // the state CANCELLED.
                if (isCancelled()) {
                    return;
                }
                json = new JSONObject(text);
                // A file without a timestamp key fails here, just as malformed JSON does.
                timestamp = json.getLong("timestamp");
            } catch (IOException | JSONException e) {
                // Any failure sets FAILED, even over an earlier CANCELLED. A FileNotFoundException
                // is rethrown as it is, and a JSONException is wrapped in an IOException.
                state = PlaylistLoaderState.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException("Unreadable playlist file", e);
            }
            // DONE is set only from RUNNING, so a cancel made during parsing stays CANCELLED.
            if (state == PlaylistLoaderState.RUNNING) {
                state = PlaylistLoaderState.DONE;
            }
        }

        /**
         * Writes the playlist and the current time as UTF-8 JSON.
         */
        void save(DataOutputStream os) throws IOException {
            // Needs a loader made with a playlist; the no-argument constructor leaves this null.
            Playlist p = playlist;
            try {
                JSONObject o = new JSONObject();
                timestamp = System.currentTimeMillis();
                o.put("timestamp", timestamp);
                // put drops the key of a null value, and the reading constructor's string() turns
                // the missing key back into null.
                o.put("id", p.id);
                o.put("name", p.name);
                o.put("title", p.title);
                o.put("folder", p.folder);
                o.put("description", p.description);
                o.put("version", p.version);
                o.put("format", p.format);
                o.put("category", p.category);
                o.put("basePath", p.basePath);
                o.put("options", p.options);
                // Null modes are saved as the defaults, so the reading constructor, which requires
                // both keys, always finds them.
                o.put("playlistMode", (p.playlistMode != null ? p.playlistMode : Mode.SEQUENTIAL).name());
                o.put("repeatMode", (p.repeatMode != null ? p.repeatMode : RepeatMode.OFF).name());
                o.put("currentIndex", p.currentIndex);
                if (p.shuffleOrder != null) {
                    o.put("shuffleOrder", new JSONArray(p.shuffleOrder));
                }
                JSONArray array = new JSONArray();
                for (int i = 0; i < p.size(); i++) {
                    AudioItem item = p.items.get(i);
                    JSONObject it = new JSONObject();
                    it.put("uri", item.uri);
                    it.put("title", item.title);
                    it.put("description", item.description);
                    it.put("artist", item.artist);
                    it.put("album", item.album);
                    it.put("year", item.year);
                    // Each item needs a type, because its name is what the reading constructor
                    // passes to valueOf.
                    it.put("type", item.type.name());
                    array.put(it);
                }
                o.put("items", array);
                // Only writes the JSON text; flushing and closing the stream are left to the
                // caller.
                os.write(o.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * Builds a playlist from the resource arrays, replacing each .m3u or .pls entry (an asset under
     * basePath, or a URL) in place by the tracks it lists. Entries of a listed file inherit its
     * description and type; relative names are resolved against the file's own location.
     */
    static class PlaylistExpander {

        enum PlaylistExpanderState {
            NEW, RUNNING, DONE, CANCELLED
        }

        /** The app's assets, set by Builder. */
        static AssetManager assets;

        /**
         * cancel and expand change it under the object's lock. volatile lets the loop in expand
         * see a cancel without taking the lock.
         */
        volatile PlaylistExpanderState state = PlaylistExpanderState.NEW;
        String format;
        String category;
        String basePath;
        String options;
        private final String id;
        private final String name;
        private Playlist playlist;

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Cancels an expansion that has not finished; a finished one keeps its result.
         */
        synchronized void cancel() {
            if (state == PlaylistExpanderState.NEW || state == PlaylistExpanderState.RUNNING) {
                state = PlaylistExpanderState.CANCELLED;
            }
        }

        boolean isCancelled() {
            return state == PlaylistExpanderState.CANCELLED;
        }

        /**
         * The expanded playlist; null when the expansion failed or was cancelled.
         */
        Playlist getPlaylist() {
            return playlist;
        }

        PlaylistExpander expand(String[] files, String[] titles, String[] descrs, String[] types) {
            synchronized (this) {
                // Only a NEW expander starts running. One cancelled beforehand skips the loop and
                // returns with no playlist.
                if (state == PlaylistExpanderState.NEW) {
                    state = PlaylistExpanderState.RUNNING;
                }
            }
            List<AudioItem> items = new ArrayList<>();
            try {
                // The cancel check runs between entries, so a playlist file already being read or
                // fetched is finished first.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem entry = new AudioItem(files[i], at(titles, i), at(descrs, i), AudioItem.Type.parse(at(types, i)));
                    if (isPlaylistFile(entry.uri)) {
                        // A listed file's tracks take the entry's place in order; the entry's own
                        // title is dropped.
                        items.addAll(readPlaylistFile(entry));
                    } else {
                        items.add(entry);
                    }
                }
            } catch (IOException e) {
                // One unreadable playlist file fails the whole expansion, leaving the playlist
                // null.
                e.printStackTrace();
                items = null;
            }
            synchronized (this) {
                // A cancel that came during the loop wins, so no playlist is set even when every
                // item was read.
                if (state != PlaylistExpanderState.RUNNING) {
                    return this;
                }
                state = PlaylistExpanderState.DONE;
            }
            // A failed expansion still ends DONE, but with no playlist.
            if (items != null) {
                // A new Playlist keeps its default SEQUENTIAL mode and repeat OFF, since the
                // expander takes neither.
                Playlist p = new Playlist();
                p.id = id;
                p.name = name;
                p.title = name;
                p.folder = basePath;
                p.format = format;
                p.category = category;
                p.basePath = basePath;
                p.options = options;
                p.items = items;
                p.currentIndex = items.isEmpty() ? -1 : 0;
                playlist = p;
            }
            return this;
        }

        private List<AudioItem> readPlaylistFile(AudioItem entry) throws IOException {
            String uri = entry.uri.trim();
            // Any URI containing :// is fetched over the network; anything else is read as an
            // asset.
            boolean web = uri.contains("://");
            String text;
            if (web) {
                text = fetch(uri);
            } else {
                if (assets == null) {
                    throw new IOException("No assets to read " + uri);
                }
                // Example: basePath music and the entry lists/a.m3u open the asset
                // music/lists/a.m3u.
                String path = basePath != null && basePath.length() > 0 ? basePath + "/" + uri : uri;
                InputStream in = assets.open(path);
                try {
                    text = readAll(in);
                } finally {
                    in.close();
                }
            }
            // The format follows the file's extension, ignoring any query or fragment; anything
            // not .pls is read as M3U.
            boolean pls = uri.split("[?#]", 2)[0].toLowerCase(Locale.ROOT).endsWith(".pls");
            List<AudioItem> result = new ArrayList<>();
            String pendingTitle = null;
            // PLS: FileN and TitleN keys, in N order
            Map<Integer, String[]> numbered = new TreeMap<>();
            // A byte-order mark is removed, and CRLF, LF or CR each end a line.
            for (String line : text.replace("\uFEFF", "").split("\r?\n|\r")) {
                line = line.trim();
                if (pls) {
                    int eq = line.indexOf('=');
                    // Keys are trimmed and lowercased, so File1 and file1 are the same key. A line
                    // with no = or starting with = gets an empty key and is skipped.
                    String key = eq > 0 ? line.substring(0, eq).trim().toLowerCase(Locale.ROOT) : "";
                    boolean file = key.matches("file\\d+");
                    if (file || key.matches("title\\d+")) {
                        // The number after file or title pairs the two keys. Example: Title2=B
                        // before File2=b.mp3 still pairs the title B with b.mp3.
                        Integer n = Integer.valueOf(key.substring(file ? 4 : 5));
                        String[] pair = numbered.get(n);
                        if (pair == null) {
                            pair = new String[2];
                            numbered.put(n, pair);
                        }
                        pair[file ? 0 : 1] = line.substring(eq + 1).trim();
                    }
                } else if (line.regionMatches(true, 0, "#EXTINF:", 0, 8)) {
                    int comma = line.indexOf(',');
                    // The text after the first comma of #EXTINF titles the next track line only.
                    pendingTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    result.add(new AudioItem(resolve(uri, web, line), pendingTitle, entry.description, entry.type));
                    pendingTitle = null;
                }
            }
            // PLS tracks are added in ascending number, not in the order they appear in the file.
            // A number that has a title but no file adds nothing.
            for (String[] pair : numbered.values()) {
                if (pair[0] != null && pair[0].length() > 0) {
                    result.add(new AudioItem(resolve(uri, web, pair[0]), pair[1], entry.description, entry.type));
                }
            }
            return result;
        }

        /**
         * A name listed in the playlist file at base: URIs and absolute paths as they are, others
         * relative to the file (so assets stay relative to the playlist folder).
         */
        private static String resolve(String base, boolean web, String name) throws IOException {
            // Any name containing a colon counts as a URI and is kept as it is.
            if (name.contains(":") || name.startsWith("/")) {
                return name;
            }
            if (web) {
                return new URL(new URL(base), name).toString();
            }
            // Example: base lists/a.m3u and name b.mp3 give lists/b.mp3. A base without a slash
            // gives just the name.
            return base.substring(0, base.lastIndexOf('/') + 1) + name;
        }

        private static String fetch(String url) throws IOException {
            URLConnection connection = new URL(url).openConnection();
            // 15 s for connecting and for each read; a timeout fails the whole expansion.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                InputStream in = connection.getInputStream();
                try {
                    return readAll(in);
                } finally {
                    in.close();
                }
            } finally {
                // Disconnects even when opening or reading the stream failed.
                if (connection instanceof HttpURLConnection) {
                    ((HttpURLConnection) connection).disconnect();
                }
            }
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        // All text, saved playlists and listed files alike, is decoded as UTF-8.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
