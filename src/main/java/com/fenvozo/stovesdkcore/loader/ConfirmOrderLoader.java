/*
 * Serializes the order info as the request body, adds market_game_id and, for multi-character
 * games, nickname_no, then posts it to the confirm-order URL with the access-token flag set.
 */
package com.fenvozo.stovesdkcore.loader;

import android.content.Context;

import com.fenvozo.stovesdkcore.StoveURL;
import com.fenvozo.stovesdkcore.data.Stove;
import com.fenvozo.stovesdkcore.models.billing.ConfirmOrderResult;
import com.fenvozo.stovesdkcore.models.billing.OrderInfoEntity;
import com.fenvozo.stovesdkcore.utils.StoveGson;
import com.google.gson.JsonObject;

/**
 * Hands the store's proof of payment for an order to the platform, which then gives the item.
 */
public class ConfirmOrderLoader extends PlatformLoader<ConfirmOrderResult> {
    /**
     * Its fields become the top-level keys of the request body.
     */
    private OrderInfoEntity orderInfo;
    private boolean isMultiCharacterGame;

    public ConfirmOrderLoader(Context context, OrderInfoEntity _order_info, boolean _is_multi_character_game, OnLoadListener<ConfirmOrderResult> onLoadListener) {
        super(context, StoveURL.STOVE_SERVER_API_BILLING_CONFIRM_ORDER, ConfirmOrderResult.class, true, onLoadListener);

        orderInfo = _order_info;
        isMultiCharacterGame = _is_multi_character_game;
    }

    @Override
    protected JsonObject entity() {
        // The base entity is built only to copy its market_game_id, so this body names the same
        // game as every other platform request; a field with that name in orderInfo is replaced.
        JsonObject entity = StoveGson.gson.toJsonTree(orderInfo).getAsJsonObject();
        entity.add("market_game_id", super.entity().get("market_game_id"));
        if (isMultiCharacterGame)
            entity.addProperty("nickname_no", Stove.getAccountInfo().getNicknameNo());
        return entity;
    }
}
