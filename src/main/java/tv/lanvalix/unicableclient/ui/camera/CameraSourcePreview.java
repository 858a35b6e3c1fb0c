/*
 * Hosts a camera preview in a ViewGroup: a TextureView child receives frames from a CameraSource,
 * and an optional GraphicOverlay draws over it. Starting needs two conditions in either order, a
 * start request and an available surface texture. startIfReady is retried from start, from the
 * texture-available callback and from onLayout, and it starts the camera once both hold. onMeasure
 * fixes a 4:3 size and, when smallSize is set, a centred window of half the width and a third of
 * the height. onLayout places children from these sizes, and the scaling routines turn the preview
 * size into a texture matrix and an overlay offset.
 */
package tv.lanvalix.unicableclient.ui.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.common.images.Size;

import java.io.IOException;

public class CameraSourcePreview extends ViewGroup
{
    /**
     * Chooses which scaling routine startIfReady calls; updateTextureViewSize2 is only reached
     * from this class when this is true.
     */
    public final static boolean BARCODE_SCANNER_FIX = false;

    /**
     * Told when the texture surface becomes available, after the start attempt, and when it is
     * destroyed.
     */
    public interface ICameraSurfaceListener
    {
        public void onCameraSurfaceInitialized();
        public void onCameraSurfaceDestroyed();
    }

    private final static String TAG = "CameraSourcePreview";

    private Context mContext;
    private CameraSource mCameraSource;
    /**
     * Set by start with a non-null source and cleared once the camera has started, so later layout
     * passes do not start it again.
     */
    private boolean mStartRequested;
    private boolean mSurfaceAvailable;
    /**
     * Set when onMeasure produces a new size; cleared by startIfReady when the surface is
     * available and no start was pending.
     */
    private boolean mTextureUpdate;
    private ICameraSurfaceListener mListener;
    private TextureView mTextureView;
    private GraphicOverlay mOverlay;
    /**
     * Size of the centred window used by the overlay and by non-texture children; equals the
     * measured size unless smallSize is set.
     */
    private int mOverrideWidth;
    private int mOverrideHeight;
    private int mMeasuredWidth;
    private int mMeasuredHeight;

    /**
     * Read in onMeasure, so a change only takes effect on the next measure pass.
     */
    public boolean smallSize = true;
    /**
     * Last scale factors chosen by whichever scaling routine ran most recently.
     */
    public float transformationScaleX = 1;
    public float transformationScaleY = 1;

    public CameraSourcePreview(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mContext = context;
        mStartRequested = false;
        mSurfaceAvailable = false;
        mTextureUpdate = false;

        mTextureView = new TextureView(context);
        mTextureView.setSurfaceTextureListener(new PictureSurfaceTextureListener());

        addView(mTextureView);
    }

    /**
     * Left edge of the centred window; for example, a measured width of 720 with smallSize gives a
     * 360 window and an offset of 180.
     */
    public int getWindowOffsetX()
    {
        return (mMeasuredWidth - mOverrideWidth) / 2;
    }
    public int getWindowOffsetY()
    {
        return (mMeasuredHeight - mOverrideHeight) / 2;
    }
    private int getOverrideWidth()
    {
        return mMeasuredWidth / 2;
    }
    /**
     * Integer division truncates; for example, a measured height of 540 gives 180.
     */
    private int getOverrideHeight()
    {
        return mMeasuredHeight / 3;
    }
    public void registerCameraSurfaceListener(ICameraSurfaceListener listener)
    {
        mListener = listener;
    }

    public void unregisterCameraSurfaceListener()
    {
        mListener = null;
    }

    /**
     * A null source stops the current camera and then clears the reference, so no start is
     * requested. Otherwise the request is recorded, and the camera starts at once only if the
     * surface already exists; if not, the texture callback or onLayout starts it later.
     */
    public void start(CameraSource cameraSource) throws IOException, SecurityException
    {
        if (cameraSource == null)
        {
            stop(false);
        }

        mCameraSource = cameraSource;

        if (mCameraSource != null)
        {
            mStartRequested = true;
            startIfReady();
        }
    }

    public void start(CameraSource cameraSource, GraphicOverlay overlay) throws IOException, SecurityException
    {
        mOverlay = overlay;
        // Restores full opacity, so a preview hidden by hideSurface is shown again.
        mTextureView.setAlpha(1f);
        start(cameraSource);
    }

    /**
     * Keeps the source reference, unlike release; the flag is passed unchanged to
     * CameraSource.stop.
     */
    public void stop(boolean disableCameraAccess)
    {
        if (mCameraSource != null)
        {
            mCameraSource.stop(disableCameraAccess);
        }
    }

    /**
     * After this, startIfReady does nothing until start is given a new source, even if a start
     * request is still pending.
     */
    public void release()
    {
        if (mCameraSource != null)
        {
            mCameraSource.release();
            mCameraSource = null;
        }
        unregisterCameraSurfaceListener();
    }

    /**
     * Only makes the texture transparent; it does not stop the camera.
     */
    public void hideSurface()
    {
        mTextureView.setAlpha(0f);
    }

    /**
     * Runs on every layout and surface event, so it must tolerate repeats: the request flag is
     * cleared after starting, so each request starts the camera once. In every branch the texture
     * scaling is recomputed at the end; with no source the scale falls back to 1.
     */
    private void startIfReady() throws IOException, SecurityException
    {
        if (mStartRequested && mSurfaceAvailable && mCameraSource != null)
        {
            mCameraSource.start(mTextureView.getSurfaceTexture());
            Log.i(TAG, "startIfReady: camera preview w: " + mCameraSource.getPreviewSize().getWidth() + " h: " + mCameraSource.getPreviewSize().getHeight());
            if (mOverlay != null)
            {
                // Drops graphics from an earlier session so they are not drawn over the new
                // preview.
                mOverlay.clear();
            }
            mStartRequested = false;
        }
        else if (mTextureUpdate && mSurfaceAvailable)
        {
            // A size change with no pending start only clears the flag; the rescale below runs in
            // either case.
            mTextureUpdate = false;
        }
        if (BARCODE_SCANNER_FIX)
            updateTextureViewSize2(0, 0);
        else
            updateTextureViewSize(0, 0);
    }

    /**
     * Applies the same availability handling to a SurfaceHolder surface but does not notify the
     * listener.
     */
    private class SurfaceCallback implements SurfaceHolder.Callback
    {
        @Override
        public void surfaceCreated(SurfaceHolder surface)
        {
            mSurfaceAvailable = true;

            try
            {
                startIfReady();
            }
            catch (SecurityException se)
            {
                Log.e(TAG, "Do not have permission to start the camera", se);
            }
            catch (IOException e)
            {
                Log.e(TAG, "Could not start camera source.", e);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surface)
        {
            mSurfaceAvailable = false;
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
        {
        }
    }

    /**
     * Drives startIfReady from the TextureView's surface lifecycle. If starting throws, the
     * listener is not notified, because the exception skips that call.
     */
    private class PictureSurfaceTextureListener implements TextureView.SurfaceTextureListener
    {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height)
        {
            mSurfaceAvailable = true;
            try
            {
                startIfReady();
                if (mListener != null)
                {
                    mListener.onCameraSurfaceInitialized();
                }
            }
            catch (SecurityException se)
            {
                Log.e(TAG, "Do not have permission to start the camera", se);
            }
            catch (IOException e)
            {
                Log.e(TAG, "Could not start camera source.", e);
            }
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
        {
            mSurfaceAvailable = false;
            if (mListener != null)
            {
                mListener.onCameraSurfaceDestroyed();
            }
            // Returning true lets the TextureView release the SurfaceTexture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height)
        {
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface)
        {
        }
    }

    /**
     * Derives a 4:3 size from whichever dimension is exact. For example, an exact height of 600
     * with an unbounded width gives a width of 800. With an AT_MOST width of 720 instead, 800
     * exceeds it, so the width stays 720 and the height becomes about 540, truncated. When both or
     * neither dimension is exact, the spec sizes pass through unchanged.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        int specModeW = MeasureSpec.getMode(widthMeasureSpec);
        int specModeH = MeasureSpec.getMode(heightMeasureSpec);

        Log.i(TAG, "onMeasure: size before w: " + width + " h: " + height);
        int scaledHeight, scaledWidth;

        if ((specModeW == MeasureSpec.EXACTLY) && (specModeH != MeasureSpec.EXACTLY))
        {
            scaledHeight = (int)(((float)width) / 1.3333334f);
            if ((specModeH == MeasureSpec.AT_MOST) && (scaledHeight > height))
            {
                scaledWidth = (int)(((float)height) * 1.3333334f);
                width = scaledWidth;
            }
            else
            {
                height = scaledHeight;
            }
        }
        else
        {
            if ((specModeH == MeasureSpec.EXACTLY) && (specModeW != MeasureSpec.EXACTLY))
            {
                scaledWidth = (int)(((float)height) * 1.3333334f);
                if ((specModeW == MeasureSpec.AT_MOST) && (scaledWidth > width))
                {
                    scaledHeight = (int)(((float)width) / 1.3333334f);
                    height = scaledHeight;
                }
                else
                {
                    width = scaledWidth;
                }
            }
        }
        Log.i(TAG, "onMeasure: size after w: " + width + " h: " + height);
        // A changed size flags the texture for the next startIfReady, which onLayout calls.
        if ((width != mMeasuredWidth) || (height != mMeasuredHeight))
        {
            mTextureUpdate = true;
        }
        mMeasuredWidth = width;
        mMeasuredHeight = height;

        if (smallSize)
        {
            mOverrideWidth = getOverrideWidth();
            mOverrideHeight = getOverrideHeight();
        }
        else
        {
            mOverrideWidth = mMeasuredWidth;
            mOverrideHeight = mMeasuredHeight;
        }

        Log.i(TAG, "onMeasure: override w: " + mOverrideWidth + " h: " + mOverrideHeight);

        setMeasuredDimension(MeasureSpec.makeMeasureSpec(width, specModeW), MeasureSpec.makeMeasureSpec(height, specModeH));

        // BarcodeTarget children always get the small window size, even when smallSize is false,
        // and the texture always gets the full measured size.
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (child instanceof tv.lanvalix.unicableclient.ui.installation.view.BarcodeTarget)
            {
                child.measure(getOverrideWidth(), getOverrideHeight());
            }
            else
            {
                if ((child instanceof TextureView) ||
                        (!smallSize))
                    child.measure(mMeasuredWidth, mMeasuredHeight);
                else
                    child.measure(mOverrideWidth, mOverrideHeight);
            }
        }
    }

    /**
     * The height is recomputed from the laid-out width at 4:3 instead of taken from bottom minus
     * top; for example, a width of 1080 gives 810. Children are centred in that area. startIfReady
     * then runs, so a start waiting on layout or a pending rescale is handled.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        Size previewSize = null;
        if (mCameraSource != null)
        {
            previewSize = mCameraSource.getPreviewSize();
        }

        int width = right - left;
        int height = (int)(((float)width / 320) * 240); // keep a 4:3 aspect ratio

        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (child instanceof tv.lanvalix.unicableclient.ui.installation.view.BarcodeTarget)
            {
                int targetWidth = getOverrideWidth();
                int targetHeight = getOverrideHeight();
                int targetLeft = (width - targetWidth) / 2;
                int targetTop = (height - targetHeight) / 2;

                child.layout(targetLeft, targetTop, targetLeft + targetWidth, targetTop + targetHeight);
            }
            else
            {
                if ((child instanceof TextureView) ||
                        (!smallSize))
                    child.layout(0, 0, width, height);                                      // stretch texture view over the whole preview area
                else
                {
                    int overrideWidth = mOverrideWidth;
                    int overrideHeight = mOverrideHeight;
                    int targetLeft = (width -overrideWidth) / 2;
                    int targetTop = (height -overrideHeight) / 2;

                    child.layout(targetLeft, targetTop, targetLeft + overrideWidth, targetTop + overrideHeight);
                }
            }
        }

        try
        {
            startIfReady();
        }
        catch (SecurityException se)
        {
            Log.e(TAG, "Do not have permission to start the camera", se);
        }
        catch (IOException e)
        {
            Log.e(TAG, "Could not start camera source.", e);
        }
    }

    /**
     * Orients the preview size to the screen, with the shorter side as width in portrait and the
     * longer side in landscape. It then compares that size with the measured view to pick scale
     * factors, applied about the view centre. Example: portrait, preview 1280x720, view 1080x1440
     * gives pvW1 720 and pvH1 1280. Both are smaller than the view, so scaleX = 1440/1280 = 1.125
     * and scaleY = 1080/720 = 1.5.
     */
    public void updateTextureViewSize(int virtualWidth, int virtualHeight)
    {
        int measuredWidth = mMeasuredWidth;
        int measuredHeight = mMeasuredHeight;
        int pvW1 = measuredWidth;
        int pvH1 = measuredHeight;

        float scaleX = 1;
        float scaleY = 1;

        if (mCameraSource != null)
        {
            Size previewSize = mCameraSource.getPreviewSize();

            if (previewSize != null)
            {
                pvW1 = Math.min(previewSize.getWidth(), previewSize.getHeight());
                pvH1 = Math.max(previewSize.getWidth(), previewSize.getHeight());

                if (!isPortraitMode())
                {
                    int tmpW = pvW1;
                    pvW1 =  pvH1;
                    pvH1= tmpW;
                }
                Log.i(TAG, "updateTextureViewSize: preview w: " + pvW1 + ", h: " + pvH1 + " view w: " + measuredWidth + ", h: " + measuredHeight);
                if ((pvW1 > measuredWidth) && (pvH1> measuredHeight))
                {
                    scaleX = ((float)pvW1)/measuredWidth;
                    scaleY = ((float)pvH1)/measuredHeight;
                }
                else
                if ((pvW1 < measuredWidth) && (pvH1 < measuredHeight))
                {
                    scaleX = ((float)measuredHeight)/pvH1;
                    scaleY = ((float)measuredWidth)/pvW1;
                }
                else
                {
                    if (measuredWidth > pvW1)
                    {
                        scaleX = ((float)pvW1)/measuredWidth;
                        scaleY = ((float)pvH1)/measuredHeight;
                    }
                    else
                    if (measuredHeight > pvH1)
                    {
                        // Only the horizontal factor changes in this case; scaleY stays 1.
                        scaleX = (((float)measuredHeight)/pvH1) / (((float)measuredWidth)/pvW1);
                    }
                }
            }
        }
        int pivotX = measuredWidth / 2;
        int pivotY = measuredHeight / 2;
        transformationScaleX = scaleX;
        transformationScaleY = scaleY;
        Matrix matrix = new Matrix();
        matrix.setScale(scaleX, scaleY, pivotX, pivotY);
        mTextureView.setTransform(matrix);
        if (mOverlay != null)
        {
            mOverlay.setCameraInfo(mOverrideWidth, mOverrideHeight, 0);
            // Half the difference between the oriented preview size and the window; for example,
            // pvW1 720 with a 540 window gives offsetX 90.
            int offsetX  = (pvW1 -mOverrideWidth) / 2;
            int offsetY  = (pvH1-mOverrideHeight) / 2;
            Log.i(TAG, "updateTextureViewSize: offset x: " + offsetX + ", y: " + offsetY);
            mOverlay.setOffset(offsetX, offsetY);
        }
    }

    /**
     * Uses the caller's virtual size instead of the measured size, and applies only the vertical
     * factor to the texture. scaleX only enlarges the size given to the overlay. Example:
     * portrait, preview 1280x720, virtual 720x960 gives scaleX = 720/720 = 1 and scaleY =
     * (720/960)/(720/1280) = 0.75/0.5625, about 1.333.
     */
    public void updateTextureViewSize2(int virtualWidth, int virtualHeight)
    {
        int pvW1 = virtualWidth;
        int pvH1 = virtualHeight;

        float scaleY = 1;
        float scaleX = 1;

        if (mCameraSource != null)
        {
            Size previewSize = mCameraSource.getPreviewSize();

            if (previewSize != null)
            {
                pvW1 = Math.min(previewSize.getWidth(), previewSize.getHeight());
                pvH1 = Math.max(previewSize.getWidth(), previewSize.getHeight());

                if (!isPortraitMode())
                {
                    int tmpW = pvW1;
                    pvW1 =  pvH1;
                    pvH1= tmpW;
                }
                Log.i(TAG, "updateTextureViewSize: preview w: " + pvW1 + ", h: " + pvH1 + " view w: " + virtualWidth + ", h: " + virtualHeight);
                scaleX = ((float)pvW1)/ virtualWidth;
                scaleY = (((float)virtualWidth)/ virtualHeight) / (((float)pvW1)/pvH1);
            }
        }
        int pivotX = virtualWidth / 2;
        int pivotY = virtualHeight / 2;
        Log.i(TAG, "updateTextureViewSize: scale x: "+ scaleX + " scaleY: " + scaleY + " pivot x: " + pivotX + " y: " + pivotY);
        transformationScaleX = scaleX;
        transformationScaleY = scaleY;

        Matrix matrix = new Matrix();
        matrix.setScale(1, scaleY, pivotX, pivotY);
        mTextureView.setTransform(matrix);
        if (mOverlay != null)
        {
            mOverlay.setCameraInfo((int) (mOverrideWidth * scaleX), (int) (mOverrideHeight * scaleX), 0);
            int offsetX  = (pvW1 -mOverrideWidth) / 2;
            int offsetY  = (pvH1-mOverrideHeight) / 2;
            Log.i(TAG, "updateTextureViewSize: offset x: " + offsetX + ", y: " + offsetY);
            mOverlay.setOffset(offsetX, offsetY);
        }
    }

    /**
     * Any orientation other than landscape or portrait counts as landscape, so the scaling
     * routines swap the preview sides.
     */
    private boolean isPortraitMode()
    {
        int orientation = mContext.getResources().getConfiguration().orientation;

        if (orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            return false;
        }
        if (orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            return true;
        }

        Log.d(TAG, "isPortraitMode returning false by default");
        return false;
    }
}
