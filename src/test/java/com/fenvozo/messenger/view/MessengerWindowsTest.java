/*
 * Drives the messenger's floating windows under Robolectric. Each test logs a member in, opens a
 * window through MessengerSDK and presses views found by resource name. It then checks the outcome
 * in the window list, the roster table, packets collected on a second chat connection, or in
 * toasts and dialogs. Windows are read back from the shadowed window manager, so index 0 is the
 * first window opened in the test. After each test the current conversation and the messenger
 * listener are cleared before tearDown, so neither an open room nor an alert hook reaches the next
 * test.
 */
package com.fenvozo.messenger.view;

import static com.fenvozo.messenger.MessengerTestSupport.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.database.Cursor;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvozo.messenger.Define;
import com.fenvozo.messenger.database.ProviderManager;
import com.fenvozo.messenger.listener.MessengerListener;
import com.fenvozo.messenger.listener.ViewCloseListener;
import com.fenvozo.messenger.manager.RoomManager;
import com.fenvozo.messenger.manager.RosterManager;
import com.fenvozo.messenger.manager.VoiceRecordManager;
import com.fenvozo.messenger.model.MessageAlert;
import com.fenvozo.messenger.sdk.MessengerSDK;
import com.fenvozo.messenger.state.OpenRoomType;
import com.fenvozo.messenger.state.RoomState;
import com.fenvozo.messenger.state.RoomType;
import com.fenvozo.messenger.state.TabState;
import com.fenvozo.messenger.util.P;
import com.fenvozo.messenger.util.PhoneUtils;
import com.fenvozo.messenger.xmpp.extension.FileExtension;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.Members;

// One test per job of the messenger windows, against the chat and platform stand-ins.
@RunWith(RobolectricTestRunner.class)
public class MessengerWindowsTest {
    /**
     * Written by the listener's callbacks and read inside await conditions; a copy-on-write list
     * can be read safely while a callback adds to it from another thread.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();
    /**
     * Records each callback as its kind plus the view's simple class name. For example, a back
     * press in the chat room adds "back MessengerChatRoomView", the string
     * closeAndBackReachTheViewCloseListener waits for.
     */
    private final ViewCloseListener listener = new ViewCloseListener() {
        @Override
        public void onClose(View view) {
            heard.add("close " + view.getClass().getSimpleName());
        }

        @Override
        public void onBack(View view) {
            heard.add("back " + view.getClass().getSimpleName());
        }
    };

    /**
     * Runs once for the whole class, not before each test, so the servers are started a single
     * time for every test here.
     */
    @BeforeClass
    public static void startServers() {
        servers();
    }

    @After
    public void stop() throws Exception {
        // Closes the current room first, with a null room id, so a room left open by one test is
        // not taken as the current conversation by the next.
        RoomManager.getInstance().setCurrentConversation(null, RoomState.Close, null);
        MessengerSDK.getInstance().setOnMessengerListener(null, null);
        tearDown();
    }

    private static List<View> windows() {
        // The messenger windows are added through the window manager service, so its shadow's view
        // list is how the tests reach them, in the order they were added.
        return ((ShadowWindowManagerImpl) Shadow.extract(ctx().getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View root, String id) {
        // Resolves the id by name at run time through P.getIdsId; the cast is unchecked, so a
        // wrong type only shows up as a ClassCastException where the caller assigns the result.
        return (T) root.findViewById(P.getIdsId(ctx(), id));
    }

    private static String text(View root, String id) {
        return ((TextView) find(root, id)).getText().toString();
    }

    private static String roster(Members.Member me, Members.Member x, String column) {
        // One column of the roster row keyed by my account and the other member's number; tests
        // compare the result with null to see that a friend's row is gone.
        return value(ProviderManager.getInstance(ctx()).getChatRosterUri(), column, "account=? AND member_no=?", me.memberNo, x.memberNo);
    }

    // me logged in with `online` (a plain client) and `offline` picked as friends; opens the main window.
    private View mainWindow(Members.Member me, Members.Member online, Members.Member offline) throws Exception {
        // The online friend connects before the adds so its presence can set status to "1"; the
        // offline one never connects, so its row only reaches subscription "from".
        client(online);
        login(me);
        RosterManager.getInstance().addFriend(ctx(), online.memberNo, null, null, false, null);
        RosterManager.getInstance().addFriend(ctx(), offline.memberNo, null, null, false, null);
        // Waits for both rows to settle, so the window opens on a complete table.
        await(() -> "1".equals(roster(me, online, "status")) && "from".equals(roster(me, offline, "subscription")));
        MessengerSDK.getInstance().openMessengerMainWindow(ctx(), false, TabState.Friend, listener);
        // No other window is open yet, so the main window is at index 0.
        View main = windows().get(0);
        assertTrue(main instanceof MessengerMainView);
        // A title count of "2" means both friends are listed.
        await(() -> "2".equals(text(main, "tv_title_number")));
        return main;
    }

    /**
     * Scans adapter items for a cursor row whose member_no matches, skipping non-cursor items. It
     * returns -1 when the member is absent. Indexes count header rows too, which is why the tests
     * expect a friend above index 0.
     */
    private static int row(ListView list, Members.Member m) {
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof Cursor && m.memberNo.equals(((Cursor) item).getString(((Cursor) item).getColumnIndex("member_no")))) return i;
        }
        return -1;
    }

    private static void tap(ListView list, Members.Member m) {
        int i = row(list, m);
        // Clicks through the ListView itself, so the position and item id are the ones the list
        // reports, just as a touch would produce.
        list.performItemClick(list, i, list.getItemIdAtPosition(i));
    }

    private static void confirm() {
        // Checks that the latest dialog is the messenger's own alert before pressing btn_right,
        // which confirms the remove and block actions.
        assertTrue(ShadowDialog.getLatestDialog() instanceof MessengerAlert);
        ShadowDialog.getLatestDialog().findViewById(P.getIdsId(ctx(), "btn_right")).performClick();
    }

    private static String lastMessage(View room) {
        ListView list = find(room, "lv_chat_bubble");
        // Builds the last bubble's view from the adapter rather than from the list's children, so
        // it works whether or not that row is laid out.
        return text(list.getAdapter().getView(list.getCount() - 1, null, list), "tvMsg");
    }

    @Test
    public void mainWindowListsFriendsFiltersThemAndShowsMe() throws Exception {
        Members.Member me = Members.create("Alice"), bob = Members.create("Bob"), carol = Members.create("Carol");
        me.statusMessage = "Ready";
        // Bob is online and Carol offline, so the online tab below should count 1 and list Bob
        // only.
        View main = mainWindow(me, bob, carol);
        await(() -> "Alice".equals(text(main, "tv_platform")) && "Ready".equals(text(main, "tv_status_msg")));
        find(main, "rb_online").performClick();
        await(() -> "1".equals(text(main, "tv_title_number")));
        ListView list = find(main, "lv_friend_list");
        assertTrue(row(list, bob) > 0);
        assertEquals(-1, row(list, carol));
        find(main, "rb_all").performClick();
        await(() -> "2".equals(text(main, "tv_title_number")));
        // Both were picked through the messenger: hidden with only Facebook ticked, shown with Messenger ticked.
        filter(main, "cb_address", "cb_stove");
        await(() -> "0".equals(text(main, "tv_title_number")));
        // Flipping cb_stove back alone brings both friends back, while cb_address stays flipped
        // off.
        filter(main, "cb_stove");
        await(() -> "2".equals(text(main, "tv_title_number")) && row(list, bob) > 0 && row(list, carol) > 0);
    }

    // Opens the filter popup, flips the named boxes and confirms.
    private static void filter(View main, String... boxes) {
        // The filter popup is placed into rl_over_view, so its boxes and OK button are looked up
        // there.
        find(main, "rb_filter").performClick();
        ViewGroup over = find(main, "rl_over_view");
        for (String box : boxes) find(over, box).performClick();
        find(over, "bt_ok").performClick();
    }

    @Test
    @Config(qualifiers = "land")
    public void editModeRemovesAndBlocksTheSelectedFriends() throws Exception {
        Members.Member me = Members.create("Alice"), bob = Members.create("Bob"), carol = Members.create("Carol");
        View main = mainWindow(me, bob, carol);
        ListView list = find(main, "lv_friend_list");
        // In edit mode an item tap selects the friend, and the title then counts selected friends:
        // 1 after tapping Bob.
        find(main, "bt_title_right_edit").performClick();
        tap(list, bob);
        assertEquals("1", text(main, "tv_title_number"));
        find(main, "btn_friend_remove").performClick();
        confirm();
        // Removal deletes the roster row outright, so the column lookup for Bob returns null.
        await(() -> roster(me, bob, "member_no") == null && "Friends removed.".equals(ShadowToast.getTextOfLatestToast()));
        // The open list follows the table.
        await(() -> row(list, bob) == -1);
        tap(list, carol);
        find(main, "btn_msg_block").performClick();
        confirm();
        // Blocking keeps Carol's row but sets its subscription to "none", and the open list drops
        // her all the same.
        await(() -> "none".equals(roster(me, carol, "subscription")) && "Messages blocked.".equals(ShadowToast.getTextOfLatestToast()));
        await(() -> row(list, carol) == -1);
        // Hiding and showing the friend tab, then entering edit mode again, must leave exactly one
        // footer on the list.
        MessengerFriendTabView tab = (MessengerFriendTabView) ((ViewGroup) find(main, "rl_tab_view")).getChildAt(0);
        tab.hideView();
        tab.showView();
        find(main, "bt_title_right_edit").performClick();
        assertEquals(1, list.getFooterViewsCount());
    }

    @Test
    public void profilePopupPicksUnpicksAndOpensTheRoom() throws Exception {
        Members.Member me = Members.create("Alice"), bob = Members.create("Bob"), carol = Members.create("Carol");
        View main = mainWindow(me, bob, carol);
        // Outside edit mode, a tap opens Bob's profile popup in rl_over_view instead of selecting
        // him.
        tap((ListView) find(main, "lv_friend_list"), bob);
        ViewGroup over = find(main, "rl_over_view");
        assertTrue(over.getChildAt(0) instanceof MessengerUserProfileView);
        CheckBox pick = find(over, "cb_pick");
        // cb_pick starts checked because Bob is already a friend. Unticking deletes his roster
        // row, and ticking adds him back with subscription "from".
        await(() -> pick.isChecked() && "Bob".equals(text(over, "tv_nickname")));
        pick.performClick();
        await(() -> roster(me, bob, "member_no") == null);
        pick.performClick();
        await(() -> "from".equals(roster(me, bob, "subscription")));
        // Talk hides the popup and opens the chat room as a second window above the main one, with
        // Bob's member number as the current room id.
        find(over, "bt_talk").performClick();
        assertEquals(View.GONE, over.getVisibility());
        assertTrue(windows().get(1) instanceof MessengerChatRoomView);
        await(() -> bob.memberNo.equals(RoomManager.getInstance().getCurrentConversationRoomId()));
    }

    @Test
    public void chatRoomSendsTextAndShowsTheReply() throws Exception {
        Members.Member me = Members.create("Alice"), bob = Members.create("Bob");
        XMPPConnection b = client(bob);
        // Bob's own connection collects only messages that carry a body, so any bodiless packet
        // does not count as the sent text.
        PacketCollector inbox = b.createPacketCollector(p -> p instanceof Message && ((Message) p).getBody() != null);
        login(me);
        MessengerSDK.getInstance().openMessengerRoomWindow(ctx(), bob.memberNo, RoomType.Single, OpenRoomType.DefaultRoom, listener);
        // No main window was opened in this test, so the room is at index 0.
        View room = windows().get(0);
        ((EditText) find(room, "et_message")).setText("hi Bob");
        find(room, "btn_send").performClick();
        assertEquals("hi Bob", ((Message) next(inbox)).getBody());
        b.sendPacket(chat(me.memberNo, "hi Alice"));
        // Two bubbles, the sent text and then the reply, so the reply is the last row.
        await(() -> ((ListView) find(room, "lv_chat_bubble")).getCount() == 2);
        assertEquals("hi Alice", lastMessage(room));
    }

    @Test
    public void voicePanelRecordsAndSends() throws Exception {
        Members.Member me = Members.create("Alice"), bob = Members.create("Bob");
        // Only packets carrying the file extension element are collected, which is how the voice
        // note reaches Bob.
        PacketCollector files = client(bob).createPacketCollector(new PacketExtensionFilter("file", "smilegate.message.file"));
        login(me);
        MessengerSDK.getInstance().openMessengerRoomWindow(ctx(), bob.memberNo, RoomType.Single, OpenRoomType.DefaultRoom, listener);
        View room = windows().get(0);
        find(room, "ib_voice").performClick();
        MessengerVoiceRecordView panel = find(room, "record_view");
        View button = find(panel, "rl_btn_voice_record");
        // The press must land after the panel has shown, finished any animation and been laid out
        // with a width; otherwise the computed point has no button under it.
        await(() -> panel.isShow() && (panel.getAnimation() == null || panel.getAnimation().hasEnded()) && button.getWidth() > 0);
        // Centre of the button in its parent's coordinates; for example, left 100 and width 80
        // give x = 140.
        float x = button.getLeft() + button.getWidth() / 2f, y = button.getTop() + button.getHeight() / 2f;
        panel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        await(() -> "Recording".equals(text(panel, "tv_record_btn")));
        // The test writes the file itself, under the name the record manager chose, so the send on
        // release finds a file there.
        File recording = new File(Define.MEGA_VOICE_PATH, VoiceRecordManager.getInstance().getFileName());
        Files.write(recording.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'}); // what the device's recorder writes
        panel.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, x, y, 0));
        assertEquals("voice", ((FileExtension) next(files).getExtension("file", "smilegate.message.file")).getType());
        // Removes the recording from the voice directory so no file from this test stays behind.
        recording.delete();
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void messageAlertOpensTheQuickRoom() throws Exception {
        Members.Member me = Members.create("Alice"), bob = Members.create("Bob");
        XMPPConnection b = client(bob);
        login(me);
        List<MessageAlert> alerts = new CopyOnWriteArrayList<>();
        // The alert listener must be set before Bob's message arrives, or the alert is not
        // captured.
        MessengerSDK.getInstance().setOnMessengerListener(ctx(), new MessengerListener() {
            @Override
            public void onAlert(MessageAlert messageAlert) {
                alerts.add(messageAlert);
            }

            @Override
            public void updateUnreadCount(int count) {
            }
        });
        b.sendPacket(chat(me.memberNo, "quick hello"));
        await(() -> !alerts.isEmpty());
        // The quick room is opened from the captured alert and shows the message already received
        // as its only bubble.
        MessengerSDK.getInstance().openQuickMessengerRoomWindow(ctx(), alerts.get(0), listener);
        View room = windows().get(0);
        await(() -> ((ListView) find(room, "lv_chat_bubble")).getCount() == 1);
        assertEquals("quick hello", lastMessage(room));
        assertEquals(View.VISIBLE, find(room, "rl_voice_close").getVisibility()); // the voice panel in widget mode
        // Text size in pixels must equal 10 dp converted, within 0.5 px for rounding.
        assertEquals(PhoneUtils.getDpToPixel(ctx(), 10), ((TextView) find(room, "tv_rec_time")).getTextSize(), 0.5f);
    }

    @Test
    public void closeAndBackReachTheViewCloseListener() throws Exception {
        Members.Member me = Members.create("Alice"), bob = Members.create("Bob");
        login(me);
        MessengerSDK.getInstance().openMessengerMainWindow(ctx(), false, TabState.Friend, listener);
        // The close button on the main window removes it and reports onClose with the main view's
        // class name.
        find(windows().get(0), "bt_title_right_close").performClick();
        await(() -> windows().isEmpty() && heard.contains("close MessengerMainView"));
        MessengerSDK.getInstance().openMessengerRoomWindow(ctx(), bob.memberNo, RoomType.Single, OpenRoomType.DefaultRoom, listener);
        View room = windows().get(0);
        // Sends both the down and the up event, as a real key press does; the room then reports
        // onBack and leaves the window list.
        room.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        room.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        await(() -> windows().isEmpty() && heard.contains("back MessengerChatRoomView"));
    }
}
