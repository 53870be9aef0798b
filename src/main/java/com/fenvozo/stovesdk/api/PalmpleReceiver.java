package com.fenvozo.stovesdk.api;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fenvozo.stovesdk.activity.StoveActivity;
import com.fenvozo.stovesdkcore.view.StoveQuickButton;

/**
 * Opens StoveActivity for each com.palmple.action.* broadcast, with the action and the extras as
 * they came; a configuration change only moves the quick button.
 */
public class PalmpleReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_CONFIGURATION_CHANGED.equals(intent.getAction())) {
            StoveQuickButton.getInstance(context).setChangedOrientationInfo();
            return;
        }
        Intent screen = new Intent(context, StoveActivity.class);
        screen.setAction(intent.getAction());
        if (intent.getExtras() != null)
            screen.putExtras(intent.getExtras());
        if (!(context instanceof Activity))
            screen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(screen);
    }
}
