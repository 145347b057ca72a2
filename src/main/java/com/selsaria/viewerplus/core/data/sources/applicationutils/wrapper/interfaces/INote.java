package com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces;

import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteContentType;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteDisplayMode;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteType;
import com.selsaria.viewerplus.core.data.wrapper.Wrapper;

/**
 * A user note on a page or an article. Notes sort by id, that is in the order they were first
 * saved.
 */
public interface INote extends Wrapper, Synchronizable, Comparable<INote> {

    /**
     * The database id; 0 until the note is saved.
     */
    int getId();

    Long getIssueId();

    /**
     * The page id for PAGE notes, the article id for ARTICLE notes.
     */
    Long getObjectId();

    NoteType getNoteType();

    NoteContentType getNoteContentType();

    NoteDisplayMode getDisplayMode();

    /**
     * Horizontal position on the page, as a fraction of the page width.
     */
    float getX();

    /**
     * Vertical position on the page, as a fraction of the page height.
     */
    float getY();

    void setXY(float x, float y);

    /**
     * The text, the link, the audio file path or the text overlay JSON, by content type.
     */
    String getData();

    void setData(String data);
}
