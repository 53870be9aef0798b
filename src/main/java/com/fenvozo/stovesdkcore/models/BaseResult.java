package com.fenvozo.stovesdkcore.models;

import com.fenvozo.stovesdkcore.utils.StoveGson;

/**
 * Common part of every answer to the game and of every platform answer. api_id is the invoke id
 * of the request; the game side routes on the literal text "api_id":n.
 */
public class BaseResult {
    private int api_id;
    private String request_id;
    private int return_code;
    private String return_message;

    public BaseResult() {
    }

    public BaseResult(int api_id, String request_id, int return_code, String return_message) {
        this.api_id = api_id;
        this.request_id = request_id;
        this.return_code = return_code;
        this.return_message = return_message;
    }

    public int getReturn_code() {
        return return_code;
    }

    public String getReturn_message() {
        return return_message;
    }

    public void setRequest_id(String request_id) {
        this.request_id = request_id;
    }

    public void setApi_id(int api_id) {
        this.api_id = api_id;
    }

    @Override
    public String toString() {
        return StoveGson.gson.toJson(this);
    }
}
