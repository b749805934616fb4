package net.calsazo.khaledrachid3mp3;

final class Audioplayer_1589501709_a41462aab0$18 implements Runnable {
    final Audioplayer_1589501709_a41462aab0 outer;
    final AudioItem item;

    Audioplayer_1589501709_a41462aab0$18(Audioplayer_1589501709_a41462aab0 audioplayer_1589501709_a41462aab0, AudioItem audioitem) {
        outer = audioplayer_1589501709_a41462aab0;
        item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.clearTrackInfoRequest();
        outer.prepareTrackInfoDialog();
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
