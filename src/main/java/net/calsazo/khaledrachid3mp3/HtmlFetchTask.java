/*
 * Finds the status of the SHOUTcast v1 server behind a stream on a background thread. It builds
 * the server's /7.html address from the stream uri, fetches that page, and parses it with
 * IcecastMetadata.parse. On failure it records a message and a code in its fields and returns
 * IcecastMetadata.empty(), so onPostExecute always hands the receiver a non-null result.
 */
package net.calsazo.khaledrachid3mp3;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the SHOUTcast v1 status page (/7.html) of the server that a track's uri names, and shows it
 * through a TrackInfoInterface; IcecastMetadata.empty() when the page can't be had.
 */
public class HtmlFetchTask extends TrackInfoTask<String, IcecastMetadata> {
    /** Failure code: nothing came back; the playlist or the server could not be reached. */
    public static final int UNREACHABLE = -1;
    /** Failure code: a page came back but it holds no stream entry or status line. */
    public static final int UNREADABLE = -3;

    /**
     * Stay null and 0 until a failure sets them through fail().
     */
    String errorMessage;
    int errorCode;

    public HtmlFetchTask(TrackInfoInterface receiver) {
        super(receiver);
    }

    @Override
    protected IcecastMetadata doInBackground(String... uris) {
        // Only the first uri is read.
        return readStatus(uris[0]);
    }

    /** The status of the server that streamUrl names; on failure, records why and gives empty(). */
    IcecastMetadata readStatus(String streamUrl) {
        String pageUrl = streamUrl;
        try {
            URL url = new URL(streamUrl);
            pageUrl = new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html").toString();
            IcecastMetadata metadata = IcecastMetadata.parse(fetch(pageUrl));
            // A page that came back but did not parse gets UNREADABLE, unlike a network failure.
            return metadata != null ? metadata : fail(pageUrl + ": not a status page", UNREADABLE);
        } catch (IOException e) {
            // MalformedURLException is an IOException too. When the stream uri itself is
            // malformed, the message names that uri, because pageUrl still holds it.
            return fail(pageUrl + ": " + e, UNREACHABLE);
        }
    }

    IcecastMetadata fail(String message, int code) {
        errorMessage = message;
        errorCode = code;
        // The shared empty instance, so callers get "nothing known" rather than null.
        return IcecastMetadata.empty();
    }

    /** The text of a page; an HTTP error status throws. */
    static String fetch(String address) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        // A SHOUTcast v1 server sends its pages only to browsers, and the stream to anything else.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        // getInputStream throws for error statuses such as 404, which readStatus reports as
        // UNREACHABLE.
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
            StringBuilder text = new StringBuilder();
            for (String line; (line = reader.readLine()) != null; ) {
                // Lines are joined back with '\n', so line endings come out the same whatever the
                // server sent.
                text.append(line).append('\n');
            }
            return text.toString();
        } finally {
            connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(IcecastMetadata metadata) {
        // The first argument is always null; only the metadata is passed.
        receiver.showTrackInfo(null, metadata);
    }
}
