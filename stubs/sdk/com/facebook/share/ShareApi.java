// Stand-in for the Facebook SDK's direct share (com.facebook.share.ShareApi): the share succeeds and
// the callback hears it on the main looper.
package com.facebook.share;

import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookCallback;
import com.facebook.share.model.ShareContent;

public final class ShareApi {
    public static void share(ShareContent content, final FacebookCallback<Sharer.Result> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(new Sharer.Result());
            }
        });
    }
}
