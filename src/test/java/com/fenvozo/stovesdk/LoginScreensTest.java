/*
 * Exercises the login flow end to end. Each test has the game helper invoke a screen by number,
 * drives the StoveActivity fragments by clicking views and typing into fields found by hint, then
 * reads the JSON the game receives through answer. Server state such as members, notices,
 * versions, ban data and policy flags is arranged before invoke, because the screens read it as
 * they open. After each test the default locale is set back to US, since one test changes it, and
 * the helper is reset.
 */
package com.fenvozo.stovesdk;

import static com.fenvozo.stovesdk.ScreensTestSupport.click;
import static com.fenvozo.stovesdk.ScreensTestSupport.fragment;
import static com.fenvozo.stovesdk.ScreensTestSupport.text;
import static com.fenvozo.stovesdk.ScreensTestSupport.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.fenvozo.stovesdk.activity.StoveActivity;
import com.fenvozo.stovesdk.fragment.BanFragment;
import com.fenvozo.stovesdk.fragment.EasyLoginFragment;
import com.fenvozo.stovesdk.fragment.NoticeFragment;
import com.fenvozo.stovesdk.fragment.StartFragment;
import com.fenvozo.stovesdk.fragment.TermsDetailFragment;
import com.fenvozo.stovesdk.fragment.UpdateFragment;
import com.fenvozo.stovesdk.fragment.UserAgreeFragment;
import com.fenvozo.stovesdkcore.data.Stove;
import com.fenvozo.stovesdkcore.data.StoveFile;
import com.fenvozo.stovesdkcore.data.StoveShare;
import com.fenvozo.stovesdkcore.utils.S;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import standin.Members;
import standin.PlatformServer;

// The login screens, from the invoke that opens them to the LoginModel the game gets.
@RunWith(RobolectricTestRunner.class)
public class LoginScreensTest {
    /**
     * A fresh helper for each test, built in setUp and reset in tearDown.
     */
    private ScreensTestSupport game;

    @Before
    public void setUp() throws Exception {
        game = new ScreensTestSupport();
    }

    @After
    public void tearDown() throws Exception {
        // Undoes the locale change made by smsAgreeAsksForThePhonePermission, so every test starts
        // from US.
        Locale.setDefault(Locale.US);
        game.reset();
    }

    // Ticks "agree to all" (the first toggle) and presses the agree button.
    private static void agree(StoveActivity a) {
        view(a, v -> v instanceof ToggleButton).performClick();
        click(a, "useragree_ui_button_agree");
    }

    private static void type(StoveActivity a, String hint, String text) {
        // Resolves the string resource named by hint, then finds the EditText whose hint equals
        // it; contentEquals compares the String with the CharSequence hint.
        String h = a.getString(a.getResources().getIdentifier(hint, "string", a.getPackageName()));
        ((EditText) view(a, v -> v instanceof EditText && h.contentEquals(((EditText) v).getHint()))).setText(text);
    }

    @Test
    public void termsThenSignUp() throws Exception {
        game.initialize();
        // Keeps the request id so the answer to this invoke can be picked out later.
        String id = game.invoke(1, null);
        StoveActivity a = game.screen();
        fragment(a, UserAgreeFragment.class);
        click(a, "useragree_ui_label_serviceuseragree");
        fragment(a, TermsDetailFragment.class);
        WebView page = (WebView) view(a, v -> v instanceof WebView);
        // The detail page loads the use-terms URL ending in GAME001.
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/terms/use/GAME001"));
        // Back returns to the agreement screen, where agreeing must still work.
        a.onBackPressed();

        agree(a);
        fragment(a, StartFragment.class);
        type(a, "login_ui_input_email", "new@example.com");
        type(a, "login_ui_input_password", "pw1234");
        click(a, "main_ui_button_register");
        // return_code is 0, as in every success case here. The new account's member_id is the
        // typed email, and the activity finishes once it has answered.
        JSONObject login = game.answer(id);
        assertEquals(0, login.getInt("return_code"));
        assertEquals("new@example.com", login.getJSONObject("login_info").getString("member_id"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void termsThenRecentAccount() throws Exception {
        game.initialize();
        Members.Member m = game.member("alice@example.com", "secret", true);
        // The invoke numbered 2 must answer 0 before the login screen is opened again for the
        // account just created.
        assertEquals(0, game.answer(game.invoke(2, null)).getInt("return_code"));

        String id = game.invoke(1, null);
        StoveActivity a = game.screen();
        agree(a);
        fragment(a, EasyLoginFragment.class);
        click(a, "alice@example.com");
        type(a, "login_ui_input_password", "secret");
        click(a, "main_ui_button_login");
        assertEquals(Long.parseLong(m.memberNo), game.answer(id).getJSONObject("login_info").getLong("member_no"));
    }

    @Test
    public void termsGuestJoinsAGuest() throws Exception {
        game.initialize();
        // In the guest flow, agreeing is the only step. The answer carries account_type 0, and
        // guest info is saved to file.
        String id = game.invoke(16, null);
        StoveActivity a = game.screen();
        agree(a);
        JSONObject login = game.answer(id);
        assertEquals(0, login.getJSONObject("login_info").getInt("account_type"));
        assertTrue(StoveFile.existGuestInfo());
    }

    @Test
    public void smsAgreeAsksForThePhonePermission() throws Exception {
        // The server's SMS policy flag and the locale are both set before initialize, so the
        // screens see them when they open.
        PlatformServer.smsAdPolicyYn = "Y";
        Locale.setDefault(Locale.KOREA); // the policy applies in a Korean locale only
        game.initialize();
        Members.Member m = game.member("bob@example.com", "pw", false);
        // A stored refresh token lets the login finish after the terms without typing any
        // credentials.
        StoveShare.setLoginRefreshToken(game.app, m.refreshToken);
        String id = game.invoke(1, null);
        StoveActivity a = game.screen();
        agree(a);
        // Agree-all ticks the SMS term too, so its dated consent notice shows.
        text(a, a.getString(S.getStringId(a, "useragree_alert_notice_smsagree"), new SimpleDateFormat("yyyy년 MM월 dd일").format(new Date())));
        // Agreeing requests READ_PHONE_STATE before any answer is sent.
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);

        // A denial keeps the screen open and sends no answer for this request id.
        a.onRequestPermissionsResult(0, new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(a.isFinishing());
        assertTrue(game.answers.stream().noneMatch(s -> s.contains(id)));

        // The grant is made in the shadow app as well as reported, so a later permission check
        // also passes. The login then completes with SMS consent "Y" and the SMS auto-login flag
        // stored.
        shadowOf(game.app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        a.onRequestPermissionsResult(0, new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Long.parseLong(m.memberNo), game.answer(id).getJSONObject("login_info").getLong("member_no"));
        assertEquals("Y", Stove.getSmsYn());
        assertTrue(StoveShare.getSmsAutoLoginFlag(game.app));
    }

    @Test
    public void noticeLetsTheLoginGoOn() throws Exception {
        game.initialize();
        Members.Member m = game.member("carol@example.com", "pw", false);
        StoveShare.setLoginRefreshToken(game.app, m.refreshToken);
        // A server login notice shows NoticeFragment before the stored-token login answers;
        // confirming lets it go on to success.
        PlatformServer.loginNotice = "Maintenance tonight";
        String id = game.invoke(1, null);
        StoveActivity a = game.screen();
        fragment(a, NoticeFragment.class);
        text(a, "Maintenance tonight");
        click(a, "register_ui_button_confirm");
        JSONObject login = game.answer(id);
        assertEquals(0, login.getInt("return_code"));
        assertEquals(Long.parseLong(m.memberNo), login.getJSONObject("login_info").getLong("member_no"));
    }

    @Test
    public void banEndsTheLogin() throws Exception {
        game.initialize();
        Members.Member m = game.member("dave@example.com", "pw", false);
        // Long.MAX_VALUE keeps the ban in force whatever the clock reads.
        m.bannedUntil = Long.MAX_VALUE;
        m.banReason = "Cheating";
        StoveShare.setLoginRefreshToken(game.app, m.refreshToken);
        String id = game.invoke(1, null);
        StoveActivity a = game.screen();
        fragment(a, BanFragment.class);
        text(a, "Cheating");
        click(a, "common_ui_button_punishconfirm");
        // The ban answers with return code 39004 instead of 0, and the screen closes.
        assertEquals(39004, game.answer(id).getInt("return_code"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void updateOptionalThenForced() throws Exception {
        game.initialize();
        Members.Member m = game.member("erin@example.com", "pw", false);
        StoveShare.setLoginRefreshToken(game.app, m.refreshToken);
        // A newer server version opens the update screen first, where cancel is offered while the
        // update is optional.
        PlatformServer.latestVersion = "2.0";
        String id = game.invoke(1, null);
        StoveActivity a = game.screen();
        fragment(a, UpdateFragment.class);
        text(a, "2.0");
        click(a, "common_ui_button_cancel");
        assertEquals(0, game.answer(id).getInt("return_code"));
        // Cancelling still answers 0 and is remembered in Stove's update-cancel state.
        assertTrue(Stove.getUpdateCancelState());

        // Another invoke numbered 2 is answered first, and the refresh token is stored again so
        // the next login can use it.
        assertEquals(0, game.answer(game.invoke(2, null)).getInt("return_code"));
        StoveShare.setLoginRefreshToken(game.app, m.refreshToken);
        PlatformServer.forceUpdate = true;
        id = game.invoke(1, null);
        StoveActivity b = game.screen();
        fragment(b, UpdateFragment.class);
        // With the update forced, the cancel button is GONE.
        assertEquals(View.GONE, view(b, v -> v.getId() == b.getResources().getIdentifier("bt_update_cancel", "id", b.getPackageName())).getVisibility());
        click(b, "common_ui_button_update");
        // Update starts an activity whose data is the server's market URL, and the login answers
        // 39009.
        Intent market = shadowOf(b).getNextStartedActivity();
        assertEquals(PlatformServer.marketUrl, market.getDataString());
        assertEquals(39009, game.answer(id).getInt("return_code"));
    }
}
