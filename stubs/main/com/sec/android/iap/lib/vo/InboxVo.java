// Stand-in for the Samsung in-app purchase library (com.sec.android.iap.lib), which is not served.
// Only the members SamsungPurchaseManager calls.
package com.sec.android.iap.lib.vo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A past purchase. The type is "01" for an item, "02" for a subscription.
 */
public class InboxVo {

    private final String mItemId;
    private final String mType;
    private final Double mItemPrice;

    public InboxVo(String itemId, String type, Double itemPrice) {
        this.mItemId = itemId;
        this.mType = type;
        this.mItemPrice = itemPrice;
    }

    public String getItemId() {
        return mItemId;
    }

    public String getType() {
        return mType;
    }

    public Double getItemPrice() {
        return mItemPrice;
    }

    public String getJsonString() {
        JSONObject json = new JSONObject();
        try {
            json.put("mItemId", mItemId);
            json.put("mType", mType);
            json.put("mItemPrice", mItemPrice);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    public String dump() {
        return "ItemId       : " + mItemId + "\nType         : " + mType + "\nItemPrice    : " + mItemPrice;
    }
}
