package net.calsazo.khaledrachid3mp3;

final class ResolveListener implements ResolveUrlTask.ResultListener {
		private final Audioplayer_1589501707_8602e742bc owner;
		private final AudioItem item;

		ResolveListener(final Audioplayer_1589501707_8602e742bc owner,
						final AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void onError(final String url, final int urlType) {
			// Any other url type leaves the last resolved url unchanged.
			if((urlType == -3) ||
			   (urlType == -1)) {
				owner.lastResolvedUrl = url;
			}
		}
		
		@Override
		public final void onMetadata(final IcecastMetadata metadata) {
			// Reports the item given at construction, not whatever item is current now.
			owner.onMetadataResolved(item, metadata);
		}

	}
