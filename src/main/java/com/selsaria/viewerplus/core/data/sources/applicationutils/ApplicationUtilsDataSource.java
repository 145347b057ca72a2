/*
 * Keeps the user's binder entries, bookmarks, notes, highlights and purchase authorizations in the
 * SQLite database opened by ApplicationUtilsDBHelper, through one lazily created shared instance.
 * Reads turn cursors into row maps with readRows, then into wrapper objects. Issue, page and
 * article references are resolved through CatalogDataSource and IssueDataSource, and entries whose
 * object cannot be found are dropped. Saves stamp the current time and write the new row id back
 * into the object's map. Multi-row writes run inside a single transaction.
 */
package com.selsaria.viewerplus.core.data.sources.applicationutils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.applicationutils.helper.ApplicationUtilsDBHelper;
import com.selsaria.viewerplus.core.data.sources.applicationutils.helper.ApplicationUtilsDBHelper.TableBinder;
import com.selsaria.viewerplus.core.data.sources.applicationutils.helper.ApplicationUtilsDBHelper.TableBookmarks;
import com.selsaria.viewerplus.core.data.sources.applicationutils.helper.ApplicationUtilsDBHelper.TableHighlights;
import com.selsaria.viewerplus.core.data.sources.applicationutils.helper.ApplicationUtilsDBHelper.TableNotes;
import com.selsaria.viewerplus.core.data.sources.applicationutils.helper.ApplicationUtilsDBHelper.TablePurchaseAuthorizations;
import com.selsaria.viewerplus.core.data.sources.applicationutils.interfaces.IApplicationUtilsDataSource;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.BookmarkWrapper;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.HighLightWrapper;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.HighlightedItemWrapper;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.NoteWrapper;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.BookmarkType;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteType;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IBookmark;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IHighlight;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IHighlightedItem;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.INote;
import com.selsaria.viewerplus.core.data.sources.catalog.CatalogDataSource;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.issue.IssueDataSource;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticle;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;
import com.selsaria.viewerplus.core.purchase.receipts.pojo.ReceiptResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * SQLite store of the user's own data (see ApplicationUtilsDBHelper). All values go to SQL as
 * parameters.
 */
public class ApplicationUtilsDataSource implements IApplicationUtilsDataSource {

    private static final Logger log = LoggerFactory.getLogger(ApplicationUtilsDataSource.class);

    /**
     * Holds the shared instance. It is null until getInstance is first called.
     */
    private static ApplicationUtilsDataSource mInstance;

    private final ApplicationUtilsDBHelper mHelper;

    /**
     * The method is synchronized, so threads calling it at the same time end up with a single
     * instance and a single database helper.
     */
    public static synchronized ApplicationUtilsDataSource getInstance() {
        if (mInstance == null) {
            mInstance = new ApplicationUtilsDataSource();
        }
        return mInstance;
    }

    private ApplicationUtilsDataSource() {
        // The helper is built from VPApplication's static context, so callers never pass a
        // Context.
        mHelper = new ApplicationUtilsDBHelper(VPApplication.staticContext);
    }

    /**
     * SQLiteOpenHelper keeps the database it opened, so repeated calls reuse one connection
     * instead of opening a new one each time.
     */
    private SQLiteDatabase readable() {
        return mHelper.getReadableDatabase();
    }

    private SQLiteDatabase writable() {
        return mHelper.getWritableDatabase();
    }

    /**
     * Converts each value with String.valueOf to build selectionArgs, so args(42L, 1) gives {"42",
     * "1"}. A null becomes the text "null" and is compared as that text, not tested with IS NULL.
     */
    private static String[] args(Object... values) {
        String[] args = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            args[i] = String.valueOf(values[i]);
        }
        return args;
    }

    // ---------------------------------------------------------------- issues with user data

    @Override
    public List<ICatalogItem> getBindedIssues() {
        // Lists the issues that have binder rows. The three methods below do the same for
        // bookmarks, highlights and notes, all through getIssuesIn.
        return getIssuesIn(TableBinder.TABLE_NAME);
    }

    @Override
    public List<ICatalogItem> getBookmarkedIssues() {
        return getIssuesIn(TableBookmarks.TABLE_NAME);
    }

    @Override
    public List<ICatalogItem> getHighlightedIssues() {
        return getIssuesIn(TableHighlights.TABLE_NAME);
    }

    @Override
    public List<ICatalogItem> getIssuesWithNotes() {
        return getIssuesIn(TableNotes.TABLE_NAME);
    }

    /**
     * The catalog items of the issues named in the table, in first-use order.
     */
    private List<ICatalogItem> getIssuesIn(String table) {
        // GROUP BY collapses every (app, issue) pair to one row, and ORDER BY MIN(id) sorts the
        // pairs by their earliest row. For example, rows 1:(a,7), 2:(a,9), 3:(a,7) give issue 7,
        // then issue 9.
        Cursor c = readable().rawQuery("SELECT " + ApplicationUtilsDBHelper.CN_APP_ID + ", " + ApplicationUtilsDBHelper.CN_ISSUE_ID
                + " FROM " + table + " GROUP BY " + ApplicationUtilsDBHelper.CN_APP_ID + ", " + ApplicationUtilsDBHelper.CN_ISSUE_ID
                + " ORDER BY MIN(" + ApplicationUtilsDBHelper.CN_ID + ")", null);
        List<ICatalogItem> issues = new ArrayList<>();
        for (Map<String, Object> row : ApplicationUtilsDBHelper.readRows(c)) {
            String appId = (String) row.get(ApplicationUtilsDBHelper.CN_APP_ID);
            Long issueId = (Long) row.get(ApplicationUtilsDBHelper.CN_ISSUE_ID);
            // Each pair is looked up in the catalog one at a time. Pairs the catalog does not know
            // are logged and skipped, so the list can be shorter than the number of distinct
            // pairs.
            ICatalogItem item = CatalogDataSource.getInstance().getIssue(appId, issueId);
            if (item != null) {
                issues.add(item);
            } else {
                log.debug("issue %s/%s of %s is not in the catalog", appId, issueId, table);
            }
        }
        return issues;
    }

    // ---------------------------------------------------------------- binder

    private List<Long> getBindedIds(Long issueId, BookmarkType type) {
        // Returns the object ids of binder rows for one issue and one type, oldest row first. The
        // match uses the issue id and type only; the app id is not part of it.
        Cursor c = readable().query(TableBinder.TABLE_NAME, new String[]{TableBinder.CN_OBJECT_ID},
                ApplicationUtilsDBHelper.CN_ISSUE_ID + " = ? AND " + TableBinder.CN_TYPE + " = ?", args(issueId, type.getValue()),
                null, null, ApplicationUtilsDBHelper.CN_ID);
        List<Long> ids = new ArrayList<>();
        for (Map<String, Object> row : ApplicationUtilsDBHelper.readRows(c)) {
            ids.add((Long) row.get(TableBinder.CN_OBJECT_ID));
        }
        return ids;
    }

    @Override
    public List<IPage> getBindedPages(Long issueId) {
        List<IPage> pages = new ArrayList<>();
        for (Long pageId : getBindedIds(issueId, BookmarkType.PAGE)) {
            // Pages that IssueDataSource cannot find for the issue are left out.
            IPage page = IssueDataSource.getInstance().getPageForId(issueId, pageId);
            if (page != null) {
                pages.add(page);
            }
        }
        return pages;
    }

    @Override
    public List<IArticle> getBindedArticles(Long issueId) {
        List<IArticle> articles = new ArrayList<>();
        // The issue's articles are loaded once and then searched for each bound id. The result
        // follows binder order, not the issue's article order, and a bound id with no matching
        // article is skipped.
        List<IArticle> issueArticles = IssueDataSource.getInstance().getArticles(issueId);
        for (Long articleId : getBindedIds(issueId, BookmarkType.ARTICLE)) {
            for (IArticle article : issueArticles) {
                if (articleId.equals(article.getId())) {
                    articles.add(article);
                    break;
                }
            }
        }
        return articles;
    }

    @Override
    public void bindPage(Long issueId, IPage page) {
        ContentValues values = new ContentValues();
        // The row is tagged with the current catalog app id, which getIssuesIn later uses to look
        // the issue up.
        values.put(ApplicationUtilsDBHelper.CN_APP_ID, VPApplication.getInstance().getCatalogManager().getCurrentAppId());
        values.put(ApplicationUtilsDBHelper.CN_ISSUE_ID, issueId);
        values.put(TableBinder.CN_OBJECT_ID, page.getId());
        values.put(TableBinder.CN_TYPE, BookmarkType.PAGE.getValue());
        values.put(ApplicationUtilsDBHelper.CN_TIMESTAMP, System.currentTimeMillis());
        // With CONFLICT_IGNORE, an insert that violates a table constraint is skipped instead of
        // raising, and the existing row keeps its first timestamp.
        writable().insertWithOnConflict(TableBinder.TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    @Override
    public void removeBindedPage(Long issueId, IPage page) {
        // Deletes by issue, object and type, so every matching binder row goes, whatever its app
        // id.
        writable().delete(TableBinder.TABLE_NAME,
                ApplicationUtilsDBHelper.CN_ISSUE_ID + " = ? AND " + TableBinder.CN_OBJECT_ID + " = ? AND " + TableBinder.CN_TYPE + " = ?",
                args(issueId, page.getId(), BookmarkType.PAGE.getValue()));
    }

    // ---------------------------------------------------------------- bookmarks

    @Override
    public Map<Long, IBookmark> getBookmarks(Long issueId, int bookmarkType) {
        // Passing null as the column list selects every column, because BookmarkWrapper is built
        // from whole rows.
        Cursor c = readable().query(TableBookmarks.TABLE_NAME, null,
                ApplicationUtilsDBHelper.CN_ISSUE_ID + " = ? AND " + TableBookmarks.CN_TYPE + " = ?", args(issueId, bookmarkType),
                null, null, ApplicationUtilsDBHelper.CN_ID);
        // The map is keyed by object id and keeps row-id order. If two rows share an object id,
        // the later row's bookmark replaces the value but keeps the first row's position.
        Map<Long, IBookmark> bookmarks = new LinkedHashMap<>();
        for (IBookmark bookmark : BookmarkWrapper.wrap(ApplicationUtilsDBHelper.readRows(c))) {
            bookmarks.put(bookmark.getObjectId(), bookmark);
        }
        return bookmarks;
    }

    @Override
    public void saveBookmark(IBookmark bookmark) {
        // The timestamp is set before getContentValues, so the stored row carries it.
        bookmark.setTimestamp(System.currentTimeMillis());
        // With CONFLICT_REPLACE, a constraint clash deletes the old row and inserts this one under
        // a new id. The returned id, or -1 on failure, is then put into the bookmark's map.
        long id = writable().insertWithOnConflict(TableBookmarks.TABLE_NAME, null, ApplicationUtilsDBHelper.getContentValues(bookmark),
                SQLiteDatabase.CONFLICT_REPLACE);
        bookmark.unwrap().put(ApplicationUtilsDBHelper.CN_ID, id);
        log.debug("saved " + bookmark);
    }

    @Override
    public void deleteBookmark(IBookmark bookmark) {
        // Deletes by issue, object and type rather than by row id, so every duplicate of that
        // bookmark is removed.
        writable().delete(TableBookmarks.TABLE_NAME,
                ApplicationUtilsDBHelper.CN_ISSUE_ID + " = ? AND " + TableBookmarks.CN_OBJECT_ID + " = ? AND " + TableBookmarks.CN_TYPE + " = ?",
                args(bookmark.getIssueId(), bookmark.getObjectId(), bookmark.getType().getValue()));
        log.debug("deleted " + bookmark);
    }

    // ---------------------------------------------------------------- notes

    @Override
    public List<INote> getObjectsWithNotes(Long issueId) {
        // Sorts by note type, then object id, then row id, so notes of one kind on one object come
        // out together, oldest first.
        Cursor c = readable().query(TableNotes.TABLE_NAME, null, ApplicationUtilsDBHelper.CN_ISSUE_ID + " = ?", args(issueId),
                null, null, TableNotes.CN_NOTE_TYPE + ", " + TableNotes.CN_OBJECT_ID + ", " + ApplicationUtilsDBHelper.CN_ID);
        return NoteWrapper.wrap(ApplicationUtilsDBHelper.readRows(c));
    }

    @Override
    public INote getNote(int noteId) {
        // Looks the note up by primary key, so there is at most one row. An unknown id returns
        // null.
        Cursor c = readable().query(TableNotes.TABLE_NAME, null, ApplicationUtilsDBHelper.CN_ID + " = ?", args(noteId),
                null, null, null);
        List<INote> notes = NoteWrapper.wrap(ApplicationUtilsDBHelper.readRows(c));
        return notes.isEmpty() ? null : notes.get(0);
    }

    @Override
    public List<INote> getNotes(Long issueId, Long objectId, NoteType noteType) {
        // The note type is matched by its enum name(), so the column must hold constant names.
        // Renaming a NoteType constant would stop the old rows from matching.
        Cursor c = readable().query(TableNotes.TABLE_NAME, null,
                ApplicationUtilsDBHelper.CN_ISSUE_ID + " = ? AND " + TableNotes.CN_OBJECT_ID + " = ? AND " + TableNotes.CN_NOTE_TYPE + " = ?",
                args(issueId, objectId, noteType.name()), null, null, ApplicationUtilsDBHelper.CN_ID);
        return NoteWrapper.wrap(ApplicationUtilsDBHelper.readRows(c));
    }

    @Override
    public int saveNote(INote note) {
        note.setTimestamp(System.currentTimeMillis());
        ContentValues values = ApplicationUtilsDBHelper.getContentValues(note);
        // An id above 0 means the note is already stored, so it is updated in place. Otherwise it
        // is inserted and the new id is put into its map. For example, a fresh note with id 0
        // inserted as row 15 comes back with 15 from the getId call below.
        if (note.getId() > 0) {
            writable().update(TableNotes.TABLE_NAME, values, ApplicationUtilsDBHelper.CN_ID + " = ?", args(note.getId()));
        } else {
            long id = writable().insert(TableNotes.TABLE_NAME, null, values);
            note.unwrap().put(ApplicationUtilsDBHelper.CN_ID, id);
        }
        log.debug("saved " + note);
        // After an insert, getId is read after the new id was put into the note's map.
        return note.getId();
    }

    @Override
    public void deleteNote(INote note) {
        writable().delete(TableNotes.TABLE_NAME, ApplicationUtilsDBHelper.CN_ID + " = ?", args(note.getId()));
        log.debug("deleted " + note);
    }

    // ---------------------------------------------------------------- highlights

    @Override
    public List<IHighlight> getHighlights(Long issueId, Long referenceId) {
        Cursor c = readable().query(TableHighlights.TABLE_NAME, null,
                ApplicationUtilsDBHelper.CN_ISSUE_ID + " = ? AND " + TableHighlights.CN_REFERENCE_ID + " = ?", args(issueId, referenceId),
                null, null, ApplicationUtilsDBHelper.CN_ID);
        return HighLightWrapper.wrap(ApplicationUtilsDBHelper.readRows(c));
    }

    @Override
    public void saveHighlights(Long issueId, Long referenceId, List<IHighlight> highlights) {
        SQLiteDatabase db = writable();
        db.beginTransaction();
        try {
            // Deletes every old highlight of this issue and reference first, so passing an empty
            // list just clears them. Because of the transaction, the delete only takes effect
            // together with the inserts.
            db.delete(TableHighlights.TABLE_NAME, ApplicationUtilsDBHelper.CN_ISSUE_ID + " = ? AND " + TableHighlights.CN_REFERENCE_ID + " = ?",
                    args(issueId, referenceId));
            // One timestamp is used for the whole batch, so all of these highlights show the same
            // save time.
            long now = System.currentTimeMillis();
            for (IHighlight highlight : highlights) {
                highlight.setTimestamp(now);
                // a fresh row each time: the old rows are gone
                ContentValues values = ApplicationUtilsDBHelper.getContentValues(highlight);
                values.remove(ApplicationUtilsDBHelper.CN_ID);
                long id = db.insert(TableHighlights.TABLE_NAME, null, values);
                // The wrapper now carries its new row id. insert returns -1 on failure rather than
                // throwing, and then -1 is stored.
                highlight.unwrap().put(ApplicationUtilsDBHelper.CN_ID, id);
            }
            db.setTransactionSuccessful();
        } finally {
            // If anything threw before setTransactionSuccessful, endTransaction rolls back both
            // the delete and the inserts, and the previous highlights remain.
            db.endTransaction();
        }
        log.debug("saved %d highlights of %s/%s", highlights.size(), issueId, referenceId);
    }

    @Override
    public List<IHighlightedItem> getHighlightedItems(Long issueId) {
        // Returns one row per distinct (issue, reference, type) for the issue, ordered by the
        // earliest row id of each group.
        Cursor c = readable().rawQuery("SELECT " + ApplicationUtilsDBHelper.CN_ISSUE_ID + ", " + TableHighlights.CN_REFERENCE_ID + ", "
                + TableHighlights.CN_TYPE + " FROM " + TableHighlights.TABLE_NAME + " WHERE " + ApplicationUtilsDBHelper.CN_ISSUE_ID + " = ?"
                + " GROUP BY " + ApplicationUtilsDBHelper.CN_ISSUE_ID + ", " + TableHighlights.CN_REFERENCE_ID + ", " + TableHighlights.CN_TYPE
                + " ORDER BY MIN(" + ApplicationUtilsDBHelper.CN_ID + ")", args(issueId));
        return HighlightedItemWrapper.wrap(ApplicationUtilsDBHelper.readRows(c));
    }

    // ---------------------------------------------------------------- purchase authorizations

    @Override
    public Map<String, String> getAllAuthorizations() {
        // Reads every row into a SKU-to-authorization map. If a SKU appears more than once, the
        // row read last wins.
        Cursor c = readable().query(TablePurchaseAuthorizations.TABLE_NAME, null, null, null, null, null, null);
        Map<String, String> authorizations = new HashMap<>();
        for (Map<String, Object> row : ApplicationUtilsDBHelper.readRows(c)) {
            authorizations.put((String) row.get(TablePurchaseAuthorizations.CN_SKU), (String) row.get(TablePurchaseAuthorizations.CN_AUTH_ID));
        }
        return authorizations;
    }

    @Override
    public List<String> getAllAuthorizationsIds() {
        // The query is DISTINCT, so an authorization that covers several SKUs is listed once.
        Cursor c = readable().query(true, TablePurchaseAuthorizations.TABLE_NAME, new String[]{TablePurchaseAuthorizations.CN_AUTH_ID},
                null, null, null, null, null, null);
        List<String> ids = new ArrayList<>();
        for (Map<String, Object> row : ApplicationUtilsDBHelper.readRows(c)) {
            ids.add((String) row.get(TablePurchaseAuthorizations.CN_AUTH_ID));
        }
        return ids;
    }

    @Override
    public void savePurchaseAuthorizations(Map<String, ReceiptResponse> authorizations) {
        SQLiteDatabase db = writable();
        db.beginTransaction();
        try {
            for (Map.Entry<String, ReceiptResponse> entry : authorizations.entrySet()) {
                // Entries with a null authorization id or a null receipt are skipped rather than
                // stored.
                if (entry.getKey() == null || entry.getValue() == null) {
                    continue;
                }
                // Writes one row per SKU in the receipt, each pointing at this authorization id.
                // With CONFLICT_REPLACE, a constraint clash replaces the older row with this one.
                for (String sku : entry.getValue().getSkus()) {
                    ContentValues values = new ContentValues();
                    values.put(TablePurchaseAuthorizations.CN_SKU, sku);
                    values.put(TablePurchaseAuthorizations.CN_AUTH_ID, entry.getKey());
                    db.insertWithOnConflict(TablePurchaseAuthorizations.TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
            // Marking the transaction successful commits all SKUs of all receipts together. An
            // exception before this line leaves none of them stored.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        log.debug("saved authorizations " + authorizations);
    }

    @Override
    public int deletePurchaseAuthorizations(String authId) {
        // Removes every SKU row of the authorization and returns how many were deleted, which is 0
        // when none matched.
        int deleted = writable().delete(TablePurchaseAuthorizations.TABLE_NAME, TablePurchaseAuthorizations.CN_AUTH_ID + " = ?",
                new String[]{authId});
        log.debug("deleted %d authorizations of %s", deleted, authId);
        return deleted;
    }
}
