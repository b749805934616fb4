/*
 * Static text helpers for the player screens. Times below zero are clamped to zero, and an hour
 * field is added from 3600 seconds on. Sizes use Android's short file-size form inside a caller's
 * format pattern.
 */
package net.calsazo.khaledrachid3mp3;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/** Formats play times as m:ss or h:mm:ss, and download sizes. */
public final class TimeFormat {

    private TimeFormat() {
    }

    /** A time in milliseconds; a negative time shows as 0:00. */
    public static String formatMillis(int millis) {
        // Integer division drops the leftover milliseconds, so 1999 ms shows as 0:01.
        return formatSeconds(millis / 1000);
    }

    /** A time in seconds; a negative time shows as 0:00. */
    public static String formatSeconds(int seconds) {
        int s = Math.max(seconds, 0);
        if (s >= 3600) {
            // Example: 3725 seconds gives 1:02:05; the minutes wrap at 60 here because the hours
            // take the rest.
            return String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
        }
        return String.format(Locale.US, "%d:%02d", s / 60, s % 60);
    }

    /** Fills a pattern such as "Downloading %1$s" with a byte count as a short size. */
    public static String formatBytes(Context context, long bytes, String pattern) {
        // The pattern is formatted with the default locale, unlike the time formats above.
        return String.format(pattern, Formatter.formatShortFileSize(context, bytes));
    }

    /** Fills a pattern such as "Downloading %1$s of %2$s" with two byte counts as short sizes. */
    public static String formatProgress(Context context, long bytes, long totalBytes, String pattern) {
        return String.format(pattern, Formatter.formatShortFileSize(context, bytes),
                Formatter.formatShortFileSize(context, totalBytes));
    }

    public static int toKilobytes(long bytes) {
        // Rounds down, so 1536 bytes gives 1 and 1023 bytes gives 0.
        return (int) (bytes / 1024);
    }
}
