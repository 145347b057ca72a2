package com.selsaria.viewerplus.application.newsstand.tablet;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import com.selsaria.viewerplus.application.newsstand.issue.OnCoverClickListener;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogKey;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogSectionItem;

import java.util.List;

/**
 * Tablet horizontal strip of small covers of one catalog section. Every child is an IssueViewSmall.
 */
public class HorizontalCoverViewPager extends ViewPager {

	public HorizontalCoverViewPager(Context context) {
		super(context);
	}

	public HorizontalCoverViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Fills the strip with the issues of the key's section and selects the cover at selectedItem,
	 * reporting it to the listener (with a null view, since the covers are not laid out yet).
	 */
	public void init(OnCoverClickListener listener, ICatalogKey catalogKey, int selectedItem) {
		List<ICatalogSectionItem> items = VerticalCoverListView.loadIssues(catalogKey);

		HorizontalCoverViewPagerAdapter adapter = new HorizontalCoverViewPagerAdapter(items, catalogKey, listener, selectedItem);
		setAdapter(adapter);
		setOffscreenPageLimit(5);

		if (selectedItem >= 0 && selectedItem < items.size()) {
			setCurrentItem(selectedItem);
			if (listener != null) {
				ICatalogSectionItem item = items.get(selectedItem);
				listener.onCoverClick(selectedItem, null, item, VPApplication.getInstance().getPurchaseManager().getPrice(item));
			}
		}
	}
}
