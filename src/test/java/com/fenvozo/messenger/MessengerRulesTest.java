/*
 * Checks the rules the messenger jobs depend on, either by calling MessageManager directly or by
 * feeding packets from a peer. Receipts update unread lists and read counts per message, the
 * server's echo of the member's own group message is not stored again, and emoticon messages and
 * pack pushes land in the provider. Where no connection is needed, rows are inserted straight into
 * the provider.
 */
package com.fenvozo.messenger;

import static com.fenvozo.messenger.MessengerTestSupport.*;
import static org.junit.Assert.*;

import android.content.ContentValues;
import android.net.Uri;

import com.fenvozo.messenger.database.ProviderManager;
import com.fenvozo.messenger.manager.MessageManager;
import com.fenvozo.messenger.model.EmoticonItem;
import com.fenvozo.messenger.model.MegaMessage;
import com.fenvozo.messenger.state.EmoticonItemType;
import com.fenvozo.messenger.state.MessageType;
import com.fenvozo.messenger.state.RoomType;
import com.fenvozo.messenger.state.SendState;
import com.fenvozo.messenger.xmpp.extension.EmoticonExtension;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ChatServer;
import standin.Members;

// The rules the jobs rest on: read receipts in the provider, the own-echo dedupe, emoticon handling.
@RunWith(RobolectricTestRunner.class)
public class MessengerRulesTest {
    @BeforeClass
    public static void startServers() {
        servers();
    }

    @Before
    @After
    public void reset() throws Exception {
        tearDown();
    }

    /**
     * Inserts a sent group-room row with two unread readers, 12 and 112, plus an msg_date that
     * orders the rows for the receipts below.
     */
    private static void sent(String account, String msgId, String room, long date) {
        ContentValues cv = new ContentValues();
        cv.put("account", account);
        cv.put("msgId", msgId);
        cv.put("msg_from", account);
        cv.put("msg_to", room);
        cv.put("msg_date", date);
        cv.put("unread_userlist", "12,112,");
        cv.put("msg_thread_type", RoomType.Multi.getNumber());
        ctx().getContentResolver().insert(messages(), cv);
    }

    @Test
    public void receiptTakesOnlyItsReaderOutAndReadsARowLeftWithNone() {
        Members.Member me = Members.create("Alice");
        start(me, MARKET); // the account, no connection needed
        sent(me.memberNo, "m1", "r1", 1000);
        sent(me.memberNo, "m2", "r1", 2000);
        sent(me.memberNo, "m3", "r1", 3000);
        // Worked through: the receipt from 12 on m2 has the last flag true and clears 12 from m2
        // and the older m1 but not m3. The receipt from 112 on m1 has it false and clears only m1.
        // So m1 ends empty with count 0, m2 keeps 112 with count 1, and m3 keeps both.
        MessageManager.updateReceivedReadCount(ctx(), "r1", "m2", "12", 0, true);
        // The reader is given as a full address with resource; only its member number is taken out
        // of the list.
        MessageManager.updateReceivedReadCount(ctx(), "r1", "m1", "112@" + HOST + "/" + MARKET, 0, false);
        String sel = "account=? AND msgId=?";
        assertEquals("", value(messages(), "unread_userlist", sel, me.memberNo, "m1"));
        assertEquals("0", value(messages(), "msg_read_count", sel, me.memberNo, "m1"));
        assertEquals("112,", value(messages(), "unread_userlist", sel, me.memberNo, "m2"));
        assertEquals("1", value(messages(), "msg_read_count", sel, me.memberNo, "m2"));
        assertEquals("12,112,", value(messages(), "unread_userlist", sel, me.memberNo, "m3"));
    }

    @Test
    public void ownGroupMessageEchoedByTheServerIsNotStoredTwice() {
        Members.Member me = Members.create("Alice");
        start(me, MARKET);
        // The sent row and the echo share one packet id; the echo comes from the room address with
        // a resource, names the member as sender and is half a second later.
        Message out = new Message("r2@" + HOST, Message.Type.groupchat);
        out.setFrom(me.memberNo + "@" + HOST);
        out.setBody("hello room");
        MegaMessage sent = new MegaMessage();
        sent.setMessage(out);
        sent.setSendStatus(SendState.Sended);
        sent.setUnReadUser("12,");
        MessageManager.insertSendMultiMessage(ctx(), sent);
        Message in = new Message(me.memberNo + "@" + HOST, Message.Type.groupchat);
        in.setFrom("r2@" + HOST + "/" + MARKET);
        in.setPacketID(out.getPacketID());
        in.setBody("hello room");
        MegaMessage echo = new MegaMessage();
        echo.setMessage(in);
        echo.setSenderMemberNo(me.memberNo);
        echo.setTimeStamp(System.currentTimeMillis() + 500);
        // insertReceivedMultiMessage returns false for the echo, and the packet id still has
        // exactly one row.
        assertFalse(MessageManager.insertReceivedMultiMessage(ctx(), echo));
        assertEquals(1, count(messages(), "account=? AND msgId=?", me.memberNo, out.getPacketID()));
    }

    @Test
    public void emoticonMessageIsStoredAndPackPushMakesThePackUsable() throws Exception {
        Members.Member me = Members.create("Alice"), bob = Members.create("Bob");
        XMPPConnection b = client(bob, MARKET, true);
        login(me);
        Message m = new Message(me.memberNo + "@" + HOST, Message.Type.chat);
        // An empty body with an emoticon extension is stored as an Emoticon row whose msg_attach
        // joins the extension's first two values with a bar, here ep1|2.
        m.setBody("");
        m.addExtension(new EmoticonExtension(new EmoticonItem("ep1", "2", EmoticonItemType.png)));
        b.sendPacket(m);
        await(() -> "ep1|2".equals(value(messages(), "msg_attach", "account=? AND msg_from=? AND msg_message_type=?",
                me.memberNo, bob.memberNo, String.valueOf(MessageType.Emoticon.getNumber()))), 10000);
        Uri categories = ProviderManager.getInstance(ctx()).getEmoticonCategoryUri();
        // The chat server pushes a get for pack ep2; the category row keyed by account and uid ep2
        // then shows use flag 1.
        ChatServer.sendEmoticonPack(me.memberNo, "get", "ep2");
        await(() -> "1".equals(value(categories, "emoticon_category_use_yn", "emoticon_category_account=? AND emoticon_category_uid=?",
                me.memberNo, "ep2")), 10000);
    }
}
