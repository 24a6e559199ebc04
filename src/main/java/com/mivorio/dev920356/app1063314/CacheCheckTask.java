package com.mivorio.dev920356.app1063314;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Asks a remote audio file what it is: reachable (online), its title and its bitrate, from the
 * file's own tags. A file that can't be read gives {@link DownloadResult#empty()}.
 */
final class CacheCheckTask extends MetadataTask<String, DownloadResult> {
    private final MetadataListener listener;

    CacheCheckTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected DownloadResult doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            String title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
            String artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
            if (artist.length() > 0) {
                // Read like a stream title: "Artist - Title".
                title = title.length() > 0 ? artist + " - " + title : artist;
            }
            String bitsPerSecond = tag(retriever, MediaMetadataRetriever.METADATA_KEY_BITRATE);
            int bitrate = bitsPerSecond.length() > 0 ? Integer.parseInt(bitsPerSecond) / 1000 : 0;
            return new DownloadResult(1, 0, 0, 0, 0, bitrate, title);
        } catch (RuntimeException e) {
            // Missing, unreachable or not a media file.
            e.printStackTrace();
            return DownloadResult.empty();
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        listener.onMetadataReady(result);
    }
}
