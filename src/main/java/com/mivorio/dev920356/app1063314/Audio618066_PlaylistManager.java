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
 * An {@link IntentService} subclass that loads, expands and saves
 * {@link com.mivorio.dev920356.app1063314.Playlist}s on its worker thread and reports
 * the results as local broadcasts.<br />
 * <br />
 * The current status is also persisted to the shared preferences so that it can be queried
 * with {@link #getStatus(ContextWrapper)}.
 */
public class Audio618066_PlaylistManager extends IntentService {
    // Prefix of the intent actions and broadcasts
    private static final String PREFIX = Audio618066_PlaylistManager.getActionPrefix();
    // Prefix of the intent extras
    private static final String PREFIX_ID = "com.mivorio.dev920356.app1063314.PlaylistManager.";
    /** The shared preferences name */
    private static final String PREFERENCES_ID = "com.mivorio.dev920356.app1063314.Audio618066.PlaylistManager";
    /** The shared preference key for the playlist manager status */
    private static final String STATUS_MAP_KEY = "STATUS";

    /**
     * The internal Playlist
     */
    private static Playlist currentPlaylist;
    /**
     * Set on the main thread by a CANCEL intent and read on the worker thread, hence volatile.
     * Nothing in this class clears it, so it stays set for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /** The object used to load and save Playlists */
    private volatile Playlist.PlaylistStore loader;
    /** The object used to expand Playlists */
    private volatile Playlist.PlaylistExpander expander;
    /** The current status of the Service in relation to loading or expanding the current Playlist */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    /**
     * Assigned in onCreate, which runs before any intent reaches onHandleIntent, so the broadcast
     * helpers can use it without a null check.
     */
    private LocalBroadcastManager broadcastManager;
    
    public Audio618066_PlaylistManager() {
        super("Audio618066_PlaylistManager");
    }
    
    /**
     * Actions and broadcasts use this prefix, but extras use PREFIX_ID, which lacks the
     * "Audio618066." part. A key built with the wrong prefix is never matched.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev920356.app1063314.Audio618066.PlaylistManager.";
    }
    
    /**
     * Static, so the playlist outlives each service instance and is shared with every caller of
     * these accessors.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public int onStartCommand(Intent aIntent, int flags, int startId) {
        // onStartCommand runs on the main thread when the intent arrives, so a CANCEL takes effect
        // while the worker is still busy with an earlier intent.
        if (aIntent != null) {
            final String cancelAction = PREFIX + "action.CANCEL";
            final String intentAction = aIntent.getAction();
            if (cancelAction.equals(intentAction)) {
                cancelled = true;
                if (loader != null) {
                    // Stop loading
                    loader.mode = Playlist.PlaylistStore.StoreMode.CANCELLED;
                }
                // Stop the expander
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels the loader and expander
                // again if they are still busy.
                stopSelf();
            }
        }
        
        // Every intent, CANCEL included, is still queued for onHandleIntent. CANCEL is a no-op
        // there.
        return super.onStartCommand(aIntent, flags, startId);
    }
    
    @Override
    public void onDestroy() {
        // Stop loading
        if (status != LoadStatus.SAVING) {
            // A save in progress is never cancelled here, so the file being written is not cut
            // short.
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.mode = Playlist.PlaylistStore.StoreMode.CANCELLED;
            }
        }
        // Stop the expander
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    static Intent buildLoadIntent(
            Context aContext, String aPlaylistFilename) {
        final Intent intent = new Intent(
                PREFIX + "action.LOAD", null, aContext, Audio618066_PlaylistManager.class);
        intent.putExtra(PREFIX_ID + "extra.FILENAME", aPlaylistFilename);
        // A max age of 0 turns off the staleness check in loadPlaylist. A LOAD intent without this
        // extra gets the one-day default instead.
        intent.putExtra(PREFIX_ID + "extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * Returns whether the Service is currently expanding a Playlist
     * @param packageCtx The context package within which this method was called.<br />
     *                   Must not be {@code null}.
     * @return Whether the status is expanding
     */
    static boolean isExpanding(ContextWrapper packageCtx) {
        // Status is read from shared preferences rather than from a service instance, so it still
        // answers after the service has been destroyed.
        final LoadStatus status = getStatus(packageCtx);
        return status == LoadStatus.EXPANDING;
    }
    
    /**
     * Returns whether the Service is currently loading or expanding a Playlist
     * @param packageCtx The context package within which this method was called.<br />
     *                   Must not be {@code null}.
     * @return Whether the status is loading or expanding
     */
    static boolean isLoading(ContextWrapper packageCtx) {
        final LoadStatus status = getStatus(packageCtx);
        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }
    
    /**
     * Returns whether the Service is currently saving or expanding a Playlist
     * @param packageCtx The context package within which this method was called.<br />
     *                   Must not be {@code null}.
     * @return Whether the status is saving or expanding
     */
    static boolean isSaving(ContextWrapper packageCtx) {
        final LoadStatus status = getStatus(packageCtx);
        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }
    
    /**
     * Returns the loading state of the PlaylistManger
     * @param packageCtx The context package within which this method was called.<br />
     *                   Must not be {@code null}.
     * @return The load status
     */
    static LoadStatus getStatus(ContextWrapper packageCtx) {
        LoadStatus status = LoadStatus.UNKNOWN;
        final SharedPreferences status_map = packageCtx.getSharedPreferences(PREFERENCES_ID, Context.MODE_PRIVATE);
        if (status_map != null && status_map.contains(STATUS_MAP_KEY)) {
            // valueOf throws IllegalArgumentException if the stored string is not the name of a
            // LoadStatus constant. putStatus only ever writes name().
            status = LoadStatus.valueOf(status_map.getString(STATUS_MAP_KEY, LoadStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((PREFIX + "action.LOAD").equals(action)) {
                setStatus(LoadStatus.LOADING);
                Playlist playlist = null;
                final String filename = intent.getStringExtra(
                        PREFIX_ID + "extra.FILENAME");
                // Defaults to one day
                final long maxAgeMillisecs = intent.getLongExtra(
                        PREFIX_ID + "extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    
                    // Cancellation is checked before the result, so a playlist that finished
                    // loading just before a CANCEL is dropped and currentPlaylist is left
                    // unchanged.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast_intent = new Intent();
                            broadcast_intent.setAction(PREFIX + "broadcast.PLAYLIST_LOADED");
                            broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            // Add extra data to the intent
                            broadcast_intent.putExtra(PREFIX_ID + "extra.FILENAME", filename);
                            broadcast_intent.putExtra(PREFIX_ID + "extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcast_intent);
                        }
                    }
                    else {
                        {
                            Intent broadcast_bad_intent = new Intent();
                            broadcast_bad_intent.setAction(PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                            broadcast_bad_intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Add extra data to the intent
                            broadcast_bad_intent.putExtra(PREFIX_ID + "extra.STATUS", status.name());
                            broadcast_bad_intent.putExtra(PREFIX_ID + "extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(broadcast_bad_intent);
                        }
                    }
                }
                else {
                    // Reached for a null or empty filename. No load is attempted.
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ((PREFIX + "action.EXPAND").equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                // EXPAND works on whatever playlist an earlier LOAD or setCurrentPlaylist left
                // here. Without one it reports ERROR_EXPANDING.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    Playlist expandedPlaylist = null;
                    final String playlist_id = playlist.id;
                    // Every resource id extra defaults to 0, which is never a valid resource id,
                    // so getStringArray throws unless all four are supplied.
                    final int filesResourceId = intent.getIntExtra(
                            PREFIX_ID + "extra.FILES_RES_ID", 0);
                    final int titlesResourceId = intent.getIntExtra(
                            PREFIX_ID + "extra.TITLES_RES_ID", 0);
                    final int descriptionsResourceId = intent.getIntExtra(
                            PREFIX_ID + "extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResourceId = intent.getIntExtra(
                            PREFIX_ID + "extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra(
                            PREFIX_ID + "extra.FILENAME");
                    // Only an empty filename turns saving off. A null filename still lets
                    // save_after be true, and savePlaylist then reports ERROR_SAVING.
                    final boolean save_after = !"".equals(filename) && intent.getBooleanExtra(
                            PREFIX_ID + "extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        // Load the track list string arrays
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // Expand the playlist directly, as this already runs on the
                            // service's worker thread
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                final String[] playlistFiles = resources.getStringArray(filesResourceId);
                                final String[] playlistDescriptions = resources.getStringArray(descriptionsResourceId);
                                final String[] playlistTitles = resources.getStringArray(titlesResourceId);
                                final String[] playlistTrackTypes = resources.getStringArray(trackTypesResourceId);
                                expander.baseUrl = playlist.baseUrl;
                                expander.imageUrl = playlist.imageUrl;
                                expander.description = playlist.description;
                                expander.extra = playlist.extra;
                                expandedPlaylist = expander.expand(playlistFiles,
                                        playlistTitles, playlistDescriptions, playlistTrackTypes).build();
                            }
                        }
                    }
                    // A cancelled expander yields CANCELLED_EXPANDING even if expand returned a
                    // playlist.
                    if (expander == null || !expander.isCancelled()) {
                        if (expandedPlaylist != null) {
                            setStatus(LoadStatus.EXPANDED);
                            // AudioService is told before currentPlaylist is replaced.
                            AudioService.playlistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                Intent broadcast_intent = new Intent();
                                broadcast_intent.setAction(PREFIX + "broadcast.PLAYLIST_EXPANDED");
                                broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                                playlist = expandedPlaylist;
                                currentPlaylist = playlist;
                                // Add extra data to the intent
                                broadcast_intent.putExtra(PREFIX_ID + "extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(broadcast_intent);
                            }
                            if (save_after) {
                                // Saving follows the EXPANDED broadcast, so status moves on to
                                // SAVING and then SAVED or ERROR_SAVING, with a second broadcast.
                                savePlaylist(expandedPlaylist, filename);
                            }
                        }
                        else {
                            setStatus(LoadStatus.ERROR_EXPANDING);
                            broadcastError(null, playlist.id);
                        }
                    }
                    else {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        // Uses the id captured before expanding.
                        broadcastError(null, playlist_id);
                    }
                }
                else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ((PREFIX + "action.SAVE").equals(action)) {
                setStatus(LoadStatus.SAVING);
                // savePlaylist sets SAVING again and reports ERROR_SAVING for a null playlist or a
                // null or empty filename.
                savePlaylist(currentPlaylist, intent.getStringExtra(
                        PREFIX_ID + "extra.FILENAME"));
            }
            else if ((PREFIX + "action.CANCEL").equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }
    
    /**
     * The STATUS extra comes from the status field at call time, so callers must set the status
     * first. FILENAME and PLAYLIST_ID are added only when non-null.
     */
    private void broadcastError(String filename, String playlist_id) {

        Intent broadcast_error_intent = new Intent();
        broadcast_error_intent.setAction(PREFIX + "broadcast.ERROR");
        broadcast_error_intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Add data to intent
        broadcast_error_intent.putExtra(PREFIX_ID + "extra.STATUS", status.name());
        if (filename != null) {
            broadcast_error_intent.putExtra(PREFIX_ID + "extra.FILENAME", filename);
        }
        if (playlist_id != null) {
            broadcast_error_intent.putExtra(PREFIX_ID + "extra.PLAYLIST_ID", playlist_id);
        }
        broadcastManager.sendBroadcast(broadcast_error_intent);
    }
    
    /**
     * The field serves this instance. The preference serves getStatus callers elsewhere.
     */
    private void setStatus(LoadStatus status) {
        this.status = status;
        putStatus(STATUS_MAP_KEY, status);
    }
    
    /**
     * Persists the given state to the shared preferences
     * @param key may be null
     * @param status the status
     */
    private void putStatus(String key, LoadStatus status) {
        SharedPreferences map = getSharedPreferences(PREFERENCES_ID, Context.MODE_PRIVATE);
        if (map != null) {
            SharedPreferences.Editor editor = map.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() blocks until the value is written. This runs on the worker thread, not
                // the main thread.
                editor.commit();
            }
        }
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
        boolean suceeded;
        // Any null or empty input skips the store and ends in ERROR_SAVING plus an ERROR broadcast
        // carrying the filename.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(LoadStatus.SAVING);
            loader = new Playlist.PlaylistStore(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    suceeded = true;
                }
                catch (IOException e) {
                    // An exception (error) occurred during saving
                    e.printStackTrace();
                    suceeded = false;
                }
            }
            else {
                suceeded = false;
            }
        }
        else {
            suceeded = false;
        }
        if (suceeded) {
            setStatus(LoadStatus.SAVED);
            broadcastPlaylistSaved(filename);
        }
        else {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast_intent = new Intent();
        broadcast_intent.setAction(PREFIX + "broadcast.PLAYLIST_SAVED");
        broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Add extra data to the intent
        broadcast_intent.putExtra(PREFIX_ID + "extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast_intent);
    }
    
    /**
     * Attempts to load the given playlist file and if successful returns a new Playlist object
     * which contains the titles, descriptions, file locations, etc.
     * @param filename the name of the playlist file to be loaded
     * @param maxAgeMillisecs the maximum age of the stored playlist, or 0 for no limit
     * @return The loaded Playlist or null if it couldn't be loaded
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistStore();
        if (loader != null) {
            try {
                // The time is taken before loading, so a slow load does not add to the playlist's
                // age.
                final long timeBeforeLoad = System.currentTimeMillis();
                loader.load(this, filename);
                final boolean storeCancelled = loader.isCancelled();
                final boolean unavailable = loader.isUnavailable();
                // A cancelled load leaves status at LOADING and returns null; a failed one is
                // ERROR_LOADING.
                if (unavailable && !storeCancelled) {
                    setStatus(LoadStatus.ERROR_LOADING);
                }
                if (!storeCancelled && !unavailable) {
                    // An exception hasn't been thrown by this stage so all is well
                    final long ageMillisecs = timeBeforeLoad - loader.lastModified;
                    // A limit of 0 or less disables the check. With a limit set, a timestamp in
                    // the future gives a negative age and counts as stale.
                    final boolean stale = maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs);
                    if (stale) {
                        setStatus(LoadStatus.STALE);
                    }
                    else {
                        // Only a fresh store becomes a Playlist. A stale one returns null with
                        // status STALE.
                        playlist = loader.toPlaylist(this);
                        setStatus(LoadStatus.FRESH);
                        AudioService.playlistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // The Playlist file could not be found
                setStatus(LoadStatus.NOT_FOUND);
            }
            catch (IOException e) {
                // An exception (error) occurred during loading
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
            // Note:  The Playlist object will be left null here if there was an error
        }
        return playlist;
    }
}
