// Stand-in for the legacy Vungle SDK (com.vungle.sdk.VunglePub): stores the auto-rotation flag.
package com.vungle.sdk;

public class VunglePub {
    public static boolean autoRotation = true;

    public static void setAutoRotation(boolean enabled) {
        autoRotation = enabled;
    }
}
