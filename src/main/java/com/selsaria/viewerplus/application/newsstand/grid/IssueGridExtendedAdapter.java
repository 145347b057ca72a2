/*
 * Grid adapter that builds each cell as an IssueCardViewExtendedMenu instead of a plain
 * IssueCardView. It keeps all list handling, wrapping and view recycling from IssueGridAdapter.
 */
package com.selsaria.viewerplus.application.newsstand.grid;

import android.content.Context;

import com.selsaria.viewerplus.application.newsstand.issue.view.IssueCardView;
import com.selsaria.viewerplus.application.newsstand.issue.view.IssueCardViewExtendedMenu;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogSectionItem;

import java.util.List;

public class IssueGridExtendedAdapter extends IssueGridAdapter {

	public IssueGridExtendedAdapter(Context context, int textViewResourceId, List<ICatalogSectionItem> items) {
		super(context, textViewResourceId, items);
	}
	
	/**
	 * Only new cells go through this factory, and recycled ones are reused as they are.
	 */
	@Override
	protected IssueCardView instantiateIssueView(Context context) {
		return new IssueCardViewExtendedMenu(context);
	}

}
