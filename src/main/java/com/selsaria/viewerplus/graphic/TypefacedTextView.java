/*
 * Maps a font weight name to a system sans-serif Typeface and applies it through TextView's own
 * setTypeface. typefaceFor compares the name against each known name in turn, and any name that
 * matches none of them, null included, falls through to plain sans-serif at normal style.
 */
package com.selsaria.viewerplus.graphic;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView whose font is chosen by weight name: "thin", "light", "regular", "medium", "bold",
 * "black" or "condensed", mapped to the matching system sans-serif family. An unknown name gives
 * the regular font.
 */
public class TypefacedTextView extends TextView {

    public TypefacedTextView(Context context) {
        super(context);
    }

    public TypefacedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TypefacedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * An overload taking a name string next to TextView's setTypeface(Typeface).
     */
    public void setTypeface(String name) {
        setTypeface(typefaceFor(name));
    }

    /**
     * "bold" has no family of its own, so it uses the base family with the BOLD style; the other
     * names pick a family and keep NORMAL style.
     */
    private static Typeface typefaceFor(String name) {
        if ("thin".equals(name)) {
            return Typeface.create("sans-serif-thin", Typeface.NORMAL);
        } else if ("light".equals(name)) {
            return Typeface.create("sans-serif-light", Typeface.NORMAL);
        } else if ("medium".equals(name)) {
            return Typeface.create("sans-serif-medium", Typeface.NORMAL);
        } else if ("bold".equals(name)) {
            return Typeface.create("sans-serif", Typeface.BOLD);
        } else if ("black".equals(name)) {
            return Typeface.create("sans-serif-black", Typeface.NORMAL);
        } else if ("condensed".equals(name)) {
            return Typeface.create("sans-serif-condensed", Typeface.NORMAL);
        }
        return Typeface.create("sans-serif", Typeface.NORMAL);
    }
}
