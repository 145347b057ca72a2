/*
 * Hosts a single WebView that shows the page whose address, title, scaling and desktop mode arrive
 * as intent extras. onCreate reads the extras and configures settings, caching and clients, and it
 * leaves the first load to onAttachedToWindow. The WebViewClient keeps mCurrentUrl in step with
 * navigation and shows the window's indeterminate progress indicator while a page loads. Once a
 * page finishes, the client enables or disables the back and forward menu items that
 * onCreateOptionsMenu stored. Menu actions then reload the page or walk the WebView history, while
 * downloads and mailto links are handed to other apps through intents.
 */
package com.selsaria.viewerplus.core;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.utils.VPUtilities;

public class VPWebViewActivity extends Activity {

    public static final String EXTRA_URL = "url";
    public static final String EXTRA_LABEL = "label";
    public static final String EXTRA_IS_FIT_CONTENT = "fitContent";
    private static final Logger log = LoggerFactory.getLogger(VPWebViewActivity.class);
    public static final String EXTRA_DESKTOP_MODE = "desktopMode";

    /**
     * Address loaded when the window attaches; it is updated on each intercepted navigation and
     * each finished page, so it holds the latest page reached.
     */
    protected String mCurrentUrl;
    protected String mTitleBar;
    /**
     * Both items are set by onCreateOptionsMenu and are null until then; enableMenuItem skips
     * null, so page callbacks arriving before the menu exists do nothing to them.
     */
    protected MenuItem mMenuItemPrev;
    protected MenuItem mMenuItemNext;
    protected boolean mFitContent;
    protected boolean mDesktopMode;
    protected WebView mWebView;

    public VPWebViewActivity() {
        // These defaults survive only when the intent has no extras at all; if extras exist but
        // lack url or label, getString replaces them with null.
        mCurrentUrl = "about:blank";
        mTitleBar = "";
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log.debug("Open VPWebViewActivity");

        // Must run before setContentView, because Android rejects window features requested after
        // content is set; it enables the spinner that onPageStarted and onPageFinished toggle.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_webview);

        Bundle bundle = getIntent().getExtras();
        if(bundle != null) {
            mCurrentUrl = getIntent().getExtras().getString(EXTRA_URL);
            mTitleBar = getIntent().getExtras().getString(EXTRA_LABEL);
            // Both flags default to false when their extra is missing.
            mFitContent = getIntent().getBooleanExtra(EXTRA_IS_FIT_CONTENT, false);
            mDesktopMode = getIntent().getBooleanExtra(EXTRA_DESKTOP_MODE, false);
        }

        log.debug("url: " + mCurrentUrl);
        log.debug("title: " + mTitleBar);
        log.debug("mFitContent: " + mFitContent);

        ActionBar actionBar = getActionBar();
        // getActionBar returns null when the theme has no action bar; the up arrow enabled here
        // reaches onOptionsItemSelected as android.R.id.home.
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(mTitleBar);
        }

        mWebView = (WebView) findViewById(R.id.webview);

        // Pinch zoom stays available through the built-in controls while their on-screen buttons
        // are hidden.
        mWebView.getSettings().setDisplayZoomControls(false);
        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Overview mode zooms out to fit the page width; it only has a wide layout to fit when
        // mFitContent also turns on the wide viewport below.
        mWebView.getSettings().setLoadWithOverviewMode(true);

        // Desktop mode swaps in a fixed desktop browser user agent, so sites that vary their
        // layout by user agent serve the desktop one.
        if(mDesktopMode){
            String newUA= "Mozilla/5.0 (X11; U; Linux i686; it-IT; rv:1.9.0.4) Gecko/20100101 Firefox/4.0";
            mWebView.getSettings().setUserAgentString(newUA);
        }

        if(mFitContent){
            mWebView.getSettings().setUseWideViewPort(true);
            // DOM storage is enabled only in fit-content mode; otherwise it keeps the WebView
            // default.
            mWebView.getSettings().setDomStorageEnabled(true);
        }

        mWebView.getSettings().setAllowFileAccess(true);

        mWebView.getSettings().setAppCacheEnabled(true);
        mWebView.getSettings().setAppCachePath(getApplicationContext().getCacheDir().getAbsolutePath());
        // LOAD_DEFAULT follows normal HTTP cache rules; when VPUtilities reports no connection it
        // is replaced below, so cached copies are used even if expired.
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        // Offline: serve cached content when available
        if (!VPUtilities.isConnectionAvailable())
            mWebView.getSettings().setCacheMode(android.webkit.WebSettings.LOAD_CACHE_ELSE_NETWORK);

        // Both clients come from protected factory methods that a subclass may override; they are
        // installed before the first load starts in onAttachedToWindow.
        mWebView.setWebChromeClient(getWebChromeClient());
        mWebView.setWebViewClient(getWebViewClient());

        mWebView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                log.debug("onDownloadStart: " + url);

                // Every download is passed on as an ACTION_VIEW intent for its URL instead of
                // being saved here; startActivity throws ActivityNotFoundException if no app
                // handles it.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });
    }

    protected WebChromeClient getWebChromeClient() {
        // Forwards console messages unchanged to the default handler.
        return new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                return super.onConsoleMessage(cm);
            }
        };
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Loading here rather than in onCreate means the settings and clients above are already in
        // place; each attach loads mCurrentUrl, which by then holds the most recent page.
        mWebView.loadUrl(mCurrentUrl);
    }

    protected WebViewClient getWebViewClient() {
        return new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                log.debug("entering in shouldOverrideUrlLoading : " + url);
                // Recorded before the scheme check, so even a mailto link becomes mCurrentUrl.
                mCurrentUrl = url;

                boolean returnValue = false;
                // A mailto: URL opens an email app via ACTION_SENDTO and returns true so the
                // WebView does not load it; any other URL, such as an https link, returns false
                // and loads in place.
                if( url.startsWith("mailto:")){
                    Intent email = new Intent(android.content.Intent.ACTION_SENDTO, Uri.parse(url));
                    startActivity(email);
                    view.reload();
                    returnValue = true;
                }

                return returnValue;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                log.debug("entering in onPageStarted");

                setProgressBarIndeterminateVisibility(true);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                log.debug("entering in onPageFinished");

                // Only whether a cookie exists for the URL is logged, never its value.
                CookieManager cookieManager = CookieManager
                        .getInstance();
                String cookie = cookieManager.getCookie(url);
                log.debug("COOKIES AFTER PAGE LOAD: " + (cookie != null ? "present" : "none"));


                // shouldOverrideUrlLoading is not called for loads started with loadUrl, so the
                // finished URL is stored again here.
                mCurrentUrl = url;

                setProgressBarIndeterminateVisibility(false);
                super.onPageFinished(view, url);

                // History buttons are refreshed after every finished page, so they match the
                // WebView's current back and forward state.
                enableMenuItem(mMenuItemPrev, mWebView != null ? mWebView.canGoBack() : false);
                enableMenuItem(mMenuItemNext, mWebView != null ? mWebView.canGoForward() : false);
            }
        };
    }

    @Override
    public void onResume() {
        log.info("onResume");
        super.onResume();
        // Lets the WebView pause and resume its own work together with the activity.
        mWebView.onResume();
    }

    @Override
    public void onPause() {
        log.info("onPause");
        super.onPause();
        mWebView.onPause();
    }

    @Override
    protected void onDestroy() {
        log.debug("onDestroy");
        super.onDestroy();
    }

    /**
     * Closes the activity directly without stepping back through the WebView history; the View
     * parameter gives it the signature of a layout onClick handler.
     */
    public void actionBack(View view){
        log.debug("actionBack");

        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.activity_webview_actionbar_menu, menu);

        mMenuItemPrev = menu.findItem(R.id.action_website_prev);
        mMenuItemNext = menu.findItem(R.id.action_website_next);

        // Sets the initial state, since pages that finished before the menu existed found the
        // items null.
        enableMenuItem(mMenuItemPrev, mWebView != null ? mWebView.canGoBack() : false);
        enableMenuItem(mMenuItemNext, mWebView != null ? mWebView.canGoForward() : false);
        return super.onCreateOptionsMenu(menu);
    }

    protected void enableMenuItem(MenuItem menuItem, boolean enable){
        if(menuItem != null)
            menuItem.setEnabled(enable);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        log.debug("onOptionsItemSelected");

        int id = item.getItemId();
        if (id == R.id.action_website_reload) {
            log.debug("action reload : " +  mCurrentUrl);
            mWebView.reload();
            handled = true;
        }else if (id == R.id.action_website_next) {
            log.debug("action next");
            if(mWebView.canGoForward())
                mWebView.goForward();
            handled = true;
        } else if (id == R.id.action_website_prev) {
            log.debug("action prev");
            if(mWebView.canGoBack())
                mWebView.goBack();
            handled = true;
        }  else if (id == android.R.id.home) {
            onBackPressed();
            handled = true;
        }

        return handled;
    }
}
