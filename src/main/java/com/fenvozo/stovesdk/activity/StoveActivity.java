/*
 * Maps an action string to one fragment and shows it as the only screen in the container. onCreate
 * passes the launching intent to onReceive, which strips the action prefix, asks screen for a
 * fragment, and either replaces the current screen with it or finishes the activity when nothing
 * matches. The hosted screens call onReceive later and go through the same path. The class-name
 * tag set there lets the permission callback find the agreement screen, and back presses and
 * activity results are passed on to the current fragments.
 */
package com.fenvozo.stovesdk.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.fenvozo.messenger.model.RosterModel;
import com.fenvozo.messenger.state.TabState;
import com.fenvozo.stovesdk.fragment.BanFragment;
import com.fenvozo.stovesdk.fragment.GooglePlayIabFragment;
import com.fenvozo.stovesdk.fragment.MyRingFragment;
import com.fenvozo.stovesdk.fragment.MyRingFriendFragment;
import com.fenvozo.stovesdk.fragment.NaverIabFragment;
import com.fenvozo.stovesdk.fragment.NoticeFragment;
import com.fenvozo.stovesdk.fragment.PopupNoticeFragment;
import com.fenvozo.stovesdk.fragment.RegisterFragment;
import com.fenvozo.stovesdk.fragment.SettingFragment;
import com.fenvozo.stovesdk.fragment.UpdateFragment;
import com.fenvozo.stovesdk.fragment.UserAgreeFragment;
import com.fenvozo.stovesdkcore.core.StoveNotifier;
import com.fenvozo.stovesdkcore.data.Stove;
import com.fenvozo.stovesdkcore.fragment.StoveCoreFragment;
import com.fenvozo.stovesdkcore.fragment.TStoreIabFragment;
import com.fenvozo.stovesdkcore.models.LaunchUIModel;
import com.fenvozo.stovesdkcore.utils.S;
import com.fenvozo.stovesdkcore.utils.StoveGson;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the SDK screens in palmple_container: the screen for the intent's action (or
 * PalmpleUI_Number 19, a friend's home from the messenger) is the root, added without back stack
 * and tagged with its class name. It is the screens' listener and swaps to NOTICE, UPDATE, BAN or
 * TERMS in place.
 */
public class StoveActivity extends FragmentActivity implements StoveCoreFragment.OnActionListener {
    /**
     * This prefix is removed from incoming actions, so "com.palmple.action.NOTICE" reaches the
     * switch as NOTICE.
     */
    private static final String ACTION = "com.palmple.action.";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(S.getLayoutId(this, "activity_stove"));
        // Runs only on a fresh start. After recreation the fragment manager restores the shown
        // screen by itself, and adding it again would put a second copy on top.
        if (savedInstanceState == null) {
            String action = getIntent().getIntExtra("PalmpleUI_Number", 0) == 19 ? ACTION + "MYRING_FRIEND" : getIntent().getAction();
            onReceive(getIntent().getStringExtra("palmple_requestid"), action, getIntent().getStringExtra("palmple_message"));
        }
    }

    @Override
    public void onReceive(String requestId, String action, String message) {
        // String.valueOf turns a null action into "null", which falls to the default case instead
        // of making the string switch throw.
        Fragment screen = screen(requestId, String.valueOf(action).replace(ACTION, ""), message);
        // When no screen matches, the activity ends, both at launch and when a screen asks for an
        // unknown action.
        if (screen == null)
            finish();
        else
            getSupportFragmentManager().beginTransaction().replace(S.getIdsId(this, "palmple_container"), screen, screen.getClass().getName()).commit();
    }

    private Fragment screen(String requestId, String action, String message) {
        Intent intent = getIntent();
        // -1 means the tab extra is absent, and MYRING then uses its constructor without a tab.
        int tab = intent.getIntExtra("palmple_tab", -1);
        switch (action) {
            case "MYRING":
                return tab < 0 ? new MyRingFragment("09") : new MyRingFragment(true, TabState.get(tab), "09");
            case "MYRING_FRIEND":
                // message holds JSON for a RosterModel, which is read with the shared Gson
                // instance.
                return new MyRingFriendFragment(StoveGson.gson.fromJson(message, RosterModel.class), true, TabState.get(tab), "09");
            case "SETTING":
                return new SettingFragment("09");
            case "TERMS":
                return userAgree(20);
            case "SMS_AGREE":
                return userAgree(1);
            case "TERMS_GUEST":
                return userAgree(21);
            case "SMS_AGREE_GUEST":
                return userAgree(22);
            case "NOTICE":
                return new NoticeFragment(requestId, message);
            case "BAN":
                return new BanFragment(requestId, message);
            case "UPDATE":
                return new UpdateFragment(requestId, message);
            case "PURCHASE":
                // The billing screen depends on the market type: one value picks
                // TStoreIabFragment, another picks NaverIabFragment, and any other value picks
                // GooglePlayIabFragment.
                if ("SKT_T_STORE".equals(Stove.getMarketType()))
                    return new TStoreIabFragment();
                return "NHN_N_STORE".equals(Stove.getMarketType()) ? new NaverIabFragment() : new GooglePlayIabFragment();
            case "LAUNCHUI":
                // Popup notices come first: either extra selects them before ui_num is read at
                // all.
                if (intent.hasExtra("notice_list") || intent.hasExtra("noticeUrl"))
                    return new PopupNoticeFragment();
                int uiNum = uiNumber(message);
                if (uiNum == 12)
                    return new MyRingFragment("10");
                if (uiNum == 13)
                    return new SettingFragment("10");
                if (uiNum == 18)
                    return new RegisterFragment(requestId, "10");
                // Any other ui_num, including -1 from unreadable JSON, reports error 39002 with
                // "Invalid Params." and returns null, which finishes the activity.
                StoveNotifier.notifyLaunchUI(new LaunchUIModel(requestId, 39002, "Invalid Params.", uiNum));
                return null;
            default:
                return null;
        }
    }

    /**
     * LAUNCHUI's screens by ui_num: 12 my home, 13 settings, 18 sign-up (8 and 9 are the popup
     * notices).
     */
    private static int uiNumber(String message) {
        try {
            // A malformed message, or one without an integer ui_num, throws JSONException, which
            // becomes -1 so that it falls to the invalid-params branch.
            return new JSONObject(message).getInt("ui_num");
        } catch (JSONException e) {
            return -1;
        }
    }

    private Fragment userAgree(int uiID) {
        Bundle args = new Bundle();
        // The mode goes into the arguments Bundle as uiID because UserAgreeFragment is built with
        // its no-argument constructor.
        args.putInt("uiID", uiID);
        Fragment fragment = new UserAgreeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(UserAgreeFragment.class.getName());
        // The result is passed on only for request code 0 and only while the agreement screen is
        // present. An empty grantResults array counts as denied.
        if (requestCode == 0 && fragment instanceof UserAgreeFragment)
            ((UserAgreeFragment) fragment).smsAgreementPermissionResult(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Back on a home opened from the messenger goes back to the messenger.
     */
    @Override
    public void onBackPressed() {
        Fragment f = getSupportFragmentManager().findFragmentById(S.getIdsId(this, "palmple_container"));
        // Any other screen gets the default back action. The root was added without a back stack,
        // so that action finishes the activity.
        if (f instanceof MyRingFragment && ((MyRingFragment) f).isMessengerCall())
            ((MyRingFragment) f).clickBack();
        else if (f instanceof MyRingFriendFragment && ((MyRingFriendFragment) f).isMessengerCall())
            ((MyRingFriendFragment) f).clickBack();
        else
            super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every attached fragment receives the result, and null entries in the list are skipped.
        for (Fragment f : getSupportFragmentManager().getFragments()) {
            if (f != null)
                f.onActivityResult(requestCode, resultCode, data);
        }
    }
}
