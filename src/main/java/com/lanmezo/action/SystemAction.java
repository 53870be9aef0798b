/*
 * Reads device and app details for the Unity side through UnityPlayer.currentActivity and the
 * Android framework. The nested Util writes and reads string values in private SharedPreferences
 * files named by an alias.
 */
package com.lanmezo.action;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.Locale;

public class SystemAction {
    String TAG = "SystemAction";

    public String getMacAddress()
    {
        WifiManager wifiManager = (WifiManager)UnityPlayer.currentActivity.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        return wifiInfo.getMacAddress();
    }

    public String getVersion()
    {
        PackageInfo pInfo = null;
        try
        {
            // versionName comes from the package entry for this app's own package name.
            pInfo = UnityPlayer.currentActivity.getPackageManager().getPackageInfo(UnityPlayer.currentActivity.getPackageName(), 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        return pInfo.versionName;
    }

    public String getOsVersion()
    {
        Log.w(TAG, "OsVersion: " + Build.VERSION.RELEASE);
        return Build.VERSION.RELEASE;
    }

    public String getDeviceModel()
    {
        return Build.MODEL;
    }

    public String getDeviceLanguage()
    {
        // Locale.toString joins language and country with an underscore, such as "en_US", and a
        // locale with no country gives just "en".
        return Locale.getDefault().toString();
    }

    public String getDeviceId() {

        // ANDROID_ID is tried first, and Build.SERIAL is read by reflection only when that is
        // null; any exception there leaves the result null, so callers must handle null.
        String deviceId = Settings.Secure.getString(UnityPlayer.currentActivity.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        if (deviceId == null) {

            // if failed then retrieve hardware serial id
            try {
                deviceId = (String) Build.class.getField("SERIAL").get(null);
            } catch (Exception ignore) {
                deviceId = null;
            }
        }
        return deviceId;
    }


    public static class Util{
        /**
         * Each alias names a separate preferences file, so the same key under two aliases holds
         * two independent values.
         */
        public static void setAppPreferences(Activity context, String alias, String key, String value) {
            // commit writes synchronously, and its boolean result is not checked.
            SharedPreferences pref = context.getSharedPreferences(alias, Context.MODE_PRIVATE);
            SharedPreferences.Editor prefEditor = pref.edit();
            prefEditor.putString(key, value);
            prefEditor.commit();
        }

        public static String getAppPreferences(Activity context, String alias, String key) {
            SharedPreferences pref = context.getSharedPreferences(alias, Context.MODE_PRIVATE);
            // A key that was never stored yields the empty string.
            return pref.getString(key, "");
        }
    }
}
