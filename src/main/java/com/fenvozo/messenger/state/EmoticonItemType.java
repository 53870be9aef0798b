package com.fenvozo.messenger.state;

// Image format of one emoticon; its name travels as the "type" of the emoticon extension.
public enum EmoticonItemType {
    png, gif;

    public static EmoticonItemType get(String name) {
        for (EmoticonItemType value : values()) {
            if (value.name().equals(name)) return value;
        }
        return png;
    }
}
