package com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces;

import android.content.Context;

import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.BookmarkType;
import com.selsaria.viewerplus.core.data.wrapper.Wrapper;

/**
 * A bookmark of a page or an article of an issue.
 */
public interface IBookmark extends Wrapper, Synchronizable {

    BookmarkType getType();

    Long getIssueId();

    /**
     * The page id for PAGE bookmarks, the article id for ARTICLE bookmarks.
     */
    Long getObjectId();

    /**
     * The text kept with the bookmark (shown as its title); may be null.
     */
    String getData();

    /**
     * The bookmarked IPage or IArticle, looked up in the issue's descriptor; null when the
     * descriptor does not hold it.
     */
    Object getObject(Context context);
}
