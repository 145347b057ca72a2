package com.selsaria.viewerplus.core.data.issue.interfaces;

/**
 * Told on the main thread when IIssueManager.fetchIssue has loaded the issue.
 */
public interface IssueFetchCompleteListener {

    void onFetchComplete(IIssue issue);
}
