/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. A LOAD reads a file through a
 * PlaylistLoader, an EXPAND builds a new playlist from the current one plus string-array resources
 * through a PlaylistExpander, and a SAVE writes the current playlist. The static currentPlaylist
 * links these steps: successful load and expand broadcasts replace it, and EXPAND and SAVE read
 * it. Each step records its PlaylistStatus both in a field, which goes into broadcast extras, and
 * in shared preferences, which the static query methods read. A CANCEL intent is acted on in
 * onStartCommand, ahead of the queue.
 */
package net.calsazo.khaledrachid3mp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService that loads, expands and saves playlists in a worker thread.
 */

public class Audioplayer_1589501694_f913950e0f_PlaylistManager extends IntentService {

    private LocalBroadcastManager broadcastManager;
    /**
     * Name of the shared-preferences file that holds the persisted status under the key "STATUS".
     */
    private static final String PREFS = "net.calsazo.khaledrachid3mp3.Audioplayer_1589501694_f913950e0f.PlaylistManager";
    /**
     * Static, so it outlives any one service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
     * Nothing resets it, so once a CANCEL arrives, every later LOAD or EXPAND handled by this
     * instance takes the cancelled branch.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static final String ACTION_PREFIX =  "net.calsazo.khaledrachid3mp3.Audioplayer_1589501694_f913950e0f.PlaylistManager.";
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    static final String EXTRA_PREFIX = "net.calsazo.khaledrachid3mp3.PlaylistManager.extra.";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * Replaced on the worker thread for each load or save and cancelled from the main thread, so
     * both references are volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    public Audioplayer_1589501694_f913950e0f_PlaylistManager() {
        super("Audioplayer_1589501694_f913950e0f_PlaylistManager");
    }

    /**
     * Builds an explicit intent for this service. An age of 0 turns off the staleness check in
     * loadPlaylist, whereas a LOAD intent without the extra gets a one-day limit.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1589501694_f913950e0f_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // No age limit for the playlist file.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Obtains the local broadcast manager used to report results.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Stops any running loading/expanding task by flagging the loader/expander as cancelled.
     */
    @Override
    public void onDestroy() {
        // Cancel any running load.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            // Loaders in the SAVING state are left alone, so an in-progress save is not marked
            // cancelled when the service is destroyed.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Returns null when opening is cancelled or fails, when the file is stale, when it is missing
     * or when reading throws. Cancelled and failed opens set no status, so it stays LOADING. Only
     * a successful read sets FRESH and hands the playlist to AudioService before the caller
     * broadcasts it.
     */
    private Playlist loadPlaylist(String filename, long maxFileAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }
        Playlist playlist = null;
        try {
            long now = System.currentTimeMillis();
            loader.open(this, filename);
            if (loader.isCancelled() || loader.isFailed()) {
                // Playlist loading cancelled or failed.
                return null;
            }
            // Example: with the default limit of 86,400,000 ms and a file stamped two days ago,
            // the age is 172,800,000 ms, which is over the limit, so the result is STALE. A
            // timestamp later than now gives a negative age and is also treated as stale, but only
            // when a limit above 0 is set.
            long fileAgeMillis = now - loader.timestamp;
            if (maxFileAgeMillis > 0 && (fileAgeMillis < 0 || fileAgeMillis > maxFileAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = loader.read(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Wraps the playlist in a fresh loader that does the writing. This replaces the loader field,
     * so a CANCEL arriving during the save marks this save loader.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
		// IntentService can deliver a null intent when the service is restarted after its process
		// was killed.
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (Audioplayer_1589501694_f913950e0f_PlaylistManager.ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // This default applies only when the extra is absent.
            final long maxFileAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS); // 1 day
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            final Playlist playlist = loadPlaylist(filename, maxFileAgeMillis);
            // Cancellation is checked after the load, so a cancel wins even over a playlist that
            // loaded successfully, and that playlist is then not broadcast.
            if (cancelled || isCancelled(loader) || isCancelled(playlistExpander)) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            } else if (playlist != null) {
                broadcastPlaylistLoaded(playlist, filename);
            } else {
                broadcastPlaylistNotLoaded(filename);
            }
        } else if (Audioplayer_1589501694_f913950e0f_PlaylistManager.ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Takes a local snapshot, so a concurrent setCurrentPlaylist cannot change the source
            // playlist partway through expansion.
            final Playlist ogPlaylist = currentPlaylist;
            if (ogPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String ogPlaylistId = ogPlaylist.id;
            Playlist expandedPlaylist = null;
            // Each id must name an existing string-array resource. Otherwise getStringArray throws
            // Resources.NotFoundException, which nothing here catches. That includes the default
            // of 0.
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing filename (null) still passes this test. If the flag is set, savePlaylist
            // then reports ERROR_SAVING and sends an error broadcast after the expanded broadcast.
            final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, ogPlaylistId);
            } else if (ogPlaylist != null) {
                final Resources res = getResources();
                if (res != null) {
                    playlistExpander = new Playlist.PlaylistExpander(ogPlaylist.id, ogPlaylist.name);
                    if (playlistExpander != null) {
                        final String[] titles = res.getStringArray(titlesResId);
                        final String[] descriptions = res.getStringArray(descriptionsResId);
                        final String[] trackTypes = res.getStringArray(trackTypesResId);
                        final String[] filenames = res.getStringArray(filesResId);
                        playlistExpander.name = ogPlaylist.name;
                        playlistExpander.description = ogPlaylist.description;
                        playlistExpander.author = ogPlaylist.author;
                        playlistExpander.imageUrl = ogPlaylist.imageUrl;
                        // The arrays are passed in the order filenames, titles, descriptions,
                        // trackTypes, which differs from the order they are read above.
                        expandedPlaylist = playlistExpander.expand(filenames, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // The expander may have been cancelled from onStartCommand while expand ran, so its
            // result is dropped instead of published.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, ogPlaylistId);
                return;
            }

            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expandedPlaylist);
                broadcastPlaylistExpanded(expandedPlaylist);
                // The save runs only after the expanded playlist has been broadcast and set as
                // current, so receivers hear EXPANDED before SAVED or the save error.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, ogPlaylistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever playlist is current at this moment. A null playlist or an empty
            // filename ends in ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand().
        }
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so cancellation reaches a load or
        // expansion that the worker thread is already running. The CANCEL intent is still queued
        // by super and then ignored in onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /* @return true if it is currently expanding a playlist, false otherwise. */
    static boolean isExpanding(ContextWrapper ctx) {
        // Reads the last status written to preferences, not the live field. The value persists
        // across process restarts until the next setStatus.
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.EXPANDING;
    }

    /* @return true if it is currently loading or expanding a playlist, false otherwise.
     */
    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /* @return true if it is currently saving or expanding a playlist, false otherwise. */
    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        // EXPANDING also counts here, since an expansion can end in a save.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads PlaylistManager's status from the application preferences (persistent storage).
     * @param ctx [I] the Context. Usually the PlaylistManager instance.
     * @return the status of the PlaylistManager, or PlaylistStatus.UNKNOWN if it cannot be
     * read from preferences (meaning it hasn't been used or a persistent storage problem happened).
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The stored name must match a PlaylistStatus constant, or valueOf
        // throws; renaming a constant breaks values stored earlier.
        SharedPreferences settings = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * The field feeds the STATUS extra of this instance's broadcasts, and the preference copy
     * serves the static readers. commit() writes synchronously on the worker thread, so the stored
     * value is in place before any broadcast that follows.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    private void saveStatus(String key, PlaylistStatus val) {
        // Every call from setStatus uses the key "STATUS", the one readStatus checks.
        SharedPreferences settings = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, val.name());
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent playlistLoadedIntent = new Intent();
            playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist becomes current before sendBroadcast, so receivers that call
            // getCurrentPlaylist see the new playlist. A later EXPAND or SAVE then works on it.
            Audioplayer_1589501694_f913950e0f_PlaylistManager.setCurrentPlaylist(playlist);
            playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
            playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(playlistLoadedIntent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent playlistNotLoadedIntent = new Intent();
        playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the reason as the status name, such as NOT_FOUND, STALE or ERROR_LOADING, or
        // LOADING when opening was cancelled or failed.
        playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
        playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(playlistNotLoadedIntent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent playlistExpandedIntent = new Intent();
            playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // As with a load, the expanded playlist replaces the current one before receivers are
            // notified.
            Audioplayer_1589501694_f913950e0f_PlaylistManager.setCurrentPlaylist(playlist);
            playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(playlistExpandedIntent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent playlistSavedIntent = new Intent();
        playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(playlistSavedIntent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra is always present, while the filename and the playlist id are added
        // only when known. A cancelled expansion, for example, carries just the status and the
        // source playlist id.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Treats a loader that was never created as not cancelled, so the check in onHandleIntent can
     * run before any load has started.
     */
    private static boolean isCancelled(Playlist.PlaylistLoader loader) {
        if (loader != null) {
            return loader.isCancelled();
        }
        return false;
    }

    /**
     * Same null handling for the expander, which stays null until the first EXPAND reaches
     * construction.
     */
    private static boolean isCancelled(Playlist.PlaylistExpander expander) {
        if (expander != null) {
            return expander.isCancelled();
        }
        return false;
    }

}
