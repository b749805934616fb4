/*
 * Drives AudioCacheService under Robolectric through its start intents and the object behind its
 * binder, against a local HTTP server that serves a 100,000-byte pattern. A receiver registered in
 * setUp collects every AudioCache broadcast. await() keeps running the services the cache service
 * started, idling the main looper and sleeping until a broadcast with the wanted action appears.
 * awaitStatus skips STATUS_CHANGE broadcasts until one names the wanted status. Tests check
 * statuses, paths, file bytes, the saved map file and the static registry. tearDown unregisters
 * the receiver, destroys the services, releases the slow response and clears the registry names.
 */
package net.calsazo.khaledrachid3mp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.AtomicFile;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** AudioCacheService's jobs, run through its intents and binder with its helper services. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String PREFIX = "net.calsazo.khaledrachid3mp3.";
    /**
     * A second cache file that requestMergeAndDelete merges into the current cache; tearDown also
     * clears this name from the registry.
     */
    private static final String OLD_CACHE = "Podcast_1589501713_2b54970d6a_cache.dat";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts received but not yet taken by await; await removes the one it returns, so each
     * broadcast matches only once.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * The body of every 200 response; setUp fills each byte with the low byte of its index, so a
     * byte-for-byte comparison catches shifted or truncated data.
     */
    private final byte[] audio = new byte[100000];
    /**
     * Holds the /slow response after its first 20,000 bytes until counted down; tearDown counts it
     * down so a held handler can finish.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * The Accept header of the latest request, written on the server thread and read on the test
     * thread, hence volatile.
     */
    private volatile String acceptHeader;
    private HttpServer server;
    private String base;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private ServiceController<FileDownloader> downloader;
    /**
     * Start ids for both the cache service and FileDownloader come from this one counter, each
     * call one higher than the last.
     */
    private int startId;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() throws IOException {
        for (int i = 0; i < audio.length; i++) {
            audio[i] = (byte) i;
        }
        // Port 0 lets the system choose a free port, and base is built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
                // Paths starting with /page are served as HTML, so page.mp3 tests a non-audio
                // content type.
                boolean html = path.startsWith("/page");
                exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
                // /missing paths get a 404 with no body (length -1).
                if (path.startsWith("/missing")) {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                // The full length is declared up front even for /slow, so the client sees a
                // partial body while the handler waits.
                exchange.sendResponseHeaders(200, audio.length);
                OutputStream out = exchange.getResponseBody();
                if (path.startsWith("/slow")) {
                    out.write(audio, 0, 20000);
                    out.flush();
                    try {
                        // Waits at most 10 seconds; if the wait times out, the rest of the body is
                        // still written.
                        release.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        return;
                    }
                    out.write(audio, 20000, audio.length - 20000);
                } else {
                    out.write(audio);
                }
                out.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

        IntentFilter filter = new IntentFilter();
        // IntentFilter.match requires every category of an intent to be in the filter, so DEFAULT
        // lets broadcasts that carry it match; broadcasts without categories match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[] {"LOADED", "SAVED", "DOWNLOADING", "DOWNLOADED",
                "ALREADY_IN_CACHE", "DELETED", "ERROR", "STATUS_CHANGE"}) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Reported as mounted, so StorageUtils.isExternalStorageAvailable answers true for the
        // service.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        service = startCacheService();
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager and the cache registry are static: leave nothing behind.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        controller.destroy();
        if (downloader != null) {
            downloader.destroy();
        }
        release.countDown();
        server.stop(0);
        for (String name : new String[] {"audio_cache.dat", "a.dat", "b.dat", OLD_CACHE}) {
            AudioCacheService.registerMap(name, null);
        }
    }

    private AudioCacheService startCacheService() {
        controller = Robolectric.buildService(AudioCacheService.class);
        AudioCacheService created = controller.create().get();
        // The screens reach the service through its binder.
        return (AudioCacheService) ((ServiceBinder) created.onBind(new Intent())).serviceRef.get();
    }

    /**
     * Builds a start intent with one string extra, with both names under PREFIX, and runs it
     * through onStartCommand at once.
     */
    private void send(String action, String extra, String value) {
        Intent intent = new Intent(PREFIX + "AudioCache.action." + action).putExtra(PREFIX + "extra." + extra, value);
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /** Runs the services the cache service has started, as Android would. */
    private void runStartedServices() {
        Intent intent;
        // Loops until the queue is empty, so starts queued by a helper also run. AudioCacheService
        // starts are dropped here, because tests reach that service directly through send,
        // download and the bound object.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(FileDownloader.class.getName())) {
                if (downloader == null) {
                    downloader = Robolectric.buildService(FileDownloader.class).create();
                }
                downloader.withIntent(intent).startCommand(0, ++startId);
            } else if (!name.equals(AudioCacheService.class.getName())) {
                try {
                    Class<? extends IntentService> cls = Class.forName(name).asSubclass(IntentService.class);
                    IntentService helper = Robolectric.buildIntentService(cls, intent).create().get();
                    cls.getDeclaredMethod("onHandleIntent", Intent.class).invoke(helper, intent);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    private Intent await(String action) {
        // Polls for up to 10 seconds. Each round runs started helpers and the looper's queued
        // work, then scans the broadcasts collected so far.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : broadcasts) {
                if (intent.getAction().equals(PREFIX + "AudioCache.broadcast." + action)) {
                    // The return right after the remove means the loop never goes on over the
                    // changed list.
                    broadcasts.remove(intent);
                    return intent;
                }
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no " + action + " broadcast; got " + broadcasts);
    }

    private Intent awaitStatus(CacheItem.Status status) {
        // Has no time limit of its own; each await still fails after 10 seconds without a
        // STATUS_CHANGE.
        while (true) {
            Intent intent = await("STATUS_CHANGE");
            if (status.name().equals(intent.getStringExtra(PREFIX + "extra.STATUS"))) {
                return intent;
            }
        }
    }

    /**
     * Sends a DOWNLOAD intent for base plus file and returns the full uri that the service keys
     * its items by.
     */
    private String download(String file) {
        String uri = base + file;
        Intent intent = new Intent(PREFIX + "AudioCache.action.DOWNLOAD").putExtra(PREFIX + "extra.FROM_URI", uri);
        controller.withIntent(intent).startCommand(0, ++startId);
        return uri;
    }

    @Test
    public void downloadEndsDownloadedWithFileOnDisk() throws IOException {
        // Selecting a cache name with no saved file broadcasts ERROR, and awaiting it here keeps
        // it out of the checks that follow.
        service.selectCache("audio_cache.dat");
        await("ERROR"); // no file yet
        String uri = download("ep1.mp3");
        // Checked before any await, so no helper service has run yet and the item is still QUEUED.
        assertEquals(CacheItem.Status.QUEUED, service.getStatus(uri));
        assertEquals(uri, await("DOWNLOADING").getStringExtra(PREFIX + "extra.FROM_URI"));
        Intent done = await("DOWNLOADED");
        String path = done.getStringExtra(PREFIX + "extra.TO_PATH");

        assertEquals(uri, done.getStringExtra(PREFIX + "extra.FROM_URI"));
        assertEquals(service.getFilePath(uri), path);
        assertTrue(path.startsWith(service.getCacheDirectory()));
        // The bytes at TO_PATH must match the server's body exactly, and no .tmp file may remain
        // beside it.
        assertArrayEquals(audio, Files.readAllBytes(new File(path).toPath()));
        assertFalse(new File(path + ".tmp").exists());
        assertEquals("audio/*", acceptHeader);
        assertEquals(CacheItem.Status.DOWNLOADED, service.getStatus(uri));
        assertTrue(service.isCached(uri));
        assertEquals(path, service.getCachedFilePath(service.getItem(uri).fileName));
        // AudioService finds the file through the static registry.
        assertEquals(path, AudioCacheService.findMap("audio_cache.dat").getFilePath(uri));
    }

    @Test
    public void secondRequestForCachedFileAnswersAlreadyInCacheAndLeavesNoNotification() {
        // Downloading an already downloaded uri answers true but starts nothing: the status
        // returns to READY, and the service leaves the foreground.
        service.selectCache("a.dat");
        await("ERROR"); // no file yet
        String uri = download("ep1.mp3");
        await("DOWNLOADED");
        // Consumed here, so the SAVED awaited after ep2 is the one that download produces.
        await("SAVED");
        // The screens call the bound service.
        assertTrue(service.download(uri, false));
        assertEquals(uri, await("ALREADY_IN_CACHE").getStringExtra(PREFIX + "extra.FROM_URI"));
        assertEquals(CacheItem.Status.READY, service.getStatus(uri));
        // No helper service was started for the cached file.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());

        // The next finished download is the last one running, so it saves the cache.
        download("ep2.mp3");
        await("DOWNLOADED");
        assertEquals("a.dat", await("SAVED").getStringExtra(PREFIX + "extra.FILENAME"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelStopsRunningDownloadAndRemovesTempFile() {
        String uri = download("slow.mp3");
        // Waits until the transfer has begun, while the server holds the response after 20,000
        // bytes.
        awaitStatus(CacheItem.Status.DOWNLOADING);
        service.cancelDownload(uri);
        // Runs whatever the cancel started before the server is allowed to finish the body.
        runStartedServices();
        // Releasing the rest of the body lets the held transfer end, so it can report CANCELLED.
        release.countDown();
        awaitStatus(CacheItem.Status.CANCELLED);

        // Neither the final file nor the temporary file is left behind.
        assertFalse(new File(service.getFilePath(uri)).exists());
        assertFalse(new File(service.getTempPath(uri)).exists());
        assertFalse(service.isCached(uri));
    }

    @Test
    public void httpErrorAndUnacceptableTypeEndInError() {
        // The screens call the bound service, then read the address and the message.
        String missing = base + "missing.mp3";
        assertTrue(service.download(missing, false));
        Intent error = await("ERROR");
        assertEquals(missing, error.getStringExtra(PREFIX + "extra.FROM_URI"));
        assertTrue(error.getStringExtra(PREFIX + "extra.ERROR_MESSAGE").contains("404"));
        assertEquals(CacheItem.Status.ERROR, service.getStatus(missing));

        String page = download("page.mp3");
        // page.mp3 arrives with a text/html type, and the error message names that type; nothing
        // is left at the file path.
        assertTrue(await("ERROR").getStringExtra(PREFIX + "extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.Status.ERROR, service.getStatus(page));
        assertFalse(new File(service.getFilePath(page)).exists());
    }

    @Test
    public void noNetworkStartsNoDownload() {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(null);

        assertFalse(service.download(base + "ep1.mp3", false));
        assertFalse(service.containsItem(base + "ep1.mp3"));
    }

    @Test
    public void deleteRemovesFileAndBroadcastsDeleted() {
        String uri = download("ep1.mp3");
        String path = await("DOWNLOADED").getStringExtra(PREFIX + "extra.TO_PATH");
        send("DELETE", "FROM_URI", uri);

        Intent deleted = await("DELETED");
        assertEquals(uri, deleted.getStringExtra(PREFIX + "extra.FROM_URI"));
        assertEquals(path, deleted.getStringExtra(PREFIX + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.hasFile(uri));
        // Deleting the file leaves the item in the map with the status READY.
        assertEquals(CacheItem.Status.READY, service.getStatus(uri));
    }

    @Test
    public void savedCacheLoadsBackWithItsItems() throws InterruptedException {
        service.selectCache("a.dat");
        await("ERROR"); // no file yet
        String uri = download("ep1.mp3");
        await("DOWNLOADED");
        // 4321 is the stored progress value, and it is saved with the item.
        service.setProgress(uri, 4321);
        send("SAVE_CACHE", "FILENAME", "a.dat");
        assertEquals("a.dat", await("SAVED").getStringExtra(PREFIX + "extra.FILENAME"));
        assertTrue(app.getFileStreamPath("a.dat").exists());
        // A later seek alone is a change, which the next save-if-changed writes.
        Thread.sleep(5);
        service.setProgress(uri, 5432);
        AudioCacheService.saveCacheIfChanged(app, service);
        await("SAVED");

        // Destroying the service and clearing the registry entry forces the new service to read
        // a.dat from disk instead of reusing the map in memory.
        controller.destroy();
        runStartedServices();
        AudioCacheService.registerMap("a.dat", null);
        service = startCacheService();
        // The new service has no items until a.dat is selected.
        assertFalse(service.containsItem(uri));
        service.selectCache("a.dat");
        assertEquals("a.dat", await("LOADED").getStringExtra(PREFIX + "extra.FILENAME"));

        CacheItem item = service.getItem(uri);
        assertTrue(item.downloaded);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        // The later value 5432 comes back rather than 4321, so the save-if-changed did write.
        assertEquals(5432, service.getProgress(uri));
        assertTrue(service.isCached(uri));
    }

    @Test
    public void mergeAndDeleteMergesOldCacheFileAndDeletesIt() throws IOException {
        String old = base + "old.mp3";
        // Writes a separate cache file holding one flagged, DOWNLOADED item, through
        // AudioCacheSaver.
        AudioCacheMap oldMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        oldMap.setFlagged(old, true);
        oldMap.setStatus(old, CacheItem.Status.DOWNLOADED);
        AudioCacheSaver.writeMap(new AtomicFile(app.getFileStreamPath(OLD_CACHE)), oldMap);

        service.selectCache("audio_cache.dat");
        await("ERROR"); // no file yet
        // A status set in the current cache before the merge must survive the merge, as checked
        // below.
        service.setStatus(base + "new.mp3", CacheItem.Status.PLAYING);
        service.requestMergeAndDelete(OLD_CACHE);
        assertEquals(OLD_CACHE, await("LOADED").getStringExtra(PREFIX + "extra.FILENAME"));

        assertTrue(service.getItem(old).downloaded);
        assertEquals(CacheItem.Status.PLAYING, service.getStatus(base + "new.mp3"));
        // After the merge the old name is gone from the registry, and its item lives in
        // audio_cache.dat's map.
        assertNull(AudioCacheService.findMap(OLD_CACHE));
        assertTrue(AudioCacheService.findMap("audio_cache.dat").containsItem(old));
        long end = System.currentTimeMillis() + 5000;
        // The file may be removed after LOADED is broadcast, so the loop idles the looper for up
        // to 5 seconds until the file is gone.
        while (app.getFileStreamPath(OLD_CACHE).exists() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(app.getFileStreamPath(OLD_CACHE).exists());
        // A merged file is marked not found and never loaded again.
        service.requestMergeAndDelete(OLD_CACHE);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadFinishedForAnotherCacheIsRecordedInThatCachesFile() throws IOException {
        service.selectCache("a.dat");
        await("ERROR"); // no file yet
        String uri = download("ep1.mp3");
        // Switching caches while the download runs; the finished item must then be written to
        // a.dat and not kept in b.dat's map.
        service.selectCache("b.dat");
        Intent done = await("DOWNLOADED");

        assertEquals(uri, done.getStringExtra(PREFIX + "extra.FROM_URI"));
        assertFalse(service.containsItem(uri));
        // Reads a.dat straight from disk through AudioCacheLoader, bypassing the service.
        CacheItem item = AudioCacheLoader.readMap(new AtomicFile(app.getFileStreamPath("a.dat"))).getItem(uri);
        assertTrue(item.downloaded);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertTrue(new File(done.getStringExtra(PREFIX + "extra.TO_PATH")).exists());
    }

    @Test
    public void mapDropsLeastRecentlyUsedItemAndDeletesItsFile() throws IOException {
        final List<String> deleted = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(2, new AudioCacheMap.MapListener() {
            @Override
            public void onFileDeleted(String uriStr, String path, boolean success) {
                deleted.add(uriStr + (success ? " deleted" : " kept"));
            }
        });
        map.setFlagged("http://h/a/x.mp3", true);
        map.setFlagged("http://h/b/x.mp3", false);
        File file = new File(map.getFilePath("http://h/a/x.mp3"));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        // Both uris end in the same file name but in different folders, so their cache paths must
        // differ.
        assertFalse(map.getFilePath("http://h/b/x.mp3").equals(file.getPath()));

        map.setStatus("http://h/c.mp3", CacheItem.Status.QUEUED);
        assertFalse(map.containsItem("http://h/a/x.mp3"));
        assertTrue(map.containsItem("http://h/b/x.mp3"));
        long end = System.currentTimeMillis() + 5000;
        while (deleted.isEmpty() && System.currentTimeMillis() < end) {
            // The listener may run from work queued on the main looper, so the looper is idled
            // until it fires or 5 seconds pass.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("[http://h/a/x.mp3 deleted]", deleted.toString());
        assertFalse(file.exists());
    }
}
