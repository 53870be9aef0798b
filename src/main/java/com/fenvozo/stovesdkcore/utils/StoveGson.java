/*
 * One shared Gson without HTML escaping, so < > & stay literal in JSON.
 */
package com.fenvozo.stovesdkcore.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.json.JSONObject;

import java.util.HashMap;

public class StoveGson {
    public static final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    public static Object hashMapToJSON(HashMap<String, String> map) {
        // A null map yields an empty JSONObject.
        return map == null ? new JSONObject() : new JSONObject(map);
    }
}
