package net.calsazo.khaledrachid3mp3;

final class Audioplayer_1589501705_6b94c1ab61$16 implements ResolveUrlTask.ResultListener {
	final AudioItem item;
	final Audioplayer_1589501705_6b94c1ab61 outer;
	Audioplayer_1589501705_6b94c1ab61$16(Audioplayer_1589501705_6b94c1ab61 outer,
			AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	/**
	 * Only codes -3 and -1 store the message. Other codes leave metadataError unchanged.
	 */
	@Override
	public final void onError(String mess, int err) {
		if (err == -3 || err == -1) {
			outer.metadataError = mess;
		}
	}

	@Override
	public final void onMetadata(IcecastMetadata metaData) {
		outer.applyMetadata(item, metaData);

	}

	
}
