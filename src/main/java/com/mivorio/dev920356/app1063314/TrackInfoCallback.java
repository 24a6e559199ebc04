package com.mivorio.dev920356.app1063314;

/**
 * Receives, on the main thread, the tags that an {@link AssetMetadataTask} read.
 */
interface TrackInfoCallback {
    /** info is null when the file's tags could not be read. */
    void onTrackInfo(TrackInfo info);
}
