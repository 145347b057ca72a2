package com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces;

import com.selsaria.viewerplus.core.purchase.IPurchasableItem;

import java.util.Date;

/**
 * An issue of the catalog.
 */
public interface ICatalogItem extends IPurchasableItem {

    /**
     * @return the issue id, below 10^16 (the download server is id / 10^16)
     */
    Long getId();

    String getIssueCode();

    String getMagazineId();

    String getMagazineName();

    /**
     * @return the publisher of the issue's magazine
     */
    String getPublisherName();

    String getLabel();

    /**
     * @return the language code of the contents, e.g. "en"
     */
    String getLanguage();

    boolean isFree();

    /**
     * @return the id of the release this issue belongs to
     */
    long getReleaseId();

    /**
     * @return the rank of the issue inside its release; 1 marks the main issue
     */
    int getReleaseRank();

    Date getReleaseDate();

    /**
     * @return when the contents of the issue were last exported on the server
     */
    Date getLatestExport();

    /**
     * @return absolute URL of the cover image
     */
    String getCoverUrl();

    /**
     * @return absolute URL of the small cover image
     */
    String getCoverSmallUrl();

    boolean hasPreview();

    boolean hasSummary();
}
