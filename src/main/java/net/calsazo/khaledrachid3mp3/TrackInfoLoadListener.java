/*
 * Takes the result of a track-info lookup and copies its artist, album and genre into the owner,
 * using empty strings when the result is null. The title and URI come from the item, and dialog 2
 * replaces dialog 3.
 */
package net.calsazo.khaledrachid3mp3;

final class TrackInfoLoadListener implements TrackInfoCallback {
	private final Audioplayer_1589501707_8602e742bc owner;
	private final AudioItem item;

	TrackInfoLoadListener(final Audioplayer_1589501707_8602e742bc owner,
						  final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.cancelTrackInfoRequest();

		owner.infoTitle = item.title;

		// A null result still opens the dialog, showing only the title and URI.
		if(trackInfo != null) {
			owner.infoArtist = trackInfo.artist;
			owner.infoAlbum = trackInfo.album;
			owner.infoGenre = trackInfo.genre;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoGenre = "";
		}

		owner.infoComment = "";
		owner.infoUrl = item.uri;
		owner.updateTrackInfo();
		// Set before resetTrackInfoDialog so the dialog sees the info as ready.
		owner.trackInfoReady = true;
		owner.resetTrackInfoDialog();
		owner.showDialog(2);
	}
}
