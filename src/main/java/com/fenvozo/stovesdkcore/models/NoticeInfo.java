package com.fenvozo.stovesdkcore.models;

/**
 * notice_code 1 is a notice; any other code is a ban (reason and period are for the ban screen).
 */
public class NoticeInfo {
    private int notice_code;
    private String title;
    private String content;
    private String reason;
    private String period;

    public int getNotice_code() {
        return notice_code;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getReason() {
        return reason;
    }

    public String getPeriod() {
        return period;
    }
}
