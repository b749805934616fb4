/*
 * Holds a live stream's status parsed from the comma-separated body of a SHOUTcast v1 status page.
 * A single shared instance stands for "nothing known".
 */
package net.calsazo.khaledrachid3mp3;

/**
 * A live stream's status as its server's SHOUTcast v1 status page (/7.html) gives it: the body holds
 * "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle".
 */
public class IcecastMetadata {

    /**
     * Every caller of empty() gets this same object, so writing to its public fields changes it
     * for all of them; its status of 0 reads as offline.
     */
    private static final IcecastMetadata EMPTY = new IcecastMetadata();

    public int currentListeners;
    /** Non-zero: the stream is online. */
    public int status;
    public int peakListeners;
    public int maxListeners;
    /** The listener slots the server offers, the "of" in "x of y listeners": the page's maxlisteners. */
    public int listenerCapacity;
    public int bitrate;
    /**
     * Starts empty rather than null, so empty() also gives "".
     */
    private String streamTitle = "";

    /** The one instance that means "nothing known". */
    public static IcecastMetadata empty() {
        return EMPTY;
    }

    /** Reads a status page; null when its body is not a status line. */
    static IcecastMetadata parse(String page) {
        // Strips every tag before splitting. For example, "<html><body>12,1,40,100,30,128,Artist -
        // Song, Live</body></html>" becomes the bare comma list.
        String text = page.replaceAll("<[^>]*>", "").trim();
        // The limit of 7 keeps commas inside the title. In the example above, fields[6] is "Artist
        // - Song, Live".
        String[] fields = text.split(",", 7);
        // Fewer than seven fields means the body is not a status line.
        if (fields.length < 7) {
            return null;
        }
        IcecastMetadata metadata = new IcecastMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.listenerCapacity = metadata.maxListeners;
            // fields[4], the unique listener count, is skipped, and the bitrate comes from
            // fields[5].
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            // Any non-number among the numeric fields rejects the whole page.
            return null;
        }
        metadata.streamTitle = fields[6].trim();
        return metadata;
    }

    public String getStreamTitle() {
        return streamTitle;
    }
}
