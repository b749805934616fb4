/*
 * Fills the owner's track-info fields with only the item's title and URI, leaving artist, album,
 * genre and comment empty, then marks the info ready and shows dialog 2.
 */
package net.calsazo.khaledrachid3mp3;

final class ShowTrackInfoRunnable implements Runnable {
	private final Audioplayer_1589501707_8602e742bc owner;
	private final AudioItem item;

	ShowTrackInfoRunnable(final Audioplayer_1589501707_8602e742bc owner,
						  final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.cancelTrackInfoRequest();
		owner.resetTrackInfoDialog();
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoGenre = "";
		owner.infoComment = "";
		owner.infoUrl = item.uri;
		owner.updateTrackInfo();
		// Set after updateTrackInfo and before showDialog, so the dialog finds the data ready.
		owner.trackInfoReady = true;
		owner.showDialog(2);
	}
}
