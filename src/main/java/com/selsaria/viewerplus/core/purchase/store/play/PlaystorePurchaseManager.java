/*
 * Connects to Google Play billing, buys items, restores owned purchases and caches prices, turning
 * each Play purchase into a SendReceipt that the receipt manager stores and sends. startUp must
 * succeed before purchaseItem, restoreTransactions or populatePrices do any store work, since each
 * checks mStartUpDone and the configuration's purchasing switch first. Issue skus are translated
 * between catalog and Play through the catalog's sku aliases for this store, while subscription
 * skus go to Play unchanged. Prices fetched by populatePrices are kept per catalog sku and reused
 * by toSendReceipt for the price and currency of later receipts.
 */
package com.selsaria.viewerplus.core.purchase.store.play;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.android.vending.billing.BillingResult;
import com.android.vending.billing.PlayBillingClient;
import com.android.vending.billing.Purchase;
import com.android.vending.billing.SkuDetails;
import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogManager;
import com.selsaria.viewerplus.core.data.receivers.PricingUpdatedReceiver;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.IPurchaseableProduct;
import com.selsaria.viewerplus.core.data.ws.Values;
import com.selsaria.viewerplus.core.purchase.IPurchasableItem;
import com.selsaria.viewerplus.core.purchase.IPurchaseManager;
import com.selsaria.viewerplus.core.purchase.PurchasableItemType;
import com.selsaria.viewerplus.core.purchase.callback.OnPurchaseManagerStartupFinished;
import com.selsaria.viewerplus.core.purchase.callback.OnRestoreTransactionComplete;
import com.selsaria.viewerplus.core.purchase.receipts.BaseReceiptManager;
import com.selsaria.viewerplus.core.purchase.receipts.pojo.SendReceipt;
import com.selsaria.viewerplus.core.utils.VPAlertsUtils;

import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Store adapter for Google Play billing (also used by KOBO builds). A bought item becomes a
 * SendReceipt with the Play purchase data and signature; it is stored under the catalog sku and
 * sent to the purchases server, which answers with the authorizations. Restore sends every
 * purchase Play still reports as owned.
 */
public class PlaystorePurchaseManager implements IPurchaseManager {

    private static final Logger log = LoggerFactory.getLogger(PlaystorePurchaseManager.class);

    /**
     * The store name sent to the purchases server; it also picks out this store's entries in the
     * sku aliases.
     */
    private static final String STORE = VPConfiguration.Store.PLAYSTORE.getWSStoreString();

    private final VPConfiguration mConfig;
    private final BaseReceiptManager mReceiptManager;
    private final PlayBillingClient mBillingClient;
    /**
     * Used to run the restore callback on the main thread when billing cannot be used.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Set only from the setup result and cleared by onDestroy; purchaseItem, restoreTransactions
     * and populatePrices do nothing with the store while it is false.
     */
    private boolean mStartUpDone = false;

    /** Formatted prices and prices in micros, both by catalog sku. */
    private final Map<String, String> mPricing = new HashMap<String, String>();
    /**
     * Price in micros, so 1990000 becomes 1.99 once divided by 1000000 in getPriceFloat and
     * toSendReceipt.
     */
    private final Map<String, Long> mPricingMicros = new HashMap<String, Long>();
    /**
     * Currency code per catalog sku for receipts; when it is missing, toSendReceipt falls back to
     * the currency of the default locale.
     */
    private final Map<String, String> mPricingCurrency = new HashMap<String, String>();

    public PlaystorePurchaseManager(Context context) {
        // The configuration and receipt manager come from the application instance, so it must
        // exist before this manager is built; the billing client only connects later, in startUp.
        this.mConfig = VPApplication.getInstance().getVPConfiguration();
        this.mReceiptManager = VPApplication.getInstance().getReceiptManager();
        this.mBillingClient = new PlayBillingClient(context);
    }

    @Override
    public boolean isStartUpComplete() {
        return mStartUpDone;
    }

    @Override
    public void startUp(Context viewOrActivityContext, final OnPurchaseManagerStartupFinished startUpListener) {
        log.info("startUp");
        // The listener hears the outcome only once Play answers; a failed setup leaves
        // mStartUpDone false, so later purchases show an alert and restores call back at once.
        mBillingClient.startSetup(new PlayBillingClient.OnSetupFinishedListener() {
            @Override
            public void onSetupFinished(BillingResult result) {
                log.info("billing setup finished: " + result);
                mStartUpDone = result.isSuccess();
                if (startUpListener != null) {
                    startUpListener.onStartupFinished(mStartUpDone);
                }
            }
        });
    }

    @Override
    public void purchaseItem(final Activity activity, final IPurchasableItem item, int requestCode) {
        // Needs both a finished setup and purchasing enabled in the configuration; otherwise the
        // user gets an alert and no flow is launched.
        if (!mStartUpDone || !mConfig.isPurchasingEnabled()) {
            log.warn("manager not initialized or purchases disabled!", Boolean.valueOf(true));
            VPAlertsUtils.showAlert(activity, "Google Play purchases are not available on this device.");
            return;
        }

        log.debug("purchaseItem " + item.getSku(), true);
        final boolean subscription = PurchasableItemType.SUBSCRIPTION.equals(item.getPurchasableItemType());
        // Subscriptions are bought under their own sku; an issue may be sold under a Play alias,
        // e.g. catalog sku A with alias P for this store launches the flow for P.
        String playSku = subscription ? item.getSku() : getPlaySku(item.getSku());

        mBillingClient.launchPurchaseFlow(activity, playSku,
                subscription ? PlayBillingClient.ITEM_TYPE_SUBS : PlayBillingClient.ITEM_TYPE_INAPP, requestCode,
                new PlayBillingClient.OnPurchaseFinishedListener() {
                    @Override
                    public void onPurchaseFinished(BillingResult result, Purchase purchase) {
                        log.info("purchase finished: " + result);
                        // A failed result or a missing purchase ends the flow; a user cancel shows
                        // nothing, any other failure shows Play's message.
                        if (!result.isSuccess() || purchase == null) {
                            if (result.getResponse() != BillingResult.RESPONSE_USER_CANCELED) {
                                VPAlertsUtils.showAlert(activity, result.getMessage());
                            }
                            return;
                        }
                        // The receipt is stored and sent under the catalog sku, not the Play sku,
                        // so the stored copy and the server answer refer to the catalog item.
                        SendReceipt receipt = toSendReceipt(purchase, item.getSku(), item.getReceiptType());
                        // Stored first, so a receipt that cannot be sent now is sent again later.
                        mReceiptManager.storeSendReceiptData(item.getSku(), receipt);
                        List<SendReceipt> receipts = new ArrayList<SendReceipt>();
                        receipts.add(receipt);
                        mReceiptManager.executeSendReceiptsAsync(item.getSku(), STORE, receipts);
                    }
                });
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Play billing decides whether this result belongs to its purchase flow; the outcome is
        // only logged.
        boolean handled = mBillingClient.handleActivityResult(requestCode, resultCode, data);
        log.debug("handleActivityResult(" + requestCode + "," + resultCode + ") handled by billing: " + handled);
    }

    /**
     * Always calls back, on the main thread, even when Play billing is not available.
     */
    @Override
    public void restoreTransactions(final OnRestoreTransactionComplete callback) {
        // Receipts left from earlier failed sends go out first, even when billing cannot be used.
        mReceiptManager.tryToSendPendingSendReceipts(STORE);

        if (!mStartUpDone || !mConfig.isPurchasingEnabled()) {
            log.warn("manager not initialized or purchases disabled!", Boolean.valueOf(true));
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onRestoreTransactionComplete();
                }
            });
            return;
        }

        mBillingClient.queryPurchases(new PlayBillingClient.OnQueryPurchasesListener() {
            @Override
            public void onQueryPurchases(BillingResult result, List<Purchase> purchases) {
                log.info("restore - owned purchases: " + purchases.size() + " " + result);
                // Nothing is sent when the query failed or Play reports no owned purchases, but
                // the callback below runs in both cases.
                if (result.isSuccess() && !purchases.isEmpty()) {
                    List<SendReceipt> receipts = new ArrayList<SendReceipt>();
                    for (Purchase purchase : purchases) {
                        // Play's item type chooses the receipt type, and the Play sku is mapped
                        // back to its catalog sku, e.g. alias P of catalog sku A is restored as A.
                        Values.ReceiptType type = PlayBillingClient.ITEM_TYPE_SUBS.equals(purchase.getItemType())
                                ? Values.ReceiptType.SUBSCRIPTION : Values.ReceiptType.ISSUE;
                        receipts.add(toSendReceipt(purchase, getCatalogSku(purchase.getSku()), type));
                    }
                    // The receipts go out on the AsyncTask pool, so the callback below can run
                    // before the server has answered.
                    mReceiptManager.executeRestoreTransactionsAsync(STORE, receipts);
                }
                callback.onRestoreTransactionComplete();
            }
        });
    }

    @Override
    public void populatePrices(List<? extends IPurchasableItem> items) {
        if (!mStartUpDone || !mConfig.isPurchasingEnabled()) {
            log.warn("manager not initialized or purchases disabled!", Boolean.valueOf(true));
            return;
        }

        // Play skus of issues may be aliases; prices are kept under the catalog sku.
        final Map<String, String> catalogSkuByPlaySku = new HashMap<String, String>();
        // The map lets Play's answers, which carry Play skus, be stored under catalog skus; two
        // items that share a Play sku keep only the last catalog sku.
        for (IPurchasableItem item : items) {
            String playSku = PurchasableItemType.SUBSCRIPTION.equals(item.getPurchasableItemType())
                    ? item.getSku() : getPlaySku(item.getSku());
            catalogSkuByPlaySku.put(playSku, item.getSku());
        }

        mBillingClient.querySkuDetails(new ArrayList<String>(catalogSkuByPlaySku.keySet()),
                new PlayBillingClient.OnSkuDetailsListener() {
                    @Override
                    public void onSkuDetails(BillingResult result, Map<String, SkuDetails> details) {
                        log.info("prices received: " + details.size() + " " + result);
                        synchronized (mPricing) {
                            for (SkuDetails d : details.values()) {
                                // A Play sku missing from the map is stored as it is; skus without
                                // details keep whatever price they had before.
                                String sku = catalogSkuByPlaySku.containsKey(d.getSku())
                                        ? catalogSkuByPlaySku.get(d.getSku()) : d.getSku();
                                mPricing.put(sku, d.getPrice());
                                mPricingMicros.put(sku, d.getPriceAmountMicros());
                                mPricingCurrency.put(sku, d.getPriceCurrencyCode());
                            }
                        }
                        // Sent after every answer, even one with no details, so listeners always
                        // get a chance to refresh.
                        PricingUpdatedReceiver.sendBroadcast();
                    }
                });
    }

    @Override
    public String getPrice(IPurchasableItem item) {
        // Null for a null item or for a sku whose price was never fetched.
        return item != null ? mPricing.get(item.getSku()) : null;
    }

    @Override
    public float getPriceFloat(IPurchasableItem item) {
        Long micros = item != null ? mPricingMicros.get(item.getSku()) : null;
        // Micros to units: 990000 gives 0.99; an unknown price gives 0.
        return micros != null ? micros / 1000000f : 0.0f;
    }

    @Override
    public Map<String, String> getAllPrices() {
        return mPricing;
    }

    @Override
    public VPConfiguration.Store getStore() {
        return VPConfiguration.Store.PLAYSTORE;
    }

    @Override
    public String getStorePrettyString() {
        return "Google Play";
    }

    @Override
    public void onDestroy() {
        mBillingClient.dispose();
        // With the flag cleared, the gated methods refuse store work once the client is disposed.
        mStartUpDone = false;
    }

    private SendReceipt toSendReceipt(Purchase purchase, String catalogSku, Values.ReceiptType type) {
        // Price and currency come from the last populatePrices for this catalog sku; without one
        // the price is 0.
        Long micros = mPricingMicros.get(catalogSku);
        String currency = mPricingCurrency.get(catalogSku);
        if (currency == null) {
            currency = Currency.getInstance(Locale.getDefault()).getCurrencyCode();
        }
        // productSku is the Play sku actually bought, which differs from catalogSku when an alias
        // was used.
        return new SendReceipt(purchase.getOriginalJson(), type.getValue(), purchase.getSignature(),
                micros != null ? micros / 1000000f : 0.0f, currency, purchase.getSku());
    }

    /**
     * The Play product sku aliased to this catalog sku as an issue, or the sku itself.
     */
    private String getPlaySku(String catalogSku) {
        Map<String, List<IPurchaseableProduct>> aliases = getSkuAliases();
        if (aliases != null && aliases.containsKey(catalogSku)) {
            for (IPurchaseableProduct p : aliases.get(catalogSku)) {
                // Only an alias of this store, of type issue, whose content sku is the catalog sku
                // itself, is taken; the first match wins.
                if (STORE.equals(p.getStore()) && "issue".equals(p.getType()) && catalogSku.equals(p.getContentSku())) {
                    return p.getProductSku();
                }
            }
        }
        // With no catalog, no alias list or no match, Play is asked for the catalog sku directly.
        return catalogSku;
    }

    /**
     * The catalog sku whose Play alias is this product sku, or the sku itself.
     */
    private String getCatalogSku(String playSku) {
        Map<String, List<IPurchaseableProduct>> aliases = getSkuAliases();
        if (aliases != null) {
            for (Map.Entry<String, List<IPurchaseableProduct>> e : aliases.entrySet()) {
                for (IPurchaseableProduct p : e.getValue()) {
                    // Looser than getPlaySku: any alias of this store with this product sku
                    // matches whatever its type, and the first catalog key found wins.
                    if (STORE.equals(p.getStore()) && playSku.equals(p.getProductSku())) {
                        return e.getKey();
                    }
                }
            }
        }
        return playSku;
    }

    private Map<String, List<IPurchaseableProduct>> getSkuAliases() {
        ICatalogManager catalogManager = VPApplication.getInstance().getCatalogManager();
        // Before a catalog is loaded there are no aliases, so both sku lookups return their input
        // unchanged.
        if (catalogManager.getCatalog() == null) return null;
        return catalogManager.getCatalog().getSkuAliases(catalogManager.getCurrentAppId());
    }
}
