package com.fenvozo.stovesdkcore.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.fenvozo.messenger.MessengerTestSupport;
import com.fenvozo.messenger.util.LoggerService;
import com.fenvozo.stovesdkcore.StoveConfig;
import com.fenvozo.stovesdkcore.data.Stove;
import com.fenvozo.stovesdkcore.data.StoveShare;
import com.fenvozo.stovesdkcore.utils.StoveProgress;
import com.fenvozo.stovesdkcore.view.StoveQuickButton;
import com.skplanet.dodo.IapPlugin;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standin.Members;

// Drives StoveCore as the game does: one StoveCore made with a receiver that records the
// com.palmple.action.* broadcasts, and an observer that records the JSON answers.
public final class StoveCoreTestSupport {
    private static final Thread.UncaughtExceptionHandler HANDLER = Thread.getDefaultUncaughtExceptionHandler();
    public final Application app = RuntimeEnvironment.getApplication();
    public final List<Intent> broadcasts = new CopyOnWriteArrayList<>();
    public final List<String> answers = new CopyOnWriteArrayList<>();
    public final StoveCore core = new StoveCore(new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    });

    public StoveCoreTestSupport() throws Exception {
        MessengerTestSupport.servers();
        reset();
        core.addStoveObserver(answers::add);
    }

    // Drops the statics a test leaves (session, receiver flag, quick button, logger, messenger), before and after it.
    public void reset() throws Exception {
        MessengerTestSupport.tearDown();
        Stove.destroy(app);
        setStatic(StoveCore.class, "isRegisterReceiver", false);
        setStatic(StoveQuickButton.class, "instance", null);
        setStatic(LoggerService.class, "loggerService", null);
        setStatic(StoveProgress.class, "dialog", null);
        Thread.setDefaultUncaughtExceptionHandler(HANDLER);
        StoveConfig.STOVE_FLAG_SHOW_LOG = false;
        IapPlugin.paid = false;
    }

    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    public static JSONObject json(Object... keyValues) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i < keyValues.length; i += 2) o.put((String) keyValues[i], keyValues[i + 1]);
        return o;
    }

    // Idles the main looper until cond holds (loaders answer from worker threads), at most ~20 s.
    public static void await(BooleanSupplier cond) {
        for (int i = 0; !cond.getAsBoolean(); i++) {
            assertTrue("no answer", i < 4000);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public String invoke(int api, JSONObject params) {
        return core.invoke(app, api, params);
    }

    // The answer the observer got for this call; it carries the call's request id.
    public JSONObject call(int api, JSONObject params) throws JSONException {
        int n = answers.size();
        String id = invoke(api, params);
        await(() -> answers.size() > n);
        JSONObject answer = new JSONObject(answers.get(n));
        assertEquals(id, answer.getString("request_id"));
        return answer;
    }

    public int code(int api, JSONObject params) throws JSONException {
        return call(api, params).getInt("return_code");
    }

    // The first broadcast of the action, once the receiver has it.
    public Intent broadcast(String action) {
        Intent[] found = new Intent[1];
        await(() -> {
            for (Intent i : broadcasts) if (action.equals(i.getAction())) return (found[0] = i) != null;
            return false;
        });
        return found[0];
    }

    public boolean receiverRegistered() {
        return shadowOf(app).hasReceiverForIntent(new Intent("com.palmple.action.PURCHASE"));
    }

    public List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    public void initialize() throws JSONException {
        assertEquals(0, code(0, null));
    }

    // A member signed in by auto login with its stored refresh token.
    public Members.Member signIn() throws JSONException {
        Members.Member m = Members.create("Player");
        StoveShare.setLoginRefreshToken(app, m.refreshToken);
        assertEquals(0, code(1, null));
        return m;
    }

    // The member's character (numbered after the member, so that it is its own) set as the one played.
    public static JSONObject character(Members.Member m) throws JSONException {
        return json("character_no", Long.parseLong(m.memberNo));
    }

    public void play(Members.Member m) throws JSONException {
        assertEquals(0, code(7, character(m)));
    }
}
