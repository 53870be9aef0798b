/*
 * A TextWatcher reruns check on every edit, stores the result in checked and calls the callback
 * each time, even when the result is unchanged. A password field also rechecks its partner, so the
 * confirm field reacts when the password changes.
 */
package com.fenvozo.stovesdkcore.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.widget.EditText;

/**
 * EditText that checks its text on every change (0 email, 1 password of 6 to 16 characters,
 * 2 equal to the partner password) and tells the callback.
 */
public class StoveEditText extends EditText {
    public interface StoveEditTextCallback {
        void onChecked();
    }

    /**
     * Defaults to 0, so edits made before setup are checked as email.
     */
    private int type;
    private StoveEditTextCallback callback;
    private StoveEditText partner;
    private boolean checked;

    public StoveEditText(Context context) {
        super(context);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                check();
                if (type == 1 && partner != null) {
                    partner.check();
                }
            }
        });
    }

    public void setTypeAndCallback(int type, StoveEditTextCallback callback) {
        this.type = type;
        this.callback = callback;
        // Checks at once so isChecked reflects text already present.
        check();
    }

    public void setCallbackAndPassword(int type, StoveEditTextCallback callback, StoveEditText partner) {
        // The partner is set first so the initial check compares against it.
        this.partner = partner;
        setTypeAndCallback(type, callback);
    }

    public boolean isChecked() {
        return checked;
    }

    private void check() {
        String text = getText().toString();
        if (type == 0) {
            checked = Patterns.EMAIL_ADDRESS.matcher(text).matches();
        } else if (type == 1) {
            // Length counts UTF-16 units, so an emoji counts as two.
            checked = text.length() >= 6 && text.length() <= 16;
        } else {
            checked = text.length() > 0 && partner != null && text.equals(partner.getText().toString());
        }
        if (callback != null) {
            callback.onChecked();
        }
    }
}
