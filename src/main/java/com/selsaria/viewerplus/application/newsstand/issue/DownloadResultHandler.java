package com.selsaria.viewerplus.application.newsstand.issue;

import com.selsaria.viewerplus.core.data.service.IssueDownloadService;

/**
 * Implemented by the screens that react to the result of an issue download.
 */
public interface DownloadResultHandler {

	public void handleDownloadResult(IssueDownloadService.IssueDownloadResult result);
}
