package com.mivorio.dev920356.app1063314;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items of one cache file, keyed by the track's source uri. It holds at most its
 * capacity; the item used longest ago goes first, and its downloaded file is deleted with it.
 * Downloaded files lie in one directory on external storage. The screens' sync task reads and
 * writes it off the main thread, so every access is synchronized.
 */
public class AudioCacheMap {
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public StatusListener statusListener;
    public DeletionListener deletionListener;
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeletionListener deletionListener) {
        this.deletionListener = deletionListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity) {
                    return false;
                }
                deleteFile(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void deleteFile(final String key, CacheItem item) {
        if (item.pinned && item.fileName.length() > 0) {
            final String path = new File(getDirectory(), item.fileName).getPath();
            new FileDeleter(new FileDeleter.DeleteCallback() {
                @Override
                public void onFileDeleteResult(boolean success) {
                    DeletionListener listener = deletionListener;
                    if (listener != null) {
                        listener.onFileDeleted(key, path, success);
                    }
                }
            }).execute(path);
        }
    }

    /**
     * The item for the key, made and added if the map has none.
     */
    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    /**
     * The listener is told outside the lock, so that it may call back into the map.
     */
    private void notifyStatus(String key, CacheItem.Status status) {
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized void setProgress(String key, int progress) {
        itemFor(key).progress = progress;
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        synchronized (this) {
            itemFor(key).progress = progress;
        }
        setStatus(key, status);
    }

    public void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            CacheItem item = itemFor(key);
            if (item.status == status) {
                return;
            }
            item.status = status;
        }
        notifyStatus(key, status);
    }

    public synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = items.get(key);
        return item == null ? CacheItem.Status.NONE : item.status;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        itemFor(key).pinned = downloaded;
    }

    public synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return item != null && item.pinned;
    }

    /**
     * The full path of the key's file, "" while it has none.
     */
    public synchronized String getFilePath(String key) {
        String fileName = getFileName(key);
        return fileName.length() == 0 ? "" : new File(getDirectory(), fileName).getPath();
    }

    /**
     * Only the name is kept: the file lies in the map's directory.
     */
    public synchronized void setFilePath(String key, String path) {
        itemFor(key).fileName = new File(path).getName();
    }

    /**
     * A path in the directory named after the uri's last segment, with the hash of the whole uri
     * before it so that two uris ending alike get two files.
     */
    public String generateFilePath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        name = Integer.toHexString(key.hashCode()) + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), name).getPath();
    }

    public synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        return item == null ? "" : item.fileName;
    }

    /**
     * The key's own item, or a fresh empty one when the map has none.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item == null ? CacheItem.empty() : item;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * The app's own folder on external storage, which needs no permission from KitKat on.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev920356.app1063314/files/audio_cache").getPath();
    }

    /**
     * Takes in the other map's items, which are the newer. Only a downloaded item of this map
     * stays where the other map's item for the same key has no file.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> others;
        synchronized (other) {
            others = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                if (mine == null || !mine.pinned || entry.getValue().pinned) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    synchronized String toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            array.put(new JSONObject()
                    .put("uri", entry.getKey())
                    .put("fileName", item.fileName)
                    .put("status", item.status.name())
                    .put("pinned", item.pinned)
                    .put("progress", item.progress));
        }
        return new JSONObject().put("items", array).toString();
    }

    static AudioCacheMap fromJson(String json) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
        JSONArray array = new JSONObject(json).getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = map.itemFor(object.getString("uri"));
            item.fileName = object.getString("fileName");
            item.status = CacheItem.Status.valueOf(object.getString("status"));
            item.pinned = object.getBoolean("pinned");
            item.progress = object.getInt("progress");
        }
        return map;
    }

    public interface DeletionListener {
        void onFileDeleted(String uri, String file, boolean deleted);
    }
}
