/*
 * Answers the game's config info request and is always stamped with api_id 6.
 */
package com.fenvozo.stovesdkcore.models;

public class ConfigInfoModel extends BaseResult {
    public ConfigInfoModel(String request_id, int return_code, String return_message) {
        super(6, request_id, return_code, return_message);
    }
}
