/*
 * Turns feed date text into a Date by trying a fixed list of SimpleDateFormat patterns in order.
 * Before matching, it rewrites ISO time-zone suffixes into a form the Z pattern accepts. A pattern
 * counts as a match only when it reads the whole text.
 */
package net.calsazo.khaledrachid3mp3;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Reads the dates a podcast feed gives: RFC 822 (RSS pubDate), ISO 8601 (Atom), or a bare year. */
public final class DateParser {

    /**
     * Order matters: longer forms come first. Because a match must use up the whole text, "2020"
     * falls through every pattern to "yyyy", and "2020-05-01" stops at "yyyy-MM-dd".
     */
    private static final String[] PATTERNS = {
        "EEE, d MMM yyyy HH:mm:ss Z",
        "EEE, d MMM yyyy HH:mm:ss z",
        "EEE, d MMM yyyy HH:mm Z",
        "d MMM yyyy HH:mm:ss Z",
        "EEE, d MMM yyyy",
        "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
        "yyyy-MM-dd'T'HH:mm:ssZ",
        "yyyy-MM-dd'T'HH:mm:ss",
        "yyyy-MM-dd",
        "yyyy",
    };

    private DateParser() {
    }

    /** The date, or null when the text is none of the forms. */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        // ISO zones "Z" and "+01:00" become "+0000" and "+0100", which the Z pattern reads.
        String normalized = text.trim().replaceFirst("Z$", "+0000").replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
        for (String pattern : PATTERNS) {
            // A fresh formatter for each try, so calls never share one; Locale.US reads English
            // day and month names whatever the device locale is.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            // Strict parsing turns down impossible dates such as "31 Feb 2020" instead of rolling
            // them into March.
            format.setLenient(false);
            // Patterns without a zone, such as "yyyy-MM-dd", are read as UTC. For example,
            // "2020-05-01" is midnight UTC.
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(normalized, position);
            // A date that parsed but left text behind is a miss, and the next pattern is tried.
            if (date != null && position.getIndex() == normalized.length()) {
                return date;
            }
        }
        return null;
    }
}
