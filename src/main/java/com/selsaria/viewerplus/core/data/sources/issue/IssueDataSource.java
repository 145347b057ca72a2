package com.selsaria.viewerplus.core.data.sources.issue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.catalog.CatalogDataSource;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.ArticleWrapper;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.ExtraWrapper;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.PageWrapper;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticle;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IExtra;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads issue descriptors: the SQLite file "issue.db" of the descriptor zip ({server}/issue/{code}/),
 * unzipped into FileManager.getIssueDatabasesDir(issueId) and found at
 * FileManager.getIssueDescriptorDatabase(issueId); the same zip carries index.json, the issue index
 * read by the index screens, and article texts come apart (FileManager.getIssueArticleFile). The
 * file (plain SQLite 3, not WAL) is opened read-only and read whole into memory; it is read again
 * when its modification time or size changes (descriptor update). Booleans are INTEGER 0/1.
 *
 * <pre>
 * pages(id INTEGER PRIMARY KEY, position INTEGER,   -- 1-based page number
 *       label TEXT, preview INTEGER,                -- preview 1: part of the free preview
 *       width INTEGER, height INTEGER)              -- page size in PDF points
 * articles(id INTEGER PRIMARY KEY, title TEXT, author TEXT, teaser TEXT, position INTEGER)
 * article_pages(article_id INTEGER, page_id INTEGER)   -- the pages an article is on
 * extras(id INTEGER PRIMARY KEY, page_id INTEGER, type TEXT, title TEXT,
 *        url TEXT,                                  -- web URL, or path in the extras dir if embedded
 *        embedded INTEGER, restricted INTEGER,
 *        x REAL, y REAL, width REAL, height REAL)   -- tap area, fractions of the page size
 * </pre>
 */
public class IssueDataSource {

    private static final Logger log = LoggerFactory.getLogger(IssueDataSource.class);

    private static final String SELECT_PAGES = "SELECT * FROM pages ORDER BY position";
    private static final String SELECT_ARTICLES = "SELECT * FROM articles ORDER BY position, id";
    private static final String SELECT_ARTICLE_PAGES = "SELECT article_id, page_id FROM article_pages";
    private static final String SELECT_EXTRAS = "SELECT * FROM extras ORDER BY page_id, id";

    /**
     * Everything read from one descriptor file.
     */
    private static class Descriptor {
        long lastModified;
        long length;
        List<IPage> pages = new ArrayList<IPage>();
        List<IArticle> articles = new ArrayList<IArticle>();
        List<IExtra> extras = new ArrayList<IExtra>();
        /** page id to the ids of the articles on it */
        Map<Long, List<Long>> pageArticles = new HashMap<Long, List<Long>>();
        /** article id to the ids of its pages */
        Map<Long, List<Long>> articlePages = new HashMap<Long, List<Long>>();
    }

    private static IssueDataSource mInstance;

    private final Map<Long, Descriptor> descriptors = new HashMap<Long, Descriptor>();

    public static synchronized IssueDataSource getInstance() {
        if (mInstance == null) {
            mInstance = new IssueDataSource();
        }
        return mInstance;
    }

    private IssueDataSource() {
    }

    /**
     * @return the descriptor of the issue, read again if its file changed; empty when the
     *         issue has no descriptor file (not downloaded yet)
     */
    private synchronized Descriptor getDescriptor(Long issueId) {
        File file = VPApplication.getInstance().getFileManager().getIssueDescriptorDatabase(issueId);
        long lastModified = file.lastModified();
        long length = file.length();
        Descriptor descriptor = descriptors.get(issueId);
        if (descriptor == null || descriptor.lastModified != lastModified || descriptor.length != length) {
            descriptor = read(issueId, file);
            descriptor.lastModified = lastModified;
            descriptor.length = length;
            descriptors.put(issueId, descriptor);
        }
        return descriptor;
    }

    private Descriptor read(Long issueId, File file) {
        Descriptor descriptor = new Descriptor();
        if (!file.exists()) {
            log.warn("read - no descriptor for issue %s: %s", issueId, file);
            return descriptor;
        }
        log.debug("read - issue %s: %s", issueId, file);
        SQLiteDatabase db = null;
        try {
            db = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            descriptor.pages = PageWrapper.wrap(withIssueId(query(db, SELECT_PAGES), PageWrapper.CN_ISSUE_ID, issueId));
            descriptor.articles = ArticleWrapper.wrap(withIssueId(query(db, SELECT_ARTICLES), ArticleWrapper.CN_ISSUE_ID, issueId));
            descriptor.extras = ExtraWrapper.wrap(query(db, SELECT_EXTRAS));
            for (Map<String, Object> row : query(db, SELECT_ARTICLE_PAGES)) {
                Long articleId = (Long) row.get("article_id");
                Long pageId = (Long) row.get("page_id");
                add(descriptor.pageArticles, pageId, articleId);
                add(descriptor.articlePages, articleId, pageId);
            }
        } catch (SQLiteException e) {
            log.error("read - descriptor %s: %s", file, e.getMessage());
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return descriptor;
    }

    private static List<Map<String, Object>> query(SQLiteDatabase db, String sql) {
        Cursor cursor = db.rawQuery(sql, null);
        try {
            return CatalogDataSource.readRows(cursor);
        } finally {
            cursor.close();
        }
    }

    private static List<Map<String, Object>> withIssueId(List<Map<String, Object>> rows, String key, Long issueId) {
        for (Map<String, Object> row : rows) {
            row.put(key, issueId);
        }
        return rows;
    }

    private static void add(Map<Long, List<Long>> map, Long key, Long value) {
        List<Long> values = map.get(key);
        if (values == null) {
            values = new ArrayList<Long>();
            map.put(key, values);
        }
        values.add(value);
    }

    /**
     * Forgets every descriptor read so far.
     */
    public synchronized void clear() {
        descriptors.clear();
    }

    /**
     * @return the pages in page order (a new list)
     */
    public List<IPage> getPages(Long issueId) {
        return new ArrayList<IPage>(getDescriptor(issueId).pages);
    }

    public IPage getPageForId(Long issueId, Long pageId) {
        for (IPage page : getDescriptor(issueId).pages) {
            if (page.getId().equals(pageId)) {
                return page;
            }
        }
        return null;
    }

    /**
     * @return the pages of the article, in page order
     */
    public List<IPage> getPagesForArticleId(Long issueId, Long articleId) {
        Descriptor descriptor = getDescriptor(issueId);
        List<Long> pageIds = descriptor.articlePages.get(articleId);
        List<IPage> pages = new ArrayList<IPage>();
        if (pageIds != null) {
            for (IPage page : descriptor.pages) {
                if (pageIds.contains(page.getId())) {
                    pages.add(page);
                }
            }
        }
        return pages;
    }

    /**
     * @return the articles in article order
     */
    public List<IArticle> getArticles(Long issueId) {
        return new ArrayList<IArticle>(getDescriptor(issueId).articles);
    }

    /**
     * @param position 1-based page number
     * @return the articles on that page, in article order
     */
    public List<IArticle> getArticlesForPagePosition(Long issueId, int position) {
        Descriptor descriptor = getDescriptor(issueId);
        List<IArticle> articles = new ArrayList<IArticle>();
        for (IPage page : descriptor.pages) {
            if (page.getPosition() == position) {
                List<Long> articleIds = descriptor.pageArticles.get(page.getId());
                if (articleIds != null) {
                    for (IArticle article : descriptor.articles) {
                        if (articleIds.contains(article.getId())) {
                            articles.add(article);
                        }
                    }
                }
            }
        }
        return articles;
    }

    public List<IExtra> getExtras(Long issueId) {
        return new ArrayList<IExtra>(getDescriptor(issueId).extras);
    }

    public List<IExtra> getExtrasForPageId(Long issueId, Long pageId) {
        List<IExtra> extras = new ArrayList<IExtra>();
        for (IExtra extra : getDescriptor(issueId).extras) {
            if (pageId.equals(extra.getPageId())) {
                extras.add(extra);
            }
        }
        return extras;
    }
}
