/*
 * Maps each download result to a string resource and shows it as a toast on the UI thread. A null
 * result, or a result without a mapped message, shows nothing.
 */
package com.selsaria.viewerplus.application.newsstand.issue;

import android.app.Activity;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.data.service.IssueDownloadService;
import com.selsaria.viewerplus.core.utils.VPToastUtils;

/**
 * Shows a toast message for each download result.
 */
public class IssueDownloadResultController implements IIssueDownloadResultController {

	private static final Logger log = LoggerFactory.getLogger(IssueDownloadResultController.class);

	@Override
	public void onIssueDownloadResult(Activity activity, IssueDownloadService.IssueDownloadResult result) {
		log.debug("onIssueDownloadResult " + result);
		// This check comes before the switch, because switching on a null enum throws a
		// NullPointerException.
		if (result == null) {
			return;
		}
		final int messageRes;
		switch (result) {
			case SUCCESS:
				messageRes = R.string.download_issue_downloaded_msg;
				break;
			case FAILED:
				messageRes = R.string.download_issue_failed_msg;
				break;
			case AUTHENTICATION_ERROR:
				messageRes = R.string.download_issue_authentication_error_msg;
				break;
			case INTERRUPTED:
				messageRes = R.string.download_issue_interrupted_msg;
				break;
			case FULL_QUEUE:
				messageRes = R.string.download_issue_full_queue_msg;
				break;
			case ALREADY_RUNNING:
				messageRes = R.string.download_issue_already_running_msg;
				break;
			case ISSUE_DOWNLOAD_INQUEUE:
				messageRes = R.string.download_issue_inqueue_msg;
				break;
			case DELETED:
				messageRes = R.string.download_issue_deleted_msg;
				break;
			// Any other result ends here without a toast.
			default:
				return;
		}
		// Posting through the activity lets the result arrive from a background thread; if this is
		// already the UI thread, the toast runs at once.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				VPToastUtils.showToast(messageRes);
			}
		});
	}
}
