/*
 * Answer to the game with api_id 10; the short constructor leaves game_access_token null for
 * answers that carry only a code and a message.
 */
package com.fenvozo.stovesdkcore.models;

public class GameAccessTokenModel extends BaseResult {
    private String game_access_token;

    public GameAccessTokenModel(String request_id, int return_code, String return_message) {
        super(10, request_id, return_code, return_message);
    }

    public GameAccessTokenModel(String request_id, int return_code, String return_message, String game_access_token) {
        super(10, request_id, return_code, return_message);
        this.game_access_token = game_access_token;
    }
}
