/*
 * Connects AudioPlayerScreen to this screen's own playlist manager, here through getLoadedPlaylist
 * and setLoadedPlaylist. It also keeps the track-info fields that trackInfoText joins into one
 * text. The factory methods create one nested helper per request; each helper holds the screen as
 * outer and writes its fields directly. A tag result, a plain item and a stream each fill all six
 * info fields before showingTrackInfo is set. A resolve error only stores resolveMessage, and a
 * failed lookup only removes dialog 3 and shows a toast.
 */
package net.calsazo.khaledrachid3mp3;

import android.content.Intent;
import android.widget.Toast;

/**
 * An audio player screen (see AudioPlayerScreen) on its own playlist manager. Its track-info pieces
 * are ResolveListener, TrackInfoLoadListener, ShowTrackInfoRunnable and ShowTrackInfoErrorRunnable
 * below; the info shows the tags' artist, album and genre.
 */
public class Audioplayer_1589501709_a41462aab0 extends AudioPlayerScreen {

    /**
     * Used for both the load intent and the expand request, so the expanded playlist is saved
     * where the next load reads it.
     */
    private static final String PLAYLIST_FILE = "Audioplayer_1589501709_a41462aab0_playlist.json";

    /**
     * The last message kept by ResolveListener; a later successful resolve does not clear it.
     */
    String resolveMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoUrl;
    /**
     * True once any path has filled the info fields; nothing in this class sets it back to false.
     */
    boolean showingTrackInfo;

    public Audioplayer_1589501709_a41462aab0() {
        super(R.string.Audioplayer_1589501709_a41462aab0_activity_title,
                Audioplayer_1589501709_a41462aab0_PlaylistManager.PLAYLIST_LOADED,
                Audioplayer_1589501709_a41462aab0_PlaylistManager.PLAYLIST_NOT_LOADED,
                Audioplayer_1589501709_a41462aab0_PlaylistManager.PLAYLIST_EXPANDED);
    }

    @Override
    Intent createLoadIntent() {
        return Audioplayer_1589501709_a41462aab0_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
    }

    @Override
    Playlist currentPlaylist() {
        return Audioplayer_1589501709_a41462aab0_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void expandPlaylist() {
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.path = "Audioplayer_1589501709_a41462aab0/audio_playlist";
        // The empty playlist built for this screen's asset path is installed before the manager
        // service is asked to expand it.
        Audioplayer_1589501709_a41462aab0_PlaylistManager.setLoadedPlaylist(builder.build());
        startService(new Intent(Audioplayer_1589501709_a41462aab0_PlaylistManager.ACTION_EXPAND, null,
                this, Audioplayer_1589501709_a41462aab0_PlaylistManager.class)
                .putExtra(Audioplayer_1589501709_a41462aab0_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audioplayer_1589501709_a41462aab0_track_files)
                .putExtra(Audioplayer_1589501709_a41462aab0_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audioplayer_1589501709_a41462aab0_track_titles)
                .putExtra(Audioplayer_1589501709_a41462aab0_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audioplayer_1589501709_a41462aab0_track_descriptions)
                .putExtra(Audioplayer_1589501709_a41462aab0_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audioplayer_1589501709_a41462aab0_track_types)
                .putExtra(Audioplayer_1589501709_a41462aab0_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE)
                .putExtra(Audioplayer_1589501709_a41462aab0_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
    }

    @Override
    ResolveUrlTask.ResultListener createResolveListener(AudioItem item) {
        return new ResolveListener(this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoListener(AudioItem item) {
        return new TrackInfoLoadListener(this, item);
    }

    @Override
    Runnable createPlainTrackInfo(AudioItem item) {
        return new ShowTrackInfoRunnable(this, item);
    }

    @Override
    Runnable createTrackInfoError() {
        return new ShowTrackInfoErrorRunnable(this);
    }

    @Override
    void setStreamInfo(AudioItem item, String streamTitle) {
        // A stream shows the item title as the heading and the stream title in infoComment on the
        // stream line. The tag fields are blanked so no earlier track's tags remain.
        infoTitle = item.title;
        infoArtist = "";
        infoAlbum = "";
        infoGenre = "";
        infoComment = streamTitle;
        infoUrl = item.uri;
        showingTrackInfo = true;
    }

    @Override
    String trackInfoText() {
        // After the title heading come the artist, album, genre, stream and url lines, in that
        // order.
        return infoTitle + line(R.string.track_info_artist, infoArtist) + line(R.string.track_info_album, infoAlbum)
                + line(R.string.track_info_genre, infoGenre) + line(R.string.track_info_stream, infoComment)
                + line(R.string.track_info_url, infoUrl);
    }

    /**
     * Receives results for resolving one item. Status messages are stored on outer.
     */
    static final class ResolveListener implements ResolveUrlTask.ResultListener {
        final Audioplayer_1589501709_a41462aab0 outer;
        final AudioItem item;

        ResolveListener(Audioplayer_1589501709_a41462aab0 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onError(String message, int code) {
            // keep the message only for these two status codes
            if (code == HtmlFetchTask.UNREADABLE || code == HtmlFetchTask.UNREACHABLE) {
                outer.resolveMessage = message;
            }
        }

        @Override
        public final void onMetadata(IcecastMetadata metadata) {
            // Metadata is applied for the item this listener was created with.
            outer.applyMetadata(item, metadata);
        }
    }

    /**
     * Receives the tag lookup result for one item.
     */
    static final class TrackInfoLoadListener implements TrackInfoCallback {
        final Audioplayer_1589501709_a41462aab0 outer;
        final AudioItem item;

        TrackInfoLoadListener(Audioplayer_1589501709_a41462aab0 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Dialog 3 is closed before dialog 2 is shown with the track information.
            outer.removeDialog(3);
            outer.cancelTrackInfoRequest();
            // The heading comes from the item title, not the tags. Artist, album and genre come
            // from the tags, and a null result blanks them. infoComment is cleared because tag
            // info has no stream title.
            outer.infoTitle = item.title;

            if (trackInfo != null) {
                outer.infoArtist = trackInfo.artist;
                outer.infoAlbum = trackInfo.album;
                outer.infoGenre = trackInfo.genre;
            } else {
                outer.infoArtist = "";
                outer.infoAlbum = "";
                outer.infoGenre = "";
            }

            outer.infoComment = "";
            outer.infoUrl = item.uri;
            // All fields are filled before updateTrackInfo and before the dialog is prepared and
            // shown.
            outer.updateTrackInfo();
            outer.showingTrackInfo = true;
            // resetTrackInfoDialog runs after the fields and updateTrackInfo here, so dialog 2
            // opens with the new text.
            outer.resetTrackInfoDialog();
            outer.showDialog(2);
        }
    }

    /**
     * Shows an item without a tag lookup: the title heading and url, with every tag and stream
     * line blank. Here the dialog is reset before the fields are filled, the reverse of the order
     * in TrackInfoLoadListener.
     */
    static final class ShowTrackInfoRunnable implements Runnable {
        final Audioplayer_1589501709_a41462aab0 outer;
        final AudioItem item;

        ShowTrackInfoRunnable(Audioplayer_1589501709_a41462aab0 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void run() {
            outer.removeDialog(3);
            outer.cancelTrackInfoRequest();
            outer.resetTrackInfoDialog();
            outer.infoTitle = item.title;
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
            outer.infoComment = "";
            outer.infoUrl = item.uri;
            outer.updateTrackInfo();
            outer.showingTrackInfo = true;
            outer.showDialog(2);
        }
    }

    /**
     * Leaves the info fields and showingTrackInfo unchanged; only the long toast reports the
     * failure.
     */
    static final class ShowTrackInfoErrorRunnable implements Runnable {
        final Audioplayer_1589501709_a41462aab0 outer;

        ShowTrackInfoErrorRunnable(Audioplayer_1589501709_a41462aab0 outer) {
            this.outer = outer;
        }

        @Override
        public final void run() {
            outer.removeDialog(3);
            // Dialog 3 is closed first.
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
