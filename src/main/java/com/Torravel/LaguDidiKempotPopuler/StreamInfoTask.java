/*
 * Fetches a live stream's listener stats from its server's stats page.
 */
package com.Torravel.LaguDidiKempotPopuler;

import android.os.AsyncTask;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

public class StreamInfoTask extends AsyncTask<String, Void, ListenerStats> {

    /** Receives the stats on the main thread; onStatus tells first why there are none. */
    public interface ResultCallback {
        /** The stream's stats, or ListenerStats.empty() when they could not be had. */
        void onResult(ListenerStats stats);

        /** The stream url and why its stats could not be had: one of the ERROR_ codes. */
        void onStatus(String url, int code);
    }

    /** The server could not be reached or read. */
    static final int ERROR_CONNECTION = -1;
    /** The server answered the stats request with an error status. */
    static final int ERROR_HTTP_STATUS = -2;
    /** The server's answer is not a stats page. */
    static final int ERROR_NOT_STATS = -3;

    private static final int TIMEOUT_MILLIS = 15000;
    /** A stats page is one short line; more is not read. */
    private static final int MAX_PAGE_CHARS = 8192;

    private final ResultCallback callback;
    private String url;
    private int error;

    public StreamInfoTask(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ListenerStats doInBackground(String... urls) {
        url = urls[0];
        ListenerStats stats = null;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            // The server sends the stream itself, not the page, to clients that are not browsers
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = ERROR_HTTP_STATUS;
                    return ListenerStats.empty();
                }
                char[] page = new char[MAX_PAGE_CHARS];
                int length = 0;
                try (Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8")) {
                    for (int n; length < page.length && (n = reader.read(page, length, page.length - length)) != -1; )
                        length += n;
                }
                stats = ListenerStats.parse(new String(page, 0, length));
            } finally {
                connection.disconnect();
            }
            if (stats == null)
                error = ERROR_NOT_STATS;
        } catch (IOException e) {
            error = ERROR_CONNECTION;
        }
        return stats != null ? stats : ListenerStats.empty();
    }

    @Override
    protected void onPostExecute(ListenerStats stats) {
        if (error != 0)
            callback.onStatus(url, error);
        callback.onResult(stats);
    }
}
