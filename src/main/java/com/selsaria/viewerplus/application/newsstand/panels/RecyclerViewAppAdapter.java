/*
 * Feeds a list of panel items into a RecyclerView, one NewsstandAppHolder per item, using the
 * issue thumbnail layout. The selection support from the base adapter is switched off, because
 * setSelection does nothing here.
 */
package com.selsaria.viewerplus.application.newsstand.panels;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.issue.MainIssueView;
import com.selsaria.viewerplus.core.configuration.panels.pojo.VPPanelItem;

import java.util.List;

public class RecyclerViewAppAdapter extends
        VPNewsstandPanelAdapter<NewsstandAppHolder> {

    private static Logger log = LoggerFactory
            .getLogger(RecyclerViewAppAdapter.class);

    private List<VPPanelItem> panelItems;

    private MainIssueView mainIssueView;

    ViewGroup mViewGroup;


    /**
     * The caller's list is kept by reference, so the caller must call a notify method after
     * changing it.
     */
    public RecyclerViewAppAdapter(List<VPPanelItem> issues) {
        this.panelItems = issues;
    }

    @Override
    public void setSelection(int selection) {
    }

    @Override
    public int getItemCount() {
        return panelItems.size();
    }

    @Override
    public NewsstandAppHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Keeps the last parent passed in, which is the RecyclerView itself.
        this.mViewGroup = viewGroup;
        LayoutInflater mInflater = LayoutInflater.from(viewGroup.getContext());
        // attachToRoot is false because RecyclerView attaches the holder views itself.
        View sView = mInflater.inflate(R.layout.view_newsstand_issue_small_holder, viewGroup, false);
        return new NewsstandAppHolder(sView);
    }

    @Override
    public void onBindViewHolder(final NewsstandAppHolder holder, final int position) {
        holder.setItem(this.getItem(position));
    }


    public VPPanelItem getItem(int position) {
        return this.panelItems.get(position);
    }
}
