/*
 * Runs each messenger job end to end. The member under test goes through MessengerSDK and its
 * managers, while other members join the local chat server as plain Smack clients. Outcomes are
 * read from the content provider, from packets a peer collects, or from listener callbacks. The
 * servers start once per class, and reset runs before and after every test, so logins, peer
 * connections and the two reset singletons don't carry over. All waiting goes through await, which
 * also runs requested MessengerService starts and advances the main looper a second a turn, so
 * delayed retries finish within seconds of real time.
 */
package com.fenvozo.messenger;

import static com.fenvozo.messenger.MessengerTestSupport.*;
import static org.junit.Assert.*;

import android.net.Uri;
import android.os.SystemClock;

import com.fenvozo.messenger.database.ProviderManager;
import com.fenvozo.messenger.listener.MessengerListener;
import com.fenvozo.messenger.manager.ConnectionManager;
import com.fenvozo.messenger.manager.MessageManager;
import com.fenvozo.messenger.manager.RosterManager;
import com.fenvozo.messenger.manager.VoiceRecordManager;
import com.fenvozo.messenger.model.HelpMessageModel;
import com.fenvozo.messenger.model.MessageAlert;
import com.fenvozo.messenger.model.RosterModel;
import com.fenvozo.messenger.sdk.MessengerSDK;
import com.fenvozo.messenger.service.MessengerService;
import com.fenvozo.messenger.state.ActiveState;
import com.fenvozo.messenger.state.MessageType;
import com.fenvozo.messenger.state.RoomType;
import com.fenvozo.messenger.state.SocialType;
import com.fenvozo.messenger.xmpp.extension.FileExtension;
import com.fenvozo.messenger.xmpp.extension.HelpExtension;
import com.fenvozo.messenger.xmpp.extension.ReceiptExtension;
import com.fenvozo.messenger.xmpp.iq.MegaGroupPacket;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.RosterPacket;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.Members;
import standin.PlatformServer;

// One test per job of the messenger core, through MessengerSDK and its managers against the stand-ins.
@RunWith(RobolectricTestRunner.class)
public class MessengerJobsTest {
    /**
     * Every unread count the listener reports, in arrival order; copy-on-write lists let the test
     * read them while callbacks append.
     */
    private final List<Integer> counts = new CopyOnWriteArrayList<>();
    private final List<MessageAlert> alerts = new CopyOnWriteArrayList<>();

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
     * Installs a listener that only records; the tests call it after login, so the lists hold
     * callbacks from that point on.
     */
    private void listen() {
        MessengerSDK.getInstance().setOnMessengerListener(ctx(), new MessengerListener() {
            @Override
            public void onAlert(MessageAlert messageAlert) {
                alerts.add(messageAlert);
            }

            @Override
            public void updateUnreadCount(int count) {
                counts.add(count);
            }
        });
    }

    /**
     * No client call registers this member's chat account beforehand, unlike the other tests, yet
     * the final login succeeds and the account model fills in.
     */
    @Test
    public void unknownMemberRegistersThenLogsIn() {
        Members.Member me = Members.create("Alice");
        start(me, MARKET);
        Define.CHAT_SERVER_HOST = "localhost"; // a name the chat server's certificate doesn't carry: refused and retried
        // Each retry appears as another MessengerService start that await runs and counts, so
        // three starts mean the first try plus at least two retries, all without a login.
        await(() -> serviceStarts >= 3, 10000);
        assertFalse(ConnectionManager.getInstance(ctx()).isLogin());
        login(me);
        // The account model's platform name matches the name given to Members.create, read back
        // after the successful login.
        await(() -> "Alice".equals(MessengerSDK.getInstance().getAccountModel(ctx()).getPlatformName()), 10000);
    }

    /**
     * The roster row for the pair is checked after each call: subscription from after adding, none
     * after blocking, and no row after removing. Each is awaited rather than read once, since the
     * row may be written after the listener has already answered.
     */
    @Test
    public void friendAddedBlockedAndRemovedWithTheRosterTableFollowing() {
        Members.Member me = Members.create("Alice"), bob = Members.create("Bob");
        login(me);
        Uri roster = ProviderManager.getInstance(ctx()).getChatRosterUri();
        String sel = "account=? AND member_no=?";
        // blockFriend and removeFriend take a list of member numbers; here it holds one.
        ArrayList<String> bobs = new ArrayList<>(Arrays.asList(bob.memberNo));
        Answer<Boolean> added = new Answer<>(), blocked = new Answer<>(), removed = new Answer<>();
        RosterManager.getInstance().addFriend(ctx(), bob.memberNo, "Bob", added, false, null);
        assertTrue(added.get());
        await(() -> "from".equals(value(roster, "subscription", sel, me.memberNo, bob.memberNo)), 10000);
        assertEquals("Bob", value(roster, "display_name", sel, me.memberNo, bob.memberNo));
        RosterManager.getInstance().blockFriend(ctx(), bobs, blocked, false, null);
        assertTrue(blocked.get());
        await(() -> "none".equals(value(roster, "subscription", sel, me.memberNo, bob.memberNo)), 10000);
        RosterManager.getInstance().removeFriend(ctx(), bobs, removed, false, null);
        assertTrue(removed.get());
        await(() -> count(roster, sel, me.memberNo, bob.memberNo) == 0, 10000);
    }

    /**
     * The sent row starts with msg_read_count 1, one recipient outstanding. A receipt from the
     * peer naming the packet id brings it to 0, and a chat from the peer is stored with msg_from
     * set to its member number.
     */
    @Test
    public void singleMessageSentReceivedAndMarkedReadByReceipt() throws Exception {
        Members.Member me = Members.create("Alice"), bob = Members.create("Bob");
        XMPPConnection peer = client(bob, MARKET, true);
        // Only messages with a body are collected, so presence, receipts and other packets
        // reaching the peer are skipped.
        PacketCollector inbox = peer.createPacketCollector(p -> p instanceof Message && ((Message) p).getBody() != null);
        ConnectionManager cm = login(me);
        // The third argument lists unread recipients, each followed by a comma; one member is
        // listed, matching the read count of 1 checked below.
        cm.sendMessagePacket(bob.memberNo, "hi Bob", bob.memberNo + ",", RoomType.Single);
        Message got = (Message) next(inbox);
        assertEquals("hi Bob", got.getBody());
        String sel = "account=? AND msgId=?", id = got.getPacketID();
        assertEquals("1", value(messages(), "msg_read_count", sel, me.memberNo, id));
        // The receipt goes to the member's bare address as a chat message and carries the received
        // packet id; its last argument is false, unlike the all-read receipt in the unread-count
        // test.
        Message receipt = new Message(me.memberNo + "@" + HOST, Message.Type.chat);
        receipt.addExtension(new ReceiptExtension(id, bob.memberNo, System.currentTimeMillis(), false));
        peer.sendPacket(receipt);
        await(() -> "0".equals(value(messages(), "msg_read_count", sel, me.memberNo, id)), 10000);
        peer.sendPacket(chat(me.memberNo, "hi Alice"));
        await(() -> count(messages(), "account=? AND msg_from=? AND message=?", me.memberNo, bob.memberNo, "hi Alice") == 1, 10000);
    }

    /**
     * The peer creates a group holding the two others, so the provider lists three room members. A
     * message sent to the room reaches both peers from the room's address, and a peer's message is
     * stored with msg_from set to the room and sender_member_no set to that peer.
     */
    @Test
    public void groupMessageReachesEveryMember() throws Exception {
        Members.Member me = Members.create("Alice"), bob = Members.create("Bob"), carol = Members.create("Carol");
        XMPPConnection b = client(bob, MARKET, true), c = client(carol, MARKET, true);
        PacketCollector bIn = b.createPacketCollector(p -> p instanceof Message && ((Message) p).getBody() != null);
        PacketCollector cIn = c.createPacketCollector(p -> p instanceof Message && ((Message) p).getBody() != null);
        ConnectionManager cm = login(me);
        // reply sends the create IQ from the peer's connection and waits for the answer with the
        // same packet id, whose room id names the group.
        String room = ((MegaGroupPacket) reply(b, new MegaGroupPacket("create", null, Arrays.asList(me.memberNo, carol.memberNo)))).getRoomId();
        await(() -> count(ProviderManager.getInstance(ctx()).getRoomMemberUri(), "account=? AND room_id=?", me.memberNo, room) == 3, 10000);
        // The unread list names the two other members, each followed by a comma.
        cm.sendMessagePacket(room, "hi all", bob.memberNo + "," + carol.memberNo + ",", RoomType.Multi);
        for (PacketCollector in : Arrays.asList(bIn, cIn)) {
            Message got = (Message) next(in);
            assertEquals("hi all", got.getBody());
            assertEquals(room + "@" + HOST, got.getFrom());
        }
        Message fromBob = new Message(room + "@" + HOST, Message.Type.groupchat);
        fromBob.setBody("hi from Bob");
        b.sendPacket(fromBob);
        await(() -> count(messages(), "account=? AND msg_from=? AND sender_member_no=? AND message=?", me.memberNo, room, bob.memberNo, "hi from Bob") == 1, 10000);
        assertEquals(1, count(messages(), "account=? AND message=?", me.memberNo, "hi all")); // its echo is not stored again
    }

    /**
     * The member's chat account exists but is offline when the peer writes; the message must be in
     * the provider after the next login.
     */
    @Test
    public void offlineMessageDeliveredAtNextLogin() throws Exception {
        Members.Member me = Members.create("Alice"), bob = Members.create("Bob");
        // With a null resource the client registers the account and stays logged out.
        client(me, null, true);
        XMPPConnection b = client(bob, MARKET, true);
        b.sendPacket(chat(me.memberNo, "while you were away"));
        reply(b, new RosterPacket()); // the server has taken the message when it answers this
        login(me);
        await(() -> count(messages(), "account=? AND msg_from=? AND message=?", me.memberNo, bob.memberNo, "while you were away") == 1, 10000);
    }

    /**
     * A JSON request from the game becomes a help extension sent to the receiver. The peer marks
     * it accepted and sends it back as a response, and the listener gets an alert whose help
     * response carries the request key and the accepted value.
     */
    @Test
    public void helpMessageFromTheGameReachesThePeerAndItsResponseTheGame() throws Exception {
        Members.Member me = Members.create("Alice"), bob = Members.create("Bob");
        XMPPConnection b = client(bob, MARKET, true);
        PacketCollector helps = b.createPacketCollector(new PacketExtensionFilter("help", "smilegate.manager.help"));
        login(me);
        listen();
        // The receiver is given as a number parsed from the member number, and key identifies the
        // request in the later response.
        MessengerSDK.getInstance().sendJsonToMessage(ctx(), "req-1", new JSONObject().put("type", "action")
                .put("receiver_member_no", Long.parseLong(bob.memberNo)).put("title", "Need a hand").put("description", "Raid at nine")
                .put("key", "tx-1").put("sender_nickname_no", 1).put("receiver_nickname_no", 2).put("time_limit", 60));
        HelpMessageModel help = ((HelpExtension) next(helps).getExtension("help", "smilegate.manager.help")).getHelpMessage();
        assertEquals("action", help.getType());
        assertEquals("Need a hand", help.getTitle());
        // The game id is not in the JSON; it matches STOVE_GAME_ID in the settings the service was
        // started with.
        assertEquals("GAME001", help.getGameId());
        help.setIsAccept(true);
        Message answer = new Message(me.memberNo + "@" + HOST, Message.Type.normal);
        answer.addExtension(new HelpExtension(help, "response"));
        // The response goes to the member's bare address as a normal message, with the help model
        // now marked accepted.
        b.sendPacket(answer);
        await(() -> !alerts.isEmpty(), 10000);
        JSONObject response = alerts.get(0).getHelpResponse();
        // api_id is compared to a fixed value; key is the one sent in the request, and value
        // follows setIsAccept(true).
        assertEquals(13, response.getInt("api_id"));
        assertEquals("tx-1", response.getJSONObject("message_info").getString("key"));
        assertTrue(response.getJSONObject("message_info").getBoolean("value"));
    }

    /**
     * Each incoming chat raises the reported unread count, 1 then 2. Marking the sender's messages
     * read sends one receipt naming the latest message with the all flag set, and a refresh then
     * reports 0.
     */
    @Test
    public void unreadCountReachesTheListenerAndReadingClearsIt() throws Exception {
        Members.Member me = Members.create("Alice"), bob = Members.create("Bob");
        XMPPConnection b = client(bob, MARKET, true);
        PacketCollector receipts = b.createPacketCollector(new PacketExtensionFilter("received", "urn:xmpp:receipts"));
        login(me);
        listen();
        b.sendPacket(chat(me.memberNo, "one"));
        // counts keeps every report, so contains checks that the value was reported at some point,
        // not that it was the last one.
        await(() -> counts.contains(1), 10000);
        Message two = chat(me.memberNo, "two");
        b.sendPacket(two);
        await(() -> counts.contains(2), 10000);
        // The receipt collected next names the second message's packet id, the newer of the two.
        MessageManager.updateAllMesageReadCount(ctx(), bob.memberNo);
        ReceiptExtension receipt = (ReceiptExtension) next(receipts).getExtension("received", "urn:xmpp:receipts");
        assertEquals(two.getPacketID(), receipt.getPacketId());
        assertTrue(receipt.isAll());
        MessengerSDK.getInstance().refreshUnreadCount(ctx());
        await(() -> counts.contains(0), 10000);
    }

    /**
     * Records a voice clip, uploads it and sends it as a file extension whose content is the key
     * under which the platform server stored the bytes; the sent row keeps that same key in
     * msg_attach.
     */
    @Test
    public void voiceMessageRecordedUploadedAndSentAsFile() throws Exception {
        Members.Member me = Members.create("Alice"), bob = Members.create("Bob");
        XMPPConnection b = client(bob, MARKET, true);
        PacketCollector files = b.createPacketCollector(new PacketExtensionFilter("file", "smilegate.message.file"));
        login(me);
        VoiceRecordManager voice = VoiceRecordManager.getInstance();
        // Recording is started and stopped at once; the file name comes from the manager and the
        // file sits in MEGA_VOICE_PATH.
        voice.startVoiceRecord(ctx(), null);
        voice.stopVoiceRecord();
        File recording = new File(Define.MEGA_VOICE_PATH, voice.getFileName());
        byte[] sound = {0, 0, 0, 24, 'f', 't', 'y', 'p'};
        if (recording.length() == 0) Files.write(recording.toPath(), sound); // the device's recorder writes the file
        voice.sendVoice(ctx(), voice.getFileName(), bob.memberNo, bob.memberNo + ",", RoomType.Single);
        FileExtension file = (FileExtension) next(files).getExtension("file", "smilegate.message.file");
        assertEquals("voice", file.getType());
        // The uploaded bytes must equal the file on disk, whether the recorder wrote it or the
        // line above did.
        assertArrayEquals(Files.readAllBytes(recording.toPath()), PlatformServer.files.get(file.getContent()));
        assertEquals(file.getContent(), value(messages(), "msg_attach", "account=? AND msg_to=? AND msg_message_type=?",
                me.memberNo, bob.memberNo, String.valueOf(MessageType.voice.getNumber())));
        recording.delete();
    }

    /**
     * Each SDK query answers through an Answer, whose get waits for the callback and fails the
     * test on onFail.
     */
    @Test
    public void memberAndFriendQueriesAnswerThroughWorkResultListener() throws Exception {
        Members.Member me = Members.create("Alice"), bob = Members.create("Bob"), carol = Members.create("Carol");
        // Both peers get chat accounts but stay logged out, which is enough for the member lookups
        // below.
        client(bob, null, true);
        client(carol, null, true);
        login(me);
        MessengerSDK sdk = MessengerSDK.getInstance();
        Answer<String> picked = new Answer<>();
        // Adding the peer as a social friend answers with its member number and makes it the one
        // friend counted below.
        sdk.addSocialFriend(ctx(), SocialType.FACEBOOK, bob.memberNo, picked);
        assertEquals(bob.memberNo, picked.get());
        Answer<Integer> social = new Answer<>(), friends = new Answer<>(), after = new Answer<>();
        sdk.getSocialCount(ctx(), SocialType.FACEBOOK, "fb-alice", social);
        assertEquals(1, (int) social.get());
        sdk.searchFriendCount(ctx(), me.memberNo, friends);
        assertEquals(1, (int) friends.get());
        Answer<List<RosterModel>> page = new Answer<>();
        sdk.searchFriendList(ctx(), me.memberNo, 10, 1, page);
        assertEquals(bob.memberNo, page.get().get(0).getMemberNo());
        Answer<RosterModel> found = new Answer<>(), unknown = new Answer<>();
        sdk.searchMember(ctx(), carol.memberNo, found);
        assertEquals("Carol", found.get().getDisplayName());
        // A member number with no member fails with code 404, read through failure instead of get.
        sdk.searchMember(ctx(), "1", unknown);
        assertEquals(404, (int) unknown.failure());
        Answer<ArrayList<RosterModel>> recommended = new Answer<>();
        sdk.getRecommendFriendList(ctx(), recommended);
        List<String> recommendedNos = new ArrayList<>();
        for (RosterModel r : recommended.get()) recommendedNos.add(r.getMemberNo());
        // Recommendations include the unrelated member and leave out the one already added as a
        // friend.
        assertTrue(recommendedNos.contains(carol.memberNo));
        assertFalse(recommendedNos.contains(bob.memberNo));
        Answer<Boolean> unpicked = new Answer<>(), removed = new Answer<>();
        sdk.removeSocialFriend(ctx(), bob.memberNo, unpicked);
        assertTrue(unpicked.get());
        // After removeSocialFriend, the friend count drops from 1 to 0.
        sdk.searchFriendCount(ctx(), me.memberNo, after);
        assertEquals(0, (int) after.get());
        sdk.removeFriend(ctx(), carol.memberNo, removed);
        assertTrue(removed.get());
    }

    /**
     * Two refusals are checked: one keeps the service stopped, the other retries on a timer.
     */
    @Test
    public void refusedLoginsStopOrWaitAsTheirCodeSays() {
        Members.Member me = Members.create("Alice");
        start(me, ""); // no resource: 406, stop for good
        await(() -> MessengerService.getActiveState() == ActiveState.ProtocolNotAcceptable && !ConnectionManager.getInstance(ctx()).isConnected(), 10000);
        long t = SystemClock.uptimeMillis();
        // await advances the looper clock one second per turn, so about 60 turns pass here;
        // serviceStarts staying at 1 shows no restart in that minute.
        await(() -> SystemClock.uptimeMillis() > t + 60000, 10000);
        assertEquals(1, serviceStarts);
        MessengerSDK.getInstance().logout(ctx());
        MessengerSDK.getInstance().startMessengerService(ctx(), "1", "no-token", String.format(SETTINGS, MARKET)); // 503
        await(() -> MessengerService.getActiveState() == ActiveState.ServiceNotAvailable && !ConnectionManager.getInstance(ctx()).isConnected(), 10000);
        long refused = SystemClock.uptimeMillis();
        // The state returns to Active no sooner than 180 s of looper time after the refusal, and
        // the retry is then refused again.
        await(() -> MessengerService.getActiveState() == ActiveState.Active, 10000);
        assertTrue(SystemClock.uptimeMillis() - refused >= 180000);
        await(() -> MessengerService.getActiveState() == ActiveState.ServiceNotAvailable, 10000);
    }

    /**
     * An expired token gets a refresh: the account model ends up with a different token that
     * Members accepts as valid for the member.
     */
    @Test
    public void expiredTokenIsRefreshedAndTheLoginRetried() throws Exception {
        Members.Member me = Members.create("Alice");
        client(me, null, true);
        String expired = me.accessToken;
        me.accessExpiry = System.currentTimeMillis() - 1; // 405
        login(me);
        String token = MessengerSDK.getInstance().getAccountModel(ctx()).getAccessToken();
        assertNotEquals(expired, token);
        assertTrue(Members.isValid(me.memberNo, token));
    }

    /**
     * While another game's client is online under the same member, logins are refused and retried
     * without the state leaving Active; once that client disconnects, the next retry logs in.
     */
    @Test
    public void conflictWithAnotherGameRetriesUntilItLeaves() throws Exception {
        Members.Member me = Members.create("Alice");
        XMPPConnection other = client(me, "GAME002_GOOGLE_PLAY", true); // 409 while it is online
        start(me, MARKET);
        await(() -> serviceStarts >= 3, 10000);
        assertFalse(ConnectionManager.getInstance(ctx()).isLogin());
        assertEquals(ActiveState.Active, MessengerService.getActiveState());
        other.disconnect();
        await(() -> ready(me.memberNo), 10000);
    }
}
