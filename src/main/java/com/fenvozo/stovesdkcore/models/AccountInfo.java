/*
 * Carries the account part of the auth answers and exposes it read-only through getters, except
 * for the nickname number.
 */
package com.fenvozo.stovesdkcore.models;

/**
 * account_info of the auth answers. account_type: 0 guest, 1 member, 2 Facebook, 9 Google.
 */
public class AccountInfo {
    private long member_no;
    private String member_id;
    private int account_type;
    private String account_nickname;
    private String profile_img_url;
    private String refresh_token;
    private String game_access_token;
    private long nickname_no;

    public int getAccount_type() {
        return account_type;
    }

    public long getMember_no() {
        return member_no;
    }

    public String getMemberId() {
        return member_id;
    }

    public String getAccount_nickname() {
        return account_nickname;
    }

    public String getProfile_img_url() {
        return profile_img_url;
    }

    public String getRefresh_token() {
        return refresh_token;
    }

    public String getGame_access_token() {
        return game_access_token;
    }

    public long getNicknameNo() {
        return nickname_no;
    }

    /**
     * This is the only setter, so the nickname number is the one account value that can be
     * replaced after the answer is read.
     */
    public void setNicknameNo(long nickname_no) {
        this.nickname_no = nickname_no;
    }
}
