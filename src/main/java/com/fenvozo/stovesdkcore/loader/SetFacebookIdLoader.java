/*
 * Sends the member's Facebook id to the platform as facebook_id on top of the base request body;
 * the answer has only the common BaseResult fields and goes straight to the caller's listener.
 */
package com.fenvozo.stovesdkcore.loader;

import android.content.Context;

import com.fenvozo.stovesdkcore.StoveURL;
import com.fenvozo.stovesdkcore.models.BaseResult;
import com.google.gson.JsonObject;

public class SetFacebookIdLoader extends PlatformLoader<BaseResult> {
    private String facebookId;

    public SetFacebookIdLoader(Context context, String _facebook_id, OnLoadListener<BaseResult> onLoadListener) {
        super(context, StoveURL.STOVE_SERVER_API_MEMBER_SET_FACEBOOK_ID, BaseResult.class, true, onLoadListener);

        facebookId = _facebook_id;
    }

    @Override
    protected JsonObject entity() {
        JsonObject entity = super.entity();
        entity.addProperty("facebook_id", facebookId);
        return entity;
    }
}
