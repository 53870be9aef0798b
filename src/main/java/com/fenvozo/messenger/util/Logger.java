/*
 * Thin wrappers over android.util.Log; String.valueOf turns a null message into the text "null"
 * rather than passing null on to Log.
 */
package com.fenvozo.messenger.util;

import android.util.Log;

import com.fenvozo.messenger.Define;

// Messenger log, written only when Define.SHOW_LOG is set.
public class Logger {
    public static void i(String tag, String msg) {
        if (Define.SHOW_LOG) Log.i(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        if (Define.SHOW_LOG) Log.e(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        if (Define.SHOW_LOG) Log.w(tag, String.valueOf(msg));
    }
}
