/*
 * Stateless static helpers for strings, app and device info, connectivity, keyboard, view teardown
 * and bitmap conversion; each call reads fresh system state through the passed Context and nothing
 * is cached.
 */
package com.fenvozo.stovesdkcore.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;

import com.fenvozo.stovesdkcore.models.DeviceInfo;

import java.util.Locale;

public class StoveUtils {
    public static boolean isNull(String value) {
        // Empty counts as null; a string of spaces does not.
        return value == null || value.length() == 0;
    }

    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Only a missing package gives ""; versionName itself can still be null.
            return "";
        }
    }

    public static String getAppLabel(Context context) {
        return String.valueOf(context.getPackageManager().getApplicationLabel(context.getApplicationInfo()));
    }

    public static DeviceInfo getDeviceInfo(Context context) {
        DeviceInfo deviceInfo = new DeviceInfo();
        // ANDROID_ID serves as the device id; language and country come from the default locale at
        // call time, e.g. "en" and "US".
        deviceInfo.setDevice_id(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        deviceInfo.setDevice_model(Build.MODEL);
        deviceInfo.setOs_type("android");
        deviceInfo.setOs_version(Build.VERSION.RELEASE);
        deviceInfo.setLanguage(Locale.getDefault().getLanguage());
        deviceInfo.setCountry(Locale.getDefault().getCountry());
        return deviceInfo;
    }

    public static boolean isAvailableNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // A null active network means offline; being connected does not prove any server is
        // reachable.
        return info != null && info.isConnected();
    }

    public static String getMyPhoneNumber(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // May return null or empty when the SIM holds no number, and needs a phone permission.
        return tm.getLine1Number();
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void setAlpha(View view, float alpha) {
        view.setAlpha(alpha);
    }

    /**
     * Works depth first, detaching each background's callback and emptying every ViewGroup so
     * drawables stop referencing views; AdapterView is skipped because its removeAllViews throws
     * UnsupportedOperationException.
     */
    public static void unbindDrawables(View view) {
        if (view == null)
            return;
        if (view.getBackground() != null)
            view.getBackground().setCallback(null);
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            ViewGroup group = (ViewGroup) view;
            // Children are walked before removeAllViews empties the group.
            for (int i = 0; i < group.getChildCount(); i++)
                unbindDrawables(group.getChildAt(i));
            group.removeAllViews();
        }
    }

    public static CharSequence removeNewLine(CharSequence text) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        // Walking backwards means each deletion shifts only characters already visited; "a\n\nb"
        // becomes "ab" with its spans kept.
        for (int i = builder.length() - 1; i >= 0; i--) {
            if (builder.charAt(i) == '\n')
                builder.delete(i, i + 1);
        }
        return builder;
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable)
            return ((BitmapDrawable) drawable).getBitmap();
        // Drawables without an intrinsic size report -1, e.g. ColorDrawable, so Math.max gives at
        // least 1x1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()), Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    public static Drawable BitmapToDrawable(Context context, Bitmap bitmap) {
        // Uses the context's resources so screen density applies.
        return new BitmapDrawable(context.getResources(), bitmap);
    }
}
