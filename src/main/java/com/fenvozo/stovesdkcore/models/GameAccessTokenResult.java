/*
 * Platform answer that carries a game access token beside the common fields.
 */
package com.fenvozo.stovesdkcore.models;

public class GameAccessTokenResult extends BaseResult {
    private String game_access_token;

    public String getGame_access_token() {
        return game_access_token;
    }
}
