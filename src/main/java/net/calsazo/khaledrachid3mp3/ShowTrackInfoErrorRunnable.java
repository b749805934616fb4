/*
 * Closes dialog 3 and shows a long toast saying the track info could not be obtained; it touches
 * the UI, so it must run on the main thread.
 */
package net.calsazo.khaledrachid3mp3;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable implements Runnable {

	private final Audioplayer_1589501707_8602e742bc owner;

	ShowTrackInfoErrorRunnable(final Audioplayer_1589501707_8602e742bc owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
