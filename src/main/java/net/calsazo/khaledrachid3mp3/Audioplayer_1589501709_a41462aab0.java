package net.calsazo.khaledrachid3mp3;

import android.content.Intent;

/**
 * An audio player screen (see AudioPlayerScreen) on its own playlist manager. Its track-info pieces
 * are Audioplayer_1589501709_a41462aab0$16 to $19; the info shows the tags' artist, album and genre.
 */
public class Audioplayer_1589501709_a41462aab0 extends AudioPlayerScreen {

    private static final String PLAYLIST_FILE = "Audioplayer_1589501709_a41462aab0_playlist.json";

    String resolveMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoUrl;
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
        return new Audioplayer_1589501709_a41462aab0$16(this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoListener(AudioItem item) {
        return new Audioplayer_1589501709_a41462aab0$17(this, item);
    }

    @Override
    Runnable createPlainTrackInfo(AudioItem item) {
        return new Audioplayer_1589501709_a41462aab0$18(this, item);
    }

    @Override
    Runnable createTrackInfoError() {
        return new Audioplayer_1589501709_a41462aab0$19(this);
    }

    /** The shared applyMetadata under the name Audioplayer_1589501709_a41462aab0$16 calls. */
    void showIcecastMetadata(AudioItem item, IcecastMetadata metadata) {
        applyMetadata(item, metadata);
    }

    /** The shared cancelTrackInfoRequest under the name this screen's pieces call. */
    void clearTrackInfoRequest() {
        cancelTrackInfoRequest();
    }

    /** The shared resetTrackInfoDialog under the name this screen's pieces call. */
    void prepareTrackInfoDialog() {
        resetTrackInfoDialog();
    }

    @Override
    void setStreamInfo(AudioItem item, String streamTitle) {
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
        return infoTitle + line(R.string.track_info_artist, infoArtist) + line(R.string.track_info_album, infoAlbum)
                + line(R.string.track_info_genre, infoGenre) + line(R.string.track_info_stream, infoComment)
                + line(R.string.track_info_url, infoUrl);
    }
}
