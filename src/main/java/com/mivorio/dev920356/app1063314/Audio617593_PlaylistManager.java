/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome twice: as a status kept in private SharedPreferences and as a local
 * broadcast. LOAD reads a file through Playlist.PlaylistStore, checks its age, and on success
 * hands the playlist to AudioService and to the static currentPlaylist. EXPAND rebuilds
 * currentPlaylist from four string-array resources through Playlist.PlaylistExpander and can then
 * save the result. SAVE writes currentPlaylist to a file. CANCEL is acted on in onStartCommand on
 * the main thread, which marks the shared store and expander as cancelled so the running request
 * can stop. Static helpers let other components build a load intent and read the stored status.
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

public class Audio617593_PlaylistManager extends IntentService {
	// Store current Playlist at module level
	private static Playlist currentPlaylist;
	// Track cancellation and expansion status
	private volatile boolean cancelled;
	/**
	 * Set during EXPAND on the worker thread and read by onStartCommand and onDestroy on the main
	 * thread, which is why it is volatile; it keeps the last expander after the request ends.
	 */
	private volatile Playlist.PlaylistExpander expander;
	// Track store and load status
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	/**
	 * Replaced by each load and save; onStartCommand and onDestroy set its mode to CANCELLED, and
	 * loadPlaylist and onHandleIntent then check isCancelled to choose the outcome.
	 */
	private volatile Playlist.PlaylistStore store;
	// Broadcasts go only to receivers inside this app
	private LocalBroadcastManager broadcaster;

	public Audio617593_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio617593_PlaylistManager");
	}

	static Intent loadIntent(Context ctx, String filename) {
		// Explicit intent, so only this service receives it. A max age of zero turns off the age
		// check in loadPlaylist, because the STALE branch there runs only when the limit is above
		// zero.
		Intent i = new Intent(Actions.LOAD, null, ctx, Audio617593_PlaylistManager.class);
		i.putExtra(Extras.FILENAME, filename);
		// Set max age to zero: the PlaylistManager will not check the age.
		i.putExtra(Extras.MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * Returns the playlist only when it is fresh. Otherwise it returns null with status STALE,
	 * NOT_FOUND or ERROR_LOADING, also when the store reports unavailable. If the store reports
	 * cancelled, status stays as the caller left it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		LoadStatus resultStatus = LoadStatus.UNKNOWN;

		store = new Playlist.PlaylistStore();

		if (store != null) {
			try {
				// Time is taken before the load, so the time spent reading does not count toward
				// the file's age.
				long now = System.currentTimeMillis();
				store.load(this, filename);

				if (! (store.isCancelled() || store.isUnavailable())) {
					long age = now - store.lastModified;

					// Example: with the default one-day limit of 86,400,000 ms, a file last
					// modified 90,000,000 ms before now is STALE. A lastModified later than now
					// gives a negative age and is also STALE.
					if ((maxAgeMilliseconds > 0) && ((age < 0) || (age > maxAgeMilliseconds))) {
						playlist = null;
						resultStatus = LoadStatus.STALE;
					}
					else {
						// FRESH is recorded before AudioService is told, and returning here skips
						// the final setStatus below.
						playlist = store.toPlaylist(this);
						setStatus(LoadStatus.FRESH);
						AudioService.playlistLoaded(playlist);
						return playlist;
					}
				}
				else if (store.isCancelled()) {
					// The status is left unchanged
					return null;
				}
				else {
					resultStatus = LoadStatus.ERROR_LOADING;
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to yield NOT_FOUND rather than ERROR_LOADING.
				resultStatus = LoadStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				resultStatus = LoadStatus.ERROR_LOADING;
			}

			// Records STALE, NOT_FOUND or ERROR_LOADING; playlist is still null whenever this line
			// is reached.
			setStatus(resultStatus);
		}

		return playlist;
	}

	/**
	 * Reads the status that setStatus stores in the same preference file, and returns UNKNOWN
	 * until a status has been stored. It needs only a ContextWrapper, so any component can query
	 * it without reaching a service instance.
	 */
	static LoadStatus readStatus(ContextWrapper ctx) {
		LoadStatus curStatus = LoadStatus.UNKNOWN;

		SharedPreferences prefs = ctx.getSharedPreferences("com.mivorio.dev920356.app1063314.Audio617593.PlaylistManager", MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains(PrefKeys.STATUS))) {
			String statusStr = prefs.getString(PrefKeys.STATUS, LoadStatus.UNKNOWN.name());
			// valueOf needs the stored text to be a LoadStatus name, which holds because
			// persistStatus writes only name().
			curStatus = LoadStatus.valueOf(statusStr);
		}

		return curStatus;
	}

	/**
	 * Every Actions constant starts with this prefix.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev920356.app1063314.Audio617593.PlaylistManager." ;
	}

	/**
	 * Replaces the playlist that later EXPAND and SAVE requests work on.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio617593_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	private void savePlaylist(Playlist thePlaylist, String filename) {
		boolean ok = false;

		// A null playlist, or a null or empty filename, skips the store and falls through to
		// ERROR_SAVING.
		if ((thePlaylist != null) && (filename != null) && (! "".equals(filename))) {
			setStatus(LoadStatus.SAVING);
			store = new Playlist.PlaylistStore(thePlaylist);
			if (store != null) {
				try {
					store.save(this, filename);
					setStatus(LoadStatus.SAVED);
					broadcastSaved(filename);
					ok = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Rejected input and an IOException both reach this point; broadcastError then carries
		// ERROR_SAVING, because status is set before it is called.
		if (!ok) {
			setStatus(LoadStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Keeps the in-memory field, used in broadcasts, and the stored copy, used by the static
	 * queries, in step.
	 */
	private void setStatus(LoadStatus newStatus) {
		status = newStatus;
		persistStatus(PrefKeys.STATUS, newStatus);
	}

	private void broadcastSaved(String filename) {
		Intent i = new Intent();
		i.setAction(Actions.PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(Extras.FILENAME, filename);

		// broadcaster is assigned in onCreate, which the service lifecycle runs before
		// onHandleIntent.
		broadcaster.sendBroadcast(i);
	}

	private void persistStatus(String statusKey, LoadStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev920356.app1063314.Audio617593.PlaylistManager", MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(statusKey, status.name());
				// commit blocks until the value is written, which is acceptable on the worker
				// thread.
				ed.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(Actions.ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends whatever status is current, so every caller sets the status before calling this.
		i.putExtra(Extras.STATUS, status.name());
		if (filename != null) {
			i.putExtra(Extras.FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(Extras.PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(i);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These queries read the stored status, so they reflect the last step recorded by the service
	 * even after it has stopped.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return (readStatus(ctx) == LoadStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper ctx) {
		LoadStatus curStatus = readStatus(ctx);
		return ((curStatus == LoadStatus.LOADING) || (curStatus == LoadStatus.EXPANDING));
	}

	static boolean isSaving(ContextWrapper ctx) {
		LoadStatus curStatus = readStatus(ctx);
		return ((curStatus == LoadStatus.SAVING) || (curStatus == LoadStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A store is not marked cancelled while the status is SAVING, so a save that is under way
		// can complete; loads and other saves are cut off.
		if (status != LoadStatus.SAVING && store != null) {
			if (store.isLoading() || store.isSaving()) {
				store.mode = Playlist.PlaylistStore.StoreMode.CANCELLED;
			}
		}

		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Actions.LOAD.equals(action)) {
				setStatus(LoadStatus.LOADING);
				String filename = intent.getStringExtra(Extras.FILENAME);
				// Defaults to one day when the extra is absent; loadIntent sends zero, which turns
				// the age check off.
				long maxAgeMilliseconds = intent.getLongExtra(Extras.MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if ((filename != null) && (! "".equals(filename))) {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
					// Cancellation is checked before the result, so a cancel that arrives once the
					// load has finished still ends as CANCELLED_LOADING and the read playlist is
					// dropped.
					if ((this.cancelled) || ((store != null) && (store.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
						setStatus(LoadStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						onLoadPlaylistOk(filename, playlist);
					}
					else {
						onLoadPlaylistFailed(filename, playlist);
					}
				}
				else {
					// A missing or empty filename ends the request without touching a store.
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (Actions.EXPAND.equals(action)) {
				setStatus(LoadStatus.EXPANDING);
				// A snapshot is taken, so a setCurrentPlaylist call during expansion does not
				// change the playlist being expanded.
				Playlist oldPlaylist = Audio617593_PlaylistManager.currentPlaylist;
				if (oldPlaylist != null) {
					Playlist playlist = null;
					String currentPlaylistId = oldPlaylist.id;

				// Prepare to expand
					int filesArrayResourceId = intent.getIntExtra(Extras.FILES_RES_ID, 0);
					// A missing resource-id extra reads as 0.
					int titlesArrayResourceId = intent.getIntExtra(Extras.TITLES_RES_ID, 0);
					int descriptionsArrayResourceId = intent.getIntExtra(Extras.DESCRIPTIONS_RES_ID, 0);
					int trackTypesArrayResourceId = intent.getIntExtra(Extras.TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(Extras.FILENAME);
					// The empty-string test passes for a null filename. If save is also requested,
					// savePlaylist then rejects the null name and the status ends as ERROR_SAVING.
					boolean saveAfterExpanding = (! "".equals(filename)) && intent.getBooleanExtra(Extras.SAVE_AFTER_EXPANDING, false);

					// Covers a cancel that arrived before expansion started.
					if (this.cancelled) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					}
					else if (oldPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// A new expander is made for each request and given the old id and
							// name; the metadata copied below is not part of the resource arrays.
							this.expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
							if (this.expander != null) {
								// Each of the four extras must name a string-array resource;
								// getStringArray throws Resources.NotFoundException otherwise.
								String[] filesArray = res.getStringArray(filesArrayResourceId);
								String[] titlesArray = res.getStringArray(titlesArrayResourceId);
								String[] descriptionsArray = res.getStringArray(descriptionsArrayResourceId);
								String[] trackTypesArray = res.getStringArray(trackTypesArrayResourceId);
								this.expander.baseUrl = oldPlaylist.baseUrl;
								this.expander.imageUrl = oldPlaylist.imageUrl;
								this.expander.description = oldPlaylist.description;
								this.expander.extra = oldPlaylist.extra;
								playlist = this.expander.
										expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).
										build();
							}
						}
					}
					// Covers a cancel from onStartCommand that reached the expander while it was
					// running.
					if (expander != null && expander.isCancelled()) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
					else if (playlist != null) {
						onExpandOk(oldPlaylist, playlist, currentPlaylistId, filename, saveAfterExpanding);
					}
					else {
						onExpandFailed(playlist, currentPlaylistId);
					}
				}
				else {
					// Expansion needs a current playlist, set by an earlier load or by
					// setCurrentPlaylist.
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (Actions.SAVE.equals(action)) {
				// SAVE reaches savePlaylist, which rejects a null currentPlaylist with
				// ERROR_SAVING.
				setStatus(LoadStatus.SAVING);
				// Save the current playlist under the requested filename
				Playlist thePlaylist = Audio617593_PlaylistManager.currentPlaylist;
				String filename = intent.getStringExtra(Extras.FILENAME);
				savePlaylist(thePlaylist, filename);
			}
			else if (Actions.CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
				;
			}
		}
	}

	/**
	 * The status sent is STALE, NOT_FOUND or ERROR_LOADING, as left by loadPlaylist, so receivers
	 * can tell why nothing was loaded.
	 */
	private void onLoadPlaylistFailed(String filename, Playlist playlist) {
		Intent i = new Intent();
		i.setAction(Actions.PLAYLIST_NOT_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(Extras.STATUS, status.name());
		i.putExtra(Extras.FILENAME, filename);
		broadcaster.sendBroadcast(i);
	}

	private void onLoadPlaylistOk(String filename, Playlist playlist)
	{
		if (playlist != null) {
			Intent i = new Intent();
			i.setAction(Actions.PLAYLIST_LOADED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist is replaced only by a successful load.
			currentPlaylist = playlist;
			i.putExtra(Extras.FILENAME, filename);
			i.putExtra(Extras.PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(i);
		}
	}

	private void onExpandFailed(Playlist playlist, String currentPlaylistId) {
		setStatus(LoadStatus.ERROR_EXPANDING);
		broadcastError(null, currentPlaylistId);
	}

	/**
	 * AudioService is given the expanded playlist. With saveAfterExpanding, the status then moves on
	 * to SAVED or ERROR_SAVING, so EXPANDED is not the final status.
	 */
	private void onExpandOk(Playlist oldPlaylist, Playlist playlist,
			String currentPlaylistId, String filename, boolean saveAfterExpanding) {
		setStatus(LoadStatus.EXPANDED);
		AudioService.playlistExpanded(playlist);

		if (playlist != null) {
			Intent i = new Intent();
			i.setAction(Actions.PLAYLIST_EXPANDED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			// The expanded playlist replaces the current one before receivers are told its id.
			currentPlaylist = playlist;
			i.putExtra(Extras.PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(i);
		}

		if (saveAfterExpanding) {
			// Saves the expanded playlist, not the old one, under the intent's filename.
			savePlaylist(playlist, filename);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is handled here on the main thread because onHandleIntent takes intents one
			// at a time on the worker; a queued CANCEL would be seen only after the running
			// request had finished.
			if (Actions.CANCEL.equals(action)) {
				cancelled = true;
				if (store != null) {
					store.mode = Playlist.PlaylistStore.StoreMode.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf leads to onDestroy, which also cancels any active store or expander.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued, and onHandleIntent ignores it when it arrives.
		return super.onStartCommand(intent, flags, startId);
	}

    /**
     * Holds request actions (LOAD, CANCEL, EXPAND, SAVE) handled by this service, and the
     * broadcast actions it sends back.
     */
    public static class Actions {
        public static final String LOAD;
        public static final String CANCEL;
        public static final String EXPAND;
        public static final String SAVE;
        public static final String ERROR;
        public static final String PLAYLIST_LOADED;
        public static final String PLAYLIST_SAVED;
        public static final String PLAYLIST_EXPANDED;
        public static final String PLAYLIST_NOT_LOADED;

        static {
            LOAD = "com.mivorio.dev920356.app1063314.Audio617593.PlaylistManager.action.LOAD";
            CANCEL = "com.mivorio.dev920356.app1063314.Audio617593.PlaylistManager.action.CANCEL";
            EXPAND = "com.mivorio.dev920356.app1063314.Audio617593.PlaylistManager.action.EXPAND";
            SAVE = "com.mivorio.dev920356.app1063314.Audio617593.PlaylistManager.action.SAVE";
            ERROR = "com.mivorio.dev920356.app1063314.Audio617593.PlaylistManager.broadcast.ERROR";
            PLAYLIST_LOADED = "com.mivorio.dev920356.app1063314.Audio617593.PlaylistManager.broadcast.PLAYLIST_LOADED";
            PLAYLIST_NOT_LOADED = "com.mivorio.dev920356.app1063314.Audio617593.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
            PLAYLIST_SAVED = "com.mivorio.dev920356.app1063314.Audio617593.PlaylistManager.broadcast.PLAYLIST_SAVED";
            PLAYLIST_EXPANDED = "com.mivorio.dev920356.app1063314.Audio617593.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
        }
    }

    private static class Extras {
        public static final String FILENAME;
        public static final String MAX_AGE_MILLISECS;
        public static final String FILES_RES_ID;
        public static final String TITLES_RES_ID;
        public static final String DESCRIPTIONS_RES_ID;
        public static final String TRACK_TYPES_RES_ID;
        public static final String SAVE_AFTER_EXPANDING;
        public static final String STATUS;
        public static final String PLAYLIST_ID;

        static {
            FILENAME = "com.mivorio.dev920356.app1063314.PlaylistManager.extra.FILENAME";
            MAX_AGE_MILLISECS = "com.mivorio.dev920356.app1063314.PlaylistManager.extra.MAX_AGE_MILLISECS";
            FILES_RES_ID = "com.mivorio.dev920356.app1063314.PlaylistManager.extra.FILES_RES_ID";
            TITLES_RES_ID = "com.mivorio.dev920356.app1063314.PlaylistManager.extra.TITLES_RES_ID";
            DESCRIPTIONS_RES_ID = "com.mivorio.dev920356.app1063314.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
            TRACK_TYPES_RES_ID = "com.mivorio.dev920356.app1063314.PlaylistManager.extra.TRACK_TYPES_RES_ID";
            SAVE_AFTER_EXPANDING = "com.mivorio.dev920356.app1063314.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
            STATUS = "com.mivorio.dev920356.app1063314.PlaylistManager.extra.STATUS";
            PLAYLIST_ID = "com.mivorio.dev920356.app1063314.PlaylistManager.extra.PLAYLIST_ID";
        }
    }

    private static class PrefKeys {
        /**
         * Key for the status inside this service's preference file.
         */
        public static String STATUS = "STATUS";
    }

}
