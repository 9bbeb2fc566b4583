/*
 * Writes 64 zero bytes to a temporary file and registers an exception for that data source in the
 * shadow retriever. The test then runs AssetInfoTask on the file and checks that its callback is
 * still called, with null as the result.
 */
package com.Torravel.LaguDidiKempotPopuler;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The task's error path; the screen tests show what it reads from an asset and a stream. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    private TrackInfo trackInfo;
    /**
     * Separates a callback that was called with null from one that was never called.
     */
    private boolean trackInfoCalled;

    @Test
    public void answersNullWhenTheTagsCannotBeRead() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[64]);
        }
        AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
        // The source is keyed by the descriptor, offset 0 and the full length, so reading this
        // file throws.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(afd.getFileDescriptor(), 0, file.length()),
                new IllegalArgumentException("not audio"));
        new AssetInfoTask(info -> {
            trackInfo = info;
            trackInfoCalled = true;
        }).execute(afd).get(10, TimeUnit.SECONDS);
        // Waits up to ten seconds for the task, then idles the main looper so a result delivered
        // there reaches the callback.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(trackInfoCalled);
        assertNull(trackInfo);
    }
}
