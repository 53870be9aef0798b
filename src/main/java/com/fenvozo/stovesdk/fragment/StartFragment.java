/*
 * Builds a centered login box in code and sends each button press to a core request. onCreateView
 * reads the request id from the host intent and fills the box in order. It adds a title, then one
 * button per recent account when accounts is set, then the email and password fields. Last come
 * either the register and guest buttons or the other-email button. onClick reads both fields on
 * every click and finds the pressed button by comparing it with the stored button fields. Any
 * other view is an account button, and its tag fills the email field. onCreateView must have run
 * before onClick, because onClick reads the fields it creates.
 */
package com.fenvozo.stovesdk.fragment;

import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvozo.stovesdkcore.data.StoveFile;
import com.fenvozo.stovesdkcore.fragment.StoveCoreFragment;
import com.fenvozo.stovesdkcore.models.AccountInfo;
import com.fenvozo.stovesdkcore.models.AutoLoginResult;
import com.fenvozo.stovesdkcore.utils.S;

import java.util.ArrayList;

/**
 * The login start after the terms: sign in with email and password, sign up with them, or play
 * as a guest (the device's guest again when there is one).
 */
public class StartFragment extends StoveCoreFragment implements View.OnClickListener {
    /**
     * Recent accounts offered above the password login (EasyLoginFragment); null on the start
     * screen.
     */
    protected ArrayList<AccountInfo> accounts;
    /**
     * Passed to every request this screen makes, so each result is tied to the caller's request.
     */
    private String requestId;
    private EditText etEmail;
    private EditText etPassword;
    private Button btLogin;
    private Button btRegister;
    private Button btGuest;
    private Button btOther;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read from the activity's intent extra "palmple_requestid" each time the view is built;
        // it is null when the extra is absent.
        requestId = getActivity().getIntent().getStringExtra("palmple_requestid");
        FrameLayout v = new FrameLayout(getActivity());
        LinearLayout box = new LinearLayout(getActivity());
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackgroundResource(S.getDrawableId(getActivity(), "popup_box"));
        box.setPadding(30, 20, 30, 20);
        // The box is 80% of the screen width in whole pixels. For example, 1080 * 8 / 10 = 864 on
        // a 1080-pixel screen, and integer division turns 1079 into 863.
        v.addView(box, new FrameLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels * 8 / 10, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        TextView tvTitle = new TextView(getActivity());
        tvTitle.setGravity(Gravity.CENTER);
        tvTitle.setText(S.getStringId(getActivity(), accounts == null ? "main_ui_label_selectstart" : "simplelogin_ui_label_main"));
        box.addView(tvTitle);
        if (accounts != null) {
            // Account buttons sit above the email field. Each is labelled and tagged with its
            // member id, and the last branch of onClick reads that tag back.
            for (AccountInfo account : accounts)
                button(box, account.getMemberId()).setTag(account.getMemberId());
        }
        etEmail = field(box, "login_ui_input_email", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        etPassword = field(box, "login_ui_input_password", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        btLogin = button(box, S.getString(getActivity(), "main_ui_button_login"));
        // Only one of the two button sets is created. The buttons left unset stay null, can never
        // equal a clicked view, and so their onClick branches are skipped.
        if (accounts == null) {
            btRegister = button(box, S.getString(getActivity(), "main_ui_button_register"));
            btGuest = button(box, S.getString(getActivity(), "main_ui_button_guestlogin"));
        } else {
            btOther = button(box, S.getString(getActivity(), "simplelogin_ui_button_anotheremail"));
        }
        return v;
    }

    /**
     * Adds a single-line input whose hint comes from the string resource with the given name.
     */
    private EditText field(LinearLayout box, String hint, int inputType) {
        EditText et = new EditText(getActivity());
        et.setHint(S.getStringId(getActivity(), hint));
        et.setInputType(inputType);
        et.setSingleLine(true);
        box.addView(et);
        return et;
    }

    /**
     * Every button uses this fragment as its listener, so onClick tells them apart only by
     * identity. The top margin is 10 raw pixels.
     */
    private Button button(LinearLayout box, String text) {
        Button bt = new Button(getActivity());
        bt.setText(text);
        bt.setBackgroundResource(S.getDrawableId(getActivity(), "selector_common_button"));
        bt.setOnClickListener(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = 10;
        box.addView(bt, lp);
        return bt;
    }

    @Override
    public void onClick(View v) {
        // Both fields are read before branching, even for the guest and other-email buttons, which
        // don't use them.
        String email = etEmail.getText().toString();
        String password = etPassword.getText().toString();
        if (v == btLogin) {
            // Email login and email sign-up both pass 1 with the typed values. A new guest sign-up
            // passes 0 with no email or password.
            requestLogin(getActivity(), requestId, 1, email, password);
        } else if (v == btRegister) {
            requestJoin(getActivity(), requestId, 1, email, password, null);
        } else if (v == btGuest) {
            // A device that already holds guest info signs in again with the saved guest refresh
            // token. Without it, a new guest account is joined.
            if (StoveFile.existGuestInfo())
                requestEasyLogin(getActivity(), requestId, StoveFile.getGuestRefreshToken(), this.<AutoLoginResult>signInListener(getActivity(), requestId));
            else
                requestJoin(getActivity(), requestId, 0, null, null, null);
        } else if (v == btOther) {
            // The new StartFragment has accounts left null, so it shows the start-screen layout
            // with the register and guest buttons.
            replaceFragment(S.getIdsId(getActivity(), "palmple_container"), new StartFragment(), getClass().getName());
        } else {
            // Only account buttons reach this branch. Their tag is the member id, which fills the
            // email field, and focus then moves to the password.
            etEmail.setText((String) v.getTag());
            etPassword.requestFocus();
        }
    }
}
