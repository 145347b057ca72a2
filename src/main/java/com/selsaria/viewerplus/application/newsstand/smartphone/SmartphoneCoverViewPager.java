/*
 * Pager of issue covers for one catalog section on phones. init fetches the section's items and
 * drops each issue whose catalog properties do not match every property in the catalog key. It
 * builds the pager adapter from what is left, then reports the first item to the listener if that
 * item is an issue. The app id comes from the key, or from the catalog manager's current app when
 * the key has none.
 */
package com.selsaria.viewerplus.application.newsstand.smartphone;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import com.selsaria.viewerplus.application.newsstand.issue.OnCoverClickListener;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogKey;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogSectionItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SmartphoneCoverViewPager extends ViewPager {
	
	private Context context;
	
	public SmartphoneCoverViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.context = context;
	}
	
	public SmartphoneCoverViewPager(Context context) {
		super(context);
		
		this.context = context;
	}
	
	public void init(OnCoverClickListener listener, ICatalogKey catalogKey) {

		List<ICatalogSectionItem> itemsRaw = VPApplication.getInstance().getCatalogManager().getCatalog().getIssues((catalogKey.getAppId() != null) ? catalogKey.getAppId() : VPApplication.getInstance().getCatalogManager().getCurrentAppId(), catalogKey.getSectionId());

		List<ICatalogSectionItem> items = new ArrayList<ICatalogSectionItem>();
		for (ICatalogSectionItem item: itemsRaw) {
			// Issues lacking any of the key's properties, or holding a different value, are left out
			boolean filteredOut = false;
			// Only issues are checked here, and other items skip the loop and are always kept by
			// the test below.
			if (item.isIssue()) {
				// A null property map on the key keeps every issue. For example, with key
				// properties {type=weekly}, an issue with type=monthly or with no type is dropped,
				// and one with type=weekly stays.
				if (catalogKey.getProperties() != null) {
				for (String key : catalogKey.getProperties().keySet()) {
						Map<String, String> issueProperties = VPApplication.getInstance().getCatalogManager().getCatalog().getProperties((catalogKey.getAppId() != null) ? catalogKey.getAppId() : VPApplication.getInstance().getCatalogManager().getCurrentAppId(), item.getId());
						if (!issueProperties.containsKey(key)) {
							filteredOut = true;
							break;
						}
						String issueProperty = issueProperties.get(key);
						String propertyValue = catalogKey.getProperties().get(key);
						if (!issueProperty.equals(propertyValue)) {
							filteredOut = true;
							break;
						}

					}
				}
			}
			if (!filteredOut || item.isIssue()==false) {
				items.add(item);
			}
		}

		// The adapter gets no click listener here, so the listener passed to init is used only by
		// setFirstItem.
		SmartphoneCoverViewPagerAdapter adapter = instantiateAdapter(this.context, items, null, catalogKey);
				
		setAdapter(adapter);
		
		setClipChildren(false);
		
		setPageMargin(0);
		
		setPageMarginDrawable(null);
		
		setFirstItem(items, listener);
	}
	
	protected void setFirstItem(List<ICatalogSectionItem> items, OnCoverClickListener listener) {

		// Nothing is reported when the list is empty or starts with a non-issue item.
		if (items != null && items.size() > 0 && items.get(0).isIssue()) {
			listener.onCoverClick(0, getChildAt(0), items.get(0), null);
		}
	}
	
	protected SmartphoneCoverViewPagerAdapter instantiateAdapter(Context context, List<ICatalogSectionItem> items, OnCoverClickListener listener, ICatalogKey key) {
		return new SmartphoneCoverViewPagerAdapter(context, items, listener, key);
	}
}
