/*
 * Declares the operations a web-service implementation offers for fetching catalogs, issue
 * resources, tickets, configuration and advertising. Download methods come in two shapes. Most
 * return a DownloadRunnable and report through an OnProgressUpdateCallback. A smaller set returns
 * an IssueDownloadRunnable bound to an IssueDownloadService and its IssueRunnable listener. The
 * onPrepare methods each take an output-file map and a parameter map and return nothing.
 * Routes.getDefaultParams reads isTestCatalogActive, and the second element of
 * getCatalogCredentials, to set its type and test_password parameters.
 */
package com.selsaria.viewerplus.core.data.ws.interfaces;

import android.util.Pair;

import com.selsaria.viewerplus.core.data.service.IssueDownloadService;
import com.selsaria.viewerplus.core.data.service.runnable.DownloadRunnable;
import com.selsaria.viewerplus.core.data.service.runnable.IssueDownloadRunnable;
import com.selsaria.viewerplus.core.data.service.runnable.OnProgressUpdateCallback;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;

import java.util.HashMap;
import java.util.Map;

/**
 * Contract for the web services.
 */
public interface IWebService {

	/**
	 * @return true if test catalog is active
	 */
	public boolean isTestCatalogActive();
	
	/**
	 * Returns the catalog credentials.
	 * @return The user name and password.
	 */
	public Pair<String, String> getCatalogCredentials();
	
	/**
	 * @return URL of the server to be used to download issue resources.
	 */
	public String getServerBaseUrl(final Long downloadServerId);
	
	/**
	 * Takes the version as an int, the same type Routes.getDefaultUpdateConfParams sends as its v
	 * parameter, and takes output files as a HashMap rather than a Map.
	 */
	public DownloadRunnable updateConfiguration(HashMap<String, String> outputFiles, int configurationVersion, OnProgressUpdateCallback callback);

	/**
	 * Takes an API URL string directly instead of a catalog item; the matching preparation hook is
	 * onPrepareDownloadCatalog.
	 */
	public DownloadRunnable downloadCatalog(String apiUrl, OnProgressUpdateCallback callback);
	
	/**
	 * Routes.getDownloadTicketRoute builds a ticket path from an issue code, while this method
	 * receives the whole catalog item.
	 */
	public DownloadRunnable getTicket(final ICatalogItem issue, final OnProgressUpdateCallback callback);
	
	/**
	 * Overloaded: this form reports through a callback and returns a DownloadRunnable, while the
	 * form below that takes a service and listener returns an IssueDownloadRunnable. The two
	 * differ in argument count, so a null last argument still selects one form without a cast.
	 */
	public DownloadRunnable downloadIssueDescriptor(final ICatalogItem issue, final OnProgressUpdateCallback callback);
	
	public DownloadRunnable downloadIssuePdfsSize(final ICatalogItem issue, final OnProgressUpdateCallback callback);
	
	/**
	 * Page-level methods take an IPage in addition to the catalog item.
	 */
	public DownloadRunnable downloadIssuePagePdf(final ICatalogItem issue, final IPage page, final OnProgressUpdateCallback callback);
	
	public DownloadRunnable downloadIssueCover(final ICatalogItem issue, final String resolution, final OnProgressUpdateCallback callback);
	
	public DownloadRunnable downloadIssueRaster(final ICatalogItem issue, final String resolution, final OnProgressUpdateCallback callback);
	
	public DownloadRunnable downloadIssuePagesZip(final ICatalogItem issue, final OnProgressUpdateCallback callback);
	
	public DownloadRunnable downloadIssueSearchData(final ICatalogItem issue, final OnProgressUpdateCallback callback);
	
	public DownloadRunnable downloadIssueExtras(final ICatalogItem issue, final OnProgressUpdateCallback callback);
	
	public DownloadRunnable downloadIssueArticles(final ICatalogItem issue, final OnProgressUpdateCallback callback);
	
	public DownloadRunnable downloadIssueExtrasCommon(final ICatalogItem issue, final OnProgressUpdateCallback callback);
	
	/**
	 * Takes the page as an int, while Routes.getIssueExtrasPage takes the position as a String.
	 */
	public DownloadRunnable downloadIssueExtrasPage(final ICatalogItem issue, final int pageNumber, final OnProgressUpdateCallback callback);
	
	public DownloadRunnable downloadIssuePageRaster(final ICatalogItem issue, final IPage page, final OnProgressUpdateCallback callback);
	
	public DownloadRunnable downloadIssueExtrasResource(final ICatalogItem issue, final String resource, final OnProgressUpdateCallback callback);
	
	/**
	 * The only download method here without a catalog item or a map; the banner is identified by a
	 * base URL, item, size, fallback dimensions and tag, all strings.
	 */
	public DownloadRunnable downloadBanner(final String advertisingBaseUrl, final String item, final String size, final String fallbackDimensions, final String tag, final OnProgressUpdateCallback callback);
	
	/**
	 * Takes tags as a HashMap rather than a Map.
	 */
	public DownloadRunnable downloadAdvertisingDescriptor(HashMap<String, String> tags, final OnProgressUpdateCallback callback);
	
	/**
	 * Each method from here up to the onPrepare hooks has a callback-based counterpart above,
	 * except downloadIssueTools, which exists only in this service-bound form.
	 */
	public IssueDownloadRunnable downloadIssueDescriptor(final ICatalogItem issue, final IssueDownloadService service, final IssueDownloadService.IssueRunnable listener);
	
	public IssueDownloadRunnable downloadIssueTools(final ICatalogItem issue, final IssueDownloadService service, final IssueDownloadService.IssueRunnable listener);
	
	public IssueDownloadRunnable downloadIssueArticles(final ICatalogItem issue, final IssueDownloadService service, final IssueDownloadService.IssueRunnable listener);
	
	public IssueDownloadRunnable downloadIssueExtras(final ICatalogItem issue, final IssueDownloadService service, final IssueDownloadService.IssueRunnable listener);
	
	public IssueDownloadRunnable downloadIssueExtrasCommon(final ICatalogItem issue, final IssueDownloadService service, final IssueDownloadService.IssueRunnable listener);
	
	public IssueDownloadRunnable downloadIssuePagesZip(final ICatalogItem issue, final IssueDownloadService service, final IssueDownloadService.IssueRunnable listener);
	
	public IssueDownloadRunnable downloadIssueSearchData(final ICatalogItem issue, final IssueDownloadService service, final IssueDownloadService.IssueRunnable listener);
	
	/**
	 * Resolution comes before the service and listener, in the same position it holds in the
	 * callback form.
	 */
	public IssueDownloadRunnable downloadIssueRaster(final ICatalogItem issue, final String resolution, final IssueDownloadService service, final IssueDownloadService.IssueRunnable listener);
	
	/**
	 * Seventeen hooks, one for each callback-based download above except updateConfiguration. Each
	 * takes an output-file map and a parameter map and returns nothing, so any effect goes through
	 * those maps or the implementation's own state.
	 */
	public void onPrepareDownloadCatalog(Map<String, String> outputFiles, Map<String, String> params);
	public void onPrepareDownloadAdvertisingDescriptor(Map<String, String> outputFiles, Map<String, String> params);
	public void onPrepareDownloadBanner(Map<String, String> outputFiles, Map<String, String> params);
	public void onPrepareGetTicket(Map<String, String> outputFiles, Map<String, String> params);
	public void onPrepareDownloadIssueDescriptor(Map<String, String> outputFiles, Map<String, String> params);
	public void onPrepareDownloadIssuePdfSize(Map<String, String> outputFiles, Map<String, String> params);
	public void onPrepareDownloadIssuePagePdf(Map<String, String> outputFiles, Map<String, String> params);
	public void onPrepareDownloadIssueCover(Map<String, String> outputFiles, Map<String, String> params);
	public void onPrepareDownloadIssueRaster(Map<String, String> outputFiles, Map<String, String> params);
	public void onPrepareDownloadIssuePagesZip(Map<String, String> outputFiles, Map<String, String> params);
	public void onPrepareDownloadIssueSearchData(Map<String, String> outputFiles, Map<String, String> params);
	public void onPrepareDownloadIssueExtras(Map<String, String> outputFiles, Map<String, String> params);
	public void onPrepareDownloadIssueArticles(Map<String, String> outputFiles, Map<String, String> params);
	public void onPrepareDownloadIssueExtrasCommon(Map<String, String> outputFiles, Map<String, String> params);
	public void onPrepareDownloadIssueExtrasPage(Map<String, String> outputFiles, Map<String, String> params);
	public void onPrepareDownloadIssuePageRaster(Map<String, String> outputFiles, Map<String, String> params);
	public void onPrepareDownloadIssueExtrasResource(Map<String, String> outputFiles, Map<String, String> params);
}
