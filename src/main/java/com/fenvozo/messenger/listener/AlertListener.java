/*
 * Callback pair for a two-choice alert: positive or negative answer.
 */
package com.fenvozo.messenger.listener;

public interface AlertListener {
    void onPositive();

    void onNegative();
}
