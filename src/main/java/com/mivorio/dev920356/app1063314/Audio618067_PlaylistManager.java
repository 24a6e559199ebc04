/*
 * Runs as an IntentService that loads a playlist from a file, expands the current playlist from
 * string-array resources, and saves it back, all on the service's worker thread. The latest loaded
 * or expanded playlist lives in a static field that other classes read and replace through
 * getCurrentPlaylist and setCurrentPlaylist. Each step records a LoadStatus both in a volatile
 * field and in private SharedPreferences, so activities can poll it with readStatus and the
 * isLoading/isExpanding/isSaving helpers. Results also go out as local broadcasts carrying the
 * status, filename or playlist id. Cancel requests are caught in onStartCommand on the main
 * thread, and the worker checks for them after each load or expand.
 */
package com.mivorio.dev920356.app1063314;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio618067_PlaylistManager extends IntentService {
    /**
     * All four actions begin with the string returned by getActionPrefix; onHandleIntent compares
     * the incoming action against them, and only ACTION_LOAD has a builder here (buildLoadIntent).
     */
    private static final String ACTION_LOAD = "com.mivorio.dev920356.app1063314.Audio618067.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev920356.app1063314.Audio618067.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev920356.app1063314.Audio618067.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev920356.app1063314.Audio618067.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions share the same prefix and are sent through LocalBroadcastManager, so only
     * receivers registered in this process get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev920356.app1063314.Audio618067.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev920356.app1063314.Audio618067.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev920356.app1063314.Audio618067.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev920356.app1063314.Audio618067.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev920356.app1063314.Audio618067.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a shorter prefix without the Audio618067 segment, so they do not start with
     * getActionPrefix().
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev920356.app1063314.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev920356.app1063314.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev920356.app1063314.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev920356.app1063314.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev920356.app1063314.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev920356.app1063314.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev920356.app1063314.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev920356.app1063314.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev920356.app1063314.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Written by onStartCommand on the main thread and read on the worker thread, hence volatile;
     * it is never reset, so any load or expand this instance handles after a cancel reports
     * cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load and each save; whichever store is held last is the one that
     * onStartCommand and onDestroy put into CANCELLED mode.
     */
    private volatile Playlist.PlaylistStore playlistStore;
    /**
     * Created fresh for each expand and kept afterwards, so the post-load cancellation check in
     * onHandleIntent also consults an expander left from an earlier expand.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the last value passed to setStatus; broadcasts copy its name into EXTRA_STATUS and
     * onDestroy uses it to let a save run on.
     */
    private volatile LoadStatus loadStatus = LoadStatus.UNKNOWN;
    /**
     * Static, so it outlives a single service instance; a successful load or expand replaces it,
     * and expand and save both read it as their input.
     */
    private static Playlist currentPlaylist;

    public Audio618067_PlaylistManager() {
        super("Audio618067_PlaylistManager");
    }

    /**
     * Keeps the in-memory field and the persisted copy in step, so a component calling readStatus
     * sees the same status the broadcasts report.
     */
    private void setStatus(LoadStatus status) {
        loadStatus = status;
        writeStatus("STATUS", status);
    }

    private void writeStatus(String key, LoadStatus status) {
        // The preference file name must match the one in readStatus; commit() writes
        // synchronously, so the status is stored before any broadcast that follows.
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev920356.app1063314.Audio618067.PlaylistManager", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing was stored. A stored name that matches no LoadStatus
     * constant makes valueOf throw.
     */
    static LoadStatus readStatus(ContextWrapper activity) {
        LoadStatus result = LoadStatus.UNKNOWN;
        // Same preference file name as writeStatus; contains() is checked first so a missing key
        // yields UNKNOWN rather than a lookup.
        SharedPreferences settings = activity.getSharedPreferences("com.mivorio.dev920356.app1063314.Audio618067.PlaylistManager", MODE_PRIVATE);
        String key = "STATUS";
        if (settings != null && settings.contains(key)) {
            String value = settings.getString(key, LoadStatus.UNKNOWN.name());
            result = LoadStatus.valueOf(value);
        }
        return result;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev920356.app1063314.Audio618067.PlaylistManager.";
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, since an expand request may end
     * in a save.
     */
    static boolean isLoading(ContextWrapper activity) {
        LoadStatus status = readStatus(activity);
        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper activity) {
        LoadStatus status = readStatus(activity);
        return status == LoadStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper activity) {
        LoadStatus status = readStatus(activity);
        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(LoadStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the age limit is one day; buildLoadIntent always sends 0,
                // which turns the age check off in loadPlaylist.
                long maxage = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename fails before any PlaylistStore is created, with
                // ERROR_LOADING in the error broadcast.
                if (filename == null || "".equals(filename)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist result = loadPlaylist(filename, maxage);
                // Checked after loading, so a cancel that arrives mid-read discards even a
                // playlist that loaded fully; the status becomes CANCELLED_LOADING.
                if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || playlistExpander != null
                        && playlistExpander.isCancelled()) {
                    setStatus(LoadStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (result != null) {
                    if (result != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before the broadcast, so a receiver that calls
                        // getCurrentPlaylist sees the new playlist.
                        currentPlaylist = result;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // A null result here means STALE, NOT_FOUND or ERROR_LOADING; the status name
                    // in the extra lets receivers tell these apart.
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, loadStatus.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                // Works on a local copy of the static so a setCurrentPlaylist from elsewhere does
                // not switch playlists mid-expand.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String oldId = playlist.id;
                    // Missing extras default to resource id 0, which getStringArray cannot
                    // resolve, so callers must pass all four array ids.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still counts as present here; if saving is requested,
                    // savePlaylist then rejects it and reports ERROR_SAVING after the expanded
                    // broadcast.
                    boolean hasFilename = !"".equals(filename);
                    boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    boolean shouldSave = hasFilename && saveAfterExpanding;
                    Playlist result = null;
                    if (cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources r = getResources();
                        if (r != null) {
                            // The expander starts with the old id and name; base URL, image URL,
                            // description and extra are copied so the expanded playlist keeps
                            // them.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (playlistExpander != null) {
                                String[] filenames = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions = r.getStringArray(descriptionsResId);
                                String[] trackTypes = r.getStringArray(trackTypesResId);
                                playlistExpander.baseUrl = playlist.baseUrl;
                                playlistExpander.imageUrl = playlist.imageUrl;
                                playlistExpander.description = playlist.description;
                                playlistExpander.extra = playlist.extra;
                                // The four arrays are parallel, one entry per track, in the order
                                // filenames, titles, descriptions, track types.
                                result = playlistExpander.expand(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that arrives during expansion wins over a built result, and the
                    // error broadcast carries the id of the playlist before expansion.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldId);
                        return;
                    } else if (result != null) {
                        // AudioService is told about the new playlist before the broadcast goes
                        // out and before any save starts.
                        setStatus(LoadStatus.EXPANDED);
                        AudioService.playlistExpanded(result);
                        if (result != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = result;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // Saving runs in the same worker call, so the status moves from EXPANDED
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        if (shouldSave) {
                            savePlaylist(result, filename);
                        }
                    } else {
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, oldId);
                        return;
                    }
                } else {
                    // No playlist has been loaded or set, so the error broadcast carries neither a
                    // filename nor an id.
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // A null current playlist or an empty filename makes savePlaylist report
                // ERROR_SAVING.
                setStatus(LoadStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread as each intent arrives, so a cancel takes
            // effect while the worker is still busy with an earlier request.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.mode = Playlist.PlaylistStore.StoreMode.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued by super; when it reaches onHandleIntent, nothing
        // happens.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set up before any intent is handled, since every broadcast helper uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // a save in progress is left to finish
        if (loadStatus != LoadStatus.SAVING && playlistStore != null
                 && (playlistStore.isLoading() || playlistStore.isSaving())) {
            // Marking the store CANCELLED is how a load in progress is stopped; a save is skipped
            // by the loadStatus check above.
            playlistStore.mode = Playlist.PlaylistStore.StoreMode.CANCELLED;
        }
        // Only an expander that is running or pending is cancelled; a finished one is left alone.
        if (playlistExpander != null
                 && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Returns the loaded playlist only when it exists and is fresh enough; a stale, missing or
     * unreadable file, or a cancelled read, returns null with the status set to match.
     */
    private Playlist loadPlaylist(String filename, long maxage) {
        LoadStatus status;
        Playlist result = null;
        playlistStore = new Playlist.PlaylistStore();
        if (playlistStore != null) {
            try {
                // The time is taken before the read, so the age is measured from when the request
                // started rather than when reading ended.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                // A cancelled read returns null without changing the status; a stopped one is
                // ERROR_LOADING.
                if (!playlistStore.isCancelled() && playlistStore.isUnavailable()) {
                    setStatus(LoadStatus.ERROR_LOADING);
                }
                if (!playlistStore.isCancelled() && !playlistStore.isUnavailable()) {
                    // For example, with maxage one day (86,400,000 ms) and a file written two days
                    // earlier, age is 172,800,000, which exceeds maxage, so the result is STALE; a
                    // negative age, meaning a timestamp in the future, is also STALE.
                    long age = now - playlistStore.lastModified;
                    // a non-positive max age accepts a stored playlist of any age
                    if (maxage > 0 && (age < 0 || age > maxage)) {
                        setStatus(LoadStatus.STALE);
                        return result;
                    }
                    result = playlistStore.toPlaylist(this);
                    setStatus(LoadStatus.FRESH);
                    // AudioService hears about the playlist before onHandleIntent sends the loaded
                    // broadcast.
                    AudioService.playlistLoaded(result);
                }
                return result;
            } catch (FileNotFoundException e) {
                status = LoadStatus.NOT_FOUND;
            } catch (IOException e) {
                status = LoadStatus.ERROR_LOADING;
                e.printStackTrace();
            }
            setStatus(status);
            return result;
        }
        return result;
    }

    /**
     * Each save wraps the playlist in a new store that replaces playlistStore; a null playlist, a
     * null or empty filename, or an IOException all fall through to ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null) {
            if (!(filename == null || "".equals(filename))) {
                setStatus(LoadStatus.SAVING);
                playlistStore = new Playlist.PlaylistStore(playlist);
                if (playlistStore != null) {
                    try {
                        // Status goes from SAVING to SAVED only after save returns without
                        // throwing.
                        playlistStore.save(this, filename);
                        setStatus(LoadStatus.SAVED);
                        broadcastPlaylistSaved(filename);
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    return;
                }
            }
        }
        setStatus(LoadStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Reads the same static slot that loads and expands write, so a caller sees the most recent
     * result from any instance.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * The status is taken from loadStatus, so setStatus must run before this call; filename and id
     * extras are added only when they are not null.
     */
    private void broadcastError(String filename, String oldPlaylistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, loadStatus.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (oldPlaylistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, oldPlaylistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Uses an explicit component intent aimed at this service; max age 0 makes any stored playlist
     * count as fresh, whatever its age.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio618067_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }
}
