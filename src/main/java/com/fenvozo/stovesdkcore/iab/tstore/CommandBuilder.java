/*
 * Turns an app id and a single product id into a request_purchase_history command string.
 */
package com.fenvozo.stovesdkcore.iab.tstore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds T store plugin commands as JSON: {"method":..,"param":{..}}.
 */
public class CommandBuilder {

    public String requestPurchaseHistory(String appId, String productId) {
        try {
            // The single product id goes in an array: app id "A" and product "P" give the param
            // {"appid":"A","product_id":["P"]}.
            JSONObject param = new JSONObject().put("appid", appId).put("product_id", new JSONArray().put(productId));
            return new JSONObject().put("method", "request_purchase_history").put("param", param).toString();
        } catch (JSONException e) {
            // Callers get null if building the JSON throws.
            return null;
        }
    }
}
