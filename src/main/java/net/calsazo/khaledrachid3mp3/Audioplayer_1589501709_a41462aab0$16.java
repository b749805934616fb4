package net.calsazo.khaledrachid3mp3;

/**
 * Receives results for resolving one item. Status messages are stored on outer.
 */
final class Audioplayer_1589501709_a41462aab0$16 implements ResolveUrlTask.ResultListener {
    final Audioplayer_1589501709_a41462aab0 outer;
    final AudioItem item;

    Audioplayer_1589501709_a41462aab0$16(Audioplayer_1589501709_a41462aab0 audioplayer_1589501709_a41462aab0, AudioItem audioitem) {
        outer = audioplayer_1589501709_a41462aab0;
        item = audioitem;
    }

    @Override
    public final void onError(String s, int i) {
        // keep the message only for these two status codes
        if (i == -3 || i == -1) {
            outer.resolveMessage = s;
        }
    }

    @Override
    public final void onMetadata(IcecastMetadata icecastmetadata) {
        outer.showIcecastMetadata(item, icecastmetadata);
    }
}
