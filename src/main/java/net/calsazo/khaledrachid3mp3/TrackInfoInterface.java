/*
 * Receives the result of a track-info lookup: an item and its Icecast metadata.
 */
package net.calsazo.khaledrachid3mp3;

/**
 * Receives what a track-info task found, on the main thread. The tasks know only the uri, so the item
 * is null; metadata is IcecastMetadata.empty() when nothing is known.
 */
public interface TrackInfoInterface {
    void showTrackInfo(AudioItem item, IcecastMetadata metadata);
}
