package com.mivorio.dev920356.app1063314;

/**
 * Receives, on the main thread, the result of a {@link CacheCheckTask}.
 */
interface MetadataListener {
    /** result is {@link DownloadResult#empty()} when nothing could be found out. */
    void onMetadataReady(DownloadResult result);
}
