/*
 * Talks to a purchases server to post store receipts, restore past purchases, and fetch
 * authorizations, active subscriptions and an external catalog. Each request method builds its
 * query from the configuration's platform and app id, the store and, for a logged-in user, the
 * user id and a session-token header, then runs a blocking Apache HttpClient call on the caller's
 * thread. The raw body goes to a matching on...ServerResponse callback, which parses it with
 * Jackson. The parsed result is saved into the catalog's purchase authorizations, broadcast per
 * SKU, or stored in the inherited mActiveSubs and mExternalCatalog fields. Receipts not yet
 * accepted live in SharedPreferences, keyed by SKU, until the server confirms them.
 */
package com.selsaria.viewerplus.core.purchase.receipts;

import android.content.Context;
import android.content.SharedPreferences;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.data.receivers.ItemPurchasedReceiver;
import com.selsaria.viewerplus.core.data.receivers.SinglePurchaseFailedReceiver;
import com.selsaria.viewerplus.core.data.ws.ActiveSubscription;
import com.selsaria.viewerplus.core.data.ws.Routes;
import com.selsaria.viewerplus.core.purchase.receipts.pojo.ExternalCatalog;
import com.selsaria.viewerplus.core.purchase.receipts.pojo.ReceiptResponse;
import com.selsaria.viewerplus.core.purchase.receipts.pojo.SendReceipt;
import com.selsaria.viewerplus.core.user.AbstractVPUserManager;
import com.selsaria.viewerplus.core.utils.VPUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Concrete receipt manager whose request methods pair with the response callbacks below;
 * BaseReceiptManager supplies the preferences, context and result fields.
 */
public class VPReceiptManager extends BaseReceiptManager {

	private static final Logger log = LoggerFactory.getLogger(VPReceiptManager.class);

	/**
	 * Supplies the catalog platform, app id and purchases base URL used by every request; taken
	 * once from the application singleton at construction.
	 */
	private VPConfiguration mConfiguration;

	/**
	 * VPApplication.getInstance() must already hold a configuration when this runs, since the
	 * field is never refreshed later.
	 */
	public VPReceiptManager(Context context) {
		super(context);
		mConfiguration = VPApplication.getInstance().getVPConfiguration();
	}

	/**
	 * Treats every key in the receipt preferences as a SKU whose value is a JSON SendReceipt, and
	 * resends each one on its own as a one-element list.
	 */
	@Override
	public void tryToSendPendingSendReceipts(String store) {

		SharedPreferences pref = getPreferences();

		for (String sku : pref.getAll().keySet()) {

			// The null default only applies to a missing key, which cannot happen here because the
			// key comes from the same map.
			SendReceipt receipt = SendReceipt.fromJson(pref.getString(sku, null));

			List<SendReceipt> receipts = new ArrayList<SendReceipt>();
			receipts.add(receipt);

			// Sending per SKU lets a success for one SKU remove only that SKU's stored receipt in
			// onSendReceiptServerResponse.
			executeSendReceiptsAsync(sku, store, receipts);
		}
	}

	/**
	 * Posts the receipts as a JSON array with restore=false, then always passes the outcome to
	 * onSendReceiptServerResponse, even when no response arrived.
	 */
	@Override
	public void sendReceipts(String purchasedSku, String store, List<SendReceipt> receipts) {
		log.debug("sendReceipts");

		// The map from getDefaultParams is written to directly, so it must be mutable; later puts
		// for the same key overwrite earlier values.
		Map<String, String> params = Routes.getDefaultParams(mConfiguration.getCatalogPlatform());
		params.put("store", store);
		params.put("app_name", mConfiguration.getAppId());
		params.put("restore", "false"); // false for regular, true for restore
		// add user_id if needed
		AbstractVPUserManager userManager = VPApplication.getInstance().getUserManager();
		// The user id is sent only when a user is logged in and has a non-null, non-empty id;
		// otherwise the request goes out anonymous apart from the session header below.
		if (userManager.isUserLoggedIn() &&
				userManager.getUser().getId() != null &&
				!userManager.getUser().getId().equals("")) {
			params.put(userManager.getParamUserIdKey(), userManager.getUser().getId());
		}
		// The purchases base URL is joined directly to the route built from the params.
		String url = mConfiguration.getPurchasesURL() + Routes.getSendReceiptsRoute(params);

		HttpResponse response = null;

		try {
			ObjectMapper objectMapper = new ObjectMapper();
			// The whole list becomes one JSON array in the body, e.g. two receipts become a
			// two-element array.
			String jsonData = objectMapper.writeValueAsString(receipts);

			log.info("POST " + url + "\n" + jsonData, true);

			HttpClient httpClient = new DefaultHttpClient();

			HttpParams httpParameters = httpClient.getParams();
			// 20000 ms to open the connection and 60000 ms without data before a read fails with
			// an IOException.
			HttpConnectionParams.setConnectionTimeout(httpParameters, 20000);
			HttpConnectionParams.setSoTimeout(httpParameters, 60000);

			HttpPost httpGet = new HttpPost(url);
			if (userManager.isUserLoggedIn()) {
				httpGet.setHeader(userManager.getParamSessionTokenKey(), userManager.getUserSessionToken());
			}
			httpGet.setEntity(new StringEntity(jsonData, "UTF-8"));

			// Subclasses can add headers or change the request here; it runs after the session
			// header and body are set, so it can override them.
			onInjectSendReceiptsHttpRequest(httpGet);

			response = httpClient.execute(httpGet);

		} catch (IOException e) {
			// Any network or serialization failure leaves response null, which the callback below
			// turns into a failed-purchase broadcast.
			e.printStackTrace();
		}

		try {
			// When response is null, rawData is null too, so the callback sees no data and reports
			// failure for purchasedSku.
			onSendReceiptServerResponse(purchasedSku, response, response != null ? VPUtilities.inputStreamToString(response.getEntity().getContent()) : null);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Empty hook; overriding it is the way to change the send-receipts request.
	 */
	protected void onInjectSendReceiptsHttpRequest(HttpPost post) {

	}

    /**
     * Same request as sendReceipts but with restore=true; the result goes to
     * onRestoreTransactionServerResponse, which never broadcasts a failure and never touches
     * stored pending receipts.
     */
    @Override
    public void restoreTransactions(String store, List<SendReceipt> receipts) {

        log.debug("restoreTransactions");

        Map<String, String> params = Routes.getDefaultParams(mConfiguration.getCatalogPlatform());
        params.put("store", store);
        params.put("app_name", mConfiguration.getAppId());
        params.put("restore", "true"); // false for regular, true for restore
        // user id
        AbstractVPUserManager userManager = VPApplication.getInstance().getUserManager();
        if (userManager.isUserLoggedIn() &&
                userManager.getUser().getId() != null &&
                !userManager.getUser().getId().equals("")) {
            params.put(userManager.getParamUserIdKey(), userManager.getUser().getId());
        }

        String url = mConfiguration.getPurchasesURL() + Routes.getSendReceiptsRoute(params);

        HttpResponse response = null;

        try {
            ObjectMapper objectMapper = new ObjectMapper();
            String jsonData = objectMapper.writeValueAsString(receipts);

            log.info("POST " + url + "\n" + jsonData, true);

            HttpClient httpClient = new DefaultHttpClient();

            HttpParams httpParameters = httpClient.getParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters, 20000);
            HttpConnectionParams.setSoTimeout(httpParameters, 60000);

            HttpPost httpGet = new HttpPost(url);
            if (userManager.isUserLoggedIn()) {
                httpGet.setHeader(userManager.getParamSessionTokenKey(), userManager.getUserSessionToken());
            }
            httpGet.setEntity(new StringEntity(jsonData, "UTF-8"));

            response = httpClient.execute(httpGet);

        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            onRestoreTransactionServerResponse(response, response != null ? VPUtilities.inputStreamToString(response.getEntity().getContent()) : null);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

	protected void onInjectRestoreTransactionsHttpRequest(HttpPost post) {

	}

	/**
	 * Asks the server for the current authorization of every authorization id known to the
	 * catalog, then hands the body to onGetAuthorizationServerResponse.
	 */
	@Override
	public void getAuthorizations(String store) {

		Map<String, String> params = Routes.getDefaultParams(mConfiguration.getCatalogPlatform());
		params.put("store", store);		
		params.put("app_name", mConfiguration.getAppId());
		
		// user id
		AbstractVPUserManager userManager = VPApplication.getInstance().getUserManager(); 
		if (userManager.isUserLoggedIn() && 
				userManager.getUser().getId() != null && 
				!userManager.getUser().getId().equals("")) {
            log.info("UserId: %s", userManager.getUser().getId());
			params.put(userManager.getParamUserIdKey(), userManager.getUser().getId());
		}
		
		// These ids become the receipts parameter, so the query covers the catalog's whole set,
		// not just recent purchases.
		List<String> receipts = VPApplication.getInstance().getCatalogManager().getCatalog().getAllAuthorizationsIds();
		StringBuilder builder = new StringBuilder();
		String[] receiptsArr = receipts.toArray(new String[receipts.size()]);
		// Joins the ids with commas and no trailing separator, e.g. ["a","b","c"] gives "a,b,c";
		// an empty list gives an empty string.
		for (int i = 0; i < receiptsArr.length; i++) {
			builder.append(receiptsArr[i]);
			if (i < receiptsArr.length - 1) builder.append(",");   
		}

		params.put("receipts", builder.toString());
		String url = mConfiguration.getPurchasesURL() + Routes.getGetAuthorizationsRoute(params);

		log.info("GET: " + url, true);
		
		HttpClient httpClient = null;
		HttpResponse response = null;		

		try
		{
			httpClient = new DefaultHttpClient();

			HttpParams httpParameters = httpClient.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, 20000);
			HttpConnectionParams.setSoTimeout(httpParameters, 60000);

			HttpGet httpGet = new HttpGet(url);
			// set session token if user is logged
			if (userManager.isUserLoggedIn()) {
                log.info("getAuthorizations, user is logged, set header session_token");
				httpGet.setHeader(userManager.getParamSessionTokenKey(), userManager.getUserSessionToken());
			}
			
			onInjectGetAuthorizationHttpRequest(httpGet);
			
			response = httpClient.execute(httpGet);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		try
		{
			// Called whether or not the request succeeded; with no response the callback parses
			// nothing and saves an empty map.
			onGetAuthorizationServerResponse(response, response != null ? VPUtilities.inputStreamToString(response.getEntity().getContent()) : null);
		}
		catch (IllegalStateException e)
		{
			e.printStackTrace();	
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * Empty hook that lets subclasses change the authorization GET just before it runs.
	 */
	protected void onInjectGetAuthorizationHttpRequest(HttpGet get) {

	}

	/**
	 * Fetches the active subscriptions for the catalog's authorization ids and keeps the last good
	 * body in a cache file, so an offline call still fills mActiveSubs from the previous result.
	 */
	@Override
	public void getActiveSubscriptions(String store) {
		log.debug("getActiveSubscriptions");

		Map<String, String> params = Routes.getDefaultParams(mConfiguration.getCatalogPlatform());
		params.put("store", store);
		params.put("app_name", mConfiguration.getAppId());
		// user id
		AbstractVPUserManager userManager = VPApplication.getInstance().getUserManager();
		if (userManager.isUserLoggedIn() &&
				userManager.getUser().getId() != null &&
				!userManager.getUser().getId().equals("")) {
			params.put(userManager.getParamUserIdKey(), userManager.getUser().getId());
		}

		List<String> receipts = VPApplication.getInstance().getCatalogManager().getCatalog().getAllAuthorizationsIds();
		StringBuilder builder = new StringBuilder();
		String[] receiptsArr = receipts.toArray(new String[receipts.size()]);
		for (int i = 0; i < receiptsArr.length; i++) {
			builder.append(receiptsArr[i]);
			if (i < receiptsArr.length - 1) builder.append(",");
		}

		params.put("receipts", builder.toString());
		String url = mConfiguration.getPurchasesURL() + Routes.getActiveSubscriptions(params);

		log.info("GET " + url, true);

		HttpClient httpClient = new DefaultHttpClient();
		HttpResponse response = null;
		
		// The cache lives in the app's cache directory and can be cleared by the system, in which
		// case the offline fallback finds nothing.
		String activeSubscriptionFileCacheName = "activeSubscriptions";
		File cacheDir = mContext.getCacheDir();
		File activeSubscriptionFileCache = new File(cacheDir, activeSubscriptionFileCacheName);


		try {
			httpClient = new DefaultHttpClient();

			HttpParams httpParameters = httpClient.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, 20000);
			HttpConnectionParams.setSoTimeout(httpParameters, 60000);

			HttpGet httpGet = new HttpGet(url);
			// set session token if user is logged
			if (userManager.isUserLoggedIn()) {
				httpGet.setHeader(userManager.getParamSessionTokenKey(), userManager.getUserSessionToken());
			}

			onInjectGetActiveSubscriptionsHttpRequest(httpGet);

			response = httpClient.execute(httpGet);
			// the body is read after the connection manager shuts down below, so it is buffered now
			response.setEntity(new BufferedHttpEntity(response.getEntity()));
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (httpClient != null) {
				// Shutting down the connection manager closes its connections, which is why the
				// entity was buffered before this point.
				httpClient.getConnectionManager().shutdown();
			}
		}

		String rawData = null;
		try {
			// Any non-null body replaces the cached copy whatever its status code, so an error
			// body is cached too.
			rawData = response != null ? VPUtilities.inputStreamToString(response.getEntity().getContent()) : null;

			// fall back to the cached copy when there is no response, otherwise refresh the cache
			if (rawData == null) {
				// If the cache file does not exist, the FileNotFoundException is caught below and
				// rawData stays null, leaving an empty subscription list.
				rawData = VPUtilities.inputStreamToString(new FileInputStream(activeSubscriptionFileCache));
			} else {
				VPUtilities.writeStringToFile(rawData, activeSubscriptionFileCache, true);
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Runs even after a failure, so mActiveSubs is always replaced by this call.
		onGetActiveSubscriptionsServerResponse(response, rawData);
	}

	protected void onInjectGetActiveSubscriptionsHttpRequest(HttpGet get) {

	}

	/**
	 * Fetches the external catalog with the same cache fallback as getActiveSubscriptions, using a
	 * separate file in the cache directory.
	 */
	@Override
	public void getExternalCatalog(String store) {

        log.info("getExternalCatalog(%s)", store);

        Map<String, String> params = Routes.getDefaultParams(mConfiguration.getCatalogPlatform());
        params.put("store", store);
        params.put("app_name", mConfiguration.getAppId());

        // user id
        AbstractVPUserManager userManager = VPApplication.getInstance().getUserManager();
        if (userManager.isUserLoggedIn() &&
                userManager.getUser().getId() != null &&
                !userManager.getUser().getId().equals("")) {
            params.put(userManager.getParamUserIdKey(), userManager.getUser().getId());
        }

        String url = mConfiguration.getPurchasesURL() + Routes.getExternalCatalogRoute(params);

        log.info("GET " + url, true);

        HttpClient httpClient = new DefaultHttpClient();
        HttpResponse response = null;

        String externalCatalogCacheFileName = "externalCatalog";
        File cacheDir = mContext.getCacheDir();
        File externalCatalogFileCache = new File(cacheDir, externalCatalogCacheFileName);

        String rawData = null;
        try {
            httpClient = new DefaultHttpClient();

            HttpParams httpParameters = httpClient.getParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters, 20000);
            HttpConnectionParams.setSoTimeout(httpParameters, 60000);

            HttpGet httpGet = new HttpGet(url);
            if (userManager.isUserLoggedIn()) {
                httpGet.setHeader(userManager.getParamSessionTokenKey(), userManager.getUserSessionToken());
            }

            onInjectGetExternalCatalogHttpRequest(httpGet);

            response = httpClient.execute(httpGet);
            // The body is read inside the try, before the connection manager shuts down in
            // finally, so no buffering is needed here.
            rawData = response != null ? VPUtilities.inputStreamToString(response.getEntity().getContent()) : null;

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalStateException stateException) {
            stateException.printStackTrace();
        } finally {
            if (httpClient != null) {
                httpClient.getConnectionManager().shutdown();
            }
        }

        // A failed request or unreadable body leaves rawData null and switches to the cached copy;
        // a missing cache file leaves it null, so mExternalCatalog becomes null.
        if (rawData == null) {
            log.info("Reading externalCatalogCache : " + externalCatalogFileCache);
            try {
                rawData = VPUtilities.inputStreamToString(new FileInputStream(externalCatalogFileCache));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            log.info("writing externalCatalog to cache file: %s ", externalCatalogFileCache);
            VPUtilities.writeStringToFile(rawData, externalCatalogFileCache, true);
        }
        // Called on every path, so a failed fetch with no cache clears any earlier external
        // catalog.
        onGetExternalCatalogServerResponse(response, rawData);
    }

    protected void onInjectGetExternalCatalogHttpRequest(HttpGet get) {

    }

    /**
     * Expects a JSON object mapping keys to ReceiptResponse; a non-empty result counts as success,
     * an empty, missing or unparsable body as failure.
     */
    @Override
    protected void onSendReceiptServerResponse(String purchasedSku, HttpResponse response, String rawData) {
		log.info(true, "onSendReceiptServerResponse: %s", rawData);

		Map<String, ReceiptResponse> data = new HashMap<String, ReceiptResponse>();

		if (rawData != null) {
			try {
				ObjectMapper objectMapper = new ObjectMapper();
				data = objectMapper.readValue(rawData, new TypeReference<Map<String, ReceiptResponse>>(){});                              
			}
			catch (JsonParseException e) {
				e.printStackTrace();
			}
			catch (JsonMappingException e) {
				e.printStackTrace();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Jackson returns null for a literal JSON null body, and parse errors leave the empty map,
		// so both end in the failure branch.
		if (data != null && data.keySet().size() > 0) 
		{

			// Authorizations are saved before the broadcasts, so receivers reacting to a purchase
			// can already read them from the catalog.
			VPApplication.getInstance().getCatalogManager().getCatalog().savePurchaseAuthorizations(data);
			
			for (String key : data.keySet()) 
			{					
				ReceiptResponse response2 = (ReceiptResponse) data.get(key);
				// One broadcast is sent per SKU in each response entry, so a single receipt can
				// unlock several SKUs.
				for (String sku : response2.getSkus())
				{
					// send broadcast
					ItemPurchasedReceiver.sendBroadcast(sku);
				}
			}
			
			// remove send receipt data from shared preferences
			removeSendReceiptData(purchasedSku);
		}
		else 
		{
			// Failure leaves the pending receipt in preferences, so tryToSendPendingSendReceipts
			// can resend it later.
			log.error("Failed sendReceipts");

            // send failed purchase of given sku
            SinglePurchaseFailedReceiver.sendBroadcast(purchasedSku);
		}
	}

	/**
	 * Parses the same map format as a send-receipt response but saves and broadcasts whatever came
	 * back, including an empty map when there was no response or the parse failed.
	 */
	@Override
	protected void onRestoreTransactionServerResponse(HttpResponse response, String rawData) {
		log.info(true, "onRestoreTransactionServerResponse: %s", rawData);

		Map<String, ReceiptResponse> data = new HashMap<String, ReceiptResponse>();

		if (rawData != null) {
			try {
				ObjectMapper objectMapper = new ObjectMapper();
				data = objectMapper.readValue(rawData, new TypeReference<Map<String, ReceiptResponse>>(){});
			}
			catch (JsonParseException e) {
				e.printStackTrace();
			}
			catch (JsonMappingException e) {
				e.printStackTrace();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Only a literal JSON null body skips saving; an empty map is still passed to
		// savePurchaseAuthorizations.
		if (data != null) {
			
			VPApplication.getInstance().getCatalogManager().getCatalog().savePurchaseAuthorizations(data);
			for (String key : data.keySet()) {
				ReceiptResponse response2 = (ReceiptResponse) data.get(key);
				for (String sku : response2.getSkus()) {
					// send broadcast
					ItemPurchasedReceiver.sendBroadcast(sku);
				}
			}
		}
	}

	/**
	 * Saves the server's authorizations into the catalog, logging the HTTP status or -1 when there
	 * was no response.
	 */
	@Override
	protected void onGetAuthorizationServerResponse(HttpResponse response, String rawData) {
        log.info(true, "onGetAuthorizationServerResponse(%d): %s", response == null ? -1 : response.getStatusLine().getStatusCode(), rawData);

		Map<String, ReceiptResponse> data = new HashMap<String, ReceiptResponse>();

		if (rawData != null) {
			try {
				ObjectMapper objectMapper = new ObjectMapper();
				data = objectMapper.readValue(rawData, new TypeReference<Map<String, ReceiptResponse>>(){});
			}
			catch (JsonParseException e) {
				e.printStackTrace();
			}
			catch (JsonMappingException e) {
				e.printStackTrace();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		// An entry whose key is the text "null" is dropped before saving, so it never reaches the
		// catalog.
		if (data.containsKey("null")) {
			data.remove("null");
		}

		log.debug("mappedResponse: "+data);

		// Called even when nothing was parsed, so the catalog receives an empty map after a failed
		// request.
		VPApplication.getInstance().getCatalogManager().getCatalog().savePurchaseAuthorizations(data);
	}



	/**
	 * Expects a JSON array of ActiveSubscription objects; a missing or unparsable body leaves an
	 * empty list.
	 */
	@Override
	protected void onGetActiveSubscriptionsServerResponse(HttpResponse response, String rawData) {
		log.info(true, "onGetActiveSubscriptionsServerResponse: %s", rawData);
		List<ActiveSubscription> data = new ArrayList<ActiveSubscription>();	
		if (rawData != null) {       
			ObjectMapper objectMapper = new ObjectMapper();
			try {
				data = objectMapper.readValue(rawData, new TypeReference<List<ActiveSubscription>>() {});
			}
			catch (JsonParseException e) {
				e.printStackTrace();
			}
			catch (JsonMappingException e) {
				e.printStackTrace();
			}
			catch (IOException e) {
				e.printStackTrace();
			}     	
		}	
		log.debug("Active subs: "+data);
		// Replaces the previous subscriptions outright rather than merging, so the last call
		// decides what is active.
		this.mActiveSubs = data;
	}

    /**
     * Parses the body as one ExternalCatalog object; with no body or a parse error the field is
     * set to null.
     */
    @Override
    protected void onGetExternalCatalogServerResponse(HttpResponse response, String rawData) {
        log.info(true, "onGetExternalCatalogServerResponse(%d): %s", response == null ? -1 : response.getStatusLine().getStatusCode(), rawData);

        ExternalCatalog data = null;
        if (rawData != null) {
            ObjectMapper objectMapper = new ObjectMapper();
            try {
                data = objectMapper.readValue(rawData, new TypeReference<ExternalCatalog>() {});
            } catch (JsonParseException e) {
                e.printStackTrace();
            } catch (JsonMappingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Stores the parsed catalog in the inherited field, replacing any earlier value.
        this.mExternalCatalog = data;
    }
}
