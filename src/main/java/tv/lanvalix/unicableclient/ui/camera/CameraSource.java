package tv.lanvalix.unicableclient.ui.camera;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import com.google.android.gms.common.images.Size;

import java.io.IOException;

/**
 * Runs the back camera's preview into the surface texture of a CameraSourcePreview.
 */
public class CameraSource
{
    private Camera mCamera;
    private Size mPreviewSize;

    /**
     * Opens the camera on the first call; later calls only restart the preview on the new texture.
     */
    public void start(SurfaceTexture surfaceTexture) throws IOException, SecurityException
    {
        if (mCamera == null)
        {
            mCamera = Camera.open();
            if (mCamera == null)
            {
                throw new IOException("No back-facing camera");
            }
            Camera.Size size = mCamera.getParameters().getPreviewSize();
            mPreviewSize = new Size(size.width, size.height);
        }
        mCamera.setPreviewTexture(surfaceTexture);
        mCamera.startPreview();
    }

    /**
     * Stops the preview; with disableCameraAccess the camera is also handed back to the system.
     */
    public void stop(boolean disableCameraAccess)
    {
        if (mCamera == null)
        {
            return;
        }
        mCamera.stopPreview();
        if (disableCameraAccess)
        {
            mCamera.release();
            mCamera = null;
        }
    }

    public void release()
    {
        stop(true);
    }

    public Size getPreviewSize()
    {
        return mPreviewSize;
    }
}
