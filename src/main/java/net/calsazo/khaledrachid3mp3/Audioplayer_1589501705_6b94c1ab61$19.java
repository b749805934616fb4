package net.calsazo.khaledrachid3mp3;

import android.widget.Toast;

final class Audioplayer_1589501705_6b94c1ab61$19 implements Runnable {
	final Audioplayer_1589501705_6b94c1ab61 outer;

	Audioplayer_1589501705_6b94c1ab61$19(Audioplayer_1589501705_6b94c1ab61 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
