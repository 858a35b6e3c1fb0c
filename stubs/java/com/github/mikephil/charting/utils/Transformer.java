// Stand-in for MPAndroidChart 2.2.x Transformer (library not served): maps values of one y axis (and x
// indices) to pixels of the zoomed and panned content, and back.
package com.github.mikephil.charting.utils;

import android.graphics.Matrix;
import android.graphics.Path;

public class Transformer {
    private final ViewPortHandler mViewPortHandler;
    private float mXMin = 0f, mXRange = 1f, mYMax = 1f, mYRange = 1f;

    public Transformer(ViewPortHandler viewPortHandler) {
        mViewPortHandler = viewPortHandler;
    }

    public void prepare(float xMin, float xMax, float yMin, float yMax) {
        mXMin = xMin;
        mXRange = Math.max(xMax - xMin, 1f);
        mYMax = yMax;
        mYRange = yMax - yMin;
    }

    private float pixelsPerX() {
        return mViewPortHandler.contentWidth() * mViewPortHandler.getScaleX() / mXRange;
    }

    private float pixelsPerY() {
        return mViewPortHandler.contentHeight() * mViewPortHandler.getScaleY() / mYRange;
    }

    public float xToPixel(float x) {
        return mViewPortHandler.contentLeft() + mViewPortHandler.getTransX() + (x - mXMin) * pixelsPerX();
    }

    public float yToPixel(float y) {
        return mViewPortHandler.contentTop() + mViewPortHandler.getTransY() + (mYMax - y) * pixelsPerY();
    }

    public float pixelToX(float pixel) {
        return mXMin + (pixel - mViewPortHandler.contentLeft() - mViewPortHandler.getTransX()) / pixelsPerX();
    }

    /** Turns a path drawn in (x index, value) into pixels. */
    public void pathValueToPixel(Path path) {
        Matrix matrix = new Matrix();
        matrix.setTranslate(-mXMin, -mYMax);
        matrix.postScale(pixelsPerX(), -pixelsPerY());
        matrix.postTranslate(mViewPortHandler.contentLeft() + mViewPortHandler.getTransX(),
                mViewPortHandler.contentTop() + mViewPortHandler.getTransY());
        path.transform(matrix);
    }
}
