/*
 * Builds the phone verification screen in code and runs a two-step exchange with the member API.
 * Send joins the spinner's prefix with the digits typed into etPhone and calls requestAuth without
 * a code; on success a 180-second countdown starts, posted once a second on the timer Handler, and
 * the verify button is enabled. Verify calls requestAuth with the typed code, and success pops
 * this screen and opens MyRingContactFragment. The countdown is cancelled on every restart, on a
 * successful verify and in onDestroyView.
 */
package com.fenvozo.stovesdk.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenvozo.stovesdkcore.fragment.StoveCoreFragment;
import com.fenvozo.stovesdkcore.loader.LoadTask;
import com.fenvozo.stovesdkcore.models.BaseResult;
import com.fenvozo.stovesdkcore.utils.S;
import com.fenvozo.stovesdkcore.utils.StoveProgress;
import com.fenvozo.stovesdkcore.utils.StoveToast;
import com.fenvozo.stovesdkcore.view.ScalableLayout;
import com.fenvozo.stovesdkcore.view.StoveSingleClickListener;
import com.google.gson.JsonObject;

/**
 * Phone verification for the contact friends: the number (its prefix from the spinner) gets a code
 * by text message, to be entered within three minutes; then MyRingContactFragment takes this
 * screen's place.
 */
public class AuthPhoneFragment extends StoveCoreFragment {
    /**
     * Choices shown in spPrefix; the selected one becomes the start of phoneNumber.
     */
    private static final String[] PREFIXES = {"010", "011", "016", "017", "018", "019"};

    /**
     * Shown at the top of the screen and handed on to MyRingContactFragment, as is middleCode.
     */
    private Drawable myMainPicture;
    private String middleCode;
    private Spinner spPrefix;
    private EditText etPhone, etCode;
    private Button btSend, btVerify;
    private TextView tvTime;
    private View vBack, vClose;
    /**
     * Set on each send click and reused by the verify request, so verify always checks the number
     * last sent, even if etPhone was edited since.
     */
    private String phoneNumber;
    /**
     * Seconds remaining; tick reads it before decrementing, so it counts from 180 down to 0.
     */
    private int secondsLeft;
    /**
     * Created with the fragment; tick posts itself here.
     */
    private Handler timer = new Handler();

    public AuthPhoneFragment(Drawable myMainPicture, String middleCode) {
        this.myMainPicture = myMainPicture;
        this.middleCode = middleCode;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context c = getActivity();
        FrameLayout root = new FrameLayout(c);
        RelativeLayout rlBackground = new RelativeLayout(c);
        rlBackground.setBackgroundColor(Color.WHITE);
        root.addView(rlBackground);
        setHomeLayoutSize(rlBackground);

        LinearLayout llPage = new LinearLayout(c);
        llPage.setOrientation(LinearLayout.VERTICAL);
        rlBackground.addView(llPage, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        vBack = new View(c);
        vClose = new View(c);
        llPage.addView(GameListFragment.drawTitleBar(c, S.getString(c, "addressfriends_ui_label_authphonenumber"), vBack, vClose));

        // Body positions are in a 660x578 design space: picture at y 30, number row at 220, code
        // row at 330, countdown at 430.
        ScalableLayout sl = new ScalableLayout(c, 660, 578);
        ImageView ivMe = new ImageView(c);
        ivMe.setScaleType(ImageView.ScaleType.FIT_XY);
        ivMe.setImageDrawable(myMainPicture);
        sl.addView(ivMe, 255, 30, 150, 150);

        spPrefix = new Spinner(c);
        // Each prefix is drawn through the view_auth_phone_spinner layout.
        spPrefix.setAdapter(new ArrayAdapter<String>(c, S.getLayoutId(c, "view_auth_phone_spinner"), PREFIXES));
        sl.addView(spPrefix, 50, 220, 150, 80);
        etPhone = new EditText(c);
        etPhone.setHint(S.getString(c, "addressfriends_ui_label_inputphonenumber"));
        // The phone keyboard allows separators; they are stripped when the number is built.
        etPhone.setInputType(InputType.TYPE_CLASS_PHONE);
        sl.addView(etPhone, 210, 220, 240, 80);
        btSend = new Button(c);
        btSend.setText(S.getString(c, "addressfriends_ui_button_confirm_phonenumber"));
        sl.addView(btSend, 460, 220, 150, 80);

        etCode = new EditText(c);
        etCode.setHint(S.getString(c, "addressfriends_ui_label_inputauthnumber"));
        etCode.setInputType(InputType.TYPE_CLASS_NUMBER);
        sl.addView(etCode, 50, 330, 400, 80);
        btVerify = new Button(c);
        btVerify.setText(S.getString(c, "addressfriends_ui_button_confirm_authnumber"));
        // Verify stays off until a code has been sent successfully, and is switched off again on
        // timeout.
        btVerify.setEnabled(false);
        sl.addView(btVerify, 460, 330, 150, 80);

        tvTime = new TextView(c);
        tvTime.setTextColor(Color.parseColor("#ec6e19"));
        tvTime.setGravity(Gravity.CENTER);
        sl.addView(tvTime, 50, 430, 560, 50);
        sl.setScale_TextSize(tvTime, 24);
        llPage.addView(sl);

        // All four clickable views share one listener, which tells them apart by reference.
        for (View v : new View[]{vBack, vClose, btSend, btVerify}) {
            v.setOnClickListener(onClickListener);
        }
        return root;
    }

    /**
     * Shows the time left as m:ss, then either stops at zero or schedules itself a second later.
     * With secondsLeft 75 the text reads 1:15 and the next run 1:14; the first run comes straight
     * from requestAuth, so 181 texts appear, from 3:00 to 0:00.
     */
    private Runnable tick = new Runnable() {
        @Override
        public void run() {
            tvTime.setText(getString(S.getStringId(getActivity(), "adressfriends_ui_label_authtime"), String.format("%d:%02d", secondsLeft / 60, secondsLeft % 60)));
            // At zero nothing is rescheduled; verify is disabled and the timeout alert shown.
            if (secondsLeft == 0) {
                btVerify.setEnabled(false);
                alert("adressfriends_alert_error_authcodetimeout");
            } else {
                secondsLeft--;
                timer.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Shows the string resource name as a non-cancelable message, with name plus "_button_confirm"
     * as the button label, so both resources must exist.
     */
    private void alert(String name) {
        new AlertDialog.Builder(getActivity()).setMessage(S.getString(getActivity(), name)).setCancelable(false)
                .setPositiveButton(S.getStringId(getActivity(), name + "_button_confirm"), null).show();
    }

    /**
     * Without auth_code the platform texts a code to phoneNumber; with it, the phone is certified.
     */
    private void requestAuth(final String authCode) {
        // Captured once so the callbacks can still show toasts after the fragment loses its
        // activity.
        final Context c = getActivity();
        JsonObject entity = new JsonObject();
        entity.addProperty("phone_number", phoneNumber);
        // authCode is null on the send step and the typed code on the verify step; both go to
        // requestMember under the same sms_auth request name.
        entity.addProperty("auth_code", authCode);
        StoveProgress.createProgressBar(c, false);
        MyRingFacebookFragment.requestMember(c, "sms_auth", entity, BaseResult.class, new LoadTask.OnLoadListener<BaseResult>() {
            @Override
            public void onLoadSuccess(BaseResult result) {
                StoveProgress.destroyProgressBar();
                // A null result and a detached fragment both end in the network toast, so a reply
                // arriving after the screen closed changes nothing else.
                if (result == null || getActivity() == null) {
                    StoveToast.showToast(c, S.getStringId(c, "common_ui_label_networkcontents"));
                } else if (authCode == null && result.getReturn_code() == 0) {
                    secondsLeft = 180;
                    btVerify.setEnabled(true);
                    timer.removeCallbacks(tick);
                    tick.run();
                } else if (result.getReturn_code() == 0) {
                    // Verify step succeeded: the countdown stops, this screen is popped, and
                    // MyRingContactFragment goes into palmple_container under MyRingFragment's
                    // class name as its tag.
                    timer.removeCallbacks(tick);
                    getFragmentManager().popBackStack();
                    replaceFragment(S.getIdsId(c, "palmple_container"), new MyRingContactFragment(phoneNumber, myMainPicture, middleCode), MyRingFragment.class.getName());
                } else if (authCode != null) {
                    alert("addressfriends_alert_error_authnumberfail");
                } else {
                    StoveToast.showToast(c, result.getReturn_message());
                }
            }

            @Override
            public void onLoadFail(int returnCode, String returnMessage) {
                StoveProgress.destroyProgressBar();
                StoveToast.showToast(c, returnMessage);
            }
        });
    }

    private StoveSingleClickListener onClickListener = new StoveSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            if (v == vBack) {
                getFragmentManager().popBackStack();
            } else if (v == vClose) {
                finish();
            } else if (v == btSend) {
                // Everything but digits is dropped from the typed text: prefix 010 and input
                // 1234-5678 give 01012345678. An empty input sends the bare prefix.
                phoneNumber = spPrefix.getSelectedItem() + etPhone.getText().toString().replaceAll("\\D", "");
                requestAuth(null);
            } else if (v == btVerify) {
                requestAuth(etCode.getText().toString());
            }
        }
    };

    @Override
    public void onDestroyView() {
        // Removes a pending tick, which would otherwise touch the views and getActivity() after
        // the view is gone.
        timer.removeCallbacks(tick);
        super.onDestroyView();
    }
}
