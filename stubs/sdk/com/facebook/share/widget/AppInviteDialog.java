// Stand-in for the Facebook SDK's app invite dialog (com.facebook.share.widget.AppInviteDialog):
// app invites are discontinued, so the dialog can never be shown and never answers.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.model.AppInviteContent;

public class AppInviteDialog {
    public AppInviteDialog(Activity activity) {
    }

    public static boolean canShow() {
        return false;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
    }

    public static void show(Activity activity, AppInviteContent content) {
    }

    public static class Result {
    }
}
