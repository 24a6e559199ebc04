/*
 * Robolectric tests of the Audio618068 screen. setUp binds AudioService through StartExample and
 * then opens the activity. Opening runs the services it started and lays out the RecyclerView so
 * that rows exist as child views. Tests read rows through the PlaylistAdapter and reach the
 * track-info dialog by long-pressing a row and picking the menu entry by its title. They then wait
 * on the screen's infoLoadTask and idle the main looper so the result reaches the dialog or a
 * toast.
 */
package com.mivorio.dev920356.app1063314;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.TimeUnit;

import streamserver.StreamServer;

/** Audio618068: its list through its manager, and its track info through its own helpers. */
@RunWith(RobolectricTestRunner.class)
public class Audio618068Test {
    /**
     * Bound in setUp before any activity opens, so that open() can run the services the activity
     * starts through it.
     */
    private ServiceController<AudioService> player;
    private Audio618068 screen;
    private RecyclerView rows;

    @Before
    public void setUp() throws Exception {
        player = StartExample.bind("com.mivorio.dev920356.app1063314.audio.action.START", AudioService.class);
        screen = open();
    }

    /**
     * Each call builds a new activity and repoints rows at its list, which the first test relies
     * on when it opens the screen a second time. Idling first lets posted work run before the
     * started services are run.
     */
    private Audio618068 open() throws Exception {
        Audio618068 opened = Robolectric.buildActivity(Audio618068.class).setup().get();
        idle();
        StartExample.runStartedServices(player);
        rows = (RecyclerView) opened.findViewById(R.id.recycler);
        // Without a measure and layout pass the RecyclerView has no child views and getChildAt
        // returns null. The fixed 1000 by 2000 bounds are large enough for the four rows.
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 2000);
        return opened;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Tests assign the uri of the returned item before asking for track info, so the fetch uses
     * their address.
     */
    private AudioItem item(int row) {
        return (AudioItem) ((PlaylistAdapter) rows.getAdapter()).getItem(row);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Long-presses the row and chooses its context menu's track info; gives the fetch started. */
    private MetadataTask chooseTrackInfo(int row) {
        // The long-press opens the row's context menu, which Robolectric shows as an alert dialog
        // whose list holds the MenuItems.
        rows.getChildAt(row).performLongClick();
        idle();
        ListAdapter items = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        int index = 0;
        // Finds the entry by its string rather than by position. The entry must be present, since
        // the loop has no bound.
        while (!((MenuItem) items.getItem(index)).getTitle().equals(screen.getString(R.string.audio_context_menu_track_info))) {
            index++;
        }
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        // This is the task the screen stored for the fetch. The last test expects it to be null
        // when the screen starts no fetch.
        return screen.infoLoadTask;
    }

    /** The info dialog once the fetch that the screen started has ended. */
    private Dialog trackInfo(int row) throws Exception {
        // Waits up to 20 seconds for the background fetch, then idles so the result posted to the
        // main thread can show the dialog.
        chooseTrackInfo(row).get(20, TimeUnit.SECONDS);
        idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void theListIsExpandedByItsManagerThenLoadedFromTheSavedFile() throws Exception {
        assertEquals(4, rows.getAdapter().getItemCount());
        assertEquals("Bright tone", text(rows.getChildAt(0), R.id.row_title));
        assertEquals("The stand-in stream server", text(rows.getChildAt(3), R.id.row_description));
        // After the first open the manager reports the list as loaded from its saved file.
        assertEquals(LoadStatus.SAVED, Audio618068_PlaylistManager.loadStatus(screen));

        Audio618068 again = open();
        // A second open of the screen reports FRESH, and row 3 then carries its own title.
        assertEquals(LoadStatus.FRESH, Audio618068_PlaylistManager.loadStatus(again));
        assertEquals("Live stream", text(rows.getChildAt(3), R.id.row_title));
    }

    @Test
    public void trackInfoOfAnAssetFillsTheDialogThroughItsCallback() throws Exception {
        // The device's part: what its retriever reads in the asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // The transform maps every file descriptor to "asset", so metadata registered under this
        // data source is what the retriever returns for row 0.
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        Dialog info = trackInfo(0);
        assertTrue(info.isShowing());
        assertEquals("Bright tone", text(info, R.id.title_text));
        assertEquals("Band", text(info, R.id.artist_text));
        assertEquals("2024", text(info, R.id.year_text));
        // No album was registered, so its view is hidden rather than left empty.
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals("A tone at 523 Hz", text(info, R.id.description_text));
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsItsStatusPageAndOnlyItsTitleOnceThePageFailed() throws Exception {
        // Port 0 lets the system choose a free port, which is read back for the item's address.
        HttpServer server = StreamServer.start(0);
        // The stream's address, pointed at this test's stream server.
        item(3).uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        Dialog info = trackInfo(3);
        // Stopping the server makes the next fetch for the same address fail.
        server.stop(0);
        // The title joins the item's title and the page's stream title with a blank line between
        // them.
        assertEquals("Live stream\n\nStand-in stream", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).contains(screen.getString(R.string.metadata_bitrate, 128)));

        // Unreachable now: the listener keeps the address, and the dialog shows the title alone.
        info = trackInfo(3);
        assertEquals(item(3).uri, screen.lastBadHtml);
        assertEquals("Live stream", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());

        // Next time it isn't asked again.
        info.cancel();
        assertNull(chooseTrackInfo(3));
        idle();
        assertTrue(info.isShowing());
        assertEquals("Live stream", text(info, R.id.title_text));
    }

    @Test
    public void anAssetThatCannotBeOpenedEndsInTheErrorToast() {
        // The missing asset makes the fetch fail, so a toast appears and the screen does not
        // report a dialog as showing.
        item(1).uri = "missing.wav";
        chooseTrackInfo(1);
        idle();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.showingTrackInfo);
    }
}
