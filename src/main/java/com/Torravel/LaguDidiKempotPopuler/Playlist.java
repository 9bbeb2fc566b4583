/*
 * A playlist: its tracks, the current index, a play order for shuffling, and the modes a screen sets.
 * PlaylistBuilder builds one from a screen's resource arrays, PlaylistExpander expands one inside a
 * playlist manager, PlaylistLoader saves one to and loads one from an app-private JSON file.
 */
package com.Torravel.LaguDidiKempotPopuler;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum AdvanceMode { MANUAL }

    public enum PlaylistSource { AUTOMATIC }

    public String id;
    public String title;
    public String ownerClass;
    public String folder;
    public String description;
    public String creator;
    public String category;
    public String artwork;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * Tracks in the order they were added; order holds the play order as indexes into items, which
     * match item positions until shuffle() rearranges them.
     */
    private final List<AudioItem> items = new ArrayList<>();
    private final List<Integer> order = new ArrayList<>();
    /**
     * -1 means no track is current, so getCurrentItem() returns null until an index is set.
     */
    private int currentIndex = -1;

    /** True when the screen's arrays hold tracks: its playlist then comes from its manager. */
    public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
        Resources resources = context.getResources();
        // Both arrays must be non-empty: an empty files array or an empty types array makes the
        // screen not expandable.
        return resources.getStringArray(filesArrayId).length > 0 && resources.getStringArray(typesArrayId).length > 0;
    }

    /** Called before a screen hands a new playlist to the service; there is nothing to prepare. */
    public static void prepare() {
    }

    private void add(AudioItem item) {
        // The index is recorded before the item is appended, so it equals the item's position:
        // adding to a list of two stores 2 in order and puts the item at 2.
        order.add(items.size());
        items.add(item);
    }

    private void addTracks(String[] files, String[] titles, String[] descriptions, String[] types,
            PlaylistExpander expander) {
        // The arrays are read in parallel by file index, so titles, descriptions and types need at
        // least as many entries as files. A cancel from the expander's other thread ends the loop
        // early and keeps only the tracks already added. A type name that is not a MediaType
        // constant makes valueOf throw.
        for (int i = 0; i < files.length && (expander == null || !expander.cancelled); i++) {
            add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.MediaType.valueOf(types[i])));
        }
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * The index is not range-checked; an invalid index only makes getCurrentItem() and getItem()
     * return null.
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrent(int position) {
        return position == currentIndex;
    }

    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.areSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).url, url)) {
                return i;
            }
        }
        return -1;
    }

    // Play-order position of the current index, and the index at a play-order position.
    private int position() {
        // In shuffle mode, the position is where the current index sits in order; when no track is
        // current, indexOf gives -1. In sequential mode the index is itself the position and order
        // is not read.
        return shuffleMode == ShuffleMode.SHUFFLE ? order.indexOf(currentIndex) : currentIndex;
    }

    private int indexAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order.get(position) : position;
    }

    public void previous() {
        if (!items.isEmpty()) {
            int position = position() - 1;
            // With 3 tracks in sequential mode and index 0, the position becomes -1 and wraps to
            // the last track, index 2. With no current track, -1 - 1 also wraps to the last track.
            currentIndex = indexAt(position < 0 ? items.size() - 1 : position);
        }
    }

    /** Steps to the next track in play order; after the last it wraps to the first and returns false. */
    public boolean next(AdvanceMode mode) {
        if (items.isEmpty()) {
            return false;
        }
        // With 3 tracks and the last one current, the position becomes 3, which wraps to 0 and
        // returns false. With no current track, the position is 0, the first track in play order.
        int position = position() + 1;
        boolean wrapped = position >= items.size();
        currentIndex = indexAt(wrapped ? 0 : position);
        return !wrapped;
    }

    public void shuffle() {
        // Only the play order is shuffled: items and currentIndex stay as they are, and only
        // shuffle mode reads the new order.
        Collections.shuffle(order);
    }

    /** The same playlist: the same id, in this or another object. */
    public boolean matches(Playlist other) {
        // Two playlists that both have a null id also match, because TextUtils.equals treats two
        // nulls as equal.
        return other != null && TextUtils.equals(id, other.id);
    }

    public boolean isSameInstance(Object other) {
        return this == other;
    }

    /** The same tracks in the same play order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int position = 0; position < size(); position++) {
            // Each side is walked in its own play order, so the same tracks in a different
            // shuffle, or in a different shuffle mode, do not count as the same order.
            if (!AudioItem.areSame(items.get(indexAt(position)), other.items.get(other.indexAt(position)))) {
                return false;
            }
        }
        return true;
    }

    /** Builds a screen's playlist, with the tracks of its resource arrays or none. */
    public static class PlaylistBuilder {
        public String playlistKey;
        public String ownerClass;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * build() returns this same object on every call, so tracks added after a build also show
         * up in the playlist already returned.
         */
        private final Playlist playlist = new Playlist();

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder addTracks(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
            Resources resources = context.getResources();
            playlist.addTracks(resources.getStringArray(filesId), resources.getStringArray(titlesId),
                    resources.getStringArray(descriptionsId), resources.getStringArray(typesId), null);
            return this;
        }

        public Playlist build() {
            // playlistKey becomes the playlist id that matches() compares; source is not copied.
            playlist.id = playlistKey;
            playlist.ownerClass = ownerClass;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }
    }

    /** Expands a playlist from the arrays a manager reads, on the manager's thread; cancel() stops it. */
    public static class PlaylistExpander {
        public String description;
        public String creator;
        public String category;
        public String artwork;
        private final Playlist playlist = new Playlist();
        /**
         * The flags are volatile, so a cancel() from another thread is seen by the add loop
         * running on the manager's thread.
         */
        private volatile boolean started, finished, cancelled;

        public PlaylistExpander(String id, String title) {
            playlist.id = id;
            playlist.title = title;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            started = true;
            playlist.addTracks(files, titles, descriptions, types, this);
            return this;
        }

        /** The expanded playlist, or null when it was cancelled. */
        public Playlist build() {
            // finished is set even on a cancel, so isRunning() turns false in both cases.
            finished = true;
            if (cancelled) {
                return null;
            }
            playlist.description = description;
            playlist.creator = creator;
            playlist.category = category;
            playlist.artwork = artwork;
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            // True only between the first addTracks call and build.
            return started && !finished;
        }

        public boolean isPending() {
            return !started;
        }
    }

    /** Saves a playlist to an app-private JSON file with its save time, and loads it back. */
    public static class PlaylistLoader {
        public enum State { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * Volatile, so another thread can set CANCELLED to stop a load that is running.
         */
        public volatile State state = State.PENDING;
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public void load(Context context, String fileName) throws IOException {
            state = State.LOADING;
            try (InputStream in = context.openFileInput(fileName)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // The whole file is read into memory before parsing; read returns -1 at the end of
                // the stream, which ends the loop.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist loaded = new Playlist();
                // optString with a null fallback gives null for a missing key. save leaves out
                // null fields, so nulls come back as null.
                loaded.id = json.optString("id", null);
                loaded.title = json.optString("title", null);
                loaded.ownerClass = json.optString("ownerClass", null);
                loaded.folder = json.optString("folder", null);
                loaded.description = json.optString("description", null);
                loaded.creator = json.optString("creator", null);
                loaded.category = json.optString("category", null);
                loaded.artwork = json.optString("artwork", null);
                JSONArray items = json.getJSONArray("items");
                // Setting CANCELLED stops reading items. The playlist read so far is still kept,
                // and the state stays CANCELLED instead of becoming DONE.
                for (int i = 0; i < items.length() && state != State.CANCELLED; i++) {
                    JSONObject item = items.getJSONObject(i);
                    loaded.add(new AudioItem(item.optString("url", null), item.optString("title", null),
                            item.optString("description", null), AudioItem.MediaType.valueOf(item.getString("type"))));
                }
                // Missing "items" or "timestamp" keys throw JSONException, and an unknown type
                // name throws IllegalArgumentException; both are turned into an IOException below,
                // with the state set to FAILED.
                timestamp = json.getLong("timestamp");
                playlist = loaded;
                // Only a load that was not cancelled is marked DONE.
                if (state == State.LOADING) {
                    state = State.DONE;
                }
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        public void save(Context context, String fileName) throws IOException {
            state = State.SAVING;
            // MODE_PRIVATE replaces any earlier file of the same name. The playlist must already
            // be set, either through the one-argument constructor or by an earlier load.
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    items.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name()));
                }
                // The timestamp is the save time, which load reads back into the timestamp field.
                // Putting a null value leaves that key out of the object.
                JSONObject json = new JSONObject().put("timestamp", System.currentTimeMillis())
                        .put("id", playlist.id).put("title", playlist.title).put("ownerClass", playlist.ownerClass)
                        .put("folder", playlist.folder).put("description", playlist.description)
                        .put("creator", playlist.creator).put("category", playlist.category)
                        .put("artwork", playlist.artwork).put("items", items);
                out.write(json.toString().getBytes("UTF-8"));
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
        }

        public Playlist getPlaylist(Context context) {
            // Null until a playlist is given to the constructor or a load assigns one; the context
            // is not read.
            return playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        public boolean isLoading() {
            return state == State.LOADING;
        }

        public boolean isSaving() {
            return state == State.SAVING;
        }
    }
}
