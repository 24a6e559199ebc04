package com.mivorio.dev920356.app1063314;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache map saved in the app's files and registers it with AudioCacheService under its
 * file name before it broadcasts LOADED. Each reply echoes FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.mivorio.dev920356.app1063314.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev920356.app1063314.extra.MERGE_AND_DELETE";
    private static final String BROADCAST = "com.mivorio.dev920356.app1063314.AudioCacheLoader.broadcast.";

    /**
     * Set when the service is destroyed; a map read after that is not registered.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Throws FileNotFoundException when the app's files hold no such cache file.
     */
    static AudioCacheMap read(Context context, String fileName) throws IOException, JSONException {
        ByteArrayInputStream in = FileUtils.readFileBytes(context.getFileStreamPath(fileName).getPath(), 0);
        byte[] bytes = new byte[in.available()];
        in.read(bytes);
        return AudioCacheMap.fromJson(new String(bytes, "UTF-8"));
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String result = "ERROR";
        try {
            AudioCacheMap map = read(this, fileName);
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerCache(fileName, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        Intent reply = new Intent(BROADCAST + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, fileName);
        reply.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
