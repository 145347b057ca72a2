package com.selsaria.viewerplus.application.newsstand.issue;

import android.app.Activity;

import com.selsaria.viewerplus.core.data.service.IssueDownloadService;

/**
 * Gives the user feedback about the result of an issue download operation.
 */
public interface IIssueDownloadResultController {

	public void onIssueDownloadResult(Activity activity, IssueDownloadService.IssueDownloadResult result);
}
