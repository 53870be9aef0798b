// Stand-in for the Unity engine's Android bridge (com.unity3d.player.UnityPlayer): it holds the
// running game activity and records and prints each message the plug-in sends to a Unity object.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;

    /** Every message sent to Unity, as "Object.method message", in order. */
    public static final List<String> sentMessages = new ArrayList<String>();

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        String line = gameObject + "." + methodName + " " + message;
        synchronized (sentMessages) {
            sentMessages.add(line);
        }
        System.out.println("UnitySendMessage " + line);
    }
}
