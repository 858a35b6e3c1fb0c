// Stand-in for MPAndroidChart 2.2.x ViewPortHandler (library not served): the content rectangle of the
// chart and its zoom (scale >= the minimum) and pan (translation within the zoomed content).
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

public class ViewPortHandler {
    private final RectF mContentRect = new RectF();
    private float mScaleX = 1f, mScaleY = 1f, mMinScaleX = 1f, mMinScaleY = 1f, mTransX = 0f, mTransY = 0f;

    public void setContentRect(float left, float top, float right, float bottom) {
        mContentRect.set(left, top, right, bottom);
        limit();
    }

    public RectF getContentRect() {
        return mContentRect;
    }

    public float contentLeft() {
        return mContentRect.left;
    }

    public float contentTop() {
        return mContentRect.top;
    }

    public float contentRight() {
        return mContentRect.right;
    }

    public float contentBottom() {
        return mContentRect.bottom;
    }

    public float contentWidth() {
        return mContentRect.width();
    }

    public float contentHeight() {
        return mContentRect.height();
    }

    public float getScaleX() {
        return mScaleX;
    }

    public float getScaleY() {
        return mScaleY;
    }

    public float getTransX() {
        return mTransX;
    }

    public float getTransY() {
        return mTransY;
    }

    public void setMinimumScale(float scaleX, float scaleY) {
        mMinScaleX = Math.max(1f, scaleX);
        mMinScaleY = Math.max(1f, scaleY);
        limit();
    }

    public void fitScreen() {
        mScaleX = mMinScaleX;
        mScaleY = mMinScaleY;
        mTransX = 0f;
        mTransY = 0f;
    }

    /** Multiplies the scale, keeping the content under the pixel (x, y) in place. */
    public void zoom(float scaleX, float scaleY, float x, float y) {
        // Unlike MPAndroidChart, whose zoom and fitScreen only return a Matrix for the chart to
        // apply through refresh, this stub changes its own scale and translation at once, and zoom
        // also clamps them through limit.
        float u = (x - contentLeft() - mTransX) / mScaleX, v = (y - contentTop() - mTransY) / mScaleY;
        mScaleX = Math.max(mMinScaleX, mScaleX * scaleX);
        mScaleY = Math.max(mMinScaleY, mScaleY * scaleY);
        mTransX = x - contentLeft() - u * mScaleX;
        mTransY = y - contentTop() - v * mScaleY;
        limit();
    }

    public void translate(float dX, float dY) {
        mTransX += dX;
        mTransY += dY;
        limit();
    }

    private void limit() {
        mScaleX = Math.max(mMinScaleX, mScaleX);
        mScaleY = Math.max(mMinScaleY, mScaleY);
        mTransX = Math.min(0f, Math.max(contentWidth() * (1f - mScaleX), mTransX));
        mTransY = Math.min(0f, Math.max(contentHeight() * (1f - mScaleY), mTransY));
    }
}
