// Stand-in for the Vungle publisher SDK (com.vungle.publisher.VunglePub): once initialised with an
// app id, each ad plays to the end at once; its events reach the listeners on the main looper.
package com.vungle.publisher;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class VunglePub {
    private static final VunglePub instance = new VunglePub();
    private static final int VIDEO_MILLIS = 15000;
    public String appId;
    private EventListener[] listeners = new EventListener[0];

    public static VunglePub getInstance() {
        return instance;
    }

    public boolean init(Context context, String appId) {
        this.appId = appId;
        return true;
    }

    public void setEventListeners(EventListener... listeners) {
        this.listeners = listeners;
    }

    public void playAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (EventListener listener : listeners) {
                    if (appId == null) {
                        listener.onAdUnavailable("Vungle SDK not initialized");
                        continue;
                    }
                    listener.onAdStart();
                    listener.onVideoView(true, VIDEO_MILLIS, VIDEO_MILLIS);
                    listener.onAdEnd(true);
                }
            }
        });
    }
}
