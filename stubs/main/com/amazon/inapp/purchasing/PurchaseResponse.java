// Stand-in for the Amazon in-app purchasing SDK (com.amazon.inapp.purchasing), which is not served.
// Only the members AmazonPurchaseManager calls.
package com.amazon.inapp.purchasing;

/**
 * Answer to {@link PurchasingManager#initiatePurchaseRequest(String)}.
 */
public class PurchaseResponse {

    public enum PurchaseRequestStatus {
        SUCCESSFUL,
        FAILED,
        INVALID_SKU,
        ALREADY_ENTITLED
    }

    private final String mUserId;
    private final PurchaseRequestStatus mStatus;
    private final Receipt mReceipt;

    public PurchaseResponse(String userId, PurchaseRequestStatus status, Receipt receipt) {
        this.mUserId = userId;
        this.mStatus = status;
        this.mReceipt = receipt;
    }

    public String getUserId() {
        return mUserId;
    }

    public PurchaseRequestStatus getPurchaseRequestStatus() {
        return mStatus;
    }

    /**
     * Null unless the status is SUCCESSFUL.
     */
    public Receipt getReceipt() {
        return mReceipt;
    }
}
