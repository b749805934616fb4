/*
 * Answers whether a download can start now by checking connectivity and external storage. The
 * network check reaches the running application's context by reflection, because its callers pass
 * none, and treats any failure there as "no network".
 */
package net.calsazo.khaledrachid3mp3;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Whether the network and the download cache's storage can be used now. Callers pass no context,
 * so the network check asks the running application's ConnectivityManager.
 */
public final class NetworkUtil {

    /**
     * Only static checks, so it is never instantiated.
     */
    private NetworkUtil() {
    }

    /** True while the active network is connected. */
    public static boolean isAvailable() {
        Context context = applicationContext();
        // No context can be had, so the check answers false rather than throwing.
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        // No active network gives a null info and so false.
        return info != null && info.isConnected();
    }

    /** True while the external storage that holds the cache directory is mounted. */
    public static boolean canUseCache() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean canDownload() {
        // Needs both a connection and mounted external storage; either one failing blocks
        // downloads.
        return isAvailable() && canUseCache();
    }

    private static Context applicationContext() {
        try {
            // Calls ActivityThread.currentApplication() by reflection. Any exception, including a
            // missing class or method, gives null.
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }
}
