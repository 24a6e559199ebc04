package com.mivorio.dev920356.app1063314;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A track info fetch that the screens hold while the progress dialog shows, and cancel with it.
 * The work runs in the background; each task reports to its listener on the main thread, and a
 * cancelled task doesn't report.
 */
abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /** A tag of the retriever's data source, or "" when it has none. */
    static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
