/*
 * Main view tabs numbered 0 friend, 1 chat and 2 search; get turns a stored number back into a
 * tab, or returns null.
 */
package com.fenvozo.messenger.state;

public enum TabState {
    Friend(0), Chat(1), Search(2);

    private final int number;

    TabState(int number) {
        this.number = number;
    }

    public int getNumber() {
        return number;
    }

    public static TabState get(int number) {
        for (TabState value : values()) {
            if (value.number == number) return value;
        }
        return null;
    }
}
