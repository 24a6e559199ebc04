/*
 * Tests AudioService playback with ShadowMediaPlayer. Each uri is registered with a 1000 ms
 * duration and no preparation delay, so advancing the looper by 1000 ms completes a track.
 * STATE_CHANGED and ERROR broadcasts are recorded in order, as the state or the error message.
 * Commands go in as intents through startCommand, followed by an idle, and the playlist is built
 * by PlaylistExpander with its id and manager class name.
 */
package com.mivorio.dev920356.app1063314;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 3: playback of a playlist's tracks through AudioService. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String PREFIX = "com.mivorio.dev920356.app1063314.";
    /**
     * The third uri is typed "stream" in the expander, and the service reports it as streaming.
     */
    private static final String[] URIS = {"http://127.0.0.1/one.mp3", "http://127.0.0.1/two.mp3", "http://127.0.0.1/live"};
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> received = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void setUp() {
        // The device's part: what the media player finds at each address.
        for (String uri : URIS) {
            // MediaInfo(1000, 0) gives a duration of 1000 ms and a preparation delay of 0 ms.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        IntentFilter filter = new IntentFilter(PREFIX + "broadcast.STATE_CHANGED");
        filter.addAction(PREFIX + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String state = intent.getStringExtra(PREFIX + "extra.STATE");
                // State changes carry a state and errors carry a message, so both kinds share one
                // ordered list.
                received.add(state != null ? state : intent.getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
            }
        }, filter);
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
    }

    private Playlist playlist() {
        // The arrays run in parallel: uris, titles, three null descriptions and types.
        return new Playlist.PlaylistExpander("Audio617594/list", Audio617594_PlaylistManager.class.getName())
                .expand(URIS, new String[] {"One", "Two", "Live"}, new String[3], new String[] {"file", "file", "stream"})
                .build();
    }

    private void send(Intent intent) {
        controller.withIntent(intent).startCommand(0, 1);
        // Idling lets the player's prepare and start callbacks, posted to the main looper, run
        // before any assert.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void play(int index) {
        send(new Intent(service.getPlayAction()).putExtra(PREFIX + "extra.TRACK_INDEX", index).putExtra(PREFIX + "extra.PLAYER_TYPE", 0));
    }

    private void finishTrack() {
        // 1000 ms matches the registered duration, so the current track completes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    @Test
    public void playIntentPlaysTheTrackAndCompletionFollowsTheRepeatMode() {
        Playlist playlist = playlist();
        service.setPlaylist(playlist);
        play(1);
        assertTrue(service.isPlaying());
        assertEquals("Two", service.getNowPlayingText());
        assertEquals(URIS[1], service.getCurrentItem().uri);
        assertEquals(1000, service.getDuration());
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        send(new Intent(service.getPauseAction()));
        assertTrue(service.isPaused());
        // Playing the paused track again resumes it: the list shows "Playing" with no "Preparing"
        // in between.
        play(1);
        assertEquals(URIS[1], service.getCurrentItem().uri);

        finishTrack();
        assertEquals("Live", service.getNowPlayingText());
        assertTrue(service.isStreaming());
        // With ONE_TRACK, completion replays index 2 instead of advancing.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        finishTrack();
        assertEquals(2, playlist.getCurrentIndex());
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With OFF and the last track done, playback stops and the foreground notification is
        // removed.
        finishTrack();
        assertTrue(service.isStopped());
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playbackState);
        assertNull(shadowOf(service).getLastForegroundNotification());
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Preparing", "Playing",
                "Preparing", "Playing", "Stopped"), received);

        // ALL_TRACKS wraps from the last track to the first, and prev wraps back again.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(2);
        finishTrack();
        assertEquals("One", service.getNowPlayingText());
        send(new Intent(service.getPrevAction()));
        assertEquals("Live", service.getNowPlayingText());
    }

    @Test
    public void aTrackThatFailsIsReportedAndSkipped() {
        // The player throws for the first uri. The error broadcast comes first and the service
        // then moves on to track two.
        ShadowMediaPlayer.addException(DataSource.toDataSource(URIS[0]), new IOException("gone"));
        service.setPlaylist(playlist());
        play(0);
        assertEquals(Arrays.asList("Unable to play One", "Preparing", "Playing"), received);
        assertEquals("Two", service.getNowPlayingText());
    }

    @Test
    public void aPlayForAnUnloadedPlaylistWaitsForItsManager() {
        Intent load = new Intent(context, Audio617594_PlaylistManager.class).setAction("LOAD");
        // The intent carries the playlist id, title and a PendingIntent that loads the playlist.
        // The service shows the title at once and sends the LOAD intent.
        send(new Intent(service.getPlayAction()).putExtra(PREFIX + "extra.TRACK_INDEX", 1)
                .putExtra(PREFIX + "extra.PLAYLIST_ID", "Audio617594/list").putExtra(PREFIX + "extra.TITLE", "Two")
                .putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 0, load, 0)));
        assertEquals("Two", service.getNowPlayingText());
        assertEquals("LOAD", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());

        // Once the static call hands over the playlist and the looper idles, the requested index 1
        // plays.
        AudioService.playlistLoaded(playlist());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying());
        assertEquals(URIS[1], service.getCurrentItem().uri);
    }
}
