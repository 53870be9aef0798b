/*
 * Profile of a member: a nickname, a status message and four picture slots, each with a big and a
 * small URL. The nickname and status message are read-only, while every picture URL also has a
 * setter. SwitchProfileResult uses the same eight picture keys, so its values map one to one onto
 * these setters.
 */
package com.fenvozo.stovesdkcore.models;

/**
 * _b is the big picture, _s the small one; "first" is the main picture.
 */
public class UserDetail {
    /**
     * The nickname has no setter, so it keeps the value it was read with for the life of the
     * object.
     */
    private String nickname;
    private String status_message;
    /**
     * Each slot has a _b and a _s URL; changing only one of them leaves the big and small views of
     * that slot showing different pictures.
     */
    private String profile_img_url_first_b;
    private String profile_img_url_first_s;
    private String profile_img_url_second_b;
    private String profile_img_url_second_s;
    private String profile_img_url_third_b;
    private String profile_img_url_third_s;
    private String profile_img_url_fourth_b;
    private String profile_img_url_fourth_s;

    public String getNickname() {
        return nickname;
    }

    public String getStatus_message() {
        return status_message;
    }

    public String getProfile_img_url_first_b() {
        return profile_img_url_first_b;
    }

    public String getProfile_img_url_first_s() {
        return profile_img_url_first_s;
    }

    public String getProfile_img_url_second_b() {
        return profile_img_url_second_b;
    }

    public String getProfile_img_url_second_s() {
        return profile_img_url_second_s;
    }

    public String getProfile_img_url_third_b() {
        return profile_img_url_third_b;
    }

    public String getProfile_img_url_third_s() {
        return profile_img_url_third_s;
    }

    public String getProfile_img_url_fourth_b() {
        return profile_img_url_fourth_b;
    }

    public String getProfile_img_url_fourth_s() {
        return profile_img_url_fourth_s;
    }

    /**
     * Each setter replaces one URL without checking it and leaves the nickname, the status message
     * and the other slots untouched.
     */
    public void setProfile_img_url_first_b(String profile_img_url_first_b) {
        this.profile_img_url_first_b = profile_img_url_first_b;
    }

    public void setProfile_img_url_first_s(String profile_img_url_first_s) {
        this.profile_img_url_first_s = profile_img_url_first_s;
    }

    public void setProfile_img_url_second_b(String profile_img_url_second_b) {
        this.profile_img_url_second_b = profile_img_url_second_b;
    }

    public void setProfile_img_url_second_s(String profile_img_url_second_s) {
        this.profile_img_url_second_s = profile_img_url_second_s;
    }

    public void setProfile_img_url_third_b(String profile_img_url_third_b) {
        this.profile_img_url_third_b = profile_img_url_third_b;
    }

    public void setProfile_img_url_third_s(String profile_img_url_third_s) {
        this.profile_img_url_third_s = profile_img_url_third_s;
    }

    public void setProfile_img_url_fourth_b(String profile_img_url_fourth_b) {
        this.profile_img_url_fourth_b = profile_img_url_fourth_b;
    }

    public void setProfile_img_url_fourth_s(String profile_img_url_fourth_s) {
        this.profile_img_url_fourth_s = profile_img_url_fourth_s;
    }
}
