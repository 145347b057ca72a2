package com.selsaria.viewerplus.application.newsstand.issue;

import android.view.View;

import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;

/**
 * Called when an issue cover is tapped.
 */
public interface OnCoverClickListener {

	/**
	 * @param itemPosition position of the cover in its list
	 * @param view the tapped cover view, may be null
	 * @param item the issue of the cover
	 * @param price price of the issue, may be null
	 */
	public void onCoverClick(int itemPosition, View view, ICatalogItem item, String price);
}
