/*
 * Wraps one notes row map and exposes its id, object, enum fields, position and data, with setters
 * for position and data so the caller can save the same wrapper again. A new note carries id 0,
 * which getContentValues leaves out so the database assigns the id on insert; rows read back carry
 * the real id. Enum fields are stored as names and parsed on each read. Numbers are read through
 * Number because new wrappers hold Integer and Float while read rows hold Long and Double.
 */
package com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper;

import com.selsaria.viewerplus.core.data.sources.applicationutils.helper.ApplicationUtilsDBHelper;
import com.selsaria.viewerplus.core.data.sources.applicationutils.helper.ApplicationUtilsDBHelper.TableNotes;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteContentType;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteDisplayMode;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteType;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.INote;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A note row. Enum values are kept by name, as stored.
 */
public class NoteWrapper extends RowWrapper implements INote {

    /**
     * One wrapper per row, in row order.
     */
    public static List<INote> wrap(List<Map<String, Object>> rows) {
        List<INote> items = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            items.add(new NoteWrapper(row));
        }
        return items;
    }

    /**
     * A new, unsaved note (id 0) at position 0,0, with a fresh synchronization id.
     *
     * @param objectId the page id or article id, by note type
     */
    public NoteWrapper(Long issueId, Long objectId, String appId, NoteType noteType, NoteContentType contentType, NoteDisplayMode displayMode,
                       String data) {
        super(appId, issueId);
        // Zero marks the note as unsaved; getContentValues drops an id of 0, so the insert gets an
        // AUTOINCREMENT id.
        map.put(ApplicationUtilsDBHelper.CN_ID, 0);
        map.put(TableNotes.CN_OBJECT_ID, objectId);
        map.put(TableNotes.CN_NOTE_TYPE, noteType.name());
        map.put(TableNotes.CN_CONTENT_TYPE, contentType.name());
        map.put(TableNotes.CN_DISPLAY_MODE, displayMode.name());
        map.put(TableNotes.CN_DATA, data);
        // Float values; after a round trip through the REAL columns they come back as Double.
        map.put(TableNotes.CN_X, 0f);
        map.put(TableNotes.CN_Y, 0f);
    }

    /**
     * The given row is used as is.
     */
    public NoteWrapper(Map<String, Object> map) {
        super(map);
    }

    @Override
    public int getId() {
        Object id = map.get(ApplicationUtilsDBHelper.CN_ID);
        // A row without an id value reads as 0, the same as a new note.
        return id == null ? 0 : ((Number) id).intValue();
    }

    @Override
    public Long getObjectId() {
        return getLong(TableNotes.CN_OBJECT_ID);
    }

    @Override
    public NoteType getNoteType() {
        // Unlike the content type, an unknown or missing name here throws from valueOf.
        return NoteType.valueOf((String) map.get(TableNotes.CN_NOTE_TYPE));
    }

    /**
     * A stored name this version does not know gives UNKNOWN.
     */
    @Override
    public NoteContentType getNoteContentType() {
        try {
            return NoteContentType.valueOf((String) map.get(TableNotes.CN_CONTENT_TYPE));
        } catch (IllegalArgumentException e) {
            return NoteContentType.UNKNOWN;
        }
    }

    @Override
    public NoteDisplayMode getDisplayMode() {
        // Also throws for a name NoteDisplayMode does not have, with no fallback.
        return NoteDisplayMode.valueOf((String) map.get(TableNotes.CN_DISPLAY_MODE));
    }

    @Override
    public float getX() {
        Object x = map.get(TableNotes.CN_X);
        // A missing or NULL position reads as 0.
        return x == null ? 0f : ((Number) x).floatValue();
    }

    @Override
    public float getY() {
        Object y = map.get(TableNotes.CN_Y);
        return y == null ? 0f : ((Number) y).floatValue();
    }

    @Override
    public void setXY(float x, float y) {
        // Stored as Float, so getContentValues writes them as REAL values.
        map.put(TableNotes.CN_X, x);
        map.put(TableNotes.CN_Y, y);
    }

    @Override
    public String getData() {
        return (String) map.get(TableNotes.CN_DATA);
    }

    @Override
    public void setData(String data) {
        map.put(TableNotes.CN_DATA, data);
    }

    @Override
    public int compareTo(INote another) {
        // Orders by id ascending; comparing instead of subtracting cannot overflow, and unsaved
        // notes, all with id 0, compare equal.
        return getId() < another.getId() ? -1 : (getId() == another.getId() ? 0 : 1);
    }

    @Override
    public String toString() {
        return String.format("Note(%s,%s,%s,%s,%s)", getId(), getIssueId(), getObjectId(), map.get(TableNotes.CN_NOTE_TYPE),
                map.get(TableNotes.CN_CONTENT_TYPE));
    }
}
