// Stand-in for the Amazon in-app purchasing SDK (com.amazon.inapp.purchasing), which is not served.
// Only the members AmazonPurchaseManager calls.
package com.amazon.inapp.purchasing;

/**
 * Answer to {@link PurchasingManager#initiateGetUserIdRequest()}.
 */
public class GetUserIdResponse {

    public enum GetUserIdRequestStatus {
        SUCCESSFUL,
        FAILED
    }

    private final GetUserIdRequestStatus mStatus;
    private final String mUserId;

    public GetUserIdResponse(GetUserIdRequestStatus status, String userId) {
        this.mStatus = status;
        this.mUserId = userId;
    }

    public GetUserIdRequestStatus getUserIdRequestStatus() {
        return mStatus;
    }

    public String getUserId() {
        return mUserId;
    }
}
