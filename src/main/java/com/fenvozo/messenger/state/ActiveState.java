/*
 * Connection states with fixed numbers that travel as ints in intents; get maps a number back to
 * its state and returns null for an unknown number.
 */
package com.fenvozo.messenger.state;

public enum ActiveState {
    Active(0), Pause(1), External(2), ServiceNotAvailable(3), Conflict(4), ProtocolNotAcceptable(5), Close(6);

    private final int number;

    ActiveState(int number) {
        this.number = number;
    }

    public int getNumber() {
        return number;
    }

    public static ActiveState get(int number) {
        for (ActiveState value : values()) {
            if (value.number == number) return value;
        }
        return null;
    }
}
