/*
 * Holds one audio cache entry and its status. The Status enum pairs each download or playback
 * state with a string resource, and copy() makes a field-by-field duplicate.
 */
package net.calsazo.khaledrachid3mp3;

import android.content.Context;

/** One entry of an audio cache: the cached file's name, its download flag, status and progress. */
public class CacheItem {

    /** Download and playback status of a cached item, each with its label. */
    public enum Status {
        NONE(R.string.status_none),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        READY(R.string.status_ready),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error),
        PLAYING(R.string.status_playing),
        STREAMING(R.string.status_streaming),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped);

        private final int labelId;

        Status(int labelId) {
            this.labelId = labelId;
        }

        /**
         * Looks up the label in the given context, so it follows the device language.
         */
        public String getLabel(Context context) {
            return context.getString(labelId);
        }
    }

    /**
     * The fields start as empty strings rather than null.
     */
    public String fileName = "";
    public String tempPath = "";
    public boolean downloaded;
    public Status status = Status.NONE;
    /** The saved playback position in milliseconds. */
    public int progress;

    /**
     * The progress of -1 marks "no entry", which tells this item apart from an entry that holds
     * position 0.
     */
    public static CacheItem empty() {
        CacheItem item = new CacheItem();
        item.progress = -1;
        return item;
    }

    /**
     * All fields are strings, primitives or enum constants, so the copy shares nothing that can be
     * changed.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.fileName = fileName;
        item.tempPath = tempPath;
        item.downloaded = downloaded;
        item.status = status;
        item.progress = progress;
        return item;
    }
}
