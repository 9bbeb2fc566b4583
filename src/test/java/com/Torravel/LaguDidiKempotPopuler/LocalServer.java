/*
 * An HTTP server that a test starts on this machine's loopback, to serve web files, streams and stats pages.
 */
package com.Torravel.LaguDidiKempotPopuler;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

class LocalServer {
    /** A stream server's stats page (its /7.html): listeners 12, on air, peak 40, max 100, unique 9, 128 kbit/s, the song. */
    static final String STATS_PAGE = "<html><body>12,1,40,100,9,128,Stasiun Balapan</body></html>";

    private final HttpServer server;
    /** http://127.0.0.1:port */
    final String base;

    LocalServer(HttpHandler handler) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    static void reply(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    void stop() {
        server.stop(0);
    }
}
