package com.selsaria.viewerplus.core;

/**
 * The app screens that tracking events are attributed to.
 */
public enum VPAppSection {
    ISSUE_CATALOG,
    MAGAZINE_CATALOG,
    ARCHIVE,
    BINDER,
    BOOKMARKS,
    HIGHLIGHTS,
    NOTES,
    NEWS,
    SUBSCRIPTIONS,
    SUMMARY,
    VIEWER,
    VIEWER_HELP,
    VIEWER_PREVIEW,
    VIEWER_RICH_TEXT,
    WEBSITE,
    UNKNOW
}
