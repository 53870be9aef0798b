/*
 * These tests cover the purchase api (5) from the request to its answer, plus the restore of
 * pending purchases that setting a character triggers. setUp initializes and signs in a member,
 * and each test calls play when it needs a character. A purchase answers nothing directly; it
 * broadcasts PURCHASE, and buy turns that broadcast's extras into an activity hosting
 * TStoreIabFragment. The fragment's answer then reaches the observer. IapPlugin.paid decides
 * whether the store reports payment, and reset sets it back to false.
 */
package com.fenvozo.stovesdkcore.core;

import static com.fenvozo.stovesdkcore.core.StoveCoreTestSupport.await;
import static com.fenvozo.stovesdkcore.core.StoveCoreTestSupport.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.android.vending.billing.InAppBillingService;
import com.fenvozo.stovesdkcore.StoveConfig;
import com.fenvozo.stovesdkcore.data.StoveShare;
import com.fenvozo.stovesdkcore.fragment.TStoreIabFragment;
import com.fenvozo.stovesdkcore.models.OrderRestoreInfoEntity;
import com.skplanet.dodo.IapPlugin;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import standin.Members;
import standin.PlatformServer;

// The purchase request, the T store purchase screen it leads to, and the restore of pending purchases.
@RunWith(RobolectricTestRunner.class)
public class StoveCoreBillingTest {
    private StoveCoreTestSupport game;
    /**
     * Signed in but with no character until a test calls play.
     */
    private Members.Member member;

    @Before
    public void setUp() throws Exception {
        game = new StoveCoreTestSupport();
        game.initialize();
        member = game.signIn();
    }

    @After
    public void tearDown() throws Exception {
        game.reset();
    }

    @Test
    public void purchaseBroadcastsItsParams() throws Exception {
        // Purchase answers 39006 until a character is set. After play, empty or null params answer
        // 39002.
        assertEquals(39006, game.code(5, json("item_id", "item001")));
        game.play(member);
        assertEquals(39002, game.code(5, new JSONObject()));
        assertEquals(39002, game.code(5, null));
        // The request id returned by invoke comes back in palmple_requestid, and the params come
        // back as a JSON string in palmple_message.
        String id = game.invoke(5, json("item_id", "item001", "nickname_no", 7));
        Intent purchase = game.broadcast("com.palmple.action.PURCHASE");
        assertEquals(id, purchase.getStringExtra("palmple_requestid"));
        JSONObject params = new JSONObject(purchase.getStringExtra("palmple_message"));
        assertEquals("item001", params.getString("item_id"));
        assertEquals(7, params.getInt("nickname_no"));
    }

    // The PURCHASE broadcast's extras start the purchase screen, as StoveActivity gets them.
    private JSONObject buy() throws Exception {
        // broadcast returns the first match, so clearing earlier broadcasts makes it find this
        // purchase's intent.
        game.broadcasts.clear();
        game.invoke(5, json("item_id", "item001"));
        // All PURCHASE extras, including request id and params, become the activity's start
        // extras.
        Intent screen = new Intent(game.app, FragmentActivity.class).putExtras(game.broadcast("com.palmple.action.PURCHASE"));
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class, screen).setup().get();
        // The answer count is taken before the fragment is added, so the await waits for the
        // fragment's answer and get(n) returns it.
        int n = game.answers.size();
        // commitNow attaches the fragment synchronously, which starts the purchase before the wait
        // begins.
        activity.getSupportFragmentManager().beginTransaction().add(new TStoreIabFragment(), "purchase").commitNow();
        await(() -> game.answers.size() > n);
        assertTrue(activity.isFinishing());
        return new JSONObject(game.answers.get(n));
    }

    @Test
    public void tStorePurchase() throws Exception {
        game.play(member);
        JSONObject unpaid = buy();
        assertEquals(5, unpaid.getInt("api_id"));
        // Unpaid, the answer's return_code is IapPlugin.ERROR_UNAVAILABLE read as a number, and it
        // carries no order id.
        assertEquals(Integer.parseInt(IapPlugin.ERROR_UNAVAILABLE), unpaid.getInt("return_code"));
        assertFalse(unpaid.has("order_id"));

        IapPlugin.paid = true;
        JSONObject paid = buy();
        assertEquals(0, paid.getInt("return_code"));
        // Once paid, the order is confirmed on PlatformServer and no restore entry is left stored.
        assertEquals("confirmed", PlatformServer.orders.get(paid.getString("order_id")).get("state").getAsString());
        assertTrue(StoveShare.getPurchaseRestoreInfoList(game.app).isEmpty());
    }

    @Test
    public void restoreAfterSetCharacterQueriesPlay() throws Exception {
        // Binding to the com.android.vending component returns this InAppBillingService's binder.
        shadowOf(game.app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending",
                InAppBillingService.class.getName()), new InAppBillingService().onBind(null));
        // This pending entry is stored before play. The log flag makes the restore step write its
        // line under the StoveCore tag.
        OrderRestoreInfoEntity pending = new OrderRestoreInfoEntity();
        pending.setMarketItemId("lanmezo_gem_100");
        pending.setOrderId("ORD1");
        pending.setTransactionId("GPA.0001");
        StoveShare.addPurchaseRestoreInfo(game.app, pending);
        StoveConfig.STOVE_FLAG_SHOW_LOG = true;
        game.play(member);
        // Play owns nothing (unpaid), so the entry's item is not consumed and the entry stays.
        await(() -> {
            for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("StoveCore"))
                if (log.msg.equals("restore market item : lanmezo_gem_100")) return true;
            return false;
        });
        // Only one entry remains, which is the pending one stored above.
        assertEquals(1, StoveShare.getPurchaseRestoreInfoList(game.app).size());
    }
}
