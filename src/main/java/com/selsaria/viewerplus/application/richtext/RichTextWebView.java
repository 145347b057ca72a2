/*
 * Hosts one article page in a WebView and bridges Java to the JavaScript functions the loaded
 * template provides. After each page load, stored highlights of type ARTICLE are parsed as JSON
 * Range objects, re-serialized as one JSON array and passed to the page's deserializeMarkers,
 * following rangy.init. When the page calls Android.serializedMarkers, the handler rebuilds the
 * highlight list from the received ranges, redraws the markers and saves them through the issue
 * manager. Other bridge callbacks pass page HTML to a single registered listener per kind. Font
 * size is tracked in percent between minFontSize and maxFontSize, and every string sent into
 * JavaScript goes through escapeJs.
 */
package com.selsaria.viewerplus.application.richtext;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.selsaria.logger.LogcatWrapper;
import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssueManager;
import com.selsaria.viewerplus.core.data.sources.applicationutils.rangy.Range;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.HighLightWrapper;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.HighlightType;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IHighlight;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RichTextWebView extends WebView {

    private static final Logger log = LoggerFactory.getLogger(RichTextWebView.class, LogcatWrapper.LogcatWrapperMode.DEFAULT);

    /**
     * Set by setHighlights before a load; replaced wholesale each time the page reports a marker
     * list.
     */
    private List<IHighlight> mHighlights;

    private List<Range> mRanges;
    /**
     * JSON array of ranges last sent to or received from the page; "" when there are none.
     */
    private String mSerializedMarkers;

    /**
     * issueId and referenceId come from setHighlights and key where highlights are saved; both are
     * null until it is called.
     */
    private Long issueId;
    private Long referenceId;

    /**
     * Percent of the template's base size; 100 means unchanged, and 200 and 30 are the defaults
     * set in init.
     */
    public int currentFontSize;
    public int maxFontSize;
    public int minFontSize;

    /**
     * Each slot holds one callback; registering again replaces the previous one.
     */
    private RichTextHTMLWithoutImgListener mRichTextHTMLWithoutImgListener;
    private RichTextTTSAllTextListener mRichTextTTSAllTextListener;
    private RichTextTTSSelectedTextListener mRichTextTTSSelectedTextListener;
    private RichTextTTSFromTextListener mRichTextTTSFromTextListener;
    private LoadConfigurationsListener mLoadConfigurationListener;

    private String fragmentId;

    private LoadConfigurationsListener listener;
    /**
     * Bound to the looper of the thread that constructs the view, so posting to it moves bridge
     * callbacks, which arrive on the WebView's JavaScript thread, back onto that thread.
     */
    private final Handler myHandler = new Handler();
    final Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            restoreMarkers();
        }
    };

    public RichTextWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public RichTextWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RichTextWebView(Context context) {
        super(context);
        init();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void init() {

        mSerializedMarkers = "";
        mHighlights = new ArrayList<>();

        this.currentFontSize = 100;
        this.maxFontSize = 200;
        this.minFontSize = 30;

        this.setVerticalScrollBarEnabled(false);
        this.setHorizontalScrollBarEnabled(false);

        WebSettings webViewSettings = this.getSettings();
        webViewSettings.setJavaScriptEnabled(true);
        webViewSettings.setAllowFileAccess(true);
        webViewSettings.setDomStorageEnabled(true);
        // The page file is rewritten on each instantiation, so caching could show a stale copy.
        webViewSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);


        // Page scripts reach the WebAppInterface methods through the global name Android.
        addJavascriptInterface(new WebAppInterface(), "Android");


        this.setWebViewClient(new WebViewClient() {
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                if(mLoadConfigurationListener != null) {
                    mLoadConfigurationListener.loadConfigurationOnPageStart((RichTextWebView) view);
                }
            }
            public void onPageFinished(final WebView view, String url) {
                super.onPageFinished(view, url);

                log.debug("onPageFinished");

                // load rangy
                log.debug("load rangy");
                // rangy is initialised before deserializeMarkers is called further down in this
                // method.
                loadUrl("javascript:(function(){ rangy.init(); })()");

                ObjectMapper mapper = new ObjectMapper();
                mRanges = new ArrayList<>();
                if(mHighlights != null) {
                    log.debug("onPageFinished - "+mHighlights.size());
                    for(IHighlight h : mHighlights) {
                        // Only ARTICLE highlights are restored; each one's data must parse as a
                        // single Range JSON, and one that fails is skipped without affecting the
                        // others.
                        if(h.getType().equals(HighlightType.ARTICLE)) {
                            try {
                                Range r = mapper.readValue(h.getData(), new TypeReference<Range>() {});
                                h.setSynchId(null);
                                mRanges.add(r);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    log.debug("onPageFinished - ranges: "+mRanges.size());
                    try {
                        // If this fails, mSerializedMarkers keeps its previous value, which is ""
                        // on a first load.
                        mSerializedMarkers = mapper.writeValueAsString(mRanges);
                        log.debug("serializedMarkers from ranges :"+mSerializedMarkers);
                    } catch (JsonProcessingException e) {
                        e.printStackTrace();
                    }
                } else {
                    log.debug("no highlights");
                    mSerializedMarkers = "";
                }
                loadUrl("javascript:(function(){ deserializeMarkers('"+ escapeJs(mSerializedMarkers) +"'); })()");

                if(mLoadConfigurationListener != null) {
                    mLoadConfigurationListener.loadConfigurationOnPageFinished((RichTextWebView) view);
                }
                if(fragmentId != null) {
                    log.debug("Go to fragment: "+fragmentId);
                    // The jump is sent 500 ms after page finish, and fragmentId is cleared only
                    // then so a later reload does not jump again.
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            loadUrl("javascript:goToFragment('" + escapeJs(fragmentId) + "')");
                            fragmentId = null;

                        }
                    }, 500);
                }

                if (listener != null) {
                    listener.loadConfigurationOnPageFinished((RichTextWebView) view);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                log.debug("shouldOverrideUrlLoading: "+url);
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                log.debug("onLoadResource: "+url);
                super.onLoadResource(view, url);
            }

        });

        this.setWebChromeClient(new WebChromeClient() {
            public boolean onConsoleMessage(ConsoleMessage cm) {
                log.debug("CONSOLE MESSAGE: " + cm.message());
                log.debug("CONSOLE MESSAGE SOURCE ID: " + cm.sourceId());
                return super.onConsoleMessage(cm);
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // A touch-down reports a scroll change with identical old and new coordinates, so
            // anything hooked to onScrollChanged is notified on every touch.
            onScrollChanged(this.getScrollX(),this.getScrollY(),this.getScrollX(),this.getScrollY());
        }
        return super.onTouchEvent(event);
    }

    // Javascript Interface
    public class WebAppInterface {

        @JavascriptInterface
        public void serializedMarkers(final String serializedMarkers) {
            myHandler.post(new Runnable() {
                @Override
                public void run() {
                    applySerializedMarkers(serializedMarkers);
                }
            });
        }

        private void applySerializedMarkers(final String serializedMarkers) {

            log.debug("marker serializzati: " + serializedMarkers);
            // The raw string is stored and a redraw posted before parsing; if parsing yields
            // ranges, the string is replaced by the re-serialized list and redrawn again.
            mSerializedMarkers = serializedMarkers;
            myHandler.post(updateRunnable);
            ObjectMapper mapper = new ObjectMapper();
            boolean needNewSerialize = false;
            try {
                log.debug("trying to parse serializedMarkers");
                // Input must be a JSON array of Range; on failure the method returns before
                // saving, so previously stored highlights stay untouched.
                mRanges = mapper.readValue(mSerializedMarkers, new TypeReference<List<Range>>() {});
                log.debug("clear highlights");
                mHighlights = new ArrayList<>();
                log.debug("rangesCount "+mRanges.size());
                for(Range r : mRanges) {
                    log.debug("Range: " + r.toJsonString());
                    needNewSerialize = true;
                    // Each range becomes a new ARTICLE highlight tagged with this view's
                    // referenceId and issueId, the configured app id and the range's JSON.
                    IHighlight mHighlight = new HighLightWrapper(HighlightType.ARTICLE, referenceId, issueId, VPApplication.getInstance().getVPConfiguration().getAppId(), r.toJsonString());
                    mHighlights.add(mHighlight);
                }
                log.debug("highlightsCount "+mHighlights.size());
                // An empty array skips re-serialization, but saveHighlights below still runs with
                // the empty list.
                if(needNewSerialize) {
                    mSerializedMarkers =  mapper.writeValueAsString(mRanges);
                    restoreMarkers();
                }
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            log.debug("save highlights");
            IIssueManager issueManager = VPApplication.getInstance().getIssueManager();
            issueManager.getIssue().saveHighlights(issueId, referenceId, mHighlights);
        }

        @JavascriptInterface
        public void onGetAllHtmlWithoutImage(String allHtmlText) {
            log.debug("onGetAllHtmlWithoutImg: Received text from webview: "+allHtmlText);
            if (mRichTextHTMLWithoutImgListener != null) {
                mRichTextHTMLWithoutImgListener.onRichTextHTMLWithoutImgListener(allHtmlText);
            }
        }

        @JavascriptInterface
        public void onGetAllHtml(String allHtmlText) {
            log.debug("onGetAllHtml: Received text from webview: "+allHtmlText);
            if (mRichTextTTSAllTextListener != null) {
                mRichTextTTSAllTextListener.onRichTextTTSAllTextListener(allHtmlText);
            }
        }

        @JavascriptInterface
        public void onGetSelectedHtml(String selectedHtmlText) {
            log.debug("onGetSelectedHtml: Received text from webview: "+selectedHtmlText);
            if (mRichTextTTSSelectedTextListener != null) {
                mRichTextTTSSelectedTextListener.onRichTextTTSSelectedTextListener(selectedHtmlText);
            }
        }

        @JavascriptInterface
        public void onGetAllHtmlWithPlaceholder(String allHtmlWithPlaceholderText) {
            log.debug("onGetAllHtmlWithPlaceholder: Received text from webview: "+allHtmlWithPlaceholderText);
            if (mRichTextTTSFromTextListener != null) {
                mRichTextTTSFromTextListener.onRichTextTTSFromTextListener(allHtmlWithPlaceholderText);
            }
        }
    }

    public String getSerializedMarkers() {
        return mSerializedMarkers;
    }

    public void setSerializedMarkers(String serializedMarkers) {
        this.mSerializedMarkers = serializedMarkers;
    }


    public List<IHighlight> getHighlights() {
        return mHighlights;
    }

    /**
     * Must be called before the page loads, because onPageFinished reads the list and the ids are
     * later used to save changes.
     */
    public void setHighlights(Long issueId, Long referenceId, List<IHighlight> highlights) {
        this.mHighlights = highlights;
        this.issueId = issueId;
        this.referenceId = referenceId;
    }


    /**
     * processSelection runs in the page first; serializeMarkers is then queued behind it through
     * post, and serializedMarkers is the bridge entry that accepts a marker list back.
     */
    public void markSelection(String colorCode) {
        log.verb("markSelection");
        loadUrl("javascript:(function(){ processSelection('"+escapeJs(colorCode)+"'); })()");
        serializeMarkers();
    }


    private void restoreMarkers() {
        // Posted so it runs on the view's thread; existing highlights are removed first so the
        // page then shows only what mSerializedMarkers describes.
        post(new Runnable() {
            @Override
            public void run() {
                log.verb("restoreMarkers: " + mSerializedMarkers);
                loadUrl("javascript:(function(){ removeHighlights(); })()");
                loadUrl("javascript:(function(){ deserializeMarkers('"+ escapeJs(mSerializedMarkers) +"'); })()");
            }
        });
    }

    private static String escapeJs(String value) {
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == ' ' || c == '.' || c == ',' || c == '-' || c == '_' || c == '#') {
                sb.append(c);
            } else {
                sb.append(String.format(Locale.US, "\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }


    public void removeSelection() {
        log.verb("removeSelection");
        throw new UnsupportedOperationException("removeSelection is not yet a supported operation!");
    }

    /**
     * Clears drawn highlights and asks the page to serialize; both run together on the view's
     * thread.
     */
    private void serializeMarkers() {
        post(new Runnable() {
            @Override
            public void run() {
                log.verb("serializeMarkers");
                loadUrl("javascript:(function(){ removeHighlights(); })()");
                loadUrl("javascript:(function(){ serializeMarkers(); })()");
            }
        });
    }


    /**
     * The result arrives later and asynchronously, through
     * WebAppInterface.onGetAllHtmlWithoutImage, to whichever listener is registered at that
     * moment; the three methods below work the same way.
     */
    public void onGetAllHtmlWithoutImg(RichTextHTMLWithoutImgListener allHtmlWithoutImg) {
        log.verb("onGetAllHtmlWithoutImg");
        // Get ALL Html
        loadUrl("javascript:getAllHtmlWithoutImg();");
        mRichTextHTMLWithoutImgListener = allHtmlWithoutImg;
    }



    public void onGetAllHtml(RichTextTTSAllTextListener allHtmlTextListener) {
        log.verb("onGetAllHtml");
        // Get ALL Html
        loadUrl("javascript:getAllHtml();");
        mRichTextTTSAllTextListener = allHtmlTextListener;
    }

    public void onGetSelectedHtml(RichTextTTSSelectedTextListener selectedHtmlTextListener) {
        log.verb("onGetSelectedHtml");
        // Get SelectedHtmlText
        loadUrl("javascript:getSelectedHtml();");
        mRichTextTTSSelectedTextListener = selectedHtmlTextListener;
    }

    public void onGetAllHtmlWithPlaceholder(RichTextTTSFromTextListener allHtmlWithPlaceholderTextListener) {
        log.verb("onGetAllHtmlWithPlaceholder");
        // Get allHtmlWithPlaceholderText
        loadUrl("javascript:getAllHtmlWithPlaceholder();");
        mRichTextTTSFromTextListener = allHtmlWithPlaceholderTextListener;
    }


    public void setFontColor(String fontColor) {
        log.verb("setFontColor");
        loadUrl("javascript:setFontColor('"+escapeJs(fontColor)+"')");
    }

    public void setFontFamily(String fontFamilyName) {
        log.verb("setFontFamily");
        loadUrl("javascript:setFontFamily('"+escapeJs(fontFamilyName)+"')");
    }


    /**
     * Transforms all characters to lowercase.
     */
    public void setTextTransformToLowerCase() {
        log.verb("setTextTransformToLowerCase");
        loadUrl("javascript:setTextTransformToLowerCase()");
    }

    /**
     * Transforms all characters to uppercase.
     */
    public void setTextTransformToUpperCase() {
        log.verb("setTextTransformToUpperCase");
        loadUrl("javascript:setTextTransformToUpperCase()");
    }

    /**
     * Font transformation it's set as the one given in CSS
     */
    public void setTextTransformToDefault() {
        log.verb("setTextTransformToDefault");
        loadUrl("javascript:setTextTransformToDefault()");
    }

    /**
     * Increase of 10% font size.
     * Limit: maxFontSize (200% by default)
     * @return true if the font size was changed.
     */
    public boolean increaseFontSize() {
        return increaseFontSize(1);
    }

    /**
     * Each step is 10 points, clamped at maxFontSize; from 195 one step gives 200, and at 200 it
     * returns false without any JavaScript call.
     */
    public boolean increaseFontSize(int steps) {
        boolean isIncreased = false;
        if(currentFontSize < maxFontSize) {
            currentFontSize = Math.min(currentFontSize + steps * 10, maxFontSize);
            log.debug("increaseFontSize to " + currentFontSize);
            loadUrl("javascript:setFontSize('"+currentFontSize+"%')");
            isIncreased = true;
        }
        return isIncreased;
    }

    /**
     * Decrease of 10% font size.
     * Limit: minFontSize (30% by default)
     * @return true if the font size was changed.
     */
    public boolean decreaseFontSize() {
        return decreaseFontSize(1);
    }

    /**
     * Mirror of increaseFontSize clamped at minFontSize; from 35 one step gives 30, and at 30 it
     * returns false.
     */
    public boolean decreaseFontSize(int steps) {
        boolean isDecreased = false;
        if(currentFontSize > minFontSize) {
            currentFontSize = Math.max(currentFontSize - steps * 10, minFontSize);
            log.debug("decreaseFontSize to " + currentFontSize);
            loadUrl("javascript:setFontSize('"+currentFontSize+"%')");
            isDecreased = true;
        }
        return isDecreased;
    }

    /**
     * Sets the font size while the current size is below the maximum.
     * @param percentage font size in %
     * @return true if the font size was changed.
     */
    public boolean setFontSize(int percentage) {
        // The only check is the current size; percentage is stored and sent as given, so at 200
        // with max 200 nothing changes and false is returned.
        boolean isIncreased = false;
        if(currentFontSize < maxFontSize) {
            currentFontSize = percentage;
            loadUrl("javascript:setFontSize('"+currentFontSize+"%')");
            isIncreased = true;
        }
        return isIncreased;
    }

    /**
     * Set max font_size, limit for increaseFontSize method.
     * @param maxFontSize max font_size in %
     */
    public void setMaxFontSize(int maxFontSize) {
        log.debug("maxFontSize: "+maxFontSize);
        // The current size is not adjusted here; the next increase or decrease applies the new
        // limit.
        this.maxFontSize = maxFontSize;
    }

    /**
     * Set min font_size, limit for decreaseFontSize method.
     * @param minFontSize min font_size in %
     */
    public void setMinFontSize(int minFontSize) {
        log.debug("minFontSize: "+minFontSize);
        this.minFontSize = minFontSize;
    }


    /**
     * Hex colors in javascript format.
     * @param fontColor  hex css color string used like font-color parameter.
     * @param backgroundColor hex css color string used like background-color parameter.
     */
    public void setFontAndBackgroundColor(String fontColor, String backgroundColor) {
        // Both colors are escaped and passed as single-quoted JavaScript strings.
        String js = String.format(Locale.getDefault(), "javascript:setFontAndBackgroundColor('%s', '%s')", escapeJs(fontColor), escapeJs(backgroundColor));
        loadUrl(js);
    }


    public interface RichTextHTMLWithoutImgListener {
        void onRichTextHTMLWithoutImgListener(String text);
    }

    public interface RichTextTTSAllTextListener {
        void onRichTextTTSAllTextListener(String text);
    }


    public interface RichTextTTSSelectedTextListener {
        void onRichTextTTSSelectedTextListener(String text);
    }

    public interface RichTextTTSFromTextListener {
        void onRichTextTTSFromTextListener(String text);
    }

    public void setFragmentId(String fragmentId) {
        // Consumed once after the next page finish, then cleared.
        this.fragmentId = fragmentId;
    }


    public String getFragmentId(){
        return this.fragmentId;
    }

    /********************************************************************************************************
     * LoadConfiguration Listener
     */

    public interface LoadConfigurationsListener {

        /**
         * Called when a page starts loading, to load special configuration.
         * @param view WebView instance
         */
        void loadConfigurationOnPageStart(final RichTextWebView view);

        /**
         * Called when a page finishes loading, to load special configuration.
         * @param view WebView instance
         */
        void loadConfigurationOnPageFinished(final RichTextWebView view);
    }

    public void setLoadConfigurationListener(LoadConfigurationsListener listener){
        // Must be set before loading so both onPageStarted and onPageFinished of that load call
        // it.
        this.mLoadConfigurationListener = listener;
    }


}
