package com.selsaria.viewerplus.application.newsstand.archive;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;

import java.util.List;

/**
 * Archive list adapter: the issues are laid out in rows (ArchiveViewGroup) with as many columns
 * as the issue grids for the current orientation.
 */
public class ArchiveItemsAdapter extends BaseAdapter {

	private final List<ICatalogItem> items;
	private final int columns;

	/**
	 * @param resource unused, kept for the list-adapter style constructor
	 */
	public ArchiveItemsAdapter(Context context, int resource, List<ICatalogItem> items) {
		this.items = items;
		if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			columns = context.getResources().getInteger(R.integer.num_columns_grid_port);
		} else {
			columns = context.getResources().getInteger(R.integer.num_columns_grid_land);
		}
	}

	@Override
	public int getCount() {
		if (items == null) {
			return 0;
		}
		// Rounded up: 5 issues in 2 columns give 3 rows.
		return (items.size() + columns - 1) / columns;
	}

	@Override
	public List<ICatalogItem> getItem(int position) {
		int start = position * columns;
		return items.subList(start, Math.min(start + columns, items.size()));
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ArchiveViewGroup row;
		if (convertView instanceof ArchiveViewGroup) {
			row = (ArchiveViewGroup) convertView;
		} else {
			row = new ArchiveViewGroup(parent.getContext());
		}
		row.setItems(getItem(position), columns);
		return row;
	}
}
