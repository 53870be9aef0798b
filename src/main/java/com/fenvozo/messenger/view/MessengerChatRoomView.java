/*
 * Builds its UI in the constructor but does no work with the room until it is attached:
 * onAttachedToWindow registers the room with RoomManager, loads group members, marks messages read
 * and starts an observer-driven query, while onDetachedFromWindow drops the observer, releases the
 * conversation only if this room still holds it, and closes the cursor. List queries run through
 * AsyncQueryHandler off the UI thread and hand their cursor to the adapter in onQueryComplete. The
 * view lives directly in the WindowManager, so closing means removing itself from that manager,
 * after which the ViewCloseListener hears whether the close came from the button or from Back.
 */
package com.fenvozo.messenger.view;

import android.content.AsyncQueryHandler;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvozo.messenger.database.ProviderManager;
import com.fenvozo.messenger.listener.ViewCloseListener;
import com.fenvozo.messenger.manager.ConnectionManager;
import com.fenvozo.messenger.manager.MessageManager;
import com.fenvozo.messenger.manager.RoomManager;
import com.fenvozo.messenger.manager.RosterManager;
import com.fenvozo.messenger.manager.VoiceRecordManager;
import com.fenvozo.messenger.model.RosterModel;
import com.fenvozo.messenger.sdk.MessengerSDK;
import com.fenvozo.messenger.state.MessageType;
import com.fenvozo.messenger.state.RoomState;
import com.fenvozo.messenger.state.RoomType;
import com.fenvozo.messenger.util.P;

import java.util.ArrayList;
import java.util.List;

// Root of a chat room window, and of the quick room (widget mode: the voice panel in widget mode).
// Shows the room's rows of the chat message table, re-read on every change of the messenger's
// tables; sends typed text and recorded voice to the room. The room is the open conversation
// while the window is up.
public class MessengerChatRoomView extends RelativeLayout implements View.OnClickListener,
        MessengerVoiceRecordView.VoiceSendListener {
    /**
     * For a Single room this is the peer's member number, looked up in the roster for the title
     * and used alone as the unread list; in both room types it is matched against msg_from and
     * msg_to.
     */
    private String roomId;
    private RoomType roomType;
    private ViewCloseListener viewCloseListener;
    /**
     * Signed-in member number, read once at construction; it scopes every query and marks the
     * user's own bubbles.
     */
    private String account;
    private EditText etMessage;
    private TextView tvAlert;
    private View btClose;
    private View btSend;
    private MessengerVoiceRecordView voiceRecordView;
    /**
     * Holds the current query cursor; changeCursor closes the previous one on each swap, and
     * detach passes null to close the last.
     */
    private CursorAdapter adapter;
    private AsyncQueryHandler queryHandler;
    /**
     * Its Handler is bound to the constructing thread's Looper, so onChange runs there and starts
     * the re-query from that thread.
     */
    private ContentObserver observer;

    public MessengerChatRoomView(Context context, String roomId, RoomType roomType, boolean widgetMode, ViewCloseListener viewCloseListener) {
        super(context);
        this.roomId = roomId;
        this.roomType = roomType;
        this.viewCloseListener = viewCloseListener;
        // account is the receiver of equals in bindView and unreadList, so the account model must
        // give a non-null member number here.
        account = MessengerSDK.getInstance().getAccountModel(context).getMemberNo();
        LayoutInflater.from(context).inflate(P.getLayoutId(context, "mview_chat_room"), this);

        btClose = findViewById(P.getIdsId(context, "bt_room_left"));
        btClose.setOnClickListener(this);
        btSend = findViewById(P.getIdsId(context, "btn_send"));
        btSend.setOnClickListener(this);
        findViewById(P.getIdsId(context, "ib_voice")).setOnClickListener(this);
        etMessage = (EditText) findViewById(P.getIdsId(context, "et_message"));
        tvAlert = (TextView) findViewById(P.getIdsId(context, "tv_widget_msg_alert"));
        voiceRecordView = (MessengerVoiceRecordView) findViewById(P.getIdsId(context, "record_view"));
        // widgetMode only reaches the record view; the room view itself behaves the same in both
        // modes.
        voiceRecordView.setWidgetMode(widgetMode);
        voiceRecordView.setVoiceSendListener(this);

        // Group rooms, and peers missing from the roster or with an empty display name, show the
        // raw roomId as title.
        RosterModel roster = roomType == RoomType.Single ? RosterManager.getInstance().getRosterModel(roomId) : null;
        ((TextView) findViewById(P.getIdsId(context, "tv_room_name")))
                .setText(roster != null && !P.isNull(roster.getDisplayName()) ? roster.getDisplayName() : roomId);

        // Auto-requery is off, so refreshes come only from the observer's new query and never from
        // the cursor itself.
        adapter = new CursorAdapter(context, null, false) {
            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                return LayoutInflater.from(context).inflate(P.getLayoutId(context, "list_chat_bubble"), parent, false);
            }

            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                String from = cursor.getString(cursor.getColumnIndex("msg_from"));
                // The sender label is the "me" string for the user's own messages, otherwise the
                // nickname, or msg_from when the nickname is null or empty.
                String nick = cursor.getString(cursor.getColumnIndex("sender_nick"));
                // Voice bubbles show a fixed label instead of the message column; every other type
                // shows the message text.
                boolean voice = cursor.getInt(cursor.getColumnIndex("msg_message_type")) == MessageType.voice.getNumber();
                ((TextView) view.findViewById(P.getIdsId(context, "tv_serder_name")))
                        .setText(account.equals(from) ? P.getString(context, "messenger_ui_label_me") : P.isNull(nick) ? from : nick);
                ((TextView) view.findViewById(P.getIdsId(context, "tvMsg")))
                        .setText(voice ? P.getString(context, "chattinglist_ui_lable_lastvoice") : cursor.getString(cursor.getColumnIndex("message")));
            }
        };
        ((ListView) findViewById(P.getIdsId(context, "lv_chat_bubble"))).setAdapter(adapter);
        queryHandler = new AsyncQueryHandler(context.getContentResolver()) {
            @Override
            protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
                // changeCursor closes the previous cursor; a null cursor from a failed query
                // empties the list.
                adapter.changeCursor(cursor);
            }
        };
        observer = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                // selfChange is ignored; each notification starts a new async query, and
                // overlapping queries each swap in their cursor as they finish.
                query();
            }
        };
    }

    private void query() {
        // Rows for this account sent by or to roomId with the room's thread type, oldest first by
        // msg_date; e.g. a Single room with peer 42 matches messages from 42 and to 42 with type
        // 0.
        queryHandler.startQuery(0, null, ProviderManager.getInstance(getContext()).getChatMessageUri(), null,
                "account=? AND (msg_from=? OR msg_to=?) AND msg_thread_type=?",
                new String[]{account, roomId, roomId, String.valueOf(roomType.getNumber())}, "msg_date");
    }

    // The room becomes the open conversation (with its members for a group room), its messages
    // are marked read, and its rows are read now and on every change.
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        RoomManager.getInstance().setCurrentConversation(roomId, RoomState.Open, null);
        if (roomType == RoomType.Multi) {
            List<RosterModel> members = new ArrayList<RosterModel>();
            // A synchronous query on the calling thread; each row becomes a RosterModel built from
            // its member number and null.
            Cursor c = getContext().getContentResolver().query(ProviderManager.getInstance(getContext()).getRoomMemberUri(), null,
                    ProviderManager.ROOM_MEMBER_ACCOUNT + "=? AND " + ProviderManager.ROOM_MEMBER_ROOM_ID + "=?", new String[]{account, roomId}, null);
            while (c.moveToNext()) {
                members.add(new RosterModel(c.getString(c.getColumnIndex(ProviderManager.ROOM_MEMBER_MEMBER_NO)), null));
            }
            c.close();
            // Only group rooms load members; a Single room's unread list is roomId alone.
            RoomManager.getInstance().inGroupRoomMember(members);
        }
        MessageManager.updateAllMesageReadCount(getContext(), roomId);
        // notifyForDescendants is true, so a change to any URI under the authority, not only the
        // chat message URI, triggers onChange.
        getContext().getContentResolver().registerContentObserver(Uri.parse("content://" + ProviderManager.providerAuthority), true, observer);
        // The first query runs after registration, so a change arriving between the two still
        // causes a re-read.
        query();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Unregistered first, so later changes start no new query once the view has left the
        // window.
        getContext().getContentResolver().unregisterContentObserver(observer);
        // Another room view may have become the current conversation meanwhile; clearing only when
        // this room still holds it keeps closing one view from closing another's conversation.
        if (roomId.equals(RoomManager.getInstance().getCurrentConversationRoomId())) {
            RoomManager.getInstance().setCurrentConversation(null, RoomState.Close, null);
        }
        // Swapping in null closes the last cursor and empties the list.
        adapter.changeCursor(null);
    }

    // Members who have not read a message yet: "id1,id2," (the peer, or the other room members).
    private String unreadList() {
        // E.g. peer 42 gives "42,", and a group of the user, 7 and 9 gives "7,9,".
        if (roomType == RoomType.Single) return roomId + ",";
        StringBuilder sb = new StringBuilder();
        for (RosterModel member : RoomManager.getInstance().getCurrentConversationMembers()) {
            // The user's own account is skipped, so the sender never counts as an unread reader.
            if (!account.equals(member.getMemberNo())) sb.append(member.getMemberNo()).append(",");
        }
        return sb.toString();
    }

    @Override
    public void onClick(View v) {
        if (v == btClose) {
            // The view removes itself first; the listener is told afterwards, with onClose for the
            // button and onBack for the Back key.
            removeWindow();
            if (viewCloseListener != null) viewCloseListener.onClose(this);
        } else if (v == btSend) {
            // Trimmed, so whitespace-only input sends nothing and leaves the field as typed; the
            // field is cleared only after a non-empty send.
            String text = etMessage.getText().toString().trim();
            if (text.length() > 0) {
                ConnectionManager.getInstance(getContext()).sendMessagePacket(roomId, text, unreadList(), roomType);
                etMessage.setText("");
            }
        } else {
            // Any other clicked view is ib_voice, the only other view given this listener.
            voiceRecordView.show();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Keys other than Back go to the children as usual, e.g. typing in etMessage.
        if (event.getKeyCode() != KeyEvent.KEYCODE_BACK) return super.dispatchKeyEvent(event);
        // Both Back down and up are consumed, but only the up event closes; a null parent means
        // the view is already removed, so a repeated up does nothing.
        if (event.getAction() == KeyEvent.ACTION_UP && getParent() != null) {
            removeWindow();
            if (viewCloseListener != null) viewCloseListener.onBack(this);
        }
        return true;
    }

    /**
     * The view must have been added through this WindowManager; removal detaches it, which runs
     * the cleanup in onDetachedFromWindow.
     */
    private void removeWindow() {
        ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).removeView(this);
    }

    @Override
    public void sendVoice() {
        // Sends the recording VoiceRecordManager currently names, with the same unread list that
        // text messages use.
        VoiceRecordManager.getInstance().sendVoice(getContext(), VoiceRecordManager.getInstance().getFileName(), roomId, unreadList(), roomType);
    }

    @Override
    public void msgAlert(String text, int visible) {
        // Called from the record view; visible is a View visibility constant such as VISIBLE or
        // GONE.
        tvAlert.setText(text);
        tvAlert.setVisibility(visible);
    }
}
