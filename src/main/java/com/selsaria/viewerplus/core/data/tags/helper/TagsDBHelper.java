/*
 * Creates and opens the SQLite database that stores tags and tag-to-item bindings, at the path the
 * file manager supplies. getInstance hands out one shared helper and builds a new one when that
 * path has changed since the last call, or after close has cleared it. The nested table classes
 * give column names and turn a Wrapper's unwrapped map into ContentValues for inserts.
 */
package com.selsaria.viewerplus.core.data.tags.helper;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.selsaria.logger.LogcatWrapper;
import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.wrapper.Wrapper;

import java.util.Map;

public class TagsDBHelper extends SQLiteOpenHelper {

    /**
     * Set when the class loads, then compared on each getInstance call to detect that the file
     * manager now points to another database file.
     */
    private static String dbPath = VPApplication.getInstance().getFileManager().getTagsDescriptorDatabase().getAbsolutePath();

    /**
     * Rebuilds the helper when none exists or the path differs, so callers never get a helper
     * bound to a stale file; the old instance is left as it is.
     */
    public static synchronized TagsDBHelper getInstance() {
        if (null == mInstance || !dbPath.equals(VPApplication.getInstance().getFileManager().getTagsDescriptorDatabase().getAbsolutePath())) {
            dbPath = VPApplication.getInstance().getFileManager().getTagsDescriptorDatabase().getAbsolutePath();
            mInstance = new TagsDBHelper();
        }
        return mInstance;
    }

    private static final int DB_VERSION = 1;

    private static final String CREATE_TABLE_TAGS = "CREATE TABLE IF NOT EXISTS " +
            TableTags.TABLE_NAME +
            "(" +
            TableTags.CN_ID + " VARCHAR(255) NOT NULL PRIMARY KEY," +
            TableTags.CN_TITLE + " VARCHAR(255) NOT NULL," +
            TableTags.CN_COLOR + " VARCHAR(255) NOT NULL," +
            TableTags.CN_STATIC + " BOOLEAN" +
            ")";

    /**
     * The composite key lets one tag bind to many items and one item carry many tags, while the
     * same tag and item pair can be stored only once.
     */
    private static final String CREATE_TABLE_TAG_BINDINGS = "CREATE TABLE IF NOT EXISTS " +
            TableTagBindings.TABLE_NAME +
            "(" +
            TableTagBindings.CN_ID + " VARCHAR(255) NOT NULL, " +
            TableTagBindings.CN_ITEM_SYNC_ID + " VARCHAR(255) NOT NULL, " +
            "PRIMARY KEY (" + TableTagBindings.CN_ID + ", " + TableTagBindings.CN_ITEM_SYNC_ID + ")" +
            ")";

    private static TagsDBHelper mInstance;
    private static Logger log = LoggerFactory.getLogger(TagsDBHelper.class,
            LogcatWrapper.LogcatWrapperMode.FORCE_DISABLED);

    private TagsDBHelper() {
        super(VPApplication.getInstance(), dbPath, null, DB_VERSION);
        log.debug("created new instance of TagsDBHelper: " + dbPath);
    }

    /**
     * Clearing the shared instance makes the next getInstance build a fresh helper. The class lock
     * matches the one getInstance holds, so the two never interleave.
     */
    @Override
    public synchronized void close() {
        super.close();
        synchronized (TagsDBHelper.class) {
            if (mInstance == this) {
                mInstance = null;
            }
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        log.info("creating new db");
        db.execSQL(CREATE_TABLE_TAGS);
        db.execSQL(CREATE_TABLE_TAG_BINDINGS);
    }

    /**
     * Reruns the create statements, and IF NOT EXISTS leaves tables that already exist as they
     * are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        log.info("upgrade db from " + oldVersion + " version to " + newVersion + " version");
        onCreate(db);
    }

    public static class TableTags {
        public static final String TABLE_NAME = "tags";

        public static final String CN_ID = "id";
        public static final String CN_TITLE = "title";
        public static final String CN_COLOR = "color";
        public static final String CN_STATIC = "static_tag";

        /**
         * The title is stored upper-cased, so "News" and "NEWS" end up the same in the table. A
         * map without a title throws NullPointerException here.
         */
        public static ContentValues getContentValues(Wrapper wrapper) {
            ContentValues values = new ContentValues();
            Map<String, Object> map = wrapper.unwrap();
            values.put(CN_ID, (String) map.get(CN_ID));
            values.put(CN_TITLE, ((String) map.get(CN_TITLE)).toUpperCase());
            values.put(CN_COLOR, (String) map.get(CN_COLOR));
            values.put(CN_STATIC, (Boolean) map.get(CN_STATIC));
            return values;
        }

    }

    public static class TableTagBindings {
        public static final String TABLE_NAME = "tag_bindings";

        public static final String CN_ID = "id";
        public static final String CN_ITEM_SYNC_ID = "item_sync_id";

        /**
         * Copies only the two key columns from the map; other map entries are ignored.
         */
        public static ContentValues getContentValues(Wrapper wrapper) {
            ContentValues values = new ContentValues();
            Map<String, Object> map = wrapper.unwrap();
            values.put(CN_ID, (String) map.get(CN_ID));
            values.put(CN_ITEM_SYNC_ID, (String) map.get(CN_ITEM_SYNC_ID));
            return values;
        }

    }
}
