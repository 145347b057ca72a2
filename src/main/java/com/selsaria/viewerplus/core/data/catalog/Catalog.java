/*
 * Builds an in-memory view of one app's issue catalog and answers section, panel, magazine, kiosk,
 * ownership and issue-state queries through ICatalog. The constructor copies configuration flags
 * and data-source singletons, then init() fills the lookup maps in one pass: configured newsstand
 * sections, panel issue lists, an all-issues section, per-magazine sections, subscriptions, SKU
 * aliases and the kiosk category tree. fetchNewsstandContent may download catalogs and issue
 * descriptors on the calling thread for sections that belong to another app or to the demos
 * section. Later queries read the cached maps when the appId matches this catalog's and otherwise
 * go straight to the catalog data source. Download sizes, saved export dates and need-update flags
 * live in SharedPreferences files keyed by issue id or by "appId_issueId". Protected hooks let
 * subclasses create, order and inject section items.
 */
package com.selsaria.viewerplus.core.data.catalog;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;

import com.selsaria.commons.device.DeviceUtils;
import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.issue.IssueState;
import com.selsaria.viewerplus.application.settings.VPUserPreference;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.configuration.panels.pojo.VPPanel;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalog;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogKey;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogSectionItem;
import com.selsaria.viewerplus.core.data.files.IFileManager;
import com.selsaria.viewerplus.core.data.service.IssueDownloadReferee;
import com.selsaria.viewerplus.core.data.service.IssueDownloadService;
import com.selsaria.viewerplus.core.data.service.enums.DownloadResult;
import com.selsaria.viewerplus.core.data.service.runnable.DownloadRunnable;
import com.selsaria.viewerplus.core.data.service.runnable.OnProgressUpdateCallback;
import com.selsaria.viewerplus.core.data.sources.applicationutils.ApplicationUtilsDataSource;
import com.selsaria.viewerplus.core.data.sources.applicationutils.interfaces.IApplicationUtilsDataSource;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.BookmarkType;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IBookmark;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IHighlightedItem;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.INote;
import com.selsaria.viewerplus.core.data.sources.catalog.CatalogDataSource;
import com.selsaria.viewerplus.core.data.sources.catalog.interfaces.ICatalogDataSource;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.CategoryWrapper;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.IssuePropertiesWrapper;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICategoryItem;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.IIssueReaderProperties;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.IMagazine;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.IPurchaseableProduct;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ISubscription;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticle;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;
import com.selsaria.viewerplus.core.data.ws.Routes;
import com.selsaria.viewerplus.core.purchase.receipts.pojo.ReceiptResponse;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * This class is a wrapper for catalog data sources.
 */
public class Catalog implements ICatalog {

    private static final Logger log = LoggerFactory.getLogger(Catalog.class);

    /**
     * token used to map the entire catalog to a section id
     */
    public static final String ALL_MAGAZINE_ID = "_ALL_";
    /**
     * Section id whose issues are loaded for the appId saved in the "login" preferences instead of
     * this catalog's appId. fetchNewsstandContent downloads the catalog for this section every
     * time, whatever its configured appId.
     */
    public static final String MY_DEMOS_SECTION_ID = "_MYDEMOS_";

    /**
     * Used to resolve string resources and icon drawables and to query the download referee.
     */
    protected Context mContext;
    private ICatalogDataSource mCatalogDataSource;
    private IApplicationUtilsDataSource mApplicationDataSource;
    private String appId;
    /**
     * Magazine id to magazine, filled from the magazines list at the end of init; getMagazine and
     * mapIssuesForTabs use it to resolve names.
     */
    private Map<String, IMagazine> magazinesMapping = new HashMap<String, IMagazine>();
    /**
     * SKU to section item. It is filled only from configured sections whose data-source issue list
     * was non-empty, so getIssue by SKU falls back to the data source for anything else.
     */
    private Map<String, ICatalogSectionItem> skuMapping = new HashMap<String, ICatalogSectionItem>();
    /**
     * Issue code to the raw catalog item rather than the wrapped section item, filled from the
     * per-magazine issue lists in init.
     */
    private Map<String, ICatalogItem> issueCodeMapping = new HashMap<String, ICatalogItem>();
    /**
     * Issue id to section item, filled together with skuMapping. When an issue appears in several
     * sections, the entry from the last section processed wins.
     */
    private Map<Long, ICatalogSectionItem> issueMapping = new HashMap<Long, ICatalogSectionItem>();
    /**
     * Snapshot of SKU to authorization id. It is reloaded after every save or delete of
     * authorizations, and a non-null entry for a SKU is the only test the authorized-only filters
     * apply.
     */
    private Map<String, String> purchaseAuth = new HashMap<String, String>();
    private List<IMagazine> magazines;
    private List<ISubscription> subscriptions;
    /**
     * Configured section keys in configuration order, because fetchNewsstandContent returns a
     * LinkedHashMap, each mapped to the section's configured action items.
     */
    private Map<ICatalogKey, List<ICatalogSectionItem>> catalogContentMapping;

    /**
     * Issue id to property name/value map, replaced in init with the data source's result for this
     * app.
     */
    private Map<Long, Map<String, String>> issueProperties = new HashMap<Long, Map<String, String>>();
    /**
     * Main SKU to its alias products; getMainSku scans it in reverse to turn an alias into its
     * main SKU.
     */
    private Map<String, List<IPurchaseableProduct>> skuAliases = new HashMap<String, List<IPurchaseableProduct>>();

    /**
     * SharedPreferences file holding each issue's last known export time, in milliseconds stored
     * as a string, under the key "appId_issueId".
     */
    private static final String ISSUES_DATE = "issues_date";
    /**
     * SharedPreferences file of need-update booleans, using the same "appId_issueId" key form.
     */
    private static final String ISSUES_NEED_UPDATE = "issues_updates";
    /**
     * SharedPreferences file of download sizes, keyed by the issue id alone.
     */
    private static final String ISSUE_INFO_PREFERENCES = "issue_info";

    private IFileManager mFileManager;
    private VPConfiguration mConfig;
    /**
     * Initialised with the field, before the constructor body runs. Issues of this magazine never
     * get a main issue in getMainIssue, so getIssueState never reports them as MANAGED.
     */
    String previewMagazineId = VPApplication.getInstance().getVPConfiguration().getPreviewMagazineId();
    /**
     * Language code last chosen by filterIssuesByLanguage. It can be null when no language could
     * be resolved.
     */
    public String mCurrentFilter = "";

    /**
     * Both flags are copied from configuration in the constructor. They decide whether getIssues
     * and getPanelIssues filter by language and by authorization, and whether kiosk issues need an
     * authorization.
     */
    private boolean mIsContentsLocalizationEnabled;
    private boolean mDisplayOnlyAuthorizedIssues;

    /**
     * Section ids and magazine ids share this one key space. Per-magazine lists are put after the
     * configured sections, so a magazine id equal to a section id replaces that section's list.
     */
    private Map<String, List<ICatalogSectionItem>> multiHeadcatalog;
    /**
     * Panel id to the raw, unfiltered issue list, for panels whose item type is VP_ISSUE.
     */
    private Map<String, List<ICatalogItem>> panelCatalog;

    private boolean isMultiHead;
    /**
     * Magazine id to a single representative issue: the first issue of that magazine found in the
     * filtered all-issues list.
     */
    private Map<String, ICatalogSectionItem> kioskIssues;
    private List<ICategoryItem> kioskCategoryTree = new ArrayList<ICategoryItem>();
    private List<ICatalogKey> kioskCatalogCategoriesKeys = new ArrayList<ICatalogKey>();
    /**
     * Index j holds the kiosk issues for the category key at position j of
     * kioskCatalogCategoriesKeys.
     */
    private SparseArray<List<ICatalogSectionItem>> kioskCategorizedItems = new SparseArray<List<ICatalogSectionItem>>();

    /**
     * Create a new catalog for the given app id
     * 
     * @param context
     * @param appId
     */
    public Catalog(final Context context, final String appId) {
        // The configuration, data sources and the two filter flags must be assigned before init(),
        // because init reads them, including through getAllIssues and its filters.
        mContext = context;
        this.appId = appId;
        this.mConfig = VPApplication.getInstance().getVPConfiguration();
        this.mFileManager = VPApplication.getInstance().getFileManager();
        this.mCatalogDataSource = CatalogDataSource.getInstance();
        this.mApplicationDataSource = ApplicationUtilsDataSource.getInstance();
        this.mDisplayOnlyAuthorizedIssues = mConfig.displayOnlyAuthorizedIssues();
        this.mIsContentsLocalizationEnabled = mConfig.isContentsLocalizationEnabled();
        init();
    }

    private synchronized void init() {
        log.verb("init");
        // Both maps are created before fetchNewsstandContent runs, so getAllIssues calls made
        // during that fetch find an empty map instead of null.
        multiHeadcatalog = new HashMap<String, List<ICatalogSectionItem>>();
        panelCatalog = new HashMap<String, List<ICatalogItem>>();
        // Sections are fetched first. The fetch may download remote catalogs and descriptors, and
        // the data-source reads below then include that data.
        this.catalogContentMapping = this.fetchNewsstandContent();
        // The authorization snapshot must be loaded before the kiosk step below, because
        // getAllIssues filters through getAuthorizationId when only authorized issues are shown.
        this.purchaseAuth = this.getAllAuthorization();

        /**
         * Issues for sections
         */
        for (final ICatalogKey key : this.catalogContentMapping.keySet()) {

            final String[] magazineIds = key.getMagazineIds();
            String sectionId = key.getSectionId();
            List<ICatalogItem> items;
            // The all-magazines token loads every issue of this app. The demos section uses the
            // appId saved at login, or the empty string if none was saved. Any other section loads
            // the issues of the key's magazine ids, which were split on ';' from the
            // configuration.
            if (sectionId.equals(Catalog.ALL_MAGAZINE_ID)) {
                log.debug("init() - getIssues for appId: " + appId);
                items = this.mCatalogDataSource.getIssues(this.appId);
            } else {
                if (sectionId.equals(MY_DEMOS_SECTION_ID)) {
                    SharedPreferences prefs = VPApplication.getInstance().getSharedPreferences("login",
                            Context.MODE_PRIVATE);
                    String savedAppId = prefs.getString("appId", "");
                    log.debug("init() - Founded my demos section: " + savedAppId);
                    items = this.mCatalogDataSource.getIssues(savedAppId);
                } else {
                    log.debug("init() - getIssues(%s,%s)", appId, magazineIds);
                    items = this.mCatalogDataSource.getIssues(this.appId, magazineIds);

                }
            }
            List<ICatalogSectionItem> sectionItems = new ArrayList<ICatalogSectionItem>();
            // A null result from the data source leaves the section with no entry here. getIssues
            // then runs the injection hook and returns an empty list when the section is still
            // missing.
            if (items != null) {
                log.info("Catalog prefilter... issues: %d", items.size());
                for (final ICatalogItem item : items) {

                    ICatalogSectionItem createdItem = this.createCatalogSectionItem(item);
                    if (createdItem != null) {
                        sectionItems.add(createdItem);
                    }
                }
                sectionItems = this.onOrderIssues(sectionItems);
                // The test uses the raw item count. So a section whose items were all rejected by
                // createCatalogSectionItem still maps to an empty list, while a section with no
                // issues at all shows its configured action items instead.
                if (items.size() > 0) {
                    multiHeadcatalog.put(sectionId, sectionItems);
                    for (final ICatalogSectionItem issue : sectionItems) {
                        this.issueMapping.put(issue.getId(), issue);
                        this.skuMapping.put(issue.getSku(), issue);
                    }
                } else {
                    // No issues: use the configured section items
                    multiHeadcatalog.put(sectionId, catalogContentMapping.get(key));
                }

            }

        }

        /**
         * Panels issues
         */
        if (VPConfiguration.getInstance().getPanelConfiguration() != null && VPConfiguration.getInstance().getPanelConfiguration().getPanels() != null) {
            // Only panels whose item type is "VP_ISSUE" get an entry. An empty magazine id list
            // means every issue of this app. Language and authorization filters are applied later,
            // in getPanelIssues.
            for (final VPPanel panel : VPConfiguration.getInstance().getPanelConfiguration().getPanels()) {
                if (panel.getItemType().equals("VP_ISSUE")) {
                    if (panel.getMagazineIds().isEmpty() == true) {
                        panelCatalog.put(panel.getId(), this.mCatalogDataSource.getIssues(this.appId));
                    } else {
                        final String[] magazineIds = panel.getMagazineIds().toArray(new String[0]);
                        panelCatalog.put(panel.getId(), this.mCatalogDataSource.getIssues(this.appId, magazineIds));
                    }

                }
            }
        }

        log.info("init() - " + multiHeadcatalog.toString());

        /**
         * All issue section (only if not already present)
         */
        if (!multiHeadcatalog.containsKey(Catalog.ALL_MAGAZINE_ID)) {
            final List<ICatalogItem> items = this.mCatalogDataSource.getIssues(this.appId);
            List<ICatalogSectionItem> sectionItems = new ArrayList<ICatalogSectionItem>();
            if (items != null) {
                for (final ICatalogItem item : items) {
                    ICatalogSectionItem createdItem = this.createCatalogSectionItem(item);
                    if (createdItem != null) {
                        sectionItems.add(createdItem);
                    }
                }
                sectionItems = this.onOrderIssues(sectionItems);
            }

            multiHeadcatalog.put(Catalog.ALL_MAGAZINE_ID, sectionItems);
        }

        this.magazines = this.mCatalogDataSource.getMagazines(this.appId);
        final Map<String, List<ICatalogItem>> magazineIssues = this.mCatalogDataSource.getMagazineMappedIssues(this.appId);
        for (final String magazineId : magazineIssues.keySet()) {
            List<ICatalogSectionItem> issues = new ArrayList<ICatalogSectionItem>();
            // Only items accepted by createCatalogSectionItem are entered in issueCodeMapping, so
            // a subclass that drops an item also hides it from getIssueWithIssueCode's cache.
            for (final ICatalogItem i : magazineIssues.get(magazineId)) {

                ICatalogSectionItem createdItem = this.createCatalogSectionItem(i);
                if (createdItem != null) {
                    issues.add(createdItem);
                    this.issueCodeMapping.put(i.getIssueCode(), i);
                }
            }

            issues = this.onOrderIssues(issues);
            multiHeadcatalog.put(magazineId, issues);
        }
        // Must run after magazines is assigned. mapIssuesForTabs and getMagazine depend on this
        // index.
        for (final IMagazine magazine : this.magazines) {
            this.magazinesMapping.put(magazine.getId(), magazine);
        }
        final VPConfiguration.Store store = mConfig.getStore();
        String storeString = "";
        // Turns the store enum into the lowercase store string passed to onCreateSubscriptionList.
        // NONE becomes "all".
        switch (store) {
            case PLAYSTORE:
                storeString = "play";
                break;
            case AMAZON:
                storeString = "amazon";
                break;
            case SAMSUNG:
                storeString = "samsung";
                break;
            case KOBO:
                storeString = "kobo";
                break;
            case NONE:
                storeString = "all";
                break;
        }
        this.subscriptions = this.onCreateSubscriptionList(this.appId, storeString);
        this.issueProperties = this.mCatalogDataSource.getAllIssuesProperties(this.appId);
        this.skuAliases = this.mCatalogDataSource.getSkuAliases(this.appId);

        // The device language is used only to request the localized category tree for the kiosk.
        String language = DeviceUtils.getDeviceLanguage();
        log.debug("init() - Device language: %s", language);

        /*
         * Inject other section items
         */
        injectMultiheadCatalogSection(multiHeadcatalog);

        log.info("init() - issueProperties: (" + this.issueProperties.keySet().size() + ") " + this.issueProperties);

        /*
         * Get Kiosk issues and categories
         */
        List<ICatalogSectionItem> items = getAllIssues(appId);

        // The set records each magazine id on its first occurrence. Only the first issue of each
        // magazine in list order is considered, and later issues of the same magazine are ignored
        // even when that first one is rejected.
        HashSet<String> set = new HashSet<String>();
        kioskIssues = new HashMap<String, ICatalogSectionItem>();
        for (ICatalogItem item : items) {
            if (!set.contains(item.getMagazineId())) {
                set.add(item.getMagazineId());

                if (mDisplayOnlyAuthorizedIssues == true) {
                    if (getAuthorizationId(item.getSku()) != null) {
                        kioskIssues.put(item.getMagazineId(), new CatalogSectionItem(item));
                    }
                } else {
                    kioskIssues.put(item.getMagazineId(), new CatalogSectionItem(item));
                }
            }
        }

        log.info("init() - KioskIssues: %s", kioskIssues.keySet());

        // The category tree must be built after kioskIssues is filled, because
        // createKioskCategoryTree derives its leading "all categories" entry from kioskIssues.
        kioskCatalogCategoriesKeys = new ArrayList<ICatalogKey>();
        kioskCategoryTree = createKioskCategoryTree(mCatalogDataSource, language);

        // Creates one key per top-level category, using the magazine ids of its direct children.
        // The category name serves as both label and section id, and the key is single-view.
        for (ICategoryItem item : this.kioskCategoryTree) {
            List<String> magazineIdsArrayList = new ArrayList<String>();
            for (ICategoryItem magazine : item.getChilds()) {
                magazineIdsArrayList.add(magazine.getMagazineId());
            }
            String[] magazineIds = magazineIdsArrayList.toArray(new String[0]);
            ICatalogKey categoryKey = new CatalogKey(item.getCategoryName(), this.appId, item.getCategoryName(), magazineIds, true, false, false, null);
            kioskCatalogCategoriesKeys.add(categoryKey);
        }

        kioskCategorizedItems = new SparseArray<List<ICatalogSectionItem>>();
        // For each category, collects the kiosk issue of every child magazine in child order.
        // Magazines with no kiosk issue are skipped, so a category can map to an empty list.
        for (int j = 0; j < kioskCatalogCategoriesKeys.size(); j++) {
            ICatalogKey key = kioskCatalogCategoriesKeys.get(j);

            List<ICatalogSectionItem> section = new ArrayList<ICatalogSectionItem>();

            for (int i = 0; i < key.getMagazineIds().length; i++) {
                String magazineId = key.getMagazineIds()[i];
                ICatalogSectionItem mSectionItem = kioskIssues.get(magazineId);
                if (mSectionItem != null) {
                    log.info("Add categorizedItem for section %d - issue : %s - published: %s", j, mSectionItem.getIssueCode(), mSectionItem.getReleaseDate());
                    section.add(mSectionItem);
                } // kiosk contains issues
            }

            kioskCategorizedItems.put(j, section);
        } // end for categories
    }

    /**
     * Prepends a synthetic "all categories" category with id 0 whose children are one magazine
     * entry, id -1, per kiosk issue, then appends the data source's tree for the given language.
     * For example, with kiosk magazines A and B the first category has children A and B, in
     * HashMap iteration order rather than sorted.
     */
    protected List<ICategoryItem> createKioskCategoryTree(ICatalogDataSource catalogDataSource, String language) {
        List<ICategoryItem> childs = new ArrayList<ICategoryItem>();
        for (ICatalogSectionItem unfilteredIssue : kioskIssues.values()) {
            ICategoryItem unfilteredCategory = new CategoryWrapper(-1L, new Long(0), "magazine", mContext.getString(R.string.all_categories), new Integer(0),
                    unfilteredIssue.getMagazineId(), new Integer(0), null);
            childs.add(unfilteredCategory);
        }
        ICategoryItem category = new CategoryWrapper(0L, null, "category", mContext.getString(R.string.all_categories), new Integer(0), null, null, childs);
        List<ICategoryItem> items = new ArrayList<ICategoryItem>();
        items.add(category);
        items.addAll(catalogDataSource.getCategoryTree(this.appId, language));
        return items;
    }

    /**
     * Extension point that does nothing in this class. It receives the live multiHeadcatalog map,
     * and entries a subclass puts there become sections that getIssues returns.
     */
    protected void injectMultiheadCatalogSection(Map<String, List<ICatalogSectionItem>> multiheadCatalog) {
        // empty method for extension
    }

    /**
     * Init the catalog content mapping
     * 
     * @return mapping
     */
    protected Map<ICatalogKey, List<ICatalogSectionItem>> fetchNewsstandContent() {
        // For each configured section, reads the magazine ids, split on ';' (for example "12;15"
        // gives ["12","15"]), the label and the sectionId. Optional fields default as follows:
        // appId to the configured app id, singleView to true, selected and mainItemSelected to
        // false, show to true. Downloads for a section happen before its visibility is checked, so
        // hidden sections still trigger them.
        log.debug("fetchNewsstandContent()");

        Map<ICatalogKey, List<ICatalogSectionItem>> mapping = new LinkedHashMap<ICatalogKey, List<ICatalogSectionItem>>();

        List<Map<String, Object>> sections = this.mConfig.getElementsForKey("catalog.sections");

        log.debug("fetchNewsstandContent - sections " + sections);

        for (Map<String, Object> section : sections) {

            log.info("fetchNewsstandContent - Section:" + section);
            String[] magazineIds = this.mConfig.getValueForKey(section, "magazineIds").stringValue().split(";");
            String sectionLabel = this.mConfig.getValueForKey(section, "label").stringValue();
            String sectionId = this.mConfig.getValueForKey(section, "sectionId").stringValue();
            String appId;
            if (this.mConfig.getValueForKey(section, "appId") != null) {
                appId = this.mConfig.getValueForKey(section, "appId").stringValue();
            } else {
                appId = this.mConfig.getAppId();
            }
            boolean isSingle;
            if (this.mConfig.getValueForKey(section, "singleView") != null) {
                isSingle = this.mConfig.getValueForKey(section, "singleView").boolValue();
            } else {
                isSingle = true;
            }
            boolean selectedAtStartUp;
            if (this.mConfig.getValueForKey(section, "selected") != null) {
                selectedAtStartUp = this.mConfig.getValueForKey(section, "selected").boolValue();
            } else {
                selectedAtStartUp = false;
            }
            boolean mainItemAtStartUp;
            if (this.mConfig.getValueForKey(section, "mainItemSelected") != null) {
                mainItemAtStartUp = this.mConfig.getValueForKey(section, "mainItemSelected").boolValue();
            } else {
                mainItemAtStartUp = false;
            }

            /*
             * Download the catalog when the section belongs to another app or is the demos section
             */

            if (appId != null && !(appId.equals(VPApplication.getInstance().getCatalogManager().getCurrentAppId())) || sectionId.equals(MY_DEMOS_SECTION_ID)) {

                // A no-op callback. The outcome is read from the runnable after run() returns, not
                // from the callback.
                OnProgressUpdateCallback callback = new OnProgressUpdateCallback() {

                    @Override
                    public void onProgressUpdate(int progressPercentage, long progressSize) {

                    }

                    @Override
                    public void onDownloadFinish(DownloadResult result, boolean isSuccessResultCode, File out) {

                    }

                    @Override
                    public void onBeforeDownloadStart(long fileSize, int responseCode, HashMap<String, String> headers) {

                    }

                    @Override
                    public boolean isCancelledCallback() {
                        return false;
                    }
                };

                // The login-saved app id is the download target only when the section has no
                // appId. The descriptor pass below runs only when a login app id exists, and it
                // then uses the section's appId when one is set.
                SharedPreferences prefs = VPApplication.getInstance().getSharedPreferences("login", Context.MODE_PRIVATE);
                String savedAppId = prefs.getString("appId", null);

                DownloadRunnable runnable = VPApplication.getInstance().getWebservice()
                        .downloadCatalog(appId != null ? appId : savedAppId, callback);
                // run() executes on the calling thread, so building a Catalog blocks until this
                // download finishes.
                runnable.run();

                DownloadResult result = runnable.getResult();
                if (result.equals(DownloadResult.SUCCESS)) {
                    if (savedAppId != null) {
                        if (appId != null) {
                            savedAppId = appId;
                        }
                        /*
                         * For each issue check if is updated and download descriptor
                         */
                        List<ICatalogSectionItem> issues = this.getAllIssues(savedAppId);
                        String currentPlatform = this.mConfig.getCatalogPlatform();
                        for (final ICatalogSectionItem issue : issues) {
                            // Check if is updated or descriptor file is deleted and not exists
                            final Date newDate = issue.getLatestExport();
                            final Date oldDate = getSavedIssueDate(appId, issue.getId());
                            String issueUrl = mConfig.getContentsWS() + Routes.getIssueRoute(issue.getIssueCode(), Routes.getDefaultParams(currentPlatform));
                            if (newDate.after(oldDate) || !this.mFileManager.getIssueDescriptorDatabase(issue.getId()).exists()) {
                                log.info("fetchNewsstandContent - Downloading issue Descriptor: " + issueUrl);
                                // Download the descriptor and unzip it into the issue databases dir
                                DownloadRunnable downLoadDescriptorRunnable = VPApplication.getInstance().getWebservice()
                                        .downloadIssueDescriptor(issue, new OnProgressUpdateCallback() {

                                            @Override
                                            public void onProgressUpdate(int progressPercentage, long progressSize) {

                                            }

                                            @Override
                                            public void onDownloadFinish(DownloadResult result, boolean isSuccessResultCode, File out) {

                                                if (result.equals(DownloadResult.SUCCESS)) {
                                                    // Only a successful download is unzipped into that
                                                    // issue's databases directory.
                                                    mFileManager.unzip(out, mFileManager.getIssueDatabasesDir(issue.getId()), true);
                                                }
                                            }

                                            @Override
                                            public void onBeforeDownloadStart(long fileSize, int responseCode, HashMap<String, String> headers) {

                                            }

                                            @Override
                                            public boolean isCancelledCallback() {
                                                return false;
                                            }
                                        });
                                downLoadDescriptorRunnable.run();

                                /*
                                 * Invalidate the cached cover images
                                 */
                                VPApplication.getInstance().getImageCache().invalidateImageCached(issue.getCoverSmallUrl());
                                VPApplication.getInstance().getImageCache().invalidateImageCached(issue.getCoverUrl());

                                /*
                                 * Set the new date
                                 */
                                if (DownloadResult.SUCCESS.equals(downLoadDescriptorRunnable.getResult())) {
                                    saveNewIssueDate(appId, issue.getId(), newDate);
                                }
                            } else {
                                log.info("fetchNewsstandContent - Descriptor: " + issueUrl + " already updated newDate:" + newDate + " oldDate:" + oldDate);
                            }
                        }
                    }
                }

            }

            // Each configured item becomes an action section item built from its label, icon
            // drawable and action name. Each param yields a type/value pair, and the two parallel
            // lists keep types[i] matched to args[i].
            List<Map<String, Object>> items = this.mConfig.getElementsForKey(section, "items");
            List<ICatalogSectionItem> newsstandItems = new LinkedList<ICatalogSectionItem>();
            for (Map<String, Object> item : items) {
                String itemLabel = this.mConfig.getValueForKey(item, "label").stringValue();
                int icon = this.mConfig.getValueForKey(item, "icon").drawableValue(this.mContext);
                String action = this.mConfig.getValueForKey(item, "action").stringValue();
                List<Map<String, Object>> paramsList = this.mConfig.getElementsForKey(item, "params");
                List<Class<?>> types = new LinkedList<Class<?>>();
                List<Object> objects = new LinkedList<Object>();
                for (Map<String, Object> param : paramsList) {
                    Pair<Class<?>, Object> pair = this.mConfig.getValueForKey(param, "arg").getTypeValuePair();
                    types.add(pair.first);
                    objects.add(pair.second);
                }
                ICatalogSectionItem newsstandItem = new CatalogSectionItem(icon, itemLabel, action, objects.toArray(), types.toArray(new Class<?>[0]));
                newsstandItems.add(newsstandItem);
            }

            boolean isSectionVisible;
            if (this.mConfig.getValueForKey(section, "show") != null) {
                isSectionVisible = this.mConfig.getValueForKey(section, "show").boolValue();
            } else {
                isSectionVisible = true;
            }

            if (isSectionVisible) {
                // The key stores the section's own appId, which may differ from this catalog's,
                // and the configured flags. Its last argument is null.
                mapping.put(
                        new CatalogKey(sectionLabel, appId, sectionId, magazineIds, isSingle, selectedAtStartUp, mainItemAtStartUp, null),
                        newsstandItems
                );
                log.debug("fetchNewsstandContent - mapping " + mapping);
            }

        }

        return mapping;
    }

    @Override
    public boolean isMultiHead() {
        return isMultiHead;
    }

    @Override
    public List<IMagazine> getMagazines(final String appId) {
        // The cached list is returned only for this catalog's appId. Any other id queries the data
        // source on every call.
        return this.appId.equals(appId) ? this.magazines : this.mCatalogDataSource.getMagazines(appId);
    }

    @Override
    public List<ISubscription> getSubscriptions(final String appId) {
        // Returns null for any app other than this catalog's.
        return this.appId.equals(appId) ? this.subscriptions : null;
    }

    @Override
    public List<ICatalogSectionItem> getAllIssues(final String appId) {
        return this.getIssues(appId, ALL_MAGAZINE_ID);
    }

    @Override
    public List<ICatalogSectionItem> getAllIssues(String appId, boolean enableFilter) {
        return this.getIssues(appId, ALL_MAGAZINE_ID, enableFilter);
    }

    @Override
    public Map<String, ICatalogSectionItem> getKioskIssues(String appId) {
        // Ignores its argument and always returns this catalog's kiosk map.
        return this.kioskIssues;
    }

    @Override
    public List<ICatalogKey> getKioskCatalogCategoriesKeys() {
        return this.kioskCatalogCategoriesKeys;
    }

    @Override
    public SparseArray<List<ICatalogSectionItem>> getKioskCategorizedItems() {
        return this.kioskCategorizedItems;
    }

    /**
     * @param panelId
     * @return List of filtered issues
     */
    @Override
    public List<ICatalogItem> getPanelIssues(final String panelId) {
        return getPanelIssues(panelId, true);
    }

    @Override
    public List<ICatalogItem> getPanelIssues(String panelId, boolean enableFilter) {
        // Wraps each raw panel issue in a new section item so the same filters used by getIssues
        // can run, then copies the result into a fresh list. Unlike getIssues, the filters here do
        // not check whether the first element is an issue.
        List<ICatalogItem> issues = this.panelCatalog.get(panelId);
        List<ICatalogSectionItem> sectionItemsIssues = new LinkedList<ICatalogSectionItem>();
        for (ICatalogItem i : issues) {
            sectionItemsIssues.add(new CatalogSectionItem(i));
        }

        if (enableFilter == true) {
            if (this.mIsContentsLocalizationEnabled == true) {
                sectionItemsIssues = this.filterIssuesByLanguage(sectionItemsIssues);
            }

            if (this.mDisplayOnlyAuthorizedIssues == true) {
                sectionItemsIssues = filterOnlyAuthorizedIssues(sectionItemsIssues);
            }
        }
        List<ICatalogItem> issues1 = new LinkedList<ICatalogItem>();
        for (ICatalogSectionItem i : sectionItemsIssues) {
            issues1.add(i);
        }
        return issues1;
    }

    @Override
    public Map<String, List<ICatalogItem>> getOwnedIssues(final String appId) {
        // Reads archive issues from the data source rather than the cached sections. It keeps
        // issue items whose state is READABLE, DOWNLOADED, NEED_UPDATE, DELETING or INCOMPLETE, so
        // FREE, PURCHASED, NOT_PURCHASED, DOWNLOADING and MANAGED issues are left out. The result
        // is then grouped into name-sorted tabs.
        List<ICatalogItem> ownedIssues = new ArrayList<ICatalogItem>();
        List<ICatalogItem> archiveIssues = this.mCatalogDataSource.getArchiveIssues(appId);
        List<ICatalogSectionItem> all = new ArrayList<ICatalogSectionItem>();
        for (ICatalogItem item : archiveIssues) {
            all.add(new CatalogSectionItem(item));
        }
        for (ICatalogSectionItem item : all) {
            if (item.isIssue()) {
                // Each call checks the download referee and the file system, so the cost grows
                // with the size of the archive.
                IssueState issueState = this.getIssueState(appId, item);
                switch (issueState) {
                    case READABLE:
                        ownedIssues.add(item);
                        break;
                    case DOWNLOADED:
                        ownedIssues.add(item);
                        break;
                    case NEED_UPDATE:
                        ownedIssues.add(item);
                        break;
                    case DELETING:
                        ownedIssues.add(item);
                        break;
                    case INCOMPLETE:
                        ownedIssues.add(item);
                        break;
                }
            }
        }
        return this.mapIssuesForTabs(ownedIssues);
    }

    @Override
    public List<ICatalogSectionItem> getIssues(final String appId, final String sectionId) {
        return this.getIssues(appId, sectionId, true);
    }

    @Override
    public List<ICatalogSectionItem> getIssues(final String appId, final String sectionId, boolean enableFilter) {
        log.debug("getIssues (%s, %s)", appId, sectionId);
        log.debug("getIssues - multiHeadcatalog: " + multiHeadcatalog.keySet());
        log.debug("getIssues - Items: %s", multiHeadcatalog.get(sectionId));
        List<ICatalogSectionItem> issues = null;
        if (this.appId.equals(appId)) {
            if (multiHeadcatalog != null) {
                issues = multiHeadcatalog.get(sectionId);
            }
            // A missing or empty section triggers the injection hook and a second lookup. If the
            // section is still missing, a new empty list is returned, so this branch never yields
            // null.
            if (issues == null || issues.size() == 0) {
                injectMultiheadCatalogSection(multiHeadcatalog);
                issues = multiHeadcatalog.get(sectionId);
                if (issues == null) {
                    issues = new ArrayList<ICatalogSectionItem>();
                }
            }

        } else {
            issues = new ArrayList<ICatalogSectionItem>();
            List<ICatalogItem> wrappedIssues = this.mCatalogDataSource.getIssues(appId);
            for (ICatalogItem i : wrappedIssues) {
                issues.add(new CatalogSectionItem(i));
            }

        }
        if (enableFilter == true) {
            if (this.mIsContentsLocalizationEnabled == true) {
                // Only the first element is tested. A list whose first item is not an issue, such
                // as a section of configured action items, passes through both filters unchanged
                // as a whole.
                if (issues.size() > 0 && issues.get(0).isIssue()) {
                    issues = filterIssuesByLanguage(issues);
                }
            }

            if (this.mDisplayOnlyAuthorizedIssues == true) {
                if (issues.size() > 0 && issues.get(0).isIssue()) {
                    issues = filterOnlyAuthorizedIssues(issues);
                }
            }
        }
        return issues;
    }

    /**
     * Picks one language code and keeps issues whose language matches it, ignoring case. For
     * example, if the user preference is DEFAULT, the device language is "fr" and the available
     * languages are [en, fr], the filter is "fr" and issues tagged "FR" or "fr" are kept.
     * Available languages always come from this catalog's appId.
     */
    private List<ICatalogSectionItem> filterIssuesByLanguage(List<ICatalogSectionItem> issues) {
        log.debug("filterIssuesByLanguage - getIssuesLocalized");

        List<ICatalogSectionItem> filteredIssuesByLanguage = new ArrayList<ICatalogSectionItem>();
        String filter = null;
        List<String> mAvailableLanguages = getIssueLanguages();

        /*
         * Preferred language
         */
        VPUserPreference.VPLanguage userLanguage = VPUserPreference.getContentsLanguage(this.mContext);
        log.debug("VPUserPreferenceLanguage: " + userLanguage);

        // The user preference wins only when it is not DEFAULT and its code is among the available
        // issue languages.
        if (userLanguage != null) {
            if (!userLanguage.equals(VPUserPreference.VPLanguage.DEFAULT)) {
                if (mAvailableLanguages.contains(userLanguage.getCode())) {
                    filter = userLanguage.getCode();
                }
            }
        }
        /*
         * Not set: use the device country code
         */
        if (filter == null) {
            String deviceCountryCode = Locale.getDefault().getLanguage();
            log.debug("deviceCountryCode: " + deviceCountryCode);
            if (deviceCountryCode != null && mAvailableLanguages.contains(deviceCountryCode)) {
                filter = deviceCountryCode;
            }
        }

        /*
         * Still not set? Use default from config
         */
        if (filter == null) {
            // The configured default is used without checking the available languages. If its code
            // is null, the filter stays null and all issues are returned unfiltered.
            filter = VPUserPreference.VPLanguage.valueFromCode(mConfig.getContentsLocalizationDefault()).getCode();
            log.debug("getContentsLocalizationDefault(): " + mConfig.getContentsLocalizationDefault());
        }

        /*
         * Filter the issues with the language
         */
        if (filter != null) {
            log.debug("filterIssuesByLanguage - issues for user language: " + filter);
            for (ICatalogSectionItem issue : issues) {
                if (filter.equalsIgnoreCase(issue.getLanguage())) {
                    filteredIssuesByLanguage.add(issue);
                }
            }
        } else {
            filteredIssuesByLanguage = issues;
        }

        // Stores the chosen code in the public field, where callers can read it.
        this.mCurrentFilter = filter;
        return filteredIssuesByLanguage;

    }

    /**
     * Keeps the issues whose SKU has an entry in the purchaseAuth snapshot, preserving their
     * order.
     */
    private List<ICatalogSectionItem> filterOnlyAuthorizedIssues(List<ICatalogSectionItem> issues) {
        List<ICatalogSectionItem> filteredIssues = new ArrayList<ICatalogSectionItem>();
        for (ICatalogSectionItem issue : issues) {
            if (this.getAuthorizationId(issue.getSku()) != null) {
                filteredIssues.add(issue);
            }
        }
        return filteredIssues;
    }

    @Override
    public ICatalogSectionItem getIssue(final String appId, final Long id) {
        ICatalogSectionItem catalogSectionItem = null;
        if (this.appId.equals(appId)) {
            catalogSectionItem = this.issueMapping.get(id);
        }
        if (catalogSectionItem == null) {
            catalogSectionItem = new CatalogSectionItem(this.mCatalogDataSource.getIssue(appId, id));
        }
        return catalogSectionItem;
    }

    @Override
    public ICatalogSectionItem getIssue(String appId, long id, boolean forceGetIfNotMapped) {
        ICatalogSectionItem item;
        if (this.appId.equals(appId)) {
            if (this.issueMapping.get(id) == null && forceGetIfNotMapped == true) {
                log.debug("getIssue - Getting issue %s %d", appId, id);
                item = new CatalogSectionItem(this.mCatalogDataSource.getIssue(appId, Long.valueOf(id)));
                log.debug("getIssue - returning: " + item);
            } else {
                log.debug("getIssue - returning from mapping: " + String.valueOf(this.issueMapping.get(id)));
                item = this.issueMapping.get(id);
            }
        } else {
            item = new CatalogSectionItem(this.mCatalogDataSource.getIssue(appId, Long.valueOf(id)));
        }
        return item;
    }

    @Override
    public ICatalogSectionItem getIssue(final String appId, final String sku) {
        ICatalogSectionItem item;
        if (this.appId.equals(appId)) {
            item = this.skuMapping.get(sku);
            if (item == null) {
                item = new CatalogSectionItem(this.mCatalogDataSource.getIssueWithSku(appId, sku));
            }
        } else {
            item = new CatalogSectionItem(this.mCatalogDataSource.getIssueWithSku(appId, sku));
        }
        return item;
    }

    @Override
    public ICatalogItem getIssueWithIssueCode(String appId, String issueCode) {
        ICatalogItem item = null;
        if (this.appId.equals(appId)) {
            item = this.issueCodeMapping.get(issueCode);
            item = (item != null ? this.issueCodeMapping.get(issueCode) : this.mCatalogDataSource.getIssueWithIssueCode(appId, issueCode));
        }
        return item;
    }

    @Override
    public List<ICatalogKey> getCatalogSections() {
        log.debug("getCatalogSections :" + this.catalogContentMapping);
        List<ICatalogKey> list = new LinkedList<ICatalogKey>();
        for (ICatalogKey key : this.catalogContentMapping.keySet()) {
            list.add(key);
        }
        log.debug("getCatalogSections - returning key list " + list);

        return list;
    }

    /**
     * map an issue list to magazine names, sorted by name
     * 
     * @param issues
     * @return mapping
     */
    protected Map<String, List<ICatalogItem>> mapIssuesForTabs(final List<ICatalogItem> issues) {
        final Map<String, List<ICatalogItem>> mapping = new HashMap<String, List<ICatalogItem>>();
        for (final ICatalogItem i : issues) {
            final IMagazine magazine = this.magazinesMapping.get(i.getMagazineId());
            final String name = magazine != null ? magazine.getName() : i.getMagazineName();
            if (mapping.containsKey(name)) {
                List<ICatalogItem> value = mapping.get(name);
                if (value == null) {
                    value = new ArrayList<ICatalogItem>();
                }
                value.add(i);
                mapping.put(name, value);
            } else {
                List<ICatalogItem> value = new ArrayList<ICatalogItem>();
                value.add(i);
                mapping.put(name, value);
            }
        }

        // sort mapping
        LinkedHashMap<String, List<ICatalogItem>> sortedMap = new LinkedHashMap<String, List<ICatalogItem>>();
        Object[] keys = mapping.keySet().toArray();
        Arrays.sort(keys);
        for (int i = 0; i < keys.length; i++) {
            sortedMap.put((String) keys[i], mapping.get(keys[i]));
        }
        return sortedMap;
    }

    @Override
    public Map<String, List<ICatalogItem>> getBindedIssues() {

        // Bound, bookmarked, highlighted and annotated issues all come from the application data
        // source and are grouped the same way through mapIssuesForTabs.
        final List<ICatalogItem> issues = this.mApplicationDataSource.getBindedIssues();
        final Map<String, List<ICatalogItem>> mapping = this.mapIssuesForTabs(issues);
        return mapping;
    }

    @Override
    public Map<String, List<ICatalogItem>> getBookmarkedIssues() {

        final List<ICatalogItem> issues = this.mApplicationDataSource.getBookmarkedIssues();
        final Map<String, List<ICatalogItem>> mapping = this.mapIssuesForTabs(issues);
        return mapping;
    }

    @Override
    public Map<String, List<ICatalogItem>> getHighlightedIssues() {

        final List<ICatalogItem> issues = this.mApplicationDataSource.getHighlightedIssues();
        final Map<String, List<ICatalogItem>> mapping = this.mapIssuesForTabs(issues);
        return mapping;
    }

    @Override
    public List<IHighlightedItem> getHighlightedItems(final Long issueId) {
        return this.mApplicationDataSource.getHighlightedItems(issueId);
    }

    @Override
    public List<IPage> getBindedPages(final Long issueId) {

        final List<IPage> binded = this.mApplicationDataSource.getBindedPages(issueId);
        return binded;
    }

    @Override
    public List<IArticle> getBindedArticles(final Long issueId) {
        final List<IArticle> articles = this.mApplicationDataSource.getBindedArticles(issueId);
        return articles;
    }

    @Override
    public List<IBookmark> getBookmarks(final Long issueId) {
        // Page bookmarks are added before article bookmarks, each group in its map's iteration
        // order.
        final Map<Long, IBookmark> bookmarkedPages = this.mApplicationDataSource.getBookmarks(issueId, BookmarkType.PAGE
                .getValue());
        final Map<Long, IBookmark> bookmarkedArticles = this.mApplicationDataSource.getBookmarks(issueId, BookmarkType.ARTICLE
                .getValue());
        final List<IBookmark> bookmarks = new ArrayList<IBookmark>();
        for (final Long key : bookmarkedPages.keySet()) {
            bookmarks.add(bookmarkedPages.get(key));
        }
        for (final Long key : bookmarkedArticles.keySet()) {
            bookmarks.add(bookmarkedArticles.get(key));
        }
        return bookmarks;
    }

    @Override
    public Map<String, List<ICatalogItem>> getAnnotatedIssues() {
        final List<ICatalogItem> issues = this.mApplicationDataSource.getIssuesWithNotes();
        final Map<String, List<ICatalogItem>> mapping = this.mapIssuesForTabs(issues);
        return mapping;
    }

    @Override
    public List<INote> getIssueNotes(final Long issueId) {

        final List<INote> notes = this.mApplicationDataSource.getObjectsWithNotes(issueId);
        return notes;
    }

    @Override
    public Map<String, String> getAllAuthorization() {
        return this.mApplicationDataSource.getAllAuthorizations();
    }

    @Override
    public List<String> getAllAuthorizationsIds() {
        return this.mApplicationDataSource.getAllAuthorizationsIds();
    }

    @Override
    public String getAuthorizationId(final String sku) {

        // Reads the snapshot, not the data source. A null result means the SKU has no
        // authorization.
        return this.purchaseAuth.get(sku);
    }

    @Override
    public void savePurchaseAuthorizations(final Map<String, ReceiptResponse> serverResponse) {
        // The write must happen before the reload, so the filters and getAuthorizationId see the
        // new authorizations immediately.
        this.mApplicationDataSource.savePurchaseAuthorizations(serverResponse);
        this.purchaseAuth = this.getAllAuthorization();

    }

    @Override
    public IssueState getIssueState(final String appId, final ICatalogItem issue) {
        IssueState state = IssueState.NOT_PURCHASED;

        final IssueDownloadService.IssueDownloadStatus downloadStatus = IssueDownloadReferee.getInstance().getIssueDownloadStatus(mContext, issue.getId());
        final boolean issueIsReadable = this.mFileManager.isIssueReadable(issue.getId());

        if (downloadStatus.equals(IssueDownloadService.IssueDownloadStatus.DELETING)) {
            state = IssueState.DELETING;
        } else if (downloadStatus != IssueDownloadService.IssueDownloadStatus.DOWNLOADING && !this.mFileManager.isIssueDownloaded(issue.getId())) {

            if (issue.isFree()) {
                if (issueIsReadable) {
                    state = IssueState.INCOMPLETE;
                } else {
                    state = IssueState.FREE;
                }
            } else if (VPApplication.getInstance().getCatalogManager().isPurchased(issue.getSku())) {
                if (issueIsReadable) {
                    state = IssueState.INCOMPLETE;
                } else {
                    state = IssueState.PURCHASED;
                }
            } else {
                if (issueIsReadable) {
                    state = IssueState.INCOMPLETE;
                } else {
                    state = IssueState.NOT_PURCHASED;
                }
            }
        } else {
            switch (downloadStatus) {
                case DELETING:
                    state = IssueState.DELETING;
                    break;
                case DOWNLOADED:
                    if (this.needUpdate(appId, issue.getId())) {
                        state = IssueState.NEED_UPDATE;
                    } else {
                        state = IssueState.DOWNLOADED;
                    }
                    break;
                case DOWNLOADING:
                    // While a download is in progress, an issue that is already readable is
                    // reported as READABLE so it can be opened.
                    if (issueIsReadable) {
                        state = IssueState.READABLE;
                    } else {
                        state = IssueState.DOWNLOADING;
                    }
                    break;
                // Reached only when the file manager reports the issue as downloaded. A readable
                // issue is then READABLE; otherwise the free or purchase check decides.
                case NOT_DOWNLOADED:
                    if (issue.isFree()) {
                        if (issueIsReadable) {
                            state = IssueState.READABLE;
                        } else {
                            state = IssueState.FREE;
                        }
                    } else if (VPApplication.getInstance().getCatalogManager().isPurchased(issue.getSku())) {
                        if (issueIsReadable) {
                            state = IssueState.READABLE;
                        } else {
                            state = IssueState.PURCHASED;
                        }
                    } else {
                        if (issueIsReadable) {
                            state = IssueState.READABLE;
                        } else {
                            state = IssueState.NOT_PURCHASED;
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        /*
         * A not purchased issue whose release has a main issue (release rank 1) is "managed" by that issue
         */
        if (state == IssueState.NOT_PURCHASED) {
            ICatalogItem parentIssue = getMainIssue(issue);
            if (parentIssue != null) {
                state = IssueState.MANAGED;
            }
        }

        return state;
    }

    @Override
    public void setIssueData(final IssueData issueData) {
        final SharedPreferences.Editor editor = VPApplication.getInstance().getSharedPreferences(Catalog.ISSUE_INFO_PREFERENCES,
                Context.MODE_PRIVATE).edit();
        String values = "";
        values += String.valueOf(issueData.totalLength) + ";";
        values += String.valueOf(issueData.pagesLength) + ";";
        values += String.valueOf(issueData.downloadedBytes) + ";";
        values += String.valueOf(issueData.pagesDownloadedBytes);
        editor.putString(String.valueOf(issueData.issueId), values);
        editor.commit();

    }

    @Override
    public IssueData getIssueData(final Long issueId) {
        IssueData data = new IssueData();
        final SharedPreferences prefs = VPApplication.getInstance().getSharedPreferences(Catalog.ISSUE_INFO_PREFERENCES,
                Context.MODE_PRIVATE);

        final String values = prefs.getString(String.valueOf(issueId), null);

        if (values != null) {
            String[] stringValues = values.split(";");
            data.issueId = issueId;
            data.totalLength = Long.valueOf(stringValues[0]);
            data.pagesLength = Long.valueOf(stringValues[1]);
            data.downloadedBytes = Long.valueOf(stringValues[2]);
            data.pagesDownloadedBytes = Long.valueOf(stringValues[3]);
        } else {
            data = null;
        }

        return data;
    }

    @Override
    public Date getSavedIssueDate(final String appId, final Long issueId) {

        final SharedPreferences prefs = VPApplication.getInstance().getSharedPreferences(Catalog.ISSUES_DATE,
                Context.MODE_PRIVATE);
        // A missing key gives "0", which is the epoch, so any real export date compares as after
        // it.
        final long dateInMills = Long.parseLong(prefs.getString(appId + "_" + issueId, "0"));

        final Date date = new Date(dateInMills);

        return date;

    }

    @Override
    public boolean needUpdate(final String appId, final Long issueId) {

        final SharedPreferences prefs = VPApplication.getInstance().getSharedPreferences(Catalog.ISSUES_NEED_UPDATE,
                Context.MODE_PRIVATE);

        // Defaults to false for issues that were never flagged.
        final boolean needUpdate = prefs.getBoolean(appId + "_" + issueId, false);

        return needUpdate;
    }

    @Override
    public void setNeedUpdateForIssue(final String appId, final Long issueId, final boolean needUpdate) {

        final SharedPreferences prefs = VPApplication.getInstance().getSharedPreferences(Catalog.ISSUES_NEED_UPDATE,
                Context.MODE_PRIVATE);
        final SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean(appId + "_" + issueId, needUpdate);
        ed.commit();
    }

    @Override
    public void saveNewIssueDate(final String appId, final Long issueId, final Date latestExportDate) {

        final SharedPreferences prefs = VPApplication.getInstance().getSharedPreferences(Catalog.ISSUES_DATE,
                Context.MODE_PRIVATE);
        final SharedPreferences.Editor ed = prefs.edit();

        ed.putString(appId + "_" + issueId, String.valueOf(latestExportDate.getTime()));
        ed.commit();

        // mark the issue as needing an update
        this.setNeedUpdateForIssue(appId, issueId, true);
    }

    @Override
    public Map<String, String> getProperties(String appId, Long issueId) {
        // Queries the data source on every call rather than using the issueProperties map.
        return IssuePropertiesWrapper.toMapProperties(this.mCatalogDataSource.getIssueProperties(appId, issueId));
    }

    @Override
    public int deleteAuthorizationsWhereAuthId(String authId) {
        // Deletes first, then reloads the snapshot so the filters drop the revoked SKUs; the data
        // source's count is returned unchanged.
        int res = this.mApplicationDataSource.deletePurchaseAuthorizations(authId);
        this.purchaseAuth = this.getAllAuthorization();
        return res;
    }

    @Override
    public List<ICatalogItem> getIssuesWhereReleaseId(String appId, long releaseId) {
        return this.mCatalogDataSource.getIssuesWhereReleaseId(appId, releaseId);
    }

    @Override
    public ICatalogItem getMainIssue(ICatalogItem item) {
        // Only items whose rank is not 1 and that are outside the preview magazine are looked up.
        // For example, if release 7 holds issue 10 at rank 1 and issue 11 at rank 2, issue 11
        // yields issue 10 and issue 10 yields null. The first rank-1 issue found wins, and the
        // search always uses this catalog's appId.
        if (item.getReleaseRank() != 1 && !TextUtils.equals(item.getMagazineId(), previewMagazineId)) {
            List<ICatalogItem> releaseIssues = getIssuesWhereReleaseId(appId, item.getReleaseId());
            for (ICatalogItem releaseIssue : releaseIssues) {
                if (releaseIssue.getReleaseRank() == 1) {
                    return releaseIssue;
                }
            }
        }
        return null;
    }

    @Override
    public List<String> getIssueLanguages() {
        return this.mCatalogDataSource.getIssueLanguages(appId);
    }

    @Override
    public IMagazine getMagazine(String appId, String magazineId) {
        // Returns null for any app other than this catalog's.
        return appId.equals(this.appId) ? this.magazinesMapping.get(magazineId) : null;
    }

    @Override
    public List<ICatalogItem> getIssuesWhereProperty(String appId, String propertyName, String propertyValue) {
        return this.mCatalogDataSource.getIssuesWhereProperty(appId, propertyName, propertyValue);
    }

    @Override
    public Map<String, List<IPurchaseableProduct>> getSkuAliases(String appId) {
        // Uses the cached aliases for this app; any other app queries the data source.
        return appId.equals(this.appId) ? this.skuAliases : this.mCatalogDataSource.getSkuAliases(appId);
    }

    @Override
    public String getMainSku(String skuAlias) {
        // A linear scan over every alias list. The first main SKU whose products include the alias
        // is returned, in HashMap order, and null means the SKU is not a known alias.
        for (String s : this.skuAliases.keySet()) {
            List<IPurchaseableProduct> products = this.skuAliases.get(s);
            for (IPurchaseableProduct p : products) {
                if (p.getProductSku().equals(skuAlias)) {
                    return s;
                }
            }
        }
        return null;
    }

    @Override
    public IIssueReaderProperties getIssueReaderProperties(final String appId, final Long issueId) {
        return this.mCatalogDataSource.getIssueReaderProperties(appId, issueId);
    }

    /**
     * Subclass hook: returning null drops the item from the sections built in init and from
     * issueCodeMapping.
     */
    protected ICatalogSectionItem createCatalogSectionItem(final ICatalogItem item) {
        return new CatalogSectionItem(item);
    }

    /**
     * Subclass hook applied to every section and per-magazine list built in init. The base version
     * keeps the data source's order.
     */
    protected List<ICatalogSectionItem> onOrderIssues(List<ICatalogSectionItem> sectionItems) {
        return sectionItems;
    }

    /**
     * Subclass hook that receives the store string chosen in init; the base version asks the data
     * source for that store's subscriptions.
     */
    protected List<ISubscription> onCreateSubscriptionList(String appId, String storeString) {
        return this.mCatalogDataSource.getSubscriptions(appId, storeString);
    }

    @Override
    public List<ICategoryItem> getKioskCategoryTree() {
        return this.kioskCategoryTree;
    }

}
