/*
 * Connects the app's purchase interface to the Samsung in-app purchase helper. startUp reads the
 * sandbox flag and group id from configuration and reloads cached prices; purchaseItem maps a
 * content sku to a Samsung "group.item" sku and starts a payment whose receipt is stored and then
 * sent. populatePrices and restoreTransactions page through the store's item list and purchase
 * inbox 15 entries at a time, filling the shared price map or forwarding receipts. startUp must
 * run first, because the paging tasks read the mode and group id it sets. Prices persist as
 * pricing.json in the cache directory, and a broadcast announces each completed update.
 */
package com.selsaria.viewerplus.core.purchase.store.samsung;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sec.android.iap.lib.helper.SamsungIapHelper;
import com.sec.android.iap.lib.listener.OnGetInboxListener;
import com.sec.android.iap.lib.listener.OnGetItemListener;
import com.sec.android.iap.lib.listener.OnPaymentListener;
import com.sec.android.iap.lib.vo.ErrorVo;
import com.sec.android.iap.lib.vo.InboxVo;
import com.sec.android.iap.lib.vo.ItemVo;
import com.sec.android.iap.lib.vo.PurchaseVo;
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
import com.selsaria.viewerplus.core.purchase.receipts.VPReceiptManager;
import com.selsaria.viewerplus.core.purchase.receipts.pojo.SendReceipt;
import com.selsaria.viewerplus.core.utils.VPAlertsUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SamsungPurchaseManager implements IPurchaseManager {
    private static final Logger log = LoggerFactory
            .getLogger(SamsungPurchaseManager.class);

    /**
     * Taken from the device's default locale when the class loads and attached to every receipt,
     * whatever currency the store actually charged.
     */
    private static final String CURRENCY_CODE = Currency.getInstance(
            Locale.getDefault()).getCurrencyCode();

    /**
     * Receives each receipt before sending, so receipts whose send fails stay pending; restore
     * pages ask it to resend those first.
     */
    BaseReceiptManager mReceiptManager;
    private Context mContext;
    /**
     * Keys are content skus for issues and "groupId.itemId" strings for subscriptions. The map
     * stays null until loadPricing reads a file or populatePrices replaces it, and it is written
     * from helper callbacks while getPrice reads it.
     */
    private Map<String, String> mPricing;
    /**
     * Becomes true only when startUp finds a non-null group id in configuration.
     */
    private boolean mStartupComplete = false;

    // mode settings
    private final static int PRODUCTION = 0;
    private final static int SUCCESSFULLY_TEST = 1;
    /**
     * Passed to SamsungIapHelper.getInstance and getItemList; it holds PRODUCTION (0) until
     * startUp sets it.
     */
    private int mMode;
    /**
     * Copied from configuration in startUp and read by both paging tasks, which therefore see null
     * if startUp has not run.
     */
    private String groupId = null;
    protected VPConfiguration mConfig;

    public SamsungPurchaseManager(final Context context) {
        mContext = context;
        mConfig = VPApplication.getInstance().getVPConfiguration();
        mReceiptManager = new VPReceiptManager(mContext);
        log.info("Constructor");
    }

    @Override
    public boolean isStartUpComplete() {
        return mStartupComplete;
    }

    @Override
    public void startUp(final Context mContext,
                        final OnPurchaseManagerStartupFinished listener) {
        log.info("StartUp");

        // The sandbox flag chooses SUCCESSFULLY_TEST mode, otherwise PRODUCTION.
        boolean isSandbox = mConfig.getSamsungSandboxEnabled();
        // Loading the cached file first lets getPrice answer with the previous run's prices before
        // populatePrices fetches fresh ones.
        loadPricing();

        if (isSandbox) {
            mMode = SUCCESSFULLY_TEST;
        } else {
            mMode = PRODUCTION;
        }

        groupId = mConfig.getSamsungGroupId();

        // A missing group id leaves startup incomplete, yet the listener below is still called,
        // with false.
        if (groupId != null) {
            mStartupComplete = true;
        }
        log.info(true, "StartUpComplete " + mMode + " [PRODUCTION=%d,SUCCSSFULLY_TEST=%d]",
                PRODUCTION, SUCCESSFULLY_TEST);
        // The listener is called synchronously on the caller's thread, since startUp does no
        // background work.
        listener.onStartupFinished(mStartupComplete);
    }

    @Override
    public void purchaseItem(Activity activity, final IPurchasableItem item,
                             int requestCode) {
        log.info("purchase item " + item.getSku());
        // Reads the group id from configuration each time rather than the field set in startUp;
        // when it is absent the user sees an alert and no payment starts.
        if (mConfig.getSamsungGroupId() == null) {
            VPAlertsUtils
                    .showAlert(
                            activity,
                            "Non \u00e8 stato associato nessun gruppo di prodotti Samsung a questa " +
                                    "applicazione. " +
                                    "Non \u00e8 " +
                                    "possibile procedere all'acquisto");
        } else {
            log.info("groupId: " + mConfig.getSamsungGroupId());
            ICatalogManager catalogManager = VPApplication.getInstance()
                    .getCatalogManager();
            // For an issue, the Samsung sku is the product sku of the first alias whose store is
            // "samsung", type is "issue" and content sku equals the item's sku. Example: item
            // "mag01" with such an alias whose product sku is "G1.item5" yields "G1.item5".
            Map<String, List<IPurchaseableProduct>> aliases = catalogManager
                    .getCatalog().getSkuAliases(
                            catalogManager.getCurrentAppId());

            String samsungSku = null;
            if (aliases.containsKey(item.getSku())) {
                final List<IPurchaseableProduct> skuPurchasables = aliases
                        .get(item.getSku());
                for (IPurchaseableProduct skuPurchasable : skuPurchasables) {
                    if (skuPurchasable.getStore().equals("samsung")
                            && skuPurchasable.getType().equals("issue")
                            && skuPurchasable.getContentSku().equals(
                                    item.getSku())) {
                        samsungSku = skuPurchasable.getProductSku();
                        break;
                    }
                }
            }

            // Subscriptions skip the alias result, because their own sku must already be in
            // "group.item" form; any alias match found above is overwritten.
            if (item.getPurchasableItemType().equals(
                    PurchasableItemType.SUBSCRIPTION)) {
                samsungSku = item.getSku();
            }
            // Final copy for the payment listener; the receipt is stored and sent under this sku.
            final String mainSku = samsungSku;

            // When no alias matches and the item is not a subscription, nothing happens and no
            // alert is shown.
            if (samsungSku != null) {
                // The split uses a limit of 2 at the first dot, so "G1.a.b" gives group "G1" and
                // item "a.b", which become the first two startPayment arguments.
                String[] sku1 = samsungSku.split("\\.", 2);

                log.info(true, "trying to purchase item sku[0]=%s,sku[1]=%s",
                        sku1[0], sku1[1]);
                SamsungIapHelper inst = SamsungIapHelper
                        .getInstance(activity, mMode);
                final String[] sku = sku1;

                inst.startPayment(sku1[0], sku1[1], true,
                        new OnPaymentListener() {
                            @Override
                            public void onPayment(ErrorVo _errorVo,
                                                  PurchaseVo _purchaseVo) {
                                log.info(_errorVo.getErrorString());
                                log.info(_errorVo.dump());
                                // Error code 0 counts as success; any other code is only logged,
                                // and no receipt is created or sent.
                                if (_errorVo.getErrorCode() == 0) {
                                    log.info(true,
                                            "item %s.%s purchased",
                                            sku[0],
                                            sku[1]);
                                    List<SendReceipt> receipts = new ArrayList<SendReceipt>();

                                    log.info(_purchaseVo.dump());

                                    // Built from the purchase JSON, the item's receipt-type value,
                                    // a null third field, the item price narrowed from double to
                                    // float, the locale currency and the sku rejoined as
                                    // "group.item".
                                    SendReceipt receipt = new SendReceipt(
                                            _purchaseVo.getJsonString(),
                                            item.getReceiptType().getValue(),
                                            null,
                                            new Float(_purchaseVo
                                                    .getItemPrice().doubleValue())
                                                    .floatValue(), CURRENCY_CODE,
                                            sku[0] + "." + sku[1]);

                                    // The receipt is stored under the sku it is sent with, so a
                                    // successful send removes it. Restore first calls
                                    // tryToSendPendingSendReceipts for the "samsung" store.
                                    mReceiptManager
                                            .storeSendReceiptData(
                                                    mainSku, receipt);

                                    receipts.add(receipt);
                                    // The batch holds just this receipt and goes out
                                    // asynchronously for store "samsung".
                                    mReceiptManager
                                            .executeSendReceiptsAsync(mainSku,
                                                    "samsung", receipts);
                                }
                                switch (item.getReceiptType()) {
                                    case SUBSCRIPTION:
                                    case ISSUE:
                                        break;
                                    case UNKOWN:
                                    default:
                                }
                            }
                        });
            }
        }
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void restoreTransactions(OnRestoreTransactionComplete callback) {
        // Every call starts a fresh task at entries 1–15; later pages are chained from its
        // callback.
        SamsungRestoreTransactionsAsyncTask task = new SamsungRestoreTransactionsAsyncTask(
                callback);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void populatePrices(List<? extends IPurchasableItem> items) {
        log.info("populatePrices()");

        // Replacing the map first means getPrice returns null for every sku until the callback
        // refills it, and the cached prices are discarded.
        mPricing = new HashMap<String, String>();
        PopulatePricesAsyncTask popPrices = new PopulatePricesAsyncTask();

        // The thread pool executor lets this page run in parallel with other AsyncTasks rather
        // than queuing behind them.
        popPrices.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public String getPrice(IPurchasableItem item) {
        String price = null;
        if (mPricing != null && item != null) {
            log.info("getPrice for sku %s, value: %s", item.getSku(),
                    mPricing.get(item.getSku()));
            price = mPricing.get(item.getSku());
        }
        return price;
    }

    @Override
    public float getPriceFloat(IPurchasableItem item) {
        return 0;
    }

    @Override
    public Map<String, String> getAllPrices() {
        return mPricing;
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public VPConfiguration.Store getStore() {
        return VPConfiguration.Store.SAMSUNG;
    }

    @Override
    public String getStorePrettyString() {
        return "Samsung Apps";
    }

    /**
     * Writes the whole map as JSON to the cache file; any failure is only printed and the
     * in-memory map stays as it is.
     */
    private void savePricing() {
        String pricingFilePath = VPApplication.getInstance().getFileManager()
                .getCacheDir() + File.separator + "pricing.json";
        ObjectMapper mapper = new ObjectMapper();

        try {
            mapper.writeValue(new File(pricingFilePath), mPricing);
        } catch (JsonGenerationException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing or malformed file is only printed and leaves mPricing unchanged, so on the first
     * run it stays null.
     */
    private void loadPricing() {
        String pricingFilePath = VPApplication.getInstance().getFileManager()
                .getCacheDir() + File.separator + "pricing.json";
        ObjectMapper mapper = new ObjectMapper();
        try {
            mPricing = mapper.readValue(new File(pricingFilePath),
                    new TypeReference<Map<String, String>>() {
                    });
        } catch (JsonParseException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches one page of the group's item list, with start and end as a 1-based inclusive range
     * of 15 entries.
     */
    private class PopulatePricesAsyncTask extends AsyncTask<Void, Void, Void> {
        int start = 1;
        int end = 15;

        public PopulatePricesAsyncTask() {
            super();
        }

        /**
         * Used only to chain the next page with the advanced range.
         */
        private PopulatePricesAsyncTask(int start, int end) {
            super();
            this.start = start;
            this.end = end;
        }

        @Override
        protected Void doInBackground(Void... params) {
            log.info("PopulatePrices, doInBackground");

            // The helper reports through the listener, so doInBackground returns at once and the
            // pricing work happens in the callback. The request uses the groupId field and mMode
            // set by startUp.
            SamsungIapHelper.getInstance(mContext, mMode).getItemList(groupId,
                    start, end, "10", mMode, new OnGetItemListener() {
                        @Override
                        public void onGetItem(ErrorVo _errorVo,
                                              ArrayList<ItemVo> _itemlList) {
                            log.info("Error:" + _errorVo.getErrorString()
                                    + " errorCode:" + _errorVo.getErrorCode());

                            log.debug("PurchasableItems: "
                                    + (_itemlList != null ? _itemlList.size()
                                    : 0));

                            ICatalogManager catalogManager = VPApplication
                                    .getInstance().getCatalogManager();
                            Map<String, List<IPurchaseableProduct>> aliases = catalogManager
                                    .getCatalog().getSkuAliases(
                                            catalogManager.getCurrentAppId());

                            if (_itemlList != null) {
                                for (ItemVo item : _itemlList) {
                                    log.info(item.getJsonString());
                                    // Subscriptions are stored under "groupId.itemId" directly;
                                    // every other type is priced only through an alias match.
                                    if (item.getType().equals("02")) {// subscription
                                        mPricing.put(mConfig
                                                        .getSamsungGroupId() +
                                                        "." + item.getItemId(),
                                                item.getItemPriceString());
                                    } else {
                                        // Each content sku is checked in turn, and within its
                                        // alias list the first samsung product whose sku equals
                                        // "groupId.itemId" gives it the price. The break leaves
                                        // only that list, so several content skus sharing one
                                        // Samsung product all get the same price.
                                        for (String main_sku : aliases
                                                .keySet()) {
                                            List<IPurchaseableProduct> skus = aliases
                                                    .get(main_sku);
                                            for (IPurchaseableProduct sku : skus) {
                                                String curSku = mConfig
                                                        .getSamsungGroupId() +
                                                        "." +
                                                        item.getItemId();
                                                if (sku.getStore().equals(
                                                        "samsung")
                                                        && sku.getProductSku()
                                                        .equals(curSku)) {
                                                    log.info(
                                                            "put price: %s , %s",
                                                            main_sku,
                                                            item.getItemPriceString());
                                                    mPricing.put(main_sku,
                                                            item.getItemPriceString());
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }

                                // A full page of 15 may mean more entries, so the next task asks
                                // for 16–30, then 31–45. A shorter page ends the chain, and a
                                // total that is an exact multiple of 15 costs one further request.
                                // A null list ends the chain with no save and no broadcast.
                                if (_itemlList.size() == 15) {
                                    start += 15;
                                    end += 15;
                                    log.debug("Starting new PopulatePricingAsynchTask("
                                            + start + "," + end + ")");
                                    PopulatePricesAsyncTask popPrices = new PopulatePricesAsyncTask(
                                            start, end);

                                    popPrices
                                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } else {
                                    // Store the pricing
                                    savePricing();

                                    // The broadcast follows the save so receivers see the final
                                    // map both in memory and on disk.
                                    PricingUpdatedReceiver.sendBroadcast();
                                }
                            }
                        }
                    });
            return null;
        }

    }

    /**
     * Fetches one page of the purchase inbox and forwards its entries as restore receipts; pages
     * chain like the price task, and the callback fires only once, when paging ends.
     */
    private class SamsungRestoreTransactionsAsyncTask extends
            AsyncTask<Void, Void, Void> {
        int start = 1;
        int end = 15;
        String today;
        OnRestoreTransactionComplete callback;

        /**
         * Today's date in yyyyMMdd is the end of the inbox query, whose start date is fixed at
         * "20130101".
         */
        public SamsungRestoreTransactionsAsyncTask(
                OnRestoreTransactionComplete callback) {
            Date d = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd",
                    Locale.getDefault());
            this.today = sdf.format(d);
            this.callback = callback;
        }

        private SamsungRestoreTransactionsAsyncTask(
                OnRestoreTransactionComplete callback, int start, int end) {
            super();
            Date d = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd",
                    Locale.getDefault());
            this.today = sdf.format(d);
            this.start = start;
            this.end = end;
            this.callback = callback;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // send pending receipts
            mReceiptManager.tryToSendPendingSendReceipts("samsung");

            // Pending receipts are retried before each page, so a multi-page restore retries them
            // once per page.
            SamsungIapHelper.getInstance(mContext, mMode).getItemInboxList(
                    groupId, start, end, "20130101", today,
                    new OnGetInboxListener() {
                        @Override
                        public void onGetItemInbox(ErrorVo _errorVo,
                                                   ArrayList<InboxVo> _inboxList) {
                            log.debug(_errorVo.getErrorString());
                            log.debug(_errorVo.dump());

                            log.debug(
                                    "restore - purchasedItems: " +
                                            (_inboxList != null ? _inboxList
                                                    .size()
                                                    : 0), true);

                            if (_inboxList != null) {
                                List<SendReceipt> recipient = new ArrayList<SendReceipt>();
                                for (InboxVo item : _inboxList) {
                                    log.info(item.dump());
                                    log.info(item.getJsonString());

                                    // get purchase type
                                    Values.ReceiptType type = Values.ReceiptType.UNKOWN;
                                    // Type "02" maps to SUBSCRIPTION and "01" to ISSUE; any other
                                    // value stays UNKOWN.
                                    if (item.getType().equals("02")) {
                                        type = Values.ReceiptType.SUBSCRIPTION;
                                    } else if (item.getType().equals("01")) {
                                        type = Values.ReceiptType.ISSUE;
                                    }

                                    // The sku is rebuilt from the configured group id and the
                                    // inbox item id, the same "group.item" form used for
                                    // purchases.
                                    SendReceipt restoredPurchase = new SendReceipt(
                                            item.getJsonString(),
                                            type.getValue(), null, item.getItemPrice().floatValue(), CURRENCY_CODE, mConfig.getSamsungGroupId()
                                            + "." + item.getItemId());

                                    recipient.add(restoredPurchase);
                                }

                                // The whole page is forwarded as one batch.
                                mReceiptManager.executeRestoreTransactionsAsync(
                                        "samsung", recipient);

                                // Same rule as the price task: a full page of 15 chains the next
                                // range with the same callback, and a shorter page completes the
                                // restore.
                                if (_inboxList.size() == 15) {
                                    start += 15;
                                    end += 15;
                                    log.debug("Starting new restore(" + start
                                            + "," + end + ")", true);

                                    SamsungRestoreTransactionsAsyncTask restoreTask = new SamsungRestoreTransactionsAsyncTask(
                                            callback, start, end);

                                    restoreTask
                                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } else {
                                    callback.onRestoreTransactionComplete();
                                }

                            } else {
                                // A null inbox, which the helper may return with an error, still
                                // completes the restore, so the caller is never left waiting.
                                callback.onRestoreTransactionComplete();
                            }
                        }
                    });
            return null;
        }
    }
}
