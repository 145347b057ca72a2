package com.selsaria.viewerplus.viewer;

/**
 * A width and height in pixels or PDF points. Floats, so both int and float dimensions fit.
 */
public class Size {

    public final float width;
    public final float height;

    public Size(float width, float height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Width over height, or 0 when the height is not known.
     */
    public float getAspectRatio() {
        return height > 0 ? width / height : 0f;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
