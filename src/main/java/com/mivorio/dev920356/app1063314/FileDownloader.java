/*
 * Runs one file download per start request on IntentService's single worker thread and reports
 * each stage as a local broadcast. onHandleIntent reads the URL, target path and options from the
 * intent, downloadFile holds a Wi-Fi lock while Downloader writes the file, and a
 * ProgressBroadcaster relays byte counts. Cancel requests are handled at once in onStartCommand on
 * the main thread, which flags the shared state read by the worker. Every broadcast copies the
 * request's extras, so receivers get their own keys back beside the service's.
 */
package com.mivorio.dev920356.app1063314;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Handled in onStartCommand before queuing, and then ignored by onHandleIntent.
     */
    private static final String ACTION_CANCEL = "com.mivorio.dev920356.app1063314.FileDownloader.action.CANCEL";
    private static final String BROADCAST_DOWNLOADING = "com.mivorio.dev920356.app1063314.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_DOWNLOADED = "com.mivorio.dev920356.app1063314.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_CANCELLED = "com.mivorio.dev920356.app1063314.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev920356.app1063314.FileDownloader.broadcast.ERROR";
    private static final String BROADCAST_PROGRESS = "com.mivorio.dev920356.app1063314.FileDownloader.broadcast.PROGRESS";
    /**
     * These keys are read from incoming requests and written onto outgoing broadcasts.
     */
    private static final String EXTRA_FROM_URI = "com.mivorio.dev920356.app1063314.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.mivorio.dev920356.app1063314.extra.TO_PATH";
    private static final String EXTRA_TIMESTAMP = "com.mivorio.dev920356.app1063314.extra.TIMESTAMP";
    private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev920356.app1063314.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev920356.app1063314.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = "com.mivorio.dev920356.app1063314.extra.OVERWRITE";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev920356.app1063314.extra.ERROR_MESSAGE";
    private static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev920356.app1063314.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev920356.app1063314.extra.TOTAL_BYTES";

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Written by the worker in onHandleIntent and read by onStartCommand on the main thread, hence
     * volatile.
     */
    private volatile String downloadUrl;
    private volatile long timestamp;
    private volatile boolean cancelled;
    /**
     * Replaced for each download; onStartCommand and onDestroy set its stopped flag to halt the
     * transfer in progress.
     */
    volatile ProgressBroadcaster callback;

    private File downloadFile(String url, String path,
                              String acceptHeader,
                              Collection<String> unacceptableMimeTypes,
                              boolean overwrite, Intent intent)
    {
        File result = null;
        if (url != null && path != null) {
            File f = new File(path);
            // A directory path gets a file name guessed from the URL, e.g. a URL ending in
            // /song.mp3 saved into /sdcard/Music becomes /sdcard/Music/song.mp3.
            if (f.isDirectory()) {
                String filename = URLUtil.guessFileName(url, null, null);
                if (filename == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                f = new File(f, filename);
            }
            // With overwrite off, an existing file is returned as the result with no downloading
            // broadcast and no network access.
            if (!overwrite && f.exists()) {
                return f;
            }
            WifiManager manager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            //noinspection deprecation
            WifiManager.WifiLock wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
            try {
                if (wifiLock != null) {
                    // Not reference counted, so the single release in finally frees the lock
                    // whatever the number of acquires.
                    wifiLock.setReferenceCounted(false);
                    try {
                        // Devices that reject the lock raise UnsupportedOperationException; the
                        // download goes on without it.
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }
                String toPath = f.getAbsolutePath();
                Intent downloading = new Intent();
                downloading.setAction(BROADCAST_DOWNLOADING);
                downloading.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    // The request's extras go in first so the service's own URI and path keys
                    // below overwrite any of the same name.
                    downloading.putExtras(intent.getExtras());
                }
                downloading.putExtra(EXTRA_FROM_URI, url);
                downloading.putExtra(EXTRA_TO_PATH, toPath);

                broadcastManager.sendBroadcast(downloading);

                // A fresh broadcaster per download, copying the intent so progress broadcasts
                // carry the caller's extras.
                callback = new ProgressBroadcaster(url, new Intent(intent));
                Downloader.download(url, f, acceptHeader, unacceptableMimeTypes, callback);
                result = f;
            } catch (IOException ex) {
                ex.printStackTrace();
                broadcastError(url, ex.getMessage(), intent);
            } finally {
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }
        return result;
    }


    /**
     * Relays Downloader progress as broadcasts and gives back the stop flag that cancellation
     * sets.
     */
    final class ProgressBroadcaster implements Downloader.DownloadCallback {

        ProgressBroadcaster(String fromUri, Intent intent) {
            url = fromUri;
            this.intent = intent;
        }

        /**
         * Set from the main thread by cancellation or onDestroy while the worker reads it in
         * onProgress, hence volatile.
         */
        volatile boolean stopped;

        private long totalBytes;
        private String url;
        private Intent intent;

        @Override
        public final boolean onProgress(long progress) {
            // After stopping, no further progress is broadcast; the true return hands the stop
            // request to Downloader.
            if (!stopped) {
                broadcastProgress(url, progress, totalBytes, intent);
            }
            return stopped;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        // 5% of the total size, but at least 2 MiB
        @Override
        public final int getBufferSize() {
            // For 100 MiB total this gives 5 MiB; for 10 MiB, 0.5 MiB loses to the 2 MiB floor, as
            // does an unset total of 0. Very large totals saturate the int cast at
            // Integer.MAX_VALUE.
            return Math.max((int) (totalBytes * 0.05), 1024 * 1024 * 2);
        }
    }

    /**
     * Set in onCreate, which runs before any request reaches onStartCommand or onHandleIntent, so
     * every broadcast finds it set.
     */
    LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags the current download so onHandleIntent reports it cancelled and the callback stops
        // further progress.
        cancelled = true;
        if (callback != null) {
            callback.stopped = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel request was handled in onStartCommand; it queues here only to keep the stop
        // order, and carries no path to download to.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        downloadUrl = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String path = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Without the extra, an existing target file is replaced.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // A missing URL or path is reported as an error without touching the network.
        if (downloadUrl == null || path == null) {
            broadcastError(downloadUrl, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File downloadedFile = downloadFile(downloadUrl, path, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Cancellation wins over the result: a file that finished downloading is still reported as
        // cancelled.
        if (cancelled) {
            broadcastCancelled(downloadUrl, intent);
            return;
        }
        if (downloadedFile != null) {
            broadcastDownloaded(downloadUrl, downloadedFile.getAbsolutePath(), intent);
        }
    }

    /**
     * Each broadcast helper follows one pattern: caller extras first, then the service's keys,
     * sent in-process through LocalBroadcastManager.
     */
    private void broadcastDownloaded(String fromUri, String toFile, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_DOWNLOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent.getExtras());
        }
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_TO_PATH, toFile);

        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent.getExtras());
        }
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);

        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastProgress(String fromUri, long progress, long total, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PROGRESS);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent.getExtras());
        }
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_PROGRESS_BYTES, progress);
        broadcast.putExtra(EXTRA_TOTAL_BYTES, total);

        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastCancelled(String fromUri, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_CANCELLED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent.getExtras());
        }
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);

        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals(ACTION_CANCEL)) {
                    String url = intent.getStringExtra(EXTRA_FROM_URI);
                    long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                    // A cancel older than the running download is ignored: with a download stamped
                    // 100, a cancel stamped 90 fails, 100 or later passes, and 0 on either side
                    // skips the check.
                    boolean timestampOK = (cancelTimestamp == 0 || timestamp == 0 || cancelTimestamp >= timestamp);
                    // A cancel with no URL stops whatever is running; otherwise it must name the
                    // URL now downloading.
                    if (url == null || (url.length() > 0 && url.equals(downloadUrl) && timestampOK)) {
                        cancelled = true;
                        if (callback != null) {
                            callback.stopped = true;
                        }
                        broadcastCancelled(downloadUrl, intent);
                        // stopSelf lets the service end, and onDestroy flags the download again.
                        stopSelf();
                    }
                }
            }
        }
        // Every intent, cancels included, is still queued so onHandleIntent and the stop order
        // stay in step.
        return super.onStartCommand(intent, flags, startId);
    }
}
