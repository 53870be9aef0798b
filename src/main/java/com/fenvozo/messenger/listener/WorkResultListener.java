/*
 * Generic result callback: onResult with a value, onFail with code.
 */
package com.fenvozo.messenger.listener;

public interface WorkResultListener<T> {
    void onResult(T result);

    void onFail(int errorCode, String message);
}
