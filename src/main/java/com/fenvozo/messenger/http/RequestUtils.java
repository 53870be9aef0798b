/*
 * Refreshes the member's access token with one Volley JSON POST and reports the outcome through a
 * WorkResultListener. The body is built from the SDK's current account, and the answer's
 * return_code chooses between onResult and onFail. A successful token is written into that same
 * account object and saved to MessengerFilePreferences before onResult, so listeners and later
 * reads see the new token.
 */
package com.fenvozo.messenger.http;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.fenvozo.messenger.Define;
import com.fenvozo.messenger.MessengerFilePreferences;
import com.fenvozo.messenger.listener.WorkResultListener;
import com.fenvozo.messenger.manager.RequestManager;
import com.fenvozo.messenger.model.AccountModel;
import com.fenvozo.messenger.sdk.MessengerSDK;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestUtils {

    /**
     * The messenger holds no refresh token: it posts the client credentials with the member's
     * expired access token, and the answer's access_token replaces the account's token, which is
     * saved. Answers arrive on the main thread.
     */
    public static void requestRefresAccessToken(final Context context, final WorkResultListener<AccountModel> listener) {
        final AccountModel accountModel = MessengerSDK.getInstance().getAccountModel(context);
        JSONObject body = new JSONObject();
        try {
            body.put("client_id", Define.PALMPLE_CLIENT_ID);
            body.put("client_secret", Define.PALMPLE_CLIENT_SECRET);
            body.put("member_no", accountModel.getMemberNo());
            body.put("access_token", accountModel.getAccessToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, Define.REFRESH_TOKEN_URL, body, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // A missing return_code reads as -1, so an answer without it fails like an error
                // code.
                int returnCode = response.optInt("return_code", -1);
                if (returnCode != 0) {
                    listener.onFail(returnCode, response.optString("return_message"));
                    return;
                }
                accountModel.setAccessToken(response.optString("access_token"));
                // Saved under the member number, the key that getAccountInfo reads.
                MessengerFilePreferences.getInstance(context).updateAccountInfo(accountModel, accountModel.getMemberNo());
                listener.onResult(accountModel);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP errors arrive here with code -1; String.valueOf turns a null
                // message into "null".
                listener.onFail(-1, String.valueOf(error.getMessage()));
            }
        });
        RequestManager.getInstance(context).addToRequestQueue(request);
    }
}
