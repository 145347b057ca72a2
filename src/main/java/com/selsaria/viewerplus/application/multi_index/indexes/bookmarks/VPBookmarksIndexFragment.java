/*
 * Builds the bookmark index screen from the bookmarks saved for the currently open issue. Only
 * page bookmarks are kept, each resolved to its page through the activity. The pages go, in
 * bookmark order, into a list view whose adapter renders and tags each row.
 */
package com.selsaria.viewerplus.application.multi_index.indexes.bookmarks;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.BookmarkType;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IBookmark;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;

import java.util.ArrayList;
import java.util.List;

public class VPBookmarksIndexFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The catalog item id of the open issue is the key under which the catalog stores its
        // bookmarks.
        long issueId = VPApplication.getInstance().getIssueManager().getIssue().getCatalogItem().getId();
        List<IBookmark> bookmarks = VPApplication.getInstance().getCatalogManager().getCatalog().getBookmarks(issueId);
        List<IPage> pages = new ArrayList<IPage>();
        for (IBookmark b: bookmarks) {
            // Other bookmark types are dropped; the cast relies on getObject returning a page for
            // page bookmarks.
            if (b.getType() == BookmarkType.PAGE) {
                pages.add( (IPage) b.getObject(getActivity()) );
            }
        }


        ListView listView = new ListView(getActivity());
        listView.setAdapter(new VPBookmarkIndexAdapter2(pages));
        // Removing the divider drawable and then setting a height of 2 pixels leaves a plain gap
        // between rows.
        listView.setDivider(null);
        listView.setDividerHeight(2);

        return listView;
    }
}
