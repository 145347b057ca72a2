/*
 * Presents an article row of an issue descriptor as IArticle. IssueDataSource fills the row's
 * issue_id key with the issue id before wrapping, because the articles table has no such column.
 * Id values go through PageWrapper.id, which takes any Number and gives null when the value is
 * missing. Text columns are plain String casts, so a missing one gives null.
 */
package com.selsaria.viewerplus.core.data.sources.issue.wrapper;

import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * An article row of the issue descriptor, plus the issue id under CN_ISSUE_ID.
 */
public class ArticleWrapper implements IArticle {

    public static final String CN_ID = "id";
    /**
     * This key is not a column of the descriptor's articles table. IssueDataSource.withIssueId
     * writes it into each row.
     */
    public static final String CN_ISSUE_ID = "issue_id";
    public static final String CN_TITLE = "title";
    public static final String CN_AUTHOR = "author";
    public static final String CN_TEASER = "teaser";
    public static final String CN_POSITION = "position";

    private final Map<String, Object> map;

    /**
     * Keeps the order of the rows, which IssueDataSource sorts by position and then id.
     */
    public static List<IArticle> wrap(List<Map<String, Object>> rows) {
        List<IArticle> items = new ArrayList<IArticle>();
        for (Map<String, Object> row : rows) {
            items.add(new ArticleWrapper(row));
        }
        return items;
    }

    public ArticleWrapper(Map<String, Object> map) {
        this.map = map;
    }

    @Override
    public Long getId() {
        // PageWrapper.id keeps null as null instead of turning it into 0, so a missing id stays
        // distinct from id 0.
        return PageWrapper.id(map.get(CN_ID));
    }

    @Override
    public Long getIssueId() {
        return PageWrapper.id(map.get(CN_ISSUE_ID));
    }

    @Override
    public String getTitle() {
        return (String) map.get(CN_TITLE);
    }

    @Override
    public String getAuthor() {
        return (String) map.get(CN_AUTHOR);
    }

    @Override
    public String getTeaser() {
        return (String) map.get(CN_TEASER);
    }

    @Override
    public String toString() {
        return String.format("Article(%s,%s,%s)", getIssueId(), getId(), getTitle());
    }
}
