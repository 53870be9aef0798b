/*
 * Builds the settings terms screen in code on a 660 by 660 ScalableLayout. A title bar sits on top
 * of a scrolling list of two link rows and one or two toggle rows. The link rows open a
 * TermsDetailFragment whose URL is formatted with the game id. The game push toggle stays disabled
 * until a GetPushLoader answer with code 0 sets its state, and only then gets its listener. The
 * SMS toggle is built only when the SMS policy flag is "Y", and it saves its choice locally. One
 * click listener and one checked-change listener serve all rows and tell the views apart by
 * identity.
 */
package com.fenvozo.stovesdk.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.ToggleButton;

import com.fenvozo.stovesdkcore.StoveURL;
import com.fenvozo.stovesdkcore.data.Stove;
import com.fenvozo.stovesdkcore.fragment.StoveCoreFragment;
import com.fenvozo.stovesdkcore.loader.GetPushLoader;
import com.fenvozo.stovesdkcore.loader.LoadManager;
import com.fenvozo.stovesdkcore.loader.LoadTask;
import com.fenvozo.stovesdkcore.loader.SetPushLoader;
import com.fenvozo.stovesdkcore.models.GetPushResult;
import com.fenvozo.stovesdkcore.models.SetPushResult;
import com.fenvozo.stovesdkcore.models.online.OnlineSetting;
import com.fenvozo.stovesdkcore.utils.S;
import com.fenvozo.stovesdkcore.utils.StoveToast;
import com.fenvozo.stovesdkcore.view.ScalableLayout;
import com.fenvozo.stovesdkcore.view.StoveSingleClickListener;

/**
 * Terms and consents in settings: the terms of service and privacy policy pages, the game push
 * toggle (the platform's push flag) and, where the game has an SMS ad policy, the SMS consent.
 */
public class TermsInSettingFragment extends StoveCoreFragment {
    /**
     * These fields are what the shared listeners compare clicked views against, so each must hold
     * the exact view that was added.
     */
    private View vBack, vClose;
    private ScalableLayout slService, slPersonalInfo;
    private ToggleButton tbGamePush, tbSms;

    public TermsInSettingFragment(String middleCode) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context c = getActivity();
        FrameLayout flBaseLayout = new FrameLayout(c);
        RelativeLayout rlBackground = new RelativeLayout(c);
        setHomeLayoutSize(rlBackground);
        rlBackground.setBackgroundColor(Color.WHITE);
        // Children are placed in this 660-unit grid. The title bar covers y 0 to 82, and the
        // scroll view covers the remaining 578 units.
        ScalableLayout slBody = new ScalableLayout(c, 660, 660);

        vBack = new View(c);
        vClose = new View(c);
        vBack.setOnClickListener(onClickListener);
        vClose.setOnClickListener(onClickListener);
        // The title bar gets vBack and vClose, so its back and close buttons reach
        // onClickListener.
        slBody.addView(GameListFragment.drawTitleBar(c, S.getString(c, "settinagree_ui_label_pagetitle"), vBack, vClose), 0, 0, 660, 82);

        ScrollView svBody = new ScrollView(c);
        slBody.addView(svBody, 0, 82, 660, 578);
        LinearLayout llBody = new LinearLayout(c);
        llBody.setOrientation(LinearLayout.VERTICAL);
        svBody.addView(llBody);

        slService = drawLinkRow(c, "settinagree_ui_button_service");
        llBody.addView(slService);
        slPersonalInfo = drawLinkRow(c, "settinagree_ui_button_personalinfo");
        llBody.addView(slPersonalInfo);

        tbGamePush = drawToggleRow(c, llBody, "settinagree_ui_button_gamepush");
        // Disabled so the user can't change it before the server's push state is known.
        tbGamePush.setEnabled(false);
        LoadManager.startLoad(new GetPushLoader(c, new LoadTask.OnLoadListener<GetPushResult>() {
            @Override
            public void onLoadSuccess(GetPushResult result) {
                // On a failed load or a non-zero code, the toggle stays disabled and unchecked
                // with no listener. onLoadFail leaves it the same way.
                if (result != null && result.getReturn_code() == 0) {
                    tbGamePush.setChecked(result.isIs_active());
                    // The listener is attached only after setChecked, so showing the loaded state
                    // doesn't send a SetPushLoader request.
                    tbGamePush.setOnCheckedChangeListener(onCheckedChangeListener);
                    tbGamePush.setEnabled(true);
                }
            }

            @Override
            public void onLoadFail(int returnCode, String returnMessage) {
            }
        }));

        // Only the exact value "Y" builds the row. A null or any other flag skips it and leaves
        // tbSms null, so the listener's tbSms check never matches.
        if ("Y".equals(Stove.getSmsPolicyYn())) {
            tbSms = drawToggleRow(c, llBody, "settinagree_ui_button_smsagree");
            tbSms.setChecked("Y".equals(Stove.getSmsYn()));
            // As with game push, setChecked runs before the listener is set, so the saved choice
            // isn't written back or toasted.
            tbSms.setOnCheckedChangeListener(onCheckedChangeListener);
        }

        rlBackground.addView(slBody);
        flBaseLayout.addView(rlBackground);
        return flBaseLayout;
    }

    private ScalableLayout drawLinkRow(Context c, String labelName) {
        ScalableLayout sl = GameListFragment.drawRow(c, S.getString(c, labelName), null);
        ImageView ivArrow = new ImageView(c);
        ivArrow.setImageResource(S.getDrawableId(c, "arrow_icon_gray"));
        sl.addView(ivArrow, 598, 33, 12, 24);
        sl.setClickable(true);
        sl.setBackgroundResource(S.getDrawableId(c, "selector_white_btn"));
        sl.setOnClickListener(onClickListener);
        return sl;
    }

    private ToggleButton drawToggleRow(Context c, LinearLayout llBody, String labelName) {
        ScalableLayout sl = GameListFragment.drawRow(c, S.getString(c, labelName), null);
        ToggleButton tb = new ToggleButton(c);
        tb.setTextOff("");
        tb.setTextOn("");
        tb.setBackgroundResource(S.getDrawableId(c, "selector_btn_toggle"));
        sl.addView(tb, 525, 20.5f, 85, 49);
        llBody.addView(sl);
        return tb;
    }

    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton button, final boolean isChecked) {
            // The SMS choice is saved through Stove as "Y" or "N" with a toast, with no server
            // request.
            if (button == tbSms) {
                Stove.setSmsYn(isChecked ? "Y" : "N");
                StoveToast.showToast(getActivity(), S.getString(getActivity(), isChecked ? "settinagree_alert_notice_smsagree_on" : "settinagree_alert_notice_smsagree_off"));
                return;
            }
            // Any other button is the game push toggle. Its new state goes to the server, and the
            // request and its toasts use the application context.
            final Context c = getActivity().getApplicationContext();
            LoadManager.startLoad(new SetPushLoader(c, isChecked, new LoadTask.OnLoadListener<SetPushResult>() {
                @Override
                public void onLoadSuccess(SetPushResult result) {
                    // Success toasts the on or off notice. Failure shows the server message, or
                    // "Network Error." when there is no result. The toggle keeps its new state in
                    // both cases.
                    if (result != null && result.getReturn_code() == 0) {
                        StoveToast.showToast(c, S.getString(c, isChecked ? "settinagree_alert_notice_gamepush_on" : "settinagree_alert_notice_gamepush_off"));
                    } else {
                        StoveToast.showToast(c, result == null ? "Network Error." : result.getReturn_message());
                    }
                }

                @Override
                public void onLoadFail(int returnCode, String returnMessage) {
                    StoveToast.showToast(c, returnMessage);
                }
            }));
        }
    };

    private StoveSingleClickListener onClickListener = new StoveSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            // Back goes through the activity's normal back handling; close finishes the whole
            // screen.
            if (v == vBack) {
                getActivity().onBackPressed();
            } else if (v == vClose) {
                finish();
            } else if (v == slService || v == slPersonalInfo) {
                // Both link rows share this branch. isService picks the label and URL template,
                // the template is filled with the game id, and the detail page can close the
                // screen.
                boolean isService = v == slService;
                replaceFragment(S.getIdsId(getActivity(), "palmple_container"),
                        new TermsDetailFragment(S.getString(getActivity(), isService ? "settinagree_ui_button_service" : "settinagree_ui_button_personalinfo"),
                                String.format(isService ? StoveURL.STOVE_SERVER_URL_SDKWEB_TERMS_OF_USE : StoveURL.STOVE_SERVER_URL_SDKWEB_PRIVACYPOLICY_DETAIL,
                                        OnlineSetting.getInstance().getGameId()), true),
                        TermsInSettingFragment.class.getName());
            }
        }
    };
}
