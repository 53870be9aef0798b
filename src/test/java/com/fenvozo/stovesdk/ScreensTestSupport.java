package com.fenvozo.stovesdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvozo.stovesdk.activity.StoveActivity;
import com.fenvozo.stovesdk.api.StoveSdk;
import com.fenvozo.stovesdkcore.core.StoveCore;
import com.fenvozo.stovesdkcore.core.StoveCoreTestSupport;
import com.fenvozo.stovesdkcore.data.StoveShare;
import com.fenvozo.stovesdkcore.utils.S;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import standin.Members;
import standin.PlatformServer;

// Drives the SDK screens as the game does: StoveSdk with an observer recording the JSON answers, its
// receiver's StoveActivity start read back and built, and views found and clicked in it.
public final class ScreensTestSupport {
    public final Application app = RuntimeEnvironment.getApplication();
    public final List<String> answers = new CopyOnWriteArrayList<>();
    public final StoveSdk sdk = StoveSdk.getInstance();
    private final StoveCoreTestSupport core;

    // Starts the platform and chat stand-ins and resets what earlier tests left.
    public ScreensTestSupport() throws Exception {
        core = new StoveCoreTestSupport();
        reset();
        sdk.addStoveObserver(answers::add);
    }

    // Call from @After too: drops the SDK statics and the stand-in's sign-in gate settings.
    public void reset() throws Exception {
        core.reset();
        PlatformServer.loginNotice = null;
        PlatformServer.latestVersion = "1.0";
        PlatformServer.forceUpdate = false;
        PlatformServer.smsAdPolicyYn = "N";
    }

    public static void await(BooleanSupplier cond) {
        StoveCoreTestSupport.await(cond);
    }

    public String invoke(int api, JSONObject params) {
        return sdk.invoke(app, api, params);
    }

    // The answer to the request with this id, once the observer has it.
    public JSONObject answer(String requestId) throws JSONException {
        JSONObject[] found = new JSONObject[1];
        await(() -> {
            for (String a : answers) {
                try {
                    JSONObject o = new JSONObject(a);
                    if (requestId.equals(o.optString("request_id"))) return (found[0] = o) != null;
                } catch (JSONException e) {
                    throw new AssertionError(e);
                }
            }
            return false;
        });
        return found[0];
    }

    public void initialize() throws JSONException {
        assertEquals(0, answer(invoke(0, null)).getInt("return_code"));
    }

    // A member account (id and password) made on the stand-in; with login, signed in through StoveSdk.
    public Members.Member member(String email, String password, boolean login) throws JSONException {
        Members.Member m = Members.create(email.split("@")[0]);
        m.accountType = 1;
        m.memberId = email;
        m.password = password;
        if (login) {
            StoveShare.setLoginRefreshToken(app, m.refreshToken);
            assertEquals(0, answer(invoke(1, null)).getInt("return_code"));
        }
        return m;
    }

    // The StoveActivity the receiver started (after an invoke or broadcast that opens a screen), built and shown.
    public StoveActivity screen() {
        Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(StoveActivity.class.getName(), started[0].getComponent().getClassName());
        return Robolectric.buildActivity(StoveActivity.class, started[0]).setup().get();
    }

    // Sends the screen broadcast as StoveCore does (the receiver is registered by initialize) and opens it.
    public StoveActivity show(String action, String requestId, String message) {
        StoveCore.displayPalmpleUI(app, requestId, "com.palmple.action." + action, message);
        return screen();
    }

    // The fragment in palmple_container once it is of this class.
    public static <T extends Fragment> T fragment(StoveActivity a, Class<T> type) {
        Fragment[] f = new Fragment[1];
        await(() -> type.isInstance(f[0] = a.getSupportFragmentManager().findFragmentById(S.getIdsId(a, "palmple_container"))));
        return type.cast(f[0]);
    }

    public static View find(View root, Predicate<View> test) {
        if (test.test(root)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = find(((ViewGroup) root).getChildAt(i), test);
                if (v != null) return v;
            }
        }
        return null;
    }

    // The view of the activity passing test, once it is laid out.
    public static View view(Activity a, Predicate<View> test) {
        View[] v = new View[1];
        await(() -> (v[0] = find(a.getWindow().getDecorView(), test)) != null);
        return v[0];
    }

    // The shown view whose text is the string resource of this name (or this text).
    public static View text(Activity a, String nameOrText) {
        int id = S.getStringId(a, nameOrText);
        String text = id == 0 ? nameOrText : a.getString(id);
        return view(a, v -> v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText()));
    }

    public static void click(Activity a, String nameOrText) {
        text(a, nameOrText).performClick();
    }
}
