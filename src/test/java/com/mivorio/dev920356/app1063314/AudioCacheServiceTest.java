/*
 * Tests AudioCacheService by sending its own intents through a ServiceController and running each
 * service it starts on this thread. The requests go to a loopback HttpServer with three paths: an
 * audio answer, an HTML answer, and a slow answer that pauses halfway. Local broadcasts are
 * collected in order of arrival and looked up from the newest. AsyncTasks run inline on the
 * calling thread. The static cache registry is cleared for both file names after each test, so
 * every test begins without a registered map.
 */
package com.mivorio.dev920356.app1063314;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Drives AudioCacheService by its own intents against an HTTP server on the loopback address. The
 * services it starts are run here, one instance per class, as the system would run them.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Each prefix is joined with a name such as "DOWNLOAD", "DELETED" or "FROM_URI" to form the
     * full action, broadcast or extra key.
     */
    private static final String ACTION = "com.mivorio.dev920356.app1063314.AudioCache.action.";
    private static final String BROADCAST = "com.mivorio.dev920356.app1063314.AudioCache.broadcast.";
    private static final String EXTRA = "com.mivorio.dev920356.app1063314.extra.";
    private static final String CACHE = "audio_cache.dat";
    private static final String OTHER = "other_cache.dat";
    /**
     * These bytes are not real audio. Tests compare the cached file with them byte for byte.
     */
    private static final byte[] AUDIO = "ID3 not really audio".getBytes();

    /**
     * Kept in arrival order, so last() can scan back from the end.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * Keyed by class name so that later intents for the same class reach one instance, as the
     * system would do with a running started service.
     */
    private final Map<String, Service> running = new HashMap<>();
    /**
     * Counted down by the slow handler once 1000 of its 2000 bytes are out, so the cancel arrives
     * during the download.
     */
    private final CountDownLatch firstHalfSent = new CountDownLatch(1);
    /**
     * Counted down by the test after the cancel, which releases the slow handler's second half.
     */
    private final CountDownLatch cancelSent = new CountDownLatch(1);
    /**
     * Volatile because the handler writes it on a server thread and the test reads it on its own
     * thread.
     */
    private volatile String acceptHeader;
    private Application app;
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        // Reports external storage as mounted for any code that checks its state.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With this executor, AsyncTask work runs at execute on the same thread, so its results
        // exist before the looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = RuntimeEnvironment.getApplication();
        // Port 0 picks a free port, and a backlog of 0 leaves the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/track.mp3", exchange -> {
            acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
            answer(exchange, "audio/mpeg", AUDIO);
        });
        server.createContext("/page.mp3", exchange -> answer(exchange, "text/html; charset=utf-8", AUDIO));
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Declares 2000 bytes but holds back the second half until cancelSent, or for 10
            // seconds at most.
            exchange.sendResponseHeaders(200, 2000);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(new byte[1000]);
                body.flush();
                firstHalfSent.countDown();
                cancelSent.await(10, TimeUnit.SECONDS);
                body.write(new byte[1000]);
            } catch (IOException | InterruptedException e) {
                // The client may be gone.
            }
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"DOWNLOADED", "DELETED", "ERROR", "SAVED", "LOADED", "STATUS_CHANGE"}) {
            filter.addAction(BROADCAST + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Only create runs here. Each intent later gets its own startCommand through send.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        // As a screen does once bound; the loader finds no saved cache yet.
        service.selectFile(CACHE);
        runStartedServices();
    }

    @After
    public void tearDown() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // registerCache is static, so maps would otherwise carry over into the next test.
        AudioCacheService.registerCache(CACHE, null);
        AudioCacheService.registerCache(OTHER, null);
        server.stop(0);
    }

    private static void answer(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String url(String path) {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + path;
    }

    private void send(String action, String uri) {
        Intent intent = new Intent(ACTION + action, null, app, AudioCacheService.class);
        intent.putExtra(EXTRA + "FROM_URI", uri);
        intent.putExtra(EXTRA + "FILENAME", CACHE);
        // Flags 0 and start id 1. Services that the command starts are only queued in the shadow
        // application until they are run.
        controller.withIntent(intent).startCommand(0, 1);
    }

    /**
     * Creates the started service's instance once, and runs the intent as its worker would.
     */
    private void runNextStartedService() throws Exception {
        // getNextStartedService removes the intent from the queue, unlike the peek in
        // runStartedServices.
        Intent intent = shadowOf(app).getNextStartedService();
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        Service started = running.get(type.getName());
        if (started == null) {
            started = Robolectric.buildService(type, intent).create().get();
            running.put(type.getName(), started);
        }
        // getDeclaredMethod finds only a method declared on that exact class, so each started
        // service class must declare onHandleIntent itself.
        type.getDeclaredMethod("onHandleIntent", Intent.class).invoke(started, intent);
    }

    /**
     * Each pass idles first, so broadcasts and posted work from the last service run before the
     * queue is checked. The loop ends once no started service is queued.
     */
    private void runStartedServices() {
        try {
            do {
                shadowOf(Looper.getMainLooper()).idle();
                if (shadowOf(app).peekNextStartedService() == null) {
                    return;
                }
                runNextStartedService();
            } while (true);
        } catch (Exception e) {
            // Exceptions, including those thrown by a service and wrapped by the reflective call,
            // become an AssertionError so the test fails with the cause.
            throw new AssertionError(e);
        }
    }

    /**
     * Returns the newest broadcast with this name, or null if none arrived.
     */
    private Intent last(String name) {
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if ((BROADCAST + name).equals(broadcasts.get(i).getAction())) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    /**
     * Fails unless a DOWNLOADED broadcast names this uri, and returns the cached file's path from
     * it.
     */
    private String download(String uri) {
        send("DOWNLOAD", uri);
        runStartedServices();
        Intent downloaded = last("DOWNLOADED");
        assertNotNull(downloaded);
        assertEquals(uri, downloaded.getStringExtra(EXTRA + "FROM_URI"));
        return downloaded.getStringExtra(EXTRA + "TO_PATH");
    }

    @Test
    public void downloadPutsTheFileInTheCacheAndTheMapSurvivesSaveAndLoad() throws Exception {
        String uri = url("/track.mp3");
        String path = download(uri);
        // The downloader asked the server for any audio type.
        assertEquals("audio/*", acceptHeader);
        assertEquals(service.getDirectory(), new File(path).getParent());
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(uri).status);

        send("SAVE_CACHE", null);
        runStartedServices();
        assertEquals(CACHE, last("SAVED").getStringExtra(EXTRA + "FILENAME"));

        AudioCacheMap before = AudioCacheService.findCache(CACHE);
        send("LOAD_CACHE", null);
        // Only the loader runs here, so the registry already holds a new map before any idle
        // delivers LOADED.
        runNextStartedService();
        AudioCacheMap loaded = AudioCacheService.findCache(CACHE);
        assertNotSame(before, loaded);
        assertTrue(loaded.isDownloaded(uri));
        assertEquals(path, loaded.getFilePath(uri));
        runStartedServices();
        assertEquals(CACHE, last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isDownloaded(uri));
    }

    @Test
    public void aTrackAlreadyInTheCacheShowsNoDownloadNotification() {
        String uri = url("/track.mp3");
        download(uri);
        // A finished download leaves no foreground notification, and asking again for a cached uri
        // shows none either.
        assertNull(shadowOf(service).getLastForegroundNotification());
        send("DOWNLOAD", uri);
        runStartedServices();
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void aDownloadForACacheLeftMeanwhileIsMarkedInThatCacheFile() throws Exception {
        String uri = url("/track.mp3");
        send("DOWNLOAD", uri);
        // The cache is switched before the queued download runs, yet the result is written into
        // the first cache's saved file and read back from disk.
        service.selectFile(OTHER);
        runStartedServices();
        String path = last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        assertFalse(service.hasItem(uri));
        AudioCacheMap saved = AudioCacheLoader.read(app, CACHE);
        assertTrue(saved.isDownloaded(uri));
        assertEquals(path, saved.getFilePath(uri));
    }

    @Test
    public void deleteRemovesTheFileAndBroadcastsDeleted() {
        String uri = url("/track.mp3");
        String path = download(uri);
        send("DELETE", uri);
        runStartedServices();
        assertEquals(path, last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isDownloaded(uri));
    }

    @Test
    public void anHtmlAnswerEndsInError() {
        String uri = url("/page.mp3");
        send("DOWNLOAD", uri);
        runStartedServices();
        Intent error = last("ERROR");
        assertEquals(uri, error.getStringExtra(EXTRA + "FILE"));
        // The error message names the answer's content type.
        assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(uri).status);
        assertFalse(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void aCancelEndsInCancelled() throws Exception {
        String uri = url("/slow.mp3");
        send("DOWNLOAD", uri);
        // The downloader is driven by hand here, so that its work can run on a second thread while
        // the test sends the cancel.
        Intent request = shadowOf(app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, request).create().get();
        Thread worker = new Thread(() -> downloader.onHandleIntent(request));
        worker.start();
        assertTrue(firstHalfSent.await(10, TimeUnit.SECONDS));
        service.cancelDownload(uri);
        // The cancel intent queued by cancelDownload reaches the same downloader as start id 2
        // while its worker is still inside onHandleIntent.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        cancelSent.countDown();
        // Waits up to 10 seconds for the worker to end, then runs whatever it queued.
        worker.join(10000);
        runStartedServices();
        assertEquals(CacheItem.Status.CANCELLED, service.getCacheItem(uri).status);
        assertEquals("CANCELLED", last("STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
        assertFalse(new File(service.getFilePath(uri)).exists());
        assertEquals(null, last("DOWNLOADED"));
    }

    @Test
    public void aFullMapDropsTheOldestItemAndDeletesItsFile() throws Exception {
        final List<String> deleted = new ArrayList<>();
        // A map with capacity 1, whose listener records each deleted uri with its result flag.
        AudioCacheMap map = new AudioCacheMap(1, (uri, file, ok) -> deleted.add(uri + " " + ok));
        File file = new File(map.generateFilePath("http://a/1.mp3"));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        map.setFilePath("http://a/1.mp3", file.getPath());
        map.setDownloaded("http://a/1.mp3", true);
        // A second uri exceeds the capacity of 1, so the first is dropped. Its file deletion is
        // reported only after the looper idles.
        map.setStatus("http://a/2.mp3", CacheItem.Status.QUEUED);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(map.contains("http://a/1.mp3"));
        assertFalse(file.exists());
        assertEquals("[http://a/1.mp3 true]", deleted.toString());
    }
}
