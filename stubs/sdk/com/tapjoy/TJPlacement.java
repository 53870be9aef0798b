// Stand-in for Tapjoy's placement (com.tapjoy.TJPlacement): a request loads its content on the main
// looper, after which the content can be shown and dismissed; no ad is fetched.
package com.tapjoy;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class TJPlacement {
    private final String name;
    private final TJPlacementListener listener;
    private boolean contentReady;

    public TJPlacement(Context context, String placementName, TJPlacementListener listener) {
        this.name = placementName;
        this.listener = listener;
    }

    public String getName() {
        return name;
    }

    public void requestContent() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                contentReady = true;
                listener.onRequestSuccess(TJPlacement.this);
                listener.onContentReady(TJPlacement.this);
            }
        });
    }

    public boolean isContentReady() {
        return contentReady;
    }

    public void showContent() {
        if (!contentReady) {
            return;
        }
        contentReady = false;
        listener.onContentShow(this);
        listener.onContentDismiss(this);
    }
}
