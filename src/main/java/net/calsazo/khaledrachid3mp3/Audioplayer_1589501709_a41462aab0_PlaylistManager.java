/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and keeps the current
 * playlist in a static field that other code reads and sets through getLoadedPlaylist and
 * setLoadedPlaylist. Each intent's action chooses a branch of onHandleIntent. Every step records
 * its progress through updateStatus, both in a volatile field and in private shared preferences,
 * so the static isLoading, isExpanding and isSaving checks can read it from any context. Outcomes
 * go out as local broadcasts that carry the file name, the playlist id or the status as extras.
 * Cancel requests are handled in onStartCommand on the main thread, and the worker checks for them
 * after loading or expanding.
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

import net.calsazo.khaledrachid3mp3.Playlist.PlaylistExpander;
import net.calsazo.khaledrachid3mp3.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1589501709_a41462aab0_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives any one service instance and is shared with callers; a successful
     * load or expand replaces it, and an expand needs it to be non-null.
     */
    private static Playlist loadedPlaylist;

    /**
     * onHandleIntent matches the LOAD, SAVE and EXPAND actions; the CANCEL action is acted on in
     * onStartCommand.
     */
    public static final String ACTION_LOAD = "net.calsazo.khaledrachid3mp3.Audioplayer_1589501709_a41462aab0.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "net.calsazo.khaledrachid3mp3.Audioplayer_1589501709_a41462aab0.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "net.calsazo.khaledrachid3mp3.Audioplayer_1589501709_a41462aab0.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "net.calsazo.khaledrachid3mp3.Audioplayer_1589501709_a41462aab0.PlaylistManager.action.CANCEL";

    /**
     * Local broadcast actions; every broadcast also carries BROADCAST_CATEGORY, so a receiver's
     * filter has to accept the default category.
     */
    public static final String PLAYLIST_LOADED = "net.calsazo.khaledrachid3mp3.Audioplayer_1589501709_a41462aab0.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED = "net.calsazo.khaledrachid3mp3.Audioplayer_1589501709_a41462aab0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED = "net.calsazo.khaledrachid3mp3.Audioplayer_1589501709_a41462aab0.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED = "net.calsazo.khaledrachid3mp3.Audioplayer_1589501709_a41462aab0.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ERROR = "net.calsazo.khaledrachid3mp3.Audioplayer_1589501709_a41462aab0.PlaylistManager.broadcast.ERROR";

    public static final String BROADCAST_CATEGORY = Intent.CATEGORY_DEFAULT;

    public static final String EXTRA_FILENAME = "net.calsazo.khaledrachid3mp3.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "net.calsazo.khaledrachid3mp3.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "net.calsazo.khaledrachid3mp3.PlaylistManager.extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = "net.calsazo.khaledrachid3mp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "net.calsazo.khaledrachid3mp3.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "net.calsazo.khaledrachid3mp3.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "net.calsazo.khaledrachid3mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "net.calsazo.khaledrachid3mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "net.calsazo.khaledrachid3mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Preference file that holds the status under PREF_STATUS, so that the static status checks
     * can read it without a service instance.
     */
    private static final String PREF_NAME = "net.calsazo.khaledrachid3mp3.Audioplayer_1589501709_a41462aab0.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * These fields are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistLoader playlistLoader;
    private volatile PlaylistExpander playlistExpander;

    private LocalBroadcastManager broadcastManager;


    public Audioplayer_1589501709_a41462aab0_PlaylistManager() {
        super("Audioplayer_1589501709_a41462aab0_PlaylistManager");
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Intent createLoadIntent(Context context, String playlistFileName) {
        Intent intent = new Intent(ACTION_LOAD, null,
                context,
                Audioplayer_1589501709_a41462aab0_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFileName);
        // A max age of 0 turns off the staleness check in loadPlaylist, so this load reads the
        // file whatever its timestamp.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Common prefix of the ACTION_ and broadcast constants; the EXTRA_ keys use a different
     * prefix.
     */
    public static String getActionPrefix() {
        return "net.calsazo.khaledrachid3mp3.Audioplayer_1589501709_a41462aab0.PlaylistManager.";
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, so an expand in progress
     * reports true from both checks.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when the preference file or key is absent; otherwise it maps the stored name
     * back with valueOf, and writeStatus stores only enum names.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus sharedPrefStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null && sharedPref.contains(PREF_STATUS)) {
            sharedPrefStatus = PlaylistStatus.valueOf(sharedPref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return sharedPrefStatus;
    }

    /*** Broadcasts that a playlist was saved ***/
    private void broadcastSaved(String fileName) {
        Intent localIntent = new Intent();
        localIntent.setAction(PLAYLIST_SAVED);
        localIntent.addCategory(BROADCAST_CATEGORY);
        localIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(localIntent);
    }

    /*** Broadcasts an error together with the current status ***/
    private void broadcastError(String fileName, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(ERROR);
        localIntent.addCategory(BROADCAST_CATEGORY);
        // Carries the status that the caller set through updateStatus just before this call.
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            localIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(localIntent);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPref = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor prefEditor = sharedPref.edit();
            if (prefEditor != null) {
                prefEditor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call made after updateStatus
                // returns sees the new value.
                prefEditor.commit();
            }
        }
    }

    /**
     * Returns the playlist only when the loader opens without cancelling or failing and the file
     * is fresh enough. Example: with maxAge 86,400,000 and a timestamp two days old, age is
     * 172,800,000, which is above maxAge, so the status becomes STALE and null is returned without
     * reading. A timestamp in the future gives a negative age, which also counts as stale. If the
     * loader ends up cancelled or failed, the method returns null and the status stays LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        playlistLoader = new PlaylistLoader();
        if (playlistLoader == null)
            return null;
        Playlist payload = null;
        try {
            // The time is taken before open, so the time spent opening the file does not count
            // toward the age.
            long now = System.currentTimeMillis();
            playlistLoader.open(this, fileName);
            if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                long age = now - playlistLoader.timestamp;
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    updateStatus(PlaylistStatus.STALE);
                } else {
                    payload = playlistLoader.read(this);
                    updateStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist here, before onHandleIntent stores
                    // it and broadcasts PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(payload);
                }
            }
        } catch (FileNotFoundException e) {
            updateStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_LOADING);
        }

        return payload;
    }

    /**
     * Sets ERROR_SAVING and broadcasts an error for a null playlist or a null or empty name.
     * Otherwise it replaces playlistLoader with a saving loader and ends in SAVED or ERROR_SAVING,
     * with a matching broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {

        if (playlist == null || fileName == null || "".equals(fileName)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        updateStatus(PlaylistStatus.SAVING);

        playlistLoader = new PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }
        try {
            playlistLoader.save(this, fileName);
            updateStatus(PlaylistStatus.SAVED);
            broadcastSaved(fileName);
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Every status change goes through here, so the field and the preference stay equal.
     */
    private void updateStatus(PlaylistStatus newStatus) {
        status = newStatus;
        writeStatus(PREF_STATUS, status);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent, so every broadcast helper can use
        // broadcastManager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is under way the loader is left alone, so the save is not marked cancelled;
        // a pending or running expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            Playlist playlist = null;
            updateStatus(PlaylistStatus.LOADING);
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // The one-day default applies only when the extra is missing; createLoadIntent always
            // supplies 0.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            if (fileName == null || "".equals(fileName)) {
                updateStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
            } else {
                playlist = loadPlaylist(fileName, maxAge);

                // Cancellation is tested before the null result, so a cancelled load reports
                // CANCELLED_LOADING through ERROR and not through PLAYLIST_NOT_LOADED.
                // playlistExpander may still hold the expander from an earlier expand on this
                // instance.
                if (cancelled
                        || playlistLoader != null && playlistLoader.isCancelled()
                        || playlistExpander != null && playlistExpander.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else if (playlist == null) {
                    Intent localIntent = new Intent();
                    localIntent.setAction(PLAYLIST_NOT_LOADED);
                    localIntent.addCategory(BROADCAST_CATEGORY);
                    localIntent.putExtra(EXTRA_STATUS, status.name());
                    localIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(localIntent);
                } else {
                    if (playlist != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction(PLAYLIST_LOADED);
                        localIntent.addCategory(BROADCAST_CATEGORY);
                        // The static playlist is replaced before the broadcast, so receivers that
                        // call getLoadedPlaylist get the new one.
                        loadedPlaylist = playlist;
                        localIntent.putExtra(EXTRA_FILENAME, fileName);
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(localIntent);
                    }
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            updateStatus(PlaylistStatus.EXPANDING);
            Playlist newPlaylist = null;
            // A local copy keeps the whole expand on one playlist even if setLoadedPlaylist is
            // called meanwhile.
            final Playlist currentPlaylist = loadedPlaylist;
            if (currentPlaylist != null) {
                final String playlistId = currentPlaylist.id;
                // The caller must supply all four array resource IDs; each is read with
                // getStringArray further down.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A save needs the flag set and a non-empty name. A null name passes this test,
                // and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(fileName)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                if (cancelled) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                } else if (currentPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander takes the current playlist's id, name, dir, baseDir,
                        // fileName and mode, so the built playlist keeps its identity and location
                        // and adds the entries from the four arrays.
                        playlistExpander = new PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                        if (playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            PlaylistExpander expander = playlistExpander;
                            expander.dir = currentPlaylist.dir;
                            expander.baseDir = currentPlaylist.baseDir;
                            expander.fileName = currentPlaylist.fileName;
                            expander.mode = currentPlaylist.mode;
                            newPlaylist = expander
                                    .expand(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }


                // Cancellation is checked after the expand, because onStartCommand can cancel the
                // expander from the main thread while expand is running.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (newPlaylist != null) {
                    updateStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the new playlist before loadedPlaylist is replaced and
                    // PLAYLIST_EXPANDED is sent.
                    AudioService.onPlaylistExpanded(newPlaylist);
                    if (newPlaylist != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction(PLAYLIST_EXPANDED);
                        localIntent.addCategory(BROADCAST_CATEGORY);
                        loadedPlaylist = newPlaylist;
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(localIntent);
                    }
                    if (saveAfterExpanding) {
                        // The save overwrites EXPANDED with SAVING and then with SAVED or
                        // ERROR_SAVING.
                        savePlaylist(newPlaylist, fileName); // will update status
                    }

                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            updateStatus(PlaylistStatus.SAVING);
            // If loadedPlaylist is null or the name is empty, savePlaylist changes the status from
            // SAVING to ERROR_SAVING.
            savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    /**
     * Handles cancel requests right away, before they are queued for the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread for every start request, so a cancel reaches the loader or
        // expander that is currently running rather than waiting behind it. The cancelled flag is
        // never reset, so it stays set for the rest of this instance's life.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Cancel service
                cancelled = true;

                if (playlistLoader != null) {
                    playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent still goes to super and is queued, but onHandleIntent does nothing for
        // it.
        return super.onStartCommand(intent, flags, startId);
    }


}
