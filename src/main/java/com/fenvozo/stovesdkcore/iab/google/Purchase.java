/*
 * Parses one purchase JSON into order id, sku and token. Missing keys become empty strings, and
 * text that is not a JSON object throws JSONException.
 */
package com.fenvozo.stovesdkcore.iab.google;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An owned item, read from the purchase data JSON the billing service returns.
 */
public class Purchase {
    private final String mOrderId;
    private final String mSku;
    private final String mToken;

    Purchase(String jsonPurchaseInfo) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mOrderId = o.optString("orderId");
        mSku = o.optString("productId");
        // Uses "token" and, when it is absent, "purchaseToken"; for example {"purchaseToken":"t"}
        // gives "t".
        mToken = o.optString("token", o.optString("purchaseToken"));
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getSku() {
        return mSku;
    }

    public String getToken() {
        return mToken;
    }
}
