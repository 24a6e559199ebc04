/*
 * Runs the player screen for one list of tracks: Audio618068_PlaylistManager loads or rebuilds the
 * list through started-service intents and answers with local broadcasts, while playback goes
 * through an AudioService the screen binds in onStart and unbinds in onStop. The list object is
 * passed to the manager through its static current-playlist slot and handed to the service, whose
 * own copy the screen adopts when the two match. Shuffle and repeat modes live in shared
 * preferences and are pushed onto both lists. A row's context menu fetches track info into two
 * managed dialogs, or sets the track as a system sound after a write-settings grant and a storage
 * permission.
 */
package com.mivorio.dev920356.app1063314;

import android.Manifest;
import android.app.Dialog;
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
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev920356.app1063314.Playlist.RepeatMode;
import com.mivorio.dev920356.app1063314.Playlist.ShuffleMode;

import java.io.IOException;

/**
 * The player screen of playlist 618068. Its list comes from its manager, Audio618068_PlaylistManager:
 * loaded from the saved file when it is less than a day old, else expanded from the track arrays
 * and saved. A tap plays a track through AudioService; the context menu shows a track's info
 * (through MetadataFetchListener, ShowEmptyTrackInfoRunnable, TrackInfoDialogCallback618068 and
 * TrackInfoErrorRunnable618068), sets it as ringtone, notification or alarm sound, or shares it.
 */
public class Audio618068 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // context menu groups; the ringtone ones double as permission request codes
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    /**
     * Group ids carry the action and item ids carry the row position, so onContextItemSelected
     * reads both back from one MenuItem.
     */
    private static final int CONTEXT_MENU_TRACK_INFO = 6;

    /**
     * Ids for showDialog: onCreateDialog builds each dialog once, onPrepareDialog runs on every
     * showing, and removeDialog makes the next showing build it anew.
     */
    static final int MODAL_DIALOG_TRACK_INFO = 2;
    static final int MODAL_DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult resumes the pending
     * sound request only for this code.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private static final String PREFIX = "com.mivorio.dev920356.app1063314.";
    private static final String MANAGER_PREFIX = PREFIX + "Audio618068.PlaylistManager.";
    private static final String MANAGER_EXTRA = PREFIX + "PlaylistManager.extra.";
    private static final String ASSET_FOLDER = "Audio618068";
    private static final String PLAYLIST_ID = ASSET_FOLDER + "/playlist_1063314_920356_618068";
    private static final String PLAYLIST_FILE = "Audio618068_playlist.json";
    /**
     * A saved list older than one day is not accepted by the manager's load, which then leads to a
     * rebuild from the resource arrays.
     */
    private static final long PLAYLIST_MAX_AGE_MILLIS = DateUtils.DAY_IN_MILLIS;

    /**
     * Shared by every instance of this screen; isParentReachable asks it with this screen and the
     * string material.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Built on the thread that creates the screen, so its posts run there; it defers dialog
     * changes until the current dialog callback has returned.
     */
    private final Handler handler = new Handler();

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * serviceBindPending is set when bindService is called and serviceBound once
     * onServiceConnected runs; onStop clears both, so each start binds at most once.
     */
    private AudioService audioService;
    private boolean serviceBound;
    private boolean serviceBindPending;

    /**
     * The list in the recycler, null until the manager delivers one; it can be replaced by the
     * manager's list or by the service's matching copy.
     */
    private Playlist playlist;
    private RecyclerView recyclerView;

    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * The last text given to setTrackTitle; the receivers compare it with the no-track string to
     * decide whether a new title may replace it.
     */
    private String statusText;
    private boolean blinkOn;
    /**
     * Tints for the mode indicators; applyToolbarTheme derives both from the toolbar theme or the
     * swatch's text colour.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    private Toast toast;

    /**
     * The menu's refresh item, null before onCreateOptionsMenu; its action view is swapped for a
     * ProgressBar while the list expands.
     */
    private MenuItem refreshAction;
    // start the refresh spinner once the menu exists
    private boolean startProgressWhenReady;

    /**
     * Set in onCreate from the application's label resource; AppInfo.getLabel falls back to the
     * package manager's label when it isn't positive.
     */
    private int appNameResId = -1;

    // request type and track index kept while a permission is asked for; -1 when none
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;

    // the track info flow: dialog 3 while the info is fetched, then dialog 2 shows these fields
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog, saved across recreation and applied after layout; each new
     * info resets it to 0.
     */
    private int trackInfoScrollY;
    /**
     * The texts the info dialog shows; each is written to the saved state and restored in
     * onCreate, so a reopened dialog shows the same content.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from when the info dialog is shown until OK or cancel; onCreate uses it to accept a
     * saved list of any age.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched; set before the progress dialog shows, read by
     * onPrepareDialog, and cleared by resetTrackInfoState.
     */
    private AudioItem pendingTrackInfoItem;
    /**
     * The running fetch, kept so that onDestroy or cancelling the progress dialog can cancel it.
     */
    MetadataTask infoLoadTask;
    // the stream whose status page failed last; it isn't asked again
    volatile String lastBadHtml;

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to this app's LocalBinder, whose serviceReference yields the
            // service object.
            audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
            serviceBound = true;
            // A service with no list gets this screen's list; one holding a different list keeps
            // it, and the controls then show no playback for this screen.
            if (playlist != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    handPlaylistToService();
                } else if (playlist.matches(serviceList)) {
                    // The service's copy is adopted, so that modes and rows follow what it plays.
                    playlist = serviceList;
                    ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
                }
            }
            updatePlayerUi();
            // A list already paused in the service blinks its time at once, without waiting for a
            // state change to be broadcast.
            if (isPlaylistPlaying() && audioService.isPaused()) {
                startBlinking();
            }
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared here; audioService stays set until onDestroy.
            serviceBound = false;
        }
    };

    // toggles the current time while playback is paused
    private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick shows the time when blinkOn is set and hides it otherwise, then flips
            // blinkOn.
            currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
            blinkOn = !blinkOn;
        }
    });

    /**
     * Polls the service position once a second and re-posts itself only while the service plays,
     * so a pause or stop ends the loop; updatePlayerUi and onStop remove pending runs.
     */
    private Runnable progressRunner = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                int position = audioService.getCurrentPosition();
                seekBar.setProgress(position);
                setTimeText(R.id.time_current, TimeFormat.format(position));
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunner, 1000L);
                }
            }
        }
    };

    @Override
    protected void setContentView() {
        // Supplies the screen's layout to the base screen's content setup.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio618068_activity_title);

        // The controls' root keeps its own id (music_controls), so later lookups find it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        stub.setLayoutResource(R.layout.music_controls);
        stub.setInflatedId(ViewStub.NO_ID);
        stub.inflate();
        // All six controls share this screen's onClick, which tells them apart by view id.
        for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat}) {
            findViewById(id).setOnClickListener(this);
        }
        currentTimeView = (TextView) findViewById(R.id.time_current);
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Only user drags seek, and only while the service holds this list; the poll's own
                // setProgress calls arrive with fromUser false and are ignored.
                if (fromUser && isPlaylistPlaying()) {
                    audioService.seekTo(progress);
                    setTimeText(R.id.time_current, TimeFormat.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes don't alter the recycler's own size, so layout need not measure it again.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter starts with no list; setPlaylist gives it one once the manager or the
        // service provides it.
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, null, R.layout.audio_list_row_audio618068));

        appNameResId = AppInfo.getLabelResId(this);

        // Restores what onSaveInstanceState wrote under the same keys; a missing key gives null,
        // false or the 0 default.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        }

        // While the manager is already loading or expanding, its broadcast will bring the list, so
        // no second request goes out; an expansion in progress only needs its spinner back.
        if (!Audio618068_PlaylistManager.isLoadingOrExpanding(this)) {
            // With track info pending any saved list will do, so that the item stays the same.
            boolean trackInfoPending = showingTrackInfo || pendingTrackInfoItem != null;
            // Example: with the info dialog open, a saved list a week old is still loaded rather
            // than rebuilt.
            loadPlaylistFile(trackInfoPending ? 0L : PLAYLIST_MAX_AGE_MILLIS);
        } else if (Audio618068_PlaylistManager.isExpanding(this)) {
            showRefreshItem();
        }

        // allow using this app's volume controls for itself
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // When the country isn't known yet AdSettings only marks the ad as delayed, and
        // onDelayedAdLoad calls this again later.
        AdSettings.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // -1 takes the colours from the toolbar theme until a swatch arrives.
        applyToolbarTheme(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdSettings.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStart() {
        super.onStart();

        // The pending flag keeps a second bindService from going out between the call and
        // onServiceConnected.
        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            Intent intent = new Intent(PREFIX + "audio.action.START", null, this, AudioService.class);
            intent.putExtra(PREFIX + "extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service for the binding; playTrack and the play button
            // also start it so it outlives the binding.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers go to the local broadcast manager, so they hear broadcasts from this process;
        // each is created once per start and dropped in onStop.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(PREFIX + "broadcast.STATE_CHANGED");
            filter.addAction(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction(PREFIX + "broadcast.POSITION_CHANGED");
            filter.addAction(PREFIX + "broadcast.TRACK_CHANGED");
            filter.addAction(PREFIX + "broadcast.ERROR");
            // A filter category doesn't stop an intent without categories from matching, so the
            // service's plain broadcasts still arrive.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(MANAGER_PREFIX + "broadcast.PLAYLIST_LOADED");
            filter.addAction(MANAGER_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(MANAGER_PREFIX + "broadcast.PLAYLIST_SAVED");
            filter.addAction(MANAGER_PREFIX + "broadcast.PLAYLIST_EXPANDED");
            filter.addAction(MANAGER_PREFIX + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        updatePlayerUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Lets AdSettings show a loaded interstitial, or load a used one again, when the screen
        // comes back.
        AdSettings.refresh();
        // A list expanded while away is expanded again; a saved one is reloaded.
        LoadStatus loadStatus = Audio618068_PlaylistManager.loadStatus(this);
        // Any other status leaves the list as it is.
        if (loadStatus == LoadStatus.EXPANDED) {
            expandPlaylist();
        } else if (loadStatus == LoadStatus.SAVED) {
            loadPlaylistFile(PLAYLIST_MAX_AGE_MILLIS);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // A list the manager isn't saving yet is written out before the screen leaves view.
        if (playlist != null && !Audio618068_PlaylistManager.isSavingOrExpanding(this)) {
            // Example: a list loaded from file and then shuffled here is saved now, while a list
            // the manager is still expanding is left to the save that follows its expansion.
            savePlaylistFile();
        }

        // unbindService runs also when the bind is only pending, which drops the connection before
        // it is made.
        if (serviceBound || serviceBindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Stops the polling and blinking, which would otherwise go on while the screen is hidden.
        seekBar.removeCallbacks(progressRunner);
        blinkRunner.stop();
        hideRefreshItem();
    }

    @Override
    public void onDestroy() {
        // Cancels a running info fetch and forgets the pending item before the screen goes away.
        if (infoLoadTask != null) {
            infoLoadTask.cancel(true);
        }
        resetTrackInfoState();
        // Later service calls see null and skip, as onServiceConnected won't run for this instance
        // again.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is saved only while a fetch is pending; onCreate then reads null for it.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is read only while the dialog shows; otherwise the last stored
        // one is written.
        if (showingTrackInfo && trackInfoView != null) {
            trackInfoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
        }
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
    }

    // ---- the list, through Audio618068_PlaylistManager

    private void loadPlaylistFile(long maxAgeMillis) {
        Intent intent = new Intent(MANAGER_PREFIX + "action.LOAD", null, this, Audio618068_PlaylistManager.class);
        intent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE);
        // 0 takes a saved list of any age.
        intent.putExtra(MANAGER_EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
        // The answer comes back to PlaylistManagerReceiver as a manager broadcast, where
        // PLAYLIST_NOT_LOADED leads to expandPlaylist.
        startService(intent);
    }

    /** Builds the list again from the track arrays, saved once expanded; the spinner shows meanwhile. */
    private void expandPlaylist() {
        // The new list takes the modes stored in preferences, so a rebuild keeps the user's
        // shuffle and repeat choices.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(PLAYLIST_ID, getClass().getName());
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        // The manager expands the list parked in it.
        Audio618068_PlaylistManager.setCurrentPlaylist(expander.build());
        // The expand intent goes out only after the list is parked, so the manager finds it when
        // handling the intent.
        Intent intent = new Intent(MANAGER_PREFIX + "action.EXPAND", null, getApplicationContext(), Audio618068_PlaylistManager.class);
        // The track data is passed as the ids of four string-array resources.
        intent.putExtra(MANAGER_EXTRA + "FILES_RES_ID", R.array.Audio618068_track_files);
        intent.putExtra(MANAGER_EXTRA + "TITLES_RES_ID", R.array.Audio618068_track_titles);
        intent.putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio618068_track_descriptions);
        intent.putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio618068_track_types);
        intent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE);
        // With this extra the expanded list is also written to PLAYLIST_FILE, so a start within
        // the next day loads it instead of rebuilding.
        intent.putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stays until PLAYLIST_EXPANDED or an expansion error arrives.
        showRefreshItem();
    }

    private void savePlaylistFile() {
        Intent intent = new Intent(MANAGER_PREFIX + "action.SAVE", null, this, Audio618068_PlaylistManager.class);
        intent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE);
        // The manager saves the list parked in it.
        Audio618068_PlaylistManager.setCurrentPlaylist(playlist);
        // The list is parked before startService, so the manager finds this list when it handles
        // the intent.
        startService(intent);
    }

    /** Handles the manager's broadcasts: a loaded or expanded list is shown, a missing one expanded. */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((MANAGER_PREFIX + "broadcast.PLAYLIST_LOADED").equals(action)
                    || (MANAGER_PREFIX + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                // The list itself comes from the manager's static slot, not from the intent; a
                // null slot leaves the screen's list as it was.
                Playlist loaded = Audio618068_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    // Modes from preferences override whatever the file or the expander stored.
                    playlist.repeatMode = getRepeatMode();
                    playlist.shuffleMode = getShuffleMode();
                    // The list is aligned with the service before the adapter sees it, so the
                    // highlighted row follows what plays.
                    mergeServicePlaylist(playlist);
                    ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
                    updateModeIndicators();
                    updatePlayerUi();
                }
                // Only an expansion showed the spinner, so only its broadcast hides it; a plain
                // load leaves it as it is.
                if ((MANAGER_PREFIX + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                    hideRefreshItem();
                }
            } else if ((MANAGER_PREFIX + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // A list the manager couldn't load is rebuilt from the resource arrays, which also
                // saves it.
                expandPlaylist();
            } else if ((MANAGER_PREFIX + "broadcast.ERROR").equals(action)
                    && LoadStatus.ERROR_EXPANDING.name().equals(intent.getStringExtra(MANAGER_EXTRA + "STATUS"))) {
                // Only an expansion error stops the spinner; other manager errors are not acted on
                // here.
                hideRefreshItem();
            }
        }
    }

    /**
     * Hands a new copy of the list to a service that plays this list or none, on the track and in
     * the state it plays.
     */
    private void mergeServicePlaylist(Playlist newList) {
        // Without a bound service nothing is handed over; onServiceConnected does it once the
        // service connects.
        if (audioService == null) {
            return;
        }
        Playlist serviceList = audioService.getPlaylist();
        if (serviceList != null && serviceList.size() > 0) {
            // A service playing another list keeps it untouched.
            if (!serviceList.matches(newList)) {
                return;
            }
            // Example: the service plays an item found at index 4 of the new list, so the new
            // list's cursor moves to 4 and takes the service's playback state, and swapping lists
            // doesn't jump tracks.
            AudioItem current = audioService.getCurrentItem();
            int index = current != null ? newList.indexOf(current) : -1;
            if (newList.isValidIndex(index)) {
                newList.setCurrentIndex(index);
            }
            newList.playbackState = audioService.getPlaybackState();
        }
        // Also reached when the service has no list; at its one call site playlist and newList are
        // the same object.
        handPlaylistToService();
    }

    private void handPlaylistToService() {
        // Every caller has a bound service at this point: onServiceConnected sets it, and the
        // other callers check audioService first.
        audioService.setPlaylist(playlist);
        audioService.failedInARow = 0;
        audioService.setAutoPlay(false);
    }

    private void showRefreshItem() {
        if (refreshAction != null) {
            // A ProgressBar as action view turns the refresh icon into a spinner; a null view
            // brings the icon back.
            MenuItemCompat.setActionView(refreshAction, new ProgressBar(this));
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshItem() {
        if (refreshAction != null) {
            MenuItemCompat.setActionView(refreshAction, null);
        }
        startProgressWhenReady = false;
    }

    // ---- playback

    /** True while the service holds this screen's list, whatever it does with it. */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
        }
    }

    private void playTrack(int trackIndex) {
        if (playlist == null || playlist.getItem(trackIndex) == null) {
            return;
        }
        // The list's cursor moves even without a service, so the row is selected and a later play
        // starts from it.
        playlist.setCurrentIndex(trackIndex);
        if (audioService == null) {
            return;
        }
        handPlaylistToService();
        // The play intent takes its action from the service and names the track by index.
        Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
        intent.putExtra(PREFIX + "extra.TRACK_INDEX", trackIndex);
        // Started, not only bound, so that it plays on once the screen unbinds.
        startService(intent);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                handPlaylistToService();
                Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
                // The list's current index, or 0 without a list, tells the service which track to
                // play.
                intent.putExtra(PREFIX + "extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra(PREFIX + "extra.PLAYER_TYPE", 0);
                startService(intent);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, AudioService.class));
            }
        } else if (id == R.id.prev || id == R.id.next) {
            // The service moves on its own list; else only this list's cursor moves.
            if (isPlaylistPlaying()) {
                String action = id == R.id.prev ? audioService.getPrevAction() : audioService.getNextAction();
                startService(new Intent(action, null, this, AudioService.class));
            } else if (playlist != null) {
                if (id == R.id.prev) {
                    playlist.previous();
                } else {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                }
                // The cursor moved only in this list, so the adapter is refreshed to move the
                // highlight.
                recyclerView.getAdapter().notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // A tap toggles between the two modes and shows a toast; the options menu sets a mode
            // directly and shows none.
            if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles through OFF, ONE_TRACK and ALL_TRACKS, then back to OFF.
            switch (getRepeatMode()) {
                // Example: a tap in OFF sets ONE_TRACK with its message, the next ALL_TRACKS, and
                // the next OFF again.
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                default:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    private void updatePlayerUi() {
        if (isPlaylistPlaying()) {
            seekBar.setEnabled(true);
            // With a track loaded, the seek range, title, position and both times come from the
            // service, and the poll is re-posted only while it plays, after any earlier post is
            // removed so two loops never run.
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                setTrackTitle(audioService.getNowPlayingText());
                seekBar.setProgress(audioService.getCurrentPosition());
                setTimeText(R.id.time_current, TimeFormat.format(audioService.getCurrentPosition()));
                setTimeText(R.id.time_total, TimeFormat.format(audioService.getDuration()));
                seekBar.removeCallbacks(progressRunner);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunner, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            // Any other list, or none, puts the controls in their idle state with the no-track
            // title.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setTimeText(R.id.time_current, "0:00");
            setTimeText(R.id.time_total, "0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
        }
        // Rows are redrawn in both cases so the playing row's look follows the service.
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    /** Follows the service's broadcasts while it holds this screen's list. */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts while the service holds another list are ignored, so it doesn't move
            // these controls.
            if (!isPlaylistPlaying()) {
                return;
            }
            String action = intent.getAction();
            if ((PREFIX + "broadcast.STATE_CHANGED").equals(action)) {
                // The STATE extra must name a PlaybackState constant, as valueOf accepts nothing
                // else.
                switch (AudioService.PlaybackState.valueOf(intent.getStringExtra(PREFIX + "extra.STATE"))) {
                    // A track about to play shows its title and the pause button, with the time
                    // back at zero.
                    case Preparing:
                        setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        seekBar.setProgress(0);
                        setTimeText(R.id.time_current, "0:00");
                        break;
                    case Stopped:
                        seekBar.setProgress(0);
                        setTimeText(R.id.time_current, "0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A "no track" title stays; any other is cleared.
                        if (!getString(R.string.no_track).equals(statusText)) {
                            setTrackTitle("");
                        }
                        break;
                    // updatePlayerUi reads the duration and restarts the position poll.
                    case Playing:
                        updatePlayerUi();
                        stopBlinking();
                        break;
                    // The poll stops on its own once the service no longer plays; the time blinks
                    // instead.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                }
                recyclerView.getAdapter().notifyDataSetChanged();
            } else if ((PREFIX + "broadcast.POSITION_CHANGED").equals(action)) {
                int position = intent.getIntExtra(PREFIX + "extra.SEEK_POSITION", 0);
                seekBar.setProgress(position);
                setTimeText(R.id.time_current, TimeFormat.format(position));
            } else if ((PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").equals(action)) {
                String text = intent.getStringExtra(PREFIX + "extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no-track string.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService.isStopped() && !getString(R.string.no_track).equals(statusText)) {
                    // while stopped, only a shown "no track" gives way to a new text
                    text = "";
                }
                setTrackTitle(text);
            } else if ((PREFIX + "broadcast.ERROR").equals(action)) {
                // An error message replaces the title; a broadcast without one changes nothing.
                String message = intent.getStringExtra(PREFIX + "extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    private void startBlinking() {
        blinkRunner.start();
    }

    private void stopBlinking() {
        blinkRunner.stop();
        // The time is made visible again, since the last tick may have hidden it.
        currentTimeView.setVisibility(View.VISIBLE);
    }

    private void setTrackTitle(String title) {
        // The text is kept so the receivers can tell whether the no-track string is showing.
        statusText = title;
        ((TextView) findViewById(R.id.track_title)).setText(title);
    }

    private void setTimeText(int viewId, String text) {
        ((TextView) findViewById(viewId)).setText(text);
    }

    // shows the pause button while this screen's list plays, else the play button
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlaylistPlaying();
        findViewById(R.id.play).setVisibility(showPause ? View.GONE : View.VISIBLE);
        findViewById(R.id.pause).setVisibility(showPause ? View.VISIBLE : View.GONE);
    }

    // ---- shuffle and repeat, kept in the player's preferences

    private SharedPreferences getPrefs() {
        // The mode preferences are read by name and shared by whatever else opens this file; the
        // keys hold enum names.
        return getSharedPreferences(PREFIX + "AudioActivity", MODE_PRIVATE);
    }

    private ShuffleMode getShuffleMode() {
        // Absent keys give SEQUENTIAL here and OFF for repeat.
        return ShuffleMode.valueOf(getPrefs().getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
    }

    private RepeatMode getRepeatMode() {
        return RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", RepeatMode.OFF.name()));
    }

    /** Shuffles this list and the service's, unless the service's is already in this order. */
    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // This list is reshuffled each time shuffle is set on.
                playlist.shuffle();
            }
        }
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            // Example: after onServiceConnected adopted the service's copy both names refer to one
            // list, which the step above has shuffled already, so it isn't shuffled again.
            if (shuffleMode == ShuffleMode.SHUFFLE && !serviceList.hasSameTracks(playlist)) {
                serviceList.shuffle();
            }
        }
        // The mode is stored before updateModeIndicators, which reads it back from preferences.
        getPrefs().edit().putString("PLAYLIST_MODE", shuffleMode.name()).commit();
        updateModeIndicators();
        showToast(message);
    }

    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            // The service gets the mode through its setter and this list directly, so a list
            // adopted from the service is set both ways.
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        getPrefs().edit().putString("REPEAT_MODE", repeatMode.name()).commit();
        updateModeIndicators();
        showToast(message);
    }

    /**
     * Example: ONE_TRACK shows the repeat-one icon in the active colour, OFF the plain repeat icon
     * in the inactive one, and shuffle on tints its indicator active.
     */
    private void updateModeIndicators() {
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        shuffleIndicator.setColorFilter(getShuffleMode() == ShuffleMode.SHUFFLE ? activeColor : inactiveColor, PorterDuff.Mode.SRC_IN);
        RepeatMode repeatMode = getRepeatMode();
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        repeatIndicator.setImageResource(repeatMode == RepeatMode.ONE_TRACK ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp);
        repeatIndicator.setColorFilter(repeatMode == RepeatMode.OFF ? inactiveColor : activeColor, PorterDuff.Mode.SRC_IN);
    }

    // one toast, its text replaced, so repeated taps don't queue messages
    private void showToast(String message) {
        // A null or empty message, as the options menu passes, shows nothing.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(message);
            toast.show();
        }
    }

    // ---- options menu

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem shareItem = menu.findItem(R.id.share);
        // Share is placed in the toolbar with its own icon, whatever the menu resource says.
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setIcon(R.drawable.ic_share_black_24dp);
        refreshAction = menu.findItem(R.id.refresh);
        if (startProgressWhenReady) {
            showRefreshItem();
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The checked items follow the stored modes each time the menu opens, including after a
        // tap on the indicators.
        menu.findItem(getShuffleMode() == ShuffleMode.SHUFFLE ? R.id.shuffle_mode_on : R.id.shuffle_mode_off).setChecked(true);
        RepeatMode repeatMode = getRepeatMode();
        menu.findItem(repeatMode == RepeatMode.ONE_TRACK ? R.id.repeat_mode_single
                : repeatMode == RepeatMode.ALL_TRACKS ? R.id.repeat_mode_all : R.id.repeat_mode_off).setChecked(true);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // This screen always answers that there is no current track.
        if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (id == R.id.refresh) {
            expandPlaylist();
        } else if (id == R.id.shuffle_mode_off || id == R.id.shuffle_mode_on) {
            setShuffleMode(id == R.id.shuffle_mode_on ? ShuffleMode.SHUFFLE : ShuffleMode.SEQUENTIAL, null);
        } else if ((id == R.id.repeat_mode_off || id == R.id.repeat_mode_single || id == R.id.repeat_mode_all) && playlist != null) {
            setRepeatMode(id == R.id.repeat_mode_single ? RepeatMode.ONE_TRACK
                    : id == R.id.repeat_mode_all ? RepeatMode.ALL_TRACKS : RepeatMode.OFF, null);
        } else if (id == R.id.stop) {
            if (audioService != null) {
                // Stop goes to the service as a started intent, like play and pause.
                startService(new Intent(audioService.getStopAction(), null, this, AudioService.class));
            }
        } else if (id == R.id.share) {
            // The track playing wins over the list's current one; a remote track adds its address.
            String shareText = "";
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                // The no-track placeholder is never shared as a title.
                if (title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, title);
                }
                AudioItem current = audioService.getCurrentItem();
                if (current != null && current.showsUrl()) {
                    shareText += (shareText.length() > 0 ? " " : "") + current.uri;
                }
            } else if (playlist != null && playlist.getCurrentItem() != null) {
                shareText = buildShareText(playlist.getCurrentItem());
            }
            // Example: with no service track and no list, the text names the app through its
            // label.
            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, AppInfo.getLabel(this, appNameResId));
            }
            share(shareText);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    // ---- the rows' context menu: track info, ringtone, notification and alarm sounds, share

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The row travels as the item id and the action as the group id.
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        if (item == null) {
            return;
        }
        menu.setHeaderTitle(item.title);
        // Track info comes first; each entry's group id names its action and its item id the row.
        menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        // Only a device with a phone gets the ringtone entry.
        if (hasTelephony()) {
            menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        menu.add(CONTEXT_MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        menu.add(CONTEXT_MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the row position set in onCreateItemContextMenu; item can be null, which
        // each action checks.
        int position = menuItem.getItemId();
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        switch (menuItem.getGroupId()) {
            case CONTEXT_MENU_TRACK_INFO:
                if (item != null) {
                    // onPrepareDialog starts the fetch for the item.
                    pendingTrackInfoItem = item;
                    showDialog(MODAL_DIALOG_GETTING_TRACK_INFO);
                }
                return true;
            case CONTEXT_MENU_RINGTONE:
            case CONTEXT_MENU_NOTIFICATION:
            case CONTEXT_MENU_ALARM:
                // The write-settings grant comes first, then the storage permission.
                if (canWriteSettings()) {
                    // The group id becomes both the request type and the permission request code.
                    requestStoragePermissionThenSet(menuItem.getGroupId(), position);
                } else {
                    requestWriteSettingsThenSet(menuItem.getGroupId(), position);
                }
                return true;
            case CONTEXT_MENU_SHARE:
                if (item != null) {
                    share(buildShareText(item));
                } else {
                    Toast.makeText(this, playlist != null ? R.string.error_could_not_get_selected_item : R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    /** "Title (album, artist, year)", empty parts left out, then a remote track's address. */
    private String buildShareText(AudioItem item) {
        String text = item.title != null ? item.title : "";
        StringBuilder details = new StringBuilder();
        // Example: title Song, empty album, artist Band and year 1999 give Song (Band, 1999); an
        // item without a title gets no details, only its address when it shows one.
        for (String detail : new String[] {item.album, item.artist, item.year}) {
            if (detail != null && detail.length() > 0) {
                details.append(details.length() > 0 ? ", " : "").append(detail);
            }
        }
        if (text.length() > 0 && details.length() > 0) {
            text += " (" + details + ")";
        }
        if (item.showsUrl()) {
            text += (text.length() > 0 ? " " : "") + item.uri;
        }
        return getString(R.string.listening_to, text);
    }

    private void share(String text) {
        // A plain-text send intent, so the user picks the app that shares it.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(intent);
    }

    // ---- ringtone, notification and alarm sounds, with their permission steps

    private boolean canWriteSettings() {
        // Before Android M there is no write-settings grant to ask for, so it counts as given.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as a phone; only PHONE_TYPE_NONE rules one out.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener) {
        // OK and Cancel share one listener that tells them apart by which; cancelling by back
        // clears the pending request.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        clearPendingPermissionRequest();
                    }
                })
                .create()
                .show();
    }

    private void clearPendingPermissionRequest() {
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /** Asks the user to let the app change system settings; onActivityResult goes on. */
    private void requestWriteSettingsThenSet(int requestType, int trackIndex) {
        // The request is stored first, because the settings screen comes back through
        // onActivityResult with nothing but the request code.
        pendingPermissionRequest = requestType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package URI opens this app's own entry in the write-settings screen.
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                } else {
                    clearPendingPermissionRequest();
                }
            }
        });
    }

    /** Sets the sound once storage may be written; else asks, and onRequestPermissionsResult goes on. */
    private void requestStoragePermissionThenSet(final int requestType, int trackIndex) {
        // The request is stored even when the permission is held, and cleared again once the sound
        // is set.
        pendingPermissionRequest = requestType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            setAsRingtoneOrSound(trackIndex, ringtoneTypeOf(requestType));
            clearPendingPermissionRequest();
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        // The request type travels as the request code, so
                        // onRequestPermissionsResult learns the sound type from it.
                        ActivityCompat.requestPermissions(Audio618068.this,
                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
                    } else {
                        clearPendingPermissionRequest();
                    }
                }
            });
        } else {
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            // The result code isn't used; the grant is checked again directly, and both the stored
            // type and row must still be set.
            if (canWriteSettings() && pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                requestStoragePermissionThenSet(pendingPermissionRequest, pendingTrackIndex);
            } else {
                clearPendingPermissionRequest();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == CONTEXT_MENU_RINGTONE || requestCode == CONTEXT_MENU_NOTIFICATION || requestCode == CONTEXT_MENU_ALARM) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // pendingTrackIndex still holds the row chosen before the request; the pending
                // state is cleared afterwards whatever the answer.
                setAsRingtoneOrSound(pendingTrackIndex, ringtoneTypeOf(requestCode));
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        clearPendingPermissionRequest();
    }

    private static int ringtoneTypeOf(int requestType) {
        // Example: 2 maps to TYPE_NOTIFICATION; anything other than 1 or 2 falls to TYPE_ALARM.
        return requestType == CONTEXT_MENU_RINGTONE ? RingtoneManager.TYPE_RINGTONE
                : requestType == CONTEXT_MENU_NOTIFICATION ? RingtoneManager.TYPE_NOTIFICATION : RingtoneManager.TYPE_ALARM;
    }

    /** Needs mounted storage, a track that isn't a live stream, and a phone for a ringtone. */
    private void setAsRingtoneOrSound(int trackIndex, int typeId) {
        AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
        String problem = null;
        // Checks run in order and the first that fails is toasted: storage, item, live stream,
        // then a phone for a ringtone.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            problem = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(typeId));
        } else if (item == null) {
            problem = getString(playlist != null ? R.string.error_could_not_get_selected_item : R.string.error_no_playlist);
        } else if (item.source.isLiveStream()) {
            problem = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(typeId));
        } else if (typeId == RingtoneManager.TYPE_RINGTONE && !hasTelephony()) {
            problem = getString(R.string.unable_to_set_ringtone_on_wifi);
        }
        if (problem != null) {
            Toast.makeText(this, problem, Toast.LENGTH_LONG).show();
            return;
        }
        // The item, its folder and the sound type go to SetRingtoneService, which does the
        // setting; the screen doesn't wait for it.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra(PREFIX + "SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra(PREFIX + "SetRingtoneService.RINGTONE_TYPE", typeId);
        startService(intent);
    }

    private String getRingtoneTypeName(int typeId) {
        return getString(typeId == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound
                : typeId == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.ringtone);
    }

    // ---- track info: dialog 3 while fetching, then dialog 2

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == MODAL_DIALOG_TRACK_INFO) {
            // Built once; onPrepareDialog fills it each time it shows.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            // Cancelable, and both OK and cancel clear showingTrackInfo; the built dialog is kept
            // for the next showing.
            return new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // so that a recreated screen doesn't show it again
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
        } else if (id == MODAL_DIALOG_GETTING_TRACK_INFO) {
            // An indeterminate spinner; only its cancel listener ties it to the running fetch.
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // With a task running, cancelling also stops the fetch and drops the dialog so
                    // the next showing builds a new one; with none, cancel only hides it.
                    if (infoLoadTask != null) {
                        infoLoadTask.cancel(true);
                        resetTrackInfoState();
                        removeDialog(MODAL_DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == MODAL_DIALOG_TRACK_INFO) {
            // The info dialog is filled from the fields on each showing, including one restored
            // after recreation.
            updateTrackInfoViews(this);
        } else if (id == MODAL_DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = pendingTrackInfoItem;
            if (item == null) {
                // Nothing to fetch: the dialog goes once this showDialog is done.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(MODAL_DIALOG_GETTING_TRACK_INFO);
                    }
                });
            } else if (item.source.isLiveStream()) {
                // A stream whose status page failed last time shows its title and description only.
                if (hasNewBadHtml(item.uri)) {
                    // The task is stored in infoLoadTask before it runs, so cancelling the spinner
                    // can stop it.
                    Fetcher fetcher = new Fetcher(new MetadataFetchListener(this, item));
                    infoLoadTask = fetcher;
                    fetcher.execute(item.uri);
                } else {
                    // Posted, so the title-only info shows after this onPrepareDialog has
                    // returned.
                    handler.post(new ShowEmptyTrackInfoRunnable(this, item));
                }
            } else if (item.isAsset()) {
                // The callback receives the asset's tags and shows them in the info dialog.
                AssetMetadataTask task = new AssetMetadataTask(new TrackInfoDialogCallback618068(this, item));
                infoLoadTask = task;
                try {
                    // openFd takes only assets stored uncompressed. The list may still be loading
                    // when a recreated screen fetches again, so the folder is the screen's own.
                    task.execute(getAssets().openFd(ASSET_FOLDER + "/" + item.uri));
                } catch (IOException e) {
                    e.printStackTrace();
                    // On failure the pending state clears first, so a recreated screen doesn't try
                    // again, then the error is posted to run after this call.
                    resetTrackInfoState();
                    handler.post(new TrackInfoErrorRunnable618068(this));
                }
            } else {
                // A remote file goes through CacheCheckTask, whose result reaches showTrackInfo as
                // a stream's does.
                CacheCheckTask task = new CacheCheckTask(new MetadataListener() {
                    @Override
                    public void onMetadataReady(DownloadResult result) {
                        showTrackInfo(item, result);
                    }
                });
                infoLoadTask = task;
                task.execute(item.uri);
            }
        }
    }

    /** True for an address other than the stream whose status page failed last. */
    private boolean hasNewBadHtml(String url) {
        // Example: with lastBadHtml set to one stream's address, that stream gets false and any
        // other true; a null url gets false.
        return url != null && !url.equals(lastBadHtml);
    }

    /** Shows the info of a stream or remote file: its title, and what the result tells of it. */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        // The pending state clears at once, while the dialog swap is posted to run after the
        // current callback.
        resetTrackInfoState();
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(MODAL_DIALOG_GETTING_TRACK_INFO);
                fillTrackInfo(item, result);
                // On the first showing trackInfoView is still null and this returns; showDialog
                // then builds the dialog and onPrepareDialog fills it.
                updateTrackInfoViews(Audio618068.this);
                showingTrackInfo = true;
                // showingTrackInfo is set and the scroll reset before showDialog, so saved state
                // and the posted scroll see the new dialog.
                prepareTrackInfoDialog();
                showDialog(MODAL_DIALOG_TRACK_INFO);
            }
        });
    }

    /** With a stream title: the item's title, a blank line and the stream title; then the status lines. */
    private void fillTrackInfo(AudioItem item, DownloadResult result) {
        trackInfoTitle = item.title;
        trackInfoShoutcast = "";
        // DownloadResult.empty() is compared by identity; that instance, like null, leaves only
        // the item's title and no status lines.
        if (result != null && result != DownloadResult.empty()) {
            String separator = System.getProperty("line.separator");
            if (result.getStreamTitle().length() > 0) {
                trackInfoTitle = item.title + separator + separator + result.getStreamTitle();
            }
            // Status lines, one per line: online or offline, current and unique listeners, peak,
            // maximum, then bitrate.
            trackInfoShoutcast = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + separator + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                    + separator + getString(R.string.metadata_peak_listeners, result.peakListeners)
                    + separator + getString(R.string.metadata_max_listeners, result.maxListeners)
                    + separator + getString(R.string.metadata_bitrate, result.bitrate);
        }
        // Streams and remote files have no tags here, so those fields are emptied and their rows
        // hide.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /** The fetch is over: nothing is pending, for the progress dialog and the saved state. */
    void resetTrackInfoState() {
        // Dropping pendingTrackInfoItem keeps onSaveInstanceState from saving it, so a recreated
        // screen doesn't start the fetch again.
        infoLoadTask = null;
        pendingTrackInfoItem = null;
    }

    /** New info opens scrolled to the top; only a restored dialog keeps its scroll. */
    void prepareTrackInfoDialog() {
        // Called before a new info is shown; a restored dialog skips it and keeps its saved
        // offset.
        trackInfoScrollY = 0;
    }

    /** Fills the info dialog's views from the fields; an empty field hides its heading and line. */
    static void updateTrackInfoViews(final Audio618068 activity) {
        View view = activity.trackInfoView;
        // Before onCreateDialog has built the dialog there are no views to fill.
        if (view == null) {
            return;
        }
        String title = activity.trackInfoTitle;
        ((TextView) view.findViewById(R.id.title_text)).setText(title != null && title.length() > 0
                ? title : activity.getString(R.string.track_has_no_title));
        showTrackInfoField(view, R.id.artist_heading, R.id.artist_line, R.id.artist_text, activity.trackInfoArtist);
        showTrackInfoField(view, R.id.album_heading, R.id.album_line, R.id.album_text, activity.trackInfoAlbum);
        showTrackInfoField(view, R.id.year_heading, R.id.year_line, R.id.year_text, activity.trackInfoYear);
        showTrackInfoField(view, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, activity.trackInfoShoutcast);
        showTrackInfoField(view, R.id.description_heading, R.id.description_line, R.id.description_text, activity.trackInfoDescription);
        final ScrollView scrollView = (ScrollView) view.findViewById(R.id.scrollview);
        // posted, so that it scrolls once the dialog has laid out the text
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                // The offset is read when the post runs, so a reset made right after this call
                // still applies.
                scrollView.scrollTo(0, activity.trackInfoScrollY);
            }
        });
    }

    private static void showTrackInfoField(View view, int headingId, int lineId, int textId, String text) {
        // Example: a null or empty year hides the year heading, its line and its text together.
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        view.findViewById(headingId).setVisibility(visibility);
        view.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) view.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    // ---- base screen

    @Override
    protected boolean isParentReachable() {
        // The shared checker decides from this screen and the string material.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1: no swatch, the controls keep their background
        if (swatchColor != -1) {
            findViewById(R.id.music_controls).setBackgroundColor(swatchColor);
        }
        applyToolbarTheme(textColor);
    }

    /** Tints the controls with the toolbar theme's text colour, or textColor; inactive ones dimmed. */
    private void applyToolbarTheme(int textColor) {
        // A 0 result means the theme has no toolbar theme attribute; the colours then come from
        // textColor or the current activeColor alone.
        int themeResId = ThemeAttrs.resolveThemeAttr(this, R.attr.toolbar_theme);
        // Example: with textColor -1 and a theme, the active colour is the theme's complement and
        // the inactive one its adapted form; with no theme both are the same colour.
        Resources.Theme theme = themeResId != 0 ? ThemeAttrs.themeOf(this, themeResId) : null;
        if (textColor != -1) {
            activeColor = textColor;
        } else if (theme != null) {
            activeColor = ThemeAttrs.complementColor(theme);
        }
        inactiveColor = theme != null ? ThemeAttrs.adaptColor(theme, activeColor) : activeColor;
        // The four buttons and the three texts take the active colour, and updateModeIndicators
        // tints the two indicators with the active or inactive one.
        for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next}) {
            ((ImageView) findViewById(id)).setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        for (int id : new int[] {R.id.track_title, R.id.time_current, R.id.time_total}) {
            ((TextView) findViewById(id)).setTextColor(activeColor);
        }
        updateModeIndicators();
    }
}
