package net.calsazo.khaledrachid3mp3;

final class Audioplayer_1589501709_a41462aab0$17 implements TrackInfoCallback {
    final Audioplayer_1589501709_a41462aab0 outer;
    final AudioItem item;

    Audioplayer_1589501709_a41462aab0$17(Audioplayer_1589501709_a41462aab0 audioplayer_1589501709_a41462aab0, AudioItem audioitem) {
        outer = audioplayer_1589501709_a41462aab0;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is closed before dialog 2 is shown with the track information.
        outer.removeDialog(3);
        outer.clearTrackInfoRequest();
        outer.infoTitle = item.title;

        if (trackinfo != null) {
            outer.infoArtist = trackinfo.artist;
            outer.infoAlbum = trackinfo.album;
            outer.infoGenre = trackinfo.genre;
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
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
}
