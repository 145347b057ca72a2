package com.selsaria.viewerplus.core.purchase.receipts;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.core.data.ws.ActiveSubscription;
import com.selsaria.viewerplus.core.purchase.receipts.pojo.ExternalCatalog;
import com.selsaria.viewerplus.core.purchase.receipts.pojo.SendReceipt;

import org.apache.http.HttpResponse;

import java.util.List;

/**
 * Talks to the purchases server about store receipts. A receipt is stored under its sku before it
 * is sent and removed once the server has accepted it, so a receipt that could not be delivered is
 * sent again by tryToSendPendingSendReceipts. The network methods block; the execute...Async
 * methods run them on the AsyncTask thread pool.
 */
public abstract class BaseReceiptManager {

    private static final Logger log = LoggerFactory.getLogger(BaseReceiptManager.class);

    /** Preferences file of the receipts not yet accepted: sku to SendReceipt JSON. */
    private static final String SEND_RECEIPTS_PREFERENCES = "send_receipts";

    protected Context mContext;
    protected List<ActiveSubscription> mActiveSubs;
    protected ExternalCatalog mExternalCatalog;

    public BaseReceiptManager(Context context) {
        this.mContext = context;
    }

    /**
     * The receipts waiting to be sent, one key per sku.
     */
    public SharedPreferences getPreferences() {
        return mContext.getSharedPreferences(SEND_RECEIPTS_PREFERENCES, Context.MODE_PRIVATE);
    }

    public void storeSendReceiptData(String sku, SendReceipt receipt) {
        log.debug("storeSendReceiptData " + sku);
        getPreferences().edit().putString(sku, receipt.toJson()).commit();
    }

    public void removeSendReceiptData(String sku) {
        log.debug("removeSendReceiptData " + sku);
        getPreferences().edit().remove(sku).commit();
    }

    public boolean haveStoredSendReceiptData() {
        return !getPreferences().getAll().isEmpty();
    }

    public void executeSendReceiptsAsync(final String purchasedSku, final String store, final List<SendReceipt> receipts) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                sendReceipts(purchasedSku, store, receipts);
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void executeRestoreTransactionsAsync(final String store, final List<SendReceipt> receipts) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                restoreTransactions(store, receipts);
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Sends again every stored receipt, each under its own sku.
     */
    public abstract void tryToSendPendingSendReceipts(String store);

    /**
     * Sends the receipts of a new purchase of purchasedSku.
     */
    public abstract void sendReceipts(String purchasedSku, String store, List<SendReceipt> receipts);

    /**
     * Sends receipts of past purchases found by a store restore.
     */
    public abstract void restoreTransactions(String store, List<SendReceipt> receipts);

    public abstract void getAuthorizations(String store);

    /**
     * Asks the server for the user's active subscriptions and keeps them (or the cached copy).
     */
    public abstract void getActiveSubscriptions(String store);

    /**
     * @return the active subscriptions kept by the last getActiveSubscriptions(store), or null
     * before the first one
     */
    public List<ActiveSubscription> getActiveSubscriptions() {
        return mActiveSubs;
    }

    public abstract void getExternalCatalog(String store);

    /**
     * @param response null when the request could not be made
     * @param rawData  the body, or null
     */
    protected abstract void onSendReceiptServerResponse(String purchasedSku, HttpResponse response, String rawData);

    protected abstract void onRestoreTransactionServerResponse(HttpResponse response, String rawData);

    protected abstract void onGetAuthorizationServerResponse(HttpResponse response, String rawData);

    protected abstract void onGetActiveSubscriptionsServerResponse(HttpResponse response, String rawData);

    protected abstract void onGetExternalCatalogServerResponse(HttpResponse response, String rawData);
}
