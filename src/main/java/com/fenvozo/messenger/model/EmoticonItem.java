package com.fenvozo.messenger.model;

import com.fenvozo.messenger.state.EmoticonItemType;

// One emoticon of a pack: the pack (category) uid, the emoticon uid and its image format.
public class EmoticonItem {
    private String categoryUid;
    private String uid;
    private EmoticonItemType type;

    public EmoticonItem(String categoryUid, String uid, EmoticonItemType type) {
        this.categoryUid = categoryUid;
        this.uid = uid;
        this.type = type;
    }

    public String getCategoryUid() {
        return categoryUid;
    }

    public String getUid() {
        return uid;
    }

    public EmoticonItemType getType() {
        return type;
    }
}
