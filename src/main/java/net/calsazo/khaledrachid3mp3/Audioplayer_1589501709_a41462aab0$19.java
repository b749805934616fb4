package net.calsazo.khaledrachid3mp3;

import android.widget.Toast;

final class Audioplayer_1589501709_a41462aab0$19 implements Runnable {
    final Audioplayer_1589501709_a41462aab0 outer;

    Audioplayer_1589501709_a41462aab0$19(Audioplayer_1589501709_a41462aab0 audioplayer_1589501709_a41462aab0) {
        outer = audioplayer_1589501709_a41462aab0;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Dialog 3 is closed first. A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
