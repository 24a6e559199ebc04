package com.mivorio.dev920356.app1063314;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset in the playlist's folder, a remote file or a live stream.
 * The uri is the asset's file name or the remote address, and is the key of the download cache.
 */
public class AudioItem implements Parcelable {
    /** Where a track comes from; the track types arrays name these in lower case. */
    public enum Source {
        ASSET, FILE, STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, null, null, Source.FILE);

    public String title;
    public String description;
    public String uri;
    public Source source;
    public String artist;
    public String album;
    public String year;

    public AudioItem(String title, String description, String uri, Source source) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.source = source;
    }

    /** The placeholder that matches no track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && a.matches(b);
    }

    public boolean matches(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri);
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /** A remote track has an address worth sharing. */
    public boolean showsUrl() {
        return !isAsset() && uri != null && uri.length() > 0;
    }

    /** Only remote tracks can go to the download cache. */
    public boolean isSupported() {
        return !isAsset();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(source.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Source.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
