package com.fenvozo.messenger.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fenvozo.messenger.manager.ConnectionManager;
import com.fenvozo.messenger.util.PhoneUtils;

// Registered by ConnectionManager while the network is down; reconnects once it is back.
public class NetworkConnectionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (PhoneUtils.isNetworkConnected(context)) {
            ConnectionManager.getInstance(context).connectedMobileNetwork();
        }
    }
}
