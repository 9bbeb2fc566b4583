/*
 * One track of a playlist: a bundled asset, a web file or a live stream.
 */
package com.Torravel.LaguDidiKempotPopuler;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class AudioItem implements Parcelable {

    /** The track types; a playlist's types array names them. */
    public enum MediaType {
        /**
         * WEB_FILE alone counts as cacheable and as having a URL. ASSET items are played from the
         * app's assets, and only LIVE_STREAM reports isLive.
         */
        ASSET, WEB_FILE, LIVE_STREAM;

        public boolean isLive() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * One shared instance returned by every empty() call; its url, title, description and type are
     * null.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, null);

    public final String url;
    public final String title;
    public final String description;
    public final MediaType type;
    /**
     * These are not set by the constructor, so they stay null until assigned; they still travel
     * through the parcel.
     */
    public String artist;
    public String album;
    public String year;

    AudioItem(String url, String title, String description, MediaType type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == MediaType.ASSET;
    }

    public boolean isCacheable() {
        return type == MediaType.WEB_FILE;
    }

    public boolean hasUrl() {
        return type == MediaType.WEB_FILE;
    }

    /** The same object, or a track with the same url and title. */
    public boolean isSameAs(AudioItem other) {
        // This needs a non-null url, so two distinct items with null urls never match, while two
        // null titles do. For example, url "x" with titles "A" and "A" matches, but titles "A" and
        // "B" do not.
        return this == other || (other != null && url != null && url.equals(other.url)
                && TextUtils.equals(title, other.title));
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same, and a null and a non-null never do, because a null a fails
        // the check and a.isSameAs(null) is false.
        return a == b || (a != null && a.isSameAs(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // createFromParcel reads the fields back in exactly this order, so the two must change
        // together. The type is written as its name, or null when there is none.
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type != null ? type.name() : null);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String url = in.readString(), title = in.readString(), description = in.readString(), type = in.readString();
            // MediaType.valueOf throws IllegalArgumentException for a name that matches no
            // constant.
            AudioItem item = new AudioItem(url, title, description, type != null ? MediaType.valueOf(type) : null);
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
