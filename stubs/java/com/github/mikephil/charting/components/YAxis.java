// Stand-in for MPAndroidChart 2.2.x YAxis (library not served): its range is the one set by the caller,
// else that of the data sets drawn against it.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.YAxisValueFormatter;

import java.text.DecimalFormat;

public class YAxis extends AxisBase {
    public enum AxisDependency { LEFT, RIGHT }

    private final AxisDependency mDependency;
    private YAxisValueFormatter mFormatter;
    private Float mCustomMin, mCustomMax;
    private float mMin = 0f, mMax = 1f;

    public YAxis(AxisDependency dependency) {
        mDependency = dependency;
    }

    public AxisDependency getAxisDependency() {
        return mDependency;
    }

    public void setAxisMinValue(float min) {
        mCustomMin = min;
    }

    public void setAxisMaxValue(float max) {
        mCustomMax = max;
    }

    public void setValueFormatter(YAxisValueFormatter formatter) {
        mFormatter = formatter;
    }

    /** Sets the drawn range from the data's range, where the caller gave no bound. */
    public void calculate(float dataMin, float dataMax) {
        mMin = mCustomMin != null ? mCustomMin : dataMin;
        mMax = mCustomMax != null ? mCustomMax : dataMax;
        if (mMax <= mMin) {
            mMin -= 1f;
            mMax += 1f;
        }
    }

    public float getAxisMinimum() {
        return mMin;
    }

    public float getAxisMaximum() {
        return mMax;
    }

    public String getFormattedLabel(float value) {
        return mFormatter != null ? mFormatter.getFormattedValue(value, this) : new DecimalFormat("0.#").format(value);
    }
}
