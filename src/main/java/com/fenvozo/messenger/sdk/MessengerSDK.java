/*
 * Gives the game a single entry point to the messenger, reached through getInstance.
 * startMessengerService comes first: it builds the AccountModel, points Define's static hosts and
 * URLs at the launching zone and starts MessengerService. Several later calls do nothing while no
 * account is held. Roster and social requests built here each run on a new thread, send an IQ
 * through RosterManager.request and pass the reply to a WorkResultListener through
 * RosterManager.answer. The game's MessengerListener is wrapped so its callbacks run on the main
 * looper, and the messenger's screens are added directly to the WindowManager as overlay windows.
 */
package com.fenvozo.messenger.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.fenvozo.messenger.Define;
import com.fenvozo.messenger.MessengerFilePreferences;
import com.fenvozo.messenger.MessengerSharedPrference;
import com.fenvozo.messenger.listener.MessengerListener;
import com.fenvozo.messenger.listener.ViewCloseListener;
import com.fenvozo.messenger.listener.WorkResultListener;
import com.fenvozo.messenger.manager.ConnectionManager;
import com.fenvozo.messenger.manager.MessageManager;
import com.fenvozo.messenger.manager.RecommendManager;
import com.fenvozo.messenger.manager.RosterManager;
import com.fenvozo.messenger.model.AccountModel;
import com.fenvozo.messenger.model.MegaMessage;
import com.fenvozo.messenger.model.MessageAlert;
import com.fenvozo.messenger.model.RosterModel;
import com.fenvozo.messenger.service.MessengerService;
import com.fenvozo.messenger.state.ActiveState;
import com.fenvozo.messenger.state.OpenRoomType;
import com.fenvozo.messenger.state.RoomType;
import com.fenvozo.messenger.state.SocialType;
import com.fenvozo.messenger.state.TabState;
import com.fenvozo.messenger.util.Logger;
import com.fenvozo.messenger.view.MessengerChatRoomView;
import com.fenvozo.messenger.view.MessengerMainView;
import com.fenvozo.messenger.xmpp.iq.MegaRecommendPacket;
import com.fenvozo.messenger.xmpp.iq.MegaSearchRosterCountPacket;
import com.fenvozo.messenger.xmpp.iq.MegaSearchRosterFriendPacket;
import com.fenvozo.messenger.xmpp.iq.MegaSocialSyncPacket;

import org.jivesoftware.smack.packet.IQ;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

// The messenger's facade for the SDK: the account, the listeners and the service's life.
public class MessengerSDK {
    private static final String TAG = "MessengerSDK";
    /**
     * Manifest meta-data key; when the app declares it, its value overrides every zone host and
     * URL in setLaunchingZone.
     */
    private static final String SERVER_URL_KEY = "com.fenvozo.stovesdk.SERVER_URL";
    /**
     * A single main-looper Handler that every wrapped listener callback posts to.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Created lazily by getInstance, which is synchronized so two threads cannot each create an
     * instance.
     */
    private static MessengerSDK messengerSDK;

    /**
     * The application context, set by startMessengerService; getContext returns null before that.
     */
    private Context mContext;
    /**
     * Null before startMessengerService and after logout; most guards in this class test it.
     */
    private AccountModel accountModel;
    private String launchingZone;
    /**
     * The main-looper wrapper around the listener given to setOnMessengerListener;
     * MessengerUnReadCountNotifier reads it through getInternalAlertListener.
     */
    private MessengerListener internalListener;
    private MessengerListener externalListener;
    private boolean widgetEnabled;

    public static synchronized MessengerSDK getInstance() {
        if (messengerSDK == null) {
            messengerSDK = new MessengerSDK();
        }
        return messengerSDK;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Returns the live account, not a copy; changes made through it reach stored account info only
     * when updateAccountInfo is called again.
     */
    public AccountModel getAccountModel(Context context) {
        return accountModel;
    }

    public boolean hasAccountMemberNo(Context context) {
        return accountModel != null && accountModel.getMemberNo() != null;
    }

    public void setMyProfileInfo(String profileUrl, String displayName, String memberNo) {
        // Applies only when memberNo is the signed-in member's; an update about any other member,
        // or a null memberNo, is ignored. displayName goes into the platform name.
        if (accountModel != null && memberNo != null && memberNo.equals(accountModel.getMemberNo())) {
            accountModel.setProfileUrl(profileUrl);
            accountModel.setPlatformName(displayName);
        }
    }

    public String getLaunchingZone() {
        return launchingZone;
    }

    // Points Define's hosts and URLs at the zone ("dev", "qa", "sandbox", "live"); the manifest's
    // SERVER_URL, when present, replaces their scheme, host and port, and gives the chat host.
    public void setLaunchingZone(Context context, String zone) {
        launchingZone = zone;
        MessengerSharedPrference.setLaunchingZone(context, zone);
        // Maps the zone, ignoring case, to an index into each four-entry DEV, QA, SANDBOX, LIVE
        // choice. Any other value, null included, falls through to 3 (live); "QA" gives 1.
        int zoneIndex = "dev".equalsIgnoreCase(zone) ? 0 : "qa".equalsIgnoreCase(zone) ? 1 : "sandbox".equalsIgnoreCase(zone) ? 2 : 3;
        String base = null;
        try {
            // A missing meta-data bundle or a missing key leaves base null, so the zone tables are
            // used.
            Bundle meta = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            base = meta == null ? null : meta.getString(SERVER_URL_KEY);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e(TAG, e.toString());
        }
        Define.CHAT_SERVER_HOST = base != null ? Uri.parse(base).getHost()
                : new String[]{Define.CHAT_SERVER_HOST_DEV, Define.CHAT_SERVER_HOST_QA, Define.CHAT_SERVER_HOST_SANDBOX, Define.CHAT_SERVER_HOST_LIVE}[zoneIndex];
        // Each URL below goes through url(), so all of them follow the same choice between base
        // and zone; these fields are static, so the whole process sees the change.
        Define.FILE_VOICE_UPLOAD_SERVER = url(base, zoneIndex, Define.FILE_VOICE_UPLOAD_SERVER_DEV, Define.FILE_VOICE_UPLOAD_SERVER_QA, Define.FILE_VOICE_UPLOAD_SERVER_SANDBOX, Define.FILE_VOICE_UPLOAD_SERVER_LIVE);
        Define.GAME_LIST_URL = url(base, zoneIndex, Define.GAME_LIST_URL_DEV, Define.GAME_LIST_URL_QA, Define.GAME_LIST_URL_SANDBOX, Define.GAME_LIST_URL_LIVE);
        Define.REFRESH_TOKEN_URL = url(base, zoneIndex, Define.REFRESH_TOKEN_URL_DEV, Define.REFRESH_TOKEN_URL_QA, Define.REFRESH_TOKEN_URL_SANDBOX, Define.REFRESH_TOKEN_URL_LIVE);
        Define.USER_DETAIL_URL = url(base, zoneIndex, Define.USER_DETAIL_URL_DEV, Define.USER_DETAIL_URL_QA, Define.USER_DETAIL_URL_SANDBOX, Define.USER_DETAIL_URL_LIVE);
        Define.SOCIAL_EMOTICON_LIST_URL = url(base, zoneIndex, Define.SOCIAL_EMOTICON_LIST_URL_DEV, Define.SOCIAL_EMOTICON_LIST_URL_QA, Define.SOCIAL_EMOTICON_LIST_URL_SANDBOX, Define.SOCIAL_EMOTICON_LIST_URL_LIVE);
        Define.SOCIAL_EMOTICON_DETAIL_URL = url(base, zoneIndex, Define.SOCIAL_EMOTICON_DETAIL_URL_DEV, Define.SOCIAL_EMOTICON_DETAIL_URL_QA, Define.SOCIAL_EMOTICON_DETAIL_URL_SANDBOX, Define.SOCIAL_EMOTICON_DETAIL_URL_LIVE);
        Define.SOCIAL_EMOTICON_GIVE_URL = url(base, zoneIndex, Define.SOCIAL_EMOTICON_GIVE_URL_DEV, Define.SOCIAL_EMOTICON_GIVE_URL_QA, Define.SOCIAL_EMOTICON_GIVE_URL_SANDBOX, Define.SOCIAL_EMOTICON_GIVE_URL_LIVE);
        Define.SOCIAL_LOGGER_URL = url(base, zoneIndex, Define.SOCIAL_LOGGER_URL_DEV, Define.SOCIAL_LOGGER_URL_QA, Define.SOCIAL_LOGGER_URL_SANDBOX, Define.SOCIAL_LOGGER_URL_LIVE);
    }

    // The zone's URL; with a base, its path and query under that base.
    private static String url(String base, int zone, String... urls) {
        // urls must hold at least zone + 1 entries, in DEV, QA, SANDBOX, LIVE order.
        String url = urls[zone];
        return base == null ? url : base.replaceAll("/+$", "") + url.substring(url.indexOf('/', url.indexOf("://") + 3));
    }

    public MessengerListener getInternalAlertListener() {
        return internalListener;
    }

    public MessengerListener getExternalAlertListener() {
        return externalListener;
    }

    public boolean isWidgetEnabled() {
        return widgetEnabled;
    }

    public void setWidgetEnable(boolean enable) {
        widgetEnabled = enable;
    }

    // Keeps the account (game ids and zone from the online setting's GAME_INFO) and starts the
    // service, which connects and logs in.
    public void startMessengerService(Context context, String memberNo, String accessToken, String onlineSettingJson) {
        // Keeps the application context rather than the caller's, so no Activity passed in is held
        // after it ends.
        mContext = context.getApplicationContext();
        // Reuses stored account info for this member when there is some, so saved fields carry
        // over; otherwise starts a fresh account holding only the member number.
        AccountModel account = MessengerFilePreferences.getInstance(context).getAccountInfo(memberNo);
        if (account == null) {
            account = new AccountModel();
            account.setMemberNo(memberNo);
        }
        account.setAccessToken(accessToken);
        String zone = "live";
        // If GAME_INFO is missing or the JSON is invalid, the error is logged, the ids keep their
        // stored values and the zone stays "live". An id missing from GAME_INFO becomes null.
        try {
            JSONObject gameInfo = new JSONObject(onlineSettingJson).getJSONObject("GAME_INFO");
            account.setGameId(gameInfo.optString("STOVE_GAME_ID", null));
            account.setMarketGameId(gameInfo.optString("STOVE_MARKET_GAME_ID", null));
            zone = gameInfo.optString("STOVE_LAUNCHING_ZONE", zone);
        } catch (Exception e) {
            Logger.e(TAG, "online setting : " + e);
        }
        // Clears the cached roster when no account was held or a different member signs in, so the
        // previous member's roster is not kept; a repeat start for the same member keeps it.
        if (accountModel == null || !memberNo.equals(accountModel.getMemberNo())) RosterManager.getInstance().clear();
        accountModel = account;
        // Saves the merged account under the member number, so the next start's getAccountInfo
        // finds the new token and game ids.
        MessengerFilePreferences.getInstance().updateAccountInfo(account, memberNo);
        // Runs before startService so that Define.CHAT_SERVER_HOST, which getMemberNoAddress
        // reads, already names the chosen zone's host when the service starts.
        setLaunchingZone(context, zone);
        startService(context, ActiveState.Active);
    }

    private void startService(Context context, ActiveState state) {
        Intent intent = new Intent(context, MessengerService.class);
        // The state travels as its number under "extra_active_status".
        intent.putExtra("extra_active_status", state.getNumber());
        // On Android, starting an already-running service delivers the intent again instead of
        // creating a second instance, which lets resumeMessengerService reuse this path.
        context.startService(intent);
    }

    // The listener hears alerts and unread counts on the main looper.
    public void setOnMessengerListener(Context context, final MessengerListener listener) {
        // A null listener clears the wrapper, which silences alerts and unread counts. Each
        // callback is re-posted to MAIN, so the game's listener runs on the main thread even when
        // it is called from a worker thread.
        internalListener = listener == null ? null : new MessengerListener() {
            @Override
            public void onAlert(final MessageAlert messageAlert) {
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onAlert(messageAlert);
                    }
                });
            }

            @Override
            public void updateUnreadCount(final int count) {
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.updateUnreadCount(count);
                    }
                });
            }
        };
    }

    public void refreshUnreadCount(Context context) {
        // Skipped when there is no listener or no account; the count from
        // MessageManager.getAllMessageUnreadCount reaches the game through the main-looper
        // wrapper.
        if (internalListener != null && accountModel != null) {
            internalListener.updateUnreadCount(MessageManager.getAllMessageUnreadCount(context));
        }
    }

    public void searchMember(Context context, String memberNo, WorkResultListener<RosterModel> listener) {
        RosterManager.getInstance().searchMember(context, memberNo, listener, false, null);
    }

    public void searchFriendList(final Context context, final String memberNo, final int pageSize, final int page, final WorkResultListener<List<RosterModel>> listener) {
        // Each request runs on its own new thread, so the caller returns at once and the result
        // arrives later on that thread through the listener.
        new Thread(new Runnable() {
            @Override
            public void run() {
                IQ reply = RosterManager.request(context, new MegaSearchRosterFriendPacket(memberNo, pageSize, page));
                // A reply of any other type, or null, yields a null list for answer, because
                // instanceof is false for null.
                RosterManager.answer(listener, reply, reply instanceof MegaSearchRosterFriendPacket ? ((MegaSearchRosterFriendPacket) reply).getRosterModels() : null);
            }
        }).start();
    }

    public void searchFriendCount(final Context context, final String memberNo, final WorkResultListener<Integer> listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                IQ reply = RosterManager.request(context, new MegaSearchRosterCountPacket(memberNo));
                // A reply of any other type, or none at all, yields a count of 0.
                RosterManager.answer(listener, reply, reply instanceof MegaSearchRosterCountPacket ? ((MegaSearchRosterCountPacket) reply).getCount() : 0);
            }
        }).start();
    }

    public void getRecommendFriendList(final Context context, final WorkResultListener<ArrayList<RosterModel>> listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                IQ reply = RosterManager.request(context, new MegaRecommendPacket());
                ArrayList<RosterModel> list = new ArrayList<>();
                // Only a recommend reply replaces the stored recommendations: the database is
                // reset first and then refilled from the reply, so old entries do not mix with new
                // ones. Otherwise the list handed to answer stays empty, never null.
                if (reply instanceof MegaRecommendPacket) {
                    RecommendManager.getInstance().resetDatabase(context);
                    RecommendManager.getInstance().addRecommendList(context, (MegaRecommendPacket) reply);
                    list.addAll(((MegaRecommendPacket) reply).getRosterModels());
                }
                RosterManager.answer(listener, reply, list);
            }
        }).start();
    }

    // Members the account picked through a resource ("fb" or "contact"); the social id is not sent.
    public void getSocialCount(Context context, SocialType type, String socialId, final WorkResultListener<Integer> listener) {
        // Sends the action "count" with the resource id and no member, and passes on the count
        // carried by the reply packet.
        sync(context, new MegaSocialSyncPacket("count", resourceId(type), null), new WorkResultListener<MegaSocialSyncPacket>() {
            @Override
            public void onResult(MegaSocialSyncPacket result) {
                listener.onResult(result.getCount());
            }

            @Override
            public void onFail(int errorCode, String message) {
                listener.onFail(errorCode, message);
            }
        });
    }

    public void addSocialFriend(Context context, SocialType type, String memberNo, final WorkResultListener<String> listener) {
        // Sends the action "add" with the resource id and the member, and reports the member
        // number that the reply carries.
        sync(context, new MegaSocialSyncPacket("add", resourceId(type), memberNo), new WorkResultListener<MegaSocialSyncPacket>() {
            @Override
            public void onResult(MegaSocialSyncPacket result) {
                listener.onResult(result.getMemberNo());
            }

            @Override
            public void onFail(int errorCode, String message) {
                listener.onFail(errorCode, message);
            }
        });
    }

    public void removeSocialFriend(Context context, String memberNo, final WorkResultListener<Boolean> listener) {
        // Sends the action "remove" with no resource id; any reply that reaches onResult is
        // reported as true.
        sync(context, new MegaSocialSyncPacket("remove", null, memberNo), new WorkResultListener<MegaSocialSyncPacket>() {
            @Override
            public void onResult(MegaSocialSyncPacket result) {
                listener.onResult(true);
            }

            @Override
            public void onFail(int errorCode, String message) {
                listener.onFail(errorCode, message);
            }
        });
    }

    private static String resourceId(SocialType type) {
        // FACEBOOK maps to "fb", CONTACT maps to "contact", and every other type, null included,
        // maps to Define.RELATION_MESSENGER_ID.
        return type == SocialType.FACEBOOK ? "fb" : type == SocialType.CONTACT ? "contact" : Define.RELATION_MESSENGER_ID;
    }

    /**
     * The shared worker for the three social calls: it starts one new thread per call and passes a
     * reply of the same packet type, or null otherwise, to answer.
     */
    private void sync(final Context context, final MegaSocialSyncPacket packet, final WorkResultListener<MegaSocialSyncPacket> listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                IQ reply = RosterManager.request(context, packet);
                RosterManager.answer(listener, reply, reply instanceof MegaSocialSyncPacket ? (MegaSocialSyncPacket) reply : null);
            }
        }).start();
    }

    // Lifts a block: the member leaves the roster.
    public void removeFriend(Context context, String memberNo, WorkResultListener<Boolean> listener) {
        // Wrapped in a one-element list because RosterManager.removeFriend takes a list of member
        // numbers.
        ArrayList<String> memberNos = new ArrayList<>();
        memberNos.add(memberNo);
        RosterManager.getInstance().removeFriend(context, memberNos, listener, false, null);
    }

    // A new profile picture (file name under the profile host) and, when given, platform name,
    // published in the presence.
    public void updateUserPlatformInfo(Context context, String platformName, String profileImageFileName) {
        // Does nothing before startMessengerService or after logout.
        if (accountModel == null) return;
        // A null platformName keeps the current one, but the profile file name is always replaced,
        // even with null.
        if (platformName != null) accountModel.setPlatformName(platformName);
        accountModel.setProfileUrl(profileImageFileName);
        // The presence also carries the account's current platform name and status message, so
        // those are sent again alongside the new picture.
        ConnectionManager.getInstance(context).updateOnlinePresense(accountModel.getPlatformName(), profileImageFileName, accountModel.getStatusMessage());
    }

    // Sends the game's message or help message (api 13) to the receiver it names and stores it.
    public void sendJsonToMessage(Context context, String requestId, JSONObject params) {
        // With no account, nothing is parsed and the message is dropped. Otherwise params is
        // turned into its JSON text (String.valueOf gives "null" for a null params) and parsed; a
        // null result is logged with the request id.
        MegaMessage megaMessage = accountModel == null ? null : MessageManager.parseJsonToHelpMessage(context, String.valueOf(params));
        if (megaMessage == null) {
            Logger.e(TAG, "sendJsonToMessage " + requestId + " : not sent");
            return;
        }
        // Stored locally before the packet is handed to the connection, so the local copy already
        // exists when it is sent.
        MessageManager.insertSendSingleMessage(context, megaMessage);
        ConnectionManager.getInstance(context).sendPacket(megaMessage.getMessage(), true);
    }

    public void resumeMessengerService(Context context) {
        // Re-sends the Active start intent; without an account there is nothing to log in with, so
        // the call is skipped.
        if (accountModel != null) startService(context, ActiveState.Active);
    }

    public void resume(Context context) {
        // Moves only Pause to Active; a Close left by gameDestroy stays closed, unlike
        // resumeMessengerService, which starts the service again.
        if (MessengerService.getActiveState() == ActiveState.Pause) MessengerService.setActiveState(ActiveState.Active);
    }

    public void pauseMessengerService(Context context) {
        // Unlike pause, this sets Pause from any state, Close included, as long as an account is
        // held.
        if (accountModel != null) MessengerService.setActiveState(ActiveState.Pause);
    }

    public void pause(Context context) {
        if (MessengerService.getActiveState() == ActiveState.Active) MessengerService.setActiveState(ActiveState.Pause);
    }

    public void renewAccessToken(Context context, String accessToken) {
        // Only the in-memory account changes; stored account info keeps the old token until
        // startMessengerService or setGameCharacterName saves the account again.
        if (accountModel != null) accountModel.setAccessToken(accessToken);
    }

    public void setGameCharacterName(Context context, String characterName, String characterNo) {
        if (accountModel == null) return;
        accountModel.setCharacterName(characterName);
        accountModel.setCharacterNo(characterNo);
        MessengerFilePreferences.getInstance(context).updateAccountInfo(accountModel, accountModel.getMemberNo());
        // Asks the server for user info again only while logged in; otherwise the new character is
        // just saved.
        if (ConnectionManager.getInstance(context).isLogin()) ConnectionManager.getInstance(context).requestUserInfo();
    }

    public void logout(Context context) {
        // Closes the connection and service first, then drops the account and roster, so guarded
        // calls do nothing until the next startMessengerService.
        gameDestroy(context);
        accountModel = null;
        RosterManager.getInstance().clear();
    }

    public void gameDestroy(Context context) {
        // Sets Close before disconnecting and stopping the service; the account is kept, so
        // resumeMessengerService can start the service again.
        MessengerService.setActiveState(ActiveState.Close);
        ConnectionManager.getInstance(context).disConnect();
        context.stopService(new Intent(context, MessengerService.class));
    }

    // The messenger's windows are full-screen overlay windows (TYPE_PHONE, this code's target SDK
    // 23; needs the overlay permission) whose root is the window's view; each removes itself.
    private static void addWindow(Context context, View view) {
        // Flags of 0 leave the window focusable, so it receives key and text input.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_PHONE, 0, PixelFormat.TRANSLUCENT);
        // Resizes the window above the soft keyboard so the chat input stays visible.
        params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).addView(view, params);
    }

    public void openMessengerMainWindow(Context context, boolean fromStoveHome, TabState tabState, ViewCloseListener listener) {
        addWindow(context, new MessengerMainView(context, fromStoveHome, tabState, listener));
    }

    public void openMessengerRoomWindow(Context context, String memberNo, RoomType roomType, OpenRoomType openRoomType, ViewCloseListener listener) {
        // Opens the room named by the member number with widget mode off.
        addWindow(context, new MessengerChatRoomView(context, memberNo, roomType, false, listener));
    }

    // The quick room: the alert's room with the voice panel in widget mode.
    public void openQuickMessengerRoomWindow(Context context, MessageAlert messageAlert, ViewCloseListener listener) {
        // messageAlert must be non-null and carry a room id and a room type.
        addWindow(context, new MessengerChatRoomView(context, messageAlert.getRoomId(), messageAlert.getRoomType(), true, listener));
    }
}
