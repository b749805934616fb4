/*
 * Connects AudioPlayerScreen to this screen's own playlist manager and keeps the track-info fields
 * that trackInfoText joins into one text. Each nested helper holds the screen as outer and one
 * item, and writes the screen's fields directly. A tag result, a plain item and a stream each fill
 * all six info fields and set trackInfoShown. A resolve error only stores metadataError, and a
 * failed lookup only removes dialog 3 and shows a toast.
 */
package net.calsazo.khaledrachid3mp3;

import android.content.Intent;
import android.widget.Toast;

/**
 * An audio player screen (see AudioPlayerScreen) on its own playlist manager. Its track-info pieces
 * are ResolveListener, TrackInfoLoadListener, ShowTrackInfoRunnable and ShowTrackInfoErrorRunnable
 * below; the info shows the tags' title, uploader and year.
 */
public class Audioplayer_1589501705_6b94c1ab61 extends AudioPlayerScreen {

	/**
	 * Used for both the load intent and the expand request, so the expanded playlist is saved
	 * where the next load reads it.
	 */
	private static final String PLAYLIST_FILE = "Audioplayer_1589501705_6b94c1ab61_playlist.json";

	String metadataError;
	String infoUrl;
	String infoTitle;
	String infoUploader;
	String infoYear;
	String infoAlbum;
	String infoName;
	/**
	 * Set true by every path that fills the info fields; nothing here sets it back to false.
	 */
	boolean trackInfoShown;

	public Audioplayer_1589501705_6b94c1ab61() {
		super(R.string.Audioplayer_1589501705_6b94c1ab61_activity_title,
				Audioplayer_1589501705_6b94c1ab61_PlaylistManager.BROADCAST_PLAYLIST_LOADED_ACTION,
				Audioplayer_1589501705_6b94c1ab61_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED_ACTION,
				Audioplayer_1589501705_6b94c1ab61_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED_ACTION);
	}

	@Override
	Intent createLoadIntent() {
		return Audioplayer_1589501705_6b94c1ab61_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
	}

	@Override
	Playlist currentPlaylist() {
		return Audioplayer_1589501705_6b94c1ab61_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void expandPlaylist() {
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.path = "Audioplayer_1589501705_6b94c1ab61/audio_playlist";
		Audioplayer_1589501705_6b94c1ab61_PlaylistManager.setCurrentPlaylist(builder.build());
		// The manager gets the resource ids of files, titles, descriptions and types, expands the
		// empty playlist and saves it under PLAYLIST_FILE.
		startService(new Intent(Audioplayer_1589501705_6b94c1ab61_PlaylistManager.ACTION_EXPAND, null,
				this, Audioplayer_1589501705_6b94c1ab61_PlaylistManager.class)
				.putExtra(Audioplayer_1589501705_6b94c1ab61_PlaylistManager.FILES_RES_ID_EXTRA, R.array.Audioplayer_1589501705_6b94c1ab61_track_files)
				.putExtra(Audioplayer_1589501705_6b94c1ab61_PlaylistManager.TITLES_RES_ID_EXTRA, R.array.Audioplayer_1589501705_6b94c1ab61_track_titles)
				.putExtra(Audioplayer_1589501705_6b94c1ab61_PlaylistManager.DESCRIPTIONS_RES_ID_EXTRA, R.array.Audioplayer_1589501705_6b94c1ab61_track_descriptions)
				.putExtra(Audioplayer_1589501705_6b94c1ab61_PlaylistManager.TRACK_TYPES_RES_ID_EXTRA, R.array.Audioplayer_1589501705_6b94c1ab61_track_types)
				.putExtra(Audioplayer_1589501705_6b94c1ab61_PlaylistManager.FILENAME_EXTRA, PLAYLIST_FILE)
				.putExtra(Audioplayer_1589501705_6b94c1ab61_PlaylistManager.SAVE_AFTER_EXPANDING_EXTRA, true));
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
		// The stream title goes into the title line and the item's own title into infoName.
		// Uploader, year and album are blanked so nothing from an earlier track remains.
		infoUrl = item.uri;
		infoTitle = streamTitle;
		infoUploader = "";
		infoYear = "";
		infoAlbum = "";
		infoName = item.title;
		trackInfoShown = true;
	}

	@Override
	String trackInfoText() {
		// infoName heads the text, followed by the title, uploader, album, year and url lines
		// built by line.
		return infoName + line(R.string.track_info_title, infoTitle) + line(R.string.track_info_uploader, infoUploader)
				+ line(R.string.track_info_album, infoAlbum) + line(R.string.track_info_year, infoYear)
				+ line(R.string.track_info_url, infoUrl);
	}

	/**
	 * Keeps the item the resolve was started for and passes metadata for it to applyMetadata.
	 */
	static final class ResolveListener implements ResolveUrlTask.ResultListener {
		final AudioItem item;
		final Audioplayer_1589501705_6b94c1ab61 outer;
		ResolveListener(Audioplayer_1589501705_6b94c1ab61 outer,
				AudioItem item) {
			this.outer = outer;
			this.item = item;
		}

		/**
		 * Only codes UNREADABLE and UNREACHABLE store the message. Other codes leave metadataError
		 * unchanged.
		 */
		@Override
		public final void onError(String message, int code) {
			if (code == HtmlFetchTask.UNREADABLE || code == HtmlFetchTask.UNREACHABLE) {
				outer.metadataError = message;
			}
		}

		@Override
		public final void onMetadata(IcecastMetadata metaData) {
			outer.applyMetadata(item, metaData);

		}


	}

	static final class TrackInfoLoadListener implements TrackInfoCallback {
		final AudioItem item;
		final Audioplayer_1589501705_6b94c1ab61 outer;
		TrackInfoLoadListener(
				Audioplayer_1589501705_6b94c1ab61 outer, AudioItem item) {
			this.outer = outer;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo result) {
			// Dialog 3 is removed and the request cancelled before the fields change. A null
			// result gives empty title, uploader and year rather than null.
			outer.removeDialog(3);
			outer.cancelTrackInfoRequest();
			String title = null;
			String uploaderName = null;
			String year = null;
			if (result == null) {
				title = ""; 
				uploaderName = "";
				year = "";
			} else {
				title = result.title;
				uploaderName = result.uploader;
				year = result.year;
			}
			outer.infoUrl = item.uri;
			outer.infoTitle = title;
			outer.infoUploader = uploaderName;
			outer.infoYear = year;
			// Album is blank on this path, because no album is read from the result.
			outer.infoAlbum = "";
			outer.infoName = item.title;
			outer.updateTrackInfo();
			outer.trackInfoShown = true;
			// The dialog is reset after the fields and updateTrackInfo, then dialog 2 opens with
			// the new text.
			outer.resetTrackInfoDialog();
			outer.showDialog(2);
		}	
	}

	/**
	 * Shows an item without a tag lookup: only its name and url, with every tag line blank.
	 */
	static final class ShowTrackInfoRunnable implements Runnable {
		final AudioItem item;
		final Audioplayer_1589501705_6b94c1ab61 outer;
		ShowTrackInfoRunnable(
				Audioplayer_1589501705_6b94c1ab61 outer, AudioItem item) {
			this.outer = outer;
			this.item = item;
		}

		@Override
		public final void run() {
			outer.removeDialog(3);
			outer.cancelTrackInfoRequest();
			outer.resetTrackInfoDialog();
			outer.infoUrl = item.uri;
			outer.infoTitle = "";
			outer.infoUploader = "";
			outer.infoYear = "";
			outer.infoAlbum = "";
			outer.infoName = item.title;
			outer.updateTrackInfo();
			outer.trackInfoShown = true;
			outer.showDialog(2);
		}

	}

	/**
	 * Removes dialog 3 and shows a long toast; the info fields and trackInfoShown stay as they
	 * were.
	 */
	static final class ShowTrackInfoErrorRunnable implements Runnable {
		final Audioplayer_1589501705_6b94c1ab61 outer;

		ShowTrackInfoErrorRunnable(Audioplayer_1589501705_6b94c1ab61 outer) {
			this.outer = outer;
		}

		@Override
		public final void run() {
			outer.removeDialog(3);
			Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}

	}
}
