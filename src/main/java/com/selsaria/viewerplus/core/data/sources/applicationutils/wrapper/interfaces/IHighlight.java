package com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces;

import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.HighlightType;
import com.selsaria.viewerplus.core.data.wrapper.Wrapper;

/**
 * One highlight: a marked range of an article (rangy range JSON) or a drawing on a page.
 */
public interface IHighlight extends Wrapper, Synchronizable {

    HighlightType getType();

    Long getIssueId();

    /**
     * The article id for ARTICLE highlights, the page id for PAGE highlights.
     */
    Long getReferenceId();

    String getData();
}
