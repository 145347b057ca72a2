package com.selsaria.viewerplus.application.multi_index.indexes.multimedia;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.ScaleAnimation;
import android.widget.LinearLayout;

import com.selsaria.logger.LogcatWrapper;
import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;

/*
Expandable - collassable composite ListView.

Provide a subclass with an AbstractExpandableListViewAdapter implementation.
Param getRow() is passed an instance of this as parent (because it must be a LinearLayout)

Limits:
- it does not support any data caching: all rows are recreated for each new ExpandableListView being created
- all disclosed elements expand at once
 */
public class ExpandableListView  extends LinearLayout {

    /************************************
     * STATIC
     ************************************/

    private static final Logger log = LoggerFactory.getLogger(ExpandableListView.class,
            LogcatWrapper.LogcatWrapperMode.DEFAULT);


    /************************************
     * BUSINESS
     ************************************/

    protected AbstractExpandableListViewAdapter mAdapter;




    /**
     * Both constructors run init, so vertical orientation is always set.
     */
    public ExpandableListView(Context context, AttributeSet attr) {
        super(context, attr);
        init();
    }
    public ExpandableListView(Context c) {
        super(c);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
    }


    /**
     * Rows are built each time the view is attached, not when the adapter is set. setAdapter must
     * therefore be called before the view is attached.
     */
    protected void onAttachedToWindow(){
        super.onAttachedToWindow();


        //animate the expansion
        ScaleAnimation anim = new ScaleAnimation(1, 1, 0, 1);
        // Grows vertically from zero to full height in 100 ms. Fill-after keeps the final scale.
        anim.setDuration(100);
        anim.setFillAfter(true);
        startAnimation(anim);

        //create and add rows
        int childCount = mAdapter.getChildCount();
        // Each row is followed by a spacer, so row i sits at child index 2*i. An expanded sublist
        // is inserted directly after its row, ahead of the spacer.
        for (int i=0; i<childCount;i++){
            log.debug("Add row " + i);
            addView(mAdapter.getRow(this,i));

            //and a little delimiter
            View v = new View(this.getContext());
            // The spacer height is 2 pixels, not dp.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2);
            v.setLayoutParams(params);
            addView(v);
        }


    }


    public AbstractExpandableListViewAdapter getAdapter() {
        return mAdapter;
    }
    /**
     * Set the list adapter.
     *
     * @param adapter The Adapter which is responsible for maintaining the
     *        data backing this list and for producing a view to represent an
     *        item in that data set.
     */
    public void setAdapter(AbstractExpandableListViewAdapter adapter) {
        // Only stores the adapter. Rows appear on the next attach.
        mAdapter = adapter;

    }


}
