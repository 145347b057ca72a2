package com.selsaria.viewerplus.application.newsstand.issue;

/**
 * State of an issue as shown on the newsstand, worked out by Catalog.getIssueState from the
 * purchase, download and file state of the issue.
 */
public enum IssueState {
    /** not free, not bought, no file on the device */
    NOT_PURCHASED,
    /** free, not downloaded yet */
    FREE,
    /** bought, not downloaded yet */
    PURCHASED,
    /** not bought itself, but the main issue of its release covers it */
    MANAGED,
    /** download running, not readable yet */
    DOWNLOADING,
    /** download running or stopped, enough pages on the device to start reading */
    READABLE,
    /** download stopped before the end, part of the issue on the device */
    INCOMPLETE,
    /** fully downloaded */
    DOWNLOADED,
    /** fully downloaded, but the catalog holds a newer export */
    NEED_UPDATE,
    /** being deleted */
    DELETING
}
