/*
 * Runs on the IntentService worker thread. It reads the named cache file through AtomicFile,
 * parses it with AudioCacheMap.read and registers the result with AudioCacheService. It then sends
 * a local broadcast with one of three outcomes, echoing the file name and merge flag so the
 * listener can decide what to do next.
 */
package net.calsazo.khaledrachid3mp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.AtomicFile;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's cache file FILENAME and registers it with AudioCacheService under that name;
 * answers LOADED, FILE_NOT_FOUND or ERROR, passing MERGE_AND_DELETE back.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String name = intent.getStringExtra("net.calsazo.khaledrachid3mp3.extra.FILENAME");
        boolean merge = intent.getBooleanExtra("net.calsazo.khaledrachid3mp3.extra.MERGE_AND_DELETE", false);
        String action;
        try {
            AudioCacheService.registerMap(name, readMap(new AtomicFile(getFileStreamPath(name))));
            action = "net.calsazo.khaledrachid3mp3.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            action = "net.calsazo.khaledrachid3mp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            action = "net.calsazo.khaledrachid3mp3.AudioCacheLoader.broadcast.ERROR";
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("net.calsazo.khaledrachid3mp3.extra.FILENAME", name);
        reply.putExtra("net.calsazo.khaledrachid3mp3.extra.MERGE_AND_DELETE", merge);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /** Reads a cache file; FileNotFoundException when there is none. */
    static AudioCacheMap readMap(AtomicFile file) throws IOException {
        // AtomicFile.openRead falls back to the backup copy left behind by an interrupted write.
        InputStream in = file.openRead();
        try {
            return AudioCacheMap.read(new DataInputStream(new BufferedInputStream(in)));
        } finally {
            in.close();
        }
    }
}
