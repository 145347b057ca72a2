// Stand-in for Google Play in-app billing, which is not served. It offers just what
// PlaystorePurchaseManager uses. Billing stand-in: it lists prices but answers "unpaid, nothing owned";
// only the static setter setTestPurchasesAllowed, called by a test itself, makes it sell.
package com.android.vending.billing;

/**
 * Outcome of a billing request: a response code (0 is OK) and a message.
 */
public class BillingResult {

    public static final int RESPONSE_OK = 0;
    public static final int RESPONSE_USER_CANCELED = 1;
    public static final int RESPONSE_BILLING_UNAVAILABLE = 3;
    public static final int RESPONSE_ERROR = 6;

    private final int mResponse;
    private final String mMessage;

    public BillingResult(int response, String message) {
        this.mResponse = response;
        this.mMessage = message;
    }

    public int getResponse() {
        return mResponse;
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isSuccess() {
        return mResponse == RESPONSE_OK;
    }

    @Override
    public String toString() {
        return "BillingResult(" + mResponse + "): " + mMessage;
    }
}
