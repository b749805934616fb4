/*
 * Reads the title, artist, album, genre, author and year tags of one bundled file in
 * doInBackground, then hands the result to whichever target was given. The callback constructor
 * leaves receiver null and the receiver constructor leaves callback null. onPostExecute picks its
 * path by checking callback alone.
 */
package net.calsazo.khaledrachid3mp3;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a bundled file's tags from its AssetFileDescriptor with MediaMetadataRetriever. Reports them to a TrackInfoCallback (null when they can't be read), or to a
 * TrackInfoInterface, which shows a file as a track without stream status: IcecastMetadata.empty().
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    final TrackInfoCallback callback;

    public AssetInfoTask(TrackInfoInterface receiver) {
        super(receiver);
        callback = null;
    }

    public AssetInfoTask(TrackInfoCallback callback) {
        super(null);
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset descriptor can point into a larger file, so the start offset and length
            // bound the read. Only the first descriptor passed is used.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(),
                    files[0].getLength());
            TrackInfo info = new TrackInfo();
            // extractMetadata gives null for a tag the file lacks, so any field may be null.
            info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            info.uploader = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_AUTHOR);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            return info;
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // The retriever is released on every path, whether reading succeeded or failed.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        if (callback != null) {
            callback.onTrackInfo(info);
        } else {
            receiver.showTrackInfo(null, IcecastMetadata.empty());
        }
    }
}
