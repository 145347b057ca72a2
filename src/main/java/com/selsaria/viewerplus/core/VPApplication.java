/*
 * Acts as the process-wide registry and lifecycle hub for the app. onCreate publishes this
 * instance and the application context in statics, registers itself for activity lifecycle
 * callbacks, and initializes the image loader. Managers and controllers are created lazily by
 * getters that call protected init* factories, which subclasses may override. Those factories
 * build on staticContext, so onCreate must run first. The activity callbacks record the latest
 * lifecycle state and count starts and stops to detect moves between foreground and background.
 * These moves drive tracker events, status broadcasts and connectivity receiver registration, and
 * onTrimMemory uses the recorded state to persist tracker state.
 */
package com.selsaria.viewerplus.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.util.Log;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.logger.VPLogUtils;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.issue.IIssueActionsController;
import com.selsaria.viewerplus.application.newsstand.issue.IIssueDownloadResultController;
import com.selsaria.viewerplus.application.newsstand.issue.IssueActionsController;
import com.selsaria.viewerplus.application.newsstand.issue.IssueDownloadResultController;
import com.selsaria.viewerplus.core.cache.IImageCache;
import com.selsaria.viewerplus.core.cache.ImageCache;
import com.selsaria.viewerplus.core.configuration.VPClassLoader;
import com.selsaria.viewerplus.core.configuration.VPClassLoaderInterface;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.data.advertising.AdvertisingManager;
import com.selsaria.viewerplus.core.data.advertising.interfaces.IAdvertisingManager;
import com.selsaria.viewerplus.core.data.catalog.CatalogManager;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogManager;
import com.selsaria.viewerplus.core.data.files.FileManager;
import com.selsaria.viewerplus.core.data.files.IFileManager;
import com.selsaria.viewerplus.core.data.issue.IssueManager;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssueManager;
import com.selsaria.viewerplus.core.data.receivers.ApplicationStatusReceiver;
import com.selsaria.viewerplus.core.data.receivers.ConnectivityChangedReceiver;
import com.selsaria.viewerplus.core.data.receivers.InternalConnectivityChangedReceiver;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.Synchronizable;
import com.selsaria.viewerplus.core.data.tags.TagsManager;
import com.selsaria.viewerplus.core.data.ws.WebServiceManager;
import com.selsaria.viewerplus.core.data.ws.interfaces.IWebService;
import com.selsaria.viewerplus.core.purchase.IPurchaseManager;
import com.selsaria.viewerplus.core.purchase.receipts.BaseReceiptManager;
import com.selsaria.viewerplus.core.purchase.receipts.VPReceiptManager;
import com.selsaria.viewerplus.core.purchase.store.amazon.AmazonPurchaseManager;
import com.selsaria.viewerplus.core.purchase.store.play.PlaystorePurchaseManager;
import com.selsaria.viewerplus.core.purchase.store.samsung.SamsungPurchaseManager;
import com.selsaria.viewerplus.core.tracker.VPTracker2;
import com.selsaria.viewerplus.core.tracker.VPTrackerInterface2;
import com.selsaria.viewerplus.core.tracker.VPTrackerSectionInterface;
import com.selsaria.viewerplus.core.user.AbstractVPUserManager;
import com.selsaria.viewerplus.core.user.VPUserManager;
import com.selsaria.viewerplus.viewer.ExtraActionController;

public class VPApplication extends Application implements Application.ActivityLifecycleCallbacks {
    /**
     * Null until onCreate runs. Every init* factory passes it to the object it builds.
     */
    public static Context staticContext = null;
    /**
     * Set by the first activity creation and cleared by onTrimMemory, so onApplicationOpened fires
     * once for each opening of the app rather than once for each activity.
     */
    public static boolean applicationOpened = false;
    /**
     * Returned by getInstance; stays null until onCreate runs.
     */
    private static VPApplication mInstance = null;
    private static int startedCount = 0;
    private static int stoppedCount = 0;
    /**
     * True when the manifest marks the app as debuggable, as tested in onCreate.
     */
    public boolean isInDevMode;
    /**
     * Assigned in onCreate. Most lazy getters log through it, so calling them before onCreate
     * fails with a NullPointerException.
     */
    protected Logger log;
    protected ExtraActionController mExtraActionController;
    protected TagsManager mTagManager;
    private IFileManager mFileManager;
    private IIssueManager mIssueManager;
    private ICatalogManager mCatalogManager;
    private IWebService mWebService;
    private IImageCache mImageCache;
    private IPurchaseManager mPurchaseManager;
    private BaseReceiptManager mReceiptManager;
    private IAdvertisingManager mAdvManager;
    private VPConfiguration mAppConfiguration;
    private AbstractVPUserManager mUserManager;
    private IIssueActionsController mIssueActionsController;
    private IIssueDownloadResultController mIssueDownloadResultController;
    private VPClassLoaderInterface mClassLoader;
    private VPTrackerInterface2 mTracker2;
    /**
     * Section name of the last paused tracked activity. Because one activity pauses before the
     * next resumes, it names the section being left when the next one resumes.
     */
    private VPAppSection previousSection = null;

    /**
     * Holds only the latest callback across all activities, not a state per activity.
     */
    private ActivityLifecycleStatus mStateOfLifecycle = ActivityLifecycleStatus.UNKNOW;

    /**
     * Returns null if called before onCreate.
     */
    public static VPApplication getInstance() {
        return mInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must come before the next line, which reads the context back through getInstance.
        mInstance = this;
        staticContext = VPApplication.getInstance().getApplicationContext();

        // Registered during onCreate so the first activity's callbacks, and thus the first
        // foreground and open events, are seen.
        registerActivityLifecycleCallbacks(this);

        log = LoggerFactory.getLogger(VPApplication.class);
        log.debug("INITIALIZING APPLICATION: " + getResources().getString(R.string.app_name));

        // Tests the FLAG_DEBUGGABLE bit of the application flags.
        isInDevMode = 0 != (this.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE);

        initImageLoader(staticContext);
        // This call also creates the configuration lazily, so it exists from startup on.
        if (getVPConfiguration().supportLoggingEnabled()) {
            VPLogUtils.startFileLogging();
        }

    }

    /**
     * LIFO processing runs the most recently requested image load first. Denying multiple sizes
     * keeps one decoded size per image in the memory cache.
     */
    public static void initImageLoader(Context context) {
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context).denyCacheImageMultipleSizesInMemory().tasksProcessingOrder
                (QueueProcessingType.LIFO).build();

        ImageLoader.getInstance().init(config);
    }

    /**
     * Each init* factory is called only from its getter, and only while that field is still null.
     */
    protected IFileManager initFileManager() {
        return new FileManager(staticContext);
    }

    protected IIssueManager initIssueManager() {
        return new IssueManager(staticContext);
    }

    protected ICatalogManager initCatalogManager() {
        return new CatalogManager(staticContext);
    }

    protected IImageCache initImageCache() {
        return new ImageCache(staticContext);
    }

    protected IWebService initWebService() {
        return new WebServiceManager(staticContext);
    }

    protected VPConfiguration initVPConfiguration() {
        return VPConfiguration.init(staticContext);
    }

    /**
     * PLAYSTORE and KOBO share the Play implementation. Any store value not listed returns null,
     * and because getPurchaseManager tests for null, it calls this factory again on every request.
     */
    protected IPurchaseManager initPurchaseManager() {
        IPurchaseManager pm = null;

        switch (getVPConfiguration().getStore()) {
            case PLAYSTORE:
            case KOBO:
                pm = new PlaystorePurchaseManager(staticContext);
                break;

            case AMAZON:
                pm = new AmazonPurchaseManager(staticContext);
                break;

            case SAMSUNG:
                pm = new SamsungPurchaseManager(staticContext);
        }

        return pm;
    }

    protected BaseReceiptManager initReceiptManager() {
        return new VPReceiptManager(staticContext);
    }

    protected IAdvertisingManager initAdvManager() {
        return new AdvertisingManager(staticContext);
    }

    protected AbstractVPUserManager initUserManager() {
        return new VPUserManager(staticContext);
    }

    protected IIssueActionsController initIssueActionsController() {
        return new IssueActionsController();
    }

    protected IIssueDownloadResultController initIssueDownloadResultController() {
        return new IssueDownloadResultController();
    }

    protected VPClassLoaderInterface initClassLoader() {
        return VPClassLoader.init(staticContext);
    }

    protected VPTrackerInterface2 initTracker2() {
        return new VPTracker2(staticContext);
    }

    /**
     * Each lazy getter is synchronized on this application instance, so concurrent first calls
     * create only one object. The same lock is shared by every synchronized getter.
     */
    public synchronized IFileManager getFileManager() {
        if (mFileManager == null) {
            log.debug("Initializing File Manager...");
            mFileManager = initFileManager();
            log.debug("...File Manager inizialize complete!");
        }

        return mFileManager;
    }

    public synchronized IImageCache getImageCache() {
        if (mImageCache == null) {
            log.debug("Initializing Image Cache...");
            mImageCache = initImageCache();
            log.debug("...Image Cache inizialize complete!");
        }

        // The receipt manager shares its field with getReceiptManager, so whichever of the two
        // runs first creates it, and the other reuses it.
        if (mReceiptManager == null) {
            log.debug("Initializing ReceiptManager...");
            mReceiptManager = initReceiptManager();
            log.debug("...Receipt manager initialize complete!");
        }

        return mImageCache;
    }

    public synchronized ICatalogManager getCatalogManager() {
        if (mCatalogManager == null) {
            log.debug("Initializing Catalog Manager...");
            mCatalogManager = initCatalogManager();
            log.debug("...Catalog Manager inizialize complete!");
        }

        return mCatalogManager;
    }

    public synchronized IWebService getWebservice() {
        if (mWebService == null) {
            log.debug("Initializing Web Service...");
            mWebService = initWebService();
            log.debug("...Web Service inizialize complete!");
        }

        return mWebService;
    }

    public synchronized IIssueManager getIssueManager() {
        if (mIssueManager == null) {
            log.debug("Initializing Issue Manager...");
            mIssueManager = initIssueManager();
            log.debug("...Issue Manager inizialize complete!");
        }

        return mIssueManager;
    }

    public synchronized IPurchaseManager getPurchaseManager()
    {
        if (mPurchaseManager == null) {
            log.debug("Initializing Purchase Manager...");
            mPurchaseManager = initPurchaseManager();
            log.debug("...Purchase Manager inizialize complete!");
        }

        return mPurchaseManager;
    }

    public synchronized BaseReceiptManager getReceiptManager() {
        // Same lazy pattern as the other getters, but without the progress logging.
        if (mReceiptManager == null) {
            mReceiptManager = initReceiptManager();
        }

        return mReceiptManager;
    }

    public synchronized IAdvertisingManager getAdvertisingManager() {
        if (mAdvManager == null) {
            log.debug("Initializing Advertising Manager...");
            mAdvManager = initAdvManager();
            log.debug("...Adv Manager inizialize complete!");
        }

        return mAdvManager;
    }

    /**
     * Already called from onCreate, and read again by initPurchaseManager to choose the store.
     */
    public synchronized VPConfiguration getVPConfiguration() {
        if (this.mAppConfiguration == null) {
            log.debug("Initializing VPConfiguration Manager...");
            this.mAppConfiguration = initVPConfiguration();
            log.debug("...VPConfiguration inizialize complete!");
        }

        return this.mAppConfiguration;
    }

    public synchronized AbstractVPUserManager getUserManager() {
        if (mUserManager == null) {
            log.debug("Initializing User Manager...");
            mUserManager = initUserManager();
            log.debug("...User Manager inizialize complete!");
        }

        return mUserManager;
    }

    public synchronized IIssueActionsController getIssueActionsController() {
        if (mIssueActionsController == null) {
            log.debug("Initializing Issue Action Controller...");
            mIssueActionsController = initIssueActionsController();
            log.debug("...Issue Action Controller inizialize complete!");
        }

        return mIssueActionsController;
    }

    public synchronized IIssueDownloadResultController getIssueDownloadResultController() {
        if (mIssueDownloadResultController == null) {
            log.debug("Initializing Issue Action Controller...");
            mIssueDownloadResultController = initIssueDownloadResultController();
            log.debug("...Issue Action Controller inizialize complete!");
        }

        return mIssueDownloadResultController;
    }

    public synchronized VPClassLoaderInterface getVPClassLoader() {
        if (mClassLoader == null) {
            log.debug("Initializing VP Class Loader...");
            mClassLoader = initClassLoader();
            log.debug("...VP Class Loader inizialize complete!");
        }

        return mClassLoader;
    }

    public synchronized VPTrackerInterface2 getVPTracker2() {
        if (mTracker2 == null) {
            log.debug("Initializing VP Tracker 2...");
            mTracker2 = initTracker2();
            log.debug("...VP Tracker 2 inizialize complete!");
        }

        return mTracker2;
    }

    public ExtraActionController getExtraActionController() {
        // Created directly rather than through an overridable factory, and outside the lock the
        // other getters use.
        if (mExtraActionController == null) {
            mExtraActionController = new ExtraActionController();
        }

        return mExtraActionController;
    }

    public TagsManager getTagManager() {
        if (mTagManager == null) {
            // The anonymous subclass leaves onSynchronizableUpdated empty, so update notifications
            // reach no handler here.
            mTagManager = new TagsManager() {
                @Override
                public void onSynchronizableUpdated(Synchronizable updated) {

                }
            };
        }

        return mTagManager;
    }

    @Override
    public void onTrimMemory(int level) {
        log.debug("onTrimMemory -> level: " + level);
        log.debug("mStateOfLifecycle: " + mStateOfLifecycle);

        // Acts only when the level is at least TRIM_MEMORY_UI_HIDDEN and the last recorded
        // callback was a stop, destroy or pause. Example: after pressing home the last state is
        // ACTIVITY_STOPPED, and a level of TRIM_MEMORY_UI_HIDDEN triggers the reset.
        // TRIM_MEMORY_RUNNING_LOW ranks below that level and is ignored.
        if (level >= android.content.ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN &&
                (mStateOfLifecycle.compareTo(ActivityLifecycleStatus.ACTIVITY_STOPPED) == 0 ||
                        mStateOfLifecycle.compareTo(ActivityLifecycleStatus.ACTIVITY_DESTROYED) == 0 ||
                        mStateOfLifecycle.compareTo(ActivityLifecycleStatus.ACTIVITY_PAUSED) == 0)) {
            log.debug("Application go to background or was closed");

            // Clearing the flag lets the next onActivityCreated report a fresh opening.
            applicationOpened = false;
            onApplicationCanBeClosed();
        }

        // Passes the level on to the framework's own handling.
        super.onTrimMemory(level);
    }

    public String getUserId_2() {
        return null;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        mStateOfLifecycle = ActivityLifecycleStatus.ACTIVITY_CREATED;

        // Only the first creation since the flag was last cleared counts as an opening. Recreating
        // an activity while the app stays open fires nothing.
        if (!applicationOpened) {
            applicationOpened = true;
            onApplicationOpened();
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        mStateOfLifecycle = ActivityLifecycleStatus.ACTIVITY_DESTROYED;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        mStateOfLifecycle = ActivityLifecycleStatus.ACTIVITY_PAUSED;

        // Only activities that implement the section interface are tracked. For any other
        // activity, previousSection keeps its earlier value.
        if (activity instanceof VPTrackerSectionInterface) {
            VPTrackerSectionInterface obj = (VPTrackerSectionInterface) activity;
            log.debug("Leave VPTrackerSection " + obj.getSectionName());

            previousSection = obj.getSectionName();
        } else
            log.debug("Activity %s is not instance of %s", activity.getClass().getSimpleName(), VPTrackerSectionInterface.class.getSimpleName());
    }

    @Override
    public void onActivityResumed(Activity activity) {
        mStateOfLifecycle = ActivityLifecycleStatus.ACTIVITY_RESUMED;

        if (activity instanceof VPTrackerSectionInterface) {
            VPTrackerSectionInterface obj = (VPTrackerSectionInterface) activity;
            // The previous name was stored by the pause that came just before this resume.
            log.debug("Enter in VPTrackerSection %s (previous %s)", obj.getSectionName(), previousSection);
        } else
            log.warn("Activity %s is not instance of %s", activity.getClass().getSimpleName(), VPTrackerSectionInterface.class.getSimpleName());
    }

    @Override
    public void onActivityStarted(Activity activity) {
        mStateOfLifecycle = ActivityLifecycleStatus.ACTIVITY_STARTED;

        // Both counters only ever grow, and each start is matched by one stop (a pause and resume
        // under a dialog changes neither). Equal values mean every start so far has been matched
        // by a stop, so this start brings the app to the foreground. Example: launch gives 0 == 0,
        // foreground with isFirstForeground true, then started becomes 1. Opening activity B from
        // A starts B before A stops, so 1 != 0 and started becomes 2. A then stops, stopped
        // becomes 1, and 2 != 1 fires nothing.
        if (startedCount == stoppedCount)
            onApplicationForeground(startedCount == 0);

        // Incremented after the check, so the first start compares 0 with 0.
        startedCount++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        mStateOfLifecycle = ActivityLifecycleStatus.ACTIVITY_STOPPED;

        stoppedCount++;

        // Continuing the example: pressing home stops B, stopped becomes 2, and 2 == 2 reports
        // background. Coming back starts with 2 == 2 again, which gives foreground with
        // isFirstForeground false.
        if (startedCount == stoppedCount)
            onApplicationBackground();
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    /**
     * Runs only when the stop count catches up with the start count. The foreground event is
     * closed before the background event is tracked. The connectivity receiver registered by the
     * matching onApplicationForeground is then removed, so connectivity broadcasts are only
     * relayed while the app is visible.
     */
    protected void onApplicationBackground() {
        Log.w("VPApplication", "onApplicationBackground");
        this.getVPTracker2().trackAppForeground(VPTrackerInterface2.EventState.END);
        this.getVPTracker2().trackAppBackground();
        ApplicationStatusReceiver.sendBroadcast(this, ApplicationStatusReceiver.ApplicationStatus.BACKGROUND);
        connectivityReceiver.unregisterReceiver(this);
    }

    // apre sessione molto simile a onApplicationOpen
    protected void onApplicationForeground(boolean isFirstForeground) {
        // The START event here pairs with the END event sent in onApplicationBackground.
        Log.w("VPApplication", "onApplicationForeground");
        this.getVPTracker2().trackAppForeground(VPTrackerInterface2.EventState.START);

        // The first foreground of the process sends no FOREGROUND status broadcast. Only later
        // returns from the background send one.
        if (!isFirstForeground)
            ApplicationStatusReceiver.sendBroadcast(this, ApplicationStatusReceiver.ApplicationStatus.FOREGROUND);

        // Registered on each foreground and unregistered on each background. The start and stop
        // counters keep these calls alternating.
        connectivityReceiver.registerReceiver(this);
    }

    protected void onApplicationOpened() {
        Log.w("VPApplication", "onApplicationOpen");
        // Called once for each opening, as gated by applicationOpened in onActivityCreated.
        this.getVPTracker2().trackAppOpen();
    }

    protected void onApplicationCanBeClosed() {
        Log.w("VPApplication", "onApplicationCanBeClosed");
        // Reached from onTrimMemory once the UI is hidden, so the tracker state is saved while the
        // process may still be killed.
        this.getVPTracker2().persistState();
    }

    public static boolean isApplicationInForeground() {
        // A start without a matching stop means some activity is still visible. Example: started
        // 3 and stopped 2 gives true.
        return startedCount > stoppedCount;
    }

    /**
     * Values are compared with compareTo in onTrimMemory. Only equality with STOPPED, DESTROYED or
     * PAUSED matters there, not their order.
     */
    public enum ActivityLifecycleStatus {
        UNKNOW, ACTIVITY_CREATED, ACTIVITY_STARTED, ACTIVITY_RESUMED, ACTIVITY_PAUSED, ACTIVITY_STOPPED, ACTIVITY_DESTROYED
    }

    /**
     * Created along with the application instance, before onCreate. It turns internal connectivity
     * changes into a ConnectivityChangedReceiver broadcast sent with this application as context.
     */
    private InternalConnectivityChangedReceiver connectivityReceiver = new InternalConnectivityChangedReceiver() {
        @Override
        public void onConnectionStatusChanged(boolean isConnected) {
            Log.w("VPApplication", "onConnectionStatusChanged: " + isConnected);
            ConnectivityChangedReceiver.sendBroadcast(VPApplication.this, isConnected);
        }
    };
}
