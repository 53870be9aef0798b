/*
 * Send progress of a message with fixed numbers, 0 sent, 1 sending and 2 failed; get returns null
 * for any other number.
 */
package com.fenvozo.messenger.state;

public enum SendState {
    Sended(0), Sending(1), Fail(2);

    private final int number;

    SendState(int number) {
        this.number = number;
    }

    public int getNumber() {
        return number;
    }

    public static SendState get(int number) {
        for (SendState value : values()) {
            if (value.number == number) return value;
        }
        return null;
    }
}
