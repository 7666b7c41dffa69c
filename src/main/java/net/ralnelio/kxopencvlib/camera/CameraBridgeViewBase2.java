/*
 * Starts and stops a camera from three flags and draws every processed frame onto the view's own
 * surface. enableView, disableView and the SurfaceHolder callbacks each set one flag and then call
 * checkCurrentState. When every condition holds, checkCurrentState opens the camera through the
 * subclass and allocates a bitmap of the frame size; when one stops holding, it tears both down.
 * Between those two points the subclass pushes frames into deliverAndDrawFrame, which converts the
 * listener's Mat into that one bitmap and draws it. The listener's started and stopped calls
 * bracket all the frames it sees.
 */
package net.ralnelio.kxopencvlib.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.opencv.android.Utils;
import org.opencv.core.Mat;

/**
 * Shows camera frames after the listener has processed them. The camera runs while the view is
 * enabled and its surface exists; subclasses open and close it in connectCamera and
 * disconnectCamera, and hand every frame to deliverAndDrawFrame.
 */
public abstract class CameraBridgeViewBase2 extends SurfaceView implements SurfaceHolder.Callback {

    private static final String TAG = "CameraBridge";

    public static final int CAMERA_ID_BACK = 99;
    public static final int CAMERA_ID_FRONT = 98;

    static {
        // The frames are Mats, so OpenCV must be loaded before the first view builds one.
        System.loadLibrary("opencv_java3");
    }

    /**
     * Set by connectCamera before it returns. The cache bitmap is created at this size, and
     * Utils.matToBitmap needs the Mat and the bitmap to match, so every Mat the listener returns
     * must have these dimensions.
     */
    protected int mFrameWidth;
    protected int mFrameHeight;
    protected int mCameraIndex = CAMERA_ID_BACK;
    /**
     * Degrees clockwise that each frame is turned when drawn.
     */
    protected int mDisplayOrientation = 0;

    /**
     * Set only by enableView and disableView.
     */
    private boolean mEnabled;
    /**
     * True from surfaceChanged until surfaceDestroyed; surfaceCreated alone does not set it.
     */
    private boolean mSurfaceExist;
    /**
     * True only between a successful connectCamera and the teardown in checkCurrentState, so the
     * camera is never opened twice.
     */
    private boolean mStarted;
    /**
     * Created when the camera starts and recycled when it stops; every frame is converted into
     * this same bitmap.
     */
    private Bitmap mCacheBitmap;
    /**
     * Reused for every frame and reset before each use, so no transform is left over from an
     * earlier frame.
     */
    private Matrix mMatrix = new Matrix();
    private CvCameraViewListener2 mListener;

    public CameraBridgeViewBase2(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The surface callbacks below are what drive the camera, so the view registers them as
        // soon as it is built.
        getHolder().addCallback(this);
    }

    public interface CvCameraViewFrame extends Comparable {
        Mat rgba();

        Mat gray();

        Mat rgb();

        Mat lab();

        void release();

        int width();

        int height();

        CvCameraViewFrame resize(int dw, int dh);

        void setMirror(boolean b);

        boolean isMirror();

        CvCameraViewFrame copy();
    }

    public interface CvCameraViewListener2 {
        /**
         * Called once the camera runs, with the size of its frames.
         */
        void onCameraViewStarted(int width, int height);

        void onCameraViewStopped();

        /**
         * Returns the Mat to draw for this frame (RGBA, RGB or gray, of the frame's size).
         */
        Mat onCameraFrame(CvCameraViewFrame inputFrame);
    }

    public void setCvCameraViewListener(CvCameraViewListener2 listener) {
        mListener = listener;
    }

    /**
     * CAMERA_ID_BACK or CAMERA_ID_FRONT; takes effect the next time the camera is opened.
     */
    public void setCameraIndex(int cameraIndex) {
        mCameraIndex = cameraIndex;
    }

    public void enableView() {
        mEnabled = true;
        checkCurrentState();
    }

    public void disableView() {
        mEnabled = false;
        checkCurrentState();
    }

    /**
     * Left empty because the surface is counted as existing only once surfaceChanged reports its
     * size.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // A new size reopens the camera, so the frame size can follow the surface.
        if (mStarted) {
            // Clearing the flag first makes checkCurrentState stop the running camera. The call
            // that follows then reopens it with the new getWidth and getHeight.
            mSurfaceExist = false;
            checkCurrentState();
        }
        mSurfaceExist = true;
        checkCurrentState();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceExist = false;
        checkCurrentState();
    }

    private void checkCurrentState() {
        // Visibility is read only here, so changing it has no effect until one of the flags
        // changes.
        boolean start = mEnabled && mSurfaceExist && getVisibility() == VISIBLE;
        if (start && !mStarted) {
            // connectCamera must set mFrameWidth and mFrameHeight, because the bitmap below is
            // created from them.
            if (connectCamera(getWidth(), getHeight())) {
                mStarted = true;
                mCacheBitmap = Bitmap.createBitmap(mFrameWidth, mFrameHeight, Bitmap.Config.ARGB_8888);
                if (mListener != null) {
                    mListener.onCameraViewStarted(mFrameWidth, mFrameHeight);
                }
            } else {
                // mStarted stays false, so the next flag change tries to open the camera again.
                Log.e(TAG, "Could not open camera " + mCameraIndex);
            }
        } else if (!start && mStarted) {
            // Cleared first; the listener hears of the stop before the camera is closed, and the
            // bitmap is recycled last of all.
            mStarted = false;
            if (mListener != null) {
                mListener.onCameraViewStopped();
            }
            disconnectCamera();
            if (mCacheBitmap != null) {
                mCacheBitmap.recycle();
                mCacheBitmap = null;
            }
        }
    }

    /**
     * Hands the frame to the listener and draws what it returns: turned by mDisplayOrientation,
     * mirrored first for a mirrored frame, and scaled about the centre to fill the view.
     */
    protected void deliverAndDrawFrame(CvCameraViewFrame frame) {
        Mat modified;
        if (mListener != null) {
            modified = mListener.onCameraFrame(frame);
        } else {
            // With no listener, the frame's RGBA Mat is drawn as it is.
            modified = frame.rgba();
        }

        boolean bmpValid = true;
        // A null result converts nothing, but the bitmap is still drawn, so the previous frame is
        // shown again.
        if (modified != null) {
            try {
                Utils.matToBitmap(modified, mCacheBitmap);
            } catch (Exception e) {
                Log.e(TAG, "Mat type: " + modified);
                Log.e(TAG, "Utils.matToBitmap() throws an exception: " + e.getMessage());
                // A failed conversion, for example a Mat of the wrong size or type, skips drawing
                // for this frame only.
                bmpValid = false;
            }
        }

        if (bmpValid && mCacheBitmap != null) {
            Canvas canvas = getHolder().lockCanvas();
            if (canvas != null) {
                // Wipes the earlier frame before the new one is drawn.
                canvas.drawColor(0, PorterDuff.Mode.CLEAR);
                float width = mCacheBitmap.getWidth();
                float height = mCacheBitmap.getHeight();
                // At 90 or 270 degrees the bitmap's sides swap on screen. Example: a 640x480 frame
                // turned 90 degrees gives width 480 and height 640.
                if (mDisplayOrientation % 180 != 0) {
                    width = mCacheBitmap.getHeight();
                    height = mCacheBitmap.getWidth();
                }
                // The larger ratio fills the canvas and crops the overflow. Example: 480x640 on a
                // 1080x1920 canvas gives max(2.25, 3) = 3, so the image is drawn 1440x1920 and 180
                // px are cut off each side.
                float scale = Math.max(canvas.getWidth() / width, canvas.getHeight() / height);

                mMatrix.reset();
                // The post* calls apply in order. The bitmap's centre goes to the origin so the
                // mirror, the rotation and the scale all act about it; the last translate then
                // puts that centre on the canvas centre.
                mMatrix.postTranslate(-mCacheBitmap.getWidth() / 2f, -mCacheBitmap.getHeight() / 2f);
                if (frame.isMirror()) {
                    // Mirroring comes before the turn, so it flips the frame about its own
                    // vertical axis whatever the orientation.
                    mMatrix.postScale(-1, 1);
                }
                mMatrix.postRotate(mDisplayOrientation);
                mMatrix.postScale(scale, scale);
                mMatrix.postTranslate(canvas.getWidth() / 2f, canvas.getHeight() / 2f);
                canvas.drawBitmap(mCacheBitmap, mMatrix, null);
                getHolder().unlockCanvasAndPost(canvas);
            }
        }
    }

    /**
     * Opens the camera chosen by mCameraIndex and starts its frames; sets mFrameWidth and
     * mFrameHeight. The view's size is given to choose the frame size. Returns false when no
     * camera could be opened.
     */
    protected abstract boolean connectCamera(int width, int height);

    protected abstract void disconnectCamera();
}
