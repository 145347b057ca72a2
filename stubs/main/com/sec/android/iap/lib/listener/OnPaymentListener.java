// Stand-in for the Samsung in-app purchase library (com.sec.android.iap.lib), which is not served.
// Only the members SamsungPurchaseManager calls.
package com.sec.android.iap.lib.listener;

import com.sec.android.iap.lib.vo.ErrorVo;
import com.sec.android.iap.lib.vo.PurchaseVo;

/**
 * Result of a payment; the purchase is null unless the error code is 0.
 */
public interface OnPaymentListener {
    void onPayment(ErrorVo errorVo, PurchaseVo purchaseVo);
}
