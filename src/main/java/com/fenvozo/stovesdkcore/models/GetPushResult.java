/*
 * Platform answer that gives the member's push state as is_active.
 */
package com.fenvozo.stovesdkcore.models;

public class GetPushResult extends BaseResult {
    private boolean is_active;

    public boolean isIs_active() {
        return is_active;
    }
}
