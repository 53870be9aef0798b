package com.fenvozo.stovesdkcore.models;

/**
 * A register (switch to a member account) answered to the game through LaunchUI; the game
 * routes on the key register_info.
 */
public class RegisterModel extends BaseResult {
    private LoginInfo register_info;

    public RegisterModel(String request_id, int return_code, String return_message) {
        super(4, request_id, return_code, return_message);
    }

    public RegisterModel(String request_id, int return_code, String return_message, LoginInfo register_info) {
        super(4, request_id, return_code, return_message);
        this.register_info = register_info;
    }
}
