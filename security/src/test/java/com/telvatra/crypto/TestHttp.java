/*
 * Serves fixed byte bodies over HTTP on loopback so that tests can download or post to URLs
 * without any outside server.
 */
package com.telvatra.crypto;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpServer;

/**
 * A small HTTP server on 127.0.0.1 that answers GET and POST of a path with the bytes put for it.
 */
public final class TestHttp implements AutoCloseable {

    /**
     * Keys are request paths without any query string. The map is concurrent because the server's
     * handler reads it on its own thread while the test thread fills it.
     */
    public final Map<String, byte[]> content = new ConcurrentHashMap<String, byte[]>();

    private final HttpServer server;

    public TestHttp() throws IOException {
        // Port 0 lets the system pick a free port; a backlog of 0 asks for the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The request body is read and thrown away, so a POST completes the same way as a GET.
            exchange.getRequestBody().readAllBytes();
            byte[] body = content.get(exchange.getRequestURI().getPath());
            // A length of -1 sends no body, which is what a 404 gets.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            // The exchange is closed on both paths, including the 404 one that never opened the
            // response stream.
            exchange.close();
        });
        server.start();
    }

    public String url(String path) {
        // Uses the port actually bound, since the server was created with port 0.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // Stops at once, without waiting for exchanges still in progress.
        server.stop(0);
    }
}
