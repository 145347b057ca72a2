/*
 * Requests, inside the app, that a text overlay note be opened. sendBroadcast packs the issue,
 * object and note ids, the content type, and the minimum width and height as page fractions into
 * an ACTION intent and sends it through the caller's context. onReceive turns the ids into
 * primitives and passes them to onTextOverlayRequested along with the two sizes.
 */
package com.selsaria.viewerplus.core.data.receivers;

import android.content.Context;
import android.content.Intent;

import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteContentType;

/**
 * A text overlay note was tapped: open it, with its minimum size as page fractions.
 */
public abstract class TextOverlayRequestReceiver extends LocalReceiver {

    public static final String ACTION = "com.selsaria.viewerplus.action.TEXT_OVERLAY_REQUEST";
    private static final String EXTRA_ISSUE_ID = "issue_id";
    private static final String EXTRA_OBJECT_ID = "object_id";
    private static final String EXTRA_NOTE_ID = "note_id";
    private static final String EXTRA_NOTE_CONTENT_TYPE = "note_content_type";
    private static final String EXTRA_WIDTH = "width";
    private static final String EXTRA_HEIGHT = "height";

    public TextOverlayRequestReceiver() {
        super(ACTION);
    }

    public static void sendBroadcast(Context context, Long issueId, Long objectId, int noteId, NoteContentType contentType, float width,
                                     float height) {
        Intent intent = new Intent(ACTION);
        intent.putExtra(EXTRA_ISSUE_ID, issueId);
        intent.putExtra(EXTRA_OBJECT_ID, objectId);
        intent.putExtra(EXTRA_NOTE_ID, noteId);
        intent.putExtra(EXTRA_NOTE_CONTENT_TYPE, contentType);
        // Width and height are stored as float extras, so onReceive must read them with
        // getFloatExtra. For example, 0.25f and 0.1f mean a quarter of the page width and a tenth
        // of its height.
        intent.putExtra(EXTRA_WIDTH, width);
        intent.putExtra(EXTRA_HEIGHT, height);
        send(context, intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Long issueId = (Long) intent.getSerializableExtra(EXTRA_ISSUE_ID);
        Long objectId = (Long) intent.getSerializableExtra(EXTRA_OBJECT_ID);
        // A null or missing id becomes 0. A missing note id, width or height also becomes 0. For
        // example, a broadcast with a null issue id, object 8, note 2, width 0.25 and height 0.1
        // arrives as (0, 8, 2, 0.25, 0.1).
        onTextOverlayRequested(issueId != null ? issueId : 0, objectId != null ? objectId : 0, intent.getIntExtra(EXTRA_NOTE_ID, 0),
                intent.getFloatExtra(EXTRA_WIDTH, 0), intent.getFloatExtra(EXTRA_HEIGHT, 0));
    }

    public abstract void onTextOverlayRequested(long issueId, long pageId, int textOverlayId, float width, float height);
}
