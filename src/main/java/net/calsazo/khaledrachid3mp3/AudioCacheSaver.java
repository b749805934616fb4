/*
 * Saves one registered cache map on the IntentService worker thread. It looks the map up by name
 * in AudioCacheService, writes it with writeMap and sends a local broadcast with the outcome and
 * the file name. writeMap is shared with AudioCacheUpdater and writes through AtomicFile, so a
 * failed save never leaves a half-written file.
 */
package net.calsazo.khaledrachid3mp3;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.AtomicFile;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to the app's file of that name, and answers
 * SAVED, CANCELLED (no map registered) or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // AudioCacheService starts this as a foreground service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O a service started in the foreground must call startForeground soon
            // after starting, or the system stops the app. The notification uses the "audio_cache"
            // channel.
            startForeground(R.id.audio_cache_saver_notification,
                    new NotificationCompat.Builder(this, "audio_cache")
                            .setSmallIcon(android.R.drawable.stat_notify_sync).build());
        }
        // The superclass queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String name = intent.getStringExtra("net.calsazo.khaledrachid3mp3.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.findMap(name);
        if (map == null) {
            broadcast("net.calsazo.khaledrachid3mp3.AudioCacheSaver.broadcast.CANCELLED", name);
            return;
        }
        try {
            writeMap(new AtomicFile(getFileStreamPath(name)), map);
            broadcast("net.calsazo.khaledrachid3mp3.AudioCacheSaver.broadcast.SAVED", name);
        } catch (IOException e) {
            broadcast("net.calsazo.khaledrachid3mp3.AudioCacheSaver.broadcast.ERROR", name);
        }
    }

    /** Writes the map to the file whole, or leaves the file as it was. */
    static void writeMap(AtomicFile file, AudioCacheMap map) throws IOException {
        FileOutputStream out = file.startWrite();
        try {
            DataOutputStream data = new DataOutputStream(new BufferedOutputStream(out));
            map.write(data);
            // The buffered data must reach the file stream before finishWrite, which syncs and
            // closes that stream.
            data.flush();
            file.finishWrite(out);
        } catch (IOException e) {
            // failWrite drops the new data and keeps the previous file. Rethrowing lets the caller
            // report ERROR.
            file.failWrite(out);
            throw e;
        }
    }

    private void broadcast(String action, String name) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.calsazo.khaledrachid3mp3.extra.FILENAME", name);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
