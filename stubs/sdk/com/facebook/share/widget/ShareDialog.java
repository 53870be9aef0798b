// Stand-in for the Facebook SDK's share dialog (com.facebook.share.widget.ShareDialog): there is no
// Facebook app or web dialog here, so no content can show and nothing is shown.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.share.model.ShareContent;

public final class ShareDialog {
    public static boolean canShow(Class<? extends ShareContent> contentType) {
        return false;
    }

    public static void show(Activity activity, ShareContent content) {
    }
}
