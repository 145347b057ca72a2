/*
 * Carries out the newsstand issue actions for a given activity by handing each one on. Downloads,
 * preview downloads, deletions and cancellations go to IssueDownloadService, and purchases go to
 * the purchase manager. Reading, subscription and summary open activities supplied by the class
 * loader. Reading first fetches the issue through the issue manager and starts the reader from the
 * callback, so that activity starts asynchronously. The magazine view builds its list from the
 * catalog and shows it as a grid in an alert dialog.
 */
package com.selsaria.viewerplus.application.newsstand.issue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.grid.IssueGridExtendedAdapter;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogSectionItem;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssue;
import com.selsaria.viewerplus.core.data.issue.interfaces.IssueFetchCompleteListener;
import com.selsaria.viewerplus.core.data.service.IssueDownloadService;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.utils.VPUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Default issue actions: downloads go through the static IssueDownloadService methods, purchases
 * through the purchase manager, reading through the reader activity of the class loader.
 */
public class IssueActionsController implements IIssueActionsController {

	private static final Logger log = LoggerFactory.getLogger(IssueActionsController.class);

	/**
	 * Request code of the purchase flow; the newsstand activity passes every result except its own
	 * reload code to the purchase manager.
	 */
	public static final int REQUEST_CODE_PURCHASE = 1001;

	/**
	 * Builds the intent that opens an issue in the reader, with the standard-mode features of the
	 * configuration. Same extras as the preview launch of the newsstand screens, without
	 * "readerPreview".
	 */
	public static Intent createReaderIntent(Context context, String appId, Long issueId) {
		// Each reader feature is on only when both its global switch and its viewer.standardMode
		// key are true. For example, an app with bookmarks enabled but an enableBookmark key of
		// false opens the reader with bookmarkEnabled false.
		VPConfiguration vpConf = VPApplication.getInstance().getVPConfiguration();
		Intent readerIntent = new Intent(context, VPApplication.getInstance().getVPClassLoader().getReaderActivityClass());
		readerIntent.putExtra("bookmarkEnabled", vpConf.isBookmarkEnabled() && vpConf.getValueForKey("viewer.standardMode.enableBookmark").boolValue());
		readerIntent.putExtra("binderEnabled", vpConf.isBinderEnabled() && vpConf.getValueForKey("viewer.standardMode.enableBinder").boolValue());
		readerIntent.putExtra("indexEnabled", vpConf.isIndexEnabled() && vpConf.getValueForKey("viewer.standardMode.enableIndex").boolValue());
		readerIntent.putExtra("searchEnabled", vpConf.isSearchEnabled() && vpConf.getValueForKey("viewer.standardMode.enableSearch").boolValue());
		readerIntent.putExtra("mosaicEnabled", vpConf.isMosaicEnabled() && vpConf.getValueForKey("viewer.standardMode.enableMosaic").boolValue());
		readerIntent.putExtra("richTextEnabled", vpConf.isRichTextEnabled() && vpConf.getValueForKey("viewer.standardMode.enableRichText").boolValue());
		readerIntent.putExtra("shareEnabled", vpConf.isSharingEnabled() && vpConf.getValueForKey("viewer.standardMode.enableSharing").boolValue());
		readerIntent.putExtra("helpEnabled", vpConf.isHelpEnabled() && vpConf.getValueForKey("viewer.standardMode.enableHelp").boolValue());
		readerIntent.putExtra("sliderEnabled", vpConf.isSliderEnabled() && vpConf.getValueForKey("viewer.standardMode.enableSlider").boolValue());
		readerIntent.putExtra("markerEnabled", vpConf.isMarkerEnabled() && vpConf.getValueForKey("viewer.standardMode.enableMarker").boolValue());
		readerIntent.putExtra("penEnabled", vpConf.isPenEnabled() && vpConf.getValueForKey("viewer.standardMode.enablePen").boolValue());
		readerIntent.putExtra("notesEnabled", vpConf.isNotesEnabled() && vpConf.getValueForKey("viewer.standardMode.enableNotes").boolValue());
		// The back button has no global switch, only its standard-mode key.
		readerIntent.putExtra("backButtonEnabled", vpConf.getValueForKey("viewer.standardMode.enableBackButton").boolValue());
		// The boxed Long is passed as it is, so it matches the Serializable overload rather than
		// the primitive long one; the summary launch below stores a primitive instead.
		readerIntent.putExtra("issueId", issueId);
		readerIntent.putExtra("appId", appId);
		return readerIntent;
	}

	/**
	 * Loads the issue in the issue manager, then opens it in the reader.
	 */
	@Override
	public void readIssue(final Activity activity, View v, final String appId, ICatalogItem item) {
		log.debug("readIssue " + item.getId());
		// fetchIssue calls back once the issue is loaded. The reader id is then taken from the
		// fetched issue's catalog item, not from the item passed in.
		VPApplication.getInstance().getIssueManager().fetchIssue(appId, item, new IssueFetchCompleteListener() {
			@Override
			public void onFetchComplete(IIssue issue) {
				activity.startActivity(createReaderIntent(activity, appId, issue.getCatalogItem().getId()));
			}
		});
	}

	@Override
	public void deleteIssue(Activity activity, View v, String appId, ICatalogItem item) {
		log.debug("deleteIssue " + item.getId());
		IssueDownloadService.deleteIssue(activity, appId, item);
	}

	/**
	 * Opens the subscription screen of the class loader.
	 */
	@Override
	public void subscribe(Activity activity, View v, String appId, ICatalogItem item) {
		log.debug("subscribe");
		// Neither the item nor the app id is passed to the subscription screen.
		Intent i = new Intent(activity, VPApplication.getInstance().getVPClassLoader().getSubscriptionActivityClass());
		activity.startActivity(i);
	}

	/**
	 * Downloads the preview; the newsstand screens open it in the reader once it is readable.
	 */
	@Override
	public void previewIssue(Activity activity, View v, String appId, ICatalogItem item) {
		log.debug("previewIssue " + item.getId());
		// This only starts the preview download; nothing is opened here.
		IssueDownloadService.downloadIssuePreview(activity, appId, item);
	}

	@Override
	public void showSummary(Activity activity, View v, String appId, ICatalogItem item) {
		log.debug("showSummary " + item.getId());
		Intent i = new Intent(activity, VPApplication.getInstance().getVPClassLoader().getIssueSummaryActivityClass());
		// The id goes out as a primitive long under "item", next to "appId".
		i.putExtra("item", item.getId().longValue());
		i.putExtra("appId", appId);
		activity.startActivity(i);
	}

	@Override
	public void downloadIssue(Activity activity, View v, String appId, ICatalogItem item) {
		log.debug("downloadIssue " + item.getId());
		IssueDownloadService.downloadIssue(activity, appId, item);
	}

	/**
	 * Asks for confirmation, then cancels the running download.
	 */
	@Override
	public void interruptDownload(Activity activity, View v, String appId, ICatalogItem item) {
		log.debug("interruptDownload " + item.getId());
		IssueDownloadService.cancelDownloadIssue(activity, appId, item);
	}

	@Override
	public void purchaseIssue(Activity activity, View v, String appId, ICatalogItem item) {
		log.debug("purchaseIssue " + item.getSku());
		// The SKU is used only for the log; the purchase manager gets the whole item and
		// REQUEST_CODE_PURCHASE.
		VPApplication.getInstance().getPurchaseManager().purchaseItem(activity, item, REQUEST_CODE_PURCHASE);
	}

	/**
	 * Shows every issue of the item's magazine in a grid dialog.
	 */
	@Override
	public void showMonohead(Activity activity, View v, String appId, ICatalogItem item, Map<String, String> mapParameters) {
		log.debug("showMonohead " + item.getMagazineId());
		// Collects this app's catalog entries that are issues of the same magazine, comparing
		// magazine ids with equals. A null issue list leaves the result empty.
		List<ICatalogSectionItem> magazineIssues = new ArrayList<ICatalogSectionItem>();
		List<ICatalogSectionItem> allIssues = VPApplication.getInstance().getCatalogManager().getCatalog().getAllIssues(appId);
		if (allIssues != null) {
			for (ICatalogSectionItem issue : allIssues) {
				if (issue.isIssue() && item.getMagazineId().equals(issue.getMagazineId())) {
					magazineIssues.add(issue);
				}
			}
		}
		// With no matching issue, no dialog is shown.
		if (magazineIssues.isEmpty()) {
			return;
		}

		GridView grid = new GridView(activity);
		// The grid always uses the portrait column count, whatever the current orientation.
		grid.setNumColumns(activity.getResources().getInteger(R.integer.num_columns_grid_port));
		int padding = VPUtilities.dpToPx(activity, 10);
		grid.setHorizontalSpacing(padding);
		grid.setVerticalSpacing(padding);
		grid.setPadding(padding, padding, padding, padding);
		grid.setAdapter(new IssueGridExtendedAdapter(activity, View.NO_ID, magazineIssues));

		// The dialog has only a cancel button, whose null listener just dismisses it.
		new AlertDialog.Builder(activity)
				.setTitle(item.getMagazineName())
				.setView(grid)
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}
}
