/*
 * Shows one issue page and what is placed on it, in a RelativeLayout whose child views are the
 * notes. RenderTask runs on one shared background thread: the base task decodes the raster for an
 * immediate image and then renders the PDF at the view's size, and addHq renders again at a
 * zoom-dependent size of up to MAX_HQ_SIDE pixels. onDraw draws the best bitmap present, then the
 * strokes, extra areas and grid. Extras, notes and stored strokes are read once in the
 * constructor, and their positions are all kept as fractions of the page, so they follow any view
 * size. Touches open the extra under the finger or, in the Reader's drawing mode, draw or erase
 * strokes, which savePaths commits or rolls back.
 */
package com.selsaria.viewerplus.viewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.pdf.PdfRenderer;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.viewer.textoverlaynotes.TextOverlayNoteView;
import com.selsaria.viewerplus.application.viewer.textoverlaynotes.pojo.TextOverlayData;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssue;
import com.selsaria.viewerplus.core.data.receivers.IssuePageDownloadedReceiver;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.HighLightWrapper;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.HighlightType;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteContentType;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IHighlight;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.INote;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IExtra;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * One page on screen. It shows the page raster at once and the page's one-page PDF, rendered with
 * PdfRenderer, as soon as it is drawn; a PDF still downloading is drawn when its page-downloaded
 * broadcast arrives. On top of the page it holds the page's punctual and text-overlay notes, the
 * marker/pen paths, the interactive areas of the page extras and, while a note is dragged, a grid.
 *
 * A PageView without a PDFPage is a blank placeholder (the empty left half next to the cover).
 */
public class PageView extends RelativeLayout {

    private static final Logger log = LoggerFactory.getLogger(PageView.class);

    /** Largest side of an HQ bitmap, in pixels. */
    private static final int MAX_HQ_SIDE = 4096;
    /**
     * Cells per side of the drag grid; 10 cells give 9 lines each way, one at every tenth of the
     * page.
     */
    private static final int GRID_CELLS = 10;
    /**
     * Extras of this type get no tap area; loadExtras keeps them apart as the page's background
     * audio.
     */
    private static final String EXTRA_TYPE_BACKGROUND_AUDIO = "backgroundAudio";

    /** One thread renders all pages, so only one PDF page is in memory at a time while rendering. */
    private static final Executor RENDER_EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * Null for the blank placeholder page; rendering and touch handling check for it before doing
     * anything.
     */
    public PDFPage mPdfPage;

    private final Reader mReader;

    /**
     * Holds the raster placeholder until the PDF is rendered, then the PDF bitmap at view size;
     * mPdfDrawn tells the two apart.
     */
    private Bitmap mPageBitmap;
    private boolean mPdfDrawn;
    /**
     * Sharper render made for the current zoom; onDraw prefers it over mPageBitmap until removeHq
     * drops it.
     */
    private Bitmap mHqBitmap;
    private RenderTask mRenderTask;
    private RenderTask mHqTask;
    /**
     * Size the last base render was started for, so onSizeChanged renders again only on a real
     * change; releaseResources zeroes both, so any later size counts as new.
     */
    private int mRenderedWidth;
    private int mRenderedHeight;

    private final Paint mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final Paint mAreaPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mAreaBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mGridPaint = new Paint();
    private final Paint mPathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect mDst = new Rect();
    private final RectF mArea = new RectF();

    private final List<IExtra> mExtras = new ArrayList<IExtra>();
    private IExtra mBackgroundAudioExtra;
    private boolean mShowAreas;
    private boolean mShowGrid;
    /**
     * Extra whose area received ACTION_DOWN; while it is set, this view keeps the rest of the
     * gesture.
     */
    private IExtra mPressedExtra;
    private float mPressX;
    private float mPressY;

    // Drawing: paths kept as fractions of the page size
    private List<DrawnPath> mSavedPaths = new ArrayList<DrawnPath>();
    /**
     * Strokes shown now, including uncommitted ones; mSavedPaths holds the ones stored last, so
     * savePaths(false) can restore them.
     */
    private List<DrawnPath> mPaths = new ArrayList<DrawnPath>();
    /**
     * Stroke of the gesture in progress; it is drawn over mPaths and moved into them on ACTION_UP.
     */
    private DrawnPath mCurrentPath;
    private int mDrawColor = Color.YELLOW;
    private int mDrawAlpha = 128;
    /**
     * Thickness in pixels at drawing time; a new stroke stores it divided by the view width, so 20
     * px on a 1000 px wide page is kept as 0.02.
     */
    private float mDrawThickness = 20f;

    /**
     * Set only while the page PDF is missing and the view is attached, so that a finished download
     * can start the render.
     */
    private IssuePageDownloadedReceiver mPageDownloadedReceiver;

    public PageView(Context context, PDFPage page, Reader reader) {
        super(context);
        mPdfPage = page;
        mReader = reader;
        // ViewGroups skip onDraw by default; this turns it on so the bitmap, strokes, areas and
        // grid get drawn.
        setWillNotDraw(false);

        mAreaPaint.setStyle(Paint.Style.FILL);
        mAreaPaint.setColor(Color.argb(60, 0, 120, 255));
        mAreaBorderPaint.setStyle(Paint.Style.STROKE);
        mAreaBorderPaint.setStrokeWidth(2f);
        mAreaBorderPaint.setColor(Color.argb(200, 0, 120, 255));
        mGridPaint.setColor(Color.argb(90, 128, 128, 128));
        mGridPaint.setStrokeWidth(1f);
        mPathPaint.setStyle(Paint.Style.STROKE);
        mPathPaint.setStrokeCap(Paint.Cap.ROUND);
        mPathPaint.setStrokeJoin(Paint.Join.ROUND);

        // Only a real page gets the white background, note drops, extras, notes and stored
        // strokes; the placeholder stays empty.
        if (mPdfPage != null && mPdfPage.pageData != null) {
            setBackgroundColor(Color.WHITE);
            setOnDragListener(new MyNoteDragListener(context));
            loadExtras();
            loadNotes();
            loadPaths();
        }
    }

    private IIssue getIssue() {
        return VPApplication.getInstance().getIssueManager().getIssue();
    }

    private IPage getPage() {
        return mPdfPage != null ? mPdfPage.pageData : null;
    }

    /*
     * RENDERING
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Zero sizes and a repeat of the size already rendered are skipped; any HQ bitmap was made
        // for the old size, so it is dropped before the new render.
        if (w > 0 && h > 0 && (w != mRenderedWidth || h != mRenderedHeight)) {
            removeHq();
            startRender();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Before the first layout the width is 0 and onSizeChanged starts the render instead;
        // after a detach, which cancels the tasks, this restarts the render unless the PDF was
        // already drawn.
        if (mPdfPage != null && !mPdfDrawn && getWidth() > 0 && mRenderTask == null) {
            startRender();
        }
        // The PDF may still be downloading; the receiver starts a render once the file is on disk.
        if (mPdfPage != null && (mPdfPage.file == null || !mPdfPage.file.exists())) {
            registerPageDownloadedReceiver();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        cancelTasks();
        unregisterPageDownloadedReceiver();
    }

    private void startRender() {
        if (mPdfPage == null || getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        if (mRenderTask != null) {
            // A cancelled AsyncTask does not get onPostExecute; the new task also replaces
            // mRenderTask, so any late result of the old one would be ignored anyway.
            mRenderTask.cancel(false);
        }
        mRenderedWidth = getWidth();
        mRenderedHeight = getHeight();
        // The raster is decoded only when nothing is shown yet; on a size change the PDF is
        // rendered again over the current bitmap, and tasks run one at a time on the shared
        // executor.
        mRenderTask = new RenderTask(mPdfPage, mRenderedWidth, mRenderedHeight, mPageBitmap == null, false);
        mRenderTask.executeOnExecutor(RENDER_EXECUTOR);
    }

    /**
     * Renders the page again at the given zoom, so it stays sharp while zoomed.
     */
    public void addHq(float scale) {
        // No HQ render is made for a zoom up to 1.05, before the base PDF is drawn, or before
        // layout.
        if (mPdfPage == null || !mPdfDrawn || scale <= 1.05f || getWidth() <= 0) {
            return;
        }
        // The factor is capped so the longer side stays within MAX_HQ_SIDE: zoom 3 on a 1600x1200
        // view gives min(3, 4096/1600 = 2.56) = 2.56, a 4096x3072 bitmap.
        float factor = Math.min(scale, (float) MAX_HQ_SIDE / Math.max(getWidth(), getHeight()));
        // On a view that is already large, the cap can bring the factor down to 1.05 or below, and
        // then no HQ render is made.
        if (factor <= 1.05f) {
            return;
        }
        if (mHqTask != null) {
            mHqTask.cancel(false);
        }
        // HQ tasks skip the raster and deliver through mHqTask instead of mRenderTask.
        mHqTask = new RenderTask(mPdfPage, (int) (getWidth() * factor), (int) (getHeight() * factor), false, true);
        mHqTask.executeOnExecutor(RENDER_EXECUTOR);
    }

    public void removeHq() {
        if (mHqTask != null) {
            mHqTask.cancel(false);
            mHqTask = null;
        }
        // The view redraws only if an HQ bitmap was shown; it falls back to mPageBitmap.
        if (mHqBitmap != null) {
            mHqBitmap = null;
            invalidate();
        }
    }

    /**
     * Clearing the bitmaps, mPdfDrawn and the rendered size lets onAttachedToWindow or the next
     * size change render the page again.
     */
    public void releaseResources() {
        cancelTasks();
        unregisterPageDownloadedReceiver();
        mHqBitmap = null;
        mPageBitmap = null;
        mPdfDrawn = false;
        mRenderedWidth = mRenderedHeight = 0;
    }

    private void cancelTasks() {
        if (mRenderTask != null) {
            mRenderTask.cancel(false);
            mRenderTask = null;
        }
        if (mHqTask != null) {
            mHqTask.cancel(false);
            mHqTask = null;
        }
    }

    private void registerPageDownloadedReceiver() {
        // Registers at most once per view; a placeholder page has no page id to match.
        if (mPageDownloadedReceiver != null || getPage() == null) {
            return;
        }
        final long pageId = getPage().getId();
        mPageDownloadedReceiver = new IssuePageDownloadedReceiver() {
            @Override
            public void onIssuePageDownloaded(long issueId, long downloadedPageId, int pageNumber,
                                              int downloadedPages, int numPages, int progress) {
                // Broadcasts come for every downloaded page and the issue id is not compared; only
                // this page id, with its PDF present, stops the listening and renders.
                if (downloadedPageId == pageId && mPdfPage.file != null && mPdfPage.file.exists()) {
                    log.debug("PDF of page " + pageId + " downloaded");
                    unregisterPageDownloadedReceiver();
                    startRender();
                }
            }
        };
        mPageDownloadedReceiver.registerReceiver(getContext());
    }

    private void unregisterPageDownloadedReceiver() {
        if (mPageDownloadedReceiver != null) {
            mPageDownloadedReceiver.unregisterReceiver(getContext());
            mPageDownloadedReceiver = null;
        }
    }

    /**
     * Renders the first page of a one-page PDF into a white bitmap of the given size.
     */
    static Bitmap renderPdf(File file, int width, int height) throws IOException {
        ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        // The renderer owns the descriptor and closes it
        PdfRenderer renderer;
        try {
            renderer = new PdfRenderer(fd);
        } catch (IOException | RuntimeException e) {
            // A constructor that failed never took the descriptor, so it is closed here before the
            // error goes on to the caller.
            fd.close();
            throw e;
        }
        try {
            // Only page 0 is rendered, as each page has its own one-page PDF.
            PdfRenderer.Page page = renderer.openPage(0);
            try {
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                // render draws the page content over the bitmap without filling it first, so the
                // white fill shows wherever the PDF paints nothing.
                bitmap.eraseColor(Color.WHITE);
                // A null clip and a null transform stretch the page to fill the whole bitmap.
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                return bitmap;
            } finally {
                page.close();
            }
        } finally {
            renderer.close();
        }
    }

    /**
     * Decodes the raster first when asked (published as progress), then renders the PDF if it is
     * there. A result of null leaves what is shown.
     */
    private class RenderTask extends AsyncTask<Void, Bitmap, Bitmap> {
        private final PDFPage page;
        private final int width;
        private final int height;
        private final boolean withRaster;
        private final boolean hq;

        RenderTask(PDFPage page, int width, int height, boolean withRaster, boolean hq) {
            this.page = page;
            this.width = width;
            this.height = height;
            this.withRaster = withRaster;
            this.hq = hq;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            // The raster goes first, so the page shows something while the slower PDF render runs;
            // it reaches the UI thread through onProgressUpdate.
            if (withRaster && page.thumbFile != null && page.thumbFile.exists()) {
                Bitmap raster = BitmapFactory.decodeFile(page.thumbFile.getAbsolutePath());
                if (raster != null) {
                    publishProgress(raster);
                }
            }
            // A missing PDF returns null, which leaves the raster on screen until the download
            // broadcast.
            if (isCancelled() || page.file == null || !page.file.exists()) {
                return null;
            }
            try {
                return renderPdf(page.file, width, height);
            } catch (Exception e) {
                log.warn("cannot render " + page.file + ": " + e);
                return null;
            } catch (OutOfMemoryError e) {
                log.warn("out of memory rendering " + page.file);
                return null;
            }
        }

        @Override
        protected void onProgressUpdate(Bitmap... values) {
            // Once the PDF is drawn, a raster must not replace it.
            if (!mPdfDrawn && values.length > 0) {
                mPageBitmap = values[0];
                invalidate();
            }
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            if (hq) {
                // Only the newest task of each kind may set its bitmap; the result of a replaced
                // task is dropped.
                if (mHqTask == this) {
                    mHqTask = null;
                    if (result != null) {
                        mHqBitmap = result;
                        invalidate();
                    }
                }
            } else if (mRenderTask == this) {
                mRenderTask = null;
                if (result != null) {
                    mPageBitmap = result;
                    mPdfDrawn = true;
                    invalidate();
                } else if (page.file == null || !page.file.exists()) {
                    if (isAttachedToWindow()) {
                        registerPageDownloadedReceiver();
                    }
                }
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        mDst.set(0, 0, w, h);
        // The HQ bitmap wins while there is one; either bitmap is scaled into the whole view.
        Bitmap bitmap = mHqBitmap != null ? mHqBitmap : mPageBitmap;
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, null, mDst, mBitmapPaint);
        }

        // onDraw runs before the child note views are drawn, so strokes, areas and grid always lie
        // under the notes.
        for (DrawnPath p : mPaths) {
            drawPath(canvas, p, w, h);
        }
        if (mCurrentPath != null) {
            drawPath(canvas, mCurrentPath, w, h);
        }

        if (mShowAreas) {
            for (IExtra extra : mExtras) {
                if (getArea(extra, mArea)) {
                    canvas.drawRect(mArea, mAreaPaint);
                    canvas.drawRect(mArea, mAreaBorderPaint);
                }
            }
        }

        if (mShowGrid) {
            for (int i = 1; i < GRID_CELLS; i++) {
                // With 10 cells on a 1000 px wide page, the vertical lines fall at 100, 200, up to
                // 900.
                float x = w * i / (float) GRID_CELLS;
                float y = h * i / (float) GRID_CELLS;
                canvas.drawLine(x, 0, x, h, mGridPaint);
                canvas.drawLine(0, y, w, y, mGridPaint);
            }
        }
    }

    private void drawPath(Canvas canvas, DrawnPath p, int w, int h) {
        mPathPaint.setColor(p.color);
        mPathPaint.setAlpha(p.alpha);
        // Thickness is stored as a fraction of the width, so a stroke keeps its look at any size:
        // 0.02 on a 500 px view is 10 px, with 1 px as the least.
        mPathPaint.setStrokeWidth(Math.max(1f, p.thickness * w));
        canvas.drawPath(p.toPath(w, h), mPathPaint);
    }

    /*
     * EXTRAS
     */
    private void loadExtras() {
        IPage page = getPage();
        List<IExtra> extras = getIssue().getExtrasForPageId(page.getIssueId(), page.getId());
        if (extras == null) {
            return;
        }
        boolean restrictedUser = VPApplication.getInstance().getUserManager().isRestrictedUser();
        for (IExtra extra : extras) {
            // A restricted extra is kept only when the user manager reports a restricted user;
            // unrestricted extras are kept for everyone.
            if (extra.isRestricted() && !restrictedUser) {
                continue;
            }
            // Background audio gets no tap area; only one extra of this type is kept, the last one
            // when there are several.
            if (EXTRA_TYPE_BACKGROUND_AUDIO.equals(extra.getExtraType())) {
                mBackgroundAudioExtra = extra;
            } else {
                mExtras.add(extra);
            }
        }
    }

    /**
     * The extra's area in view pixels; false when it has none.
     */
    private boolean getArea(IExtra extra, RectF out) {
        // An extra needs a positive width and height to have an area; without one it is neither
        // drawn nor tappable.
        if (extra.getWidth() <= 0 || extra.getHeight() <= 0) {
            return false;
        }
        float w = getWidth();
        float h = getHeight();
        // x, y, width and height are fractions of the page: x 0.1 with width 0.3 on a 1000 px wide
        // view spans 100 to 400 px.
        out.set(extra.getX() * w, extra.getY() * h, (extra.getX() + extra.getWidth()) * w,
                (extra.getY() + extra.getHeight()) * h);
        return true;
    }

    private IExtra findExtraAt(float x, float y) {
        // The search runs from the end, so where areas overlap the extra listed last wins, which
        // is also the one drawn on top.
        for (int i = mExtras.size() - 1; i >= 0; i--) {
            IExtra extra = mExtras.get(i);
            if (getArea(extra, mArea) && mArea.contains(x, y)) {
                return extra;
            }
        }
        return null;
    }

    public void showAreasLayer() {
        mShowAreas = true;
        invalidate();
    }

    public void toggleAreasLayer() {
        mShowAreas = !mShowAreas;
        invalidate();
    }

    /**
     * The background audio extra of this page, or null.
     */
    public IExtra getExtraAudioBackground() {
        return mBackgroundAudioExtra;
    }

    /**
     * Where the background audio plays from: a file of the issue extras for an embedded extra,
     * else its URL. Null when the page has none.
     */
    public String getBackgroundAudioResourcePath() {
        if (mBackgroundAudioExtra == null || mBackgroundAudioExtra.getUrl() == null) {
            return null;
        }
        // For an embedded extra the url is a file name inside the issue extras folder, and an
        // absolute path is returned.
        if (mBackgroundAudioExtra.isEmbedded()) {
            File dir = VPApplication.getInstance().getFileManager().getIssueExtrasDir(getPage().getIssueId());
            return new File(dir, mBackgroundAudioExtra.getUrl()).getAbsolutePath();
        }
        return mBackgroundAudioExtra.getUrl();
    }

    /*
     * NOTES
     */
    private void loadNotes() {
        IPage page = getPage();
        IIssue issue = getIssue();
        List<INote> punctualNotes = issue.getPunctualNotes(page.getIssueId(), page.getId());
        if (punctualNotes != null) {
            for (INote note : punctualNotes) {
                // Text overlays among the punctual notes are skipped here; text overlays come only
                // from the page notes below.
                if (note.getNoteContentType() != NoteContentType.TEXTOVERLAY) {
                    addNote(note);
                }
            }
        }
        List<INote> pageNotes = issue.getNotesForPageId(page.getIssueId(), page.getId());
        if (pageNotes != null) {
            for (INote note : pageNotes) {
                if (note.getNoteContentType() == NoteContentType.TEXTOVERLAY) {
                    addTextOvelayNote(note);
                }
            }
        }
    }

    public PunctualNoteView addNote(INote note) {
        // Notes are plain child views; onMeasure and onLayout size and place them, so no layout
        // params are set here.
        PunctualNoteView noteView = new PunctualNoteView(getContext(), this);
        noteView.setNoteData(note);
        addView(noteView);
        return noteView;
    }

    public void removeNote(int noteId) {
        // The loop runs backwards, so a removal does not shift the children still to check; every
        // view with that id is removed.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child instanceof PunctualNoteView && ((PunctualNoteView) child).getNoteData().getId() == noteId) {
                removeView(child);
            }
        }
    }

    public TextOverlayNoteView addTextOvelayNote(INote note) {
        TextOverlayNoteView noteView = new TextOverlayNoteView(getContext(), this);
        noteView.setNoteData(note);
        addView(noteView);
        return noteView;
    }

    public void editTextOvelayNote(int noteId, INote note) {
        TextOverlayNoteView noteView = findTextOverlayNoteView(noteId);
        if (noteView != null) {
            noteView.setNoteData(note);
            // onMeasure reads the note's stored size, which may have changed, so a new measure and
            // layout pass is needed.
            requestLayout();
        }
    }

    public void removeTextOverlayNote(int noteId) {
        TextOverlayNoteView noteView = findTextOverlayNoteView(noteId);
        if (noteView != null) {
            removeView(noteView);
        }
    }

    private TextOverlayNoteView findTextOverlayNoteView(int noteId) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof TextOverlayNoteView && ((TextOverlayNoteView) child).getNoteData().getId() == noteId) {
                return (TextOverlayNoteView) child;
            }
        }
        return null;
    }

    /**
     * A text overlay was resized by the user: its new size is stored in the note as fractions of
     * the page. Size changes that come from laying out the page again keep the same fractions and
     * save nothing.
     */
    public void onTextOverlayNoteViewSizeChanged(TextOverlayNoteView noteView, int w, int h, int oldw, int oldh) {
        // A dropped note is laid out while still hidden by its drag; only a visible resize counts
        if (oldw == 0 || oldh == 0 || getWidth() == 0 || getHeight() == 0 || noteView.getVisibility() != VISIBLE) {
            return;
        }
        int margin = getTextOverlayMargin();
        INote note = noteView.getNoteData();
        TextOverlayData data = TextOverlayData.parseData(note.getData());
        // The stored size leaves out the margin on each side: a 260 px wide view with 10 px
        // margins on a 1000 px page stores 0.24.
        float width = (w - 2 * margin) / (float) getWidth();
        float height = (h - 2 * margin) / (float) getHeight();
        // A difference under one pixel each way comes from the int cast in onMeasure, not from a
        // resize, and nothing is saved.
        if (Math.abs(width - data.width) * getWidth() < 1 && Math.abs(height - data.height) * getHeight() < 1) {
            return;
        }
        data.width = width;
        data.height = height;
        note.setData(data.toJsonString());
        getIssue().saveNote(note);
        log.debug("text overlay " + note.getId() + " resized to " + width + " x " + height);
    }

    private int getTextOverlayMargin() {
        return getResources().getDimensionPixelSize(R.dimen.textoverlay_margin);
    }

    public void showGridPattern() {
        mShowGrid = true;
        invalidate();
    }

    public void hideGridPattern() {
        mShowGrid = false;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();
        int margin = getTextOverlayMargin();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Text overlays get an exact size from their stored fractions plus a margin on each
            // side, replacing what RelativeLayout measured: 0.24 of a 1000 px page with 10 px
            // margins gives 260 px.
            if (child instanceof TextOverlayNoteView && ((TextOverlayNoteView) child).getNoteData() != null) {
                TextOverlayNoteView noteView = (TextOverlayNoteView) child;
                int nw = (int) (noteView.getNoteWidth() * w) + 2 * margin;
                int nh = (int) (noteView.getNoteHeight() * h) + 2 * margin;
                // Math.max keeps a negative computed size from being passed as a measure spec.
                child.measure(MeasureSpec.makeMeasureSpec(Math.max(nw, 0), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(Math.max(nh, 0), MeasureSpec.EXACTLY));
            }
        }
    }

    /**
     * Notes are placed by their stored position, the top-left corner as fractions of the page.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // super.onLayout runs first, and the notes are then placed again, so their positions come
        // from the page fractions rather than from RelativeLayout rules.
        super.onLayout(changed, l, t, r, b);
        int w = r - l;
        int h = b - t;
        int margin = getTextOverlayMargin();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof PunctualNoteView) {
                PunctualNoteView noteView = (PunctualNoteView) child;
                // A punctual note puts its top-left corner at the stored point: 0.5, 0.25 on an
                // 800x1000 page is 400, 250.
                int x = (int) (noteView.getPositionInPage().x * w);
                int y = (int) (noteView.getPositionInPage().y * h);
                child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
            } else if (child instanceof TextOverlayNoteView) {
                TextOverlayNoteView noteView = (TextOverlayNoteView) child;
                // A text overlay is shifted up and left by the margin, so its content starts at
                // the stored point, matching the size kept by onTextOverlayNoteViewSizeChanged.
                int x = (int) (noteView.getPositionInPage().x * w) - margin;
                int y = (int) (noteView.getPositionInPage().y * h) - margin;
                child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
            }
        }
    }

    /*
     * DRAWING
     */
    /**
     * Sets the stroke of the next paths: colour, alpha (0-255) and thickness in pixels.
     */
    public void prepareDraw(int color, int alpha, float thickness) {
        mDrawColor = color;
        mDrawAlpha = alpha;
        mDrawThickness = thickness;
    }

    /**
     * Ends a drawing session. With commit the paths on the page are stored as the page's
     * highlights, else the page goes back to the paths stored last.
     */
    public void savePaths(boolean commit) {
        // A stroke in progress is dropped whether the session is committed or not.
        mCurrentPath = null;
        if (getPage() == null) {
            return;
        }
        if (commit) {
            // The whole current list is stored, so erased strokes leave storage too; the copy into
            // mSavedPaths then matches what was stored.
            storePaths();
            mSavedPaths = new ArrayList<DrawnPath>(mPaths);
        } else {
            // A copy is made, so later edits to mPaths leave mSavedPaths intact for the next
            // rollback.
            mPaths = new ArrayList<DrawnPath>(mSavedPaths);
        }
        invalidate();
    }

    /**
     * Removes every path from the page; the removal is stored only by savePaths(true).
     */
    public void cancelPathsAndInvalidate() {
        // Only the shown list is replaced; mSavedPaths keeps the stored strokes, so
        // savePaths(false) brings them back.
        mPaths = new ArrayList<DrawnPath>();
        mCurrentPath = null;
        invalidate();
    }

    private void loadPaths() {
        IPage page = getPage();
        List<IHighlight> highlights = getIssue().getHighlightsForReferenceId(page.getIssueId(), page.getId());
        if (highlights == null) {
            return;
        }
        for (IHighlight highlight : highlights) {
            // Only PAGE highlights are strokes; fromJson returns null for unreadable or empty
            // ones, and those are skipped.
            if (HighlightType.PAGE.equals(highlight.getType())) {
                DrawnPath p = DrawnPath.fromJson(highlight.getData());
                if (p != null) {
                    mSavedPaths.add(p);
                }
            }
        }
        mPaths = new ArrayList<DrawnPath>(mSavedPaths);
    }

    private void storePaths() {
        IPage page = getPage();
        String appId = VPApplication.getInstance().getVPConfiguration().getAppId();
        List<IHighlight> highlights = new ArrayList<IHighlight>();
        for (DrawnPath p : mPaths) {
            // Each stroke becomes one highlight, and the whole page's list is saved in one call.
            highlights.add(new HighLightWrapper(HighlightType.PAGE, page.getId(), page.getIssueId(), appId, p.toJson()));
        }
        getIssue().saveHighlights(page.getIssueId(), page.getId(), highlights);
    }

    private void eraseAt(float fx, float fy) {
        // The touch radius is in page fractions: the stroke thickness over the view width, but
        // never below 0.02; 20 px on a 500 px view gives 0.04.
        float tolerance = Math.max(mDrawThickness / Math.max(getWidth(), 1), 0.02f);
        boolean removed = false;
        for (int i = mPaths.size() - 1; i >= 0; i--) {
            // Only the stored points are tested, each within a square of the tolerance, not the
            // segments between them; every stroke near the touch is removed, not just one.
            if (mPaths.get(i).isNear(fx, fy, tolerance)) {
                mPaths.remove(i);
                removed = true;
            }
        }
        if (removed) {
            invalidate();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Placeholder pages and views not yet laid out pass touches on, since the fractions below
        // divide by the size.
        if (getPage() == null || getWidth() == 0 || getHeight() == 0) {
            return super.onTouchEvent(event);
        }
        if (mReader != null && mReader.getMode() == Reader.Mode.DRAWING) {
            return onDrawTouch(event);
        }

        // Taps on the areas of the extras
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mPressedExtra = findExtraAt(event.getX(), event.getY());
                mPressX = event.getX();
                mPressY = event.getY();
                // ACTION_DOWN is claimed only over an extra, so other touches go on to the default
                // handling.
                return mPressedExtra != null || super.onTouchEvent(event);
            case MotionEvent.ACTION_UP:
                if (mPressedExtra != null) {
                    int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                    // It counts as a tap only if the finger stayed within the touch slop of where
                    // it went down; a drag over an extra opens nothing.
                    if (Math.abs(event.getX() - mPressX) < slop && Math.abs(event.getY() - mPressY) < slop) {
                        VPApplication.getInstance().getExtraActionController()
                                .onExtraClicked(getContext(), getPage(), mPressedExtra);
                    }
                    mPressedExtra = null;
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                mPressedExtra = null;
                break;
            default:
                // Events during a press on an extra are consumed, so the gesture stays with this
                // view until UP or CANCEL.
                if (mPressedExtra != null) {
                    return true;
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    private boolean onDrawTouch(MotionEvent event) {
        // Points are kept as fractions of the page, so strokes survive size and zoom changes.
        float fx = event.getX() / getWidth();
        float fy = event.getY() / getHeight();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) {
                    // Stops any parent from intercepting the rest of the gesture while drawing.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                mReader.onStartDraw(this);
                if (mReader.isDeleteMode()) {
                    eraseAt(fx, fy);
                } else {
                    // The thickness is stored as a fraction of the view width, which drawPath
                    // multiplies back.
                    mCurrentPath = new DrawnPath(mDrawColor, mDrawAlpha, mDrawThickness / getWidth());
                    mCurrentPath.add(fx, fy);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mReader.isDeleteMode()) {
                    eraseAt(fx, fy);
                } else if (mCurrentPath != null) {
                    if (mReader.isManhattanMode()) {
                        // Straight horizontal or vertical line from the first point
                        float x0 = mCurrentPath.points.get(0);
                        float y0 = mCurrentPath.points.get(1);
                        // The distances are compared in pixels, not fractions, so the line follows
                        // the larger on-screen movement: 100 px right and 40 px down gives a
                        // horizontal line.
                        boolean horizontal = Math.abs(fx - x0) * getWidth() >= Math.abs(fy - y0) * getHeight();
                        // Each move keeps only the first point and one end point, so the path
                        // stays a single straight segment.
                        mCurrentPath.reset(x0, y0);
                        mCurrentPath.add(horizontal ? fx : x0, horizontal ? y0 : fy);
                    } else {
                        // Batched historical points are added too, so a fast stroke keeps its
                        // curve.
                        for (int i = 0; i < event.getHistorySize(); i++) {
                            mCurrentPath.add(event.getHistoricalX(i) / getWidth(), event.getHistoricalY(i) / getHeight());
                        }
                        mCurrentPath.add(fx, fy);
                    }
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mCurrentPath != null) {
                    // A tap leaves a single point, which toPath turns into a bare moveTo that
                    // draws nothing; doubling it gives a dot with the round cap.
                    if (mCurrentPath.size() == 1) {
                        mCurrentPath.add(fx, fy);
                    }
                    mPaths.add(mCurrentPath);
                    mCurrentPath = null;
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled stroke is dropped, not added to mPaths.
                mCurrentPath = null;
                invalidate();
                break;
            default:
                break;
        }
        // In drawing mode every event is consumed.
        return true;
    }

    /**
     * A marker or pen stroke, with points and thickness as fractions of the page size.
     */
    static class DrawnPath {
        final int color;
        final int alpha;
        final float thickness;
        /**
         * Flat list of x, y pairs as page fractions: x0, y0, x1, y1, and so on.
         */
        final List<Float> points = new ArrayList<Float>();

        DrawnPath(int color, int alpha, float thickness) {
            this.color = color;
            this.alpha = alpha;
            this.thickness = thickness;
        }

        void add(float x, float y) {
            points.add(x);
            points.add(y);
        }

        void reset(float x, float y) {
            points.clear();
            add(x, y);
        }

        int size() {
            return points.size() / 2;
        }

        Path toPath(int w, int h) {
            Path path = new Path();
            // The loop stops at the last full pair, so a trailing odd value is ignored.
            for (int i = 0; i + 1 < points.size(); i += 2) {
                float x = points.get(i) * w;
                float y = points.get(i + 1) * h;
                if (i == 0) {
                    path.moveTo(x, y);
                } else {
                    path.lineTo(x, y);
                }
            }
            return path;
        }

        boolean isNear(float x, float y, float tolerance) {
            for (int i = 0; i + 1 < points.size(); i += 2) {
                if (Math.abs(points.get(i) - x) <= tolerance && Math.abs(points.get(i + 1) - y) <= tolerance) {
                    return true;
                }
            }
            return false;
        }

        String toJson() {
            try {
                JSONObject json = new JSONObject();
                json.put("color", color);
                json.put("alpha", alpha);
                json.put("thickness", (double) thickness);
                JSONArray array = new JSONArray();
                for (Float f : points) {
                    array.put((double) f);
                }
                json.put("points", array);
                return json.toString();
            } catch (JSONException e) {
                // On a JSON error the stroke is stored as an empty object, which fromJson later
                // rejects for its missing keys.
                return "{}";
            }
        }

        static DrawnPath fromJson(String data) {
            if (data == null) {
                return null;
            }
            try {
                JSONObject json = new JSONObject(data);
                // Any missing key throws, so a stroke is read whole or not at all.
                DrawnPath p = new DrawnPath(json.getInt("color"), json.getInt("alpha"), (float) json.getDouble("thickness"));
                JSONArray array = json.getJSONArray("points");
                for (int i = 0; i < array.length(); i++) {
                    p.points.add((float) array.getDouble(i));
                }
                // A stroke with no points counts as unreadable.
                return p.size() > 0 ? p : null;
            } catch (JSONException e) {
                log.warn("bad page path: " + data);
                return null;
            }
        }
    }
}
