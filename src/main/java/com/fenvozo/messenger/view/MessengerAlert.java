/*
 * Title-less dialog whose right button is the positive answer and whose left button is the
 * negative one. Its window type is TYPE_PHONE, a system-level overlay window rather than one owned
 * by an Activity. onClick dismisses first and only then notifies the listener, so any follow-up a
 * listener starts happens after this dialog is gone.
 */
package com.fenvozo.messenger.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.fenvozo.messenger.listener.AlertListener;
import com.fenvozo.messenger.util.P;

// A question over the messenger windows (an overlay dialog like them): Cancel or OK, told to the
// AlertListener.
public class MessengerAlert extends Dialog implements View.OnClickListener {
    private TextView tvDesc;
    private View btOk;
    private AlertListener alertListener;

    public MessengerAlert(Context context) {
        super(context);
        // requestWindowFeature must come before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setType(WindowManager.LayoutParams.TYPE_PHONE);
        setContentView(P.getLayoutId(context, "mview_alert"));
        tvDesc = (TextView) findViewById(P.getIdsId(context, "tv_desc"));
        btOk = findViewById(P.getIdsId(context, "btn_right"));
        btOk.setOnClickListener(this);
        // Any clicked view other than btOk counts as negative, so btn_left reports onNegative.
        findViewById(P.getIdsId(context, "btn_left")).setOnClickListener(this);
    }

    public void setDesc(String desc) {
        tvDesc.setText(desc);
    }

    public void setAlertListener(AlertListener alertListener) {
        this.alertListener = alertListener;
    }

    @Override
    public void onClick(View v) {
        // Dismissed even when no listener is set, so either button always closes the alert.
        dismiss();
        if (alertListener != null) {
            if (v == btOk) {
                alertListener.onPositive();
            } else {
                alertListener.onNegative();
            }
        }
    }
}
