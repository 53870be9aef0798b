/*
 * Answers the game's set push request and is always stamped with api_id 9.
 */
package com.fenvozo.stovesdkcore.models;

public class SetPushModel extends BaseResult {
    public SetPushModel(String request_id, int return_code, String return_message) {
        super(9, request_id, return_code, return_message);
    }
}
