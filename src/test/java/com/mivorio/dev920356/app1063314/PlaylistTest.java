/*
 * Checks Playlist shuffling and AudioItem parcelling under Robolectric; playlist(n) builds n asset
 * tracks named track0.mp3 onward, with each file name also used as the title and the description.
 */
package com.mivorio.dev920356.app1063314;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static Playlist playlist(int size) {
        String[] files = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "track" + i + ".mp3";
            types[i] = "asset";
        }
        return new Playlist.PlaylistExpander("Audio617594/list", null).expand(files, files, files, types).build();
    }

    @Test
    public void shuffledTracksPlayOnceEachUntilTheListEnds() {
        Playlist playlist = playlist(6);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Set<Integer> played = new HashSet<>();
        // In SHUFFLE mode, COMPLETED advances end once every track has played, and each index seen
        // must be new.
        while (playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            assertTrue(played.add(playlist.getCurrentIndex()));
        }
        assertEquals(6, played.size());
        // A MANUAL advance still succeeds after the shuffled run has ended.
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertFalse(playlist.hasSameTracks(playlist(6)));
    }

    @Test
    public void audioItemCrossesAParcel() {
        AudioItem item = new AudioItem("Title", "About", "http://127.0.0.1/a.mp3", AudioItem.Source.STREAM);
        item.year = "1999";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinds the parcel so the copy is read from the start.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(copy.matches(item));
        // year crosses the parcel, while the unset album stays null.
        assertEquals("About 1999 null", copy.description + " " + copy.year + " " + copy.album);
        assertTrue(copy.source.isLiveStream());
    }
}
