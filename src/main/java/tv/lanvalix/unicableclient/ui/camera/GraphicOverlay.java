/*
 * Draws a set of graphics over the camera preview, scaling coordinates from a preview-sized space
 * to the view. Callers set the preview size and offset, as CameraSourcePreview does when
 * rescaling, and add or remove graphics from any thread. onDraw recomputes the scale factors from
 * the canvas before drawing. A post-capture graphic, when set, is drawn instead of the set and is
 * dropped by the next add or clear.
 */
package tv.lanvalix.unicableclient.ui.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class GraphicOverlay<T extends GraphicOverlay.Graphic> extends View
{
    /**
     * Guards the graphics set and the sizes, facing and offsets that onDraw reads.
     */
    private final Object mLock = new Object();
    private int mPreviewWidth;
    /**
     * Only onDraw updates the factors, so the helpers scale by 1 until a draw happens with a
     * non-zero preview size.
     */
    private float mWidthScaleFactor = 1.0f;
    private int mPreviewHeight;
    private float mHeightScaleFactor = 1.0f;
    private int mOffsetX;
    private int mOffsetY;
    private int mFacing = 0;
    private Matrix mMatrix;
    /**
     * A HashSet, so adding the same graphic twice keeps one copy, and drawing order is not
     * defined.
     */
    private Set<T> mGraphics = new HashSet<>();
    private T mPostCaptureGraphics;

    /**
     * Subclasses convert preview coordinates to view coordinates with these helpers, which read
     * the owning overlay's factors from the last draw.
     */
    public static abstract class Graphic
    {
        private GraphicOverlay mOverlay;

        public Graphic(GraphicOverlay overlay)
        {
            mOverlay = overlay;
        }

        public abstract void draw(Canvas canvas);

        public float scaleX(float horizontal)
        {
            return horizontal * mOverlay.mWidthScaleFactor;
        }

        public float scaleY(float vertical)
        {
            return vertical * mOverlay.mHeightScaleFactor;
        }

        /**
         * A front camera mirrors x; for example, a view width of 1080 and a scaled x of 100 give
         * 980.
         */
        public float translateX(float x)
        {
            if (mOverlay.mFacing == Camera.CameraInfo.CAMERA_FACING_FRONT)
            {
                return mOverlay.getWidth() - scaleX(x);
            }
            else
            {
                return scaleX(x);
            }
        }

        public float translateY(float y)
        {
            return scaleY(y);
        }

        public void postInvalidate()
        {
            mOverlay.postInvalidate();
        }

        /**
         * Moves into the window's frame by subtracting the offset set through setOffset.
         */
        public float offsetX(float x)
        {
            return x - mOverlay.mOffsetX;
        }

        public float offsetY(float y)
        {
            return y - mOverlay.mOffsetY;
        }

        public void mapRectangle(RectF rectF)
        {
            mOverlay.mapRectangle(rectF);
        }
    }

    public GraphicOverlay(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mMatrix = new Matrix();
    }

    public void clear()
    {
        synchronized (mLock)
        {
            mPostCaptureGraphics = null;
            mGraphics.clear();
        }
        postInvalidate();
    }

    public void add(T graphic)
    {
        synchronized (mLock)
        {
            // Clearing the post-capture graphic lets the live graphics be drawn again.
            mPostCaptureGraphics = null;
            mGraphics.add(graphic);
        }
        postInvalidate();
    }

    public void remove(T graphic)
    {
        synchronized (mLock)
        {
            mGraphics.remove(graphic);
        }
        postInvalidate();
    }

    public List<T> getGraphics()
    {
        synchronized (mLock)
        {
            // Returns a copy, so callers can iterate without holding the lock.
            return new Vector<>(mGraphics);
        }
    }

    public float getWidthScaleFactor()
    {
        return mWidthScaleFactor;
    }

    public float getHeightScaleFactor()
    {
        return mHeightScaleFactor;
    }

    public int getOffsetX()
    {
        return mOffsetX;
    }

    public int getOffsetY()
    {
        return mOffsetY;
    }

    /**
     * Set outside the lock; this method requests no redraw.
     */
    public void setPostCaptureGraphics(T graphic)
    {
        mPostCaptureGraphics = graphic;
    }

    /**
     * Scales the rectangle in place about the view centre; for example, a factor of 2 on a
     * 1000-wide view maps a left edge of 400 to 300.
     */
    public void mapRectangle(RectF rectF)
    {
        mMatrix.reset();
        mMatrix.setScale(getWidthScaleFactor(), getHeightScaleFactor(), getWidth() / 2, getHeight() / 2);
        mMatrix.mapRect(rectF);
    }

    public void setCameraInfo(int previewWidth, int previewHeight, int facing)
    {
        synchronized (mLock)
        {
            mPreviewWidth = previewWidth;
            mPreviewHeight = previewHeight;
            mFacing = facing;
        }
        postInvalidate();
    }

    public void setOffset(int offsetX, int offsetY)
    {
        synchronized (mLock)
        {
            mOffsetX = offsetX;
            mOffsetY = offsetY;
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        synchronized (mLock) {
            // Zero sizes keep the previous factors instead of dividing by zero. For example, a
            // canvas width of 1080 and a preview width of 540 give a factor of 2.
            if ((mPreviewWidth != 0) && (mPreviewHeight != 0)) {
                mWidthScaleFactor = (float) canvas.getWidth() / (float) mPreviewWidth;
                mHeightScaleFactor = (float) canvas.getHeight() / (float) mPreviewHeight;
            }

            if (mPostCaptureGraphics != null) {
                mPostCaptureGraphics.draw(canvas);
            } else {
                for (T graphic : mGraphics) {
                    graphic.draw(canvas);
                }
            }
        }
    }
}
