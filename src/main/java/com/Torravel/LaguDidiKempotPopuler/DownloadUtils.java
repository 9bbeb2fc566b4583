/*
 * The transfer behind FileDownloader: fetches one URL over HttpURLConnection into a file, reporting
 * progress to a ProgressListener every getProgressInterval() bytes. The data goes to a ".part" file
 * beside the target, which replaces the target only once complete, so a cancelled or failed
 * transfer leaves no partial file behind.
 */
package com.Torravel.LaguDidiKempotPopuler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

public final class DownloadUtils {

    /**
     * Receives the size of a transfer and its progress; onProgress returns true to cancel it.
     */
    public interface ProgressListener {
        int getProgressInterval();

        void setTotalBytes(long totalBytes);

        boolean onProgress(long progressBytes);
    }

    private DownloadUtils() {
    }

    /**
     * Blocks until the transfer ends. A response other than 200 OK, a Content-Type listed in
     * unacceptableMimeTypes (parameters such as charset ignored) or a failed read or write throws
     * an IOException; a cancel returns normally without a file.
     */
    public static void download(String fromUrl, File toFile, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(fromUrl).openConnection();
        final File partFile = new File(toFile.getPath() + ".part");
        boolean complete = false;
        try {
            if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
            final int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage() + ": " + fromUrl);
            final String contentType = connection.getContentType();
            final String mimeType = contentType == null ? null : contentType.split(";")[0].trim();
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType))
                throw new IOException("Unacceptable MIME type " + mimeType + ": " + fromUrl);

            listener.setTotalBytes(connection.getContentLength());
            long progressBytes = 0;
            long nextProgress = listener.getProgressInterval();
            final byte[] buffer = new byte[8192];
            final InputStream in = connection.getInputStream();
            final OutputStream out = new FileOutputStream(partFile);
            try {
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    if (progressBytes >= nextProgress) {
                        if (listener.onProgress(progressBytes)) return;
                        nextProgress = progressBytes + listener.getProgressInterval();
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (toFile.exists() && !toFile.delete() || !partFile.renameTo(toFile))
                throw new IOException("Unable to write " + toFile);
            complete = true;
        } finally {
            if (!complete) partFile.delete();
            connection.disconnect();
        }
    }
}
