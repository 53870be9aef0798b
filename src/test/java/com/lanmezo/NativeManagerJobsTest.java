/*
 * Each test gets a fresh NativeManager and GameActivity from startGame, then calls request or run
 * and reads the Unity answers with next. Some tests use the field helper to reach private state:
 * one clears VungleAction's static vunglePub, and others replace an entry in NativeManager's
 * actionMap with a subclass. After the replacement, requests and lifecycle calls for that key
 * reach the test's subclass. Failures come back as request answers holding a stack trace rather
 * than as thrown exceptions.
 */
package com.lanmezo;

import static com.lanmezo.BridgeTestSupport.next;
import static com.lanmezo.BridgeTestSupport.request;
import static com.lanmezo.BridgeTestSupport.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.games.Games;
import com.lanmezo.action.TapjoyAction;
import com.lanmezo.action.VungleAction;
import com.lanmezo.example.UnityHostExample.GameActivity;
import com.lanmezo.gamecenter.GameCenter;
import com.lanmezo.nativemanager.NativeManager;
import com.tapjoy.TJPlacement;
import com.tapjoy.Tapjoy;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

// The system, AdMob, Play Games, Vungle and Tapjoy jobs, the lifecycle forward and an unknown method,
// each through NativeManager.request as Unity calls it.
@RunWith(RobolectricTestRunner.class)
public class NativeManagerJobsTest {
    private ActivityController<GameActivity> game;

    @Before
    public void setUp() {
        game = BridgeTestSupport.startGame();
    }

    /**
     * getDeclaredField finds only fields declared on that exact class, and setAccessible opens
     * private ones for get and set.
     */
    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    @Test
    public void system() {
        // Puts a known ANDROID_ID into the settings provider so that getDeviceId has a value to
        // compare.
        Settings.Secure.putString(game.get().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        Locale locale = Locale.getDefault();
        // Locale.KOREA prints as "ko_KR", which getDeviceLanguage must return; the old default is
        // restored in finally so other tests keep their locale.
        Locale.setDefault(Locale.KOREA);
        try {
            assertEquals("02:00:00:00:00:00", request("system.getMacAddress", ""));
            assertEquals("1.0", request("system.getVersion", ""));
            assertEquals(Build.VERSION.RELEASE, request("system.getOsVersion", ""));
            assertEquals(Build.MODEL, request("system.getDeviceModel", ""));
            assertEquals("ko_KR", request("system.getDeviceLanguage", ""));
            assertEquals("a1b2c3", request("system.getDeviceId", ""));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void admobShowsAnInterstitial() {
        run("admob.show", "");
        // The AdMob show answers twice, in this order: startAdmob, then watchSuccess.
        assertEquals("true", next("ADMobAction.startAdmob"));
        assertEquals("true", next("ADMobAction.watchSuccess"));
    }

    @Test
    public void gameCenter() {
        // Before login no score reaches the unconnected client, so the best score below stays 1200.
        run("gamecenter.submitScore", "gold|1300");
        run("gamecenter.login", "");
        assertEquals("true", next("GameCenter.GooglLoginCallback"));
        run("gamecenter.submitScore", "gold|1200");
        assertEquals(1200L, (long) Games.Leaderboards.scores.get("YOUR_LEADERBOARD_ID_GOLD"));
        ShadowActivity activity = shadowOf(game.get());
        run("gamecenter.showLeaderBoard", "");
        ShadowActivity.IntentForResult board = activity.getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.games.VIEW_LEADERBOARDS", board.intent.getAction());
        // Leaderboards and achievements are started for a result with different request codes,
        // 3001 and 3002.
        assertEquals(3001, board.requestCode);
        run("gamecenter.ShowAchievement", "");
        ShadowActivity.IntentForResult achievements = activity.getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", achievements.intent.getAction());
        assertEquals(3002, achievements.requestCode);
        run("gamecenter.Achievement", "first_win");
        assertTrue(Games.Achievements.unlocked.contains("first_win"));
    }

    @Test
    public void vungleInitializesFirstThenPlays() throws Exception {
        // Clears the static publisher so that the first show sees it uninitialized. The second
        // show then plays, answering CompletView and then EndVideo.
        field(VungleAction.class, "vunglePub").set(null, null);
        run("vungle.show", "");
        assertEquals("Initialization Fail", next("VungleAction.NonInitialization"));
        run("vungle.show", "");
        assertEquals("true", next("VungleAction.CompletView"));
        assertEquals("true", next("VungleAction.EndVideo"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void tapjoyGetsTheParsedValues() throws Exception {
        run("tapjoy.setUser", "user7");
        run("tapjoy.setUserLevel", "12");
        run("tapjoy.setUserFriends", "3");
        // The level and friend strings reach Tapjoy as parsed ints.
        assertEquals("user7", Tapjoy.userId);
        assertEquals(12, Tapjoy.userLevel);
        assertEquals(3, Tapjoy.userFriendCount);
        run("tapjoy.trackEvent", "shop|buy|gem|bonus|count|3");
        // A six-part event is recorded as "event|" followed by the same six parts in order.
        assertEquals("event|shop|buy|gem|bonus|count|3", Tapjoy.tracked.get(Tapjoy.tracked.size() - 1));
        int tracked = Tapjoy.tracked.size();
        // A malformed event, with an empty last field, is answered with a stack trace through
        // NativeManager.request, and nothing more is tracked.
        String failed = request("tapjoy.trackEvent", "a|b|c|d|e|");
        assertTrue(failed, failed.contains("NativeManager.request("));
        assertEquals(tracked, Tapjoy.tracked.size());
        List<String> shown = new ArrayList<>();
        ((Map<String, Object>) field(NativeManager.class, "actionMap").get(NativeManager.getInstance())).put("tapjoy", new TapjoyAction() {
            @Override
            public void onContentShow(TJPlacement placement) {
                shown.add(placement.getName());
            }
        });
        run("tapjoy.placement", "");
        // Runs work posted to the main looper before checking which placements were shown.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("ID"), shown);
        // Nothing reached Unity in this test, since startGame cleared the message list and none of
        // these jobs answer.
        assertTrue(UnityPlayer.sentMessages.isEmpty());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void lifecycleReachesTheListeningAction() throws Exception {
        List<String> heard = new ArrayList<>();
        GameCenter listener = new GameCenter() {
            @Override
            public void onPause() {
                heard.add("pause");
            }

            @Override
            public void onResume() {
                heard.add("resume");
            }
        };
        ((Map<String, Object>) field(NativeManager.class, "actionMap").get(NativeManager.getInstance())).put("gamecenter", listener);
        // Pausing and resuming the activity must reach the action through the game activity's
        // lifecycle forward.
        game.pause().resume();
        assertEquals(Arrays.asList("pause", "resume"), heard);

        run("gamecenter.login", "");
        assertEquals("true", next("GameCenter.GooglLoginCallback"));
        // The sign-in resolution's result (RC_SIGN_IN) makes GameCenter log in again.
        Intent resolution = new Intent("com.google.android.gms.SIGN_IN");
        // receiveResult matches the pending request started with code 9001 and delivers RESULT_OK
        // to the activity's onActivityResult.
        game.get().startActivityForResult(resolution, 9001);
        shadowOf(game.get()).receiveResult(resolution, Activity.RESULT_OK, null);
        assertEquals("true", next("GameCenter.GooglLoginCallback"));
    }

    @Test
    public void unknownMethodIsAnsweredWithItsStackTrace() {
        String answer = request("system.noSuchMethod", "x");
        // The trace shows that the method is looked up by reflection with Class.getMethod, called
        // from NativeManager.request.
        assertTrue(answer, answer.contains("java.lang.Class.getMethod(") && answer.contains("NativeManager.request("));
    }
}
