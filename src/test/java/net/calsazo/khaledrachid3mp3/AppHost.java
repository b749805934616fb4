/*
 * A test harness that stands in for the Android system under Robolectric. start() creates one
 * AudioService and one AudioCacheService and registers their binders, so screens that bind get
 * them. open() launches screens. settle() repeatedly drains the services the app started, running
 * each through its controller or through onHandleIntent, and idles the main looper. stop() tears
 * everything down and clears the cache registry. serve() optionally runs a local HTTP server that
 * answers from stubs/www, with 404 for files that are absent or listed in missing.
 */
package net.calsazo.khaledrachid3mp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Does Android's part for the podcast screens under Robolectric, and no more: it binds the screens
 * to one running AudioService and AudioCacheService and runs the services that the app starts.
 * Tests also let it serve stubs/www where the podcast's arrays name its host,
 * http://localhost:18931/.
 */
class AppHost {
    static final String PREFIX = "net.calsazo.khaledrachid3mp3.";

    /**
     * The Robolectric application, whose shadow records service starts and bind targets.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /** Paths that the server answers with 404, as a host that lost them would. */
    final Set<String> missing = new HashSet<>();
    ServiceController<AudioService> audio;
    ServiceController<AudioCacheService> cache;
    private ServiceController<FileDownloader> downloader;
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private HttpServer server;
    /**
     * A single, ever-increasing start id used for every startCommand call across all three
     * services.
     */
    private int startId;

    /** Serves stubs/www as the podcast's host, as stubs/server.py does. */
    AppHost serve() throws Exception {
        // The port is fixed by the podcast's arrays; another run on this machine may hold it a moment.
        for (int i = 0; server == null; i++) {
            // Up to 301 tries, 100 ms apart, which allows about 30 seconds before the last
            // BindException is thrown.
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18931), 0);
            } catch (BindException e) {
                if (i == 300) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            File file = new File("stubs/www", path);
            // Paths in missing answer 404 even when the file exists on disk.
            boolean found = file.isFile() && !missing.contains(path);
            byte[] body = found ? Files.readAllBytes(file.toPath()) : new byte[0];
            // A length of -1 tells HttpServer there is no body, while 0 would mean chunked, so
            // empty files and 404s both send -1.
            exchange.sendResponseHeaders(found ? 200 : 404, body.length > 0 ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return this;
    }

    AppHost start() {
        // Reported as mounted, so StorageUtils.isExternalStorageAvailable answers true.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every file plays for a minute; Robolectric's player decodes nothing.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        audio = Robolectric.buildService(AudioService.class).create();
        cache = Robolectric.buildService(AudioCacheService.class).create();
        Intent cacheStart = new Intent(PREFIX + "AudioCache.action.START", null, app, AudioCacheService.class);
        // This binding answers only an intent matching cacheStart, while the AudioService binding
        // below answers any bind to that component.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheStart,
                new ComponentName(app, AudioCacheService.class), cache.get().onBind(cacheStart));
        Intent audioStart = new Intent(PREFIX + "audio.action.START", null, app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audio.get().onBind(audioStart));
        return this;
    }

    /** Starts a screen as Android starts an activity; stop() closes it. */
    <A extends android.app.Activity> A open(Class<A> screenClass, Intent intent) throws Exception {
        ActivityController<A> screen = Robolectric.buildActivity(screenClass, intent).setup();
        screens.add(screen);
        // Half a second lets the screen's started services and posted work run before the test
        // looks at it.
        settle(500);
        return screen.get();
    }

    void stop() {
        // Closed screens leave no receivers behind: LocalBroadcastManager outlives the test.
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        // audio and cache are set together in start(), so one null check covers both.
        if (audio != null) {
            audio.destroy();
            cache.destroy();
        }
        if (downloader != null) {
            downloader.destroy();
        }
        if (server != null) {
            server.stop(0);
        }
        // The static registry outlives the test, so clearing both names keeps the next test from
        // finding a map loaded here.
        AudioCacheService.registerMap("audio_cache.dat", null);
        AudioCacheService.registerMap("Podcast_1589501713_2b54970d6a_cache.dat", null);
    }

    /** Runs what the app started and the main looper's work, for the given time. */
    void settle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        do {
            // Drains every queued start, including starts queued while running an earlier one,
            // before idling the looper.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                run(intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
            // The do-while always runs once, so settle(0) still drains and idles a single time.
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    private void run(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        if (name.equals(AudioService.class.getName())) {
            audio.withIntent(intent).startCommand(0, ++startId);
        } else if (name.equals(AudioCacheService.class.getName())) {
            cache.withIntent(intent).startCommand(0, ++startId);
        } else if (name.equals(FileDownloader.class.getName())) {
            if (downloader == null) {
                // Created once and reused, so later intents reach the same FileDownloader
                // instance, as with a running service.
                downloader = Robolectric.buildService(FileDownloader.class).create();
            }
            downloader.withIntent(intent).startCommand(0, ++startId);
        } else {
            // Any other started service is taken to be an IntentService. A fresh instance handles
            // the intent synchronously through reflection, because onHandleIntent is protected.
            Class<? extends IntentService> cls = Class.forName(name).asSubclass(IntentService.class);
            IntentService service = Robolectric.buildIntentService(cls, intent).create().get();
            java.lang.reflect.Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service, intent);
        }
    }
}
