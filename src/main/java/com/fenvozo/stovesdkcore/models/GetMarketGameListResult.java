package com.fenvozo.stovesdkcore.models;

import com.google.gson.JsonArray;

/**
 * game_list is passed on to the game as the platform sent it.
 */
public class GetMarketGameListResult extends BaseResult {
    private JsonArray game_list;

    public GetMarketGameListResult() {
    }

    public GetMarketGameListResult(int api_id, String request_id, int return_code, String return_message) {
        super(api_id, request_id, return_code, return_message);
    }
}
