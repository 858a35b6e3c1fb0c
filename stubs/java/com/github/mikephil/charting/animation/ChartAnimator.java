// Stand-in for MPAndroidChart 2.2.x ChartAnimator (library not served): the chart draws without
// animation, so the y phase stays at 1.
package com.github.mikephil.charting.animation;

public class ChartAnimator {
    protected float mPhaseY = 1f;

    public float getPhaseY() {
        return mPhaseY;
    }
}
