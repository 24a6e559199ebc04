/*
 * Turns the screens' commands into MediaPlayer work and sends every change back as local
 * broadcasts. A PLAY for a playlist the service lacks records the wanted id and index and fires
 * the playlist's load PendingIntent; the manager later calls playlistLoaded or playlistExpanded
 * from its worker thread, and deliver hops to the main thread and starts playback there.
 * startCurrent replaces the player and prepares it asynchronously; onPrepared starts it,
 * onCompletion advances, and onError skips ahead. Each state change is copied onto the playlist
 * and broadcast.
 */
package com.mivorio.dev920356.app1063314;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer: an asset in the playlist's folder, a remote
 * file or a live stream. Screens bind to it (START) and send it PLAY, PAUSE, STOP, PREV and NEXT;
 * it tells them of its state in local broadcasts and shows a notification while it plays.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Preparing lasts from prepareAsync until onPrepared or onError; hasTrack counts only Playing
     * and Paused, so duration and position queries return -1 while preparing.
     */
    public enum PlaybackState { Playing, Paused, Stopped, Preparing }

    private static final String PREFIX = "com.mivorio.dev920356.app1063314.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREV = PREFIX + "audio.action.PREV";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    /**
     * The channel and id of the playback notification; stopForeground(true) in stopPlayback
     * removes it again.
     */
    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;

    /** The running service, for the managers' hooks; set and read on the main thread. */
    private static AudioService instance;

    /** Tracks skipped in a row after errors; a client that hands over a playlist sets it to 0. */
    public int failedInARow;
    /**
     * Null until setPlaylist or deliver sets it; the callers of startCurrent check it for null
     * first.
     */
    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private int playerType;
    private String nowPlayingText = "";
    /** Set by a PLAY for a playlist this service lacks: play it once its manager has loaded it. */
    private boolean autoPlay;
    /**
     * Remembered by a PLAY until deliver gets a playlist with this id; the index may be -1, which
     * play then treats as "no index given".
     */
    private String pendingPlaylistId;
    private int pendingIndex;
    private PendingIntent loadIntent;
    private LocalBroadcastManager broadcastManager;

    /** Called by a playlist manager on its worker thread with a playlist it has loaded. */
    static void playlistLoaded(Playlist pl) {
        deliver(pl);
    }

    /** Called by a playlist manager on its worker thread with the playlist it has just expanded. */
    static void playlistExpanded(Playlist pl) {
        deliver(pl);
    }

    /**
     * Managers call in on a worker thread, so the work is posted to the main looper, where
     * instance and autoPlay are read. A playlist whose id doesn't match the pending one, or that
     * arrives when no PLAY is waiting, is ignored.
     */
    private static void deliver(final Playlist pl) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service == null || !service.autoPlay || pl == null || pl.id == null || !pl.id.equals(service.pendingPlaylistId)) {
                    return;
                }
                // Cleared before playing so that only the first matching delivery starts playback;
                // if the list is loaded and then expanded, the second call returns early instead
                // of restarting the track.
                service.autoPlay = false;
                service.setPlaylist(pl);
                service.play(service.pendingIndex);
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Clears the static reference only if it still points at this service.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is handled as no action.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // Without the extra, the previous player type is kept.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            // A PLAY whose id differs from the held list goes the load path: while list "A" is
            // held, a PLAY for "B" waits for "B" to be delivered. A PLAY with no id, or with the
            // held list's id, is handled right here.
            if (id != null && (playlist == null || !id.equals(playlist.id))) {
                autoPlay = true;
                pendingPlaylistId = id;
                pendingIndex = index;
                loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                setNowPlayingText(intent.getStringExtra(EXTRA_TITLE));
                requestLoad();
            } else if (state == PlaybackState.Paused && playlist != null
                    && AudioItem.isSameTrack(currentItem, playlist.getItem(index))) {
                // Resume: only when paused and the index names a track with the current track's
                // uri; the player still holds the prepared track, so it starts without preparing
                // again.
                player.start();
                setState(PlaybackState.Playing);
                showNotification();
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
                // false keeps the notification on screen while the service leaves the foreground.
                stopForeground(false);
            }
        } else if (ACTION_STOP.equals(action)) {
            stopPlayback();
        } else if ((ACTION_PREV.equals(action) || ACTION_NEXT.equals(action)) && playlist != null && playlist.size() > 0) {
            // PREV and NEXT are ignored without a non-empty playlist.
            if (ACTION_PREV.equals(action)) {
                playlist.previous();
            } else {
                playlist.next(Playlist.AdvanceReason.MANUAL);
            }
            startCurrent();
        }
        // The system won't recreate the service after killing it.
        return START_NOT_STICKY;
    }

    private void requestLoad() {
        if (loadIntent != null) {
            try {
                // If the PendingIntent was cancelled, no playlist will arrive, so auto-play is
                // dropped; with no load intent at all, autoPlay stays set and waits for a
                // delivery.
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                autoPlay = false;
            }
        }
    }

    /** Plays the track at index, or the list's current track, or its first. */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        // A valid index wins; otherwise a valid current index is kept, else next(MANUAL) is asked
        // for a track, and if it finds none nothing plays.
        if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
        } else if (!playlist.isValidIndex(playlist.getCurrentIndex()) && !playlist.next(Playlist.AdvanceReason.MANUAL)) {
            return;
        }
        startCurrent();
    }

    private void startCurrent() {
        // The old player is released first, so at most one MediaPlayer is held.
        releasePlayer();
        currentItem = playlist.getCurrentItem();
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        // A track without a title shows its uri.
        setNowPlayingText(currentItem.title != null ? currentItem.title : currentItem.uri);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // Assets lie under the playlist's folder: folder "music" and uri "a.mp3" open
                // "music/a.mp3"; an empty folder opens the uri as it stands.
                AssetFileDescriptor afd = getAssets().openFd(folder.length() > 0 ? folder + "/" + currentItem.uri : currentItem.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The descriptor may be closed once setDataSource has returned.
                afd.close();
            } else {
                player.setDataSource(currentItem.uri);
            }
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Failures while setting up take the same path as player errors, so they count toward
            // failedInARow and skip to the next track.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        // A track that starts resets the run of failures.
        failedInARow = 0;
        setState(PlaybackState.Playing);
        showNotification();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // When the playlist has no next track, playback stops and the service ends.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            startCurrent();
        } else {
            stopPlayback();
        }
    }

    /** Tells the screens and moves on, until every track of the list has failed in a row. */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        broadcast(new Intent(PREFIX + "broadcast.ERROR")
                .putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.playback_error, nowPlayingText)));
        // With three tracks that all fail, the count reaches 1 and 2 and playback moves on each
        // time; at 3 it is no longer below the size and playback stops. The count is reset only
        // when a track prepares.
        failedInARow++;
        if (playlist != null && failedInARow < playlist.size() && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            startCurrent();
        } else {
            stopPlayback();
        }
        // Returning true marks the error as handled, so MediaPlayer doesn't go on to call
        // onCompletion.
        return true;
    }

    private void stopPlayback() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // Removes the notification and stops the started service.
        stopForeground(true);
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            // Nulled so hasTrack, getDuration and seekTo see that no player is held.
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Copied onto the playlist, so code holding the playlist can read the state without
            // the service.
            playlist.playbackState = newState;
        }
        // Each state change is broadcast with the state's name and the player type.
        broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED")
                .putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void setNowPlayingText(String text) {
        // Null becomes "", so the notification title and the error message never get null.
        nowPlayingText = text != null ? text : "";
        broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", nowPlayingText));
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
        // to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /** Keeps the service in the foreground while it plays; the notification opens the playlist's screen. */
    private void showNotification() {
        // Channels exist only from Oreo on; creating it again with the same id makes no second
        // channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setOngoing(true);
        if (playlist != null && playlist.name != null) {
            // The playlist's name is taken as the class name of the activity to open.
            Intent screen = new Intent().setClassName(this, playlist.name).putExtra("fromNotification", true);
            // With request code 0 and FLAG_UPDATE_CURRENT the same PendingIntent is reused and its
            // extras replaced.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        // Called each time playback starts or resumes, which also refreshes the title.
        startForeground(NOTIFICATION_ID, builder.build());
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        return currentItem != null && currentItem.source.isLiveStream();
    }

    /** A prepared track: playing or paused. */
    public boolean hasTrack() {
        // A player that is still preparing, or stopped, doesn't count.
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int millis) {
        if (hasTrack()) {
            player.seekTo(millis);
            // Screens hear of a position change only through a seek made here.
            broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", millis));
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, repeat is off and setRepeatMode does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
