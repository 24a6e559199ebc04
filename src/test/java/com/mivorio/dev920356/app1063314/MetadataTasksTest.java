/*
 * Exercises the app's background metadata tasks against local sources: a JDK HttpServer on the
 * loopback address that serves a stream status page, and Robolectric's
 * ShadowMediaMetadataRetriever primed with tags for each data source. Each task is an AsyncTask.
 * finish waits for the background result and then idles the main looper, so the callback posted to
 * the main thread runs before the assertions. Fetcher reports through a ProgressListener, which
 * Recorder turns into one ordered list of results and "text code" strings. AssetMetadataTask and
 * CacheCheckTask report through single-slot arrays captured by anonymous callbacks.
 */
package com.mivorio.dev920356.app1063314;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class MetadataTasksTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Records what a Fetcher reports, in order. */
    static final class Recorder implements Fetcher.ProgressListener {
        /**
         * Holds DownloadResult objects and error strings in one list, so the order of both kinds
         * of call is visible.
         */
        final List<Object> calls = new ArrayList<>();

        @Override
        public void onComplete(DownloadResult result) {
            calls.add(result);
        }

        @Override
        public void onError(String text, int code) {
            calls.add(text + " " + code);
        }
    }

    private static <R> void finish(AsyncTask<?, ?, R> task) throws Exception {
        // get blocks for up to 20 seconds and throws on timeout, so a hung task fails the test
        // instead of stalling it; idling afterwards delivers the main-thread callback.
        task.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A stream server on 127.0.0.1 whose status page is page. */
    private static HttpServer serve(final String page) throws IOException {
        // Port 0 lets the system pick a free port, which callers read back through getAddress; a
        // backlog of 0 uses the default.
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Only this path answers with the page, so the fetch tests pass only if Fetcher turns the
        // stream URL into a request for /7.html on the same host and port.
        server.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = page.getBytes("UTF-8");
                // The content length is the byte count of the UTF-8 body, not its character count.
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static Recorder fetch(String uri) throws Exception {
        Recorder recorder = new Recorder();
        finish(new Fetcher(recorder).execute(uri));
        return recorder;
    }

    @Test
    public void fetcherReadsTheStreamsStatusPage() throws Exception {
        // The asserts map the comma-separated fields as 3 current, 1 online, 7 peak, 50 max, 5
        // unique and 96 bitrate, then the title; the title's own comma and the &amp; entity must
        // come out as "Band - Song, live & loud".
        HttpServer server = serve("<html><body>3,1,7,50,5,96,Band - Song, live &amp; loud</body></html>");
        try {
            Recorder recorder = fetch("http://127.0.0.1:" + server.getAddress().getPort() + "/;stream");

            // A successful fetch reports completion once and no error.
            assertEquals(1, recorder.calls.size());
            DownloadResult result = (DownloadResult) recorder.calls.get(0);
            assertEquals(1, result.online);
            assertEquals(3, result.currentListeners);
            assertEquals(5, result.uniqueListeners);
            assertEquals(7, result.peakListeners);
            assertEquals(50, result.maxListeners);
            assertEquals(96, result.bitrate);
            assertEquals("Band - Song, live & loud", result.getStreamTitle());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void fetcherReportsAnUnreachableOrMalformedStatusPage() throws Exception {
        // Binding port 0 and then closing the socket leaves a port that was just free, so the
        // fetch gets a refused connection.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        String unreachable = "http://127.0.0.1:" + closedPort + "/stream";
        Recorder recorder = fetch(unreachable);
        // An unreachable server gives code -1 with the URL as the text, followed by the shared
        // empty result.
        assertEquals(unreachable + " -1", recorder.calls.get(0));
        assertSame(DownloadResult.empty(), recorder.calls.get(1));

        // A page without the comma-separated fields gives code -3, then the empty result.
        HttpServer server = serve("<html><body>It works!</body></html>");
        try {
            String malformed = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            recorder = fetch(malformed);
            assertEquals(malformed + " -3", recorder.calls.get(0));
            assertSame(DownloadResult.empty(), recorder.calls.get(1));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void assetTaskReadsTheFilesTagsOrReportsNull() throws Exception {
        final TrackInfo[] info = new TrackInfo[1];
        TrackInfoCallback callback = new TrackInfoCallback() {
            @Override
            public void onTrackInfo(TrackInfo trackInfo) {
                info[0] = trackInfo;
            }
        };
        AssetFileDescriptor asset = asset("song.mp3");
        // The shadow keys its metadata by data source, so this key must match the descriptor,
        // offset and length that the task sets on the retriever.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), 0, asset.getLength());
        // The device's part: what its retriever finds in the file.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        finish(new AssetMetadataTask(callback).execute(asset));
        assertEquals("Song", info[0].title);
        assertEquals("Band", info[0].artist);
        // No album tag was added, so album comes back as an empty string, not null.
        assertEquals("", info[0].album);
        assertEquals("1999", info[0].year);

        AssetFileDescriptor unreadable = asset("text.mp3");
        // Priming an exception for this source makes the retriever fail; the task then reports
        // null, which overwrites the previous result in the slot.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(
                unreadable.getFileDescriptor(), 0, unreadable.getLength()), new IllegalArgumentException());
        finish(new AssetMetadataTask(callback).execute(unreadable));
        assertNull(info[0]);
    }

    @Test
    public void remoteTaskReadsTheFileAtTheUrlOrGivesEmpty() throws Exception {
        final DownloadResult[] result = new DownloadResult[1];
        MetadataListener listener = new MetadataListener() {
            @Override
            public void onMetadataReady(DownloadResult downloadResult) {
                result[0] = downloadResult;
            }
        };
        // The shadow answers by URI and header map, so these tags apply only if the task sets
        // exactly this URI with no headers.
        String uri = "http://127.0.0.1:1/song.mp3";
        DataSource source = DataSource.toDataSource(uri, Collections.<String, String>emptyMap());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        // Bitrate is given in bits per second; 192000 is reported as 192.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_BITRATE, "192000");
        finish(new CacheCheckTask(listener).execute(uri));
        assertEquals(1, result[0].online);
        assertEquals("Band - Song", result[0].getStreamTitle());
        assertEquals(192, result[0].bitrate);

        String missing = "http://127.0.0.1:1/missing.mp3";
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(missing,
                Collections.<String, String>emptyMap()), new IllegalArgumentException("404"));
        finish(new CacheCheckTask(listener).execute(missing));
        // A failing retriever yields the shared DownloadResult.empty() instance, which is checked
        // by identity.
        assertSame(DownloadResult.empty(), result[0]);
    }

    private AssetFileDescriptor asset(String name) throws IOException {
        File file = folder.newFile(name);
        // Three bytes give the descriptor a valid length of 3; the tags themselves come from the
        // shadow.
        java.nio.file.Files.write(file.toPath(), new byte[] {1, 2, 3});
        return new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 3);
    }
}
