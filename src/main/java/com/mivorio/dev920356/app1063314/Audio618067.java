/*
 * Shows a playlist in a RecyclerView above play, pause, seek, shuffle and repeat controls, while
 * playback runs in a bound AudioService and downloads in a bound AudioCacheService. The list is
 * either built from resource arrays in onCreate or loaded and expanded by
 * Audio618067_PlaylistManager, which hands lists over through its static current-playlist slot and
 * reports back by local broadcast. onStart binds both services and registers the receivers, and
 * onStop saves the list, cancels CacheSyncTask, unbinds and unregisters. When the player connects,
 * the activity and the service settle on one shared Playlist object and any pending autoplay is
 * served. Shuffle and repeat modes are kept in shared preferences.
 */
package com.mivorio.dev920356.app1063314;

import android.Manifest;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev920356.app1063314.Playlist.RepeatMode;
import com.mivorio.dev920356.app1063314.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Registers itself as the click listener of the control buttons in onCreate and passes itself to
 * the PlaylistAdapter built in refreshAdapter. Row taps therefore reach onItemClick, and long
 * presses reach onCreateItemContextMenu.
 */
public class Audio618067 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

  // context menu groups
  private static final int CONTEXT_MENU_RINGTONE = 1;

  /**
   * The ringtone, notification and alarm group ids double as permission request codes.
   * requestStoragePermissionThenSet sends them to ActivityCompat.requestPermissions, and
   * onRequestPermissionsResult switches on them, passing any other code to the superclass.
   */
  private static final int CONTEXT_MENU_NOTIFICATION = 2;

  private static final int CONTEXT_MENU_ALARM = 3;

  private static final int CONTEXT_MENU_SHARE = 4;

  private static final int CONTEXT_MENU_TRACK_INFO = 6;

  /**
   * The download, cancel, play, pause, stop, reset and remove groups are dispatched in
   * onContextItemSelected. The menu built in onCreateItemContextMenu here adds entries only for
   * the track info, ringtone, notification, alarm and share groups.
   */
  private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;

  private static final int CONTEXT_MENU_DOWNLOAD = 12;

  private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;

  private static final int CONTEXT_MENU_PLAY = 14;

  private static final int CONTEXT_MENU_PLAY_2 = 15;

  private static final int CONTEXT_MENU_PAUSE = 16;

  private static final int CONTEXT_MENU_STOP = 17;

  private static final int CONTEXT_MENU_RESET = 18;

  private static final int CONTEXT_MENU_REMOVE = 19;

  /**
   * Ids for the showDialog, onCreateDialog and onPrepareDialog cycle. The progress dialog starts
   * the info fetch, and showTrackInfo replaces it with the info dialog once the result is posted
   * back.
   */
  final static int MODAL_DIALOG_TRACK_INFO = 2;

  final static int MODAL_DIALOG_GETTING_TRACK_INFO = 3;

  private static boolean featureEnabled = true;

  /**
   * Static, so it is shared by every instance of this activity; isParentReachable queries it.
   */
  private static MivorioActivity.ParentChecker parentNavigator = new MivorioActivity.ParentChecker();

  /**
   * Last toolbar swatch colour from onToolbarSwatchReady, which also paints it as the background
   * of the music controls layout.
   */
  private int toolbarColor;
  /**
   * Mirrors the text last passed to setTrackTitle, even when the title view is missing. Code
   * compares it with the no_track string to decide whether a new now-playing text may replace it.
   * It is saved and restored across recreation.
   */
  private String statusText;

  /**
   * Taken from the player binder in onServiceConnected and set to null in onDestroy. Until the
   * first connection it is null, so callers test it directly or through isPlaylistPlaying, which
   * does.
   */
  private AudioService audioService;

  private AudioServiceReceiver audioServiceReceiver;

  /**
   * Set from the return value of bindService in onStart, before the connection arrives, and
   * cleared in onStop and on disconnect. It keeps onStart from binding twice and tells onStop
   * whether to unbind.
   */
  private boolean cacheServiceBound;

  private AudioCacheService audioCacheService;

  /**
   * The three receivers are created and registered in onStart only while their field is null.
   * onStop unregisters them and sets the fields back to null, so each start registers one instance
   * of each.
   */
  private SetRingtoneReceiver setRingtoneReceiver;

  private PlaylistManagerReceiver playlistManagerReceiver;

  private LocalBroadcastManager localBroadcastManager;

  /**
   * Started when the cache service connects; onStop cancels it and drops the reference.
   */
  private CacheSyncTask cacheSyncTask;

  /**
   * Inflated by onCreateDialog for the track info dialog. updateTrackInfoFields and
   * onSaveInstanceState read its child views and skip that work while it is null.
   */
  private View trackInfoView;

  /**
   * Scroll offset of the info dialog's scroll view. It is captured in onSaveInstanceState while
   * the dialog shows, read back in onCreate, applied by updateTrackInfoFields and reset to 0 for
   * new info by prepareTrackInfoDialog.
   */
  int trackInfoScrollY;

  /**
   * Texts the track info dialog displays. fillTrackInfo fills them, and onSaveInstanceState stores
   * them so a recreated activity can redraw the dialog without fetching again. A null or empty
   * value hides that field's rows.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched; non-null while the progress dialog works. clearLoadingState
   * or the progress dialog's cancel clears it, and it is saved as a parcelable so onCreate counts
   * the info as still pending.
   */
  AudioItem pendingTrackInfoItem;
  /**
   * The fetch task in progress, whichever of Fetcher, AssetMetadataTask or CacheCheckTask started
   * it. It is kept so the progress dialog's cancel listener and onDestroy can cancel it with
   * interruption.
   */
  MetadataTask infoLoadTask;
  /**
   * Compared by hasNewBadHtml against a stream URL. It is volatile so a write made on another
   * thread is visible to the UI thread, and it is saved and restored with the instance state.
   */
  volatile String lastBadHtml;

  /**
   * True when the track list needs expansion by the playlist manager. It decides whether onStop
   * saves the list file and whether onRestart reloads or expands it.
   */
  private boolean playlistExpandable;

  /**
   * Request to start track 0. Whichever of refreshAdapter or onServiceConnected first has both a
   * playlist and the service serves it and clears it.
   */
  private boolean autoPlayPending;

  private boolean activityPaused;

  /**
   * Looked up in onCreate. playTrack and the receivers dereference it without a null check, so it
   * must be set before any of them runs.
   */
  protected RecyclerView recyclerView;

  protected LinearLayoutManager layoutManager;

  /**
   * Refresh menu item found in onCreateOptionsMenu when needRefreshAction is set. It is null
   * before the menu exists or after the item was removed; in that case showRefreshItem records
   * startProgressWhenReady instead.
   */
  private MenuItem refreshAction;

  // start progress animation when the refresh action is ready
  private boolean startProgressWhenReady;

  /**
   * Whether the options menu keeps its refresh item. onCreate sets it for expandable playlists,
   * and it survives recreation through the saved state.
   */
  private boolean needRefreshAction;

  /**
   * True from showTrackInfo until the info dialog's OK button or a cancel. onCreate uses its saved
   * value to pick the playlist file's maximum age, and updateTrackInfoFields uses it to decide
   * whether to fill views.
   */
  boolean showingTrackInfo;

  /**
   * The activity's list. onServiceConnected may replace it with the service's own object, and the
   * playlist manager broadcasts replace it with a loaded or expanded list, so a reference kept
   * elsewhere can go stale.
   */
  private Playlist playlist;

  private AudioCacheListener cacheListener;

  /**
   * Looked up by updatePlayerUi and resetSeekBar and set to null in onStop, so the next use finds
   * the view again.
   */
  private SeekBar seekBar;

  private TextView currentTimeView;

  private TextView totalTimeView;

  /**
   * Cached title view. playTrack and onStop set it to null, and updatePlayerUi treats null here as
   * a cue to refresh the title from the service.
   */
  private TextView trackTitleView;

  private ImageButton playButton;

  private ImageButton pauseButton;

  /**
   * Label resource id of the app, -1 until onCreate resolves it. The share actions use it to name
   * the app when no track text is available.
   */
  int appNameResId = -1;

  // request type and track index saved while a permission is requested
  private int pendingPermissionRequest = -1;

  /**
   * Track index that goes with pendingPermissionRequest. Both are -1 when no request is pending,
   * and both are reset after the action runs, the user declines or the dialog is cancelled.
   */
  private int pendingTrackIndex = -1;

  /**
   * Read again from PodcastPreferences in each onStart.
   */
  private PlayerStreamType streamType = PlayerStreamType.STREAM;

  /**
   * One Toast reused by showToast, so a new message replaces that toast's text instead of creating
   * another toast.
   */
  private Toast toast = null;

  /**
   * activeColor and inactiveColor are overwritten by applyToolbarTheme, which onCreate and
   * onToolbarSwatchReady call; the buttons and mode indicators are tinted with them.
   */
  private int activeColor = 0xDFFFFFFF;

  private int inactiveColor = 0xDFFFFFFF;

  /**
   * True from onServiceConnected until onStop or a disconnect.
   */
  private boolean serviceBound = false;

  /**
   * Set when bindService is called for the player and cleared in onStop. onStart skips binding
   * while this or serviceBound is set, and onStop unbinds when either is set.
   */
  private boolean serviceBindPending = false;

  /**
   * Feature switches read by onCreateItemContextMenu and onContextItemSelected. A false value
   * hides the menu entry and ignores its selection.
   */
  private boolean ringtoneEnabled = true;

  private boolean notificationEnabled = true;

  private boolean alarmEnabled = true;

  private boolean shareEnabled = true;

  /**
   * Decides in onCreateOptionsMenu whether the toolbar share item stays and shows as an action.
   */
  private boolean shareActionEnabled = true;

  /**
   * Visibility the time view takes on the next blink tick.
   */
  private boolean blinkOn = false;

  /**
   * Created with the activity on the UI thread, so runnables posted from task callbacks run there.
   */
  private final Handler handler = new Handler();

  private int displayRotation = -1;

  /**
   * Track index from the launching intent's AutoPlayTrack extra, -1 when absent.
   * onServiceConnected or refreshAdapter consumes it once.
   */
  private int autoPlayTrack = -1;

  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // The binder is this app's LocalBinder. The checks below test audioService again in case
      // serviceReference.get() returned null.
      audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
      serviceBound = true;
      // The UI is refreshed first from whatever list the service already holds; the reconciliation
      // below may then change what isPlaylistPlaying reports.
      updatePlayerUi();
      // A service paused on this playlist restarts the blinking time view, which a new activity
      // instance would otherwise show steadily.
      if (audioService != null && isPlaylistPlaying()
              && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        startBlinking();
      }

      if ((playlist != null) && (audioService != null)) {
        Playlist serviceList = audioService.getPlaylist();
        // When the service holds a non-empty list that matches ours, the service's object becomes
        // ours and the adapter is pointed at it, so changes made from either side reach one
        // Playlist. A non-empty list that does not match is left in the service, and ours is not
        // handed over.
        if ((serviceList != null) && (serviceList.size() != 0)) {
          // adopt the service's copy if it comes from the same source as ours
          if (playlist.matches(serviceList)) {
            playlist = serviceList;
            audioService.failedInARow = 0;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                    .getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(serviceList);
            }
          }
        } else {
          // A service with no list, or an empty one, is given ours, with the failure counter reset
          // and autoplay turned off.
          audioService.setPlaylist(playlist);
          audioService.failedInARow = 0;
          audioService.setAutoPlay(false);
        }

        // An explicit track from the launching intent wins over the generic autoplay. Both flags
        // are cleared so a reconnect does not start playback again, and like in refreshAdapter
        // it never interrupts playback. With no playlist yet, refreshAdapter handles them once
        // the list arrives.
        if (autoPlayTrack >= 0) {
          // Example: with autoPlayTrack 2 and the service stopped, track 2 plays. With the service
          // playing any list, or paused on our own list, nothing starts, yet both flags are
          // cleared.
          if (audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }

      // The indicators read the stored modes and fall back to the playlist, which may just have
      // been replaced.
      updateModeIndicators();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Only the flag changes; audioService keeps its last reference until onDestroy.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // Binder handling mirrors the player connection. selectFile and mergeAndDelete both run
      // before CacheSyncTask starts, so the task reads cache items after both calls.
      audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
      cacheServiceBound = true;

      audioCacheService.selectFile("audio_cache.dat");
      audioCacheService.mergeAndDelete("Audio618067_cache.dat");
      // A fresh task is made for each connection because an AsyncTask can run only once; the field
      // lets onStop cancel it.
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = Audio618067.this;
      cacheSyncTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheServiceBound = false;
      cacheListener = null;
    }
  };

  // toggles the current time view while playback is paused
  private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      // Example: starting with blinkOn false, the first tick hides the time, the second shows it,
      // and the pattern repeats. Without a time view, blinkOn is left unchanged.
      if (currentTimeView != null) {
        if (blinkOn) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkOn = !blinkOn;
      }
    }
  });

  /**
   * Ticks once a second while the service reports playing and stops rescheduling itself otherwise,
   * so a pause ends the loop; updatePlayerUi posts it again. A position of -1 from the service is
   * passed to setProgress as is and shown as 0:00.
   */
  private Runnable progressRunner = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getCurrentPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormat.format(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunner, 1000L);
          }
        }
      }
    }
  };

  /**
   * Rebuilds the control strip from the service. With our list in the service, it sets the seek
   * range to the duration, the time texts, play or pause and the seek listener. Otherwise it
   * disables seeking, shows zero times and the no_track title, stops blinking and redraws rows. If
   * no seek bar is found, it does none of this.
   */
  private void updatePlayerUi() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if ((audioService != null) && (isPlaylistPlaying())) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          // The title is refreshed only when the view cache was cleared, no status is known, or
          // no_track shows. An error message or a blank set by the broadcast receiver is therefore
          // kept.
          if ((trackTitleView == null)
                  || (statusText == null)
                  || (statusText.equals(getString(R.string.no_track)))) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          String timeString;
          int timePosition = audioService.getCurrentPosition();
          // A -1 from the service marks an unknown position, and the duration check below treats
          // -1 the same way; both show as 0:00.
          if (timePosition != -1) {
            seekBar.setProgress(timePosition);
            timeString = TimeFormat.format(timePosition);
          } else {
            seekBar.setProgress(0);
            timeString = "0:00";
          }
          setCurrentTimeText(timeString);
          int duration = audioService.getDuration();
          if (duration != -1) {
            timeString = TimeFormat.format(duration);
          } else {
            timeString = "0:00";
          }
          setTotalTimeText(timeString);
          // Restarts the once-a-second progress loop while playing.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunner, 1000L);
          }
        }

        else {
          seekBar.setProgress(0);
        }

        // fromUser keeps progress changes made by code from seeking. When another list plays, the
        // time label follows the thumb but no seek is sent.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress,
                                        boolean fromUser) {
            if (fromUser) {
              if (audioService != null) {
                if (isPlaylistPlaying()) {
                  audioService.seekTo(progress);
                }
                setCurrentTimeText(TimeFormat.format(progress));
              }
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }
        });
        // audioService is non-null in this branch because isPlaylistPlaying checked it.
        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        // Taken when the service is missing or holds another list.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlinking();
        // Rows are redrawn so none keeps a playing state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  private void startBlinking() {
    if (blinkRunner != null) {
      blinkRunner.start();
    }
  }

  /**
   * After the timer stops, the time view is made visible so a stop does not leave it hidden; both
   * steps need the cached time view.
   */
  private void stopBlinking() {
    if (blinkRunner != null) {
      if (currentTimeView != null) {
        blinkRunner.stop();
        currentTimeView.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * Builds "title (album, artist, year)" from the parts that are present, adds the URI when the
   * item shows it, and uses the bare URI for an untitled item. The result is formatted into the
   * listening_to string. Example: title "Intro" and artist "Band" with no album or year give
   * "Intro (Band)"; adding album "Live" gives "Intro (Live, Band)".
   */
  private String buildShareText(AudioItem item) {
    String shareText = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean haveAlbum = (album != null && album.length() > 0);
        boolean haveArtist = (artist != null && artist.length() > 0);
        boolean haveYear = (year != null && year.length() > 0);
        if (haveAlbum || haveArtist || haveYear) {
          String text = title + " (";
          if (haveAlbum) {
            text += album;
            if (haveArtist) {
              text += ", " + artist;
            }
            if (haveYear) {
              text += ", " + year;
            }
          } else if (haveArtist) {
            text += artist;
            if (haveYear) {
              text += ", " + year;
            }
          } else if (haveYear) {
            text += year;
          }
          title = text + ")";
        }
        shareText = title;
        // showsUrl decides whether the link is shared; a space separates it from the title text.
        if (item.showsUrl()) {
          if (shareText.length() > 0) {
            shareText += " ";
          }
          shareText += item.uri;
        }
      } else {
        // With no title, the URI alone is used; a null or empty URI leaves shareText empty before
        // formatting.
        String url = item.uri;
        if (url != null && url.length() > 0) {
          shareText = item.uri;
        }
      }
    }

    return getString(R.string.listening_to, shareText);
  }

  /**
   * Worker that checks the cache entries of the playlist's items against files on storage and
   * against the player's state. It returns a Boolean saying whether any entry changed. It reads
   * the activity's fields, given before execute, from a background thread, and onPostExecute
   * redraws the rows when something changed and the task was not cancelled.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio618067 activity;

    @Override
    protected final void onPostExecute(Object result) {
      Boolean updated = (Boolean) result;
      if (!isCancelled() && updated && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView
                .getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final Object doInBackground(Object[] params) {
      // With a player service, this pass also syncs play states; without one, it only checks that
      // files are present.
      boolean updated = false;  //  true if any item is updated, otherwise false
      if (activity.playlist != null && activity.audioCacheService != null) {
        boolean externalAvailable = FileUtils.isExternalStorageAvailable();
        boolean externalWritable = FileUtils.isExternalStorageWritable();
        if (activity.audioService != null) {
          // Whether the service plays this same list. When it does not, every PLAYING or STREAMING
          // entry below becomes STOPPED, and no entry is given a play state.
          boolean isMyPlaylistPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
          AudioItem playingItem = isMyPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();

          // isCancelled is checked for each item, so a cancel from onStop ends the loop between
          // items.
          for (int i = 0; i < count && !isCancelled(); ++i) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String url = item.uri;
              boolean isPlaying = item.matches(playingItem);
              // download status
              if (activity.audioCacheService.hasItem(url)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                // A pinned entry whose file is missing, or whose storage is unavailable, gets
                // setItemFlag false. An unpinned DOWNLOADED entry gets setItemFlag true if its
                // file exists and status NONE if not; either way it counts as an update. Example:
                // a DOWNLOADED entry whose file was deleted becomes NONE, and updated turns true.
                if (cacheItem.pinned) {
                  boolean exists = externalAvailable && activity.cacheFileExists(cacheItem.fileName);
                  if (!exists) {
                    activity.audioCacheService.setItemFlag(url, false);
                    updated = true;
                  }
                } else {
                  if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                    boolean exists = externalAvailable && activity.cacheFileExists(cacheItem.fileName);
                    if (exists) {
                      activity.audioCacheService.setItemFlag(url, true);
                    } else {
                      activity.audioCacheService.setItemStatus(url, CacheItem.Status.NONE);
                    }
                    updated = true;
                  }
                }

                // QUEUED entries start downloading here when storage is writable and the item is
                // supported and not a live stream. PLAYING or STREAMING entries for items not now
                // playing become STOPPED.
                CacheItem.Status status = cacheItem.status;
                if ((externalWritable) && (status == CacheItem.Status.QUEUED)) {
                  if (item.isSupported() && !item.source.isLiveStream()) {
                    activity.audioCacheService.downloadFile(item.uri);
                  }
                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!isMyPlaylistPlaying || !isPlaying)) {
                  activity.audioCacheService.setItemStatus(url, CacheItem.Status.STOPPED);
                  updated = true;
                }
              }

              // The item now playing from this list gets STREAMING or PLAYING according to the
              // service's mode, or PAUSED. A stopped service leaves that entry untouched.
              if (isMyPlaylistPlaying && isPlaying) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setItemStatus(url, CacheItem.Status.STREAMING);
                  } else {
                    activity.audioCacheService.setItemStatus(url, CacheItem.Status.PLAYING);
                  }
                  updated = true;
                } else {
                  if (activity.audioService.isPaused()) {
                    activity.audioCacheService.setItemStatus(url, CacheItem.Status.PAUSED);
                    updated = true;
                  }
                }
              }
            }
          }
        } else {
          // The same file checks as the first branch, with no play-state changes because there is
          // no service to ask.
          int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); ++i) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String url = item.uri;
              if (activity.audioCacheService.hasItem(url)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                if (cacheItem.pinned) {
                  boolean exists = externalAvailable && activity.cacheFileExists(cacheItem.fileName);
                  if (!exists) {
                    activity.audioCacheService.setItemFlag(url, false);
                    updated = true;
                  }
                } else {
                  if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                    boolean exists = externalAvailable && activity.cacheFileExists(cacheItem.fileName);
                    if (exists) {
                      activity.audioCacheService.setItemFlag(url, true);
                    } else {
                      activity.audioCacheService.setItemStatus(url, CacheItem.Status.NONE);
                    }
                    updated = true;
                  }
                }

              }
            }
          }
        }
      }

      return updated;
    }
  }

  /**
   * Returns false for a null or empty name, or when the cache service is not bound. The file lies
   * in the cache service's directory.
   */
  private boolean cacheFileExists(String fileName) {
    // Called from CacheSyncTask's worker thread, so the disk check stays off the UI thread.
    return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(audioCacheService.getDirectory(), fileName).exists();
  }

  /**
   * Picks the icon for each mode and tints it with SRC_IN. OFF gets the plain repeat icon in the
   * inactive colour, ONE_TRACK the repeat-one icon in the active colour, and ALL_TRACKS the plain
   * icon in the active colour. The default arm applies its own tint and returns before the shared
   * tint step.
   */
  private void updateRepeatIndicator(RepeatMode repeatMode) {
    ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      int color;
      switch (repeatMode) {
        case OFF:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = inactiveColor;
          break;
        case ONE_TRACK:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = activeColor;
          break;
        case ALL_TRACKS:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
          color = activeColor;
          break;
        default:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies a repeat mode everywhere it is kept: the service, this playlist, the indicator, and
   * the REPEAT_MODE preference as the enum name that loadRepeatMode parses back. commit writes
   * synchronously on the UI thread. A null or empty message, as the options menu passes, shows no
   * toast.
   */
  private void setRepeatMode(RepeatMode repeatMode, String message) {
    // set repeat mode to service
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }

    // set repeat mode to playlist
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    // update indicator
    updateRepeatIndicator(repeatMode);

    // save new repeat mode
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  private void updateShuffleIndicator(ShuffleMode shuffleMode) {
    ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      int color;
      switch (shuffleMode) {
        case SEQUENTIAL:
          shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = inactiveColor;
          break;
        case SHUFFLE:
          color = activeColor;
          break;
        default:
          shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Does for shuffle what setRepeatMode does for repeat, saving under PLAYLIST_MODE. Turning
   * SHUFFLE on reshuffles our list; turning it off only sets the mode field and calls no method on
   * the list.
   */
  private void setShuffleMode(ShuffleMode shuffleMode, String message) {
    // set shuffle mode to playlist
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    // the service's copy of the playlist needs the shuffle mode too
    Playlist serviceList = (audioService != null) ? audioService
            .getPlaylist() : null;
    if (serviceList != null) {
      serviceList.shuffleMode = shuffleMode;
      if (shuffleMode == ShuffleMode.SHUFFLE) {
        // The service's list is also shuffled unless hasSameTracks reports that it holds the same
        // tracks as ours, which was just shuffled.
        boolean shuffleServiceList = true;
        if (playlist != null) {
          if (serviceList.hasSameTracks(playlist)) {
            shuffleServiceList = false;
          }
        }
        if (shuffleServiceList) {
          serviceList.shuffle();
        }
      }
    }

    // update indicator
    updateShuffleIndicator(shuffleMode);

    // save new shuffle mode
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Reads the stored modes, so the indicators follow the preferences rather than either list.
   */
  private void updateModeIndicators() {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      // The toast is created once with empty text and then reused.
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
   */
  @Override
  public final void onItemClick(int position) {
    if (position < 0) {
      return;
    }

    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * The menu item id carries the row position, which onContextItemSelected reads back with
   * getItemId. Nothing is added for a position outside the playlist. A null item still gets the
   * other entries under a generic title, and the ringtone entry also needs telephony.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(CONTEXT_MENU_TRACK_INFO, position, 0,
                R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneEnabled && hasTelephony()) {
        menu.add(CONTEXT_MENU_RINGTONE, position, 0,
                R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(CONTEXT_MENU_NOTIFICATION, position, 0,
                R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(CONTEXT_MENU_ALARM, position, 0,
                R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(CONTEXT_MENU_SHARE, position, 0,
                R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Makes trackIndex current in our playlist, hands the list to the service and sends it a play
   * intent carrying the index. It returns early when the adapter has no item at that index or no
   * service is bound, after the current index has already moved. If the service is not yet bound,
   * it binds, and onServiceConnected refreshes the UI instead of the call below.
   */
  private void playTrack(int trackIndex) {
    // set current track to playlist
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = (adapter != null) ? (AudioItem) adapter
            .getItem(trackIndex) : null;
    if (item == null) {
      return;
    }
    if (audioService == null) {
      return;
    }

    // Every hand-over of a list to the service resets trackIndex and turns repeating off.
    audioService.setPlaylist(playlist);
    audioService.failedInARow = 0;
    audioService.setAutoPlay(false);

    Intent intent = new Intent(audioService.getPlayAction(), null,
            Audio618067.this, audioService.getClass());
    intent.putExtra("com.mivorio.dev920356.app1063314.extra.TRACK_INDEX", trackIndex);

    // startService delivers the play request even before the binding below completes.
    startService(intent);
    // force title to be re-evaluated later
    trackTitleView = null;

    if (!serviceBound) {
      serviceBindPending = true;
      bindService(intent, playerConnection,
              Context.BIND_AUTO_CREATE);
    } else {
      updatePlayerUi();
    }
  }

  /**
   * Named preference file for the shuffle and repeat modes, separate from the activity's own
   * getPreferences file that stores the list position.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.mivorio.dev920356.app1063314.AudioActivity",
            MODE_PRIVATE);
  }

  /**
   * loadRepeatMode returns a value whenever preferences exist, defaulting to OFF, so the playlist
   * and service fallbacks apply only if getSharedPreferences returns null. Example: with nothing
   * stored, OFF is returned even when the playlist holds another mode.
   */
  private RepeatMode getRepeatMode() {
    RepeatMode repeatMode = loadRepeatMode();
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      } else {
        repeatMode = RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  /**
   * Same lookup order as getRepeatMode, with SEQUENTIAL as the stored default.
   */
  private ShuffleMode getShuffleMode() {
    ShuffleMode shuffleMode = loadShuffleMode();
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  /**
   * A stored name that is not a constant of the enum makes valueOf throw IllegalArgumentException;
   * loadRepeatMode behaves the same way.
   */
  private ShuffleMode loadShuffleMode() {
    SharedPreferences prefs = getPrefs();
    if (prefs == null) {
      return null;
    }
    return ShuffleMode.valueOf(prefs.getString(
            "PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
  }

  private RepeatMode loadRepeatMode() {
    SharedPreferences prefs = getPrefs();
    if (prefs == null) {
      return null;
    }
    return RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
            RepeatMode.OFF.name()));
  }

  /**
   * Scrolls to the index saved by saveListPosition, or 0 when none is saved; refreshAdapter calls
   * it after each adapter update.
   */
  private void restoreListPosition() {
    // restore last list position
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);

      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  /**
   * Stores the first fully visible row, or 0 when the call returns -1 because no row is fully
   * visible. It also stores the playlist's playback state and current index.
   */
  private void saveListPosition() {
    // save list's current position
    LinearLayoutManager layoutManager = this.layoutManager;
    if (layoutManager != null) {
      int listIndex = layoutManager
              .findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1) {
        listIndex = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState
                    .name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }

          editor.commit();
        }
      }
    }
  }

  private void resetSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  /**
   * True when the service holds a list that matches ours, whatever its playback state. The
   * receivers, seeking and the pause button depend on it.
   */
  private boolean isPlaylistPlaying() {
    return ((audioService != null) && (playlist != null) && (playlist
            .matches(audioService.getPlaylist())));
  }

  /**
   * Updates the controls from player broadcasts and ignores them all while the service plays
   * another list. STATE_CHANGED maps the state to buttons, blinking and a seek reset, then redraws
   * rows. POSITION_CHANGED moves the seek bar, and NOW_PLAYING_TEXT_CHANGED and ERROR change the
   * title.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (!isPlaylistPlaying()) {
        return;
      }

      if ("com.mivorio.dev920356.app1063314.broadcast.STATE_CHANGED"
              .equals(action)) {
        String stateString = intent
                .getStringExtra("com.mivorio.dev920356.app1063314.extra.STATE");
        intent.getIntExtra("com.mivorio.dev920356.app1063314.extra.PLAYER_TYPE", 0);

        // The STATE extra holds an AudioService.PlaybackState name.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
        switch (state) {
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;

          case Stopped:
            resetSeekBar();
            updatePlayPauseButtons(false);
            stopBlinking();
            // A stopped player blanks the title unless it already shows no_track, which is kept.
            if ((statusText != null) && (!statusText
                    .equals(getString(R.string.no_track)))) {
              setTrackTitle("");
            }
            break;

          case Playing:
            updatePlayerUi();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;

          case Paused:
            updatePlayPauseButtons(false);
            startBlinking();
            break;

          default:
            break;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {

        if ("com.mivorio.dev920356.app1063314.broadcast.POSITION_CHANGED".equals(action)) {
          if (seekBar != null) {
            int seekPosition = intent.getIntExtra(
                    "com.mivorio.dev920356.app1063314.extra.SEEK_POSITION", 0);
            seekBar.setProgress(seekPosition);
            setCurrentTimeText(TimeFormat.format(seekPosition));
          }
        } else {
          if ("com.mivorio.dev920356.app1063314.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String text = intent
                    .getStringExtra("com.mivorio.dev920356.app1063314.extra.NOW_PLAYING_TEXT");
            // Empty text becomes no_track. While the player is stopped, a title other than
            // no_track turns incoming text blank. Example: stopped with title "" and incoming
            // "Song" stays ""; stopped with no_track shown, "Song" appears.
            if ((text != null) && (text.length() != 0)) {
              // don't change status text if in stopped
              // mode and not displaying "No Track"
              if ((audioService != null) && audioService.getPlaybackState() ==
                      AudioService.PlaybackState.Stopped) {
                if ((statusText != null) && (!statusText
                        .equals(getString(R.string.no_track)))) {
                  text = "";
                }
              }
            } else {
              text = getString(R.string.no_track);
            }
            setTrackTitle(text);
          } else {

            // TRACK_CHANGED passes the filter but changes nothing here; an ERROR with a message
            // replaces the title.
            if (!"com.mivorio.dev920356.app1063314.broadcast.TRACK_CHANGED".equals(action)) {
              if ("com.mivorio.dev920356.app1063314.broadcast.ERROR".equals(action)) {
                String errorMessage = intent
                        .getStringExtra("com.mivorio.dev920356.app1063314.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                  setTrackTitle(errorMessage);
                }
              }
            }
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Looks the view up once and caches it; if the view is missing, the call does nothing.
   */
  private void setCurrentTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  private void setTotalTimeText(String text) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  /**
   * Before Build.VERSION_CODES.M, writing system settings needs no runtime grant, so the method
   * returns true.
   */
  private boolean canWriteSettings() {
    boolean canWrite = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWrite = Settings.System.canWrite(this);
    }
    return canWrite;
  }

  /**
   * A missing TelephonyManager counts as telephony present; otherwise the phone type must be
   * something other than PHONE_TYPE_NONE.
   */
  private boolean hasTelephony() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Both buttons share clickListener, which tells them apart by its which argument; a cancel goes
   * to cancelListener.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                 DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener).create().show();
  }

  /**
   * First step on a device without write-settings access. It stores the request and asks the user;
   * on OK it opens the system write-settings screen for this package with request code 50.
   * onActivityResult then moves on to the storage step, while declining or cancelling clears the
   * pending request.
   */
  private void requestWriteSettingsThenSet(
          final int requestType, final int trackIndex) {
    pendingPermissionRequest = requestType;
    pendingTrackIndex = trackIndex;

    String message = getString(R.string.write_settings_permission_request);
    showConfirmDialog(message,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface,
                                  int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(
                            Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri
                            .parse("package:com.mivorio.dev920356.app1063314"));
                    startActivityForResult(intent, 50);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
              }
            });
  }

  /**
   * Second step. It stores the request; if storage access is missing, it shows the rationale
   * dialog or asks directly, using requestType as the request code so onRequestPermissionsResult
   * can finish the job. If the grant is already held, it sets the sound at once and clears the
   * pending values. Request types other than the three sound groups do nothing.
   */
  private void requestStoragePermissionThenSet(
          final int requestType, final int trackIndex) {
    pendingPermissionRequest = requestType;
    pendingTrackIndex = trackIndex;

    if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(
              this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        String message = getString(R.string.file_save_permission_request);
        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialogInterface,
                                      int which) {
                    switch (which) {
                      case DialogInterface.BUTTON_POSITIVE:
                        ActivityCompat.requestPermissions(Audio618067.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                pendingPermissionRequest);
                        break;
                      case DialogInterface.BUTTON_NEGATIVE:
                      default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                  }
                },
                new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                  }
                });
        return;
      }
      // With no rationale to show, the system permission dialog is requested directly.
      ActivityCompat.requestPermissions(this,
              new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
              requestType);
      return;
    }
    switch (requestType) {
      case CONTEXT_MENU_RINGTONE:
        setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case CONTEXT_MENU_NOTIFICATION:
        setAsRingtoneOrSound(trackIndex,
                RingtoneManager.TYPE_NOTIFICATION);
        break;
      case CONTEXT_MENU_ALARM:
        setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
    }
    // Reached only when the grant is held; the pending values are cleared once the sound has been
    // handed off.
    pendingPermissionRequest = -1;
    pendingTrackIndex = -1;
  }

  /**
   * True for a non-null URL that differs from lastBadHtml; a null URL gives false. When it is
   * false, onPrepareDialog skips the live-stream fetch and shows the info straight away.
   */
  private boolean hasNewBadHtml(String url) {
    return url != null && !url.equals(lastBadHtml);
  }

  /**
   * Asks the playlist manager service to load the saved list. PlaylistManagerReceiver handles the
   * resulting PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter starts an
   * expansion.
   */
  private void loadPlaylistFile(long maxAgeMillis) {
    Intent intent = new Intent(
            "com.mivorio.dev920356.app1063314.Audio618067.PlaylistManager.action.LOAD", null,
            this, Audio618067_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev920356.app1063314.PlaylistManager.extra.FILENAME",
            "Audio618067_playlist.json");
    // Maximum age of the saved file in milliseconds. onCreate and onRestart pass DAY_IN_MILLIS, which
    // is 24 hours.
    intent.putExtra("com.mivorio.dev920356.app1063314.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * The list travels through the manager's static current-playlist slot, which is set just before
   * the service starts. A PLAYLIST_SAVED broadcast is received but needs no action here.
   */
  private void savePlaylistFile() {
    Intent intent = new Intent(
            "com.mivorio.dev920356.app1063314.Audio618067.PlaylistManager.action.SAVE", null,
            this, Audio618067_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev920356.app1063314.PlaylistManager.extra.FILENAME",
            "Audio618067_playlist.json");
    Audio618067_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  // hands a newly loaded playlist to the service, keeping the service's current track if possible
  private void mergeServicePlaylist(Playlist newList) {
    // When the service has no list, the new one is handed over directly. If the service's list is
    // neither sameAs ours nor a match for the new one, the method returns without handing anything
    // over. Otherwise, a service index that still names its current track is reused, or the
    // current item is looked up in the new list by object and then by URI. Example: with service
    // index -1 and the current item found at 6, the new list's index becomes 6. The service's
    // playback state is copied before the hand-over.
    if (audioService != null && newList != null) {
      Playlist serviceList = audioService.getPlaylist();
      if (serviceList != null) {
        Playlist.ensureInit();
        if (!serviceList.sameAs(playlist)) {
          if (!serviceList.matches(newList)) {
            return;
          }
          int index = serviceList.getCurrentIndex();
          if (index == -1 || !AudioItem.isSameTrack(serviceList.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = newList.indexOf(currentItem);
              if (index == -1) {
                index = newList.indexOf(currentItem.uri);
              }
            } else {
              index = -1;
            }
          }
          if (newList.isValidIndex(index)) {
            newList.setCurrentIndex(index);
          }
        }
        newList.playbackState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newList);
      audioService.failedInARow = 0;
    }
  }

  /**
   * Handles the manager's results. A loaded or expanded list replaces ours, takes the stored
   * modes, is merged into the service and shown. NOT_LOADED starts an expansion, and an ERROR
   * whose status is ERROR_EXPANDING removes the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev920356.app1063314.Audio618067.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // adoptPlaylist is decided before the playlist is replaced, by comparing the service's
        // list with the old one. It is false without a service, so the setPlaylist call below
        // always has one. A service holding no list adopts.
        boolean adoptPlaylist = true;
        if (audioService == null
                || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
          adoptPlaylist = false;
        }
        RepeatMode repeatMode = getRepeatMode();
        ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio618067_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          mergeServicePlaylist(playlist);
          refreshAdapter();
          updateModeIndicators();
          // A freshly loaded list is saved back at once. The expanded branch skips this step
          // because the expansion intent asks the manager to save after expanding.
          savePlaylistFile();
          if (adoptPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.failedInARow = 0;
          }
          updatePlayerUi();
          if ((audioService != null) && isPlaylistPlaying()
                  && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            startBlinking();
          }
        }

      }

      else {

        if ("com.mivorio.dev920356.app1063314.Audio618067.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
          expandPlaylist();
        }

        else {

          if ("com.mivorio.dev920356.app1063314.Audio618067.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean adoptPlaylist = true;
            if (audioService == null
                    || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
              adoptPlaylist = false;
            }
            RepeatMode repeatMode = getRepeatMode();
            ShuffleMode shuffleMode = getShuffleMode();
            Playlist loadedPlaylist = Audio618067_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
              playlist = loadedPlaylist;
              playlist.repeatMode = repeatMode;
              playlist.shuffleMode = shuffleMode;
              mergeServicePlaylist(playlist);
              refreshAdapter();
              updateModeIndicators();
              if (adoptPlaylist) {
                audioService.setPlaylist(playlist);
                audioService.failedInARow = 0;
              }
            }
            // Expansion has ended whether or not a list came back, so the spinner is removed.
            hideRefreshItem();
          }

          else {

            if (!"com.mivorio.dev920356.app1063314.Audio618067.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
              if ("com.mivorio.dev920356.app1063314.Audio618067.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent
                        .getStringExtra("com.mivorio.dev920356.app1063314.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                  LoadStatus loadStatus = LoadStatus.valueOf(statusString);
                  switch (loadStatus) {
                    case ERROR_EXPANDING:
                      hideRefreshItem();
                      break;
                    default:
                      break;
                  }
                }
              }
            }
          }
        }
      }
    }
  }

  /**
   * Creates the adapter on first use or gives the existing one the current list, then restores the
   * scroll position and serves autoplay. An explicit autoPlayTrack wins over autoPlayPending, and
   * either starts only if the service is stopped, or paused on another list. Without a playlist or
   * a bound service, the flags are left for onServiceConnected.
   */
  private void refreshAdapter() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(
              this,
              this,
              this,
              playlist,
              R.layout.audio_list_row_audio618067));
    } else {
      PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (playlistAdapter != null) {
        playlistAdapter.setPlaylist(playlist);
      }
    }
    restoreListPosition();

    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean sameList = playlist.matches(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else {
        // autoPlayPending is already false here, so the early return skips nothing it would clear.
        if (!autoPlayPending) {
          return;
        }
        boolean sameList = playlist.matches(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
          playTrack(0);
        }
      }
      autoPlayPending = false;
    }
  }

  /**
   * Starts an expansion of the resource-defined tracks. An expander with the key, the stored modes
   * and this class name as owner builds the list placed in the manager's static slot. The intent
   * names the four resource arrays and asks for a save afterwards. The refresh spinner runs until
   * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
   */
  private void expandPlaylist() {
    Intent intent = new Intent(
            "com.mivorio.dev920356.app1063314.Audio618067.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio618067_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
            this);
    expander.key = "Audio618067/playlist_1063314_920356_618067";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerName = getClass().getName();
    Audio618067_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.mivorio.dev920356.app1063314.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio618067_track_files);
    intent.putExtra("com.mivorio.dev920356.app1063314.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio618067_track_titles);
    intent.putExtra("com.mivorio.dev920356.app1063314.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio618067_track_descriptions);
    intent.putExtra("com.mivorio.dev920356.app1063314.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio618067_track_types);
    intent.putExtra("com.mivorio.dev920356.app1063314.PlaylistManager.extra.FILENAME",
            "Audio618067_playlist.json");
    intent.putExtra("com.mivorio.dev920356.app1063314.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshItem();
  }

  /**
   * Checks, in order, that external storage is mounted, a playlist exists, the index is valid and
   * the item is not a live stream, plus telephony for a ringtone. The first failing check shows a
   * toast. When every check passes, SetRingtoneService gets the item, the playlist folder and the
   * RingtoneManager type.
   */
  private void setAsRingtoneOrSound(int trackIndex, int typeId) {
    if (isExternalStorageMounted()) {
      AudioItem item = null;
      if (playlist != null) {
        if (playlist.isValidIndex(trackIndex)) {
          item = playlist.getItem(trackIndex);
        }
        if (item != null) {
          if (item.source.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(typeId)),
                    Toast.LENGTH_LONG).show();
          } else {
            if ((hasTelephony()) || (typeId != RingtoneManager.TYPE_RINGTONE)) {
              Intent intent = new Intent(this,
                      SetRingtoneService.class);
              intent.putExtra("com.mivorio.dev920356.app1063314.SetRingtoneService.AUDIO_ITEM", item);
              intent.putExtra("com.mivorio.dev920356.app1063314.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("com.mivorio.dev920356.app1063314.SetRingtoneService.RINGTONE_TYPE", typeId);
              startService(intent);
            } else {
              Toast.makeText(this,
                      R.string.unable_to_set_ringtone_on_wifi,
                      Toast.LENGTH_LONG).show();
            }
          }
        } else {
          Toast.makeText(this,
                  R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                .show();
      }

    } else {
      Toast.makeText(this,
              getString(R.string.unable_to_set_no_external_storage,
                      getRingtoneTypeName(typeId)),
              Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Maps the three RingtoneManager types to display names for toasts; any other type throws
   * IllegalArgumentException.
   */
  private String getRingtoneTypeName(int typeId) {
    int txtId = 0;
    switch (typeId) {
      case RingtoneManager.TYPE_ALARM:
        txtId = R.string.alarm_sound;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        txtId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_RINGTONE:
        txtId = R.string.ringtone;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + typeId);
    }
    return getString(txtId);
  }

  /**
   * Registered in onStart for the service's success and error actions; both are received without
   * further action.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev920356.app1063314.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else {
        if ("com.mivorio.dev920356.app1063314.SetRingtoneService.ERROR".equals(action)) {
        }
      }
    }
  }

  /**
   * statusText changes even when the view cannot be found, so later comparisons use the intended
   * title.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  /**
   * The spinner is shown as the refresh item's action view. Before the menu exists, the request is
   * remembered in startProgressWhenReady for onCreateOptionsMenu to replay.
   */
  private void showRefreshItem() {
    if (refreshAction != null) {
      MenuItemCompat.setActionView(refreshAction, new ProgressBar(this));
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  /**
   * Clears both the spinner and the deferred request.
   */
  private void hideRefreshItem() {
    if (refreshAction != null) {
      MenuItemCompat.setActionView(refreshAction, (View) null);
    }
    startProgressWhenReady = false;
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio618067_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return parentNavigator.isReachable(this, "material");
  }

  /**
   * Request code 50 comes back from the write-settings screen. canWriteSettings is checked again
   * instead of resultCode, and the storage step runs only when both pending values are still set.
   * Without the grant, the request is dropped.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
          requestStoragePermissionThenSet(pendingPermissionRequest, pendingTrackIndex);
        }
      } else {
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
      }
    }
    // The superclass still receives every result, including code 50.
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Transport buttons. Play hands our list to the service and starts it at the list's current
   * index, or 0 without a list. Pause and stop go to the service whatever list it plays. Previous
   * and next go to the service while it plays our list; otherwise they only move our list's
   * current index. Shuffle toggles, and repeat cycles through its modes, each with a toast.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.failedInARow = 0;
          Intent intent = new Intent(
                  audioService.getPlayAction(), null, this,
                  audioService.getClass());
          intent.putExtra("com.mivorio.dev920356.app1063314.extra.TRACK_INDEX",
                  (playlist != null) ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev920356.app1063314.extra.PLAYER_TYPE", 0);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          Intent intent = new Intent(
                  audioService.getPauseAction(), null, this,
                  audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(
                  audioService.getStopAction(), null, this,
                  audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.prev) {
        if (isPlaylistPlaying()) {
          Intent intent = new Intent(
                  audioService.getPrevAction(), null,
                  this, audioService.getClass());
          startService(intent);
          return;
        }
        if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist,
                  Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        if (isPlaylistPlaying()) {
          Intent intent = new Intent(
                  audioService.getNextAction(), null,
                  this, audioService.getClass());
          startService(intent);
          return;
        }
        if (playlist != null) {
          playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist,
                  Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        // Any mode other than SEQUENTIAL counts as on, so this click turns it off.
        if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
          setShuffleMode(ShuffleMode.SHUFFLE,
                  getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(ShuffleMode.SEQUENTIAL,
                  getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        // Cycle: OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
        final RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
          case OFF:
            setRepeatMode(RepeatMode.ONE_TRACK,
                    getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            return;
          case ALL_TRACKS:
            setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          default:
            break;
        }
      }
    }
  }

  /**
   * Item ids carry the row position set in onCreateItemContextMenu; a -1 id or an unknown group
   * goes to the superclass. Handled groups return true even when a check inside skips the action.
   */
  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    int itemId = menuItem.getItemId();
    if (itemId != -1) {
      switch (menuItem.getGroupId()) {
        case CONTEXT_MENU_TRACK_INFO:
          if (playlist != null) {
            AudioItem item = playlist.getItem(itemId);
            if (item != null) {
              pendingTrackInfoItem = item;
              showDialog(MODAL_DIALOG_GETTING_TRACK_INFO);
            }
          }
          break;
        // Ringtone, notification and alarm share one path. With write-settings access the storage
        // step runs next; otherwise the write-settings request comes first, and onActivityResult
        // resumes the chain.
        case CONTEXT_MENU_RINGTONE:
          if (ringtoneEnabled) {
            if (canWriteSettings()) {
              requestStoragePermissionThenSet(CONTEXT_MENU_RINGTONE,
                      itemId);
            } else {
              requestWriteSettingsThenSet(CONTEXT_MENU_RINGTONE,
                      itemId);
            }
          }
          break;
        case CONTEXT_MENU_NOTIFICATION:
          if (notificationEnabled) {
            if (canWriteSettings()) {
              requestStoragePermissionThenSet(CONTEXT_MENU_NOTIFICATION,
                      itemId);
            } else {
              requestWriteSettingsThenSet(CONTEXT_MENU_NOTIFICATION,
                      itemId);
            }
          }
          break;
        case CONTEXT_MENU_ALARM:
          if (alarmEnabled) {
            if (canWriteSettings()) {
              requestStoragePermissionThenSet(CONTEXT_MENU_ALARM,
                      itemId);
            } else {
              requestWriteSettingsThenSet(CONTEXT_MENU_ALARM,
                      itemId);
            }
          }
          break;
        case CONTEXT_MENU_SHARE:
          if (shareEnabled) {
            // send share intent
            Intent intent = null;
            int showErrorId = 0;
            if (playlist != null) {
              AudioItem item = playlist.getItem(itemId);
              if (item != null) {
                String shareText = buildShareText(item);
                // A blank share text falls back to the listening_to string with the app label.
                if (shareText.length() == 0) {
                  shareText = getString(R.string.listening_to,
                          AppInfo.getLabel(this,
                                  appNameResId));
                }
                intent = new Intent(
                        Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
              } else {
                showErrorId = R.string.error_could_not_get_selected_item;
              }
            } else {
              showErrorId = R.string.error_no_playlist;
            }
            if (intent != null) {
              startActivity(intent);
            } else {
              Toast.makeText(this, showErrorId, Toast.LENGTH_LONG)
                      .show();
            }
          }
          break;
        case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
          if (playlist != null) {
            AudioItem item = playlist.getItem(itemId);
            // Live streams and unsupported items are skipped.
            if (item != null && item.isSupported() && !item.source.isLiveStream()) {
              // download and start playing
              int requestCode = PendingIntentIds.next();
              Playlist curPlaylist = playlist;
              String title = item.title;

              Intent intent = new Intent(
                      "com.mivorio.dev920356.app1063314.audio.action.PLAY", null,
                      this, AudioService.class);
              intent.putExtra(
                      "com.mivorio.dev920356.app1063314.extra.TRACK_INDEX",
                      itemId);
              intent.putExtra("com.mivorio.dev920356.app1063314.extra.PLAYER_TYPE", 0);
              if (curPlaylist != null) {
                intent.putExtra("com.mivorio.dev920356.app1063314.extra.PLAYLIST_ID", curPlaylist.id);
              }
              intent.putExtra("com.mivorio.dev920356.app1063314.extra.PLAYLIST_MANAGER_PREFIX",
                      Audio618067_PlaylistManager.getActionPrefix());
              if (title != null && !title.isEmpty()) {
                intent.putExtra("com.mivorio.dev920356.app1063314.extra.TITLE", title);
              }
              Intent loadIntent = Audio618067_PlaylistManager.buildLoadIntent(this, "Audio618067_playlist.json");

              intent.putExtra("com.mivorio.dev920356.app1063314.extra.PLAYLIST_LOAD_INTENT",
                      PendingIntent.getService(this,
                              PendingIntentIds.next(), loadIntent, 0));
              PendingIntent autoplayIntent = PendingIntent.getService(
                      this, requestCode, intent, 0);
              if (autoplayIntent != null) {
                // Goes through the binder when connected; otherwise a DOWNLOAD intent carries the
                // same URI and autoplay intent.
                if (audioCacheService != null) {
                  audioCacheService.downloadWithOptions(item.uri, false, true, autoplayIntent);
                } else {
                  Intent cacheIntent = new Intent(
                          "com.mivorio.dev920356.app1063314.AudioCache.action.DOWNLOAD", null,
                          getApplicationContext(), AudioCacheService.class);
                  cacheIntent.putExtra("com.mivorio.dev920356.app1063314.extra.FROM_URI", item.uri);
                  cacheIntent.putExtra("com.mivorio.dev920356.app1063314.extra.AUTOPLAY", true);
                  cacheIntent.putExtra("com.mivorio.dev920356.app1063314.extra.AUTOPLAY_INTENT", autoplayIntent);
                  startService(cacheIntent);
                }
                getEventName();
                getActivityTitleForAnalytics();
              } else {
                Toast.makeText(Audio618067.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
          }
          break;
        case CONTEXT_MENU_DOWNLOAD:
          if (playlist != null) {
            AudioItem item = playlist.getItem(itemId);
            if (item != null && item.isSupported() && !item.source.isLiveStream()) {
              // Without a bound cache service, a DOWNLOAD intent with autoplay off starts it
              // instead.
              if (audioCacheService == null) {
                Intent cacheIntent = new Intent(
                        "com.mivorio.dev920356.app1063314.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.mivorio.dev920356.app1063314.extra.FROM_URI", item.uri);
                cacheIntent.putExtra("com.mivorio.dev920356.app1063314.extra.AUTOPLAY", false);
                startService(cacheIntent);
              } else {
                audioCacheService.downloadFile(item.uri);
              }
            }
          }
          break;
        case CONTEXT_MENU_CANCEL_DOWNLOAD:
          // Cancelling needs the bound cache service; without it, nothing happens.
          if (playlist != null && audioCacheService != null) {
            AudioItem item = playlist.getItem(itemId);
            if (item != null) {
              audioCacheService.cancelDownload(item.uri);
            }
          }
          break;
        case CONTEXT_MENU_PLAY:
        case CONTEXT_MENU_PLAY_2:
          playTrack(itemId);
          getEventName();
          getActivityTitleForAnalytics();
          break;
        case CONTEXT_MENU_PAUSE:
          if (audioService != null && playlist != null) {
            // Pause, and stop below, act only when the row is the current track of our list in the
            // service.
            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
              audioService.failedInARow = 0;
              audioService.setAutoPlay(false);

              Intent intent = new Intent(
                      audioService.getPauseAction(), null,
                      this, audioService.getClass());
              startService(intent);
            }
          }
          break;
        case CONTEXT_MENU_STOP:
          if (audioService != null && playlist != null) {
            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
              audioService.failedInARow = 0;
              audioService.setAutoPlay(false);

              Intent intent = new Intent(
                      audioService.getStopAction(), null,
                      this, audioService.getClass());
              startService(intent);
            }
          }
          break;
        case CONTEXT_MENU_RESET:
          if (audioService != null && playlist != null) {
            boolean positionReset = false;
            // The current track is also sought to 0 in the player. Whenever the cache service is
            // bound, the row's saved progress goes back to 0, and rows are redrawn once something
            // was reset.
            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
              audioService.failedInARow = 0;
              audioService.setAutoPlay(false);
              audioService.seekTo(0); // reset to start
              if (audioCacheService != null) {
                audioCacheService.setItemProgress(
                        playlist.getItemUri(itemId), 0);
              }
              positionReset = true;
            } else {
              if (audioCacheService != null) {
                audioCacheService.setItemProgress(
                        playlist.getItemUri(itemId), 0);
                positionReset = true;
              }
            }

            if (positionReset) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        case CONTEXT_MENU_REMOVE:
          if (playlist != null) {
            AudioItem item = playlist.getItem(itemId);
            if (item != null) {
              // Deletion goes through the binder when bound; otherwise a DELETE intent starts the
              // cache service.
              if (audioCacheService != null) {
                audioCacheService.deleteCachedFile(item.uri);
              } else {
                Intent cacheIntent = new Intent(
                        "com.mivorio.dev920356.app1063314.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.mivorio.dev920356.app1063314.extra.FROM_URI", item.uri);
                startService(cacheIntent);
              }
            }
          }
          break;

        default:
          return super.onContextItemSelected(menuItem);
      }
      return true;
    }

    // Normal activity menu item
    return super.onContextItemSelected(menuItem);
  }

  /**
   * Builds the screen: inflates the music controls from their stub, wires the buttons and the
   * list, restores saved state and reads the autoplay request. The playlist then comes from the
   * manager or straight from resource arrays. Services are bound later in onStart, so nothing here
   * waits for a connection.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio618067_activity_title);

    // initialize and customize music player UI
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // NO_ID leaves the inflated root with the id from its own layout instead of giving it a new
      // one.
      stub.setInflatedId(ViewStub.NO_ID);
      View inflatedView = stub.inflate();
      if (inflatedView == null) {
        stub.setVisibility(View.GONE);
      }
    }
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      shuffleIndicator.setOnClickListener(this);
    }
    ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      repeatIndicator.setOnClickListener(this);
    }

    // initialize list
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (appNameResId == -1) {
      appNameResId = AppInfo.getLabelResId(this);
    }

    // true if track info was showing or being fetched
    boolean trackInfoPending;
    if (savedInstanceState != null) {
      // restore previous instance's data

      trackInfoPending = savedInstanceState
              .getBoolean("ShowingTrackInfo");
      showingTrackInfo = trackInfoPending;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackInfoItem = (AudioItem) savedInstanceState
              .getParcelable("GettingTrackInfo");
      // A fetch that was under way also counts as pending, which makes the saved list file load
      // with a maximum age of 0.
      if (pendingTrackInfoItem != null) {
        trackInfoPending = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState
              .getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState
              .getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState
              .getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      startProgressWhenReady = savedInstanceState
              .getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState
              .getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState
              .getBoolean("PlaylistIsExpandable");
    } else {
      trackInfoPending = false;
    }

    Intent intent = getIntent();
    if (intent != null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    autoPlayPending = false;

    // When Audio618067_PlaylistManager.isLoading reports true, no new request is sent and
    // PlaylistManagerReceiver handles the outcome. On a fresh start, expandability is worked out
    // again so the refresh item appears.
    if (!Audio618067_PlaylistManager.isLoading(this)) {
      // expand current track list if necessary
      playlistExpandable = Playlist.isExpandable(this,
              R.array.Audio618067_track_types,
              R.array.Audio618067_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // The maximum age is a day normally and 0 while track info was showing or being fetched.
        loadPlaylistFile(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
      } else {
        // A list that needs no expansion is built synchronously from the four resource arrays with
        // the stored modes and shown at once.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
                this);
        expander.key = "Audio618067/playlist_1063314_920356_618067";
        Playlist.PlaylistExpander loadedExpander = expander.fromResources(this,
                R.array.Audio618067_track_files,
                R.array.Audio618067_track_titles,
                R.array.Audio618067_track_descriptions,
                R.array.Audio618067_track_types);
        loadedExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        loadedExpander.shuffleMode = getShuffleMode();
        loadedExpander.repeatMode = getRepeatMode();
        loadedExpander.ownerName = getClass().getName();
        playlist = loadedExpander.build();
        refreshAdapter();
      }
    } else {
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio618067_track_types,
                R.array.Audio618067_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Audio618067_PlaylistManager.isExpanding(this)) {
        showRefreshItem();
      }
    }

    // allow using this app's volume controls for itself
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // set up the content ad if exists
    LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdSettings.loadContentAd(this, contentAdLayout);

    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
            .getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // -1 means no text colour is known yet, so the toolbar theme supplies one.
    applyToolbarTheme(-1);
  }

  /**
   * Share stays as an action when enabled. The refresh item stays only when needRefreshAction is
   * set, and a spinner requested before the menu existed is shown now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();

    menuInflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareActionEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem
                  .setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (this.needRefreshAction) {
      refreshAction = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        showRefreshItem();
      }
    } else {
      refreshAction = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  /**
   * Creates the two dialogs on their first showDialog. The info dialog's OK and cancel clear
   * showingTrackInfo. Cancelling the progress dialog cancels the fetch and removes the dialog, so
   * the next showDialog builds it anew.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {

    case MODAL_DIALOG_TRACK_INFO:
      {
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(
                R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this)
                .setCancelable(true)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog,
                                          int which) {
                        showingTrackInfo = false;
                      }
                    })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                      @Override
                      public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                      }
                    })
                .create();
        break;
      }

    case MODAL_DIALOG_GETTING_TRACK_INFO:
      {
        ProgressDialog progDialog = new ProgressDialog(this);
        dialog = progDialog;
        progDialog.setMessage(getString(R.string.getting_track_info));
        progDialog.setIndeterminate(true);
        progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                    // With no task running, the cancel only dismisses the dialog, which is kept
                    // for reuse.
                    if (infoLoadTask != null) {
                      infoLoadTask.cancel(true);
                      infoLoadTask = null;
                      pendingTrackInfoItem = null;
                      removeDialog(MODAL_DIALOG_GETTING_TRACK_INFO);
                    }
                  }
                });
        break;
      }

    default:
      dialog = super.onCreateDialog(id);
      break;
    }
    return dialog;
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdSettings.loadContentAd(this, contentAdLayout);
  }

  /**
   * Cancels a running fetch and drops the references before the activity goes.
   */
  @Override
  public void onDestroy() {
    if (infoLoadTask != null) {
      infoLoadTask.cancel(true);
      infoLoadTask = null;
    }
    pendingTrackInfoItem = null;
    audioService = null;

    super.onDestroy();
  }

  /**
   * Options menu. Refresh saves the scroll position and expands again, and the repeat items need a
   * playlist. Share uses the service's now-playing text and link, else the current playlist item,
   * else the app label. The shuffle items return false after changing the mode, so the superclass
   * also sees them.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled;
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.refresh:
        saveListPosition();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(RepeatMode.ALL_TRACKS, null);
          handled = true;
        } else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(RepeatMode.OFF, null);
          handled = true;
        } else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(RepeatMode.ONE_TRACK, null);
          handled = true;
        } else {
          handled = false;
        }
        break;
      case R.id.share: {
        String shareText = "";
        if (audioService != null && audioService.hasTrack()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            shareText = getString(R.string.listening_to, title);
          }
          AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null && audioItem.showsUrl()) {
            if (shareText.length() > 0) {
              shareText += " ";
            }
            shareText += audioItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          shareText = buildShareText(playlist.getCurrentItem());
        }
        if (shareText.length() == 0) {
          shareText = getString(R.string.listening_to,
                  AppInfo.getLabel(this, appNameResId));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(intent);
        handled = true;
        break;
      }
      case R.id.shuffle_mode_off:
        setShuffleMode(ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(
                  audioService.getStopAction(), null, this,
                  audioService.getClass());
          startService(intent);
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
  public void onPause() {
    super.onPause();
    // The list position is saved each time the activity pauses.
    saveListPosition();

    activityPaused = false;
  }

  /**
   * Runs each time a dialog is shown. For the progress dialog, it starts the info fetch for
   * pendingTrackInfoItem. Live streams use Fetcher unless hasNewBadHtml is false, asset items read
   * metadata from the asset file, and other items go through CacheCheckTask. Results reach
   * showTrackInfo, and a missing item posts an error runnable.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    if (id == MODAL_DIALOG_TRACK_INFO) {
      updateTrackInfoFields();
    } else if (id == MODAL_DIALOG_GETTING_TRACK_INFO) {
      final AudioItem item = pendingTrackInfoItem;
      if (item != null) {
        if (item.source.isLiveStream()) {
          if (hasNewBadHtml(item.uri)) {
            pendingTrackInfoItem = item;
            Fetcher fetcher = new Fetcher(new TrackInfoFetchListener(this, item));
            infoLoadTask = fetcher;
            fetcher.execute(new String[]{item.uri});
          } else {
            handler.post(new ShowTrackInfoRunnable618067(this, item));
          }
        } else {
          pendingTrackInfoItem = item;
          // Callback for CacheCheckTask; it passes the result to showTrackInfo.
          MetadataListener callback = new MetadataListener()
          {
            @Override
            public void onMetadataReady(DownloadResult result) {
              showTrackInfo(item, result);
            }
          };
          if (item.isAsset()) {
            AssetMetadataTask assetTask = new AssetMetadataTask(new TrackInfoLoadedCallback(this, item));
            infoLoadTask = assetTask;
            try {
              // Example: folder "audio" and URI "a.mp3" open "audio/a.mp3"; a null or empty folder
              // leaves the URI as it is.
              String assetPath = item.uri;
              String folder = playlist.folder;
              if (folder != null && !"".equals(folder)) {
                assetPath = folder + "/" + assetPath;
              }
              assetTask.execute(getAssets().openFd(assetPath));
            } catch (IOException e) {
              e.printStackTrace();
              clearLoadingState();
              if (handler != null) {
                // Posting shows the info after onPrepareDialog returns, not inside the
                // showDialog call that is still preparing this dialog.
                handler.post(new ShowTrackInfoRunnable618067(this, item));
              }
            }
          } else {
            CacheCheckTask cacheCheckTask = new CacheCheckTask(callback);
            infoLoadTask = cacheCheckTask;
            cacheCheckTask.execute(new String[]{item.uri});
          }

        }
      } else {
        if (handler != null) {
          // There is no item to fetch for: the progress dialog goes and the user is told. This is
          // posted so it runs after the current showDialog call has finished preparing.
          handler.post(new TrackInfoErrorRunnable(this));
        }
      }
    }
  }

  /**
   * Fills the info dialog's views from the track info fields while the dialog is shown.
   */
  void updateTrackInfoFields() {
    // The five optional fields follow one pattern: the heading, line and text views are shown with
    // the value when it is non-empty and set to GONE otherwise. Nothing happens unless the dialog
    // is flagged as showing and its view exists.
    if (showingTrackInfo && trackInfoView != null) {
      TextView textView = (TextView) trackInfoView
              .findViewById(R.id.title_text);
      if (textView != null) {
        // An empty or null title falls back to track_has_no_title.
        textView.setText((trackInfoTitle != null && trackInfoTitle
                .length() > 0) ? trackInfoTitle
                : getString(R.string.track_has_no_title));
      }
      View heading;
      View textLine;
      TextView fieldText;
      heading = trackInfoView
              .findViewById(R.id.artist_heading);
      textLine = trackInfoView.findViewById(R.id.artist_line);
      fieldText = (TextView) trackInfoView
              .findViewById(R.id.artist_text);
      if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
        if (heading != null) {
          heading.setVisibility(View.VISIBLE);
        }
        if (textLine != null) {
          textLine.setVisibility(View.VISIBLE);
        }
        if (fieldText != null) {
          fieldText.setText(trackInfoArtist);
          fieldText.setVisibility(View.VISIBLE);
        }
      } else {
        if (heading != null) {
          heading.setVisibility(View.GONE);
        }
        if (textLine != null) {
          textLine.setVisibility(View.GONE);
        }
        if (fieldText != null) {
          fieldText.setVisibility(View.GONE);
        }
      }
      heading = trackInfoView.findViewById(R.id.album_heading);
      textLine = trackInfoView.findViewById(R.id.album_line);
      fieldText = (TextView) trackInfoView
              .findViewById(R.id.album_text);
      if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
        if (heading != null) {
          heading.setVisibility(View.VISIBLE);
        }
        if (textLine != null) {
          textLine.setVisibility(View.VISIBLE);
        }
        if (fieldText != null) {
          fieldText.setText(trackInfoAlbum);
          fieldText.setVisibility(View.VISIBLE);
        }
      } else {
        if (heading != null) {
          heading.setVisibility(View.GONE);
        }
        if (textLine != null) {
          textLine.setVisibility(View.GONE);
        }
        if (fieldText != null) {
          fieldText.setVisibility(View.GONE);
        }
      }
      heading = trackInfoView.findViewById(R.id.year_heading);
      textLine = trackInfoView.findViewById(R.id.year_line);
      fieldText = (TextView) trackInfoView
              .findViewById(R.id.year_text);
      if (trackInfoYear != null && trackInfoYear.length() > 0) {
        if (heading != null) {
          heading.setVisibility(View.VISIBLE);
        }
        if (textLine != null) {
          textLine.setVisibility(View.VISIBLE);
        }
        if (fieldText != null) {
          fieldText.setText(trackInfoYear);
          fieldText.setVisibility(View.VISIBLE);
        }
      } else {
        if (heading != null) {
          heading.setVisibility(View.GONE);
        }
        if (textLine != null) {
          textLine.setVisibility(View.GONE);
        }
        if (fieldText != null) {
          fieldText.setVisibility(View.GONE);
        }
      }
      heading = trackInfoView
              .findViewById(R.id.shoutcast_heading);
      textLine = trackInfoView.findViewById(R.id.shoutcast_line);
      fieldText = (TextView) trackInfoView
              .findViewById(R.id.shoutcast_text);
      if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
        if (heading != null) {
          heading.setVisibility(View.VISIBLE);
        }
        if (textLine != null) {
          textLine.setVisibility(View.VISIBLE);
        }
        if (fieldText != null) {
          fieldText.setText(trackInfoShoutcast);
          fieldText.setVisibility(View.VISIBLE);
        }
      } else {
        if (heading != null) {
          heading.setVisibility(View.GONE);
        }
        if (textLine != null) {
          textLine.setVisibility(View.GONE);
        }
        if (fieldText != null) {
          fieldText.setVisibility(View.GONE);
        }
      }
      heading = trackInfoView
              .findViewById(R.id.description_heading);
      textLine = trackInfoView.findViewById(R.id.description_line);
      fieldText = (TextView) trackInfoView
              .findViewById(R.id.description_text);
      if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
        if (heading != null) {
          heading.setVisibility(View.VISIBLE);
        }
        if (textLine != null) {
          textLine.setVisibility(View.VISIBLE);
        }
        if (fieldText != null) {
          fieldText.setText(trackInfoDescription);
          fieldText.setVisibility(View.VISIBLE);

          // restore the saved scroll position
          final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
          if (scrollView != null) {
            // The scroll is posted so it happens after the new text is laid out; the offset comes
            // from the saved state, or 0 for fresh info.
            scrollView.post(new Runnable()
            {
              @Override
              public void run () {
                scrollView.scrollTo(0, trackInfoScrollY);
              }
            });
          }
        }
      } else {
        if (heading != null) {
          heading.setVisibility(View.GONE);
        }
        if (textLine != null) {
          textLine.setVisibility(View.GONE);
        }
        if (fieldText != null) {
          fieldText.setVisibility(View.GONE);
        }
      }
    }
  }

  /**
   * Fills the info fields for a track. With a real result, the stream title follows the track
   * title after a blank line, and the info text lists online status, current and unique listeners,
   * peak, maximum and bitrate, one per line. Without one, or for DownloadResult.empty() by
   * reference, only the title is set and the info text is empty. Artist, album and year are
   * cleared in both cases, and the description comes from the track.
   */
  private void fillTrackInfo(AudioItem track, DownloadResult result) {
    String info;
    if (result != null && result != DownloadResult.empty()) {
      String separator = System.getProperty("line.separator");
      trackInfoTitle = (result.getStreamTitle().length() > 0) ? (track.title
              + separator + separator + result.getStreamTitle()) : track.title;
      info = getString(result.online != 0 ? R.string.metadata_status_online
              : R.string.metadata_status_offline)
              + separator
              + getString(R.string.metadata_current_listeners,
              Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))
              + separator
              + getString(R.string.metadata_peak_listeners,
              Integer.valueOf(result.peakListeners))
              + separator
              + getString(R.string.metadata_max_listeners,
              Integer.valueOf(result.maxListeners))
              + separator
              + getString(R.string.metadata_bitrate,
              Integer.valueOf(result.bitrate));
    } else {
      trackInfoTitle = track.title;
      info = "";
    }
    trackInfoShoutcast = info;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = track.description;
  }

  /**
   * Can be called from a task callback: the loading state is cleared at once, and the dialog swap
   * is posted to the UI thread. Order matters. The progress dialog is removed, the fields filled,
   * the scroll reset and the flag set before showDialog, because onPrepareDialog fills the views
   * only when showingTrackInfo is true.
   */
  void showTrackInfo(final AudioItem track,
                     final DownloadResult result) {
    clearLoadingState();
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(MODAL_DIALOG_GETTING_TRACK_INFO);
          fillTrackInfo(track, result);
          prepareTrackInfoDialog();
          showingTrackInfo = true;
          showDialog(MODAL_DIALOG_TRACK_INFO);
          hasNewBadHtml(track.uri);
        }
      });
    }
  }

  void clearLoadingState() {
    // Clears the fetch references, so onSaveInstanceState no longer saves the item.
    infoLoadTask = null;
    pendingTrackInfoItem = null;
  }

  // new track info starts scrolled to the top
  void prepareTrackInfoDialog() {
    trackInfoScrollY = 0;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Checks the submenu entries that match the stored modes each time the menu is about to show.
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu shuffleMenu = shuffleItem.getSubMenu();
      if (shuffleMenu != null) {
        // get current shuffle mode
        ShuffleMode shuffleMode = getShuffleMode();
        MenuItem item = shuffleMenu.findItem(
                shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu repeatMenu = repeatItem.getSubMenu();
      if (repeatMenu != null) {
        // get current repeat mode
        RepeatMode repeatMode = getRepeatMode();
        int id;
        switch (repeatMode) {
        case ONE_TRACK:
          id = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS:
          id = R.id.repeat_mode_all;
          break;
        case OFF:
        default:
          id = R.id.repeat_mode_off;
          break;
        }
        MenuItem item = repeatMenu.findItem(id);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Finishes a storage request from requestStoragePermissionThenSet: the request code gives the
   * sound type, and pendingTrackIndex gives the track. A denial does nothing, and the pending
   * values are cleared whatever the outcome.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[], int[] grantResults) {
    switch (requestCode) {
      case CONTEXT_MENU_RINGTONE:
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case CONTEXT_MENU_NOTIFICATION:
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case CONTEXT_MENU_ALARM:
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions,
                grantResults);
    }
    pendingPermissionRequest = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // When the activity returns from the background, an expandable list is refreshed from the
    // manager's last status: EXPANDED expands again, and SAVED reloads the file with a one-day
    // maximum age.
    if (playlistExpandable) {
      AdSettings.refresh();
      LoadStatus loadStatus = Audio618067_PlaylistManager.readStatus(this);
      if (loadStatus == LoadStatus.EXPANDED) {
        expandPlaylist();
      } else if (loadStatus == LoadStatus.SAVED) {
        loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle bundle) {
    super.onRestoreInstanceState(bundle);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    activityPaused = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Saves the info dialog state, the status text and the refresh flags for onCreate. The scroll
    // offset is captured only while the dialog shows; otherwise TrackInfoScrollY is left out.
    super.onSaveInstanceState(outState);

    if (pendingTrackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
    }

    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    // save scroll position
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  public void onStart() {
    // Binds the player with a START intent unless a binding exists or is pending, then binds the
    // cache service. It registers the three local receivers at most once, then updates the
    // controls from whatever service state is known.
    super.onStart();

    streamType = PodcastPreferences.getStreamType(this);

    if (!serviceBound && !serviceBindPending) {
      serviceBindPending = true;
      Intent intent = new Intent(
              "com.mivorio.dev920356.app1063314.audio.action.START", null, this,
              AudioService.class);
      intent.putExtra("com.mivorio.dev920356.app1063314.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheServiceBound) {
      // The flag takes bindService's return value, so it is true from the request on, while the
      // connection itself comes later.
      cacheServiceBound = bindService(new Intent("com.mivorio.dev920356.app1063314.AudioCache.action.START", null, this,
              AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev920356.app1063314.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.mivorio.dev920356.app1063314.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.mivorio.dev920356.app1063314.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.mivorio.dev920356.app1063314.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.mivorio.dev920356.app1063314.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
      }
    }

    if (setRingtoneReceiver == null) {
      IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev920356.app1063314.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.mivorio.dev920356.app1063314.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
      }
    }

    if (playlistManagerReceiver == null) {
      IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev920356.app1063314.Audio618067.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction("com.mivorio.dev920356.app1063314.Audio618067.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("com.mivorio.dev920356.app1063314.Audio618067.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction("com.mivorio.dev920356.app1063314.Audio618067.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("com.mivorio.dev920356.app1063314.Audio618067.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
      }
    }

    updatePlayerUi();
  }

  @Override
  public void onStop() {
    // Releases what onStart acquired. The list file is saved for expandable lists unless a save is
    // under way, the sync task is cancelled, both services are unbound and the receivers
    // unregistered. Cached views are dropped, and the spinner is hidden.
    super.onStop();

    if (playlistExpandable && !Audio618067_PlaylistManager.isSaving(this)) {
      savePlaylistFile();
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // unbindService is called even when the bind is only pending, since bindService has already
    // been issued.
    if (serviceBound || serviceBindPending) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBindPending = false;
    }
    if (cacheServiceBound) {
      unbindService(cacheConnection);
      cacheServiceBound = false;
    }

    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (setRingtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    trackTitleView = null;
    seekBar = null;

    hideRefreshItem();
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * -1 means no swatch colour, so the controls background keeps its colour; the text colour is
   * applied either way.
   */
  @Override
  protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    if (swatchColor != -1) {
      toolbarColor = swatchColor;
      LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (linearLayout != null) {
        linearLayout.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarTheme(textColor);
  }

  /**
   * Sets activeColor from textColor, or from the complement of the toolbar theme when textColor is
   * -1, and derives inactiveColor from the theme with adaptColor, falling back to the active
   * colour. Playback buttons and texts get the active colour; shuffle and repeat get the inactive
   * one. Example: with textColor -1 and no toolbar theme attribute, activeColor keeps its previous
   * value.
   */
  private void applyToolbarTheme(int textColor) {
    if (textColor == -1) {
      int themeResId = ThemeAttrs.resolveThemeAttr(this, R.attr.toolbar_theme);
      if (themeResId != 0) {
        textColor = ThemeAttrs.complementColor(ThemeAttrs.themeOf(this, themeResId));
        activeColor = textColor;
      }
    } else {
      activeColor = textColor;
    }
    inactiveColor = activeColor;
    int themeResId = ThemeAttrs.resolveThemeAttr(this, R.attr.toolbar_theme);
    if (themeResId != 0) {
      inactiveColor = ThemeAttrs.adaptColor(ThemeAttrs.themeOf(this, themeResId), activeColor);
    }
    ImageView playIndicator = (ImageView) findViewById(R.id.play);
    if (playIndicator != null) {
      playIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseIndicator = (ImageView) findViewById(R.id.pause);
    if (pauseIndicator != null) {
      pauseIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleView = (TextView) findViewById(R.id.track_title);
    if (titleView != null) {
      titleView.setTextColor(activeColor);
    }
    TextView currentTimeText = (TextView) findViewById(R.id.time_current);
    if (currentTimeText != null) {
      currentTimeText.setTextColor(activeColor);
    }
    ImageView prevIndicator = (ImageView) findViewById(R.id.prev);
    if (prevIndicator != null) {
      prevIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextIndicator = (ImageView) findViewById(R.id.next);
    if (nextIndicator != null) {
      nextIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalTimeText = (TextView) findViewById(R.id.time_total);
    if (totalTimeText != null) {
      totalTimeText.setTextColor(activeColor);
    }
  }

  @Override
  protected void onUserLeaveHint() {
  }

  // shows the pause button while our playlist is playing, otherwise the play button
  private void updatePlayPauseButtons(boolean playing) {
    // Example: with playing true while the service plays another list, the play button still
    // shows.
    boolean showPause = playing && isPlaylistPlaying();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showPause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showPause) {
        pauseButton.setVisibility(View.VISIBLE);
        return;
      }
      pauseButton.setVisibility(View.GONE);
    }
  }

  private static String getEventName() {
    // Returns "audio_event"; toLowerCase uses the default locale.
    return "Audio".toLowerCase() + "_event";
  }
}
