/*
 * Request body for auto login, set field by field and then serialized as a whole. It pairs the
 * refresh token with the game version, market game id, nested DeviceInfo, sms_yn flag and push id;
 * any field left unset stays null.
 */
package com.fenvozo.stovesdkcore.models;

public class AutoLoginEntity {
    private String refresh_token;
    private String game_version;
    private String market_game_id;
    private DeviceInfo device_info;
    private String sms_yn;
    private String push_id;

    public void setRefresh_token(String refresh_token) {
        this.refresh_token = refresh_token;
    }

    public void setGame_version(String game_version) {
        this.game_version = game_version;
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
