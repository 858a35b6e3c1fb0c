/*
 * Draws a 270-degree arc gauge: a gray track, and over it a colored arc whose length is
 * proportional to a value from 0 to 100. setValue converts the value to an end angle and
 * invalidates the view. setColorRange picks the arc color from an SNR reading. onMeasure forces a
 * square size, and the square inside the padding is the circle both arcs are drawn on. The gauge
 * starts at value 0 in the accent color.
 */
package tv.lanvalix.unicableclient.ui.installation.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.helper.ResourceHelper;

/**
 * Square measuring gauge.
 * Sweep angle 270.
 */
public class SquareGaugeMeter extends View {

    private Paint mPaint;
    private RectF mCircleBounds;
    /**
     * Canvas angles start at 3 o'clock and run clockwise, so 135 is lower left. The 270-degree
     * sweep ends at 45, lower right, which leaves the gap at the bottom.
     */
    private final int mStartAngle = 135;
    private final int mAngularLength = 270;
    private final int mMinValue = 0;
    private final int mMaxValue = 100;
    /**
     * Degrees per value unit: 270 / 100 = 2.7.
     */
    private final float mStepAngle = (mAngularLength * 1F) / (mMaxValue - mMinValue);
    private int mValue = 0;
    /**
     * Absolute end angle of the value arc; onDraw subtracts mStartAngle from it to get the sweep.
     */
    private int mPoint = mStartAngle;
    private ResourceHelper mResourceHelper;
    private int mStrokeColor;

    public SquareGaugeMeter(Context context) {
        super(context);
        mCircleBounds = new RectF();
        init();
    }

    public SquareGaugeMeter(Context context, AttributeSet attrs) {
        super(context, attrs);
        mCircleBounds = new RectF();
        init();
    }

    public SquareGaugeMeter(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mCircleBounds = new RectF();
        init();
    }

    public SquareGaugeMeter(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mCircleBounds = new RectF();
        init();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int wid = MeasureSpec.getSize(widthMeasureSpec);
        int hgt = MeasureSpec.getSize(heightMeasureSpec);
        int widthWithoutPadding = wid - getPaddingLeft() - getPaddingRight();
        int heightWithoutPadding = hgt - getPaddingTop() - getPaddingBottom();

        int size = 0;

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        // If exactly one dimension is UNSPECIFIED, the other one sets the size; otherwise the
        // smaller inner side wins. Example: 300x200 with 10px padding on every side gives an inner
        // 280x180, so size is 180, the measured size is 200x200 and the bounds are
        // (10,10,190,190).
        if (widthMode == MeasureSpec.UNSPECIFIED && heightMode != MeasureSpec.UNSPECIFIED) {
            size = heightWithoutPadding;
        } else if (widthMode != MeasureSpec.UNSPECIFIED && heightMode == MeasureSpec.UNSPECIFIED) {
            size = widthWithoutPadding;
        } else {
            size = widthWithoutPadding > heightWithoutPadding ? heightWithoutPadding : widthWithoutPadding;
        }

        setMeasuredDimension(size + getPaddingLeft() + getPaddingRight(), size + getPaddingTop() + getPaddingBottom());
        // The stroke is centered on these bounds, so half of the 16dp stroke lies outside them;
        // padding of at least 8dp keeps the stroke inside the view.
        mCircleBounds.set(getPaddingLeft(), getPaddingTop(), size + getPaddingLeft(), size + getPaddingTop());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Both arcs share one Paint, so its color is reset on every draw.
        mPaint.setColor(mResourceHelper.getColorForResource(android.R.color.darker_gray));
        canvas.drawArc(mCircleBounds, mStartAngle, mAngularLength, false, mPaint);

        mPaint.setColor(mStrokeColor);
        // A zero value would give a zero sweep, so a 1-degree sliver is drawn instead to keep the
        // start of the arc visible.
        if (mValue == 0) {
            canvas.drawArc(mCircleBounds, mStartAngle, 1, false, mPaint);
        } else {
            // Example: setValue(40) stores mPoint = (int)(40 * 2.7 + 135) = 243, which gives a
            // 108-degree sweep.
            int angle = mPoint - mStartAngle;
            canvas.drawArc(mCircleBounds, mStartAngle, angle, false, mPaint);
        }
    }

    private void init() {
        mResourceHelper = new ResourceHelper(getContext());

        mPaint = new Paint();
        mPaint.setColor(mResourceHelper.getColorForResource(android.R.color.darker_gray));
        // Converts 16dp to pixels for the current screen density; this stroke width applies to
        // both arcs.
        float width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        mPaint.setStrokeWidth(width);
        // BUTT caps end the stroke exactly at the arc's angles instead of extending past them.
        mPaint.setStrokeCap(Paint.Cap.BUTT);
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);

        mStrokeColor = mResourceHelper.getColorForResource(R.color.lanvalixUnicableAccent);
    }

    /**
     * Thresholds are checked in order: below -15 gives the accent color, -15 up to below -5 gives
     * amber, and -5 or above gives red, so -10 gives amber. This method does not invalidate, so
     * the new color appears on the next draw, such as the one setValue triggers.
     */
    public void setColorRange(float snr) {
        if (snr < -15) {
            mStrokeColor = mResourceHelper.getColorForResource(R.color.lanvalixUnicableAccent);
        } else if (snr < -5) {
            mStrokeColor = mResourceHelper.getColorForResource(R.color.lanvalixUnicableAmber);
        } else {
            mStrokeColor = mResourceHelper.getColorForResource(R.color.lanvalixUnicableRed);
        }
    }

    public void setValue(int v) {
        mValue = v;
        // The cast truncates toward zero, so the end angle moves in whole degrees.
        mPoint = (int)(mValue * mStepAngle + mStartAngle);
        invalidate();
    }

    public int getValue() {
        return mValue;
    }
}
