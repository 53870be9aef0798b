/*
 * loadData is empty here, so a tab that does not override it loads nothing; showView and hideView
 * only toggle visibility, and GONE means a hidden tab takes no layout space.
 */
package com.fenvozo.messenger.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

// A tab of MessengerMainView: loadData once when created, then showView/hideView on tab switches.
public class MegaTabView extends RelativeLayout {

    public MegaTabView(Context context) {
        super(context);
    }

    public MegaTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The three constructors match View's, so a tab can be built in code or inflated from XML with
     * or without a style attribute.
     */
    public MegaTabView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void loadData() {
    }

    public void showView() {
        setVisibility(VISIBLE);
    }

    public void hideView() {
        setVisibility(GONE);
    }
}
