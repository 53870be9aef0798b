/*
 * Callback receiving a changed count as its single int argument.
 */
package com.fenvozo.messenger.listener;

public interface CountChangeListener {
    void count(int count);
}
