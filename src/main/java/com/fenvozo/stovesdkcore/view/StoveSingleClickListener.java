package com.fenvozo.stovesdkcore.view;

import android.os.SystemClock;
import android.view.View;

/**
 * Click listener that drops a click coming within MIN_CLICK_INTERVAL of the one before.
 */
public abstract class StoveSingleClickListener implements View.OnClickListener {
    private static final long MIN_CLICK_INTERVAL = 600;

    private long lastClickTime = -MIN_CLICK_INTERVAL;

    public abstract void onSingleClick(View v);

    @Override
    public final void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClickTime < MIN_CLICK_INTERVAL) {
            return;
        }
        lastClickTime = now;
        onSingleClick(v);
    }
}
