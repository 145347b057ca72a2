/*
 * Presents an extras row of an issue descriptor as IExtra: a typed link or media item on a page,
 * with a tap area. Numbers go through PageWrapper's helpers, so a missing flag reads as false and
 * a missing coordinate reads as 0. Each getter reads from the row map on each call.
 */
package com.selsaria.viewerplus.core.data.sources.issue.wrapper;

import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IExtra;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * An extra row of the issue descriptor.
 */
public class ExtraWrapper implements IExtra {

    public static final String CN_ID = "id";
    /**
     * getPageId compares with PageWrapper.getId, which is how IssueDataSource.getExtrasForPageId
     * picks the extras that belong to a page.
     */
    public static final String CN_PAGE_ID = "page_id";
    public static final String CN_TYPE = "type";
    public static final String CN_TITLE = "title";
    public static final String CN_URL = "url";
    public static final String CN_EMBEDDED = "embedded";
    public static final String CN_RESTRICTED = "restricted";
    public static final String CN_X = "x";
    public static final String CN_Y = "y";
    public static final String CN_WIDTH = "width";
    public static final String CN_HEIGHT = "height";

    private final Map<String, Object> map;

    /**
     * Keeps the order of the rows, which IssueDataSource sorts by page_id and then id.
     */
    public static List<IExtra> wrap(List<Map<String, Object>> rows) {
        List<IExtra> items = new ArrayList<IExtra>();
        for (Map<String, Object> row : rows) {
            items.add(new ExtraWrapper(row));
        }
        return items;
    }

    public ExtraWrapper(Map<String, Object> map) {
        this.map = map;
    }

    @Override
    public Long getPageId() {
        return PageWrapper.id(map.get(CN_PAGE_ID));
    }

    @Override
    public String getExtraType() {
        return (String) map.get(CN_TYPE);
    }

    @Override
    public String getTitle() {
        return (String) map.get(CN_TITLE);
    }

    @Override
    public String getUrl() {
        return (String) map.get(CN_URL);
    }

    @Override
    public boolean isEmbedded() {
        // PageWrapper.bool treats null and 0 as false and any other number as true, so a stored 2
        // also counts as embedded.
        return PageWrapper.bool(map.get(CN_EMBEDDED));
    }

    @Override
    public boolean isRestricted() {
        return PageWrapper.bool(map.get(CN_RESTRICTED));
    }

    @Override
    public float getX() {
        // The value is a fraction of the page size. For example, x 0.25 on a page 600 wide puts
        // the area's left edge at 150.
        return PageWrapper.fraction(map.get(CN_X));
    }

    @Override
    public float getY() {
        return PageWrapper.fraction(map.get(CN_Y));
    }

    @Override
    public float getWidth() {
        // This is also a fraction of the page, so width 0.5 on that 600-wide page spans 300. A
        // missing value gives 0, which makes the tap area empty.
        return PageWrapper.fraction(map.get(CN_WIDTH));
    }

    @Override
    public float getHeight() {
        return PageWrapper.fraction(map.get(CN_HEIGHT));
    }

    @Override
    public String toString() {
        // The raw id object is printed here, because there is no getter for the id.
        return String.format("Extra(%s,%s,%s,%s)", map.get(CN_ID), getPageId(), getExtraType(), getUrl());
    }
}
