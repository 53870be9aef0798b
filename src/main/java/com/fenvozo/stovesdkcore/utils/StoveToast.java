/*
 * showDevToast prints only while STOVE_FLAG_SHOW_LOG is on, formatted "[api] code : msg", e.g.
 * "[login] 0 : ok"; showToast always prints.
 */
package com.fenvozo.stovesdkcore.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.fenvozo.stovesdkcore.StoveConfig;

/**
 * Toasts are posted to the main looper, because callers run on worker threads too.
 */
public class StoveToast {
    private static final Handler handler = new Handler(Looper.getMainLooper());

    public static void showDevToast(Context context, String api, int code, String msg) {
        if (StoveConfig.STOVE_FLAG_SHOW_LOG)
            showToast(context, "[" + api + "] " + code + " : " + msg);
    }

    public static void showToast(final Context context, final String msg) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Runs later on the main thread, so the captured context must still be usable by
                // then.
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void showToast(Context context, int resId) {
        // The id is resolved on the calling thread, before posting.
        showToast(context, context.getString(resId));
    }
}
