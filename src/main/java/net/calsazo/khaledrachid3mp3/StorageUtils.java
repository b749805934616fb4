/*
 * A static check, on a class that can't be instantiated, of whether external storage is mounted
 * for reading and writing, by comparing Environment's current state with MEDIA_MOUNTED.
 */
package net.calsazo.khaledrachid3mp3;

import android.os.Environment;

/** Facts about the device's storage. */
public final class StorageUtils {

    private StorageUtils() {
    }

    /** True when external storage is mounted for reading and writing. */
    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
