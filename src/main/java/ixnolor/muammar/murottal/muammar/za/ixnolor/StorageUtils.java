/*
 * Both checks read the same external storage state, so auto download is allowed exactly when the
 * state is MEDIA_MOUNTED.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

import android.os.Environment;

/**
 * Whether the download cache on external storage can be used.
 */
public final class StorageUtils
{
    private StorageUtils() {
    }

    /** True when external storage is mounted, readable and writable. */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Queued downloads may be started only while storage is writable. */
    public static boolean isAutoDownloadEnabled() {
        return isStorageAvailable();
    }
}
