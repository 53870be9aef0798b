/*
 * Immutable pair that StoveUrlRequest.read fills once per connection; for statuses of 400 and up
 * the text comes from the error stream.
 */
package com.fenvozo.stovesdkcore.network;

/**
 * HTTP status and body of one request.
 */
public class StoveHttpResponse {
    private int returnCode;
    private String returnMessage;

    public StoveHttpResponse(int returnCode, String returnMessage) {
        this.returnCode = returnCode;
        this.returnMessage = returnMessage;
    }

    public int getReturnCode() {
        return returnCode;
    }

    public String getReturnMessage() {
        return returnMessage;
    }
}
