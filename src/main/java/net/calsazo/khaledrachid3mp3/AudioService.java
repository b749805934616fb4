package net.calsazo.khaledrachid3mp3;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the app's tracks. (Skeleton: part 3 completes it.)
 */
public class AudioService extends Service {

    public enum State { Stopped, Preparing, Playing, Paused }

    public static void onPlaylistLoaded(Playlist playlist) {
    }

    public static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
