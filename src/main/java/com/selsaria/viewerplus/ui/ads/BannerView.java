/*
 * An ImageView that shows one advertising banner for the position and orientation given in its XML
 * attributes. It fetches the bitmap, click action and display duration from the application's
 * advertising manager. Construction parses the attributes and resolves the orientation, from the
 * current configuration when set to follow the system. If advertising is enabled, it then
 * registers with the host activity's lifecycle and requests a banner unless showExplicit is set.
 * While the host is resumed, an AdvertisingReceiver reloads the banner when the banner set
 * changes, when a matching download succeeds, or when this position's banner changes. A successful
 * request shows the image, tracks a view, installs a click handler that opens a web page, video or
 * app section, and schedules auto-hides through one shared runnable that each new request cancels.
 */
package com.selsaria.viewerplus.ui.ads;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.VPLifeCycleCallback;
import com.selsaria.viewerplus.core.VPLifeCycleInterface;
import com.selsaria.viewerplus.core.VPWebViewActivity;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.data.advertising.BannerOrientation;
import com.selsaria.viewerplus.core.data.advertising.BannerPosition;
import com.selsaria.viewerplus.core.data.advertising.pojo.interfaces.IAction;
import com.selsaria.viewerplus.core.data.advertising.pojo.interfaces.IBanner;
import com.selsaria.viewerplus.core.data.receivers.AdvertisingReceiver;
import com.selsaria.viewerplus.core.data.service.enums.DownloadResult;
import com.selsaria.viewerplus.core.tracker.VPTrackerEvent2;
import com.selsaria.viewerplus.core.tracker.VPTrackerSectionInterface;
import com.selsaria.viewerplus.core.utils.VPActivityUtils;
import com.selsaria.viewerplus.graphic.ImageViewFullySizable;
import com.selsaria.viewerplus.ui.extras.video.VPVideoPlayerActivity;

/**
 * Implements VPLifeCycleCallback so the host activity's onPause and onResume attach and detach the
 * advertising receiver.
 */
public class BannerView extends ImageViewFullySizable implements VPLifeCycleCallback {

    protected VPConfiguration vpConf;
    private static final Logger log = LoggerFactory.getLogger(BannerView.class);
    /**
     * True when the orientation follows the device configuration, which is attribute value 3 or an
     * absent attribute; onConfigurationChanged re-resolves and reloads only while it is true.
     */
    private boolean systemOrientation = true;
    private BannerOrientation mBannerOrientation;
    private BannerPosition mBannerPosition;
    /**
     * Name of the active banner set; while it is null, requestBanner does nothing and download
     * notifications never match.
     */
    private String mCurrentBannerSet = null;
    /**
     * Milliseconds after each successful display before the view hides itself; -1 keeps it
     * visible.
     */
    private int hideAfterMillis = -1;
    /**
     * When true, init and the receiver callbacks skip requesting, so a caller must call
     * requestBanner itself.
     */
    private boolean showExplicit = false;
    /**
     * Set only from the XML attribute and checked inside the click handler on every click.
     */
    private boolean enableClick = true;
    private IAction mBannerAction = null;
    /**
     * Display time in seconds of the latest requested banner; -1 means no duration-based hide.
     */
    private int mBannerDuration = -1;
    private boolean hasBanner = false;
    /**
     * Tracker category paired with mBannerPosition in init; stays UNKNOW when the position
     * attribute is missing or outside 0 to 10.
     */
    private VPTrackerEvent2.VPTrackerBannerType mBannerTypeTracker = VPTrackerEvent2.VPTrackerBannerType.UNKNOW;
    /**
     * Size of the last non-null bitmap received; -1 until one arrives, and kept when a later
     * request returns no bitmap.
     */
    private int bitmapWidth = -1;
    private int bitmapHeight = -1;

    /**
     * Notified after each successful display, once the new image is set.
     */
    OnBannerSetListener listener = null;

    public void setListener(OnBannerSetListener listener) {
        this.listener = listener;
    }

    public OnBannerSetListener getListener() {
        return listener;
    }

    public interface OnBannerSetListener {
        public void onBannerSettedListener();
    }

    AdvertisingReceiver mAdvertisingReceiver = new AdvertisingReceiver() {
        @Override
        public void onReceiveBannerSetChanged() {
            // Re-reads the set name first, because requestBanner and the download filter both
            // depend on it.
            mCurrentBannerSet = VPApplication.getInstance().getAdvertisingManager().getCurrentBannerSetName();
            log.debug("received bannerSetChanged");
            requestBannerIfNotExplicit();
        }

        @Override
        public void onReceiveBannerDownloadedNotification(String bannerSetName, BannerPosition bannerType,
                    BannerOrientation orientation, DownloadResult result) {
            // Reloads only when the finished download matches this view's set, position and
            // orientation and succeeded. For example, a LANDSCAPE download is ignored by a view
            // resolved to PORTRAIT.
            if (mCurrentBannerSet != null && mCurrentBannerSet.equals(bannerSetName) && bannerType.equals(mBannerPosition) && orientation.equals(mBannerOrientation) && result.equals(DownloadResult.SUCCESS)) {
                log.debug("received bannerDownloaded notification");
                requestBannerIfNotExplicit();
            }
        }

        @Override
        public void onReceiveSingleBannerChangedNotification(BannerPosition bannerType) {
            // Filters by position only, with no set or orientation check.
            if (mBannerPosition.equals(bannerType)) {
                log.info("received singleBannerChanged: " + bannerType);
                requestBannerIfNotExplicit();
            }
        }

    };

    /**
     * The bitmap currently shown; kept so it can be recycled when it is replaced or cleared.
     */
    Bitmap mBitmap = null;

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Stored after super returns, because init reads this field for obtainStyledAttributes.
        this.context = context;
        init(attrs);
    }

    public BannerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init(attrs);
    }

    private Context context;

    private void init(AttributeSet attrs) {
        this.vpConf = VPApplication.getInstance().getVPConfiguration();

        // Defaults for absent attributes: position -1 matches no case and leaves mBannerPosition
        // null, and orientation 3 means follow the system configuration.
        int position = -1;
        int orientation = 3;

        // load styling data
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.VPAdvertising);
        if (ta != null) {
            int nAttrs = ta.getIndexCount();
            // Iterates only the attributes present in the XML, so absent ones keep their field
            // defaults.
            for (int i = 0; i < nAttrs; ++i) {
                int attr = ta.getIndex(i);
                if (attr == R.styleable.VPAdvertising_position) {
                    position = ta.getInt(R.styleable.VPAdvertising_position, -1);
                } else if (attr == R.styleable.VPAdvertising_orientation) {
                    orientation = ta.getInt(R.styleable.VPAdvertising_orientation, 2);
                } else if (attr == R.styleable.VPAdvertising_autoHideMillis) {
                    hideAfterMillis = ta.getInt(R.styleable.VPAdvertising_autoHideMillis, -1);
                } else if (attr == R.styleable.VPAdvertising_showExplicit) {
                    showExplicit = ta.getBoolean(R.styleable.VPAdvertising_showExplicit, false);
                } else if (attr == R.styleable.VPAdvertising_enableClick) {
                    enableClick = ta.getBoolean(R.styleable.VPAdvertising_enableClick, true);
                }
            }
            ta.recycle();
        }
        // Values 0 to 2 pin a fixed orientation and turn off system tracking. Value 3 resolves
        // from the current configuration, so a portrait device gives PORTRAIT. Any other value
        // leaves mBannerOrientation null.
        switch (orientation) {
        case 0:
            mBannerOrientation = BannerOrientation.PORTRAIT;
            systemOrientation = false;
            break;
        case 1:
            mBannerOrientation = BannerOrientation.LANDSCAPE;
            systemOrientation = false;
            break;
        case 2:
            mBannerOrientation = BannerOrientation.UNSPECIFIED;
            systemOrientation = false;
            break;
        case 3:
            // system
            if (systemOrientation) {
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    mBannerOrientation = BannerOrientation.PORTRAIT;
                } else {
                    mBannerOrientation = BannerOrientation.LANDSCAPE;
                }
            }
            systemOrientation = true;
            break;
        }

        // Maps the position attribute to both the advertising position and the tracker category
        // used in every trackBanner call.
        switch (position) {
        case 0:
            mBannerPosition = BannerPosition.PROMOBOX;
            mBannerTypeTracker = VPTrackerEvent2.VPTrackerBannerType.PROMOBOX;
            break;
        case 1:
            mBannerPosition = BannerPosition.INTERSTITIAL;
            mBannerTypeTracker = VPTrackerEvent2.VPTrackerBannerType.VIEWER_INTERSTITIAL;
            break;
        case 2:
            mBannerPosition = BannerPosition.CATALOG_BOTTOM_T;
            mBannerTypeTracker = VPTrackerEvent2.VPTrackerBannerType.CATALOG_BOTTOM_TALL;
            break;
        case 3:
            mBannerPosition = BannerPosition.CATALOG_BOTTOM_S;
            mBannerTypeTracker = VPTrackerEvent2.VPTrackerBannerType.CATALOG_BOTTOM_SHORT;
            break;
        case 4:
            mBannerPosition = BannerPosition.SPLASH_PAGE;
            mBannerTypeTracker = VPTrackerEvent2.VPTrackerBannerType.SPLASH_PAGE;
            break;
        case 5:
            mBannerPosition = BannerPosition.SPONSOR_LOGO;
            mBannerTypeTracker = VPTrackerEvent2.VPTrackerBannerType.SPONSOR_LOGO;
            break;
        case 6:
            mBannerPosition = BannerPosition.VIEWER_FOOTER_FIXED;
            mBannerTypeTracker = VPTrackerEvent2.VPTrackerBannerType.VIEWER_FOOTER_FIXED;
            break;
        case 7:
            mBannerPosition = BannerPosition.VIEWER_FOOTER_EXPANDABLE;
            mBannerTypeTracker = VPTrackerEvent2.VPTrackerBannerType.VIEWER_FOOTER_EXPANDABLE;
            break;
        case 8:
            mBannerPosition = BannerPosition.VIEWER_PRE_COVER;
            mBannerTypeTracker = VPTrackerEvent2.VPTrackerBannerType.VIEWER_PRE_COVER;
            break;
        case 9:
            mBannerPosition = BannerPosition.VIEWER_SPLASH;
            mBannerTypeTracker = VPTrackerEvent2.VPTrackerBannerType.VIEWER_SPLASH;
            break;
        case 10:
            mBannerPosition = BannerPosition.SECONDEXPERIENCE_PROMOBOX;
            mBannerTypeTracker = VPTrackerEvent2.VPTrackerBannerType.SECOND_EXPERIENCE_PROMOBOX;
            break;
        }

        // Read once here; later changes arrive through onReceiveBannerSetChanged.
        mCurrentBannerSet = VPApplication.getInstance().getAdvertisingManager().getCurrentBannerSetName();

        log.debug("create banner: " + mBannerPosition + " - orientation: " + mBannerOrientation);

        // With advertising disabled, the view is hidden and never registers for the lifecycle, so
        // the receiver is never attached and no automatic request happens.
        if (vpConf.isAdvertisingEnabled()) {
            // register for life cycle callbacks
            getActivity().registerForLifeCycle(this);
            requestBannerIfNotExplicit();
        } else {
            hideBanner();
        }
    }

    private void requestBannerIfNotExplicit() {
        if (!showExplicit) {
            // requestBanner itself ignores showExplicit; only this wrapper honours it.
            requestBanner();
        }
    }

    public void requestBanner() {
        log.info("requestBanner - %s", mCurrentBannerSet);
        // While no banner set is known, nothing happens, not even hiding.
        if (mCurrentBannerSet != null) {
            // Cancels every hide still pending from the previous banner before new ones are
            // scheduled.
            removeCallbacks(mHideRunnable);
            // get the banner from the advertising manager
            Bitmap bmp = VPApplication.getInstance().getAdvertisingManager()
                        .requestBanner(mBannerPosition, mBannerOrientation);
            // Action and duration are looked up by position alone, whereas the bitmap also depends
            // on orientation.
            mBannerAction = VPApplication.getInstance().getAdvertisingManager().requestBannerAction(mBannerPosition);
            mBannerDuration = VPApplication.getInstance().getAdvertisingManager().requestBannerDuration(mBannerPosition);

            log.info("Bitmap %s, action: %s, duration: %s", bmp, mBannerAction, mBannerDuration);
            // The duration is in seconds, so a duration of 8 posts a hide after 8000 ms. It can
            // stack with the hideAfterMillis hide posted below, and the shorter delay hides the
            // view first.
            if (mBannerDuration != -1) {
                log.debug("mBannerDuration: " + mBannerDuration);
                // the expandable footer is not auto-hidden by its duration here
                if (mBannerPosition != BannerPosition.VIEWER_FOOTER_EXPANDABLE) {
                    hideBanner(mBannerDuration * 1000);
                }
            }

            if (bmp != null) {
                bitmapWidth = bmp.getWidth();
                bitmapHeight = bmp.getHeight();
                // perform click action
                setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        log.debug("onClick() - clickEnabled " + enableClick + " Banner type:" + String.valueOf(mBannerPosition));
                        if (mBannerAction != null && enableClick) {
                            // Action types are compared ignoring case, and a type matching none of
                            // the branches does nothing.
                            if (mBannerAction.getType().equalsIgnoreCase("WEBPAGE")) {
                                // The target comes from the definition's URL key and reaches
                                // VPWebViewActivity as the url extra.
                                String url = mBannerAction.getDefinition().get("URL");
                                log.debug("showing advertise page: " + url);

                                Intent i = new Intent(context, VPWebViewActivity.class);
                                i.putExtra("url", url);
                                context.startActivity(i);
                                // Tracking uses the position name when the banner has no file
                                // name. It uses the UNKNOW section when the context does not
                                // implement VPTrackerSectionInterface. The video branch and
                                // showBanner follow the same pattern.
                                IBanner banner = VPApplication.getInstance().getAdvertisingManager().requestBannerData(mBannerPosition);
                                if (banner != null) {
                                    String filename;
                                    if (banner.getFileName() != null) {
                                        filename = banner.getFileName();
                                    } else {
                                        filename = banner.getPosition().getName();
                                    }
                                    VPAppSection appSection = VPAppSection.UNKNOW;
                                    if(context instanceof VPTrackerSectionInterface) {
                                        appSection = ((VPTrackerSectionInterface) context).getSectionName();
                                    }
                                    VPApplication.getInstance().getVPTracker2().trackBannerAction(appSection, mCurrentBannerSet, filename, mBannerTypeTracker, VPTrackerEvent2.VPTrackerBannerAction.URL, url);
                                }
                            } else if (mBannerAction.getType().equalsIgnoreCase("VIDEO")) {
                                String url = mBannerAction.getDefinition().get("URL");
                                log.debug("showing video:" + url);

                                Intent i = new Intent(context, VPVideoPlayerActivity.class);
                                // The video player receives the URL under VIDEO_URL, unlike the
                                // url extra used for web pages.
                                i.putExtra("VIDEO_URL", url);
                                context.startActivity(i);
                                IBanner banner = VPApplication.getInstance().getAdvertisingManager().requestBannerData(mBannerPosition);
                                if (banner != null) {
                                    String s;
                                    if (banner.getFileName() != null) {
                                        s = banner.getFileName();
                                    } else {
                                        s = banner.getPosition().getName();
                                    }
                                    VPAppSection appSection = VPAppSection.UNKNOW;
                                    if(context instanceof VPTrackerSectionInterface) {
                                        appSection = ((VPTrackerSectionInterface) context).getSectionName();
                                    }
                                    VPApplication.getInstance().getVPTracker2().trackBannerAction(appSection, mCurrentBannerSet, s, mBannerTypeTracker, VPTrackerEvent2.VPTrackerBannerAction.VIDEO, url);
                                }

                            } else if (mBannerAction.getType().equalsIgnoreCase("APP_SECTION")) {
                                // start up activity
                                String appSection = mBannerAction.getDefinition().get("section");
                                // A missing section key does nothing. An unrecognised section
                                // leaves activityClass null and ends in the warning branch.
                                if (appSection != null) {
                                    Class<?> activityClass = null;
                                    Intent intent = new Intent();
                                    if (appSection.equalsIgnoreCase("SUBSCRIPTIONS")) {
                                        activityClass = VPApplication.getInstance().getVPClassLoader().getSubscriptionActivityClass();
                                    } else if (appSection.equalsIgnoreCase("LOGIN")) {
                                        activityClass = VPApplication.getInstance().getVPClassLoader().getLoginActivityClass();
                                    } else if (appSection.equalsIgnoreCase("REGISTRATION")) {
                                        // REGISTRATION opens the same login activity class as
                                        // LOGIN.
                                        activityClass = VPApplication.getInstance().getVPClassLoader().getLoginActivityClass();
                                    } else if (appSection.equalsIgnoreCase("SETTINGS")) {
                                        activityClass = VPApplication.getInstance().getVPClassLoader().getSettingsActivityClass();
                                    } else if (appSection.equalsIgnoreCase("WEBSITE")) {
                                        activityClass = VPWebViewActivity.class;
                                        // WEBSITE ignores the banner definition and opens the
                                        // marketing site from the configuration.
                                        String url = vpConf.getMarketingWebSite();
                                        intent.putExtra("url", url);
                                    }
                                    // Each resolved class is checked with isActivityAvailable
                                    // before starting, so a section without a usable activity only
                                    // logs a warning.
                                    if (activityClass != null && VPActivityUtils.isActivityAvailable(getContext(), activityClass)) {
                                        log.debug("APP_SECTION %s starting activity %s ", appSection, activityClass.getName());
                                        intent.setClass(context, activityClass);
                                        context.startActivity(intent);
                                    } else {
                                        log.warn("cannot start activity for app section " + appSection);
                                    }
                                }
                            }
                        }
                    }

                });
                // showBanner also records a tracker view, so each successful request counts one
                // impression.
                hasBanner = true;
                showBanner();
                setImageBitmap(bmp);
                this.buildDrawingCache(true);
                // The previous bitmap is recycled only after the new one has been set, so the view
                // no longer draws it.
                if (mBitmap != null) {
                    mBitmap.recycle();
                }
                mBitmap = bmp;
                log.info("bannerSetted");
                if (listener != null) {
                    listener.onBannerSettedListener();
                }
                // Schedules the configured auto-hide for this display; -1 skips it.
                hideBanner(hideAfterMillis);
            } else {
                // With no bitmap for this position and orientation, the view is hidden, the old
                // bitmap released and the image cleared.
                hideBanner();
                if (mBitmap != null) {
                    mBitmap.recycle();
                }
                mBitmap = null;
                this.destroyDrawingCache();
                setImageBitmap(mBitmap);
                this.buildDrawingCache(true);
            }
        }
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public boolean getEnabledClickable() {
        return enableClick;
    }

    public int getmBannerDuration() {
        return mBannerDuration;
    }

    /**
     * -1 disables hiding. Any other value posts a hide on this view after that many milliseconds.
     * requestBanner cancels the hides posted for the banner it replaces.
     */
    private void hideBanner(int hideAfterMillis) {
        if (hideAfterMillis != -1) {
            postDelayed(mHideRunnable, hideAfterMillis);
        }
    }

    /**
     * One instance shared by every postDelayed call, which lets removeCallbacks cancel all pending
     * hides by identity.
     */
    private final Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            hideBanner();
        }
    };

    private void showBanner() {
        log.debug("showBanner: " + mBannerPosition + ", campaign: " + mCurrentBannerSet);
        // Visibility is restored here because hides leave the view GONE.
        setVisibility(View.VISIBLE);

        IBanner banner = VPApplication.getInstance().getAdvertisingManager().requestBannerData(mBannerPosition);
        if (banner != null) {
            String s;
            if (banner.getFileName() != null) {
                s = banner.getFileName();
            } else {
                s = banner.getPosition().getName();
            }
            VPAppSection appSection = VPAppSection.UNKNOW;
            if(context instanceof VPTrackerSectionInterface) {
                appSection = ((VPTrackerSectionInterface) context).getSectionName();
            }
            VPApplication.getInstance().getVPTracker2().trackBannerView(appSection, mCurrentBannerSet, s, mBannerTypeTracker);
        }
    }

    private void hideBanner() {
        log.debug("hideBanner: " + mBannerPosition + ", campaign: " + mCurrentBannerSet);
        // GONE rather than INVISIBLE, so the hidden view takes no layout space.
        setVisibility(View.GONE);
    }

    public boolean hasBanner() {
        return hasBanner;
    }

    public IAction getmBannerAction() {
        return mBannerAction;
    }

    public BannerOrientation getmBannerOrientation() {
        return mBannerOrientation;
    }

    /**
     * Takes effect on the next requestBanner and does not reload by itself. While
     * systemOrientation is true, the next rotation overwrites it.
     */
    public void setmBannerOrientation(BannerOrientation mBannerOrientation) {
        this.mBannerOrientation = mBannerOrientation;
    }

    public BannerPosition getmBannerPosition() {
        return mBannerPosition;
    }

    /**
     * Changes the position used by later requests and receiver filters, but not
     * mBannerTypeTracker, which keeps the category set in init.
     */
    public void setmBannerPosition(BannerPosition mBannerPosition) {
        this.mBannerPosition = mBannerPosition;
    }

    public boolean isSystemOrientation() {
        return systemOrientation;
    }

    public void setSystemOrientation(boolean systemOrientation) {
        // Consulted only by onConfigurationChanged.
        this.systemOrientation = systemOrientation;
    }

    public int getHideAfterMillis() {
        return hideAfterMillis;
    }

    public void setHideAfterMillis(int hideAfterMillis) {
        // Applied at the next successful display; a hide already posted keeps its delay.
        this.hideAfterMillis = hideAfterMillis;
    }

    public boolean isShowExplicit() {
        return showExplicit;
    }

    public void setShowExplicit(boolean showExplicit) {
        // Affects only later automatic requests; a banner already shown stays.
        this.showExplicit = showExplicit;
    }

    // [START implementation VPLifeCycleCallback]
    @Override
    public void onPause() {
        // Detaches the receiver while the host is paused, so no broadcast triggers a reload in the
        // background.
        mAdvertisingReceiver.unregisterReceiver(context);
    }

    @Override
    public void onResume() {
        // Re-attaches on every resume, pairing with the detach in onPause.
        mAdvertisingReceiver.registerReceiver(context);
    }

    private VPLifeCycleInterface getActivity() {
        // Cast without a check; init relies on it when registering for lifecycle callbacks.
        return (VPLifeCycleInterface) getContext();
    }

    // [END implementation VPLifeCycleCallback]

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only when following the system orientation: it re-resolves the orientation and calls
        // requestBanner directly, so a rotation reloads even when showExplicit is set.
        if (systemOrientation) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                mBannerOrientation = BannerOrientation.PORTRAIT;
            } else {
                mBannerOrientation = BannerOrientation.LANDSCAPE;
            }
            requestBanner();
        }
    }

    public int getBitmapHeight() {
        // -1 until a bitmap has been received.
        return bitmapHeight;
    }

    public int getBitmapWidth() {
        return bitmapWidth;
    }
}
