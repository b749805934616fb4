/*
 * Starts a loopback HttpServer on a free port for each test, serving a status page at /7.html and
 * some playlists, and runs ResolveUrlTask, HtmlFetchTask and AssetInfoTask against it. Every
 * listener appends to one reports list, so the tests check both which reports arrive and in what
 * order. finish polls the task while idling the main looper, because AsyncTask delivers results
 * and sets FINISHED on the main thread. The cases cover metadata parsed from the status line,
 * error codes followed by empty metadata, silence after a cancel, and tags read through the shadow
 * media retriever.
 */
package net.calsazo.khaledrachid3mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The track-info tasks against a local status server. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

    /**
     * assertStatus reads 12 as current listeners, 1 as status, 40 as peak, 100 as max and 128 as
     * bitrate; the title is everything after the sixth comma, and it keeps its own comma. The
     * fifth value, 9, is not checked.
     */
    private static final String STATUS =
            "<html><body>12,1,40,100,9,128,Artist - Song, live</body></html>";

    private HttpServer server;
    private String base;
    /**
     * Shared by all three listener kinds; index positions identify which report came first.
     */
    private final List<Object> reports = new ArrayList<>();

    /**
     * Records error codes as Integers and metadata objects as they are, so one list can hold both.
     */
    private final ResolveUrlTask.ResultListener listener = new ResolveUrlTask.ResultListener() {
        @Override
        public void onError(String message, int code) {
            reports.add(code);
        }

        @Override
        public void onMetadata(IcecastMetadata metadata) {
            reports.add(metadata);
        }
    };

    /**
     * The second listener type ResolveUrlTask accepts; it reports only metadata.
     */
    private final TrackInfoInterface receiver = new TrackInfoInterface() {
        @Override
        public void showTrackInfo(AudioItem item, IcecastMetadata metadata) {
            reports.add(metadata);
        }
    };

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and base is built from the real port so the
        // playlists point back to this same server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        serve("/7.html", STATUS);
        // No context is created for /stream, so the status these tests expect can only come from
        // /7.html on the same host.
        serve("/radio.pls", "[playlist]\nNumberOfEntries=1\nFile1=" + base + "/stream\nTitle1=Radio\n");
        serve("/radio.m3u", "#EXTM3U\n#EXTINF:-1,Radio\n" + base + "/stream\n");
        serve("/empty.pls", "[playlist]\nNumberOfEntries=0\n");
        server.start();
    }

    private void serve(String path, String body) {
        // The handler captures body, which is how startServer and the failure test can each swap
        // in their own content.
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes("UTF-8");
            // Uses the encoded byte length rather than body.length(), because a fixed-length
            // response must announce exactly the bytes written.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * At most 500 rounds of 10 ms, about 5 seconds; each round idles the main looper so the posted
     * result or cancel callback runs, and the assert below fails the test on timeout.
     */
    private static void finish(AsyncTask<?, ?, ?> task) throws InterruptedException {
        for (int i = 0; i < 500 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
    }

    private static void assertStatus(Object report) {
        IcecastMetadata metadata = (IcecastMetadata) report;
        assertEquals("Artist - Song, live", metadata.getStreamTitle());
        assertEquals(12, metadata.currentListeners);
        assertEquals(1, metadata.status);
        assertEquals(40, metadata.peakListeners);
        assertEquals(100, metadata.maxListeners);
        // For this status line, listenerCapacity and maxListeners are both 100.
        assertEquals(100, metadata.listenerCapacity);
        assertEquals(128, metadata.bitrate);
    }

    @Test
    public void resolvesPlaylistsToTheirStreamsStatus() throws Exception {
        ResolveUrlTask task = new ResolveUrlTask(listener);
        task.execute(base + "/radio.pls");
        finish(task);
        assertEquals(1, reports.size());
        assertStatus(reports.get(0));

        // The same task class with the other listener; reports is not cleared, so this result is
        // at index 1.
        ResolveUrlTask podcastTask = new ResolveUrlTask(receiver);
        podcastTask.execute(base + "/radio.m3u");
        finish(podcastTask);
        assertEquals(2, reports.size());
        assertStatus(reports.get(1));
    }

    @Test
    public void failuresReportTheirCodesThenEmptyMetadata() throws Exception {
        String[] uris = {
            "http://127.0.0.1:" + closedPort() + "/radio.pls", // nothing answers
            base + "/missing.pls",                             // HTTP 404
            base + "/empty.pls",                               // names no stream
            base + "/radio.pls"                                // status page is no status line
        };
        // One code per URI, in the same order: -1 for no answer and for the 404, -3 for the empty
        // playlist and the status page without a status line.
        int[] codes = {-1, -1, -3, -3};
        for (int i = 0; i < uris.length; i++) {
            // Only before the last URI; removeContext has to come first because createContext
            // throws IllegalArgumentException for a path that is already registered.
            if (i == 3) {
                server.removeContext("/7.html");
                serve("/7.html", "<html><body>Server is down</body></html>");
            }
            // Cleared each round so that indices 0 and 1 belong to the current URI.
            reports.clear();
            ResolveUrlTask task = new ResolveUrlTask(listener);
            task.execute(uris[i]);
            finish(task);
            // The URI is used as the failure message, so a failure shows which case broke.
            assertEquals(uris[i], 2, reports.size());
            assertEquals(uris[i], codes[i], reports.get(0));
            // assertSame checks identity, so every failure must report the very instance that
            // IcecastMetadata.empty() returns.
            assertSame(IcecastMetadata.empty(), reports.get(1));
        }
    }

    private static int closedPort() throws Exception {
        // Bound to loopback with a backlog of 1 and closed by try-with-resources before the method
        // returns, so the port has only just been released.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return closed.getLocalPort();
        }
    }

    @Test
    public void htmlFetchReadsTheStatusOfARemoteFilesServer() throws Exception {
        HtmlFetchTask task = new HtmlFetchTask(receiver);
        // No context serves this path; the expected status can only come from /7.html on the same
        // host.
        task.execute(base + "/music/track.mp3");
        finish(task);
        assertEquals(1, reports.size());
        assertStatus(reports.get(0));
    }

    @Test
    public void aCancelledTaskReportsNothing() throws Exception {
        ResolveUrlTask task = new ResolveUrlTask(listener);
        task.execute(base + "/radio.pls");
        // cancel must return true, meaning the task had not finished yet; finish still waits for
        // FINISHED, which is set after the cancel callback runs.
        assertTrue(task.cancel(true));
        finish(task);
        assertTrue(reports.isEmpty());
    }

    @Test
    public void assetInfoTaskReadsTagsFromTheFile() throws Exception {
        // 64 zero bytes; the content does not matter because the tags come from the shadow, keyed
        // by data source.
        File file = File.createTempFile("track", ".mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[64]);
        }
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 64);
        // The tags are keyed on this descriptor with offset 0 and length 64, the same values the
        // AssetFileDescriptor carries, so the shadow returns them only for a retriever given those
        // values.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), 0, 64);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Rai");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_AUTHOR, "Uploader");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1992");
        AssetInfoTask task = new AssetInfoTask(new TrackInfoCallback() {
            @Override
            public void onTrackInfo(TrackInfo trackInfo) {
                reports.add(trackInfo);
            }
        });
        task.execute(asset);
        finish(task);
        TrackInfo info = (TrackInfo) reports.get(0);
        // Joining the fields gives one comparison, in the order title, artist, album, genre,
        // uploader, year; uploader is expected to carry the METADATA_KEY_AUTHOR value.
        assertEquals("Song|Singer|Album|Rai|Uploader|1992", info.title + "|" + info.artist + "|"
                + info.album + "|" + info.genre + "|" + info.uploader + "|" + info.year);
    }
}
