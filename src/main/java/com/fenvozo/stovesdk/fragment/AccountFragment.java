/*
 * Builds the account settings screen in code on a ScalableLayout: a title bar and two rows from
 * GameListFragment's static builders, then two password fields and a confirm button. The
 * StoveEditText callback keeps the button enabled and opaque only while the first field passes its
 * own check. A confirm click compares both fields, then runs a RegisterLoader with the stored
 * account type, member id and new password under a progress bar. A zero return code backs out of
 * the screen; any other result shows a toast.
 */
package com.fenvozo.stovesdk.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvozo.stovesdkcore.data.Stove;
import com.fenvozo.stovesdkcore.fragment.StoveCoreFragment;
import com.fenvozo.stovesdkcore.loader.LoadManager;
import com.fenvozo.stovesdkcore.loader.LoadTask;
import com.fenvozo.stovesdkcore.loader.RegisterLoader;
import com.fenvozo.stovesdkcore.models.JoinResult;
import com.fenvozo.stovesdkcore.utils.S;
import com.fenvozo.stovesdkcore.utils.StoveProgress;
import com.fenvozo.stovesdkcore.utils.StoveToast;
import com.fenvozo.stovesdkcore.utils.StoveUtils;
import com.fenvozo.stovesdkcore.view.ScalableLayout;
import com.fenvozo.stovesdkcore.view.StoveEditText;
import com.fenvozo.stovesdkcore.view.StoveSingleClickListener;

/**
 * Account of an id-and-password member: the sign-in id, the email certification state and a new
 * password (sent as a register of the same id; the screen closes back to settings when it is set).
 */
public class AccountFragment extends StoveCoreFragment {
    /**
     * True when the member's email is already certified; it picks the certification label and
     * suppresses the expiry line.
     */
    private boolean certifiedEmail;
    // Milliseconds the certification mail stays valid, while validDate.
    private String expiresIn;
    /**
     * expiresIn is read only when this is true and the email is not certified.
     */
    private boolean validDate;
    /**
     * Blank views that GameListFragment.drawTitleBar lays over the back and close icons; the click
     * listener tells them apart by reference.
     */
    private View vBack, vClose;
    private StoveEditText etPassword;
    private EditText etPasswordRetype;
    private Button btConfirm;

    public AccountFragment(boolean certifiedEmail, String expiresIn, boolean validDate, String middleCode) {
        this.certifiedEmail = certifiedEmail;
        this.expiresIn = expiresIn;
        this.validDate = validDate;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context c = getActivity();
        FrameLayout flBaseLayout = new FrameLayout(c);
        RelativeLayout rlBackground = new RelativeLayout(c);
        setHomeLayoutSize(rlBackground);
        rlBackground.setBackgroundColor(Color.WHITE);
        // All positions below are in this 660x660 design space, which ScalableLayout scales to the
        // real size; blocks stack at y 0, 82, 172, 262, 332, 432 and 542.
        ScalableLayout slBody = new ScalableLayout(c, 660, 660);

        vBack = new View(c);
        vClose = new View(c);
        vBack.setOnClickListener(onClickListener);
        vClose.setOnClickListener(onClickListener);
        slBody.addView(GameListFragment.drawTitleBar(c, S.getString(c, "accountsetting_ui_label_pagetitle"), vBack, vClose), 0, 0, 660, 82);
        // The sign-in id row shows Stove.getMemberId() as its right-hand value.
        slBody.addView(GameListFragment.drawRow(c, S.getString(c, "accountsetting_ui_label_desc"), Stove.getMemberId()), 0, 82, 660, 90);
        String auth = S.getString(c, certifiedEmail ? "accountsetting_ui_label_auth" : "accountsetting_ui_label_can_auth");
        if (!certifiedEmail && validDate) {
            // Whole hours left, truncated: an expiresIn of 5400000 ms gives 5400000 / 3600000 = 1.
            // Long.parseLong throws on text that is not a decimal number, so expiresIn must hold
            // digits whenever this branch runs.
            auth += "\n" + getString(S.getStringId(c, "accountsetting_ui_label_subauth"), (int) (Long.parseLong(expiresIn) / 3600000));
        }
        // The certification row passes a null value, so only its label carries the state.
        slBody.addView(GameListFragment.drawRow(c, auth, null), 0, 172, 660, 90);

        TextView tvPassword = new TextView(c);
        tvPassword.setText(S.getString(c, "accountsetting_ui_button_password"));
        tvPassword.setTextColor(Color.parseColor("#999999"));
        tvPassword.setGravity(Gravity.CENTER_VERTICAL);
        slBody.addView(tvPassword, 50, 262, 560, 70);
        slBody.setScale_TextSize(tvPassword, 22);

        etPassword = new StoveEditText(c);
        // The button follows etPassword.isChecked(): enabled at full alpha when true, disabled at
        // 0.2 when false. The null test covers a callback that runs before btConfirm is created
        // further down.
        etPassword.setTypeAndCallback(1, new StoveEditText.StoveEditTextCallback() {
            @Override
            public void onChecked() {
                if (btConfirm != null) {
                    btConfirm.setEnabled(etPassword.isChecked());
                    StoveUtils.setAlpha(btConfirm, etPassword.isChecked() ? 1f : 0.2f);
                }
            }
        });
        etPasswordRetype = new EditText(c);
        // Both fields get the same styling in one loop; index 0 is the password and index 1 the
        // retype, placed 100 design units apart.
        EditText[] fields = {etPassword, etPasswordRetype};
        String[] hints = {"settingswitchregular_ui_input_password", "settingswitchregular_ui_input_passwordretype"};
        for (int i = 0; i < 2; i++) {
            fields[i].setBackgroundResource(S.getDrawableId(c, "selector_edittext"));
            fields[i].setPadding(40, 0, 40, 0);
            fields[i].setHint(S.getStringId(c, hints[i]));
            fields[i].setTextColor(Color.parseColor("#2e2e2e"));
            fields[i].setSingleLine(true);
            fields[i].setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_URI);
            // Masks the typed characters in both fields.
            fields[i].setTransformationMethod(new PasswordTransformationMethod());
            slBody.addView(fields[i], 50, 332 + i * 100, 560, 90);
            slBody.setScale_TextSize(fields[i], 31);
        }

        btConfirm = new Button(c);
        btConfirm.setBackgroundResource(S.getDrawableId(c, "selector_common_button"));
        btConfirm.setText(S.getStringId(c, "accountpassword_ui_button_confirm"));
        btConfirm.setTextColor(Color.WHITE);
        // Starts disabled and faded until etPassword's check passes; the retype field has no
        // effect on it.
        StoveUtils.setAlpha(btConfirm, 0.2f);
        btConfirm.setEnabled(false);
        btConfirm.setOnClickListener(onClickListener);
        slBody.addView(btConfirm, 50, 542, 560, 90);
        slBody.setScale_TextSize(btConfirm, 34);

        rlBackground.addView(slBody);
        flBaseLayout.addView(rlBackground);
        return flBaseLayout;
    }

    /**
     * StoveSingleClickListener hands each click to onSingleClick; the branches compare the clicked
     * view by reference.
     */
    private StoveSingleClickListener onClickListener = new StoveSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            if (v == vBack) {
                // Back goes through the activity's back handling, while close calls the inherited
                // finish().
                getActivity().onBackPressed();
            } else if (v == vClose) {
                finish();
            } else if (v == btConfirm) {
                String password = etPassword.getText().toString();
                // Exact, case-sensitive comparison; on a mismatch a dialog is shown and no request
                // is sent.
                if (!password.equals(etPasswordRetype.getText().toString())) {
                    new AlertDialog.Builder(getActivity())
                            .setMessage(S.getString(getActivity(), "accountpassword_alert_error_passwordmismatch"))
                            .setPositiveButton(S.getStringId(getActivity(), "accountpassword_alert_error_passwordmismatch_button_confirm"), null)
                            .show();
                    return;
                }
                // The progress bar is created before the load, and each callback destroys it
                // before anything else.
                StoveProgress.createProgressBar(getActivity(), false);
                // Re-registers the current member id with the new password under the stored
                // account type.
                LoadManager.startLoad(new RegisterLoader(getActivity(), Stove.getAccountType(), 1, Stove.getMemberId(), password,
                        new LoadTask.OnLoadListener<JoinResult>() {
                            @Override
                            public void onLoadSuccess(JoinResult result) {
                                StoveProgress.destroyProgressBar();
                                // The fragment may have been detached while the request ran; then
                                // nothing further is touched.
                                if (getActivity() == null) {
                                    return;
                                }
                                // Return code 0 leaves the screen; a null result shows the fixed
                                // text "Network Error." and any other code shows its server
                                // message.
                                if (result != null && result.getReturn_code() == 0) {
                                    getActivity().onBackPressed();
                                } else {
                                    StoveToast.showToast(getActivity(), result == null ? "Network Error." : result.getReturn_message());
                                }
                            }

                            @Override
                            public void onLoadFail(int returnCode, String returnMessage) {
                                StoveProgress.destroyProgressBar();
                                // The loader's failure message is shown as given.
                                StoveToast.showToast(getActivity(), returnMessage);
                            }
                        }));
            }
        }
    };
}
