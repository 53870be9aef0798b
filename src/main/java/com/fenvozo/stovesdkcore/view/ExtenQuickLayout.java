/*
 * Intercepts Back before any child sees it and forwards one event per press to the listener; other
 * keys follow normal dispatch.
 */
package com.fenvozo.stovesdkcore.view;

import android.content.Context;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

/**
 * Root of the expanded quick menu window; the Back key collapses it.
 */
public class ExtenQuickLayout extends RelativeLayout {
    public interface DispatchKeyEventListener {
        void displayQuickMenuEvent();
    }

    private DispatchKeyEventListener listener;

    public ExtenQuickLayout(Context context) {
        super(context);
    }

    public void setDispatchKeyEventListener(DispatchKeyEventListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Only ACTION_UP calls the listener, so each press fires once.
            if (event.getAction() == KeyEvent.ACTION_UP && listener != null) {
                listener.displayQuickMenuEvent();
            }
            // Both down and up return true, so Back never reaches the window, even with no
            // listener.
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
