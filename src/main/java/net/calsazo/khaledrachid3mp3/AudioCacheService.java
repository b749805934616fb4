/*
 * Manages an in-memory cache of downloaded audio items for one selected cache file, and hands
 * loading, saving, downloading and off-map updates to the AudioCacheLoader, AudioCacheSaver,
 * FileDownloader and AudioCacheUpdater services through intents. Results come back as local
 * broadcasts, which four inner receivers apply to currentMap and then re-broadcast under
 * AudioCache actions. onCreate must run before any broadcast is sent or received, because it sets
 * broadcastManager and registers the receivers; onDestroy unregisters them and saves any unsaved
 * changes. The shared state is the static caches registry keyed by cache file name, currentName
 * and currentMap, the pending load and save names, the set and counter of running downloads behind
 * the foreground notification, and the change and save timestamps used to detect unsaved work.
 */
package net.calsazo.khaledrachid3mp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works both as a bound service, where onBind hands out a ServiceBinder wrapping this instance,
 * and as a started service driven by actions in onStartCommand; the CacheControl getters and
 * setters all delegate to currentMap.
 */
public class AudioCacheService extends Service implements CacheControl {

    public AudioCacheService() {
    }

    /**
     * An empty name means no cache file has been selected yet; in that case selectCache merges the
     * current contents into the new cache instead of first saving them under an old name.
     */
    private String currentName = "";

    /**
     * A static registry shared by every instance and by static callers such as findMap; it stays
     * null until the first registerMap call with a non-empty name, so every reader checks it for
     * null first.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Turns a map's file-deletion result into a DELETED broadcast or an ERROR broadcast carrying a
     * message; it is attached to each map that becomes current and detached in onDestroy.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        @Override
        public void onFileDeleted(String uriStr, String path, boolean success) {
            if (success) {
                broadcastDeleted(uriStr, path);
            } else {
                broadcastErrorFor(uriStr, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Field initializers run in textual order, so mapListener is already set when this map is
     * built; if mapListener were declared below this line, the map would receive null. The
     * statusListener is attached later, in onCreate.
     */
    private AudioCacheMap currentMap = new AudioCacheMap(defaultCacheSize(), mapListener);

    /**
     * Each receiver stays null until onCreate registers it and is set back to null in onDestroy,
     * so the null checks there register and unregister each receiver at most once.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Name of the load currently in flight; startLoader skips a second request for the same name,
     * and the loader receiver clears it to empty on completion, cancellation or error.
     */
    private String pendingLoadName;
    /**
     * Name of the save currently in flight; startSaver skips a repeat for the same name, and every
     * saver outcome clears it to empty.
     */
    private String pendingSaveName;
    /**
     * A load waiting for the pending save to end; each saver outcome starts it and then resets it
     * to empty, and startLoader clears it when it starts that name directly.
     */
    private String queuedLoadName = "";

    /**
     * Forwards every status change from the current map as a local STATUS_CHANGE broadcast
     * carrying the status name and URI, then passes it to externalListener when one is set.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String uriStr, CacheItem.Status status) {
            // Every status change stamps lastChangeTime, as a progress change does, which is what
            // lets persistCurrentCache and ONLY_IF_CHANGED saves detect unsaved work.
            updateLastChangeTime();
            Intent intent = new Intent();
            intent.setAction("net.calsazo.khaledrachid3mp3.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("net.calsazo.khaledrachid3mp3.extra.STATUS", status.name());
            intent.putExtra("net.calsazo.khaledrachid3mp3.extra.FILE", uriStr);
            broadcastManager.sendBroadcast(intent);
            if (externalListener != null) {
                externalListener.onStatusChanged(uriStr, status);
            }
        }
    };
    /**
     * Optional second listener; when it is null, only the broadcast goes out.
     */
    private StatusListener externalListener;

    private NotificationManager notificationManager;
    /**
     * Created once by getNotificationBuilder and reused, so each progress update changes the same
     * builder instead of building a fresh notification.
     */
    private android.support.v4.app.NotificationCompat.Builder notificationBuilder;

    /**
     * URIs of the downloads this service counts as running; removeDownloading sets it back to null
     * when it empties, which is why isDownloading checks for null.
     */
    private Set<String> downloadingFiles;
    /**
     * Raised by one for each download start in startForegroundNotification and lowered in
     * onDownloadFinished; the foreground notification is removed only when it drops to zero.
     */
    private int activeDownloads;

    /**
     * The two timestamps together decide hasPendingChanges: a change stamped at 1000 with the last
     * save at 900 counts as unsaved, and a SAVED result stamped at 1200 then clears it.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * The value every AudioCacheMap built in this class receives as its constructor argument; its
     * meaning lies in AudioCacheMap.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Every call reuses the same notification id, so several downloads share one foreground
     * notification while the counter records how many started.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads += 1;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Both paths save only when there are unsaved changes: the direct call goes through
     * persistCurrentCache, and the intent sets ONLY_IF_CHANGED so that onStartCommand checks
     * hasPendingChanges before saving.
     */
    static void saveCacheIfChanged(Context context, AudioCacheService service) {
        if (service != null) {
            service.persistCurrentCache();
        } else {
            Intent intent = new Intent("net.calsazo.khaledrachid3mp3.AudioCache.action.SAVE_CACHE");
            intent.setClass(context.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("net.calsazo.khaledrachid3mp3.extra.ONLY_IF_CHANGED", true);
            context.startService(intent);
        }
    }

    /**
     * Ignores null or empty names; a null map removes the entry for that name instead of storing
     * one, because ConcurrentHashMap rejects null values.
     */
    public static void registerMap(String pathName, AudioCacheMap map) {
        if (pathName != null && pathName.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (caches != null) {
                if (map != null) {
                    caches.put(pathName, map);
                } else {
                    caches.remove(pathName);
                }
            }
        }
    }

    private void updateLastChangeTime() {
        lastChangeTime = System.currentTimeMillis();
    }

    /**
     * Used when a download finishes for a cache file that is not current: AudioCacheUpdater
     * records the item in that named cache, and its result comes back through
     * AudioCacheUpdaterReceiver. Nothing is sent unless all three strings are non-empty.
     */
    private void requestSetDownloaded(String pathName, String uriStr, String path, Intent intent) {
        if (pathName != null && !pathName.isEmpty() && uriStr != null && !uriStr.isEmpty()
                && path != null && !path.isEmpty()) {
            Intent newIntent = new Intent("net.calsazo.khaledrachid3mp3.AudioCacheUpdater.action.SET_DOWNLOADED");
            newIntent.setClass(getApplicationContext(), AudioCacheUpdater.class);

            // The downloader's extras are copied first, so AUTOPLAY and AUTOPLAY_INTENT reach the
            // updater; the three puts below then overwrite any copied values under those keys.
            if (intent != null) {
                newIntent.putExtras(intent.getExtras());
            }

            newIntent.putExtra("net.calsazo.khaledrachid3mp3.extra.AUDIO_CACHE_FILENAME", pathName);
            newIntent.putExtra("net.calsazo.khaledrachid3mp3.extra.KEY", uriStr);
            newIntent.putExtra("net.calsazo.khaledrachid3mp3.extra.PATH", path);
            ContextCompat.startForegroundService(this, newIntent);
        }
    }

    /**
     * Records in the private "AudioCacheService" preferences that a cache file could not be found,
     * under the key "notfound_" plus the name (for "a.cache", the key is "notfound_a.cache");
     * requestMergeAndDelete reads this flag so it does not ask the loader again. apply writes
     * asynchronously.
     */
    private static void markNotFound(Context context, String pathName) {
        if (pathName != null && pathName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    String key = "notfound_" + pathName;
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The map is registered under the name before the saver starts, so findMap returns it under
     * that name; a second save for a name that is already pending is dropped rather than queued.
     */
    private void startSaver(String pathName, AudioCacheMap map) {
        if (pathName != null && pathName.length() > 0 && map != null) {
            if (!pathName.equals(pendingSaveName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerMap(pathName, map);
                intent.putExtra("net.calsazo.khaledrachid3mp3.extra.FILENAME", pathName);
                pendingSaveName = pathName;
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * When no map is registered under the name, a fresh empty map becomes current, is registered
     * and is filled by a loader. When a map is found, it becomes current and takes this service's
     * listeners, and with mergeNeeded it first absorbs the outgoing map's entries, unless it
     * already is that map.
     */
    private void switchCache(String pathName, boolean mergeNeeded) {

        AudioCacheMap map = findMap(pathName);
        if (map == null) {
            currentMap = new AudioCacheMap(defaultCacheSize(), mapListener);
            currentMap.statusListener = statusListener;
            registerMap(pathName, currentMap);
            startLoader(pathName);
        } else {
            map.mapListener = mapListener;
            map.statusListener = statusListener;
            if (mergeNeeded) {
                if (currentMap != null && map != currentMap) {
                    map.mergeFrom(currentMap);
                }
            }
            currentMap = map;
        }
        currentName = pathName;
    }

    /**
     * Runs only for a name other than the current one and only when a map is registered for it; it
     * returns true in that case and false otherwise. The found map absorbs the current entries,
     * becomes current and is registered under currentName, so the current name now points to the
     * merged map.
     */
    private boolean mergeAndDeleteCache(String pathName) {
        if (pathName != null && pathName.length() > 0 && !pathName.equals(currentName)) {
            AudioCacheMap map = findMap(pathName);
            if (map != null) {
                if (map != null) {
                    map.mapListener = mapListener;
                    map.statusListener = statusListener;
                    if (map != currentMap && currentMap != null) {
                        map.mergeFrom(currentMap);
                    }
                    currentMap = map;
                    registerMap(currentName, currentMap);
                }
                // The old cache file is deleted in the background and the delete result is not
                // used; the not-found flag is set and the registry entry removed whether or not
                // the file existed.
                File f = getFileStreamPath(pathName);
                final String path = f.getAbsolutePath();
                if (f.exists()) {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean success) {

                        }
                    });
                    task.execute(path);
                }
                markNotFound(this, pathName);
                if (pathName != null && pathName.length() > 0 && caches != null) {
                    caches.remove(pathName);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null for a null or empty name, or before any map has been registered.
     */
    public static AudioCacheMap findMap(String pathName) {
        if (pathName != null && pathName.length() > 0 && caches != null) {
            return caches.get(pathName);
        }
        return null;
    }

    @Override
    public final int getProgress(String uriStr) {
        // Returns -1 when there is no current map, which only happens after onDestroy.
        return currentMap != null ? currentMap.getProgress(uriStr) : -1;
    }

    @Override
    public final CacheItem.Status getStatus(String uriStr) {
        return currentMap != null ? currentMap.getStatus(uriStr) : CacheItem.Status.NONE;
    }

    /**
     * Unlike the two progress setters below, this stamps no change time itself.
     */
    public final void setStatus(String uriStr, CacheItem.Status status) {
        if (currentMap != null) {
            currentMap.setStatus(uriStr, status);
        }
    }

    /**
     * The change time is stamped only when a map exists, so calls after onDestroy leave no unsaved
     * change behind.
     */
    public final void setProgress(String uriStr, int progress) {
        if (currentMap != null) {
            currentMap.setProgress(uriStr, progress);
            updateLastChangeTime();
        }
    }

    public final void setProgressWithStatus(String uriStr, int progress, CacheItem.Status status) {
        if (currentMap != null) {
            currentMap.setProgressWithStatus(uriStr, progress, status);
            updateLastChangeTime();
        }
    }

    /**
     * A plain download: an existing cached file is reused, and no autoplay intent is passed.
     */
    public final boolean download(String uriStr, boolean autoplay) {
        return startDownload(uriStr, false, autoplay, null);
    }

    /**
     * Called when the last download finishes, from onDestroy and from saveCacheIfChanged; nothing
     * is written unless a change is newer than the last confirmed save.
     */
    private void persistCurrentCache() {
        if (hasPendingChanges()) {
            startSaver(currentName, currentMap);
        }
    }

    public final String getCacheDirectory() {
        return currentMap != null ? currentMap.getCacheDirectory() : "";
    }

    /**
     * Passing the current name does nothing. Otherwise the outgoing cache is registered and saved
     * under its own name, then the new cache is switched in without merging, so each cache keeps
     * only its own entries. With no current name yet, the switch merges instead. With no current
     * map, the new cache is switched in without a merge.
     */
    public final void selectCache(String cacheFilename) {
        if (cacheFilename.length() > 0) {
            if (currentMap != null) {
                if (cacheFilename.equals(currentName)) {
                    return;
                }

                if (currentName != null && currentName.length() > 0) {
                    registerMap(currentName, currentMap);
                    saveCache(currentName);
                } else {
                    switchCache(cacheFilename, true);
                    return;
                }
            }

            switchCache(cacheFilename, false);
        }
    }

    /**
     * Skipped when the name is flagged not-found or is the current cache. The loader is started
     * with MERGE_AND_DELETE and without setting pendingLoadName, so it does not block or replace a
     * normal load; its LOADED result goes to mergeAndDeleteCache.
     */
    public final void requestMergeAndDelete(String cacheFilename) {
        if (cacheFilename.length() > 0) {
            boolean notFound = false;
            if (cacheFilename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + cacheFilename, false);
                }
            }

            if (!notFound) {
                if (!cacheFilename.equals(currentName)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("net.calsazo.khaledrachid3mp3.extra.FILENAME", cacheFilename);
                    intent.putExtra("net.calsazo.khaledrachid3mp3.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Always saves the current map, whatever name is given, so the name must be the one that map
     * belongs to.
     */
    private void saveCache(String pathName) {
        startSaver(pathName, currentMap);
    }

    /**
     * Returns true when the URI is already tracked, when its recorded file still exists (status
     * READY plus an ALREADY_IN_CACHE broadcast), or when a download was started; it returns false
     * with no current map, an empty URI or no network. A second call for a running URI returns at
     * the first check, so the counter rises only once.
     */
    public final boolean startDownload(String uriStr, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

        if (isDownloading(uriStr)) {
            return true;
        }

        if (currentMap != null && uriStr != null && uriStr.length() > 0) {
            // overwrite skips this shortcut, so an existing file is downloaded again.
            if (!overwrite && currentMap.hasFile(uriStr)) {
                String existingPath = currentMap.getFilePath(uriStr);
                if ((new File(existingPath)).exists()) {
                    currentMap.setStatus(uriStr, CacheItem.Status.READY);
                    broadcastAlreadyInCache(uriStr, existingPath);
                    return true;
                }
            }

            if (NetworkUtil.isAvailable()) {
                // QUEUED is set before the downloader is started, so cancelDownload can already
                // cancel the request.
                currentMap.setStatus(uriStr, CacheItem.Status.QUEUED);

                // mkdirs returns false when the directory already exists; the result is ignored
                // because either way the directory is there afterwards.
                File dir = new File(currentMap.getCacheDirectory());
                dir.mkdirs();

                String tempPath = currentMap.createTempPath(uriStr);
                currentMap.setTempPath(uriStr, tempPath);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("net.calsazo.khaledrachid3mp3.extra.FROM_URI", uriStr);
                // The final file path is sent, not the temporary path stored just above; the
                // temporary path stays in the map for the map's own use.
                intent.putExtra("net.calsazo.khaledrachid3mp3.extra.TO_PATH", currentMap.getFilePath(uriStr));
                intent.putExtra("net.calsazo.khaledrachid3mp3.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("net.calsazo.khaledrachid3mp3.extra.AUTOPLAY", autoplay);
                // The cache name goes along so the downloader echoes it back, and
                // FileDownloaderReceiver can tell whether a result belongs to the cache that is
                // current when it arrives.
                intent.putExtra("net.calsazo.khaledrachid3mp3.extra.AUDIO_CACHE_FILENAME", currentName);
                intent.putExtra("net.calsazo.khaledrachid3mp3.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("net.calsazo.khaledrachid3mp3.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("net.calsazo.khaledrachid3mp3.extra.OVERWRITE", overwrite);
                // Lists text/html as a content type the downloader must not accept for this audio
                // request.
                ArrayList<String> mimeTypes = new ArrayList<String>();
                mimeTypes.add("text/html");
                intent.putStringArrayListExtra("net.calsazo.khaledrachid3mp3.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                // The foreground notification counts only downloads really started.
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // The notification is raised and counted before the downloader starts, and the URI
                // is tracked after, so the finish handlers can count it off.
                startForegroundNotification(notification);
                startService(intent);
                trackDownload(uriStr);
                return true;
            }
        }
        return false;
    }

    public final boolean hasFile(String uriStr) {
        if (currentMap != null) {
            return currentMap.hasFile(uriStr);
        }
        return false;
    }

    /** True when the item is flagged as downloaded and its file is on disk. */
    public final boolean isCached(String uriStr) {
        return hasFile(uriStr) && new File(getFilePath(uriStr)).exists();
    }

    public final String getCachedFilePath(String fileName) {
        // Joins the cache directory and a bare file name without checking that the file exists.
        return new File(getCacheDirectory(), fileName).getPath();
    }

    public final String getFilePath(String uriStr) {
        if (currentMap != null) {
            return currentMap.getFilePath(uriStr);
        }
        return "";
    }

    /**
     * Returns an empty string, not null, when there is no current map; getFilePath does the same.
     */
    public final String getTempPath(String uriStr) {
        if (currentMap != null) {
            return currentMap.getTempPath(uriStr);
        }
        return "";
    }

    public final CacheItem getItem(String uriStr) {
        if (currentMap != null) {
            return currentMap.getItem(uriStr);
        }
        // Callers get CacheItem.empty() instead of null when there is no current map.
        return CacheItem.empty();
    }

    public final boolean containsItem(String uriStr) {
        if (currentMap != null) {
            return currentMap.containsItem(uriStr);
        }
        return false;
    }

    /**
     * False for a null URI or when nothing is tracked, without touching the set.
     */
    final boolean isDownloading(String uriStr) {
        return downloadingFiles != null && uriStr != null ? downloadingFiles.contains(uriStr) : false;
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled; the status and counter change only when the
     * downloader's CANCELLED broadcast arrives, not here.
     */
    public final void cancelDownload(String uriStr) {
        if (currentMap != null && uriStr != null && uriStr.length() > 0) {
            CacheItem.Status status = currentMap.getStatus(uriStr);
            if (status == CacheItem.Status.QUEUED ||
                    status == CacheItem.Status.DOWNLOADING) {

                Intent intent = new Intent("net.calsazo.khaledrachid3mp3.FileDownloader.action.CANCEL");
                intent.setClass(getApplicationContext(), FileDownloader.class);
                intent.putExtra("net.calsazo.khaledrachid3mp3.extra.FROM_URI", uriStr);
                intent.putExtra("net.calsazo.khaledrachid3mp3.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("net.calsazo.khaledrachid3mp3.extra.AUDIO_CACHE_FILENAME", currentName);
                startService(intent);
            }
        }
    }

    /**
     * Returns true as soon as the map records a file for the URI, even when the path is empty or
     * the background delete has not finished; the outcome arrives as a DELETED or ERROR broadcast
     * from the callback.
     */
    public final boolean deleteCacheFile(final String uriStr) {
        if (currentMap != null && uriStr != null && uriStr.length() > 0) {
            // Nothing is deleted and false is returned while the cache's storage is unavailable.
            if (NetworkUtil.canUseCache()) {
                if (currentMap.hasFile(uriStr)) {
                    final String path = currentMap.getFilePath(uriStr);
                    if (path != null && path.length() > 0) {
                        File f = new File(path);
                        if (f.exists()) {
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onDeleted(boolean success) {
                                    if (success) {
                                        currentMap.setFlagged(uriStr, false);
                                        currentMap.setStatus(uriStr, CacheItem.Status.READY);
                                        broadcastDeleted(uriStr, path);
                                    } else {
                                        broadcastErrorFor(uriStr, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            task.execute(path);
                        } else {
                            currentMap.setFlagged(uriStr, false);
                            currentMap.setStatus(uriStr, CacheItem.Status.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    public final void setFlagged(String uriStr, boolean flagged) {
        if (currentMap != null) {
            currentMap.setFlagged(uriStr, flagged);
        }
    }

    //------------------------------------------------------------------
    // Broadcasts

    final void broadcastLoaded(String pathName) {
        // All AudioCache broadcasts go through the LocalBroadcastManager, so only receivers in
        // this process get them, and each carries CATEGORY_DEFAULT so filters that add that
        // category match.
        Intent intent = new Intent();
        intent.setAction("net.calsazo.khaledrachid3mp3.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.calsazo.khaledrachid3mp3.extra.FILENAME", pathName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both load and save cancellations, so receivers cannot tell the two apart from this
     * action alone.
     */
    final void broadcastCancelled(String pathName) {
        Intent intent = new Intent();
        intent.setAction("net.calsazo.khaledrachid3mp3.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.calsazo.khaledrachid3mp3.extra.FILENAME", pathName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("net.calsazo.khaledrachid3mp3.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.calsazo.khaledrachid3mp3.extra.FROM_URI", fromUri);
        intent.putExtra("net.calsazo.khaledrachid3mp3.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("net.calsazo.khaledrachid3mp3.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.calsazo.khaledrachid3mp3.extra.FROM_URI", fromUri);
        intent.putExtra("net.calsazo.khaledrachid3mp3.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("net.calsazo.khaledrachid3mp3.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.calsazo.khaledrachid3mp3.extra.FROM_URI", fromUri);
        intent.putExtra("net.calsazo.khaledrachid3mp3.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("net.calsazo.khaledrachid3mp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The error is not tied to a file, so FILE is sent as an empty string rather than left
        // out.
        intent.putExtra("net.calsazo.khaledrachid3mp3.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorFor(String uriStr, String message) {
        Intent intent = new Intent();
        intent.setAction("net.calsazo.khaledrachid3mp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers find the URI under FILE here; the downloader error path below puts it under
        // FROM_URI instead.
        intent.putExtra("net.calsazo.khaledrachid3mp3.extra.ERROR_MESSAGE", message);
        intent.putExtra("net.calsazo.khaledrachid3mp3.extra.FILE", uriStr);
        broadcastManager.sendBroadcast(intent);
    }

    //------------------------------------------------------------------
    // Methods for manipulating cache contents

    final void startLoader(String pathName) {
        // A repeat request for the pending name is dropped. When the started name was also queued
        // behind a save, the queue is cleared so the saver receiver does not start it a second
        // time.
        if (pathName != null && pathName.length() > 0) {
            if (!pathName.equals(pendingLoadName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("net.calsazo.khaledrachid3mp3.extra.FILENAME", pathName);
                pendingLoadName = pathName;
                startService(intent);
                if (pathName.equals(queuedLoadName)) {
                    queuedLoadName = "";
                }
            }
        }
    }

    private void updateLastSaveTime() {
        lastSaveTime = System.currentTimeMillis();
    }

    /**
     * Strict comparison: a change stamped in the same millisecond as the last save does not count
     * as unsaved.
     */
    private boolean hasPendingChanges() {
        return lastChangeTime > lastSaveTime;
    }

    //------------------------------------------------------------------
    // Other local methods

    private NotificationCompat.Builder getNotificationBuilder() {
        // The channel id "audio_cache" matches the channel onCreate creates on Android O and
        // later; setOnlyAlertOnce keeps the frequent progress updates from alerting again.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache");
            notificationBuilder
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Creates the set lazily, and a duplicate add leaves it unchanged, so a URI tracked twice is
     * still counted off only once.
     */
    private void trackDownload(String uriStr) {
        if (downloadingFiles == null) {
            downloadingFiles = new ArraySet<String>();
        }
        downloadingFiles.add(uriStr);
    }

    private void removeDownloading(String uriStr) {
        if (downloadingFiles != null) {
            downloadingFiles.remove(uriStr);
            if (downloadingFiles.isEmpty()) {
                downloadingFiles = null;
            }
        }
    }

    /**
     * The counter is clamped at zero. When it reaches zero, the cache is saved if changed and the
     * notification removed; for example, with two downloads the first finish leaves 1 and keeps
     * the notification, and the second saves and stops the foreground state.
     */
    private void onDownloadFinished() {
        activeDownloads -= 1;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            persistCurrentCache();
            stopForeground(true);
        }
    }

    /**
     * Keeps the text after the last '/', or after the last '\\' when there is no '/':
     * "/music/a/song.mp3" gives "song.mp3", "C:\\x\\y.mp3" gives "y.mp3", a bare "song.mp3" is
     * returned unchanged, and null gives "".
     */
    static String getFileNameFromPath(String path) {
        if (path == null) {
            return "";
        }
        int posn = path.lastIndexOf('/');
        if (posn < 0) {
            posn = path.lastIndexOf('\\');
        }
        if (posn >= 0) {
            path = path.substring(posn + 1);
        }
        return path;
    }

    // BroadcastReceiver listening to AudioCacheLoader

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * Results for merge-and-delete loads are handled apart from normal loads. A normal LOADED
         * is applied only if its name is still the current cache, and CANCELLED and ERROR are
         * acted on only for the pending load name.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.calsazo.khaledrachid3mp3.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String name = intent.getStringExtra("net.calsazo.khaledrachid3mp3.extra.FILENAME");
                if (name != null && name.length() > 0) {
                    // A merge-and-delete load stamps a change only when the merge succeeded, so
                    // the merged cache is saved later.
                    if (intent.getBooleanExtra("net.calsazo.khaledrachid3mp3.extra.MERGE_AND_DELETE", false)) {
                        if (mergeAndDeleteCache(name)) {
                            updateLastChangeTime();
                            broadcastLoaded(name);
                        }
                    } else {
                        if (name.equals(currentName)) {
                            // The loader has registered its map by now, so switchCache finds it
                            // and merges the entries collected meanwhile into it, unless it is the
                            // map already current.
                            switchCache(name, true);
                            if (name.equals(queuedLoadName)) {
                                queuedLoadName = "";
                            }
                            updateLastChangeTime();
                            broadcastLoaded(name);
                            pendingLoadName = "";
                        }
                    }
                }
            } else if ("net.calsazo.khaledrachid3mp3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String name = intent.getStringExtra("net.calsazo.khaledrachid3mp3.extra.FILENAME");
                if (name != null && name.equals(pendingLoadName)) {
                    broadcastCancelled(name);
                    pendingLoadName = "";
                }
            } else if ("net.calsazo.khaledrachid3mp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String name = intent.getStringExtra("net.calsazo.khaledrachid3mp3.extra.FILENAME");
                // A missing file on a merge-and-delete load is remembered in preferences, so later
                // requests for that name skip the loader; for a normal load it is reported as an
                // error.
                if (intent.getBooleanExtra("net.calsazo.khaledrachid3mp3.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, name);
                } else {
                    if (name != null && name.equals(pendingLoadName)) {
                        broadcastError();
                        pendingLoadName = "";
                    }
                }
            } else if ("net.calsazo.khaledrachid3mp3.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String name = intent.getStringExtra("net.calsazo.khaledrachid3mp3.extra.FILENAME");
                // Errors from merge-and-delete loads produce no broadcast.
                if (!intent.getBooleanExtra("net.calsazo.khaledrachid3mp3.extra.MERGE_AND_DELETE", false)) {
                    if (name != null && name.equals(pendingLoadName)) {
                        broadcastError();
                        pendingLoadName = "";
                    }
                }
            }
        }
    }

    // BroadcastReceiver listening to AudioCacheSaver

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Each outcome is acted on only when it matches the pending save name. All three clear
         * that name and start any load queued behind the save, so a queued load is never lost when
         * a save fails.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.calsazo.khaledrachid3mp3.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String name = intent.getStringExtra("net.calsazo.khaledrachid3mp3.extra.FILENAME");
                if (name != null) {
                    if (name.equals(pendingSaveName)) {
                        // Only a confirmed save stamps lastSaveTime, so a failed or cancelled save
                        // leaves hasPendingChanges true and the next persist tries again.
                        updateLastSaveTime();
                        Intent newIntent = new Intent();
                        newIntent.setAction("net.calsazo.khaledrachid3mp3.AudioCache.broadcast.SAVED");
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        newIntent.putExtra("net.calsazo.khaledrachid3mp3.extra.FILENAME", name);
                        broadcastManager.sendBroadcast(newIntent);
                        pendingSaveName = "";
                        if (queuedLoadName != null && queuedLoadName.length() > 0) {
                            startLoader(queuedLoadName);
                            queuedLoadName = "";
                        }
                    }
                }
            } else if ("net.calsazo.khaledrachid3mp3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String name = intent.getStringExtra("net.calsazo.khaledrachid3mp3.extra.FILENAME");
                if (name != null && name.equals(pendingSaveName)) {
                    broadcastCancelled(name);
                    pendingSaveName = "";
                    if (queuedLoadName != null && queuedLoadName.length() > 0) {
                        startLoader(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            } else if ("net.calsazo.khaledrachid3mp3.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String name = intent.getStringExtra("net.calsazo.khaledrachid3mp3.extra.FILENAME");
                if (name != null && name.equals(pendingSaveName)) {
                    broadcastError();
                    pendingSaveName = "";
                    if (queuedLoadName != null && queuedLoadName.length() > 0) {
                        startLoader(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            }
        }
    }

    // BroadcastReceiver listening to FileDownloader

    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Results are applied when they come from the current cache or when the current map holds
         * the URI, so a download started under another cache still updates an item shared with the
         * current one.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String pathName = intent
                    .getStringExtra("net.calsazo.khaledrachid3mp3.extra.AUDIO_CACHE_FILENAME");
            // A result with no cache name is never treated as current.
            boolean isCurrent = pathName != null && pathName.equals(currentName);

            if ("net.calsazo.khaledrachid3mp3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uriStr = intent.getStringExtra("net.calsazo.khaledrachid3mp3.extra.FROM_URI");
                if (uriStr != null && uriStr.length() > 0) {
                    if (isCurrent || currentMap.containsItem(uriStr)) {

                        String path = intent.getStringExtra("net.calsazo.khaledrachid3mp3.extra.TO_PATH");

                        currentMap.setStatus(uriStr, CacheItem.Status.DOWNLOADING);

                        // Tracking again is harmless for a URI already in the set, and it makes a
                        // download that this receiver sees running count for the finish handling
                        // below.
                        trackDownload(uriStr);
                        Intent newIntent = new Intent();
                        newIntent.setAction("net.calsazo.khaledrachid3mp3.AudioCache.broadcast.DOWNLOADING");
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        newIntent.putExtra("net.calsazo.khaledrachid3mp3.extra.FROM_URI", uriStr);
                        newIntent.putExtra("net.calsazo.khaledrachid3mp3.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(newIntent);
                    }
                }
            }

            if ("net.calsazo.khaledrachid3mp3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uriStr = intent.getStringExtra("net.calsazo.khaledrachid3mp3.extra.FROM_URI");
                if (uriStr != null && uriStr.length() > 0) {
                    if (isCurrent || currentMap.containsItem(uriStr)) {

                        String path = intent.getStringExtra("net.calsazo.khaledrachid3mp3.extra.TO_PATH");

                        currentMap.setFlagged(uriStr, true);
                        currentMap.setStatus(uriStr, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("net.calsazo.khaledrachid3mp3.extra.AUTOPLAY", false)) {
                            // A cancelled PendingIntent is ignored, so a stale autoplay target
                            // does not stop the rest of this handling.
                            PendingIntent autoplayIntent = intent
                                    .getParcelableExtra("net.calsazo.khaledrachid3mp3.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // countsDownload must be read before removeDownloading, because removing the
                        // URI makes isDownloading false and the finished download would then never
                        // be counted off.
                        boolean countsDownload = isCurrent || isDownloading(uriStr);
                        removeDownloading(uriStr);
                        broadcastDownloaded(uriStr, path);
                        if (countsDownload) {
                            onDownloadFinished();
                        }
                    }
                    // For another cache's download, the named cache file is also updated through
                    // AudioCacheUpdater, even when the current map already recorded the item
                    // above.
                    if (!isCurrent) {
                        String path = intent
                                .getStringExtra("net.calsazo.khaledrachid3mp3.extra.TO_PATH");
                        requestSetDownloaded(pathName, uriStr, path, intent);
                    }
                }
            }

            if ("net.calsazo.khaledrachid3mp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uriStr = intent
                        .getStringExtra("net.calsazo.khaledrachid3mp3.extra.FROM_URI");
                if (uriStr != null && uriStr.length() > 0) {
                    if (isCurrent || currentMap.containsItem(uriStr)) {
                        // A missing extra reads as 0. The byte counts are narrowed to int for
                        // setProgress, so counts larger than Integer.MAX_VALUE do not fit.
                        long bytesTransferred = intent
                                .getLongExtra(
                                        "net.calsazo.khaledrachid3mp3.extra.PROGRESS_BYTES",
                                        0);
                        long totalBytes = intent
                                .getLongExtra(
                                        "net.calsazo.khaledrachid3mp3.extra.TOTAL_BYTES", 0);

                        String dest = intent
                                .getStringExtra("net.calsazo.khaledrachid3mp3.extra.TO_PATH");
                        String filename = dest != null ? getFileNameFromPath(dest) : "";

                        // creates notification
                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) totalBytes, (int) bytesTransferred, false)
                                .build();
                        // Reusing the foreground notification id replaces the content of the
                        // notification started in startDownload instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("net.calsazo.khaledrachid3mp3.FileDownloader.broadcast.CANCELLED"
                    .equals(action)) {
                String uriStr = intent
                        .getStringExtra("net.calsazo.khaledrachid3mp3.extra.FROM_URI");
                if (uriStr != null && uriStr.length() > 0) {
                    if (isCurrent || currentMap.containsItem(uriStr)) {
                        currentMap.setStatus(uriStr, CacheItem.Status.CANCELLED);
                        // Only current or tracked downloads are counted off, which keeps
                        // activeDownloads from being lowered for a download this service never
                        // counted.
                        if (isCurrent || isDownloading(uriStr)) {
                            removeDownloading(uriStr);
                            onDownloadFinished();
                        }
                    }
                }
            }

            if ("net.calsazo.khaledrachid3mp3.FileDownloader.broadcast.ERROR".equals(action)) {
                String uriStr = intent
                        .getStringExtra("net.calsazo.khaledrachid3mp3.extra.FROM_URI");
                if (uriStr != null && uriStr.length() > 0) {
                    if (isCurrent || currentMap.containsItem(uriStr)) {
                        currentMap.setStatus(uriStr, CacheItem.Status.ERROR);
                        String errorMessage = intent
                                .getStringExtra("net.calsazo.khaledrachid3mp3.extra.ERROR_MESSAGE");
                        // A non-empty message is forwarded with the URI under FROM_URI; otherwise
                        // the generic error is broadcast without a file.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent newIntent = new Intent();
                            newIntent.setAction("net.calsazo.khaledrachid3mp3.AudioCache.broadcast.ERROR");
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            newIntent.putExtra("net.calsazo.khaledrachid3mp3.extra.ERROR_MESSAGE", errorMessage);
                            newIntent.putExtra("net.calsazo.khaledrachid3mp3.extra.FROM_URI", uriStr);
                            broadcastManager.sendBroadcast(newIntent);
                        } else {
                            broadcastError();
                        }
                        if (isCurrent || isDownloading(uriStr)) {
                            removeDownloading(uriStr);
                            onDownloadFinished();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater's results for downloads recorded into a non-current cache; on
     * success it also fires the autoplay intent that was forwarded with the request.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.calsazo.khaledrachid3mp3.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uriStr = intent.getStringExtra("net.calsazo.khaledrachid3mp3.extra.KEY");
                if (uriStr != null && uriStr.length() > 0) {
                    String path = intent.getStringExtra("net.calsazo.khaledrachid3mp3.extra.PATH");
                    if (intent.getBooleanExtra("net.calsazo.khaledrachid3mp3.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("net.calsazo.khaledrachid3mp3.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // A tracked URI is removed and counted off; an untracked one still gets a
                    // DOWNLOADED broadcast so listeners learn the file is in its cache.
                    if (isDownloading(uriStr)) {
                        removeDownloading(uriStr);
                        broadcastDownloaded(uriStr, path);
                        onDownloadFinished();
                    } else {
                        broadcastDownloaded(uriStr, path);
                    }
                }
            } else if ("net.calsazo.khaledrachid3mp3.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uriStr = intent.getStringExtra("net.calsazo.khaledrachid3mp3.extra.KEY");
                if (uriStr != null && uriStr.length() > 0) {
                    // Cancelled or failed updates only release tracking and the counter; no
                    // broadcast is sent.
                    if (isDownloading(uriStr)) {
                        removeDownloading(uriStr);
                        onDownloadFinished();
                    }
                }
            } else if ("net.calsazo.khaledrachid3mp3.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uriStr = intent.getStringExtra("net.calsazo.khaledrachid3mp3.extra.KEY");
                if (uriStr != null && uriStr.length() > 0) {
                    if (isDownloading(uriStr)) {
                        removeDownloading(uriStr);
                        onDownloadFinished();
                    }
                }
            }
        }
    }

//------------------------------------------------------------------
// Lifecycle callbacks for AudioCacheService

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is created for each bind; clients reach this instance through it.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind, rather than onBind, when clients bind
        // again.
        return true;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // This must come first, because the listeners and receivers set up below all send through
        // broadcastManager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O on; the id "audio_cache" must match the
        // one used in getNotificationBuilder, and the channel is quiet: low importance, hidden on
        // the lock screen, no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache", name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Keeps the map made by the field initializer and replaces it only when it is missing or
        // is the shared EMPTY_MAP.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY_MAP) {
            currentMap = new AudioCacheMap(defaultCacheSize(), mapListener);
        }
        // Attached here rather than in the field initializer, so status broadcasts start only
        // after broadcastManager exists.
        currentMap.statusListener = statusListener;

        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.calsazo.khaledrachid3mp3.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("net.calsazo.khaledrachid3mp3.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("net.calsazo.khaledrachid3mp3.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("net.calsazo.khaledrachid3mp3.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("net.calsazo.khaledrachid3mp3.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.calsazo.khaledrachid3mp3.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("net.calsazo.khaledrachid3mp3.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("net.calsazo.khaledrachid3mp3.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // A newly registered receiver starts with no save in flight; the loader's pending
                // name is reset the same way below.
                pendingSaveName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.calsazo.khaledrachid3mp3.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("net.calsazo.khaledrachid3mp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("net.calsazo.khaledrachid3mp3.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("net.calsazo.khaledrachid3mp3.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                pendingLoadName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.calsazo.khaledrachid3mp3.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("net.calsazo.khaledrachid3mp3.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("net.calsazo.khaledrachid3mp3.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Null until onCreate runs, so none of the methods that send broadcasts may be called before
     * the service is created.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Dispatches on the intent action; START and SET_ITEM only keep the service started. For
     * SAVE_CACHE and LOAD_CACHE a missing name falls back to currentName, and a name still empty
     * makes startSaver or startLoader do nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("net.calsazo.khaledrachid3mp3.AudioCache.action.START")) {
        }
        else if (action.equals("net.calsazo.khaledrachid3mp3.AudioCache.action.SAVE_CACHE")) {
            String name = intent.getStringExtra("net.calsazo.khaledrachid3mp3.extra.FILENAME");
            if (name == null || name.length() == 0) {
                if (currentName != null && currentName.length() > 0) {
                    name = currentName;
                }
            }
            // Without ONLY_IF_CHANGED the cache is saved unconditionally; with it, only when
            // hasPendingChanges is true.
            if (!intent.getBooleanExtra("net.calsazo.khaledrachid3mp3.extra.ONLY_IF_CHANGED", false) || hasPendingChanges()) {
                saveCache(name);
            }
        }
        else if (action.equals("net.calsazo.khaledrachid3mp3.AudioCache.action.LOAD_CACHE")) {
            String name = intent.getStringExtra("net.calsazo.khaledrachid3mp3.extra.FILENAME");
            if (name == null || name.length() == 0) {
                if (currentName != null && currentName.length() > 0) {
                    name = currentName;
                }
            }
            startLoader(name);
        }
        else if (action.equals("net.calsazo.khaledrachid3mp3.AudioCache.action.SET_ITEM")) {

        }
        else if (action.equals("net.calsazo.khaledrachid3mp3.AudioCache.action.DOWNLOAD")) {
            String uriStr = intent.getStringExtra("net.calsazo.khaledrachid3mp3.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("net.calsazo.khaledrachid3mp3.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("net.calsazo.khaledrachid3mp3.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("net.calsazo.khaledrachid3mp3.extra.AUTOPLAY_INTENT");
            startDownload(uriStr, overwrite, autoplay, pendingIntent);
        }
        else if (action.equals("net.calsazo.khaledrachid3mp3.AudioCache.action.DELETE")) {
            String uriStr = intent.getStringExtra("net.calsazo.khaledrachid3mp3.extra.FROM_URI");
            deleteCacheFile(uriStr);
        }
        // START_NOT_STICKY tells Android not to restart the service by itself after killing it,
        // until a new start intent arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered before the final save below, so that save's SAVED result
        // is not received by this instance.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            pendingLoadName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Any unsaved changes are saved before the listeners are detached and the map is dropped,
        // since the map is unreachable from here afterwards.
        persistCurrentCache();

        if (currentMap != null) {
            // Detaching the listeners means later changes to this map, which can still be held in
            // the static registry, no longer reach this destroyed service.
            currentMap.statusListener = null;
            currentMap.mapListener = null;
        }
        currentMap = null;

        super.onDestroy();
    }

}
