package com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums;

/**
 * What a note is attached to: a page or an article.
 */
public enum NoteType {
    PAGE,
    ARTICLE
}
