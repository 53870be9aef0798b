/*
 * Each platform loader is run on its own against PlatformServer, outside StoveCore. load starts a
 * task through LoadManager, idles the main looper, and waits up to 10 s for the task. It then
 * idles again so listener callbacks have run, requires no failure, and returns the result. signIn
 * joins a guest and stores its access and refresh tokens in StoveShare, which later loaders read.
 * setUp loads the online setting before initializing URLs, for every test.
 */
package com.fenvozo.stovesdkcore.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.fenvozo.stovesdkcore.StoveURL;
import com.fenvozo.stovesdkcore.data.StoveShare;
import com.fenvozo.stovesdkcore.models.AccountInfo;
import com.fenvozo.stovesdkcore.models.AutoLoginResult;
import com.fenvozo.stovesdkcore.models.BaseResult;
import com.fenvozo.stovesdkcore.models.JoinResult;
import com.fenvozo.stovesdkcore.models.PurchaseForm;
import com.fenvozo.stovesdkcore.models.SwitchProfileResult;
import com.fenvozo.stovesdkcore.models.UserDetailResult;
import com.fenvozo.stovesdkcore.models.billing.ItemInfoResult;
import com.fenvozo.stovesdkcore.models.billing.OrderInfoEntity;
import com.fenvozo.stovesdkcore.models.online.OnlineSettingTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import standin.Members;

@RunWith(RobolectricTestRunner.class)
public class PlatformLoadersTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Any loader's listener (raw, so that the loader's result type is read from the loader). */
    @SuppressWarnings("rawtypes")
    static class Answer implements LoadTask.OnLoadListener {
        Object result;
        int failCode;

        public void onLoadSuccess(Object r) {
            result = r;
        }

        public void onLoadFail(int code, String message) {
            failCode = code;
        }
    }

    @Before
    public void setUp() throws Exception {
        // The setting must load with code 0 before the URLs are initialized.
        assertEquals(0, OnlineSettingTest.load(context, new String[1]));
        StoveURL.initUrls(context);
    }

    /** Runs the loader as the SDK does and returns what its listener got. */
    @SuppressWarnings("unchecked")
    private <T extends BaseResult> T load(Function<Answer, LoadTask<T>> loader) throws Exception {
        Answer answer = new Answer();
        LoadTask<T> task = loader.apply(answer);
        LoadManager.startLoad(task);
        // Idling both after the start and after get delivers callbacks posted to the main looper
        // before the listener's fields are read.
        shadowOf(Looper.getMainLooper()).idle();
        // get throws if the task has not finished within 10 s.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, answer.failCode);
        return (T) answer.result;
    }

    /** A guest joins and its tokens are stored, as the SDK does after a login. */
    private AccountInfo signIn() throws Exception {
        // Account type 0 with null id and password joins a guest.
        JoinResult join = load(l -> new JoinLoader(context, 0, null, null, null, l));
        assertEquals(0, join.getReturn_code());
        StoveShare.setAccessToken(context, join.getAccess_token());
        StoveShare.setLoginRefreshToken(context, join.getAccount_info().getRefresh_token());
        return join.getAccount_info();
    }

    @Test
    public void autoLoginJoinAndLogin() throws Exception {
        // With no account yet, auto login answers 0 with no account info.
        AutoLoginResult noAccount = load(l -> new AutoLoginLoader(context, l));
        assertEquals(0, noAccount.getReturn_code());
        assertNull(noAccount.getAccount_info());

        AccountInfo guest = signIn();
        assertEquals(0, guest.getAccount_type());
        // Even when handed "another token", auto login answers with the signed-in guest's member
        // number and a positive expires_in.
        AutoLoginResult auto = load(l -> new AutoLoginLoader(context, "another token", l));
        assertEquals(guest.getMember_no(), auto.getAccount_info().getMember_no());
        assertTrue(Long.parseLong(auto.getExpires_in()) > 0);

        // Joining the same email a second time answers 10124, and a wrong password answers 10121.
        assertEquals(0, load(l -> new JoinLoader(context, 1, "loader@example.com", "pw1", null, l)).getReturn_code());
        assertEquals(10124, load(l -> new JoinLoader(context, 1, "loader@example.com", "pw2", null, l)).getReturn_code());
        assertEquals(10121, load(l -> new LoginLoader(context, 1, "loader@example.com", "wrong", l)).getReturn_code());
        assertEquals("loader@example.com", load(l -> new LoginLoader(context, 1, "loader@example.com", "pw1", l)).getAccount_info().getMemberId());
    }

    @Test
    public void expiredTokenRefreshLogoutAndUnregister() throws Exception {
        AccountInfo guest = signIn();
        // Expiring the member on the server makes push get answer 90001 until a refreshed token is
        // stored.
        Members.get(String.valueOf(guest.getMember_no())).accessExpiry = 0;
        assertEquals(90001, load(l -> new GetPushLoader(context, l)).getReturn_code());
        String token = load(l -> new RefreshAccessTokenLoader(context, l)).getAccess_token();
        StoveShare.setAccessToken(context, token);
        assertEquals(0, load(l -> new GetPushLoader(context, l)).getReturn_code());

        // After logout, push get answers 11236 and refresh answers 11235.
        assertEquals(0, load(l -> new LogoutLoader(context, l)).getReturn_code());
        assertEquals(11236, load(l -> new GetPushLoader(context, l)).getReturn_code());
        assertEquals(11235, load(l -> new RefreshAccessTokenLoader(context, l)).getReturn_code());

        signIn();
        // A new guest is signed in and unregistered, after which auto login answers 11235.
        assertEquals(0, load(l -> new UnregisterLoader(context, 0, l)).getReturn_code());
        assertEquals(11235, load(l -> new AutoLoginLoader(context, l)).getReturn_code());
    }

    @Test
    public void memberLoaders() throws Exception {
        AccountInfo guest = signIn();
        // The name is the nickname plus "#" and the character number, so 7 gives nickname#7.
        assertEquals(guest.getAccount_nickname() + "#7", load(l -> new ValidCharacterLoader(context, 7, l)).getCharacter_name());
        // A new guest's push starts active and reads false once set.
        assertTrue(load(l -> new GetPushLoader(context, l)).isIs_active());
        assertEquals(0, load(l -> new SetPushLoader(context, false, l)).getReturn_code());
        assertFalse(load(l -> new GetPushLoader(context, l)).isIs_active());
        assertNotEquals(null, load(l -> new GameAccessTokenLoader(context, l)).getGame_access_token());
        String games = load(l -> new GetMarketGameListLoader(context, l)).toString();
        // The game list includes GAME002_GOOGLE_PLAY and excludes any T_STORE entry.
        assertTrue(games, games.contains("GAME002_GOOGLE_PLAY") && !games.contains("T_STORE"));
        assertFalse(load(l -> new CertifiedEmailLoader(context, l)).isCertified_email());
        assertEquals(0, load(l -> new SetFacebookIdLoader(context, "fb1", l)).getReturn_code());

        UserDetailResult detail = load(l -> new UserDetailLoader(context, String.valueOf(guest.getMember_no()), l));
        assertEquals(guest.getAccount_nickname(), detail.getUser_detail().getNickname());
        // After switching to profile 3, the first and third image slots trade places: the new
        // first_b is the old third_b, and the new third_s is the old first_s.
        SwitchProfileResult switched = load(l -> new SwitchProfileLoader(context, 3, l));
        assertEquals(detail.getUser_detail().getProfile_img_url_third_b(), switched.getProfile_img_url_first_b());
        assertEquals(detail.getUser_detail().getProfile_img_url_first_s(), switched.getProfile_img_url_third_s());
    }

    @Test
    public void itemOrderAndConfirm() throws Exception {
        signIn();
        // item001 maps to market item lanmezo_gem_100.
        ItemInfoResult.ItemInfo item = load(l -> new ItemInfoLoader(context, "item001", l)).getContext();
        assertEquals("lanmezo_gem_100", item.getMarketItemID());
        String orderId = load(l -> new OrderLoader(context, item.getMarketItemID(), item.getPrice(), false, l)).getContext().getOrderID();
        OrderInfoEntity paid = new OrderInfoEntity();
        paid.setOrderID(orderId);
        paid.setMarketOrderId("GPA.1234");
        paid.setMarketTokenId("token");
        paid.setPurchaseForm(PurchaseForm.Self);
        paid.setrNo(-1);
        assertEquals(0, load(l -> new ConfirmOrderLoader(context, paid, false, l)).getReturn_code());
        // Confirming the same paid order a second time answers 20005.
        assertEquals(20005, load(l -> new ConfirmOrderLoader(context, paid, false, l)).getReturn_code());
    }
}
