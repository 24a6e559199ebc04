/*
 * Stand-in for a live stream server, as none can be had here: on 127.0.0.1 it serves an endless
 * MP3 stream of silence at "/" and its status page "/7.html" (current listeners, stream status,
 * peak, max and unique listeners, bitrate, title), counting the listeners that are connected, and
 * the files of a folder under "/files/" (the remote tracks and the playlist.m3u that lists them).
 * Settings (system properties): stream.port (8000; 0 picks a free port), stream.title,
 * stream.maxListeners (32), stream.files (stubs/streamserver/files).
 */
package streamserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

public final class StreamServer {
    private static final int BITRATE = 128;
    /** One MPEG-1 layer III frame, 128 kbit/s, 44.1 kHz, no data: 26 ms of silence. */
    private static final byte[] FRAME = new byte[417];
    private static final long FRAME_MILLIS = 26;

    static {
        FRAME[0] = (byte) 0xFF;
        FRAME[1] = (byte) 0xFB;
        FRAME[2] = (byte) 0x90;
    }

    private final String title = System.getProperty("stream.title", "Stand-in stream");
    private final int maxListeners = Integer.getInteger("stream.maxListeners", 32);
    private final File files = new File(System.getProperty("stream.files", "stubs/streamserver/files"));
    private final Set<String> uniqueListeners = new HashSet<>();
    private int currentListeners;
    private int peakListeners;

    private StreamServer() {
    }

    /** Starts a server on 127.0.0.1 at port (0: a free one); stop it with HttpServer.stop. */
    public static HttpServer start(int port) throws IOException {
        final StreamServer state = new StreamServer();
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                state.stream(exchange);
            }
        });
        server.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                state.status(exchange);
            }
        });
        server.createContext("/files/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                state.file(exchange);
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.getInteger("stream.port", 8000));
        System.out.println("Stream at http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    private void stream(HttpExchange exchange) throws IOException {
        synchronized (this) {
            if (currentListeners >= maxListeners) {
                exchange.sendResponseHeaders(503, -1);
                exchange.close();
                return;
            }
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
            // Any Icy-MetaData request header is ignored and no icy-metaint is sent, so clients
            // get no in-stream title, unlike a real server, which interleaves title metadata when
            // a client asks for it.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            while (true) {
                out.write(FRAME);
                out.flush();
                Thread.sleep(FRAME_MILLIS);
            }
        } catch (IOException | InterruptedException e) {
            // The listener went away.
        } finally {
            synchronized (this) {
                currentListeners--;
            }
            exchange.close();
        }
    }

    private void status(HttpExchange exchange) throws IOException {
        String line;
        synchronized (this) {
            // The stream status field is fixed at 1 because this server feeds the stream itself,
            // whereas a real server reports 1 only while a source is connected.
            line = currentListeners + ",1," + peakListeners + "," + maxListeners + ","
                    + uniqueListeners.size() + "," + BITRATE + ","
                    + title.replace("&", "&amp;").replace("<", "&lt;");
        }
        byte[] page = ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, page.length);
        exchange.getResponseBody().write(page);
        exchange.close();
    }

    private void file(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/files/".length());
        File file = new File(files, name);
        if (name.contains("/") || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] data = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Content-Type", file.getName().endsWith(".m3u") ? "audio/x-mpegurl" : "audio/wav");
        exchange.sendResponseHeaders(200, data.length);
        exchange.getResponseBody().write(data);
        exchange.close();
    }
}
