/*
 * Log wrappers gated by STOVE_FLAG_SHOW_LOG, which is checked on each call, so changing the flag
 * takes effect at once.
 */
package com.fenvozo.stovesdkcore.utils;

import android.util.Log;

import com.fenvozo.stovesdkcore.StoveConfig;

public class StoveLogger {
    public static void d(String tag, String msg) {
        if (StoveConfig.STOVE_FLAG_SHOW_LOG)
            Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        if (StoveConfig.STOVE_FLAG_SHOW_LOG)
            Log.i(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        if (StoveConfig.STOVE_FLAG_SHOW_LOG)
            Log.e(tag, String.valueOf(msg));
    }
}
