/*
 * Resolves display names. The app's name comes from its label resource or, failing that, from the
 * label the package manager loads. A parent screen's short class name is used when the context is
 * an AndromoActivity whose list holds that index.
 */
package net.calsazo.khaledrachid3mp3;

import android.content.Context;

/** Names the screens show: the app's and a parent screen's. */
public final class ResourceUtils {

    private ResourceUtils() {
    }

    /** The string id of the app's label, or 0 when the label is not a resource. */
    public static int getAppNameId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The string of an id from getAppNameId; without one, the app's label as it stands. */
    public static String getAppName(Context context, int appNameId) {
        // labelRes is 0 when the label is not a resource, so the label is loaded through the
        // PackageManager instead.
        if (appNameId > 0) {
            return context.getString(appNameId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * The simple class name at an index of the screen's parent class names; the app's name when the
     * index is not in that list.
     */
    public static String getParentName(Context context, int index) {
        if (context instanceof AndromoActivity) {
            String[] names = ((AndromoActivity) context).getParentClassNamesArray();
            if (index >= 0 && index < names.length) {
                // Keeps the part after the last dot, e.g. "a.b.MainActivity" gives "MainActivity";
                // a name without a dot stays whole, since lastIndexOf returns -1.
                return names[index].substring(names[index].lastIndexOf('.') + 1);
            }
        }
        return getAppName(context, getAppNameId(context));
    }
}
