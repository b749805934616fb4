/*
 * Keeps one MediaPlayer for the loaded track and moves it through Stopped, Preparing, Playing and
 * Paused. Command intents reach onStartCommand. It sends PLAY to handlePlay and the other commands
 * to pause, stop or the playlist's next and previous. A PLAY for a playlist not held here waits in
 * pendingPlay until a playlist manager hands that playlist over through the static weak reference
 * and a main-looper post. startTrack picks the source and prepares it asynchronously, and
 * onPrepared applies any waiting seek and starts only when playRequested is set. Every state
 * change goes through setState, which copies it into the playlist and the shared download cache
 * and then broadcasts it.
 */
package net.calsazo.khaledrachid3mp3;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays the tracks of one playlist through MediaPlayer: a file bundled in the assets under the
 * playlist's folder, a downloaded file from the cache, or else the remote uri as a stream. It is
 * driven by START, PLAY, PAUSE, STOP, NEXT and PREVIOUS intents and tells the screens what it does
 * through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Copied into the held playlist's playerState and sent by name in STATE_CHANGED; isActive
     * counts every value except Stopped as active.
     */
    public enum State { Stopped, Preparing, Playing, Paused }

    static final String ACTION_START = "net.calsazo.khaledrachid3mp3.audio.action.START";
    static final String ACTION_PLAY = "net.calsazo.khaledrachid3mp3.audio.action.PLAY";
    static final String ACTION_PAUSE = "net.calsazo.khaledrachid3mp3.audio.action.PAUSE";
    static final String ACTION_STOP = "net.calsazo.khaledrachid3mp3.audio.action.STOP";
    static final String ACTION_NEXT = "net.calsazo.khaledrachid3mp3.audio.action.NEXT";
    static final String ACTION_PREVIOUS = "net.calsazo.khaledrachid3mp3.audio.action.PREVIOUS";

    /**
     * Prefix for every extra name: EXTRA + "TRACK_INDEX" gives
     * net.calsazo.khaledrachid3mp3.extra.TRACK_INDEX, so senders must build their keys the same
     * way.
     */
    static final String EXTRA = "net.calsazo.khaledrachid3mp3.extra.";
    static final String BROADCAST = "net.calsazo.khaledrachid3mp3.broadcast.";
    /** The download cache the screens select; its downloaded files play from disk. */
    static final String CACHE_NAME = "audio_cache.dat";

    /** The running service, which the playlist managers hand loaded playlists to. */
    private static WeakReference<AudioService> running = new WeakReference<>(null);

    /**
     * Copied from the PLAYER_TYPE extra of every command intent, keeping the previous value when
     * the extra is absent, and sent in each STATE_CHANGED broadcast.
     */
    public int playerType;
    /**
     * Index of the loaded track in the held playlist; it is -1 before any track is loaded, or when
     * setPlaylist cannot find the loaded item in a new playlist.
     */
    public int currentTrackIndex = -1;

    private State state = State.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next releasePlayer; position, duration, seek and pause
     * read the player only while it is set.
     */
    private boolean prepared;
    /**
     * Whether onPrepared starts playback. PLAY, NEXT and PREVIOUS set it; stop clears it, and so
     * does a pause that arrives while preparing.
     */
    private boolean playRequested;
    private boolean forceUpdate;
    private boolean streaming;
    private boolean playingCachedFile;
    /**
     * Milliseconds to seek to once the player is prepared; -1 starts from the beginning.
     */
    private int startPosition = -1;
    private String nowPlayingText;
    /** A PLAY for a playlist the service doesn't hold yet; it runs when that playlist arrives. */
    private Intent pendingPlay;
    private LocalBroadcastManager broadcastManager;
    private final IBinder binder = new ServiceBinder<AudioService>(this);

    /**
     * Registers this instance so handOver can reach it; broadcastManager has to exist before the
     * first setState, since every state change broadcasts.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        running = new WeakReference<>(this);
    }

    /**
     * Releasing frees the player and its wake lock; after clear, playlist handovers that arrive
     * later find no service and do nothing.
     */
    @Override
    public void onDestroy() {
        releasePlayer();
        running.clear();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one without an action, is ignored. PLAYER_TYPE is read before dispatch
        // so the broadcasts the action triggers already carry it.
        if (intent != null && intent.getAction() != null) {
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
            switch (intent.getAction()) {
                case ACTION_PLAY:
                    handlePlay(intent);
                    break;
                case ACTION_PAUSE:
                    pause();
                    break;
                case ACTION_STOP:
                    stop();
                    break;
                case ACTION_NEXT:
                    // The playlist picks the new index, and false means it did not move, so
                    // nothing changes. playRequested makes the new track start even after a pause,
                    // and -1 with a null title starts it at 0 under its own title.
                    if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                        playRequested = true;
                        startTrack(playlist.getCurrentIndex(), -1, null);
                    }
                    break;
                case ACTION_PREVIOUS:
                    if (playlist != null && playlist.previous()) {
                        playRequested = true;
                        startTrack(playlist.getCurrentIndex(), -1, null);
                    }
                    break;
                default:
                    break;
            }
        }
        // Not sticky: the system does not recreate a killed service just to hand it a null intent,
        // so playback does not resume on its own.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    /** Called by the playlist managers, on their worker threads, when a playlist has been loaded. */
    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /** Called by the playlist managers, on their worker threads, with the expanded playlist. */
    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * The post moves the handover onto the main thread, where intents are handled, instead of the
     * managers' worker threads. The running service is read inside run because it may be destroyed
     * between posting and running.
     */
    private static void handOver(final Playlist playlist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = running.get();
                if (service != null) {
                    service.playlistArrived(playlist);
                }
            }
        });
    }

    /** Runs the waiting PLAY once its playlist arrives and holds the requested track. */
    private void playlistArrived(Playlist arrived) {
        // A PLAY must be waiting, the playlist must carry the id it asked for, and the index must
        // be valid there. If the requested index is not valid in this playlist, the PLAY keeps
        // waiting and the playlist is not taken.
        if (pendingPlay != null && arrived != null
                && arrived.id.equals(pendingPlay.getStringExtra(EXTRA + "PLAYLIST_ID"))
                && arrived.isValidIndex(pendingPlay.getIntExtra(EXTRA + "TRACK_INDEX", -1))) {
            Intent intent = pendingPlay;
            pendingPlay = null;
            // setPlaylist must come first, or handlePlay would find the ids differ, park the
            // intent again and resend the load request.
            setPlaylist(arrived);
            handlePlay(intent);
        }
    }

    private void handlePlay(Intent intent) {
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        // A PLAY without PLAYLIST_ID plays in the playlist already held. An id that differs, or no
        // playlist held, defers the request.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // Not the playlist held here: ask its manager to load it, and play once it arrives.
            pendingPlay = intent;
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            // Without a load intent the PLAY still waits for a handover of that playlist. A
            // cancelled PendingIntent will load nothing, so the wait is dropped.
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    pendingPlay = null;
                }
            }
            return;
        }
        if (playlist == null) {
            return;
        }
        // A missing or out-of-range TRACK_INDEX falls back to the playlist's current index, so a
        // bare PLAY resumes where the playlist stands.
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        if (!playlist.isValidIndex(index)) {
            index = playlist.getCurrentIndex();
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        int seek = intent.getIntExtra(EXTRA + "SEEK_TO", -1);
        playRequested = true;
        // The same item is already in a live player, so there is no reload. If prepared, it seeks
        // when SEEK_TO is 0 or more and starts at once. If still preparing, the seek is stored and
        // onPrepared starts it, since playRequested is now true.
        if (player != null && item.isSameAs(currentItem)) {
            // The track is already loaded: resume it, or let the prepare under way start it.
            currentTrackIndex = index;
            playlist.setCurrentIndex(index);
            if (prepared) {
                if (seek >= 0) {
                    seekTo(seek);
                }
                player.start();
                setState(State.Playing);
            } else {
                startPosition = seek;
                setState(State.Preparing);
            }
        } else {
            startTrack(index, seek, intent.getStringExtra(EXTRA + "TITLE"));
        }
    }

    /** Loads a track of the playlist into a new MediaPlayer and prepares it. */
    private void startTrack(int index, int seek, String title) {
        // The old player is released first so its listeners cannot fire for the new track, and the
        // prepared, streaming and cached flags start out false.
        releasePlayer();
        currentTrackIndex = index;
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        startPosition = seek;
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED").putExtra(EXTRA + "TRACK_INDEX", index));
        nowPlayingText = title != null ? title : currentItem.title;
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED"));

        player = new MediaPlayer();
        // A partial wake lock keeps the CPU running while the track plays with the screen off;
        // setWakeMode needs the WAKE_LOCK permission.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            String cachedPath = null;
            // Source order: first a bundled asset at playlist.folder + "/" + uri (folder "a" and
            // uri "t.mp3" open "a/t.mp3"), then a downloaded copy of a remote uri, then the uri
            // itself.
            if (currentItem.isAsset()) {
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + currentItem.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else if (currentItem.isRemote() && (cachedPath = findCachedFile(currentItem.uri)) != null) {
                player.setDataSource(cachedPath);
            } else {
                player.setDataSource(currentItem.uri);
            }
            // A remote uri found in the cache sets playingCachedFile and not streaming, and one
            // played from the network does the reverse. An asset or a local uri leaves both false.
            playingCachedFile = cachedPath != null;
            streaming = !playingCachedFile && currentItem.isRemote();
            setState(State.Preparing);
            player.prepareAsync();
        } catch (IOException e) {
            fail();
        }
    }

    /** The downloaded file of a remote track, or null when it is not in the cache. */
    private String findCachedFile(String uri) {
        AudioCacheMap cache = AudioCacheService.findMap(CACHE_NAME);
        // The map must exist, must have the uri, and the file must still be on disk; a file that
        // has gone falls back to streaming the uri.
        if (cache != null && cache.hasFile(uri)) {
            File file = new File(cache.getFilePath(uri));
            if (file.exists()) {
                return file.getPath();
            }
        }
        return null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // The seek comes before start so playback begins at the requested position; resetting
        // startPosition keeps later tracks starting at 0.
        if (startPosition >= 0) {
            seekTo(startPosition);
            startPosition = -1;
        }
        // A pause during preparing cleared playRequested, so the track waits, prepared, in Paused.
        if (playRequested) {
            mp.start();
            setState(State.Playing);
        } else {
            setState(State.Paused);
        }
    }

    /** At the end of a track: repeat it, go on to the next one (wrapping when repeating all), or stop. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Repeat-one restarts the same prepared player without reloading. The state stays Playing,
        // so nothing is broadcast.
        if (playlist != null && playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            mp.start();
        } else if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
            startTrack(playlist.getCurrentIndex(), -1, null);
        } else {
            stop();
        }
    }

    /**
     * Returning true marks the error as handled, so MediaPlayer does not go on to call
     * onCompletion, which would advance the playlist.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        return true;
    }

    private void fail() {
        // The title is empty when nothing was loaded. The ERROR broadcast carrying the
        // unable_to_play text follows the Stopped broadcast sent by stop.
        String title = currentItem != null ? currentItem.title : "";
        stop();
        broadcast(new Intent(BROADCAST + "ERROR")
                .putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.unable_to_play, title)));
    }

    /**
     * While playing, it pauses and broadcasts the position. While preparing, it only clears
     * playRequested. When stopped or already paused, nothing happens.
     */
    private void pause() {
        if (prepared && player.isPlaying()) {
            player.pause();
            broadcastPosition(player.getCurrentPosition());
            setState(State.Paused);
        } else if (state == State.Preparing) {
            playRequested = false;
            setState(State.Paused);
        }
    }

    /**
     * currentItem is kept, so the STOPPED cache status and getCurrentItem still refer to the last
     * track.
     */
    private void stop() {
        playRequested = false;
        releasePlayer();
        setState(State.Stopped);
    }

    /**
     * The flags are reset even when no player exists, so isPrepared, isStreaming and
     * isPlayingCachedFile read false after any release.
     */
    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        streaming = false;
        playingCachedFile = false;
    }

    /**
     * Broadcasts a change of state; with forceUpdate set, the next one goes out even unchanged.
     * The current remote item's playback status goes into the shared cache first, as the screens
     * read it there.
     */
    private void setState(State newState) {
        // Two pauses in a row give one STATE_CHANGED unless forceUpdate was set. Preparing writes
        // no cache status, and a playing remote track is marked STREAMING or PLAYING depending on
        // where its data comes from.
        if (newState != state || forceUpdate) {
            state = newState;
            forceUpdate = false;
            if (playlist != null) {
                playlist.playerState = state;
            }
            AudioCacheMap cache = AudioCacheService.findMap(CACHE_NAME);
            if (cache != null && currentItem != null && currentItem.isRemote()) {
                if (state == State.Playing) {
                    cache.setStatus(currentItem.uri, streaming ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING);
                } else if (state == State.Paused) {
                    cache.setStatus(currentItem.uri, CacheItem.Status.PAUSED);
                } else if (state == State.Stopped) {
                    cache.setStatus(currentItem.uri, CacheItem.Status.STOPPED);
                }
            }
            broadcast(new Intent(BROADCAST + "STATE_CHANGED")
                    .putExtra(EXTRA + "STATE", state.name())
                    .putExtra(EXTRA + "PLAYER_TYPE", playerType)
                    .putExtra(EXTRA + "CURRENT_ITEM", getCurrentItem()));
        }
    }

    /**
     * Reads currentItem.uri, so it is called only once a track is loaded; FILE lets receivers
     * match the position to its track.
     */
    private void broadcastPosition(int position) {
        broadcast(new Intent(BROADCAST + "POSITION_CHANGED")
                .putExtra(EXTRA + "FILE", currentItem.uri)
                .putExtra(EXTRA + "SEEK_POSITION", position));
    }

    private void broadcast(Intent intent) {
        broadcastManager.sendBroadcast(intent);
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isActive() {
        return state != State.Stopped;
    }

    /** Playing a remote uri as a stream, not a downloaded copy. */
    public boolean isStreaming() {
        return streaming;
    }

    public boolean isPlayingCachedFile() {
        return playingCachedFile;
    }

    /** The track last loaded into the player, or the empty item before any. */
    public AudioItem getCurrentItem() {
        return currentItem != null ? currentItem : AudioItem.empty();
    }

    /** The position in milliseconds, or -1 when no track is prepared. */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** The duration in milliseconds, or -1 when no track is prepared. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /** Seeks a prepared track; otherwise the position is where the track being prepared starts. */
    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            broadcastPosition(position);
        } else {
            startPosition = position;
        }
    }

    public String getNowPlayingText() {
        return nowPlayingText != null ? nowPlayingText : getString(R.string.no_track);
    }

    /**
     * Without a held playlist the mode is dropped; onCompletion reads it from the playlist at the
     * end of each track.
     */
    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public void setShuffleMode(Playlist.ShuffleMode shuffleMode) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * One-shot: the next setState call broadcasts even an unchanged state and clears the flag.
     */
    public void setForceUpdate(boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
    }

    public void setPlayRequested(boolean playRequested) {
        this.playRequested = playRequested;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Holds a playlist; the current track index is where the loaded track sits in it (-1: not in it). */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        currentTrackIndex = playlist != null && currentItem != null ? playlist.indexOf(currentItem) : -1;
        // The new playlist reports the service's current state at once.
        if (playlist != null) {
            playlist.playerState = state;
        }
    }
}
