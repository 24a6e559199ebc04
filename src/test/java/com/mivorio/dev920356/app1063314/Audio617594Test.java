/*
 * Drives the player screen Audio617594 under Robolectric through taps, long-presses and menu picks
 * on its rows, then checks the screen's views and the state of the bound AudioService. setUp gives
 * every media source a 5000 ms duration, reports storage mounted, registers the audio and cache
 * services through StartExample, and opens the screen. Robolectric only queues the services a
 * screen starts, so started() drains that queue and hands each AudioService intent to the kept
 * controller. Any step that sends the player a command must therefore be followed by started()
 * before the service is asserted on. The context-menu helpers read whichever AlertDialog is
 * latest, so each long-press has to open a new one.
 */
package com.mivorio.dev920356.app1063314;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Jobs 2 to 7 through the player screen Audio617594, as a person uses it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Audio617594Test {
    /**
     * Prefix for the service actions and the intent extra keys read below; with a wrong prefix the
     * extra lookups fall back to 0 or null instead of failing at once.
     */
    private static final String PREFIX = "com.mivorio.dev920356.app1063314.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so tests can read the live AudioService through audio.get(), and so started() can
     * deliver intents to that same instance.
     */
    private ServiceController<AudioService> audio;
    private Audio617594 screen;
    /**
     * Set by open() from the activity it opens; a test that builds its own activity must reassign
     * it, or taps go to the old screen's list.
     */
    private RecyclerView rows;

    @Before
    public void setUp() {
        // The device's part: its media player knows every track; the system binds the services.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Only the audio controller is kept; the cache service is registered but never inspected.
        audio = StartExample.bind(PREFIX + "audio.action.START", AudioService.class);
        StartExample.bind(PREFIX + "AudioCache.action.START", AudioCacheService.class);
        screen = open();
    }

    private Audio617594 open() {
        Audio617594 opened = Robolectric.buildActivity(Audio617594.class).setup().get();
        // Runs whatever start-up posted to the main looper, so the list has its rows before
        // anything reads them.
        idle();
        rows = (RecyclerView) opened.findViewById(R.id.recycler);
        return opened;
    }

    private static void idle() {
        // With the main looper paused, posted work runs only when it is idled, which is why every
        // helper calls this before reading views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The system's part: hands AudioService what the screen sent it; gives all services started. */
    private List<Intent> started() {
        List<Intent> intents = new ArrayList<>();
        // getNextStartedService removes each intent it returns, so a later call sees only intents
        // started after this one.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                // Flags 0 and start id 1 are passed for every delivered intent; the service is the
                // same instance each time.
                audio.withIntent(intent).startCommand(0, 1);
            }
            intents.add(intent);
        }
        // Runs what the delivered commands posted back to the main looper before the caller
        // asserts.
        idle();
        return intents;
    }

    /**
     * Returns the last intent for the given service class, or null when there is none; it also
     * drains and delivers every other started intent as a side effect.
     */
    private Intent started(Class<?> service) {
        Intent found = null;
        for (Intent intent : started()) {
            if (intent.getComponent().getClassName().equals(service.getName())) {
                found = intent;
            }
        }
        return found;
    }

    private void tap(int row) {
        // getChildAt counts laid-out children, so the index matches the adapter position only
        // while the first row is on screen; all four rows fit the configured screen size.
        rows.getChildAt(row).performClick();
        // Delivers the play command to the service; without this the service never sees the tap.
        started();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return screen.findViewById(id).getVisibility();
    }

    /** Long-presses a row: its context menu shows as a list. */
    private List<String> contextMenu(int row) {
        rows.getChildAt(row).performLongClick();
        idle();
        // The entries of the context menu appear as a dialog list whose items are the MenuItems
        // themselves.
        ListAdapter items = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            titles.add(((MenuItem) items.getItem(i)).getTitle().toString());
        }
        return titles;
    }

    private void choose(int row, int title) {
        // title is a string resource id, matched against the entry text; the test fails outright
        // when no entry has that text.
        int index = contextMenu(row).indexOf(screen.getString(title));
        if (index < 0) {
            fail("no " + screen.getString(title));
        }
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
    }

    private Dialog trackInfo(int row) throws Exception {
        choose(row, R.string.audio_context_menu_track_info);
        // Waits up to 20 s for the screen's metadata task; the first idle then runs the posted
        // result and the second runs whatever that pass posted in turn, before the dialog is read.
        screen.metadataTask.get(20, TimeUnit.SECONDS);
        idle();
        idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void theListShowsThePlaylistsTracks() {
        // The playlist holds four entries; row 3 is the live stream whose description is checked
        // next.
        assertEquals(4, rows.getAdapter().getItemCount());
        assertEquals("Morning bell", ((TextView) rows.getChildAt(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("The stand-in stream server",
                ((TextView) rows.getChildAt(3).findViewById(R.id.row_description)).getText().toString());
        // Before any tap the title shows the no_track string rather than staying empty.
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void aTapPlaysAndTheControlsFollowTheService() {
        tap(1);
        AudioService service = audio.get();
        assertTrue(service.isPlaying());
        assertEquals("Low hum", text(R.id.track_title));
        // 5000 ms from the media info provider is shown as minutes and seconds, 0:05.
        assertEquals("0:05", text(R.id.time_total));
        assertEquals(View.GONE, visibility(R.id.play));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals("Playing", ((TextView) rows.getChildAt(1).findViewById(R.id.row_state)).getText().toString());

        // Advancing the clock 2 s moves the elapsed time to 0:02 through the screen's own posted
        // updates.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("0:02", text(R.id.time_current));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(5000, seekBar.getMax());
        // fromUser is true, as for a drag; the seek to 4000 ms has to reach the service's playback
        // position.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        idle();
        assertEquals(4000, service.getCurrentPosition());

        screen.findViewById(R.id.pause).performClick();
        // The pause click only starts a service intent; started() delivers it before isPaused is
        // checked.
        started();
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        // After 500 ms of pause the elapsed-time view is hidden; only this instant is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));
    }

    @Test
    public void theTrackAScreenIsOpenedForPlaysOnceAndNotAgainOnRotation() {
        // A second activity, separate from setUp's, is opened with the AutoPlayTrack extra 1,
        // which has to play the second row, "Low hum", without a tap.
        ActivityController<Audio617594> opened = Robolectric.buildActivity(Audio617594.class,
                new Intent(app, Audio617594.class).putExtra("AutoPlayTrack", 1)).setup();
        idle();
        started();
        assertEquals("Low hum", audio.get().getCurrentItem().title);
        // The tap below must reach this activity, so both screen and rows are switched to it.
        screen = opened.get();
        rows = (RecyclerView) screen.findViewById(R.id.recycler);
        tap(0);
        // Recreation keeps the starting intent; if the screen played its extra again, the current
        // track would go back to "Low hum" instead of staying "Morning bell".
        opened.recreate();
        idle();
        started();
        assertTrue(audio.get().isPlaying());
        assertEquals("Morning bell", audio.get().getCurrentItem().title);
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenuAreKept() {
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.get().getShuffleMode());
        // The repeat mode is set here from the options menu rather than from the indicator button.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.get().getRepeatMode());

        // A fresh screen must show the service's modes; screen still refers to the first activity,
        // so the new one is used through again.
        Audio617594 again = open();
        Menu menu = shadowOf(again).getOptionsMenu();
        // Called by hand so the checked states are applied to the menu before they are read.
        again.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        shadowOf(again).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.get().getShuffleMode());
    }

    @Test
    public void repeatCyclesOffOneTrackAllTracks() {
        // The two arrays are paired by index: click i gives toasts[i] and modes[i], and three
        // clicks cycle the service from ONE_TRACK through ALL_TRACKS back to OFF.
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < modes.length; i++) {
            screen.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(screen.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], audio.get().getRepeatMode());
        }
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        // The device's part: what its retriever reads in the asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        Dialog info = trackInfo(1);
        assertTrue(info.isShowing());
        assertEquals("Low hum", text(info, R.id.title_text));
        assertEquals("Band", text(info, R.id.artist_text));
        // No album was added, so the album line is hidden rather than shown empty.
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals("A hum at 220 Hz", text(info, R.id.description_text));
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsItsStatusPage() throws Exception {
        // Port 0 lets the system pick a free port on the loopback address; the port is read back
        // below.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", exchange -> {
            // Only two fields are checked: 96 must reappear in the bitrate line, and "Band - Song"
            // is appended to the title after a blank line.
            byte[] body = "<html><body>3,1,7,50,5,96,Band - Song</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // The stream's address, pointed at this test's server.
            ((AudioItem) ((PlaylistAdapter) rows.getAdapter()).getItem(3)).uri =
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            Dialog info = trackInfo(3);
            assertEquals("Live stream\n\nBand - Song", text(info, R.id.title_text));
            assertTrue(text(info, R.id.shoutcast_text).contains(screen.getString(R.string.metadata_bitrate, 96)));
        } finally {
            // In finally so the server is stopped even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void setAsRingtoneNotificationAndAlarmThroughThePermissionSteps() {
        ShadowAppOpsManager appOps = shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE));
        // With the write-settings op refused, choosing a ringtone first asks the user to allow the
        // app to change settings.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        choose(0, R.string.audio_context_menu_ringtone);
        // First the system page that lets the app change settings.
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The op is allowed before the result comes back, as if the user had switched it on in the
        // settings page.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // Then the storage permission.
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // Only after both steps does the screen start SetRingtoneService, with the ringtone type,
        // the chosen item and the folder name as extras.
        Intent set = started(SetRingtoneService.class);
        assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra(PREFIX + "SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("morning_bell.wav", ((AudioItem) set.getParcelableExtra(PREFIX + "SetRingtoneService.AUDIO_ITEM")).uri);
        assertEquals("Audio617594", set.getStringExtra(PREFIX + "SetRingtoneService.AUDIO_FOLDER"));

        // Both permissions now stand, so the notification and alarm choices start the service
        // directly.
        choose(1, R.string.audio_context_menu_notification_sound);
        assertEquals(RingtoneManager.TYPE_NOTIFICATION,
                started(SetRingtoneService.class).getIntExtra(PREFIX + "SetRingtoneService.RINGTONE_TYPE", 0));
        choose(2, R.string.audio_context_menu_alarm_sound);
        assertEquals(RingtoneManager.TYPE_ALARM,
                started(SetRingtoneService.class).getIntExtra(PREFIX + "SetRingtoneService.RINGTONE_TYPE", 0));
    }

    @Test
    public void aLiveStreamCannotBecomeARingtone() {
        // Storage is granted first, so the refusal comes from the item being a live stream and not
        // from the permission step.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(3, R.string.audio_context_menu_ringtone);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());
        // null from started(SetRingtoneService.class) means no ringtone intent was started at all.
        assertNull(started(SetRingtoneService.class));
    }

    @Test
    public void aDeviceWithNoPhoneGetsNoRingtoneEntry() {
        // Without a phone radio the ringtone entry is left out, while the notification entry
        // stays.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        List<String> entries = contextMenu(0);
        assertFalse(entries.contains(screen.getString(R.string.audio_context_menu_ringtone)));
        assertTrue(entries.contains(screen.getString(R.string.audio_context_menu_notification_sound)));
    }

    @Test
    public void shareFromTheContextMenuAndTheOptionsMenu() {
        choose(3, R.string.audio_context_menu_share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The live stream row shares its name followed by the live_stream_url string.
        assertEquals("Listening to Live stream " + screen.getString(R.string.live_stream_url),
                share.getStringExtra(Intent.EXTRA_TEXT));

        // A track is played first, because the options-menu share uses the current track; its text
        // has no address.
        tap(0);
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Morning bell", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void stopAndGoToCurrentFromTheMenu() {
        tap(2);
        shadowOf(screen).clickMenuItem(R.id.stop);
        // The stop menu entry starts a service command, delivered here before isStopped is
        // checked.
        started();
        assertTrue(audio.get().isStopped());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
        // After a stop the title is empty, unlike the no_track text shown at start-up.
        assertEquals("", text(R.id.track_title));

        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        // With nothing playing after the stop, going to the current track only shows a toast.
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }
}
