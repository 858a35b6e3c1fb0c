// Stand-in for MPAndroidChart 2.2.x LineChartRenderer (library not served): draws each line data set
// of the visible range (fill, line, circles, values) on the chart's Canvas.
package com.github.mikephil.charting.renderer;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class LineChartRenderer {
    protected final LineDataProvider mChart;
    protected final ChartAnimator mAnimator;
    protected final ViewPortHandler mViewPortHandler;
    protected final Paint mRenderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDensity = Resources.getSystem().getDisplayMetrics().density;

    public LineChartRenderer(LineDataProvider chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        mChart = chart;
        mAnimator = animator;
        mViewPortHandler = viewPortHandler;
    }

    /**
     * In the library the chart calls drawData, drawValues, drawExtras and drawHighlighted
     * separately, and lines are cut short by the animator's x phase; this stub draws fill, line,
     * circles and values all from here, ignores the x phase and draws no highlight.
     */
    public void drawData(Canvas c) {
        LineData data = mChart.getLineData();
        int lowest = mChart.getLowestVisibleXIndex(), highest = mChart.getHighestVisibleXIndex();
        for (int i = 0; i < data.getDataSetCount(); i++) {
            LineDataSet set = data.getDataSetByIndex(i);
            // minx inclusive, maxx exclusive: one entry beyond each edge so the line runs to the border
            int minx = Math.max(0, lowest - 1), maxx = Math.min(set.getEntryCount(), highest + 2);
            if (minx >= maxx)
                continue;
            Transformer trans = mChart.getTransformer(set.getAxisDependency());
            if (set.isDrawFilledEnabled())
                drawLinearFill(c, set, minx, maxx, trans);
            drawLine(c, set, minx, maxx, trans);
            // The library weighs the data's entry count against the max visible count times the x
            // scale, while this stub compares only the span of visible x indices.
            if (set.isDrawValuesEnabled() && highest - lowest < mChart.getMaxVisibleCount())
                drawValues(c, set, i, minx, maxx, trans);
        }
    }

    private void drawLine(Canvas c, LineDataSet set, int minx, int maxx, Transformer trans) {
        Path path = new Path();
        for (int x = minx; x < maxx; x++) {
            Entry e = set.getEntryForIndex(x);
            if (x == minx)
                path.moveTo(e.getXIndex(), e.getVal() * mAnimator.getPhaseY());
            else
                path.lineTo(e.getXIndex(), e.getVal() * mAnimator.getPhaseY());
        }
        trans.pathValueToPixel(path);
        mRenderPaint.setStyle(Paint.Style.STROKE);
        mRenderPaint.setColor(set.getColor());
        mRenderPaint.setStrokeWidth(set.getLineWidth() * mDensity);
        c.drawPath(path, mRenderPaint);
        if (!set.isDrawCirclesEnabled())
            return;
        mRenderPaint.setStyle(Paint.Style.FILL);
        for (int x = minx; x < maxx; x++) {
            Entry e = set.getEntryForIndex(x);
            float px = trans.xToPixel(e.getXIndex()), py = trans.yToPixel(e.getVal() * mAnimator.getPhaseY());
            mRenderPaint.setColor(set.getCircleColor());
            // These are fixed 4 dp and 2 dp radii, whereas the library takes the circle radius
            // from the data set.
            c.drawCircle(px, py, 4f * mDensity, mRenderPaint);
            mRenderPaint.setColor(set.getCircleHoleColor());
            c.drawCircle(px, py, 2f * mDensity, mRenderPaint);
        }
    }

    private void drawValues(Canvas c, LineDataSet set, int dataSetIndex, int minx, int maxx, Transformer trans) {
        mRenderPaint.setStyle(Paint.Style.FILL);
        mRenderPaint.setColor(set.getValueTextColor());
        mRenderPaint.setTextSize(set.getValueTextSize() * mDensity);
        mRenderPaint.setTextAlign(Paint.Align.CENTER);
        for (int x = minx; x < maxx; x++) {
            Entry e = set.getEntryForIndex(x);
            c.drawText(set.getFormattedValue(e, dataSetIndex, mViewPortHandler), trans.xToPixel(e.getXIndex()),
                    trans.yToPixel(e.getVal() * mAnimator.getPhaseY()) - 5f * mDensity, mRenderPaint);
        }
        mRenderPaint.setTextAlign(Paint.Align.LEFT);
    }

    /**
     * Fills the area between the line and its fill position (the formatter's, else the bottom of its
     * axis) for the entries minx (inclusive) to maxx (exclusive).
     */
    protected void drawLinearFill(Canvas c, ILineDataSet dataSet, int minx, int maxx, Transformer trans) {
        LineDataSet set = (LineDataSet) dataSet;
        float fillMin = set.getFillFormatter() != null ? set.getFillFormatter().getFillLinePosition(set, mChart)
                : mChart.getAxis(set.getAxisDependency()).getAxisMinimum();
        Path path = new Path();
        path.moveTo(set.getEntryForIndex(minx).getXIndex(), fillMin);
        for (int x = minx; x < maxx; x++) {
            Entry e = set.getEntryForIndex(x);
            path.lineTo(e.getXIndex(), e.getVal() * mAnimator.getPhaseY());
        }
        path.lineTo(set.getEntryForIndex(maxx - 1).getXIndex(), fillMin);
        path.close();
        trans.pathValueToPixel(path);
        if (set.getFillDrawable() != null)
            drawFilledPath(c, path, set.getFillDrawable());
        else
            drawFilledPath(c, path, set.getFillColor(), set.getFillAlpha());
    }

    protected void drawFilledPath(Canvas c, Path filledPath, Drawable drawable) {
        c.save();
        c.clipPath(filledPath);
        drawable.setBounds((int) mViewPortHandler.contentLeft(), (int) mViewPortHandler.contentTop(),
                (int) mViewPortHandler.contentRight(), (int) mViewPortHandler.contentBottom());
        drawable.draw(c);
        c.restore();
    }

    protected void drawFilledPath(Canvas c, Path filledPath, int fillColor, int fillAlpha) {
        mRenderPaint.setStyle(Paint.Style.FILL);
        mRenderPaint.setColor((fillAlpha << 24) | (fillColor & 0xffffff));
        c.drawPath(filledPath, mRenderPaint);
    }
}
