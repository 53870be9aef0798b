/*
 * Asks the platform to unregister the member: unregister_type is added to the base request body,
 * and the UnregisterResult, which holds only the common fields, goes to the caller's listener.
 */
package com.fenvozo.stovesdkcore.loader;

import android.content.Context;

import com.fenvozo.stovesdkcore.StoveURL;
import com.fenvozo.stovesdkcore.models.UnregisterResult;
import com.google.gson.JsonObject;

public class UnregisterLoader extends PlatformLoader<UnregisterResult> {
    private int unregisterType;

    public UnregisterLoader(Context context, int _unregister_type, OnLoadListener<UnregisterResult> onLoadListener) {
        super(context, StoveURL.STOVE_SERVER_API_AUTH_UNREGISTER, UnregisterResult.class, true, onLoadListener);

        unregisterType = _unregister_type;
    }

    @Override
    protected JsonObject entity() {
        JsonObject entity = super.entity();
        entity.addProperty("unregister_type", unregisterType);
        return entity;
    }
}
