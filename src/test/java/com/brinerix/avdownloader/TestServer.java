/*
 * Serves byte arrays stored by path over HTTP on a loopback port that the system picks, and
 * records each request before answering it. The handler looks up the path and answers 404 with no
 * body when nothing is stored there. Otherwise it sends 200 with the whole array, or 206 from the
 * requested start offset when a Range header arrives and ranges is true. The public volatile
 * fields are read on every request, so a test thread may change them between transfers or during
 * one.
 */
package com.brinerix.avdownloader;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A loopback HTTP server for the tests: serves what was put under a path (404 otherwise), answers
 * a Range request with 206, and can send slowly so a transfer can be paused half-way, or stop
 * before the announced length.
 */
public class TestServer {
    private final HttpServer server;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** Each request as "path" or "path Range-header". */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    public volatile boolean ranges = true;
    public volatile int delayPerChunkMs = 0;
    public volatile int sendAtMost = Integer.MAX_VALUE;

    public TestServer() throws IOException {
        // Port 0 lets the system choose a free port, and url() reads that port back from the bound
        // address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public TestServer put(String path, String text) {
        return put(path, text.getBytes(StandardCharsets.UTF_8));
    }

    public TestServer put(String path, byte[] data) {
        files.put(path, data);
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String range = exchange.getRequestHeaders().getFirst("Range");
        requests.add(range == null ? path : path + " " + range);
        byte[] data = files.get(path);
        if (data == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        int from = 0;
        if (range != null && ranges) {
            // Only the start offset is taken: for "bytes=30000-" the pattern keeps 30000, and any
            // end value in the header is ignored, so the reply always runs to the last byte.
            from = Integer.parseInt(range.replaceAll("\\D*(\\d+)-.*", "$1"));
            exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
            // The announced length is the remainder, e.g. 100000 - 30000 = 70000 bytes.
            exchange.sendResponseHeaders(206, data.length - from);
        } else {
            exchange.sendResponseHeaders(200, data.length);
        }
        try (OutputStream out = exchange.getResponseBody()) {
            // When sendAtMost is below the length, the loop stops early although the headers
            // already promised the full length. The IllegalStateException below is not one of the
            // caught types, so it leaves the handler with the body short.
            int end = Math.min(data.length, sendAtMost);
            // Writes chunks of 16 KiB and sleeps delayPerChunkMs after each one; a 100000-byte
            // body is 7 chunks, about 1.4 s at 200 ms.
            for (int i = from; i < end; i += 16 * 1024) {
                out.write(data, i, Math.min(16 * 1024, end - i));
                if (delayPerChunkMs > 0) {
                    Thread.sleep(delayPerChunkMs);
                }
            }
            if (end < data.length) {
                throw new IllegalStateException("cut short"); // the server drops the connection
            }
        } catch (InterruptedException | IOException e) {
            // The client stopped reading.
        }
    }
}
