/*
 * A single Robolectric test that walks the Facebook jobs through BridgeTestSupport. It starts the
 * game activity, calls run for each facebook request, and reads the answers sent to Unity in order
 * with next. The access token is cleared around the test, so the first session check finds no
 * session.
 */
package com.lanmezo;

import static com.lanmezo.BridgeTestSupport.next;
import static com.lanmezo.BridgeTestSupport.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

// The Facebook jobs in the order a game calls them: session check, login, Graph reads, post, dialogs.
@RunWith(RobolectricTestRunner.class)
public class FacebookJobsTest {
    @Before
    @After
    public void signOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    @Test
    public void facebook() throws Exception {
        BridgeTestSupport.startGame();
        run("facebook.checkSession", "");
        assertEquals("ture", next("FaceBookAction.logoutSuccess"));
        run("facebook.login", "");
        assertEquals("true", next("FaceBookAction.loginSuccess"));
        run("facebook.checkSession", "");
        // Once logged in, the same checkSession request answers loginSuccess instead of
        // logoutSuccess.
        assertEquals("true", next("FaceBookAction.loginSuccess"));

        run("facebook.getUserInfo", "");
        JSONObject me = new JSONObject(next("FaceBookAction.userInfo"));
        assertEquals(LoginManager.userId, me.getString("id"));
        assertEquals(LoginManager.userName, me.getString("name"));
        // Unity calls from its own thread, so both requests wait for the UI thread.
        Thread unity = new Thread(() -> {
            run("facebook.getUserPicture", "4242");
            run("facebook.getUserPicture", "4343");
        });
        unity.start();
        // join waits until both run calls have returned. next then reads the two picture answers
        // in request order: 4242 first, then 4343.
        unity.join();
        assertTrue(new JSONObject(next("FaceBookAction.userPicture")).getJSONObject("data").getString("url").endsWith("/4242/picture"));
        assertTrue(new JSONObject(next("FaceBookAction.userPicture")).getJSONObject("data").getString("url").endsWith("/4343/picture"));
        run("facebook.getFriendsInfo", "");
        // The friends answer is a JSON object whose data array is empty.
        assertEquals(0, new JSONObject(next("FaceBookAction.friendsInfo")).getJSONArray("data").length());
        run("facebook.sendPost", "New high score");
        assertEquals("true", next("FaceBookAction.postSuccess"));

        // The screenshot share and the invitation dialogs answer nothing to Unity.
        File shot = File.createTempFile("shot", ".png");
        try (FileOutputStream out = new FileOutputStream(shot)) {
            // Writes a real 8×8 PNG so that the path handed to screenshotPostURL points to a
            // readable image.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The message count is taken before the two dialog jobs and compared after the main looper
        // has run any posted work.
        int sent = UnityPlayer.sentMessages.size();
        run("facebook.screenshotPostURL", shot.getPath());
        run("facebook.invitation", "");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(sent, UnityPlayer.sentMessages.size());
        // The argument holds two pipe-separated parts, and the job answers "success" on
        // sendMessageCallback.
        run("facebook.sendMessage", "1000000002|Join my band");
        assertEquals("success", next("FaceBookAction.sendMessageCallback"));
    }
}
