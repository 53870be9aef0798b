package com.fenvozo.stovesdkcore.models;

import java.util.ArrayList;

/**
 * return_code 0 with notice_list, or -1 when there is no notice.
 */
public class PopupNoticeListInfo extends BaseResult {
    private ArrayList<NoticeListInfo> notice_list;

    /**
     * An answer that is never filled reads as a network error.
     */
    public PopupNoticeListInfo() {
        super(0, null, 39001, "Network Error.");
    }

    public ArrayList<NoticeListInfo> getNotice_list() {
        return notice_list;
    }
}
