/*
 * Declares the reads and writes on an app's catalog, grouped under the comment headings below.
 * Most lookups take an appId. Section and kiosk queries return ICatalogSectionItem entries, which
 * may be action items rather than issues, while panel, property and owned-issue queries return
 * plain ICatalogItem. Download progress, update dates and purchase authorizations are written and
 * read back through paired methods.
 */
package com.selsaria.viewerplus.core.data.catalog.interfaces;

import android.util.SparseArray;

import com.selsaria.viewerplus.application.newsstand.issue.IssueState;
import com.selsaria.viewerplus.core.data.catalog.IssueData;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IBookmark;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IHighlightedItem;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.INote;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICategoryItem;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.IIssueReaderProperties;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.IMagazine;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.IPurchaseableProduct;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ISubscription;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticle;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;
import com.selsaria.viewerplus.core.purchase.receipts.pojo.ReceiptResponse;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The catalog of an app: sections, issues, magazines, subscriptions, purchase authorizations,
 * issue download state and the user's saved items.
 */
public interface ICatalog {

    boolean isMultiHead();

    // ---- sections and issues

    List<ICatalogKey> getCatalogSections();

    /**
     * Entries may be action items whose issue getters give null, so callers check isIssue before
     * using an id or sku. The two-argument form leaves the filter choice to the implementation.
     */
    List<ICatalogSectionItem> getIssues(String appId, String sectionId);

    List<ICatalogSectionItem> getIssues(String appId, String sectionId, boolean enableFilter);

    List<ICatalogSectionItem> getAllIssues(String appId);

    List<ICatalogSectionItem> getAllIssues(String appId, boolean enableFilter);

    List<ICatalogItem> getPanelIssues(String panelId);

    List<ICatalogItem> getPanelIssues(String panelId, boolean enableFilter);

    /**
     * The overloads interact: getIssue(appId, 5L) boxes to this Long form, while getIssue(appId,
     * null) does not compile because null fits both Long and String.
     */
    ICatalogSectionItem getIssue(String appId, Long id);

    /**
     * Takes a primitive id, so it cannot be called with a null id.
     */
    ICatalogSectionItem getIssue(String appId, long id, boolean forceGetIfNotMapped);

    ICatalogSectionItem getIssue(String appId, String sku);

    ICatalogItem getIssueWithIssueCode(String appId, String issueCode);

    List<ICatalogItem> getIssuesWhereReleaseId(String appId, long releaseId);

    List<ICatalogItem> getIssuesWhereProperty(String appId, String propertyName, String propertyValue);

    ICatalogItem getMainIssue(ICatalogItem item);

    List<String> getIssueLanguages();

    Map<String, String> getProperties(String appId, Long issueId);

    IIssueReaderProperties getIssueReaderProperties(String appId, Long issueId);

    // ---- magazines, subscriptions, skus

    List<IMagazine> getMagazines(String appId);

    IMagazine getMagazine(String appId, String magazineId);

    List<ISubscription> getSubscriptions(String appId);

    Map<String, List<IPurchaseableProduct>> getSkuAliases(String appId);

    /**
     * Takes only the alias, with no appId, unlike getSkuAliases.
     */
    String getMainSku(String skuAlias);

    // ---- kiosk

    Map<String, ICatalogSectionItem> getKioskIssues(String appId);

    List<ICatalogKey> getKioskCatalogCategoriesKeys();

    SparseArray<List<ICatalogSectionItem>> getKioskCategorizedItems();

    List<ICategoryItem> getKioskCategoryTree();

    // ---- user's items, mapped by magazine name

    Map<String, List<ICatalogItem>> getOwnedIssues(String appId);

    /**
     * Only getOwnedIssues is scoped by appId. The bound, bookmarked, highlighted and annotated
     * maps take no app argument.
     */
    Map<String, List<ICatalogItem>> getBindedIssues();

    Map<String, List<ICatalogItem>> getBookmarkedIssues();

    Map<String, List<ICatalogItem>> getHighlightedIssues();

    Map<String, List<ICatalogItem>> getAnnotatedIssues();

    List<IHighlightedItem> getHighlightedItems(Long issueId);

    List<IPage> getBindedPages(Long issueId);

    List<IArticle> getBindedArticles(Long issueId);

    List<IBookmark> getBookmarks(Long issueId);

    List<INote> getIssueNotes(Long issueId);

    // ---- purchase authorizations

    /**
     * @return sku to authorization id
     */
    Map<String, String> getAllAuthorization();

    /**
     * Gives the ids alone, without the skus that getAllAuthorization pairs them with.
     */
    List<String> getAllAuthorizationsIds();

    /**
     * @return the authorization id for the sku, null when the sku is not authorized
     */
    String getAuthorizationId(String sku);

    /**
     * The stored authorizations are read back through getAuthorizationId and getAllAuthorization.
     */
    void savePurchaseAuthorizations(Map<String, ReceiptResponse> serverResponse);

    int deleteAuthorizationsWhereAuthId(String authId);

    // ---- download state

    IssueState getIssueState(String appId, ICatalogItem issue);

    /**
     * Takes no separate id, because the record carries its own issueId, the key getIssueData
     * takes.
     */
    void setIssueData(IssueData issueData);

    IssueData getIssueData(Long issueId);

    Date getSavedIssueDate(String appId, Long issueId);

    /**
     * Paired with setNeedUpdateForIssue, which takes the same appId and issueId plus the flag.
     */
    boolean needUpdate(String appId, Long issueId);

    void setNeedUpdateForIssue(String appId, Long issueId, boolean needUpdate);

    /**
     * The parameter is the latest export date, which issues expose as getLatestExport.
     * getSavedIssueDate takes the same appId and issueId.
     */
    void saveNewIssueDate(String appId, Long issueId, Date latestExportDate);
}
