/*
 * Feeds the vertical cover list one IssueViewSmall per issue. getView binds the item, the
 * selection and the listener's position on every call, so reused rows take on the state of their
 * new position. The selected position is kept only as an int and compared in getView.
 * setSelectedItem therefore changes only rows that are built after it.
 */
package com.selsaria.viewerplus.application.newsstand.tablet;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.selsaria.viewerplus.application.newsstand.issue.OnCoverClickListener;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogKey;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogSectionItem;

import java.util.List;

/**
 * One IssueViewSmall row per issue of the vertical cover list.
 */
public class VerticalCoverListViewAdapter extends BaseAdapter {

	/**
	 * A null list gives a count of 0. getItem does not check for null or bounds.
	 */
	private List<ICatalogSectionItem> items;
	private ICatalogKey catalogKey;
	private OnCoverClickListener listener;
	/**
	 * A position outside 0..count-1, such as -1, selects no row.
	 */
	private int selectedItem;

	public VerticalCoverListViewAdapter(List<ICatalogSectionItem> items, ICatalogKey catalogKey,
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

	@Override
	public int getCount() {
		return items != null ? items.size() : 0;
	}

	@Override
	public ICatalogSectionItem getItem(int position) {
		// No bounds check: a position outside the list throws IndexOutOfBoundsException.
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is the position, so ids are not stable if the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		IssueViewSmall issueView;
		// Only views of this class are reused; any other convertView is ignored and a new row is
		// built.
		if (convertView instanceof IssueViewSmall) {
			issueView = (IssueViewSmall) convertView;
		} else {
			issueView = new IssueViewSmall(parent.getContext());
			issueView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
					AbsListView.LayoutParams.WRAP_CONTENT));
		}
		issueView.setItem(catalogKey, getItem(position));
		// Recycled rows take the selection of their new position.
		issueView.setIssueSelected(position == selectedItem);
		issueView.setOnCoverClickListener(listener, position);
		return issueView;
	}
}
