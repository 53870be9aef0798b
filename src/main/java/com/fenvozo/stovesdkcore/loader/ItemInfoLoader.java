/*
 * Posts one item id next to market_game_id, with the access-token flag set, to the billing
 * item-info URL.
 */
package com.fenvozo.stovesdkcore.loader;

import android.content.Context;

import com.fenvozo.stovesdkcore.StoveURL;
import com.fenvozo.stovesdkcore.models.billing.ItemInfoResult;
import com.google.gson.JsonObject;

/**
 * The store's item id and price of one of the game's items.
 */
public class ItemInfoLoader extends PlatformLoader<ItemInfoResult> {
    private String itemId;

    public ItemInfoLoader(Context context, String _item_id, OnLoadListener<ItemInfoResult> onLoadListener) {
        super(context, StoveURL.STOVE_SERVER_API_BILLING_ITEM_INFO, ItemInfoResult.class, true, onLoadListener);

        itemId = _item_id;
    }

    @Override
    protected JsonObject entity() {
        // Extends the base body so that market_game_id stays in it alongside item_id.
        JsonObject entity = super.entity();
        entity.addProperty("item_id", itemId);
        return entity;
    }
}
