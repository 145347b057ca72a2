package com.selsaria.viewerplus.application.newsstand.saveditem;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalog;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;

import java.util.List;

/**
 * Each row shows one catalog item's name and label together with its pages and articles in the
 * binder. The other saved-items adapters extend it and fill the row in their own bind.
 */
public class BindedItemsAdapter extends ArrayAdapter<ICatalogItem> {

    public BindedItemsAdapter(Context context, int resource, List<ICatalogItem> objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SavedItemsViewGroup row = convertView == null
                ? new SavedItemsViewGroup(parent.getContext()) : (SavedItemsViewGroup) convertView;
        bind(row, getItem(position), VPApplication.getInstance().getCatalogManager().getCatalog());
        return row;
    }

    void bind(SavedItemsViewGroup row, ICatalogItem item, ICatalog catalog) {
        row.setBindedItems(item.getMagazineName(), item.getLabel(),
                catalog.getBindedPages(item.getId()), catalog.getBindedArticles(item.getId()));
    }
}
