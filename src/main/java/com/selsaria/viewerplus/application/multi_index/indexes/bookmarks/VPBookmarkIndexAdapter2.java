/*
 * Adapts a list of bookmarked pages into rows of a list view, one row per page in list order. Each
 * row shows the bookmark's stored data as its title and the page label beside it. Rows are
 * recycled through a view holder kept in the view's plain tag. The bookmark is looked up from the
 * open issue on every bind. Each row also carries the zero-based page position under a keyed tag,
 * for whoever handles clicks on it.
 */
package com.selsaria.viewerplus.application.multi_index.indexes.bookmarks;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IBookmark;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;

import java.util.List;

public class VPBookmarkIndexAdapter2 extends BaseAdapter {

    /**
     * Pages to show, kept as the reference passed in; getCount returns its size, so an empty list
     * gives no rows.
     */
    private List<IPage> data;

    /**
     * Applied only when a row is first inflated; recycled rows keep the colour they already have.
     */
    private final static int ROW_BACKGROUND_COLOR = 0xfff3f4f6;

    public VPBookmarkIndexAdapter2(List<IPage> data) {
        super();
        this.data = data;
    }


    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // A null convertView means no recycled row is available, so the layout is inflated and its
        // child views are looked up once; recycled rows reuse the holder stored in their tag.
        if (convertView == null) {
            LayoutInflater li = LayoutInflater.from(parent.getContext());
            convertView = li.inflate(R.layout.indexes_general_list_item, parent, false);

            holder = new ViewHolder();
            holder.expandCellButton = (ImageButton) convertView.findViewById(R.id.expand_button);
            holder.title = (TextView) convertView.findViewById(R.id.title_label);
            holder.pageNumber = (TextView) convertView.findViewById(R.id.page_label);

            // Every row uses the same icon, so it is set once at inflation and not on each bind.
            holder.expandCellButton.setImageResource(R.drawable.icon_index_cell_bookmark);

            convertView.setTag(holder);
            convertView.setBackgroundColor(ROW_BACKGROUND_COLOR);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Stays empty when the issue has no bookmark for this page, so the title is cleared rather
        // than left showing a recycled row's text.
        String bookmarkData = "";
        IBookmark bookmark = VPApplication.getInstance().getIssueManager().getIssue()
                .getBookmarkForPageId(data.get(position).getIssueId(), data.get(position).getId());
        if (bookmark != null) {
            bookmarkData = bookmark.getData();
        }

        holder.title.setText(bookmarkData);
        holder.pageNumber.setText(this.data.get(position).getLabel());

        // Stored under a resource key, so it does not clash with the holder in the plain tag; a
        // page with position 5 is tagged as 4.
        convertView.setTag(R.id.TAG_PAGE_POSITION, this.data.get(position).getPosition() - 1);

        return convertView;
    }


    private static class ViewHolder {
        ImageButton expandCellButton;
        TextView title;
        TextView pageNumber;
    }


    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }



}
