/*
 * Passes a URL-resolve result back to its owner: metadata is applied to the item this listener was
 * built for, and an unreadable or unreachable error message is stored on the owner.
 */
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
		public final void onError(final String message, final int code) {
			// Any other code leaves the last message unchanged.
			if((code == HtmlFetchTask.UNREADABLE) ||
			   (code == HtmlFetchTask.UNREACHABLE)) {
				owner.resolveMessage = message;
			}
		}
		
		@Override
		public final void onMetadata(final IcecastMetadata metadata) {
			owner.applyMetadata(item, metadata);
		}

	}
