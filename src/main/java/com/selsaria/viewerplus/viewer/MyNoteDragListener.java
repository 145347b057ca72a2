package com.selsaria.viewerplus.viewer;

import android.content.Context;
import android.view.DragEvent;
import android.view.View;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.viewer.textoverlaynotes.TextOverlayNoteView;
import com.selsaria.viewerplus.application.viewer.textoverlaynotes.pojo.TextOverlayData;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssueManager;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.INote;

/**
 * Handles drags of PunctualNoteView and TextOverlayNoteView over a page view. A drop inside the
 * view moves the dragged view there and saves the note position as fractions of the target view's
 * size.
 */
public class MyNoteDragListener implements View.OnDragListener {

    private static final Logger log = LoggerFactory.getLogger(MyNoteDragListener.class);

    /**
     * Reset at drag start and when the drag enters this view, and set when the drag leaves this
     * view. While it is true, a drop
     * does not reposition or save the note.
     */
    protected boolean exited = false;

    protected IIssueManager issueManager;

    public MyNoteDragListener(Context context) {
        issueManager = VPApplication.getInstance().getIssueManager();
    }

    @Override
    public boolean onDrag(View v, DragEvent event) {
        log.debug("onDrag");

        final int action = event.getAction();
        switch(action) {
            case DragEvent.ACTION_DRAG_STARTED:
                actionNoteDragStarted(v, event);
                break;
            case DragEvent.ACTION_DRAG_ENTERED:
                actionNoteDragEntered(v, event);
                break;
            case DragEvent.ACTION_DRAG_EXITED:
                actionNoteDragExited(v, event);
                break;
            case DragEvent.ACTION_DROP:
                actionNoteDragDrop(v, event);
                break;
            case DragEvent.ACTION_DRAG_ENDED:
                actionNoteDragEnded(v, event);
                break;
            default:
                break;
        }

        // Returning true for ACTION_DRAG_STARTED keeps this listener receiving the rest of the
        // drag, including ACTION_DROP and ACTION_DRAG_ENDED.
        return true;
    }

    protected void actionNoteDragStarted(View v, DragEvent event) {
        log.debug("ACTION_DRAG_STARTED");
        exited = false;

    }
    protected void actionNoteDragEntered(View v, DragEvent event) {
        log.debug("ACTION_DRAG_ENTERED");
        exited = false;
    }

    protected void actionNoteDragExited(View v, DragEvent event) {
        log.debug("ACTION_DRAG_EXITED");
        exited = true;
    }

    /**
     * The local state is the view passed to startDrag. The event x, y is the pointer in v's
     * coordinates, and the dragged view is centred on it.
     */
    protected void actionNoteDragDrop(View v, DragEvent event) {
        // Gets the item containing the dragged data
        View draggedView = (View) event.getLocalState();

        log.debug("FUCK VIEW: " + draggedView.getWidth() + " - " + draggedView.getHeight());
        if (draggedView instanceof PunctualNoteView) {
            if(!exited){
                log.debug("ACTION_DROP " + event.getX() + ", " + event.getY());

                log.debug("parent measure: " + v.getWidth() + ", " + v.getHeight());
                log.debug("dragged view measure: " + draggedView.getWidth() + ", " + draggedView.getHeight());

                log.debug("previous view x, y: " + draggedView.getX() + ", " + draggedView.getY());
                log.debug("event x, y: " + event.getX() + ", " + event.getY());

                //position of the middle of the view taken as right
                float right = event.getX() - draggedView.getWidth() / 2;
                // The names stand inverted: right/bottom hold the top-left corner and left/top the
                // bottom-right. With a drop at (300, 400) and a 128 px view (half is 64 by integer
                // division), the box is 236, 336 to 364, 464.
                float bottom = event.getY() - draggedView.getHeight() / 2;
                //View layouts itself by using the up-left corner as 0,0 (x grows "rightwards" e y "downwards").
                //you have to take into account direction in the computation
                float left = right + draggedView.getWidth();
                float top = bottom + draggedView.getHeight();

                log.debug("new view bounds: " + right + ", " + bottom + ", " + left + ", " + top);

                //TODO: children should extend absoluteLayout class: layout params are automatically handled -> less changes breaking app ;)
                float relativeX = right / v.getWidth();
                float relativeY = bottom / v.getHeight();
                log.debug("new view relative x, y: " + relativeX + ", " + relativeY);
                ((PunctualNoteView)draggedView).setPositionInPage(relativeX, relativeY);

                // Pixel layout takes effect at once. Only the fractions are persisted; the int
                // casts truncate toward zero.
                draggedView.layout((int)right, (int)bottom, (int)left, (int)top);

                INote noteData = ((PunctualNoteView)draggedView).getNoteData();

                noteData.setXY(relativeX, relativeY);
                issueManager.getIssue().saveNote(noteData);
            }
            ((PunctualNoteView)draggedView).stopDrag();
        } else if (draggedView instanceof TextOverlayNoteView) {
            if(!exited){
                log.debug("draggedView: " + ((TextOverlayNoteView)draggedView).getNoteData().getData());
                log.debug("ACTION_DROP " + event.getX() + ", " + event.getY());

                log.debug("parent measure: " + v.getWidth() + ", " + v.getHeight());
                log.debug("dragged view measure: " + draggedView.getWidth() + ", " + draggedView.getHeight());

                log.debug("previous view x, y: " + draggedView.getX() + ", " + draggedView.getY());
                log.debug("event x, y: " + event.getX() + ", " + event.getY());

                //position of the middle of the view taken as right
                float right = event.getX() - ((TextOverlayNoteView)draggedView).getNoteWidth() * v.getWidth() / 2;
                float bottom = event.getY() - ((TextOverlayNoteView)draggedView).getNoteHeight() * v.getHeight() / 2;
                //View lays itself out using the up-left corner as 0,0 (x grows "rightwards" e y "downwards").
                //you have to take into account direction in the computation
                float left = right + ((TextOverlayNoteView)draggedView).getNoteWidth() * v.getWidth();
                float top = bottom + ((TextOverlayNoteView)draggedView).getNoteHeight() * v.getHeight();

                int margin = draggedView.getContext().getResources().getDimensionPixelSize(R.dimen.textoverlay_margin);

                // Widens the box by two margins so the text keeps its margin inside the measured
                // size.
                left += margin * 2;
                top += margin * 2;

                //width and height specs must be used to call measure
                int widthSpec = View.MeasureSpec.makeMeasureSpec((int)(left - right), View.MeasureSpec.EXACTLY);
                // EXACTLY forces the measured size to the computed box, so the view measures its
                // content at the new size before layout() places it.
                int heightSpec = View.MeasureSpec.makeMeasureSpec((int)(top - bottom), View.MeasureSpec.EXACTLY);

                log.debug("new view bounds: " + right + ", " + bottom + ", " + left + ", " + top);

                //TODO: children should extend absoluteLayout class: layout params are automatically handled -> less changes breaking app ;)
                float relativeX = right / v.getWidth();
                float relativeY = bottom / v.getHeight();
                log.debug("new view relative x, y: " + relativeX + ", " + relativeY);
                ((TextOverlayNoteView)draggedView).setPositionInPage(relativeX, relativeY);

                draggedView.measure(widthSpec, heightSpec);
                draggedView.layout((int)right - margin, (int)bottom - margin, (int)left, (int)top);

                INote noteData = ((TextOverlayNoteView)draggedView).getNoteData();

                noteData.setXY(relativeX, relativeY);
                // Parsed here only for the width and height in the log line.
                TextOverlayData data = TextOverlayData.parseData(noteData.getData());
                log.debug("new view relative w, h: " + data.width + ", " + data.height);
                issueManager.getIssue().saveNote(noteData);
            }
            ((TextOverlayNoteView)draggedView).stopDrag();
        }
    }

    /**
     * ACTION_DRAG_ENDED reaches this listener for every drag, including drops outside it. stopDrag
     * therefore also runs after a drop that already called it, so it must tolerate a repeat call.
     */
    protected void actionNoteDragEnded(View v, DragEvent event) {
        log.debug("ACTION_DRAG_ENDED");
        // Gets the item containing the dragged data
        View draggedView = (View) event.getLocalState();

        if (draggedView instanceof PunctualNoteView) {
            ((PunctualNoteView)draggedView).stopDrag();
        } else if (draggedView instanceof TextOverlayNoteView) {
            ((TextOverlayNoteView) draggedView).stopDrag();
        }
    }
}
