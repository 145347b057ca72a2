package com.selsaria.viewerplus.core.data.tags;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.Synchronizable;
import com.selsaria.viewerplus.core.data.tags.helper.TagsDBHelper;
import com.selsaria.viewerplus.core.data.tags.interfaces.ITag;
import com.selsaria.viewerplus.core.data.tags.wrapper.TagWrapper;
import com.selsaria.viewerplus.core.data.wrapper.Wrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes tags and their bindings to user items in the tags database. An item is bound
 * through its synchronization id. Every change of an item's bindings is reported to
 * onSynchronizableUpdated, where a subclass can push the item to its remote copy.
 */
public abstract class TagsManager {

    private static final Logger log = LoggerFactory.getLogger(TagsManager.class);

    /**
     * Called after the tags bound to the item have changed.
     */
    public abstract void onSynchronizableUpdated(Synchronizable updated);

    /**
     * All tags, sorted by title.
     */
    public List<ITag> getTags() {
        SQLiteDatabase db = TagsDBHelper.getInstance().getReadableDatabase();
        Cursor c = db.query(TagsDBHelper.TableTags.TABLE_NAME, null, null, null, null, null, null);
        return readTags(c);
    }

    /**
     * The tags bound to the item, sorted by title.
     */
    public List<ITag> getTags(Synchronizable item) {
        SQLiteDatabase db = TagsDBHelper.getInstance().getReadableDatabase();
        Cursor c = db.rawQuery("SELECT t.* FROM " + TagsDBHelper.TableTags.TABLE_NAME + " t JOIN " + TagsDBHelper.TableTagBindings.TABLE_NAME
                + " b ON t." + TagsDBHelper.TableTags.CN_ID + " = b." + TagsDBHelper.TableTagBindings.CN_ID
                + " WHERE b." + TagsDBHelper.TableTagBindings.CN_ITEM_SYNC_ID + " = ?", new String[]{item.getSynchId()});
        return readTags(c);
    }

    /**
     * Inserts the tag, or replaces the tag with the same id.
     */
    public void saveTag(ITag tag) {
        SQLiteDatabase db = TagsDBHelper.getInstance().getWritableDatabase();
        db.insertWithOnConflict(TagsDBHelper.TableTags.TABLE_NAME, null, TagsDBHelper.TableTags.getContentValues(tag),
                SQLiteDatabase.CONFLICT_REPLACE);
        log.debug("saved " + tag);
    }

    /**
     * Deletes the tag together with all its bindings.
     */
    public void deleteTag(ITag tag) {
        SQLiteDatabase db = TagsDBHelper.getInstance().getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete(TagsDBHelper.TableTagBindings.TABLE_NAME, TagsDBHelper.TableTagBindings.CN_ID + " = ?", new String[]{tag.getId()});
            db.delete(TagsDBHelper.TableTags.TABLE_NAME, TagsDBHelper.TableTags.CN_ID + " = ?", new String[]{tag.getId()});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        log.debug("deleted " + tag);
    }

    /**
     * Binds the tag to the item; binding it twice keeps one binding.
     */
    public void bindTag(ITag tag, Synchronizable item) {
        final Map<String, Object> row = new HashMap<>();
        row.put(TagsDBHelper.TableTagBindings.CN_ID, tag.getId());
        row.put(TagsDBHelper.TableTagBindings.CN_ITEM_SYNC_ID, item.getSynchId());
        Wrapper binding = new Wrapper() {
            @Override
            public Map<String, Object> unwrap() {
                return row;
            }
        };
        SQLiteDatabase db = TagsDBHelper.getInstance().getWritableDatabase();
        db.insertWithOnConflict(TagsDBHelper.TableTagBindings.TABLE_NAME, null,
                TagsDBHelper.TableTagBindings.getContentValues(binding), SQLiteDatabase.CONFLICT_IGNORE);
        onSynchronizableUpdated(item);
    }

    public void unbindTag(ITag tag, Synchronizable item) {
        SQLiteDatabase db = TagsDBHelper.getInstance().getWritableDatabase();
        db.delete(TagsDBHelper.TableTagBindings.TABLE_NAME, TagsDBHelper.TableTagBindings.CN_ID + " = ? AND "
                + TagsDBHelper.TableTagBindings.CN_ITEM_SYNC_ID + " = ?", new String[]{tag.getId(), item.getSynchId()});
        onSynchronizableUpdated(item);
    }

    private List<ITag> readTags(Cursor c) {
        List<Map<String, Object>> rows = new ArrayList<>();
        try {
            while (c.moveToNext()) {
                Map<String, Object> row = new HashMap<>();
                row.put(TagsDBHelper.TableTags.CN_ID, c.getString(c.getColumnIndexOrThrow(TagsDBHelper.TableTags.CN_ID)));
                row.put(TagsDBHelper.TableTags.CN_TITLE, c.getString(c.getColumnIndexOrThrow(TagsDBHelper.TableTags.CN_TITLE)));
                row.put(TagsDBHelper.TableTags.CN_COLOR, c.getString(c.getColumnIndexOrThrow(TagsDBHelper.TableTags.CN_COLOR)));
                int staticIndex = c.getColumnIndexOrThrow(TagsDBHelper.TableTags.CN_STATIC);
                row.put(TagsDBHelper.TableTags.CN_STATIC, c.isNull(staticIndex) ? null : c.getInt(staticIndex) != 0);
                rows.add(row);
            }
        } finally {
            c.close();
        }
        List<ITag> tags = TagWrapper.wrap(rows);
        Collections.sort(tags);
        return tags;
    }
}
