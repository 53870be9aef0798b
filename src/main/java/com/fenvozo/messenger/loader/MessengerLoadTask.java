package com.fenvozo.messenger.loader;

import android.content.Context;

import com.fenvozo.messenger.util.Logger;

// A messenger job run on its own thread; onTask does the work and reports failures with loadFail.
public abstract class MessengerLoadTask<T> {
    private static final String TAG = "MessengerLoadTask";
    protected Context mContext;

    public MessengerLoadTask(Context context, boolean showProgress) {
        mContext = context;
    }

    public abstract T onTask();

    public void loadFail(int code, String message) {
        Logger.e(TAG, "loadFail " + code + " : " + message);
    }

    public void execute() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    onTask();
                } catch (Exception e) {
                    loadFail(-1, e.toString());
                }
            }
        }).start();
    }
}
