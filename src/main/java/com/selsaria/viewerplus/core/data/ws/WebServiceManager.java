/*
 * Builds the network requests that the reader app sends to its content and purchase servers. Most
 * download methods follow one sequence: take the platform's default query parameters, add the
 * logged-in user's id and session-token header, add the item's sku and any stored authorization
 * id, let an overridable onPrepare hook edit both maps, add test-catalog parameters, then join a
 * server base URL with a route and pair it with a local target file in a runnable that the caller
 * executes later. The variants that take an IssueDownloadService wrap the same request in an
 * IssueDownloadRunnable, which adds an unzip step into the issue's folders. Receipts,
 * authorizations and subscriptions are fetched instead with blocking HTTP calls made here and
 * parsed with Jackson. Test-catalog state lives in shared preferences and is read again on every
 * request, so logging in or out affects each request built afterwards.
 */
package com.selsaria.viewerplus.core.data.ws;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.util.Pair;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.data.files.FileManager;
import com.selsaria.viewerplus.core.data.files.IFileManager;
import com.selsaria.viewerplus.core.data.service.IssueDownloadService;
import com.selsaria.viewerplus.core.data.service.enums.DownloadResult;
import com.selsaria.viewerplus.core.data.service.runnable.DownloadRunnable;
import com.selsaria.viewerplus.core.data.service.runnable.IssueDownloadRunnable;
import com.selsaria.viewerplus.core.data.service.runnable.OnProgressUpdateCallback;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;
import com.selsaria.viewerplus.core.data.ws.interfaces.IWebService;
import com.selsaria.viewerplus.core.purchase.receipts.pojo.ReceiptResponse;
import com.selsaria.viewerplus.core.purchase.receipts.pojo.SendReceipt;
import com.selsaria.viewerplus.core.user.AbstractVPUserManager;
import com.selsaria.viewerplus.core.utils.VPUtilities;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Class for managing remote services
 *
 * Shared Pref (SP)
 * -- Vine questo salvato quando effetuiamo una sessio di test , appId Ë "appId" , password "testPassword"
 */
public class WebServiceManager implements IWebService {

    private static final Logger log = LoggerFactory.getLogger(WebServiceManager.class);

    /**
     * Timeouts in milliseconds, 60 s for socket reads and 20 s for connecting. Only sendReceipts,
     * getAuthorizations and getActiveSubscriptions apply them to the HTTP clients they create.
     */
    private static final int DEFAULT_SOCKET_TIMEOUT = 60000;
    private static final int DEFAULT_CONNECTION_TIMEOUT = 20000;

    /**
     * These are the shared-preferences file and the key names for the test-catalog session.
     * isTestCatalogActive, getCatalogCredentials, loginTestCatalog and logoutTestCatalog all read
     * or write these exact names, so renaming one changes how the others see the session.
     */
    public static final String TEST_CATALOG_PREFERENCES = "login";
    public static final String TEST_CATALOG_APP_ID = "appId";
    public static final String TEST_CATALOG_PASSWORD = "testPassword";

    /**
     * Used only by getActiveSubscriptions, for the external cache directory and the file read on
     * fallback.
     */
    private Context context;

    private VPConfiguration conf;

    /**
     * Taken from the configuration's contents-service setting. Catalog, advertising and
     * configuration routes always start with it; issue routes start with it only while
     * multi-server support is off.
     */
    private String masterUrl;

    /**
     * When true, getServerBaseUrl derives a separate host from each item id instead of returning
     * masterUrl.
     */
    private boolean multiServerSupport = false;

    /**
     * This field and the two below are static but assigned in every constructor call, so all
     * instances share the values read by the most recently built one.
     */
    private static IFileManager mFileManager;

    private static AbstractVPUserManager mUserManager;

    /**
     * When set, page routes use the "vpp" extension instead of "pdf", and page archives are
     * unpacked through a "vpp" subfolder.
     */
    private static boolean mCipheredContents;


    /**
     * Everything comes from the application singleton. The configuration is dereferenced right
     * away, so VPApplication must already have it in place before an instance is created.
     */
    public WebServiceManager(Context context){
        this.context=context;

        conf = VPApplication.getInstance().getVPConfiguration();

        masterUrl = conf.getContentsWS();

        multiServerSupport = conf.getMultiServerSupport();

        mFileManager = VPApplication.getInstance().getFileManager();

        mUserManager = VPApplication.getInstance().getUserManager();

        mCipheredContents = conf.areCipheredContents();
    }

    /**
     * Empty hook. Each onPrepare method receives the live query and header maps just before the
     * URL is built, and the same maps then go to the route builder and the runnable. An override
     * can add or replace entries, and the change reaches that one request.
     */
    @Override
    public void onPrepareGetTicket(Map<String, String> queryString, Map<String, String> headers){

    }

    /**
     * Creates the runnable for an issue's download ticket. Unlike the page and archive requests,
     * it never calls injectTestParams. Every ticket targets the same ".ticket" file in the base
     * files directory, so each download replaces the previous ticket on disk.
     */
    @Override
    public DownloadRunnable getTicket(ICatalogItem item,OnProgressUpdateCallback callback){

        log.debug("getTicket");

        DownloadRunnable runnable;

        Map<String, String> queryString = Routes.getDefaultParams(conf.getCatalogPlatform());

        Map<String, String> headerParams = new HashMap<String, String>();

        // Among the download routes, only the ticket request adds app_name. The purchase calls
        // further down also send it.
        queryString.put("app_name", conf.getAppId());

        // A logged-in user is sent as a query parameter, under whatever key name the user manager
        // supplies, and the session token travels as a header. Anonymous requests carry neither.
        if(mUserManager.isUserLoggedIn()){
            queryString.put(mUserManager.getParamUserIdKey(), mUserManager.getUser().getId());
            headerParams.put(mUserManager.getParamSessionTokenKey(), mUserManager.getUserSessionToken());
        }

        // The catalog holds any authorization recorded for this sku. auth_id is added only when
        // one exists, so an item without one is requested by sku alone.
        String authorizationId = VPApplication.getInstance().getCatalogManager().getCatalog().getAuthorizationId(item.getSku());

        queryString.put("sku",item.getSku());

        if (authorizationId != null) {
            queryString.put("auth_id",authorizationId);
        }

        log.debug("issue:" + item );

        onPrepareGetTicket(queryString,headerParams);

        // The host depends on the numeric item id, through getServerBaseUrl, while the route
        // depends on the issue code.
        String downloadUrl = getServerBaseUrl(item.getId()) + Routes.getDownloadTicketRoute(item.getIssueCode(),queryString);
        log.debug("getTicket URL : " + downloadUrl);

        File baseFilesDir = mFileManager.getBaseFileDir();
        File file = new File(baseFilesDir + File.separator + ".ticket");
        runnable = new DownloadRunnable("TICKET_" + item.getIssueCode(),downloadUrl, file,callback, headerParams);

        return runnable;
    }

    @Override
    public void onPrepareDownloadCatalog(Map<String, String> queryString, Map<String, String> headers){

    }

    /**
     * The catalog always comes from masterUrl, whatever multi-server support says, and is written
     * to the catalog database file that the file manager gives for this appId. No user or test
     * parameters are added here, only the defaults and whatever the hook puts in.
     */
    @Override
    public DownloadRunnable downloadCatalog(String appId, OnProgressUpdateCallback callback) {
        log.debug("downloadCatalog: " + appId);

        DownloadRunnable catalogDownloadRunnable;

        String platform = conf.getCatalogPlatform();

        Map<String, String> queryString = Routes.getDefaultParams(platform);
        Map<String, String> headerParams = new HashMap<String, String>();

        onPrepareDownloadCatalog(queryString,headerParams);

        // The appId is passed in rather than read from the configuration, which lets
        // loginTestCatalog and logoutTestCatalog fetch the catalog of a test app.
        String downloadUrl = masterUrl + Routes.getCatalogRoute(appId, queryString);

        File file = mFileManager.getCatalogDescriptorDatabase(appId);

        catalogDownloadRunnable = new DownloadRunnable("CATALOG_" + appId,downloadUrl, file, callback,headerParams);


        return catalogDownloadRunnable;
    }

    @Override
    public void onPrepareDownloadIssueDescriptor(Map<String, String> queryString, Map<String, String> headers){

    }

    /**
     * The descriptor request carries only the default parameters and any hook additions: no user,
     * sku, authorization or test values. It saves to "<issueCode>_descriptor.zip".
     */
    @Override
    public DownloadRunnable downloadIssueDescriptor(ICatalogItem item,OnProgressUpdateCallback callback){
        log.debug("downloadIssueDescriptor");
        DownloadRunnable downloadIssueDescriptorRunnable;

        Map<String,String> queryString = Routes.getDefaultParams(conf.getCatalogPlatform());
        Map<String, String> headerParams = new HashMap<String, String>();

        onPrepareDownloadIssueDescriptor(queryString,headerParams);

        String downloadUrl = getServerBaseUrl(item.getId()) + Routes.getIssueRoute(item.getIssueCode(),queryString);

        log.info("Descriptor url " + downloadUrl);

        File baseFilesDir = mFileManager.getBaseFileDir();
        File file = new File(baseFilesDir + File.separator + item.getIssueCode() + "_descriptor.zip");

        downloadIssueDescriptorRunnable = new DownloadRunnable("DESCRIPTOR_"+item.getIssueCode(),downloadUrl, file, callback,headerParams);
        return downloadIssueDescriptorRunnable;
    }

    @Override
    public void onPrepareDownloadIssuePagePdf(Map<String, String> queryString, Map<String, String> headers){

    }

    /**
     * Fetches one page as a document. Test parameters are added after the hook, so any "type" or
     * "test_password" value the hook sets is overwritten while a test catalog is active.
     */
    @Override
    public DownloadRunnable downloadIssuePagePdf(ICatalogItem item,IPage page, OnProgressUpdateCallback callback){
        log.debug("downloadIssuePagePdf");

        DownloadRunnable downloadIssuePageRunnable;

        Map<String,String> queryString = Routes.getDefaultParams(conf.getCatalogPlatform());
        Map<String,String> headerParams = new HashMap<String,String>();

        if(mUserManager.isUserLoggedIn()){
            queryString.put(mUserManager.getParamUserIdKey(),mUserManager.getUser().getId());
            headerParams.put(mUserManager.getParamSessionTokenKey(), mUserManager.getUserSessionToken());
        }

        String authorizationId = VPApplication.getInstance().getCatalogManager().getCatalog().getAuthorizationId(item.getSku());

        queryString.put("sku",item.getSku());
        if (authorizationId != null) {
            queryString.put("auth_id", authorizationId);
        }
        log.debug("issue:" + item + " page:" + page);

        onPrepareDownloadIssuePagePdf(queryString, headerParams);

        injectTestParams(queryString, headerParams);

        // The extension must match what the server stores. It switches with the ciphered-contents
        // setting, the same way downloadIssuePagesZip does.
        String extension = "pdf";
        if(mCipheredContents){
            extension = "vpp";
        }

        // The route gets the page number as padded by the file manager and null where the raster
        // request passes a size. The local file is addressed by issue id and raw position instead.
        String downloadUrl = getServerBaseUrl(item.getId()) + Routes.getIssuePageRoute(item.getIssueCode(), mFileManager.getPaddedPageString(page.getPosition()),extension,null,queryString);
        log.debug("downloadIssuePagePdf URL : " + downloadUrl);

        File pageFile = mFileManager.getIssuePdfPage(page.getIssueId(),page.getPosition(),true);
        downloadIssuePageRunnable = new DownloadRunnable("PAGE " + page.getPosition() ,downloadUrl,pageFile,callback,headerParams);

        return downloadIssuePageRunnable;
    }

    /**
     * Does nothing unless a test appId is stored. It then sets type=test and the stored password,
     * the second element of the credentials pair; if no password was stored, null is put under
     * "test_password". The header map is accepted but never changed.
     */
    protected void injectTestParams(Map<String, String> queryString, Map<String, String> headerParams) {
        if(isTestCatalogActive()){
            Pair<String, String> loginCredentials = getCatalogCredentials();
            queryString.put("type","test");
            queryString.put("test_password",loginCredentials.second);
        }
    }

    @Override
    public void onPrepareDownloadIssuePageRaster(Map<String, String> queryString, Map<String, String> headers) {

    }

    /**
     * Fetches one page as a JPEG at the fixed size "30". The same literal is used in the route and
     * in the local raster path, so remote size and local folder stay aligned only if both are
     * changed together.
     */
    @Override
    public DownloadRunnable downloadIssuePageRaster(ICatalogItem item, IPage page, OnProgressUpdateCallback callback) {
        log.debug("downloadIssuePageRaster");

        DownloadRunnable downloadIssuePageRunnable;

        Map<String, String> queryString = Routes.getDefaultParams(conf.getCatalogPlatform());
        Map<String, String> headerParams = new HashMap<String, String>();

        if (mUserManager.isUserLoggedIn()) {
            queryString.put(mUserManager.getParamUserIdKey(), mUserManager.getUser().getId());
            headerParams.put(mUserManager.getParamSessionTokenKey(), mUserManager.getUserSessionToken());
        }

        String authorizationId = VPApplication.getInstance().getCatalogManager().getCatalog().getAuthorizationId(item.getSku());

        queryString.put("sku",item.getSku());

        if (authorizationId != null) {
            queryString.put("auth_id", authorizationId);
        }

        log.debug("issue:" + item + " page:" + page);

        onPrepareDownloadIssuePageRaster(queryString, headerParams);

        injectTestParams(queryString, headerParams);

        // Test parameters were merged into queryString before this line, so they are part of the
        // page route.
        String downloadUrl = getServerBaseUrl(item.getId()) + Routes.getIssuePageRoute(item.getIssueCode(), mFileManager.getPaddedPageString(page.getPosition()), "jpg", "30", queryString);
        log.debug("downloadIssuePageRaster URL : " + downloadUrl);

        File pageFile = mFileManager.getIssuePageRaster(page.getIssueId(), "30", page.getPosition());
        downloadIssuePageRunnable = new DownloadRunnable("PAGE "+ page.getPosition() ,downloadUrl, pageFile, callback,headerParams);

        return downloadIssuePageRunnable;
    }

    @Override
    public void onPrepareDownloadIssueCover(Map<String, String> queryString, Map<String, String> headers){

    }

    /**
     * Cover requests send only the defaults and any hook values. The file name is the MD5 of the
     * full URL plus ".jpg" in the cache directory: each distinct issue, size or parameter set gets
     * its own file, and the same URL always maps to the same name.
     */
    @Override
    public DownloadRunnable downloadIssueCover(ICatalogItem item, String size,OnProgressUpdateCallback callback){
        log.debug("downloadIssueCover");

        DownloadRunnable downloadIssueCoverRunnable;

        Map<String,String> queryString = Routes.getDefaultParams(conf.getCatalogPlatform());
        Map<String,String> headerParams = new HashMap<String,String>();

        onPrepareDownloadIssueCover(queryString,headerParams);

        String downloadUrl = getServerBaseUrl(item.getId()) + Routes.getIssueCoverRoute(item.getIssueCode(),size,queryString);
        File cover = new File(mFileManager.getCacheDir() + File.separator + VPUtilities.md5(downloadUrl)+".jpg");

        downloadIssueCoverRunnable = new DownloadRunnable("COVER", downloadUrl,cover,callback,headerParams);

        return downloadIssueCoverRunnable;
    }

    @Override
    public void onPrepareDownloadIssueExtras(Map<String, String> queryString, Map<String, String> headers){

    }

    /**
     * "restricted" is always present. It is "true" when the user manager reports a restricted user
     * or a test catalog is active, and "false" otherwise. The runnable receives the status codes
     * 200 and 404 in addition to the usual arguments.
     */
    @Override
    public DownloadRunnable downloadIssueExtras(ICatalogItem item, OnProgressUpdateCallback callback) {
        log.debug("downloadIssueExtras");

        DownloadRunnable runnable;

        Map<String,String> platform = Routes.getDefaultParams(conf.getCatalogPlatform());
        Map<String,String> headerParams = new HashMap<String,String>();

        if(mUserManager.isUserLoggedIn()){
            platform.put(mUserManager.getParamUserIdKey(),mUserManager.getUser().getId());
            headerParams.put(mUserManager.getParamSessionTokenKey(), mUserManager.getUserSessionToken());
        }

        if(VPApplication.getInstance().getUserManager().isRestrictedUser() || isTestCatalogActive()){
            platform.put("restricted","true");
        }else{
            platform.put("restricted","false");
        }

        String authorizationId = VPApplication.getInstance().getCatalogManager().getCatalog().getAuthorizationId(item.getSku());

        platform.put("sku",item.getSku());

        if(authorizationId != null){
            platform.put("auth_id", authorizationId);
        }

        onPrepareDownloadIssueExtras(platform,headerParams);
        injectTestParams(platform,headerParams);

        String downloadUrl = getServerBaseUrl(item.getId()) + Routes.getIssueExtrasRoute(item.getIssueCode(), platform);
        log.debug("downloadIssueExtras URL : " + downloadUrl);

        // This name is the same one downloadIssueExtrasCommon uses, so the two downloads write to
        // one local path.
        File f = new File(mFileManager.getBaseFileDir() + File.separator + item.getIssueCode() + "_extras.zip");
        runnable = new DownloadRunnable("EXTRAS_"+item.getIssueCode(),downloadUrl,f,callback,headerParams, new int[]{HttpStatus.SC_OK,HttpStatus.SC_NOT_FOUND});

        return runnable;
    }

    /**
     * Same parameters, restricted flag and status codes as downloadIssueExtras; only the route and
     * the runnable label differ.
     */
    @Override
    public DownloadRunnable downloadIssueExtrasCommon(ICatalogItem item, OnProgressUpdateCallback callback){
        log.debug("downloadIssueExtraCommons");
        DownloadRunnable runnable;

        Map<String,String> platform = Routes.getDefaultParams(conf.getCatalogPlatform());
        Map<String,String> headerParams = new HashMap<String,String>();

        if(mUserManager.isUserLoggedIn()){
            platform.put(mUserManager.getParamUserIdKey(), mUserManager.getUser().getId());
            headerParams.put(mUserManager.getParamSessionTokenKey(), mUserManager.getUserSessionToken());
        }

        if(VPApplication.getInstance().getUserManager().isRestrictedUser() || isTestCatalogActive()){
            platform.put("restricted","true");
        }else{
            platform.put("restricted","false");
        }

        String authorizationId = VPApplication.getInstance().getCatalogManager().getCatalog().getAuthorizationId(item.getSku());

        platform.put("sku",item.getSku());

        if(authorizationId != null){
            platform.put("auth_id", authorizationId);
        }

        onPrepareDownloadIssueExtrasCommon(platform,headerParams);
        injectTestParams(platform,headerParams);

        String downloadUrl = getServerBaseUrl(item.getId()) + Routes.getIssueExtrasCommon(item.getIssueCode(),platform);
        log.debug("downloadIssueExtrasCommon URL : " + downloadUrl);

        File f = new File(mFileManager.getBaseFileDir() + File.separator + item.getIssueCode() + "_extras.zip");
        runnable = new DownloadRunnable("EXTRAS_COMMON_"+item.getIssueCode(), downloadUrl, f,callback,headerParams, new int[]{HttpStatus.SC_OK,HttpStatus.SC_NOT_FOUND});

        return runnable;
    }

    /**
     * Builds the same request as the callback-based extras-common method, but returns an
     * IssueDownloadRunnable bound to the download service and its main runnable, with an unzip
     * step run on the downloaded archive.
     */
    @Override
    public IssueDownloadRunnable downloadIssueExtrasCommon(final ICatalogItem item, IssueDownloadService serviceInstance, IssueDownloadService.IssueRunnable mainRunnable){
        log.debug("downloadIssueExtraCommons");
        IssueDownloadRunnable runnable;

        Map<String,String> platform = Routes.getDefaultParams(conf.getCatalogPlatform());
        HashMap<String,String> headerParams = new HashMap<String,String>();

        if(mUserManager.isUserLoggedIn()){
            platform.put(mUserManager.getParamUserIdKey(), mUserManager.getUser().getId());
            headerParams.put(mUserManager.getParamSessionTokenKey(), mUserManager.getUserSessionToken());
        }

        if(VPApplication.getInstance().getUserManager().isRestrictedUser() || isTestCatalogActive()){
            platform.put("restricted","true");
        }else{
            platform.put("restricted","false");
        }

        String authorizationId = VPApplication.getInstance().getCatalogManager().getCatalog().getAuthorizationId(item.getSku());

        platform.put("sku",item.getSku());

        if(authorizationId != null){
            platform.put("auth_id", authorizationId);
        }

        onPrepareDownloadIssueExtrasCommon(platform,headerParams);
        injectTestParams(platform, headerParams);

        String downloadUrl = getServerBaseUrl(item.getId()) + Routes.getIssueExtrasCommon(item.getIssueCode(),platform);

        File f = new File(mFileManager.getBaseFileDir() + File.separator + item.getIssueCode() + "_extras.zip");
        runnable = new IssueDownloadRunnable(serviceInstance, mainRunnable, new IssueDownloadRunnable.UnzipCallback() {

            @Override
            public void unzip(File out) {

                // The extras directory is created first so its parent surely exists. The archive
                // is then unpacked into that parent, so the entry paths in the zip are resolved
                // from the parent directory.
                File extrasDir = VPApplication.getInstance().getFileManager().getIssueExtrasDir(item.getId());

                if(!extrasDir.exists()){
                    extrasDir.mkdirs();
                }

                mFileManager.unzip(out, new File(extrasDir.getParent()), true);
            }

        },"EXTRAS_COMMON_"+item.getIssueCode(), downloadUrl, f,headerParams, new int[]{HttpStatus.SC_OK,HttpStatus.SC_NOT_FOUND});

        return runnable;
    }

    @Override
    public void onPrepareDownloadIssueExtrasCommon(Map<String, String> queryString, Map<String, String> headers){

    }


    /**
     * Extras for a single page. The route uses the padded page string and the file name uses the
     * raw position: position 5 of issue "ABC" saves to "ABC_extras_page_5.zip".
     */
    @Override
    public DownloadRunnable downloadIssueExtrasPage(ICatalogItem item, int position, OnProgressUpdateCallback callback) {
        log.debug("downloadIssueExtrasPage");
        DownloadRunnable runnable;

        Map<String,String> platform = Routes.getDefaultParams(conf.getCatalogPlatform());
        Map<String,String> headerParams = new HashMap<String,String>();

        if(mUserManager.isUserLoggedIn()){
            platform.put(mUserManager.getParamUserIdKey(), mUserManager.getUser().getId());
            headerParams.put(mUserManager.getParamSessionTokenKey(), mUserManager.getUserSessionToken());
        }

        if(VPApplication.getInstance().getUserManager().isRestrictedUser() || isTestCatalogActive()){
            platform.put("restricted","true");
        }else{
            platform.put("restricted","false");
        }

        String authorizationId = VPApplication.getInstance().getCatalogManager().getCatalog().getAuthorizationId(item.getSku());

        platform.put("sku",item.getSku());

        if(authorizationId != null){
            platform.put("auth_id", authorizationId);
        }

        onPrepareDownloadIssueExtrasPage(platform,headerParams);
        injectTestParams(platform,headerParams);

        String downloadUrl = getServerBaseUrl(item.getId()) + Routes.getIssueExtrasPage(item.getIssueCode(), mFileManager.getPaddedPageString(position),platform);
        log.debug("downloadIssueExtrasPage URL : " + downloadUrl);

        File f = new File(mFileManager.getBaseFileDir() + File.separator + item.getIssueCode() + "_extras_page_"+position+".zip");
        runnable = new DownloadRunnable("EXTRAS_"+item.getIssueCode()+"_PAGE_"+position, downloadUrl, f,callback,headerParams,new int[]{HttpStatus.SC_OK,HttpStatus.SC_NOT_FOUND});

        return runnable;
    }

    @Override
    public void onPrepareDownloadIssueExtrasPage(Map<String, String> queryString, Map<String, String> headers){

    }

    @Override
    public void onPrepareDownloadIssueExtrasResource(Map<String, String> queryString, Map<String, String> headers){

    }

    @Override
    public DownloadRunnable downloadIssueExtrasResource(ICatalogItem item, String resource, OnProgressUpdateCallback callback) {
        return null;
    }

    @Override
    public void onPrepareDownloadIssueArticles(Map<String, String> queryString, Map<String, String> headers) {

    }

    /**
     * Articles requests carry user, sku, authorization and test parameters but no restricted flag,
     * and pass 200 and 404 to the runnable.
     */
    @Override
    public DownloadRunnable downloadIssueArticles(ICatalogItem item, OnProgressUpdateCallback callback){
        log.debug("downloadIssueArticles");
        DownloadRunnable runnable;

        Map<String,String> platform = Routes.getDefaultParams(conf.getCatalogPlatform());
        Map<String,String> headerParams = new HashMap<String,String>();

        if(mUserManager.isUserLoggedIn()){
            platform.put(mUserManager.getParamUserIdKey(), mUserManager.getUser().getId());
            headerParams.put(mUserManager.getParamSessionTokenKey(), mUserManager.getUserSessionToken());
        }

        String authorizationId = VPApplication.getInstance().getCatalogManager().getCatalog().getAuthorizationId(item.getSku());

        platform.put("sku",item.getSku());

        if(authorizationId != null){
            platform.put("auth_id", authorizationId);
        }

        onPrepareDownloadIssueArticles(platform, headerParams);
        injectTestParams(platform, headerParams);

        String downloadUrl = getServerBaseUrl(item.getId()) + Routes.getIssueArticlesRoute(item.getIssueCode(), platform);
        log.debug("downloadIssueArticles URL : " + downloadUrl);

        File f = new File(mFileManager.getBaseFileDir() + File.separator + item.getIssueCode() + "_articles.zip");
        runnable = new DownloadRunnable("ARTICLES_"+item.getIssueCode(),downloadUrl,f,callback,headerParams,new int[]{HttpStatus.SC_OK,HttpStatus.SC_NOT_FOUND});

        return runnable;
    }

    @Override
    public void onPrepareDownloadIssueRaster(Map<String, String> queryString, Map<String, String> headers) {

    }

    /**
     * Fetches all page rasters of one size as one archive. The size goes into both the route and
     * the file name, so size "30" for issue "ABC" saves to "ABC_raster30.zip".
     */
    @Override
    public DownloadRunnable downloadIssueRaster(ICatalogItem item, String rasterSize, OnProgressUpdateCallback callback){
        log.debug("downloadIssueRaster");
        DownloadRunnable runnable;

        Map<String,String> platform = Routes.getDefaultParams(conf.getCatalogPlatform());
        Map<String,String> headerParams = new HashMap<String,String>();

        if(mUserManager.isUserLoggedIn()){
            platform.put(mUserManager.getParamUserIdKey(), mUserManager.getUser().getId());
            headerParams.put(mUserManager.getParamSessionTokenKey(), mUserManager.getUserSessionToken());
        }

        String authorizationId = VPApplication.getInstance().getCatalogManager().getCatalog().getAuthorizationId(item.getSku());

        platform.put("sku",item.getSku());

        if(authorizationId != null){
            platform.put("auth_id", authorizationId);
        }

        onPrepareDownloadIssueRaster(platform,headerParams);
        injectTestParams(platform, headerParams);

        String downloadUrl = getServerBaseUrl(item.getId()) + Routes.getIssueRasterRoute(item.getIssueCode(),rasterSize, platform);
        log.debug("downloadIssueRaster URL : " + downloadUrl);

        File f = new File(mFileManager.getBaseFileDir() + File.separator + item.getIssueCode() + "_raster"+rasterSize+".zip");
        runnable = new DownloadRunnable("RASTERS_"+item.getIssueCode()+"_"+rasterSize, downloadUrl,f,callback,headerParams);

        return runnable;
    }

    @Override
    public void onPrepareDownloadIssueSearchData(Map<String, String> queryString, Map<String, String> headers) {

    }

    /**
     * Search data saves to "<issueCode>_terms.zip". The IssueDownloadService variant unpacks this
     * archive into the issue databases directory.
     */
    @Override
    public DownloadRunnable downloadIssueSearchData(ICatalogItem item, OnProgressUpdateCallback callback){
        log.debug("downloadIssueSearchData");
        DownloadRunnable runnable;

        Map<String,String> platform = Routes.getDefaultParams(conf.getCatalogPlatform());
        Map<String,String> headerParams = new HashMap<String,String>();

        if(mUserManager.isUserLoggedIn()){
            platform.put(mUserManager.getParamUserIdKey(), mUserManager.getUser().getId());
            headerParams.put(mUserManager.getParamSessionTokenKey(), mUserManager.getUserSessionToken());
        }

        String authorizationId = VPApplication.getInstance().getCatalogManager().getCatalog().getAuthorizationId(item.getSku());

        platform.put("sku",item.getSku());

        if(authorizationId != null){
            platform.put("auth_id", authorizationId);
        }

        onPrepareDownloadIssueSearchData(platform,headerParams);
        injectTestParams(platform, headerParams);

        String downloadUrl = getServerBaseUrl(item.getId()) + Routes.getIssueSearchdataRoute(item.getIssueCode(),platform);
        log.debug("downloadIssueSearchData URL : " + downloadUrl);

        File f = new File(mFileManager.getBaseFileDir() + File.separator + item.getIssueCode() + "_terms.zip");
        runnable = new DownloadRunnable("SEARCHDATA_"+item.getIssueCode(),downloadUrl,f,callback,headerParams);

        return runnable;
    }

    @Override
    public void onPrepareDownloadIssuePagesZip(Map<String, String> queryString, Map<String, String> headers) {

    }

    /**
     * The whole page set comes as one archive. Its extension follows the ciphered-contents
     * setting, as the single-page request does.
     */
    @Override
    public DownloadRunnable downloadIssuePagesZip(ICatalogItem item, OnProgressUpdateCallback callback){
        log.debug("downloadIssuePagesZip");
        DownloadRunnable runnable;

        Map<String,String> platform = Routes.getDefaultParams(conf.getCatalogPlatform());
        Map<String,String> headerParams = new HashMap<String,String>();

        if(mUserManager.isUserLoggedIn()){
            platform.put(mUserManager.getParamUserIdKey(), mUserManager.getUser().getId());
            headerParams.put(mUserManager.getParamSessionTokenKey(), mUserManager.getUserSessionToken());
        }

        String authorizationId = VPApplication.getInstance().getCatalogManager().getCatalog().getAuthorizationId(item.getSku());

        platform.put("sku",item.getSku());

        if(authorizationId != null){
            platform.put("auth_id", authorizationId);
        }

        onPrepareDownloadIssuePagesZip(platform,headerParams);
        injectTestParams(platform,headerParams);

        String extension = "pdf";
        if(mCipheredContents){
            extension = "vpp";
        }

        String downloadUrl = getServerBaseUrl(item.getId()) + Routes.getIssuePagesRoute(item.getIssueCode(),extension,platform);
        log.debug("downloadIssuePagesZip URL : " + downloadUrl);

        File f = new File(mFileManager.getBaseFileDir() + File.separator + item.getIssueCode() + "_pages.zip");
        runnable = new DownloadRunnable("PAGES_"+item.getIssueCode(),downloadUrl,f,callback,headerParams);

        return runnable;
    }

    @Override
    public void onPrepareDownloadIssuePdfSize(Map<String, String> queryString, Map<String, String> headers) {

    }

    /**
     * Uses its own route but the same local file name and label as downloadIssuePagesZip, so the
     * two share "<issueCode>_pages.zip".
     */
    @Override
    public DownloadRunnable downloadIssuePdfsSize(ICatalogItem item, OnProgressUpdateCallback callback){
        log.debug("downloadIssuePdfsSize");
        DownloadRunnable runnable;

        Map<String,String> platform = Routes.getDefaultParams(conf.getCatalogPlatform());
        Map<String,String> headerParams = new HashMap<String,String>();

        if(mUserManager.isUserLoggedIn()){
            platform.put(mUserManager.getParamUserIdKey(), mUserManager.getUser().getId());
            headerParams.put(mUserManager.getParamSessionTokenKey(), mUserManager.getUserSessionToken());
        }

        String authorizationId = VPApplication.getInstance().getCatalogManager().getCatalog().getAuthorizationId(item.getSku());

        platform.put("sku",item.getSku());

        if(authorizationId != null){
            platform.put("auth_id", authorizationId);
        }


        onPrepareDownloadIssuePdfSize(platform,headerParams);
        injectTestParams(platform, headerParams);

        String downloadUrl = getServerBaseUrl(item.getId()) + Routes.getIssuePdfsSizeRoute(item.getIssueCode(),platform);
        log.debug("downloadIssuePdfsSize URL : " + downloadUrl);

        File f = new File(mFileManager.getBaseFileDir() + File.separator + item.getIssueCode() + "_pages.zip");
        runnable = new DownloadRunnable("PAGES_"+item.getIssueCode(),downloadUrl,f,callback,headerParams);

        return runnable;
    }

    /**
     * Posts the receipts as a JSON array to the purchases server and blocks the calling thread
     * until a response arrives or a timeout fires. It returns the parsed map only for HTTP 200. A
     * different status or any IOException, which includes Jackson parse and mapping errors, leaves
     * the result null.
     */
    public Map<String, ReceiptResponse>  sendReceipts(List<SendReceipt> receipts, String store) {

        log.debug("sendReceipts");

        Map<String,String> platform = Routes.getDefaultParams(conf.getCatalogPlatform());
        // Store and app name go in the query string; the receipts themselves travel in the body.
        platform.put("store",store);
        platform.put("app_name", conf.getAppId());

        String downloadUrl = conf.getPurchasesURL() + Routes.getSendReceiptsRoute(platform);

        Map<String, ReceiptResponse> responses = null;

        AndroidHttpClient  client = null;
        try {

            ObjectMapper mapper = new ObjectMapper();
            String jsonData = mapper.writeValueAsString(receipts);
            log.info("POST " + downloadUrl +"\n"+ jsonData);

            // A null user-agent string is passed, so no custom agent is set.
            client = AndroidHttpClient.newInstance(null);

            HttpParams httpClientParams = client.getParams();
            HttpConnectionParams.setConnectionTimeout(httpClientParams, DEFAULT_CONNECTION_TIMEOUT);
            HttpConnectionParams.setSoTimeout(httpClientParams, DEFAULT_SOCKET_TIMEOUT);

            HttpPost post = new HttpPost(downloadUrl);
            StringEntity reqEntity = new StringEntity(jsonData, "UTF-8");
            post.setEntity(reqEntity);


            if(mUserManager.isUserLoggedIn()){
                post.setHeader(mUserManager.getParamSessionTokenKey(), mUserManager.getUserSessionToken());
            }

            // Sent with the session-token header only when a user is logged in; the user id is not
            // added to this request.
            HttpResponse r = client.execute(post);

            // the response body is read before the client is closed in finally
            if(r.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK){
                InputStream is = r.getEntity().getContent();
                responses = mapper.readValue(is, new TypeReference<Map<String, ReceiptResponse>>() {});
            }else{
                // On a non-200 status the body is read only so it can be logged with the status
                // code, and the result stays null.
                InputStream is = r.getEntity().getContent();
                String msg = VPUtilities.inputStreamToString(is);
                log.error("Send receipts failed , statusCode:" + r.getStatusLine().getStatusCode() + " - msg:" +msg);
            }

        } catch (MalformedURLException e) {
            // The exceptions are printed rather than rethrown, so callers see only a null return.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            // Runs on every path, including after a parse failure, and releases the client created
            // above.
            if(client!=null){
                client.close();
            }
        }

        return responses;
    }

    /**
     * Asks the purchases server for the state of every authorization id the catalog holds. The
     * body is parsed whatever the status code, so a non-JSON error body makes readValue throw and
     * the method return null.
     */
    public Map<String, ReceiptResponse> getAuthorizations(String store) {

        log.debug("getAuthorizations");

        Map<String,String> platform = Routes.getDefaultParams(conf.getCatalogPlatform());
        platform.put("store",store);
        platform.put("app_name", conf.getAppId());
        AndroidHttpClient  client = null;
        if(mUserManager.isUserLoggedIn()){
            platform.put(mUserManager.getParamUserIdKey(), mUserManager.getUser().getId());
        }

        List<String> allAuthorizationsIds = VPApplication.getInstance().getCatalogManager().getCatalog().getAllAuthorizationsIds();

        StringBuilder sb = new StringBuilder();

        // A separator is appended after every id except the last: ["a","b","c"] becomes "a,b,c", a
        // single id has no comma, and an empty list sends an empty "receipts" value.
        String[] allAuthorizationsIdsArray = allAuthorizationsIds.toArray(new String[allAuthorizationsIds.size()]);

        for (int i = 0; i < allAuthorizationsIdsArray.length; i++) {

            sb.append(allAuthorizationsIdsArray[i]);

            if(i < allAuthorizationsIdsArray.length - 1){
                sb.append(",");
            }

        }

        platform.put("receipts",sb.toString());

        String downloadUrl = conf.getPurchasesURL() + Routes.getGetAuthorizationsRoute(platform);

        log.info("GET: " + downloadUrl);

        Map<String, ReceiptResponse> responses = null;

        try {

            ObjectMapper mapper = new ObjectMapper();

            client = AndroidHttpClient.newInstance(null);

            HttpParams httpClientParams = client.getParams();
            HttpConnectionParams.setConnectionTimeout(httpClientParams, DEFAULT_CONNECTION_TIMEOUT);
            HttpConnectionParams.setSoTimeout(httpClientParams, DEFAULT_SOCKET_TIMEOUT);

            // This is a GET despite the variable name. The session token is added as a header, as
            // in the other purchase calls.
            HttpGet post = new HttpGet(downloadUrl);

            if(mUserManager.isUserLoggedIn()){
                post.setHeader(mUserManager.getParamSessionTokenKey(), mUserManager.getUserSessionToken());
            }

            HttpResponse httpResponse = client.execute(post);

            InputStream is = httpResponse.getEntity().getContent();

            String rawResponse = VPUtilities.inputStreamToString(is);

            log.debug("getAuthorizations raw response: " + rawResponse);

            responses = mapper.readValue(rawResponse, new TypeReference<Map<String, ReceiptResponse>>() {});

            // An entry whose key is the literal text "null" is dropped before the map is returned.
            if(responses.containsKey("null")){
                responses.remove("null");
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            if(client!=null){
                client.close();
            }
        }

        return responses;
    }

    /**
     * Sends the same store, app, user and receipts parameters as getAuthorizations to the
     * subscriptions route. A successfully parsed response is also cached as "activeSubscriptions"
     * in the external cache directory. When the network call or parsing fails, the cached copy is
     * parsed instead, and null is returned only if that also fails or no cached content is
     * returned.
     */
    public List<ActiveSubscription> getActiveSubscriptions(String store) {

        log.debug("getActiveSubscriptions");

        Map<String,String> platform = Routes.getDefaultParams(conf.getCatalogPlatform());
        platform.put("store",store);
        platform.put("app_name", conf.getAppId());
        if(mUserManager.isUserLoggedIn()){
            platform.put(mUserManager.getParamUserIdKey(), mUserManager.getUser().getId());
        }

        List<String> allAuthorizationsIds = VPApplication.getInstance().getCatalogManager().getCatalog().getAllAuthorizationsIds();

        StringBuilder sb = new StringBuilder();

        String[] allAuthorizationsIdsArray = allAuthorizationsIds.toArray(new String[allAuthorizationsIds.size()]);

        for (int i = 0; i < allAuthorizationsIdsArray.length; i++) {

            sb.append(allAuthorizationsIdsArray[i]);

            if(i < allAuthorizationsIdsArray.length - 1){
                sb.append(",");
            }

        }

        platform.put("receipts",sb.toString());

        String downloadUrl = conf.getPurchasesURL() + Routes.getActiveSubscriptions(platform);

        log.info("GET "+ downloadUrl);

        List<ActiveSubscription> activeSubscriptions = null;
        // DefaultHttpClient has no close method like AndroidHttpClient's, so the finally block
        // shuts down its connection manager instead.
        HttpClient client = new DefaultHttpClient();
        String activeSubscriptionFileCacheName = "activeSubscriptions";
        File dir;
        dir = context.getExternalCacheDir();

        File activeSubscriptionFileCache = new File(dir, activeSubscriptionFileCacheName);

        try {

            ObjectMapper mapper = new ObjectMapper();

            client = new DefaultHttpClient();

            HttpParams httpClientParams = client.getParams();
            HttpConnectionParams.setConnectionTimeout(httpClientParams, DEFAULT_CONNECTION_TIMEOUT);
            HttpConnectionParams.setSoTimeout(httpClientParams, DEFAULT_SOCKET_TIMEOUT);

            HttpGet get = new HttpGet(downloadUrl);

            if(mUserManager.isUserLoggedIn()){
                get.setHeader(mUserManager.getParamSessionTokenKey(), mUserManager.getUserSessionToken());
            }

            HttpResponse r = client.execute(get);

            InputStream is = r.getEntity().getContent();

            String rawResponse = VPUtilities.inputStreamToString(is);

            log.debug("getActiveSubscriptions raw response: " + rawResponse);

            activeSubscriptions = mapper.readValue(rawResponse, new TypeReference<List<ActiveSubscription>>() {});

            // The cache is written only after readValue succeeded, so a body that fails to parse
            // never replaces the last good copy.
            VPUtilities.writeStringToFile(rawResponse, activeSubscriptionFileCache, true);

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            if(client != null) {
                client.getConnectionManager().shutdown();
            }
        }

        // This fallback also runs when the server body parsed to JSON null, because
        // activeSubscriptions is then still null.
        if(activeSubscriptions == null){
            String fileContent = VPUtilities.readStringFromFile(context, activeSubscriptionFileCache);
            log.debug("getActiveSubscriptions: read cached data: " + fileContent);

            if(fileContent != null){
                ObjectMapper mapper = new ObjectMapper();

                try {
                    activeSubscriptions = mapper.readValue(fileContent,new TypeReference<List<ActiveSubscription>>() {});
                } catch (JsonParseException e) {
                    e.printStackTrace();
                } catch (JsonMappingException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return activeSubscriptions;
    }

    @Override
    public void onPrepareDownloadAdvertisingDescriptor(Map<String, String> queryString, Map<String, String> headers) {

    }

    /**
     * The caller's header map is used as-is, not copied, so anything the hook adds also appears in
     * the caller's map.
     */
    @Override
    public DownloadRunnable downloadAdvertisingDescriptor(HashMap<String, String> headers, OnProgressUpdateCallback callback) {
        log.debug("downloadAdvertisingDescriptor");
        DownloadRunnable advertisingDescriptorDownloadRunnable = null;

        Map<String,String> platform = Routes.getDefaultParams(conf.getCatalogPlatform());
        HashMap<String, String> headerParams = headers;

        onPrepareDownloadAdvertisingDescriptor(platform,headerParams);

        String downloadUrl;

        // When the "banner.enabledBannerTest" flag is true, a fixed test descriptor address
        // replaces the master-server route. In that case the default parameters and hook changes
        // are not part of the URL.
        boolean enableBannerTest = conf.getBooleanForKey("banner.enabledBannerTest",false);

        if(enableBannerTest){
            downloadUrl = "https://banners.example/viewerplus/ADV_AND/mosa.json";
        }else{
            downloadUrl = masterUrl + Routes.getAdvertisingDescriptorDownloadRoute(VPApplication.getInstance().getVPConfiguration().getAppId(), platform);
        }

        log.debug("URL DESCRIPTOR: " + downloadUrl);
        // The ".part" suffix marks the download target in the cache directory.
        File f = new File(mFileManager.getCacheDir() + File.separator + "ads.json.part");
        advertisingDescriptorDownloadRunnable = new DownloadRunnable("ADV_DESCRIPTOR", downloadUrl, f, callback, headerParams);

        return advertisingDescriptorDownloadRunnable;
    }

    /**
     * No onPrepare hook is called here. The query comes from the update-specific defaults built
     * with the given configuration version. Only status 200 is passed to the runnable, and the
     * file is saved as "conf.tar" in the cache directory.
     */
    @Override
    public DownloadRunnable updateConfiguration(HashMap<String, String> headerParams, int configurationVersion, OnProgressUpdateCallback onProgressUpdateCallback) {
        log.debug("updateConfiguration");
        DownloadRunnable updateConfigurationRunnable = null;

        String url = masterUrl + Routes.getDownloadConfigurationRoute(
                conf.getAppId(),
                Routes.getDefaultUpdateConfParams(conf.getCatalogPlatform(),configurationVersion)
        );
        log.error("updateConfiguration url:"+url);
        updateConfigurationRunnable = new DownloadRunnable(
                "UPDATE_CONFIGURATION",
                url,
                new File(mFileManager.getCacheDir() + File.separator + "conf.tar"),
                onProgressUpdateCallback,
                headerParams,
                new int[]{HttpStatus.SC_OK}
        );

        return updateConfigurationRunnable;
    }

    /**
     * Banner format and orientation are sent as query parameters on the normal route. In test
     * mode, the URL is built from uid, orientation and extension instead, and those parameters are
     * not used.
     */
    @Override
    public DownloadRunnable downloadBanner(String appId, String advSetId, String uid, String extension, String orientation,OnProgressUpdateCallback callback) {
        log.debug("downloadBanner");
        DownloadRunnable advertisingBannerDownloadRunnable = null;

        Map<String,String> platform = Routes.getDefaultParams(conf.getCatalogPlatform());
        platform.put("format",extension);
        platform.put("orientation",orientation);
        Map<String,String> headerParams = new HashMap<String,String>();
        onPrepareDownloadBanner(platform, headerParams);

        String postFixUrl;

        boolean enableBannerTest = conf.getBooleanForKey("banner.enabledBannerTest",false);

        if(enableBannerTest){

            // A non-empty orientation is joined with a hyphen. For uid "u1", orientation "land"
            // and extension "x", the name is "u1-landx.png"; with an empty orientation it is
            // "u1x.png".
            if("".equals(orientation)){
                postFixUrl = "https://banners.example/viewerplus/ADV_AND/" + uid + orientation + extension + ".png";
            }else{
                postFixUrl = "https://banners.example/viewerplus/ADV_AND/" + uid + "-" + orientation + extension + ".png";
            }

        }else{
            postFixUrl = masterUrl + Routes.getAdvertisingBannerDownloadRoute(appId, advSetId, uid, platform);
        }
        log.debug("URL BANNER: " + postFixUrl);
        // Each banner has its own cache file: set "7" and uid "42" give "ads.7_42.part".
        File f = new File(mFileManager.getCacheDir() + File.separator +"ads."+ advSetId + "_" + uid + ".part");
        advertisingBannerDownloadRunnable = new DownloadRunnable("ADV_BANNER_" + advSetId + "_" + uid, postFixUrl,f,callback,headerParams);

        return advertisingBannerDownloadRunnable;
    }

    @Override
    public void onPrepareDownloadBanner(Map<String, String> queryString, Map<String, String> headers) {

    }

    /**
     * The credentials are stored before the catalog download starts, so every request built after
     * the commit carries test parameters. The catalog is then fetched for the given appId on a
     * background thread. Login succeeds only if the download reports SUCCESS and the recorded
     * status is 200. Any other outcome clears the stored credentials and reports failure.
     */
    public void loginTestCatalog(final String appId, final String testPassword,final LoginCatalogListener onLoginSuccess) {

        //1. Salviamo nelle praferenze l'appId e la password
        SharedPreferences prefs = VPApplication.getInstance().getSharedPreferences(TEST_CATALOG_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString(TEST_CATALOG_APP_ID, appId);
        ed.putString(TEST_CATALOG_PASSWORD, testPassword);
        ed.commit();

        //2. Effetuiamo il downoload del catalogo

        DownloadRunnable runnable = downloadCatalog(appId, new OnProgressUpdateCallback() {

            // Holds the status reported to onBeforeDownloadStart. If that callback never runs, the
            // value stays 0 and the login counts as failed.
            int responseCode = 0;

            @Override
            public void onProgressUpdate(int percentage, long downloadedBytes) {

            }

            @Override
            public void onDownloadFinish(DownloadResult result, boolean isSuccessResultCode, File out) {

                if(result.equals(DownloadResult.SUCCESS) && responseCode == HttpStatus.SC_OK){
                    //3. se tutto Ë andato ok allora il login ha avuto succeso
                    onLoginSuccess.onLoginSuccess();

                }else{

                    //Azzero i dati nelle SP

                    SharedPreferences prefs = VPApplication.getInstance().getSharedPreferences(TEST_CATALOG_PREFERENCES, Context.MODE_PRIVATE);
                    SharedPreferences.Editor ed = prefs.edit();
                    // For SharedPreferences, putting null is the same as removing the key, so
                    // isTestCatalogActive returns false afterwards.
                    ed.putString(TEST_CATALOG_APP_ID, null);
                    ed.putString(TEST_CATALOG_PASSWORD, null);
                    ed.commit();
                    onLoginSuccess.onLoginFail();

                }


            }

            @Override
            public void onBeforeDownloadStart(long targetFileSize, int responseCode,HashMap<String, String> headers) {
                this.responseCode = responseCode;
            }

            @Override
            public boolean isCancelledCallback() {
                return false;
            }
        });

        // runnable is captured by this anonymous class, so it must stay effectively final.
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                runnable.run();
                return null;
            }
        };

        // THREAD_POOL_EXECUTOR lets this download run in parallel with other AsyncTasks instead of
        // waiting on the default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * restiuisce vero se ci sono i parametri di accesso salvati nelle shared preferences
     * @return
     */
    @Override
    public boolean isTestCatalogActive(){
        // Only the appId decides whether the session is active. A stored password alone does not
        // count, and a missing one does not prevent activation.
        SharedPreferences prefs = VPApplication.getInstance().getSharedPreferences(TEST_CATALOG_PREFERENCES, Context.MODE_PRIVATE);
        String appId = prefs.getString(TEST_CATALOG_APP_ID,null);
        return appId != null;

    }

    /**
     * Reads the old appId before clearing the session, then downloads that app's catalog again in
     * the background. The callback ignores the result. If no session was stored, oldAppId is null
     * and is passed on unchanged.
     */
    public void logoutTestCatalog() {

        SharedPreferences prefs = VPApplication.getInstance().getSharedPreferences(TEST_CATALOG_PREFERENCES, Context.MODE_PRIVATE);

        String oldAppId = prefs.getString(TEST_CATALOG_APP_ID,null);

        SharedPreferences.Editor ed = prefs.edit();
        ed.putString(TEST_CATALOG_APP_ID,null);
        ed.putString(TEST_CATALOG_PASSWORD, null);
        ed.commit();

        DownloadRunnable runnable = downloadCatalog(oldAppId, new OnProgressUpdateCallback() {
            @Override
            public void onProgressUpdate(int percentage, long downloadedBytes) {

            }

            @Override
            public void onDownloadFinish(DownloadResult result, boolean isSuccessResultCode, File out) {

            }

            @Override
            public void onBeforeDownloadStart(long targetFileSize, int responseCode, HashMap<String, String> headers) {

            }

            @Override
            public boolean isCancelledCallback() {
                return false;
            }
        });

        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                runnable.run();
                return null;
            }
        };

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * restiuisce l'appId e la essword in questo ordine
     * @return
     */
    @Override
    public Pair<String, String> getCatalogCredentials(){

        // The pair holds the appId first and the password second. Either can be null when nothing
        // was stored.
        SharedPreferences prefs = VPApplication.getInstance().getSharedPreferences(TEST_CATALOG_PREFERENCES, Context.MODE_PRIVATE);
        String appId = prefs.getString(TEST_CATALOG_APP_ID,null);
        String password = prefs.getString(TEST_CATALOG_PASSWORD, null);
        Pair<String, String> credentials = new Pair<String, String>(appId,password);

        return credentials;

    }

    /**
     * Every issue request builds its URL from this base. Catalog, advertising and configuration
     * requests use masterUrl directly instead.
     */
    @Override
    public String getServerBaseUrl(Long entryId){

        String result;

        if(multiServerSupport) {
            String url = "https://vp-pro{N}.content.example/ViewerplusWS";
            // the server number is taken from the leading digits of the id
            long serverNumberDivisor = 10000000000000000L;
            // Since entryId % serverNumberDivisor is subtracted first, the division is exact and equals
            // entryId / 10^16 for non-negative ids. For example, 30000000000000123 gives 3, so {N}
            // becomes "3", and any id below 10^16 gives 0. entryId is unboxed here, so a null id
            // throws NullPointerException, but only while multiServerSupport is on.
            long number = (entryId - entryId % serverNumberDivisor) / serverNumberDivisor;
            // Negative ids follow Java's signed remainder: -30000000000000123 gives a remainder of
            // -123, so the numerator is -30000000000000000 and {N} becomes "-3".
            url = url.replace("{N}", String.valueOf(number));
            result = url;
        }else{
            // With multi-server support off, the item id is not read at all, so a null id is
            // harmless here.
            result = masterUrl;
        }

        return result;
    }

    /**
     * The descriptor archive is unpacked into the issue databases directory, the same target the
     * search-data archive uses.
     */
    @Override
    public IssueDownloadRunnable downloadIssueDescriptor(final ICatalogItem item, IssueDownloadService serviceInstance, IssueDownloadService.IssueRunnable mainRunnable) {
        log.debug("downloadIssueDescriptor");
        IssueDownloadRunnable downloadIssueDescriptorRunnable;

        Map<String,String> queryString = Routes.getDefaultParams(conf.getCatalogPlatform());
        Map<String, String> headerParams = new HashMap<String, String>();

        onPrepareDownloadIssueDescriptor(queryString,headerParams);

        String downloadUrl = getServerBaseUrl(item.getId()) + Routes.getIssueRoute(item.getIssueCode(),queryString);

        log.info("Descriptor url " + downloadUrl);

        File baseFilesDir = mFileManager.getBaseFileDir();
        File file = new File(baseFilesDir + File.separator + item.getIssueCode() + "_descriptor.zip");

        downloadIssueDescriptorRunnable = new IssueDownloadRunnable(
                serviceInstance,
                mainRunnable,
                new IssueDownloadRunnable.UnzipCallback() {

                    @Override
                    public void unzip(File out) {
                        mFileManager.unzip(out, mFileManager.getIssueDatabasesDir(item.getId()),true);
                    }

                },
                "DESCRIPTOR_"+item.getIssueCode(),
                downloadUrl,
                file,
                headerParams);

        return downloadIssueDescriptorRunnable;
    }

    /**
     * The parameters, restricted flag and status codes match the callback-based extras request.
     * The unzip step creates the extras directory and unpacks into its parent.
     */
    @Override
    public IssueDownloadRunnable downloadIssueExtras(final ICatalogItem item, IssueDownloadService serviceInstance, IssueDownloadService.IssueRunnable mainRunnable) {

        log.debug("downloadIssueExtras");

        IssueDownloadRunnable runnable;

        Map<String,String> platform = Routes.getDefaultParams(conf.getCatalogPlatform());
        HashMap<String,String> headerParams = new HashMap<String,String>();

        if(mUserManager.isUserLoggedIn()){
            platform.put(mUserManager.getParamUserIdKey(),mUserManager.getUser().getId());
            headerParams.put(mUserManager.getParamSessionTokenKey(), mUserManager.getUserSessionToken());
        }

        if(VPApplication.getInstance().getUserManager().isRestrictedUser() || isTestCatalogActive()){
            platform.put("restricted","true");
        }else{
            platform.put("restricted","false");
        }

        String authorizationId = VPApplication.getInstance().getCatalogManager().getCatalog().getAuthorizationId(item.getSku());

        platform.put("sku",item.getSku());

        if(authorizationId != null){
            platform.put("auth_id", authorizationId);
        }

        onPrepareDownloadIssueExtras(platform,headerParams);
        injectTestParams(platform, headerParams);

        String downloadUrl = getServerBaseUrl(item.getId()) + Routes.getIssueExtrasRoute(item.getIssueCode(), platform);
        File f = new File(mFileManager.getBaseFileDir() + File.separator + item.getIssueCode() + "_extras.zip");

        runnable = new IssueDownloadRunnable(serviceInstance, mainRunnable, new IssueDownloadRunnable.UnzipCallback() {

            @Override
            public void unzip(File out) {

                File extrasDir = VPApplication.getInstance().getFileManager().getIssueExtrasDir(item.getId());

                if(!extrasDir.exists()){
                    extrasDir.mkdirs();
                }

                mFileManager.unzip(out, new File(extrasDir.getParent()), true);
            }

        },"EXTRAS_"+item.getIssueCode(),downloadUrl,f,headerParams, new int[]{HttpStatus.SC_OK,HttpStatus.SC_NOT_FOUND});

        return runnable;
    }

    /**
     * The articles archive is unpacked into the parent of the issue's articles directory, so the
     * paths inside the zip are resolved from there.
     */
    @Override
    public IssueDownloadRunnable downloadIssueArticles(final ICatalogItem item, IssueDownloadService serviceInstance, IssueDownloadService.IssueRunnable mainRunnable) {
        log.debug("downloadIssueArticles");
        IssueDownloadRunnable runnable;

        Map<String,String> platform = Routes.getDefaultParams(conf.getCatalogPlatform());
        HashMap<String,String> headerParams = new HashMap<String,String>();

        if(mUserManager.isUserLoggedIn()){
            platform.put(mUserManager.getParamUserIdKey(), mUserManager.getUser().getId());
            headerParams.put(mUserManager.getParamSessionTokenKey(), mUserManager.getUserSessionToken());
        }

        String authorizationId = VPApplication.getInstance().getCatalogManager().getCatalog().getAuthorizationId(item.getSku());

        platform.put("sku",item.getSku());

        if(authorizationId != null){
            platform.put("auth_id", authorizationId);
        }

        onPrepareDownloadIssueArticles(platform, headerParams);
        injectTestParams(platform, headerParams);

        String downloadUrl = getServerBaseUrl(item.getId()) + Routes.getIssueArticlesRoute(item.getIssueCode(),platform);
        log.debug("downloadIssueArticles URL " + downloadUrl);

        File f = new File(mFileManager.getBaseFileDir() + File.separator + item.getIssueCode() + "_articles.zip");
        runnable = new IssueDownloadRunnable(serviceInstance, mainRunnable, new IssueDownloadRunnable.UnzipCallback() {

            @Override
            public void unzip(File out) {
                mFileManager.unzip(out, new File(mFileManager.getIssueArticlesDir(item.getId()).getParent()), true);
            }

        },"ARTICLES_"+item.getIssueCode(),downloadUrl,f,headerParams, new int[]{HttpStatus.SC_OK,HttpStatus.SC_NOT_FOUND});

        return runnable;
    }

    /**
     * Unlike the other archives, rasters are unpacked straight into the directory for this size.
     * The anonymous class captures rasterSize, so the parameter must stay effectively final.
     */
    @Override
    public IssueDownloadRunnable downloadIssueRaster(final ICatalogItem item, String rasterSize, IssueDownloadService serviceInstance, IssueDownloadService.IssueRunnable mainRunnable) {

        log.debug("downloadIssueRaster");

        IssueDownloadRunnable runnable;

        Map<String,String> platform = Routes.getDefaultParams(conf.getCatalogPlatform());
        HashMap<String,String> headerParams = new HashMap<String,String>();

        if(mUserManager.isUserLoggedIn()){
            platform.put(mUserManager.getParamUserIdKey(), mUserManager.getUser().getId());
            headerParams.put(mUserManager.getParamSessionTokenKey(), mUserManager.getUserSessionToken());
        }

        String authorizationId = VPApplication.getInstance().getCatalogManager().getCatalog().getAuthorizationId(item.getSku());

        platform.put("sku", item.getSku());

        if(authorizationId != null){
            platform.put("auth_id", authorizationId);
        }

        onPrepareDownloadIssueRaster(platform,headerParams);
        injectTestParams(platform, headerParams);

        String downloadUrl = getServerBaseUrl(item.getId()) + Routes.getIssueRasterRoute(item.getIssueCode(),rasterSize, platform);
        log.debug("downloadIssueSearchData URL " + downloadUrl);

        File f = new File(mFileManager.getBaseFileDir() + File.separator + item.getIssueCode() + "_raster"+rasterSize+".zip");

        runnable = new IssueDownloadRunnable(serviceInstance, mainRunnable, new IssueDownloadRunnable.UnzipCallback() {

            @Override
            public void unzip(File out) {
                File jpgDir = mFileManager.getIssueRastersDir(item.getId(), rasterSize);
                mFileManager.unzip(out, jpgDir, true);
            }

        }, "RASTERS_" + item.getIssueCode() + "_" + rasterSize, downloadUrl, f, headerParams);

        return runnable;
    }

    /**
     * Search data is unpacked into the issue databases directory and may add files next to those
     * from the descriptor.
     */
    @Override
    public IssueDownloadRunnable downloadIssueSearchData(final ICatalogItem item, IssueDownloadService serviceInstance, IssueDownloadService.IssueRunnable mainRunnable) {

        log.debug("downloadIssueSearchData");

        IssueDownloadRunnable runnable;

        Map<String,String> platform = Routes.getDefaultParams(conf.getCatalogPlatform());
        HashMap<String,String> headerParams = new HashMap<String,String>();

        if(mUserManager.isUserLoggedIn()){
            platform.put(mUserManager.getParamUserIdKey(), mUserManager.getUser().getId());
            headerParams.put(mUserManager.getParamSessionTokenKey(), mUserManager.getUserSessionToken());
        }

        String authorizationId = VPApplication.getInstance().getCatalogManager().getCatalog().getAuthorizationId(item.getSku());

        platform.put("sku",item.getSku());

        if(authorizationId != null){
            platform.put("auth_id", authorizationId);
        }

        onPrepareDownloadIssueSearchData(platform,headerParams);
        injectTestParams(platform, headerParams);

        String downloadUrl = getServerBaseUrl(item.getId()) + Routes.getIssueSearchdataRoute(item.getIssueCode(),platform);
        log.debug("downloadIssueSearchData URL : " + downloadUrl);

        File f = new File(mFileManager.getBaseFileDir() + File.separator + item.getIssueCode() + "_terms.zip");
        runnable = new IssueDownloadRunnable(serviceInstance, mainRunnable, new IssueDownloadRunnable.UnzipCallback() {

            @Override
            public void unzip(File out) {
                mFileManager.unzip(out, mFileManager.getIssueDatabasesDir(item.getId()), true);
            }

        }, "SEARCHDATA_" + item.getIssueCode(), downloadUrl, f, headerParams);

        return runnable;
    }

    /**
     * The unzip step replaces the issue's page directory as a whole. It deletes the old one,
     * unpacks the archive into its parent, then renames the pdf or vpp subfolder to the page
     * directory's name if the two paths differ.
     */
    @Override
    public IssueDownloadRunnable downloadIssuePagesZip(final ICatalogItem item, IssueDownloadService serviceInstance, IssueDownloadService.IssueRunnable mainRunnable) {
        log.debug("downloadIssuePagesZip");
        IssueDownloadRunnable runnable;

        Map<String,String> platform = Routes.getDefaultParams(conf.getCatalogPlatform());
        HashMap<String,String> headerParams = new HashMap<String,String>();

        if(mUserManager.isUserLoggedIn()){
            platform.put(mUserManager.getParamUserIdKey(), mUserManager.getUser().getId());
            headerParams.put(mUserManager.getParamSessionTokenKey(), mUserManager.getUserSessionToken());
        }

        String authorizationId = VPApplication.getInstance().getCatalogManager().getCatalog().getAuthorizationId(item.getSku());

        platform.put("sku",item.getSku());

        if(authorizationId != null){
            platform.put("auth_id", authorizationId);
        }

        String extension = "pdf";

        if(mCipheredContents){
            extension = "vpp";
        }

        onPrepareDownloadIssuePagesZip(platform,headerParams);
        injectTestParams(platform,headerParams);

        String downloadUrl = getServerBaseUrl(item.getId()) + Routes.getIssuePagesRoute(item.getIssueCode(),extension,platform);
        log.debug("downloadIssuePagesZip URL : " + downloadUrl);

        File f = new File(mFileManager.getBaseFileDir() + File.separator + item.getIssueCode() + "_pages.zip");

        runnable = new IssueDownloadRunnable(serviceInstance, mainRunnable, new IssueDownloadRunnable.UnzipCallback() {

            @Override
            public void unzip(File out) {

                // Deleting first ensures no page from an earlier download survives beside the new
                // set.
                if(mFileManager.getIssuePdfDir(item.getId()).exists())
                    FileManager.deleteRecursive(mFileManager.getIssuePdfDir(item.getId()));

                File parentUnzipDir = new File(mFileManager.getIssuePdfDir(item.getId()).getParent());

                if(!parentUnzipDir.exists()){
                    parentUnzipDir.mkdirs();
                }

                // This subfolder name must match the top-level folder inside the archive, since
                // the rename below looks for it there.
                String cipheredSubfolder = "pdf";

                if(mCipheredContents){
                    cipheredSubfolder = "vpp";
                }

                File unzippedPdfFile = new File(mFileManager.getIssuePdfDir(item.getId()).getParent(), cipheredSubfolder);

                if(!unzippedPdfFile.exists()){
                    unzippedPdfFile.mkdirs();
                }

                mFileManager.unzip(out, new File(mFileManager.getIssuePdfDir(item.getId()).getParent()), true);

                log.debug("rename list files: " + unzippedPdfFile.list());

                log.debug("rename %s in %s", unzippedPdfFile.getAbsolutePath(), mFileManager.getIssuePdfDir(item.getId()).getAbsolutePath());
                // File.equals compares paths. If the page directory is itself "<parent>/pdf" and
                // contents are not ciphered, nothing is renamed; with ciphered contents,
                // "<parent>/vpp" is moved to the page-directory path. The result of renameTo is
                // not checked.
                if(!unzippedPdfFile.equals(mFileManager.getIssuePdfDir(item.getId()))){
                    unzippedPdfFile.renameTo(mFileManager.getIssuePdfDir(item.getId()));
                    log.debug("rename list files: " + mFileManager.getIssuePdfDir(item.getId()));
                }
            }
        },"PAGES_"+item.getIssueCode(),downloadUrl,f,headerParams);

        return runnable;
    }

    /**
     * The tools request sends user, sku and authorization parameters but calls no onPrepare hook
     * and no injectTestParams. It passes 200 and 404 and unpacks into the parent of the tools
     * directory.
     */
    @Override
    public IssueDownloadRunnable downloadIssueTools(final ICatalogItem item, IssueDownloadService serviceInstance, IssueDownloadService.IssueRunnable mainRunnable){
        log.debug("downloadIssueArticles");
        IssueDownloadRunnable runnable;

        Map<String,String> platform = Routes.getDefaultParams(conf.getCatalogPlatform());
        HashMap<String,String> headerParams = new HashMap<String,String>();

        if(mUserManager.isUserLoggedIn()){
            platform.put(mUserManager.getParamUserIdKey(), mUserManager.getUser().getId());
            headerParams.put(mUserManager.getParamSessionTokenKey(), mUserManager.getUserSessionToken());
        }

        String authorizationId = VPApplication.getInstance().getCatalogManager().getCatalog().getAuthorizationId(item.getSku());

        platform.put("sku",item.getSku());

        if(authorizationId != null){
            platform.put("auth_id", authorizationId);
        }

        String downloadUrl = getServerBaseUrl(item.getId()) + Routes.getIssueToolsRoute(item.getIssueCode(),platform);
        log.debug("downloadIssueTools URL : " + downloadUrl);

        File f = new File(mFileManager.getBaseFileDir() + File.separator + item.getIssueCode() + "_tools.zip");
        runnable = new IssueDownloadRunnable(serviceInstance, mainRunnable, new IssueDownloadRunnable.UnzipCallback() {

            @Override
            public void unzip(File out) {
                mFileManager.unzip(out, new File(mFileManager.getIssueToolsDir(item.getId()).getParent()), true);
            }

        },"TOOLS_"+item.getIssueCode(),downloadUrl,f,headerParams,new int[]{HttpStatus.SC_OK,HttpStatus.SC_NOT_FOUND});

        return runnable;
    }

    /**
     * Receives the result of loginTestCatalog. Each onDownloadFinish call triggers exactly one of
     * these methods, and onLoginFail comes only after the stored credentials have been cleared.
     */
    public interface LoginCatalogListener{

        public void onLoginSuccess();
        public void onLoginFail();

    }

}
