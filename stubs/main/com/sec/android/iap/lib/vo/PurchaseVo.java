// Stand-in for the Samsung in-app purchase library (com.sec.android.iap.lib), which is not served.
// Only the members SamsungPurchaseManager calls.
package com.sec.android.iap.lib.vo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A completed payment; its JSON form is what the app sends to its receipt server.
 */
public class PurchaseVo {

    private final String mItemId;
    private final String mPurchaseId;
    private final Double mItemPrice;

    public PurchaseVo(String itemId, String purchaseId, Double itemPrice) {
        this.mItemId = itemId;
        this.mPurchaseId = purchaseId;
        this.mItemPrice = itemPrice;
    }

    public Double getItemPrice() {
        return mItemPrice;
    }

    public String getJsonString() {
        JSONObject json = new JSONObject();
        try {
            json.put("mItemId", mItemId);
            json.put("mPurchaseId", mPurchaseId);
            json.put("mItemPrice", mItemPrice);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    public String dump() {
        return "ItemId       : " + mItemId + "\nPurchaseId   : " + mPurchaseId + "\nItemPrice    : " + mItemPrice;
    }
}
