package com.fenvozo.stovesdkcore.iab.tstore;

/**
 * T store payment reply, read with Gson: {"result":{"code":..,"message":..,"txid":..,"receipt":..}}.
 */
public class Response {
    public Result result;

    public static class Result {
        public String code;
        public String message;
        public String txid;
        public String receipt;
    }
}
