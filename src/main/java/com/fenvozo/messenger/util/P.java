/*
 * Ids are resolved at run time through getIdentifier against the context's own package, which
 * returns 0 for a name it cannot find, and that 0 is passed to callers as is. Alongside the
 * lookups sit a null-or-empty string test and a toast helper that callers may use from any thread.
 */
package com.fenvozo.messenger.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

// Resources looked up by name in the host app's package.
public class P {
    private static int getId(Context context, String name, String type) {
        // A name lookup on every call; adapters calling it from bindView repeat it for each row
        // bound.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getLayoutId(Context context, String name) {
        return getId(context, name, "layout");
    }

    public static int getIdsId(Context context, String name) {
        return getId(context, name, "id");
    }

    public static int getStringId(Context context, String name) {
        return getId(context, name, "string");
    }

    public static String getString(Context context, String name) {
        // An unknown name gives id 0, and getString then throws Resources.NotFoundException.
        return context.getString(getStringId(context, name));
    }

    public static int getDrawableId(Context context, String name) {
        return getId(context, name, "drawable");
    }

    public static int getAnimId(Context context, String name) {
        return getId(context, name, "anim");
    }

    public static boolean isNull(String str) {
        // Null and empty count alike: "" and null give true, while " " gives false.
        return str == null || str.length() == 0;
    }

    // Shows the server's message for a failed request as a toast on the main thread.
    public static void showErrorAlert(final Context context, final int code, final String msg, View parent) {
        // Posting to the main looper lets callers on worker threads show the toast; the text is
        // the message then the code in brackets, e.g. message Timeout with code 408 shows "Timeout
        // (408)".
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, msg + " (" + code + ")", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
