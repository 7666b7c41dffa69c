/*
 * Implements the connect and disconnect hooks of CameraBridgeViewBase2. Connecting opens the front
 * or back camera through CameraHolder, picks a preview size, sets NV21 and starts a buffered
 * preview into an offscreen texture. Each preview frame is copied into one Mat wrapped by a
 * JavaCameraFrame, passed to deliverAndDrawFrame, and its buffer is handed back. The CameraProxy
 * methods forward straight to the open camera, so they need a successful connectCamera first.
 * switchCamera disables and then enables the view so that disconnect and connect run again.
 */
package net.ralnelio.kxopencvlib.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;

import java.io.IOException;
import java.util.List;

import net.ralnelio.kxcamera3.model.CameraHolder;
import net.ralnelio.kxopencvlib.exif.Exif;
import net.ralnelio.kxopencvlib.exif.ExifInterface;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;

/**
 * Runs the chosen camera's NV21 preview into the view, one callback buffer at a time, and gives
 * the camera screen its camera through CameraProxy.
 */
public class CameraAndView extends CameraBridgeViewBase2 implements CameraProxy, Camera.PreviewCallback {

    private static final String TAG = "CameraAndView";
    /**
     * The preview goes to a texture nobody draws, since the frames are drawn from the callback.
     */
    private static final int MAGIC_TEXTURE_ID = 10;

    /**
     * Receives a still as an RGBA Mat, with the EXIF of the camera's JPEG.
     */
    public interface FilteredPictureCallback {
        void onPictureTaken(Mat pic, ExifInterface exif, Camera camera);
    }

    protected Camera mCamera;
    private byte[] mBuffer;
    private Mat mFrameChain;
    private JavaCameraFrame mCameraFrame;
    private SurfaceTexture mSurfaceTexture;

    public CameraAndView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean connectCamera(int width, int height) {
        CameraHolder holder = CameraHolder.instance();
        // Any index other than CAMERA_ID_FRONT opens the back camera; a negative id means that
        // camera is missing, and the connect fails.
        int id = mCameraIndex == CAMERA_ID_FRONT ? holder.getFrontCameraId() : holder.getBackCameraId();
        if (id < 0) {
            return false;
        }
        // A RuntimeException from openCamera is logged and treated the same as a null return.
        try {
            mCamera = holder.openCamera(id);
        } catch (RuntimeException e) {
            Log.e(TAG, "Camera " + id + " failed to open: " + e.getMessage());
            mCamera = null;
        }
        if (mCamera == null) {
            return false;
        }

        Camera.Parameters params = mCamera.getParameters();
        Camera.Size size = choosePreviewSize(params.getSupportedPreviewSizes(), width, height);
        if (size != null) {
            params.setPreviewSize(size.width, size.height);
        }
        params.setPreviewFormat(ImageFormat.NV21);
        mCamera.setParameters(params);

        // Read back after setting, so the buffer and Mat sizes come from the parameters the camera
        // reports and not from the request.
        params = mCamera.getParameters();
        mFrameWidth = params.getPreviewSize().width;
        mFrameHeight = params.getPreviewSize().height;

        // NV21 holds the Y plane (height rows) and then the interleaved VU plane (height / 2 rows).
        mBuffer = new byte[mFrameWidth * mFrameHeight * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8];
        // NV21 uses 12 bits per pixel, so a 640 by 480 preview needs 640 * 480 * 12 / 8 = 460800
        // bytes, the same count as this Mat of 720 rows by 640 single-byte columns.
        mFrameChain = new Mat(mFrameHeight + (mFrameHeight / 2), mFrameWidth, CvType.CV_8UC1);
        mCameraFrame = new JavaCameraFrame(mFrameChain, mFrameWidth, mFrameHeight);
        // Frames from the front camera are flagged to be mirrored.
        mCameraFrame.setMirror(mCameraIndex == CAMERA_ID_FRONT);

        // There is only one buffer, so frames are handled one at a time: a frame that arrives
        // while the buffer is still out has nowhere to go.
        mCamera.addCallbackBuffer(mBuffer);
        mCamera.setPreviewCallbackWithBuffer(this);
        try {
            // The preview needs a target to run, and the frames come from the callback, not from
            // this texture.
            mSurfaceTexture = new SurfaceTexture(MAGIC_TEXTURE_ID);
            mCamera.setPreviewTexture(mSurfaceTexture);
        } catch (IOException e) {
            Log.e(TAG, "Preview texture: " + e.getMessage());
        }
        mCamera.startPreview();
        return true;
    }

    /**
     * The largest size that fits the view (its long side against the frame's width). None fits:
     * null, and the camera's own preview size stays.
     */
    private Camera.Size choosePreviewSize(List<Camera.Size> sizes, int width, int height) {
        // Example: a 1080 by 1920 view allows sizes up to 1920 by 1080. Of the sizes that fit, the
        // one with the largest area wins, and a later size with equal area does not replace an
        // earlier one.
        int maxWidth = Math.max(width, height);
        int maxHeight = Math.min(width, height);
        Camera.Size best = null;
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                if (size.width <= maxWidth && size.height <= maxHeight
                        && (best == null || size.width * size.height > best.width * best.height)) {
                    best = size;
                }
            }
        }
        return best;
    }

    @Override
    protected void disconnectCamera() {
        if (mCamera != null) {
            // The preview is stopped and its callback detached before the camera is released and
            // before the frame Mats are freed.
            mCamera.stopPreview();
            mCamera.setPreviewCallbackWithBuffer(null);
            // The camera is released through CameraHolder, which opened it.
            CameraHolder.instance().release();
            mCamera = null;
        }
        if (mCameraFrame != null) {
            mCameraFrame.release();
            mCameraFrame = null;
        }
        if (mFrameChain != null) {
            mFrameChain.release();
            mFrameChain = null;
        }
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (mFrameChain != null) {
            // The whole NV21 buffer is copied row by row into the single-channel Mat, so the Y
            // rows come first and the VU rows follow, as laid out in connectCamera.
            mFrameChain.put(0, 0, data);
            deliverAndDrawFrame(mCameraFrame);
        }
        // The buffer goes back to the camera for the next frame.
        if (mCamera != null) {
            mCamera.addCallbackBuffer(mBuffer);
        }
    }

    @Override
    public boolean isCameraEnable() {
        // True from a successful connect until disconnect.
        return mCamera != null;
    }

    @Override
    public void setErrorCallback(Camera.ErrorCallback cb) {
        // This and the other forwarding methods below use mCamera without a null check, so they
        // need an open camera.
        mCamera.setErrorCallback(cb);
    }

    @Override
    public Camera.Parameters getParameters() {
        return mCamera.getParameters();
    }

    @Override
    public void setParameters(Camera.Parameters params) {
        mCamera.setParameters(params);
    }

    public void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        mCamera.takePicture(shutter, raw, jpeg);
    }

    /**
     * Hands the still as taken, decoded to RGBA; the preview runs again first.
     */
    @Override
    public void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, final FilteredPictureCallback filteredPic) {
        takePicture(shutter, raw, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                // The camera stops its preview to take the picture. Restarting it and reattaching
                // the buffered callback resumes the frames before the slower decode runs.
                camera.startPreview();
                camera.setPreviewCallbackWithBuffer(CameraAndView.this);

                Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
                Mat rgba = new Mat();
                Utils.bitmapToMat(bmp, rgba);
                // The bitmap is recycled once its pixels are in the Mat. The Mat is handed to the
                // callback, and this method does not release it.
                bmp.recycle();
                // The EXIF is read from the original JPEG bytes, because the decoded bitmap
                // carries none.
                filteredPic.onPictureTaken(rgba, Exif.getExif(data), camera);
            }
        });
    }

    @Override
    public void autoFocus(Camera.AutoFocusCallback cb) {
        mCamera.autoFocus(cb);
    }

    @Override
    public void cancelAutoFocus() {
        mCamera.cancelAutoFocus();
    }

    @Override
    public void setAutoFocusMoveCallback(Camera.AutoFocusMoveCallback cb) {
        mCamera.setAutoFocusMoveCallback(cb);
    }

    /**
     * Reopens the view with the other camera when the device has both.
     */
    @Override
    public int switchCamera() {
        CameraHolder holder = CameraHolder.instance();
        // With only one camera, the index stays the same and the view is not restarted.
        if (holder.getBackCameraId() >= 0 && holder.getFrontCameraId() >= 0) {
            disableView();
            mCameraIndex = mCameraIndex == CAMERA_ID_FRONT ? CAMERA_ID_BACK : CAMERA_ID_FRONT;
            enableView();
        }
        // Returns the index now in use: the new one after a switch, otherwise the unchanged one.
        return mCameraIndex;
    }

    @Override
    public boolean enableShutterSound(boolean enabled) {
        return mCamera.enableShutterSound(enabled);
    }

    @Override
    public void setDisplayOrientation(int degrees) {
        // Only the field is set; the camera's own display orientation is not changed here.
        mDisplayOrientation = degrees;
    }
}
