package com.selsaria.viewerplus.application.newsstand.archive;

import android.content.Context;
import android.util.AttributeSet;

import com.selsaria.viewerplus.application.newsstand.issue.view.IssueCardViewExtendedMenu;

/**
 * Card of an owned issue in the archive: read button, download progress and the options menu to
 * delete the issue, stop or resume its download and show its summary.
 */
public class ArchiveIssueView extends IssueCardViewExtendedMenu {

	public ArchiveIssueView(Context context) {
		super(context);
	}

	public ArchiveIssueView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ArchiveIssueView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
