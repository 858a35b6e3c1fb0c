// Stand-in for MPAndroidChart 2.2.x BarChart (library not served): a Chart whose data sets are drawn
// as groups of bars, one group per x index, with their values above them.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.utils.Transformer;

/**
 * Draws each set as bars sharing 0.8 of an x index, rising from zero clamped to the axis range;
 * unlike the library, values show whenever a set enables them, whatever the max visible count.
 */
public class BarChart extends Chart<BarData> {
    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected float getXRangeOffset() {
        return 0.5f;
    }

    @Override
    protected void drawData(Canvas canvas) {
        int sets = mData.getDataSetCount();
        float barWidth = 0.8f / Math.max(1, sets);
        for (int i = 0; i < sets; i++) {
            BarDataSet set = mData.getDataSetByIndex(i);
            Transformer trans = getTransformer(set.getAxisDependency());
            float base = trans.yToPixel(Math.max(getAxis(set.getAxisDependency()).getAxisMinimum(), Math.min(0f, getAxis(set.getAxisDependency()).getAxisMaximum())));
            for (BarEntry e : set.getYVals()) {
                float left = trans.xToPixel(e.getXIndex() - 0.4f + i * barWidth), right = trans.xToPixel(e.getXIndex() - 0.4f + (i + 1) * barWidth);
                float top = trans.yToPixel(e.getVal());
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(set.getColor());
                canvas.drawRect(left, Math.min(top, base), right, Math.max(top, base), mPaint);
                if (set.isDrawValuesEnabled()) {
                    mPaint.setColor(set.getValueTextColor());
                    mPaint.setTextSize(set.getValueTextSize() * mDensity);
                    mPaint.setTextAlign(Paint.Align.CENTER);
                    canvas.drawText(set.getFormattedValue(e, i, mViewPortHandler), (left + right) / 2f, top - 3f * mDensity, mPaint);
                    mPaint.setTextAlign(Paint.Align.LEFT);
                }
            }
        }
    }
}
