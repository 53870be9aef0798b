/*
 * Request body for a login with member id and password, filled through setters and serialized as a
 * whole. Beside the credentials it carries the login_type, game version, market game id, nested
 * DeviceInfo, sms_yn flag and push id. It has no getters.
 */
package com.fenvozo.stovesdkcore.models;

public class LoginEntity {
    private String game_version;
    private String member_id;
    private String password;
    private int login_type;
    private String market_game_id;
    private DeviceInfo device_info;
    private String sms_yn;
    private String push_id;

    public void setGame_version(String game_version) {
        this.game_version = game_version;
    }

    public void setMember_id(String member_id) {
        this.member_id = member_id;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setLogin_type(int login_type) {
        this.login_type = login_type;
    }

    public void setMarket_game_id(String market_game_id) {
        this.market_game_id = market_game_id;
    }

    public void setDevice_info(DeviceInfo device_info) {
        this.device_info = device_info;
    }

    public void setSms_yn(String sms_yn) {
        this.sms_yn = sms_yn;
    }

    public void setPush_id(String push_id) {
        this.push_id = push_id;
    }
}
