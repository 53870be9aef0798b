/*
 * Describes an emoticon pack by its uid and the URL of its zip archive; both fields stay null
 * until their setters run.
 */
package com.fenvozo.messenger.model;

public class EmoticonCategory {
    private String categoryUid;
    private String zipUrl;

    public String getCategoryUid() {
        return categoryUid;
    }

    public void setCategoryUid(String categoryUid) {
        this.categoryUid = categoryUid;
    }

    public String getZipUrl() {
        return zipUrl;
    }

    public void setZipUrl(String zipUrl) {
        this.zipUrl = zipUrl;
    }
}
