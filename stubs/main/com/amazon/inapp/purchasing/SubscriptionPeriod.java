// Stand-in for the Amazon in-app purchasing SDK (com.amazon.inapp.purchasing), which is not served.
// Only the members AmazonPurchaseManager calls.
package com.amazon.inapp.purchasing;

import java.util.Date;

/**
 * Start and, once closed, end of a subscription. The end date is null while it runs.
 */
public class SubscriptionPeriod {

    private final Date mStartDate;
    private final Date mEndDate;

    public SubscriptionPeriod(Date startDate, Date endDate) {
        this.mStartDate = startDate;
        this.mEndDate = endDate;
    }

    public Date getStartDate() {
        return mStartDate;
    }

    public Date getEndDate() {
        return mEndDate;
    }
}
