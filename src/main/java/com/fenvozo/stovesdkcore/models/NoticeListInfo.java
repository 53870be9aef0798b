/*
 * One popup notice that can pass between Android components as a Parcelable. writeToParcel and the
 * Parcel constructor must keep the same order: the long seq, the int order, the title and then the
 * URL. If one of them changes without the other, every field is misread.
 */
package com.fenvozo.stovesdkcore.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One popup notice: notice_ord orders the list and notice_url is the page to show.
 */
public class NoticeListInfo implements Parcelable {
    private long notice_seq;
    private int notice_ord;
    private String title;
    private String notice_url;

    public NoticeListInfo() {
    }

    protected NoticeListInfo(Parcel in) {
        notice_seq = in.readLong();
        notice_ord = in.readInt();
        title = in.readString();
        notice_url = in.readString();
    }

    public long getNotice_seq() {
        return notice_seq;
    }

    public int getNotice_ord() {
        return notice_ord;
    }

    public String getTitle() {
        return title;
    }

    public String getNotice_url() {
        return notice_url;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(notice_seq);
        dest.writeInt(notice_ord);
        dest.writeString(title);
        dest.writeString(notice_url);
    }

    /**
     * CREATOR is the static field Android looks up to rebuild the object from a parcel; newArray
     * gives it typed arrays of the requested size.
     */
    public static final Creator<NoticeListInfo> CREATOR = new Creator<NoticeListInfo>() {
        @Override
        public NoticeListInfo createFromParcel(Parcel in) {
            return new NoticeListInfo(in);
        }

        @Override
        public NoticeListInfo[] newArray(int size) {
            return new NoticeListInfo[size];
        }
    };
}
