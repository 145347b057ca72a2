/*
 * Grid adapter that supplies one issue card per cell from a list of catalog section items. getView
 * reuses a recycled card when one is passed in, otherwise builds one through the overridable
 * instantiateIssueView factory, and then binds the item at that position with a null key. getItem
 * wraps positions around the list length.
 */
package com.selsaria.viewerplus.application.newsstand.grid;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;

import com.selsaria.logger.LogcatWrapper;
import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.application.newsstand.issue.view.IssueCardView;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogSectionItem;

import java.util.List;

public class IssueGridAdapter extends ArrayAdapter<ICatalogSectionItem> {

	private static final Logger log = LoggerFactory.getLogger(IssueGridAdapter.class, LogcatWrapper.LogcatWrapperMode.FORCE_DISABLED);

	private List<ICatalogSectionItem> mItemList;
	
	public IssueGridAdapter(Context context, int textViewResourceId, List<ICatalogSectionItem> items) {
		super(context, textViewResourceId, items);
		mItemList = items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		IssueCardView item;
		// A recycled view is cast straight to IssueCardView, so every view handed back by the grid
		// must have been created by this adapter.
		if (convertView == null) {
			item = instantiateIssueView(parent.getContext());
			item.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
		} else {
			item = (IssueCardView) convertView;
		}
		item.setItem(null, getItem(position));
		

		return item;
	}

	/**
	 * Returns the element count.
	 */
	@Override
	public int getCount() {
		return mItemList.size();
	}

	/**
	 * Returns an element of the list, wrapping the position around the list size.
	 */
	@Override
	public ICatalogSectionItem getItem(int position) {
		// The list must not be empty, since a modulo by zero throws ArithmeticException. With five
		// items, position 7 maps to index 2.
		position %= mItemList.size();
		return mItemList.get(position);
	}
	
	/**
	 * Only called by getView when there is no recycled view, so subclasses can swap in a different
	 * card type.
	 */
	protected IssueCardView instantiateIssueView(Context context) {
		return new IssueCardView(context);
	}
	

}
