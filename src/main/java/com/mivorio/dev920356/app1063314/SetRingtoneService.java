/*
 * Reads the track, its folder and the sound type from intent extras. The type picks both the
 * public folder and the media store flag column. The source stream is opened first, then a media
 * store row is inserted, and the audio is copied into that row's output stream. The sound is made
 * the default only after the copy. Every path ends in one local broadcast, whose action is PREFIX
 * plus the result.
 */
package com.mivorio.dev920356.app1063314;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: registers a file in the
 * shared folder for that sound type with the media store as that type, copies the track's audio
 * (an asset in the playlist's folder, or the file its uri names) into it and sets it through
 * RingtoneManager. Broadcasts RINGTONE_SET, or ERROR on any failure.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefixes both the extra keys read here and the reply action, e.g. PREFIX + "RINGTONE_SET".
     */
    private static final String PREFIX = "com.mivorio.dev920356.app1063314.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Stays ERROR unless every step through setActualDefaultRingtoneUri finishes, because any
        // exception skips the assignment below.
        String result = "ERROR";
        try {
            AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
            String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
            // A missing type extra reads as 0, which matches no case, so it throws and the reply
            // is ERROR.
            int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", 0);
            String directory;
            String flag;
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    directory = Environment.DIRECTORY_RINGTONES;
                    flag = MediaStore.Audio.Media.IS_RINGTONE;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    directory = Environment.DIRECTORY_NOTIFICATIONS;
                    flag = MediaStore.Audio.Media.IS_NOTIFICATION;
                    break;
                case RingtoneManager.TYPE_ALARM:
                    directory = Environment.DIRECTORY_ALARMS;
                    flag = MediaStore.Audio.Media.IS_ALARM;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
            // The last path segment, e.g. "song.mp3" from "a/b/song.mp3", serves as the file name
            // and as the base for the MIME type guess.
            String name = Uri.parse(item.uri).getLastPathSegment();
            Uri sound;
            // The source is opened before the insert, so a source that can't be opened throws
            // before any media store row is made. An asset is looked up under the folder when one
            // is given, so folder "tracks" and uri "song.mp3" open "tracks/song.mp3".
            InputStream in = item.isAsset()
                    ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
                    : new URL(item.uri).openStream();
            try {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.TITLE, item.title);
                values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
                values.put(flag, true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // The media store makes the file in the shared folder itself.
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                } else {
                    // Before Q the row names an absolute path in the public folder, which mkdirs
                    // creates first if it is missing.
                    File dir = Environment.getExternalStoragePublicDirectory(directory);
                    dir.mkdirs();
                    values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getAbsolutePath());
                }
                ContentResolver resolver = getContentResolver();
                sound = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // A null uri from insert is turned into an exception so the reply is ERROR.
                if (sound == null) {
                    throw new IOException("Not added to the media store: " + name);
                }
                OutputStream out = resolver.openOutputStream(sound);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    // Copies in 8 KB chunks until read returns -1. The nested finally blocks close
                    // out before in, even when the copy throws.
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            result = "RINGTONE_SET";
        } catch (Exception e) {
            e.printStackTrace();
        }
        Intent reply = new Intent(PREFIX + result);
        // LocalBroadcastManager matches a filter only if it lists every category of the intent, so
        // receivers must register with CATEGORY_DEFAULT.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
