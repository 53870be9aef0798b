/*
 * Receives message alerts and new unread counts from the messenger.
 */
package com.fenvozo.messenger.listener;

import com.fenvozo.messenger.model.MessageAlert;

public interface MessengerListener {
    void onAlert(MessageAlert messageAlert);

    void updateUnreadCount(int count);
}
