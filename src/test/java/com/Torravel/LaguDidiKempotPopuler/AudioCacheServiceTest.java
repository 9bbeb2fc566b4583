/*
 * Tests AudioCacheService against a local HTTP server that serves a 2.5 MiB payload at /song.mp3,
 * holds /slow.mp3 on a latch and answers 404 to any other path. Each service the cache starts is
 * taken from the started-services queue and run on the test thread, so the tests control the order
 * of downloader, loader, saver and updater work. A receiver records every cache broadcast in
 * events, which the tests compare with the expected sequence of statuses and results. tearDown
 * releases the latch, destroys every controller built, unregisters the receiver and stops the
 * server.
 */
package com.Torravel.LaguDidiKempotPopuler;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpExchange;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ComponentController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Drives AudioCacheService through its intents and calls as the screens make them, with the
 * services it starts run in turn, against an HTTP server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Package prefix shared by every action, broadcast and extra name used below.
     */
    private static final String P = "com.Torravel.LaguDidiKempotPopuler.";

    /**
     * 5 * 1024 * 1024 / 2 is 2,621,440 bytes, past the 2,097,152 that the progress check below
     * needs.
     */
    private final byte[] data = new byte[5 * 1024 * 1024 / 2]; // more than one 2 MiB progress step
    /**
     * It holds /slow.mp3 answers until counted down, by the cancel test or by tearDown.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /** The cache's broadcasts: a STATUS_CHANGE as its status, the others as "+" and their name. */
    private final List<String> events = new ArrayList<>();
    /**
     * Every controller built here, kept so that tearDown can destroy them.
     */
    private final List<ComponentController<?, ?>> services = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The prefix is cut off to leave the short name, so a DOWNLOADED broadcast is recorded
            // as "+DOWNLOADED" and a status change as its bare status.
            String name = intent.getAction().substring((P + "AudioCache.broadcast.").length());
            events.add(name.equals("STATUS_CHANGE") ? intent.getStringExtra(P + "extra.STATUS") : "+" + name);
        }
    };
    private Application app;
    private LocalServer server;
    private String base;

    @Before
    public void setUp() throws IOException {
        // The cache keeps its files on external storage, as the path checked in the first test
        // shows, so it has to be mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The fixed seed gives the same payload on every run, so bytes read back can be compared.
        new Random(1).nextBytes(data);
        server = new LocalServer(this::serve);
        base = server.base;
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = filter();
        // The receiver listens for nine actions: the status change and eight result broadcasts.
        for (String name : new String[]{"STATUS_CHANGE", "ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "DELETED",
                "LOADED", "SAVED", "CANCELLED", "ERROR"})
            filter.addAction(P + "AudioCache.broadcast." + name);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    private static IntentFilter filter(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    @After
    public void tearDown() {
        // The latch is released first, so a server thread still waiting on /slow.mp3 returns
        // before the server stops.
        release.countDown();
        for (ComponentController<?, ?> service : services) service.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop();
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            // The slow path waits for the latch, at most 10 seconds, so a download can be
            // cancelled while it is still in progress.
            if (path.equals("/slow.mp3")) release.await(10, TimeUnit.SECONDS);
            // Any other path gets a 404 with no body, since a length of -1 means none.
            if (!path.equals("/song.mp3") && !path.equals("/slow.mp3")) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The full length is sent up front, so the client knows the total size of the
            // download.
            exchange.sendResponseHeaders(200, data.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data);
            }
        } catch (InterruptedException | IOException ignored) {
        } finally {
            // It is closed in finally, so the exchange ends on every path, including a 404 or an
            // interrupted wait.
            exchange.close();
        }
    }

    private AudioCacheService startCache() {
        // Only create() is run; the tests call onStartCommand themselves with the start ids they
        // want.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        services.add(controller);
        return controller.get();
    }

    private Intent command(String action) {
        // An explicit intent aimed at the cache service, with no data uri.
        return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
    }

    private Intent download(String path) {
        return command("DOWNLOAD").putExtra(P + "extra.FROM_URI", base + path);
    }

    /** Runs the next started service's intent on this thread and delivers its broadcasts. */
    private void runNext(Class<? extends IntentService> type) {
        Intent intent = shadowOf(app).getNextStartedService();
        // The check fails if the queued service is of another type, which pins the order in which
        // the cache starts its workers.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // handleIntent runs the intent on this thread, and the controller is kept so that tearDown
        // destroys it.
        services.add(Robolectric.buildIntentService(type, intent).create().handleIntent());
        idle();
    }

    private static void idle() {
        // Idling the main looper delivers the local broadcasts waiting in its queue.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // It polls every 5 ms and idles the main looper on each pass, so broadcasts sent from
        // other threads arrive, and it fails after 20 seconds.
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(5)) {
            assertTrue(System.currentTimeMillis() < end);
            idle();
        }
    }

    @Test
    public void downloadsIntoTheCacheFindsItThereAndDeletesIt() throws Exception {
        AudioCacheService cache = startCache();
        String url = base + "/song.mp3";
        Notification[] progress = new Notification[1];
        // It grabs the download notification each time the downloader reports progress, so the
        // last progress value can be read.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
                progress[0] = shadowOf(manager).getNotification(R.id.audio_download_notification);
            }
        }, filter(P + "FileDownloader.broadcast.PROGRESS"));
        // An autoplay intent is passed in, and after the download it must be the first broadcast,
        // seen with action PLAY.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("PLAY"), 0);
        cache.onStartCommand(download("/song.mp3").putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", play), 0, 1);
        runNext(FileDownloader.class);

        // QUEUED, DOWNLOADING and DOWNLOADED are status changes; the "+" entries are the matching
        // result broadcasts.
        assertEquals(asList("QUEUED", "DOWNLOADING", "+DOWNLOADING", "DOWNLOADED", "+DOWNLOADED"), events);
        File file = new File(cache.getPath(url));
        assertEquals(new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.Torravel.LaguDidiKempotPopuler/cache/audio/song.mp3"), file);
        // The file on disk holds the served payload byte for byte.
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
        // getPath resolves the item's bare file name to the same file as its URL.
        assertEquals(file.getPath(), cache.getPath(cache.getItem(url).fileName));
        // At least 2,097,152 bytes must have been reported, so a progress update past the first 2
        // MiB was posted.
        assertTrue(progress[0].extras.getInt(Notification.EXTRA_PROGRESS) >= 2 * 1024 * 1024);
        assertEquals("PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(cache).isForegroundStopped());

        // a URL already cached is not downloaded again, and raises no download notification
        events.clear();
        // A second request with start id 2 finds the URL cached, answers with READY and
        // ALREADY_IN_CACHE, and starts no downloader.
        cache.onStartCommand(download("/song.mp3"), 0, 2);
        idle();
        assertEquals(asList("READY", "+ALREADY_IN_CACHE"), events);
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(cache).isForegroundStopped());

        events.clear();
        cache.onStartCommand(command("DELETE").putExtra(P + "extra.FROM_URI", url), 0, 3);
        // Deletion finishes away from the main looper, so the test waits for its broadcast rather
        // than idling once.
        await(() -> events.contains("+DELETED"));
        assertFalse(file.exists());
        assertEquals(asList("READY", "+DELETED"), events);
        assertFalse(cache.isCached(url));
    }

    @Test
    public void aFailedDownloadIsAnError() {
        AudioCacheService cache = startCache();
        // /missing.mp3 gets a 404 from the server.
        cache.onStartCommand(download("/missing.mp3"), 0, 1);
        runNext(FileDownloader.class);

        // A failed download still passes through DOWNLOADING before ERROR.
        assertEquals(asList("QUEUED", "DOWNLOADING", "+DOWNLOADING", "ERROR", "+ERROR"), events);
        assertFalse(cache.isCached(base + "/missing.mp3"));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancelDownloadStopsTheRunningDownload() throws Exception {
        AudioCacheService cache = startCache();
        String url = base + "/slow.mp3";
        cache.onStartCommand(download("/slow.mp3"), 0, 1);
        // The downloader is started by hand instead of through runNext, so the test goes on while
        // the request waits on the latch.
        ServiceController<FileDownloader> downloader = Robolectric
                .buildService(FileDownloader.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        await(() -> events.contains("DOWNLOADING"));

        // Cancelling queues a second intent for the downloader, which is handed to it below as
        // start id 2.
        cache.cancelDownload(url);
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        downloader.destroy(); // as its stopSelf does
        idle();
        // The item is CANCELLED before the server has answered.
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(url).state);
        assertTrue(shadowOf(cache).isForegroundStopped());
        // once the server answers, the transfer ends and reports the cancel again
        release.countDown();
        // The transfer's own cancel report makes two CANCELLED statuses in all.
        await(() -> Collections.frequency(events, "CANCELLED") == 2);
        assertFalse(cache.isCached(url));
    }

    @Test
    public void savesTheCacheToItsFileAndLoadsItBack() throws Exception {
        AudioCacheService cache = startCache();
        // Selecting a cache file queues a loader at once, and with no file yet only an error
        // result is broadcast.
        cache.selectCache("saved.dat");
        runNext(AudioCacheLoader.class);
        assertEquals(asList("+ERROR"), events); // no such file yet

        // A URL is marked downloaded directly, so the saver has an entry to write.
        cache.setStatus("http://host/a.mp3", CacheItem.CacheState.DOWNLOADED);
        cache.onStartCommand(command("SAVE_CACHE"), 0, 1);
        runNext(AudioCacheSaver.class);
        assertTrue(events.contains("+SAVED"));
        // Saved caches go to the app's internal files directory.
        assertTrue(new File(app.getFilesDir(), "saved.dat").exists());

        // the service stops; the next one holds an empty cache under that name, then reads the file back
        services.remove(0).destroy();
        // AudioCacheMap(null) has no removal callback, and it leaves the restarted service an
        // empty map until LOAD_CACHE reads the file.
        AudioCacheService.putCache("saved.dat", new AudioCacheMap(null));
        AudioCacheService restarted = startCache();
        restarted.selectCache("saved.dat");
        assertFalse(restarted.isTracked("http://host/a.mp3"));
        restarted.onStartCommand(command("LOAD_CACHE"), 0, 1);
        runNext(AudioCacheLoader.class);
        assertTrue(events.contains("+LOADED"));
        // The entry written before the restart comes back with its DOWNLOADED state.
        assertEquals(CacheItem.CacheState.DOWNLOADED, restarted.getItem("http://host/a.mp3").state);
    }

    @Test
    public void selectsCacheFilesRecordsDownloadsInTheirOwnAndMergesThem() throws Exception {
        AudioCacheService cache = startCache();
        String url = base + "/song.mp3";
        cache.selectCache("playlist.dat");
        runNext(AudioCacheLoader.class);
        cache.onStartCommand(download("/song.mp3"), 0, 1);
        // The downloader's intent is taken but not run, so the download can finish after the cache
        // switch.
        Intent request = shadowOf(app).getNextStartedService();

        // switching saves the cache left and loads the one chosen
        cache.selectCache("shared.dat");
        // The saver runs before the loader, so playlist.dat is written before shared.dat replaces
        // it.
        runNext(AudioCacheSaver.class);
        runNext(AudioCacheLoader.class);
        assertFalse(cache.isTracked(url));

        // the download finishes for playlist.dat, which the updater records it in
        services.add(Robolectric.buildIntentService(FileDownloader.class, request).create().handleIntent());
        idle();
        // The finished download goes to an updater, which records it in playlist.dat and not in
        // the current shared.dat.
        runNext(AudioCacheUpdater.class);
        assertTrue(events.contains("+DOWNLOADED"));
        assertFalse(cache.isTracked(url));
        // playlist.dat is read directly to prove that the record landed there.
        AudioCacheMap recorded = new AudioCacheMap(null);
        try (InputStream in = app.openFileInput("playlist.dat")) {
            recorded.read(in);
        }
        assertTrue(recorded.isCached(url));
        if (shadowOf(app).peekNextStartedService() != null) runNext(AudioCacheSaver.class); // the current cache, if changed

        // Merging loads playlist.dat into the current cache, after which the file is removed, so a
        // second merge starts nothing.
        cache.mergeCache("playlist.dat");
        runNext(AudioCacheLoader.class);
        assertTrue(cache.isCached(url));
        // The file is removed off the main looper, so the test waits for it before merging again.
        await(() -> !new File(app.getFilesDir(), "playlist.dat").exists());
        cache.mergeCache("playlist.dat");
        assertNull(shadowOf(app).getNextStartedService());

        // a missing file is remembered and not tried again
        cache.mergeCache("missing.dat");
        runNext(AudioCacheLoader.class);
        cache.mergeCache("missing.dat");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void mergingKeepsOneFileOfAUrlCachedInBoth() throws IOException {
        List<String> removed = new ArrayList<>();
        // The callback logs each file the map drops, with its deleted flag.
        AudioCacheMap loaded = new AudioCacheMap((url, path, deleted) -> removed.add(path + " " + deleted));
        AudioCacheMap current = new AudioCacheMap(null);
        String old = cacheFile(loaded, "http://host/a.mp3");
        String kept = cacheFile(current, "http://host/a.mp3");

        // Both maps hold a file for the same URL; after the merge, current's path is kept,
        // loaded's file is dropped with deleted true, and the kept file is still on disk.
        loaded.merge(current);
        assertEquals(kept, loaded.getPath("http://host/a.mp3"));
        assertTrue(new File(kept).exists());
        assertEquals(asList(old + " true"), removed);
    }

    private static String cacheFile(AudioCacheMap cache, String url) throws IOException {
        // The directory is made first, because createNewFile fails if its parent is missing.
        new File(cache.getDirectory()).mkdirs();
        String path = cache.createPath(url);
        new File(path).createNewFile();
        cache.setPath(url, path);
        // Marking the URL downloaded makes it a cached entry on both sides of the merge.
        cache.setDownloaded(url, true);
        return path;
    }
}
