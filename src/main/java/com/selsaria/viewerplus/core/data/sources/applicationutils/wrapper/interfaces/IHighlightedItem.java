package com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces;

import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.HighlightType;

/**
 * An article or page of an issue that holds at least one highlight.
 */
public interface IHighlightedItem {

    Long getIssueId();

    /**
     * The article id for ARTICLE items, the page id for PAGE items.
     */
    Long getReferenceId();

    HighlightType getType();

    /**
     * The article title or the page label, taken from the issue's descriptor; null when the
     * descriptor does not hold the item.
     */
    String getTitle();
}
