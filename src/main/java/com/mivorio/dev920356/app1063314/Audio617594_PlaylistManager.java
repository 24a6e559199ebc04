package com.mivorio.dev920356.app1063314;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.mivorio.dev920356.app1063314.Playlist.PlaylistExpander;
import com.mivorio.dev920356.app1063314.Playlist.PlaylistStore;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.
 */
public class Audio617594_PlaylistManager extends IntentService {
	private static final String PREFS_NAME = "com.mivorio.dev920356.app1063314.Audio617594.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	private static final String ACTION_LOAD = "com.mivorio.dev920356.app1063314.Audio617594.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev920356.app1063314.Audio617594.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev920356.app1063314.Audio617594.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev920356.app1063314.Audio617594.PlaylistManager.action.CANCEL";
	private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev920356.app1063314.Audio617594.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev920356.app1063314.Audio617594.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev920356.app1063314.Audio617594.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev920356.app1063314.Audio617594.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_ERROR = "com.mivorio.dev920356.app1063314.Audio617594.PlaylistManager.broadcast.ERROR";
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
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread; all three read or write these fields.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    private volatile PlaylistStore loader;
    private volatile PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static so the last loaded or expanded playlist outlives this service instance, which is
	 * destroyed whenever its queue runs empty.
	 */
	private static Playlist loadedPlaylist;

	public Audio617594_PlaylistManager() {
		super("Audio617594_PlaylistManager");
	}


	static Playlist getLoadedPlaylist() { return loadedPlaylist; }

	/**
	 * Creates an intent that loads a playlist, without blocking the calling thread.
	 * @param ctxt the context
	 * @param filename name of the file that contains the playlist
	 * @return the load intent
	 */
	static Intent createLoadIntent(Context ctxt, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, ctxt, Audio617594_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero disables the age check, so this intent loads the file however old it is. Without
		// the extra, onHandleIntent uses one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads a playlist from a file, unless it is older than the given maximum age.
	 * @param filename name of the file where the playlist is saved
	 * @param maxAge how old is too old (in milliseconds)? Zero or less means no limit.
	 * @return a Playlist, or null if it could not be loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist pl = null;
		loader = new PlaylistStore();
		if (loader != null) {
			try {
				// Taken before the load, so time spent reading the file does not count toward its
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// On a cancelled store no status is set here; it stays LOADING and null is
				// returned. An unavailable playlist is ERROR_LOADING.
				if (!loader.isCancelled()) {
					if (loader.isUnavailable()) {
						setStatus(LoadStatus.ERROR_LOADING);
					} else {
						long age = now - loader.lastModified;
						// Example: maxAge 86400000 and a file written two hours ago gives age
						// 7200000, which is fresh. A negative age (timestamp in the future) counts
						// as stale unless maxAge is zero or less.
						if (maxAge <= 0L || (age >= 0L && age <= maxAge)) {
							pl = loader.toPlaylist(this);
							setStatus(LoadStatus.FRESH);
							AudioService.playlistLoaded(pl);
						} else {
							setStatus(LoadStatus.STALE);
						}
					}
				}
			} catch (FileNotFoundException fofe) {
				setStatus(LoadStatus.NOT_FOUND);
			} catch (IOException iox) {
				iox.printStackTrace();
				setStatus(LoadStatus.ERROR_LOADING);
			}
		}
		return (pl);
	}

	/**
	 * Get the status of the playlist loader/expander service
	 * @param ctxt the context
	 * @return the service status
	 */
	static LoadStatus getStatus(ContextWrapper ctxt) {
		LoadStatus status = LoadStatus.UNKNOWN;
		// Status is kept in SharedPreferences so callers can read it through any ContextWrapper
		// without a reference to the running service.
		SharedPreferences prefs = ctxt.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS_KEY)) {
				String stateName = prefs.getString(STATUS_KEY, LoadStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException if the stored name is not a LoadStatus
				// constant.
				status = LoadStatus.valueOf(stateName);
			}
		}
		return (status);
	}

	public static String getActionPrefix() {
		return ("com.mivorio.dev920356.app1063314.Audio617594.PlaylistManager.");
	}

	/**
	 * Get the current status of playlist loading etc.
	 * @return true if a playlist is being loaded or expanded
	 */
	static boolean isLoading(ContextWrapper ctxt) {
		LoadStatus loadStatus = getStatus(ctxt);
		return (loadStatus == LoadStatus.LOADING || loadStatus == LoadStatus.EXPANDING);
	}

	/**
	 * Get the current status of playlist loading etc.
	 * @return true if a playlist is being expanded
	 */
	static boolean isExpanding(ContextWrapper ctxt) {
		return (getStatus(ctxt) == LoadStatus.EXPANDING);
	}

	/**
	 * Get the current status of playlist loading etc.
	 * @return true if a playlist is being saved or expanded
	 */
	static boolean isSaving(ContextWrapper ctxt) {
		LoadStatus loadStatus = getStatus(ctxt);
		// EXPANDING counts as saving for the whole expand step, whether or not it ends with a
		// save.
		return (loadStatus == LoadStatus.SAVING || loadStatus == LoadStatus.EXPANDING);
	}

	static void setLoadedPlaylist(Playlist pl) {
		loadedPlaylist = pl;
	}
    
	/**
	 * Write a playlist to a file.
	 * @param pl the playlist
	 * @param filename the name of the file that is to contain the playlist.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		// A null or empty filename reports ERROR_SAVING; the error broadcast then carries no
		// filename.
		if (pl == null || filename == null || "".equals(filename)) {
			setStatus(LoadStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
			return;
		}

		setStatus(LoadStatus.SAVING);

		// Replacing the loader while status is SAVING keeps onDestroy from marking this save
		// cancelled.
		loader = new PlaylistStore(pl);
		if (loader != null) {
            try {
	            loader.save(Audio617594_PlaylistManager.this, filename);
				setStatus(LoadStatus.SAVED);
				sendSavedBroadcast(filename);
			} catch (IOException iox) {
				iox.printStackTrace();
	            setStatus(LoadStatus.ERROR_SAVING);
		        sendErrorBroadcast(filename, null);
			}
		}
	}
       
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
    

    private void setStatus(LoadStatus stat) {
    	status = stat;
    	putStatus(STATUS_KEY, stat);
    }

    private void putStatus(String key, LoadStatus value) {
    	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (prefs != null) {
    	    SharedPreferences.Editor editor = prefs.edit();
    	    if (editor != null) {
    	    	editor.putString(key, value.name());
    	    	// commit writes synchronously, so the new status is stored before the broadcast
    	    	// that follows is sent.
    	    	editor.commit();
    	    }
    	}
    }
    
	@Override
	public void onDestroy() {
		// A save in progress is left to finish. Only a load or expand is marked cancelled.
		if (status != LoadStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
    		loader.mode = PlaylistStore.StoreMode.CANCELLED;
    	}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
    
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(LoadStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS); // one day
				if (filename != null && !"".equals(filename)) {
					Playlist pl = loadPlaylist(filename, maxAge);
					// A cancelled loader is reported as CANCELLED_LOADING, the same as an explicit
					// cancel.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (pl != null) {
							sendLoadedBroadcast(filename, pl);
						} else {
	 					    sendFailedBroadcast(filename);
						}
					} else {
						setStatus(LoadStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					}
				} else {
					setStatus(LoadStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(LoadStatus.EXPANDING);
				// Local snapshot, because the static field can be replaced through
				// setLoadedPlaylist while this runs.
				Playlist loaded = loadedPlaylist;

				Playlist pl = null;
				if (loaded != null) {
					String plId = loaded.id;
		
					// A missing extra gives id 0, and getStringArray throws
					// Resources.NotFoundException for it.
					int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check; savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					if (cancelled) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, loaded.id);
						return;
					} else if (loaded != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new PlaylistExpander(loaded.id, loaded.name);
							if (expander != null) {
								// Read the resources into arrays.
								String[] files = res.getStringArray(filesResourceId);
								String[] titles = res.getStringArray(titlesResourceId);
								String[] descriptions = res.getStringArray(descriptionsResourceId);
								String[] trackTypes = res.getStringArray(trackTypesResourceId);
								expander.baseUrl = loaded.baseUrl;
								expander.imageUrl = loaded.imageUrl;
								expander.description = loaded.description;
								expander.extra = loaded.extra;
								pl = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						} // Else "pl" will be null;
					}
					
					// Checked after build, so a cancel that arrives during expansion suppresses
					// the EXPANDED status and broadcast.
					if (expander != null && expander.isCancelled()) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, plId);
						return;
					}
					
					if (pl != null) {
						setStatus(LoadStatus.EXPANDED);
						
						AudioService.playlistExpanded(pl);

						sendExpandedBroadcast(pl);
						
						if (save) {
							// Status moves on from EXPANDED to SAVING, then SAVED or ERROR_SAVING.
							savePlaylist(pl, filename);
						}
					} else {
						setStatus(LoadStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, plId);
					}
					
				} else {
					// Failed to load the playlist - we don't even know what the playlist ID is.
					setStatus(LoadStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// A null loadedPlaylist here ends in ERROR_SAVING inside savePlaylist.
				setStatus(LoadStatus.SAVING);
				Playlist loaded = loadedPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Save the loaded playlist.
				savePlaylist(loaded, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// reaches a load or expand already running on the worker thread.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.mode = PlaylistStore.StoreMode.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping triggers onDestroy, which repeats the cancellation on the loader and
				// expander.
				stopSelf();
			}
		}
		// The cancel intent is still queued and reaches onHandleIntent, which ignores it.
		return (super.onStartCommand(intent, flags, startId));
	}

	/**
	 * Broadcast message to the listeners to notify them that
	 * the playlist was saved.
	 * @param filename file that was saved
	 */
	private void sendSavedBroadcast(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcast message to the listeners to notify them that
	 * the playlist was loaded.
	 * @param filename file that was loaded
	 * @param pl the loaded playlist
	 */
	private void sendLoadedBroadcast(String filename, Playlist pl) {
		if (pl != null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Storing the playlist before sending means receivers can fetch it with
			// getLoadedPlaylist.
			loadedPlaylist = pl;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * Broadcast message to the listeners to notify them that
	 * the playlist was not loaded.
	 * @param filename file that was loaded
	 */
	private void sendFailedBroadcast(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// For a failed load the status here is STALE, NOT_FOUND or ERROR_LOADING.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcast message to the listeners to notify them that
	 * the playlist was expanded.
	 * @param pl the expanded playlist
	 */
	private void sendExpandedBroadcast(Playlist pl) {
		if (pl != null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			loadedPlaylist = pl;
			intent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * Broadcast message to the listeners to notify them that
	 * an error happened.
	 * @param filename file concerned, or null
	 * @param playlistId the playlist ID, or null
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status was set last, so callers set the error status before calling
		// this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

}
