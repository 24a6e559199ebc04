/*
 * Reads the title, artist, album and year tags of one audio file from the app's assets with
 * MediaMetadataRetriever, and hands the resulting TrackInfo, or null when the file can't be read,
 * to the TrackInfoCallback given at construction.
 */
package com.mivorio.dev920356.app1063314;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio file in the app's assets: title, artist, album and year.
 */
final class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    AssetMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is read; its start offset and length confine the retriever to
        // this asset's slice of the file the descriptor belongs to.
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return new TrackInfo(tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR));
        } catch (RuntimeException e) {
            // Not a media file the retriever can read.
            e.printStackTrace();
            return null;
        } finally {
            // The retriever is released and the descriptor closed whether reading worked or threw,
            // so the task owns and closes the descriptor it is given.
            release(retriever);
            try {
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // A null info, from a file the retriever couldn't read, is passed on as it is.
        callback.onTrackInfo(info);
    }
}
