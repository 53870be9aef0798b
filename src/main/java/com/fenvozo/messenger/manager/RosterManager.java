/*
 * Keeps member data for the signed-in account: a memory cache in front of the roster table,
 * resource rows per member, and the friend operations that change the server roster. Server calls
 * run on worker threads through request, which sends an IQ and blocks for the reply with the same
 * packet id. They finish with answer, which calls the listener on the main looper. Reads go to the
 * cache first and then to the table; write paths update both together. Roster pushes become batch
 * operations through updateRosterEntry, which also starts a background member search to fill the
 * resource rows.
 */
package com.fenvozo.messenger.manager;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.fenvozo.messenger.Define;
import com.fenvozo.messenger.database.ProviderManager;
import com.fenvozo.messenger.listener.WorkResultListener;
import com.fenvozo.messenger.model.RosterModel;
import com.fenvozo.messenger.sdk.MessengerSDK;
import com.fenvozo.messenger.state.PresenceSatus;
import com.fenvozo.messenger.util.Logger;
import com.fenvozo.messenger.xmpp.extension.PresenceInfoExtension;
import com.fenvozo.messenger.xmpp.iq.MegaSearchSingleRosterPacket;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

// Members known to the account: a memory cache over the roster table, and friend add/remove/block
// as roster sets (no subscription = pick, "none" = block, "remove" = unpick or unblock).
public class RosterManager {
    private static final String TAG = "RosterManager";
    /**
     * Lets answer deliver results on the main thread whichever worker thread produced them.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static RosterManager rosterManager;
    /**
     * Member number to model, filled by getRosterModel and by each write path; cached models are
     * shared, and updatePresence edits them in place.
     */
    private final HashMap<String, RosterModel> cache = new HashMap<>();

    public static synchronized RosterManager getInstance() {
        if (rosterManager == null) {
            rosterManager = new RosterManager();
        }
        return rosterManager;
    }

    // Sends the IQ and waits for its answer; null when not logged in or when no answer came in time.
    public static IQ request(Context context, IQ iq) {
        ConnectionManager cm = ConnectionManager.getInstance(context);
        // Nothing is sent then; answer turns the null into a failure.
        if (!cm.isLogin()) return null;
        // Created before sending so a reply that comes back quickly is still collected; the packet
        // id filter passes only the reply to this IQ.
        PacketCollector collector = cm.createPacketCollector(new PacketIDFilter(iq.getPacketID()));
        cm.getXmppConnection().sendPacket(iq);
        // Returns null once the timeout passes; the cast expects the matching packet to be an IQ.
        IQ reply = (IQ) collector.nextResult(ConnectionManager.PACKET_COLLECTOR_TIME_OUT);
        // Unregisters the collector after the wait, whether or not a reply came.
        collector.cancel();
        return reply;
    }

    // Answers on the main looper: onResult(result) for a result IQ, onFail otherwise.
    public static <T> void answer(final WorkResultListener<T> listener, final IQ reply, final T result) {
        if (listener == null) return;
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (reply == null) {
                    // A null reply covers both not logged in and timeout, reported with code -1.
                    listener.onFail(-1, "no answer from the messenger server");
                } else if (reply.getType() == IQ.Type.ERROR) {
                    // Code and text come from the XMPP error element.
                    listener.onFail(reply.getError().getCode(), reply.getError().toString());
                } else {
                    // Any non-error reply counts as success, and the caller's result is passed
                    // instead of the reply itself; searchMember passes the model it parsed.
                    listener.onResult(result);
                }
            }
        });
    }

    private static String account(Context context) {
        // The account model is dereferenced, so every caller needs a logged-in account.
        return MessengerSDK.getInstance().getAccountModel(context).getMemberNo();
    }

    public synchronized void clear() {
        cache.clear();
    }

    public RosterModel getRosterModel(String memberNo) {
        synchronized (this) {
            // The lock is released during the database query, so two threads may both query and
            // the later put wins.
            if (cache.containsKey(memberNo)) return cache.get(memberNo);
        }
        Context context = MessengerSDK.getInstance().getContext();
        // No context or no account gives null, and nothing is cached.
        if (context == null || MessengerSDK.getInstance().getAccountModel(context) == null) return null;
        RosterModel model = null;
        Cursor c = context.getContentResolver().query(ProviderManager.getInstance(context).getChatRosterUri(), null,
                "account=? AND member_no=?", new String[]{account(context), memberNo}, null);
        if (c != null) {
            // A missing row returns null without caching, so the next call queries again.
            if (c.moveToFirst()) {
                model = new RosterModel(memberNo, c.getString(c.getColumnIndexOrThrow("display_name")));
                model.setProfileUrl(c.getString(c.getColumnIndexOrThrow("profile_url")));
                model.setStatusMsg(c.getString(c.getColumnIndexOrThrow("status_message")));
                model.setSubscription(c.getString(c.getColumnIndexOrThrow("subscription")));
                synchronized (this) {
                    cache.put(memberNo, model);
                }
            }
            c.close();
        }
        return model;
    }

    // Looks the member up on the server and stores it; the result may be null on failure.
    public void searchMember(final Context context, final String memberNo, final WorkResultListener<RosterModel> listener, boolean showProgress, View progressParent) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                IQ reply = request(context, new MegaSearchSingleRosterPacket(memberNo));
                // Null when no reply came or the reply is of another packet type.
                RosterModel model = reply instanceof MegaSearchSingleRosterPacket ? ((MegaSearchSingleRosterPacket) reply).getRosterModel() : null;
                if (model != null && reply.getType() == IQ.Type.RESULT) {
                    storeMember(context, model);
                }
                answer(listener, reply, model);
            }
        }).start();
    }

    // Roster row and resource rows (games played, and the resources through which the account
    // picked the member) of a member found on the server.
    public void storeMember(Context context, RosterModel model) {
        String account = account(context);
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // All of the member's resource rows are deleted first, so afterwards they mirror this
        // search alone.
        ops.add(ContentProviderOperation.newDelete(ProviderManager.getInstance(context).getResouceInfoUri())
                .withSelection("account=? AND memberno=?", new String[]{account, model.getMemberNo()}).build());
        // The game list may be absent and is then skipped.
        if (model.getGameInfoList() != null) {
            for (RosterModel.GameInfo game : model.getGameInfoList()) {
                ops.add(resourceInsert(context, account, model.getMemberNo(), game.getGameId(), game.getTimestamp()));
            }
        }
        for (RosterModel.Relation relation : model.getRelationList()) {
            // Keeps only relations held by this account: with account "100", relations from "100"
            // via "r1" and from "300" store only "r1".
            if (account.equals(relation.getMemberNo())) {
                ops.add(resourceInsert(context, account, model.getMemberNo(), relation.getResourceId(), relation.getTimestamp()));
            }
        }
        try {
            // A batch failure is only logged; the roster row is still written below.
            context.getContentResolver().applyBatch(ProviderManager.providerAuthority, ops);
        } catch (Exception e) {
            Logger.e(TAG, "storeMember " + e);
        }
        updateRosterModel(context, model);
    }

    private static ContentProviderOperation resourceInsert(Context context, String account, String memberNo, String resourceId, long timestamp) {
        return ContentProviderOperation.newInsert(ProviderManager.getInstance(context).getResouceInfoUri())
                .withValue("account", account).withValue("memberno", memberNo)
                .withValue("resource_id", resourceId).withValue("relationTimestamp", timestamp).build();
    }

    // Caches the member and writes its row, keeping the presence status of an existing row.
    public void updateRosterModel(Context context, RosterModel model) {
        synchronized (this) {
            cache.put(model.getMemberNo(), model);
        }
        ContentValues cv = new ContentValues();
        cv.put("display_name", model.getDisplayName());
        cv.put("profile_url", model.getProfileUrlKey());
        cv.put("status_message", model.getStatusMsg());
        cv.put("subscription", model.getSubscription());
        String[] args = {account(context), model.getMemberNo()};
        // Update first; zero matched rows means the member is new, so the key columns are added
        // and the row is inserted.
        if (context.getContentResolver().update(ProviderManager.getInstance(context).getChatRosterUri(), cv, "account=? AND member_no=?", args) == 0) {
            cv.put("account", args[0]);
            cv.put("member_no", args[1]);
            context.getContentResolver().insert(ProviderManager.getInstance(context).getChatRosterUri(), cv);
        }
    }

    // Synchronized with the roster writes of ConnectionManager, which read the presence before they write.
    public synchronized void updatePresence(Context context, Presence presence) {
        String memberNo = StringUtils.parseName(presence.getFrom());
        ContentValues cv = new ContentValues();
        // Only the available type counts as online; unavailable and every other type store
        // offline.
        cv.put("status", (presence.getType() == Presence.Type.available ? PresenceSatus.Online : PresenceSatus.Offline).getNumber());
        PresenceInfoExtension info = (PresenceInfoExtension) presence.getExtension("info", "smilegate.presence.info");
        // May query the table inside this synchronized method; the monitor is reentrant, so
        // getRosterModel's own locking does not block.
        RosterModel model = getRosterModel(memberNo);
        if (info != null) {
            // A profile URL replaces the stored one only when the extension carries it, while the
            // status message is overwritten whenever the extension is present, even with null.
            if (info.getProfileUrl() != null) cv.put("profile_url", info.getProfileUrl());
            cv.put("status_message", info.getStatusMessage());
            if (model != null) {
                if (info.getProfileUrl() != null) model.setProfileUrl(info.getProfileUrl());
                model.setStatusMsg(info.getStatusMessage());
            }
        }
        // Update only, so a member without a roster row gets nothing written.
        context.getContentResolver().update(ProviderManager.getInstance(context).getChatRosterUri(), cv,
                "account=? AND member_no=?", new String[]{account(context), memberNo});
    }

    public ContentProviderOperation removeRosterDataBaseOperation(Context context, String memberNo) {
        synchronized (this) {
            // The cache entry goes at once, before the caller applies the returned delete.
            cache.remove(memberNo);
        }
        return ContentProviderOperation.newDelete(ProviderManager.getInstance(context).getChatRosterUri())
                .withSelection("account=? AND member_no=?", new String[]{account(context), memberNo}).build();
    }

    // Adds the write of one roster entry with its presence to ops; names and profile fields the
    // entry lacks are kept from the stored member. Its relation and game rows come from a member
    // search, as for any member found on the server.
    public void updateRosterEntry(Context context, RosterEntry entry, Presence presence, ArrayList<ContentProviderOperation> ops) {
        String memberNo = StringUtils.parseName(entry.getUser());
        RosterModel old = getRosterModel(memberNo);
        // A null or empty entry name falls back to the stored display name, or to null when the
        // member is unknown.
        RosterModel model = new RosterModel(memberNo, entry.getName() != null && entry.getName().length() > 0 ? entry.getName() : old == null ? null : old.getDisplayName());
        model.setSubscription(entry.getType().toString());
        // A null presence leaves the member offline and takes the profile fields from the stored
        // member.
        PresenceInfoExtension info = presence == null ? null : (PresenceInfoExtension) presence.getExtension("info", "smilegate.presence.info");
        model.setProfileUrl(info != null && info.getProfileUrl() != null ? info.getProfileUrl() : old == null ? null : old.getProfileUrlKey());
        // With the extension present its status message is used even when null.
        model.setStatusMsg(info != null ? info.getStatusMessage() : old == null ? null : old.getStatusMsg());
        synchronized (this) {
            cache.put(memberNo, model);
        }
        boolean online = presence != null && presence.getType() == Presence.Type.available;
        ops.add(ContentProviderOperation.newInsert(ProviderManager.getInstance(context).getChatRosterUri())
                .withValue("account", account(context)).withValue("member_no", memberNo)
                .withValue("display_name", model.getDisplayName()).withValue("profile_url", model.getProfileUrlKey())
                .withValue("status_message", model.getStatusMsg()).withValue("subscription", model.getSubscription())
                .withValue("status", (online ? PresenceSatus.Online : PresenceSatus.Offline).getNumber()).build());
        // Runs on its own thread with no listener, so its writes can land before or after the
        // caller applies ops.
        searchMember(context, memberNo, null, false, null);
    }

    public void addFriend(Context context, String memberNo, String displayName, WorkResultListener<Boolean> listener, boolean showProgress, View progressParent) {
        ArrayList<String> memberNos = new ArrayList<>();
        memberNos.add(memberNo);
        // Wraps the single member in a list so it shares the roster set path with remove and
        // block.
        setRosterItems(context, memberNos, null, listener);
    }

    public void removeFriend(Context context, ArrayList<String> memberNos, WorkResultListener<Boolean> listener, boolean showProgress, View progressParent) {
        setRosterItems(context, memberNos, RosterPacket.ItemType.remove, listener);
    }

    public void blockFriend(Context context, ArrayList<String> memberNos, WorkResultListener<Boolean> listener, boolean showProgress, View progressParent) {
        setRosterItems(context, memberNos, RosterPacket.ItemType.none, listener);
    }

    // One roster set per member; the server answers and pushes the changed items, which the
    // roster listener writes to the table. Stops at the first member that fails.
    private void setRosterItems(final Context context, final List<String> memberNos, final RosterPacket.ItemType type, final WorkResultListener<Boolean> listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stays null for an empty list, which answer reports as a failure.
                IQ reply = null;
                for (String memberNo : memberNos) {
                    RosterPacket packet = new RosterPacket();
                    packet.setType(IQ.Type.SET);
                    // The JID is the member number at the chat host, so "200" becomes "200@" +
                    // CHAT_SERVER_HOST, with no name.
                    RosterPacket.Item item = new RosterPacket.Item(memberNo + "@" + Define.CHAT_SERVER_HOST, null);
                    item.setItemType(type);
                    packet.addRosterItem(item);
                    reply = request(context, packet);
                    // Members before a failure keep their change on the server and later ones are
                    // not sent; only the last reply is answered, so success means every member
                    // succeeded.
                    if (reply == null || reply.getType() == IQ.Type.ERROR) break;
                }
                answer(listener, reply, true);
            }
        }).start();
    }
}
