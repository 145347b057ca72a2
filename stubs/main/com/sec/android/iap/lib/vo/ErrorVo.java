// Stand-in for the Samsung in-app purchase library (com.sec.android.iap.lib), which is not served.
// Only the members SamsungPurchaseManager calls.
package com.sec.android.iap.lib.vo;

/**
 * Outcome of a request: code 0 means success, anything else an error described by the string.
 */
public class ErrorVo {

    private final int mErrorCode;
    private final String mErrorString;

    public ErrorVo(int errorCode, String errorString) {
        this.mErrorCode = errorCode;
        this.mErrorString = errorString;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorString() {
        return mErrorString;
    }

    public String dump() {
        return "ErrorCode    : " + mErrorCode + "\nErrorString  : " + mErrorString;
    }
}
