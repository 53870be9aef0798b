/*
 * Collects the purchases found by queryInventory, keyed by sku, and hands them out singly or as a
 * list.
 */
package com.fenvozo.stovesdkcore.iab.google;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The items owned, by sku.
 */
public class Inventory {
    private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    /**
     * A fresh list on each call; changing it leaves the map untouched.
     */
    public List<Purchase> getAllPurchases() {
        return new ArrayList<Purchase>(mPurchaseMap.values());
    }

    /**
     * Keyed by sku, so a later purchase of the same sku replaces the earlier one.
     */
    void addPurchase(Purchase p) {
        mPurchaseMap.put(p.getSku(), p);
    }
}
