/*
 * Tests Playlist both ways it is built: a PlaylistBuilder reads the app's resource arrays of one
 * screen, and a PlaylistExpander takes plain string arrays. The first test checks lookups by
 * position, what kind of track each item is, and that an AudioItem survives a Parcel round trip.
 * The second test checks that stepping wraps at both ends, how two playlists are compared, and
 * that a shuffled order reaches each of five tracks once before stepping back and forth.
 */
package com.Torravel.LaguDidiKempotPopuler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Sets playlistKey before addTracks; the built playlist's id comes from this key, as the first
     * test checks.
     */
    private Playlist build(String key) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.playlistKey = key;
        return builder.addTracks(context, R.array.Audio564821_track_files, R.array.Audio564821_track_titles,
                R.array.Audio564821_track_descriptions, R.array.Audio564821_track_types).build();
    }

    @Test
    public void theBuilderBuildsFromTheArraysOfAnExpandableScreen() {
        assertTrue(Playlist.isExpandable(context, R.array.Audio564821_track_types, R.array.Audio564821_track_files));
        Playlist playlist = build("key");
        assertEquals("key", playlist.id);
        assertEquals(2, playlist.size());
        assertEquals("Track 2", playlist.getItem(1).title);
        assertEquals("Audio564821_1.wav", playlist.getUrl(0));
        // The first track is an asset, so it is neither cacheable nor has a url.
        assertTrue(playlist.getItem(0).isAsset() && !playlist.getItem(0).isCacheable() && !playlist.getItem(0).hasUrl());
        // Asking past the end, position 2 of two tracks, answers null rather than throwing.
        assertNull(playlist.getItem(2));

        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(playlist.getItem(1), 0);
        // Rewinds to the start; without this the read would begin after the written item.
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        assertTrue(copy.isSameAs(playlist.getItem(1)) && copy.type == AudioItem.MediaType.ASSET);
        // indexOf finds the item read back from the parcel at position 1, by matching its content.
        assertEquals(1, playlist.indexOf(copy));
        assertFalse(copy.isSameAs(AudioItem.empty()));
    }

    @Test
    public void stepsWrapAndAShuffledOrderVisitsEachTrackOnce() {
        // new String[5] leaves every title and description null.
        Playlist playlist = new Playlist.PlaylistExpander("id", null).addTracks(new String[] {"a", "b", "c", "d", "e"},
                new String[5], new String[5], new String[] {"WEB_FILE", "WEB_FILE", "WEB_FILE", "LIVE_STREAM", "ASSET"}).build();
        // From the start, previous wraps to 4, the last of five tracks.
        playlist.previous();
        assertEquals(4, playlist.getCurrentIndex());
        // next answers false where it wraps from 4 back to 0, and true for an ordinary step such
        // as 0 to 1.
        assertFalse(playlist.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.AdvanceMode.MANUAL));
        assertTrue(playlist.isCurrent(1));
        assertEquals(3, playlist.indexOfUrl("d"));

        Playlist other = new Playlist.PlaylistExpander("id", null).addTracks(new String[] {"a", "b", "c", "d", "e"},
                new String[5], new String[5], new String[] {"WEB_FILE", "WEB_FILE", "WEB_FILE", "LIVE_STREAM", "ASSET"}).build();
        // Separate instances built from the same arrays match and keep the same order.
        assertTrue(playlist.matches(other) && !playlist.isSameInstance(other) && playlist.hasSameOrder(other));
        // A playlist of other tracks does not match, and neither does null.
        assertFalse(playlist.matches(build("key")) || playlist.matches(null));

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        Set<Integer> visited = new HashSet<>();
        for (int i = 0; i < 5; i++) {
            playlist.next(Playlist.AdvanceMode.MANUAL);
            visited.add(playlist.getCurrentIndex());
        }
        // Five manual steps in shuffle mode land on five different positions, so each track comes
        // once.
        assertEquals(5, visited.size());
        int current = playlist.getCurrentIndex();
        playlist.previous();
        playlist.next(Playlist.AdvanceMode.MANUAL);
        // previous and then next come back to the same track, so the shuffled order is followed in
        // both directions.
        assertEquals(current, playlist.getCurrentIndex());
    }
}
