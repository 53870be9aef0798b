package com.lanmezo.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;
import com.lanmezo.nativemanager.NativeManager;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import standin.ChatServer;
import standin.PlatformServer;

/**
 * The Unity host of the README's start command: under Robolectric (the Android host here) it starts both server
 * stand-ins, creates the game activity, reads host calls one per line ("key.method message") from the file named
 * by the system property "calls", passes each to NativeManager as Unity does, lets the main looper, background
 * tasks, started services and activities run, and prints each return value (UnityPlayer prints each message sent).
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    private static final long QUIET_MS = 1500, LONGEST_MS = 20000;

    /** The game activity: Unity's player forwards these three to NativeManager. */
    public static class GameActivity extends Activity {
        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            NativeManager.getInstance().onActivityResult(requestCode, resultCode, data);
        }

        @Override
        protected void onPause() {
            super.onPause();
            NativeManager.getInstance().onPause();
        }

        @Override
        protected void onResume() {
            super.onResume();
            NativeManager.getInstance().onResume();
        }
    }

    @Test
    public void run() throws Exception {
        PlatformServer.start();
        ChatServer.start();
        // The Play store app answers its billing bind on a phone; here the billing stand-in does.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(
                "com.android.vending", InAppBillingService.class.getName()), new InAppBillingService().onBind(null));
        UnityPlayer.currentActivity = Robolectric.buildActivity(GameActivity.class).setup().get();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            int space = line.indexOf(' ');
            String key = space < 0 ? line : line.substring(0, space);
            String message = space < 0 ? "" : line.substring(space + 1);
            System.out.println("> " + line);
            System.out.println("returned " + NativeManager.getInstance().request(key, message));
            settle();
        }
    }

    /** Runs the host until nothing has reached Unity for a while. */
    private static void settle() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long start = System.currentTimeMillis(), lastChange = start;
        int seen = UnityPlayer.sentMessages.size();
        while (System.currentTimeMillis() - lastChange < QUIET_MS && System.currentTimeMillis() - start < LONGEST_MS) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                if (isOutside(started)) {
                    continue;
                }
                Class<? extends Service> type = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
                Robolectric.buildService(type, started).create().startCommand(0, 0);
            }
            while ((started = shadowOf(app).getNextStartedActivity()) != null) {
                if (isOutside(started)) {
                    continue;
                }
                Class<? extends Activity> type = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
                Robolectric.buildActivity(type, started).setup();
            }
            if (UnityPlayer.sentMessages.size() != seen) {
                seen = UnityPlayer.sentMessages.size();
                lastChange = System.currentTimeMillis();
            }
            Thread.sleep(10);
        }
    }

    /** A start that names no class of this app belongs to another app: it is printed, not run. */
    private static boolean isOutside(Intent started) {
        if (started.getComponent() != null) {
            return false;
        }
        System.out.println("started outside " + started.getAction() + (started.getData() == null ? "" : " " + started.getData()));
        return true;
    }
}
