package com.selsaria.viewerplus.application.newsstand.issue;

import android.view.View;

import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;

import java.util.Map;

/**
 * Actions an issue view can trigger. The context hosting the issue views implements it
 * (see AbstractIssueView#getActions()).
 */
public interface IIssueActions {

	public void readIssue(View v, String appId, ICatalogItem item);

	public void deleteIssue(View v, String appId, ICatalogItem item);

	public void subscribe(View v, String appId, ICatalogItem item);

	public void previewIssue(View v, String appId, ICatalogItem item);

	public void showSummary(View v, String appId, ICatalogItem item);

	public void downloadIssue(View v, String appId, ICatalogItem item);

	public void interruptDownload(View v, String appId, ICatalogItem item);

	public void resumeDownload(View v, String appId, ICatalogItem item);

	public void purchaseIssue(View v, String appId, ICatalogItem item);

	/**
	 * Shows all the issues of the item's magazine.
	 *
	 * @param mapParameters optional extra parameters, may be null
	 */
	public void showMonohead(View v, String appId, ICatalogItem item, Map<String, String> mapParameters);
}
