/*
 * Exception whose message is the IabResult text for a response code and message, optionally
 * wrapping a cause.
 */
package com.fenvozo.stovesdkcore.iab.google;

public class IabException extends Exception {
    public IabException(int response, String message) {
        super(new IabResult(response, message).toString());
    }

    public IabException(int response, String message, Exception cause) {
        super(new IabResult(response, message).toString(), cause);
    }
}
