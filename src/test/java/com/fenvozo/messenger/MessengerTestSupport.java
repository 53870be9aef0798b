/*
 * Drives the messenger under Robolectric. servers starts the local chat and platform servers,
 * start and login hand a member's credentials and settings to MessengerSDK, and client opens extra
 * Smack connections for other members. await is the waiting loop that next, reply and Answer build
 * on; it also runs the MessengerService starts the code requests and advances the main looper.
 * tearDown undoes what a test left behind, and value and count read provider rows back for
 * assertions.
 */
package com.fenvozo.messenger;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.android.volley.RequestQueue;
import com.fenvozo.messenger.database.ProviderManager;
import com.fenvozo.messenger.listener.WorkResultListener;
import com.fenvozo.messenger.manager.ConnectionManager;
import com.fenvozo.messenger.manager.RequestManager;
import com.fenvozo.messenger.sdk.MessengerSDK;
import com.fenvozo.messenger.service.MessengerService;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Registration;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLSocketFactory;

import standin.ChatServer;
import standin.Members;
import standin.PlatformServer;

// Drives the messenger against the stand-ins: one member through MessengerSDK, others as plain Smack clients.
public final class MessengerTestSupport {
    /**
     * HOST is the chat domain in every address built here; MARKET is the default market game id,
     * which also serves as the chat resource.
     */
    static final String HOST = "127.0.0.1", MARKET = "GAME001_GOOGLE_PLAY";
    /**
     * Game settings JSON; the %s takes the market game id passed to start.
     */
    static final String SETTINGS = "{\"GAME_INFO\":{\"STOVE_GAME_ID\":\"GAME001\",\"STOVE_MARKET_GAME_ID\":\"%s\",\"STOVE_LAUNCHING_ZONE\":\"live\"}}";
    /**
     * Every connection opened by client, disconnected and cleared by tearDown.
     */
    private static final List<XMPPConnection> clients = new ArrayList<>();
    /**
     * MessengerService starts run by await since the last tearDown; tests read it to count
     * retries.
     */
    static int serviceStarts;

    public static Context ctx() {
        return RuntimeEnvironment.getApplication();
    }

    public static void servers() {
        // The local SOCKS5 proxy is off, so Smack opens no listening socket for file transfer
        // during the tests.
        SmackConfiguration.setLocalSocks5ProxyEnabled(false);
        ChatServer.start();
        PlatformServer.start();
    }

    // Logs out and drops the connection manager, which keeps the context of the test that made it, and
    // the Volley queue: an answer it posts to the main looper after the test is dropped with the looper's
    // messages, so its request never finishes and the queue holds every later request for that URL.
    public static void tearDown() throws Exception {
        MessengerSDK.getInstance().logout(ctx());
        for (XMPPConnection c : clients) c.disconnect();
        clients.clear();
        serviceStarts = 0;
        // The connection manager singleton is cleared by reflection, so the next getInstance
        // builds one with the current context.
        Field cm = ConnectionManager.class.getDeclaredField("connectionManager");
        cm.setAccessible(true);
        cm.set(null, null);
        Field rm = RequestManager.class.getDeclaredField("requestManager"), queue = RequestManager.class.getDeclaredField("mRequestQueue");
        rm.setAccessible(true);
        queue.setAccessible(true);
        if (rm.get(null) != null) {
            // Pending requests are cancelled and the queue stopped before the RequestManager
            // singleton is dropped, so the next test builds a fresh queue.
            RequestQueue q = (RequestQueue) queue.get(rm.get(null));
            q.cancelAll(r -> true);
            q.stop();
            rm.set(null, null);
        }
    }

    // Runs started services and the main looper (its clock 1 s a turn, for the retry delays) until cond holds.
    public static void await(BooleanSupplier cond) {
        await(cond, 20000);
    }

    public static XMPPConnection client(Members.Member m) throws Exception {
        return client(m, MARKET, true);
    }

    public static void await(BooleanSupplier cond, long timeoutMs) {
        // The timeout is in real time, while each turn moves the looper clock a full second; the
        // condition is checked before every turn, so await returns at once when it already holds.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in " + timeoutMs + " ms");
            // Services started since the last turn are drained; other services are skipped, and
            // each MessengerService intent gets a new instance run through create and
            // startCommand.
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                if (!i.getComponent().getClassName().equals(MessengerService.class.getName())) continue;
                Robolectric.buildService(MessengerService.class, i).create().startCommand(0, 0);
                serviceStarts++;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            try {
                // A short real pause gives network and server threads time to deliver between
                // turns.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void start(Members.Member m, String market) {
        MessengerSDK.getInstance().startMessengerService(ctx(), m.memberNo, m.accessToken, String.format(SETTINGS, market));
    }

    // Starts the messenger for m and waits until it may send (logged in, own game presence back).
    public static ConnectionManager login(Members.Member m) {
        start(m, MARKET);
        // Waits up to 20 s of real time; the returned manager is the singleton this login created.
        await(() -> ready(m.memberNo), 20000);
        return ConnectionManager.getInstance(ctx());
    }

    public static boolean ready(String memberNo) {
        ConnectionManager cm = ConnectionManager.getInstance(ctx());
        // Looks up the member's own bare address in its roster; it counts only when available and
        // carrying the presence info extension.
        Presence own = cm.isLogin() ? cm.getXmppConnection().getRoster().getPresence(memberNo + "@" + HOST) : null;
        return own != null && own.isAvailable() && own.getExtension("info", "smilegate.presence.info") != null;
    }

    // A plain client for m; with register, its chat account is made first.
    public static XMPPConnection client(Members.Member m, String resource, boolean register) throws Exception {
        // TLS on connect through the default SSL factory, SASL off and no reconnection, so a
        // client disconnected by tearDown stays down.
        ConnectionConfiguration config = new ConnectionConfiguration(HOST, 5223);
        config.setSocketFactory(SSLSocketFactory.getDefault());
        config.setSASLAuthenticationEnabled(false);
        config.setReconnectionAllowed(false);
        XMPPConnection x = new XMPPConnection(config);
        x.connect();
        // Recorded before registering, so tearDown disconnects it even when the registration
        // assertion fails.
        clients.add(x);
        if (register) {
            Registration reg = new Registration();
            reg.setType(IQ.Type.SET);
            Map<String, String> attrs = new HashMap<>();
            attrs.put("username", m.memberNo);
            attrs.put("password", m.accessToken);
            reg.setAttributes(attrs);
            // The registration IQ carries the member number and access token; a reply with an
            // error fails the test.
            assertNull(((IQ) reply(x, reg)).getError());
        }
        // A null resource leaves the client connected but not logged in.
        if (resource != null) x.login(m.memberNo, m.accessToken, resource);
        return x;
    }

    static Packet reply(XMPPConnection x, Packet request) {
        // The collector is made before sending, so an answer that arrives at once is not missed.
        PacketCollector c = x.createPacketCollector(new PacketIDFilter(request.getPacketID()));
        x.sendPacket(request);
        return next(c);
    }

    public static Packet next(PacketCollector c) {
        // A one-slot array, since the lambda can't assign a local; waits up to 10 s.
        Packet[] p = new Packet[1];
        await(() -> (p[0] = c.pollResult()) != null, 10000);
        return p[0];
    }

    public static Message chat(String to, String body) {
        Message m = new Message(to + "@" + HOST, Message.Type.chat);
        m.setBody(body);
        return m;
    }

    static Uri messages() {
        return ProviderManager.getInstance(ctx()).getChatMessageUri();
    }

    // The column of the first row matching, or null when no row matches.
    public static String value(Uri uri, String column, String selection, String... args) {
        // Sorted by _id, so the first match is the earliest inserted row.
        try (Cursor c = ctx().getContentResolver().query(uri, null, selection, args, "_id")) {
            return c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow(column)) : null;
        }
    }

    static int count(Uri uri, String selection, String... args) {
        try (Cursor c = ctx().getContentResolver().query(uri, null, selection, args, null)) {
            return c.getCount();
        }
    }

    // A WorkResultListener whose answer the test waits for.
    static final class Answer<T> implements WorkResultListener<T> {
        /**
         * value and error are written before done, and all three are volatile, so a reader that
         * sees done also sees the result.
         */
        private volatile boolean done;
        private volatile T value;
        volatile Integer error;

        @Override
        public void onResult(T result) {
            value = result;
            done = true;
        }

        @Override
        public void onFail(int errorCode, String message) {
            error = errorCode;
            done = true;
        }

        /**
         * Waits like failure, then fails the test with the code if onFail was called.
         */
        T get() {
            assertNull("failed with " + error, failure());
            return value;
        }

        /**
         * Waits up to 10 s for either callback and returns the error code, or null after onResult.
         */
        Integer failure() {
            await(() -> done, 10000);
            return error;
        }
    }
}
