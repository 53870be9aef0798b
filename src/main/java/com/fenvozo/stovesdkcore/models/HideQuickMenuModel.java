/*
 * Answers the game's hide quick menu request and is always stamped with api_id 12.
 */
package com.fenvozo.stovesdkcore.models;

public class HideQuickMenuModel extends BaseResult {
    public HideQuickMenuModel(String request_id, int return_code, String return_message) {
        super(12, request_id, return_code, return_message);
    }
}
