/*
 * Both static methods share one dialog field: destroy dismisses and clears it, and create shows a
 * fresh dialog whenever none is showing.
 */
package com.fenvozo.stovesdkcore.utils;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * One shared progress dialog: a second create while it shows does nothing.
 */
public class StoveProgress {
    private static ProgressDialog dialog;

    public static void createProgressBar(Context context, boolean cancelable) {
        // While one dialog shows, the new context and cancelable flag are ignored.
        if (dialog != null && dialog.isShowing())
            return;
        dialog = new ProgressDialog(context);
        dialog.setCancelable(cancelable);
        dialog.show();
    }

    public static void destroyProgressBar() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
