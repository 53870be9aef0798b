/*
 * Presence with fixed numbers as stored in the friend rows' status column, where 1 means online;
 * get returns null for any other number.
 */
package com.fenvozo.messenger.state;

public enum PresenceSatus {
    Offline(0), Online(1);

    private final int number;

    PresenceSatus(int number) {
        this.number = number;
    }

    public int getNumber() {
        return number;
    }

    public static PresenceSatus get(int number) {
        for (PresenceSatus value : values()) {
            if (value.number == number) return value;
        }
        return null;
    }
}
