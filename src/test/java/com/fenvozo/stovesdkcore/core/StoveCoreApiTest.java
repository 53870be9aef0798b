/*
 * Each test drives one StoveCore api id through StoveCoreTestSupport, whose invoke returns a
 * request id while call and code wait for the matching JSON answer from the observer. Some calls
 * produce a com.palmple.action broadcast instead of an answer, so those are invoked without
 * waiting and checked with broadcast. Most member features need a set order: initialize (api 0),
 * then signIn (api 1), then play (api 7). Skipping a step turns the answer into an error code such
 * as 39006. Members and PlatformServer hold static data shared across tests, and reset clears the
 * SDK statics after each one.
 */
package com.fenvozo.stovesdkcore.core;

import static com.fenvozo.stovesdkcore.core.StoveCoreTestSupport.await;
import static com.fenvozo.stovesdkcore.core.StoveCoreTestSupport.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.fenvozo.messenger.MessengerTestSupport;
import com.fenvozo.messenger.xmpp.extension.HelpExtension;
import com.fenvozo.stovesdkcore.data.Stove;
import com.fenvozo.stovesdkcore.data.StoveShare;
import com.fenvozo.stovesdkcore.service.HeartbeatService;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Members;
import standin.PlatformServer;

// One test per StoveCore.invoke api id, driven as the game does, against the platform and chat stand-ins.
@RunWith(RobolectricTestRunner.class)
public class StoveCoreApiTest {
    /**
     * Application metadata key that initialize reads. The initialize test removes it to reach the
     * 39010 answer.
     */
    private static final String FACEBOOK_APP_ID = "com.facebook.sdk.ApplicationId";
    /**
     * Made fresh for each test, so the answers and broadcasts lists start empty.
     */
    private StoveCoreTestSupport game;

    @Before
    public void setUp() throws Exception {
        // The constructor already calls reset and registers the observer, so each test starts with
        // no session and no registered receiver.
        game = new StoveCoreTestSupport();
    }

    @After
    public void tearDown() throws Exception {
        // Clears the session, receiver flag, quick button, logger and messenger statics that this
        // test leaves behind.
        game.reset();
    }

    @Test
    public void initialize() throws Exception {
        // This is the mutable package info that Robolectric serves, so removing a key here changes
        // what the SDK sees on its next initialize.
        Bundle meta = shadowOf(game.app.getPackageManager()).getInternalMutablePackageInfo(game.app.getPackageName()).applicationInfo.metaData;
        String appId = meta.getString(FACEBOOK_APP_ID);
        meta.remove(FACEBOOK_APP_ID);
        // The key is put back straight after, so the later initialize attempts fail only for the
        // reason they set up.
        assertEquals(39010, game.code(0, null));
        meta.putString(FACEBOOK_APP_ID, appId);

        // A config under com.lanmezo/1.0 takes the place of the 0.0.0 default. An empty GAME_INFO
        // makes initialize answer 39999, and the finally block restores the default even if the
        // assert fails.
        PlatformServer.sdkConfigs.put("com.lanmezo/1.0", "{\"GAME_INFO\":{}}");
        try {
            assertEquals(39999, game.code(0, null));
        } finally {
            PlatformServer.sdkConfigs.remove("com.lanmezo/1.0");
        }
        // The receiver is registered only by a successful initialize, so neither failed attempt
        // has registered it.
        assertFalse(game.receiverRegistered());
        assertEquals(0, game.code(0, null));
        assertTrue(game.receiverRegistered());
        // A second initialize after a successful one is refused with 39007.
        assertEquals(39007, game.code(0, null));
    }

    @Test
    public void autoLogin() throws Exception {
        // With no stored refresh token, auto login broadcasts TERMS and gives no answer, so plain
        // invoke is used and broadcast waits for the intent.
        game.initialize();
        game.invoke(1, null);
        game.broadcast("com.palmple.action.TERMS");

        Members.Member banned = Members.create("Banned");
        // A ban that never ends makes auto login broadcast BAN, with a message containing
        // "banned", instead of answering.
        banned.bannedUntil = Long.MAX_VALUE;
        StoveShare.setLoginRefreshToken(game.app, banned.refreshToken);
        game.invoke(1, null);
        assertTrue(game.broadcast("com.palmple.action.BAN").getStringExtra("palmple_message").contains("banned"));

        // A refresh token the server does not know answers 11235 and leaves the auto login status
        // off.
        StoveShare.setLoginRefreshToken(game.app, "revoked");
        assertEquals(11235, game.code(1, null));
        assertFalse(game.core.getAutoLoginStatus(game.app));

        Members.Member m = Members.create("Alice");
        StoveShare.setLoginRefreshToken(game.app, m.refreshToken);
        JSONObject login = game.call(1, null);
        assertEquals(0, login.getInt("return_code"));
        assertEquals(Long.parseLong(m.memberNo), login.getJSONObject("login_info").getLong("member_no"));
        assertEquals("Alice", login.getJSONObject("login_info").getString("nickname"));
        // Auto login while already signed in answers 39008.
        assertEquals(39008, game.code(1, null));
    }

    @Test
    public void guestLogin() throws Exception {
        game.initialize();
        // Guest login with no token broadcasts TERMS_GUEST. With a stored token it answers like
        // auto login, carrying api_id 1 rather than 16.
        game.invoke(16, null);
        game.broadcast("com.palmple.action.TERMS_GUEST");
        Members.Member guest = Members.create("Guest");
        StoveShare.setLoginRefreshToken(game.app, guest.refreshToken);
        JSONObject login = game.call(16, null);
        assertEquals(1, login.getInt("api_id"));
        assertEquals(Long.parseLong(guest.memberNo), login.getJSONObject("login_info").getLong("member_no"));
    }

    @Test
    public void logout() throws Exception {
        game.initialize();
        // Logout before any sign-in answers 39006.
        assertEquals(39006, game.code(2, null));
        Members.Member m = game.signIn();
        JSONObject out = game.call(2, null);
        assertEquals(2, out.getInt("api_id"));
        assertEquals(0, out.getInt("return_code"));
        // After logout the session's member number is -1, auto login is off, and the server has
        // expired the member's access token (expiry 0).
        assertEquals(-1, Stove.getMemberNo());
        assertFalse(game.core.getAutoLoginStatus(game.app));
        assertEquals(0, m.accessExpiry);
    }

    @Test
    public void unregister() throws Exception {
        game.initialize();
        Members.Member m = game.signIn();
        // Unregister deletes the member on the server, and a repeat call answers 39006 because the
        // session is gone.
        assertEquals(0, game.code(3, null));
        assertNull(Members.get(m.memberNo));
        assertEquals(39006, game.code(3, null));
    }

    @Test
    public void configInfo() throws Exception {
        // Before initialize, config info answers 39005.
        assertEquals(39005, game.code(6, null));
        // The four-argument invoke takes the request id from the caller. The answer echoes it
        // unchanged, quotes included.
        game.core.invoke(game.app, 6, null, "id \"6\"");
        assertEquals("id \"6\"", new JSONObject(game.answers.get(game.answers.size() - 1)).getString("request_id"));
        game.initialize();
        // max_stage "120" comes from the default com.lanmezo/0.0.0 setting.
        assertEquals("120", game.call(6, null).getJSONObject("config_info").getString("max_stage"));
    }

    @Test
    public void setCharacter() throws Exception {
        game.initialize();
        Members.Member m = game.signIn();
        // No params, a negative character_no, and a wrong key each answer 39002.
        assertEquals(39002, game.code(7, null));
        assertEquals(39002, game.code(7, json("character_no", -3)));
        assertEquals(39002, game.code(7, json("character", 3)));
        // The character is numbered after the member, so the answer carries the member number and
        // the name "Player#" plus that number. Setting it logs the session in, adds two windows,
        // and starts HeartbeatService.
        JSONObject set = game.call(7, StoveCoreTestSupport.character(m));
        assertEquals(0, set.getInt("return_code"));
        assertEquals(Long.parseLong(m.memberNo), set.getLong("character_no"));
        assertEquals("Player#" + m.memberNo, set.getString("character_name"));
        assertTrue(Stove.isLogin());
        assertEquals(2, game.windows().size());
        assertEquals(HeartbeatService.class.getName(), shadowOf(game.app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void pushGetAndSet() throws Exception {
        game.initialize();
        Members.Member m = game.signIn();
        // Reading push before a character is set answers 39006. After play the member's push
        // starts active.
        assertEquals(39006, game.code(8, null));
        game.play(m);
        assertTrue(game.call(8, null).getBoolean("is_active"));
        // Empty or null params answer 39002. A JSONObject without is_active gets the message
        // "is_active not exist." and changes nothing.
        assertEquals(39002, game.code(9, new JSONObject()));
        assertEquals(39002, game.code(9, null));
        assertEquals("is_active not exist.", game.call(9, json("active", false)).getString("return_message"));
        // Setting is_active false changes the member's flag on the server, and the next get reads
        // it back.
        assertEquals(0, game.code(9, json("is_active", false)));
        assertFalse(m.pushActive);
        assertFalse(game.call(8, null).getBoolean("is_active"));
    }

    @Test
    public void launchUIWithoutParams() throws Exception {
        // Before initialize, launch UI answers 32002. After play, null params answer 39002.
        assertEquals(32002, game.code(4, null));
        game.initialize();
        game.play(game.signIn());
        assertEquals(39002, game.code(4, null));
    }

    @Test
    public void permissionsAreRequestedOnFirstLaunch() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // On a new activity the first check returns false and requests four permissions at once.
        assertFalse(game.core.checkPermission(activity, 1));
        assertEquals(4, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);
        // Asked before and still denied without a rationale: denied for good, so only the dialog shows.
        assertTrue(game.core.checkPermission(activity, 2));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void gameAccessToken() throws Exception {
        game.initialize();
        assertEquals(39006, game.code(10, null));
        Members.Member m = game.signIn();
        String token = game.call(10, null).getString("game_access_token");
        // The token is the one the server issued to the member.
        assertEquals(m.gameAccessToken, token);
    }

    @Test
    public void anExpiredAccessTokenIsRefreshedBeforeTheCall() throws Exception {
        game.initialize();
        Members.Member m = game.signIn();
        String old = m.accessToken;
        // Expiring both the server's record and the stored expire time makes api 10 refresh first.
        // The call still answers 0, and the stored token matches the new server token.
        m.accessExpiry = 0;
        Stove.setExpire_time(game.app, 0);
        assertEquals(0, game.code(10, null));
        assertFalse(old.equals(m.accessToken));
        assertEquals(m.accessToken, Stove.getAccessToken(game.app));
    }

    @Test
    public void quickMenuShowAndHide() throws Exception {
        game.initialize();
        Members.Member m = game.signIn();
        // Show (11) and hide (12) each answer 39006 until a character is set. Play shows the two
        // quick menu windows.
        assertEquals(39006, game.code(11, null));
        assertEquals(39006, game.code(12, null));
        game.play(m);
        assertEquals(2, game.windows().size());
        // Hide removes both windows and clears the stored show flag, and show brings both back.
        assertEquals(0, game.code(12, null));
        assertTrue(game.windows().isEmpty());
        assertFalse(StoveShare.getQuickMenuShowFlag(game.app));
        assertEquals(0, game.code(11, null));
        assertEquals(2, game.windows().size());
    }

    @Test
    public void messageHandedToTheMessenger() throws Exception {
        Members.Member me = Members.create("Alice"), bob = Members.create("Bob");
        // Bob's collector picks up only packets that carry the help extension, so next returns the
        // help sent for this call.
        PacketCollector helps = MessengerTestSupport.client(bob).createPacketCollector(new PacketExtensionFilter("help", "smilegate.manager.help"));
        MessengerTestSupport.login(me);
        // Only the messenger login is needed here. Api 13 is used without initialize or sign-in.
        game.invoke(13, json("type", "action", "receiver_member_no", Long.parseLong(bob.memberNo), "title", "Need a hand",
                "description", "Raid at nine", "key", "tx-1", "sender_nickname_no", 1, "receiver_nickname_no", 2, "time_limit", 60));
        HelpExtension help = (HelpExtension) MessengerTestSupport.next(helps).getExtension("help", "smilegate.manager.help");
        assertEquals("Need a hand", help.getHelpMessage().getTitle());
    }

    @Test
    public void analysisAndItsLogSent() throws Exception {
        // Analysis answers -1 before initialize, and again after play when funnel_code is missing.
        assertEquals(-1, game.code(14, json("funnel_code", "990101")));
        game.initialize();
        game.play(game.signIn()); // the messenger, started with the quick menu, points the log at the stand-in
        assertEquals(-1, game.code(14, new JSONObject()));
        // The funnel record is sent, then 9994 and 9995 are invoked, and -14 answers with the
        // tranID the log records carry.
        game.invoke(14, json("funnel_code", "990101", "return_code", "003"));
        game.invoke(9994, null);
        game.invoke(9995, null);
        JSONObject sent = game.call(-14, null);
        assertEquals(-14, sent.getInt("api_id"));
        String tran = "\"tran_id\":\"" + sent.getString("tranID") + "\"";
        // Logs reach PlatformServer asynchronously, so the test polls until all three records
        // sharing the tran id are there, failing after about 20 s.
        await(() -> logged(tran, "\"funnel_code\":\"990101\",\"result_code\":\"003\"")
                && logged(tran, "\"funnel_code\":\"060000\",\"result_code\":\"016\"")
                && logged(tran, "\"funnel_code\":\"060000\",\"result_code\":\"015\""));
    }

    /**
     * Holds the logs list's monitor while iterating. It matches only when a single log line
     * contains both the tran id and the record.
     */
    private static boolean logged(String tran, String record) {
        synchronized (PlatformServer.logs) {
            for (String log : PlatformServer.logs) if (log.contains(tran) && log.contains(record)) return true;
        }
        return false;
    }

    @Test
    public void marketGameList() throws Exception {
        game.initialize();
        // Before sign-in the market list answers 39006. After, it holds only the
        // GAME002_GOOGLE_PLAY entry and no T_STORE entry.
        assertEquals(39006, game.code(15, null));
        game.signIn();
        JSONObject list = game.call(15, null);
        assertEquals(15, list.getInt("api_id"));
        assertTrue(list.toString(), list.getJSONArray("game_list").toString().contains("GAME002_GOOGLE_PLAY"));
        assertFalse(list.toString().contains("T_STORE"));
    }

    @Test
    public void lifecyclePauseResumeDestroy() throws Exception {
        game.initialize();
        game.play(game.signIn());
        while (shadowOf(game.app).getNextStartedService() != null) ;
        // 9991 unregisters the receiver, removes the windows and sends the heartbeat a stop. 9992
        // undoes all three.
        game.invoke(9991, null);
        assertFalse(game.receiverRegistered());
        assertTrue(game.windows().isEmpty());
        assertFalse(heartbeatRunning());
        game.invoke(9992, null);
        assertTrue(game.receiverRegistered());
        assertEquals(2, game.windows().size());
        assertTrue(heartbeatRunning());
        // 9993 also unregisters and removes the windows, and additionally leaves Stove
        // uninitialized.
        game.invoke(9993, null);
        assertFalse(game.receiverRegistered());
        assertTrue(game.windows().isEmpty());
        assertFalse(Stove.isInitialize());
    }

    /**
     * Pops the next started service and requires it to be HeartbeatService. EXTRA:service_running
     * defaults to true, so a start without the extra counts as running.
     */
    private boolean heartbeatRunning() {
        Intent start = shadowOf(game.app).getNextStartedService();
        assertEquals(HeartbeatService.class.getName(), start.getComponent().getClassName());
        return start.getBooleanExtra("EXTRA:service_running", true);
    }
}
