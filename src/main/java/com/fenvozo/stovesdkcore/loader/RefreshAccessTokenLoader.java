/*
 * Posts the stored login refresh token together with market_game_id, app version and device info,
 * without the access-token flag, and parses the reply as RefreshAccessTokenResult.
 */
package com.fenvozo.stovesdkcore.loader;

import android.content.Context;

import com.fenvozo.stovesdkcore.StoveURL;
import com.fenvozo.stovesdkcore.data.StoveShare;
import com.fenvozo.stovesdkcore.models.RefreshAccessTokenResult;
import com.fenvozo.stovesdkcore.utils.StoveGson;
import com.fenvozo.stovesdkcore.utils.StoveUtils;
import com.google.gson.JsonObject;

/**
 * Trades the stored login refresh token for a new access token.
 */
public class RefreshAccessTokenLoader extends PlatformLoader<RefreshAccessTokenResult> {
    public RefreshAccessTokenLoader(Context context, OnLoadListener<RefreshAccessTokenResult> onLoadListener) {
        super(context, StoveURL.STOVE_SERVER_API_AUTH_REFRESH_ACCESSTOKEN, RefreshAccessTokenResult.class, false, onLoadListener);
    }

    @Override
    protected JsonObject entity() {
        JsonObject entity = super.entity();
        // Read from storage when the body is built on the worker thread, so a token saved after
        // the loader was created is still the one sent.
        entity.addProperty("refresh_token", StoveShare.getLoginRefreshToken(mContext));
        entity.addProperty("game_version", StoveUtils.getAppVersion(mContext));
        entity.add("device_info", StoveGson.gson.toJsonTree(StoveUtils.getDeviceInfo(mContext)));
        return entity;
    }
}
