/*
 * Creates one small issue view per section item for the tablet cover strip. It marks the view at
 * the selected index and gives every view the shared cover listener along with its position. Each
 * page reports a width fraction below one, so the pager lays several pages side by side. The page
 * object is the view itself, added in instantiateItem and removed in destroyItem.
 */
package com.selsaria.viewerplus.application.newsstand.tablet;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.selsaria.viewerplus.application.newsstand.issue.OnCoverClickListener;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogKey;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogSectionItem;

import java.util.List;

/**
 * One IssueViewSmall per page; each page takes a fraction of the pager width so several covers
 * are visible.
 */
public class HorizontalCoverViewPagerAdapter extends PagerAdapter {

	/**
	 * Fraction of the pager width taken by one cover.
	 */
	private static final float PAGE_WIDTH = 0.2f;

	private List<ICatalogSectionItem> items;
	private ICatalogKey catalogKey;
	private OnCoverClickListener listener;
	/**
	 * Only instantiateItem reads this field, so changing it through setSelectedItem affects pages
	 * created afterwards, not pages already on screen.
	 */
	private int selectedItem;

	public HorizontalCoverViewPagerAdapter(List<ICatalogSectionItem> items, ICatalogKey catalogKey,
			OnCoverClickListener listener, int selectedItem) {
		this.items = items;
		this.catalogKey = catalogKey;
		this.listener = listener;
		this.selectedItem = selectedItem;
	}

	public void setSelectedItem(int selectedItem) {
		this.selectedItem = selectedItem;
	}

	public int getSelectedItem() {
		return selectedItem;
	}

	public ICatalogSectionItem getItem(int position) {
		return items.get(position);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		IssueViewSmall issueView = new IssueViewSmall(container.getContext());
		issueView.setItem(catalogKey, items.get(position));
		issueView.setIssueSelected(position == selectedItem);
		issueView.setOnCoverClickListener(listener, position);
		container.addView(issueView);
		return issueView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public int getCount() {
		// A null item list gives an empty strip, but getItem still needs a non-null list.
		return items != null ? items.size() : 0;
	}

	@Override
	public float getPageWidth(int position) {
		// At 0.2, each cover takes a fifth of the pager width, so five fit across.
		return PAGE_WIDTH;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
