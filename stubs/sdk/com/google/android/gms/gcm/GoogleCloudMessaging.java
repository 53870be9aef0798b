// Stand-in for Google Cloud Messaging's client (com.google.android.gms.gcm.GoogleCloudMessaging):
// register answers a registration id computed from the app's package, its Android id and the sender.
package com.google.android.gms.gcm;

import android.content.Context;
import android.provider.Settings;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

public class GoogleCloudMessaging {
    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context.getApplicationContext());
    }

    public String register(String... senderIds) throws IOException {
        String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String key = context.getPackageName() + "/" + device + "/" + Arrays.toString(senderIds);
        return "APA91" + UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
    }
}
