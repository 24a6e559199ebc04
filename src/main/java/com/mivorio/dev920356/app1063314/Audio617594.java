/*
 * Runs a playlist screen that binds to AudioService for playback and to AudioCacheService for
 * cached files, shows the tracks in a RecyclerView, and keeps the play, pause, seek bar, time,
 * shuffle and repeat controls in step with the service through local broadcasts. Playlists come
 * from Audio617594_PlaylistManager, which is started with LOAD, EXPAND or SAVE intents; the list
 * itself is passed through that manager's static slot, and PlaylistManagerReceiver turns its
 * answers into a new list that is handed to the service. onStart binds both services and registers
 * the three receivers, and onStop unbinds and unregisters them. The activity's list and the
 * service's list are compared with matches(), and most playback UI reacts only when the two are
 * the same list. Context menu entries set a track as a ringtone, notification or alarm sound after
 * write-settings and storage permission checks, share it, fetch its metadata into a track info
 * dialog, or drive caching and playback of that one track.
 */
package com.mivorio.dev920356.app1063314;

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

import java.io.File;
import java.io.IOException;

public class Audio617594 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached under the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Receives playback broadcasts from the service; onStart registers it for state, now-playing
     * text, position, track change and error actions. Every broadcast is dropped unless the
     * service holds a list that matches this activity's list, so another screen's playback never
     * moves these controls. TRACK_CHANGED passes the filter but matches none of the branches
     * below, so it changes nothing here.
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
                String stateStr = intent.getStringExtra("com.mivorio.dev920356.app1063314.extra.STATE");
                intent.getIntExtra("com.mivorio.dev920356.app1063314.extra.PLAYER_TYPE", 0);

                // valueOf throws IllegalArgumentException for a name that is not a PlaybackState
                // constant and NullPointerException when the STATE extra is absent, so every
                // STATE_CHANGED sender has to set it to a constant's exact name.
                switch (AudioService.PlaybackState.valueOf(stateStr))
                {
                    case Playing:
                        refreshPlaybackUi();
                        setPlayingControls(true);
                        // stopTimeBlinking stops the blink timer and leaves the time visible.
                        // Paused is the only state that starts the blinking.
                        stopTimeBlinking();
                        break;
                    // Paused is the one state that starts the blink timer, which then toggles the
                    // current time view on each tick until a Playing, Stopped or Preparing
                    // broadcast, or a refresh with no active list, calls stopTimeBlinking.
                    case Paused:
                        setPlayingControls(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                    case Stopped:
                        // onStop sets seekBar to null, so it is looked up again here; otherwise a
                        // Stopped broadcast after a restart would leave the old position on the
                        // bar.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        setPlayingControls(false);
                        stopTimeBlinking();
                        // The title is cleared only when it shows a track name; the no-track
                        // placeholder is kept, and a null statusText leaves the title as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTitleText("");
                        }
                        break;
                    // Preparing shows the pause control straight away, before any audio is heard,
                    // and resets the bar and time to 0:00 for the track being prepared.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        setPlayingControls(true);
                        stopTimeBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state broadcast so the row marked as playing
                // follows the service. recyclerView is set in onCreate before any receiver is
                // registered in onStart.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev920356.app1063314.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // SEEK_POSITION is in the same units as the seek bar's max, which
                    // refreshPlaybackUi takes from getDuration, and the same value is formatted
                    // for the time text; a missing extra reads as 0.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev920356.app1063314.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev920356.app1063314.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String trackText = intent.getStringExtra("com.mivorio.dev920356.app1063314.extra.NOW_PLAYING_TEXT");
                // A missing or empty text falls back to the no-track placeholder; the else branch
                // below is reached only for a non-empty text.
                if (trackText == null || trackText.length() == 0)
                {
                    trackText = getString(R.string.no_track);
                }
                // If we're stopped and a title is set, clear it.
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        trackText = "";
                    }
                }
                setTitleText(trackText);
            }
            else if ("com.mivorio.dev920356.app1063314.broadcast.ERROR".equals(action))
            {
                // A broadcast without a message leaves the title as it is.
                String errorMessage = intent.getStringExtra("com.mivorio.dev920356.app1063314.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends android.content.BroadcastReceiver
    {
        @Override
        public void onReceive(android.content.Context context, android.content.Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev920356.app1063314.SetRingtoneService.RINGTONE_SET" .equals(action))
            {
                // Nothing to do once the sound is set.
            }
            else if ("com.mivorio.dev920356.app1063314.SetRingtoneService.ERROR" .equals(action))
            {
                // Errors are not reported.
            }
        }
    }

    /**
     * Handles results from Audio617594_PlaylistManager. The loaded list is not carried in the
     * intent; it is read from the manager's static getLoadedPlaylist. A failed load (NOT_LOADED)
     * falls back to rebuilding the list by expanding, and an expand result, success or
     * ERROR_EXPANDING, hides the refresh spinner.
     */
    public class PlaylistManagerReceiver extends android.content.BroadcastReceiver
    {
        @Override
        public void onReceive(android.content.Context context, android.content.Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev920356.app1063314.Audio617594.PlaylistManager.broadcast.PLAYLIST_LOADED" .equals(action))
            {
                // Decided before playlist is replaced: the service takes the new list only when it
                // has none or holds one matching the old list, so loading this screen's list does
                // not replace a different list the service is playing.
                boolean adoptPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                // Shuffle and repeat come from currentRepeatMode and currentShuffleMode, which
                // read the saved preferences first, so the user's last choice overrides whatever
                // modes were stored with the loaded list.
                Playlist.RepeatMode savedRepeatMode = currentRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = currentShuffleMode();
                Playlist loadedPlaylist = Audio617594_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    // adoptServicePlaylist may already hand the new list to the service and carry
                    // over its current index; the adoptPlaylist branch below then sets it again
                    // using the decision taken before the swap.
                    adoptServicePlaylist(playlist);
                    refreshList();
                    updateIndicatorsFromService();
                    // Writes the list back through the manager's SAVE action so the saved file
                    // carries the restored shuffle and repeat modes.
                    savePlaylistState();
                    if (adoptPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        // Every setPlaylist call in this class is followed by failedInARow = 0. Keep
                        // the two together.
                        audioService.failedInARow = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isCurrentPlaylistActive())
                    {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinkTimer != null)
                                blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev920356.app1063314.Audio617594.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" .equals(action))
            {
                // A load that found nothing usable rebuilds the list from the resource arrays; its
                // answer arrives later as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            }
            else if ("com.mivorio.dev920356.app1063314.Audio617594.PlaylistManager.broadcast.PLAYLIST_EXPANDED" .equals(action))
            {
                // Same hand-over as PLAYLIST_LOADED but without savePlaylistState, because
                // expandPlaylist already asked the manager to save after expanding.
                boolean adoptPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode savedRepeatMode = currentRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = currentShuffleMode();
                Playlist loadedPlaylist = Audio617594_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    adoptServicePlaylist(playlist);
                    refreshList();
                    updateIndicatorsFromService();
                    if (adoptPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.failedInARow = 0;
                    }
                }
                // Runs even when the manager returned no list, so the spinner never stays up after
                // an expand answer.
                hideRefresh();
            }
            else if ("com.mivorio.dev920356.app1063314.Audio617594.PlaylistManager.broadcast.PLAYLIST_SAVED" .equals(action))
            {
            }
            else if ("com.mivorio.dev920356.app1063314.Audio617594.PlaylistManager.broadcast.ERROR" .equals(action))
            {
                String statusStr = intent.getStringExtra("com.mivorio.dev920356.app1063314.PlaylistManager.extra.STATUS");
                if (statusStr != null)
                {
                    // valueOf throws for a status name that is not a LoadStatus constant; of the
                    // error statuses only ERROR_EXPANDING hides the spinner, the others leave it
                    // as it is.
                    LoadStatus status = LoadStatus.valueOf(statusStr);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefresh();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles each playlist item's cache record with the files on storage and with the
     * service's playback state, off the main thread. The activity field must be set before
     * execute, as cacheConnection does. It returns true when any record changed, so onPostExecute
     * redraws the list once at the end, and the isCancelled checks between items let onStop end a
     * run early.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio617594 activity;

        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean updateView = false;
            // Nothing is done before the cache service is bound; cacheConnection starts the task
            // only after it has set cacheService.
            if (activity.playlist != null && activity.cacheService != null)
            {
                // Storage state is read once per run, not for each item, so all items in one run
                // are judged against the same state.
                boolean externalStorageAvailable = FileUtils.isExternalStorageAvailable();
                boolean externalStorageWriteable = FileUtils.isExternalStorageWritable();
                if (activity.audioService != null)
                {
                    // When the service plays a different list, AudioItem.empty() stands in for the
                    // current item, so no row is treated as the one playing.
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentPlayingItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String itemId = item.uri;
                            boolean isCurrentItem = item.matches(currentPlayingItem);

                            if (activity.cacheService.hasItem(itemId))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(itemId);
                                // A pinned item whose file is gone, or whose storage is
                                // unavailable, loses its flag. An unpinned DOWNLOADED item gets
                                // the flag when its file exists and is reset to NONE when it does
                                // not. Example: a pinned item whose file was deleted gets
                                // setItemFlag(itemId, false) and updateView becomes true.
                                if (cacheItem.pinned)
                                {
                                    if (!(externalStorageAvailable && activity.cacheFileExists(cacheItem.fileName)))
                                    {
                                        activity.cacheService.setItemFlag(itemId, false);
                                        updateView = true;
                                    }
                                }
                                else
                                {
                                    if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                                    {
                                        if (externalStorageAvailable && activity.cacheFileExists(cacheItem.fileName))
                                        {
                                            activity.cacheService.setItemFlag(itemId, true);
                                        }
                                        else
                                        {
                                            activity.cacheService.setItemStatus(itemId, CacheItem.Status.NONE);
                                        }
                                        updateView = true;
                                    }
                                }

                                CacheItem.Status status = cacheItem.status;
                                // A QUEUED item starts downloading only when storage is writable
                                // and the item is supported and not a live stream; otherwise it
                                // stays queued for a later run.
                                if (externalStorageWriteable && status == CacheItem.Status.QUEUED)
                                {
                                    if (item.isSupported() && !item.source.isLiveStream())
                                    {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                }
                                else
                                {
                                    // If the status shows we were playing, but we're not now, set "stopped".
                                    if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                    {
                                        // A PLAYING or STREAMING mark is kept only on the item the
                                        // service is playing from this same list; every other item
                                        // carrying such a mark becomes STOPPED.
                                        if (!isCurrentPlaylist || !isCurrentItem)
                                        {
                                            activity.cacheService.setItemStatus(itemId, CacheItem.Status.STOPPED);
                                            updateView = true;
                                        }
                                    }
                                }
                            }

                            // This runs whether or not the item had a cache record, so the current
                            // item can gain a status here. When the service is neither playing nor
                            // paused, the status set above is left alone.
                            if (isCurrentPlaylist && isCurrentItem)
                            {
                                // Mark the current item as "streaming", "playing" or "paused".
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(itemId, CacheItem.Status.STREAMING);
                                        updateView = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(itemId, CacheItem.Status.PLAYING);
                                        updateView = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setItemStatus(itemId, CacheItem.Status.PAUSED);
                                    updateView = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // No audio service: we're just reconciling the cache service with the actual state of the files.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String itemId = item.uri;
                            if (activity.cacheService.hasItem(itemId))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(itemId);
                                // The same reconciliation without playback marks. The continue
                                // statements skip updateView, so a pinned item whose file is
                                // present, or an unpinned item that is not DOWNLOADED, does not
                                // cause a redraw.
                                if (cacheItem.pinned)
                                {
                                    if (externalStorageAvailable && activity.cacheFileExists(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(itemId, false);
                                }
                                else
                                {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (externalStorageAvailable && activity.cacheFileExists(cacheItem.fileName))
                                    {
                                        activity.cacheService.setItemFlag(itemId, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(itemId, CacheItem.Status.NONE);
                                    }
                                }
                                // Reached only after a flag or status was written for this item.
                                updateView = true;
                            }
                        }
                    }
                }
            }
            return updateView;
        }

        @Override
        protected void onPostExecute(Object result)
        {
            Boolean updateView = (Boolean) result;
            // Runs on the main thread, so the adapter is notified here rather than in
            // doInBackground; the list is redrawn only when some record changed.
            if (!isCancelled() && updateView && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    /**
     * Sets row itemId as ringtone (1), notification (2) or alarm (3) sound once
     * WRITE_EXTERNAL_STORAGE is granted. The code and item are stored first because the grant
     * arrives later in onRequestPermissionsResult, which reads pendingItemId. With the permission
     * already held it runs at once and then clears the pending pair to -1. Callers check
     * write-settings access first, and onActivityResult calls back here after the settings screen.
     */
    private void setSoundWithPermission(int requestCode, int itemId)
    {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                        // Only the positive button goes on to the system request, using the stored
                        // code.
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio617594.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // The negative button and any other value clear the pending pair, so
                            // no stored request waits after the user declines.
                            pendingRequestCode = -1;
                            pendingItemId = -1;
                            break;
                        }
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                });
            }
            else
            {
                // The request code is also the sound type that onRequestPermissionsResult switches
                // on, so it must stay 1, 2 or 3.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        }
        else
        {
            // A code outside 1 to 3 sets nothing but still clears the pending pair below.
            switch (requestCode)
            {
            case 1:
                startSetRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startSetRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                startSetRingtone(itemId, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Text shown by the track info dialog (id 2). onSaveInstanceState stores these fields and
     * onCreate restores them, and refreshTrackFields copies them into the dialog's views.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the description in the info dialog; onSaveInstanceState reads it from the
     * live view and prepareTrackDialog resets it to 0 for each new track.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * True while the info dialog is up; refreshTrackFields does nothing when it is false, and the
     * dialog's OK and cancel listeners clear it.
     */
    boolean showingTrackInfo;
    /**
     * Uri whose metadata fetch failed, compared by isNewHtml; volatile so a write on another
     * thread is seen by the main thread. It is saved under LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * The running metadata fetch behind the progress dialog (id 3); cancelled when that dialog is
     * cancelled or the activity is destroyed, and cleared by clearLoadingState when the fetch
     * ends.
     */
    MetadataTask metadataTask;
    /**
     * Item whose info the progress dialog is fetching; onPrepareDialog starts the fetch from it,
     * and it is saved across recreation under GettingTrackInfo.
     */
    AudioItem pendingItem;
    /**
     * Request waiting on a permission or the settings screen, with the row in pendingItemId; -1 in
     * both means nothing waits. Set before each request and cleared when it ends, declines or is
     * cancelled.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;

    /**
     * Builds the text used for sharing. Example: title "Song", no artist, album "A", year "1999"
     * gives "Song (A, 1999)". If the item shows its URL, a space and the uri are appended. An item
     * with no title falls back to its uri, and to an empty description when it has neither. The
     * result is always formatted through R.string.listening_to.
     */
    private String describeTrack(AudioItem item)
    {
        String trackDescription = "";
        if (item != null && item.title != null && item.title.length() > 0)
        {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            trackDescription = item.title;
            // The parentheses appear only when at least one of artist, album and year is present,
            // and the pieces that are present are joined by ", " in that order.
            if (hasArtist || hasAlbum || hasYear)
            {
                trackDescription += " (";
                if (hasArtist)
                {
                    trackDescription += artist;
                    if (hasAlbum)
                    {
                        trackDescription += ", " + album;
                    }
                    if (hasYear)
                    {
                        trackDescription += ", " + year;
                    }
                }
                else
                {
                    if (hasAlbum)
                    {
                        trackDescription += album;
                        if (hasYear)
                        {
                            trackDescription += ", " + year;
                        }
                    }
                    else
                    {
                        if (hasYear)
                        {
                            trackDescription += year;
                        }
                    }
                }
                trackDescription += ")";
            }
            if (item.showsUrl())
            {
                if (trackDescription.length() > 0)
                {
                    trackDescription += " ";
                }
                trackDescription += item.uri;
            }
        }
        else
        {
            if (item != null)
            {
                if (item.uri != null && item.uri.length() > 0)
                {
                    trackDescription = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackDescription);
    }

    /**
     * Finishes a metadata fetch. It clears the loading state at once, then on the main thread
     * removes the progress dialog, fills the dialog fields and shows dialog 2. The UI work is
     * posted to handler so it runs on the main thread whatever thread calls this, and nothing is
     * shown when handler is null.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result)
    {
        clearLoadingState();
        if (handler != null)
        {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    removeDialog(3);
                    String NEWLINE = System.getProperty("line.separator");
                    // No result, or the empty result, shows only the item's title; a real result
                    // adds the stream title after a blank line and fills a block of server status
                    // lines.
                    if (result == null || result == DownloadResult.empty())
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        // Example: title "Song" with stream title "Live" gives "Song", two line
                        // separators, then "Live"; an empty stream title leaves just "Song".
                        trackInfoTitle = result.getStreamTitle().length() > 0 ? (item.title + NEWLINE + NEWLINE + result.getStreamTitle()) : item.title;

                        String shout = "";
                        // online is read as a flag: any nonzero value shows the online text, 0
                        // shows offline. Each later line starts with the platform line separator.
                        shout += getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shout += NEWLINE + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                        shout += NEWLINE + getString(R.string.metadata_peak_listeners, result.peakListeners);
                        shout += NEWLINE + getString(R.string.metadata_max_listeners, result.maxListeners);
                        shout += NEWLINE + getString(R.string.metadata_bitrate, result.bitrate);
                        trackInfoShoutcast = shout;
                    }
                    // Artist, album and year are always blank on this path, so refreshTrackFields
                    // hides those sections of the dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    prepareTrackDialog();
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Forgets the finished task and its item, so the progress dialog's cancel listener and
     * onSaveInstanceState no longer see a fetch in progress.
     */
    void clearLoadingState()
    {
        metadataTask = null;
        pendingItem = null;
    }

    void prepareTrackDialog()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Sets the mode on the activity's list and on the service's list, shuffles when turning
     * shuffle on, updates the icon, stores the choice under PLAYLIST_MODE, and shows a toast only
     * when text is given. Turning shuffle off reorders nothing here; that is left to Playlist.
     */
    private void applyShuffleMode(Playlist.ShuffleMode mode, String toastText)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null)
        {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service list is not shuffled a second time when hasSameTracks says it holds
                // the same tracks as the activity's list, which was just shuffled above.
                if (playlist == null || !serviceList.hasSameTracks(playlist))
                {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously; savedShuffleMode reads this key back, so the choice
                // outlives the playlist and is applied to the next list that loads.
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * SHUFFLE only retints the drawable already shown, while the other modes also reset it to the
     * shuffle drawable before tinting it inactive.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleIcon = ((ImageButton) findViewById(R.id.indicator_shuffle));
        if (shuffleIcon != null)
        {
            switch (mode)
            {
                case SHUFFLE:
                    shuffleIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Same pattern as applyShuffleMode for repeat: service first, then the activity's list, the
     * icon, the REPEAT_MODE preference and the optional toast. The service gets the mode through
     * setRepeatMode even when it is playing a different list.
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, String toastText)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable; every other mode shows the plain repeat
     * drawable, tinted with activeColor for ALL_TRACKS and inactiveColor otherwise.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
        {
            switch (mode)
            {
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; back or a
     * touch outside the dialog goes to cancelListener instead, so callers clear their state in
     * both places.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows exactly one of play and pause. A playing request is ignored unless the service holds
     * this activity's list, so playback of another list shows the play button here. The buttons
     * are looked up on first use when not yet cached.
     */
    private void setPlayingControls(boolean playing)
    {
        playing = playing && isCurrentPlaylistActive();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playing)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Label resource for share text when no track text exists; -1 until onCreate asks AppInfo for
     * it.
     */
    int appNameResId = -1;

    /**
     * True for any non-null url other than the last failed one; a null url is never new.
     */
    private boolean isNewHtml(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Looks for the cached file under the cache service's directory; false when the service is not
     * bound or the name is null or empty.
     */
    private boolean cacheFileExists(String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getDirectory(), fileName).exists();
    }

    /**
     * One Toast is reused, so a new message replaces the text of the one already showing instead
     * of queuing behind it.
     */
    private Toast toast = null;
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Tints for the controls, replaced by applyColors once theme or toolbar colors are known;
     * inactiveColor is what the shuffle and repeat icons use when their mode is off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * A textColor of -1 means no colour is known. activeColor is then taken from the toolbar
     * theme's complement, and keeps its previous value if that theme attribute is 0. inactiveColor
     * starts equal to activeColor and is adapted only when a toolbar theme exists.
     */
    private void applyColors(int textColor)
    {
        if (textColor == -1)
        {
            int toolbarTheme = ThemeAttrs.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                activeColor = ThemeAttrs.complementColor(ThemeAttrs.themeOf(this, toolbarTheme));
            }
        }
        else
        {
            activeColor = textColor;
        }
        // Without a toolbar theme inactiveColor keeps this value, so on and off indicators get the
        // same tint.
        inactiveColor = activeColor;

        int toolbarTheme = ThemeAttrs.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            inactiveColor = ThemeAttrs.adaptColor(ThemeAttrs.themeOf(this, toolbarTheme), activeColor);
        }
        // Playback buttons and both time texts take activeColor; shuffle and repeat start at
        // inactiveColor until updateShuffleIcon or updateRepeatIcon tint them for their mode.
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null)
        {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null)
        {
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
        {
            titleView.setTextColor(activeColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
        {
            timeCurrent.setTextColor(activeColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null)
        {
            prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null)
        {
            nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
        {
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
        {
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null)
        {
            timeTotal.setTextColor(activeColor);
        }
    }

    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerStreamType streamType = PlayerStreamType.STREAM;
    private AudioServiceReceiver serviceReceiver;
    private AudioCacheListener cacheListener;

    /**
     * Started by cacheConnection each time the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * The list is handed to the manager through setLoadedPlaylist rather than the intent, which
     * carries only the file name, so the slot is filled before the service is started.
     */
    private void savePlaylistState()
    {
        Intent intent = new Intent("com.mivorio.dev920356.app1063314.Audio617594.PlaylistManager.action.SAVE", null, this, Audio617594_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev920356.app1063314.PlaylistManager.extra.FILENAME", "Audio617594_playlist.json");
        Audio617594_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * maxAgeMillis is passed through to the manager unchanged: onCreate sends a day, or 0 when
     * restoring the track info dialog, and onRestart sends a day.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.mivorio.dev920356.app1063314.Audio617594.PlaylistManager.action.LOAD", null, this, Audio617594_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev920356.app1063314.PlaylistManager.extra.FILENAME", "Audio617594_playlist.json");
        intent.putExtra("com.mivorio.dev920356.app1063314.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Checks run in order: mounted external storage, a playlist, a valid position, not a live
     * stream, and for ringtones a phone radio. The first failure shows a long toast and stops;
     * otherwise SetRingtoneService is started with the item, the playlist folder and the sound
     * type. Its answer comes back to SetRingtoneReceiver.
     */
    private void startSetRingtone(int position, int ringtoneType)
    {
        if (isStorageMounted())
        {
            Playlist playlist = this.playlist;
            if (playlist != null)
            {
                AudioItem selectedItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (selectedItem != null)
                {
                    if (selectedItem.source.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    else if (!isCellularDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev920356.app1063314.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.mivorio.dev920356.app1063314.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev920356.app1063314.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types get a label; any other value throws
     * IllegalArgumentException, so callers pass just those.
     */
    private String typeLabel(int ringtoneType)
    {
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Service objects taken from LocalBinder in the two connections and null until those connect;
     * audioService is set to null only in onDestroy.
     */
    private AudioCacheService cacheService;
    private AudioService audioService;
    /**
     * bindRequested marks a bind that was issued but may not have connected yet, so onStart and
     * playTrackAt do not bind twice, and onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Holds bindService's result from onStart and is set true again on connect, so a failed bind
     * is tried again on the next onStart.
     */
    private boolean cacheBound;

    /**
     * Switches for the sound and share entries of the context menu and for the share action; all
     * start on and are only read in the code shown.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    private TextView totalTimeView;
    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * Plays track index of the activity's list. The item is read through the adapter, so
     * refreshList must have created it first. The service gets this list, a reset failure count
     * and auto-play off, then a PLAY action carrying the index. When no connection exists yet the
     * same intent is used to bind, and the UI refresh happens in onServiceConnected instead of
     * here. Nothing is started while audioService is null.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null)
        {
            // The index is set before the adapter lookup, so the list's current index moves even
            // when the adapter returns no item.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (selectedItem != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.failedInARow = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev920356.app1063314.extra.TRACK_INDEX", index);
                startService(intent);

                // Force an update
                titleView = null;

                if (!serviceBound)
                {
                    bindRequested = true;
                    Audio617594.this.bindService(intent, playbackConnection, BIND_AUTO_CREATE);
                }
                else
                {
                    refreshPlaybackUi();
                }
            }
        }
    }

    private TextView currentTimeView;
    /**
     * currentTimeView is also the view the blink timer toggles and stopTimeBlinking shows again,
     * so neither does anything until this lookup has run once.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * Builds the event name by lowercasing the activity type, giving audio_event.
     */
    private static String analyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    protected RecyclerView recyclerView;
    /**
     * The list this screen shows. After onServiceConnected adopts the service's object they are
     * the same instance, so index and state changes on one show on the other.
     */
    private Playlist playlist;
    private SeekBar seekBar;

    /**
     * Created while the activity is constructed on the main thread, so it is bound to the main
     * looper and posted runnables touch views safely from that thread.
     */
    private Handler handler = new Handler();

    /**
     * On connect the controls and blink timer are refreshed, then the two lists are reconciled and
     * any auto-play request is acted on. A non-empty service list is adopted by the activity only
     * when it matches, so both share one object; a missing or empty service list is replaced by
     * this one; a non-matching list is left as the service holds it.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // serviceReference is read through get(); a null result leaves audioService null, and
            // the playlist work below is then skipped.
            audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
            serviceBound = true;
            // Force an update
            refreshPlaybackUi();

            if (audioService != null && isCurrentPlaylistActive())
            {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                {
                    if (blinkTimer != null)
                        blinkTimer.start();
                }
            }
            // Needs both a playlist and the service; a playlist that arrives later is handed over
            // by PlaylistManagerReceiver and refreshList instead.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.matches(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.failedInARow = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.failedInARow = 0;
                    audioService.setAutoPlay(false);
                }
                // A track requested through the launch intent is played once, then consumed. It
                // takes priority over autoPlayPending, and like there it never interrupts playback.
                if (autoPlayTrack >= 0)
                {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist())))
                    {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            updateIndicatorsFromService();
        }

        // Called when the connection to the service is lost, not on unbindService; audioService
        // keeps its reference.
        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            serviceBound = false;
        }
    };

    /**
     * Once the cache service is up it selects the shared cache file, calls mergeAndDelete with
     * this screen's own file name, then starts a CacheSyncTask to match records with the files on
     * storage. The sync runs after the merge so it sees the merged records.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio617594_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio617594.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            cacheListener = null;
        }
    };

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean autoPlayPending;
    /**
     * Row to play from the AutoPlayTrack launch extra; -1 means none. It is consumed by whichever
     * of refreshList or onServiceConnected first has both a playlist and the service.
     */
    private int autoPlayTrack = -1;

    private int lastRotation = -1;

    private boolean retainingInstance;

    /**
     * Blink phase: the timer's runnable shows the time when this is true and hides it when false,
     * then flips it, so the view changes on every tick.
     */
    private boolean timeVisible = false;

    // Toggles the current time view while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (timeVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Player preferences stored under a fixed name, so every screen using that name shares the
     * shuffle and repeat choice; the list position uses getPreferences, which belongs to this
     * activity alone.
     */
    private SharedPreferences getPlayerPrefs()
    {
        return getSharedPreferences("com.mivorio.dev920356.app1063314.AudioActivity", MODE_PRIVATE);
    }


    /**
     * The saved preference, defaulting to SEQUENTIAL, is used whenever savedShuffleMode returns a
     * mode; the fallbacks to the playlist, the service and SEQUENTIAL apply only when it returns
     * null.
     */
    private Playlist.ShuffleMode currentShuffleMode()
    {
        Playlist.ShuffleMode mode = savedShuffleMode();
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode currentRepeatMode()
    {
        Playlist.RepeatMode mode = savedRepeatMode();
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * An unset key yields OFF; a stored name that is not a RepeatMode constant makes valueOf
     * throw.
     */
    private Playlist.RepeatMode savedRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null)
        {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    private Playlist.ShuffleMode savedShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null)
        {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    /**
     * Scrolls to the first fully visible row stored by saveListPosition, or to row 0 when nothing
     * was stored.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int indexToShow = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(indexToShow);
            }
        }
    }

    /**
     * Besides the scroll index it records the playlist's playback state name and current index in
     * this activity's own preferences. Called from onPause and before a refresh re-expands the
     * list.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // No row is completely visible, for example with an empty list or a row taller
            // than the screen. It is stored as 0.
            if (firstVisible == RecyclerView.NO_POSITION)
            {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is known and holds a list that matches this one; most playback
     * controls and broadcasts check this before acting.
     */
    private boolean isCurrentPlaylistActive()
    {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Before Android 6.0 writing system settings needs no runtime grant, so older versions always
     * report true.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Asks the user first, then opens the system write-settings screen for this package with
     * request code 50; onActivityResult picks up the stored pending pair when control returns. The
     * negative button or a cancel clears the pair.
     */
    private void requestWriteSettings(int requestCode, int itemId)
    {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:" + "com.mivorio.dev920356.app1063314"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingItemId = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                });
    }

    /**
     * A missing TelephonyManager counts as cellular, so only a device that reports PHONE_TYPE_NONE
     * is treated as having no phone radio.
     */
    private boolean isCellularDevice()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds a playlist from an expander with only the key, modes and owner set, places it in the
     * manager's static slot, and starts the EXPAND action with the resource arrays of files,
     * titles, descriptions and track types. The manager is asked to save after expanding. The
     * spinner stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING answer arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev920356.app1063314.Audio617594.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio617594_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.key = "Audio617594/playlist_1063314_920356_617594";

        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = currentRepeatMode();

        expander.ownerName = getClass().getName();

        Audio617594_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev920356.app1063314.PlaylistManager.extra.FILES_RES_ID", R.array.Audio617594_track_files);
        intent.putExtra("com.mivorio.dev920356.app1063314.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio617594_track_titles);
        intent.putExtra("com.mivorio.dev920356.app1063314.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio617594_track_descriptions);

        intent.putExtra("com.mivorio.dev920356.app1063314.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio617594_track_types);

        intent.putExtra("com.mivorio.dev920356.app1063314.PlaylistManager.extra.FILENAME", "Audio617594_playlist.json");
        intent.putExtra("com.mivorio.dev920356.app1063314.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefresh();
    }

    private MenuItem refreshItem;
    private boolean startRefreshWhenReady;

    /**
     * If the menu has not been built yet the request is kept in startRefreshWhenReady, and
     * onCreateOptionsMenu calls this again once refreshItem exists.
     */
    private void showRefresh()
    {
        startRefreshWhenReady = true;
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
            startRefreshWhenReady = false;
        }
    }

    /**
     * Removes the spinner and also drops any request still waiting for the menu.
     */
    private void hideRefresh()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startRefreshWhenReady = false;
    }

    /**
     * needRefreshAction keeps the refresh item in the menu; playlistExpandable makes onRestart
     * reload or re-expand the list and onStop save it. Both are set in onCreate and restored from
     * saved state.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;

    /**
     * Creates the adapter on the first call and swaps the list in on later calls, then restores
     * the saved scroll position. With both a playlist and the service it also acts on a pending
     * auto-play request, giving the launch track priority over autoPlayPending.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio617594));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean current = playlist.matches(audioService.getPlaylist());
                // A pending auto-play runs only when the service reports stopped, or is paused on a
                // different list. Either way the request is consumed.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !current))
                {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                boolean current = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !current))
                {
                    playTrackAt(0);
                }
            }
            else
            {
                // autoPlayPending stays set when there was nothing to do, and whenever the service
                // or the playlist is missing.
                return;
            }
            // Reached only after one of the two auto-play branches ran, whether or not it started
            // a track.
            autoPlayPending = false;
        }
    }

    // Hands the given playlist to the service, keeping its current track when it is the same list.
    private void adoptServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.ensureInit();
                // When the service's list is not the activity's own object, it must match the new
                // list or nothing is handed over. The service's current position is then carried
                // over; if that index does not hold the playing item, the item is searched in the
                // new list by object, then by uri. Example: service index 4 whose item is not the
                // one playing, with the playing track at index 2 of the new list, sets the new
                // list to 2.
                if (!servicePlaylist.sameAs(playlist))
                {
                    if (!servicePlaylist.matches(newPlaylist))
                    {
                        return;
                    }
                    int pos = servicePlaylist.getCurrentIndex();
                    if (pos == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(pos), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            pos = newPlaylist.indexOf(item);
                            if (pos == -1)
                                pos = newPlaylist.indexOf(item.uri);
                        }
                        else
                        {
                            pos = -1;
                        }
                    }
                    // A position still -1, or out of range for the new list, leaves the new list's
                    // own index unchanged.
                    if (newPlaylist.isValidIndex(pos))
                        newPlaylist.setCurrentIndex(pos);
                }
                // The new list takes the service's playback state whenever the service has a list,
                // so rows show the right state after the swap.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached when the service had no list, when its list is the activity's own object, or
            // when it matches the new list.
            audioService.setPlaylist(newPlaylist);
            audioService.failedInARow = 0;
        }
    }

    /**
     * Icons follow currentShuffleMode and currentRepeatMode, so the saved preferences decide
     * before the playlist or service values.
     */
    private void updateIndicatorsFromService()
    {
        updateShuffleIcon(currentShuffleMode());
        updateRepeatIcon(currentRepeatMode());
    }

    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Local broadcasts, so only this app's components reach the receivers; created in onCreate,
     * before onStart registers anything.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Stops the timer and forces the time visible, so blinking never ends with the time hidden.
     */
    private void stopTimeBlinking()
    {
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Moves the seek bar and time text once per second. It is posted on the seek bar, so it runs
     * on the main thread, and it reposts itself only while the service reports playing, so pausing
     * or stopping ends the loop. refreshPlaybackUi starts it.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null)
            {
                return;
            }
            if (seekBar != null)
            {
                int position = audioService.getCurrentPosition();
                // -1 means the service has no position; the bar gets -1, which ProgressBar clamps
                // to its minimum, and the text reads 0:00.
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
                    seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                }
            }
        }
    };

    /**
     * Last text given to the title view, kept even when the view is missing. Other code compares
     * it with the no-track string to decide whether to overwrite it, and it is saved as
     * StatusText.
     */
    private String statusText;

    private void setTitleText(String text)
    {
        statusText = text;
        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(statusText);
        }
    }

    /**
     * Set to null in onStop and in playTrackAt; refreshPlaybackUi treats a null titleView as a
     * reason to write the title again.
     */
    private TextView titleView;

    /**
     * Redraws the controls from the service. With the service on this list and a track loaded it
     * sets the max, the title, the position and both times, restarts the progress loop when
     * playing, and installs the seek listener. With no active list it disables the bar, resets
     * everything to 0:00, shows the placeholder title, stops blinking and redraws the rows.
     */
    private void refreshPlaybackUi()
    {
        // Looked up on every call because onStop sets seekBar to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isCurrentPlaylistActive())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // A real track name set earlier by a broadcast is left in place; the service
                    // text replaces only a missing view, a null title or the placeholder.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getCurrentPosition();
                    String currentTime;
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        currentTime = TimeFormat.format(seekPosition);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);
                    int duration = audioService.getDuration();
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
                // A new listener is installed on each refresh. A drag seeks only while this list
                // is active, but the time text follows the thumb in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar)
                    {
                    }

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
                });
                setPlayingControls(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayingControls(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                stopTimeBlinking();

                // Rows are redrawn so no row stays marked as playing.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }
        playTrackAt(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Group ids name the action and the item id carries the row position, which
     * onContextItemSelected reads back. Group 6 is track info; 1, 2 and 3 set ringtone,
     * notification and alarm sounds and are the same codes setSoundWithPermission and
     * onRequestPermissionsResult use; 4 shares. Nothing is added for an invalid position.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices with a phone radio, matching the check in
            // startSetRingtone.
            if (ringtoneEnabled && isCellularDevice())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio617594_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Request 50 is the write-settings screen. Returning with access granted resumes the stored
     * request through setSoundWithPermission, which may still ask for storage permission; without
     * access the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingItemId != -1)
                {
                    setSoundWithPermission(pendingRequestCode, pendingItemId);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Play hands this list to the service and plays from its current index, or 0 with no list.
     * Pause and stop go to the service whatever list it holds. Shuffle toggles and repeat cycles
     * its modes.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }
        int id = view.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.failedInARow = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev920356.app1063314.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev920356.app1063314.extra.PLAYER_TYPE", 0);
                startService(intent);
                analyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev)
        {
            // Prev and next go to the service only when it holds this list; otherwise they just
            // move this list's current index and redraw the rows, without starting playback.
            if (isCurrentPlaylistActive())
            {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next)
        {
            if (isCurrentPlaylistActive())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Any mode other than SEQUENTIAL counts as on, so a tap in that state turns shuffle
            // off.
            if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast for each step.
            switch (currentRepeatMode())
            {
                case OFF:
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * itemId is the row position set in onCreateItemContextMenu, and -1 goes straight to the
     * superclass; the group id chooses the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId == -1)
        {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info stores the item and shows the progress dialog; onPrepareDialog then starts
        // the fetch from pendingItem. Returns true even when no item was found.
        if (groupId == 6)
        {
            if (playlist != null)
            {
                AudioItem selectedItem = playlist.getItem(itemId);
                if (selectedItem != null)
                {
                    pendingItem = selectedItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId)
        {
            // Each sound type first needs write-settings access, then storage permission through
            // setSoundWithPermission.
            case 1:
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(1, itemId);
                    }
                    else
                    {
                        requestWriteSettings(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(2, itemId);
                    }
                    else
                    {
                        requestWriteSettings(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(3, itemId);
                    }
                    else
                    {
                        requestWriteSettings(3, itemId);
                    }
                }
                break;
            case 4:
                if (shareEnabled)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null)
                        {
                            String description = describeTrack(selectedItem);
                            // A zero-length description falls back to the listening_to text with
                            // the app's label.
                            String shareText = description.length() == 0 ? getString(R.string.listening_to, AppInfo.getLabel(this, appNameResId)) : description;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;
            // Downloads the track into the cache and plays it when done. The play PendingIntent
            // starts AudioService's PLAY with the row, playlist id, manager prefix and title, and
            // carries a second PendingIntent that reloads the saved list. Without a bound cache
            // service the same request goes to AudioCacheService as a DOWNLOAD intent. Unsupported
            // items and live streams are ignored.
            case 11:
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null && selectedItem.isSupported() && !selectedItem.source.isLiveStream())
                    {
                        // Two separate request codes from PendingIntentIds.next() keep the play and
                        // load PendingIntents distinct, so one does not replace the other.
                        int requestCode = PendingIntentIds.next();
                        Playlist currentPlaylist = playlist;
                        String title = selectedItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev920356.app1063314.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev920356.app1063314.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev920356.app1063314.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra("com.mivorio.dev920356.app1063314.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev920356.app1063314.extra.PLAYLIST_MANAGER_PREFIX", Audio617594_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.mivorio.dev920356.app1063314.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio617594_PlaylistManager.createLoadIntent(this, "Audio617594_playlist.json");
                        playIntent.putExtra("com.mivorio.dev920356.app1063314.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, PendingIntentIds.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.downloadWithOptions(selectedItem.uri, false, true, playPendingIntent);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.mivorio.dev920356.app1063314.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev920356.app1063314.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev920356.app1063314.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev920356.app1063314.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only, without auto-play; a bound cache service is called directly,
            // otherwise AudioCacheService is started with the uri.
            case 12:
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null && selectedItem.isSupported() && !selectedItem.source.isLiveStream())
                    {
                        if (cacheService == null)
                        {
                            Intent downloadIntent = new Intent("com.mivorio.dev920356.app1063314.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev920356.app1063314.extra.FROM_URI", selectedItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev920356.app1063314.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        else
                        {
                            cacheService.downloadFile(selectedItem.uri);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; without one the entry does nothing.
            case 13:
                if (playlist != null && cacheService != null)
                {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null)
                    {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            // Both groups play the row, the same as a tap on it.
            case 14:
            case 15:
                playTrackAt(itemId);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only on the row the service is playing from this list; any other
            // row is ignored.
            case 16:
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.failedInARow = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.failedInARow = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Rewinds: the row being played is sought to 0 and its saved progress reset; any other
            // row only has its saved progress reset, which needs the cache service.
            case 18:
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.failedInARow = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                        changed = true;
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null)
                    {
                        if (cacheService == null)
                        {
                            Intent deleteIntent = new Intent("com.mivorio.dev920356.app1063314.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev920356.app1063314.extra.FROM_URI", selectedItem.uri);
                            startService(deleteIntent);
                        }
                        else
                        {
                            cacheService.deleteCachedFile(selectedItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group returns true, including the cases where its guards skipped the
        // action.
        return true;
    }

    /**
     * Managed dialogs: 2 is the track info view and 3 the progress dialog shown while fetching.
     * Dismissing dialog 2 with OK or cancel clears showingTrackInfo. Cancelling dialog 3 stops the
     * fetch and removes the dialog, so the next showDialog(3) builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case 2:
                // trackInfoView is kept so refreshTrackFields and onSaveInstanceState can reach
                // its child views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        if (metadataTask != null)
                        {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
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

    /**
     * The share item is pinned to the action bar when enabled and removed otherwise. refreshItem
     * is kept only when the refresh action is wanted, and a spinner requested before the menu
     * existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startRefreshWhenReady)
            {
                showRefresh();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * goto_current_track always shows the no-current-track toast. Refresh saves the scroll
     * position and re-expands the list from resources. The repeat items need a playlist; without
     * one they fall through to the superclass.
     */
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
                saveListPosition();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Prefers the service's now-playing text, wrapped by listening_to, and appends a space
            // and the uri when the item shows its url. Without a service track it describes the
            // activity's current item. Text that is still empty falls back to the app's label.
            // Example: now playing "Song" shares listening_to formatted with "Song".
            case R.id.share:
            {
                String shareText = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUrl())
                    {
                        if (shareText.length() > 0)
                        {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    shareText = describeTrack(playlist.getCurrentItem());
                }
                String text = shareText.length() == 0 ? getString(R.string.listening_to, AppInfo.getLabel(this, appNameResId)) : shareText;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                startActivity(intent);
                handled = true;
                break;
            }
            // handled stays false after applying, so the superclass also receives these two items.
            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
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

    /**
     * Runs each time a managed dialog is shown. Dialog 2 refreshes its fields. Dialog 3 starts the
     * fetch for pendingItem: live streams use Fetcher, assets use AssetMetadataTask on an opened
     * file descriptor, and other items use CacheCheckTask. With no pending item the dialog is
     * removed on the next pass of the main loop.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            refreshTrackFields();
        }
        else if (id == 3)
        {
            final AudioItem item = pendingItem;
            if (item != null)
            {
                // A live stream is queried only if its uri did not fail last time. A failed fetch
                // records the uri, so the next request shows the title at once.
                if (item.source.isLiveStream())
                {
                    if (isNewHtml(item.uri))
                    {
                        pendingItem = item;
                        Fetcher task = new Fetcher(new TrackDownloadListener(this, item));
                        metadataTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    // A stream whose uri failed last time shows its info at once, without another
                    // fetch.
                    handler.post(new ShowTrackInfoRunnable(this, item));
                    return;
                }
                pendingItem = item;
                // Used only on the CacheCheckTask path below; the asset path reports through
                // ShowTrackInfoCallback.
                MetadataListener listener = new MetadataListener()
                {
                    @Override
                    public void onMetadataReady(DownloadResult result)
                    {
                        showTrackInfo(item, result);
                    }
                };
                if (item.isAsset())
                {
                    AssetMetadataTask task = new AssetMetadataTask(new ShowTrackInfoCallback(this, item));
                    metadataTask = task;
                    try
                    {
                        String fileName = item.uri;
                        String folder = playlist.folder;
                        // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null or
                        // empty folder opens the uri as it is.
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        metadataTask = null;
                        pendingItem = null;
                        if (handler != null)
                        {
                            handler.post(new UnableToGetTrackInfoRunnable(this));
                        }
                        return;
                    }
                }
                CacheCheckTask task = new CacheCheckTask(listener);
                metadataTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            if (handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Fills the track info dialog's views from the fields. Each optional section is hidden when its
     * text is empty. The title shows a placeholder instead.
     */
    void refreshTrackFields()
    {
        if (showingTrackInfo && trackInfoView != null)
        {
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null)
            {
                titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if (artistHeading != null)
                {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null)
                {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null)
                {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (artistHeading != null)
                {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null)
                {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null)
                {
                    artistText.setVisibility(View.GONE);
                }
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if (albumHeading != null)
                {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null)
                {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null)
                {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (albumHeading != null)
                {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null)
                {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null)
                {
                    albumText.setVisibility(View.GONE);
                }
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if (yearHeading != null)
                {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null)
                {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null)
                {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (yearHeading != null)
                {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null)
                {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null)
                {
                    yearText.setVisibility(View.GONE);
                }
            }
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if (shoutcastHeading != null)
                {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null)
                {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null)
                {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (shoutcastHeading != null)
                {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null)
                {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null)
                {
                    shoutcastText.setVisibility(View.GONE);
                }
            }
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if (descriptionHeading != null)
                {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null)
                {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null)
                {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The saved offset is applied in a post, after the view has laid out the new
                    // text, so there is content to scroll to.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                if (descriptionHeading != null)
                {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null)
                {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null)
                {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Ticks the sub-menu items that match the current modes each time the menu opens; any repeat
     * mode other than ONE_TRACK and ALL_TRACKS ticks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                MenuItem checkedItem = subMenu.findItem(currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                int checkedId = R.id.repeat_mode_off;
                switch (currentRepeatMode())
                {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the storage requests from setSoundWithPermission; the row comes from
     * pendingItemId, which is still set at this point. A denial does nothing. The pending pair is
     * cleared for every code, including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdSettings.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Binds the playback and cache services and registers the three receivers, each guarded so a
     * repeated onStart does not bind or register twice; onStop undoes each step. Ends with a UI
     * refresh, which shows the idle state while no service holds this list.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        streamType = PodcastPreferences.getStreamType(this);

        // bindRequested is set before the bind, so a second onStart before onServiceConnected does
        // not bind again.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent startServiceIntent = new Intent("com.mivorio.dev920356.app1063314.audio.action.START", null, this, AudioService.class);
            startServiceIntent.putExtra("com.mivorio.dev920356.app1063314.extra.PLAYER_TYPE", 0);
            bindService(startServiceIntent, playbackConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            // cacheBound takes bindService's result, so a bind that failed is tried again on the
            // next onStart.
            cacheBound = bindService(new Intent("com.mivorio.dev920356.app1063314.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (serviceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev920356.app1063314.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev920356.app1063314.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev920356.app1063314.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev920356.app1063314.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev920356.app1063314.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null)
            {
                broadcastManager.registerReceiver(serviceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev920356.app1063314.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev920356.app1063314.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev920356.app1063314.Audio617594.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev920356.app1063314.Audio617594.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev920356.app1063314.Audio617594.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev920356.app1063314.Audio617594.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev920356.app1063314.Audio617594.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * A tint of -1 means none, and the controls keep their background; titleColor goes on to
     * applyColors, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarTint, int titleColor) {
        if (toolbarTint != -1) {
            toolbarColor = toolbarTint;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) musicControls.setBackgroundColor(toolbarColor);
        }
        applyColors(titleColor);
    }

    private int toolbarColor;

    /**
     * Set when the activity is being kept across a configuration change; onPause resets it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Coming back to an expandable list: it is expanded again when the last result was an
     * expansion, or reloaded from a saved file no older than a day; any other status keeps the
     * list as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdSettings.refresh();

            LoadStatus loadStatus = Audio617594_PlaylistManager.getStatus(this);
            if (loadStatus == LoadStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (loadStatus == LoadStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * The scroll position is stored on every pause so a new instance can restore it.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the track info dialog state, the refresh flags and the title text for onCreate to
     * restore. The scroll offset is read from the live view only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null)
            {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startRefreshWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }


    /**
     * Saves an expandable list unless a save is already running, cancels the cache sync, unbinds
     * both services, unregisters the receivers and drops the title and seek bar references. The
     * connection callbacks do not run on unbind, so the flags are cleared here; audioService keeps
     * its reference until onDestroy.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            if (!Audio617594_PlaylistManager.isSaving(this))
            {
                savePlaylistState();
            }
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding on bindRequested too covers a bind that was issued but has not connected yet.
        if (serviceBound || bindRequested)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (serviceReceiver != null)
        {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;
        hideRefresh();
    }

    /**
     * Stops a running metadata fetch so its result does not reach a destroyed activity.
     */
    @Override
    public void onDestroy()
    {
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Sets up views and listeners, restores dialog and refresh state, reads a launch track, then
     * gets the playlist: an expandable list is loaded through the manager, otherwise it is built
     * from the resource arrays at once. While the manager is still loading, nothing new is started
     * and only the flags and spinner are set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio617594_activity_title);

        // The stub is replaced by the music_controls layout; NO_ID leaves the inflated root with
        // the id from its own layout.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null)
            {
                controlsStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows keep a fixed size, so adapter changes do not resize the RecyclerView itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1)
        {
            appNameResId = AppInfo.getLabelResId(this);
        }

        boolean restoringTrackInfo;
        // True when the info dialog was showing or a fetch was in progress; the load below then
        // passes 0 instead of a day.
        if (savedInstanceState != null)
        {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                restoringTrackInfo = true;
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
            {
                setTitleText(statusText);
            }
            startRefreshWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 when absent; refreshList or onServiceConnected plays this row once.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // A load already running, for example across recreation, is not started a second time.
        if (!Audio617594_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio617594_track_types, R.array.Audio617594_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                // A fixed list is built directly from the resource arrays and shown without the
                // manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio617594/playlist_1063314_920356_617594";
                Playlist.PlaylistExpander loadedExpander = expander.fromResources(this, R.array.Audio617594_track_files,
                        R.array.Audio617594_track_titles,
                        R.array.Audio617594_track_descriptions,
                        R.array.Audio617594_track_types);
                loadedExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loadedExpander.shuffleMode = currentShuffleMode();
                loadedExpander.repeatMode = currentRepeatMode();
                loadedExpander.ownerName = getClass().getName();
                playlist = loadedExpander.build();
                refreshList();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // Chained assignment: both flags take the same value.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio617594_track_types, R.array.Audio617594_track_files);
            }
            if (Audio617594_PlaylistManager.isExpanding(this))
            {
                showRefresh();
            }
        }

        // The volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdSettings.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Records the display rotation at creation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }
        // Initial tint from the theme; onToolbarSwatchReady repaints once toolbar colors are
        // known.
        applyColors(-1);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Uses the static parentChecker shared by all instances.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
}
