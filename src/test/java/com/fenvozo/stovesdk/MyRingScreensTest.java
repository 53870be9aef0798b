/*
 * Exercises the MYRING screens. setUp creates a member with a profile image and one picture, and
 * logs that member into the messenger. Each test opens the screen through game.show, then reads
 * and taps fragment fields through reflection by their private names. Friends come either from
 * MessengerSDK.addSocialFriend or from other members who connect to the chat server with rosters
 * naming them. Server maps of routes, phones, texts and files show what the screens sent. tearDown
 * clears the Facebook token and the phone map before resetting the helper.
 */
package com.fenvozo.stovesdk;

import static com.fenvozo.stovesdk.ScreensTestSupport.await;
import static com.fenvozo.stovesdk.ScreensTestSupport.fragment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.fenvozo.messenger.MessengerTestSupport;
import com.fenvozo.messenger.listener.WorkResultListener;
import com.fenvozo.messenger.model.RosterModel;
import com.fenvozo.messenger.sdk.MessengerSDK;
import com.fenvozo.messenger.state.SocialType;
import com.fenvozo.messenger.view.MessengerChatRoomView;
import com.fenvozo.messenger.view.MessengerMainView;
import com.fenvozo.stovesdk.activity.StoveActivity;
import com.fenvozo.stovesdk.fragment.AuthPhoneFragment;
import com.fenvozo.stovesdk.fragment.GameListFragment;
import com.fenvozo.stovesdk.fragment.MyRingContactFragment;
import com.fenvozo.stovesdk.fragment.MyRingFacebookFragment;
import com.fenvozo.stovesdk.fragment.MyRingFragment;
import com.fenvozo.stovesdk.fragment.MyRingFriendFragment;
import com.fenvozo.stovesdk.fragment.MyRingFriendofFriendFragment;
import com.fenvozo.stovesdk.fragment.MyRingSettingFragment;
import com.fenvozo.stovesdk.fragment.ViewerFragment;
import com.fenvozo.stovesdkcore.models.UserDetail;
import com.fenvozo.stovesdkcore.utils.S;
import com.fenvozo.stovesdkcore.utils.StoveGson;
import com.fenvozo.stovesdkcore.view.StoveQuickButton;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.Members;
import standin.PlatformServer;

// MYRING: my home (profile, counts, recommended friends, pictures, settings, Facebook, contact and
// messenger friends), a friend's home and a friend of a friend, opened by the MYRING broadcast.
@RunWith(RobolectricTestRunner.class)
public class MyRingScreensTest {
    /**
     * A fresh helper for each test; setUp initializes it before creating the member.
     */
    private ScreensTestSupport game;
    /**
     * The logged-in member. The server updates this same object as the screens save changes, so
     * tests read its profileImg, nickname and statusMessage.
     */
    private Members.Member me;

    @Before
    public void setUp() throws Exception {
        game = new ScreensTestSupport();
        game.initialize();
        me = game.member("ring@example.com", "ring1234", true);
        // p1.png as profile and p2.png in the first picture slot, so switching pictures shows up
        // as a swap of the two names.
        me.profileImg = "p1.png";
        me.pictures[0] = "p2.png";
        // The counts, friends and rooms on these screens come from the chat roster, so the member
        // must be logged in to the messenger first.
        MessengerTestSupport.login(me);
    }

    @After
    public void tearDown() throws Exception {
        // The Facebook token and the server phone map are static state set by some tests, so both
        // are cleared here.
        AccessToken.setCurrentAccessToken(null);
        PlatformServer.phones.clear();
        game.reset();
    }

    @SuppressWarnings("unchecked")
    private static <T> T get(Object o, String name) {
        // Reads a field declared on the object's own class, not an inherited one; a missing name
        // fails the test with an AssertionError.
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static String text(Object o, String name) {
        return ((TextView) get(o, name)).getText().toString();
    }

    // Taps the view in field name; a second apart, as the screens drop double taps.
    private static void click(Object o, String name) {
        tap(get(o, name));
    }

    private static void tap(View v) {
        // Besides spacing the taps, idleFor runs whatever was posted in that second, so pending
        // screen work is done before the click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        v.performClick();
    }

    private static View shown(StoveActivity a, String text) {
        // Unlike ScreensTestSupport.text, this matches only views that are shown, so a name that
        // is absent or hidden gives null.
        return ScreensTestSupport.find(a.getWindow().getDecorView(), v -> v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText()));
    }

    // Taps the friend cell or row that shows this name.
    private static void tapCell(StoveActivity a, String name) {
        // The click listener of a cell sits on an ancestor of its label, so the walk goes up until
        // it reaches a view that has one.
        View v = ScreensTestSupport.text(a, name);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        tap(v);
    }

    private static void alertButton(int which) {
        // Idles the main looper after the press so the dialog's follow-up, such as opening the
        // next fragment, has run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // My home as the quick menu opens it, once my profile is drawn.
    private MyRingFragment home(StoveActivity a) throws Exception {
        // The fragment exists before its profile has loaded; waiting for my nickname means the
        // profile is drawn.
        MyRingFragment home = fragment(a, MyRingFragment.class);
        await(() -> text(home, "tvNickName").equals(me.nickname));
        return home;
    }

    private static void mine(SocialType type, Members.Member friend) {
        // A one-element array lets the listener set a flag that the await lambda reads. onFail
        // turns a failed add into a test failure.
        boolean[] done = new boolean[1];
        MessengerSDK.getInstance().addSocialFriend(MessengerTestSupport.ctx(), type, friend.memberNo, new WorkResultListener<String>() {
            @Override
            public void onResult(String memberNo) {
                done[0] = true;
            }

            @Override
            public void onFail(int errorCode, String message) {
                throw new AssertionError(message);
            }
        });
        await(() -> done[0]);
    }

    // A member on the chat server who picked the first members and count new ones as friends.
    private static Members.Member withFriends(String name, int count, Members.Member... first) throws Exception {
        Members.Member m = Members.create(name);
        XMPPConnection x = MessengerTestSupport.client(m);
        // The named friends are added first, then count new members, so the friend count is
        // first.length + count. For example, Fred with Pal and 14 new members has 15 friends.
        for (Members.Member f : first) x.getRoster().createEntry(f.memberNo + "@127.0.0.1", null, null);
        for (int i = 1; i <= count; i++) x.getRoster().createEntry(Members.create(name + "Pal" + i).memberNo + "@127.0.0.1", null, null);
        return m;
    }

    private static <T extends View> T window(Class<T> type) {
        // The first window of the given type, or null when none is open.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(MessengerTestSupport.ctx().getSystemService(Context.WINDOW_SERVICE))).getViews())
            if (type.isInstance(v)) return type.cast(v);
        return null;
    }

    @Test
    public void myHomeShowsProfileCountsAndRecommendedFriendsAndSwitchesPictures() throws Exception {
        Members.Member bob = Members.create("Bob"), carol = Members.create("Carol");
        MessengerTestSupport.client(bob);
        // One messenger, one Facebook and one contact friend, so the friends count shows 3 and the
        // Facebook and contact counts show 1 each.
        mine(SocialType.MESSENGER, carol);
        mine(SocialType.FACEBOOK, Members.create("Dave"));
        mine(SocialType.CONTACT, Members.create("Erin"));
        // The phone number and Facebook token are set before the screen opens, so the home reads
        // them while it loads.
        PlatformServer.phones.put(me.memberNo, "01012345678");
        AccessToken.setCurrentAccessToken(new AccessToken("fb-me", "Me On Facebook", Arrays.asList("public_profile")));
        StoveActivity a = game.show("MYRING", "MyRing", null);
        MyRingFragment home = home(a);
        await(() -> text(home, "tvFriendsCount").equals("3") && text(home, "tvFacebookCount").equals("1") && text(home, "tvContactCount").equals("1"));
        // Chat accounts of earlier tests are recommended too, so the cells are told apart by member.
        List<String> recommended = new ArrayList<>();
        LinearLayout cells = get(home, "llRecommendFriendsList");
        await(() -> cells.getChildCount() > 0);
        // Each recommended cell's tag is the RosterModel it shows.
        for (int i = 0; i < cells.getChildCount(); i++) recommended.add(((RosterModel) cells.getChildAt(i).getTag()).getMemberNo());
        // Bob is on the chat server but not my friend, so he is recommended; Carol is already a
        // friend and is not.
        assertTrue(recommended.contains(bob.memberNo));
        assertFalse(recommended.contains(carol.memberNo));

        // Tapping the first picture makes it the profile. The server then holds p2.png as profile
        // and p1.png in the slot, and the home's image list has a first URL ending in /b/p2.png.
        click(home, "ivProfile1");
        await(() -> me.profileImg.equals("p2.png") && ((UserDetail) get(home, "imageUrlList")).getProfile_img_url_first_b().endsWith("/b/p2.png"));
        assertEquals("p1.png", me.pictures[0]);

        click(home, "ivProfileMain");
        ViewerFragment viewer = fragment(a, ViewerFragment.class);
        // Tapping the picture in the viewer leaves it at index 1.
        click(viewer, "ivPicture");
        assertEquals(1, (int) get(viewer, "index"));
        click(viewer, "vClose");
        // Closing the viewer returns to my home with the profile drawn again.
        home(a);

        // The friends tile finishes the activity and opens the messenger main window.
        click(home, "vFriends");
        assertTrue(a.isFinishing());
        assertNotNull(window(MessengerMainView.class));
    }

    @Test
    public void profileSettingsSaveTextsAndANewPicture() throws Exception {
        StoveActivity a = game.show("MYRING", "MyRing", null);
        click(home(a), "vSetting");
        MyRingSettingFragment setting = fragment(a, MyRingSettingFragment.class);
        ((EditText) get(setting, "etNickname")).setText("R");
        click(setting, "btSave");
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        alertButton(AlertDialog.BUTTON_POSITIVE);

        Dialog[] sheet = new Dialog[1];
        // Modify opens a dialog sheet; its camera entry starts an activity for result, answered
        // here with an 8x8 bitmap under "data".
        click(setting, "btModify");
        await(() -> (sheet[0] = ShadowDialog.getLatestDialog()) != null && sheet[0].isShowing());
        tap(sheet[0].findViewById(S.getIdsId(a, "dialog_myring_setting_profile_camera")));
        Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(camera, android.app.Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        // The home fragment is found by its class-name tag. Its image-change flag turns true once
        // the new picture is stored, and the server's files hold my new profile image name.
        MyRingFragment home = (MyRingFragment) a.getSupportFragmentManager().findFragmentByTag(MyRingFragment.class.getName());
        await(home::isImageChange);
        assertTrue(PlatformServer.files.containsKey(me.profileImg));

        ((EditText) get(setting, "etNickname")).setText("Ringo");
        ((EditText) get(setting, "etStatus")).setText("Out fishing");
        click(setting, "btSave");
        // Valid texts are saved on the server's member record.
        await(() -> "Ringo".equals(me.nickname) && "Out fishing".equals(me.statusMessage));
        home(a);
        // Back on my home, the image-change flag is cleared.
        await(() -> !home.isImageChange());
    }

    @Test
    public void facebookFriendsAfterALogin() throws Exception {
        Members.Member dave = Members.create("Dave");
        mine(SocialType.FACEBOOK, dave);
        mine(SocialType.MESSENGER, Members.create("Carol"));
        StoveActivity a = game.show("MYRING", "MyRing", null);
        click(home(a), "vFacebook");
        // Confirms the prompt; the Facebook login then holds my facebookId.
        alertButton(AlertDialog.BUTTON_POSITIVE);
        fragment(a, MyRingFacebookFragment.class);
        await(() -> LoginManager.userId.equals(me.facebookId));
        ScreensTestSupport.text(a, "Dave");
        // The list shows Facebook friends only, so the messenger friend Carol is not shown.
        assertNull(shown(a, "Carol"));
        tapCell(a, "Dave");
        MyRingFriendFragment friend = fragment(a, MyRingFriendFragment.class);
        // The friend home is built for the member of the tapped row.
        assertEquals(dave.memberNo, ((RosterModel) get(friend, "rosterModel")).getMemberNo());
    }

    @Test
    public void contactFriendsAfterPhoneVerification() throws Exception {
        Members.Member erin = Members.create("Erin");
        // Erin's number on the server matches the first contact by its digits; the second contact
        // matches no member.
        PlatformServer.phones.put(erin.memberNo, "01022223333");
        RoboCursor contacts = new RoboCursor();
        contacts.setColumnNames(Arrays.asList(Phone.NUMBER));
        contacts.setResults(new Object[][]{{"010-2222-3333"}, {"010-9999-0000"}});
        // Phone queries to the contacts provider return these two rows.
        shadowOf(game.app.getContentResolver()).setCursor(Phone.CONTENT_URI, contacts);
        shadowOf(game.app).grantPermissions(Manifest.permission.READ_CONTACTS);

        StoveActivity a = game.show("MYRING", "MyRing", null);
        click(home(a), "vContact");
        alertButton(AlertDialog.BUTTON_POSITIVE);
        AuthPhoneFragment auth = fragment(a, AuthPhoneFragment.class);
        ((EditText) get(auth, "etPhone")).setText("1234-5678");
        click(auth, "btSend");
        await(() -> PlatformServer.texts.containsKey("01012345678") && ((View) get(auth, "btVerify")).isEnabled());
        // 181 seconds passes the code's time limit, which brings up the timeout alert and disables
        // Verify.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(181));
        assertEquals(a.getString(S.getStringId(a, "adressfriends_alert_error_authcodetimeout")),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(((View) get(auth, "btVerify")).isEnabled());
        alertButton(AlertDialog.BUTTON_POSITIVE);

        // On the second send, the wait ends when a new code replaces the first or Verify is
        // enabled again.
        String firstCode = PlatformServer.texts.get("01012345678");
        click(auth, "btSend");
        await(() -> !firstCode.equals(PlatformServer.texts.get("01012345678")) || ((View) get(auth, "btVerify")).isEnabled());
        ((EditText) get(auth, "etCode")).setText("x");
        click(auth, "btVerify");
        await(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing() && a.getString(S.getStringId(a, "addressfriends_alert_error_authnumberfail"))
                .contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        alertButton(AlertDialog.BUTTON_POSITIVE);
        ((EditText) get(auth, "etCode")).setText(PlatformServer.texts.get("01012345678"));
        click(auth, "btVerify");

        fragment(a, MyRingContactFragment.class);
        ScreensTestSupport.text(a, "01012345678");
        ScreensTestSupport.text(a, "Erin");
        // Verification stored my phone number on the server.
        assertEquals("01012345678", PlatformServer.phones.get(me.memberNo));
        a.onBackPressed();
        MyRingFragment home = home(a);
        await(() -> text(home, "tvContactCount").equals("1"));
        // With the phone verified, the contact tile opens the list directly, with no prompt and no
        // verification.
        click(home, "vContact");
        fragment(a, MyRingContactFragment.class);
    }

    // The next page of friends, as the scroll view asks for it at its right end.
    private static void scrollToEnd(Fragment f) throws Exception {
        ((android.os.Handler) get(f, "myringHandler")).sendEmptyMessage(11111);
    }

    /**
     * Number of friend cells currently added to the fragment's list layout.
     */
    private static int cells(Fragment f) {
        return ((LinearLayout) get(f, "llRecommendFriendsList")).getChildCount();
    }

    @Test
    public void friendHomeAndFriendOfFriendPageAddRemoveGamesAndTalk() throws Exception {
        // Pal has 12 friends. Fred has Pal plus 14 others, 15 in all, and appears among the cells
        // on my home.
        Members.Member pal = withFriends("Pal", 12);
        Members.Member fred = withFriends("Fred", 14, pal);
        StoveActivity a = game.show("MYRING", "MyRing", null);
        home(a);
        tapCell(a, "Fred");
        MyRingFriendFragment friend = fragment(a, MyRingFriendFragment.class);
        // Cells come in pages of 10: first 10, then 5 more for 15, and a further scroll at the end
        // adds none.
        await(() -> text(friend, "tvFriendsCount").equals("15") && cells(friend) == 10);
        scrollToEnd(friend);
        await(() -> cells(friend) == 15);
        scrollToEnd(friend);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(15, cells(friend));

        // addAndRemove waits for newRosterModel because the add and remove taps act on it.
        await(() -> get(friend, "newRosterModel") != null);
        addAndRemove(friend, fred);
        // Fred is added for good, so the talk, the game list and the body redrawn after back all
        // see him as a friend.
        click(friend, "vAddFriend");
        await(() -> ((View) get(friend, "ivFriendsArrow")).getVisibility() == View.VISIBLE);
        click(friend, "vTalk");
        // Talk hides the background and opens the messenger chat room window.
        assertEquals(View.GONE, ((View) get(friend, "llBackground")).getVisibility());
        assertNotNull(window(MessengerChatRoomView.class));
        click(friend, "vGameList");
        // The game list title is the friend's nickname.
        assertEquals("Fred", get(fragment(a, GameListFragment.class), "title"));
        a.onBackPressed();

        // The body drawn again still shows Fred as my friend.
        assertEquals(View.VISIBLE, ((View) get(fragment(a, MyRingFriendFragment.class), "ivFriendsArrow")).getVisibility());
        await(() -> cells(fragment(a, MyRingFriendFragment.class)) > 0);
        // Pal is among Fred's friend cells. Tapping him opens the friend-of-friend page with his
        // 12 friends and a visible link back to the previous friend.
        tapCell(a, "Pal");
        MyRingFriendofFriendFragment fof = fragment(a, MyRingFriendofFriendFragment.class);
        await(() -> text(fof, "tvNickName").equals("Pal") && text(fof, "tvFriendsCount").equals("12") && cells(fof) == 10);
        assertEquals(View.VISIBLE, ((View) get(fof, "llBeforeFriend")).getVisibility());
        scrollToEnd(fof);
        await(() -> cells(fof) == 12);
        await(() -> get(fof, "newRosterModel") != null);
        addAndRemove(fof, pal);
        click(fof, "vTalk");
        assertEquals(View.GONE, ((View) get(fof, "llBackground")).getVisibility());
        click(fof, "vGameList");
        fragment(a, GameListFragment.class);
        a.onBackPressed();
        // The link back to the previous friend returns to Fred's page.
        click(fragment(a, MyRingFriendofFriendFragment.class), "llBeforeFriend");
        fragment(a, MyRingFriendFragment.class);
    }

    @Test
    public void homeWhoseProfileFailedOpensSettingsAndARecommendedFriend() throws Exception {
        MessengerTestSupport.client(Members.create("Bert"));
        // Swaps the user_detail route for an error answer, keeping the old handler so finally can
        // restore it for later tests.
        PlatformServer.Handler detail = PlatformServer.routes.put("/member/v2/user_detail/member_no/", r -> PlatformServer.answer(10100, "Member not found"));
        try {
            StoveActivity a = game.show("MYRING", "MyRing", null);
            MyRingFragment home = fragment(a, MyRingFragment.class);
            // Even with the profile load failing, recommended cells appear, and a toast carries
            // the error code.
            await(() -> cells(home) > 0 && String.valueOf(ShadowToast.getTextOfLatestToast()).contains("10100"));
            click(home, "vSetting");
            fragment(a, MyRingSettingFragment.class);
            a.onBackPressed();
            tapCell(a, "Bert");
            fragment(a, MyRingFriendFragment.class);
        } finally {
            PlatformServer.routes.put("/member/v2/user_detail/member_no/", detail);
        }
    }

    @Test
    public void friendHomeFromTheMessengerIsShownAgainAfterARecreate() throws Exception {
        // Finn has a single new friend.
        Members.Member finn = withFriends("Finn", 1);
        // The messenger, and so this screen, is opened from the game's quick button, which holds
        // the context the game gave it rather than a screen's.
        StoveQuickButton.getInstance(game.app);
        // The extras name the screen to open and carry Finn's RosterModel as JSON.
        Intent intent = new Intent(game.app, StoveActivity.class).putExtra("PalmpleUI_Number", 19).putExtra("palmple_tab", 0)
                .putExtra("palmple_message", StoveGson.gson.toJson(new RosterModel(finn.memberNo, "Finn")));
        // recreate destroys and rebuilds the activity, so Finn's home must be shown again after
        // the rebuild.
        StoveActivity a = Robolectric.buildActivity(StoveActivity.class, intent).setup().recreate().get();
        MyRingFriendFragment friend = fragment(a, MyRingFriendFragment.class);
        await(() -> text(friend, "tvFriendsCount").equals("1") && cells(friend) == 1);
        ScreensTestSupport.text(a, "Finn");
    }

    // Adds the shown member as my friend and removes him again, by the same row.
    private void addAndRemove(Fragment f, Members.Member friend) throws Exception {
        // Starts as not a friend, with the add icon visible. The first tap shows the arrow and
        // puts him in my friend list. The second tap brings back the add icon and removes him.
        assertEquals(View.VISIBLE, ((View) get(f, "ivFriendsAdd")).getVisibility());
        click(f, "vAddFriend");
        await(() -> ((View) get(f, "ivFriendsArrow")).getVisibility() == View.VISIBLE);
        assertTrue(isMyFriend(friend));
        click(f, "vAddFriend");
        await(() -> ((View) get(f, "ivFriendsAdd")).getVisibility() == View.VISIBLE);
        assertFalse(isMyFriend(friend));
    }

    private boolean isMyFriend(Members.Member friend) {
        List<?>[] list = new List<?>[1];
        // The search result comes back through the listener, as in mine, and is then scanned by
        // member number.
        MessengerSDK.getInstance().searchFriendList(MessengerTestSupport.ctx(), me.memberNo, 50, 1, new WorkResultListener<List<RosterModel>>() {
            @Override
            public void onResult(List<RosterModel> friends) {
                list[0] = friends;
            }

            @Override
            public void onFail(int errorCode, String message) {
                throw new AssertionError(message);
            }
        });
        await(() -> list[0] != null);
        for (Object r : list[0]) if (((RosterModel) r).getMemberNo().equals(friend.memberNo)) return true;
        return false;
    }
}
