// Stand-in for the Samsung in-app purchase library (com.sec.android.iap.lib), which is not served.
// Only the members SamsungPurchaseManager calls.
package com.sec.android.iap.lib.vo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product on sale. The type is "01" for an item, "02" for a subscription.
 */
public class ItemVo {

    private final String mItemId;
    private final String mType;
    private final String mItemPriceString;

    public ItemVo(String itemId, String type, String itemPriceString) {
        this.mItemId = itemId;
        this.mType = type;
        this.mItemPriceString = itemPriceString;
    }

    public String getItemId() {
        return mItemId;
    }

    public String getType() {
        return mType;
    }

    public String getItemPriceString() {
        return mItemPriceString;
    }

    public String getJsonString() {
        JSONObject json = new JSONObject();
        try {
            json.put("mItemId", mItemId);
            json.put("mType", mType);
            json.put("mItemPriceString", mItemPriceString);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
