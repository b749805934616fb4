/*
 * Tracks cached audio per URI in an access-ordered LinkedHashMap guarded by the map's own lock.
 * Setters create an entry on first use through obtain, which also picks a unique file name. Any
 * insertion past maxSize evicts the least recently used entry, deletes its downloaded file in the
 * background and then tells the MapListener. write and read define the binary file format that the
 * loader, saver and updater share.
 */
package net.calsazo.khaledrachid3mp3;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An audio cache: each audio URI maps to a CacheItem whose file lives in the cache directory.
 * It keeps at most maxSize items; the least recently used one is dropped beyond that, and its
 * downloaded file deleted, which the MapListener hears of. It is read and written as a cache
 * file by AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater.
 */
public class AudioCacheMap {

    /** A download is written to its file path plus this suffix, then renamed. */
    static final String TEMP_SUFFIX = ".tmp";

    /**
     * With maxSize 0 every insertion evicts the entry just added: after the put the size is 1 and
     * that entry is the eldest. So this map always stays empty.
     */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    /** Told when the map has deleted a dropped item's file. */
    public interface MapListener {
        void onFileDeleted(String uriStr, String path, boolean success);
    }

    MapListener mapListener;
    StatusListener statusListener;

    /**
     * Access order (the true below) means get and put move an entry to the end, so the eldest
     * entry is the least recently used. containsKey does not count as a use.
     */
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, MapListener listener) {
        mapListener = listener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Called after each insertion. With maxSize 3, a fourth distinct URI makes the
                // size 4, and the least recently used entry is dropped.
                if (size() <= maxSize) {
                    return false;
                }
                // The file is queued for deletion before the entry leaves the map; returning true
                // then removes the entry.
                dropFile(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void dropFile(final String uriStr, CacheItem item) {
        final String path = new File(getCacheDirectory(), item.fileName).getPath();
        // Only an item flagged as downloaded whose file still exists is deleted. Its temp file is
        // left alone.
        if (item.downloaded && new File(path).exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onDeleted(boolean success) {
                    // The listener is read when the delete finishes, not when the delete was
                    // queued.
                    if (mapListener != null) {
                        mapListener.onFileDeleted(uriStr, path, success);
                    }
                }
            }).execute(path);
        }
    }

    /** The app's podcasts folder on external storage. */
    public final String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/net.calsazo.khaledrachid3mp3/files/" + Environment.DIRECTORY_PODCASTS).getPath();
    }

    public synchronized boolean containsItem(String uriStr) {
        return items.containsKey(uriStr);
    }

    /** A copy of the item, or an empty item. */
    public synchronized CacheItem getItem(String uriStr) {
        CacheItem item = items.get(uriStr);
        return item != null ? item.copy() : CacheItem.empty();
    }

    /** True when the item is flagged as downloaded. */
    public synchronized boolean hasFile(String uriStr) {
        CacheItem item = items.get(uriStr);
        return item != null && item.downloaded;
    }

    public synchronized String getFilePath(String uriStr) {
        CacheItem item = items.get(uriStr);
        return item != null ? new File(getCacheDirectory(), item.fileName).getPath() : "";
    }

    public synchronized String createTempPath(String uriStr) {
        String path = getFilePath(uriStr);
        // E.g. ".../Podcasts/song.mp3" becomes ".../Podcasts/song.mp3.tmp". An unknown URI stays
        // "" and no item is created.
        return path.length() > 0 ? path + TEMP_SUFFIX : "";
    }

    public synchronized String getTempPath(String uriStr) {
        CacheItem item = items.get(uriStr);
        return item != null ? item.tempPath : "";
    }

    public synchronized void setTempPath(String uriStr, String tempPath) {
        obtain(uriStr).tempPath = tempPath;
    }

    public synchronized int getProgress(String uriStr) {
        CacheItem item = items.get(uriStr);
        return item != null ? item.progress : -1;
    }

    public synchronized CacheItem.Status getStatus(String uriStr) {
        CacheItem item = items.get(uriStr);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    public synchronized void setStatus(String uriStr, CacheItem.Status status) {
        CacheItem item = obtain(uriStr);
        // Setting the same status again fires nothing. The listener runs while this map's lock is
        // held.
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(uriStr, status);
            }
        }
    }

    public synchronized void setProgress(String uriStr, int progress) {
        obtain(uriStr).progress = progress;
    }

    public synchronized void setProgressWithStatus(String uriStr, int progress, CacheItem.Status status) {
        // Progress is stored before the status, so a status listener already sees the new
        // progress.
        obtain(uriStr).progress = progress;
        setStatus(uriStr, status);
    }

    /** Flags the item's file as downloaded or not. */
    public synchronized void setFlagged(String uriStr, boolean flagged) {
        obtain(uriStr).downloaded = flagged;
    }

    /** Copies the other map's items into this one, replacing items of the same URI. */
    public void mergeFrom(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            entries = new ArrayList<Map.Entry<String, CacheItem>>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                // An existing URI is replaced and moved to the end. A new URI can push older items
                // out past maxSize, which deletes their files.
                items.put(entry.getKey(), entry.getValue().copy());
            }
        }
    }

    /**
     * Called only from synchronized methods, so the lock is already held. Creating an item here
     * can evict another.
     */
    private CacheItem obtain(String uriStr) {
        CacheItem item = items.get(uriStr);
        if (item == null) {
            item = new CacheItem();
            item.fileName = fileNameFor(uriStr);
            items.put(uriStr, item);
        }
        return item;
    }

    /** The URI's last path segment made safe as a file name, prefixed with a hash if taken. */
    private String fileNameFor(String uriStr) {
        // E.g. ".../My Song!.mp3" gives "My_Song_.mp3", and a URI with no path segment gives
        // "audio". If another item already uses the name, the URI's hash in hex is put in front,
        // as in "<hash>_My_Song_.mp3".
        String name = Uri.parse(uriStr).getLastPathSegment();
        name = name != null ? name.replaceAll("[^A-Za-z0-9._-]", "_") : "";
        if (name.length() == 0) {
            name = "audio";
        }
        for (CacheItem item : items.values()) {
            if (name.equals(item.fileName)) {
                return Integer.toHexString(uriStr.hashCode()) + "_" + name;
            }
        }
        return name;
    }

    /** Writes the items as a cache file; temp paths are not kept. */
    synchronized void write(DataOutputStream out) throws IOException {
        // Layout: the item count, then for each item its URI, file name, downloaded flag, status
        // name and progress, in map order. writeUTF fails for a string longer than 65535 encoded
        // bytes.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.fileName);
            out.writeBoolean(item.downloaded);
            // The status is stored by name, so renaming a constant makes older files fail in read
            // with IllegalArgumentException.
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
        }
    }

    /** Reads a cache file written by write. */
    static AudioCacheMap read(DataInputStream in) throws IOException {
        // A map read from a file gets the default size and no listener. If the file holds more
        // items than that size, the oldest are evicted during reading and their downloaded files
        // deleted.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            CacheItem item = new CacheItem();
            String uriStr = in.readUTF();
            item.fileName = in.readUTF();
            item.downloaded = in.readBoolean();
            item.status = CacheItem.Status.valueOf(in.readUTF());
            item.progress = in.readInt();
            // Entries go straight into the map, keeping their stored file names and using the
            // file's order as the usage order.
            map.items.put(uriStr, item);
        }
        return map;
    }
}
