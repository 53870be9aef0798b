/*
 * Read-only result holding a user detail, an SMS-certification flag and a phone number; it has no
 * setters, so it is filled by reflection, such as Gson.
 */
package com.fenvozo.stovesdkcore.models;

public class UserDetailResult extends BaseResult {
    private UserDetail user_detail;
    private boolean is_certified_sms;
    private String certified_phone_number;

    public UserDetail getUser_detail() {
        return user_detail;
    }

    public boolean isIs_certified_sms() {
        return is_certified_sms;
    }

    public String getCertified_phone_number() {
        return certified_phone_number;
    }
}
