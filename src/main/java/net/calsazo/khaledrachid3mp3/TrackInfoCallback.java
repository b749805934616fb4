/*
 * A one-method callback that hands over the tags read from a file.
 */
package net.calsazo.khaledrachid3mp3;

/**
 * Receives a file's tags from AssetInfoTask on the main thread; null when they could not be read.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
