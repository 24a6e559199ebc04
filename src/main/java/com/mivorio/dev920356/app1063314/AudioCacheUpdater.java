package com.mivorio.dev920356.app1063314;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a finished download in a cache file other than the one AudioCacheService is using: the
 * map registered under AUDIO_CACHE_FILENAME, else the one saved under it, else a new one, takes
 * KEY's file at PATH and is written back. Its replies carry the request's extras. It is started as
 * a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev920356.app1063314.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST = "com.mivorio.dev920356.app1063314.AudioCacheUpdater.broadcast.";

    /**
     * Set when the service is destroyed; an update not yet written is then dropped.
     */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_download_notification, AudioCacheSaver.buildNotification(this));
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra("com.mivorio.dev920356.app1063314.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev920356.app1063314.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev920356.app1063314.extra.PATH");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.findCache(fileName);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, fileName);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
                }
            }
            if (cancelled) {
                result = "CANCELLED";
            } else {
                map.setFilePath(key, path);
                map.setDownloaded(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                AudioCacheSaver.write(this, fileName, map);
                result = "SAVED";
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        Intent reply = new Intent(BROADCAST + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
