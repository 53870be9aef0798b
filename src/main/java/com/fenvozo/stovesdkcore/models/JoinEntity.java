/*
 * Mutable holder for the fields of a join request. JoinLoader sets every field from its
 * constructor arguments, the online settings, the device and stored shared values, then passes the
 * object to StoveUrlRequest.requestPost for the join endpoint. Setters store values as given, with
 * no checks or defaults.
 */
package com.fenvozo.stovesdkcore.models;

public class JoinEntity {
    private String market_game_id;
    private String member_id;
    private String password;
    /**
     * Being a primitive, it reads 0 until setJoin_type is called; JoinLoader always sets it from
     * its join type argument.
     */
    private int join_type;
    private UserInfo user_info;
    private DeviceInfo device_info;
    /**
     * JoinLoader sets this to an empty string, never null, when no stored push id is found.
     */
    private String push_id;
    /**
     * LoginLoader and AutoLoginLoader set no referrer; JoinLoader copies it from
     * StoveShare.getReferrerInfo when it builds the request.
     */
    private String referrer;
    private String game_version;
    private String sms_yn;

    public String getMarket_game_id() {
        return market_game_id;
    }

    public void setMarket_game_id(String market_game_id) {
        this.market_game_id = market_game_id;
    }

    public String getMember_id() {
        return member_id;
    }

    public void setMember_id(String member_id) {
        this.member_id = member_id;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getJoin_type() {
        return join_type;
    }

    public void setJoin_type(int join_type) {
        this.join_type = join_type;
    }

    public UserInfo getUser_info() {
        return user_info;
    }

    public void setUser_info(UserInfo user_info) {
        this.user_info = user_info;
    }

    public DeviceInfo getDevice_info() {
        return device_info;
    }

    public void setDevice_info(DeviceInfo device_info) {
        this.device_info = device_info;
    }

    public String getPush_id() {
        return push_id;
    }

    public void setPush_id(String push_id) {
        this.push_id = push_id;
    }

    public String getReferrer() {
        return referrer;
    }

    public void setReferrer(String referrer) {
        this.referrer = referrer;
    }

    public String getGame_version() {
        return game_version;
    }

    public void setGame_version(String game_version) {
        this.game_version = game_version;
    }

    public String getSms_yn() {
        return sms_yn;
    }

    public void setSms_yn(String sms_yn) {
        this.sms_yn = sms_yn;
    }
}
