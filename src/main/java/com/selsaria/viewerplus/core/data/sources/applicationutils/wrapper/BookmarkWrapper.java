/*
 * Wraps one bookmarks row map, either built for a new bookmark or read back by readRows, and
 * resolves it to the page or article it points to. The type is stored as its integer BookmarkType
 * value and converted back on read; getObject asks IssueDataSource for the issue's page or
 * articles.
 */
package com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper;

import android.content.Context;

import com.selsaria.viewerplus.core.data.sources.applicationutils.helper.ApplicationUtilsDBHelper.TableBookmarks;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.BookmarkType;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IBookmark;
import com.selsaria.viewerplus.core.data.sources.issue.IssueDataSource;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A bookmark row.
 */
public class BookmarkWrapper extends RowWrapper implements IBookmark {

    /**
     * One wrapper per row, in row order.
     */
    public static List<IBookmark> wrap(List<Map<String, Object>> rows) {
        List<IBookmark> items = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            items.add(new BookmarkWrapper(row));
        }
        return items;
    }

    /**
     * A new bookmark, with a fresh synchronization id.
     *
     * @param objectId the page id or article id, by type
     * @param data free text kept with the bookmark; may be null
     */
    public BookmarkWrapper(String appId, Long issueId, Long objectId, BookmarkType type, String data) {
        super(appId, issueId);
        map.put(TableBookmarks.CN_OBJECT_ID, objectId);
        // Stored as the integer value, not the name, to match the INTEGER type column and its
        // UNIQUE key.
        map.put(TableBookmarks.CN_TYPE, type.getValue());
        map.put(TableBookmarks.CN_DATA, data);
    }

    /**
     * The given row is used as is.
     */
    public BookmarkWrapper(Map<String, Object> map) {
        super(map);
    }

    @Override
    public BookmarkType getType() {
        // Read through Number because a new wrapper holds an Integer while a row from readRows
        // holds a Long.
        return BookmarkType.fromValue(((Number) map.get(TableBookmarks.CN_TYPE)).intValue());
    }

    @Override
    public Long getObjectId() {
        return getLong(TableBookmarks.CN_OBJECT_ID);
    }

    @Override
    public String getData() {
        return (String) map.get(TableBookmarks.CN_DATA);
    }

    @Override
    public Object getObject(Context context) {
        IssueDataSource issueDataSource = IssueDataSource.getInstance();
        switch (getType()) {
            case PAGE:
                // A page is fetched directly by issue id and page id in one call.
                return issueDataSource.getPageForId(getIssueId(), getObjectId());
            case ARTICLE:
                // Articles are found by a linear scan of the issue's articles; a null list, no
                // matching id, or any type other than PAGE and ARTICLE gives null.
                List<IArticle> articles = issueDataSource.getArticles(getIssueId());
                if (articles != null) {
                    for (IArticle article : articles) {
                        if (getObjectId().equals(article.getId())) {
                            return article;
                        }
                    }
                }
                return null;
            default:
                return null;
        }
    }

    @Override
    public String toString() {
        return String.format("Bookmark(%s,%s,%s)", getIssueId(), getObjectId(), getType());
    }
}
