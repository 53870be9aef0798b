// Stand-in for the Facebook SDK's login (com.facebook.login.LoginManager): a login always succeeds
// for the device's account, making a current token with the permissions asked (plus those the
// account had already granted) and telling the registered callback on the main looper.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class LoginManager {
    private static final LoginManager instance = new LoginManager();
    /** The Facebook account signed in on this device; tests may change it. */
    public static String userId = "1000000001";
    public static String userName = "Facebook User";
    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn(permissions);
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        logIn(permissions);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    private void logIn(Collection<String> permissions) {
        final List<String> granted = new ArrayList<String>(permissions);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AccessToken old = AccessToken.getCurrentAccessToken();
                if (old != null && old.userId.equals(userId)) {
                    granted.addAll(old.permissions);
                }
                AccessToken.setCurrentAccessToken(new AccessToken(userId, userName, granted));
                if (callback != null) {
                    callback.onSuccess(new LoginResult());
                }
            }
        });
    }
}
