/*
 * Runs a playlist screen for audio tracks, driving playback through a bound AudioService and
 * per-track download records through a bound AudioCacheService. The playlist is either built at
 * once from resource arrays or obtained from Audio618066_PlaylistManager. That manager loads,
 * expands and saves it as JSON and answers by local broadcast to PlaylistManagerReceiver, which
 * adopts the playlist, reconciles it with the service's playlist and refreshes the list. Player
 * state comes back the same way to AudioServiceReceiver, which updates the seek bar, times, title
 * and buttons. Receivers are registered in onStart and unregistered in onStop, so broadcasts are
 * handled only between those calls.
 */
package com.mivorio.dev920356.app1063314;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons, and its own row click and row
 * context menu listener for PlaylistAdapter.
 */
public class Audio618066 extends MivorioActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Managed dialog ids. The progress dialog is shown first, and its fetch starts in
	 * onPrepareDialog; showTrackInfo then removes it and shows the info dialog.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	// Context menu groups; the first three also serve as permission request codes
	private static final int MENU_GROUP_RINGTONE = 1;
	/**
	 * Each group value is also the group id of a context menu item whose item id is the playlist
	 * index, so onContextItemSelected learns both the action and the track from one MenuItem.
	 */
	private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE = 4;
	/**
	 * Checked ahead of the switch in onContextItemSelected, so it never reaches the switch's
	 * default case.
	 */
	private static final int MENU_GROUP_TRACK_INFO = 6;
	/**
	 * The groups from here on are handled in onContextItemSelected and act on the cache or player
	 * service for the row whose index is the menu item id.
	 */
	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_PLAY = 14;
	private static final int MENU_GROUP_PLAY_NOW = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_START_OVER = 18;
	private static final int MENU_GROUP_DELETE_DOWNLOAD = 19;

	private static boolean sEnabled = true;
	/**
	 * Static, so every instance shares it; isParentReachable asks it about the parent key
	 * "material".
	 */
	private static MivorioActivity.ParentChecker sParentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Toolbar swatch colour, also painted behind the music controls whenever onToolbarSwatchReady
	 * gets a tint other than -1.
	 */
	private int toolbarColor;
	/**
	 * Text last passed to setTrackTitleText, kept even while the title view is missing and saved
	 * in the instance state. Several checks compare it with the no_track string to tell a real
	 * title from the empty state.
	 */
	private String statusText;
	/**
	 * Set from the binder on connection and cleared only in onDestroy, so it can still point at
	 * the service after onServiceDisconnected; callers test it for null rather than relying on
	 * serviceBound.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set both from the bindService return value in onStart and again on connection; onStop
	 * unbinds only while it is true.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Started on cache connection and cancelled in onStop; its loops test isCancelled, so a cancel
	 * ends the pass between items.
	 */
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Track info dialog content, filled by showTrackInfo and read by showTrackInfoViews. All of it
	 * is saved in onSaveInstanceState so the dialog can be rebuilt after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. While it is set, preparing the progress dialog starts a
	 * metadata task for it, and it is saved so a recreated activity fetches again.
	 */
	AudioItem pendingTrackInfoItem;
	MetadataTask trackInfoTask;
	/**
	 * Compared with a stream URI by isNewHtml; a live stream whose URI equals it skips the fetch
	 * and shows info without stream data. It is carried across recreation through the instance
	 * state.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	/**
	 * Request to play track 0 once both the playlist and the service exist; consumed by
	 * onServiceConnected or refreshPlaylistAdapter.
	 */
	private boolean autoPlayPending;
	private boolean savingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * True when refresh progress was requested before the options menu existed;
	 * onCreateOptionsMenu applies it once the refresh item is found.
	 */
	private boolean progressActionPending;
	/**
	 * Keeps the refresh item in the options menu; onCreate sets it from whether the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioCacheListener audioCacheListener;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton, pauseButton;
	/**
	 * String resource id of the app label, resolved once in onCreate and used as the fallback for
	 * share text.
	 */
	int listeningToFallback = -1;
	/**
	 * Ringtone request carried across the write-settings screen and the storage permission prompt;
	 * -1 means no request is pending, and each end of the flow resets both fields.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;
	/**
	 * Read from the podcast preferences on each onStart.
	 */
	private PlayerStreamType streamType = PlayerStreamType.STREAM;
	private Toast toast = null;
	/**
	 * Tints for the controls, replaced by applyToolbarColors with values derived from the toolbar
	 * theme or the title colour. The shuffle and repeat indicators use the active tint for their
	 * off state and the default tint for their on state.
	 */
	private int defaultTintColor = 0xDFFFFFFF;
	private int activeTintColor = 0xDFFFFFFF;
	/**
	 * serviceBindRequested marks a bind in flight, so onStart does not bind twice before
	 * onServiceConnected sets serviceBound; onStop unbinds if either flag is set and clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * Gates for the ringtone, notification, alarm and share context menu entries and their
	 * handlers; no code in the class changes them.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * Decides whether the share item stays in the options menu, where it is forced into the action
	 * bar.
	 */
	private boolean shareMenuEnabled = true;
	/**
	 * Flipped by each blinker tick so the current time label alternates between visible and
	 * invisible.
	 */
	private boolean timeVisible = false;
	/**
	 * Created with the activity, so posted runnables run on the main thread; metadata callbacks
	 * use it to touch dialogs and views.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * Display rotation captured in onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Index from the "AutoPlayTrack" start extra, or -1 for none. It takes priority over
	 * autoPlayPending and is cleared after one attempt.
	 */
	private int autoPlayTrackIndex = -1;

	/**
	 * On connection the activity and the service settle which playlist object both use. A matching
	 * service playlist is adopted so the UI shows live state, and a service without items receives
	 * this one. Any requested autoplay then runs, and the indicators are redrawn.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder exposes the service through a reference whose get() result is checked for
			// null before each use below.
			LocalBinder binder = (LocalBinder)service;
			audioService = (AudioService)binder.serviceReference.get();
			serviceBound = true;
			updatePlaybackUI();

			// A connection that arrives while this playlist is paused restarts the time blinking
			// that the paused broadcast would otherwise have started.
			if (audioService != null && isCurrentPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				if (timeBlinker != null)
				{
					timeBlinker.start();
				}
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service playlist with no items is treated like none, so this activity's
				// playlist replaces it.
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
				// The service has a playlist of its own
					if (playlist.matches(servicePlaylist))
					{
					// We can use the service playlist as our own
						playlist = servicePlaylist;
						// trackIndex and auto-play are reset every time the activity hands or
						// adopts a playlist, so the service starts from the given index.
						audioService.failedInARow = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
				// The service has no playlist, so hand it ours
					audioService.setPlaylist(playlist);
					audioService.failedInARow = 0;
					audioService.setAutoPlay(false);
				}

				// An explicit track index from the start intent takes priority over plain
				// autoplay; both are cleared so autoplay runs at most once, and it never
				// interrupts playback.
				if (autoPlayTrackIndex >= 0)
				{
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist())))
					{
						playTrackAt(autoPlayTrackIndex);
					}
					// Example: index 3 is requested while the service is paused on this same
					// playlist. Nothing plays, but the index and the flag are still cleared so a
					// later connection does not retry.
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					// Plain autoplay starts from the first track.
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			// Redrawn on every connection with the modes from getEffectiveShuffleMode and
			// getEffectiveRepeatMode.
			updateShuffleIndicator(getEffectiveShuffleMode());
			updateRepeatIndicator(getEffectiveRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// Only the flag is cleared; audioService keeps its last value.
			serviceBound = false;
		}
	};

	/**
	 * On connection the cache file is selected before CacheSyncTask is started to read item states
	 * through the same service.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			LocalBinder binder = (LocalBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceReference.get();
			cacheBound = true;

			// Both calls run before the sync task starts, so the task works on the file selected
			// here.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio618066_cache.dat");

			// self must be set before execute, because doInBackground reaches the activity only
			// through it.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.self = Audio618066.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
			// audioCacheService itself stays set; cachedFileExists and the sync task test that
			// reference, not the flag.
			audioCacheListener = null;
		}
	};

	// Blinks the current time while playback is paused
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// Each tick toggles the label. stopTimeBlinking stops the timer and sets the label
			// visible, so the time is not left hidden after a pause ends.
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Reschedules itself one second later only while the service reports playing, so the chain
	 * ends by itself after a pause or stop; a position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null && seekBar != null)
			{
				int position = audioService.getCurrentPosition();
				if (position != -1)
				{
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
				else
				{
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(this, DateUtils.SECOND_IN_MILLIS);
				}
			}
		}
	};

	/**
	 * Yields "audio_event": "Audio" lowercased to "audio", plus the suffix.
	 */
	private static String analyticsEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Delegates to the shared checker with the parent key "material".
	 */
	@Override
	protected boolean isParentReachable()
	{
		return sParentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * The parent activity class names come from a string array resource.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * With -1 the default tint becomes the complement of the toolbar theme's colour; otherwise the
	 * given title colour is used. The active tint is then adapted to the same theme from that
	 * default. Buttons, title and times get the default tint and the shuffle and repeat indicators
	 * get the active one; views absent from the layout are skipped.
	 */
	private void applyToolbarColors(int textColor)
	{
		// -1 means no title colour was supplied; if the toolbar theme attribute resolves to 0, the
		// previous default tint stays.
		if (textColor == -1)
		{
			int themeResId = ThemeAttrs.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (themeResId != 0)
			{
				defaultTintColor = ThemeAttrs.complementColor(ThemeAttrs.themeOf(this, themeResId));
			}
		}
		else
		{
			defaultTintColor = textColor;
		}

		// Without a toolbar theme the active tint equals the default, so the indicators' on and
		// off states are drawn in the same colour.
		activeTintColor = defaultTintColor;
		int resId = ThemeAttrs.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (resId != 0)
		{
			activeTintColor = ThemeAttrs.adaptColor(ThemeAttrs.themeOf(this, resId), defaultTintColor);
		}

		// Apply tint to playback controls
		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null)
			playButton.setColorFilter(defaultTintColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setColorFilter(defaultTintColor, PorterDuff.Mode.SRC_IN);

		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null)
			trackTitle.setTextColor(defaultTintColor);

		TextView currentTimeText = (TextView)findViewById(R.id.time_current);
		if (currentTimeText != null)
			currentTimeText.setTextColor(defaultTintColor);

		ImageView prevButton = (ImageView)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setColorFilter(defaultTintColor, PorterDuff.Mode.SRC_IN);

		ImageView nextButton = (ImageView)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setColorFilter(defaultTintColor, PorterDuff.Mode.SRC_IN);

		ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
			shuffleIndicator.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);

		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
			repeatIndicator.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);

		TextView totalTimeText = (TextView)findViewById(R.id.time_total);
		if (totalTimeText != null)
			totalTimeText.setTextColor(defaultTintColor);
	}

	/**
	 * A tint of -1 leaves the controls' background as it is, but the text and icon colours are
	 * still applied.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarTint, int actionBarTitleColor)
	{
		if (toolbarTint != -1)
		{
			toolbarColor = toolbarTint;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(actionBarTitleColor);
	}

	/**
	 * Before API 23 the write-settings permission needs no runtime grant, so the check passes.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		else
			return true;
	}

	/**
	 * First stage of setting a sound. It records the request, explains it, and on OK opens the
	 * system write-settings page for this package with request code 50, where onActivityResult
	 * continues the chain. Cancel, back or any other button clears the pending request.
	 */
	private void requestWriteSettingsPermission(int type, int index)
	{
		pendingPermissionType = type;
		pendingPermissionTrack = index;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@SuppressLint("InlinedApi")
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// A "package:" URI with this app's package name makes the settings
								// page show this app.
								intent.setData(Uri.parse("package:com.mivorio.dev920356.app1063314"));
								startActivityForResult(intent, 50);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The result code is not consulted; only a fresh canWriteSettings check decides whether
		// the chain continues.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingPermissionType != -1 && pendingPermissionTrack != -1)
				{
					// With write access granted, the flow moves on to the storage permission for
					// the same type and track.
					requestRingtonePermission(pendingPermissionType, pendingPermissionTrack);
				}
			}
			else
			{
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Second stage: external storage write access. If it is already granted, the sound is set at
	 * once and the request cleared. Otherwise the system prompt is shown, directly or after an
	 * explanation dialog, with the menu group as request code, and the pending fields stay set so
	 * onRequestPermissionsResult knows which track to use.
	 */
	private void requestRingtonePermission(int type, int index)
	{
		pendingPermissionType = type;
		pendingPermissionTrack = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED)
		{
			// Permission has not been granted yet
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									// The request code is pendingPermissionType, which was just
									// set to type, so the result matches the ringtone,
									// notification or alarm case.
									case DialogInterface.BUTTON_POSITIVE:
									{
										// Request the permission
										ActivityCompat.requestPermissions(Audio618066.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionType);
										break;
									}
									case DialogInterface.BUTTON_NEGATIVE:
									default:
									{
										pendingPermissionType = -1;
										pendingPermissionTrack = -1;
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
							}
						});
				// Returning here keeps the pending fields set for the permission result.
				return;
			}
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					type);
			return;
		}

		// Permission has already been granted
		switch (type)
		{
			// Each group maps to one RingtoneManager type; any other group does nothing.
			case MENU_GROUP_RINGTONE:
			{
				setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case MENU_GROUP_NOTIFICATION_SOUND:
			{
				setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case MENU_GROUP_ALARM_SOUND:
			{
				setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
				break;
			}
			default:
				break;
		}
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * Request codes 1 to 3 are the menu groups. A grant sets the matching sound for the pending
	 * track, and a denial does nothing. The pending fields are cleared after every result,
	 * including codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case MENU_GROUP_RINGTONE:
			{
				// An empty results array counts as not granted.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case MENU_GROUP_NOTIFICATION_SOUND:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case MENU_GROUP_ALARM_SOUND:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * Only the MEDIA_MOUNTED state counts, so storage mounted read-only fails this check.
	 */
	private static boolean isExternalStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * The checks run in order: storage mounted, playlist present, valid index, not a live stream,
	 * and a phone for ringtones. The first failure shows a long toast and stops. An item that
	 * passes goes to SetRingtoneService together with the playlist folder and the sound type.
	 */
	private void setRingtoneFromItem(int index, int type)
	{
	// Check for external storage
		if (isExternalStorageMounted())
		{
		// External storage is mounted
			if (playlist != null)
			{
				// An out-of-range index yields null and the "could not get item" toast.
				AudioItem item = (playlist.isValidIndex(index)) ? playlist.getItem(index) : null;
				if (item != null)
				{
					if (item.source.isLiveStream())
					{
					// Can't use web radio streams as a ringtone, alarm or notification sound.
					// Display a message to this effect and do not proceed.
						Toast errorToast = Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
								Toast.LENGTH_LONG);
						errorToast.show();
						return;
					}

					// Only the ringtone type needs telephony; notification and alarm sounds can
					// still be set on a device without a phone.
					if (!hasPhoneCapability() && type == RingtoneManager.TYPE_RINGTONE)
					{
					// Notify user that a ringtone cannot be set on this device
						Toast errorToast = Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG);
						errorToast.show();
						return;
					}

					// Hand the item over to the service that sets the sound
					Intent intent = new Intent(this, SetRingtoneService.class);
					// The service gets the item, the playlist folder and the RingtoneManager type
					// as three extras.
					intent.putExtra("com.mivorio.dev920356.app1063314.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev920356.app1063314.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev920356.app1063314.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
				else
				{
				// Cannot resolve the playlist item
					Toast errorToast = Toast.makeText(
							this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG);
					errorToast.show();
				}
			}
			else
			{
			// Cannot resolve the current playlist
				Toast errorToast = Toast.makeText(
						this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG);
				errorToast.show();
			}
		}
		else
		{
		// External storage not mounted
			Toast errorToast = Toast.makeText(
					this,
					getString(
							R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(type)),
					Toast.LENGTH_LONG);
			errorToast.show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to label strings for toasts; any other value, such as
	 * TYPE_ALL, throws IllegalArgumentException. The callers shown pass only the three constants.
	 */
	private String getRingtoneTypeName(int type)
	{
		int resId;
		if (type != RingtoneManager.TYPE_ALARM)
		{
			switch (type)
			{
				case RingtoneManager.TYPE_RINGTONE:
					resId = R.string.ringtone;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					resId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
			}
		}
		else
		{
			resId = R.string.alarm_sound;
		}
		return getString(resId);
	}

	/**
	 * A missing TelephonyManager counts as capable; only PHONE_TYPE_NONE reports that there is no
	 * phone.
	 */
	private boolean hasPhoneCapability()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * With a title, the text is the title, then the non-empty artist, album and year joined by ",
	 * " inside parentheses, then the URI when the item shows its URL. Example: a title T with only
	 * album L gives "T (L)". Without a title the URI alone is used, and the result is wrapped in
	 * the listening_to format string.
	 */
	private String buildListeningText(AudioItem item)
	{
		String listeningText = "";

		if (item != null)
		{
			if (item.title != null && item.title.length() > 0)
			{
				listeningText = item.title;

				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);
				if (haveArtist || haveAlbum || haveYear)
				{
					listeningText += " (";
					if (haveArtist)
					{
						listeningText += artist;
						if (haveAlbum)
						{
							listeningText += ", " + album;
						}
						if (haveYear)
						{
							listeningText += ", " + year;
						}
					}
					else if (haveAlbum)
					{
						listeningText += album;
						if (haveYear)
						{
							listeningText += ", " + year;
						}
					}
					else if (haveYear)
					{
						listeningText += year;
					}
					listeningText += ")";
				}

				if (item.showsUrl())
				{
					if (listeningText.length() > 0)
					{
						listeningText += " ";
					}
					listeningText += item.uri;
				}
			}
			else if (item.uri != null && item.uri.length() > 0)
			{
				listeningText = item.uri;
			}
		}

		// A null item, or one with neither title nor URI, still yields the format string with an
		// empty argument.
		return getString(R.string.listening_to, listeningText);
	}

	/**
	 * The manager takes the playlist from its static slot, so setCurrentPlaylist runs before the
	 * SAVE intent is started.
	 */
	private void savePlaylist()
	{
		Intent savePlaylist = new Intent("com.mivorio.dev920356.app1063314.Audio618066.PlaylistManager.action.SAVE",
				null, this, Audio618066_PlaylistManager.class);
		savePlaylist.putExtra(
				"com.mivorio.dev920356.app1063314.PlaylistManager.extra.FILENAME",
				"Audio618066_playlist.json");
		Audio618066_PlaylistManager.setCurrentPlaylist(playlist);
		startService(savePlaylist);
	}

	/**
	 * statusText is updated even when the view is not found, so the instance state and later
	 * comparisons still see the latest text.
	 */
	private void setTrackTitleText(String text)
	{
		statusText = text;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	/**
	 * The pause button shows only while playing with this playlist as the service's; otherwise the
	 * play button shows. When both views exist, exactly one is visible, and each is looked up once
	 * and cached.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		final boolean playing = isPlaying && isCurrentPlaylistActive();

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (playing) // If playing, hide the play button
			{
				playButton.setVisibility(View.GONE);
			}
			else // If not playing, show the play button
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (playing) // If playing, show the pause button
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else // If not playing, hide the pause button
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Creates the adapter on first use and later only swaps its playlist, then restores the saved
	 * scroll position. When both the playlist and the service exist, it runs a pending autoplay:
	 * the start-intent index first, else plain autoplay of track 0, each only while the service is
	 * stopped or paused on another playlist.
	 */
	private void refreshPlaylistAdapter()
	{
	// Make sure the list view is ready for use
		if (recyclerView == null)
		{
			return;
		}
	// If the list doesn't have an adapter yet, create it now.
		if (recyclerView.getAdapter() == null)
		{
			// The activity is passed as the context and as the row click and context menu listener
			// it implements.
			RecyclerView.Adapter adapter = new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio618066);
			recyclerView.setAdapter(adapter);
		}
		else
		{
		// Otherwise, update to reflect current playlist changes.
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// Restore the saved list position
		restoreListPosition();

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrackIndex >= 0) // If when creating this activity a track index was provided for playing immediately...
			{
			// Start playing that track now
				boolean samePL = playlist.matches(audioService.getPlaylist());
				// Example: the service is paused on a different playlist and index 2 is requested,
				// so track 2 of this list starts; if it is paused on this list, nothing starts.
				if (audioService.isStopped() || (audioService.isPaused() && samePL == false))
				{
					playTrackAt(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			}
			else
			{
			// Initiate autoplay if requested
				if (!autoPlayPending)
				{
					return;
				}

				boolean samePL = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && samePL == false))
				{
					playTrackAt(0);
				}
			}
			// Cleared only when both the playlist and the service exist, so a call made before the
			// service connects leaves the request for onServiceConnected.
			autoPlayPending = false;
		}
	}

	/**
	 * SEQUENTIAL sets the shuffle icon with the active tint; SHUFFLE keeps the current icon with
	 * the default tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			int color;
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = activeTintColor;
					break;
				case SHUFFLE:
					color = defaultTintColor;
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * OFF shows the repeat icon with the active tint. ONE_TRACK shows the repeat-one icon and
	 * ALL_TRACKS the repeat icon, and both end with the default tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			int color;
			switch (repeatMode)
			{
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = activeTintColor;
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = defaultTintColor;
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
					color = defaultTintColor;
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Moves the playlist's current index even when nothing can be played. Playback starts only
	 * when the adapter has an item at the index and the service is known; the playlist is then
	 * handed over and a play intent carries the index.
	 */
	private void playTrackAt(int index)
	{
		if (playlist != null)
		{
		// Position the playlist at the specified index
			playlist.setCurrentIndex(index);
		}

		AudioItem item = null;
		// recyclerView is set in onCreate, before any caller can reach this.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null)
		{
		// See if there is such an item at the index
			item = (AudioItem)adapter.getItem(index);
		}

	// Begin playback of that index
		if (item != null && audioService != null)
		{
			// The service receives this playlist, a zero failure count and autoplay off before the
			// play request, so the index refers to this list.
			audioService.setPlaylist(playlist);
			audioService.failedInARow = 0;
			audioService.setAutoPlay(false);

		// Tell the audio service to play at the requested index
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			// The play intent names the service class itself, so it works whichever service
			// subclass is bound.
			serviceIntent.putExtra("com.mivorio.dev920356.app1063314.extra.TRACK_INDEX", index);
			startService(serviceIntent);

			// Dropping the cached title view makes setTrackTitleText look it up again.
			trackTitleView = null;
			// When not yet bound, the play intent itself is used to bind, and onServiceConnected
			// refreshes the UI; when bound, the UI is refreshed here.
			if (!serviceBound)
			{
				serviceBindRequested = true;
				bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updatePlaybackUI();
			}
		}
	}

	/**
	 * Broadcasts are ignored unless the service holds a playlist matching this one, so playback
	 * started from another screen leaves this UI alone.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isCurrentPlaylistActive())
			{
				return;
			}
			if ("com.mivorio.dev920356.app1063314.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.mivorio.dev920356.app1063314.extra.STATE");
				intent.getIntExtra("com.mivorio.dev920356.app1063314.extra.PLAYER_TYPE", 0);
				// valueOf throws for a null or unknown state name.
				switch (AudioService.PlaybackState.valueOf(state))
				{
					case Preparing: // New item selected
						if (audioService != null)
						{
							setTrackTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTimeBlinking();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopTimeBlinking();
						// The title is blanked on stop unless it already shows the no-track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitleText("");
						}
						break;
					case Playing:
						updatePlaybackUI();
						updatePlayPauseButtons(true);
						stopTimeBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (timeBlinker != null)
						{
							timeBlinker.start();
						}
						break;
					default:
						break;
				}

				// Rows are redrawn after every state change so they can reflect the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev920356.app1063314.broadcast.POSITION_CHANGED".equals(action))
			{
				// The position extra defaults to 0 when absent.
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.mivorio.dev920356.app1063314.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
			}
			else if ("com.mivorio.dev920356.app1063314.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.mivorio.dev920356.app1063314.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no-track string. While the service is stopped, other new
				// text is replaced by an empty string unless the no-track text is showing.
				if (text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
				{
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						text = "";
					}
				}
				setTrackTitleText(text);
			}
			else if ("com.mivorio.dev920356.app1063314.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.mivorio.dev920356.app1063314.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitleText(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{}
	}

	/**
	 * Registered in onStart for the ringtone service's set and error actions.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.mivorio.dev920356.app1063314.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.mivorio.dev920356.app1063314.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * LOADED adopts the loaded playlist with the effective modes, syncs the service, refreshes the
	 * list and saves it back. NOT_LOADED starts an expansion from the resource arrays. EXPANDED
	 * adopts the playlist like LOADED but without saving, then hides the refresh progress. ERROR
	 * hides that progress for ERROR_EXPANDING.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev920356.app1063314.Audio618066.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
			// Current playlist has been loaded
				boolean samePL = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));
				// Read before the swap, so the stored preferences, or failing those the old
				// playlist, decide the new playlist's modes.
				Playlist.RepeatMode effectiveRepeatMode = getEffectiveRepeatMode();
				Playlist.ShuffleMode effectiveShuffleMode = getEffectiveShuffleMode();
				// The loaded playlist arrives through the manager's static slot, not through the
				// intent.
				Playlist loadedPlaylist = Audio618066_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
				// We have a playlist now
					playlist = loadedPlaylist;
					playlist.repeatMode = effectiveRepeatMode;
					playlist.shuffleMode = effectiveShuffleMode;

					// Runs after the field is replaced, so updatePlayerService compares the
					// service's playlist with the new one.
					updatePlayerService(playlist);

					refreshPlaylistAdapter();
					updateShuffleIndicator(getEffectiveShuffleMode());
					updateRepeatIndicator(getEffectiveRepeatMode());

					// Saving right after a load writes the effective modes into the file.
					savePlaylist();
					if (samePL)
					{
					// Tell the audio service to use the loaded playlist
						audioService.setPlaylist(playlist);
						// samePL is true only when audioService is non-null, so this call always
						// has a service.
						audioService.failedInARow = 0;
					}

					updatePlaybackUI();

					if (audioService != null && isCurrentPlaylistActive()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						if (timeBlinker != null)
						{
							timeBlinker.start();
						}
					}
				}
			}
			else if ("com.mivorio.dev920356.app1063314.Audio618066.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// There is no saved playlist. Generate one now
				startPlaylistExpand();
			}
			else if ("com.mivorio.dev920356.app1063314.Audio618066.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Current playlist has been expanded
				boolean samePL = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));
				// Same order as the load branch: modes first, then the new playlist.
				Playlist.RepeatMode effectiveRepeatMode = getEffectiveRepeatMode();
				Playlist.ShuffleMode effectiveShuffleMode = getEffectiveShuffleMode();
				Playlist loadedPlaylist = Audio618066_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					// We have a playlist now
					playlist = loadedPlaylist;
					playlist.repeatMode = effectiveRepeatMode;
					playlist.shuffleMode = effectiveShuffleMode;

					updatePlayerService(playlist);

					refreshPlaylistAdapter();
					updateShuffleIndicator(getEffectiveShuffleMode());
					updateRepeatIndicator(getEffectiveRepeatMode());

					if (samePL)
					{
						// Tell the audio service to use the loaded playlist
						audioService.setPlaylist(playlist);
						audioService.failedInARow = 0;
					}
				}
				// Hidden whether or not a playlist came back, so an expansion reply always ends
				// the progress display.
				hideRefreshAction();
			}
			else if ("com.mivorio.dev920356.app1063314.Audio618066.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Only ERROR_EXPANDING has an effect; other statuses leave the UI unchanged.
				String statusString = intent.getStringExtra("com.mivorio.dev920356.app1063314.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// valueOf throws for a status name that is not a LoadStatus constant.
					LoadStatus status = LoadStatus.valueOf(statusString);
					switch (status)
					{
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Hands newPlaylist to the service while keeping the playing position. When the service holds
	 * a different playlist object with matching content, the current index is kept if it still
	 * points at the playing item; otherwise it is searched for by item, then by URI, and applied
	 * if valid. A non-matching service playlist ends the method without a handover.
	 */
	private void updatePlayerService(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.ensureInit();
				// Both callers assign the field before calling, so this compares the service
				// playlist with the new one.
				if (!servicePlaylist.sameAs(playlist))
				{
				// The service and UI are dealing with a different playlist
					if (!servicePlaylist.matches(newPlaylist))
					{
						return;
					}
					// Example: the service's index is 4, but item 4 is no longer the playing one.
					// The playing item is searched for in the new list; if it is found at 6, then
					// 6 becomes the new current index.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
					// The current playing item is not current or does not match
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOf(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist records the service's playback state, including when it is the
				// very playlist the service already holds.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

		// Use local playlist with service
			audioService.setPlaylist(newPlaylist);
			// A playlist handed over here starts with a zero failure count.
			audioService.failedInARow = 0;
		}
	}

	/**
	 * Separate from the activity's getPreferences file, which holds the list position.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.mivorio.dev920356.app1063314.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.ShuffleMode loadSavedShuffleMode()
	{
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			// A missing key gives SEQUENTIAL; valueOf throws for a stored name that is not a
			// ShuffleMode constant.
			return Playlist.ShuffleMode.valueOf(
					prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return null;
	}

	private Playlist.RepeatMode loadSavedRepeatMode()
	{
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			return Playlist.RepeatMode.valueOf(
					prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return null;
	}

	/**
	 * The stored preference wins, and since its read defaults to SEQUENTIAL, the playlist, service
	 * and SEQUENTIAL fallbacks apply only when no preferences object is returned.
	 */
	private Playlist.ShuffleMode getEffectiveShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Same order as the shuffle mode: preference, then playlist, service, and finally OFF.
	 */
	private Playlist.RepeatMode getEffectiveRepeatMode()
	{
		Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	@Override
	public final void onItemClick(int index)
	{
		// Negative indices, such as a row position that could not be resolved, are ignored.
		if (index < 0) return;

	// Play selected item
		playTrackAt(index);

		analyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio618066_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	/**
	 * Menu item ids carry the row index and group ids carry the action. The header uses the item's
	 * title and track info is offered only when the item exists; the ringtone entry also needs a
	 * phone.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		// No entries are added for an index outside the playlist.
		if (playlist == null || !playlist.isValidIndex(index))
		{
			return;
		}

		// Get the item at the index
		AudioItem item = playlist.getItem(index);

		// Populate with information from the playlist item
		if (item != null)
		{
			// Identify selected item
			menu.setHeaderTitle(item.title);
			menu.add(MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// Any needed storage permission is requested when the option is chosen
		if (ringtoneEnabled && hasPhoneCapability())
		{
			menu.add(MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationSoundEnabled)
		{
			menu.add(MENU_GROUP_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmSoundEnabled)
		{
			menu.add(MENU_GROUP_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled)
		{
			menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		int id = menuItem.getItemId();

		// An item id of -1 belongs to none of these entries and goes to the superclass.
		if (id != -1)
		{
			int groupId = menuItem.getGroupId();
			if (groupId == MENU_GROUP_TRACK_INFO)
			{
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(id);
					if (item != null)
					{
						// The progress dialog's prepare step starts the metadata fetch for this
						// item.
						pendingTrackInfoItem = item;
						showDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}
				return true;
			}

			switch (groupId)
			{
				case MENU_GROUP_RINGTONE:
				{
					if (ringtoneEnabled)
					{
						// Without write-settings access the flow starts at the settings screen;
						// with it, the flow starts at the storage permission.
						if (canWriteSettings())
						{
							requestRingtonePermission(MENU_GROUP_RINGTONE, id);
						}
						else
						{
							requestWriteSettingsPermission(MENU_GROUP_RINGTONE, id);
						}
					}
					break;
				}
				case MENU_GROUP_NOTIFICATION_SOUND:
				{
					if (notificationSoundEnabled)
					{
						if (canWriteSettings())
						{
							requestRingtonePermission(MENU_GROUP_NOTIFICATION_SOUND, id);
						}
						else
						{
							requestWriteSettingsPermission(MENU_GROUP_NOTIFICATION_SOUND, id);
						}
					}
					break;
				}
				case MENU_GROUP_ALARM_SOUND:
				{
					if (alarmSoundEnabled)
					{
						if (canWriteSettings())
						{
							requestRingtonePermission(MENU_GROUP_ALARM_SOUND, id);
						}
						else
						{
							requestWriteSettingsPermission(MENU_GROUP_ALARM_SOUND, id);
						}
					}
					break;
				}
				case MENU_GROUP_SHARE:
				{
					if (shareEnabled)
					{
						// The local copy shadows the field for this branch.
						Playlist playlist = this.playlist;
						Intent intent = null;
						if (playlist != null)
						{
							AudioItem item = playlist.getItem(id);
							if (item != null)
							{
								String listeningText = buildListeningText(item);
								// Falls back to the app label when the built text is empty.
								if (listeningText.length() == 0)
								{
									listeningText = getString(R.string.listening_to, AppInfo.getLabel(this, listeningToFallback));
								}

								intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningText);
							}
							else
							{
							// Cannot resolve the playlist item
								Toast errorToast = Toast.makeText(
										this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG);
								errorToast.show();
							}
						}
						else
						{
						// Cannot resolve the current playlist
							Toast errorToast = Toast.makeText(
									this,
									R.string.error_no_playlist,
									Toast.LENGTH_LONG);
							errorToast.show();
						}
						if (intent != null)
						{
							startActivity(intent);
						}
					}
					break;
				}
				// Builds a play request for this track and wraps it in a pending intent that the
				// cache service fires once the download finishes. The request names the playlist,
				// the manager's action prefix, the title if there is one, and a pending load
				// intent for the saved JSON playlist. Live streams and unsupported items are
				// skipped.
				case MENU_GROUP_DOWNLOAD_AND_PLAY:
				{
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(id);
						if (item != null && item.isSupported() && !item.source.isLiveStream()) // Exclude live stream items
						{
							// Each pending intent gets its own request code from PendingIntentIds,
							// so it does not match an earlier pending intent built from an equal
							// intent.
							int requestCode = PendingIntentIds.next();
							Playlist pl = playlist;
							String title = item.title;

							Intent playAudioIntent = new Intent(
									"com.mivorio.dev920356.app1063314.audio.action.PLAY", null, this, AudioService.class);

							playAudioIntent.putExtra("com.mivorio.dev920356.app1063314.extra.TRACK_INDEX", id);
							playAudioIntent.putExtra("com.mivorio.dev920356.app1063314.extra.PLAYER_TYPE", 0);
							if (pl != null)
							{
								playAudioIntent.putExtra("com.mivorio.dev920356.app1063314.extra.PLAYLIST_ID", pl.id);
							}
							playAudioIntent.putExtra("com.mivorio.dev920356.app1063314.extra.PLAYLIST_MANAGER_PREFIX", Audio618066_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty())
							{
								playAudioIntent.putExtra("com.mivorio.dev920356.app1063314.extra.TITLE", title);
							}
							Intent playlistLoadIntent = Audio618066_PlaylistManager.buildLoadIntent(this, "Audio618066_playlist.json");
							playAudioIntent.putExtra(
									"com.mivorio.dev920356.app1063314.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, PendingIntentIds.next(), playlistLoadIntent, 0));

							// Defer starting of audio service until the file has downloaded...
							PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playAudioIntent, 0);
							if (playPendingIntent != null)
							{
								// A bound cache service takes the request directly; otherwise the
								// service is started with a DOWNLOAD intent carrying the URI, the
								// autoplay flag and the pending play intent.
								if (audioCacheService != null) // Use the cache service that is bound to the activity...
								{
									audioCacheService.downloadWithOptions(item.uri, false, true, playPendingIntent);
								}
								else // Start the cache service to download and announce back when done
								{
									Intent downloadIntent = new Intent(
											"com.mivorio.dev920356.app1063314.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

									downloadIntent.putExtra("com.mivorio.dev920356.app1063314.extra.FROM_URI", item.uri);
									downloadIntent.putExtra("com.mivorio.dev920356.app1063314.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.mivorio.dev920356.app1063314.extra.AUTOPLAY_INTENT", playPendingIntent);
									startService(downloadIntent);
								}
								analyticsEventName();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast errorToast = Toast.makeText(
										this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG);
								errorToast.show();
							}
						}
					}
					break;
				}
				case MENU_GROUP_DOWNLOAD:
				{
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(id);
						if (item != null && item.isSupported() && !item.source.isLiveStream()) // Exclude live stream items
						{
							// Same split as download-and-play, with autoplay off and no play
							// request.
							if (audioCacheService == null) // Start the cache service to download
							{
								Intent downloadIntent = new Intent(
										"com.mivorio.dev920356.app1063314.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

								downloadIntent.putExtra("com.mivorio.dev920356.app1063314.extra.FROM_URI", item.uri);
								downloadIntent.putExtra("com.mivorio.dev920356.app1063314.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
							else // Use the cache service that is bound to the activity...
							{
								audioCacheService.downloadFile(item.uri);
							}
						}
					}
					break;
				}
				case MENU_GROUP_CANCEL_DOWNLOAD:
				{
					// Cancelling needs the bound cache service; without it nothing happens.
					if (playlist != null && audioCacheService != null)
					{
						AudioItem item = playlist.getItem(id);
						if (item != null)
						{
						// Cancel the download
							audioCacheService.cancelDownload(item.uri);
						}
					}
					break;
				}
				case MENU_GROUP_PLAY:
				case MENU_GROUP_PLAY_NOW:
				{
					playTrackAt(id);
					analyticsEventName();
					getActivityTitleForAnalytics();
					break;
				}
				case MENU_GROUP_PAUSE:
				{
					// Pause and stop act only when the service holds this playlist and the chosen
					// row is its current track.
					if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
					{
						audioService.failedInARow = 0;
						audioService.setAutoPlay(false);

						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
					break;
				}
				case MENU_GROUP_STOP:
				{
					if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
					{
						audioService.failedInARow = 0;
						audioService.setAutoPlay(false);

						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
					break;
				}
				// The current track is rewound and its stored progress reset. Any other track only
				// has its stored progress reset, which needs the bound cache service. Rows are
				// redrawn only when something changed.
				case MENU_GROUP_START_OVER:
				{
					if (audioService != null && playlist != null)
					{
						boolean updateUI = false;
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
						{
							audioService.failedInARow = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);

							if (audioCacheService != null)
							{
								audioCacheService.setItemProgress(playlist.getItemUri(id), 0);
							}
							updateUI = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.getItemUri(id), 0);
							updateUI = true;
						}

						if (updateUI)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				case MENU_GROUP_DELETE_DOWNLOAD:
				{
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(id);
						if (item != null)
						{
							if (audioCacheService == null) // Ask the cache service to delete the file
							{
								Intent deleteIntent = new Intent(
										"com.mivorio.dev920356.app1063314.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

								deleteIntent.putExtra("com.mivorio.dev920356.app1063314.extra.FROM_URI", item.uri);
								startService(deleteIntent);
							}
							else // Use the cache service that is bound to the activity...
							{
								audioCacheService.deleteCachedFile(item.uri);
							}
						}
					}
					break;
				}
				default:
					return super.onContextItemSelected(menuItem);
			}
			// Every handled group reports the event as consumed, even when its guard skipped the
			// action.
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	/**
	 * One listener serves both buttons and tells them apart by its which argument; dismissing with
	 * back or an outside touch calls the cancel listener instead.
	 */
	private void showPermissionDialog(
			String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Managed dialogs are created once per id and reused until removeDialog, and onPrepareDialog
	 * runs before every showing; the metadata fetch starts there.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept so showTrackInfoViews and onSaveInstanceState can
				// reach its fields and scroll position.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Clearing the flag stops showTrackInfoViews from filling the views and is
						// saved as false with the instance state.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).create();
				break;
			case DIALOG_TRACK_INFO_PROGRESS:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog cancels the running fetch and removes the
						// dialog, so the next request builds it anew.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							Audio618066.this.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * True for any non-null URL that differs from the last one stored as bad; with none stored,
	 * every non-null URL counts as new.
	 */
	private boolean isNewHtml(String url)
	{
		return (url != null && !url.equals(lastBadHtml));
	}

	/**
	 * Called from the metadata callbacks. Task state is cleared at once and the dialog work is
	 * posted to the main thread. Stream data, when present, adds the stream title under the track
	 * title, separated by a blank line, plus a block of status, listener and bitrate lines.
	 * Artist, album and year are set empty, so those sections are hidden.
	 */
	void showTrackInfo(final AudioItem ai, final DownloadResult metadata)
	{
	// Clear pending tasks
		clearLoadingState();

		if (uiHandler != null)
		{
			uiHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// The progress dialog is removed before the info dialog is shown, so only one
					// of them is on screen.
					Audio618066.this.removeDialog(DIALOG_TRACK_INFO_PROGRESS);

				// Show track info
					if (metadata != null && metadata != DownloadResult.empty())
					{
						// The metadata is compared to DownloadResult.empty() by reference; only a
						// real fetch result produces the listener block.
						String newLine = System.getProperty("line.separator");

					// Create title string
						if (metadata.getStreamTitle().length() > 0)
						{
					// Include both title and description
							trackInfoTitle = ai.title + newLine + newLine + metadata.getStreamTitle();
						}
						else
						{
					// Just the title element
							trackInfoTitle = ai.title;
						}
					// Create shoutcast info string
						trackInfoShoutcast =
								getString(metadata.online != 0 ?
										R.string.metadata_status_online :
										R.string.metadata_status_offline) + newLine +
										getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine +
										getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine +
										getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine +
										getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					else
					{
						// Without stream data the title stands alone, and the empty listener text
						// hides that section.
						trackInfoTitle = ai.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					// The description comes from the playlist item, not from the fetched metadata.
					trackInfoDescription = ai.description;

					// The scroll position resets to the top for each newly shown track.
					prepareTrackInfoDialog();
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewHtml(ai.uri);
				}
			});
		}
	}

	void clearLoadingState()
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;
	}

	void prepareTrackInfoDialog()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * False when the cache service is unknown or the name is null or empty; otherwise it checks
	 * for the file in the cache service's directory.
	 */
	private boolean cachedFileExists(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getDirectory(), fileName).exists();
	}

	/**
	 * Runs on a background thread and reconciles the cache service's per-URI records with the
	 * files on storage and with the player. Items with pinned set lose their flag when the file is
	 * gone, and DOWNLOADED items are flagged or reset to NONE. Queued items are downloaded again,
	 * stale playing states become STOPPED, and the item the service is on gets its live state. The
	 * result tells onPostExecute whether to redraw.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Set by the creator before execute; the task reads every activity field through it.
		 */
		Audio618066 self;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			Audio618066 activity = self;
			boolean changed = false;

			// Bring cached item states in line with the files and the player
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				// The storage state is read once per pass, so a change during the pass is seen
				// only on the next run.
				final boolean extMounted = FileUtils.isExternalStorageAvailable();
				final boolean extWritable = FileUtils.isExternalStorageWritable();
				if (activity.audioService != null)
				{
					boolean samePL = activity.playlist.matches(activity.audioService.getPlaylist());
					// When the service plays a different playlist, items are matched against
					// AudioItem.empty() instead of the service's current item.
					AudioItem playingItem = (samePL) ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					// The loop tests isCancelled before each item, so onStop ends the pass early.
					for (int n = 0; n < count && !isCancelled(); n++)
					{
						AudioItem ai = activity.playlist.getItem(n);
						if (ai != null)
						{
							String uri = ai.uri;
							boolean sameItem = ai.matches(playingItem);
							if (activity.audioCacheService.hasItem(uri))
							{
							// There is potentially something saved for this URI
								CacheItem si = activity.audioCacheService.getCacheItem(uri);
								// An item with pinned set loses its flag when storage is unmounted
								// or its file is gone, and the change is reported.
								if (si.pinned)
								{
									if (!(extMounted && activity.cachedFileExists(si.fileName)))
									{
									// File is no longer present so...
										activity.audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								}
								else if (si.status == CacheItem.Status.DOWNLOADED)
								{
									// A DOWNLOADED item without pinned is flagged when its file
									// exists, and otherwise its status drops to NONE; either way a
									// change is reported.
									if (extMounted && activity.cachedFileExists(si.fileName))
									{
										activity.audioCacheService.setItemFlag(uri, true);
									}
									else
									{
									// File is no longer present so...
										activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
									}
									changed = true;
								}
								CacheItem.Status status = si.status;

								// Queued items are restarted only on writable storage, and not for
								// live streams or unsupported items.
								if (extWritable && status == CacheItem.Status.QUEUED) // Ensure queued items are downloading
								{
									if (ai.isSupported() && !ai.source.isLiveStream())
									{
										activity.audioCacheService.downloadFile(ai.uri);
									}
								}
								else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!samePL || !sameItem))
								{
									// A PLAYING or STREAMING record left over from another item or
									// playlist is marked STOPPED.
									activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
									changed = true;
								}
							}
							// The item the service is on gets STREAMING or PLAYING while playing,
							// or PAUSED while paused; in any other state its record is left
							// unchanged.
							if (samePL && sameItem)
							{
								CacheItem.Status status;

								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										status = CacheItem.Status.STREAMING;
									}
									else
									{
										status = CacheItem.Status.PLAYING;
									}
								}
								else
								{
									if (!activity.audioService.isPaused())
									{
										continue;
									}
									status = CacheItem.Status.PAUSED;
								}
								activity.audioCacheService.setItemStatus(uri, status);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without a player only the file checks run. Flagged items whose files are
					// present, and items that are not DOWNLOADED, are skipped; every other cached
					// item is updated and reported.
					int count = activity.playlist.size();
					for (int n = 0; n < count && !isCancelled(); n++)
					{
						AudioItem ai = activity.playlist.getItem(n);
						if (ai != null)
						{
							String uri = ai.uri;
							if (activity.audioCacheService.hasItem(uri))
							{
								// There is potentially something saved for this URI
								CacheItem si = activity.audioCacheService.getCacheItem(uri);
								if (si.pinned)
								{
									if (extMounted && activity.cachedFileExists(si.fileName))
									{
										continue;
									}
									// File is no longer present so...
									activity.audioCacheService.setItemFlag(uri, false);
								}
								else
								{
									if (si.status != CacheItem.Status.DOWNLOADED)
									{
										continue;
									}
									if (extMounted && activity.cachedFileExists(si.fileName))
									{
										activity.audioCacheService.setItemFlag(uri, true);
									}
									else
									{
										// File is no longer present so...
										activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			// Autoboxed to Boolean, which onPostExecute casts back.
			return changed;
		}

		@Override
		protected final void onCancelled()
		{}

		/**
		 * Runs on the main thread; rows are redrawn only when something changed and the task was
		 * not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;
			if (!isCancelled() && changed && self.recyclerView != null)
			{
				RecyclerView.Adapter adapter = self.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * maxAge goes to the manager in milliseconds. onCreate passes one day, or 0 while track info
	 * is being restored, and onRestart passes one day.
	 */
	private void startPlaylistLoad(long maxAge)
	{
		Intent loadPlaylist = new Intent("com.mivorio.dev920356.app1063314.Audio618066.PlaylistManager.action.LOAD",
				null, this, Audio618066_PlaylistManager.class);
		loadPlaylist.putExtra(
				"com.mivorio.dev920356.app1063314.PlaylistManager.extra.FILENAME",
				"Audio618066_playlist.json");
		loadPlaylist.putExtra("com.mivorio.dev920356.app1063314.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadPlaylist);
	}

	/**
	 * Seeds the manager's static slot with an unexpanded playlist that has this screen's key,
	 * current modes and owner name, then sends the resource array ids for files, titles,
	 * descriptions and track types. The manager is asked to save after expanding, and its EXPANDED
	 * or ERROR broadcast hides the progress shown here.
	 */
	private void startPlaylistExpand()
	{
		Intent expandPlaylist = new Intent("com.mivorio.dev920356.app1063314.Audio618066.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio618066_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio618066/playlist_1063314_920356_618066";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getEffectiveShuffleMode();
		expander.repeatMode = getEffectiveRepeatMode();
		expander.ownerName = getClass().getName();
		// The slot is filled before the EXPAND intent is started.
		Audio618066_PlaylistManager.setCurrentPlaylist(expander.build());

		expandPlaylist.putExtra(
				"com.mivorio.dev920356.app1063314.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio618066_track_files);
		expandPlaylist.putExtra(
				"com.mivorio.dev920356.app1063314.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio618066_track_titles);
		expandPlaylist.putExtra(
				"com.mivorio.dev920356.app1063314.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio618066_track_descriptions);
		expandPlaylist.putExtra(
				"com.mivorio.dev920356.app1063314.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio618066_track_types);

		expandPlaylist.putExtra(
				"com.mivorio.dev920356.app1063314.PlaylistManager.extra.FILENAME",
				"Audio618066_playlist.json");
		expandPlaylist.putExtra("com.mivorio.dev920356.app1063314.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandPlaylist);

		showRefreshAction();
	}

	/**
	 * Before onCreateOptionsMenu has run there is no refresh item, so the request is remembered
	 * and applied when the menu is built.
	 */
	private void showRefreshAction()
	{
	// Show progress on the refresh action, or remember to do so once the menu exists
		if (refreshMenuItem != null)
		{
			// A ProgressBar takes the item's place as its action view.
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
			progressActionPending = false;
		}
		else
			{ progressActionPending = true; }
	}

	private void hideRefreshAction()
	{
	// Restore the refresh action
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		// The pending flag is dropped even without a menu, so a later menu build shows no
		// progress.
		progressActionPending = false;
	}

	/**
	 * Does nothing until the current time view has been looked up.
	 */
	private void stopTimeBlinking()
	{
	// Stop blinking and leave the current time visible
		if (timeBlinker != null && currentTimeView != null)
		{
			timeBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Looks the seek bar up again after onStop has cleared it.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * For the progress dialog, the fetch starts for pendingTrackInfoItem. Live streams go to
	 * Fetcher unless the URI is the last bad one, assets are read by AssetMetadataTask from the
	 * packaged file, and other items go to CacheCheckTask. Each result reaches showTrackInfo; with
	 * no pending item the dialog is removed again.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case DIALOG_TRACK_INFO:
				showTrackInfoViews();
				break;
			case DIALOG_TRACK_INFO_PROGRESS:
				if (pendingTrackInfoItem != null)
				{
					final AudioItem ai = pendingTrackInfoItem;
					if (ai.source.isLiveStream())
					{
					// Fetch the stream metadata
						if (isNewHtml(ai.uri))
						{
							pendingTrackInfoItem = ai;
							Fetcher fetcher = new Fetcher(new TrackInfoProgressListener(this, ai));
							trackInfoTask = fetcher;
							fetcher.execute(new String[] { ai.uri });
						}
						else
						{
							// A URI already stored as bad skips the network and shows the info
							// without stream data.
							showTrackInfo(ai, DownloadResult.empty());
						}
					}
					else
					{
						pendingTrackInfoItem = ai;
						MetadataListener listener = new MetadataListener()
						{
							@Override
							public void onMetadataReady(DownloadResult metadata)
							{
								showTrackInfo(ai, metadata);
							}
						};
						if (ai.isAsset())
						{
							AssetMetadataTask task = new AssetMetadataTask(new TrackInfoDialogCallback(this, ai));
							trackInfoTask = task;

							try
							{
								String assetName = ai.uri;
								String folder = playlist.folder;
								// Example: folder "audio" and URI "t1.mp3" open "audio/t1.mp3"; a
								// null or empty folder opens "t1.mp3" at the assets root.
								String path = (folder != null && !"".equals(folder)) ? folder + "/" + assetName : assetName;

							// Get track metadata directly from the asset
								task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
							}
							catch (IOException e)
							{
								// A missing or unreadable asset clears the task state and posts
								// TrackInfoFallbackRunnable for the item.
								e.printStackTrace();

							// Clear pending tasks
								clearLoadingState();

								if (uiHandler != null)
								{
									uiHandler.post(new TrackInfoFallbackRunnable(this, ai));
								}
							}
						}
						else
						{
							CacheCheckTask task = new CacheCheckTask(listener);
							trackInfoTask = task;
							task.execute(new String[] { ai.uri });
						}
					}
				}
				else if (uiHandler != null)
				{
					// Posted rather than called inline, so the dialog is removed after the current
					// prepare call returns.
					uiHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							Audio618066.this.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					});
				}
				break;
		}
	}

	/**
	 * Each section, made of a heading, a divider line and a text, is shown only when its string is
	 * non-empty and hidden as a whole otherwise. The title is always shown, with a fallback text.
	 * Nothing happens unless the info dialog is flagged as showing and its view exists.
	 */
	void showTrackInfoViews()
	{
		if (showingTrackInfo && trackInfoView != null)
		{
			TextView tv;
			View line;
			tv = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (tv != null)
			{
				if (trackInfoTitle != null && trackInfoTitle.length() > 0)
				{
					tv.setText(trackInfoTitle);
				}
				else
				{
					tv.setText(getString(R.string.track_has_no_title));
				}
			}

			View artist = trackInfoView.findViewById(R.id.artist_heading);
			line = trackInfoView.findViewById(R.id.artist_line);
			tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0)
			{
				if (artist != null)
				{
					artist.setVisibility(View.VISIBLE);
				}
				if (line != null)
				{
					line.setVisibility(View.VISIBLE);
				}
				if (tv != null)
				{
					tv.setText(trackInfoArtist);
					tv.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (artist != null)
				{
					artist.setVisibility(View.GONE);
				}
				if (line != null)
				{
					line.setVisibility(View.GONE);
				}
				if (tv != null)
				{
					tv.setVisibility(View.GONE);
				}
			}

			View album = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			tv = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
			{
				if (album != null)
				{
					album.setVisibility(View.VISIBLE);
				}
				if (line != null)
				{
					line.setVisibility(View.VISIBLE);
				}
				if (tv != null)
				{
					tv.setText(trackInfoAlbum);
					tv.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (album != null)
				{
					album.setVisibility(View.GONE);
				}
				if (line != null)
				{
					line.setVisibility(View.GONE);
				}
				if (tv != null)
				{
					tv.setVisibility(View.GONE);
				}
			}

			View year = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			tv = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0)
			{
				if (year != null)
				{
					year.setVisibility(View.VISIBLE);
				}
				if (line != null)
				{
					line.setVisibility(View.VISIBLE);
				}
				if (tv != null)
				{
					tv.setText(trackInfoYear);
					tv.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (year != null)
				{
					year.setVisibility(View.GONE);
				}
				if (line != null)
				{
					line.setVisibility(View.GONE);
				}
				if (tv != null)
				{
					tv.setVisibility(View.GONE);
				}
			}

			View shoutcast = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
			{
				if (shoutcast != null)
				{
					shoutcast.setVisibility(View.VISIBLE);
				}
				if (line != null)
				{
					line.setVisibility(View.VISIBLE);
				}
				if (tv != null)
				{
					tv.setText(trackInfoShoutcast);
					tv.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (shoutcast != null)
				{
					shoutcast.setVisibility(View.GONE);
				}
				if (line != null)
				{
					line.setVisibility(View.GONE);
				}
				if (tv != null)
				{
					tv.setVisibility(View.GONE);
				}
			}

			View description = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			tv = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0)
			{
				if (description != null)
				{
					description.setVisibility(View.VISIBLE);
				}
				if (line != null)
				{
					line.setVisibility(View.VISIBLE);
				}
				if (tv != null)
				{
					tv.setText(trackInfoDescription);
					tv.setVisibility(View.VISIBLE);

					// The saved scroll offset is applied by posting to the scroll view, so it runs
					// after layout and a recreated dialog opens where it was left.
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						scrollView.post(new Runnable()
						{
							@Override
							public void run()
							{
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			else
			{
				if (description != null)
				{
					description.setVisibility(View.GONE);
				}
				if (line != null)
				{
					line.setVisibility(View.GONE);
				}
				if (tv != null)
				{
					tv.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * The list position lives in the activity's own preferences file; a missing value scrolls to
	 * the top.
	 */
	private void restoreListPosition()
	{
		SharedPreferences prefs = Audio618066.this.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, together with the
	 * playlist's playback state name and current track index.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
			{
				listIndex = 0;
			}
			SharedPreferences prefs = Audio618066.this.getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null)
				{
					ed.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						ed.putString("playerState", playlist.playbackState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are stored before onPause
					// returns.
					ed.commit();
				}
			}
		}
	}

	/**
	 * True only when both references exist and the service's playlist matches this one.
	 */
	private boolean isCurrentPlaylistActive()
	{
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * With this playlist active, the seek bar is enabled and set from the service's duration and
	 * position, the title is refreshed if nothing real is shown, and the one-second updater starts
	 * while playing. Otherwise every control is reset to the empty state and the rows are redrawn.
	 */
	private void updatePlaybackUI()
	{
		// Looked up on every call, because onStop drops the reference.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isCurrentPlaylistActive())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// The service text replaces the title only when no title view is cached yet,
					// or the status is null or the no-track text, so another message already on
					// screen is kept.
					if (trackTitleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitleText(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					String positionText;
					if (position != -1)
					{
						seekBar.setProgress(position);
						positionText = TimeFormat.format(position);
					}
					else
					{
						seekBar.setProgress(0);
						positionText = "0:00";
					}
					setCurrentTimeText(positionText);
					int duration = audioService.getDuration();
					// A duration of -1 shows 0:00.
					setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				// The listener is set again on each call. Only user drags seek, and only while
				// this playlist is active, though the time label follows any user drag while the
				// service is known.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (isCurrentPlaylistActive())
							{
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar bar)
					{}

					@Override
					public void onStopTrackingTouch(SeekBar bar)
					{}
				});
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitleText(getString(R.string.no_track));
			stopTimeBlinking();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Views and listeners are set up first, then the saved state, then the start intent's autoplay
	 * index, then the playlist, so a playlist built synchronously can fill the list at once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio618066_activity_title);

		// The stub inflates the music_controls layout; NO_ID lets the inflated view keep its own
		// id. If inflation returns null, the stub is hidden.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(android.view.ViewStub.NO_ID);

			if (controlsStub.inflate() == null)
			{
				controlsStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) nextButton.setOnClickListener(this);
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) repeatButton.setOnClickListener(this);

		// The recycler view must exist in the layout, because later code uses it without null
		// checks.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager =	new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (listeningToFallback == -1)
		{
			listeningToFallback = AppInfo.getLabelResId(this);
		}

		boolean restoredInfoBeingShown;
		if (savedInstanceState != null)
		{
			restoredInfoBeingShown = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoredInfoBeingShown;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch that was in progress counts as info being shown, which makes the playlist
			// load below use a maximum age of 0.
			if (pendingTrackInfoItem != null)
			{
				restoredInfoBeingShown = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null)
				{ setTrackTitleText(statusText); }

			// The refresh menu state is restored so the spinner comes back when the menu is
			// rebuilt.
			progressActionPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			restoredInfoBeingShown = false;
		}

		// When creating this activity a particular track could be requested for immediate playing...
		Intent startIntent = getIntent();
		if (startIntent != null)
		{
			// -1 when the extra is absent.
			autoPlayTrackIndex = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}

		// Create a playlist now so that it is available immediately to the
		// player service.
		autoPlayPending = false;
		// While the manager is already loading, no new request is sent; its result arrives through
		// the receiver registered in onStart.
		if (!Audio618066_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio618066_track_types, R.array.Audio618066_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;
				// Example: a fresh start passes DAY_IN_MILLIS (86,400,000 ms), and restoring a
				// track info dialog passes 0.
				startPlaylistLoad(!showingTrackInfo && !restoredInfoBeingShown ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else
			{
				// A non-expandable playlist is built synchronously from the four resource arrays,
				// so the list fills before any service binds.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio618066/playlist_1063314_920356_618066";
				expander = expander.fromResources(
						this,
						R.array.Audio618066_track_files,
						R.array.Audio618066_track_titles,
						R.array.Audio618066_track_descriptions,
					R.array.Audio618066_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getEffectiveShuffleMode();
				expander.repeatMode = getEffectiveRepeatMode();
				expander.ownerName = getClass().getName();
				playlist = expander.build();
				refreshPlaylistAdapter();
			}
		}
		else
		{
			// Check if the playlist needs expanding
			if (savedInstanceState == null)
			{
				// Only a fresh start recomputes these; after recreation the restored values stand.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio618066_track_types, R.array.Audio618066_track_files);
				needRefreshAction = playlistExpandable;
			}

			// A running expansion shows the refresh progress, or marks it pending until the menu
			// exists.
			if (Audio618066_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}

		// Allow this activity to use the volume control keys to adjust
		// the media volume.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdSettings.loadContentAd(
				this,
				(LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		// -1 derives the tints from the toolbar theme before any swatch is known.
		applyToolbarColors(-1);
	}

	/**
	 * Checks the shuffle and repeat radio items from the effective modes each time the menu is
	 * prepared. Any shuffle mode other than SEQUENTIAL checks the on item, and any repeat mode
	 * other than the two named cases checks off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Check current shuffle and repeat modes
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		SubMenu shuffleOptions;
		if (shuffleModeItem != null && (shuffleOptions = shuffleModeItem.getSubMenu()) != null)
		{
			MenuItem subMenuItem = shuffleOptions.findItem(
					(getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
							R.id.shuffle_mode_off :
							R.id.shuffle_mode_on);
			if (subMenuItem != null)
			{
				subMenuItem.setChecked(true);
			}
		}
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		SubMenu repeatOptions;
		if (repeatModeItem != null && (repeatOptions = repeatModeItem.getSubMenu()) != null)
		{
			Playlist.RepeatMode effectiveRepeatMode = getEffectiveRepeatMode();
			int id = R.id.repeat_mode_off;
			switch (effectiveRepeatMode)
			{
				case ONE_TRACK:
				{
					id = R.id.repeat_mode_single;
					break;
				}
				case ALL_TRACKS:
				{
					id = R.id.repeat_mode_all;
					break;
				}
				default:
					break;
			}
			MenuItem subMenuItem = repeatOptions.findItem(id);
			if (subMenuItem != null)
			{
				subMenuItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is forced into the action bar with its icon, or it is removed.
		if (shareMenuEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item reference is kept only while the action is needed. Otherwise the item
		// is removed and the reference cleared, so showRefreshAction only sets the pending flag.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressActionPending)
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
			{
				// The list position is saved before expanding, so refreshPlaylistAdapter reopens
				// the refreshed list at the same row.
				saveListPosition();
				startPlaylistExpand();
				analyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.repeat_mode_all:
				// Repeat choices need a playlist; without one the item falls through to the
				// superclass.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.share:
			{
				String listeningText = "";
				// Share text prefers the service's now-playing text plus the URL when the service
				// has a track, then the playlist's current item, then the app label.
				if (audioService != null && audioService.hasTrack())
				{
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0
							&& !nowPlaying.equals(getString(R.string.no_track)))
					{
						listeningText = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.showsUrl())
					{
						if (listeningText.length() > 0)
						{
							listeningText = listeningText + " ";
						}
						listeningText = listeningText + currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					listeningText = buildListeningText(playlist.getCurrentItem());
				}
				String shareText = listeningText.length() == 0
						? getString(R.string.listening_to, AppInfo.getLabel(this, listeningToFallback))
						: listeningText;
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				handled = true;
				break;
			}
			// handled stays false here, so the superclass also receives the item after the mode is
			// set.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * saveListPosition runs on every pause, so the scroll position survives leaving the screen.
	 */
	@Override
	public void onPause()
	{
		super.onPause();

		saveListPosition();

		savingInstance = false;
	}

	/**
	 * Only expandable playlists react: an EXPANDED status starts a new expansion and a SAVED one a
	 * reload with a one-day maximum age; other statuses do nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdSettings.refresh();

			LoadStatus state = Audio618066_PlaylistManager.getStatus(this);
			if (state == LoadStatus.EXPANDED)
			{
				startPlaylistExpand();
				return;
			}
			if (state == LoadStatus.SAVED)
			{
			// Make sure it is up-to-date now
				startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Re-read on every start, so a preference change takes effect on return.
		streamType = PodcastPreferences.getStreamType(this);

		// The bind uses the START action; serviceBindRequested stops a second bind before the
		// connection arrives.
		if (!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev920356.app1063314.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev920356.app1063314.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound)
		{
			// cacheBound takes the result of bindService, so a failed bind is not unbound in
			// onStop.
			cacheBound = bindService(new Intent("com.mivorio.dev920356.app1063314.AudioCache.action.START", null, this, AudioCacheService.class),
					cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered with the local broadcast manager at most once per start,
		// guarded by its field, which onStop resets to null.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev920356.app1063314.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev920356.app1063314.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev920356.app1063314.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev920356.app1063314.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev920356.app1063314.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev920356.app1063314.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev920356.app1063314.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev920356.app1063314.Audio618066.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev920356.app1063314.Audio618066.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev920356.app1063314.Audio618066.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev920356.app1063314.Audio618066.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev920356.app1063314.Audio618066.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Draws the current state even before the service connects; the connection callback draws
		// it again.
		updatePlaybackUI();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving, cancels the sync task,
	 * unbinds both services, unregisters all receivers and drops cached views, undoing what
	 * onStart set up.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Audio618066_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// A bind still in flight is unbound too, so no connection callback arrives after stop.
		if (serviceBound || serviceBindRequested)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

	// Clear out references to activity UI resources
		trackTitleView = null;
		// onStart and updatePlaybackUI look these up again.
		seekBar = null;

		// Clears the pending progress flag as well, so a restart shows no stale spinner.
		hideRefreshAction();
	}

	/**
	 * The running metadata task is cancelled and the service reference dropped before super.
	 */
	@Override
	public void onDestroy()
	{
		// Stop the track info task if running
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;

		// Clear service references
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Play hands the playlist to the service and asks for its current index. Prev and next go
	 * through the service when this playlist is active and otherwise only move the local current
	 * index. The indicators toggle shuffle and cycle the repeat mode.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == null) return;

		int viewId = v.getId();
		if (viewId == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.failedInARow = 0;
				Intent playIntent = new Intent(
						audioService.getPlayAction(), null, this, audioService.getClass());

				// Without a playlist the play request asks for index 0.
				playIntent.putExtra("com.mivorio.dev920356.app1063314.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.mivorio.dev920356.app1063314.extra.PLAYER_TYPE", 0);

				startService(playIntent);

				analyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (viewId == R.id.pause)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (viewId == R.id.stop)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (viewId == R.id.prev)
		{
			if (isCurrentPlaylistActive())
			{
				startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				// Moving locally only changes which row is current; nothing starts playing.
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				// Cannot resolve the current playlist
				Toast errorToast = Toast.makeText(
						this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG);
				errorToast.show();
			}
		}
		else if (viewId == R.id.next)
		{
			if (isCurrentPlaylistActive())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				// Cannot resolve the current playlist
				Toast errorToast = Toast.makeText(
						this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG);
				errorToast.show();
			}
		}
		else if (viewId == R.id.indicator_shuffle)
		{
			if (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (viewId == R.id.indicator_repeat)
		{
			// Repeat cycles through OFF, ONE_TRACK and ALL_TRACKS back to OFF, with a toast for
			// each step.
			Playlist.RepeatMode effectiveRepeatMode = getEffectiveRepeatMode();
			switch (effectiveRepeatMode)
			{
				case OFF:
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK:
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS:
				{
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
				default:
				{
					break;
				}
			}
		}
	}

	/**
	 * One Toast is reused, so quick taps replace its text instead of queueing several toasts; null
	 * or empty messages are ignored.
	 */
	private void showToast(String message)
	{
		if (message == null || message.length() == 0)
			{ return; }

		if (toast == null)
		{
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null)
		{
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * The local playlist is shuffled when shuffle is switched on, and the service's playlist gets
	 * the same mode. The mode is stored under PLAYLIST_MODE, where getEffectiveShuffleMode reads
	 * it first, and a toast is shown when a message is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			// Shuffle the service playlist unless it is the one just shuffled
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameTracks(playlist)))
			{
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				ed.putString("PLAYLIST_MODE", mode.name());
				ed.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Updates the service, the local playlist and the indicator, then stores the mode under
	 * REPEAT_MODE so getEffectiveRepeatMode reads it back first.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				ed.putString("REPEAT_MODE", mode.name());
				ed.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		savingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is captured only while the info dialog is showing; otherwise onCreate
	 * falls back to 0. The track info strings and the menu flags are saved so onCreate can rebuild
	 * the same state.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null)
			{
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressActionPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Reloads the content ad into the same container that onCreate used.
	 */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdSettings.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
}
