/*
 * Answers the game's logout request and is always stamped with api_id 2.
 */
package com.fenvozo.stovesdkcore.models;

public class LogoutModel extends BaseResult {
    public LogoutModel(String request_id, int return_code, String return_message) {
        super(2, request_id, return_code, return_message);
    }
}
