package com.mivorio.dev920356.app1063314;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Reads a live stream's status page, "7.html" on the stream's host: a line of comma separated
 * values, current listeners, stream status, peak listeners, max listeners, unique listeners,
 * bitrate and the title now playing.
 */
final class Fetcher extends MetadataTask<String, DownloadResult> {
    /** The status page could not be had: no connection, or the server answered with an error. */
    static final int ERROR_UNREACHABLE = -1;
    /** The server did not answer in time; asking again later may work. */
    static final int ERROR_TIMEOUT = -2;
    /** The page is not a status page. */
    static final int ERROR_MALFORMED = -3;

    private static final int TIMEOUT_MILLIS = 10000;

    /**
     * Told the outcome on the main thread: first onError when the fetch failed, then onComplete,
     * with {@link DownloadResult#empty()} after a failure.
     */
    interface ProgressListener {
        void onComplete(DownloadResult result);

        /** uri is the stream's address; code one of the ERROR_ values. */
        void onError(String uri, int code);
    }

    private final ProgressListener listener;
    private String uri;
    private int error;

    Fetcher(ProgressListener listener) {
        this.listener = listener;
    }

    @Override
    protected DownloadResult doInBackground(String... uris) {
        uri = uris[0];
        try {
            DownloadResult result = parse(read(new URL(new URL(uri), "/7.html")));
            if (result == null) {
                error = ERROR_MALFORMED;
                return DownloadResult.empty();
            }
            return result;
        } catch (SocketTimeoutException e) {
            error = ERROR_TIMEOUT;
        } catch (IOException e) {
            error = ERROR_UNREACHABLE;
        }
        return DownloadResult.empty();
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        if (error != 0) {
            listener.onError(uri, error);
        }
        listener.onComplete(result);
    }

    private static String read(URL page) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Stream servers hand their status page to browsers only; others get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(page + ": " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /** The page's values, or null when it holds no status line. */
    private static DownloadResult parse(String page) {
        String[] values = Html.fromHtml(page).toString().trim().split(",", 7);
        if (values.length < 6) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                numbers[i] = Integer.parseInt(values[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new DownloadResult(numbers[1], numbers[0], numbers[4], numbers[2], numbers[3],
                numbers[5], values.length > 6 ? values[6] : "");
    }
}
