// Stand-in for MPAndroidChart 2.2.x ChartTouchListener (library not served): the gestures the chart
// reports to its OnChartGestureListener; the chart itself follows the touches.
package com.github.mikephil.charting.listener;

public abstract class ChartTouchListener {
    public enum ChartGesture { NONE, DRAG, PINCH_ZOOM, SINGLE_TAP, DOUBLE_TAP, LONG_PRESS, FLING }
}
