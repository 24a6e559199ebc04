/*
 * Keeps a list of tracks, the index of the current one and, in shuffle mode, a permutation of item
 * indexes that sets the play order. next and previous both go through step, which finds the
 * current track's place in play order, moves it and wraps or stops as the repeat mode says.
 * PlaylistExpander turns parallel resource arrays into a Playlist, fetching remote .m3u and .pls
 * entries on the calling thread. PlaylistStore writes a Playlist to a private app file as JSON and
 * reads it back, with a volatile mode that another thread can set to CANCELLED. All playlists
 * share one Random, created lazily by ensureInit.
 */
package com.mivorio.dev920356.app1063314;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * The tracks of one player screen, with its current track, play order and modes. Screens build
 * it with a {@link PlaylistExpander}; the playlist managers expand it and keep it in the app's
 * files with a {@link PlaylistStore}; {@link AudioService} plays it.
 */
public class Playlist {
    /**
     * OFF stops step after a finished last track; ONE_TRACK keeps a finished track current; any
     * other mode wraps round.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum ExpandMode { AUTOMATIC }

    /** A user's step goes round the list; a finished track moves on as the repeat mode says. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * Shared by every playlist and used only by shuffle, which calls ensureInit first.
     */
    private static Random random;

    /** The storage key, such as "Audio617594/playlist_1"; what comes before the slash is the asset folder. */
    public final String id;
    /** Class name of the screen that owns the list. */
    public final String name;
    /**
     * The part of id before its last slash, set in the constructor; "" when there is none.
     */
    public final String folder;
    public String baseUrl;
    public String imageUrl;
    public String description;
    public String extra;
    public ExpandMode expandMode;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /**
     * Stored as given; build hands in its own copy.
     */
    private final List<AudioItem> items;
    /** Item indexes in shuffled play order, made when first needed. */
    private int[] order;
    /**
     * -1 means no current track; step then starts from one end of the list.
     */
    private int currentIndex = -1;

    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        // For "Audio617594/playlist_1" the slash is at index 11, so folder is "Audio617594"; a
        // null id, no slash or a leading slash gives "".
        int slash = id != null ? id.lastIndexOf('/') : -1;
        this.folder = slash > 0 ? id.substring(0, slash) : "";
        this.items = items;
    }

    /**
     * Synchronized so that two threads calling at once create only one Random.
     */
    static synchronized void ensureInit() {
        if (random == null) {
            random = new Random();
        }
    }

    /** True when a track in the arrays is a remote .m3u or .pls list, which the manager expands. */
    static boolean isExpandable(Context ctx, int typesResId, int filesResId) {
        Resources res = ctx.getResources();
        String[] types = res.getStringArray(typesResId);
        String[] files = res.getStringArray(filesResId);
        // Stops at the shorter array, so extra entries in either one are ignored.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (needsExpanding(sourceOf(types[i]), files[i])) {
                return true;
            }
        }
        return false;
    }

    private static AudioItem.Source sourceOf(String type) {
        // " asset " becomes ASSET; a name that is not a Source makes valueOf throw
        // IllegalArgumentException.
        return AudioItem.Source.valueOf(type.trim().toUpperCase(Locale.US));
    }

    private static boolean needsExpanding(AudioItem.Source source, String file) {
        String lower = file.toLowerCase(Locale.US);
        // The suffix check ignores case, so "LIST.PLS" counts; an ASSET entry is never expanded,
        // whatever its name.
        return source != AudioItem.Source.ASSET && (lower.endsWith(".m3u") || lower.endsWith(".pls"));
    }

    /**
     * Reads to the end and decodes as UTF-8; the stream is closed even when reading fails.
     */
    private static String readText(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        // Any index out of range, -1 included, gives null rather than throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Not range checked: an invalid index makes getCurrentItem return null, and step then starts
     * from an end.
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Uses AudioItem.matches and returns the first hit.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri never matches any item.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same list: the same storage key. */
    public boolean matches(Playlist other) {
        // A playlist with a null id matches none, not even itself.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Identity only, unlike matches.
     */
    public boolean sameAs(Object other) {
        return this == other;
    }

    /** The same tracks in the same play order. */
    public boolean hasSameTracks(Playlist other) {
        // Arrays.equals makes two null orders equal, but a shuffled and an unshuffled list differ
        // even when their tracks are the same.
        if (other == null || other.items.size() != items.size() || !Arrays.equals(order, other.order)) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a random permutation of 0..size-1 inside out: each i goes to a random slot j no
     * higher than i, and that slot's old value moves to i. For three items with j = 0, 0, 1: [0]
     * becomes [1,0], then [1,2,0].
     */
    public void shuffle() {
        ensureInit();
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            int j = random.nextInt(i + 1);
            order[i] = order[j];
            order[j] = i;
        }
    }

    public void previous() {
        // MANUAL, so stepping back from the first track always wraps to the last, whatever the
        // repeat mode.
        step(-1, AdvanceReason.MANUAL);
    }

    /** Moves to the next track in play order; false when a finished last track ends the list. */
    public boolean next(AdvanceReason reason) {
        // A finished track under ONE_TRACK stays current; with no valid current track this falls
        // through to an ordinary step.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        return step(1, reason);
    }

    private boolean step(int delta, AdvanceReason reason) {
        int size = items.size();
        if (size == 0) {
            return false;
        }
        boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE;
        // A new order is made only when none exists or the list size changed; otherwise an earlier
        // order is reused.
        if (shuffled && (order == null || order.length != size)) {
            shuffle();
        }
        // With no current track, next starts at -1 and lands on slot 0; previous starts at size
        // and lands on the last slot.
        int position = delta > 0 ? -1 : size;
        if (isValidIndex(currentIndex)) {
            position = currentIndex;
            // In shuffle mode the position is the slot that holds currentIndex in order; since
            // order is a permutation, only one slot matches.
            for (int i = 0; shuffled && i < size; i++) {
                if (order[i] == currentIndex) {
                    position = i;
                }
            }
        }
        position += delta;
        // With 4 tracks, moving on from slot 3 gives 4: a finished track under OFF returns false
        // and keeps currentIndex; otherwise (4 + 4) % 4 is 0. Going back from slot 0 gives (-1 +
        // 4) % 4, which is 3.
        if (position >= size || position < 0) {
            if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = (position + size) % size;
        }
        // Maps the play order slot back to an item index.
        currentIndex = shuffled ? order[position] : position;
        return true;
    }

    /** Saves a playlist as JSON in the app's files and loads it back with the file's time. */
    public static class PlaylistStore {
        public enum StoreMode { IDLE, LOADING, SAVING, DONE, UNAVAILABLE, CANCELLED }

        /**
         * Volatile so a CANCELLED set from another thread is seen by load, and is kept by finish.
         */
        public volatile StoreMode mode = StoreMode.IDLE;
        /** When the loaded file was written, in milliseconds. */
        public long lastModified;
        private Playlist playlist;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return mode == StoreMode.CANCELLED;
        }

        /** The file was read but holds no playlist. */
        public boolean isUnavailable() {
            return mode == StoreMode.UNAVAILABLE;
        }

        public boolean isLoading() {
            return mode == StoreMode.LOADING;
        }

        public boolean isSaving() {
            return mode == StoreMode.SAVING;
        }

        /**
         * Keeps CANCELLED once it has been set, so a cancel that comes in while loading or saving
         * is not overwritten.
         */
        private void finish(StoreMode end) {
            if (!isCancelled()) {
                mode = end;
            }
        }

        public void load(Context ctx, String filename) throws IOException {
            // A store cancelled before the load starts doesn't touch the file.
            if (isCancelled()) {
                return;
            }
            mode = StoreMode.LOADING;
            File file = ctx.getFileStreamPath(filename);
            // A missing or unreadable file throws IOException from here, before any JSON is
            // parsed.
            String text = readText(new FileInputStream(file));
            // Set as soon as the file is read, even when its JSON then turns out to be unusable.
            lastModified = file.lastModified();
            try {
                JSONObject json = new JSONObject(text);
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // Missing optional fields come back null; a missing uri or source throws
                    // JSONException, and an unknown source name throws IllegalArgumentException,
                    // which gives UNAVAILABLE.
                    AudioItem item = new AudioItem(track.optString("title", null), track.optString("description", null),
                            track.getString("uri"), AudioItem.Source.valueOf(track.getString("source")));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    items.add(item);
                }
                Playlist pl = new Playlist(json.getString("id"), json.optString("name", null), items);
                pl.baseUrl = json.optString("baseUrl", null);
                pl.imageUrl = json.optString("imageUrl", null);
                pl.description = json.optString("description", null);
                pl.extra = json.optString("extra", null);
                // Replaced only after every track parsed, so a bad file leaves the earlier
                // playlist in place.
                playlist = pl;
                finish(StoreMode.DONE);
            } catch (JSONException | IllegalArgumentException e) {
                finish(StoreMode.UNAVAILABLE);
            }
        }

        public void save(Context ctx, String filename) throws IOException {
            // Set without checking for a cancel, so only a cancel that arrives during the write
            // keeps the mode from becoming DONE.
            mode = StoreMode.SAVING;
            // MODE_PRIVATE replaces any earlier file of that name.
            OutputStream out = ctx.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // On Android, putting a null value removes the key, so null fields are left
                    // out and load reads them back as null.
                    tracks.put(new JSONObject().put("title", item.title).put("description", item.description)
                            .put("uri", item.uri).put("source", item.source.name()).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year));
                }
                JSONObject json = new JSONObject().put("id", playlist.id).put("name", playlist.name)
                        .put("baseUrl", playlist.baseUrl).put("imageUrl", playlist.imageUrl)
                        .put("description", playlist.description).put("extra", playlist.extra).put("tracks", tracks);
                out.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                // Wrapped so callers handle one exception type; finish is not reached, so the mode
                // is not set to DONE.
                throw new IOException(e);
            } finally {
                out.close();
            }
            finish(StoreMode.DONE);
        }

        public Playlist toPlaylist(Context ctx) {
            // The context is not used; this is the given or last loaded playlist, null when
            // neither exists.
            return playlist;
        }
    }

    /**
     * Builds a playlist from the files, titles, descriptions and track types arrays, with the
     * key, owner and modes its caller sets.
     */
    public static class PlaylistExpander {
        private enum State { PENDING, RUNNING, DONE }

        public String key;
        public String ownerName;
        public ExpandMode expandMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String baseUrl;
        public String imageUrl;
        public String description;
        public String extra;
        private final List<AudioItem> items = new ArrayList<>();
        private volatile State state = State.PENDING;
        /**
         * Volatile so a cancel from another thread stops expand before its next entry; it is never
         * reset.
         */
        private volatile boolean cancelled;
        /**
         * Set by any entry that fails to expand, and makes build return null.
         */
        private boolean failed;

        /**
         * The context is not used; key and ownerName stay null until the caller sets them.
         */
        public PlaylistExpander(Context ctx) {
        }

        public PlaylistExpander(String key, String ownerName) {
            this.key = key;
            this.ownerName = ownerName;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public PlaylistExpander fromResources(Context ctx, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources res = ctx.getResources();
            // The four arrays must run in parallel: expand indexes titles, descriptions and types
            // by the files index, so a shorter one throws ArrayIndexOutOfBoundsException.
            return expand(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
        }

        /**
         * Adds a track for each entry. A remote .m3u or .pls entry is fetched and gives a track for
         * each address it lists, with the entry's title, description and type.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = State.RUNNING;
            // Cancelling keeps the tracks added so far and still ends in DONE.
            for (int i = 0; i < files.length && !cancelled; i++) {
                AudioItem.Source source = sourceOf(types[i]);
                if (!needsExpanding(source, files[i])) {
                    items.add(new AudioItem(titles[i], descriptions[i], files[i], source));
                    continue;
                }
                try {
                    // A list naming two streams gives two tracks with the same title, description
                    // and type.
                    for (String uri : fetchEntries(files[i])) {
                        items.add(new AudioItem(titles[i], descriptions[i], uri, source));
                    }
                } catch (IOException e) {
                    // The failure is recorded and the remaining entries are still expanded.
                    e.printStackTrace();
                    failed = true;
                }
            }
            state = State.DONE;
            return this;
        }

        private static List<String> fetchEntries(String address) throws IOException {
            URL url = new URL(address);
            URLConnection connection = url.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // The format comes from the url path, so "list.pls?x=1" is read as .pls; any other
            // path is read as .m3u.
            boolean pls = url.getPath().toLowerCase(Locale.US).endsWith(".pls");
            List<String> entries = new ArrayList<>();
            for (String line : readText(connection.getInputStream()).split("\r?\n")) {
                line = line.trim();
                if (pls) {
                    // Only "FileN=" lines count, in any letter case; lines such as [playlist],
                    // TitleN and NumberOfEntries are skipped.
                    if (!line.toLowerCase(Locale.US).matches("file\\d+=.*")) {
                        continue;
                    }
                    // Keeps everything after the first '=', so a later '=' in the address
                    // survives.
                    line = line.substring(line.indexOf('=') + 1);
                } else if (line.length() == 0 || line.startsWith("#")) {
                    continue;
                }
                entries.add(new URL(url, line).toString());
            }
            return entries;
        }

        /** The playlist, or null when an entry could not be expanded. */
        public Playlist build() {
            if (failed) {
                return null;
            }
            // Copies the items, so further expand calls on this expander leave a built playlist
            // unchanged.
            Playlist pl = new Playlist(key, ownerName, new ArrayList<>(items));
            pl.expandMode = expandMode;
            pl.shuffleMode = shuffleMode;
            pl.repeatMode = repeatMode;
            pl.baseUrl = baseUrl;
            pl.imageUrl = imageUrl;
            pl.description = description;
            pl.extra = extra;
            return pl;
        }
    }
}
