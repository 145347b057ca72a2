package com.selsaria.viewerplus.application.multi_index.indexes.multimedia;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;

import com.selsaria.viewerplus.core.utils.VPUtilities;

public abstract class AbstractExpandableListViewAdapter {


    /*
	Use this to provide total children number  
	 */
    public abstract int getChildCount();

    /*
	You have to
	- always return a new item, never reuse one
	- return a View for requested parameter position
	- provide all the needed informations in this View
	- provide a way for the View to tell this fatherView or its position, so that fatherView can manage expansion
	 */
    public abstract View getRow(LinearLayout parent, int position);


    /**
     * Nesting depth, 0 at the root. Subclasses set it and use it for tint and indent.
     */
    protected int level;


    /**
     * Deeper levels get a darker black tint. Level 0 gives alpha 16, level 1 gives 32, level 2
     * gives 48.
     */
    protected int getRowBackgroundColorForLevel(int level) {

        int alpha = 16 * (level+1);
        int color = Color.argb(alpha, 0, 0, 0);

        return color;
    }


    /**
     * Indent grows by 30 dp per level. Level 0 has none and level 2 has 60 dp.
     */
    protected int getRowIndentForLevel(Context context, int level) {

        int ret = level * VPUtilities.dpToPx(context, 30);
        return ret;
    }


    public int getLevel() { return this.level; }

}
