/*
 * Reads and writes one string, the launching zone, in the private preferences file messenger_pref.
 * Nothing is cached, so each call fetches the file from the given context, and null means no zone
 * was saved.
 */
package com.fenvozo.messenger;

import android.content.Context;
import android.content.SharedPreferences;

// Messenger settings kept in the app's SharedPreferences.
public class MessengerSharedPrference {
    private static final String PREF_NAME = "messenger_pref";
    private static final String KEY_LAUNCHING_ZONE = "launching_zone";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static String getLaunchingZone(Context context) {
        return getPreferences(context).getString(KEY_LAUNCHING_ZONE, null);
    }

    public static void setLaunchingZone(Context context, String launchingZone) {
        getPreferences(context).edit().putString(KEY_LAUNCHING_ZONE, launchingZone).apply();
    }
}
