/*
 * Posts a member registration with the access-token flag set. The body adds the game version, the
 * account and join types, the member id and the password to market_game_id.
 */
package com.fenvozo.stovesdkcore.loader;

import android.content.Context;

import com.fenvozo.stovesdkcore.StoveURL;
import com.fenvozo.stovesdkcore.models.JoinResult;
import com.fenvozo.stovesdkcore.utils.StoveUtils;
import com.google.gson.JsonObject;

/**
 * Turns the logged-in account into a member account with the given id and password. The answer has
 * the join's shape: 10124 when the id is taken.
 */
public class RegisterLoader extends PlatformLoader<JoinResult> {
    /**
     * Account and join types are sent as the integers given, without checks here.
     */
    private int accountType;
    private int joinType;
    private String memberId;
    private String password;

    public RegisterLoader(Context context, int _account_type, int _join_type, String _member_id, String _password, OnLoadListener<JoinResult> onLoadListener) {
        super(context, StoveURL.STOVE_SERVER_API_AUTH_REGISTER, JoinResult.class, true, onLoadListener);

        accountType = _account_type;
        joinType = _join_type;
        memberId = _member_id;
        password = _password;
    }

    @Override
    protected JsonObject entity() {
        // Runs from onTask on the worker thread, after the constructor has stored every field, so
        // each value sent is the one given at construction.
        JsonObject entity = super.entity();
        entity.addProperty("game_version", StoveUtils.getAppVersion(mContext));
        entity.addProperty("account_type", accountType);
        entity.addProperty("join_type", joinType);
        entity.addProperty("member_id", memberId);
        entity.addProperty("password", password);
        return entity;
    }
}
