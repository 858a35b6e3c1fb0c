package tv.lanvalix.unicableclient.ui.installation.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Horizontal bar filled from the left to a percent of its width, in a color given with each
 * progress value. The unfilled part shows the view's background.
 */
public class ColorfulProgressBar extends View {

    private final Paint mPaint = new Paint();
    private int mProgress;

    public ColorfulProgressBar(Context context) {
        super(context);
    }

    public ColorfulProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorfulProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * @param percent fill, clamped to 0..100
     * @param color   fill color (ARGB)
     */
    public void setProgress(int percent, int color) {
        mProgress = Math.max(0, Math.min(100, percent));
        mPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(0, 0, getWidth() * mProgress / 100f, getHeight(), mPaint);
    }
}
