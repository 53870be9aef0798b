/*
 * Single logging flag; false unless set, as a primitive boolean.
 */
package com.fenvozo.stovesdkcore.models.online;

public class StoveInfo {
    private boolean STOVE_IS_LOGGING;

    public boolean isSTOVE_IS_LOGGING() {
        return STOVE_IS_LOGGING;
    }
}
