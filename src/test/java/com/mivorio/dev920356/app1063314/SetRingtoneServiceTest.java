/*
 * Checks that SetRingtoneService copies an asset into the media store and makes it the default
 * sound for the ringtone, notification and alarm types. It also checks that a missing asset gives
 * an ERROR broadcast and leaves no default. setUp mounts external storage and registers a receiver
 * that records broadcast actions in order. setSound builds the start intent, takes it back from
 * the shadow application and runs onHandleIntent on a created service. It then idles the main
 * looper so the broadcasts arrive.
 */
package com.mivorio.dev920356.app1063314;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts SetRingtoneService as a screen does and runs the intent it was started with, listening
 * for its broadcasts with the screens' filter.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String PREFIX = "com.mivorio.dev920356.app1063314.SetRingtoneService.";

    private final List<String> broadcasts = new ArrayList<>();
    private Application app;

    @Before
    public void setUp() {
        // Runs before each test, so the service always sees external storage as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // An intent matches only if all of its categories are in the filter, so DEFAULT is added
        // for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    private void setSound(String uri, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        // The URI is only a file name; with the folder extra, the asset is expected to be read
        // from Audio617594.
        intent.putExtra(PREFIX + "AUDIO_ITEM", new AudioItem("Tone", null, uri, AudioItem.Source.ASSET));
        intent.putExtra(PREFIX + "AUDIO_FOLDER", "Audio617594");
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        app.startService(intent);
        // Taking the intent back from the shadow shows it was actually started, and the exact
        // intent the app sent is the one handled.
        Intent started = shadowOf(app).getNextStartedService();
        // Under Robolectric, startService only records the intent, so the service's work is run
        // here by hand.
        Robolectric.buildIntentService(SetRingtoneService.class, started).create().get().onHandleIntent(started);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void assetBecomesTheDefaultSoundOfEachType() throws IOException {
        byte[] tone;
        try (InputStream in = app.getAssets().open("Audio617594/tone.wav")) {
            // The single read must fill the whole array, so the test holds the complete asset
            // bytes for comparison.
            tone = new byte[in.available()];
            assertEquals(tone.length, in.read(tone));
        }
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] directories = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM};
        for (int i = 0; i < types.length; i++) {
            // No default exists before the set, so the URI read afterwards can only come from the
            // service.
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
            setSound("tone.wav", types[i]);

            // Broadcasts accumulate across the loop, so pass i reads the i-th one.
            assertEquals(PREFIX + "RINGTONE_SET", broadcasts.get(i));
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            // Reads the type's flag column, the directory the row was placed in, and the title
            // taken from the AudioItem.
            String[] columns = {flags[i], MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.TITLE};
            try (Cursor row = app.getContentResolver().query(sound, columns, null, null, null)) {
                assertTrue(row.moveToFirst());
                assertEquals(1, row.getInt(0));
                assertEquals(directories[i], row.getString(1));
                assertEquals("Tone", row.getString(2));
            }
            try (InputStream in = app.getContentResolver().openInputStream(sound)) {
                // One spare byte lets a stored file longer than the asset show up in the count of
                // the read.
                byte[] copy = new byte[tone.length + 1];
                assertEquals(tone.length, in.read(copy));
                assertArrayEquals(tone, Arrays.copyOf(copy, tone.length));
            }
        }
    }

    @Test
    public void missingFileBroadcastsError() {
        setSound("missing.wav", RingtoneManager.TYPE_NOTIFICATION);

        assertEquals(PREFIX + "ERROR", broadcasts.get(0));
        // An error must leave the notification default unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }
}
