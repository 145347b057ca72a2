package com.selsaria.viewerplus.application.viewer.textoverlaynotes;

/**
 * Told by TextViewExpandable each time its size changes: while the user drags its resize handle,
 * and also when a layout pass gives it a new size.
 */
public interface OnSizeChangedListener {
    void onSizeChanged(int w, int h, int oldw, int oldh);
}
