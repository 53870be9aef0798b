/*
 * One-to-one or group room; its number is the msg_thread_type value the chat room query filters
 * on, and get returns null for other numbers.
 */
package com.fenvozo.messenger.state;

public enum RoomType {
    Single(0), Multi(1);

    private final int number;

    RoomType(int number) {
        this.number = number;
    }

    public int getNumber() {
        return number;
    }

    public static RoomType get(int number) {
        for (RoomType value : values()) {
            if (value.number == number) return value;
        }
        return null;
    }
}
