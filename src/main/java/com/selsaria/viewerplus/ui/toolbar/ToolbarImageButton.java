package com.selsaria.viewerplus.ui.toolbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * An icon button of the reader toolbars. A disabled button is drawn faded.
 */
public class ToolbarImageButton extends ImageButton {

    private static final float DISABLED_ALPHA = 0.4f;

    public ToolbarImageButton(Context context) {
        super(context);
        init();
    }

    public ToolbarImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ToolbarImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // A button disabled in XML is faded from the start
        if (!isEnabled()) {
            setAlpha(DISABLED_ALPHA);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setAlpha(enabled ? 1.0f : DISABLED_ALPHA);
    }
}
