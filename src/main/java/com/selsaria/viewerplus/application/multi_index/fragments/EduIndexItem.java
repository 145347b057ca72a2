package com.selsaria.viewerplus.application.multi_index.fragments;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * An entry of an issue's index.json: a title, the 1-based page it starts on, its level (1 for the
 * top sections) and its sub-entries. "page" may be written as a number or as a string. Where
 * "level" is left out it follows from the depth: one more than the entry above.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EduIndexItem {

    String title;
    int page;
    int level = 1;
    List<EduIndexItem> children = new ArrayList<EduIndexItem>();

    /** Set by the general index while flattening: "level_page_title" of the parent, or "". */
    String parentId;

    private boolean levelGiven;

    public EduIndexItem() {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
        levelGiven = true;
        deriveChildLevels();
    }

    public List<EduIndexItem> getChildren() {
        return children;
    }

    public void setChildren(List<EduIndexItem> children) {
        this.children = children != null ? children : new ArrayList<EduIndexItem>();
        deriveChildLevels();
    }

    private void deriveChildLevels() {
        for (EduIndexItem child : children) {
            if (child != null && !child.levelGiven) {
                child.level = level + 1;
                child.deriveChildLevels();
            }
        }
    }
}
