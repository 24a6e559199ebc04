package com.mivorio.dev920356.app1063314;

/**
 * One entry of an AudioCacheMap: the state of a track's download and of its row.
 */
public class CacheItem {
    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, NONE, PLAYING, STREAMING, STOPPED, PAUSED
    }

    /**
     * The downloaded file's name inside the map's directory, "" while there is none.
     */
    public String fileName = "";
    public Status status = Status.NONE;
    /**
     * True while the downloaded file belongs to the cache.
     */
    public boolean pinned;
    /**
     * The playback position kept for the track.
     */
    public int progress;

    /**
     * A fresh item each call, so a caller that changes it changes no map.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
