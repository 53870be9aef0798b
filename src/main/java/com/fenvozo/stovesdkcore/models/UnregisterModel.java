/*
 * Answers the game's unregister request and is always stamped with api_id 3.
 */
package com.fenvozo.stovesdkcore.models;

public class UnregisterModel extends BaseResult {
    public UnregisterModel(String request_id, int return_code, String return_message) {
        super(3, request_id, return_code, return_message);
    }
}
