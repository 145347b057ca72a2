package com.selsaria.viewerplus.graphic;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * EditText ruled like a notepad: a line under every text line, also below the last line of text
 * down to the bottom of the view.
 */
public class UnderlinedEditText extends EditText {

    private static final int LINE_COLOR = 0x40000000;

    private final Paint mLinePaint = new Paint();

    public UnderlinedEditText(Context context) {
        this(context, null);
    }

    public UnderlinedEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public UnderlinedEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setColor(LINE_COLOR);
        mLinePaint.setStrokeWidth(Math.max(1f, getResources().getDisplayMetrics().density));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int lineHeight = getLineHeight();
        int left = getPaddingLeft();
        int right = getWidth() - getPaddingRight();
        // follow the text while it scrolls
        int bottom = Math.max(getHeight(), getLineCount() * lineHeight + getPaddingTop() + getPaddingBottom()) + getScrollY();
        int baseline = getLineCount() > 0 ? getLineBounds(0, null) : getPaddingTop() + lineHeight;
        for (int y = baseline + 4; y < bottom - getPaddingBottom(); y += lineHeight) {
            canvas.drawLine(left, y, right, y, mLinePaint);
        }
        super.onDraw(canvas);
    }
}
