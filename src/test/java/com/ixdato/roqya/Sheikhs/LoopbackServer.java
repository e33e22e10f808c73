/*
 * Runs a JDK HttpServer on the loopback address, started in the constructor, so url() works as
 * soon as an instance exists. Tests register paths with serve, serveHeld or handle, which return
 * this so calls chain. close() stops the server for try-with-resources. The static helpers write a
 * fixed-length reply, make a patterned body and give a URL where nothing listens.
 */
package com.ixdato.roqya.Sheikhs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** An HTTP server on loopback for the tests: paths served as the test sets them. */
final class LoopbackServer implements AutoCloseable {

    /**
     * No executor is set, so every handler runs on the server's own dispatcher thread, and a
     * handler that blocks, as serveHeld's does, holds up the other requests.
     */
    final HttpServer server;

    LoopbackServer() throws IOException {
        // Port 0 lets the system pick a free port, which url() reads back; a backlog of 0 means
        // the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    LoopbackServer serve(String path, String contentType, byte[] body) {
        return handle(path, exchange -> reply(exchange, 200, contentType, body));
    }

    LoopbackServer handle(String path, HttpHandler handler) {
        // Contexts match by path prefix, so "/a" also answers "/a/b"; registering the same path
        // twice throws IllegalArgumentException.
        server.createContext(path, handler);
        return this;
    }

    /**
     * Serves 6 MiB of audio: the first 3 MiB at once, the rest once the latch is released, so a
     * download is still running while a test acts on it.
     */
    LoopbackServer serveHeld(String path, CountDownLatch release) {
        return handle(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The declared length is the full 6 MiB (6291456 bytes), so the client sees an
            // unfinished body until the second half is written.
            exchange.sendResponseHeaders(200, 6L * 1024 * 1024);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[3 * 1024 * 1024]);
                out.flush();
                // If the latch is not released within 10 seconds, await returns false and the
                // second half is sent anyway.
                release.await(10, TimeUnit.SECONDS);
                out.write(new byte[3 * 1024 * 1024]);
            } catch (Exception e) {
                // the client went away
            }
        });
    }

    static void reply(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        // An empty body gives length 0, which HttpServer takes as a chunked reply of unknown
        // length rather than as no body (that is -1).
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A loopback URL on a port where nothing listens. */
    static String closedPortUrl() throws IOException {
        // The try closes the socket before the URL is used, so the port it was given has no
        // listener.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/nothing.mp3";
        }
    }

    static byte[] bytes(int size) {
        byte[] body = new byte[size];
        // Byte i is the low 8 bits of i*31+7: index 0 holds 7, index 1 holds 38 and index 8 holds
        // 255 (-1 as a byte), so a body that is cut short or shifted compares unequal.
        for (int i = 0; i < size; i++) body[i] = (byte) (i * 31 + 7);
        return body;
    }

    @Override
    public void close() {
        // A delay of 0 stops at once, without waiting for exchanges still open.
        server.stop(0);
    }
}
