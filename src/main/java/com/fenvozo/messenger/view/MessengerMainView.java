package com.fenvozo.messenger.view;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.fenvozo.messenger.listener.ViewCloseListener;
import com.fenvozo.messenger.model.RosterModel;
import com.fenvozo.messenger.sdk.MessengerSDK;
import com.fenvozo.messenger.state.OpenRoomType;
import com.fenvozo.messenger.state.RoomType;
import com.fenvozo.messenger.state.TabState;
import com.fenvozo.messenger.util.P;
import com.google.gson.Gson;

// Root of the messenger's main window: the tab (the friend tab is the only one written) and
// rl_over_view, which holds one popup (profile, filter) over it. Close removes the window and calls
// onClose; back closes an open popup, else removes the window and calls onBack.
public class MessengerMainView extends RelativeLayout {
    private boolean fromStoveHome;
    private TabState tabState;
    private ViewCloseListener viewCloseListener;
    private MessengerFriendTabView friendTabView;
    private ViewGroup tabView;
    private ViewGroup overView;
    private boolean closing;

    public MessengerMainView(Context context, boolean fromStoveHome, TabState tabState, ViewCloseListener viewCloseListener) {
        super(context);
        this.fromStoveHome = fromStoveHome;
        this.tabState = tabState;
        this.viewCloseListener = viewCloseListener;
        LayoutInflater.from(context).inflate(P.getLayoutId(context, "mview_main"), this);
        overView = (ViewGroup) findViewById(P.getIdsId(context, "rl_over_view"));
        friendTabView = new MessengerFriendTabView(context);
        tabView = (ViewGroup) findViewById(P.getIdsId(context, "rl_tab_view"));
        tabView.addView(friendTabView);
        friendTabView.loadData();
        friendTabView.showView();
    }

    // Fades the tab out and closes the window; toMyRing (the MyRing screen was asked for) closes it
    // the same way.
    public void destroyAni(boolean toMyRing) {
        if (closing) return;
        closing = true;
        Animation exitAnim = AnimationUtils.loadAnimation(getContext(), P.getAnimId(getContext(), "floating_activity_close_exit"));
        exitAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        removeWindow();
                        if (viewCloseListener != null) viewCloseListener.onClose(MessengerMainView.this);
                    }
                });
            }
        });
        tabView.startAnimation(exitAnim);
    }

    private void removeWindow() {
        ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).removeView(this);
        friendTabView.destroyCursor();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() != KeyEvent.KEYCODE_BACK) return super.dispatchKeyEvent(event);
        if (event.getAction() == KeyEvent.ACTION_UP && !closing) {
            if (overView.getChildCount() > 0) {
                overView.removeAllViews();
                overView.setVisibility(GONE);
            } else {
                closing = true;
                removeWindow();
                if (viewCloseListener != null) viewCloseListener.onBack(this);
            }
        }
        return true;
    }

    private void showOverView(View view) {
        overView.removeAllViews();
        overView.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        overView.setVisibility(VISIBLE);
    }

    public void openPopupFilter() {
        showOverView(new MessengerFriendFilterView(getContext(), friendTabView));
    }

    public void openPopupProfile(String memberNo) {
        showOverView(new MessengerUserProfileView(getContext(), memberNo));
    }

    // The room opens in its own window above this one.
    public void openChatRoom(String memberNo, RoomType roomType, OpenRoomType openRoomType, ViewCloseListener listener) {
        MessengerSDK.getInstance().openMessengerRoomWindow(getContext(), memberNo, roomType, openRoomType, listener);
    }

    // Closes towards the friend's home: the roster and tab go as tags on this view to the close
    // listener (windows opened from the home screen); opened from the quick button, they go in a
    // MYRING_FRIEND broadcast.
    public void showMyringFriend(RosterModel rosterModel) {
        setTag(P.getIdsId(getContext(), "roster"), rosterModel);
        setTag(P.getIdsId(getContext(), "tab"), tabState);
        if (!fromStoveHome) {
            Intent intent = new Intent("com.palmple.action.MYRING_FRIEND");
            intent.setPackage(getContext().getPackageName());
            intent.putExtra("palmple_message", new Gson().toJson(rosterModel));
            intent.putExtra("palmple_tab", tabState.getNumber());
            getContext().sendBroadcast(intent);
        }
        destroyAni(false);
    }
}
