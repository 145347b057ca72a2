/*
 * Requests, inside the app, that a punctual note be opened for editing. sendBroadcast packs the
 * issue id, object id, note id and content type into an ACTION intent and sends it through the
 * caller's context. onReceive turns the ids into primitives and passes them to
 * onPunctualNoteEditRequested.
 */
package com.selsaria.viewerplus.core.data.receivers;

import android.content.Context;
import android.content.Intent;

import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteContentType;

/**
 * A punctual note icon was tapped: open the note for editing.
 */
public abstract class PunctualNoteEditRequestReceiver extends LocalReceiver {

    public static final String ACTION = "com.selsaria.viewerplus.action.PUNCTUAL_NOTE_EDIT_REQUEST";
    private static final String EXTRA_ISSUE_ID = "issue_id";
    private static final String EXTRA_OBJECT_ID = "object_id";
    private static final String EXTRA_NOTE_ID = "note_id";
    private static final String EXTRA_NOTE_CONTENT_TYPE = "note_content_type";

    public PunctualNoteEditRequestReceiver() {
        super(ACTION);
    }

    /**
     * @param objectId the page (or article) the note belongs to
     */
    public static void sendBroadcast(Context context, Long issueId, Long objectId, int noteId, NoteContentType contentType) {
        Intent intent = new Intent(ACTION);
        // Both Long ids use the Serializable putExtra overload, so null can be stored here.
        // onReceive reads them back with getSerializableExtra.
        intent.putExtra(EXTRA_ISSUE_ID, issueId);
        intent.putExtra(EXTRA_OBJECT_ID, objectId);
        intent.putExtra(EXTRA_NOTE_ID, noteId);
        intent.putExtra(EXTRA_NOTE_CONTENT_TYPE, contentType);
        send(context, intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Long issueId = (Long) intent.getSerializableExtra(EXTRA_ISSUE_ID);
        Long objectId = (Long) intent.getSerializableExtra(EXTRA_OBJECT_ID);
        // A missing or null id becomes 0, so the handler never sees null. For example,
        // sendBroadcast(ctx, null, 12L, 3, type) arrives as (0, 12, 3). A missing note id also
        // becomes 0.
        onPunctualNoteEditRequested(issueId != null ? issueId : 0, objectId != null ? objectId : 0, intent.getIntExtra(EXTRA_NOTE_ID, 0));
    }

    public abstract void onPunctualNoteEditRequested(long issueId, long pageId, int noteId);
}
