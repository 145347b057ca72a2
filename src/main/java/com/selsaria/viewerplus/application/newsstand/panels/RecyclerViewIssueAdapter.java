/*
 * Shows catalog issues as thumbnails in a RecyclerView and keeps one selected index, which it
 * mirrors in a MainIssueView detail view. Tapping a cover shows that issue in the main view and
 * moves the highlight from the old row to the new one. It then tells the optional listener and
 * rebinds every row. setSelection does the same from code, but without the listener.
 */
package com.selsaria.viewerplus.application.newsstand.panels;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.issue.MainIssueView;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;

import java.util.List;

public class RecyclerViewIssueAdapter extends
        VPNewsstandPanelAdapter<IssueViewSmallHolder> {

    private static Logger log = LoggerFactory
            .getLogger(RecyclerViewIssueAdapter.class);

    private List<ICatalogItem> mIssues;

    private MainIssueView mainIssueView;

    ViewGroup mViewGroup;


    /**
     * start sets the highlighted index, but the main view is only updated once setSelection is
     * called.
     */
    public RecyclerViewIssueAdapter(List<ICatalogItem> issues, MainIssueView mainIssueView, int start){
        this.mIssues = issues;
        this.mainIssueView = mainIssueView;
        this.mSelection = start;
    }

    public RecyclerViewIssueAdapter(List<ICatalogItem> issues, MainIssueView mainIssueView) {
        this.mIssues = issues;
        this.mainIssueView = mainIssueView;
        // -1 means no issue is selected.
        this.mSelection = -1;
    }

    @Override
    public void setSelection(int selection) {
        super.setSelection(selection);
        // Rebinds all rows so the highlight, bound in onBindViewHolder, follows the new index.
        notifyDataSetChanged();

        log.debug("setSelection(%d)", selection);
        // -1 and indexes at or past the end are stored but leave the main view unchanged. For
        // example, with 5 issues, setSelection(5) highlights no row.
        if (mIssues != null && mIssues.size() > selection && selection != -1) {
            log.debug("selecting mainIssueView");
            mainIssueView.setItem(null, mIssues.get(selection));
        }
    }

    @Override
    public int getItemCount() {
        return mIssues.size();
    }


    @Override
    public void onBindViewHolder(final IssueViewSmallHolder issueViewSmallHolder, final int position) {
        final ICatalogItem item = mIssues.get(position);
        // The purchase manager is asked for the price here, and setItem's refresh asks again.
        String price = VPApplication.getInstance().getPurchaseManager().getPrice(item);
        issueViewSmallHolder.setItem(item, price, false);

        issueViewSmallHolder.setIssueSelected(position == mSelection);
        issueViewSmallHolder.setOnCoverClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                log.info("mainIssueView " + mainIssueView);
                mainIssueView.setItem(null, item);


                issueViewSmallHolder.setIssueSelected(true);
                // The old index is saved before mSelection is overwritten, so the previously
                // highlighted holder can still be found.
                final int oldSelection = mSelection;
                mSelection = position;

                // mViewGroup is the RecyclerView captured in onCreateViewHolder. The lookup gives
                // null when the old row is not laid out (scrolled away or -1); that row's
                // highlight is corrected the next time it is bound.
                IssueViewSmallHolder oldHolder = (IssueViewSmallHolder)((RecyclerView)mViewGroup).findViewHolderForPosition(oldSelection);
                if (oldHolder != null){
                    oldHolder.setIssueSelected(false);
                }

                if (mOnItemSelectedListener != null){
                    mOnItemSelectedListener.onItemSelected(mViewGroup, mSelection, issueViewSmallHolder);
                }
                // A full rebind makes every visible row match mSelection.
                notifyDataSetChanged();

            }
        });

        // Tagging the row view with the issue id lets code find a row from an issue id.
        issueViewSmallHolder.getView().setTag(item.getId());
    }

    @Override
    public IssueViewSmallHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        mViewGroup = viewGroup;
        LayoutInflater mInflater = LayoutInflater.from(viewGroup.getContext());
        View sView = mInflater.inflate(R.layout.view_newsstand_issue_small_holder, viewGroup, false);
        return new IssueViewSmallHolder(sView);
    }


    public ICatalogItem getItem(int position) {
        return mIssues.get(position);
    }
}
