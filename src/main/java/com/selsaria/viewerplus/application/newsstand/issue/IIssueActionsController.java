/*
 * Receives the same issue actions as IIssueActions, each with the Activity that received it passed
 * first. The implementation can then start activities, show dialogs or run purchase flows from
 * that activity. IssueActionsController is the default implementation.
 */
package com.selsaria.viewerplus.application.newsstand.issue;

import android.app.Activity;
import android.view.View;

import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;

import java.util.Map;

/**
 * Carries out the issue actions for the activity that received them.
 */
public interface IIssueActionsController {

	public void readIssue(Activity activity, View v, String appId, ICatalogItem item);

	public void deleteIssue(Activity activity, View v, String appId, ICatalogItem item);

	public void subscribe(Activity activity, View v, String appId, ICatalogItem item);

	public void previewIssue(Activity activity, View v, String appId, ICatalogItem item);

	public void showSummary(Activity activity, View v, String appId, ICatalogItem item);

	public void downloadIssue(Activity activity, View v, String appId, ICatalogItem item);

	public void interruptDownload(Activity activity, View v, String appId, ICatalogItem item);

	public void purchaseIssue(Activity activity, View v, String appId, ICatalogItem item);

	/**
	 * mapParameters may be null; the default implementation does not read it.
	 */
	public void showMonohead(Activity activity, View v, String appId, ICatalogItem item, Map<String, String> mapParameters);
}
