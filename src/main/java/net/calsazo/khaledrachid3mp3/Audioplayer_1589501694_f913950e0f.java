/*
 * Connects the shared list screen to this screen's own playlist manager. The constructor gives
 * AudioListScreen the title and the manager's three broadcast actions, and loading, the current
 * playlist and expansion all go through that manager. Expansion installs an empty playlist built
 * for this screen's asset path, then asks the manager service to fill it from the track resource
 * arrays and save it.
 */
package net.calsazo.khaledrachid3mp3;

import android.content.Intent;

/**
 * An audio player screen (see AudioListScreen) on its own playlist manager. It has no track-info
 * pieces, so its rows offer no track menu.
 */
public class Audioplayer_1589501694_f913950e0f extends AudioListScreen {

	/**
	 * Used for both the load intent and the expand request, so the expanded playlist is saved to
	 * the file that later loads read.
	 */
	private static final String PLAYLIST_FILE = "Audioplayer_1589501694_f913950e0f_playlist.json";

	public Audioplayer_1589501694_f913950e0f() {
		super(R.string.Audioplayer_1589501694_f913950e0f_activity_title,
				Audioplayer_1589501694_f913950e0f_PlaylistManager.BROADCAST_PLAYLIST_LOADED,
				Audioplayer_1589501694_f913950e0f_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED,
				Audioplayer_1589501694_f913950e0f_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
	}

	@Override
	Intent createLoadIntent() {
		return Audioplayer_1589501694_f913950e0f_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
	}

	@Override
	Playlist currentPlaylist() {
		return Audioplayer_1589501694_f913950e0f_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void expandPlaylist() {
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.path = "Audioplayer_1589501694_f913950e0f/audio_playlist";
		// The empty playlist is installed as the manager's current one before the expand service
		// is started.
		Audioplayer_1589501694_f913950e0f_PlaylistManager.setCurrentPlaylist(builder.build());
		startService(new Intent(Audioplayer_1589501694_f913950e0f_PlaylistManager.ACTION_EXPAND, null,
				this, Audioplayer_1589501694_f913950e0f_PlaylistManager.class)
				.putExtra(Audioplayer_1589501694_f913950e0f_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audioplayer_1589501694_f913950e0f_track_files)
				.putExtra(Audioplayer_1589501694_f913950e0f_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audioplayer_1589501694_f913950e0f_track_titles)
				.putExtra(Audioplayer_1589501694_f913950e0f_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audioplayer_1589501694_f913950e0f_track_descriptions)
				.putExtra(Audioplayer_1589501694_f913950e0f_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audioplayer_1589501694_f913950e0f_track_types)
				.putExtra(Audioplayer_1589501694_f913950e0f_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE)
				.putExtra(Audioplayer_1589501694_f913950e0f_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
	}
}
