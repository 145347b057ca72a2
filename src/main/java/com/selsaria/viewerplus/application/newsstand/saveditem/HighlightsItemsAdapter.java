/*
 * Keeps the parent's row recycling and overrides bind so the row lists the catalog's highlighted
 * entries for the item's id.
 */
package com.selsaria.viewerplus.application.newsstand.saveditem;

import android.content.Context;

import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalog;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;

import java.util.List;

/**
 * Each row shows one catalog item's name and label together with its highlighted entries.
 */
public class HighlightsItemsAdapter extends BindedItemsAdapter {

    public HighlightsItemsAdapter(Context context, int resource, List<ICatalogItem> objects) {
        super(context, resource, objects);
    }

    @Override
    void bind(SavedItemsViewGroup row, ICatalogItem item, ICatalog catalog) {
        // The item id is passed separately because every highlight entry opens this issue when
        // tapped, not an id read from the highlight.
        row.setHighlightsItems(item.getMagazineName(), item.getLabel(), item.getId(),
                catalog.getHighlightedItems(item.getId()));
    }
}
