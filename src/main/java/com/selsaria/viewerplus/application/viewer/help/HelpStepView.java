/*
 * A help page view: a LinearLayout that inflates R.layout.view_help_step into itself and exposes
 * setters for its image and two text labels. All three constructors call init, so the child views
 * are always looked up before any setter can run. HelpActivity's pager adapter creates one per
 * page and fills it with a drawable and two HTML-parsed texts.
 */
package com.selsaria.viewerplus.application.viewer.help;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spanned;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selsaria.logger.LogcatWrapper;
import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.graphic.TypefacedTextView;

public class HelpStepView extends LinearLayout
{
    private final static Logger log = LoggerFactory.getLogger(HelpStepView.class, LogcatWrapper.LogcatWrapperMode.FORCE_DISABLED);

    private ImageView image;
    private TypefacedTextView label1;
    private TypefacedTextView label2;

    public HelpStepView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.init(context);
    }

    public HelpStepView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(context);
    }

    public HelpStepView(Context context) {
        super(context);
        this.init(context);
    }

    private void init(Context context)
    {
        // Inflating with this as root attaches the layout's views as children, so findViewById
        // below searches inside them.
        inflate(context, R.layout.view_help_step, this);

        image = (ImageView) findViewById(R.id.help_image_view);
        label1 = (TypefacedTextView) findViewById(R.id.help_text_label1);
        // The layout must contain these three ids with matching types, or the casts fail.
        label2 = (TypefacedTextView) findViewById(R.id.help_text_label2);
    }

    /**
     * Takes a drawable resource id. The Drawable overload is the one the help pager uses.
     */
    public void setImage(int imageResource)
    {
        image.setImageResource(imageResource);
    }

    public void setImage(Drawable imageResource)
    {
        image.setImageDrawable(imageResource);
    }

    /**
     * The first text goes to label1 and the second to label2, in that order. The pager passes the
     * title first, then the description.
     */
    public void setLabel(Spanned spannedText1, Spanned spannedText2)
    {
        log.debug("spannedText1: " + spannedText1);
        log.debug("spannedText2: " + spannedText2);

        label1.setText(spannedText1);
        label2.setText(spannedText2);
    }
}
