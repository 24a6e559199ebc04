package com.mivorio.dev920356.app1063314;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a url into a file with an HTTP GET, on the calling thread.
 */
public final class Downloader {

    private Downloader() {
    }

    /**
     * Sends the accept header when there is one, and refuses an answer that is not 2xx or whose
     * MIME type is one of the unacceptable ones. The total is given to the callback before the
     * body is read; progress is reported after each read, and a true answer stops the download.
     * A stopped or broken download leaves no file behind.
     */
    public static void download(String url, File file, String accept, Collection<String> unacceptableMimeTypes,
                                DownloadCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + url);
            }
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null) {
                String mime = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mime)) {
                    throw new IOException("Unacceptable MIME type " + mime + ": " + url);
                }
            }
            callback.setTotalBytes(connection.getContentLength());
            byte[] buffer = new byte[callback.getBufferSize()];
            long done = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            boolean complete = false;
            try {
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    done += count;
                    if (callback.onProgress(done)) {
                        return;
                    }
                }
                complete = true;
            } finally {
                out.close();
                in.close();
                if (!complete) {
                    file.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }

    public interface DownloadCallback {
        /**
         * Returns true to stop the download.
         */
        boolean onProgress(long progress);

        void setTotalBytes(long totalBytes);

        int getBufferSize();
    }
}
