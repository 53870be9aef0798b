/*
 * Turns push notifications on or off for the member: the flag goes into the base request body as
 * the JSON boolean is_active, and the SetPushResult answer goes to the caller's listener
 * unchanged.
 */
package com.fenvozo.stovesdkcore.loader;

import android.content.Context;

import com.fenvozo.stovesdkcore.StoveURL;
import com.fenvozo.stovesdkcore.models.SetPushResult;
import com.google.gson.JsonObject;

public class SetPushLoader extends PlatformLoader<SetPushResult> {
    private boolean isActive;

    public SetPushLoader(Context context, boolean _is_active, OnLoadListener<SetPushResult> onLoadListener) {
        super(context, StoveURL.STOVE_SERVER_API_PUSH_SET, SetPushResult.class, true, onLoadListener);

        isActive = _is_active;
    }

    @Override
    protected JsonObject entity() {
        JsonObject entity = super.entity();
        entity.addProperty("is_active", isActive);
        return entity;
    }
}
