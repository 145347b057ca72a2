/*
 * Creates and opens the local SQLite database of per-user records, and converts between its rows
 * and the maps that wrappers hold. On first open, onCreate runs the five CREATE TABLE statements.
 * Each one is IF NOT EXISTS, so onUpgrade can rerun them all and only adds the tables that are
 * missing. getContentValues turns a wrapper's map into values for an insert or update, and
 * readRows turns a query cursor back into a list of maps. A row that is saved and read again goes
 * from map to ContentValues to table and back to a map.
 */
package com.selsaria.viewerplus.core.data.sources.applicationutils.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.core.data.wrapper.Wrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The database of the user's own data: bookmarks, binder entries, notes, highlights and purchase
 * authorizations. Wrappers keep one row as a map keyed by the column names below.
 */
public class ApplicationUtilsDBHelper extends SQLiteOpenHelper {

    private static final Logger log = LoggerFactory.getLogger(ApplicationUtilsDBHelper.class);

    private static final String DB_NAME = "application_utils.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on devices whose stored database has an
     * older version.
     */
    private static final int DB_VERSION = 1;

    /**
     * Columns shared by the user data tables.
     */
    public static final String CN_ID = "id";
    /**
     * app_id, issue_id and the three synch columns appear in the four user data tables;
     * purchase_authorizations has none of them.
     */
    public static final String CN_APP_ID = "app_id";
    public static final String CN_ISSUE_ID = "issue_id";
    public static final String CN_SYNCH_ID = "synch_id";
    public static final String CN_USER_ID = "user_id";
    public static final String CN_TIMESTAMP = "timestamp";

    /**
     * Appended to the bookmarks, binder, notes and highlights tables; timestamp is INTEGER, so
     * readRows gives it back as a Long.
     */
    private static final String SYNCH_COLUMNS = CN_SYNCH_ID + " TEXT, " + CN_USER_ID + " TEXT, " + CN_TIMESTAMP + " INTEGER";

    /**
     * The UNIQUE constraint allows one bookmark per issue, object and type; a second insert with
     * the same three values fails unless a conflict algorithm such as replace is used.
     */
    private static final String CREATE_TABLE_BOOKMARKS = "CREATE TABLE IF NOT EXISTS " + TableBookmarks.TABLE_NAME + "(" +
            CN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            CN_APP_ID + " TEXT, " +
            CN_ISSUE_ID + " INTEGER NOT NULL, " +
            TableBookmarks.CN_OBJECT_ID + " INTEGER NOT NULL, " +
            TableBookmarks.CN_TYPE + " INTEGER NOT NULL, " +
            TableBookmarks.CN_DATA + " TEXT, " +
            SYNCH_COLUMNS + ", " +
            "UNIQUE (" + CN_ISSUE_ID + ", " + TableBookmarks.CN_OBJECT_ID + ", " + TableBookmarks.CN_TYPE + ")" +
            ")";

    /**
     * Same key as bookmarks but with no data column: a binder entry only records that the object
     * of that type is in the binder, and the UNIQUE constraint keeps one entry per issue, object
     * and type.
     */
    private static final String CREATE_TABLE_BINDER = "CREATE TABLE IF NOT EXISTS " + TableBinder.TABLE_NAME + "(" +
            CN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            CN_APP_ID + " TEXT, " +
            CN_ISSUE_ID + " INTEGER NOT NULL, " +
            TableBinder.CN_OBJECT_ID + " INTEGER NOT NULL, " +
            TableBinder.CN_TYPE + " INTEGER NOT NULL, " +
            SYNCH_COLUMNS + ", " +
            "UNIQUE (" + CN_ISSUE_ID + ", " + TableBinder.CN_OBJECT_ID + ", " + TableBinder.CN_TYPE + ")" +
            ")";

    /**
     * No UNIQUE constraint here, so one page or article can have any number of notes, told apart
     * only by id; x and y are REAL and come back as Double.
     */
    private static final String CREATE_TABLE_NOTES = "CREATE TABLE IF NOT EXISTS " + TableNotes.TABLE_NAME + "(" +
            CN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            CN_APP_ID + " TEXT, " +
            CN_ISSUE_ID + " INTEGER NOT NULL, " +
            TableNotes.CN_OBJECT_ID + " INTEGER NOT NULL, " +
            TableNotes.CN_NOTE_TYPE + " TEXT NOT NULL, " +
            TableNotes.CN_CONTENT_TYPE + " TEXT NOT NULL, " +
            TableNotes.CN_DISPLAY_MODE + " TEXT NOT NULL, " +
            TableNotes.CN_DATA + " TEXT, " +
            TableNotes.CN_X + " REAL, " +
            TableNotes.CN_Y + " REAL, " +
            SYNCH_COLUMNS +
            ")";

    /**
     * Also without a UNIQUE constraint: several rows may share the same issue, reference id and
     * type, one per highlight.
     */
    private static final String CREATE_TABLE_HIGHLIGHTS = "CREATE TABLE IF NOT EXISTS " + TableHighlights.TABLE_NAME + "(" +
            CN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            CN_APP_ID + " TEXT, " +
            CN_ISSUE_ID + " INTEGER NOT NULL, " +
            TableHighlights.CN_REFERENCE_ID + " INTEGER NOT NULL, " +
            TableHighlights.CN_TYPE + " TEXT NOT NULL, " +
            TableHighlights.CN_DATA + " TEXT, " +
            SYNCH_COLUMNS +
            ")";

    /**
     * The sku is the primary key, so each sku maps to at most one authorization id, while one
     * authorization id can appear on many skus; this table has no id or synch columns.
     */
    private static final String CREATE_TABLE_PURCHASE_AUTHORIZATIONS = "CREATE TABLE IF NOT EXISTS " + TablePurchaseAuthorizations.TABLE_NAME + "(" +
            TablePurchaseAuthorizations.CN_SKU + " TEXT NOT NULL PRIMARY KEY, " +
            TablePurchaseAuthorizations.CN_AUTH_ID + " TEXT NOT NULL" +
            ")";

    public ApplicationUtilsDBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        log.info("creating new db");
        db.execSQL(CREATE_TABLE_BOOKMARKS);
        db.execSQL(CREATE_TABLE_BINDER);
        db.execSQL(CREATE_TABLE_NOTES);
        db.execSQL(CREATE_TABLE_HIGHLIGHTS);
        db.execSQL(CREATE_TABLE_PURCHASE_AUTHORIZATIONS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        log.info("upgrade db from " + oldVersion + " version to " + newVersion + " version");
        // No table is dropped and no column is altered: an existing table keeps its rows and its
        // old definition, and only tables not yet present are created.
        onCreate(db);
    }

    /**
     * The wrapper's row as insert/update values. A null or 0 id is left out, so the database
     * assigns one.
     */
    public static ContentValues getContentValues(Wrapper wrapper) {
        ContentValues values = new ContentValues();
        for (Map.Entry<String, Object> entry : wrapper.unwrap().entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            // A new NoteWrapper stores id 0, so for it the key is skipped and the AUTOINCREMENT
            // column assigns the next id on insert; a row read back holds a Long id such as 12,
            // which is kept. The cast assumes the id is a Number.
            if (CN_ID.equals(key) && (value == null || ((Number) value).longValue() == 0)) {
                continue;
            }
            // A null value is written as SQL NULL rather than dropped, so an update through these
            // values clears that column.
            if (value == null) {
                values.putNull(key);
            } else if (value instanceof Integer) {
                values.put(key, (Integer) value);
            } else if (value instanceof Long) {
                values.put(key, (Long) value);
            } else if (value instanceof Float) {
                values.put(key, (Float) value);
            } else if (value instanceof Double) {
                values.put(key, (Double) value);
            } else if (value instanceof Boolean) {
                values.put(key, (Boolean) value);
            } else {
                // Any other type, for example an enum or a Short, is stored as its toString text;
                // an enum therefore lands as its name.
                values.put(key, value.toString());
            }
        }
        return values;
    }

    /**
     * Reads every row of the cursor into a map (INTEGER as Long, REAL as Double, TEXT as String)
     * and closes it.
     */
    public static List<Map<String, Object>> readRows(Cursor cursor) {
        List<Map<String, Object>> rows = new ArrayList<>();
        try {
            // Column names are taken once; with two result columns of the same name, the later one
            // overwrites the earlier in each row map.
            String[] columns = cursor.getColumnNames();
            while (cursor.moveToNext()) {
                Map<String, Object> row = new HashMap<>();
                for (int i = 0; i < columns.length; i++) {
                    // Values are mapped by the type stored in each row, not by the declared column
                    // type, so the same column can give a Long in one row and a String in another
                    // if the stored values differ.
                    switch (cursor.getType(i)) {
                        case Cursor.FIELD_TYPE_INTEGER:
                            // An Integer put by a wrapper, such as the id 0 of a new note, comes
                            // back as a Long, which is why the wrappers read numbers through
                            // Number.
                            row.put(columns[i], cursor.getLong(i));
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            row.put(columns[i], cursor.getDouble(i));
                            break;
                        case Cursor.FIELD_TYPE_NULL:
                            row.put(columns[i], null);
                            break;
                        default:
                            row.put(columns[i], cursor.getString(i));
                            break;
                    }
                }
                rows.add(row);
            }
        } finally {
            // The cursor is closed even when reading throws, and also when it is empty, which
            // gives an empty list; callers must not use the cursor afterwards.
            cursor.close();
        }
        return rows;
    }

    public static class TableBookmarks {
        public static final String TABLE_NAME = "bookmarks";

        public static final String CN_OBJECT_ID = "object_id";
        /** BookmarkType value. */
        public static final String CN_TYPE = "type";
        public static final String CN_DATA = "data";
    }

    /**
     * Pages and articles put in the binder.
     */
    public static class TableBinder {
        public static final String TABLE_NAME = "binder";

        public static final String CN_OBJECT_ID = "object_id";
        /** BookmarkType value. */
        public static final String CN_TYPE = "type";
    }

    public static class TableNotes {
        public static final String TABLE_NAME = "notes";

        public static final String CN_OBJECT_ID = "object_id";
        /** NoteType name. */
        public static final String CN_NOTE_TYPE = "note_type";
        /** NoteContentType name. */
        public static final String CN_CONTENT_TYPE = "content_type";
        /** NoteDisplayMode name. */
        public static final String CN_DISPLAY_MODE = "display_mode";
        public static final String CN_DATA = "data";
        public static final String CN_X = "x";
        public static final String CN_Y = "y";
    }

    public static class TableHighlights {
        public static final String TABLE_NAME = "highlights";

        public static final String CN_REFERENCE_ID = "reference_id";
        /** HighlightType name. */
        public static final String CN_TYPE = "type";
        public static final String CN_DATA = "data";
    }

    /**
     * Which authorization (a purchase known to the purchases server) unlocks each sku.
     */
    public static class TablePurchaseAuthorizations {
        public static final String TABLE_NAME = "purchase_authorizations";

        public static final String CN_SKU = "sku";
        public static final String CN_AUTH_ID = "auth_id";
    }
}
