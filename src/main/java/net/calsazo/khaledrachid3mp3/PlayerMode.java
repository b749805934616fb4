/*
 * Chooses whether an episode plays straight from the network or from a file downloaded first.
 */
package net.calsazo.khaledrachid3mp3;

/** How an episode plays (PodcastPreferences): streamed, or downloaded first and played from the file. */
public enum PlayerMode {
    STREAM, DOWNLOAD
}
