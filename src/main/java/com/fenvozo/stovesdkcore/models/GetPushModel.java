/*
 * Push state answer to the game, with api_id 8. is_active is a boxed Boolean, so the short
 * constructor leaves it null rather than false.
 */
package com.fenvozo.stovesdkcore.models;

public class GetPushModel extends BaseResult {
    private Boolean is_active;

    public GetPushModel(String request_id, int return_code, String return_message) {
        super(8, request_id, return_code, return_message);
    }

    public GetPushModel(String request_id, int return_code, String return_message, boolean is_active) {
        super(8, request_id, return_code, return_message);
        this.is_active = is_active;
    }
}
