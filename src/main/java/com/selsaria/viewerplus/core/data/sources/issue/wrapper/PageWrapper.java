/*
 * Presents a page row of an issue descriptor as IPage. It also holds the static number helpers
 * that ArticleWrapper and ExtraWrapper share. Each helper accepts any Number, so an INTEGER stored
 * as a Long and a REAL stored as a Double both convert. A missing value becomes null for ids, 0
 * for ints and floats, and false for flags. The issue id is written into the row by
 * IssueDataSource, and the getters read the row map on each call.
 */
package com.selsaria.viewerplus.core.data.sources.issue.wrapper;

import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A page row of the issue descriptor (see IssueDataSource), keyed by column name, plus the issue
 * id under CN_ISSUE_ID.
 */
public class PageWrapper implements IPage {

    public static final String CN_ID = "id";
    public static final String CN_ISSUE_ID = "issue_id";
    public static final String CN_POSITION = "position";
    public static final String CN_LABEL = "label";
    public static final String CN_PREVIEW = "preview";
    public static final String CN_WIDTH = "width";
    public static final String CN_HEIGHT = "height";

    private final Map<String, Object> map;

    public static List<IPage> wrap(List<Map<String, Object>> rows) {
        List<IPage> items = new ArrayList<IPage>();
        for (Map<String, Object> row : rows) {
            items.add(new PageWrapper(row));
        }
        return items;
    }

    public PageWrapper(Map<String, Object> map) {
        this.map = map;
    }

    /**
     * This is the only helper that keeps null, so callers can tell a missing id from 0. A
     * non-Number value fails the cast with a ClassCastException.
     */
    static Long id(Object value) {
        return value != null ? Long.valueOf(((Number) value).longValue()) : null;
    }

    /**
     * A missing value gives 0, and a fractional value is truncated, so 2.7 becomes 2. Since
     * positions start at 1, a page with no position reads as position 0, which matches no real
     * page.
     */
    static int integer(Object value) {
        return value != null ? ((Number) value).intValue() : 0;
    }

    static float fraction(Object value) {
        return value != null ? ((Number) value).floatValue() : 0f;
    }

    /**
     * This is true only for a non-null number whose int value is not 0. Because intValue truncates
     * first, 0.5 counts as false.
     */
    static boolean bool(Object value) {
        return value != null && ((Number) value).intValue() != 0;
    }

    @Override
    public Long getId() {
        return id(map.get(CN_ID));
    }

    @Override
    public Long getIssueId() {
        return id(map.get(CN_ISSUE_ID));
    }

    @Override
    public int getPosition() {
        // IssueDataSource.getArticlesForPagePosition compares this value with the 1-based page
        // number it is given.
        return integer(map.get(CN_POSITION));
    }

    @Override
    public String getLabel() {
        return (String) map.get(CN_LABEL);
    }

    @Override
    public boolean isPreview() {
        return bool(map.get(CN_PREVIEW));
    }

    @Override
    public int getWidth() {
        // This is the page width in PDF points, and ExtraWrapper fractions are scaled by it.
        return integer(map.get(CN_WIDTH));
    }

    @Override
    public int getHeight() {
        return integer(map.get(CN_HEIGHT));
    }

    @Override
    public String toString() {
        return String.format("Page(%s,%s,%s)", getIssueId(), getId(), getPosition());
    }
}
