/*
 * Device queries: whether a network is connected, whether this app's process is in the foreground,
 * dp-to-pixel conversion and the shorter screen side.
 */
package com.fenvozo.messenger.util;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import java.util.List;

public class PhoneUtils {
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null when there is no default network, which reads as not
        // connected.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    // True when the game's process is in the foreground.
    public static boolean isStoveGameRunning(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes == null) return false;
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // Matches only the process named exactly after the package, the app's main process;
            // processes named with a suffix are not matched.
            if (context.getPackageName().equals(process.processName)) {
                // Only IMPORTANCE_FOREGROUND counts, so a process that is merely visible returns
                // false.
                return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    public static int getDpToPixel(Context context, int dp) {
        // applyDimension multiplies by the display density and the cast truncates, e.g. 10 dp at
        // density 1.5 gives 15, and 3 dp at 1.5 gives 4.5, then 4.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static int getDeviceShortSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The shorter side in pixels whatever the orientation, e.g. a 1080x1920 screen gives 1080.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
