/*
 * The app's online setting is loaded through OnlineSetting. The static load starts PlatformServer
 * and blocks on a latch for up to 10 s until the callback reports a code and message. The private
 * load installs an optional config under com.lanmezo/1.0, which takes the place of the 0.0.0
 * default. It always removes that config afterwards and keeps the callback's message for
 * assertions.
 */
package com.fenvozo.stovesdkcore.models.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class OnlineSettingTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private String message;

    /** Loads the setting of the app (com.lanmezo 1.0); the callback comes on a worker thread. */
    public static int load(Context context, String[] message) throws InterruptedException {
        PlatformServer.start();
        CountDownLatch done = new CountDownLatch(1);
        // One-element arrays carry the callback's values out of the lambda, and the latch waits
        // for the callback.
        int[] code = {-1};
        OnlineSetting.getInstance().loadSetting(context, (c, m) -> {
            code[0] = c;
            message[0] = m;
            done.countDown();
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return code[0];
    }

    private int load(String config) throws InterruptedException {
        String[] m = new String[1];
        // With null, only the 0.0.0 default is served.
        if (config != null) PlatformServer.sdkConfigs.put("com.lanmezo/1.0", config);
        try {
            return load(context, m);
        } finally {
            // Removed in finally so later tests and loads see the default again.
            PlatformServer.sdkConfigs.remove("com.lanmezo/1.0");
            message = m[0];
        }
    }

    @Test
    public void theVersionsSettingLoadsElseTheOneOf000() throws Exception {
        assertEquals(0, load(null));
        assertEquals("GAME001_GOOGLE_PLAY", OnlineSetting.getInstance().getMarketGameId());
        assertEquals("120", OnlineSetting.getInstance().getConfigInfo().get("max_stage"));

        // The market id is padded with spaces and the zone set to "QA". The loaded values come
        // back trimmed ("GAME001_T_STORE") and lower-cased ("qa").
        String own = PlatformServer.sdkConfigs.get("com.lanmezo/0.0.0").replace("GAME001_GOOGLE_PLAY", " GAME001_T_STORE ").replace("live", "QA");
        assertEquals(0, load(own));
        assertEquals("GAME001_T_STORE", OnlineSetting.getInstance().getMarketGameId());
        assertEquals("qa", OnlineSetting.getInstance().getLaunchingZone());
    }

    @Test
    public void anInvalidZoneGives39999() throws Exception {
        // An unknown launching zone answers 39999 with a message starting "STOVE_LAUNCHING_ZONE
        // must set".
        assertEquals(39999, load(PlatformServer.sdkConfigs.get("com.lanmezo/0.0.0").replace("live", "moon")));
        assertTrue(message, message.startsWith("STOVE_LAUNCHING_ZONE must set"));
    }
}
