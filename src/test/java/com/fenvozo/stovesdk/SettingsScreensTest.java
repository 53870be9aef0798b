package com.fenvozo.stovesdk;

import static com.fenvozo.stovesdk.ScreensTestSupport.await;
import static com.fenvozo.stovesdk.ScreensTestSupport.fragment;
import static com.fenvozo.stovesdk.ScreensTestSupport.text;
import static com.fenvozo.stovesdk.ScreensTestSupport.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.fenvozo.messenger.MessengerTestSupport;
import com.fenvozo.messenger.database.ProviderManager;
import com.fenvozo.messenger.manager.RosterManager;
import com.fenvozo.messenger.sdk.MessengerSDK;
import com.fenvozo.stovesdk.activity.StoveActivity;
import com.fenvozo.stovesdk.fragment.AccountFragment;
import com.fenvozo.stovesdk.fragment.GameListFragment;
import com.fenvozo.stovesdk.fragment.RegisterFragment;
import com.fenvozo.stovesdk.fragment.SettingBlockFragment;
import com.fenvozo.stovesdk.fragment.SettingFragment;
import com.fenvozo.stovesdk.fragment.TermsDetailFragment;
import com.fenvozo.stovesdk.fragment.TermsInSettingFragment;
import com.fenvozo.stovesdkcore.data.Stove;
import com.fenvozo.stovesdkcore.data.StoveShare;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

import standin.Members;
import standin.PlatformServer;

// The settings screens, opened from the SETTING broadcast as the quick menu sends it.
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    /**
     * Rebuilt for every test, so the answers list starts empty each time.
     */
    private ScreensTestSupport game;

    @Before
    public void setUp() throws Exception {
        game = new ScreensTestSupport();
        // Must come before any show, because initialize registers the receiver that the screen
        // broadcast reaches; it asserts api 0 answers return code 0.
        game.initialize();
    }

    @After
    public void tearDown() throws Exception {
        game.reset();
    }

    /**
     * Sends SETTING with request id "Setting" and an empty message, builds the StoveActivity it
     * starts, and waits for SettingFragment so callers can tap at once.
     */
    private StoveActivity settings() {
        StoveActivity a = game.show("SETTING", "Setting", "");
        fragment(a, SettingFragment.class);
        return a;
    }

    // Taps the button, or the row holding the text, a second after the tap before (taps closer
    // together count as one).
    private static void tap(StoveActivity a, String name) {
        // Waits until the text is shown before the clock moves on; if that TextView is not
        // clickable itself, its parent row takes the click.
        View t = text(a, name);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        (t.isClickable() ? t : (View) t.getParent()).performClick();
    }

    /**
     * Resolves the hint by resource name and fills the EditText whose hint has that text; an
     * unknown name gives id 0, and getString then throws Resources.NotFoundException.
     */
    private static void type(StoveActivity a, String hint, String text) {
        String h = a.getString(a.getResources().getIdentifier(hint, "string", a.getPackageName()));
        ((EditText) view(a, v -> v instanceof EditText && h.contentEquals(((EditText) v).getHint()))).setText(text);
    }

    /**
     * Acts on the most recent alert dialog, so it must follow the tap that opened that dialog.
     */
    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void logoutThenDropOut() throws Exception {
        // Signed in here so that logout has a session to end.
        game.member("lou@example.com", "secret", true);
        StoveActivity a = settings();
        tap(a, "setting_ui_button_logout");
        confirm();
        // Waits for the answer with request id "logout"; it must be api 2 with code 0, and the
        // screen must close.
        JSONObject logout = game.answer("logout");
        assertEquals(2, logout.getInt("api_id"));
        assertEquals(0, logout.getInt("return_code"));
        assertTrue(a.isFinishing());

        // Another member signs in after the logout so the dropout runs on a signed-in account.
        Members.Member m = game.member("drew@example.com", "secret", true);
        a = settings();
        tap(a, "setting_ui_button_dropout");
        confirm();
        JSONObject unregister = game.answer("unregister");
        assertEquals(3, unregister.getInt("api_id"));
        assertEquals(0, unregister.getInt("return_code"));
        assertNull(Members.get(m.memberNo));
    }

    @Test
    public void guestSignsUpByEmail() throws Exception {
        // Unlike member(), this sets no account type, id or password, so the account signs in as a
        // guest; the test later checks that its type becomes 1.
        Members.Member m = Members.create("Guest");
        StoveShare.setLoginRefreshToken(game.app, m.refreshToken);
        assertEquals(0, game.answer(game.invoke(1, null)).getInt("return_code"));
        StoveActivity a = settings();
        tap(a, "setting_ui_button_switchregular");
        // When the register screen is opened from settings, it does not show the other-game view.
        assertFalse(fragment(a, RegisterFragment.class).isShownOtherGameView());
        type(a, "settingswitchregular_ui_input_email", "gus@example.com");
        type(a, "settingswitchregular_ui_input_password", "pass1234");
        type(a, "settingswitchregular_ui_input_passwordretype", "pass1234");
        tap(a, "settingswitchregular_ui_button_confirm");

        // The register answer is found by its register_info field rather than by a request id.
        await(() -> game.answers.stream().anyMatch(s -> s.contains("register_info")));
        JSONObject register = new JSONObject(game.answers.stream().filter(s -> s.contains("register_info")).findFirst().get());
        assertEquals(0, register.getInt("return_code"));
        assertEquals("gus@example.com", register.getJSONObject("register_info").getString("member_id"));
        assertEquals(1, m.accountType);
        assertEquals(1, Stove.getAccountType());
        assertTrue(a.isFinishing());
    }

    @Test
    public void accountChangesThePassword() throws Exception {
        Members.Member m = game.member("ann@example.com", "secret", true);
        StoveActivity a = settings();
        // A session error that outlasts the token refresh ends in the server's message.
        PlatformServer.Handler email = PlatformServer.routes.put("/member/v2/certified_email", r -> PlatformServer.answer(90001, "Access token expired"));
        // The finally block restores the saved handler even if the toast never shows, so the
        // second tap reaches the normal route.
        try {
            tap(a, "setting_ui_button_account");
            await(() -> "Access token expired".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            PlatformServer.routes.put("/member/v2/certified_email", email);
        }
        // With the route restored, the same tap opens AccountFragment, which shows the certified
        // label and the member's email.
        tap(a, "setting_ui_button_account");
        fragment(a, AccountFragment.class);
        text(a, "accountsetting_ui_label_auth");
        text(a, "ann@example.com");

        // The password fields here reuse the hints of the switch-to-regular screen.
        type(a, "settingswitchregular_ui_input_password", "newpass1");
        type(a, "settingswitchregular_ui_input_passwordretype", "newpass2");
        tap(a, "accountpassword_ui_button_confirm");
        // A retype that differs from the password stops at an alert whose message is the mismatch
        // string.
        assertEquals(a.getString(a.getResources().getIdentifier("accountpassword_alert_error_passwordmismatch", "string", a.getPackageName())),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        confirm();

        // Only the retype is corrected; the first field still holds newpass1.
        type(a, "settingswitchregular_ui_input_passwordretype", "newpass1");
        tap(a, "accountpassword_ui_button_confirm");
        fragment(a, SettingFragment.class);
        assertEquals("newpass1", m.password);
    }

    @Test
    public void gameListShowsTheGamesPlayed() throws Exception {
        Members.Member m = game.member("gail@example.com", "secret", true);
        MessengerTestSupport.login(m);
        // Shown again after the system recreates the activity.
        StoveActivity a = Robolectric.buildActivity(StoveActivity.class, new Intent("com.palmple.action.SETTING").setClass(game.app, StoveActivity.class)).setup().recreate().get();
        // The activity is built straight from a SETTING intent without the broadcast, so this
        // checks that the fragment survives recreation.
        fragment(a, SettingFragment.class);
        tap(a, "setting_ui_button_game");
        fragment(a, GameListFragment.class);
        text(a, "settinggame_ui_label_subtitle");
        text(a, "Lanmezo");
    }

    @Test
    public void blockListUnblocks() throws Exception {
        Members.Member m = game.member("bea@example.com", "secret", true);
        Members.Member other = Members.create("Otto");
        MessengerTestSupport.client(other, null, true);
        MessengerTestSupport.login(m);
        // Blocks the other member through the messenger; the roster row's subscription turns to
        // "none" once the block lands.
        RosterManager.getInstance().blockFriend(game.app, new ArrayList<>(Collections.singletonList(other.memberNo)), null, false, null);
        Uri roster = ProviderManager.getInstance(game.app).getChatRosterUri();
        MessengerTestSupport.await(() -> "none".equals(MessengerTestSupport.value(roster, "subscription", "member_no=?", other.memberNo)));

        StoveActivity a = settings();
        tap(a, "setting_ui_button_blockmessage");
        fragment(a, SettingBlockFragment.class);
        // Unselect removes the block, which clears the row's subscription to null, and the list
        // then shows its no-match label.
        tap(a, "settingblockmessage_ui_button_unselect");
        MessengerTestSupport.await(() -> MessengerTestSupport.value(roster, "subscription", "member_no=?", other.memberNo) == null);
        text(a, "settingblockmessage_ui_label_progress_nomatch");
    }

    @Test
    public void widgetAndTerms() throws Exception {
        Members.Member m = game.member("tess@example.com", "secret", true);
        StoveActivity a = settings();
        // The starting state is read first so the check holds whichever way the widget starts.
        boolean widget = MessengerSDK.getInstance().isWidgetEnabled();
        // The first ToggleButton found on the settings screen is the widget switch.
        view(a, v -> v instanceof ToggleButton).performClick();
        assertEquals(!widget, MessengerSDK.getInstance().isWidgetEnabled());

        tap(a, "setting_ui_button_accessterms");
        fragment(a, TermsInSettingFragment.class);
        ToggleButton push = (ToggleButton) view(a, v -> v instanceof ToggleButton && v.isEnabled() && ((ToggleButton) v).isChecked());
        push.performClick();
        await(() -> !m.pushActive);

        // The service row opens TermsDetailFragment, whose WebView must last have loaded the
        // use-terms page for GAME001.
        tap(a, "settinagree_ui_button_service");
        fragment(a, TermsDetailFragment.class);
        WebView page = (WebView) view(a, v -> v instanceof WebView);
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/terms/use/GAME001"));
    }
}
