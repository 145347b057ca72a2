/*
 * Grid adapter over a fixed list of issues that shows either the full list or the subset whose
 * label contains a query, ignoring case. mItems keeps the list it was given, and mFilteredItems is
 * what getCount and getItem expose. performSearch and clearResults each replace mFilteredItems
 * with a new list before notifying the grid.
 */
package com.selsaria.viewerplus.application.newsstand.search;

import android.content.Context;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.application.newsstand.grid.IssueGridExtendedAdapter;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogSectionItem;

import java.util.ArrayList;
import java.util.List;

public class IssueSearchResultAdapter extends IssueGridExtendedAdapter {
    private static final Logger log = LoggerFactory.getLogger(IssueSearchResultAdapter.class);

    private List<ICatalogSectionItem> mItems;

    private List<ICatalogSectionItem> mFilteredItems;

    public IssueSearchResultAdapter(Context context, int resource, List<ICatalogSectionItem> issues) {
        super(context, resource, issues);
        mItems = issues;
        // This is a copy, so clearing the filtered list never empties the list held in mItems.
        mFilteredItems = new ArrayList<ICatalogSectionItem>(issues);
    }

    @Override
    public int getCount() {
        return mFilteredItems.size();
    }

    @Override
    public ICatalogSectionItem getItem(int position)
    {
        // The modulo keeps the position inside the filtered list: with 3 filtered items, position
        // 4 maps to item 1.
        return mFilteredItems.get(position % mFilteredItems.size());
    }


    public void performSearch(String queryString) {
        log.debug("performSearch: %s", queryString);
        mFilteredItems.clear();
        mFilteredItems =onFilterIssues(mItems, queryString);
        notifyDataSetChanged();
    }

    protected List<ICatalogSectionItem> onFilterIssues(List<ICatalogSectionItem> issues, String filterValue) {
        log.debug("onFilterIssues by: %s", filterValue);
        List<ICatalogSectionItem> res = new ArrayList<ICatalogSectionItem>();
        for (ICatalogSectionItem item: issues) {
            log.debug("issue label: " + item.getLabel());
            // Both sides are lower-cased, so a label such as "Sport" matches the query "spo".
            if (item.getLabel().toLowerCase().contains(filterValue.toLowerCase())) {
                res.add(item);
            }
        }
        return res;
    }


    public void clearResults() {
        log.debug("clearResults");
        mFilteredItems.clear();
        mFilteredItems = new ArrayList<ICatalogSectionItem>(mItems);
        notifyDataSetChanged();
    }
}
