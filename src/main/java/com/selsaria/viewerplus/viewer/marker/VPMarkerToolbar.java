/*
 * Holds the drawing settings for two modes, MARKER and PEN: colour, opacity and thickness for
 * each, plus one shared straight-line flag and an eraser toggle. Getters always read the slot of
 * the current mode, so setMode() switches which selections apply. Each toolbar button dismisses
 * any open popup and then builds a new one from the current selections. Choosing an item writes
 * the current mode's slot, redraws the bar buttons through refreshButtons() and closes the popup.
 * Selections are read from shared preferences when the view is constructed and written back only
 * when savePreferences() is called. Deleting all paths and finishing are passed to the listeners
 * set from outside.
 */
package com.selsaria.viewerplus.viewer.marker;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;

/**
 * Toolbar shown while drawing on pages with the marker or the pen. It holds, for each mode, the
 * colour, opacity and thickness of the next stroke, plus the Manhattan mode (strokes snapped to
 * horizontal or vertical lines) and the eraser. Each stroke reads them when it starts; paths are
 * drawn and kept by the page views.
 * <p>
 * Buttons: colour (with opacity), thickness, Manhattan mode, eraser, delete all (after a
 * confirmation) and done. Selections are stored in shared preferences by savePreferences().
 */
public class VPMarkerToolbar extends LinearLayout {

    private static final Logger log = LoggerFactory.getLogger(VPMarkerToolbar.class);

    /**
     * Per-mode keys add the mode name to a prefix, for example "color_MARKER" or "alpha_PEN". Only
     * the Manhattan flag uses a single key.
     */
    private static final String PREFERENCES = "marker_toolbar_prefs";
    private static final String PREF_COLOR = "color_";
    private static final String PREF_ALPHA = "alpha_";
    private static final String PREF_THICKNESS = "thickness_";
    private static final String PREF_MANHATTAN = "manhattan_mode";

    /**
     * ARGB values whose top byte is the alpha, so the bar and the popups are partly see-through
     * over the page.
     */
    private static final int BAR_COLOR = 0xcc222222;
    private static final int POPUP_COLOR = 0xee333333;
    private static final int ACTIVE_COLOR = 0xff1e88e5;

    /**
     * The ordinal indexes mColors, mAlphas and mThicknesses. Each array needs one entry per
     * constant, because loading and saving loop over every value.
     */
    public enum MarkerMode {
        MARKER, PEN
    }

    public interface OnDoneClickListener {
        void onDone();
    }

    /**
     * Colours offered for strokes. getColor() is opaque; the opacity comes from
     * getSelectedAlpha().
     */
    public enum MarkerColor {
        YELLOW(0xffffeb3b), GREEN(0xff4caf50), BLUE(0xff2196f3), RED(0xfff44336), ORANGE(0xffff9800),
        PINK(0xffe91e63), BLACK(0xff000000), WHITE(0xffffffff);

        private final int color;

        MarkerColor(int color) {
            this.color = color;
        }

        public int getColor() {
            return color;
        }
    }

    /**
     * Stroke widths. getThickness() is in pixels of the current screen.
     */
    public enum MarkerThickness {
        /**
         * Sizes are in dp. With a display density of 2.0, MEDIUM gives round(5 * 2.0) = 10 px.
         */
        THIN(2), MEDIUM(5), THICK(10), EXTRA_THICK(20);

        private final int dp;

        MarkerThickness(int dp) {
            this.dp = dp;
        }

        public int getThickness() {
            // Uses the system display metrics rather than the view's own resources, so the static
            // enum can convert without a Context.
            return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                    android.content.res.Resources.getSystem().getDisplayMetrics()));
        }
    }

    /** Shown by the colour button: colour swatches and an opacity bar. */
    public PopupWindow selectColorPopup;
    /** Shown by the thickness button. */
    public PopupWindow selectThicknessPopup;
    /** Confirmation shown by the delete-all button. */
    public PopupWindow deleteAllPopup;
    /** Shown by the Manhattan button: free-hand or straight strokes. */
    public PopupWindow manhattanModePopup;

    /**
     * MARKER until setMode() is called, so the marker slots apply first.
     */
    private MarkerMode mMode = MarkerMode.MARKER;

    // Selections, indexed by MarkerMode ordinal
    private final MarkerColor[] mColors = {MarkerColor.YELLOW, MarkerColor.BLUE};
    /**
     * The defaults make the marker translucent at 100 and the pen opaque at 255.
     */
    private final int[] mAlphas = {100, 255};
    private final MarkerThickness[] mThicknesses = {MarkerThickness.EXTRA_THICK, MarkerThickness.THIN};

    private boolean mManhattanMode = false;
    /**
     * Eraser toggle. Clicking the eraser button flips it and setMode() clears it. Callers read it
     * through isDeleteActive().
     */
    private boolean mDeleteActive = false;

    private OnDoneClickListener mOnDoneClickListener;
    private OnClickListener mOnDeleteAllClickListener;

    private View mColorButton;
    private View mThicknessButton;
    private TextView mManhattanButton;
    private TextView mEraserButton;
    private TextView mDeleteAllButton;
    private TextView mDoneButton;

    public VPMarkerToolbar(Context context) {
        super(context);
        init();
    }

    public VPMarkerToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VPMarkerToolbar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * The order matters. Stored preferences are loaded before any button is built, and
     * refreshButtons() runs last because it sets backgrounds on every button field.
     */
    private void init() {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        setBackgroundColor(BAR_COLOR);
        int pad = dp(4);
        setPadding(pad, pad, pad, pad);
        // Touches on the bar must not reach the page being drawn on.
        setClickable(true);

        loadPreferences();

        mColorButton = new View(getContext());
        // Buttons appear in the order they are added: colour, thickness, Manhattan, eraser, clear,
        // done.
        addButton(mColorButton, dp(40));
        mColorButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any other open popup is closed first. A new popup is then built so its highlight
                // shows the current mode's selection. The field is assigned before showing,
                // because the swatch listeners dismiss through it.
                dismissPopups();
                selectColorPopup = createColorPopup();
                showPopup(selectColorPopup, v);
            }
        });

        mThicknessButton = new View(getContext());
        addButton(mThicknessButton, dp(40));
        mThicknessButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPopups();
                selectThicknessPopup = createThicknessPopup();
                showPopup(selectThicknessPopup, v);
            }
        });

        mManhattanButton = createTextButton("\u2514");
        mManhattanButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPopups();
                manhattanModePopup = createManhattanPopup();
                showPopup(manhattanModePopup, v);
            }
        });

        mEraserButton = createTextButton("Eraser");
        mEraserButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPopups();
                // Only the flag changes here. The bar button's highlight comes from
                // refreshButtons().
                mDeleteActive = !mDeleteActive;
                refreshButtons();
            }
        });

        mDeleteAllButton = createTextButton("Clear");
        mDeleteAllButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPopups();
                deleteAllPopup = createDeleteAllPopup();
                showPopup(deleteAllPopup, v);
            }
        });

        mDoneButton = createTextButton("Done");
        mDoneButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPopups();
                // With no listener set, Done only closes the popups.
                if (mOnDoneClickListener != null) {
                    mOnDoneClickListener.onDone();
                }
            }
        });

        refreshButtons();
    }

    /**
     * Switches to the selections of the given mode. The eraser is turned off.
     */
    public void setMode(MarkerMode mode) {
        log.debug("setMode " + mode);
        mMode = mode;
        // Leaving eraser mode on a mode switch stops the next touch in the new mode from erasing.
        mDeleteActive = false;
        dismissPopups();
        refreshButtons();
    }

    public void setOnDoneClickListener(OnDoneClickListener listener) {
        mOnDoneClickListener = listener;
    }

    /**
     * Called, with the confirming button, once the user confirms deleting all paths.
     */
    public void setOnDeleteAllClickListener(OnClickListener listener) {
        mOnDeleteAllClickListener = listener;
    }

    public boolean isManhattanMode() {
        return mManhattanMode;
    }

    public boolean isDeleteActive() {
        return mDeleteActive;
    }

    /**
     * Each getter reads the slot at mMode's ordinal, so the value returned depends on the mode
     * current at call time.
     */
    public MarkerColor getSelectedColor() {
        return mColors[mMode.ordinal()];
    }

    /**
     * Opacity of the next stroke, 0-255.
     */
    public int getSelectedAlpha() {
        return mAlphas[mMode.ordinal()];
    }

    public MarkerThickness getSelectedThickness() {
        return mThicknesses[mMode.ordinal()];
    }

    public void savePreferences() {
        // Enum constants are stored by name and alpha as an int. apply() writes in the background
        // and does not report failure.
        SharedPreferences.Editor editor = getContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit();
        for (MarkerMode mode : MarkerMode.values()) {
            int i = mode.ordinal();
            editor.putString(PREF_COLOR + mode.name(), mColors[i].name());
            editor.putInt(PREF_ALPHA + mode.name(), mAlphas[i]);
            editor.putString(PREF_THICKNESS + mode.name(), mThicknesses[i].name());
        }
        editor.putBoolean(PREF_MANHATTAN, mManhattanMode);
        editor.apply();
    }

    private void loadPreferences() {
        SharedPreferences prefs = getContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        for (MarkerMode mode : MarkerMode.values()) {
            int i = mode.ordinal();
            // Colour and thickness share one try block. If the stored colour name is unknown, the
            // thickness line is skipped too, and both keep the values they had before.
            try {
                mColors[i] = MarkerColor.valueOf(prefs.getString(PREF_COLOR + mode.name(), mColors[i].name()));
                mThicknesses[i] = MarkerThickness.valueOf(prefs.getString(PREF_THICKNESS + mode.name(), mThicknesses[i].name()));
            } catch (IllegalArgumentException e) {
                log.warn("Ignoring stored marker preference: " + e);
            }
            // Read outside the try, so a bad enum name does not stop the stored alpha from
            // loading.
            mAlphas[i] = prefs.getInt(PREF_ALPHA + mode.name(), mAlphas[i]);
        }
        mManhattanMode = prefs.getBoolean(PREF_MANHATTAN, mManhattanMode);
    }

    /*
     * Popups
     */

    private PopupWindow createColorPopup() {
        LinearLayout content = createPopupContent();

        LinearLayout swatches = new LinearLayout(getContext());
        swatches.setOrientation(HORIZONTAL);
        for (final MarkerColor color : MarkerColor.values()) {
            View swatch = new View(getContext());
            // The selected colour's swatch gets a thicker ACTIVE_COLOR ring, from createCircle().
            swatch.setBackground(createCircle(color.getColor(), color == getSelectedColor()));
            LayoutParams params = new LayoutParams(dp(36), dp(36));
            params.setMargins(dp(4), dp(4), dp(4), dp(4));
            swatches.addView(swatch, params);
            swatch.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Writes the slot of the mode current at click time, not the mode current when
                    // the popup was built.
                    mColors[mMode.ordinal()] = color;
                    refreshButtons();
                    // Reads the field at click time. By then the colour button's handler has
                    // stored this popup in it.
                    selectColorPopup.dismiss();
                }
            });
        }
        content.addView(swatches);

        TextView label = createLabel("Opacity");
        content.addView(label);
        SeekBar alphaBar = new SeekBar(getContext());
        // Below 30 a stroke would hardly be visible.
        alphaBar.setMax(255 - 30);
        // The bar runs 0..225 and maps to alpha 30..255. A stored alpha of 100 shows as progress
        // 70, and progress 225 gives 255.
        alphaBar.setProgress(getSelectedAlpha() - 30);
        alphaBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // setProgress() above also fires this callback with fromUser false. Ignoring those
                // calls keeps the stored alpha from being rewritten.
                if (fromUser) {
                    mAlphas[mMode.ordinal()] = progress + 30;
                    refreshButtons();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        content.addView(alphaBar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return createPopup(content);
    }

    private PopupWindow createThicknessPopup() {
        LinearLayout content = createPopupContent();
        for (final MarkerThickness thickness : MarkerThickness.values()) {
            View item = new View(getContext());
            item.setBackground(new ThicknessDrawable(thickness.getThickness(), Color.WHITE,
                    thickness == getSelectedThickness() ? ACTIVE_COLOR : Color.TRANSPARENT));
            content.addView(item, new LayoutParams(dp(120), dp(40)));
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mThicknesses[mMode.ordinal()] = thickness;
                    refreshButtons();
                    selectThicknessPopup.dismiss();
                }
            });
        }
        return createPopup(content);
    }

    private PopupWindow createManhattanPopup() {
        LinearLayout content = createPopupContent();
        TextView free = createLabel("Free hand");
        TextView straight = createLabel("Straight lines (horizontal / vertical)");
        // Exactly one of the two rows is highlighted, chosen by the current flag.
        free.setBackgroundColor(mManhattanMode ? Color.TRANSPARENT : ACTIVE_COLOR);
        straight.setBackgroundColor(mManhattanMode ? ACTIVE_COLOR : Color.TRANSPARENT);
        content.addView(free);
        content.addView(straight);
        free.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mManhattanMode = false;
                refreshButtons();
                manhattanModePopup.dismiss();
            }
        });
        straight.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mManhattanMode = true;
                refreshButtons();
                manhattanModePopup.dismiss();
            }
        });
        return createPopup(content);
    }

    private PopupWindow createDeleteAllPopup() {
        LinearLayout content = createPopupContent();
        content.addView(createLabel("Delete every drawing on the shown pages?"));
        LinearLayout buttons = new LinearLayout(getContext());
        buttons.setOrientation(HORIZONTAL);
        buttons.setGravity(Gravity.END);
        Button cancel = new Button(getContext());
        cancel.setText(android.R.string.cancel);
        Button confirm = new Button(getContext());
        confirm.setText(android.R.string.ok);
        buttons.addView(cancel);
        buttons.addView(confirm);
        content.addView(buttons, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteAllPopup.dismiss();
            }
        });
        confirm.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup closes first, then the listener receives the confirm button as its
                // view.
                deleteAllPopup.dismiss();
                if (mOnDeleteAllClickListener != null) {
                    mOnDeleteAllClickListener.onClick(v);
                }
            }
        });
        return createPopup(content);
    }

    private LinearLayout createPopupContent() {
        LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(VERTICAL);
        int pad = dp(8);
        content.setPadding(pad, pad, pad, pad);
        return content;
    }

    private PopupWindow createPopup(View content) {
        // The popup is focusable (third argument), so it takes touches and the back key while it
        // shows.
        PopupWindow popup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A background is needed for outside touches and back to dismiss the popup.
        popup.setBackgroundDrawable(new ColorDrawable(POPUP_COLOR));
        popup.setOutsideTouchable(true);
        return popup;
    }

    private void showPopup(PopupWindow popup, View anchor) {
        // showAsDropDown moves the popup above the anchor when there is no room below.
        popup.showAsDropDown(anchor);
    }

    private void dismissPopups() {
        // Any of these may still be null because popups are created only on first click. Only
        // popups that are showing are dismissed.
        PopupWindow[] popups = {selectColorPopup, selectThicknessPopup, deleteAllPopup, manhattanModePopup};
        for (PopupWindow popup : popups) {
            if (popup != null && popup.isShowing()) {
                popup.dismiss();
            }
        }
    }

    /*
     * Buttons
     */

    private void refreshButtons() {
        int color = getSelectedColor().getColor();
        // Replaces the top byte of the opaque colour with the selected alpha. YELLOW 0xffffeb3b
        // with alpha 100 (0x64) becomes 0x64ffeb3b.
        int colorWithAlpha = (color & 0x00ffffff) | (getSelectedAlpha() << 24);
        mColorButton.setBackground(createCircle(colorWithAlpha, false));
        // The thickness button is drawn as a white line of the current width on a transparent
        // background.
        mThicknessButton.setBackground(new ThicknessDrawable(getSelectedThickness().getThickness(), Color.WHITE, Color.TRANSPARENT));
        mManhattanButton.setBackgroundColor(mManhattanMode ? ACTIVE_COLOR : Color.TRANSPARENT);
        mEraserButton.setBackgroundColor(mDeleteActive ? ACTIVE_COLOR : Color.TRANSPARENT);
    }

    private TextView createTextButton(String text) {
        TextView button = new TextView(getContext());
        button.setText(text);
        button.setTextColor(Color.WHITE);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        button.setGravity(Gravity.CENTER);
        button.setPadding(dp(8), 0, dp(8), 0);
        addButton(button, ViewGroup.LayoutParams.WRAP_CONTENT);
        return button;
    }

    private void addButton(View button, int width) {
        // Every bar button is 40dp tall with 4dp gaps on each side. Width is fixed for the colour
        // and thickness buttons and wraps content for the text buttons.
        LayoutParams params = new LayoutParams(width, dp(40));
        params.setMargins(dp(4), 0, dp(4), 0);
        addView(button, params);
    }

    private TextView createLabel(String text) {
        TextView label = new TextView(getContext());
        label.setText(text);
        label.setTextColor(Color.WHITE);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        label.setPadding(dp(8), dp(8), dp(8), dp(8));
        return label;
    }

    private Drawable createCircle(int color, boolean selected) {
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(color);
        // A selected circle gets a 3dp ACTIVE_COLOR ring, any other a 1dp white ring.
        circle.setStroke(dp(selected ? 3 : 1), selected ? ACTIVE_COLOR : Color.WHITE);
        return circle;
    }

    private int dp(int value) {
        // Rounds to whole pixels, as layout params and padding take ints.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics()));
    }

    /**
     * A horizontal line of the given width across the bounds, over a background colour.
     */
    private static class ThicknessDrawable extends Drawable {

        private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mBackgroundPaint = new Paint();

        ThicknessDrawable(int thickness, int lineColor, int backgroundColor) {
            mLinePaint.setColor(lineColor);
            mLinePaint.setStrokeWidth(thickness);
            mLinePaint.setStrokeCap(Paint.Cap.ROUND);
            mBackgroundPaint.setColor(backgroundColor);
        }

        @Override
        public void draw(Canvas canvas) {
            android.graphics.Rect b = getBounds();
            canvas.drawRect(b, mBackgroundPaint);
            float y = b.exactCenterY();
            // A sixth of the width is inset on each side, so the line covers the middle two
            // thirds. Its round caps extend it by half the stroke width at each end.
            float inset = b.width() / 6f;
            canvas.drawLine(b.left + inset, y, b.right - inset, y, mLinePaint);
        }

        @Override
        public void setAlpha(int alpha) {
            // Only the line takes alpha and the colour filter. The background paint is left
            // unchanged.
            mLinePaint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(android.graphics.ColorFilter colorFilter) {
            mLinePaint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return android.graphics.PixelFormat.TRANSLUCENT;
        }
    }
}
