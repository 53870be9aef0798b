package com.fenvozo.messenger.notifier;

import com.fenvozo.messenger.listener.MessengerListener;
import com.fenvozo.messenger.sdk.MessengerSDK;

// Passes the count of unread messages to the game's MessengerListener.
public class MessengerUnReadCountNotifier {
    public static void notifyUnReadCount(int count) {
        MessengerListener listener = MessengerSDK.getInstance().getInternalAlertListener();
        if (listener != null) {
            listener.updateUnreadCount(count);
        }
    }
}
