package com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums;

/**
 * What a highlight marks: a range in an article text, or a marker/pen drawing on a page.
 */
public enum HighlightType {
    ARTICLE,
    PAGE
}
