/*
 * Builds relative web-service paths and their query strings. Each route getter fills one of the
 * positional templates below with String.format, URL-encodes only the issue code among its
 * arguments, and appends getQueryString of the caller's parameter map. getDefaultParams and
 * getDefaultUpdateConfParams build the usual parameter maps from the application configuration,
 * the web service and device data. The update-configuration map also carries a list of
 * screen-resource sets chosen through getResourcesIdentifier. The two static fields that read
 * application state are set once, when the class is first initialized.
 */
package com.selsaria.viewerplus.core.data.ws;

import android.os.Build;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.utils.VPUtilities;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * Collection of web services paths.
 */
public final class Routes {

	/**
	 * Templates use positional %1$s to %4$s placeholders, so each getter must pass its arguments
	 * in template order. Every template is a bare path starting with a slash, with no host part.
	 */
	public static final String CATALOG = "/catalog/%1$s";
	public static final String EXTERNAL_CATALOG = "/user/getExternalCatalog";
	/**
	 * This template has no trailing slash; getIssueRoute adds one before the query.
	 */
	public static final String ISSUE = "/issue/%1$s"; 
	
	public static final String ISSUE_BASE = "/issue/%1$s/pdf";
	public static final String ISSUE_PAGES = "/issue/%1$s/pages/%2$s";
	/**
	 * Filled in the order issue code, position, format, resolution; e.g. ("A1", "3", "pdf",
	 * "high") gives /issue/A1/page/3/pdf/high.
	 */
	public static final String ISSUE_PAGE = "/issue/%1$s/page/%2$s/%3$s/%4$s";
	public static final String ISSUE_PAGES_SIZE = "/issue/%1$s/pdfSize";
	public static final String ISSUE_COVER = "/issue/%1$s/cover/%2$s";
	public static final String ISSUE_RASTER = "/issue/%1$s/raster/%2$s";
	public static final String ISSUE_EXTRAS = "/issue/%1$s/extras";
	public static final String ISSUE_ARTICLES = "/issue/%1$s/articles";
	public static final String ISSUE_TOOLS = "/issue/%1$s/tools";
	public static final String ISSUE_EXTRAS_COMMON = "/issue/%1$s/extras/common";
	public static final String ISSUE_EXTRAS_PAGE = "/issue/%1$s/extras/page/%2$s";
	public static final String ISSUE_EXTRAS_RESOURCE = "/issue/%1$s/extras/%2$s";
	public static final String ISSUE_SEARCHDATA = "/issue/%1$s/searchdata";
	
	public static final String ADVERTISING_DESCRIPTOR = "/advertising/%1$s/descriptor";
	public static final String ADVERTISING_BANNER = "/advertising/%1$s/%2$s/%3$s";
	
	public static final String GET_AUTHORIZATIONS = "/getAuthorizations";
	public static final String SEND_RECEIPTS = "/sendReceipts";
	public static final String GET_ACTIVE_SUBSCRIPTIONS = "/getActiveSubscriptions";
	public static final String GET_DOWNLOAD_TICKET = "/authorizationTicket/%1$s";

	public static final String UPDATE_CONFIGURATION = "/application/%1$s/update/configuration";
	
	/**
	 * Computed once at class initialization; every parameter map built below reuses this value.
	 */
	protected static final String androidDeviceId = VPUtilities.getAndroidDeviceId();
	/**
	 * Maps each identifier that getResourcesIdentifier can build to a comma-separated list
	 * beginning with that identifier itself. The ten keys are every combination of an optional
	 * sw533dp- prefix with one of five density names, so each identifier the method returns has an
	 * entry.
	 */
	private static final HashMap<String, String> FALLBACK_RESOURCES_IDENTIFIER = new HashMap<String, String>();
	static {
		FALLBACK_RESOURCES_IDENTIFIER.put("mdpi", "mdpi");
		FALLBACK_RESOURCES_IDENTIFIER.put("sw533dp-mdpi", "sw533dp-mdpi,mdpi");
		FALLBACK_RESOURCES_IDENTIFIER.put("hdpi", "hdpi");
		FALLBACK_RESOURCES_IDENTIFIER.put("sw533dp-hdpi", "sw533dp-hdpi,hdpi");
		FALLBACK_RESOURCES_IDENTIFIER.put("xhdpi", "xhdpi");
		FALLBACK_RESOURCES_IDENTIFIER.put("sw533dp-xhdpi", "sw533dp-xhdpi,xhdpi");
		FALLBACK_RESOURCES_IDENTIFIER.put("xxhdpi", "xxhdpi");
		FALLBACK_RESOURCES_IDENTIFIER.put("sw533dp-xxhdpi", "sw533dp-xxhdpi,xxhdpi");
		// Only the xxxhdpi entries add a lower density; e.g. sw533dp-xxxhdpi yields four names
		// ending with xxhdpi.
		FALLBACK_RESOURCES_IDENTIFIER.put("xxxhdpi", "xxxhdpi,xxhdpi");
		FALLBACK_RESOURCES_IDENTIFIER.put("sw533dp-xxxhdpi", "sw533dp-xxxhdpi,xxxhdpi,sw533dp-xxhdpi,xxhdpi");
	}
	
	/**
	 * Read from the configuration once at class initialization, so later changes to that setting
	 * are not seen through this field.
	 */
	public static final boolean multiServer = VPApplication.getInstance().getVPConfiguration().getMultiServerSupport();
	
	
	public static final String getCatalogRoute(String appId, Map<String, String> additionalParams) {
		// appId is inserted without encoding, unlike issue codes.
		return String.format(CATALOG, appId) + getQueryString(additionalParams);
	}
	
	public static final String getExternalCatalogRoute(Map<String, String> additionalParams) {
		// The template has no placeholders, so String.format returns it unchanged.
		return String.format(EXTERNAL_CATALOG) + getQueryString(additionalParams);
	}
	
	public static final String getIssueRoute(String issueCode, Map<String, String> additionalParams) {
		// The extra slash sits between path and query: code "A B" gives /issue/A+B/ with null
		// params and /issue/A+B/?k=v with params.
		return String.format(ISSUE, encodeUtf8(issueCode)) +"/"+ getQueryString(additionalParams);
	}
	
	public static final String getIssueBaseRoute(String issueCode, Map<String, String> additionalParams) {
		return String.format(ISSUE_BASE, encodeUtf8(issueCode)) + getQueryString(additionalParams);
	}
	
	public static final String getIssuePagesRoute(String issueCode, String format, Map<String, String> additionalParams) {
		// format is inserted as given; only issueCode is encoded.
		return String.format(ISSUE_PAGES, encodeUtf8(issueCode), format) + getQueryString(additionalParams);
	}
	
	public static final String getIssuePageRoute(String issueCode, String position, String format, String resolution, Map<String, String> additionalParams) {
		return String.format(ISSUE_PAGE, encodeUtf8(issueCode), position, format, resolution) + getQueryString(additionalParams);
	}

	public static final String getIssuePdfsSizeRoute(String issueCode, Map<String, String> additionalParams) {
		return String.format(ISSUE_PAGES_SIZE, encodeUtf8(issueCode)) + getQueryString(additionalParams);
	}
	
	public static final String getIssueCoverRoute(String issueCode, String resolution, Map<String, String> additionalParams) {
		return String.format(ISSUE_COVER, encodeUtf8(issueCode), resolution) + getQueryString(additionalParams);
	}
	
	public static final String getIssueExtrasRoute(String issueCode, Map<String, String> additionalParams) {
		return String.format(ISSUE_EXTRAS, encodeUtf8(issueCode)) + getQueryString(additionalParams);
	}
	
	public static final String getIssueExtrasResourceRoute(String issueCode, String filename, Map<String, String> additionalParams) {
		// filename is not encoded, so a value containing a slash adds path segments.
		return String.format(ISSUE_EXTRAS_RESOURCE, encodeUtf8(issueCode), filename) + getQueryString(additionalParams);
	}
	
	public static final String getIssueExtrasCommon(String issueCode, Map<String, String> additionalParams) {
		return String.format(ISSUE_EXTRAS_COMMON, encodeUtf8(issueCode)) + getQueryString(additionalParams);
	}
	
	public static final String getIssueExtrasPage(String issueCode, String pagePosition, Map<String, String> additionalParams) {
		return String.format(ISSUE_EXTRAS_PAGE, encodeUtf8(issueCode), pagePosition) + getQueryString(additionalParams);
	}	
	
	public static final String getIssueArticlesRoute(String issueCode, Map<String, String> additionalParams) {
		return String.format(ISSUE_ARTICLES, encodeUtf8(issueCode)) + getQueryString(additionalParams);
	}
	
	public static final String getIssueRasterRoute(String issueCode, String resolution, Map<String, String> additionalParams) {
		return String.format(ISSUE_RASTER, encodeUtf8(issueCode), resolution) + getQueryString(additionalParams);
	}
	
	public static final String getIssueToolsRoute(String issueCode, Map<String, String> additionalParams) {
		return String.format(ISSUE_TOOLS, encodeUtf8(issueCode)) + getQueryString(additionalParams);
	}
	
	public static final String getIssueSearchdataRoute(String issueCode, Map<String, String> additionalParams) {
		return String.format(ISSUE_SEARCHDATA, encodeUtf8(issueCode)) + getQueryString(additionalParams);
	}
	
	public static final String getSendReceiptsRoute(Map<String, String> additionalParams) {
		// Fixed paths have no placeholders, so they are concatenated directly without
		// String.format.
		return SEND_RECEIPTS + getQueryString(additionalParams);
	}
	
	public static final String getGetAuthorizationsRoute(Map<String, String> additionalParams) {
		return GET_AUTHORIZATIONS + getQueryString(additionalParams);
	}
	
	public static final String getActiveSubscriptions(Map<String, String> additionalParams) {
		return GET_ACTIVE_SUBSCRIPTIONS + getQueryString(additionalParams);
	}
	
	public static final String getAdvertisingDescriptorDownloadRoute(String appId, Map<String, String> additionalParams) {
		return String.format(ADVERTISING_DESCRIPTOR, appId) + getQueryString(additionalParams);
	}
	
	public static final String getAdvertisingBannerDownloadRoute(String appId, String setName, String fileName, Map<String, String> additionalParams) {
		// setName and fileName are inserted unencoded after appId.
		return String.format(ADVERTISING_BANNER, appId, setName, fileName) + getQueryString(additionalParams);
	}
	
	public static final String getDownloadTicketRoute(String issueCode, Map<String, String> additionalParams) {
		// issueCode is encoded here, and a '/' precedes the query as in getIssueRoute.
		return String.format(GET_DOWNLOAD_TICKET, encodeUtf8(issueCode)) +"/"+ getQueryString(additionalParams);
	}
	
	public static final String getDownloadConfigurationRoute(String appId, Map<String, String> additionalParams) {
		return String.format(UPDATE_CONFIGURATION, appId) + getQueryString(additionalParams);
	}
	
	/**
	 * Returns a new HashMap on each call, so callers can add entries before passing it to
	 * getQueryString. The type and test_password entries depend on the web service's test-catalog
	 * flag, and the password is the second element of getCatalogCredentials.
	 */
	public static final Map<String, String> getDefaultParams(String platform) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("device_id", androidDeviceId);
		params.put("platform", platform);
		params.put("app_name", VPApplication.getInstance().getVPConfiguration().getAppId());
		params.put("app_version", VPUtilities.getAppVersionName());
		params.put("device_model", VPUtilities.getDeviceModel());
		params.put("store", VPApplication.getInstance().getVPConfiguration().getStore().getWSStoreString());
		
		if(VPApplication.getInstance().getWebservice().isTestCatalogActive()) {
			params.put("type", "test");
			params.put("test_password", VPApplication.getInstance().getWebservice().getCatalogCredentials().second);
		} else {
			params.put("type", "production");
		}
		
		return params;
	}
	
	/**
	 * Unlike getDefaultParams, this adds v, brand, device type, language and resources, takes
	 * device_model from Build.MODEL rather than VPUtilities, and has no type or test entries.
	 */
	public static final Map<String, String> getDefaultUpdateConfParams(String platform, int version) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("app_name", VPApplication.getInstance().getVPConfiguration().getAppId());
		params.put("app_version", VPUtilities.getAppVersionName());
		params.put("device_id", androidDeviceId);
		params.put("platform", platform);
		params.put("v", String.valueOf(version));
		params.put("device_brand", Build.MANUFACTURER);
		params.put("device_model", Build.MODEL);
		// Reads the same isTablet boolean resource that getResourcesIdentifier uses for its
		// prefix.
		params.put("device_type", VPApplication.getInstance().getResources().getBoolean(R.bool.isTablet) ? "tablet" : "smartphone");
		params.put("store", VPApplication.getInstance().getVPConfiguration().getStore().getWSStoreString());
		params.put("language", getDeviceLanguageString());
		// The lookup always finds a key because every identifier getResourcesIdentifier builds is
		// in the map; e.g. a tablet at 480 dpi gives sw533dp-xxxhdpi.
		params.put("resources", FALLBACK_RESOURCES_IDENTIFIER.get(getResourcesIdentifier()));
		
		return params;
	}
	
	/**
	 * Builds the resource qualifier (optional tablet prefix plus density bucket)
	 * used as key into FALLBACK_RESOURCES_IDENTIFIER.
	 */
	private static String getResourcesIdentifier() {
		// Starts empty so a phone gets only the density name.
		String id = "";
		
		boolean isTablet = VPApplication.getInstance().getResources().getBoolean(R.bool.isTablet);
		if(isTablet) {
			id += "sw533dp-";
		}
		
		// Upper bounds are inclusive and tested in rising order, so the first match wins: 240 dpi
		// passes 213 and lands in xhdpi, 120 and 160 both give mdpi, and anything over 560 still
		// gives xxxhdpi.
		int density = VPApplication.getInstance().getResources().getDisplayMetrics().densityDpi;
		if(density <= 120) {
			id += "mdpi";
		} else if(density <= 160) {
			id += "mdpi";
		} else if(density <= 213) {
			id += "hdpi";
		} else if(density <= 320) {
			id += "xhdpi";
		} else if(density <= 400) {
			id += "xxhdpi";
		} else if(density <= 560) {
			id += "xxxhdpi";
		} else {
			id += "xxxhdpi";
		}
		
		return id;
	}
	/**
	 * Returns the user's current language abbreviation, e.g. "en".
	 * @return the abbreviation.
	 */
	private static String getDeviceLanguageString() {
			return Locale.getDefault().getLanguage();
	}
	
	/**
	 * Returns an empty string for null but a lone "?" for an empty map. Keys are appended as
	 * given, while values are percent-encoded. Pairs follow the map's iteration order, which a
	 * HashMap does not fix. Each value must be non-null, since it goes straight to
	 * URLEncoder.encode.
	 */
	public static final String getQueryString(Map<String, String> additionalParams) {
		if(additionalParams == null) {
			return "";
		}
		
		Iterator<String> iterator = additionalParams.keySet().iterator();
		
		StringBuilder sb = new StringBuilder();
			sb.append("?");
			while(iterator.hasNext()) {
				String key = iterator.next();
				try {
					sb.append(key +"="+ URLEncoder.encode(additionalParams.get(key), "UTF-8"));
				} catch(UnsupportedEncodingException e) {
					// Will never happen
					sb.append(key +"="+ additionalParams.get(key));
				}
				
				// Checked after each pair so that an ampersand goes only between pairs; e.g. {a=1,
				// b=2} gives ?a=1&b=2, in either order, with no trailing ampersand.
				if(iterator.hasNext()) {
					sb.append("&");
				}
			}
		
		return sb.toString();
	}
	
	/**
	 * Encodes in form style: spaces become + and a slash becomes %2F, so an issue code stays one
	 * path segment; e.g. "A B/1" gives "A+B%2F1". On UnsupportedEncodingException the input is
	 * returned unchanged.
	 */
	private static String encodeUtf8(String notEncoded) {
		String encoded;
		try {
			encoded = URLEncoder.encode(notEncoded, "UTF-8");
		} catch(UnsupportedEncodingException e) {
			encoded = notEncoded;
		}
		return encoded;
	}
}
