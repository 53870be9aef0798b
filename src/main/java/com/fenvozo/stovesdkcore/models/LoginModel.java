/*
 * Login answer to the game with api_id 1; login_info stays null when only a code and a message are
 * given.
 */
package com.fenvozo.stovesdkcore.models;

public class LoginModel extends BaseResult {
    private LoginInfo login_info;

    public LoginModel(String request_id, int return_code, String return_message) {
        super(1, request_id, return_code, return_message);
    }

    public LoginModel(String request_id, int return_code, String return_message, LoginInfo login_info) {
        super(1, request_id, return_code, return_message);
        this.login_info = login_info;
    }
}
