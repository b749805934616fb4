/*
 * A plain holder for a file's tag values, filled field by field; any field may be null.
 */
package net.calsazo.khaledrachid3mp3;

/**
 * A file's tags, as MediaMetadataRetriever reads them (see AssetInfoTask). A missing tag is null.
 */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String genre;
    public String uploader;
    public String year;
}
