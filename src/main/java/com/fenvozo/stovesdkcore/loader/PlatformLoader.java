package com.fenvozo.stovesdkcore.loader;

import android.content.Context;

import com.fenvozo.stovesdkcore.models.online.OnlineSetting;
import com.fenvozo.stovesdkcore.network.StoveUrlRequest;
import com.google.gson.JsonObject;

/**
 * A loader that POSTs its entity to one platform URL and parses the answer into the result class.
 * Any exception is reported as 39001 "Network Error." and the task returns null.
 */
abstract class PlatformLoader<T> extends LoadTask<T> {
    protected Context mContext;
    private String url;
    private Class<T> resultClass;
    private boolean withAccessToken;

    PlatformLoader(Context context, String url, Class<T> resultClass, boolean withAccessToken, OnLoadListener<T> onLoadListener) {
        super(onLoadListener);

        mContext = context;
        this.url = url;
        this.resultClass = resultClass;
        this.withAccessToken = withAccessToken;
    }

    /**
     * The request body; every call names the market game.
     */
    protected JsonObject entity() {
        JsonObject entity = new JsonObject();
        entity.addProperty("market_game_id", OnlineSetting.getInstance().getMarketGameId());
        return entity;
    }

    @Override
    public T onTask() {
        try {
            return new StoveUrlRequest().requestPost(mContext, url, entity(), resultClass, withAccessToken);
        } catch (Exception e) {
            loadFail(39001, "Network Error.");
            return null;
        }
    }
}
