// Stand-in for Google Play in-app billing, which is not served. It offers just what
// PlaystorePurchaseManager uses. Billing stand-in: it lists prices but answers "unpaid, nothing owned";
// only the static setter setTestPurchasesAllowed, called by a test itself, makes it sell.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Connection to the Play store's billing. Every answer comes once, on the main thread.
 * <p>
 * The store answers, and lists every product at {@link #LIST_PRICE}, but no purchase is paid:
 * each one fails and nothing is owned. A test may call {@link #setTestPurchasesAllowed(boolean)}:
 * each purchase then succeeds at once and is owned for the rest of the process.
 */
public class PlayBillingClient {

    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    /** The price the stand-in lists for every product. */
    public static final String LIST_PRICE = "€3.99";

    public interface OnSetupFinishedListener {
        void onSetupFinished(BillingResult result);
    }

    public interface OnSkuDetailsListener {
        void onSkuDetails(BillingResult result, Map<String, SkuDetails> details);
    }

    public interface OnPurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    public interface OnQueryPurchasesListener {
        void onQueryPurchases(BillingResult result, List<Purchase> purchases);
    }

    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    private static volatile boolean sTestPurchasesAllowed = false;
    private static final List<Purchase> sTestPurchases = new ArrayList<Purchase>();

    /**
     * For tests only: allows this stand-in to sell. Nothing in the app calls it.
     */
    public static void setTestPurchasesAllowed(boolean allowed) {
        sTestPurchasesAllowed = allowed;
        if (!allowed) {
            synchronized (sTestPurchases) {
                sTestPurchases.clear();
            }
        }
    }

    private boolean mSetupDone = false;

    public PlayBillingClient(Context context) {
    }

    public void startSetup(final OnSetupFinishedListener listener) {
        mSetupDone = true;
        post(new Runnable() {
            @Override
            public void run() {
                listener.onSetupFinished(new BillingResult(BillingResult.RESPONSE_OK, "Setup successful."));
            }
        });
    }

    public void querySkuDetails(List<String> skus, final OnSkuDetailsListener listener) {
        final BillingResult result = checkSetup();
        final Map<String, SkuDetails> details = new HashMap<String, SkuDetails>();
        for (String sku : result.isSuccess() ? skus : Collections.<String>emptyList()) {
            details.put(sku, new SkuDetails(sku, LIST_PRICE, 3990000, "EUR"));
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetails(result, details);
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, final String sku, final String itemType, int requestCode,
            final OnPurchaseFinishedListener listener) {
        final BillingResult setup = checkSetup();
        final boolean paid = sTestPurchasesAllowed;
        post(new Runnable() {
            @Override
            public void run() {
                if (!setup.isSuccess()) {
                    listener.onPurchaseFinished(setup, null);
                    return;
                }
                if (!paid) {
                    listener.onPurchaseFinished(new BillingResult(BillingResult.RESPONSE_ERROR, "The payment was not completed."), null);
                    return;
                }
                String token = UUID.randomUUID().toString();
                Purchase purchase = new Purchase(itemType, sku,
                        "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"" + token + "\",\"purchaseState\":0}", "");
                synchronized (sTestPurchases) {
                    sTestPurchases.add(purchase);
                }
                listener.onPurchaseFinished(new BillingResult(BillingResult.RESPONSE_OK, "Success"), purchase);
            }
        });
    }

    /**
     * Purchases here answer at once, without an activity of the store.
     *
     * @return whether the result belonged to a purchase flow
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void queryPurchases(final OnQueryPurchasesListener listener) {
        final BillingResult result = checkSetup();
        final List<Purchase> owned = new ArrayList<Purchase>();
        if (result.isSuccess()) {
            synchronized (sTestPurchases) {
                owned.addAll(sTestPurchases);
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryPurchases(result, owned);
            }
        });
    }

    public void dispose() {
        mSetupDone = false;
    }

    private BillingResult checkSetup() {
        return mSetupDone
                ? new BillingResult(BillingResult.RESPONSE_OK, "OK")
                : new BillingResult(BillingResult.RESPONSE_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
    }

    private static void post(Runnable r) {
        sMainHandler.post(r);
    }
}
