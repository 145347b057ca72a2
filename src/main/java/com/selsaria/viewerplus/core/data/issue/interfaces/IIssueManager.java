package com.selsaria.viewerplus.core.data.issue.interfaces;

import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;

/**
 * Holds the issue being read.
 */
public interface IIssueManager {

    /**
     * @return the issue; never null (its contents getters work for any issue id)
     */
    IIssue getIssue();

    /**
     * Loads the issue descriptor off the main thread and makes item the current issue; the
     * listener is called on the main thread.
     */
    void fetchIssue(String appId, ICatalogItem item, IssueFetchCompleteListener listener);

    /**
     * Forgets the current issue and the descriptors read.
     */
    void clear();
}
