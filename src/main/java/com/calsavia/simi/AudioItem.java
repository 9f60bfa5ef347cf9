/*
 * Parcelable value type for a playlist track, carrying its URI, text fields and Type. Its helpers
 * classify the URI as an asset, remote or web address, and isSame compares tracks by URI alone.
 * writeToParcel and CREATOR must read and write the fields in the same order.
 */
package com.calsavia.simi;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is an asset name under the playlist folder, or a URL. The type
 * comes from the playlist's track types array ("file" or "live_stream").
 */
public class AudioItem implements Parcelable {

    public enum Type {
        FILE, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * Unknown or empty names count as FILE.
         */
        static Type parse(String name) {
            // The match trims and ignores case, so " live_stream " and "Live_Stream" both give
            // LIVE_STREAM, while null gives FILE.
            return name != null && LIVE_STREAM.name().equalsIgnoreCase(name.trim()) ? LIVE_STREAM : FILE;
        }
    }

    String uri;
    String title;
    String description;
    String artist;
    String album;
    String year;
    Type type = Type.FILE;

    AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    static AudioItem empty() {
        return new AudioItem("", "", "", Type.FILE);
    }

    /**
     * Any URI with a scheme other than file:, such as http: or rtsp:.
     */
    boolean isRemote() {
        return uri != null && uri.contains("://") && !uri.regionMatches(true, 0, "file:", 0, 5);
    }

    boolean isWebUrl() {
        return uri != null && (uri.regionMatches(true, 0, "http://", 0, 7) || uri.regionMatches(true, 0, "https://", 0, 8));
    }

    /**
     * A plain relative name, opened from the playlist folder in the assets.
     */
    boolean isAsset() {
        // Any colon or leading slash rules out an asset, so "a.mp3" and "sub/a.mp3" qualify but
        // "/sdcard/a.mp3" and "file:a.mp3" do not; an empty URI is not an asset.
        return uri != null && uri.length() > 0 && !uri.contains(":") && !uri.startsWith("/");
    }

    /**
     * Trims the URI and drops a trailing slash, so "http://a/b/" and " http://a/b" compare equal.
     */
    static String normalizeUri(String uri) {
        String normalized = uri == null ? "" : uri.trim();
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    /**
     * The same track: both null, or both with the same normalized URI, ignoring case.
     */
    static boolean isSame(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            // When exactly one side is null, the result is false.
            return a == b;
        }
        // Unlike equals, this ignores the title, tags and type, so two items with different titles
        // but the same URI count as the same track.
        return normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description) && ObjectUtils.equal(artist, other.artist)
                && ObjectUtils.equal(album, other.album) && ObjectUtils.equal(year, other.year) && type == other.type;
    }

    @Override
    public int hashCode() {
        // Only uri is hashed; items that are equal under equals share a uri and so share a hash
        // code.
        return uri == null ? 0 : uri.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The values are read in the order writeToParcel wrote them, with the first three
            // strings filling uri, title and description; the type is then set from the last
            // string.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.FILE);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            // valueOf takes the exact name written by type.name() and is case-sensitive, unlike
            // Type.parse.
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
