// Stand-in for MPAndroidChart 2.2.x Chart (library not served): a View that holds the chart data and
// draws it plainly on a Canvas (grid, data, limit lines, highlight, axis labels, legend, description,
// marker), follows taps, drags and pinches, and reports them to its listeners.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.ChartTouchListener.ChartGesture;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.listener.OnDrawListener;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Holds the data, recomputes the axis ranges and the content rectangle on every draw, and paints
 * the grid, data, limit lines, highlight, labels, legend, description and marker straight onto the
 * canvas, with no animation. Taps toggle the nearest value's highlight, a drag either highlights
 * or pans, and pinches and double taps zoom the viewport. Unlike the library, getPaint gives null
 * for every key but PAINT_INFO, the max visible count is only stored and never limits drawn
 * values, and saveToGallery ignores the description and registers the file through the media
 * scanner rather than a MediaStore entry.
 */
public abstract class Chart<T extends ChartData<? extends DataSet<? extends Entry>>> extends View {
    public static final int PAINT_INFO = 7;
    private static final int Y_LABELS = 6;

    protected T mData;
    protected final ViewPortHandler mViewPortHandler = new ViewPortHandler();
    protected final ChartAnimator mAnimator = new ChartAnimator();
    protected final float mDensity = getResources().getDisplayMetrics().density;
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis mAxisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private final Transformer mLeftTransformer = new Transformer(mViewPortHandler);
    private final Transformer mRightTransformer = new Transformer(mViewPortHandler);
    private final Legend mLegend = new Legend();
    private final Paint mInfoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mDescPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mGridBackgroundPaint = new Paint();
    private final Paint mBorderPaint = new Paint();
    protected final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private String mNoDataText = "No chart data available.";
    private String mNoDataTextDescription;
    private String mDescription = "Description";
    private final float[] mExtraOffsets = new float[4];
    private boolean mHighlightPerTap = true, mHighlightPerDrag = true, mDoubleTapToZoom = true;
    private boolean mTouchEnabled = true, mDragEnabled = true, mScaleEnabled = true;
    private boolean mDrawGridBackground = true, mDrawBorders = false;
    private int mMaxVisibleCount = 100;
    private Highlight mHighlight;
    private MarkerView mMarkerView;
    private OnChartValueSelectedListener mSelectionListener;
    private OnChartGestureListener mGestureListener;
    private OnDrawListener mDrawListener;
    private ChartGesture mLastGesture = ChartGesture.NONE;
    private MotionEvent mTouchEvent;
    private final GestureDetector mGestureDetector;
    private final ScaleGestureDetector mScaleDetector;

    public Chart(Context context) {
        this(context, null);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mInfoPaint.setColor(Color.rgb(247, 189, 51));
        mInfoPaint.setTextAlign(Paint.Align.CENTER);
        mInfoPaint.setTextSize(12f * mDensity);
        mDescPaint.setTextAlign(Paint.Align.RIGHT);
        mDescPaint.setTextSize(9f * mDensity);
        mGridBackgroundPaint.setColor(Color.rgb(240, 240, 240));
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setColor(Color.BLACK);
        mBorderPaint.setStrokeWidth(mDensity);
        mGestureDetector = new GestureDetector(context, new Gestures());
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (!mScaleEnabled)
                    return false;
                float scaleX = detector.getPreviousSpanX() > 0 ? detector.getCurrentSpanX() / detector.getPreviousSpanX() : 1f;
                float scaleY = detector.getPreviousSpanY() > 0 ? detector.getCurrentSpanY() / detector.getPreviousSpanY() : 1f;
                mLastGesture = ChartGesture.PINCH_ZOOM;
                zoom(scaleX, scaleY, detector.getFocusX(), detector.getFocusY());
                if (mGestureListener != null)
                    mGestureListener.onChartScale(mTouchEvent, scaleX, scaleY);
                return true;
            }
        });
    }

    public void setData(T data) {
        mData = data;
        mHighlight = null;
        notifyDataSetChanged();
    }

    /** Recomputes the axis ranges and the content area from the data. */
    public void notifyDataSetChanged() {
        if (mData == null)
            return;
        float[] left = mData.getYRange(YAxis.AxisDependency.LEFT), right = mData.getYRange(YAxis.AxisDependency.RIGHT);
        if (left == null)
            left = right != null ? right : new float[]{0f, 1f};
        if (right == null)
            right = left;
        mAxisLeft.calculate(left[0], left[1]);
        mAxisRight.calculate(right[0], right[1]);

        float xLabelSpace = mXAxis.isEnabled() ? (mXAxis.getTextSize() + 5f) * mDensity : 0f;
        float legendSpace = mLegend.isEnabled() ? (mLegend.getTextSize() + 5f) * mDensity : 0f;
        boolean bottom = mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        mViewPortHandler.setContentRect(
                mExtraOffsets[0] * mDensity + yLabelSpace(mAxisLeft),
                mExtraOffsets[1] * mDensity + (bottom ? 0f : xLabelSpace),
                getWidth() - mExtraOffsets[2] * mDensity - yLabelSpace(mAxisRight),
                getHeight() - mExtraOffsets[3] * mDensity - (bottom ? xLabelSpace : 0f) - legendSpace);
        float xOffset = getXRangeOffset();
        mLeftTransformer.prepare(-xOffset, mData.getXValCount() - 1 + xOffset, mAxisLeft.getAxisMinimum(), mAxisLeft.getAxisMaximum());
        mRightTransformer.prepare(-xOffset, mData.getXValCount() - 1 + xOffset, mAxisRight.getAxisMinimum(), mAxisRight.getAxisMaximum());
    }

    /** How far the x range reaches beyond the first and the last x index. */
    protected float getXRangeOffset() {
        return 0f;
    }

    private float yLabelSpace(YAxis axis) {
        if (!axis.isEnabled())
            return 0f;
        mPaint.setTextSize(axis.getTextSize() * mDensity);
        return Math.max(mPaint.measureText(axis.getFormattedLabel(axis.getAxisMinimum())),
                mPaint.measureText(axis.getFormattedLabel(axis.getAxisMaximum()))) + 5f * mDensity;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        notifyDataSetChanged();
    }

    protected abstract void drawData(Canvas canvas);

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mData == null || mData.getXValCount() == 0) {
            canvas.drawText(mNoDataText, getWidth() / 2f, getHeight() / 2f, mInfoPaint);
            if (mNoDataTextDescription != null && !mNoDataTextDescription.isEmpty())
                canvas.drawText(mNoDataTextDescription, getWidth() / 2f, getHeight() / 2f + mInfoPaint.getTextSize() * 1.5f, mInfoPaint);
            return;
        }
        notifyDataSetChanged();
        RectF content = mViewPortHandler.getContentRect();
        if (mDrawGridBackground) {
            canvas.drawRect(content, mGridBackgroundPaint);
        }
        canvas.save();
        canvas.clipRect(content);
        drawGridLines(canvas);
        drawData(canvas);
        drawLimitLines(canvas);
        drawHighlight(canvas);
        canvas.restore();
        if (mDrawBorders)
            canvas.drawRect(content, mBorderPaint);
        drawAxisLabels(canvas);
        drawLegend(canvas);
        if (mDescription != null && !mDescription.isEmpty())
            canvas.drawText(mDescription, content.right, getHeight() - mExtraOffsets[3] * mDensity - 2f * mDensity, mDescPaint);
        drawMarker(canvas);
        if (mDrawListener != null)
            for (DataSet<?> set : mData.getDataSets())
                mDrawListener.onDrawFinished(set);
    }

    private void drawGridLines(Canvas canvas) {
        RectF content = mViewPortHandler.getContentRect();
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.GRAY);
        mPaint.setStrokeWidth(mDensity / 2f);
        mPaint.setPathEffect(null);
        if (mXAxis.isEnabled() && mXAxis.isDrawGridLinesEnabled()) {
            int step = getXLabelStep();
            for (int i = getLowestVisibleXIndex(); i <= getHighestVisibleXIndex(); i++)
                if (i % step == 0) {
                    float x = mLeftTransformer.xToPixel(i);
                    canvas.drawLine(x, content.top, x, content.bottom, mPaint);
                }
        }
        YAxis axis = mAxisLeft.isEnabled() ? mAxisLeft : mAxisRight;
        if (axis.isEnabled() && axis.isDrawGridLinesEnabled())
            for (int i = 0; i < Y_LABELS; i++) {
                float y = getTransformer(axis.getAxisDependency()).yToPixel(yLabelValue(axis, i));
                canvas.drawLine(content.left, y, content.right, y, mPaint);
            }
    }

    private float yLabelValue(YAxis axis, int i) {
        return axis.getAxisMinimum() + i * (axis.getAxisMaximum() - axis.getAxisMinimum()) / (Y_LABELS - 1);
    }

    /** Every how many x indices a label fits. */
    private int getXLabelStep() {
        mPaint.setTextSize(mXAxis.getTextSize() * mDensity);
        float widest = 0f;
        for (int i = 0; i < mData.getXValCount(); i++)
            widest = Math.max(widest, mPaint.measureText(mXAxis.getFormattedLabel(mData.getXVals().get(i), i, mViewPortHandler)));
        float perIndex = mLeftTransformer.xToPixel(1f) - mLeftTransformer.xToPixel(0f);
        return perIndex <= 0f ? 1 : Math.max(1, (int) Math.ceil((widest + 4f * mDensity) / perIndex));
    }

    private void drawAxisLabels(Canvas canvas) {
        RectF content = mViewPortHandler.getContentRect();
        mPaint.setStyle(Paint.Style.FILL);
        if (mXAxis.isEnabled()) {
            mPaint.setTextSize(mXAxis.getTextSize() * mDensity);
            mPaint.setColor(mXAxis.getTextColor());
            mPaint.setTextAlign(Paint.Align.CENTER);
            float y = mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM ? content.bottom + mPaint.getTextSize() + 2f * mDensity : content.top - 3f * mDensity;
            int step = getXLabelStep();
            for (int i = getLowestVisibleXIndex(); i <= getHighestVisibleXIndex(); i++)
                if (i % step == 0)
                    canvas.drawText(mXAxis.getFormattedLabel(mData.getXVals().get(i), i, mViewPortHandler), mLeftTransformer.xToPixel(i), y, mPaint);
        }
        for (YAxis axis : new YAxis[]{mAxisLeft, mAxisRight}) {
            if (!axis.isEnabled())
                continue;
            boolean left = axis == mAxisLeft;
            mPaint.setTextSize(axis.getTextSize() * mDensity);
            mPaint.setColor(axis.getTextColor());
            mPaint.setTextAlign(left ? Paint.Align.RIGHT : Paint.Align.LEFT);
            for (int i = 0; i < Y_LABELS; i++) {
                float value = yLabelValue(axis, i);
                float y = getTransformer(axis.getAxisDependency()).yToPixel(value);
                if (y >= content.top - 1f && y <= content.bottom + 1f)
                    canvas.drawText(axis.getFormattedLabel(value), left ? content.left - 3f * mDensity : content.right + 3f * mDensity, y + mPaint.getTextSize() / 3f, mPaint);
            }
        }
        mPaint.setTextAlign(Paint.Align.LEFT);
    }

    private void drawLimitLines(Canvas canvas) {
        RectF content = mViewPortHandler.getContentRect();
        for (LimitLine line : mXAxis.getLimitLines()) {
            float x = mLeftTransformer.xToPixel(line.getLimit());
            drawLimitLine(canvas, line, x, content.top, x, content.bottom);
        }
        for (YAxis axis : new YAxis[]{mAxisLeft, mAxisRight})
            for (LimitLine line : axis.getLimitLines()) {
                float y = getTransformer(axis.getAxisDependency()).yToPixel(line.getLimit());
                drawLimitLine(canvas, line, content.left, y, content.right, y);
            }
    }

    private void drawLimitLine(Canvas canvas, LimitLine line, float x1, float y1, float x2, float y2) {
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(line.getLineColor());
        mPaint.setStrokeWidth(line.getLineWidth() * mDensity);
        mPaint.setPathEffect(line.getDashPathEffect());
        canvas.drawLine(x1, y1, x2, y2, mPaint);
        mPaint.setPathEffect(null);
        if (line.getLabel() == null || line.getLabel().isEmpty())
            return;
        LimitLine.LimitLabelPosition position = line.getLabelPosition();
        boolean right = position == LimitLine.LimitLabelPosition.RIGHT_TOP || position == LimitLine.LimitLabelPosition.RIGHT_BOTTOM;
        boolean top = position == LimitLine.LimitLabelPosition.LEFT_TOP || position == LimitLine.LimitLabelPosition.RIGHT_TOP;
        mPaint.setStyle(line.getTextStyle());
        mPaint.setStrokeWidth(0f);
        mPaint.setColor(line.getTextColor());
        mPaint.setTextSize(line.getTextSize() * mDensity);
        mPaint.setTextAlign(right ? Paint.Align.LEFT : Paint.Align.RIGHT);
        float margin = 4f * mDensity;
        if (x1 == x2)
            canvas.drawText(line.getLabel(), x1 + (right ? margin : -margin), top ? y1 + mPaint.getTextSize() + margin : y2 - margin, mPaint);
        else
            canvas.drawText(line.getLabel(), right ? x2 - margin : x1 + margin, top ? y1 - margin : y1 + mPaint.getTextSize() + margin, mPaint);
        mPaint.setTextAlign(Paint.Align.LEFT);
    }

    private void drawHighlight(Canvas canvas) {
        Entry e = getHighlightedEntry();
        if (e == null || !(mData.getDataSetByIndex(mHighlight.getDataSetIndex()) instanceof LineDataSet))
            return;
        LineDataSet set = (LineDataSet) mData.getDataSetByIndex(mHighlight.getDataSetIndex());
        RectF content = mViewPortHandler.getContentRect();
        Transformer transformer = getTransformer(set.getAxisDependency());
        float x = transformer.xToPixel(e.getXIndex()), y = transformer.yToPixel(e.getVal());
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(set.getHighLightColor());
        mPaint.setStrokeWidth(set.getHighlightLineWidth() * mDensity);
        if (set.isVerticalHighlightIndicatorEnabled())
            canvas.drawLine(x, content.top, x, content.bottom, mPaint);
        if (set.isHorizontalHighlightIndicatorEnabled())
            canvas.drawLine(content.left, y, content.right, y, mPaint);
    }

    private void drawMarker(Canvas canvas) {
        Entry e = getHighlightedEntry();
        if (e == null || mMarkerView == null || !mMarkerView.isEnabled())
            return;
        Transformer transformer = getTransformer(mData.getDataSetByIndex(mHighlight.getDataSetIndex()).getAxisDependency());
        float x = transformer.xToPixel(e.getXIndex());
        if (x >= mViewPortHandler.contentLeft() && x <= mViewPortHandler.contentRight())
            mMarkerView.draw(canvas, e, mHighlight, x, transformer.yToPixel(e.getVal()));
    }

    private void drawLegend(Canvas canvas) {
        if (!mLegend.isEnabled())
            return;
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setTextSize(mLegend.getTextSize() * mDensity);
        float size = mPaint.getTextSize(), x = mViewPortHandler.contentLeft(), y = getHeight() - mExtraOffsets[3] * mDensity - 2f * mDensity;
        for (DataSet<?> set : mData.getDataSets()) {
            if (set.getLabel() == null || set.getLabel().isEmpty())
                continue;
            mPaint.setColor(set.getColor());
            canvas.drawRect(x, y - size * 0.8f, x + size * 0.8f, y, mPaint);
            x += size * 1.2f;
            mPaint.setColor(mLegend.getTextColor());
            canvas.drawText(set.getLabel(), x, y, mPaint);
            x += mPaint.measureText(set.getLabel()) + size;
        }
    }

    public Transformer getTransformer(YAxis.AxisDependency axis) {
        return axis == YAxis.AxisDependency.LEFT ? mLeftTransformer : mRightTransformer;
    }

    public YAxis getAxis(YAxis.AxisDependency axis) {
        return axis == YAxis.AxisDependency.LEFT ? mAxisLeft : mAxisRight;
    }

    private Entry getHighlightedEntry() {
        if (mHighlight == null || mData == null || mHighlight.getDataSetIndex() >= mData.getDataSetCount())
            return null;
        return mData.getDataSetByIndex(mHighlight.getDataSetIndex()).getEntryForXIndex(mHighlight.getXIndex());
    }

    /** The entry nearest to the touch point at the touched x index, among the sets that allow highlighting. */
    private Highlight getHighlightByTouchPoint(float x, float y) {
        int xIndex = Math.round(mLeftTransformer.pixelToX(x));
        Highlight nearest = null;
        float distance = Float.MAX_VALUE;
        for (int i = 0; i < mData.getDataSetCount(); i++) {
            DataSet<?> set = mData.getDataSetByIndex(i);
            Entry e = set.isHighlightEnabled() ? set.getEntryForXIndex(xIndex) : null;
            if (e != null && Math.abs(getTransformer(set.getAxisDependency()).yToPixel(e.getVal()) - y) < distance) {
                distance = Math.abs(getTransformer(set.getAxisDependency()).yToPixel(e.getVal()) - y);
                nearest = new Highlight(xIndex, i);
            }
        }
        return nearest;
    }

    /** Selects the value under the touch, or clears the selection (also when the same value is tapped again). */
    private void highlightTouch(MotionEvent e, boolean toggle) {
        Highlight h = getHighlightByTouchPoint(e.getX(), e.getY());
        if (h == null || (toggle && mHighlight != null && h.getXIndex() == mHighlight.getXIndex() && h.getDataSetIndex() == mHighlight.getDataSetIndex())) {
            mHighlight = null;
            if (mSelectionListener != null)
                mSelectionListener.onNothingSelected();
        } else {
            mHighlight = h;
            if (mSelectionListener != null)
                mSelectionListener.onValueSelected(getHighlightedEntry(), h.getDataSetIndex(), h);
        }
        invalidate();
    }

    public void highlightValue(int xIndex, int dataSetIndex) {
        mHighlight = new Highlight(xIndex, dataSetIndex);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = super.onTouchEvent(event);
        if (!mTouchEnabled || mData == null)
            return handled;
        mTouchEvent = event;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            if (mGestureListener != null)
                mGestureListener.onChartGestureStart(event, mLastGesture);
            mLastGesture = ChartGesture.NONE;
        }
        mScaleDetector.onTouchEvent(event);
        if (!mScaleDetector.isInProgress())
            mGestureDetector.onTouchEvent(event);
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && mGestureListener != null)
            mGestureListener.onChartGestureEnd(event, mLastGesture);
        return true;
    }

    private class Gestures extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            mLastGesture = ChartGesture.SINGLE_TAP;
            if (mGestureListener != null)
                mGestureListener.onChartSingleTapped(e);
            if (mHighlightPerTap)
                highlightTouch(e, true);
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            mLastGesture = ChartGesture.DOUBLE_TAP;
            if (mGestureListener != null)
                mGestureListener.onChartDoubleTapped(e);
            if (mDoubleTapToZoom && mScaleEnabled) {
                zoom(1.4f, 1.4f, e.getX(), e.getY());
                if (mGestureListener != null)
                    mGestureListener.onChartScale(e, 1.4f, 1.4f);
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            mLastGesture = ChartGesture.LONG_PRESS;
            if (mGestureListener != null)
                mGestureListener.onChartLongPressed(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (mHighlightPerDrag) {
                highlightTouch(e2, false);
            } else if (mDragEnabled) {
                mLastGesture = ChartGesture.DRAG;
                mViewPortHandler.translate(-distanceX, -distanceY);
                invalidate();
                if (mGestureListener != null)
                    mGestureListener.onChartTranslate(e2, -distanceX, -distanceY);
            }
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            mLastGesture = ChartGesture.FLING;
            if (mGestureListener != null)
                mGestureListener.onChartFling(e1, e2, velocityX, velocityY);
            return true;
        }
    }

    /** Zooms by the factors around the pixel (x, y). */
    public void zoom(float scaleX, float scaleY, float x, float y) {
        mViewPortHandler.zoom(scaleX, scaleY, x, y);
        invalidate();
    }

    public void fitScreen() {
        mViewPortHandler.fitScreen();
        invalidate();
    }

    public void setScaleMinima(float scaleX, float scaleY) {
        mViewPortHandler.setMinimumScale(scaleX, scaleY);
        invalidate();
    }

    /** Pans so that the x index and the value of the axis are in the middle of the content. */
    public void centerViewTo(float xIndex, float yValue, YAxis.AxisDependency axis) {
        Transformer transformer = getTransformer(axis);
        RectF content = mViewPortHandler.getContentRect();
        mViewPortHandler.translate(content.centerX() - transformer.xToPixel(xIndex), content.centerY() - transformer.yToPixel(yValue));
        invalidate();
    }

    public int getLowestVisibleXIndex() {
        return (int) Math.max(0, Math.ceil(mLeftTransformer.pixelToX(mViewPortHandler.contentLeft())));
    }

    public int getHighestVisibleXIndex() {
        return (int) Math.min(mData == null ? 0 : mData.getXValCount() - 1, Math.floor(mLeftTransformer.pixelToX(mViewPortHandler.contentRight())));
    }

    public PointF getCenterOfView() {
        return new PointF(getWidth() / 2f, getHeight() / 2f);
    }

    /** The chart as drawn, on a white background where it has none of its own. */
    public Bitmap getChartBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        draw(canvas);
        return bitmap;
    }

    /** Writes the chart image into DCIM/subFolderPath and lets the media scanner add it to the gallery. */
    public boolean saveToGallery(String fileName, String subFolderPath, String fileDescription, Bitmap.CompressFormat format, int quality) {
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), subFolderPath);
        if (!folder.isDirectory() && !folder.mkdirs())
            return false;
        File file = new File(folder, fileName + (format == Bitmap.CompressFormat.JPEG ? ".jpg" : format == Bitmap.CompressFormat.PNG ? ".png" : ".webp"));
        try (OutputStream out = new FileOutputStream(file)) {
            if (!getChartBitmap().compress(format, quality, out))
                return false;
        } catch (IOException e) {
            return false;
        }
        MediaScannerConnection.scanFile(getContext(), new String[]{file.getAbsolutePath()}, null, null);
        return true;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public ViewPortHandler getViewPortHandler() {
        return mViewPortHandler;
    }

    public ChartAnimator getAnimator() {
        return mAnimator;
    }

    public Paint getPaint(int which) {
        return which == PAINT_INFO ? mInfoPaint : null;
    }

    public void setExtraOffsets(float left, float top, float right, float bottom) {
        mExtraOffsets[0] = left;
        mExtraOffsets[1] = top;
        mExtraOffsets[2] = right;
        mExtraOffsets[3] = bottom;
        notifyDataSetChanged();
    }

    public void setNoDataText(String text) {
        mNoDataText = text;
    }

    public void setNoDataTextDescription(String text) {
        mNoDataTextDescription = text;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public void setDescriptionColor(int color) {
        mDescPaint.setColor(color);
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
        mHighlightPerTap = enabled;
    }

    public void setHighlightPerDragEnabled(boolean enabled) {
        mHighlightPerDrag = enabled;
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
        mDoubleTapToZoom = enabled;
    }

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        mScaleEnabled = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
    }

    public void setGridBackgroundColor(int color) {
        mGridBackgroundPaint.setColor(color);
    }

    public void setDrawBorders(boolean enabled) {
        mDrawBorders = enabled;
    }

    public void setBorderColor(int color) {
        mBorderPaint.setColor(color);
    }

    public void setBorderWidth(float widthDp) {
        mBorderPaint.setStrokeWidth(widthDp * mDensity);
    }

    public void setMaxVisibleValueCount(int count) {
        mMaxVisibleCount = count;
    }

    public int getMaxVisibleCount() {
        return mMaxVisibleCount;
    }

    public void setMarkerView(MarkerView markerView) {
        mMarkerView = markerView;
    }

    public MarkerView getMarkerView() {
        return mMarkerView;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        mSelectionListener = listener;
    }

    public void setOnChartGestureListener(OnChartGestureListener listener) {
        mGestureListener = listener;
    }

    public void setOnDrawListener(OnDrawListener listener) {
        mDrawListener = listener;
    }
}
