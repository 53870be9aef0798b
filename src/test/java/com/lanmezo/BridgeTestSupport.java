package com.lanmezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.lanmezo.example.UnityHostExample.GameActivity;
import com.lanmezo.nativemanager.NativeManager;
import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

// Calls the plug-in as Unity does: a new NativeManager, the Unity-host example's game activity (which
// forwards its results, pause and resume) as currentActivity, and the UnitySendMessage calls read in order.
public final class BridgeTestSupport {
    private static int read;

    public static ActivityController<GameActivity> startGame() {
        NativeManager.instance = null;
        UnityPlayer.sentMessages.clear();
        read = 0;
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        UnityPlayer.currentActivity = game.get();
        return game;
    }

    public static String request(String key, String message) {
        return NativeManager.getInstance().request(key, message);
    }

    // A request to a void method, which answers "Void.TPYE" when it ran.
    public static void run(String key, String message) {
        assertEquals("Void.TPYE", request(key, message));
    }

    // The message of the next "Object.method" sent to Unity, once it is sent.
    public static String next(String objectMethod) {
        String[] found = new String[1];
        await(() -> {
            synchronized (UnityPlayer.sentMessages) {
                for (int i = read; i < UnityPlayer.sentMessages.size(); i++) {
                    String m = UnityPlayer.sentMessages.get(i);
                    if (m.startsWith(objectMethod + " ")) {
                        read = i + 1;
                        found[0] = m.substring(objectMethod.length() + 1);
                        return true;
                    }
                }
            }
            return false;
        });
        return found[0];
    }

    // Runs started services and the main looper until cond holds (loaders answer from worker threads).
    public static void await(BooleanSupplier cond) {
        Application app = RuntimeEnvironment.getApplication();
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!cond.getAsBoolean()) {
                assertTrue("condition not met in 20 s", System.currentTimeMillis() < end);
                for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
                    Robolectric.buildService(Class.forName(i.getComponent().getClassName()).asSubclass(Service.class), i).create().startCommand(0, 0);
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            }
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
