package com.selsaria.viewerplus.application.newsstand.archive;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.utils.VPUtilities;

import java.util.List;

/**
 * One row of the archive list: a flow of ArchiveIssueView cards, one per column.
 */
public class ArchiveViewGroup extends LinearLayout {

	private LinearLayout flowLayout;

	public ArchiveViewGroup(Context context) {
		super(context);
		setOrientation(VERTICAL);
		int padding = VPUtilities.dpToPx(context, 5);
		setPadding(padding, padding, padding, padding);

		flowLayout = new LinearLayout(context);
		flowLayout.setOrientation(HORIZONTAL);
		addView(flowLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	/**
	 * The layout holding the issue cards of this row.
	 */
	public ViewGroup getFlowLayout() {
		return flowLayout;
	}

	/**
	 * Shows the given issues, one card per column; the weight sum keeps the column width when the
	 * row has fewer issues than columns.
	 */
	public void setItems(List<ICatalogItem> items, int columns) {
		flowLayout.setWeightSum(columns);
		while (flowLayout.getChildCount() > items.size()) {
			flowLayout.removeViewAt(flowLayout.getChildCount() - 1);
		}
		int margin = VPUtilities.dpToPx(getContext(), 5);
		while (flowLayout.getChildCount() < items.size()) {
			LayoutParams params = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
			params.setMargins(margin, 0, margin, 0);
			flowLayout.addView(new ArchiveIssueView(getContext()), params);
		}
		for (int i = 0; i < items.size(); i++) {
			((ArchiveIssueView) flowLayout.getChildAt(i)).setItem(null, items.get(i));
		}
	}
}
