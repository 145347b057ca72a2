/*
 * Connects the Amazon in-app purchasing SDK to the app's IPurchaseManager interface. startUp
 * registers this object as the SDK observer. The SDK then calls onSdkAvailable, which in sandbox
 * mode first shows a dialog, then requests the user id; GetUserIdAsyncTask stores that id, marks
 * startup done and notifies the startup listener. Each SDK response is handed to an AsyncTask on
 * the thread pool. Item data fills the shared mPricing map and persists it to pricing.json.
 * Purchase responses build receipts for the receipt manager and the tracker. Purchase-update
 * responses replay receipts for a restore, paging with an offset kept per user in
 * SharedPreferences. purchaseItem, restoreTransactions and populatePrices only log until startup
 * is done and purchasing is enabled in the configuration.
 */
package com.selsaria.viewerplus.core.purchase.store.amazon;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Environment;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.settings.user.VPSubscriptionActivity;
import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.data.catalog.interfaces.CatalogFetchCompleteListener;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalog;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogSectionItem;
import com.selsaria.viewerplus.core.data.receivers.PricingUpdatedReceiver;
import com.selsaria.viewerplus.core.data.service.enums.DownloadResult;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.IPurchaseableProduct;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ISubscription;
import com.selsaria.viewerplus.core.data.ws.Values;
import com.selsaria.viewerplus.core.purchase.IPurchasableItem;
import com.selsaria.viewerplus.core.purchase.IPurchaseManager;
import com.selsaria.viewerplus.core.purchase.callback.OnPurchaseManagerStartupFinished;
import com.selsaria.viewerplus.core.purchase.callback.OnRestoreTransactionComplete;
import com.selsaria.viewerplus.core.purchase.receipts.BaseReceiptManager;
import com.selsaria.viewerplus.core.purchase.receipts.pojo.AmazonReceipt;
import com.selsaria.viewerplus.core.purchase.receipts.pojo.SendReceipt;
import com.selsaria.viewerplus.core.tracker.VPTrackerEvent2;
import com.selsaria.viewerplus.core.tracker.VPTrackerInterface2;
import com.selsaria.viewerplus.graphic.dialog.VPWaitDialog;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Acts as the SDK observer: the overridden callbacks below are the only entry points for SDK
 * results, and each one passes its response to a dedicated AsyncTask.
 */
public class AmazonPurchaseManager extends BasePurchasingObserver implements IPurchaseManager {

	/**
	 * Stores the user id from a successful response on a worker thread, then on the UI thread
	 * marks startup done and reports success. On a failed response it returns false, so startup
	 * stays incomplete and this task does not call the listener.
	 */
	private class GetUserIdAsyncTask extends AsyncTask<GetUserIdResponse, Void, Boolean>
	{
		@Override
		protected Boolean doInBackground(GetUserIdResponse... params)
		{
			log.debug("GetUserIdAsynchTask ...");
			GetUserIdResponse response = params[0];
			if (response.getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL)
			{
				final String userId = response.getUserId();
				log.debug("onGetUserIdResponse: " + userId, true);
				// Purchase and update responses are compared against this id, and it also names
				// the SharedPreferences file that holds this user's update offset.
				AmazonPurchaseManager.this.setAmazonCurrentUserId(userId);
				return true;
			}
			else
			{
				log.debug("onGetUserIdResponse: Unable to get user ID.", true);
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			super.onPostExecute(result);
			
			if (result) {
				// This flag gates purchaseItem, restoreTransactions and populatePrices, so none of
				// them reach the SDK before a user id has been obtained.
				AmazonPurchaseManager.this.mStartUpDone = true;
				AmazonPurchaseManager.this.onStartUpFinishedListener.onStartupFinished(true);
			}
		}
	};
	
	/**
	 * Copies the prices from an item-data response into mPricing off the UI thread, then saves
	 * them and broadcasts a pricing update from the UI thread.
	 */
	private class ItemDataAsyncTask extends AsyncTask<ItemDataResponse, Void, Boolean>
		
	{
		@Override
		protected Boolean doInBackground(ItemDataResponse... params) {
			log.info("ItemDataAsyncTask - doInBackground");
			ItemDataResponse itemDataResponse = params[0];
			switch (itemDataResponse.getItemDataRequestStatus()) {
			// This case has no break: it logs each unavailable SKU and then falls into the
			// SUCCESSFUL branch, so the SKUs that are available still get priced.
			case SUCCESSFUL_WITH_UNAVAILABLE_SKUS:
				for (String s : itemDataResponse.getUnavailableSkus()) {
					log.warn("Unavailable SKU:" + s, Boolean.valueOf(true));
				}

			case SUCCESSFUL:
				Map<String, Item> items = itemDataResponse.getItemData();
				// Locked because several of these tasks can run at once on the pool. The map is
				// keyed by the SKU the item reports, which is the key getPrice and the purchase
				// tasks look up.
				synchronized (mPricing) {
					for (String key : items.keySet()) {
						Item i = (Item) items.get(key);
						mPricing.put(i.getSku(), i.getPrice());
						log.info(String.format(
								"Item (%s): %s\n Type: %s\n SKU: %s\n Price: %s\n Description: %s\n", new Object[] { key, i.getTitle(),
										i.getItemType(), i.getSku(), i.getPrice(), i.getDescription() }), true);
					}
				}
				return true;
			}
			
			// Any other status returns false, but onPostExecute ignores the result and still saves
			// and broadcasts whatever mPricing currently holds.
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			super.onPostExecute(result);
			log.warn("sending ItemDataSuccessEvent");
			log.warn("pricing" + String.valueOf(mPricing));
			// Writing the prices to the cache lets loadPricing, called from onSdkAvailable,
			// restore them in a later run before fresh item data arrives.
			savePricing();
			PricingUpdatedReceiver.sendBroadcast();
		}
	};
	
	/**
	 * Handles one purchase response. The fields are filled in doInBackground and read back in
	 * onPostExecute; price stays 0.0 when no cached price can be parsed, and receipt and itemType
	 * stay null unless the purchase succeeded.
	 */
	private class PurchaseAsyncTask extends AsyncTask<PurchaseResponse, Void, Boolean> {

		float price = 0.0f;
		Receipt receipt = null;
		Item.ItemType itemType;
		String transactionId = null;

		@Override
		protected Boolean doInBackground(PurchaseResponse... params) {

			boolean purchaseSuccess = false;

			PurchaseResponse response = params[0];
			String userId = AmazonPurchaseManager.this.getAmazonCurrentUserId();
			// If the response belongs to a different user than the stored one, that user is
			// adopted and a purchase-updates request is issued from that user's saved offset.
			if (response.getUserId().equals(userId) == false) {
				AmazonPurchaseManager.this
						.setAmazonCurrentUserId(response.getUserId());
				PurchasingManager
						.initiatePurchaseUpdatesRequest(getOffset());
			}

			switch (response.getPurchaseRequestStatus()) {
			case SUCCESSFUL:

				receipt = response.getReceipt();
				transactionId = response.getReceipt().getPurchaseToken();
				
				log.info("currency code: " + CURRENCY_CODE + " purchase: "
						+ receipt.getSku(), true);

				log.info("price: "
						+ mPricing.get(receipt.getSku()));

				// The cached price string is parsed with the default locale's currency format, so
				// in an en-US locale "$0.99" gives 0.99. A string formatted for another locale
				// throws ParseException, which is logged, and price stays 0.0.
				if (mPricing.get(receipt.getSku()) != null) {
					try {
						Number n = NumberFormat.getCurrencyInstance().parse(
								mPricing.get(receipt.getSku()));
						price = n.floatValue();
					} catch (ParseException e) {
						log.error("An error occurred while parsing price on PurchaseAsynchTask");
						e.printStackTrace();
					} catch (NullPointerException e) {
					}
				}

				// itemType chooses the receipt type built here and also which tracker call
				// onPostExecute makes.
				itemType = receipt.getItemType();

				switch (itemType) {
				case ENTITLED: // Issue

					// Issue receipts carry no subscription dates. Newlines are stripped from the
					// purchase token before it goes into the receipt JSON.
					AmazonReceipt r = new AmazonReceipt(
							receipt.getItemType().toString(), null, null,
							receipt.getSku(), receipt.getPurchaseToken().replace("\n", ""), getAmazonCurrentUserId());

					SendReceipt sendReceipt = new SendReceipt(r.toJson(),
							Values.ReceiptType.ISSUE.getValue(), null, price, CURRENCY_CODE, null);

					// The receipt is stored under its SKU before the send is attempted, and the
					// SKU and the "amazon" store name are passed along with it.
					mReceiptManager.storeSendReceiptData(r.getSku(), sendReceipt);
					List<SendReceipt> sendReceipts = new ArrayList<>();
					sendReceipts.add(sendReceipt);

					mReceiptManager.sendReceipts(
							r.getSku(), "amazon", sendReceipts);

					break;

				case SUBSCRIPTION: // Subscription

					// A subscription receipt carries its period start and end as epoch-millisecond
					// strings. A period with no end date passes null for the end.
					AmazonReceipt sr = new AmazonReceipt(receipt.getItemType()
							.toString(), receipt.getSubscriptionPeriod()
							.getStartDate().getTime() + "",
							receipt.getSubscriptionPeriod().getEndDate() != null ? receipt
									.getSubscriptionPeriod().getEndDate()
									.getTime() + "" : null, receipt.getSku(),
							receipt.getPurchaseToken().replace("\n", ""), getAmazonCurrentUserId());

					SendReceipt ssendReceipt = new SendReceipt(sr.toJson(),
							Values.ReceiptType.SUBSCRIPTION.getValue(), null, price, CURRENCY_CODE, null);

					mReceiptManager.storeSendReceiptData(sr.getSku(), ssendReceipt);
					List<SendReceipt> ssendReceipts = new ArrayList<>();
					ssendReceipts.add(ssendReceipt);

					log.info("subscription " + receipt.getSku()
							+ " purchased", true);

					mReceiptManager.sendReceipts(
							sr.getSku(), "amazon", ssendReceipts);
					break;

				default:
					break;
				}

				purchaseSuccess = true;
				break;
			case FAILED:

				purchaseSuccess = false;
				break;
			case INVALID_SKU:

				purchaseSuccess = false;
				break;
			// Already owning the item counts as success. A full restore runs from offset zero;
			// when it completes, a wait dialog is shown while the catalog is refetched. The dialog
			// is then dismissed, and the purchasing activity is finished if it is a
			// VPSubscriptionActivity.
			case ALREADY_ENTITLED:
				
				// This is called from the background thread; restoreTransactions only stores the
				// callback and issues the request. The callback fires from
				// PurchaseUpdatesAsyncTask.onPostExecute after the last page has been handled.
				restoreTransactions(new OnRestoreTransactionComplete() {
					
					@Override
					public void onRestoreTransactionComplete() {
						// The dialog is built on the callback's thread but shown and dismissed
						// only through runOnUiThread.
						final VPWaitDialog dialog = new VPWaitDialog(mPurchaseActivity);
						
						AmazonPurchaseManager.this.mPurchaseActivity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								dialog.show();
							}
						});
						VPApplication.getInstance().getCatalogManager().fetchCatalog(new CatalogFetchCompleteListener() {

							@Override
							public void onFetchComplete(ICatalog catalog, DownloadResult result) {
								log.debug("onFetchComplete");
								AmazonPurchaseManager.this.mPurchaseActivity.runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										dialog.dismiss();
										if (AmazonPurchaseManager.this.mPurchaseActivity instanceof VPSubscriptionActivity) {
											AmazonPurchaseManager.this.mPurchaseActivity.finish();
										}
									}
								});
							}
						});
					}
				});

				purchaseSuccess = true;
				break;

			default:
				purchaseSuccess = false;
				break;
			}

			return purchaseSuccess;
		}

		@Override
		protected void onPostExecute(Boolean success) {

			super.onPostExecute(success);

			// Responses that arrive with no purchase started through purchaseItem are not tracked.
			if (mCurrentPurchase == null)
				return;

			VPTrackerInterface2 tracker = VPApplication
					.getInstance().getVPTracker2();

			// No receipt is available when the purchase did not succeed
			ICatalogItem issue = receipt != null ? VPApplication.getInstance()
					.getCatalogManager().getCatalog()
					.getIssue(mConfig.getAppId(), receipt.getSku()) : null;

			VPTrackerEvent2.VPTrackerEventResult trackerEventResult;
			if (success) {
				trackerEventResult = VPTrackerEvent2.VPTrackerEventResult.SUCCESS;
			} else {
				trackerEventResult = VPTrackerEvent2.VPTrackerEventResult.CANCEL;
			}

			// CONSUMABLE and ENTITLED purchases are tracked as issue purchases, with the catalog
			// item looked up by the receipt SKU. Any other value, including a null type when no
			// receipt was read, goes to the subscription tracker.
			if (itemType == Item.ItemType.CONSUMABLE
					|| itemType == Item.ItemType.ENTITLED) {
				tracker.trackPurchaseIssue(VPAppSection.SUBSCRIPTIONS,
						transactionId, mCurrentPurchase.getSku(), issue, price,
						CURRENCY_CODE, VPTrackerEvent2.VPTrackerStore.AMAZON,
						trackerEventResult);
			} else {
				tracker.trackPurchaseSubscription(VPAppSection.SUBSCRIPTIONS,
						transactionId, mCurrentPurchase.getSku(), price,
						CURRENCY_CODE, VPTrackerEvent2.VPTrackerStore.AMAZON,
						trackerEventResult);
			}

			// Cleared so that a later response without a new purchaseItem call is not tracked
			// against this item.
			mCurrentPurchase = null;
		}
	};

	/**
	 * Handles one page of purchase updates. Each successful page saves its offset and, when more
	 * pages remain, requests the next one, so a restore runs as a chain of these tasks, one per
	 * page.
	 */
	private class PurchaseUpdatesAsyncTask extends AsyncTask<PurchaseUpdatesResponse, Void, Boolean> {

		/**
		 * Starts true, so a page that fails or belongs to another user never triggers the
		 * restore-complete callback.
		 */
		boolean isMore = true;

		@Override
		protected Boolean doInBackground(PurchaseUpdatesResponse... params)  {
			
			// On every updates response, pending receipts for the store are retried before this
			// page is handled.
			AmazonPurchaseManager.this.mReceiptManager.tryToSendPendingSendReceipts("amazon");

			PurchaseUpdatesResponse response = params[0];

			boolean success = false;

			String userId = AmazonPurchaseManager.this.getAmazonCurrentUserId();
			// Responses for any user other than the current one are skipped and reported as
			// unsuccessful, and their offset is not saved.
			if (response.getUserId().equals(userId) == false) {
				success = false;
			} else {
				for (String sku : response.getRevokedSkus()) {
					log.info("Revoked Sku:" + sku, true);
				}

				switch (response.getPurchaseUpdatesRequestStatus()) {
				case SUCCESSFUL:

					for (Receipt receipt : response.getReceipts()) {
						log.info("currency code: " + CURRENCY_CODE
								+ " purchase: " + receipt.getSku(), true);

						log.info("price: "
								+ mPricing.get(receipt.getSku()));

						float price = 0.0f;

						Number n = null;

						if (mPricing.get(receipt.getSku()) != null) {
							try {
								n = NumberFormat.getCurrencyInstance().parse(
										mPricing.get(receipt.getSku()));
							} catch (ParseException e) {
								log.error("An error occurred while parsing price on PurchaseUpdatesAsynchTask");
								e.printStackTrace();
							}
						}

						if (n != null)
							price = n.floatValue();

						switch (receipt.getItemType()) {
						case ENTITLED: // Issue

							AmazonReceipt r = new AmazonReceipt(
									receipt.getItemType().toString(), null, null,
									receipt.getSku(), receipt.getPurchaseToken().replace("\n", ""), getAmazonCurrentUserId());

							SendReceipt sendReceipt = new SendReceipt(r.toJson(),
									Values.ReceiptType.ISSUE.getValue(), null, price, CURRENCY_CODE, null);

							List<SendReceipt> sendReceipts = new ArrayList<>();
							sendReceipts.add(sendReceipt);

							// Restored issue receipts go to restoreTransactions, while
							// subscription receipts below go to executeRestoreTransactionsAsync.
							mReceiptManager.restoreTransactions("amazon", sendReceipts);
							
							break;

						case SUBSCRIPTION: // Subscription

							AmazonReceipt sr = new AmazonReceipt(receipt
									.getItemType().toString(), receipt
									.getSubscriptionPeriod().getStartDate()
									.getTime() + "", receipt
									.getSubscriptionPeriod().getEndDate() != null ? receipt
									.getSubscriptionPeriod().getEndDate()
									.getTime() + "" : null, receipt.getSku(),
									receipt.getPurchaseToken().replace("\n", ""), getAmazonCurrentUserId());

							SendReceipt ssendReceipt = new SendReceipt(sr.toJson(),
									Values.ReceiptType.SUBSCRIPTION.getValue(), null, price, CURRENCY_CODE, null);

							List<SendReceipt> ssendReceipts = new ArrayList<>();
							ssendReceipts.add(ssendReceipt);

							mReceiptManager.executeRestoreTransactionsAsync("amazon", ssendReceipts);
							
							break;

						default:
							break;
						}
					}

					// Saving the offset lets getOffset resume from this point for this user when a
					// later purchase comes from a different account.
					Offset newOffset = response.getOffset();
					saveOffset(newOffset);

					isMore = response.isMore();
					if (isMore) {
						log.verb("Initiating Another Purchase Updates with offset: "
								+ newOffset.toString());
						PurchasingManager
								.initiatePurchaseUpdatesRequest(newOffset);
					}
					success = true;
					break;
				case FAILED:
					break;
				default:
					break;

				}
			}

			return success;
		}

		@Override
		protected void onPostExecute(Boolean success) {

			super.onPostExecute(success);

			// The callback fires only after the final successful page and is then cleared, so it
			// runs at most once per restoreTransactions call.
			if (success && isMore == false) {
				if (onRestoreTransactionCompleteCallback != null)
					onRestoreTransactionCompleteCallback.onRestoreTransactionComplete();
				onRestoreTransactionCompleteCallback = null;
			}
		}
	};

	private static final Logger log = LoggerFactory
			.getLogger(AmazonPurchaseManager.class);

	/**
	 * Jackson bean written into the SDK tester JSON file. Its getters set the property names; the
	 * map key it is stored under is the SKU.
	 */
	private class AmazonSandboxItem {

		public AmazonSandboxItem() {
			super();
		}

		public AmazonSandboxItem(String itemType, String price, String title,
				String description, String smallIconUrl, String subscriptionParent) {
			this.itemType = itemType;
			this.price = price;
			this.title = title;
			this.description = description;
			this.smallIconUrl = smallIconUrl;
			this.subscriptionParent = subscriptionParent;
		}

		String itemType;
		String price;
		String title;
		String description;
		String smallIconUrl;
		String subscriptionParent;

		public String getItemType() {
			return itemType;
		}

		public void setItemType(String itemType) {
			this.itemType = itemType;
		}

		public String getPrice() {
			return price;
		}

		public void setPrice(String price) {
			this.price = price;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getDescription() {
			return description;
		}

		public void setDescription(String description) {
			this.description = description;
		}

		public String getSmallIconUrl() {
			return smallIconUrl;
		}

		public void setSmallIconUrl(String smallIconUrl) {
			this.smallIconUrl = smallIconUrl;
		}

		public String getSubscriptionParent() {
			return subscriptionParent;
		}

		public void setSubscriptionParent(String subscriptionParent) {
			this.subscriptionParent = subscriptionParent;
		}
	}

	/**
	 * Built once at class load from the external storage directory. writeAmazonSDKTesterJson
	 * overwrites this file each time OK is pressed.
	 */
	public static final String AMAZON_SDK_TESTER_FILE_PATH = Environment.getExternalStorageDirectory() + "/amazon.sdktester.json";
	/**
	 * Read once from the default locale at class load and sent with every receipt and tracker
	 * event, whatever currency the price string was formatted in.
	 */
	private static final String CURRENCY_CODE = Currency.getInstance(
			Locale.getDefault()).getCurrencyCode();

	private Context mContext;
	private Context viewOrActivityContext;
	private boolean mStartUpDone = false;
	private boolean sdkAvailable = false;
	private boolean sandboxMode = false;
	private Activity mPurchaseActivity;
	private OnPurchaseManagerStartupFinished onStartUpFinishedListener;
	private OnRestoreTransactionComplete onRestoreTransactionCompleteCallback;
	private IPurchasableItem mCurrentPurchase;

	private BaseReceiptManager mReceiptManager;

	protected VPConfiguration mConfig;

	/**
	 * Maps each SKU to its store-formatted price string. ItemDataAsyncTask fills it, and
	 * loadPricing replaces it with a new map read from disk.
	 */
	private Map<String, String> mPricing;

	private Map<String, AmazonSandboxItem> sandboxItems;

	/**
	 * The key under which the update offset is stored in each user's own preferences file.
	 */
	public static String OFFSET = "offset";

	/**
	 * Only captures dependencies; nothing talks to the SDK until startUp registers the observer.
	 */
	public AmazonPurchaseManager(Context applicationContext) {

		super(applicationContext);

		this.mContext = applicationContext;

		mPricing = new HashMap<String, String>();

		mReceiptManager = VPApplication.getInstance().getReceiptManager();
		mConfig = VPApplication.getInstance().getVPConfiguration();
	}

	@Override
	public void startUp(Context viewOrActivityContext,
			OnPurchaseManagerStartupFinished startUpListener) {

		// Registering starts the SDK flow that leads to onSdkAvailable. The context and listener
		// stored next are used by that callback and by GetUserIdAsyncTask.
		PurchasingManager.registerObserver(this);

		this.viewOrActivityContext = viewOrActivityContext;
		this.onStartUpFinishedListener = startUpListener;
	}

	@Override
	public void purchaseItem(Activity activity, IPurchasableItem item,
			int requestCode) {

		if (mStartUpDone == true && mConfig.isPurchasingEnabled()) {

			log.debug("purchaseItem " + item.getSku(), true);
			mCurrentPurchase = item;
			mPurchaseActivity = activity;
	
			// Prefers an Amazon issue alias for this content SKU. For example, if content SKU "X"
			// has an Amazon alias with product SKU "Y", the request is made for "Y"; with no
			// matching alias, "X" is requested.
			String mainSku = item.getSku();
			String amazonSku = null;
			Map<String, List<IPurchaseableProduct>> skuAliases = VPApplication
					.getInstance().getCatalogManager().getCatalog()
					.getSkuAliases(
							VPApplication.getInstance().getCatalogManager()
									.getCurrentAppId());
			if (skuAliases.containsKey(item.getSku()))
				for (IPurchaseableProduct p : skuAliases.get(item.getSku())) {
					if (p.getStore().equals(VPConfiguration.Store.AMAZON.getWSStoreString())
							&& p.getType().equals("issue")
							&& p.getContentSku().equals(item.getSku())) {
						amazonSku = p.getProductSku();
						break;
					}
				}

			PurchasingManager.initiatePurchaseRequest(amazonSku != null ? amazonSku : mainSku);
		} else {
			log.warn("manager not initialized or purchases disabled!", Boolean.valueOf(true));
		}
	}

	@Override
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Not used
	}

	@Override
	public void restoreTransactions(OnRestoreTransactionComplete callback) {

		if (mStartUpDone == true && mConfig.isPurchasingEnabled()) {
			this.onRestoreTransactionCompleteCallback = callback;
			// A restore always starts from offset zero and overwrites the saved offset, so every
			// receipt for the user is replayed.
			PurchasingManager.initiatePurchaseUpdatesRequest(resetAndGetOffset());
		} else {
			log.warn("manager not initialized or purchases disabled!", Boolean.valueOf(true));
		}
	}

	@Override
	public void populatePrices(List<? extends IPurchasableItem> items) {

		log.info("populate prices, mStartUpDone:" + mStartUpDone);
		if (mStartUpDone == true && mConfig.isPurchasingEnabled()) {
			Set<String> skus = new HashSet<>();
			// SKUs are sent in batches. The counter increments before the check, so the first
			// batch holds 89 SKUs and later ones 90. For example, 200 items give requests of 89,
			// 90 and 21.
			int i = 0;
			for (IPurchasableItem item : items) {
				i++;
				if (i % 90 == 0) {
					if (skus.size() > 0) {
						PurchasingManager.initiateItemDataRequest(skus);
					}
					skus = new HashSet<>();
				}
				skus.add(item.getSku());
			}
			if (skus.size() > 0)
				PurchasingManager.initiateItemDataRequest(skus);
		} else {
			log.warn("manager not initialized or purchases disabled!", Boolean.valueOf(true));
		}
	}

	@Override
	public String getPrice(IPurchasableItem item) {

		// Returns null when no price has been loaded or received for the SKU.
		return (item != null) ? mPricing.get(item.getSku()) : null;
	}
	
	@Override
	public float getPriceFloat(IPurchasableItem item) {
		// not implemented
		return 0.0f;
	}

	@Override
	public Map<String, String> getAllPrices() {

		// Returns the live map, which background tasks may fill or loadPricing may replace while
		// callers hold it.
		return mPricing;
	}

	@Override
	public VPConfiguration.Store getStore() {

		return VPConfiguration.Store.AMAZON;
	}
	
	@Override
	public String getStorePrettyString() {

		return "Amazon App Store";
	}
	
	@Override
	public void onDestroy() {
		
	}
	
	
	
	/* ****************
	 ***** Amazon *****
	 ****************** */

	@Override
	public void onSdkAvailable(final boolean isSandboxMode) {
		super.onSdkAvailable(isSandboxMode);
		
		log.debug("Amazon IAP available - isSandboxMode:" + isSandboxMode, true);

		// Both flags are read by writeAmazonSDKTesterJson, which is called next.
		sdkAvailable = true;
		sandboxMode  = isSandboxMode;
		
		// In sandbox mode, prepare the Amazon SDK Tester data before requesting the user id
		AmazonPurchaseManager.this.writeAmazonSDKTesterJson(AmazonPurchaseManager.this.viewOrActivityContext, new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				// The user-id request waits until the sandbox dialog is dismissed with either
				// button. Outside sandbox it runs at once, because onDismiss is invoked directly
				// with a null dialog.
				PurchasingManager.initiateGetUserIdRequest();
			}
		}, new OnSandboxNotWorkingListener() {
			
			@Override
			public void handle() {
				AmazonPurchaseManager.this.onStartUpFinishedListener.onStartupFinished(false);
				log.error("Amazon sandbox not working!", Boolean.valueOf(true));
			}
		});

		
		// Runs right after the dialog is shown, not after it closes. If the cache file cannot be
		// read, the error is printed and mPricing keeps its current map.
		loadPricing();

	}

	@Override
	public void onGetUserIdResponse(GetUserIdResponse userIdResponse)
	{
		super.onGetUserIdResponse(userIdResponse);
		// Every SDK callback uses the thread-pool executor, so its task can run concurrently with
		// the others rather than waiting behind them in a serial queue.
		new GetUserIdAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new GetUserIdResponse[] {userIdResponse});
	}

	@Override
	public void onItemDataResponse(ItemDataResponse itemDataResponse) {
		
		super.onItemDataResponse(itemDataResponse);
		log.info("onItemDataResponse received", true);

		new ItemDataAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ItemDataResponse[] {itemDataResponse});
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse purchaseResponse)
	{	
		super.onPurchaseResponse(purchaseResponse);
	
		// A null purchase response starts no task, so nothing is tracked for it.
		if (purchaseResponse != null)	
			new PurchaseAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new PurchaseResponse[] {purchaseResponse});
	}

	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {

		super.onPurchaseUpdatesResponse(purchaseUpdatesResponse);

		new PurchaseUpdatesAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new PurchaseUpdatesResponse[] {purchaseUpdatesResponse});
	}

	/**
	 * Reports whether a package with this name is installed; a NameNotFoundException means it is
	 * not.
	 */
	private boolean isAppInstalled(String uri) {
		PackageManager pm = mContext.getPackageManager();
		boolean app_installed = false;
		try {
			pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
			app_installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			app_installed = false;
		}
		return app_installed;
	}
	
	public interface OnSandboxNotWorkingListener {
		void handle();
	}

	/**
	 * Has three paths. In sandbox with the tester app installed, a dialog whose OK button writes
	 * the tester file, and either button leads to listener. In sandbox without the tester, a
	 * dialog whose OK button calls sndbxListener. Outside sandbox, it calls listener directly.
	 */
	public void writeAmazonSDKTesterJson(Context context, final DialogInterface.OnDismissListener listener, final OnSandboxNotWorkingListener sndbxListener) {


		log.debug("writing amazon.sdktester.json sdkAvailable:" + sdkAvailable + " sandboxMode:" + sandboxMode);

		if (sandboxMode) {
			if (isAppInstalled("com.amazon.mas.test")) {
				AlertDialog.Builder adBuilder = new AlertDialog.Builder(context);
				adBuilder.setMessage(R.string.amazon_sandbox_sdktester_override_message);
				adBuilder.setTitle("Amazon Sandbox Environment");
				adBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						// Rebuilt on each OK press from the current app's catalog issues and
						// subscriptions.
						sandboxItems = new HashMap<String, AmazonSandboxItem>();

						List<ICatalogSectionItem> items = VPApplication
								.getInstance()
								.getCatalogManager()
								.getCatalog()
								.getAllIssues(
										VPApplication.getInstance()
												.getCatalogManager()
												.getCurrentAppId());
						log.debug("items:" + items.size());

						for (ICatalogItem item : items) {
							
							// Every issue gets the same test price, 1.20 formatted in the default
							// locale's currency.
							String price = NumberFormat.getCurrencyInstance().format(1.20);
							
							AmazonSandboxItem sandboxItem = new AmazonSandboxItem("ENTITLED", price, item.getMagazineName(), item.getLabel(), "http://some.image.it/image.png", null);
							
							log.info("amazon test item: " + item.getIssueCode());
							sandboxItems.put(item.getSku(), sandboxItem);
						}

						List<ISubscription> subs = VPApplication.getInstance()
								.getCatalogManager().getCatalog()
								.getSubscriptions(
										VPApplication.getInstance()
												.getCatalogManager()
												.getCurrentAppId());

						for (ISubscription s : subs) {
							AmazonSandboxItem sandboxSub = new AmazonSandboxItem(
									"SUBSCRIPTION",
									"7,99 €",
									"Abbonamento a " + s.getMagazine(),
									s.getDuration() + " "
											+ s.getDurationUnit(),
									"http://some.image.it/image.png", "subscriptionparent");

							sandboxItems.put(s.getSku(), sandboxSub);
						}

						// NON_NULL leaves out fields such as the null subscriptionParent of issue
						// entries.
						ObjectMapper mapper = new ObjectMapper();
						mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

						try {
							File out = new File(AMAZON_SDK_TESTER_FILE_PATH);

							mapper.writeValue(out, sandboxItems);
						} catch (JsonGenerationException e) {

							e.printStackTrace();
						} catch (JsonMappingException e) {

							e.printStackTrace();
						} catch (IOException e) {

							e.printStackTrace();
						} finally {
							// The dismiss is in finally so the dismiss listener, and with it the
							// user-id request, still runs if writing the file fails.
							dialog.dismiss();
						}
					}
				});
				adBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(final DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

				AlertDialog d = adBuilder.create();
				// The dismiss listener is attached to the dialog itself, so OK, Cancel or any
				// other dismissal all lead to it.
				d.setOnDismissListener(listener);
				d.show();
			} else {
				// When the tester app is missing, listener is never called and no user id is
				// requested; the OK button reports startup failure through sndbxListener.
				AlertDialog.Builder adBuilder = new AlertDialog.Builder(context);
				adBuilder.setMessage(R.string.amazon_sandbox_sdktester_sdk_not_available);
				adBuilder.setTitle("Amazon Sandbox Environment");
				adBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(final DialogInterface dialog, int which) {
						dialog.dismiss();
						sndbxListener.handle();
					}
				});

				AlertDialog d = adBuilder.create();
				d.show();
			}
		} else {
			listener.onDismiss(null);
		}
	}

	private void savePricing() {

		// Uses the same cache path that loadPricing reads from.
		String pricing = VPApplication.getInstance().getFileManager().getCacheDir() + File.separator + "pricing.json";

		ObjectMapper mapper = new ObjectMapper();
		try {
			mapper.writeValue(new File(pricing), mPricing);
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void loadPricing() {

		String entitledPricing = VPApplication.getInstance().getFileManager().getCacheDir() + File.separator + "pricing.json";

		ObjectMapper mapper = new ObjectMapper();
		try {
			// Replaces mPricing with a new map object, so references taken earlier through
			// getAllPrices no longer see updates.
			mPricing = mapper.readValue(new File(entitledPricing),
					new TypeReference<Map<String, String>>() {});
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private String amazonCurrentUserId;

	public void setAmazonCurrentUserId(String userId) {
		amazonCurrentUserId = userId;
	}

	public String getAmazonCurrentUserId() {
		return amazonCurrentUserId;
	}

	private Offset resetAndGetOffset() {
		// The preferences file is named by the current user id, and the offset is reset to "0"
		// there before the request is made.
		SharedPreferences prefs = VPApplication.getInstance().getSharedPreferences(getAmazonCurrentUserId(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		String offsetString = "0";
		editor.putString(OFFSET, offsetString);
		editor.commit();
		Offset offset = Offset.fromString(offsetString);
		return offset;
	}

	private void saveOffset(Offset offset) {
		// We store user specific purchase offsets in their own namespace
		SharedPreferences prefs = VPApplication.getInstance().getSharedPreferences(amazonCurrentUserId, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(OFFSET, offset.toString());
		editor.commit();
	}

	private Offset getOffset() {
		
		SharedPreferences prefs = VPApplication.getInstance().getSharedPreferences(amazonCurrentUserId, Context.MODE_PRIVATE);
		// Falls back to "0" when this user has no saved offset, which makes the request start from
		// the beginning.
		String offsetString = prefs.getString(OFFSET, "0"); 
		Offset offset = Offset.fromString(offsetString);
		return offset;
	}

	@Override
	public boolean isStartUpComplete() {
		return mStartUpDone;
	}
}
