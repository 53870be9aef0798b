package com.fenvozo.stovesdkcore.models.billing;

import com.fenvozo.stovesdkcore.models.BaseResult;

/**
 * context holds the store's item id and price of the game's item.
 */
public class ItemInfoResult extends BaseResult {
    private ItemInfo context;

    public ItemInfo getContext() {
        return context;
    }

    public static class ItemInfo {
        private String marketItemID;
        private String price;

        public String getMarketItemID() {
            return marketItemID;
        }

        public String getPrice() {
            return price;
        }
    }
}
