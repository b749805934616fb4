package net.calsazo.khaledrachid3mp3;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;

/**
 * A screen's list of tracks and the track that is current. Its id is the path it was built with
 * ("folder/name"); bundled files are found in the assets under the folder.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum Ordering { MANUAL }

    public enum AdvanceReason { MANUAL }

    public String id;
    public String name;
    public String folder;
    public String detailActivityClassName;
    public Ordering ordering;
    public RepeatMode repeatMode;
    public ShuffleMode shuffleMode;
    /** The state of AudioService while it holds this playlist, which the screens read. */
    public AudioService.State playerState = AudioService.State.Stopped;
    final List<AudioItem> items;
    private int currentIndex;

    Playlist(String id, List<AudioItem> items) {
        this.id = id;
        int slash = id.lastIndexOf('/');
        this.folder = slash < 0 ? "" : id.substring(0, slash);
        this.name = id.substring(slash + 1);
        this.items = items;
        this.currentIndex = items.isEmpty() ? -1 : 0;
    }

    /** Nothing is kept between playlists, so there is nothing to set up. */
    public static void initialize() {
    }

    /** A list is expandable when one of its track types names a feed. */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        int count = Math.min(types.length, resources.getStringArray(filesResId).length);
        for (int i = 0; i < count; i++) {
            if (AudioItem.Type.fromName(types[i]) == AudioItem.Type.FEED) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrent(int index) {
        return index == currentIndex && isValidIndex(index);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Moves to the next track; past the last one it wraps around only when repeating all tracks. */
    public boolean next(AdvanceReason reason) {
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    /** Moves to the previous track; before the first one it wraps around only when repeating all tracks. */
    public boolean previous() {
        if (currentIndex > 0) {
            currentIndex--;
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = items.size() - 1;
            return true;
        }
        return false;
    }

    /** The same playlist: the same id and the same tracks in the same order. */
    public boolean isSame(Playlist other) {
        if (other == null || !id.equals(other.id) || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Makes a playlist from a path, its modes and the tracks of the resource arrays. */
    public static class Builder {
        private final List<AudioItem> items = new ArrayList<>();
        public String path;
        public Ordering ordering = Ordering.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String detailActivityClassName;

        public Builder(Context context) {
        }

        /** Adds one track per entry of the four arrays; a feed entry is left for the expander. */
        public Builder fromResources(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] types = resources.getStringArray(typesResId);
            for (int i = 0; i < files.length; i++) {
                AudioItem.Type type = AudioItem.Type.fromName(types[i]);
                if (type != AudioItem.Type.FEED) {
                    AudioItem item = new AudioItem(files[i], titles[i], type);
                    item.description = descriptions[i];
                    items.add(item);
                }
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist(path, new ArrayList<>(items));
            playlist.ordering = ordering;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.detailActivityClassName = detailActivityClassName;
            return playlist;
        }
    }
}
