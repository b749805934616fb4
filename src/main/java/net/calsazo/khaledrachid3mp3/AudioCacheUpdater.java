/*
 * Marks one finished download in a cache file on the IntentService worker thread. It prefers the
 * map AudioCacheService has registered under that name, so memory and disk agree. Otherwise it
 * reads the file, or starts a fresh default-size map when no file exists. It then writes the whole
 * map back with AudioCacheSaver.writeMap.
 */
package net.calsazo.khaledrachid3mp3;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.AtomicFile;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records the finished download KEY as downloaded in the cache AUDIO_CACHE_FILENAME,
 * the registered map if there is one, else the one in its file, and writes that cache's file.
 * Answers SAVED or ERROR with all the request's extras (KEY, PATH, autoplay).
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // AudioCacheService starts this as a foreground service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(R.id.audio_cache_updater_notification,
                    new NotificationCompat.Builder(this, "audio_cache")
                            .setSmallIcon(android.R.drawable.stat_notify_sync).build());
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped without a reply.
        if (!"net.calsazo.khaledrachid3mp3.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String name = intent.getStringExtra("net.calsazo.khaledrachid3mp3.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("net.calsazo.khaledrachid3mp3.extra.KEY");
        AtomicFile file = new AtomicFile(getFileStreamPath(name));
        String action = "net.calsazo.khaledrachid3mp3.AudioCacheUpdater.broadcast.SAVED";
        try {
            AudioCacheMap map = AudioCacheService.findMap(name);
            if (map == null) {
                try {
                    map = AudioCacheLoader.readMap(file);
                } catch (FileNotFoundException e) {
                    // A missing file is not an error; the download is recorded in a new map.
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            // Both setters create the item for an unknown key. setStatus may notify the registered
            // map's status listener on this worker thread.
            map.setFlagged(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.writeMap(file, map);
        } catch (IOException | IllegalArgumentException e) {
            action = "net.calsazo.khaledrachid3mp3.AudioCacheUpdater.broadcast.ERROR";
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request is copied, so the listener can match the reply to its
        // download.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
