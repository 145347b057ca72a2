/*
 * Answers the ICatalogDataSource queries from a per-app SQLite file. Each public query builds SQL
 * from the table and column constants below and passes it to query(). query() opens the file, runs
 * the SQL with string arguments, turns the rows into maps from column name to value via readRows,
 * and closes the file again. The rows then go to wrappers such as CatalogItemWrapper, which read
 * them by the same constants. The issue queries share one SELECT that joins each issue to its
 * magazine's name and publisher, plus a shared listed filter and a newest-first order. The only
 * state held is the singleton and the logger.
 */
package com.selsaria.viewerplus.core.data.sources.catalog;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.catalog.interfaces.ICatalogDataSource;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.CatalogItemWrapper;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.CategoryWrapper;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.IssuePropertiesWrapper;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.IssueReaderPropertiesWrapper;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.MagazineWrapper;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.PurchaseableProductWrapper;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.SubscriptionWrapper;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICategoryItem;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.IIssueReaderProperties;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.IMagazine;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.IPurchaseableProduct;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ISubscription;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the catalog descriptor: one SQLite file per app at
 * FileManager.getCatalogDescriptorDatabase(appId), downloaded as is from {contents.url}/catalog/{appId}.
 * The file (plain SQLite 3, not WAL) is opened read-only for each query, so a newly downloaded file
 * is seen at once.
 * Booleans are INTEGER 0/1, dates INTEGER epoch milliseconds, URLs absolute.
 *
 * <pre>
 * magazines(id TEXT PRIMARY KEY, name TEXT, publisher TEXT, position INTEGER)
 * issues(id INTEGER PRIMARY KEY,          -- below 10^16; id / 10^16 picks the download server
 *        magazine_id TEXT, sku TEXT, issue_code TEXT, label TEXT, language TEXT,
 *        free INTEGER, listed INTEGER,    -- listed 0: only in the archive, not in the newsstand
 *        release_id INTEGER, release_rank INTEGER,   -- rank 1 is the main issue of a release
 *        release_date INTEGER, latest_export INTEGER,
 *        cover_url TEXT, cover_small_url TEXT, has_preview INTEGER, has_summary INTEGER,
 *        num_pages_portrait INTEGER, num_pages_landscape INTEGER)   -- NULL: reader defaults
 * issue_properties(issue_id INTEGER, name TEXT, value TEXT)
 * categories(id INTEGER, parent_id INTEGER,  -- NULL for a root category
 *            type TEXT,                      -- 'category' (root) or 'magazine' (child)
 *            name TEXT, language TEXT,       -- NULL language: every language
 *            position INTEGER, magazine_id TEXT)
 * subscriptions(sku TEXT, name TEXT, store TEXT,  -- 'play', 'amazon', 'samsung', 'kobo' or 'all'
 *               magazine_id TEXT, duration INTEGER, duration_unit TEXT, active INTEGER)
 * sku_aliases(content_sku TEXT, product_sku TEXT, store TEXT, type TEXT)  -- type 'issue' or 'subscription'
 * </pre>
 */
public class CatalogDataSource implements ICatalogDataSource {

    private static final Logger log = LoggerFactory.getLogger(CatalogDataSource.class);

    /**
     * Column names of the magazines table, used both to build SQL here and as keys of the returned
     * row maps.
     */
    public static final class TableMagazines {
        public static final String TABLE_NAME = "magazines";
        public static final String CN_ID = "id";
        public static final String CN_NAME = "name";
        public static final String CN_PUBLISHER = "publisher";
        public static final String CN_POSITION = "position";
    }

    /**
     * Issue columns; results of SELECT_ISSUES carry them under these very names because it selects
     * i.* without aliases.
     */
    public static final class TableIssues {
        public static final String TABLE_NAME = "issues";
        public static final String CN_ID = "id";
        public static final String CN_MAGAZINE_ID = "magazine_id";
        public static final String CN_SKU = "sku";
        public static final String CN_ISSUE_CODE = "issue_code";
        public static final String CN_LABEL = "label";
        public static final String CN_LANGUAGE = "language";
        public static final String CN_FREE = "free";
        public static final String CN_LISTED = "listed";
        public static final String CN_RELEASE_ID = "release_id";
        public static final String CN_RELEASE_RANK = "release_rank";
        public static final String CN_RELEASE_DATE = "release_date";
        public static final String CN_LATEST_EXPORT = "latest_export";
        public static final String CN_COVER_URL = "cover_url";
        public static final String CN_COVER_SMALL_URL = "cover_small_url";
        public static final String CN_HAS_PREVIEW = "has_preview";
        public static final String CN_HAS_SUMMARY = "has_summary";
        public static final String CN_NUM_PAGES_PORTRAIT = "num_pages_portrait";
        public static final String CN_NUM_PAGES_LANDSCAPE = "num_pages_landscape";
        /** not columns: the magazine name and publisher joined in by the issue queries */
        public static final String CN_MAGAZINE_NAME = "magazine_name";
        public static final String CN_PUBLISHER_NAME = "publisher_name";
    }

    /**
     * Name/value pairs attached to issues by issue id; getAllIssuesProperties folds them into one
     * map per issue.
     */
    public static final class TableIssueProperties {
        public static final String TABLE_NAME = "issue_properties";
        public static final String CN_ISSUE_ID = "issue_id";
        public static final String CN_NAME = "name";
        public static final String CN_VALUE = "value";
    }

    /**
     * Category columns; getCategoryTree links rows by matching parent_id to id.
     */
    public static final class TableCategories {
        public static final String TABLE_NAME = "categories";
        public static final String CN_ID = "id";
        public static final String CN_PARENT_ID = "parent_id";
        public static final String CN_TYPE = "type";
        public static final String CN_NAME = "name";
        public static final String CN_LANGUAGE = "language";
        public static final String CN_POSITION = "position";
        public static final String CN_MAGAZINE_ID = "magazine_id";
        /**
         * Marks a root node: a row without a parent but of any other type is left out of the tree.
         */
        public static final String TYPE_CATEGORY = "category";
    }

    /**
     * Subscription columns; the store column holds one store name or STORE_ALL.
     */
    public static final class TableSubscriptions {
        public static final String TABLE_NAME = "subscriptions";
        public static final String CN_SKU = "sku";
        public static final String CN_NAME = "name";
        public static final String CN_STORE = "store";
        public static final String CN_MAGAZINE_ID = "magazine_id";
        public static final String CN_DURATION = "duration";
        public static final String CN_DURATION_UNIT = "duration_unit";
        public static final String CN_ACTIVE = "active";
        /** not a column: the magazine name joined in */
        public static final String CN_MAGAZINE_NAME = "magazine_name";
        /**
         * Serves both as the argument that asks for every store and as the stored store value of
         * subscriptions sold in every store.
         */
        public static final String STORE_ALL = "all";
    }

    /**
     * Links a content sku to a store product sku; getSkuAliases groups these rows by content sku.
     */
    public static final class TableSkuAliases {
        public static final String TABLE_NAME = "sku_aliases";
        public static final String CN_CONTENT_SKU = "content_sku";
        public static final String CN_PRODUCT_SKU = "product_sku";
        public static final String CN_STORE = "store";
        public static final String CN_TYPE = "type";
    }

    /** issues with the name and publisher of their magazine */
    private static final String SELECT_ISSUES = "SELECT i.*, m." + TableMagazines.CN_NAME + " AS " + TableIssues.CN_MAGAZINE_NAME
            + ", m." + TableMagazines.CN_PUBLISHER + " AS " + TableIssues.CN_PUBLISHER_NAME
            + " FROM " + TableIssues.TABLE_NAME + " i LEFT JOIN " + TableMagazines.TABLE_NAME
            + " m ON m." + TableMagazines.CN_ID + " = i." + TableIssues.CN_MAGAZINE_ID;

    /**
     * Newest release first, with the higher id first on equal dates. SQLite sorts NULL below every
     * value, so issues without a release date come last. It is appended last because ORDER BY must
     * end the statement.
     */
    private static final String ORDER_ISSUES = " ORDER BY i." + TableIssues.CN_RELEASE_DATE + " DESC, i." + TableIssues.CN_ID + " DESC";

    /**
     * Opens the WHERE clause, so any further condition must be appended with AND after it, as
     * getIssues(appId, magazineIds) does.
     */
    private static final String WHERE_LISTED = " WHERE i." + TableIssues.CN_LISTED + " = 1";

    /**
     * Created on the first getInstance call and then reused by every caller.
     */
    private static CatalogDataSource mInstance;

    /**
     * Synchronized so that two threads calling at once cannot each create an instance.
     */
    public static synchronized CatalogDataSource getInstance() {
        if (mInstance == null) {
            mInstance = new CatalogDataSource();
        }
        return mInstance;
    }

    private CatalogDataSource() {
    }

    /**
     * Runs a query on the catalog file of the app; each row is a map from column name to Long,
     * Double, String, byte[] or null. No file (or not a database): no rows.
     */
    protected List<Map<String, Object>> query(String appId, String sql, String... args) {
        // Returned unchanged when the file is missing or the query fails, so callers get an empty
        // list, never null.
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        // The path is resolved on every call, so a catalog downloaded since the last query is
        // read.
        File file = VPApplication.getInstance().getFileManager().getCatalogDescriptorDatabase(appId);
        if (!file.exists()) {
            log.warn("query - no catalog for appId %s: %s", appId, file);
            return rows;
        }
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            // Opened read-only and without the localized collator, so no locale setup is attempted
            // on the downloaded file. A file that is not a database throws SQLiteException here
            // and yields no rows.
            db = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            // Arguments are bound as strings; compared with an INTEGER column, SQLite converts a
            // numeric string, so "42" matches id 42.
            cursor = db.rawQuery(sql, args);
            // rows is replaced only once every row has been read, so a failure partway through
            // leaves the empty list.
            rows = readRows(cursor);
        } catch (SQLiteException e) {
            // Errors are logged, not thrown, so the public queries degrade to empty lists or null.
            log.error("query - catalog %s: %s", file, e.getMessage());
        } finally {
            // The cursor is closed before the database, each only if it was opened, and on every
            // path, so no handle on the file stays open.
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return rows;
    }

    /**
     * Reads every row of the cursor into a map from column name to value.
     */
    public static List<Map<String, Object>> readRows(Cursor cursor) {
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        // Names are fetched once, and values are read by the same index, so each map key matches
        // its cursor column.
        String[] columns = cursor.getColumnNames();
        // Reads from the cursor's current position to its end; a fresh cursor starts before the
        // first row, so all rows are read. The cursor is left open for the caller to close.
        while (cursor.moveToNext()) {
            Map<String, Object> row = new HashMap<String, Object>();
            for (int i = 0; i < columns.length; i++) {
                Object value;
                // The Java type follows each cell's stored type, not the declared column type:
                // INTEGER 1 becomes Long 1 and REAL becomes Double. The wrappers cast on that
                // basis.
                switch (cursor.getType(i)) {
                    case Cursor.FIELD_TYPE_INTEGER:
                        value = cursor.getLong(i);
                        break;
                    case Cursor.FIELD_TYPE_FLOAT:
                        value = cursor.getDouble(i);
                        break;
                    case Cursor.FIELD_TYPE_STRING:
                        value = cursor.getString(i);
                        break;
                    case Cursor.FIELD_TYPE_BLOB:
                        value = cursor.getBlob(i);
                        break;
                    // FIELD_TYPE_NULL lands here, so a NULL column is present in the map with a
                    // null value.
                    default:
                        value = null;
                        break;
                }
                row.put(columns[i], value);
            }
            rows.add(row);
        }
        return rows;
    }

    /**
     * The sku and issue-code lookups have no ORDER BY, so when several rows match, SQLite decides
     * which row comes first.
     */
    private ICatalogItem firstIssue(List<Map<String, Object>> rows) {
        return rows.isEmpty() ? null : new CatalogItemWrapper(rows.get(0));
    }

    @Override
    public List<ICatalogItem> getIssues(String appId) {
        // Newsstand issues only, that is rows with listed = 1, newest first.
        return CatalogItemWrapper.wrap(query(appId, SELECT_ISSUES + WHERE_LISTED + ORDER_ISSUES));
    }

    @Override
    public List<ICatalogItem> getIssues(String appId, String[] magazineIds) {
        // Null or empty input returns an empty list without opening the file and without building
        // an empty IN () clause.
        if (magazineIds == null || magazineIds.length == 0) {
            return new ArrayList<ICatalogItem>();
        }
        // One placeholder per id, comma separated: two ids give "?,?" and the clause IN (?,?),
        // with the ids bound in the same order.
        StringBuilder in = new StringBuilder();
        for (int i = 0; i < magazineIds.length; i++) {
            in.append(i == 0 ? "?" : ",?");
        }
        String sql = SELECT_ISSUES + WHERE_LISTED + " AND i." + TableIssues.CN_MAGAZINE_ID + " IN (" + in + ")" + ORDER_ISSUES;
        return CatalogItemWrapper.wrap(query(appId, sql, magazineIds));
    }

    @Override
    public List<ICatalogItem> getArchiveIssues(String appId) {
        // No listed filter, so archive-only issues are included.
        return CatalogItemWrapper.wrap(query(appId, SELECT_ISSUES + ORDER_ISSUES));
    }

    @Override
    public Map<String, List<ICatalogItem>> getMagazineMappedIssues(String appId) {
        // The LinkedHashMap keeps magazines in getMagazines order. Each magazine starts with an
        // empty list, so magazines without listed issues still appear.
        Map<String, List<ICatalogItem>> mapping = new LinkedHashMap<String, List<ICatalogItem>>();
        for (IMagazine magazine : getMagazines(appId)) {
            mapping.put(magazine.getId(), new ArrayList<ICatalogItem>());
        }
        // Issues arrive newest first, so every list stays newest first. An issue whose magazine id
        // is not in the magazines table gets a new entry after all catalog magazines, keyed by
        // that id (null when the column is NULL).
        for (ICatalogItem issue : getIssues(appId)) {
            List<ICatalogItem> issues = mapping.get(issue.getMagazineId());
            if (issues == null) {
                issues = new ArrayList<ICatalogItem>();
                mapping.put(issue.getMagazineId(), issues);
            }
            issues.add(issue);
        }
        return mapping;
    }

    @Override
    public List<IMagazine> getMagazines(String appId) {
        // Ordered by position, then by name for equal positions; SQLite puts NULL positions first.
        String sql = "SELECT * FROM " + TableMagazines.TABLE_NAME + " ORDER BY " + TableMagazines.CN_POSITION + ", "
                + TableMagazines.CN_NAME;
        return MagazineWrapper.wrap(query(appId, sql));
    }

    @Override
    public ICatalogItem getIssue(String appId, Long issueId) {
        // No listed filter, so archive-only issues are found too; the id is bound as its decimal
        // string.
        String sql = SELECT_ISSUES + " WHERE i." + TableIssues.CN_ID + " = ?";
        return firstIssue(query(appId, sql, String.valueOf(issueId)));
    }

    @Override
    public ICatalogItem getIssueWithSku(String appId, String sku) {
        String sql = SELECT_ISSUES + " WHERE i." + TableIssues.CN_SKU + " = ?";
        return firstIssue(query(appId, sql, sku));
    }

    @Override
    public ICatalogItem getIssueWithIssueCode(String appId, String issueCode) {
        String sql = SELECT_ISSUES + " WHERE i." + TableIssues.CN_ISSUE_CODE + " = ?";
        return firstIssue(query(appId, sql, issueCode));
    }

    @Override
    public List<ICatalogItem> getIssuesWhereReleaseId(String appId, long releaseId) {
        // Every issue of the release, listed or not, sorted by rank so that rank 1, the main
        // issue, comes first.
        String sql = SELECT_ISSUES + " WHERE i." + TableIssues.CN_RELEASE_ID + " = ? ORDER BY i." + TableIssues.CN_RELEASE_RANK;
        return CatalogItemWrapper.wrap(query(appId, sql, String.valueOf(releaseId)));
    }

    @Override
    public List<ICatalogItem> getIssuesWhereProperty(String appId, String propertyName, String propertyValue) {
        // The inner join keeps only issues that have a property row with both the given name and
        // value. i.* leaves out the property columns, so rows keep the issue shape.
        String sql = SELECT_ISSUES + " JOIN " + TableIssueProperties.TABLE_NAME + " p ON p." + TableIssueProperties.CN_ISSUE_ID
                + " = i." + TableIssues.CN_ID + " WHERE p." + TableIssueProperties.CN_NAME + " = ? AND p."
                + TableIssueProperties.CN_VALUE + " = ?" + ORDER_ISSUES;
        return CatalogItemWrapper.wrap(query(appId, sql, propertyName, propertyValue));
    }

    @Override
    public List<String> getIssueLanguages(String appId) {
        // Only listed issues that have a language; DISTINCT drops repeats, and the order is
        // whatever SQLite returns.
        String sql = "SELECT DISTINCT " + TableIssues.CN_LANGUAGE + " FROM " + TableIssues.TABLE_NAME + " WHERE "
                + TableIssues.CN_LISTED + " = 1 AND " + TableIssues.CN_LANGUAGE + " IS NOT NULL";
        List<String> languages = new ArrayList<String>();
        for (Map<String, Object> row : query(appId, sql)) {
            languages.add((String) row.get(TableIssues.CN_LANGUAGE));
        }
        return languages;
    }

    @Override
    public List<IssuePropertiesWrapper> getIssueProperties(String appId, Long issueId) {
        String sql = "SELECT * FROM " + TableIssueProperties.TABLE_NAME + " WHERE " + TableIssueProperties.CN_ISSUE_ID + " = ?";
        return IssuePropertiesWrapper.wrap(query(appId, sql, String.valueOf(issueId)));
    }

    @Override
    public Map<Long, Map<String, String>> getAllIssuesProperties(String appId) {
        String sql = "SELECT * FROM " + TableIssueProperties.TABLE_NAME;
        // Groups property rows as issue id → (name → value); a name repeated for the same issue
        // keeps the value of the row read last.
        Map<Long, Map<String, String>> properties = new HashMap<Long, Map<String, String>>();
        for (IssuePropertiesWrapper property : IssuePropertiesWrapper.wrap(query(appId, sql))) {
            Map<String, String> issueProperties = properties.get(property.getIssueId());
            if (issueProperties == null) {
                issueProperties = new HashMap<String, String>();
                properties.put(property.getIssueId(), issueProperties);
            }
            issueProperties.put(property.getName(), property.getValue());
        }
        return properties;
    }

    @Override
    public IIssueReaderProperties getIssueReaderProperties(String appId, Long issueId) {
        // A row comes back only when both page counts are set. If either is NULL or the issue is
        // missing, the result is null and the reader keeps its defaults.
        String sql = "SELECT " + TableIssues.CN_NUM_PAGES_PORTRAIT + ", " + TableIssues.CN_NUM_PAGES_LANDSCAPE + " FROM "
                + TableIssues.TABLE_NAME + " WHERE " + TableIssues.CN_ID + " = ? AND " + TableIssues.CN_NUM_PAGES_PORTRAIT
                + " IS NOT NULL AND " + TableIssues.CN_NUM_PAGES_LANDSCAPE + " IS NOT NULL";
        List<Map<String, Object>> rows = query(appId, sql, String.valueOf(issueId));
        return rows.isEmpty() ? null : new IssueReaderPropertiesWrapper(rows.get(0));
    }

    @Override
    public List<ICategoryItem> getCategoryTree(String appId, String language) {
        String sql = "SELECT * FROM " + TableCategories.TABLE_NAME + " WHERE " + TableCategories.CN_LANGUAGE + " IS NULL OR "
                + TableCategories.CN_LANGUAGE + " = ? ORDER BY " + TableCategories.CN_POSITION;
        // Reads the rows of the given language plus those with NULL language, in position order,
        // in one query; they are linked in memory below.
        List<Map<String, Object>> rows = query(appId, sql, language);

        // children by parent id, in position order
        Map<Long, List<ICategoryItem>> childs = new HashMap<Long, List<ICategoryItem>>();
        // First pass: each row with a parent is wrapped without children and filed under its
        // parent id, keeping position order within each list.
        for (Map<String, Object> row : rows) {
            Long parentId = (Long) row.get(TableCategories.CN_PARENT_ID);
            if (parentId != null) {
                List<ICategoryItem> list = childs.get(parentId);
                if (list == null) {
                    list = new ArrayList<ICategoryItem>();
                    childs.put(parentId, list);
                }
                list.add(CategoryWrapper.fromRow(row, null));
            }
        }
        List<ICategoryItem> tree = new ArrayList<ICategoryItem>();
        // Second pass: only rows without a parent and of type 'category' become roots, each given
        // its child list or an empty one. Children of a parent filtered out by language, or of a
        // non-root node, are never attached.
        for (Map<String, Object> row : rows) {
            if (row.get(TableCategories.CN_PARENT_ID) == null
                    && TableCategories.TYPE_CATEGORY.equals(row.get(TableCategories.CN_TYPE))) {
                List<ICategoryItem> list = childs.get((Long) row.get(TableCategories.CN_ID));
                tree.add(CategoryWrapper.fromRow(row, list != null ? list : new ArrayList<ICategoryItem>()));
            }
        }
        return tree;
    }

    @Override
    public List<ISubscription> getSubscriptions(String appId, String store) {
        // The LEFT JOIN keeps a subscription whose magazine is missing, with a null magazine_name.
        String sql = "SELECT s.*, m." + TableMagazines.CN_NAME + " AS " + TableSubscriptions.CN_MAGAZINE_NAME + " FROM "
                + TableSubscriptions.TABLE_NAME + " s LEFT JOIN " + TableMagazines.TABLE_NAME + " m ON m." + TableMagazines.CN_ID
                + " = s." + TableSubscriptions.CN_MAGAZINE_ID;
        List<Map<String, Object>> rows;
        // "all" returns every row whatever its store. Any other store returns its own rows plus
        // those stored as "all": "play" gives rows with 'play' or 'all', not 'amazon'.
        if (TableSubscriptions.STORE_ALL.equals(store)) {
            rows = query(appId, sql);
        } else {
            rows = query(appId, sql + " WHERE s." + TableSubscriptions.CN_STORE + " = ? OR s." + TableSubscriptions.CN_STORE + " = ?",
                    store, TableSubscriptions.STORE_ALL);
        }
        return SubscriptionWrapper.wrap(rows);
    }

    @Override
    public Map<String, List<IPurchaseableProduct>> getSkuAliases(String appId) {
        // Every alias row, of every store and type, with no filter.
        String sql = "SELECT * FROM " + TableSkuAliases.TABLE_NAME;
        Map<String, List<IPurchaseableProduct>> aliases = new HashMap<String, List<IPurchaseableProduct>>();
        for (Map<String, Object> row : query(appId, sql)) {
            IPurchaseableProduct product = new PurchaseableProductWrapper(row);
            // Grouped by content sku, so a content sku sold as several store products maps to all
            // of them, in row order.
            List<IPurchaseableProduct> products = aliases.get(product.getContentSku());
            if (products == null) {
                products = new ArrayList<IPurchaseableProduct>();
                aliases.put(product.getContentSku(), products);
            }
            products.add(product);
        }
        return aliases;
    }
}
