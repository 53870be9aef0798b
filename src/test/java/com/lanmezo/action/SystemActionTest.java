package com.lanmezo.action;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Build;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SystemActionTest {
    private final SystemAction action = new SystemAction();

    @Before
    public void setUp() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void deviceInfoComesFromTheDeviceAndTheManifest() {
        assertEquals("1.0", action.getVersion());
        assertEquals(Build.VERSION.RELEASE, action.getOsVersion());
        assertEquals(Build.MODEL, action.getDeviceModel());
        Locale.setDefault(Locale.KOREA);
        assertEquals("ko_KR", action.getDeviceLanguage());
    }

    @Test
    public void deviceIdIsTheAndroidId() {
        Settings.Secure.putString(UnityPlayer.currentActivity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", action.getDeviceId());
    }
}
