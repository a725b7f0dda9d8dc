package com.garvodor.kidungwahyukolosebomp3;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of entry the track type arrays name, in lower case: "asset", "url", "stream",
     * "playlist".
     */
    enum Type {
        /** A file bundled in the playlist's asset folder. */
        ASSET,
        /** A remote file. */
        URL,
        /** A live stream. */
        STREAM,
        /** A remote M3U playlist, expanded into its entries. */
        PLAYLIST;

        boolean isLiveStream() {
            return this == STREAM;
        }

        static Type fromString(String name) {
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    String uri;
    String title;
    String description;
    String album;
    String artist;
    String year;
    Type type;

    AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    boolean isAsset() {
        return type == Type.ASSET;
    }

    boolean isDownloadable() {
        return type == Type.URL;
    }

    /**
     * The path of a bundled track in the assets: in the playlist's folder, when it has one.
     */
    String getAssetPath(String folder) {
        return folder != null && folder.length() > 0 ? folder + "/" + uri : uri;
    }

    /**
     * Remote tracks have an address worth sharing; a bundled file has none.
     */
    boolean shouldShareUri() {
        return type == Type.URL || type == Type.STREAM;
    }

    /**
     * The address trimmed and decoded, so two spellings of one address compare equal.
     */
    static String normalizeUri(String uri) {
        return Uri.decode(uri.trim());
    }

    static boolean same(AudioItem a, AudioItem b) {
        return ObjectUtils.equal(a, b);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description) && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(artist, other.artist) && ObjectUtils.equal(year, other.year)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        return uri == null ? 0 : uri.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
