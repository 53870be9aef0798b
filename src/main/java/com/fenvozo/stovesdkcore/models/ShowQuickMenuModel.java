/*
 * Answers the game's show quick menu request and is always stamped with api_id 11.
 */
package com.fenvozo.stovesdkcore.models;

public class ShowQuickMenuModel extends BaseResult {
    public ShowQuickMenuModel(String request_id, int return_code, String return_message) {
        super(11, request_id, return_code, return_message);
    }
}
