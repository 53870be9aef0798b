/*
 * Initialize answer, read only through getters: the in-app billing key, the market type, the
 * company's image, name and id, and the SMS ad policy flag.
 */
package com.fenvozo.stovesdkcore.models;

/**
 * market_type is GOOGLE_PLAY, NHN_N_STORE or SKT_T_STORE; sms_ad_policy_yn is Y or N.
 */
public class InitializeResult extends BaseResult {
    /**
     * This is the same JSON key that RestoreConfirmOrderLoader posts its public key under.
     */
    private String in_app_billing_key;
    private String market_type;
    private String company_image;
    private String company_name;
    private String company_id;
    private String sms_ad_policy_yn;

    public String getIn_app_billing_key() {
        return in_app_billing_key;
    }

    public String getMarket_type() {
        return market_type;
    }

    public String getCompany_image() {
        return company_image;
    }

    public String getCompany_name() {
        return company_name;
    }

    public String getCompany_id() {
        return company_id;
    }

    public String getSms_ad_policy_yn() {
        return sms_ad_policy_yn;
    }
}
