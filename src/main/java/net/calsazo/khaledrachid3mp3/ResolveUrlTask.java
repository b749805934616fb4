/*
 * Runs in the background as an HtmlFetchTask. When the uri's path ends in .pls or .m3u, it
 * downloads that playlist and takes its first entry as the stream url before reading the server's
 * status through readStatus. A failure in the playlist step goes through fail with a code.
 * onPostExecute either defers to HtmlFetchTask's delivery to its TrackInfoInterface or, with a
 * ResultListener, reports any error first and the metadata after.
 */
package net.calsazo.khaledrachid3mp3;

import java.io.IOException;
import java.util.Locale;

/**
 * Reads a live stream's status: a .pls or .m3u uri is first resolved to the stream it names, then the
 * status page of the stream's server is read as HtmlFetchTask does. Reports to a ResultListener or to a
 * TrackInfoInterface.
 */
public class ResolveUrlTask extends HtmlFetchTask {

    /** Hears the outcome on the main thread. */
    public interface ResultListener {
        /** A failure: a message naming the url and the cause, and UNREACHABLE (-1) or UNREADABLE (-3). */
        void onError(String message, int code);

        /** The stream's status; IcecastMetadata.empty() after a failure. */
        void onMetadata(IcecastMetadata metadata);
    }

    /**
     * Null when the task reports to a TrackInfoInterface; onPostExecute tests this to pick the
     * delivery path.
     */
    final ResultListener listener;

    public ResolveUrlTask(TrackInfoInterface receiver) {
        super(receiver);
        listener = null;
    }

    public ResolveUrlTask(ResultListener listener) {
        super(null);
        this.listener = listener;
    }

    @Override
    protected IcecastMetadata doInBackground(String... uris) {
        String streamUrl = uris[0];
        String path = streamUrl.toLowerCase(Locale.US).split("[?#]")[0];
        if (path.endsWith(".pls") || path.endsWith(".m3u")) {
            try {
                streamUrl = streamOf(fetch(uris[0]), path.endsWith(".pls"));
            } catch (IOException e) {
                return fail(uris[0] + ": " + e, UNREACHABLE);
            }
            if (streamUrl == null) {
                return fail(uris[0] + ": names no stream", UNREADABLE);
            }
        }
        return readStatus(streamUrl);
    }

    /** The first entry of a .pls ("File1=...") or an .m3u (its first line that is no comment); or null. */
    static String streamOf(String playlist, boolean pls) {
        for (String line : playlist.split("\n")) {
            line = line.trim();
            // A .pls entry matches FileN= in any case and yields the trimmed text after the first
            // '='. For an .m3u, the first non-blank line not starting with '#' is taken. Trimming
            // also drops the '\r' left by CRLF line endings.
            if (pls ? line.matches("(?i)File\\d+=.+") : line.length() > 0 && !line.startsWith("#")) {
                return pls ? line.substring(line.indexOf('=') + 1).trim() : line;
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(IcecastMetadata metadata) {
        if (listener == null) {
            super.onPostExecute(metadata);
            return;
        }
        // onError comes before onMetadata, so the listener learns of the failure before it
        // receives the metadata.
        if (errorMessage != null) {
            listener.onError(errorMessage, errorCode);
        }
        listener.onMetadata(metadata);
    }
}
