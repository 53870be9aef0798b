/*
 * Posts the initialize request without the access-token flag. The body names the market game and
 * the game, and adds the app version, the device info and the stored push registration id.
 */
package com.fenvozo.stovesdkcore.loader;

import android.content.Context;

import com.fenvozo.stovesdkcore.StoveURL;
import com.fenvozo.stovesdkcore.data.StoveShare;
import com.fenvozo.stovesdkcore.models.InitializeResult;
import com.fenvozo.stovesdkcore.models.online.OnlineSetting;
import com.fenvozo.stovesdkcore.utils.StoveGson;
import com.fenvozo.stovesdkcore.utils.StoveUtils;
import com.google.gson.JsonObject;

public class InitializeLoader extends PlatformLoader<InitializeResult> {
    public InitializeLoader(Context context, OnLoadListener<InitializeResult> onLoadListener) {
        super(context, StoveURL.STOVE_SERVER_API_GAME_INITIALIZE, InitializeResult.class, false, onLoadListener);
    }

    @Override
    protected JsonObject entity() {
        JsonObject entity = super.entity();
        entity.addProperty("game_id", OnlineSetting.getInstance().getGameId());
        entity.addProperty("game_version", StoveUtils.getAppVersion(mContext));
        entity.add("device_info", StoveGson.gson.toJsonTree(StoveUtils.getDeviceInfo(mContext)));
        // GCMRegister stores this id from a worker thread, so it may be absent; in that case null
        // is sent as an empty string.
        String pushId = StoveShare.getGCMRegID(mContext);
        entity.addProperty("push_id", pushId == null ? "" : pushId);
        return entity;
    }
}
