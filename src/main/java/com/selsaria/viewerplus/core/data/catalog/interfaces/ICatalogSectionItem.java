package com.selsaria.viewerplus.core.data.catalog.interfaces;

import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;

/**
 * An entry of a catalog section: either an issue or a configured action item.
 */
public interface ICatalogSectionItem extends ICatalogItem, ISectionItem {

    /**
     * @return true for an issue, false for an action item (whose issue getters give null)
     */
    boolean isIssue();
}
