package com.selsaria.viewerplus.core.data.sources.applicationutils.interfaces;

import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteType;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IBookmark;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IHighlight;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IHighlightedItem;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.INote;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticle;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;
import com.selsaria.viewerplus.core.purchase.receipts.pojo.ReceiptResponse;

import java.util.List;
import java.util.Map;

/**
 * The user's own data: binder, bookmarks, notes (text, link, vocal, text overlay), highlights
 * and purchase authorizations.
 */
public interface IApplicationUtilsDataSource {

    /**
     * Catalog issues with at least one binder entry; issues no longer in the catalog are left out.
     */
    List<ICatalogItem> getBindedIssues();

    List<ICatalogItem> getBookmarkedIssues();

    List<ICatalogItem> getHighlightedIssues();

    List<ICatalogItem> getIssuesWithNotes();

    /**
     * The binder pages of the issue, as found in its descriptor.
     */
    List<IPage> getBindedPages(Long issueId);

    /**
     * The binder articles of the issue, as found in its descriptor.
     */
    List<IArticle> getBindedArticles(Long issueId);

    /**
     * Puts the page in the binder, under the current catalog application; a second call keeps one
     * entry.
     */
    void bindPage(Long issueId, IPage page);

    void removeBindedPage(Long issueId, IPage page);

    /**
     * The bookmarks of one BookmarkType value, keyed by object id, in the order they were made.
     */
    Map<Long, IBookmark> getBookmarks(Long issueId, int bookmarkType);

    /**
     * Inserts the bookmark, or replaces the one of the same page or article.
     */
    void saveBookmark(IBookmark bookmark);

    void deleteBookmark(IBookmark bookmark);

    /**
     * Every note of the issue, ordered by object and then by id.
     */
    List<INote> getObjectsWithNotes(Long issueId);

    /**
     * The note with the id, or null.
     */
    INote getNote(int noteId);

    /**
     * The notes of one page or article, in id order.
     */
    List<INote> getNotes(Long issueId, Long objectId, NoteType noteType);

    /**
     * Inserts a new note (id 0) or updates the note with its id. A new note gets its id.
     *
     * @return the note id
     */
    int saveNote(INote note);

    void deleteNote(INote note);

    /**
     * The highlights of one article or page, of any type, in the order they were saved.
     */
    List<IHighlight> getHighlights(Long issueId, Long referenceId);

    /**
     * Replaces all highlights of the article or page with the given ones.
     */
    void saveHighlights(Long issueId, Long referenceId, List<IHighlight> highlights);

    /**
     * The articles and pages of the issue that hold highlights.
     */
    List<IHighlightedItem> getHighlightedItems(Long issueId);

    /**
     * Authorization id by sku.
     */
    Map<String, String> getAllAuthorizations();

    /**
     * The distinct authorization ids.
     */
    List<String> getAllAuthorizationsIds();

    /**
     * Stores, for each authorization id, the skus it unlocks; a sku moves to the latest
     * authorization that lists it.
     */
    void savePurchaseAuthorizations(Map<String, ReceiptResponse> authorizations);

    /**
     * @return the number of skus that lost their authorization
     */
    int deletePurchaseAuthorizations(String authId);
}
