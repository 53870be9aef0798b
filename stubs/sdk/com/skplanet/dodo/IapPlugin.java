// Stand-in for SK planet's T store billing plugin (com.skplanet.dodo.IapPlugin). Unpaid (the
// default), every request fails with a numeric error code. Only tests set paid: then a payment
// succeeds for the product and order id in its "key=value&..." parameters, and a purchase history
// command counts the products it names that were bought. Answers come on the main looper.
package com.skplanet.dodo;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Set;

public class IapPlugin {
    public static final String ERROR_UNAVAILABLE = "9999";
    public static boolean paid;
    private static final Set<String> bought = new LinkedHashSet<String>();
    private static int requests;

    public static IapPlugin getPlugin(Context context, String mode) {
        return new IapPlugin();
    }

    public Bundle sendPaymentRequest(String params, RequestCallback callback) {
        String content = null;
        if (paid) {
            JSONObject request = new JSONObject();
            try {
                for (String pair : params.split("&")) {
                    int eq = pair.indexOf('=');
                    request.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
                request.put("txid", "TX" + (requests + 1));
                String receipt = Base64.encodeToString(request.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
                content = new JSONObject().put("result", new JSONObject()
                        .put("code", "0000").put("message", "success").put("txid", request.getString("txid"))
                        .put("receipt", receipt)).toString();
            } catch (JSONException e) {
                throw new IllegalArgumentException(params, e);
            }
            bought.add(request.optString("product_id"));
        }
        return answer(content, callback);
    }

    public Bundle sendCommandRequest(String command, RequestCallback callback) {
        int count = 0;
        for (String productId : bought) {
            if (command.contains("\"" + productId + "\"")) {
                count++;
            }
        }
        return answer(paid ? "{\"result\":0,\"count\":" + count + "}" : null, callback);
    }

    /** Nothing is held open here. */
    public void exit() {
    }

    private Bundle answer(final String content, final RequestCallback callback) {
        final String reqId = "req-" + (++requests);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (content != null) {
                    callback.onResponse(new IapResponse(content));
                } else {
                    callback.onError(reqId, ERROR_UNAVAILABLE, "T store unavailable");
                }
            }
        });
        Bundle req = new Bundle();
        req.putString("req.id", reqId);
        return req;
    }

    public interface RequestCallback {
        void onResponse(IapResponse data);

        void onError(String reqid, String errcode, String errmsg);
    }
}
