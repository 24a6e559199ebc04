/*
 * Loads, expands and saves playlists on the IntentService worker thread, one request intent at a
 * time, selected by the intent's action. Each step records a LoadStatus in the status field and in
 * private SharedPreferences, so the static helpers can report progress from any ContextWrapper.
 * Results go out as local broadcasts. The static currentPlaylist is filled by a successful load or
 * expand, or by setCurrentPlaylist, and EXPAND and SAVE read it, so one of those must happen
 * first. CANCEL is acted on in onStartCommand on the main thread, through flags and objects the
 * worker checks.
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


/**
 * An {@link IntentService} subclass for loading and working with Playlists in a background thread.
 */
public class Audio618068_PlaylistManager extends IntentService {

    /**
     * Request actions dispatched in onHandleIntent; CANCEL is also intercepted in onStartCommand
     * before it is queued.
     */
    private static final String ACTION_LOAD =
            "com.mivorio.dev920356.app1063314.Audio618068.PlaylistManager.action.LOAD";

    private static final String ACTION_EXPAND =
            "com.mivorio.dev920356.app1063314.Audio618068.PlaylistManager.action.EXPAND";

    private static final String ACTION_SAVE =
            "com.mivorio.dev920356.app1063314.Audio618068.PlaylistManager.action.SAVE";

    private static final String ACTION_CANCEL =
            "com.mivorio.dev920356.app1063314.Audio618068.PlaylistManager.action.CANCEL";

    /**
     * Result actions sent through LocalBroadcastManager, each with CATEGORY_DEFAULT added.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.dev920356.app1063314.Audio618068.PlaylistManager.broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev920356.app1063314.Audio618068.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev920356.app1063314.Audio618068.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev920356.app1063314.Audio618068.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_ERROR =
            "com.mivorio.dev920356.app1063314.Audio618068.PlaylistManager.broadcast.ERROR";

    /**
     * 24 hours in milliseconds (86,400,000). Used only when a load intent carries no max-age
     * extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    /**
     * Extra keys shared by request intents and result broadcasts.
     */
    private static final String EXTRA_FILENAME =
            "com.mivorio.dev920356.app1063314.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev920356.app1063314.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev920356.app1063314.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev920356.app1063314.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev920356.app1063314.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev920356.app1063314.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev920356.app1063314.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev920356.app1063314.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_STATUS =
            "com.mivorio.dev920356.app1063314.PlaylistManager.extra.STATUS";

    /**
     * Name of the preferences file that holds the persisted status; also the prefix returned by
     * getActionPrefix.
     */
    private static final String PREFS_NAME =
            "com.mivorio.dev920356.app1063314.Audio618068.PlaylistManager";

    private static final String PREFS_STATUS =
            "STATUS";

    /**
     * Static, so it is shared across service instances and read by callers through
     * getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker replaces it while onStartCommand and onDestroy read it on the
     * main thread to cancel it.
     */
    private volatile Playlist.PlaylistStore store;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Mirrors the value persisted under PREFS_STATUS; the error and not-loaded broadcasts send
     * this field's name.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    /**
     * Set only in onStartCommand, and nothing in this class clears it, so it stays true for the
     * rest of this service instance.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;


    /**
     * The name is given to the IntentService worker thread.
     */
    public Audio618068_PlaylistManager() {
        super("Audio618068_PlaylistManager");
    }


    /**
     * Returns UNKNOWN when nothing has been persisted yet; Enum.valueOf throws
     * IllegalArgumentException if the stored string is not a LoadStatus constant name.
     */
    static LoadStatus loadStatus(ContextWrapper contextWrapper) {
        LoadStatus status = LoadStatus.UNKNOWN;

        SharedPreferences prefs =
                contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            String statusName = prefs.getString(PREFS_STATUS, LoadStatus.UNKNOWN.name());
            status = LoadStatus.valueOf(statusName);
        }

        return status;
    }


    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        LoadStatus status = loadStatus(contextWrapper);
        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }


    static boolean isExpanding(ContextWrapper contextWrapper) {
        return loadStatus(contextWrapper) == LoadStatus.EXPANDING;
    }


    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        LoadStatus status = loadStatus(contextWrapper);
        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }


    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which requires maxAgeMillisecs
     * > 0, so any file that reads successfully is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio618068_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }


    /**
     * Sets the playlist that later EXPAND and SAVE intents act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // Created here because onCreate runs before any onHandleIntent call, and every broadcast
        // helper uses this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    /**
     * Runs on the worker thread, so the load, expand and save calls block only that thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(LoadStatus.LOADING);

                final String fileName =
                        intent.getStringExtra(EXTRA_FILENAME);

                // The default applies only when the extra is absent; createLoadIntent always puts
                // 0.
                final long maxAgeMillisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                DEFAULT_MAX_AGE_MILLISECS);

                // A null or empty file name skips loading and is reported as ERROR_LOADING.
                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);

                    // Cancellation is checked after loading returns and takes precedence over a
                    // loaded playlist; the expander checked here may be left over from an earlier
                    // EXPAND.
                    if (cancelled || (store != null && store.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(fileName, playlist);
                    } else {
                        // status here holds the outcome set inside loadPlaylist, such as STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        broadcastPlaylistNotLoaded(fileName, status);
                    }
                } else {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                // Captured once so the whole expansion works on a single playlist even if the
                // static field changes meanwhile.
                Playlist playlist = currentPlaylist;
                Playlist expandedPlaylist;

                String inputPlaylistId = null;

                if (playlist != null) {
                    inputPlaylistId = playlist.id;

                    // Resource IDs of four string arrays passed in parallel to expand; a missing
                    // extra yields 0.
                    final int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

                    final int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

                    final int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

                    final int typesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String fileName =
                            intent.getStringExtra(EXTRA_FILENAME);

                    boolean saveAfterExpanding = false;

                    // A null file name passes this check, so saving can be requested with no name,
                    // and savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(fileName)) {
                        saveAfterExpanding =
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // A cancel that arrived before expansion began ends the request here, with no
                    // expansion and no save.
                    if (cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        expandedPlaylist = null;
                        return;
                    } else if (playlist != null) {
                        Resources r = getResources();

                        if (r != null) {
                            // Stored in the field before expanding so that a CANCEL or onDestroy
                            // during expand can call cancel on it.
                            expander =
                                    new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions =
                                        r.getStringArray(descriptionsResId);
                                String[] types = r.getStringArray(typesResId);

                                // Copies the playlist-level fields so the built playlist keeps
                                // them alongside the expanded tracks.
                                expander.baseUrl = playlist.baseUrl;
                                expander.imageUrl = playlist.imageUrl;
                                expander.description = playlist.description;
                                expander.extra = playlist.extra;

                                expandedPlaylist =
                                        expander.expand(files,
                                                titles,
                                                descriptions,
                                                types).build();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }

                    // Checked before success, so a cancelled expansion is reported as
                    // CANCELLED_EXPANDING even when expand returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (expandedPlaylist != null) {
                        setStatus(LoadStatus.EXPANDED);
                        // AudioService is told first; broadcastPlaylistExpanded then replaces
                        // currentPlaylist, so a later SAVE writes the expanded playlist.
                        AudioService.playlistExpanded(expandedPlaylist);

                        broadcastPlaylistExpanded(fileName, expandedPlaylist);

                        // Saving moves the status on from EXPANDED to SAVING, then to SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, inputPlaylistId);
                    }
                } else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(LoadStatus.SAVING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);

                // If no playlist has been loaded or set, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (store != null) {
                    store.mode = Playlist.PlaylistStore.StoreMode.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Asking the service to stop leads to onDestroy, which cancels any store or
                // expander still running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    public void onDestroy() {
        // A running store is cancelled only when status is not SAVING, so a save in progress is
        // allowed to finish.
        if (status != LoadStatus.SAVING && store != null && (store.isLoading() || store.isSaving())) {
            store.mode = Playlist.PlaylistStore.StoreMode.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the playlist only when it is read, not cancelled and fresh; in every other case it
     * returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist pl = null;

        // Assigned before load so that onStartCommand and onDestroy can mark this store cancelled
        // mid-load.
        store = new Playlist.PlaylistStore();

        if (store != null) {
            try {
                long now = System.currentTimeMillis();

                store.load(this, fileName);

                // If the store was cancelled, status is left as LOADING; if it failed, it is
                // ERROR_LOADING, and the not-loaded broadcast carries that value.
                if (!store.isCancelled() && store.isUnavailable()) {
                    setStatus(LoadStatus.ERROR_LOADING);
                }
                if (!store.isCancelled() && !store.isUnavailable()) {
                    // now was sampled before the load, so time spent loading is not counted as
                    // age.
                    long delta_millisecs = now - store.lastModified;

                    // Example: with a max age of 86,400,000 and a file modified 25 hours earlier,
                    // delta is 90,000,000, which exceeds the limit, so the result is STALE and
                    // null. A negative delta, with lastModified after now, is also stale.
                    if (maxAgeMillisecs > 0 &&
                            (delta_millisecs < 0 || delta_millisecs > maxAgeMillisecs)) {
                        setStatus(LoadStatus.STALE);
                    } else {
                        pl = store.toPlaylist(this);

                        setStatus(LoadStatus.FRESH);
                        AudioService.playlistLoaded(pl);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }

        return pl;
    }

    /**
     * Also makes the loaded playlist the current one before receivers are told.
     */
    private void broadcastPlaylistLoaded(String fileName, Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        currentPlaylist = playlist;

        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Carries the failure reason as the enum name, for example "STALE".
     */
    private void broadcastPlaylistNotLoaded(String fileName, LoadStatus status) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, fileName);

        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Also replaces currentPlaylist with the expanded playlist; the file name parameter is not put
     * into the broadcast.
     */
    private void broadcastPlaylistExpanded(String fileName, Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        currentPlaylist = playlist;

        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        broadcastManager.sendBroadcast(intent);
    }


    /**
     * The status sent is the field's value at call time, so callers set it first; file name and id
     * are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());

        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Every action and broadcast string above begins with this prefix, so receivers can match them
     * by prefix.
     */
    public static String getActionPrefix() {
        return PREFS_NAME + ".";
    }

    /**
     * A null playlist or a null or empty file name is reported as ERROR_SAVING without creating a
     * store.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(LoadStatus.SAVING);

            // Replaces the field so that onDestroy sees the store while it is saving.
            store = new Playlist.PlaylistStore(playlist);

            if (store != null) {
                try {
                    store.save(this, fileName);

                    setStatus(LoadStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Only IOException is caught; in that case status is still SAVING, so it is turned
                // into ERROR_SAVING here.
                if (status != LoadStatus.SAVED) {
                    setStatus(LoadStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    /**
     * The field is updated before persisting, so this service sees the new value even if the
     * preferences write does not happen.
     */
    private void setStatus(LoadStatus value) {
        status = value;
        saveStatus(PREFS_STATUS, status);
    }


    private void saveStatus(String key, LoadStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously and blocks until the write finishes; callers run on
                // the worker thread.
                editor.commit();
            }
        }
    }


    /**
     * The saved broadcast carries only the file name, not the playlist id.
     */
    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, fileName);

        broadcastManager.sendBroadcast(intent);
    }
}
