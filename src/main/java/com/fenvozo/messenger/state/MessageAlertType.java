/*
 * Kinds of alert a message can raise: plain message, gift or help message.
 */
package com.fenvozo.messenger.state;

public enum MessageAlertType {
    message, gift, helpMessage
}
