package com.selsaria.viewerplus.application.newsstand.tablet;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.selsaria.viewerplus.application.newsstand.issue.OnCoverClickListener;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogKey;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogSectionItem;
import com.selsaria.viewerplus.core.utils.VPUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Tablet vertical list of small covers of one catalog section, with a spacer header and footer
 * (so its adapter is a HeaderViewListAdapter wrapping a VerticalCoverListViewAdapter).
 */
public class VerticalCoverListView extends ListView {

	public VerticalCoverListView(Context context) {
		super(context);
	}

	public VerticalCoverListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VerticalCoverListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Fills the list with the issues of the key's section and selects the cover at selectedItem,
	 * reporting it to the listener (with a null view, since the rows are not laid out yet).
	 */
	public void init(OnCoverClickListener listener, ICatalogKey catalogKey, int selectedItem) {
		if (getHeaderViewsCount() == 0) {
			addHeaderView(createSpacer(), null, false);
			addFooterView(createSpacer(), null, false);
		}

		List<ICatalogSectionItem> items = loadIssues(catalogKey);
		setAdapter(new VerticalCoverListViewAdapter(items, catalogKey, listener, selectedItem));

		if (selectedItem >= 0 && selectedItem < items.size()) {
			setSelection(selectedItem + getHeaderViewsCount());
			if (listener != null) {
				ICatalogSectionItem item = items.get(selectedItem);
				listener.onCoverClick(selectedItem, null, item, VPApplication.getInstance().getPurchaseManager().getPrice(item));
			}
		}
	}

	private View createSpacer() {
		View spacer = new View(getContext());
		spacer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
				VPUtilities.dpToPx(getContext(), 16)));
		return spacer;
	}

	/**
	 * Issues of the key's section (the current app when the key has none), without the action items
	 * and without the issues whose properties differ from the key's properties.
	 */
	static List<ICatalogSectionItem> loadIssues(ICatalogKey catalogKey) {
		String appId = catalogKey.getAppId() != null ? catalogKey.getAppId()
				: VPApplication.getInstance().getCatalogManager().getCurrentAppId();
		List<ICatalogSectionItem> itemsRaw = VPApplication.getInstance().getCatalogManager().getCatalog()
				.getIssues(appId, catalogKey.getSectionId());

		List<ICatalogSectionItem> items = new ArrayList<ICatalogSectionItem>();
		for (ICatalogSectionItem item : itemsRaw) {
			if (!item.isIssue()) {
				continue;
			}
			boolean filteredOut = false;
			if (catalogKey.getProperties() != null) {
				Map<String, String> issueProperties = VPApplication.getInstance().getCatalogManager().getCatalog()
						.getProperties(appId, item.getId());
				for (String key : catalogKey.getProperties().keySet()) {
					if (!issueProperties.containsKey(key)
							|| !issueProperties.get(key).equals(catalogKey.getProperties().get(key))) {
						filteredOut = true;
						break;
					}
				}
			}
			if (!filteredOut) {
				items.add(item);
			}
		}
		return items;
	}
}
