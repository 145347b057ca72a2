/*
 * Lists an issue's table of contents as one flat, scrollable list. The constructor finds
 * index.json in the issue's databases folder, reads it with Jackson into a tree of EduIndexItem,
 * and flattens the tree into mRows. The BaseAdapter methods serve those rows by position. getView
 * indents and styles each row by its level and shows its page number. A missing catalog item, a
 * missing file or a read error each leave the list empty.
 */
package com.selsaria.viewerplus.ui.summary;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.application.multi_index.fragments.EduIndexItem;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.utils.VPUtilities;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The summary of an issue: every entry of its index.json (from the downloaded issue descriptor),
 * in reading order, indented by level, with the page it starts on. An issue whose descriptor is
 * not there yet has an empty summary.
 */
public class SummaryAdapter extends BaseAdapter {

    private static final Logger log = LoggerFactory.getLogger(SummaryAdapter.class);

    /**
     * Extra left indent for each level below the top. Level 1 gets none, level 3 gets 32 dp.
     */
    private static final int INDENT_DP = 16;

    private final Context mContext;
    /**
     * Filled only in the constructor, so the count and positions stay fixed for the adapter's
     * lifetime.
     */
    private final List<EduIndexItem> mRows = new ArrayList<EduIndexItem>();

    public SummaryAdapter(Context context, ICatalogItem item) {
        mContext = context;
        if (item == null) {
            return;
        }
        File indexFile = new File(VPApplication.getInstance().getFileManager().getIssueDatabasesDir(item.getId()), "index.json");
        if (!indexFile.isFile()) {
            log.info("no summary for issue " + item.getId());
            return;
        }
        try {
            // A read or mapping failure throws before flatten runs, so no rows are kept from a bad
            // file.
            List<EduIndexItem> items = new ObjectMapper().readValue(indexFile, new TypeReference<List<EduIndexItem>>() { });
            flatten(items);
        } catch (IOException e) {
            log.warn("cannot read " + indexFile + ": " + e);
        }
    }

    /**
     * Depth-first, each parent before its children. Example: A with children A1 and A2, followed
     * by B, gives rows A, A1, A2, B. A null child list ends that branch.
     */
    private void flatten(List<EduIndexItem> items) {
        if (items == null) {
            return;
        }
        for (EduIndexItem item : items) {
            mRows.add(item);
            flatten(item.getChildren());
        }
    }

    @Override
    public int getCount() {
        return mRows.size();
    }

    @Override
    public Object getItem(int position) {
        return mRows.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout row;
        TextView title;
        TextView page;
        int padding = VPUtilities.dpToPx(mContext, 8);
        // A recycled row is recognised as a LinearLayout whose child 0 is the title and child 1 is
        // the page number. That matches the order in which the else branch adds them.
        if (convertView instanceof LinearLayout) {
            row = (LinearLayout) convertView;
            title = (TextView) row.getChildAt(0);
            page = (TextView) row.getChildAt(1);
        } else {
            row = new LinearLayout(mContext);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            title = new TextView(mContext);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            // Width 0 with weight 1 gives the title all the space the page number does not need,
            // so page numbers line up at the right.
            row.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            page = new TextView(mContext);
            page.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            page.setPadding(padding, 0, 0, 0);
            row.addView(page, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        EduIndexItem item = mRows.get(position);
        // Levels of 0 or below are treated like level 1: no indent.
        int indent = VPUtilities.dpToPx(mContext, INDENT_DP) * Math.max(0, item.getLevel() - 1);
        // Padding is set on every call because a recycled row may carry another level's indent.
        row.setPadding(padding + indent, padding, padding, padding);
        title.setText(item.getTitle());
        title.setTypeface(null, item.getLevel() <= 1 ? Typeface.BOLD : Typeface.NORMAL);
        // A page of 0 or less shows nothing, leaving the row without a number.
        page.setText(item.getPage() > 0 ? String.valueOf(item.getPage()) : "");
        return row;
    }
}
