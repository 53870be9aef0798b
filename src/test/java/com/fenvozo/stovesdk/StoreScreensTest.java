package com.fenvozo.stovesdk;

import static com.fenvozo.stovesdk.ScreensTestSupport.fragment;
import static com.fenvozo.stovesdkcore.core.StoveCoreTestSupport.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;

import com.android.vending.billing.InAppBillingService;
import com.fenvozo.stovesdk.activity.StoveActivity;
import com.fenvozo.stovesdk.fragment.GooglePlayIabFragment;
import com.fenvozo.stovesdk.fragment.NaverIabFragment;
import com.fenvozo.stovesdk.fragment.PopupNoticeFragment;
import com.fenvozo.stovesdk.fragment.RegisterFragment;
import com.fenvozo.stovesdkcore.core.StoveCoreTestSupport;
import com.fenvozo.stovesdkcore.data.Stove;
import com.fenvozo.stovesdkcore.data.StoveShare;
import com.fenvozo.stovesdkcore.fragment.TStoreIabFragment;
import com.fenvozo.stovesdkcore.utils.S;
import com.google.gson.JsonObject;
import com.skplanet.dodo.IapPlugin;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.Members;
import standin.PlatformServer;

// LAUNCHUI (a screen by ui_num, the popup notices 8 and 9) and PURCHASE on each market, from the game's invoke.
@RunWith(RobolectricTestRunner.class)
public class StoreScreensTest {
    /**
     * Copied when the test instance is built, before setUp replaces the shared list, so tearDown
     * can restore it.
     */
    private final List<String[]> notices = new ArrayList<>(PlatformServer.notices);
    private ScreensTestSupport game;
    private Members.Member member;

    @Before
    public void setUp() throws Exception {
        game = new ScreensTestSupport();
        game.initialize();
        member = game.member("store@example.com", "store1234", true);
        // The member's character data is sent with api 7, which must answer 0 before any test
        // runs.
        assertEquals(0, game.answer(game.invoke(7, StoveCoreTestSupport.character(member))).getInt("return_code"));
        PlatformServer.notices.clear();
        // With these two entries the notice screen is expected to show 302 first and then 301.
        PlatformServer.notices.addAll(Arrays.asList(new String[]{"301", "2", "Event"}, new String[]{"302", "1", "Maintenance"}));
    }

    @After
    public void tearDown() throws Exception {
        PlatformServer.notices.clear();
        PlatformServer.notices.addAll(notices);
        game.reset();
    }

    /**
     * Looks a view up by its id resource name; the result is null if the layout has no such view.
     */
    private static View view(StoveActivity a, String id) {
        return a.findViewById(S.getIdsId(a, id));
    }

    private static String page(StoveActivity a) {
        return shadowOf((WebView) view(a, "activity_popupnotice_webview")).getLastLoadedUrl();
    }

    @Test
    public void launchUiOpensTheScreenOfItsUiNum() throws Exception {
        // ui_num 18 opens RegisterFragment.
        game.invoke(4, json("ui_num", 18));
        fragment(game.screen(), RegisterFragment.class);

        // An unknown ui_num still starts a StoveActivity, which finishes itself and answers 39002.
        String id = game.invoke(4, json("ui_num", 77));
        assertTrue(game.screen().isFinishing());
        assertEquals(39002, game.answer(id).getInt("return_code"));
    }

    @Test
    public void popupNoticesShowInOrderAndOneIsHiddenForToday() throws Exception {
        String id = game.invoke(4, json("ui_num", 8));
        StoveActivity a = game.screen();
        fragment(a, PopupNoticeFragment.class);
        assertTrue(page(a).contains("/page/302?"));
        // Ticking the checkbox area before closing hides 302 for today; checkPopupNoticeList then
        // returns false for it, so the next launch starts at 301.
        view(a, "activity_popupnotice_checkbox_area").performClick();
        view(a, "activity_popupnotice_close").performClick();
        assertTrue(page(a).contains("/page/301?"));
        view(a, "activity_popupnotice_close").performClick();
        JSONObject answer = game.answer(id);
        assertEquals(0, answer.getInt("return_code"));
        assertEquals(8, answer.getInt("ui_num"));
        assertTrue(a.isFinishing());
        assertFalse(StoveShare.checkPopupNoticeList(game.app, 302));

        game.invoke(4, json("ui_num", 8));
        assertTrue(page(game.screen()).contains("/page/301?"));
    }

    @Test
    public void manualNoticeShowsItsPage() throws Exception {
        // ui_num 9 shows only the notice named in popupnotice_param and hides the checkbox area.
        String id = game.invoke(4, json("ui_num", 9, "popupnotice_param", "301"));
        StoveActivity a = game.screen();
        fragment(a, PopupNoticeFragment.class);
        assertTrue(page(a).contains("/page/301?"));
        assertEquals(View.GONE, view(a, "activity_popupnotice_checkbox_area").getVisibility());
        view(a, "activity_popupnotice_close").performClick();
        JSONObject answer = game.answer(id);
        assertEquals(0, answer.getInt("return_code"));
        assertEquals(9, answer.getInt("ui_num"));
        assertTrue(a.isFinishing());
    }

    // Buys item001 on the market the SDK is set to; the purchase screen answers and closes.
    private JSONObject buy(Class<? extends Fragment> screen) throws Exception {
        // buy: the answer can arrive before the activity finishes, so the finish is awaited
        // separately.
        String id = game.invoke(5, json("item_id", "item001"));
        StoveActivity a = game.screen();
        fragment(a, screen);
        JSONObject answer = game.answer(id);
        ScreensTestSupport.await(a::isFinishing);
        assertEquals(5, answer.getInt("api_id"));
        // No market returns an order id here, because every purchase ends unpaid.
        assertFalse(answer.has("order_id"));
        return answer;
    }

    private int openOrders() {
        int n = 0;
        for (JsonObject o : PlatformServer.orders.values())
            if (member.memberNo.equals(o.get("member_no").getAsString()) && "ordered".equals(o.get("state").getAsString())) n++;
        return n;
    }

    @Test
    public void purchaseOnEachMarketIsAnsweredUnpaid() throws Exception {
        shadowOf(game.app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending",
                InAppBillingService.class.getName()), new InAppBillingService().onBind(null));
        assertEquals("GOOGLE_PLAY", Stove.getMarketType());
        // Google Play answers 31105 and leaves one open order.
        assertEquals(31105, buy(GooglePlayIabFragment.class).getInt("return_code"));
        assertEquals(1, openOrders());

        Stove.setMarketType("SKT_T_STORE");
        // T store answers with the plugin's unavailable code and adds a second open order.
        assertEquals(Integer.parseInt(IapPlugin.ERROR_UNAVAILABLE), buy(TStoreIabFragment.class).getInt("return_code"));
        assertEquals(2, openOrders());

        Stove.setMarketType("NHN_N_STORE");
        // N store answers 20000 and adds no order, so the count stays at 2.
        assertEquals(20000, buy(NaverIabFragment.class).getInt("return_code"));
        assertEquals(2, openOrders());
    }
}
