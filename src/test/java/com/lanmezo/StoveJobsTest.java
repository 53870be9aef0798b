package com.lanmezo;

import static com.lanmezo.BridgeTestSupport.next;
import static com.lanmezo.BridgeTestSupport.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.fenvozo.messenger.MessengerTestSupport;
import com.fenvozo.stovesdk.ScreensTestSupport;
import com.fenvozo.stovesdk.activity.StoveActivity;
import com.fenvozo.stovesdk.fragment.PopupNoticeFragment;
import com.fenvozo.stovesdkcore.data.Stove;
import com.fenvozo.stovesdkcore.data.StoveShare;
import com.fenvozo.stovesdkcore.fragment.TStoreIabFragment;
import com.fenvozo.stovesdkcore.utils.S;
import com.skplanet.dodo.IapPlugin;
import com.tapjoy.Tapjoy;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.FromContainsFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import it.partytrack.sdk.Track;
import standin.Members;
import standin.PlatformServer;

// The stove jobs through NativeManager against the platform and chat stand-ins, in the order a game calls them.
@RunWith(RobolectricTestRunner.class)
public class StoveJobsTest {
    private ScreensTestSupport sdk;

    @Before
    public void setUp() throws Exception {
        // The SDK support is created before startGame and initialize, and each test reuses it
        // through sdk.app and sdk.screen().
        sdk = new ScreensTestSupport();
        BridgeTestSupport.startGame();
        run("stove.initialize", "");
        assertEquals(0, code("StoveAction.InitializeCallBack"));
    }

    @After
    public void tearDown() throws Exception {
        sdk.reset();
    }

    private static JSONObject answer(String objectMethod) throws Exception {
        return new JSONObject(next(objectMethod));
    }

    private static int code(String objectMethod) throws Exception {
        return answer(objectMethod).getInt("return_code");
    }

    // A member whose refresh token is stored on the device (signed in before), logged in through stove.login.
    private Members.Member login() throws Exception {
        Members.Member m = Members.create("Player");
        // The stored refresh token is what lets stove.login finish without a sign-in screen.
        StoveShare.setLoginRefreshToken(sdk.app, m.refreshToken);
        run("stove.login", "");
        assertEquals(Long.parseLong(m.memberNo), answer("StoveAction.LoginCallBack").getJSONObject("login_info").getLong("member_no"));
        return m;
    }

    private int windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(sdk.app.getSystemService(Context.WINDOW_SERVICE))).getViews().size();
    }

    @Test
    public void memberSession() throws Exception {
        run("stove.getAutologinStatus", "");
        // With no refresh token stored, autologin answers "false"; once the token is stored, the
        // same request answers "true".
        assertEquals("false", next("StoveAction.AutologinStatusCallBack"));
        Members.Member m = Members.create("Player");
        StoveShare.setLoginRefreshToken(sdk.app, m.refreshToken);
        run("stove.getAutologinStatus", "");
        assertEquals("true", next("StoveAction.AutologinStatusCallBack"));
        m = login();
        run("stove.getGameToken", "");
        String gameToken = answer("StoveAction.GetGameTokenCallBack").getString("game_access_token");
        assertEquals(m.gameAccessToken, gameToken);
        run("stove.getConfig", "");
        assertEquals("120", answer("StoveAction.getConfigCallBack").getJSONObject("config_info").getString("max_stage"));
        run("stove.setCharacter", m.memberNo);
        // The member number is reused as the character number, and the answer echoes it back as a
        // long.
        assertEquals(Long.parseLong(m.memberNo), answer("StoveAction.setCharacterCallBack").getLong("character_no"));
        run("stove.getPushInfo", "");
        assertTrue(answer("StoveAction.getPushInfoCallBack").getBoolean("is_active"));
        run("stove.setPushInfo", "false");
        assertEquals(0, code("StoveAction.setPushInfoCallBack"));
        assertFalse(m.pushActive);
        int shown = windows();
        run("stove.quickButton", "false");
        assertEquals(0, code("StoveAction.quickButtonCallBack"));
        // Turning the quick button off removes both overlay windows, the button and the panel, so
        // the count drops by 2; turning it on restores them.
        assertEquals(shown - 2, windows());
        run("stove.quickButton", "true");
        assertEquals(0, code("StoveAction.quickButtonCallBack"));
        assertEquals(shown, windows());

        // The messenger, started with the quick button, hands the message to the chat server.
        Members.Member peer = Members.create("Peer");
        // Collects only message packets on the peer's chat client whose sender starts with the
        // member's number followed by "@".
        PacketCollector chats = MessengerTestSupport.client(peer).createPacketCollector(
                new AndFilter(new PacketTypeFilter(Message.class), new FromContainsFilter(m.memberNo + "@")));
        run("stove.sendMessage", peer.memberNo);
        // The job sends a fixed body, and the peer must receive exactly that text.
        assertEquals("메세지 내용", ((Message) MessengerTestSupport.next(chats)).getBody());
        // Its login done (the game list answered, the presence sent): an answer after logout finds no account.
        String me = m.memberNo;
        BridgeTestSupport.await(() -> MessengerTestSupport.ready(me));

        run("stove.logout", "");
        assertEquals(0, code("StoveAction.LogoutCallBack"));
        assertEquals(0, m.accessExpiry);
    }

    @Test
    public void guestLoginThenUnregister() throws Exception {
        Members.Member guest = Members.create("Guest");
        StoveShare.setLoginRefreshToken(sdk.app, guest.refreshToken);
        run("stove.guestLogin", "");
        // A guest login with the stored token answers the guest's member number inside login_info.
        assertEquals(Long.parseLong(guest.memberNo), answer("StoveAction.GuestLoginCallBack").getJSONObject("login_info").getLong("member_no"));
        run("stove.unregister", "");
        assertEquals(0, code("StoveAction.UnregisterCallBack"));
        // Unregistering deletes the member from Members, so looking it up gives null.
        assertNull(Members.get(guest.memberNo));
    }

    @Test
    public void noticesPurchaseAndTracking() throws Exception {
        Members.Member m = login();
        run("stove.setCharacter", m.memberNo);
        assertEquals(0, code("StoveAction.setCharacterCallBack"));

        run("stove.launchUI", "8");
        StoveActivity notices = sdk.screen();
        ScreensTestSupport.fragment(notices, PopupNoticeFragment.class);
        for (int i = 0; i < PlatformServer.notices.size(); i++)
            notices.findViewById(S.getIdsId(notices, "activity_popupnotice_close")).performClick();
        JSONObject ui = answer("StoveAction.launchUICallBack");
        assertEquals(0, ui.getInt("return_code"));
        // The answer echoes the requested UI number, 8.
        assertEquals(8, ui.getInt("ui_num"));

        Stove.setMarketType("SKT_T_STORE");
        IapPlugin.paid = true;
        run("stove.itemBuy", "item001");
        ScreensTestSupport.fragment(sdk.screen(), TStoreIabFragment.class);
        String order = answer("StoveAction.BuyCallBack").getString("order_id");
        assertEquals("confirmed", PlatformServer.orders.get(order).get("state").getAsString());

        run("stove.setPartyTrackEvent", "");
        assertEquals("event|45128", Track.tracked.get(Track.tracked.size() - 1));
        run("stove.sendPayment", "Gem|1.99|USD|1");
        // Track records the payment parts in the given order. Tapjoy's purchase entry starts with
        // name, currency and then price: "Gem|USD|1.99".
        assertEquals("payment|Gem|1.99|USD|1", Track.tracked.get(Track.tracked.size() - 1));
        assertTrue(Tapjoy.tracked.get(Tapjoy.tracked.size() - 1).startsWith("purchase|Gem|USD|1.99"));
    }
}
