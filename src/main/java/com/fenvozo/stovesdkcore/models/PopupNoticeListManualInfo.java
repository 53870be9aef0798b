package com.fenvozo.stovesdkcore.models;

public class PopupNoticeListManualInfo extends BaseResult {
    private String return_url;

    /**
     * An answer that is never filled reads as a network error.
     */
    public PopupNoticeListManualInfo() {
        super(0, null, 39001, "Network Error.");
    }

    public String getReturn_url() {
        return return_url;
    }
}
