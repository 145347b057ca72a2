package com.selsaria.viewerplus.core.data.issue.interfaces;

import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IBookmark;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IHighlight;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.INote;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticle;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IExtra;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;

import java.util.List;

/**
 * The issue being read: its catalog item, the contents of an issue descriptor (pages, articles,
 * extras; empty lists when the issue has no descriptor yet) and the user's notes, bookmarks,
 * binder pages and highlights. Contents getters take the issue id and work for any issue.
 */
public interface IIssue {

    /**
     * @return the issue last fetched, null after clear()
     */
    ICatalogItem getCatalogItem();

    // ---- contents

    /**
     * @return the pages in page order
     */
    List<IPage> getPages(Long issueId);

    IPage getPageForId(Long issueId, Long pageId);

    List<IPage> getPagesForArticleId(Long issueId, Long articleId);

    List<IArticle> getArticles(Long issueId);

    /**
     * @param position 1-based page number
     */
    List<IArticle> getArticlesForPagePosition(Long issueId, int position);

    List<IExtra> getAllExtras(Long issueId);

    List<IExtra> getExtrasForPageId(Long issueId, Long pageId);

    // ---- notes

    INote getNoteForId(int noteId);

    List<INote> getNotesForPageId(Long issueId, Long pageId);

    /**
     * @return the notes pinned on the page (display mode PUNCTUAL)
     */
    List<INote> getPunctualNotes(Long issueId, Long pageId);

    List<INote> getNotesForArticleId(Long issueId, Long articleId);

    /**
     * @return the id of the saved note
     */
    int saveNote(INote note);

    void deleteNote(INote note);

    // ---- bookmarks

    /**
     * @return the bookmark of the page, null when the page is not bookmarked
     */
    IBookmark getBookmarkForPageId(Long issueId, Long pageId);

    IBookmark getBookmarkForArticleId(Long issueId, Long articleId);

    void saveBookmark(IBookmark bookmark);

    void deleteBookmark(IBookmark bookmark);

    // ---- binder

    boolean isPageBinded(Long issueId, Long pageId);

    void bindPage(Long issueId, IPage page);

    void removeBindedPage(Long issueId, IPage page);

    // ---- highlights

    List<IHighlight> getHighlightsForReferenceId(Long issueId, Long referenceId);

    /**
     * Replaces the highlights of the reference (article or page) with the given ones.
     */
    void saveHighlights(Long issueId, Long referenceId, List<IHighlight> highlights);
}
