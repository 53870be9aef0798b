/*
 * Answer about the member's email: whether it is certified, a lifetime string in expires_in and a
 * valid_date flag, all read-only.
 */
package com.fenvozo.stovesdkcore.models;

public class CertifiedEmailResult extends BaseResult {
    private boolean certified_email;
    private String expires_in;
    private boolean valid_date;

    public boolean isCertified_email() {
        return certified_email;
    }

    public String getExpires_in() {
        return expires_in;
    }

    public boolean isValid_date() {
        return valid_date;
    }
}
