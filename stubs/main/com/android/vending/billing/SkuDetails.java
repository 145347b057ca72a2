// Stand-in for Google Play in-app billing, which is not served. It offers just what
// PlaystorePurchaseManager uses. Billing stand-in: it lists prices but answers "unpaid, nothing owned";
// only the static setter setTestPurchasesAllowed, called by a test itself, makes it sell.
package com.android.vending.billing;

/**
 * The store's listing of a product: formatted price, price in micros and currency.
 */
public class SkuDetails {

    private final String mSku;
    private final String mPrice;
    private final long mPriceAmountMicros;
    private final String mPriceCurrencyCode;

    public SkuDetails(String sku, String price, long priceAmountMicros, String priceCurrencyCode) {
        this.mSku = sku;
        this.mPrice = price;
        this.mPriceAmountMicros = priceAmountMicros;
        this.mPriceCurrencyCode = priceCurrencyCode;
    }

    public String getSku() {
        return mSku;
    }

    public String getPrice() {
        return mPrice;
    }

    public long getPriceAmountMicros() {
        return mPriceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return mPriceCurrencyCode;
    }
}
