/*
 * Runs HTTP downloads as a started service on one background thread, so requests go one at a time
 * in arrival order. onStartCommand either queues a task or marks a uri cancelled. Each task checks
 * the shared cancelled set before it connects and between reads, streams into a temp file, and
 * renames that file onto the target when done. The pending and cancelled sets are shared by the
 * main thread and the worker. queued counts unfinished tasks, so the service stops itself once the
 * last one ends, and every outcome goes back as a local broadcast built by reply().
 */
package net.calsazo.khaledrachid3mp3;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, through a temp file that is
 * renamed when complete. The CANCEL action stops a queued or running download of FROM_URI.
 * Answers DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR, passing back FROM_URI, TO_PATH,
 * AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT.
 */
public class FileDownloader extends Service {

    /**
     * The shortest time between PROGRESS broadcasts. A transfer lasting 10 seconds sends at most
     * about 40 of them.
     */
    private static final long PROGRESS_INTERVAL_MS = 250;

    private ExecutorService executor;
    /**
     * Uris with a task queued or running; a CANCEL acts only on these.
     */
    private final Set<String> pending = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /**
     * Uris asked to stop. The worker reads this set, and the task's finally removes the uri, so a
     * later request for the same uri starts clean.
     */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /**
     * Tasks submitted but not yet finished; when this drops to zero, the worker stops the service.
     */
    private final AtomicInteger queued = new AtomicInteger();
    /**
     * The newest start id, volatile because the worker reads it. stopSelf(int) stops the service
     * only if no newer start has come in, so a request that arrives while the last task finishes
     * keeps the service alive.
     */
    private volatile int lastStartId;

    @Override
    public void onCreate() {
        super.onCreate();
        executor = Executors.newSingleThreadExecutor();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        lastStartId = startId;
        final String uriStr = intent.getStringExtra("net.calsazo.khaledrachid3mp3.extra.FROM_URI");
        // A CANCEL for an unknown uri, with nothing queued, still stops the service, because this
        // start would otherwise leave it running.
        if ("net.calsazo.khaledrachid3mp3.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            if (uriStr != null && pending.contains(uriStr)) {
                cancelled.add(uriStr);
            } else if (queued.get() == 0) {
                stopSelf(startId);
            }
        } else {
            pending.add(uriStr);
            queued.incrementAndGet();
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        download(intent, uriStr);
                    } finally {
                        pending.remove(uriStr);
                        cancelled.remove(uriStr);
                        // Stops only after the last queued task. The sets are cleared before this
                        // decrement, so they are settled before the service can end.
                        if (queued.decrementAndGet() == 0) {
                            stopSelf(lastStartId);
                        }
                    }
                }
            });
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Marks every pending uri cancelled, so a running transfer leaves its read loop.
        // shutdown() still lets queued tasks run, and each of them sees the mark and answers
        // CANCELLED without connecting.
        cancelled.addAll(pending);
        executor.shutdown();
        super.onDestroy();
    }

    private void download(Intent request, String uriStr) {
        String toPath = request.getStringExtra("net.calsazo.khaledrachid3mp3.extra.TO_PATH");
        // A cancel that came while this request waited in the queue ends it here, before any
        // connection is made.
        if (cancelled.contains(uriStr)) {
            broadcast(reply(request, "CANCELLED"));
            return;
        }
        broadcast(reply(request, "DOWNLOADING"));
        // The transfer writes to the target path with AudioCacheMap.TEMP_SUFFIX added, so the
        // target path is only ever given a finished file by the rename.
        File temp = new File(toPath + AudioCacheMap.TEMP_SUFFIX);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uriStr).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = request.getStringExtra("net.calsazo.khaledrachid3mp3.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Anything outside 2xx is an error. For example, a 404 reply puts "404 Not Found" into
            // the download_error message.
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                broadcastError(request, getString(R.string.download_error, code + " " + connection.getResponseMessage()));
                return;
            }
            String type = connection.getContentType();
            // The type loses its parameters and is lower-cased before the check, so "Audio/MPEG;
            // charset=x" is compared as "audio/mpeg". Entries in the refused list match only when
            // written in lower case.
            ArrayList<String> refused = request.getStringArrayListExtra("net.calsazo.khaledrachid3mp3.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && refused != null
                    && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                broadcastError(request, getString(R.string.download_unacceptable_type, type));
                return;
            }
            // This is -1 when the server sends no length, and receivers get it unchanged as
            // TOTAL_BYTES.
            long total = connection.getContentLength();
            temp.getParentFile().mkdirs();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            long bytes = 0;
            // Starting at 0 makes the first chunk report at once, since elapsedRealtime counts
            // from boot.
            long lastReport = 0;
            try {
                byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked before each write, so a cancel stops the transfer within one read.
                    if (cancelled.contains(uriStr)) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    bytes += count;
                    long now = SystemClock.elapsedRealtime();
                    if (now - lastReport >= PROGRESS_INTERVAL_MS) {
                        lastReport = now;
                        broadcast(reply(request, "PROGRESS")
                                .putExtra("net.calsazo.khaledrachid3mp3.extra.PROGRESS_BYTES", bytes)
                                .putExtra("net.calsazo.khaledrachid3mp3.extra.TOTAL_BYTES", total));
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // A cancelled transfer leaves a partial temp file, which is removed here.
            if (cancelled.contains(uriStr)) {
                temp.delete();
                broadcast(reply(request, "CANCELLED"));
            } else if (temp.renameTo(new File(toPath))) {
                broadcast(reply(request, "DOWNLOADED"));
            } else {
                // A failed rename removes the temp file and reports ERROR naming the target path.
                temp.delete();
                broadcastError(request, getString(R.string.download_error, toPath));
            }
        } catch (IOException e) {
            // Connect, read and write failures, including the timeouts set above, all end here.
            // The temp file is removed so no partial file is left.
            temp.delete();
            broadcastError(request, getString(R.string.download_error, e.toString()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** A broadcast of the given kind carrying the request's file and autoplay extras. */
    private static Intent reply(Intent request, String kind) {
        // The broadcast action is this prefix plus the kind, for example ".broadcast.PROGRESS".
        // Receivers filter on these actions in the default category.
        Intent intent = new Intent("net.calsazo.khaledrachid3mp3.FileDownloader.broadcast." + kind);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.calsazo.khaledrachid3mp3.extra.FROM_URI",
                request.getStringExtra("net.calsazo.khaledrachid3mp3.extra.FROM_URI"));
        intent.putExtra("net.calsazo.khaledrachid3mp3.extra.TO_PATH",
                request.getStringExtra("net.calsazo.khaledrachid3mp3.extra.TO_PATH"));
        intent.putExtra("net.calsazo.khaledrachid3mp3.extra.AUDIO_CACHE_FILENAME",
                request.getStringExtra("net.calsazo.khaledrachid3mp3.extra.AUDIO_CACHE_FILENAME"));
        intent.putExtra("net.calsazo.khaledrachid3mp3.extra.AUTOPLAY",
                request.getBooleanExtra("net.calsazo.khaledrachid3mp3.extra.AUTOPLAY", false));
        PendingIntent autoplayIntent = request.getParcelableExtra("net.calsazo.khaledrachid3mp3.extra.AUTOPLAY_INTENT");
        // The autoplay PendingIntent is copied only when the request carries one.
        if (autoplayIntent != null) {
            intent.putExtra("net.calsazo.khaledrachid3mp3.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        return intent;
    }

    private void broadcastError(Intent request, String message) {
        broadcast(reply(request, "ERROR").putExtra("net.calsazo.khaledrachid3mp3.extra.ERROR_MESSAGE", message));
    }

    private void broadcast(Intent intent) {
        // Local broadcasts reach only receivers registered with LocalBroadcastManager in this
        // process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
