/*
 * Runs FileDownloader through a Robolectric service controller against a LocalServer whose handler
 * serves a random payload, a slow variant that stalls halfway, an HTML page and 404s. Each request
 * is started with startCommand, and the test then polls until a matching local broadcast arrives,
 * idling the main looper as it goes, since the transfer runs on the service's worker thread. All
 * broadcasts stay in one list so their order and extras can be checked. A latch blocks the slow
 * handler; the cancel test releases it, and tearDown releases it again so no server thread is left
 * waiting.
 */
package com.Torravel.LaguDidiKempotPopuler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpExchange;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Runs FileDownloader as an IntentService against an HTTP server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String BROADCAST = "com.Torravel.LaguDidiKempotPopuler.FileDownloader.broadcast.";
    private static final String EXTRA = "com.Torravel.LaguDidiKempotPopuler.extra.";

    /**
     * 5 MiB / 2 is 2,621,440 bytes, which passes the 2,097,152-byte step once, so one PROGRESS
     * broadcast is expected before DOWNLOADED.
     */
    private final byte[] data = new byte[5 * 1024 * 1024 / 2]; // more than one 2 MiB progress step
    /**
     * Holds the slow handler between its two halves; counted down by the cancel test and again in
     * tearDown.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final List<Intent> broadcasts = new ArrayList<>();
    private LocalServer server;
    private String base;
    private File dir;
    private ServiceController<FileDownloader> controller;
    /**
     * Incremented before each startCommand so every request gets a distinct start id.
     */
    private int startId;

    @Before
    public void setUp() throws IOException {
        // A fixed seed gives the same payload on every run.
        new Random(1).nextBytes(data);
        server = new LocalServer(this::serve);
        base = server.base;
        Context context = RuntimeEnvironment.getApplication();
        // Downloads go into a folder under the cache dir, which tests check afterwards for exactly
        // one file or none.
        dir = new File(context.getCacheDir(), "downloads");
        dir.mkdirs();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"})
            filter.addAction(BROADCAST + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        controller = Robolectric.buildService(FileDownloader.class).create();
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop();
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // /song.mp3 sends the payload once with its exact length; /slow.mp3 declares twice the
        // length, sends one copy, then waits up to 10 s on the latch before the second, leaving a
        // partial transfer to cancel.
        if (path.equals("/song.mp3") || path.equals("/slow.mp3")) {
            boolean slow = path.equals("/slow.mp3");
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, slow ? 2L * data.length : data.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data);
                if (slow) {
                    // the rest only once the test has sent its cancel
                    out.flush();
                    release.await(10, TimeUnit.SECONDS);
                    out.write(data);
                }
            } catch (InterruptedException | IOException ignored) {
            }
        } else if (path.equals("/page.mp3")) {
            // The .mp3 name is answered as text/html, which the unacceptable MIME type test
            // rejects.
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, 6);
            exchange.getResponseBody().write("<html>".getBytes());
            exchange.close();
        } else {
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        }
    }

    private Intent request(String path, String toPath) {
        // AUTOPLAY is set so tests can check that it is echoed on the result broadcasts; a null
        // toPath is put as a null extra.
        return new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", base + path)
                .putExtra(EXTRA + "TO_PATH", toPath)
                .putExtra(EXTRA + "AUTOPLAY", true);
    }

    /** Starts the intent and returns the first broadcast it gets of the given actions. */
    private Intent run(Intent intent, String... actions) throws InterruptedException {
        // Only broadcasts from this index on are searched, so results of earlier requests are not
        // matched again.
        int seen = broadcasts.size();
        controller.withIntent(intent).startCommand(0, ++startId);
        // With no actions given, waits for any of the three final outcomes.
        return await(seen, actions.length > 0 ? actions : new String[]{"DOWNLOADED", "CANCELLED", "ERROR"});
    }

    private Intent await(int seen, String... actions) throws InterruptedException {
        // Polls for up to 20 s, idling the main looper on each round so broadcasts posted from the
        // worker thread get delivered, and sleeping 5 ms between rounds.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = seen; i < broadcasts.size(); i++)
                for (String action : actions)
                    if ((BROADCAST + action).equals(broadcasts.get(i).getAction())) return broadcasts.get(i);
        }
        throw new AssertionError("no " + Arrays.toString(actions) + " in " + broadcasts);
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        // Strips the shared prefix, leaving names such as PROGRESS.
        for (Intent broadcast : broadcasts) actions.add(broadcast.getAction().substring(BROADCAST.length()));
        return actions;
    }

    @Test
    public void downloadsIntoAFolderWithProgressAndTheRequestsExtras() throws Exception {
        // The target is a folder, so the file takes its name from the URL path, song.mp3.
        Intent done = run(request("/song.mp3", dir.getPath()));

        File file = new File(dir, "song.mp3");
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), actions());
        assertEquals(file.getAbsolutePath(), broadcasts.get(0).getStringExtra(EXTRA + "TO_PATH"));
        Intent progress = broadcasts.get(1);
        assertEquals(data.length, progress.getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        // The progress extra has reached at least the first 2 MiB step.
        assertTrue(progress.getLongExtra(EXTRA + "PROGRESS_BYTES", 0) >= 2 * 1024 * 1024);
        assertEquals(base + "/song.mp3", done.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(file.getAbsolutePath(), done.getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(done.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
        // The folder holds only the finished file, with no partial or temporary file beside it.
        assertArrayEquals(new String[]{"song.mp3"}, dir.list());
    }

    @Test
    public void sendsErrorForBadRequestsAndKeepsAnExistingFile() throws Exception {
        File file = new File(dir, "song.mp3");
        // A missing target path yields ERROR, still echoing AUTOPLAY.
        Intent noPath = run(request("/song.mp3", null));
        assertEquals(BROADCAST + "ERROR", noPath.getAction());
        assertTrue(noPath.getBooleanExtra(EXTRA + "AUTOPLAY", false));

        Intent missing = run(request("/missing.mp3", file.getPath()));
        assertEquals(BROADCAST + "ERROR", missing.getAction());
        // The HTTP status 404 appears in the error message.
        assertTrue(missing.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));

        ArrayList<String> unacceptable = new ArrayList<>(Arrays.asList("text/html"));
        // Listing text/html as unacceptable makes the HTML reply fail and leaves nothing in the
        // folder.
        Intent page = run(request("/page.mp3", file.getPath())
                .putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", unacceptable));
        assertEquals(BROADCAST + "ERROR", page.getAction());
        assertEquals(0, dir.list().length);

        Files.write(file.toPath(), "old".getBytes());
        broadcasts.clear();
        // With OVERWRITE false and the file already present, only DOWNLOADED is sent, with no
        // DOWNLOADING or PROGRESS, and the old contents stay.
        Intent kept = run(request("/song.mp3", file.getPath()).putExtra(EXTRA + "OVERWRITE", false));
        assertEquals(Arrays.asList("DOWNLOADED"), actions());
        assertEquals(file.getAbsolutePath(), kept.getStringExtra(EXTRA + "TO_PATH"));
        assertEquals("old", new String(Files.readAllBytes(file.toPath())));
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        // Waits only for the first PROGRESS, which can arrive while the server is still blocked on
        // the latch.
        run(request("/slow.mp3", dir.getPath()), "PROGRESS");

        Intent cancel = new Intent("com.Torravel.LaguDidiKempotPopuler.FileDownloader.action.CANCEL")
                .putExtra(EXTRA + "FROM_URI", base + "/slow.mp3");
        // The cancel names the download by its FROM_URI and is acknowledged with CANCELLED
        // carrying that same URI.
        Intent cancelled = run(cancel, "CANCELLED");
        assertEquals(base + "/slow.mp3", cancelled.getStringExtra(EXTRA + "FROM_URI"));
        int seen = broadcasts.size();
        // Releasing the server lets the worker read on, which is when it notices the cancel.
        release.countDown();
        // the transfer stops at its next progress step and reports the cancel again
        await(seen, "CANCELLED");
        assertFalse(actions().contains("DOWNLOADED"));
        assertEquals(0, dir.list().length);
    }
}
