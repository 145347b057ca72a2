/*
 * A note view placed on a page, drawn from the JSON data stored in its INote. setText parses that
 * data into text, background colour, font size and font colour. When it has a PageView, it
 * forwards size changes to it, shows or hides the page's grid as resize mode turns on or off, and
 * on a tap outside resize mode broadcasts a request naming the note, with a minimum size given as
 * a fraction of the page. The position is kept as page fractions, centred until setNoteData copies
 * the note's X and Y.
 */
package com.selsaria.viewerplus.application.viewer.textoverlaynotes;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

import com.selsaria.logger.LogcatWrapper;
import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.viewer.textoverlaynotes.pojo.TextOverlayData;
import com.selsaria.viewerplus.core.data.receivers.TextOverlayRequestReceiver;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.INote;
import com.selsaria.viewerplus.viewer.PageView;

public class TextOverlayNoteView extends TextViewExpandable {

    private static final Logger log = LoggerFactory.getLogger(TextOverlayNoteView.class, LogcatWrapper.LogcatWrapperMode.FORCE_DISABLED);

    private INote mNoteData;
    /**
     * Position as page fractions, 0.5/0.5 being the centre until setNoteData sets the note's own
     * values.
     */
    private PointF mPositionInPage;
    private PageView pageView;

    /**
     * Callback shape for size changes, with new and old width and height; init passes the same
     * arguments to the page view.
     */
    public interface OnTextOverlayNoteViewSizeChangedListener {
        void onTextOverlayNoteViewSizeChanged(TextOverlayNoteView noteView, int w, int h, int oldw, int oldh);
    }


    /**
     * The only constructor that sets pageView; the layout constructors leave it null, so size
     * forwarding, grid toggling and the tap broadcast are skipped for them.
     */
    public TextOverlayNoteView(Context context, PageView pageView) {
        super(context);
        this.pageView=pageView;
        init();
    }

    public TextOverlayNoteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TextOverlayNoteView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }


    private void init() {
        mPositionInPage = new PointF(0.5f, 0.5f);

        // Lets the page view react whenever this view is laid out at a new size.
        setOnSizeChangedListener(new OnSizeChangedListener() {
            @Override
            public void onSizeChanged(int w, int h, int oldw, int oldh) {
                if (pageView!=null){
                    log.debug("setOnSizeChangedListener");
                    pageView.onTextOverlayNoteViewSizeChanged(TextOverlayNoteView.this, w, h, oldw, oldh);
                }
            }
        });

        setOnClickListener(new View.OnClickListener(){
             @Override
             public void onClick(View view) {
                 // Outside resize mode, and with a page view, a tap broadcasts a request for this note,
                 // with the minimum size given as a fraction of the page. For example, a 120px minimum
                 // width on a 600px page gives 0.2.
                 if (!enableResizeMode && pageView != null) {
                     float width = getResources().getDimension(R.dimen.textoverlay_min_width) / pageView.getWidth();
                     float height = getResources().getDimension(R.dimen.textoverlay_min_height) / pageView.getHeight();
                     TextOverlayRequestReceiver.sendBroadcast(getContext(), mNoteData.getIssueId(), mNoteData.getObjectId(), mNoteData.getId(),
                         mNoteData.getNoteContentType(), width, height);
                 }
             }
        });
    }

    /**
     * Applies the note's stored data and turns on resize mode, which also shows the page grid.
     * Needs setNoteData first, since it reads mNoteData.
     */
    public void prepareForDrag() {
        switch(mNoteData.getNoteContentType()){
            case TEXTOVERLAY:
                log.debug("TEXTOVERLAY icon_punctual_note_drag");
                setText(mNoteData.getData());
                break;
        }
        enableResizeMode(true);
        preparedForDrag=true;
    }


    @Override
    public void enableResizeMode(boolean enable) {
        super.enableResizeMode(enable);
        if (pageView != null){
            if (enable){
                pageView.showGridPattern();
            }else{
                pageView.hideGridPattern();
            }
        }
    }

    /**
     * Only makes the view visible again; resize mode is left as it is.
     */
    public void stopDrag() {
        setVisibility(VISIBLE);
    }


    public void setPositionInPage(float x, float y) {
        mPositionInPage.x = x;
        mPositionInPage.y = y;
    }

    public PointF getPositionInPage() {
        return mPositionInPage;
    }


    /**
     * Passes the stored JSON, not plain text, to setText, which parses it; then copies the note's
     * position.
     */
    public void setNoteData(INote noteData) {
        mNoteData = noteData;
        switch(mNoteData.getNoteContentType()){
            case TEXTOVERLAY:
                log.debug("icon_punctual_note");
                setText(mNoteData.getData());
                break;
        }
        setPositionInPage(mNoteData.getX(), mNoteData.getY());
    }

    public INote getNoteData() {
        return mNoteData;
    }

    /**
     * Expects a TextOverlayData JSON string: the parsed text, background colour, font size and
     * font colour are applied together, so plain text passed in is treated as that JSON.
     */
    @Override
    public void setText(CharSequence text) {
        final TextOverlayData data = TextOverlayData.parseData(text.toString());
        log.info("Set textOverlay params: bgColor:%s fontSize:%s fontColor:%s", data.backgroundColor, data.fontSize, data.fontColor);
        super.setText(data.text);
        super.setBackgroundColor(data.backgroundColor);
        super.setTextSize(data.fontSize);
        super.setTextColor(data.fontColor);

        invalidate();
    }



    /**
     * Parses the stored data on each call and returns the note's width; getNoteHeight does the
     * same for the height. Both need setNoteData first.
     */
    public float getNoteWidth(){
        final TextOverlayData data = TextOverlayData.parseData(mNoteData.getData());
        return data.width;
    }

    public float getNoteHeight(){
        final TextOverlayData data = TextOverlayData.parseData(mNoteData.getData());
        return data.height;
    }
}
