package com.Torravel.LaguDidiKempotPopuler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    private HttpServer server;
    private String statsPage;
    private String streamUrl;

    // What a task hands back
    private ListenerStats stats;
    private String statusUrl;
    private int statusCode;
    private TrackInfo trackInfo;
    private boolean trackInfoCalled;

    private final StreamInfoTask.ResultCallback statsCallback = new StreamInfoTask.ResultCallback() {
        @Override
        public void onResult(ListenerStats result) {
            stats = result;
        }

        @Override
        public void onStatus(String url, int code) {
            statusUrl = url;
            statusCode = code;
        }
    };

    private final TrackInfoListener infoListener = new TrackInfoListener() {
        @Override
        public void onTrackInfo(TrackInfo info) {
            trackInfo = info;
            trackInfoCalled = true;
        }
    };

    @Before
    public void startStreamServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = statsPage.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        streamUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    @After
    public void stopStreamServer() {
        server.stop(0);
    }

    private void finish(AsyncTask<?, ?, ?> task) throws Exception {
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void readsAStreamsListenerStatsFromItsServer() throws Exception {
        statsPage = "<html><body>12,1,40,100,9,128,Didi Kempot - Stasiun Balapan, live</body></html>";
        finish(new StreamInfoTask(statsCallback).execute(streamUrl));

        assertEquals(12, stats.currentListeners);
        assertEquals(1, stats.status);
        assertEquals(40, stats.peakListeners);
        assertEquals(100, stats.maxListeners);
        assertEquals(9, stats.uniqueListeners);
        assertEquals(128, stats.bitrate);
        assertEquals("Didi Kempot - Stasiun Balapan, live", stats.getSongTitle());
        assertNull(statusUrl);
    }

    @Test
    public void reportsTheStreamUrlAndStillAnswersWhenThereAreNoStats() throws Exception {
        statsPage = "<html><body>Stream offline</body></html>";
        finish(new StreamInfoTask(statsCallback).execute(streamUrl));
        assertSame(ListenerStats.empty(), stats);
        assertEquals(streamUrl, statusUrl);
        assertEquals(-3, statusCode);

        server.stop(0);
        stats = null;
        finish(new StreamInfoTask(statsCallback).execute(streamUrl));
        assertSame(ListenerStats.empty(), stats);
        assertEquals(-1, statusCode);
    }

    private AssetFileDescriptor track(DataSource[] source) throws Exception {
        File file = File.createTempFile("track", ".mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[64]);
        }
        AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
        source[0] = DataSource.toDataSource(afd.getFileDescriptor(), 0, file.length());
        return afd;
    }

    @Test
    public void readsTheTagsOfAnAsset() throws Exception {
        DataSource[] source = new DataSource[1];
        AssetFileDescriptor afd = track(source);
        ShadowMediaMetadataRetriever.addMetadata(source[0], MediaMetadataRetriever.METADATA_KEY_ARTIST, "Didi Kempot");
        ShadowMediaMetadataRetriever.addMetadata(source[0], MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sewu Kutho");
        ShadowMediaMetadataRetriever.addMetadata(source[0], MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        finish(new AssetInfoTask(infoListener).execute(afd));

        assertEquals("Didi Kempot", trackInfo.artist);
        assertEquals("Sewu Kutho", trackInfo.album);
        assertEquals("1999", trackInfo.year);
    }

    @Test
    public void answersNullWhenTheTagsCannotBeRead() throws Exception {
        DataSource[] source = new DataSource[1];
        AssetFileDescriptor afd = track(source);
        ShadowMediaMetadataRetriever.addException(source[0], new IllegalArgumentException("not audio"));
        finish(new AssetInfoTask(infoListener).execute(afd));

        assertTrue(trackInfoCalled);
        assertNull(trackInfo);
    }
}
