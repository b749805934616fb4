/*
 * Connects AudioPlayerScreen to this screen's own playlist manager through that manager's
 * broadcast actions, load intent and current-playlist accessors. It also fills the track-info
 * fields that trackInfoText joins. Expansion installs an empty playlist for this screen's asset
 * path, then starts the manager service with the track resource arrays and PLAYLIST_FILE, so the
 * result is saved where loads read it. The factory methods give AudioPlayerScreen one listener or
 * runnable per item or failure.
 */
package net.calsazo.khaledrachid3mp3;

import android.content.Intent;

/**
 * An audio player screen (see AudioPlayerScreen) on its own playlist manager. Its track-info pieces
 * are ResolveListener, TrackInfoLoadListener, ShowTrackInfoRunnable and ShowTrackInfoErrorRunnable;
 * the info shows the tags' artist, album and genre.
 */
public class Audioplayer_1589501707_8602e742bc extends AudioPlayerScreen {

	private static final String PLAYLIST_FILE = "Audioplayer_1589501707_8602e742bc_playlist.json";

	String resolveMessage;
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoComment;
	String infoUrl;
	boolean trackInfoReady;

	public Audioplayer_1589501707_8602e742bc() {
		super(R.string.Audioplayer_1589501707_8602e742bc_activity_title,
				Audioplayer_1589501707_8602e742bc_PlaylistManager.BROADCAST_LOADED,
				Audioplayer_1589501707_8602e742bc_PlaylistManager.BROADCAST_NOT_LOADED,
				Audioplayer_1589501707_8602e742bc_PlaylistManager.BROADCAST_EXPANDED);
	}

	@Override
	Intent createLoadIntent() {
		return Audioplayer_1589501707_8602e742bc_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
	}

	@Override
	Playlist currentPlaylist() {
		return Audioplayer_1589501707_8602e742bc_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void expandPlaylist() {
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.path = "Audioplayer_1589501707_8602e742bc/audio_playlist";
		Audioplayer_1589501707_8602e742bc_PlaylistManager.setCurrentPlaylist(builder.build());
		// The manager gets the resource ids of files, titles, descriptions and types, expands the
		// empty playlist and saves it, because SAVE_AFTER_EXPANDING is true.
		startService(new Intent(Audioplayer_1589501707_8602e742bc_PlaylistManager.ACTION_EXPAND, null,
				this, Audioplayer_1589501707_8602e742bc_PlaylistManager.class)
				.putExtra(Audioplayer_1589501707_8602e742bc_PlaylistManager.EXTRA_FILES_RES, R.array.Audioplayer_1589501707_8602e742bc_track_files)
				.putExtra(Audioplayer_1589501707_8602e742bc_PlaylistManager.EXTRA_TITLES_RES, R.array.Audioplayer_1589501707_8602e742bc_track_titles)
				.putExtra(Audioplayer_1589501707_8602e742bc_PlaylistManager.EXTRA_DESCRIPTIONS_RES, R.array.Audioplayer_1589501707_8602e742bc_track_descriptions)
				.putExtra(Audioplayer_1589501707_8602e742bc_PlaylistManager.EXTRA_TRACK_TYPES_RES, R.array.Audioplayer_1589501707_8602e742bc_track_types)
				.putExtra(Audioplayer_1589501707_8602e742bc_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE)
				.putExtra(Audioplayer_1589501707_8602e742bc_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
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
		// For a stream, the item title heads the info and the stream title goes into infoComment
		// on the stream line. Artist, album and genre are blanked.
		infoTitle = item.title;
		infoArtist = "";
		infoAlbum = "";
		infoGenre = "";
		infoComment = streamTitle;
		infoUrl = item.uri;
		// Set once every info field has been filled.
		trackInfoReady = true;
	}

	@Override
	String trackInfoText() {
		// The title comes first, then the artist, album, genre, stream and url lines built by
		// line.
		return infoTitle + line(R.string.track_info_artist, infoArtist) + line(R.string.track_info_album, infoAlbum)
				+ line(R.string.track_info_genre, infoGenre) + line(R.string.track_info_stream, infoComment)
				+ line(R.string.track_info_url, infoUrl);
	}
}
