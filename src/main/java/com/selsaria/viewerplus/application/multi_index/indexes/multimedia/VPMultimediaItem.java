package com.selsaria.viewerplus.application.multi_index.indexes.multimedia;

import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IExtra;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the multimedia index: a title, the 0-based half-open page range [startPage, endPage)
 * it covers, the extras of that range and its sub-nodes.
 */
public class VPMultimediaItem {

    private int startPage;
    private int endPage;
    private String title;
    private List<IExtra> extra = new ArrayList<IExtra>();
    private List<VPMultimediaItem> children = new ArrayList<VPMultimediaItem>();

    public int getStartPage() {
        return startPage;
    }

    public void setStartPage(int startPage) {
        this.startPage = startPage;
    }

    public void setEndPage(int endPage) {
        this.endPage = endPage;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<IExtra> getExtra() {
        return extra;
    }

    public void setExtra(List<IExtra> extra) {
        this.extra = extra;
    }

    public List<VPMultimediaItem> getChildren() {
        return children;
    }

    public void setChildren(List<VPMultimediaItem> children) {
        this.children = children;
    }
}
