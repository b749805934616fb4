/*
 * Runs four player screens end to end. AppHost serves the stub site on its fixed port, and
 * Robolectric sets up each screen. open() then runs the playlist-manager IntentService requests
 * that the screen started, recording each action's last segment, and checks the row count.
 * trackInfo() long-presses a row, picks the first menu entry, polls while a ProgressDialog shows,
 * and returns the text of the final AlertDialog. tag() gives the bundled track1.mp3 fake metadata
 * through ShadowMediaMetadataRetriever.
 */
package net.calsazo.khaledrachid3mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The audio player screens, each started as the app starts it: its list comes from its playlist
 * manager, and in the three with track info a track's long-press menu shows the info. The stub server's files
 * are served where the screens' arrays name them, http://localhost:18931/.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerScreensTest {

    /**
     * The %s is filled with the label that each screen gives the stream's status line; the tests
     * use Title or Stream.
     */
    private static final String STREAM = "Live stream\n%s: Stub Radio - Test Song\n"
            + "Address: http://localhost:18931/stream/listen.pls";
    private static final String REMOTE = "Track 2\nAddress: http://localhost:18931/audio/track2.mp3";

    private final AppHost host = new AppHost();

    @Before
    public void serveStubs() throws Exception {
        host.serve();
    }

    @After
    public void stopServer() {
        host.stop();
    }

    /** The actions of the requests that the screens sent their playlist managers. */
    private final List<String> requests = new ArrayList<>();

    private <A extends Activity> A open(Class<A> screenClass) throws Exception {
        return open(screenClass, 3);
    }

    /** Starts the screen and runs the requests it sends its playlist manager: LOAD, then EXPAND. */
    private <A extends Activity> A open(Class<A> screenClass, int rows) throws Exception {
        A screen = Robolectric.setupActivity(screenClass);
        // Each request the screen started runs synchronously on a new manager instance; the looper
        // is then idled so the result reaches the screen.
        for (Intent intent; (intent = shadowOf(screen).getNextStartedService()) != null; ) {
            // Keeps only the text after the last dot, for example LOAD from a full action name.
            requests.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            Class<? extends IntentService> manager =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
            Method handle = manager.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(Robolectric.buildIntentService(manager, intent).create().get(), intent);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The list is taken to be the first child of the content view.
        RecyclerView list = (RecyclerView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        // The default of 3 rows fits the three screens with track info; the screen checked last
        // shows 2.
        assertEquals(rows, list.getChildCount());
        return screen;
    }

    private static String title(Activity screen, int row) {
        RecyclerView list = (RecyclerView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        return ((TextView) list.getChildAt(row).findViewById(R.id.track_row_title)).getText().toString();
    }

    /** Long-presses a row, chooses the track info entry, and gives the text of dialog 2, or null. */
    private static String trackInfo(Activity screen, int row) throws Exception {
        RecyclerView list = (RecyclerView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        // The long press reaches the adapter's context-menu listener, and Robolectric shows that
        // menu as an AlertDialog whose first entry must be Track info.
        assertTrue(list.getChildAt(row).performLongClick());
        android.app.AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Track info", String.valueOf(menu.getListView().getAdapter().getItem(0)));
        shadowOf(menu).clickOnItem(0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Waits up to 500 rounds of 10 ms, about 5 seconds, while the progress dialog is still
        // showing.
        for (int i = 0; i < 500 && dialog instanceof ProgressDialog && dialog.isShowing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            dialog = ShadowDialog.getLatestDialog();
        }
        // No alert dialog, or one that is not showing, means the lookup failed, and the method
        // returns null.
        if (!(dialog instanceof AlertDialog) || !dialog.isShowing()) {
            return null;
        }
        dialog.dismiss();
        return ((TextView) dialog.findViewById(R.id.track_info_text)).getText().toString();
    }

    /** Gives the bundled track1.mp3 of the screen's folder a tag. */
    private static void tag(Activity screen, int key, String value) throws Exception {
        // The transform names each descriptor's data source by its offset, so metadata added under
        // that name is what the retriever finds when the screen opens the same asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Left open: closing a descriptor under Robolectric on Java 17 needs java.io opened to it.
        AssetFileDescriptor file = screen.getAssets().openFd(screen.getClass().getSimpleName() + "/track1.mp3");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + file.getStartOffset()), key, value);
    }

    @Test
    public void screen1705ShowsStreamStatusFileTagsAndPlainRemoteInfo() throws Exception {
        Audioplayer_1589501705_6b94c1ab61 screen = open(Audioplayer_1589501705_6b94c1ab61.class);
        // Row 2 is the live stream; its info line comes from the stub host's status page.
        assertEquals(String.format(STREAM, "Title"), trackInfo(screen, 2));

        tag(screen, MediaMetadataRetriever.METADATA_KEY_TITLE, "Aicha");
        tag(screen, MediaMetadataRetriever.METADATA_KEY_AUTHOR, "Khaled");
        tag(screen, MediaMetadataRetriever.METADATA_KEY_YEAR, "1996");
        // Only the tags that were set appear, one per line in this order, ahead of the address.
        assertEquals("Track 1\nTitle: Aicha\nUploader: Khaled\nYear: 1996\nAddress: track1.mp3",
                trackInfo(screen, 0));
        // A remote track shows only its title and address.
        assertEquals(REMOTE, trackInfo(screen, 1));
    }

    @Test
    public void screen1707ShowsStreamStatusFileTagsAndPlainRemoteInfo() throws Exception {
        Audioplayer_1589501707_8602e742bc screen = open(Audioplayer_1589501707_8602e742bc.class);
        assertEquals(String.format(STREAM, "Stream"), trackInfo(screen, 2));

        tag(screen, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Khaled");
        tag(screen, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sahra");
        tag(screen, MediaMetadataRetriever.METADATA_KEY_GENRE, "Rai");
        assertEquals("Track 1\nArtist: Khaled\nAlbum: Sahra\nGenre: Rai\nAddress: track1.mp3",
                trackInfo(screen, 0));
        assertEquals(REMOTE, trackInfo(screen, 1));
    }

    @Test
    public void screen1709ShowsStreamStatusFileTagsAndAToastWhenTheStatusCantBeHad() throws Exception {
        Audioplayer_1589501709_a41462aab0 screen = open(Audioplayer_1589501709_a41462aab0.class);
        assertEquals(String.format(STREAM, "Stream"), trackInfo(screen, 2));

        tag(screen, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Khaled");
        assertEquals("Track 1\nArtist: Khaled\nAddress: track1.mp3", trackInfo(screen, 0));
        assertEquals(REMOTE, trackInfo(screen, 1));

        // Listing the status page as missing makes the next stream lookup get a 404.
        host.missing.add("/7.html");
        assertNull(trackInfo(screen, 2));
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
        // resolveMessage holds the failing address followed by the exception text.
        assertTrue(screen.resolveMessage.startsWith("http://localhost:18931/7.html: java.io.FileNotFoundException"));
    }

    @Test
    public void screen1694ListsItsTracksExpandedOnceThenLoaded() throws Exception {
        Audioplayer_1589501694_f913950e0f first = open(Audioplayer_1589501694_f913950e0f.class, 2);
        // The first open sends LOAD and then EXPAND.
        assertEquals(Arrays.asList("LOAD", "EXPAND"), requests);
        assertEquals("Remote track", title(first, 0));
        assertEquals("Live stream", title(first, 1));

        requests.clear();
        // Clears the static current playlist, so the second screen cannot reuse the first screen's
        // playlist from memory.
        Audioplayer_1589501694_f913950e0f_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1589501694_f913950e0f next = open(Audioplayer_1589501694_f913950e0f.class, 2);
        // After the reset, LOAD alone is enough, and the list still shows the same rows.
        assertEquals(Arrays.asList("LOAD"), requests);
        assertEquals("Live stream", title(next, 1));
    }
}
