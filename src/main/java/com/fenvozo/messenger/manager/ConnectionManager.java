/*
 * Keeps one XMPP connection through Smack. It registers the packet parsers, opens a
 * certificate-checked TLS socket, logs in with the account's member number and access token, and
 * then syncs the roster, rooms, emoticons, recommendations and offline messages. Incoming packets
 * reach processPacket, which sorts them on a background thread into message, presence, emoticon
 * and IQ handling; messages are stored through MessageManager and may raise notifications.
 * Outgoing packets pass through sendPacket, which writes them to the connection only when login
 * and presence allow it; otherwise it queues them in mOfflinePacketQueue and starts
 * reconnectionProcess. Retries run on a main-looper Handler that restarts MessengerService after
 * delays chosen from retryCount and network state, and a finished login flushes the queue and
 * resets the count.
 */
package com.fenvozo.messenger.manager;

import android.content.AsyncQueryHandler;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.cache.DiskLruCacheWrapper;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.load.engine.cache.MemorySizeCalculator;
import com.fenvozo.messenger.Define;
import com.fenvozo.messenger.MessengerFilePreferences;
import com.fenvozo.messenger.MessengerSharedPrference;
import com.fenvozo.messenger.database.ProviderManager;
import com.fenvozo.messenger.http.RequestUtils;
import com.fenvozo.messenger.listener.WorkResultListener;
import com.fenvozo.messenger.loader.MessengerLoadTask;
import com.fenvozo.messenger.loader.task.RefreshNameRefreshTask;
import com.fenvozo.messenger.model.AccountModel;
import com.fenvozo.messenger.model.AttachModel;
import com.fenvozo.messenger.model.EmoticonCategory;
import com.fenvozo.messenger.model.EmoticonItem;
import com.fenvozo.messenger.model.HelpMessageModel;
import com.fenvozo.messenger.model.MegaMessage;
import com.fenvozo.messenger.model.MessageAlert;
import com.fenvozo.messenger.model.MessengerInfoModel;
import com.fenvozo.messenger.model.RosterModel;
import com.fenvozo.messenger.notifier.MessengerUnReadCountNotifier;
import com.fenvozo.messenger.receiver.NetworkConnectionReceiver;
import com.fenvozo.messenger.sdk.MessengerSDK;
import com.fenvozo.messenger.service.MessengerService;
import com.fenvozo.messenger.state.ActiveState;
import com.fenvozo.messenger.state.EmoticonItemType;
import com.fenvozo.messenger.state.MessageAlertType;
import com.fenvozo.messenger.state.MessageType;
import com.fenvozo.messenger.state.RoomType;
import com.fenvozo.messenger.state.SendState;
import com.fenvozo.messenger.state.Subscription;
import com.fenvozo.messenger.util.DateFormatHelper;
import com.fenvozo.messenger.util.Logger;
import com.fenvozo.messenger.util.LoggerService;
import com.fenvozo.messenger.util.MediaUtils;
import com.fenvozo.messenger.util.P;
import com.fenvozo.messenger.util.PhoneUtils;
import com.fenvozo.messenger.xmpp.extension.EmoticonExtension;
import com.fenvozo.messenger.xmpp.extension.FileExtension;
import com.fenvozo.messenger.xmpp.extension.GroupRoomAddMemberExtension;
import com.fenvozo.messenger.xmpp.extension.GroupRoomExitMemberExtension;
import com.fenvozo.messenger.xmpp.extension.GroupRoomInviteExtension;
import com.fenvozo.messenger.xmpp.extension.HelpExtension;
import com.fenvozo.messenger.xmpp.extension.PresenceInfoExtension;
import com.fenvozo.messenger.xmpp.extension.ReceiptExtension;
import com.fenvozo.messenger.xmpp.extension.SearchGroupMessageExtension;
import com.fenvozo.messenger.xmpp.extension.SenderExtension;
import com.fenvozo.messenger.xmpp.extension.TimeStmpExtension;
import com.fenvozo.messenger.xmpp.iq.MegaEmoticonPacket;
import com.fenvozo.messenger.xmpp.iq.MegaEmoticonProvider;
import com.fenvozo.messenger.xmpp.iq.MegaFileUrlProvider;
import com.fenvozo.messenger.xmpp.iq.MegaGroupProvider;
import com.fenvozo.messenger.xmpp.iq.MegaManagerInfoPacket;
import com.fenvozo.messenger.xmpp.iq.MegaManagerInfoProvider;
import com.fenvozo.messenger.xmpp.iq.MegaPersonSearchProvider;
import com.fenvozo.messenger.xmpp.iq.MegaRecommendPacket;
import com.fenvozo.messenger.xmpp.iq.MegaRecommendProvider;
import com.fenvozo.messenger.xmpp.iq.MegaRoomSearchProvider;
import com.fenvozo.messenger.xmpp.iq.MegaSearchRosterCountProvider;
import com.fenvozo.messenger.xmpp.iq.MegaSearchRosterFriendProvider;
import com.fenvozo.messenger.xmpp.iq.MegaSearchSingleRosterProvider;
import com.fenvozo.messenger.xmpp.iq.MegaSocialSyncProvider;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.net.SocketFactory;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message.Type;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Registration;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.sasl.SASLDigestMD5Mechanism;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.OfflineMessageManager;
import org.jivesoftware.smackx.packet.OfflineMessageInfo;
import org.jivesoftware.smackx.packet.OfflineMessageRequest;
import org.jivesoftware.smackx.packet.Nick;
import org.jivesoftware.smackx.provider.MessageEventProvider;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * Implements the connection, packet and roster listener interfaces, so connect() and login()
 * register this same instance for all three kinds of callback.
 */
public class ConnectionManager implements MessengerManagerInterface, ConnectionListener, PacketListener, RosterListener {
    private static final String TAG = "ConnectionManager";
    /**
     * Built by getInstance and set back to null by disConnect, so the next getInstance after a
     * disconnect builds a fresh instance and runs configure again.
     */
    private static ConnectionManager connectionManager;
    private XMPPConnection mXmppConnection;
    private Context mContext;
    private Roster mRoster;
    /**
     * Static, so the value survives the singleton being rebuilt. It is passed as the last argument
     * of each connect or login log entry and cleared after the first attempt, whether that attempt
     * succeeded or failed.
     */
    private static boolean isFirstConnect = true;
    private static boolean isFirstLogin = true;
    /**
     * Set when connect() starts its worker thread and cleared when that thread either connects or
     * fails. While it is true, connect() does nothing, so overlapping calls cannot open two
     * connections.
     */
    private boolean isConnecting = false;
    private boolean isLoging = false;
    /**
     * Offset in milliseconds of server time minus local time, set by getManagerInfo. For example,
     * a server time of 1,000,500 against a local time of 1,000,000 stores 500, and
     * getMessengerTime then adds 500 to every local reading.
     */
    private long serverIntervalTime = 0;

    /**
     * Delays used by reconnectionProcess and login: 2 s between retries after the first, 30 s once
     * five retries are used up, 60 s while there is no network, and 180 s after a 503 login error.
     */
    private static final int RETRY_DELAY_TIME = 2000;
    private static final int RETRY_LIMIT_COUNT = 5;
    private static final int RETRY_LIMIT_OVER_DELAY_TIME = 30000;
    private static final int RETRY_NETWORK_UNAVAILABLE_DELAY_TIME = 60000;
    private static final int RETRY_SERVICE_NOT_AVAILABLE_TIME = 180000;
    /**
     * Counts consecutive reconnection attempts against RETRY_LIMIT_COUNT. It goes back to 0 at the
     * limit, when the network is down, when a login thread finishes, and through resetRetryCount.
     */
    private int retryCount = 0;

    /**
     * Passed to SmackConfiguration in connect(), so Smack sends a keep-alive on this interval in
     * milliseconds.
     */
    private static final int KEEP_ALIVE_INTERVAL = 60000;
    private static final int KEEP_ALIVE_RESPONSE_TIME = 30000;


    private ConnectionConfiguration connectionConfiguration;
    private MessengerInfoModel messengerProtocolInfo;

    /**
     * Holds packets that could not be sent. A concurrent queue is used because sender threads add
     * packets while the flush and drain threads in pollOfflinePacket and removeOfflinePacket
     * remove them.
     */
    private Queue<Packet> mOfflinePacketQueue = new ConcurrentLinkedQueue<>();
    private NetworkConnectionReceiver connReceiver = new NetworkConnectionReceiver();
    /**
     * The only message code reConnectionHandler handles. removeMessages with this code cancels
     * every pending retry before a new one is scheduled.
     */
    private static final int MSG_WHAT_RECONNECTION_PROCESS = 257;
    /**
     * Milliseconds to wait for an IQ reply in joinMember and getManagerInfo. A reply that takes
     * longer reads as null.
     */
    public static final int PACKET_COLLECTOR_TIME_OUT = 5000;

    /**
     * Tokens handed to mQueryHandler.startQuery. onQueryComplete gets the same token back and uses
     * it to choose what to do with the category row.
     */
    private static final int TOKEN_EMOTICON_GET = 0x102;
    private static final int TOKEN_EMOTICON_DELETE = 0x103;
    private static final int TOKEN_EMOTICON_QUERY = 0x104;

    /**
     * 250 × 1024 × 1024 = 262,144,000 bytes, the size limit given to Glide's disk cache in
     * getInstance.
     */
    private static final int DISK_CACHE_SIZE = 250 * 1024 * 1024; // 250 MB
    private QueryHandler mQueryHandler;

    /**
     * Every delayed retry runs here on the main thread. The service state decides whether a retry
     * happens at all: states not listed below fall to default, so a pending message is dropped and
     * retries stop.
     */
    private Handler reConnectionHandler = new Handler(Looper.getMainLooper()) {
        // For Active, Pause and External the service is restarted, with the state number as the
        // extra. For ServiceNotAvailable the state is switched to Active and the message posted
        // again at once, so the next pass takes the restart branch.
        @Override
        public void handleMessage(Message msg) {
            switch (MessengerService.getActiveState()) {
                case Active:
                case Pause:
                case External:
                    Logger.e(TAG, "activeState : " + MessengerService.getActiveState());
                    Intent intent = new Intent(mContext, MessengerService.class);
                    intent.putExtra("extra_active_status", MessengerService.getActiveState().getNumber());
                    mContext.startService(intent);
                    break;

                case ServiceNotAvailable:
                    MessengerService.setActiveState(ActiveState.Active);
                    reConnectionHandler.sendEmptyMessage(MSG_WHAT_RECONNECTION_PROCESS);
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Runs emoticon-category queries off the calling thread. The cookie of each query is the
     * category uid, which onQueryComplete reads back with toString().
     */
    private class QueryHandler extends AsyncQueryHandler {
        public QueryHandler(ContentResolver cr) {
            super(cr);
        }

        /**
         * Used when the local category row is missing. It asks EmoticonManager to fetch that
         * category's pack and, on success, repeats the query with the same token, so the token's
         * handling runs once the row exists. On failure nothing else happens.
         */
        private void requery(final int token, final String categoryUid) {
            EmoticonManager.getInstance(mContext).reqEmoticonPackByCategoryUid(mContext, categoryUid, new EmoticonManager.OnRequestListener() {
                @Override
                public void onRequest(boolean isSuccess) {
                    if (isSuccess) {
                        queryExistEmoticon(token, categoryUid);
                    }
                }
            });
        }

        /**
         * Called with the token and the cookie given to startQuery. A cursor that is null or has
         * no first row counts as "row missing" for every token, and leads to requery.
         */
        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            switch (token) {
                case TOKEN_EMOTICON_GET:
                    // The pack is downloaded only when the auto-download, use and live columns are
                    // all greater than zero. A value of 0 in any of them skips the download.
                    if (cursor != null && cursor.moveToFirst()) {
                        final String categoryUid = cookie.toString();
                        // execute download
                        boolean isAuto = cursor.getInt(cursor.getColumnIndexOrThrow("emoticon_category_auto_download")) > 0 ? true : false;
                        boolean isUse = cursor.getInt(cursor.getColumnIndexOrThrow("emoticon_category_use_yn")) > 0 ? true : false;
                        boolean isLive = cursor.getInt(cursor.getColumnIndexOrThrow("emoticon_category_live_yn")) > 0 ? true : false;
                        String zipUrl = cursor.getString(cursor.getColumnIndexOrThrow("emoticon_category_zip_url"));
                        
                        // The download folder is the emoticon root plus the uid: a uid of abc
                        // gives MEGA_EMOTICON_PATH + "/abc". mkdirs creates any missing parent
                        // folders before the download starts.
                        File downloadDir = new File(String.format("%s/%s", Define.MEGA_EMOTICON_PATH, categoryUid));
                        if (isAuto && isUse && isLive) {
                            if (!downloadDir.exists()) {
                                downloadDir.mkdirs();
                            }

                            EmoticonCategory emoticonCategory = new EmoticonCategory();
                            emoticonCategory.setCategoryUid(categoryUid);
                            emoticonCategory.setZipUrl(zipUrl);

                            EmoticonManager.getInstance(mContext).downloadEmoticonPack(mContext, emoticonCategory, null);
                        }
                        // Runs whenever the row exists, even when no download was started, so a
                        // get packet always marks the category as usable.
                        updateCanUseEmoticon(cookie.toString(), true);
                    } else {
                        requery(token, cookie.toString());
                    }
                    break;

                // A delete packet only marks an existing category as not usable; the row and files
                // stay in place.
                case TOKEN_EMOTICON_DELETE:
                    if (cursor != null && cursor.moveToFirst()) {
                        updateCanUseEmoticon(cookie.toString(), false);
                    } else {
                        requery(token, cookie.toString());
                    }
                    break;

                // A query only has to make sure the row exists, so an existing row needs no
                // further work and the branch is left empty.
                case TOKEN_EMOTICON_QUERY:
                    if (cursor != null && cursor.moveToFirst()) {

                    } else {
                        requery(token, cookie.toString());
                    }
                    break;
            }
            // The cursor is closed for every token once handling is done, including the requery
            // path.
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    /**
     * Looks up the category row for the logged-in account's member number and the given uid. The
     * uid goes in as the cookie so the result handler knows the category. mQueryHandler is created
     * by a post to the main looper in configure, so this needs that post to have run.
     */
    private void queryExistEmoticon(int token, String categoryUid) {
        String selection = "emoticon_category_account=? AND emoticon_category_uid=?";
        String account = MessengerSDK.getInstance().getAccountModel(mContext).getMemberNo();
        Uri categoryUri = ProviderManager.getInstance(mContext).getEmoticonCategoryUri();

        mQueryHandler.startQuery(token, categoryUid, categoryUri, null, selection, new String[]{account, categoryUid}, null);
    }

    /**
     * Writes use_yn for this account's row of the category. It goes through the same handler,
     * tagged with TOKEN_EMOTICON_GET. onUpdateComplete is not overridden, so nothing runs when the
     * update finishes.
     */
    private void updateCanUseEmoticon(String categoryUid, boolean canUse) {
        String selection = "emoticon_category_account=? AND emoticon_category_uid=?";
        String account = MessengerSDK.getInstance().getAccountModel(mContext).getMemberNo();
        Uri categoryUri = ProviderManager.getInstance(mContext).getEmoticonCategoryUri();

        ContentValues values = new ContentValues();
        values.put("emoticon_category_use_yn", canUse);

        mQueryHandler.startUpdate(TOKEN_EMOTICON_GET, null, categoryUri, values, selection, new String[]{account, categoryUid});
    }

    /**
     * The first call builds the singleton, keeps the context it was given and registers packet
     * providers with Smack's global ProviderManager. Later calls return the same instance and
     * ignore their context until disConnect clears it.
     */
    public static ConnectionManager getInstance(Context context) {
        if (connectionManager == null) {
            connectionManager = new ConnectionManager();
            connectionManager.mContext = context;
            connectionManager.configure(org.jivesoftware.smack.provider.ProviderManager.getInstance());
        }

        // Glide is set up once per process. The lock on Glide.class keeps two threads from both
        // passing the isSetup check.
        synchronized (Glide.class) {
            if (!Glide.isSetup()) {
                try {
                    // Gives the calling thread a Looper if it has none. On a thread that already
                    // has one, such as the main thread, prepare throws and the empty catch
                    // swallows it.
                    Looper.prepare();
                } catch (Exception e) {
                }
                // The memory cache uses the size MemorySizeCalculator suggests for this device.
                // The disk cache lives in the media cache folder, capped at DISK_CACHE_SIZE, and
                // images are decoded as ARGB_8888.
                MemorySizeCalculator calculator = new MemorySizeCalculator(context);
                int defaultMemoryCacheSize = calculator.getMemoryCacheSize();
                Logger.i(TAG, "Glide Setup (MemoryCahceSize) : " + defaultMemoryCacheSize);
                GlideBuilder builder = new GlideBuilder(context).setMemoryCache(new LruResourceCache(defaultMemoryCacheSize))
                        .setDiskCache(DiskLruCacheWrapper.get(MediaUtils.getDiskCacheDir(context), DISK_CACHE_SIZE))
                        .setDecodeFormat(DecodeFormat.ALWAYS_ARGB_8888);

                Glide.setup(builder);
            }
        }
        return connectionManager;
    }

    /**
     * connect MessengerServerSocket.
     */
    @Override
    public synchronized void connect() {
        // Does nothing while a connect is already running. If a connection exists but login has
        // not happened, it goes straight to login(). Otherwise it builds a new configuration and
        // connection and connects on a worker thread. The method is synchronized so two callers
        // cannot both pass the isConnecting check.
        if (!isConnecting()) {
            if (isConnected()) {
                login();
            } else {
                isConnecting = true;
                Logger.i(TAG, "Connect()");
                // Makes sure a launching zone is set before the connection is configured.
                setLaunchingZone();
                // Replies time out after 10 s. A keep-alive goes out every 60 s.
                SmackConfiguration.setPacketReplyTimeout(Define.PACKET_REPLY_TIMEOUT);
                SmackConfiguration.setKeepAliveInterval(KEEP_ALIVE_INTERVAL);

                // Host and port come from Define. With SecurityMode.enabled, TLS is used when the
                // server offers it.
                connectionConfiguration = new ConnectionConfiguration(Define.CHAT_SERVER_HOST, Define.CHAT_SERVER_PORT);
                connectionConfiguration.setDebuggerEnabled(Define.STOVE_HELPER_LOG);
                connectionConfiguration.setSASLAuthenticationEnabled(Define.CHAT_SASL_MODE);
                connectionConfiguration.setSecurityMode(ConnectionConfiguration.SecurityMode.enabled);

                // Smack's own reconnection stays on alongside reconnectionProcess. Its failures
                // come back through reconnectionFailed.
                connectionConfiguration.setReconnectionAllowed(true);
                // On API 14 and later the system CA store is the trust store, with no path or
                // password. Older devices load a BKS file from Define.TRUST_STORE_PATH instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    connectionConfiguration.setTruststoreType("AndroidCAStore");
                    connectionConfiguration.setTruststorePath(null);
                    connectionConfiguration.setTruststorePassword(null);
                } else {
                    connectionConfiguration.setTruststoreType("BKS");
                    connectionConfiguration.setTruststorePath(Define.TRUST_STORE_PATH);
                }

                // The raw SSL socket checks no host name by itself, so each socket's certificate
                // must name the host it was opened to, as HTTPS requires, before Smack uses it.
                final SocketFactory sslSocketFactory = SSLSocketFactory.getDefault();
                connectionConfiguration.setSocketFactory(new SocketFactory() {
                    @Override
                    public Socket createSocket(String host, int port) throws IOException {
                        return verifyHost(sslSocketFactory.createSocket(host, port), host);
                    }

                    @Override
                    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
                        return verifyHost(sslSocketFactory.createSocket(host, port, localHost, localPort), host);
                    }

                    // The InetAddress overloads have no host name, so the certificate is checked
                    // against the literal IP from getHostAddress. The certificate must then list
                    // that IP address.
                    @Override
                    public Socket createSocket(InetAddress host, int port) throws IOException {
                        return verifyHost(sslSocketFactory.createSocket(host, port), host.getHostAddress());
                    }

                    @Override
                    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
                        return verifyHost(sslSocketFactory.createSocket(address, port, localAddress, localPort), address.getHostAddress());
                    }

                    // Returns the socket unchanged when the session's certificate matches the
                    // host. On a mismatch it closes the socket first, so it is not left open, and
                    // the thrown exception reaches the catch in the connect thread, which
                    // schedules a retry.
                    private Socket verifyHost(Socket socket, String host) throws IOException {
                        if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, ((SSLSocket) socket).getSession())) {
                            socket.close();
                            throw new SSLPeerUnverifiedException("Certificate does not match " + host);
                        }
                        return socket;
                    }
                });
                mXmppConnection = new XMPPConnection(connectionConfiguration);

                // Smack's connect() blocks on the network, so it runs on its own thread while
                // connect() returns at once.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        AccountModel accountModel = MessengerSDK.getInstance().getAccountModel(mContext);
                        try {
                            // DIGEST-MD5 is registered and placed at index 0 of Smack's preferred
                            // SASL mechanisms, so it is tried first.
                            SASLAuthentication.registerSASLMechanism("DIGEST-MD5", SASLDigestMD5Mechanism.class);
                            SASLAuthentication.supportSASLMechanism("DIGEST-MD5", 0);
                            mXmppConnection.connect();
                            // The connect outcome goes to LoggerService along with whether this is
                            // the first attempt. The flag is then cleared, so later connects are
                            // reported as repeats.
                            LoggerService.getInstance(mContext).putLog(accountModel.getMemberNo(), accountModel.getMarketGameId(), "150806", "000", isFirstConnect);
                            isFirstConnect = false;
                            // The listeners are added only after a successful connect. The null
                            // filter passes every incoming packet to processPacket. Each new
                            // XMPPConnection object gets its own registration here.
                            mXmppConnection.addPacketListener(ConnectionManager.this, null);
                            mXmppConnection.addConnectionListener(ConnectionManager.this);
                            // Cleared before login() is called, so a connect() made from now on
                            // sees a live connection and goes to login instead of skipping.
                            isConnecting = false;
                            login();
                        } catch (Exception xmppe) {
                            LoggerService.getInstance(mContext).putLog(accountModel.getMemberNo(), accountModel.getMarketGameId(), "150806", "503", isFirstConnect);
                            isFirstConnect = false;
                            xmppe.printStackTrace();
                            isConnecting = false;
                            reconnectionProcess();
                        }
                    }
                }).start();
            }
        }
    }

    /**
     * login MessengerServerSocket.
     */
    @Override
    public synchronized void login() {
        // Skips when a login thread is already running or the user is already logged in. It needs
        // a connected XMPPConnection; without one it clears isLoging and schedules a retry. The
        // login itself and the syncs that follow it run on a worker thread.
        if (isLoging()==false&& isLogin()==false) {
            Logger.i(TAG, "login()");
            isLoging = true;
            if (mXmppConnection != null && mXmppConnection.isConnected()) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        AccountModel accountModel = MessengerSDK.getInstance().getAccountModel(mContext);
                        try {
                            setLaunchingZone();
                            // The user name is the member number and the resource is the market
                            // game id. The access token is sent wrapped in CDATA markers as the
                            // password.
                            mXmppConnection.login(MessengerSDK.getInstance().getAccountModel(mContext).getMemberNo(), "<![CDATA[" + MessengerSDK.getInstance().getAccountModel(mContext).getAccessToken() + "]]>", MessengerSDK.getInstance().getAccountModel(mContext).getMarketGameId());
                            LoggerService.getInstance(mContext).putLog(accountModel.getMemberNo(), accountModel.getMarketGameId(), "150807", "000", isFirstLogin);
                            isFirstLogin = false;
                        } catch (XMPPException xmppe) {
                            Logger.e(TAG, "Login XMPPException : " + xmppe.toString());
                            isLoging = false;
                            xmppe.printStackTrace();

                            // An XMPPException with no XMPPError carries no server code to branch
                            // on, so it gets a plain retry and the generic error string in the
                            // log.
                            if (xmppe == null || xmppe.getXMPPError() == null) {
                                //login 과정에 대한 예외처리
                                reconnectionProcess();
                                LoggerService.getInstance(mContext).putLog(accountModel.getMemberNo(), accountModel.getMarketGameId(), "150807", "503", isFirstLogin);
                                isFirstLogin = false;
                                return;
                            }

                            // errorCode is the string reported to LoggerService, and each branch
                            // below may replace it. 409 retries. 406 sets ProtocolNotAcceptable
                            // and disconnects, and the handler's default branch then stops
                            // retries. 401 asks joinMember to register, and joinMember retries on
                            // success. 405 refreshes the token and retries whatever the outcome.
                            String errorCode = "503";
                            if (xmppe.getXMPPError().getCode() == 409) {
                                //conflict over
                                reconnectionProcess();
                            } else if (xmppe.getXMPPError().getCode() == 406) {
                                //not acceptable
                                MessengerService.setActiveState(ActiveState.ProtocolNotAcceptable);
                                disConnect();
                                errorCode = "542";
                            } else if (xmppe.getXMPPError().getCode() == 401) {
                                //Unauthorized
                                joinMember(MessengerSDK.getInstance().getAccountModel(mContext).getMemberNo(), MessengerSDK.getInstance().getAccountModel(mContext).getAccessToken());
                                errorCode = "541";
                            } else if (xmppe.getXMPPError().getCode() == 405) {
                                //AccessTokenExpired
                                RequestUtils.requestRefresAccessToken(mContext, new WorkResultListener<AccountModel>() {
                                    @Override
                                    public void onResult(AccountModel object) {
                                        reconnectionProcess();
                                    }

                                    @Override
                                    public void onFail(int errorCode, String message) {
                                        reconnectionProcess();
                                    }
                                });
                                errorCode = "541";
                            } else if (xmppe.getXMPPError().getCode() == 503) {
                                //service unavailable
                                MessengerService.setActiveState(ActiveState.ServiceNotAvailable);
                                // disConnect removes every pending retry message, so the delayed
                                // 180 s retry is posted after it. Posted before it, the retry
                                // would be cancelled.
                                disConnect();
                                reConnectionHandler.sendEmptyMessageDelayed(MSG_WHAT_RECONNECTION_PROCESS, RETRY_SERVICE_NOT_AVAILABLE_TIME);
                                errorCode = "542";
                            } else {
                                reconnectionProcess();
                            }
                            LoggerService.getInstance(mContext).putLog(accountModel.getMemberNo(), accountModel.getMarketGameId(), "150807", errorCode, isFirstLogin);
                            isFirstLogin = false;
                            return;
                        } catch (Exception e) {
                            isLoging = false;
                            e.printStackTrace();
                            reconnectionProcess();
                            LoggerService.getInstance(mContext).putLog(accountModel.getMemberNo(), accountModel.getMarketGameId(), "150807", "503", isFirstLogin);
                            isFirstLogin = false;
                            return;
                        }

                        // Manual subscription mode stops Smack from answering subscription
                        // requests by itself. The roster listener is added here because the roster
                        // only exists after login.
                        try {
                            mRoster = mXmppConnection.getRoster();
                            mRoster.setSubscriptionMode(Roster.SubscriptionMode.manual);
                            mRoster.addRosterListener(ConnectionManager.this);
                            // Presence is sent only after the game list has loaded or failed,
                            // because updateOnlinePresense maps the market game id through
                            // GameListInfoManager. requestUserInfo then sends a second presence
                            // with the profile details.
                            GameListInfoManager.getInstance().initGameList(mContext, new WorkResultListener<Boolean>() {
                                @Override
                                public void onResult(Boolean object) {
                                    Logger.e(TAG, "updatePrsense onResult");
                                    updateOnlinePresense(null, null, null);
                                    requestUserInfo();
                                }

                                @Override
                                public void onFail(int errorCode, String message) {
                                    Logger.e(TAG, "updatePrsense onFail");
                                    updateOnlinePresense(null, null, null);
                                    requestUserInfo();
                                }
                            });

                            EmoticonManager.getInstance(mContext).requestEmoticon(mContext);
                            // Runs on this login thread and blocks it for up to
                            // PACKET_COLLECTOR_TIME_OUT waiting for the server's info reply.
                            getManagerInfo();
                            RecommendManager.getInstance().resetDatabase(mContext);
                            RecommendManager.getInstance().reqRecommendFriendList(mContext);

                            // Looks up the user's own member record. If found, it becomes the
                            // profile. If the lookup returns nothing or a blank display name, a
                            // RefreshNameRefreshTask is started.
                            RosterManager.getInstance().searchMember(mContext, MessengerSDK.getInstance().getAccountModel(mContext).getMemberNo(), new WorkResultListener<RosterModel>() {
                                @Override
                                public void onResult(RosterModel object) {
                                    if (object != null)
                                        MessengerSDK.getInstance().setMyProfileInfo(object.getProfileUrl(), object.getDisplayName(), object.getMemberNo());
                                    if (object == null || P.isNull(object.getDisplayName()))
                                        new RefreshNameRefreshTask(mContext, 3).execute();
                                }

                                @Override
                                public void onFail(int errorCode, String message) {
                                }
                            },false,null);
                            //회원만 읽기
                            readRoster();

                            // Offline messages are asked for only after participated rooms are
                            // synced, whether the sync worked or not, so the rooms exist before
                            // their stored messages are processed.
                            RoomManager.getInstance().syncParticipatedRoom(mContext, new WorkResultListener<Boolean>() {
                                @Override
                                public void onResult(Boolean object) {
                                    reqeustOfflineMessage();
                                }

                                @Override
                                public void onFail(int errorCode, String message) {
                                    reqeustOfflineMessage();
                                }
                            });

                            new RefreshNameRefreshTask(mContext, 3).execute();
                        } catch (Exception xmppe) {
                            Logger.e(TAG, "Login getRoster : " + xmppe.toString());
                            xmppe.printStackTrace();
                        } finally {
                            isLoging = false;
                        }

                        // Reached even when a sync step threw. Queued packets are sent or marked
                        // failed, and the retry counter is reset because login succeeded.
                        pollOfflinePacket();
                        retryCount = 0;

                    }
                }).start();
            } else {
                //XMPPConnection is null or not connected
                isLoging = false;
                reconnectionProcess();
            }
        }
    }

    public void resetRetryCount() {
        retryCount = 0;
    }

    public boolean isConnected() {
        // False until a connection object exists; after that, Smack's own connected state.
        return mXmppConnection == null ? false : mXmppConnection.isConnected();
    }

    public boolean isLogin() {
        // Logged in means connected and Smack reports a non-empty user JID.
        return isConnected() && mXmppConnection.getUser() != null && mXmppConnection.getUser().isEmpty() == false;
    }

    /**
     * Leaves an existing zone alone. Otherwise it restores the zone saved in preferences, or falls
     * back to "live" when none is saved.
     */
    private void setLaunchingZone() {
        if (MessengerSDK.getInstance().getLaunchingZone() == null) {
            String launchingZone = MessengerSharedPrference.getLaunchingZone(mContext);
            if (P.isNull(launchingZone) == false) {
                //found save launching zone
                MessengerSDK.getInstance().setLaunchingZone(mContext, launchingZone);
            } else {
                MessengerSDK.getInstance().setLaunchingZone(mContext, "live");
            }
        }
    }

    /**
     * disconnect MessengerServerSocket.
     */
    @Override
    public void disConnect() {
        // Cancels pending retries, marks queued messages as failed, and closes with an unavailable
        // presence. It then drops both the connection and the singleton. Errors during disconnect
        // are only printed.
        Logger.e(TAG, "disConnect()");
        try {
            reConnectionHandler.removeMessages(MSG_WHAT_RECONNECTION_PROCESS);
            removeOfflinePacket();
            if (mXmppConnection != null) {
                mXmppConnection.disconnect(new Presence(Presence.Type.unavailable));
                mXmppConnection = null;
                connectionManager = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * connectionClosed.
     * ConnectionListener implements.
     */
    @Override
    public void connectionClosed() {
        // Called for a normal close. It only logs; no reconnect is scheduled here.
        Logger.e(TAG, "connectionClosed " + MessengerService.getActiveState());
    }

    /**
     * connectionClosedOnError.
     * ConnectionListener implements.
     */
    @Override
    public void connectionClosedOnError(Exception e) {
        // An error message containing "conflict" sets the Conflict state and disconnects without
        // scheduling a retry, so the handler's default branch ends reconnection. Any other error
        // disconnects and then schedules a retry.
        try {
            if (e != null && e.getMessage() != null && e.getMessage().contains("conflict")) {
                Logger.e(TAG, "conflict----------");
                MessengerService.setActiveState(ActiveState.Conflict);
                disConnect();
                return;
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        Logger.e(TAG, "connectionClosedOnError " + MessengerService.getActiveState() + " / " + e.getMessage());
        disConnect();
        reconnectionProcess();
    }

    /**
     * reconnectingIn.
     * ConnectionListener implements.
     */
    @Override
    public void reconnectingIn(int seconds) {
        // Smack's countdown before its own reconnect attempt is only logged.
        Logger.e(TAG, "reconnectingIn");
    }

    /**
     * reconnectionSuccessful.
     * ConnectionListener implements.
     */
    @Override
    public void reconnectionSuccessful() {
        Logger.e(TAG, "reconnectionSuccessful");
    }

    /**
     * reconnectionFailed.
     * ConnectionListener implements.
     */
    @Override
    public void reconnectionFailed(Exception e) {
        // When Smack's own reconnection fails, the retry passes to this class's backoff.
        Logger.e(TAG, "reconnectionFailed " + MessengerService.getActiveState() + " / " + e.getMessage());
        reconnectionProcess();
    }

    /**
     * In the External state the service is restarted directly up to five times; the sixth call
     * only resets the count. Otherwise pending retries are cancelled first. With network, calls 1
     * to 5 retry after 0, 2, 2, 2 and 2 s, and call 6 resets the count, fails queued messages and
     * waits 30 s. Without network, queued messages fail, a connectivity receiver is registered and
     * the retry waits 60 s.
     */
    private void reconnectionProcess() {
        Logger.e(TAG, "reconnectionProcess()  - " + MessengerService.getActiveState());
        if (MessengerService.getActiveState() == ActiveState.External) {
            if (retryCount < RETRY_LIMIT_COUNT) {
                retryCount++;
                Intent intent = new Intent(mContext, MessengerService.class);
                intent.putExtra("extra_active_status", MessengerService.getActiveState().getNumber());
                mContext.startService(intent);
            } else {
                retryCount = 0;
            }
        } else {
            reConnectionHandler.removeMessages(MSG_WHAT_RECONNECTION_PROCESS);

			/* check online state */
            if (PhoneUtils.isNetworkConnected(mContext)) {
                if (retryCount < RETRY_LIMIT_COUNT) {
                    retryCount++;
                    if (retryCount == 1) {
                        reConnectionHandler.sendEmptyMessageDelayed(MSG_WHAT_RECONNECTION_PROCESS, 0);
                    } else {
                        reConnectionHandler.sendEmptyMessageDelayed(MSG_WHAT_RECONNECTION_PROCESS, RETRY_DELAY_TIME);
                    }
                } else {
                    retryCount = 0;
					/* limit over */
                    removeOfflinePacket();
                    reConnectionHandler.sendEmptyMessageDelayed(MSG_WHAT_RECONNECTION_PROCESS, RETRY_LIMIT_OVER_DELAY_TIME);
                }
            } else {
                retryCount = 0;
				/* check network unavailable */
                removeOfflinePacket();
                registerConnReceiver();
                reConnectionHandler.sendEmptyMessageDelayed(MSG_WHAT_RECONNECTION_PROCESS, RETRY_NETWORK_UNAVAILABLE_DELAY_TIME);
            }
        }
    }

    /**
     * Runs on its own thread because fetching and deleting block on server replies. The list
     * returned by getMessages is ignored here: the messages also arrive on the connection and
     * reach processPacket through the listener added in connect(). deleteMessages then removes
     * them from the server.
     */
    private void reqeustOfflineMessage() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    OfflineMessageManager offmsgMgr = new OfflineMessageManager(mXmppConnection);
                    offmsgMgr.getMessages();
                    offmsgMgr.deleteMessages();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Listens for connectivity changes while offline, with connReceiver added in the field list.
     * Registration errors are only printed.
     */
    private void registerConnReceiver() {
        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            mContext.registerReceiver(connReceiver, intentFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unregisters the receiver; the exception Android throws if it is not registered is caught. It
     * then replaces the pending 60 s retry with an immediate one.
     */
    public void connectedMobileNetwork() {
        try {
            mContext.unregisterReceiver(connReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        reConnectionHandler.removeMessages(MSG_WHAT_RECONNECTION_PROCESS);
        reConnectionHandler.sendEmptyMessage(MSG_WHAT_RECONNECTION_PROCESS);
    }

    /////////////////
    // PACKET_LIST 
    ////////////////

    /**
     * processPacket.
     * PacketListener implements.
     */
    @Override
    public void processPacket(final Packet packet) {
        // Each packet is handled on a new thread so Smack's listener thread is not blocked.
        // Packets can therefore be processed out of arrival order. An else-if chain takes the
        // first match, so the custom packet checks must stay ahead of the general IQ branch.
        Logger.i(TAG, "processPacket()");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (packet instanceof org.jivesoftware.smack.packet.Message) {
                        processMessage(packet);
                    }
                    else if (packet instanceof MegaRecommendPacket) {
                        RecommendManager.getInstance().addRecommendList(mContext, (MegaRecommendPacket) packet);
                    }
                    else if (packet instanceof Presence) {
                        if (MessengerSDK.getInstance().getAccountModel(mContext) != null) {
                            // Presence is compared by the name part of the sender JID, so the
                            // user's own presence is not written to the roster.
                            if (!StringUtils.parseName(packet.getFrom()).equals(MessengerSDK.getInstance().getAccountModel(mContext).getMemberNo())) {
                                RosterManager.getInstance().updatePresence(mContext, (Presence) packet);
                            }
                        }
                    } else if (packet instanceof MegaEmoticonPacket) {
                        MegaEmoticonPacket emoticonPacket = (MegaEmoticonPacket) packet;

                        String emoticonType = emoticonPacket.getEmoticonType();
                        String categoryId = emoticonPacket.getCategoryUid();

                        if ("get".equals(emoticonType)) {
                            // get and delete are independent ifs. Any other emoticon type is
                            // ignored.
                            queryExistEmoticon(TOKEN_EMOTICON_GET, categoryId);
                        }
                        // delete messege
                        if ("delete".equals(emoticonType)) {
                            queryExistEmoticon(TOKEN_EMOTICON_DELETE, categoryId);
                        }
                    } else if (packet instanceof IQ) {
                        if (((IQ) packet).getType() == IQ.Type.ERROR) {
                            try {
                                Logger.e(TAG, "IQ Error : " + packet.toXML());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        Logger.e(TAG, "ProcessPacket() - no match");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Error-type messages are only logged. Otherwise the sender gets a placeholder roster entry if
     * unknown, the extensions set the message type and content, and the result is stored or
     * counted as a read receipt. Some extensions return early, and then nothing is stored.
     */
    @Override
    public void processMessage(Packet packet) {
        Logger.i(TAG, "processMessage()");
        if (((org.jivesoftware.smack.packet.Message) packet).getType() == Type.error) {
            Logger.e(TAG, "Message Error : " + packet.toXML());
        } else {
            String fromMemberNo = null;
            org.jivesoftware.smack.packet.Message message = (org.jivesoftware.smack.packet.Message) packet;
            MegaMessage megaMessage = new MegaMessage();
            megaMessage.setMessage(message);
            fromMemberNo = StringUtils.parseName(message.getFrom());

            //process Receive message
            if (isLogin()) {
                Logger.i(TAG, "isLogin search member");
                if (message.getType() == Type.chat || message.getType() == Type.normal) {
                    RosterModel rosterModel = RosterManager.getInstance().getRosterModel(fromMemberNo);
                    // For a chat or normal message from someone not in the roster, a placeholder
                    // with unknown subscription is saved first. A member search then runs with no
                    // listener to fill in the real details.
                    if (rosterModel == null) {
                        rosterModel = new RosterModel();
                        rosterModel.setMemberNo(fromMemberNo);
                        rosterModel.setDisplayName(megaMessage.getSenderName());
                        rosterModel.setSubscription(Subscription.unknown.toString());
                        RosterManager.getInstance().updateRosterModel(mContext, rosterModel);
                        RosterManager.getInstance().searchMember(mContext, fromMemberNo,null,false,null);
                    }
                }
            }

            //process extension
            ReceiptExtension receiptExtension = null;

            // Extensions are applied in order, and later ones can change the type. SearchMsg still
            // wins whatever the order: if it comes first the file, emoticon and help branches keep
            // it, and if it comes last it overwrites them.
            for (PacketExtension pe : packet.getExtensions()) {
                Logger.w(TAG, pe.getNamespace());
                if (pe instanceof ReceiptExtension) {
                    receiptExtension = (ReceiptExtension) pe;
                    megaMessage.setMessageType(MessageType.Receipts);
                } else if (pe instanceof SenderExtension) {
                    SenderExtension senderExtension = (SenderExtension) pe;
                    megaMessage.setSenderMemberNo(senderExtension.getSenderMemberNo());
                    //processing resource info
                    if (StringUtils.parseResource(message.getFrom()).length() == 0) {
                        message.setFrom(message.getFrom()+"/"+senderExtension.getResource());
                    }
                } else if (pe instanceof FileExtension) {
                    FileExtension fileExt = (FileExtension) pe;

                    //message 속성이 검색 메세지 여부를 우선순위가 높다
                    if (megaMessage.getMessageType() != MessageType.SearchMsg)
                        megaMessage.setMessageType(MessageType.valueOf(fileExt.getType()));

                    // The attachment is recorded with its own file type even when the message type
                    // stays SearchMsg.
                    megaMessage.addAttachFile(new AttachModel(MessageType.valueOf(fileExt.getType()), fileExt.getContent()));
                } else if (pe instanceof TimeStmpExtension) {
                    TimeStmpExtension timeStampExtension = (TimeStmpExtension) pe;
                    megaMessage.setTimeStamp(timeStampExtension.getTimeStamp());
                } else if (pe instanceof SearchGroupMessageExtension) {
                    megaMessage.setMessageType(MessageType.SearchMsg);
                } else if (pe instanceof GroupRoomInviteExtension) {
                    GroupRoomInviteExtension groupRoomInviteExtension = (GroupRoomInviteExtension) pe;
                    // An invite only updates rooms through RoomManager and returns, so no chat
                    // message is stored.
                    RoomManager.getInstance().invitedGroupRoom(mContext,
                            fromMemberNo, groupRoomInviteExtension.getRosterModels());
                    return;
                } else if (pe instanceof GroupRoomAddMemberExtension) {
                    GroupRoomAddMemberExtension groupRoomAddMemberExtension = (GroupRoomAddMemberExtension) pe;

                    // The member list is always updated. An enter message is stored only when the
                    // sender's name part equals the room open on screen; otherwise the method
                    // returns without storing anything.
                    RoomManager.getInstance().updateSystemParticipatedMember(mContext, fromMemberNo, groupRoomAddMemberExtension.getMemberList(), true);

                    //active room 인 경우 enter 메세지 생성
                    if (RoomManager.getInstance().getCurrentConversationRoomId() != null
                            && RoomManager.getInstance().getCurrentConversationRoomId().equals(fromMemberNo)) {
                        megaMessage.setMessageType(MessageType.InMsg);
                        megaMessage.setProcessMembers(groupRoomAddMemberExtension.getMemberList());
                        RoomManager.getInstance().inGroupRoomMember(groupRoomAddMemberExtension.getMemberList());
                    } else {
                        return;
                    }
                } else if (pe instanceof GroupRoomExitMemberExtension) {
                    GroupRoomExitMemberExtension groupRoomExitMemberExtension = (GroupRoomExitMemberExtension) pe;

                    // Exits follow the same rule as joins: membership is always updated, and an
                    // exit message is stored only for the room open on screen.
                    RoomManager.getInstance().updateSystemParticipatedMember(mContext, fromMemberNo, groupRoomExitMemberExtension.getMemberList(), false);

                    //active room 인 경우 exit 메세지 생성
                    if (RoomManager.getInstance().getCurrentConversationRoomId() != null
                            && RoomManager.getInstance().getCurrentConversationRoomId().equals(fromMemberNo)) {
                        megaMessage.setMessageType(MessageType.OutMsg);
                        megaMessage.setProcessMembers(groupRoomExitMemberExtension.getMemberList());
                        RoomManager.getInstance().outGorupRoomMember(groupRoomExitMemberExtension.getMemberList());
                    } else {
                        return;
                    }
                } else if (pe instanceof EmoticonExtension) {
                    if (megaMessage.getMessageType() != MessageType.SearchMsg)
                        megaMessage.setMessageType(MessageType.Emoticon);

                    EmoticonExtension emoticonExtension = (EmoticonExtension) pe;

                    String categoryUid = emoticonExtension.getCategoryUid();

                    megaMessage.setEmoticonItem(new EmoticonItem(categoryUid, emoticonExtension.getUid(), EmoticonItemType.get(emoticonExtension.getType())));

                    // Every category except "ec1" is looked up locally, and a missing one is
                    // fetched through the query handler's requery path.
                    if (!"ec1".equals(categoryUid)) {
                        queryExistEmoticon(TOKEN_EMOTICON_QUERY, categoryUid);
                    }

                } else if (pe instanceof HelpExtension) {
                    if (megaMessage.getMessageType() != MessageType.SearchMsg)
                        megaMessage.setMessageType(MessageType.HelpMessage);
                    HelpExtension helpExtension = (HelpExtension) pe;
                    megaMessage.setHelpMessage(helpExtension.getHelpMessage());
                    // A help response is passed to the alert listener and the method returns, so
                    // it is never stored as a chat message.
                    if (helpExtension.getHelpMessage().getType().equals("response")) {
                        alertHelpResponseMessage(helpExtension.getHelpMessage());
                        return;
                    }
                }
            }


            //override result
            if (megaMessage.getMessageType() == MessageType.Receipts) {
                //DB update
                if (message.getType() == Type.groupchat) {
                    // receiptExtension is not null here, because the Receipts type is set only
                    // alongside it. In a group the reader is the member number from
                    // SenderExtension; in a one-to-one chat it is the sender's own name part.
                    MessageManager.updateReceivedReadCount(mContext, fromMemberNo, receiptExtension.getPacketId(), megaMessage.getSenderMemberNo(), receiptExtension.getMessageTimestamp(), receiptExtension.isAll());
                } else {
                    MessageManager.updateReceivedReadCount(mContext, fromMemberNo, receiptExtension.getPacketId(), fromMemberNo, receiptExtension.getMessageTimestamp(), receiptExtension.isAll());
                }
            } else {
                //DB insert
                boolean isNoti = false;
                // The insert reports whether a notification is due. A notification needs both that
                // result and the message's own isNotiMessage flag.
                if (message.getType() == Type.groupchat) {
                    isNoti = MessageManager.insertReceivedMultiMessage(mContext, megaMessage);
                } else {
                    isNoti = MessageManager.insertReceivedSingleMessage(mContext, megaMessage);
                }

                if (isNoti && megaMessage.isNotiMessage()) {
                    //notification unreadCount
                    MessengerUnReadCountNotifier.notifyUnReadCount(MessageManager.getAllMessageUnreadCount(mContext));
                    //noti
                    MessageNotificationManager.getInstance().notification(mContext, megaMessage);
                }
            }
        }
    }

    /////////////////
    // ROSTER_LIST 
    ////////////////
    @Override
    public void entriesAdded(Collection<String> addresses) {
        // Added entries go through the same update path as changed ones.
        Logger.i(TAG, "entriesAdded");
        entriesUpdate(addresses);
    }

    /**
     * Shares entriesUpdate with entriesAdded.
     */
    @Override
    public void entriesUpdated(Collection<String> addresses) {
        Logger.i(TAG, "entriesUpdated");
        entriesUpdate(addresses);
    }

    /**
     * Builds one delete operation per removed contact, keyed by the name part of its JID, and
     * applies them all in one batch off the listener thread.
     */
    @Override
    public void entriesDeleted(final Collection<String> addresses) {
        Logger.i(TAG, "entriesDeleted");
        new Thread(new Runnable() {
            @Override
            public void run() {

                ArrayList<ContentProviderOperation> operations = new ArrayList<>();
                for (String fullContact : addresses) {
                    operations.add(RosterManager.getInstance().removeRosterDataBaseOperation(mContext, StringUtils.parseName(fullContact)));
                }

                try {
                    if (!operations.isEmpty())
                        mContext.getContentResolver().applyBatch(ProviderManager.providerAuthority, operations);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Skips the update while there is no account model. Errors on the worker thread are only
     * printed.
     */
    @Override
    public void presenceChanged(final Presence presence) {
        Logger.e(TAG, "presenceChanged=======");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (MessengerSDK.getInstance().getAccountModel(mContext) != null)
                        RosterManager.getInstance().updatePresence(mContext, presence);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Copies every roster entry, with its current presence, into the database in one batch on a
     * worker thread.
     */
    public void readRoster() throws InterruptedException {
        Logger.i(TAG, "readRoster()");
        new Thread(new Runnable() {

            @Override
            public void run() {
                // Under the RosterManager lock that presence updates take, so a presence that arrives
                // between the read and the write is not lost.
                synchronized (RosterManager.getInstance()) {
                    try {
                        ArrayList<ContentProviderOperation> operations = new ArrayList<>();

                        Collection<RosterEntry> rosterEntries = mRoster.getEntries();
                        for (RosterEntry entry : rosterEntries) {
                            RosterManager.getInstance().updateRosterEntry(mContext, entry, mRoster.getPresence(entry.getUser()), operations);
                        }

                        if (!operations.isEmpty())
                            mContext.getContentResolver().applyBatch(ProviderManager.providerAuthority, operations);
                    } catch (Exception e) {
                        Log.e(TAG, "", e);
                    }
                }
            }
        }).start();
    }

    /**
     * Does the same as readRoster but only for the changed addresses, under the same RosterManager
     * lock.
     */
    private void entriesUpdate(final Collection<String> addresses) {
        Logger.i(TAG, "entriesUpdate()");
        new Thread(new Runnable() {

            @Override
            public void run() {
                synchronized (RosterManager.getInstance()) {
                    try {
                        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
                        for (String address : addresses) {
                            RosterEntry entry = mRoster.getEntry(address);
                            RosterManager.getInstance().updateRosterEntry(mContext, entry, mRoster.getPresence(entry.getUser()), operations);
                        }
                        if (!operations.isEmpty())
                            mContext.getContentResolver().applyBatch(ProviderManager.providerAuthority, operations);
                    } catch (Exception e) {
                        Log.e(TAG, "", e);
                    }
                }
            }
        }).start();
    }

    /**
     * Sends an available presence with priority 0 and a custom info extension. It uses
     * isPresenceAvailable false, because this is the packet that makes the user's own presence
     * available; requiring it first would queue the packet forever. Null or blank platform and
     * profile values are left out, while the status message is always set.
     */
    @Override
    public void updateOnlinePresense(String platformName, String profileUrl, String statusMassage) {
        try {
            Presence presence = new Presence(Presence.Type.available);
            PresenceInfoExtension info = new PresenceInfoExtension();
            presence.addExtension(info);
            info.setChrNick(MessengerSDK.getInstance().getAccountModel(mContext).getCharacterName());
            info.setChrNo(MessengerSDK.getInstance().getAccountModel(mContext).getCharacterNo());
            // The game id is added only when the lookup returns a value different from the market
            // id itself.
            String gameId = GameListInfoManager.getInstance().marketIdToGameId(MessengerSDK.getInstance().getAccountModel(mContext).getMarketGameId());
            //market game id 요청인 경우에 대한 예외처리
            if (gameId != null && gameId.equals(MessengerSDK.getInstance().getAccountModel(mContext).getMarketGameId()) == false)
                info.setGameId(gameId);
            presence.setPriority(0);
            if (P.isNull(platformName) == false)
                info.setPlatformName(platformName);

            if (P.isNull(profileUrl) == false)
                info.setProfileUrl(profileUrl);

            info.setStatusMessage(statusMassage);
            sendPacket(presence, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    ////////////////
    // SEND_DATA
    /////////////////
    /**
     * SendTextMessage.
     *
     * @param to           Mark serial of the room code of the other party.
     * @param textMsg      Send Text Message.
     * @param unReadListString
     * @param roomType     Available sRoomType.
     */
    @Override
    public void sendMessagePacket(final String to, final String textMsg, final String unReadListString, final RoomType roomType) {
        // The message is stored first as Sended or Sending, depending on whether it can go out at
        // that moment, and then passed to sendPacket. sendPacket queues it if sending is not
        // possible, and the queue later updates the stored row by packet id.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 새로운 메시지 패킷 생성
                org.jivesoftware.smack.packet.Message message = new org.jivesoftware.smack.packet.Message(to + "@" + Define.CHAT_SERVER_HOST, Type.chat);
                message.setBody(textMsg);
                message.setFrom(MessengerSDK.getInstance().getAccountModel(mContext).getMemberNoAddress());
                message.addExtension(new Nick(MessengerSDK.getInstance().getAccountModel(mContext).getCharacterName()));

                MegaMessage megaMessage = new MegaMessage();
                megaMessage.setMessage(message);
                megaMessage.setTimeStamp(getMessengerTime());
                megaMessage.setUnReadUser(unReadListString);

                if (isAvailableSendPacket(true)) {
                    megaMessage.setSendStatus(SendState.Sended);
                } else {
                    megaMessage.setSendStatus(SendState.Sending);
                }

                // Multi rooms switch the type to groupchat before the insert, so the stored copy
                // and the sent packet match.
                if (roomType == RoomType.Multi) {
                    message.setType(Type.groupchat);
                    MessageManager.insertSendMultiMessage(mContext, megaMessage);
                }
                else {
                    MessageManager.insertSendSingleMessage(mContext, megaMessage);
                }

                sendPacket(message, true);
            }
        }).start();
    }

    /**
     * Follows sendMessagePacket's store-then-send flow, with an empty body and an emoticon
     * extension in place of the text.
     */
    @Override
    public void sendEmoticonPacket(final String to, final EmoticonItem emoticonItem, final String unReadListString, final RoomType roomType) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                org.jivesoftware.smack.packet.Message message = new org.jivesoftware.smack.packet.Message(to + "@" + Define.CHAT_SERVER_HOST, Type.chat);
                message.setFrom(MessengerSDK.getInstance().getAccountModel(mContext).getMemberNoAddress());
                message.addExtension(new EmoticonExtension(emoticonItem));
                message.setBody("");
                message.addExtension(new Nick(MessengerSDK.getInstance().getAccountModel(mContext).getCharacterName()));

                MegaMessage megaMessage = new MegaMessage();
                megaMessage.setEmoticonItem(emoticonItem);
                megaMessage.setMessage(message);
                megaMessage.setUnReadUser(unReadListString);
                megaMessage.setTimeStamp(getMessengerTime());
                megaMessage.setMessageType(MessageType.Emoticon);

                if (isAvailableSendPacket(true)) {
                    megaMessage.setSendStatus(SendState.Sended);
                } else {
                    megaMessage.setSendStatus(SendState.Sending);
                }

                if (roomType == RoomType.Multi) {
                    message.setType(Type.groupchat);
                    MessageManager.insertSendMultiMessage(mContext, megaMessage);
                }
                else {
                    MessageManager.insertSendSingleMessage(mContext, megaMessage);
                }
                sendPacket(message, true);
            }
        }).start();
    }

    /**
     * Reloads the stored packet by id and updates its status the same way as a first send, before
     * sending it again through sendPacket.
     */
    public void reSendMessage(final String packetId, final String unReadList) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (isAvailableSendPacket(true)) {
                        MessageManager.updateSendMessageStatus(mContext, packetId, SendState.Sended, unReadList);
                    } else {
                        MessageManager.updateSendMessageStatus(mContext, packetId, SendState.Sending, unReadList);
                    }
                    sendPacket(MessageManager.getMessage(mContext, packetId), true);
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Send packet to Server.
     *
     * @param packet
     */
    @Override
    public void sendPacket(Packet packet, boolean isPresenceAvailable) {
        // isPresenceAvailable says whether the user's own roster presence must be available. A
        // packet that fails the check is queued and starts a reconnection step.
        if (isAvailableSendPacket(isPresenceAvailable)) {
            mXmppConnection.sendPacket(packet);
        } else {
            addOfflineQueue(packet);
        }
    }

    /**
     * Sending needs a logged-in connection, an account with a member number and a roster. When
     * isPresence is true it also needs the user's own presence in that roster to exist and not be
     * unavailable.
     */
    private boolean isAvailableSendPacket(boolean isPresence) {
        return isLogin() && MessengerSDK.getInstance().getAccountModel(mContext) != null && MessengerSDK.getInstance().getAccountModel(mContext).getMemberNo()!=null
                && mRoster!=null
                && (isPresence == false ||
                (mRoster.getPresence(MessengerSDK.getInstance().getAccountModel(mContext).getMemberNo() + "@" + Define.CHAT_SERVER_HOST) != null &&
                        mRoster.getPresence(MessengerSDK.getInstance().getAccountModel(mContext).getMemberNo() + "@" + Define.CHAT_SERVER_HOST).getType() != Presence.Type.unavailable))
                && isAlive();
    }

    /**
     * Each queued packet also runs a reconnection step, so several sends while offline move
     * retryCount forward once per packet.
     */
    private void addOfflineQueue(Packet packet) {
        mOfflinePacketQueue.offer(packet);
        reconnectionProcess();
    }

    /**
     * sendReceipt.
     *
     * @param roomId        send Room id for token
     * @param packetId      origin Message PacketId
     * @param memberNo      send Member No
     * @param timeStamp     send time stamp
     * @param isAll         send latest message
     */
    @Override
    public void sendReceipt(String roomId, RoomType roomType, String packetId, String memberNo, long timeStamp, boolean isAll) {
        // Sends a delivery receipt extension with no body to the room's JID. It requires the
        // user's own presence, so it waits in the queue while that presence is unavailable.
        Logger.i(TAG, "sendReceipt() " + memberNo);
        org.jivesoftware.smack.packet.Message message = new org.jivesoftware.smack.packet.Message();
        if (roomType == RoomType.Multi) {
            message.setType(Type.groupchat);
        } else {
            message.setType(Type.chat);
        }
        message.setTo(roomId + "@" + Define.CHAT_SERVER_HOST);
        message.addExtension(new ReceiptExtension(packetId, memberNo, timeStamp, isAll));
        sendPacket(message, true);
    }

    /**
     * @param pm PacketManager
     */
    public void configure(org.jivesoftware.smack.provider.ProviderManager pm) {
        // Registers parsers keyed by element name and namespace, so Smack can turn the custom
        // extensions and IQs into typed objects. It must run before any packet is parsed, which
        // getInstance ensures by calling it before the connection exists.
        Logger.e(TAG, "messenger configure()");

        // QueryHandler is a Handler bound to the Looper of the thread that creates it, so it is
        // created on the main looper, whichever thread runs configure().
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mQueryHandler = new QueryHandler(mContext.getContentResolver());
            }
        });

        //Group Message Extension
        pm.addExtensionProvider("sender", "com.smilegate.sgp.groupMessage", new SenderExtension.Provider());
        // Group-room extensions come back to processMessage as GroupRoomInviteExtension,
        // GroupRoomAddMemberExtension and GroupRoomExitMemberExtension.
        pm.addExtensionProvider("room", "smilegate.manager.groupRoom.create", new GroupRoomInviteExtension.Provider());
        pm.addExtensionProvider("room", "smilegate.manager.groupRoom.add", new GroupRoomAddMemberExtension.Provider());
        pm.addExtensionProvider("room", "smilegate.manager.groupRoom.del", new GroupRoomExitMemberExtension.Provider());
        pm.addExtensionProvider("searchGroupMessage", "smilegate.search.groupMessage.result", new SearchGroupMessageExtension.Provider());
        pm.addExtensionProvider("file", "smilegate.message.file", new FileExtension.Provider());
        pm.addExtensionProvider("messageTimestamp", "com.smilegate.sgp.msgTimestamp", new TimeStmpExtension.Provider());
        pm.addExtensionProvider("emoticon", "smilegate.message.emoticon", new EmoticonExtension.Provider());
        pm.addExtensionProvider("help", "smilegate.manager.help", new HelpExtension.Provider());
        pm.addExtensionProvider("info", "smilegate.presence.info", new PresenceInfoExtension.Provider());
        pm.addExtensionProvider("nick", "http://jabber.org/protocol/nick", new Nick.Provider());


        //Group Message Custom IQPacket
        pm.addIQProvider("query", "smilegate.manager.groupRoom", new MegaGroupProvider(mContext));
        pm.addIQProvider("query", "smilegate.manager.groupRoom.search", new MegaRoomSearchProvider());
        pm.addIQProvider("query", "smilegate.manager.emoticonPack", new MegaEmoticonProvider());
        pm.addIQProvider("query", "smilegate.match.recommend", new MegaRecommendProvider());
        pm.addIQProvider("query", "com.smilegate.search.roster.count", new MegaSearchRosterCountProvider());
        pm.addIQProvider("query", "com.smilegate.search.roster", new MegaSearchRosterFriendProvider(mContext));
        pm.addIQProvider("query", "com.smilegate.search.singleRoster", new MegaSearchSingleRosterProvider());
        pm.addIQProvider("query", "smilegate.match.sync", new MegaSocialSyncProvider());
        pm.addIQProvider("query", "smilegate.manager.file", new MegaFileUrlProvider());
        pm.addIQProvider("query", "smilegate.search.person", new MegaPersonSearchProvider());
        pm.addIQProvider("query", "smilegate.manager.info", new MegaManagerInfoProvider());

        //미사용 Provider Implements (구조유지를 위해 에러만 미연에 방지)
        pm.addIQProvider("query", "smilegate.manager.refresh", new IQProvider() {
            @Override
            public IQ parseIQ(XmlPullParser xmlpulllParser) throws Exception {
                return null;
            }
        });

        //Message Event Provider
        pm.addExtensionProvider("x", "jabber:x:event", new MessageEventProvider());

        //Offline Provider
        pm.addIQProvider("offline", "http://jabber.org/protocol/offline", new OfflineMessageRequest.Provider());
        // The offline request and info providers let OfflineMessageManager in
        // reqeustOfflineMessage parse the server's replies.
        pm.addExtensionProvider("offline", "http://jabber.org/protocol/offline", new OfflineMessageInfo.Provider());

        //XEP-0184: Message Delivery Receipts
        pm.addExtensionProvider("received", "urn:xmpp:receipts", new ReceiptExtension.Provider());
    }

    //////////////////////////
    //    UTIL METHOD
    //////////////////////////
    public boolean isConnecting() {
        // Read by connect() to skip while a connect thread is running.
        return isConnecting;
    }

    /**
     * Read by login() to skip while a login thread is running.
     */
    public boolean isLoging() {
        return isLoging;
    }

    /**
     * Checks the same connected state as isConnected; isAvailableSendPacket checks it as the last
     * condition.
     */
    public boolean isAlive() {
        return mXmppConnection != null ? mXmppConnection.isConnected() : false;
    }

    /**
     * Hands the filter to the current connection, so it requires one to exist.
     */
    @Override
    public PacketCollector createPacketCollector(final PacketFilter packetFilter) {
        return mXmppConnection.createPacketCollector(packetFilter);
    }

    /**
     * Sends an in-band registration with the member number and token and waits up to
     * PACKET_COLLECTOR_TIME_OUT for the matching IQ. The collector is created before the send so a
     * fast reply is not missed. 409 sets Conflict and reports failure through loadFail, and RESULT
     * starts a reconnection step. It always returns null.
     */
    @Override
    public void joinMember(final String username, final String access) {
        new MessengerLoadTask<Boolean>(mContext, false) {
            @Override
            public Boolean onTask() {
                Registration reg = new Registration();
                reg.setType(IQ.Type.SET);
                reg.setTo(Define.CHAT_SERVER_HOST);
                Hashtable<String, String> attr = new Hashtable<String, String>();
                attr.put("username", username);
                attr.put("password", access);

                reg.setAttributes(attr);
                PacketFilter filter = new AndFilter(new PacketIDFilter(reg.getPacketID()),
                        new PacketTypeFilter(IQ.class));

                PacketCollector collector = mXmppConnection.createPacketCollector(filter);
                mXmppConnection.sendPacket(reg);

                IQ result;
                try {
                    result = (IQ) collector.nextResult(PACKET_COLLECTOR_TIME_OUT);
                    collector.cancel();

                    if (result.getType() == IQ.Type.ERROR) {
                        if (result.getError().getCode() == 409) {
                            Logger.e(TAG, "Cannot register, user information already exists (error confict 409)");
                            MessengerService.setActiveState(ActiveState.Conflict);
                            loadFail(860019, "error, conflict");
                        } else {
                            Logger.e(TAG, "Registration error! unknown error " + result.getError().getMessage());
                        }
                    } else if (result.getType() == IQ.Type.RESULT) {
                        reconnectionProcess();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.execute();
    }

    /**
     * When sending is possible, a worker drains the queue, sends each packet and marks it Sended,
     * all in one batch. Otherwise the queue is drained as failures.
     */
    private void pollOfflinePacket() {
        if (isAvailableSendPacket(true)) {
            try {
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
                        Packet packet;
                        while ((packet = mOfflinePacketQueue.poll()) != null) {
                            mXmppConnection.sendPacket(packet);
                            operations.add(MessageManager.updateSendMessageStatusBuilder(mContext, packet.getPacketID(), SendState.Sended, null));
                        }
                        try {
                            if (!operations.isEmpty())
                                mContext.getContentResolver().applyBatch(ProviderManager.providerAuthority, operations);
                        } catch (Exception e) {
                            Logger.e(TAG, "pollOfflinePacket Send Status Update Error...");
                        }
                    }
                }).start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            removeOfflinePacket();
        }
    }

    /**
     * Drains the queue on a worker and marks only chat messages as Fail, in one batch. Other
     * queued packets, such as presences, are dropped.
     */
    public synchronized void removeOfflinePacket() {
        try {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    ArrayList<ContentProviderOperation> operations = new ArrayList<>();
                    Packet packet;
                    while ((packet = mOfflinePacketQueue.poll()) != null) {

                        if (packet instanceof org.jivesoftware.smack.packet.Message) {
                            operations.add(MessageManager.updateSendMessageStatusBuilder(mContext, packet.getPacketID(), SendState.Fail, null));
                        }
                    }
                    try {
                        if (!operations.isEmpty())
                            mContext.getContentResolver().applyBatch(ProviderManager.providerAuthority, operations);
                    } catch (Exception e) {
                        Logger.e(TAG, "removeOfflinePacket Send State Update Error...");
                    }
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null after disConnect or before the first connect.
     */
    public XMPPConnection getXmppConnection() {
        return mXmppConnection;
    }

    /**
     * Blocks for up to PACKET_COLLECTOR_TIME_OUT. A RESULT with info sets the profile image host
     * and the server-time offset. Any other outcome, including a timeout, stores a default model
     * with a room maximum of 31.
     */
    public void getManagerInfo() {
        Logger.i(TAG, "getManagerInfo()");
        MegaManagerInfoPacket packet = new MegaManagerInfoPacket();
        packet.setType(IQ.Type.GET);

        PacketFilter filter = new AndFilter(new PacketIDFilter(packet.getPacketID()));
        PacketCollector collector = createPacketCollector(filter);
        sendPacket(packet, false);

        MegaManagerInfoPacket result = (MegaManagerInfoPacket) collector.nextResult(ConnectionManager.PACKET_COLLECTOR_TIME_OUT);

        collector.cancel();
        if (result != null && result.getType() == IQ.Type.RESULT) {
            messengerProtocolInfo = result.getMessengerInfo();
            if (messengerProtocolInfo != null) {
                Define.PORFILE_IMAGE_HOST = messengerProtocolInfo.getPrefixProfileHost() + "/";
                Logger.e(TAG, DateFormatHelper.formatFullDate(mContext, (System.currentTimeMillis() + serverIntervalTime)));
                Logger.e(TAG, "Server Time : " + DateFormatHelper.formatFullDate(mContext, messengerProtocolInfo.getServerTime()));
                Logger.e(TAG, "Local Time : " + DateFormatHelper.formatFullDate(mContext, (System.currentTimeMillis())));
                // With a server time of 5,000 and a local time of 4,800, the offset is 200 ms.
                // getMessengerTime then adds 200 to local time.
                serverIntervalTime = messengerProtocolInfo.getServerTime() - System.currentTimeMillis();
                Logger.e(TAG, "Interval Time : " + serverIntervalTime);
            }
        } else {
            //Default Setting
            messengerProtocolInfo = new MessengerInfoModel();
            messengerProtocolInfo.setRoomMax(31);
        }
    }

    /**
     * Local time shifted by the offset from getManagerInfo; the offset is 0 until that reply
     * arrives.
     */
    public long getMessengerTime() {
        return System.currentTimeMillis() + serverIntervalTime;
    }

    /**
     * Falls back to 31 when no server info is present or its room maximum is zero or negative.
     */
    public int getMessengerRoomMaxCount() {
        return (messengerProtocolInfo != null && messengerProtocolInfo.getRoomMax() > 0) ? messengerProtocolInfo.getRoomMax() : 31;
    }

    /**
     * Does nothing without an alert listener. Otherwise it passes on JSON shaped as {"api_id":
     * ..., "message_info": {"key": transaction key, "value": accept flag}}.
     */
    public void alertHelpResponseMessage(HelpMessageModel helpMessage) {
        if (MessengerSDK.getInstance().getInternalAlertListener() != null) {
            try {
                JSONObject jObj = new JSONObject();
                jObj.put("api_id", Define.API_ID_MESSENGER);

                JSONObject messageInfo = new JSONObject();
                messageInfo.put("key", helpMessage.getTransactionKey());
                messageInfo.put("value", helpMessage.getIsAccept());
                jObj.put("message_info", messageInfo);

                MessageAlert message = new MessageAlert();
                message.setAlertType(MessageAlertType.helpMessage);
                message.setHelpResponse(jObj);
                MessengerSDK.getInstance().getInternalAlertListener().onAlert(message);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * GETs the user detail URL, built from the member number and market game id, with the raw
     * token as the Authorization header. The nickname and status go out in a fresh presence and
     * are saved to the account. The error listener is null, so failed requests change nothing.
     */
    public void requestUserInfo() {
        AccountModel accountModel = MessengerSDK.getInstance().getAccountModel(mContext);
        String marketGameId = accountModel.getMarketGameId();
        String memberNo = accountModel.getMemberNo();
        String userDetailUrl;
        userDetailUrl = String.format(Define.USER_DETAIL_URL, memberNo, marketGameId);

        JsonObjectRequest request = new JsonObjectRequest(userDetailUrl, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject userDetail = response.getJSONObject("user_detail");
                    String imgUrl = MessengerSDK.getInstance().getAccountModel(mContext).getProfileUrl();

                    if (TextUtils.isEmpty(imgUrl) == false) {
                        // replaceAll treats the host as a regular expression and removes each
                        // match. With a host "h/" and a stored URL "h/a.png", the value kept is
                        // "a.png".
                        imgUrl = imgUrl.replaceAll(Define.PORFILE_IMAGE_HOST, "");
                    }

                    String nickname = "";
                    if (userDetail.isNull("nickname") == false) {
                        nickname = userDetail.getString("nickname");
                    }

                    String statusMessage = "";
                    if (userDetail.isNull("status_message") == false) {
                        statusMessage = userDetail.getString("status_message");
                    }

                    // The nickname fills the presence's platform name. An empty nickname is left
                    // out by updateOnlinePresense, while an empty status is still sent.
                    updateOnlinePresense(nickname, imgUrl, statusMessage);

                    AccountModel accountModel = MessengerSDK.getInstance().getAccountModel(mContext);
                    accountModel.setStatusMessage(statusMessage);
                    accountModel.setProfileUrl(imgUrl);
                    accountModel.setPlatformName(nickname);

                    MessengerFilePreferences.getInstance().updateAccountInfo(accountModel, accountModel.getMemberNo());
                } catch (Exception e) {
                    Log.e(TAG, "Parsing Error...", e);
                }
            }
        }, null) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> header = new HashMap<String, String>();
                header.put("Authorization", MessengerSDK.getInstance().getAccountModel(mContext).getAccessToken());

                return header;
            }
        };

        RequestManager.getInstance(mContext).addToRequestQueue(request);
    }
}
