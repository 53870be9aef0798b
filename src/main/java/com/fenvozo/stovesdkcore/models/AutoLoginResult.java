/*
 * Auto login answer: on top of the common fields it carries the access token and its lifetime, the
 * account_info, and the notice and update info. JoinResult and LoginResult reuse it unchanged.
 */
package com.fenvozo.stovesdkcore.models;

/**
 * expires_in is the token lifetime in milliseconds, as an integer string.
 */
public class AutoLoginResult extends BaseResult {
    private String access_token;
    private String expires_in;
    private AccountInfo account_info;
    private NoticeInfo notice_info;
    private UpdateInfo update_info;

    public String getAccess_token() {
        return access_token;
    }

    public String getExpires_in() {
        return expires_in;
    }

    public AccountInfo getAccount_info() {
        return account_info;
    }

    public NoticeInfo getNotice_info() {
        return notice_info;
    }

    public UpdateInfo getUpdate_info() {
        return update_info;
    }
}
