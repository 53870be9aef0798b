/*
 * Covers two things: database batches for the account's room and room member rows, and in-memory
 * state of the room on screen, which the room window sets and message handling reads.
 * syncParticipatedRoom fetches the room list on a worker thread through RosterManager.request. It
 * writes each room with invitedGroupRoom and reports through RosterManager.answer on the main
 * looper. updateSingleRoomThread and updateMultiRoomThread only build operations; their callers
 * apply them.
 */
package com.fenvozo.messenger.manager;

import android.content.ContentProviderOperation;
import android.content.Context;

import com.fenvozo.messenger.database.ProviderManager;
import com.fenvozo.messenger.listener.WorkResultListener;
import com.fenvozo.messenger.model.MegaMessage;
import com.fenvozo.messenger.model.RosterModel;
import com.fenvozo.messenger.sdk.MessengerSDK;
import com.fenvozo.messenger.state.RoomState;
import com.fenvozo.messenger.state.RoomType;
import com.fenvozo.messenger.util.Logger;
import com.fenvozo.messenger.xmpp.iq.MegaGroupPacket;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

// Rooms of the account (room and room member tables) and the room open on screen.
public class RoomManager {
    private static final String TAG = "RoomManager";
    private static RoomManager roomManager;
    private String currentRoomId;
    /**
     * Close until the room window reports a state.
     */
    private RoomState currentState = RoomState.Close;
    /**
     * Changes lock the list itself; getCurrentConversationMembers hands out this same list, so a
     * caller iterating it while members change needs to lock it too.
     */
    private final List<RosterModel> currentMembers = new ArrayList<>();
    private WorkResultListener<MegaMessage> roomListener;

    public static synchronized RoomManager getInstance() {
        if (roomManager == null) {
            roomManager = new RoomManager();
        }
        return roomManager;
    }

    public String getCurrentConversationRoomId() {
        return currentRoomId;
    }

    public RoomState getCurrentConversationState() {
        return currentState;
    }

    // Set by the room window: the open room (null when none), its state, and who hears of new
    // messages arriving in it.
    public void setCurrentConversation(String roomId, RoomState state, WorkResultListener<MegaMessage> listener) {
        // The three fields are set without a lock and the member list is emptied, so the list has
        // to be refilled through inGroupRoomMember after each switch of room.
        currentRoomId = roomId;
        currentState = state;
        roomListener = listener;
        synchronized (currentMembers) {
            currentMembers.clear();
        }
    }

    public List<RosterModel> getCurrentConversationMembers() {
        return currentMembers;
    }

    public void notiUnwatchedMessage(MegaMessage megaMessage) {
        // No-op when no room window has registered; the listener runs on the caller's thread.
        if (roomListener != null) roomListener.onResult(megaMessage);
    }

    public void inGroupRoomMember(List<RosterModel> members) {
        synchronized (currentMembers) {
            // No duplicate check: adding a member twice lists it twice.
            currentMembers.addAll(members);
        }
    }

    public void outGorupRoomMember(List<RosterModel> members) {
        synchronized (currentMembers) {
            for (RosterModel out : members) {
                // Walks backwards so a removal does not shift the next element past the loop, and
                // removes every entry with the same member number.
                for (int i = currentMembers.size() - 1; i >= 0; i--) {
                    if (currentMembers.get(i).getMemberNo().equals(out.getMemberNo())) currentMembers.remove(i);
                }
            }
        }
    }

    // Asks the server for the rooms the account is in and stores them with their members.
    public void syncParticipatedRoom(final Context context, final WorkResultListener<Boolean> listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Blocks this worker thread until the reply arrives or the collector times out.
                IQ reply = RosterManager.request(context, new MegaGroupPacket("list", null, null));
                // On an error or no reply nothing is stored; answer still reports the failure.
                if (reply instanceof MegaGroupPacket && reply.getType() == IQ.Type.RESULT) {
                    for (Map.Entry<String, List<RosterModel>> room : ((MegaGroupPacket) reply).getRooms().entrySet()) {
                        invitedGroupRoom(context, room.getKey(), room.getValue());
                    }
                }
                RosterManager.answer(listener, reply, true);
            }
        }).start();
    }

    public void invitedGroupRoom(Context context, String roomId, List<RosterModel> members) {
        String account = MessengerSDK.getInstance().getAccountModel(context).getMemberNo();
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newInsert(ProviderManager.getInstance(context).getRoomUri())
                .withValue(ProviderManager.ROOM_ACCOUNT, account).withValue(ProviderManager.ROOM_ID, roomId)
                .withValue(ProviderManager.ROOM_TYPE, RoomType.Multi.getNumber()).build());
        // The delete follows the room insert and precedes the member inserts, so the stored
        // members become exactly the given list: stored {1,2,3} with given {2,4} leaves {2,4}.
        ops.add(ContentProviderOperation.newDelete(ProviderManager.getInstance(context).getRoomMemberUri())
                .withSelection(ProviderManager.ROOM_MEMBER_ACCOUNT + "=? AND " + ProviderManager.ROOM_MEMBER_ROOM_ID + "=?", new String[]{account, roomId}).build());
        for (RosterModel member : members) {
            ops.add(memberInsert(context, account, roomId, member.getMemberNo()));
        }
        apply(context, ops);
    }

    public void updateSystemParticipatedMember(Context context, String roomId, List<RosterModel> members, boolean isAdd) {
        String account = MessengerSDK.getInstance().getAccountModel(context).getMemberNo();
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        for (RosterModel member : members) {
            // Only the listed members change; others in the room keep their rows.
            if (isAdd) {
                ops.add(memberInsert(context, account, roomId, member.getMemberNo()));
            } else {
                ops.add(ContentProviderOperation.newDelete(ProviderManager.getInstance(context).getRoomMemberUri())
                        .withSelection(ProviderManager.ROOM_MEMBER_ACCOUNT + "=? AND " + ProviderManager.ROOM_MEMBER_ROOM_ID + "=? AND "
                                + ProviderManager.ROOM_MEMBER_MEMBER_NO + "=?", new String[]{account, roomId, member.getMemberNo()}).build());
            }
        }
        apply(context, ops);
    }

    private static ContentProviderOperation memberInsert(Context context, String account, String roomId, String memberNo) {
        return ContentProviderOperation.newInsert(ProviderManager.getInstance(context).getRoomMemberUri())
                .withValue(ProviderManager.ROOM_MEMBER_ACCOUNT, account).withValue(ProviderManager.ROOM_MEMBER_ROOM_ID, roomId)
                .withValue(ProviderManager.ROOM_MEMBER_MEMBER_NO, memberNo).build();
    }

    private static void apply(Context context, ArrayList<ContentProviderOperation> ops) {
        try {
            // A failure is only logged, so the public methods return normally whether or not the
            // rows were written.
            context.getContentResolver().applyBatch(ProviderManager.providerAuthority, ops);
        } catch (Exception e) {
            Logger.e(TAG, "apply " + e);
        }
    }

    public ContentProviderOperation updateSingleRoomThread(Context context, MegaMessage megaMessage) {
        // Returns the operation unapplied; the caller adds it to its own batch.
        return roomThread(context, megaMessage, RoomType.Single);
    }

    public ContentProviderOperation updateMultiRoomThread(Context context, MegaMessage megaMessage) {
        return roomThread(context, megaMessage, RoomType.Multi);
    }

    // The room row of a message with its last message and date; the room is the end that is not
    // the account (the peer, or the group room).
    private static ContentProviderOperation roomThread(Context context, MegaMessage megaMessage, RoomType roomType) {
        String account = MessengerSDK.getInstance().getAccountModel(context).getMemberNo();
        // parseName keeps the local part of the JID, so "100@host/res" gives "100".
        String from = StringUtils.parseName(megaMessage.getMessage().getFrom());
        return ContentProviderOperation.newInsert(ProviderManager.getInstance(context).getRoomUri())
                .withValue(ProviderManager.ROOM_ACCOUNT, account)
                .withValue(ProviderManager.ROOM_ID, account.equals(from) ? StringUtils.parseName(megaMessage.getMessage().getTo()) : from)
                .withValue(ProviderManager.ROOM_TYPE, roomType.getNumber())
                .withValue(ProviderManager.ROOM_LAST_MESSAGE, megaMessage.getMessage().getBody())
                .withValue(ProviderManager.ROOM_LAST_DATE, megaMessage.getTimeStamp()).build();
    }

    // Names of the members who came in or went out, for the room's notice row.
    public String makeInOuntUserList(Context context, List<RosterModel> members) {
        StringBuilder sb = new StringBuilder();
        for (RosterModel member : members) {
            if (sb.length() > 0) sb.append(",");
            // Joined by a comma without a space, falling back to the member number when the
            // display name is null: names "A" and null for member "7" give "A,7".
            sb.append(member.getDisplayName() != null ? member.getDisplayName() : member.getMemberNo());
        }
        return sb.toString();
    }
}
