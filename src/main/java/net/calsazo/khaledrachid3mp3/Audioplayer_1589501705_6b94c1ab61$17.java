package net.calsazo.khaledrachid3mp3;

final class Audioplayer_1589501705_6b94c1ab61$17 implements TrackInfoCallback {
	final AudioItem item;
	final Audioplayer_1589501705_6b94c1ab61 outer;
	Audioplayer_1589501705_6b94c1ab61$17(
			Audioplayer_1589501705_6b94c1ab61 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		outer.removeDialog(3);
		outer.cancelTrackInfoRequest();
		String title = null;
		String uploaderName = null;
		String year = null;
		String albumTitle = "";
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
		outer.infoAlbum = albumTitle;
		outer.infoName = item.title;
		outer.updateTrackInfo();
		outer.trackInfoShown = true;
		outer.resetTrackInfoDialog();
		outer.showDialog(2);
	}	
}
