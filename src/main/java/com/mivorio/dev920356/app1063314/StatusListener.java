package com.mivorio.dev920356.app1063314;

/**
 * Told of each change of an AudioCacheMap item's status.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
}
