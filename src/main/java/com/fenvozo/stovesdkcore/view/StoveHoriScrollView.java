/*
 * Horizontal scroller that reports reaching its right edge and ignores touch while disabled.
 * onScrollChanged measures how far the first child overflows the view and posts one empty message
 * to the handler given through setHandler. Both touch hooks return false whenever isEnabled is
 * false.
 */
package com.fenvozo.stovesdkcore.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * HorizontalScrollView that sends MESSAGE_SCROLL_END to its handler when scrolled to the right end,
 * and ignores touch while disabled.
 */
public class StoveHoriScrollView extends HorizontalScrollView {
    public static final int MESSAGE_SCROLL_END = 11111;

    private Handler handler;

    public StoveHoriScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (handler != null && getChildCount() > 0) {
            int end = getChildAt(0).getWidth() - getWidth();
            // Only a crossing counts: a 1000 px child in a 400 px view gives end 600, so a scroll
            // from 590 to 600 sends once and 600 to 610 sends nothing.
            if (l >= end && oldl < end) {
                handler.sendEmptyMessage(MESSAGE_SCROLL_END);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return isEnabled() && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return isEnabled() && super.onTouchEvent(ev);
    }
}
