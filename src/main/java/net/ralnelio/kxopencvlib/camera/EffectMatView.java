/*
 * Draws camera preview frames onto a SurfaceView after running them through the currently selected
 * image filter. Frames arrive through onCameraPreviewFrame and are either drawn on the calling
 * thread or queued for a daemon worker. startRecyleThread starts that worker and stopRecyleThread
 * ends it. Both paths meet in effectedAndDraw, which rebuilds the filter when the effect changes,
 * converts the result Mat into a cached bitmap, then rotates, mirrors and scales it onto the
 * canvas, optionally writing the effect name below. Surface callbacks decide whether frames are
 * drawn at all and report the view's size to an optional listener.
 */
package net.ralnelio.kxopencvlib.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.concurrent.LinkedBlockingQueue;

import net.ralnelio.kxopencvlib.R;
import net.ralnelio.kxopencvlib.camera.CameraBridgeViewBase2.CvCameraViewFrame;
import net.ralnelio.kxopencvlib.imgfilters.IFrameFilter;

import org.opencv.android.Utils;
import org.opencv.core.Mat;

public class EffectMatView extends SurfaceView implements SurfaceHolder.Callback, CameraManager.CameraPreviewCallback {

    private static final String TAG = "EffectMatView";

    /**
     * Scale last applied to the bitmap, recomputed for every drawn frame from the view and frame
     * sizes.
     */
    protected float mScale = 0;

    private Thread mThread;
    /**
     * Created by startRecyleThread and set to null by stopRecyleThread; while it is null, frames
     * sent down the effect path are released at once instead of queued.
     */
    private LinkedBlockingQueue<CvCameraViewFrame> mFrameQeque;
    private OnEffectMatViewListener mListener;
    /**
     * Volatile because it is written by the thread calling stopRecyleThread and read in the
     * worker's loop.
     */
    private volatile boolean mStopThread;

    /**
     * Set and cleared by the surface callbacks; frames that arrive while it is false are neither
     * drawn nor queued.
     */
    private boolean isSurfaceCreated = false;
    private String mEffectType = EffectUtils.NONE;
    private IFrameFilter mFrameFilter;
    /**
     * Starts true so the first drawn frame builds the filter with that frame's size; set again by
     * setEffect and when stopRecyleThread closes the filter.
     */
    private boolean changingEffect = true;
    /**
     * Allocated at the size of the first frame that reaches the drawing code and reused for later
     * frames, then recycled when the surface is destroyed.
     */
    private Bitmap mCacheBitmap;
    private Matrix mMatrix;

    private int mWidth, mHeight, mTextSize;

    private boolean mDrawEffectText = false;
    private Paint mTextPaint;
    private String mEffectName;

    public EffectMatView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
        mMatrix = new Matrix();
    }

    /**
     * A null type or the type already set leaves everything unchanged, so the filter is not
     * rebuilt needlessly; otherwise the old filter is swapped out on the next drawn frame, on
     * whichever thread draws it.
     */
    public void setEffect(String effectType) {
        if (effectType != null && !mEffectType.equals(effectType)) {
            this.mEffectType = effectType;
            changingEffect = true;
        }
    }

    public void setDrawEffectText(boolean b) {
        mDrawEffectText = b;
    }

    // Polls queued frames and draws them until the thread is asked to stop.
    private class EffectedAndDrawWorker implements Runnable {
        @Override
        public void run() {
            while (true) {
                // The stop flag is checked before polling so no new frame is taken once stopping
                // begins; poll does not block, so an empty queue just goes round the loop again.
                if (!mStopThread && mFrameQeque != null && !mFrameQeque.isEmpty()) {
                    CvCameraViewFrame frame = mFrameQeque.poll();
                    if (frame != null) {
                        // true marks the frame as owned by the view, so effectedAndDraw releases
                        // it after drawing.
                        effectedAndDraw(frame, true);
                    }
                }
                if (mStopThread) {
                    break;
                }

            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void onCameraPreviewFrame(CvCameraViewFrame inputFrame, boolean doEffect) {
        if (!isSurfaceCreated)
            return;
        // With doEffect the view takes ownership of the frame: the worker releases it after
        // drawing, stopRecyleThread releases it if it is still queued, or it is released right
        // here when no worker is running. Without doEffect it is drawn on this thread and left for
        // the caller to release.
        if (doEffect) {
            if (mFrameQeque != null) {
                mFrameQeque.offer(inputFrame);
            } else {
                inputFrame.release();
            }
        } else {
            effectedAndDraw(inputFrame);
        }
    }

    public void setOnEffectMatViewListener(OnEffectMatViewListener l) {
        mListener = l;
    }

    public void startRecyleThread() {
        // Only one worker runs at a time; calling again while one exists does nothing. The thread
        // is a daemon so it does not keep the process alive, and it is named after the effect type
        // current at start.
        if (mThread == null) {
            mStopThread = false;
            mFrameQeque = new LinkedBlockingQueue<CvCameraViewFrame>();
            mThread = new Thread(new EffectedAndDrawWorker());
            mThread.setDaemon(true);
            mThread.setName(mEffectType);
            mThread.start();
        }
    }

    /**
     * Order matters: set the stop flag, wait for the worker to exit, then release the frames still
     * queued. That way no frame is released while it is being drawn. The finally block closes the
     * filter even if join is interrupted; the next drawn frame builds it again.
     */
    public void stopRecyleThread() {
        try {
            mStopThread = true;
            Log.d(TAG, "Notify thread");
            synchronized (this) {
                this.notify();
            }

            Log.d(TAG, "Wating for thread");
            if (mThread != null) {
                mThread.join();
            }

            if (mFrameQeque != null) {
                for (CvCameraViewFrame f : mFrameQeque) {
                    f.release();
                }
                mFrameQeque.clear();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            mThread = null;
            mFrameQeque = null;
            if (mFrameFilter != null) {
                mFrameFilter.close();
                mFrameFilter = null;
                changingEffect = true;
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        isSurfaceCreated = true;
        // The size is read here because surfaceChanged is empty, so these values drive the scale
        // and the listener until the next surfaceCreated.
        mWidth = getWidth();
        mHeight = getHeight();
        if (mListener != null) {
            mListener.onEffectMatViewCreated(mWidth, mHeight);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        isSurfaceCreated = false;
        if (mListener != null) {
            mListener.onEffectMatViewDestory();
        }
        // Once recycled, the bitmap is allocated again from the next frame drawn after the surface
        // returns.
        if (mCacheBitmap != null && !mCacheBitmap.isRecycled()) {
            mCacheBitmap.recycle();
            mCacheBitmap = null;
        }
    }

    private void effectedAndDraw(CvCameraViewFrame inputFrame) {
        effectedAndDraw(inputFrame, false);
    }

    /**
     * isCopyed says whether this method owns the frame and must release it at the end. The filter,
     * bitmap, matrix and paint are shared, without locking, by both drawing paths.
     */
    private void effectedAndDraw(CvCameraViewFrame inputFrame, boolean isCopyed) {
        Mat mat = null;
        int width = inputFrame.width();
        int height = inputFrame.height();

        if (changingEffect) {
            changingEffect = false;
            if (mFrameFilter != null) {
                mFrameFilter.close();
            }
            // The new filter is sized to the current frame. NONE or an unknown type gives null, in
            // which case the frame's RGBA Mat is drawn as is and the label comes from the string
            // resource.
            mFrameFilter = EffectUtils.getFilter(mEffectType, width, height);
            if (mFrameFilter != null) {
                mEffectName = mFrameFilter.getLocalizeName(getContext());
            } else {
                mEffectName = getResources().getString(R.string.kx_opencv_effect_none);
            }
        }
        if (mFrameFilter != null) {
            mat = mFrameFilter.process(inputFrame);
        } else {
            mat = inputFrame.rgba();
        }
        boolean bitmapValid = true;
        if (mat != null) {
            try {
                if (mCacheBitmap == null)
                    mCacheBitmap = Bitmap.createBitmap(inputFrame.width(), inputFrame.height(), Bitmap.Config.ARGB_8888);
                // If the conversion throws, the error is logged and this frame is not drawn, but
                // the frame is still released below when owned.
                Utils.matToBitmap(mat, mCacheBitmap);
            } catch (Exception e) {
                Log.e(TAG, "Mat type: " + mat);
                Log.e(TAG, "Bitmap type: " + mCacheBitmap.getWidth() + "*" + mCacheBitmap.getHeight());
                Log.e(TAG, "Utils.matToBitmap() throws an exception: " + e.getMessage());
                bitmapValid = false;
            }
        }

        if (bitmapValid && mCacheBitmap != null) {
            Canvas canvas = getHolder().lockCanvas(null);
            if (canvas != null) {
                canvas.drawColor(0, PorterDuff.Mode.CLEAR);

                // Center the bitmap, rotate it to portrait and mirror it for front-facing frames.
                if (!inputFrame.isMirror()) {
                    mMatrix.preTranslate((canvas.getWidth() - mCacheBitmap.getWidth()) / 2, (canvas.getHeight() - mCacheBitmap.getHeight()) / 2);
                    mMatrix.postRotate(90, canvas.getWidth() / 2, canvas.getHeight() / 2);
                } else {
                    mMatrix.setScale(-1, 1, canvas.getWidth() / 2, canvas.getHeight() / 2);
                    mMatrix.postRotate(90, canvas.getWidth() / 2, canvas.getHeight() / 2);
                    mMatrix.preTranslate((canvas.getWidth() - mCacheBitmap.getWidth()) / 2, (canvas.getHeight() - mCacheBitmap.getHeight()) / 2);
                }

                // Because the bitmap is rotated 90 degrees, the frame's width lines up with the
                // view's height. For a 640x480 frame on a 1080x1920 view, mScale = max(1920/640,
                // 1080/480) = max(3.0, 2.25) = 3.0, so the image covers the view and the overflow
                // is cut off. Frames taller than wide use min instead, which fits the whole image
                // inside.
                if (width > height) {
                    mScale = Math.max((float) mHeight / width, (float) mWidth / height);
                } else {
                    mScale = Math.min((float) mHeight / height, (float) mWidth / width);
                }

                if (mScale != 0) {
                    // Scaling about the view centre keeps the image centred after the translate
                    // and rotate above.
                    mMatrix.postScale(mScale, mScale, mWidth / 2, mHeight / 2);
                }

                canvas.drawBitmap(mCacheBitmap, mMatrix, null);
                if (mDrawEffectText) {
                    if (mTextPaint == null) {
                        mTextSize = getResources().getDimensionPixelSize(R.dimen.kx_opencv_effect_text_size);
                        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                        mTextPaint.setTextAlign(Paint.Align.CENTER);
                        mTextPaint.setTextSize(mTextSize);
                        mTextPaint.setColor(0xff3D6BA7);
                    }
                    if (mEffectName != null) {
                        // Drawn at the horizontal middle, because the paint centres text on x, and
                        // at nine tenths of the view height.
                        canvas.drawText(mEffectName, getWidth() / 2, getHeight() * 9 / 10, mTextPaint);
                    }
                }
                getHolder().unlockCanvasAndPost(canvas);
                // The matrix is built with pre and post operations on top of its current value, so
                // it is reset after each draw to start from identity on the next frame.
                mMatrix.reset();
            }
        }

        if (isCopyed)
            inputFrame.release();
    }

    /**
     * Called from surfaceCreated with the view's size, and from surfaceDestroyed before the cached
     * bitmap is recycled.
     */
    public interface OnEffectMatViewListener {
        void onEffectMatViewCreated(int width, int height);

        void onEffectMatViewDestory();
    }

}
