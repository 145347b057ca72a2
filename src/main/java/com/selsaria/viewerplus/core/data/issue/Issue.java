/*
 * Answers one issue's reading queries by delegating. Pages, articles and extras go to the
 * IssueDataSource instance taken when the object is created. Notes, bookmarks, bound pages and
 * highlights go to the ApplicationUtilsDataSource instance, fetched again on each call. Queries
 * take the issue id as an argument instead of reading it from the stored catalog item, which is
 * only set through the package-private setter and read back by getCatalogItem. Two methods add
 * logic of their own: getPunctualNotes filters page notes by display mode, and isPageBinded scans
 * the bound pages.
 */
package com.selsaria.viewerplus.core.data.issue;

import com.selsaria.viewerplus.core.data.issue.interfaces.IIssue;
import com.selsaria.viewerplus.core.data.sources.applicationutils.ApplicationUtilsDataSource;
import com.selsaria.viewerplus.core.data.sources.applicationutils.interfaces.IApplicationUtilsDataSource;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.BookmarkType;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteDisplayMode;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteType;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IBookmark;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IHighlight;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.INote;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.issue.IssueDataSource;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticle;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IExtra;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;

import java.util.ArrayList;
import java.util.List;

/**
 * The issue held by IssueManager. Contents come from the issue descriptors (IssueDataSource),
 * the user's items from ApplicationUtilsDataSource.
 */
public class Issue implements IIssue {

    /**
     * Null until setCatalogItem is called, and only code in this package can set it.
     */
    private ICatalogItem mCatalogItem;

    /**
     * Bound once per Issue, unlike userData(), which asks for the instance on every call.
     */
    private final IssueDataSource mIssueDataSource = IssueDataSource.getInstance();

    void setCatalogItem(ICatalogItem catalogItem) {
        mCatalogItem = catalogItem;
    }

    private IApplicationUtilsDataSource userData() {
        return ApplicationUtilsDataSource.getInstance();
    }

    @Override
    public ICatalogItem getCatalogItem() {
        return mCatalogItem;
    }

    @Override
    public List<IPage> getPages(Long issueId) {
        return mIssueDataSource.getPages(issueId);
    }

    @Override
    public IPage getPageForId(Long issueId, Long pageId) {
        return mIssueDataSource.getPageForId(issueId, pageId);
    }

    @Override
    public List<IPage> getPagesForArticleId(Long issueId, Long articleId) {
        return mIssueDataSource.getPagesForArticleId(issueId, articleId);
    }

    @Override
    public List<IArticle> getArticles(Long issueId) {
        return mIssueDataSource.getArticles(issueId);
    }

    @Override
    public List<IArticle> getArticlesForPagePosition(Long issueId, int position) {
        return mIssueDataSource.getArticlesForPagePosition(issueId, position);
    }

    @Override
    public List<IExtra> getAllExtras(Long issueId) {
        return mIssueDataSource.getExtras(issueId);
    }

    @Override
    public List<IExtra> getExtrasForPageId(Long issueId, Long pageId) {
        return mIssueDataSource.getExtrasForPageId(issueId, pageId);
    }

    @Override
    public INote getNoteForId(int noteId) {
        return userData().getNote(noteId);
    }

    @Override
    public List<INote> getNotesForPageId(Long issueId, Long pageId) {
        // Page and article notes share getNotes and are told apart by the NoteType argument.
        return userData().getNotes(issueId, pageId, NoteType.PAGE);
    }

    @Override
    public List<INote> getPunctualNotes(Long issueId, Long pageId) {
        // Keeps the page notes whose display mode is PUNCTUAL, in their original order. Three page
        // notes with one punctual give a one-element list; no notes give an empty list, not null.
        List<INote> punctualNotes = new ArrayList<INote>();
        for (INote note : getNotesForPageId(issueId, pageId)) {
            if (note.getDisplayMode() == NoteDisplayMode.PUNCTUAL) {
                punctualNotes.add(note);
            }
        }
        return punctualNotes;
    }

    @Override
    public List<INote> getNotesForArticleId(Long issueId, Long articleId) {
        return userData().getNotes(issueId, articleId, NoteType.ARTICLE);
    }

    @Override
    public int saveNote(INote note) {
        return userData().saveNote(note);
    }

    @Override
    public void deleteNote(INote note) {
        userData().deleteNote(note);
    }

    @Override
    public IBookmark getBookmarkForPageId(Long issueId, Long pageId) {
        // Bookmarks are fetched for the PAGE type, then looked up by page id;
        // getBookmarkForArticleId does the same with ARTICLE.
        return userData().getBookmarks(issueId, BookmarkType.PAGE.getValue()).get(pageId);
    }

    @Override
    public IBookmark getBookmarkForArticleId(Long issueId, Long articleId) {
        return userData().getBookmarks(issueId, BookmarkType.ARTICLE.getValue()).get(articleId);
    }

    @Override
    public void saveBookmark(IBookmark bookmark) {
        userData().saveBookmark(bookmark);
    }

    @Override
    public void deleteBookmark(IBookmark bookmark) {
        userData().deleteBookmark(bookmark);
    }

    @Override
    public boolean isPageBinded(Long issueId, Long pageId) {
        // A linear scan that compares ids with equals because they are boxed Longs. == would
        // compare references and miss equal ids outside the small cached range.
        for (IPage page : userData().getBindedPages(issueId)) {
            if (page.getId().equals(pageId)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void bindPage(Long issueId, IPage page) {
        userData().bindPage(issueId, page);
    }

    @Override
    public void removeBindedPage(Long issueId, IPage page) {
        userData().removeBindedPage(issueId, page);
    }

    @Override
    public List<IHighlight> getHighlightsForReferenceId(Long issueId, Long referenceId) {
        return userData().getHighlights(issueId, referenceId);
    }

    @Override
    public void saveHighlights(Long issueId, Long referenceId, List<IHighlight> highlights) {
        // Takes the whole list for one reference id in a single call rather than one highlight at
        // a time.
        userData().saveHighlights(issueId, referenceId, highlights);
    }
}
