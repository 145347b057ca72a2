package com.selsaria.viewerplus.application.newsstand.saveditem;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;

import java.util.List;

/**
 * Each row shows one catalog item's name and label together with its highlighted entries.
 */
public class HighlightsItemsAdapter extends ArrayAdapter<ICatalogItem> {

	private static final VPApplication mApplication = VPApplication.getInstance();

	public HighlightsItemsAdapter(Context context, int resource, List<ICatalogItem> objects) {
		super(context, resource, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SavedItemsViewGroup row;
		if (convertView == null) {
			row = new SavedItemsViewGroup(parent.getContext());
		} else {
			row = (SavedItemsViewGroup) convertView;
		}
		ICatalogItem item = getItem(position);
		row.setHighlightsItems(item.getMagazineName(), item.getLabel(), item.getId(),
				mApplication.getCatalogManager().getCatalog().getHighlightedItems(item.getId()));
		return row;
	}
}
