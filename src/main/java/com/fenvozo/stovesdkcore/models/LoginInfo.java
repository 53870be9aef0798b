/*
 * Write-only counterpart of AccountInfo for answers sent to the game: setters fill the account
 * values, and LoginModel or RegisterModel serialize the object as a nested part.
 */
package com.fenvozo.stovesdkcore.models;

/**
 * The account part of a login answer to the game.
 */
public class LoginInfo {
    private int account_type;
    private String member_id;
    private long member_no;
    /**
     * This field is named nickname, whereas AccountInfo keeps the same kind of value under
     * account_nickname.
     */
    private String nickname;
    private String profile_img_url;
    private String game_access_token;

    public void setAccountType(int account_type) {
        this.account_type = account_type;
    }

    public void setMemberId(String member_id) {
        this.member_id = member_id;
    }

    public void setMemberNo(long member_no) {
        this.member_no = member_no;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setProfileImgUrl(String profile_img_url) {
        this.profile_img_url = profile_img_url;
    }

    public void setGame_access_token(String game_access_token) {
        this.game_access_token = game_access_token;
    }
}
