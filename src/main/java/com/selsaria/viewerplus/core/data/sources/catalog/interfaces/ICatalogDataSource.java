package com.selsaria.viewerplus.core.data.sources.catalog.interfaces;

import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.IssuePropertiesWrapper;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICategoryItem;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.IIssueReaderProperties;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.IMagazine;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.IPurchaseableProduct;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ISubscription;

import java.util.List;
import java.util.Map;

/**
 * Reads the catalog descriptor of an app. Lists are never null (empty when the app has no
 * catalog file yet); single issues are null when not found.
 */
public interface ICatalogDataSource {

    /**
     * @return the issues listed in the newsstand, newest first
     */
    List<ICatalogItem> getIssues(String appId);

    /**
     * @return the listed issues of the given magazines, newest first
     */
    List<ICatalogItem> getIssues(String appId, String[] magazineIds);

    /**
     * @return every issue of the app, listed or not, newest first
     */
    List<ICatalogItem> getArchiveIssues(String appId);

    /**
     * @return magazine id to its listed issues, magazines in catalog order
     */
    Map<String, List<ICatalogItem>> getMagazineMappedIssues(String appId);

    List<IMagazine> getMagazines(String appId);

    ICatalogItem getIssue(String appId, Long issueId);

    ICatalogItem getIssueWithSku(String appId, String sku);

    ICatalogItem getIssueWithIssueCode(String appId, String issueCode);

    List<ICatalogItem> getIssuesWhereReleaseId(String appId, long releaseId);

    List<ICatalogItem> getIssuesWhereProperty(String appId, String propertyName, String propertyValue);

    /**
     * @return the distinct languages of the listed issues
     */
    List<String> getIssueLanguages(String appId);

    List<IssuePropertiesWrapper> getIssueProperties(String appId, Long issueId);

    /**
     * @return issue id to its properties (name to value)
     */
    Map<Long, Map<String, String>> getAllIssuesProperties(String appId);

    /**
     * @return the reader layout of the issue, null when the catalog gives none
     */
    IIssueReaderProperties getIssueReaderProperties(String appId, Long issueId);

    /**
     * @return the root categories in the given language, each with its magazine nodes as children
     */
    List<ICategoryItem> getCategoryTree(String appId, String language);

    /**
     * @param store "play", "amazon", "samsung", "kobo", or "all" for the subscriptions of every store
     * @return the subscriptions sold in that store (including those with store "all")
     */
    List<ISubscription> getSubscriptions(String appId, String store);

    /**
     * @return content sku to the store products sold for it
     */
    Map<String, List<IPurchaseableProduct>> getSkuAliases(String appId);
}
