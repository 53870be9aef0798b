/*
 * Message kinds with fixed numbers, such as the value stored in the msg_message_type column; get
 * maps a number back to its kind, or returns null when none matches.
 */
package com.fenvozo.messenger.state;

public enum MessageType {
    defaultMessage(0), image(1), voice(2), Emoticon(3), SearchMsg(4), HelpMessage(5), Receipts(6), InMsg(7), OutMsg(8), InviteMsg(9);

    private final int number;

    MessageType(int number) {
        this.number = number;
    }

    public int getNumber() {
        return number;
    }

    public static MessageType get(int number) {
        for (MessageType value : values()) {
            if (value.number == number) return value;
        }
        return null;
    }
}
