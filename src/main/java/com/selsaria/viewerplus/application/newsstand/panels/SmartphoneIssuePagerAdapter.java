/*
 * Pages catalog issues one per page in a ViewPager. Each page is a MainIssueView made by an
 * overridable factory method and bound to the issue at its position. getCatalogItem maps a page
 * index back to its issue and returns null for an out-of-range index or a null or empty list.
 */
package com.selsaria.viewerplus.application.newsstand.panels;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.selsaria.logger.LogcatWrapper;
import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.application.newsstand.issue.MainIssueView;
import com.selsaria.viewerplus.application.newsstand.smartphone.SmartphoneCoverViewPagerAdapter;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;

import java.util.List;

public class SmartphoneIssuePagerAdapter extends PagerAdapter {

	private static final Logger log = LoggerFactory.getLogger(
			SmartphoneCoverViewPagerAdapter.class,
			LogcatWrapper.LogcatWrapperMode.FORCE_DISABLED);

	private List<ICatalogItem> items;

	public SmartphoneIssuePagerAdapter(final List<ICatalogItem> items) {
		this.items = items;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		log.info("instantiateItem, position:" + position);
		// The factory method lets a subclass supply its own MainIssueView subtype.
		MainIssueView itemView = this.instantiateMainIssueItem(container.getContext());
		itemView.setItem(null, this.items.get(position));
		container.addView(itemView);
		return itemView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// object is the MainIssueView returned by instantiateItem.
		container.removeView((View) object);
	}

	@Override
	public int getCount() {
		// Gives one page per issue.
		return this.items.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The page key is the view itself, matching what instantiateItem returns.
		return view == object;
	}

	protected MainIssueView instantiateMainIssueItem(Context context) {
		return new MainIssueView(context);
	}

	public ICatalogItem getCatalogItem(int pos) {
		if (this.items == null || this.items.size() <= 0 || pos >= this.items.size()
				|| pos < 0) {
			return null;
		}
		return this.items.get(pos);
	}

}
