/*
 * Token refresh answer: a new access token, its lifetime string in expires_in and the
 * account_info, without the notice and update parts that AutoLoginResult has.
 */
package com.fenvozo.stovesdkcore.models;

public class RefreshAccessTokenResult extends BaseResult {
    private String access_token;
    private String expires_in;
    private AccountInfo account_info;

    public String getAccess_token() {
        return access_token;
    }

    public String getExpires_in() {
        return expires_in;
    }

    public AccountInfo getAccount_info() {
        return account_info;
    }
}
