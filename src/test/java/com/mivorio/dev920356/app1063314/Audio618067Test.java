/*
 * Tests the screen Audio618067: its rows, a tap that plays through AudioService, the track-info
 * dialog for an asset and for the live stream, and the cache check at start-up. Each test calls
 * open() itself, so it can first set device state such as media durations, storage or a registered
 * cache. tearDown destroys that screen and clears the "audio_cache.dat" registration, because both
 * outlive a test. choose() long-presses a row, picks a context-menu entry by its text, and waits
 * on the screen's infoLoadTask when there is one. text() returns null for a hidden dialog field so
 * its absence can be asserted, and servers on port 8000 are bound through at8000, which retries
 * while the port is held.
 */
package com.mivorio.dev920356.app1063314;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import streamserver.StreamServer;

/** The screen Audio618067: its list, a tap, track info through its helpers, its cache wiring. */
@RunWith(RobolectricTestRunner.class)
public class Audio618067Test {
    private static final String PREFIX = "com.mivorio.dev920356.app1063314.";
    private ServiceController<AudioService> audio;
    private ActivityController<Audio618067> controller;
    private Audio618067 screen;

    @Before
    public void setUp() {
        // The host's part: the system binds the screen to the services.
        audio = StartExample.bind(PREFIX + "audio.action.START", AudioService.class);
        StartExample.bind(PREFIX + "AudioCache.action.START", AudioCacheService.class);
    }

    @After
    public void tearDown() {
        // The local broadcasts and the cache registry outlive a test.
        controller.pause().stop().destroy();
        // A null registration makes the next test start without the cache registered here.
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    /** The shipped settings point at port 8000, which another test run on this machine may hold a while. */
    private static HttpServer at8000(Callable<HttpServer> start) throws Exception {
        // Returns the server from the first start that binds; after 100 BindExceptions, 500 ms
        // apart, the last one is rethrown.
        for (int tries = 1; ; tries++) {
            try {
                return start.call();
            } catch (BindException busy) {
                if (tries == 100) {
                    throw busy;
                }
                Thread.sleep(500);
            }
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void open() {
        controller = Robolectric.buildActivity(Audio618067.class).setup();
        screen = controller.get();
        idle();
    }

    private View row(int position) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, so
        // the list is scrolled and idled first.
        recycler.scrollToPosition(position);
        idle();
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses the row and picks the entry of the context menu that shows. */
    private void choose(int position, int entry) throws Exception {
        row(position).performLongClick();
        idle();
        ListAdapter items = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        int picked = -1;
        for (int i = 0; i < items.getCount(); i++) {
            // The last entry with a matching title wins; titles are compared with the string the
            // resource gives.
            if (((MenuItem) items.getItem(i)).getTitle().equals(screen.getString(entry))) {
                picked = i;
            }
        }
        // Robolectric prepares a managed dialog only when it creates it: start each info dialog anew.
        screen.removeDialog(Audio618067.MODAL_DIALOG_TRACK_INFO);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(picked);
        // Only some entries start this task; when one does, the test waits up to 20 s so the
        // dialog holds its results.
        MetadataTask task = screen.infoLoadTask;
        if (task != null) {
            task.get(20, TimeUnit.SECONDS);
        }
        idle();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // A hidden field gives null rather than its stale text.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void listShowsTheScreensTracks() {
        open();
        // Expected titles in adapter order; the count is checked first so a missing row fails
        // before the loop.
        String[] titles = {"Short ping", "Deep tone", "Evening tone", "Live stream"};
        assertEquals(titles.length, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
        }
    }

    @Test
    public void tapOnARowPlaysIt() {
        // The device's part: what its media player finds in each file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        open();
        // Clears what start-up started, so the next started service is the tap's play intent.
        shadowOf(screen.getApplication()).clearStartedServices();
        row(1).performClick();
        // The system's part: AudioService gets what the screen sent it.
        audio.withIntent(shadowOf(screen.getApplication()).getNextStartedService()).startCommand(0, 1);
        idle();
        AudioService service = audio.get();

        assertTrue(service.isPlaying());
        assertEquals("Deep tone", service.getCurrentItem().title);
        assertEquals("Deep tone", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals("0:02", ((TextView) screen.findViewById(R.id.time_total)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void trackInfoFromTheContextMenuFillsTheDialog() throws Exception {
        open();
        // An asset: its tags, through TrackInfoLoadedCallback; this file has none.
        choose(0, R.string.audio_context_menu_track_info);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Short ping", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.artist_text));
        assertEquals("A ping at 990 Hz", text(dialog, R.id.description_text));
        dialog.dismiss();

        // The live stream: its status page, through TrackInfoFetchListener.
        HttpServer server = at8000(() -> StreamServer.start(8000));
        try {
            choose(3, R.string.audio_context_menu_track_info);
        } finally {
            server.stop(0);
        }
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The stream's title from its status page follows the row title after a blank line.
        assertEquals("Live stream\n\nStand-in stream", text(dialog, R.id.title_text));
        assertTrue(text(dialog, R.id.shoutcast_text).contains(screen.getString(R.string.metadata_bitrate, 128)));
        assertEquals("The stand-in stream server", text(dialog, R.id.description_text));
    }

    @Test
    public void aFailingStatusPageIsRememberedAndNotAskedForAgain() throws Exception {
        final AtomicInteger asked = new AtomicInteger();
        HttpServer server = at8000(() ->
                HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8000), 0));
        server.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Counts every request for the status page, to show the second lookup never
                // reaches the server.
                asked.incrementAndGet();
                byte[] page = "<html><body>It works!</body></html>".getBytes("UTF-8");
                exchange.sendResponseHeaders(200, page.length);
                exchange.getResponseBody().write(page);
                exchange.close();
            }
        });
        server.start();
        try {
            open();
            choose(3, R.string.audio_context_menu_track_info);
            // lastBadHtml keeps the address whose status page could not be read.
            assertEquals(screen.getString(R.string.live_stream_url), screen.lastBadHtml);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals("Live stream", text(dialog, R.id.title_text));
            assertNull(text(dialog, R.id.shoutcast_text));
            dialog.dismiss();

            // Asked again, the screen shows the stream's info without asking its server.
            choose(3, R.string.audio_context_menu_track_info);
            // One request in total across both choices: the second lookup went by the remembered
            // address.
            assertEquals(1, asked.get());
            dialog = ShadowDialog.getLatestDialog();
            assertEquals("Live stream", text(dialog, R.id.title_text));
            assertEquals("The stand-in stream server", text(dialog, R.id.description_text));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void progressWithNoTrackToAskAboutGivesTheErrorToast() {
        open();
        // The progress dialog is shown with no track chosen, so the screen shows the error toast
        // and drops the dialog.
        screen.showDialog(Audio618067.MODAL_DIALOG_GETTING_TRACK_INFO);
        idle();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(Audio618067.MODAL_DIALOG_GETTING_TRACK_INFO));
    }

    @Test
    public void aQueuedRemoteTrackGoesToTheDownloaderThroughTheCache() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The cache the screen selects holds the remote track, queued while storage was away.
        String remote = RuntimeEnvironment.getApplication().getString(R.string.remote_track_url);
        // An empty cache map whose only entry, the remote track, is marked QUEUED.
        AudioCacheMap cache = new AudioCacheMap(10, null);
        cache.setStatus(remote, CacheItem.Status.QUEUED);
        // Registered before open(), so the screen finds this cache when it starts.
        AudioCacheService.registerCache("audio_cache.dat", cache);
        open();
        // The sync task is a private field, read by reflection and waited on for up to 20 s before
        // the started services are inspected.
        ReflectionHelpers.<android.os.AsyncTask<?, ?, ?>>getField(screen, "cacheSyncTask").get(20, TimeUnit.SECONDS);
        idle();

        Intent download = null;
        // getAllStartedServices does not drain the queue; the last FileDownloader intent is the
        // one checked.
        for (Intent started : shadowOf(screen.getApplication()).getAllStartedServices()) {
            if (FileDownloader.class.getName().equals(started.getComponent().getClassName())) {
                download = started;
            }
        }
        assertEquals(remote, download.getStringExtra("com.mivorio.dev920356.app1063314.extra.FROM_URI"));
    }
}
