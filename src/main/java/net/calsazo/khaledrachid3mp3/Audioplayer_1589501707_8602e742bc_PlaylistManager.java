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
 * An {@link IntentService} subclass for handling playlist load, expand and
 * save requests on a separate handler thread.
 */
public class Audioplayer_1589501707_8602e742bc_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name starts with this prefix, and getActionPrefix returns it. The
     * EXTRA_* keys use a different, shorter prefix, so senders and receivers must use these
     * constants rather than build the strings themselves.
     */
    public static final String ACTION_PREFIX =
            "net.calsazo.khaledrachid3mp3.Audioplayer_1589501707_8602e742bc.PlaylistManager.";

    /**
     * Name of the SharedPreferences file holding the service's status.
     */
    private static final String PREFS_NAME =
            "net.calsazo.khaledrachid3mp3.Audioplayer_1589501707_8602e742bc.PlaylistManager";

    //--- INTENTS ---
    // To receive:

    /**
     * An {@link Intent} action for loading a playlist.
     */
    public static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";

    /**
     * An {@link Intent} action for expanding the current playlist.
     */
    public static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";

    /**
     * An {@link Intent} action for saving the current playlist.
     */
    public static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";

    // To send:

    /**
     * An {@link Intent} broadcast that a playlist has been loaded/saved/expanded.
     */
    public static final String BROADCAST_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";
    /**
     * The SAVED broadcast carries EXTRA_FILENAME. The EXPANDED broadcast carries only
     * EXTRA_PLAYLIST_ID.
     */
    public static final String BROADCAST_SAVED = ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_EXPANDED = ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";

    /**
     * An {@link Intent} broadcast that a playlist could not be loaded.
     */
    public static final String BROADCAST_NOT_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";

    /**
     * An {@link Intent} broadcast that an error occurred while working on a
     * playlist.
     */
    public static final String BROADCAST_ERROR = ACTION_PREFIX+"broadcast.ERROR";

    // to receive (handled in onStartCommand)
    public static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";

    //--- EXTRAS ---
    // received:

    /**
     * A filename extra used in {@link Intent}s to name a playlist file.
     */
    public static final String EXTRA_FILENAME = "net.calsazo.khaledrachid3mp3.PlaylistManager.extra.FILENAME";

    /**
     * A maximum-age extra used in {@link Intent}s to set the maximum age of a
     * playlist file that may be loaded, in milliseconds; 0 or less means no limit.
     */
    public static final String EXTRA_MAX_AGE =
            "net.calsazo.khaledrachid3mp3.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Extras used to identify resources for a file to expand to a playlist.
     */
    public static final String EXTRA_FILES_RES = "net.calsazo.khaledrachid3mp3.PlaylistManager.extra.FILES_RES_ID";
    /**
     * All four resource-id extras default to 0 when missing. Each must name a string-array
     * resource, because onHandleIntent passes each one to Resources.getStringArray.
     */
    public static final String EXTRA_TITLES_RES = "net.calsazo.khaledrachid3mp3.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES = "net.calsazo.khaledrachid3mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES =
            "net.calsazo.khaledrachid3mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * An extra used in {@link Intent}s to indicate whether the current playlist
     * should be saved after expanding it.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "net.calsazo.khaledrachid3mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // sent:

    /**
     * A status extra used in {@link Intent}s broadcast when a playlist could
     * not be loaded or an error occurs in the service.
     */
    public static final String EXTRA_STATUS = "net.calsazo.khaledrachid3mp3.PlaylistManager.extra.STATUS";

    /**
     * A playlistId extra used in {@link Intent}s to
     * identify a playlist.
     */
    public static final String EXTRA_PLAYLIST_ID =
            "net.calsazo.khaledrachid3mp3.PlaylistManager.extra.PLAYLIST_ID";


    /**
     * Indicates the playlist request's current status.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The volatile fields are written on the IntentService worker thread and read by
     * onStartCommand and onDestroy on the main thread. The loader field is reused by savePlaylist.
     */
    private LocalBroadcastManager broadcaster;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    /**
     * A globally accessible statically stored playlist, shared with other
     * application components.
     */
    private static Playlist currentPlaylist;


    //--- CONSTRUCTOR AND LIFECYCLE ---

    public Audioplayer_1589501707_8602e742bc_PlaylistManager() {
        // This name is given to the IntentService worker thread.
        super("Audioplayer_1589501707_8602e742bc_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts go through LocalBroadcastManager, so only receivers in this process see them.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * CANCEL is handled here because this runs on the main thread while onHandleIntent may be
     * busy. A queued intent would only be seen after the current job ends.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (Audioplayer_1589501707_8602e742bc_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
                // This flag lives as long as this service instance. A new instance starts with it
                // false.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still queued by super. onHandleIntent then does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    public void onDestroy() {
        // The loader is left running while SAVING, because savePlaylist reuses the loader field
        // and a save in progress should not be aborted.
        if (status != PlaylistStatus.SAVING &&
                loader != null &&
                (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
                expander.cancel();
        }
        super.onDestroy();
    }


    //--- RECEIVE THE INTENT ---

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // The status is persisted before the work starts, so readStatus in other
                // components sees LOADING at once.
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE,
                        DateUtils.DAY_IN_MILLIS);
                // A null or empty filename skips loading and is reported as ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked first. A playlist loaded just before a cancel is
                    // discarded and reported as CANCELLED_LOADING.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // not loaded
                        Intent bcastLoadFailedIntent = new Intent();
                        bcastLoadFailedIntent.setAction(BROADCAST_NOT_LOADED);
                        bcastLoadFailedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status is whatever loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING when the loader was cancelled or failed
                        // without an exception.
                        bcastLoadFailedIntent.putExtra(EXTRA_STATUS, status.name());
                        bcastLoadFailedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(bcastLoadFailedIntent);
                    } else {
                        // LOADED playlist
                        Intent bcastLoadedIntent = new Intent();
                        bcastLoadedIntent.setAction(BROADCAST_LOADED);
                        bcastLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is stored before broadcasting, so receivers calling
                        // getCurrentPlaylist get the new one.
                        setCurrentPlaylist(playlist);
                        bcastLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        bcastLoadedIntent.putExtra(EXTRA_PLAYLIST_ID,
                                playlist.id);
                        broadcaster.sendBroadcast(bcastLoadedIntent);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // This local shadows the static field. It keeps the playlist read at entry even if
                // the field is replaced later.
                Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Playlist playlist = null;
                    String currentPlaylistId = currentPlaylist.id;
                    final int resFiles =
                            intent.getIntExtra(EXTRA_FILES_RES, 0);
                    final int resTitles =
                            intent.getIntExtra(EXTRA_TITLES_RES, 0);
                    final int resDescriptions =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES, 0);
                    final int resTrackTypes =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES, 0);
                    final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test. savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpansion =
                            !"".equals(saveFilename)
                                && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Only a cancel that arrived before this point is seen here. A cancel during
                    // expand is caught by the expander check below.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                    } else if (currentPlaylist != null) {
                        String[] files, titles, descriptions, trackTypes;
                        Resources res = getResources();
                        if (res != null) {
                            // A new expander replaces any earlier one, so a CANCEL from
                            // onStartCommand reaches the expansion now running.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id,
                                    currentPlaylist.name);
                            if (expander != null) {
                                files = res.getStringArray(resFiles);
                                titles = res.getStringArray(resTitles);
                                descriptions = res.getStringArray(resDescriptions);
                                trackTypes = res.getStringArray(resTrackTypes);
                                // The expanded playlist takes its description, author, category
                                // and properties from the loaded one.
                                expander.description = currentPlaylist.description; // copy loaded
                                expander.author = currentPlaylist.author; // playlist metadata
                                expander.category = currentPlaylist.category; // to expander
                                expander.properties = currentPlaylist.properties;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation wins over a successfully built playlist, which is then dropped.
                    if ((expander != null) && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else if (playlist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent bcastExpandedIntent = new Intent();
                            bcastExpandedIntent.setAction(BROADCAST_EXPANDED);
                            bcastExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist becomes current before receivers are told.
                            setCurrentPlaylist(playlist);
                            bcastExpandedIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcaster.sendBroadcast(bcastExpandedIntent);
                        }
                        // Save if requested:
                        if (saveAfterExpansion) {
                            // The save runs after the EXPANDED broadcast. The status then moves on
                            // to SAVING and then SAVED or ERROR_SAVING.
                            savePlaylist(playlist, saveFilename);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand. The error carries
                    // neither a filename nor an id.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null current playlist or an empty filename ends as ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Creates an {@link Intent} for loading a playlist from a file, with no
     * limit on the file's age.
     *
     * @param context The Context to create the Intent for.
     * @param filename A String naming a file to load the playlist from.
     * @return A LOAD Intent.
     */
    static Intent createLoadIntent(Context context,
            String filename) {
        Intent intent = new Intent(ACTION_LOAD,
                null,
                context,
                Audioplayer_1589501707_8602e742bc_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 means no age limit in loadPlaylist.
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Returns the prefix of this service's actions and broadcasts.
     *
     * @return The action prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns true if this service is currently expanding its current playlist.
     *
     * @param context An Android Context to use to access the service's
     *        SharedPreferences.
     *
     * @return true if the current playlist is being expanded.
     * @see PlaylistStatus
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if this service is currently loading or expanding its
     * current playlist.
     *
     * @param context An Android Context to use to read the service's
     *        SharedPreferences.
     *
     * @return true if the service is loading or expanding a playlist.
     * @see PlaylistStatus
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if this service is currently saving or expanding its current playlist.
     *
     * @param context An Android Context to use to access the service's
     *        SharedPreferences.
     *
     * @return true if this is saving or expanding its current playlist.
     * @see PlaylistStatus
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    /**
     * Gets this service's current {@link PlaylistStatus}.
     *
     * @return This service's current PlaylistStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN is returned when no status has ever been written.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException for a name that is not an enum constant.
            // Renaming a PlaylistStatus constant breaks reading values persisted earlier.
            status =
                    PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Gets a reference to the current playlist.
     *
     * @return The current playlist and metadata.
     */
    static Playlist getCurrentPlaylist() {
        // Process-wide shared state, written on the worker thread by LOAD and EXPAND.
        return currentPlaylist;
    }

    /**
     * Sets a reference to the current playlist.
     *
     * @param playlist The current playlist and metadata.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    //--- BROADCASTING THE INTENT RESULT ---

    /**
     * Broadcasts an {@link Intent} to inform the application that a playlist
     * has successfully been saved to a file.
     *
     * @param filename The name of the saved playlist metadata file.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent bcastSavedIntent = new Intent();
        bcastSavedIntent.setAction(BROADCAST_SAVED);
        bcastSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastSavedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(bcastSavedIntent);
    }

    /**
     * Broadcasts an Intent to inform the application that an error has
     * occurred in the playlist service, with the current status.
     *
     * @param filename The filename being worked on when the error occurred.
     * @param playlistId The playlistId being worked on when the error occurred.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent bcastErrorIntent = new Intent();
        bcastErrorIntent.setAction(BROADCAST_ERROR);
        bcastErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // This sends the status field as it is now, so callers update the status before calling.
        bcastErrorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            bcastErrorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            bcastErrorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(bcastErrorIntent);
    }


    //--- PUT THINGS TOGETHER ---

    /**
     * Loads a playlist from a metadata file.
     *
     * @param filename A String naming a file to load the playlist from.
     * @param maxAgeMs The maximum allowed age of the file to load, in
     *        milliseconds; 0 or less means no limit.
     * @return The loaded Playlist, or null if it was not loaded.
     */
    private Playlist loadPlaylist(String filename,
            long maxAgeMs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The file's age is measured from the moment the load request starts.
                long start = System.currentTimeMillis();
                loader.open(this, filename);
                // A cancelled or failed load returns null and leaves the status as LOADING.
                if (!loader.isCancelled()) {
                    if (!loader.isFailed()) {
                        // Example: start 1,000,000 and timestamp 900,000 give age 100,000,
                        // which is accepted with the default 86,400,000. A timestamp after start
                        // makes age negative.
                        long age = start - loader.timestamp;
                        // When maxAgeMs <= 0, no file counts as stale, not even one with a future
                        // timestamp.
                        if ((maxAgeMs > 0L) && (age < 0L || age > maxAgeMs)) {
                            // File is too old, or its timestamp lies in the future:
                            updateStatus(PlaylistStatus.STALE);
                        } else {
                            playlist = loader.read(this);
                            updateStatus(PlaylistStatus.FRESH);
                            // AudioService is notified here, before onHandleIntent sends the
                            // LOADED broadcast.
                            AudioService.onPlaylistLoaded(playlist);
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Saves a playlist to a metadata file.
     *
     * @param playlist The Playlist to save.
     * @param filename The filename of the metadata file to save to.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);
            // This overwrites the loader field, which is why onDestroy checks for SAVING before
            // cancelling the loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                updateStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Only a successful save returns here. Every other path falls through to
                // ERROR_SAVING.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached for a null playlist, a null or empty filename, or an IOException during the
        // save.
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets this service's status to the passed {@link PlaylistStatus}.
     *
     * @param newStatus The status to set as this service's current status.
     */
    private void updateStatus(PlaylistStatus newStatus) {
        // The field is set before the preferences, so a broadcastError that follows on this thread
        // carries the new status.
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    /**
     * Stores the passed status in this service's SharedPreferences.
     *
     * @param key The preference key to store the status under.
     * @param value The {@link PlaylistStatus} to store.
     *
     * @see #updateStatus(PlaylistStatus)
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs =
                this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(key, value.name());
                // commit writes synchronously, so readStatus called right after in another
                // component sees the new value. apply would write in the background.
                ed.commit();
            }
        }
    }
}
