/*
 * Update prompt carried by the auto login answer: the code decides whether it is forced or
 * optional, title and content are the text to show, and version and market_url are plain strings.
 */
package com.fenvozo.stovesdkcore.models;

/**
 * update_code 2 is a forced update, 1 an optional one.
 */
public class UpdateInfo {
    private int update_code;
    private String title;
    private String content;
    private String version;
    private String market_url;

    public int getUpdate_code() {
        return update_code;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getVersion() {
        return version;
    }

    public String getMarket_url() {
        return market_url;
    }
}
