package com.selsaria.viewerplus.core.data.catalog;

/**
 * Download sizes of an issue, in bytes, saved by Catalog.setIssueData while the issue downloads.
 * pagesLength and pagesDownloadedBytes count the page files alone, totalLength and
 * downloadedBytes everything.
 */
public class IssueData {
    public long issueId;
    public long totalLength;
    public long pagesLength;
    public long downloadedBytes;
    public long pagesDownloadedBytes;
}
