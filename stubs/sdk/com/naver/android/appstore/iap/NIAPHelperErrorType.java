// Stand-in for Naver in-app billing's error kinds (com.naver.android.appstore.iap.NIAPHelperErrorType).
package com.naver.android.appstore.iap;

public enum NIAPHelperErrorType {
    /**
     * This is the only constant here; the SDK defines more error kinds.
     */
    APPSTORE_UNAVAILABLE(-1, "NIAP unavailable");

    private final int errorCode;
    private final String errorDetails;

    NIAPHelperErrorType(int errorCode, String errorDetails) {
        this.errorCode = errorCode;
        this.errorDetails = errorDetails;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorDetails() {
        return errorDetails;
    }
}
