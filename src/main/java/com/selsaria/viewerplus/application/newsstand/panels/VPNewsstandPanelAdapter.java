/*
 * Base class for the newsstand RecyclerView adapters. It adds a selected index and a selection
 * listener typed by the holder class. Its setSelection only stores the index; subclasses add the
 * refresh and detail-view updates.
 */
package com.selsaria.viewerplus.application.newsstand.panels;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

public abstract class VPNewsstandPanelAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    public interface OnItemSelectedListener<VH> {
        public void onItemSelected(ViewGroup parent, int position, VH holder);
    }

    /**
     * Stays 0 unless a subclass sets it; RecyclerViewIssueAdapter uses -1 to mean no selection.
     */
    protected int mSelection;
    protected OnItemSelectedListener<VH> mOnItemSelectedListener;

    public int getSelection() {
        return mSelection;
    }

    public void setSelection(int selection) {
        this.mSelection = selection;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener<VH> l) {
        mOnItemSelectedListener = l;
    }

    public OnItemSelectedListener<VH> getOnItemSelectedListener() {
        return mOnItemSelectedListener;
    }
}
