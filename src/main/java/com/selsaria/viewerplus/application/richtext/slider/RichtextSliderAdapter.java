/*
 * Adapts a list of articles to the RichTextSlider by building each card as a TextView in code.
 * getView creates the card, with its size, text style and selection background, only when no view
 * is passed in for reuse. After that, each call only sets the card's text to the article title at
 * that position.
 */
package com.selsaria.viewerplus.application.richtext.slider;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Gallery;
import android.widget.TextView;

import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticle;

import java.util.List;

/**
 * Items of the RichTextSlider: one card per article, showing its title. The resource id is
 * handed to ArrayAdapter as usual but the cards are built in code.
 */
public class RichtextSliderAdapter extends ArrayAdapter<IArticle> {

    /**
     * The card width in dp, turned into pixels per screen by dp(). The card height matches the
     * strip.
     */
    private static final int CARD_WIDTH_DP = 160;
    private static final int CARD_COLOR = 0xff424242;
    private static final int CARD_SELECTED_COLOR = 0xff1e88e5;

    public RichtextSliderAdapter(Context context, int resource, List<IArticle> articles) {
        super(context, resource, articles);
    }

    @SuppressWarnings("deprecation")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is cast without a check. Views passed back for reuse are expected to be
        // cards built here.
        TextView card = (TextView) convertView;
        if (card == null) {
            card = new TextView(getContext());
            card.setLayoutParams(new Gallery.LayoutParams(dp(CARD_WIDTH_DP), ViewGroup.LayoutParams.MATCH_PARENT));
            card.setGravity(Gravity.CENTER);
            card.setTextColor(Color.WHITE);
            card.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            card.setMaxLines(3);
            card.setEllipsize(TextUtils.TruncateAt.END);
            int pad = dp(8);
            card.setPadding(pad, pad, pad, pad);
            // StateListDrawable uses the first state set that matches. The empty set matches every
            // state, so the selected colour must be added first, or it would never be shown.
            StateListDrawable background = new StateListDrawable();
            background.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(CARD_SELECTED_COLOR));
            background.addState(new int[]{}, new ColorDrawable(CARD_COLOR));
            card.setBackground(background);
        }
        // Only the text depends on the position, so a reused card just gets the new title.
        card.setText(getItem(position).getTitle());
        return card;
    }

    private int dp(int value) {
        // Example: 160 dp at density 2.0 gives 320.0, which rounds to 320 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getContext().getResources().getDisplayMetrics()));
    }
}
