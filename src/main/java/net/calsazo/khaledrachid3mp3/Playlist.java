/*
 * Holds a screen's ordered tracks, a current index, and the repeat and shuffle modes that next()
 * and previous() follow. Builder makes a playlist from bundled resource arrays. PlaylistExpander
 * also fetches RSS feeds named in those arrays and turns their enclosures into tracks.
 * PlaylistLoader saves a playlist, with its metadata fields, as a JSON file in the app's private
 * storage and reads it back. The loader and expander both track a PENDING, RUNNING, DONE,
 * CANCELLED or FAILED state that another thread may set to CANCELLED, and their setState keeps a
 * cancel from being overwritten.
 */
package net.calsazo.khaledrachid3mp3;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * A screen's list of tracks and the track that is current. Its id is the path it was built with
 * ("folder/name"); bundled files are found in the assets under the folder.
 */
public class Playlist {

    /**
     * Only ALL_TRACKS changes next() and previous() here; ONE_TRACK acts like OFF in them.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum Ordering { MANUAL }

    public enum AdvanceReason { MANUAL }

    /**
     * Shared by all playlists for shuffle picks.
     */
    private static final Random RANDOM = new Random();

    /**
     * Also the key for matching: isSame() compares ids.
     */
    public String id;
    public String name;
    public String folder;
    public String detailActivityClassName;
    public Ordering ordering;
    public RepeatMode repeatMode;
    public ShuffleMode shuffleMode;
    /** The state of AudioService while it holds this playlist, which the screens read. */
    public AudioService.State playerState = AudioService.State.Stopped;
    /**
     * The list passed to the constructor is kept as given; Builder and the expander each pass a
     * fresh copy.
     */
    final List<AudioItem> items;
    /**
     * This is -1 for an empty list. setCurrentIndex does not check its value, so readers go
     * through getItem, which gives null for a bad index.
     */
    private int currentIndex;

    Playlist(String id, List<AudioItem> items) {
        this.id = id;
        // For example, "podcasts/news" gives the folder "podcasts" and the name "news", and "news"
        // gives the folder "" and the name "news". A null id throws here.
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
        // Only entries present in both arrays are checked; extra types past the files are ignored.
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
        // Out-of-range indexes, including -1, give null instead of throwing.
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
        // Also false when the current index points at no track.
        return index == currentIndex && isValidIndex(index);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Matches by AudioItem.isSameAs; the first match wins when a track appears twice.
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

    /**
     * Moves to the next track: when shuffling, another track picked at random; else past the last
     * one it wraps around only when repeating all tracks.
     */
    public boolean next(AdvanceReason reason) {
        // Shuffle never stays put and never ends, whatever the repeat mode: with one track or none
        // it falls through to the sequential rules.
        if (shuffleMode == ShuffleMode.SHUFFLE && items.size() > 1) {
            // Draws from size-1 slots and skips over the current index. For example, with 5 tracks
            // and current 2, draws 0 and 1 stay as they are, 2 and 3 become 3 and 4, and 2 itself
            // is never picked.
            int index = RANDOM.nextInt(items.size() - 1);
            currentIndex = index >= currentIndex ? index + 1 : index;
            return true;
        }
        // The sequential step. With 3 tracks and current 2, this fails and only ALL_TRACKS wraps
        // back to 0.
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
            return true;
        }
        // The emptiness check stops the wrap from setting index 0 on a list with no tracks.
        if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    /** Moves to the previous track; before the first one it wraps around only when repeating all tracks. */
    public boolean previous() {
        // From -1 or 0, this falls to the wrap rule.
        if (currentIndex > 0) {
            currentIndex--;
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            // Wraps to the last track; for example, 3 tracks give index 2.
            currentIndex = items.size() - 1;
            return true;
        }
        return false;
    }

    /** The same playlist: the same id and the same tracks in the same order. */
    public boolean isSame(Playlist other) {
        // Differing ids or lengths end the check before any track is compared.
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

    /** The same playlist standing on the same track. */
    public boolean matches(Playlist other) {
        // Takes isSame plus an equal current index, so the same list standing on another track
        // does not match.
        return isSame(other) && other.currentIndex == currentIndex;
    }

    /** Makes a playlist from a path, its modes and the tracks of the resource arrays. */
    public static class Builder {
        /**
         * Tracks gathered so far; build() copies them, so later additions don't reach a built
         * playlist.
         */
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Must be set before build(), since the Playlist constructor splits it and a null path
         * throws.
         */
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
            // The titles, descriptions and types arrays must be at least as long as files, or the
            // loop throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < files.length; i++) {
                AudioItem.Type type = AudioItem.Type.fromName(types[i]);
                // Feed entries are skipped here, so a playlist made this way holds only the fixed
                // tracks.
                if (type != AudioItem.Type.FEED) {
                    AudioItem item = new AudioItem(files[i], titles[i], type);
                    item.description = descriptions[i];
                    items.add(item);
                }
            }
            return this;
        }

        public Playlist build() {
            // Every built playlist starts on track 0, or -1 when it is empty.
            Playlist playlist = new Playlist(path, new ArrayList<>(items));
            playlist.ordering = ordering;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.detailActivityClassName = detailActivityClassName;
            return playlist;
        }
    }

    // The metadata that the playlist managers copy into the expander and save with the
    // playlist, and the loader and expander themselves.

    public String description;
    /**
     * Metadata fields that the loader saves and restores by name, and that the expander's build()
     * fills in.
     */
    public String author;
    public String imageUrl;
    public String link;
    public String category;
    public Map<String, String> properties;
    public List<String> sessionLists;
    public String dir;
    public String baseDir;
    public String fileName;
    public String mode;

    /**
     * Saves a playlist in the app's files and reads it back. The file holds a JSON header line with
     * the time it was saved, then the playlist as JSON. A manager cancels it from another thread by
     * setting its state to CANCELLED.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, DONE, CANCELLED, FAILED }

        /**
         * Public and volatile so another thread can set CANCELLED directly, and this loader's
         * loops see it on their next check.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file that open() read was saved, in milliseconds since the epoch. */
        public long timestamp;
        /**
         * The playlist that save() writes; it is null in a loader made for reading.
         */
        private final Playlist playlist;
        /**
         * The text after the header line, kept by open() for read(); read() needs open() first.
         */
        private String body;

        /** A loader that reads a saved playlist. */
        public PlaylistLoader() {
            // A loader made this way has no playlist, so calling save() on it fails.
            this(null);
        }

        /** A loader that saves the given playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        /** A cancel that arrived meanwhile is kept. */
        private void setState(LoaderState newState) {
            // A CANCELLED state is never replaced, so a cancel that lands while work runs survives
            // to the end.
            if (state != LoaderState.CANCELLED) {
                state = newState;
            }
        }

        /** Reads the file and its header; a missing file throws FileNotFoundException. */
        public void open(Context context, String filename) throws IOException {
            // The state stays RUNNING after a successful open, until read() sets DONE.
            setState(LoaderState.RUNNING);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                InputStream in = context.openFileInput(filename);
                try {
                    byte[] buffer = new byte[8192];
                    // A cancel stops the copy between buffers. The bytes read so far are still
                    // parsed below, and the state remains CANCELLED.
                    for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                String text = bytes.toString("UTF-8");
                // The header is the first line. With no newline this is -1, the header becomes "",
                // and JSONObject rejects it as FAILED.
                int endOfHeader = text.indexOf('\n');
                // The substring includes the newline, which JSONObject skips as whitespace.
                timestamp = new JSONObject(text.substring(0, endOfHeader + 1)).getLong("timestamp");
                body = text.substring(endOfHeader + 1);
            } catch (IOException | JSONException e) {
                setState(LoaderState.FAILED);
                // JSON errors are wrapped so callers deal with IOException only.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        /** Makes the playlist from the file that open() read. */
        public Playlist read(Context context) throws IOException {
            try {
                JSONObject json = new JSONObject(body);
                JSONArray jsonItems = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < jsonItems.length(); i++) {
                    items.add(itemFromJson(jsonItems.getJSONObject(i)));
                }
                // "id" is required, and a missing one fails the read; most other fields are
                // optional and come back null.
                Playlist playlist = new Playlist(json.getString("id"), items);
                // The saved name replaces the one the constructor took from the id.
                playlist.name = json.optString("name", null);
                playlist.detailActivityClassName = json.optString("detailActivityClassName", null);
                // A missing key gives null; a name that is not one of the enum's constants makes
                // Enum.valueOf throw IllegalArgumentException, which is not caught here.
                playlist.ordering = enumFromJson(json, "ordering", Ordering.class);
                playlist.shuffleMode = enumFromJson(json, "shuffleMode", ShuffleMode.class);
                playlist.repeatMode = enumFromJson(json, "repeatMode", RepeatMode.class);
                // "currentIndex" is required and is stored as read, without a range check.
                playlist.setCurrentIndex(json.getInt("currentIndex"));
                playlist.description = json.optString("description", null);
                playlist.author = json.optString("author", null);
                playlist.imageUrl = json.optString("imageUrl", null);
                playlist.link = json.optString("link", null);
                playlist.category = json.optString("category", null);
                playlist.dir = json.optString("dir", null);
                playlist.baseDir = json.optString("baseDir", null);
                playlist.fileName = json.optString("fileName", null);
                playlist.mode = json.optString("mode", null);
                // properties and sessionLists stay null when the file lacks them, matching save(),
                // which writes them only when they are set.
                JSONObject properties = json.optJSONObject("properties");
                if (properties != null) {
                    playlist.properties = new HashMap<>();
                    for (Iterator<String> keys = properties.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        playlist.properties.put(key, properties.getString(key));
                    }
                }
                JSONArray sessionLists = json.optJSONArray("sessionLists");
                if (sessionLists != null) {
                    playlist.sessionLists = new ArrayList<>();
                    for (int i = 0; i < sessionLists.length(); i++) {
                        playlist.sessionLists.add(sessionLists.getString(i));
                    }
                }
                // DONE only if no cancel arrived meanwhile; otherwise it stays CANCELLED even
                // though a playlist is returned.
                setState(LoaderState.DONE);
                return playlist;
            } catch (JSONException e) {
                setState(LoaderState.FAILED);
                throw new IOException(e);
            }
        }

        /** Writes the header with the time now, then the playlist, replacing the file. */
        public void save(Context context, String filename) throws IOException {
            setState(LoaderState.RUNNING);
            try {
                // JSONObject.put with a null value drops the key, so null fields are left out and
                // come back as null through optString.
                JSONObject json = new JSONObject()
                        .put("id", playlist.id)
                        .put("name", playlist.name)
                        .put("detailActivityClassName", playlist.detailActivityClassName)
                        .put("ordering", playlist.ordering)
                        .put("shuffleMode", playlist.shuffleMode)
                        .put("repeatMode", playlist.repeatMode)
                        .put("currentIndex", playlist.getCurrentIndex())
                        .put("description", playlist.description)
                        .put("author", playlist.author)
                        .put("imageUrl", playlist.imageUrl)
                        .put("link", playlist.link)
                        .put("category", playlist.category)
                        .put("dir", playlist.dir)
                        .put("baseDir", playlist.baseDir)
                        .put("fileName", playlist.fileName)
                        .put("mode", playlist.mode);
                if (playlist.properties != null) {
                    json.put("properties", new JSONObject(playlist.properties));
                }
                if (playlist.sessionLists != null) {
                    json.put("sessionLists", new JSONArray(playlist.sessionLists));
                }
                JSONArray jsonItems = new JSONArray();
                for (AudioItem item : playlist.items) {
                    jsonItems.put(itemToJson(item));
                }
                json.put("items", jsonItems);
                // Written as its own line ahead of the body, so open() can split the two at the
                // first newline; JSONObject.toString emits no newlines.
                String header = new JSONObject().put("timestamp", System.currentTimeMillis()).toString();
                // MODE_PRIVATE replaces any earlier file of this name.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    // Header and body go out in one write, encoded as UTF-8 to match what open()
                    // decodes.
                    out.write((header + "\n" + json.toString()).getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                // Marks DONE only if no cancel arrived meanwhile.
                setState(LoaderState.DONE);
            } catch (IOException | JSONException e) {
                setState(LoaderState.FAILED);
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        /**
         * Null fields drop out of the object; read back, they become null through optString.
         */
        static JSONObject itemToJson(AudioItem item) throws JSONException {
            return new JSONObject()
                    .put("uri", item.uri)
                    .put("title", item.title)
                    .put("description", item.description)
                    .put("album", item.album)
                    .put("artist", item.artist)
                    .put("year", item.year)
                    .put("date", item.date)
                    .put("duration", item.duration)
                    .put("type", item.type);
        }

        static AudioItem itemFromJson(JSONObject json) throws JSONException {
            // "uri" and "type" are required; a type name that is not a constant makes valueOf
            // throw IllegalArgumentException.
            AudioItem item = new AudioItem(json.getString("uri"), json.optString("title", null),
                    AudioItem.Type.valueOf(json.getString("type")));
            item.description = json.optString("description", null);
            item.album = json.optString("album", null);
            item.artist = json.optString("artist", null);
            item.year = json.optString("year", null);
            item.date = json.optString("date", null);
            // A missing duration reads as 0.
            item.duration = json.optInt("duration");
            return item;
        }

        private static <E extends Enum<E>> E enumFromJson(JSONObject json, String key, Class<E> type)
                throws JSONException {
            // A missing key gives null instead of throwing.
            return json.has(key) ? Enum.valueOf(type, json.getString(key)) : null;
        }
    }

    /**
     * Makes a playlist from the four resource arrays (files, titles, descriptions, track types): an
     * entry whose type names a feed is fetched over HTTP and each of its items becomes a track; any
     * other entry becomes one track. cancel() stops it between entries and while reading a feed.
     */
    public static class PlaylistExpander {
        /**
         * The constructor takes the id and name; the other fields are copied into the playlist by
         * build().
         */
        public final String id;
        public String name;
        public String description;
        public String author;
        public String imageUrl;
        public String link;
        public String category;
        public Map<String, String> properties;
        public List<String> sessionLists;
        public String dir;
        public String baseDir;
        public String fileName;
        public String mode;
        /**
         * The track to start on. build() uses it only when it falls inside the expanded list;
         * otherwise the playlist starts on 0, or -1 if empty.
         */
        public int position;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile so cancel() from another thread is seen by the loops in expand() and
         * addFeedItems().
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        /**
         * Sets the state directly, so it wins even if work has already set another state.
         */
        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        private void setState(PlaylistLoader.LoaderState newState) {
            if (!isCancelled()) {
                state = newState;
            }
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            setState(PlaylistLoader.LoaderState.RUNNING);
            try {
                // The cancel check runs between entries, and addFeedItems also checks it between
                // parser events.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem.Type type = AudioItem.Type.fromName(types[i]);
                    if (type == AudioItem.Type.FEED) {
                        addFeedItems(files[i]);
                    } else {
                        AudioItem item = new AudioItem(files[i], titles[i], type);
                        item.description = descriptions[i];
                        items.add(item);
                    }
                }
                // Tracks go into the same list on every call, so calling expand twice appends the
                // second batch after the first.
                setState(PlaylistLoader.LoaderState.DONE);
            } catch (IOException | XmlPullParserException | NumberFormatException e) {
                // Catches network, XML and duration-number errors. Tracks added before the failure
                // stay, but build() returns null. Other runtime exceptions pass out to the caller.
                e.printStackTrace();
                setState(PlaylistLoader.LoaderState.FAILED);
            }
            return this;
        }

        /** Reads an RSS feed: each item's enclosure becomes a track. */
        private void addFeedItems(String url) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                XmlPullParser parser = Xml.newPullParser();
                // With namespaces off, prefixed tags such as "itunes:duration" arrive with their
                // prefix, and the name checks below match that literal text.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                // A null encoding lets the parser take it from the XML declaration or the bytes.
                parser.setInput(connection.getInputStream(), null);
                AudioItem item = null;
                // Stops early on a cancel, and tracks read so far stay in the list.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled();
                        event = parser.next()) {
                    // Null for non-tag events; the equals calls below then fail, and the event is
                    // skipped.
                    String tag = parser.getName();
                    if (event == XmlPullParser.START_TAG && "item".equals(tag)) {
                        // Tags outside an <item>, such as the channel's own title, are ignored
                        // because item is null there.
                        item = new AudioItem("", "", AudioItem.Type.FILE);
                    } else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                        // A track is added only at its closing tag, so an item cut off by a cancel
                        // or an error is dropped.
                        items.add(item);
                        item = null;
                    } else if (event == XmlPullParser.START_TAG && item != null) {
                        if ("enclosure".equals(tag)) {
                            // An item without an enclosure keeps the empty uri it started with,
                            // and a url-less enclosure sets null.
                            item.uri = parser.getAttributeValue(null, "url");
                        } else if ("title".equals(tag)) {
                            // nextText() moves the parser onto the element's end tag, so the loop
                            // carries on after it.
                            item.title = parser.nextText();
                        } else if ("description".equals(tag)) {
                            item.description = parser.nextText();
                        } else if ("pubDate".equals(tag)) {
                            item.date = parser.nextText();
                        } else if ("itunes:duration".equals(tag)) {
                            // A duration that is not numbers joined by colons throws
                            // NumberFormatException, which fails the whole expansion.
                            item.duration = seconds(parser.nextText());
                        } else if ("itunes:author".equals(tag)) {
                            item.artist = parser.nextText();
                        }
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /** Reads a duration given as seconds, "mm:ss" or "hh:mm:ss". */
        static int seconds(String text) {
            int seconds = 0;
            for (String part : text.trim().split(":")) {
                // Each part shifts the total by a factor of 60. For example, "1:02:03" gives
                // ((1*60)+2)*60+3 = 3723, and "90" stays 90.
                seconds = seconds * 60 + Integer.parseInt(part.trim());
            }
            return seconds;
        }

        /** The expanded playlist, or null when expanding failed or was cancelled. */
        public Playlist build() {
            // Only DONE builds, so a cancelled or failed run gives null even if some tracks were
            // read.
            if (state != PlaylistLoader.LoaderState.DONE) {
                return null;
            }
            // The list is copied, so the expander's later changes don't reach the playlist.
            Playlist playlist = new Playlist(id, new ArrayList<>(items));
            playlist.name = name;
            playlist.ordering = Ordering.MANUAL;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            if (playlist.isValidIndex(position)) {
                playlist.setCurrentIndex(position);
            }
            playlist.description = description;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.link = link;
            playlist.category = category;
            playlist.properties = properties;
            playlist.sessionLists = sessionLists;
            playlist.dir = dir;
            playlist.baseDir = baseDir;
            playlist.fileName = fileName;
            playlist.mode = mode;
            return playlist;
        }
    }
}
