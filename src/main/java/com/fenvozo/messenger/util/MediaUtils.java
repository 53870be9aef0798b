/*
 * Filesystem helpers: checkDir creates a directory and any missing parents, and getDiskCacheDir
 * only names the cache folder without creating it.
 */
package com.fenvozo.messenger.util;

import android.content.Context;

import java.io.File;

public class MediaUtils {
    public static void checkDir(String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    // Image disk cache, inside the app's cache dir.
    public static File getDiskCacheDir(Context context) {
        return new File(context.getCacheDir(), "disk_cache");
    }
}
