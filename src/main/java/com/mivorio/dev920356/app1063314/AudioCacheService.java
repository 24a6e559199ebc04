/*
 * Tracks the download state of audio items for one cache file at a time in an AudioCacheMap, and
 * hands work to other services by intent: FileDownloader for downloads, AudioCacheLoader and
 * AudioCacheSaver for a named cache file, and AudioCacheUpdater for finished downloads whose cache
 * file is not the current one. Callers reach it by binding or through onStartCommand actions. Four
 * receivers turn those services' local broadcasts back into map updates and AudioCache broadcasts.
 * currentCache and currentFileName name the active map, while the static cacheRegistry holds maps
 * by file name so they can be found again on a later switch or save. Each started download raises
 * activeDownloads and shows the foreground notification; each finish, cancel or error for a
 * pending URI lowers it, and at zero the cache is saved if lastChangeTime is newer than
 * lastSaveTime and the notification is removed.
 */
package com.mivorio.dev920356.app1063314;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheListener {

    /**
     * Static, so maps outlive a single service instance. It is created lazily by registerCache,
     * and findCache returns null until then. startSaver registers the map before starting the
     * saver, because the saver intent carries only the file name.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    /**
     * Stamped by cacheListener on every status change and by the loader receiver after a load or
     * merge; hasChanged compares it with lastSaveTime. Both start at 0, so a fresh service with no
     * changes counts as unchanged (0 > 0 is false).
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /** When the running save started; it becomes lastSaveTime once that save is done. */
    private long saveStartTime;
    /**
     * Name of the load that is running, used to skip a second start for the same name and to match
     * the loader's result broadcasts. It is reset to "" on a result, in onCreate and in onDestroy.
     */
    private String loadingFileName;
    /**
     * Name of the save that is running. startSaver skips a repeat for this name, and the saver
     * receiver ignores results for any other name, so a stale SAVED cannot move lastSaveTime.
     */
    private String savingFileName;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private StatusListener externalListener;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * An empty name means no cache file is selected yet; selectFile then adopts the first name and
     * merges what was tracked so far into it.
     */
    private String currentFileName = "";
    /**
     * A file name to load once the running save ends; the saver receiver starts it on SAVED,
     * CANCELLED or ERROR. loadCache and the loader receiver clear it when they handle that name
     * themselves, so it is not loaded twice.
     */
    private String queuedFileName = "";
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Count of downloads holding the foreground notification. It goes up in
     * showForegroundNotification and down in the receivers, and is clamped at 0, so an extra
     * decrement cannot push it negative.
     */
    private int activeDownloads;
    /**
     * URIs with a download in flight. The ArraySet is made on first use and set back to null when
     * it empties, so null means none; isPending handles both.
     */
    private Set<String> pendingDownloads;
    /**
     * Turns a map's deletion result into a DELETED broadcast, or an ERROR broadcast carrying the
     * unable_to_delete_file message. Each map this service makes current gets this listener, and
     * onDestroy detaches it.
     */
    private AudioCacheMap.DeletionListener deletionListener = new AudioCacheMap.DeletionListener() {
        @Override
        public final void onFileDeleted(String fromUri, String fileName, boolean deleted) {
            if (deleted) {
                broadcastDeleted(fromUri, fileName);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, fileName));
            }
        }
    };
    /**
     * This initializer passes deletionListener, so that field must stay declared above this one.
     * Otherwise null would be passed. The map gets no statusListener here; onCreate attaches
     * cacheListener.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getMaxCacheSize(), deletionListener);
    /**
     * Every status change stamps lastChangeTime, which marks the cache as unsaved for
     * saveIfChanged, then broadcasts STATUS_CHANGE with the status name and key, and finally
     * forwards to externalListener when one is set.
     */
    private StatusListener cacheListener = new StatusListener() {

        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev920356.app1063314.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.mivorio.dev920356.app1063314.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.dev920356.app1063314.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            if (externalListener != null) {
                externalListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Assigned in onCreate. All broadcast helpers and receivers use it, so none of them may run
     * before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    public AudioCacheService() {
    }

    /**
     * The size limit given to each AudioCacheMap this service creates.
     */
    static int getMaxCacheSize() {
        return 1024;
    }

    /**
     * The count goes up before startForeground, and the receivers undo it with one decrement per
     * download. Every call uses the same notification id, so a second download updates the one
     * notification instead of adding another.
     */
    private void showForegroundNotification(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Null or empty names are ignored. A null map removes the entry, so registerCache("a", null)
     * forgets "a", while a non-null map replaces any earlier map under that name.
     */
    public static void registerCache(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cacheRegistry != null) {
                if (map != null) {
                    cacheRegistry.put(fileName, map);
                } else {
                    cacheRegistry.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the first registerCache, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap findCache(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            return cacheRegistry == null ? null : cacheRegistry.get(fileName);
        } else {
            return null;
        }
    }

    /**
     * Stores "notfound_" + key as true in the private "AudioCacheService" preferences; apply()
     * writes in the background. While the flag stays set, mergeAndDelete skips that name.
     */
    private static void setNotFound(Context context, String key) {
        if (key != null && key.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reads the same "notfound_" + key flag. The default false means a name never flagged can
     * still be merged.
     */
    private static boolean isNotFound(Context context, String key) {
        if (key != null && key.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            return preferences != null && preferences.getBoolean("notfound_" + key, false);
        } else {
            return false;
        }
    }

    /**
     * Does nothing for an empty name, a null map, or a name already being saved. saveStartTime is
     * taken just before the start so the SAVED handler can mark changes up to this moment as
     * saved. startForegroundService obliges the started service to call startForeground soon on
     * Android O and later.
     */
    private void startSaver(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0 && cacheMap != null && !fileName.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(fileName, cacheMap);
            intent.putExtra("com.mivorio.dev920356.app1063314.extra.FILENAME", fileName);
            savingFileName = fileName;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Saves only the current map under currentFileName. With no name selected, startSaver ignores
     * the empty name and nothing is written.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            startSaver(currentFileName, currentCache);
        }
    }

    /**
     * Sent instead of starting a download when the item is flagged as downloaded and its file
     * still exists.
     */
    private void notifyAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev920356.app1063314.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev920356.app1063314.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev920356.app1063314.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Registers the outgoing map under its name before saving, so switchToFile can find it again
     * later even after currentCache points elsewhere.
     */
    private void persistCurrent() {
        registerCache(currentFileName, currentCache);
        saveCache(currentFileName);
    }

    /**
     * Always saves currentCache, whatever name is given. The SAVE_CACHE action can therefore write
     * the current map under another file name.
     */
    private void saveCache(String fileName) {
        startSaver(fileName, currentCache);
    }

    /**
     * The set ignores duplicates, so the DOWNLOADING broadcast marking a URI already marked by
     * downloadWithOptions keeps a single entry.
     */
    private void markPending(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * With no map registered for fileName, a fresh empty map is made current, registered and a
     * load started. When the loader reports LOADED, this runs again with persist true and finds
     * that registered map. With a registered map, it takes over both listeners and, if persist is
     * set and it is a different object, merges the current map into it before adopting it.
     * currentFileName is set last, so the loaded map is matched against the new name.
     */
    private void switchToFile(String fileName, boolean persist) {
        AudioCacheMap target = findCache(fileName);
        if (target == null) {
            currentCache = new AudioCacheMap(getMaxCacheSize(), deletionListener);
            currentCache.statusListener = cacheListener;
            registerCache(fileName, currentCache);
            loadCache(fileName);
        } else {
            target.deletionListener = deletionListener;
            target.statusListener = cacheListener;
            if (persist && currentCache != null && target != currentCache) {
                target.mergeFrom(currentCache);
            }
            currentCache = target;
        }
        currentFileName = fileName;
    }

    /**
     * True only when a status change or load came after the start time of the last finished save.
     */
    private boolean hasChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused. Each caller changes only the fields it sets, and the rest carry over
     * from earlier builds. Its "audio_cache" channel is created in onCreate on Android O and
     * later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Skips empty names and a name already loading. Clearing queuedFileName here keeps the saver
     * receiver from starting the same load again. Unlike startSaver, this uses a plain
     * startService.
     */
    final void loadCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev920356.app1063314.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(intent);
            if (fileName.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

    /**
     * Like the setters below, a no-op once onDestroy has cleared currentCache.
     */
    public final void setItemProgress(String fromUri, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(fromUri, progress);
        }
    }

    public final void setItemStateProgress(String fromUri, int progress, CacheItem.Status state) {
        if (currentCache != null) {
            currentCache.setProgressAndStatus(fromUri, progress, state);
        }
    }

    public final void setItemStatus(String fromUri, CacheItem.Status state) {
        if (currentCache != null) {
            currentCache.setStatus(fromUri, state);
        }
    }

    /**
     * DOWNLOADED and DELETED carry the same two extras, FROM_URI and TO_PATH, and differ only in
     * action.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev920356.app1063314.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev920356.app1063314.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev920356.app1063314.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev920356.app1063314.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev920356.app1063314.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev920356.app1063314.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shares the ERROR action with broadcastError; receivers tell them apart by whether
     * ERROR_MESSAGE is present.
     */
    final void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev920356.app1063314.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev920356.app1063314.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev920356.app1063314.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev920356.app1063314.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev920356.app1063314.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev920356.app1063314.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev920356.app1063314.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic failure: FILE is an empty string and no ERROR_MESSAGE is set, so receivers cannot
     * tell which item or file failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev920356.app1063314.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev920356.app1063314.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    public final void setItemFlag(String fromUri, boolean downloaded) {
        if (currentCache != null) {
            currentCache.setDownloaded(fromUri, downloaded);
        }
    }

    /**
     * A null URI, or no set at all, counts as not pending.
     */
    final boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Returns true when the URI is already pending (no second download starts), when it is already
     * cached, or when a download was started. It returns false when there is no map, the URI is
     * empty, or external storage is not writable. force skips only the cache check; the downloader
     * is always given OVERWRITE false.
     */
    public final boolean downloadWithOptions(String fromUri, boolean force, boolean autoPlay, PendingIntent playAfter) {
        if (isPending(fromUri)) {
            return true;
        }
        String toPath;
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            // The downloaded flag alone is not enough: if the stored path no longer exists on
            // disk, control falls through and the file is fetched again.
            if (!force && currentCache.isDownloaded(fromUri)) {
                toPath = currentCache.getFilePath(fromUri);
                File file = new File(toPath);
                if (file.exists()) {
                    currentCache.setStatus(fromUri, CacheItem.Status.READY);
                    notifyAlreadyInCache(fromUri, toPath);
                    return true;
                }
            }
            // The status goes to QUEUED only once writable storage is confirmed, so an item that
            // cannot be downloaded keeps its old status.
            if (FileUtils.isExternalStorageWritable()) {
                currentCache.setStatus(fromUri, CacheItem.Status.QUEUED);
                File folder = new File(currentCache.getDirectory());
                folder.mkdirs();
                // The path is generated and stored in the map first; TO_PATH is then read back
                // from the map, so the downloader writes to the path the map records.
                toPath = currentCache.generateFilePath(fromUri);
                currentCache.setFilePath(fromUri, toPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev920356.app1063314.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev920356.app1063314.extra.TO_PATH", currentCache.getFilePath(fromUri));
                intent.putExtra("com.mivorio.dev920356.app1063314.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev920356.app1063314.extra.AUTOPLAY", autoPlay);
                // Echoed back in the downloader's broadcasts, where the receiver compares it with
                // currentFileName to decide whether the result belongs to the current map or must
                // go to AudioCacheUpdater.
                intent.putExtra("com.mivorio.dev920356.app1063314.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.mivorio.dev920356.app1063314.extra.TIMESTAMP", System.currentTimeMillis());
                if (playAfter != null) {
                    intent.putExtra("com.mivorio.dev920356.app1063314.extra.AUTOPLAY_INTENT", playAfter);
                }
                intent.putExtra("com.mivorio.dev920356.app1063314.extra.OVERWRITE", false);
                // The downloader gets its unacceptable MIME types as a list; here the list holds
                // only text/html.
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev920356.app1063314.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                // Shown only for a download that starts: its end takes the count down again.
                showForegroundNotification(getNotificationBuilder().setContentText("").build());
                startService(intent);
                // Marked after the start. Both run on the same thread before any downloader
                // broadcast is handled, so the DOWNLOADING receiver still sees the mark.
                markPending(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Never forces, never autoplays and passes no follow-up intent.
     */
    public final boolean downloadFile(String fromUri) {
        return downloadWithOptions(fromUri, false, false, null);
    }

    /**
     * Acts only while the item is QUEUED or DOWNLOADING. The status is not changed here; it
     * becomes CANCELLED when the downloader's CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String fromUri) {
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.Status status = currentCache.getStatus(fromUri);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev920356.app1063314.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev920356.app1063314.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev920356.app1063314.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev920356.app1063314.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Returns true once the item is flagged as downloaded and storage is writable, even when the
     * stored path is empty or the deletion later fails; the outcome comes as a DELETED or ERROR
     * broadcast. A file that is already gone is unflagged at once and set READY, with no broadcast
     * from this method.
     */
    public final boolean deleteCachedFile(String fromUri) {
        if (currentCache != null && fromUri != null && fromUri.length() > 0 && FileUtils.isExternalStorageWritable() && currentCache.isDownloaded(fromUri)) {
            final String filePath = currentCache.getFilePath(fromUri);
            // The map is kept for the result, which may arrive after onDestroy has let go of it.
            final AudioCacheMap cache = currentCache;
            if (filePath != null && filePath.length() > 0) {
                File file = new File(filePath);
                if (file.exists()) {
                    new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public final void onFileDeleteResult(boolean success) {
                            if (success) {
                                cache.setDownloaded(fromUri, false);
                                cache.setStatus(fromUri, CacheItem.Status.READY);
                                broadcastDeleted(fromUri, filePath);
                            } else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
                            }
                        }
                    }).execute(filePath);
                } else {
                    currentCache.setDownloaded(fromUri, false);
                    currentCache.setStatus(fromUri, CacheItem.Status.READY);
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * For example, with "a" current, selectFile("b") saves "a" and switches without merging. With
     * no file selected yet, the first name gets the entries tracked so far merged in. Selecting
     * the current name again does nothing. After onDestroy, with currentCache null, it switches
     * straight away.
     */
    public final void selectFile(String fileName) {
        if (fileName.length() > 0) {
            if (currentCache != null) {
                if (fileName.equals(currentFileName)) {
                    return;
                }
                if (currentFileName == null || currentFileName.length() <= 0) {
                    switchToFile(fileName, true);
                    return;
                }
                persistCurrent();
            }
            switchToFile(fileName, false);
        }
    }

    /**
     * Skipped for the current file and for names flagged as not found. The work is done when the
     * loader answers with MERGE_AND_DELETE set, in AudioCacheLoaderReceiver.
     */
    public final void mergeAndDelete(String fileName) {
        if (fileName.length() > 0 && !isNotFound(this, fileName) && !fileName.equals(currentFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev920356.app1063314.extra.FILENAME", fileName);
            intent.putExtra("com.mivorio.dev920356.app1063314.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * Falls back to CacheItem.empty() after onDestroy rather than returning null.
     */
    public final CacheItem getCacheItem(String fromUri) {
        return currentCache != null ? currentCache.getItem(fromUri) : CacheItem.empty();
    }

    public final boolean hasItem(String fromUri) {
        return currentCache != null && currentCache.contains(fromUri);
    }

    /**
     * Like the getters below, answers from the current map only, with false or "" once
     * currentCache is null.
     */
    public final boolean isDownloaded(String fromUri) {
        if (currentCache == null) {
            return false;
        }
        return currentCache.isDownloaded(fromUri);
    }

    public final String getFilePath(String fromUri) {
        if (currentCache == null) {
            return "";
        }
        return currentCache.getFilePath(fromUri);
    }

    public final String getDirectory() {
        return currentCache == null ? "" : currentCache.getDirectory();
    }

    public final String getFileName(String fromUri) {
        return currentCache == null ? "" : currentCache.getFileName(fromUri);
    }

    /**
     * Hands out a new binder per bind, wrapping this instance so bound callers can call the public
     * methods directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    /**
     * Creates the notification channel before any download can call startForeground, replaces a
     * missing or EMPTY map, and attaches cacheListener, which the field initializer leaves off.
     * Each receiver is registered only when its field is null, so the registration runs once per
     * instance.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter;
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_LOW with no lights, vibration, badge or lock-screen content keeps the
            // download notification quiet.
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(getMaxCacheSize(), deletionListener);
        }
        currentCache.statusListener = cacheListener;
        if (downloaderReceiver == null) {
            intentFilter = new IntentFilter("com.mivorio.dev920356.app1063314.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev920356.app1063314.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev920356.app1063314.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev920356.app1063314.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev920356.app1063314.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            intentFilter = new IntentFilter("com.mivorio.dev920356.app1063314.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev920356.app1063314.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev920356.app1063314.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Like loadingFileName below, reset to "" when the receiver is registered, so no
                // earlier name blocks the first save or load.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            intentFilter = new IntentFilter("com.mivorio.dev920356.app1063314.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev920356.app1063314.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.mivorio.dev920356.app1063314.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev920356.app1063314.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            intentFilter = new IntentFilter("com.mivorio.dev920356.app1063314.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev920356.app1063314.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev920356.app1063314.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Dispatches on the action. START and SET_ITEM only return, unknown actions do too, and every
     * path returns START_NOT_STICKY, so the system does not recreate the service after killing it
     * unless new start intents are delivered.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev920356.app1063314.AudioCache.action.START")) {
            return Service.START_NOT_STICKY;
        }
        if (action.equals("com.mivorio.dev920356.app1063314.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev920356.app1063314.extra.FILENAME");
            // An empty FILENAME falls back to the current file; if both are empty, startSaver
            // receives an empty name and does nothing.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev920356.app1063314.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save runs only when hasChanged is true; otherwise it
            // always runs.
            if (!onlyIfChanged || hasChanged()) {
                saveCache(fileName);
            }
            return Service.START_NOT_STICKY;
        }
        if (action.equals("com.mivorio.dev920356.app1063314.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev920356.app1063314.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            loadCache(fileName);
            return Service.START_NOT_STICKY;
        }
        if (action.equals("com.mivorio.dev920356.app1063314.AudioCache.action.SET_ITEM")) {
            return Service.START_NOT_STICKY;
        }
        if (action.equals("com.mivorio.dev920356.app1063314.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev920356.app1063314.extra.FROM_URI");
            boolean force = intent.getBooleanExtra("com.mivorio.dev920356.app1063314.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev920356.app1063314.extra.AUTOPLAY", false);
            // The extras mirror the parameters of downloadWithOptions, so this action behaves like
            // a bound call.
            PendingIntent autoPlayPendingIntent = intent.getParcelableExtra("com.mivorio.dev920356.app1063314.extra.AUTOPLAY_INTENT");
            downloadWithOptions(fromUri, force, autoPlay, autoPlayPendingIntent);
            return Service.START_NOT_STICKY;
        }
        if (!action.equals("com.mivorio.dev920356.app1063314.AudioCache.action.DELETE")) {
            return Service.START_NOT_STICKY;
        }
        String fromUri = intent.getStringExtra("com.mivorio.dev920356.app1063314.extra.FROM_URI");
        deleteCachedFile(fromUri);
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks the system to call onRebind, not onBind, when clients bind again later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Receivers are unregistered before saveIfChanged, so this instance never sees the result of
     * that last save. savingFileName is reset before it, so a save still running for the same name
     * does not block the call. The map stays in cacheRegistry, so both listeners are detached to
     * stop it calling into this destroyed instance; currentCache is then nulled, and the public
     * methods become no-ops.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deletionListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    /**
     * processHere is true when the broadcast names the current cache file. Otherwise the current
     * map still acts on a URI it already contains. Each action is checked separately, but a
     * broadcast has one action, so at most one block runs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra("com.mivorio.dev920356.app1063314.extra.AUDIO_CACHE_FILENAME");
            boolean processHere = (cacheFileName != null && cacheFileName.equals(currentFileName));

            if ("com.mivorio.dev920356.app1063314.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev920356.app1063314.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (processHere || currentCache.contains(fromUri))) {
                    String toPath = intent.getStringExtra("com.mivorio.dev920356.app1063314.extra.TO_PATH");
                    currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    // Marks the URI even when the download was started elsewhere, so its later
                    // result is treated as this service's own.
                    markPending(fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.mivorio.dev920356.app1063314.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory("android.intent.category.DEFAULT");
                    downloadingIntent.putExtra("com.mivorio.dev920356.app1063314.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.mivorio.dev920356.app1063314.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            // A result for the current file, or for a URI the current map knows, is applied here.
            // A result for another file is forwarded to AudioCacheUpdater. When both hold, both
            // happen.
            if ("com.mivorio.dev920356.app1063314.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev920356.app1063314.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (processHere || currentCache.contains(fromUri)) {
                        String path = intent.getStringExtra("com.mivorio.dev920356.app1063314.extra.TO_PATH");
                        currentCache.setDownloaded(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev920356.app1063314.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent autoPlayPendingIntent = intent.getParcelableExtra("com.mivorio.dev920356.app1063314.extra.AUTOPLAY_INTENT");
                            if (autoPlayPendingIntent != null) {
                                try {
                                    // If the pending intent was cancelled, playback is simply
                                    // skipped.
                                    autoPlayPendingIntent.send();
                                } catch (PendingIntent.CanceledException err) {
                                    // Intentionally empty
                                }
                            }
                        }
                        // Computed before the URI is removed below; after removal isPending would
                        // be false and the count would not drop.
                        boolean ownProgress = processHere || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, path);
                        if (ownProgress) {
                            --activeDownloads;
                            // At zero no download is left, so the cache is saved if it changed and
                            // stopForeground(true) removes the notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Downloads started for another cache file are recorded through AudioCacheUpdater.
                    if (!processHere) {
                        String path = intent.getStringExtra("com.mivorio.dev920356.app1063314.extra.TO_PATH");
                        // Needs the cache file name, the URI and the path; without any of them
                        // nothing is forwarded.
                        if (cacheFileName != null && !cacheFileName.isEmpty() && fromUri != null && !fromUri.isEmpty() && path != null && !path.isEmpty()) {
                            Intent updaterIntent = new Intent("com.mivorio.dev920356.app1063314.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies every downloader extra, so AUTOPLAY and AUTOPLAY_INTENT
                                // travel to the updater with the download.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.mivorio.dev920356.app1063314.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            updaterIntent.putExtra("com.mivorio.dev920356.app1063314.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.mivorio.dev920356.app1063314.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            // Only updates the notification; the map's progress is not touched here.
            if ("com.mivorio.dev920356.app1063314.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev920356.app1063314.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (processHere || currentCache.contains(fromUri))) {
                    long progress = intent.getLongExtra("com.mivorio.dev920356.app1063314.extra.PROGRESS_BYTES", 0L);
                    long total = intent.getLongExtra("com.mivorio.dev920356.app1063314.extra.TOTAL_BYTES", 0L);
                    String toPath = intent.getStringExtra("com.mivorio.dev920356.app1063314.extra.TO_PATH");
                    String fileName = "";
                    if (toPath != null) {
                        // The shown name is the text after the last '/', or the last '\' if there
                        // is no '/': "/music/a.mp3" gives "a.mp3", "x\\b.mp3" gives "b.mp3", and
                        // "plain" stays "plain".
                        int pos = toPath.lastIndexOf('/');
                        if (pos < 0) {
                            pos = toPath.lastIndexOf('\\');
                        }
                        fileName = toPath;
                        if (pos >= 0) {
                            fileName = fileName.substring(pos + 1);
                        }
                    }
                    // Both byte counts are narrowed to int for setProgress. With TOTAL_BYTES
                    // missing, both are 0, and setProgress(0, 0, false) shows no progress bar.
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    // Uses the same id as startForeground, so this replaces the foreground
                    // notification instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            // The map records CANCELLED whether or not the download is counted here; pending state
            // and the count change only for downloads this service tracks.
            if ("com.mivorio.dev920356.app1063314.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev920356.app1063314.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (processHere || currentCache.contains(fromUri))) {
                    currentCache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    boolean ownProgress = processHere || isPending(fromUri);
                    if (ownProgress) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.mivorio.dev920356.app1063314.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev920356.app1063314.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (processHere || currentCache.contains(fromUri))) {
                    currentCache.setStatus(fromUri, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra("com.mivorio.dev920356.app1063314.extra.ERROR_MESSAGE");
                    // A downloader message is passed on with the URI as FILE; without one, the
                    // generic broadcastError is sent.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.mivorio.dev920356.app1063314.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory("android.intent.category.DEFAULT");
                        errorIntent.putExtra("com.mivorio.dev920356.app1063314.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.mivorio.dev920356.app1063314.extra.FILE", fromUri);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    boolean ownProgress = processHere || isPending(fromUri);
                    if (ownProgress) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    };

    /**
     * Matches loader results to the load being tracked. Plain loads adopt the loaded map.
     * MERGE_AND_DELETE loads fold the current map into the loaded one and remove the merged file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev920356.app1063314.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev920356.app1063314.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev920356.app1063314.extra.MERGE_AND_DELETE", false);
                    if (!mergeAndDelete) {
                        // A load for a file that is no longer current is ignored, so a late result
                        // cannot replace the map of a newer selection.
                        if (fileName.equals(currentFileName)) {
                            switchToFile(fileName, true);
                            if (fileName.equals(queuedFileName)) {
                                queuedFileName = "";
                            }
                            // Stamped so the next saveIfChanged writes the loaded and merged map.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFileName = "";
                        }
                    } else {
                        // result stays false when the name is current or no map is registered
                        // under it; then nothing is merged or broadcast.
                        boolean result = false;
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            AudioCacheMap map = findCache(fileName);
                            if (map != null) {
                                if (map != null) {
                                    map.deletionListener = deletionListener;
                                    map.statusListener = cacheListener;
                                    if (map != currentCache && currentCache != null) {
                                        // Current entries go into the loaded map, which then
                                        // becomes current and is registered under currentFileName.
                                        // The other file's entries therefore now belong to the
                                        // current file.
                                        map.mergeFrom(currentCache);
                                    }
                                    currentCache = map;
                                    registerCache(currentFileName, currentCache);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the file is deleted in the background and its
                                // result ignored.
                                File cacheFile = getFileStreamPath(fileName);
                                String cacheFileName = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public final void onFileDeleteResult(boolean result) {
                                            // intentionally empty
                                        }
                                    }).execute(cacheFileName);
                                }
                                // Flagged and unregistered so mergeAndDelete will not load this
                                // name again, and findCache no longer returns the adopted map
                                // under the old name.
                                setNotFound(AudioCacheService.this, fileName);
                                if (fileName != null && fileName.length() > 0 && cacheRegistry != null) {
                                    cacheRegistry.remove(fileName);
                                }
                                result = true;
                            }
                        }
                        if (result) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    }
                }
            }

            if ("com.mivorio.dev920356.app1063314.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev920356.app1063314.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }

            // In merge mode a missing file is only flagged, so later merges skip it. Otherwise an
            // error is broadcast, but only for the load being tracked.
            if ("com.mivorio.dev920356.app1063314.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev920356.app1063314.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev920356.app1063314.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    setNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }

            if ("com.mivorio.dev920356.app1063314.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev920356.app1063314.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev920356.app1063314.extra.MERGE_AND_DELETE", false);
                // Errors from a merge load are dropped without a broadcast.
                if (!mergeAndDelete && fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }

        }
    };

    /**
     * Every result for the tracked save frees savingFileName and starts any queued load. Only
     * SAVED moves lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev920356.app1063314.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev920356.app1063314.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // lastSaveTime is updated only on SAVED, to the time the save started, so
                    // changes made while it ran are still unsaved. After CANCELLED or ERROR the
                    // cache stays dirty, so the next saveIfChanged tries again.
                    lastSaveTime = saveStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.mivorio.dev920356.app1063314.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory("android.intent.category.DEFAULT");
                    savedIntent.putExtra("com.mivorio.dev920356.app1063314.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }

            if ("com.mivorio.dev920356.app1063314.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev920356.app1063314.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }

            if ("com.mivorio.dev920356.app1063314.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev920356.app1063314.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    };

    /**
     * Handles AudioCacheUpdater's results for downloads recorded in another cache file. SAVED is
     * always rebroadcast as DOWNLOADED. CANCELLED and ERROR only release the pending URI and the
     * count, with no broadcast of their own.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        public AudioCacheUpdaterReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev920356.app1063314.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev920356.app1063314.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev920356.app1063314.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev920356.app1063314.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev920356.app1063314.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Intentionally empty
                            }
                        }
                    }
                    // The foreground count drops only for URIs this service marked; DOWNLOADED is
                    // broadcast in both cases.
                    boolean ownProgress = isPending(fromUri);
                    if (ownProgress) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, path);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, path);
                    }
                }
            }

            if ("com.mivorio.dev920356.app1063314.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev920356.app1063314.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    // Like the ERROR block below, this affects only URIs marked pending here, and
                    // at zero it saves and removes the notification just as the downloader
                    // receiver does.
                    boolean ownProgress = isPending(fromUri);
                    if (ownProgress) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.mivorio.dev920356.app1063314.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev920356.app1063314.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean ownProgress = isPending(fromUri);
                    if (ownProgress) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    };
}
