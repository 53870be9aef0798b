/*
 * Groups SDK callback types; the refresh callback carries a return code, message and access token.
 */
package com.fenvozo.stovesdkcore.core;

public interface StoveCoreInterface {
    interface OnRefreshAccessTokenCallback {
        void onComplete(int return_code, String return_message, String access_token);
    }
}
