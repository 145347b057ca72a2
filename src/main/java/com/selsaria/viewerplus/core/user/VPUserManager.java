/*
 * Manages the app's account session against a user-management web service: it restores a saved
 * user from SharedPreferences, logs in again at construction, and offers login, registration,
 * password and account edits, coupon submission and external subscriptions. Each public call
 * checks its preconditions on the calling thread, then runs an AsyncTask on the thread pool. The
 * task's background step builds a MyHttpRequest from default app and device POST fields plus the
 * caller's fields, executes it with the shared MyHttpClient, and maps the JSON "status" field to a
 * WebServiceStatusCodeResponse. The handlers also replace or update mUser and persist it.
 * onPostExecute then turns the result into a notify…Success or notify…Fail callback, where null
 * means no response arrived. Handing out a session token consumes one unit of a request budget and
 * can start a fresh login.
 */
package com.selsaria.viewerplus.core.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalog;
import com.selsaria.viewerplus.core.networking.MyHttpClient;
import com.selsaria.viewerplus.core.networking.MyHttpRequest;
import com.selsaria.viewerplus.core.networking.MyHttpRequest.MyHttpRequestType;
import com.selsaria.viewerplus.core.networking.MyHttpResponse;
import com.selsaria.viewerplus.core.utils.VPJsonParser;
import com.selsaria.viewerplus.core.utils.VPStringUtilities;
import com.selsaria.viewerplus.core.utils.VPUtilities;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses the notify… callbacks inherited from AbstractVPUserManager; mUser is non-null exactly when
 * isUserLoggedIn reports true.
 */
public class VPUserManager extends AbstractVPUserManager {
	
	private static final Logger log = LoggerFactory.getLogger(VPUserManager.class);
	
	/*** PARAMETRI RICHIESTA CON API (INIZIO) ***/
	public static final String PARAM_USERNAME         		= "username";
	/**
	 * POST parameter names. Callers pass values under these names in NameValuePair lists, and the
	 * response handlers look up password, new_password, privacy and privacy3rd again in those
	 * lists to copy values into mUser.
	 */
	public static final String PARAM_PASSWORD         		= "password";
	public static final String PARAM_NEW_PASSWORD 			= "new_password";
	public static final String PARAM_OLD_PASSWORD 			= "old_password";
	public static final String PARAM_EMAIL 					= "email";
	public static final String PARAM_USER_ID     			= "user_id";
	/**
	 * getDefaultPostParams fills device_id on every request from VPUtilities.getAndroidDeviceId.
	 */
	public static final String PARAM_DEVICE_ID				= "device_id";
	/**
	 * Carries the JSON string built in buildSendExternalSubscriptionRequest.
	 */
	public static final String PARAM_DESCRIPTOR				= "descriptor";
	public static final String PARAM_DEVICE_MODEL			= "device_model";
	public static final String PARAM_STORE					= "store";
	public static final String PARAM_COUPON					= "coupon";
	public static final String PARAM_PLATFORM				= "platform";
	public static final String PARAM_APP_NAME				= "app_name";
	public static final String PARAM_APP_VERSION			= "app_version";
	public static final String PARAM_PRIVACY				= "privacy";
	public static final String PARAM_PRIVACY_THIRD_PARTY	= "privacy3rd";
	/**
	 * magazine_id, prov and pressdiCode are read as keys of the HashMap given to
	 * sendExternalSubscription, not from a NameValuePair list.
	 */
	public static final String PARAM_MAGAZINE_ID			= "magazine_id";
	public static final String PARAM_PROVINCE				= "prov";
	public static final String PARAM_PRESSDI_CODE			= "pressdiCode";
	
	

	/*** ENDPOINTS http URL's (INIZIO) ***/
	private static final String signInEndPoint 			= "/user/register";
	/**
	 * Endpoint paths that the get…BaseURL methods append to
	 * VPConfiguration.getUserManagementBaseUrl().
	 */
	private static final String loginEndPoint 			= "/user/login";
	private static final String sendCouponEndPoint 		= "/sendCoupon";
	private static final String editUserPasswordEndPoint  = "/user/edit/password";		
	private static final String editUserAccountEndPoint   = "/user/edit/account";
	private static final String sendExternalSubscriptionEndPoint   = "/sendExternalSubscription";
	
	
	/*** Server response keys ***/
	protected static final String KEY_SERVER_RESPONSE_USERNAME = "username";
	/**
	 * Keys read from the JSON body of login and sign-in replies. The privacy values are strings
	 * parsed with Boolean.parseBoolean, so anything other than "true" (ignoring case), including a
	 * missing key, reads as false.
	 */
	protected static final String KEY_SERVER_RESPONSE_USER_ID = "userId";
	protected static final String KEY_SERVER_RESPONSE_PRIVACY = "privacy";
	protected static final String KEY_SERVER_RESPONSE_PRIVACY_THIRD_PARTY = "privacy3rd";
	protected static final String KEY_SERVER_RESPONSE_GENDER = "gender";
	protected static final String KEY_SERVER_RESPONSE_EMAIL = "email";
	protected static final String KEY_SERVER_RESPONSE_PHONE = "phone";
	protected static final String KEY_SERVER_RESPONSE_BIRTHDATE= "birthdate";
	protected static final String KEY_SERVER_RESPONSE_COUNTRY = "country";
	protected static final String KEY_SERVER_RESPONSE_CITY = "city";
	protected static final String KEY_SERVER_RESPONSE_PROVINCE = "province";
	protected static final String KEY_SERVER_RESPONSE_ADDRESS = "address";
	/**
	 * Holds the service outcome as a numeric string mapped through
	 * WebServiceStatusCodeResponse.valueOf(int); Integer.parseInt throws NumberFormatException on
	 * a non-numeric value.
	 */
	protected static final String KEY_SERVER_RESPONSE_RESULT = "status";
	protected static final String KEY_SERVER_RESPONSE_ZIP = "zip";
	
	
	/**
	 * Keys in the login_manager preference file. storeUserData writes all of them, fetchUserData
	 * reads them back, and deleteUserData removes the same set.
	 */
	public static final String PREF_KEY_USERNAME = "username";
	public static final String PREF_KEY_PASSWORD = "password";
	public static final String PREF_KEY_USER_ID = "user_id";
	public static final String PREF_KEY_PRIVACY = "privacy";
	public static final String PREF_KEY_PRIVACY_THIRD_PARTY = "privacy_third_party";
	/**
	 * The two budget counters are persisted, so a restarted app resumes the same count toward the
	 * next re-login.
	 */
	public static final String PREF_KEY_AVAILABLE_REQUESTS_COUNTER = "available_requests_counter";
	public static final String PREF_KEY_MAX_REQUESTS_NUM = "max_requests_num";
	public static final String PREF_KEY_SESSION_TOKEN = "session_token";

	
	protected static final String PREF_KEY_GENDER = "gender";
	protected static final String PREF_KEY_EMAIL = "email";
	protected static final String PREF_KEY_PHONE = "phone";
	protected static final String PREF_KEY_RESPONSE_ZIP = "zip";
	protected static final String PREF_KEY_BIRTHDATE= "birthdate";
	protected static final String PREF_KEY_COUNTRY = "country";
	protected static final String PREF_KEY_CITY = "city";
	protected static final String PREF_KEY_PROVINCE = "province";
	protected static final String PREF_KEY_ADDRESS = "address";
	
	/**
	 * Request budget for the current session token. getUserSessionToken decrements
	 * mAvailableRequestsCounter and logs in again once the counter falls below half of
	 * mMaxRequestsNum. Both values start at 1, and a successful login sets both to 200.
	 */
	protected int mMaxRequestsNum = 1;
	protected int mAvailableRequestsCounter = 1;
	
	/**
	 * Name of the preference file holding the saved user, opened with mode 0
	 * (Context.MODE_PRIVATE).
	 */
	protected static final String SHARED_PREFECENCES_KEY = "login_manager";
	/**
	 * Header name used to read the token from login and sign-in replies and to send it on
	 * authenticated requests.
	 */
	protected static final String KEY_SERVER_HEADER_SESSION_TOKEN = "session_token";
	
	/**
	 * Maps the codes in the service's status field to outcomes and their string resources. 0 is
	 * SUCCESS, 101–107, 201–204 and 301–303 are the listed failures, and UNKNOW_ERROR (-1) also
	 * serves as the fallback for any unlisted code.
	 */
	public static enum WebServiceStatusCodeResponse {
		
		UNKNOW_ERROR(-1,R.string.unknow_error),
		
		SUCCESS(0,R.string.success),
		
		USERNAME_ALREADY_USED(101,R.string.username_already_used), 
		BAD_CREDENTIALS(102,R.string.bad_credentials),
		INTERNAL_SERVER_ERROR(103,R.string.internal_server_error),
		MAX_DEVICES_REACHED(104, R.string.max_devices_reached),
		INVALID_SESSION_TOKEN(105,R.string.invalid_session_token),
		UNACTIVE(107,R.string.unactive_user),
		
		COUPON_EXPIRED(201,R.string.coupon_expired),
		COUPON_ALREADY_USED(202,R.string.coupon_already_used),
		COUPON_NOT_FOUND(203,R.string.coupon_not_found),
		STORE_ERROR(204,R.string.store_error),
		
		/**
		 * Code 301 reuses the generic unknow_error string.
		 */
		PRESSDI_CODE_INVALID_PARAMETERS(301,R.string.unknow_error),
		PRESSDI_CODE_ALREADY_USED(302,R.string.pressdi_code_already_used),
		PRESSDI_CODE_NOT_FOUND(303,R.string.pressdi_code_not_found);
		
		protected final int code;
		protected final int descriptionRes;
		/**
		 * A runtime payload; handleLoginResponse stores the raw body here on an HTTP 400. Enum
		 * constants are single shared instances, so the value stays on the constant until it is
		 * set again.
		 */
		protected String data;
		
		public String getData() {
			return data;
		}

		public void setData(String data) {
			this.data = data;
		}

		WebServiceStatusCodeResponse(int codeValue, int descriptionRes) {
            this.code = codeValue;
            this.descriptionRes = descriptionRes;
        }
		
		/* Returns the web service code of this status. */
		public int getCode(){
			
			return this.code;
		}
		
		/* Returns the string resource describing this status. */
		public int getDescription(){
			
			return this.descriptionRes;
		}
		
		/**
		 * Overloads the implicit valueOf(String) to find a constant by its service code with a
		 * linear scan of values(). For example, 202 gives COUPON_ALREADY_USED, while 106 or 999
		 * match nothing and give UNKNOW_ERROR.
		 */
		public static WebServiceStatusCodeResponse valueOf(int codeValue){
			WebServiceStatusCodeResponse statusCode = WebServiceStatusCodeResponse.UNKNOW_ERROR;
			
			for(WebServiceStatusCodeResponse status : values()){
				if (status.code == codeValue){
					statusCode = status;
					break;
				}
			}
			return statusCode;		
		}
	}
	
	/**
	 * Supplies the service base URL and the app id; it is taken from the application singleton at
	 * construction.
	 */
	protected VPConfiguration vpConf;
	protected Context mContext;
	/**
	 * One client shared by every request task, and these tasks can run concurrently on
	 * AsyncTask.THREAD_POOL_EXECUTOR.
	 */
	protected MyHttpClient mHttpClient;
	/**
	 * Current user, where null means logged out. The login and sign-in handlers replace it with a
	 * new object, logout nulls it, and fetchUserData restores it at construction.
	 */
	protected VPUser mUser;
	/** Coupon message of the last sign in response; "" when the coupon was accepted or absent. */
	private volatile String mSignInCouponStatusMessage = "";
	
	public VPUserManager(Context context) {
		super(context);
		log.debug("VPUserManager constructor");
		
		// Kept for the preference file and for the string resources that onPostExecute reads.
		mContext = context;
		vpConf = VPApplication.getInstance().getVPConfiguration();
		
		mHttpClient = new MyHttpClient(true);
		mUser = null;
		
		// Order matters here. fetchUserData must restore mUser first because internalLogin does
		// nothing while mUser is null. With a saved user, a login request starts in the background
		// immediately.
		fetchUserData();
		internalLogin();
	}
	
	private void internalLogin(){
		log.debug("internalLogin");
		// Re-sends the stored username and password through the public login flow, so the outcome
		// arrives through the same notify callbacks, and a rejected login there also logs the user
		// out.
		if(mUser != null){
			
			final List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair(PARAM_USERNAME, mUser.getUsername()));
			params.add(new BasicNameValuePair(PARAM_PASSWORD, mUser.getPassword()));
			log.debug("login with username: " + mUser.getUsername());
			
			login(params);
		}else{
			log.warn("cannot do internalLogin: user is null");
		}
	}
	
	/*
	 * PUBLIC METHODS
	 */

	/**
	 * Try to log in with these parameters
	 */
	@Override
	public void login(final List<NameValuePair> parameters) {
		// Network work and parsing run in doInBackground; listener notification and the counter
		// reset run in onPostExecute on the main thread. The parameters list is read both by the
		// request builder and by the response handler, which takes the password from it.
		log.info("Login request...");

		new AsyncTask<Void, Void, WebServiceStatusCodeResponse>() {

			@Override
			protected WebServiceStatusCodeResponse doInBackground(Void... params) {
				
				final MyHttpRequest request = buildLoginRequest(parameters);
				
				// A null response from executeRequest becomes a null status, which onPostExecute
				// reports as a network error.
				MyHttpResponse response = mHttpClient.executeRequest(request);
				
				WebServiceStatusCodeResponse result = handleLoginResponse(parameters, response);
				
				return result;
			}

			@Override
			protected void onPostExecute(WebServiceStatusCodeResponse result) {
				
				// This no-response path keeps the saved user, unlike a server rejection below.
				if(result == null){
					log.warn("login request fail");
					
					final String failMessage = mContext.getResources().getString(R.string.network_error);
					notifyLoginFail(failMessage, result);
				}else if(result == WebServiceStatusCodeResponse.SUCCESS){
					
					// A new token grants 200 requests. Counting down from 200, getUserSessionToken
					// starts another login on the 101st token it hands out, because the counter is
					// then 99 and 99 < 200/2.
					mAvailableRequestsCounter = 200;
					mMaxRequestsNum = 200;
					
					log.info("login success!");
					notifyLoginSuccess();
					
				}else{
					final String failMessage = mContext.getResources().getString(result.getDescription());
					log.warn("login fail! reason: " + failMessage);
					notifyLoginFail(failMessage, result);
					// Any non-success status clears mUser, the catalog authorizations and the
					// saved credentials; this includes UNKNOW_ERROR from a body without a status.
					logout();
				}
			}

		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	protected MyHttpRequest buildLoginRequest(List<NameValuePair> parameters){
		final MyHttpRequest request = MyHttpRequest.getNewInstance(getLoginBaseURL(), MyHttpRequestType.POST);
		request.addPostParams(getDefaultPostParams());
		request.addPostParams(parameters);
		
		final Map<String, String> headerParams = getDefaultHeaderParams();
		if(headerParams != null){
			request.addHeaderParams(headerParams);
		}
		
		return request;
	}
	
	/**
	 * Log out
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void logout() {
		log.info("logout");
		final ICatalog catalog = VPApplication.getInstance().getCatalogManager().getCatalog();
		
		// Deletes the catalog authorizations recorded under the user's id, but only when a catalog
		// exists and the id is known. mUser is then cleared, then the saved data, and listeners
		// are told last.
		if(catalog != null  && mUser!=null && mUser.getId() != null){
			VPApplication.getInstance().getCatalogManager().getCatalog()
					.deleteAuthorizationsWhereAuthId(mUser.getId());
		}
		
		mUser = null;
		deleteUserData();

		notifyLogoutSuccess();
	}
	
	
	/**
	 * Try to sign in with these parameters
	 */
	@Override
	public void signIn(final List<NameValuePair> params) {
		// Not gated on isUserLoggedIn. A successful reply replaces any current mUser with the
		// newly registered user and saves it.
		log.info("Sign in REQUEST...");
		
		
		new AsyncTask<Void, Void, WebServiceStatusCodeResponse>(){
			
			// Starts empty, so a success with no coupon problem reports "" to notifySignInSuccess.
			String couponStatusMessage = "";
			
			@Override
			protected WebServiceStatusCodeResponse doInBackground(
					Void... voids) {
				
				final MyHttpRequest request = buildSignInRequest(params); 
				final MyHttpResponse response = mHttpClient.executeRequest(request);
				
				final WebServiceStatusCodeResponse result = handleSignInResponse(couponStatusMessage, params, response);
				// handleSignInResponse can only hand the coupon message back through this field
				couponStatusMessage = mSignInCouponStatusMessage;
				
				return result;
			}
			
			@Override
			protected void onPostExecute(WebServiceStatusCodeResponse result){
				if(result == null){
					log.warn("sign in request fail");
					final String failMessage = mContext.getResources().getString(R.string.network_error);
					notifySignInFail(failMessage);
				}else if(result == WebServiceStatusCodeResponse.SUCCESS){
					log.info("signIn success!");
					// The coupon message is passed even on success, since registration can succeed
					// while the coupon is rejected.
					notifySignInSuccess(couponStatusMessage);
				}else{
					final String failMessage =  mContext.getResources().getString(result.getDescription());
					log.warn("signIn fail! reason: " + failMessage);
					notifySignInFail(failMessage);
				}				
			}		
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Default fields come first, then the caller's, merged into one list and added in a single
	 * call. getDefaultPostParams returns a new list each time, so appending to it affects only
	 * this request.
	 */
	protected MyHttpRequest buildSignInRequest(final List<NameValuePair> params){
		
		final MyHttpRequest request = MyHttpRequest.getNewInstance(getSignInBaseURL(), MyHttpRequestType.POST);
		final List<NameValuePair> httpPostParams = getDefaultPostParams();
		
		httpPostParams.addAll(params);
		request.addPostParams(httpPostParams);
		
		final Map<String, String> headerParams = getDefaultHeaderParams();
		if(headerParams != null){
			request.addHeaderParams(headerParams);
		}
		
		return request;
	}
	
	/**
	 * Try to modify user password
	 */
	@Override
	public void editUserPassword(final List<NameValuePair> parameters) {
		log.info("Edit user password REQUEST...");

		// With nobody logged in, this reports a fixed English message synchronously and sends no
		// request; the account, coupon and subscription calls do the same.
		if(!isUserLoggedIn()){
			log.warn("User is not logged in");
			
			final String failMessage = "You have to login in order to complete this request";
			notifyEditUserPasswordFail(failMessage);
			
		}else{
		
		
			new AsyncTask<Void, Void, WebServiceStatusCodeResponse>() {

				
				@Override
				protected WebServiceStatusCodeResponse doInBackground(Void... params) {
					
					final MyHttpRequest request = buildEditUserPasswordRequest(parameters);
					
					final MyHttpResponse response = mHttpClient.executeRequest(request);
					
					final WebServiceStatusCodeResponse result = handleEditUserPasswordResponse(parameters, response);
					
					return result;
				}

				@Override
				protected void onPostExecute(WebServiceStatusCodeResponse result) {
					
					if(result == null){
						log.warn("edit user password fail");
						final String failMessage = mContext.getResources().getString(R.string.network_error);
						notifyEditUserPasswordFail(failMessage);
					}else if(result == WebServiceStatusCodeResponse.SUCCESS){
						log.info("edit user password success!");
						notifyEditUserPasswordSuccess();
					}else{
						final String failMessage = mContext.getResources().getString(result.getDescription());
						log.warn("edit user password fail! reason: " + failMessage);
						notifyEditUserPasswordFail(failMessage);
					}
					
				}

			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * The username comes from mUser, so callers need not pass it. handleEditUserPasswordResponse
	 * later reads new_password from the same caller list.
	 */
	protected MyHttpRequest buildEditUserPasswordRequest(final List<NameValuePair> parameters){
		
		final List<NameValuePair> httpPostParams = getDefaultPostParams();
		httpPostParams.add(new BasicNameValuePair(PARAM_USERNAME, mUser.getUsername()));
		httpPostParams.addAll(parameters);
		
		
		final MyHttpRequest request = MyHttpRequest.getNewInstance(getEditUserPasswordBaseURL(), MyHttpRequestType.POST);
		request.addPostParams(httpPostParams);
		
		final Map<String, String> headerParams = getDefaultHeaderParams();
		if(headerParams != null){
			request.addHeaderParams(headerParams);
		}
		
		return request;
	}
	
	/**
	 * Try to modify user account data with these parameters
	 */
	@Override
	public void editUserAccount(final List<NameValuePair> parameters) {
		log.info("Edit user account REQUEST...");

		// mUser must stay non-null until the background builder runs, because
		// buildEditUserAccountRequest reads its id there.
		if(!isUserLoggedIn()){
			log.warn("User is not logged in");
			
			final String failMessage = "You have to login in order to complete this request";
			notifyEditUserAccountFail(failMessage);
			
		}else{
			new AsyncTask<Void, Void, WebServiceStatusCodeResponse>() {

				@Override
				protected WebServiceStatusCodeResponse doInBackground(Void... params) {
					
					final MyHttpRequest request = buildEditUserAccountRequest(parameters);
					
					final MyHttpResponse response = mHttpClient.executeRequest(request);
					
					final WebServiceStatusCodeResponse result = handleEditUserAccountResponse(parameters, response);
					
					return result;
				}

				@Override
				protected void onPostExecute(WebServiceStatusCodeResponse result) {
					
					if(result == null){
						log.warn("edit user account fail");
						final String failMessage = mContext.getResources().getString(R.string.network_error);
						notifyEditUserAccountFail(failMessage);
					}else if(result == WebServiceStatusCodeResponse.SUCCESS){
						log.info("edit user account success!");
						notifyEditUserAccountSuccess();
					}else{
						final String failMessage = mContext.getResources().getString(result.getDescription());
						log.warn("edit user account fail! reason: " + failMessage);
						notifyEditUserAccountFail(failMessage);
					}
				}

			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	protected MyHttpRequest buildEditUserAccountRequest(final List<NameValuePair> parameters){
		
		final List<NameValuePair> httpPostParams = getDefaultPostParams();
		httpPostParams.add(new BasicNameValuePair(PARAM_USER_ID, mUser.getId()));
		httpPostParams.addAll(parameters);
		
		final MyHttpRequest request = MyHttpRequest.getNewInstance(getEditUserAccountBaseURL(), MyHttpRequestType.POST);
		request.addPostParams(httpPostParams);
		
		final Map<String, String> headerParams = getDefaultHeaderParams();
		if(headerParams != null){
			request.addHeaderParams(headerParams);
		}
		
		// Calling getUserSessionToken here counts one request against the budget and may start a
		// re-login, while this request still uses the current token.
		request.setHeaderParam(KEY_SERVER_HEADER_SESSION_TOKEN, getUserSessionToken());
		
		return request;
	}
	
	/**
	 * Send a coupon to user account
	 */
	@Override
	public void sendCoupon(final List<NameValuePair> parameters) {
		log.info("Send coupon REQUEST...");
		
		if(!isUserLoggedIn()){
			log.warn("User is not logged in");
			
			final String failMessage = "You have to login in order to complete this request";
			notifySendCouponFail(failMessage);
			
		}else{
			
			new AsyncTask<Void, Void, WebServiceStatusCodeResponse>() {

				@Override
				protected WebServiceStatusCodeResponse doInBackground(Void... params) {
					
					final MyHttpRequest request = buildSendCouponRequest(parameters);
					
					final MyHttpResponse response = mHttpClient.executeRequest(request);
					
					// Only the response is needed to interpret a coupon reply; nothing from the
					// request is copied into mUser.
					final WebServiceStatusCodeResponse result = handleSendCouponResponse(response);
					return result;
				}

				@Override
				protected void onPostExecute(WebServiceStatusCodeResponse result) {
					
					if(result == null){
						log.warn("send coupon fail");
						final String failMessage = mContext.getResources().getString(R.string.network_error);
						notifySendCouponFail(failMessage);
					}else if(result == WebServiceStatusCodeResponse.SUCCESS){
						log.info("send coupon success!");
						notifySendCouponSuccess();
					}else{
						final String failMessage = mContext.getResources().getString(result.getDescription());
						log.warn("send coupon fail! reason: " + failMessage);
						notifySendCouponFail(failMessage);
					}
				}

			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * Unlike the other builders, this one adds no default header params. The store field carries
	 * the literal value "coupon" (the PARAM_COUPON constant) and goes ahead of the caller's
	 * fields.
	 */
	protected MyHttpRequest buildSendCouponRequest(final List<NameValuePair> parameters){
		
		final List<NameValuePair> httpPostParams = getDefaultPostParams();
		httpPostParams.add(new BasicNameValuePair(PARAM_USER_ID, mUser.getId()));
		httpPostParams.add(new BasicNameValuePair(PARAM_STORE,PARAM_COUPON));
		httpPostParams.addAll(parameters);
		
		final MyHttpRequest request = MyHttpRequest.getNewInstance(getSendCouponBaseURL(), MyHttpRequestType.POST);
		request.addPostParams(httpPostParams);
		
		request.setHeaderParam(KEY_SERVER_HEADER_SESSION_TOKEN, getUserSessionToken());
		
		return request;
	}
	
	/**
	 * Returns null only when there is no response. With a body, the status field is mapped first,
	 * but an HTTP 200 then forces SUCCESS whatever it said. For example, HTTP 200 with status 203
	 * returns SUCCESS, while HTTP 404 with status 203 returns COUPON_NOT_FOUND. Without a body,
	 * the result stays UNKNOW_ERROR even on a 200.
	 */
	protected WebServiceStatusCodeResponse handleSendCouponResponse(final MyHttpResponse response){
		
		
		WebServiceStatusCodeResponse sendCouponStatus = null;
		
		if(response == null){
			
			sendCouponStatus = null;
			
		}else{
			
			sendCouponStatus = WebServiceStatusCodeResponse.UNKNOW_ERROR;
			
			final int httpResponseStatusCode = response.getStatusLine().getStatusCode();
			log.debug("Send coupon request status code: " + httpResponseStatusCode);

			final String responseString = response.getResponseBodyToString();
			if(responseString != null){
				log.info("send coupon Raw response: "+responseString);
				
				// The handlers cast the parser's map to HashMap and its status value to String.
				final HashMap<String, Object> responseJson = (HashMap<String, Object>) VPJsonParser.jsonToMap(responseString);
				final String sendCouponStatusCodeString =  (String) responseJson.get(KEY_SERVER_RESPONSE_RESULT);
				
				if(sendCouponStatusCodeString != null){
					final int sendCouponStatusCodeValue = Integer.parseInt(sendCouponStatusCodeString);
					sendCouponStatus = WebServiceStatusCodeResponse.valueOf(sendCouponStatusCodeValue);
				}

				if(httpResponseStatusCode == 200){
					sendCouponStatus = WebServiceStatusCodeResponse.SUCCESS;
				}
			}
		}
		
		return sendCouponStatus;
	}

	/**
	 * Send data to an external subscription with these parameters:
	 * Send a email, a pressdiCode and a Province (this parameters are without store)
	 */
	@Override
	public void sendExternalSubscription(final HashMap<String, String> parameters) {
		
		// Takes a HashMap because the builder picks out the named entries email, prov,
		// pressdiCode, store and magazine_id; no other entries are forwarded.
		if(!isUserLoggedIn()){
			log.warn("User is not logged in");
			
			final String failMessage = "You have to login in order to complete this request";
			notifySendExternalSubscriptionFail(failMessage);
			
		}else{
			
			new AsyncTask<Void, Void, WebServiceStatusCodeResponse>() {

				@Override
				protected WebServiceStatusCodeResponse doInBackground(Void... params) {
					
					final MyHttpRequest request = buildSendExternalSubscriptionRequest(parameters);
					
					final MyHttpResponse response = mHttpClient.executeRequest(request);
					
					final WebServiceStatusCodeResponse result = handleSendExternalSubscriptionResponse(response);
					return result;
				}

				@Override
				protected void onPostExecute(WebServiceStatusCodeResponse result) {
					
					if(result == null){
						log.warn("send external subscription fail");
						final String failMessage = mContext.getResources().getString(R.string.network_error);
						notifySendExternalSubscriptionFail(failMessage);
					}else if(result == WebServiceStatusCodeResponse.SUCCESS){
						log.info("send external subscription success!");
						notifySendExternalSubscriptionSuccess();
					}else{
						final String failMessage = mContext.getResources().getString(result.getDescription());
						log.warn("send external subscription fail! reason: " + failMessage);
						notifySendExternalSubscriptionFail(failMessage);
					}
				}

			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * The email, province and pressdi code go into one JSON string under descriptor, while store
	 * and magazine_id are plain POST fields. org.json's put removes a key whose value is null, so
	 * a missing map entry leaves that key out of the descriptor.
	 */
	protected MyHttpRequest buildSendExternalSubscriptionRequest(final HashMap<String, String> parameters){
		
		JSONObject json = new JSONObject();
		try {
			json.put("email", parameters.get(PARAM_EMAIL));
			json.put("prov", parameters.get(PARAM_PROVINCE));
			json.put("pressdiCode", parameters.get(PARAM_PRESSDI_CODE));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		final List<NameValuePair> httpPostParams = getDefaultPostParams();
		
		httpPostParams.add(new BasicNameValuePair(PARAM_USER_ID, mUser.getId()));
		httpPostParams.add(new BasicNameValuePair(PARAM_STORE,parameters.get(PARAM_STORE)));
		httpPostParams.add(new BasicNameValuePair(PARAM_MAGAZINE_ID,parameters.get(PARAM_MAGAZINE_ID)));
		httpPostParams.add(new BasicNameValuePair(PARAM_DESCRIPTOR, json.toString()));
		
		final MyHttpRequest request = MyHttpRequest.getNewInstance(getSendExternalSubscriptionBaseURL(), MyHttpRequestType.POST);
		request.addPostParams(httpPostParams);
		
		request.setHeaderParam(KEY_SERVER_HEADER_SESSION_TOKEN, getUserSessionToken());
		
		return request;
	}
	
	/**
	 * Unlike the coupon handler, this one only logs the HTTP status. The result comes from the
	 * body's status field alone and stays UNKNOW_ERROR when the body or the field is missing.
	 */
	protected WebServiceStatusCodeResponse handleSendExternalSubscriptionResponse(final MyHttpResponse response){
		
		
		WebServiceStatusCodeResponse sendExternalSubscriptionStatus = null;
		
		if(response == null){
			
			sendExternalSubscriptionStatus = null;
			
		}else{
			
			sendExternalSubscriptionStatus = WebServiceStatusCodeResponse.UNKNOW_ERROR;
			
			final int httpResponseStatusCode = response.getStatusLine().getStatusCode();
			log.debug("Send external subscription request status code: " + httpResponseStatusCode);

			final String responseString = response.getResponseBodyToString();
			if(responseString != null){
				log.info("send external subscription Raw response: "+responseString);
				
				final HashMap<String, Object> responseJson = (HashMap<String, Object>) VPJsonParser.jsonToMap(responseString);
				final String sendExternalSubscriptionStatusCodeString =  (String) responseJson.get(KEY_SERVER_RESPONSE_RESULT);
				
				if(sendExternalSubscriptionStatusCodeString != null){
					final int sendExternalSubscriptionStatusCodeValue = Integer.parseInt(sendExternalSubscriptionStatusCodeString);
					sendExternalSubscriptionStatus = WebServiceStatusCodeResponse.valueOf(sendExternalSubscriptionStatusCodeValue);
				}
			}
		}
		
		return sendExternalSubscriptionStatus;
	}
	
	/**
	 * Returns the live instance, or null when logged out.
	 */
	@Override
	public VPUser getUser() {
		return mUser;
	}

	@Override
	public String getUserSessionToken() {
		
		// Each call spends one request from the budget. Starting from the default 1/1 budget, the
		// first call leaves 0, which is not below 1/2 = 0, and the second leaves -1 and starts
		// internalLogin. The login runs asynchronously, so this call still returns the old token,
		// and every further call below the threshold starts another login until a success resets
		// the counters. mUser must be non-null here.
		log.debug("getUserSessionToken | availableRequestCounter: " + mAvailableRequestsCounter + " | maxRequests: " + mMaxRequestsNum);
		mAvailableRequestsCounter--;
		
		// refresh the session once half of the allowed requests are used
		if(mAvailableRequestsCounter < (mMaxRequestsNum/2)){
			internalLogin();
		}
		
		return mUser.getSessionToken();
	}

	@Override
	public boolean isUserLoggedIn() {
		return mUser != null;
	}


	/*
	 * PROTECTED METHODS
	 */
	/**
	 * Internal method to save current user data
	 */
	protected void storeUserData() {
		
		// Does nothing when no user is set. The response handlers call it on a background thread,
		// and commit writes before returning.
		if(mUser != null){
			log.debug("storeUserData");	
			
			final SharedPreferences preferences = mContext.getSharedPreferences(SHARED_PREFECENCES_KEY, 0);
			final SharedPreferences.Editor editor = preferences.edit();
			
			editor.putString(PREF_KEY_USERNAME, mUser.getUsername());
			editor.putString(PREF_KEY_PASSWORD, mUser.getPassword());
			editor.putString(PREF_KEY_USER_ID, mUser.getId());
			editor.putBoolean(VPUserManager.PREF_KEY_PRIVACY, mUser.hasAcceptedPrivacy());
			editor.putBoolean(VPUserManager.PREF_KEY_PRIVACY_THIRD_PARTY, mUser.hasAcceptedThirdPartyPrivacy());
			editor.putString(PREF_KEY_SESSION_TOKEN, mUser.getSessionToken());
			editor.putInt(PREF_KEY_AVAILABLE_REQUESTS_COUNTER, mAvailableRequestsCounter);
			editor.putInt(PREF_KEY_MAX_REQUESTS_NUM, mMaxRequestsNum);
				
			editor.putString(PREF_KEY_GENDER, mUser.getGender());
			editor.putString(PREF_KEY_EMAIL, mUser.getEmail());
			editor.putString(PREF_KEY_PHONE, mUser.getPhone());
			editor.putString(PREF_KEY_BIRTHDATE, mUser.getBirthdate());
			editor.putString(PREF_KEY_COUNTRY, mUser.getCountry());
			editor.putString(PREF_KEY_CITY, mUser.getCity());
			editor.putString(PREF_KEY_PROVINCE, mUser.getProvince());
			editor.putString(PREF_KEY_ADDRESS, mUser.getAddress());
			editor.putString(PREF_KEY_RESPONSE_ZIP, mUser.getZip());
			
			// commit changes
			editor.commit();
		}
	}

	/**
	 * Internal method to delete shared preferencies user data
	 */
	protected void deleteUserData() {
		// Removes every key that storeUserData writes, so a later fetchUserData finds no username
		// and leaves mUser null.
		log.debug("removeUserData");
		
		final SharedPreferences preferences = mContext.getSharedPreferences(SHARED_PREFECENCES_KEY, 0);
		final SharedPreferences.Editor editor = preferences.edit();
		
		editor.remove(PREF_KEY_USERNAME);
		editor.remove(PREF_KEY_PASSWORD);
		editor.remove(PREF_KEY_USER_ID);
		editor.remove(PREF_KEY_PRIVACY);
		editor.remove(PREF_KEY_PRIVACY_THIRD_PARTY);
		
		editor.remove(PREF_KEY_SESSION_TOKEN);
		editor.remove(PREF_KEY_AVAILABLE_REQUESTS_COUNTER);
		editor.remove(PREF_KEY_MAX_REQUESTS_NUM);

		editor.remove(PREF_KEY_GENDER);
		editor.remove(PREF_KEY_EMAIL);
		editor.remove(PREF_KEY_PHONE);
		editor.remove(PREF_KEY_BIRTHDATE);
		editor.remove(PREF_KEY_COUNTRY);
		editor.remove(PREF_KEY_CITY);
		editor.remove(PREF_KEY_PROVINCE);
		editor.remove(PREF_KEY_ADDRESS);
		editor.remove(PREF_KEY_RESPONSE_ZIP);
		
		// commit changes
		editor.commit();
	}

	/**
	 * Internal method to fetch current user data
	 */
	private void fetchUserData() {
		// Called only from the constructor. A user is rebuilt only when both username and password
		// are stored; the user id and session token may come back null.
		log.debug("fetchUserData");
		
		final SharedPreferences preferences = mContext.getSharedPreferences(SHARED_PREFECENCES_KEY, 0);
		
		final String username = preferences.getString(PREF_KEY_USERNAME, null);
		final String password = preferences.getString(PREF_KEY_PASSWORD, null);
		final String userId = preferences.getString(PREF_KEY_USER_ID, null);
		final boolean hasAcceptedPrivacy = preferences.getBoolean(PREF_KEY_PRIVACY, false);
		final boolean hasAcceptedThirdPartyPrivacy = preferences.getBoolean(PREF_KEY_PRIVACY_THIRD_PARTY, false);
		final String sessionToken = preferences.getString(PREF_KEY_SESSION_TOKEN, null);
		// Missing counters default to 1, matching the field initialisers, and they are applied
		// only when a user was restored.
		final int availableRequestsCounter = preferences.getInt(PREF_KEY_AVAILABLE_REQUESTS_COUNTER,1);
		final int maxAvailableRequests = preferences.getInt(PREF_KEY_MAX_REQUESTS_NUM,1);

		final String gender = preferences.getString(PREF_KEY_GENDER, null);
		final String email = preferences.getString(PREF_KEY_EMAIL, null);
		final String phone = preferences.getString(PREF_KEY_PHONE, null);
		final String birthdate = preferences.getString(PREF_KEY_BIRTHDATE, null);
		final String country = preferences.getString(PREF_KEY_COUNTRY, null);
		final String city = preferences.getString(PREF_KEY_CITY, null);
		final String province = preferences.getString(PREF_KEY_PROVINCE, null);
		final String address = preferences.getString(PREF_KEY_ADDRESS, null);
		final String zip = preferences.getString(PREF_KEY_RESPONSE_ZIP, null);
		
		if(username != null && password != null){
			
			mUser = new VPUser();
			mUser.setUsername(username);
			mUser.setPassword(password);
			mUser.setId(userId);
			mUser.setHasAcceptedPrivacy(hasAcceptedPrivacy);
			mUser.setHasAcceptedThirdPartyPrivacy(hasAcceptedThirdPartyPrivacy);
			mUser.setSessionToken(sessionToken);
				
			// Each profile field is set only when VPStringUtilities.checkString(value, 1) accepts
			// it; otherwise VPUser keeps its own value.
			if(VPStringUtilities.checkString(gender, 1)) mUser.setGender(gender);
			if(VPStringUtilities.checkString(email, 1)) mUser.setEmail(email);
			if(VPStringUtilities.checkString(phone, 1)) mUser.setPhone(phone);
			if(VPStringUtilities.checkString(birthdate, 1)) mUser.setBirthdate(birthdate);
			if(VPStringUtilities.checkString(country, 1)) mUser.setCountry(country);
			if(VPStringUtilities.checkString(city, 1)) mUser.setCity(city);
			if(VPStringUtilities.checkString(province, 1)) mUser.setProvince(province);
			if(VPStringUtilities.checkString(address, 1)) mUser.setAddress(address);
			if(VPStringUtilities.checkString(zip, 1)) mUser.setZip(zip);
			
			mAvailableRequestsCounter = availableRequestsCounter;
			mMaxRequestsNum = maxAvailableRequests;
			
			
			
		}
	}

	/**
	 * Each URL getter reads the configured base URL on every call and appends one endpoint path,
	 * so a base B yields B followed by /user/login.
	 */
	public String getLoginBaseURL(){
		final String baseURL = vpConf.getUserManagementBaseUrl();
		return baseURL + loginEndPoint;
	}

	public String getSignInBaseURL(){
		final String baseURL = vpConf.getUserManagementBaseUrl();
		return baseURL + signInEndPoint;
	}

	public String getSendCouponBaseURL(){
		final String baseURL = vpConf.getUserManagementBaseUrl();
		return baseURL + sendCouponEndPoint;
	}
	
	public String getEditUserPasswordBaseURL(){
		final String baseURL = vpConf.getUserManagementBaseUrl();
		return baseURL + editUserPasswordEndPoint;
	}
	
	public String getEditUserAccountBaseURL(){
		final String baseURL = vpConf.getUserManagementBaseUrl();
		return baseURL + editUserAccountEndPoint;
	}
	
	public String getSendExternalSubscriptionBaseURL(){
		final String baseURL = vpConf.getUserManagementBaseUrl();
		return baseURL + sendExternalSubscriptionEndPoint;
	}
	
	
	/**
	 * Builds a new list on each call so the builders can append to it. Five fields identify the
	 * app and device, and the platform is fixed to "and".
	 */
	protected List<NameValuePair> getDefaultPostParams(){
		
		final List<NameValuePair> httpPostParams = new ArrayList<NameValuePair>();
		
		/* add App Name */
		httpPostParams.add(new BasicNameValuePair(PARAM_APP_NAME, vpConf.getAppId()));
		/* add Device ID */
		httpPostParams.add(new BasicNameValuePair(PARAM_DEVICE_ID, VPUtilities.getAndroidDeviceId()));
		/* add Platform */
		httpPostParams.add(new BasicNameValuePair(PARAM_PLATFORM, "and"));
		/* add App Version */
		httpPostParams.add(new BasicNameValuePair(PARAM_APP_VERSION, VPUtilities.getAppVersionName()));
		/* add Device Model */
		httpPostParams.add(new BasicNameValuePair(PARAM_DEVICE_MODEL, VPUtilities.getDeviceModel()));
		
		return httpPostParams;
	}
	
	/**
	 * Hook for subclasses. Null means no extra headers, and the builders that use this hook skip a
	 * null map.
	 */
	protected Map<String, String> getDefaultHeaderParams(){
		return null;
	}

	/**
	 * Resets mSignInCouponStatusMessage to the passed initial message first, so a message from an
	 * earlier sign-in is not reported again.
	 */
	protected WebServiceStatusCodeResponse handleSignInResponse(String couponStatusMessage, final List<NameValuePair> requestParams, final MyHttpResponse response ){
		mSignInCouponStatusMessage = couponStatusMessage;
		
		WebServiceStatusCodeResponse signInStatus = null;
		
		if(response == null){
			
			signInStatus = null;
						
		}else{
			signInStatus = WebServiceStatusCodeResponse.UNKNOW_ERROR;
			
			final int httpResponseStatusCode = response.getStatusLine().getStatusCode();
			log.debug("Sign in request status code: " + httpResponseStatusCode);

			final String responseString = response.getResponseBodyToString();
			if(responseString != null){
				log.info("sign in Raw response: "+responseString);
				
				final HashMap<String, Object> responseJson = (HashMap<String, Object>) VPJsonParser.jsonToMap(responseString);
				
				final String signInStatusCodeString =  (String) responseJson.get(KEY_SERVER_RESPONSE_RESULT);
				if(signInStatusCodeString != null){
					final int signInStatusCodeValue = Integer.parseInt(signInStatusCodeString);
					signInStatus = WebServiceStatusCodeResponse.valueOf(signInStatusCodeValue);
				}
				
				// The user is created only when HTTP 200 and status SUCCESS both hold. Any other
				// combination returns the mapped status without touching mUser.
				if(httpResponseStatusCode == 200){
					
					if(signInStatus == WebServiceStatusCodeResponse.SUCCESS){
						
						// A reply without the token header still creates the user, with a null
						// session token.
						String sessionToken = null;
						final Header sessionTokenHeader = response.getFirstHeader(KEY_SERVER_HEADER_SESSION_TOKEN);
						
						if(sessionTokenHeader != null){
							sessionToken = sessionTokenHeader.getValue();
							log.debug("session token received");
						}
						
						mUser = new VPUser();
						mUser.setId((String) responseJson.get(KEY_SERVER_RESPONSE_USER_ID));
						mUser.setUsername((String) responseJson.get(KEY_SERVER_RESPONSE_USERNAME));
						mUser.setSessionToken(sessionToken);
						
						// The reply carries no password or privacy flags, so they are copied from
						// the request. The loop does not break, so for a repeated name the last
						// value wins.
						for(NameValuePair httpPostParam : requestParams){
							if(httpPostParam.getName().equals(PARAM_PASSWORD)){
								mUser.setPassword(httpPostParam.getValue());
							}
							if(httpPostParam.getName().equals(PARAM_PRIVACY)){
								mUser.setHasAcceptedPrivacy(Boolean.parseBoolean(httpPostParam.getValue()));
							}
							if(httpPostParam.getName().equals(PARAM_PRIVACY_THIRD_PARTY)){
								mUser.setHasAcceptedThirdPartyPrivacy(Boolean.parseBoolean(httpPostParam.getValue()));
							}
						}
						
						// Because saving runs first, the new user is already saved if parsing
						// couponStatus below throws.
						storeUserData();
	
						// couponStatus uses the same numeric-string form as status, and only a
						// non-SUCCESS code produces a message. For example, 201 yields the
						// coupon_expired string, while 0 leaves the message at its reset value.
						final String couponStatusCodeString =  (String) responseJson.get("couponStatus");
						if(couponStatusCodeString != null){
							final int couponStatusCodeValue = Integer.parseInt(couponStatusCodeString);
							final WebServiceStatusCodeResponse couponStatus = WebServiceStatusCodeResponse.valueOf(couponStatusCodeValue);
							
							if(couponStatus.compareTo(WebServiceStatusCodeResponse.SUCCESS) != 0){
								couponStatusMessage = mContext.getResources().getString(couponStatus.getDescription());
								mSignInCouponStatusMessage = couponStatusMessage;
							}
						}
						
					}				
				}
			}
		}
		
		return signInStatus;
	}
	
	/**
	 * Returns null when there is no response; otherwise it returns the status mapped from the
	 * body, or UNKNOW_ERROR when the body has none. mUser is rebuilt only on HTTP 200 with
	 * SUCCESS, and a SUCCESS body under another HTTP code is still returned as SUCCESS.
	 */
	protected WebServiceStatusCodeResponse handleLoginResponse(final List<NameValuePair> params, final MyHttpResponse response){
		
		WebServiceStatusCodeResponse loginStatus = null;
		
		if(response == null){
			
			loginStatus = null;
			
		}else{
			
			loginStatus = WebServiceStatusCodeResponse.UNKNOW_ERROR;
			
			final int httpResponseStatusCode = response.getStatusLine().getStatusCode();
			log.debug("login request status code: " + httpResponseStatusCode);

			final String responseString = response.getResponseBodyToString();
			if(responseString != null){
				log.info("login Raw response: "+responseString);
				
				final HashMap<String, Object> responseJson = (HashMap<String, Object>) VPJsonParser.jsonToMap(responseString);
				
				final String loginStatusCodeString =  (String) responseJson.get(KEY_SERVER_RESPONSE_RESULT);
				if(loginStatusCodeString != null){
					final int loginStatusCodeValue = Integer.parseInt(loginStatusCodeString);
					loginStatus = WebServiceStatusCodeResponse.valueOf(loginStatusCodeValue);
				}
				
				if(httpResponseStatusCode == 200){

					if(loginStatus == WebServiceStatusCodeResponse.SUCCESS){
						
						Header sessionTokenHeader = response.getFirstHeader(KEY_SERVER_HEADER_SESSION_TOKEN);
						String sessionTokenValue = null;
						if(sessionTokenHeader != null){
							sessionTokenValue = sessionTokenHeader.getValue();
							log.debug("session token received");
						}
						
						// Unlike the sign-in reply, the login reply supplies the profile, and its
						// privacy flags overwrite whatever was stored.
						String userIdValue = (String) responseJson.get(KEY_SERVER_RESPONSE_USER_ID);
						String usernameValue = (String) responseJson.get(KEY_SERVER_RESPONSE_USERNAME);
						final boolean hasAcceptedPrivacyValue = Boolean.parseBoolean((String) responseJson.get(KEY_SERVER_RESPONSE_PRIVACY));
						final boolean hasAcceptedThirdPartyValue = Boolean.parseBoolean((String) responseJson.get(KEY_SERVER_RESPONSE_PRIVACY_THIRD_PARTY));
						
						final String gender = (String) responseJson.get(KEY_SERVER_RESPONSE_GENDER);
						final String email = (String) responseJson.get(KEY_SERVER_RESPONSE_EMAIL);
						final String phone = (String) responseJson.get(KEY_SERVER_RESPONSE_PHONE);
						final String birthdate = (String) responseJson.get(KEY_SERVER_RESPONSE_BIRTHDATE);
						final String country = (String) responseJson.get(KEY_SERVER_RESPONSE_COUNTRY);
						final String city = (String) responseJson.get(KEY_SERVER_RESPONSE_CITY);
						final String province = (String) responseJson.get(KEY_SERVER_RESPONSE_PROVINCE);
						final String address = (String) responseJson.get(KEY_SERVER_RESPONSE_ADDRESS);
						final String zip = (String) responseJson.get(KEY_SERVER_RESPONSE_ZIP);
						
						
						
						mUser = new VPUser();
						mUser.setId(userIdValue);
						mUser.setUsername(usernameValue);
						mUser.setHasAcceptedPrivacy(hasAcceptedPrivacyValue);
						mUser.setHasAcceptedThirdPartyPrivacy(hasAcceptedThirdPartyValue);
						mUser.setSessionToken(sessionTokenValue);
						
						if(VPStringUtilities.checkString(gender, 1)) mUser.setGender(gender);
						if(VPStringUtilities.checkString(email, 1)) mUser.setEmail(email);
						if(VPStringUtilities.checkString(phone, 1)) mUser.setPhone(phone);
						if(VPStringUtilities.checkString(birthdate, 1)) mUser.setBirthdate(birthdate);
						if(VPStringUtilities.checkString(country, 1)) mUser.setCountry(country);
						if(VPStringUtilities.checkString(city, 1)) mUser.setCity(city);
						if(VPStringUtilities.checkString(province, 1)) mUser.setProvince(province);
						if(VPStringUtilities.checkString(address, 1)) mUser.setAddress(address);
						if(VPStringUtilities.checkString(zip, 1)) mUser.setZip(zip);
						
						// The server does not send the password back, so the first password
						// parameter of the request is kept; without one, no password is set on the
						// new VPUser.
						for(NameValuePair httpPostParam : params){
							if(httpPostParam.getName().equals(PARAM_PASSWORD)){
								mUser.setPassword(httpPostParam.getValue());
								break;
							}
						}
						
						storeUserData();
					}
				}else if(httpResponseStatusCode == 400){
					loginStatus.setData(responseString);
				}
			}
		}
		
		return loginStatus;
	}
	
	/**
	 * On success, the saved password becomes the request's first new_password value, so later
	 * re-logins from internalLogin use it.
	 */
	protected WebServiceStatusCodeResponse handleEditUserPasswordResponse(final List<NameValuePair> requestPostParams, final MyHttpResponse response){
		
		WebServiceStatusCodeResponse editUserPasswordStatus = null;
		
		if(response == null){
			
			editUserPasswordStatus = null;
			
		}else{
			editUserPasswordStatus = WebServiceStatusCodeResponse.UNKNOW_ERROR;
			
			final int httpResponseStatusCode = response.getStatusLine().getStatusCode();
			log.debug("Edit user password request status code: " + httpResponseStatusCode);

			final String responseString = response.getResponseBodyToString();
			if(responseString != null){
				log.info("sign in Raw response: "+responseString);
				
				final HashMap<String, Object> responseJson = (HashMap<String, Object>) VPJsonParser.jsonToMap(responseString);
				
				final String editUserPasswordStatusCodeString =  (String) responseJson.get(KEY_SERVER_RESPONSE_RESULT);
				if(editUserPasswordStatusCodeString != null){
					final int editUserPasswordStatusCodeValue = Integer.parseInt(editUserPasswordStatusCodeString);
					editUserPasswordStatus = WebServiceStatusCodeResponse.valueOf(editUserPasswordStatusCodeValue);
				}
				
				if(httpResponseStatusCode == 200){
					if(editUserPasswordStatus == WebServiceStatusCodeResponse.SUCCESS){
						
						for(NameValuePair httpPostParam : requestPostParams){
							if(httpPostParam.getName().equals(PARAM_NEW_PASSWORD)){
								mUser.setPassword(httpPostParam.getValue());
								break;
							}
						}
						
						storeUserData();
					}				
					
				}
			}
		}
		
		return editUserPasswordStatus;
	}

	/**
	 * Only the privacy flags are refreshed from the reply, and the fields sent in the request are
	 * not copied into mUser. Flags missing from a SUCCESS reply parse as false.
	 */
	protected WebServiceStatusCodeResponse handleEditUserAccountResponse(List<NameValuePair> parameters, MyHttpResponse response){
		
		WebServiceStatusCodeResponse editUserAccountStatus = null;
		
		if(response == null){
			
			editUserAccountStatus = null;
			
		}else{
			editUserAccountStatus = WebServiceStatusCodeResponse.UNKNOW_ERROR;
			
			final int httpResponseStatusCode = response.getStatusLine().getStatusCode();
			log.debug("Edit user account request status code: " + httpResponseStatusCode);

			final String responseString = response.getResponseBodyToString();
			if(responseString != null){
				log.info("edit account Raw response: "+responseString);
				
				final HashMap<String, Object> responseJson = (HashMap<String, Object>) VPJsonParser.jsonToMap(responseString);
				
				final String editUserAccountStatusCodeString =  (String) responseJson.get(KEY_SERVER_RESPONSE_RESULT);
				if(editUserAccountStatusCodeString != null){
					final int editUserAccountStatusCodeValue = Integer.parseInt(editUserAccountStatusCodeString);
					editUserAccountStatus = WebServiceStatusCodeResponse.valueOf(editUserAccountStatusCodeValue);
				}

				
				if(httpResponseStatusCode == 200){
					if(editUserAccountStatus == WebServiceStatusCodeResponse.SUCCESS){
						
						final boolean hasAcceptedPrivacyValue = Boolean.parseBoolean((String) responseJson.get(KEY_SERVER_RESPONSE_PRIVACY));
						final boolean hasAcceptedThirdPartyValue = Boolean.parseBoolean((String) responseJson.get(KEY_SERVER_RESPONSE_PRIVACY_THIRD_PARTY));
						
						mUser.setHasAcceptedPrivacy(hasAcceptedPrivacyValue);
						mUser.setHasAcceptedThirdPartyPrivacy(hasAcceptedThirdPartyValue);
	
						storeUserData();
					}				
					
				}
			}
		}
		
		return editUserAccountStatus;
	}
	
	/**
	 * Returns the entity's content stream, or null when the entity is null or getContent throws; a
	 * caught exception is only printed.
	 */
	protected InputStream getResponseContent(final HttpEntity httpEntity){
		
		InputStream is = null;
		
		if(httpEntity != null){
			try {
				is = httpEntity.getContent();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		
		return is;
	}
	
}
