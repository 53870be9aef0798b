/*
 * Posts an order request with the access-token flag set. The body carries market_game_id, the
 * store item id and the price, plus nickname_no when the game has several characters.
 */
package com.fenvozo.stovesdkcore.loader;

import android.content.Context;

import com.fenvozo.stovesdkcore.StoveURL;
import com.fenvozo.stovesdkcore.data.Stove;
import com.fenvozo.stovesdkcore.models.billing.OrderResult;
import com.google.gson.JsonObject;

/**
 * Opens a platform order for a store item; a multi-character game orders for the chosen character.
 */
public class OrderLoader extends PlatformLoader<OrderResult> {
    private String marketItemId;
    /**
     * The price is sent as the string given, without parsing.
     */
    private String price;
    private boolean isMultiCharacterGame;

    public OrderLoader(Context context, String _market_item_id, String _price, boolean _is_multi_character_game, OnLoadListener<OrderResult> onLoadListener) {
        super(context, StoveURL.STOVE_SERVER_API_BILLING_ORDER, OrderResult.class, true, onLoadListener);

        marketItemId = _market_item_id;
        price = _price;
        isMultiCharacterGame = _is_multi_character_game;
    }

    @Override
    protected JsonObject entity() {
        JsonObject entity = super.entity();
        entity.addProperty("market_item_id", marketItemId);
        entity.addProperty("price", price);
        // nickname_no is read from the current account info when the body is built on the worker
        // thread, not when the loader is created.
        if (isMultiCharacterGame)
            entity.addProperty("nickname_no", Stove.getAccountInfo().getNicknameNo());
        return entity;
    }
}
