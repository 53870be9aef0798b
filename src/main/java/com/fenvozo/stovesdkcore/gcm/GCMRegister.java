package com.fenvozo.stovesdkcore.gcm;

import android.content.Context;

import com.fenvozo.stovesdkcore.data.StoveShare;
import com.fenvozo.stovesdkcore.utils.StoveLogger;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * Registers the device for push messages on a worker thread and stores the registration id,
 * which the auth requests send as push_id.
 */
public class GCMRegister {
    private static final String TAG = "GCMRegister";
    private static final String SENDER_ID = "571804523310";

    public static void register(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    StoveShare.setGCMRegID(context, GoogleCloudMessaging.getInstance(context).register(SENDER_ID));
                } catch (IOException e) {
                    StoveLogger.e(TAG, "register failed : " + e);
                }
            }
        }).start();
    }
}
