package tv.lanvalix.unicableclient.ui.installation.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.util.Collection;

import tv.lanvalix.unicableclient.ui.installation.transponder.iq.IqDataSample;

public class CustomIqSamplesChart extends View {

    private static final String TAG = CustomIqSamplesChart.class.getSimpleName();
    private static final int MAX_RANGE = 256;
    private static final int X = 0;
    private static final int Y = 1;

    /**
     * Number of grid cells that span the view's width and height. Drawing centres this window on
     * the grid.
     */
    private int mRange = 256;
    private Paint mPaint = new Paint();
    private SamplePoint[] mSamplesArray = new SamplePoint[MAX_RANGE * MAX_RANGE];

    public CustomIqSamplesChart(Context context) {
        super(context);
        init();
    }

    public CustomIqSamplesChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomIqSamplesChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public CustomIqSamplesChart(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public void setRange(int range) {
        // Values outside 0..256 are ignored and the previous range is kept.
        if (range >= 0 && range <= MAX_RANGE) {
            mRange = range;
        }
    }

    public void enableIqSamples(Collection<IqDataSample> samples) {
        for (IqDataSample sample : samples) {
            if (sample == null) {
                continue;
            }

            int index = ((short) sample.i + 128) * 256 + ((short) sample.q + 128);
            mSamplesArray[index].value++;
        }
    }

    public void disableIqSamples(Collection<IqDataSample> samples) {
        for (IqDataSample sample : samples) {
            if (sample == null) {
                continue;
            }

            int index = ((short) sample.i + 128) * 256 + ((short) sample.q + 128);
            // A count that is already zero is logged and left at zero, so counts never go
            // negative.
            if (mSamplesArray[index].value == 0) {
                Log.e(TAG, "error, samples is zero");
            }

            if (mSamplesArray[index].value > 0) {
                mSamplesArray[index].value--;
            }
        }
    }

    public void clearIqSamples() {
        for (SamplePoint sample: mSamplesArray) {
            sample.value = 0;
        }
    }
    /**
     * Fills every cell with its own SamplePoint holding its grid column (I) and row (Q). Each
     * constructor calls this, because the add, remove, clear and draw methods all dereference the
     * cells.
     */
    private void init() {
        for (int i = 0; i < MAX_RANGE; ++i) {
            for (int k = 0; k < MAX_RANGE; ++k) {
                mSamplesArray[i * 256 + k] = new SamplePoint(i, k);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        width = width - getPaddingLeft() - getPaddingRight();
        height = height - getPaddingTop() - getPaddingBottom();

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // Keeps the content square. The smaller side is used, except when width is bounded and
        // height is unspecified; then the width is kept. Height is then set equal to the width,
        // for example 500x300 with exact specs gives 300x300 plus padding.
        if ((widthMode == MeasureSpec.UNSPECIFIED && heightMode != MeasureSpec.UNSPECIFIED)
                        || ((heightMode != MeasureSpec.UNSPECIFIED || widthMode == MeasureSpec.UNSPECIFIED)
                        && (width > height))) {
            width = height;
        }

        height = width + getPaddingTop() + getPaddingBottom();
        width += (getPaddingLeft() + getPaddingRight());
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Paint paint = mPaint;
        // These are half sizes, so they give the centre of the view.
        int width = getWidth() / 2;
        int height = getHeight() / 2;
        // The inset for the guide lines is 20% of the half size, which is 10% of the full size.
        int offsetX = (int) (width * 0.2);
        int offsetY = (int) (height * 0.2);
        int offset = (MAX_RANGE - mRange) / 2;

        paint.setColor(Color.WHITE);

        paint.setStrokeWidth(3.0f);
        paint.setStyle(Paint.Style.STROKE);
        // The radius scales inversely with range. At range 256 it is about 0.44 of the half width,
        // and at range 128 it doubles.
        canvas.drawCircle(width, height, width * (float) Math.sqrt(3200.0) * 2.0f /  (float) mRange, paint);

        // The temporary translation lets both diagonals of the inset rectangle be drawn from
        // origin-relative corners. The canvas is then shifted back.
        canvas.translate(offsetX, offsetY);
        canvas.drawLine(0, 0, getWidth() - 2 * offsetX, getHeight() - 2 * offsetY, paint);
        canvas.drawLine(getWidth() - 2 * offsetX, 0, 0, getHeight() - 2 * offsetY, paint);
        canvas.translate(-offsetX, -offsetY);

        canvas.drawLine(getWidth() / 2, offsetY, getWidth() / 2, getHeight() - offsetX, paint);
        canvas.drawLine(offsetX, getHeight() / 2, getWidth() - offsetX, getHeight() / 2, paint);

        paint.setStrokeWidth(1.0f);
        paint.setStyle(Paint.Style.FILL);
        for (SamplePoint sample: mSamplesArray) {
            if (sample.value > 0) {
                paint.setColor(getColor(sample.value));
                canvas.drawCircle(getWidth() * (sample.coordinates[X] - offset) / mRange, getHeight() * (sample.coordinates[Y] - offset) / mRange, 4, paint);
            }
        }
    }

    private int getColor(int value) {
        int blue = 0;
        int green = 0;
        int red = 0;

        // The count is clamped to 4. Tracing the integer arithmetic, counts 1 and 2 give pure
        // green and 3 or more give pure red. Only 0 gives blue, and onDraw skips that case.
        if (value > 4) {
            value = 4;
        }

        if (value < 1) {
            blue = 255;
            green = (value * 262140) / 4;
        } else if (value < 2) {
            green = 255;
            blue = (((5 - value * 4) * 65535) - (5 - value * 4)) / 4 / 65535;
        } else if (value < 3) {
            green = 255;
            red = (((value * 4 - 8) * 65535) - (value * 4 - 8)) / 4 / 65535;
        } else {
            red = 255;
            green = (((13 - value * 4) * 65535) - (13 - value * 4)) / 4 / 65535;
        }

        return Color.argb(255, red, green, blue);
    }

    /**
     * One grid cell: its column/row position and how many current samples fall on it.
     */
    private static class SamplePoint {
        float[] coordinates = new float[2];
        int value = 0;
        SamplePoint(int x, int y) {
            coordinates[X] = x;
            coordinates[Y] = y;
        }
    }
}
