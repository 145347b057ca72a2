/*
 * An image icon for a note pinned to a page, whose position is kept as fractions of the page size
 * and starts at the centre (0.5, 0.5). A click broadcasts an edit request carrying the note's ids,
 * and a long click posts startDrag. prepareForDrag instead enlarges the icon and arms the view, so
 * that the next ACTION_DOWN starts the drag. startDrag hands this view to the drag as local state,
 * shows the page grid and hides itself; stopDrag restores visibility, default size and normal
 * icon, and hides the grid. setNoteData must run before any click, drag or shadow build, since all
 * of them read mNoteData.
 */
package com.selsaria.viewerplus.viewer;

import android.content.ClipData;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.selsaria.logger.LogcatWrapper;
import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.data.receivers.PunctualNoteEditRequestReceiver;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.INote;
import com.selsaria.viewerplus.core.utils.VPUtilities;

public class PunctualNoteView extends ImageView {

    private static final Logger log = LoggerFactory.getLogger(PunctualNoteView.class, LogcatWrapper.LogcatWrapperMode.DEFAULT);

    /**
     * Side of the square icon in dp; DRAG_FACTOR doubles it to 128 dp while the view is armed for
     * dragging.
     */
    private static final int ICON_SIZE_DP = 64;
    private static final float DRAG_FACTOR = 2.0f;

    /**
     * Set by prepareForDrag and cleared by the first ACTION_DOWN or by stopDrag; while it is true
     * every touch is consumed, so click and long click never fire.
     */
    boolean preparedForDrag = false;

    // PunctualNoteView position, relative to the page
    private PointF mPositionInPage;

    /**
     * Only the (Context, PageView) constructor assigns this; it is used to show and hide the page
     * grid.
     */
    private PageView pageView;

    /**
     * Null until setNoteData is called.
     */
    private INote mNoteData;

    public PunctualNoteView(Context context, PageView v) {
        super(context);

        // Layout params are set before init so the icon starts at the 64 dp default size.
        setDefaultLayoutParams();

        pageView = v;

        init();
    }

    private void setDefaultLayoutParams() {
        // Square RelativeLayout params sized by converting ICON_SIZE_DP to pixels for this
        // context.
        ViewGroup.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                VPUtilities.dpToPx(getContext(), ICON_SIZE_DP),
                VPUtilities.dpToPx(getContext(), ICON_SIZE_DP)
        );

        this.setLayoutParams(layoutParams);
        this.requestLayout();
    }

    // TODO: make this dependant on parent width measures
    private void setDragLayoutParams() {
        ViewGroup.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                VPUtilities.dpToPx(getContext(), (int) (ICON_SIZE_DP * DRAG_FACTOR)),
                VPUtilities.dpToPx(getContext(), (int) (ICON_SIZE_DP * DRAG_FACTOR))
        );

        this.setLayoutParams(layoutParams);
        this.requestLayout();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
       if (preparedForDrag) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // The flag is cleared only after startDrag returns, so the shadow builder still
                // sees it as true while it takes the shadow size.
                startDrag();
                preparedForDrag = false;
            }

           return true;
       }

        // Unarmed touches go to ImageView handling, which fires the click and long-click listeners
        // set in init.
        return super.onTouchEvent(event);
    }

    /**
     * Inflation constructor; pageView is not assigned here.
     */
    public PunctualNoteView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public PunctualNoteView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    private void init() {
        mPositionInPage = new PointF(0.5f, 0.5f); // center of the PDF PageView

        setImageResource(R.drawable.icon_punctual_note);

        // TODO icon_punctual_vocalnote

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the issue id, object id, note id and content type so a receiver can open
                // this note for editing.
                PunctualNoteEditRequestReceiver.sendBroadcast(
                        getContext(),
                        mNoteData.getIssueId(),
                        mNoteData.getObjectId(),
                        mNoteData.getId(),
                        mNoteData.getNoteContentType());
            }
        });

        setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                log.debug("onLongClick");

                // Runs startDrag on a later pass of the UI message queue, after onLongClick has
                // returned true.
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        startDrag();
                    }
                });

                return true;
            }
        });
    }

    /**
     * The ClipData is empty because the note travels as the local state (this); the drop handler
     * casts it back, reads its note data and calls stopDrag.
     */
    public void startDrag() {
        // This only requests layout; the view keeps its current pixel size until the next layout
        // pass, which is what the shadow measures.
        setDefaultLayoutParams();

        ClipData data = ClipData.newPlainText("", "");
        View.DragShadowBuilder shadow = new MyDragShadowBuilder(this);
        startDrag(data, shadow,  this, 0);

        pageView.showGridPattern();

        // Only the shadow is seen moving; stopDrag makes the view visible again.
        this.setVisibility(View.INVISIBLE);
    }

    public void prepareForDrag() {
        setDragLayoutParams();

        // HYPERLINK and AUDIO get their own enlarged icons, and every other content type gets the
        // generic drag icon.
        switch (mNoteData.getNoteContentType()) {

            case HYPERLINK: {
                log.debug("HYPERLINK icon_punctual_note_drag");
                setImageResource(R.drawable.icon_punctual_hyperlink_note_drag);
                break;
            }

            case AUDIO: {
                log.debug("AUDIO icon_punctual_vocalnote_drag");
                setImageResource(R.drawable.icon_punctual_vocal_note_drag);
                break;
            }

            case TEXT: {
                log.debug("TEXT icon_punctual_note_drag");
                setImageResource(R.drawable.icon_punctual_note_drag);
                break;
            }

            case UNKNOWN: {
                log.debug("UNKNOWN icon_punctual_note_drag");
                setImageResource(R.drawable.icon_punctual_note_drag);
                break;
            }

            case TEXTOVERLAY: {
                log.debug("TEXTOVERLAY icon_punctual_note_drag");
                setImageResource(R.drawable.icon_punctual_note_drag);
                break;
            }

        }


        pageView.showGridPattern();

        preparedForDrag = true;
    }

    /**
     * Both the drop and the drag-ended handlers call this, so it can run twice for one drag; each
     * call sets the same end state.
     */
    public void stopDrag() {
        this.setVisibility(View.VISIBLE);

        preparedForDrag = false;
        setDefaultLayoutParams();

        switch (mNoteData.getNoteContentType()) {

            case HYPERLINK: {
                log.debug("icon_punctual_note");
                setImageResource(R.drawable.icon_punctual_hyperlink_note);
                break;
            }

            case AUDIO: {
                log.debug("icon_punctual_vocalnote");
                setImageResource(R.drawable.icon_punctual_vocal_note);
                break;
            }

            case TEXT: {
                setImageResource(R.drawable.icon_punctual_note);
                break;
            }

            case UNKNOWN: {
                log.debug("icon_punctual_note");
                setImageResource(R.drawable.icon_punctual_note);
                break;
            }

            case TEXTOVERLAY: {
                log.debug("textoverlay");
                setImageResource(R.drawable.icon_punctual_note);
                break;
            }

        }

        pageView.hideGridPattern();
    }

    /**
     * Fractions of the parent size, as the drop handler computes them: for a drop at x=300 in a
     * 1000 px parent with a 100 px icon, the left edge is 250, giving 0.25.
     */
    public void setPositionInPage(float x, float y) {
        mPositionInPage.x = x;
        mPositionInPage.y = y;
    }

    public PointF getPositionInPage() {
        // Returns the held PointF itself, so changes made by a caller alter this note's stored
        // position.
        return mPositionInPage;
    }

    /**
     * Picks the icon by content type and copies the note's stored x and y into the page position.
     */
    public void setNoteData(INote noteData) {
        mNoteData = noteData;

        switch (mNoteData.getNoteContentType()) {

            case HYPERLINK: {
                log.debug("icon_punctual_note");
                setImageResource(R.drawable.icon_punctual_hyperlink_note);
                break;
            }

            case AUDIO: {
                log.debug("icon_punctual_vocalnote");
                setImageResource(R.drawable.icon_punctual_vocal_note);
                break;
            }

            // TEXT keeps the current image, which after init is icon_punctual_note.
            case TEXT: {
                break;
            }

            case UNKNOWN: {
                log.debug("icon_punctual_note");
                setImageResource(R.drawable.icon_punctual_note);
                break;
            }

            case TEXTOVERLAY: {
                log.debug("icon_punctual_note");
                setImageResource(R.drawable.icon_punctual_note);
                break;
            }

        }

        setPositionInPage(mNoteData.getX(), mNoteData.getY());
    }

    public INote getNoteData() {
        return mNoteData;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // The grid is hidden when the icon leaves the window, so it does not stay drawn after the
        // note is removed mid-drag.
        pageView.hideGridPattern();
    }

    public boolean isPreparedForDrag() {
        return preparedForDrag;
    }

    /**
     * Draws the drag icon matching the note's content type instead of a snapshot of the view.
     */
    private class MyDragShadowBuilder extends View.DragShadowBuilder {

        private Drawable shadow;

        private int width, height;

        public MyDragShadowBuilder(View v) {
            super(v);

            switch (mNoteData.getNoteContentType()) {

                case HYPERLINK: {
                    shadow = v.getContext().getResources().getDrawable(R.drawable.icon_punctual_hyperlink_note_drag);
                    break;
                }

                case AUDIO: {
                    shadow = v.getContext().getResources().getDrawable(R.drawable.icon_punctual_vocal_note_drag);
                    break;
                }

                case TEXT: {
                    shadow = v.getContext().getResources().getDrawable(R.drawable.icon_punctual_note_drag);
                    break;
                }

                case UNKNOWN: {
                    shadow = v.getContext().getResources().getDrawable(R.drawable.icon_punctual_note_drag);
                    break;
                }

                case TEXTOVERLAY: {
                    shadow = v.getContext().getResources().getDrawable(R.drawable.icon_punctual_note_drag);
                    break;
                }

            }
        }

        @Override
        public void onProvideShadowMetrics(Point size, Point touch) {
            // An armed view is already enlarged, so its size is used as is; otherwise (the
            // long-click path) the size is doubled, so a 128 px icon gives a 256 px shadow.
            if (PunctualNoteView.this.preparedForDrag) {
                width = getView().getWidth();
                height = getView().getHeight();
            } else {
                width = (int) (getView().getWidth() * DRAG_FACTOR);
                height = (int) (getView().getHeight() * DRAG_FACTOR);
            }

            shadow.setBounds(0, 0, width, height);

            size.set(width, height);
            // The touch point is the centre, which matches the drop handler placing the view
            // centred on the drop coordinates.
            touch.set((int)(width / 2), (int)(height / 2));
        }

        @Override
        public void onDrawShadow(Canvas canvas) {
            shadow.draw(canvas);
        }

    }

}
