/*
 * Static helpers that read the screen size, the theme's attributes and colours from a context, and
 * pick a readable text colour for a background.
 */
package net.calsazo.khaledrachid3mp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

public final class DisplayUtils {

    /**
     * Only static helpers, so it is never instantiated.
     */
    private DisplayUtils() {
    }

    /** A tablet is a screen whose smallest width is 600 dp or more. */
    public static boolean isTablet(Context context) {
        // Uses smallestScreenWidthDp, so the answer stays the same when the device rotates.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** The screen's width in pixels. */
    public static int getScreenWidth(Context context) {
        // Unlike the tablet check, this follows the current orientation.
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** The resource id a theme attribute names, or 0 when the theme does not set it. */
    public static int resolveThemeAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveAttribute returns false when the theme lacks the attribute, and that case gives
        // 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The android:colorBackground of a theme style; white when the style sets none. */
    public static int getThemeBackgroundColor(Context context, int themeResId) {
        TypedArray values = context.getTheme().obtainStyledAttributes(themeResId,
                new int[] {android.R.attr.colorBackground});
        try {
            return values.getColor(0, Color.WHITE);
        } finally {
            // Recycled in finally, so the TypedArray goes back even if getColor throws.
            values.recycle();
        }
    }

    /** Black on a light colour, white on a dark one (by perceived brightness). */
    public static int getContrastColor(int color) {
        // A weighted average of the channels, 0 to 255. For example, pure red gives 299*255/1000 =
        // 76, so it gets white text, and yellow gives (76245+149685)/1000 = 225, so it gets black.
        int brightness = (299 * Color.red(color) + 587 * Color.green(color) + 114 * Color.blue(color)) / 1000;
        return brightness >= 128 ? Color.BLACK : Color.WHITE;
    }
}
