/*
 * Drives the per-screen playlist managers as IntentServices, finding each class by its number.
 * Intents use actions under each manager's own prefix and are handled by invoking onHandleIntent
 * reflectively, and each call's local broadcasts are captured. Each manager's static current
 * playlist is set and read through setCurrentPlaylist and getCurrentPlaylist; tests hand in shells
 * for expanding that way and read back what loading produced. The tests cover round trips for
 * every manager, load outcomes and staleness, the status kept in SharedPreferences, and
 * cancelling.
 */
package com.Torravel.LaguDidiKempotPopuler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Sends the managers their intents as a screen does and reads their broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String P = "com.Torravel.LaguDidiKempotPopuler.";
    private static final String EXTRA = P + "PlaylistManager.extra.";
    /**
     * All managers are given the Audio564821 track arrays, so each expands to the same two tracks.
     */
    private static final String[] MANAGERS = {"564799", "564821", "564831", "564844", "564846", "564847"};

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * A playlist with a fixed key and owner, with tracks from the Audio564821 resource arrays or
     * with none.
     */
    private static Playlist shell(boolean tracks) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        if (tracks) {
            builder.addTracks(RuntimeEnvironment.getApplication(), R.array.Audio564821_track_files,
                    R.array.Audio564821_track_titles, R.array.Audio564821_track_descriptions, R.array.Audio564821_track_types);
        }
        builder.playlistKey = "Audio564821/playlist_1";
        builder.ownerClass = P + "Audio564821";
        return builder.build();
    }

    private Intent intent(String number, String action, String fileName) {
        // Actions use the numbered manager's prefix, while extras share one PlaylistManager prefix
        // across all managers.
        return new Intent(P + "Audio" + number + ".PlaylistManager.action." + action).putExtra(EXTRA + "FILENAME", fileName);
    }

    private Intent expand(String number, String fileName) {
        // The four resource ids and SAVE_AFTER_EXPANDING make a single EXPAND call produce both
        // PLAYLIST_EXPANDED and PLAYLIST_SAVED.
        return intent(number, "EXPAND", fileName).putExtra(EXTRA + "FILES_RES_ID", R.array.Audio564821_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio564821_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio564821_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio564821_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private static Class<?> manager(String number) throws Exception {
        return Class.forName(P + "Audio" + number + "_PlaylistManager");
    }

    private static void setCurrentPlaylist(String number, Playlist playlist) throws Exception {
        // The static method is invoked with a null receiver.
        manager(number).getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, playlist);
    }

    private static Playlist getCurrentPlaylist(String number) throws Exception {
        return (Playlist) manager(number).getDeclaredMethod("getCurrentPlaylist").invoke(null);
    }

    /** Runs the intent on the manager and returns its broadcasts as "NAME" or "NAME:STATUS". */
    private List<String> handle(IntentService service, String number, Intent intent) throws Exception {
        final List<String> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Listens only for this manager number's broadcasts, so other managers cannot add entries.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(P + "Audio" + number + ".PlaylistManager.broadcast." + name);
        }
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                String status = i.getStringExtra(EXTRA + "STATUS");
                // For example, ERROR with status ERROR_LOADING becomes "ERROR:ERROR_LOADING".
                received.add(i.getAction().replaceAll(".*\\.", "") + (status != null ? ":" + status : ""));
            }
        };
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        // getDeclaredMethod looks only at the manager's own class, so this relies on each manager
        // declaring its own onHandleIntent; setAccessible lets a protected override be called from
        // here.
        Method onHandleIntent = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        // Runs on the test thread, so the work is done before this returns.
        onHandleIntent.invoke(service, intent);
        // Idling delivers the queued broadcasts before the receiver is removed.
        shadowOf(Looper.getMainLooper()).idle();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        return received;
    }

    private static IntentService start(String number) throws Exception {
        // asSubclass fails at once if the found class is not an IntentService.
        return (IntentService) Robolectric.buildService(manager(number).asSubclass(IntentService.class)).create().get();
    }

    @Test
    public void eachManagerExpandsSavesAndLoadsUnderTheAppPrefix() throws Exception {
        for (String number : MANAGERS) {
            IntentService service = start(number);
            Playlist shell = shell(false);
            // The creator does not come from the arrays, so finding it after a load shows the
            // saved file keeps the shell's own fields.
            shell.creator = "creator " + number;
            setCurrentPlaylist(number, shell);
            String file = "Audio" + number + "_playlist.json";
            // The number is the assertion message, which shows which manager failed.
            assertEquals(number, Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(service, number, expand(number, file)));
            Playlist expanded = getCurrentPlaylist(number);
            assertEquals(2, expanded.size());
            assertEquals("Track 2", expanded.getItem(1).title);
            assertTrue(expanded.getItem(1).isAsset());

            // Cleared so that the later checks see only what the load read from the file.
            setCurrentPlaylist(number, null);
            assertEquals(number, Arrays.asList("PLAYLIST_LOADED"), handle(service, number, intent(number, "LOAD", file)));
            Playlist loaded = getCurrentPlaylist(number);
            assertEquals("Audio564821/playlist_1", loaded.id);
            assertEquals("creator " + number, loaded.creator);
            assertEquals("Audio564821_2.wav", loaded.getItem(1).url);
        }
    }

    @Test
    public void loadAnswersNotFoundStaleAndErrorAndSaveKeepsItsTime() throws Exception {
        Audio564821_PlaylistManager service = Robolectric.buildService(Audio564821_PlaylistManager.class).create().get();
        Audio564821_PlaylistManager.setCurrentPlaylist(shell(true));
        // The saved timestamp must fall between this time and the check after the save.
        long before = System.currentTimeMillis();
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), handle(service, "564821", intent("564821", "SAVE", "a.json")));
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "a.json");
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());

        // A missing file answers PLAYLIST_NOT_LOADED with status NOT_FOUND, not an ERROR.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND"), handle(service, "564821", intent("564821", "LOAD", "none.json")));
        try (OutputStream out = context.openFileOutput("old.json", Context.MODE_PRIVATE)) {
            // A timestamp of 1000 makes this file old enough that a load without a max-age extra
            // answers STALE.
            out.write("{\"timestamp\":1000,\"id\":\"old\",\"items\":[]}".getBytes("UTF-8"));
        }
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE"), handle(service, "564821", intent("564821", "LOAD", "old.json")));
        // A max age of 0 takes a playlist of any age.
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), handle(service, "564821",
                intent("564821", "LOAD", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L)));
        assertEquals("old", Audio564821_PlaylistManager.getCurrentPlaylist().id);
        // An empty file name answers ERROR with ERROR_LOADING rather than NOT_FOUND.
        assertEquals(Arrays.asList("ERROR:ERROR_LOADING"), handle(service, "564821", intent("564821", "LOAD", "")));
    }

    @Test
    public void theStatusInPreferencesAnswersWhileExpandingAndSaving() throws Exception {
        final Audio564821_PlaylistManager service = Robolectric.buildService(Audio564821_PlaylistManager.class).create().get();
        final List<String> seen = new ArrayList<>();
        // Each status change records the new value plus which of the three static checks are true
        // at that moment.
        SharedPreferences.OnSharedPreferenceChangeListener listener = (prefs, key) -> seen.add(prefs.getString(key, "")
                + (Audio564821_PlaylistManager.isExpanding(service) ? " E" : "")
                + (Audio564821_PlaylistManager.isLoadingOrExpanding(service) ? " LE" : "")
                + (Audio564821_PlaylistManager.isSavingOrExpanding(service) ? " SE" : ""));
        SharedPreferences preferences = context.getSharedPreferences(P + "Audio564821.PlaylistManager", Context.MODE_PRIVATE);
        preferences.registerOnSharedPreferenceChangeListener(listener);
        Audio564821_PlaylistManager.setCurrentPlaylist(shell(false));
        handle(service, "564821", expand("564821", "e.json"));
        handle(service, "564821", intent("564821", "LOAD", "e.json"));
        // EXPANDING makes all three checks true, SAVING only the save check and LOADING only the
        // load check, while EXPANDED, SAVED and FRESH make none true.
        assertEquals(Arrays.asList("EXPANDING E LE SE", "EXPANDED", "SAVING SE", "SAVED", "LOADING LE", "FRESH"), seen);
        preferences.unregisterOnSharedPreferenceChangeListener(listener);

        Audio564821_PlaylistManager.setCurrentPlaylist(null);
        // With no current playlist, expanding fails with ERROR_EXPANDING.
        assertEquals(Arrays.asList("ERROR:ERROR_EXPANDING"), handle(service, "564821", expand("564821", "e.json")));
    }

    @Test
    public void cancelStopsLoadingAndExpanding() throws Exception {
        Audio564821_PlaylistManager service = Robolectric.buildService(Audio564821_PlaylistManager.class).create().get();
        Audio564821_PlaylistManager.setCurrentPlaylist(shell(true));
        handle(service, "564821", intent("564821", "SAVE", "c.json"));
        // CANCEL is passed through onStartCommand rather than handled directly; after it, both the
        // next load and the next expand report cancelled.
        service.onStartCommand(intent("564821", "CANCEL", null), 0, 1);
        assertEquals(Arrays.asList("ERROR:CANCELLED_LOADING"), handle(service, "564821", intent("564821", "LOAD", "c.json")));
        assertEquals(Arrays.asList("ERROR:CANCELLED_EXPANDING"), handle(service, "564821", expand("564821", "c.json")));
    }
}
