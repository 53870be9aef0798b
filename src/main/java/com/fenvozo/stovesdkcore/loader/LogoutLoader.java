/*
 * Posts the logout request with the access-token flag set; the body adds the push registration id
 * that GCMRegister stored, passed through String.valueOf, to market_game_id.
 */
package com.fenvozo.stovesdkcore.loader;

import android.content.Context;

import com.fenvozo.stovesdkcore.StoveURL;
import com.fenvozo.stovesdkcore.data.StoveShare;
import com.fenvozo.stovesdkcore.models.LogoutResult;
import com.google.gson.JsonObject;

public class LogoutLoader extends PlatformLoader<LogoutResult> {
    public LogoutLoader(Context context, OnLoadListener<LogoutResult> onLoadListener) {
        super(context, StoveURL.STOVE_SERVER_API_AUTH_LOGOUT, LogoutResult.class, true, onLoadListener);
    }

    @Override
    protected JsonObject entity() {
        JsonObject entity = super.entity();
        entity.addProperty("push_id", String.valueOf(StoveShare.getGCMRegID(mContext)));
        return entity;
    }
}
