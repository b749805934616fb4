package net.calsazo.khaledrachid3mp3;

final class Audioplayer_1589501705_6b94c1ab61$18 implements Runnable {
	final AudioItem item;
	final Audioplayer_1589501705_6b94c1ab61 outer;
	Audioplayer_1589501705_6b94c1ab61$18(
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
