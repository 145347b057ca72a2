/*
 * Keeps the parent's row creation and recycling in getView and changes only what bind puts into
 * the row, which is the item's bookmarks looked up by its id.
 */
package com.selsaria.viewerplus.application.newsstand.saveditem;

import android.content.Context;

import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalog;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;

import java.util.List;

/**
 * Each row shows one catalog item's name and label together with its bookmarks.
 */
public class BookmarkItemsAdapter extends BindedItemsAdapter {

    public BookmarkItemsAdapter(Context context, int resource, List<ICatalogItem> objects) {
        super(context, resource, objects);
    }

    @Override
    void bind(SavedItemsViewGroup row, ICatalogItem item, ICatalog catalog) {
        // Each bind replaces the row's entries, because setBookmarkItems clears them first.
        row.setBookmarkItems(item.getMagazineName(), item.getLabel(), catalog.getBookmarks(item.getId()));
    }
}
