// Stand-in for the Facebook SDK's set-up (com.facebook.FacebookSdk): records that it ran.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    public static boolean initialized;

    public static void sdkInitialize(Context context) {
        initialized = true;
    }
}
