/*
 * Drives the five screen-specific playlist managers by calling onHandleIntent directly with LOAD
 * and EXPAND intents, plus a CANCEL through onStartCommand. It records each broadcast the managers
 * send through LocalBroadcastManager. A local HttpServer serves an M3U list. A Resources subclass
 * returns the test's own arrays for ids 1 to 4, so an EXPAND intent can name files, titles,
 * descriptions and types without real resources. Each manager keeps its playlist in static state,
 * read through getCurrentPlaylist or getLoadedPlaylist, and a shell playlist holding only a key
 * and an owner is set there before expanding. Broadcasts are checked only after the main looper is
 * idled.
 */
package com.mivorio.dev920356.app1063314;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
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
import org.robolectric.shadows.ShadowMediaPlayer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** Job 10: the playlist managers' LOAD, EXPAND and SAVE with their broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Prefix for every extra key that the managers read and write; the key names are appended to
     * it.
     */
    private static final String EXTRA = "com.mivorio.dev920356.app1063314.PlaylistManager.extra.";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast caught by the receivers from listen, in arrival order; cleared wherever a
     * scenario needs a fresh list.
     */
    private final List<Intent> received = new ArrayList<>();
    private HttpServer server;
    private String base;
    /** The four arrays the EXPAND intents name as resources 1 to 4. */
    private String[][] arrays;
    private Resources resources;
    /**
     * Set only in the first test; expandSaveAndLoad starts it with a PLAY intent for each screen.
     */
    private ServiceController<AudioService> player;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/radio.m3u", (HttpExchange exchange) -> {
            // One titled relative entry, a blank line, then an absolute URL; the expected tracks
            // show "live/one" resolved against base, the blank line skipped, and both entries
            // titled Radio after the list's row.
            byte[] body = "#EXTM3U\n#EXTINF:-1,One\nlive/one\n\nhttp://127.0.0.1/two\n".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Ends in a slash so that relative entries and file names resolve under the server root.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Rows are files, titles, descriptions and track types, in that order; column j describes
        // one track.
        arrays = new String[][] {
                {"intro.mp3", base + "radio.m3u", base + "song.mp3"},
                {"Intro", "Radio", "Song"},
                {"the intro", "a radio", "a song"},
                {"asset", "stream", "file"}};
        Resources app = context.getResources();
        resources = new Resources(app.getAssets(), app.getDisplayMetrics(), app.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                // Resource id N maps to arrays[N-1], so any id outside 1 to 4 throws
                // ArrayIndexOutOfBoundsException.
                return arrays[id - 1];
            }
        };
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void eachManagerExpandsSavesAndLoadsTheSameTracks() {
        // Every media source reports a duration of 1000 ms, so the playback service can prepare
        // the tracks it is handed.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        player = Robolectric.buildService(AudioService.class).create();
        // Each anonymous subclass only redirects getResources, so the ids in the EXPAND intent
        // reach the test's arrays.
        Audio617593_PlaylistManager p3 = create(new Audio617593_PlaylistManager() {
            @Override
            public Resources getResources() {
                return resources;
            }
        });
        Audio617593_PlaylistManager.setCurrentPlaylist(shell("Audio617593"));
        expandSaveAndLoad("Audio617593", p3::onHandleIntent, Audio617593_PlaylistManager::getCurrentPlaylist);

        Audio617594_PlaylistManager p4 = create(new Audio617594_PlaylistManager() {
            @Override
            public Resources getResources() {
                return resources;
            }
        });
        Audio617594_PlaylistManager.setLoadedPlaylist(shell("Audio617594"));
        expandSaveAndLoad("Audio617594", p4::onHandleIntent, Audio617594_PlaylistManager::getLoadedPlaylist);

        Audio618066_PlaylistManager p6 = create(new Audio618066_PlaylistManager() {
            @Override
            public Resources getResources() {
                return resources;
            }
        });
        Audio618066_PlaylistManager.setCurrentPlaylist(shell("Audio618066"));
        expandSaveAndLoad("Audio618066", p6::onHandleIntent, Audio618066_PlaylistManager::getCurrentPlaylist);

        Audio618067_PlaylistManager p7 = create(new Audio618067_PlaylistManager() {
            @Override
            public Resources getResources() {
                return resources;
            }
        });
        Audio618067_PlaylistManager.setCurrentPlaylist(shell("Audio618067"));
        expandSaveAndLoad("Audio618067", p7::onHandleIntent, Audio618067_PlaylistManager::getCurrentPlaylist);

        Audio618068_PlaylistManager p8 = create(new Audio618068_PlaylistManager() {
            @Override
            public Resources getResources() {
                return resources;
            }
        });
        Audio618068_PlaylistManager.setCurrentPlaylist(shell("Audio618068"));
        expandSaveAndLoad("Audio618068", p8::onHandleIntent, Audio618068_PlaylistManager::getCurrentPlaylist);
        // After a LOAD within the max age, the last manager reports its list as FRESH.
        assertEquals(LoadStatus.FRESH, Audio618068_PlaylistManager.loadStatus(p8));
    }

    @Test
    public void staleMissingUnexpandableAndCancelledListsAreReported() throws Exception {
        Audio617594_PlaylistManager manager = create(new Audio617594_PlaylistManager() {
            @Override
            public Resources getResources() {
                return resources;
            }
        });
        String prefix = listen("Audio617594");
        new Playlist.PlaylistStore(shell("Audio617594")).save(context, "old.json");
        // This LOAD carries no MAX_AGE extra, and a file backdated 25 hours must be reported
        // STALE.
        context.getFileStreamPath("old.json").setLastModified(System.currentTimeMillis() - 25 * 3600 * 1000L);
        manager.onHandleIntent(new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", "old.json"));
        manager.onHandleIntent(new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", "missing.json"));
        // Pointing the stream entry at a path the server does not answer makes the next expansion
        // fail with ERROR_EXPANDING.
        arrays[0][1] = base + "gone.m3u";
        Audio617594_PlaylistManager.setLoadedPlaylist(shell("Audio617594"));
        manager.onHandleIntent(expandIntent(prefix, "new.json"));
        assertEquals(LoadStatus.ERROR_EXPANDING, Audio617594_PlaylistManager.getStatus(manager));
        // CANCEL is delivered through onStartCommand; the EXPAND handled after it must end with
        // CANCELLED_EXPANDING.
        manager.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
        manager.onHandleIntent(expandIntent(prefix, "new.json"));
        shadowOf(Looper.getMainLooper()).idle();

        // Only the first four broadcasts are compared; the names are action suffix plus STATUS.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_NOT_LOADED NOT_FOUND", "ERROR ERROR_EXPANDING",
                "ERROR CANCELLED_EXPANDING"), names().subList(0, 4));
        // The third broadcast, the ERROR from expanding, carries the shell playlist's key.
        assertEquals("Audio617594/list", received.get(2).getStringExtra(EXTRA + "PLAYLIST_ID"));
    }

    @Test
    public void aFileThatHoldsNoPlaylistEndsEachLoadInError() throws Exception {
        // Plain text in the app's files directory, so every manager's LOAD of it fails to parse.
        Files.write(context.getFileStreamPath("bad.json").toPath(), "not a playlist".getBytes("UTF-8"));
        Audio618066_PlaylistManager p6 = create(new Audio618066_PlaylistManager());
        String[] screens = {"Audio617593", "Audio617594", "Audio618066", "Audio618067", "Audio618068"};
        List<Consumer<Intent>> managers = Arrays.asList(create(new Audio617593_PlaylistManager())::onHandleIntent,
                create(new Audio617594_PlaylistManager())::onHandleIntent, p6::onHandleIntent,
                create(new Audio618067_PlaylistManager())::onHandleIntent, create(new Audio618068_PlaylistManager())::onHandleIntent);
        for (int i = 0; i < screens.length; i++) {
            received.clear();
            String prefix = listen(screens[i]);
            managers.get(i).accept(new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", "bad.json"));
            shadowOf(Looper.getMainLooper()).idle();
            // Each manager must send exactly one broadcast for the failed load, with status
            // ERROR_LOADING.
            assertEquals(screens[i], Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), names());
        }
        // The loading flag must be cleared after the failed load.
        assertFalse(Audio618066_PlaylistManager.isLoading(p6));
    }

    private <T extends Service> T create(T manager) {
        // Wraps the given instance, overrides included, and runs its onCreate.
        return ServiceController.of(manager, null).create().get();
    }

    private Playlist shell(String screen) {
        // Only the key and the owner are set; the managers fill in the tracks.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.key = screen + "/list";
        expander.ownerName = "com.mivorio.dev920356.app1063314." + screen;
        return expander.build();
    }

    private Intent expandIntent(String prefix, String filename) {
        return new Intent(prefix + "action.EXPAND").putExtra(EXTRA + "FILES_RES_ID", 1)
                .putExtra(EXTRA + "TITLES_RES_ID", 2).putExtra(EXTRA + "DESCRIPTIONS_RES_ID", 3)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", 4).putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * Runs one screen through EXPAND with save, then a LOAD of the saved file. It checks the
     * broadcasts, that the player holds the expanded list, and that the loaded list is a distinct
     * object with the same tracks.
     */
    private void expandSaveAndLoad(String screen, Consumer<Intent> manager, Supplier<Playlist> current) {
        received.clear();
        String prefix = listen(screen);
        // The playback service waits for this list; it plays what the manager expands.
        player.withIntent(new Intent("com.mivorio.dev920356.app1063314.audio.action.PLAY")
                .putExtra("com.mivorio.dev920356.app1063314.extra.PLAYLIST_ID", screen + "/list")
                .putExtra("com.mivorio.dev920356.app1063314.extra.TRACK_INDEX", 1)).startCommand(0, 1);
        manager.accept(expandIntent(prefix, screen + ".json"));
        // The manager's static playlist right after EXPAND; once the looper is idled, the service
        // must hold this very instance.
        Playlist expanded = current.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(screen, expanded, player.get().getPlaylist());
        // A max age of 86400000 ms, which is 24 hours, accepts the file that was just saved.
        manager.accept(new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", screen + ".json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
        Playlist loaded = current.get();
        shadowOf(Looper.getMainLooper()).idle();

        // The status is null because these success broadcasts carry no STATUS extra.
        assertEquals(screen, Arrays.asList("PLAYLIST_EXPANDED null", "PLAYLIST_SAVED null", "PLAYLIST_LOADED null"), names());
        assertEquals(screen + "/list", received.get(2).getStringExtra(EXTRA + "PLAYLIST_ID"));
        // LOAD builds a new Playlist object from the file.
        assertNotSame(expanded, loaded);
        // The folder comes first, then each track as title, URI and source: intro.mp3 stays
        // relative as an ASSET, the M3U yields two STREAM items, and song.mp3 is a FILE.
        assertEquals(Arrays.asList(screen, "Intro intro.mp3 ASSET", "Radio " + base + "live/one STREAM",
                "Radio http://127.0.0.1/two STREAM", "Song " + base + "song.mp3 FILE"), tracks(expanded));
        assertEquals(tracks(expanded), tracks(loaded));
    }

    private static List<String> tracks(Playlist playlist) {
        List<String> tracks = new ArrayList<>();
        tracks.add(playlist.folder);
        for (int i = 0; i < playlist.size(); i++) {
            AudioItem item = playlist.getItem(i);
            tracks.add(item.title + " " + item.uri + " " + item.source);
        }
        return tracks;
    }

    private String listen(String screen) {
        // Broadcast actions are this per-screen prefix plus "broadcast." plus the name.
        String prefix = "com.mivorio.dev920356.app1063314." + screen + ".PlaylistManager.";
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        // An intent matches a filter only if all of its categories are in the filter, so DEFAULT
        // is added here to let broadcasts that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return prefix;
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (Intent intent : received) {
            String action = intent.getAction();
            // For example, an action ending in "broadcast.ERROR" with STATUS ERROR_EXPANDING
            // becomes "ERROR ERROR_EXPANDING".
            names.add(action.substring(action.lastIndexOf('.') + 1) + " " + intent.getStringExtra(EXTRA + "STATUS"));
        }
        return names;
    }
}
