/*
 * Holds one playlist track and passes it between components as a Parcelable. Where the track lives
 * is decided from the uri string alone. A scheme other than file makes it remote, a file: prefix
 * or leading slash makes it local, and any other non-empty text is an asset name.
 */
package net.calsazo.khaledrachid3mp3;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. The uri is a remote address, a local file, or a file name bundled in the
 * app's assets under the playlist's folder. Duration is in seconds.
 */
public class AudioItem implements Parcelable {

    /** What a track-type string of the resource arrays names. */
    public enum Type {
        FILE, LIVE_STREAM, FEED;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /** Reads a track-type string such as "file", "live_stream" or "feed"; anything else is a file. */
        public static Type fromName(String name) {
            try {
                // E.g. " Live_Stream " becomes LIVE_STREAM. Locale.US keeps the upper-casing the
                // same in every locale. An unknown or null name throws and falls back to FILE.
                return valueOf(name.trim().toUpperCase(Locale.US));
            } catch (RuntimeException e) {
                return FILE;
            }
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", Type.FILE);

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public String date;
    public int duration;
    public Type type;

    public AudioItem(String uri, String title, Type type) {
        this.uri = uri;
        this.title = title;
        this.type = type;
    }

    /** An item that matches no track. */
    public static AudioItem empty() {
        // The same shared instance is returned on every call.
        return EMPTY;
    }

    public static boolean same(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    /** The same track: the same address and title. */
    public boolean isSameAs(AudioItem other) {
        // This item's uri must not be null; two null titles count as equal.
        return other != null && uri.equals(other.uri)
                && (title == null ? other.title == null : title.equals(other.title));
    }

    public boolean isRemote() {
        int schemeEnd = uri.indexOf("://");
        return schemeEnd > 0 && !uri.startsWith("file:");
    }

    public boolean isLocalFile() {
        return uri.startsWith("file:") || uri.startsWith("/");
    }

    /** A file bundled in the app's assets. */
    public boolean isAsset() {
        // E.g. "song.mp3" is an asset, while "" is none of the three kinds.
        return uri.length() > 0 && !isRemote() && !isLocalFile();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the read order in createFromParcel, and type must not be null
        // here.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(date);
        out.writeInt(duration);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Arguments are evaluated left to right, so uri is read before title, as they were
            // written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), null);
            item.description = in.readString();
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.date = in.readString();
            item.duration = in.readInt();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
