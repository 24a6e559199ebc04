/*
 * Tests Audio618066, whose track list comes from its playlist manager service expanding a remote
 * .m3u, against a StreamServer on port 8000. Robolectric only queues the services a screen starts,
 * so host() drains that queue: each Audio618066_PlaylistManager intent is run synchronously on a
 * new service instance and its action's last segment recorded, each AudioService intent goes to
 * the bound controller, and the main looper is idled between them. The recorded actions show
 * whether the manager loaded, expanded or saved the list. Every screen opened with start() is
 * closed in tearDown before the server stops.
 */
package com.mivorio.dev920356.app1063314;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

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
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.net.BindException;
import java.util.ArrayList;
import java.util.List;

import streamserver.StreamServer;

/** Job 2 through Audio618066, the screen whose list its manager expands from a remote .m3u. */
@RunWith(RobolectricTestRunner.class)
public class Audio618066Test {
    private static final String PREFIX = "com.mivorio.dev920356.app1063314.";
    private final Application app = RuntimeEnvironment.getApplication();
    /** The actions of the manager intents the screen started, in order. */
    private final List<String> managerActions = new ArrayList<>();
    private HttpServer server;
    private ServiceController<AudioService> player;
    /** Screens still open; the local broadcasts outlive a test, so each is stopped at its end. */
    private final List<ActivityController<Audio618066>> open = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The shipped setting points the remote playlist at the stream stand-in on port 8000, which
        // another test run on this machine may hold for a while.
        for (int tries = 1; server == null; tries++) {
            try {
                server = StreamServer.start(8000);
            } catch (BindException busy) {
                if (tries == 100) {
                    throw busy;
                }
                Thread.sleep(500);
            }
        }
        // The device's part: the media player knows every source, binding reaches the services,
        // and background tasks finish before the test looks.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // AsyncTask work runs on the calling thread, so it has finished before the test goes on.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        player = StartExample.bind(PREFIX + "audio.action.START", AudioService.class);
        StartExample.bind(PREFIX + "AudioCache.action.START", AudioCacheService.class);
    }

    @After
    public void tearDown() {
        // close() removes the screen from open, so the loop ends; it also runs host() for what the
        // teardown starts.
        while (!open.isEmpty()) {
            close(open.get(0));
        }
        server.stop(0);
    }

    /** The host's part: runs the services the screen starts until none is left. */
    private void host() {
        shadowOf(Looper.getMainLooper()).idle();
        // The looper is idled after each intent, so intents started while handling one are picked
        // up by the same loop.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String service = intent.getComponent().getClassName();
            if (service.equals(Audio618066_PlaylistManager.class.getName())) {
                managerActions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
                // A new manager instance per intent, with onHandleIntent called directly on the
                // test thread instead of on a worker.
                Robolectric.buildService(Audio618066_PlaylistManager.class).create().get().onHandleIntent(intent);
            } else if (service.equals(AudioService.class.getName())) {
                player.withIntent(intent).startCommand(0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private ActivityController<Audio618066> start() {
        ActivityController<Audio618066> screen = Robolectric.buildActivity(Audio618066.class).setup();
        host();
        open.add(screen);
        return screen;
    }

    private void close(ActivityController<Audio618066> screen) {
        open.remove(screen);
        // Lifecycle steps in order; the screen leaves the list first, so a failure here does not
        // make tearDown close it twice.
        screen.pause().stop().destroy();
        host();
    }

    private static List<String> rows(Audio618066 screen) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // A RecyclerView has no children until measured and laid out; measure(0, 0) passes
        // unspecified specs and layout gives it a 1000 by 2000 box.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1000, 2000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            titles.add(((TextView) recycler.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    @Test
    public void theListIsExpandedSavedThenLoadedWithinADayAndExpandedAgainOnceStale() {
        ActivityController<Audio618066> first = start();
        // With no saved list the manager loads, then expands the remote playlist.
        assertEquals("[LOAD, EXPAND]", managerActions.toString());
        assertEquals("[Soft beep, Evening tones, Evening tones]", rows(first.get()).toString());
        RecyclerView recycler = (RecyclerView) first.get().findViewById(R.id.recycler);
        // The third row's address comes from the expanded playlist on port 8000.
        assertEquals("http://127.0.0.1:8000/files/night_tone.wav", ((AudioItem) ((PlaylistAdapter) recycler.getAdapter()).getItem(2)).uri);
        File saved = app.getFileStreamPath("Audio618066_playlist.json");
        assertTrue(saved.exists());
        close(first);

        managerActions.clear();
        ActivityController<Audio618066> second = start();
        // A saved file younger than a day is used: the manager loads and saves, with no EXPAND.
        assertEquals("[LOAD, SAVE]", managerActions.toString());
        assertEquals("[Soft beep, Evening tones, Evening tones]", rows(second.get()).toString());
        close(second);

        // Two days, 2 × 86400000 ms, in the past, so the saved list counts as stale and is
        // expanded again.
        assertTrue(saved.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        managerActions.clear();
        ActivityController<Audio618066> third = start();
        assertEquals("[LOAD, EXPAND]", managerActions.toString());
        assertEquals(3, rows(third.get()).size());
    }

    @Test
    public void refreshFromTheMenuReExpandsWithItsSpinnerShown() {
        Audio618066 screen = start().get();
        managerActions.clear();
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // Called directly; host() has not run yet, so the spinner is seen while the manager is
        // still pending.
        screen.onOptionsItemSelected(refresh);
        assertTrue(MenuItemCompat.getActionView(refresh) instanceof ProgressBar);
        host();
        assertEquals("[EXPAND]", managerActions.toString());
        // Once the expansion is handled, the action view is cleared again.
        assertNull(MenuItemCompat.getActionView(refresh));
        assertEquals(3, rows(screen).size());
    }

    @Test
    public void aTappedRowPlaysThroughTheService() {
        Audio618066 screen = start().get();
        // Called only for its layout, so the first row exists to be clicked.
        rows(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0).performClick();
        host();
        assertTrue(player.get().isPlaying());
        assertEquals("Soft beep", player.get().getCurrentItem().title);
        assertEquals("Soft beep", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void trackInfoOfAnAssetRowShowsItsTitleAndDescription() {
        Audio618066 screen = start().get();
        RoboMenu menu = new RoboMenu(screen);
        // The item is handed straight to onContextItemSelected, with no long-press or context
        // dialog; it must open the first row's track info.
        screen.onContextItemSelected(menu.add(6, 0, 0, "Track info"));
        shadowOf(Looper.getMainLooper()).idle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Soft beep", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A beep at 660 Hz", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }
}
