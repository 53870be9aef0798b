/*
 * Posts profile_no on top of PlatformLoader's base body and hands the SwitchProfileResult with the
 * picture URLs to the caller's listener unchanged.
 */
package com.fenvozo.stovesdkcore.loader;

import android.content.Context;

import com.fenvozo.stovesdkcore.StoveURL;
import com.fenvozo.stovesdkcore.models.SwitchProfileResult;
import com.google.gson.JsonObject;

/**
 * Makes picture profile_no (2, 3 or 4) the member's first picture; the answer lists all four.
 */
public class SwitchProfileLoader extends PlatformLoader<SwitchProfileResult> {
    private int profileNo;

    public SwitchProfileLoader(Context context, int _profile_no, OnLoadListener<SwitchProfileResult> onLoadListener) {
        super(context, StoveURL.STOVE_SERVER_API_MEMBER_SWITCH_PROFILE, SwitchProfileResult.class, true, onLoadListener);

        profileNo = _profile_no;
    }

    @Override
    protected JsonObject entity() {
        JsonObject entity = super.entity();
        // The number is sent exactly as given, with no range check in this class.
        entity.addProperty("profile_no", profileNo);
        return entity;
    }
}
