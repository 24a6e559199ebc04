package com.mivorio.dev920356.app1063314;

/**
 * What a metadata task found out about a track: a live stream's status (online, listeners,
 * bitrate, the title now playing) or, for a remote file, what its tags tell. {@link #empty()} is
 * the one result that means "nothing"; callers compare it by identity.
 */
final class DownloadResult {
    private static final DownloadResult EMPTY = new DownloadResult(0, 0, 0, 0, 0, 0, "");

    /** Not 0 when the stream (or file) is online. */
    final int online;
    final int currentListeners;
    final int uniqueListeners;
    final int peakListeners;
    final int maxListeners;
    /** In kbit/s. */
    final int bitrate;
    private final String streamTitle;

    DownloadResult(int online, int currentListeners, int uniqueListeners, int peakListeners,
            int maxListeners, int bitrate, String streamTitle) {
        this.online = online;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.streamTitle = streamTitle;
    }

    static DownloadResult empty() {
        return EMPTY;
    }

    /** The title now playing, never null; empty when there is none. */
    String getStreamTitle() {
        return streamTitle;
    }
}
